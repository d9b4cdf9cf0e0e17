-- The employee's (:CODEMP, :CODFUNC) gratification :CODGRAT (TFPGRT, TIPREG :TIPREG) in the reference
-- :REFERENCIA, one row: the value in force in the reference (VLRGRAT), the one in force in the month
-- before (VLRGRATANT) and their difference (VLRDIFGRAT). A missing value counts as 0.
SELECT FUN.CODEMP,
       FUN.CODFUNC,
       :CODGRAT AS CODGRAT,
       NVL(ATU.VLRGRAT, 0) AS VLRGRAT,
       NVL(ANT.VLRGRAT, 0) AS VLRGRATANT,
       NVL(ATU.VLRGRAT, 0) - NVL(ANT.VLRGRAT, 0) AS VLRDIFGRAT
  FROM TFPFUN FUN
  LEFT JOIN TFPGRT ATU ON ATU.CODGRAT = :CODGRAT
                      AND ATU.TIPREG = :TIPREG
                      AND ATU.DTVIGOR = (SELECT MAX(G2.DTVIGOR)
                                           FROM TFPGRT G2
                                          WHERE G2.CODGRAT = ATU.CODGRAT
                                            AND G2.TIPREG = ATU.TIPREG
                                            AND G2.DTVIGOR < ADD_MONTHS(:REFERENCIA, 1))
  LEFT JOIN TFPGRT ANT ON ANT.CODGRAT = :CODGRAT
                      AND ANT.TIPREG = :TIPREG
                      AND ANT.DTVIGOR = (SELECT MAX(G3.DTVIGOR)
                                           FROM TFPGRT G3
                                          WHERE G3.CODGRAT = ANT.CODGRAT
                                            AND G3.TIPREG = ANT.TIPREG
                                            AND G3.DTVIGOR < :REFERENCIA)
 WHERE FUN.CODEMP = :CODEMP
   AND FUN.CODFUNC = :CODFUNC

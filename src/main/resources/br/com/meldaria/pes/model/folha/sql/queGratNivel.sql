-- Value of the gratification or reference level :CODGRAT (TFPGRT; TIPREG 'G' gratification, 'N' level
-- of reference) in force on :DTMOV: the row with the latest start (DTVIGOR) not after that day.
SELECT GRT.CODGRAT,
       GRT.TIPREG,
       GRT.DTVIGOR,
       GRT.VLRGRAT
  FROM TFPGRT GRT
 WHERE GRT.CODGRAT = :CODGRAT
   AND GRT.TIPREG = :TIPREG
   AND GRT.DTVIGOR = (SELECT MAX(G2.DTVIGOR)
                        FROM TFPGRT G2
                       WHERE G2.CODGRAT = GRT.CODGRAT
                         AND G2.TIPREG = GRT.TIPREG
                         AND G2.DTVIGOR <= :DTMOV)

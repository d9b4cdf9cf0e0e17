-- The employee's acquisition period in course at the dismissal (:DTDEM), whose vacation is
-- proportional, with the absences recorded for it (FALTPER).
SELECT FER.DTINIAQUI,
       FER.DTFINAQUI,
       NVL(FER.FALTPER, 0) AS FALTPER
  FROM TFPFER FER
 WHERE FER.CODEMP = :CODEMP
   AND FER.CODFUNC = :CODFUNC
   AND FER.DTINIAQUI <= :DTDEM
   AND FER.DTFINAQUI >= :DTDEM
 ORDER BY FER.DTINIAQUI DESC

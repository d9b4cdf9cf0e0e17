-- The employee's expired vacation periods at the dismissal (:DTDEM): acquisition periods complete
-- by then whose vacation was not taken, with the absences recorded for each (FALTPER).
SELECT FER.DTINIAQUI,
       FER.DTFINAQUI,
       NVL(FER.FALTPER, 0) AS FALTPER
  FROM TFPFER FER
 WHERE FER.CODEMP = :CODEMP
   AND FER.CODFUNC = :CODFUNC
   AND FER.DTFINAQUI < :DTDEM
   AND FER.DTSAIDA IS NULL
 ORDER BY FER.DTINIAQUI

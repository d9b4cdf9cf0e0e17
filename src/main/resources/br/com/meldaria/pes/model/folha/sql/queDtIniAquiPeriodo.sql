-- The employee's acquisition period in course at the dismissal date (:DTDEM, dd/MM/yyyy): the
-- latest one started up to that date, with the date its vacation started, if taken.
SELECT FER.DTINIAQUI,
       FER.DTFINAQUI,
       FER.DTSAIDA
  FROM TFPFER FER
 WHERE FER.CODEMP = :CODEMP
   AND FER.CODFUNC = :CODFUNC
   AND FER.DTINIAQUI <= TO_DATE(:DTDEM, 'DD/MM/YYYY')
 ORDER BY FER.DTINIAQUI DESC, FER.SEQUENCIA DESC

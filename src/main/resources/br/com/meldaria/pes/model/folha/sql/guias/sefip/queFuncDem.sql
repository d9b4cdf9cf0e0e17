-- Dismissal dates of the employees of company :CODEMP in union :CODSIND dismissed in the month
-- of :REFERENCIA, latest first.
SELECT FUN.DTDEM
  FROM TFPFUN FUN
 WHERE FUN.CODEMP = :CODEMP
   AND FUN.CODSIND = :CODSIND
   AND FUN.DTDEM >= :REFERENCIA
   AND FUN.DTDEM <= LAST_DAY(:REFERENCIA)
 ORDER BY FUN.DTDEM DESC

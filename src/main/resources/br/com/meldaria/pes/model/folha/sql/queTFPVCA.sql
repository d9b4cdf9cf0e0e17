-- The calculation variables stored with the employee's payroll of the reference and type, one
-- NAME=value per line.
SELECT VCA.VARIAVEIS
  FROM TFPVCA VCA
 WHERE VCA.CODEMP = :CODEMP
   AND VCA.CODFUNC = :CODFUNC
   AND VCA.REFERENCIA = :REFERENCIA
   AND VCA.TIPFOLHA = :TIPFOL

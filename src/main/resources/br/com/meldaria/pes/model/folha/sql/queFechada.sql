-- Whether the employee's payroll of the reference is closed (TFPBAS STATUS 1, set when the
-- reference is closed): FECHADA counts the closed payrolls.
SELECT COUNT(*) AS FECHADA
  FROM TFPBAS BAS
 WHERE BAS.CODEMP = :CODEMP
   AND BAS.CODFUNC = :CODFUNC
   AND BAS.REFERENCIA = :REFERENCIA
   AND BAS.STATUS = 1

-- References with a calculated payroll (TFPBAS) of the employee, latest first; the caller keeps
-- one entry per year.
SELECT DISTINCT BAS.REFERENCIA AS ANO
  FROM TFPBAS BAS
 WHERE BAS.CODEMP = :CODEMP
   AND BAS.CODFUNC = :CODFUNC
 ORDER BY ANO DESC

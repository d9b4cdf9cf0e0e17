-- Number of calculated payrolls (TFPBAS) of the company in the month of :REFERENCIA; the caller
-- replaces the employee comment with its filter.
SELECT COUNT(1) AS FOLHAS
  FROM TFPBAS BAS
 WHERE BAS.CODEMP = :CODEMP
   AND BAS.REFERENCIA <= :REFERENCIA
   AND ADD_MONTHS(BAS.REFERENCIA, 1) > :REFERENCIA
   /*${FUNCIONARIO}*/

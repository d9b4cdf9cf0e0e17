-- Financial title already generated for the IRRF of the company's payrolls of the month.
SELECT MAX(NUFINIRRF) AS NUFINIRRF
  FROM TFPBAS
 WHERE CODEMP = :CODEMP
   AND REFERENCIA = :REFERENCIA
   /*FUNCIONARIO*/
   /*FOLHAS*/

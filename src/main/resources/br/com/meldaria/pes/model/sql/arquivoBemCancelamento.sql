-- Rows of the cancellation file of the emergency benefit (BEM): the cancelled agreements (TFPFCPU,
-- STATUS 'C') of the company's employees (:CODEMP) chosen by the caller (FILTRO FUNCIONARIO, on
-- FUN.CODFUNC), one column per field of the file header, in its order.
SELECT CASE WHEN LENGTH(REPLACE(REPLACE(REPLACE(EMP.CGC, '.', ''), '/', ''), '-', '')) = 14 THEN 1 ELSE 2 END AS TIPOINSCRICAO,
       REPLACE(REPLACE(REPLACE(EMP.CGC, '.', ''), '/', ''), '-', '') AS CGC,
       NULL AS CNO,
       FUN.DTADM,
       FUN.CPF,
       FCPU.DTINICIO AS DTACORDO
  FROM TFPFCPU FCPU
 INNER JOIN TFPFUN FUN ON FUN.CODEMP = FCPU.CODEMP AND FUN.CODFUNC = FCPU.CODFUNC
 INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP
 WHERE FUN.CODEMP = :CODEMP
   AND FCPU.STATUS = 'C'
   /*FILTRO FUNCIONARIO*/
 ORDER BY FUN.CODFUNC, FCPU.DTINICIO

-- The company whose registration the guide uses when the selected companies are a lotação of it.
SELECT MAX(EMP.CODLOTACAO) AS COD_LOTACAO
  FROM TFPEMP EMP
 WHERE EMP.CODEMP IN :CODEMP

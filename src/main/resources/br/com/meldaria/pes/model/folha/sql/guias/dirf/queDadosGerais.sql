-- General data of the declaring company :CODEMP (Dados_Gerais): its CNPJ (digits only) and the
-- DIRF responsible person's contact.
SELECT EMP.CODEMP,
       EMP.RAZAOSOCIAL,
       /*ORACLE REGEXP_REPLACE(EMP.CGC, '[^0-9]', '') */ /*SQLSERVER REPLACE(REPLACE(REPLACE(EMP.CGC, '.', ''), '/', ''), '-', '') */ AS CNPJ_CPF,
       -- a CNPJ has 14 digits, a CPF 11
       CASE WHEN LENGTH(/*ORACLE REGEXP_REPLACE(EMP.CGC, '[^0-9]', '') */ /*SQLSERVER REPLACE(REPLACE(REPLACE(EMP.CGC, '.', ''), '/', ''), '-', '') */) > 11 THEN 'J' ELSE 'F' END AS TIPO_PESSOA,
       FEMP.DIRFNOME,
       FEMP.DIRFCPF,
       FEMP.DIRFDDD,
       FEMP.DIRFFONE,
       FEMP.DIRFRAMAL,
       FEMP.DIRFFAX,
       FEMP.DIRFEMAIL
  FROM TSIEMP EMP
  LEFT JOIN TFPEMP FEMP ON FEMP.CODEMP = EMP.CODEMP
 WHERE EMP.CODEMP = :CODEMP

-- Employee and fiscal data of the DARF (Campos.FIELD in the formulas): the employee of an
-- individual DARF (FILTRO_EMPRESA_FUNCIONARIO), the fiscal register of the department or of the
-- company (FILTRO_REGFIS) and the service taker current in the period (TOMADOR_*).
SELECT F.CODEMP,
       F.CODFUNC,
       F.NOMEFUNC,
       F.CPF,
       F.CODDEP,
       FIS.CODREGFIS,
       FIS.DESCRREGFIS,
/*ORACLE TO_CHAR(CAST(:REFERENCIA AS DATE), 'MM/YYYY') AS COMPETENCIA, */
/*SQL FORMAT(:REFERENCIA, 'MM/yyyy') AS COMPETENCIA, */
       ( /*TOMADOR_ORACLE*//*TOMADOR_SQL*/ ) AS CODPARC
  FROM TFPFUN F
 INNER JOIN TFPEMP EMP ON EMP.CODEMP = F.CODEMP
  LEFT JOIN TFPDEP DEP ON DEP.CODDEP = F.CODDEP
 INNER JOIN TFPFIS FIS ON 1 = 1 /*FILTRO_REGFIS*/
 WHERE F.CODEMP = EMP.CODEMP
   /*FILTRO_EMPRESA_FUNCIONARIO*/
   AND F.DTADM <= :DATFIM

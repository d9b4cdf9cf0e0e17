-- Employee, company and leave data of the individual FGTS statement (Campos.FIELD in the
-- formulas); the service taker current in the month comes in CODTOMADOR.
SELECT EMP.CODEMP,
       EMP.RAZAOSOCIAL,
       EMP.CGC,
       ENDE.TIPO AS TIPOEND_EMP,
       ENDE.NOMEEND AS NOMEEND_EMP,
       F.CODFUNC,
       F.NOMEFUNC,
       F.CPF,
       F.PIS,
       F.CTAFGTS,
       F.DTADM,
       F.DTOPTFGTS,
       F.DTDEM,
       F.CAUSAAFAST,
       F.AFASTFGTS,
/* ORACLE
       ( TOMADOR_ORACLE ) AS CODTOMADOR
ORACLE */
/* SQL
       ( TOMADOR_SQL ) AS CODTOMADOR
SQL */
  FROM TFPFUN F
 INNER JOIN TSIEMP EMP ON EMP.CODEMP = F.CODEMP
  LEFT JOIN TSIEND ENDE ON ENDE.CODEND = EMP.CODEND
 WHERE F.DTADM <= :DATFIM
   /* FILTRO EMPRESA FUNCIONARIO */

-- The employee's union, work city (0 when none), department and role, and the union's night-hour
-- rule. The role comes from the employee's post (CBOCARGO) or function (CBOFUNCAO); the caller
-- turns one of the two commented lines on.
SELECT FUN.CODSIND,
       NVL(FUN.CODCIDTRAB, 0) AS CODCIDTRAB,
       FUN.CODDEP,
       /*CBOCARGO FUN.CODCARGO AS CODCARGO, */
       /*CBOFUNCAO NVL(FUN.CODFUNCAO, FUN.CODCARGO) AS CODCARGO, */
       SIN.TIPHORANOTURNA
  FROM TFPFUN FUN
  LEFT JOIN TFPSIN SIN ON SIN.CODSIND = FUN.CODSIND
 WHERE FUN.CODEMP = :CODEMP
   AND FUN.CODFUNC = :CODFUNC

-- How many of the dependents of the employee with CPF :CPF in company :CODEMP are alimony
-- beneficiaries (pensioners) with a CPF.
SELECT COUNT(*) AS CONTADOR
  FROM TFPDPD DPD
 INNER JOIN TFPFUN FUN ON FUN.CODEMP = DPD.CODEMP AND FUN.CODFUNC = DPD.CODFUNC
 WHERE FUN.CODEMP = :CODEMP
   AND FUN.CPF = :CPF
   AND DPD.PENSIONISTA = 'S'
   /*ORACLE AND TRIM(DPD.CPF) IS NOT NULL */
   /*SQL AND LTRIM(RTRIM(DPD.CPF)) <> '' */

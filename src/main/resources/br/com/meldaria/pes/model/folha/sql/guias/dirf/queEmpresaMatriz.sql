-- Head-office companies (no CODEMPMATRIZ, or their own) among the selected ones (FILTRO_EMPRESAS),
-- one DIRF declaration each.
SELECT EMP.CODEMP, EMP.NOMEFANTASIA
  FROM TSIEMP EMP
 WHERE nullvalue(EMP.CODEMPMATRIZ, EMP.CODEMP) = EMP.CODEMP
   /*FILTRO_EMPRESAS*/
 ORDER BY EMP.CODEMP

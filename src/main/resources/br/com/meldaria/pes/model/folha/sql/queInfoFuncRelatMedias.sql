-- Header of the averages report for one employee (:CODEMP, :CODFUNC): base salary at :REFERENCIA
-- (the salary history's value for that month, else the current one), weekly hours, salary type,
-- name, company name, admission date and the work booklet's number, series and state.
SELECT CASE WHEN HFU.SALBASE IS NOT NULL THEN HFU.SALBASE ELSE FUN.SALBASE END AS SALBASE,
       FUN.HORASSEM,
       FUN.TIPSAL,
       FUN.NOMEFUNC,
       EMP.NOMEFANTASIA,
       FUN.DTADM,
       FUN.NUMCPS,
       FUN.SERIECPS,
       UFS.UF
  FROM TFPFUN FUN
 INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP
  LEFT JOIN TSIUFS UFS ON UFS.CODUF = FUN.UFCPS
  LEFT JOIN TFPHFU HFU ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA
 WHERE FUN.CODEMP = :CODEMP
   AND FUN.CODFUNC = :CODFUNC

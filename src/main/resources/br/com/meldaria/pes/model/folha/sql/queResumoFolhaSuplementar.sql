-- Totals of the supplementary payrolls (TFPBSU) of company :CODEMP at :REFERENCIA: employees,
-- days worked and base, gross and net salaries. The caller fills DEPARTAMENTO, FUNCIONARIOS,
-- SEQFOLHA and INTERMITENTE with further conditions (its text names no alias).
SELECT COUNT(DISTINCT CODFUNC) AS TOTALFUNCIONARIOS,
       NVL(SUM(DIASTRAB), 0) AS DIASTRABALHADOS,
       NVL(SUM(SALBASE), 0) AS TOTALSALBASE,
       NVL(SUM(SALBRUTO), 0) AS TOTALSALBRUTO,
       NVL(SUM(SALLIQ), 0) AS TOTALSALLIQ
  FROM TFPBSU
 WHERE CODEMP = :CODEMP
   AND REFERENCIA = :REFERENCIA
   /*DEPARTAMENTO*/
   /*FUNCIONARIOS*/
   /*SEQFOLHA*/
   /*INTERMITENTE*/

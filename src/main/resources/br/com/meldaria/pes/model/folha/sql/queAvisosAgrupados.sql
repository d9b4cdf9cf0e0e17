-- The warnings and errors (LOGFOLHA) of the payroll :TIPFOLHA of company :CODEMP at :REFERENCIA,
-- grouped by error code and type: how many there are and how many of them were dismissed
-- (archived). The caller fills TABELATESTE and DEPARTAMENTO with conditions on LFOL.
SELECT LFOL.CODERRO,
       LFOL.TIPERRO,
       COUNT(*) AS QUANTIDADE,
       SUM(CASE WHEN LFOL.DISMISS = 'S' THEN 1 ELSE 0 END) AS ARQUIVADOS
  FROM LOGFOLHA LFOL
 WHERE LFOL.CODEMP = :CODEMP
   AND LFOL.REFERENCIA = :REFERENCIA
   AND LFOL.TIPFOLHA = :TIPFOLHA
   /*TABELATESTE*/
   /*DEPARTAMENTO*/
 GROUP BY LFOL.CODERRO, LFOL.TIPERRO
 ORDER BY LFOL.TIPERRO, LFOL.CODERRO

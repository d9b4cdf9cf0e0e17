-- As queSomaMov.sql, for one sequence (:SEQUENCIA) of the event: sum of the employee's movements
-- (TFPMOV) of the event :CODEVENTO in the reference :REFERENCIA (:CODEMP, :CODFUNC), of every
-- movement type: value (VLRMOV) and index (INDICE).
SELECT SUM(MOV.VLRMOV) AS VLRMOV,
       SUM(MOV.INDICE) AS INDICE
  FROM TFPMOV MOV
 WHERE MOV.CODEMP = :CODEMP
   AND MOV.CODFUNC = :CODFUNC
   AND MOV.REFERENCIA = :REFERENCIA
   AND MOV.CODEVENTO = :CODEVENTO
   AND MOV.SEQUENCIA = :SEQUENCIA

-- The employee's payroll of the same type in the latest reference before :REFERENCIA: base salary,
-- days worked, and whether the base salary event (code 1) was typed in by hand there (DIGITADO).
SELECT BAS.REFERENCIA,
       BAS.SALBASE,
       BAS.DIASTRAB,
       NVL((SELECT MAX(FOL.DIGITADO) FROM TFPFOL FOL
             WHERE FOL.CODEMP = BAS.CODEMP
               AND FOL.CODFUNC = BAS.CODFUNC
               AND FOL.REFERENCIA = BAS.REFERENCIA
               AND FOL.TIPFOLHA = BAS.TIPFOLHA
               AND FOL.CODEVENTO = 1), 'N') AS DIGITADO
  FROM TFPBAS BAS
 WHERE BAS.CODEMP = :CODEMP
   AND BAS.CODFUNC = :CODFUNC
   AND BAS.TIPFOLHA = :TIPFOLHA
   AND BAS.REFERENCIA = (SELECT MAX(B2.REFERENCIA) FROM TFPBAS B2
                          WHERE B2.CODEMP = :CODEMP
                            AND B2.CODFUNC = :CODFUNC
                            AND B2.TIPFOLHA = :TIPFOLHA
                            AND B2.REFERENCIA < :REFERENCIA)

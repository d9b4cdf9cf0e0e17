-- The open references (TFPEMP.REFERENCIA) of the active companies that have a calculation to
-- suggest: an active employee without the normal payroll of that reference, a vacation not yet
-- taken expected within a month of it (the caller fills FERIASBETWEEN, and FERIASVINCULO with the
-- bonds parameter FPSEMFERIAS leaves out) or a prior notice not cancelled given within a month of it
-- (RESCISAOBETWEEN). One row a reference, the oldest first.
SELECT DISTINCT EMP.REFERENCIA
  FROM TFPEMP EMP
 WHERE EMP.ATIVO = 'S'
   AND EMP.REFERENCIA IS NOT NULL
   AND (EXISTS (SELECT 1 FROM TFPFUN FUN
                 WHERE FUN.CODEMP = EMP.CODEMP
                   AND FUN.SITUACAO NOT IN (0, 8)
                   AND NOT EXISTS (SELECT 1 FROM TFPBAS BAS
                                    WHERE BAS.CODEMP = FUN.CODEMP AND BAS.CODFUNC = FUN.CODFUNC
                                      AND BAS.REFERENCIA = EMP.REFERENCIA AND BAS.TIPFOLHA = 'N'))
     OR EXISTS (SELECT 1 FROM TFPFER FER
                 INNER JOIN TFPFUN FUN ON FUN.CODEMP = FER.CODEMP AND FUN.CODFUNC = FER.CODFUNC
                 WHERE FER.CODEMP = EMP.CODEMP
                   AND FER.DTSAIDA IS NULL
                   AND FUN.SITUACAO NOT IN (0, 8)
                   /*FERIASBETWEEN*/
                   /*FERIASVINCULO*/)
     OR EXISTS (SELECT 1 FROM TFPAVI AVI
                 WHERE AVI.CODEMP = EMP.CODEMP
                   AND AVI.DTCANCEL IS NULL
                   /*RESCISAOBETWEEN*/))
 ORDER BY EMP.REFERENCIA

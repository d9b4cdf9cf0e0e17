-- IRRF per worker of the company (and its branches) in the reference (:REFERENCIA, dd/mm/yyyy): the
-- payroll's withholding (events of eSocial IRRF incidence 31 to 35) against the value the eSocial
-- computed (vrIrrfDesc of the S-5002 totalizer in the return of the finished S-1210 event).
-- TOTAL turns it into the sum of the differences and the number of workers.
SELECT /*TOTAL SUM(ABS(TOTAIS.DIF)) AS DIFERENCA, COUNT(1) AS FUNCIONARIOS FROM (SELECT */
       CONF.CPF, CONF.CODEMP, CONF.CODFUNC, CONF.NOMEFUNC, CONF.VALORFOLHA, CONF.VALORESOCIAL,
       CONF.VALORFOLHA - CONF.VALORESOCIAL AS DIF
  FROM (SELECT FUN.CPF, FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC,
               NVL((SELECT SUM(FOL.VLREVENTO)
                      FROM TFPFOL FOL
                     INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO
                     WHERE FOL.CODEMP = FUN.CODEMP AND FOL.CODFUNC = FUN.CODFUNC
                       AND FOL.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')
                       AND EVE.CODINCIRRF IN ('31', '32', '33', '34', '35')), 0) AS VALORFOLHA,
               NVL((SELECT SUM(TO_NUMBER(EXTRACTVALUE(XMLTYPE(EVT.XMLRETORNO), '//*[local-name()="evtIrrfBenef"]//*[local-name()="irrf"][1]/*[local-name()="vrIrrfDesc"]')))
                      FROM EVTFILA EVT
                     WHERE EVT.CODEMP = FUN.CODEMP AND EVT.CHAVE = FUN.CPF AND EVT.TIPOEVENTO = 'S-1210'
                       AND EVT.SITUACAO = 'F' AND EVT.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')), 0) AS VALORESOCIAL
          FROM TFPFUN FUN
         INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP
         WHERE (EMP.CODEMP = :CODEMP OR EMP.CODEMPMATRIZ = :CODEMP)
           AND (EXISTS (SELECT 1 FROM TFPFOL FOL
                         INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO
                         WHERE FOL.CODEMP = FUN.CODEMP AND FOL.CODFUNC = FUN.CODFUNC
                           AND FOL.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')
                           AND EVE.CODINCIRRF IN ('31', '32', '33', '34', '35'))
                OR EXISTS (SELECT 1 FROM EVTFILA EVT
                            WHERE EVT.CODEMP = FUN.CODEMP AND EVT.CHAVE = FUN.CPF AND EVT.TIPOEVENTO = 'S-1210'
                              AND EVT.SITUACAO = 'F' AND EVT.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')))) CONF
/*TOTAL ) TOTAIS */

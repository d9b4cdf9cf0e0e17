-- INSS of the employee per worker of the company (and its branches) in the reference (:REFERENCIA,
-- dd/mm/yyyy): the payroll's discount (events of eSocial incidence 31/32) against the value the
-- eSocial computed (vrDescSeg of the S-5001 totalizer in the return of the finished S-1200 event).
-- TOTAL turns it into the sum of the differences and the number of workers.
SELECT /*TOTAL SUM(ABS(TOTAIS.DIF)) AS DIFERENCA, COUNT(1) AS FUNCIONARIOS FROM (SELECT */
       CONF.CPF, CONF.CODEMP, CONF.CODFUNC, CONF.NOMEFUNC, CONF.VALORFOLHA, CONF.VALORESOCIAL,
       CONF.VALORFOLHA - CONF.VALORESOCIAL AS DIF, CONF.TIPO, CONF.INDICE
  FROM (SELECT FUN.CPF, FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC,
               NVL((SELECT SUM(FOL.VLREVENTO)
                      FROM TFPFOL FOL
                     INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO
                     WHERE FOL.CODEMP = FUN.CODEMP AND FOL.CODFUNC = FUN.CODFUNC
                       AND FOL.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')
                       AND EVE.CODINCCP IN ('31', '32')), 0) AS VALORFOLHA,
               NVL((SELECT SUM(TO_NUMBER(EXTRACTVALUE(XMLTYPE(EVT.XMLRETORNO), '//*[local-name()="evtBasesTrab"]/*[local-name()="infoCpCalc"][1]/*[local-name()="vrDescSeg"]')))
                      FROM EVTFILA EVT
                     WHERE EVT.CODEMP = FUN.CODEMP AND EVT.CHAVE = FUN.CPF AND EVT.TIPOEVENTO = 'S-1200'
                       AND EVT.SITUACAO = 'F' AND EVT.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')), 0) AS VALORESOCIAL,
               (SELECT MAX(EXTRACTVALUE(XMLTYPE(EVT.XMLRETORNO), '//*[local-name()="evtBasesTrab"]/*[local-name()="infoCpCalc"][1]/*[local-name()="tpCR"]'))
                  FROM EVTFILA EVT
                 WHERE EVT.CODEMP = FUN.CODEMP AND EVT.CHAVE = FUN.CPF AND EVT.TIPOEVENTO = 'S-1200'
                   AND EVT.SITUACAO = 'F' AND EVT.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')) AS TIPO,
               (SELECT MAX(FOL.INDICE)
                  FROM TFPFOL FOL
                 INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO
                 WHERE FOL.CODEMP = FUN.CODEMP AND FOL.CODFUNC = FUN.CODFUNC
                   AND FOL.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')
                   AND EVE.CODINCCP IN ('31', '32')) AS INDICE
          FROM TFPFUN FUN
         INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP
         WHERE (EMP.CODEMP = :CODEMP OR EMP.CODEMPMATRIZ = :CODEMP)
           AND (EXISTS (SELECT 1 FROM TFPFOL FOL
                         INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO
                         WHERE FOL.CODEMP = FUN.CODEMP AND FOL.CODFUNC = FUN.CODFUNC
                           AND FOL.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY') AND EVE.CODINCCP IN ('31', '32'))
                OR EXISTS (SELECT 1 FROM EVTFILA EVT
                            WHERE EVT.CODEMP = FUN.CODEMP AND EVT.CHAVE = FUN.CPF AND EVT.TIPOEVENTO = 'S-1200'
                              AND EVT.SITUACAO = 'F' AND EVT.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')))) CONF
/*TOTAL ) TOTAIS */

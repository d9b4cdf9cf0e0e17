-- Chart of conferenciaINSS.sql: per company of the group (:CODEMP and its branches) the sum of the
-- differences between the payroll's INSS discount and the eSocial's (S-5001 vrDescSeg).
SELECT EMP.NOMEFANTASIA,
       SUM(ABS(NVL((SELECT SUM(FOL.VLREVENTO)
                      FROM TFPFOL FOL
                     INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO
                     WHERE FOL.CODEMP = FUN.CODEMP AND FOL.CODFUNC = FUN.CODFUNC
                       AND FOL.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')
                       AND EVE.CODINCCP IN ('31', '32')), 0)
             - NVL((SELECT SUM(TO_NUMBER(EXTRACTVALUE(XMLTYPE(EVT.XMLRETORNO), '//*[local-name()="evtBasesTrab"]/*[local-name()="infoCpCalc"][1]/*[local-name()="vrDescSeg"]')))
                      FROM EVTFILA EVT
                     WHERE EVT.CODEMP = FUN.CODEMP AND EVT.CHAVE = FUN.CPF AND EVT.TIPOEVENTO = 'S-1200'
                       AND EVT.SITUACAO = 'F' AND EVT.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')), 0))) AS TOTALDIF
  FROM TFPFUN FUN
 INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP
 WHERE (EMP.CODEMP = :CODEMP OR EMP.CODEMPMATRIZ = :CODEMP)
 GROUP BY EMP.CODEMP, EMP.NOMEFANTASIA
 ORDER BY EMP.CODEMP

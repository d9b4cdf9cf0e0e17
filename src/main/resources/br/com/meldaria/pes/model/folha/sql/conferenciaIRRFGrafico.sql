-- Chart of conferenciaIRRF.sql: per company of the group (:CODEMP and its branches) the sum of the
-- differences between the payroll's IRRF and the eSocial's (S-5002 vrIrrfDesc).
SELECT EMP.NOMEFANTASIA,
       SUM(ABS(NVL((SELECT SUM(FOL.VLREVENTO)
                      FROM TFPFOL FOL
                     INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO
                     WHERE FOL.CODEMP = FUN.CODEMP AND FOL.CODFUNC = FUN.CODFUNC
                       AND FOL.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')
                       AND EVE.CODINCIRRF IN ('31', '32', '33', '34', '35')), 0)
             - NVL((SELECT SUM(TO_NUMBER(EXTRACTVALUE(XMLTYPE(EVT.XMLRETORNO), '//*[local-name()="evtIrrfBenef"]//*[local-name()="irrf"][1]/*[local-name()="vrIrrfDesc"]')))
                      FROM EVTFILA EVT
                     WHERE EVT.CODEMP = FUN.CODEMP AND EVT.CHAVE = FUN.CPF AND EVT.TIPOEVENTO = 'S-1210'
                       AND EVT.SITUACAO = 'F' AND EVT.REFERENCIA = TO_DATE(:REFERENCIA, 'DD/MM/YYYY')), 0))) AS TOTALDIF
  FROM TFPFUN FUN
 INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP
 WHERE (EMP.CODEMP = :CODEMP OR EMP.CODEMPMATRIZ = :CODEMP)
 GROUP BY EMP.CODEMP, EMP.NOMEFANTASIA
 ORDER BY EMP.CODEMP

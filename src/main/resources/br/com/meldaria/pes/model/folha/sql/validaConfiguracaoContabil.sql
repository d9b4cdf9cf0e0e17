-- Events paid in the company's payrolls (:CODEMP) of the reference (:REFERENCIA) that are sent to the
-- accounting (INTEGRACTB not 'N') but whose accounting setting (TFPCTB, of the company's tax regime)
-- is missing or has no account. TIPO says what is wrong. The caller fills FOLHAS (payroll types of
-- FOL) and the database's own branch of the account check (ORACLE / SQLSERVER).
SELECT X.INTEGRACTB,
       X.CODEVENTO,
       X.DESCREVENTO,
       X.CODREGFIS,
       X.CODGRUPOCTBZ,
       X.TIPEVENTO,
       X.BASELIQUIDO,
       X.TIPO
  FROM (SELECT DISTINCT EVE.INTEGRACTB,
               EVE.CODEVENTO,
               EVE.DESCREVENTO,
               EMP.CODREGFIS,
               CTB.CODGRUPOCTBZ,
               EVE.TIPEVENTO,
               EVE.BASELIQUIDO,
               CASE WHEN CTB.CODEVENTO IS NULL THEN 'SEM CONFIGURAÇÃO CONTÁBIL'
                    /*ORACLE*/
                    /*SQLSERVER*/
               END AS TIPO
          FROM (SELECT DISTINCT FOL.CODEVENTO
                  FROM TFPFOL FOL
                 WHERE FOL.CODEMP = :CODEMP
                   AND FOL.REFERENCIA = :REFERENCIA
                   /*FOLHAS*/) EVF
         INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = EVF.CODEVENTO
         INNER JOIN TFPEMP EMP ON EMP.CODEMP = :CODEMP
          LEFT JOIN TFPCTB CTB ON CTB.CODREGFIS = EMP.CODREGFIS
                              AND CTB.CODEVENTO = EVE.CODEVENTO
         WHERE NVL(EVE.INTEGRACTB, 'S') <> 'N') X
 WHERE X.TIPO IS NOT NULL
 ORDER BY X.CODEVENTO, X.CODGRUPOCTBZ

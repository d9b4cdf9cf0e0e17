-- Shape of the retention credits per partner kept while the guide is built; the row read here is
-- removed right away, the credits are inserted by the processor.
SELECT CAST(0 AS NUMBER(10)) AS CODPARC,
       CAST(0 AS NUMBER(15,2)) AS VLRCREDITO,
       CAST(0 AS NUMBER(10)) AS ORDEM,
       CAST(0 AS NUMBER(10)) AS NUCOMPENSACAO,
       CAST(0 AS NUMBER(10)) AS SEQUENCIA,
       CAST(NULL AS DATE) AS REFERENCIA,
       CAST(NULL AS DATE) AS DTCOMPENSACAO
  FROM DUAL

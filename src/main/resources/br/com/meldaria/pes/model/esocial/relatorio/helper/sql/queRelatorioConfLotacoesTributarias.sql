-- The tax allocations (lotações) found in the company's eSocial returns of the chosen event type; the block of the type
-- is uncommented by its marker (S-5001, S-5011), any other type leaves only the empty first part.
SELECT DISTINCT SE.CODLOTACAO AS CODIGO, SE.CODLOTACAO AS DESCRICAO
  FROM (SELECT CAST(NULL AS NUMBER(10)) AS CODEMP, CAST(NULL AS VARCHAR2(30)) AS CODLOTACAO FROM DUAL WHERE 1 = 0
        /*$S-5001$ UNION ALL SELECT CODEMP, CODLOTACAO FROM TFPS5001 $S-5001$*/
        /*$S-5011$ UNION ALL SELECT CODEMP, CODLOTACAO FROM TFPS5011 $S-5011$*/
       ) SE
  JOIN TSIEMP EMP ON EMP.CODEMP = SE.CODEMP
 WHERE NVL(EMP.CODEMPMATRIZ, EMP.CODEMP) = :CODEMP
 ORDER BY 1

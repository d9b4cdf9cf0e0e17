-- The company and its establishments (companies whose head office it is), with the registration number as digits.
SELECT EMP.CODEMP, EMP.NOMEFANTASIA, TO_NUMBER(NVL(REGEXP_REPLACE(EMP.CGC, '[^0-9]', ''), '0')) AS INSCRICAO
  FROM TSIEMP EMP
 WHERE EMP.CODEMP = :CODEMP
    OR EMP.CODEMPMATRIZ = :CODEMP
 ORDER BY CASE WHEN EMP.CODEMP = :CODEMP THEN 0 ELSE 1 END, EMP.CODEMP

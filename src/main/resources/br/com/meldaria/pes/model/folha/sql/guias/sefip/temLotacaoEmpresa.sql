-- How many companies are a lotação of another company (their registration is another's).
SELECT COUNT(*) AS QTD
  FROM TFPEMP EMP
 WHERE EMP.CODEMPLOTACAO IS NOT NULL
   AND EMP.CODEMPLOTACAO <> EMP.CODEMP

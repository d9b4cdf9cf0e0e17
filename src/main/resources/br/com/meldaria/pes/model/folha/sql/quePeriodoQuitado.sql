-- Whether the employee's acquisition period starting on :DATINI was settled (PERQUITADO).
SELECT 1
  FROM TFPFER FER
 WHERE FER.CODEMP = :CODEMP
   AND FER.CODFUNC = :CODFUNC
   AND FER.DTINIAQUI = :DATINI
   AND FER.PERQUITADO = 'S'

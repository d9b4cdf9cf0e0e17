-- The leave codes of the cause of leave (TIPTAB C), read by the formulas by CODAFAST.
SELECT AFA.CODAFAST,
       AFA.DESCRAFAST,
       AFA.CODGOVERNO,
       AFA.TIPTAB
  FROM TFPAFA AFA
 WHERE AFA.TIPTAB = 'C'
 ORDER BY AFA.CODAFAST

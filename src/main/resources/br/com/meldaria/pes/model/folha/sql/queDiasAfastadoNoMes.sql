-- Days the employee was away in the month :DTINIMES to :DTFIMMES: the part of each leave
-- (occurrence whose history is a leave other than vacation) that falls in the month, both ends
-- included; an open leave runs to the month end.
SELECT NVL(SUM(EXTRACT(DAY FROM (CAST(LEAST(NVL(OCO.DTFINALOCOR, :DTFIMMES), :DTFIMMES) AS TIMESTAMP)
                                 - CAST(GREATEST(OCO.DTINICOCOR, :DTINIMES) AS TIMESTAMP))) + 1), 0) AS DIAS
  FROM TFPOCO OCO
 INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = OCO.CODHISTOCOR
 WHERE OCO.CODEMP = :CODEMP
   AND OCO.CODFUNC = :CODFUNC
   AND HIS.AFASTAMENTO IS NOT NULL
   AND HIS.AFASTAMENTO NOT IN ('N', 'F')
   AND OCO.DTINICOCOR <= :DTFIMMES
   AND (OCO.DTFINALOCOR IS NULL OR OCO.DTFINALOCOR >= :DTINIMES)

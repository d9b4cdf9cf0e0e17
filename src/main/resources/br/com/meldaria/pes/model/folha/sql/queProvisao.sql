-- The employee's vacation and 13th-salary provisions (TFPSAL) of the reference, one row per
-- provision kind and accounting account.
SELECT SAL.CODCTACTB,
       SAL.TIPPROVISAO,
       SAL.DIASFERIAS,
       SAL.MESDIREITO,
       SAL.VLRSALARIO,
       SAL.VLRBASE,
       SAL.VLRMEDIA,
       SAL.VLRINCORPORACAO,
       SAL.VLRPARCELA,
       SAL.CREDITO,
       SAL.DEBITO,
       SAL.BAIXA,
       SAL.SALDO
  FROM TFPSAL SAL
 WHERE SAL.CODEMP = :CODEMP
   AND SAL.CODFUNC = :CODFUNC
   AND SAL.REFERENCIA = :REFERENCIA
 ORDER BY SAL.TIPPROVISAO, SAL.CODCTACTB

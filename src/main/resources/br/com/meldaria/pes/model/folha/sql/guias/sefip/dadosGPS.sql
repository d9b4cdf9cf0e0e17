-- GPS of company :CODEMP and taker :CODPARC for the month kept in TFPGPS (DADOS_GPS); VLRGPS is
-- the 13th salary debit for the 13th salary file (:TIPFOLHA 'D'), else the month's debit.
SELECT GPS.REFERENCIA,
       GPS.CODPARC,
       GPS.CODEMP,
       nullvalue(GPS.CREDITO, 0) AS CREDITO,
       nullvalue(GPS.DEBITO, 0) AS DEBITO,
       nullvalue(GPS.SALDO, 0) AS SALDO,
       nullvalue(GPS.VLRDIGITADO, 0) AS VLRDIGITADO,
       CASE WHEN :TIPFOLHA = 'D' THEN nullvalue(GPS.DEBITODECTERC, 0) ELSE nullvalue(GPS.DEBITO, 0) END AS VLRGPS
  FROM TFPGPS GPS
 WHERE GPS.CODEMP = :CODEMP
   AND GPS.CODPARC = :CODPARC
   AND GPS.REFERENCIA = :REFERENCIA

-- Retention of the month kept in TFPGPS for a company and partner (-1: every partner): credits of
-- the normal payroll, 13th salary debits and the balance carried to the next month.
SELECT SUM(nullvalue(GPS.CREDITO, 0)) AS VLRNORMAL,
       SUM(nullvalue(GPS.DEBITODECTERC, 0)) AS VLRDECTERCEIRO,
       SUM(nullvalue(GPS.SALDO, 0)) AS VLRPROXIMOMES
  FROM TFPGPS GPS
 WHERE GPS.CODEMP = :CODEMP
   AND GPS.REFERENCIA = :REFERENCIA
   AND ((GPS.CODPARC = :CODPARC) OR (:CODPARC = -1))

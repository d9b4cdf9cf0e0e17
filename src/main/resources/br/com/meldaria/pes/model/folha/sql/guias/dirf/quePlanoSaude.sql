-- The health-plan operator :CNPJ (QUEPLANOSAUDE) with its reimbursement event lists, of the year
-- and of earlier years.
SELECT CON.CNPJ,
       CON.RAZAOSOCIAL,
       CON.LISEVEREEMBOLSO,
       CON.LISEVEREEMBANTERIOR
  FROM TFPCON CON
 WHERE CON.CNPJ = :CNPJ
 ORDER BY CON.CODCONVENIO

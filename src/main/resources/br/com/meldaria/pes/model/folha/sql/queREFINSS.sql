-- Whether the band table :CODTAB of kind :TIPOTAB in force at :REFERENCIA (its latest version up
-- to the reference) is progressive like the INSS table (REFINSS 'S').
SELECT MAX(FAI.REFINSS) AS REFINSS
  FROM TFPFAI FAI
 WHERE FAI.CODTAB = :CODTAB
   AND FAI.TIPOTAB = :TIPOTAB
   AND FAI.REFERENCIA = (SELECT MAX(F2.REFERENCIA) FROM TFPFAI F2
                          WHERE F2.CODTAB = FAI.CODTAB
                            AND F2.TIPOTAB = FAI.TIPOTAB
                            AND F2.REFERENCIA <= :REFERENCIA)
HAVING COUNT(*) > 0

-- The bands of the table :CODTAB of kind :TIPOTAB in force at :REFERENCIA (its latest version up to
-- the reference) whose upper limit is at least :LIMFAIXA, lowest first: the first row is the band
-- a value falls in; with :LIMFAIXA 0 every band is read.
SELECT FAI.LIMFAIXA,
       FAI.VALOR1,
       FAI.VALOR2,
       FAI.VALOR3,
       FAI.VALOR4,
       FAI.VALOR5,
       FAI.VALOR6,
       FAI.VALOR7,
       FAI.VALOR8,
       FAI.VALOR9,
       FAI.VALOR10,
       FAI.VALOR11
  FROM TFPFAI FAI
 WHERE FAI.CODTAB = :CODTAB
   AND FAI.TIPOTAB = :TIPOTAB
   AND FAI.LIMFAIXA >= :LIMFAIXA
   AND FAI.REFERENCIA = (SELECT MAX(F2.REFERENCIA) FROM TFPFAI F2
                          WHERE F2.CODTAB = FAI.CODTAB
                            AND F2.TIPOTAB = FAI.TIPOTAB
                            AND F2.REFERENCIA <= :REFERENCIA)
 ORDER BY FAI.LIMFAIXA

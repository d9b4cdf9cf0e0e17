-- The collective agreement (TFPCNV) of the employee's (:CODEMP, :CODFUNC) union that was signed in
-- the month of :REFERENCIA (from :REFERENCIA up to, not including, :REFERENCIAFIM) with a base date
-- before that month: its raise applies to months already paid, so a complementary calculation is
-- pending. The latest sequence first.
SELECT CNV.DTDATABASE,
       CNV.DTASSINATURA,
       CNV.DTREAJUSTE,
       CNV.PERCCNV,
       CNV.SEQUENCIA,
       CNV.PROCESSO,
       CNV.DTREFSALBASE
  FROM TFPFUN FUN
 INNER JOIN TFPCNV CNV ON CNV.CODSIND = FUN.CODSIND
 WHERE FUN.CODEMP = :CODEMP
   AND FUN.CODFUNC = :CODFUNC
   AND CNV.DTASSINATURA >= :REFERENCIA
   AND CNV.DTASSINATURA < :REFERENCIAFIM
   AND CNV.DTDATABASE < :REFERENCIA
 ORDER BY CNV.SEQUENCIA DESC

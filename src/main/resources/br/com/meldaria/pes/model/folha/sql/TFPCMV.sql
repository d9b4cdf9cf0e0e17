-- The beneficiary (TFPCMV) given by the positional parameter, with the reference and benefit of
-- its benefit central (TFPCBE); each column becomes a variable of the benefit formulas.
SELECT CMV.*,
       CBE.REFERENCIA,
       CBE.CODBEN
  FROM TFPCMV CMV
 INNER JOIN TFPCBE CBE ON CBE.CODCBE = CMV.CODCBE
 WHERE CMV.CODCMV = ?

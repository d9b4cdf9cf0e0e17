-- The working-hours schedule (TFPCGH) of the employee in force in the reference month: the last
-- schedule change (TFPFHO) up to the end of the month. ESCALONAR 'S' is a rotating schedule of
-- DIASTRAB working days and DIASFOLGA rest days starting at DTINIESCALA.
SELECT CGH.ESCALONAR,
       CGH.DIASTRAB,
       CGH.DIASFOLGA,
       CGH.CONSIDERAFERIADOS,
       FHO.DTINIESCALA,
       FHO.DHALTER
  FROM TFPFHO FHO
 INNER JOIN TFPCGH CGH ON CGH.CODCARGAHOR = FHO.CODCARGAHOR
 WHERE FHO.CODEMP = :CODEMP
   AND FHO.CODFUNC = :CODFUNC
   AND FHO.DHALTER = (SELECT MAX(F2.DHALTER) FROM TFPFHO F2
                       WHERE F2.CODEMP = FHO.CODEMP
                         AND F2.CODFUNC = FHO.CODFUNC
                         AND F2.DHALTER <= LAST_DAY(:DATREFERENCIA))

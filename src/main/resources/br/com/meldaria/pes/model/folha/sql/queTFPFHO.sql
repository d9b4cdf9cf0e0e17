-- The employee's working schedule in force on :DTREF: the latest entry of the schedule history
-- (TFPFHO) up to that moment, with the schedule's rotation (TFPCGH) settings.
SELECT FHO.CODCARGAHOR,
       FHO.DHALTER,
       FHO.DTFOLGA,
       FHO.DTINIESCALA,
       FHO.DIASEM,
       CGH.ESCALONAR,
       CGH.DIASTRAB,
       CGH.DIASFOLGA,
       CGH.ALTERNAJORNADA,
       CGH.ALTERNATIVA
  FROM TFPFHO FHO
 INNER JOIN TFPCGH CGH ON CGH.CODCARGAHOR = FHO.CODCARGAHOR
 WHERE FHO.CODEMP = :CODEMP
   AND FHO.CODFUNC = :CODFUNC
   AND FHO.DHALTER <= :DTREF
 ORDER BY FHO.DHALTER DESC

-- The employee's current working schedule (the latest entry of TFPFHO) with its kind of working day
-- (TPJORNADA, 2 = hours a day), whether vouchers are bought for holidays, and its rotation days.
SELECT FHO.CODCARGAHOR,
       CGH.TPJORNADA,
       CGH.COMPRAVAVTFERIADO,
       CGH.DIASTRAB,
       CGH.DIASFOLGA
  FROM TFPFHO FHO
 INNER JOIN TFPCGH CGH ON CGH.CODCARGAHOR = FHO.CODCARGAHOR
 WHERE FHO.CODEMP = :CODEMP
   AND FHO.CODFUNC = :CODFUNC
 ORDER BY FHO.DHALTER DESC

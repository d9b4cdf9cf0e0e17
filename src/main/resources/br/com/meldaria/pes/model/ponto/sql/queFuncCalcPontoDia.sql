-- The punches (TFPAFDT) of the day being calculated (:DIAAPURACAO up to, not including, :PROXDIA),
-- one row a punch, with the employee's working schedule in force on that day (TFPFHO, its type from
-- TFPCGH) and calculation rule (the union's CODPREF, else the company's). Punches marked as
-- disregarded (TIPMARCACAO 'D') and employees exempt from time keeping are left out.
SELECT AFDT.CODEMP,
       AFDT.CODFUNC,
       AFDT.DTMOV,
       AFDT.HORA,
       FHO.CODCARGAHOR,
       CGH.TIPCARGAHOR,
       NVL((SELECT SIN.CODPREF FROM TFPSIN SIN WHERE SIN.CODSIND = FUN.CODSIND),
           (SELECT EMP.CODPREF FROM TFPEMP EMP WHERE EMP.CODEMP = FUN.CODEMP)) AS CODREGCALC
  FROM TFPAFDT AFDT
 INNER JOIN TFPFUN FUN ON FUN.CODEMP = AFDT.CODEMP AND FUN.CODFUNC = AFDT.CODFUNC
 INNER JOIN TFPFHO FHO ON FHO.CODEMP = AFDT.CODEMP AND FHO.CODFUNC = AFDT.CODFUNC
                      AND FHO.DHALTER = (SELECT MAX(FHO2.DHALTER) FROM TFPFHO FHO2
                                          WHERE FHO2.CODEMP = AFDT.CODEMP
                                            AND FHO2.CODFUNC = AFDT.CODFUNC
                                            AND FHO2.DHALTER < :PROXDIA)
 INNER JOIN TFPCGH CGH ON CGH.CODCARGAHOR = FHO.CODCARGAHOR
 WHERE AFDT.DTMOV >= :DIAAPURACAO
   AND AFDT.DTMOV < :PROXDIA
   AND (AFDT.TIPMARCACAO IS NULL OR AFDT.TIPMARCACAO <> 'D')
   AND NVL(FUN.DISPENSAPONTO, 'N') = 'N'
 ORDER BY AFDT.CODEMP, AFDT.CODFUNC, AFDT.DTMOV, AFDT.HORA

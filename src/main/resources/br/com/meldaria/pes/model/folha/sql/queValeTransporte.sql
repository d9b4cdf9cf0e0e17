-- Transport vouchers (TFPVAL, TIPO 'T') of the employee in the reference being calculated, one row:
-- the passes of the month (passes a day x days), the largest number of days, and the total value
-- (passes x the unit value VALOR of each line). :PCODEMP, :PCODFUNC and :PREFERENCIA are the
-- formula interpreter's context parameters.
SELECT NVL(SUM(VAL.PASSESDIA * VAL.QTDDIAS), 0) AS QTDPASSES
, NVL(MAX(VAL.QTDDIAS), 0) AS QTDDIAS
, NVL(SUM(VAL.PASSESDIA * VAL.QTDDIAS * VAL.VALOR), 0) AS VLRTOTAL
FROM TFPVAL VAL
WHERE VAL.CODEMP = :PCODEMP
AND VAL.CODFUNC = :PCODFUNC
AND VAL.REFERENCIA = :PREFERENCIA
AND VAL.TIPO = 'T'

-- Meal vouchers (TFPVAL, TIPO 'A') of the employee in the reference being calculated, one row: the
-- largest number of days and the total value (days x the daily value VALOR). :PCODEMP, :PCODFUNC and
-- :PREFERENCIA are the formula interpreter's context parameters.
SELECT NVL(MAX(VAL.QTDDIAS), 0) AS QTDDIAS
, NVL(SUM(VAL.QTDDIAS * VAL.VALOR), 0) AS VLRTOTAL
FROM TFPVAL VAL
WHERE VAL.CODEMP = :PCODEMP
AND VAL.CODFUNC = :PCODFUNC
AND VAL.REFERENCIA = :PREFERENCIA
AND VAL.TIPO = 'A'

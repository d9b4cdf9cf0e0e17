-- The employee's base salaries in force up to :REFERENCIA (salary history), the current first and
-- the one before it next.
SELECT HFU.REFERENCIA,
       HFU.SALBASE
  FROM TFPHFU HFU
 WHERE HFU.CODEMP = :CODEMP
   AND HFU.CODFUNC = :CODFUNC
   AND HFU.REFERENCIA <= :REFERENCIA
 ORDER BY HFU.REFERENCIA DESC

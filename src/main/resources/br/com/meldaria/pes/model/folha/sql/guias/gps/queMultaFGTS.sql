-- The FGTS termination fine of employee :CODFUNC of company :CODEMP in payroll :TIPFOLHA of the
-- reference :REFERENCIA: the sum of its FGTS fine events (identification 124, as the FGTS statement
-- reads them), in the share of the days with the service taker (:DIASTOMADOR of :DIASREF) and of
-- the pay (:PERCRATEIO %).
SELECT SUM(FOL.VLREVENTO) * :DIASTOMADOR / :DIASREF * :PERCRATEIO / 100 AS VLRMULTA
  FROM TFPFOL FOL
 INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO
 WHERE FOL.CODEMP = :CODEMP
   AND FOL.CODFUNC = :CODFUNC
   AND FOL.REFERENCIA = :REFERENCIA
   AND FOL.TIPFOLHA = :TIPFOLHA
   AND EVE.IDENTIFICACAO = 124

-- The FGTS base of employee :CODFUNC of company :CODEMP in payroll :TIPFOLHA of the reference
-- (:DATINI to :DATFIM): the FGTS base events (FILTRO FGTS) of the payroll, the 13th-salary base
-- (identification 11) apart from the others, in the company's share of the pay (:PERCRATEIO %).
-- The callers fill FILTRO FGTS with the event list and FILTRO TIPFOLHA with the payroll types
-- asked for.
SELECT CASE WHEN EVE.IDENTIFICACAO = 11 THEN 'S' ELSE 'N' END AS DECIMOTERCEIRO,
       SUM(FOL.VLREVENTO) * :PERCRATEIO / 100 AS BASEFGTS
  FROM TFPFOL FOL
 INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO
 WHERE FOL.CODEMP = :CODEMP
   AND FOL.CODFUNC = :CODFUNC
   AND FOL.REFERENCIA BETWEEN :DATINI AND :DATFIM
   AND FOL.TIPFOLHA = :TIPFOLHA
   AND /* FILTRO TIPFOLHA */
   /* FILTRO FGTS */
 GROUP BY CASE WHEN EVE.IDENTIFICACAO = 11 THEN 'S' ELSE 'N' END

-- The calculation bases: the accumulator events, which add up the values of their component
-- events (TFPEBA). Whether a base applies to the payroll type (:TIPFOLHA) is checked by the caller
-- against the event's payroll flags.
SELECT EVE.CODEVENTO,
       EVE.ACUMULADOR,
       EVE.BASELIQUIDO,
       EVE.PROTEGIDO,
       EVE.DESCREVENTO,
       EVE.USADOESOCIAL
  FROM TFPEVE EVE
 WHERE EVE.ACUMULADOR = 'S'
 ORDER BY EVE.CODEVENTO

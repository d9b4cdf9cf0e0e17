-- The employee's acquisition periods the averages are taken over; the caller narrows them with
-- FILTRO_ADICIONAL (the oldest open period, the recalculated one, or those of the reference).
SELECT DTINIAQUI,
       DTFINAQUI
  FROM TFPFER
 WHERE CODEMP = :CODEMP
   AND CODFUNC = :CODFUNC
   /*FILTRO_ADICIONAL*/
 ORDER BY DTINIAQUI, SEQUENCIA

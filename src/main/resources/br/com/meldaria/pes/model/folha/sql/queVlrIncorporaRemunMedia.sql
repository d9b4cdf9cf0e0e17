-- The incorporations into the remuneration base (events with INCSOBREMEDIAS 'I') accumulated for
-- the employee in month :MES of year :ANOFIM, summed.
SELECT SUM(NVL(CASE :MES
                    WHEN 1 THEN ACU.VLRJANEIRO
                    WHEN 2 THEN ACU.VLRFEVEREIRO
                    WHEN 3 THEN ACU.VLRMARCO
                    WHEN 4 THEN ACU.VLRABRIL
                    WHEN 5 THEN ACU.VLRMAIO
                    WHEN 6 THEN ACU.VLRJUNHO
                    WHEN 7 THEN ACU.VLRJULHO
                    WHEN 8 THEN ACU.VLRAGOSTO
                    WHEN 9 THEN ACU.VLRSETEMBRO
                    WHEN 10 THEN ACU.VLROUTUBRO
                    WHEN 11 THEN ACU.VLRNOVEMBRO
                    WHEN 12 THEN ACU.VLRDEZEMBRO
                END, 0)) AS VLRINCORPORA
  FROM TFPACU ACU
 INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = ACU.CODEVENTO
 WHERE ACU.CODEMP = :CODEMP
   AND ACU.CODFUNC = :CODFUNC
   AND ACU.ANO = :ANOFIM
   AND EVE.INCSOBREMEDIAS = 'I'

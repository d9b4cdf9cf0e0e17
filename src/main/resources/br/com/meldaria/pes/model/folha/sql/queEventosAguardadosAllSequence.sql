-- eSocial lots of the company's reference (:CODEMP, :REFERENCIA) in the environment (:TPAMB, 1
-- production / 2 test), every generation sequence: per event type the lots its events went in,
-- and how many of them hold events with errors (E, V, Q, R), in processing (P, T, I) or finished (F).
SELECT EVT.TIPOEVENTO,
       COUNT(DISTINCT EVT.NULOTE) AS QTDLOTES,
       COUNT(DISTINCT CASE WHEN EVT.SITUACAO IN ('E', 'V', 'Q', 'R') THEN EVT.NULOTE END) AS QTDLOTESERRO,
       COUNT(DISTINCT CASE WHEN EVT.SITUACAO IN ('P', 'T', 'I') THEN EVT.NULOTE END) AS QTDLOTESAVISO,
       COUNT(DISTINCT CASE WHEN EVT.SITUACAO = 'F' THEN EVT.NULOTE END) AS QTDLOTESOK
  FROM EVTFILA EVT
 WHERE EVT.CODEMP = :CODEMP
   AND EVT.REFERENCIA = :REFERENCIA
   AND EVT.TPAMB = :TPAMB
   AND EVT.NULOTE IS NOT NULL
   AND EVT.SITUACAO NOT IN ('X', 'C', 'A')
 GROUP BY EVT.TIPOEVENTO
 ORDER BY EVT.TIPOEVENTO

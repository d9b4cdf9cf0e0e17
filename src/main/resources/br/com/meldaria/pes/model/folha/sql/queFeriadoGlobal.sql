-- Holidays (TSIFER) from :DTFERIADOINI to :DTFERIADOFIM of every place, of the country :CODPAIS
-- (NACIONAL 'N'), of the state :CODUF ('E') or of the city :CODCID. Recurring holidays are kept
-- in the year 1900, so the caller asks again with the dates moved to that year.
SELECT FER.DTFERIADO,
       FER.DESCRFERIADO
  FROM TSIFER FER
 WHERE FER.DTFERIADO >= :DTFERIADOINI
   AND FER.DTFERIADO <= :DTFERIADOFIM
   AND ((NVL(FER.CODPAIS, 0) = 0 AND NVL(FER.CODUF, 0) = 0 AND NVL(FER.CODCID, 0) = 0)
        OR (FER.NACIONAL = 'N' AND FER.CODPAIS = :CODPAIS)
        OR (FER.NACIONAL = 'E' AND FER.CODUF = :CODUF)
        OR (NVL(FER.NACIONAL, 'C') NOT IN ('N', 'E') AND FER.CODCID = :CODCID))
 ORDER BY FER.DTFERIADO

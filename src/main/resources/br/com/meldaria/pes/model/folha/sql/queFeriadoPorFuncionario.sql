-- Holidays from :DTFERIADOINI to :DTFERIADOFIM given to groups of employees (TFPFERFUN): a holiday
-- applies to the employee when each of its filled filters matches him (state :CODUF and city :CODCID
-- of his place of work, company :CODEMP, union :CODSIND, department :CODDEP, job :CODCARGO, employee
-- :CODFUNC); an empty filter (null or 0) matches everyone. Recurring holidays are kept in the year
-- 1900, so the caller asks again with the dates moved to that year.
SELECT DISTINCT FER.DTFERIADO,
       FER.DESCRFERIADO
  FROM TFPFERFUN FER
 WHERE FER.DTFERIADO >= :DTFERIADOINI
   AND FER.DTFERIADO <= :DTFERIADOFIM
   AND (NVL(FER.CODUF, 0) = 0 OR FER.CODUF = :CODUF)
   AND (NVL(FER.CODCID, 0) = 0 OR FER.CODCID = :CODCID)
   AND (NVL(FER.CODEMP, 0) = 0 OR FER.CODEMP = :CODEMP)
   AND (NVL(FER.CODSIND, 0) = 0 OR FER.CODSIND = :CODSIND)
   AND (NVL(FER.CODDEP, 0) = 0 OR FER.CODDEP = :CODDEP)
   AND (NVL(FER.CODCARGO, 0) = 0 OR FER.CODCARGO = :CODCARGO)
   AND (NVL(FER.CODFUNC, 0) = 0 OR (FER.CODFUNC = :CODFUNC AND NVL(FER.CODEMP, 0) IN (0, :CODEMP)))
 ORDER BY FER.DTFERIADO

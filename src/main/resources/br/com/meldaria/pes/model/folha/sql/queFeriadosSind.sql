-- The holidays (TSIFER) of the states and cities of the unions (TFPSIN.CODCID) of the company's
-- employees from :DATINI to :DATFIM; recurring ones, kept in the year 1900, are looked up in
-- :DATINIREC to :DATFIMREC and, when the range crosses a year, in :DATINIREC2 to :DATFIMREC2.
SELECT DISTINCT FER.DTFERIADO
  FROM TSIFER FER
 WHERE EXISTS (SELECT 1
                 FROM TFPFUN FUN
                INNER JOIN TFPSIN SIN ON SIN.CODSIND = FUN.CODSIND
                INNER JOIN TSICID CID ON CID.CODCID = SIN.CODCID
                WHERE FUN.CODEMP = :CODEMP
                  AND ((FER.NACIONAL = 'E' AND FER.CODUF = CID.UF)
                       OR (NVL(FER.NACIONAL, 'C') NOT IN ('N', 'E') AND FER.CODCID = CID.CODCID)))
   AND ((FER.DTFERIADO >= :DATINI AND FER.DTFERIADO <= :DATFIM)
        OR (FER.DTFERIADO >= :DATINIREC AND FER.DTFERIADO <= :DATFIMREC)
        OR (FER.DTFERIADO >= :DATINIREC2 AND FER.DTFERIADO <= :DATFIMREC2))
 ORDER BY FER.DTFERIADO

-- Payments to the self-employed worker (partner :CODPARC) by company :CODEMP under the natureza
-- :CODNAT in the month (DADOS_FINANCEIRO): base and INSS withheld.
SELECT nullvalue(SUM(FIN.VLRDESDOB), 0) AS VLRBASE,
       nullvalue(SUM(FIN.VLRINSS), 0) AS VLRINSS
  FROM TGFFIN FIN
 WHERE FIN.CODEMP = :CODEMP
   AND FIN.CODPARC = :CODPARC
   AND FIN.CODNAT = :CODNAT
   AND FIN.DTNEG BETWEEN :DATINI AND :DATFIM

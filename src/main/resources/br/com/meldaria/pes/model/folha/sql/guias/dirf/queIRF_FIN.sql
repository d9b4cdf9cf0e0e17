-- Payments to the partner :CODPARC by company :CODEMP in one month (CONDICAO: by negotiation or
-- settlement date between :DATINI and :DATFIM): base, INSS and IRRF withheld.
SELECT SUM(FIN.VLRDESDOB) AS BASE,
       SUM(FIN.VLRINSS) AS VLRINSS,
       SUM(FIN.VLRIRF) AS VLRIRF
  FROM TGFFIN FIN
 WHERE FIN.CODEMP = :CODEMP
   AND FIN.CODPARC = :CODPARC
   AND nullvalue(FIN.VLRIRF, 0) > 0
   /*CONDICAO*/

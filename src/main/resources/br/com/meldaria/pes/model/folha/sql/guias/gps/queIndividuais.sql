-- Holder row for the individual contributors' values of one guide group (VALOR, VLRINSS).
SELECT CAST(0 AS NUMBER(15,2)) AS VALOR,
       CAST(0 AS NUMBER(15,2)) AS VLRINSS
  FROM DUAL

-- Active employees with their time-keeping state in a period, for the list of pending time records.
-- The callers fill the markers as plain text: DATE-FILTER closes the derived tables of the punches
-- (TFPAFDT) with the period's dates, DATE-REL-PONTO narrows the confirmed time reports (TFPFPO) to the
-- period, MOD is the WHEN of an even number of punches in a day, FUNCS-ERRO-FECHAMENTO adds a filter
-- of employees; they then append their own conditions on FUN after the WHERE.
-- BATIDAS: punches of the period; IMPAR: 1 when some day has an odd number of punches;
-- RELATORIO_PONTO / RELATORIO_VISTO: confirmed time reports of the period and when they were seen;
-- TEM_PONTO_FECHADO: closed punches of the period; CARGAHORATIVA: 'S' when the employee's workload
-- (CODCARGAHOR) exists.
SELECT FUN.CODEMP,
       FUN.CODFUNC,
       FUN.CODSIND,
       FUN.CODDEP,
       FUN.NOMEFUNC,
       EMP.NOMEFANTASIA,
       SIN.NOMESIND AS SINDICATO,
       DEP.DESCRDEP,
       CAR.DESCRCARGO AS CARGO,
       FUN.SEXO,
       NVL(FEMP.DIAAPURAPONTO, 0) AS DIAAPURAPONTO,
       (SELECT COUNT(1)
          FROM (SELECT CODEMP, CODFUNC FROM TFPAFDT WHERE 1 = 1 --DATE-FILTER
               AFD
         WHERE AFD.CODEMP = FUN.CODEMP
           AND AFD.CODFUNC = FUN.CODFUNC) AS BATIDAS,
       (SELECT NVL(MAX(DIA.IMPAR), 0)
          FROM (SELECT AFD.CODEMP,
                       AFD.CODFUNC,
                       AFD.DTMOV,
                       CASE --MOD
                            ELSE 1
                       END AS IMPAR
                  FROM (SELECT CODEMP, CODFUNC, DTMOV FROM TFPAFDT WHERE 1 = 1 --DATE-FILTER
                       AFD
                 GROUP BY AFD.CODEMP, AFD.CODFUNC, AFD.DTMOV) DIA
         WHERE DIA.CODEMP = FUN.CODEMP
           AND DIA.CODFUNC = FUN.CODFUNC) AS IMPAR,
       (SELECT COUNT(1)
          FROM TFPFPO FPO
         WHERE FPO.CODEMP = FUN.CODEMP
           AND FPO.CODFUNC = FUN.CODFUNC --DATE-REL-PONTO
       ) AS RELATORIO_PONTO,
       (SELECT MAX(FPO.DHVISTO)
          FROM TFPFPO FPO
         WHERE FPO.CODEMP = FUN.CODEMP
           AND FPO.CODFUNC = FUN.CODFUNC --DATE-REL-PONTO
       ) AS RELATORIO_VISTO,
       (SELECT COUNT(1)
          FROM (SELECT CODEMP, CODFUNC FROM TFPAFDT WHERE FECHADO = 'S' --DATE-FILTER
               AFD
         WHERE AFD.CODEMP = FUN.CODEMP
           AND AFD.CODFUNC = FUN.CODFUNC) AS TEM_PONTO_FECHADO,
       CASE WHEN CGH.CODCARGAHOR IS NULL THEN 'N' ELSE 'S' END AS CARGAHORATIVA
  FROM TFPFUN FUN
 INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP
  LEFT JOIN TFPEMP FEMP ON FEMP.CODEMP = FUN.CODEMP
  LEFT JOIN TFPSIN SIN ON SIN.CODSIND = FUN.CODSIND
  LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP
  LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO
  LEFT JOIN TFPCGH CGH ON CGH.CODCARGAHOR = FUN.CODCARGAHOR
 WHERE FUN.SITUACAO NOT IN (0, 8)
   --FUNCS-ERRO-FECHAMENTO

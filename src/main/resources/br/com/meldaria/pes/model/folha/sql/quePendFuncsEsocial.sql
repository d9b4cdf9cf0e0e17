-- The active employees' registration pendencies for eSocial, one row per missing or invalid item
-- (OBS). The providers replace the length function mark with the database's function, and the
-- filter mark with the report's filter on probs (company, employee).
SELECT probs.CODEMP,
       probs.CODFUNC,
       probs.NOMEFUNC,
       probs.OBS
  FROM (SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC, 'CPF não informado ou inválido.' AS OBS
          FROM TFPFUN FUN
         WHERE FUN.SITUACAO <> 0
           AND (FUN.CPF IS NULL OR --LENGTH-FUNC(FUN.CPF) <> 11)
        UNION ALL
        SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC, 'PIS não informado.' AS OBS
          FROM TFPFUN FUN
         WHERE FUN.SITUACAO <> 0
           AND FUN.PIS IS NULL
        UNION ALL
        SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC, 'Data de nascimento não informada.' AS OBS
          FROM TFPFUN FUN
         WHERE FUN.SITUACAO <> 0
           AND FUN.DTNASC IS NULL
        UNION ALL
        SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC, 'Categoria do eSocial não informada.' AS OBS
          FROM TFPFUN FUN
         WHERE FUN.SITUACAO <> 0
           AND FUN.CODCATEGESOCIAL IS NULL
        UNION ALL
        SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC, 'Matrícula não informada.' AS OBS
          FROM TFPFUN FUN
         WHERE FUN.SITUACAO <> 0
           AND FUN.MATRICULA IS NULL
        UNION ALL
        SELECT FUN.CODEMP, FUN.CODFUNC, FUN.NOMEFUNC, 'Nome com menos de 2 ou mais de 70 caracteres.' AS OBS
          FROM TFPFUN FUN
         WHERE FUN.SITUACAO <> 0
           AND (--LENGTH-FUNC(FUN.NOMEFUNC) < 2 OR --LENGTH-FUNC(FUN.NOMEFUNC) > 70)
       ) probs
 WHERE 1 = 1 --FILTRO-ADICIONAL
 ORDER BY probs.CODEMP, probs.CODFUNC

-- Income received cumulatively (RRA) registration of the employees; the provider appends the
-- company and employee filter (WHERE FUN...).
SELECT FUN.CODEMP AS EMPRESA_FUNCIONARIO,
       FUN.CODFUNC AS CODIGO_FUNCIONARIO,
       FUN.NOMEFUNC AS NOME_FUNCIONARIO,
       FUN.CPF,
       FUN.POSSUIRRA,
       FUN.QUEMPAGARRA,
       FUN.NROPROCESSORRA,
       FUN.DTLAUDORRA,
       CASE WHEN FUN.DTLAUDORRA IS NOT NULL THEN 'S' ELSE 'N' END AS ISENTOIR
  FROM TFPFUN FUN

-- The departments of one guide group (department codes rounded down to a multiple of :DIVMULT).
SELECT DEP.CODDEP, DEP.DESCRDEP, DEP.CODREGFIS
  FROM TFPDEP DEP
 WHERE truncvalue(DEP.CODDEP / :DIVMULT, 0) * :DIVMULT = :CODDEP
 ORDER BY DEP.CODDEP

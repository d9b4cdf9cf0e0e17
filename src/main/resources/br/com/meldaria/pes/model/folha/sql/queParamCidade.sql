-- Country, state and city of the city :CODCID, for its holidays; a state with no country is taken
-- as Brazil (55).
SELECT CASE WHEN NVL(UFS.CODPAIS, 0) = 0 THEN 55 ELSE UFS.CODPAIS END AS PAIS,
       CID.UF AS ESTADO,
       CID.CODCID AS CIDADE
  FROM TSICID CID
  LEFT JOIN TSIUFS UFS ON UFS.CODUF = CID.UF
 WHERE CID.CODCID = :CODCID

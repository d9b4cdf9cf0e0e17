-- Fields of one record type (:TIPREG) of the file layout :CODIGO, in file order.
SELECT FTD.CODIGO,
       FTD.SEQUENCIA,
       FTD.MODULO,
       FTD.TIPREG,
       FTD.NOMECAMPO,
       FTD.TIPO,
       FTD.QTDDEC,
       FTD.CAMPO,
       FTD.TAMANHO
  FROM TSIFTD FTD
 WHERE FTD.CODIGO = :CODIGO
   AND FTD.TIPREG = :TIPREG
 ORDER BY FTD.SEQUENCIA

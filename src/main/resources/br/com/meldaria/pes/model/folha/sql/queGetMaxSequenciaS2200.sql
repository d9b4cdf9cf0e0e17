SELECT S.DTREF,
       S.SEQUENCIA
  FROM TFPS2200 S
 WHERE S.CODEMP = :CODEMP
   AND S.TPAMB = :TPAMB
   AND S.CHAVE = :CHAVE
   AND S.SEQUENCIA = (SELECT MAX(S2.SEQUENCIA)
                        FROM TFPS2200 S2
                       WHERE S2.CODEMP = S.CODEMP
                         AND S2.TPAMB = S.TPAMB
                         AND S2.CHAVE = S.CHAVE
                         AND S2.DTREF = S.DTREF)
   AND S.DTREF = (SELECT MAX(S3.DTREF)
                    FROM TFPS2200 S3
                   WHERE S3.CODEMP = S.CODEMP
                     AND S3.TPAMB = S.TPAMB
                     AND S3.CHAVE = S.CHAVE)

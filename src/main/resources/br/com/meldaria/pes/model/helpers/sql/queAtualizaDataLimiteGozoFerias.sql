-- New limit (:DTLIMGOZFER) to take the vacation of the acquisition period that ended just before
-- :DTFINAQUI (the start of the period settled by the leave), in all its sequences.
UPDATE TFPFER
   SET DTLIMGOZFER = :DTLIMGOZFER
 WHERE CODEMP = :CODEMP
   AND CODFUNC = :CODFUNC
   AND DTFINAQUI = (SELECT MAX(F2.DTFINAQUI) FROM TFPFER F2
                     WHERE F2.CODEMP = :CODEMP
                       AND F2.CODFUNC = :CODFUNC
                       AND F2.DTFINAQUI < :DTFINAQUI)

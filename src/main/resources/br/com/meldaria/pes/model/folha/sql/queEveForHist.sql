-- The event :CODFORM (event code) with its formula as it was at :DTALTER: the latest version,
-- current (TFPNEWFORM) or replaced (TFPNEWFORHIST), changed up to that moment. An event with a
-- formula but no version by then gives no row (the current formula stands).
SELECT EVE.CODEVENTO,
       EVE.CODFORM,
       EVE.VLREVENTO,
       EVE.REFLEXIVOS,
       FORM.CODFORMIND,
       H.FORMULA,
       H.DTALTER
  FROM TFPEVE EVE
  LEFT JOIN TFPFOR FORM ON FORM.CODFORM = EVE.CODFORM
  LEFT JOIN (SELECT F.PSEUDOCODFORM, F.FORMULA, F.DTALTER FROM TFPNEWFORM F
             UNION ALL
             SELECT FH.PSEUDOCODFORM, FH.FORMULA, FH.DTALTER FROM TFPNEWFORHIST FH) H
         ON H.PSEUDOCODFORM = EVE.CODFORM
        AND H.DTALTER = (SELECT MAX(X.DTALTER)
                           FROM (SELECT F2.PSEUDOCODFORM, F2.DTALTER FROM TFPNEWFORM F2
                                 UNION ALL
                                 SELECT H2.PSEUDOCODFORM, H2.DTALTER FROM TFPNEWFORHIST H2) X
                          WHERE X.PSEUDOCODFORM = EVE.CODFORM
                            AND X.DTALTER <= :DTALTER)
 WHERE EVE.CODEVENTO = :CODFORM
   AND (NVL(EVE.CODFORM, 0) <= 0 OR H.DTALTER IS NOT NULL)

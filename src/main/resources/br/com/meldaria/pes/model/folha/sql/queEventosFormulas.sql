-- Descriptions for the calculation logs: every event (TIPO 'EVENTO') and every stand-alone formula
-- (TIPO 'FORMULA', code PSEUDOCODFORM, read by the formulas as F_code).
SELECT EVE.CODEVENTO,
       EVE.DESCREVENTO,
       'EVENTO' AS TIPO
  FROM TFPEVE EVE
UNION ALL
SELECT NEW.PSEUDOCODFORM AS CODEVENTO,
       NEW.DESCRFORM AS DESCREVENTO,
       'FORMULA' AS TIPO
  FROM TFPNEWFORM NEW

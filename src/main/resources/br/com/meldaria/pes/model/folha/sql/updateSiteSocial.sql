-- Run when a payroll is closed, with the next reference (:REFERENCIA): employees admitted before that
-- reference who have no eSocial status yet are marked as known to the eSocial (SITESOCIAL 'S').
UPDATE TFPFUN
   SET SITESOCIAL = 'S'
 WHERE SITESOCIAL IS NULL
   AND DTADM < :REFERENCIA

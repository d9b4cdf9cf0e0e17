-- Totals in minutes of the employee's time records (TFPRPO) of :CODEMP/:CODFUNC from :DTINICIO up to
-- (not including) :DTFIM: overtime and excess hours (day and night), absences, delays, medical
-- certificates and compensation. With no record every total is null. The caller may put a filter at
-- the BLOQUEIAPORTALPTO marker.
SELECT SUM(NVL(RPO.EXTRA, 0) + NVL(RPO.EXTRANOT, 0)) AS HORASEXTRAS,
       SUM(NVL(RPO.FALTAS, 0)) AS FALTAS,
       SUM(NVL(RPO.EXCEDENTE, 0) + NVL(RPO.EXCEDENTENOT, 0)) AS EXCEDENTE,
       SUM(NVL(RPO.ATRASOS, 0)) AS ATRASOS,
       SUM(NVL(RPO.ATESTADO, 0)) AS ATESTADO,
       SUM(NVL(RPO.COMPENSACAO, 0)) AS COMPENSACAO
  FROM TFPRPO RPO
 WHERE RPO.CODEMP = :CODEMP
   AND RPO.CODFUNC = :CODFUNC
   AND RPO.DTMOV >= :DTINICIO
   AND RPO.DTMOV < :DTFIM
   /*--BLOQUEIAPORTALPTO*/

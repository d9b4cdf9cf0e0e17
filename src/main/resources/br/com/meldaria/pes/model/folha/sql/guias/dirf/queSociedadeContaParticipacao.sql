-- Partners of the company :CODEMP in a participation-account partnership (SCP), persons (F) or
-- companies (J) (queSociedadeContaParticipacao).
SELECT SCP.CODEMP,
       PAR.CODPARC,
       PAR.NOMEPARC,
       PAR.CGC_CPF,
       PAR.TIPPESSOA
  FROM TFPSCP SCP
 INNER JOIN TGFPAR PAR ON PAR.CODPARC = SCP.CODPARC
 WHERE SCP.CODEMP = :CODEMP
 ORDER BY PAR.TIPPESSOA, PAR.CODPARC

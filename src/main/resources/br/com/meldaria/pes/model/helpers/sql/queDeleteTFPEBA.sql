-- Removes the event :CODEVENTO from the base (accumulator) event identified by :IDENTIFICACAO;
-- the caller may narrow it to the links marked for some kind of payroll (CONDICAO_DELETE).
DELETE FROM TFPEBA
 WHERE CODEVENTOCOMP = :CODEVENTO
   AND CODEVENTOACUM IN (SELECT EVE.CODEVENTO FROM TFPEVE EVE WHERE EVE.IDENTIFICACAO = :IDENTIFICACAO)
   /*CONDICAO_DELETE*/

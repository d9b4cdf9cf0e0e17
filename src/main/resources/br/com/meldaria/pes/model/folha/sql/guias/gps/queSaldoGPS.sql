-- Retention credits of earlier months (natures other than the company's FPAS nature) used in the
-- reference month for the payroll type :TIPFOLHA (N normal, D 13th salary, O complementary).
SELECT nullvalue(SUM(CASE :TIPFOLHA WHEN 'D' THEN VCO.VLRCOMPDECTERC
                                    WHEN 'O' THEN VCO.VLRCOMPLEMENTAR
                                    ELSE VCO.VLRCOMPENSACAO END), 0) AS VLRCOMPENSACAO
  FROM TFPCOM COM
 INNER JOIN TFPVCO VCO ON VCO.NUCOMPENSACAO = COM.NUCOMPENSACAO
 INNER JOIN TFPEMP EMP ON EMP.CODEMP = COM.CODEMP
 WHERE COM.CODEMP = :CODEMP
   AND ((COM.CODPARC = :CODPARC) OR (:CODPARC = -1))
   AND nullvalue(COM.CODNATCOMP, 0) <> nullvalue(EMP.CODNATFPAS, 0)
   AND VCO.DTCOMPENSACAO = :REFERENCIA

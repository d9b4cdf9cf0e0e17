-- Pro-labore base (FILTRO EVENTOS) of the selected companies in the reference month.
SELECT nullvalue(SUM(FOL.VLREVENTO), 0) AS VALOR
  FROM TFPFOL FOL
 WHERE FOL.REFERENCIA = :REFERENCIA
   /*FILTRO CODEMP*/
   /* FILTRO EVENTOS */

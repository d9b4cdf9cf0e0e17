/*
 * Holds named values as public fields with no methods or checks: counters as Integer, amounts as
 * Double, and dates and text as String.
 */
package br.com.meldaria.pes.model.folha;

public class VariaveisFormulaEDI  {
	/**
	 * Every field is a wrapper type or a String, so each one starts as null, not zero, until
	 * assigned.
	 */
	public Integer NROREMESSA;
	public Integer NROSEQUENCIAL;
	public Integer NROSEQLOTE;
	public Integer SEQUENCIALOTE;
	public Integer TOTALDETALHE;
	public Integer TOTAL135;
	public Integer TOTAL01359;
	public Integer TOTALGERAL;
	public Integer CARTEIRA;
	public String ENDERECO;
	public String ENDERECORECEB;
	public String DATAVENCIMENTO;
	public String DATANEGOCIAÇÃO;
	public String DATAMOVIMENTO;
	public String PERCENTUALDEJURO;
	public String FIMLINHA;
	public String FIMLINHATRIMRIGHT;
	public String DATAATUALPADRAO;
	public String DATAATUAL;
	public String HORAATUAL;
	public Double PERCJURO;
	public Double VALORTOTAL;
	public Double VALORTOTALLIQUIDO;
	public Double TOTALJURO;
	public Double TOTALDESCONTO;
	public Double TOTALMULTA;
	public Double TOTALCHEQUE;
	public Double TOTALVALORCHEQUE;
	public String DATE;
	public String MESATUAL;
	public String ANOATUAL;
	public String _NUMREG;

	
}

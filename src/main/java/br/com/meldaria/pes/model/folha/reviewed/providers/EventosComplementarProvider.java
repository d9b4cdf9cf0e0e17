/*
 * Runs queEventosComplementar.sql for a company, employee, reference date and payroll type, and
 * turns the current row into a PayrollItem. Callers must call initNativeSql before the setters,
 * then initResultSet, then next before reading any row value.
 */
package br.com.meldaria.pes.model.folha.reviewed.providers;

import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.PayrollItem;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;

public class EventosComplementarProvider extends CalculoProvider{

	@Override
	public void initNativeSql() throws Exception {
		if (sql != null) {
			closeNativeSql();
		}
		sql = BibliotecaFolha.buildSQL("sql/queEventosComplementar.sql");
		sql.setReuseStatements(true);
	}

	@Override
	void releaseResourcesLocal() {
	}

	@Override
	String getProviderName() {
		return null;
	}

	/**
	 * Each setter silently does nothing while sql is null, so binding before initNativeSql loses
	 * the value.
	 */
	public void setCodEmp(BigDecimal codEmp) {
		if (sql != null) {
			sql.setNamedParameter("CODEMP", codEmp);
		}
	}
	
	public void setCodFunc(BigDecimal codFunc) {
		if (sql != null) {
			sql.setNamedParameter("CODFUNC", codFunc);
		}
	}
	
	public void setReferencia(Timestamp referencia) {
		if (sql != null) {
			sql.setNamedParameter("REFERENCIA", referencia);
		}
	}
	
	public void setTipFolha(String tipFolha) {
		if (sql != null) {
			sql.setNamedParameter("TIPFOLHA", tipFolha);
		}
	}
	
	/**
	 * True only when TEMCOMPLEMENTO is exactly "S"; null or any other value gives false.
	 */
	public boolean temComplemento() throws Exception {
		return "S".equals(res.getString("TEMCOMPLEMENTO"));
	}

	public String codEvento() throws Exception {
		return res.getString("CODEVENTO");
	}
	
	public BigDecimal valorEvento() throws Exception {
		return res.getBigDecimal("VLREVENTO");
	}
	
	/**
	 * Copies the current row's columns into a new PayrollItem. Unlike getPayrollItem in
	 * EventosDigitadosProvider, the event value here may be adjusted and is always rounded.
	 */
	public PayrollItem buildEventoComplementar() throws Exception{
		PayrollItem itm = new PayrollItem();
		itm.setCodEve(res.getBigDecimal("CODEVENTO"));
		itm.setCodForm(res.getBigDecimal("CODFORM"));
		itm.setReflexivos(res.getString("REFLEXIVOS"));
		itm.setIdentificacao(res.getString("IDENTIFICACAO"));
		itm.setDescEve(res.getString("DESCREVENTO"));
		itm.setIndEve(res.getBigDecimal("INDICE"));
		itm.setSeqEve(res.getInt("SEQUENCIA"));
		itm.setTipoEve(res.getInt("TIPEVENTO"));
		
		BigDecimal valorEvento = res.getBigDecimal("VLREVENTO");
		// aplica o percentual quando há complemento e arredonda para 2 casas
		if (temComplemento()) {
			valorEvento = BibliotecaFolha.addValorPercentual(valorEvento);
		}
		
		// HALF_EVEN rounds ties to the even cent: 10.125 becomes 10.12 and 10.135 becomes 10.14.
		itm.setValEve(valorEvento.setScale(2, RoundingMode.HALF_EVEN));
		
		itm.setVlrOriEve(res.getBigDecimal("VLRORIGINAL"));
		itm.setIndOrigEve(res.getBigDecimal("INDORIGINAL"));
		itm.setUnidEve(res.getString("UNIDADE"));
		itm.setBaseLiqEve(res.getString("BASELIQUIDO"));
		itm.setDigitadoEve(res.getString("DIGITADO"));
		itm.setUsadoESocial(res.getString("USADOESOCIAL"));
		itm.setDhalterEve(res.getTimestamp("DHALTER"));
		itm.setIncSobreMedias(res.getString("INCSOBREMEDIAS"));
		itm.setIntegraCtb(res.getString("INTEGRACTB"));
		return itm;
	}
}

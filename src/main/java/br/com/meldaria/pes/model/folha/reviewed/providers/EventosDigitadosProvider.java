/*
 * Runs queEventosDigitados.sql with company, employee, reference date and payroll type parameters,
 * and converts the current row into a PayrollItem. Parameters must be bound after initNativeSql,
 * because each setter does nothing while sql is null. getPayrollItem needs next to have returned
 * true.
 */
package br.com.meldaria.pes.model.folha.reviewed.providers;

import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.PayrollItem;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class EventosDigitadosProvider extends CalculoProvider {

	@Override
	public void initNativeSql() throws Exception {
		if (sql != null) {
			closeNativeSql();
		}
		sql = BibliotecaFolha.buildSQL("sql/queEventosDigitados.sql");
		sql.setReuseStatements(true);
	}

	@Override
	void releaseResourcesLocal() {
	}

	@Override
	String getProviderName() {
		return null;
	}
	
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
	 * Builds a fresh PayrollItem from the current row, copying VLREVENTO as stored with no
	 * rounding or percentage step. SEQUENCIA and TIPEVENTO are read with getInt, so an SQL NULL
	 * there becomes 0.
	 */
	public PayrollItem getPayrollItem() throws Exception {
		PayrollItem itm = new PayrollItem();
		itm.setCodEve(res.getBigDecimal("CODEVENTO"));
		itm.setCodForm(res.getBigDecimal("CODFORM"));
		itm.setReflexivos(res.getString("REFLEXIVOS"));
		itm.setIdentificacao(res.getString("IDENTIFICACAO"));
		itm.setDescEve(res.getString("DESCREVENTO"));
		itm.setIndEve(res.getBigDecimal("INDICE"));
		itm.setSeqEve(res.getInt("SEQUENCIA"));
		itm.setTipoEve(res.getInt("TIPEVENTO"));
		itm.setValEve(res.getBigDecimal("VLREVENTO"));
		itm.setVlrOriEve(res.getBigDecimal("VLRORIGINAL"));
		itm.setIndOrigEve(res.getBigDecimal("INDORIGINAL"));
		itm.setUnidEve(res.getString("UNIDADE"));
		itm.setBaseLiqEve(res.getString("BASELIQUIDO"));
		itm.setUsadoESocial(res.getString("USADOESOCIAL"));
		itm.setDhalterEve(res.getTimestamp("DHALTER"));
		itm.setIncSobreMedias(res.getString("INCSOBREMEDIAS"));
		itm.setIntegraCtb(res.getString("INTEGRACTB"));
		return itm;
	}
	
	
}

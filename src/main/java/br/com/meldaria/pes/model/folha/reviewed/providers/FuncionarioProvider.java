/*
 * Loads one employee's row from queFuncionario.sql and exposes typed accessors and yes/no checks
 * over that row. Company, reference date, payroll type, recalculation flag and injected base
 * salary are fixed at construction. After initNativeSql, the same query is rerun per employee
 * through setCodFunc and initResultSet. addToInterpreter publishes each column as an interpreter
 * variable and registers the row provider as queFuncionario.
 */
package br.com.meldaria.pes.model.folha.reviewed.providers;

import br.com.meldaria.f1.core.IComplexTypeProvider;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class FuncionarioProvider extends CalculoProvider {
	boolean isOracle;	
	boolean ehRecalculo;
	BigDecimal codEmp;
	BigDecimal codFunc;
	Timestamp referencia;
	String tipFolha;
	BigDecimal injectedSalBas;
	
	/**
	 * ehRecalculo is unboxed into the boolean field, so a null value throws NullPointerException
	 * here.
	 */
	public FuncionarioProvider(boolean isOracle, Boolean ehRecalculo, BigDecimal codEmp, Timestamp referencia,
			String tipFolha, BigDecimal injectedSalBas) {
		this.isOracle = isOracle;
		this.ehRecalculo = ehRecalculo;
		this.codEmp = codEmp;
		this.referencia = referencia;
		this.tipFolha = tipFolha;
		this.injectedSalBas = injectedSalBas;
	}
	

	@Override
	public void initNativeSql() throws Exception {
		if (sql != null) {
			closeNativeSql();
		}
		sql = BibliotecaFolha.buildSQL("sql/queFuncionario.sql");
		sql.setReuseStatements(true);
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("REFERENCIA", referencia);
		sql.setNamedParameter("TIPFOLHA", tipFolha);
		sql.setNamedParameter("RECALC", (ehRecalculo ? "S": "N"));				
		sql.setNamedParameter("INJECTEDSALBAS", injectedSalBas);
		if (isOracle) {
			sql.removeSQLComment("ORACLE");
		} else {
			sql.removeSQLComment("SQLSERVER");
		}
		
		// CODHISTORICO is read from the mge.pes parameter folha.cod.hist.transf each time the
		// query is built.
		sql.setNamedParameter("CODHISTORICO", MGECoreParameter.getParameter("mge.pes", "folha.cod.hist.transf"));


	}

	@Override
	void releaseResourcesLocal() {
	}
	
	@Override
	String getProviderName() {
		return "queFuncionario";
	}
	
	@Override
	public void addToInterpreter(FormulaInterpreterFolha interpreter) throws Exception {
		// Each column of the current row becomes an interpreter variable, pairing getFields()
		// names with getValues(null) entries by index, so the row must already be positioned by
		// next.
		ResultSetTypeProvider rstp = new ResultSetTypeProvider(res);
		for (int i = 0; i< rstp.getFields().size(); i++) {
			interpreter.setVariable(rstp.getFields().get(i).getName(), rstp.getValues(null)[i]);
		}
		interpreter.addDataProvider(getProviderName(), rstp, false);
	}
	
	/**
	 * Unlike the event providers' setters, this one and setCodFunc use sql without a null check,
	 * so initNativeSql must have run first.
	 */
	public void setInjectedSalBas(BigDecimal salBase) {
		sql.setNamedParameter("INJECTEDSALBAS", salBase);
	}	
	
	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
		sql.setNamedParameter("CODFUNC", codFunc);
	}
	
	public BigDecimal salarioBase() throws Exception {
		return res.getBigDecimal("SALBASE");
	}	
	
	public BigDecimal vinculo() throws Exception {
		return res.getBigDecimal("VINCULO");
	}
	
	public BigDecimal horasSemanais() throws Exception {
		return res.getBigDecimal("HORASSEMANAIS");
	}
	
	public BigDecimal diasFerias() throws Exception {
		return res.getBigDecimal("DIASFERIAS");
	}
	
	public BigDecimal codigoDepartamento() throws Exception {
		return res.getBigDecimal("CODDEP");
	}
	
	public Timestamp dataAdmissao() throws Exception {
		return res.getTimestamp("DTADM");
	}
	
	public Timestamp dataDemissao() throws Exception {
		return res.getTimestamp("DTDEM");
	}
	
	public Timestamp dataTransferencia() throws Exception {
		return res.getTimestamp("DTTRANSFERENCIA");
	}
	
	public Timestamp dataTransferenciaOco() throws Exception {
		return res.getTimestamp("DTTRANSF");
	}

	public boolean estaAposentado() throws Exception{
		// compareTo ignores scale, so a SITUACAO of 9.00 still counts as 9.
		return BigDecimal.valueOf(9L).compareTo(res.getBigDecimal("SITUACAO")) == 0;
	}	
	
	public boolean ehAutonomo() throws Exception{
		return BigDecimal.valueOf(90L).compareTo(res.getBigDecimal("VINCULO")) == 0;
	}
	
	public boolean temDtFimContratoIntermitente() throws Exception{
		return res.getTimestamp("DTFIMCONTRINT") != null;
	}
	
	/**
	 * getInt returns 0 for SQL NULL, so a missing TIPSAL makes this true, while ehSemanal returns
	 * false for it.
	 */
	public boolean naoEhSemanarista() throws Exception{
		return res.getInt("TIPSAL") != 3;
	}
	
	public boolean ehIntermitente() throws Exception{
		// A null CODCATEGESOCIAL returns false; otherwise category 111 is matched by value.
		return (res.getBigDecimal("CODCATEGESOCIAL") == null)?false:BigDecimal.valueOf(111L).compareTo(res.getBigDecimal("CODCATEGESOCIAL")) == 0;
	}
	
	/**
	 * TIPSAL is compared as text: ehMensalista checks 1, ehQuinzenal 2, ehSemanal 3 and ehDiarista
	 * 4. A null value makes all four false.
	 */
	public boolean ehMensalista() throws Exception {
		return "1".equals(tipoSalario());
	}
	
	public boolean ehQuinzenal() throws Exception{
		return "2".equals(tipoSalario());
	}
	
	public boolean ehSemanal() throws Exception {
		return "3".equals(tipoSalario());
	}
	
	public boolean ehDiarista() throws Exception {
		return "4".equals(tipoSalario());
	}
	
	public boolean ehHorista() throws Exception{
		return res.getInt("TIPSAL") == 5;
	}
	
	public boolean temCalculoMensal() throws Exception{
		return "S".equals(res.getString("TEMCALCMENSAL"));
	}
	
	/**
	 * SITUACAO 0 is matched by value, so 0.00 also qualifies.
	 */
	public boolean estaDemitido() throws Exception{
		return BigDecimal.ZERO.compareTo(res.getBigDecimal("SITUACAO")) == 0;
	}
	
	/**
	 * VINCULO is read with getInt, so SQL NULL becomes 0 and fails the test against 30;
	 * ehMenorAprendiz uses the same read against 55.
	 */
	public boolean ehRegimeJuridicoUnico() throws Exception{
		return res.getInt("VINCULO") == 30;
	}
	

	
	public String tipoSalario() throws Exception {
		return res.getString("TIPSAL");
	}
	
	public String tempoParcial() throws Exception {
		return res.getString("TEMPOPARCIAL");
	}
	
	public String codNivelReferencia() throws Exception {
		return res.getString("CODNIVELREF");
	}
	
	/**
	 * Returns 0 when DIAAPURAPONTO is SQL NULL, as getInt does.
	 */
	public int diaApuracaoPonto() throws Exception{
		return res.getInt("DIAAPURAPONTO");
	}
	
	public boolean ehMenorAprendiz() throws Exception{
		return res.getInt("VINCULO") == 55;
	}
	
}

/*
 * Rebuilds two eSocial working tables for one company and reference date by copying rows from
 * views, then adjusts IDEDMDEV where one CPF has more than one employee. The caller first sets the
 * company, sequence, environment, reference date, database type and JDBC wrapper through the
 * setters, then calls gerar with a table name. gerar validates that state and runs one of two
 * loaders. Each loader runs the same four steps: delete the company's rows, insert from the
 * matching view, count duplicate CPFs, and rewrite IDEDMDEV if any are found. The only state the
 * steps share is the fields read through the getters; each step builds its own NativeSql on the
 * shared wrapper.
 */
package br.com.meldaria.pes.model.services.esocial.loader;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class GeneralLoader {
	/**
	 * Company code bound to every :CODEMP parameter in both loaders; verificaParametros rejects
	 * null.
	 */
	private BigDecimal codEmp;
	/**
	 * Only checked to be nonzero by verificaParametros; no query in this class reads it, but a
	 * zero still blocks gerar.
	 */
	private int sequencia = 0;
	/**
	 * Only checked for null by verificaParametros; no query in this class reads it.
	 */
	private String tpAmb = null;
	/**
	 * Bound to every :DTREF parameter, so it picks which reference date is copied from the views
	 * and checked for duplicates; the delete steps do not use it.
	 */
	private Timestamp referencia = null;

	// Define a sintaxe de concatenacao usada nos updates
	// Sendo que se a Flag nao estiver preenchida, retornará ERROR
	// Esta flag quando for oracle = 0, e quando for mssql = 1
	private int dbtype = -1;

	/**
	 * Wrapper that every NativeSql in the loaders is built on; verificaParametros does not check
	 * it.
	 */
	private JdbcWrapper jdbc;

	public JdbcWrapper getJdbc() {
		return jdbc;
	}

	public void setJdbc(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public int getDbtype() {
		return dbtype;
	}

	public void setDbtype(int dbtype) {
		this.dbtype = dbtype;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public int getSequencia() {
		return sequencia;
	}

	public void setSequencia(int sequencia) {
		this.sequencia = sequencia;
	}

	public String getTpAmb() {
		return tpAmb;
	}

	public void setTpAmb(String tpAmb) {
		this.tpAmb = tpAmb;
	}

	public Timestamp getReferencia() {
		return referencia;
	}

	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}

	/**
	 * Checks the fields in a fixed order and throws on the first missing one, so only one error is
	 * reported per call. Each exception goes through SKError.registry with its own PES code before
	 * it is thrown. If the method returns, the result is true; gerar ignores it and relies on the
	 * exception alone.
	 */
	private boolean verificaParametros() throws Exception {
		if (codEmp == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00945", new Exception("Empresa não configurada!!"));
		}

		if (sequencia == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00946", new Exception("Sequencia não configurada!!"));
		}

		if (tpAmb == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00947", new Exception("Ambiente não configurado!!"));
		}

		if (referencia == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00948", new Exception("Referencia não configurada!!"));
		}

		if (dbtype == -1) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00949", new Exception("Tipo de banco não reconhecido!!"));
		}

		return true;
	}

	/**
	 * Validation runs before the name is looked at, so a bad configuration fails even for an
	 * unknown table. The name must match exactly and is case-sensitive; any other string does
	 * nothing and raises no error. A null name passes validation and then fails on equals.
	 */
	public void gerar(String tabela) throws Exception {
		verificaParametros();

		if (tabela.equals("BASEFOLHA")) {
			basefolhaLoader();
		}

		if (tabela.equals("BASERUBRICA")) {
			baserubricaLoader();
		}
	}

	/**
	 * Public and callable directly, but it does not call verificaParametros itself, so only gerar
	 * guarantees that codEmp, referencia and dbtype are set. The order of the steps matters: the
	 * duplicate check and the update read the rows that the insert just wrote.
	 */
	public void basefolhaLoader() throws Exception {
		NativeSql sqlDeleteTab = new NativeSql(getJdbc());
		NativeSql sqlInsertBasefolha = new NativeSql(getJdbc());
		NativeSql sqlCountBasefolha = new NativeSql(getJdbc());
		NativeSql sqlUpdateBasefolha = new NativeSql(getJdbc());

		// Filters on company only, so rows for every reference date of this company are removed.
		// After the insert, the table holds only the date in referencia for this company.
		sqlDeleteTab.appendSql("DELETE FROM TFPSEVENTO_BASEFOLHA WHERE CODEMP = :CODEMP");
		sqlDeleteTab.setNamedParameter("CODEMP", getCodEmp());
		sqlDeleteTab.executeUpdate();

		// INSERT ... SELECT maps columns by position, so this list and the SELECT list below must
		// keep the same order and count if a column is added.
		sqlInsertBasefolha.appendSql("INSERT INTO TFPSEVENTO_BASEFOLHA (DTREF, ");
		sqlInsertBasefolha.appendSql("                                  TPINSCEMPREGADOR, ");
		sqlInsertBasefolha.appendSql("                                  NRINSCEMPREGADOR, ");
		sqlInsertBasefolha.appendSql("                                  TPINSCESTABELECIMENTO, ");
		sqlInsertBasefolha.appendSql("                                  NRINSCESTABELECIMENTO, ");
		sqlInsertBasefolha.appendSql("                                  CODEMPFUNC, ");
		sqlInsertBasefolha.appendSql("                                  CODFUNC, ");
		sqlInsertBasefolha.appendSql("                                  MATRICULA, ");
		sqlInsertBasefolha.appendSql("                                  CPF, ");
		sqlInsertBasefolha.appendSql("                                  NOVOCPF, ");
		sqlInsertBasefolha.appendSql("                                  PIS, ");
		sqlInsertBasefolha.appendSql("                                  CODCATEG, ");
		sqlInsertBasefolha.appendSql("                                  CODEMP, ");
		sqlInsertBasefolha.appendSql("                                  INDAPURACAO, ");
		sqlInsertBasefolha.appendSql("                                  IDEDMDEV, ");
		sqlInsertBasefolha.appendSql("                                  CODPARCEMP, ");
		sqlInsertBasefolha.appendSql("                                  CODLOTACAO, ");
		sqlInsertBasefolha.appendSql("                                  QTDDIASAV, ");
		sqlInsertBasefolha.appendSql("                                  CODPARC, ");
		sqlInsertBasefolha.appendSql("                                  GRAUEXP, ");
		sqlInsertBasefolha.appendSql("                                  PERAPUR, ");
		sqlInsertBasefolha.appendSql("                                  INDMV, ");
		sqlInsertBasefolha.appendSql("                                  NMTRAB, ");
		sqlInsertBasefolha.appendSql("                                  DTNASCTO, ");
		sqlInsertBasefolha.appendSql("                                  TPINSCANT, ");
		sqlInsertBasefolha.appendSql("                                  CNPJEMPREGANT, ");
		sqlInsertBasefolha.appendSql("                                  MATRICANT, ");
		sqlInsertBasefolha.appendSql("                                  DTADM, ");
		sqlInsertBasefolha.appendSql("                                  OBSERVACAO, ");
		sqlInsertBasefolha.appendSql("                                  CODCBO, ");
		sqlInsertBasefolha.appendSql("                                  NATATIVIDADE, ");
		sqlInsertBasefolha.appendSql("                                  QTDDIASINTERM, ");
		sqlInsertBasefolha.appendSql("                                  QTDDIASTRAB, ");
		sqlInsertBasefolha.appendSql("                                  CODSIND, ");
		sqlInsertBasefolha.appendSql("                                  PROCESSO, ");
		sqlInsertBasefolha.appendSql("                                  DSC, ");
		sqlInsertBasefolha.appendSql("                                  DTDEM, ");
		sqlInsertBasefolha.appendSql("                                  CODCONV, ");
		sqlInsertBasefolha.appendSql("                                  CHAVE1200, ");
		sqlInsertBasefolha.appendSql("                                  CHAVEDESLIG, ");
		sqlInsertBasefolha.appendSql("                                  GERARPARESCISAO, ");
		sqlInsertBasefolha.appendSql("                                  DTTERCEIRAFASE, ");
		sqlInsertBasefolha.appendSql("                                  SITUACAO, ");
		sqlInsertBasefolha.appendSql("                                  QTDRESCISAO, ");
		sqlInsertBasefolha.appendSql("                                  CODTPR, ");
		sqlInsertBasefolha.appendSql("                                  DISSIDIO, ");
		sqlInsertBasefolha.appendSql("                                  TIPFOLHA, ");
		sqlInsertBasefolha.appendSql("                                  RESCISAODEFINITIVA)");
		sqlInsertBasefolha.appendSql("   SELECT DTREF, ");
		sqlInsertBasefolha.appendSql("          TPINSCEMPREGADOR, ");
		sqlInsertBasefolha.appendSql("          NRINSCEMPREGADOR, ");
		sqlInsertBasefolha.appendSql("          TPINSCESTABELECIMENTO, ");
		sqlInsertBasefolha.appendSql("          NRINSCESTABELECIMENTO, ");
		sqlInsertBasefolha.appendSql("          CODEMPFUNC, ");
		sqlInsertBasefolha.appendSql("          CODFUNC, ");
		sqlInsertBasefolha.appendSql("          MATRICULA, ");
		sqlInsertBasefolha.appendSql("          CPF, ");
		sqlInsertBasefolha.appendSql("          NOVOCPF, ");
		sqlInsertBasefolha.appendSql("          PIS, ");
		sqlInsertBasefolha.appendSql("          CODCATEG, ");
		sqlInsertBasefolha.appendSql("          CODEMP, ");
		sqlInsertBasefolha.appendSql("          INDAPURACAO, ");
		sqlInsertBasefolha.appendSql("          IDEDMDEV, ");
		sqlInsertBasefolha.appendSql("          CODPARCEMP, ");
		sqlInsertBasefolha.appendSql("          CODLOTACAO, ");
		sqlInsertBasefolha.appendSql("          QTDDIASAV, ");
		sqlInsertBasefolha.appendSql("          CODPARC, ");
		sqlInsertBasefolha.appendSql("          GRAUEXP, ");
		sqlInsertBasefolha.appendSql("          PERAPUR, ");
		sqlInsertBasefolha.appendSql("          INDMV, ");
		sqlInsertBasefolha.appendSql("          NMTRAB, ");
		sqlInsertBasefolha.appendSql("          DTNASCTO, ");
		sqlInsertBasefolha.appendSql("          TPINSCANT, ");
		sqlInsertBasefolha.appendSql("          CNPJEMPREGANT, ");
		sqlInsertBasefolha.appendSql("          MATRICANT, ");
		sqlInsertBasefolha.appendSql("          DTADM, ");
		sqlInsertBasefolha.appendSql("          OBSERVACAO, ");
		sqlInsertBasefolha.appendSql("          CODCBO, ");
		sqlInsertBasefolha.appendSql("          NATATIVIDADE, ");
		sqlInsertBasefolha.appendSql("          QTDDIASINTERM, ");
		sqlInsertBasefolha.appendSql("          QTDDIASTRAB, ");
		sqlInsertBasefolha.appendSql("          CODSIND, ");
		sqlInsertBasefolha.appendSql("          PROCESSO, ");
		sqlInsertBasefolha.appendSql("          DSC, ");
		sqlInsertBasefolha.appendSql("          DTDEM, ");
		sqlInsertBasefolha.appendSql("          CODCONV, ");
		sqlInsertBasefolha.appendSql("          CHAVE1200, ");
		sqlInsertBasefolha.appendSql("          CHAVEDESLIG, ");
		sqlInsertBasefolha.appendSql("          GERARPARESCISAO, ");
		sqlInsertBasefolha.appendSql("          DTTERCEIRAFASE, ");
		sqlInsertBasefolha.appendSql("          SITUACAO, ");
		sqlInsertBasefolha.appendSql("          QTDRESCISAO, ");
		sqlInsertBasefolha.appendSql("          CODTPR, ");
		sqlInsertBasefolha.appendSql("          DISSIDIO, ");
		sqlInsertBasefolha.appendSql("          TIPFOLHA, ");
		sqlInsertBasefolha.appendSql("          RESCISAODEFINITIVA ");
		// Only rows for this company and the reference date are copied; if the view has none, the
		// table is left empty for the company.
		sqlInsertBasefolha.appendSql("     FROM VGF_EVENTO_BASEFOLHA_INC ");
		sqlInsertBasefolha.appendSql("    WHERE CODEMP = :CODEMP AND DTREF = :DTREF ");
		sqlInsertBasefolha.setNamedParameter("CODEMP", getCodEmp());
		sqlInsertBasefolha.setNamedParameter("DTREF", getReferencia());
		sqlInsertBasefolha.executeUpdate();

		// Se um CPF tiver mais de um funcionario na mesma folha, o IDEDMDEV passa a incluir o CODFUNC
		sqlCountBasefolha.appendSql("SELECT COUNT(*) AS RES FROM ( ");
		// The inner query gives one row per CPF and TIPFOLHA pair that has at least two different
		// CODFUNC values, and the outer query counts those pairs. For example, a CPF with CODFUNC
		// 10 and 11 in one TIPFOLHA adds 1. Two rows with the same CODFUNC add nothing, because of
		// DISTINCT.
		sqlCountBasefolha.appendSql("\t\t\t\t\t\t\t\tSELECT COUNT(1) AS C");
		sqlCountBasefolha.appendSql("\t\t\t\t\t\t\t\t\tFROM TFPSEVENTO_BASEFOLHA");
		sqlCountBasefolha.appendSql("\t\t\t\t\t\t\t\t   WHERE CODEMP = :CODEMP");
		sqlCountBasefolha.appendSql("\t\t\t\t\t\t\t\t     AND DTREF = :DTREF");
		sqlCountBasefolha.appendSql("\t\t\t\t\t\t\t\t\tGROUP BY CPF, TIPFOLHA");
		sqlCountBasefolha.appendSql("\t\t\t\t\t\t\t\t\tHAVING COUNT(DISTINCT CODFUNC) > 1) T");
		sqlCountBasefolha.setNamedParameter("CODEMP", getCodEmp());
		sqlCountBasefolha.setNamedParameter("DTREF", getReferencia());

		// COUNT with no GROUP BY in the outer query returns one row even when nothing matches, so
		// rs.next() normally succeeds and RES is 0 when there are no duplicates.
		ResultSet rs = sqlCountBasefolha.executeQuery();

		if (rs.next()) {
			// The update is built and run only when at least one duplicated CPF and TIPFOLHA pair
			// exists; otherwise the IDEDMDEV values copied from the view are kept.
			if (rs.getInt(1) > 0) {
				sqlUpdateBasefolha.appendSql("UPDATE TFPSEVENTO_BASEFOLHA");
				// Chooses the concatenation syntax from dbtype. Either way, a row with TIPFOLHA
				// 'N' and CODFUNC 42 gets IDEDMDEV 'N:42', which makes each employee's value
				// distinct within the CPF.
				if (getDbtype() == 0) {
					sqlUpdateBasefolha.appendSql("   SET IDEDMDEV = TIPFOLHA || ':' || CAST (CODFUNC AS VARCHAR (10))");
				} else {
					sqlUpdateBasefolha.appendSql("   SET IDEDMDEV = TIPFOLHA  + ':' +  CAST (CODFUNC AS VARCHAR(10))");
				}
				sqlUpdateBasefolha.appendSql(" WHERE     CODEMP = :CODEMP");
				sqlUpdateBasefolha.appendSql("       AND DTREF = :DTREF");
				// The IN filter compares CPF only. Every row of a CPF found in the subquery is
				// rewritten for this date, including rows of a TIPFOLHA where that CPF has a
				// single CODFUNC.
				sqlUpdateBasefolha.appendSql("       AND CPF IN (  SELECT CPF");
				sqlUpdateBasefolha.appendSql("                       FROM TFPSEVENTO_BASEFOLHA");
				sqlUpdateBasefolha.appendSql("                      WHERE CODEMP = :CODEMP AND DTREF = :DTREF");
				sqlUpdateBasefolha.appendSql("                   GROUP BY CPF, TIPFOLHA");
				sqlUpdateBasefolha.appendSql("                     HAVING COUNT (DISTINCT CODFUNC) > 1)");
				// The named parameters appear twice in the text, once in the outer WHERE and once
				// in the subquery; each name is set once here.
				sqlUpdateBasefolha.setNamedParameter("CODEMP", getCodEmp());
				sqlUpdateBasefolha.setNamedParameter("DTREF", getReferencia());
				sqlUpdateBasefolha.executeUpdate();
			}
		}

		// Each of the four statements is released through NativeSql.releaseResources, even the
		// update that was never built when no duplicates were found.
		if (sqlDeleteTab != null) {
			NativeSql.releaseResources(sqlDeleteTab);
			sqlDeleteTab = null;
		}

		if (sqlInsertBasefolha != null) {
			NativeSql.releaseResources(sqlInsertBasefolha);
			sqlInsertBasefolha = null;
		}

		if (sqlCountBasefolha != null) {
			NativeSql.releaseResources(sqlCountBasefolha);
			sqlCountBasefolha = null;
		}

		if (sqlUpdateBasefolha != null) {
			NativeSql.releaseResources(sqlUpdateBasefolha);
			sqlUpdateBasefolha = null;
		}

		// The count result set is closed last, after all statements have been released.
		if (rs != null) {
			rs.close();
			rs = null;
		}

	}

	/**
	 * Repeats the four steps of basefolhaLoader for the rubric table and its view. Its duplicate
	 * check and IDEDMDEV rewrite work only on TFPSEVENTO_BASERUBRICA, not on the BASEFOLHA rows.
	 * Like basefolhaLoader, it does not validate the fields when called directly.
	 */
	public void baserubricaLoader() throws Exception {
		NativeSql sqlDeleteTab = new NativeSql(getJdbc());
		NativeSql sqlInsertBaserubrica = new NativeSql(getJdbc());
		NativeSql sqlCountBaserubrica = new NativeSql(getJdbc());
		NativeSql sqlUpdateBaserubrica = new NativeSql(getJdbc());

		// Removes this company's rubric rows for all reference dates, not just referencia.
		sqlDeleteTab.appendSql("DELETE FROM TFPSEVENTO_BASERUBRICA WHERE CODEMP = :CODEMP");
		sqlDeleteTab.setNamedParameter("CODEMP", getCodEmp());
		sqlDeleteTab.executeUpdate();

		// Column order must match the SELECT list below, because the insert maps columns by
		// position.
		sqlInsertBaserubrica.appendSql("INSERT INTO TFPSEVENTO_BASERUBRICA (CODEMP, ");
		sqlInsertBaserubrica.appendSql("                                    CODEMPFUNC, ");
		sqlInsertBaserubrica.appendSql("                                    CODFUNC, ");
		sqlInsertBaserubrica.appendSql("                                    DTREF, ");
		sqlInsertBaserubrica.appendSql("                                    IDEDMDEV, ");
		sqlInsertBaserubrica.appendSql("                                    MATRICULA, ");
		sqlInsertBaserubrica.appendSql("                                    CODCATEG, ");
		sqlInsertBaserubrica.appendSql("                                    DTDEM, ");
		sqlInsertBaserubrica.appendSql("                                    CODLOTACAO, ");
		sqlInsertBaserubrica.appendSql("                                    CHAVE1200, ");
		sqlInsertBaserubrica.appendSql("                                    CHAVEDESLIG, ");
		sqlInsertBaserubrica.appendSql("                                    CODRUBR, ");
		sqlInsertBaserubrica.appendSql("                                    IDETABRUBR, ");
		sqlInsertBaserubrica.appendSql("                                    QTDRUBR, ");
		sqlInsertBaserubrica.appendSql("                                    FATORRUBR, ");
		sqlInsertBaserubrica.appendSql("                                    VRUNIT, ");
		sqlInsertBaserubrica.appendSql("                                    VRRUBR, ");
		sqlInsertBaserubrica.appendSql("                                    DTTERCEIRAFASE, ");
		sqlInsertBaserubrica.appendSql("                                    CODINCCP, ");
		sqlInsertBaserubrica.appendSql("                                    CODINCIRRF, ");
		sqlInsertBaserubrica.appendSql("                                    CPF, ");
		sqlInsertBaserubrica.appendSql("                                    QTDRESCISAO, ");
		sqlInsertBaserubrica.appendSql("                                    CODTPR, ");
		sqlInsertBaserubrica.appendSql("                                    TIPFOLHA, ");
		sqlInsertBaserubrica.appendSql("                                    RESCISAODEFINITIVA)");
		sqlInsertBaserubrica.appendSql("   SELECT CODEMP, ");
		sqlInsertBaserubrica.appendSql("          CODEMPFUNC, ");
		sqlInsertBaserubrica.appendSql("          CODFUNC, ");
		sqlInsertBaserubrica.appendSql("          DTREF, ");
		sqlInsertBaserubrica.appendSql("          IDEDMDEV, ");
		sqlInsertBaserubrica.appendSql("          MATRICULA, ");
		sqlInsertBaserubrica.appendSql("          CODCATEG, ");
		sqlInsertBaserubrica.appendSql("          DTDEM, ");
		sqlInsertBaserubrica.appendSql("          CODLOTACAO, ");
		sqlInsertBaserubrica.appendSql("          CHAVE1200, ");
		sqlInsertBaserubrica.appendSql("          CHAVEDESLIG, ");
		sqlInsertBaserubrica.appendSql("          CODRUBR, ");
		sqlInsertBaserubrica.appendSql("          IDETABRUBR, ");
		sqlInsertBaserubrica.appendSql("          QTDRUBR, ");
		sqlInsertBaserubrica.appendSql("          FATORRUBR, ");
		sqlInsertBaserubrica.appendSql("          VRUNIT, ");
		sqlInsertBaserubrica.appendSql("          VRRUBR, ");
		sqlInsertBaserubrica.appendSql("          DTTERCEIRAFASE, ");
		sqlInsertBaserubrica.appendSql("          CODINCCP, ");
		sqlInsertBaserubrica.appendSql("          CODINCIRRF, ");
		sqlInsertBaserubrica.appendSql("          CPF, ");
		sqlInsertBaserubrica.appendSql("          QTDRESCISAO, ");
		sqlInsertBaserubrica.appendSql("          CODTPR, ");
		sqlInsertBaserubrica.appendSql("          TIPFOLHA, ");
		sqlInsertBaserubrica.appendSql("          RESCISAODEFINITIVA ");
		// Copies only rows whose CODEMP and DTREF match the configured company and reference date.
		sqlInsertBaserubrica.appendSql("     FROM VGF_EVENTO_BASERUBRICA_INC ");
		sqlInsertBaserubrica.appendSql("    WHERE CODEMP = :CODEMP AND DTREF = :DTREF ");
		sqlInsertBaserubrica.setNamedParameter("CODEMP", getCodEmp());
		sqlInsertBaserubrica.setNamedParameter("DTREF", getReferencia());
		sqlInsertBaserubrica.executeUpdate();

		// Se um CPF tiver mais de um funcionario na mesma folha, o IDEDMDEV passa a incluir o CODFUNC
		sqlCountBaserubrica.appendSql("SELECT COUNT (*) AS RES");
		sqlCountBaserubrica.appendSql("  FROM (  SELECT COUNT (1) AS C");
		sqlCountBaserubrica.appendSql("            FROM TFPSEVENTO_BASERUBRICA");
		sqlCountBaserubrica.appendSql("           WHERE CODEMP = :CODEMP AND DTREF = :DTREF");
		sqlCountBaserubrica.appendSql("        GROUP BY CPF, TIPFOLHA");
		sqlCountBaserubrica.appendSql("          HAVING COUNT (DISTINCT CODFUNC) > 1) T");
		sqlCountBaserubrica.setNamedParameter("CODEMP", getCodEmp());
		sqlCountBaserubrica.setNamedParameter("DTREF", getReferencia());

		ResultSet rs = sqlCountBaserubrica.executeQuery();

		// The update runs only when the count is above zero.
		if (rs.next()) {
			if (rs.getInt(1) > 0) {
				sqlUpdateBaserubrica.appendSql("UPDATE TFPSEVENTO_BASERUBRICA ");
				// Uses the same dialect switch as basefolhaLoader: 0 selects "||" and any other
				// value selects "+".
				if (getDbtype() == 0) {
					sqlUpdateBaserubrica.appendSql("   SET IDEDMDEV = TIPFOLHA || ':' || CAST (CODFUNC AS VARCHAR (10))");
				} else {
					sqlUpdateBaserubrica.appendSql("   SET IDEDMDEV = TIPFOLHA  + ':' +  CAST (CODFUNC AS VARCHAR(10))");
				}
				sqlUpdateBaserubrica.appendSql(" WHERE     CODEMP = :CODEMP");
				sqlUpdateBaserubrica.appendSql("       AND DTREF = :DTREF");
				// Matches by CPF alone, so every rubric row of an affected CPF on this date gets
				// its own TIPFOLHA:CODFUNC value.
				sqlUpdateBaserubrica.appendSql("       AND CPF IN (  SELECT CPF");
				sqlUpdateBaserubrica.appendSql("                       FROM TFPSEVENTO_BASERUBRICA");
				sqlUpdateBaserubrica.appendSql("                      WHERE CODEMP = :CODEMP AND DTREF = :DTREF");
				sqlUpdateBaserubrica.appendSql("                   GROUP BY CPF, TIPFOLHA");
				sqlUpdateBaserubrica.appendSql("                     HAVING COUNT (DISTINCT CODFUNC) > 1)");
				sqlUpdateBaserubrica.setNamedParameter("CODEMP", getCodEmp());
				sqlUpdateBaserubrica.setNamedParameter("DTREF", getReferencia());
				sqlUpdateBaserubrica.executeUpdate();
			}
		}

		// Statements are released in the order they were created; the update statement is released
		// even if it was never run.
		if (sqlDeleteTab != null) {
			NativeSql.releaseResources(sqlDeleteTab);
			sqlDeleteTab = null;
		}

		if (sqlInsertBaserubrica != null) {
			NativeSql.releaseResources(sqlInsertBaserubrica);
			sqlInsertBaserubrica = null;
		}

		if (sqlCountBaserubrica != null) {
			NativeSql.releaseResources(sqlCountBaserubrica);
			sqlCountBaserubrica = null;
		}

		if (sqlUpdateBaserubrica != null) {
			NativeSql.releaseResources(sqlUpdateBaserubrica);
			sqlUpdateBaserubrica = null;
		}

		// The result set from the count query is closed after the statements are released.
		if (rs != null) {
			rs.close();
			rs = null;
		}

	}
}

/*
 * Keeps the TFPSEVENTO_BASEFOLHA table for one company and one reference date in step with the
 * rows produced by a large SELECT over payroll tables. The SELECT is written once per SQL dialect.
 * baseLoader reads the view rows into memory and compares their CHAVE values with the keys already
 * stored for that date. It then deletes duplicated and vanished keys, asks EsocialHelper which
 * stored keys changed and rewrites those rows, and finally inserts the keys that are new.
 * getViewSelect supplies the source query for the dialect held in dbtype, and getSelectParams
 * supplies the one-row INSERT ... SELECT body whose named parameters each insert binds. jdbc,
 * codEmp, referencia and dbtype must be set before baseLoader runs, because every statement reads
 * them.
 */
package br.com.meldaria.pes.model.services.esocial.loader;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.helpers.EsocialHelper;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class BaseFolha {

	/**
	 * Bound as :CODEMP against the view's CODEMP, which is the matrix company code. It is also
	 * concatenated straight into the SQL text of the table queries and deletes.
	 */
	private BigDecimal codEmp;
	private int sequencia = 0;
	private String tpAmb = null;
	/**
	 * Compared with DTREF in two places: as a bound filter on the view, and through
	 * Timestamp.equals against each stored row. When it is null the view filter matches nothing
	 * and no stored row is kept.
	 */
	private Timestamp referencia = null;
	/**
	 * 0 selects the Oracle dialect, both in getViewSelect and in the unqualified date function
	 * call. Any other value, including the default -1, selects the T-SQL dialect.
	 */
	private int dbtype = -1;
	/**
	 * Source of every NativeSql and of the raw Statement. It must be set before baseLoader, since
	 * the first line of the method already uses it.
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
	 * No commit or rollback is issued here. Any exception is rethrown unchanged after the finally
	 * block has destroyed the records and closed the cursors.
	 */
	public void baseLoader() throws Exception {

		List<EventObjects.BasFolha> regListView = new ArrayList<EventObjects.BasFolha>();

		// chavesTab holds the keys stored exactly once for the date, and chavesView holds every
		// view key in read order. garbageKeys holds each extra occurrence of a stored key, and
		// deletedKeys holds stored keys the view no longer yields. insertedKeys holds view keys
		// that have no single stored match.
		List<String> chavesTab = new ArrayList<String>();
		List<String> chavesView = new ArrayList<String>();
		List<String> insertedKeys = new ArrayList<String>();
		List<String> garbageKeys = new ArrayList<String>();
		List<String> deletedKeys = new ArrayList<String>();

		EventObjects eObj = new EventObjects();
		EventObjects.BasFolha baseFolhaRegister = null;

		StringBuilder sbDeleteTab = new StringBuilder();
		StringBuilder sbInsertColumns = new StringBuilder();

		NativeSql auxSql = null;
		Statement stm = null;

		ResultSet rs = null;
		ResultSet rsTab = null;

		// atual counts the items pending in the current batch. In the DELETE pass these are
		// literals in the IN list; in the INSERT passes it is the bound row waiting to run.
		int i = 0;
		int atual = 0;
		int auxLimpeza = 0;

		try {
			auxSql = new NativeSql(getJdbc());

			// With dbtype 0 and the parameter folha.padrao.data.oracle false, the session date
			// format is set to DD/MM/YYYY before any query runs. When the parameter is true, the
			// session keeps its own format.
			if (getDbtype() == 0) {
				if (!MGECoreParameter.getParameterAsBoolean("folha.padrao.data.oracle")) {
					auxSql.executeUpdate("ALTER SESSION SET NLS_DATE_FORMAT = 'DD/MM/YYYY'");
				}
			}

			// One list of 49 column names serves as the view SELECT list, the table SELECT list
			// and the INSERT column list, so all three stay aligned. getSelectParams must list its
			// placeholders in this same order, because INSERT ... SELECT maps values to columns by
			// position.
			sbInsertColumns.append(" DTREF, ");
			sbInsertColumns.append(" TPINSCEMPREGADOR, ");
			sbInsertColumns.append(" NRINSCEMPREGADOR, ");
			sbInsertColumns.append(" TPINSCESTABELECIMENTO, ");
			sbInsertColumns.append(" NRINSCESTABELECIMENTO, ");
			sbInsertColumns.append(" CODEMPFUNC, ");
			sbInsertColumns.append(" CODFUNC, ");
			sbInsertColumns.append(" MATRICULA, ");
			sbInsertColumns.append(" CPF, ");
			sbInsertColumns.append(" NOVOCPF, ");
			sbInsertColumns.append(" PIS, ");
			sbInsertColumns.append(" CODCATEG, ");
			sbInsertColumns.append(" CODEMP, ");
			sbInsertColumns.append(" INDAPURACAO, ");
			sbInsertColumns.append(" IDEDMDEV, ");
			sbInsertColumns.append(" CODPARCEMP, ");
			sbInsertColumns.append(" CODLOTACAO, ");
			sbInsertColumns.append(" QTDDIASAV, ");
			sbInsertColumns.append(" CODPARC, ");
			sbInsertColumns.append(" GRAUEXP, ");
			sbInsertColumns.append(" PERAPUR, ");
			sbInsertColumns.append(" INDMV, ");
			sbInsertColumns.append(" NMTRAB, ");
			sbInsertColumns.append(" DTNASCTO, ");
			sbInsertColumns.append(" TPINSCANT, ");
			sbInsertColumns.append(" CNPJEMPREGANT, ");
			sbInsertColumns.append(" MATRICANT, ");
			sbInsertColumns.append(" DTADM, ");
			sbInsertColumns.append(" OBSERVACAO, ");
			sbInsertColumns.append(" CODCBO, ");
			sbInsertColumns.append(" NATATIVIDADE, ");
			sbInsertColumns.append(" QTDDIASINTERM, ");
			sbInsertColumns.append(" QTDDIASTRAB, ");
			sbInsertColumns.append(" CODSIND, ");
			sbInsertColumns.append(" PROCESSO, ");
			sbInsertColumns.append(" DSC, ");
			sbInsertColumns.append(" DTDEM, ");
			sbInsertColumns.append(" CODCONV, ");
			sbInsertColumns.append(" CHAVE1200, ");
			sbInsertColumns.append(" CHAVEDESLIG, ");
			sbInsertColumns.append(" GERARPARESCISAO, ");
			sbInsertColumns.append(" DTTERCEIRAFASE, ");
			sbInsertColumns.append(" SITUACAO, ");
			sbInsertColumns.append(" QTDRESCISAO, ");
			sbInsertColumns.append(" CODTPR, ");
			sbInsertColumns.append(" DISSIDIO, ");
			sbInsertColumns.append(" TIPFOLHA, ");
			sbInsertColumns.append(" RESCISAODEFINITIVA, ");
			sbInsertColumns.append(" CHAVE ");

			// The view query is wrapped as derived table V1 so the filters can use its output
			// aliases. Rows with a null CHAVE are dropped here, because the key drives every later
			// comparison.
			auxSql.appendSql("SELECT " + sbInsertColumns + " FROM (" + getViewSelect(getDbtype())
					+ ") V1 WHERE V1.CODEMP = :CODEMP AND CHAVE IS NOT NULL AND DTREF = :DTREF");

			// A scrollable cursor is required. rs is walked forward here and then moved back to
			// before the first row, so EsocialHelper can read it again later.
			auxSql.setScrollableResult(true);
			auxSql.setNamedParameter("CODEMP", this.codEmp);
			auxSql.setNamedParameter("DTREF", this.referencia);

			rs = auxSql.executeQuery();

			while (rs.next()) {
				// Each row becomes one BasFolha inner-class instance created through eObj. Every
				// column is held as the raw Object the driver returned, so the later inserts bind
				// the same values the view produced.
				baseFolhaRegister = eObj.new BasFolha();

				baseFolhaRegister.setDtref(rs.getObject("DTREF"));
				baseFolhaRegister.setTpinscempregador(rs.getObject("TPINSCEMPREGADOR"));
				baseFolhaRegister.setNrinscempregador(rs.getObject("NRINSCEMPREGADOR"));
				baseFolhaRegister.setTpinscestabelecimento(rs.getObject("TPINSCESTABELECIMENTO"));
				baseFolhaRegister.setNrinscestabelecimento(rs.getObject("NRINSCESTABELECIMENTO"));
				baseFolhaRegister.setCodempfunc(rs.getObject("CODEMPFUNC"));
				baseFolhaRegister.setCodfunc(rs.getObject("CODFUNC"));
				baseFolhaRegister.setMatricula(rs.getObject("MATRICULA"));
				baseFolhaRegister.setCpf(rs.getObject("CPF"));
				baseFolhaRegister.setNovocpf(rs.getObject("NOVOCPF"));
				baseFolhaRegister.setPis(rs.getObject("PIS"));
				baseFolhaRegister.setCodcateg(rs.getObject("CODCATEG"));
				baseFolhaRegister.setCodemp(rs.getObject("CODEMP"));
				baseFolhaRegister.setIndapuracao(rs.getObject("INDAPURACAO"));
				baseFolhaRegister.setIdedmdev(rs.getObject("IDEDMDEV"));
				baseFolhaRegister.setCodparcemp(rs.getObject("CODPARCEMP"));
				baseFolhaRegister.setCodlotacao(rs.getObject("CODLOTACAO"));
				baseFolhaRegister.setQtddiasav(rs.getObject("QTDDIASAV"));
				baseFolhaRegister.setCodparc(rs.getObject("CODPARC"));
				baseFolhaRegister.setGrauexp(rs.getObject("GRAUEXP"));
				baseFolhaRegister.setPerapur(rs.getObject("PERAPUR"));
				baseFolhaRegister.setIndmv(rs.getObject("INDMV"));
				baseFolhaRegister.setNmtrab(rs.getObject("NMTRAB"));
				baseFolhaRegister.setDtnascto(rs.getObject("DTNASCTO"));
				baseFolhaRegister.setTpinscant(rs.getObject("TPINSCANT"));
				baseFolhaRegister.setCnpjempregant(rs.getObject("CNPJEMPREGANT"));
				baseFolhaRegister.setMatricant(rs.getObject("MATRICANT"));
				baseFolhaRegister.setDtadm(rs.getObject("DTADM"));
				baseFolhaRegister.setObservacao(rs.getObject("OBSERVACAO"));
				baseFolhaRegister.setCodcbo(rs.getObject("CODCBO"));
				baseFolhaRegister.setNatatividade(rs.getObject("NATATIVIDADE"));
				baseFolhaRegister.setQtddiasinterm(rs.getObject("QTDDIASINTERM"));
				baseFolhaRegister.setQtddiastrab(rs.getObject("QTDDIASTRAB"));
				baseFolhaRegister.setCodsind(rs.getObject("CODSIND"));
				baseFolhaRegister.setProcesso(rs.getObject("PROCESSO"));
				baseFolhaRegister.setDsc(rs.getObject("DSC"));
				baseFolhaRegister.setDtdem(rs.getObject("DTDEM"));
				baseFolhaRegister.setCodconv(rs.getObject("CODCONV"));
				baseFolhaRegister.setChave1200(rs.getObject("CHAVE1200"));
				baseFolhaRegister.setChavedeslig(rs.getObject("CHAVEDESLIG"));
				baseFolhaRegister.setGerarparescisao(rs.getObject("GERARPARESCISAO"));
				baseFolhaRegister.setDtterceirafase(rs.getObject("DTTERCEIRAFASE"));
				baseFolhaRegister.setSituacao(rs.getObject("SITUACAO"));
				baseFolhaRegister.setQtdrescisao(rs.getObject("QTDRESCISAO"));
				baseFolhaRegister.setCodtpr(rs.getObject("CODTPR"));
				baseFolhaRegister.setDissidio(rs.getObject("DISSIDIO"));
				baseFolhaRegister.setTipfolha(rs.getObject("TIPFOLHA"));
				baseFolhaRegister.setRescisaodefinitiva(rs.getObject("RESCISAODEFINITIVA"));
				baseFolhaRegister.setChave(rs.getObject("CHAVE"));

				// The key is read again as a String for the list comparisons. If the view yields
				// the same CHAVE on two rows, it appears twice both here and in regListView.
				chavesView.add(rs.getString("CHAVE"));
				regListView.add(baseFolhaRegister);
			}

			// Retorna o cursor ao início para reutilizar o resultado
			while (rs.previous()) {
			}

			// A plain JDBC Statement serves both table queries. Its SQL is built by concatenating
			// codEmp into the text rather than binding it.
			stm = getJdbc().getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,
					ResultSet.CONCUR_READ_ONLY);
			// Loads every key this company already has in the table. Only rows whose DTREF equals
			// referencia are kept below, so a key is scheduled for deletion only when it is absent
			// from the view for this same reference date.
			rsTab = stm.executeQuery("SELECT " + sbInsertColumns + " FROM TFPSEVENTO_BASEFOLHA WHERE CODEMP = " + codEmp
					+ " AND CHAVE IS NOT NULL ");

			while (rsTab.next()) {
				// Timestamp.equals compares down to the nanosecond, so a stored DTREF must match
				// referencia exactly, time of day included. A row with a null DTREF, or any row
				// when referencia is null, is skipped.
				if (referencia == null || !referencia.equals(rsTab.getTimestamp("DTREF"))) {
					continue;
				}
				// The first occurrence of a key goes to chavesTab and each further one to
				// garbageKeys. For example, stored keys A, B, B, B give chavesTab [A, B] and
				// garbageKeys [B, B].
				if (chavesTab.contains(rsTab.getString("CHAVE"))) {
					garbageKeys.add(rsTab.getString("CHAVE"));
				} else {
					chavesTab.add(rsTab.getString("CHAVE"));
				}
			}

			rsTab.close();

			// List.removeAll drops every occurrence, so any key stored more than once leaves
			// chavesTab altogether. Continuing the example, chavesTab becomes [A].
			chavesTab.removeAll(garbageKeys);

			// deletedKeys becomes the single stored keys minus every key the view produced for
			// this date.
			deletedKeys.addAll(chavesTab);
			deletedKeys.removeAll(chavesView);

			// Afterwards chavesTab holds only keys stored once that the view still produces.
			// Worked example with stored A, B, B, C and view A, B, D: dropping duplicates gives
			// chavesTab [A, C], then deletedKeys is [C], chavesTab becomes [A] and insertedKeys is
			// [B, D]. So a duplicated key that is still produced is deleted below and then
			// inserted afresh.
			chavesTab.removeAll(deletedKeys);

			insertedKeys.addAll(chavesView);
			insertedKeys.removeAll(chavesTab);

			// Liberação de memoria

			chavesTab = null;
			chavesView = null;

			auxSql = new NativeSql(getJdbc());

			// The DELETE matches on company and key only, not on DTREF, and every execution also
			// removes the company's rows whose CHAVE is null. The view builds CHAVE from company,
			// employee, sheet type and period, so a key normally identifies one period.
			auxSql.appendSql("DELETE FROM TFPSEVENTO_BASEFOLHA WHERE CODEMP = :CODEMP AND (CHAVE = :CHAVE OR CHAVE IS NULL)");

			// A key repeated in garbageKeys is deleted once per repetition; after the first run
			// the later ones find nothing. Null and empty entries are skipped, so the statement
			// never runs with them bound.
			for (int k = 0; k < garbageKeys.size(); k++) {
				if ((garbageKeys.get(k) != null) && (!"".equals(garbageKeys.get(k)))) {
					auxSql.cleanParameters();

					auxSql.setNamedParameter("CODEMP", codEmp);
					auxSql.setNamedParameter("CHAVE", garbageKeys.get(k));

					auxSql.executeUpdate();
				}
			}

			// Vanished keys go through the same statement text, which is run once per key with
			// only the parameters rebound.
			for (int k = 0; k < deletedKeys.size(); k++) {
				if ((deletedKeys.get(k) != null) && (!"".equals(deletedKeys.get(k)))) {
					auxSql.cleanParameters();

					auxSql.setNamedParameter("CODEMP", codEmp);
					auxSql.setNamedParameter("CHAVE", deletedKeys.get(k));

					auxSql.executeUpdate();
				}
			}

			// The company's null-key rows are swept once more. This also covers the case where
			// both key lists were empty and the keyed DELETE never ran.
			auxSql.executeUpdate("DELETE FROM TFPSEVENTO_BASEFOLHA WHERE CODEMP = " + codEmp + " AND CHAVE IS NULL");

			// Liberação de memoria

			auxSql = null;

			// System.gc only requests a collection and the JVM may ignore it, so no step below
			// depends on it having run.
			System.gc();

			// Reads back the stored rows for the date returned by the database function. This is
			// not the referencia field. The Oracle branch calls the function without a schema
			// prefix and the other branch qualifies it with MELDARIA, matching getViewSelect.
			rsTab = stm.executeQuery("SELECT " + sbInsertColumns + " FROM TFPSEVENTO_BASEFOLHA WHERE CODEMP = " + codEmp
					+ " AND DTREF = " + ((getDbtype() == 0) ? "SNK_GET_DTREF_ESOCIAL()" : "MELDARIA.SNK_GET_DTREF_ESOCIAL()"));

			// getAlteracoesBase receives the stored rows for the function's date, the rewound view
			// cursor and the key column name. The keys it returns are the ones deleted and then
			// rewritten from regListView below.
			EsocialHelper eHelper = new EsocialHelper();

			List<Object> keys = eHelper.getAlteracoesBase(rsTab, rs, "CHAVE");

			// Under JDBC, closing the Statement also closes rsTab. The separate closes that follow
			// are guarded, so a failure there is only printed and does not stop the load.
			stm.close();

			try {
				rsTab.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			try {
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}

			System.gc();

			// The INSERT is assembled as INSERT INTO table (columns) SELECT :params FROM DUAL, so
			// each execution writes exactly one row.
			auxSql = new NativeSql(getJdbc());
			auxSql.appendSql("INSERT INTO TFPSEVENTO_BASEFOLHA (");
			auxSql.appendSql(sbInsertColumns.toString());
			auxSql.appendSql(") ");
			auxSql.appendSql(getSelectParams());

			// When getAlteracoesBase returns no keys, the whole delete-and-rewrite pass is
			// skipped.
			if (keys.size() > 0) {
				sbDeleteTab = new StringBuilder();
				// This DELETE has no CODEMP condition and relies on CHAVE alone, which begins with
				// the base's company code.
				sbDeleteTab.append("DELETE FROM TFPSEVENTO_BASEFOLHA WHERE CHAVE IN (");

				for (i = 0; i < keys.size(); i++) {
					// A batch holds at most 500 quoted keys, well under Oracle's limit of 1000
					// items in an IN list. With 1200 keys the check fires before keys 501 and
					// 1001, giving statements of 500 and 500, then 200 after the loop.
					if (atual >= 500) {
						sbDeleteTab.append(")");
						auxSql.executeUpdate(sbDeleteTab.toString());
						atual = 0;

						sbDeleteTab = new StringBuilder();
						sbDeleteTab.append("DELETE FROM TFPSEVENTO_BASEFOLHA WHERE CHAVE IN (");
					}

					// atual is zero only for the first key of a batch, so commas go between keys
					// and never before the first.
					if (atual != 0) {
						sbDeleteTab.append(", ");
					}
					// Each key is written into the SQL as a quoted literal through string
					// concatenation, not as a bound parameter.
					sbDeleteTab.append("'" + keys.get(i) + "'");
					atual++;
				}

				sbDeleteTab.append(")");

				// keys is non-empty here, so at least one literal is always pending when the loop
				// ends.
				if (atual > 0) {
					auxSql.executeUpdate(sbDeleteTab.toString());
				}

				atual = 0;

				// Every key is compared with every view record, so the cost grows as keys times
				// records. A key carried by several records inserts each of them.
				for (i = 0; i < keys.size(); i++) {
					for (int k = 0; k < regListView.size(); k++) {
						if (regListView.get(k) != null && keys.get(i) != null && regListView.get(k).getChave() != null
								&& regListView.get(k).getChave().equals(keys.get(i))) {

							// The statement is a single-row INSERT ... SELECT with named
							// parameters, so every set of parameters overwrites the one before.
							// Here the pending row is executed before the next row's parameters
							// are set. With a limit of 1, every match is inserted before the next
							// one is bound.
							if (atual >= 1) {
								auxSql.executeUpdate();
								auxSql.cleanParameters();
								NativeSql.releaseResources(auxSql);
								auxSql = new NativeSql(getJdbc());

								System.gc();
								atual = 0;

								auxSql.appendSql("INSERT INTO TFPSEVENTO_BASEFOLHA (");
								auxSql.appendSql(sbInsertColumns.toString());
								auxSql.appendSql(") ");
								auxSql.appendSql(getSelectParams());
							}

							// Each placeholder name is the column name with 1 appended, so
							// CHAVE1200 is bound as CHAVE12001. These names must match the ones
							// getSelectParams writes.
							auxSql.setNamedParameter("DTREF1", regListView.get(k).getDtref());
							auxSql.setNamedParameter("TPINSCEMPREGADOR1", regListView.get(k).getTpinscempregador());
							auxSql.setNamedParameter("NRINSCEMPREGADOR1", regListView.get(k).getNrinscempregador());
							auxSql.setNamedParameter("TPINSCESTABELECIMENTO1", regListView.get(k).getTpinscestabelecimento());
							auxSql.setNamedParameter("NRINSCESTABELECIMENTO1", regListView.get(k).getNrinscestabelecimento());
							auxSql.setNamedParameter("CODEMPFUNC1", regListView.get(k).getCodempfunc());
							auxSql.setNamedParameter("CODFUNC1", regListView.get(k).getCodfunc());
							auxSql.setNamedParameter("MATRICULA1", regListView.get(k).getMatricula());
							auxSql.setNamedParameter("CPF1", regListView.get(k).getCpf());
							auxSql.setNamedParameter("NOVOCPF1", regListView.get(k).getNovocpf());
							auxSql.setNamedParameter("PIS1", regListView.get(k).getPis());
							auxSql.setNamedParameter("CODCATEG1", regListView.get(k).getCodcateg());
							auxSql.setNamedParameter("CODEMP1", regListView.get(k).getCodemp());
							auxSql.setNamedParameter("INDAPURACAO1", regListView.get(k).getIndapuracao());
							auxSql.setNamedParameter("IDEDMDEV1", regListView.get(k).getIdedmdev());
							auxSql.setNamedParameter("CODPARCEMP1", regListView.get(k).getCodparcemp());
							auxSql.setNamedParameter("CODLOTACAO1", regListView.get(k).getCodlotacao());
							auxSql.setNamedParameter("QTDDIASAV1", regListView.get(k).getQtddiasav());
							auxSql.setNamedParameter("CODPARC1", regListView.get(k).getCodparc());
							auxSql.setNamedParameter("GRAUEXP1", regListView.get(k).getGrauexp());
							auxSql.setNamedParameter("PERAPUR1", regListView.get(k).getPerapur());
							auxSql.setNamedParameter("INDMV1", regListView.get(k).getIndmv());
							auxSql.setNamedParameter("NMTRAB1", regListView.get(k).getNmtrab());
							auxSql.setNamedParameter("DTNASCTO1", regListView.get(k).getDtnascto());
							auxSql.setNamedParameter("TPINSCANT1", regListView.get(k).getTpinscant());
							auxSql.setNamedParameter("CNPJEMPREGANT1", regListView.get(k).getCnpjempregant());
							auxSql.setNamedParameter("MATRICANT1", regListView.get(k).getMatricant());
							auxSql.setNamedParameter("DTADM1", regListView.get(k).getDtadm());
							auxSql.setNamedParameter("OBSERVACAO1", regListView.get(k).getObservacao());
							auxSql.setNamedParameter("CODCBO1", regListView.get(k).getCodcbo());
							auxSql.setNamedParameter("NATATIVIDADE1", regListView.get(k).getNatatividade());
							auxSql.setNamedParameter("QTDDIASINTERM1", regListView.get(k).getQtddiasinterm());
							auxSql.setNamedParameter("QTDDIASTRAB1", regListView.get(k).getQtddiastrab());
							auxSql.setNamedParameter("CODSIND1", regListView.get(k).getCodsind());
							auxSql.setNamedParameter("PROCESSO1", regListView.get(k).getProcesso());
							auxSql.setNamedParameter("DSC1", regListView.get(k).getDsc());
							auxSql.setNamedParameter("DTDEM1", regListView.get(k).getDtdem());
							auxSql.setNamedParameter("CODCONV1", regListView.get(k).getCodconv());
							auxSql.setNamedParameter("CHAVE12001", regListView.get(k).getChave1200());
							auxSql.setNamedParameter("CHAVEDESLIG1", regListView.get(k).getChavedeslig());
							auxSql.setNamedParameter("GERARPARESCISAO1", regListView.get(k).getGerarparescisao());
							auxSql.setNamedParameter("DTTERCEIRAFASE1", regListView.get(k).getDtterceirafase());
							auxSql.setNamedParameter("SITUACAO1", regListView.get(k).getSituacao());
							auxSql.setNamedParameter("QTDRESCISAO1", regListView.get(k).getQtdrescisao());
							auxSql.setNamedParameter("CODTPR1", regListView.get(k).getCodtpr());
							auxSql.setNamedParameter("DISSIDIO1", regListView.get(k).getDissidio());
							auxSql.setNamedParameter("TIPFOLHA1", regListView.get(k).getTipfolha());
							auxSql.setNamedParameter("RESCISAODEFINITIVA1", regListView.get(k).getRescisaodefinitiva());
							auxSql.setNamedParameter("CHAVE1", regListView.get(k).getChave());

							// Once a row is bound, atual is 1, so the next match executes this row
							// before binding its own values.
							atual++;

							regListView.get(k).destroy();
						}
					}
				}

				// The last bound row has not run yet, because a row is only executed when the next
				// match arrives. This executes it and releases the statement's resources.
				if (atual != 0) {
					auxSql.executeUpdate();
					auxSql.cleanParameters();

					NativeSql.releaseResources(auxSql);

					auxSql = new NativeSql(getJdbc());
				}
			}

			// Liberação de memoria

			keys = null;

			System.gc();

			// A new INSERT is prepared for the keys without a single stored match. It uses the
			// same bind-then-execute-on-next-match pattern as the rewrite pass.
			atual = 0;
			auxSql = new NativeSql(getJdbc());
			auxSql.appendSql("INSERT INTO TFPSEVENTO_BASEFOLHA (");
			auxSql.appendSql(sbInsertColumns.toString());
			auxSql.appendSql(") ");
			auxSql.appendSql(getSelectParams());

			// For each new key, every view record carrying that key is inserted. Null entries in
			// insertedKeys are passed over by the check below.
			for (int l = 0; l < insertedKeys.size(); l++) {
				for (int k = 0; k < regListView.size(); k++) {
					if ((insertedKeys.get(l) != null) && (regListView.get(k) != null)
							&& (insertedKeys.get(l).equals(regListView.get(k).getChave()))) {
						// If a row is already bound, it is executed and the statement is rebuilt
						// before this record's values are set, as in the rewrite pass.
						if (atual >= 1) {
							auxSql.executeUpdate();
							auxSql.cleanParameters();

							NativeSql.releaseResources(auxSql);

							auxSql = new NativeSql(getJdbc());

							System.gc();

							atual = 0;

							auxSql.appendSql("INSERT INTO TFPSEVENTO_BASEFOLHA (");
							auxSql.appendSql(sbInsertColumns.toString());
							auxSql.appendSql(") ");
							auxSql.appendSql(getSelectParams());
						}

						auxSql.setNamedParameter("DTREF1", regListView.get(k).getDtref());
						auxSql.setNamedParameter("TPINSCEMPREGADOR1", regListView.get(k).getTpinscempregador());
						auxSql.setNamedParameter("NRINSCEMPREGADOR1", regListView.get(k).getNrinscempregador());
						auxSql.setNamedParameter("TPINSCESTABELECIMENTO1", regListView.get(k).getTpinscestabelecimento());
						auxSql.setNamedParameter("NRINSCESTABELECIMENTO1", regListView.get(k).getNrinscestabelecimento());
						auxSql.setNamedParameter("CODEMPFUNC1", regListView.get(k).getCodempfunc());
						auxSql.setNamedParameter("CODFUNC1", regListView.get(k).getCodfunc());
						auxSql.setNamedParameter("MATRICULA1", regListView.get(k).getMatricula());
						auxSql.setNamedParameter("CPF1", regListView.get(k).getCpf());
						auxSql.setNamedParameter("NOVOCPF1", regListView.get(k).getNovocpf());
						auxSql.setNamedParameter("PIS1", regListView.get(k).getPis());
						auxSql.setNamedParameter("CODCATEG1", regListView.get(k).getCodcateg());
						auxSql.setNamedParameter("CODEMP1", regListView.get(k).getCodemp());
						auxSql.setNamedParameter("INDAPURACAO1", regListView.get(k).getIndapuracao());
						auxSql.setNamedParameter("IDEDMDEV1", regListView.get(k).getIdedmdev());
						auxSql.setNamedParameter("CODPARCEMP1", regListView.get(k).getCodparcemp());
						auxSql.setNamedParameter("CODLOTACAO1", regListView.get(k).getCodlotacao());
						auxSql.setNamedParameter("QTDDIASAV1", regListView.get(k).getQtddiasav());
						auxSql.setNamedParameter("CODPARC1", regListView.get(k).getCodparc());
						auxSql.setNamedParameter("GRAUEXP1", regListView.get(k).getGrauexp());
						auxSql.setNamedParameter("PERAPUR1", regListView.get(k).getPerapur());
						auxSql.setNamedParameter("INDMV1", regListView.get(k).getIndmv());
						auxSql.setNamedParameter("NMTRAB1", regListView.get(k).getNmtrab());
						auxSql.setNamedParameter("DTNASCTO1", regListView.get(k).getDtnascto());
						auxSql.setNamedParameter("TPINSCANT1", regListView.get(k).getTpinscant());
						auxSql.setNamedParameter("CNPJEMPREGANT1", regListView.get(k).getCnpjempregant());
						auxSql.setNamedParameter("MATRICANT1", regListView.get(k).getMatricant());
						auxSql.setNamedParameter("DTADM1", regListView.get(k).getDtadm());
						auxSql.setNamedParameter("OBSERVACAO1", regListView.get(k).getObservacao());
						auxSql.setNamedParameter("CODCBO1", regListView.get(k).getCodcbo());
						auxSql.setNamedParameter("NATATIVIDADE1", regListView.get(k).getNatatividade());
						auxSql.setNamedParameter("QTDDIASINTERM1", regListView.get(k).getQtddiasinterm());
						auxSql.setNamedParameter("QTDDIASTRAB1", regListView.get(k).getQtddiastrab());
						auxSql.setNamedParameter("CODSIND1", regListView.get(k).getCodsind());
						auxSql.setNamedParameter("PROCESSO1", regListView.get(k).getProcesso());
						auxSql.setNamedParameter("DSC1", regListView.get(k).getDsc());
						auxSql.setNamedParameter("DTDEM1", regListView.get(k).getDtdem());
						auxSql.setNamedParameter("CODCONV1", regListView.get(k).getCodconv());
						auxSql.setNamedParameter("CHAVE12001", regListView.get(k).getChave1200());
						auxSql.setNamedParameter("CHAVEDESLIG1", regListView.get(k).getChavedeslig());
						auxSql.setNamedParameter("GERARPARESCISAO1", regListView.get(k).getGerarparescisao());
						auxSql.setNamedParameter("DTTERCEIRAFASE1", regListView.get(k).getDtterceirafase());
						auxSql.setNamedParameter("SITUACAO1", regListView.get(k).getSituacao());
						auxSql.setNamedParameter("QTDRESCISAO1", regListView.get(k).getQtdrescisao());
						auxSql.setNamedParameter("CODTPR1", regListView.get(k).getCodtpr());
						auxSql.setNamedParameter("DISSIDIO1", regListView.get(k).getDissidio());
						auxSql.setNamedParameter("TIPFOLHA1", regListView.get(k).getTipfolha());
						auxSql.setNamedParameter("RESCISAODEFINITIVA1", regListView.get(k).getRescisaodefinitiva());
						auxSql.setNamedParameter("CHAVE1", regListView.get(k).getChave());

						regListView.get(k).destroy();

						atual++;
					}
				}
			}

			// Executes the final row bound in the insert pass, which no later match would
			// otherwise run.
			if (atual != 0) {
				auxSql.executeUpdate();
				auxSql.cleanParameters();

				NativeSql.releaseResources(auxSql);

				auxSql = new NativeSql(getJdbc());
			}

		} catch (Exception e) {
			// The exception propagates unchanged, but only after the finally block below has run
			// its cleanup.
			throw e;
		} finally {
			// Cleanup runs on both the normal and the failing path. Each step is wrapped
			// separately so one failure does not stop the rest, and failures in destroy and clear
			// are discarded without a trace.
			for (auxLimpeza = 0; auxLimpeza < regListView.size(); auxLimpeza++) {
				try {
					regListView.get(auxLimpeza).destroy();
				} catch (Exception e) {
				}
			}

			try {
				regListView.clear();
			} catch (Exception e) {
			}

			// On the normal path chavesTab and chavesView were already set to null, so these clear
			// calls throw and the empty catch absorbs it. They only do work when an exception
			// struck before that point.
			try {
				chavesTab.clear();
			} catch (Exception e) {
			}

			try {
				chavesView.clear();
			} catch (Exception e) {
			}

			try {
				insertedKeys.clear();
			} catch (Exception e) {
			}

			try {
				garbageKeys.clear();
			} catch (Exception e) {
			}

			try {
				deletedKeys.clear();
			} catch (Exception e) {
			}

			// Liberação de memoria

			sbDeleteTab = null;
			sbInsertColumns = null;
			eObj = null;

			// baseFolhaRegister still points at the last record read, which is also the last
			// element of regListView handled above.
			try {
				try {
					if (baseFolhaRegister != null) {
						baseFolhaRegister.destroy();
					}
					baseFolhaRegister = null;
				} catch (Exception e) {
					baseFolhaRegister = null;
				}
			} finally {
				baseFolhaRegister = null;
			}

			System.gc();

			// rs and rsTab are normally closed by now, and JDBC defines closing an already closed
			// ResultSet as a no-op. Any exception is printed and the reference cleared regardless.
			if (rs != null) {
				try {
					try {
						rs.close();
						rs = null;
					} catch (Exception e) {
						e.printStackTrace();
						rs = null;
					}
				} finally {
					rs = null;
				}
			}

			if (rsTab != null) {
				try {
					try {
						rsTab.close();
						rsTab = null;
					} catch (Exception e) {
						e.printStackTrace();
						rsTab = null;
					}
				} finally {
					rsTab = null;
				}
			}

			// Closing the Statement again is likewise a no-op under JDBC when it was already
			// closed after the helper call.
			if (stm != null) {
				try {
					try {
						stm.close();
						rs = null;
					} catch (Exception e) {
						e.printStackTrace();
						rs = null;
					}
				} finally {
					rs = null;
				}
			}

			// The NativeSql left over from the final pass is released. Any failure is printed and
			// the reference is cleared either way.
			try {
				try {
					NativeSql.releaseResources(auxSql);
					auxSql = null;
				} catch (Exception e) {
					e.printStackTrace();
					auxSql = null;
				}
			} finally {
				auxSql = null;
			}

		}

		System.gc();
	}

	/**
	 * Builds the SELECT ... FROM DUAL body of every INSERT: 49 named placeholders, one per column,
	 * in the order of the column list in baseLoader. INSERT ... SELECT therefore writes each bound
	 * value into the column at the same position. The single-row source makes each execution
	 * insert exactly one row.
	 */
	private String getSelectParams() {
		StringBuilder sbSelect = new StringBuilder();

		sbSelect.append(" SELECT ");
		sbSelect.append(":DTREF1 ");
		sbSelect.append(",:TPINSCEMPREGADOR1 ");
		sbSelect.append(",:NRINSCEMPREGADOR1 ");
		sbSelect.append(",:TPINSCESTABELECIMENTO1 ");
		sbSelect.append(",:NRINSCESTABELECIMENTO1 ");
		sbSelect.append(",:CODEMPFUNC1 ");
		sbSelect.append(",:CODFUNC1 ");
		sbSelect.append(",:MATRICULA1 ");
		sbSelect.append(",:CPF1 ");
		sbSelect.append(",:NOVOCPF1 ");
		sbSelect.append(",:PIS1 ");
		sbSelect.append(",:CODCATEG1 ");
		sbSelect.append(",:CODEMP1 ");
		sbSelect.append(",:INDAPURACAO1 ");
		sbSelect.append(",:IDEDMDEV1 ");
		sbSelect.append(",:CODPARCEMP1 ");
		sbSelect.append(",:CODLOTACAO1 ");
		sbSelect.append(",:QTDDIASAV1 ");
		sbSelect.append(",:CODPARC1 ");
		sbSelect.append(",:GRAUEXP1 ");
		sbSelect.append(",:PERAPUR1 ");
		sbSelect.append(",:INDMV1 ");
		sbSelect.append(",:NMTRAB1 ");
		sbSelect.append(",:DTNASCTO1 ");
		sbSelect.append(",:TPINSCANT1 ");
		sbSelect.append(",:CNPJEMPREGANT1 ");
		sbSelect.append(",:MATRICANT1 ");
		sbSelect.append(",:DTADM1 ");
		sbSelect.append(",:OBSERVACAO1 ");
		sbSelect.append(",:CODCBO1 ");
		sbSelect.append(",:NATATIVIDADE1 ");
		sbSelect.append(",:QTDDIASINTERM1 ");
		sbSelect.append(",:QTDDIASTRAB1 ");
		sbSelect.append(",:CODSIND1 ");
		sbSelect.append(",:PROCESSO1 ");
		sbSelect.append(",:DSC1 ");
		sbSelect.append(",:DTDEM1 ");
		sbSelect.append(",:CODCONV1 ");
		sbSelect.append(",:CHAVE12001 ");
		sbSelect.append(",:CHAVEDESLIG1 ");
		sbSelect.append(",:GERARPARESCISAO1 ");
		sbSelect.append(",:DTTERCEIRAFASE1 ");
		sbSelect.append(",:SITUACAO1 ");
		sbSelect.append(",:QTDRESCISAO1 ");
		sbSelect.append(",:CODTPR1 ");
		sbSelect.append(",:DISSIDIO1 ");
		sbSelect.append(",:TIPFOLHA1 ");
		sbSelect.append(",:RESCISAODEFINITIVA1 ");
		sbSelect.append(",:CHAVE1 ");
		sbSelect.append(" FROM DUAL ");

		return sbSelect.toString();
	}

	/**
	 * Returns the source query for dbType. 0 gives Oracle syntax (NVL, TO_CHAR, ADD_MONTHS,
	 * VARCHAR2); any other value gives T-SQL syntax (ISNULL, DATEPART, NOLOCK hints, functions
	 * qualified with the MELDARIA schema). Both branches yield the 49 aliases baseLoader selects.
	 * Each row describes one released payroll base of an employee, combined with its payroll
	 * entries, employer data and company.
	 */
	private String getViewSelect(int dbType) {
		StringBuilder view = new StringBuilder();

		if (dbType == 0) {

			view.append("   SELECT DISTINCT ");
			// CODEMP is the matrix code that VGF_EVENTO_EMPREGADOR gives for the base's company.
			// Filtering on codEmp therefore gathers the bases of every company mapped to that
			// matrix.
			view.append("          VEMP.CODEMPMATRIZ AS CODEMP, ");
			view.append("          BAS.REFERENCIA AS DTREF, ");
			view.append("          VEMP.TPINSCEMPREGADOR, ");
			view.append("          CAST (VEMP.NRINSCEMPREGADOR AS VARCHAR2 (15)) AS NRINSCEMPREGADOR, ");
			view.append("          VEMP.TPINSCESTABELECIMENTO, ");
			view.append("          CAST (VEMP.NRINSCESTABELECIMENTO AS VARCHAR2 (15)) ");
			view.append("             AS NRINSCESTABELECIMENTO, ");
			view.append("          FUN.CODEMP AS CODEMPFUNC, ");
			view.append("          FUN.CODFUNC, ");
			view.append("          CASE ");
			// MATRICULA and CPF take the current values when no previous CPF is recorded or the
			// CPF changed on or before PKG.DTREF. Otherwise they take CPFANT and MATRICANT, so a
			// CPF changed after the function's date is reported with the old identity. The current
			// registration prefers a non-blank trimmed MATRICULAOLD over MATRICULA.
			view.append("             WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF ");
			view.append("             THEN ");
			view.append("                NVL (TRIM(FUN.MATRICULAOLD), CAST (FUN.MATRICULA AS VARCHAR2 (30))) ");
			view.append("             ELSE ");
			view.append("                CAST (FUN.MATRICANT AS VARCHAR2 (30)) ");
			view.append("          END ");
			view.append("             AS MATRICULA, ");
			view.append("          CASE ");
			view.append("             WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF ");
			view.append("             THEN ");
			view.append("                FUN.CPF ");
			view.append("             ELSE ");
			view.append("                FUN.CPFANT ");
			view.append("          END ");
			view.append("             AS CPF, ");
			view.append("          NULL AS NOVOCPF, ");
			view.append("          FUN.PIS, ");
			view.append("          FUN.CODCATEGESOCIAL AS CODCATEG, ");
			// A sheet of type D in December is flagged 2 and every other sheet 1. The same test
			// selects the year-only PERAPUR, the '2' prefix of CHAVE1200 and the year-only period
			// inside CHAVE.
			view.append("          CASE ");
			view.append("             WHEN     BAS.TIPFOLHA IN ('D') ");
			view.append("                  AND TO_CHAR (BAS.REFERENCIA, 'MM') = '12' ");
			view.append("             THEN ");
			view.append("                2 ");
			view.append("             ELSE ");
			view.append("                1 ");
			view.append("          END ");
			view.append("             AS INDAPURACAO, ");
			// IDEDMDEV appends ':' and the employee code to the sheet type when the CPF belongs to
			// more than one employee record in the matrix group that has a released base for the
			// same reference. Only records not dismissed, or dismissed in a month up to the
			// function's date, count. For sheet R and employee 15 this gives R:15; otherwise the
			// value is just R.
			view.append("          CASE WHEN FUN.CPF IN (SELECT FND.CPF FROM TFPFUN FND WHERE (FND.DTDEM IS NULL OR TRUNC(FND.DTDEM, 'MM') <= SNK_GET_DTREF_ESOCIAL()) AND FND.CODEMP IN (SELECT ESD.CODEMP FROM TSIEMP ESD WHERE (ESD.CODEMP = VEMP.CODEMPMATRIZ OR ESD.CODEMPMATRIZ = VEMP.CODEMPMATRIZ)) AND EXISTS (SELECT 1 FROM TFPBAS BASD WHERE BASD.CODEMP = FND.CODEMP AND BASD.CODFUNC  = FND.CODFUNC AND BASD.REFERENCIA = BAS.REFERENCIA AND BASD.LIBESOCIAL = 'S') GROUP BY FND.CPF HAVING COUNT(FND.CPF) > 1) THEN BAS.TIPFOLHA||':'||CAST(FUN.CODFUNC AS VARCHAR(10)) ELSE BAS.TIPFOLHA END AS IDEDMDEV,");
			view.append("          NVL (EMP.CODPARC, 0) AS CODPARCEMP, ");
			// CODLOTACAO comes from SNK_GET_CODLOTACAO, called with the entry's partner, the
			// company's partner, the base company and the employee company, each with null
			// replaced by 0.
			view.append("          SNK_GET_CODLOTACAO (NVL(FOL.CODPARC,0), ");
			view.append("                             NVL( EMP.CODPARC,0), ");
			view.append("                              NVL(BAS.CODEMP,0), ");
			view.append("                              NVL(FUN.CODEMP,0)) ");
			view.append("             AS CODLOTACAO, ");
			// QTDDIASAV is 0 when that lotação code is not among the employer's S1020 rows with
			// TPLOTACAO 8 or 9. If that subquery returns a NULL code, NOT IN is never true and the
			// ELSE branch runs instead.
			view.append("          CASE ");
			view.append("             WHEN SNK_GET_CODLOTACAO (NVL(FOL.CODPARC,0), ");
			view.append("                             NVL( EMP.CODPARC,0), ");
			view.append("                              NVL(BAS.CODEMP,0), ");
			view.append("                              NVL(FUN.CODEMP,0)) NOT IN ");
			view.append("                     (SELECT CODLOTACAO ");
			view.append("                        FROM VGF_EVENTO_S1020 ");
			view.append("                       WHERE     NRINSCEMPREGADOR = ");
			view.append("                                    CAST ( ");
			view.append("                                       VEMP.NRINSCEMPREGADOR AS VARCHAR2 (15)) ");
			view.append("                             AND TPLOTACAO IN (8, 9)) ");
			view.append("             THEN ");
			view.append("                0 ");
			view.append("             ELSE ");
			// Each TFPTOM period of the employee with the same partner that overlaps the month is
			// clipped to it. The start is the later of DTINICIO and REFERENCIA; the end is the
			// earlier of DTFIM and ADD_MONTHS(REFERENCIA, 1) - 1, with open periods running to
			// that day. 1 is added to SNK_DATE_DIFF of the two. With no overlapping period, SUM
			// yields NULL.
			view.append("                (SELECT SUM ( ");
			view.append("                             SNK_DATE_DIFF ( ");
			view.append("                                LEAST ( ");
			view.append("                                   NVL (T.DTFIM, ");
			view.append("                                        ADD_MONTHS (BAS.REFERENCIA, 1) - 1), ");
			view.append("                                   ADD_MONTHS (BAS.REFERENCIA, 1) - 1), ");
			view.append("                                GREATEST (T.DTINICIO, BAS.REFERENCIA)) ");
			view.append("                           + 1) ");
			view.append("                   FROM TFPTOM T ");
			view.append("                  WHERE     T.CODEMP = BAS.CODEMP ");
			view.append("                        AND T.CODFUNC = BAS.CODFUNC ");
			view.append("                        AND T.CODPARC = FOL.CODPARC ");
			view.append("                        AND T.DTINICIO < ADD_MONTHS (BAS.REFERENCIA, 1) ");
			view.append("                        AND (T.DTFIM IS NULL OR T.DTFIM >= BAS.REFERENCIA)) ");
			view.append("          END ");
			view.append("             AS QTDDIASAV, ");
			view.append("          FOL.CODPARC, ");
			// GRAUEXP is NULL for categories from 701 upward and for 410. CODADMFGTS 02, 03 and 04
			// map to 2, 3 and 4, and anything else, null included, maps to 1.
			view.append("          CAST ( ");
			view.append("             CASE ");
			view.append("                WHEN (FUN.CODCATEGESOCIAL >= 701 OR FUN.CODCATEGESOCIAL = 410) THEN NULL ");
			view.append("                WHEN FUN.CODADMFGTS = '02' THEN 2 ");
			view.append("                WHEN FUN.CODADMFGTS = '03' THEN 3 ");
			view.append("                WHEN FUN.CODADMFGTS = '04' THEN 4 ");
			view.append("                ELSE 1 ");
			view.append("             END AS NUMBER (5)) ");
			view.append("             AS GRAUEXP, ");
			// PERAPUR is the four-digit year for a December sheet of type D and year-dash-month
			// for every other sheet. This is the same text that ends CHAVE.
			view.append("          CASE ");
			view.append("             WHEN     BAS.TIPFOLHA IN ('D') ");
			view.append("                  AND TO_CHAR (BAS.REFERENCIA, 'MM') = '12' ");
			view.append("             THEN ");
			view.append("                TO_CHAR (BAS.REFERENCIA, 'YYYY') ");
			view.append("             ELSE ");
			view.append("                TO_CHAR (BAS.REFERENCIA, 'YYYY-MM') ");
			view.append("          END ");
			view.append("             AS PERAPUR, ");
			view.append("          BAS.INDMV, ");
			// NMTRAB and DTNASCTO are filled only for employees with SITESOCIAL S whose effective
			// CPF is absent from VGF_EVENTO_S2200 for the employer company; otherwise both are
			// NULL.
			view.append("          CAST ( ");
			view.append("             CASE ");
			view.append("                WHEN     FUN.SITESOCIAL = 'S' ");
			view.append("                     AND (CASE ");
			view.append("                             WHEN    FUN.CPFANT IS NULL ");
			view.append("                                  OR FUN.DTALTCPF <= PKG.DTREF ");
			view.append("                             THEN ");
			view.append("                                FUN.CPF ");
			view.append("                             ELSE ");
			view.append("                                FUN.CPFANT ");
			view.append("                          END) NOT IN ");
			view.append("                            (SELECT CPFTRAB ");
			view.append("                               FROM VGF_EVENTO_S2200 VIEWFUN ");
			view.append("                              WHERE VIEWFUN.CODEMP = VEMP.CODEMP) ");
			view.append("                THEN ");
			view.append("                   NOMEFUNC ");
			view.append("                ELSE ");
			view.append("                   NULL ");
			view.append("             END AS VARCHAR2 (70)) ");
			view.append("             AS NMTRAB, ");
			view.append("          CAST ( ");
			view.append("             CASE ");
			view.append("                WHEN     FUN.SITESOCIAL = 'S' ");
			view.append("                     AND (CASE ");
			view.append("                             WHEN    FUN.CPFANT IS NULL ");
			view.append("                                  OR FUN.DTALTCPF <= PKG.DTREF ");
			view.append("                             THEN ");
			view.append("                                FUN.CPF ");
			view.append("                             ELSE ");
			view.append("                                FUN.CPFANT ");
			view.append("                          END) NOT IN ");
			view.append("                            (SELECT CPFTRAB ");
			view.append("                               FROM VGF_EVENTO_S2200 VIEWFUN ");
			view.append("                              WHERE VIEWFUN.CODEMP = VEMP.CODEMP) ");
			view.append("                THEN ");
			view.append("                   FUN.DTNASC ");
			view.append("                ELSE ");
			view.append("                   NULL ");
			view.append("             END AS DATE) ");
			view.append("             AS DTNASCTO, ");
			view.append("          CAST (NULL AS CHAR (1)) AS TPINSCANT, ");
			view.append("          CAST (NULL AS VARCHAR2 (14)) AS CNPJEMPREGANT, ");
			view.append("          CAST (NULL AS VARCHAR2 (30)) AS MATRICANT, ");
			view.append("          CAST (NULL AS DATE) AS DTADM, ");
			view.append("          CAST (NULL AS VARCHAR2 (255)) AS OBSERVACAO, ");
			// CODCBO is set in two cases. The first is when some employee record with this CPF has
			// SITESOCIAL S and the effective CPF is not in VGF_EVENTO_S2300_BASE. The second is
			// category 901 whose effective CPF appears in TFPS2399 with DTTERMINO equal to the
			// dismissal date. The code then comes from the job in TFPCAR when TSIPAR has
			// FPUTILIZACBO with INTEIRO zero or null, otherwise from the function in TFPFCO,
			// preferring the HFU history row for the reference.
			view.append("          CAST (CASE WHEN  ");
			view.append("                  (FUN.CPF IN (SELECT CPF FROM TFPFUN WHERE SITESOCIAL = 'S') AND ");
			view.append("                   (CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END) NOT IN (SELECT CPFTRAB FROM VGF_EVENTO_S2300_BASE)) OR ");
            view.append("                  (FUN.CODCATEGESOCIAL = 901 AND ");
            view.append("                   (CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END) IN (SELECT CPFTRAB FROM TFPS2399 WHERE FUN.DTDEM = TFPS2399.DTTERMINO)) ");
			view.append("                THEN ");
			view.append("                   CASE ");
			view.append("                      WHEN EXISTS ");
			view.append("                              (SELECT 1 ");
			view.append("                                 FROM TSIPAR ");
			view.append("                                WHERE     CHAVE = 'FPUTILIZACBO' ");
			view.append("                                      AND NVL (INTEIRO, 0) = 0) ");
			view.append("                      THEN ");
			view.append("                         (SELECT CODCBO ");
			view.append("                            FROM TFPCAR C ");
			view.append("                           WHERE C.CODCARGO = ");
			view.append("                                    NVL (HFU.CODCARGO, FUN.CODCARGO)) ");
			view.append("                      ELSE ");
			view.append("                         (SELECT CODCBO ");
			view.append("                            FROM TFPFCO F ");
			view.append("                           WHERE F.CODFUNCAO = ");
			view.append("                                    NVL (HFU.CODFUNCAO, FUN.CODFUNCAO)) ");
			view.append("                   END ");
			view.append("                ELSE ");
			view.append("                   NULL ");
			view.append("             END AS VARCHAR2 (6)) ");
			view.append("             AS CODCBO, ");
			// NATATIVIDADE applies to CPFs with a SITESOCIAL S record, outside the listed
			// categories and with CLASSTRIB 06, 07, 08, 21 or 22. The CBO chosen as for CODCBO is
			// looked up in TFPCBO: a null or U TIPHORANOTURNA gives 1 for CLASSTRIB 06 to 08 and
			// NULL for 21 or 22, and any other value gives 2. Without a matching CBO row the
			// result is NULL.
			view.append("          CASE ");
			view.append("             WHEN     FUN.CPF IN (SELECT CPF ");
			view.append("                                    FROM TFPFUN ");
			view.append("                                   WHERE SITESOCIAL = 'S') ");
			view.append("                  AND FUN.CODCATEGESOCIAL NOT IN ");
			view.append("                         (101, ");
			view.append("                          102, ");
			view.append("                          103, ");
			view.append("                          104, ");
			view.append("                          105, ");
			view.append("                          106, ");
			view.append("                          107, ");
			view.append("                          108, ");
			view.append("                          111, ");
			view.append("                          301, ");
			view.append("                          302, ");
			view.append("                          303, ");
			view.append("                          305, ");
			view.append("                          306, ");
			view.append("                          307, ");
			view.append("                          309, ");
			view.append("                          751, ");
			view.append("                          781) ");
			view.append("                  AND VEMP.CLASSTRIB IN ('06', '07', '08', '21', '22') ");
			view.append("             THEN ");
			view.append("                (SELECT CASE ");
			view.append("                           WHEN    TIPHORANOTURNA IS NULL ");
			view.append("                                OR TIPHORANOTURNA = 'U' ");
			view.append("                           THEN ");
			view.append("                              CASE ");
			view.append("                                 WHEN VEMP.CLASSTRIB IN ('06', '07', '08') ");
			view.append("                                 THEN ");
			view.append("                                    1 ");
			view.append("                                 ELSE ");
			view.append("                                    NULL ");
			view.append("                              END ");
			view.append("                           ELSE ");
			view.append("                              2 ");
			view.append("                        END ");
			view.append("                   FROM TFPCBO CBO ");
			view.append("                  WHERE CBO.CODCBO = ");
			view.append("                           CASE ");
			view.append("                              WHEN EXISTS ");
			view.append("                                      (SELECT 1 ");
			view.append("                                         FROM TSIPAR ");
			view.append("                                        WHERE     CHAVE = 'FPUTILIZACBO' ");
			view.append("                                              AND NVL (INTEIRO, 0) = 0) ");
			view.append("                              THEN ");
			view.append("                                 (SELECT CODCBO ");
			view.append("                                    FROM TFPCAR C ");
			view.append("                                   WHERE C.CODCARGO = ");
			view.append("                                            NVL (HFU.CODCARGO, FUN.CODCARGO)) ");
			view.append("                              ELSE ");
			view.append("                                 (SELECT CODCBO ");
			view.append("                                    FROM TFPFCO F ");
			view.append("                                   WHERE F.CODFUNCAO = ");
			view.append("                                            NVL (HFU.CODFUNCAO, ");
			view.append("                                                 FUN.CODFUNCAO)) ");
			view.append("                           END) ");
			view.append("             ELSE ");
			view.append("                NULL ");
			view.append("          END ");
			view.append("             AS \"NATATIVIDADE\", ");
			// QTDDIASINTERM takes the largest value over bases of type R, O or N at the same
			// reference. The bases may belong to any employee record with the same CPF, matched
			// through a CODEMP:CODFUNC text such as 1:25 for company 1, employee 25.
			view.append("          (SELECT MAX(QTDDIASINTERM) FROM TFPBAS RES  ");
			view.append("            WHERE CAST(RES.CODEMP AS VARCHAR2(20)) || ':' || ");
			view.append("                  CAST(RES.CODFUNC AS VARCHAR2(20)) IN ");
			view.append("                  (SELECT CAST(CODEMP AS VARCHAR2(20)) || ':' || CAST(CODFUNC AS VARCHAR(20)) FROM TFPFUN WHERE CPF = FUN.CPF) ");
			view.append("           AND RES.TIPFOLHA IN ('R','O','N') AND RES.REFERENCIA = BAS.REFERENCIA AND RES.CODFUNC IS NOT NULL) AS QTDDIASINTERM, ");
			// QTDDIASTRAB carries the base's DIASTRAB only for category 701 under CLASSTRIB 22,
			// when some record with this CPF has SITESOCIAL S; otherwise it is NULL.
			view.append("          CASE ");
			view.append("             WHEN     FUN.CPF IN (SELECT CPF ");
			view.append("                                    FROM TFPFUN ");
			view.append("                                   WHERE SITESOCIAL = 'S') ");
			view.append("                  AND VEMP.CLASSTRIB = '22' ");
			view.append("                  AND FUN.CODCATEGESOCIAL = 701 ");
			view.append("             THEN ");
			view.append("                BAS.DIASTRAB ");
			view.append("             ELSE ");
			view.append("                NULL ");
			view.append("          END ");
			view.append("             AS QTDDIASTRAB, ");
			view.append("          BAS.CODSIND, ");
			view.append("          BAS.PROCESSO, ");
			view.append("          BAS.DSC, ");
			view.append("          BAS.DISSIDIO, ");
			// DTDEM prefers the dismissal date recorded in TFPFRE for this reference. Without one,
			// the employee's own DTDEM is used only when it falls before PKG.DTREF_EXEC.
			view.append("          CASE WHEN FRE.DTDEM IS NULL THEN CASE WHEN FUN.DTDEM IS NULL OR FUN.DTDEM >= PKG.DTREF_EXEC THEN NULL ELSE FUN.DTDEM END ELSE FRE.DTDEM END AS DTDEM, ");
			view.append("          CAST (BAS.CODCONV AS VARCHAR2 (30)) AS CODCONV, ");
			// CHAVE1200 is the apuração flag, a colon and the effective CPF, for example 1:
			// followed by the CPF for an ordinary monthly sheet.
			view.append("          CAST ( ");
			view.append("                CASE ");
			view.append("                   WHEN     BAS.TIPFOLHA IN ('D') ");
			view.append("                        AND TO_CHAR (BAS.REFERENCIA, 'MM') = '12' ");
			view.append("                   THEN ");
			view.append("                      '2' ");
			view.append("                   ELSE ");
			view.append("                      '1' ");
			view.append("                END ");
			view.append("             || ':' ");
			view.append("             || CASE ");
			view.append("                   WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF ");
			view.append("                   THEN ");
			view.append("                      FUN.CPF ");
			view.append("                   ELSE ");
			view.append("                      FUN.CPFANT ");
			view.append("                END AS VARCHAR2 (100)) ");
			view.append("             AS CHAVE1200, ");
			// CHAVEDESLIG pairs the employee record's company and code, for example 1:25.
			view.append("          CAST ( ");
			view.append("                CAST (FUN.CODEMP AS VARCHAR2 (10)) ");
			view.append("             || ':' ");
			view.append("             || CAST (FUN.CODFUNC AS VARCHAR2 (30)) AS VARCHAR2 (100)) ");
			view.append("             AS CHAVEDESLIG, ");
			view.append("          BAS.GERARPARESCISAO, ");
			view.append("          VEMP.DTTERCEIRAFASE, ");
			view.append("          FUN.SITUACAO, ");
			// QTDRESCISAO counts the type R bases with RESCISAODEFINITIVA S at the same reference
			// for this employee, matched through CODFUNCPRINC with a fallback to CODFUNC.
			// RESCISAODEFINITIVA itself defaults to N when null.
			view.append("          NVL ( ");
			view.append("             (SELECT COUNT (*) ");
			view.append("                FROM TFPBAS RES ");
			view.append("               WHERE     RES.CODEMP = FUN.CODEMP ");
			view.append("                     AND NVL (RES.CODFUNCPRINC, RES.CODFUNC) = FUN.CODFUNC ");
			view.append("                     AND RES.REFERENCIA = BAS.REFERENCIA ");
			view.append("                     AND RES.TIPFOLHA = 'R' ");
			view.append("                     AND RES.RESCISAODEFINITIVA = 'S'), ");
			view.append("             0) ");
			view.append("             AS QTDRESCISAO, ");
			view.append("          FUN.CODTPR, ");
			view.append("          BAS.TIPFOLHA, ");
			view.append("          NVL (BAS.RESCISAODEFINITIVA, 'N') AS RESCISAODEFINITIVA, ");
			// CHAVE is the base's own company, employee code, sheet type and period; company 1,
			// employee 25 and sheet R give 1:25:R: followed by year-dash-month. It uses
			// BAS.CODFUNC rather than the principal code matched in the join, so each base keeps
			// its own key. The casts require codes that fit in 5 and 10 characters.
			view.append("           (SELECT CAST(BAS.CODEMP AS VARCHAR2(5)) || ':' || CAST(BAS.CODFUNC AS VARCHAR2(10)) || ':' || BAS.TIPFOLHA || ':' || ");
			view.append("          CASE ");
			view.append("             WHEN     BAS.TIPFOLHA IN ('D') ");
			view.append("                  AND TO_CHAR (BAS.REFERENCIA, 'MM') = '12' ");
			view.append("             THEN ");
			view.append("                TO_CHAR (BAS.REFERENCIA, 'YYYY') ");
			view.append("             ELSE ");
			view.append("                TO_CHAR (BAS.REFERENCIA, 'YYYY-MM') ");
			view.append("          END ");
            view.append("          FROM DUAL) AS CHAVE ");
			// A base joins its employee through CODFUNCPRINC when set, else through CODFUNC, so
			// bases of secondary contracts attach to the principal employee record. FRE and HFU
			// are left joins for the same reference, so when either is missing its columns are
			// NULL and the row stays.
			view.append("     FROM TFPFUN FUN ");
			view.append("          JOIN TFPBAS BAS ");
			view.append("            ON BAS.CODEMP = FUN.CODEMP ");
			view.append("           AND NVL (BAS.CODFUNCPRINC, BAS.CODFUNC) = FUN.CODFUNC AND BAS.LIBESOCIAL = 'S'");
			view.append("          LEFT JOIN TFPFRE FRE ");
            view.append("      ON BAS.CODEMP = FRE.CODEMP  ");
            view.append("     AND NVL(BAS.CODFUNCPRINC, BAS.CODFUNC) = FRE.CODFUNC ");
            view.append("     AND FRE.DTREFERENCIA = BAS.REFERENCIA ");
			view.append("     LEFT JOIN TFPHFU HFU ");
			view.append("            ON (HFU.CODEMP = FUN.CODEMP ");
			view.append("           AND HFU.CODFUNC = FUN.CODFUNC ");
			view.append("           AND HFU.REFERENCIA = BAS.REFERENCIA), ");
			view.append("          TFPTFOL FOL, ");
			view.append("          VGF_EVENTO_EMPREGADOR VEMP, ");
			view.append("          TSIEMP EMP, ");
			// PKG is a one-row derived table of the three eSocial functions, cross joined so every
			// row sees the same TPAMB, DTREF and DTREF_EXEC.
			view.append("          (SELECT SNK_GET_TPAMB_ESOCIAL () AS TPAMB, ");
			view.append("                  SNK_GET_DTREF_ESOCIAL () AS DTREF, ");
			view.append("                  SNK_GET_DTREF_EXEC_ESOCIAL () AS DTREF_EXEC ");
			view.append("             FROM DUAL) PKG ");
			// Only listed eSocial situations are kept, the excluded categories and VINCULO 99 are
			// dropped, sheets of type P are left out and only bases released to eSocial are taken.
			view.append("    WHERE     FUN.SITESOCIAL IN ('O', '5', '6', 'T', 'S') ");
			view.append("          AND FUN.CODCATEGESOCIAL NOT IN ");
			view.append("                 (301, 302, 303, 304, 305, 306, 307, 308, 309, 751, 781) ");
			view.append("          AND FUN.VINCULO <> 99 ");
			view.append("          AND BAS.CODEMP = VEMP.CODEMP ");
			view.append("          AND BAS.CODEMP = EMP.CODEMP ");
			// In Oracle, a date minus a number subtracts days, so bases from up to 180 days before
			// DTTERCEIRAFASE are included.
			view.append("          AND BAS.REFERENCIA >= (VEMP.DTTERCEIRAFASE - 180) ");
			view.append("          AND BAS.TIPFOLHA <> 'P' ");
			view.append("          AND BAS.LIBESOCIAL = 'S' ");
			// FOL adds one row per payroll entry of the base. DISTINCT compares only the selected
			// columns, so the entries collapse into one row unless they differ in FOL.CODPARC or
			// the values derived from it; in that case several rows share one CHAVE.
			view.append("          AND FOL.CODEMP = BAS.CODEMP ");
			view.append("          AND FOL.CODFUNC = BAS.CODFUNC ");
			view.append("          AND FOL.REFERENCIA = BAS.REFERENCIA ");
			view.append("          AND FOL.TIPFOLHA = BAS.TIPFOLHA ");
			// Only entries whose event is used by eSocial, is not an accumulator and has a nature
			// other than 9203 or 9213 qualify.
			view.append("          AND FOL.CODEVENTO IN ");
			view.append("                 (SELECT EVE.CODEVENTO ");
			view.append("                    FROM TFPEVE EVE ");
			view.append("                   WHERE     EVE.USADOESOCIAL = 'S' ");
			view.append("                         AND EVE.ACUMULADOR = 'N' ");
			view.append("                         AND EVE.CODNATRUBRICA NOT IN (9203, 9213) ");
			view.append("                                                                  ) ");
		} else {

			// The same columns and filters in T-SQL form. ISNULL replaces NVL, DATEPART and
			// CONVERT replace TO_CHAR, and functions are called through the MELDARIA schema.
			view.append("   SELECT DISTINCT ");
			view.append("          VEMP.CODEMPMATRIZ AS CODEMP, ");
			view.append("          BAS.REFERENCIA AS DTREF, ");
			view.append("          VEMP.TPINSCEMPREGADOR, ");
			view.append("          CAST(VEMP.NRINSCEMPREGADOR AS VARCHAR(15)) AS NRINSCEMPREGADOR, ");
			view.append("          VEMP.TPINSCESTABELECIMENTO, ");
			view.append("          CAST(VEMP.NRINSCESTABELECIMENTO AS VARCHAR(15)) ");
			view.append("             AS NRINSCESTABELECIMENTO, ");
			view.append("          FUN.CODEMP AS CODEMPFUNC, ");
			view.append("          FUN.CODFUNC, ");
			// Here MATRICULAOLD is used whenever it is not NULL, without trimming.
			view.append("          CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN ISNULL(FUN.MATRICULAOLD, CAST(FUN.MATRICULA AS VARCHAR(30))) ELSE CAST(FUN.MATRICANT AS VARCHAR(30)) END AS MATRICULA, ");
			view.append("          CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END AS CPF, ");
			view.append("\t\t  NULL AS NOVOCPF, ");
			view.append("          FUN.PIS, ");
			view.append("          FUN.CODCATEGESOCIAL AS CODCATEG, ");
			view.append("          CASE WHEN BAS.TIPFOLHA IN ('D') AND DATEPART(MONTH, BAS.REFERENCIA) = 12 THEN 2 ELSE 1 END AS INDAPURACAO, ");
			// In this branch the company group for the duplicate-CPF test is taken around
			// BAS.CODEMP, where the Oracle branch uses the matrix code.
			view.append("          CASE WHEN FUN.CPF IN (SELECT FND.CPF FROM TFPFUN FND WHERE (FND.DTDEM IS NULL OR MELDARIA.SNK_TRUNC_DATE(FND.DTDEM, 'MM') <= MELDARIA.SNK_GET_DTREF_ESOCIAL()) AND FND.CODEMP IN (SELECT ESD.CODEMP FROM TSIEMP ESD WHERE (ESD.CODEMP = BAS.CODEMP OR ESD.CODEMPMATRIZ = BAS.CODEMP)) AND EXISTS (SELECT 1 FROM TFPBAS BASD WHERE BASD.CODEMP = FND.CODEMP AND BASD.CODFUNC  = FND.CODFUNC AND BASD.REFERENCIA = BAS.REFERENCIA AND BASD.LIBESOCIAL = 'S') GROUP BY FND.CPF HAVING COUNT(FND.CPF) > 1) THEN BAS.TIPFOLHA ++ ':' ++ CAST(FUN.CODFUNC AS VARCHAR(10)) ELSE BAS.TIPFOLHA END AS IDEDMDEV, ");
			view.append("          ISNULL(EMP.CODPARC,0) AS CODPARCEMP, ");
			view.append("          (SELECT MELDARIA.SNK_GET_CODLOTACAO (ISNULL(FOL.CODPARC,0), ");
			view.append("                             ISNULL( EMP.CODPARC,0), ");
			view.append("                              ISNULL(BAS.CODEMP,0), ");
			view.append("                              ISNULL(FUN.CODEMP,0))) AS CODLOTACAO, ");
			view.append("          CASE ");
			view.append("             WHEN (SELECT MELDARIA.SNK_GET_CODLOTACAO (ISNULL(FOL.CODPARC,0), ");
			view.append("                             ISNULL( EMP.CODPARC,0), ");
			view.append("                              ISNULL(BAS.CODEMP,0), ");
			view.append("                              ISNULL(FUN.CODEMP,0))) NOT IN ");
			view.append("                     (SELECT CODLOTACAO ");
			view.append("                        FROM VGF_EVENTO_S1020 ");
			view.append("                       WHERE     NRINSCEMPREGADOR = CAST(VEMP.NRINSCEMPREGADOR AS VARCHAR(15)) ");
			view.append("                             AND TPLOTACAO IN (8, 9)) ");
			view.append("             THEN ");
			view.append("                0 ");
			// QTDDIASAV comes from SNK_GET_QTDDIASAV, called with the entry's company, employee
			// and partner and the reference, instead of an inline TFPTOM sum.
			view.append("             ELSE (SELECT MELDARIA.SNK_GET_QTDDIASAV (FOL.CODEMP, FOL.CODFUNC, FOL.CODPARC, BAS.REFERENCIA)) END AS QTDDIASAV, ");
			view.append("          FOL.CODPARC, ");
			view.append("          CAST(CASE ");
			view.append("             WHEN (FUN.CODCATEGESOCIAL >= 701 OR FUN.CODCATEGESOCIAL = 410) THEN NULL ");
			view.append("             WHEN FUN.CODADMFGTS = '02' THEN 2 ");
			view.append("             WHEN FUN.CODADMFGTS = '03' THEN 3 ");
			view.append("             WHEN FUN.CODADMFGTS = '04' THEN 4 ");
			view.append("             ELSE 1 ");
			view.append("          END AS SMALLINT) ");
			view.append("             AS GRAUEXP, ");
			view.append("          CASE ");
			view.append("             WHEN BAS.TIPFOLHA IN ('D') AND DATEPART(MONTH, BAS.REFERENCIA) = 12 THEN CONVERT(VARCHAR, DATEPART(YEAR, BAS.REFERENCIA)) ");
			// The month is left-padded by prefixing '00' and keeping the rightmost two characters:
			// month 3 gives '003', then '03'. The period therefore reads year-dash-month, as in
			// the Oracle branch.
			view.append("             ELSE CONVERT(VARCHAR, DATEPART(YEAR, BAS.REFERENCIA))+'-'+RIGHT(REPLICATE('0',2)+CAST((CONVERT(VARCHAR, DATEPART(MONTH, BAS.REFERENCIA))) AS VARCHAR(2)),2) ");
			view.append("          END ");
			view.append("             AS PERAPUR, ");
			view.append("          BAS.INDMV, ");
			view.append("          CAST( ");
			view.append("             CASE ");
			view.append("                WHEN FUN.SITESOCIAL = 'S' AND (CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END) NOT IN (SELECT CPFTRAB FROM VGF_EVENTO_S2200 VIEWFUN WHERE VIEWFUN.CODEMP = VEMP.CODEMP) THEN NOMEFUNC ");
			view.append("                ELSE NULL ");
			view.append("             END AS VARCHAR(70)) ");
			view.append("             AS NMTRAB, ");
			view.append("          CAST( ");
			view.append("             CASE ");
			view.append("                WHEN FUN.SITESOCIAL = 'S' AND (CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END) NOT IN (SELECT CPFTRAB FROM VGF_EVENTO_S2200 VIEWFUN WHERE VIEWFUN.CODEMP = VEMP.CODEMP) THEN FUN.DTNASC ");
			view.append("                ELSE NULL ");
			view.append("             END AS DATETIME) ");
			view.append("             AS DTNASCTO, ");
			view.append("          CAST(NULL AS CHAR(1)) AS TPINSCANT, ");
			view.append("          CAST(NULL AS VARCHAR(14)) AS CNPJEMPREGANT, ");
			view.append("          CAST(NULL AS VARCHAR(30)) AS MATRICANT, ");
			view.append("          CAST(NULL AS DATETIME) AS DTADM, ");
			view.append("          CAST(NULL AS VARCHAR(255)) AS OBSERVACAO, ");
			view.append("          CAST( ");
			view.append("             CASE ");
			// Here CODCBO requires SITESOCIAL S on this employee record, an effective CPF absent
			// from VGF_EVENTO_S2200 and a category outside the list. The alternative is the same
			// category 901 test as the Oracle branch.
			view.append("                WHEN (FUN.SITESOCIAL = 'S' AND (CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END) NOT IN (SELECT CPFTRAB FROM VGF_EVENTO_S2200 VIEWFUN WHERE VIEWFUN.CODEMP = VEMP.CODEMP) AND FUN.CODCATEGESOCIAL NOT IN (101,102, 103, 104, 105, 106, 107, 108, 111, 301, 302, 303, 305, 306, 307, 309, 751, 781)) OR ");
			view.append("                     (FUN.CODCATEGESOCIAL = 901 AND (CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END) IN (SELECT CPFTRAB FROM TFPS2399 WHERE FUN.DTDEM = TFPS2399.DTTERMINO)) ");
			view.append("                THEN ");
			view.append("                   CASE ");
			view.append("                      WHEN EXISTS(SELECT 1 FROM TSIPAR WHERE CHAVE = 'FPUTILIZACBO' AND ISNULL(INTEIRO,0) = 0) ");
			view.append("                      THEN (SELECT CODCBO FROM TFPCAR C WHERE C.CODCARGO = ISNULL(HFU.CODCARGO, FUN.CODCARGO)) ");
			view.append("                      ELSE (SELECT CODCBO FROM TFPFCO F WHERE F.CODFUNCAO = ISNULL(HFU.CODFUNCAO, FUN.CODFUNCAO)) ");
			view.append("                  END ");
			view.append("                ELSE ");
			view.append("                   NULL ");
			view.append("             END AS VARCHAR(6))  AS CODCBO, ");
			view.append("          CASE ");
			// The NATATIVIDADE test here reads SITESOCIAL from this employee record rather than
			// from any record with the same CPF.
			view.append("             WHEN FUN.SITESOCIAL = 'S' AND FUN.CODCATEGESOCIAL NOT IN (101,102, 103, 104, 105, 106, 107, 108, 111, 301, 302, 303, 305, 306, 307, 309, 751, 781) ");
			view.append("             AND VEMP.CLASSTRIB IN ('06', '07', '08', '21', '22') ");
			view.append("             THEN ");
			view.append("                (SELECT CASE WHEN TIPHORANOTURNA IS NULL OR TIPHORANOTURNA = 'U' ");
			view.append("                             THEN CASE WHEN VEMP.CLASSTRIB IN ('06', '07', '08') THEN 1 ELSE NULL END ");
			view.append("                             ELSE 2 END ");
			view.append("                   FROM TFPCBO CBO ");
			view.append("                  WHERE CBO.CODCBO = ");
			view.append("                           CASE ");
			view.append("                              WHEN EXISTS(SELECT 1 FROM TSIPAR WHERE  CHAVE = 'FPUTILIZACBO' AND ISNULL(INTEIRO,0) = 0) ");
			view.append("                              THEN (SELECT CODCBO FROM TFPCAR C WHERE C.CODCARGO = ISNULL(HFU.CODCARGO, FUN.CODCARGO)) ");
			view.append("                              ELSE (SELECT CODCBO FROM TFPFCO F WHERE F.CODFUNCAO = ISNULL(HFU.CODFUNCAO, FUN.CODFUNCAO)) ");
			view.append("                           END) ");
			view.append("             ELSE ");
			view.append("                NULL ");
			view.append("          END ");
			view.append("             AS \"NATATIVIDADE\", ");
			view.append("          (SELECT MAX(QTDDIASINTERM) FROM TFPBAS RES  ");
			view.append("            WHERE CAST(RES.CODEMP AS VARCHAR(20)) ++ ':' ++ ");
			view.append("                  CAST(RES.CODFUNC AS VARCHAR(20)) IN ");
			view.append("                  (SELECT CAST(CODEMP AS VARCHAR(20)) + ':' + CAST(CODFUNC AS VARCHAR(20)) FROM TFPFUN WHERE CPF = FUN.CPF) ");
			view.append("           AND RES.TIPFOLHA IN ('R', 'O', 'N') AND RES.REFERENCIA = BAS.REFERENCIA AND RES.CODFUNC IS NOT NULL) AS QTDDIASINTERM, ");
			view.append("          CASE WHEN FUN.SITESOCIAL = 'S' AND VEMP.CLASSTRIB = '22' AND FUN.CODCATEGESOCIAL = 701 ");
			view.append("                THEN BAS.DIASTRAB ELSE NULL END ");
			view.append("             AS QTDDIASTRAB, ");
			view.append("          BAS.CODSIND, ");
			view.append("          BAS.PROCESSO, ");
			view.append("          BAS.DSC, ");
			view.append("          BAS.DISSIDIO, ");
			view.append("          CASE WHEN FRE.DTDEM IS NULL THEN CASE WHEN FUN.DTDEM IS NULL OR FUN.DTDEM >= PKG.DTREF_EXEC THEN NULL ELSE FUN.DTDEM END ELSE FRE.DTDEM END AS DTDEM, ");
			view.append("          CAST(BAS.CODCONV AS VARCHAR(30)) AS CODCONV, ");
			view.append("          CAST(CASE WHEN BAS.TIPFOLHA IN ('D') AND DATEPART(MONTH, BAS.REFERENCIA) = 12 THEN '2' ELSE '1' END ");
			view.append("             + ':' ");
			view.append("             + CAST(CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END AS VARCHAR(11)) AS VARCHAR(100)) AS CHAVE1200, ");
			view.append("          CAST(CAST(FUN.CODEMP AS VARCHAR(10)) + ':' + CAST(FUN.CODFUNC AS VARCHAR(30)) AS VARCHAR(100)) AS CHAVEDESLIG, ");
			view.append("          BAS.GERARPARESCISAO, ");
			view.append("          VEMP.DTTERCEIRAFASE, ");
			view.append("          FUN.SITUACAO, ");
			view.append("          ISNULL((SELECT COUNT(*) FROM TFPBAS RES ");
			view.append("            WHERE RES.CODEMP = FUN.CODEMP ");
			// As in the Oracle branch, this matches on CODFUNCPRINC with a fallback to CODFUNC.
			// The main join does the same.
			view.append("             AND ISNULL(RES.CODFUNCPRINC, RES.CODFUNC) = FUN.CODFUNC ");
			view.append("             AND RES.REFERENCIA = BAS.REFERENCIA ");
			view.append("             AND RES.TIPFOLHA  = 'R' ");
			view.append("             AND RES.RESCISAODEFINITIVA = 'S'),0) AS QTDRESCISAO, ");
			view.append("          FUN.CODTPR, ");
			view.append("          BAS.TIPFOLHA, ");
			view.append("          ISNULL(BAS.RESCISAODEFINITIVA,'N') AS RESCISAODEFINITIVA, ");
            view.append("          (SELECT CAST(BAS.CODEMP AS VARCHAR(5)) ++ ':' ++ CAST(BAS.CODFUNC AS VARCHAR(10)) ++ ':' ++ BAS.TIPFOLHA ++ ':' ++ ");
            view.append("          CAST(CASE ");
			view.append("             WHEN BAS.TIPFOLHA IN ('D') AND DATEPART(MONTH, BAS.REFERENCIA) = 12 THEN CONVERT(VARCHAR, DATEPART(YEAR, BAS.REFERENCIA)) ");
			view.append("             ELSE CONVERT(VARCHAR, DATEPART(YEAR, BAS.REFERENCIA))+'-'+RIGHT(REPLICATE('0',2)+CAST((CONVERT(VARCHAR, DATEPART(MONTH, BAS.REFERENCIA))) AS VARCHAR(2)),2) ");
			view.append("          END AS VARCHAR(20)) FROM DUAL) AS CHAVE ");
			// NOLOCK hints read without taking shared locks, so rows that other transactions have
			// changed but not committed may be seen.
			view.append("     FROM TFPFUN FUN (NOLOCK) JOIN TFPBAS BAS (NOLOCK) ");
			view.append("       ON BAS.CODEMP = FUN.CODEMP ");
			view.append("       AND ISNULL(BAS.CODFUNCPRINC, BAS.CODFUNC) = FUN.CODFUNC ");
			view.append("    LEFT JOIN TFPFRE FRE (NOLOCK) ");
            view.append("      ON BAS.CODEMP = FRE.CODEMP  ");
            view.append("     AND ISNULL(BAS.CODFUNCPRINC, BAS.CODFUNC) = FRE.CODFUNC ");
            view.append("     AND FRE.DTREFERENCIA = BAS.REFERENCIA ");
			view.append("    LEFT JOIN TFPHFU HFU (NOLOCK) ");
			view.append("        ON (    HFU.CODEMP = FUN.CODEMP ");
			view.append("            AND HFU.CODFUNC = FUN.CODFUNC ");
			view.append("            AND HFU.REFERENCIA = BAS.REFERENCIA) ");
			view.append("    , TFPTFOL FOL (NOLOCK) ");
			view.append("    , VGF_EVENTO_EMPREGADOR VEMP ");
			// The same one-row table of eSocial function values, here schema-qualified and cross
			// joined like the other tables.
			view.append("    , (SELECT MELDARIA.SNK_GET_TPAMB_ESOCIAL() AS TPAMB ");
			view.append("            , MELDARIA.SNK_GET_DTREF_ESOCIAL () AS DTREF  ");
			view.append("            , MELDARIA.SNK_GET_DTREF_EXEC_ESOCIAL() AS DTREF_EXEC FROM DUAL) PKG ");
			view.append("    , TSIEMP EMP (NOLOCK) ");
			view.append("    WHERE  FUN.SITESOCIAL IN ('O','5','6','T','S') ");
			view.append("        AND FUN.CODCATEGESOCIAL NOT IN (301,302,303,304,305,306,307,308,309,751,781) ");
			view.append("        AND FUN.VINCULO <> 99 ");
			view.append("        AND BAS.CODEMP = VEMP.CODEMP ");
			view.append("        AND BAS.CODEMP = EMP.CODEMP ");
			view.append("        AND BAS.REFERENCIA >= (VEMP.DTTERCEIRAFASE - 180) ");
			view.append("        AND BAS.TIPFOLHA <> 'P' ");
			view.append("        AND BAS.LIBESOCIAL = 'S' ");
			view.append("        AND FOL.CODEMP = BAS.CODEMP ");
			view.append("        AND FOL.CODFUNC = BAS.CODFUNC ");
			view.append("        AND FOL.REFERENCIA = BAS.REFERENCIA ");
			view.append("        AND FOL.TIPFOLHA  = BAS.TIPFOLHA ");
			view.append("        AND FOL.CODEVENTO IN ");
			view.append("            (SELECT EVE.CODEVENTO ");
			view.append("            FROM TFPEVE EVE (NOLOCK) ");
			view.append("            WHERE EVE.USADOESOCIAL = 'S' ");
			view.append("            AND EVE.ACUMULADOR = 'N' ");
			view.append("            AND EVE.CODNATRUBRICA NOT IN (9203, 9213) ");
			view.append("            )");
		}

		return view.toString();
	}

}

/*
 * Rebuilds the table TFPSEVENTO_1210_BASE for one company and one reference month so that it
 * matches a query over payroll, employee, vacation and rescission tables, written in a different
 * SQL dialect for each database. The caller sets jdbc, dbtype, codEmp, tpAmb and referencia, then
 * calls pagamentoBaseLoader. That method loads the query rows into EventObjects.Pgto objects and
 * reads the keys already stored for the company. From those two key lists it works out which
 * duplicated keys to purge, which vanished keys to delete and which new keys to insert.
 * EsocialHelper then compares the refreshed table with the rewound query result to pick the keys
 * to replace; these are deleted in batches of up to 500 and reinserted one row per statement,
 * followed by the new keys. getViewSelectPgto supplies the query and getSelectParams supplies the
 * one-row parameter SELECT that every insert uses.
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

/**
 * Holds the run settings as mutable fields shared by all three methods. An instance is configured
 * through its setters and then driven by pagamentoBaseLoader, which reads codEmp, tpAmb and
 * referencia directly and reads jdbc and dbtype through their getters.
 */
public class EvtPgto {

	/**
	 * Company code, matched against VEMP.CODEMPMATRIZ in the query and also written as text into
	 * the WHERE clause of the table reads and deletes. A null value would appear there as the word
	 * null.
	 */
	private BigDecimal codEmp;
	
	private int sequencia = 0;
	
	/**
	 * Bound to :TPAMB in the PKG subquery of the query.
	 */
	private String tpAmb = null;
	
	/**
	 * Bound to :DTREF. The query keeps only rows whose payment date, truncated to its month,
	 * equals this value, so it must be the first instant of a month for any row to match. Through
	 * PKG.DTREF it also decides whether the current or the previous CPF and registration are
	 * reported.
	 */
	private Timestamp referencia = null;
	
	/**
	 * Selects the SQL dialect. A value of 0 picks the Oracle form of the query and the session
	 * date-format change. Any other value, including the default -1, picks the T-SQL form.
	 */
	private int dbtype = -1;
	
	/**
	 * Connection wrapper that must be set before pagamentoBaseLoader runs. It backs every
	 * NativeSql created here and the plain JDBC Statement used to read the table.
	 */
	private JdbcWrapper jdbc;
	

	/**
	 * @return the jdbc
	 */
	public JdbcWrapper getJdbc() {
		return jdbc;
	}

	/**
	 * @param jdbc the jdbc to set
	 */
	public void setJdbc(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	/**
	 * @return the dbtype
	 */
	public int getDbtype() {
		return dbtype;
	}

	/**
	 * @param dbtype the dbtype to set
	 */
	public void setDbtype(int dbtype) {
		this.dbtype = dbtype;
	}

	
	/**
	 * @return the codEmp
	 */
	public BigDecimal getCodEmp() {
		return codEmp;
	}

	/**
	 * @param codEmp the codEmp to set
	 */
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	/**
	 * @return the sequencia
	 */
	public int getSequencia() {
		return sequencia;
	}

	/**
	 * @param sequencia the sequencia to set
	 */
	public void setSequencia(int sequencia) {
		this.sequencia = sequencia;
	}

	/**
	 * @param tpAmb the tpAmb to set
	 */
	public void setTpAmb(String tpAmb) {
		this.tpAmb = tpAmb;
	}

	public String getTpAmb() {
		return tpAmb;
	}
	
	
	public Timestamp getReferencia() {
		return referencia;
	}

	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}

	/**
	 * Brings the TFPSEVENTO_1210_BASE rows for codEmp in line with the query result for
	 * referencia. It removes duplicated, vanished and null-key rows, replaces the rows
	 * EsocialHelper reports, and adds new keys. The order of steps matters: the deletes run before
	 * the table is read a second time, so the comparison only sees rows that survived. Replaced
	 * rows are deleted before they are reinserted. Any exception is rethrown after the finally
	 * block has released the lists, the result sets, the statement and the current NativeSql.
	 */
	public void pagamentoBaseLoader() throws Exception {
		// Every query row as a Pgto object, kept so rows can be inserted later by key without
		// running the query again.
		List<EventObjects.Pgto> regListView = new ArrayList<EventObjects.Pgto>();
		// Distinct CHAVE values already stored for the company, narrowed step by step to the keys
		// present on both sides.
		List<String> chavesTab = new ArrayList<String>();
		// CHAVE of each query row in read order. It can hold repeated values, and null when the
		// query yields a null key.
		List<String> chavesView = new ArrayList<String>();
		// Query keys that will be written as new rows.
		List<String> insertedKeys = new ArrayList<String>();
		// Keys seen more than once in the table. Every stored row with such a key is deleted.
		List<String> garbageKeys = new ArrayList<String>();
		// Stored keys that the query no longer returns.
		List<String> deletedKeys = new ArrayList<String>();
		
		EventObjects eObj = new EventObjects();
		// Last Pgto built by the read loop, kept so the finally block can destroy it.
		EventObjects.Pgto pgtoRegister = null;
		
		StringBuilder sbDeleteTab = new StringBuilder();
		// The column list drives three statements: the query projection, the table read and the
		// INSERT column list. A column added here must also appear in both query dialects, at the
		// same position in getSelectParams, and in the Pgto copy and binding blocks.
		StringBuilder sbInsertColumns = new StringBuilder();
		
		NativeSql auxSql = null;
		
		Statement stm = null;
		ResultSet rs = null;
		ResultSet rsTab = null;

		int i = 0;
		// Counts the items pending in the current statement: keys in the IN list while deleting,
		// bound rows while inserting. It is reset to 0 between phases.
		int atual = 0;
		int auxLimpeza = 0;
		
		try {
			auxSql = new NativeSql(this.getJdbc());
			
			// On Oracle the session date format is set to DD/MM/YYYY unless the
			// folha.padrao.data.oracle parameter is true. This changes implicit date-to-text
			// conversions for the rest of this session.
			if (this.getDbtype() == 0 && !MGECoreParameter.getParameterAsBoolean("folha.padrao.data.oracle")) {
				auxSql.executeUpdate("ALTER SESSION SET NLS_DATE_FORMAT = 'DD/MM/YYYY'");
			}

			//Populando as colunas das respectivas tabelas
			sbInsertColumns.append(" CODPAIS, ");
			sbInsertColumns.append(" INDNIF, ");
			sbInsertColumns.append(" NIFBENEF, ");
			sbInsertColumns.append(" DSCLOGRAD, ");
			sbInsertColumns.append(" NRLOGRAD, ");
			sbInsertColumns.append(" COMPLEM, ");
			sbInsertColumns.append(" BAIRRO, ");
			sbInsertColumns.append(" NMCID, ");
			sbInsertColumns.append(" CODPOSTAL, ");
			sbInsertColumns.append(" DTINIGOZ, ");
			sbInsertColumns.append(" QTDIAS, ");
			sbInsertColumns.append(" NRRECARQ, ");
			sbInsertColumns.append(" REFERENCIA, ");
			sbInsertColumns.append(" DTTERCEIRAFASE, ");
			sbInsertColumns.append(" CODEMP, ");
			sbInsertColumns.append(" DTREF, ");
			sbInsertColumns.append(" DTPGTO, ");
			sbInsertColumns.append(" PERAPUR, ");
			sbInsertColumns.append(" PERREF, ");
			sbInsertColumns.append(" DT_TPPGTO, ");
			sbInsertColumns.append(" PER_IDEDMDEV, ");
			sbInsertColumns.append(" CHAVEFERIAS, ");
			sbInsertColumns.append(" TPINSCEMPREGADOR, ");
			sbInsertColumns.append(" NRINSCEMPREGADOR, ");
			sbInsertColumns.append(" INDAPURACAO, ");
			sbInsertColumns.append(" CODEMPFUNC, ");
			sbInsertColumns.append(" CODFUNC, ");
			sbInsertColumns.append(" CPF, ");
			sbInsertColumns.append(" MATRICULA, ");
			sbInsertColumns.append(" CODCATEG, ");
			sbInsertColumns.append(" ORGAOPUBLICO, ");
			sbInsertColumns.append(" TRABSEMVINCULO, ");
			sbInsertColumns.append(" BENEFPREV1207, ");
			sbInsertColumns.append(" VRDEDDEP, ");
			sbInsertColumns.append(" TPPGTO, ");
			sbInsertColumns.append(" INDRESBR, ");
			sbInsertColumns.append(" IDEDMDEV, ");
			sbInsertColumns.append(" FOLHADEFERIAS, ");
			sbInsertColumns.append(" INDPGTOTT, ");
			sbInsertColumns.append(" VRLIQ, ");
			sbInsertColumns.append(" TIPFOLHA, ");
			// CHAVE has no trailing comma because it ends the list, which is followed by FROM in
			// the reads and by the closing parenthesis in the INSERT.
			sbInsertColumns.append(" CHAVE ");
			
			// The dialect query is wrapped as the derived table VW so that only the listed columns
			// come back, under the same names as the stored table's columns.
			auxSql.appendSql("SELECT " + sbInsertColumns + " FROM (" + this.getViewSelectPgto(this.getDbtype()) + ") VW");
			// Scrollable so the cursor can be rewound after the copy loop and handed to
			// getAlteracoesBase.
			auxSql.setScrollableResult(true);
			// The query uses :TPAMB and :DTREF in its PKG subquery and :CODEMP and :DTREF in its
			// WHERE clause.
			auxSql.setNamedParameter("TPAMB", this.tpAmb);
			auxSql.setNamedParameter("CODEMP", this.codEmp);
			auxSql.setNamedParameter("DTREF", this.referencia);
			rs = auxSql.executeQuery();
			
			//Armazena os registros da view em objetos para depois comparar com a TFPSEVENTO_1210_BASE
			while (rs.next()) {
				// eObj.new creates a Pgto inner-class instance bound to eObj.
				pgtoRegister = eObj.new Pgto();
				
				// Each column is copied as a plain Object, so the driver's value types are bound
				// back unchanged when the row is inserted.
				pgtoRegister.setCodpais(rs.getObject("CODPAIS"));
				pgtoRegister.setIndnif(rs.getObject("INDNIF"));
				pgtoRegister.setNifbenef(rs.getObject("NIFBENEF"));
				pgtoRegister.setDsclograd(rs.getObject("DSCLOGRAD"));
				pgtoRegister.setNrlograd(rs.getObject("NRLOGRAD"));
				pgtoRegister.setComplem(rs.getObject("COMPLEM"));
				pgtoRegister.setBairro(rs.getObject("BAIRRO"));
				pgtoRegister.setNmcid(rs.getObject("NMCID"));
				pgtoRegister.setCodpostal(rs.getObject("CODPOSTAL"));
				pgtoRegister.setDtinigoz(rs.getObject("DTINIGOZ"));
				pgtoRegister.setQtdias(rs.getObject("QTDIAS"));
				pgtoRegister.setNrrecarq(rs.getObject("NRRECARQ"));
				pgtoRegister.setReferencia(rs.getObject("REFERENCIA"));
				pgtoRegister.setDtterceirafase(rs.getObject("DTTERCEIRAFASE"));
				pgtoRegister.setCodemp(rs.getObject("CODEMP"));
				pgtoRegister.setDtref(rs.getObject("DTREF"));
				pgtoRegister.setDtpgto(rs.getObject("DTPGTO"));
				pgtoRegister.setPerapur(rs.getObject("PERAPUR"));
				pgtoRegister.setPerref(rs.getObject("PERREF"));
				pgtoRegister.setDt_tppgto(rs.getObject("DT_TPPGTO"));
				pgtoRegister.setPer_idedmdev(rs.getObject("PER_IDEDMDEV"));
				pgtoRegister.setChaveferias(rs.getObject("CHAVEFERIAS"));
				pgtoRegister.setTpinscempregador(rs.getObject("TPINSCEMPREGADOR"));
				pgtoRegister.setNrinscempregador(rs.getObject("NRINSCEMPREGADOR"));
				pgtoRegister.setIndapuracao(rs.getObject("INDAPURACAO"));
				pgtoRegister.setCodempfunc(rs.getObject("CODEMPFUNC"));
				pgtoRegister.setCodfunc(rs.getObject("CODFUNC"));
				pgtoRegister.setCpf(rs.getObject("CPF"));
				pgtoRegister.setMatricula(rs.getObject("MATRICULA"));
				pgtoRegister.setCodcateg(rs.getObject("CODCATEG"));
				pgtoRegister.setOrgaopublico(rs.getObject("ORGAOPUBLICO"));
				pgtoRegister.setTrabsemvinculo(rs.getObject("TRABSEMVINCULO"));
				pgtoRegister.setBenefprev1207(rs.getObject("BENEFPREV1207"));
				pgtoRegister.setVrdeddep(rs.getObject("VRDEDDEP"));
				pgtoRegister.setTppgto(rs.getObject("TPPGTO"));
				pgtoRegister.setIndresbr(rs.getObject("INDRESBR"));
				pgtoRegister.setIdedmdev(rs.getObject("IDEDMDEV"));
				pgtoRegister.setFolhadeferias(rs.getObject("FOLHADEFERIAS"));
				pgtoRegister.setIndpgtott(rs.getObject("INDPGTOTT"));
				pgtoRegister.setVrliq(rs.getObject("VRLIQ"));
				pgtoRegister.setTipfolha(rs.getObject("TIPFOLHA"));
				pgtoRegister.setChave(rs.getObject("CHAVE"));
				
				// The key list takes a separate string read, so the set differences below compare
				// Strings.
				chavesView.add(rs.getString("CHAVE"));
				regListView.add(pgtoRegister);
			}
			
			while(rs.previous());
			// A separate scroll-insensitive, read-only JDBC Statement serves both table reads. It
			// is closed before the insert phase.
			stm = this.getJdbc().getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE,  ResultSet.CONCUR_READ_ONLY);
			//PARA SELECT DA TABELA FISICA, USEI A VARIAVEL sbInsertColumns PQ SO TEM QUE FAZER AJUSTES NA VIEW
			rsTab = stm.executeQuery("SELECT "+ sbInsertColumns +" FROM TFPSEVENTO_1210_BASE WHERE CODEMP = "+ this.codEmp);
			
			//Primeiro, inseri a chave da tabela na lista de chavesTab
			while (rsTab.next()) {
				//Chaves repetidas na tabela fisica vao para a lista de "lixo" para serem removidas
				if (!chavesTab.contains(rsTab.getString("CHAVE"))) {
					// The first sighting of a key goes into chavesTab and each later sighting goes
					// into garbageKeys, so a key stored three times appears twice there.
					chavesTab.add(rsTab.getString("CHAVE"));
				}
				else {
					garbageKeys.add(rsTab.getString("CHAVE"));
				}
			}
			// Closed here because the same Statement runs the second table read later.
			rsTab.close();
			
			//Removo os "lixos" da lista de chaves da tabela fisica para nao entrar nas diferencas entre listas de chaves
			chavesTab.removeAll(garbageKeys);
			
			//Primeiro passo, compara as chaves que estao na tabela fisica mas nao estao na view
			//para reunir tais chaves e delete da tabela fisica
			deletedKeys.addAll(chavesTab);
			// Worked example: the table holds keys A, B, B, C and the query returns B, C, D. After
			// the read, chavesTab is A, B, C and garbageKeys is B; removing the garbage leaves A,
			// C. deletedKeys becomes A, C minus B, C, D, which is A, and chavesTab then keeps only
			// C. insertedKeys is B, C, D minus C, which gives B and D. The duplicated key B is
			// therefore purged below and reinserted fresh from the query.
			deletedKeys.removeAll(chavesView);
			chavesTab.removeAll(deletedKeys);
			
			//chavesTab fica somente com as chaves que estao na tabela fisica e na view (possiveis atualizacoes);
			//as chaves da view que nao estao em chavesTab serao inseridas na tabela fisica
			insertedKeys.addAll(chavesView);
			// removeAll drops every occurrence of a key, so only keys that are stored once and
			// still returned are kept out of the insert list.
			insertedKeys.removeAll(chavesTab);
			
			// The key lists are dropped once the differences are known. In the finally block their
			// clear() calls then throw, and the empty catch blocks absorb the exception.
			chavesTab = null;
			chavesView = null;
			
			//Operacoes para deletar as linhas repetidas e as que nao existem mais na view
			auxSql = new NativeSql(this.getJdbc());
			// One parameterised delete is reused for both loops, with its parameters cleared
			// before each key is bound. Deleting by key removes every copy of that key, which is
			// how duplicated keys are purged.
			auxSql.appendSql("DELETE FROM TFPSEVENTO_1210_BASE WHERE CODEMP = :CODEMP AND CHAVE = :CHAVE");
			
			for (int k = 0; k < garbageKeys.size(); ++k) {
				// Null and empty keys are skipped because CHAVE = :CHAVE can never match a null.
				// Rows with a null key are removed by the IS NULL delete below.
				if (garbageKeys.get(k) != null && !"".equals(garbageKeys.get(k))) {
					auxSql.cleanParameters();
					auxSql.setNamedParameter("CODEMP", this.codEmp);
					auxSql.setNamedParameter("CHAVE", garbageKeys.get(k));
					auxSql.executeUpdate();
				}
			}
			
			// Same delete, applied to keys the query no longer returns.
			for (int k = 0; k < deletedKeys.size(); ++k) {
				if (deletedKeys.get(k) != null && !"".equals(deletedKeys.get(k))) {
					auxSql.cleanParameters();
					auxSql.setNamedParameter("CODEMP", this.codEmp);
					auxSql.setNamedParameter("CHAVE", deletedKeys.get(k));
					auxSql.executeUpdate();
				}
			}
			
			// Rows without a key can never be matched by the list logic, so this statement removes
			// them for the company.
			auxSql.executeUpdate("DELETE FROM TFPSEVENTO_1210_BASE WHERE CODEMP = "+ this.codEmp +" AND CHAVE IS NULL");
			auxSql = null;
			
			// Only a hint to the collector; it does not affect the results.
			System.gc();
			
			//Reabrir o ResultSet para fazer o EsocialHelper e saber quais elementos precisam ser atualizados.
			rsTab = stm.executeQuery("SELECT "+ sbInsertColumns +" FROM TFPSEVENTO_1210_BASE WHERE CODEMP = "+ this.codEmp);
			// The table was read again after the deletes, so purged and vanished keys cannot be
			// reported for replacement.
			EsocialHelper eHelper = new EsocialHelper();
			
			//Chaves da TFPSEVENTO_1210_BASE que serao atualizadas por causa da view
			List<Object> keys = eHelper.getAlteracoesBase(rsTab, rs, "CHAVE");
			
			// Both result sets stay open until getAlteracoesBase returns. Under JDBC rules,
			// closing the Statement also closes rsTab, so the explicit close below only has to
			// tolerate that.
			stm.close();
			
			// Close failures are printed and ignored so the insert phases still run.
			try {
				rsTab.close();
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}

			try {
				// The query cursor is no longer needed, because rows to insert are taken from
				// regListView.
				rs.close();
			}
			catch (Exception exc) {
				exc.printStackTrace();
			}
			
			System.gc();
			
			auxSql = new NativeSql(this.getJdbc());
			auxSql.appendSql("INSERT INTO TFPSEVENTO_1210_BASE (");
			auxSql.appendSql(sbInsertColumns.toString());
			auxSql.appendSql(") ");
			// INSERT ... SELECT over one row of named parameters, so each execution writes at most
			// one row.
			auxSql.appendSql(this.getSelectParams());
			
			//Fluxo se houver elementos que precisam ser atualizados: apaga e insere novamente em lotes
			if (keys.size() > 0) {
				sbDeleteTab = new StringBuilder();
				// Keys are written into the IN list as quoted literals rather than bound as
				// parameters.
				sbDeleteTab.append("DELETE FROM TFPSEVENTO_1210_BASE WHERE CODEMP = " + this.codEmp + " AND CHAVE IN (");
				
				for (i = 0; i < keys.size(); ++i) {
					// Worked example: with 1,200 keys, atual reaches 500 once the first 500 are
					// appended. At i = 500 that list is closed, executed and restarted, and the
					// same happens at i = 1000. The last 200 keys are executed after the loop,
					// giving three deletes of 500, 500 and 200 keys.
					if (atual >= 500) {
						sbDeleteTab.append(")");
						auxSql.executeUpdate(sbDeleteTab.toString());
						
						atual = 0;
						
						sbDeleteTab = new StringBuilder();
						sbDeleteTab.append("DELETE FROM TFPSEVENTO_1210_BASE WHERE CODEMP = " + this.codEmp + " AND CHAVE IN (");
					}
					// The separator goes before every key except the first of a batch, so a list
					// never starts with a comma.
					if (atual != 0) {
						sbDeleteTab.append(", ");
					}

					// Each key is quoted with any embedded single quote doubled, so a key O'X
					// becomes 'O''X'.
					sbDeleteTab.append("'" + String.valueOf(keys.get(i)).replace("'", "''") + "'");
					++atual;
				}
				
				sbDeleteTab.append(")");
				
				// keys is not empty here, so at least one key was appended and atual is at least
				// 1.
				if (atual > 0) {
					auxSql.executeUpdate(sbDeleteTab.toString());
				}

				// Reset so the insert loop starts with no bound row.
				atual = 0;
				
				// For each key to replace, every view row is scanned and each row with an equal
				// key is inserted. A key with no matching view row gets nothing inserted, so its
				// stored row stays deleted.
				for (i = 0; i < keys.size(); ++i) {
					for (int k = 0; k < regListView.size(); ++k) {
						// Null view entries and null keys are skipped. The equals test compares
						// the Object stored in the Pgto with the key returned by
						// getAlteracoesBase.
						if (regListView.get(k) != null && keys.get(i) != null) {
							if (regListView.get(k).getChave() != null && regListView.get(k).getChave().equals(keys.get(i))) {
								// Once atual reaches 1, the bound statement is executed and a
								// fresh NativeSql with the same INSERT text replaces it before the
								// next row is bound.
								if (atual >= 1) {
									auxSql.executeUpdate();
									auxSql.cleanParameters();
									
									// The old statement's resources are released before the new
									// one is built, so only one bound insert is alive at a time.
									NativeSql.releaseResources(auxSql);
									auxSql = new NativeSql(this.getJdbc());
									
									System.gc();
									
									atual = 0;
									
									auxSql.appendSql("INSERT INTO TFPSEVENTO_1210_BASE (");
									auxSql.appendSql(sbInsertColumns.toString());
									auxSql.appendSql(") ");
									auxSql.appendSql(this.getSelectParams());
								}
								
								// Every parameter name is the column name with the suffix 1,
								// exactly as written in getSelectParams; BENEFPREV12071 is
								// BENEFPREV1207 with that suffix.
								auxSql.setNamedParameter("CODPAIS1", regListView.get(k).getCodpais());
								auxSql.setNamedParameter("INDNIF1", regListView.get(k).getIndnif());
								auxSql.setNamedParameter("NIFBENEF1", regListView.get(k).getNifbenef());
								auxSql.setNamedParameter("DSCLOGRAD1", regListView.get(k).getDsclograd());
								auxSql.setNamedParameter("NRLOGRAD1", regListView.get(k).getNrlograd());
								auxSql.setNamedParameter("COMPLEM1", regListView.get(k).getComplem());
								auxSql.setNamedParameter("BAIRRO1", regListView.get(k).getBairro());
								auxSql.setNamedParameter("NMCID1", regListView.get(k).getNmcid());
								auxSql.setNamedParameter("CODPOSTAL1", regListView.get(k).getCodpostal());
								auxSql.setNamedParameter("DTINIGOZ1", regListView.get(k).getDtinigoz());
								auxSql.setNamedParameter("QTDIAS1", regListView.get(k).getQtdias());
								auxSql.setNamedParameter("NRRECARQ1", regListView.get(k).getNrrecarq());
								auxSql.setNamedParameter("REFERENCIA1", regListView.get(k).getReferencia());
								auxSql.setNamedParameter("DTTERCEIRAFASE1", regListView.get(k).getDtterceirafase());
								auxSql.setNamedParameter("CODEMP1", regListView.get(k).getCodemp());
								auxSql.setNamedParameter("DTREF1", regListView.get(k).getDtref());
								auxSql.setNamedParameter("DTPGTO1", regListView.get(k).getDtpgto());
								auxSql.setNamedParameter("PERAPUR1", regListView.get(k).getPerapur());
								auxSql.setNamedParameter("PERREF1", regListView.get(k).getPerref());
								auxSql.setNamedParameter("DT_TPPGTO1", regListView.get(k).getDt_tppgto());
								auxSql.setNamedParameter("PER_IDEDMDEV1", regListView.get(k).getPer_idedmdev());
								auxSql.setNamedParameter("CHAVEFERIAS1", regListView.get(k).getChaveferias());
								auxSql.setNamedParameter("TPINSCEMPREGADOR1", regListView.get(k).getTpinscempregador());
								auxSql.setNamedParameter("NRINSCEMPREGADOR1", regListView.get(k).getNrinscempregador());
								auxSql.setNamedParameter("INDAPURACAO1", regListView.get(k).getIndapuracao());
								auxSql.setNamedParameter("CODEMPFUNC1", regListView.get(k).getCodempfunc());
								auxSql.setNamedParameter("CODFUNC1", regListView.get(k).getCodfunc());
								auxSql.setNamedParameter("CPF1", regListView.get(k).getCpf());
								auxSql.setNamedParameter("MATRICULA1", regListView.get(k).getMatricula());
								auxSql.setNamedParameter("CODCATEG1", regListView.get(k).getCodcateg());
								auxSql.setNamedParameter("ORGAOPUBLICO1", regListView.get(k).getOrgaopublico());
								auxSql.setNamedParameter("TRABSEMVINCULO1", regListView.get(k).getTrabsemvinculo());
								auxSql.setNamedParameter("BENEFPREV12071", regListView.get(k).getBenefprev1207());
								auxSql.setNamedParameter("VRDEDDEP1", regListView.get(k).getVrdeddep());
								auxSql.setNamedParameter("TPPGTO1", regListView.get(k).getTppgto());
								auxSql.setNamedParameter("INDRESBR1", regListView.get(k).getIndresbr());
								auxSql.setNamedParameter("IDEDMDEV1", regListView.get(k).getIdedmdev());
								auxSql.setNamedParameter("FOLHADEFERIAS1", regListView.get(k).getFolhadeferias());
								auxSql.setNamedParameter("INDPGTOTT1", regListView.get(k).getIndpgtott());
								auxSql.setNamedParameter("VRLIQ1", regListView.get(k).getVrliq());
								auxSql.setNamedParameter("TIPFOLHA1", regListView.get(k).getTipfolha());
								auxSql.setNamedParameter("CHAVE1", regListView.get(k).getChave());
								
								// Marks one pending row, which is executed when the next match
								// arrives or after the loops end.
								++atual;
								// The object is destroyed only after all of its values have been
								// read for binding.
								regListView.get(k).destroy();
							}
						}
					}
				}
				
				
				// Writes the last bound row, which the loop always leaves pending. atual is still
				// 0 when no view row matched any key.
				if (atual != 0) {
					auxSql.executeUpdate();
					auxSql.cleanParameters();
					
					NativeSql.releaseResources(auxSql);
					auxSql = new NativeSql(this.getJdbc());
				}
			}
			// The delete-and-reinsert step is complete, so keys is released before the new-key
			// phase.
			keys = null;
			
			System.gc();
			
			atual = 0;
			// A fresh insert statement for the new keys, built the same way as in the replace
			// step.
			auxSql = new NativeSql(this.getJdbc());
			auxSql.appendSql("INSERT INTO TFPSEVENTO_1210_BASE (");
			auxSql.appendSql(sbInsertColumns.toString());
			auxSql.appendSql(") ");
			auxSql.appendSql(this.getSelectParams());
			
			//Insere uma a uma as linhas da view cujas chaves ainda nao estavam na tabela fisica
			for (int l = 0; l < insertedKeys.size(); ++l) {
				// Same nested scan as the replace step: every view row whose key equals the
				// inserted key is written.
				for (int k = 0; k < regListView.size(); ++k) {
					// Null keys from the query are never inserted, consistent with the null-key
					// purge above.
					if (insertedKeys.get(l) != null) {
						if (regListView.get(k) != null && insertedKeys.get(l).equals(regListView.get(k).getChave())) {
							// Executes the previous pending row before this one is bound, then
							// rebuilds the statement, as in the replace step.
							if (atual >= 1) {
								auxSql.executeUpdate();
								auxSql.cleanParameters();
								
								NativeSql.releaseResources(auxSql);
								auxSql = new NativeSql(this.getJdbc());
								
								System.gc();
								
								atual = 0;
								
								auxSql.appendSql("INSERT INTO TFPSEVENTO_1210_BASE (");
								auxSql.appendSql(sbInsertColumns.toString());
								auxSql.appendSql(") ");
								auxSql.appendSql(this.getSelectParams());
							}
							
							auxSql.setNamedParameter("CODPAIS1", regListView.get(k).getCodpais());
							auxSql.setNamedParameter("INDNIF1", regListView.get(k).getIndnif());
							auxSql.setNamedParameter("NIFBENEF1", regListView.get(k).getNifbenef());
							auxSql.setNamedParameter("DSCLOGRAD1", regListView.get(k).getDsclograd());
							auxSql.setNamedParameter("NRLOGRAD1", regListView.get(k).getNrlograd());
							auxSql.setNamedParameter("COMPLEM1", regListView.get(k).getComplem());
							auxSql.setNamedParameter("BAIRRO1", regListView.get(k).getBairro());
							auxSql.setNamedParameter("NMCID1", regListView.get(k).getNmcid());
							auxSql.setNamedParameter("CODPOSTAL1", regListView.get(k).getCodpostal());
							auxSql.setNamedParameter("DTINIGOZ1", regListView.get(k).getDtinigoz());
							auxSql.setNamedParameter("QTDIAS1", regListView.get(k).getQtdias());
							auxSql.setNamedParameter("NRRECARQ1", regListView.get(k).getNrrecarq());
							auxSql.setNamedParameter("REFERENCIA1", regListView.get(k).getReferencia());
							auxSql.setNamedParameter("DTTERCEIRAFASE1", regListView.get(k).getDtterceirafase());
							auxSql.setNamedParameter("CODEMP1", regListView.get(k).getCodemp());
							auxSql.setNamedParameter("DTREF1", regListView.get(k).getDtref());
							auxSql.setNamedParameter("DTPGTO1", regListView.get(k).getDtpgto());
							auxSql.setNamedParameter("PERAPUR1", regListView.get(k).getPerapur());
							auxSql.setNamedParameter("PERREF1", regListView.get(k).getPerref());
							auxSql.setNamedParameter("DT_TPPGTO1", regListView.get(k).getDt_tppgto());
							auxSql.setNamedParameter("PER_IDEDMDEV1", regListView.get(k).getPer_idedmdev());
							auxSql.setNamedParameter("CHAVEFERIAS1", regListView.get(k).getChaveferias());
							auxSql.setNamedParameter("TPINSCEMPREGADOR1", regListView.get(k).getTpinscempregador());
							auxSql.setNamedParameter("NRINSCEMPREGADOR1", regListView.get(k).getNrinscempregador());
							auxSql.setNamedParameter("INDAPURACAO1", regListView.get(k).getIndapuracao());
							auxSql.setNamedParameter("CODEMPFUNC1", regListView.get(k).getCodempfunc());
							auxSql.setNamedParameter("CODFUNC1", regListView.get(k).getCodfunc());
							auxSql.setNamedParameter("CPF1", regListView.get(k).getCpf());
							auxSql.setNamedParameter("MATRICULA1", regListView.get(k).getMatricula());
							auxSql.setNamedParameter("CODCATEG1", regListView.get(k).getCodcateg());
							auxSql.setNamedParameter("ORGAOPUBLICO1", regListView.get(k).getOrgaopublico());
							auxSql.setNamedParameter("TRABSEMVINCULO1", regListView.get(k).getTrabsemvinculo());
							auxSql.setNamedParameter("BENEFPREV12071", regListView.get(k).getBenefprev1207());
							auxSql.setNamedParameter("VRDEDDEP1", regListView.get(k).getVrdeddep());
							auxSql.setNamedParameter("TPPGTO1", regListView.get(k).getTppgto());
							auxSql.setNamedParameter("INDRESBR1", regListView.get(k).getIndresbr());
							auxSql.setNamedParameter("IDEDMDEV1", regListView.get(k).getIdedmdev());
							auxSql.setNamedParameter("FOLHADEFERIAS1", regListView.get(k).getFolhadeferias());
							auxSql.setNamedParameter("INDPGTOTT1", regListView.get(k).getIndpgtott());
							auxSql.setNamedParameter("VRLIQ1", regListView.get(k).getVrliq());
							auxSql.setNamedParameter("TIPFOLHA1", regListView.get(k).getTipfolha());
							auxSql.setNamedParameter("CHAVE1", regListView.get(k).getChave());
							
							// Here destroy runs before the counter increment, the reverse of the
							// replace step. Both happen after binding, so the effect is the same.
							regListView.get(k).destroy();
                            ++atual;
						}
					}
				}
			}
			
			// Writes the final pending row. With no new keys atual stays 0 and no insert runs.
			if (atual != 0) {
				auxSql.executeUpdate();
				auxSql.cleanParameters();
				
				NativeSql.releaseResources(auxSql);
				auxSql = new NativeSql(this.getJdbc());
			}
		} catch (Exception exc) {
			// Rethrown unchanged. The finally block below runs before the exception leaves the
			// method.
			throw exc;
		} finally {
			// Destroys each view object, including those already destroyed after insertion.
			// Failures are ignored so the cleanup continues.
			for (auxLimpeza = 0; auxLimpeza < regListView.size(); ) {
				try {
					regListView.get(auxLimpeza).destroy();
				} catch (Exception exc3) {
				}
				auxLimpeza++;
			}
			
			// Each clear() is wrapped separately because chavesTab and chavesView are null after a
			// normal run.
			try {
				regListView.clear();
			} catch (Exception exc2) {
			}
			
			try {
				chavesTab.clear();
			} catch (Exception exc2) {
			}
			
			try {
				chavesView.clear();
			} catch (Exception exc2) {
			}
			
			try {
				insertedKeys.clear();
			} catch (Exception exc2) {
			}

			try {
				garbageKeys.clear();
			} catch (Exception exc2) {
			}
			
			try {
				deletedKeys.clear();
			} catch (Exception exc2) {
			}
			
			
			sbDeleteTab = null;
			sbInsertColumns = null;
			eObj = null;
			
			// pgtoRegister still points to the last object read, which the loop above has already
			// destroyed. A failure on this second destroy is ignored.
			try {
				if (pgtoRegister != null) {
					pgtoRegister.destroy();
				}
				
				pgtoRegister = null;
			}
			catch (Exception exc) {
				pgtoRegister = null;
			}
			
			pgtoRegister = null;
			
			System.gc();
			
			// The result sets and the statement are closed again here so that an exception path
			// also releases them. On the normal path they are already closed, and any failure is
			// only printed.
			if (rs != null) {
				try {
					rs.close();
					rs = null;
				} catch (Exception e2) {
					e2.printStackTrace();
					rs = null;
				}
			}
			
			if (rsTab != null) {
				try {
					rsTab.close();
					rsTab = null;
				} catch (Exception e3) {
					e3.printStackTrace();
					rsTab = null;
				}
			}
			
			if (stm != null) {
				try {
					stm.close();
					rs = null;
				} catch (Exception e3) {
					e3.printStackTrace();
					rs = null;
				}
			}
			
			
			// Releases whichever NativeSql is current; on the normal path that is the one created
			// after the last flush.
			try {
				NativeSql.releaseResources(auxSql);
				auxSql = null;
			} catch (Exception e1) {
				e1.printStackTrace();
				auxSql = null;
			}
		}
		
		// Another collector hint after the finally block; it does not change the results.
		System.gc();
	}

	/**
	 * Builds the SELECT ... FROM DUAL that supplies one row of named parameters to each INSERT in
	 * pagamentoBaseLoader. Its placeholders follow the column order of sbInsertColumns exactly,
	 * because the insert pairs values with columns by position. Each name is the column name with
	 * the suffix 1, and both insert loops bind all 42 of them before executing.
	 */
	private String getSelectParams() {
		StringBuilder sbSelect = new StringBuilder();
		
		sbSelect.append(" SELECT ");
		sbSelect.append(":CODPAIS1");
		sbSelect.append(" , :INDNIF1");
		sbSelect.append(" , :NIFBENEF1");
		sbSelect.append(" , :DSCLOGRAD1");
		sbSelect.append(" , :NRLOGRAD1");
		sbSelect.append(" , :COMPLEM1");
		sbSelect.append(" , :BAIRRO1");
		sbSelect.append(" , :NMCID1");
		sbSelect.append(" , :CODPOSTAL1");
		sbSelect.append(" , :DTINIGOZ1");
		sbSelect.append(" , :QTDIAS1");
		sbSelect.append(" , :NRRECARQ1");
		sbSelect.append(" , :REFERENCIA1");
		sbSelect.append(" , :DTTERCEIRAFASE1");
		sbSelect.append(" , :CODEMP1");
		sbSelect.append(" , :DTREF1");
		sbSelect.append(" , :DTPGTO1");
		sbSelect.append(" , :PERAPUR1");
		sbSelect.append(" , :PERREF1");
		sbSelect.append(" , :DT_TPPGTO1");
		sbSelect.append(" , :PER_IDEDMDEV1");
		sbSelect.append(" , :CHAVEFERIAS1");
		sbSelect.append(" , :TPINSCEMPREGADOR1");
		sbSelect.append(" , :NRINSCEMPREGADOR1");
		sbSelect.append(" , :INDAPURACAO1");
		sbSelect.append(" , :CODEMPFUNC1");
		sbSelect.append(" , :CODFUNC1");
		sbSelect.append(" , :CPF1");
		sbSelect.append(" , :MATRICULA1");
		sbSelect.append(" , :CODCATEG1");
		sbSelect.append(" , :ORGAOPUBLICO1");
		sbSelect.append(" , :TRABSEMVINCULO1");
		sbSelect.append(" , :BENEFPREV12071");
		sbSelect.append(" , :VRDEDDEP1");
		sbSelect.append(" , :TPPGTO1");
		sbSelect.append(" , :INDRESBR1");
		sbSelect.append(" , :IDEDMDEV1");
		sbSelect.append(" , :FOLHADEFERIAS1");
		sbSelect.append(" , :INDPGTOTT1");
		sbSelect.append(" , :VRLIQ1");
		sbSelect.append(" , :TIPFOLHA1");
		sbSelect.append(" , :CHAVE1 FROM DUAL ");
		
		return sbSelect.toString();
	}
	
	/**
	 * Returns the query that yields distinct rows for company :CODEMP and month :DTREF, in the
	 * Oracle form when dbType is 0 and in a T-SQL form otherwise. Both forms project the same
	 * column names, which the caller selects by name through the VW alias. Rows come from
	 * employees joined to their base payroll rows, plus an optional definitive-rescission row for
	 * the same reference, public-entity data, an address lookup, the vacation record, three
	 * integer parameters and a one-row PKG holding the bound values.
	 */
	private String getViewSelectPgto(int dbType) {
		StringBuilder view = new StringBuilder();

		if (dbType == 0) {
			// DISTINCT collapses rows duplicated by the outer joins only when every projected
			// column is identical.
			view.append("   SELECT DISTINCT");
			view.append("          VEMP.CODEMPMATRIZ AS CODEMP,");
			// DTREF and DTPGTO use the rescission row's payment date when RES matched and the base
			// row's date otherwise. DTREF is that date truncated to its month.
			view.append("          TRUNC(CASE WHEN RES.DTPAGAMENTO IS NULL THEN TRUNC(BAS.DTPAGAMENTO, 'MM') ELSE RES.DTPAGAMENTO END, 'MM') AS DTREF,");
			view.append("          CASE WHEN RES.DTPAGAMENTO IS NULL THEN BAS.DTPAGAMENTO ELSE RES.DTPAGAMENTO END AS DTPGTO,");
			// PERAPUR is the year and month of that same payment date.
			view.append("          CAST(TO_CHAR(CASE WHEN RES.DTPAGAMENTO IS NULL THEN BAS.DTPAGAMENTO ELSE RES.DTPAGAMENTO END, 'YYYY-MM') AS VARCHAR2(7))");
			view.append("             AS PERAPUR,");
			view.append("          CAST(");
			view.append("             CASE");
			// PERREF is just the year for a December payroll of type D, and the year and month
			// otherwise. The same expression opens CHAVE.
			view.append("                WHEN BAS.TIPFOLHA IN ('D') AND TO_CHAR(BAS.REFERENCIA, 'MM') = '12'");
			view.append("                THEN TO_CHAR(BAS.REFERENCIA, 'YYYY')");
			view.append("                ELSE TO_CHAR(BAS.REFERENCIA, 'YYYY-MM')");
			view.append("             END AS VARCHAR2(7))");
			view.append("             AS PERREF,");
			// DT_TPPGTO joins the payment date as DD-MM-YYYY, a colon and a type code taken from
			// the first matching WHEN, so the order of the branches decides overlaps. For example,
			// a type F rescission row for category 701 or above yields 3, unless its reference
			// precedes DTTERCEIRAFASE, which yields 9.
			view.append("          CAST(   TO_CHAR(CASE WHEN RES.DTPAGAMENTO IS NULL THEN BAS.DTPAGAMENTO ELSE RES.DTPAGAMENTO END, 'DD-MM-YYYY')");
			view.append("                || ':'");
			view.append("                || CASE");
			// Code 8 applies only to a December payroll of type D when a type R base row exists
			// for the same employee, company and reference.
			view.append("\t\t\t\t\t  WHEN (BAS.TIPFOLHA = 'D' AND EXTRACT(MONTH FROM BAS.REFERENCIA) = 12 AND EXISTS (SELECT 1 FROM TFPBAS BASD WHERE BASD.TIPFOLHA = 'R' AND BASD.CODFUNC = BAS.CODFUNC AND BASD.CODEMP = BAS.CODEMP AND BASD.REFERENCIA = BAS.REFERENCIA))");
			view.append("\t\t\t\t\t  THEN 8");
			view.append("                      WHEN BAS.REFERENCIA < VEMP.DTTERCEIRAFASE");
			view.append("                      THEN 9");
			view.append("                      WHEN (BAS.RESCISAODEFINITIVA = 'S' OR RES.CODEMP IS NOT NULL) AND (FUN.CODCATEGESOCIAL >= 701 OR FUN.CODCATEGESOCIAL = 410)");
			//Trabalhador sem vinculo
			view.append("                      THEN 3");
			// This condition is the negation of the code 8 condition, so every rescission row
			// still unmatched at this point gets 2.
			view.append("                      WHEN (BAS.RESCISAODEFINITIVA = 'S' OR RES.CODEMP IS NOT NULL) AND (BAS.TIPFOLHA <> 'D' OR EXTRACT(MONTH FROM BAS.REFERENCIA) < 12 OR NOT EXISTS (SELECT 1 FROM TFPBAS BASD WHERE BASD.TIPFOLHA = 'R' AND BASD.CODFUNC = BAS.CODFUNC AND BASD.CODEMP = BAS.CODEMP AND BASD.REFERENCIA = BAS.REFERENCIA))");
			view.append("                      THEN 2");
			view.append("                      WHEN BAS.TIPFOLHA IN ('F', '1', '2') AND FUN.CODCATEGESOCIAL = 901");
			view.append("                      THEN 1");
			// Vacation payroll types get 7 only when paid after DTTERCEIRAFASE. Earlier ones fall
			// through to the category checks or to the final 1.
			view.append("                      WHEN BAS.TIPFOLHA IN ('F', '1', '2') AND BAS.DTPAGAMENTO > VEMP.DTTERCEIRAFASE");
			//Ferias
			view.append("                      THEN 7");
			// Listed categories get 6 when the public-entity CODDIV is 11 to 14, and 5 otherwise,
			// including when no TFPPUB row matched, because a null CODDIV fails the IN test.
			view.append("                      WHEN FUN.CODCATEGESOCIAL IN (301,302,303,305,306,307,309,410)");
			//orgao publico
			view.append("                      THEN");
			view.append("                         CASE");
			view.append("                            WHEN PUB.CODDIV IN (11,12,13,14)");
			//beneficios previdenciarios
			view.append("                            THEN 6");
			view.append("                            ELSE 5");
			view.append("                         END");
			view.append("                      ELSE 1");
			view.append("                   END AS VARCHAR2(100))");
			view.append("             AS DT_TPPGTO,");
			// PER_IDEDMDEV is the reference as MM-YYYY, a colon, and the largest IDEDMDEV stored
			// for the same CPF, employee, company, payroll type and reference, or the payroll type
			// when none is stored. The subquery runs twice, once as the test and once as the
			// value.
			view.append("          CAST(");
			view.append("                TO_CHAR(BAS.REFERENCIA, 'MM-YYYY')");
			view.append("             || ':' || ");
			view.append("\tCASE WHEN (SELECT MAX(IDEDMDEV) FROM TFPSEVENTO_BASEFOLHA BASFOL WHERE BASFOL.CPF = FUN.CPF AND BASFOL.CODFUNC = FUN.CODFUNC AND BASFOL.CODEMPFUNC = FUN.CODEMP AND BASFOL.TIPFOLHA = BAS.TIPFOLHA AND BASFOL.DTREF = BAS.REFERENCIA) IS NOT NULL THEN ");
			view.append("\t(SELECT MAX(IDEDMDEV) FROM TFPSEVENTO_BASEFOLHA BASFOL WHERE BASFOL.CPF = FUN.CPF AND BASFOL.CODFUNC = FUN.CODFUNC AND BASFOL.CODEMPFUNC = FUN.CODEMP AND BASFOL.TIPFOLHA = BAS.TIPFOLHA AND BASFOL.DTREF = BAS.REFERENCIA) ELSE ");
			view.append("\t\t\tBAS.TIPFOLHA END AS VARCHAR2(20)) ");
			view.append("             AS PER_IDEDMDEV,");
			view.append("          CAST(");
			view.append("             CASE");
			// CHAVEFERIAS is built only for vacation payroll types with a category other than 901.
			// It joins the category, the registration (chosen by the same rule as MATRICULA), the
			// leave start date and the payroll type, separated by colons; all other rows get null.
			view.append("                WHEN BAS.TIPFOLHA IN ('F', '1', '2') AND FUN.CODCATEGESOCIAL <> 901");
			view.append("                THEN");
			view.append("                      FUN.CODCATEGESOCIAL");
			view.append("                   || ':'");
			view.append("                   || CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN NVL(TRIM(FUN.MATRICULAOLD), CAST(FUN.MATRICULA AS VARCHAR2(30))) ELSE CAST(FUN.MATRICANT AS VARCHAR2(30)) END");
			view.append("                   || ':'");
			view.append("                   || TO_CHAR(FER.DTSAIDA, 'DD-MM-YYYY')");
			view.append("                   || ':'");
			view.append("                   || CAST(BAS.TIPFOLHA AS VARCHAR2(100))");
			view.append("                ELSE");
			view.append("                   NULL");
			view.append("             END AS VARCHAR2(100))");
			view.append("             AS CHAVEFERIAS,");
			view.append("          VEMP.TPINSCEMPREGADOR,");
			view.append("          VEMP.NRINSCEMPREGADOR,");
			view.append("          1 AS INDAPURACAO,");//Valor Fixo
			//Dados do Trabalhador
			view.append("          FUN.CODEMP AS CODEMPFUNC,");
			view.append("          FUN.CODFUNC,");
			// CPF and MATRICULA report the previous values when CPFANT is set and DTALTCPF is
			// after :DTREF. A null DTALTCPF with CPFANT set also selects the previous values,
			// because the comparison is then unknown. The current registration prefers trimmed
			// MATRICULAOLD over MATRICULA.
			view.append("          CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END AS CPF,");
			view.append("          CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN NVL(TRIM(FUN.MATRICULAOLD), CAST(FUN.MATRICULA AS VARCHAR2(30))) ELSE CAST(FUN.MATRICANT AS VARCHAR2(30)) END AS MATRICULA,");
			view.append("          FUN.CODCATEGESOCIAL AS CODCATEG,");
			view.append("          CASE");
			// This category list is wider than the one that chooses codes 5 and 6 in the payment
			// types.
			view.append("             WHEN FUN.CODCATEGESOCIAL IN (301,302,303,305,306,307,309,410,751,781) ");
			//orgao publico
			view.append("             THEN 'S'");
			view.append("             ELSE 'N'");
			view.append("          END");
			view.append("             AS ORGAOPUBLICO,");
			view.append("          CASE WHEN (FUN.CODCATEGESOCIAL >= 701 OR FUN.CODCATEGESOCIAL = 410) THEN 'S' ELSE 'N' END");
			//Trabalhador sem vinculo
			view.append("             AS TRABSEMVINCULO,");
			view.append("          CASE");
			// NVL turns a missing public-entity record into 0, which gives N.
			view.append("             WHEN NVL (PUB.CODDIV, 0) IN (11,12,13,14)");
			//beneficios previdenciarios
			view.append("             THEN 'S'");
			view.append("             ELSE 'N'");
			view.append("          END");
			view.append("             AS BENEFPREV1207,");
			// VRDEDDEP sums the event values marked BASEINFREND Q for the same employee (directly
			// or through CODFUNCPRINC), reference and payroll type. It does so only when this
			// payroll type is the greatest, by text order, of the N, F, R, D, 1, 2 and 3 payrolls
			// for that reference. For example, with both N and R payrolls only the R row gets a
			// sum; otherwise the value is null.
			view.append("          (SELECT SUM (FOL.VLREVENTO)");
			view.append("             FROM TFPFOL FOL, TFPEVE EVE");
			view.append("            WHERE     FOL.CODEMP = BAS.CODEMP");
			view.append("                  AND NVL(FOL.CODFUNCPRINC, FOL.CODFUNC) = BAS.CODFUNC");
			view.append("                  AND FOL.REFERENCIA = BAS.REFERENCIA");
			view.append("                  AND FOL.TIPFOLHA = BAS.TIPFOLHA");
			view.append("                  AND BAS.TIPFOLHA = (SELECT MAX(TIPFOLHA) FROM TFPFOL F2");
			view.append("                     WHERE F2.CODEMP = BAS.CODEMP");
			view.append("                     AND F2.CODFUNC = BAS.CODFUNC");
			view.append("                     AND F2.REFERENCIA = BAS.REFERENCIA");
			view.append("                     AND F2.TIPFOLHA IN ('N','F','R', 'D', '1', '2', '3'))");
			view.append("                  AND EVE.BASEINFREND = 'Q'");
			view.append("                  AND FOL.CODEVENTO = EVE.CODEVENTO)");
			view.append("             AS VRDEDDEP,");
			view.append("          CASE");
			// TPPGTO repeats the DT_TPPGTO choice as a bare number, without code 8 and without the
			// payment-date condition on 7. Its category list for 5 and 6 drops 410 and adds 751
			// and 781.
			view.append("             WHEN BAS.REFERENCIA < VEMP.DTTERCEIRAFASE");
			view.append("             THEN 9");
			view.append("             WHEN (BAS.RESCISAODEFINITIVA = 'S' OR RES.CODEMP IS NOT NULL) AND (FUN.CODCATEGESOCIAL >= 701 OR FUN.CODCATEGESOCIAL = 410)");
			//Trabalhador sem vinculo
			view.append("             THEN 3");
			view.append("             WHEN (BAS.RESCISAODEFINITIVA = 'S' OR RES.CODEMP IS NOT NULL) AND (BAS.TIPFOLHA <> 'D' OR EXTRACT(MONTH FROM BAS.REFERENCIA) < 12 OR NOT EXISTS (SELECT 1 FROM TFPBAS BASD WHERE BASD.TIPFOLHA = 'R' AND BASD.CODFUNC = BAS.CODFUNC AND BASD.CODEMP = BAS.CODEMP AND BASD.REFERENCIA = BAS.REFERENCIA))");
			view.append("             THEN 2");
			view.append("             WHEN BAS.TIPFOLHA IN ('F', '1', '2') AND FUN.CODCATEGESOCIAL = 901");
			view.append("             THEN 1");
			view.append("             WHEN BAS.TIPFOLHA IN ('F', '1', '2')");
			//Ferias
			view.append("             THEN 7");
			view.append("             WHEN FUN.CODCATEGESOCIAL IN (301,302,303,305,306,307,309,751,781)");
			//orgao publico
			view.append("             THEN");
			view.append("                CASE");
			view.append("                   WHEN PUB.CODDIV IN (11,12,13,14)");
			//beneficios previdenciarios
			view.append("                   THEN 6");
			view.append("                   ELSE 5");
			view.append("                END");
			view.append("             ELSE 1");
			view.append("          END");
			view.append("             AS TPPGTO,");
			// INDRESBR is S when the first three characters of the country code of the work city
			// equal 105, and N otherwise. The home city is used instead when CODCIDTRAB is 0. The
			// correlated subquery yields null when no city, state and country rows match.
			view.append("          (SELECT CASE");
			view.append("                     WHEN SUBSTR (PAI.CODPAISFIS, 1, 3) = 105 THEN 'S'");
			view.append("                     ELSE 'N'");
			view.append("                  END");
			view.append("             FROM TSIPAI PAI, TSICID CID, TSIUFS UFS");
			view.append("            WHERE     PAI.CODPAIS = UFS.CODPAIS");
			view.append("                  AND CID.UF = UFS.CODUF");
			view.append("                  AND CID.CODCID = CASE WHEN FUN.CODCIDTRAB = 0 THEN FUN.CODCID ELSE FUN.CODCIDTRAB END)");
			view.append("             AS INDRESBR,");
			view.append("\tCASE WHEN (SELECT MAX(IDEDMDEV) FROM TFPSEVENTO_BASEFOLHA BASFOL WHERE BASFOL.CPF = FUN.CPF AND BASFOL.CODFUNC = FUN.CODFUNC AND BASFOL.CODEMPFUNC = FUN.CODEMP AND BASFOL.TIPFOLHA = BAS.TIPFOLHA AND BASFOL.DTREF = BAS.REFERENCIA) IS NOT NULL THEN ");
			view.append("\t(SELECT MAX(IDEDMDEV) FROM TFPSEVENTO_BASEFOLHA BASFOL WHERE BASFOL.CPF = FUN.CPF AND BASFOL.CODFUNC = FUN.CODFUNC AND BASFOL.CODEMPFUNC = FUN.CODEMP AND BASFOL.TIPFOLHA = BAS.TIPFOLHA AND BASFOL.DTREF = BAS.REFERENCIA) ELSE ");
			view.append("\t\t\tBAS.TIPFOLHA END ");
			view.append("\t\t\tAS IDEDMDEV, ");
			// FOLHADEFERIAS is S exactly when the Oracle CHAVEFERIAS is built.
			view.append("          CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') AND FUN.CODCATEGESOCIAL <> 901 THEN 'S' ELSE 'N' END");
			view.append("             FOLHADEFERIAS,");
			view.append("          'S' AS INDPGTOTT,");
			view.append("    CASE");
			// A non-zero SALLIQ is replaced by the sum of SALLIQ over all base rows of the
			// employee, reference and payroll type, so rows of 100 and 50 both report 150. When
			// SALLIQ is zero and a parameter event code is set for the payroll type (F, N, or R
			// and C), the sum of that event's values is used instead; otherwise the zero SALLIQ
			// stays.
			view.append("        WHEN BAS.SALLIQ <> 0 THEN NVL((SELECT SUM(B.SALLIQ) FROM TFPBAS B");
			view.append("                   WHERE B.CODEMP = BAS.CODEMP");
			view.append("                   AND NVL(B.CODFUNCPRINC, B.CODFUNC) = BAS.CODFUNC");
			view.append("                   AND B.REFERENCIA = BAS.REFERENCIA");
			view.append("                   AND B.TIPFOLHA = BAS.TIPFOLHA), 0)");
			view.append("        WHEN BAS.TIPFOLHA = 'F' AND ZF.ZERA_FERIAS <> 0 THEN");
			view.append("          NVL((SELECT SUM(VLREVENTO) FROM TFPFOL FOL");
			view.append("           WHERE FOL.CODEMP = BAS.CODEMP");
			view.append("           AND NVL(FOL.CODFUNCPRINC, FOL.CODFUNC) = BAS.CODFUNC");
			view.append("           AND FOL.REFERENCIA = BAS.REFERENCIA");
			view.append("           AND FOL.TIPFOLHA = BAS.TIPFOLHA");
			view.append("           AND FOL.CODEVENTO = ZF.ZERA_FERIAS),0)");
			view.append("        WHEN BAS.TIPFOLHA = 'N' AND ZA.ZERA_AUTONOMO <> 0 THEN");
			view.append("          NVL((SELECT SUM(VLREVENTO) FROM TFPFOL FOL");
			view.append("           WHERE FOL.CODEMP = BAS.CODEMP");
			view.append("           AND NVL(FOL.CODFUNCPRINC, FOL.CODFUNC) = BAS.CODFUNC");
			view.append("           AND FOL.REFERENCIA = BAS.REFERENCIA");
			view.append("           AND FOL.TIPFOLHA = BAS.TIPFOLHA");
			view.append("           AND FOL.CODEVENTO = ZA.ZERA_AUTONOMO),0)");
			view.append("        WHEN BAS.TIPFOLHA IN ('R', 'C') AND ZR.ZERA_RESCISAO <> 0 THEN");
			view.append("          NVL((SELECT SUM(VLREVENTO) FROM TFPFOL FOL");
			view.append("           WHERE FOL.CODEMP = BAS.CODEMP");
			view.append("           AND NVL(FOL.CODFUNCPRINC, FOL.CODFUNC) = BAS.CODFUNC");
			view.append("           AND FOL.REFERENCIA = BAS.REFERENCIA");
			view.append("           AND FOL.TIPFOLHA = BAS.TIPFOLHA");
			view.append("           AND FOL.CODEVENTO = ZR.ZERA_RESCISAO),0)");
			view.append("        ELSE BAS.SALLIQ");
			view.append("    END * 1.0 AS VRLIQ,");
			// CODPAIS comes from the home-address country. A four-character CODPAISFIS keeps its
			// first three characters, and any other length gets 0 plus its first two, so 1234
			// gives 123 and 456 gives 045.
			view.append(" CASE");
			view.append("             WHEN LENGTH (PEND.CODPAISFIS) = 4");
			view.append("             THEN");
			view.append("                SUBSTR (PEND.CODPAISFIS, 1, 3)");
			view.append("             ELSE");
			view.append("                '0' || SUBSTR (PEND.CODPAISFIS, 1, 2)");
			view.append("          END");
			view.append("             AS CODPAIS,");
			view.append("          FUN.INDNIF,");
			view.append("          FUN.NIFBENEF,");
			view.append("          CASE");
			// The address fields are filled only when the derived country code differs from 105.
			// Otherwise they are the empty string, which Oracle treats as null.
			view.append("             WHEN (CASE");
			view.append("                      WHEN LENGTH (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTR (PEND.CODPAISFIS, 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' || SUBSTR (PEND.CODPAISFIS, 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                (SELECT NOMEEND");
			view.append("                   FROM TSIEND");
			view.append("                  WHERE CODEND = FUN.CODEND)");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS DSCLOGRAD,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LENGTH (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTR (PEND.CODPAISFIS, 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' || SUBSTR (PEND.CODPAISFIS, 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                FUN.NUMEND");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS NRLOGRAD,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LENGTH (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTR (PEND.CODPAISFIS, 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' || SUBSTR (PEND.CODPAISFIS, 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                FUN.COMPLEMENTO");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS COMPLEM,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LENGTH (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTR (PEND.CODPAISFIS, 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' || SUBSTR (PEND.CODPAISFIS, 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                (SELECT NOMEBAI");
			view.append("                   FROM TSIBAI");
			view.append("                  WHERE CODBAI = FUN.CODBAI)");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS BAIRRO,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LENGTH (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTR (PEND.CODPAISFIS, 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' || SUBSTR (PEND.CODPAISFIS, 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                CEND.NOMECID");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS NMCID,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LENGTH (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTR (PEND.CODPAISFIS, 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' || SUBSTR (PEND.CODPAISFIS, 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                FUN.CAIXAPOSTAL");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS CODPOSTAL,");
			// DTINIGOZ is the leave start date of the matched vacation record, or null when none
			// matched.
			view.append("          FER.DTSAIDA AS DTINIGOZ,");
			view.append("          CASE");
			// QTDIAS takes the collective vacation days, or the individual days when the
			// collective count is 0.
			view.append("             WHEN FER.NUMDIASFERCOL = 0 THEN FER.NUMDIASFER");
			view.append("             ELSE FER.NUMDIASFERCOL");
			view.append("          END");
			view.append("             AS QTDIAS,");
			view.append("          CASE");
			// NRRECARQ is null unless the row is a rescission (payroll type R or a matched RES)
			// and not a December payroll of type D. In that case it takes the largest final
			// (status F) receipt for key CODEMP:CODFUNC, the current environment and this
			// reference. The receipt comes from TFPS2399 for categories 701 and above or 410
			// (except December C payrolls) and from TFPS2299 otherwise.
			view.append("             WHEN (BAS.TIPFOLHA <> 'R'  AND RES.CODEMP IS NULL) OR (BAS.TIPFOLHA = 'D' AND EXTRACT(MONTH FROM BAS.REFERENCIA) = 12) ");
			view.append("             THEN NULL");
			view.append("             WHEN (FUN.CODCATEGESOCIAL >= 701 OR FUN.CODCATEGESOCIAL = 410) AND (BAS.TIPFOLHA <> 'C' OR EXTRACT(MONTH FROM BAS.REFERENCIA) < 12) ");
			view.append("             THEN");
			view.append("                (SELECT MAX(S.NRORECIBO)");
			view.append("                   FROM TFPS2399 S");
			view.append("                  WHERE     S.CODEMP = VEMP.CODEMPMATRIZ");
			view.append("                        AND S.CHAVE =");
			view.append("                               CAST(");
			view.append("                                     CAST(FUN.CODEMP AS VARCHAR2(10))");
			view.append("                                  || ':'");
			view.append("                                  || CAST(FUN.CODFUNC AS VARCHAR2(10)) AS VARCHAR2(100))");
			view.append("                        AND S.TPAMB = SNK_GET_TPAMB_ESOCIAL()");
			view.append("                        AND S.DTREF = BAS.REFERENCIA");
			view.append("                        AND S.STATUS = 'F')");
			view.append("             ELSE");
			view.append("                (SELECT MAX(S.NRORECIBO)");
			view.append("                   FROM TFPS2299 S");
			view.append("                  WHERE     S.CODEMP = VEMP.CODEMPMATRIZ");
			view.append("                        AND S.CHAVE =");
			view.append("                               CAST(");
			view.append("                                     CAST(FUN.CODEMP AS VARCHAR2(10))");
			view.append("                                  || ':'");
			view.append("                                  || CAST(FUN.CODFUNC AS VARCHAR2(10)) AS VARCHAR2(100))");
			view.append("                        AND S.TPAMB = SNK_GET_TPAMB_ESOCIAL()");
			view.append("                        AND S.DTREF = BAS.REFERENCIA");
			view.append("                        AND S.STATUS = 'F')");
			view.append("          END");
			view.append("             AS NRRECARQ");
			view.append("        , BAS.REFERENCIA");
			view.append("        , VEMP.DTTERCEIRAFASE");
			view.append("        , BAS.TIPFOLHA");
			view.append("        , CAST(");
			view.append("             CASE");
			view.append("                WHEN BAS.TIPFOLHA IN ('D') AND TO_CHAR(BAS.REFERENCIA, 'MM') = '12'");
			view.append("                THEN TO_CHAR(BAS.REFERENCIA, 'YYYY')");
			view.append("                ELSE TO_CHAR(BAS.REFERENCIA, 'YYYY-MM')");
			// CHAVE is PERREF followed directly by the reported CPF, a colon and the payroll type,
			// with no separator between the period and the CPF. This is the key that
			// pagamentoBaseLoader compares and deletes by.
			view.append("             END AS VARCHAR2(7)) || CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END || ':' || BAS.TIPFOLHA AS CHAVE");
			view.append("    FROM TFPFUN FUN");
			view.append("      JOIN VGF_EVENTO_EMPREGADOR VEMP ON  FUN.CODEMP = VEMP.CODEMP");
			// Base rows join the employee directly or through CODFUNCPRINC. They exclude type P,
			// require LIBESOCIAL S and a payment no earlier than the month of DTTERCEIRAFASE, and
			// must have at least one event flagged USADOESOCIAL.
			view.append("      JOIN TFPBAS BAS ON BAS.CODEMP = FUN.CODEMP AND NVL(BAS.CODFUNCPRINC, BAS.CODFUNC) = FUN.CODFUNC");
			view.append("            AND BAS.TIPFOLHA <> 'P'");
			view.append("            AND BAS.LIBESOCIAL = 'S'");
			view.append("            AND BAS.DTPAGAMENTO >= TRUNC(VEMP.DTTERCEIRAFASE, 'MM')");
			view.append("            AND EXISTS(SELECT 1");
			view.append("                        FROM TFPFOL FOL");
			view.append("                        WHERE BAS.CODEMP = FOL.CODEMP");
			view.append("                         AND NVL(BAS.CODFUNCPRINC, BAS.CODFUNC) = FOL.CODFUNC");
			view.append("                         AND BAS.REFERENCIA = FOL.REFERENCIA");
			view.append("                         AND BAS.TIPFOLHA  = FOL.TIPFOLHA");
			view.append("                         AND FOL.CODEVENTO IN (SELECT CODEVENTO FROM TFPEVE EVE WHERE EVE.USADOESOCIAL = 'S')");
			view.append("                         )");
			// RES matches a definitive-rescission base row for the same employee and reference
			// only when BAS itself is not definitive. For a December reference, a non-R rescission
			// is excluded when BAS is a D payroll.
			view.append("      LEFT JOIN TFPBAS RES");
			view.append("             ON     RES.CODEMP = BAS.CODEMP");
			view.append("                AND NVL(RES.CODFUNCPRINC, RES.CODFUNC) = BAS.CODFUNC");
			view.append("                AND RES.REFERENCIA = BAS.REFERENCIA");
			view.append("                AND RES.RESCISAODEFINITIVA = 'S'");
			view.append("                AND RES.LIBESOCIAL = 'S'");
			view.append("                AND (RES.TIPFOLHA = 'R' OR ((RES.TIPFOLHA <> 'R' AND EXTRACT(MONTH FROM RES.REFERENCIA) < 12) OR EXTRACT(MONTH FROM RES.REFERENCIA) = 12 AND BAS.TIPFOLHA <> 'D'))");
			view.append("                AND BAS.RESCISAODEFINITIVA = 'N'");
			view.append("      LEFT JOIN TFPPUB PUB ON PUB.CODEMP = FUN.CODEMP AND PUB.CODFUNC = FUN.CODFUNC");
			view.append("      LEFT JOIN TSICID CEND ON FUN.CODCID = CEND.CODCID");
			view.append("      LEFT JOIN TSIUFS UFEND ON CEND.UF = UFEND.CODUF");
			view.append("      LEFT JOIN TSIPAI PEND ON UFEND.CODPAIS = PEND.CODPAIS");
			view.append("      LEFT JOIN TFPFER FER ON FER.CODEMP = FUN.CODEMP AND FER.CODFUNC = FUN.CODFUNC");
			// The vacation record is looked up at the reference shifted by one day for payroll
			// type 1 and by two days for type 2.
			view.append("            AND FER.REFERENCIA = CASE WHEN BAS.TIPFOLHA = '1' THEN SNK_DATE_ADD (BAS.REFERENCIA , 'DD', 1) WHEN BAS.TIPFOLHA = '2' THEN SNK_DATE_ADD (BAS.REFERENCIA , 'DD', 2) ELSE BAS.REFERENCIA END,");
			// ZF, ZA and ZR read integer parameters from TSIPAR and default to 0 when the key is
			// absent, which turns off the matching VRLIQ branch.
			view.append("      (SELECT NVL((SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPCODEVEZERAF'), 0) AS ZERA_FERIAS FROM DUAL) ZF,");
			view.append("      (SELECT NVL((SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPCODEVEAUT'), 0) AS ZERA_AUTONOMO FROM DUAL) ZA,");
			view.append("      (SELECT NVL((SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPCODEVEZERAR'), 0) AS ZERA_RESCISAO FROM DUAL) ZR");
			// PKG is a single row that exposes the bound :TPAMB and :DTREF to the expressions
			// above.
			view.append("\t, (SELECT :TPAMB AS TPAMB,");
			view.append("              :DTREF AS DTREF, ");
			view.append("              SNK_GET_DTREF_EXEC_ESOCIAL () AS DTREF_EXEC");
			view.append("         FROM DUAL) PKG");
			// Only employees with the listed situation codes, a category set and VINCULO other
			// than 99 are kept.
			view.append("    WHERE FUN.SITESOCIAL IN ('O','5','6','T','S')");
			view.append("    AND FUN.CODCATEGESOCIAL IS NOT NULL");
			view.append("    AND FUN.VINCULO <> 99");
			view.append("    AND TRUNC(CASE WHEN RES.DTPAGAMENTO IS NULL THEN BAS.DTPAGAMENTO ELSE RES.DTPAGAMENTO END, 'MM')  >= TRUNC(VEMP.DTTERCEIRAFASE, 'MM')");
			view.append("          AND VEMP.CODEMPMATRIZ = :CODEMP ");
			// Because the filter uses the month of the chosen payment date, a rescission paid in a
			// different month moves the row into that month.
			view.append("          AND TRUNC(CASE WHEN RES.DTPAGAMENTO IS NULL THEN TRUNC(BAS.DTPAGAMENTO, 'MM') ELSE RES.DTPAGAMENTO END, 'MM') = :DTREF ");
		}
		else {
			// T-SQL form with the same columns, using ISNULL, DATEPART, LEN, string concatenation
			// with + and schema-qualified SNK_ helper functions. The NOLOCK hints read tables
			// without taking shared locks.
			view.append("   SELECT DISTINCT");
			view.append("          VEMP.CODEMPMATRIZ AS CODEMP,");
			view.append("          MELDARIA.SNK_TRUNC_DATE (CASE WHEN RES.DTPAGAMENTO IS NULL THEN BAS.DTPAGAMENTO ELSE RES.DTPAGAMENTO END, 'MM') AS DTREF,");
			view.append("          CASE WHEN RES.DTPAGAMENTO IS NULL THEN BAS.DTPAGAMENTO ELSE RES.DTPAGAMENTO END AS DTPGTO,");
			view.append("          CAST(MELDARIA.SNK_FORMAT_DATE (CASE WHEN RES.DTPAGAMENTO IS NULL THEN BAS.DTPAGAMENTO ELSE RES.DTPAGAMENTO END, 'YYYY-MM') AS VARCHAR(7)) AS PERAPUR,");
			view.append("          CAST(");
			view.append("             CASE");
			view.append("                WHEN BAS.TIPFOLHA IN ('D') AND DATEPART(MONTH, BAS.REFERENCIA) = 12");
			view.append("                THEN");
			view.append("                   MELDARIA.SNK_FORMAT_DATE (BAS.REFERENCIA, 'YYYY')");
			view.append("                ELSE");
			view.append("                   MELDARIA.SNK_FORMAT_DATE (BAS.REFERENCIA, 'YYYY-MM')");
			view.append("             END AS VARCHAR(7))");
			view.append("             AS PERREF,");
			view.append("          CAST(");
			view.append("                    MELDARIA.SNK_FORMAT_DATE (CASE WHEN RES.DTPAGAMENTO IS NULL THEN BAS.DTPAGAMENTO ELSE RES.DTPAGAMENTO END, 'DD-MM-YYYY')");
			view.append("                 + ':'");
			view.append("                 + CASE");
			// Month tests compare the formatted MM text with the number 12, relying on the
			// server's implicit conversion.
			view.append("\t\t\t\t   WHEN (BAS.TIPFOLHA = 'D' AND MELDARIA.SNK_FORMAT_DATE(BAS.REFERENCIA, 'MM') = 12 AND EXISTS (SELECT 1 FROM TFPBAS BASD WHERE BASD.TIPFOLHA = 'R' AND BASD.CODFUNC = BAS.CODFUNC AND BASD.CODEMP = BAS.CODEMP AND BASD.REFERENCIA = BAS.REFERENCIA))");
			// The codes are string literals here so that the + concatenation stays textual.
			view.append("\t\t\t\t   THEN '8'");
			view.append("                   WHEN BAS.REFERENCIA < VEMP.DTTERCEIRAFASE");
			view.append("                   THEN '9'");
			view.append("                   WHEN (BAS.RESCISAODEFINITIVA = 'S' OR RES.CODEMP IS NOT NULL) AND (FUN.CODCATEGESOCIAL >= 701 OR FUN.CODCATEGESOCIAL = 410)"); // trabalhador sem vinculo
			view.append("                   THEN '3'");
			view.append("                   WHEN (BAS.RESCISAODEFINITIVA = 'S' OR RES.CODEMP IS NOT NULL) AND (BAS.TIPFOLHA <> 'D' OR MELDARIA.SNK_FORMAT_DATE(BAS.REFERENCIA, 'MM') < 12 OR NOT EXISTS (SELECT 1 FROM TFPBAS BASD WHERE BASD.TIPFOLHA = 'R' AND BASD.CODFUNC = BAS.CODFUNC AND BASD.CODEMP = BAS.CODEMP AND BASD.REFERENCIA = BAS.REFERENCIA))");
			view.append("                   THEN '2'");
			view.append("                   WHEN BAS.TIPFOLHA IN ('F', '1', '2') AND FUN.CODCATEGESOCIAL = 901");
			view.append("                   THEN '1'");
			view.append("                   WHEN BAS.TIPFOLHA IN ('F', '1', '2') AND BAS.DTPAGAMENTO > VEMP.DTTERCEIRAFASE");
			view.append("                   THEN '7'"); // ferias
			view.append("                   WHEN FUN.CODCATEGESOCIAL IN");
			view.append("                           (301, 302, 303, 305, 306, 307, 309, 410) /* ORGAO PUBLICO - 1202 */");
			view.append("                   THEN");
			view.append("                      CASE");
			view.append("                         WHEN PUB.CODDIV IN (11, 12, 13, 14) /* Beneficios previdenciarios - 1207 */");
			view.append("                         THEN '6'");
			view.append("                         ELSE '5'");
			view.append("                      END");
			view.append("                   ELSE '1'");
			view.append("                END AS VARCHAR(100)) AS DT_TPPGTO,");
			view.append("          CAST(");
			view.append("                MELDARIA.SNK_FORMAT_DATE (BAS.REFERENCIA, 'MM-YYYY')");
			view.append("             + ':' + ");
			view.append("\tCASE WHEN (SELECT MAX(IDEDMDEV) FROM TFPSEVENTO_BASEFOLHA BASFOL WHERE BASFOL.CPF = FUN.CPF AND BASFOL.CODFUNC = FUN.CODFUNC AND BASFOL.CODEMPFUNC = FUN.CODEMP AND BASFOL.TIPFOLHA = BAS.TIPFOLHA AND BASFOL.DTREF = BAS.REFERENCIA) IS NOT NULL THEN ");
			view.append("\t(SELECT MAX(IDEDMDEV) FROM TFPSEVENTO_BASEFOLHA BASFOL WHERE BASFOL.CPF = FUN.CPF AND BASFOL.CODFUNC = FUN.CODFUNC AND BASFOL.CODEMPFUNC = FUN.CODEMP AND BASFOL.TIPFOLHA = BAS.TIPFOLHA AND BASFOL.DTREF = BAS.REFERENCIA) ELSE ");
			view.append("\t\t\tBAS.TIPFOLHA END AS VARCHAR(20)) ");
			view.append("             AS PER_IDEDMDEV,");
			view.append("          CAST(");
			view.append("             CASE");
			// In this form CHAVEFERIAS is built for every vacation payroll type whatever the
			// category, and it always uses the current registration.
			view.append("                WHEN BAS.TIPFOLHA IN ('F', '1', '2')");
			view.append("                THEN");
			view.append("                     CAST(FUN.CODCATEGESOCIAL AS VARCHAR(10))");
			view.append("                   + ':'");
			view.append("                   + ISNULL(FUN.MATRICULAOLD, CAST(FUN.MATRICULA AS VARCHAR(30)))");
			view.append("                   + ':'");
			view.append("                   + MELDARIA.SNK_FORMAT_DATE (FER.DTSAIDA, 'DD-MM-YYYY')");
			view.append("                   + ':'");
			view.append("\t\t\t\t   + CAST(BAS.TIPFOLHA AS VARCHAR(100))");
			view.append("                ELSE");
			view.append("                   NULL");
			view.append("             END AS VARCHAR(100))");
			view.append("             AS CHAVEFERIAS,");
			view.append("          VEMP.TPINSCEMPREGADOR,");
			view.append("          VEMP.NRINSCEMPREGADOR,");
			view.append("          1 AS INDAPURACAO,");// Valor Fixo
			view.append("          FUN.CODEMP AS CODEMPFUNC,");
			view.append("          FUN.CODFUNC,");
			view.append("          CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END AS CPF,");
			view.append("          CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN ISNULL(FUN.MATRICULAOLD, CAST(FUN.MATRICULA AS VARCHAR(30))) ELSE CAST(FUN.MATRICANT AS VARCHAR(30)) END AS MATRICULA,");
			view.append("          FUN.CODCATEGESOCIAL AS CODCATEG,");
			view.append("          CASE");
			view.append("             WHEN FUN.CODCATEGESOCIAL IN (301, 302, 303, 305, 306, 307, 309, 410, 751, 781)"); // orgao publico - 1202
			view.append("             THEN 'S'");
			view.append("             ELSE 'N'");
			view.append("          END AS ORGAOPUBLICO,");
			view.append("          CASE WHEN (FUN.CODCATEGESOCIAL >= 701 OR FUN.CODCATEGESOCIAL = 410) THEN 'S' ELSE 'N' END");
			view.append("             AS TRABSEMVINCULO,"); // trabalhador sem vinculo
			view.append("          CASE");
			view.append("             WHEN ISNULL (PUB.CODDIV, 0) IN (11, 12, 13, 14) THEN 'S'");
			view.append("             ELSE 'N'");
			view.append("          END AS BENEFPREV1207,"); // beneficios previdenciarios
			// ISNULL turns a missing sum into 0 here, where the Oracle form leaves it null.
			view.append("          ISNULL((SELECT SUM (FOL.VLREVENTO)");
			view.append("                    FROM TFPFOL FOL (NOLOCK) , TFPEVE EVE (NOLOCK)");
			view.append("                    WHERE     FOL.CODEMP = BAS.CODEMP");
			view.append("                     AND ISNULL(FOL.CODFUNCPRINC, FOL.CODFUNC) = BAS.CODFUNC");
			view.append("                     AND FOL.REFERENCIA = BAS.REFERENCIA");
			view.append("                     AND EVE.BASEINFREND = 'Q'");
			view.append("                     AND FOL.TIPFOLHA = BAS.TIPFOLHA");
			view.append("                     AND BAS.TIPFOLHA =");
			view.append("                            (SELECT MAX(TIPFOLHA) FROM TFPFOL F2 (NOLOCK)");
			view.append("                            WHERE F2.CODEMP = BAS.CODEMP");
			view.append("                             AND F2.CODFUNC = BAS.CODFUNC");
			view.append("                             AND F2.REFERENCIA = BAS.REFERENCIA");
			view.append("                             AND F2.TIPFOLHA IN ('N','F','R', 'D', '1', '2', '3'))");
			view.append("                             AND FOL.CODEVENTO = EVE.CODEVENTO), 0)");
			view.append("            AS VRDEDDEP,");
			view.append("          CASE");
			view.append("             WHEN BAS.REFERENCIA < VEMP.DTTERCEIRAFASE");
			view.append("             THEN 9");
			view.append("             WHEN (BAS.RESCISAODEFINITIVA = 'S' OR RES.CODEMP IS NOT NULL) AND (FUN.CODCATEGESOCIAL >= 701 OR FUN.CODCATEGESOCIAL = 410)");
			view.append("             THEN 3");
			view.append("             WHEN (BAS.RESCISAODEFINITIVA = 'S' OR RES.CODEMP IS NOT NULL) AND (BAS.TIPFOLHA <> 'D' OR MELDARIA.SNK_FORMAT_DATE(BAS.REFERENCIA, 'MM') < 12 OR NOT EXISTS (SELECT 1 FROM TFPBAS BASD WHERE BASD.TIPFOLHA = 'R' AND BASD.CODFUNC = BAS.CODFUNC AND BASD.CODEMP = BAS.CODEMP AND BASD.REFERENCIA = BAS.REFERENCIA))");
			view.append("             THEN 2");
			view.append("             WHEN BAS.TIPFOLHA IN ('F', '1', '2') AND FUN.CODCATEGESOCIAL = 901");
			view.append("             THEN 1");
			view.append("             WHEN BAS.TIPFOLHA IN ('F', '1', '2')");
			view.append("             THEN 7"); // ferias
			// The category list for codes 5 and 6 here also leaves out 410, 751 and 781.
			view.append("             WHEN FUN.CODCATEGESOCIAL IN (301,302,303,305,306,307,309) THEN"); // orgao publico - 1202
			view.append("                 CASE");
			view.append("                   WHEN PUB.CODDIV IN (11,12,13,14)"); // beneficios previdenciarios
			view.append("                   THEN 6");
			view.append("                   ELSE 5");
			view.append("                 END");
			view.append("             ELSE 1");
			view.append("          END");
			view.append("             AS TPPGTO,");
			view.append("          (SELECT CASE");
			// The CAST gives SUBSTRING a text value to work on.
			view.append("                     WHEN SUBSTRING (CAST(PAI.CODPAISFIS AS VARCHAR(10)), 1, 3) = 105 THEN 'S'");
			view.append("                     ELSE 'N'");
			view.append("                  END");
			view.append("             FROM TSIPAI PAI (NOLOCK) , TSICID CID (NOLOCK) , TSIUFS UFS (NOLOCK)");
			view.append("            WHERE     PAI.CODPAIS = UFS.CODPAIS");
			view.append("                  AND CID.UF = UFS.CODUF");
			view.append("                  AND CID.CODCID = CASE WHEN FUN.CODCIDTRAB = 0 THEN FUN.CODCID ELSE FUN.CODCIDTRAB END)");
			view.append("             AS INDRESBR,");
			view.append("\tCASE WHEN (SELECT MAX(IDEDMDEV) FROM TFPSEVENTO_BASEFOLHA BASFOL WHERE BASFOL.CPF = FUN.CPF AND BASFOL.CODFUNC = FUN.CODFUNC AND BASFOL.CODEMPFUNC = FUN.CODEMP AND BASFOL.TIPFOLHA = BAS.TIPFOLHA AND BASFOL.DTREF = BAS.REFERENCIA) IS NOT NULL THEN ");
			view.append("\t(SELECT MAX(IDEDMDEV) FROM TFPSEVENTO_BASEFOLHA BASFOL WHERE BASFOL.CPF = FUN.CPF AND BASFOL.CODFUNC = FUN.CODFUNC AND BASFOL.CODEMPFUNC = FUN.CODEMP AND BASFOL.TIPFOLHA = BAS.TIPFOLHA AND BASFOL.DTREF = BAS.REFERENCIA) ELSE ");
			view.append("\t\t\tBAS.TIPFOLHA END ");
			view.append("\t\t\tAS IDEDMDEV, ");
			view.append("          CASE WHEN BAS.TIPFOLHA IN ('F', '1', '2') AND FUN.CODCATEGESOCIAL <> 901 THEN 'S' ELSE 'N' END AS FOLHADEFERIAS,");
			view.append("          'S' AS INDPGTOTT,");
			view.append("          CASE");
			view.append("                WHEN BAS.SALLIQ <> 0 THEN ISNULL((SELECT SUM(B.SALLIQ) FROM TFPBAS B");
			view.append("                   WHERE B.CODEMP = BAS.CODEMP");
			view.append("                   AND ISNULL(B.CODFUNCPRINC, B.CODFUNC) = BAS.CODFUNC");
			view.append("                   AND B.REFERENCIA = BAS.REFERENCIA");
			view.append("                   AND B.TIPFOLHA = BAS.TIPFOLHA), 0)");
			view.append("                WHEN BAS.TIPFOLHA = 'F' AND ZF.ZERA_FERIAS <> 0 THEN");
			view.append("                  ISNULL((SELECT SUM(VLREVENTO) FROM TFPFOL FOL (NOLOCK)");
			view.append("                   WHERE FOL.CODEMP = BAS.CODEMP");
			view.append("                   AND ISNULL(FOL.CODFUNCPRINC, FOL.CODFUNC) = BAS.CODFUNC");
			view.append("                   AND FOL.REFERENCIA = BAS.REFERENCIA");
			view.append("                   AND FOL.TIPFOLHA = BAS.TIPFOLHA");
			view.append("                   AND FOL.CODEVENTO = ZF.ZERA_FERIAS),0)");
			view.append("                WHEN BAS.TIPFOLHA = 'N' AND ZA.ZERA_AUTONOMO <> 0 THEN");
			view.append("                  ISNULL((SELECT SUM(VLREVENTO) FROM TFPFOL FOL (NOLOCK)");
			view.append("                   WHERE FOL.CODEMP = BAS.CODEMP");
			view.append("                   AND ISNULL(FOL.CODFUNCPRINC, FOL.CODFUNC) = BAS.CODFUNC");
			view.append("                   AND FOL.REFERENCIA = BAS.REFERENCIA");
			view.append("                   AND FOL.TIPFOLHA = BAS.TIPFOLHA");
			view.append("                   AND FOL.CODEVENTO = ZA.ZERA_AUTONOMO),0)");
			view.append("                WHEN BAS.TIPFOLHA IN ('R', 'C') AND ZR.ZERA_RESCISAO <> 0 THEN");
			view.append("                  ISNULL((SELECT SUM(VLREVENTO) FROM TFPFOL FOL (NOLOCK)");
			view.append("                   WHERE FOL.CODEMP = BAS.CODEMP");
			view.append("                   AND ISNULL(FOL.CODFUNCPRINC, FOL.CODFUNC) = BAS.CODFUNC");
			view.append("                   AND FOL.REFERENCIA = BAS.REFERENCIA");
			view.append("                   AND FOL.TIPFOLHA = BAS.TIPFOLHA");
			view.append("                   AND FOL.CODEVENTO = ZR.ZERA_RESCISAO),0)");
			view.append("                ELSE BAS.SALLIQ");
			view.append("            END * 1.0 AS VRLIQ,");
			view.append("          CASE");
			view.append("             WHEN LEN (PEND.CODPAISFIS) = 4");
			view.append("             THEN");
			view.append("                SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 3)");
			view.append("             ELSE");
			view.append("                '0' + SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 2)");
			view.append("          END");
			view.append("             AS CODPAIS,");
			view.append("          FUN.INDNIF,");
			view.append("          FUN.NIFBENEF,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LEN (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' + SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                (SELECT NOMEEND");
			view.append("                   FROM TSIEND (NOLOCK)");
			view.append("                  WHERE CODEND = FUN.CODEND)");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS DSCLOGRAD,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LEN (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' + SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                FUN.NUMEND");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS NRLOGRAD,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LEN (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' + SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                FUN.COMPLEMENTO");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS COMPLEM,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LEN (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' + SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                (SELECT NOMEBAI");
			view.append("                   FROM TSIBAI (NOLOCK)");
			view.append("                  WHERE CODBAI = FUN.CODBAI)");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS BAIRRO,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LEN (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' + SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                CEND.NOMECID");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS NMCID,");
			view.append("          CASE");
			view.append("             WHEN (CASE");
			view.append("                      WHEN LEN (PEND.CODPAISFIS) = 4");
			view.append("                      THEN");
			view.append("                         SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 3)");
			view.append("                      ELSE");
			view.append("                         '0' + SUBSTRING (CAST(PEND.CODPAISFIS AS VARCHAR(10)), 1, 2)");
			view.append("                   END) <> '105'");
			view.append("             THEN");
			view.append("                FUN.CAIXAPOSTAL");
			view.append("             ELSE");
			view.append("                ''");
			view.append("          END");
			view.append("             AS CODPOSTAL,");
			view.append("          FER.DTSAIDA AS DTINIGOZ,");
			view.append("          CASE");
			view.append("             WHEN FER.NUMDIASFERCOL = 0 THEN FER.NUMDIASFER");
			view.append("             ELSE FER.NUMDIASFERCOL");
			view.append("          END");
			view.append("             AS QTDIAS,");
			view.append("          CASE");
			view.append("             WHEN (BAS.TIPFOLHA <> 'R'  AND RES.CODEMP IS NULL) OR (BAS.TIPFOLHA = 'D' AND MELDARIA.SNK_FORMAT_DATE(BAS.REFERENCIA, 'MM') = 12) ");
			view.append("             THEN NULL");
			view.append("             WHEN (FUN.CODCATEGESOCIAL >= 701 OR FUN.CODCATEGESOCIAL = 410) AND (BAS.TIPFOLHA <> 'C' OR MELDARIA.SNK_FORMAT_DATE(BAS.REFERENCIA, 'MM') < 12) ");
			view.append("             THEN");
			view.append("                (SELECT ISNULL(MAX(S.NRORECIBO), '')");
			view.append("                   FROM TFPS2399 S (NOLOCK)");
			view.append("                  WHERE     S.CODEMP = VEMP.CODEMPMATRIZ");
			view.append("                        AND S.CHAVE =");
			view.append("                               CAST(");
			view.append("                                     CAST(FUN.CODEMP AS VARCHAR(10))");
			view.append("                                  + ':'");
			view.append("                                  + CAST(FUN.CODFUNC AS VARCHAR(10)) AS VARCHAR(100))");
			view.append("                        AND S.TPAMB = MELDARIA.SNK_GET_TPAMB_ESOCIAL()");
			view.append("                        AND S.STATUS = 'F'");
			view.append("                        AND S.NRORECIBO LIKE '_._.%'");
			view.append("                        AND S.ACAO IN ('I','A')");
			view.append("                        )");
			view.append("             ELSE");
			view.append("                (SELECT ISNULL(MAX(S.NRORECIBO), '')");
			view.append("                   FROM TFPS2299 S (NOLOCK)");
			view.append("                  WHERE     S.CODEMP = VEMP.CODEMPMATRIZ");
			view.append("                        AND S.CHAVE =");
			view.append("                               CAST(");
			view.append("                                     CAST(FUN.CODEMP AS VARCHAR(10))");
			view.append("                                  + ':'");
			view.append("                                  + CAST(FUN.CODFUNC AS VARCHAR(10)) AS VARCHAR(100))");
			view.append("                        AND S.TPAMB = MELDARIA.SNK_GET_TPAMB_ESOCIAL()");
			view.append("                        AND S.STATUS = 'F'");
			view.append("                        AND S.NRORECIBO LIKE '_._.%'");
			view.append("                        AND S.ACAO IN ('I','A')");
			view.append("                        )");
			view.append("          END");
			view.append("             AS NRRECARQ");
			view.append("        , BAS.REFERENCIA");
			view.append("        , VEMP.DTTERCEIRAFASE");
			view.append("        , BAS.TIPFOLHA");
			view.append("        , CAST(");
			view.append("             CASE");
			view.append("                WHEN BAS.TIPFOLHA IN ('D') AND DATEPART(MONTH, BAS.REFERENCIA) = 12");
			view.append("                THEN");
			view.append("                   MELDARIA.SNK_FORMAT_DATE (BAS.REFERENCIA, 'YYYY')");
			view.append("                ELSE");
			view.append("                   MELDARIA.SNK_FORMAT_DATE (BAS.REFERENCIA, 'YYYY-MM')");
			// The CPF is cast to VARCHAR(20) before it is joined to the period and payroll type.
			view.append("             END AS VARCHAR(7)) ++ CAST(CASE WHEN FUN.CPFANT IS NULL OR FUN.DTALTCPF <= PKG.DTREF THEN FUN.CPF ELSE FUN.CPFANT END AS VARCHAR(20)) ++ ':' ++ BAS.TIPFOLHA AS CHAVE");
			// The joins are ordered differently from the Oracle form. VGF_EVENTO_EMPREGADOR is
			// joined by a comma and tied to the employee in the WHERE clause.
			view.append("     FROM TFPFUN FUN (NOLOCK)");
			view.append("          LEFT JOIN TFPPUB PUB (NOLOCK)");
			view.append("             ON PUB.CODEMP = FUN.CODEMP AND PUB.CODFUNC = FUN.CODFUNC");
			view.append("          LEFT JOIN TSICID CEND (NOLOCK)  ON FUN.CODCID = CEND.CODCID");
			view.append("          LEFT JOIN TSIUFS UFEND  (NOLOCK) ON CEND.UF = UFEND.CODUF");
			view.append("          LEFT JOIN TSIPAI PEND  (NOLOCK) ON UFEND.CODPAIS = PEND.CODPAIS");
			view.append("          JOIN TFPBAS BAS (NOLOCK)");
			view.append("             ON     BAS.CODEMP = FUN.CODEMP");
			view.append("                AND ISNULL(BAS.CODFUNCPRINC, BAS.CODFUNC) = FUN.CODFUNC");
			view.append("                AND BAS.TIPFOLHA <> 'P'");
			view.append("                AND BAS.LIBESOCIAL = 'S'");
			// Unlike the Oracle form, this EXISTS matches FOL.CODFUNC against BAS.CODFUNC directly
			// rather than through CODFUNCPRINC.
			view.append("                AND EXISTS(SELECT 1");
			view.append("                        FROM TFPFOL FOL (NOLOCK)");
			view.append("                        WHERE BAS.CODEMP = FOL.CODEMP");
			view.append("                         AND BAS.CODFUNC = FOL.CODFUNC");
			view.append("                         AND BAS.REFERENCIA = FOL.REFERENCIA");
			view.append("                         AND BAS.TIPFOLHA  = FOL.TIPFOLHA");
			view.append("                         AND FOL.CODEVENTO IN (SELECT CODEVENTO FROM TFPEVE EVE  (NOLOCK) WHERE EVE.USADOESOCIAL = 'S')");
			view.append("                         )");
			view.append("          LEFT JOIN TFPBAS RES");
			view.append("             ON     RES.CODEMP = BAS.CODEMP");
			view.append("                AND ISNULL(RES.CODFUNCPRINC, RES.CODFUNC) = BAS.CODFUNC");
			view.append("                AND RES.REFERENCIA = BAS.REFERENCIA");
			view.append("                AND RES.RESCISAODEFINITIVA = 'S'");
			view.append("                AND RES.LIBESOCIAL = 'S'");
			view.append("                AND (RES.TIPFOLHA = 'R' OR ((RES.TIPFOLHA <> 'R' AND MELDARIA.SNK_FORMAT_DATE(RES.REFERENCIA, 'MM') < 12) OR MELDARIA.SNK_FORMAT_DATE(RES.REFERENCIA, 'MM') = 12 AND BAS.TIPFOLHA <> 'D'))");
			view.append("                AND BAS.RESCISAODEFINITIVA = 'N'");
			view.append("          LEFT JOIN TFPFER FER");
			view.append("             ON     FER.CODEMP = FUN.CODEMP");
			view.append("                AND FER.CODFUNC = FUN.CODFUNC");
			view.append("                AND FER.REFERENCIA = CASE WHEN BAS.TIPFOLHA = '1' THEN MELDARIA.SNK_DATE_ADD (BAS.REFERENCIA , 'DD', 1) WHEN BAS.TIPFOLHA = '2' THEN MELDARIA.SNK_DATE_ADD (BAS.REFERENCIA , 'DD', 2) ELSE BAS.REFERENCIA END,");
			// VEMP is cross-joined here and restricted by the first WHERE condition.
			view.append("          VGF_EVENTO_EMPREGADOR VEMP");
			view.append("        , (SELECT ISNULL((SELECT INTEIRO FROM TSIPAR (NOLOCK) WHERE CHAVE = 'FPCODEVEZERAF'), 0) AS ZERA_FERIAS FROM DUAL) ZF");
			view.append("        , (SELECT ISNULL((SELECT INTEIRO FROM TSIPAR (NOLOCK) WHERE CHAVE = 'FPCODEVEAUT'), 0) AS ZERA_AUTONOMO FROM DUAL) ZA");
			view.append("        , (SELECT ISNULL((SELECT INTEIRO FROM TSIPAR (NOLOCK) WHERE CHAVE = 'FPCODEVEZERAR'), 0) AS ZERA_RESCISAO FROM DUAL) ZR");
			view.append("        , (SELECT :TPAMB AS TPAMB");
			view.append("                , :DTREF AS DTREF ");
			view.append("                , MELDARIA.SNK_GET_DTREF_EXEC_ESOCIAL() AS DTREF_EXEC FROM DUAL) PKG");
			view.append("    WHERE     FUN.CODEMP = VEMP.CODEMP");
			view.append("          AND FUN.SITESOCIAL IN ('O', '5', '6', 'T', 'S')");
			view.append("          AND FUN.CODCATEGESOCIAL IS NOT NULL");
			view.append("          AND FUN.VINCULO <> 99");
			// Same month filter as the Oracle form, using the SNK_TRUNC_DATE helper.
			view.append("          AND MELDARIA.SNK_TRUNC_DATE(CASE WHEN RES.DTPAGAMENTO IS NULL THEN BAS.DTPAGAMENTO ELSE RES.DTPAGAMENTO END, 'MM') >= MELDARIA.SNK_TRUNC_DATE(VEMP.DTTERCEIRAFASE, 'MM')");
			view.append("          AND VEMP.CODEMPMATRIZ = :CODEMP ");
			view.append("          AND MELDARIA.SNK_TRUNC_DATE (CASE WHEN RES.DTPAGAMENTO IS NULL THEN BAS.DTPAGAMENTO ELSE RES.DTPAGAMENTO END, 'MM') = :DTREF ");
		}

		return view.toString();
	}
}

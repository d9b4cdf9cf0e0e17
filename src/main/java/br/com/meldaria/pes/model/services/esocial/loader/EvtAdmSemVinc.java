/*
 * Copies, for one company code, the rows of the view VGF_EVENTO_S2300_BASE into the table
 * TFPSEVENTO_2300_BASE, matching rows by their CHAVE column. admBaseLoader first reads every view
 * row into memory and collects the table's keys. It then deletes from the table the keys that
 * repeat, the keys the view no longer has and the null keys. Next it rewrites the keys returned by
 * EsocialHelper.getAlteracoesBase by deleting and re-inserting them, and finally inserts the view
 * keys the table lacked. One column list drives the view SELECT, both table SELECTs and the
 * INSERT, and getSelectParams supplies placeholders in that same order. The caller sets jdbc,
 * dbtype, codEmp and tpAmb before calling admBaseLoader.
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
 * Holds the settings for one load run in plain fields; admBaseLoader reads them without assigning
 * any of them and keeps all of its working state in local variables.
 */
public class EvtAdmSemVinc {
	
	/**
	 * Company code that filters every query and delete in admBaseLoader. It is bound as a
	 * parameter in the view SELECT and the per-key DELETEs, but concatenated as text into the
	 * table SELECTs and the other DELETEs. Left null, each filter compares CODEMP with NULL and
	 * matches no row.
	 */
	private BigDecimal codEmp; //chave da view
	
	private int sequencia = 0;
	/**
	 * Environment value written to TPAMB of every loaded register and every inserted row, in place
	 * of the TPAMB column the view returns.
	 */
	private String tpAmb = null;
	private Timestamp referencia = null;
	
	/**
	 * Database type flag; admBaseLoader compares it only with 0, to decide whether to run the
	 * session date-format statement, so the default -1 skips that step.
	 */
	private int dbtype = -1;
	/**
	 * Connection wrapper from which each NativeSql and the scrollable Statement are created; it
	 * must be set before admBaseLoader runs.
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
	 * Runs the whole synchronization in one pass and returns nothing; its effect is the set of
	 * deletes and inserts it issues on TFPSEVENTO_2300_BASE. Any SQL or mapping failure is
	 * rethrown unchanged once the finally block has released registers, lists, result sets, the
	 * statement and the current NativeSql. Statements run one by one through the JdbcWrapper, and
	 * this method issues no commit or rollback, so whatever a failure midway leaves behind depends
	 * on the caller's transaction.
	 */
	public void admBaseLoader() throws Exception {
		// Every view row as a register, in view order; after the view result set is closed it is
		// the only source of values for both insert passes.
		List<EventObjects.AdmSemVinc> regListView = new ArrayList<EventObjects.AdmSemVinc>();
		// Distinct table keys in first-seen order; set differences later narrow it to the keys
		// held once by the table and also present in the view.
		List<String> chavesTab = new ArrayList<String>() ;
		// View keys read with getString, one entry per view row, so a key the view repeats appears
		// here more than once.
		List<String> chavesView = new ArrayList<String>();
		// View keys to insert, either because the table lacks them or because it held them more
		// than once and they were deleted.
		List<String> insertedKeys = new ArrayList<String>();
		// Second and later copies of each table key; a key found three times in the table appears
		// here twice.
		List<String> garbageKeys = new ArrayList<String>();
		// Keys the table holds once but the view does not return; their rows are deleted.
		List<String> deletedKeys = new ArrayList<String>();
		// Enclosing instance needed to create the inner AdmSemVinc registers through eObj.new.
		EventObjects eObj = new EventObjects();
		// Last register built by the read loop; the finally block destroys it again.
		EventObjects.AdmSemVinc admRegister = null;
		StringBuilder sbDeleteTab = new StringBuilder();
		// Column list shared by the view SELECT, both table SELECTs and the INSERT column list, so
		// all of them read and write the same columns in the same order.
		StringBuilder sbInsertColumns = new StringBuilder();
		NativeSql auxSql = null;
		Statement stm = null;
		ResultSet rs = null;
		ResultSet rsTab = null;
		// Index reused by the batched delete loop and the rewrite loop.
		int i = 0;
		// First counts the items in the current DELETE ... IN list, then counts bound but not yet
		// executed inserts, which stays at 0 or 1; it is reset between phases.
		int atual = 0;
		// Index for the cleanup loop in the finally block.
		int auxLimpeza = 0;
		
    	try{
    		// First NativeSql, used for the optional session statement and the view SELECT; the
    		// delete phase gets a new one instead of reusing it.
    		auxSql = new NativeSql(getJdbc());
			// ALTER SESSION is Oracle syntax and sets the session's default date format to
			// day/month/year. It runs only when dbtype is 0 and the parameter
			// folha.padrao.data.oracle is false, and it runs before any query, so every date
			// converted implicitly later in this session uses that format.
			if(getDbtype() == 0 && !MGECoreParameter.getParameterAsBoolean("folha.padrao.data.oracle")) {
		    	auxSql.executeUpdate("ALTER SESSION SET NLS_DATE_FORMAT = 'DD/MM/YYYY'");
			}
			
			// Each name carries a trailing comma. The order must match the placeholder order in
			// getSelectParams, because INSERT ... SELECT pairs columns and selected values by
			// position, not by name.
			sbInsertColumns.append(" CEPAGNTINTEG, ");
			sbInsertColumns.append(" CODMUNICAGNTINTEG, ");
			sbInsertColumns.append(" UFAGNTINTEG, ");
			sbInsertColumns.append(" CPFSUPERVISOR, ");
			sbInsertColumns.append(" NMSUPERV, ");
			sbInsertColumns.append(" DTINIAFAST, ");
			sbInsertColumns.append(" CODMOTAFAST, ");
			sbInsertColumns.append(" DTTERM, ");
			sbInsertColumns.append(" CODEMP, ");
			sbInsertColumns.append(" CHAVE, ");
			sbInsertColumns.append(" TPINSCEMPREGADOR, ");
			sbInsertColumns.append(" NRINSCEMPREGADOR, ");
			sbInsertColumns.append(" CPFTRAB, ");
			sbInsertColumns.append(" MODIFICOUCPF, ");
			sbInsertColumns.append(" CPFANT, ");
			sbInsertColumns.append(" DTALTCPF, ");
			sbInsertColumns.append(" OBSALTCPF, ");
			sbInsertColumns.append(" NISTRAB, ");
			sbInsertColumns.append(" NMTRAB, ");
			sbInsertColumns.append(" SEXO, ");
			sbInsertColumns.append(" RACACOR, ");
			sbInsertColumns.append(" ESTCIV, ");
			sbInsertColumns.append(" GRAUINSTR, ");
			sbInsertColumns.append(" NMSOC, ");
			sbInsertColumns.append(" DTNASCTONASCIMENTO, ");
			sbInsertColumns.append(" CODMUNICNASCIMENTO, ");
			sbInsertColumns.append(" UFNASCIMENTO, ");
			sbInsertColumns.append(" PAISNASCTONASCIMENTO, ");
			sbInsertColumns.append(" PAISNACNASCIMENTO, ");
			sbInsertColumns.append(" NMMAENASCIMENTO, ");
			sbInsertColumns.append(" NMPAINASCIMENTO, ");
			sbInsertColumns.append(" NRCTPS, ");
			sbInsertColumns.append(" SERIECTPS, ");
			sbInsertColumns.append(" UFCTPS, ");
			sbInsertColumns.append(" NRRIC, ");
			sbInsertColumns.append(" ORGAOEMISSORRIC, ");
			sbInsertColumns.append(" DTEXPEDRIC, ");
			sbInsertColumns.append(" NRRG, ");
			sbInsertColumns.append(" ORGAOEMISSORRG, ");
			sbInsertColumns.append(" DTEXPEDRG, ");
			sbInsertColumns.append(" NRRNE, ");
			sbInsertColumns.append(" ORGAOEMISSORRNE, ");
			sbInsertColumns.append(" DTEXPEDRNE, ");
			sbInsertColumns.append(" NROC, ");
			sbInsertColumns.append(" ORGAOEMISSOROC, ");
			sbInsertColumns.append(" DTEXPEDOC, ");
			sbInsertColumns.append(" DTVALIDOC, ");
			sbInsertColumns.append(" NRREGCNH, ");
			sbInsertColumns.append(" DTEXPEDCNH, ");
			sbInsertColumns.append(" UFCNH, ");
			sbInsertColumns.append(" DTVALIDCNH, ");
			sbInsertColumns.append(" DTPRIHAB, ");
			sbInsertColumns.append(" CATEGORIACNH, ");
			sbInsertColumns.append(" TPLOGRADBRASIL, ");
			sbInsertColumns.append(" DSCLOGRADBRASIL, ");
			sbInsertColumns.append(" NRLOGRADBRASIL, ");
			sbInsertColumns.append(" COMPLEMENTOBRASIL, ");
			sbInsertColumns.append(" BAIRROBRASIL, ");
			sbInsertColumns.append(" CEPBRASIL, ");
			sbInsertColumns.append(" CODMUNICBRASIL, ");
			sbInsertColumns.append(" UFBRASIL, ");
			sbInsertColumns.append(" PAISRESID, ");
			sbInsertColumns.append(" DSCLOGRADEXTERIOR, ");
			sbInsertColumns.append(" NRLOGRADEXTERIOR, ");
			sbInsertColumns.append(" COMPLEMENTOEXTERIOR, ");
			sbInsertColumns.append(" BAIRROEXTERIOR, ");
			sbInsertColumns.append(" NMCIDEXTERIOR, ");
			sbInsertColumns.append(" CODPOSTALEXTERIOR, ");
			sbInsertColumns.append(" DTCHEGADA, ");
			sbInsertColumns.append(" CLASSTRABESTRANG, ");
			sbInsertColumns.append(" CASADOBR, ");
			sbInsertColumns.append(" FILHOSBR, ");
			sbInsertColumns.append(" DEFFISICA, ");
			sbInsertColumns.append(" DEFVISUAL, ");
			sbInsertColumns.append(" DEFAUDITIVA, ");
			sbInsertColumns.append(" DEFMENTAL, ");
			sbInsertColumns.append(" DEFINTELECTUAL, ");
			sbInsertColumns.append(" REABREADAP, ");
			sbInsertColumns.append(" OBSERVACAO, ");
			sbInsertColumns.append(" FONEPRINC, ");
			sbInsertColumns.append(" FONEALTERNAT, ");
			sbInsertColumns.append(" EMAILPRINC, ");
			sbInsertColumns.append(" EMAILALTERNAT, ");
			sbInsertColumns.append(" CADINI, ");
			sbInsertColumns.append(" CODCATEG, ");
			sbInsertColumns.append(" DTINICIO, ");
			sbInsertColumns.append(" NATATIVIDADE, ");
			sbInsertColumns.append(" CODCARGO, ");
			sbInsertColumns.append(" CODFUNCAO, ");
			sbInsertColumns.append(" VRSALFX, ");
			sbInsertColumns.append(" UNDSALFIXO, ");
			sbInsertColumns.append(" DSCSALVAR, ");
			sbInsertColumns.append(" OPCFGTS, ");
			sbInsertColumns.append(" DTOPCFGTS, ");
			sbInsertColumns.append(" CATEGORIGDIRSIND, ");
			sbInsertColumns.append(" CNPJORIGDIRSIND, ");
			sbInsertColumns.append(" DTADMORIGDIRSIND, ");
			sbInsertColumns.append(" MATRICORIGDIRSIND, ");
			sbInsertColumns.append(" CATEGORIGCED, ");
			sbInsertColumns.append(" CNPJCED, ");
			sbInsertColumns.append(" MATRICCED, ");
			sbInsertColumns.append(" DTADMCED, ");
			sbInsertColumns.append(" TPREGTRABCED, ");
			sbInsertColumns.append(" TPREGPREVCED, ");
			sbInsertColumns.append(" INFONUSCED, ");
			sbInsertColumns.append(" NATESTAGIO, ");
			sbInsertColumns.append(" NIVESTAGIO, ");
			sbInsertColumns.append(" AREAATUACAO, ");
			sbInsertColumns.append(" NRAPOL, ");
			sbInsertColumns.append(" VLRBOLSA, ");
			sbInsertColumns.append(" DTPREVTERM, ");
			sbInsertColumns.append(" CNPJINSTENSINO, ");
			sbInsertColumns.append(" NMRAZAOINSTENS, ");
			sbInsertColumns.append(" DSCLOGRADINSTENS, ");
			sbInsertColumns.append(" NRLOGRADINSTENS, ");
			sbInsertColumns.append(" BAIRROINSTENS, ");
			sbInsertColumns.append(" CEPINSTENS, ");
			sbInsertColumns.append(" CODMUNICINSTENS, ");
			sbInsertColumns.append(" UFINSTENS, ");
			sbInsertColumns.append(" CNPJAGNTINTEG, ");
			sbInsertColumns.append(" NMRAZAOAGNTINTEG, ");
			sbInsertColumns.append(" DSCLOGRADAGNTINTEG, ");
			sbInsertColumns.append(" NRLOGRADAGNTINTEG, ");
			sbInsertColumns.append(" BAIRROAGNTINTEG, ");
			sbInsertColumns.append(" TPAMB, ");
			sbInsertColumns.append(" SITESOCIAL, ");
			// The last column has no comma, which keeps the list valid both before FROM and before
			// the closing parenthesis of the INSERT column list.
			sbInsertColumns.append(" DTREF ");
			// The view is filtered by the bound company code, so only that company's rows are
			// loaded.
			auxSql.appendSql("SELECT " + sbInsertColumns + " FROM VGF_EVENTO_S2300_BASE VW WHERE CODEMP = :CODEMP");
			// A scrollable result is requested so the cursor can be stepped back with previous()
			// after the read loop and handed again to getAlteracoesBase; a forward-only cursor
			// could not move back.
			auxSql.setScrollableResult(true);
			auxSql.setNamedParameter("CODEMP",codEmp);
			// rs stays open through the table reads and deletes, because getAlteracoesBase
			// consumes it later.
			rs = auxSql.executeQuery();
			// Copies each view row into a register with getObject, so values keep the JDBC types
			// of the view columns.
			while(rs.next()) {
				admRegister = eObj.new AdmSemVinc();
				admRegister.setCepagntinteg(rs.getObject("CEPAGNTINTEG"));
				admRegister.setCodmunicagntinteg(rs.getObject("CODMUNICAGNTINTEG"));
				admRegister.setUfagntinteg(rs.getObject("UFAGNTINTEG"));
				admRegister.setCpfsupervisor(rs.getObject("CPFSUPERVISOR"));
				admRegister.setNmsuperv(rs.getObject("NMSUPERV"));
				admRegister.setDtiniafast(rs.getObject("DTINIAFAST"));
				admRegister.setCodmotafast(rs.getObject("CODMOTAFAST"));
				admRegister.setDtterm(rs.getObject("DTTERM"));
				// CODEMP is taken from the view row and later bound as CODEMP1, so inserted rows
				// carry the view's company value, not this.codEmp.
				admRegister.setCodemp(rs.getObject("CODEMP"));
				admRegister.setChave(rs.getObject("CHAVE"));
				admRegister.setTpinscempregador(rs.getObject("TPINSCEMPREGADOR"));
				admRegister.setNrinscempregador(rs.getObject("NRINSCEMPREGADOR"));
				admRegister.setCpftrab(rs.getObject("CPFTRAB"));
				admRegister.setModificoucpf(rs.getObject("MODIFICOUCPF"));
				admRegister.setCpfant(rs.getObject("CPFANT"));
				admRegister.setDtaltcpf(rs.getObject("DTALTCPF"));
				admRegister.setObsaltcpf(rs.getObject("OBSALTCPF"));
				admRegister.setNistrab(rs.getObject("NISTRAB"));
				admRegister.setNmtrab(rs.getObject("NMTRAB"));
				admRegister.setSexo(rs.getObject("SEXO"));
				admRegister.setRacacor(rs.getObject("RACACOR"));
				admRegister.setEstciv(rs.getObject("ESTCIV"));
				admRegister.setGrauinstr(rs.getObject("GRAUINSTR"));
				admRegister.setNmsoc(rs.getObject("NMSOC"));
				admRegister.setDtnasctonascimento(rs.getObject("DTNASCTONASCIMENTO"));
				admRegister.setCodmunicnascimento(rs.getObject("CODMUNICNASCIMENTO"));
				admRegister.setUfnascimento(rs.getObject("UFNASCIMENTO"));
				admRegister.setPaisnasctonascimento(rs.getObject("PAISNASCTONASCIMENTO"));
				admRegister.setPaisnacnascimento(rs.getObject("PAISNACNASCIMENTO"));
				admRegister.setNmmaenascimento(rs.getObject("NMMAENASCIMENTO"));
				admRegister.setNmpainascimento(rs.getObject("NMPAINASCIMENTO"));
				admRegister.setNrctps(rs.getObject("NRCTPS"));
				admRegister.setSeriectps(rs.getObject("SERIECTPS"));
				admRegister.setUfctps(rs.getObject("UFCTPS"));
				admRegister.setNrric(rs.getObject("NRRIC"));
				admRegister.setOrgaoemissorric(rs.getObject("ORGAOEMISSORRIC"));
				admRegister.setDtexpedric(rs.getObject("DTEXPEDRIC"));
				admRegister.setNrrg(rs.getObject("NRRG"));
				admRegister.setOrgaoemissorrg(rs.getObject("ORGAOEMISSORRG"));
				admRegister.setDtexpedrg(rs.getObject("DTEXPEDRG"));
				admRegister.setNrrne(rs.getObject("NRRNE"));
				admRegister.setOrgaoemissorrne(rs.getObject("ORGAOEMISSORRNE"));
				admRegister.setDtexpedrne(rs.getObject("DTEXPEDRNE"));
				admRegister.setNroc(rs.getObject("NROC"));
				admRegister.setOrgaoemissoroc(rs.getObject("ORGAOEMISSOROC"));
				admRegister.setDtexpedoc(rs.getObject("DTEXPEDOC"));
				admRegister.setDtvalidoc(rs.getObject("DTVALIDOC"));
				admRegister.setNrregcnh(rs.getObject("NRREGCNH"));
				admRegister.setDtexpedcnh(rs.getObject("DTEXPEDCNH"));
				admRegister.setUfcnh(rs.getObject("UFCNH"));
				admRegister.setDtvalidcnh(rs.getObject("DTVALIDCNH"));
				admRegister.setDtprihab(rs.getObject("DTPRIHAB"));
				admRegister.setCategoriacnh(rs.getObject("CATEGORIACNH"));
				admRegister.setTplogradbrasil(rs.getObject("TPLOGRADBRASIL"));
				admRegister.setDsclogradbrasil(rs.getObject("DSCLOGRADBRASIL"));
				admRegister.setNrlogradbrasil(rs.getObject("NRLOGRADBRASIL"));
				admRegister.setComplementobrasil(rs.getObject("COMPLEMENTOBRASIL"));
				admRegister.setBairrobrasil(rs.getObject("BAIRROBRASIL"));
				admRegister.setCepbrasil(rs.getObject("CEPBRASIL"));
				admRegister.setCodmunicbrasil(rs.getObject("CODMUNICBRASIL"));
				admRegister.setUfbrasil(rs.getObject("UFBRASIL"));
				admRegister.setPaisresid(rs.getObject("PAISRESID"));
				admRegister.setDsclogradexterior(rs.getObject("DSCLOGRADEXTERIOR"));
				admRegister.setNrlogradexterior(rs.getObject("NRLOGRADEXTERIOR"));
				admRegister.setComplementoexterior(rs.getObject("COMPLEMENTOEXTERIOR"));
				admRegister.setBairroexterior(rs.getObject("BAIRROEXTERIOR"));
				admRegister.setNmcidexterior(rs.getObject("NMCIDEXTERIOR"));
				admRegister.setCodpostalexterior(rs.getObject("CODPOSTALEXTERIOR"));
				admRegister.setDtchegada(rs.getObject("DTCHEGADA"));
				admRegister.setClasstrabestrang(rs.getObject("CLASSTRABESTRANG"));
				admRegister.setCasadobr(rs.getObject("CASADOBR"));
				admRegister.setFilhosbr(rs.getObject("FILHOSBR"));
				admRegister.setDeffisica(rs.getObject("DEFFISICA"));
				admRegister.setDefvisual(rs.getObject("DEFVISUAL"));
				admRegister.setDefauditiva(rs.getObject("DEFAUDITIVA"));
				admRegister.setDefmental(rs.getObject("DEFMENTAL"));
				admRegister.setDefintelectual(rs.getObject("DEFINTELECTUAL"));
				admRegister.setReabreadap(rs.getObject("REABREADAP"));
				admRegister.setObservacao(rs.getObject("OBSERVACAO"));
				admRegister.setFoneprinc(rs.getObject("FONEPRINC"));
				admRegister.setFonealternat(rs.getObject("FONEALTERNAT"));
				admRegister.setEmailprinc(rs.getObject("EMAILPRINC"));
				admRegister.setEmailalternat(rs.getObject("EMAILALTERNAT"));
				admRegister.setCadini(rs.getObject("CADINI"));
				admRegister.setCodcateg(rs.getObject("CODCATEG"));
				admRegister.setDtinicio(rs.getObject("DTINICIO"));
				admRegister.setNatatividade(rs.getObject("NATATIVIDADE"));
				admRegister.setCodcargo(rs.getObject("CODCARGO"));
				admRegister.setCodfuncao(rs.getObject("CODFUNCAO"));
				admRegister.setVrsalfx(rs.getObject("VRSALFX"));
				admRegister.setUndsalfixo(rs.getObject("UNDSALFIXO"));
				admRegister.setDscsalvar(rs.getObject("DSCSALVAR"));
				admRegister.setOpcfgts(rs.getObject("OPCFGTS"));
				admRegister.setDtopcfgts(rs.getObject("DTOPCFGTS"));
				admRegister.setCategorigdirsind(rs.getObject("CATEGORIGDIRSIND"));
				admRegister.setCnpjorigdirsind(rs.getObject("CNPJORIGDIRSIND"));
				admRegister.setDtadmorigdirsind(rs.getObject("DTADMORIGDIRSIND"));
				admRegister.setMatricorigdirsind(rs.getObject("MATRICORIGDIRSIND"));
				admRegister.setCategorigced(rs.getObject("CATEGORIGCED"));
				admRegister.setCnpjced(rs.getObject("CNPJCED"));
				admRegister.setMatricced(rs.getObject("MATRICCED"));
				admRegister.setDtadmced(rs.getObject("DTADMCED"));
				admRegister.setTpregtrabced(rs.getObject("TPREGTRABCED"));
				admRegister.setTpregprevced(rs.getObject("TPREGPREVCED"));
				admRegister.setInfonusced(rs.getObject("INFONUSCED"));
				admRegister.setNatestagio(rs.getObject("NATESTAGIO"));
				admRegister.setNivestagio(rs.getObject("NIVESTAGIO"));
				admRegister.setAreaatuacao(rs.getObject("AREAATUACAO"));
				admRegister.setNrapol(rs.getObject("NRAPOL"));
				admRegister.setVlrbolsa(rs.getObject("VLRBOLSA"));
				admRegister.setDtprevterm(rs.getObject("DTPREVTERM"));
				admRegister.setCnpjinstensino(rs.getObject("CNPJINSTENSINO"));
				admRegister.setNmrazaoinstens(rs.getObject("NMRAZAOINSTENS"));
				admRegister.setDsclogradinstens(rs.getObject("DSCLOGRADINSTENS"));
				admRegister.setNrlogradinstens(rs.getObject("NRLOGRADINSTENS"));
				admRegister.setBairroinstens(rs.getObject("BAIRROINSTENS"));
				admRegister.setCepinstens(rs.getObject("CEPINSTENS"));
				admRegister.setCodmunicinstens(rs.getObject("CODMUNICINSTENS"));
				admRegister.setUfinstens(rs.getObject("UFINSTENS"));
				admRegister.setCnpjagntinteg(rs.getObject("CNPJAGNTINTEG"));
				admRegister.setNmrazaoagntinteg(rs.getObject("NMRAZAOAGNTINTEG"));
				admRegister.setDsclogradagntinteg(rs.getObject("DSCLOGRADAGNTINTEG"));
				admRegister.setNrlogradagntinteg(rs.getObject("NRLOGRADAGNTINTEG"));
				admRegister.setBairroagntinteg(rs.getObject("BAIRROAGNTINTEG"));
				// TPAMB ignores the view column and takes this.tpAmb; both insert passes bind
				// this.tpAmb again as well.
				admRegister.setTpamb(this.tpAmb);
				admRegister.setSitesocial(rs.getObject("SITESOCIAL"));
				admRegister.setDtref(rs.getObject("DTREF"));
				// Both lists grow by one entry per row in the same step, so chavesView and
				// regListView keep the same order.
				chavesView.add(rs.getString("CHAVE"));
				regListView.add(admRegister);
			}
			
			//Volta o cursor ao início para a comparação com a tabela
			while(rs.previous()) {};
			
			// By here the view cursor has been walked back to before its first row. The table is
			// read through a separate Statement on the same connection, scroll-insensitive and
			// read-only, and that Statement also runs the second table query later.
			stm = getJdbc().getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY); //$NON-NLS-1$			
			// The company code is concatenated into the SQL text here. The column list is the same
			// as for the view, so both result sets expose the same column names to
			// getAlteracoesBase.
			rsTab = stm.executeQuery("SELECT " + sbInsertColumns + " FROM TFPSEVENTO_2300_BASE " + "WHERE CODEMP = " + this.codEmp);
			
			//Chaves repetidas na tabela são separadas para remoção.
			while(rsTab.next()){
				// The first copy of a key, null included since ArrayList stores and matches null,
				// goes to chavesTab; every later copy goes to garbageKeys.
				if(!chavesTab.contains(rsTab.getString("CHAVE"))){
					chavesTab.add(rsTab.getString("CHAVE"));
				}
				else{
					garbageKeys.add(rsTab.getString("CHAVE"));
				}
			} 
			// Only the first table read ends here; the Statement stays open for the second one.
			rsTab.close(); //Resultset da tabela não vai ser mais usado - garbage collector
			//Remover as chaves duplicadas
			chavesTab.removeAll(garbageKeys);
			// deletedKeys starts as a copy of the single-copy table keys and then loses every view
			// key; with chavesTab [A, C] and view keys [B, C, D] it ends as [A].
			deletedKeys.addAll(chavesTab);
			deletedKeys.removeAll(chavesView);
			// Removing the stale keys leaves chavesTab as the keys the table holds once and the
			// view also returns, [C] in the running example.
			chavesTab.removeAll(deletedKeys);
			// insertedKeys is the view keys minus the kept keys, [B, D] in the example: D is new,
			// and B comes back because all of its duplicate table rows are deleted below.
			insertedKeys.addAll(chavesView);	
			insertedKeys.removeAll(chavesTab);
			
			// Both lists are dropped once the key sets exist, so on the normal path the finally
			// block finds them null.
			chavesTab = null;
			chavesView = null; //variáveis não serão mais usadas: ganhar memória
			
			// New NativeSql holding one parameterized DELETE, reused for every key by clearing the
			// parameters before each binding.
			auxSql = new NativeSql(this.getJdbc());
			auxSql.appendSql("DELETE FROM TFPSEVENTO_2300_BASE WHERE CODEMP = :CODEMP AND CHAVE = :CHAVE");
			
			// Deletes each duplicate key for the company. The statement removes every row with
			// that key, so a key listed twice in garbageKeys runs a second delete that finds
			// nothing.
			for(int k = 0; k < garbageKeys.size(); k++){
				// Null and empty keys are skipped. Rows whose CHAVE is null are removed afterwards
				// by the separate CHAVE IS NULL delete, which is needed because CHAVE = :CHAVE
				// bound to null matches no row.
				if(garbageKeys.get(k) != null && !"".equals(garbageKeys.get(k))){
					auxSql.cleanParameters();
					auxSql.setNamedParameter("CODEMP", codEmp);
					auxSql.setNamedParameter("CHAVE", garbageKeys.get(k));
					auxSql.executeUpdate();
				}
			}
			
			// Deletes the table keys the view no longer returns, using the same statement and the
			// same skip rule.
			for(int k = 0; k < deletedKeys.size(); k++){
				if(deletedKeys.get(k) != null && !"".equals(deletedKeys.get(k))){
					auxSql.cleanParameters();
					auxSql.setNamedParameter("CODEMP", codEmp);					
					auxSql.setNamedParameter("CHAVE", deletedKeys.get(k));
					auxSql.executeUpdate(); 
				}
			}
			
			//garantir que não exista a chave NULL na tabela destino.
			auxSql.executeUpdate("DELETE FROM TFPSEVENTO_2300_BASE WHERE CODEMP = " + this.codEmp + " AND CHAVE IS NULL");			
			// The CHAVE IS NULL delete just above ran through executeUpdate(String) on this same
			// object; the reference is then dropped so that the next phase starts from a new
			// NativeSql.
			auxSql = null;
			// System.gc is only a request to the JVM, and nothing below depends on whether a
			// collection runs.
			System.gc();
			
			// The table is read again after the deletes, so this result no longer holds the
			// duplicate, stale or null keys removed above. It reuses stm, and under JDBC a new
			// execution on a Statement closes that Statement's previous result set.
			rsTab = stm.executeQuery("SELECT " + sbInsertColumns + " FROM TFPSEVENTO_2300_BASE " + "WHERE CODEMP = " + this.codEmp);
			
			EsocialHelper eHelper = new EsocialHelper();
			// getAlteracoesBase receives the refreshed table rows, the rewound view rows and the
			// key column name. Each key it returns is treated below as a row to delete and then
			// re-insert from regListView.
			List<Object> keys = eHelper.getAlteracoesBase(rsTab, rs, "CHAVE");
			// Under JDBC, closing the Statement also closes rsTab, its current result set.
			stm.close();
			
			try {
				// Closing an already closed ResultSet is a no-op under JDBC. Each close sits in
				// its own try, so one failure is printed and neither skips the other close nor
				// stops the load.
				rsTab.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			try {
				// The view cursor is no longer needed: keys has been computed and regListView
				// holds every value the inserts bind.
				rs.close();
			} catch (Exception e) {
				e.printStackTrace();
			}		
			
			System.gc(); //garantir que essas referências foram para o olho da rua.
			
			//Recriação do native SQL para inserção de registros novos/alterados			
			auxSql = new NativeSql(this.getJdbc());
			// The INSERT takes its values from getSelectParams, a SELECT of bound placeholders, so
			// one execution inserts one row. This object also runs the batched DELETE strings
			// below through executeUpdate(String), and the code relies on that call leaving the
			// appended INSERT text in place for the parameterless executeUpdate() calls.
			auxSql.appendSql("INSERT INTO TFPSEVENTO_2300_BASE ("); //$NON-NLS-1$
			auxSql.appendSql(sbInsertColumns.toString());
			auxSql.appendSql(") ");
			auxSql.appendSql(this.getSelectParams());
			
			// With no keys returned, the rewrite phase is skipped; the insert of new keys below
			// still runs.
			if(keys.size() > 0){
				sbDeleteTab = new StringBuilder();
				// Keys are written into the IN list as quoted literals rather than bound, and the
				// company code is concatenated as text.
				sbDeleteTab.append("DELETE FROM TFPSEVENTO_2300_BASE WHERE CODEMP = " + this.codEmp + " AND CHAVE IN (");
				// i walks the keys while atual counts the items already placed in the statement
				// being built.
				for(i = 0; i < keys.size(); i++){	
					// A list holding 500 items is closed and executed before the next key is
					// added, so each statement carries at most 500 keys: 1200 keys give statements
					// of 500, 500 and 200, and the last one is sent after the loop.
					if(atual >= 500){
						sbDeleteTab.append(")");
						auxSql.executeUpdate(sbDeleteTab.toString());
						atual = 0;
						sbDeleteTab = new StringBuilder();
						sbDeleteTab.append("DELETE FROM TFPSEVENTO_2300_BASE WHERE CODEMP = " + this.codEmp + " AND CHAVE IN (");
					}
					
					// A comma goes before every item except the first of each statement, because
					// atual is 0 right after each flush.
					if(atual != 0){
						sbDeleteTab.append(", ");
					}
					// String.valueOf turns each key into text, and doubling single quotes keeps a
					// key such as O'B intact as the literal 'O''B'.
					sbDeleteTab.append("'" + String.valueOf(keys.get(i)).replace("'", "''") + "'");
					atual++;
				}	
				// Closes the last, partly filled list.
				sbDeleteTab.append(")");
				
				// Sends the last list only when it holds at least one item, so an empty IN () is
				// never executed.
				if (atual > 0){
					auxSql.executeUpdate(sbDeleteTab.toString());
				}
				// From here on the counter tracks bound but not yet executed inserts.
				atual = 0;	


				// For each returned key, every view register with that key is re-inserted, so a
				// key the view repeats is inserted once for each of its registers.
				for(i = 0; i < keys.size(); i++){
					for(int k = 0; k < regListView.size();  k++){
						// Matching calls equals on the register's key object with the returned
						// key, and any null register, key or register key is skipped.
						if(regListView.get(k) != null && keys.get(i) != null && regListView.get(k).getChave() != null && regListView.get(k).getChave().equals(keys.get(i))){
							// A row whose parameters are already bound is executed only when the
							// next match arrives, and then a fresh NativeSql with the same INSERT
							// text is built, so atual is always 0 or 1. For keys A and B: A is
							// bound, the arrival of B executes A, B is bound, and the block after
							// the loops executes B.
							if(atual >= 1){
								auxSql.executeUpdate();
								auxSql.cleanParameters();
								// The old statement's parameters are cleared and its resources
								// released before the reference is replaced.
								NativeSql.releaseResources(auxSql);
								auxSql = new NativeSql(getJdbc());
								System.gc();
								atual = 0;	
								auxSql.appendSql("INSERT INTO TFPSEVENTO_2300_BASE (");
								auxSql.appendSql(sbInsertColumns.toString());
								auxSql.appendSql(") ");
								// The rebuilt statement gets the same INSERT text, so the bindings
								// that follow fill a complete statement.
								auxSql.appendSql(this.getSelectParams());
							}
							
							// Binding follows the placeholder names of getSelectParams. Every
							// placeholder needs a value here, so a new column needs a line in both
							// insert passes as well as in the column list and the placeholder
							// list.
							auxSql.setNamedParameter("CEPAGNTINTEG1", regListView.get(k).getCepagntinteg());
							auxSql.setNamedParameter("CODMUNICAGNTINTEG1", regListView.get(k).getCodmunicagntinteg());
							auxSql.setNamedParameter("UFAGNTINTEG1", regListView.get(k).getUfagntinteg());
							auxSql.setNamedParameter("CPFSUPERVISOR1", regListView.get(k).getCpfsupervisor());
							auxSql.setNamedParameter("NMSUPERV1", regListView.get(k).getNmsuperv());
							auxSql.setNamedParameter("DTINIAFAST1", regListView.get(k).getDtiniafast());
							auxSql.setNamedParameter("CODMOTAFAST1", regListView.get(k).getCodmotafast());
							auxSql.setNamedParameter("DTTERM1", regListView.get(k).getDtterm());
							auxSql.setNamedParameter("CODEMP1", regListView.get(k).getCodemp());
							// CHAVE1 comes from the register, which equals the key being
							// rewritten.
							auxSql.setNamedParameter("CHAVE1", regListView.get(k).getChave());
							auxSql.setNamedParameter("TPINSCEMPREGADOR1", regListView.get(k).getTpinscempregador());
							auxSql.setNamedParameter("NRINSCEMPREGADOR1", regListView.get(k).getNrinscempregador());
							auxSql.setNamedParameter("CPFTRAB1", regListView.get(k).getCpftrab());
							auxSql.setNamedParameter("MODIFICOUCPF1", regListView.get(k).getModificoucpf());
							auxSql.setNamedParameter("CPFANT1", regListView.get(k).getCpfant());
							auxSql.setNamedParameter("DTALTCPF1", regListView.get(k).getDtaltcpf());
							auxSql.setNamedParameter("OBSALTCPF1", regListView.get(k).getObsaltcpf());
							auxSql.setNamedParameter("NISTRAB1", regListView.get(k).getNistrab());
							auxSql.setNamedParameter("NMTRAB1", regListView.get(k).getNmtrab());
							auxSql.setNamedParameter("SEXO1", regListView.get(k).getSexo());
							auxSql.setNamedParameter("RACACOR1", regListView.get(k).getRacacor());
							auxSql.setNamedParameter("ESTCIV1", regListView.get(k).getEstciv());
							auxSql.setNamedParameter("GRAUINSTR1", regListView.get(k).getGrauinstr());
							auxSql.setNamedParameter("NMSOC1", regListView.get(k).getNmsoc());
							auxSql.setNamedParameter("DTNASCTONASCIMENTO1", regListView.get(k).getDtnasctonascimento());
							auxSql.setNamedParameter("CODMUNICNASCIMENTO1", regListView.get(k).getCodmunicnascimento());
							auxSql.setNamedParameter("UFNASCIMENTO1", regListView.get(k).getUfnascimento());
							auxSql.setNamedParameter("PAISNASCTONASCIMENTO1", regListView.get(k).getPaisnasctonascimento());
							auxSql.setNamedParameter("PAISNACNASCIMENTO1", regListView.get(k).getPaisnacnascimento());
							auxSql.setNamedParameter("NMMAENASCIMENTO1", regListView.get(k).getNmmaenascimento());
							auxSql.setNamedParameter("NMPAINASCIMENTO1", regListView.get(k).getNmpainascimento());
							auxSql.setNamedParameter("NRCTPS1", regListView.get(k).getNrctps());
							auxSql.setNamedParameter("SERIECTPS1", regListView.get(k).getSeriectps());
							auxSql.setNamedParameter("UFCTPS1", regListView.get(k).getUfctps());
							auxSql.setNamedParameter("NRRIC1", regListView.get(k).getNrric());
							auxSql.setNamedParameter("ORGAOEMISSORRIC1", regListView.get(k).getOrgaoemissorric());
							auxSql.setNamedParameter("DTEXPEDRIC1", regListView.get(k).getDtexpedric());
							auxSql.setNamedParameter("NRRG1", regListView.get(k).getNrrg());
							auxSql.setNamedParameter("ORGAOEMISSORRG1", regListView.get(k).getOrgaoemissorrg());
							auxSql.setNamedParameter("DTEXPEDRG1", regListView.get(k).getDtexpedrg());
							auxSql.setNamedParameter("NRRNE1", regListView.get(k).getNrrne());
							auxSql.setNamedParameter("ORGAOEMISSORRNE1", regListView.get(k).getOrgaoemissorrne());
							auxSql.setNamedParameter("DTEXPEDRNE1", regListView.get(k).getDtexpedrne());
							auxSql.setNamedParameter("NROC1", regListView.get(k).getNroc());
							auxSql.setNamedParameter("ORGAOEMISSOROC1", regListView.get(k).getOrgaoemissoroc());
							auxSql.setNamedParameter("DTEXPEDOC1", regListView.get(k).getDtexpedoc());
							auxSql.setNamedParameter("DTVALIDOC1", regListView.get(k).getDtvalidoc());
							auxSql.setNamedParameter("NRREGCNH1", regListView.get(k).getNrregcnh());
							auxSql.setNamedParameter("DTEXPEDCNH1", regListView.get(k).getDtexpedcnh());
							auxSql.setNamedParameter("UFCNH1", regListView.get(k).getUfcnh());
							auxSql.setNamedParameter("DTVALIDCNH1", regListView.get(k).getDtvalidcnh());
							auxSql.setNamedParameter("DTPRIHAB1", regListView.get(k).getDtprihab());
							auxSql.setNamedParameter("CATEGORIACNH1", regListView.get(k).getCategoriacnh());
							auxSql.setNamedParameter("TPLOGRADBRASIL1", regListView.get(k).getTplogradbrasil());
							auxSql.setNamedParameter("DSCLOGRADBRASIL1", regListView.get(k).getDsclogradbrasil());
							auxSql.setNamedParameter("NRLOGRADBRASIL1", regListView.get(k).getNrlogradbrasil());
							auxSql.setNamedParameter("COMPLEMENTOBRASIL1", regListView.get(k).getComplementobrasil());
							auxSql.setNamedParameter("BAIRROBRASIL1", regListView.get(k).getBairrobrasil());
							auxSql.setNamedParameter("CEPBRASIL1", regListView.get(k).getCepbrasil());
							auxSql.setNamedParameter("CODMUNICBRASIL1", regListView.get(k).getCodmunicbrasil());
							auxSql.setNamedParameter("UFBRASIL1", regListView.get(k).getUfbrasil());
							auxSql.setNamedParameter("PAISRESID1", regListView.get(k).getPaisresid());
							auxSql.setNamedParameter("DSCLOGRADEXTERIOR1", regListView.get(k).getDsclogradexterior());
							auxSql.setNamedParameter("NRLOGRADEXTERIOR1", regListView.get(k).getNrlogradexterior());
							auxSql.setNamedParameter("COMPLEMENTOEXTERIOR1", regListView.get(k).getComplementoexterior());
							auxSql.setNamedParameter("BAIRROEXTERIOR1", regListView.get(k).getBairroexterior());
							auxSql.setNamedParameter("NMCIDEXTERIOR1", regListView.get(k).getNmcidexterior());
							auxSql.setNamedParameter("CODPOSTALEXTERIOR1", regListView.get(k).getCodpostalexterior());
							auxSql.setNamedParameter("DTCHEGADA1", regListView.get(k).getDtchegada());
							auxSql.setNamedParameter("CLASSTRABESTRANG1", regListView.get(k).getClasstrabestrang());
							auxSql.setNamedParameter("CASADOBR1", regListView.get(k).getCasadobr());
							auxSql.setNamedParameter("FILHOSBR1", regListView.get(k).getFilhosbr());
							auxSql.setNamedParameter("DEFFISICA1", regListView.get(k).getDeffisica());
							auxSql.setNamedParameter("DEFVISUAL1", regListView.get(k).getDefvisual());
							auxSql.setNamedParameter("DEFAUDITIVA1", regListView.get(k).getDefauditiva());
							auxSql.setNamedParameter("DEFMENTAL1", regListView.get(k).getDefmental());
							auxSql.setNamedParameter("DEFINTELECTUAL1", regListView.get(k).getDefintelectual());
							auxSql.setNamedParameter("REABREADAP1", regListView.get(k).getReabreadap());
							auxSql.setNamedParameter("OBSERVACAO1", regListView.get(k).getObservacao());
							auxSql.setNamedParameter("FONEPRINC1", regListView.get(k).getFoneprinc());
							auxSql.setNamedParameter("FONEALTERNAT1", regListView.get(k).getFonealternat());
							auxSql.setNamedParameter("EMAILPRINC1", regListView.get(k).getEmailprinc());
							auxSql.setNamedParameter("EMAILALTERNAT1", regListView.get(k).getEmailalternat());
							auxSql.setNamedParameter("CADINI1", regListView.get(k).getCadini());
							auxSql.setNamedParameter("CODCATEG1", regListView.get(k).getCodcateg());
							auxSql.setNamedParameter("DTINICIO1", regListView.get(k).getDtinicio());
							auxSql.setNamedParameter("NATATIVIDADE1", regListView.get(k).getNatatividade());
							auxSql.setNamedParameter("CODCARGO1", regListView.get(k).getCodcargo());
							auxSql.setNamedParameter("CODFUNCAO1", regListView.get(k).getCodfuncao());
							auxSql.setNamedParameter("VRSALFX1", regListView.get(k).getVrsalfx());
							auxSql.setNamedParameter("UNDSALFIXO1", regListView.get(k).getUndsalfixo());
							auxSql.setNamedParameter("DSCSALVAR1", regListView.get(k).getDscsalvar());
							auxSql.setNamedParameter("OPCFGTS1", regListView.get(k).getOpcfgts());
							auxSql.setNamedParameter("DTOPCFGTS1", regListView.get(k).getDtopcfgts());
							auxSql.setNamedParameter("CATEGORIGDIRSIND1", regListView.get(k).getCategorigdirsind());
							auxSql.setNamedParameter("CNPJORIGDIRSIND1", regListView.get(k).getCnpjorigdirsind());
							auxSql.setNamedParameter("DTADMORIGDIRSIND1", regListView.get(k).getDtadmorigdirsind());
							auxSql.setNamedParameter("MATRICORIGDIRSIND1", regListView.get(k).getMatricorigdirsind());
							auxSql.setNamedParameter("CATEGORIGCED1", regListView.get(k).getCategorigced());
							auxSql.setNamedParameter("CNPJCED1", regListView.get(k).getCnpjced());
							auxSql.setNamedParameter("MATRICCED1", regListView.get(k).getMatricced());
							auxSql.setNamedParameter("DTADMCED1", regListView.get(k).getDtadmced());
							auxSql.setNamedParameter("TPREGTRABCED1", regListView.get(k).getTpregtrabced());
							auxSql.setNamedParameter("TPREGPREVCED1", regListView.get(k).getTpregprevced());
							auxSql.setNamedParameter("INFONUSCED1", regListView.get(k).getInfonusced());
							auxSql.setNamedParameter("NATESTAGIO1", regListView.get(k).getNatestagio());
							auxSql.setNamedParameter("NIVESTAGIO1", regListView.get(k).getNivestagio());
							auxSql.setNamedParameter("AREAATUACAO1", regListView.get(k).getAreaatuacao());
							auxSql.setNamedParameter("NRAPOL1", regListView.get(k).getNrapol());
							auxSql.setNamedParameter("VLRBOLSA1", regListView.get(k).getVlrbolsa());
							auxSql.setNamedParameter("DTPREVTERM1", regListView.get(k).getDtprevterm());
							auxSql.setNamedParameter("CNPJINSTENSINO1", regListView.get(k).getCnpjinstensino());
							auxSql.setNamedParameter("NMRAZAOINSTENS1", regListView.get(k).getNmrazaoinstens());
							auxSql.setNamedParameter("DSCLOGRADINSTENS1", regListView.get(k).getDsclogradinstens());
							auxSql.setNamedParameter("NRLOGRADINSTENS1", regListView.get(k).getNrlogradinstens());
							auxSql.setNamedParameter("BAIRROINSTENS1", regListView.get(k).getBairroinstens());
							auxSql.setNamedParameter("CEPINSTENS1", regListView.get(k).getCepinstens());
							auxSql.setNamedParameter("CODMUNICINSTENS1", regListView.get(k).getCodmunicinstens());
							auxSql.setNamedParameter("UFINSTENS1", regListView.get(k).getUfinstens());
							auxSql.setNamedParameter("CNPJAGNTINTEG1", regListView.get(k).getCnpjagntinteg());
							auxSql.setNamedParameter("NMRAZAOAGNTINTEG1", regListView.get(k).getNmrazaoagntinteg());
							auxSql.setNamedParameter("DSCLOGRADAGNTINTEG1", regListView.get(k).getDsclogradagntinteg());
							auxSql.setNamedParameter("NRLOGRADAGNTINTEG1", regListView.get(k).getNrlogradagntinteg());
							auxSql.setNamedParameter("BAIRROAGNTINTEG1", regListView.get(k).getBairroagntinteg());
							// this.tpAmb is bound directly, the same value the register already
							// holds.
							auxSql.setNamedParameter("TPAMB1", this.tpAmb);
							auxSql.setNamedParameter("SITESOCIAL1", regListView.get(k).getSitesocial());
							auxSql.setNamedParameter("DTREF1", regListView.get(k).getDtref());
							// Marks one pending insert, which the next match or the block after
							// the loops executes.
							atual ++;		
							// destroy runs only after every value of this register has been bound.
							regListView.get(k).destroy(); // job done: deixar espaço de memória disponível.
						}
					}
				}
				
				// Executes the last pending insert of the rewrite phase, then starts a new
				// NativeSql.
				if (atual != 0){
					auxSql.executeUpdate();
					auxSql.cleanParameters();
					NativeSql.releaseResources(auxSql);
					auxSql = new NativeSql(this.getJdbc());
				}
			}
			
			// The returned keys are not needed once the rewrite phase has ended.
			keys = null;
			System.gc();
			atual = 0;
			
			// A new INSERT statement for the keys the table did not hold, with the same text as in
			// the rewrite phase.
			auxSql = new NativeSql(this.getJdbc());
			auxSql.appendSql("INSERT INTO TFPSEVENTO_2300_BASE ("); //$NON-NLS-1$
			auxSql.appendSql(sbInsertColumns.toString());
			auxSql.appendSql(") ");
			auxSql.appendSql(this.getSelectParams());

			// Same pattern as the rewrite phase: each key of insertedKeys is checked against every
			// view register, and a bound row is executed when the next match appears.
			for(int l = 0; l < insertedKeys.size();  l++){
				for(int k = 0; k < regListView.size();  k++){
					// Here the key from the list calls equals with the register's key, and a null
					// list entry or null register is skipped.
					if(insertedKeys.get(l) != null && regListView.get(k) != null && insertedKeys.get(l).equals(regListView.get(k).getChave())){
						// Executes the previously bound row before binding the next one, as in the
						// rewrite loop, so at most one row is ever pending.
						if(atual >= 1){
							auxSql.executeUpdate();
							// Parameters are cleared and resources released before the new
							// NativeSql replaces this one.
							auxSql.cleanParameters();
							NativeSql.releaseResources(auxSql);
							auxSql = new NativeSql(getJdbc());
							System.gc();
							atual = 0;	
							auxSql.appendSql("INSERT INTO TFPSEVENTO_2300_BASE (");
							auxSql.appendSql(sbInsertColumns.toString());
							auxSql.appendSql(") ");
							auxSql.appendSql(this.getSelectParams());
						}
						
						auxSql.setNamedParameter("CEPAGNTINTEG1", regListView.get(k).getCepagntinteg());
						auxSql.setNamedParameter("CODMUNICAGNTINTEG1", regListView.get(k).getCodmunicagntinteg());
						auxSql.setNamedParameter("UFAGNTINTEG1", regListView.get(k).getUfagntinteg());
						auxSql.setNamedParameter("CPFSUPERVISOR1", regListView.get(k).getCpfsupervisor());
						auxSql.setNamedParameter("NMSUPERV1", regListView.get(k).getNmsuperv());
						auxSql.setNamedParameter("DTINIAFAST1", regListView.get(k).getDtiniafast());
						auxSql.setNamedParameter("CODMOTAFAST1", regListView.get(k).getCodmotafast());
						auxSql.setNamedParameter("DTTERM1", regListView.get(k).getDtterm());
						// CODEMP1 again comes from the view row, not from this.codEmp.
						auxSql.setNamedParameter("CODEMP1", regListView.get(k).getCodemp());
						auxSql.setNamedParameter("CHAVE1", regListView.get(k).getChave());
						auxSql.setNamedParameter("TPINSCEMPREGADOR1", regListView.get(k).getTpinscempregador());
						auxSql.setNamedParameter("NRINSCEMPREGADOR1", regListView.get(k).getNrinscempregador());
						auxSql.setNamedParameter("CPFTRAB1", regListView.get(k).getCpftrab());
						auxSql.setNamedParameter("MODIFICOUCPF1", regListView.get(k).getModificoucpf());
						auxSql.setNamedParameter("CPFANT1", regListView.get(k).getCpfant());
						auxSql.setNamedParameter("DTALTCPF1", regListView.get(k).getDtaltcpf());
						auxSql.setNamedParameter("OBSALTCPF1", regListView.get(k).getObsaltcpf());
						auxSql.setNamedParameter("NISTRAB1", regListView.get(k).getNistrab());
						auxSql.setNamedParameter("NMTRAB1", regListView.get(k).getNmtrab());
						auxSql.setNamedParameter("SEXO1", regListView.get(k).getSexo());
						auxSql.setNamedParameter("RACACOR1", regListView.get(k).getRacacor());
						auxSql.setNamedParameter("ESTCIV1", regListView.get(k).getEstciv());
						auxSql.setNamedParameter("GRAUINSTR1", regListView.get(k).getGrauinstr());
						auxSql.setNamedParameter("NMSOC1", regListView.get(k).getNmsoc());
						auxSql.setNamedParameter("DTNASCTONASCIMENTO1", regListView.get(k).getDtnasctonascimento());
						auxSql.setNamedParameter("CODMUNICNASCIMENTO1", regListView.get(k).getCodmunicnascimento());
						auxSql.setNamedParameter("UFNASCIMENTO1", regListView.get(k).getUfnascimento());
						auxSql.setNamedParameter("PAISNASCTONASCIMENTO1", regListView.get(k).getPaisnasctonascimento());
						auxSql.setNamedParameter("PAISNACNASCIMENTO1", regListView.get(k).getPaisnacnascimento());
						auxSql.setNamedParameter("NMMAENASCIMENTO1", regListView.get(k).getNmmaenascimento());
						auxSql.setNamedParameter("NMPAINASCIMENTO1", regListView.get(k).getNmpainascimento());
						auxSql.setNamedParameter("NRCTPS1", regListView.get(k).getNrctps());
						auxSql.setNamedParameter("SERIECTPS1", regListView.get(k).getSeriectps());
						auxSql.setNamedParameter("UFCTPS1", regListView.get(k).getUfctps());
						auxSql.setNamedParameter("NRRIC1", regListView.get(k).getNrric());
						auxSql.setNamedParameter("ORGAOEMISSORRIC1", regListView.get(k).getOrgaoemissorric());
						auxSql.setNamedParameter("DTEXPEDRIC1", regListView.get(k).getDtexpedric());
						auxSql.setNamedParameter("NRRG1", regListView.get(k).getNrrg());
						auxSql.setNamedParameter("ORGAOEMISSORRG1", regListView.get(k).getOrgaoemissorrg());
						auxSql.setNamedParameter("DTEXPEDRG1", regListView.get(k).getDtexpedrg());
						auxSql.setNamedParameter("NRRNE1", regListView.get(k).getNrrne());
						auxSql.setNamedParameter("ORGAOEMISSORRNE1", regListView.get(k).getOrgaoemissorrne());
						auxSql.setNamedParameter("DTEXPEDRNE1", regListView.get(k).getDtexpedrne());
						auxSql.setNamedParameter("NROC1", regListView.get(k).getNroc());
						auxSql.setNamedParameter("ORGAOEMISSOROC1", regListView.get(k).getOrgaoemissoroc());
						auxSql.setNamedParameter("DTEXPEDOC1", regListView.get(k).getDtexpedoc());
						auxSql.setNamedParameter("DTVALIDOC1", regListView.get(k).getDtvalidoc());
						auxSql.setNamedParameter("NRREGCNH1", regListView.get(k).getNrregcnh());
						auxSql.setNamedParameter("DTEXPEDCNH1", regListView.get(k).getDtexpedcnh());
						auxSql.setNamedParameter("UFCNH1", regListView.get(k).getUfcnh());
						auxSql.setNamedParameter("DTVALIDCNH1", regListView.get(k).getDtvalidcnh());
						auxSql.setNamedParameter("DTPRIHAB1", regListView.get(k).getDtprihab());
						auxSql.setNamedParameter("CATEGORIACNH1", regListView.get(k).getCategoriacnh());
						auxSql.setNamedParameter("TPLOGRADBRASIL1", regListView.get(k).getTplogradbrasil());
						auxSql.setNamedParameter("DSCLOGRADBRASIL1", regListView.get(k).getDsclogradbrasil());
						auxSql.setNamedParameter("NRLOGRADBRASIL1", regListView.get(k).getNrlogradbrasil());
						auxSql.setNamedParameter("COMPLEMENTOBRASIL1", regListView.get(k).getComplementobrasil());
						auxSql.setNamedParameter("BAIRROBRASIL1", regListView.get(k).getBairrobrasil());
						auxSql.setNamedParameter("CEPBRASIL1", regListView.get(k).getCepbrasil());
						auxSql.setNamedParameter("CODMUNICBRASIL1", regListView.get(k).getCodmunicbrasil());
						auxSql.setNamedParameter("UFBRASIL1", regListView.get(k).getUfbrasil());
						auxSql.setNamedParameter("PAISRESID1", regListView.get(k).getPaisresid());
						auxSql.setNamedParameter("DSCLOGRADEXTERIOR1", regListView.get(k).getDsclogradexterior());
						auxSql.setNamedParameter("NRLOGRADEXTERIOR1", regListView.get(k).getNrlogradexterior());
						auxSql.setNamedParameter("COMPLEMENTOEXTERIOR1", regListView.get(k).getComplementoexterior());
						auxSql.setNamedParameter("BAIRROEXTERIOR1", regListView.get(k).getBairroexterior());
						auxSql.setNamedParameter("NMCIDEXTERIOR1", regListView.get(k).getNmcidexterior());
						auxSql.setNamedParameter("CODPOSTALEXTERIOR1", regListView.get(k).getCodpostalexterior());
						auxSql.setNamedParameter("DTCHEGADA1", regListView.get(k).getDtchegada());
						auxSql.setNamedParameter("CLASSTRABESTRANG1", regListView.get(k).getClasstrabestrang());
						auxSql.setNamedParameter("CASADOBR1", regListView.get(k).getCasadobr());
						auxSql.setNamedParameter("FILHOSBR1", regListView.get(k).getFilhosbr());
						auxSql.setNamedParameter("DEFFISICA1", regListView.get(k).getDeffisica());
						auxSql.setNamedParameter("DEFVISUAL1", regListView.get(k).getDefvisual());
						auxSql.setNamedParameter("DEFAUDITIVA1", regListView.get(k).getDefauditiva());
						auxSql.setNamedParameter("DEFMENTAL1", regListView.get(k).getDefmental());
						auxSql.setNamedParameter("DEFINTELECTUAL1", regListView.get(k).getDefintelectual());
						auxSql.setNamedParameter("REABREADAP1", regListView.get(k).getReabreadap());
						auxSql.setNamedParameter("OBSERVACAO1", regListView.get(k).getObservacao());
						auxSql.setNamedParameter("FONEPRINC1", regListView.get(k).getFoneprinc());
						auxSql.setNamedParameter("FONEALTERNAT1", regListView.get(k).getFonealternat());
						auxSql.setNamedParameter("EMAILPRINC1", regListView.get(k).getEmailprinc());
						auxSql.setNamedParameter("EMAILALTERNAT1", regListView.get(k).getEmailalternat());
						auxSql.setNamedParameter("CADINI1", regListView.get(k).getCadini());
						auxSql.setNamedParameter("CODCATEG1", regListView.get(k).getCodcateg());
						auxSql.setNamedParameter("DTINICIO1", regListView.get(k).getDtinicio());
						auxSql.setNamedParameter("NATATIVIDADE1", regListView.get(k).getNatatividade());
						auxSql.setNamedParameter("CODCARGO1", regListView.get(k).getCodcargo());
						auxSql.setNamedParameter("CODFUNCAO1", regListView.get(k).getCodfuncao());
						auxSql.setNamedParameter("VRSALFX1", regListView.get(k).getVrsalfx());
						auxSql.setNamedParameter("UNDSALFIXO1", regListView.get(k).getUndsalfixo());
						auxSql.setNamedParameter("DSCSALVAR1", regListView.get(k).getDscsalvar());
						auxSql.setNamedParameter("OPCFGTS1", regListView.get(k).getOpcfgts());
						auxSql.setNamedParameter("DTOPCFGTS1", regListView.get(k).getDtopcfgts());
						auxSql.setNamedParameter("CATEGORIGDIRSIND1", regListView.get(k).getCategorigdirsind());
						auxSql.setNamedParameter("CNPJORIGDIRSIND1", regListView.get(k).getCnpjorigdirsind());
						auxSql.setNamedParameter("DTADMORIGDIRSIND1", regListView.get(k).getDtadmorigdirsind());
						auxSql.setNamedParameter("MATRICORIGDIRSIND1", regListView.get(k).getMatricorigdirsind());
						auxSql.setNamedParameter("CATEGORIGCED1", regListView.get(k).getCategorigced());
						auxSql.setNamedParameter("CNPJCED1", regListView.get(k).getCnpjced());
						auxSql.setNamedParameter("MATRICCED1", regListView.get(k).getMatricced());
						auxSql.setNamedParameter("DTADMCED1", regListView.get(k).getDtadmced());
						auxSql.setNamedParameter("TPREGTRABCED1", regListView.get(k).getTpregtrabced());
						auxSql.setNamedParameter("TPREGPREVCED1", regListView.get(k).getTpregprevced());
						auxSql.setNamedParameter("INFONUSCED1", regListView.get(k).getInfonusced());
						auxSql.setNamedParameter("NATESTAGIO1", regListView.get(k).getNatestagio());
						auxSql.setNamedParameter("NIVESTAGIO1", regListView.get(k).getNivestagio());
						auxSql.setNamedParameter("AREAATUACAO1", regListView.get(k).getAreaatuacao());
						auxSql.setNamedParameter("NRAPOL1", regListView.get(k).getNrapol());
						auxSql.setNamedParameter("VLRBOLSA1", regListView.get(k).getVlrbolsa());
						auxSql.setNamedParameter("DTPREVTERM1", regListView.get(k).getDtprevterm());
						auxSql.setNamedParameter("CNPJINSTENSINO1", regListView.get(k).getCnpjinstensino());
						auxSql.setNamedParameter("NMRAZAOINSTENS1", regListView.get(k).getNmrazaoinstens());
						auxSql.setNamedParameter("DSCLOGRADINSTENS1", regListView.get(k).getDsclogradinstens());
						auxSql.setNamedParameter("NRLOGRADINSTENS1", regListView.get(k).getNrlogradinstens());
						auxSql.setNamedParameter("BAIRROINSTENS1", regListView.get(k).getBairroinstens());
						auxSql.setNamedParameter("CEPINSTENS1", regListView.get(k).getCepinstens());
						auxSql.setNamedParameter("CODMUNICINSTENS1", regListView.get(k).getCodmunicinstens());
						auxSql.setNamedParameter("UFINSTENS1", regListView.get(k).getUfinstens());
						auxSql.setNamedParameter("CNPJAGNTINTEG1", regListView.get(k).getCnpjagntinteg());
						auxSql.setNamedParameter("NMRAZAOAGNTINTEG1", regListView.get(k).getNmrazaoagntinteg());
						auxSql.setNamedParameter("DSCLOGRADAGNTINTEG1", regListView.get(k).getDsclogradagntinteg());
						auxSql.setNamedParameter("NRLOGRADAGNTINTEG1", regListView.get(k).getNrlogradagntinteg());
						auxSql.setNamedParameter("BAIRROAGNTINTEG1", regListView.get(k).getBairroagntinteg());
						// TPAMB1 comes from this.tpAmb, as in the rewrite phase.
						auxSql.setNamedParameter("TPAMB1", this.tpAmb);
						auxSql.setNamedParameter("SITESOCIAL1", regListView.get(k).getSitesocial());
						auxSql.setNamedParameter("DTREF1", regListView.get(k).getDtref());
						regListView.get(k).destroy(); // job done: deixar espaço de memória disponível.
						atual ++;
					}
				}
			}
			
			// Executes the last pending insert of the new-key phase.
			if (atual != 0){
				auxSql.executeUpdate();
				auxSql.cleanParameters();
				NativeSql.releaseResources(auxSql);
				auxSql = new NativeSql(this.getJdbc());
			}
    	}catch(Exception e){
    		// Rethrows the original exception unchanged, so the caller sees it after the finally
    		// block has run.
    		throw e;
    	}
    	finally
    	{	
    		//Libera os objetos carregados da view
    		for(auxLimpeza = 0; auxLimpeza < regListView.size(); auxLimpeza++){
    			// Every register is destroyed again, including those already destroyed after their
    			// insert; errors from destroy are ignored so that cleanup goes on.
    			try {
    				regListView.get(auxLimpeza).destroy();
				} catch (Exception e) {}	    	
    		}
    		
    		try {
				// Clearing the list drops its references to the registers.
				regListView.clear();
			} catch (Exception e) {}	    	
    		
    		try {
				// On the normal path chavesTab and chavesView were set to null, so clear throws
				// NullPointerException, which the empty catch absorbs; after an early failure they
				// are still lists and get cleared.
				chavesTab.clear();
			} catch (Exception e) {}	    	

    		try {
				chavesView.clear();
			} catch (Exception e) {}	    	
    		
    		try {
				// The other key lists were never nulled and are always cleared here.
				insertedKeys.clear();
			} catch (Exception e) {}	    	
    		
    		try {
				garbageKeys.clear();
			} catch (Exception e) {}	    	
    		
    		try {
				deletedKeys.clear();
			} catch (Exception e) {}	    	

			sbDeleteTab = null;
			sbInsertColumns = null;
			eObj = null;

				try{
					// admRegister is also held by regListView, so this is a second destroy of a
					// register that was already handled above.
					if (admRegister != null){
						admRegister.destroy();
					}
					admRegister = null;
				}catch (Exception e){
					admRegister = null;
				}finally{
					admRegister = null;
				}
				System.gc();
	    		// Each JDBC resource is closed in its own try, so a failed close does not stop the
	    		// others; on the normal path rs is already closed, and under JDBC a second close
	    		// is a no-op.
	    		if (rs != null){
	    			try{
	    				rs.close();
	    				rs = null;
	    			}
	    			catch(Exception e){
	    				e.printStackTrace();
	    				rs = null;
	    			}
	    			finally{
	    				rs = null;
	    			}
	    		}
	    		// rsTab was already closed on the normal path; this covers a failure before that
	    		// point.
	    		if (rsTab != null){
	    			try{
	    				rsTab.close();
	    				rsTab = null;
	    			}
	    			catch(Exception e){
	    				e.printStackTrace();
	    				rsTab = null;
	    			}
	    			finally{
	    				rsTab = null;
	    			}
	    		}
	    		// Closing the Statement also closes any result set it still owns.
	    		if (stm != null){
	    			try{
	    				stm.close();
	    				rs = null;
	    			}
	    			catch(Exception e){
	    				e.printStackTrace();
	    				rs = null;
	    			}
	    			finally{
	    				rs = null;
	    			}
	    		}		
	    		
	    		try{
					// Releases the NativeSql the run ended with: on the normal path that is either
					// the INSERT statement or the one created after the final flush.
					NativeSql.releaseResources(auxSql);
	    			auxSql = null;
	    		}
	    		catch(Exception e){
	    			e.printStackTrace();
	    			auxSql = null;
	    		}
	    		finally{
	    			auxSql = null;
	    		}
    	}
		// A final request to the JVM, after the finally block has released everything.
		System.gc();	
	}
	
	/**
	 * Builds the value source for the INSERT: a SELECT of one named placeholder per column, each
	 * named after its column with the suffix 1 and listed in the same order as sbInsertColumns. It
	 * selects from DUAL, so it yields exactly one row.
	 */
	private String getSelectParams(){
		StringBuilder sbSelect = new StringBuilder();
		
		sbSelect.append("SELECT  ");
		// The first placeholder has no leading comma, and each one after it starts with a comma.
		sbSelect.append(":CEPAGNTINTEG1 ");
		sbSelect.append(",:CODMUNICAGNTINTEG1 ");
		sbSelect.append(",:UFAGNTINTEG1 ");
		sbSelect.append(",:CPFSUPERVISOR1 ");
		sbSelect.append(",:NMSUPERV1 ");
		sbSelect.append(",:DTINIAFAST1 ");
		sbSelect.append(",:CODMOTAFAST1 ");
		sbSelect.append(",:DTTERM1 ");
		// CODEMP1 and CHAVE1 are ninth and tenth here, matching the places of CODEMP and CHAVE in
		// the column list.
		sbSelect.append(",:CODEMP1 ");
		sbSelect.append(",:CHAVE1 ");
		sbSelect.append(",:TPINSCEMPREGADOR1 ");
		sbSelect.append(",:NRINSCEMPREGADOR1 ");
		sbSelect.append(",:CPFTRAB1 ");
		sbSelect.append(",:MODIFICOUCPF1 ");
		sbSelect.append(",:CPFANT1 ");
		sbSelect.append(",:DTALTCPF1 ");
		sbSelect.append(",:OBSALTCPF1 ");
		sbSelect.append(",:NISTRAB1 ");
		sbSelect.append(",:NMTRAB1 ");
		sbSelect.append(",:SEXO1 ");
		sbSelect.append(",:RACACOR1 ");
		sbSelect.append(",:ESTCIV1 ");
		sbSelect.append(",:GRAUINSTR1 ");
		sbSelect.append(",:NMSOC1 ");
		sbSelect.append(",:DTNASCTONASCIMENTO1 ");
		sbSelect.append(",:CODMUNICNASCIMENTO1 ");
		sbSelect.append(",:UFNASCIMENTO1 ");
		sbSelect.append(",:PAISNASCTONASCIMENTO1 ");
		sbSelect.append(",:PAISNACNASCIMENTO1 ");
		sbSelect.append(",:NMMAENASCIMENTO1 ");
		sbSelect.append(",:NMPAINASCIMENTO1 ");
		sbSelect.append(",:NRCTPS1 ");
		sbSelect.append(",:SERIECTPS1 ");
		sbSelect.append(",:UFCTPS1 ");
		sbSelect.append(",:NRRIC1 ");
		sbSelect.append(",:ORGAOEMISSORRIC1 ");
		sbSelect.append(",:DTEXPEDRIC1 ");
		sbSelect.append(",:NRRG1 ");
		sbSelect.append(",:ORGAOEMISSORRG1 ");
		sbSelect.append(",:DTEXPEDRG1 ");
		sbSelect.append(",:NRRNE1 ");
		sbSelect.append(",:ORGAOEMISSORRNE1 ");
		sbSelect.append(",:DTEXPEDRNE1 ");
		sbSelect.append(",:NROC1 ");
		sbSelect.append(",:ORGAOEMISSOROC1 ");
		sbSelect.append(",:DTEXPEDOC1 ");
		sbSelect.append(",:DTVALIDOC1 ");
		sbSelect.append(",:NRREGCNH1 ");
		sbSelect.append(",:DTEXPEDCNH1 ");
		sbSelect.append(",:UFCNH1 ");
		sbSelect.append(",:DTVALIDCNH1 ");
		sbSelect.append(",:DTPRIHAB1 ");
		sbSelect.append(",:CATEGORIACNH1 ");
		sbSelect.append(",:TPLOGRADBRASIL1 ");
		sbSelect.append(",:DSCLOGRADBRASIL1 ");
		sbSelect.append(",:NRLOGRADBRASIL1 ");
		sbSelect.append(",:COMPLEMENTOBRASIL1 ");
		sbSelect.append(",:BAIRROBRASIL1 ");
		sbSelect.append(",:CEPBRASIL1 ");
		sbSelect.append(",:CODMUNICBRASIL1 ");
		sbSelect.append(",:UFBRASIL1 ");
		sbSelect.append(",:PAISRESID1 ");
		sbSelect.append(",:DSCLOGRADEXTERIOR1 ");
		sbSelect.append(",:NRLOGRADEXTERIOR1 ");
		sbSelect.append(",:COMPLEMENTOEXTERIOR1 ");
		sbSelect.append(",:BAIRROEXTERIOR1 ");
		sbSelect.append(",:NMCIDEXTERIOR1 ");
		sbSelect.append(",:CODPOSTALEXTERIOR1 ");
		sbSelect.append(",:DTCHEGADA1 ");
		sbSelect.append(",:CLASSTRABESTRANG1 ");
		sbSelect.append(",:CASADOBR1 ");
		sbSelect.append(",:FILHOSBR1 ");
		sbSelect.append(",:DEFFISICA1 ");
		sbSelect.append(",:DEFVISUAL1 ");
		sbSelect.append(",:DEFAUDITIVA1 ");
		sbSelect.append(",:DEFMENTAL1 ");
		sbSelect.append(",:DEFINTELECTUAL1 ");
		sbSelect.append(",:REABREADAP1 ");
		sbSelect.append(",:OBSERVACAO1 ");
		sbSelect.append(",:FONEPRINC1 ");
		sbSelect.append(",:FONEALTERNAT1 ");
		sbSelect.append(",:EMAILPRINC1 ");
		sbSelect.append(",:EMAILALTERNAT1 ");
		sbSelect.append(",:CADINI1 ");
		sbSelect.append(",:CODCATEG1 ");
		sbSelect.append(",:DTINICIO1 ");
		sbSelect.append(",:NATATIVIDADE1 ");
		sbSelect.append(",:CODCARGO1 ");
		sbSelect.append(",:CODFUNCAO1 ");
		sbSelect.append(",:VRSALFX1 ");
		sbSelect.append(",:UNDSALFIXO1 ");
		sbSelect.append(",:DSCSALVAR1 ");
		sbSelect.append(",:OPCFGTS1 ");
		sbSelect.append(",:DTOPCFGTS1 ");
		sbSelect.append(",:CATEGORIGDIRSIND1 ");
		sbSelect.append(",:CNPJORIGDIRSIND1 ");
		sbSelect.append(",:DTADMORIGDIRSIND1 ");
		sbSelect.append(",:MATRICORIGDIRSIND1 ");
		sbSelect.append(",:CATEGORIGCED1 ");
		sbSelect.append(",:CNPJCED1 ");
		sbSelect.append(",:MATRICCED1 ");
		sbSelect.append(",:DTADMCED1 ");
		sbSelect.append(",:TPREGTRABCED1 ");
		sbSelect.append(",:TPREGPREVCED1 ");
		sbSelect.append(",:INFONUSCED1 ");
		sbSelect.append(",:NATESTAGIO1 ");
		sbSelect.append(",:NIVESTAGIO1 ");
		sbSelect.append(",:AREAATUACAO1 ");
		sbSelect.append(",:NRAPOL1 ");
		sbSelect.append(",:VLRBOLSA1 ");
		sbSelect.append(",:DTPREVTERM1 ");
		sbSelect.append(",:CNPJINSTENSINO1 ");
		sbSelect.append(",:NMRAZAOINSTENS1 ");
		sbSelect.append(",:DSCLOGRADINSTENS1 ");
		sbSelect.append(",:NRLOGRADINSTENS1 ");
		sbSelect.append(",:BAIRROINSTENS1 ");
		sbSelect.append(",:CEPINSTENS1 ");
		sbSelect.append(",:CODMUNICINSTENS1 ");
		sbSelect.append(",:UFINSTENS1 ");
		sbSelect.append(",:CNPJAGNTINTEG1 ");
		sbSelect.append(",:NMRAZAOAGNTINTEG1 ");
		sbSelect.append(",:DSCLOGRADAGNTINTEG1 ");
		sbSelect.append(",:NRLOGRADAGNTINTEG1 ");
		sbSelect.append(",:BAIRROAGNTINTEG1 ");
		// Both insert passes bind TPAMB1 from this.tpAmb.
		sbSelect.append(",:TPAMB1 ");
		sbSelect.append(",:SITESOCIAL1 ");
		sbSelect.append(",:DTREF1 ");
		// The space after each placeholder separates the last one from FROM, and DUAL gives the
		// SELECT its single row.
		sbSelect.append("FROM DUAL ");
		
		// A new string is built on each call, so every rebuilt INSERT gets the same placeholder
		// text.
		return sbSelect.toString();
	}	
}

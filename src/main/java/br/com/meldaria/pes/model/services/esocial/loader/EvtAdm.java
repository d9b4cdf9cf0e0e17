/*
 * Keeps the table TFPSEVENTO_2200_BASE in step, for one company, with the employee rows produced
 * by the SELECT that getViewSelectAdm builds. admBaseLoader loads every view row into an
 * EventObjects.Adm record. It then reads the stored keys and splits them by CHAVE into four
 * groups: repeated keys, keys gone from the view, new keys, and keys present in both. It deletes
 * repeated and gone rows, deletes and rewrites the keys returned by
 * EsocialHelper.getAlteracoesBase, then inserts the new keys. Each INSERT pairs the shared column
 * list with the getSelectParams placeholders. jdbc, codEmp, dbtype, tpAmb and referencia must be
 * set before the call.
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
 * Holds the inputs of one load as plain properties. The working lists, statements and results all
 * live inside admBaseLoader, so nothing from a run stays on the instance afterwards.
 */
public class EvtAdm {
	/**
	 * Company code. It is bound as :CODEMP on the view and concatenated as a literal into both
	 * base-table SELECTs and the IS NULL delete. It is also stamped on every Adm record, so the
	 * CODEMP that gets stored comes from here, not from the row.
	 */
	private BigDecimal codEmp;
	private int sequencia = 0;
	/**
	 * Bound as :TPAMB. The view casts it to VARCHAR(1) and returns it as the TPAMB column of every
	 * row, so the stored environment type is this value for the whole load.
	 */
	private String tpAmb = null;
	/**
	 * Bound as :DTREF. The view uses it as the stored DTREF column, as the lower edge of the
	 * dismissal test and, one month later, as the upper edge of the admission test.
	 */
	private Timestamp referencia = null;
	/**
	 * Chooses the SQL dialect in getViewSelectAdm and turns on the Oracle session setup when 0.
	 * The default -1, if never set, takes the non-zero branches everywhere.
	 */
	private int dbtype = -1;
	/**
	 * Source of every NativeSql built here, and of the raw Connection that opens the
	 * scroll-insensitive Statement used for the base-table reads.
	 */
	private JdbcWrapper jdbc;

	public JdbcWrapper getJdbc() {
		return this.jdbc;
	}

	public void setJdbc(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public int getDbtype() {
		return this.dbtype;
	}

	public void setDbtype(int dbtype) {
		this.dbtype = dbtype;
	}

	public BigDecimal getCodEmp() {
		return this.codEmp;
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
		return this.tpAmb;
	}

	public void setTpAmb(String tpAmb) {
		this.tpAmb = tpAmb;
	}

	public Timestamp getReferencia() {
		return this.referencia;
	}

	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}

	/**
	 * Runs the whole sync in one pass and returns nothing. Any failure is rethrown after the
	 * finally block has destroyed the records, cleared the lists and closed the JDBC objects. No
	 * commit or rollback appears here, so deletes and inserts already run stay in whatever
	 * transaction the connection holds.
	 */
	public void admBaseLoader() throws Exception {
		// View rows as Adm records. Once rs is closed they are the only copy of the view data, and
		// both INSERT phases bind their values from them.
		List<EventObjects.Adm> regListView = new ArrayList();

		// Key lists of CHAVE strings. chavesTab first holds each base-table key once and
		// chavesView each view key in row order. The three lists after them are filled from these
		// two by set difference.
		List<String> chavesTab = new ArrayList();
		List<String> chavesView = new ArrayList();
		List<String> insertedKeys = new ArrayList();
		List<String> garbageKeys = new ArrayList();
		List<String> deletedKeys = new ArrayList();

		// Needed as the outer instance for creating the inner Adm records and for reading the two
		// logical parameters.
		EventObjects eObj = new EventObjects();
		EventObjects.Adm admRegister = null;

		// Used only by the batched IN-list delete of the refresh phase; it is rebuilt for each
		// batch.
		StringBuilder sbDeleteTab = new StringBuilder();

		StringBuilder sbInsertColumns = new StringBuilder();

		NativeSql auxSql = null;

		Statement stm = null;
		ResultSet rs = null;
		ResultSet rsTab = null;

		// i walks the refresh keys. atual first counts keys in the current IN list, then counts
		// INSERTs bound but not yet executed. auxLimpeza is only the index of the cleanup loop.
		int i = 0;
		int atual = 0;
		int auxLimpeza = 0;
		try {
			auxSql = new NativeSql(getJdbc());
			// On Oracle (dbtype 0), unless the boolean parameter folha.padrao.data.oracle is true,
			// the session date format becomes day/month/year before any query runs. Every implicit
			// text-to-DATE conversion in the statements below, and in the rest of the session,
			// then uses that format.
			if ((getDbtype() == 0) && (!MGECoreParameter.getParameterAsBoolean("folha.padrao.data.oracle"))) {
				auxSql.executeUpdate("ALTER SESSION SET NLS_DATE_FORMAT = 'DD/MM/YYYY'");
			}
			// This column list is shared by the SELECT over the view, both SELECTs over
			// TFPSEVENTO_2200_BASE and the INSERT column list. Its order must match the
			// getSelectParams placeholders one for one, because INSERT ... SELECT maps values by
			// position. Every entry but the last ends in a comma. A new column means changing this
			// list, getSelectParams, the view, the read loop and both binding blocks together.
			sbInsertColumns.append(" CADINI, ");
			sbInsertColumns.append(" DTADM, ");
			sbInsertColumns.append(" TPADMISSAO, ");
			sbInsertColumns.append(" INDADMISSAO, ");
			sbInsertColumns.append(" TPREGJOR, ");
			sbInsertColumns.append(" NATATIVIDADE, ");
			sbInsertColumns.append(" DTBASE, ");
			sbInsertColumns.append(" CNPJSINDCATEGPROF, ");
			sbInsertColumns.append(" OPCFGTS, ");
			sbInsertColumns.append(" DTOPCFGTS, ");
			sbInsertColumns.append(" HIPLEG, ");
			sbInsertColumns.append(" JUSTCONTR, ");
			sbInsertColumns.append(" TPINCLCONTR, ");
			sbInsertColumns.append(" TPINSCIDETOMADORSERV, ");
			sbInsertColumns.append(" NRINSCIDETOMADORSERV, ");
			sbInsertColumns.append(" TPINSCIDEESTABVINC, ");
			sbInsertColumns.append(" NRINSCIDEESTABVINC, ");
			sbInsertColumns.append(" CPFTRABSUBST, ");
			sbInsertColumns.append(" INDPROVIM, ");
			sbInsertColumns.append(" TPPROV, ");
			sbInsertColumns.append(" DTESOCIAL2205, ");
			sbInsertColumns.append(" DTESOCIAL2206, ");
			sbInsertColumns.append(" CPFANT, ");
			sbInsertColumns.append(" MATRICULAANT, ");
			sbInsertColumns.append(" DTALTCPF, ");
			sbInsertColumns.append(" OBSALTCPF, ");
			sbInsertColumns.append(" TPINSCANT, ");
			sbInsertColumns.append(" OBJDET, ");
			sbInsertColumns.append(" MODIFICOUCPF, ");
			sbInsertColumns.append(" TPPLANRP, ");
			sbInsertColumns.append(" NRPROCJUDINFODECJUD, ");
			sbInsertColumns.append(" CODCARGO, ");
			sbInsertColumns.append(" CODFUNCAO, ");
			sbInsertColumns.append(" CODCATEG, ");
			sbInsertColumns.append(" CODCATEG2, ");
			sbInsertColumns.append(" CODCARREIRA, ");
			sbInsertColumns.append(" DTINGRCARR, ");
			sbInsertColumns.append(" VRSALFX, ");
			sbInsertColumns.append(" UNDSALFIXO, ");
			sbInsertColumns.append(" DSCSALVAR, ");
			sbInsertColumns.append(" TPCONTR, ");
			sbInsertColumns.append(" DTTERM, ");
			sbInsertColumns.append(" CLAUASSEG, ");
			sbInsertColumns.append(" TPINSCLOCALTRABGERAL, ");
			sbInsertColumns.append(" NRINSCLOCALTRABGERAL, ");
			sbInsertColumns.append(" TPLOGRADLOCALTRABDOM, ");
			sbInsertColumns.append(" DSCLOGRADLOCALTRABDOM, ");
			sbInsertColumns.append(" NRLOGRADLOCALTRABDOM, ");
			sbInsertColumns.append(" COMPLEMENTOLOCALTRABDOM, ");
			sbInsertColumns.append(" BAIRROLOCALTRABDOM, ");
			sbInsertColumns.append(" CEPLOCALTRABDOM, ");
			sbInsertColumns.append(" CODMUNICLOCALTRABDOM, ");
			sbInsertColumns.append(" UFLOCALTRABDOM, ");
			sbInsertColumns.append(" QTDHRSSEM, ");
			sbInsertColumns.append(" TPJORNADA, ");
			sbInsertColumns.append(" DSCTPJORN, ");
			sbInsertColumns.append(" TMPPARC, ");
			sbInsertColumns.append(" CNPJSINDTRAB, ");
			sbInsertColumns.append(" NRPROCJUDALVARAJUDICIAL, ");
			sbInsertColumns.append(" CNPJEMPREGANT, ");
			sbInsertColumns.append(" MATRICANT, ");
			sbInsertColumns.append(" DTINIVINCULO, ");
			sbInsertColumns.append(" OBSERVACAOSUCESSAOVINC, ");
			sbInsertColumns.append(" DTINIAFAST, ");
			sbInsertColumns.append(" CODMOTAFAST, ");
			sbInsertColumns.append(" MTVALTER, ");
			sbInsertColumns.append(" JUSTPRORR, ");
			sbInsertColumns.append(" DSCALT, ");
			sbInsertColumns.append(" DTDESLIG, ");
			sbInsertColumns.append(" CODEMP, ");
			sbInsertColumns.append(" CHAVE, ");
			sbInsertColumns.append(" SITESOCIAL, ");
			sbInsertColumns.append(" TPAMB, ");
			sbInsertColumns.append(" TPINSCEMPREGADOR, ");
			sbInsertColumns.append(" NRINSCEMPREGADOR, ");
			sbInsertColumns.append(" CPFTRAB, ");
			sbInsertColumns.append(" NISTRAB, ");
			sbInsertColumns.append(" NMTRAB, ");
			sbInsertColumns.append(" DTALTERACAO, ");
			sbInsertColumns.append(" DTREF, ");
			sbInsertColumns.append(" EMAILALTERNAT, ");
			sbInsertColumns.append(" SEXO, ");
			sbInsertColumns.append(" RACACOR, ");
			sbInsertColumns.append(" ESTCIV, ");
			sbInsertColumns.append(" GRAUINSTR, ");
			sbInsertColumns.append(" INDPRIEMPR, ");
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
			sbInsertColumns.append(" INFOCOTA, ");
			sbInsertColumns.append(" OBSERVACAO, ");
			sbInsertColumns.append(" TRABAPOSENT, ");
			sbInsertColumns.append(" FONEPRINC, ");
			sbInsertColumns.append(" FONEALTERNAT, ");
			sbInsertColumns.append(" EMAILPRINC, ");
			sbInsertColumns.append(" MATRICULA, ");
			sbInsertColumns.append(" TPREGTRAB, ");
			sbInsertColumns.append(" TPREGPREV, ");
			sbInsertColumns.append(" NRRECINFPRELIM, ");
			sbInsertColumns.append(" DTNOMEACAO, ");
			sbInsertColumns.append(" DTPOSSE, ");
			sbInsertColumns.append(" DTEXERCICIO, ");
			sbInsertColumns.append(" OBSERVACAOMP, ");
			sbInsertColumns.append(" INDRETIFESOCIAL2206, ");
			sbInsertColumns.append(" TPINSCINFOCELETISTA, ");
			sbInsertColumns.append(" NRINSCINFOCELETISTA ");

			// The view text is wrapped as the subquery VW and filtered on :CODEMP, so the outer
			// SELECT picks the listed columns by name; the view itself refers to :TPAMB and
			// :DTREF.
			auxSql.appendSql("SELECT " + sbInsertColumns + " FROM (" + getViewSelectAdm(getDbtype())
					+ ") VW WHERE VW.CODEMP = :CODEMP ");
			// A scrollable result is required: rs is read to the end here, walked back to before
			// its first row, and then handed to getAlteracoesBase.
			auxSql.setScrollableResult(true);

			// FPTRIBUNAL and FPCONCATEVE are read as logical parameters through EventObjects and
			// bound under those names, together with TPAMB, CODEMP and DTREF.
			String paramFptribunal = eObj.getLogicoParameter(this.jdbc, "FPTRIBUNAL");
			String paramFpconcat = eObj.getLogicoParameter(this.jdbc, "FPCONCATEVE");
			
			auxSql.setNamedParameter("FPTRIBUNAL", paramFptribunal);
			auxSql.setNamedParameter("FPCONCATEVE", paramFpconcat);
			auxSql.setNamedParameter("TPAMB", this.tpAmb);
			auxSql.setNamedParameter("CODEMP", this.codEmp);
			auxSql.setNamedParameter("DTREF", this.referencia);
			rs = auxSql.executeQuery();

			// Each row becomes one Adm record, with every field copied through getObject, so
			// values keep whatever Java type the driver returns. The key is kept twice: as that
			// object inside the record, and as a String in chavesView.
			while (rs.next()) {
				admRegister = eObj.new Adm();
				admRegister.setCadini(rs.getObject("CADINI"));
				admRegister.setDtadm(rs.getObject("DTADM"));
				admRegister.setTpadmissao(rs.getObject("TPADMISSAO"));
				admRegister.setIndadmissao(rs.getObject("INDADMISSAO"));
				admRegister.setTpregjor(rs.getObject("TPREGJOR"));
				admRegister.setNatatividade(rs.getObject("NATATIVIDADE"));
				admRegister.setDtbase(rs.getObject("DTBASE"));
				admRegister.setCnpjsindcategprof(rs.getObject("CNPJSINDCATEGPROF"));
				admRegister.setOpcfgts(rs.getObject("OPCFGTS"));
				admRegister.setDtopcfgts(rs.getObject("DTOPCFGTS"));
				admRegister.setHipleg(rs.getObject("HIPLEG"));
				admRegister.setJustcontr(rs.getObject("JUSTCONTR"));
				admRegister.setTpinclcontr(rs.getObject("TPINCLCONTR"));
				admRegister.setTpinscidetomadorserv(rs.getObject("TPINSCIDETOMADORSERV"));
				admRegister.setNrinscidetomadorserv(rs.getObject("NRINSCIDETOMADORSERV"));
				admRegister.setTpinscideestabvinc(rs.getObject("TPINSCIDEESTABVINC"));
				admRegister.setNrinscideestabvinc(rs.getObject("NRINSCIDEESTABVINC"));
				admRegister.setCpftrabsubst(rs.getObject("CPFTRABSUBST"));
				admRegister.setIndprovim(rs.getObject("INDPROVIM"));
				admRegister.setTpprov(rs.getObject("TPPROV"));
				admRegister.setDtesocial2205(rs.getObject("DTESOCIAL2205"));
				admRegister.setDtesocial2206(rs.getObject("DTESOCIAL2206"));
				admRegister.setCpfant(rs.getObject("CPFANT"));
				admRegister.setMatriculaant(rs.getObject("MATRICULAANT"));
				admRegister.setDtaltcpf(rs.getObject("DTALTCPF"));
				admRegister.setObsaltcpf(rs.getObject("OBSALTCPF"));
				admRegister.setTpinscant(rs.getObject("TPINSCANT"));
				admRegister.setObjdet(rs.getObject("OBJDET"));
				admRegister.setModificoucpf(rs.getObject("MODIFICOUCPF"));
				admRegister.setTpplanrp(rs.getObject("TPPLANRP"));
				admRegister.setNrprocjudinfodecjud(rs.getObject("NRPROCJUDINFODECJUD"));
				admRegister.setCodcargo(rs.getObject("CODCARGO"));
				admRegister.setCodfuncao(rs.getObject("CODFUNCAO"));
				admRegister.setCodcateg(rs.getObject("CODCATEG"));
				admRegister.setCodcateg2(rs.getObject("CODCATEG2"));
				admRegister.setCodcarreira(rs.getObject("CODCARREIRA"));
				admRegister.setDtingrcarr(rs.getObject("DTINGRCARR"));
				admRegister.setVrsalfx(rs.getObject("VRSALFX"));
				admRegister.setUndsalfixo(rs.getObject("UNDSALFIXO"));
				admRegister.setDscsalvar(rs.getObject("DSCSALVAR"));
				admRegister.setTpcontr(rs.getObject("TPCONTR"));
				admRegister.setDtterm(rs.getObject("DTTERM"));
				admRegister.setClauasseg(rs.getObject("CLAUASSEG"));
				admRegister.setTpinsclocaltrabgeral(rs.getObject("TPINSCLOCALTRABGERAL"));
				admRegister.setNrinsclocaltrabgeral(rs.getObject("NRINSCLOCALTRABGERAL"));
				admRegister.setTplogradlocaltrabdom(rs.getObject("TPLOGRADLOCALTRABDOM"));
				admRegister.setDsclogradlocaltrabdom(rs.getObject("DSCLOGRADLOCALTRABDOM"));
				admRegister.setNrlogradlocaltrabdom(rs.getObject("NRLOGRADLOCALTRABDOM"));
				admRegister.setComplementolocaltrabdom(rs.getObject("COMPLEMENTOLOCALTRABDOM"));
				admRegister.setBairrolocaltrabdom(rs.getObject("BAIRROLOCALTRABDOM"));
				admRegister.setCeplocaltrabdom(rs.getObject("CEPLOCALTRABDOM"));
				admRegister.setCodmuniclocaltrabdom(rs.getObject("CODMUNICLOCALTRABDOM"));
				admRegister.setUflocaltrabdom(rs.getObject("UFLOCALTRABDOM"));
				admRegister.setQtdhrssem(rs.getObject("QTDHRSSEM"));
				admRegister.setTpjornada(rs.getObject("TPJORNADA"));
				admRegister.setDsctpjorn(rs.getObject("DSCTPJORN"));
				admRegister.setTmpparc(rs.getObject("TMPPARC"));
				admRegister.setCnpjsindtrab(rs.getObject("CNPJSINDTRAB"));
				admRegister.setNrprocjudalvarajudicial(rs.getObject("NRPROCJUDALVARAJUDICIAL"));
				admRegister.setCnpjempregant(rs.getObject("CNPJEMPREGANT"));
				admRegister.setMatricant(rs.getObject("MATRICANT"));
				admRegister.setDtinivinculo(rs.getObject("DTINIVINCULO"));
				admRegister.setObservacaosucessaovinc(rs.getObject("OBSERVACAOSUCESSAOVINC"));
				admRegister.setDtiniafast(rs.getObject("DTINIAFAST"));
				admRegister.setCodmotafast(rs.getObject("CODMOTAFAST"));
				admRegister.setMtvalter(rs.getObject("MTVALTER"));
				admRegister.setJustprorr(rs.getObject("JUSTPRORR"));
				admRegister.setDscalt(rs.getObject("DSCALT"));
				admRegister.setDtdeslig(rs.getObject("DTDESLIG"));
				// CODEMP is taken from the codEmp field, not from the row. The outer WHERE on
				// :CODEMP makes the two values equal anyway.
				admRegister.setCodemp(this.codEmp);
				admRegister.setChave(rs.getObject("CHAVE"));
				admRegister.setSitesocial(rs.getObject("SITESOCIAL"));

				admRegister.setTpamb(rs.getObject("TPAMB"));
				admRegister.setTpinscempregador(rs.getObject("TPINSCEMPREGADOR"));
				admRegister.setNrinscempregador(rs.getObject("NRINSCEMPREGADOR"));
				admRegister.setCpftrab(rs.getObject("CPFTRAB"));
				admRegister.setNistrab(rs.getObject("NISTRAB"));
				admRegister.setNmtrab(rs.getObject("NMTRAB"));
				admRegister.setDtalteracao(rs.getObject("DTALTERACAO"));
				admRegister.setDtref(rs.getObject("DTREF"));
				admRegister.setEmailalternat(rs.getObject("EMAILALTERNAT"));
				admRegister.setSexo(rs.getObject("SEXO"));
				admRegister.setRacacor(rs.getObject("RACACOR"));
				admRegister.setEstciv(rs.getObject("ESTCIV"));
				admRegister.setGrauinstr(rs.getObject("GRAUINSTR"));
				admRegister.setIndpriempr(rs.getObject("INDPRIEMPR"));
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
				admRegister.setInfocota(rs.getObject("INFOCOTA"));
				admRegister.setObservacao(rs.getObject("OBSERVACAO"));
				admRegister.setTrabaposent(rs.getObject("TRABAPOSENT"));
				admRegister.setFoneprinc(rs.getObject("FONEPRINC"));
				admRegister.setFonealternat(rs.getObject("FONEALTERNAT"));
				admRegister.setEmailprinc(rs.getObject("EMAILPRINC"));
				admRegister.setMatricula(rs.getObject("MATRICULA"));
				admRegister.setTpregtrab(rs.getObject("TPREGTRAB"));
				admRegister.setTpregprev(rs.getObject("TPREGPREV"));
				admRegister.setNrrecinfprelim(rs.getObject("NRRECINFPRELIM"));
				admRegister.setDtnomeacao(rs.getObject("DTNOMEACAO"));
				admRegister.setDtposse(rs.getObject("DTPOSSE"));
				admRegister.setDtexercicio(rs.getObject("DTEXERCICIO"));
				admRegister.setObservacaomp(rs.getObject("OBSERVACAOMP"));
				admRegister.setIndretifesocial2206(rs.getObject("INDRETIFESOCIAL2206"));
				admRegister.setNrInscInfoCeletista(rs.getObject("NRINSCINFOCELETISTA"));
				admRegister.setTpInscInfoCeletista(rs.getObject("TPINSCINFOCELETISTA"));
				// getString keeps the view keys comparable with the base-table keys, which are
				// read the same way. A null CHAVE would be added to the list as null.
				chavesView.add(rs.getString("CHAVE"));
				regListView.add(admRegister);
			}
			// rewind the scrollable result so it can be compared against the base table
			while (rs.previous()) {
				;
			}
			// The base table is read through a plain JDBC Statement on the wrapper's Connection,
			// scroll-insensitive and read-only, with the company code concatenated into the text.
			// The same Statement is reused for the second read after the deletes.
			stm = getJdbc().getConnection().createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY);
			rsTab = stm
					.executeQuery("SELECT " + sbInsertColumns + " FROM TFPSEVENTO_2200_BASE WHERE CODEMP = " + this.codEmp);
			// The first time a key is seen it goes into chavesTab, and every later copy goes into
			// garbageKeys. A key stored three times therefore appears once in chavesTab and twice
			// in garbageKeys; a null key follows the same rule.
			while (rsTab.next()) {
				if (!chavesTab.contains(rsTab.getString("CHAVE"))) {
					chavesTab.add(rsTab.getString("CHAVE"));
				} else {
					garbageKeys.add(rsTab.getString("CHAVE"));
				}
			}
			rsTab.close();
			// Example: base keys A, B, B, C and view keys A, B, D give chavesTab A, B, C and
			// garbageKeys B. Removing garbage leaves A, C. deletedKeys is A, C minus the view,
			// which is C. chavesTab then keeps A, the keys in both. insertedKeys is the view minus
			// A, which is B, D. So the repeated key B is purged below and later written again
			// fresh.
			chavesTab.removeAll(garbageKeys);
			deletedKeys.addAll(chavesTab);
			deletedKeys.removeAll(chavesView);
			chavesTab.removeAll(deletedKeys);
			insertedKeys.addAll(chavesView);
			insertedKeys.removeAll(chavesTab);
			// The two source lists are released here. On this path the clear calls on them in the
			// finally block throw NullPointerException, which is caught there.
			chavesTab = null;
			chavesView = null;
			// One parameterized DELETE by CODEMP and CHAVE is reused for both key lists.
			// cleanParameters runs before each binding so no value from the previous key carries
			// over.
			auxSql = new NativeSql(getJdbc());
			auxSql.appendSql("DELETE FROM TFPSEVENTO_2200_BASE WHERE CODEMP = :CODEMP AND CHAVE = :CHAVE");
			// Each repeated key loses all its copies, since the DELETE matches every row with that
			// key. A key listed twice in garbageKeys simply deletes nothing the second time. Null
			// and empty keys are skipped.
			for (int k = 0; k < garbageKeys.size(); k++) {
				if ((garbageKeys.get(k) != null) && (!"".equals(garbageKeys.get(k)))) {
					auxSql.cleanParameters();
					auxSql.setNamedParameter("CODEMP", this.codEmp);
					auxSql.setNamedParameter("CHAVE", garbageKeys.get(k));
					auxSql.executeUpdate();
				}
			}

			// Keys still stored but no longer returned by the view are deleted here, with the same
			// skip for null and empty keys.
			for (int k = 0; k < deletedKeys.size(); k++) {
				if ((deletedKeys.get(k) != null) && (!"".equals(deletedKeys.get(k)))) {
					auxSql.cleanParameters();
					auxSql.setNamedParameter("CODEMP", this.codEmp);
					auxSql.setNamedParameter("CHAVE", deletedKeys.get(k));
					auxSql.executeUpdate();
				}
			}
			// Rows with a null CHAVE cannot be matched by CHAVE = :CHAVE, since SQL equality with
			// null is never true. A separate IS NULL statement for the company removes them.
			auxSql.executeUpdate("DELETE FROM TFPSEVENTO_2200_BASE WHERE CODEMP = " + this.codEmp + " AND CHAVE IS NULL");
			auxSql = null;
			// Like the other System.gc calls, this only asks the JVM for a collection after
			// dropping references; it changes nothing that is read or written.
			System.gc();

			// The base table is read again after the deletes, so the rows removed above are no
			// longer in this result.
			rsTab = stm
					.executeQuery("SELECT " + sbInsertColumns + " FROM TFPSEVENTO_2200_BASE WHERE CODEMP = " + this.codEmp);
			EsocialHelper eHelper = new EsocialHelper();
			// getAlteracoesBase receives this result, the rewound view result and the key column
			// name. The keys it returns drive the delete-and-rewrite phase below, where they are
			// matched against regListView by CHAVE.
			List<Object> keys = eHelper.getAlteracoesBase(rsTab, rs, "CHAVE");
			// Under JDBC rules, closing the Statement also closes rsTab, so the close below is a
			// no-op that its try tolerates. rs is closed as well, because all later work binds
			// from regListView.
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

			// Builds INSERT INTO TFPSEVENTO_2200_BASE (columns) followed by the placeholder
			// SELECT, so one execution writes one row from the bound values. It is prepared now so
			// the refresh loop can bind the first matching record at once.
			auxSql = new NativeSql(getJdbc());
			auxSql.appendSql("INSERT INTO TFPSEVENTO_2200_BASE (");

			auxSql.appendSql(sbInsertColumns.toString());

			auxSql.appendSql(") ");

			auxSql.appendSql(getSelectParams());

			// With an empty key list, nothing is deleted or rewritten in this phase, and the new
			// keys are handled next.
			if (keys.size() > 0) {
				sbDeleteTab = new StringBuilder();
				sbDeleteTab.append("DELETE FROM TFPSEVENTO_2200_BASE WHERE CHAVE IN (");

				// deletes changed keys in batches of 500
				for (i = 0; i < keys.size(); i++) {
					// The check runs before a key is appended, so each statement holds at most 500
					// keys. Example with 1200 keys: at i = 500 and at i = 1000 the full list is
					// closed, executed and restarted; the remaining 200 are executed after the
					// loop.
					if (atual >= 500) {
						sbDeleteTab.append(")");
						auxSql.executeUpdate(sbDeleteTab.toString());
						atual = 0;
						sbDeleteTab = new StringBuilder();
						sbDeleteTab.append("DELETE FROM TFPSEVENTO_2200_BASE WHERE CHAVE IN (");
					}

					// A separator goes only between keys, because atual is 0 at the start of each
					// list.
					if (atual != 0) {
						sbDeleteTab.append(", ");
					}

					// Each key is written as a quoted text literal built by string concatenation,
					// not as a bound parameter.
					sbDeleteTab.append("\'" + keys.get(i) + "\'");
					atual++;
				}
				sbDeleteTab.append(")");
				// Runs the last list, which holds between 1 and 500 keys.
				if (atual > 0) {
					auxSql.executeUpdate(sbDeleteTab.toString());
				}
				// From here atual counts INSERTs that are bound but not yet executed; the deferred
				// pattern below keeps it at 0 or 1.
				atual = 0;

				// Every returned key is compared with every record, so a key matching several
				// records writes each of them. Records whose key is null, or not returned, are
				// left for the later phases.
				for (i = 0; i < keys.size(); i++) {
					for (int k = 0; k < regListView.size(); k++) {
						if ((regListView.get(k) != null) && (keys.get(i) != null)
								&& (regListView.get(k).getChave() != null)
								&& (regListView.get(k).getChave().equals(keys.get(i)))) {

							// Execution lags one match behind. A record's INSERT runs when the
							// next match is found, or after the loop. Example with three matches:
							// bind the first; on the second, run the first, rebuild and bind; on
							// the third, run the second; the check after the loop runs the third.
							if (atual >= 1) {
								auxSql.executeUpdate();
								auxSql.cleanParameters();
								// The old NativeSql is released and a new one is built with the
								// same INSERT text, so each record gets a fresh statement and
								// parameter set.
								NativeSql.releaseResources(auxSql);
								auxSql = new NativeSql(getJdbc());
								System.gc();
								atual = 0;

								auxSql.appendSql("INSERT INTO TFPSEVENTO_2200_BASE (");

								auxSql.appendSql(sbInsertColumns.toString());

								auxSql.appendSql(") ");

								auxSql.appendSql(getSelectParams());
							}
							// These names must match the getSelectParams placeholders exactly,
							// including the run-on names such as DTESOCIAL22051 and CODCATEG21.
							auxSql.setNamedParameter("CADINI1", regListView.get(k).getCadini());
							auxSql.setNamedParameter("DTADM1", regListView.get(k).getDtadm());
							auxSql.setNamedParameter("TPADMISSAO1", regListView.get(k).getTpadmissao());
							auxSql.setNamedParameter("INDADMISSAO1", regListView.get(k).getIndadmissao());
							auxSql.setNamedParameter("TPREGJOR1", regListView.get(k).getTpregjor());
							auxSql.setNamedParameter("NATATIVIDADE1", regListView.get(k).getNatatividade());
							auxSql.setNamedParameter("DTBASE1", regListView.get(k).getDtbase());
							auxSql.setNamedParameter("CNPJSINDCATEGPROF1", regListView.get(k).getCnpjsindcategprof());
							auxSql.setNamedParameter("OPCFGTS1", regListView.get(k).getOpcfgts());
							auxSql.setNamedParameter("DTOPCFGTS1", regListView.get(k).getDtopcfgts());
							auxSql.setNamedParameter("HIPLEG1", regListView.get(k).getHipleg());
							auxSql.setNamedParameter("JUSTCONTR1", regListView.get(k).getJustcontr());
							auxSql.setNamedParameter("TPINCLCONTR1", regListView.get(k).getTpinclcontr());
							auxSql.setNamedParameter("TPINSCIDETOMADORSERV1", regListView.get(k).getTpinscidetomadorserv());
							auxSql.setNamedParameter("NRINSCIDETOMADORSERV1", regListView.get(k).getNrinscidetomadorserv());
							auxSql.setNamedParameter("TPINSCIDEESTABVINC1", regListView.get(k).getTpinscideestabvinc());
							auxSql.setNamedParameter("NRINSCIDEESTABVINC1", regListView.get(k).getNrinscideestabvinc());
							auxSql.setNamedParameter("CPFTRABSUBST1", regListView.get(k).getCpftrabsubst());
							auxSql.setNamedParameter("INDPROVIM1", regListView.get(k).getIndprovim());
							auxSql.setNamedParameter("TPPROV1", regListView.get(k).getTpprov());
							auxSql.setNamedParameter("DTESOCIAL22051", regListView.get(k).getDtesocial2205());
							auxSql.setNamedParameter("DTESOCIAL22061", regListView.get(k).getDtesocial2206());
							auxSql.setNamedParameter("CPFANT1", regListView.get(k).getCpfant());
							auxSql.setNamedParameter("MATRICULAANT1", regListView.get(k).getMatriculaant());
							auxSql.setNamedParameter("DTALTCPF1", regListView.get(k).getDtaltcpf());
							auxSql.setNamedParameter("OBSALTCPF1", regListView.get(k).getObsaltcpf());
							auxSql.setNamedParameter("TPINSCANT1", regListView.get(k).getTpinscant());
							auxSql.setNamedParameter("OBJDET1", regListView.get(k).getObjdet());
							auxSql.setNamedParameter("MODIFICOUCPF1", regListView.get(k).getModificoucpf());
							auxSql.setNamedParameter("TPPLANRP1", regListView.get(k).getTpplanrp());
							auxSql.setNamedParameter("NRPROCJUDINFODECJUD1", regListView.get(k).getNrprocjudinfodecjud());
							auxSql.setNamedParameter("CODCARGO1", regListView.get(k).getCodcargo());
							auxSql.setNamedParameter("CODFUNCAO1", regListView.get(k).getCodfuncao());
							auxSql.setNamedParameter("CODCATEG1", regListView.get(k).getCodcateg());
							auxSql.setNamedParameter("CODCATEG21", regListView.get(k).getCodcateg2());
							auxSql.setNamedParameter("CODCARREIRA1", regListView.get(k).getCodcarreira());
							auxSql.setNamedParameter("DTINGRCARR1", regListView.get(k).getDtingrcarr());
							auxSql.setNamedParameter("VRSALFX1", regListView.get(k).getVrsalfx());
							auxSql.setNamedParameter("UNDSALFIXO1", regListView.get(k).getUndsalfixo());
							auxSql.setNamedParameter("DSCSALVAR1", regListView.get(k).getDscsalvar());
							auxSql.setNamedParameter("TPCONTR1", regListView.get(k).getTpcontr());
							auxSql.setNamedParameter("DTTERM1", regListView.get(k).getDtterm());
							auxSql.setNamedParameter("CLAUASSEG1", regListView.get(k).getClauasseg());
							auxSql.setNamedParameter("TPINSCLOCALTRABGERAL1", regListView.get(k).getTpinsclocaltrabgeral());
							auxSql.setNamedParameter("NRINSCLOCALTRABGERAL1", regListView.get(k).getNrinsclocaltrabgeral());
							auxSql.setNamedParameter("TPLOGRADLOCALTRABDOM1", regListView.get(k).getTplogradlocaltrabdom());
							auxSql.setNamedParameter("DSCLOGRADLOCALTRABDOM1",
									regListView.get(k).getDsclogradlocaltrabdom());
							auxSql.setNamedParameter("NRLOGRADLOCALTRABDOM1", regListView.get(k).getNrlogradlocaltrabdom());
							auxSql.setNamedParameter("COMPLEMENTOLOCALTRABDOM1",
									regListView.get(k).getComplementolocaltrabdom());
							auxSql.setNamedParameter("BAIRROLOCALTRABDOM1", regListView.get(k).getBairrolocaltrabdom());
							auxSql.setNamedParameter("CEPLOCALTRABDOM1", regListView.get(k).getCeplocaltrabdom());
							auxSql.setNamedParameter("CODMUNICLOCALTRABDOM1",
									regListView.get(k).getCodmuniclocaltrabdom());
							auxSql.setNamedParameter("UFLOCALTRABDOM1", regListView.get(k).getUflocaltrabdom());
							auxSql.setNamedParameter("QTDHRSSEM1", regListView.get(k).getQtdhrssem());
							auxSql.setNamedParameter("TPJORNADA1", regListView.get(k).getTpjornada());
							auxSql.setNamedParameter("DSCTPJORN1", regListView.get(k).getDsctpjorn());
							auxSql.setNamedParameter("TMPPARC1", regListView.get(k).getTmpparc());
							auxSql.setNamedParameter("CNPJSINDTRAB1", regListView.get(k).getCnpjsindtrab());
							auxSql.setNamedParameter("NRPROCJUDALVARAJUDICIAL1",
									regListView.get(k).getNrprocjudalvarajudicial());
							auxSql.setNamedParameter("CNPJEMPREGANT1", regListView.get(k).getCnpjempregant());
							auxSql.setNamedParameter("MATRICANT1", regListView.get(k).getMatricant());
							auxSql.setNamedParameter("DTINIVINCULO1", regListView.get(k).getDtinivinculo());
							auxSql.setNamedParameter("OBSERVACAOSUCESSAOVINC1",
									regListView.get(k).getObservacaosucessaovinc());
							auxSql.setNamedParameter("DTINIAFAST1", regListView.get(k).getDtiniafast());
							auxSql.setNamedParameter("CODMOTAFAST1", regListView.get(k).getCodmotafast());
							auxSql.setNamedParameter("MTVALTER1", regListView.get(k).getMtvalter());
							auxSql.setNamedParameter("JUSTPRORR1", regListView.get(k).getJustprorr());
							auxSql.setNamedParameter("DSCALT1", regListView.get(k).getDscalt());
							auxSql.setNamedParameter("DTDESLIG1", regListView.get(k).getDtdeslig());
							// CODEMP1 comes from the record, which holds the codEmp field rather
							// than the row's value.
							auxSql.setNamedParameter("CODEMP1", regListView.get(k).getCodemp());
							auxSql.setNamedParameter("CHAVE1", regListView.get(k).getChave());
							auxSql.setNamedParameter("SITESOCIAL1", regListView.get(k).getSitesocial());

							auxSql.setNamedParameter("TPAMB1", regListView.get(k).getTpamb());
							auxSql.setNamedParameter("TPINSCEMPREGADOR1", regListView.get(k).getTpinscempregador());
							auxSql.setNamedParameter("NRINSCEMPREGADOR1", regListView.get(k).getNrinscempregador());
							auxSql.setNamedParameter("CPFTRAB1", regListView.get(k).getCpftrab());
							auxSql.setNamedParameter("NISTRAB1", regListView.get(k).getNistrab());
							auxSql.setNamedParameter("NMTRAB1", regListView.get(k).getNmtrab());
							auxSql.setNamedParameter("DTALTERACAO1", regListView.get(k).getDtalteracao());
							auxSql.setNamedParameter("DTREF1", regListView.get(k).getDtref());
							auxSql.setNamedParameter("EMAILALTERNAT1", regListView.get(k).getEmailalternat());
							auxSql.setNamedParameter("SEXO1", regListView.get(k).getSexo());
							auxSql.setNamedParameter("RACACOR1", regListView.get(k).getRacacor());
							auxSql.setNamedParameter("ESTCIV1", regListView.get(k).getEstciv());
							auxSql.setNamedParameter("GRAUINSTR1", regListView.get(k).getGrauinstr());
							auxSql.setNamedParameter("INDPRIEMPR1", regListView.get(k).getIndpriempr());
							auxSql.setNamedParameter("NMSOC1", regListView.get(k).getNmsoc());
							auxSql.setNamedParameter("DTNASCTONASCIMENTO1",
									regListView.get(k).getDtnasctonascimento());
							auxSql.setNamedParameter("CODMUNICNASCIMENTO1",
									regListView.get(k).getCodmunicnascimento());
							auxSql.setNamedParameter("UFNASCIMENTO1", regListView.get(k).getUfnascimento());
							auxSql.setNamedParameter("PAISNASCTONASCIMENTO1",
									regListView.get(k).getPaisnasctonascimento());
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
							auxSql.setNamedParameter("COMPLEMENTOEXTERIOR1",
									regListView.get(k).getComplementoexterior());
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
							auxSql.setNamedParameter("INFOCOTA1", regListView.get(k).getInfocota());
							auxSql.setNamedParameter("OBSERVACAO1", regListView.get(k).getObservacao());
							auxSql.setNamedParameter("TRABAPOSENT1", regListView.get(k).getTrabaposent());
							auxSql.setNamedParameter("FONEPRINC1", regListView.get(k).getFoneprinc());
							auxSql.setNamedParameter("FONEALTERNAT1", regListView.get(k).getFonealternat());
							auxSql.setNamedParameter("EMAILPRINC1", regListView.get(k).getEmailprinc());
							auxSql.setNamedParameter("MATRICULA1", regListView.get(k).getMatricula());
							auxSql.setNamedParameter("TPREGTRAB1", regListView.get(k).getTpregtrab());
							auxSql.setNamedParameter("TPREGPREV1", regListView.get(k).getTpregprev());
							auxSql.setNamedParameter("NRRECINFPRELIM1", regListView.get(k).getNrrecinfprelim());
							auxSql.setNamedParameter("DTNOMEACAO1", regListView.get(k).getDtnomeacao());
							auxSql.setNamedParameter("DTPOSSE1", regListView.get(k).getDtposse());
							auxSql.setNamedParameter("DTEXERCICIO1", regListView.get(k).getDtexercicio());
							auxSql.setNamedParameter("OBSERVACAOMP1", regListView.get(k).getObservacaomp());
							auxSql.setNamedParameter("INDRETIFESOCIAL22061", regListView.get(k).getIndretifesocial2206());
							auxSql.setNamedParameter("TPINSCINFOCELETISTA1", regListView.get(k).getTpInscInfoCeletista());
							auxSql.setNamedParameter("NRINSCINFOCELETISTA1", regListView.get(k).getNrInscInfoCeletista());

							atual++;
							// The record is destroyed once its values have been handed to auxSql.
							// The finally block destroys it again, and its try ignores any failure
							// from that.
							regListView.get(k).destroy();
						}
					}
				}
				// Runs the INSERT still pending from the last match and replaces auxSql. atual is
				// not reset here and stays at 1.
				if (atual != 0) {
					auxSql.executeUpdate();
					auxSql.cleanParameters();
					NativeSql.releaseResources(auxSql);
					auxSql = new NativeSql(getJdbc());
				}
			}

			// The refresh keys are no longer needed once every matching record has been written.
			keys = null;
			System.gc();

			// This reset is needed: the refresh phase can leave atual at 1. Without it, the first
			// new key would run executeUpdate on the fresh statement before any parameter was
			// bound.
			atual = 0;

			// A fresh INSERT for keys new to the base, which include keys whose repeated rows were
			// purged above.
			auxSql = new NativeSql(getJdbc());
			auxSql.appendSql("INSERT INTO TFPSEVENTO_2200_BASE (");

			auxSql.appendSql(sbInsertColumns.toString());

			auxSql.appendSql(")");

			auxSql.appendSql(getSelectParams());
			// Same nested matching and one-behind execution as the refresh phase, driven by
			// insertedKeys. equals is called on the key, so a record with a null key never
			// matches, and the null check skips null keys.
			for (int l = 0; l < insertedKeys.size(); l++) {

				for (int k = 0; k < regListView.size(); k++) {
					if ((insertedKeys.get(l) != null) && (regListView.get(k) != null)
							&& (insertedKeys.get(l).equals(regListView.get(k).getChave()))) {

						// Same step as the refresh phase: run the pending record, then release and
						// rebuild the statement before binding the next one.
						if (atual >= 1) {
							auxSql.executeUpdate();
							auxSql.cleanParameters();
							NativeSql.releaseResources(auxSql);
							auxSql = new NativeSql(getJdbc());
							System.gc();
							atual = 0;

							auxSql.appendSql("INSERT INTO TFPSEVENTO_2200_BASE (");

							auxSql.appendSql(sbInsertColumns.toString());

							auxSql.appendSql(") ");

							auxSql.appendSql(getSelectParams());
						}

						auxSql.setNamedParameter("CADINI1", regListView.get(k).getCadini());
						auxSql.setNamedParameter("DTADM1", regListView.get(k).getDtadm());
						auxSql.setNamedParameter("TPADMISSAO1", regListView.get(k).getTpadmissao());
						auxSql.setNamedParameter("INDADMISSAO1", regListView.get(k).getIndadmissao());
						auxSql.setNamedParameter("TPREGJOR1", regListView.get(k).getTpregjor());
						auxSql.setNamedParameter("NATATIVIDADE1", regListView.get(k).getNatatividade());
						auxSql.setNamedParameter("DTBASE1", regListView.get(k).getDtbase());
						auxSql.setNamedParameter("CNPJSINDCATEGPROF1", regListView.get(k).getCnpjsindcategprof());
						auxSql.setNamedParameter("OPCFGTS1", regListView.get(k).getOpcfgts());
						auxSql.setNamedParameter("DTOPCFGTS1", regListView.get(k).getDtopcfgts());
						auxSql.setNamedParameter("HIPLEG1", regListView.get(k).getHipleg());
						auxSql.setNamedParameter("JUSTCONTR1", regListView.get(k).getJustcontr());
						auxSql.setNamedParameter("TPINCLCONTR1", regListView.get(k).getTpinclcontr());
						auxSql.setNamedParameter("TPINSCIDETOMADORSERV1", regListView.get(k).getTpinscidetomadorserv());
						auxSql.setNamedParameter("NRINSCIDETOMADORSERV1", regListView.get(k).getNrinscidetomadorserv());
						auxSql.setNamedParameter("TPINSCIDEESTABVINC1", regListView.get(k).getTpinscideestabvinc());
						auxSql.setNamedParameter("NRINSCIDEESTABVINC1", regListView.get(k).getNrinscideestabvinc());
						auxSql.setNamedParameter("CPFTRABSUBST1", regListView.get(k).getCpftrabsubst());
						auxSql.setNamedParameter("INDPROVIM1", regListView.get(k).getIndprovim());
						auxSql.setNamedParameter("TPPROV1", regListView.get(k).getTpprov());
						auxSql.setNamedParameter("DTESOCIAL22051", regListView.get(k).getDtesocial2205());
						auxSql.setNamedParameter("DTESOCIAL22061", regListView.get(k).getDtesocial2206());
						auxSql.setNamedParameter("CPFANT1", regListView.get(k).getCpfant());
						auxSql.setNamedParameter("MATRICULAANT1", regListView.get(k).getMatriculaant());
						auxSql.setNamedParameter("DTALTCPF1", regListView.get(k).getDtaltcpf());
						auxSql.setNamedParameter("OBSALTCPF1", regListView.get(k).getObsaltcpf());
						auxSql.setNamedParameter("TPINSCANT1", regListView.get(k).getTpinscant());
						auxSql.setNamedParameter("OBJDET1", regListView.get(k).getObjdet());
						auxSql.setNamedParameter("MODIFICOUCPF1", regListView.get(k).getModificoucpf());
						auxSql.setNamedParameter("TPPLANRP1", regListView.get(k).getTpplanrp());
						auxSql.setNamedParameter("NRPROCJUDINFODECJUD1", regListView.get(k).getNrprocjudinfodecjud());
						auxSql.setNamedParameter("CODCARGO1", regListView.get(k).getCodcargo());
						auxSql.setNamedParameter("CODFUNCAO1", regListView.get(k).getCodfuncao());
						auxSql.setNamedParameter("CODCATEG1", regListView.get(k).getCodcateg());
						auxSql.setNamedParameter("CODCATEG21", regListView.get(k).getCodcateg2());
						auxSql.setNamedParameter("CODCARREIRA1", regListView.get(k).getCodcarreira());
						auxSql.setNamedParameter("DTINGRCARR1", regListView.get(k).getDtingrcarr());
						auxSql.setNamedParameter("VRSALFX1", regListView.get(k).getVrsalfx());
						auxSql.setNamedParameter("UNDSALFIXO1", regListView.get(k).getUndsalfixo());
						auxSql.setNamedParameter("DSCSALVAR1", regListView.get(k).getDscsalvar());
						auxSql.setNamedParameter("TPCONTR1", regListView.get(k).getTpcontr());
						auxSql.setNamedParameter("DTTERM1", regListView.get(k).getDtterm());
						auxSql.setNamedParameter("CLAUASSEG1", regListView.get(k).getClauasseg());
						auxSql.setNamedParameter("TPINSCLOCALTRABGERAL1", regListView.get(k).getTpinsclocaltrabgeral());
						auxSql.setNamedParameter("NRINSCLOCALTRABGERAL1", regListView.get(k).getNrinsclocaltrabgeral());
						auxSql.setNamedParameter("TPLOGRADLOCALTRABDOM1", regListView.get(k).getTplogradlocaltrabdom());
						auxSql.setNamedParameter("DSCLOGRADLOCALTRABDOM1",
								regListView.get(k).getDsclogradlocaltrabdom());
						auxSql.setNamedParameter("NRLOGRADLOCALTRABDOM1", regListView.get(k).getNrlogradlocaltrabdom());
						auxSql.setNamedParameter("COMPLEMENTOLOCALTRABDOM1",
								regListView.get(k).getComplementolocaltrabdom());
						auxSql.setNamedParameter("BAIRROLOCALTRABDOM1", regListView.get(k).getBairrolocaltrabdom());
						auxSql.setNamedParameter("CEPLOCALTRABDOM1", regListView.get(k).getCeplocaltrabdom());
						auxSql.setNamedParameter("CODMUNICLOCALTRABDOM1", regListView.get(k).getCodmuniclocaltrabdom());
						auxSql.setNamedParameter("UFLOCALTRABDOM1", regListView.get(k).getUflocaltrabdom());
						auxSql.setNamedParameter("QTDHRSSEM1", regListView.get(k).getQtdhrssem());
						auxSql.setNamedParameter("TPJORNADA1", regListView.get(k).getTpjornada());
						auxSql.setNamedParameter("DSCTPJORN1", regListView.get(k).getDsctpjorn());
						auxSql.setNamedParameter("TMPPARC1", regListView.get(k).getTmpparc());
						auxSql.setNamedParameter("CNPJSINDTRAB1", regListView.get(k).getCnpjsindtrab());
						auxSql.setNamedParameter("NRPROCJUDALVARAJUDICIAL1",
								regListView.get(k).getNrprocjudalvarajudicial());
						auxSql.setNamedParameter("CNPJEMPREGANT1", regListView.get(k).getCnpjempregant());
						auxSql.setNamedParameter("MATRICANT1", regListView.get(k).getMatricant());
						auxSql.setNamedParameter("DTINIVINCULO1", regListView.get(k).getDtinivinculo());
						auxSql.setNamedParameter("OBSERVACAOSUCESSAOVINC1",
								regListView.get(k).getObservacaosucessaovinc());
						auxSql.setNamedParameter("DTINIAFAST1", regListView.get(k).getDtiniafast());
						auxSql.setNamedParameter("CODMOTAFAST1", regListView.get(k).getCodmotafast());
						auxSql.setNamedParameter("MTVALTER1", regListView.get(k).getMtvalter());
						auxSql.setNamedParameter("JUSTPRORR1", regListView.get(k).getJustprorr());
						auxSql.setNamedParameter("DSCALT1", regListView.get(k).getDscalt());
						auxSql.setNamedParameter("DTDESLIG1", regListView.get(k).getDtdeslig());
						auxSql.setNamedParameter("CODEMP1", regListView.get(k).getCodemp());
						auxSql.setNamedParameter("CHAVE1", regListView.get(k).getChave());
						auxSql.setNamedParameter("SITESOCIAL1", regListView.get(k).getSitesocial());

						auxSql.setNamedParameter("TPAMB1", regListView.get(k).getTpamb());
						auxSql.setNamedParameter("TPINSCEMPREGADOR1", regListView.get(k).getTpinscempregador());
						auxSql.setNamedParameter("NRINSCEMPREGADOR1", regListView.get(k).getNrinscempregador());
						auxSql.setNamedParameter("CPFTRAB1", regListView.get(k).getCpftrab());
						auxSql.setNamedParameter("NISTRAB1", regListView.get(k).getNistrab());
						auxSql.setNamedParameter("NMTRAB1", regListView.get(k).getNmtrab());
						auxSql.setNamedParameter("DTALTERACAO1", regListView.get(k).getDtalteracao());
						auxSql.setNamedParameter("DTREF1", regListView.get(k).getDtref());
						auxSql.setNamedParameter("EMAILALTERNAT1", regListView.get(k).getEmailalternat());
						auxSql.setNamedParameter("SEXO1", regListView.get(k).getSexo());
						auxSql.setNamedParameter("RACACOR1", regListView.get(k).getRacacor());
						auxSql.setNamedParameter("ESTCIV1", regListView.get(k).getEstciv());
						auxSql.setNamedParameter("GRAUINSTR1", regListView.get(k).getGrauinstr());
						auxSql.setNamedParameter("INDPRIEMPR1", regListView.get(k).getIndpriempr());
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
						auxSql.setNamedParameter("INFOCOTA1", regListView.get(k).getInfocota());
						auxSql.setNamedParameter("OBSERVACAO1", regListView.get(k).getObservacao());
						auxSql.setNamedParameter("TRABAPOSENT1", regListView.get(k).getTrabaposent());
						auxSql.setNamedParameter("FONEPRINC1", regListView.get(k).getFoneprinc());
						auxSql.setNamedParameter("FONEALTERNAT1", regListView.get(k).getFonealternat());
						auxSql.setNamedParameter("EMAILPRINC1", regListView.get(k).getEmailprinc());
						auxSql.setNamedParameter("MATRICULA1", regListView.get(k).getMatricula());
						auxSql.setNamedParameter("TPREGTRAB1", regListView.get(k).getTpregtrab());
						auxSql.setNamedParameter("TPREGPREV1", regListView.get(k).getTpregprev());
						auxSql.setNamedParameter("NRRECINFPRELIM1", regListView.get(k).getNrrecinfprelim());
						auxSql.setNamedParameter("DTNOMEACAO1", regListView.get(k).getDtnomeacao());
						auxSql.setNamedParameter("DTPOSSE1", regListView.get(k).getDtposse());
						auxSql.setNamedParameter("DTEXERCICIO1", regListView.get(k).getDtexercicio());
						auxSql.setNamedParameter("OBSERVACAOMP1", regListView.get(k).getObservacaomp());
						auxSql.setNamedParameter("INDRETIFESOCIAL22061", regListView.get(k).getIndretifesocial2206());
						auxSql.setNamedParameter("TPINSCINFOCELETISTA1", regListView.get(k).getTpInscInfoCeletista());
						auxSql.setNamedParameter("NRINSCINFOCELETISTA1", regListView.get(k).getNrInscInfoCeletista());

						atual++;
						// As in the refresh phase, the record is destroyed as soon as its values
						// are bound.
						regListView.get(k).destroy();
					}
				}
			}

			// Runs the INSERT for the last new key; without it, the final matched record would be
			// bound but never written.
			if (atual != 0) {
				auxSql.executeUpdate();
				auxSql.cleanParameters();
				NativeSql.releaseResources(auxSql);
				auxSql = new NativeSql(getJdbc());
			}
		} catch (Exception e) {
			// The exception is rethrown as it is; the finally block below still runs before it
			// leaves the method.
			throw e;
		} finally {
			// Cleanup runs on success and failure alike. Each step has its own try so one failure
			// cannot stop the rest, and most errors here are swallowed without a trace.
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
			// On the success path chavesTab and chavesView are null by now, so these two clear
			// calls throw NullPointerException and are caught.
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
			sbDeleteTab = null;
			sbInsertColumns = null;
			eObj = null;
			// admRegister still points at the last record built by the read loop, which is also in
			// regListView, so it may be destroyed a second time here. The nested finally leaves
			// the local null whatever happens.
			try {
				try {
					if (admRegister != null)
						admRegister.destroy();

					admRegister = null;
				} catch (Exception e) {
					admRegister = null;
				}

			} finally {
				admRegister = null;
			}


			System.gc();

			// rs and rsTab are normally closed already on the success path. Closing again is a
			// no-op under JDBC, and each handler prints any failure and moves on.
			if (rs != null)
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


			if (rsTab != null)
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


			// stm is closed here when an exception struck before its normal close. On success it
			// is closed a second time, which JDBC allows.
			if (stm != null)
				try {
					try {
						stm.close();
						stm = null;
					} catch (Exception e) {
						e.printStackTrace();
						stm = null;
					}
				} finally {
					stm = null;
				}


			// Releases whatever NativeSql auxSql holds at the end. On success this is a statement
			// built after the last flush or at the start of the insert phase and never executed.
			// Errors are printed.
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
		// A final collection hint after cleanup; it does not affect what was written.
		System.gc();
	}

	/**
	 * The SELECT of named placeholders used as the source of every INSERT into
	 * TFPSEVENTO_2200_BASE: the column name plus "1", in exactly the order of sbInsertColumns, FROM
	 * DUAL, so each execution inserts one record.
	 */
	private String getSelectParams() {
		StringBuilder sbSelect = new StringBuilder();

		sbSelect.append("SELECT ");
		// Names ending in a digit run on with the added 1: DTESOCIAL2205 becomes DTESOCIAL22051,
		// CODCATEG2 becomes CODCATEG21 and INDRETIFESOCIAL2206 becomes INDRETIFESOCIAL22061. The
		// binding code must use these exact names.
		sbSelect.append(":CADINI1 ");
		sbSelect.append(",:DTADM1 ");
		sbSelect.append(",:TPADMISSAO1 ");
		sbSelect.append(",:INDADMISSAO1 ");
		sbSelect.append(",:TPREGJOR1 ");
		sbSelect.append(",:NATATIVIDADE1 ");
		sbSelect.append(",:DTBASE1 ");
		sbSelect.append(",:CNPJSINDCATEGPROF1 ");
		sbSelect.append(",:OPCFGTS1 ");
		sbSelect.append(",:DTOPCFGTS1 ");
		sbSelect.append(",:HIPLEG1 ");
		sbSelect.append(",:JUSTCONTR1 ");
		sbSelect.append(",:TPINCLCONTR1 ");
		sbSelect.append(",:TPINSCIDETOMADORSERV1 ");
		sbSelect.append(",:NRINSCIDETOMADORSERV1 ");
		sbSelect.append(",:TPINSCIDEESTABVINC1 ");
		sbSelect.append(",:NRINSCIDEESTABVINC1 ");
		sbSelect.append(",:CPFTRABSUBST1 ");
		sbSelect.append(",:INDPROVIM1 ");
		sbSelect.append(",:TPPROV1 ");
		sbSelect.append(",:DTESOCIAL22051 ");
		sbSelect.append(",:DTESOCIAL22061 ");
		sbSelect.append(",:CPFANT1 ");
		sbSelect.append(",:MATRICULAANT1 ");
		sbSelect.append(",:DTALTCPF1 ");
		sbSelect.append(",:OBSALTCPF1 ");
		sbSelect.append(",:TPINSCANT1 ");
		sbSelect.append(",:OBJDET1 ");
		sbSelect.append(",:MODIFICOUCPF1 ");
		sbSelect.append(",:TPPLANRP1 ");
		sbSelect.append(",:NRPROCJUDINFODECJUD1 ");
		sbSelect.append(",:CODCARGO1 ");
		sbSelect.append(",:CODFUNCAO1 ");
		sbSelect.append(",:CODCATEG1 ");
		sbSelect.append(",:CODCATEG21 ");
		sbSelect.append(",:CODCARREIRA1 ");
		sbSelect.append(",:DTINGRCARR1 ");
		sbSelect.append(",:VRSALFX1 ");
		sbSelect.append(",:UNDSALFIXO1 ");
		sbSelect.append(",:DSCSALVAR1 ");
		sbSelect.append(",:TPCONTR1 ");
		sbSelect.append(",:DTTERM1 ");
		sbSelect.append(",:CLAUASSEG1 ");
		sbSelect.append(",:TPINSCLOCALTRABGERAL1 ");
		sbSelect.append(",:NRINSCLOCALTRABGERAL1 ");
		sbSelect.append(",:TPLOGRADLOCALTRABDOM1 ");
		sbSelect.append(",:DSCLOGRADLOCALTRABDOM1 ");
		sbSelect.append(",:NRLOGRADLOCALTRABDOM1 ");
		sbSelect.append(",:COMPLEMENTOLOCALTRABDOM1 ");
		sbSelect.append(",:BAIRROLOCALTRABDOM1 ");
		sbSelect.append(",:CEPLOCALTRABDOM1 ");
		sbSelect.append(",:CODMUNICLOCALTRABDOM1 ");
		sbSelect.append(",:UFLOCALTRABDOM1 ");
		sbSelect.append(",:QTDHRSSEM1 ");
		sbSelect.append(",:TPJORNADA1 ");
		sbSelect.append(",:DSCTPJORN1 ");
		sbSelect.append(",:TMPPARC1 ");
		sbSelect.append(",:CNPJSINDTRAB1 ");
		sbSelect.append(",:NRPROCJUDALVARAJUDICIAL1 ");
		sbSelect.append(",:CNPJEMPREGANT1 ");
		sbSelect.append(",:MATRICANT1 ");
		sbSelect.append(",:DTINIVINCULO1 ");
		sbSelect.append(",:OBSERVACAOSUCESSAOVINC1 ");
		sbSelect.append(",:DTINIAFAST1 ");
		sbSelect.append(",:CODMOTAFAST1 ");
		sbSelect.append(",:MTVALTER1 ");
		sbSelect.append(",:JUSTPRORR1 ");
		sbSelect.append(",:DSCALT1 ");
		sbSelect.append(",:DTDESLIG1 ");
		// CODEMP1 and CHAVE1 put the company code and the key in the same positions that CODEMP
		// and CHAVE hold in the column list.
		sbSelect.append(",:CODEMP1 ");
		sbSelect.append(",:CHAVE1 ");
		sbSelect.append(",:SITESOCIAL1 ");
		sbSelect.append(",:TPAMB1 ");
		sbSelect.append(",:TPINSCEMPREGADOR1 ");
		sbSelect.append(",:NRINSCEMPREGADOR1 ");
		sbSelect.append(",:CPFTRAB1 ");
		sbSelect.append(",:NISTRAB1 ");
		sbSelect.append(",:NMTRAB1 ");
		sbSelect.append(",:DTALTERACAO1 ");
		sbSelect.append(",:DTREF1 ");
		sbSelect.append(",:EMAILALTERNAT1 ");
		sbSelect.append(",:SEXO1 ");
		sbSelect.append(",:RACACOR1 ");
		sbSelect.append(",:ESTCIV1 ");
		sbSelect.append(",:GRAUINSTR1 ");
		sbSelect.append(",:INDPRIEMPR1 ");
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
		sbSelect.append(",:INFOCOTA1 ");
		sbSelect.append(",:OBSERVACAO1 ");
		sbSelect.append(",:TRABAPOSENT1 ");
		sbSelect.append(",:FONEPRINC1 ");
		sbSelect.append(",:FONEALTERNAT1 ");
		sbSelect.append(",:EMAILPRINC1 ");
		sbSelect.append(",:MATRICULA1 ");
		sbSelect.append(",:TPREGTRAB1 ");
		sbSelect.append(",:TPREGPREV1 ");
		sbSelect.append(",:NRRECINFPRELIM1 ");
		sbSelect.append(",:DTNOMEACAO1 ");
		sbSelect.append(",:DTPOSSE1 ");
		sbSelect.append(",:DTEXERCICIO1 ");
		sbSelect.append(",:OBSERVACAOMP1 ");
		sbSelect.append(",:INDRETIFESOCIAL22061 ");
		sbSelect.append(",:TPINSCINFOCELETISTA1 ");
		sbSelect.append(",:NRINSCINFOCELETISTA1 ");
		sbSelect.append("FROM DUAL ");

		return sbSelect.toString();
	}

	/**
	 * The S-2200 (admission) base of the employees: one row per employee of the company admitted
	 * up to the end of the reference month, with a CPF, keyed CODEMP:CODFUNC, read from the employee,
	 * the company and its payroll settings. The named parameters TPAMB and DTREF are bound by the
	 * caller; dbtype 0 is Oracle, any other value SQL Server (string concatenation, substring and date functions differ).
	 * Fields with no source among the stored data come out null.
	 */
	private String getViewSelectAdm(int dbtype) {
		// The operator is picked once and used only in building CHAVE below.
		String concat = dbtype == 0 ? "||" : "+";
		StringBuilder view = new StringBuilder();

		// Columns come out under the names the outer SELECT asks for; order here does not matter,
		// because the outer query picks them by name.
		view.append("SELECT ");
		view.append("FUN.CADINI AS CADINI ");
		view.append(", FUN.DTADM AS DTADM ");
		view.append(", NULL AS TPADMISSAO ");
		view.append(", FUN.INDADMISSAO AS INDADMISSAO ");
		view.append(", FUN.REGIMEJOR AS TPREGJOR ");
		view.append(", NULL AS NATATIVIDADE ");
		view.append(", NULL AS DTBASE ");
		view.append(", NULL AS CNPJSINDCATEGPROF ");
		view.append(", FUN.OPTFGTS AS OPCFGTS ");
		view.append(", FUN.DTOPTFGTS AS DTOPCFGTS ");
		view.append(", NULL AS HIPLEG ");
		view.append(", FUN.JUSTCONTR AS JUSTCONTR ");
		view.append(", FUN.TPINCLCONTR AS TPINCLCONTR ");
		view.append(", FUN.TPINSCTOMADOR AS TPINSCIDETOMADORSERV ");
		view.append(", FUN.NRINSCTOMADOR AS NRINSCIDETOMADORSERV ");
		view.append(", FUN.TPINSCESTABVINC AS TPINSCIDEESTABVINC ");
		view.append(", FUN.NRINSCESTABVINC AS NRINSCIDEESTABVINC ");
		view.append(", FUN.CPFSUBSTITUIDO AS CPFTRABSUBST ");
		view.append(", NULL AS INDPROVIM ");
		view.append(", NULL AS TPPROV ");
		view.append(", FUN.DTESOCIAL2205 AS DTESOCIAL2205 ");
		view.append(", FUN.DTESOCIAL2206 AS DTESOCIAL2206 ");
		view.append(", NULL AS CPFANT ");
		view.append(", NULL AS MATRICULAANT ");
		view.append(", NULL AS DTALTCPF ");
		view.append(", NULL AS OBSALTCPF ");
		view.append(", NULL AS TPINSCANT ");
		view.append(", FUN.OBJDET AS OBJDET ");
		// MODIFICOUCPF is the constant 'N' for every row of this view.
		view.append(", 'N' AS MODIFICOUCPF ");
		view.append(", NULL AS TPPLANRP ");
		view.append(", NULL AS NRPROCJUDINFODECJUD ");
		view.append(", FUN.CODCARGO AS CODCARGO ");
		view.append(", FUN.CODFUNCAO AS CODFUNCAO ");
		view.append(", FUN.CODCATEG AS CODCATEG ");
		view.append(", NULL AS CODCATEG2 ");
		view.append(", FUN.CODCARREIRA AS CODCARREIRA ");
		view.append(", NULL AS DTINGRCARR ");
		view.append(", FUN.SALBASE AS VRSALFX ");
		view.append(", NULL AS UNDSALFIXO ");
		view.append(", NULL AS DSCSALVAR ");
		// TPCONTR is derived from the end date: a null DTTERMINO gives 1, and any DTTERMINO gives
		// 2, with DTTERM carrying that date.
		view.append(", (CASE WHEN FUN.DTTERMINO IS NULL THEN 1 ELSE 2 END) AS TPCONTR ");
		view.append(", FUN.DTTERMINO AS DTTERM ");
		view.append(", NULL AS CLAUASSEG ");
		// The work-place registration type is the constant 1, and its number is the company's full
		// CGC from TSIEMP.
		view.append(", 1 AS TPINSCLOCALTRABGERAL ");
		view.append(", EMP.CGC AS NRINSCLOCALTRABGERAL ");
		view.append(", NULL AS TPLOGRADLOCALTRABDOM ");
		view.append(", NULL AS DSCLOGRADLOCALTRABDOM ");
		view.append(", NULL AS NRLOGRADLOCALTRABDOM ");
		view.append(", NULL AS COMPLEMENTOLOCALTRABDOM ");
		view.append(", NULL AS BAIRROLOCALTRABDOM ");
		view.append(", NULL AS CEPLOCALTRABDOM ");
		view.append(", NULL AS CODMUNICLOCALTRABDOM ");
		view.append(", NULL AS UFLOCALTRABDOM ");
		view.append(", FUN.HORASSEM AS QTDHRSSEM ");
		view.append(", NULL AS TPJORNADA ");
		view.append(", NULL AS DSCTPJORN ");
		view.append(", FUN.TEMPOPARCIAL AS TMPPARC ");
		view.append(", NULL AS CNPJSINDTRAB ");
		view.append(", NULL AS NRPROCJUDALVARAJUDICIAL ");
		view.append(", FUN.CNPJEMPANT AS CNPJEMPREGANT ");
		view.append(", FUN.MATRICULAEMPANT AS MATRICANT ");
		view.append(", FUN.DTVINCEMPANT AS DTINIVINCULO ");
		view.append(", FUN.OBSEMPANT AS OBSERVACAOSUCESSAOVINC ");
		view.append(", NULL AS DTINIAFAST ");
		view.append(", NULL AS CODMOTAFAST ");
		view.append(", NULL AS MTVALTER ");
		view.append(", FUN.JUSTPRORR AS JUSTPRORR ");
		view.append(", NULL AS DSCALT ");
		view.append(", FUN.DTDEM AS DTDESLIG ");
		view.append(", FUN.CODEMP AS CODEMP ");
		// Both codes are cast to VARCHAR(10) before joining, so + concatenates text instead of
		// adding numbers on SQL Server. Example: CODEMP 1 and CODFUNC 250 give 1:250.
		view.append(", CAST(FUN.CODEMP AS VARCHAR(10)) " + concat + " ':' " + concat + " CAST(FUN.CODFUNC AS VARCHAR(10)) AS CHAVE ");
		view.append(", FUN.SITESOCIAL AS SITESOCIAL ");
		// TPAMB comes from the bound parameter, cast to one character, not from any table.
		view.append(", CAST(:TPAMB AS VARCHAR(1)) AS TPAMB ");
		view.append(", 1 AS TPINSCEMPREGADOR ");
		// NRINSCEMPREGADOR is the first eight characters of EMP.CGC, using SUBSTR on Oracle and
		// SUBSTRING otherwise.
		view.append(", " + (dbtype == 0 ? "SUBSTR" : "SUBSTRING") + "(EMP.CGC, 1, 8) AS NRINSCEMPREGADOR ");
		view.append(", FUN.CPF AS CPFTRAB ");
		view.append(", FUN.PIS AS NISTRAB ");
		view.append(", FUN.NOMEFUNC AS NMTRAB ");
		view.append(", NULL AS DTALTERACAO ");
		// DTREF is the bound reference date cast to DATE, the same value that bounds the WHERE
		// clause.
		view.append(", CAST(:DTREF AS DATE) AS DTREF ");
		view.append(", NULL AS EMAILALTERNAT ");
		view.append(", FUN.SEXO AS SEXO ");
		view.append(", FUN.RACAFUNCIONARIO AS RACACOR ");
		view.append(", FUN.ESTADOCIVIL AS ESTCIV ");
		view.append(", FUN.NIVESC AS GRAUINSTR ");
		view.append(", FUN.PRIMEMPREGO AS INDPRIEMPR ");
		view.append(", FUN.NMSOCIAL AS NMSOC ");
		view.append(", FUN.DTNASC AS DTNASCTONASCIMENTO ");
		view.append(", FUN.CIDNASC AS CODMUNICNASCIMENTO ");
		view.append(", NULL AS UFNASCIMENTO ");
		view.append(", NULL AS PAISNASCTONASCIMENTO ");
		view.append(", FUN.CODPAISNAC AS PAISNACNASCIMENTO ");
		view.append(", FUN.NOMEMAE AS NMMAENASCIMENTO ");
		view.append(", FUN.NOMEPAI AS NMPAINASCIMENTO ");
		view.append(", FUN.NUMCPS AS NRCTPS ");
		view.append(", FUN.SERIECPS AS SERIECTPS ");
		view.append(", FUN.UFCPS AS UFCTPS ");
		view.append(", FUN.NRORIC AS NRRIC ");
		view.append(", FUN.ORGAORIC AS ORGAOEMISSORRIC ");
		view.append(", FUN.DTEMIRIC AS DTEXPEDRIC ");
		view.append(", FUN.IDENTIDADE AS NRRG ");
		view.append(", FUN.ORGAORG AS ORGAOEMISSORRG ");
		view.append(", FUN.DTRG AS DTEXPEDRG ");
		view.append(", FUN.RNE AS NRRNE ");
		view.append(", FUN.ORGAORNE AS ORGAOEMISSORRNE ");
		view.append(", FUN.DTEXPRNE AS DTEXPEDRNE ");
		view.append(", FUN.NROC AS NROC ");
		view.append(", FUN.ORGAOOC AS ORGAOEMISSOROC ");
		view.append(", FUN.DTEXPOC AS DTEXPEDOC ");
		view.append(", FUN.DTVALOC AS DTVALIDOC ");
		view.append(", FUN.NROCNH AS NRREGCNH ");
		view.append(", FUN.DTEXPCNH AS DTEXPEDCNH ");
		view.append(", FUN.UFCNH AS UFCNH ");
		view.append(", FUN.VENCIMENTOCNH AS DTVALIDCNH ");
		view.append(", FUN.PRIMEIRACNH AS DTPRIHAB ");
		view.append(", FUN.CATEGORIACNH AS CATEGORIACNH ");
		view.append(", NULL AS TPLOGRADBRASIL ");
		view.append(", NULL AS DSCLOGRADBRASIL ");
		view.append(", FUN.NUMEND AS NRLOGRADBRASIL ");
		view.append(", FUN.COMPLEMENTO AS COMPLEMENTOBRASIL ");
		view.append(", NULL AS BAIRROBRASIL ");
		view.append(", FUN.CEP AS CEPBRASIL ");
		view.append(", FUN.CODCID AS CODMUNICBRASIL ");
		view.append(", NULL AS UFBRASIL ");
		view.append(", NULL AS PAISRESID ");
		view.append(", NULL AS DSCLOGRADEXTERIOR ");
		view.append(", NULL AS NRLOGRADEXTERIOR ");
		view.append(", NULL AS COMPLEMENTOEXTERIOR ");
		view.append(", NULL AS BAIRROEXTERIOR ");
		view.append(", NULL AS NMCIDEXTERIOR ");
		view.append(", NULL AS CODPOSTALEXTERIOR ");
		view.append(", FUN.DTCHEGPAIS AS DTCHEGADA ");
		view.append(", FUN.CLASSTRABESTRANG AS CLASSTRABESTRANG ");
		view.append(", FUN.CASADOBR AS CASADOBR ");
		view.append(", FUN.FILHOSBR AS FILHOSBR ");
		view.append(", NULL AS DEFFISICA ");
		view.append(", NULL AS DEFVISUAL ");
		view.append(", NULL AS DEFAUDITIVA ");
		view.append(", NULL AS DEFMENTAL ");
		view.append(", NULL AS DEFINTELECTUAL ");
		view.append(", NULL AS REABREADAP ");
		view.append(", FUN.INFOCOTA AS INFOCOTA ");
		view.append(", NULL AS OBSERVACAO ");
		view.append(", FUN.TRABAPOSENT AS TRABAPOSENT ");
		view.append(", FUN.TELEFONE AS FONEPRINC ");
		view.append(", FUN.CELULAR AS FONEALTERNAT ");
		view.append(", FUN.EMAIL AS EMAILPRINC ");
		view.append(", FUN.MATRICULA AS MATRICULA ");
		view.append(", FUN.REGIMETRAB AS TPREGTRAB ");
		view.append(", NULL AS TPREGPREV ");
		view.append(", NULL AS NRRECINFPRELIM ");
		view.append(", NULL AS DTNOMEACAO ");
		view.append(", NULL AS DTPOSSE ");
		view.append(", NULL AS DTEXERCICIO ");
		view.append(", NULL AS OBSERVACAOMP ");
		view.append(", NULL AS INDRETIFESOCIAL2206 ");
		view.append(", NULL AS TPINSCINFOCELETISTA ");
		view.append(", NULL AS NRINSCINFOCELETISTA ");
		view.append("  FROM TFPFUN FUN ");
		view.append(" INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
		// The TFPEMP join adds no column. As an inner join, it only keeps employees whose company
		// also has a TFPEMP row.
		view.append(" INNER JOIN TFPEMP FEMP ON FEMP.CODEMP = FUN.CODEMP ");
		view.append(" WHERE FUN.CPF IS NOT NULL ");
		// The comparison is strict, so an admission exactly at DTREF plus one month is excluded.
		// Nothing bounds admission from below, so earlier admissions always pass. ADD_MONTHS is
		// used on Oracle and DATEADD otherwise.
		view.append("   AND FUN.DTADM < " + (dbtype == 0 ? "ADD_MONTHS(CAST(:DTREF AS DATE), 1)" : "DATEADD(MONTH, 1, :DTREF)") + " ");
		// Employees still active, or dismissed on or after DTREF, stay in. Those dismissed before
		// DTREF drop out, and admBaseLoader then deletes their stored rows as keys gone from the
		// view.
		view.append("   AND (FUN.DTDEM IS NULL OR FUN.DTDEM >= :DTREF) ");

		return view.toString();
	}
}

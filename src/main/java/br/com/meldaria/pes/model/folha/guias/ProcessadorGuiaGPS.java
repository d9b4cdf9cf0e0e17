/*
 * Builds the data for GPS social security guides from payroll. initialize checks params, loads SQL
 * templates from sql/guias/gps and edits their text through placeholder comments; processa then
 * walks the rows of queCampos and handles each row that finds a company record. For each such row
 * it sums events, computes RAT, company and third-party INSS, individual contributions and
 * SEST/SENAT, and preparaVariaveisGPS applies credits and fills CAMPO06 to CAMPO11 in the one-row
 * set rsVarsDinamicas. Formulas registered by buildFields read those row sets through data
 * providers in calculateFields. Callers set params and fields before processa, which releases its
 * statements through terminate; the many mutable fields make one instance unfit for concurrent
 * runs.
 */
package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.domain.RetencaoGPS;
import br.com.meldaria.pes.model.folha.exceptions.FalhaAoInicializarProcessadorGuiaException;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;

/*
 * Declares the shared constants, SQL fragments, query handles, flags and state used when
 * building a GPS tax guide, and the constructor that prepares the payroll context and
 * formula interpreter.
 */
/**
 * Builds GPS (social security contribution guide) data from payroll. Each row of queCampos that
 * finds a company record yields one entry; the shared NativeSql and row-set fields are mutated per
 * row, so one instance must not run processa concurrently.
 *
 * Holds the statements and result sets opened while building the GPS guide; they stay open between
 * calls and are released only by terminate().
 *
 * Builds the GPS guide figures for a company: INSS retained from payroll and finance, plus open
 * compensation balances per partner, written into rsVarsDinamicas.
 *
 * Builds per-employee GPS amounts from payroll (TFPFOL) queries whose SQL text is edited through
 * placeholder comments, so a placeholder must still be in the query text when its filter is
 * applied.
 *
 * Classe de processamento da guia GPS
 */
public class ProcessadorGuiaGPS {

	private static final String sqlBase     = "sql/guias/gps/";
    /**
     * Restricts payroll rows to the employees stored in TFPRESTMP under the :UUID value.
     * initialize puts it in place of the JOIN_TFPRESTMP comment of four queries only when
     * setUuidTFPRESTMP gave a non-empty value, and in that case it does not apply the FILTRO FUNCS
     * employee filter to those four queries.
     */
    private static final String INNER_JOIN_TFPRESTMP = "INNER JOIN TFPRESTMP TMP ON FOL.CODFUNC = TMP.CODFUNC AND FOL.CODEMP = TMP.CODEMP AND TMP.UUID = :UUID";
    /**
     * File name of the template loaded into queCampos, whose rows drive the main loop of processa.
     */
    private static final String QUE_CAMPOS = "Campos";
	/**
	 * CASE expression for the start of the period: for any payroll type other than 'C' it is the
	 * :REFERENCIA value, and for 'C' it is the REFERENCIA of the employee's TFPBAS row of type
	 * 'R'. initialize writes the same text inline wherever a template holds the DATINI token.
	 */
	private final String strDataIniTomador  = "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END";
	/**
	 * End of the period: :DATFIM for non-'C' payrolls; for 'C' the TFPBAS 'R' reference plus one
	 * month minus one day, so a reference on the first of a month yields the last day of that
	 * month.
	 */
	private final String strDataFimTomador  = "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END";
	/**
	 * Rounds a department code down to a multiple of :DIVMULT, taking HFU.CODDEP and falling back
	 * to FUN.CODDEP when it is null; with DIVMULT 100, department 1234 becomes 1200, so codes 1200
	 * to 1299 fall into one group.
	 */
	private final String strDepto           = " truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT ";
	/**
	 * SimpleDateFormat is not thread-safe, so this per-instance formatter must not be shared
	 * across threads.
	 * SimpleDateFormat is not thread-safe; it is only used for the progress log lines.
	 */
	private final SimpleDateFormat sdf      = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * Step codes of the compensation order string: 1 retentions, 2 family allowance, 3 maternity
	 * pay, 4 and 5 compensation balances, which read rsCliRetencao rows of ORDEM 3 and 1
	 * respectively.
	 */
	private static final int cRETENCAO         = 1;
	private static final int cSALFAMILIA       = 2;
	private static final int cSALMATERNIDADE   = 3;
	private static final int cCOMPENSACAO      = 4;
	private static final int cCOMPENSACAONF    = 5;
	/**
	 * Default order of the steps, read one digit at a time: 4, 5, 2, 3 and then 1, so compensation
	 * balances are consumed before the family and maternity amounts and retentions come last.
	 * preparaVariaveisGPS walks a local string with the same digits.
	 */
	private static final String cORDEMCOMPPADRAO = "45231";

	/**
	 * Payroll context made current in the constructor; it supplies the formula interpreter and is
	 * released by release(), not by terminate().
	 */
	private ContextoFolha ctxFolha;
	private FormulaInterpreterFolha formulaInterpreterFolha;
	/**
	 * Maps the index of an entry in fields to the formula id buildFields registered for it;
	 * indexes whose value was blank get no entry and evaluate to an empty string in
	 * calculateFields.
	 */
	private Map<Integer, String> formulasList;

	/**
	 * Field definitions kept by buildFields; calculateFields reads each entry's 'label' and uses
	 * its first two characters as 'campo', so a label needs at least two characters.
	 */
	private JsonArray fields;
	/**
	 * Formula ids for razaoSocial, telefone and endereco, each stored as an object with an 'id'
	 * key; stays null until buildFields receives a non-null info.
	 */
	private JsonObject info;
	/**
	 * Guide options from setParams; initialize reads it before anything else, so it must be set
	 * before processa.
	 */
	private GuiaParams params;

	/**
	 * Start and end of the month of params.dataRef as given by TimeUtils, set in initialize and
	 * bound as REFERENCIA, DATINI or DATFIM in many queries.
	 */
	private Timestamp dtIni = null;
	private Timestamp dtFim = null;

	/**
	 * Parenthesized literal list of the selected company codes, such as (1,4), built by
	 * montaLista; it is spliced into the SQL text rather than bound, and is empty when the array
	 * is null or has no items.
	 */
	private String codEmpList = "";
	/* Listas de Departamento, Tomadores Autonomos e Funcionarios */
	private String codDepList = "";
	/**
	 * Same (a,b) form built from the CODPARC keys of params.tomArray; when empty, no TOM.CODPARC
	 * IN filter is inserted.
	 */
	private String codTomList = "";

	/**
	 * Fragments restricting rows to one company and a chosen set of employees, built by
	 * montaFuncCondition with the FOL and BAS aliases; empty when params.funcsGPS is null.
	 */
	private String funcsFolCondition = "";
	private String funcsBasCondition = "";

	/* Lista de Eventos de Identificação */
	/**
	 * "(-1)" keeps an IN clause valid when no events are configured, matching no rows instead of
	 * producing empty parentheses.
	 * The "(-1)" defaults keep these fields valid as IN lists before carregarEventos replaces
	 * them. After that call they may become "".
	 */
	private String strEventosContribInd = "(-1)";
	private String strEventosSESTSENAT  = "(-1)";
	private String strEventosProlabore  = "(-1)";
	private String strEventoBaseRateio  = "(-1)";
	private String strBasIap            = "(-1)";

	/*Variaveis para os Filtros na query Principal*/ 
	private String regFiscal      = ""; //Código do regime fiscal utilizado na folha.
	/**
	 * 'N', or 'S' when the parameter mgepes.excecao.registro.fiscal is on; bound as :EXCECAOREGFIS
	 * at the end of initialize, while processa passes its own local 'N' to the per-row calls.
	 */
	private String excecaoRegFis  = "";
	/**
	 * Quoted payroll types for the FOL.TIPFOLHA IN (...) filters, for example 'N','R','L','C';
	 * buildRegFiscal also reads it to tell whether the run is complementary.
	 */
	private String tipoFolNFR     = "";

	/**
	 * Template of the main loop; initialize edits its text and binds REFERENCIA and, depending on
	 * grouping, DIVMULT or DATFIM before processa executes it.
	 */
	private NativeSql      queCampos   = null;
	private ResultSet      rsCampos    = null;
	private NativeSql      queSomas    = null;
	/**
	 * Copy of the queSomas text taken once, at the first company row, after the initialize edits
	 * and before any event filter; getSoma restores queSomas from it on every call so each event
	 * list lands in a fresh FILTRO_EVENTO placeholder.
	 */
	private String         queSomasQuery = "";

	private NativeSql      queVlrINSS  = null;
	private NativeSql      queSomaRAT  = null;

	/**
	 * Filtered in initialize like queVlrINSS and closed by terminate; getProcessoINSS executes its
	 * own statement loaded from the same file.
	 */
	private NativeSql      queProcessoINSS = null;
	// Cabeçalho
	private NativeSql      queINSSCab  = null;
	/**
	 * Header and finance retention rows, executed once in initialize when that source is selected
	 * and then read forward by calculaTotalRetido.
	 */
	private ResultSet      rsINSSCab   = null;
	private NativeSql      queINSSFin  = null;
	private ResultSet      rsINSSFin   = null;

	// Lotação e Empresa
	private NativeSql      queLotacao      = null;

	private NativeSql      queEmpresa      = null;
	private ResultSet      rsEmpresa       = null;
	private NativeSql      queDepartamento = null;

	private NativeSql      queBaseFin  = null;

	// SEST e SENAT
	private NativeSql      queSENAT         = null;
	private NativeSql      queContribuintes = null;

	private NativeSql	   queEmpDeducoes   = null;
	/**
	 * Executed once at the end of initialize and left on its first row, which formulas read as
	 * QueEmpDeducoes.
	 */
	private ResultSet 	   rsEmpDeducoes    = null;

	private NativeSql sqlVarsDinamicas      = null;
	/**
	 * Single-row scratch record: the VariaveisDinamicas query gives its columns, and the code
	 * writes the guide amounts into it with update calls. Formulas read it as the
	 * VariaveisDinamicas domain, and zeraVarsDinamicas clears the amounts between companies.
	 */
	private CachedRowSetImpl rsVarsDinamicas = null;

	private NativeSql queIndividuais = null;
	/**
	 * Cached rows whose current row carries VALOR and VLRINSS of individual contributors for the
	 * current company, written by calculaContribuinteIndividual and read by preparaVariaveisGPS.
	 */
	private CachedRowSetImpl rsIndividuais = null;

	private NativeSql queSESTSENAT = null;
	/**
	 * Loaded from the same queIndividuais file as rsIndividuais, so it has the same columns; its
	 * VALOR holds the SEST/SENAT amount of the current company.
	 */
	private CachedRowSetImpl rsSESTSENAT = null;

	private NativeSql cliRetencao      = null;
	/**
	 * In-memory list of credits per partner, matched on CODPARC and NUCOMPENSACAO, with ORDEM 2
	 * for retentions, 1 for partner balances and 3 for deductions; calculaTotalRetido fills it and
	 * manipulaRetencao and manipulaCompensacoes read it.
	 */
	private CachedRowSetImpl rsCliRetencao      = null;

	private NativeSql sqlRegFiscal = null;
	/**
	 * Rebuilt for every company row by buildRegFiscal; its row supplies FAP, TAXA_GRPS and
	 * SALMINVIGE and is exposed to formulas as QueRegFiscal.
	 */
	private CachedRowSet rsRegFiscalCached = null;

	/*
	 * Variáveis de Controle
	 */
	/* Variaveis para os Filtros de funcionarios */
	boolean booEmpresa          = false;
	boolean booDepto            = false;
	boolean booTomador          = false;
	/**
	 * Set from params.tipFolhaGps: 'D' sets booDecimoTerceiro and 'C' booComplementar;
	 * booRetencaoDecTerc also needs params.retencaoDecimoTerceiro and routes retention debits to
	 * DEBITODECTERC.
	 */
	boolean booDecimoTerceiro   = false;
	boolean booComplementar     = false;
	boolean booRetencaoDecTerc  = false;
	/**
	 * Chooses between payroll-based processing and processing over gross revenue; initialize
	 * assigns it false before the branch that tests it.
	 */
	boolean booEhReceitaBruta   = false;
	boolean booSemFerias        = false;
	/**
	 * When set, INSS totals and CAMPO09 go through FolhaUtils.trunc2 instead of HALF_EVEN rounding
	 * to two places.
	 */
	boolean booTruncaInss       = false;
	boolean booRegFisEmpresa    = false;
	/**
	 * Retention flags derived in initialize from params.inssRetido and params.opcRetencao: option
	 * 0 reads the header source, 1 the finance source, 2 typed values.
	 */
	boolean booINSSRetido       = false;
	boolean booRetencaoCab      = false;
	boolean booRetencaoFin      = false;
	boolean booRetencaoDig      = false;
	/**
	 * When false, preparaVariaveisGPS writes CAMPO06 to CAMPO11 and zeroes CAMPO07 and CAMPO08.
	 */
	boolean booManejo           = false;
	/**
	 * Set by getProcessoINSS from whether its row had VLRINSSISENTOEMP; when true dadosINSSEmpresa
	 * recomputes third-party INSS through calculaProcessos. A call that finds no row leaves the
	 * previous value in place.
	 */
	boolean temProcesso         = false;
	/**
	 * Parameter mgepes.usa.creditos.compensacao.outras.entidades: lets the other-entities amount
	 * (CAMPO09) absorb credits left over after the company INSS.
	 */
	boolean booCompensaCampo09  = false;
	/**
	 * Set once a company row is found; setFiltrosContribuinte then rewrites the employee condition
	 * in the individual-contributor query.
	 */
	boolean temNextEmp          = false;
	/**
	 * CODREGFIS of the current company, used by buildRegFiscal and by the third-party percentage
	 * lookup.
	 */
	BigDecimal codRegFis	    = null;

	/**
	 * Filled from the fiscal record by buildRegFiscal for the current company; fatorFAP becomes
	 * zero when its column is null.
	 */
	BigDecimal fatorFAP         = BigDecimal.ZERO;
	BigDecimal taxaGRPS         = BigDecimal.ZERO;
	BigDecimal salMinVigente	= BigDecimal.ZERO;

	/**
	 * UUID of the TFPRESTMP rows limiting the employees; when empty, the FILTRO FUNCS filters from
	 * params.funcsGPS apply instead.
	 */
	private String uuidTFPRESTMP;
	/**
	 * Makes a new payroll context current and takes its formula interpreter, adding
	 * BibliotecaFolha's static methods so formulas can call them; the formula provider itself is
	 * attached later by buildFields.
	 */
	public ProcessadorGuiaGPS() {
		this.ctxFolha = new ContextoFolha();
		this.ctxFolha.makeCurrent();
		this.formulasList = new HashMap<Integer, String>();
		this.formulaInterpreterFolha = this.ctxFolha.getFormulaInterpreterFolha(false);
		this.formulaInterpreterFolha.addStaticMethods(BibliotecaFolha.class);
		this.dadosIndividuais = new JsonArray();

	}
	/**
	 * Must be called before processa, since initialize and calculaContribuinteIndividual read it.
	 */
	public void setUuidTFPRESTMP(String uuidTFPRESTMP) {
		this.uuidTFPRESTMP = uuidTFPRESTMP;
	}
	/**
	 * Per-company employee breakdowns appended by non-summary runs; processa adds to it and does
	 * not clear it, so repeated runs on one instance accumulate entries.
	 */
	JsonArray dadosIndividuais;
	

    /**
     * Prepares every statement for one run and must precede the row loop; processa calls it.
     * Validation comes first, then grouping flags, the event cache and the scratch record, and
     * only then the text edits, which are plain substitutions: each edit needs its placeholder
     * still present, and an edit repeated later finds nothing to replace. Any failure, including
     * the validation errors below, is rethrown as FalhaAoInicializarProcessadorGuiaException
     * carrying only the original message.
     */
    public void initialize(JdbcWrapper jdbc, int divGrau, boolean resumo) throws Exception {
        try {
            if (params.empArray == null || params.empArray.size() == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00768", new Exception("Selecione a(s) empresa(s)."));
            }

            if (params.dataRef == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00771", new Exception("Campo referência no pode ser vazio."));
            }

            // In summary mode the grouping letter decides the mode; a letter other than E, D or T
            // leaves all three flags false, and the text edits below then take the service-taker
            // branch.
            if (resumo) {
                booEmpresa = "E".equals(params.groupGuiaBy);
                booDepto = "D".equals(params.groupGuiaBy);
                booTomador = "T".equals(params.groupGuiaBy);

                if (booDepto && (params.depArray == null || params.depArray.size() == 0)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00769", new Exception("Selecione o(s) departamento(s)."));
                }

                if (booTomador && (params.tomArray == null || params.tomArray.size() == 0)) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00770", new Exception("Selecione o(s) tomador(es)."));
                }
            } else {

                // Outside summary mode the guide groups by department as soon as any department
                // was chosen, otherwise by company; service takers are not used.
                booEmpresa = (params.depArray == null || params.depArray.size() == 0);
                booDepto = !booEmpresa;
                booTomador = false;
            }

            // Loads the event codes of every identification used later in a single query and, when
            // a Jape session is current, caches them so the per-company getListEventos calls read
            // the cache.
            getListEventosCache(jdbc, 8, 9, 17, 28, 111, 113, 116, 117, 118, 119, 120, 129, 126, 135, 136, 101, 104, 107, 109, 182, 183, 184);

            // Creates the scratch row before anything writes to it; buildRegFiscal,
            // carregarEventos and dadosINSSEmpresa later update its columns.
            variaveisDinamicas(jdbc);

            // empArray was checked as non-empty above, so codEmpList is a parenthesized list from
            // here on and the company IN filters below are well formed.
            codEmpList = montaLista(params.empArray, "CODEMP");
            codDepList = montaLista(params.depArray, "CODDEP");
            codTomList = montaLista(params.tomArray, "CODPARC");
            // The same employee selection is written twice, with the FOL alias for payroll queries
            // and BAS for queCampos.
            funcsFolCondition = montaFuncCondition(params.funcsGPS, "FOL");
            funcsBasCondition = montaFuncCondition(params.funcsGPS, "BAS");

            booDecimoTerceiro = "D".equals(params.tipFolhaGps);
            booComplementar = "C".equals(params.tipFolhaGps);
            booRetencaoDecTerc = (booDecimoTerceiro && params.retencaoDecimoTerceiro);
            booEhReceitaBruta = false;
            booSemFerias = FolhaUtils.getParameterFolhaAsBoolean("mgepes.nao.considera.inss.ferias.guia.normal");
            booTruncaInss = FolhaUtils.getParameterFolhaAsBoolean("mgepes.truncar.inss.resumo.folha");
            // folha.regra.fiscal 0 selects the company fiscal rule, written as 'E'; any other
            // value gives 'D'; the letter is bound later as :TIPREGFIS.
            booRegFisEmpresa = FolhaUtils.getParameterFolhaAsInt("folha.regra.fiscal") == 0;
            booCompensaCampo09 = FolhaUtils.getParameterFolhaAsBoolean("mgepes.usa.creditos.compensacao.outras.entidades");
            booINSSRetido = params.inssRetido;
            int opcRetencao = params.opcRetencao;

            excecaoRegFis = "N";
            regFiscal = booRegFisEmpresa ? "E" : "D";

            // Inicialização dos datasets
            rsIndividuais = inicializaCachedDataSet(jdbc, queIndividuais, "queIndividuais");
            // Built from the same file as rsIndividuais, so both share a column layout; only VALOR
            // is written here.
            rsSESTSENAT = inicializaCachedDataSet(jdbc, queSESTSENAT, "queIndividuais");
            rsCliRetencao = inicializaCachedDataSet(jdbc, cliRetencao, "cliRetencao");
            if (rsCliRetencao.next()) {
                rsCliRetencao.deleteRow();
            }

            if (FolhaUtils.getParameterFolhaAsBoolean("mgepes.excecao.registro.fiscal")) {
                excecaoRegFis = "S";
            }

            // Month bounds of the reference; dtIni is bound as REFERENCIA in most queries and
            // dtFim as DATFIM.
            dtIni = TimeUtils.getMonthStart(params.dataRef);
            dtFim = TimeUtils.getMonthEnd(params.dataRef);


            // Each call loads an unedited copy of its template, so the edits below start from the
            // file text on every run.
            queSomas = getNativeSql(jdbc, "queSomas");
            queVlrINSS = getNativeSql(jdbc, "queVlrINSS");
            queLotacao = getNativeSql(jdbc, "queLotacao");
            queCampos = getNativeSql(jdbc, QUE_CAMPOS);
            queINSSCab = getNativeSql(jdbc, "queINSSCab");
            queINSSFin = getNativeSql(jdbc, "queINSSFin");
            queSomaRAT = getNativeSql(jdbc, "queSomaRAT");
            queProcessoINSS = getNativeSql(jdbc, "queProcessoINSS");
            queEmpresa = getNativeSql(jdbc, "queEmpresa");
            queSENAT = getNativeSql(jdbc, "queSENAT");
            queContribuintes = getNativeSql(jdbc, "queContribuintes");
            queEmpDeducoes = getNativeSql(jdbc, "queEmpDeducoes");
            queDepartamento = getNativeSql(jdbc, "queDepartamento");
            queBaseFin = new NativeSql(jdbc);


            // With a UUID the four sum queries join TFPRESTMP and bind it; the employee filter
            // from params.funcsGPS is then left out of them further down.
            if (StringUtils.isNotEmpty(this.uuidTFPRESTMP)) {
                StringUtils.replaceString("/*${JOIN_TFPRESTMP}*/", INNER_JOIN_TFPRESTMP, this.queSomas.getSqlBuf(), true);
                StringUtils.replaceString("/*${JOIN_TFPRESTMP}*/", INNER_JOIN_TFPRESTMP, this.queSomaRAT.getSqlBuf(), true);
                StringUtils.replaceString("/*${JOIN_TFPRESTMP}*/", INNER_JOIN_TFPRESTMP, this.queVlrINSS.getSqlBuf(), true);
                StringUtils.replaceString("/*${JOIN_TFPRESTMP}*/", INNER_JOIN_TFPRESTMP, this.queProcessoINSS.getSqlBuf(), true);

                this.queSomas.setNamedParameter("UUID", this.uuidTFPRESTMP);
                this.queSomaRAT.setNamedParameter("UUID", this.uuidTFPRESTMP);
                this.queVlrINSS.setNamedParameter("UUID", this.uuidTFPRESTMP);
                this.queProcessoINSS.setNamedParameter("UUID", this.uuidTFPRESTMP);
            }

            // Grouping a company with its branches: each sum query also accepts rows of companies
            // whose CODEMPMATRIZ is the company being processed.
            if (booEmpresa && params.groupByMatriz) {
                String gbMatriz = " OR FOL.CODEMP IN (SELECT EMP.CODEMP FROM TSIEMP EMP WHERE EMP.CODEMPMATRIZ = :CODEMP)";

                replaceQuery(queCampos, "/*INSS", "");
                replaceQuery(queCampos, "INSS*/", "");
                replaceQuery(queSomas, "/*INSS*/", gbMatriz);
                replaceQuery(queVlrINSS, "/*INSS*/", gbMatriz);
                replaceQuery(queSomaRAT, "/*EMPRESA_MATRIZ*/", gbMatriz);
            }

            if (!booEhReceitaBruta) {
                // Exactly one of the three is true when INSS is retained and the option is 0, 1 or
                // 2; with retention off all three are false.
                booRetencaoCab = booINSSRetido && (opcRetencao == 0);
                booRetencaoFin = booINSSRetido && (opcRetencao == 1);
                booRetencaoDig = booINSSRetido && (opcRetencao == 2);

                // When a retention source is off, its query gets an operation-type filter of -1 in
                // place of the retention filter.
                if (!booRetencaoCab) {
                    replaceQuery(queINSSCab, "/* FILTRO RETENCAO */", "AND TPO.CODTIPOPER = -1");
                }

                if (!booRetencaoFin) {
                    replaceQuery(queINSSFin, "/* FILTRO RETENCAO */", "AND TPO.CODTIPOPER = -1");
                }

                // Replaces the literal condition BAS.CODEMP > 0 of the template with the selected
                // companies; the text must match exactly, spacing included, or no company filter
                // is applied.
                replaceQuery(queCampos, "BAS.CODEMP > 0", " BAS.CODEMP IN " + codEmpList);
                replaceQuery(queINSSCab, "/*FILTRO CODEMP*/", " AND CODEMP IN " + codEmpList);
                replaceQuery(queINSSFin, "/*FILTRO CODEMP*/", " AND CODEMP IN " + codEmpList);


                // An explicit type list wins: 'N' becomes 'N', and a quoted list such as 'N', 'R'
                // is normalized by montaListaTipoFolha to 'N','R'; an empty string stays empty.
                if (params.tipFolhaResumo != null) {
                    tipoFolNFR = params.tipFolhaResumo;
                    if (!tipoFolNFR.isEmpty() && !tipoFolNFR.contains("'")) {
                        tipoFolNFR = "'" + tipoFolNFR + "'";
                    } else if (tipoFolNFR.contains("'")) {
                        tipoFolNFR = montaListaTipoFolha(tipoFolNFR);
                    }
                } else {
                    // Without an explicit list, 'D' and 'O' guides use only their own type, and
                    // other guides use the normal set, which leaves out 'F', '1' and '2' when
                    // mgepes.nao.considera.inss.ferias.guia.normal is on.
                    if ("D".equals(params.tipFolhaGps)) {
                        tipoFolNFR = "'D'";
                    } else if ("O".equals(params.tipFolhaGps)) {
                        tipoFolNFR = "'O'";
                    } else if (booSemFerias) {
                        tipoFolNFR = "'N','R','L','C'";
                    } else {
                        tipoFolNFR = "'N','R','L','C','F','1','2'";
                    }
                }

                // The employee filter is skipped when a UUID was set, because the TFPRESTMP join
                // already limits the employees of these four queries.
                if (StringUtils.isEmpty(this.uuidTFPRESTMP)) {
                    setFiltroFuncs(queSomas, funcsFolCondition);
                    setFiltroFuncs(queSomaRAT, funcsFolCondition);
                    setFiltroFuncs(queVlrINSS, funcsFolCondition);
                    setFiltroFuncs(queProcessoINSS, funcsFolCondition);
                }

                setFiltroFuncs(queCampos, funcsBasCondition);

                setFiltroFolha(queSomas);
                setFiltroFolha(queSomaRAT);
                setFiltroFolha(queVlrINSS);
                setFiltroFolha(queProcessoINSS);

                // Company grouping sorts the main rows by company only.
                if (booEmpresa) {
                    replaceQuery(queCampos, "/* ORDER BY */", " ORDER BY 1");
                } else if (booDepto) {
                    if (!"".equals(codDepList)) {
                        replaceQuery(queCampos, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT ) IN " + codDepList + ") ");
                    }

                    replaceQuery(queCampos, "/*GUIADEP", "");
                    replaceQuery(queCampos, "GUIADEP*/", "");
                    replaceQuery(queCampos, "DIVMULTIPLICA", ":DIVMULT");
                    replaceQuery(queCampos, "/* ORDER BY */", "ORDER BY 1, 2");

                    // Binding -1 to :CODDEP disables the department filter, so the same text
                    // serves both a single department and all of them.
                    replaceQuery(queSomas, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");
                    replaceQuery(queSomaRAT, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");
                    replaceQuery(queVlrINSS, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");
                    replaceQuery(queProcessoINSS, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");

                    replaceQuery(queSomas, "/*GUIADEP", "");
                    replaceQuery(queSomas, "GUIADEP*/", "");

                    // PARAM_REFERENCIA is a text token in these templates, turned here into the
                    // bound :REFERENCIA parameter.
                    replaceQuery(queCampos, "PARAM_REFERENCIA", ":REFERENCIA");
                    replaceQuery(queSomas, "PARAM_REFERENCIA", ":REFERENCIA");

                    // queCampos gets the divisor passed to initialize, which processa takes from
                    // params.depGrau; the per-row queries bind the divGrau argument of processa
                    // instead.
                    queCampos.setNamedParameter("DIVMULT", divGrau);
                } else {
                    if (!"".equals(codTomList)) {
                        replaceQuery(queCampos, "/* FILTRO TOMADOR */", "AND TOM.CODPARC IN " + codTomList);
                    }

                    replaceQuery(queCampos, "/*GUIATOMADOR", "");
                    replaceQuery(queCampos, "GUIATOMADOR*/", "");
                    // DATINI and DATFIM are plain text tokens, so every occurrence in the template
                    // is replaced by the CASE expressions, the same ones held in strDataIniTomador
                    // and strDataFimTomador.
                    replaceQuery(queCampos, "DATINI", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queCampos, "DATFIM", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    // Runs after the DATINI and DATFIM replacements, so the FOL references inside
                    // the inserted CASE expressions are also rewritten to the BAS alias of the
                    // main query.
                    replaceQuery(queCampos, "FOL.", "BAS.");
                    replaceQuery(queCampos, "/* ORDER BY */", "ORDER BY 1, 2");
                    // DATFIM exists in the main query only after the replacement above, which is
                    // why it is bound in this branch.
                    queCampos.setNamedParameter("DATFIM", dtFim);

                    replaceQuery(queSomas, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");
                    replaceQuery(queSomas, "/*GUIATOMADOR", "");
                    replaceQuery(queSomas, "GUIATOMADOR*/", "");
                    replaceQuery(queSomas, "/* ORDER BY */", "ORDER BY 1, 2");

                    queSomas.setNamedParameter("DATFIM", dtFim);



                    replaceQuery(queSomaRAT, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");
                    replaceQuery(queSomaRAT, "/*GUIATOMADOR", "");
                    replaceQuery(queSomaRAT, "GUIATOMADOR*/", "");
                    replaceQuery(queSomaRAT, "DATINI", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queSomaRAT, "DATFIM", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queSomaRAT, "/* ORDER BY */", "ORDER BY 1, 2");

                    queSomaRAT.setNamedParameter("DATFIM", dtFim);


                    //INSS
                    replaceQuery(queVlrINSS, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");
                    replaceQuery(queVlrINSS, "/*GUIATOMADOR", "");
                    replaceQuery(queVlrINSS, "GUIATOMADOR*/", "");
                    replaceQuery(queVlrINSS, "DATINI", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queVlrINSS, "DATFIM", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queVlrINSS, "/* ORDER BY */", "ORDER BY 1, 2");

                    queVlrINSS.setNamedParameter("DATFIM", dtFim);

                    replaceQuery(queProcessoINSS, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");
                    replaceQuery(queProcessoINSS, "/*GUIATOMADOR", "");
                    replaceQuery(queProcessoINSS, "GUIATOMADOR*/", "");
                    replaceQuery(queProcessoINSS, "DATINI", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queProcessoINSS, "DATFIM", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queProcessoINSS, "/* ORDER BY */", "ORDER BY 1, 2");

                    queProcessoINSS.setNamedParameter("DATFIM", dtFim);

                    replaceQuery(queSENAT, "/*GUIATOMADOR", "");
                    replaceQuery(queSENAT, "GUIATOMADOR*/", "");
                    replaceQuery(queSENAT, "DATINI", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queSENAT, "DATFIM", "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END");
                    replaceQuery(queSENAT, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");

                    queSENAT.setNamedParameter("DATFIM", dtFim);
                }


                // The main query runs over the whole month from its first day.
                queCampos.setNamedParameter("REFERENCIA", dtIni);
                // Puts the literal company list in place of the :CODEMP parameter of queLotacao;
                // the same call at the end of initialize and on each row of processa then finds no
                // :CODEMP left and changes nothing.
                replaceQuery(queLotacao, ":CODEMP", codEmpList);

                // Header retentions are read once for the whole run; calculaTotalRetido consumes
                // this result set row by row.
                if (booRetencaoCab) {
                    queINSSCab.setNamedParameter("DATINI", dtIni);
                    queINSSCab.setNamedParameter("DATFIM", dtFim);

                    rsINSSCab = queINSSCab.executeQuery();
                }

                if (booRetencaoFin) {
                    queINSSFin.setNamedParameter("DATINI", dtIni);
                    queINSSFin.setNamedParameter("DATFIM", dtFim);

                    rsINSSFin = queINSSFin.executeQuery();
                }

                // Financial-base parameters are bound only when a nature was chosen.
                if (params.natureza > 0) {
                    queBaseFin.setNamedParameter("DATINI", dtIni);
                    queBaseFin.setNamedParameter("DATFIM", dtFim);
                    queBaseFin.setNamedParameter("NATUREZA", params.natureza);
                }
            } else {
                // --------------------------------------------
                // Processamento sobre a receita bruta
                // --------------------------------------------

                if (params.matrizCodRecolhimento) {
                    // Gross-revenue path: the template depends on whether companies are grouped by
                    // their collection code under the parent company.
                    queCampos = getNativeSql(jdbc, "queCamposRecBruta");
                } else {
                    queCampos = getNativeSql(jdbc, "queRecBruta");
                }

                if (!"".equals(codEmpList)) {
                    if (params.matrizCodRecolhimento) {
                        replaceQuery(queCampos, "/* FILTRO EMPRESA */", " AND E1.CODEMP IN " + codEmpList);
                    } else {
                        replaceQuery(queCampos, "/* FILTRO EMPRESA */", " AND EMP.CODEMP IN " + codEmpList);
                    }
                }

                if (!params.matrizCodRecolhimento) {
                    queCampos.setNamedParameter("REFERENCIA", dtIni);
                }
            }

            // Repeats the list substitution made above; once :CODEMP is gone the text is left as
            // it is.
            replaceQuery(queLotacao, ":CODEMP", codEmpList);

            // Gross-revenue guides need a due date.
            if (params.sobreReceitaBruta && params.dtVencimento == null) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00772", new Exception("Informe a data de Vencimento."));
            }

            // Bound after all edits; dadosINSSEmpresa and getProcessoINSS bind EXCECAOREGFIS again
            // on each row with the value processa passes them.
            queVlrINSS.setNamedParameter("EXCECAOREGFIS", excecaoRegFis);
            queProcessoINSS.setNamedParameter("EXCECAOREGFIS", excecaoRegFis);

            // Advanced to its first row here so formulas reading QueEmpDeducoes see that row's
            // values.
            rsEmpDeducoes = queEmpDeducoes.executeQuery();

            rsEmpDeducoes.next();
        } catch (Exception e) {
            // Wraps any failure, the validation messages included, keeping only the message text
            // under PES_E00767.
            e.printStackTrace();
            throw (FalhaAoInicializarProcessadorGuiaException) SKError.registry(TSLevel.ERROR, "PES_E00767", new FalhaAoInicializarProcessadorGuiaException(e.getMessage()));
        }
    }

    /**
     * Normalizes a comma-separated list of payroll types into quoted SQL literals: items are
     * trimmed, one pair of surrounding quotes is removed, inner quotes are doubled and each item
     * is quoted again; "'N', R" gives 'N','R' and 'A'B' gives 'A''B'.
     */
    private static String montaListaTipoFolha(String valor) {
        StringBuilder lista = new StringBuilder();
        for (String item : valor.split(",")) {
            String tipo = item.trim();
            if (tipo.length() >= 2 && tipo.startsWith("'") && tipo.endsWith("'")) {
                tipo = tipo.substring(1, tipo.length() - 1);
            }
            if (lista.length() > 0) {
                lista.append(",");
            }
            lista.append("'").append(tipo.replace("'", "''")).append("'");
        }
        return lista.toString();
    }

    // Fecha todos os result sets e statements abertos.
    public void terminate() throws Exception {
        // Closes every statement and result set held in fields; processa calls it in finally,
        // after which initialize must run again before the statements are used.
        DBUtils.closeConnections(rsVarsDinamicas, sqlVarsDinamicas);
        DBUtils.closeConnections(rsCampos, queCampos);
        DBUtils.closeConnections(queVlrINSS);
        DBUtils.closeConnections(queSomas);
        DBUtils.closeConnections(queSomaRAT);
        DBUtils.closeConnections(queSENAT);
        DBUtils.closeConnections(queProcessoINSS);
        DBUtils.closeConnections(rsINSSCab, queINSSCab);
        DBUtils.closeConnections(rsINSSFin, queINSSFin);
        DBUtils.closeConnections(queBaseFin);
        DBUtils.closeConnections(queLotacao);
        DBUtils.closeConnections(queEmpresa);
        DBUtils.closeConnections(rsIndividuais, queIndividuais);
        DBUtils.closeConnections(queDepartamento);
        DBUtils.closeConnections(queContribuintes);
        DBUtils.closeConnections(rsEmpDeducoes, queEmpDeducoes);
        DBUtils.closeConnections(rsSESTSENAT, queSESTSENAT);
        DBUtils.closeConnections(rsCliRetencao, cliRetencao);
        DBUtils.closeConnections(rsRegFiscalCached, sqlRegFiscal);
    }

    /**
     * Processa a guia sem gerar o resumo.
     *
     * @param divGrau grau de divisão repassado ao processamento.
     * @return resultado do processamento.
     * @throws Exception - qq exceção.
     */
    public JsonArray processa(int divGrau) throws Exception {
        // Non-summary run: besides the guide fields, each company row adds its employee breakdown
        // to dadosIndividuais.
        return processa(divGrau, false);
    }

	/**
	 * Runs a whole guide in its own session and connection. For each row of queCampos that finds a
	 * company record it fills the scratch record, evaluates the fields and, in summary mode,
	 * builds a labelled list of amounts plus a grand-total entry with codemp 0. The finally block
	 * releases every statement through terminate, and a run that produced no company raises
	 * PES_E00773.
	 */
	public JsonArray processa(int divGrau, boolean resumo) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray result = new JsonArray();
		DecimalFormat df = new DecimalFormat("0.00");
		try {
			boolean gerou = false;
			System.out.println("[GPS] Initializing... " + this.sdf.format(TimeUtils.getNow()));
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			// initialize receives params.depGrau; the divGrau argument is used by the per-row
			// queries below.
			initialize(jdbc, params.depGrau, resumo);
			System.out.println("[GPS] Processing... " + this.sdf.format(TimeUtils.getNow()));
			BigDecimal inssRecBrutaGeral = BigDecimal.ZERO;
			BigDecimal inssEmpresaGeral = BigDecimal.ZERO;
			BigDecimal ratAjustadoGeral = BigDecimal.ZERO;
			BigDecimal ratAgentesGeral = BigDecimal.ZERO;
			BigDecimal vlrRetidoGeral = BigDecimal.ZERO;
			BigDecimal lei9876Geral = BigDecimal.ZERO;
			BigDecimal vlrCompensacoesGeral = BigDecimal.ZERO;
			BigDecimal salFamiliaGeral = BigDecimal.ZERO;
			BigDecimal licGestanteGeral = BigDecimal.ZERO;
			BigDecimal vlrRetencaoNFGeral = BigDecimal.ZERO;
			BigDecimal vlrCompensacoesNFGeral = BigDecimal.ZERO;
			BigDecimal totalParcialGeral = BigDecimal.ZERO;
			BigDecimal vlrOutrosGeral = BigDecimal.ZERO;
			BigDecimal vlrTotalGeral = BigDecimal.ZERO;
			BigDecimal vlrRetencaoNextRefGeral = BigDecimal.ZERO;
			BigDecimal vlrCompensacoesNextRefGeral = BigDecimal.ZERO;
			// The accumulators above collect the summary amounts of every company for the final
			// codemp 0 entry.
			this.rsCampos = queCampos.executeQuery();
			while (this.rsCampos.next()) {
				BigDecimal codEmp = this.rsCampos.getBigDecimal("CODEMP");
				BigDecimal codDep = BigDecimal.ZERO;
				if (booDepto)
					codDep = this.rsCampos.getBigDecimal("CODDEP");
				// CODPARC is read when the main query has the column; otherwise the value stays
				// -1, which the partner filters read as all partners.
				BigDecimal codParc = BigDecimal.valueOf(-1L);
				try {
					codParc = this.rsCampos.getBigDecimal("CODPARC");
				} catch (Exception exception) {
					// CODPARC is not always part of the query
				}
				// Identification bound as :IDAJUSTEBASE, so events of this identification join the
				// INSS base even when absent from the event list; carregarEventos reads the same
				// identification as its base-adjustment list.
				BigDecimal idAjuste = BigDecimal.valueOf(136L);
				// Local value passed to the per-row INSS calls; it shadows the field of the same
				// name set in initialize.
				String excecaoRegFis = "N";
				Timestamp datRef = params.dataRef;
				replaceQuery(this.queLotacao, ":CODEMP", this.codEmpList);
				ResultSet rsLot = null;
				try {
					rsLot = this.queLotacao.executeQuery();
					// A company with a lotação code is looked up by that code: queEmpresa's
					// :CODEMP placeholder is swapped for :CODLOTACAO, and swapped back on rows
					// without one, so the text matches the parameter bound on each row.
					if (rsLot.next() && rsLot.getBigDecimal("COD_LOTACAO") != null) {
						replaceQuery(this.queEmpresa, ":CODEMP", ":CODLOTACAO");
						this.queEmpresa.setNamedParameter("CODLOTACAO", rsLot.getBigDecimal("COD_LOTACAO"));
					} else {
						replaceQuery(this.queEmpresa, ":CODLOTACAO", ":CODEMP");
						this.queEmpresa.setNamedParameter("CODEMP", codEmp);
					}
				} catch (Exception ex) {
					throw ex;
				} finally {
					DBUtils.closeConnections(rsLot);
				}
				// Rows without a company record produce no output and skip everything below.
				this.rsEmpresa = this.queEmpresa.executeQuery();
				if (this.rsEmpresa.next()) {
					this.temNextEmp = true;
					this.codRegFis = this.rsEmpresa.getBigDecimal("CODREGFIS");
					if (this.booDepto) {
						this.queDepartamento.setNamedParameter("REFERENCIA", this.dtIni);
						this.queDepartamento.setNamedParameter("CODDEP", codDep);
						this.queDepartamento.setNamedParameter("DIVMULT", divGrau);
					}
					this.queSomas.setNamedParameter("DATFIM", this.dtFim);
					this.queSomas.setNamedParameter("REFERENCIA", datRef);
					this.queSomas.setNamedParameter("CODEMP", codEmp);
					// The first company row freezes the queSomas text with its initialize edits;
					// getSoma rebuilds the query from this copy.
					if ("".equals(this.queSomasQuery))
						this.queSomasQuery = this.queSomas.getSqlBuf().toString();
					// Fills SALFAMILIA, NATALIDADE, SEGURADOS, BASEIAPAS and VALORRAT, sets the
					// event lists used below, and runs dadosINSSEmpresa a first time.
					carregarEventos(jdbc, codEmp, codDep, divGrau, codParc, datRef, this.regFiscal,
							idAjuste, excecaoRegFis);
					if (this.booEmpresa && params.groupByMatriz)
						replaceQuery(this.queSENAT, "/*INSS*/",
								" OR FOL.CODEMP IN (SELECT CODEMP FROM TSIEMP WHERE CODEMPMATRIZ = :CODEMP)");
					// queSENAT is a shared statement edited by text substitution, so the first row
					// consumes these placeholders and later rows leave its text as the first
					// company left it.
					replaceQuery(this.queSENAT, "/* FILTRO TIPFOLHA */",
							" AND FOL.TIPFOLHA IN (" + this.tipoFolNFR + ")");
					if (this.booDepto)
						replaceQuery(this.queSENAT, "/* FILTRO CODDEP */",
								"AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");
					// An empty SEST/SENAT list becomes IN (-1) instead of leaving the IN clause
					// empty.
					if ("".equals(this.strEventosSESTSENAT)) {
						replaceQuery(this.queSENAT, "/* FILTRO EVENTOS */", " AND FOL.CODEVENTO IN (-1)");
					} else {
						replaceQuery(this.queSENAT, "/* FILTRO EVENTOS */",
								" AND FOL.CODEVENTO IN " + this.strEventosSESTSENAT);
					}
					this.queSENAT.setNamedParameter("REFERENCIA", datRef);
					// The pro-labore amount is fetched only when events of that identification
					// exist; otherwise VLRPROLABORE keeps the zero set by zeraVarsDinamicas.
					if (!"".equals(this.strEventosProlabore)) {
						if (!"".equals(this.codEmpList))
							replaceQuery(this.queContribuintes, "/*FILTRO CODEMP*/",
									" AND FOL.CODEMP IN " + this.codEmpList);
						replaceQuery(this.queSENAT, "/* FILTRO TIPFOLHA */",
								" AND FOL.TIPFOLHA IN (" + this.tipoFolNFR + ")");
						if (this.params.funcsGPS != null
								&& !"".equals(JsonUtils.getString(params.funcsGPS, "CODFUNCS")))
							replaceQuery(this.queSENAT, "/* FILTRO FUNCS */", this.funcsFolCondition);
						if (!"".equals(this.codDepList) && this.booDepto) {
							replaceQuery(this.queSENAT, "/* FILTRO CODDEP */",
									"AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1)) ");
							this.queContribuintes.setNamedParameter("DIVMULT", divGrau);
						}
						replaceQuery(this.queContribuintes, "/* FILTRO EVENTOS */",
								" AND FOL.CODEVENTO IN " + this.strEventosProlabore);
						this.queContribuintes.setNamedParameter("REFERENCIA", this.dtIni);
						MacroTranslator.translate(jdbc.getDialect(), this.queContribuintes.getSqlBuf());
						ResultSet rsContribuintes = null;
						try {
							rsContribuintes = this.queContribuintes.executeQuery();
							BigDecimal valor = BigDecimal.ZERO;
							if (rsContribuintes.next())
								valor = rsContribuintes.getBigDecimal("VALOR");
							// Zero when the query returns no row.
							this.rsVarsDinamicas.updateBigDecimal("VLRPROLABORE", valor);
						} catch (Exception e) {
							throw e;
						} finally {
							DBUtils.closeConnections(rsContribuintes);
						}
					}
					// Loads the fiscal record for this company's CODREGFIS: FAP, TAXA_GRPS and the
					// minimum wage used by calculaProcessos, plus the company percentage.
					buildRegFiscal(jdbc, this.codRegFis);
					// Second run of the company INSS figures; it sees temProcesso as left by the
					// getProcessoINSS call of the first run.
					dadosINSSEmpresa(
							jdbc,
							codEmp,
							codDep,
							divGrau,
							codParc,
							idAjuste,
							this.regFiscal,
							excecaoRegFis,
							datRef);
					// Writes the individual-contributor and SEST/SENAT amounts that
					// preparaVariaveisGPS reads next.
					if (!this.booEhReceitaBruta)
						calculaContribuinteIndividual(jdbc, codEmp, codDep, divGrau, codParc, datRef);
					// Applies credits and compensations and writes CAMPO06 to CAMPO11 for this
					// company.
					preparaVariaveisGPS(params.dataRef, resumo);
					JsonObject obj = null;
					// Data providers are registered after all amounts are written, so the formulas
					// evaluated by calculateFields read this company's values.
					addDataProviderAsResultSetTypeProvider(this.rsIndividuais, "QueIndividuais");
					addDataProviderAsResultSetTypeProvider(this.rsSESTSENAT, "QueSESTSENAT");
					addDataProviderAsResultSetTypeProvider(this.rsEmpDeducoes, "QueEmpDeducoes");
					addDataProviderAsResultSetTypeProvider(this.rsEmpresa, "QueEmpresa");
					obj = calculateFields();
					// The summary entry replaces the calculated fields with a list of labelled
					// amounts, each one also added to the run totals.
					if (resumo) {
						boolean booUsaCompensacao = params.usaCompensacao;
						boolean booUsaRetencao = params.usaRetencao;
						boolean booDecTercComNormal = params.comNormal;
						boolean booDecTerc = params.decTerc;
						JsonArray campos = new JsonArray();
						JsonObject retencaoNF = null;
						if (booUsaRetencao)
							retencaoNF = getRetencaoNF(jdbc, datRef, codEmp, codParc, booDecTerc, booDecTercComNormal);
						BigDecimal inssReceitaBruta = getINSSReceitaBruta(jdbc, datRef, this.codRegFis,
								booDecTerc, booDecTercComNormal);
						inssRecBrutaGeral = inssRecBrutaGeral.add(inssReceitaBruta);
						BigDecimal inssEmpresa = this.rsVarsDinamicas.getBigDecimal("INSSEMPRESA");
						inssEmpresaGeral = inssEmpresaGeral.add(inssEmpresa);
						BigDecimal ratAjustado = this.rsVarsDinamicas.getBigDecimal("VLRSEGURO");
						ratAjustadoGeral = ratAjustadoGeral.add(ratAjustado);
						BigDecimal ratAgentes = this.rsVarsDinamicas.getBigDecimal("VALORRAT");
						ratAgentesGeral = ratAgentesGeral.add(ratAgentes);
						BigDecimal vlrRetido = this.rsVarsDinamicas.getBigDecimal("SEGURADOS");
						vlrRetidoGeral = vlrRetidoGeral.add(vlrRetido);
						BigDecimal lei9876 = this.rsVarsDinamicas.getBigDecimal("VALORLEI9876");
						lei9876Geral = lei9876Geral.add(lei9876);
						BigDecimal vlrDeducoes = getDeducoes(jdbc, datRef, codEmp, codParc);
						vlrCompensacoesGeral = vlrCompensacoesGeral.add(vlrDeducoes);
						BigDecimal salFamilia = this.rsVarsDinamicas.getBigDecimal("SALFAMILIA");
						salFamiliaGeral = salFamiliaGeral.add(salFamilia);
						BigDecimal licGestante = this.rsVarsDinamicas.getBigDecimal("NATALIDADE");
						licGestanteGeral = licGestanteGeral.add(licGestante);
						BigDecimal vlrRetencaoNF = BigDecimal.ZERO;
						if (retencaoNF != null)
							vlrRetencaoNF = JsonUtils.getBigDecimal(retencaoNF, "VLRRETENCAO");
						vlrRetencaoNFGeral = vlrRetencaoNFGeral.add(vlrRetencaoNF);
						BigDecimal vlrCompensacoesNF = BigDecimal.ZERO;
						if (booUsaCompensacao)
							vlrCompensacoesNF = getSaldoGPS(jdbc, datRef, codEmp, codParc);
						vlrCompensacoesNFGeral = vlrCompensacoesNFGeral.add(vlrCompensacoesNF);
						BigDecimal totalParcial = this.rsVarsDinamicas.getBigDecimal("CAMPO06");
						totalParcialGeral = totalParcialGeral.add(totalParcial);
						BigDecimal vlrOutros = this.rsVarsDinamicas.getBigDecimal("CAMPO09");
						vlrOutrosGeral = vlrOutrosGeral.add(vlrOutros);
						// Total of the company guide: CAMPO06 plus CAMPO09 plus INSS on gross
						// revenue, each null field counted as zero.
						BigDecimal totalGeral = BigDecimal.ZERO;
						totalGeral = totalGeral.add(this.rsVarsDinamicas.getBigDecimal("CAMPO06") != null
								? this.rsVarsDinamicas.getBigDecimal("CAMPO06") : BigDecimal.ZERO);
						totalGeral = totalGeral.add(this.rsVarsDinamicas.getBigDecimal("CAMPO09") != null
								? this.rsVarsDinamicas.getBigDecimal("CAMPO09") : BigDecimal.ZERO);
						totalGeral = totalGeral.add(inssReceitaBruta);
						vlrTotalGeral = vlrTotalGeral.add(totalGeral);
						BigDecimal vlrRetencaoNextRef = BigDecimal.ZERO;
						if (retencaoNF != null)
							vlrRetencaoNextRef = JsonUtils.getBigDecimal(retencaoNF, "SALDOPROXIMOMES");
						vlrRetencaoNextRefGeral = vlrRetencaoNextRefGeral.add(vlrRetencaoNextRef);
						BigDecimal vlrCompensacoesNextRef = BigDecimal.ZERO;
						if (booUsaCompensacao)
							vlrCompensacoesNextRef = getSaldoCompensacao(jdbc, datRef, codEmp, codParc);
						BigDecimal somaDebitos = BigDecimal.ZERO;
						BigDecimal somaCreditos = BigDecimal.ZERO;
						somaDebitos = somaDebitos.add(inssReceitaBruta).add(inssEmpresa).add(ratAjustado)
								.add(ratAgentes).add(vlrRetido);
						somaCreditos = somaCreditos.add(vlrDeducoes).add(vlrCompensacoesNF).add(salFamilia)
								.add(licGestante).add(vlrRetencaoNF);
						// Balance carried to the next reference: the open compensation balance
						// plus credits minus debits, floored at zero; with balance 10, credits 150
						// and debits 100 it is 60, and with credits 50 it is -40, which becomes 0.
						vlrCompensacoesNextRef = vlrCompensacoesNextRef.add(somaCreditos.subtract(somaDebitos));
						if (vlrCompensacoesNextRef.compareTo(BigDecimal.ZERO) == -1)
							vlrCompensacoesNextRef = BigDecimal.ZERO;
						vlrCompensacoesNextRefGeral = vlrCompensacoesNextRefGeral.add(vlrCompensacoesNextRef);
						campos.add(getJson("CAMPO 6:", null));
						// The gross-revenue line appears in the per-company summary only when
						// parameter FPNOVORESUMOFOL is 'N'.
						if ("N".equals(FolhaUtils.getParameterByKey("FPNOVORESUMOFOL", true)))
							campos.add(getJson("INSS Receita Bruta:", inssReceitaBruta));
						campos.add(getJson("Parte Empresa:", inssEmpresa));
						campos.add(getJson("RAT Ajustado FAP: " + df.format(this.fatorFAP) + ":", ratAjustado));
						campos.add(getJson("RAT Agentes Nocivos:", ratAgentes));
						campos.add(getJson("Vlr Retido Segurados:", vlrRetido));
						campos.add(getJson("Compensações:", vlrDeducoes));
						campos.add(getJson("Compensação N.Fs mês anterior:", vlrCompensacoesNF));
						campos.add(getJson("Salário Família:", salFamilia));
						campos.add(getJson("Licença Gestante:", licGestante));
						campos.add(getJson("Valor Retenções nas N.Fs:", vlrRetencaoNF));
						campos.add(getJson("Total:", totalParcial));
						campos.add(getJson("CAMPO 9:", null));
						campos.add(getJson("Outros:", vlrOutros));
						campos.add(getJson("CAMPO 11:", null));
						campos.add(getJson("Total:", totalGeral));
						campos.add(getJson("Saldo valor retenção:", vlrRetencaoNextRef));
						campos.add(getJson("Saldo valor compensação:", vlrCompensacoesNextRef));
						// The object from calculateFields is replaced: a summary entry carries
						// only codemp and campos.
						obj = null;
						obj = new JsonObject();
						obj.addProperty("codemp", Integer.valueOf(codEmp.intValue()));
						obj.add("campos", campos);
					}
					if (!resumo) {
						JsonArray dados = new JsonArray();
						// With branch grouping, employees of the parent and all its branches are
						// listed; getEmpresas returns objects built by getJson, so the company
						// code is under 'value'.
						if (this.params.groupByMatriz) {
							JsonArray empresas = getEmpresas(jdbc);
							Iterator<JsonElement> ite = empresas.iterator();
							while (ite.hasNext()) {
								JsonObject empresa = ite.next().getAsJsonObject();
								BigDecimal codigoEmpresa = JsonUtils.getBigDecimal(empresa, "value");
								dados.addAll(getDadosIndividuais(codigoEmpresa, codDep, divGrau,
										codParc, idAjuste, datRef, jdbc));
							}
						} else {
							dados = getDadosIndividuais(
									codEmp,
									codDep,
									divGrau,
									codParc,
									idAjuste,
									datRef,
									jdbc);
						}
						JsonObject dado = new JsonObject();
						dado.add("funcionarios", dados);
						dado.addProperty("tipoFolha", this.tipoFolNFR);
						// Run once more for the exemption values it returns under the ISENTO keys;
						// this run also writes INSSEMPRESA, VLRTERCEIROS and VLRSEGURO into the
						// scratch record again.
						JsonObject vlrIsento = dadosINSSEmpresa(
								jdbc,
								codEmp,
								codDep,
								divGrau,
								codParc,
								idAjuste,
								this.regFiscal,
								excecaoRegFis,
								datRef);
						dado.add("vlrIsento", vlrIsento);
						this.dadosIndividuais.add(dado);
					}
					result.add(obj);
					gerou = true;
					// Clears the per-company amounts so the next row starts from zero; reference,
					// due date, rates and competence stay.
					zeraVarsDinamicas();
				}
				this.rsEmpresa.close();
			}
			this.rsCampos.close();
			// Grand total of all companies, marked with codemp 0.
			if (resumo) {
				JsonArray campos = new JsonArray();
				campos.add(getJson("CAMPO 6:", null));
				campos.add(getJson("INSS Receita Bruta:", inssRecBrutaGeral));
				campos.add(getJson("Parte Empresa:", inssEmpresaGeral));
				campos.add(getJson("RAT Ajustado FAP: " + df.format(this.fatorFAP) + ":", ratAjustadoGeral));
				campos.add(getJson("RAT Agentes Nocivos:", ratAgentesGeral));
				campos.add(getJson("Vlr Retido Segurados:", vlrRetidoGeral));
				campos.add(getJson("Compensações:", vlrCompensacoesGeral));
				campos.add(getJson("Salário Famlia:", salFamiliaGeral));
				campos.add(getJson("Licença Gestante:", licGestanteGeral));
				campos.add(getJson("Valor Retenções nas N.Fs:", vlrRetencaoNFGeral));
				campos.add(getJson("Compensação N.Fs mês anterior:", vlrCompensacoesNFGeral));
				campos.add(getJson("Total:", totalParcialGeral));
				campos.add(getJson("CAMPO 9:", null));
				campos.add(getJson("Outros:", vlrOutrosGeral));
				campos.add(getJson("CAMPO 11:", null));
				campos.add(getJson("Total:", vlrTotalGeral));
				campos.add(getJson("Saldo valor reteno para a próxima competência:", vlrRetencaoNextRefGeral));
				campos.add(
						getJson("Saldo valor compensação para a próxima competência:", vlrCompensacoesNextRefGeral));
				JsonObject obj = new JsonObject();
				obj.addProperty("codemp", Integer.valueOf(0));
				obj.add("campos", campos);
				result.add(obj);
			}
			System.out.println("[GPS] Done! " + this.sdf.format(TimeUtils.getNow()));
			if (!gerou)
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00773",
						new Exception("Nenhum registro encontrado para a Guia GPS"));
		} catch (Exception e) {
			throw e;
		} finally {
			// terminate runs before the session closes, on success and on error alike.
			terminate();
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		return result;
	}

    /**
     * Builds one summary line: 'data' holds the label and 'value' the amount, which Gson stores as
     * JSON null when the value is null, as for the section headings.
     */
    private JsonObject getJson(String data, BigDecimal value) {
        JsonObject json = new JsonObject();
        json.addProperty("data", data);
        json.addProperty("value", value);
        return json;
    }

    /**
     * Busca o valor de retenção e o saldo para o próximo mês
     */
    private JsonObject getRetencaoNF(JdbcWrapper jdbc, Timestamp datRef, BigDecimal codEmp, BigDecimal codParc,
                                     boolean booDecTerc, boolean comNormal) throws Exception {
        // Reads the TFPGPS retention for the company and partner at the reference and returns
        // VLRRETENCAO and SALDOPROXIMOMES, both zero when no row is found.
        JsonObject result = new JsonObject();

        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = getNativeSql(jdbc, "queTFPGPS");
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();

            result.addProperty("VLRRETENCAO", 0);
            result.addProperty("SALDOPROXIMOMES", 0);

            if (rs.next()) {
                // comNormal takes precedence over booDecTerc: with VLRNORMAL 100 and
                // VLRDECTERCEIRO 30 the result is 130 with comNormal, 30 with only booDecTerc, and
                // 100 with neither.
                if (comNormal) {
                    result.addProperty("VLRRETENCAO",
                            ((rs.getBigDecimal("VLRNORMAL").add(rs.getBigDecimal("VLRDECTERCEIRO")))));
                } else if (booDecTerc) {
                    result.addProperty("VLRRETENCAO", rs.getBigDecimal("VLRDECTERCEIRO"));
                } else {
                    // Without either flag the result holds VLRNORMAL, or zero when VLRNORMAL is
                    // null.
                    result.addProperty("VLRRETENCAO",
                            rs.getBigDecimal("VLRNORMAL") != null ? rs.getBigDecimal("VLRNORMAL") : BigDecimal.ZERO);
                }
                // The balance for the next month is read the same way for every payroll type, zero
                // when null.
                result.addProperty("SALDOPROXIMOMES",
                        rs.getBigDecimal("VLRPROXIMOMES") != null ? rs.getBigDecimal("VLRPROXIMOMES") : BigDecimal.ZERO);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return result;
    }

    private BigDecimal getSaldoCompensacao(JdbcWrapper jdbc, Timestamp datRef, BigDecimal codEmp, BigDecimal codParc)
            throws Exception {
        // Open compensation balance of the company and partner at the reference, from the first
        // row of queSaldoComp; zero when there is no row.
        BigDecimal result = BigDecimal.ZERO;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = getNativeSql(jdbc, "queSaldoComp");
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();

            if (rs.next())
                result = rs.getBigDecimal("SALDOACOMPENSAR");
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return result;
    }

    private BigDecimal getDeducoes(JdbcWrapper jdbc, Timestamp datRef, BigDecimal codEmp, BigDecimal codParc)
            throws Exception {
        // Compensations of the month from queDeducoes, read on the summary path; a missing row or
        // a null column yields zero.
        BigDecimal result = BigDecimal.ZERO;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = getNativeSql(jdbc, "queDeducoes");
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();

            if (rs.next()) {
                result = rs.getBigDecimal("VLRCOMPENSACAO");
                if (result == null) {
                    result = BigDecimal.ZERO;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return result;
    }

    private BigDecimal getSaldoGPS(JdbcWrapper jdbc, Timestamp datRef, BigDecimal codEmp, BigDecimal codParc)
            throws Exception {
        // Previous-month compensation from invoices; TIPFOLHA is bound to the raw
        // params.tipFolhaResumo, not to the normalized list built in initialize.
        BigDecimal result = BigDecimal.ZERO;
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = getNativeSql(jdbc, "queSaldoGPS");
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            // Raw option from params, which may be null when no explicit type list was given.
            sql.setNamedParameter("TIPFOLHA", params.tipFolhaResumo);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();

            if (rs.next()) {
                result = rs.getBigDecimal("VLRCOMPENSACAO");
                if (result == null) {
                    result = BigDecimal.ZERO;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return result;
    }

    /**
     * Busca o valor do INSS sobre a receita bruta do registro fiscal
     **/
    private BigDecimal getINSSReceitaBruta(JdbcWrapper jdbc, Timestamp datRef, BigDecimal codRegFis, boolean decTerc,
                                           boolean comNormal) throws Exception {
        // INSS on gross revenue of the fiscal record at the reference: the regular column, the
        // thirteenth column, or their sum when comNormal is set; zero when there is no row.
        BigDecimal result = BigDecimal.ZERO;

        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = getNativeSql(jdbc, "queTFPFIS");
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODREGFIS", codRegFis);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();
            if (rs.next()) {
                if (comNormal) {
                    // A null column counts as zero in this sum.
                    result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRINSSRECBRUTA"))
                            .add(BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRINSSRECBRUTA13")));
                } else if (decTerc) {
                    result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRINSSRECBRUTA13"));
                } else {
                    // Without either flag the value returned is VLRINSSRECBRUTA, or zero when the
                    // column is null.
                    result = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("VLRINSSRECBRUTA"));
                }
            }

        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        return result;
    }

    public void buildFields(JsonArray fields, JsonObject info) {
        // Each run gets a new formula manager; the ids it returns are what calculateFields passes
        // to the interpreter, and the manager is attached as provider at the end.
        GPSFormulaManager manager = new GPSFormulaManager();

        // Header formulas are registered only for non-blank values, so calculateFields emits only
        // the keys registered here.
        if (info != null) {
            if (this.info == null) {
                this.info = new JsonObject();
            }

            String s = JsonUtils.getString(info, "razaoSocial");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("razaoSocial", obj);
            }

            s = JsonUtils.getString(info, "telefone");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("telefone", obj);
            }

            s = JsonUtils.getString(info, "endereco");
            if (s != null && !"".equals(s.trim())) {
                JsonObject obj = new JsonObject();
                obj.addProperty("id", manager.addFormula(s));
                this.info.add("endereco", obj);
            }
        }

        if (fields != null) {
            // Field formulas are keyed by position in the array, so the order of fields must not
            // change between buildFields and calculateFields.
            for (int i = 0; i < fields.size(); i++) {
                JsonObject field = fields.get(i).getAsJsonObject();
                String value = JsonUtils.getString(field, "value");
                if (value != null && !"".equals(value.trim())) {
                    String formId = manager.addFormula(value);
                    formulasList.put(i, formId);
                }
            }
        }

        this.fields = fields;

        formulaInterpreterFolha.setFormulaProvider(manager);
    }

    public void setParams(GuiaParams params) {
        this.params = params;
    }

    /**
     * Evaluates the registered formulas against the data providers of the current company. Header
     * values and fields are built in two separate try blocks: an error in the first still leaves
     * an 'info' object, and an error in the second returns the fields built so far, because the
     * finally block adds them before the early return. Null results become empty strings.
     */
    private JsonObject calculateFields() {
        JsonObject j = new JsonObject();
        JsonObject emp = null;
        JsonArray resultFields = null;

        try {
            emp = new JsonObject();
            if (info != null) {
                if (info.has("razaoSocial")) {
                    JsonObject obj = info.getAsJsonObject("razaoSocial");
                    Object result = null;

                    if (obj != null && obj.has("id")) {
                        String s = JsonUtils.getString(obj, "id");
                        if (s != null && !"".equals(s)) {
                            // The id is evaluated each time, so the value reflects the row sets
                            // registered for the current company.
                            result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                        }
                    }
                    if (result == null) {
                        result = "";
                    }

                    JsonObject o = new JsonObject();
                    o.addProperty("id", JsonUtils.getString(obj, "id"));
                    o.addProperty("value", result.toString());
                    emp.add("razaoSocial", o);
                }

                if (info.has("telefone")) {
                    JsonObject obj = info.getAsJsonObject("telefone");
                    Object result = null;

                    if (obj != null && obj.has("id")) {
                        String s = JsonUtils.getString(obj, "id");
                        if (s != null && !"".equals(s)) {
                            result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                        }
                    }
                    if (result == null) {
                        result = "";
                    }

                    JsonObject o = new JsonObject();
                    o.addProperty("id", JsonUtils.getString(obj, "id"));
                    o.addProperty("value", result.toString());
                    emp.add("telefone", o);
                }

                if (info.has("endereco")) {
                    JsonObject obj = info.getAsJsonObject("endereco");
                    Object result = null;

                    if (obj != null && obj.has("id")) {
                        String s = JsonUtils.getString(obj, "id");
                        if (s != null && !"".equals(s)) {
                            result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(s);
                        }
                    }
                    if (result == null) {
                        result = "";
                    }

                    JsonObject o = new JsonObject();
                    o.addProperty("id", JsonUtils.getString(obj, "id"));
                    o.addProperty("value", result.toString());
                    emp.add("endereco", o);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            j.add("info", emp);
            emp = null;
        }

        try {
            resultFields = new JsonArray();

            if (fields != null) {
                for (int i = 0; i < fields.size(); i++) {
                    JsonObject field = fields.get(i).getAsJsonObject();

                    Object result = null;

                    if (formulasList.containsKey(i)) {
                        result = formulaInterpreterFolha.evalFormulaAndReturnAsObject(formulasList.get(i));
                    }

                    if (result == null) {
                        result = "";
                    }

                    JsonObject val = new JsonObject();
                    String label = JsonUtils.getString(field, "label");
                    val.addProperty("label", label);
                    val.addProperty("value", result.toString());
                    // The first two characters of the label name the guide field, for example '06'
                    // from a label starting with 06; a shorter label throws and stops the list
                    // there.
                    val.addProperty("campo", label.substring(0,2));

                    resultFields.add(val);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return j;
        } finally {
            j.add("fields", resultFields);
            resultFields = null;
        }

        return j;
    }

    /**
     * Loads the fiscal record of the current company into rsRegFiscalCached, filling the
     * placeholders of queRegFiscal according to grouping and payroll type. It reads rsCampos, so
     * it must run while the main loop is positioned on the current row, and it copies the
     * percentages and minimum wage into fields used by the third-party calculations.
     */
    private void buildRegFiscal(JdbcWrapper jdbc, BigDecimal codRegFis) throws Exception {
        boolean ehReceitaBruta = params.sobreReceitaBruta;
        boolean agrupaMatriz = params.matrizCodRecolhimento;

        String tipFol = params.tipFolhaGps;
        // A list containing 'O' marks the run as complementary, bound as COMPLEMENTAR 'S'.
        String complementar = (tipoFolNFR != null ? (tipoFolNFR.contains("O") ? "S" : "N") : "N");

        // Grouping by collection code under the parent company needs the code on the current main
        // row.
        if (ehReceitaBruta && agrupaMatriz && (rsCampos.getBigDecimal("CODRECOLHIMENTO") == null
                || "".equals(rsCampos.getString("CODRECOLHIMENTO")))) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00774",
                    new Exception("Código de Recolhimento para Desoneração no informado."));
        }

        try {
            sqlRegFiscal = getNativeSql(jdbc, "queRegFiscal");
            rsRegFiscalCached = new CachedRowSetImpl();
            sqlRegFiscal.setNamedParameter("COMPLEMENTAR", complementar);

            // Placeholders are filled on a plain string and the statement text is rebuilt from it
            // afterwards.
            String query = sqlRegFiscal.getSqlBuf().toString();

            // Preenche os marcadores da consulta conforme o agrupamento pela matriz
            if (ehReceitaBruta && agrupaMatriz) {
                // Sums the gross-revenue INSS of every fiscal record sharing the collection code
                // among companies of one parent, where a company without a parent counts as its
                // own; the per-reference TFPHFI value wins over the base TFPFIS value.
                String agrupaMatrizQuery = "(SELECT SUM(nullvalue(HFI.VLRINSSRECBRUTA, nullvalue(FIS.VLRINSSRECBRUTA, 0)))"
                        + "\tFROM TFPFIS FIS LEFT JOIN TFPHFI HFI ON HFI.CODREGFIS = FIS.CODREGFIS AND HFI.REFERENCIA = :REFERENCIA"
                        + "\t\t,TSIEMP E1"
                        + "\t\t,TFPEMP EMP"
                        + "\tWHERE FIS.CODRECOLHIMENTO = :CODRECOLHIMENTO"
                        + "\t\tAND  (CASE nullvalue(E1.CODEMPMATRIZ, 0) WHEN 0 THEN E1.CODEMP ELSE E1.CODEMPMATRIZ END) = :CODEMPMATRIZ"
                        + "\t\tAND E1.CODEMP = EMP.CODEMP"
                        + "\t\tAND EMP.CODREGFIS = FIS.CODREGFIS) AS VLRINSSRECBRUTA,";
                query = query.replace("/* VLRINSSRECBRUTA */", agrupaMatrizQuery);
                query = query.replace("/* CODRECOLHIMENTO */", "CODRECOLHIMENTO * 1.0 AS CODRECOLHIMENTO,");

                // rsCampos comes from queCamposRecBruta here: its CODEMP is already the parent
                // company, or the company itself when it has none, and it holds the collection code.
                sqlRegFiscal.setNamedParameter("CODEMPMATRIZ", rsCampos.getBigDecimal("CODEMP"));
                sqlRegFiscal.setNamedParameter("CODRECOLHIMENTO", rsCampos.getBigDecimal("CODRECOLHIMENTO"));
            } else {
                query = query.replace("/* VLRINSSRECBRUTA */",
                        "nullvalue(HFI.VLRINSSRECBRUTA, FIS.VLRINSSRECBRUTA) AS VLRINSSRECBRUTA,");
                query = query.replace("/* CODRECOLHIMENTO */", "CODRECOLHIMENTO * 1.0 AS CODRECOLHIMENTO,");
            }

            // Thirteenth-salary guides read the 13 columns instead; being a text replacement, it
            // also reaches the sub-select inserted above.
            if ("D".equals(tipFol)) {
                query = query.replace("HFI.VLRINSSRECBRUTA", "HFI.VLRINSSRECBRUTA13");
                query = query.replace("FIS.VLRINSSRECBRUTA", "FIS.VLRINSSRECBRUTA13");
            }

            sqlRegFiscal.resetSqlBuf();
            sqlRegFiscal.appendSql(query);

            MacroTranslator.translate(jdbc.getDialect(), sqlRegFiscal.getSqlBuf());
            sqlRegFiscal.setNamedParameter("REFERENCIA", params.dataRef);
            sqlRegFiscal.setNamedParameter("CODREGFIS", codRegFis);
            rsRegFiscalCached.populate(sqlRegFiscal.executeQuery());

            // The fiscal record must exist for the company; otherwise the run stops with
            // PES_E00775.
            if (!rsRegFiscalCached.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00775",
                        new Exception("Erro ao carregar os dados do Registro Fiscal: " + codRegFis + "."));
            }

            // FAP becomes zero when null; TAXA_GRPS and SALMINVIGE are copied as read.
            fatorFAP = BigDecimalUtil.getValueOrZero(rsRegFiscalCached.getBigDecimal("FAP"));
            taxaGRPS = rsRegFiscalCached.getBigDecimal("TAXA_GRPS");
            salMinVigente = rsRegFiscalCached.getBigDecimal("SALMINVIGE");

            // Company INSS percentage for formulas reading the scratch record.
            rsVarsDinamicas.updateBigDecimal("PORCENTEMPRESA", rsRegFiscalCached.getBigDecimal("PORCENTAGEM_INSS"));

            addDataProviderAsResultSetTypeProvider(rsRegFiscalCached, "QueRegFiscal");
            addDataProviderAsResultSetTypeProvider(rsVarsDinamicas, "VariaveisDinamicas");
        } catch (Exception e) {
            throw e;
        }
    }

	/**
	 * Computes company INSS, third-party INSS and accident insurance for the current company and
	 * writes them into the scratch record, returning the query's exemption values under ISENTO
	 * keys. Without service-taker grouping it reads one summary row; with it, each employee row is
	 * prorated by the taker's days. Process exemptions and the query's exemption columns are both
	 * subtracted, and an active process sends the third-party amount through calculaProcessos.
	 */
	private JsonObject dadosINSSEmpresa(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc, BigDecimal idAjuste, String tipRegFis, String excecaoRegFis, Timestamp datRef) throws Exception {
		BigDecimal inssEmpresa = BigDecimal.ZERO;
		BigDecimal vlrTerceiros = BigDecimal.ZERO;
		BigDecimal vlrSeguro = BigDecimal.ZERO;
		BigDecimal inssEmpresaIsento = BigDecimal.ZERO;
		BigDecimal vlrIsento = BigDecimal.ZERO;
		BigDecimal vlrTerIsento = BigDecimal.ZERO;
		BigDecimal vlrBaseTerIsento = BigDecimal.ZERO;
		BigDecimal vlrSeguroIsento = BigDecimal.ZERO;
		JsonObject result = new JsonObject();
		ResultSet rs = null;
		// The event filter goes into the shared queVlrINSS statement, so only the first call finds
		// the placeholder; it covers the INSS base list plus events of the :IDAJUSTEBASE
		// identification.
		try {
			// Eventos a serem considerados
			replaceQuery(queVlrINSS, "/* FILTRO EVENTO */", "AND ((FOL.CODEVENTO IN " + strBasIap + ") OR (EVE.IDENTIFICACAO = :IDAJUSTEBASE))");
			// Trata parâmetro do departamento
			if (booDepto) {
				queVlrINSS.setNamedParameter("CODDEP", codDep);
				queVlrINSS.setNamedParameter("DIVMULT", divGrau);
			} else if (booTomador) {
				queVlrINSS.setNamedParameter("CODPARC", codParc);
			}
			queVlrINSS.setNamedParameter("CODEMP", codEmp);
			queVlrINSS.setNamedParameter("REFERENCIA", datRef);
			queVlrINSS.setNamedParameter("IDAJUSTEBASE", idAjuste);
			queVlrINSS.setNamedParameter("TIPREGFIS", tipRegFis);
			queVlrINSS.setNamedParameter("EXCECAOREGFIS", excecaoRegFis);
			rs = queVlrINSS.executeQuery();
			// Summary row path: with INSSEMPRESA 1000, a process exemption of 100 and
			// ISENTOINSSEMPRESA 50, the company INSS written is 850.
			if (!booTomador) {
				// Garante que estamos em uma linha válida do ResultSet
				if (rs.next()) {
					// Obtém dados do processo
					JsonObject processo = getProcessoINSS(jdbc, codEmp, codDep, divGrau, codParc, tipRegFis, excecaoRegFis, datRef, idAjuste);
					vlrIsento = JsonUtils.getBigDecimalOrZero(processo, "VLRINSSISENTOEMP");
					vlrTerIsento = JsonUtils.getBigDecimalOrZero(processo, "VLRTERCEIROSISENTO");
					vlrBaseTerIsento = JsonUtils.getBigDecimalOrZero(processo, "BASEINSSTERCEIROSISENTO");
					vlrSeguroIsento = JsonUtils.getBigDecimalOrZero(processo, "VLRSEGUROISENTO");
					BigDecimal vlrINSSIsento = rs.getBigDecimal("ISENTOINSSEMPRESA");
					BigDecimal vlrINSSTerIsento = rs.getBigDecimal("ISENTOVLRTERCEIROS");
					BigDecimal vlrINSSBaseTerIsento = rs.getBigDecimal("ISENTOBASETERCEIROS");
					BigDecimal vlrINSSSeguroIsento = rs.getBigDecimal("ISENTOVLRSEGURO");
					if (vlrINSSIsento == null)
						vlrINSSIsento = BigDecimal.ZERO;
					if (vlrINSSTerIsento == null)
						vlrINSSTerIsento = BigDecimal.ZERO;
					if (vlrINSSBaseTerIsento == null)
						vlrINSSBaseTerIsento = BigDecimal.ZERO;
					if (vlrINSSSeguroIsento == null)
						vlrINSSSeguroIsento = BigDecimal.ZERO;
					inssEmpresa = rs.getBigDecimal("INSSEMPRESA");
					inssEmpresa = inssEmpresa != null ? inssEmpresa : BigDecimal.ZERO;
					inssEmpresa = inssEmpresa.subtract(vlrIsento);
					BigDecimal isentoInssEmpresa = rs.getBigDecimal("ISENTOINSSEMPRESA");
					if (isentoInssEmpresa == null)
						isentoInssEmpresa = BigDecimal.ZERO;
					inssEmpresa = inssEmpresa.subtract(isentoInssEmpresa);
					result.addProperty("ISENTOINSSEMPRESA", isentoInssEmpresa);
					BigDecimal vlrTerc = rs.getBigDecimal("VLRTERCEIROS");
					if (vlrTerc == null)
						vlrTerc = BigDecimal.ZERO;
					vlrTerc = vlrTerc.subtract(vlrTerIsento);
					BigDecimal isentoVlrTerc = rs.getBigDecimal("ISENTOVLRTERCEIROS");
					if (isentoVlrTerc == null)
						isentoVlrTerc = BigDecimal.ZERO;
					vlrTerc = vlrTerc.subtract(isentoVlrTerc);
					result.addProperty("ISENTOVLRTERCEIROS", isentoVlrTerc);
					BigDecimal baseInssTerceiros = rs.getBigDecimal("BASEINSSTERCEIROS");
					if (baseInssTerceiros == null)
						baseInssTerceiros = BigDecimal.ZERO;
					// The third-party base loses both the process exemption and the query's
					// exemption before getValorTerceiros checks it against the minimum-wage limit.
					baseInssTerceiros = baseInssTerceiros.subtract(vlrBaseTerIsento).subtract(vlrINSSBaseTerIsento);
					vlrTerceiros = getValorTerceiros(jdbc, codEmp, datRef, vlrTerc, baseInssTerceiros);
					vlrTerc = rs.getBigDecimal("VLRTERCEIROS");
					baseInssTerceiros = rs.getBigDecimal("BASEINSSTERCEIROS");
					vlrSeguro = rs.getBigDecimal("VLRSEGURO");
					if (vlrSeguro == null)
						vlrSeguro = BigDecimal.ZERO;
					vlrSeguro = vlrSeguro.subtract(vlrSeguroIsento);
					BigDecimal isentoVlrSeguro = rs.getBigDecimal("ISENTOVLRSEGURO");
					if (isentoVlrSeguro == null)
						isentoVlrSeguro = BigDecimal.ZERO;
					vlrSeguro = vlrSeguro.subtract(isentoVlrSeguro);
					result.addProperty("ISENTOVLRSEGURO", isentoVlrSeguro);
					// Only the process exemption is recorded as INSSEMPRESAISENTO.
					inssEmpresaIsento = vlrIsento;
				}
			} else {
				// Service-taker path: each employee row is looked up with its own process
				// exemptions and prorated separately before being added up.
				while (rs.next()) {
					// Obtém o Processo
					BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
					JsonObject processo = getProcessoINSS(jdbc, codEmp, codDep, divGrau, codParc, tipRegFis, excecaoRegFis, datRef, idAjuste, codFunc);
					vlrIsento = JsonUtils.getBigDecimal(processo, "VLRINSSISENTOEMP");
					vlrTerIsento = JsonUtils.getBigDecimal(processo, "VLRTERCEIROSISENTO");
					vlrSeguroIsento = JsonUtils.getBigDecimal(processo, "VLRSEGUROISENTO");
					JsonObject obj = calculaDiasTomador(jdbc, codEmp, codFunc, codParc, datRef);
					BigDecimal totalDiaRef = JsonUtils.getBigDecimal(obj, "TOTALDIAREF");
					BigDecimal totalDiaTom = JsonUtils.getBigDecimal(obj, "TOTALDIATOM");
					BigDecimal inssEmp = rs.getBigDecimal("INSSEMPRESA");
					BigDecimal isentoInssEmpresa = rs.getBigDecimal("ISENTOINSSEMPRESA");
					if (isentoInssEmpresa == null)
						isentoInssEmpresa = BigDecimal.ZERO;
					BigDecimal isentoVlrTerc = rs.getBigDecimal("ISENTOVLRTERCEIROS");
					if (isentoVlrTerc == null)
						isentoVlrTerc = BigDecimal.ZERO;
					BigDecimal isentoVlrSeguro = rs.getBigDecimal("ISENTOVLRSEGURO");
					if (isentoVlrSeguro == null)
						isentoVlrSeguro = BigDecimal.ZERO;
					// INSS de Empresa
					inssEmp = inssEmp.subtract(vlrIsento);
					inssEmp = inssEmp.subtract(isentoInssEmpresa);
					// Prorates by days: the amount after both exemptions is divided by the
					// reference days at ten decimals and multiplied by the taker's days, rounded
					// HALF_EVEN to cents; 900.00 with 30 reference days and 10 taker days gives
					// 300.00.
					inssEmp = inssEmp.divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);
					inssEmp = inssEmp.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);
					inssEmpresa = inssEmpresa.add(inssEmp);
					// INSS Terceiros
					BigDecimal vlrTerc = rs.getBigDecimal("VLRTERCEIROS");
					// Subtrai Processo de INSS de Terceiros Isento
					vlrTerc = vlrTerc.subtract(vlrTerIsento);
					vlrTerc = vlrTerc.subtract(isentoVlrTerc);
					vlrTerc = vlrTerc.divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);
					vlrTerc = vlrTerc.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);
					vlrTerceiros = vlrTerceiros.add(vlrTerc);
					BigDecimal vlrSeg = rs.getBigDecimal("VLRSEGURO");
					// Subtrai Processo de INSS de Seguro Isento
					vlrSeg = vlrSeg.subtract(vlrSeguroIsento);
					vlrSeg = vlrSeg.subtract(isentoVlrSeguro);
					vlrSeg = vlrSeg.divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);
					vlrSeg = vlrSeg.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);
					vlrSeguro = vlrSeguro.add(vlrSeg);
				}
			}
			// With an active process, the third-party amount from the query is replaced by the one
			// calculaProcessos derives from the base events.
			if (temProcesso) {
				vlrTerceiros = calculaProcessos(jdbc, codEmp, codDep, divGrau, vlrTerceiros, codParc, datRef);
			}
			if (inssEmpresaIsento != null) {
				rsVarsDinamicas.updateBigDecimal("INSSEMPRESAISENTO", inssEmpresaIsento);
			}
			if (inssEmpresa != null) {
				rsVarsDinamicas.updateBigDecimal("INSSEMPRESA", inssEmpresa);
			}
			if (vlrTerceiros != null) {
				// VLRTERCEIROS goes through FolhaUtils.trunc2 regardless of booTruncaInss; only
				// VLRSEGURO follows the flag.
				rsVarsDinamicas.updateBigDecimal("VLRTERCEIROS", FolhaUtils.trunc2(vlrTerceiros, 2));
			}
			// Seguro
			if (booTruncaInss) {
				if (vlrSeguro != null) {
					rsVarsDinamicas.updateBigDecimal("VLRSEGURO", FolhaUtils.trunc2(vlrSeguro, 2));
				}
			}
			else {
				if (vlrSeguro != null) {
					rsVarsDinamicas.updateBigDecimal("VLRSEGURO", vlrSeguro.setScale(2, RoundingMode.HALF_EVEN));
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs);
		}
		return result;

	}

	/**
	 * Third-party INSS when a process applies: sums the INSS base events of identifications 8 and
	 * 9, then either splits the rate between other entities and the rest, or caps the base at
	 * twenty minimum wages.
	 */
	private BigDecimal calculaProcessos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal vlrTerceiros, BigDecimal codParc, Timestamp datRef) throws Exception {
		String baseINSS = getListEventos(jdbc, 8);
		String baseINSS13 = getListEventos(jdbc, 9);
		String eventos = concatenaEventos(baseINSS, baseINSS13);
		BigDecimal somaEventos = getSoma(jdbc, eventos, "N", codDep, divGrau, codEmp, codParc, datRef);
		BigDecimal salMinx20 = salMinVigente.multiply(BigDecimal.valueOf(20));

		// A positive percentage for other entities, together with a positive GRPS rate, selects
		// the split calculation.
		BigDecimal obterOutrasEnt = obterPercentualOutrasEntidadesPorTipoContribuicao(jdbc, codRegFis);

		if (obterOutrasEnt.compareTo(BigDecimal.ZERO) == 1 && taxaGRPS.compareTo(BigDecimal.ZERO) == 1) {
			vlrTerceiros = calculaPorTerceiros(somaEventos, salMinx20, obterOutrasEnt);
		} else {
			vlrTerceiros = calculaPorBaseOuVinteVezesSalMin(somaEventos, salMinx20);
		}
		return vlrTerceiros;
	}

	/**
	 * Applies the GRPS rate to the smaller of the base and twenty minimum wages: with a minimum
	 * wage of 1000 and rate 5.8, a base of 15000 gives 870.00 and a base of 30000 gives 1160.00.
	 */
	private BigDecimal calculaPorBaseOuVinteVezesSalMin(BigDecimal somaEventos, BigDecimal salMinx20) {
		BigDecimal vlrTerceiros;
		if (somaEventos.compareTo(salMinx20) < 0) {
			vlrTerceiros = somaEventos.multiply(taxaGRPS).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
		} else {
			vlrTerceiros = salMinx20.multiply(taxaGRPS).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
		}
		return vlrTerceiros.setScale(2, RoundingMode.HALF_EVEN);
	}

	/**
	 * The rate minus the other-entities share applies to the full base, and the share alone to
	 * twenty minimum wages: rate 5.8, share 2.5, base 30000 and cap 20000 give 990 plus 500, that
	 * is 1490.00.
	 */
	private BigDecimal calculaPorTerceiros(BigDecimal somaEventos, BigDecimal salMinx20, final BigDecimal obterOutrasEnt) {

		BigDecimal diferencaTerETaxaGRPS = taxaGRPS.subtract(obterOutrasEnt).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
		BigDecimal sobBaseEvtINSS = somaEventos.multiply(diferencaTerETaxaGRPS);

		BigDecimal sobreSalarioMinVig = salMinx20.multiply(obterOutrasEnt.divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN));

		BigDecimal vlrTerceiros = sobBaseEvtINSS.add(sobreSalarioMinVig);

		return vlrTerceiros.setScale(2, RoundingMode.HALF_EVEN);

	}

	/**
	 * Caps third-party INSS for an active process that uses the minimum-wage limit: when the base
	 * exceeds twenty times VLRSALMINIMO, the result is that limit times TAXAGRPS over 100,
	 * otherwise the amount passed in is kept; the result is rounded to cents either way.
	 */
	private BigDecimal getValorTerceiros(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp datRef, BigDecimal vlrTerceiros, BigDecimal baseInssTerceiros) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal result = vlrTerceiros;
		String query = "SELECT PS.USALIMITESALMIN, nullvalue(PS.VLRSALMINIMO, 0) AS VLRSALMINIMO, nullvalue(nullvalue(HFI.TAXAGRPS, FIS.TAXAGRPS), 0) AS TAXAGRPS FROM TFPEMP EMP, TFPPRTC PR, TFPPSS PS, TFPFIS FIS LEFT JOIN TFPHFI HFI ON HFI.CODREGFIS = FIS.CODREGFIS AND HFI.REFERENCIA = :REFERENCIA WHERE EMP.CODEMP = :CODEMP " + "AND FIS.CODREGFIS = EMP.CODREGFIS AND PR.NUPROCESSO = PS.NUPROCESSO AND PR.CODREGFIS = FIS.CODREGFIS AND PS.USALIMITESALMIN = 'S' AND " + "PS.VLRSALMINIMO > 0 AND PS.ATIVO = 'S'";
		try {
			sql = new NativeSql(jdbc);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.appendSql(query);
			rs = sql.executeQuery();
			if (rs.next()) {
				// With VLRSALMINIMO 1000 the limit is 20000; a base of 25000 and TAXAGRPS 5.8 give
				// 1160.00, while a base of 15000 keeps the incoming value.
				BigDecimal curVlrLimite = FolhaUtils.trunc2(rs.getBigDecimal("VLRSALMINIMO").multiply(BigDecimal.valueOf(20)), 2);
				if (baseInssTerceiros.compareTo(curVlrLimite) > 0) {
					result = curVlrLimite.multiply(rs.getBigDecimal("TAXAGRPS")).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result.setScale(2, RoundingMode.HALF_EVEN);
	}

	private JsonObject getProcessoINSS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc, String tipRegFis, String excecaoRegFis, Timestamp datRef, BigDecimal idAjuste) throws Exception {
		// Without an employee code the process query is not narrowed by CODFUNC.
		return getProcessoINSS(jdbc, codEmp, codDep, divGrau, codParc, tipRegFis, excecaoRegFis, datRef, idAjuste, null);
	}

	/**
	 * Reads the INSS exemptions of an active process from a copy of queProcessoINSS loaded from
	 * the file, binding CODFUNC only when given. It returns four amounts defaulting to zero and,
	 * when a row is found, sets temProcesso according to whether VLRINSSISENTOEMP is present.
	 */
	private JsonObject getProcessoINSS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc, String tipRegFis, String excecaoRegFis, Timestamp datRef, BigDecimal idAjuste, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject result = new JsonObject();
		try {
			sql = getNativeSql(jdbc, "queProcessoINSS");
			// Trata parâmetro do departamento
			if (booDepto) {
				sql.setNamedParameter("CODDEP", codDep);
				sql.setNamedParameter("DIVMULT", divGrau);
			} else if (booTomador) {
				sql.setNamedParameter("CODPARC", codParc);
			}
			if (codFunc != null) {
				sql.setNamedParameter("CODFUNC", codFunc);
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("TIPREGFIS", tipRegFis);
			sql.setNamedParameter("EXCECAOREGFIS", excecaoRegFis);
			sql.setNamedParameter("IDAJUSTEBASE", idAjuste);
			rs = sql.executeQuery();
			BigDecimal vlrIsento = BigDecimal.ZERO;
			BigDecimal vlrTerIsento = BigDecimal.ZERO;
			BigDecimal vlrBaseTerIsento = BigDecimal.ZERO;
			BigDecimal vlrSeguroIsento = BigDecimal.ZERO;
			if (rs.next()) {
				temProcesso = (rs.getBigDecimal("VLRINSSISENTOEMP") != null) ? true : false;
				if (rs.getBigDecimal("VLRINSSISENTOEMP") != null)
					vlrIsento = rs.getBigDecimal("VLRINSSISENTOEMP");
				if (rs.getBigDecimal("VLRTERCEIROSISENTO") != null)
					vlrTerIsento = rs.getBigDecimal("VLRTERCEIROSISENTO");
				if (rs.getBigDecimal("BASEINSSTERCEIROSISENTO") != null)
					vlrBaseTerIsento = rs.getBigDecimal("BASEINSSTERCEIROSISENTO");
				if (rs.getBigDecimal("VLRSEGUROISENTO") != null)
					vlrSeguroIsento = rs.getBigDecimal("VLRSEGUROISENTO");
			}
			result.addProperty("VLRINSSISENTOEMP", vlrIsento);
			result.addProperty("VLRTERCEIROSISENTO", vlrTerIsento);
			result.addProperty("BASEINSSTERCEIROSISENTO", vlrBaseTerIsento);
			result.addProperty("VLRSEGUROISENTO", vlrSeguroIsento);
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result;
	}

	/**
	 * Builds the event lists of the current company from the cached identifications and writes the
	 * family allowance, maternity, insured-persons, INSS base and RAT amounts into the scratch
	 * record. getListEventos returns bare lists such as 10,11, and concatenaEventos wraps them
	 * into (10,11) for IN clauses. strBasIap must be assigned before getSoma runs, since getSoma
	 * compares the list it receives with that field to subtract the maternity exemption from the
	 * INSS base alone.
	 */
	private void carregarEventos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc,
			Timestamp datRef, String tipRegFis, BigDecimal idAjuste, String excecaoRegFis) throws Exception {

		String gloBaseINSS = getListEventos(jdbc, 8);
		String gloBaseINSS13 = getListEventos(jdbc, 9);
		String gloBaseINSSProLab = getListEventos(jdbc, 17);

		String gloBaseINSSCompFerias = getListEventos(jdbc, 28);

		String gloEveINSS = getListEventos(jdbc, 101);
		String gloEveINSS13 = getListEventos(jdbc, 104);
		String gloEveINSSProLab = getListEventos(jdbc, 107);
		String gloEveINSSPreSer = getListEventos(jdbc, 109);
		String gloEveINSSTraRod = getListEventos(jdbc, 111);
		String gloEveSalFamilia = getListEventos(jdbc, 116);
		String gloEveSalMaternidade = getListEventos(jdbc, 117);
		String gloEveSalMaternidade13 = getListEventos(jdbc, 118);
		String gloEveINSSFeriasAdi = getListEventos(jdbc, 182);
		String gloEveINSSFeriasComp = getListEventos(jdbc, 183);
		String gloEveINSSFeriasRest = getListEventos(jdbc, 184);
		String gloEveAjusteINSSFGTS = getListEventos(jdbc, 135);
		String gloEveHonorarios = getListEventos(jdbc, 119);
		String gloEveProLabNaoOptFGTS = getListEventos(jdbc, 120);
		String gloEveProLabOptFGTS = getListEventos(jdbc, 126);
		String gloEveSEST = getListEventos(jdbc, 113);
		String gloEveSENAT = getListEventos(jdbc, 129);
		String gloEveAjusteBaseINSSFGTS = getListEventos(jdbc, 136);
		getListEventos(jdbc, 188);

		String strsalfam = concatenaEventos(gloEveSalFamilia);
		String strnatali = concatenaEventos(gloEveSalMaternidade, gloEveSalMaternidade13);
		String strsegura = concatenaEventos(gloEveINSS
											, gloEveINSS13
											, gloEveINSSProLab
											, gloEveINSSPreSer
											, gloEveINSSTraRod
											, gloEveINSSFeriasAdi
											, gloEveINSSFeriasComp
											, gloEveINSSFeriasRest
											, gloEveAjusteINSSFGTS);
		strBasIap = concatenaEventos(gloBaseINSS, gloBaseINSSCompFerias, gloBaseINSS13, gloEveAjusteBaseINSSFGTS);
		strEventosContribInd = concatenaEventos(gloEveHonorarios, gloEveProLabNaoOptFGTS, gloEveProLabOptFGTS);
		strEventosSESTSENAT = concatenaEventos(gloEveSEST, gloEveSENAT);
		strEventosProlabore = concatenaEventos(gloBaseINSSProLab);
		
		// The per-employee breakdown in getDadosIndividuais uses the same INSS base list.
		this.strEventoBaseRateio = this.strBasIap;
		

		// Each amount is computed only when its list is non-empty; otherwise the column keeps the
		// zero from zeraVarsDinamicas.
		if (strsalfam != null && !"".equals(strsalfam)) {
			this.rsVarsDinamicas.updateBigDecimal("SALFAMILIA", this.getSoma(jdbc, strsalfam, "S", codDep, divGrau, codEmp, codParc, datRef));
		}

		if (strnatali != null && !"".equals(strnatali) && ! this.booEhReceitaBruta) {
			this.rsVarsDinamicas.updateBigDecimal("NATALIDADE", this.getSoma(jdbc, strnatali, "S", codDep, divGrau, codEmp, codParc, datRef));
		}

		if (strsegura != null && !"".equals(strsegura)) {
			// Employee contributions are summed with the INSS flag 'N', while the allowance and
			// base sums pass 'S'.
			this.rsVarsDinamicas.updateBigDecimal("SEGURADOS", this.getSoma(jdbc, strsegura, "N", codDep, divGrau, codEmp, codParc, datRef));
		}
		if (strBasIap != null && !"".equals(strBasIap)) {
			this.rsVarsDinamicas.updateBigDecimal("BASEIAPAS", this.getSoma(jdbc, strBasIap, "S", codDep, divGrau, codEmp, codParc, datRef));
			this.rsVarsDinamicas.updateBigDecimal("VALORRAT", calcularRAT(jdbc, codEmp, codDep, codParc, divGrau, datRef, tipRegFis, strBasIap, idAjuste));
			// The company INSS runs only when an INSS base list exists, since its event filter is
			// built from strBasIap.
			dadosINSSEmpresa(jdbc, codEmp, codDep, divGrau, codParc, idAjuste, tipRegFis, excecaoRegFis, datRef);
		}
		
	}

	/**
	 * Creates the single scratch row: the query text goes through MacroTranslator for the database
	 * dialect, its rows are copied into a cached row set, the cursor is placed on the first row,
	 * and the run parameters are written into it for formulas to read.
	 */
	private void variaveisDinamicas(JdbcWrapper jdbc) throws Exception {
		try {

			sqlVarsDinamicas = getNativeSql(jdbc, "VariaveisDinamicas");
			StringBuffer query = sqlVarsDinamicas.getSqlBuf();
			MacroTranslator.translate(jdbc.getDialect(), query);
			sqlVarsDinamicas.resetSqlBuf();
			sqlVarsDinamicas.appendSql(query.toString());

			rsVarsDinamicas = new CachedRowSetImpl();
			ResultSet rs = sqlVarsDinamicas.executeQuery();
			rsVarsDinamicas.populate(rs);
			rs.close();

			rsVarsDinamicas.first();

			rsVarsDinamicas.updateTimestamp("REFERENCIA", this.params.dataRef);
			
			rsVarsDinamicas.updateDouble("VLRFATURAMENTO", this.params.vlrFaturamento);
			
			rsVarsDinamicas.updateDouble("VLRAUTONOMO", this.params.vlrAutonomo);

			rsVarsDinamicas.updateDouble("VLRMONETARIO", this.params.indAtMonetaria);

			rsVarsDinamicas.updateDouble("VLRJUROSMULTAS", this.params.indJuros);

			rsVarsDinamicas.updateTimestamp("VENCIMENTO", this.params.dtVencimento);

			String competencia = "";
			// Competence for formulas: thirteenth-salary guides use '13/' plus the year, and
			// others the two-digit month, so month 3 of year Y gives '03/Y'.
			if ("D".equals(this.params.tipFolhaGps)) {
				competencia = "13/";
			} else {
				DecimalFormat df = new DecimalFormat("00");
				competencia = df.format(TimeUtils.getMonth(this.params.dataRef)) + "/";
			}
			competencia += TimeUtils.getYear(this.params.dataRef);
			rsVarsDinamicas.updateString("COMPETENCIA", competencia);

			rsVarsDinamicas.updateString("GUIAPOR", this.params.groupGuiaBy);

			rsVarsDinamicas.updateString("TIPOFOLHA", this.params.tipFolhaGps);

		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Resets to zero every amount computed per company, leaving reference, due date, rates,
	 * competence and grouping written by variaveisDinamicas.
	 */
	private void zeraVarsDinamicas() throws Exception {
		try {
			this.rsVarsDinamicas.updateBigDecimal("VLRPROLABORE", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("PORCENTEMPRESA", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("BASEIAPAS", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("SEGURADOS", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("SALFAMILIA", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("NATALIDADE", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("VALORRETIDO", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("SALDOANTERIOR", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("BASELEI9876", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("PERCLEI9876", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("VALORLEI9876", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("BASEFINANCEIRO", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("VALORRAT", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO06", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO07", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO08", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO09", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO10", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("CAMPO11", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("INSSEMPRESA", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("VLRTERCEIROS", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("VLRSEGURO", BigDecimal.ZERO);
			this.rsVarsDinamicas.updateBigDecimal("INSSEMPRESAISENTO", BigDecimal.ZERO);


		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Copies the rows of a named template into a disconnected row set and closes the statement;
	 * the copy keeps deleted rows hidden and starts on its first row, which the callers then
	 * update.
	 */
	private CachedRowSetImpl inicializaCachedDataSet(JdbcWrapper jdbc, NativeSql sql, String file) throws Exception {
		try {
			sql = getNativeSql(jdbc, file);
			CachedRowSetImpl rs = new CachedRowSetImpl();
			rs.populate(sql.executeQuery());
			rs.setShowDeleted(false);
			rs.first();
			return rs;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	public static NativeSql getNativeSql(JdbcWrapper jdbc, String file) throws Exception {
		return new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/gps/" + file + ".sql");
	}

	/**
	 * Registers a row set under a domain name so formulas can read its current row.
	 */
	private void addDataProviderAsResultSetTypeProvider(ResultSet resultSet, String domain) {
		ResultSetTypeProvider rstp = new ResultSetTypeProvider(resultSet);
		formulaInterpreterFolha.addDataProvider(domain, rstp, false);
	}

	/**
	 * Joins the event codes of the given identifications, in argument order, into a bare comma
	 * list without parentheses; identification 8 with 10 and 11 and identification 9 with 12 give
	 * 10,11,12, and identifications without events add nothing.
	 */
	public static String getListEventos(JdbcWrapper jdbc, int... tipoLista) throws Exception {
		StringBuilder sb = new StringBuilder();
		Map<Integer, List<Integer>> eventos = getListEventosCache(jdbc, tipoLista);
		for (int identificacao : tipoLista) {
			List<Integer> evts = eventos.containsKey(identificacao) ? eventos.get(identificacao) : new ArrayList<Integer>();
			for (int evt : evts) {
				if (sb.length() > 0) {
					sb.append(",");
				}
				sb.append(evt);
			}
		}
		return sb.toString();
	}

	/**
	 * Returns the event codes per identification, keeping a map in the current Jape session so
	 * only identifications not yet loaded are queried. Each requested identification gets an empty
	 * list first, so one without events is cached empty and not queried again. Grouping relies on
	 * the ORDER BY IDENTIFICACAO: a new list starts whenever an identification is seen for the
	 * first time.
	 */
	private static Map<Integer, List<Integer>> getListEventosCache(JdbcWrapper jdbc, int... tipoLista) throws Exception {
		String cacheKey = ProcessadorGuiaGPS.class.getName() + "@getListEventosCache";
		Map<Integer, List<Integer>> eventos = null;
		List<Integer> eventosIdentificacao = new ArrayList<>();
		List<Integer> identificacoes = new ArrayList<>();
		if (JapeSession.hasCurrentSession()) {
			eventos = (Map<Integer, List<Integer>>) JapeSession.getProperty(cacheKey);
		}
		if (eventos == null) {
			eventos = new HashMap<>();
		}
		StringBuilder whereIdentificacao = new StringBuilder();
		for (int identificacao : tipoLista) {
			if (!eventos.containsKey(identificacao)) {
				if (whereIdentificacao.length() > 0) {
					whereIdentificacao.append(",");
				}
				whereIdentificacao.append(identificacao);
				eventos.put(identificacao, new ArrayList<>());
			}
		}
		if (whereIdentificacao.length() > 0) {
			NativeSql queEventos = null;
			try {
				queEventos = new NativeSql(jdbc);
				queEventos.appendSql("SELECT CODEVENTO, IDENTIFICACAO FROM TFPEVE WHERE IDENTIFICACAO IN (");
				queEventos.appendSql(whereIdentificacao.toString());
				queEventos.appendSql(") ORDER BY IDENTIFICACAO");
				ResultSet rs = queEventos.executeQuery();
				while (rs.next()) {
					int codEvento = rs.getInt("CODEVENTO");
					int identificacao = rs.getInt("IDENTIFICACAO");
					if (!identificacoes.contains(identificacao)) {
						eventosIdentificacao = new ArrayList<>();
						identificacoes.add(identificacao);
					}
					eventosIdentificacao.add(codEvento);
					eventos.put(identificacao, eventosIdentificacao);
				}
			} finally {
				NativeSql.releaseResources(queEventos);
			}
		}
		if (JapeSession.hasCurrentSession()) {
			JapeSession.putProperty(cacheKey, eventos);
		}
		return eventos;
	}

	/**
	 * Joins non-empty lists and wraps them once in parentheses: 1,2 with an empty string, a null
	 * and 3 gives (1,2,3); when every list is empty it returns an empty string, which callers test
	 * for.
	 */
	private String concatenaEventos(String ... eventos){
		StringBuilder finalList = new StringBuilder("");
		for(String evt : eventos){
			if(evt != null && !evt.isEmpty()){
				if(!"".equals(finalList.toString())) finalList.append(",");
				finalList.append(evt);				
			}
		}
		if("".equals(finalList.toString())) return "";
		return "(" + finalList.toString() + ")" ;
	}

	/**
	 * Replaces every occurrence of the search text in the statement's SQL, not only the first, and
	 * rebuilds the buffer. On SQL Server the SNK_DATE_ADD calls in the inserted text get the
	 * schema qualifier shown, since CASE expressions inserted for service takers use that
	 * function.
	 */
	public static void replaceQuery(NativeSql sql, String search, String query) {

        String s = sql.getSqlBuf().toString();

        // Chamando funcao do JDBC Wrapper para saber se e' SQLSERVER ou nao
        if (sql.getConn().isSQLServer())
            query = query.replace("SNK_DATE_ADD", "MELDARIA.SNK_DATE_ADD");

        s = s.replace(search, query);
        sql.resetSqlBuf();
        sql.appendSql(s);
    }

	/**
	 * Sums VALOR_SOMA of queSomas for one event list and the current company. It rebuilds the
	 * query from queSomasQuery, so processa must have saved that copy first. With service takers
	 * each employee row is prorated by the taker's days; otherwise rows are summed and, only for
	 * the INSS base list, the maternity-leave exemption is subtracted: rows of 5000 and 3000 with
	 * 200 exempt give 7800 for the base list and 8000 for any other.
	 */
	private BigDecimal getSoma(JdbcWrapper jdbc, String eveList, String inss, BigDecimal codDep, int divGrau, BigDecimal codEmp, BigDecimal codParc, Timestamp datRef) throws Exception {
		ResultSet rs = null;
		BigDecimal valorSoma = BigDecimal.ZERO;
		BigDecimal isentoLicGestInss = BigDecimal.ZERO;
		try {
			queSomas.resetSqlBuf();
			queSomas.appendSql(queSomasQuery);
			// The snapshot still holds the FILTRO_EVENTO comment, so every call can put its own
			// event list there.
			queSomas.replaceSQLComment("FILTRO_EVENTO", " AND FOL.CODEVENTO IN " + eveList);
			queSomas.setNamedParameter("INSS", inss);

			StringBuffer query = queSomas.getSqlBuf();

			queSomas.resetSqlBuf();
			queSomas.appendSql(query.toString());
			
			if (booDepto) {
				queSomas.setNamedParameter("CODDEP", codDep);
				queSomas.setNamedParameter("DIVMULT", divGrau);
			}
			
			if (booTomador) {
				queSomas.setNamedParameter("CODPARC", codParc);
			}
			
			rs = queSomas.executeQuery();
			
			if (booTomador) {
				while (rs.next()){
					BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
					JsonObject diasTomador = calculaDiasTomador(jdbc, codEmp, codFunc, codParc, datRef);
					BigDecimal totalDiaRef = JsonUtils.getBigDecimal(diasTomador, "TOTALDIAREF");
					BigDecimal totalDiaTom = JsonUtils.getBigDecimal(diasTomador, "TOTALDIATOM");
					BigDecimal soma = rs.getBigDecimal("VALOR_SOMA").divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);
					soma = soma.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);
					valorSoma = valorSoma.add(soma);
				}
			} else {
				while (rs.next()) {
					BigDecimal valor = rs.getBigDecimal("VALOR_SOMA");
					if (valor == null) {
						valor = BigDecimal.ZERO;
					}
					valorSoma = valorSoma.add(valor);
					valor = rs.getBigDecimal("ISENTOLICGESTANTEINSS");
					if (valor == null) {
						valor = BigDecimal.ZERO;
					}
					isentoLicGestInss = isentoLicGestInss.add(valor);
				}

				// A isenção de licença gestante só é subtraída da base do INSS
				if (strBasIap.equals(eveList)) {
					valorSoma = valorSoma.subtract(isentoLicGestInss);
				}
			}

			return valorSoma;

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs);
		}
	}

	/**
	 * Builds a parenthesized IN list from one key of each object: CODEMP values 1 and ' 2 ' give
	 * (1,2), and a null or empty array gives an empty string. Each code goes through numeroSql, so
	 * a non-numeric code throws NumberFormatException instead of reaching the SQL text.
	 */
	private String montaLista(JsonArray lista, String chave) throws Exception {
		StringBuilder builder = new StringBuilder();
		if (lista == null) {
			return "";
		}
		Iterator<JsonElement> ite = lista.iterator();
		boolean first = true;
		while (ite.hasNext()) {
			JsonObject obj = ite.next().getAsJsonObject();
			String cod = JsonUtils.getString(obj, chave);
			if (!first) {
				builder.append(",");
			}
			builder.append(numeroSql(cod));
			first = false;
		}
		String result = builder.toString();
		return !"".equals(result) ? "(" + result + ")" : result;
	}

	/**
	 * Builds the employee filter for one company: CODEMP 1 and CODFUNCS 5,7 with prefix FOL give
	 * AND FOL.CODEMP = 1 AND (FOL.CODFUNC IN (5,7)).
	 */
	private String montaFuncCondition(JsonObject funcsGPS, String prefix) {
		StringBuilder builder = new StringBuilder();
		if (funcsGPS == null) {
			return "";
		}
		String codEmp = JsonUtils.getString(funcsGPS, "CODEMP");
		String codFuncs = JsonUtils.getString(funcsGPS, "CODFUNCS");
		
		builder.append(" AND ");
		builder.append(prefix);
		builder.append(".CODEMP = ");
		builder.append(numeroSql(codEmp));
		
		String[] codigos = codFuncs.split(",");
		boolean first = true;
		builder.append(" AND (");
		builder.append(prefix);
		builder.append(".CODFUNC IN (");
		int numFuncs = 0;
		for(int index = 0; index < codigos.length; index++) {
			String codFunc = codigos[index];
			if (!first) {
				builder.append(",");
			}
			builder.append(numeroSql(codFunc));
			first = false;
			
			// Divide a lista em blocos de 1000 itens por cláusula IN
			numFuncs++;
			// Starts a new IN group after every thousand codes joined by OR: 2500 codes give
			// groups of 1000, 1000 and 500, and the length test keeps an exact 2000 from opening
			// an empty third group.
			if (numFuncs % 1000 == 0 && numFuncs < codigos.length) {
				builder.append(") OR ");
				builder.append(prefix);
				builder.append(".CODFUNC IN (");
				first = true;
			}
		}
		builder.append("))");
		return builder.toString();
	}

	/**
	 * Parses the text as a number and writes it back in plain form, so ' 007 ' becomes 7 and 1E+3
	 * becomes 1000.
	 */
	private static String numeroSql(String valor) {
		return new BigDecimal(valor.trim()).toPlainString();
	}

	/**
	 * Prepara as variavéis para geração da GPS
	 * @param datRef
	 * @param resumo
	 * @throws Exception
	 */
	private void preparaVariaveisGPS(Timestamp datRef, boolean resumo) throws Exception {
		// Works on its own session and connection, separate from the one processa opened, for the
		// TFPGPS, TFPVCO and TFPCOM reads and writes below.
		JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
		BigDecimal valorINSSFol = BigDecimal.ZERO, vlrFPAS = BigDecimal.ZERO, codParc = BigDecimal.valueOf(-1);
		BigDecimal curCompensaEmp = BigDecimal.ZERO, curVlrCompensado = BigDecimal.ZERO, vlrSalFamilia = BigDecimal.ZERO;
		BigDecimal curVlrCredUtilizado = BigDecimal.ZERO, vlrSalMaternidade = BigDecimal.ZERO, vlrOutros = BigDecimal.ZERO;
        HashMap<String,BigDecimal> mapVlrsGPS = null;
        
		try {
			hnd = JapeSession.open();
	        jdbc = DBUtils.openConnection();
	        String strOrdemCompensacao = "45231";
	        
	        
	        if (!booEhReceitaBruta) {
	        	mapVlrsGPS = inicializaMapVlrsGPS(mapVlrsGPS);

		        BigDecimal inssEmpresa = rsVarsDinamicas.getBigDecimal("INSSEMPRESA");
		        BigDecimal vlrINSS = rsIndividuais.getBigDecimal("VLRINSS");
		        BigDecimal vlrSeguro = rsVarsDinamicas.getBigDecimal("VLRSEGURO");
		        BigDecimal valorRAT = rsVarsDinamicas.getBigDecimal("VALORRAT");
		        BigDecimal segurados = rsVarsDinamicas.getBigDecimal("SEGURADOS");
		        BigDecimal lei9876 = rsVarsDinamicas.getBigDecimal("VALORLEI9876");
		        
		        // Company INSS plus the individual contributors' INSS, written back into
		        // INSSEMPRESA; with 1000 and 200, adding insurance 100, RAT 50, insured persons
		        // 300 and the 9876 amount 0 gives a guide INSS of 1650.
		        BigDecimal inss = FolhaUtils.trunc2(inssEmpresa.add(vlrINSS), 2); 
		        rsVarsDinamicas.updateBigDecimal("INSSEMPRESA", inss);
		        inss = inss.add(vlrSeguro);
				inss = inss.add(valorRAT);
				inss = inss.add(segurados);
				inss = inss.add(lei9876);
				
								
				valorINSSFol = booTruncaInss ? FolhaUtils.trunc2(inss, 2) : inss.setScale(2, RoundingMode.HALF_EVEN);
				// Family allowance plus maternity pay are credits that can be offset against the
				// INSS due.
				vlrFPAS =  (rsVarsDinamicas.getBigDecimal("SALFAMILIA") != null
						? rsVarsDinamicas.getBigDecimal("SALFAMILIA")
						: BigDecimal.ZERO);
				vlrFPAS = vlrFPAS
						.add((rsVarsDinamicas.getBigDecimal("NATALIDADE") != null
								? rsVarsDinamicas.getBigDecimal("NATALIDADE")
								: BigDecimal.ZERO));

		        
		        //Regra para usar valores do campo 09
				if(booCompensaCampo09) {
					//Se a ordem de compensação for com os campos de terceiros, atribui o valor do terceiro ao campo9
					vlrOutros = rsVarsDinamicas.getBigDecimal("VLRTERCEIROS").add(rsSESTSENAT.getBigDecimal("VALOR"));
					// CAMPO09 is filled before the compensation steps so the other-entities amount
					// can absorb leftover credits and be written again after them.
					rsVarsDinamicas.updateBigDecimal("CAMPO09", booTruncaInss ? FolhaUtils.trunc2(vlrOutros, 2) : vlrOutros.setScale(2, RoundingMode.HALF_EVEN));
				}
		        
		        // Credits and compensations are applied only to company and service-taker guides;
		        // department guides skip them and CAMPO06 stays equal to the guide INSS.
		        if (!booDepto) {
		        	//SE A GPS NÃO FOR DE DEPARTAMENTO
					BigDecimal codEmp = rsCampos.getBigDecimal("CODEMP");
					if (!booEmpresa) {
						// Service-taker guides restrict the credit tables to the row's partner;
						// company guides keep -1, which the partner conditions read as all
						// partners.
						codParc = rsCampos.getBigDecimal("CODPARC");
					}

					// Retention rows of the reference are reset before being recalculated: free
					// rows are deleted, rows tied to finance are zeroed and typed values restored
					// as credits.
					if (booINSSRetido) {
						apagaGPS(jdbc, codEmp, datRef, codParc, params.tipFolhaGps);
						updateRetencao(jdbc, codEmp, datRef, codParc, params.tipFolhaGps);
						updateDigitados(jdbc, codEmp, datRef, codParc, params.tipFolhaGps);						
					}
					// Current-month compensation movements are reset and the unused FPAS balance
					// removed, so each run starts from the balances of earlier months.
					updateCompMes(jdbc, codEmp, datRef, codParc, params.tipFolhaGps);
					apagaSaldoFPAS(jdbc, codEmp, datRef);
					
					//Se for 13 apenas utiliza os créditos de retenção se a regra de retenção no 13 estiver ativa. 
					if(!booDecimoTerceiro || booRetencaoDecTerc) {
						// Builds the in-memory credit list and VALORRETIDO; thirteenth-salary
						// guides do so only when retention on the thirteenth is enabled.
						calculaTotalRetido(jdbc, codEmp, codParc, datRef);
					}
					BigDecimal curCreditoEmp = rsVarsDinamicas.getBigDecimal("VALORRETIDO");
					BigDecimal curSaldoEmpresa = getSaldoEmpresa(jdbc, codEmp, codParc, datRef);
					boolean booCompensa = false; 
					
					// The amount to offset is the guide INSS or the available credits, whichever
					// is smaller: INSS 1650 with credit 300, FPAS 100 and balance 0 offsets 400,
					// while credits of 2000 offset 1650.
					if (valorINSSFol.compareTo(curCreditoEmp.add(vlrFPAS.add(curSaldoEmpresa))) < 0) {
						booCompensa = true;
						curCompensaEmp = valorINSSFol;
					} else {
						booCompensa = true;
						curCompensaEmp = curCreditoEmp.add(vlrFPAS.add(curSaldoEmpresa));
					}
					
					mapVlrsGPS.put("VLR_OUTROS", vlrOutros);
					mapVlrsGPS.put("CUR_CREDITO_EMP", curCreditoEmp);
					mapVlrsGPS.put("CUR_COMPENSA_EMP", curCompensaEmp);
					int intOrdemComp = 0;
					// Each digit selects one step; each step takes its share of CUR_COMPENSA_EMP
					// and VLR_OUTROS in the map and leaves the rest to the next.
					for (int index = 0; index < strOrdemCompensacao.length(); index++) {
						intOrdemComp = Integer.valueOf(strOrdemCompensacao.substring(index, index + 1));

						switch (intOrdemComp) {
						case 1:
							if (!resumo)
								mapVlrsGPS = manipulaRetencao(jdbc, datRef, booCompensa, codEmp, mapVlrsGPS);
							else
							{
								JsonObject retencaoNF = null;
								BigDecimal vlrRetencaoNF = BigDecimal.ZERO;
								// Summary runs take the retention from TFPGPS instead of walking
								// the credit list, and write no retention rows.
								retencaoNF = getRetencaoNF(jdbc, datRef, codEmp, codParc, params.decTerc, params.comNormal);
								if (retencaoNF != null) {
									vlrRetencaoNF = JsonUtils.getBigDecimal(retencaoNF, "VLRRETENCAO");
								}
								mapVlrsGPS.put("CUR_VLR_CRED_UTILIZADO",mapVlrsGPS.get("CUR_VLR_CRED_UTILIZADO").add(vlrRetencaoNF));
							}
							break;
						case 2:							
							mapVlrsGPS = manipulaSalFamilia(mapVlrsGPS);
							break;
						case 3:
							 mapVlrsGPS = manipulaSalMaternidade(mapVlrsGPS);
							break;
						case 4:
							mapVlrsGPS = manipulaCompensacoes(jdbc, 3, datRef, mapVlrsGPS);
							break;
						case 5:
							mapVlrsGPS = manipulaCompensacoes(jdbc, 1, datRef, mapVlrsGPS);
							break;
						}
					}
					
					curVlrCompensado = mapVlrsGPS.get("CUR_VLR_COMPENSADO");
					curVlrCredUtilizado = mapVlrsGPS.get("CUR_VLR_CRED_UTILIZADO");
					vlrSalFamilia = mapVlrsGPS.get("VLR_SAL_FAMILIA");
					vlrSalMaternidade = mapVlrsGPS.get("VLR_SAL_MATERNIDADE");
					vlrOutros = mapVlrsGPS.get("VLR_OUTROS");
					
					rsVarsDinamicas.updateBigDecimal("SALDOANTERIOR", curVlrCompensado);
				}
		        
		        // CAMPO06 is the guide INSS minus the credits used, floored at zero: 1650 with 400
		        // used gives 1250.
		        BigDecimal vlrCampo06 = valorINSSFol.subtract(curVlrCredUtilizado);
				if(vlrCampo06.compareTo(BigDecimal.ZERO) < 0) {
					vlrCampo06 = BigDecimal.ZERO;
				}
				
				// Only family and maternity amounts that no step absorbed remain, and a positive
				// remainder becomes an FPAS compensation record for later months.
				vlrFPAS = vlrSalFamilia.add(vlrSalMaternidade);
				if (vlrFPAS.compareTo(BigDecimal.ZERO) > 0) {
					geraSaldoFPAS(jdbc, rsCampos.getBigDecimal("CODEMP"), vlrFPAS, datRef);
				}
				
				if (!booManejo) {
					//Sem manejo, preenche os campos da guia; os campos 07 e 08 ficam zerados.

					rsVarsDinamicas.updateBigDecimal("CAMPO06", vlrCampo06);
					rsVarsDinamicas.updateBigDecimal("CAMPO07", BigDecimal.ZERO);
					rsVarsDinamicas.updateBigDecimal("CAMPO08", BigDecimal.ZERO);
					// With the parameter on, CAMPO09 shows what is left of the other-entities
					// amount after the credits took their share.
					if(booCompensaCampo09) {
						rsVarsDinamicas.updateBigDecimal("CAMPO09", FolhaUtils.trunc2(vlrOutros, 2));
					}
					else {

						vlrOutros = rsVarsDinamicas.getBigDecimal("VLRTERCEIROS").add(rsSESTSENAT.getBigDecimal("VALOR"));
						rsVarsDinamicas.updateBigDecimal("CAMPO09", booTruncaInss ? FolhaUtils.trunc2(vlrOutros, 2) : vlrOutros.setScale(2, RoundingMode.HALF_EVEN));
					}

					//CALCULA OS DEMAIS CAMPOS

					BigDecimal vlrJuros = FolhaUtils.trunc2(rsVarsDinamicas.getBigDecimal("CAMPO06").multiply(rsVarsDinamicas.getBigDecimal("VLRJUROSMULTAS").movePointLeft(2)), 2);
					BigDecimal vlrCorrecao = FolhaUtils.trunc2(rsVarsDinamicas.getBigDecimal("CAMPO06").multiply(rsVarsDinamicas.getBigDecimal("VLRMONETARIO").movePointLeft(2)), 2);

					// Field 10 is field 06 at the interest/fine and monetary-update percentages
					// (e.g. 2 on 1000.00 gives 20.00 each); none given leaves it at zero.
					rsVarsDinamicas.updateBigDecimal("CAMPO10", vlrJuros.add(vlrCorrecao));
					// CAMPO11 is the guide total: CAMPO06 plus CAMPO09 plus CAMPO10.
					rsVarsDinamicas.updateBigDecimal("CAMPO11", rsVarsDinamicas.getBigDecimal("CAMPO06").add(rsVarsDinamicas.getBigDecimal("CAMPO09").add(rsVarsDinamicas.getBigDecimal("CAMPO10"))));
				}
	        }
 
		} catch (Exception e) {
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Apaga dados das GPS
	 * @param jdbc
	 * @param codEmp
	 * @param datRef
	 * @param codParc
	 * @param strTipoFolha 
	 * @throws Exception
	 */
	private void apagaGPS(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp datRef, BigDecimal codParc, String strTipoFolha) throws Exception {
		// Deletes the recalculable retention rows of the company at the reference: rows with a
		// partner, no typed value, no compensation and no finance links; :CODPARC -1 covers every
		// partner, and thirteenth-salary guides ignore the DEBITODECTERC condition.
		NativeSql sql = null;
		String query = "DELETE FROM TFPGPS " +
					   "WHERE CODEMP = :CODEMP " +
					   "AND REFERENCIA = :REFERENCIA " +
					   "AND ((CODPARC = :CODPARC) OR (:CODPARC = -1)) " +
					   "AND nullvalue(VLRDIGITADO, 0) = 0 " +
					   "AND CODPARC > 0 " +
					   "AND nullvalue(NUCOMPENSACAO, 0) = 0 " +
					   "AND CASE WHEN :TIPFOLHA = 'D' THEN 0 ELSE nullvalue(DEBITODECTERC, 0) END  = 0 " +
					   "AND NUFIN IS NULL " +
					   "AND NUFINDECTERC IS NULL " +
					   "AND NUFINCOMPLEMENTAR IS NULL";
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("TIPFOLHA", strTipoFolha);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	/**
	 * Atualiza dados dos retidos
	 * @param jdbc
	 * @param codEmp
	 * @param datRef
	 * @param codParc
	 * @param strTipoFolha 
	 * @throws Exception
	 */
	private void updateRetencao(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp datRef, BigDecimal codParc, String strTipoFolha) throws Exception {
		// Rows already linked to finance are kept but their balance and debit are zeroed; the
		// thirteenth debit is zeroed only on 'D' guides.
		NativeSql sql = null;
		String query = "UPDATE TFPGPS SET SALDO = 0, DEBITO = 0, " +
					   "DEBITODECTERC = CASE WHEN :TIPFOLHA = 'D' THEN 0 ELSE DEBITODECTERC END " +
					   "WHERE CODEMP = :CODEMP " +
					   "AND REFERENCIA = :REFERENCIA " +
					   "AND ((CODPARC = :CODPARC) OR (:CODPARC = -1)) " +
					   "AND nullvalue(VLRDIGITADO, 0) = 0 " +
					   "AND CODPARC > 0 " +
					   "AND nullvalue(NUCOMPENSACAO, 0) = 0 " +
					   "AND ((NUFIN IS NOT NULL) OR (NUFINDECTERC IS NOT NULL))";
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("TIPFOLHA", strTipoFolha);
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	} 

	/**
	 * Atualiza dados de valores Digitados
	 * @param jdbc
	 * @param codEmp
	 * @param datRef
	 * @param codParc
	 * @param strTipoFolha 
	 * @throws Exception
	 */
	private void updateDigitados(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp datRef, BigDecimal codParc, String strTipoFolha) throws Exception {
		// Typed rows have their credit restored from VLRDIGITADO and their balance and debits
		// cleared before the credits are applied again.
		NativeSql sql = null;
		String query = "UPDATE TFPGPS SET CREDITO = VLRDIGITADO, SALDO = 0, DEBITO = 0, " +
					   "DEBITODECTERC = CASE WHEN :TIPFOLHA = 'D' THEN 0 ELSE DEBITODECTERC END " +
					   "WHERE CODEMP = :CODEMP " +
					   "AND REFERENCIA = :REFERENCIA " +
					   "AND ((CODPARC = :CODPARC) OR (:CODPARC = -1)) " +
					   "AND nullvalue(VLRDIGITADO, 0) > 0 " +
					   "AND CODPARC > 0 " +
					   "AND nullvalue(NUCOMPENSACAO, 0) = 0";
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("TIPFOLHA", strTipoFolha);
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	/**
	 * Atualiza dados das compensações do mês
	 * @param jdbc
	 * @param codEmp
	 * @param datRef
	 * @param codParc
	 * @param strTipoFolha 
	 * @throws Exception
	 */
	private void updateCompMes(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp datRef, BigDecimal codParc, String strTipoFolha) throws Exception {
		// Undoes the compensations recorded at the reference for the company's compensation
		// records: the column of the current payroll type is zeroed and VLRSALDO recomputed as
		// VLRCORRIGIDO minus handled minus the other columns; with 1000 corrected, 100 handled, 50
		// on the thirteenth and 0 complementary, an 'N' guide leaves a balance of 850.
		NativeSql sql = null;
		String query = "UPDATE TFPVCO SET VLRCOMPENSACAO = 0 , " +
					   "VLRCOMPDECTERC = CASE WHEN :TIPFOLHA = 'D' THEN 0 ELSE nullvalue(VLRCOMPDECTERC, 0) END , " +
					   "VLRCOMPLEMENTAR = CASE WHEN :TIPFOLHA = 'O' THEN 0 ELSE nullvalue(VLRCOMPLEMENTAR, 0) END , " +
					   "VLRSALDO = nullvalue(VLRCORRIGIDO, 0) - nullvalue(VLRMANEJADO, 0) - CASE WHEN :TIPFOLHA = 'D' THEN 0 ELSE nullvalue(VLRCOMPDECTERC, 0) END - CASE WHEN :TIPFOLHA = 'O' THEN 0 ELSE nullvalue(VLRCOMPLEMENTAR, 0) END , " +
					   "DTALTER = :DTALTER, CODUSU = :CODUSU " +
					   "WHERE DTCOMPENSACAO = :REFERENCIA " +
					   "AND EXISTS (SELECT 1 FROM TFPCOM COM " +
					   "WHERE COM.NUCOMPENSACAO = TFPVCO.NUCOMPENSACAO " +
					   "AND COM.CODEMP = :CODEMP " +
					   "AND ((COM.CODPARC = :CODPARC) OR (:CODPARC = -1)))";
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("TIPFOLHA", strTipoFolha);
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			sql.setNamedParameter("DTALTER", TimeUtils.getNow());
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	/**
	 * Exclui saldo não utilizado de FPAS
	 * @param jdbc
	 * @param codEmp
	 * @param datRef
	 * @throws Exception
	 */
	private void apagaSaldoFPAS(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp datRef) throws Exception {
		// Removes the FPAS record created for this reference (recollection date equal to
		// reference) as long as no movement has compensated anything from it.
		NativeSql sql = null;
		String query = "DELETE FROM TFPCOM WHERE CODEMP = :CODEMP AND CODNATCOMP = :CODNATCOMP AND REFERENCIA = :REFERENCIA AND DTRECOLHIMENTO = REFERENCIA AND " +
					   "NOT EXISTS (SELECT 1 FROM TFPVCO VCO WHERE VCO.NUCOMPENSACAO = TFPCOM.NUCOMPENSACAO AND VLRCOMPENSACAO + VLRCOMPDECTERC > 0)";
		
		try {
			BigDecimal codNatureza = getCodNaturezaFPAS(jdbc, codEmp);
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);			
			sql.setNamedParameter("CODNATCOMP", codNatureza);
			sql.setNamedParameter("REFERENCIA", datRef);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	/**
	 * Gera saldo de FPAS
	 * @param jdbc
	 * @param codEmp
	 * @param saldo
	 * @param datRef
	 * @throws Exception
	 */
	private void geraSaldoFPAS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal saldo, Timestamp datRef) throws Exception {
		// Records the unused family and maternity amount as a compensation record of the company's
		// FPAS nature, once per company, partner, reference and nature, and only when the company
		// has a positive nature code.
		BigDecimal codNatureza = getCodNaturezaFPAS(jdbc, codEmp);
		BigDecimal codParc = getParcFPAS(jdbc, codEmp);
		
		if (codNatureza != null && codNatureza.compareTo(BigDecimal.ZERO) > 0 && !existeCompensacao(jdbc, codEmp, codParc, codNatureza, datRef)) {
			insereCompensacaoINSS(jdbc, codEmp, codParc, codNatureza, datRef, datRef, saldo, "", null, null);
		}
	}

    /**
     * Cached pair from getCodFromFPAS; get returns CODPARC for that name and CODNATFPAS for any
     * other.
     */
    private static class ParceiroNatureza {
        BigDecimal CODPARC;
        BigDecimal CODNATFPAS;

        BigDecimal get(String field) {
            if ("CODPARC".equals(field))
                return CODPARC;

            return CODNATFPAS;
        }
    }

    private boolean existeCompensacao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codParc, BigDecimal codNat, Timestamp datRef) throws Exception {
        // True when at least one TFPCOM record matches company, partner, reference and nature.
        boolean result = false;
        NativeSql sql = null;
        String query = "SELECT COUNT(1) AS COUNT FROM TFPCOM WHERE CODEMP=:CODEMP AND CODPARC=:CODPARC AND REFERENCIA=:REFERENCIA AND CODNATCOMP=:CODNATCOMP";
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("CODNATCOMP", codNat);
            sql.setNamedParameter("REFERENCIA", datRef);
            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getBigDecimal("COUNT").compareTo(BigDecimal.ZERO) > 0;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    private void insereCompensacaoINSS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codParc, BigDecimal codNat, Timestamp datRef, Timestamp datRecolhimento, BigDecimal vlrOriginal, String obs, BigDecimal nuCompOrig, BigDecimal nuFin) throws Exception {
        // Inserts the compensation record with a new NUCOMPENSACAO and its first movement, dated
        // at the start of the recollection month; obs must not be null because it is trimmed.
        NativeSql sql = null;
        String query = "INSERT INTO TFPCOM(CODEMP, REFERENCIA, CODPARC, CODNATCOMP," +
                "VLRORIGINAL, DTRECOLHIMENTO, OBSERVACAO, DTALTER, CODUSU, " +
                "NUCOMPENSACAO, NUFIN" +
                ")VALUES(:CODEMP, :REFERENCIA, :CODPARC, :CODNATCOMP," +
                ":VLRORIGINAL, :DTRECOLHIMENTO, :OBSERVACAO, :DTALTER," +
                ":CODUSU, :NUCOMPENSACAO, :NUFIN" +
                ")";
        try {
            BigDecimal nuComp = FolhaUtils.getNewId(jdbc, "TFPCOM", "NUCOMPENSACAO");

            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", datRef);
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("CODNATCOMP", codNat);
            sql.setNamedParameter("VLRORIGINAL", vlrOriginal);
            sql.setNamedParameter("DTRECOLHIMENTO", datRecolhimento);
            sql.setNamedParameter("OBSERVACAO", obs.trim());
            sql.setNamedParameter("DTALTER", TimeUtils.getNow());
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("NUCOMPENSACAO", nuComp);
            sql.setNamedParameter("NUFIN", nuFin);
            sql.executeUpdate();
            insereContaCorrente(jdbc, nuComp, nuCompOrig, TimeUtils.getMonthStart(datRecolhimento) , TimeUtils.getMonthStart(datRecolhimento) , vlrOriginal , BigDecimal.ZERO , "N");
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private void insereContaCorrente(JdbcWrapper jdbc, BigDecimal nuComp, BigDecimal nuCompOrig, Timestamp datRef, Timestamp datCompensacao, BigDecimal vlrCompensacao, BigDecimal vlrManejado, String tipFolha) throws Exception {
        // Inserts one movement of a compensation record with sequence 0. The amount goes to
        // VLRCOMPDECTERC for type 'D', VLRCOMPLEMENTAR for 'C' and VLRCOMPENSACAO otherwise, and
        // NUCOMPORIG is stored only when it is non-zero and differs from the record itself.
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("INSERT INTO TFPVCO");
            sql.appendSql("(NUCOMPENSACAO, DTCOMPENSACAO, SEQUENCIA, SALDOINICIAL,");
            sql.appendSql(" INDICE, VLRCORRIGIDO, VLRCOMPENSACAO, VLRMANEJADO,");
            sql.appendSql(" VLRSALDO, DTALTER, CODUSU, NUCOMPORIG,");
            sql.appendSql(" VLRCOMPDECTERC, VLRCOMPLEMENTAR)");
            sql.appendSql(" VALUES");
            sql.appendSql("(:NUCOMPENSACAO, :DTCOMPENSACAO, :SEQUENCIA, :SALDOINICIAL,");
            sql.appendSql(" :INDICE, :VLRCORRIGIDO, :VLRCOMPENSACAO, :VLRMANEJADO,");
            sql.appendSql(" :VLRSALDO, :DTALTER, :CODUSU, :NUCOMPORIG,");
            sql.appendSql(" :VLRCOMPDECTERC, :VLRCOMPLEMENTAR)");

            // With both amounts zero the movement would only be a correction, and it is inserted
            // only when the index is positive.
            boolean booCorrecao = vlrCompensacao.compareTo(BigDecimal.ZERO) == 0 && vlrManejado.compareTo(BigDecimal.ZERO) == 0;

            BigDecimal sequencia = BigDecimal.ZERO;
            sql.setNamedParameter("NUCOMPENSACAO", nuComp);
            sql.setNamedParameter("DTCOMPENSACAO", datCompensacao);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            BigDecimal vlrSaldoInicial = BigDecimal.ZERO;
            BigDecimal vlrComp = BigDecimal.ZERO;
            BigDecimal vlrComplementar = BigDecimal.ZERO;
            BigDecimal vlrCompDecTerc = BigDecimal.ZERO;
            BigDecimal vlrCorrigido = BigDecimal.ZERO;
            if (vlrSaldoInicial.compareTo(BigDecimal.valueOf(-1L)) == 0) {
                vlrSaldoInicial = vlrCompensacao;
            } else {
                if ("D".equals(tipFolha)) {
                    vlrCompDecTerc = FolhaUtils.trunc2(vlrCompensacao, 2);
                } else if ("C".equals(tipFolha)) {
                    vlrComplementar = FolhaUtils.trunc2(vlrCompensacao, 2);
                } else {
                    vlrComp = FolhaUtils.trunc2(vlrCompensacao, 2);
                }
            }
            sql.setNamedParameter("VLRCOMPENSACAO", vlrComp);
            sql.setNamedParameter("VLRCOMPDECTERC", vlrCompDecTerc);
            sql.setNamedParameter("VLRCOMPLEMENTAR", vlrComplementar);
            sql.setNamedParameter("VLRMANEJADO", FolhaUtils.trunc2(vlrManejado, 2));
            sql.setNamedParameter("SALDOINICIAL", FolhaUtils.trunc2(vlrSaldoInicial, 2));

            BigDecimal indice = BigDecimal.ZERO;
            if (booCorrecao) {
                sql.setNamedParameter("INDICE", indice);
            } else {
                sql.setNamedParameter("INDICE", indice);
            }
            if (indice.compareTo(BigDecimal.ZERO) == 0) {
                vlrCorrigido = FolhaUtils.trunc2(vlrSaldoInicial.multiply(
                        BigDecimal.ONE.add(indice.divide(BigDecimal.valueOf(100L), 10, RoundingMode.HALF_EVEN)).setScale(2, RoundingMode.HALF_EVEN)), 2);
                sql.setNamedParameter("VLRCORRIGIDO", vlrCorrigido);
            } else {
                sql.setNamedParameter("VLRCORRIGIDO", FolhaUtils.trunc2(vlrSaldoInicial, 2));
            }

            sql.setNamedParameter("VLRSALDO", vlrCorrigido.subtract(vlrComp).subtract(vlrManejado).subtract(vlrCompDecTerc).subtract(vlrComplementar));

            // Zero, null or the record's own number are stored as no origin.
            if (nuCompOrig == null || nuCompOrig.compareTo(BigDecimal.ZERO) == 0 || nuCompOrig.compareTo(nuComp) == 0) {
                nuCompOrig = null;
                sql.setNamedParameter("NUCOMPORIG", nuCompOrig);
            } else {
                sql.setNamedParameter("NUCOMPORIG", nuCompOrig);
            }

            sql.setNamedParameter("DTALTER", TimeUtils.getNow());
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            if (!booCorrecao || (booCorrecao && indice.compareTo(BigDecimal.ZERO) > 0)) {
                sql.executeUpdate();
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }
    }

    /**
     * Open balance of the company's compensation records up to the reference: for each record,
     * VLRSALDO of its latest movement on or before the reference, highest sequence on that date;
     * :CODPARC -1 covers all partners.
     */
    private BigDecimal getSaldoEmpresa(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codParc, Timestamp datRef) throws Exception {
        NativeSql sql = null;
        BigDecimal result = BigDecimal.ZERO;
        String query = "SELECT nullvalue(SUM(SAL.SALDOACOMPENSAR),0) AS SALDOANTERIOR " +
                "FROM TFPCOM COM " +
                "JOIN (SELECT VCO.NUCOMPENSACAO, VCO.VLRSALDO AS SALDOACOMPENSAR " +
                "FROM TFPVCO VCO " +
                "WHERE VCO.DTCOMPENSACAO = (SELECT MAX(DTCOMPENSACAO) " +
                "FROM TFPVCO " +
                "WHERE NUCOMPENSACAO = VCO.NUCOMPENSACAO " +
                "AND DTCOMPENSACAO <= :REFERENCIA) " +
                "AND VCO.SEQUENCIA = (SELECT MAX(SEQUENCIA) " +
                "FROM TFPVCO " +
                "WHERE NUCOMPENSACAO = VCO.NUCOMPENSACAO " +
                "AND DTCOMPENSACAO = VCO.DTCOMPENSACAO) " +
                "AND VCO.DTCOMPENSACAO <= :REFERENCIA) SAL ON SAL.NUCOMPENSACAO = COM.NUCOMPENSACAO " +
                "WHERE COM.CODEMP = :CODEMP " +
                "AND ((COM.CODPARC = :CODPARC) OR (:CODPARC = -1)) " +
                "AND COM.REFERENCIA <= :REFERENCIA " +
                "AND COM.CODPARC > 0";
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("REFERENCIA", datRef);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

            rs = sql.executeQuery();
            if (rs.next()) {
                result = rs.getBigDecimal("SALDOANTERIOR");
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    private BigDecimal getCodNaturezaFPAS(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        return getCodFromFPAS(jdbc, codEmp, "CODNATFPAS");
    }

    private BigDecimal getParcFPAS(JdbcWrapper jdbc, BigDecimal codEmp) throws Exception {
        return getCodFromFPAS(jdbc, codEmp, "CODPARC");
    }

    /**
     * Reads the company's FPAS nature and the partner whose tax id equals the company's, caching
     * both per company in the current session; when no row matches, both values are null.
     */
    private BigDecimal getCodFromFPAS(JdbcWrapper jdbc, BigDecimal codEmp, String field) throws Exception {
        // Result is cached per company in the current Jape session
        String cacheKey = ProcessadorGuiaGPS.class.getName() + "@getCodFromFPAS:" + codEmp;
        ParceiroNatureza parceiroNatureza = null;

        if (JapeSession.hasCurrentSession()) {
            parceiroNatureza = (ParceiroNatureza) JapeSession.getProperty(cacheKey);
        }

        if (parceiroNatureza == null) {
            parceiroNatureza = new ParceiroNatureza();
            NativeSql queNat = null;
            try {
                queNat = new NativeSql(jdbc);
                queNat.appendSql("SELECT EMP.CODNATFPAS, PAR.CODPARC");
                queNat.appendSql(" FROM TFPEMP EMP, TSIEMP SEMP, TGFPAR PAR");
                queNat.appendSql(" WHERE EMP.CODEMP = :CODEMP AND SEMP.CODEMP = EMP.CODEMP AND nullvalue(SEMP.CGC, 0) = nullvalue(PAR.CGC_CPF, 0)");
                queNat.setNamedParameter("CODEMP", codEmp);
                ResultSet rs = queNat.executeQuery();
                if (rs.next()) {
                    parceiroNatureza.CODNATFPAS = rs.getBigDecimal("CODNATFPAS");
                    parceiroNatureza.CODPARC = rs.getBigDecimal("CODPARC");
                }
            } finally {
                NativeSql.releaseResources(queNat);
            }

            if (JapeSession.hasCurrentSession()) {
                JapeSession.putProperty(cacheKey, parceiroNatureza);
            }
        }

        return parceiroNatureza.get(field);
    }

    private void calculaTotalRetido(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codParc, Timestamp datRef) throws Exception {
        // Builds the credit list for the compensation steps and writes VALORRETIDO. Header,
        // finance and typed retentions enter with ORDEM 2, partner balances with ORDEM 1 and
        // deductions with ORDEM 3, matching the steps that read them. VALORRETIDO is the retained
        // total minus the thirteenth debits already recorded, for example 100 + 50 + 30 - 20 =
        // 160, and zero on complementary guides.
        BigDecimal curTotalRetido = BigDecimal.ZERO;
        BigDecimal curRetencao13o = BigDecimal.ZERO;

        NativeSql queDigitados = null;
        ResultSet rsDigitados = null;
        NativeSql queSaldoParc = null;
        ResultSet rsSaldoParc = null;
        NativeSql queSaldoDeducao = null;
        ResultSet rsSaldoDeducao = null;

        try {
            if (booRetencaoCab) {
                while (rsINSSCab.next()) {
                    BigDecimal vlrINSS = rsINSSCab.getBigDecimal("VLRINSS");
                    curTotalRetido = curTotalRetido.add(vlrINSS);
                    saveOrUpdateRetencao(rsINSSCab.getBigDecimal("CODPARC"), BigDecimal.ZERO , BigDecimal.ZERO , vlrINSS, BigDecimal.valueOf(2L) , datRef , datRef );
                }
            }

            if (booRetencaoFin) {
                while (rsINSSFin.next()) {
                    BigDecimal vlrINSS = rsINSSFin.getBigDecimal("VLRINSS");
                    curTotalRetido = curTotalRetido.add(vlrINSS);
                    saveOrUpdateRetencao(rsINSSFin.getBigDecimal("CODPARC"), BigDecimal.ZERO , BigDecimal.ZERO , vlrINSS, BigDecimal.valueOf(2L) , datRef , datRef );
                }
            }

            queDigitados = getNativeSql(jdbc, "queDigitados");
            rsDigitados = getResultSet(jdbc, queDigitados, codEmp, codParc, datRef);
            if (rsDigitados != null) {
                while (rsDigitados.next()) {
                    BigDecimal vlrDigitado = rsDigitados.getBigDecimal("VLRDIGITADO");
                    BigDecimal vlrCredito = rsDigitados.getBigDecimal("CREDITO");
                    if (vlrCredito == null) vlrCredito = BigDecimal.ZERO;
                    // The typed row adds its CREDITO to the total but records VLRDIGITADO in the
                    // credit list.
                    curTotalRetido = curTotalRetido.add(vlrCredito );
                    saveOrUpdateRetencao(rsDigitados.getBigDecimal("CODPARC"), BigDecimal.ZERO , BigDecimal.ZERO , vlrDigitado, BigDecimal.valueOf(2L) , datRef , datRef );
                }
            }

            curRetencao13o = getDebitoRetencao(jdbc, codEmp, codParc, datRef);

            curTotalRetido = FolhaUtils.trunc2(curTotalRetido.subtract(curRetencao13o), 2);

            if (booComplementar) curTotalRetido = BigDecimal.ZERO;
            rsVarsDinamicas.updateBigDecimal("VALORRETIDO", curTotalRetido);


            queSaldoParc = getNativeSql(jdbc, "queSaldoParc");
            rsSaldoParc = getResultSet(jdbc, queSaldoParc, codEmp, codParc, datRef);
            if (rsSaldoParc != null) {
                while (rsSaldoParc.next()) {
                    BigDecimal parc = rsSaldoParc.getBigDecimal("CODPARC");
                    BigDecimal nuCompensacao = rsSaldoParc.getBigDecimal("NUCOMPENSACAO");
                    BigDecimal sequencia = rsSaldoParc.getBigDecimal("SEQUENCIA");
                    BigDecimal valor = rsSaldoParc.getBigDecimal("SALDOACOMPENSAR");
                    Timestamp datRecolhimento = rsSaldoParc.getTimestamp("DTRECOLHIMENTO");
                    Timestamp datCompensacao = rsSaldoParc.getTimestamp("DTCOMPENSACAO");
                    saveOrUpdateRetencao(parc, nuCompensacao, sequencia, valor, BigDecimal.ONE , datRecolhimento, datCompensacao);
                }
            }

            queSaldoDeducao = getNativeSql(jdbc, "queSaldoDeducao");
            rsSaldoDeducao = getResultSet(jdbc, queSaldoDeducao, codEmp, codParc, datRef);
            if (rsSaldoDeducao != null) {
                while (rsSaldoDeducao.next()) {
                    BigDecimal parc = rsSaldoDeducao.getBigDecimal("CODPARC");
                    BigDecimal nuCompensacao = rsSaldoDeducao.getBigDecimal("NUCOMPENSACAO");
                    BigDecimal sequencia = rsSaldoDeducao.getBigDecimal("SEQUENCIA");
                    BigDecimal valor = rsSaldoDeducao.getBigDecimal("SALDOACOMPENSAR");
                    Timestamp datRecolhimento = rsSaldoDeducao.getTimestamp("DTRECOLHIMENTO");
                    Timestamp datCompensacao = rsSaldoDeducao.getTimestamp("DTCOMPENSACAO");
                    saveOrUpdateRetencao(parc, nuCompensacao, sequencia, valor, BigDecimal.valueOf(3L) , datRecolhimento, datCompensacao);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rsDigitados, queDigitados);
            DBUtils.closeConnections(rsSaldoParc, queSaldoParc);
            DBUtils.closeConnections(rsSaldoDeducao, queSaldoDeducao);
        }
    }

    /**
     * Binds company, partner and reference, translates the macros and runs the query; callers
     * close the result set.
     */
    private ResultSet getResultSet(JdbcWrapper jdbc, NativeSql sql, BigDecimal codEmp, BigDecimal codParc, Timestamp datRef) throws Exception {
        ResultSet result = null;
        try {
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODPARC", codParc);
            sql.setNamedParameter("REFERENCIA", datRef);
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            result = sql.executeQuery();
        } catch (Exception e) {
            throw e;
        }
        return result;
    }

	private BigDecimal getDebitoRetencao(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codParc, Timestamp datRef)
				throws Exception {

		// Sum of the thirteenth-salary debits already recorded in TFPGPS for the company at the
		// reference; a null sum gives zero.
		BigDecimal result = BigDecimal.ZERO;

		NativeSql sql = null;
		ResultSet rs = null;

		final String query = "SELECT SUM(nullvalue(DEBITODECTERC, 0)) AS DEBITODECTERC FROM TFPGPS"
				+ " WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND ((:CODPARC = -1) OR (CODPARC = :CODPARC)) AND CODPARC > 0";

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("REFERENCIA", datRef);
			rs = sql.executeQuery();
			if (rs.next()) {
				final BigDecimal debito = rs.getBigDecimal("DEBITODECTERC");
				if (debito != null)
					result = debito;
			}
		} catch (final Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}
		return result;
	}

	/**
	 * Adds a credit to rsCliRetencao or updates an existing one, matching on partner and
	 * compensation number, which retention rows pass as zero. A match replaces VLRCREDITO instead
	 * of adding to it, so partner 7 with 100 from the header and then 40 from finance ends with
	 * 40.
	 */
	private void saveOrUpdateRetencao(BigDecimal codParc, BigDecimal nuCompensacao, BigDecimal sequencia, BigDecimal valor, BigDecimal ordem, Timestamp datRef, Timestamp datCompensacao) throws Exception {

		boolean found = false;
		if(!rsCliRetencao.isBeforeFirst())
			rsCliRetencao.beforeFirst();

		while(rsCliRetencao.next()) {
			if ((codParc.compareTo(rsCliRetencao.getBigDecimal("CODPARC")) == 0) && (nuCompensacao.compareTo(rsCliRetencao.getBigDecimal("NUCOMPENSACAO")) == 0)) {
				found = true;
				break;
			}
		}

		if(found) {
			rsCliRetencao.updateBigDecimal("VLRCREDITO", valor);
		} else {
			rsCliRetencao.setTableName("DUAL");
			rsCliRetencao.moveToInsertRow();
			rsCliRetencao.updateBigDecimal("CODPARC", codParc);
			rsCliRetencao.updateBigDecimal("VLRCREDITO", valor);
			rsCliRetencao.updateBigDecimal("ORDEM", ordem);
			rsCliRetencao.updateBigDecimal("NUCOMPENSACAO", nuCompensacao);
			rsCliRetencao.updateBigDecimal("SEQUENCIA", sequencia);
			rsCliRetencao.updateTimestamp("REFERENCIA", datRef);
			rsCliRetencao.updateTimestamp("DTCOMPENSACAO", datCompensacao);
			rsCliRetencao.insertRow();
			rsCliRetencao.moveToCurrentRow();
		}
	}

	/**
	 * Essa rotina calcula o valor do contribuinte individual e do SEST/SENAT<br><br>
	 *
	 * @throws Exception
	 */
	private void calculaContribuinteIndividual(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc, Timestamp datRef) throws Exception {

		// Sums the individual contributors and SEST/SENAT of the current company into
		// rsIndividuais and rsSESTSENAT. The individual query is loaded fresh and filtered by
		// setFiltrosContribuinte, while SEST/SENAT uses the shared queSENAT edited in processa.
		// With service takers each employee row is prorated by the taker's days and the individual
		// INSS stays zero; otherwise the first row gives the totals.
		BigDecimal curValor = BigDecimal.ZERO;
		BigDecimal curINSS = BigDecimal.ZERO;

		// -------------------------------
		// Individuais
		// -------------------------------

		NativeSql queIndividual = null;
		ResultSet rsI = null;

		try {

			queIndividual = getNativeSql(jdbc,"queIndividual");
			if(StringUtils.isNotEmpty(uuidTFPRESTMP)) {
				StringUtils.replaceString("/*${JOIN_TFPRESTMP}*/"
						, "INNER JOIN TFPRESTMP TMP ON FOL.CODFUNC = TMP.CODFUNC AND FOL.CODEMP = TMP.CODEMP AND TMP.UUID = :UUID"
						, queIndividual.getSqlBuf()
						, true
				);
				// With a UUID the employee filter placeholder is removed first, so
				// setFiltrosContribuinte finds nothing to replace there.
				StringUtils.replaceString("/* FILTRO FUNCS */"
						, ""
						, queIndividual.getSqlBuf()
						, true
				);
				queIndividual.setNamedParameter("UUID", uuidTFPRESTMP);
			}

			queIndividual = setFiltrosContribuinte(queIndividual);

			queIndividual.setNamedParameter("CODEMP", codEmp);
			queIndividual.setNamedParameter("REFERENCIA", datRef);

			if (booDepto) {
				queIndividual.setNamedParameter("CODDEP", codDep);
				queIndividual.setNamedParameter("DIVMULT", divGrau);
			} else if (booTomador)
				queIndividual.setNamedParameter("CODPARC", codParc);

			MacroTranslator.translate(jdbc.getDialect(), queIndividual.getSqlBuf());
			rsI = queIndividual.executeQuery();

			if (booTomador) {
				while (rsI.next()) {
					final BigDecimal codFunc = rsI.getBigDecimal("CODFUNC");

					final JsonObject diasTomador = calculaDiasTomador(jdbc, codEmp, codFunc, codParc, datRef);
					final BigDecimal totalDiaRef = JsonUtils.getBigDecimal(diasTomador, "TOTALDIAREF");
					final BigDecimal totalDiaTom = JsonUtils.getBigDecimal(diasTomador, "TOTALDIATOM");

					BigDecimal soma = rsI.getBigDecimal("VALOR_SOMA").divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);

					soma = soma.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);

					curValor = curValor.add(soma);
				}
			} else if (rsI.next()) {
				curValor = rsI.getBigDecimal("VALOR_SOMA");
				curINSS = rsI.getBigDecimal("INSS_INDIVIDUAL");
			}
		} catch (final Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rsI);
		}

		rsIndividuais.updateBigDecimal("VALOR", curValor);
		rsIndividuais.updateBigDecimal("VLRINSS", curINSS);

		// -------------------------------
		// SESTSENAT
		// -------------------------------

		curValor = BigDecimal.ZERO;

		queSENAT.setNamedParameter("CODEMP", codEmp);

		if (booDepto) {
			queSENAT.setNamedParameter("CODDEP", codDep);
			queSENAT.setNamedParameter("DIVMULT", divGrau);
		} else if (booTomador)
			queSENAT.setNamedParameter("CODPARC", codParc);

		MacroTranslator.translate(jdbc.getDialect(), queSENAT.getSqlBuf());

		ResultSet rsS = null;

		try {
			rsS = queSENAT.executeQuery();

			if (booTomador) {
				while (rsS.next()) {
					final BigDecimal codFunc = rsS.getBigDecimal("CODFUNC");

					final JsonObject diasTomador = calculaDiasTomador(jdbc, codEmp, codFunc, codParc, datRef);
					final BigDecimal totalDiaRef = JsonUtils.getBigDecimal(diasTomador, "TOTALDIAREF");
					final BigDecimal totalDiaTom = JsonUtils.getBigDecimal(diasTomador, "TOTALDIATOM");

					BigDecimal soma = rsS.getBigDecimal("VALOR_SOMA").divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);

					soma = soma.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);

					curValor = curValor.add(soma);
				}
			} else if (rsS.next())
				curValor = rsS.getBigDecimal("VALOR_SOMA");
		} catch (final Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rsS);
		}

		rsSESTSENAT.updateBigDecimal("VALOR", curValor);
	}

	/**
	 * Sums the RAT values of queSomaRAT for the INSS base events of the current company, prorating
	 * each employee by the taker's days in service-taker mode. The event filter is written into
	 * the shared statement, so only the first call finds the placeholder.
	 */
	private BigDecimal calcularRAT(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codDep, BigDecimal codParc, int divGrau, Timestamp datRef, String tipRegFis, String strEventos, BigDecimal idAjuste) throws Exception {

		BigDecimal result = BigDecimal.ZERO;

		replaceQuery(queSomaRAT,"/* FILTRO EVENTO */","AND ((FOL.CODEVENTO IN " + strEventos + ") OR (EVE.IDENTIFICACAO = :IDAJUSTEBASE))");

		if (booDepto) {
			queSomaRAT.setNamedParameter("CODDEP", codDep);
			queSomaRAT.setNamedParameter("DIVMULT", divGrau);
		} else if (booTomador)
			queSomaRAT.setNamedParameter("CODPARC", codParc);

		queSomaRAT.setNamedParameter("CODEMP", codEmp);
		queSomaRAT.setNamedParameter("REFERENCIA", datRef);
		queSomaRAT.setNamedParameter("TIPREGFIS", tipRegFis);
		queSomaRAT.setNamedParameter("IDAJUSTEBASE", idAjuste);

		ResultSet rs = null;

		try {
			rs = queSomaRAT.executeQuery();

			if (booTomador) {
				while (rs.next()) {
					final BigDecimal codFunc = rs.getBigDecimal("CODFUNC");

					final JsonObject diasTomador = calculaDiasTomador(jdbc, codEmp, codFunc, codParc, datRef);
					final BigDecimal totalDiaRef = JsonUtils.getBigDecimal(diasTomador, "TOTALDIAREF");
					final BigDecimal totalDiaTom = JsonUtils.getBigDecimal(diasTomador, "TOTALDIATOM");

					BigDecimal soma = rs.getBigDecimal("VALOR_SOMA").divide(totalDiaRef, 10, RoundingMode.HALF_EVEN);

					soma = soma.multiply(totalDiaTom).setScale(2, RoundingMode.HALF_EVEN);

					result = result.add(soma);
				}
			} else if (rs.next())
				result = rs.getBigDecimal("VALOR_SOMA");
		} catch (final Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs);
		}

		return result;
	}

	/**
	 * Counts the days of the reference month the employee was active and the days spent with the
	 * given service taker, as TOTALDIAREF and TOTALDIATOM. Admission inside the month moves the
	 * start and dismissal inside the month moves the end; each span counts inclusively as
	 * getDifference plus one. If getDifference gives 19 the reference has 20 days, and taker
	 * periods of 5 and 3 days give 8, so a prorated amount is value times 8 over 20.
	 */
	private JsonObject calculaDiasTomador(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal codParc, Timestamp datRef) throws Exception {

		JsonObject result = null;

		NativeSql sql = null;
		ResultSet rs = null;

		try {

			final JsonObject func = FolhaUtils.getDadosFunc(codEmp, codFunc);
			final Timestamp datDem = JsonUtils.getTimestamp(func, "DTDEM");
			final Timestamp datAdm = JsonUtils.getTimestamp(func, "DTADM");

			Timestamp datIniRef = datRef;
			Timestamp datFimRef = TimeUtils.getMonthEnd(datRef);

			Timestamp datIni = datIniRef;

			if ((datAdm != null) && (datAdm.compareTo(datIni) > 0) && (datAdm.compareTo(datFimRef) <= 0))
				datIni = datAdm;

			Timestamp datFim = datFimRef;

			if ((datDem != null) && (datDem.compareTo(datIniRef) >= 0) && (datDem.compareTo(datFim) < 0))
				datFim = datDem;

			final BigDecimal diasRef = BigDecimal.valueOf(TimeUtils.getDifference(datIni, datFim) + 1);
			BigDecimal diasTom = BigDecimal.ZERO;

			// Com data de demissão, os períodos de tomador são buscados no mês da demissão.
			if (datDem != null) {
				datIniRef = TimeUtils.getMonthStart(datDem);
				datFimRef = TimeUtils.getMonthEnd(datDem);
			}

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODPARC, CASE WHEN DTINICIO < :DATINI THEN :DATINI ELSE DTINICIO END AS DTINICIO,");
			sql.appendSql(" CASE WHEN (DTFIM > :DATFIM) OR DTFIM IS NULL THEN :DATFIM ELSE DTFIM END AS DTFIM");
			sql.appendSql(" FROM TFPTOM WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINICIO <= :DATFIM");
			sql.appendSql(" AND (DTFIM IS NULL OR DTFIM >= :DATINI) ORDER BY 1,2");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datIniRef);
			sql.setNamedParameter("DATFIM", datFimRef);

			rs = sql.executeQuery();

			while (rs.next()) {
				final Timestamp dtIni = rs.getTimestamp("DTINICIO");
				final Timestamp dtFim = rs.getTimestamp("DTFIM");
				final BigDecimal dias = BigDecimal.valueOf(TimeUtils.getDifference(dtIni, dtFim)).add(BigDecimal.ONE);
				final BigDecimal parc = rs.getBigDecimal("CODPARC");
				if (codParc.compareTo(parc) == 0)
					diasTom = diasTom.add(dias);
			}

			result = new JsonObject();
			// A zero count becomes one, so callers never divide by zero and an employee with no
			// period for the taker still weighs one day.
			result.addProperty("TOTALDIAREF", diasRef.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : diasRef);
			result.addProperty("TOTALDIATOM", diasTom.compareTo(BigDecimal.ZERO) == 0 ? BigDecimal.ONE : diasTom);

		} catch (final Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(rs, sql);
		}

		return result;
	}

	/**
	 * Offsets the ORDEM 2 retention credits against the company amount and saves the result per
	 * partner in TFPGPS; complementary guides change nothing. A credit that fits is debited in
	 * full: amount 500 with credit 300 debits 300 and leaves 200. A larger credit uses the rest,
	 * and the other-entities amount takes the remainder when it exceeds it; otherwise the debit is
	 * the rest plus the other-entities amount, which drops to zero.
	 */
	private HashMap<String, BigDecimal> manipulaRetencao(JdbcWrapper jdbc, Timestamp datRef, final boolean booCompensa, final BigDecimal codEmp, HashMap<String, BigDecimal> vlrsGPS) throws Exception {

		BigDecimal curCompensaEmp = vlrsGPS.get("CUR_COMPENSA_EMP");
		BigDecimal curVlrCredUtilizado = vlrsGPS.get("CUR_VLR_CRED_UTILIZADO");
		BigDecimal vlrOutros = vlrsGPS.get("VLR_OUTROS");
		BigDecimal curCredito = vlrsGPS.get("CUR_CREDITO");



		if (!booComplementar) {
			if(!rsCliRetencao.isBeforeFirst()) {
				rsCliRetencao.beforeFirst();
			}

			while(rsCliRetencao.next()) {

				if (BigDecimal.valueOf(-99).compareTo(rsCliRetencao.getBigDecimal("ORDEM")) == 0) {
					// Registros com ORDEM -99 são ignorados
				} else if (BigDecimal.valueOf(2).compareTo(rsCliRetencao.getBigDecimal("ORDEM")) != 0 )  {
					// Somente registros com ORDEM 2 são processados
				} else {

					final BigDecimal codParc = BigDecimalUtil.getValueOrZero(rsCliRetencao.getBigDecimal("CODPARC"));

					curCredito = rsCliRetencao.getBigDecimal("VLRCREDITO");

					BigDecimal vlrCredito = curCredito;

					boolean booJaCompensado = false;

					final Map<String, Object> params = new HashMap<>();

					final String where = "CODPARC > 0 AND CODEMP=:CODEMP AND CODPARC=:CODPARC AND REFERENCIA=:REFERENCIA ORDER BY REFERENCIA, CODEMP";

					params.put("CODEMP",codEmp );
					params.put("CODPARC",codParc);
					params.put("REFERENCIA", datRef);

					final List<RetencaoGPS> lista = RetencaoGPS.findByCriteria(jdbc, where, params);
					RetencaoGPS rg = null;

					// The existing row keeps its thirteenth debit, which reduces the credit
					// available now; a row already tied to a compensation is computed but not
					// saved.
					if (lista.size() > 0) {
						rg = lista.get(0);
						if (rg.getNUCOMPENSACAO() != null)
							booJaCompensado = rg.getNUCOMPENSACAO().compareTo(BigDecimal.ZERO) > 0;
						if (rg.getDEBITODECTERC() != null)
							curCredito = curCredito.subtract(rg.getDEBITODECTERC());
					} else {
						rg = new RetencaoGPS(datRef,codEmp,codParc,BigDecimal.ZERO);
						rg.setCREDITO(BigDecimal.ZERO);
						rg.setSALDO(BigDecimal.ZERO);
						rg.setDEBITO(BigDecimal.ZERO);
						rg.setDEBITODECTERC(BigDecimal.ZERO);
						rg.setVLRDIGITADO(BigDecimal.ZERO);
					}

					if (booCompensa) {
						if (curCompensaEmp.compareTo(curCredito) >= 0) {
							rg.setSALDO(BigDecimal.ZERO);

							if(booRetencaoDecTerc) {
								rg.setDEBITODECTERC(FolhaUtils.trunc2(curCredito, 2));
							} else {
								rg.setDEBITO(FolhaUtils.trunc2(curCredito, 2));
							}
							curCompensaEmp = curCompensaEmp.subtract(curCredito);
							curVlrCredUtilizado = curVlrCredUtilizado.add(curCredito);
						} else {
							curVlrCredUtilizado = curVlrCredUtilizado.add(curCompensaEmp);
							rg.setSALDO(curCredito.subtract(curCompensaEmp));
							if (vlrOutros.compareTo(curCredito.subtract(curCompensaEmp)) > 0) {
								rg.setSALDO(BigDecimal.ZERO);
								vlrOutros = vlrOutros.subtract(curCredito.subtract(curCompensaEmp));
								if(booRetencaoDecTerc) {
									rg.setDEBITODECTERC(FolhaUtils.trunc2(curCredito, 2));
								} else {
									rg.setDEBITO(FolhaUtils.trunc2(curCredito, 2));
								}
							} else {
								if(booRetencaoDecTerc) {
									rg.setDEBITODECTERC(FolhaUtils.trunc2(curCompensaEmp.add(vlrOutros), 2));
								} else {
									rg.setDEBITO(FolhaUtils.trunc2(curCompensaEmp.add(vlrOutros), 2));
								}
								vlrOutros = BigDecimal.ZERO;
							}
							curCompensaEmp = BigDecimal.ZERO;
						}
					} else {
						rg.setSALDO(BigDecimal.ZERO);
						if(booRetencaoDecTerc) {
							rg.setDEBITODECTERC(FolhaUtils.trunc2(curCredito, 2));
						} else {
							rg.setDEBITO(FolhaUtils.trunc2(curCredito, 2));
						}
					}

					// CREDITO keeps the original credit, before the thirteenth debit was taken
					// off.
					rg.setCREDITO(FolhaUtils.trunc2(vlrCredito, 2));

					if (!booJaCompensado)
						rg.saveOrUpdate(jdbc);
				}
			}

			vlrsGPS.put("CUR_COMPENSA_EMP", curCompensaEmp);
			vlrsGPS.put("CUR_VLR_CRED_UTILIZADO", curVlrCredUtilizado);
			vlrsGPS.put("VLR_OUTROS", vlrOutros);
			vlrsGPS.put("CUR_CREDITO", curCredito);
		}

		return vlrsGPS;
	}

    /**
     * Records the amount compensated from one movement: a movement dated at the reference is
     * updated in the column of the payroll type ('N' normal, 'D' thirteenth, 'O' complementary)
     * and VLRSALDO recomputed, otherwise a new movement is inserted. With 1000 corrected, 0
     * handled, 100 on the thirteenth and 300 compensated on an 'N' guide, the balance becomes 600.
     */
    private void alterarValorCompensacao(JdbcWrapper jdbc, BigDecimal nuCompensacao, BigDecimal sequencia,
            Timestamp datCompensacao, Timestamp datRef, BigDecimal vlrCompensacao, String tipFolha) throws Exception {

        if (tipFolha == null) {
            tipFolha = "N";
        }

        NativeSql sql = null;

        try {

            if (datCompensacao.equals(datRef)) {

                sql = new NativeSql(jdbc);

                sql.appendSql("UPDATE TFPVCO");
                sql.appendSql(" SET VLRCOMPENSACAO = CASE WHEN :TIPFOLHA = 'N' THEN :VLRCOMPENSACAO ELSE nullvalue(VLRCOMPENSACAO, 0) END");
                sql.appendSql(" ,VLRCOMPDECTERC = CASE WHEN :TIPFOLHA = 'D' THEN :VLRCOMPENSACAO ELSE nullvalue(VLRCOMPDECTERC, 0) END");
                sql.appendSql(" ,VLRCOMPLEMENTAR = CASE WHEN :TIPFOLHA = 'O' THEN :VLRCOMPENSACAO ELSE nullvalue(VLRCOMPLEMENTAR, 0) END");
                sql.appendSql(" ,VLRSALDO = nullvalue(VLRCORRIGIDO, 0) - :VLRCOMPENSACAO - nullvalue(VLRMANEJADO, 0) -");
                sql.appendSql(" CASE :TIPFOLHA WHEN 'N' THEN (nullvalue(VLRCOMPDECTERC, 0) + nullvalue(VLRCOMPLEMENTAR, 0))");
                sql.appendSql(" WHEN 'D' THEN (nullvalue(VLRCOMPENSACAO, 0) + nullvalue(VLRCOMPLEMENTAR, 0))");
                sql.appendSql(" ELSE (nullvalue(VLRCOMPDECTERC, 0) + nullvalue(VLRCOMPENSACAO, 0)) END");
                sql.appendSql(" ,DTALTER = :DTALTER");
                sql.appendSql(" ,CODUSU = :CODUSU");
                sql.appendSql(" WHERE NUCOMPENSACAO = :NUCOMPENSACAO");
                sql.appendSql(" AND DTCOMPENSACAO = :DTCOMPENSACAO");
                sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
                MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
                sql.setNamedParameter("NUCOMPENSACAO", nuCompensacao);
                sql.setNamedParameter("DTCOMPENSACAO", datCompensacao);
                sql.setNamedParameter("SEQUENCIA", sequencia);
                sql.setNamedParameter("VLRCOMPENSACAO", vlrCompensacao);
                sql.setNamedParameter("DTALTER", TimeUtils.getNow());
                sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                sql.setNamedParameter("TIPFOLHA", tipFolha);
                sql.executeUpdate();

            } else {
                insereContaCorrente(jdbc, nuCompensacao, BigDecimal.ZERO, datRef, datCompensacao, vlrCompensacao,
                        BigDecimal.ZERO, tipFolha);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(sql);
        }

    }

    /**
     * Sum of TFPTERC percentages of the processes linked to the fiscal record; a query error is
     * printed and zero returned, which sends calculaProcessos to the capped calculation.
     */
    private BigDecimal obterPercentualOutrasEntidadesPorTipoContribuicao(JdbcWrapper jdbc, BigDecimal codRegFis)
            throws Exception {

        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal percentual = BigDecimal.ZERO;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("	SUM(TERC.PERCENTUAL) AS PERCENTUAL ");
            sql.appendSql(" FROM TFPTERC TERC ");
            sql.appendSql(" LEFT JOIN TFPPSS PSS ON PSS.NUPROCESSO = TERC.NUPROCESSO ");
            sql.appendSql(" LEFT JOIN TFPPRTC PRTC ON PRTC.NUPROCESSO = PSS.NUPROCESSO ");
            sql.appendSql(" LEFT JOIN TFPFIS FIS ON FIS.CODREGFIS = PRTC.CODREGFIS ");
            sql.appendSql(" WHERE FIS.CODREGFIS = :CODREGFIS ");
            sql.setNamedParameter("CODREGFIS", codRegFis);

            rs = sql.executeQuery();

            if (rs.next()) {
                // SUM over no rows gives NULL, which is returned as zero.
                percentual = BigDecimalUtil.getValueOrZero(rs.getBigDecimal("PERCENTUAL"));
            }

        } catch (Exception e) {

            System.err.printf("Erro ao consultar registro: %s", e.getMessage());
            e.printStackTrace();
        } finally {
            DBUtils.closeConnections(rs, sql);
        }

        return percentual;
    }

    /**
     * Lists each employee of the company returned by queFuncRateio with the components of their
     * guide amount and the event codes used. Each employee loads fresh copies of the retained
     * INSS, rateio, SEST/SENAT, individual and FPAS templates, closing them before the next one.
     * The total is retained plus company share, individual INSS, SAT, RAT, other entities and
     * SEST/SENAT, minus FPAS credits: 100 + 200 + 0 + 20 + 10 + 30 + 5 - 50 gives 315.00.
     */
    private JsonArray getDadosIndividuais(BigDecimal codEmp, BigDecimal codDep, int divGrau, BigDecimal codParc,
            BigDecimal idAjuste, Timestamp datRef, JdbcWrapper jdbc) throws Exception {

        /* Passo 1 - Define variaveis */
        NativeSql queFuncRateio = null;
        ResultSet rsFuncRateio = null;
        NativeSql queINSSRetido = null;
        ResultSet rsINSSRetido = null;
        NativeSql queSomaRateio = null;
        ResultSet rsSomaRateio = null;
        NativeSql queSEFunc = null;
        ResultSet rsSEFunc = null;
        NativeSql queIndividual = null;
        ResultSet rsIndividual = null;
        NativeSql queFPASFunc = null;
        ResultSet rsFPASFunc = null;
        JsonArray dados = new JsonArray();
        BigDecimal vlrFinanceiro = BigDecimal.ZERO;

        try {
            /*
             * Passo 2 - percorre os funcionarios e calcula os valores de cada um
             */
            queFuncRateio = getNativeSql(jdbc, "queFuncRateio");
            setFiltroFuncs(queFuncRateio, funcsFolCondition);
            setFiltroFolha(queFuncRateio);
            queFuncRateio.setNamedParameter("REFERENCIA", dtIni);
            queFuncRateio.setNamedParameter("CODEMP", codEmp);
            // Outside department grouping codDep is zero here.
            queFuncRateio.setNamedParameter("CODDEP", codDep);

            rsFuncRateio = queFuncRateio.executeQuery();

            while (rsFuncRateio.next()) {
                JsonObject dado = new JsonObject();

                BigDecimal codFunc = rsFuncRateio.getBigDecimal("CODFUNC");
                BigDecimal vlrFunc = BigDecimal.ZERO;
                BigDecimal vlrRetido = BigDecimal.ZERO;
                BigDecimal parteEmpresa = BigDecimal.ZERO;
                BigDecimal inssIndividual = BigDecimal.ZERO;
                BigDecimal sat = BigDecimal.ZERO;
                BigDecimal vlrRat = BigDecimal.ZERO;
                BigDecimal vlrOutros = BigDecimal.ZERO;
                BigDecimal vlrSestSenat = BigDecimal.ZERO;
                BigDecimal curFPAS = BigDecimal.ZERO;
                String eventosFunc = "";

                // Valores do Trabalhador
                queINSSRetido = getNativeSql(jdbc, "queINSSRetido");
                queSomaRateio = getNativeSql(jdbc, "queSomaRateio");
                queFPASFunc = getNativeSql(jdbc, "queFPASFunc");
                queSEFunc = getNativeSql(jdbc, "queSEFunc");

                if (!"".equals(strEventoBaseRateio)) {
                    replaceQuery(queSomaRateio, "/* FILTRO EVENTO */",
                            "AND ((FOL.CODEVENTO IN " + strEventoBaseRateio + ") OR (EVE.IDENTIFICACAO = :IDAJUSTEBASE))");
                } else {
                    replaceQuery(queSomaRateio, "/* FILTRO EVENTO */", "AND FOL.CODEVENTO = -1");
                }

                /* Filtro de Funcionarios */
                setFiltroFuncs(queINSSRetido, funcsFolCondition);
                setFiltroFuncs(queSomaRateio, funcsFolCondition);
                setFiltroFuncs(queFPASFunc, funcsFolCondition);
                setFiltroFuncs(queSEFunc, funcsFolCondition);

                /* Filtro da tfpfol */
                setFiltroFolha(queINSSRetido);
                setFiltroFolha(queSomaRateio);
                setFiltroFolha(queFPASFunc);
                setFiltroFolha(queSEFunc);

                /* Definindo Filtro em departamento */
                if (!booEmpresa && booDepto) {
                    if (!"".equals(codDepList)) {
                        replaceQuery(queCampos, "/* FILTRO CODDEP */",
                                "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT ) IN "
                                        + codDepList + ") ");
                        replaceQuery(queFuncRateio, "/* FILTRO CODDEP */",
                                "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT ) IN "
                                        + codDepList + ") ");
                        queFuncRateio.setNamedParameter("DIVMULT", divGrau);
                    }
                }
                /* Definir Filtro em Tomador */
                else {
                    if (!"".equals(codTomList)) {
                        replaceQuery(queCampos, "/* FILTRO TOMADOR */", "AND TOM.CODPARC IN " + codTomList);
                        replaceQuery(queSomaRateio, "/* FILTRO TOMADOR */", "AND TOM.CODPARC IN " + codTomList);
                    }
                }

                // INSS Retido
                queINSSRetido.setNamedParameter("CODEMP", codEmp);
                queINSSRetido.setNamedParameter("REFERENCIA", dtIni);
                queINSSRetido.setNamedParameter("CODFUNC", codFunc);

                // Soma do rateio
                queSomaRateio.setNamedParameter("CODFUNC", codFunc);
                queSomaRateio.setNamedParameter("EXCECAOREGFIS", excecaoRegFis);
                queSomaRateio.setNamedParameter("POREMPRESA", booEmpresa ? "S" : "N");
                queSomaRateio.setNamedParameter("PORTOMADOR", booTomador ? "S" : "N");
                queSomaRateio.setNamedParameter("PORDEPARTAMENTO", booDepto ? "S" : "N");
                queSomaRateio.setNamedParameter("CODEMP", codEmp);
                queSomaRateio.setNamedParameter("REFERENCIA", dtIni);
                queSomaRateio.setNamedParameter("IDAJUSTEBASE", idAjuste);
                queSomaRateio.setNamedParameter("TIPREGFIS", regFiscal);
                queSomaRateio.setNamedParameter("DATFIM", dtFim);

                // Sest/Senat
                queSEFunc.setNamedParameter("CODFUNC", codFunc);
                queSEFunc.setNamedParameter("CODEMP", codEmp);
                queSEFunc.setNamedParameter("REFERENCIA", dtIni);

                rsINSSRetido = queINSSRetido.executeQuery();

                String eventosAux = null;

                if (rsINSSRetido.next()) {
                    if (rsINSSRetido.getBigDecimal("VLRRETIDO") != null) {
                        vlrRetido = rsINSSRetido.getBigDecimal("VLRRETIDO");
                    }

                    // Event codes are added for the whole identification whenever the employee has
                    // a retained-INSS row, not only the events that employee had.
                    eventosAux = getListEventos(jdbc, 101, 104, 107, 109,
                            111, 135);

                    if (eventosAux != null && !"".equals(eventosAux)) {
                        eventosFunc += eventosAux;
                        eventosFunc += ",";
                    }
                }

                DBUtils.closeConnections(rsINSSRetido, queINSSRetido);

                rsSomaRateio = queSomaRateio.executeQuery();

                if (rsSomaRateio.next()) {
                    if (rsSomaRateio.getBigDecimal("PARTEEMPRESA") != null) {
                        parteEmpresa = rsSomaRateio.getBigDecimal("PARTEEMPRESA");
                        BigDecimal isentoEmpresa = BigDecimalUtil
                                .getValueOrZero(rsSomaRateio.getBigDecimal("ISENTOINSSEMPRESA"));
                        parteEmpresa = parteEmpresa.subtract(isentoEmpresa);
                    }
                    if (rsSomaRateio.getBigDecimal("SAT") != null) {
                        sat = rsSomaRateio.getBigDecimal("SAT");
                        BigDecimal isentoSeguro = BigDecimalUtil
                                .getValueOrZero(rsSomaRateio.getBigDecimal("ISENTOVLRSEGURO"));
                        sat = sat.subtract(isentoSeguro);
                    }
                    if (rsSomaRateio.getBigDecimal("VLRRAT") != null) {
                        vlrRat = rsSomaRateio.getBigDecimal("VLRRAT").setScale(2, RoundingMode.HALF_EVEN);
                    }
                    if (rsSomaRateio.getBigDecimal("VLROUTROS") != null) {
                        vlrOutros = rsSomaRateio.getBigDecimal("VLROUTROS");
                        BigDecimal isentoOutros = BigDecimalUtil
                                .getValueOrZero(rsSomaRateio.getBigDecimal("ISENTOOUTROS"));
                        vlrOutros = vlrOutros.subtract(isentoOutros);
                    }

                    eventosFunc += strEventoBaseRateio;
                }

                DBUtils.closeConnections(rsSomaRateio, queSomaRateio);

                rsSEFunc = queSEFunc.executeQuery();

                if (rsSEFunc.next()) {
                    if (rsSEFunc.getBigDecimal("VLRSESTSENAT") != null) {
                        vlrSestSenat = rsSEFunc.getBigDecimal("VLRSESTSENAT").setScale(2, RoundingMode.HALF_EVEN);
                    }

                    if (!"".equals(eventosFunc)) {
                        eventosFunc += ",";
                    }

                    eventosAux = getListEventos(jdbc, 113, 129);

                    if (eventosAux != null && !"".equals(eventosAux)) {
                        eventosFunc += eventosAux;
                        eventosFunc += ",";
                    }
                }

                DBUtils.closeConnections(rsSEFunc, queSEFunc);

                queIndividual = getNativeSql(jdbc, "queIndividual");
                queIndividual = setFiltrosContribuinte(queIndividual);

                // Narrows the individual query to this employee; setFiltrosContribuinte runs
                // first, so its rewrite of the employee condition does not undo this one.
                replaceQuery(queIndividual, "= FUN.CODFUNC", "= FUN.CODFUNC AND FOL.CODFUNC = :CODFUNC");

                queIndividual.setNamedParameter("CODEMP", codEmp);
                queIndividual.setNamedParameter("CODFUNC", codFunc);
                queIndividual.setNamedParameter("REFERENCIA", dtIni);

                if (booDepto) {
                    queIndividual.setNamedParameter("CODDEP", codDep);
                    queIndividual.setNamedParameter("DIVMULT", divGrau);
                }

                rsIndividual = queIndividual.executeQuery();

                if (rsIndividual.next()) {
                    if (rsIndividual.getBigDecimal("INSS_INDIVIDUAL") != null) {
                        inssIndividual = rsIndividual.getBigDecimal("INSS_INDIVIDUAL");
                    }

                    eventosFunc += this.strEventosContribInd;
                }

                DBUtils.closeConnections(rsIndividual, queIndividual);

                // FPAS credits are listed per employee only on 'N' guides.
                if ("N".equals(this.params.tipFolhaGps)) {
                    queFPASFunc.setNamedParameter("CODFUNC", codFunc);
                    queFPASFunc.setNamedParameter("CODEMP", codEmp);
                    queFPASFunc.setNamedParameter("REFERENCIA", dtIni);

                    rsFPASFunc = queFPASFunc.executeQuery();

                    if (rsFPASFunc.next()) {
                        if (rsFPASFunc.getBigDecimal("SALFAMILIA") != null) {
                            curFPAS = curFPAS.add(rsFPASFunc.getBigDecimal("SALFAMILIA")).setScale(2,
                                    RoundingMode.HALF_EVEN);
                        }
                        if (rsFPASFunc.getBigDecimal("LICGESTANTE") != null) {
                            curFPAS = curFPAS.add(rsFPASFunc.getBigDecimal("LICGESTANTE")).setScale(2,
                                    RoundingMode.HALF_EVEN);
                        }

                        eventosAux = getListEventos(jdbc, 116, 117, 118);

                        if (eventosAux != null && !"".equals(eventosAux)) {
                            eventosFunc += eventosAux;
                            eventosFunc += ",";
                        }
                    }

                    DBUtils.closeConnections(rsFPASFunc, queFPASFunc);
                }

                // Calculo do Valor Total
                vlrFunc = vlrFunc.add(vlrRetido);
                vlrFunc = vlrFunc.add(parteEmpresa);
                vlrFunc = vlrFunc.add(inssIndividual);
                vlrFunc = vlrFunc.add(sat);
                vlrFunc = vlrFunc.add(vlrRat);
                vlrFunc = vlrFunc.add(vlrOutros);
                vlrFunc = vlrFunc.add(vlrSestSenat);
                vlrFunc = vlrFunc.subtract(curFPAS);

                // Monta dados
                dado.addProperty("CODEMP", codEmp);
                dado.addProperty("CODFUNC", codFunc);
                dado.addProperty("VALOR", vlrFunc.setScale(2, RoundingMode.HALF_EVEN));
                // Valores separados por componente
                dado.addProperty("vlrRetido", vlrRetido);
                dado.addProperty("parteEmpresa", parteEmpresa);
                dado.addProperty("inssIndividual", inssIndividual);
                dado.addProperty("sat", sat);
                dado.addProperty("vlrRat", vlrRat);
                dado.addProperty("vlrOutros", vlrOutros);
                dado.addProperty("vlrSestSenat", vlrSestSenat);
                dado.addProperty("curFPAS", curFPAS);

                // Lists are joined as built, partly parenthesized, then the parentheses are
                // stripped: 5,6, plus (10,11) plus ,20, plus (30) ends as 5,6,10,11,20,30.
                eventosFunc = eventosFunc.replace("(", "");
                eventosFunc = eventosFunc.replace(")", "");

                dado.addProperty("EVENTOS", eventosFunc);

                dados.add(dado);

                // Soma dos valores de todos os funcionarios
                vlrFinanceiro = vlrFinanceiro.add(vlrFunc);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(rsFuncRateio, queFuncRateio);
            DBUtils.closeConnections(rsINSSRetido, queINSSRetido);
            DBUtils.closeConnections(rsSomaRateio, queSomaRateio);
            DBUtils.closeConnections(rsSEFunc, queSEFunc);
            DBUtils.closeConnections(rsIndividual, queIndividual);
            DBUtils.closeConnections(rsFPASFunc, queFPASFunc);
        }

        /*
         * Fim passo 2
         */

        return dados;
    }

    // Seta filtro de acordo com o parametro *@params.funcsGPS.CODFUNCS*
    private NativeSql setFiltroFuncs(NativeSql sql, String filtro) {
        // Inserts the employee filter only when params.funcsGPS names employees, keeping the
        // placeholder otherwise.
        if (sql != null && params.funcsGPS != null
                && !"".equals(JsonUtils.getString(params.funcsGPS, "CODFUNCS"))) {

            replaceQuery(sql, "/* FILTRO FUNCS */", filtro);
        }

        return sql;
    }

    // Seta filtro de acordo com *@tipoFolNFR*
    private NativeSql setFiltroFolha(NativeSql sql) {
        // Restricts payroll rows to the types in tipoFolNFR.
        if (sql != null) {
            replaceQuery(sql, "/* FILTRO TIPFOLHA */", "AND FOL.TIPFOLHA IN (" + tipoFolNFR + ") ");
        }

        return sql;
    }

    /**
     * Applies to an individual-contributor query the filters of the current run: employee
     * condition, employees, branches, payroll types, department or taker period, and the
     * contributor event list (IN (-1) when empty). Callers set REFERENCIA again after this call.
     */
    private NativeSql setFiltrosContribuinte(NativeSql sql) {
        if (sql != null) {
            if (rsEmpresa != null && temNextEmp) {
                // The template's employee condition, written with two spaces, is reduced to the
                // plain join once a company row was found.
                replaceQuery(sql, "=  FUN.CODFUNC AND FOL.CODFUNC = :CODFUNC", "= FUN.CODFUNC");
            }

            setFiltroFuncs(sql, funcsFolCondition);

            if (booEmpresa && params.groupByMatriz) {
                replaceQuery(sql, "/*INSS*/", " OR FUN.CODEMP IN (SELECT CODEMP FROM TSIEMP WHERE CODEMPMATRIZ = :CODEMP)");
            }

            if (!booEhReceitaBruta) {
                replaceQuery(sql, "/* FILTRO TIPFOLHA */", " AND FOL.TIPFOLHA IN (" + tipoFolNFR + ") ");
            }

            if (booDepto) {
                replaceQuery(sql, "/* FILTRO CODDEP */", "AND (( truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT  = :CODDEP) OR (:CODDEP = -1))");
            } else if (booTomador) {
                replaceQuery(sql, "/*GUIATOMADOR", "");
                replaceQuery(sql, "GUIATOMADOR*/", "");

                replaceQuery(sql, "DATINI",
                        "CASE WHEN FOL.TIPFOLHA <> 'C' " +
                                "THEN :REFERENCIA " +
                                "ELSE" +
                                "(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') " +
                                "END");
                replaceQuery(sql, "DATFIM",
                        "CASE WHEN FOL.TIPFOLHA <> 'C' " +
                                "THEN :DATFIM " +
                                "ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') " +
                                "END");

                replaceQuery(sql, "/* FILTRO TOMADOR */", " AND TOM.CODPARC = :CODPARC");
                sql.setNamedParameter("DATFIM", dtFim);
            }

            if ("".equals(strEventosContribInd)) {
                replaceQuery(sql, "/* FILTRO EVENTOS */", " AND FOL.CODEVENTO IN (-1)");
            } else {
                replaceQuery(sql, "/* FILTRO EVENTOS */", " AND FOL.CODEVENTO IN " + strEventosContribInd + "");
            }

            sql.setNamedParameter("REFERENCIA", dtFim);
            sql.setNamedParameter("TIPREGFIS", regFiscal);
        }

        return sql;
    }

    /**
     * Breakdowns accumulated by non-summary runs, one entry per company row with the employees,
     * payroll types and exemption values.
     */
    public JsonArray getDadosIndividuais() throws Exception {

        return dadosIndividuais;
    }

    /**
     * Codes of the selected companies and of every company whose parent is among them; on a query
     * error the codes read so far are returned.
     */
    private JsonArray getEmpresas(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        final JsonArray result = new JsonArray();

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT CODEMP FROM TSIEMP WHERE CODEMPMATRIZ IN " + codEmpList + "" +
                    " OR CODEMP IN " + codEmpList + "");

            rs = sql.executeQuery();

            while (rs.next()) {
                result.add(getJson("CODEMP", rs.getBigDecimal("CODEMP")));
            }

        } catch (Exception e) {
            System.err.printf("Erro ao consultar registro: %s", e.getMessage());
            e.printStackTrace();
            return result;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }

        return result;
    }

    /**
     * Releases the payroll context created in the constructor; separate from terminate, which only
     * closes statements.
     */
    public void release() {
        if (ctxFolha != null) {
            ctxFolha.release();
        }
    }

    /**
     * Offsets the family allowance first against the amount still to compensate and then against
     * the other-entities amount: allowance 150, amount 100 and others 80 leave amount 0, used
     * +100, others 30 and allowance 0. When the allowance is zero or nothing remains to absorb it,
     * the map is unchanged and VLR_SAL_FAMILIA keeps its earlier value.
     */
    private HashMap<String, BigDecimal> manipulaSalFamilia(HashMap<String, BigDecimal> vlrsGPS) throws Exception {
        BigDecimal vlrSalFamilia = vlrsGPS.get("VLR_SAL_FAMILIA");
        BigDecimal curCompensaEmp = vlrsGPS.get("CUR_COMPENSA_EMP");
        BigDecimal curVlrCredUtilizado = vlrsGPS.get("CUR_VLR_CRED_UTILIZADO");
        BigDecimal vlrOutros = vlrsGPS.get("VLR_OUTROS");

        if (rsVarsDinamicas.getBigDecimal("SALFAMILIA").compareTo(BigDecimal.ZERO) > 0 &&
                (curCompensaEmp.compareTo(BigDecimal.ZERO) > 0 || vlrOutros.compareTo(BigDecimal.ZERO) > 0)) {
            vlrSalFamilia = rsVarsDinamicas.getBigDecimal("SALFAMILIA");

            if (curCompensaEmp.compareTo(vlrSalFamilia) >= 0) {
                curCompensaEmp = curCompensaEmp.subtract(vlrSalFamilia);
                curVlrCredUtilizado = curVlrCredUtilizado.add(vlrSalFamilia);

                vlrSalFamilia = BigDecimal.ZERO;
            } else {
                vlrSalFamilia = vlrSalFamilia.subtract(curCompensaEmp);
                curVlrCredUtilizado = curVlrCredUtilizado.add(curCompensaEmp);
                curCompensaEmp = BigDecimal.ZERO;

                // VLR_OUTROS MAIOR QUE O VALOR SALARIO FAMILIA?
                if (vlrOutros.compareTo(vlrSalFamilia) > 0) {
                    vlrOutros = vlrOutros.subtract(vlrSalFamilia);
                    vlrSalFamilia = BigDecimal.ZERO;
                } else {
                    vlrSalFamilia = vlrSalFamilia.subtract(vlrOutros);
                    vlrOutros = BigDecimal.ZERO;
                }
            }

            vlrsGPS.put("VLR_SAL_FAMILIA", vlrSalFamilia);
            vlrsGPS.put("CUR_COMPENSA_EMP", curCompensaEmp);
            vlrsGPS.put("CUR_VLR_CRED_UTILIZADO", curVlrCredUtilizado);
            vlrsGPS.put("VLR_OUTROS", vlrOutros);
        }

        return vlrsGPS;
    }

    /**
     * Same offset for maternity pay from NATALIDADE: amount 50 and others 20 against 100 of
     * maternity pay leave 30 unabsorbed, which can become an FPAS balance.
     */
    private HashMap<String, BigDecimal> manipulaSalMaternidade(HashMap<String, BigDecimal> vlrsGPS) throws Exception {
        BigDecimal vlrSalMaternidade = vlrsGPS.get("VLR_SAL_MATERNIDADE");
        BigDecimal curCompensaEmp = vlrsGPS.get("CUR_COMPENSA_EMP");
        BigDecimal curVlrCredUtilizado = vlrsGPS.get("CUR_VLR_CRED_UTILIZADO");
        BigDecimal vlrOutros = vlrsGPS.get("VLR_OUTROS");

        if (rsVarsDinamicas.getBigDecimal("NATALIDADE").compareTo(BigDecimal.ZERO) > 0 &&
                (curCompensaEmp.compareTo(BigDecimal.ZERO) > 0 || vlrOutros.compareTo(BigDecimal.ZERO) > 0)) {
            vlrSalMaternidade = rsVarsDinamicas.getBigDecimal("NATALIDADE");

            if (curCompensaEmp.compareTo(vlrSalMaternidade) >= 0) {
                curCompensaEmp = curCompensaEmp.subtract(vlrSalMaternidade);
                curVlrCredUtilizado = curVlrCredUtilizado.add(vlrSalMaternidade);
                vlrSalMaternidade = BigDecimal.ZERO;
            } else {
                vlrSalMaternidade = vlrSalMaternidade.subtract(curCompensaEmp);
                curVlrCredUtilizado = curVlrCredUtilizado.add(curCompensaEmp);
                curCompensaEmp = BigDecimal.ZERO;

                // VLR_OUTROS MAIOR QUE O VALOR SALARIO MATERNIDADE?
                if (vlrOutros.compareTo(vlrSalMaternidade) > 0) {
                    vlrOutros = vlrOutros.subtract(vlrSalMaternidade);
                    vlrSalMaternidade = BigDecimal.ZERO;
                } else {
                    vlrSalMaternidade = vlrSalMaternidade.subtract(vlrOutros);
                    vlrOutros = BigDecimal.ZERO;
                }
            }

            vlrsGPS.put("VLR_SAL_MATERNIDADE", vlrSalMaternidade);
            vlrsGPS.put("CUR_COMPENSA_EMP", curCompensaEmp);
            vlrsGPS.put("CUR_VLR_CRED_UTILIZADO", curVlrCredUtilizado);
            vlrsGPS.put("VLR_OUTROS", vlrOutros);
        }

        return vlrsGPS;
    }

    /**
     * Walks the credits of the given ORDEM, stopping once the amount to compensate and the
     * other-entities amount are both zero. A credit smaller than the amount is used in full:
     * amount 300 with credit 100 leaves 200. A larger credit takes the rest, and the
     * other-entities amount covers its remainder when larger; every positive partner amount is
     * written to that movement through alterarValorCompensacao.
     */
    private HashMap<String, BigDecimal> manipulaCompensacoes(JdbcWrapper jdbc, int ordem, Timestamp datRef, HashMap<String, BigDecimal> vlrsGPS) throws Exception {
        BigDecimal curCompensaEmp = vlrsGPS.get("CUR_COMPENSA_EMP");
        BigDecimal curVlrCredUtilizado = vlrsGPS.get("CUR_VLR_CRED_UTILIZADO");
        BigDecimal vlrOutros = vlrsGPS.get("VLR_OUTROS");
        BigDecimal curCompensaParceiro = vlrsGPS.get("CUR_COMPENSA_PARCEIRO");
        BigDecimal curVlrCompensado = vlrsGPS.get("CUR_VLR_COMPENSADO");

        // CASO O VALOR COMPENSADO PARA ESSA EMPRESA SEJA MAIOR QUE 0, VAMOS
        // EXECUTAR A MANIPULAÇÃO DOS CRÉDITOS
        if (curCompensaEmp.compareTo(BigDecimal.ZERO) > 0) {
            if (!rsCliRetencao.isBeforeFirst()) {
                rsCliRetencao.beforeFirst();
            }
            while (rsCliRetencao.next() && (curCompensaEmp.compareTo(BigDecimal.ZERO) > 0 || vlrOutros.compareTo(BigDecimal.ZERO) > 0)) {

                if (BigDecimal.valueOf(ordem).compareTo(rsCliRetencao.getBigDecimal("ORDEM")) == 0) {
                    curCompensaParceiro = (rsCliRetencao.getBigDecimal("VLRCREDITO"));

                    if (curCompensaEmp.compareTo(curCompensaParceiro) > 0) {
                        curCompensaEmp = curCompensaEmp.subtract(curCompensaParceiro);
                        curVlrCredUtilizado = curVlrCredUtilizado.add(curCompensaParceiro);
                    } else {
                        curCompensaParceiro = curCompensaEmp;
                        curVlrCredUtilizado = curVlrCredUtilizado.add(curCompensaEmp);

                        if (vlrOutros.compareTo((rsCliRetencao.getBigDecimal("VLRCREDITO")).subtract(curCompensaEmp)) > 0) {
                            vlrOutros = vlrOutros.subtract((rsCliRetencao.getBigDecimal("VLRCREDITO")).subtract(curCompensaEmp));
                            curCompensaParceiro = rsCliRetencao.getBigDecimal("VLRCREDITO");
                        } else {
                            curCompensaParceiro = curCompensaParceiro.add(vlrOutros);
                            vlrOutros = BigDecimal.ZERO;
                        }

                        curCompensaEmp = BigDecimal.ZERO;
                    }

                    if (curCompensaParceiro.compareTo(BigDecimal.ZERO) > 0) {
                        curVlrCompensado = curVlrCompensado.add(curCompensaParceiro);

                        BigDecimal nuCompensacao = rsCliRetencao.getBigDecimal("NUCOMPENSACAO");
                        BigDecimal sequencia = rsCliRetencao.getBigDecimal("SEQUENCIA");
                        final Timestamp datCompensacao = rsCliRetencao.getTimestamp("DTCOMPENSACAO");

                        // ALTERO O VALOR COMPENSADO
                        this.alterarValorCompensacao(jdbc, nuCompensacao, sequencia, datCompensacao, datRef, curCompensaParceiro, params.tipFolhaGps);
                    }
                }
            }

            vlrsGPS.put("CUR_COMPENSA_EMP", curCompensaEmp);
            vlrsGPS.put("CUR_VLR_CRED_UTILIZADO", curVlrCredUtilizado);
            vlrsGPS.put("VLR_OUTROS", vlrOutros);
            vlrsGPS.put("CUR_COMPENSA_PARCEIRO", curCompensaParceiro);
            vlrsGPS.put("CUR_VLR_COMPENSADO", curVlrCompensado);
        }

        return vlrsGPS;
    }

    /**
     * Starts every working amount of the compensation steps at zero; the map passed in is ignored
     * and a new one returned.
     */
    private HashMap<String, BigDecimal> inicializaMapVlrsGPS(HashMap<String, BigDecimal> mapVlrsGPS) {
        mapVlrsGPS = new HashMap<String, BigDecimal>();
        mapVlrsGPS.put("CUR_CREDITO", BigDecimal.ZERO);
        mapVlrsGPS.put("CUR_COMPENSA_EMP", BigDecimal.ZERO);
        mapVlrsGPS.put("CUR_VLR_CRED_UTILIZADO", BigDecimal.ZERO);
        mapVlrsGPS.put("CUR_COMPENSA_PARCEIRO", BigDecimal.ZERO);
        mapVlrsGPS.put("VLR_OUTROS", BigDecimal.ZERO);
        mapVlrsGPS.put("VLR_SAL_FAMILIA", BigDecimal.ZERO);
        mapVlrsGPS.put("VLR_SAL_MATERNIDADE", BigDecimal.ZERO);
        mapVlrsGPS.put("CUR_VLR_COMPENSADO", BigDecimal.ZERO);

        return mapVlrsGPS;
    }
}

package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.sql.rowset.CachedRowSet;

/*
 * Declares the shared constants, SQL fragments, query handles, flags and state used when
 * building a GPS tax guide, and the constructor that prepares the payroll context and
 * formula interpreter.
 */
public class ProcessadorGuiaGPS {

	private static final String sqlBase     = "sql/guias/gps/";
	/**
	 * For a folha with TIPFOLHA 'C', the start date is taken from the same employee's 'R' row in
	 * TFPBAS rather than from :REFERENCIA.
	 */
	private final String strDataIniTomador  = "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :REFERENCIA ELSE(SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END";
	/**
	 * For TIPFOLHA 'C', the end date is the last day of the 'R' reference month: plus one month,
	 * minus one day, so a reference of 01/03 gives 31/03.
	 */
	private final String strDataFimTomador  = "CASE WHEN FOL.TIPFOLHA <> 'C' THEN :DATFIM ELSE (SELECT SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1) FROM TFPBAS WHERE CODEMP = FOL.CODEMP AND CODFUNC = FOL.CODFUNC AND TIPFOLHA = 'R') END";
	/**
	 * Rounds the department code down to a multiple of :DIVMULT, falling back to the employee's
	 * department when HFU has none; with :DIVMULT 100, code 1234 groups as 1200.
	 */
	private final String strDepto           = " truncvalue(nullvalue(HFU.CODDEP, FUN.CODDEP) / :DIVMULT, 0) * :DIVMULT ";
	/**
	 * SimpleDateFormat is not thread-safe, so this per-instance formatter must not be shared
	 * across threads.
	 */
	private final SimpleDateFormat sdf      = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	private static final int cRETENCAO         = 1;
	private static final int cSALFAMILIA       = 2;
	private static final int cSALMATERNIDADE   = 3;
	private static final int cCOMPENSACAO      = 4;
	private static final int cCOMPENSACAONF    = 5;
	/**
	 * Each digit is one of the codes above, giving the default compensation order: 4, 5, 2, 3, 1.
	 */
	private static final String cORDEMCOMPPADRAO = "45231";

	private ContextoFolha ctxFolha;
	private FormulaInterpreterFolha formulaInterpreterFolha;
	private Map<Integer, String> formulasList;

	private JsonArray fields;
	private JsonObject info;
	private GuiaParams params;

	private Timestamp dtIni = null;
	private Timestamp dtFim = null;

	private String codEmpList = "";
	private String codDepList = "";
	private String codTomList = "";

	private String funcsFolCondition = "";
	private String funcsBasCondition = "";

	/**
	 * "(-1)" keeps an IN clause valid when no events are configured, matching no rows instead of
	 * producing empty parentheses.
	 */
	private String strEventosContribInd = "(-1)";
	private String strEventosSESTSENAT  = "(-1)";
	private String strEventosProlabore  = "(-1)";
	private String strEventoBaseRateio  = "(-1)";
	private String strBasIap            = "(-1)";

	private String regFiscal      = ""; //Código do regime fiscal utilizado na folha.
	private String excecaoRegFis  = "";
	private String tipoFolNFR     = "";

	private NativeSql      queCampos   = null;
	private ResultSet      rsCampos    = null;
	private NativeSql      queSomas    = null;
	private String         queSomasQuery = "";

	private NativeSql      queVlrINSS  = null;
	private NativeSql      queSomaRAT  = null;

	private NativeSql      queProcessoINSS = null;
	private NativeSql      queINSSCab  = null;
	private ResultSet      rsINSSCab   = null;
	private NativeSql      queINSSFin  = null;
	private ResultSet      rsINSSFin   = null;

	private NativeSql      queLotacao      = null;

	private NativeSql      queEmpresa      = null;
	private ResultSet      rsEmpresa       = null;
	private NativeSql      queDepartamento = null;

	private NativeSql      queBaseFin  = null;

	private NativeSql      queSENAT         = null;
	private NativeSql      queContribuintes = null;

	private NativeSql	   queEmpDeducoes   = null;
	private ResultSet 	   rsEmpDeducoes    = null;

	private NativeSql sqlVarsDinamicas      = null;
	private CachedRowSetImpl rsVarsDinamicas = null;

	private NativeSql queIndividuais = null;
	private CachedRowSetImpl rsIndividuais = null;

	private NativeSql queSESTSENAT = null;
	private CachedRowSetImpl rsSESTSENAT = null;

	private NativeSql cliRetencao      = null;
	private CachedRowSetImpl rsCliRetencao      = null;

	private NativeSql sqlRegFiscal = null;
	private CachedRowSet rsRegFiscalCached = null;

	/*
	 * Variáveis de Controle
	 */
	boolean booEmpresa          = false;
	boolean booDepto            = false;
	boolean booTomador          = false;
	boolean booDecimoTerceiro   = false;
	boolean booComplementar     = false;
	boolean booRetencaoDecTerc  = false;
	boolean booEhReceitaBruta   = false;
	boolean booSemFerias        = false;
	boolean booTruncaInss       = false;
	boolean booRegFisEmpresa    = false;
	boolean booINSSRetido       = false;
	boolean booRetencaoCab      = false;
	boolean booRetencaoFin      = false;
	boolean booRetencaoDig      = false;
	boolean booManejo           = false;
	boolean temProcesso         = false;
	boolean booCompensaCampo09  = false;
	boolean temNextEmp          = false;
	/**
	 * Stays null until a fiscal regime is resolved, so callers must check before using it.
	 */
	BigDecimal codRegFis	    = null;

	/**
	 * Numeric factors start at zero, so they add nothing until loaded.
	 */
	BigDecimal fatorFAP         = BigDecimal.ZERO;
	BigDecimal taxaGRPS         = BigDecimal.ZERO;
	BigDecimal salMinVigente	= BigDecimal.ZERO;

	private String uuidTFPRESTMP;
	public ProcessadorGuiaGPS() {
		this.ctxFolha = new ContextoFolha();
		// The context is made current before the interpreter is obtained, since the interpreter is
		// taken from it.
		this.ctxFolha.makeCurrent();
		this.formulasList = new HashMap<Integer, String>();
		this.formulaInterpreterFolha = this.ctxFolha.getFormulaInterpreterFolha(false);
		// Exposes BibliotecaFolha's static methods to the formulas this interpreter evaluates.
		this.formulaInterpreterFolha.addStaticMethods(BibliotecaFolha.class);
		// Starts empty rather than null, so individual data can be appended without a check.
		this.dadosIndividuais = new JsonArray();

	}
	public void setUuidTFPRESTMP(String uuidTFPRESTMP) {
		this.uuidTFPRESTMP = uuidTFPRESTMP;
	}
	JsonArray dadosIndividuais;
	
}

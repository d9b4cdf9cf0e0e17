/*
 * Holds one error or warning raised by the payroll calculation engine, keyed by company, employee,
 * reference month and payroll type, and is itself a throwable Exception whose message is the
 * problem text. The full constructor and the setters reject nulls, empty text, error types outside
 * 0 to 3, dismiss values other than N or S, and reference dates not on day 1, reporting each
 * through SKError. log() writes the record to LOGFOLHA on a new thread and skips the insert when a
 * matching row already exists. toJson and fromJson convert the record to and from a JsonObject
 * using the shared date format.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Essa classe é responsável por conter as informações relativas aos erros/avisos 
 * do motor de cálculo. 
 */
public class FolhaExceptionData extends Exception {
	/* Tipos de erro/aviso */
	public static final int ERRO_IND = 0;
	/**
	 * The four type codes 0 to 3 are the only values the constructor and setErrorType accept; 0
	 * and 1 are errors, 2 and 3 are warnings.
	 */
	public static final int ERRO_GEN = 1;
	public static final int AVISO_IND = 2;
	public static final int AVISO_GEN = 3;

	/**
	 * Shared by toJson and fromJson through the static methods. SimpleDateFormat is not thread
	 * safe, so every use synchronizes on it.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

	/** FOLHA */
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	/**
	 * Once set through setReferencia, this is always day 1 of a month; toJson calls getTime on it,
	 * so it must be set before serializing.
	 */
	private Timestamp referencia;
	private String tipFolha;
	
	/** ERROSAVISOS */
	private String problem;
	private int error_code;
	private int error_type;
	private String sTrace;
	/**
	 * Only "N" or "S" pass validation, and isDismissed is true only for "S".
	 */
	private String dismiss;
	
	
	private BigDecimal codana;
	private JsonObject params;
	/**
	 * fromJson sets this to "S" when the key is missing or JSON null.
	 */
	private String tabelaTeste;


	/**
	 * Only the exact value "S" gives true; null, empty or any other text gives false.
	 */
	public boolean isTabelaTeste() {
		if(tabelaTeste != null && !tabelaTeste.isEmpty())
			return tabelaTeste.equals("S");
		else
			return false;
	}

	public String getTabelaTeste() {
		return tabelaTeste;
	}

	public void setTabelaTeste(String tabelaTeste) {
		this.tabelaTeste = tabelaTeste;
	}


	/**
	 * Cria instancia nula da classe. Para instancia-la eh necessario utilizar
	 * a forma parametrizada do construtor.
	 * Utilizar em conjunto com método 'fromJson'
	 */
	public FolhaExceptionData() {
		// Starting dismiss at "N" lets isDismissed, which calls equals on the field, work on a
		// blank instance before setDismiss runs.
		dismiss = "N";
	}

	/**
	 * Cria instancia pra representar o erro com os dados providenciados.
	 * 
	 * @param codEmp
	 *            CODEMP do erro ocorrido, obrigatorio
	 * @param codFunc
	 *            CODFUNC do erro ocorrido, obrigatorio
	 * @param problem
	 *            String em texto do problema descrito. Obrigatorio
	 * @param error_code
	 *            Codigo que identifica o problema
	 * @param error_type
	 *            Inteiro que estabelece um grupo para o erro, obrigatorio
	 * @param sTrace
	 *            StackTrace representando String, opcional
	 * @param dimiss
	 * 			  String. Informar N para Não Permitir Disgnosticar Alerta.
	 * @param codana
	 *            BigDecimal do código da analise de vinculação, opcional
	 * @throws IllegalArgumentException
	 *             Exceção lançada caso entrada de dados invalida
	 */
	public FolhaExceptionData(BigDecimal codEmp, BigDecimal codFunc,
			String problem, int error_code, int error_type, String sTrace, String dimiss, BigDecimal codana) {
		// Every check here throws the IllegalArgumentException returned by SKError.registry under
		// the same code, PES_E00051, so the code alone does not show which argument failed.
		// referencia and tipFolha are not taken by this constructor and stay null until their
		// setters run.
		if (codEmp != null) {
			this.codEmp = codEmp;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00051", new IllegalArgumentException());
		}

		if (codFunc != null) {
			this.codFunc = codFunc;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00051", new IllegalArgumentException());
		}

		if (problem != null && !problem.isEmpty()) {
			this.problem = problem;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00051", new IllegalArgumentException());
		}

		this.error_code = error_code;

		if (error_type >= 0 && error_type <= 3) {
			this.error_type = error_type;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00051", new IllegalArgumentException());
		}

		this.sTrace = sTrace;

		if (dimiss != null && (dimiss.equals("N") || dimiss.equals("S"))) {
			this.dismiss = dimiss;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00051", new IllegalArgumentException());
		}

	}

	public void setErrorType(int error_type) {
		if (error_type >= 0 && error_type <= 3) {
			this.error_type = error_type;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00052", new IllegalArgumentException());
		}
	}

	public void setReferencia(Timestamp ref) {
		if (ref != null) {
			// A timestamp on day 15 is rejected with PES_E00787 and a message showing it as
			// dd/MM/yyyy. The null check above runs first, so getDay never receives null.
			if (TimeUtils.getDay(ref) != 1) 
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00787", new IllegalArgumentException("Não é permitida data de referência na folha com dia diferente de 01.\nTentativa de definir data como: " + new SimpleDateFormat("dd/MM/yyyy").format(ref)));
			referencia = ref;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00053", new IllegalArgumentException());
		}
	}

	public void setTipFolha(String tip) {
		if (tip != null && !tip.isEmpty()) {
			tipFolha = tip;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00054", new IllegalArgumentException());
		}
	}

	public void setSTrace(String trace) {
		this.sTrace = trace;
	}

	public void setCodEmp(BigDecimal codEmp) {
		if (codEmp != null) {
			this.codEmp = codEmp;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00055", new IllegalArgumentException());
		}
	}

	public void setCodFunc(BigDecimal codFunc) {
		if (codFunc != null) {
			this.codFunc = codFunc;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00056", new IllegalArgumentException());
		}
	}

	public void setProblem(String problem) {
		if (problem != null && !problem.isEmpty()) {
			this.problem = problem;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00057", new IllegalArgumentException());
		}
	}

	public void setErrorCode(int error_code) {
		this.error_code = error_code;
	}

	public void setDismiss(String dismiss) {
		if (dismiss != null && (dismiss.equals("N") || dismiss.equals("S"))) {
			this.dismiss = dismiss;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,"PES_E00058", new IllegalArgumentException());
		}
	}

	public void setCodana(BigDecimal codana) {
		this.codana = codana;
	}

	public Timestamp getReferencia() {
		return referencia;
	}

	public String getTipFolha() {
		return tipFolha;
	}

	public String getSTrace() {
		return sTrace;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public String getProblem() {
		return problem;
	}

	public int getErrorCode() {
		return error_code;
	}

	public int getErrorType() {
		return error_type;
	}

	public String getDismiss() {
		return dismiss;
	}

	public boolean isDismissed() {
		return dismiss.equals("S");
	}

	public BigDecimal getCodana() {
		return codana;
	}

	public void setParams(JsonObject params) {
		this.params = params;
	}

	public JsonObject getParams() {
		return params;
	}

	/**
	 * Método utilizado para logar informação em LOGFOLHA.
	 * A gravação é feita em uma thread separada.
	 */
	public void log() {
		// The work runs on a new thread that is never joined, so log returns before the row is
		// written and any failure is only printed, never thrown to the caller. The thread opens
		// its own JapeSession and JDBC session, and the finally block closes both.
		Runnable run = new Runnable() {

			@Override
			public void run() {
				JapeSession.SessionHandle hnd = null;
				JdbcWrapper jdbc = null;
				NativeSql sql = null;
				NativeSql sqlTeste = null;
				ResultSet rsTeste = null;

				try {
					hnd = JapeSession.open();
					EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfEntityFacade.getJdbcWrapper();

					JdbcWrapperFolha.openSession(jdbc);

					// TABELATESTE is "S" only when the FPTABELASTESTE parameter comes back as
					// Boolean.TRUE. This value, not the tabelaTeste field, is used both in the
					// lookup and in the insert.
					String teste = FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE
							? "S"
							: "N";

					// Verificar se o erro a ser logado em LOGFOLHA já não esta dentro da tabela evitando repetir LOG
					sqlTeste = new NativeSql(jdbc);
					sqlTeste.appendSql("SELECT 1 FROM LOGFOLHA WHERE REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODERRO = :CODERRO AND TIPERRO = :TIPERRO AND TABELATESTE = :TABELATESTE");
					sqlTeste.setNamedParameter("REFERENCIA", FolhaExceptionData.this.referencia);
					sqlTeste.setNamedParameter("TIPFOLHA", FolhaExceptionData.this.tipFolha);
					sqlTeste.setNamedParameter("CODEMP", FolhaExceptionData.this.codEmp);
					// CODFUNC is bound to -1 in both the lookup and the insert. The duplicate
					// check therefore matches on company, month, payroll type, error code, error
					// type and test flag, whatever codFunc holds.
					sqlTeste.setNamedParameter("CODFUNC", -1);
					sqlTeste.setNamedParameter("CODERRO", FolhaExceptionData.this.error_code);
					sqlTeste.setNamedParameter("TIPERRO", FolhaExceptionData.this.error_type);
					sqlTeste.setNamedParameter("TABELATESTE", teste);
					rsTeste = sqlTeste.executeQuery();

					// A matching row ends the run without an insert; the finally block still
					// releases the statements and sessions.
					if(rsTeste.next()){
						return;
					}

					sql = new NativeSql(jdbc);
					sql.setReuseStatements(true);
					sql.appendSql("INSERT INTO LOGFOLHA (DTHR,REFERENCIA,TIPFOLHA,CODEMP,CODFUNC,PROBLEMA, CODERRO, TIPERRO, STRACE, DISMISS, CODANA, TABELATESTE) ");
					sql.appendSql("VALUES (:DTHR,:REFERENCIA,:TIPFOLHA,:CODEMP, :CODFUNC,");
					sql.appendSql(":PROBLEMA, :CODERRO, :TIPERRO, :STRACE, :DISMISS, :CODANA, :TABELATESTE)");

					// DTHR records when the background thread runs, not when the record was built.
					sql.setNamedParameter("DTHR", new Timestamp(System.currentTimeMillis()));
					sql.setNamedParameter("CODEMP", FolhaExceptionData.this.codEmp);
					sql.setNamedParameter("CODFUNC", -1); // ERRO GENÉRICO
					sql.setNamedParameter("CODERRO", FolhaExceptionData.this.error_code);
					sql.setNamedParameter("PROBLEMA", FolhaExceptionData.this.problem);
					sql.setNamedParameter("REFERENCIA", FolhaExceptionData.this.referencia);
					sql.setNamedParameter("TIPFOLHA", FolhaExceptionData.this.tipFolha);
					sql.setNamedParameter("TIPERRO", FolhaExceptionData.this.error_type);
					sql.setNamedParameter("CODANA", FolhaExceptionData.this.codana);
					sql.setNamedParameter("DISMISS", FolhaExceptionData.this.dismiss);
					sql.setNamedParameter("STRACE", FolhaExceptionData.this.sTrace);
					sql.setNamedParameter("TABELATESTE", teste);
					sql.executeUpdate();
					

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// Either statement may still be null if an earlier step threw, hence the
					// checks. Statements are released first, then the result set is closed, and
					// the sessions are closed last.
					if (sqlTeste != null) {
						NativeSql.releaseResources(sqlTeste);
					}
					if (sql != null) {
						NativeSql.releaseResources(sql);
						sql = null;
					}
					if(rsTeste != null){
						try {
							rsTeste.close();
						} catch (SQLException e) {
							e.printStackTrace();
						}
						rsTeste = null;
					}					
					JdbcWrapper.closeSession(jdbc);
					JapeSession.close(hnd);
				}

			}
		};
		Thread thread = new Thread(run);
		thread.start();

	}
	
	/**
	 * The keys are lower case and match the ones fromJson reads. Numeric fields stay JSON numbers,
	 * and a null codana, strace, tabelaTeste or params is written as JSON null.
	 */
	public JsonObject toJson(){
		JsonObject aux = new JsonObject();
		aux.addProperty("codemp", this.codEmp);
		aux.addProperty("codfunc", this.codFunc);
		aux.addProperty("coderro", this.error_code);
		aux.addProperty("problema", this.problem);
		synchronized (sdf) {
			aux.addProperty("referencia", sdf.format(new Date(this.referencia.getTime())));
		}
		aux.addProperty("tipfolha", this.tipFolha);
		aux.addProperty("tiperro", this.error_type);
		aux.addProperty("strace", this.sTrace);
		aux.addProperty("dismiss", this.dismiss);
		aux.addProperty("codana", this.codana);
		aux.addProperty("tabelaTeste", this.tabelaTeste);
		aux.add("params", this.params);
		return aux;
	}
	
	/**
	 * Builds a blank instance and fills it through the validating setters, so invalid values raise
	 * the same IllegalArgumentExceptions as direct calls. The dismiss value read from the JSON
	 * replaces the constructor's "N".
	 */
	public static FolhaExceptionData fromJson(JsonObject input) throws ParseException{
		FolhaExceptionData aux = new FolhaExceptionData();
		aux.setCodEmp(input.getAsJsonPrimitive("codemp").getAsBigDecimal());
		aux.setCodFunc(input.getAsJsonPrimitive("codfunc").getAsBigDecimal());
		aux.setErrorCode(input.getAsJsonPrimitive("coderro").getAsInt());
		aux.setErrorType(input.getAsJsonPrimitive("tiperro").getAsInt());
		aux.setProblem(input.getAsJsonPrimitive("problema").getAsString());
		Date date;
		synchronized (sdf) {
			date = sdf.parse(input.getAsJsonPrimitive("referencia").getAsString());
		}
		// The parsed date goes through setReferencia, so a serialized reference that is not on day
		// 1 is rejected here.
		aux.setReferencia(new Timestamp(date.getTime()));
		// A missing or JSON null strace leaves the optional trace null.
		aux.setSTrace(input.get("strace") != null && !input.get("strace").isJsonNull()
				? input.getAsJsonPrimitive("strace").getAsString()
				: null);
		aux.setTipFolha(input.getAsJsonPrimitive("tipfolha").getAsString());
		aux.setDismiss(input.getAsJsonPrimitive("dismiss").getAsString());
		
		// A JSON null codana leaves the field null.
		if(!input.get("codana").isJsonNull()){
			aux.setCodana(input.getAsJsonPrimitive("codana").getAsBigDecimal());
		}
		
		if(input.get("params") != null && !input.get("params").isJsonNull()) {
			aux.setParams(input.getAsJsonObject("params"));
		} else {
			aux.setParams(null);
		}
		
		if(input.get("tabelaTeste") != null && !input.get("tabelaTeste").isJsonNull()){
			aux.setTabelaTeste(input.getAsJsonPrimitive("tabelaTeste").getAsString());
		} else {
			// With this default, isTabelaTeste returns true for the result, whereas a fresh
			// instance with a null field returns false.
			aux.setTabelaTeste("S");
		}
		
		return aux;
	}

	@Override
	public String getMessage() {
		// Returning problem makes the catalogued text set by the constructor or setProblem the
		// message of the thrown exception. On a blank instance it stays null until setProblem
		// runs.
		return problem;
	}
}

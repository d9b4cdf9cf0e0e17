/*
 * Carries the outcome of writing one NUFIN value and a numeric status back onto the rows found by
 * employee, company, reference date and sheet type. A caller fills the keys with SetPKs and any
 * options (guide type, advance-movement info, pension event list, event list, IRRF flag), then
 * calls finalizaIntegracao. That call routes to updateTFPMOV, updateTFPFOL or setStatus(5), and
 * then to updateTGFNUM. Failures inside those paths go through setException, which marks the
 * object failed and fills message, jsonMessage and errorCode before the exception is rethrown;
 * getErrorJson exposes that record.
 */
package br.com.meldaria.pes.model.rateio;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.SystemProperties;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaDomain;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaSuplementar;
import br.com.meldaria.pes.model.folha.exceptions.FolhaNotFoundException;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.rateio.exceptions.FuncSemEventoException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IntegrationFINResult {

	private BigDecimal codFunc;
	private BigDecimal codEmp;
	private BigDecimal seqFolha;
	private BigDecimal nufin;
	private Timestamp dtRef;
	private String tipFolha;
	/**
	 * Empty by default; in setStatus's last branch that means the NUFIN column itself is written.
	 */
	private String tipoGuia = "";
	private boolean success = true;
	private String message;
	private String jsonMessage;
	/**
	 * Stays -1 until setErrorCode runs; then it is 1 for FuncSemEventoException and 0 for any
	 * other exception.
	 */
	private int errorCode = -1;
	private List<RateioData> rateios;
	private double percentage;
	private boolean adiantaMov;
	/**
	 * Used by updateTFPMOV as a SEQUENCIA filter; -1 drops the filter, and the int default 0
	 * applies if setAdiantamentoMovInfo is never called.
	 */
	private int sequencia;
	private List<EventoPensaoResult> eventoPensaoResultList;
	/**
	 * Selects the updateTFPFOL path in finalizaIntegracao; a non-empty pension event list also
	 * switches it on.
	 */
	private boolean integracaoPorEvento = false;
	/**
	 * Spliced as literal text into an IN (...) clause by updateTFPFOL, so it must already be a
	 * comma-separated list of event codes.
	 */
	private String listaEventos;
	private boolean lancaNufinIRRF = false;

	/**
	 * Sets status 5, the same value finalizaIntegracao writes on its default path.
	 */
	public void updateTFPBAS() throws Exception {
		setStatus(5);
	}

	public void marcaProntaFechamento() throws Exception {
		setStatus(6);
	}

	/**
	 * Runs its body through JapeSession.execWithAutonomousTX with a connection opened just for
	 * that body, not one held by the caller. The branch is picked by tipFolha first and tipoGuia
	 * second.
	 */
	public void setStatus(final int status) throws Exception {
		JapeSession.SessionHandle hnd = null;
		try {
			hnd = JapeSession.open();
			JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
				public Object run() throws Exception {
					JdbcWrapper jdbc = null;
					try {
						jdbc = DBUtils.openConnection();

						BaseFolhaDomain bas = null;
						BaseFolhaSuplementar bsu = null;
						
						// Any tipFolha that is a substring of "SMIT", such as "S" or "M", goes to
						// the supplementary table, keyed also by seqFolha; a null tipFolha makes
						// contains throw. This check runs before the GPS one, so a GPS guide on
						// such a sheet still takes this branch.
						if ("SMIT".contains(tipFolha)) {
							bsu = BaseFolhaSuplementar.findByPK(jdbc, dtRef, codEmp, codFunc, "N", seqFolha);
							if (bsu == null) {
								throw (FolhaNotFoundException) SKError.registry(TSLevel.ERROR, "PES_E01545", new FolhaNotFoundException());
							}
							bsu.setNUFIN(nufin);
							bsu.setSTATUS(BigDecimal.valueOf(status));
							bsu.saveOrUpdate(jdbc);
						} else if ("GPS".equals(tipoGuia)) {
							String tipFolhaGps = "";
							if ("D".equals(tipFolha)) {
								tipFolhaGps = "'D'";
							} else if ("O".equals(tipFolha)) {
								tipFolhaGps = "'O'";
							} else {
								// When parameter FPGPSSEMFERIAS is "S", the types F, 1 and 2 are
								// left out: tipFolha "N" then gives IN ('N','R','L','C') instead
								// of the seven-value list.
								if ("S".equals(FolhaUtils.getParameterByKey("FPGPSSEMFERIAS"))) {
									tipFolhaGps = "'N','R','L','C'";									
								} else {
									tipFolhaGps = "'N','R','L','C','F','1','2'";
								}
							}
							StringBuilder where = new StringBuilder();
							where.append("TIPFOLHA IN (" + tipFolhaGps + ") ");
							where.append("AND CODFUNC = :CODFUNC ");
							where.append("AND CODEMP = :CODEMP ");
							where.append("AND REFERENCIA = :REFERENCIA ");
							Map<String, Object> params = new HashMap<>();
							params.put("CODFUNC", codFunc);
							params.put("CODEMP", codEmp);
							params.put("REFERENCIA", dtRef);
							List<BaseFolhaDomain> folhas = BaseFolhaDomain.findByCriteria(jdbc, where.toString(), params);
							// An empty result is treated like a missing key and raises the same
							// registered error.
							if (folhas.size() == 0){
								throw (FolhaNotFoundException) SKError.registry(TSLevel.ERROR, "PES_E01545", new FolhaNotFoundException());
							}
							for (BaseFolhaDomain baseFolhaDomain : folhas) {
								baseFolhaDomain.setSTATUS(BigDecimal.valueOf(status));
								baseFolhaDomain.saveOrUpdate(jdbc);
							}
						} else {
							bas = BaseFolhaDomain.findByPK(jdbc, dtRef, codEmp, codFunc, tipFolha);
							if (bas == null) {
								throw (FolhaNotFoundException) SKError.registry(TSLevel.ERROR, "PES_E01545", new FolhaNotFoundException());
							}
							// The guide type picks the column that receives nufin. No guide type
							// writes NUFIN, FGTS or FGTS_INDIVIDUAL writes NUFINFGTS, and DARF
							// writes NUFINIRRF only when lancaNufinIRRF is true; any other type
							// changes only STATUS.
							if (StringUtils.isEmpty(tipoGuia)) {
								bas.setNUFIN(nufin);
							} else if ("FGTS".equals(tipoGuia) || "FGTS_INDIVIDUAL".equals(tipoGuia)) {
								bas.setNUFINFGTS(nufin);
							} else {
								if ("DARF".equals(tipoGuia) && lancaNufinIRRF) {
									bas.setNUFINIRRF(nufin);
								}
							}
							bas.setSTATUS(BigDecimal.valueOf(status));
							bas.saveOrUpdate(jdbc);
						}
					} catch (Exception ex) {
						// Logs the keys for diagnosis and records the failure on this object, then
						// rethrows so the body fails and the caller still sees the exception.
						System.err.println("[FolhaException] Versão atual: " + SystemProperties.asString("versao"));
						System.err.println("[CODEMP: " + codEmp + " | CODFUNC: " + codFunc + " | TIPFOLHA: " + tipFolha + " | DTREF: " + dtRef + " | SEQFOLHA: " + seqFolha + "]");
						ex.printStackTrace();
						setException(ex);
						throw ex;
					} finally {
						DBUtils.closeConnections(jdbc);
					}
					return null;
				}
			});
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(hnd);
		}
	}

	/**
	 * Advance movements take precedence over event-based integration. Only when neither applies is
	 * status 5 set through setStatus, which opens its own session and connection instead of using
	 * jdbc. updateTGFNUM then runs on jdbc once any of the three paths succeeds.
	 */
	public void finalizaIntegracao() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			if (adiantaMov) {
				updateTFPMOV(jdbc);
			} else if (integracaoPorEvento) {
				updateTFPFOL(jdbc);
			} else {
				setStatus(5);
			}
			
			updateTGFNUM(jdbc);
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
		}
	}
	
	public void updateTGFNUM(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			// Moves the TGFFIN numbering counter up to the highest NUFIN present so later inserts do
			// not reuse a number already taken; it never moves back below numbers already reserved.
			sql.appendSql("UPDATE TGFNUM SET ULTCOD = (SELECT MAX(NUFIN) FROM TGFFIN) WHERE ARQUIVO = 'TGFFIN'");
			sql.appendSql(" AND (ULTCOD IS NULL OR ULTCOD < (SELECT MAX(NUFIN) FROM TGFFIN))");
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	/**
	 * Sets nufin on the movement rows whose event codes are listed in parameter FPADSALARIAL; the
	 * parameter text is inserted verbatim into the IN clause, so it must be a comma-separated
	 * list.
	 */
	public void updateTFPMOV(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;

		try {
			String movList = String.valueOf(FolhaUtils.getParameterByKey("FPADSALARIAL"));

			sql = new NativeSql(jdbc);
			
			sql.appendSql("UPDATE TFPMOV SET NUFIN = :NUFIN ");
			sql.appendSql("WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA ");
			sql.appendSql("AND CODEVENTO IN (");
			sql.appendSql(movList);
			sql.appendSql(")");
			
			// -1 means every sequence; any other value, including the default 0, restricts the
			// update to that SEQUENCIA.
			if (sequencia != -1) {
				sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
				sql.setNamedParameter("SEQUENCIA", sequencia);
			}
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", dtRef);
			sql.setNamedParameter("NUFIN", nufin);	
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			// Recording the failure before rethrowing means isSuccess is false even if the caller
			// catches the exception.
			setException(e);
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	public void updateTFPFOL(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			boolean integraPensao = eventoPensaoResultList != null && !eventoPensaoResultList.isEmpty();

			sql = new NativeSql(jdbc);
			
			// Sends the same sheet types that setStatus treats as supplementary to TFPFSU, and
			// everything else to TFPFOL.
			String tabela = "SMIT".contains(tipFolha) ? "TFPFSU" : "TFPFOL";

			sql.appendSql("UPDATE " + tabela + " SET NUFIN=:NUFIN ");
			sql.appendSql("WHERE CODFUNC=:CODFUNC ");
			sql.appendSql("AND CODEMP=:CODEMP ");
			sql.appendSql("AND REFERENCIA= :REFERENCIA ");
			sql.appendSql("AND TIPFOLHA = :TIPFOLHA ");
			if ("SMIT".contains(tipFolha)) {
				sql.appendSql("AND SEQFOLHA=:SEQFOLHA ");
				sql.setNamedParameter("SEQFOLHA", seqFolha);
			}
			// With pension results each row is matched by its own event code and sequence; without
			// them the whole listaEventos set is matched at once.
			if (integraPensao) {
				sql.appendSql("AND CODEVENTO=:CODEVENTO AND SEQUENCIA=:SEQUENCIA ");
			} else {
				sql.appendSql("AND CODEVENTO IN (" + listaEventos + ")");
			}
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", dtRef);
			if (!integraPensao) {
				sql.setNamedParameter("NUFIN", nufin);
				sql.executeUpdate();
			} else {
				// The same statement is rebound and run once per item, each writing that item's
				// own NUFIN rather than this object's nufin, so two items update their rows with
				// two different values.
				for (EventoPensaoResult itemList : eventoPensaoResultList) {
					BigDecimal codEventoItem = itemList.getCodEvento();
					BigDecimal nufinItem = itemList.getNufin();
					BigDecimal sequenciaItem = itemList.getSequencia();

					sql.setNamedParameter("CODEVENTO", codEventoItem);
					sql.setNamedParameter("NUFIN", nufinItem);
					sql.setNamedParameter("SEQUENCIA", sequenciaItem);	
					
					sql.executeUpdate();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			setException(e);
			throw e;
		} finally {
			DBUtils.closeConnections(sql);
		}
	}

	/**
	 * Must run before any write method, since all of them bind these keys; seqFolha matters only
	 * for the supplementary sheet types.
	 */
	public void SetPKs(BigDecimal codFunc, BigDecimal codEmp, Timestamp dtRef, String tipFolha, BigDecimal nufin, BigDecimal seqFolha) {
		this.tipFolha = tipFolha;
		this.codFunc = codFunc;
		this.codEmp = codEmp;
		this.dtRef = dtRef;
		this.nufin = nufin;
		this.seqFolha = seqFolha;
	}

	public void setAdiantamentoMovInfo(boolean ehMov, int mov_seq) {
		adiantaMov = ehMov;
		sequencia = mov_seq;
	}
	

	/**
	 * The codFunc suffix goes only into message; jsonMessage keeps the plain text for
	 * getErrorJson.
	 */
	public IntegrationFINResult setFailure(String message) {
		this.success = false;
		this.message = message + (codFunc != null ? " | codFunc: " + codFunc.toString() : "");
		this.jsonMessage = message;
		return this;
	}

	/**
	 * Example: exception text "X", nufin 10 and codFunc 3 give message "X | NUFIN: 10 | codFunc:
	 * 3" and jsonMessage "X | NUFIN: 10". errorCode is set before success turns false.
	 */
	public IntegrationFINResult setException(Exception ex) {
		String message = ex.getMessage();
		
		if (nufin != null) {
			message += " | NUFIN: " + nufin.toString();
		}
		
		setErrorCode(ex);
		return setFailure(message);
	}

	public IntegrationFINResult setMessage(String message) {
		this.message = message;
		return this;
	}

	public String getMessage() {
		return this.message;
	}

	/**
	 * Calls toString on both keys, so SetPKs must have set codEmp and codFunc first.
	 */
	public String getBaseInfo() {
		return ("codEmp: " + this.codEmp.toString() + ", codFunc: " + this.codFunc.toString());
	}

	public boolean isSuccess() {
		return this.success;
	}

	public BigDecimal getCodFunc() {
		return this.codFunc;
	}

	public BigDecimal getCodEmp() {
		return this.codEmp;
	}

	public List<RateioData> getRateios() {
		return this.rateios;
	}

	public BigDecimal getNufin() {
		return this.nufin;
	}

	public Timestamp getDtRef() {
		return this.dtRef;
	}

	public String getTipFolha() {
		return this.tipFolha;
	}

	public int getErrorCode() {
		return this.errorCode;
	}

	public void setErrorCode(Exception ex){
		if(ex instanceof FuncSemEventoException){
			this.errorCode = 1;
		}else{
			this.errorCode = 0;
		}
	}

	public void setRateio(List<RateioData> rateios) {
		this.rateios = rateios;
	}

	/**
	 * jsonMessage is null and errorCode stays -1 until a failure is recorded.
	 */
	public JsonObject getErrorJson(){
		JsonObject json = new JsonObject();
		json.addProperty("message", this.jsonMessage);
		json.addProperty("errorCode", this.errorCode);
		json.addProperty("codEmp", this.getCodEmp());
		json.addProperty("codFunc", this.getCodFunc());
		return json;
	}

	public double getPercentage() {
		return this.percentage;
	}

	/**
	 * Division: value 25, total 200 gives 0.125; a zero total gives Infinity or NaN rather
	 * than an exception.
	 */
	public void setPercentage(double value, double total) {
		this.percentage = value / total;
	}

	public void setTipoGuia(String tipoGuia) {
		this.tipoGuia = tipoGuia;
	}

	/**
	 * A non-empty list also turns on event-based integration; a null or empty list leaves that
	 * flag as it was rather than clearing it.
	 */
	public void setEventoPensaoResultList(List<EventoPensaoResult> eventoPensaoResultList){
		this.eventoPensaoResultList = eventoPensaoResultList;
		if ((eventoPensaoResultList != null) && !eventoPensaoResultList.isEmpty()) {
			setIntegracaoPorEvento(true);
		}
	}

	public void setIntegracaoPorEvento(boolean integracaoPorEvento){
		this.integracaoPorEvento = integracaoPorEvento;
	}

	public void setListaEventos(String listaEventos) {
		this.listaEventos = listaEventos;
	}

	public boolean isLancaNufinIRRF() {
		return lancaNufinIRRF;
	}
	
	public void setLancaNufinIRRF(boolean lancaNufinIRRF) {
		this.lancaNufinIRRF = lancaNufinIRRF;
	}
}

/*
 * Exposes payroll audit services that record, list and delete audit rows for payroll sheets,
 * events and movements, and that post matching entries to a DP timeline. Every public service
 * method follows the same shape: open a JapeSession, take the JDBC wrapper from the DWF facade,
 * read the JSON request body, do the work, and write a JSON response object in finally on both the
 * success and the failure path. Writes go through the AuditoriaEvento, AuditoriaMovimento and
 * AuditoriaFolha model objects. Reads build native SQL over the AUDITTFPFOL, AUDITTFPMOV and
 * AUDITTFPBAS tables. Private helpers turn loose date strings into timestamps, blobs into data
 * URIs and sheet type codes into labels.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.auditoria.AuditoriaEvento;
import br.com.meldaria.pes.model.auditoria.AuditoriaFolha;
import br.com.meldaria.pes.model.auditoria.AuditoriaMovimento;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.AuditoriaAcumuladosHelper;
import br.com.meldaria.pes.model.helpers.AuditoriaFeriasHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.DP.DPManager;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * The context used by setRollbackOnly in every catch block is inherited from BaseSPBean and is
 * checked for null before each use.
 */
public class AuditoriaSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Returns the change history of one event or movement field, read by GetAuditoriaArray from
	 * the "params" object and wrapped under "retorno". The catch assigns the error object and
	 * returns, but the finally block still runs, so the sessions are closed and the response is
	 * set on both paths.
	 */
	public void getAuditorias(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Pairs with JdbcWrapper.closeSession in the finally block; the query below runs
			// inside this session.
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();

			result = FolhaReturnObject.createSuccessReturnObject("retorno",
					GetAuditoriaArray(JsonUtils.getJsonElement(requestBody, "params"), jdbc));
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar auditorias", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Persists one audit record per change in "eventos", choosing the model by "tipoAudit"
	 * ("event" or "mov"). It then flags the payroll base for recalculation and posts one timeline
	 * entry that links the newly created record IDs. newEvts collects those IDs in creation order.
	 */
	public void addAuditorias(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		List<BigDecimal> newEvts = new ArrayList<BigDecimal>();
		JsonObject result = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();

			final JsonArray auditList = JsonUtils.getJsonElement(requestBody, "eventos").getAsJsonArray();
			final JsonObject extra = JsonUtils.getJsonElement(requestBody, "extras").getAsJsonObject();
			final String tipo = JsonUtils.getString(requestBody, "tipoAudit");

			if (tipo.equals("event")) {
				for (int i = 0; i < auditList.size(); i++) {
					final JsonObject auditJSON = auditList.get(i).getAsJsonObject();
					if (auditJSON.has("tipo")) {
						// Type "A" writes one record with the isValor flag from "val". When both
						// "val" and "ind" are true, a second record is written with isValor false,
						// so one change yields two rows and two IDs.
						if ("A".equals(JsonUtils.getString(auditJSON, "tipo"))) {
							final boolean isValor = JsonUtils.getBoolean(auditJSON, "val");
							AuditoriaEvento audit = new AuditoriaEvento(extra, auditJSON, isValor);
							audit.persist(dwfFacade);
							newEvts.add(audit.getID());

							// Pauses one second after a persisted record, so records from one
							// request are written at least a second apart. The loop also pauses
							// once per entry, including entries that have no "tipo".
							Thread.sleep(1000);

							if (isValor && JsonUtils.getBoolean(auditJSON, "ind")) {
								audit = new AuditoriaEvento(extra, auditJSON, false);
								audit.persist(dwfFacade);
								newEvts.add(audit.getID());
							}
						} else if ("D".equals(JsonUtils.getString(auditJSON, "tipo"))) {
							// Type "D" uses the two-argument constructor. Its ID is not added to
							// newEvts, so the timeline entry does not link it.
							AuditoriaEvento audit = new AuditoriaEvento(extra, auditJSON);
							audit.persist(dwfFacade);
						}
					}
					Thread.sleep(1000);
				}
			} else if (tipo.equals("mov")) {
				for (int i = 0; i < auditList.size(); i++) {
					final JsonObject adlMov = auditList.get(i).getAsJsonObject();
					final String status = JsonUtils.getString(adlMov, "status");
					AuditoriaMovimento audit = null;
					// The status is lowercased before matching, so "Editado" and "EDITADO" both
					// match. Any other status writes nothing but still waits one second.
					if (status.toLowerCase().equals("editado")) {
						audit = new AuditoriaMovimento(extra, adlMov);
						audit.persist(dwfFacade);
						newEvts.add(audit.getID());
					} else if (status.toLowerCase().equals("adicionado")) {
						// Prints the current time to standard output; the stored record does not
						// depend on it.
						System.out.println(TimeUtils.getNow());
						audit = new AuditoriaMovimento(extra, adlMov);
						// An added movement can produce up to two rows: one with desc "Valor"
						// carrying "valor", and, after a one-second pause, one with desc "Indice"
						// carrying "indice". Each row is skipped when its field is null.
						String campo = JsonUtils.getString(adlMov, "valor");
						if (campo != null) {
							audit.desc = "Valor";
							audit.valor = campo;
							audit.persist(dwfFacade);
							newEvts.add(audit.getID());
						}

						Thread.sleep(1000);

						campo = JsonUtils.getString(adlMov, "indice");
						if (campo != null) {
							audit = new AuditoriaMovimento(extra, adlMov);
							audit.desc = "Indice";
							audit.valor = campo;
							audit.persist(dwfFacade);
							newEvts.add(audit.getID());
						}
					} else if (status.toLowerCase().equals("excluido")) {
						// A deleted movement keeps the removed content in vlrorig, with valor
						// cleared. The index is written first, then the value, each only when
						// present and non-empty.
						audit = new AuditoriaMovimento(extra, adlMov);
						final String val = JsonUtils.getString(adlMov, "valor");
						final String ind = JsonUtils.getString(adlMov, "indice");
						if (ind != null && !StringUtils.isEmpty(ind)) {
							audit.valor = null;
							audit.vlrorig = ind;
							audit.persist(dwfFacade);
							newEvts.add(audit.getID());
						}

						Thread.sleep(1000);

						if (val != null && !StringUtils.isEmpty(val)) {
							audit = new AuditoriaMovimento(extra, adlMov);
							audit.valor = null;
							audit.vlrorig = val;
							audit.persist(dwfFacade);
							newEvts.add(audit.getID());
						}
					}
					Thread.sleep(1000);
				}
			}

			// Runs for every tipo, even when the list is empty, so on success the payroll named by
			// "folha" is marked for recalculation.
			setRecalculaTFPBASE(JsonUtils.getJsonElement(requestBody, "folha").getAsJsonObject(), dwfFacade);

			// No timeline entry is posted for an empty list, because addEvtMovToDPTimeline builds
			// an IN list from the codes and would have nothing to put in it.
			if (auditList.size() > 0) {
				addEvtMovToDPTimeline(jdbc, tipo, auditList, extra, newEvts);
			}

			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao adicionar auditoria", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Writes one AuditoriaFolha from the "folha" keys and the "status" string. It then posts a
	 * timeline entry with the new record's ID and the user code taken from the audit object.
	 */
	public void addAuditoriaFolha(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultado = null;
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();

			final JsonObject chaves = JsonUtils.getJsonElement(requestBody, "folha").getAsJsonObject();
			final String status = JsonUtils.getString(requestBody, "status");

			AuditoriaFolha audit = new AuditoriaFolha(chaves, status);
			audit.persist(dwfFacade);

			// Runs after persist and takes the record ID and codusu from the persisted audit
			// object.
			addFolhaToDPTimeline(jdbc, chaves, status, audit.getID(), audit.codusu);

			resultado = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			resultado = FolhaReturnObject.createExceptionReturnObject("Falha ao Adicionar Auditoria Folha", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resultado);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Writes one AuditoriaFolha for each entry in "folhas", all sharing the same "status", and
	 * posts no timeline entry. Sheets whose TIPFOLHA is "M" or "I" are skipped; any other code is
	 * audited.
	 */
	public void addMultAuditoriasFolhas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultado = null;

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();

			// Reads "folhas" straight from the body. Gson returns null for a missing key, so the
			// getAsJsonArray call then fails and control passes to the catch.
			final JsonArray folhas = requestBody.get("folhas").getAsJsonArray();
			final String status = JsonUtils.getString(requestBody, "status");

			final List<BigDecimal> idFols = new ArrayList<>();

			for (int i = 0; i < folhas.size(); i++) {
				if (!folhas.get(i).getAsJsonObject().getAsJsonPrimitive("TIPFOLHA").getAsString().equals("M")
						&& !folhas.get(i).getAsJsonObject().getAsJsonPrimitive("TIPFOLHA").getAsString().equals("I")) {
					final JsonObject chaves = folhas.get(i).getAsJsonObject();
					AuditoriaFolha audit = new AuditoriaFolha(chaves, status);
					audit.persist(dwfFacade);
					idFols.add(audit.getID());
				}
			}

			resultado = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			resultado = FolhaReturnObject.createExceptionReturnObject("Falha ao Adicionar Multiplas Auditorias de Folha", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultado);
		}
	}

	/**
	 * Deletes the audit rows of one payroll sheet, identified by company, employee, sheet type and
	 * reference date. It removes from the base, sheet and movement audit entities, in that order.
	 * Each removal wraps its failure in a registered error with its own code, and a failure stops
	 * the removals that follow.
	 */
	public void excluiAuditoriasFolha(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = null;

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();

			final Payroll folha = Payroll.fromJson((JsonObject) requestBody.get("folha"));

			// A payroll whose status equals 1 is refused before any row is removed.
			// BigDecimal.equals also compares scale, so a status of 1.0 does not equal
			// BigDecimal.ONE.
			if (folha.getStatus() != null && folha.getStatus().equals(BigDecimal.ONE)) {
				throw (IllegalStateException) SKError
						.registry(TSLevel.ERROR,
								"PES_E00265",
								new IllegalStateException(
										"Auditoria de Folha de Refer\u00eancia Fechada n\u00e3o pode ser Exclu\u00ed\u00adda."));
			}

			// SQLException and other exceptions are registered under different codes. Both are
			// rethrown and reach the outer catch, which builds the error response and marks
			// rollback.
			try {
				dwfFacade.removeByCriteria(new FinderWrapper("AuditoriaTFPBAS",
						"this.CODEMP = ? AND this.CODFUNC = ? AND this.TIPFOLHA = ? AND this.REFERENCIA = ?",
						new Object[] { folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha(),
								folha.getDatRef() }));
			} catch (SQLException e) {
				e.printStackTrace();
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00266", new Exception(
						"Falha de Banco de Dados ao Remover Auditorias da Folha", e));
			} catch (Exception ex) {
				ex.printStackTrace();
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00267",
						new Exception("Falha ao Remover Auditorias da Folha", ex));
			}

			try {
				dwfFacade.removeByCriteria(new FinderWrapper("AuditoriaTFPFOL",
						"this.CODEMP = ? AND this.CODFUNC = ? AND this.TIPFOLHA = ? AND this.REFERENCIA = ?",
						new Object[] { folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha(),
								folha.getDatRef() }));
			} catch (SQLException e) {
				e.printStackTrace();
				throw (Exception) SKError
						.registry(TSLevel.ERROR, "PES_E00268",
								new Exception(
										"Falha de Banco de Dados Ao Remover Auditorias de Eventos de Folha de Pagamento",
										e));
			} catch (Exception ex) {
				ex.printStackTrace();
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00269", new Exception(
						"Falha Ao Remover Auditorias de Eventos de Folha de Pagamento", ex));
			}

			try {
				dwfFacade.removeByCriteria(new FinderWrapper("AuditoriaTFPMOV",
						"this.CODEMP = ? AND this.CODFUNC = ? AND this.TIPFOLHA = ? AND this.REFERENCIA = ?",
						new Object[] { folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha(),
								folha.getDatRef() }));
			} catch (SQLException e) {
				e.printStackTrace();
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00270", new Exception(
						"Falha de Banco de Dados Ao Remover Auditorias de Movimento", e));
			} catch (Exception ex) {
				ex.printStackTrace();
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00271",
						new Exception("Falha ao Remover Auditorias de Movimentos", ex));
			}

			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			// Appends the message of the failing exception, often the registered one from above,
			// to the generic text; a null message appends nothing.
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao Excluir Auditorias " + (e.getMessage() != null ? e.getMessage() : ""), e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);
		}
	}

	
	/**
	 * Lists audit rows for a search, branching on filterData "tipoAuditoria". "0" is the default
	 * when the key is absent and queries the payroll audit tables here. "1" delegates to
	 * AuditoriaFeriasHelper and "2" to AuditoriaAcumuladosHelper. Any other value returns an empty
	 * result with totalSize 0.
	 */
	public void getAllAuditorias(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject resultado = new JsonObject();

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject jsonInfo = JsonUtils.getJsonObject(requestBody, "jsonInfo");
			JsonObject filterData = JsonUtils.getJsonObject(requestBody, "filterData");
			
			Integer totalSize = 0;
			boolean auditFolha = false;
			String tipoAuditoria = "0";
			
			if(filterData.has("tipoAuditoria")) tipoAuditoria = JsonUtils.getString(filterData, "tipoAuditoria");
			
			auditFolha = "0".equals(tipoAuditoria) ? true : false;

			if (auditFolha) {

				boolean isMov = false;
				String table = "";

				// Picks the main table from "tipo": "mov" selects AUDITTFPMOV and any other
				// explicit value selects AUDITTFPFOL. When "tipo" is absent or "all", AUDITTFPFOL
				// is also used, as the base of the UNION built further down.
				if ((filterData.has("tipo")) && !JsonUtils.getString(filterData, "tipo").equals("all")) {

					isMov = (JsonUtils.getString(filterData, "tipo").equals("mov") ? true : false);
					table = (isMov ? "AUDITTFPMOV" : "AUDITTFPFOL");

				} else {
					table = "AUDITTFPFOL";
				}

				// The column list matches GetUnionSQL and getAudittfpbasSql column for column, as
				// UNION ALL needs. For AUDITTFPFOL an empty literal is selected as STATUS in place
				// of a column.
				String sqlResult = " SELECT DHALTER, "
						+ "       REFERENCIA, "
						+ "       TSIUSU.NOMEUSU,"
						+ "		 "
						+ table
						+ ".CODEMP,"
						+ "		 "
						+ table
						+ ".CODFUNC,"
						+ "       (SELECT NOMEFUNC FROM TFPFUN WHERE CODFUNC="
						+ table
						+ ".CODFUNC AND CODEMP="
						+ table
						+ ".CODEMP) AS NOMEFUNC,"
						+ "       (SELECT IMAGEM FROM TFPFUN WHERE CODFUNC="
						+ table
						+ ".CODFUNC AND CODEMP="
						+ table
						+ ".CODEMP) AS IMAGEM,"
						+ "       (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO="
						+ table
						+ ".CODEVENTO ) AS EVENTO,"
						+ "		 (SELECT TIPEVENTO FROM TFPEVE WHERE CODEVENTO="
						+ table
						+ ".CODEVENTO) AS TIPEVENTO,"
						+ "       (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP="
						+ table
						+ ".CODEMP) AS NOMEEMP,"
						+ "       CAMPO,"
						+ "       VLRANT,"
						+ "       VLRNOVO,"
						+ "       TIPFOLHA,"
						+ "       TIPO"
						+ (table == "AUDITTFPFOL" ? ",'' as STATUS" : ",STATUS")
						+ " FROM " + table + " J" + "OIN TSIUSU" + " ON TSIUSU.CODUSU = "
						+ table + ".CODUSU";

				// For "fol" the sheet query is replaced by the AUDITTFPBAS query, and table is
				// changed so that the WHERE clause below prefixes that table.
				if (JsonUtils.getString(filterData, "tipo").equals("fol")) {
					sqlResult = getAudittfpbasSql(null, false);
					table = "AUDITTFPBAS";
				}

				StringBuilder where = new StringBuilder();

				// Each query is limited to companies reachable through the current user's groups:
				// TFPUSUGRU gives the groups and TFPPGE gives the companies of those groups.
				BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

				where.append(" WHERE "
						+ table
						+ ".CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = "
						+ codUsu + ")) ");

				// Numeric filters pass through numeroSql, so a non-numeric value throws
				// NumberFormatException and the request ends in the error response. Text filters
				// pass through textoSql, which doubles single quotes.
				if ((filterData.has("codEmp"))
						&& !"".equals(JsonUtils.getString(filterData, "codEmp"))) {
					where.append(" AND " + table + ".CODEMP = "
							+ numeroSql(JsonUtils.getString(filterData, "codEmp")));
				}

				if ((filterData.has("codFunc"))
						&& !"".equals(JsonUtils.getString(filterData, "codFunc"))) {
					where.append(" AND " + table + ".CODFUNC = "
							+ numeroSql(JsonUtils.getString(filterData, "codFunc")));
				}

				if ((filterData.has("codUsu"))
						&& !"".equals(JsonUtils.getString(filterData, "codUsu"))) {
					where.append(" AND " + table + ".CODUSU = "
							+ numeroSql(JsonUtils.getString(filterData, "codUsu")));
				}

				if ((filterData.has("tipoFol"))
						&& !"".equals(JsonUtils.getString(filterData, "tipoFol"))) {
					where.append(" AND TIPFOLHA = '" + textoSql(JsonUtils.getString(filterData, "tipoFol")) + "'");
				}

				// Date bounds are embedded as quoted literals. With both bounds, the upper one is
				// moved one day forward and compared with <, so a To value of day D keeps every
				// timestamp on D. With only a To value, the shifted bound is compared with <=.
				if (!"".equals(JsonUtils.getString(filterData, "DHAlterDe"))) {

					where.append(" AND ");
					if (!"".equals(JsonUtils.getString(filterData, "DHAlterAte"))) {
						where.append("DHALTER >='" + textoSql(JsonUtils.getString(filterData, "DHAlterDe")) + "'" + " AND DHALTER <'"
								+ adicionaUmDiaNoFormatoDDMMYYYY(JsonUtils.getString(filterData, "DHAlterAte")) + "'");
					} else {
						where.append("DHALTER >= '"
								+ textoSql(JsonUtils.getString(filterData, "DHAlterDe")) + "'");
					}

				} else if (!"".equals(JsonUtils.getString(filterData, "DHAlterAte"))) {
					where.append(" AND DHALTER <= '"
							+ adicionaUmDiaNoFormatoDDMMYYYY(JsonUtils.getString(filterData, "DHAlterAte")) + "'");
				}

				final String datRef = JsonUtils.getString(filterData, "dataRef");

				if ((datRef != null) && !"".equals(datRef)) {
					where.append(" AND REFERENCIA = '" + textoSql(datRef) + "'");
				}

				// With no "tipo", or "all", the WHERE clause built for AUDITTFPFOL is copied for
				// the other two tables. GetUnionSQL and getAudittfpbasSql rename the table prefix,
				// and both receive the text before this append. The result is the FOL query and
				// its WHERE, UNION ALL the MOV query and its WHERE, UNION ALL the BAS query and
				// its WHERE.
				if ((!filterData.has("tipo")) || JsonUtils.getString(filterData, "tipo").equals("all")) {
					String tmpWhere = "";
					tmpWhere += GetUnionSQL(where.toString());
					tmpWhere += getAudittfpbasSql(where.toString(), true);
					where.append(tmpWhere);
				}

				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append(sqlResult);
				stringBuilder.append(where.toString());

				// FolhaSqlProvider takes the assembled statement as a sub-select and is configured
				// from jsonInfo and the database dialect. Its getSqlRowCount later supplies
				// totalSize.
				sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
						.setOracle(jdbc.isOracle()).useAsSubSelect().build();
				sqlProvider.setSqlStatement(stringBuilder.toString());
				sql = sqlProvider.getNativeSql(jdbc);
				res = sql.executeQuery();
				JsonArray array = new JsonArray();

				// Each row gets its own formatters. REFERENCIA becomes MM/yyyy while REF keeps the
				// full dd/MM/yyyy. Null dates, images, event names and event types become empty
				// strings rather than JSON nulls.
				while (res.next()) {
					JsonObject json = new JsonObject();
					SimpleDateFormat format = new SimpleDateFormat("MM/yyyy");
					SimpleDateFormat format2 = new SimpleDateFormat("dd/MM/yyyy");
					SimpleDateFormat dhAlter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

					json.addProperty("DHALTER",(res.getDate("DHALTER") != null ? dhAlter.format(res.getTimestamp("DHALTER")) : ""));
					json.addProperty("REFERENCIA",(res.getDate("REFERENCIA") != null ? format.format(res.getDate("REFERENCIA")).toString() : ""));
					json.addProperty("REF",(res.getDate("REFERENCIA") != null ? format2.format(res.getDate("REFERENCIA")).toString() : ""));
					json.addProperty("CODEMP", res.getString("CODEMP"));
					json.addProperty("CODFUNC", res.getString("CODFUNC"));
					json.addProperty("USU", res.getString("NOMEUSU"));
					json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
					json.addProperty("IMAGEM",(res.getBlob("IMAGEM") != null ? GetImage(res.getBlob("IMAGEM")) : ""));
					json.addProperty("EVENTO",(res.getString("EVENTO") != null ? AnalyticUtils.upperCaseFirsts(res.getString("EVENTO")) : ""));
					json.addProperty("TIPEVENTO",(res.getString("TIPEVENTO") != null ? AnalyticUtils.upperCaseFirsts(res.getString("TIPEVENTO")):""));
					json.addProperty("NOMEEMP", res.getString("NOMEEMP"));
					json.addProperty("CAMPO", res.getString("CAMPO"));
					json.addProperty("VLRANT", res.getString("VLRANT"));
					json.addProperty("VLRNOVO", res.getString("VLRNOVO"));
					json.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
					json.addProperty("TIPO", res.getString("TIPO"));
					json.addProperty("STATUS", res.getString("STATUS"));
					array.add(json);
				}
				
				totalSize = sqlProvider.getSqlRowCount();
				resultado.add("auditorias", array);
				
			} else {
				
				if("1".equals(tipoAuditoria)) {
					// Only this type returns the helper's "fields" array; type "2" adds just the
					// rows and totalSize.
					JsonObject audit = AuditoriaFeriasHelper.getAuditorias(jdbc, sqlProvider, sql, res, jsonInfo, filterData); 
					resultado.add("auditorias", JsonUtils.getJsonArray(audit, "resultado"));
					resultado.add("fields", JsonUtils.getJsonArray(audit, "fields"));
					totalSize = JsonUtils.getInt(audit, "totalSize");
				}
				
				if("2".equals(tipoAuditoria)) {
					JsonObject audit = AuditoriaAcumuladosHelper.getAuditorias(jdbc, sqlProvider, sql, res, jsonInfo, filterData); 
					resultado.add("auditorias", JsonUtils.getJsonArray(audit, "resultado"));
					totalSize = JsonUtils.getInt(audit, "totalSize");
				}
			}

			
			// resultado is replaced by the success wrapper that holds the earlier object, so
			// totalSize and tipoAuditoria sit beside it rather than inside it.
			resultado = FolhaReturnObject.createSuccessReturnObject("resultado", resultado);
			resultado.addProperty("totalSize", totalSize);
			resultado.addProperty("tipoAuditoria", tipoAuditoria);
		} catch (Exception e) {
			resultado = FolhaReturnObject.createExceptionReturnObject("Falha ao Recuperar Todas as Auditorias", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			// Releases the result set, the native SQL and the provider, then the JDBC and Jape
			// sessions, before the response is written.
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (sqlProvider != null) {
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(resultado);
		}
	}


	/**
	 * Parses the string with TimeUtils.toDate, adds one calendar day and formats the result with
	 * formataDDMMYYYY. Calendar carries the overflow, so the last day of a month becomes the first
	 * of the next month. Input that cannot be parsed throws.
	 */
	public String adicionaUmDiaNoFormatoDDMMYYYY(String data) throws Exception {
		long dataAlteraAte = TimeUtils.toDate(data);
		Calendar cal = GregorianCalendar.getInstance();
		cal.setTimeInMillis(dataAlteraAte);
		cal.add(Calendar.DAY_OF_MONTH, 1);
		long addUmDiaDataAlteracaoAte = cal.getTimeInMillis();
		return TimeUtils.formataDDMMYYYY(addUmDiaDataAlteracaoAte);

	}

	/**
	 * Loads the payroll base record by reference date, company, employee and sheet type, and
	 * stores RECALCULA as "1" through setValueObject. The reference date goes through GetData, so
	 * a month/year reference is taken as the first day of that month.
	 */
	public void setRecalculaTFPBASE(final JsonObject folhaJson,
			final EntityFacade dwfFacade) throws Exception {
		Payroll folha = Payroll.fromJson(folhaJson);
		PersistentLocalEntity registroFolha = dwfFacade.findEntityByPrimaryKey("BaseCalculoFolhaTeste", 
				new Object[] { GetData(folha.getDatRef()), folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha() });
		
		DynamicVO regple = (DynamicVO) registroFolha.getValueObject();
		regple.setProperty("RECALCULA", "1");
		registroFolha.setValueObject((EntityVO) regple);
	}

	/**
	 * Reads the history of one field for one event, employee, user and sheet type at one
	 * reference, newest first. It reads AUDITTFPMOV when "isMovimento" is true and AUDITTFPFOL
	 * otherwise. :CODUSU appears twice, once to fetch the user name and once to filter, and both
	 * uses take the same bound value.
	 */
	private JsonArray GetAuditoriaArray(JsonElement jsonE, JdbcWrapper jdbc)
			throws Exception {
		JsonArray array = new JsonArray();
		
		NativeSql sql = new NativeSql(jdbc);
		JsonObject evt = jsonE.getAsJsonObject();
		boolean isMov = evt.get("isMovimento").getAsBoolean();
		String table = isMov ? "AUDITTFPMOV" : "AUDITTFPFOL";
		
		sql.appendSql(" SELECT DHALTER, "
				+ "(SELECT NOMEUSU FROM TSIUSU WHERE CODUSU=:CODUSU) AS NOMEUSU, "
				+ "CAMPO, "
				+ "VLRANT, "
				+ "VLRNOVO, "
				+ "TIPFOLHA "
				+ "FROM "
				+ table
				+ " "
				+ "WHERE "
				+ "REFERENCIA=:REFER AND "
				+ "CODEVENTO=:EVENT AND "
				+ "CODUSU=:CODUSU AND "
				+ "CODFUNC=:CODFUNC AND "
				+ "TIPFOLHA=:FOLHA ORDER BY DHALTER DESC");
		// dtref may be a full date or a month/year. GetData normalizes it, and it is bound as a
		// formatted date string, not as a timestamp.
		Date ref = GetData(JsonUtils.getString(evt, "dtref"));
		sql.setNamedParameter("REFER", TimeUtils.formataDDMMYYYY(ref));
		sql.setNamedParameter("EVENT", JsonUtils.getInt(evt, "event"));
		sql.setNamedParameter("FOLHA", JsonUtils.getString(evt, "tipfolha"));
		sql.setNamedParameter("CODUSU", JsonUtils.getInt(evt, "codusu"));
		sql.setNamedParameter("CODFUNC", JsonUtils.getInt(evt, "codfunc"));
		ResultSet res = sql.executeQuery();
		while (res.next()) {
			JsonObject json = new JsonObject();
			SimpleDateFormat dhAlter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");

			json.addProperty("DHALTER",dhAlter.format(res.getTimestamp("DHALTER")));
			json.addProperty("USU", res.getString("NOMEUSU"));
			json.addProperty("CAMPO", res.getString("CAMPO"));
			json.addProperty("VLRANT", res.getString("VLRANT"));
			json.addProperty("VLRNOVO", res.getString("VLRNOVO"));
			array.add(json);
		}
		
		// Resources are released only after every row has been copied into the array.
		NativeSql.releaseResources(sql);
		sql = null;
		res.close();
		res = null;
		return array;
	}

	/**
	 * Builds the AUDITTFPMOV branch of the union with the same column order as the main query. It
	 * reuses the caller's WHERE clause by renaming every AUDITTFPFOL occurrence to AUDITTFPMOV, so
	 * that clause must be written against AUDITTFPFOL.
	 */
	private String GetUnionSQL(String where) {
		return " UNION ALL SELECT "
				+ " DHALTER, "
				+ "       REFERENCIA, "
				+ "       TSIUSU.NOMEUSU, "
				+ "       AUDITTFPMOV.CODEMP, "
				+ "       AUDITTFPMOV.CODFUNC, "
				+ "       (SELECT NOMEFUNC FROM TFPFUN WHERE CODFUNC=AUDITTFPMOV.CODFUNC AND CODEMP=AUDITTFPMOV.CODEMP) AS NOMEFUNC, "
				+ "       (SELECT IMAGEM FROM TFPFUN WHERE CODFUNC=AUDITTFPMOV.CODFUNC AND CODEMP=AUDITTFPMOV.CODEMP) AS IMAGEM, "
				+ "       (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO=AUDITTFPMOV.CODEVENTO) AS EVENTO,"
				+ "		 (SELECT TIPEVENTO FROM TFPEVE WHERE CODEVENTO=AUDITTFPMOV.CODEVENTO) AS TIPEVENTO, "
				+ "       (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP=AUDITTFPMOV.CODEMP) AS NOMEEMP, "
				+ "       CAMPO, " + "       VLRANT, " + "       VLRNOVO, "
				+ "       TIPFOLHA, " + "       TIPO, " + "       STATUS"
				+ " FROM AUDITTFPMOV"
				+ " J" + "OIN TSIUSU"
				+ " ON TSIUSU.CODUSU = AUDITTFPMOV.CODUSU"
				+ where.replace("AUDITTFPFOL", "AUDITTFPMOV");
	}


	/**
	 * Builds the AUDITTFPBAS query. Its rows carry no event or field data, so EVENTO, CAMPO,
	 * VLRANT and VLRNOVO are the literal 'aux' and TIPEVENTO is 1, which keeps the union columns
	 * aligned. With isUnion it adds UNION ALL and the WHERE clause renamed from AUDITTFPFOL, so
	 * where must then be non-null. Without isUnion it returns the bare SELECT and ignores where.
	 */
	private String getAudittfpbasSql(String where, boolean isUnion) {

		String select = " SELECT "
				+ " DHALTER, "
				+ "       REFERENCIA, "
				+ "       TSIUSU.NOMEUSU, "
				+ "       AUDITTFPBAS.CODEMP, "
				+ "       AUDITTFPBAS.CODFUNC, "
				+ "       (SELECT NOMEFUNC FROM TFPFUN WHERE CODFUNC=AUDITTFPBAS.CODFUNC AND CODEMP = AUDITTFPBAS.CODEMP ) AS NOMEFUNC, "
				+ "       (SELECT IMAGEM FROM TFPFUN WHERE CODFUNC=AUDITTFPBAS.CODFUNC AND CODEMP = AUDITTFPBAS.CODEMP) AS IMAGEM, "
				+ "       'aux' AS EVENTO,"
				+ "		 1 AS TIPEVENTO, "
				+ "       (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP=AUDITTFPBAS.CODEMP ) AS NOMEEMP, "
				+ "       'aux' AS CAMPO, " 
				+ "       'aux' AS VLRANT, " 
				+ "       'aux' AS VLRNOVO, "
				+ "       TIPFOLHA, " 
				+ "       TIPO, " 
				+ "       STATUS"
				+ " FROM AUDITTFPBAS" 
				+ " J" 
				+ "OIN TSIUSU"
				+ " ON TSIUSU.CODUSU = AUDITTFPBAS.CODUSU";
		if (isUnion) {
			return " UNION ALL " + select
					+ where.replace("AUDITTFPFOL", "AUDITTFPBAS");
		} else {
			return select;
		}
	}

	/**
	 * Accepts a full date or a month/year string. If TimeUtils.toTimestamp rejects the input, it
	 * retries with "01/" in front, so "MM/yyyy" becomes the first day of that month. When both
	 * attempts fail, it prints the trace and returns null.
	 */
	public Timestamp GetData(String data) {

		Timestamp ref = null;
		try {
			ref = TimeUtils.toTimestamp(data);
		} catch (Exception e) {
			try {
				ref = TimeUtils.toTimestamp("01/" + data);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return ref;

	}

	/**
	 * Posts one timeline entry that sums up the changed events or movements of one payroll. Codes
	 * come from each entry's "CODIGO", or from "codigo" when that key is absent, and are joined
	 * with commas into an IN list. At most two names, highest SEQCALCULO first, are read from
	 * TFPEVE, using ROWNUM on Oracle and TOP otherwise.
	 */
	private void addEvtMovToDPTimeline(JdbcWrapper jdbc, String tipo, JsonArray auditList, JsonObject extra, List<BigDecimal> newEvts) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("MM/yyyy");
		// DTREF is shown as MM/yyyy in the title and description. The primary key uses the full
		// date form from GetDataAsString.
		String ref = format.format(
				new Timestamp(TimeUtils.toDate(JsonUtils.getString(extra, "DTREF")))).toString();
		String auditType = (tipo.equals("event") ? "eventos" : "movimentos");
		TimelineItem.TimelineItemType type = (tipo.equals("event") ? TimelineItem.TimelineItemType.AuditoriaEvento
				: TimelineItem.TimelineItemType.AuditoriaMovimento);

		String codEves = "";

		for (int i = 0; i < auditList.size(); i++) {
			final JsonObject obj = auditList.get(i).getAsJsonObject();
			BigDecimal eve = JsonUtils.getBigDecimal(obj, (obj.has("CODIGO") ? "CODIGO" : "codigo"));
			if (!codEves.equals(""))
				codEves += ",";
			codEves += eve.toString() + "";
		}

		StringBuilder desc = new StringBuilder();
		String eveTipo = (tipo.equals("event") ? "evento" : "movimento");

		NativeSql sql = new NativeSql(jdbc);
		if (jdbc.isOracle()) {
			sql.appendSql("SELECT * FROM (SELECT * FROM TFPEVE WHERE CODEVENTO IN ("
					+ codEves + ") ORDER BY SEQCALCULO DESC) WHERE ROWNUM <= 2");
		} else {
			sql.appendSql("SELECT TOP 2 * FROM (SELECT * FROM TFPEVE WHERE CODEVENTO IN ("
					+ codEves + ") ) T1 ORDER BY T1.SEQCALCULO DESC");
		}

		ResultSet set = sql.executeQuery();

		StringBuilder evts = new StringBuilder();
		// Names are joined with " e " only when exactly two entries were sent, and with ", "
		// otherwise. For example, three entries give "A, B" followed by ", entre outros, foram
		// alterados", since at most two names are read.
		for (int i = 0; set.next(); i++) {
			if ((i != 0) && (auditList.size() == 2)) {
				evts.append(" e ");
			} else if (i != 0) {
				evts.append(", ");
			}
			evts.append(set.getString("DESCREVENTO"));
		}
		NativeSql.releaseResources(sql);
		sql = null;
		set.close();
		set = null;

		if (auditList.size() == 1) {
			desc.append("O " + eveTipo + " " + evts.toString() + " foi alterado");
		} else if (auditList.size() == 2) {
			desc.append("Os " + eveTipo + "s " + evts.toString() + " foram alterados");
		} else {
			desc.append("Os " + eveTipo + "s " + evts.toString() + ", entre outros, foram alterados");
		}

		// tipoFolhaMap turns the sheet code into its label, for example "N" into "Mensal"; an
		// unknown code gives an empty label.
		String tipFolha = tipoFolhaMap(JsonUtils.getString(extra, "TIPFOLHA"));
		desc.append(" da folha ");
		desc.append(tipFolha);
		desc.append(" da refer\u00eancia " + ref);

		DPManager.ItemBuilder ib = new DPManager()
				.addToTimeline()
				.setTitulo("Altera\u00e7\u00e3o nos *" + auditType + "* da folha " + ref)
				.setDescricao(desc)
				.setTimelineItemType(type)
				.appendPk("REFERENCIA",GetDataAsString(JsonUtils.getString(extra, "DTREF")))
				.appendPk("TIPFOLHA",JsonUtils.getString(extra, "TIPFOLHA"))
				.appendPk("CODEMP",JsonUtils.getBigDecimal(extra, "CODEMP").toString())
				.appendPk("CODFUNC",JsonUtils.getBigDecimal(extra, "CODFUNC").toString());

		// appendPk is called once per new record ID under the same key name, linking each record
		// from this request to the single entry.
		for (BigDecimal id : newEvts) {
			ib.appendPk("ID", id.toString());
		}

		ib.build();
	}

	/**
	 * Posts one timeline entry for a change of sheet status that names the employee and the user.
	 * Only the first row of the query is read, so the employee row for CODFUNC and CODEMP is
	 * expected to exist.
	 */
	private void addFolhaToDPTimeline(JdbcWrapper jdbc, JsonObject chaves, String status, BigDecimal id, BigDecimal codusu) throws Exception {
		String tipoFolha = JsonUtils.getString(chaves, "TIPFOLHA");
		BigDecimal codemp = JsonUtils.getBigDecimal(chaves, "CODEMP");
		BigDecimal codfunc = JsonUtils.getBigDecimal(chaves, "CODFUNC");
		String dtRef = JsonUtils.getString(chaves, "DTREF");

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT NOMEFUNC, (SELECT NOMEUSU FROM TSIUSU WHERE CODUSU=:CODUSU) AS NOMEUSU FROM TFPFUN WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP");
		sql.setNamedParameter("CODFUNC", codfunc);
		sql.setNamedParameter("CODEMP", codemp);
		sql.setNamedParameter("CODUSU", codusu);
		ResultSet set = sql.executeQuery();
		set.next();

		String nomeFunc = AnalyticUtils.upperCaseFirsts(set.getString("NOMEFUNC"));
		String nomeUsu = set.getString("NOMEUSU");
		NativeSql.releaseResources(sql);
		sql = null;
		set.close();
		set = null;
		SimpleDateFormat format = new SimpleDateFormat("MM/yyyy");
		// The reference is first normalized to a full date, which goes into the REFERENCIA key,
		// and is then reformatted as MM/yyyy for the description.
		String stRef = GetDataAsString(dtRef);
		String ref = format.format(new Timestamp(TimeUtils.toDate(stRef)))
				.toString();

		StringBuilder desc = new StringBuilder();
		// Produces text such as "Folha Mensal na referência MM/yyyy <status> para <Name> por
		// @<user>", with the employee name passed through upperCaseFirsts.
		desc.append("Folha " + tipoFolhaMap(tipoFolha) + " na refer\u00eancia " + ref);
		desc.append(" " + status);
		desc.append(" para " + nomeFunc);
		desc.append(" por @" + nomeUsu);

		new DPManager()
				.addToTimeline()
				.setTitulo("Folha *" + tipoFolhaMap(tipoFolha) + "* "
						+ status).setDescricao(desc)
				.setTimelineItemType(TimelineItem.TimelineItemType.AuditoriaFolha)
				.appendPk("REFERENCIA", stRef)
				.appendPk("TIPFOLHA", JsonUtils.getString(chaves, "TIPFOLHA"))
				.appendPk("CODEMP", codemp).appendPk("CODFUNC", codfunc)
				.appendPk("ID", id).build();
	}

	/**
	 * Probes the input the same way as GetData, but returns the accepted text itself. That is the
	 * input when it parses as is, "01/" plus the input when only that parses, or null when neither
	 * parses.
	 */
	public String GetDataAsString(String data) {

		try {
			TimeUtils.toTimestamp(data);
			return data;
		} catch (Exception e) {
			try {
				TimeUtils.toTimestamp("01/" + data);
				return "01/" + data;
			} catch (Exception e2) {
				e2.printStackTrace();
			}
		}
		return null;

	}

	/**
	 * Encodes the whole blob as a base64 data URI with a PNG media type; a null byte array gives
	 * an empty string.
	 */
	private String GetImage(Blob image) throws SQLException {
		String result = "";
		byte[] imagem = getBlobAsByte(image);
		if (imagem != null) {
			result = "data:image/png;base64," + Base64Impl.encode(imagem);
		} else {
			result = "";
		}
		return result;
	}

	private byte[] getBlobAsByte(Blob blob) throws SQLException {
		if (blob != null) {
			// JDBC blob positions start at 1, so this reads from the first byte for the full
			// length.
			return blob.getBytes(1, (int) blob.length());
		}
		return null;
	}

	// Aceita somente valores numéricos vindos do filtro antes de montar o SQL
	private String numeroSql(String valor) {
		// Trims non-null input, parses it as BigDecimal and prints it in plain notation, so " 12 "
		// becomes "12" and "1E2" becomes "100". A null becomes the SQL literal null, and
		// non-numeric text throws NumberFormatException.
		return valor == null ? "null" : new BigDecimal(valor.trim()).toPlainString();
	}

	// Escapa aspas simples de textos vindos do filtro antes de montar o SQL
	private String textoSql(String valor) {
		// Doubles each single quote, so a'b becomes a''b; null stays null.
		return valor == null ? null : valor.replace("'", "''");
	}

	/**
	 * Maps single-letter sheet type codes, plus "ALL", to display labels; any other code gives an
	 * empty string.
	 */
	private String tipoFolhaMap(String tipoFolha) {

		if (tipoFolha.equals("ALL")) {
			return "Todas";
		} else if (tipoFolha.equals("N")) {
			return "Mensal";
		} else if (tipoFolha.equals("F")) {
			return "Recibo de F\u00e9rias";
		} else if (tipoFolha.equals("R")) {
			return "Rescis\u00e3o";
		} else if (tipoFolha.equals("D")) {
			return "13 Sal\u00e1rio";
		} else if (tipoFolha.equals("S")) {
			return "Semanal";
		} else if (tipoFolha.equals("A")) {
			return "Adiantamento";
		} else if (tipoFolha.equals("U")) {
			return "Part. Lucros";
		} else if (tipoFolha.equals("O")) {
			return "Complementar";
		}
		return "";
	}

}

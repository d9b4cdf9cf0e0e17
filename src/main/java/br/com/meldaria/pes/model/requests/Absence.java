/*
 * Turns an approved absence request into occurrence records, and sends a notice to each employee
 * when a request is rejected. Approval runs as one autonomous transaction. getEmployees loads the
 * request's TFPREQAFAS rows and fills the shared absenceData. getSituacao and getNewSituacao then
 * pick an optional new employee status. Each employee then gets a RegistroOcorrencia entity,
 * attachments, a TFPFUN update and a Telegram notice. After the loop, persistAtestado copies
 * TFPREQATT details into TFPATT and atualizaBanco writes TFPAFDT marks; getEmployees must run
 * first because later steps read the absenceData it fills.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.helpers.OcorrenciaHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class Absence implements Request {
	/**
	 * Filled by getEmployees from the first request row only while still null and never reset, so
	 * a reused instance keeps the data of the first request it loaded; getNewSituacao, existeOco
	 * and both notices read it.
	 */
	private AbsenceData absenceData;

	/**
	 * One company and employee key pair per TFPREQAFAS row of the request; existeOco and
	 * updateResult use it as their key.
	 */
	private static class Employee {
		public BigDecimal codEmp;
		public BigDecimal codFunc;
	}

	/**
	 * Holds the values common to every occurrence written for the request, all taken from the
	 * first row, so later rows with other dates or history codes do not change them.
	 */
	private static class AbsenceData {
		public BigDecimal codHist;
		public Timestamp dtIni;
		public Timestamp dtFim;
		public Timestamp dtPrev;
		public String desc;
		public String recorrent;
		public BigDecimal nureincid;
	}

	@Override
	public void setPersistenceOptions(JsonObject persistenceOptions) {
		// Not used
	}

	@Override
	public void persistRequest(final BigDecimal reqID) throws Exception {
		try {
			// The whole approval runs in its own transaction; exceptions are printed and rethrown,
			// and the JDBC session and JapeSession are closed in finally before the caller sees
			// the failure.
			JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {
				public Object run() throws Exception {
					JapeSession.SessionHandle hnd = null;
					JdbcWrapper jdbc = null;
					try {
						hnd = JapeSession.open();
						EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
						jdbc = dwfFacade.getJdbcWrapper();
						jdbc.openSession();
						// Must come before getNewSituacao and existeOco, which read the
						// absenceData this call fills.
						List<Employee> emps = getEmployees(jdbc, reqID);
						String situacao = getSituacao(jdbc, reqID);
						BigDecimal newSit = getNewSituacao(situacao);
						// One value object serves all employees; only CODFUNC, CODEMP and NUOCOR
						// are overwritten in the loop, so every other property set here is shared
						// by all created occurrences.
						DynamicVO ocoVO = (DynamicVO) dwfFacade.getDefaultValueObjectInstance("RegistroOcorrencia");
						ocoVO.setProperty("CODHISTOCOR", absenceData.codHist);
						ocoVO.setProperty("DTINICOCOR", absenceData.dtIni);
						ocoVO.setProperty("DTFINALOCOR", absenceData.dtFim);
						// -1 means no day count; it stays -1 whenever dtFim is set or both dtFim
						// and dtPrev are null.
						int diasPrev = -1;
						if (absenceData.dtFim == null) {
							ocoVO.setProperty("DTPREVRET", absenceData.dtPrev);
							// Temos a data prevista, mas não temos ainda uma data real
							if (absenceData.dtPrev != null && absenceData.dtFim == null) {
								// Example: a TimeUtils.getDifference of 10 from dtIni to dtPrev
								// ends up as DIASPREVRET 10.
								diasPrev = TimeUtils.getDifference(absenceData.dtIni, absenceData.dtPrev);
							}

							// Mesmo que nao tenhamos a >>>PREVISÃO<<<, temos a data final
							if (absenceData.dtPrev == null && absenceData.dtFim != null) {
								diasPrev = TimeUtils.getDifference(absenceData.dtIni, absenceData.dtFim);
							}
						} else {
							// A known end date leaves no expected return date on the occurrence.
							ocoVO.setProperty("DTPREVRET", null);
						}
						ocoVO.setProperty("DESCROCOR", absenceData.desc);
						ocoVO.setProperty("RECORRENTE", absenceData.recorrent);
						ocoVO.setProperty("NUREINCID", absenceData.nureincid);
						ocoVO.setProperty("CODUSU", AuthenticationInfo.getCurrent().getUserID());
						BigDecimal dtPrevRet = BigDecimal.ZERO;
						dtPrevRet = dtPrevRet.add(new BigDecimal(diasPrev));
						// The -1 marker and any negative difference (dtPrev before dtIni) both
						// store null instead of a count.
						if (diasPrev != -1 && diasPrev >= 0) {
							ocoVO.setProperty("DIASPREVRET", dtPrevRet);
						} else {
							ocoVO.setProperty("DIASPREVRET", null);
						}
						JsonArray info = new JsonArray();
						JsonArray anexo = new JsonArray();
						// Occurrence numbers are assigned here from the current maximum: with a
						// maximum of 120 and two employees they get 121 and 122. The number also
						// advances for an employee whose occurrence already exists, so gaps can
						// appear.
						BigDecimal nuocor = getMaxNuOco(jdbc);
						BigDecimal nuocorPrimeiro = null;
						for (Employee employee : emps) {
							nuocor = nuocor.add(BigDecimal.ONE);
							if (nuocorPrimeiro == null) {
								nuocorPrimeiro = nuocor;
							}
							ocoVO.setProperty("CODFUNC", employee.codFunc);
							ocoVO.setProperty("CODEMP", employee.codEmp);
							ocoVO.setProperty("NUOCOR", nuocor);
							JsonObject infoAtestado = new JsonObject();
							infoAtestado.addProperty("CODFUNC", employee.codFunc);
							infoAtestado.addProperty("CODEMP", employee.codEmp);
							infoAtestado.addProperty("NUOCOR", nuocor);
							// The info entry is added only when the occurrence is created, so
							// persistAtestado inserts a TFPATT row only for that new NUOCOR.

							RequestHelper helper = new RequestHelper(jdbc);
							// Attachments are fetched again on every pass and are stored under
							// this employee's number only when the occurrence is created.
							anexo = helper.getFullAttachments(reqID);
							// Duplicate guard: an existing TFPOCO row with the same employee,
							// history code and start date skips the entity, the info entry and the
							// attachments for this employee.
							if (!existeOco(jdbc, employee)) {
								dwfFacade.createEntity("RegistroOcorrencia", (EntityVO) ocoVO);
								info.add(infoAtestado);
								if (anexo != null) {
									OcorrenciaHelper.gravaAnexoBanco(anexo, nuocor, jdbc);
								}
							}
							// The status update runs for every employee, including those whose
							// occurrence already existed.
							if (newSit != null) {
								updateResult(jdbc, newSit, employee, absenceData.codHist, absenceData.dtIni);
							}
							// A failing description lookup or notification is swallowed, so it
							// never stops the approval.
							try {
								String descrHistOcor = getDescrHistOcor(jdbc, absenceData.codHist);
							
								LambdaHelper.sendTelegramNotification(employee.codEmp, employee.codFunc, "Uhulll [fireworks][fireworks][fireworks] Sua requisição de <b>Atestado</b> <b>" + descrHistOcor + "</b> acabou de ser <b>APROVADA</b>! [happy][atestado]  ");

							} catch (Exception e1) {
								//Não faz nada
							}
						}
						// Runs after the loop, so every NUOCOR collected in info has already been
						// created in this transaction.
						persistAtestado(jdbc, info, reqID, absenceData.codHist);
						// Receives the NUOCOR of the first employee; atualizaBanco reads only
						// the first TFPREQAFAS row, so the TFPAFDT rows are tied to that
						// number.
						atualizaBanco(reqID, jdbc, nuocorPrimeiro);
						return null;

					} catch (Exception e1) {
						e1.printStackTrace();
						throw e1;
					} finally {
						jdbc.closeSession();
						JapeSession.close(hnd);
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

	}

	@Override
	public void rejectRequest(BigDecimal reqID) throws Exception {
		// Writes nothing to the database. It loads the request's employees, which also fills
		// absenceData, and sends each one a rejection notice; notice failures are ignored, and a
		// request with no rows sends nothing.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			List<Employee> emps = getEmployees(jdbc, reqID);
			for (Employee employee : emps) {

				try {
					String descrHistOcor = getDescrHistOcor(jdbc, absenceData.codHist);
					LambdaHelper.sendTelegramNotification(employee.codEmp, employee.codFunc, "Vish...[incomodado] como vou te falar isso [sad] Infelizmente, sua requisição de <b>Atestado</b> <b>" + descrHistOcor + "</b> foi <b>negada</b>. [sad][atestado] ");

				} catch (Exception e) {
					//Não faz nada
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}

	}

	/**
	 * Returns the description of the history code, or the empty literal when TFPHIS has no row for
	 * it, so the notice text can still be built.
	 */
	private String getDescrHistOcor(JdbcWrapper jdbc, BigDecimal codHistOcor) throws Exception {
		java.sql.ResultSet res = null;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DESCRHISTOCOR FROM TFPHIS WHERE CODHISTOCOR=:CODHISTOCOR");
			sql.setNamedParameter("CODHISTOCOR", codHistOcor);
			res = sql.executeQuery();
			if (res.next()) {
				return res.getString("DESCRHISTOCOR");
			}else {
				return "";
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
				res = null;
			}
		}
	}

	/**
	 * For each entry collected in persistRequest, looks up the employee's certificate details in
	 * TFPREQATT and inserts a TFPATT row under that entry's NUOCOR. Employees without a TFPREQATT
	 * row are skipped. Each statement is released right after its insert, so finally only releases
	 * one left open by a failure mid-loop.
	 */
	private void persistAtestado(JdbcWrapper jdbc, JsonArray infoAtestado, BigDecimal reqID, BigDecimal codHistoOcor)
			throws Exception {
		NativeSql sql = null;
		try {
			for (JsonElement info : infoAtestado) {
				JsonObject infoAfas = info.getAsJsonObject();
				BigDecimal codEmp = JsonUtils.getBigDecimal(infoAfas, "CODEMP");
				BigDecimal codFunc = JsonUtils.getBigDecimal(infoAfas, "CODFUNC");
				BigDecimal NUOCOR = JsonUtils.getBigDecimal(infoAfas, "NUOCOR");

				JsonObject atestadoReq = getInfoReqAtt(jdbc, codEmp, codFunc, reqID);
				if (atestadoReq != null) {
					String IDEOC = JsonUtils.getString(atestadoReq, "IDEOC");
					String CODCID = JsonUtils.getString(atestadoReq, "CODCID");
					BigDecimal DIASAFASTAMENTO = JsonUtils.getBigDecimal(atestadoReq, "DIASAFASTAMENTO");
					String EMITENTE = JsonUtils.getString(atestadoReq, "EMITENTE");
					String NROC = JsonUtils.getString(atestadoReq, "NROC");
					String UFOC = JsonUtils.getString(atestadoReq, "UFOC");
					String ESPECIALIDADE = JsonUtils.getString(atestadoReq, "ESPECIALIDADE");

					sql = new NativeSql(jdbc);
					sql.appendSql("INSERT INTO TFPATT (NUOCOR, NUATT, IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, UFOC, ESPECIALIDADE)");
					sql.appendSql(" VALUES(:NUOCOR, :NUATT, :IDEOC, :CODCID, :DIASAFASTAMENTO, :EMITENTE, :NROC, :UFOC, :ESPECIALIDADE)");
					sql.setNamedParameter("NUOCOR", NUOCOR);
					// NUATT is the current maximum plus one, read just before each insert, so
					// consecutive inserts in this session number upward from the starting maximum.
					BigDecimal nuAtt = getNuAtt(jdbc);
					sql.setNamedParameter("NUATT", nuAtt);
					sql.setNamedParameter("IDEOC", IDEOC);
					sql.setNamedParameter("CODCID", CODCID);
					sql.setNamedParameter("DIASAFASTAMENTO", DIASAFASTAMENTO);
					sql.setNamedParameter("EMITENTE", EMITENTE);
					sql.setNamedParameter("NROC", NROC);
					sql.setNamedParameter("UFOC", UFOC);
					sql.setNamedParameter("ESPECIALIDADE", ESPECIALIDADE);
					sql.executeUpdate();
					if (sql != null) {
						NativeSql.releaseResources(sql);
						sql = null;
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Returns the first TFPREQATT row matching the employee and the request's TFPREQAFAS id, or
	 * null when none matches; getIDAfas is queried again on every call.
	 */
	private JsonObject getInfoReqAtt(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal reqID)
			throws Exception {
		JsonObject json = null;
		NativeSql sql = null;
		java.sql.ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT IDEOC, CODCID, DIASAFASTAMENTO, EMITENTE, NROC, UFOC, ESPECIALIDADE");
			sql.appendSql(" FROM TFPREQATT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND NUREQAFAS = :NUREQAFAS");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			BigDecimal idAfas = getIDAfas(jdbc, reqID);
			sql.setNamedParameter("NUREQAFAS", idAfas);
			res = sql.executeQuery();
			if (res.next()) {
				json = new JsonObject();
				json.addProperty("IDEOC", res.getString("IDEOC"));
				json.addProperty("CODCID", res.getString("CODCID"));
				json.addProperty("DIASAFASTAMENTO", res.getBigDecimal("DIASAFASTAMENTO"));
				json.addProperty("EMITENTE", res.getString("EMITENTE"));
				json.addProperty("NROC", res.getString("NROC"));
				json.addProperty("UFOC", res.getString("UFOC"));
				json.addProperty("ESPECIALIDADE", res.getString("ESPECIALIDADE"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return json;
	}

	/**
	 * An empty table makes MAX null, which is treated as zero, so the first NUATT is 1.
	 */
	private BigDecimal getNuAtt(JdbcWrapper jdbc) throws Exception {
		BigDecimal nuAtt = BigDecimal.ZERO;
		NativeSql sql = null;
		java.sql.ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT MAX(NUATT) AS MAX FROM TFPATT");
			res = sql.executeQuery();
			if (res.next()) {
				nuAtt = res.getBigDecimal("MAX");
				if (nuAtt == null) {
					nuAtt = BigDecimal.ZERO;
				}
			}
			nuAtt = nuAtt.add(BigDecimal.ONE);
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
		return nuAtt;
	}

	/**
	 * Resolves the TFPREQAFAS id the request points to through ORIGEMID. It returns null when no
	 * request of origin type 'F' has this id, and the first id read when several match.
	 */
	private BigDecimal getIDAfas(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		BigDecimal idAfas = null;
		NativeSql sql = null;
		java.sql.ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT AFAS.ID AS ID FROM TFPREQAFAS AFAS");
			sql.appendSql(" INNER JOIN TFPREQ REQ ON REQ.ORIGEMID = AFAS.ID");
			sql.appendSql(" WHERE REQ.ID = :REQID AND REQ.ORIGEMTIPO = 'F'");
			sql.setNamedParameter("REQID", reqID);
			res = sql.executeQuery();
			if (res.next()) {

				idAfas = res.getBigDecimal("ID");

			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
		return idAfas;
	}

	/**
	 * Reads every TFPREQAFAS row of the request, and each row becomes an Employee.
	 */
	private List<Employee> getEmployees(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT AFAS.* FROM TFPREQAFAS AFAS INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=AFAS.ID ");
		sql.appendSql("WHERE REQ.ID=:ID AND REQ.ORIGEMTIPO='F' ");
		sql.setNamedParameter("ID", reqID);
		List<Employee> employees = new ArrayList<Employee>();
		ResultSet res = sql.executeQuery();
		while (res.next()) {
			if (absenceData == null) {
				absenceData = new AbsenceData();
				absenceData.codHist = res.getBigDecimal("CODHISTOCOR");
				absenceData.dtIni = res.getTimestamp("DTINICOCOR");
				absenceData.dtFim = res.getTimestamp("DTFINALCOR");
				absenceData.dtPrev = res.getTimestamp("DTPREVRET");
				absenceData.desc = res.getString("DESCRICAO");
				absenceData.recorrent = res.getString("RECORRENTE");
				absenceData.nureincid = res.getBigDecimal("NUREINCID");
			}
			Employee emp = new Employee();
			emp.codEmp = res.getBigDecimal("CODEMP");
			emp.codFunc = res.getBigDecimal("CODFUNC");
			employees.add(emp);
		}
		res.close();
		NativeSql.releaseResources(sql);
		return employees;
	}

	/**
	 * Returns MAX(NUOCOR) of TFPOCO, or 1 when the table is empty; the caller adds one before use,
	 * so the first number in an empty table is 2.
	 */
	private BigDecimal getMaxNuOco(JdbcWrapper jdbc) throws Exception {
		BigDecimal result = null;
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT MAX(NUOCOR) AS MAX FROM TFPOCO");
		ResultSet res = sql.executeQuery();
		if (res.next()) {
			result = res.getBigDecimal("MAX");
		}
		if (result == null) {
			result = BigDecimal.ONE;
		}
		res.close();
		NativeSql.releaseResources(sql);
		return result;
	}

	/**
	 * GROUP BY collapses rows that share the same AFASTAMENTO, and only the first group is read.
	 * If there is no row, PES_E00324 is raised, which aborts the approval before anything is
	 * written.
	 */
	private String getSituacao(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		String situacao = "";
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT HIS.AFASTAMENTO FROM TFPREQAFAS AFAS ");
		sql.appendSql("INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=AFAS.ID ");
		sql.appendSql("INNER JOIN TFPHIS HIS ON AFAS.CODHISTOCOR=HIS.CODHISTOCOR ");
		sql.appendSql("WHERE REQ.ID=:ID AND REQ.ORIGEMTIPO='F' GROUP BY HIS.AFASTAMENTO ");
		sql.setNamedParameter("ID", reqID);
		ResultSet res = sql.executeQuery();
		if (res.next()) {
			situacao = res.getString("AFASTAMENTO");
			res.close();
			NativeSql.releaseResources(sql);
			return situacao;
		} else {
			throw SKError.registry(TSLevel.ERROR, "PES_E00324",
					new Exception("Erro ao recuperar dados da requisição"));
		}
	}

	private BigDecimal getNewSituacao(String situacao) {
		// contains is a substring test against the listed codes: any single code other than A, D,
		// G, M, S, Y or W returns null, meaning no status change.
		if (!"ADGMSYW".contains(situacao)) {
			return null;
		}
		// A known end date blocks the change when its TimeUtils.getDifference from dtIni is under
		// 15 or it is already past; dtPrev is checked the same way. Example: no dtFim, dtPrev in
		// the future at a difference of 20, code S gives 2.
		if (absenceData.dtFim != null && (TimeUtils.getDifference(absenceData.dtIni, absenceData.dtFim) < 15
				|| absenceData.dtFim.before(TimeUtils.getNow()))) {
			return null;
		}
		if (absenceData.dtPrev != null && (TimeUtils.getDifference(absenceData.dtIni, absenceData.dtPrev) < 15
				|| absenceData.dtPrev.before(TimeUtils.getNow()))) {
			return null;
		}
		// G and W both map to 5; each of the other codes maps to its own value.
		if ("S".equals(situacao)) {
			return new BigDecimal(2);
		} else if ("A".equals(situacao)) {
			return new BigDecimal(3);
		} else if ("M".equals(situacao)) {
			return new BigDecimal(4);
		} else if ("G".equals(situacao)) {
			return new BigDecimal(5);
		} else if ("W".equals(situacao)) {
			return new BigDecimal(5);
		} else if ("D".equals(situacao)) {
			return new BigDecimal(6);
		} else if ("Y".equals(situacao)) {
			return new BigDecimal(9);
		}
		return null;
	}

	/**
	 * Sets the employee's status and start date in TFPFUN, and copies the cause, FGTS and RAIS
	 * codes from the TFPHIS row of the history code. MAX keeps each subquery to one value, which
	 * is null when that row is missing. A false result from executeUpdate raises PES_E00150,
	 * failing the surrounding transaction.
	 */
	public void updateResult(JdbcWrapper jdbc, BigDecimal newSit, Employee data, BigDecimal codhist, Timestamp dtIni)
			throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET SITUACAO = :SITUACAO, ");
			sql.appendSql(" CAUSAAFAST = (SELECT MAX(CODAFACAUSA) FROM TFPHIS HIS WHERE CODHISTOCOR = :CODHIS), ");
			sql.appendSql(" AFASTFGTS = (SELECT MAX(CODAFAST) FROM TFPHIS HIS WHERE CODHISTOCOR = :CODHIS), ");
			sql.appendSql(" DTAFASTAMENTO = :DTINI, ");
			sql.appendSql(" AFASTRAIS = (SELECT MAX(CODAFARAIS) FROM TFPHIS HIS WHERE CODHISTOCOR = :CODHIS) ");
			sql.appendSql(" WHERE CODFUNC=:CODFUNC AND CODEMP=:CODEMP ");
			sql.setNamedParameter("CODHIS", codhist);
			sql.setNamedParameter("DTINI", dtIni);
			sql.setNamedParameter("CODFUNC", data.codFunc);
			sql.setNamedParameter("CODEMP", data.codEmp);
			sql.setNamedParameter("SITUACAO", newSit);
			if (!sql.executeUpdate()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00150",
						new Exception("Erro ao atualizar status do funcionario"));
			}
			System.out.println("Funcionário afastado");

		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	/**
	 * Uses only the first TFPREQAFAS row of the request, and writes only when its history code has
	 * AFASTAMENTO = 'I'. In that case the start mark is always inserted, with SEQUENCIA 0, FECHADO
	 * and DIGITADO set to 'N', and the current user.
	 */
	private void atualizaBanco(BigDecimal reqID, JdbcWrapper jdbc, BigDecimal nuOcor) throws Exception {
		NativeSql sqlReqAfas = null;
		ResultSet rsReqAfas = null;
		NativeSql sqlHis = null;
		ResultSet rsHis = null;
		NativeSql sqlInsertAfdt = null;
		try {			
			sqlReqAfas = new NativeSql(jdbc);
			sqlHis = new NativeSql(jdbc);
			sqlInsertAfdt = new NativeSql(jdbc);	
			sqlReqAfas.appendSql("SELECT AFAS.* FROM TFPREQAFAS AFAS INNER JOIN TFPREQ REQ ON REQ.ORIGEMID=AFAS.ID ");
			sqlReqAfas.appendSql("WHERE REQ.ID=:ID AND REQ.ORIGEMTIPO='F' ");
			sqlReqAfas.setNamedParameter("ID", reqID);
			rsReqAfas = sqlReqAfas.executeQuery();
			if (rsReqAfas.next()) {
				sqlHis.appendSql("SELECT COUNT(1) FROM TFPHIS WHERE AFASTAMENTO = 'I' AND CODHISTOCOR = :CODHIS");
				sqlHis.setNamedParameter("CODHIS", rsReqAfas.getBigDecimal("CODHISTOCOR"));
				rsHis = sqlHis.executeQuery();

				if (rsHis.next() && rsHis.getInt(1) > 0) {
					Timestamp dtIni = rsReqAfas.getTimestamp("DTINICOCOR");
					// HORA is the text from TimeUtils.formataHHMM parsed as an int; a non-numeric
					// result raises NumberFormatException and fails the approval.
					BigDecimal horaIni = BigDecimal.valueOf(Integer.parseInt(
							TimeUtils.formataHHMM(rsReqAfas.getTimestamp("DTINICOCOR"))));
					Timestamp dtFim = rsReqAfas.getTimestamp("DTFINALCOR");
					BigDecimal horaFim = null;
					
					if (dtFim != null) {
						horaFim = BigDecimal.valueOf(Integer.parseInt(
								TimeUtils.formataHHMM(rsReqAfas.getTimestamp("DTFINALCOR"))));
					}

					sqlInsertAfdt.appendSql(
							"INSERT INTO TFPAFDT (CODEMP, CODFUNC, DTMOV, HORA, TIPREGISTRO, CODUSU, FECHADO, DIGITADO, SEQUENCIA, NUOCOR) ");
					sqlInsertAfdt.appendSql(
							"VALUES (:CODEMP, :CODFUNC, :DTMOV, :HORA, 'I', :CODUSU, 'N', 'N', :SEQUENCIA, :NUOCOR)");
					sqlInsertAfdt.setNamedParameter("CODEMP", rsReqAfas.getBigDecimal("CODEMP"));
					sqlInsertAfdt.setNamedParameter("CODFUNC", rsReqAfas.getBigDecimal("CODFUNC"));
					sqlInsertAfdt.setNamedParameter("DTMOV", dtIni);
					sqlInsertAfdt.setNamedParameter("HORA", horaIni);
					sqlInsertAfdt.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
					sqlInsertAfdt.setNamedParameter("SEQUENCIA", BigDecimal.ZERO);
					sqlInsertAfdt.setNamedParameter("NUOCOR", nuOcor);
					sqlInsertAfdt.executeUpdate();
					
					if (dtFim != null) {
						// A second, closing mark is written when the date or the time differs
						// from the start; the statement is run again with only DTMOV and
						// HORA replaced.
						if (!dtIni.equals(dtFim) || !horaIni.equals(horaFim)) {
							sqlInsertAfdt.setNamedParameter("DTMOV", dtFim);
							sqlInsertAfdt.setNamedParameter("HORA", horaFim);
							sqlInsertAfdt.executeUpdate();
						}
					}
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Result sets are closed before their statements are released. A failure while closing
			// is rethrown, and it replaces any exception already leaving the try block.
			try {
				if(rsReqAfas != null) {
					rsReqAfas.close();
					rsReqAfas = null;
				}
				if (rsHis != null) {
					rsHis.close();
					rsHis = null;
				}
				if (sqlReqAfas != null) {
					NativeSql.releaseResources(sqlReqAfas);
					sqlReqAfas = null;
				}
				if (sqlHis != null) {
					NativeSql.releaseResources(sqlHis);
					sqlHis = null;
				}
				if (sqlInsertAfdt != null) {
					NativeSql.releaseResources(sqlInsertAfdt);
					sqlInsertAfdt = null;
				}				
			} catch(Exception e1) {
				throw e1;
			}
		}
	}

	@Override
	public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {
	}

	/**
	 * Caso exista a ocorrencia com as mesmas informacoes, retorna true
	 */
	public boolean existeOco(JdbcWrapper jdbc, Employee func) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			// Matches only on employee, absenceData.codHist and absenceData.dtIni, so getEmployees
			// must have filled absenceData first; the start timestamp must be equal, not just the
			// same day.
			sql.appendSql(
					"SELECT * FROM TFPOCO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND CODHISTOCOR=:CODHISTOCOR AND DTINICOCOR=:DTINICOCOR");
			sql.setNamedParameter("CODEMP", func.codEmp);
			sql.setNamedParameter("CODFUNC", func.codFunc);
			sql.setNamedParameter("CODHISTOCOR", absenceData.codHist);
			sql.setNamedParameter("DTINICOCOR", absenceData.dtIni);
			res = sql.executeQuery();
			return res.next();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

}

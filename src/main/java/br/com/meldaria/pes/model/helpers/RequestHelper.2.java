package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.requests.RequestCreator;
import br.com.meldaria.pes.model.tables.DP.DPManager;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;
import br.com.meldaria.pes.model.tables.processos.EmployeeType;
import br.com.meldaria.pes.model.tables.processos.Processo;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class RequestHelper {
	private final JdbcWrapper jdbc;

	public RequestData createRequest(final RequestData data, final JsonArray anexos, final BigDecimal codUsu, final boolean ignoraPermissoes,
			final int forecedStatus, final boolean lancadoPortal) throws Exception
	{
		// Runs in an autonomous transaction, so the request row and its timeline entry commit
		// independently of the caller's transaction.
		Object result = JapeSession
						.execWithAutonomousTX(new JapeSession.NewTXBody() {
			@Override
			public Object run() throws Exception {
				NativeSql sql = null;
				ResultSet res = null;
				JdbcWrapper jdbc = null;
				NativeSql sqlOnlyDp = null;
				ResultSet resOnlyDp = null;

				Boolean isSaveForm = data.isSaveForm();
				isSaveForm = isSaveForm == null ? false : isSaveForm;

				boolean onlyDp = false;
				
				int status = -1;
				try {
					EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
					jdbc = dwfFacade.getJdbcWrapper();
					jdbc.openSession();
					BigDecimal prioridade = PrioridadeHelper
							.calculateInitialPriority(data.origType.toString(), data.impacto, jdbc);
					prioridade = prioridade != null ? prioridade : BigDecimal.ZERO;
					Date dtLimite = null;

					// Failure to read the company's APROVADP flag is swallowed, and onlyDp stays
					// false. This query uses the helper's own JDBC wrapper, not the session opened
					// above.
					try {
						sqlOnlyDp = new NativeSql(RequestHelper.this.jdbc);
						sqlOnlyDp.appendSql("SELECT APROVADP FROM TFPEMP WHERE CODEMP = :CODEMP");
						sqlOnlyDp.setNamedParameter("CODEMP", data.codEmp);
						resOnlyDp = sqlOnlyDp.executeQuery();
						if (resOnlyDp.next()) {
							if ("S".equals(resOnlyDp.getString("APROVADP")))
								onlyDp = true;
						}
					} catch (Exception e) {
					}

					// Dismissals keep the deadline supplied by the caller. Every other type
					// derives its deadline from its origin type.
					if (!data.origType.equals(ProcessoManager.RequestType.Rescisao)) {
						dtLimite = PrioridadeHelper.calculateDtLimite(data.origType.toString(), jdbc);
					} else {
						dtLimite = data.dtLimit;
					}

					BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
					boolean temLider = hasLeader(data.codEmp, data.codFunc);
					boolean ehMeuLiderado = ehLiderado(reqCodUsu, codUsu);
					boolean ehDp = ProcessoManager.isDP(jdbc, codUsu);
					// compareTo is used so that values differing only in scale, such as 5 and 5.0,
					// count as the same user. If either code is null, the users are never treated
					// as the same.
					boolean isSameUser =
							(reqCodUsu == null || codUsu == null) ? false : reqCodUsu.compareTo(codUsu) == 0;

					List<Processo> settings = new ArrayList<Processo>();
					EmployeeType empType = null;
					
					// Actor resolution runs in a fixed order: company DP-only flag, then self,
					// then subordinate, then DP, then admission. If none matches and reqCodUsu is
					// null, or permissions are ignored, empType stays null. That null is passed on
					// to getPermissionForRequest.
					if(onlyDp)
						empType = EmployeeType.DP;
					else if (isSameUser)
						empType = EmployeeType.Employee;
					else if (ehMeuLiderado)
						empType = EmployeeType.Leader;
					else if (ehDp)
						empType = EmployeeType.DP;
					else if (data.origType.equals(ProcessoManager.RequestType.Admissao))
						empType = EmployeeType.Leader;
					else if (!ignoraPermissoes && reqCodUsu != null)
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01140", new Exception(
								"Você não pode fazer esta requisição para este funcionário"));

					// An employee acting on their own request is checked against their own user
					// code. Every other actor is checked against the calling user.
					BigDecimal codAux = empType == EmployeeType.Employee ? reqCodUsu : codUsu;
					settings = ProcessoManager.getPermissionForRequest(jdbc, codAux, data.origType, empType);

					// A null list falls back to the process defaults. An empty list is taken as an
					// explicit denial. When permissions are ignored, settings may still be null;
					// that is harmless here, since the status loops below are skipped.
					if (!ignoraPermissoes) {
						if (settings == null) {
							settings = new ArrayList<Processo>();
							settings.add(ProcessoManager.getSettingsFromDefault(data.origType));
						} else if (settings.size() == 0)
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01141", new Exception(
									"Este funcinário não pode iniciar esta requisição"));
					}

					// Initial status: 0 waits for the leader, 1 waits for the DP
					if (isSaveForm || ignoraPermissoes || onlyDp) {

					} else {
						// For an employee's own request, leader approval takes precedence over DP
						// approval. Without a registered leader, it goes straight to DP (status
						// 1).
						if (empType == EmployeeType.Employee) {
							for (Processo proc : settings) {
								if (proc.podeAprovar(EmployeeType.Leader)) {
									status = temLider ? 0 : 1;
									break;
								}
							}

							if (status == -1) {
								for (Processo proc : settings) {
									if (proc.podeAprovar(EmployeeType.DP)) {
										status = 1;
										break;
									}
								}
							}
						} else {
							// In this loop a later process entry overwrites the status set by an
							// earlier one. The last matching entry therefore decides.
							for (Processo proc : settings) {

								if (empType == EmployeeType.Leader && ehMeuLiderado) {

									if (proc.podeAprovar(EmployeeType.DP))
										status = 1;
								}

								if (empType == EmployeeType.DP && ehDp) {
									if (proc.podeAprovar(EmployeeType.Leader))
										status = 0;
								}
							}

						}

						// Any request still unassigned at this point goes to DP.
						if (status == -1) {
							if (data.origType.equals(ProcessoManager.RequestType.Admissao))
								status = 1;
							else
								status = 1;
						}

					}

					// Forces status 1 after the permission logic, even over ignoraPermissoes. The
					// exception is a saved-form admission when onlyDp is set; that case keeps
					// whatever the earlier logic produced.
					if(onlyDp && (data.origType != ProcessoManager.RequestType.Admissao || !isSaveForm))
						status = 1;
					
					// Every admission that is not a saved form starts at status 1, whichever actor
					// created it. This check runs last, so it overrides everything computed above.
					if (data.origType == ProcessoManager.RequestType.Admissao && !isSaveForm)
						status = 1; 

					sql = new NativeSql(jdbc);

					sql.appendSql(
							"INSERT INTO TFPREQ (CODFUNC, CODEMP, OBSERVACAO, STATUS, PRIORIDADE, DTLIMITE, ORIGEMTIPO, ORIGEMID, DHALTER, CODUSU, IMPACTO, ID)");

					sql.appendSql(" VALUES ");

					sql.appendSql(
							"(:CODFUNC, :CODEMP, :OBSERVACAO, :STATUS, :PRIORIDADE, :DTLIMITE, :ORIGEMTIPO, :ORIGEMID, :DHALTER, :CODUSU, :IMPACTO, :ID)");

					sql.setNamedParameter("DTREQ", TimeUtils.getNow());

					sql.setNamedParameter("CODFUNC", data.codFunc);
					sql.setNamedParameter("CODEMP", data.codEmp);
					sql.setNamedParameter("OBSERVACAO", data.obs);
					// When permissions are ignored, the caller's forced status is stored.
					// data.status still receives the computed value, which stays -1 on that path.
					// The stored row and the returned object can therefore disagree.
					sql.setNamedParameter("STATUS", ignoraPermissoes ? forecedStatus : status);
					sql.setNamedParameter("PRIORIDADE", prioridade);
					sql.setNamedParameter("DTLIMITE", dtLimite);
					sql.setNamedParameter("ORIGEMTIPO", data.origType.toString());
					sql.setNamedParameter("ORIGEMID", data.codOrig);
					sql.setNamedParameter("DHALTER", new java.sql.Date(TimeUtils.getNow().getTime()));

					// Requests launched from the portal are recorded under the employee's own user
					// code. Otherwise they are recorded under the caller.
					if (lancadoPortal) {
						sql.setNamedParameter("CODUSU", reqCodUsu);
					} else {
						sql.setNamedParameter("CODUSU", codUsu);
					}

					sql.setNamedParameter("IMPACTO", data.impacto);
					data.id = getNewId("TFPREQ");
					sql.setNamedParameter("ID", data.id);
					if (!sql.executeUpdate()) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01142",
								new Exception("#Não foi possível# criar requisição."));
					}

					String reqTitle = ProcessoManager.singleton().getProcesso(data.origType).title;
					data.status = status;
					
					new DPManager().addToTimeline()
							.setTitulo("Requisição de *" + reqTitle + "*")
							.setDescricao(data.obs)
							.setTimelineItemType(TimelineItem.TimelineItemType.Requisicao)
							.appendPk("ID", data.id)
							.appendPk("CODEMP", data.codEmp)
							.appendPk("CODFUNC", data.codFunc)
							.appendPk("ORIGEMTIPO", data.origType.toString())
							.build();
					
				} catch (Exception e) {
					e.printStackTrace();
					throw e;
				} finally {
					
					if(resOnlyDp != null) {
						resOnlyDp.close();
						resOnlyDp = null;
					}
					
					if (res != null) {
						res.close();
						res = null;
					}
					if (sql != null) {
						NativeSql.releaseResources(sql);
						sql = null;
					}

					if (sqlOnlyDp != null) {
						NativeSql.releaseResources(sqlOnlyDp);
						sqlOnlyDp = null;
					}
					// Closed on every path. If opening the facade fails, jdbc is still null here.
					jdbc.closeSession();
				}
				return data;
			}
		});
		// Attachments are added after the autonomous transaction returns. If attaching fails, the
		// request created above stays committed.
		try {
			if (anexos != null)
				addAttachment(anexos, data.id, jdbc);
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
		}
		return(RequestData)result;
	}

	public void updateRequestObservation(ProcessoManager.RequestType type, BigDecimal origId, String newObs)
			throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		try {
			sql.appendSql("UPDATE TFPREQ SET OBSERVACAO = :OBS WHERE ORIGEMTIPO = :TIPO AND ORIGEMID = :ID");
			sql.setNamedParameter("OBS", newObs);
			sql.setNamedParameter("TIPO", type.toString());
			sql.setNamedParameter("ID", origId);
			sql.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public boolean canTakeAction(BigDecimal reqID, BigDecimal codUsu) throws Exception {
		RequestData data = buildRequestType(reqID);
		// Only open requests can be acted on: -1, 0 and 1. Approved (2) and rejected (3) requests
		// return false.
		if (data.status < 2) {
			BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
			boolean ehMeuLiderado = ehLiderado(reqCodUsu, codUsu);
			boolean ehDp = ProcessoManager.isDP(jdbc, codUsu);
			boolean temLider = hasLeader(data.id);
			// Unlike createRequest, this uses equals, so scale matters: 5 and 5.0 are not the same
			// user.
			boolean isSameUser = reqCodUsu == null ? false : reqCodUsu.equals(codUsu);
			EmployeeType empType = null;
			if (isSameUser)
				empType = EmployeeType.Employee;
			else if (ehMeuLiderado)
				empType = EmployeeType.Leader;
			else if (ehDp)
				empType = EmployeeType.DP;

			if (data.status == 0) {
				List<BigDecimal> leaders = ProcessoManager.getPermissionForApproval(jdbc, reqCodUsu, data.origType,
						empType);
				if (leaders == null) {
					Processo proc = ProcessoManager.getSettingsFromDefault(data.origType);
					if (temLider && proc.podeAprovar(EmployeeType.Leader))
						return (ehMeuLiderado || ehDp);
					else
						return (ehDp);
				} else {
					// When no DP approval is configured for this process, a non-DP actor may act
					// only as the direct leader.
					if (empType != EmployeeType.DP ) {
						List<BigDecimal> aux = ProcessoManager.getPermissionForApproval(jdbc, reqCodUsu, data.origType,
								EmployeeType.DP);
						if (aux == null || aux.size() == 0)
							return (ehMeuLiderado);
					} else if (ehDp)
						return true;

				}
				// Otherwise the caller must be in the configured approver list.
				return (leaders.contains(codUsu));
			} else if (data.status < -1)
				return false;
			else if (data.status == -1)
				return true;
			return ehDp;
		}
		return false;
	}

	public EmployeeType nextActionBy(RequestData data, BigDecimal codUsu) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		EmployeeType actor = null;
		try {
			BigDecimal reqID = data.id;
			int status = getRequestStatus(reqID);
			ProcessoManager.RequestType type = getRequestType(reqID);
			BigDecimal codUsuLogado = null;

			// Without an authenticated session, this falls back to the given user. If that is null
			// too, -1 is used.
			try {
				codUsuLogado = AuthenticationInfo.getCurrent().getUserID();
			} catch (IllegalStateException | AuthenticationException e) {
				codUsuLogado = codUsu != null ? codUsu : BigDecimal.valueOf(-1);
			}

			catch (Exception e) {
				e.printStackTrace();
			}

			BigDecimal codGru = ProcessoManager.getCodGru(jdbc, codUsuLogado);
			Processo settings = ProcessoManager.singleton().getSettings(codGru, type);
			if (settings == null)
				settings = ProcessoManager.singleton().getProcesso(type);
			// Leader-stage routing applies only while the request is at status 0.
			if (settings.podeAprovar(EmployeeType.Leader) && status == 0) {
				if (hasLeader(reqID)) {
					if (ehMeuLiderado(reqID, codUsuLogado))
						actor = EmployeeType.Leader;
					else {
						LiderHelper lider = new LiderHelper(jdbc);
						BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
						List<BigDecimal> lideres = lider.getLideresValidados(reqCodUsu);
						BigDecimal codLider = lider.getLiderRepresentado(codUsuLogado);
						// A user acting on behalf of a leader is accepted when the represented
						// leader is one of the employee's validated leaders.
						if (lideres.contains(codLider))
							actor = EmployeeType.Leader;
						else if (ProcessoManager.isDP(jdbc, codUsuLogado)
								&& settings.podeAprovar(EmployeeType.DP))
							actor = EmployeeType.DP;
						else
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01144",
									new Exception("Este processo está configurado para aprovação somente do *líder*. Funcionários do *DP* não podem aprovar essa requisição."));

					}
				} else {
					if (ProcessoManager.isDP(jdbc, codUsuLogado))
						actor = EmployeeType.DP;
				}
			} else {
				// Any status other than 0, or a process without leader approval, needs DP approval
				// to be enabled. Otherwise an error is raised.
				if (settings.podeAprovar(EmployeeType.DP)) {
					if (ProcessoManager.isDP(jdbc, codUsuLogado))
						actor = EmployeeType.DP;
				} else
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01143",
							new Exception(
									"Este processo está configurado para aprovação somente do *líder*. Este *funcionário* #não possui# um líder cadastrado, por favor revise as *configurações*."));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			closeStatements(sql, res);
		}
		return actor;
	}

	public int getRequestStatus(BigDecimal reqID) throws Exception {
		// A request ID that is not found reads as status 0.
		int status = 0;
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT STATUS FROM TFPREQ WHERE ID=:ID");
		sql.setNamedParameter("ID", reqID);
		ResultSet res = sql.executeQuery();
		if (res.next())
			status = res.getInt("STATUS");

		res.close();
		NativeSql.releaseResources(sql);
		return status;
	}

	public int updateRequestStatus(BigDecimal reqID, BigDecimal codUsu, boolean approved,
		JsonObject persistenceOptions, String nomeUsu) throws Exception {
		RequestData data = buildRequestType(reqID);
		EmployeeType employee = nextActionBy(data, codUsu);
		int status = data.status;
		
		String isByStep = null;
		Boolean islastStepRequest = null;
		
		if(persistenceOptions != null) {
			isByStep = JsonUtils.getString(persistenceOptions, "isByStep");
			islastStepRequest = JsonUtils.getBoolean(persistenceOptions, "islastStepRequest");
		}
		
		// Statuses 2 (approved) and 3 (rejected) are final; any further update raises PES_E01145.
		if (status < 2) {
			
			VinculoPJHelper vpjHelper = new VinculoPJHelper(jdbc);
			boolean booVPJwithDP = vpjHelper.isVPJwithDP(codUsu);
			
			if (employee == EmployeeType.Leader || employee == EmployeeType.DP) {
				BigDecimal timelineID = getTimelineId(reqID);
				BigDecimal reqCodUsu = getCodUsu(data.codFunc, data.codEmp);
				
				if(!booVPJwithDP) {
					LiderHelper helper = new LiderHelper(jdbc);
					
					// A leader's representative acting on someone who is not their direct
					// subordinate is replaced by the immediate leader. The checks below then use
					// that leader's code.
					if (helper.representaLider(codUsu) && !ehLiderado(reqCodUsu, codUsu))
						codUsu = helper.getLiderImediatoCodUsu(codUsu);
				}
				
				
				boolean ehMeuLiderado = ehLiderado(reqCodUsu, codUsu);
				boolean ehDp = ProcessoManager.isDP(jdbc, codUsu);
				Processo proc = ProcessoManager.getSettingsFromDefault(data.origType);
				if (approved) {
					List<BigDecimal> leaders = ProcessoManager.getPermissionForApproval(jdbc, reqCodUsu, data.origType,
							employee);
					if (leaders == null) {
						// Leader approval moves the request to the DP stage (1) when DP must also
						// approve. Otherwise it completes the request (2) and creates its target
						// record.
						if (proc.podeAprovar(EmployeeType.Leader) && (status == 0 && ehMeuLiderado)) {
							if (proc.podeAprovar(EmployeeType.DP)) {
								status = 1;
								String nome = nomeUsu != null ? nomeUsu : AuthenticationInfo.getCurrent().getName();
								RequestCreator.addComment(timelineID,
										"@" + nome + " aprovou esta solicitação", true);
								if (data.origType == ProcessoManager.RequestType.AjustePonto) {
									encaminhaAviso(nome, "aprovou", "Ajuste de Ponto", data, reqID);
								}
							} else {
								status = 2;
								RequestCreator.create(data.origType, reqID, timelineID, persistenceOptions, codUsu, nomeUsu);
							}
						} else if (proc.podeAprovar(EmployeeType.DP) && ehDp) {
							status = 2;
							RequestCreator.create(data.origType, reqID, timelineID, persistenceOptions, codUsu, nomeUsu);
						}
					} else {
						if (leaders.size() == 0 && !ehDp)
							throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01146",
									new Exception("Você não pode aprovar essa requisição"));
						else if (employee == EmployeeType.Leader && ehMeuLiderado && status == 0) {
							List<BigDecimal> aux = ProcessoManager.getPermissionForApproval(jdbc, reqCodUsu,
									data.origType, EmployeeType.DP);
							// Here an empty DP approver list means no DP step, so the leader's
							// approval is final.
							if (aux.size() == 0) {
								status = 2;
								RequestCreator.create(data.origType, reqID, timelineID, persistenceOptions, codUsu, nomeUsu);
							} else {
								status = 1;
								String nome = nomeUsu != null ? nomeUsu : AuthenticationInfo.getCurrent().getName();
								RequestCreator.addComment(timelineID,
										"@" + nome + " aprovou esta solicitação", true);

								if (data.origType == ProcessoManager.RequestType.AjustePonto) {
									encaminhaAviso(nome, "aprovou", "Ajuste de Ponto", data, reqID);
								}
							}
						} else if (proc.podeAprovar(EmployeeType.DP) && ehDp) {
							status = 2;
							RequestCreator.create(data.origType, reqID, timelineID, persistenceOptions);

						}
					}
				} else {
					// Any rejection is final (3), whatever the stage.
					status = 3;
					RequestCreator.reject(data.origType, reqID, timelineID, nomeUsu);
					if (data.origType == ProcessoManager.RequestType.AjustePonto) {
						String nome = nomeUsu != null ? nomeUsu : AuthenticationInfo.getCurrent().getName();
						encaminhaAviso(nome, "rejeitou", "Ajuste de Ponto", data, reqID);
					}
				}

				// In step-wise persistence, the status is written only on the last step. Earlier
				// steps return the new status without storing it.
				if(isByStep != null && "S".equalsIgnoreCase(isByStep)) {
					if(islastStepRequest != null && islastStepRequest) {
						updateRequestStatus(status, reqID, timelineID);
					}
				}else {
					updateRequestStatus(status, reqID, timelineID);
				}
			}
		} else
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01145", new Exception(
					"Esta requisição já foi " + (status == 2 ? "aprovada!" : "rejeitada!")));
		return status;
	}

	public void addAttachment(JsonArray anexos, BigDecimal reqID) throws Exception {
		addAttachment(anexos, reqID, this.jdbc);
	}
}

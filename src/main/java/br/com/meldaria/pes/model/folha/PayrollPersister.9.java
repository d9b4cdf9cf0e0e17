package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaSuplementar;
import br.com.meldaria.pes.model.folha.domain.EventosFolhaSuplementar;
import br.com.meldaria.pes.model.folha.domain.FuncionarioConvocacao;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class PayrollPersister implements StatusSubject {

	private static final boolean trace = true;
	private boolean teste;
	private boolean parametroTeste;
	private boolean deletaAvisoPrevio;

	/**
	 * Exclui a folha informada e desfaz os registros gerados pelo seu cálculo.
	 */
	public void deletePayroll(final Payroll folha) throws Exception {
		try {
			JapeSession.open();
			// All steps run in one autonomous transaction, so an exception from any step undoes
			// the earlier deletes.
			JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {

				@Override
				public Object run() throws Exception {
					// Status 1 marks a closed payroll. It is rejected before anything is touched
					// so that no partial deletion happens.
					if (folha.getStatus() != null && folha.getStatus().equals(BigDecimal.ONE))
						throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
								"PES_E00185", new IllegalStateException("Folha de referência fechada não pode ser excluída."));
					
					JapeSession.SessionHandle hnd = null;
					JdbcWrapper jdbc = null;
					if (folha.isSuplementar()) {
						try {
							hnd = JapeSession.open();
							jdbc = DBUtils.openConnection();
							BaseFolhaSuplementar baseFolhaSuplementar = BaseFolhaSuplementar.findByPK(jdbc, folha.getDatRefTimestamp(),
									folha.getCodEmp(), folha.getCodFunc(), folha.getTipFolha(), BigDecimal.valueOf(folha.getSeqFolha()));

							// A supplementary payroll must exist in its base table. Otherwise
							// nothing is deleted and the error is raised.
							if (baseFolhaSuplementar == null)
								throw (IllegalStateException) SKError.registry(TSLevel.ERROR,
										"PES_E01498", new IllegalStateException("A folha no foi encontrada no banco de dados!"));

							String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA AND SEQFOLHA=:SEQFOLHA";
							Map<String, Object> params = new HashMap<String, Object>();
							params.put("CODEMP", folha.getCodEmp());
							params.put("CODFUNC", folha.getCodFunc());
							params.put("REFERENCIA", folha.getDatRefTimestamp());
							params.put("TIPFOLHA", folha.getTipFolha());
							params.put("SEQFOLHA", folha.getSeqFolha());
							EventosFolhaSuplementar.deleteByCriteria(jdbc, where, params);

							baseFolhaSuplementar.deleteByPK(jdbc);

							updateMovSuplementar(jdbc, folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), folha.getSeqFolha());
							deletaMovimentoSuplementar(jdbc, folha.getCodEmp(), folha.getCodFunc(), TimeUtils.clearTime(TimeUtils.buildTimestamp(folha.getDatRef())), folha.getSeqFolha());
							
							BigDecimal codConv = null;
							JsonObject folhaParams = folha.getParams();
							// The convocation code comes from the params when they are present.
							// Otherwise it is looked up for the payroll's date, type and sequence.
							if (folhaParams != null)
							    codConv = JsonUtils.getBigDecimal(folhaParams, "codConvocacao");
							else
							    codConv = convocacaoIntermitente(jdbc, folha.getCodEmp(), folha.getCodFunc(), TimeUtils.clearTime(TimeUtils.buildTimestamp(folha.getDatRef())), folha.getTipFolha(), folha.getSeqFolha());
							
							if (codConv != null) {
                                FuncionarioConvocacao fc = FuncionarioConvocacao.findByPK(jdbc, codConv, folha.getCodEmp(), folha.getCodFunc());
                                if (fc != null) {
                                    // This marks the intermittent convocation as not calculated so
                                    // that it can be calculated again.
                                    fc.setCALCULADO("N");
                                    fc.saveOrUpdate(jdbc);
                                }
                            }
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							DBUtils.closeConnections(jdbc, hnd);
						}
					} else {

						try {
							hnd = JapeSession.open();
							jdbc = DBUtils.openConnection();
							// A termination payroll cannot be deleted while a complementary
							// termination exists for the same employee.
							if ("R".equals(folha.getTipFolha()) && hasRescisaoComplementar(jdbc, folha.getCodEmp(), folha.getCodFunc()))
								throw (Exception) SKError.registry(TSLevel.ERROR,
										"PES_E01496", new Exception("Não foi possível deletar folha de rescisão pois funcionário possui folha de rescisão complementar."));

						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							DBUtils.closeConnections(jdbc, hnd);
						}
						
						// Remover medias
						NativeSql sqlDeleteMedias = null;
						try {
							hnd = JapeSession.open();
							jdbc = DBUtils.openConnection();
							sqlDeleteMedias = new NativeSql(jdbc);
							sqlDeleteMedias.appendSql("DELETE FROM TFPNEWMED WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND ORIGEM = :ORIGEM");
							sqlDeleteMedias.setNamedParameter("CODEMP", folha.getCodEmp());
							sqlDeleteMedias.setNamedParameter("CODFUNC", folha.getCodFunc());
							// TFPNEWMED uses the payroll type as ORIGEM, so only the averages
							// produced by this payroll type are removed.
							sqlDeleteMedias.setNamedParameter("REFERENCIA", folha.getDatRef());
							sqlDeleteMedias.setNamedParameter("ORIGEM", folha.getTipFolha());
							sqlDeleteMedias.executeUpdate();
						} catch (Exception ex) {
							ex.printStackTrace();
							throw ex;
						} finally {
							DBUtils.closeConnections(sqlDeleteMedias, jdbc, hnd);
						}
						
						NativeSql sql = null;
						ResultSet res = null;
						try {
							hnd = JapeSession.open();
							jdbc = DBUtils.openConnection();
							sql = new NativeSql(jdbc);
							// Vacation payrolls F, 1 and 2 are ranked 1, 2 and 3. Only the highest
							// one present for the reference may be deleted, so they must be
							// removed in reverse order.
							sql.appendSql("SELECT MAX(CASE WHEN TIPFOLHA = 'F' THEN 1 WHEN TIPFOLHA = '1' THEN 2 WHEN TIPFOLHA = '2' THEN 3 ELSE 0 END) AS SEQUENCIA FROM ");
							// The test base table is checked only when test mode is on and the
							// test parameter is off, which is the same condition as the
							// calculation data below.
							if (!parametroTeste && teste) {
								sql.appendSql("TFPBASTESTE");
							} else {
								sql.appendSql("TFPBAS");
							}
							sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA IN ('F','1','2')");
							sql.setNamedParameter("CODEMP", folha.getCodEmp());
							sql.setNamedParameter("CODFUNC", folha.getCodFunc());
							sql.setNamedParameter("REFERENCIA", folha.getDatRef());
	
							res = sql.executeQuery();
							// The check applies only when the payroll being deleted is itself a
							// vacation payroll and a higher-ranked one exists in the same
							// reference.
							if (res.next() && ("F".equals(folha.getTipFolha()) || "1".equals(folha.getTipFolha()) || "2".equals(folha.getTipFolha()))
									&& (((res.getInt("SEQUENCIA") == 1 && !"F".equals(folha.getTipFolha()))
									|| (res.getInt("SEQUENCIA") == 2 && !"1".equals(folha.getTipFolha()))
									|| (res.getInt("SEQUENCIA") == 3 && !"2".equals(folha.getTipFolha()))))) {

								throw (Exception) SKError.registry(TSLevel.ERROR,
										"PES_E01497", new Exception("#Não foi possível# excluir essa folha de férias pois existem *outras folhas de férias na mesma referência* para o funcionario " + folha.getCodFunc() + " da empresa " + folha.getCodEmp()
												+ " que devem ser excluídas antes!"));
	
							}
						} catch (Exception e) {
							e.printStackTrace();
							throw e;
						} finally {
							DBUtils.closeConnections(res, sql, jdbc, hnd);
						}
	
						// tratar em situação de teste
						if (parametroTeste) {
							if (teste) {
								try {
									deletarTabelaCalculo(folha, "TFPFOLTESTE");
								} catch (Exception ex) {
									ex.printStackTrace();
									throw ex;
								}
								try {
									deletarTabelaCalculo(folha, "TFPBASTESTE");
								} catch (Exception ex) {
									ex.printStackTrace();
									throw ex;
								}
							} else {
								try {
									deletarTabelaCalculo(folha, "TFPFOL");
								} catch (Exception ex) {
									ex.printStackTrace();
									throw ex;
								}
								try {
									deletarTabelaCalculo(folha, "TFPBAS");
								} catch (Exception ex) {
									ex.printStackTrace();
									throw ex;
								}
							}
						} else {
							// tratar em situação de não teste
							try {
								deletarTabelaCalculo(folha, "TFPFOL");
								deletarTabelaCalculo(folha, "TFPFOLTESTE");
							} catch (Exception ex) {
								ex.printStackTrace();
								throw ex;
							}
							try {
								deletarTabelaCalculo(folha, "TFPBAS");
								deletarTabelaCalculo(folha, "TFPBASTESTE");
							} catch (Exception ex) {
								ex.printStackTrace();
								throw ex;
							}
						}
	
						// This second pass with the true flag runs for every mode, after the base
						// tables have been cleared.
						deletarTabelaCalculo(folha, "TFPFOL", true);
						deletarTabelaCalculo(folha, "TFPFOLTESTE", true);
						
						try {
							deletarTabelaCalculo(folha, "LOGFOLHA");
						} catch (Exception ex) {
							ex.printStackTrace();
							throw ex;
						}
						try {
							deletarTabelaCalculo(folha, "AUDITTFPFOL");
						} catch (Exception ex) {
							ex.printStackTrace();
							throw ex;
						}
						try {
							deletarTabelaCalculo(folha, "AUDITTFPBAS");
						} catch (Exception ex) {
							ex.printStackTrace();
							throw ex;
						}
	
						// The employee's termination-related code is changed before the employee
						// row is reactivated further below.
						if ("R".equals(folha.getTipFolha())) {
							try {
								alteraCODTPRFuncionario(folha);
							} catch (Exception ex) {
								ex.printStackTrace();
								throw ex;
							}
						}
						deletaValoresPlanoSaude(folha);
						
						if ("NR".equals(folha.getTipFolha())) {
							PayrollProvision provision = folha.getProvision();
							if (provision != null) {
								NativeSql sqlProv = null;
								try {
									hnd = JapeSession.open();
									jdbc = DBUtils.openConnection();
									sqlProv = new NativeSql(jdbc);
									
									// For NR payrolls with a provision, every TFPSAL row of the
									// reference is removed, not only the rows of one payroll.
									sqlProv.appendSql("DELETE FROM TFPSAL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA");
									sqlProv.setNamedParameter("CODEMP", folha.getCodEmp());
									sqlProv.setNamedParameter("CODFUNC", folha.getCodFunc());
									sqlProv.setNamedParameter("REFERENCIA", folha.getDatRef());
									sqlProv.executeUpdate();
								} catch (Exception e) {
									e.printStackTrace();
									throw e;
								} finally {
									DBUtils.closeConnections(sqlProv, jdbc, hnd);
								}
							}
						}

						if ("F".equals(folha.getTipFolha()) || "1".equals(folha.getTipFolha()) || "2".equals(folha.getTipFolha())) {
							boolean feriasCol = false;
							NativeSql sqlDeleteFer = null;
							NativeSql sqlDeleteOco = null;
							NativeSql sqlUpdate = null;
							NativeSql sqlQuery = null;
							NativeSql sqlDelete = null;
							NativeSql sqlFer = null;
							ResultSet rs = null;
							ResultSet rsFer = null;
							try {
								hnd = JapeSession.open();
								jdbc = DBUtils.openConnection();
	
								JsonObject dadosFunc = FolhaUtils.getDadosFunc(folha.getCodEmp(), folha.getCodFunc());
								// The default of 30 vacation days per month is used when the
								// employee data gives no DIASFERIAS.
								BigDecimal diasFerMes = BigDecimal.valueOf(30);
								if (dadosFunc != null && JsonUtils.getBigDecimal(dadosFunc, "DIASFERIAS") != null)
									diasFerMes = JsonUtils.getBigDecimal(dadosFunc, "DIASFERIAS");

								sqlDeleteOco = new NativeSql(jdbc);
								sqlDeleteOco.appendSql("DELETE FROM TFPOCO WHERE NUOCOR = :NUOCOR");
	
								sqlUpdate = new NativeSql(jdbc);
								sqlQuery = new NativeSql(jdbc);
	
								sqlFer = new NativeSql(jdbc);
								if (folha.getParams() != null && !folha.getParams().isJsonNull() && folha.getParams().has("feriasCol")) {
									feriasCol = folha.getParams().getAsJsonPrimitive("feriasCol").getAsBoolean();
									if (feriasCol)
										deleteMultiAquisitivo(jdbc, folha);
								}
	
								sqlFer.appendSql(
										"SELECT * FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTSAIDA IS NOT NULL) AND DTSAIDA IS NOT NULL ORDER BY SEQUENCIA DESC");
								sqlFer.setNamedParameter("CODEMP", folha.getCodEmp());
								sqlFer.setNamedParameter("CODFUNC", folha.getCodFunc());
	
								sqlQuery.setNamedParameter("CODEMP", folha.getCodEmp());
								sqlQuery.setNamedParameter("CODFUNC", folha.getCodFunc());
	
								int nuocor = 0;
								String aprovado = null;
								int qtdDiasSol = 0;
								Timestamp dtfinaqui = null;
								Timestamp dtIniAqui = null;
	
								int seq = 0;
								int numdiasfer = 0;
								int numDiasAbono = 0;
								int numDiasFerCol = 0;
								int numDiasLicRem = 0;
								int diasFerDeletado = 0;
								int faltPer = 0;

								rsFer = sqlFer.executeQuery();
								if (rsFer.next()) {
									// This is read again here because the params flag takes
									// priority. Only without it is the collective vacation
									// inferred from NUMDIASFERCOL on the last taken row.
									if (folha.getParams() != null && !folha.getParams().isJsonNull() && folha.getParams().has("feriasCol")) {
										feriasCol = folha.getParams().getAsJsonPrimitive("feriasCol").getAsBoolean();
									} else {
										BigDecimal ferCol = rsFer.getBigDecimal("NUMDIASFERCOL");
										feriasCol = (ferCol != null && !BigDecimal.ZERO.equals(ferCol));
									}
	
									seq = rsFer.getInt("SEQUENCIA");
									numdiasfer = rsFer.getInt("NUMDIASFER");
									numDiasAbono = rsFer.getInt("ABONOPEC");
									numDiasFerCol = rsFer.getInt("NUMDIASFERCOL");
									numDiasLicRem = rsFer.getInt("NUMDIASLICREM");
									qtdDiasSol = rsFer.getInt("QTDDIASSOLFERIAS");
									aprovado = rsFer.getString("APROVADO");
									nuocor = rsFer.getInt("NUOCOR");
									dtfinaqui = rsFer.getTimestamp("DTFINAQUI");
									dtIniAqui = rsFer.getTimestamp("DTINIAQUI");
									diasFerDeletado = numdiasfer + numDiasAbono;
									faltPer = rsFer.getInt("FALTPER");

									if (feriasCol) {
										sqlQuery.resetSqlBuf();
										// For collective vacations the returned days come from the
										// open, not yet taken row of the newest period, and this
										// replaces NUMDIASFER + ABONOPEC.
										sqlQuery.appendSql("SELECT NUMDIASFER FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'N' AND DTSAIDA IS NULL AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC)");
										sqlQuery.setNamedParameter("CODEMP", folha.getCodEmp());
										sqlQuery.setNamedParameter("CODFUNC", folha.getCodFunc());
										rs = sqlQuery.executeQuery();
										if (rs.next())
											diasFerDeletado = rs.getInt("NUMDIASFER");
									}
								}
								DBUtils.closeConnections(rs);
	
								// When no taken vacation row exists, nuocor stays 0 and the delete
								// is run with NUOCOR = 0.
								sqlDeleteOco.setNamedParameter("NUOCOR", nuocor);
								sqlDeleteOco.executeUpdate();
	
								sqlQuery.resetSqlBuf();
								sqlQuery.appendSql(
										"SELECT DTFINAQUI FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC)");
								rs = sqlQuery.executeQuery();
								// next() is not checked. An employee with no TFPFER rows makes
								// getTimestamp throw, and the whole deletion rolls back.
								rs.next();
								Timestamp dtfinaqui2 = rs.getTimestamp("DTFINAQUI");
								DBUtils.closeConnections(rs);

								if (!feriasCol && numDiasFerCol == 0) {
									if ("S".equals(aprovado) && (qtdDiasSol > 0 || faltPer >= 30)) {
										//Calcula dias restantes do período aquisitivo referente as férias deletadas e exclui o periodo aquisitivo criado para as férias, deixando assim somente o aquisitivo original
										sqlDelete = new NativeSql(jdbc);
										sqlDelete.appendSql("DELETE FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND (DTINIAQUI > :DTFINAQUI OR DTFINAQUI = :DTFINAQUI) AND DTSAIDA IS NULL AND DTPREVISTA IS NULL AND ATUALFERGOZ = 'N'");
										sqlDelete.setNamedParameter("CODEMP", folha.getCodEmp());
										sqlDelete.setNamedParameter("CODFUNC", folha.getCodFunc());
										sqlDelete.setNamedParameter("DTFINAQUI", dtfinaqui);
	
										sqlUpdate.appendSql(
												"UPDATE TFPFER SET DTSAIDA=NULL,DTPREVISTA=NULL,ATUALFERGOZ='N',REFERENCIA=NULL,NUOCOR=NULL,ADIANTA13SAL='N',QTDDIASSOLFERIAS=0,ABONOINICIO='N',ABONOPEC=0,");
										if (faltPer > 0) {
											int numDiasFerGoz = 0;
											// This loop continues the same cursor that already
											// supplied the first (highest SEQUENCIA) row, so it
											// only sees the older sequences of that period.
											// Reading rsFer before this point would change the
											// sum.
											while (rsFer.next()) {
												if (rsFer.getInt("SEQUENCIA") < seq) {
													numDiasFerGoz += rsFer.getInt("NUMDIASFER");
												}
											}
											// With absences (faltPer > 0), the days are rebuilt
											// from 30 minus the days of earlier sequences in the
											// same period, plus the cash allowance days. For
											// example, seq 3 with 10 and 5 days in earlier
											// sequences and 10 allowance days gives (30 - 15) + 10
											// = 25.
											sqlUpdate.appendSql("NUMDIASFER = " + (((seq > 1) ? (30 - numDiasFerGoz) : 30) + numDiasAbono));
										} else {
											int diasRemanescentes = getRemainingDays(jdbc, folha, dtIniAqui);
											int diasRemanescentesAbonos = diasRemanescentes + numDiasAbono;
											// The days still left in the acquisition period, plus
											// the allowance days, are added back to the current
											// NUMDIASFER instead of resetting it.
											sqlUpdate.appendSql("NUMDIASFER = NUMDIASFER + " + diasRemanescentesAbonos);
										}
										sqlUpdate.appendSql(
												" WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC) AND SEQUENCIA = (SELECT MAX(SEQUENCIA) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC AND DTSAIDA IS NOT NULL AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC))");
										// The TFPFER delete runs only after the UPDATE text is
										// built. The UPDATE targets the row with the highest
										// DTFINAQUI, so deleting the newer empty periods first is
										// what makes that subquery land on the original
										// acquisition period.
										sqlDelete.executeUpdate();
									} else if (seq > 1) {
										// caso tenha mais de 1 registro pega a ultima folha de ferias relativa ao aquisitivo do dia e atualiza
										sqlUpdate.appendSql(
												"UPDATE TFPFER SET DTSAIDA = NULL, DTPREVISTA = NULL, ABONOPEC = 0, NUMDIASFER = NUMDIASFER + :DIAS, ATUALFERGOZ = 'N', ADIANTA13SAL = 'N', REFERENCIA = NULL, NUOCOR = NULL WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP =:CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC) AND SEQUENCIA = (SELECT MAX(SEQUENCIA) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC)");
										sqlUpdate.setNamedParameter("DIAS", numdiasfer);
									} else {
										// If the deleted vacation's period ends after the newest
										// period found now, that newer period is only reopened and
										// NUMDIASFER is kept. Otherwise NUMDIASFER is reset to 30.
										if (dtfinaqui != null && dtfinaqui.compareTo(dtfinaqui2) > 0) {
											sqlUpdate.appendSql(
													"UPDATE TFPFER SET DTSAIDA = NULL, DTPREVISTA = NULL, ABONOPEC = 0, ATUALFERGOZ = 'N', REFERENCIA = NULL, NUOCOR = NULL, ADIANTA13SAL = 'N' WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP =:CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC) AND SEQUENCIA = (SELECT MAX(SEQUENCIA) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC)");
										} else {
											sqlUpdate.appendSql(
													"UPDATE TFPFER SET DTSAIDA = NULL, DTPREVISTA = NULL, ABONOPEC = 0, NUMDIASFER = 30, ATUALFERGOZ = 'N', REFERENCIA = NULL, NUOCOR = NULL, ADIANTA13SAL = 'N' WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP =:CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC)");
										}
									}
								} else {
									// Quando for férias coletivas exclui os períodos aquisitivos criados para as férias
									// coletivas e atualiza o período aquisitivo original com os dias não gozados
									sqlDeleteFer = new NativeSql(jdbc);
									Timestamp dtIniFerias = JsonUtils.getTimestamp(folha.getParams(), "iniFerias");
									// If the period closes on or after the payment date, the
									// periods created for the collective vacation end the day
									// before the vacation start, so the delete targets that exact
									// end date rather than the newest period.
									boolean fechaPosteriorDtPgto = (dtIniFerias != null && dtfinaqui != null && folha.getDatPagto() != null && !dtfinaqui.before(TimeUtils.buildTimestamp(folha.getDatPagto())));
									
									if (fechaPosteriorDtPgto) {
										sqlDeleteFer.appendSql("DELETE FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'N' AND DTSAIDA IS NULL AND DTFINAQUI = :DTFINAQUI AND (APROVADO = 'N' OR APROVADO IS NULL)");
										sqlDeleteFer.setNamedParameter("DTFINAQUI", TimeUtils.dataAddDay(dtIniFerias, -1));
									} else {
										sqlDeleteFer.appendSql(
												"DELETE FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'N' AND DTSAIDA IS NULL AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC) AND (APROVADO = 'N' OR APROVADO IS NULL)");
									}
									sqlDeleteFer.setNamedParameter("CODEMP", folha.getCodEmp());
									sqlDeleteFer.setNamedParameter("CODFUNC", folha.getCodFunc());
									sqlDeleteFer.executeUpdate();
									
									if (seq == 1) {
										sqlUpdate.appendSql(
												"UPDATE TFPFER SET DTSAIDA = NULL, DTPREVISTA = NULL, DTFINAQUI = :DTFINAQUI, ABONOPEC = 0, NUMDIASFER = 30, NUMDIASFERCOL = 0, NUMDIASLICREM = 0, ATUALFERGOZ = 'N', REFERENCIA = NULL, NUOCOR = NULL, ADIANTA13SAL = 'N' WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP =:CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI");
										// A first-sequence collective vacation restores a one-year
										// period, ending the day before its anniversary. For
										// example, a start of 01/03 gives an end of 28/02 of the
										// next year.
										sqlUpdate.setNamedParameter("DTFINAQUI", TimeUtils.dataAddDay(TimeUtils.dataAddYear(dtIniAqui, 1), -1));
										sqlUpdate.setNamedParameter("DTINIAQUI", dtIniAqui);
									} else {
										if (dtfinaqui != null && dtfinaqui.compareTo(dtfinaqui2) < 0) {
											int diasUltimoAquisitivo = getUltimosDiasAquisitivo(jdbc, folha);
											int totalDiasUltimoAquisitivo = getTotalDiasAquisitivo(jdbc, folha);
											// Collective vacation days minus paid leave days give
											// the days to return. The result is capped by what is
											// left in the last period and topped up when that
											// period has fewer than the monthly vacation days. For
											// example, with 20 collective days, 5 leave days, 10
											// remaining days, a total of 25 and DIASFERIAS 30, the
											// value is 15, then 10, then 10 + (30 - 25) = 15.
											numdiasfer = numDiasFerCol - numDiasLicRem;
											
											if(diasUltimoAquisitivo >  0 && numdiasfer > diasUltimoAquisitivo) {
												numdiasfer = diasUltimoAquisitivo;
											}
											
											if(totalDiasUltimoAquisitivo < diasFerMes.intValue()) {
												numdiasfer += (diasFerMes.intValue() - totalDiasUltimoAquisitivo);
											}
										} else {
											// When the deleted period is not older than the newest
											// one, the collective days plus the deleted regular
											// and allowance days go back to the period.
											numdiasfer = numDiasFerCol + diasFerDeletado;
										}
										sqlUpdate.appendSql(
												"UPDATE TFPFER SET DTSAIDA = NULL, DTPREVISTA = NULL, NUMDIASFER = :DIASFERIAS, ABONOPEC = 0, NUMDIASFERCOL = 0, NUMDIASLICREM = 0, ATUALFERGOZ = 'N', REFERENCIA = NULL, NUOCOR = NULL, ADIANTA13SAL = 'N' WHERE nullValue(PERQUITADO, 'N') <> 'S' AND CODEMP =:CODEMP AND CODFUNC = :CODFUNC AND DTFINAQUI = (SELECT MAX(DTFINAQUI) FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC =:CODFUNC) AND SEQUENCIA = :SEQUENCIA");
										sqlUpdate.setNamedParameter("SEQUENCIA", seq);
										sqlUpdate.setNamedParameter("DIASFERIAS", numdiasfer);
									}
								}
								sqlUpdate.setNamedParameter("CODEMP", folha.getCodEmp());
								sqlUpdate.setNamedParameter("CODFUNC", folha.getCodFunc());
								sqlUpdate.executeUpdate();
	
								if(rsFer != null)
									rsFer.close();
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							} finally {
								DBUtils.closeConnections(sqlQuery);
								DBUtils.closeConnections(sqlUpdate);
								DBUtils.closeConnections(sqlDeleteOco);
								DBUtils.closeConnections(sqlDeleteFer);
								DBUtils.closeConnections(rs, sqlDelete, jdbc, hnd);
							}
						} else if (folha.getTipFolha().equals("R")) {
							EntityFacade dwfFacade = null;
							PersistentLocalEntity pleFun = null;
							DynamicVO fun = null;
							
							// TFPFUN
							try {
								dwfFacade = EntityFacadeFactory.getDWFFacade();
								pleFun = dwfFacade.findEntityByPrimaryKey("Funcionario", new Object[] { folha.getCodEmp(), folha.getCodFunc() });
								fun = (DynamicVO) pleFun.getValueObject();
							} catch (Exception ex) {
								ex.printStackTrace();
								trace("Falha ao recuperar linha da TFPFUN para Atualização");
								throw ex;
							}
							// This reactivates the employee as situation 1 and clears the
							// dismissal data that was written by the termination.
							fun.setProperty("SITUACAO", "1");
							fun.setProperty("DTDEM", null);
							fun.setProperty("NUMPROCTSVE", null);
							fun.setProperty("DTAVISOPREVIO", null);
							fun.setProperty("CAUSAAFAST", null);
							fun.setProperty("AFASTFGTS", null);
							fun.setProperty("AFASTRAIS", null);
							fun.setProperty("CODSAQ", null);
							pleFun.setValueObject((EntityVO) fun);
							
							//Atualiza a TFPTOM passando as datas demissionais para nulo
							NativeSql sqlUpdateDataFim = null;
							try {
								hnd = JapeSession.open();
								jdbc = DBUtils.openConnection();
								sqlUpdateDataFim = new NativeSql(jdbc);
								sqlUpdateDataFim.appendSql("UPDATE TFPTOM SET DTFIM = NULL");
								sqlUpdateDataFim.appendSql(" WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");
								// Only the TFPTOM rows closed on the dismissal date are reopened.
								// The date is taken from the calculation variables, or from
								// params.dataDemis when params are present.
								sqlUpdateDataFim.appendSql(" AND DTFIM = :DTDEM");
								
								if (folha.getParams() == null) {
									JsonObject vars = FolhaUtils.getVariaveisCalculoG(jdbc, folha.getCodEmp(), folha.getCodFunc(), folha.getDatRefTimestamp(), folha.getTipFolha());
									sqlUpdateDataFim.setNamedParameter("DTDEM", JsonUtils.getTimestamp(vars, "dataDemis"));
								} else {
									sqlUpdateDataFim.setNamedParameter("DTDEM", new Timestamp(parseDate(folha.getParams().get("dataDemis").getAsString()).getTime()));
								}

								sqlUpdateDataFim.setNamedParameter("CODFUNC", folha.getCodFunc());
								sqlUpdateDataFim.setNamedParameter("CODEMP", folha.getCodEmp());
								sqlUpdateDataFim.executeUpdate();
							} catch (Exception e) {
								e.printStackTrace();
								throw e;
							} finally {
								DBUtils.closeConnections(sqlUpdateDataFim, jdbc, hnd);
							}

							if (deletaAvisoPrevio) {
								deletarAvisoPrevio(folha);
							}
						}
					}
					return null;
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// The top-most handle is closed so that the session opened at the start is released
			// even when the body fails.
			JapeSession.close(JapeSession.getCurrentSession().getTopMostHandle());
		}
	}

}

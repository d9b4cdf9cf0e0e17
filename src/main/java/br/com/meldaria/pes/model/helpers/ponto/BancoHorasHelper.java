/*
 * Estimates what settling one employee's hour bank is worth for a reference date, as hours times
 * event indices. previsaoAcertoBancoHoras loads the calculation rule and the pay period. It finds
 * the settlement window through getPeriodoAcerto, getInicioAcerto and getFimAcerto, reads minute
 * totals and balances from TFPBHM and TFPBHS, and reduces them to a signed hrPagar in minutes. A
 * negative hrPagar is paid either through gerarMovimentoPorFaixa, which spreads the minutes over
 * events by descending index, or through the credit event alone. State is shared through the
 * static date formatter and the periodo JsonObject, which getPeriodoAcerto and getInicioAcerto
 * fill in place.
 */
package br.com.meldaria.pes.model.helpers.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.domain.ponto.BancoHorasSaldo;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class BancoHorasHelper {
	/**
	 * One formatter shared by all calls, so every date written into the JSON objects here uses the
	 * dd/MM/yyyy pattern.
	 */
	private static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * SimpleDateFormat is not thread-safe, so the shared instance is locked for the length of each
	 * format call.
	 */
	private static String formatarData(Timestamp data) {
		synchronized (sdf) {
			return sdf.format(data);
		}
	}

	/**
	 * Returns zero when no rule applies or when the computed hrPagar is zero or positive. Only a
	 * negative hrPagar, meaning minutes owed to the employee, becomes a value, as hours times
	 * event index.
	 */
	public static BigDecimal previsaoAcertoBancoHoras(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		
		boolean booQuitaBanco = false;
		boolean booUtilizaFaixaHrExtra = false;
		
		// A missing rule ends the estimate at zero, before any period or balance is read.
		JsonObject regraCalculo = MovimentoPontoHelper.getRegraCalc(jdbc, codEmp, codFunc, referencia);
		if (regraCalculo == null) {
			return BigDecimal.ZERO;	
		} 
			
		// An absent or empty MESCARENCIA leaves the grace count at zero, which also leaves the
		// settlement window in getPeriodoAcerto unshifted.
		int mesCarencia = 0;
		int mesCarenciaAtraso = 0;
		if (JsonUtils.getString(regraCalculo, "MESCARENCIA") != null && !"".equals(JsonUtils.getString(regraCalculo, "MESCARENCIA"))) {
			mesCarencia = JsonUtils.getInt(regraCalculo, "MESCARENCIA");
		}

		// Any METODOAPURABH other than 1 is treated as cyclic, including a missing value. A
		// missing value is tested before compareTo.
		boolean booBHCiclico = JsonUtils.getBigDecimal(regraCalculo, "METODOAPURABH") == null || BigDecimal.ONE.compareTo(JsonUtils.getBigDecimal(regraCalculo, "METODOAPURABH")) != 0;
		boolean booBaixaAcrescimo = "S".equals(JsonUtils.getString(regraCalculo, "BAIXAACRESCIMO"));
		// Band mode is on for ATUMOVMEN "F". It is also on for ATUMOVMEN "B" with USAFAIXAHREXTRA
		// "S" and a NULIMITEHR above zero. It picks the second calculation branch below and band
		// distribution at the end.
		booUtilizaFaixaHrExtra = "F".equals(JsonUtils.getString(regraCalculo, "ATUMOVMEN")) || 
				("B".equals(JsonUtils.getString(regraCalculo, "ATUMOVMEN"))
					&& "S".equals(JsonUtils.getString(regraCalculo, "USAFAIXAHREXTRA"))
					&& JsonUtils.getString(regraCalculo, "NULIMITEHR") != null && !"".equals(JsonUtils.getString(regraCalculo, "NULIMITEHR"))
					&& JsonUtils.getInt(regraCalculo, "NULIMITEHR") > 0);
				
		
		JsonObject periodo = FolhaUtils.getPeriodoApuraPontoJson(codEmp, codFunc, referencia, false);
		Timestamp datIni = JsonUtils.getTimestamp(periodo, "DATINI");
		Timestamp datFim = JsonUtils.getTimestamp(periodo, "DATFIM");
		// True when the period ends on its month's last day. Derived end dates are then snapped to
		// a month end so they line up with the pay period.
		boolean booUltimoDiaMes = datFim.equals(FolhaDateUtils.ultimoDiaMes(datFim));
		
		// Must run before anything reads DATAREFACERTO, because it writes that key into periodo,
		// and getInicioAcerto reads it from there.
		JsonObject periodoAcerto = getPeriodoAcerto(jdbc, codEmp, codFunc, referencia, mesCarencia, booUltimoDiaMes, periodo);
		if (periodoAcerto == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00719", new Exception("Erro ao carregar o período do acerto do Banco de Horas."));
		}
		
		Timestamp datInicioAcerto = JsonUtils.getTimestamp(periodoAcerto, "InicioAcerto");
		Timestamp datFimAcerto = JsonUtils.getTimestamp(periodoAcerto, "FimAcerto");
		Timestamp datReferenciaAcerto = JsonUtils.getTimestamp(periodoAcerto, "ReferenciaAcerto");
		Timestamp datFimCarencia = null;
		
		BigDecimal totCredSemMesAcerto = null;
		BigDecimal hrPagar = BigDecimal.ZERO;
		
		// Minute sums for CREDDEBBCH 1 and -1 over the pay period, with datFim excluded; no rows
		// gives zero.
		BigDecimal creditosMes = getHorasMes(jdbc, codEmp, codFunc, 1, datIni, datFim);
		BigDecimal debitosMes = getHorasMes(jdbc, codEmp, codFunc, -1, datIni, datFim);
		
		// Balance at the reference date; a missing or null SALDO is taken as zero, and
		// saldoFinalCarencia carries the same value into the branches.
		JsonObject saldoBH = BancoHorasSaldo.PegaSaldoBancoHoras(jdbc, codEmp, codFunc, referencia);
		BigDecimal saldoFinalCarenciaBH = BigDecimal.ZERO;
		BigDecimal saldoAcerto = BigDecimal.ZERO;
		if (saldoBH.has("SALDO") && JsonUtils.getBigDecimal(saldoBH, "SALDO") != null) {
			saldoFinalCarenciaBH = JsonUtils.getBigDecimal(saldoBH, "SALDO");
		}
		BigDecimal saldoFinalCarencia = saldoFinalCarenciaBH;
		
		// The FPATUMESAPU logical parameter decides whether the grace window ends at datFim itself
		// or one dataAdd step earlier.
		boolean booUtilRefPagBH = (FolhaUtils.getParameterSpecificFieldByKey("FPATUMESAPU", FolhaUtils.ParameterField.LOGICO)).equals(true);
		
		if (booBHCiclico) {
			booQuitaBanco = false;
			
			if (JsonUtils.getString(regraCalculo, "MESCARENCIAATRASO") != null && !"".equals(JsonUtils.getString(regraCalculo, "MESCARENCIAATRASO"))) {
				mesCarenciaAtraso = JsonUtils.getInt(regraCalculo, "MESCARENCIAATRASO");
			} else {
				mesCarenciaAtraso = mesCarencia;
			}

			// The settlement balance is read one dataAdd step after the settlement reference date;
			// a null SALDO leaves it at zero.
			JsonObject obj = BancoHorasSaldo.PegaSaldoBancoHoras(jdbc, codEmp, codFunc, TimeUtils.dataAdd(datReferenciaAcerto, 1, 2));
			if (JsonUtils.getBigDecimal(obj, "SALDO") != null) {
				saldoAcerto = JsonUtils.getBigDecimal(obj, "SALDO");
			}
			
			if (booUtilRefPagBH) {
				datFimCarencia = datFim;
			} else {
				datFimCarencia = TimeUtils.dataAdd(datFim, -1, 2);
			}
			
			if (booUltimoDiaMes) {
				datFimCarencia = FolhaDateUtils.ultimoDiaMes(datFimCarencia);
			}

			// Credits from the settlement start up to the grace end, exclusive. These are set only
			// on the cyclic branch, which is the only branch that reads them.
			totCredSemMesAcerto = getHorasMes(jdbc, codEmp, codFunc, 1, datInicioAcerto, datFimCarencia);
		} else {
			Timestamp datInicio = JsonUtils.getTimestamp(regraCalculo, "DTINICIOAPURABH");
			if (datInicio == null) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00720", new Exception("Há um erro na configuração da regra de cálculo: "+JsonUtils.getBigDecimal(regraCalculo, "CODREGCALC")+". Campo 'Início do período' não pode ser vazio quando o 'Método de Apuração' é por 'Período Completo'."));
			}
			
			int intMeses = FolhaDateUtils.getDifferenceBetweenDatesInMonths(datInicio, datFim);
			// This is a modulo by the grace-month count; a MESCARENCIA of zero or missing
			// never settles the bank on this branch. With a start date 6 months before datFim
			// and MESCARENCIA 3, 6 % 3 == 0 and the bank is settled this month.
			booQuitaBanco = mesCarencia > 0 && (intMeses % mesCarencia) == 0;
			
			if (booQuitaBanco) {
				// Worked example: balance 120, credits 60, debits 30 gives a settlement balance of
				// 150. The simple path then sets hrPagar to -150, so 150 minutes are paid.
				saldoAcerto = saldoFinalCarencia.add(creditosMes).subtract(debitosMes);
			} else {
				saldoAcerto = BigDecimal.ZERO;
			}
		}
		
		// From here hrPagar uses the sign convention of the final step: negative means minutes to
		// pay, zero or positive pays nothing.
		if (!booUtilizaFaixaHrExtra) {
			if (!saldoAcerto.equals(BigDecimal.ZERO)) {
				if (booBHCiclico) {
					// With a positive current balance, only the part not covered by credits since
					// InicioAcerto is paid. For example, a balance of 600 and credits of 240 give
					// hrPagar -360, and 360 minutes are paid.
					if (saldoFinalCarencia.compareTo(BigDecimal.ZERO) > 0) {
						if (totCredSemMesAcerto.compareTo(saldoFinalCarencia) > 0) {							
							hrPagar = BigDecimal.ZERO;
						} else {
							hrPagar = totCredSemMesAcerto.subtract(saldoFinalCarencia);
						}
					} else {						
						// With a zero or negative current balance, hrPagar becomes the part of the
						// settlement deficit that credits since InicioAcerto do not cover, or
						// zero; it is never negative here.
						if (totCredSemMesAcerto.compareTo(saldoAcerto.abs()) > 0 || saldoAcerto.compareTo(BigDecimal.ZERO) > 0) {
							hrPagar = BigDecimal.ZERO;
						} else {
							hrPagar = saldoAcerto.abs().subtract(totCredSemMesAcerto);
						}
					}
				} else {
					// Non-cyclic settlement pays the whole settlement balance: a positive balance
					// becomes a negative hrPagar.
					hrPagar = saldoAcerto.multiply(BigDecimal.valueOf(-1));
				}
			}
		} else {
			JsonObject saldo = getSaldoFinalCarencia(jdbc, codEmp, codFunc, datIni);
			// getSaldoFinalCarencia may return null when no TFPBHS row exists at or before datIni.
			// A missing row or value is taken as zero.
			BigDecimal saldoFinalCarenciaAcresc = saldo != null ? JsonUtils.getBigDecimal(saldo, "SALDOCRESCFINAL") : null;
			if (saldoFinalCarenciaAcresc == null) {
				saldoFinalCarenciaAcresc = BigDecimal.ZERO;
			}
			
			// Surcharge-weighted minutes inside the settlement window, floored at zero so a net
			// debit never adds to the write-off.
			BigDecimal acrescimoMesCarencia = getAcrescimoBHMes(jdbc, codEmp, codFunc, datInicioAcerto, datFimAcerto);
			if (acrescimoMesCarencia.compareTo(BigDecimal.ZERO) < 0) {
				acrescimoMesCarencia = BigDecimal.ZERO;
			}
			
			// Unlike getHorasMes, this sum includes datFim, and it keeps the CREDDEBBCH sign, so
			// it can be negative.
			BigDecimal acrescimoMes = getAcrescimoBHMes(jdbc, codEmp, codFunc, datIni, datFim);
			
			BigDecimal saldoFinalAcrescBaixa = BigDecimal.ZERO;
			BigDecimal acrescimoMesBaixa = BigDecimal.ZERO;
			BigDecimal baixaAcrescimo = BigDecimal.ZERO;
			BigDecimal compensaAcrescimo = BigDecimal.ZERO;
			
			// Without BAIXAACRESCIMO the write-off inputs stay zero and the window surcharge is
			// cleared, so the branches below reduce to the plain balance comparison.
			if (booBaixaAcrescimo) {
				saldoFinalAcrescBaixa = saldoFinalCarenciaAcresc;
				acrescimoMesBaixa = acrescimoMes;
			} else {
				acrescimoMesCarencia = BigDecimal.ZERO;					
			}	
			
			if (!saldoAcerto.equals(BigDecimal.ZERO)) {
				if (booBHCiclico) {
					if (saldoAcerto.compareTo(BigDecimal.ZERO) > 0) {
						// Same positive-balance rule as the simple path; the write-off amount is
						// then capped by the accumulated surcharge balance.
						if (totCredSemMesAcerto.compareTo(saldoFinalCarencia) > 0) {
							hrPagar = BigDecimal.ZERO;
						} else {
							hrPagar = totCredSemMesAcerto.subtract(saldoFinalCarencia);
						}
					
						if (saldoFinalAcrescBaixa.compareTo(acrescimoMesCarencia) >= 0) {
							baixaAcrescimo = acrescimoMesCarencia;
						} else if(saldoFinalAcrescBaixa.compareTo(BigDecimal.ZERO) > 0) {
							baixaAcrescimo = acrescimoMesCarencia.subtract(saldoFinalAcrescBaixa);
						}
					} else {
						// The deficit is covered when credits since InicioAcerto plus the
						// accumulated surcharge exceed it; nothing is paid and the whole surcharge
						// balance is written off.
						if (totCredSemMesAcerto.add(saldoFinalAcrescBaixa).compareTo(saldoAcerto.abs()) > 0) {
							hrPagar = BigDecimal.ZERO;
							baixaAcrescimo = saldoFinalAcrescBaixa;
							compensaAcrescimo = saldoFinalAcrescBaixa;
						} else {
							if (totCredSemMesAcerto.compareTo(saldoAcerto.abs()) < 0) {
								hrPagar = saldoAcerto.abs().subtract(totCredSemMesAcerto);
							} else {
								hrPagar = BigDecimal.ZERO;
							}
							
							// Only the uncovered deficit above the accumulated surcharge is
							// carried forward, and that surcharge is written off in full.
							if (hrPagar.compareTo(saldoFinalAcrescBaixa) > 0) {
								hrPagar = hrPagar.subtract(saldoFinalAcrescBaixa);
								baixaAcrescimo = saldoFinalAcrescBaixa;
								// The month's own credits, and then its surcharge, are taken off
								// only when the late grace count is exactly one above MESCARENCIA.
								// With an uncovered 100, credits 30 and surcharge 50, 20 minutes
								// remain.
								if (hrPagar.compareTo(BigDecimal.ZERO) > 0 && creditosMes.compareTo(BigDecimal.ZERO) > 0 && (mesCarenciaAtraso - mesCarencia) == 1) {
									hrPagar = hrPagar.subtract(creditosMes);
									if (hrPagar.compareTo(BigDecimal.ZERO) <= 0) {
										hrPagar = BigDecimal.ZERO;
									} else {
										hrPagar = hrPagar.subtract(acrescimoMesBaixa);
										if (hrPagar.compareTo(BigDecimal.ZERO) <= 0) {
											// A surcharge larger than the remainder leaves hrPagar
											// zero or negative. Adding that value to the write-off
											// takes back the part the deficit did not use.
											baixaAcrescimo = baixaAcrescimo.add(hrPagar);
											hrPagar = BigDecimal.ZERO;
										} else {
											baixaAcrescimo = baixaAcrescimo.add(acrescimoMesBaixa);
											compensaAcrescimo = acrescimoMesBaixa;
										}
									}
								}
								compensaAcrescimo = compensaAcrescimo.add(saldoFinalAcrescBaixa);
							} else {
								// When the surcharge covers the deficit nothing is paid. Under
								// BAIXAACRESCIMO the write-off is the uncovered amount, or the
								// whole surcharge balance when nothing was uncovered.
								if (booBaixaAcrescimo) {
									if (hrPagar.compareTo(BigDecimal.ZERO) > 0) {
										baixaAcrescimo = hrPagar;
										compensaAcrescimo = hrPagar;
									} else {
										baixaAcrescimo = saldoFinalAcrescBaixa;
										compensaAcrescimo = BigDecimal.ZERO;
									}
								}
								hrPagar = BigDecimal.ZERO;
							}
						}
					}
				} else {
					hrPagar = saldoAcerto.multiply(BigDecimal.valueOf(-1));
					if (booBaixaAcrescimo) {
						// The surcharge pool for a full-period settlement is the stored surcharge
						// balance plus this month's surcharge.
						saldoFinalAcrescBaixa = saldoFinalCarenciaAcresc.add(acrescimoMes);
						if (hrPagar.compareTo(BigDecimal.ZERO) > 0) {
							// Worked example: saldoAcerto -100 gives hrPagar 100. A pool of 40
							// lowers it to 60, and a pool of 130 clamps it to zero with 100
							// counted as compensated.
							hrPagar = hrPagar.subtract(saldoFinalAcrescBaixa);
							if (hrPagar.compareTo(BigDecimal.ZERO) < 0) {
								compensaAcrescimo = saldoFinalAcrescBaixa.subtract(hrPagar.abs());
								hrPagar = BigDecimal.ZERO;
							} else {
								compensaAcrescimo = saldoFinalAcrescBaixa;
							}
						}
						baixaAcrescimo = saldoFinalAcrescBaixa;
					}
				}
			}
		}
		
		BigDecimal realHrPagar = BigDecimal.ZERO;
		BigDecimal eventoCredito = BigDecimal.ZERO;
		
		// CODEVENCRED names the event whose index prices minutes on the plain path and any
		// leftover on the band path; absent means zero.
		if (JsonUtils.getBigDecimal(regraCalculo, "CODEVENCRED") != null) {
			eventoCredito = JsonUtils.getBigDecimal(regraCalculo, "CODEVENCRED");
		}
		// NUFAIXAPGTOBH "S" sends payment through band distribution even when band mode is off.
		boolean gloBooUsaFaixaPagBH = "S".equals(JsonUtils.getString(regraCalculo, "NUFAIXAPGTOBH"));
		
		// Only a negative hrPagar reaches payment; realHrPagar holds its magnitude in minutes.
		if (hrPagar.compareTo(BigDecimal.ZERO) <= 0 && hrPagar.compareTo(BigDecimal.ZERO) < 0) {
			realHrPagar = hrPagar.abs();
			if (booUtilizaFaixaHrExtra || gloBooUsaFaixaPagBH) {
				if (!booBHCiclico) {
					// A full-period settlement distributes over a window ending at the pay period
					// end, not at the stored settlement end.
					datFimAcerto = datFim;
				}
				
				result = gerarMovimentoPorFaixa(jdbc, codEmp, codFunc, referencia, datInicioAcerto, datFimAcerto, realHrPagar, regraCalculo);
				
			} else if(!eventoCredito.equals(BigDecimal.ZERO)) {
				// The minutes are truncated to an int, converted to text, and parsed as a decimal
				// after the colon becomes a dot. With a zero CODEVENCRED and no band routing, the
				// result stays zero.
				realHrPagar = new BigDecimal(FolhaTimeUtils.converterMinutosEmHoras(realHrPagar.intValue()).replace(":", "."));
				result = realHrPagar.multiply(getIndiceEvento(jdbc, eventoCredito));
			}
		}
		
		return result;
	}
	
	/**
	 * Sums MINUTOS in TFPBHM for one credit/debit sign. The window includes datIni and excludes
	 * datFim, and only the listed SEQUENCIA values count. A null sum from no matching rows returns
	 * zero.
	 */
	private static BigDecimal getHorasMes(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, int debCred, Timestamp datIni, Timestamp datFim) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		
		String query = "SELECT SUM(MINUTOS) AS MINUTOS " +
			"FROM TFPBHM " +
			"WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA>=:DATINI AND REFERENCIA<:DATFIM AND CREDDEBBCH=:CREDDEBBCH " +
			"AND ((SEQUENCIA < 900) OR (SEQUENCIA in (991, 995, 998)))";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CREDDEBBCH", debCred);
			sql.setNamedParameter("DATINI", datIni);
			sql.setNamedParameter("DATFIM", datFim);
			rs = sql.executeQuery();
			
			if (rs.next() && (rs.getBigDecimal("MINUTOS") != null)) {
				result = rs.getBigDecimal("MINUTOS");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				// Closing errors are printed rather than thrown, so the statement resources are
				// still released and the query result is kept.
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Builds the settlement window as dd/MM/yyyy strings InicioAcerto, FimAcerto and
	 * ReferenciaAcerto. Dates stored on the TFPBHS row for referencia win. Otherwise closing dates
	 * from TFPAFDT are used, and otherwise the current period.
	 */
	private static JsonObject getPeriodoAcerto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, int mesCarencia, boolean booUltimoDiaMes, JsonObject periodo) throws Exception {
		JsonObject result = null;
		String query = "SELECT DTPERIODOINI AS DATAINICIO, DTPERIODOFIM AS DATAFIM FROM TFPBHS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA";
		NativeSql sql = null;
		ResultSet rs = null;
		
		Timestamp datIni = JsonUtils.getTimestamp(periodo, "DATINI");
		Timestamp datFim = JsonUtils.getTimestamp(periodo, "DATFIM");
		// Defaults: the start and the reference move back mesCarencia dataAdd steps from the
		// period start and from referencia.
		Timestamp datInicioAcerto = TimeUtils.dataAdd(datIni, mesCarencia * -1, 2);
		Timestamp datFimAcerto = null;
		Timestamp datRefAcerto = TimeUtils.dataAdd(referencia, mesCarencia * -1, 2);			
		
		// Written into the caller's periodo before the query, since getInicioAcerto, reached on
		// the no-row branch, reads this key.
		periodo.addProperty("DATAREFACERTO", datRefAcerto != null ? formatarData(datRefAcerto) : null);
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				// A row with a null start keeps the shifted default start; a null end is filled in
				// after the branch.
				if (rs.getTimestamp("DATAINICIO") != null) {
					datInicioAcerto = rs.getTimestamp("DATAINICIO");
				}
				if (rs.getTimestamp("DATAFIM") != null) {
					datFimAcerto = rs.getTimestamp("DATAFIM");
				}
			} else {
				// getInicioAcerto writes InicioAcerto and FimAcerto into periodo and returns it
				// when a closing date is used. Otherwise this lookup falls back to the current
				// period dates.
				JsonObject periodoAcerto = getInicioAcerto(jdbc, codEmp, codFunc, periodo);
				datInicioAcerto = datIni;
				datFimAcerto = datFim;
			
				if (periodoAcerto != null) {
					if (JsonUtils.getString(periodoAcerto, "InicioAcerto") != null) {
						datInicioAcerto = JsonUtils.getTimestamp(periodoAcerto, "InicioAcerto");
					}
					
					if (JsonUtils.getString(periodoAcerto, "FimAcerto") != null) {
						datFimAcerto = JsonUtils.getTimestamp(periodoAcerto, "FimAcerto");
					}
				}
			}
			
			// When no source supplied an end, it is one dataAdd step after the start, and the
			// month end when the pay period ends on one.
			if (datFimAcerto == null) {
				datFimAcerto = TimeUtils.dataAdd(datInicioAcerto, 1, 2);
				if (booUltimoDiaMes) {
					datFimAcerto = FolhaDateUtils.ultimoDiaMes(datFimAcerto);
				}
			}
			
			result = new JsonObject();
			result.addProperty("InicioAcerto", formatarData(datInicioAcerto));
			result.addProperty("FimAcerto", formatarData(datFimAcerto));
			result.addProperty("ReferenciaAcerto", formatarData(datRefAcerto));
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}

	/**
	 * Finds the latest closing date on or before the period start. It is used only when its day of
	 * month differs from that of the settlement reference. It then writes InicioAcerto and
	 * FimAcerto into periodo and returns that same object; otherwise it returns null.
	 */
	private static JsonObject getInicioAcerto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, JsonObject periodo) throws Exception {
		JsonObject result = null;
		// DISTINCT collapses the subquery's single date to at most one row.
		String query = "SELECT DISTINCT DTFECHAMENTO " +
				"FROM TFPAFDT " +
				"WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTFECHAMENTO IS NOT NULL " +
				"AND DTFECHAMENTO = (SELECT MAX(DTFECHAMENTO) " +
				"                   FROM TFPAFDT " +
				"                   WHERE CODEMP=:CODEMP " +
				"                   AND CODFUNC=:CODFUNC " +
				"                   AND DTFECHAMENTO IS NOT NULL " +
				"                   AND DTFECHAMENTO<=:DATINI " +
				"                   )";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			Timestamp datIni = JsonUtils.getTimestamp(periodo, "DATINI");
			Timestamp datRefAcerto = JsonUtils.getTimestamp(periodo, "DATAREFACERTO");
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datIni);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				Timestamp inicio = rs.getTimestamp(1);
				if (inicio != null && TimeUtils.getDay(inicio) != TimeUtils.getDay(datRefAcerto)) {
					// InicioAcerto must be in periodo before getFimAcerto runs, because that
					// method reads its lower bound from this key.
					periodo.addProperty("InicioAcerto", inicio != null ? formatarData(inicio) : null);
					
					Timestamp fim = getFimAcerto(jdbc, codEmp, codFunc, periodo);
					periodo.addProperty("FimAcerto", fim != null ? formatarData(fim) : null);
					result = periodo;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}

	/**
	 * Returns the earliest closing date strictly after InicioAcerto, or null when there is none.
	 */
	private static Timestamp getFimAcerto(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, JsonObject periodo) throws Exception {
		Timestamp result = null;
		String query = "SELECT DISTINCT DTFECHAMENTO " +
				"FROM TFPAFDT " +
				"WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTFECHAMENTO IS NOT NULL " +
				"AND DTFECHAMENTO = (SELECT MIN(DTFECHAMENTO) " +
				"            		FROM TFPAFDT " +
				"            		WHERE CODEMP=:CODEMP " +
				"            		AND CODFUNC=:CODFUNC " +
				"            		AND DTFECHAMENTO IS NOT NULL " +
				"            		AND DTFECHAMENTO > :DATINI " +
				"            		)";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			Timestamp datIni = JsonUtils.getTimestamp(periodo, "InicioAcerto");
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datIni);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				result = rs.getTimestamp("DTFECHAMENTO");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * Returns every column of the latest TFPBHS row at or before datRef as a JsonObject, or null
	 * when the employee has no such row.
	 */
	private static JsonObject getSaldoFinalCarencia(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		JsonObject result = null;
		String query = "SELECT * FROM TFPBHS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA = (SELECT MAX(REFERENCIA)" +
				"\t\t\t\t   FROM TFPBHS" +
				"\t\t\t\t   WHERE CODEMP = :CODEMP" +
				"\t\t\t\t   AND CODFUNC = :CODFUNC" +
				"\t\t\t\t   AND REFERENCIA <= :REFERENCIA)";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", datRef);
			rs = sql.executeQuery();
			if (rs.next()) {
				result = JsonUtils.buildJsonObjectFromResultSet(rs);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}
	
	private static BigDecimal getAcrescimoBHMes(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datIni, Timestamp datFim) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		// A surcharge percentage of null or zero counts as 100%. The sum is signed by CREDDEBBCH,
		// and the end date is inclusive. With no rows the result is zero.
		String query = "SELECT SUM(MINUTOS * (CASE WHEN nullvalue(PERCACRESCBH, 0) = 0 THEN 100 ELSE PERCACRESCBH END / 100) * CREDDEBBCH) AS MINUTOS " +
				"FROM TFPBHM " +
				"WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC " +
				"AND REFERENCIA>=:DATINI AND REFERENCIA<=:DATFIM " +
				"AND ((SEQUENCIA < 900 AND PERCACRESCBH > 0) OR (SEQUENCIA = 992))";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datIni);
			sql.setNamedParameter("DATFIM", datFim);
			// The SQL buffer is translated for jdbc's dialect before execution. This is the only
			// query in the class that uses the nullvalue macro and the only one translated.
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			rs = sql.executeQuery();
			
			if (rs.next() && rs.getBigDecimal("MINUTOS") != null) {
				result = rs.getBigDecimal("MINUTOS");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Spreads hrPagar minutes over the events booked in the window, highest INDICE first and then
	 * by event code, charging each event at most its net minutes. Each share is converted to hours
	 * and priced at that event's index, and any remainder goes to the credit event.
	 */
	private static BigDecimal gerarMovimentoPorFaixa(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, Timestamp datIni, Timestamp datFim, BigDecimal hrPagar, JsonObject regraCalculo) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		
		// Per-event net minutes, signed by CREDDEBBCH; BETWEEN includes both window ends.
		String query = "SELECT BHM.CODEVENTO, EVE.INDICE, SUM(BHM.MINUTOS * BHM.CREDDEBBCH) AS TOTSEMACRESC FROM TFPBHM BHM, TFPEVE EVE " +
				"WHERE BHM.CODEMP=:CODEMP AND BHM.CODFUNC=:CODFUNC " +
				"AND BHM.REFERENCIA BETWEEN :DATINI AND :DATFIM " +
				"AND EVE.CODEVENTO = BHM.CODEVENTO " +
				"GROUP BY BHM.CODEVENTO, EVE.INDICE " +
				"ORDER BY INDICE DESC, CODEVENTO";
		
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			BigDecimal saldoMinutos = hrPagar;
			Timestamp datIniAcerto = datIni;
			// Cyclic is decided here as in previsaoAcertoBancoHoras: any METODOAPURABH other
			// than 1, including a missing value.
			boolean booBHCiclico = JsonUtils.getBigDecimal(regraCalculo, "METODOAPURABH") == null || BigDecimal.ONE.compareTo(JsonUtils.getBigDecimal(regraCalculo, "METODOAPURABH")) != 0;
			BigDecimal eventoCredito = BigDecimal.ZERO;
			
			if (JsonUtils.getString(regraCalculo, "CODEVENCRED") != null && !"".equals(JsonUtils.getString(regraCalculo, "CODEVENCRED"))) {
				eventoCredito = JsonUtils.getBigDecimal(regraCalculo, "CODEVENCRED");
			}
			
			int mesCarencia = 0;
			if (JsonUtils.getString(regraCalculo, "MESCARENCIA") != null && !"".equals(JsonUtils.getString(regraCalculo, "MESCARENCIA"))) {
				mesCarencia = JsonUtils.getInt(regraCalculo, "MESCARENCIA");
			}
			
			if (!booBHCiclico) {
				Timestamp datInicio = JsonUtils.getTimestamp(regraCalculo, "DTINICIOAPURABH");
				int intMeses = FolhaDateUtils.getDifferenceBetweenDatesInMonths(datInicio, datFim);
				// This also divides by mesCarencia, and a zero value throws. A nonzero remainder
				// moves the window start to intMeses months before datFim plus one day.
				intMeses = intMeses % mesCarencia;
				if (intMeses > 0) {
					datIniAcerto = TimeUtils.dataAddDay(TimeUtils.dataAdd(datFim, intMeses * -1, 2), 1);
				}
			}
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DATINI", datIniAcerto);
			sql.setNamedParameter("DATFIM", datFim);
			rs = sql.executeQuery();
			
			while (rs.next()) {
				BigDecimal minutosMovimento = BigDecimal.ZERO;
				
				if (rs.getBigDecimal("TOTSEMACRESC") != null) {
					minutosMovimento = rs.getBigDecimal("TOTSEMACRESC");
				}
				
				// Worked example: 300 minutes to pay and two events of 200 each. The first takes
				// 200 and leaves 100; the second is capped at 100 and leaves 0.
				if (minutosMovimento.compareTo(saldoMinutos) >= 0) {
					minutosMovimento = saldoMinutos;
					saldoMinutos = BigDecimal.ZERO;
				} else {
					// An event with a zero or negative net total adds back to the remaining
					// balance here, and the check below skips pricing it.
					saldoMinutos = saldoMinutos.subtract(minutosMovimento);
				}
				
				if (minutosMovimento.compareTo(BigDecimal.ZERO) > 0) {
					minutosMovimento = new BigDecimal(FolhaTimeUtils.converterMinutosEmHoras(minutosMovimento.intValue()).replace(":", "."));
					result = result.add(minutosMovimento.multiply(getIndiceEvento(jdbc, rs.getBigDecimal("CODEVENTO"))));
				}
			}
			
			// Minutes left after every event are priced at the credit event's index only when
			// CODEVENCRED is positive; otherwise they add nothing.
			if (saldoMinutos.compareTo(BigDecimal.ZERO) > 0 && eventoCredito.compareTo(BigDecimal.ZERO) > 0) {
				saldoMinutos = new BigDecimal(FolhaTimeUtils.converterMinutosEmHoras(saldoMinutos.intValue()).replace(":", "."));
				result = result.add(saldoMinutos.multiply(getIndiceEvento(jdbc, eventoCredito)));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}
	
	/**
	 * Returns the INDICE of one event from TFPEVE, or zero when the event code has no row.
	 */
	private static BigDecimal getIndiceEvento(JdbcWrapper jdbc, BigDecimal codEve) throws Exception {
		BigDecimal result = BigDecimal.ZERO;
		String query = "SELECT CODEVENTO, UNIDADE, INDICE FROM TFPEVE WHERE CODEVENTO=:CODEVE";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEVE", codEve);
			rs = sql.executeQuery();
			if (rs.next()) {
				result = rs.getBigDecimal("INDICE");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return result;
	}
}

package br.com.meldaria.pes.model.folha.guias;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import com.sun.rowset.CachedRowSetImpl;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;

/**
 * Classe de processamento da guia GPS
 *
 */
public class ProcessadorGuiaGPS {
	
	private GuiaParams params;
	
	private ResultSet rsCampos = null;
	private CachedRowSetImpl rsVarsDinamicas = null; 
	private CachedRowSetImpl rsIndividuais = null, rsSESTSENAT;
	boolean booEmpresa = false, booDepto = false, booDecimoTerceiro, booRetencaoDecTerc, booEhReceitaBruta, booTruncaInss, booINSSRetido, booManejo, booCompensaCampo09;
	
	
	/**
	 * Prepara as variavéis para geração da GPS
	 * @param datRef
	 * @param resumo
	 * @throws Exception
	 */
	private void preparaVariaveisGPS(Timestamp datRef, boolean resumo) throws Exception {
		JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
		BigDecimal valorINSSFol = BigDecimal.ZERO, vlrFPAS = BigDecimal.ZERO, codParc = BigDecimal.valueOf(-1);
		BigDecimal curCompensaEmp = BigDecimal.ZERO, curVlrCompensado = BigDecimal.ZERO, vlrSalFamilia = BigDecimal.ZERO;
		BigDecimal curVlrCredUtilizado = BigDecimal.ZERO, vlrSalMaternidade = BigDecimal.ZERO, vlrOutros = BigDecimal.ZERO;
        HashMap<String,BigDecimal> mapVlrsGPS = null;
        
		try {
			hnd = JapeSession.open();
	        jdbc = DBUtils.openConnection();
	        // Each digit picks one compensation step and the string's order is the order applied:
	        // 4 and 5 (manejo compensations, types 3 then 1), then 2 (salário-família), 3
	        // (salário-maternidade), 1 (retention). Reordering changes which credit is consumed
	        // first.
	        String strOrdemCompensacao = "45231";
	        
	        
	        if (!booEhReceitaBruta) {
	        	mapVlrsGPS = inicializaMapVlrsGPS(mapVlrsGPS);

		        BigDecimal inssEmpresa = rsVarsDinamicas.getBigDecimal("INSSEMPRESA");
		        BigDecimal vlrINSS = rsIndividuais.getBigDecimal("VLRINSS");
		        BigDecimal vlrSeguro = rsVarsDinamicas.getBigDecimal("VLRSEGURO");
		        BigDecimal valorRAT = rsVarsDinamicas.getBigDecimal("VALORRAT");
		        BigDecimal segurados = rsVarsDinamicas.getBigDecimal("SEGURADOS");
		        BigDecimal lei9876 = rsVarsDinamicas.getBigDecimal("VALORLEI9876");
		        
		        // INSSEMPRESA is overwritten with the truncated sum, so a second run over the same
		        // row would add VLRINSS again.
		        BigDecimal inss = FolhaUtils.trunc2(inssEmpresa.add(vlrINSS), 2); 
		        rsVarsDinamicas.updateBigDecimal("INSSEMPRESA", inss);
		        inss = inss.add(vlrSeguro);
				inss = inss.add(valorRAT);
				inss = inss.add(segurados);
				inss = inss.add(lei9876);
				
								
				// With booTruncaInss the total is cut, not rounded: 10.129 becomes 10.12, while
				// HALF_EVEN gives 10.13.
				valorINSSFol = booTruncaInss ? FolhaUtils.trunc2(inss, 2) : inss.setScale(2, RoundingMode.HALF_EVEN);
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
					rsVarsDinamicas.updateBigDecimal("CAMPO09", booTruncaInss ? FolhaUtils.trunc2(vlrOutros, 2) : vlrOutros.setScale(2, RoundingMode.HALF_EVEN));
				}
		        
		        // Department GPS skips all compensation, so curVlrCredUtilizado, vlrSalFamilia and
		        // vlrSalMaternidade stay zero and field 06 gets the full INSS.
		        if (!booDepto) {
		        	//SE A GPS NÃO FOR DE DEPARTAMENTO
					BigDecimal codEmp = rsCampos.getBigDecimal("CODEMP");
					if (!booEmpresa) {
						// Company-wide GPS keeps codParc at -1, which the SQL filters read as
						// "every partner".
						codParc = rsCampos.getBigDecimal("CODPARC");
					}

					if (booINSSRetido) {
						// Deletion, then resetting of retained rows, then of typed-in rows, clears
						// this reference's GPS balances before they are recomputed below, so
						// reruns start from the same state.
						apagaGPS(jdbc, codEmp, datRef, codParc, params.tipFolhaGps);
						updateRetencao(jdbc, codEmp, datRef, codParc, params.tipFolhaGps);
						updateDigitados(jdbc, codEmp, datRef, codParc, params.tipFolhaGps);						
					}
					// Compensations already applied on this date are zeroed and their balance
					// rebuilt before the compensation loop, otherwise a rerun would count them
					// twice.
					updateCompMes(jdbc, codEmp, datRef, codParc, params.tipFolhaGps);
					// Unused FPAS balance for this reference is removed before geraSaldoFPAS may
					// create it again at the end.
					apagaSaldoFPAS(jdbc, codEmp, datRef);
					
					//Se for 13 apenas utiliza os créditos de retenção se a regra de retenção no 13 estiver ativa. 
					if(!booDecimoTerceiro || booRetencaoDecTerc) {
						calculaTotalRetido(jdbc, codEmp, codParc, datRef);
					}
					BigDecimal curCreditoEmp = rsVarsDinamicas.getBigDecimal("VALORRETIDO");
					BigDecimal curSaldoEmpresa = getSaldoEmpresa(jdbc, codEmp, codParc, datRef);
					boolean booCompensa = false; 
					
					// Compensation is capped at the INSS due: if credits plus FPAS plus prior
					// balance exceed valorINSSFol, only valorINSSFol is offset. Example: INSS
					// 1000.00, credits 1200.00 gives 1000.00; credits 800.00 gives 800.00.
					// booCompensa ends up true on both branches.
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
					for (int index = 0; index < strOrdemCompensacao.length(); index++) {
						intOrdemComp = Integer.valueOf(strOrdemCompensacao.substring(index, index + 1));

						switch (intOrdemComp) {
						case 1:
							// In resumo mode nothing is written for retention; the retention found
							// for the NF is only added to the used credit.
							if (!resumo)
								mapVlrsGPS = manipulaRetencao(jdbc, datRef, booCompensa, codEmp, mapVlrsGPS);
							else
							{
								JsonObject retencaoNF = null;
								BigDecimal vlrRetencaoNF = BigDecimal.ZERO;
								retencaoNF = getRetencaoNF(jdbc, datRef, codEmp, codParc, params.decTerc, params.comNormal);
								if (retencaoNF != null) {
									vlrRetencaoNF = JsonUtils.getBigDecimal(retencaoNF, "VLRRETENCAO");
								}
								// Assumes inicializaMapVlrsGPS put CUR_VLR_CRED_UTILIZADO in the
								// map; a missing key would throw NullPointerException here.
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
		        
		        // Field 06 is INSS less the credits used, floored at zero; a credit larger than
		        // INSS never gives a negative guide value.
		        BigDecimal vlrCampo06 = valorINSSFol.subtract(curVlrCredUtilizado);
				if(vlrCampo06.compareTo(BigDecimal.ZERO) < 0) {
					vlrCampo06 = BigDecimal.ZERO;
				}
				
				// Family and maternity amounts left from the loop become a new FPAS balance for
				// later references.
				vlrFPAS = vlrSalFamilia.add(vlrSalMaternidade);
				if (vlrFPAS.compareTo(BigDecimal.ZERO) > 0) {
					geraSaldoFPAS(jdbc, rsCampos.getBigDecimal("CODEMP"), vlrFPAS, datRef);
				}
				
				// With manejo, fields 06 to 11 are left as they were.
				if (!booManejo) {
					//Sem manejo, preenche os campos da guia; os campos 07 e 08 ficam zerados.

					rsVarsDinamicas.updateBigDecimal("CAMPO06", vlrCampo06);
					rsVarsDinamicas.updateBigDecimal("CAMPO07", BigDecimal.ZERO);
					rsVarsDinamicas.updateBigDecimal("CAMPO08", BigDecimal.ZERO);
					// Here field 09 is always truncated, while the first fill of CAMPO09 follows
					// booTruncaInss.
					if(booCompensaCampo09) {
						rsVarsDinamicas.updateBigDecimal("CAMPO09", FolhaUtils.trunc2(vlrOutros, 2));
					}
					else {

						vlrOutros = rsVarsDinamicas.getBigDecimal("VLRTERCEIROS").add(rsSESTSENAT.getBigDecimal("VALOR"));
						rsVarsDinamicas.updateBigDecimal("CAMPO09", booTruncaInss ? FolhaUtils.trunc2(vlrOutros, 2) : vlrOutros.setScale(2, RoundingMode.HALF_EVEN));
					}

					//CALCULA OS DEMAIS CAMPOS

					BigDecimal vlrJuros = FolhaUtils.trunc2(rsVarsDinamicas.getBigDecimal("CAMPO06").add(rsVarsDinamicas.getBigDecimal("VLRJUROSMULTAS")), 2);
					BigDecimal vlrCorrecao = FolhaUtils.trunc2(rsVarsDinamicas.getBigDecimal("CAMPO06").add(rsVarsDinamicas.getBigDecimal("VLRMONETARIO")), 2);

					// Field 10 adds both terms and each term includes CAMPO06, so field 06 is
					// counted twice in field 10 and again in field 11.
					rsVarsDinamicas.updateBigDecimal("CAMPO10", vlrJuros.add(vlrCorrecao));
					rsVarsDinamicas.updateBigDecimal("CAMPO11", rsVarsDinamicas.getBigDecimal("CAMPO06").add(rsVarsDinamicas.getBigDecimal("CAMPO09").add(rsVarsDinamicas.getBigDecimal("CAMPO10"))));
				}
	        }
 
		} catch (Exception e) {
			// Rethrown unchanged; the finally block still closes the JDBC session and then the
			// Jape session.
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
		NativeSql sql = null;
		// Deletes only automatic rows: none typed in, none tied to a compensation, none with a
		// financial record, partner above zero. The 13th debit condition is ignored when TIPFOLHA
		// is 'D'.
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
			// The macro translation (nullvalue and similar) must happen before execution. Here it
			// runs before binding, while the other methods run it after; both come before
			// executeUpdate.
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
		NativeSql sql = null;
		// Rows that already have a financial record are kept but their balance and debit are reset
		// to zero; DEBITODECTERC is reset only for type 'D'.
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
		NativeSql sql = null;
		// Typed-in rows have their credit restored from VLRDIGITADO and balance and debit cleared.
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
		NativeSql sql = null;
		// Only FPAS balance rows generated for this same reference (DTRECOLHIMENTO = REFERENCIA)
		// that were never compensated are removed.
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
		BigDecimal codNatureza = getCodNaturezaFPAS(jdbc, codEmp);
		BigDecimal codParc = getParcFPAS(jdbc, codEmp);
		
		// A balance is created only when the company has a positive FPAS nature and no
		// compensation exists yet for this reference, so repeated runs do not duplicate it.
		if (codNatureza != null && codNatureza.compareTo(BigDecimal.ZERO) > 0 && !existeCompensacao(jdbc, codEmp, codParc, codNatureza, datRef)) {
			insereCompensacaoINSS(jdbc, codEmp, codParc, codNatureza, datRef, datRef, saldo, "", null, null);
		}
	}
}

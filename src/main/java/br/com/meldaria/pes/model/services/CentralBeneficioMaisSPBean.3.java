package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.BeneficiosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.rateio.FinanceiroConf;
import br.com.meldaria.pes.model.rateio.FinanceiroIntegrator;
import br.com.meldaria.pes.model.rateio.RateioPayroll;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import javax.ejb.SessionBean;

public class CentralBeneficioMaisSPBean extends BaseSPBean implements SessionBean {

	public void integrarFinanceiro(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject requestBody = ctx.getJsonRequestBody();
		JsonObject result = new JsonObject();
		JsonArray erros = new JsonArray();

		SimpleDateFormat formatador = new SimpleDateFormat("dd/MM/yyyy");

		JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
		Timestamp REFERENCIA = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
		String TIPFOLHA = "N";
		String DTNEG = JsonUtils.getString(requestBody, "DTNEG");
		String DTSAIDA = JsonUtils.getString(requestBody, "DTSAIDA");
		Boolean LANCUNICO = JsonUtils.getBoolean(requestBody, "LANCUNICO");
		Boolean USAFUNCPARC = JsonUtils.getBoolean(requestBody, "USAFUNCPARC");

		try {
			
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			Iterator<JsonElement> ite = registros.iterator();
			while (ite.hasNext()) {
				JsonObject reg = ite.next().getAsJsonObject();
				BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

				JsonObject integraInfo = BeneficiosHelper.getInformacoesIntegracao(CODCBE);
				
				// Only records whose integration status is CN are posted. Any other status is
				// skipped without an error entry, so resending the same batch does not post a
				// record twice once it has reached CO.
				if (!"CN".equals(JsonUtils.getString(integraInfo, "STATUS"))) {
					continue;
				}

				JsonArray beneficiarios = BeneficiosHelper.getBeneficiarios(CODCBE);
				
				String HISTORICO = JsonUtils.getString(integraInfo, "DESCRICAO") + " - " + REFERENCIA;

				// A new FinanceiroConf is built for each CODCBE, and every RateioPayroll of that
				// record shares this one instance.
				FinanceiroConf conf = new FinanceiroConf();
				conf.codUsu = AuthenticationInfo.getCurrent().getUserID();
				conf.codParc = JsonUtils.getBigDecimal(integraInfo, "CODPARC");
				conf.codNat = JsonUtils.getBigDecimal(integraInfo, "CODNAT");
				conf.codProj = JsonUtils.getBigDecimal(integraInfo, "CODPROJ");
				conf.codTipTit = JsonUtils.getBigDecimal(integraInfo, "CODTIPTIT");
				conf.codCenCus = JsonUtils.getBigDecimal(integraInfo, "CODCENCUS");
				conf.useFuncParc = USAFUNCPARC;
				conf.tipoMarCch = "I";
				conf.historico = HISTORICO;
				conf.setTipoPer(jdbc, JsonUtils.getBigDecimal(integraInfo, "CODTIPOPER"));
				conf.codTabCoint = JsonUtils.getBigDecimal(integraInfo, "CODCTABCOINT");
				conf.codBco = JsonUtils.getBigDecimal(integraInfo, "CODBCO");

				// A missing cost center becomes zero here. The single-posting branch below reads
				// CODCENCUS from integraInfo again, so that value can still be null.
				if (conf.codCenCus == null)
					conf.codCenCus = BigDecimal.ZERO;
				conf.setDates(JsonUtils.getString(integraInfo, "DTVENC"), DTNEG, DTSAIDA);

				conf.codNat = JsonUtils.getBigDecimal(integraInfo, "CODNAT");
				conf.numNota = JsonUtils.getBigDecimal(integraInfo, "NUMNOTA");

				List<RateioPayroll> rateios = new ArrayList<RateioPayroll>(beneficiarios.size());

				float valorTotal = 0;

				// evita lançar o mesmo funcionário (CODEMP:CODFUNC) mais de uma vez
				HashMap<String, Boolean> benAdicionados = new HashMap<String, Boolean>();

				for (int i = 0; i < beneficiarios.size(); i++) {
					JsonObject func = beneficiarios.get(i).getAsJsonObject();

					BigDecimal CODEMP = JsonUtils.getBigDecimal(func, "CODEMP");
					BigDecimal CODFUNC = JsonUtils.getBigDecimal(func, "CODFUNC");
					BigDecimal CODPARC = JsonUtils.getBigDecimal(integraInfo, "CODPARC");
					
					// The key is CODEMP and CODFUNC joined by a colon, for example "1:250". Only
					// the first occurrence gets a rateio, so repeats of a beneficiary add nothing
					// to valorTotal.
					if(benAdicionados.get(CODEMP + ":" + CODFUNC) == null) {
						
						benAdicionados.put(CODEMP + ":" + CODFUNC, true);
						
						float valorIndividual = 0;
	
						valorIndividual = getValorIndividualFunc(CODEMP, CODFUNC,
																	 REFERENCIA,
																	 CODCBE);

						// With USAFUNCPARC the partner comes from the employee. Otherwise every
						// rateio uses the integration partner.
						if (USAFUNCPARC) {
							CODPARC = FinanceiroFolhaSPBean.getFuncCodParc(jdbc, CODEMP, CODFUNC);
						} else {
							CODPARC = JsonUtils.getBigDecimal(integraInfo, "CODPARC");
						}

						// The total only accumulates in single-posting mode. For example,
						// individual values of 120.50 and 79.50 give valorTotal 200.0.
						if (LANCUNICO) {
							valorTotal += valorIndividual;
						}

						RateioPayroll rateio = new RateioPayroll(CODFUNC, CODEMP, CODPARC, REFERENCIA, TIPFOLHA, valorIndividual, null);
						rateio.setConf(conf);
						rateio.setIntegracaoBeneficio(true);
						rateios.add(rateio);
					}

				}
				
				JsonObject lancUnicoData = new JsonObject();
				// Each rateio receives the same grand total, partner, cost center and history.
				// This runs after the loop, so valorTotal is already complete.
				if (LANCUNICO) {
					for (RateioPayroll rat : rateios) {
						rat.setAsLancUnico(JsonUtils.getBigDecimal(integraInfo, "CODPARC"), valorTotal, JsonUtils.getBigDecimal(integraInfo, "CODCENCUS"), HISTORICO);
					}
					lancUnicoData.addProperty("codCenCus", JsonUtils.getBigDecimal(integraInfo, "CODCENCUS"));
					lancUnicoData.addProperty("codParc", JsonUtils.getBigDecimal(integraInfo, "CODPARC"));
					lancUnicoData.addProperty("salLiqTotal", valorTotal);
					lancUnicoData.addProperty("historico", HISTORICO);
				}

				FinanceiroIntegrator integrator = new FinanceiroIntegrator(rateios, LANCUNICO, lancUnicoData, conf);
				
				integrator.setIntegracaoBeneficio(true);
				erros.addAll(integrator.start());

				// The status moves to CO only after integrator.start() returns. Errors it reports
				// are collected and do not stop this update. An exception thrown here aborts the
				// remaining records.
				BeneficiosHelper.atualizarStatusCBE(CODCBE, "CO");
			}

			if (erros != null)
				erros = BeneficiosHelper.adicionarNomeFuncErros(erros);

			result = FolhaReturnObject.createSuccessReturnObject("erros", erros);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			// The response is set even when an exception propagates. In that case it holds the
			// empty object created at the start.
			ctx.setJsonResponse(result);
		}

	}
	
	public void desfazerStatusFinanceiro(ServiceContext ctx) throws Exception {
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

			Iterator<JsonElement> ite = registros.iterator();
			while (ite.hasNext()) {
				JsonObject reg = ite.next().getAsJsonObject();
				BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

				// This uses the same two status codes that integrarFinanceiro checks and sets, CN
				// and CO.
				BeneficiosHelper.atualizarStatusCBE(CODCBE, "CN", "CO");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Returns the net of this employee's TFPMOV rows with ORIGEM 'B' for the given reference and
	 * CODCBE. Each VLRMOV is multiplied by its TIPEVENTO. For example, VLRMOV 100 and 30 with
	 * TIPEVENTO 1 and -1 give 70. When no row matches, SUM yields null, which becomes 0.
	 */
	private float getValorIndividualFunc(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, BigDecimal codCbe) throws Exception {
	    float valor = 0;
		String select;
		String where;
		Object[] params;

		try {
			select = "SUM(VLRMOV * TIPEVENTO)";
			where = "CODFUNC = ? AND CODEMP = ? AND REFERENCIA = ? AND CODCBE = ? AND ORIGEM = 'B'";

			params = new Object[] { codFunc, codEmp, referencia, codCbe };

			valor = BigDecimalUtil.getValueOrZero(
							NativeSql.getBigDecimal(
								select, "TFPMOV", where, params
							)
					).floatValue();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return valor;
	}
	
	/**
	 * The new TGFRAT row is attached to whatever NUFIN is highest in TGFFIN when the insert runs.
	 * It must follow the insert of the intended financial entry, in the same session. It writes a
	 * single apportionment line at 100 percent.
	 */
	private void fazerRateio(JsonObject configIntegracao) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlInsertRateio = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sqlInsertRateio = new NativeSql(jdbc);

			sqlInsertRateio.appendSql("INSERT INTO TGFRAT");
			sqlInsertRateio.appendSql(" (NUFIN, ORIGEM, CODNAT, CODCENCUS, CODPROJ, PERCRATEIO, DTALTER)");
			sqlInsertRateio.appendSql(" VALUES (");
			sqlInsertRateio.appendSql("(SELECT MAX(NUFIN) FROM TGFFIN)");
			sqlInsertRateio.appendSql(", :ORIGEM, :CODNAT, :CODCENCUS, :CODPROJ, :PERCRATEIO, :DTALTER)");

			sqlInsertRateio.setNamedParameter("ORIGEM", "F");
			sqlInsertRateio.setNamedParameter("CODNAT", JsonUtils.getString(configIntegracao, "CODNAT"));
			sqlInsertRateio.setNamedParameter("CODCENCUS", JsonUtils.getString(configIntegracao, "CODCENCUS"));
			sqlInsertRateio.setNamedParameter("CODPROJ", JsonUtils.getString(configIntegracao, "CODPROJ"));
			sqlInsertRateio.setNamedParameter("PERCRATEIO", BigDecimal.valueOf(100));
			sqlInsertRateio.setNamedParameter("DTALTER", TimeUtils.getNow());

			sqlInsertRateio.executeUpdate();

		} catch (Exception e) {
			throw e;
		} finally {
			if (sqlInsertRateio != null) {
				NativeSql.releaseResources(sqlInsertRateio);
				sqlInsertRateio = null;
			}
			try {
				JdbcWrapper.closeSession(jdbc);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			JapeSession.close(hnd);
		}

	}

	/**
	 * Returns null when no TFPFIN row matches codConfig. All columns, numeric ones included, are
	 * stored as JSON strings.
	 */
	private JsonObject getConfigIntegracaoParaRateio(Integer codConfig) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet resConfig = null;
		JsonObject configIntegracao = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT HISTORICO, CODNAT, CODTIPOPER, CODPROJ, CODTIPTIT, CODCTABCOINT, CODCENCUS, CODPARC");
			sql.appendSql(" FROM TFPFIN WHERE CODTFPFIN = :CODTFPFIN");

			sql.setNamedParameter("CODTFPFIN", codConfig);

			resConfig = sql.executeQuery();

			if (resConfig.next()) {
				configIntegracao = new JsonObject();

				configIntegracao.addProperty("HISTORICO", resConfig.getString("HISTORICO"));
				configIntegracao.addProperty("CODNAT", resConfig.getString("CODNAT"));
				configIntegracao.addProperty("CODTIPOPER", resConfig.getString("CODTIPOPER"));
				configIntegracao.addProperty("CODPROJ", resConfig.getString("CODPROJ"));
				configIntegracao.addProperty("CODTIPTIT", resConfig.getString("CODTIPTIT"));
				configIntegracao.addProperty("CODCTABCOINT", resConfig.getString("CODCTABCOINT"));
				configIntegracao.addProperty("CODCENCUS", resConfig.getString("CODCENCUS"));
				configIntegracao.addProperty("CODPARC", resConfig.getString("CODPARC"));
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (resConfig != null) {
					resConfig.close();
					resConfig = null;
				}
			} catch (Exception e2) {
				resConfig = null;
				e2.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			try {
				JdbcWrapper.closeSession(jdbc);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			JapeSession.close(hnd);
		}

		return configIntegracao;
	}

	/**
	 * Returns null both when the event does not exist and when its CODCENCUS is null.
	 */
	private BigDecimal getCodCenCusFromTFPEVE(BigDecimal codEve) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		String query = "SELECT CODCENCUS FROM TFPEVE WHERE CODEVENTO=:CODEVENTO";
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal codCenCus = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODEVENTO", codEve);
			rs = sql.executeQuery();
			if (rs.next()) {
				codCenCus = rs.getBigDecimal("CODCENCUS");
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
			try {
				JdbcWrapper.closeSession(jdbc);
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			JapeSession.close(hnd);

		}

		return codCenCus;

	}

	public void vincular(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		NativeSql nsql = null;

		ResultSet rset = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

			nsql = new NativeSql(jdbc);
			// The same prepared statement is re-executed for each record with a new CODBEN. The
			// previous result set is therefore closed before each execution.
			nsql.setReuseStatements(true);
			nsql.appendSql(" SELECT  ");
			nsql.appendSql(" \tCODEMP, ");
			nsql.appendSql(" \tCODFUNC, ");
			nsql.appendSql(" \tSEQUENCIA ");
			nsql.appendSql(" FROM ( ");
			nsql.appendSql(" SELECT  ");
			nsql.appendSql("   CODFUNC, ");
			nsql.appendSql("   CODEMP, ");
			nsql.appendSql("   CODBEN, ");
			// Rows from TFPFBE are given sequence 0. Rows from TFPDFB keep their own SEQUENCIA.
			nsql.appendSql("   0 SEQUENCIA ");
			nsql.appendSql(" FROM TFPFBE ");
			nsql.appendSql(" UNION ALL ");
			nsql.appendSql(" SELECT  ");
			nsql.appendSql("   CODFUNC, ");
			nsql.appendSql("   CODEMP, ");
			nsql.appendSql("   CODBEN, ");
			nsql.appendSql("   SEQUENCIA ");
			nsql.appendSql(" FROM TFPDFB)B ");
			nsql.appendSql(" WHERE CODBEN = :CODBEN ");
			
			Iterator<JsonElement> ite = registros.iterator();
			while (ite.hasNext()) {
				JsonObject registro = ite.next().getAsJsonObject();

				BigDecimal CODCBE = JsonUtils.getBigDecimal(registro, "CODCBE");

				JapeWrapper cbeDAO = JapeFactory.dao("CentralBeneficio");
				DynamicVO cbeVO = cbeDAO.findByPK(CODCBE);

				nsql.setNamedParameter("CODBEN", cbeVO.getProperty("CODBEN"));

				if (rset != null) {
					rset.close();
				}

				rset = nsql.executeQuery();

				JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
				// Links with MANUAL S or G survive this delete. All others are rebuilt from the
				// query, so running vincular again replaces the automatic links instead of adding
				// to them.
				cmvDAO.deleteByCriteria(" CODCBE = ? AND MANUAL NOT IN ('S','G')", CODCBE);

				FluidCreateVO cmvVO = null;
				while (rset.next()) {
					// A new CODCMV is drawn for every inserted row, through the same jdbc session.
					BigDecimal codCmv = new BigDecimal(getProximoCodCmv(jdbc).intValue());
					cmvVO = cmvDAO.create();
					cmvVO.set("CODCMV", codCmv);
					// ResultSet.getLong returns 0 for SQL NULL, so a null column is stored as 0.
					cmvVO.set("CODEMP", new BigDecimal(rset.getLong("CODEMP")));
					cmvVO.set("CODFUNC", new BigDecimal(rset.getLong("CODFUNC")));
					cmvVO.set("SEQUENCIA", new BigDecimal(rset.getLong("SEQUENCIA")));
					cmvVO.set("MANUAL", "N");
					cmvVO.set("CODCBE", CODCBE);
					cmvVO.save();
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure rolls back the whole call, including the deletes already done for
			// earlier records.
			throwExceptionRollingBack(e);
		} finally {
			if (nsql != null) {
				NativeSql.releaseResources(nsql);
				nsql = null;
			}
			if (rset != null) {
				rset.close();
				rset = null;
			}
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

	}

}

package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.Dependente;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.RelatoriosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class FuncionariosSPBean extends BaseSPBean implements SessionBean {

	protected SessionContext context;

	public void excluirDependente(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
			// The outer test lets a complete request skip the checks. The inner chain reports only
			// the first missing field, in the order CODEMP, CODFUNC, SEQUENCIA, CPF.
			if (!requestBody.has("CODEMP") || !requestBody.has("CODFUNC") || !requestBody.has("SEQUENCIA")
					|| !requestBody.has("CPF")) {
				if (!requestBody.has("CODEMP")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344",
							new Exception("Código da Empresa do Dependente não informado."));
				} else if (!requestBody.has("CODFUNC")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344",
							new Exception("Código do funcionário do Dependente não informado."));
				} else if (!requestBody.has("SEQUENCIA")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344",
							new Exception("Sequência do Dependente não informada."));
				} else if (!requestBody.has("CPF")) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344",
							new Exception("CPF do Dependente não informado."));
				}
			}
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			// The CPF is required by the check above, but its value is not used in any of the
			// deletes.
			JsonUtils.getString(requestBody, "CPF");

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			// Each DELETE removes the dependent's rows for the same (CODEMP, CODFUNC, SEQUENCIA)
			// key, and TFPDPD is deleted last. Only the last DELETE's result decides success or
			// failure, so an earlier DELETE that matches no rows does not change the response.
			sql.appendSql("DELETE FROM TFPDBE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.executeUpdate();
			sql.resetSqlBuf();

			// The named parameters bound above are reused for this statement and the ones after
			// it. Only the SQL text is replaced after each resetSqlBuf.
			sql.appendSql("DELETE FROM TFPDFB WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
			sql.executeUpdate();
			sql.resetSqlBuf();

			sql.appendSql("DELETE FROM TFPHDP WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
			sql.executeUpdate();
			sql.resetSqlBuf();

			sql.appendSql("DELETE FROM TFPFUNANX WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA ");
			sql.executeUpdate();
			sql.resetSqlBuf();

			sql.appendSql("DELETE FROM TFPDPD WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
			if (sql.executeUpdate()) {
				json = FolhaReturnObject.createSuccessReturnObject();
			} else {
				json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao excluir Dependente.");
			}
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir o Dependente.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			// The finally block still runs after this return, so the error object is sent and the
			// connections are closed.
			return;
		} finally {
			DBUtils.closeConnections(sql, jdbc, hnd);
			ctx.setJsonResponse(json);
		}
	}

	public void getDependentes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
			String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");

			// Duplicates are removed before the query below, so the list that is returned reflects
			// the cleaned rows.
			JsonArray dependentesDuplicados = getDependenteDuplicados(jdbc, CODEMP, CODFUNC);
			if (dependentesDuplicados.size() > 0) {
				deletaDependentesDuplicados(jdbc, CODEMP, CODFUNC, dependentesDuplicados);
			}

			String where = " CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
			String orderBy = " ORDER BY CODEMP, CODFUNC, SEQUENCIA";
			HashMap<String, Object> params = new HashMap<>();
			params.put("CODEMP", CODEMP);
			params.put("CODFUNC", CODFUNC);

			List<Dependente> deps = Dependente.findByCriteria(jdbc, where, params, orderBy);
			// This array is built before the shift below, so "dependentes" keeps the stored
			// sequences. Only dependentesPlanoSaude shows the shifted ones.
			JsonArray dependentes = Dependente.toArray(deps);
			// A partir do primeiro dependente com sequência zero, as sequências são
			// deslocadas em um para a lista do plano de saúde
			JsonArray dependentesSequenciaZero = new JsonArray();
			// deps is ordered by SEQUENCIA, so the first zero found is the lowest sequence. From
			// that dependent on, every sequence is increased by one. For example, sequences 0, 1,
			// 2 become 1, 2, 3 in dependentesPlanoSaude. If no dependent has sequence zero,
			// nothing is shifted.
			for (Dependente dependente : deps) {
				BigDecimal sequencia = dependente.getSEQUENCIA();
				if (dependentesSequenciaZero.size() == 0 && sequencia.compareTo(BigDecimal.ZERO) == 0) {
					// Only the first zero-sequence dependent is recorded. The array works as a
					// flag, and its contents are never added to the response.
					dependentesSequenciaZero.add(dependente.toJson());
				}
				if (dependentesSequenciaZero.size() > 0) {
					sequencia = sequencia.add(BigDecimal.ONE);
					dependente.setSEQUENCIA(sequencia);
				}
			}
			JsonArray dependentesPlanoSaude = Dependente.toArray(deps);
			result = FolhaReturnObject.createSuccessReturnObject("dependentes", dependentes);
			result.add("dependentesPlanoSaude", dependentesPlanoSaude);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar os dependentes.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	public void getConvenioVinculado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject convenioVinculado = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
			String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
			BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT ");
			sql.appendSql("CON.CODCONVENIO, ");
			sql.appendSql("CON.RAZAOSOCIAL, ");
			sql.appendSql("PLS.TABFAIXA, ");
			sql.appendSql("FAI.DESCRTAB, ");
			sql.appendSql("PLS.CODFAIXA, ");
			sql.appendSql("PLS.PARTICIPACAO, ");
			sql.appendSql("PLS.CODFAIXAPROVENTO, ");
			sql.appendSql("PLS.REFERENCIAFIM, ");
			sql.appendSql("PLS.REFERENCIA ");
			sql.appendSql("FROM TFPPLS PLS ");
			sql.appendSql("INNER JOIN TFPCON CON ");
			sql.appendSql("ON PLS.CODCONVENIO = CON.CODCONVENIO ");
			sql.appendSql("LEFT JOIN TFPFAI FAI ");
			sql.appendSql("ON FAI.CODTAB = PLS.TABFAIXA ");
			sql.appendSql("WHERE PLS.CODFUNC = :CODFUNC ");
			sql.appendSql("AND PLS.CODEMP = :CODEMP ");
			sql.appendSql("AND PLS.SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			// The JOIN with TFPCON drops plans whose agreement is not found. The LEFT JOIN keeps
			// plans that have no matching bracket table, and in that case DESCRTAB is null.
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODCONVENIO", res.getBigDecimal("CODCONVENIO"));
				resultJson.addProperty("RAZAOSOCIAL", res.getString("RAZAOSOCIAL"));
				resultJson.addProperty("TABFAIXA", res.getBigDecimal("TABFAIXA"));
				resultJson.addProperty("DESCRTAB", res.getString("DESCRTAB"));
				resultJson.addProperty("CODFAIXA", res.getBigDecimal("CODFAIXA"));
				resultJson.addProperty("PARTICIPACAO", res.getString("PARTICIPACAO"));
				resultJson.addProperty("CODFAIXAPROVENTO", res.getString("CODFAIXAPROVENTO"));
				Timestamp refFim = res.getTimestamp("REFERENCIAFIM");
				// When a date is missing, the field is still written as JSON null, so every object
				// in the array has the same keys.
				if (refFim != null) {
					resultJson.addProperty("REFERENCIAFIM", sdf.format(refFim));
				} else {
					resultJson.add("REFERENCIAFIM", null);
				}
				Timestamp ref = res.getTimestamp("REFERENCIA");
				if (ref != null) {
					resultJson.addProperty("REFERENCIA", sdf.format(ref));
				} else {
					resultJson.add("REFERENCIA", null);
				}
				result.add(resultJson);
			}
			convenioVinculado = FolhaReturnObject.createSuccessReturnObject("convenioVinculado", result);
		} catch (Exception e) {
			convenioVinculado = FolhaReturnObject
					.createExceptionReturnObject("#Não foi possível# carregar os planos de saúde.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(convenioVinculado);
			JapeSession.close(hnd);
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

	public void getTabelaDeFaixas(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject tabelaDeFaixas = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			HashMap<BigDecimal, BigDecimal> codigos = new HashMap<>();
			JsonArray result = new JsonArray();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT ");
			sql.appendSql("CODTAB, ");
			sql.appendSql("DESCRTAB ");
			sql.appendSql("FROM TFPFAI");
			res = sql.executeQuery();

			while (res.next()) {
				// DISTINCT works on (CODTAB, DESCRTAB). If one code has several descriptions, only
				// the first row read for that code is kept.
				if (!codigos.containsKey(res.getBigDecimal("CODTAB"))) {
					codigos.put(res.getBigDecimal("CODTAB"), res.getBigDecimal("CODTAB"));
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("CODTAB", res.getBigDecimal("CODTAB"));
					resultJson.addProperty("DESCRTAB", res.getString("DESCRTAB"));
					result.add(resultJson);
				}
			}
			tabelaDeFaixas = FolhaReturnObject.createSuccessReturnObject("tabelaDeFaixas", result);
		} catch (Exception e) {
			tabelaDeFaixas = FolhaReturnObject
					.createExceptionReturnObject("#Não foi possível# carregar as tabelas de faixas.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(tabelaDeFaixas);
			JapeSession.close(hnd);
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

	public void alteraADERIMP927(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray FUNCS = requestBody.getAsJsonArray("FUNCS");
			String ADERIMP927 = JsonUtils.getString(requestBody, "ADERIMP927");
			// An empty FUNCS list returns without running any update. No response is set here or
			// anywhere else in this method.
			if (FUNCS.size() != 0) {
				sql = new NativeSql(jdbc);
				sql.appendSql("UPDATE TFPFUN SET ADERIMP927 = :ADERIMP927 WHERE ( ");
				for (int i = 0; i < FUNCS.size(); i++) {
					String or = (i != 0) ? " OR " : "";
					JsonObject funcionario = FUNCS.get(i).getAsJsonObject();
					BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
					BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
					sql.appendSql(or);
					// Each employee adds one "(CODEMP = x AND CODFUNC = y)" term, joined with OR.
					// For example, two entries give "( (CODEMP = 1 AND CODFUNC = 10) OR (CODEMP =
					// 1 AND CODFUNC = 11) )".
					sql.appendSql(" (CODEMP = ");
					sql.appendSql(codEmp.toString());
					sql.appendSql(" AND CODFUNC = ");
					sql.appendSql(codFunc.toString());
					sql.appendSql(") ");
				}
				sql.appendSql(" )");
				// The value "N" is stored as null, and any other value is stored as given.
				sql.setNamedParameter("ADERIMP927", "N".equals(ADERIMP927) ? null : ADERIMP927);
				sql.executeUpdate();
			} else {
				return;
			}
		} catch (Exception e) {
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public void incluiRelatorioParaAssinaturaDigital(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultRel = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray RELATS = requestBody.getAsJsonArray("RELATS");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "codEmp");
			JsonArray qtsRelatsArray = new JsonArray();

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT NURFE, DESCRICAO FROM TSIRFE WHERE NURFE = :NURFE");
			// The same SELECT runs once for each NURFE in RELATS. Ids with no row in TSIRFE are
			// skipped, so no PDF is generated for them.
			sql.setReuseStatements(true);
			for (int aux = 0; aux < RELATS.size(); aux++) {
				sql.setNamedParameter("NURFE", RELATS.get(aux).getAsBigDecimal());
				res = sql.executeQuery();
				if (res.next()) {
					JsonObject result = new JsonObject();
					result.addProperty("DESCRICAO", res.getString("DESCRICAO"));
					result.addProperty("NURFE", res.getBigDecimal("NURFE"));
					qtsRelatsArray.add(result);
				}
			}
			// Only the last ResultSet is closed here. Each earlier one is replaced when the next
			// query runs.
			if (res != null) {
				res.close();
			}
			sql.resetSqlBuf();
			sql.appendSql("INSERT INTO TFPDOCSIGN( ID, CODEMP, CODFUNC, FILETYPE, FILENAME, ANEXO) ");
			sql.appendSql("VALUES ( :ID, :CODEMP, :CODFUNC, :FILETYPE, :FILENAME, :ANEXO) ");
			for (int aux = 0; aux < qtsRelatsArray.size(); aux++) {
				JsonObject parameters = new JsonObject();
				parameters.addProperty("CODEMP", CODEMP);
				parameters.addProperty("CODFUNC", CODFUNC);
				try {
					// If reading the parameter fails, the trace is printed and SUBREPORT_DIR is
					// left out of the parameters. The report is still generated.
					String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
					// An empty or single-space folder falls back to the current directory "./".
					if (pastaPadrao == null || pastaPadrao.equals("") || pastaPadrao.equals(" ")) {
						parameters.addProperty("SUBREPORT_DIR", "./");
					} else {
						parameters.addProperty("SUBREPORT_DIR", pastaPadrao);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				JsonObject resulNurfe = qtsRelatsArray.get(aux).getAsJsonObject();
				String pdf = RelatoriosHelper.getPdfRelatorio(parameters,
						JsonUtils.getString(resulNurfe, "NURFE"));
				// The data-URI prefix is removed so that only the Base64 body is decoded into the
				// ANEXO bytes.
				pdf = pdf.replace("data:application/pdf;base64,", "");
				// A new ID is taken for every inserted document. All documents for the employee
				// share the same CODEMP and CODFUNC.
				sql.setNamedParameter("ID", FolhaUtils.getNewId(jdbc, "TFPDOCSIGN", "ID"));
				sql.setNamedParameter("CODEMP", CODEMP);
				sql.setNamedParameter("CODFUNC", CODFUNC);
				sql.setNamedParameter("FILETYPE", "application/pdf");
				sql.setNamedParameter("FILENAME", JsonUtils.getString(resulNurfe, "DESCRICAO"));
				sql.setNamedParameter("ANEXO", Base64Impl.decode(pdf));
				if (pdf == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01503", new Exception("Erro! Anexo null"));
				}
				// One TFPDOCSIGN row is inserted per report that was found. FILENAME takes the
				// report description from TSIRFE.
				sql.executeUpdate();
			}
			resultRel = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			e.printStackTrace();
			resultRel = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# enviar os relatórios do funcionário.", e);
			// Unlike the other methods, this error path does not mark the transaction for
			// rollback.
			return;
		} finally {
			JapeSession.close(hnd);
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
				if (res != null) {
					res.close();
				}
			}
			ctx.setJsonResponse(resultRel);
		}
	}

}

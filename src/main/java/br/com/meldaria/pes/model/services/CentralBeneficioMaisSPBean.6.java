package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.SPBeanUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.List;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Service entry points that launch selected entries, clean the simulation
 * table, and load beneficiaries, extra columns and central records for the
 * client.
 */
public class CentralBeneficioMaisSPBean extends BaseSPBean implements SessionBean {

	protected SessionContext context;

	/**
	 * Creates one Beneficiario row per selected entry in _selecaoRegSimulacao. An empty selection
	 * saves nothing and returns normally.
	 */
	public void lancamentoSelecionados(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray dadosGrafico = requestBody.getAsJsonArray("_selecaoRegSimulacao");
			List<JsonObject> objsJson = JsonUtils.getJsonObjectList(dadosGrafico);

			for (JsonObject objJson : objsJson) {

				BigDecimal codFunc = JsonUtils.getBigDecimal(objJson, "CODFUNC");
				BigDecimal sequencia = JsonUtils.getBigDecimal(objJson, "SEQUENCIA");
				BigDecimal vlrTitular = JsonUtils.getBigDecimal(objJson, "VLRTITULAR");
				BigDecimal vlrDepen = JsonUtils.getBigDecimal(objJson, "VLRDEPEN");
				BigDecimal codCbe = JsonUtils.getBigDecimal(objJson, "CODCBE");
				BigDecimal codEmp = JsonUtils.getBigDecimal(objJson, "CODEMP");
				BigDecimal codEvento = JsonUtils.getBigDecimal(objJson, "CODEVENTO");

				// acessando Beneficiário
				JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
				// pegando o valor do próximo código
				BigDecimal codCmv = new BigDecimal(this.getProximoCodCmv(jdbc));

				FluidCreateVO cmvVO = null;
				cmvVO = cmvDAO.create();

				cmvVO.set("CODCMV", codCmv);
				cmvVO.set("CODCBE", codCbe);
				cmvVO.set("CODEMP", codEmp);
				cmvVO.set("CODFUNC", codFunc);
				cmvVO.set("CODEVENTO", codEvento);
				cmvVO.set("SEQUENCIA", sequencia);
				cmvVO.set("MANUAL", "G");
				// VLRTITULAR is stored in VLREMP and VLRDEPEN in VLRBEN. Both extra values and
				// QTDITE always start at zero.
				cmvVO.set("VLREMP", vlrTitular);
				cmvVO.set("VLRBEN", vlrDepen);
				cmvVO.set("VLREXTRABEN", BigDecimal.ZERO);
				cmvVO.set("VLREXTRAEMP", BigDecimal.ZERO);
				cmvVO.set("QTDITE", BigDecimal.ZERO);

				cmvVO.save();

			}
		} catch (Exception e) {
			// A failure on any entry is passed on with a rollback, so entries saved earlier in the
			// loop are not kept either.
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Clears the simulation table before a new simulation is loaded.
	 */
	public void cleanSimulacao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql nsql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			nsql = new NativeSql(jdbc);
			JdbcWrapperFolha.openSession(jdbc);
			// Removes every TFPLBE row with a positive CODLBE, whatever the request holds.
			nsql.appendSql(" DELETE FROM TFPLBE WHERE ");
			nsql.appendSql(" CODLBE > 0");
			nsql.executeUpdate();
		} catch (Exception e) {
			SPBeanUtils.throwExceptionRollingBack(e, context);
		} finally {
			NativeSql.releaseResources(nsql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the TFPCMV rows of one CODCBE with employee, dependent, role, department and absence
	 * data. Errors are returned in the response instead of being thrown.
	 */
	public void getBeneficiarios(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			jdbc.openSession();

			// Recebendo parâmetro, filtros e ordenação
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			// Aqui recebe o código do beneficiário (módulo BENEFÍCIO)
			BigDecimal CODCBE = JsonUtils.getBigDecimal(requestBody, "CODCBE");
			Timestamp referencia = TimeUtils.toTimestamp(JsonUtils.getString(requestBody, "REFERENCIA"));
			Timestamp inicioPeriodo = TimeUtils.getInicioPeriodo(referencia, TimeUtils.TipoPeriodo.MES);
			Timestamp fimPeriodo = TimeUtils.getFinalPeriodo(referencia, TimeUtils.TipoPeriodo.MES);
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().build();

			StringBuffer query = new StringBuffer();

			query.append(
					"SELECT CMV.CODCMV, FUN.SEXO, CAR.DESCRCARGO, CAR.CODCARGO, DEP.DESCRDEP, DEP.CODDEP, EMP.NOMEFANTASIA, FUN.HORASSEM, ");
			query.append("\t\t FUN.CODEMP, FUN.CODFUNC, FUN.CODCARGAHOR, FUN.NOMEFUNC, CMV.SEQUENCIA, ");
			// Defaulting to 0 keeps the four value columns from reaching the JSON as null.
			query.append(
					"\t\t nullvalue(CMV.VLRBEN, 0) AS VLRBEN, nullvalue(CMV.VLREMP, 0) AS VLREMP, nullvalue(CMV.INDBEN, 0) AS INDBEN, nullvalue(CMV.INDEMP, 0) AS INDEMP, ");
			// SEQUENCIA 0 is the employee's own row and takes birth date, name and CPF from
			// TFPFUN. A positive SEQUENCIA takes them from the TFPDPD row with the same company,
			// employee and sequence. The ELSE values apply only to other SEQUENCIA values.
			query.append("\t\t (CASE ");
			query.append("\t\t \tWHEN SEQUENCIA = 0 THEN FUN.DTNASC ");
			query.append(
					"\t\t \tWHEN SEQUENCIA > 0 THEN (SELECT DTNASC FROM TFPDPD WHERE CODEMP=CMV.CODEMP AND CODFUNC=CMV.CODFUNC AND SEQUENCIA=CMV.SEQUENCIA) ");
			query.append("\t\t \tELSE NULL END) AS DTNASC, ");
			query.append("\t\t (CASE ");
			query.append("\t\t \tWHEN SEQUENCIA = 0 THEN '' ");
			query.append(
					"\t\t \tWHEN SEQUENCIA > 0 THEN (SELECT NOMEDEPEND FROM TFPDPD WHERE CODEMP=CMV.CODEMP AND CODFUNC=CMV.CODFUNC AND SEQUENCIA=CMV.SEQUENCIA) ");
			query.append("\t\t \tELSE 'NÃO ENCONTRADO' END) AS NOMEDEP, ");
			// Any SEQUENCIA other than 0, null included, is flagged as a dependent.
			query.append("\t\t (CASE WHEN SEQUENCIA = 0 THEN 'N' ELSE 'S' END) AS DEPENDENTE, ");
			// Absences are counted only between the month start and month end derived from
			// REFERENCIA.
			query.append(
					"\t\t (SELECT COUNT(*) FROM TFPFAL WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTFALTA BETWEEN :DTINI AND :DTFIM) AS FALTAS, ");
			query.append(
					"\t\t (SELECT DESCRCARGAHOR FROM TFPCGH WHERE CODCARGAHOR=FUN.CODCARGAHOR) AS DESCRCARGAHOR, ");
			query.append("\t\t (CASE ");
			query.append("\t\t \tWHEN SEQUENCIA = 0 THEN FUN.CPF ");
			query.append(
					"\t\t \tWHEN SEQUENCIA > 0 THEN (SELECT CPF FROM TFPDPD WHERE CODEMP=CMV.CODEMP AND CODFUNC=CMV.CODFUNC AND SEQUENCIA=CMV.SEQUENCIA) ");
			query.append("\t\t \tELSE '000.000.000-00' END) AS CPF ");
			query.append("FROM TFPCMV CMV ");
			query.append("INNER JOIN TFPFUN FUN ON CMV.CODEMP=FUN.CODEMP AND CMV.CODFUNC=FUN.CODFUNC ");
			query.append("INNER JOIN TFPCAR CAR ON CAR.CODCARGO=FUN.CODCARGO ");
			query.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP ");
			query.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP ");
			// Employees whose SITUACAO is '0' or '8' are left out.
			query.append("WHERE CMV.CODCBE = :CODCBE AND FUN.SITUACAO NOT IN ('0', '8') ");

			// translate rewrites the buffer in place, turning the nullvalue macro into the current
			// dialect's function, so it must run before toString is taken.
			MacroTranslator.translate(jdbc.getDialect(), query);

			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("CODCBE", CODCBE);
			sqlProvider.setNamedParameter("DTINI", inicioPeriodo);
			sqlProvider.setNamedParameter("DTFIM", fimPeriodo);
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			JsonArray array = new JsonArray();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODCMV", res.getBigDecimal("CODCMV"));
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
				json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				json.addProperty("SEXO", res.getString("SEXO"));
				json.addProperty("CPF", res.getString("CPF"));

				json.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				json.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("VLRBEN", res.getBigDecimal("VLRBEN"));
				json.addProperty("INDBEN", res.getBigDecimal("INDBEN"));
				json.addProperty("VLREMP", res.getBigDecimal("VLREMP"));
				json.addProperty("INDEMP", res.getBigDecimal("INDEMP"));
				json.addProperty("DTNASC", TimeUtils.formataDDMMYYYY(res.getDate("DTNASC")));
				json.addProperty("HORASSEM", res.getBigDecimal("HORASSEM"));
				json.addProperty("FALTAS", res.getBigDecimal("FALTAS"));
				json.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR"));
				json.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
				json.addProperty("NOMEDEP", res.getString("NOMEDEP"));
				// The flag is true only for the literal "S".
				json.addProperty("ehDependente", "S".equals(res.getString("DEPENDENTE")));

				array.add(json);
			}

			result = FolhaReturnObject.createSuccessReturnObject("beneficiarios", array, sqlProvider);

		} catch (Exception e) {

			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os beneficiários.", e);

			// Rollback is flagged only when a session context was set on the bean.
			if (context != null)
				context.setRollbackOnly();

		} finally {
			if (hnd != null)
				JapeSession.close(hnd);

			// The response is set in finally, so the client gets either the result or the error
			// object.
			ctx.setJsonResponse(result);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}

			if (sqlProvider != null) {
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}

	}

	/**
	 * Lists the required columns of the table named in "tabela" together with its non-calculated
	 * additional fields, in the shape the client uses to build inputs.
	 */
	public void getColunasAdicionais(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		ResultSet rs = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			// Recebendo parâmetro, filtros e ordenação
			JsonObject requestBody = ctx.getJsonRequestBody();

			String tabela = JsonUtils.getString(requestBody, "tabela");

			JsonArray colunas = new JsonArray();
			JsonObject colunaAtual = null;
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODCOLUNA,");
			sql.appendSql("       NOMECOLUNA,");
			sql.appendSql("       TIPO,");
			sql.appendSql("       TAMCAMPO");
			sql.appendSql(" FROM TSICOL");
			// The same NOMETAB value is bound in both branches of the union.
			sql.appendSql(" WHERE NUTABSIS = (SELECT NUTABSIS FROM TSITAB WHERE NOMETAB = :NOMETAB)");
			sql.appendSql("       AND OBRIGATORIO <> 'N' ");
			sql.appendSql(" UNION ");
			// These aliases must match the first branch's column names, because the loop reads
			// every row by CODCOLUNA, NOMECOLUNA, TIPO and TAMCAMPO. UNION also drops rows
			// duplicated across both sources.
			sql.appendSql(" SELECT NOMECAMPO AS \"CODCOLUNA\",");
			sql.appendSql("        DESCRCAMPO AS \"NOMECOLUNA\",");
			sql.appendSql("        TIPCAMPO AS \"TIPO\",");
			sql.appendSql("        TAMANHO AS \"TAMCAMPO\"");
			sql.appendSql("   FROM TDDCAM");
			sql.appendSql(" WHERE NOMETAB = :NOMETAB AND CALCULADO='N' AND ADICIONAL = 'S'");
			sql.setNamedParameter("NOMETAB", tabela);

			rs = sql.executeQuery();

			while (rs.next()) {
				colunaAtual = new JsonObject();

				colunaAtual.addProperty("desc", rs.getString("NOMECOLUNA"));
				colunaAtual.addProperty("name", rs.getString("CODCOLUNA"));

				if ("GIF".contains(rs.getString("TIPO"))) {
					colunaAtual.addProperty("type", "number");
				} else {
					colunaAtual.addProperty("type", rs.getString("TIPO"));
				}

				if (rs.getString("TAMCAMPO") != null) {
					colunaAtual.addProperty("len", rs.getString("TAMCAMPO"));
				} else {
					// A missing size is sent as length "1".
					colunaAtual.addProperty("len", "1");
				}

				// value always starts empty.
				colunaAtual.addProperty("value", "");
				colunas.add(colunaAtual);
			}

			result = FolhaReturnObject.createSuccessReturnObject("camposAd", colunas);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# carregar as colunas adicionais da base.", e);

			if (context != null)
				context.setRollbackOnly();

		} finally {

			ctx.setJsonResponse(result);

			if (rs != null) {
				rs.close();
				rs = null;
			}

			JapeSession.close(hnd);
		}
	}

	/**
	 * Lists the central records for one REFERENCIA, with the benefit, its type and the beneficiary
	 * count. Errors are returned in the response instead of being thrown.
	 */
	public void getRegistrosCentral(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;

		StringBuilder builder = new StringBuilder();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			// Recebendo parâmetro, filtros e ordenação
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			// Bound as the string received, not converted to a timestamp as in getBeneficiarios.
			String REFERENCIA = JsonUtils.getString(requestBody, "REFERENCIA");

			builder.append("SELECT ");
			builder.append("CBE.CODCBE, ");
			builder.append("CBE.REFERENCIA, ");
			builder.append("CBE.STATUS, ");
			builder.append("CBE.NUMNOTA, ");
			builder.append("CBE.DESCRICAO AS DESCBEN, ");
			// A record without TFPCMV rows still appears, with a count of 0.
			builder.append("(SELECT COUNT(*) FROM TFPCMV CMV WHERE CMV.CODCBE = CBE.CODCBE) AS NUMBENEFICIARIOS, ");
			builder.append("TBE.DESCRICAO AS TIPOBENEFICIO, ");
			builder.append("BEN.DESCRICAO, ");
			builder.append("BEN.CODTBE ");
			builder.append("FROM TFPCBE CBE ");
			builder.append("INNER JOIN TFPBEN BEN ON BEN.CODBEN = CBE.CODBEN ");
			builder.append("INNER JOIN TFPTBE TBE ON TBE.CODTBE = BEN.CODTBE ");
			builder.append("WHERE REFERENCIA = :REFERENCIA");

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().build();
			sqlProvider.setSqlStatement(builder.toString());
			sqlProvider.setNamedParameter("REFERENCIA", REFERENCIA);
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			JsonArray array = new JsonArray();
			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("CODCBE", res.getBigDecimal("CODCBE"));
				json.addProperty("NUMNOTA", res.getBigDecimal("NUMNOTA"));
				json.addProperty("DESCRICAO", res.getString("DESCRICAO"));
				json.addProperty("DESCBEN", res.getString("DESCBEN"));
				json.addProperty("STATUS", res.getString("STATUS"));
				// Only month and four-digit year are sent, with the day dropped.
				json.addProperty("REFERENCIA", new SimpleDateFormat("MM/yyyy").format(res.getDate("REFERENCIA")));
				json.addProperty("TIPOBENEFICIO", res.getString("TIPOBENEFICIO"));
				json.addProperty("NUMBENEFICIARIOS", res.getBigDecimal("NUMBENEFICIARIOS"));
				json.addProperty("CODTBE", res.getBigDecimal("CODTBE"));

				array.add(json);
			}

			result = FolhaReturnObject.createSuccessReturnObject("registros", array, sqlProvider);

		} catch (Exception e) {

			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os registros da central.", e);
			e.printStackTrace();
			if (context != null)
				context.setRollbackOnly();

		} finally {
			if (hnd != null)
				JapeSession.close(hnd);

			ctx.setJsonResponse(result);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}

			if (sqlProvider != null) {
				sqlProvider.releaseResources();
			}
		}

	}
}

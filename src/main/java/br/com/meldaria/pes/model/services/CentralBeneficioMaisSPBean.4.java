package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.XMLUtils;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.util.Iterator;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import org.jdom.Element;

public class CentralBeneficioMaisSPBean extends BaseSPBean implements SessionBean {

  protected SessionContext context;

	/*
	 * Lista os funcionários (e, para o tipo de benefício 4, também os dependentes) para seleção
	*/
	public void getFuncionarios(ServiceContext ctx) throws Exception {

		// Iniciando variáveis Padrão
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = null;
		NativeSql sql = null;
		FolhaSqlProvider sqlProvider = null;
		ResultSet res = null;

		try {

			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			// Lendo os dados
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject options = JsonUtils.getJsonObject(requestBody, "options");
			JsonObject variables = JsonUtils.getJsonObject(options, "variables");

			// A missing TIPOBENEFICIO becomes zero, which lists employees only.
			BigDecimal TIPOBENEFICIO = BigDecimalUtil.getValueOrZero(JsonUtils.getBigDecimal(variables, "TIPOBENEFICIO"));

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			// Montando a query
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append( " SELECT ");
			stringBuilder.append( " FUN.EMAIL, ");
			stringBuilder.append( " FUN.CODFUNC, ");
			stringBuilder.append( " FUN.NOMEFUNC, ");
			stringBuilder.append( " '' AS NOMEDEPEND, ");
			stringBuilder.append( " FUN.CODCATEGESOCIAL, ");
			stringBuilder.append( " (SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS RAZAOSOCIAL,");
			stringBuilder.append( " FUN.CODEMP, ");
			stringBuilder.append( " FUN.CODDEP, ");
			stringBuilder.append( " FUN.CODCARGO, ");
			stringBuilder.append( " FUN.VINCULO, ");
			stringBuilder.append( " FUN.CODSIND, ");
			stringBuilder.append( " FUN.DTADM, ");
			stringBuilder.append( " FUN.DTDEM, ");
			stringBuilder.append( " FUN.SEXO, ");
			stringBuilder.append( " FUN.SITUACAO, ");
			stringBuilder.append( " FUN.CODFUNCAO, ");
			stringBuilder.append( " (SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO,");
			stringBuilder.append( " (SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO,");
			stringBuilder.append( " (SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO,");
			// Employee rows carry EHDPD 'N', an empty NOMEDEPEND and SEQUENCIA 0, so the client
			// can tell them apart from dependent rows marked 'S'.
			stringBuilder.append( " 'N' AS EHDPD,");
			stringBuilder.append( " 0 AS SEQUENCIA,");
			stringBuilder.append( " FUN.TIPSAL ");
			stringBuilder.append( " FROM TFPFUN FUN ");
			// Status 0 and 8 are excluded, and so are employees of a company whose TFPEMP.ATIVO is
			// not 'S'.
			stringBuilder.append( " WHERE FUN.SITUACAO NOT IN (0, 8)");
			stringBuilder.append( "  AND (SELECT ATIVO FROM TFPEMP WHERE CODEMP = FUN.CODEMP) = 'S'");

			// Type 4 also lists dependents. Both SELECTs must keep the same columns in the same
			// order for the UNION. UNION drops rows that are exactly equal.
			if(TIPOBENEFICIO.compareTo(BigDecimal.valueOf(4))==0){
				stringBuilder.append( " UNION");
				stringBuilder.append( " SELECT");
				stringBuilder.append( " FUN.EMAIL, ");
				stringBuilder.append( " FUN.CODFUNC, ");
				stringBuilder.append( " FUN.NOMEFUNC, ");
				stringBuilder.append( " DPD.NOMEDEPEND, ");
				stringBuilder.append( " FUN.CODCATEGESOCIAL, ");
				stringBuilder.append( " (SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS RAZAOSOCIAL,");
				stringBuilder.append( " FUN.CODEMP, ");
				stringBuilder.append( " FUN.CODDEP, ");
				stringBuilder.append( " FUN.CODCARGO, ");
				stringBuilder.append( " FUN.VINCULO, ");
				stringBuilder.append( " FUN.CODSIND, ");
				stringBuilder.append( " FUN.DTADM, ");
				stringBuilder.append( " FUN.DTDEM, ");
				stringBuilder.append( " FUN.SEXO, ");
				stringBuilder.append( " FUN.SITUACAO, ");
				stringBuilder.append( " FUN.CODFUNCAO, ");
				stringBuilder.append( " (SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO,");
				stringBuilder.append( " (SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO,");
				stringBuilder.append( " (SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO,");
				stringBuilder.append( " 'S' AS EHDPD,");
				stringBuilder.append( " DPD.SEQUENCIA,");
				stringBuilder.append( " FUN.TIPSAL ");
				stringBuilder.append( " FROM TFPDPD DPD");
				stringBuilder.append( " INNER JOIN TFPFUN FUN ON DPD.CODEMP = FUN.CODEMP AND DPD.CODFUNC = FUN.CODFUNC");
				stringBuilder.append( " WHERE FUN.SITUACAO NOT IN (0, 8)");
				stringBuilder.append( "  AND (SELECT ATIVO FROM TFPEMP WHERE CODEMP = FUN.CODEMP) = 'S'");
			}

				// Preparando o sql
				sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();
				sqlProvider.setSqlStatement(stringBuilder.toString());

				sql = sqlProvider.getNativeSql(jdbc);
				res = sql.executeQuery();

				JsonArray result = new JsonArray();
				while(res.next()){
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
					resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
					resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
					resultJson.addProperty("RAZAOSOCIAL", AnalyticUtils.upperCaseFirsts(res.getString("RAZAOSOCIAL")));
					resultJson.addProperty("DEPARTAMENTO", AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));
					resultJson.addProperty("SEXO", res.getString("SEXO"));
					resultJson.addProperty("NOMEDEPEND", AnalyticUtils.upperCaseFirsts(res.getString("NOMEDEPEND")));
					resultJson.addProperty("EHDPD", res.getString("EHDPD"));
					resultJson.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
					// A null or empty e-mail goes out as "", so every object has the EMAIL key.
					resultJson.addProperty("EMAIL", (res.getString("EMAIL") != null && !"".equals(res.getString("EMAIL"))) ? res.getString("EMAIL") : "");

					result.add( resultJson );
				}

				json = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);

		} catch (Exception ex) {

			// The error is printed and turned into a JSON error reply instead of being rethrown.
			ex.printStackTrace();
			// Retornando erro
			json = FolhaReturnObject.createExceptionReturnObject("#Falha ao carregar# funcionários para seleção.", ex);


			// Rollback
			if (context != null) {
				context.setRollbackOnly();
			}

		} finally {
			// Responde
			ctx.setJsonResponse(json);


			//Fecha conexões
			DBUtils.closeConnections(jdbc, hnd);
			DBUtils.closeConnections(res, sql);
			if (sqlProvider != null) {
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}
	}

	/**
	 * Inserts one manual beneficiary row per element of "registros" under the given CODCBE. Values
	 * and QTDITE start at zero.
	 */
	public void incluirBeneficiariosLote(ServiceContext ctx) throws Exception {

		// Iniciando variáveis Padrão
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = null;
		NativeSql sql = null;

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// Lendo os dados
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODCBE = JsonUtils.getBigDecimal(requestBody, "CODCBE");
			JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);
			sql.appendSql(
					"INSERT INTO TFPCMV (CODCMV, CODCBE, CODEMP, CODFUNC, SEQUENCIA, MANUAL, VLREMP, VLRBEN, VLREXTRAEMP, VLREXTRABEN, QTDITE)");
			sql.appendSql("VALUES (:CODCMV, :CODCBE, :CODEMP, :CODFUNC, :SEQUENCIA, :MANUAL, :VLREMP, :VLRBEN, :VLREXTRAEMP, :VLREXTRABEN, :QTDITE)");

			Iterator<JsonElement> ite = registros.iterator();
			// Codes are read once and then handed out in sequence. With a current maximum of 41
			// and three records, the rows get 42, 43 and 44.
			Integer CODCMV = getProximoCodCmv(jdbc);

			// These parameters are the same for every row, so they are bound once on the reused
			// statement. Only the four below change per row.
			sql.setNamedParameter("CODCBE", CODCBE);
			sql.setNamedParameter("MANUAL", "S");
			sql.setNamedParameter("VLREMP", 0);
			sql.setNamedParameter("VLRBEN", 0);
			sql.setNamedParameter("VLREXTRABEN", 0);
			sql.setNamedParameter("VLREXTRAEMP", 0);
			sql.setNamedParameter("QTDITE", 0);

			while (ite.hasNext()) {


				JsonObject reg = ite.next().getAsJsonObject();

				sql.setNamedParameter("CODCMV", CODCMV);
				sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(reg, "CODEMP"));
				sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(reg, "CODFUNC"));
				sql.setNamedParameter("SEQUENCIA", JsonUtils.getBigDecimal(reg, "SEQUENCIA"));

				sql.executeUpdate();

				CODCMV++;
			}

			// Respondendo
			json = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception ex) {
			ex.printStackTrace();
			// Retornando erro
			json = FolhaReturnObject.createExceptionReturnObject("#Falha ao incluir# beneficiários.", ex);

			// Rollback
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {

			// Responde
			ctx.setJsonResponse(json);

			// Fechar a sessão se estiver aberta
			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

	}

	/**
	 * Adds one manual beneficiary from XML attributes plus optional extra fields sent as JSON.
	 */
	public void incluirManual(ServiceContext ctx) throws Exception {

		// codcbe, codemp and codfunc are required and fail before any session is opened.
		Element params = XMLUtils.getRequiredChild(ctx.getRequestBody(), "params");

		BigDecimal codCbe = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codcbe");
		BigDecimal codEmp = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codemp");
		BigDecimal codFunc = XMLUtils.getRequiredAttributeAsBigDecimal(params, "codfunc");

		// Definindo o retorno
		JsonObject resultJson = new JsonObject();

		BigDecimal codEvento;

		// A missing or unreadable codevento or vlrben is stored as null rather than rejected.
		try{
			codEvento = XMLUtils.getAttributeAsBigDecimal(params, "codevento");
		}catch(Exception e){
			codEvento = null;
		}

		BigDecimal vlrBen;
		try{
			vlrBen = XMLUtils.getAttributeAsBigDecimal(params, "vlrben");
		}catch(Exception e){
			vlrBen = null;
		}

		JsonArray adFields = null;
		try {
			adFields = ctx.getJsonRequestBody().getAsJsonArray("adFields");
		} catch (Exception e) {}

		// Optional numbers default to zero when they are absent, empty or the literal text "null".
		BigDecimal sequencia = BigDecimal.ZERO;
		String retorno = XMLUtils.getAttributeAsString(params, "sequencia");
		if (!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
				sequencia = XMLUtils.getAttributeAsBigDecimal(params, "sequencia");
		}

		BigDecimal vlrExtraBen = BigDecimal.ZERO;
		retorno = XMLUtils.getAttributeAsString(params, "vlrextraben");
		if (!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
				vlrExtraBen = XMLUtils.getAttributeAsBigDecimal(params, "vlrextraben");
		}

		BigDecimal vlrExtraEmp = BigDecimal.ZERO;
		retorno = XMLUtils.getAttributeAsString(params, "vlrextraemp");
		if (!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
			vlrExtraEmp = XMLUtils.getAttributeAsBigDecimal(params, "vlrextraemp");
		}

		BigDecimal qtdIte = BigDecimal.ZERO;
		retorno = XMLUtils.getAttributeAsString(params, "qtdite");
		if (!StringUtils.isEmpty(retorno) && !"null".equalsIgnoreCase(retorno)) {
			qtdIte = XMLUtils.getAttributeAsBigDecimal(params, "qtdite");
		}

		// Setando conexão
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwf = EntityFacadeFactory.getDWFFacade();
			jdbc = dwf.getJdbcWrapper();

			JapeWrapper cmvDAO = JapeFactory.dao("Beneficiario");
			// The code is taken before the duplicate check, so it is read even when nothing is
			// saved.
			BigDecimal codCmv = new BigDecimal(getProximoCodCmv(jdbc));

			FluidCreateVO cmvVO = null;
			cmvVO = cmvDAO.create();

			cmvVO.set("CODCMV", codCmv);
			cmvVO.set("CODCBE", codCbe);
			cmvVO.set("CODEMP", codEmp);
			cmvVO.set("CODFUNC", codFunc);
			cmvVO.set("CODEVENTO", codEvento);
			cmvVO.set("SEQUENCIA",sequencia);
			cmvVO.set("MANUAL", "S");
			cmvVO.set("VLREMP", BigDecimal.ZERO);
			cmvVO.set("VLRBEN", vlrBen);
			cmvVO.set("VLREXTRABEN",vlrExtraBen);
			cmvVO.set("VLREXTRAEMP",vlrExtraEmp);
			cmvVO.set("QTDITE",qtdIte);

			// Extra fields are set by name. "number" is read as a decimal, "D" as a date (skipped
			// when empty), and anything else as text.
			if (adFields != null) {
				for (JsonElement je : adFields) {
					JsonObject field = je.getAsJsonObject();
					String type = JsonUtils.getString(field, "type");
					String name = JsonUtils.getString(field, "name");

					if (type.equals("number")) {

						cmvVO.set(name, JsonUtils.getBigDecimal(field, "value"));

					} else if (type.equals("D")) {

						if (!"".equals(JsonUtils.getString(field, "value"))) {
							cmvVO.set(name,
									new Date(TimeUtils.toDate(JsonUtils.getString(field, "value"))));
						}
					} else {
						cmvVO.set(name, JsonUtils.getString(field, "value"));
					}
				}
			}

			// The duplicate check matches company, employee, CODCBE, event and sequence, and runs
			// in its own session.
			boolean exist = existeBeneficiario(codEmp, codFunc, codCbe,sequencia,codEvento);

			if (!exist) {
				cmvVO.save();
			} else {
				// When the row already exists, nothing is saved and the reply carries incluido =
				// "N". After a save the reply is an empty object.
				String incluido = "N";
				resultJson = FolhaReturnObject.createSuccessReturnObject("incluido", incluido);
			}


		} catch (Exception e) {
			e.printStackTrace();
			// Failures are rethrown with rollback, and finally still sends the empty result.
			this.throwExceptionRollingBack(e);
		} finally {

			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			ctx.setJsonResponse(resultJson);
		}
	}

	/**
	 * Returns true only when a matching TFPCMV row exists and its first column, CODEMP, is not
	 * empty.
	 */
	private boolean existeBeneficiario(BigDecimal codEmp, BigDecimal codFunc, BigDecimal codCbe, BigDecimal sequencia, BigDecimal codEvento)
			throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODEMP, CODFUNC, CODCBE, SEQUENCIA ");
			sql.appendSql("FROM TFPCMV ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND ");
			sql.appendSql("CODFUNC = :CODFUNC AND ");
			sql.appendSql("CODCBE = :CODCBE AND ");
			sql.appendSql("CODEVENTO = :CODEVENTO AND " );
			sql.appendSql("SEQUENCIA = :SEQUENCIA");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODCBE", codCbe);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA",sequencia);
			sql.setNamedParameter("CODEVENTO",codEvento);

			res = sql.executeQuery();
			if (!res.next()) {
				return false;
			} else {
				String aux = res.getString(1);
				return (aux != null && !"".equals(aux)) ? true : false;
			}

		} catch (Exception e) {
			throw e;
		} finally {
			JapeSession.close(hnd);

			try {
				if (res != null) {
					res.close();
					res = null;
				}
			} catch (Exception e2) {
				res = null;
				e2.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Next CODCMV is MAX + 1. On an empty table MAX is NULL, getInt reads it as 0, and the first
	 * code is 1.
	 */
	private Integer getProximoCodCmv(JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;
		NativeSql nsql = new NativeSql(jdbc);
		nsql.appendSql("SELECT MAX(CODCMV) FROM TFPCMV");
		rset = nsql.executeQuery();
		if (rset.next()) {
			Integer proximoCodigo = rset.getInt(1) + 1;
			rset.close();
			return proximoCodigo;
		} else {
			throw (Exception) SKError.registry(TSLevel.ERROR, "BEN_E00005",
					new Exception("Não foi possível obter o próximo número de lançamento."));
		}
	}

	/**
	 * Same rule for CODCBE. If the table holds up to 7, the next code is 8.
	 */
	private Integer getProximoCodCbe(JdbcWrapper jdbc) throws Exception {
		ResultSet rset = null;
		NativeSql nsql = new NativeSql(jdbc);
		nsql.appendSql("SELECT MAX(CODCBE) FROM TFPCBE");
		rset = nsql.executeQuery();
		Integer proximoCodigo;
		if (rset.next()) {
			proximoCodigo = rset.getInt(1) + 1;
		} else {
			proximoCodigo = 1;
		}
		rset.close();
		return proximoCodigo;
	}

}

/*
 * Serves JSON endpoints that list employees, read leader relationships, and grant or revoke portal
 * and "W" user accounts. Each public method follows the same pattern. It reads the request body
 * from the ServiceContext, opens a JapeSession and a JDBC session, runs SQL directly or through
 * PortalRhMaisSegurancaHelper and UsuarioHelper, and writes the response in its finally block. The
 * batch endpoints record a failure for one employee as an entry in an "erros" array and move on to
 * the next employee. getFuncionarios and getLideresLiderados both read the TCSRUS relationship
 * table, through temRelacionamento and getRelacionamentos.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.PortalRhMaisSegurancaHelper;
import br.com.meldaria.pes.model.helpers.UsuarioHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Holds no per-request state in its own fields, so each call opens and closes its own Jape and
 * JDBC sessions.
 */
public class AcessosPessoalMaisSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    /**
     * Lists employees of active companies (TFPEMP.ATIVO = 'S'), always leaving out VINCULO 99, but
     * only when the caller is DP, a consultant or user ID zero; any other caller gets an exception
     * object instead of rows.
     */
    public void getFuncionarios(ServiceContext ctx) throws Exception {
	SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	NativeSql sql = null;
	ResultSet res = null;
	FolhaSqlProvider sqlProvider = null;
	JsonObject funcionarios = new JsonObject();
	// Declared outside the try so the catch block can still report it; it stays false if the
	// failure happens before ProcessoManager.isDP runs.
	boolean isDP = false;
	boolean isConsultor = false;

	try {
	    hnd = JapeSession.open();
	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = dwfFacade.getJdbcWrapper();
	    // Opened through JdbcWrapperFolha and closed in the finally block with the static
	    // JdbcWrapper.closeSession.
	    JdbcWrapperFolha.openSession(jdbc);

	    JsonArray result = new JsonArray();
	    JsonObject requestBody = ctx.getJsonRequestBody();
	    // User ID zero is treated as a superuser: it passes the access check and also skips the
	    // company-group restriction further down.
	    boolean isSup = AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO);

	    isDP = ProcessoManager.isDP(jdbc);
	    isConsultor = ProcessoManager.isConsultor();
	    JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);

	    if (isDP || isSup || isConsultor) {
		BigDecimal codEmp = null;
		BigDecimal codDep = null;
		String situacao = null;

		// A filter is applied only when its key is present and not JSON null; an absent or null
		// CODEMP leaves the company filter off.
		if (requestBody.get("CODEMP") != null && !requestBody.get("CODEMP").isJsonNull()) {
		    codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
		}

		if (requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
		    codDep = JsonUtils.getBigDecimal(requestBody, "CODDEP");
		}

		if (requestBody.get("SITUACAO") != null && !requestBody.get("SITUACAO").isJsonNull()) {
		    situacao = JsonUtils.getString(requestBody, "SITUACAO");
		}

		JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

		// Named parameters are registered on the provider rather than on NativeSql, so every
		// setNamedParameter call must happen before getNativeSql builds the statement.
		sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("SELECT ");
		stringBuilder.append("FUN.CODFUNC, ");
		stringBuilder.append("FUN.NOMEFUNC, ");
		stringBuilder.append("FUN.EMAIL, ");
		stringBuilder.append("FUN.CODEMP, ");
		stringBuilder.append("EMP.NOMEFANTASIA, ");
		stringBuilder.append("FUN.CODDEP, ");
		stringBuilder.append("DEP.DESCRDEP, ");
		stringBuilder.append("CAR.DESCRCARGO, ");
		stringBuilder.append("FUN.SEXO, ");
		stringBuilder.append("FUN.DTADM, ");
		stringBuilder.append("FUN.DTDEM, ");
		stringBuilder.append("FUN.CODCARGO, ");
		stringBuilder.append("FUN.SITUACAO, ");
		stringBuilder.append("FUN.VINCULO, ");
		stringBuilder.append("FUN.CODSIND, ");
		stringBuilder.append("FUN.CODCATEGESOCIAL, ");
		stringBuilder.append("FUN.CODFUNCAO, ");
		stringBuilder.append("FUN.TIPSAL, ");
		// TEMPORTALANTIGO is 'S' when TSISRH has a row with the employee's CPF; TEMPORTALNOVO does
		// the same against TFPLRH but also needs VINCULO <> 90, the same vínculo that
		// liberarAcessoPortalRH refuses.
		stringBuilder.append("(CASE WHEN (SELECT 1 FROM TSISRH WHERE CPF = (SELECT F.CPF FROM TFPFUN F WHERE F.CODEMP = FUN.CODEMP AND F.CODFUNC = FUN.CODFUNC)) = 1 THEN 'S' ELSE 'N' END) AS TEMPORTALANTIGO, ");
		stringBuilder.append("(CASE WHEN (SELECT 1 FROM TFPLRH WHERE CPF = (SELECT F.CPF FROM TFPFUN F WHERE F.CODEMP = FUN.CODEMP AND F.CODFUNC = FUN.CODFUNC)) = 1 AND FUN.VINCULO <> 90 THEN 'S' ELSE 'N' END) AS TEMPORTALNOVO, ");
		// NOMEUSU and CODUSU both come from the highest CODUSU linked to this company/employee
		// pair; CODUSU is null when the employee has no user, and that value is what
		// temRelacionamento receives.
		stringBuilder.append("(SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = (SELECT MAX(CODUSU) AS CODUSU FROM TSIUSU WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC)) AS NOMEUSU, ");
		stringBuilder.append("(SELECT MAX(CODUSU) FROM TSIUSU WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) AS CODUSU ");
		stringBuilder.append("FROM TFPFUN FUN ");
		stringBuilder.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
		stringBuilder.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
		stringBuilder.append("INNER JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
		stringBuilder.append("INNER JOIN TFPEMP E ON E.CODEMP = FUN.CODEMP ");
		stringBuilder.append("WHERE E.ATIVO = 'S' ");

		// The group restriction applies only to non-superusers who belong to at least one decision
		// group; a DP user or consultant with an empty group list sees every active company.
		if (!isSup && empresasGrupoDecisores.size() > 0) {
		    stringBuilder.append("AND EMP.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");

		    sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		}

		if (codEmp != null) {
		    stringBuilder.append(" AND FUN.CODEMP = :CODEMP ");
		    sqlProvider.setNamedParameter("CODEMP", codEmp);
		}

		if (codDep != null) {
		    // This fragment has no trailing space; it stays valid because every fragment appended
		    // after it starts with a space.
		    stringBuilder.append(" AND FUN.CODDEP = :CODDEP");
		    sqlProvider.setNamedParameter("CODDEP", codDep);
		}

		// SITUACAO rules: empty or "ALL" adds no filter, "OTHERS" keeps situations other than 0, 1
		// and 8, and any other value is an exact match; for example "1" yields FUN.SITUACAO =
		// :SITUACAO bound to "1".
		if (situacao != null && !situacao.isEmpty() && !situacao.equals("ALL") && !situacao.equals("OTHERS")) {
		    stringBuilder.append(" AND FUN.SITUACAO = :SITUACAO");
		    sqlProvider.setNamedParameter("SITUACAO", situacao);
		}

		if (situacao != null && !situacao.isEmpty() && situacao.equals("OTHERS")) {
		    stringBuilder.append(" AND FUN.SITUACAO NOT IN (0, 1, 8) ");
		}

		stringBuilder.append(" AND FUN.VINCULO <> 99 ");

		sqlProvider.setSqlStatement(stringBuilder.toString());
		sql = sqlProvider.getNativeSql(jdbc);
		res = sql.executeQuery();

		while (res.next()) {
		    JsonObject resultJson = JsonUtils.buildJsonObjectFromResultSet(res);
		    // Runs one extra TCSRUS query per returned row to flag whether that employee's user
		    // takes part in any relationship.
		    resultJson.addProperty("temRelacionamento", temRelacionamento(jdbc, res.getBigDecimal("CODUSU")));
		    result.add(resultJson);
		}

		funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
		// Sent so the client can tell DP users apart; superusers and consultants who are not DP
		// get false here.
		funcionarios.addProperty("isDP", isDP);
	    } else {
		funcionarios = FolhaReturnObject.createExceptionReturnObject("Você não pertence ao DP");
	    }
	} catch (Exception e) {
	    funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
	    funcionarios.addProperty("isDP", isDP);
	    // The rollback is marked only when an EJB context is present; without one, nothing is
	    // marked.
	    if (this.context != null) {
		this.context.setRollbackOnly();
	    }
	} finally {
	    // The response is set first, so the client gets either the success object or the exception
	    // object even if the releases after it throw.
	    ctx.setJsonResponse(funcionarios);
	    JapeSession.close(hnd);
	    if (sql != null) {
		NativeSql.releaseResources(sql);
		sql = null;
	    }

	    if (res != null) {
		res.close();
		res = null;
	    }
	    JdbcWrapper.closeSession(jdbc);
	}
    }

    // liderados = true lists the users led by codLiderado; false lists their leaders
    private static JsonArray getRelacionamentos(JdbcWrapper jdbc, BigDecimal codLiderado, boolean liderados) throws Exception {
	NativeSql sql = null;
	ResultSet res = null;
	String nomeLider = "";
	JsonArray result = new JsonArray();
	try {
	    sql = new NativeSql(jdbc);
	    // The flag swaps which TCSRUS column is joined and which is filtered. With liderados true
	    // and CODUSU 10, rows match REL.CODUSU = 10 and describe the users in CODUSUREL; with
	    // false, they match CODUSUREL = 10 and describe the CODUSU side. The second SELECT adds
	    // people from TFPVPJ with fixed code 999999 and cargo 'PJ'. UNION takes its column names
	    // from the first SELECT and drops duplicate rows.
	    sql.appendSql(
		    "SELECT\r\n"
		  + "FUN.NOMEFUNC AS NOMELIDER, EMP.CODEMP, EMP.NOMEFANTASIA, FUN.CODFUNC, FUN.CODCARGO, FUN.CODDEP, CAR.DESCRCARGO, DEP.DESCRDEP\r\n"
		  + "FROM TCSRUS REL\r\n"
		  + "INNER JOIN TSIUSU USU ON USU.CODUSU = REL.CODUSU" + (liderados ? "REL" : "") +"\r\n"
		  + "INNER JOIN TFPFUN FUN ON USU.CODFUNC = FUN.CODFUNC AND USU.CODEMP = FUN.CODEMP\r\n"
		  + "INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP\r\n"
		  + "INNER JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO\r\n"
		  + "INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP\r\n"
		  + "WHERE REL.CODUSU" + (!liderados ? "REL" : "") +" = :CODUSU AND REL.VINCULO = 'S'\r\n"
		  + "UNION\r\n"
		  + "SELECT\r\n"
		  +"VPJ.NOME,\r\n"
		  +"VPJ.CODEMP,\r\n"
		  +"EMP.NOMEFANTASIA,\r\n"
		  +"VPJ.CODVPJ,\r\n"
		  +"999999 AS CODGARGO,\r\n"
		  +"VPJ.CODDEP,\r\n"
		  +"'PJ' AS CARGO,\r\n"
		  + "DEP.DESCRDEP\r\n"
		  + "FROM TCSRUS REL\r\n"
		  + "INNER JOIN TSIUSU USU ON USU.CODUSU = REL.CODUSU" + (liderados ? "REL" : "") +"\r\n"
		  + "INNER JOIN TFPVPJ VPJ ON USU.CODUSU = VPJ.CODUSU\r\n"
		  + "INNER JOIN TSIEMP EMP ON VPJ.CODEMP = EMP.CODEMP\r\n"
		  + "INNER JOIN TFPDEP DEP ON VPJ.CODDEP = DEP.CODDEP\r\n"
		  + "WHERE REL.CODUSU" + (!liderados ? "REL" : "") +" = :CODUSU AND REL.VINCULO = 'S'"
	    );
	    // The one named parameter is bound in both halves of the UNION.
	    sql.setNamedParameter("CODUSU", codLiderado);
	    res = sql.executeQuery();
	    while (res.next()) {
		JsonObject resultJson = JsonUtils.buildJsonObjectFromResultSet(res);
		// CONCATENALIDER grows row by row: for names A then B, the first row holds "A" and the
		// second "A, B", so only the last row carries the full list; with no ORDER BY, the order
		// is whatever the database returns.
		if (result.size() > 0)
		    nomeLider += ", ";
		nomeLider += res.getString("NOMELIDER");
		resultJson.addProperty("CONCATENALIDER", nomeLider);
		result.add(resultJson);
	    }
	} catch (Exception e) {
	    // Prints the stack trace and then rethrows the same exception, so the caller's error
	    // handling still runs.
	    e.printStackTrace();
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

	return result;
    }

    /**
     * Returns both directions for the CODUSU given in the request: LIDERES comes from
     * liderados=false and LIDERADOS from liderados=true. On failure it registers error PES_E01502
     * and throws, while the finally block still sends whatever result held at that point.
     */
    public void getLideresLiderados(ServiceContext ctx) throws Exception {
	SessionHandle hnd = null;
	JdbcWrapper jdbc = null;

	JsonObject result = new JsonObject();

	try {
	    hnd = JapeSession.open();
	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = dwfFacade.getJdbcWrapper();
	    // Opened directly on the wrapper and released, together with the Jape session, by
	    // DBUtils.closeConnections.
	    jdbc.openSession();
	    JsonObject requestBody = ctx.getJsonRequestBody();

	    BigDecimal codUsu = JsonUtils.getBigDecimal(requestBody, "CODUSU");

	    result.add("LIDERES", getRelacionamentos(jdbc, codUsu, false));
	    result.add("LIDERADOS", getRelacionamentos(jdbc, codUsu, true));
	    result = FolhaReturnObject.createSuccessReturnObject("funcionario", result);
	} catch (Exception e) {
	    e.printStackTrace();
	    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01502", new Exception("Não foi possível carregar os líderes e liderados do funcionário!"));
	} finally {
	    ctx.setJsonResponse(result);
	    DBUtils.closeConnections(jdbc, hnd);
	}
    }

    /**
     * Creates a portal user by CPF for each employee in the request. Employees with VINCULO 90 are
     * refused, and a creation failure is recorded against its CODEMP/CODFUNC before the loop moves
     * on. A creation email is sent only when exactly one employee was sent and a non-empty
     * password came back, so batch requests send no emails and leave results empty.
     */
    public void liberarAcessoPortalRH(ServiceContext ctx) {
	SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	JsonArray results = new JsonArray();
	JsonArray errors = new JsonArray();
	JsonObject jsonObject = new JsonObject();;
	JsonObject result = null;

	try {
	    JsonObject requestBody = ctx.getJsonRequestBody();
	    JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
	    // Used only as an argument to the creation email.
	    String host = JsonUtils.getString(requestBody, "host");

	    hnd = JapeSession.open();
	    EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = entityFacade.getJdbcWrapper();
	    JdbcWrapperFolha.openSession(jdbc);

	    PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);

	    Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();;
	    JsonObject json = null;
	    String senha = null;
	    String cpf = null;
	    BigDecimal resultVinculo;
	    BigDecimal codEmp = null;
	    BigDecimal codFunc = null;
	    while (funcionariosIterator.hasNext()) {
		json = (JsonObject) funcionariosIterator.next();
		codEmp = JsonUtils.getBigDecimal(json, "CODEMP");
		codFunc = JsonUtils.getBigDecimal(json, "CODFUNC");
		JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmp, codFunc);
		resultVinculo = JsonUtils.getBigDecimal(dadosFunc, "VINCULO");

		// compareTo is used instead of equals so that a scale difference such as 90 versus 90.00
		// still counts as vínculo 90.
		if (BigDecimal.valueOf(90).compareTo(resultVinculo) == 0) {
		    jsonObject = new JsonObject();
		    jsonObject.addProperty("CODEMP", codEmp);
		    jsonObject.addProperty("CODFUNC", codFunc);
		    jsonObject.addProperty("ERRO", "O Autônomo selecionado não foi liberado para acesso ao Portal RH devido ao vínculo.");
		    errors.add(jsonObject);
		    continue;
		}

		cpf = helper.getCpfByCodempCodfunc(codEmp, codFunc);

		// Catching here limits a creation failure to this employee; errors from the lookups above
		// it reach the outer catch and end the whole batch.
		try {
		    senha = helper.criarNovoUsuario(cpf, false);
		} catch (Exception e) {
		    jsonObject = new JsonObject();
		    jsonObject.addProperty("CODEMP", codEmp);
		    jsonObject.addProperty("CODFUNC", codFunc);
		    jsonObject.addProperty("ERRO", e.getMessage());
		    errors.add(jsonObject);
		    continue;
		}
		if (funcionarios.size() == 1 && senha != null && !"".equals(senha)) {
		    results.add(helper.enviarEmailCriacaoUsuario(cpf, senha, host));
		}
	    }
	    JsonObject json1 = new JsonObject();
	    json1.add("results", results);
	    json1.add("erros", errors);
	    result = FolhaReturnObject.createSuccessReturnObject("result", json1);

	} catch (Exception e) {
	    // Any exception outside the per-employee catch replaces the partial results and errors
	    // with a single exception object.
	    result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
	} finally {
	    jdbc.closeSession();
	    JapeSession.close(hnd);
	    ctx.setJsonResponse(result);
	}
    }

    /**
     * Removes portal access for each listed employee whose CPF currently has it. No response
     * object is built on success, so result stays null when passed to setJsonResponse. The first
     * exception stops the loop, and this method marks no rollback for removals already done.
     */
    public void removerAcessoPortalRH(ServiceContext ctx) {
	SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	JsonObject result = null;

	try {
	    JsonObject requestBody = ctx.getJsonRequestBody();
	    JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");

	    hnd = JapeSession.open();
	    EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = entityFacade.getJdbcWrapper();
	    JdbcWrapperFolha.openSession(jdbc);

	    PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);

	    Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();;
	    JsonObject json = null;
	    String cpf = null;
	    BigDecimal codEmp = null;
	    BigDecimal codFunc = null;
	    while (funcionariosIterator.hasNext()) {
		json = (JsonObject) funcionariosIterator.next();
		codEmp = JsonUtils.getBigDecimal(json, "CODEMP");
		codFunc = JsonUtils.getBigDecimal(json, "CODFUNC");
		cpf = helper.getCpfByCodempCodfunc(codEmp, codFunc);
		// The check means employees without access are skipped silently instead of being reported
		// as errors.
		if (helper.temAcessoAoPortalRH(cpf)) {
		    helper.removerUsuarioExistente(cpf);
		}
	    }
	} catch (Exception e) {
	    result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
	} finally {
	    jdbc.closeSession();
	    JapeSession.close(hnd);
	    ctx.setJsonResponse(result);
	}
    }

    /**
     * Creates a "W" user for each employee who has none and assigns the given leaders to it. For
     * an employee who already has a user, the method validates that user and then either assigns
     * the leaders (atribuirLider true with leaders given) or records an error. The error is
     * "Nenhum líder selecionado." when no leaders were given and "Funcionário já possui usuário!"
     * when atribuirLider is false.
     */
    public void criarUsuariosW(ServiceContext ctx) {
	SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	JsonArray results = new JsonArray();
	JsonArray errors = new JsonArray();
	JsonObject jsonObject = new JsonObject();
	JsonObject result = null;

	try {
	    JsonObject requestBody = ctx.getJsonRequestBody();
	    JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
	    JsonArray lideres = JsonUtils.getJsonArray(requestBody, "lideres");
	    List<BigDecimal> codLideres = new ArrayList<>();
	    boolean atribuirLider = false;
	    // atribuirLider defaults to false when the key is absent, which turns existing users into
	    // errors.
	    if (requestBody.has("atribuirLider"))
		atribuirLider = JsonUtils.getBoolean(requestBody, "atribuirLider");

	    // Leaders are reduced to their CODUSU values; an empty list means new users are created
	    // without any leader.
	    if (lideres != null && !lideres.isJsonNull()) {
		for (JsonElement je : lideres) {
		    codLideres.add(JsonUtils.getBigDecimal(je.getAsJsonObject(), "CODUSU"));
		}
	    }

	    hnd = JapeSession.open();
	    EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = entityFacade.getJdbcWrapper();
	    JdbcWrapperFolha.openSession(jdbc);

	    UsuarioHelper helper = new UsuarioHelper(jdbc);

	    Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();
	    JsonObject json = null;
	    BigDecimal codEmp = null;
	    BigDecimal codFunc = null;
	    String senha = null;
	    while (funcionariosIterator.hasNext()) {
		json = (JsonObject) funcionariosIterator.next();
		codEmp = JsonUtils.getBigDecimal(json, "CODEMP");
		codFunc = JsonUtils.getBigDecimal(json, "CODFUNC");
		// Each employee has its own catch, so a helper exception, including one from
		// validaInformacoesUsuarioW, becomes an error entry and the next employee is still
		// processed.
		try {
		    if (!helper.temUsuarioW(codEmp, codFunc)) {
			senha = helper.criarNovoUsuarioW(codEmp, codFunc);
			if (codLideres.size() != 0)
			    helper.atribuiLideres(codEmp, codFunc, codLideres);
		    } else {
			helper.validaInformacoesUsuarioW(codEmp, codFunc);
			jsonObject = new JsonObject();
			if (atribuirLider) {
			    if (codLideres.size() != 0)
				helper.atribuiLideres(codEmp, codFunc, codLideres);
			    else {
				jsonObject.addProperty("CODEMP", codEmp);
				jsonObject.addProperty("CODFUNC", codFunc);
				jsonObject.addProperty("ERRO", "Nenhum líder selecionado.");
				errors.add(jsonObject);
			    }
			} else {
			    jsonObject.addProperty("CODEMP", codEmp);
			    jsonObject.addProperty("CODFUNC", codFunc);
			    jsonObject.addProperty("ERRO", "Funcionário já possui usuário!");
			    errors.add(jsonObject);
			}
		    }
		} catch (Exception e) {
		    jsonObject = new JsonObject();
		    jsonObject.addProperty("CODEMP", codEmp);
		    jsonObject.addProperty("CODFUNC", codFunc);
		    jsonObject.addProperty("ERRO", e.getMessage());
		    errors.add(jsonObject);
		    continue;
		}
	    }
	    JsonObject json1 = new JsonObject();
	    json1.add("results", results);
	    json1.add("erros", errors);
	    result = FolhaReturnObject.createSuccessReturnObject("result", json1);
	} catch (Exception e) {
	    result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
	} finally {
	    jdbc.closeSession();
	    JapeSession.close(hnd);
	    ctx.setJsonResponse(result);
	}
    }

    /**
     * Resolves each listed employee to its CODUSU and each listed leader to its CODUSU, then
     * removes the leader links in one UsuarioHelper.removerLider call. Both sides are passed as
     * comma-separated strings. On failure it records the last employee it read, rethrows, and
     * still sends an {"erros": [...]} response from the finally block.
     */
    public void removerLider(ServiceContext ctx) throws Exception {
	SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	JsonObject jsonObject = new JsonObject();
	JsonObject result = new JsonObject();
	JsonArray errors = new JsonArray();
	BigDecimal codEmpLiderado = null;
	BigDecimal codFuncLiderado = null;
	JsonObject json = null;
	JsonObject jsonCodUsu = null;

	try {
	    hnd = JapeSession.open();
	    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	    jdbc = dwfFacade.getJdbcWrapper();
	    JdbcWrapperFolha.openSession(jdbc);

	    JsonObject requestBody = ctx.getJsonRequestBody();

	    JsonArray funcionarios = JsonUtils.getJsonArray(requestBody, "funcionarios");
	    JsonArray codUsuLideres = JsonUtils.getJsonArray(requestBody, "codUsuLider");

	    Iterator<JsonElement> funcionariosIterator = funcionarios.iterator();
	    Iterator<JsonElement> codUsuLideresIterator = codUsuLideres.iterator();

	    json = new JsonObject();
	    jsonCodUsu = new JsonObject();

	    int i = 0;
	    int j = 0;
	    String codUsuLideresString = "";
	    String codUsuLideradosString = "";
	    while (funcionariosIterator.hasNext()) {
		json = (JsonObject) funcionariosIterator.next();
		codEmpLiderado = JsonUtils.getBigDecimal(json, "CODEMP");
		codFuncLiderado = JsonUtils.getBigDecimal(json, "CODFUNC");
		BigDecimal codUsuLiderado = FolhaUtils.getCodUsu(jdbc, codEmpLiderado, codFuncLiderado);
		// A comma follows every value except the one at index size-1; employees resolving to 5 and
		// 7 give "5,7".
		codUsuLideradosString += codUsuLiderado;
		if (i != funcionarios.size() - 1)
		    codUsuLideradosString += ",";
		i++;
	    }
	    while (codUsuLideresIterator.hasNext()) {
		jsonCodUsu = (JsonObject) codUsuLideresIterator.next();
		BigDecimal codUsuLider = JsonUtils.getBigDecimal(jsonCodUsu, "CODUSU");
		codUsuLideresString += codUsuLider;
		if (j != codUsuLideres.size() - 1)
		    codUsuLideresString += ",";
		j++;
	    }

	    // The removal is skipped when either list is empty, so a request with no employees or no
	    // leaders changes nothing.
	    if (!"".equals(codUsuLideradosString) && !"".equals(codUsuLideresString))
		UsuarioHelper.removerLider(codUsuLideradosString, codUsuLideresString, jdbc);
	} catch (Exception e) {
	    jsonObject = new JsonObject();
	    jsonObject.addProperty("CODEMP", codEmpLiderado);
	    jsonObject.addProperty("CODFUNC", codFuncLiderado);
	    jsonObject.addProperty("ERRO", e.getMessage());
	    errors.add(jsonObject);
	    e.printStackTrace();
	    throw e;
	} finally {
	    JdbcWrapper.closeSession(jdbc);
	    JapeSession.close(hnd);
	    // The response carries only the errors array, which is empty on success.
	    result.add("erros", errors);
	    ctx.setJsonResponse(result);
	}
    }

    /**
     * Returns true when the user appears on either side of any TCSRUS row, whatever its VINCULO,
     * unlike getRelacionamentos, which keeps only rows with VINCULO = 'S'.
     */
    private boolean temRelacionamento(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception {
	NativeSql sql = null;
	ResultSet rs = null;
	boolean temRelacionamento = false;

	try {
	    sql = new NativeSql(jdbc);
	    sql.appendSql("SELECT (1) FROM TCSRUS WHERE CODUSU = :CODUSU OR CODUSUREL = :CODUSU");
	    sql.setNamedParameter("CODUSU", codUsu);
	    rs = sql.executeQuery();

	    // Only existence matters, so reading the first row is enough to decide.
	    if (rs.next()) {
		temRelacionamento = true;
	    }
	} catch (Exception e) {
	    throw e;
	} finally {
	    DBUtils.closeConnections(rs, sql);
	}

	return temRelacionamento;
    }
}

/*
 * Exposes employee payroll operations as service methods: the public methods take a
 * ServiceContext, read parameters from the JSON request body, usually open a JapeSession and a
 * JdbcWrapper, run native SQL or delegate to a helper, and turn rows into Gson objects. Most write
 * their FolhaReturnObject reply in a finally block, so it is sent even when a catch block returns
 * early. On failure most replace the reply with an exception object and, when a SessionContext was
 * injected, mark the transaction rollback-only. The public boolean methods check row existence on
 * a caller-supplied JdbcWrapper. The only shared state is the context field.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.funcionario.validacao.esocial.model.PendenciaRelatorioReqBody;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.FuncionarioESocialHelper;
import br.com.meldaria.pes.model.helpers.model.FuncionarioPendenciasESocial;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.List;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.repository.FuncionariosRepository;
import com.meldaria.util.TimeUtils;
import java.text.DecimalFormat;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.helpers.FuncionarioHelper;
import br.com.meldaria.pes.model.repository.RegistroPreliminarRepository;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonElement;
import java.sql.Timestamp;
import java.util.Iterator;
import br.com.meldaria.pes.model.folha.domain.Dependente;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.RelatoriosHelper;
import com.meldaria.util.Base64Impl;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.helpers.PortalRhMaisSegurancaHelper;
import br.com.meldaria.pes.model.helpers.UsuarioHelper;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.Date;
import br.com.meldaria.pes.model.util.FolhaExceptionUtil;
import br.com.meldaria.pes.model.helpers.RemuneracaoOutrasEmpresasHelper;
import com.meldaria.util.JdbcUtils;
import br.com.meldaria.pes.model.helpers.CargaHorariaHelper;
import br.com.meldaria.pes.model.helpers.EsocialHelper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import com.meldaria.util.StringUtils;
import com.meldaria.util.ZipUtils;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Map;
import java.util.zip.ZipOutputStream;
import org.apache.pdfbox.util.PDFMergerUtility;
import br.com.meldaria.modelcore.folha.helper.FuncionariosHelper;
import java.rmi.RemoteException;
import javax.ejb.EJBException;

/**
 * Session bean with the employee (funcionário) services: e-Social pending-items
 * report and listing, and the employee listing, each reading the request body,
 * running the queries and writing the JSON response.
 *
 * Service bean that returns the full registration record of one employee as JSON, with personal
 * data, documents, address, contract, pay, leave, termination and transfer details. Each column
 * the query returns is copied into a property under the same name, except where a conversion is
 * noted below.
 *
 * Session bean exposing employee payroll queries as service methods; each public method writes its
 * JSON reply through ServiceContext instead of returning it.
 *
 * Payroll services for employees and dependents. Each public method reads a JSON request and
 * always answers through ctx.setJsonResponse, either with a success object or with an exception
 * object built by FolhaReturnObject.
 *
 * Service bean for intern data. Each service method writes its JSON response in a finally block,
 * so the client always gets either a success object or an exception object, and errors are not
 * rethrown.
 *
 * Session bean exposing payroll employee services. Each public method reads its input from the
 * JSON request body and always answers through ctx.setJsonResponse, with either a success object
 * or an exception object.
 *
 * Session bean whose service methods read payroll data for one employee, keyed by CODEMP and
 * CODFUNC, and always answer through ctx.setJsonResponse, even when an error occurs.
 *
 * Session bean whose operations handle employee time-clock entries, eSocial events and dates,
 * workload history, reports to be signed and the TFPTTB table.
 *
 * Service handlers for employee records, including workload records, employee
 * absence checks, and generating, merging, packaging and returning report PDFs.
 */
@SuppressWarnings("serial")
public class FuncionariosSPBean extends BaseSPBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	/**
	 * Rollback is requested only when this context is set; otherwise a failed call just returns
	 * the error object.
	 * Stays null unless the container injects it; every catch block checks for null before calling
	 * setRollbackOnly.
	 */
	protected SessionContext context;

	/**
	 * Builds the e-Social pending-items report and returns it as a base64 string in the 'base64'
	 * property, wrapped under the key 'relatorio'. Unlike the listing below, it opens its
	 * connection with DBUtils.openConnection. In finally it writes the response first and then
	 * closes both the connection and the JapeSession through DBUtils.closeConnections.
	 */
	public void gerarRelatorioPendenciasESocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject pendencias = new JsonObject();
		FolhaSqlProvider sqlProvider = null;
		try {
			JsonObject result = new JsonObject();
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
			FuncionarioESocialHelper funcionarioESocialHelper = new FuncionarioESocialHelper(jdbc);

			// Gson maps the request body onto PendenciaRelatorioReqBody by field name; body
			// properties with no matching field are ignored, and fields absent from the body are
			// left unset.
			PendenciaRelatorioReqBody reqParams = new Gson().fromJson(requestBody, PendenciaRelatorioReqBody.class);
			// The SQL provider is taken from the helper so the success object carries the provider
			// the helper used. It stays null if an exception is thrown earlier, and only the
			// success path reads it.
			sqlProvider = funcionarioESocialHelper.provider();
			result.addProperty("base64", funcionarioESocialHelper.gerarRelatorioDePendencias(reqParams));

			pendencias = FolhaReturnObject.createSuccessReturnObject("relatorio", result, sqlProvider);
		} catch (Exception e) {
			// The caught exception is attached to the error object, so its details travel with the
			// fixed message.
			pendencias = FolhaReturnObject
					.createExceptionReturnObject("#No foi possvel# carregar as pendncias do esocial dos funcionrios.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(pendencias);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Lists employees with e-Social pending items. FILTRO and the jsonInfo object are passed
	 * unchanged to FuncionarioESocialHelper.obterPendenciasESocial. The resulting list is
	 * serialized with Gson into the 'pendencias' key together with the helper's SQL provider. The
	 * finally block closes only the JapeSession; the JdbcWrapper comes from the DWF facade and is
	 * not closed here.
	 */
	public void getPendenciasFuncsEsocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject pendencias = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			FuncionarioESocialHelper funcionarioESocialHelper = new FuncionarioESocialHelper(jdbc);
			Gson gson = new Gson();
			String filtro = JsonUtils.getString(requestBody, "FILTRO");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			List<FuncionarioPendenciasESocial> obterPendenciasESocial = funcionarioESocialHelper.obterPendenciasESocial(jsonInfo, filtro);
			// Read after obterPendenciasESocial returns, so a provider created during that call is
			// the one passed to the success object.
			sqlProvider = funcionarioESocialHelper.provider();

			// gson.toJsonTree turns each FuncionarioPendenciasESocial into a JSON object keyed by
			// its field names, so renaming a field changes the keys the client receives.
			pendencias = FolhaReturnObject.createSuccessReturnObject("pendencias", gson.toJsonTree(obterPendenciasESocial),
					sqlProvider);
		} catch (Exception e) {
			pendencias = FolhaReturnObject
					.createExceptionReturnObject("#Não foi possível# carregar as pendências do esocial dos funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(pendencias);
			JapeSession.close(hnd);
		}

	}

	/**
	 * Lists the employees of active companies to users with DP rights, to consultors and to the
	 * supervisor user, optionally filtered by company, department and situation. The
	 * FolhaSqlProvider embeds the hand-built SELECT as a sub-select driven by the client's
	 * jsonInfo. isDP is added to both the success reply and the error reply.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject funcionarios = new JsonObject();
		boolean isDP = false;
		boolean isConsultor = false;
		boolean isSup = false;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();
			Boolean showCodempDescr = false;
			Boolean showCoddepDescr = false;
			Boolean showExcluirok = false;
			Boolean showBloqBatPonto = false;
			Boolean showDescAssist = false;

			JsonObject requestBody = ctx.getJsonRequestBody();

			// GrupoDecisores
			JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);
			// Direitos de DP

			isDP = ProcessoManager.isDP(jdbc);
			// The supervisor is the user whose ID equals BigDecimal.ZERO; the same test is
			// repeated below when deciding whether to restrict companies.
			isSup = AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO);
			isConsultor = ProcessoManager.isConsultor();

			// A user who is neither DP, supervisor nor consultor gets an exception object without
			// any query being run, and isDP is not added on this path.
			if (!isDP && !isSup && !isConsultor) {
				funcionarios = FolhaReturnObject.createExceptionReturnObject("Você não pertence ao DP");
			} else {

				BigDecimal codEmp = null;
				BigDecimal codDep = null;

				String situacao = null;

				// Each filter applies only when its key is present and not JSON null, so omitting
				// CODEMP, CODDEP or SITUACAO widens the result rather than failing.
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
				// jsonInfo comes from the client, and the builder is also told whether the
				// connection is Oracle. Named parameters for this query are registered on the
				// provider, which creates the NativeSql later in getNativeSql.
				sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
						.setOracle(jdbc.isOracle()).build();
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("SELECT ");
				stringBuilder.append("FUN.CODFUNC, ");
				stringBuilder.append("FUN.NOMEFUNC, ");
				stringBuilder.append("FUN.CODCATEGESOCIAL, ");
				stringBuilder.append("FUN.EMAIL, ");
				stringBuilder.append("FUN.CODEMP, ");
				stringBuilder.append("EMP.NOMEFANTASIA, ");
				stringBuilder.append("FUN.CODDEP, ");
				stringBuilder.append("DEP.DESCRDEP, ");
				stringBuilder.append("CAR.DESCRCARGO, ");
				stringBuilder.append("FUN.CODCARGO, ");
				stringBuilder.append("FUN.VINCULO, ");
				stringBuilder.append("FUN.CODSIND, ");
				stringBuilder.append("FUN.DTADM, ");
				stringBuilder.append("FUN.DTDEM, ");
				stringBuilder.append("FUN.SEXO, ");
				stringBuilder.append("FUN.SITUACAO, ");
				stringBuilder.append("FUN.ADERIMP927, ");
				stringBuilder.append("FUN.TEMDESCASSIST, ");
				stringBuilder.append("FUN.TIPSAL, ");
				stringBuilder.append("FUN.CODPARC, ");
				stringBuilder.append("FUN.CODFUNCAO, ");
				stringBuilder.append("FUN.BLOQUEIABATIDAONLINE, ");
				// Each CASE turns the count of this employee's rows in a table into 0 or 1, and
				// the loop below maps 1 to true. Example: three TFPAFDT rows give TEMBATPONTO = 1
				// and the JSON flag true; no rows give 0 and false. Five correlated counts run for
				// every listed employee.
				stringBuilder.append(
						"(CASE WHEN (SELECT COUNT(1) FROM TFPAFDT WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) > 0 THEN 1 ELSE 0 END) AS TEMBATPONTO, ");
				stringBuilder.append(
						"(CASE WHEN (SELECT COUNT(1) FROM TFPPONFECHAMENTO WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) > 0 THEN 1 ELSE 0 END) AS TEMBATPONTOFECHAMENTO, ");
				stringBuilder.append(
						"(CASE WHEN (SELECT COUNT(1) FROM TFPBAS WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) > 0 THEN 1 ELSE 0 END) AS TEMFOLHACALCTFPBAS, ");
				stringBuilder.append(
						"(CASE WHEN (SELECT COUNT(1) FROM TFPFOL WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) > 0 THEN 1 ELSE 0 END) AS TEMFOLHACALCTFPFOL, ");
				stringBuilder.append(
						"(CASE WHEN (SELECT COUNT(1) FROM TFPACU WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC) > 0 THEN 1 ELSE 0 END) AS TEMACUMULADOSANO ");

				stringBuilder.append("FROM TFPFUN FUN ");
				stringBuilder.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
				stringBuilder.append("LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
				stringBuilder.append("LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
				stringBuilder.append("INNER JOIN TFPEMP E ON E.CODEMP = FUN.CODEMP ");
				// Only employees whose company has an active TFPEMP record are listed. The INNER
				// JOINs also drop employees without a TSIEMP or TFPEMP row, while department and
				// position are LEFT JOINed and may come back null.
				stringBuilder.append("WHERE E.ATIVO = 'S' ");

				// Ordinary users are limited to the companies of their decision groups, reached
				// through TFPUSUGRU and TFPPGE. The clause is added only when the group list from
				// ProcessoManager is not empty; with an empty list no company restriction is
				// appended.
				if (!AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO) && !isConsultor) {
					// A empresa deve ser autorizada (caso não seja usuário supervisor ou
					// consultor)
					if (empresasGrupoDecisores.size() > 0) {
						stringBuilder.append(
								"AND EMP.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");
					}
				}

				// CODUSU is registered even when the group clause above was not appended; in that
				// case the SQL text does not reference it.
				sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

				if (codEmp != null) {
					stringBuilder.append(" AND FUN.CODEMP = :CODEMP ");
					sqlProvider.setNamedParameter("CODEMP", codEmp);
				}
				if (codDep != null) {
					stringBuilder.append(" AND FUN.CODDEP = :CODDEP");
					sqlProvider.setNamedParameter("CODDEP", codDep);
				}
				// SITUACAO handling: null, empty or 'ALL' adds no condition; 'AFAST' expands to
				// the literal list 2 to 6; any other value is bound as :SITUACAO. Example: 'AFAST'
				// appends 'AND FUN.SITUACAO IN (2,3,4,5,6)', while '1' appends 'AND FUN.SITUACAO =
				// :SITUACAO' with 1 bound.
				if ((situacao != null && !situacao.isEmpty()) && !situacao.equals("ALL")) {
					if (situacao.equals("AFAST")) {
						stringBuilder.append(" AND FUN.SITUACAO IN (2,3,4,5,6)");
					} else {
						stringBuilder.append(" AND FUN.SITUACAO = :SITUACAO");
						sqlProvider.setNamedParameter("SITUACAO", situacao);
					}
				}

				// The text is handed to the provider once every optional clause is appended, and
				// getNativeSql is then asked for the executable NativeSql.
				sqlProvider.setSqlStatement(stringBuilder.toString());
				sql = sqlProvider.getNativeSql(jdbc);
				res = sql.executeQuery();

				while (res.next()) {
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
					resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
					resultJson.addProperty("EMAIL", res.getString("EMAIL"));
					resultJson.addProperty("CODEMP", res.getString("CODEMP"));
					resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
					resultJson.addProperty("CODDEP", res.getString("CODDEP"));
					resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
					resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
					resultJson.addProperty("SEXO", res.getString("SEXO"));
					resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
					// A null ADERIMP927 is sent as 'N', so the client never receives null for this
					// flag.
					resultJson.addProperty("ADERIMP927", res.getString("ADERIMP927") == null ? "N" : res.getString("ADERIMP927"));

					// EXCLUIROK is a constant true for every row; nothing in this query decides
					// whether the employee can be deleted.
					resultJson.addProperty("EXCLUIROK", true);

					resultJson.addProperty("BLOQUEIABATIDAONLINE",
							res.getString("BLOQUEIABATIDAONLINE") == null ? "N" : res.getString("BLOQUEIABATIDAONLINE"));
					// TEMDESCASSIST is inverted: a stored 'N' is sent as 'S', and any other value,
					// including null or 'S', is sent as 'N'. getInfoFuncionario applies the same
					// mapping, so both endpoints agree.
					resultJson.addProperty("TEMDESCASSIST", "N".equals(res.getString("TEMDESCASSIST")) ? "S" : "N");

					// The CASE columns have an ELSE 0 and are never null, so each flag is true
					// exactly when the subquery found at least one row.
					resultJson.addProperty("TEMBATPONTO", res.getInt("TEMBATPONTO") == 1 ? true : false);
					resultJson.addProperty("TEMBATPONTOFECHAMENTO", res.getInt("TEMBATPONTOFECHAMENTO") == 1 ? true : false);
					resultJson.addProperty("TEMFOLHACALCTFPBAS", res.getInt("TEMFOLHACALCTFPBAS") == 1 ? true : false);
					resultJson.addProperty("TEMFOLHACALCTFPFOL", res.getInt("TEMFOLHACALCTFPFOL") == 1 ? true : false);
					resultJson.addProperty("TEMACUMULADOSANO", res.getInt("TEMACUMULADOSANO") == 1 ? true : false);

					result.add(resultJson);
				}

				funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
				// isDP is added after the success object is created, so it sits beside the
				// 'funcionarios' array.
				funcionarios.addProperty("isDP", isDP);
			}
		} catch (Exception e) {
			// isDP keeps whatever value was computed before the failure; an exception thrown by
			// ProcessoManager.isDP leaves it false.
			funcionarios = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			funcionarios.addProperty("isDP", isDP);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is written first; then the JapeSession is closed and the statement and
			// result set released, in that order.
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
		}

	}

    /**
     * Reads one employee's full registration from the query in sql/queInfoFuncionario.sql, loaded
     * from the classpath beside BibliotecaFolha, with CODEMP and CODFUNC as named parameters. Each
     * returned row becomes one object in the 'infoFuncionario' array, so a single match gives a
     * one-element array and no match an empty one.
     */
    public void getInfoFuncionario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject infoFuncionario = new JsonObject();
        // DecimalFormat follows the default locale, which may use a comma as decimal separator;
        // the replace calls below turn it into a dot. Example: 1234.5 formats as '1234,50' under a
        // comma locale or '1234.50' otherwise, and both are sent as '1234.50'. The pattern has no
        // grouping, so no thousands separator appears.
        DecimalFormat df = new DecimalFormat("0.00");
        // The repository is called inside the row loop to fetch the deficiency types, so each
        // returned row costs one extra query.
        FuncionariosRepository repository = new FuncionariosRepository();
        try {
            hnd = JapeSession.open();

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

            sql = new NativeSql(jdbc);
            sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInfoFuncionario.sql"));
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                resultJson.addProperty("NMSOCIAL", res.getString("NMSOCIAL"));
                // GetImage turns the IMAGEM blob into a PNG data URL, or into an empty string when
                // the blob is null or empty.
                resultJson.addProperty("IMAGEM", GetImage(res.getBlob("IMAGEM")));
                resultJson.addProperty("SEXO", res.getString("SEXO"));
                resultJson.addProperty("CPF", res.getString("CPF"));
                resultJson.addProperty("PIS", res.getString("PIS"));
                resultJson.addProperty("RACAFUNCIONARIO", res.getBigDecimal("RACAFUNCIONARIO"));
                resultJson.addProperty("ESTADOCIVIL", res.getBigDecimal("ESTADOCIVIL"));
                resultJson.addProperty("NIVESC", res.getBigDecimal("NIVESC"));
                // formatDate gives day/month/year text and an empty string for a null date, so
                // absent dates reach the client as '' rather than null.
                resultJson.addProperty("DTNASC", formatDate(res.getDate("DTNASC")));
                resultJson.addProperty("NACIONALIDADE", res.getBigDecimal("NACIONALIDADE"));
                resultJson.addProperty("CIDNASC", res.getBigDecimal("CIDNASC"));
                resultJson.addProperty("CODPARC", res.getBigDecimal("CODPARC"));
                resultJson.addProperty("NOMECIDNASC", res.getString("NOMECIDNASC"));
                resultJson.addProperty("CODPAISNAC", res.getBigDecimal("CODPAISNAC"));
                resultJson.addProperty("NOMEPAIS", res.getString("NOMEPAIS"));
                resultJson.addProperty("NOMEMAE", res.getString("NOMEMAE"));
                resultJson.addProperty("NOMEPAI", res.getString("NOMEPAI"));
                resultJson.addProperty("NACIONALPAIS", res.getBigDecimal("NACIONALPAIS"));
                resultJson.addProperty("NOMENACIONALPAIS", res.getString("NOMENACIONALPAIS"));
                // Deficiencies come from a separate repository query for the same CODEMP and
                // CODFUNC, converted to a JSON array, not from a column of the main query.
                resultJson.add("TIPODEFICIENCIAS", JsonUtils.convertArrayToJsonArray(repository.getDeficienciasFun(jdbc, codEmp, codFunc)));
                resultJson.addProperty("OBSDEFICIENCIA", res.getString("OBSDEFICIENCIA"));
                resultJson.addProperty("TELEFONE", res.getString("TELEFONE"));
                resultJson.addProperty("CELULAR", res.getString("CELULAR"));
                resultJson.addProperty("EMAIL", res.getString("EMAIL"));
                resultJson.addProperty("NUMCPS", res.getString("NUMCPS"));
                resultJson.addProperty("SERIECPS", res.getString("SERIECPS"));
                resultJson.addProperty("CTPSDIGITAL", res.getString("CTPSDIGITAL"));
                resultJson.addProperty("UFCPS", res.getBigDecimal("UFCPS"));
                resultJson.addProperty("DESCRUFCPS", res.getString("DESCRUFCPS"));
                resultJson.addProperty("DTCPS", formatDate(res.getDate("DTCPS")));
                resultJson.addProperty("NRORIC", res.getString("NRORIC"));
                resultJson.addProperty("ORGAORIC", res.getString("ORGAORIC"));
                resultJson.addProperty("DTEMIRIC", formatDate(res.getDate("DTEMIRIC")));
                resultJson.addProperty("CODCIDRIC", res.getBigDecimal("CODCIDRIC"));
                resultJson.addProperty("DESCRCIDRIC", res.getString("DESCRCIDRIC"));
                resultJson.addProperty("NROCNH", res.getString("NROCNH"));
                resultJson.addProperty("PRIMEIRACNH", formatDate(res.getDate("PRIMEIRACNH")));
                resultJson.addProperty("VENCIMENTOCNH", formatDate(res.getDate("VENCIMENTOCNH")));
                resultJson.addProperty("ORGAOCNH", res.getString("ORGAOCNH"));
                resultJson.addProperty("DTEXPCNH", formatDate(res.getDate("DTEXPCNH")));
                resultJson.addProperty("UFCNH", res.getBigDecimal("UFCNH"));
                resultJson.addProperty("DESCRUFCNH", res.getString("DESCRUFCNH"));
                resultJson.addProperty("CATEGORIACNH", res.getString("CATEGORIACNH"));
                resultJson.addProperty("IDENTIDADE", res.getString("IDENTIDADE"));
                resultJson.addProperty("ORGAORG", res.getString("ORGAORG"));
                resultJson.addProperty("DTRG", formatDate(res.getDate("DTRG")));
                resultJson.addProperty("UFRG", res.getBigDecimal("UFRG"));
                resultJson.addProperty("DESCRUFRG", res.getString("DESCRUFRG"));
                resultJson.addProperty("COMPLEMENTORG", res.getString("COMPLEMENTORG"));
                resultJson.addProperty("NRORESERVISTA", res.getString("NRORESERVISTA"));
                resultJson.addProperty("TITELEITORAL", res.getString("TITELEITORAL"));
                resultJson.addProperty("SECAOELEITORAL", res.getBigDecimal("SECAOELEITORAL"));
                resultJson.addProperty("ZONAELEITORAL", res.getBigDecimal("ZONAELEITORAL"));
                resultJson.addProperty("NROPASSAPORTE", res.getString("NROPASSAPORTE"));
                resultJson.addProperty("EMISSORPPORTE", res.getString("EMISSORPPORTE"));
                resultJson.addProperty("UFPPORTE", res.getBigDecimal("UFPPORTE"));
                resultJson.addProperty("DTEMIPPORTE", formatDate(res.getDate("DTEMIPPORTE")));
                resultJson.addProperty("DTVALPPORTE", formatDate(res.getDate("DTVALPPORTE")));
                resultJson.addProperty("TIPCERTIDAO", res.getString("TIPCERTIDAO"));
                resultJson.addProperty("NROCERTCIVIL", res.getString("NROCERTCIVIL"));
                resultJson.addProperty("CARTORIO", res.getString("CARTORIO"));
                resultJson.addProperty("NROLIVROREG", res.getString("NROLIVROREG"));
                resultJson.addProperty("NROFOLHAREG", res.getString("NROFOLHAREG"));
                resultJson.addProperty("DTEMICERTCIVIL", formatDate(res.getDate("DTEMICERTCIVIL")));
                resultJson.addProperty("CODCIDCERTCIVIL", res.getBigDecimal("CODCIDCERTCIVIL"));
                resultJson.addProperty("NROC", res.getString("NROC"));
                resultJson.addProperty("ORGAOOC", res.getString("ORGAOOC"));
                resultJson.addProperty("DTEXPOC", formatDate(res.getDate("DTEXPOC")));
                resultJson.addProperty("DTVALOC", formatDate(res.getDate("DTVALOC")));
                resultJson.addProperty("CODEND", res.getBigDecimal("CODEND"));
                resultJson.addProperty("NOMEEND", res.getString("NOMEEND"));
                resultJson.addProperty("NUMEND", res.getString("NUMEND"));
                resultJson.addProperty("COMPLEMENTO", res.getString("COMPLEMENTO"));
                resultJson.addProperty("CODBAI", res.getBigDecimal("CODBAI"));
                resultJson.addProperty("NOMEBAI", res.getString("NOMEBAI"));
                resultJson.addProperty("CODCID", res.getBigDecimal("CODCID"));
                resultJson.addProperty("NOMECID", res.getString("NOMECID"));
                resultJson.addProperty("CEP", res.getString("CEP"));
                resultJson.addProperty("DTCHEGPAIS", formatDate(res.getDate("DTCHEGPAIS")));
                resultJson.addProperty("NRONATURAL", res.getString("NRONATURAL"));
                resultJson.addProperty("DTNATURAL", formatDate(res.getDate("DTNATURAL")));
                resultJson.addProperty("CASADOBR", res.getString("CASADOBR"));
                resultJson.addProperty("FILHOSBR", res.getString("FILHOSBR"));
                resultJson.addProperty("CLASSTRABESTRANG", res.getBigDecimal("CLASSTRABESTRANG"));
                resultJson.addProperty("TMPRESIDTRABESTRANG", res.getString("TMPRESIDTRABESTRANG"));
                resultJson.addProperty("CONDINGESTRANG", res.getString("CONDINGESTRANG"));
                resultJson.addProperty("RNE", res.getString("RNE"));
                resultJson.addProperty("ORGAORNE", res.getString("ORGAORNE"));
                resultJson.addProperty("DTEXPRNE", formatDate(res.getDate("DTEXPRNE")));
                resultJson.addProperty("DTVALPAIS", formatDate(res.getDate("DTVALPAIS")));
                resultJson.addProperty("DTCADPIS", res.getDate("DTCADPIS") == null ? "" : formatDate(res.getDate("DTCADPIS")));
                resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
                resultJson.addProperty("REGIMETRAB", res.getBigDecimal("REGIMETRAB"));
                resultJson.addProperty("REGIME", res.getBigDecimal("REGIME"));
                resultJson.addProperty("CODCATEGESOCIAL", res.getBigDecimal("CODCATEGESOCIAL"));
                resultJson.addProperty("SITESOCIAL", res.getString("SITESOCIAL") == null ? "" : res.getString("SITESOCIAL"));
                resultJson.addProperty("DESCRCATEGESOCIAL", res.getString("DESCRCATEGESOCIAL"));
                resultJson.addProperty("DTADM", formatDate(res.getDate("DTADM")));
                resultJson.addProperty("DTDEM", res.getDate("DTDEM") == null ? "" : formatDate(res.getDate("DTDEM")));
                // REFERENCIAATUAL is formatted with TimeUtils.formataDDMMYYYY instead of
                // formatDate, unlike the other dates in this object.
                resultJson.addProperty("REFERENCIAATUAL", TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIAATUAL")));
                resultJson.addProperty("PRIMEMPREGO", res.getString("PRIMEMPREGO"));
                resultJson.addProperty("INDADMISSAO", res.getBigDecimal("INDADMISSAO"));
                resultJson.addProperty("REGIMEJOR", res.getBigDecimal("REGIMEJOR"));
                resultJson.addProperty("CODSIND", res.getBigDecimal("CODSIND"));
                resultJson.addProperty("NOMESIND", res.getString("NOMESIND"));
                resultJson.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
                resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
                resultJson.addProperty("CODFUNCAO", res.getBigDecimal("CODFUNCAO"));
                resultJson.addProperty("DESCRFUNCAO", res.getString("DESCRFUNCAO"));
                resultJson.addProperty("CODCATEG", res.getBigDecimal("CODCATEG"));
                resultJson.addProperty("DESCRCATEG", res.getString("DESCRCATEG"));
                // Zero salaries are sent as an empty string
                String salBase = df.format(res.getDouble("SALBASE")).replace(",", ".");
                // getDouble returns 0 for a SQL NULL, so a missing salary ends up as '' just like
                // a zero one. Example: 2500 becomes '2500.00'; 0 or NULL becomes ''.
                resultJson.addProperty("SALBASE", "0.00".equals(salBase) ? "" : salBase);
                resultJson.addProperty("REMUMINIMA", res.getString("REMUMINIMA"));
                resultJson.addProperty("TIPSAL", res.getString("TIPSAL"));
                resultJson.addProperty("VINCULO", res.getBigDecimal("VINCULO"));
                resultJson.addProperty("HORASSEM", res.getString("HORASSEM"));
                resultJson.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
                resultJson.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
                resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
                resultJson.addProperty("PERTENCEDP", res.getString("PERTENCEDP"));
                resultJson.addProperty("REPLIDER", res.getString("REPLIDER"));
                resultJson.addProperty("CODEMPFUNCSUP", res.getBigDecimal("CODEMPFUNCSUP"));
                resultJson.addProperty("NOMEEMPRESALIDER", res.getString("NOMEEMPRESALIDER"));
                resultJson.addProperty("CODFUNCSUP", res.getBigDecimal("CODFUNCSUP"));
                resultJson.addProperty("NOMELIDERIMEDIATO", res.getString("NOMELIDERIMEDIATO"));
                resultJson.addProperty("ADERIMP927", res.getString("ADERIMP927") == null ? "N" : res.getString("ADERIMP927"));
                resultJson.addProperty("CODCARREIRA", res.getBigDecimal("CODCARREIRA"));
                resultJson.addProperty("CARREIRA", res.getString("CARREIRA"));
                resultJson.addProperty("CODCATEG", res.getBigDecimal("CODCATEG"));
                resultJson.addProperty("DESCRCATEG", res.getString("DESCRCATEG"));
                resultJson.addProperty("DTINIGRUPOHR", formatDate(res.getDate("DTINIGRUPOHR")));
                resultJson.addProperty("CODCARGAHOR", res.getBigDecimal("CODCARGAHOR"));
                resultJson.addProperty("DESCRCARGAHOR", res.getString("DESCRCARGAHOR"));
                resultJson.addProperty("SEGDESEMPREGO", res.getString("SEGDESEMPREGO"));
                resultJson.addProperty("CAGEDADM", res.getString("CAGEDADM"));
                resultJson.addProperty("SINDICALIZADO", res.getString("SINDICALIZADO"));
                resultJson.addProperty("TEMCONTRIBSINDICAL", res.getString("TEMCONTRIBSINDICAL"));
                resultJson.addProperty("SITSIND", res.getString("SITSIND"));
                resultJson.addProperty("NRPROCTRAB", res.getString("NRPROCTRAB"));
                resultJson.addProperty("REMUNBASE", res.getBigDecimal("REMUNBASE"));
                resultJson.addProperty("COMPSALARIO", res.getString("COMPSALARIO"));
                resultJson.addProperty("OBSVARIAVEL", res.getString("OBSVARIAVEL"));
                resultJson.addProperty("PERCPERIC", res.getString("PERCPERIC"));
                resultJson.addProperty("PERCINSAL", res.getString("PERCINSAL"));
                resultJson.addProperty("PERCADIANTAMENTO", res.getString("PERCADIANTAMENTO"));
                resultJson.addProperty("TIPRECEB", res.getString("TIPRECEB"));
                resultJson.addProperty("DIASFERIAS", res.getBigDecimal("DIASFERIAS"));
                resultJson.addProperty("TIPTAB", res.getString("TIPTAB"));
                resultJson.addProperty("DESCRTAB", res.getString("DESCRTAB"));
                // PARTPAT is sent as 'S' when the stored value is '1' and as 'N' for anything
                // else, including null. OPTFGTS below uses the same mapping.
                resultJson.addProperty("PARTPAT", "1".equals(res.getString("PARTPAT")) ? "S" : "N");
                resultJson.addProperty("PROVISAOFERIAS", res.getString("PROVISAOFERIAS"));
                resultJson.addProperty("PROVISAO13", res.getString("PROVISAO13"));
                resultJson.addProperty("TRABAPOSENT", res.getString("TRABAPOSENT"));
                resultJson.addProperty("BLOQUEIABATIDAONLINE", res.getString("BLOQUEIABATIDAONLINE"));
                resultJson.addProperty("DISPENSAPONTO", res.getString("DISPENSAPONTO"));
                resultJson.addProperty("TIPPONTO", res.getString("TIPPONTO"));
                resultJson.addProperty("TEMPOPARCIAL", res.getString("TEMPOPARCIAL"));
                resultJson.addProperty("NUMCARTAOPONTO", res.getBigDecimal("NUMCARTAOPONTO"));
                resultJson.addProperty("OBJDET", res.getString("OBJDET"));
                resultJson.addProperty("DTFIMCONTRINT", formatDate(res.getDate("DTFIMCONTRINT")));
                resultJson.addProperty("INDNIF", res.getString("INDNIF"));
                resultJson.addProperty("NIFBENEF", res.getString("NIFBENEF"));
                resultJson.addProperty("POSSUIRRA", res.getString("POSSUIRRA"));
                resultJson.addProperty("QUEMPAGARRA", res.getString("QUEMPAGARRA"));
                resultJson.addProperty("NROPROCESSORRA", res.getString("NROPROCESSORRA"));
                resultJson.addProperty("INFOCOTA", res.getString("INFOCOTA"));
                resultJson.addProperty("DTLAUDORRA", formatDate(res.getDate("DTLAUDORRA")));
                resultJson.addProperty("SUSPEXPAFAST", res.getString("SUSPEXPAFAST"));
                resultJson.addProperty("APRENDIZGRAVIDA", res.getString("APRENDIZGRAVIDA"));
                resultJson.addProperty("APRENDCONTRIND", res.getString("APRENDCONTRIND"));
                resultJson.addProperty("DIRRECIPROCO", res.getString("DIRRECIPROCO"));
                resultJson.addProperty("MEI", res.getString("MEI"));
                resultJson.addProperty("OPTFGTS", "1".equals(res.getString("OPTFGTS")) ? "S" : "N");
                resultJson.addProperty("DTOPTFGTS", formatDate(res.getDate("DTOPTFGTS")));
                resultJson.addProperty("CODADMFGTSII", res.getString("CODADMFGTSII"));
                resultJson.addProperty("CODADMFGTS", res.getString("CODADMFGTS"));
                resultJson.addProperty("TEMDESCASSIST", "N".equals(res.getString("TEMDESCASSIST")) ? "S" : "N");
                // The salary fields of the reduction period use the same two-decimal formatting,
                // comma-to-dot replacement and zero-to-empty rule as SALBASE.
                String salBaseCpu = df.format(res.getDouble("SALBASECPU")).replace(",", ".");
                String salBaseRed = df.format(res.getDouble("SALBASERED")).replace(",", ".");
                resultJson.addProperty("SALBASECPU", "0.00".equals(salBaseCpu) ? "" : salBaseCpu);
                resultJson.addProperty("HORASSEMCPU", res.getString("HORASSEMCPU"));
                resultJson.addProperty("SALBASERED", "0.00".equals(salBaseRed) ? "" : salBaseRed);
                resultJson.addProperty("HORASSEMRED", res.getString("HORASSEMRED"));
                resultJson.addProperty("PERREDCPU", res.getString("PERREDCPU"));
                resultJson.addProperty("AJUDACOMP", res.getString("AJUDACOMP"));
                resultJson.addProperty("SUSPCONTRATO", res.getString("SUSPCONTRATO"));
                resultJson.addProperty("DTINICIORED", res.getDate("DTINICIORED") == null ? "" : formatDate(res.getDate("DTINICIORED")));
                resultJson.addProperty("DTFIMRED", res.getDate("DTFIMRED") == null ? "" : formatDate(res.getDate("DTFIMRED")));
                resultJson.addProperty("SEQCPU", res.getString("SEQCPU"));
                // TEMREDUCAO depends on DTINICIORED alone: any start date marks a reduction as
                // registered, whatever the end date.
                resultJson.addProperty("TEMREDUCAO", res.getDate("DTINICIORED") != null);
                resultJson.addProperty("DTVENCEXP1", res.getDate("DTVENCEXP1") == null ? "" : formatDate(res.getDate("DTVENCEXP1")));
                resultJson.addProperty("DTVENCEXP2", res.getDate("DTVENCEXP2") == null ? "" : formatDate(res.getDate("DTVENCEXP2")));
                // DISPPEREXP defaults to 'N' when null, like ADERIMP927.
                resultJson.addProperty("DISPPEREXP", res.getString("DISPPEREXP") == null ? "N" : res.getString("DISPPEREXP"));
                resultJson.addProperty("DTTERMINO", res.getDate("DTTERMINO") == null ? "" : formatDate(res.getDate("DTTERMINO")));
                resultJson.addProperty("CODCIDTRAB", res.getBigDecimal("CODCIDTRAB"));
                resultJson.addProperty("TRABOUTRAEMP", res.getString("TRABOUTRAEMP"));
                resultJson.addProperty("CODGRUPOCTBZ", res.getBigDecimal("CODGRUPOCTBZ"));
                resultJson.addProperty("CODBCO", res.getBigDecimal("CODBCO"));
                resultJson.addProperty("CODAGE", res.getString("CODAGE"));
                resultJson.addProperty("CODCTABCO", res.getString("CODCTABCO"));
                resultJson.addProperty("TIPCONTA", res.getString("TIPCONTA"));
                resultJson.addProperty("CTAFGTS", res.getString("CTAFGTS"));
                resultJson.addProperty("CODSAQ", res.getBigDecimal("CODSAQ"));
                resultJson.addProperty("DTAVISOPREVIO", formatDate(res.getDate("DTAVISOPREVIO")));
                resultJson.addProperty("REMUNERAMESANT", res.getBigDecimal("REMUNERAMESANT"));
                resultJson.addProperty("DTAFASTAMENTO", formatDate(res.getDate("DTAFASTAMENTO")));
                resultJson.addProperty("CODTPR", res.getBigDecimal("CODTPR"));
                resultJson.addProperty("DESCRTIPRESC", res.getString("DESCRTIPRESC"));
                resultJson.addProperty("CAUSAAFAST", res.getBigDecimal("CAUSAAFAST"));
                resultJson.addProperty("AFASTFGTS", res.getString("AFASTFGTS"));
                resultJson.addProperty("AFASTRAIS", res.getBigDecimal("AFASTRAIS"));
                resultJson.addProperty("NOMEARQHOMOLOGNET", res.getString("NOMEARQHOMOLOGNET"));
                resultJson.addProperty("DTQUITACAO", formatDate(res.getDate("DTQUITACAO")));
                resultJson.addProperty("DIASAVISOPREVIO", res.getBigDecimal("DIASAVISOPREVIO"));
                resultJson.addProperty("CODMADDEM", res.getBigDecimal("CODMADDEM"));
                resultJson.addProperty("NOVOEMPREGO", res.getString("NOVOEMPREGO"));
                resultJson.addProperty("SEMINTEGRAL", res.getString("SEMINTEGRAL"));
                resultJson.addProperty("COMPENSASABADO", res.getString("COMPENSASABADO"));
                resultJson.addProperty("DTFIMQUARENTENA", formatDate(res.getDate("DTFIMQUARENTENA")));
                resultJson.addProperty("MTVDESLIGTSV", res.getBigDecimal("MTVDESLIGTSV"));
                resultJson.addProperty("NUPROCESSOJUD", res.getBigDecimal("NUPROCESSOJUD"));
                resultJson.addProperty("NUMPROCTSVE", res.getString("NUMPROCTSVE"));
                resultJson.addProperty("NRCERTOBITO", res.getString("NRCERTOBITO"));
                resultJson.addProperty("INDCUMPRPARC", res.getBigDecimal("INDCUMPRPARC"));
                resultJson.addProperty("CONTTRABTEMP", res.getBigDecimal("CONTTRABTEMP"));
                resultJson.addProperty("TPINSCTOMADOR", res.getBigDecimal("TPINSCTOMADOR"));
                resultJson.addProperty("NRINSCTOMADOR", res.getString("NRINSCTOMADOR"));
                resultJson.addProperty("TPINSCESTABVINC", res.getBigDecimal("TPINSCESTABVINC"));
                resultJson.addProperty("NRINSCESTABVINC", res.getString("NRINSCESTABVINC"));
                resultJson.addProperty("TPINCLCONTR", res.getBigDecimal("TPINCLCONTR"));
                resultJson.addProperty("CPFSUBSTITUIDO", res.getString("CPFSUBSTITUIDO"));
                resultJson.addProperty("JUSTCONTR", res.getString("JUSTCONTR"));
                resultJson.addProperty("JUSTPRORR", res.getString("JUSTPRORR"));
                resultJson.addProperty("DTTRANSFDEST", formatDate(res.getDate("DTTRANSFDEST")));
                resultJson.addProperty("CODEMPDEST", res.getBigDecimal("CODEMPDEST"));
                resultJson.addProperty("CODFUNCDEST", res.getBigDecimal("CODFUNCDEST"));
                resultJson.addProperty("CODMOTDESLIGTRANSF", res.getString("CODMOTDESLIGTRANSF"));
                resultJson.addProperty("CNPJDESTTRANSF", res.getString("CNPJDESTTRANSF"));
                resultJson.addProperty("DTTRANSFERENCIA", formatDate(res.getDate("DTTRANSFERENCIA")));
                resultJson.addProperty("CODEMPORIG", res.getBigDecimal("CODEMPORIG"));
                resultJson.addProperty("CODFUNCORIG", res.getBigDecimal("CODFUNCORIG"));
                resultJson.addProperty("CNPJEMPANT", res.getString("CNPJEMPANT"));
                resultJson.addProperty("DTVINCEMPANT", formatDate(res.getDate("DTVINCEMPANT")));
                resultJson.addProperty("MATRICULAEMPANT", res.getString("MATRICULAEMPANT"));
                resultJson.addProperty("OBSEMPANT", res.getString("OBSEMPANT"));
                resultJson.addProperty("NOMEFUNCDEST", res.getString("NOMEFUNCDEST"));
                resultJson.addProperty("NOMEFUNCORIG", res.getString("NOMEFUNCORIG"));
                resultJson.addProperty("NOMEEMPDEST", res.getString("NOMEEMPDEST"));
                resultJson.addProperty("NOMEEMPORIG", res.getString("NOMEEMPORIG"));
                resultJson.addProperty("TRANSFEXTERNA", res.getString("TRANSFEXTERNA"));
                resultJson.addProperty("MOTEXPATRIADO", res.getString("MOTEXPATRIADO"));
                // TRANS_PARA_FORA_DO_SISTEMA is sent as a JSON boolean, true only for the stored
                // value 'S'.
                resultJson.addProperty("TRANS_PARA_FORA_DO_SISTEMA", "S".equals(res.getString("TRANS_PARA_FORA_DO_SISTEMA")));
                resultJson.addProperty("CNPJEMPCED", res.getString("CNPJEMPCED"));
                resultJson.addProperty("MATRICULAEMPCED", res.getString("MATRICULAEMPCED"));
                resultJson.addProperty("DTADMEMPCED", formatDate(res.getDate("DTADMEMPCED")));
                resultJson.addProperty("CODCATEGTRABCEDIDO", res.getBigDecimal("CODCATEGTRABCEDIDO"));
                resultJson.addProperty("INFOONUS", res.getBigDecimal("INFOONUS"));
                resultJson.addProperty("TPREGTRABCED", res.getBigDecimal("TPREGTRABCED"));
                resultJson.addProperty("TPREGPREVCED", res.getBigDecimal("TPREGPREVCED"));
                resultJson.addProperty("INDMV", res.getBigDecimal("INDMV"));
                resultJson.addProperty("DTESOCIAL2205", formatDate(res.getDate("DTESOCIAL2205")));
                resultJson.addProperty("DTESOCIAL2206", formatDate(res.getDate("DTESOCIAL2206")));
                resultJson.addProperty("RECIBOESOCIAL", res.getString("RECIBOESOCIAL"));
                resultJson.addProperty("MATRICULAOLD", res.getString("MATRICULAOLD"));
                resultJson.addProperty("CADINI", res.getString("CADINI"));
                result.add(resultJson);
            }
            // Unlike getFuncionarios, the success object is built without a SQL provider, since
            // this query runs on NativeSql directly.
            infoFuncionario = FolhaReturnObject.createSuccessReturnObject("infoFuncionario", result);
        } catch (Exception e) {
            infoFuncionario = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar as informaes do funcionrio.", e);
            if (context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(infoFuncionario);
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


	/**
	 * Returns every TFPFCPU row of the employee as the 'historico' array, with dates as
	 * day/month/year text and amounts as JSON numbers. There is no ORDER BY, so the periods arrive
	 * in whatever order the database returns.
	 */
	public void getHistoricoReducoes(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonArray reducoes = new JsonArray();
		JsonObject result = new JsonObject();
		ResultSet res = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPFCPU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject reducao = new JsonObject();
				// getDate is used only for the null test; the value itself is formatted from
				// getTimestamp, and a null date becomes ''.
				reducao.addProperty("DTINICIO", res.getDate("DTINICIO") == null ? "" : formatDate(res.getTimestamp("DTINICIO")));
				reducao.addProperty("DTFIM", res.getDate("DTFIM") == null ? "" : formatDate(res.getTimestamp("DTFIM")));
				reducao.addProperty("SEQCPU", res.getBigDecimal("SEQCPU"));
				reducao.addProperty("SALBASE", res.getBigDecimal("SALBASE"));
				reducao.addProperty("SALBASERED", res.getBigDecimal("SALBASERED"));
				reducao.addProperty("HORASSEM", res.getBigDecimal("HORASSEM"));
				reducao.addProperty("HORASSEMRED", res.getBigDecimal("HORASSEMRED"));
				reducao.addProperty("PERREDCPU", res.getBigDecimal("PERREDCPU"));
				reducao.addProperty("AJUDACOMP", res.getString("AJUDACOMP"));
				reducao.addProperty("SUSPCONTRATO", res.getString("SUSPCONTRATO"));
				reducao.addProperty("DTFINALIZACAO", res.getDate("DTFINALIZACAO") == null ? "" : formatDate(res.getTimestamp("DTFINALIZACAO")));
				reducao.addProperty("OBSERVACAOMP", res.getString("OBSERVACAOMP"));
				reducao.addProperty("NUFCPU", res.getBigDecimal("NUFCPU"));
				reducao.addProperty("STATUS", res.getString("STATUS"));
				reducoes.add(reducao);
			}
			result = FolhaReturnObject.createSuccessReturnObject("historico", reducoes);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# carregar o histrico de redues.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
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


	/**
	 * Returns the employee's own attachments followed by the attachments of approved admission
	 * requests that match the employee, in one 'anexos' array. The two helpers catch their own
	 * query errors, so a failure in either yields fewer items rather than an error reply.
	 */
	public void getAttachments(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			// Whatever getBigDecimalOrZero returns is passed on; when it is not null,
			// getAnexosFuncionario restricts the list to that SEQUENCIA.
			BigDecimal SEQUENCIA = JsonUtils.getBigDecimalOrZero(requestBody, "SEQUENCIA");

			JsonArray anexosFunc = getAnexosFuncionario(jdbc, CODFUNC, CODEMP, SEQUENCIA);
			JsonArray anexosReq = getAnexosReqAdmissao(jdbc, CODFUNC, CODEMP);

			// addAll appends the request attachments to the same array object that becomes the
			// reply. Items from requests carry isRequisicao, which makes getAttachment read them
			// from TFPANX instead of TFPFUNANX.
			anexosFunc.addAll(anexosReq);

			result = FolhaReturnObject.createSuccessReturnObject("anexos", anexosFunc);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os anexos.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}


	/**
	 * Lists the TFPFUNANX attachments of one employee, optionally limited to one SEQUENCIA, as
	 * objects with ID, type, name and sequencia. On a query error the stack trace is printed and
	 * the array gathered so far is returned instead of an exception.
	 */
	private JsonArray getAnexosFuncionario(JdbcWrapper jdbc, BigDecimal CODFUNC, BigDecimal CODEMP, BigDecimal SEQUENCIA) throws Exception {

		JsonArray anexos = new JsonArray();
		NativeSql sql = new NativeSql(jdbc);
		ResultSet res = null;

		try {

			sql.appendSql("SELECT ID, FILETYPE, FILENAME, SEQUENCIA FROM TFPFUNANX WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODEMP", CODEMP);

			if (SEQUENCIA != null) {
				sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
				sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
			}

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				// ID is written as an int, and getAttachment reads it back with JsonUtils.getInt,
				// so both sides use the same type.
				json.addProperty("ID", res.getInt("ID"));
				json.addProperty("type", res.getString("FILETYPE"));
				json.addProperty("name", res.getString("FILENAME"));
				// sequencia is sent as a string here but as the number 0 for request attachments,
				// so clients receive both forms in one array.
				json.addProperty("sequencia", res.getString("SEQUENCIA"));
				anexos.add(json);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The statement is released before the result set is closed; both steps run whether or
			// not the query failed.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}

		return anexos;
	}


	/**
	 * Finds attachments of admission requests (TFPREQ with ORIGEMTIPO 'A' and STATUS 2) whose
	 * admission record matches the employee by CPF, company and admission date, and returns them
	 * marked isRequisicao. Because the link is by CPF and DTADM rather than by employee code, a
	 * request with a different admission date is not matched. Query errors are printed and the
	 * array gathered so far is returned.
	 */
	private JsonArray getAnexosReqAdmissao(JdbcWrapper jdbc, BigDecimal CODFUNC, BigDecimal CODEMP) throws Exception {

		JsonArray anexos = new JsonArray();
		NativeSql sql = new NativeSql(jdbc);
		ResultSet res = null;
		StringBuilder query = new StringBuilder();
		try {

			// @formatter:off

			query.append("SELECT ");
			query.append("    ANX.ID ");
			query.append("    ,ANX.FILETYPE ");
			query.append("    ,ANX.FILENAME ");
			query.append("    ,REQ.ORIGEMTIPO ");
			query.append("    FROM TFPREQ REQ ");
			query.append("INNER JOIN TFPREQADM ADM ON REQ.ORIGEMID = ADM.ID AND REQ.ORIGEMTIPO = 'A' ");
			query.append("INNER JOIN TFPFUN FUN ON FUN.CPF = ADM.CPF AND FUN.CODEMP = :CODEMP AND FUN.DTADM = ADM.DTADM ");
			query.append("INNER JOIN TFPANX ANX ON REQID = REQ.ID ");
			query.append("WHERE FUN.CODFUNC = :CODFUNC AND REQ.CODEMP = :CODEMP ");
			query.append("AND REQ.STATUS = 2 AND REQ.ORIGEMTIPO in ('A') ");

			// @formatter:on

			sql.appendSql(query.toString());
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODEMP", CODEMP);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("ID", res.getInt("ID"));
				json.addProperty("type", res.getString("FILETYPE"));
				json.addProperty("name", res.getString("FILENAME"));
				// isRequisicao true and sequencia 0 let the client list these items beside the
				// employee's attachments while getAttachment routes their download to TFPANX.
				json.addProperty("isRequisicao", true);
				json.addProperty("sequencia", 0);
				anexos.add(json);
			}

		} catch (Exception e) {
			e.printStackTrace();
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

		return anexos;
	}


	/**
	 * Lists attachments of approved dependent requests (ORIGEMTIPO 'D', STATUS 2) of one employee
	 * whose dependent has the given CPF, taking sequencia from the matching TFPDPD row. Query
	 * errors are printed and the array gathered so far is returned.
	 */
	private JsonArray getAnexosReqDependentes(JdbcWrapper jdbc, BigDecimal CODFUNC, BigDecimal CODEMP, String CPF) throws Exception {

		JsonArray anexos = new JsonArray();
		NativeSql sql = new NativeSql(jdbc);
		ResultSet res = null;
		StringBuilder query = new StringBuilder();

		try {

			// @formatter:off

			query.append("SELECT ");
			query.append(" \tANX.ID ");
			query.append("\t,ANX.FILETYPE ");
			query.append("\t,ANX.FILENAME ");
			query.append("\t,REQ.ORIGEMTIPO ");
			query.append("\t,DPD.SEQUENCIA ");
			query.append(" FROM TFPREQ REQ ");
			query.append(" INNER JOIN TFPREQDPD REQDPD ON REQ.ORIGEMID = REQDPD.ID ");
			// The dependent is matched by company, employee and CPF, so if TFPDPD holds that CPF
			// twice for the employee, each attachment appears once per matching row.
			query.append(" INNER JOIN TFPDPD DPD ON DPD.CODEMP = REQDPD.CODEMP AND REQDPD.CODFUNC = DPD.CODFUNC AND DPD.CPF = REQDPD.CPF ");
			query.append(" INNER JOIN TFPANX ANX ON ANX.REQID = REQ.ID ");
			query.append(" WHERE REQ.CODEMP = :CODEMP ");
			query.append(" AND REQ.CODFUNC = :CODFUNC ");
			query.append(" AND REQ.STATUS = 2 ");
			query.append(" AND REQ.ORIGEMTIPO = 'D' ");
			query.append(" AND DPD.CPF =:CPFDEP ");

			// @formatter:on

			sql.appendSql(query.toString());
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CPFDEP", CPF);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject json = new JsonObject();
				json.addProperty("ID", res.getInt("ID"));
				json.addProperty("type", res.getString("FILETYPE"));
				json.addProperty("name", res.getString("FILENAME"));
				json.addProperty("isRequisicao", true);
				json.addProperty("sequencia", res.getBigDecimal("SEQUENCIA"));
				anexos.add(json);
			}

		} catch (Exception e) {
			e.printStackTrace();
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

		return anexos;
	}


	/**
	 * Stores the files in FILES as attachments of CODEMP/CODFUNC through
	 * FuncionariosRepository.persistirAnexos. On success the reply is the empty object created at
	 * the start; only a failure replaces it with an exception object. The finally block closes the
	 * JdbcWrapper session before the JapeSession.
	 */
	public void updateRequest(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		FuncionariosRepository respository = new FuncionariosRepository();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			JsonArray anexos = requestBody.getAsJsonArray("FILES");

			respository.persistirAnexos(jdbc, anexos, CODEMP, CODFUNC);

		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("#Falha# ao atualizar requisicao.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}


	/**
	 * Same query and output as getAnexosFuncionario but without a try block: an exception goes
	 * straight to the caller, and the statement and result set are released only after the loop
	 * finishes normally.
	 */
	private JsonArray getAnexosDependentes(JdbcWrapper jdbc, BigDecimal CODFUNC, BigDecimal CODEMP, BigDecimal sequencia) throws Exception {

		JsonArray anexos = new JsonArray();
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT ID, FILETYPE, FILENAME, SEQUENCIA FROM TFPFUNANX WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP");
		// The SEQUENCIA clause is appended before CODFUNC and CODEMP are bound; here and in
		// deletaDependente the code binds parameters in any order relative to appendSql, relying
		// on binding by name.
		if (sequencia != null) {
			sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("SEQUENCIA", sequencia);
		}
		sql.setNamedParameter("CODFUNC", CODFUNC);
		sql.setNamedParameter("CODEMP", CODEMP);

		ResultSet res = sql.executeQuery();

		while (res.next()) {
			JsonObject json = new JsonObject();
			json.addProperty("ID", res.getInt("ID"));
			json.addProperty("type", res.getString("FILETYPE"));
			json.addProperty("name", res.getString("FILENAME"));
			json.addProperty("sequencia", res.getString("SEQUENCIA"));
			anexos.add(json);
		}

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if (res != null) {
			res.close();
			res = null;
		}
		return anexos;
	}


	/**
	 * Lists events that can still be linked to a dependent sequence: active, non-accumulator
	 * TFPEVE events with TIPEVENTO other than 0 that are not yet in TFPINC for codEmp, codFunc and
	 * sequencia, ordered by CODEVENTO. The company's trade name is returned beside them under
	 * 'empresa'. The request keys are camelCase here, unlike the upper-case keys most handlers
	 * read.
	 */
	public void getEventos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = null;
		NativeSql sql = null;
		NativeSql sqlEmp = null;
		ResultSet res = null;
		ResultSet resEmp = null;
		JsonObject eventos = new JsonObject();

		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODEVENTO, DESCREVENTO, VLREVENTO, TIPEVENTO");
			sql.appendSql(" FROM TFPEVE");
			// The NOT IN subquery drops events already linked to this sequence; it does not look
			// at ORIGPENS, so a link of any pension origin removes the event from the list.
			sql.appendSql(" WHERE ATIVO = 'S' AND ACUMULADOR = 'N' AND TIPEVENTO <> 0 AND CODEVENTO NOT IN (SELECT CODEVENTO FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA) ORDER BY CODEVENTO");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);

			res = sql.executeQuery();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				resultJson.addProperty("VLREVENTO", res.getString("VLREVENTO"));
				resultJson.addProperty("TIPEVENTO", res.getString("TIPEVENTO"));
				result.add(resultJson);
			}

			// A second statement is used for the company lookup so the first result set can stay
			// open until finally; if no company row exists, 'empresa' is an empty object.
			sqlEmp = new NativeSql(jdbc);
			sqlEmp.appendSql("SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP");
			sqlEmp.setNamedParameter("CODEMP", codEmp);

			JsonObject resultEmp = new JsonObject();
			resEmp = sqlEmp.executeQuery();
			resultJson = null;
			if (resEmp.next()) {
				resultEmp.addProperty("NOMEFANTASIA", resEmp.getString("NOMEFANTASIA"));
			}

			eventos = FolhaReturnObject.createSuccessReturnObject();
			eventos.add("eventos", result);
			eventos.add("empresa", resultEmp);

		} catch (Exception e) {
			// The error object is built without the caught exception, so only this fixed message
			// reaches the client.
			eventos = FolhaReturnObject.createExceptionReturnObject("Falha ao carregar a lista de eventos");
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(eventos);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			// Each close has its own try, so a failure closing one result set does not stop the
			// remaining resources from being released.
			if (res != null) {
				try {
					res.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				res = null;
			}
			if (sqlEmp != null) {
				NativeSql.releaseResources(sqlEmp);
				sqlEmp = null;
			}
			if (resEmp != null) {
				try {
					resEmp.close();
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				resEmp = null;
			}

		}
	}


    /**
     * Retorna os eventos que incidem sobre a pensão do dependente
     */
    public void getIncidenciasPensaoDependente(ServiceContext ctx) throws Exception {

        // Reads TFPINC for codEmp, codFunc and sequencia, using lower-case request keys like
        // getEventos, and returns each CODEVENTO with its event description and type under
        // 'incidencias'.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject resultJson = null;
        JsonArray result = null;
        JsonObject incidencias = new JsonObject();

        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
            // tipo is optional; without it the query below looks only at rows whose ORIGPENS is
            // null, so rows with a pension origin and plain rows never appear in the same reply.
            String tipo =  requestBody.has("tipo") ? JsonUtils.getString(requestBody, "tipo") : null;

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODEVENTO");
            // Description and type come from TFPEVE through scalar subqueries per row, so an
            // incidence whose event no longer exists is still listed, with null description and
            // type.
            sql.appendSql(", (SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = INC.CODEVENTO) AS DESCREVENTO");
            sql.appendSql(", (SELECT TIPEVENTO FROM TFPEVE WHERE CODEVENTO = INC.CODEVENTO) AS TIPEVENTO");
            sql.appendSql(", (SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = :CODEMP) AS NOMEFANTASIA");
            sql.appendSql(" FROM TFPINC INC");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA ");

            // upEventosIncidentesDependente uses the same ORIGPENS rule when inserting and
            // deleting, so reads and writes with the same tipo see the same rows.
            if (tipo != null) {
                sql.appendSql("  AND ORIGPENS = :ORIGPENS ");
                sql.setNamedParameter("ORIGPENS", tipo);
            } else  {
                sql.appendSql("  AND ORIGPENS IS NULL  ");
            }

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            res = sql.executeQuery();

            while (res.next()) {
                resultJson = new JsonObject();

                resultJson.addProperty("CODEVENTO", res.getString("CODEVENTO"));
                resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
                resultJson.addProperty("TIPEVENTO", res.getString("TIPEVENTO"));

                result.add(resultJson);
            }

            incidencias = FolhaReturnObject.createSuccessReturnObject();
            incidencias.add("incidencias", result);
        } catch (Exception e) {
            incidencias = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar eventos que incidem na pens\u00e3o do dependente!", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            // Returning from catch does not skip finally: the exception object is still written to
            // the response and the session closed.
            return;
        } finally {
            ctx.setJsonResponse(incidencias);
            JapeSession.close(hnd);

            if (sql != null) {
                // releaseResources is static; calling it through the instance releases the
                // statement given as argument.
                sql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                try {
                    res.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }


    /**
     * Atualiza todos os eventos que incidem sobre a pensão do dependente
     */
    public void upEventosIncidentesDependente(ServiceContext ctx) throws Exception {
        // Applies the client's changes to a dependent's incidences: each object in 'adicionar' is
        // inserted into TFPINC and each object in 'excluir' deleted, keyed by codEmp, codFunc,
        // sequencia and CODEVENTO. When 'tipo' is present it is written to and matched against
        // ORIGPENS; otherwise rows with ORIGPENS null are written and deleted. Inserts run before
        // deletes, so an event listed in both ends up removed.
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject resultJson = null;


        NativeSql sql = null;
        NativeSql sqlDelete = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // The sizes of both arrays are read directly below, so the request carries both keys
            // even when one of the lists is empty.
            JsonArray adicionar = JsonUtils.getJsonArray(requestBody, "adicionar");
            JsonArray excluir = JsonUtils.getJsonArray(requestBody, "excluir");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
            BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
            String tipo = requestBody.has("tipo") ? JsonUtils.getString(requestBody, "tipo") : null;

            if (adicionar.size() > 0) {
                sql = new NativeSql(jdbc);
                // With statement reuse enabled the same INSERT text runs for every event;
                // cleanParameters clears the previous event's values before the new ones are
                // bound.
                sql.setReuseStatements(true);
                sql.appendSql("INSERT INTO TFPINC (CODEMP, CODFUNC, SEQUENCIA, CODEVENTO, DTALTER ");
                // The column list and the VALUES list are built in two halves with the same tipo
                // test, so ORIGPENS appears in both or in neither. Example: with tipo set the text
                // becomes 'INSERT INTO TFPINC (CODEMP, CODFUNC, SEQUENCIA, CODEVENTO, DTALTER
                // ,ORIGPENS) VALUES (:CODEMP, ..., :DTALTER  , :ORIGPENS)'.
                if (tipo == null) {
                    sql.appendSql(" )");
                } else  {
                    sql.appendSql(" ,ORIGPENS)");
                }
                sql.appendSql(" VALUES (:CODEMP, :CODFUNC, :SEQUENCIA, :CODEVENTO, :DTALTER ");
                if (tipo == null) {
                    sql.appendSql(" )");
                } else  {
                    sql.appendSql(" , :ORIGPENS)");
                }

                Iterator<JsonElement> it = adicionar.iterator();

                if (it.hasNext()) {
                    while (it.hasNext()) {
                        JsonObject evento = (JsonObject) it.next();

                        BigDecimal codEvento = JsonUtils.getBigDecimal(evento, "CODEVENTO");

                        sql.cleanParameters();

                        sql.setNamedParameter("CODEMP", codEmp);
                        sql.setNamedParameter("CODFUNC", codFunc);
                        sql.setNamedParameter("SEQUENCIA", sequencia);
                        sql.setNamedParameter("CODEVENTO", codEvento);
                        // DTALTER is taken per event, so events inserted in one call can carry
                        // slightly different timestamps.
                        sql.setNamedParameter("DTALTER", TimeUtils.getNow());
                        if (tipo != null) {
                            sql.setNamedParameter("ORIGPENS", tipo);
                        }
                        sql.executeUpdate();
                    }
                }
            }

            if (excluir.size() > 0) {
                sqlDelete = new br.com.meldaria.jape.sql.NativeSql(jdbc);
                sqlDelete.setReuseStatements(true);
                sqlDelete.appendSql("DELETE FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODEVENTO = :CODEVENTO ");
                
                // Without tipo the DELETE is limited to ORIGPENS IS NULL, so it never removes
                // incidences recorded with a pension origin.
                if(tipo != null){
                	sqlDelete.appendSql(" AND ORIGPENS = :ORIGPENS ");
                } else {
                	sqlDelete.appendSql(" AND ORIGPENS IS NULL ");
                }

                Iterator<JsonElement> it = excluir.iterator();

                if (it.hasNext()) {
                    while (it.hasNext()) {
                        JsonObject evento = (JsonObject) it.next();

                        BigDecimal codEvento = JsonUtils.getBigDecimal(evento, "CODEVENTO");

                        sqlDelete.cleanParameters();
                        

                        sqlDelete.setNamedParameter("CODEMP", codEmp);
                        sqlDelete.setNamedParameter("CODFUNC", codFunc);
                        sqlDelete.setNamedParameter("SEQUENCIA", sequencia);
                        sqlDelete.setNamedParameter("CODEVENTO", codEvento);
                        if(tipo != null){
                        	sqlDelete.setNamedParameter("ORIGPENS", tipo);
                        }

                        sqlDelete.executeUpdate();
                    }
                }
            }
        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("Falha ao realizar a inclus\u00e3o de novos eventos!", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        } finally {
            // On success nothing is assigned to resultJson, so null is passed to setJsonResponse;
            // only failures send an object.
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }

            if (sqlDelete != null) {
            	sqlDelete.releaseResources(sqlDelete);
                sql = null;
            }
        }
    }


    /**
     * Retorna o anexo de acordo com o ID passado no json de request
     */
    public void getAttachment(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();

            // ID and isRequisicao come from an item returned by getAttachments: request
            // attachments are read from TFPANX, employee attachments from TFPFUNANX.
            int anxID = JsonUtils.getInt(requestBody, "ID");
            boolean isRequisicao = JsonUtils.getBoolean(requestBody, "isRequisicao");

            String base64Attachment = isRequisicao ? getRequestAttachmentAsBase64(jdbc, anxID) : getAttachmentAsBase64(jdbc, anxID);

            result = FolhaReturnObject.createSuccessReturnObject("data", base64Attachment);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# baixar o anexo.", e);

            if (context != null) {
                context.setRollbackOnly();
            }
            return;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }


    /**
     * Retorna o anexo de uma requisição a partir do seu ID
     */
    private String getRequestAttachmentAsBase64(JdbcWrapper jdbc, int anxID) throws Exception {
        NativeSql sql = new NativeSql(jdbc);
        // Reads the blob and MIME type of one TFPANX attachment, the table that holds the files of
        // admission and dependent requests.
        sql.appendSql("SELECT ANEXO, FILETYPE FROM TFPANX WHERE ID=:ID");
        sql.setNamedParameter("ID", anxID);

        String base64 = "";
        ResultSet res = sql.executeQuery();

        // isBeforeFirst is false when the result set has no rows, so an unknown ID raises the
        // registered error PES_E00080 before res.next() is called.
        if (!res.isBeforeFirst()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00080", new Exception("Nenhum arquivo encontrado"));
        }

        res.next();
        // FileUtils.GetBase64 receives the stored MIME type, the same value getAttachments exposes
        // as 'type'.
        base64 = FileUtils.GetBase64(res.getBlob("ANEXO"), res.getString("FILETYPE"));

        return base64;
    }


    /**
     * Retorna o anexo de um funcionário a partir do seu ID
     */
    private String getAttachmentAsBase64(JdbcWrapper jdbc, int anxID) throws Exception {
        String base64 = "";
        NativeSql sql = new NativeSql(jdbc);
        // Reads the blob and MIME type of one TFPFUNANX attachment, the employee's own files; the
        // missing-row check below mirrors getRequestAttachmentAsBase64.
        sql.appendSql("SELECT ANEXO, FILETYPE FROM TFPFUNANX WHERE ID=:ID");
        sql.setNamedParameter("ID", anxID);

        ResultSet res = sql.executeQuery();

        if (!res.isBeforeFirst()) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00080", new Exception("Nenhum arquivo encontrado"));
        }

        res.next();
        base64 = FileUtils.GetBase64(res.getBlob("ANEXO"), res.getString("FILETYPE"));

        if (sql != null) {
            sql.releaseResources(sql);
            sql = null;
        }

        if (res != null) {
            res.close();
            res = null;
        }

        return base64;
    }


    /**
     * Retorna o CPF ou CNPJ do parceiro informado no json de request
     */
    public void getCpfParceiro(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        JsonObject infoParceiro = new JsonObject();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();

            // CODPARC selects the TGFPAR partner whose CGC_CPF is returned inside 'infoParceiro';
            // when no partner row matches, the object stays empty and the reply is still a
            // success.
            BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "CODPARC");

            if (codParc != BigDecimal.ZERO) {
                sql = new NativeSql(jdbc);

                sql.appendSql("SELECT CGC_CPF FROM TGFPAR WHERE CODPARC = :CODPARC");
                sql.setNamedParameter("CODPARC", codParc);

                res = sql.executeQuery();

                if (res.next()) {
                    infoParceiro.addProperty("CGC_CPF", res.getString("CGC_CPF"));
                }
            }

            infoParceiro = FolhaReturnObject.createSuccessReturnObject("infoParceiro", infoParceiro);
        } catch (Exception e) {
            infoParceiro = FolhaReturnObject.createExceptionReturnObject("N\u00e3o foi poss\u00edvel carregar o CPF ou CNPJ do parceiro.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        } finally {
            ctx.setJsonResponse(infoParceiro);

            JapeSession.close(hnd);
            // DBUtils.closeConnections receives the statement and the wrapper; the JapeSession is
            // closed separately just before.
            DBUtils.closeConnections(sql, jdbc);
        }
    }


    /**
     * Retorna os dados do registro preliminar de acordo com o Codigo da Empresa, CPF, Data da Admissão passados por parametro
     */
    public void getRegistroPreliminar(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject result = new JsonObject();

        RegistroPreliminarRepository repository = new RegistroPreliminarRepository();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            // CPF is read as a BigDecimal and handed to the repository together with CODEMP and
            // DTADM, which together identify the preliminary registration.
            BigDecimal cpf = JsonUtils.getBigDecimal(requestBody, "CPF");
            Timestamp dtAdm = JsonUtils.getTimestamp(requestBody, "DTADM");

            result = FolhaReturnObject.createSuccessReturnObject("retorno", repository.getDadosRegistroPreliminar(jdbc, codEmp, cpf, dtAdm));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar os dados do registro preliminar. Tente novamente mais tarde !", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        } finally {
            ctx.setJsonResponse(result);
            DBUtils.closeConnections(jdbc, hnd);
        }
    }


    /**
     * Este metodo tem o objetivo de salvar as alterações realizadas nas abas do cadastro do funcionário
     */
    public void saveCadastroFuncionario(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonObject resultJson = new JsonObject();

        FuncionarioHelper helper = new FuncionarioHelper();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();

            // The helper returns the complete reply object, so this method adds nothing to it on
            // success.
            resultJson = helper.salvarDadosFuncionario(jdbc, requestBody);

        } catch (Exception e) {
            resultJson = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# salvar as altera\u00e7\u00f5es do funcion\u00e1rio.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        } finally {
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);
        }
    }


    /**
     * Este metodo tem o objetivo de verificar se o Dependente esta apto para ser Excluido.
     */
    public void verificaDependenteAptoParaExclusao(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        NativeSql sql = null;
        JdbcWrapper jdbc = null;
        ResultSet rs = null;

        JsonObject result = new JsonObject();

        boolean temMovsDpd = false;
        boolean enviadoAoEsocial = false;
        boolean temIncidencia = false;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();
            // The outer test only decides whether any key is missing; the chain inside reports the
            // first missing one in the order NMDEP, CPFDEP, CODEMP, CODFUNC, each as error
            // PES_E01344.
            if (!requestBody.has("NMDEP") || !requestBody.has("CPFDEP") || !requestBody.has("CODEMP") || !requestBody.has("CODFUNC")) {
                if (!requestBody.has("NMDEP")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Nome do Dependente n\u00e3o informado."));
                } else if (!requestBody.has("CPFDEP")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("CPF do Dependente n\u00e3o informado."));
                } else if (!requestBody.has("CODEMP")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("C\u00f3digo da Empresa do Dependente n\u00e3o informado."));
                } else if (!requestBody.has("CODFUNC")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("C\u00f3digo do funcion\u00e1rio do Dependente n\u00e3o informado."));
                }
            }

            String nmDep = JsonUtils.getString(requestBody, "NMDEP");
            String cpfDep = JsonUtils.getString(requestBody, "CPFDEP");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

            /*Verifica se o funcionario tem movimentação dependente nas tabelas TFPPEN e TFPVPS */
            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            // The subquery counts TFPPEN pension rows matching the dependent's name and CPF, and
            // TFPVPS value rows of the employee with a non-zero sequence; the outer SUM adds them.
            // UNION removes equal rows, so counts 3 and 3 become one row and sum to 3 rather than
            // 6, which still gives the same yes-or-no answer.
            sql.appendSql("SELECT SUM(VALOR) FROM (SELECT COUNT(1) AS VALOR FROM TFPPEN WHERE NOMEDEPEND = :NOMEDEPEND AND CPF = :CPF ");
            sql.appendSql("UNION ");
            sql.appendSql("SELECT COUNT(1) AS VALOR FROM TFPVPS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA <> 0) COUNTS ");
            sql.setNamedParameter("NOMEDEPEND", nmDep);
            sql.setNamedParameter("CPF", cpfDep);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();
            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    // Any pension or health-plan movement marks the dependent as having movements.
                    temMovsDpd = true;
                }
            }
            rs.close();

            // enviadoAoEsocial is fixed at false; no query in this method sets it.
            enviadoAoEsocial = false;

            /*Verifica se a tabela TFPINC possui alguma relação com o funcionario em questao*/
            sql.resetSqlBuf();
            // The same NativeSql is reused after the first result set was closed: resetSqlBuf
            // clears the text and the parameters are bound again. TFPINC is counted for the whole
            // employee, so an incidence of any sequence sets temIncidencia.
            sql.appendSql("SELECT COUNT(1) FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();
            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    temIncidencia = true;
                }
            }
            rs.close();

            result = FolhaReturnObject.createSuccessReturnObject();

            result.addProperty("temMovsDpd", temMovsDpd);
            result.addProperty("enviadoAoEsocial", enviadoAoEsocial);
            result.addProperty("temIncidencia", temIncidencia);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# excluir o Dependente.", e);

            if (context != null) {
                context.setRollbackOnly();
            }

            return;
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);

            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }


	/**
	 * Deletes a dependent together with the rows keyed by the same CODEMP, CODFUNC and SEQUENCIA
	 * in TFPDBE, TFPDFB, TFPHDP and TFPFUNANX, finishing with the TFPDPD row itself. All four keys
	 * must be present; the first missing one is reported as PES_E01344. The reply is a success
	 * object only when the final TFPDPD delete reports true from executeUpdate.
	 */
	public void excluirDependente(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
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
			JsonUtils.getString(requestBody, "CPF");

			sql = new NativeSql(jdbc);
			sql.setReuseStatements(true);

			// The three named parameters are bound once here; the following statements reuse them
			// after resetSqlBuf, so each DELETE must keep using exactly these names.
			sql.appendSql("DELETE FROM TFPDBE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.executeUpdate();
			sql.resetSqlBuf();

			sql.appendSql("DELETE FROM TFPDFB WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
			sql.executeUpdate();
			sql.resetSqlBuf();

			sql.appendSql("DELETE FROM TFPHDP WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
			sql.executeUpdate();
			sql.resetSqlBuf();

			sql.appendSql("DELETE FROM TFPFUNANX WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA ");
			sql.executeUpdate();
			sql.resetSqlBuf();

			// The dependent row is removed last, after the other tables keyed by its sequence have
			// been cleared.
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
			return;
		} finally {
			// Connections are closed before the reply is written here, the reverse of most
			// handlers; the reply object is already final at this point.
			DBUtils.closeConnections(sql, jdbc, hnd);
			ctx.setJsonResponse(json);
		}
	}


	/**
	 * Returns the dependents of one employee twice: 'dependentes' with their stored sequences and
	 * 'dependentesPlanoSaude' with sequences shifted for the health-plan list. Before reading,
	 * duplicated dependents with the same CPF are pruned by deletaDependentesDuplicados, so this
	 * read can delete rows.
	 */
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

			JsonArray dependentesDuplicados = getDependenteDuplicados(jdbc, CODEMP, CODFUNC);
			// Pruning runs only when the check finds at least one row whose CPF repeats for this
			// employee.
			if (dependentesDuplicados.size() > 0) {
				deletaDependentesDuplicados(jdbc, CODEMP, CODFUNC, dependentesDuplicados);
			}

			String where = " CODEMP=:CODEMP AND CODFUNC=:CODFUNC";
			String orderBy = " ORDER BY CODEMP, CODFUNC, SEQUENCIA";
			HashMap<String, Object> params = new HashMap<>();
			params.put("CODEMP", CODEMP);
			params.put("CODFUNC", CODFUNC);

			// findByCriteria receives the WHERE text, the map of named parameters and the ORDER
			// BY; sorting by SEQUENCIA is what lets the loop below treat every dependent after the
			// first zero sequence as shifted.
			List<Dependente> deps = Dependente.findByCriteria(jdbc, where, params, orderBy);
			JsonArray dependentes = Dependente.toArray(deps);
			// A partir do primeiro dependente com sequência zero, as sequências são
			// deslocadas em um para a lista do plano de saúde
			JsonArray dependentesSequenciaZero = new JsonArray();
			// dependentesSequenciaZero holds at most one entry and only its size is read, as a
			// marker that a zero sequence has been seen. Example: sequences 0, 1, 2 become 1, 2, 3
			// in dependentesPlanoSaude while 'dependentes' keeps 0, 1, 2; sequences 1, 2 without a
			// zero stay unchanged.
			for (Dependente dependente : deps) {
				BigDecimal sequencia = dependente.getSEQUENCIA();
				if (dependentesSequenciaZero.size() == 0 && sequencia.compareTo(BigDecimal.ZERO) == 0) {
					dependentesSequenciaZero.add(dependente.toJson());
				}
				if (dependentesSequenciaZero.size() > 0) {
					sequencia = sequencia.add(BigDecimal.ONE);
					dependente.setSEQUENCIA(sequencia);
				}
			}
			// dependentes was built before the loop changed the sequences and this array after it,
			// which is how the two arrays differ.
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


	/**
	 * Lists the health plans (TFPPLS joined with TFPCON) linked to one employee sequence, with the
	 * band table description when one exists. Reference dates are formatted day/month/year, and a
	 * missing date is sent as JSON null rather than ''.
	 */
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
			// The band table is LEFT JOINed, so a plan without a matching TABFAIXA still appears,
			// with DESCRTAB null.
			sql.appendSql("LEFT JOIN TFPFAI FAI ");
			sql.appendSql("ON FAI.CODTAB = PLS.TABFAIXA ");
			sql.appendSql("WHERE PLS.CODFUNC = :CODFUNC ");
			sql.appendSql("AND PLS.CODEMP = :CODEMP ");
			sql.appendSql("AND PLS.SEQUENCIA = :SEQUENCIA");
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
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


	/**
	 * Lists band tables from TFPFAI with one entry per CODTAB. DISTINCT works on the CODTAB and
	 * DESCRTAB pair, so the HashMap check is what removes repeated codes: rows (1, 'A') and (1,
	 * 'B') give only the first one the database returns.
	 */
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


	/**
	 * Sets ADERIMP927 on a batch of employees in one UPDATE whose WHERE is an OR of (CODEMP,
	 * CODFUNC) pairs written into the SQL text. Example: two items give 'WHERE (  (CODEMP = 1 AND
	 * CODFUNC = 10)  OR  (CODEMP = 1 AND CODFUNC = 11)  )'. The value 'N' is stored as null and
	 * any other value as given.
	 */
	public void alteraADERIMP927(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JsonObject result = new JsonObject();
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
			// An empty FUNCS list returns without running any update, and the response is then
			// the empty object.
			if (FUNCS.size() != 0) {
				sql = new NativeSql(jdbc);
				sql.appendSql("UPDATE TFPFUN SET ADERIMP927 = :ADERIMP927 WHERE ( ");
				for (int i = 0; i < FUNCS.size(); i++) {
					String or = (i != 0) ? " OR " : "";
					JsonObject funcionario = FUNCS.get(i).getAsJsonObject();
					BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
					BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
					sql.appendSql(or);
					sql.appendSql(" (CODEMP = ");
					// The key values are written as text from BigDecimal.toString, so only numeric
					// keys reach the statement text.
					sql.appendSql(codEmp.toString());
					sql.appendSql(" AND CODFUNC = ");
					sql.appendSql(codFunc.toString());
					sql.appendSql(") ");
				}
				sql.appendSql(" )");
				// 'N' is stored as null, and getFuncionarios sends a null ADERIMP927 back as 'N',
				// so the client reads the same value it wrote.
				sql.setNamedParameter("ADERIMP927", "N".equals(ADERIMP927) ? null : ADERIMP927);
				sql.executeUpdate();
				result = FolhaReturnObject.createSuccessReturnObject();
			} else {
				return;
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# alterar o ADERIMP927 dos funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}


	/**
	 * Renders each report code in RELATS as a PDF for the employee and stores it in TFPDOCSIGN for
	 * digital signing. The first phase looks every code up in TSIRFE and keeps only those found,
	 * with their descriptions; the second phase renders and inserts one row per kept report, using
	 * the description as FILENAME. Unlike most handlers, the catch block does not call
	 * setRollbackOnly.
	 */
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
			// With statement reuse enabled the same SELECT runs once per code with a new NURFE
			// bound each time; codes missing from TSIRFE are skipped without error.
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
					// FPPASTAPADRAO gives the subreport folder; null, '' or a single space fall
					// back to './'. A failure reading the parameter is printed and the report is
					// rendered without SUBREPORT_DIR.
					String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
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
				// getPdfRelatorio returns a data URL; stripping its prefix leaves plain base64,
				// which Base64Impl.decode turns into the bytes stored in ANEXO.
				pdf = pdf.replace("data:application/pdf;base64,", "");
				// A new ID is taken for every row from FolhaUtils.getNewId on TFPDOCSIGN.ID;
				// getRelatorioAssinado and removeRelatoriosAssinaturaDigital later address the
				// document by this ID.
				sql.setNamedParameter("ID", FolhaUtils.getNewId(jdbc, "TFPDOCSIGN", "ID"));
				sql.setNamedParameter("CODEMP", CODEMP);
				sql.setNamedParameter("CODFUNC", CODFUNC);
				sql.setNamedParameter("FILETYPE", "application/pdf");
				sql.setNamedParameter("FILENAME", JsonUtils.getString(resulNurfe, "DESCRICAO"));
				sql.setNamedParameter("ANEXO", Base64Impl.decode(pdf));
				if (pdf == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01503", new Exception("Erro! Anexo null"));
				}
				sql.executeUpdate();
			}
			resultRel = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			e.printStackTrace();
			resultRel = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# enviar os relatórios do funcionário.", e);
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
			// The reply is written last, after the session is closed and the statement released.
			ctx.setJsonResponse(resultRel);
		}
	}

	
	/**
	 * Deletes the selected TFPDOCSIGN documents of one employee, one DELETE per item of
	 * listaSelecionados. CODEMP and CODFUNC from the request are part of the WHERE, so an ID
	 * belonging to another employee is left untouched. On success the reply is the empty object;
	 * failures send an exception object without a rollback request.
	 */
	public void removeRelatoriosAssinaturaDigital(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JsonObject resultRel = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "codFunc");
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "codEmp");
			
			JsonArray LISTA = requestBody.getAsJsonArray("listaSelecionados");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("DELETE FROM TFPDOCSIGN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ID = :ID");
			for(int aux = 0; aux < LISTA.size(); aux++) {
				JsonObject listaEnv = LISTA.get(aux).getAsJsonObject();
				
				sql.setNamedParameter("CODEMP", CODEMP);
				sql.setNamedParameter("CODFUNC", CODFUNC);
				sql.setNamedParameter("ID", JsonUtils.getBigDecimal(listaEnv, "ID"));
				
				sql.executeUpdate();
			}
		} catch(Exception e) {
			resultRel = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# remover os relatórios do funcionário.", e);
		} finally {
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			
			ctx.setJsonResponse(resultRel);
		}
	}

	
	/**
	 * Returns the VALOR and TIPFOLHA rows of TFPVPS for one employee, sequence, plan and
	 * reference. REFERENCIA is bound as the string received, without conversion to a date.
	 */
	public void getValoresPlanSaudeSelecionado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject valoresPlanSaude = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
			String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
			BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String REFERENCIA = JsonUtils.getString(requestBody, "REFERENCIA");
			BigDecimal CODCONVENIO = JsonUtils.getBigDecimal(requestBody, "CODCONVENIO");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT ");
			sql.appendSql("VALOR, ");
			sql.appendSql("TIPFOLHA ");
			sql.appendSql("FROM TFPVPS ");
			sql.appendSql("WHERE CODEMP = :CODEMP ");
			sql.appendSql("AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND CODCONVENIO = :CODCONVENIO ");
			sql.appendSql("AND SEQUENCIA = :SEQUENCIA ");
			sql.appendSql("AND REFERENCIA = :REFERENCIA");
			
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("REFERENCIA", REFERENCIA);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODCONVENIO", CODCONVENIO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
					
			res = sql.executeQuery();
			
			while(res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("VALOR", res.getString("VALOR"));
				resultJson.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
				result.add(resultJson);
			}
			
			valoresPlanSaude = FolhaReturnObject.createSuccessReturnObject("valoresPlanSaude", result);
			
		} catch (Exception e) {
			valoresPlanSaude = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os valores da referência.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(valoresPlanSaude);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			
			if(res != null) {
				res.close();
			}

		}
		
	}

	
	/**
	 * Same as getValoresPlanSaudeSelecionado without the reference filter, so every reference of
	 * the plan is returned; REFERENCIA comes back through getString, in the database's text form
	 * rather than day/month/year.
	 */
	public void getValoresPlanoSaude(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject valoresPlanSelecionado = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
			String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
			BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			BigDecimal CODCONVENIO = JsonUtils.getBigDecimal(requestBody, "CODCONVENIO");
			
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT ");
			sql.appendSql("VALOR, ");
			sql.appendSql("TIPFOLHA, ");
			sql.appendSql("REFERENCIA ");
			sql.appendSql("FROM TFPVPS ");
			sql.appendSql("WHERE CODEMP = :CODEMP ");
			sql.appendSql("AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND CODCONVENIO = :CODCONVENIO ");
			sql.appendSql("AND SEQUENCIA = :SEQUENCIA ");
			
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("CODCONVENIO", CODCONVENIO);
			sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
					
			res = sql.executeQuery();
			
			while(res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("VALOR", res.getString("VALOR"));
				resultJson.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
				resultJson.addProperty("REFERENCIA", res.getString("REFERENCIA"));
				result.add(resultJson);
			}
			
			valoresPlanSelecionado = FolhaReturnObject.createSuccessReturnObject("valoresPlanSaude", result);
			
		} catch (Exception e) {
			valoresPlanSelecionado = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os valores para o convênio selecionado", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(valoresPlanSelecionado);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			
			if(res != null) {
				res.close();
			}

		}
		
	}

	
	/**
	 * Applies one operation, chosen by 'operacao', to every item of 'planoSaude': 'adicao' and
	 * 'edicao' insert or update TFPPLS plan links, 'adicaoValores' and 'edicaoValores' insert or
	 * update TFPVPS values, 'deleta' removes a TFPVPS value and 'deletaConvenio' a TFPPLS link.
	 * Employee, sequence, plan and reference come from the request root and are shared by all
	 * items. On success the items are echoed back under 'resultJson'.
	 */
	public void saveUpdateDeletePlanAndValues(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		String operacao = null;
		JsonArray planoSaude = null;
		JsonObject resultJson = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			planoSaude = (JsonArray) JsonUtils.getJsonElement(requestBody, "planoSaude");
			operacao = JsonUtils.getString(requestBody, "operacao");
			String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
			String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
			BigDecimal SEQUENCIA = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String REFERENCIA = JsonUtils.getString(requestBody, "REFERENCIA");
			BigDecimal CODCONVENIO = JsonUtils.getBigDecimal(requestBody, "CODCONVENIO");
			String VALOR = null;
			String TIPFOLHA = null;
			

			sql = new NativeSql(jdbc);
			
			Iterator<JsonElement> iterator = planoSaude.iterator();
			while(iterator.hasNext()) {
				
				JsonObject planoVinculado = iterator.next().getAsJsonObject();
				// resetSqlBuf clears the previous item's statement text; the parameters are then
				// bound again for the current item before the text is rebuilt.
				sql.resetSqlBuf();
				
				BigDecimal CODFAIXA = JsonUtils.getBigDecimal(planoVinculado, "CODFAIXA");
				String PARTICIPACAO = JsonUtils.getString(planoVinculado, "PARTICIPACAO");
				
				BigDecimal CODFAIXAPROVENTO = JsonUtils.getBigDecimal(planoVinculado, "CODFAIXAPROVENTO");
				String REFERENCIAFIM = JsonUtils.getString(planoVinculado, "REFERENCIAFIM");
				
				BigDecimal TIPSELECIONADO = JsonUtils.getBigDecimal(planoVinculado, "TIPSELECIONADO");
				Timestamp DHALTER = TimeUtils.getNow();
				
				VALOR = JsonUtils.getString(planoVinculado, "VALOR");
				TIPFOLHA = JsonUtils.getString(planoVinculado, "TIPFOLHA");
				
				// REFERENCIAFIM becomes null when the key is missing, JSON null or an empty
				// string, so '' is never stored as an end reference.
				if (planoVinculado.get("REFERENCIAFIM") == null || planoVinculado.get("REFERENCIAFIM").isJsonNull()) {
					REFERENCIAFIM = null;
				} else {
					REFERENCIAFIM = JsonUtils.getString(planoVinculado, "REFERENCIAFIM");
					if(REFERENCIAFIM.isEmpty()) {
						REFERENCIAFIM = null;
					}
				}
				
				// All named parameters are bound before the statement text exists; each statement
				// uses only some of them, and CODUSU is the logged user.
				sql.setNamedParameter("CODFAIXA", CODFAIXA);
				sql.setNamedParameter("PARTICIPACAO", PARTICIPACAO);
				sql.setNamedParameter("CODFAIXAPROVENTO", CODFAIXAPROVENTO);
				sql.setNamedParameter("REFERENCIAFIM", REFERENCIAFIM);
				sql.setNamedParameter("TIPSELECIONADO", TIPSELECIONADO);
				sql.setNamedParameter("CODEMP", CODEMP);
				sql.setNamedParameter("REFERENCIA", REFERENCIA);
				sql.setNamedParameter("CODFUNC", CODFUNC);
				sql.setNamedParameter("CODCONVENIO", CODCONVENIO);
				sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
				sql.setNamedParameter("DHALTER", DHALTER);
				sql.setNamedParameter("VALOR", VALOR);
				sql.setNamedParameter("TIPFOLHA", TIPFOLHA);
				sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
							
				if("adicao".equals(operacao)) {
					sql.appendSql("INSERT INTO TFPPLS ");
					sql.appendSql("(CODEMP, CODFUNC, SEQUENCIA, CODCONVENIO, REFERENCIA, ");
					sql.appendSql("REFERENCIAFIM, TABFAIXA, CODFAIXA, PARTICIPACAO, ");
					sql.appendSql("CODUSU, DHALTER, CODFAIXAPROVENTO) ");
					sql.appendSql("VALUES ");
					sql.appendSql("(:CODEMP, :CODFUNC, :SEQUENCIA, :CODCONVENIO, :REFERENCIA, ");
					sql.appendSql(":REFERENCIAFIM, :TIPSELECIONADO, :CODFAIXA, :PARTICIPACAO, ");
					sql.appendSql(":CODUSU, :DHALTER, :CODFAIXAPROVENTO)");
				} else if("edicao".equals(operacao)) {
					sql.appendSql("UPDATE TFPPLS ");
					sql.appendSql("SET REFERENCIAFIM = :REFERENCIAFIM, TABFAIXA = :TIPSELECIONADO, PARTICIPACAO = :PARTICIPACAO, ");
					sql.appendSql("DHALTER = :DHALTER, CODFAIXAPROVENTO = :CODFAIXAPROVENTO, CODFAIXA = :CODFAIXA ");
					sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODCONVENIO = :CODCONVENIO");
				} else if("adicaoValores".equals(operacao)) {
					sql.appendSql("INSERT INTO TFPVPS (CODEMP, CODFUNC, SEQUENCIA, CODCONVENIO, REFERENCIA, VALOR, CODUSU, DHALTER, TIPFOLHA) ");
					sql.appendSql("VALUES (:CODEMP, :CODFUNC, :SEQUENCIA, :CODCONVENIO, :REFERENCIA, :VALOR, :CODUSU, :DHALTER, :TIPFOLHA)");
				} else if("edicaoValores".equals(operacao)) {
					sql.appendSql("UPDATE TFPVPS SET VALOR = :VALOR, TIPFOLHA = :TIPFOLHA, DHALTER = :DHALTER ");
					sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODCONVENIO = :CODCONVENIO AND REFERENCIA = :REFERENCIA");
				} else if("deleta".equals(operacao)) {
					sql.appendSql("DELETE FROM TFPVPS  ");
					sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODCONVENIO = :CODCONVENIO AND REFERENCIA = :REFERENCIA");
				} else if("deletaConvenio".equals(operacao)){
					sql.appendSql("DELETE FROM TFPPLS ");
					sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA AND CODCONVENIO = :CODCONVENIO AND REFERENCIA = :REFERENCIA");
				}
				
				sql.executeUpdate();
			}
			resultJson = FolhaReturnObject.createSuccessReturnObject("resultJson", planoSaude);
		} catch (Exception e) {
			// The error message depends on operacao; with an unrecognised operation none of these
			// branches matches and the reply stays the empty object, while rollback is still
			// requested.
			if("adicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao vincular plano de saúde.", e);
			}
			if("edicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao editar plano de saúde.", e);
			}
			if("adicaoValores".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao adicionar valor para o plano de saúde.", e);
			}
			if("edicaoValores".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao editar valor para o plano de saúde.", e);
			}
			if("deleta".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao deletar valor para o plano de saúde.", e);
			}
			if("deletaConvenio".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao deletar o plano de saúde.", e);
			}
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
			
			if(res != null) {
				res.close();
			}

		}
	}


	/**
	 * Returns configuration group 2 of the logged user, the group saveConfiguration writes.
	 */
	public void getConfiguration(ServiceContext ctx) throws Exception {
		ctx.setJsonResponse(FolhaConfigUtils.getLoggedConfigurations(2));
	}


	public void saveConfiguration(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;		
		JsonObject error = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			error = FolhaReturnObject.createSuccessReturnObject();
			// 'success' carries the boolean returned by FolhaConfigUtils.saveConfiguration for
			// group 2, inside an otherwise successful reply.
			error.addProperty("success", Boolean.valueOf(FolhaConfigUtils.saveConfiguration(ctx.getJsonRequestBody(), 2)));
		} catch (Exception e) {
			error = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar as configurações.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(error);
			JapeSession.close(hnd);
		}
	}


    /**
     * Builds the list of reports offered for employees from two TSIPAR parameters: FPRELATFUNC's
     * TEXTO holds comma-separated report codes and FPRELPADFUNC's INTEIRO one more code, appended
     * last. Each code is looked up in TSIRFE and only codes that exist are returned, with NURFE
     * and DESCRICAO. On success the reply is a plain object with 'relatorios', not one built by
     * FolhaReturnObject.
     */
    public void getRelatoriosFunc(ServiceContext ctx) throws Exception{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        JsonObject relat = null;
        JsonArray data = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;
        int i = 0;
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPRELATFUNC'");
            rs = sql.executeQuery();
            if(rs.next()){
                if((rs.getString("TEXTO") != null) && !rs.getString("TEXTO").equals("")){
                    // Example: TEXTO '12,F15' splits into '12' and 'F15'; trimming and removing
                    // 'F' give the codes 12 and 15.
                    String codsRelat[] = rs.getString("TEXTO").split(",");
                    for(i=0;i<codsRelat.length; i++){
                        relat = new JsonObject();
                        // Each iteration releases the previous statement and result set before
                        // creating new ones, because the same two variables serve every lookup.
                        if(sql != null) {
                            NativeSql.releaseResources(sql);
                            sql = null;
                        }
                        if(rs != null) {
                            rs.close();
                            rs = null;
                        }
                        sql = new NativeSql(jdbc);
                        sql.appendSql("SELECT NURFE, DESCRICAO FROM TSIRFE WHERE NURFE = :NURFE");
                        if (codsRelat[i] != null && !codsRelat[i].isEmpty()) {
                            codsRelat[i] = codsRelat[i].trim();
                            sql.setNamedParameter("NURFE", new BigDecimal(codsRelat[i].replace("F", "")));
                            rs = sql.executeQuery();
                            if (rs.next()) {
                                relat.addProperty("NURFE", rs.getBigDecimal("NURFE"));
                                relat.addProperty("DESCRICAO", rs.getString("DESCRICAO"));
                                data.add(relat);
                            }
                        }
                    }
                }
            }
            if(sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if(rs != null) {
                rs.close();
                rs = null;
            }
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = 'FPRELPADFUNC'");
            rs = sql.executeQuery();
            if(rs.next()){
                relat = new JsonObject();
                // INTEIRO is read before the statement is released, since the result set is closed
                // together with it just below.
                BigDecimal nurfe = rs.getBigDecimal("INTEIRO");
                if(sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }
                if(rs != null) {
                    rs.close();
                    rs = null;
                }
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT NURFE, DESCRICAO FROM TSIRFE WHERE NURFE = :NURFE");
                sql.setNamedParameter("NURFE", nurfe);
                rs = sql.executeQuery();
                if(rs.next()) {
                    relat.addProperty("NURFE", rs.getBigDecimal("NURFE"));
                    relat.addProperty("DESCRICAO", rs.getString("DESCRICAO"));
                    data.add(relat);
                }
            }
            result.add("relatorios",data);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os relatrios dos funcionários.", e);
            if (this.context != null)
                this.context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            if(sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if(rs != null) {
                rs.close();
                rs = null;
            }
            JapeSession.close(hnd);
        }
    }


    /**
     * Renders one report for one employee through getRelatorioParaRelatorios and returns the
     * helper's string under 'pdf'. No JapeSession is opened here, so hnd is still null when it is
     * closed.
     */
    public void getRelatorioFun(ServiceContext ctx) throws Exception{
        JapeSession.SessionHandle hnd = null;
        JsonObject result = new JsonObject();
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String nurfe = JsonUtils.getString(requestBody, "NURFE");
            String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
            String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
            String pdf = getRelatorioParaRelatorios(nurfe,CODEMP,CODFUNC);
            result.addProperty("pdf",pdf);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os relatórios dos funcionários.", e);
            if (this.context != null)
                this.context.setRollbackOnly();
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
        }
    }


    /**
     * Returns one stored signing document as base64, with its file name under 'descricao'. The
     * request key NURFE carries the TFPDOCSIGN ID listed by getRelatoriosParaAssinatura, not a
     * report code. When no row matches, the reply is an empty object.
     */
    public void getRelatorioAssinado(ServiceContext ctx) throws Exception{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // This method opens and closes the wrapper session directly, without JdbcWrapperFolha.
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String nurfe = JsonUtils.getString(requestBody, "NURFE");
            String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
            String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ANEXO, FILENAME FROM TFPDOCSIGN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND ID=:ID");
            sql.setNamedParameter("CODEMP",CODEMP);
            sql.setNamedParameter("CODFUNC",CODFUNC);
            sql.setNamedParameter("ID",nurfe);
            rs = sql.executeQuery();
            if(rs.next()){
                result.addProperty("descricao", rs.getString("FILENAME"));
                result.addProperty("pdf",FileUtils.GetBase64(rs.getBlob("ANEXO"), "application/pdf"));
            }
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os relatórios dos funcionários.", e);
            if (this.context != null)
                this.context.setRollbackOnly();
        } finally {
            if(rs != null) {
                rs.close();
                rs = null;
            }
            if(sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Gives an employee access to the HR portal in two steps: first it makes sure the internal
     * user for codemp/codfunc exists, creating it or validating the existing one; then it creates
     * the portal user for the CPF and mails the generated password using the client-supplied host.
     * The reply is the object returned by enviarEmailCriacaoUsuario; on failure the exception
     * message itself becomes the error text.
     */
    public void criarUsuarioPortalRH(ServiceContext ctx){
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String cpf = JsonUtils.getString(requestBody, "cpf");
            String host = JsonUtils.getString(requestBody, "host");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codemp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codfunc");
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            UsuarioHelper helperW = new UsuarioHelper(jdbc);
            try {
                // temUsuarioW decides between creating and validating; either call may throw, and
                // the inner catch passes the exception unchanged to the outer one.
                if (!helperW.temUsuarioW(codEmp,codFunc)) {
                    helperW.criarNovoUsuarioW(codEmp, codFunc);
                } else {
                    helperW.validaInformacoesUsuarioW(codEmp,codFunc);
                }
            } catch(Exception e) {
                throw e;
            }
            PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
            // criarNovoUsuario returns the password that is then sent by e-mail; the false
            // argument is passed through unchanged.
            String senha = helper.criarNovoUsuario(cpf, false);
            result = helper.enviarEmailCriacaoUsuario(cpf,senha,host);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Removes the portal user of the CPF. On success no object is built, so null is passed to
     * setJsonResponse; failures send the exception message.
     */
    public void removerUsuarioPortalRH(ServiceContext ctx){
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String cpf = JsonUtils.getString(requestBody, "cpf");
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
            helper.removerUsuarioExistente(cpf);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }



    /**
     * Reports whether the CPF has portal access as {'temAcessoAoPortal': boolean}, nested under a
     * key of the same name.
     */
    public void temAcessoAoPortalRH(ServiceContext ctx) {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = null;
        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            String cpf = JsonUtils.getString(requestBody, "cpf");
            hnd = JapeSession.open();
            EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = entityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            PortalRhMaisSegurancaHelper helper = new PortalRhMaisSegurancaHelper(jdbc);
            JsonObject json = new JsonObject();
            json.addProperty("temAcessoAoPortal", helper.temAcessoAoPortalRH(cpf));
            result = FolhaReturnObject.createSuccessReturnObject("temAcessoAoPortal", json);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }



    /**
     * Formats a date as day/month/four-digit-year text and returns '' for null. A fresh
     * SimpleDateFormat per call avoids sharing one instance, which keeps mutable state, between
     * threads.
     */
    private String formatDate(Date data) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        if (data == null) {
            return "";
        }
        return sdf.format(data);
    }

    /**
     * Encodes the blob as a 'data:image/png;base64,' URL whatever the image's real format; a null
     * or empty blob gives ''.
     */
    private static String GetImage(Blob image) throws SQLException {
        String result = "";
        byte[] imagem = getBlobAsByte(image);
        if (imagem != null && imagem.length > 0) {
            result = "data:image/" + "png;base64," + Base64Impl.encode(imagem);
        }
        return result;
    }

    /**
     * JDBC blob positions start at 1, hence getBytes(1, length); the cast to int limits the read
     * to blobs shorter than 2 GB.
     */
    private static byte[] getBlobAsByte(Blob blob) throws SQLException {
        if (blob != null) {
            byte[] blobAsBytes = blob.getBytes(1,(int) blob.length());
            return blobAsBytes;
        }
        return null;
    }


    /**
     * Lists the employee's notice periods that are not cancelled (DTCANCEL null), each with its
     * type, initiative and the CODAFASTCAGED of its termination type. The reply uses camelCase
     * keys, like the request keys codEmp and codFunc.
     */
    public void getPopUpPdfAvisoPrevio(ServiceContext ctx) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject avisoPrevio = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codfunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT FUN.CODFUNC, FUN.CODEMP, AVI.TIPAVISO, AVI.INICIATIVA , TPR.CODAFASTCAGED");
            sql.appendSql(" FROM TFPFUN FUN INNER JOIN TFPAVI AVI ON FUN.CODFUNC =  AVI.CODFUNC AND FUN.CODEMP = AVI.CODEMP");
            sql.appendSql(" INNER JOIN TFPTPR TPR ON AVI.CODTPR = TPR.CODTPR");
            sql.appendSql(" WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC AND AVI.DTCANCEL IS NULL");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codfunc);
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("codFunc", res.getString("CODFUNC"));
                resultJson.addProperty("codEmp", res.getString("CODEMP"));
                resultJson.addProperty("tipoAvisoPrev",res.getInt("TIPAVISO"));
                resultJson.addProperty("iniciativa",res.getString("INICIATIVA"));
                resultJson.addProperty("codAfast",res.getString("CODAFASTCAGED"));
                result.add(resultJson);
            }
            avisoPrevio = FolhaReturnObject.createSuccessReturnObject("avisoPrevio", result);

        } catch (Exception e) {
            avisoPrevio = FolhaReturnObject.createExceptionReturnObject("#Falha# ao gerar documento.", e);
            if (this.context != null) {
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(avisoPrevio);
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null){
                res.close();
            }
        }

    }


    /**
     * Lists an employee's vacation periods for the report, newest planned date first, with the
     * return date and last day of leave computed in Java. A row qualifies when it has a reference
     * or is approved, and either has a departure date or has none with ATUALFERGOZ missing or 'N'.
     */
    public void getRelatorioFerias(ServiceContext ctx) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        JsonArray feriasList = new JsonArray();
        JsonObject dataFerias = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("\tREFERENCIA, ");
            sql.appendSql(" SEQUENCIA, ");
            sql.appendSql("\tNUMDIASFER, ");
            sql.appendSql("\tDTSAIDA, ");
            sql.appendSql("\tDTPREVISTA ");
            sql.appendSql("FROM ");
            sql.appendSql("\tTFPFER ");
            sql.appendSql("WHERE ");
            sql.appendSql("\tCODFUNC=:CODFUNC ");
            sql.appendSql("\tAND CODEMP=:CODEMP");
            sql.appendSql("\tAND (REFERENCIA IS NOT NULL OR APROVADO='S') ");
            sql.appendSql("\tAND ((DTSAIDA IS NULL AND nullValue(ATUALFERGOZ,'N')='N') OR DTSAIDA IS NOT NULL) ");
            sql.appendSql("ORDER BY ");
            sql.appendSql("\tDTPREVISTA DESC");

            sql.setNamedParameter("CODEMP",codEmp);
            sql.setNamedParameter("CODFUNC",codFunc);
            rs = sql.executeQuery();

            while (rs.next()) {
                Timestamp referencia = rs.getTimestamp("REFERENCIA");
                BigDecimal sequencia = rs.getBigDecimal("SEQUENCIA");
                BigDecimal numDiasFer = rs.getBigDecimal("NUMDIASFER");
                Timestamp dtSaida = rs.getTimestamp("DTSAIDA");
                Timestamp dtPrevista = rs.getTimestamp("DTPREVISTA");

                // A period needs a start (DTSAIDA or DTPREVISTA) and a day count to compute the
                // dates; when all three are null the result set is closed and error PES_E01504 is
                // raised.
                if (dtSaida == null && dtPrevista == null && numDiasFer == null) {
                    rs.close();
                    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01504",
                            new IllegalArgumentException("Data de Saída ou Data Prevista e Quantidade de dias de férias precisam estar com valores para gerar este relatório."));
                }

                // The start is DTSAIDA when present, otherwise DTPREVISTA; the return date is
                // start plus NUMDIASFER days and the last day of leave is the day before. Example:
                // a start on day 1 of a 31-day month with 30 vacation days gives a return on day
                // 31 and a last day on day 30.
                Timestamp dtRetorno = TimeUtils.dataAddDay((dtSaida != null ? dtSaida : dtPrevista), numDiasFer.intValue());
                Timestamp dtFimSaida = TimeUtils.dataAddDay(dtRetorno, -1);

                JsonObject json = new JsonObject();
                json.addProperty("REFERENCIA",referencia == null ? "" : sdf.format(referencia));
                json.addProperty("SEQUENCIA",sequencia);
                json.addProperty("NUMDIASFER",numDiasFer);
                json.addProperty("DTSAIDA",dtSaida == null ? "" : sdf.format(dtSaida));
                json.addProperty("DTPREVISTA",dtPrevista == null ? "" : sdf.format(dtPrevista));
                json.addProperty("DTRETORNO",dtRetorno == null ? "" : sdf.format(dtRetorno));
                json.addProperty("DTFIMSAIDA",dtRetorno == null ? "" : sdf.format(dtFimSaida));
                feriasList.add(json);
            }

            dataFerias = FolhaReturnObject.createSuccessReturnObject();
            dataFerias.add("feriasList",feriasList);
        } catch(Exception e) {
            dataFerias = FolhaReturnObject.createExceptionReturnObject("#Falha# ao carregar relatórios.",e);
            if (this.context!=null){
                this.context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(dataFerias);
            DBUtils.closeConnections(rs, sql, jdbc, hnd);
        }
    }


	/**
	 * Returns the employee's TFPEST internship rows under 'estagiario'; DTPREVTERM and VLRBOLSA
	 * are read with getString, so they come back in the database's text form.
	 */
	public void getFuncEstagiario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject estagiario = new JsonObject();
		JsonArray result = new JsonArray();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPEST WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("AREAATUACAO", res.getString("AREAATUACAO"));
				resultJson.addProperty("CEPAGTINTEG", res.getString("CEPAGTINTEG"));
				resultJson.addProperty("CEPINSTENS", res.getString("CEPINSTENS"));
				resultJson.addProperty("CNPJAGTINTEG", res.getString("CNPJAGTINTEG"));
				resultJson.addProperty("CNPJINSTENSINO", res.getString("CNPJINSTENSINO"));
				resultJson.addProperty("CODBAIAGTINTEG", res.getBigDecimal("CODBAIAGTINTEG"));
				resultJson.addProperty("CODBAIINSTENS", res.getBigDecimal("CODBAIINSTENS"));
				resultJson.addProperty("CODCIDAGTINTEG", res.getBigDecimal("CODCIDAGTINTEG"));
				resultJson.addProperty("CODCIDINSTENS", res.getBigDecimal("CODCIDINSTENS"));
				resultJson.addProperty("CODENDAGTINTEG", res.getBigDecimal("CODENDAGTINTEG"));
				resultJson.addProperty("CODENDINSTENS", res.getBigDecimal("CODENDINSTENS"));
				resultJson.addProperty("CPFSUPERVISOR", res.getString("CPFSUPERVISOR"));
				resultJson.addProperty("NATESTAGIO", res.getString("NATESTAGIO"));
				resultJson.addProperty("DTPREVTERM", res.getString("DTPREVTERM"));
				resultJson.addProperty("NMRAZAOAGTINTEG", res.getString("NMRAZAOAGTINTEG"));
				resultJson.addProperty("NMRAZAOINSTENS", res.getString("NMRAZAOINSTENS"));
				resultJson.addProperty("NMSUPERVISOR", res.getString("NMSUPERVISOR"));
				resultJson.addProperty("NRAPOL", res.getString("NRAPOL"));
				resultJson.addProperty("NRLOGRADAGTINTEG", res.getString("NRLOGRADAGTINTEG"));
				resultJson.addProperty("NRLOGRADINSTENS", res.getString("NRLOGRADINSTENS"));
				resultJson.addProperty("NIVESTAGIO", res.getString("NIVESTAGIO"));
				resultJson.addProperty("VLRBOLSA", res.getString("VLRBOLSA"));

				result.add(resultJson);
			}

			estagiario = FolhaReturnObject.createSuccessReturnObject("estagiario", result);

		} catch (Exception e) {
			estagiario = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# carregar os dados do estagi\u00e1rio.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(estagiario);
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


	/**
	 * Tells whether TFPFUN has a row for CODEMP/CODFUNC with VINCULO = 2, as {'ehEstagiario':
	 * boolean}; an unknown employee also gives false.
	 */
	public void confereEhEstagiario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject result = new JsonObject();
		boolean estagiario = false;
		JsonObject resultJson = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND VINCULO = 2");

			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);

			res = sql.executeQuery();

			if (res.next()) {
				estagiario = true;
				resultJson.addProperty("ehEstagiario", estagiario);
			} else {
				resultJson.addProperty("ehEstagiario", estagiario);
			}

			result = FolhaReturnObject.createSuccessReturnObject("estagiario", resultJson);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#N\u00e3o foi poss\u00edvel# verificar se o funcion\u00e1rio  estagi\u00e1rio.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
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


	/**
	 * Saves an employee's internship data from DADOS: OPERACAO 'adicao' inserts a TFPEST row and
	 * 'edicao' updates the row keyed by CODEMP and CODFUNC, stamping DHALTER with the current
	 * time. All parameters are bound before resetSqlBuf and the statement text, so the code relies
	 * on resetSqlBuf clearing only the text.
	 */
	public void confirmaAlteracaoEstagio(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		String operacao = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			operacao = JsonUtils.getString(requestBody, "OPERACAO");
			BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp DHALTER = TimeUtils.getNow();

			JsonObject DADOS = JsonUtils.getJsonObject(requestBody, "DADOS");

			sql = new NativeSql(jdbc);

			String AREAATUACAO = JsonUtils.getString(DADOS, "AREAATUACAO");
			String CEPAGTINTEG = JsonUtils.getString(DADOS, "CEPAGTINTEG");
			String CEPINSTENS = JsonUtils.getString(DADOS, "CEPINSTENS");
			String CNPJAGTINTEG = JsonUtils.getString(DADOS, "CNPJAGTINTEG");
			String CNPJINSTENSINO = JsonUtils.getString(DADOS, "CNPJINSTENSINO");
			BigDecimal CODBAIINSTENS = JsonUtils.getBigDecimal(DADOS, "CODBAIINSTENS");
			BigDecimal CODBAIAGTINTEG = JsonUtils.getBigDecimal(DADOS, "CODBAIAGTINTEG");
			BigDecimal CODCIDAGTINTEG = JsonUtils.getBigDecimal(DADOS, "CODCIDAGTINTEG");
			BigDecimal CODCIDINSTENS = JsonUtils.getBigDecimal(DADOS, "CODCIDINSTENS");
			BigDecimal CODENDAGTINTEG = JsonUtils.getBigDecimal(DADOS, "CODENDAGTINTEG");
			BigDecimal CODENDINSTENS = JsonUtils.getBigDecimal(DADOS, "CODENDINSTENS");
			String CPFSUPERVISOR = JsonUtils.getString(DADOS, "CPFSUPERVISOR");
			String DTPREVTERM = JsonUtils.getString(DADOS, "DTPREVTERM");
			String NATESTAGIO = JsonUtils.getString(DADOS, "NATESTAGIO");
			String NIVESTAGIO = JsonUtils.getString(DADOS, "NIVESTAGIO");
			String NMRAZAOAGTINTEG = JsonUtils.getString(DADOS, "NMRAZAOAGTINTEG");
			String NMRAZAOINSTENS = JsonUtils.getString(DADOS, "NMRAZAOINSTENS");
			String NMSUPERVISOR = JsonUtils.getString(DADOS, "NMSUPERVISOR");
			String NRAPOL = JsonUtils.getString(DADOS, "NRAPOL");
			String NRLOGRADAGTINTEG = JsonUtils.getString(DADOS, "NRLOGRADAGTINTEG");
			String NRLOGRADINSTENS = JsonUtils.getString(DADOS, "NRLOGRADINSTENS");
			String VLRBOLSA = JsonUtils.getString(DADOS, "VLRBOLSA");

			sql.setNamedParameter("AREAATUACAO", AREAATUACAO);
			sql.setNamedParameter("CEPAGTINTEG", CEPAGTINTEG);
			sql.setNamedParameter("CEPINSTENS", CEPINSTENS);
			sql.setNamedParameter("CNPJAGTINTEG", CNPJAGTINTEG);
			sql.setNamedParameter("CNPJINSTENSINO", CNPJINSTENSINO);
			sql.setNamedParameter("CODBAIINSTENS", CODBAIINSTENS);
			sql.setNamedParameter("CODBAIAGTINTEG", CODBAIAGTINTEG);
			sql.setNamedParameter("CODCIDAGTINTEG", CODCIDAGTINTEG);
			sql.setNamedParameter("CODCIDINSTENS", CODCIDINSTENS);
			sql.setNamedParameter("CODENDAGTINTEG", CODENDAGTINTEG);
			sql.setNamedParameter("CODENDINSTENS", CODENDINSTENS);
			sql.setNamedParameter("CPFSUPERVISOR", CPFSUPERVISOR);
			sql.setNamedParameter("DTPREVTERM", DTPREVTERM);
			sql.setNamedParameter("NATESTAGIO", NATESTAGIO);
			sql.setNamedParameter("NIVESTAGIO", NIVESTAGIO);
			sql.setNamedParameter("NMRAZAOAGTINTEG", NMRAZAOAGTINTEG);
			sql.setNamedParameter("NMRAZAOINSTENS", NMRAZAOINSTENS);
			sql.setNamedParameter("NMSUPERVISOR", NMSUPERVISOR);
			sql.setNamedParameter("NRAPOL", NRAPOL);
			sql.setNamedParameter("NRLOGRADAGTINTEG", NRLOGRADAGTINTEG);
			sql.setNamedParameter("NRLOGRADINSTENS", NRLOGRADINSTENS);
			sql.setNamedParameter("VLRBOLSA", VLRBOLSA);
			sql.setNamedParameter("CODEMP", CODEMP);
			sql.setNamedParameter("CODFUNC", CODFUNC);
			sql.setNamedParameter("DHALTER", DHALTER);

			sql.resetSqlBuf();

			if ("adicao".equals(operacao)) {
				sql.appendSql("INSERT INTO TFPEST (AREAATUACAO, CEPAGTINTEG, CEPINSTENS, CNPJAGTINTEG, CNPJINSTENSINO, CODBAIINSTENS, CODBAIAGTINTEG, ");
				sql.appendSql("CODCIDAGTINTEG, CODCIDINSTENS, CODENDAGTINTEG, CODENDINSTENS, CPFSUPERVISOR, DTPREVTERM, NATESTAGIO, NIVESTAGIO, NMRAZAOAGTINTEG, NMRAZAOINSTENS, NMSUPERVISOR, ");
				sql.appendSql("NRAPOL, NRLOGRADAGTINTEG, NRLOGRADINSTENS, VLRBOLSA, CODEMP, CODFUNC, DHALTER)");
				sql.appendSql("VALUES (:AREAATUACAO, :CEPAGTINTEG, :CEPINSTENS, :CNPJAGTINTEG, :CNPJINSTENSINO, :CODBAIINSTENS, :CODBAIAGTINTEG, ");
				sql.appendSql(
						":CODCIDAGTINTEG, :CODCIDINSTENS, :CODENDAGTINTEG, :CODENDINSTENS, :CPFSUPERVISOR, :DTPREVTERM, :NATESTAGIO, :NIVESTAGIO, :NMRAZAOAGTINTEG, :NMRAZAOINSTENS, :NMSUPERVISOR, ");
				sql.appendSql(
						":NRAPOL, :NRLOGRADAGTINTEG, :NRLOGRADINSTENS, :VLRBOLSA, :CODEMP, :CODFUNC, :DHALTER)");
			} else if ("edicao".equals(operacao)) {
				sql.appendSql("UPDATE TFPEST ");
				sql.appendSql(
						"SET AREAATUACAO= :AREAATUACAO, CEPAGTINTEG = :CEPAGTINTEG, CEPINSTENS = :CEPINSTENS, CNPJAGTINTEG = :CNPJAGTINTEG, CNPJINSTENSINO = :CNPJINSTENSINO, CODBAIINSTENS = :CODBAIINSTENS, CODBAIAGTINTEG = :CODBAIAGTINTEG, ");
				sql.appendSql(
						"CODCIDAGTINTEG = :CODCIDAGTINTEG, CODCIDINSTENS = :CODCIDINSTENS, CODENDAGTINTEG = :CODENDAGTINTEG, CODENDINSTENS = :CODENDINSTENS, ");
				sql.appendSql(
						"CPFSUPERVISOR = :CPFSUPERVISOR, DTPREVTERM =  :DTPREVTERM, NATESTAGIO = :NATESTAGIO, NIVESTAGIO = :NIVESTAGIO, NMRAZAOAGTINTEG = :NMRAZAOAGTINTEG, NMRAZAOINSTENS = :NMRAZAOINSTENS, NMSUPERVISOR = :NMSUPERVISOR, ");
				sql.appendSql(
						"NRAPOL = :NRAPOL, NRLOGRADAGTINTEG = :NRLOGRADAGTINTEG, NRLOGRADINSTENS = :NRLOGRADINSTENS, VLRBOLSA = :VLRBOLSA, CODEMP = :CODEMP, CODFUNC = :CODFUNC, DHALTER = :DHALTER ");
				sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			}
			sql.executeUpdate();

			resultJson = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception e) {
			// With an OPERACAO other than these two the error reply stays the empty object, though
			// rollback is still requested.
			if ("adicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao salvar novos dados para estagi\u00e1rio.", e);
			} else if ("edicao".equals(operacao)) {
				resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao alterar dados do estagi\u00e1rio.", e);
			}
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			jdbc.closeSession();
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


	/**
	 * Deletes an employee through the DWF entity facade instead of running SQL here. The primary
	 * key is passed as CODEMP then CODFUNC, in that order. Validation failures raised by the
	 * entity are reported with their own message only; other failures use a generic message with
	 * the exception.
	 */
	public void excluirFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject funcionario = JsonUtils.getJsonObject(requestBody, "funcionario");
			BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");

			dwfFacade.removeEntity("Funcionario", new Object[] { codEmp, codFunc });

			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {

			if (FolhaExceptionUtil.hasValidacaoPessoalException(e)) {
				result = FolhaReturnObject.createExceptionReturnObject(FolhaExceptionUtil.getValidacaoPessoalMessage(e));
			} else {
				result = FolhaReturnObject.createExceptionReturnObject("Opera\u00e7\u00e3o indevida. N\u00e3o foi poss\u00edvel excluir o funcion\u00e1rio", e);
			}

			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}


	// Verifica se ja existe um registro com o tipo de tabela
	public boolean existeRegTFPTTB(JdbcWrapper jdbc, String tipoTab) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;
		try {
			sql = new NativeSql(jdbc);
			// COUNT(1) always yields one row, so the result is true exactly when at least one
			// TFPTTB row has this TIPOTAB; the catch only rethrows, leaving cleanup to finally.
			// editaOuIncluiTipTab uses this before inserting.
			sql.appendSql("SELECT COUNT(1) FROM TFPTTB WHERE TIPOTAB= :TIPOTAB ");
			sql.setNamedParameter("TIPOTAB", tipoTab);
			res = sql.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					result = true;
				}
			}
			return result;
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


	// Verifica se ja existem registros tfpafdt
	public boolean getFuncTemPontos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;
		try {
			sql = new NativeSql(jdbc);
			// Counts the employee's TFPAFDT rows; getFuncionarios answers the same question per
			// employee through its TEMBATPONTO column.
			sql.appendSql("SELECT COUNT(1) FROM TFPAFDT WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					result = true;
				}
			}
			return result;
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


	// Verifica se ja existem registros tfpponfechamento
	public boolean getFuncTemPontosFechamento(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;
		try {
			sql = new NativeSql(jdbc);
			// Counts the employee's TFPPONFECHAMENTO rows, the same test as the
			// TEMBATPONTOFECHAMENTO column of getFuncionarios.
			sql.appendSql("SELECT COUNT(1) FROM TFPPONFECHAMENTO WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			if (res.next()) {
				if (res.getInt(1) > 0) {
					result = true;
				}
			}
			return result;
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

	
	public boolean getFuncTemCalculosTFPBAS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;

		try {

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT COUNT(1) FROM TFPBAS WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			// The && short-circuits, so getInt is read only when a row exists; COUNT returns one
			// row, so the first test only guards the call. Matches TEMFOLHACALCTFPBAS in
			// getFuncionarios.
			if (res.next() && res.getInt(1)>0) {
				result = true;
			}

			return result;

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

	
	public boolean getFuncTemFolhaTFPFOL(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;

		try {

			sql = new NativeSql(jdbc);

			// Same pattern for TFPFOL, matching TEMFOLHACALCTFPFOL in getFuncionarios.
			sql.appendSql("SELECT COUNT(1) FROM TFPFOL WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next() && res.getInt(1)>0) {
				result = true;
			}

			return result;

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

	
	public boolean getFuncTemTFPACU(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;
		Boolean result = false;

		try {

			sql = new NativeSql(jdbc);

			// Counts TFPACU rows for the employee, the same check as TEMACUMULADOSANO in
			// getFuncionarios.
			sql.appendSql("SELECT COUNT(1) FROM TFPACU WHERE CODEMP= :CODEMP AND CODFUNC= :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next() && res.getInt(1)>0) {
				result = true;
			}

			return result;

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

	
	/**
	 * There is no catch here: an exception reaches the caller after finally closes the result set
	 * with JdbcUtils and releases the statement.
	 */
	public boolean getFuncTemTFPS1299(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		boolean result = false;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TFPACU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			if (res.next() && res.getInt(1) > 0) {
				result = true;
			}

			return result;
		} finally {
			JdbcUtils.closeResultSet(res);
			NativeSql.releaseResources(sql);
		}
	}


	/**
	 * Returns three absence-code lists read from TFPAFA by table type: 'C' under codAfasCausa, 'F'
	 * under codAfasFGTS and 'R' under codAfasRAIS. A failure in any of the three helpers replaces
	 * the whole reply with the error object.
	 */
	public void getCodigosAfastamento(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		try {
            hnd = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        	jdbc = dwfFacade.getJdbcWrapper();
           
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray codAfasCausa = getCodigosAfastamentoCausa(jdbc);
			JsonArray codAfasFGTS = getCodigosAfastamentoFGTS(jdbc);
			JsonArray codAfasRAIS = getCodigosAfastamentoRAIS(jdbc);
			
			result = FolhaReturnObject.createSuccessReturnObject("codAfasCausa", codAfasCausa);
			result.add("codAfasFGTS", codAfasFGTS);
			result.add("codAfasRAIS", codAfasRAIS);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar códigos de afastamento", e);

			if(context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
            jdbc.closeSession();
		}
	}


	/**
	 * Each list begins with an entry whose data and value are both blank, followed by one entry
	 * per code with data = CODAFAST and value = 'code - description'. Example: code 10 with
	 * description X gives {data: '10', value: '10 - X'}. Errors are printed and rethrown, so the
	 * caller's catch builds the reply.
	 */
	private JsonArray getCodigosAfastamentoCausa(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray codigosAfastamento = new JsonArray();

		try {
			JsonObject obj = new JsonObject();
			obj.addProperty("data", "");
			obj.addProperty("value", "");
			codigosAfastamento.add(obj);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODAFAST, DESCRAFAST FROM TFPAFA WHERE TIPTAB = 'C'");
			rs = sql.executeQuery();

			while (rs.next()) {
				obj = new JsonObject();
				obj.addProperty("data", rs.getString("CODAFAST"));
				obj.addProperty("value", rs.getString("CODAFAST") + " - " + rs.getString("DESCRAFAST"));
				codigosAfastamento.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return codigosAfastamento;
	}


	/**
	 * Same shape as getCodigosAfastamentoCausa, for TIPTAB 'F'.
	 */
	private JsonArray getCodigosAfastamentoFGTS(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray codigosAfastamento = new JsonArray();

		try {
			JsonObject obj = new JsonObject();
			obj.addProperty("data", "");
			obj.addProperty("value", "");
			codigosAfastamento.add(obj);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODAFAST, DESCRAFAST FROM TFPAFA WHERE TIPTAB = 'F'");
			rs = sql.executeQuery();

			while (rs.next()) {
				obj = new JsonObject();
				obj.addProperty("data", rs.getString("CODAFAST"));
				obj.addProperty("value", rs.getString("CODAFAST") + " - " + rs.getString("DESCRAFAST"));
				codigosAfastamento.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return codigosAfastamento;
	}


	/**
	 * Same shape as getCodigosAfastamentoCausa, for TIPTAB 'R'.
	 */
	private JsonArray getCodigosAfastamentoRAIS(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray codigosAfastamento = new JsonArray();

		try {
			JsonObject obj = new JsonObject();
			obj.addProperty("data", "");
			obj.addProperty("value", "");
			codigosAfastamento.add(obj);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODAFAST, DESCRAFAST FROM TFPAFA WHERE TIPTAB = 'R'");
			rs = sql.executeQuery();

			while (rs.next()) {
				obj = new JsonObject();
				obj.addProperty("data", rs.getString("CODAFAST"));
				obj.addProperty("value", rs.getString("CODAFAST") + " - " + rs.getString("DESCRAFAST"));
				codigosAfastamento.add(obj);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}

		return codigosAfastamento;
	}

	
	/**
	 * Returns the employee's remuneration records from other employers, as read by
	 * RemuneracaoOutrasEmpresasHelper.getInfoTFPROE, under 'registros'.
	 */
	public void getInfoTFPROE (ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		try {
            hnd = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        	jdbc = dwfFacade.getJdbcWrapper();
           
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			
			RemuneracaoOutrasEmpresasHelper helper = new RemuneracaoOutrasEmpresasHelper();
			JsonArray registros = helper.getInfoTFPROE(codEmp, codFunc, jdbc);
			
			result = FolhaReturnObject.createSuccessReturnObject("registros", registros);
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar informações de Remuneração de Outras Empresas", e);
			
			if(context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
            jdbc.closeSession();
		}
	}

	
	/**
	 * Creates a remuneration-from-other-employer record through the helper for CODEMP/CODFUNC with
	 * the employer's CGCCPF, category and DTDEM, stamped with the logged user.
	 */
	public void saveInfoTFPROE (ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		
		try {
            hnd = JapeSession.open();
            
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
        	jdbc = dwfFacade.getJdbcWrapper();
           
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal indmv = JsonUtils.getBigDecimal(requestBody, "INDMV");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			String cpfCNPJ = JsonUtils.getString(requestBody, "CGCCPF");
			BigDecimal codCateg = JsonUtils.getBigDecimal(requestBody, "CODCATEG");
			Timestamp dataDem = JsonUtils.getTimestamp(requestBody, "DTDEM");
			BigDecimal codUsu= AuthenticationInfo.getCurrent().getUserID();
			
			RemuneracaoOutrasEmpresasHelper helper = new RemuneracaoOutrasEmpresasHelper();
			// Here codUsu comes before dataDem, while updateInfoTFPROE passes codUsu after
			// dataDem; keep each call's argument order when changing either helper method.
			helper.saveInfoTFPROE(codEmp, codFunc, cpfCNPJ, codCateg, codUsu, dataDem, jdbc);
			
			result = FolhaReturnObject.createSuccessReturnObject();
			
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao salvar informações de Remuneação de Outras Empresas", e);
			
			if(context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
            jdbc.closeSession();
		}
	}

	
	/**
	 * Updates the record identified by CODEMP, CODFUNC and SEQUENCIA through the helper, with the
	 * logged user as codUsu.
	 */
	public void updateInfoTFPROE(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal indmv = JsonUtils.getBigDecimal(requestBody, "INDMV");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String cpfCNPJ = JsonUtils.getString(requestBody, "CGCCPF");
			BigDecimal codCateg = JsonUtils.getBigDecimal(requestBody, "CODCATEG");
			Timestamp dataDem = JsonUtils.getTimestamp(requestBody, "DTDEM");
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			RemuneracaoOutrasEmpresasHelper helper = new RemuneracaoOutrasEmpresasHelper();
			helper.updateInfoTFPROE(codEmp, codFunc, sequencia, cpfCNPJ, codCateg, dataDem, codUsu, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao salvar informações de Remuneração de Outras Empresas", e);

			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();
		}
	}

	
	/**
	 * Deletes the record identified by CODEMP, CODFUNC and SEQUENCIA through the helper.
	 */
	public void deleteInfoTFPROE(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");

			RemuneracaoOutrasEmpresasHelper helper = new RemuneracaoOutrasEmpresasHelper();
			helper.deleteInfoTFPROE(codEmp, codFunc, sequencia, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject();

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao exluir informações de Remuneração de Outras Empresas", e);

			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();
		}
	}

	
	/**
	 * Returns every e-Social category from TFPCTG as picker entries after a first blank entry;
	 * data is the numeric code and value is 'code - description'.
	 */
	public void getCategoriasESocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet res = null;
		JdbcWrapper jdbc = null;

		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray categorias = new JsonArray();
			JsonObject categ = new JsonObject();
			categ.addProperty("data", "");
			categ.addProperty("value", "");
			categorias.add(categ);
			
			sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODCATEGESOCIAL, DESCRCATEGESOCIAL FROM TFPCTG");
            
            res = sql.executeQuery();
            
            while(res.next()) {
            	categ = new JsonObject();
            	categ.addProperty("data", res.getBigDecimal("CODCATEGESOCIAL"));
            	categ.addProperty("value", res.getString("CODCATEGESOCIAL") + " - " + res.getString("DESCRCATEGESOCIAL"));
            	categorias.add(categ);
            }

			json = FolhaReturnObject.createSuccessReturnObject("categorias", categorias);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar Categorias do ESocial", e);

			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(json);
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

	
	/**
	 * Returns the employee's TFPHFU history rows with salary type, base salary and union data; the
	 * union name comes from a scalar subquery on TFPSIN and is null when the code has no match.
	 * There is no ORDER BY.
	 */
	public void getHistoricoFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;

		JsonObject json = new JsonObject();

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			
			sql = new NativeSql(jdbc);
            sql.appendSql("SELECT HFU.REFERENCIA, HFU.TIPSAL, HFU.SALBASE, HFU.SITSIND, HFU.CODSIND, (SELECT NOMESIND FROM TFPSIN WHERE CODSIND = HFU.CODSIND) AS NOMESIND ");
            sql.appendSql("FROM TFPHFU HFU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP",codEmp);
            sql.setNamedParameter("CODFUNC",codFunc);
            
            JsonArray historico = new JsonArray();

            rs = sql.executeQuery();
            while(rs.next()){
            	JsonObject item = new JsonObject();
            	item.addProperty("REFERENCIA", formatDate(rs.getDate("REFERENCIA")));
            	item.addProperty("TIPSAL", rs.getString("TIPSAL"));
            	item.addProperty("SALBASE", rs.getBigDecimal("SALBASE"));
            	item.addProperty("SITSIND", rs.getString("SITSIND"));
            	item.addProperty("CODSIND", rs.getBigDecimal("CODSIND"));
            	item.addProperty("NOMESIND", rs.getString("NOMESIND"));
            	historico.add(item);
            }

			json = FolhaReturnObject.createSuccessReturnObject("historico", historico);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar histórico do funcionário", e);

			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}


	/**
	 * Returns the single TFPHFU history row for the given REFERENCIA as one object; when no row
	 * matches, 'historico' is an empty object and the reply is still a success.
	 */
	public void getHistoricoFuncionarioCompleto(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			JsonObject historico = new JsonObject();

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"SELECT REFERENCIA, TIPSAL, SALBASE, REMUNBASE, SALPROFESSOR, REMUMINIMA, SITSIND, CODSIND, CODDEP, CODCARGO, ");
			sql.appendSql(
					"CODFUNCAO, CODCARREIRA, CODCATEG, HORASSEM, CODADMFGTS, CODADMFGTSII, TRABOUTRAEMP, PARTPAT, CODCBO, NIVESC, ");
			sql.appendSql("ESTADOCIVIL, CODCIDTRAB, SITUACAO, VINCULO, CODGRUPOCTBZ ");
			sql.appendSql("FROM TFPHFU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", referencia);

			rs = sql.executeQuery();
			if (rs.next()) {
				historico.addProperty("REFERENCIA", this.formatDate(rs.getDate("REFERENCIA")));
				historico.addProperty("TIPSAL", rs.getString("TIPSAL"));
				historico.addProperty("REMUNBASE", rs.getBigDecimal("REMUNBASE"));
				historico.addProperty("SALPROFESSOR", rs.getBigDecimal("SALPROFESSOR"));
				historico.addProperty("REMUMINIMA", rs.getBigDecimal("REMUMINIMA"));
				historico.addProperty("SITSIND", rs.getString("SITSIND"));
				historico.addProperty("CODSIND", rs.getBigDecimal("CODSIND"));
				historico.addProperty("CODDEP", rs.getBigDecimal("CODDEP"));
				historico.addProperty("CODCARGO", rs.getBigDecimal("CODCARGO"));
				historico.addProperty("CODFUNCAO", rs.getBigDecimal("CODFUNCAO"));
				historico.addProperty("CODCARREIRA", rs.getBigDecimal("CODCARREIRA"));
				historico.addProperty("CODCATEG", rs.getBigDecimal("CODCATEG"));
				historico.addProperty("HORASSEM", rs.getBigDecimal("HORASSEM"));
				historico.addProperty("CODADMFGTS", rs.getString("CODADMFGTS"));
				historico.addProperty("CODADMFGTSII", rs.getString("CODADMFGTSII"));
				historico.addProperty("TRABOUTRAEMP", rs.getString("TRABOUTRAEMP"));
				historico.addProperty("PARTPAT", rs.getString("PARTPAT"));
				historico.addProperty("CODCBO", rs.getBigDecimal("CODCBO"));
				historico.addProperty("NIVESC", rs.getBigDecimal("NIVESC"));
				historico.addProperty("ESTADOCIVIL", rs.getBigDecimal("ESTADOCIVIL"));
				historico.addProperty("CODCIDTRAB", rs.getBigDecimal("CODCIDTRAB"));
				historico.addProperty("SITUACAO", rs.getBigDecimal("SITUACAO"));
				historico.addProperty("VINCULO", rs.getBigDecimal("VINCULO"));
				historico.addProperty("CODGRUPOCTBZ", rs.getBigDecimal("CODGRUPOCTBZ"));
			}

			json = FolhaReturnObject.createSuccessReturnObject("historico", historico);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar histórico do funcionário", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}


	/**
	 * Updates the registry and dependency-period columns of one TFPDPD row identified by CODEMP,
	 * CODFUNC and SEQUENCIA. Every listed column is written on each call with the request's value.
	 */
	public void updateInfoComplementarDependente(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			String cartorio = JsonUtils.getString(requestBody, "CARTORIO");
			String nroReg = JsonUtils.getString(requestBody, "NROREG");
			BigDecimal nroFolha = JsonUtils.getBigDecimal(requestBody, "NROFOLHAREG");
			String nroLivro = JsonUtils.getString(requestBody, "NROLIVROREG");
			Timestamp dataIniDepend = JsonUtils.getTimestamp(requestBody, "DTINICDEPEND");
			BigDecimal motivoIniDepende = JsonUtils.getBigDecimal(requestBody, "MOTIVOINICIO");
			Timestamp dataFimDepend = JsonUtils.getTimestamp(requestBody, "DTFIMDEPEND");
			BigDecimal motivoFimDepende = JsonUtils.getBigDecimal(requestBody, "MOTIVOFIM");

			sql = new NativeSql(jdbc);
			sql.appendSql(
					"UPDATE TFPDPD SET CARTORIO = :CARTORIO, NROREG = :NROREG, NROFOLHAREG = :NROFOLHAREG, ");
			sql.appendSql(
					"NROLIVROREG = :NROLIVROREG, DTINICDEPEND = :DTINICDEPEND, MOTIVOINICIO = :MOTIVOINICIO, ");
			sql.appendSql("DTFIMDEPEND = :DTFIMDEPEND, MOTIVOFIM = :MOTIVOFIM ");
			sql.appendSql(
					"WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA ");
			sql.setNamedParameter("CARTORIO", cartorio);
			sql.setNamedParameter("NROREG", nroReg);
			sql.setNamedParameter("NROFOLHAREG", nroFolha);
			sql.setNamedParameter("NROLIVROREG", nroLivro);
			sql.setNamedParameter("DTINICDEPEND", dataIniDepend);
			sql.setNamedParameter("MOTIVOINICIO", motivoIniDepende);
			sql.setNamedParameter("DTFIMDEPEND", dataFimDepend);
			sql.setNamedParameter("MOTIVOFIM", motivoFimDepende);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SEQUENCIA", sequencia);

			sql.executeUpdate();
			json = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao atualizar informações do dependente", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}


	/**
	 * Lists the e-Social events recorded for an employee with the query in
	 * sql/queInfoEnviadaESocial.sql, bound to environment code 'P', the company and the key
	 * 'CODEMP:CODFUNC'. Each row carries its event, description, reference date, sequence,
	 * rectification flag, receipt and timestamps.
	 */
	public void getDadosEnviadosESocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			// Example: company 1 and employee 25 give the key '1:25', the same format
			// getPrimeiroEventoNaReferencia and existeEvento2206 build.
			String chave = codEmp + ":" + codFunc;
			String tipAmb = "P";
			JsonArray dadosESocial = new JsonArray();

			sql = new NativeSql(jdbc);
			sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInfoEnviadaESocial.sql"));
			sql.setNamedParameter("TPAMB", tipAmb);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CHAVE", chave);
			rs = sql.executeQuery();
			while (rs.next()) {
				JsonObject dado = new JsonObject();
				dado.addProperty("CHAVE", chave);
				dado.addProperty("EVENTO", rs.getString("EVENTO"));
				dado.addProperty("DESCRICAO", rs.getString("DESCRICAO"));
				dado.addProperty("DTREF", this.formatDate(rs.getDate("DTREF")));
				dado.addProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
				// ACAO 'A' maps to one fixed label and any other value to the other; DHINC and
				// DTALTERACAO are formatted with date and time and sent as JSON null when missing.
				dado.addProperty("ACAO", "A".equals(rs.getString("ACAO")) ? "Alterao" : "Incluso");
				dado.addProperty("INDRETIF", rs.getString("INDRETIF"));
				dado.addProperty("NRORECIBO", rs.getString("NRORECIBO"));
				dado.addProperty("DHINC", rs.getTimestamp("DHINC") != null
						? TimeUtils.formataDDMMYYYYHHMMSS(rs.getTimestamp("DHINC")) : null);
				dado.addProperty("DTALTERACAO", rs.getTimestamp("DTALTERACAO") != null
						? TimeUtils.formataDDMMYYYYHHMMSS(rs.getTimestamp("DTALTERACAO")) : null);
				dadosESocial.add(dado);
			}
			json = FolhaReturnObject.createSuccessReturnObject("eventos", dadosESocial);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao atualizar informações do dependente", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
	}


	/**
	 * Removes duplicated dependents (same CPF more than once for the employee) that have no rows
	 * in TFPDBE, TFPDFB, TFPHDP or TFPINC for their sequence. When every duplicate passed in is
	 * unreferenced, the first one returned is kept and the rest deleted; otherwise every
	 * unreferenced one is deleted and the referenced ones remain.
	 */
	private void deletaDependentesDuplicados(JdbcWrapper jdbc, String codEmp, String codFunc,
			JsonArray depDuplicados) throws Exception {
		NativeSql sql = null;
		NativeSql sqlDelete = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		JsonArray dependentesDuplicados = new JsonArray();
		try {

			sql = new NativeSql(jdbc);
			sqlDelete = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPDPD DPD ");
			sql.appendSql("WHERE DPD.CODEMP = :CODEMP AND DPD.CODFUNC = :CODFUNC AND CPF IN ( ");
			sql.appendSql("SELECT CPF FROM TFPDPD  ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("GROUP BY CPF HAVING COUNT(*) > 1) ");
			sql.appendSql(
					"AND SEQUENCIA NOT IN (SELECT SEQUENCIA FROM TFPDBE WHERE CODEMP = DPD.CODEMP AND CODFUNC = DPD.CODFUNC AND SEQUENCIA = DPD.SEQUENCIA) ");
			sql.appendSql(
					"AND SEQUENCIA NOT IN (SELECT SEQUENCIA FROM TFPDFB WHERE CODEMP = DPD.CODEMP AND CODFUNC = DPD.CODFUNC AND SEQUENCIA = DPD.SEQUENCIA) ");
			sql.appendSql(
					"AND SEQUENCIA NOT IN (SELECT SEQUENCIA FROM TFPHDP WHERE CODEMP = DPD.CODEMP AND CODFUNC = DPD.CODFUNC AND SEQUENCIA = DPD.SEQUENCIA) ");
			sql.appendSql(
					"AND SEQUENCIA NOT IN (SELECT SEQUENCIA FROM TFPINC WHERE CODEMP = DPD.CODEMP AND CODFUNC = DPD.CODFUNC AND SEQUENCIA = DPD.SEQUENCIA) ");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			res = sql.executeQuery();

			while (res.next()) {
				resultJson = new JsonObject();

				// Values are stored as strings; deletaDependente converts CODEMP, CODFUNC and
				// SEQUENCIA back with getBigDecimal.
				resultJson.addProperty("CODEMP", res.getString("CODEMP"));
				resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
				resultJson.addProperty("CPF", res.getString("CPF"));
				resultJson.addProperty("SEQUENCIA", res.getString("SEQUENCIA"));
				dependentesDuplicados.add(resultJson);
			}

			// depDuplicados holds every duplicate, so equal sizes mean none of them is referenced.
			// Example: CPF X at sequences 1 and 2, neither referenced: both sizes are 2, index 0
			// is kept and index 1 deleted. If sequence 1 has a TFPINC row, the sizes are 2 and 1
			// and only sequence 2 is deleted. With no ORDER BY, which row is index 0 depends on
			// the database.
			if (depDuplicados.size() == dependentesDuplicados.size()) {

				for (int i = 1; i < dependentesDuplicados.size(); i++) {
					JsonObject dependente = dependentesDuplicados.get(i).getAsJsonObject();
					this.deletaDependente(jdbc, dependente);
				}

			} else {
				for (int i = 0; i < dependentesDuplicados.size(); i++) {
					JsonObject dependente = dependentesDuplicados.get(i).getAsJsonObject();
					this.deletaDependente(jdbc, dependente);
				}
			}

		} catch (Exception e) {
			throw e;
		} finally {

			if (sql != null) {

				NativeSql.releaseResources(sql);

				sql = null;

			}

			if (sqlDelete != null) {

				NativeSql.releaseResources(sqlDelete);

				sqlDelete = null;

			}

			if (res != null) {

				res.close();
				res = null;

			}
		}
	}


	/**
	 * Returns the DATACHANGE values recorded for one e-Social event of an employee. The table is
	 * chosen from the request as 'TFP' plus EVENTO with dashes removed, so 'S-2205' reads
	 * TFPS2205. Rows are filtered by company, reference, sequence, environment 'P' and the key
	 * 'CODEMP:CODFUNC'.
	 */
	public void getAlteracoesEventoESocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			String evento = JsonUtils.getString(requestBody, "EVENTO");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DTREF");
			BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
			JsonArray alteracoes = new JsonArray();
			String chave = codEmp + ":" + codFunc;
			String tipAmb = "P";
			String tabela = "TFP" + evento;
			tabela = tabela.replace("-", "");
			// O nome da tabela vem da requisição; só aceita caracteres de identificador
			if (!tabela.matches("[A-Za-z0-9_]+")) {
				throw new IllegalArgumentException("Evento inválido: " + evento);
			}
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DATACHANGE ");
			// Only the table name is concatenated into the text; every value below is bound as a
			// named parameter.
			sql.appendSql("FROM " + tabela + " ");
			sql.appendSql("WHERE CODEMP = :CODEMP ");
			sql.appendSql("AND DTREF = :DTREF ");
			sql.appendSql("AND SEQUENCIA = :SEQUENCIA ");
			sql.appendSql("AND TPAMB = :TPAMB ");
			sql.appendSql("AND CHAVE = :CHAVE ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DTREF", referencia);
			sql.setNamedParameter("SEQUENCIA", sequencia);
			sql.setNamedParameter("TPAMB", tipAmb);
			sql.setNamedParameter("CHAVE", chave);

			rs = sql.executeQuery();
			while (rs.next()) {
				JsonObject obj = new JsonObject();
				obj.addProperty("DATACHANGE", rs.getString("DATACHANGE"));
				alteracoes.add(obj);
			}

			json = FolhaReturnObject.createSuccessReturnObject("alteracoes", alteracoes);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar alterações", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);

			if (sql != null) {

				NativeSql.releaseResources(sql);

				sql = null;

			}

			if (rs != null) {

				rs.close();
				rs = null;

			}
		}
	}

	
	/**
	 * Retorna DTINICONDICAO, DESCRICAO e FATORES DE RISCO do funcionário no Ambiente de Trabalho
	 * @param ctx
	 * @throws Exception 
	 */
	public void getInfoAmbTrabalho( ServiceContext ctx ) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject json;
		JdbcWrapper jdbc = null;
		
		json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			
			JsonObject dadosAmbiente = new JsonObject();
			JsonArray dadosFatoresRisco = new JsonArray();
			boolean ambCadastrado = false;
			
			sql = new NativeSql(jdbc);
			// Only the first environment row is used, and its CODAMB is copied into every risk
			// factor below. Risk factors are read only when an environment exists, so
			// ambCadastrado false comes with an empty dadosAmbiente and an empty dadosFatorRisco.
			sql.appendSql( "SELECT AMF.CODAMB, AMF.DTINICONDICAO, AMB.NMAMB FROM TFPAMF AMF, TFPAMB AMB WHERE AMF.CODAMB = AMB.CODAMB AND AMF.CODEMP = :CODEMP AND AMF.CODFUNC = :CODFUNC" );
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			rs = sql.executeQuery();
			
			if ( rs.next() ) {
				
				BigDecimal codAmb = rs.getBigDecimal("CODAMB");
				
				dadosAmbiente.addProperty( "CODAMB", codAmb );
				dadosAmbiente.addProperty( "DTINICONDICAO", formatDate( rs.getDate("DTINICONDICAO") ) );
				dadosAmbiente.addProperty( "NMAMB", rs.getString("NMAMB") );
				
				ambCadastrado = true;
				
				sql.resetSqlBuf();

				rs.close();
				
				// The first result set is closed before the variable is pointed at a new NativeSql
				// for the risk factors; finally releases this second statement.
				sql = new NativeSql( jdbc );
				sql.appendSql( "SELECT FTRF.CODEMP," );
				sql.appendSql( "       FTRF.CODFUNC," );
				sql.appendSql( "       FTRF.CODFATRISCO," );
				sql.appendSql( "       FTR.DESCRFATRISCO," );
				sql.appendSql( "       FTRF.INTCONC," );
				sql.appendSql( "       FTRF.TECMEDICAO," );
				sql.appendSql( "       FTRF.UTILIZAEPI," );
				sql.appendSql( "       FTRF.UTILIZAEPC," );
				sql.appendSql( "       FTRF.TPAVAL," );
				sql.appendSql( "       FTRF.UNMED," );
				sql.appendSql( "       FTRF.INSALUBRIDADE," );
				sql.appendSql( "       FTRF.PERICULOSIDADE," );
				sql.appendSql( "       FTRF.APOSENTESP," );
				sql.appendSql( "       FTRF.LIMTOT," );
				sql.appendSql( "       FTRF.EFICEPC," );
				sql.appendSql( "       FTRF.CODUSU," );
				sql.appendSql( "       FTRF.DHALTER " );
				sql.appendSql( "FROM TFPFTRF FTRF, TFPFTR FTR " );
				sql.appendSql( "WHERE FTRF.CODEMP = :CODEMP " );
				sql.appendSql( "AND FTRF.CODFUNC = :CODFUNC " );
				sql.appendSql( "  AND FTRF.CODFATRISCO = FTR.CODFATRISCO " );
				sql.appendSql( "ORDER BY FTRF.CODFATRISCO " );
				sql.setNamedParameter( "CODEMP", codEmp );
				sql.setNamedParameter( "CODFUNC", codFunc );
				
				rs = sql.executeQuery();
				
				while ( rs.next() ) {
					JsonObject dado = new JsonObject();
					
					dado.addProperty( "CODAMB", codAmb );
					dado.addProperty( "CODFATRISCO", rs.getString( "CODFATRISCO" ) );
					dado.addProperty( "DESCRFATRISCO", rs.getString( "DESCRFATRISCO") );
					dado.addProperty( "INTCONC", rs.getBigDecimal( "INTCONC" ) );
					dado.addProperty( "LIMTOT", rs.getBigDecimal( "LIMTOT" ) );
					dado.addProperty( "TECMEDICAO", rs.getString( "TECMEDICAO" ) );
					dado.addProperty( "UTILIZAEPI", rs.getBigDecimal( "UTILIZAEPI") );
					dado.addProperty( "UTILIZAEPC", rs.getBigDecimal( "UTILIZAEPC" ) );
					dado.addProperty( "EFICEPC", rs.getString( "EFICEPC" ) );
					dado.addProperty( "TPAVAL", rs.getString( "TPAVAL" ) );
					dado.addProperty( "UNMED", rs.getBigDecimal( "UNMED" ) );
					dado.addProperty( "INSALUBRIDADE", rs.getString( "INSALUBRIDADE" ) );
					dado.addProperty( "PERICULOSIDADE", rs.getString( "PERICULOSIDADE" ) );
					dado.addProperty( "APOSENTESP", rs.getString( "APOSENTESP" ) );
					dadosFatoresRisco.add( dado );
				}
			}
			
			json = FolhaReturnObject.createSuccessReturnObject();
			json.addProperty( "ambCadastrado", ambCadastrado );
			json.add( "dadosAmbiente", dadosAmbiente );
			json.add( "dadosFatorRisco", dadosFatoresRisco );
		} catch ( Exception e ) {
			json = FolhaReturnObject.createExceptionReturnObject( "Falha ao recuperar informações do Ambiente de Trabalho", e );
		
			if (  this.context != null  ) 
				this.context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse( json );
			
			JapeSession.close( hnd );
			
			if (  sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}
			
			if (  rs != null ) {
				rs.close();
				rs = null;
			}
		}		
	}

	/**
	 * Retorna dependentes duplicados
	 * @param jdbc
	 * @param codEmp
	 * @param codFunc
	 * @return JsonArray com dependentes duplicados
	 * @throws Exception
	 */
	private JsonArray getDependenteDuplicados( JdbcWrapper jdbc, String codEmp, String codFunc ) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JsonArray dependentesDuplicados = new JsonArray();
		JsonObject resultJson = null;
		
		try {
			sql = new NativeSql( jdbc );
			
			// Returns every TFPDPD row whose CPF appears more than once for the given employee.
			// The outer query also filters by CODEMP/CODFUNC, so rows of other employees with
			// the same CPF are not included. Example: CPF X twice for employee 1 and once for
			// employee 2 returns only the two rows of employee 1.
			sql.appendSql( "SELECT * FROM TFPDPD DPD " );
			sql.appendSql( "WHERE DPD.CODEMP = :CODEMP AND DPD.CODFUNC = :CODFUNC AND CPF IN ( " );
			sql.appendSql( "SELECT CPF FROM TFPDPD  " );
			sql.appendSql( "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC " );
			sql.appendSql( "GROUP BY CPF HAVING COUNT(*) > 1)" ); 
			
			sql.setNamedParameter( "CODEMP", codEmp );
			sql.setNamedParameter( "CODFUNC", codFunc );
			
			res = sql.executeQuery();
			
			while ( res.next() ) {
				resultJson = new JsonObject();
				
				resultJson.addProperty( "CODEMP", res.getString( "CODEMP" ) );
				resultJson.addProperty( "CODFUNC", res.getString( "CODFUNC" ) );
				resultJson.addProperty( "CPF", res.getString( "CPF" ) );
				resultJson.addProperty( "SEQUENCIA", res.getString( "SEQUENCIA" ) );
				
				dependentesDuplicados.add( resultJson );
			}
			
			return dependentesDuplicados;
			
		} catch ( Exception e ) {
			throw e;
		} finally {
			if (  sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}
			
			if (  res != null ) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Retorna dados dos Epis
	 * @param ctx
	 * @throws Exception 
	 */
	public void getDadosEPIs( ServiceContext ctx ) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JsonObject json;
		JdbcWrapper jdbc = null;
		
		json = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			
			JdbcWrapperFolha.openSession( jdbc );
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			String codFatorRisco = JsonUtils.getString(requestBody, "CODFATRISCO");
			
			JsonArray epis = new JsonArray();
			
			sql = new NativeSql( jdbc );
			sql.appendSql( "SELECT MEPI.CODEMP," );
			sql.appendSql( "       MEPI.CODFUNC," );
			sql.appendSql( "       MEPI.CODFATRISCO," );
			sql.appendSql( "       MEPI.CAEPI," );
			sql.appendSql( "       MEPI.CODEP," );
  			// DSCEP is cut to its first 255 characters and cast to VARCHAR(255) in the query
  			// before being read with getString.
  			sql.appendSql( "       CAST(SUBSTR(EP.DSCEP,1,255) AS VARCHAR(255)) AS DSCEP," );
			sql.appendSql( "       MEPI.EFICACIAEPI," );
			sql.appendSql( "       MEPI.MEDPROTECAO," );
			sql.appendSql( "       MEPI.CONDFUNCTO," );
			sql.appendSql( "       MEPI.PRZVALID," );
			sql.appendSql( "       MEPI.PERIODICTROCA," );
			sql.appendSql( "       MEPI.HIGIENIZACAO," );
			sql.appendSql( "       MEPI.USOININT," );
			sql.appendSql( "       MEPI.CODUSU," );
			sql.appendSql( "       MEPI.DHALTER " );
			sql.appendSql( "FROM TFPEPIF MEPI, TFPEP EP " );
			sql.appendSql( "WHERE MEPI.CODEP = EP.CODEP " );
			sql.appendSql( "  AND CODEMP = :CODEMP " );
			sql.appendSql( "  AND CODFUNC = :CODFUNC " );
			// The EPIs returned belong to one risk factor of the employee, chosen by CODFATRISCO,
			// the code listed by getInfoAmbTrabalho.
			sql.appendSql( "  AND CODFATRISCO = :CODFATRISCO " );
			
			sql.setNamedParameter( "CODEMP", codEmp );
			sql.setNamedParameter( "CODFUNC", codFunc );
			sql.setNamedParameter( "CODFATRISCO", codFatorRisco );
			
			rs = sql.executeQuery();
			
			while ( rs.next() ) {
				JsonObject epi = new JsonObject();
				
				epi.addProperty( "CODEP", rs.getBigDecimal( "CODEP" ) );
				epi.addProperty( "CAEPI", rs.getString( "CAEPI") );
				epi.addProperty( "DSCEP", rs.getString( "DSCEP") );
				epi.addProperty( "EFICACIAEPI", rs.getString( "EFICACIAEPI" ) );
				epi.addProperty( "MEDPROTECAO", rs.getString( "MEDPROTECAO" ) );
				epi.addProperty( "CONDFUNCTO", rs.getString( "CONDFUNCTO" ) );
				epi.addProperty( "PRZVALID", rs.getString( "PRZVALID" ) );
				epi.addProperty( "PERIODICTROCA", rs.getString( "PERIODICTROCA" ) );
				epi.addProperty( "HIGIENIZACAO", rs.getString( "HIGIENIZACAO" ) );
				epi.addProperty( "USOININT", rs.getString( "USOININT" ) );
				
				epis.add( epi );
			}
			
			json = FolhaReturnObject.createSuccessReturnObject( "epis", epis );
		} catch ( Exception e ) {
			json = FolhaReturnObject.createExceptionReturnObject( "Falha ao recuperar informações dos EPIs", e );
		
			if (  this.context != null  ) 
				this.context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse( json );
			
			JapeSession.close( hnd );
			
			if (  sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}
			
			if (  rs != null ) {
				rs.close();
				rs = null;
			}
		}		
	}
	
	/**
	 * Deleta dependente
	 * @param jdbc
	 * @param dependente
	 * @throws Exception
	 */
	private void deletaDependente( JdbcWrapper jdbc, JsonObject dependente ) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		try {
			BigDecimal sequencia = JsonUtils.getBigDecimal( dependente, "SEQUENCIA" );
			String cpf = JsonUtils.getString( dependente, "CPF" );
			BigDecimal codEmp = JsonUtils.getBigDecimal( dependente, "CODEMP" );
			BigDecimal codFunc = JsonUtils.getBigDecimal( dependente, "CODFUNC" );
			
			sql = new NativeSql( jdbc );
			
			// Parameters are bound before the DELETE text is appended, relying on binding by name;
			// the row must match all four values, CPF included.
			sql.setNamedParameter( "CODEMP", codEmp );
			sql.setNamedParameter( "CODFUNC", codFunc );
			sql.setNamedParameter( "CPF", cpf );
			sql.setNamedParameter( "SEQUENCIA", sequencia );
			
			sql.appendSql( "DELETE FROM TFPDPD " );
			sql.appendSql( "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CPF = :CPF AND SEQUENCIA = :SEQUENCIA" );
			
			sql.executeUpdate();
			
		} catch ( Exception e ) {
			throw e;
		} finally {
			if (  sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}
			
			if (  res != null ) {
				res.close();
				res = null;
			}
		}
	}

	
	public void getStatusParametroAdicionarFuncionario (ServiceContext ctx) throws Exception {
		JsonObject json = new JsonObject();
		
		try {
            // habilitado is an identity test: it is true only when the lookup returns the
            // Boolean.TRUE instance, and any other object, such as the string 'S', gives false.
            boolean habilitado = FolhaUtils.getParameterByKey("FPINCLFUNC") == Boolean.TRUE;
            
            json = FolhaReturnObject.createSuccessReturnObject();
            json.addProperty( "canAdd", habilitado );
		} catch ( Exception e ) {
			json = FolhaReturnObject.createExceptionReturnObject( "Falha ao buscar parâmetro FPINCLFUNC", e );
			if (  this.context != null  ) 
				this.context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse( json );
		}
	}
	
	/**
	 * Lists the benefits an employee has opted into (TFPFBE), each with its description, benefit
	 * type and optional group; the group is LEFT JOINed and may be null. DISTINCT(FBE.CODBEN)
	 * applies to the whole selected row, not to the code alone, so one benefit with different
	 * groups appears once per group.
	 */
	public void getBeneficiosFunc( ServiceContext ctx ) throws Exception {
		/** ServiceContext vars **/
		JsonObject requestBody;
		JsonObject result = new JsonObject();
		JsonObject ben;
		JsonArray beneficios = new JsonArray();
		JapeSession.SessionHandle hnd = null;
		
		/** NativeSql vars **/
		NativeSql sql = null;
		ResultSet res = null;
		
		/** Jdbc vars **/
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			requestBody = ctx.getJsonRequestBody();
			BigDecimal CODEMP = JsonUtils.getBigDecimal( requestBody, "CODEMP" );
			BigDecimal CODFUNC = JsonUtils.getBigDecimal( requestBody, "CODFUNC" );
						
			sql = new NativeSql(jdbc);
			sql.setNamedParameter( "CODEMP", CODEMP );
			sql.setNamedParameter( "CODFUNC", CODFUNC );
			sql.appendSql( "SELECT DISTINCT(FBE.CODBEN), FBE.CODGRU, GPB.DESCRICAO AS DESCRGRU, BEN.DESCRICAO, TBE.CODTBE, TBE.DESCRICAO AS TIPOBENEFICIO FROM TFPFBE FBE " );
			sql.appendSql( "INNER JOIN TFPBEN BEN ON FBE.CODBEN = BEN.CODBEN " );
			sql.appendSql( "INNER JOIN TFPTBE TBE ON TBE.CODTBE = BEN.CODTBE " );
			sql.appendSql( "LEFT JOIN TFPGPB GPB ON GPB.CODGRU = FBE.CODGRU " );
			sql.appendSql( "WHERE FBE.CODEMP = :CODEMP AND FBE.CODFUNC = :CODFUNC " );
			
			res = sql.executeQuery();
			while ( res.next() ) {
				ben = new JsonObject();
				ben.addProperty( "CODBEN", res.getBigDecimal( "CODBEN" ) );
				ben.addProperty( "DESCRICAO", res.getString( "DESCRICAO" ) );
				ben.addProperty( "TIPOBENEFICIO", res.getString( "TIPOBENEFICIO" ) );
				ben.addProperty( "CODTBE", res.getBigDecimal( "CODTBE" ) );
				ben.addProperty( "CODGRU", res.getBigDecimal( "CODGRU" ) );
				ben.addProperty( "DESCRGRU", res.getString( "DESCRGRU" ) );
				beneficios.add( ben );
			}
			
			result = FolhaReturnObject.createSuccessReturnObject( "beneficios", beneficios );
		}
		catch ( Exception e ) {
			result = FolhaReturnObject.createExceptionReturnObject( "Falha ao buscar benefícios do funcionário.", e );
			if (  this.context != null  ) 
				this.context.setRollbackOnly();
		}
		finally {
			ctx.setJsonResponse( result );
			JapeSession.close( hnd );
			jdbc.closeSession();
			
			if( sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}

			if( res != null ) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Lists who uses a benefit: the employee as sequence 0, from TFPFBE, and each dependent with a
	 * TFPDFB row for the same benefit, from TFPDPD, ordered by sequence. UNION also removes
	 * identical rows between the two parts.
	 */
	public void getOptantesBeneficio( ServiceContext ctx ) throws Exception {
		/** ServiceContext vars **/
		JsonObject requestBody;
		JsonObject result = new JsonObject();
		JsonObject opt;
		JsonArray optantes = new JsonArray();
		JapeSession.SessionHandle hnd = null;
		
		/** NativeSql vars **/
		NativeSql sql = null;
		ResultSet res = null;
		
		/** Jdbc vars **/
		JdbcWrapper jdbc = null;
		
		/** Text vars **/
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			requestBody = ctx.getJsonRequestBody();
			BigDecimal CODEMP = JsonUtils.getBigDecimal( requestBody, "CODEMP" );
			BigDecimal CODFUNC = JsonUtils.getBigDecimal( requestBody, "CODFUNC" );
			BigDecimal CODBEN = JsonUtils.getBigDecimal( requestBody, "CODBEN" );
						
			sql = new NativeSql(jdbc);
			sql.setNamedParameter( "CODEMP", CODEMP );
			sql.setNamedParameter( "CODFUNC", CODFUNC );
			sql.setNamedParameter( "CODBEN", CODBEN );
			
			sql.appendSql( "SELECT 0 AS SEQUENCIA, FUN.NOMEFUNC AS NOME, FUN.SEXO, FUN.DTNASC FROM TFPFBE FBE " );
			sql.appendSql( "INNER JOIN TFPFUN FUN ON FUN.CODEMP = FBE.CODEMP AND FUN.CODFUNC = FBE.CODFUNC " );
			sql.appendSql( "WHERE FBE.CODEMP = :CODEMP AND FBE.CODFUNC = :CODFUNC AND FBE.CODBEN = :CODBEN " );
			sql.appendSql( "UNION " );
			sql.appendSql( "SELECT DFB.SEQUENCIA, DPD.NOMEDEPEND AS NOME, DPD.SEXO, DPD.DTNASC FROM TFPDFB DFB " );
			sql.appendSql( "INNER JOIN TFPDPD DPD ON DPD.CODEMP = DFB.CODEMP AND DPD.CODFUNC = DFB.CODFUNC AND DPD.SEQUENCIA = DFB.SEQUENCIA " );
			sql.appendSql( "WHERE DFB.CODEMP = :CODEMP AND DFB.CODFUNC = :CODFUNC AND DFB.CODBEN = :CODBEN " );
			sql.appendSql( "ORDER BY SEQUENCIA " );
			
			res = sql.executeQuery();
			while ( res.next() ) {
				opt = new JsonObject();
				opt.addProperty( "SEQUENCIA", res.getBigDecimal( "SEQUENCIA" ) );
				opt.addProperty( "NOME", res.getString( "NOME" ) );
				opt.addProperty( "SEXO", res.getString( "SEXO" ) );
				// sdf.format throws on a null date, which turns the whole reply into the error
				// object.
				opt.addProperty( "DTNASC", sdf.format( res.getTimestamp( "DTNASC" ) ) );
				optantes.add( opt );
			}
			
			result = FolhaReturnObject.createSuccessReturnObject( "optantesBeneficio", optantes );
		}
		catch ( Exception e ) {
			result = FolhaReturnObject.createExceptionReturnObject( "Falha ao buscar optantes do benefícios.", e );
			if (  this.context != null  ) 
				this.context.setRollbackOnly();
		}
		finally {
			ctx.setJsonResponse( result );
			JapeSession.close( hnd );
			jdbc.closeSession();
			
			if( sql != null ) {
				NativeSql.releaseResources( sql );
				sql = null;
			}

			if( res != null ) {
				res.close();
				res = null;
			}
		}
	}

	
	/**
	 * Blocks or unblocks online time-clock punches for a batch of employees with one UPDATE of
	 * BLOQUEIABATIDAONLINE. 'liberar' stores 'N' and any other BATIDAPONTO value stores 'S'. The
	 * WHERE is an OR list of (CODEMP, CODFUNC) pairs written as text, as in alteraADERIMP927, and
	 * an empty FUNCS list runs nothing.
	 */
	public void editBatidaPonto(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JsonObject result = new JsonObject();
		
		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			String batidaPonto = JsonUtils.getString(requestBody, "BATIDAPONTO");
			JsonArray FUNCS = requestBody.getAsJsonArray("FUNCS");
			String BLOQUEIABATIDAONLINE = "liberar".equals(batidaPonto) ? "N" : "S";
			StringBuilder query  = new StringBuilder();
			String or = "";
			if (FUNCS.size() != 0) {
				sql = new NativeSql(jdbc);
				query.append("UPDATE TFPFUN SET BLOQUEIABATIDAONLINE = :BLOQUEIABATIDAONLINE WHERE ( ");
				for (int i = 0; i < FUNCS.size(); i++) {
					or = i!= 0 ? " OR " : "";
					JsonObject funcionario = FUNCS.get(i).getAsJsonObject();
					BigDecimal codEmp = JsonUtils.getBigDecimal(funcionario, "CODEMP");
					BigDecimal codFunc = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
					query.append(or + " (CODEMP = ");
					query.append(codEmp.toString());
					query.append(" AND CODFUNC = ");
					query.append(codFunc.toString() + ") ");
				}
				query.append(" )");
				sql.appendSql(query.toString());
				sql.setNamedParameter("BLOQUEIABATIDAONLINE", BLOQUEIABATIDAONLINE);
				sql.executeUpdate();
			}
		} catch (Exception e) {
			// The error object is written to the response in finally; on success the response
			// is the empty object.
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao executar operação.", e); 
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
		
	}

	
	/**
	 * Chooses the e-Social event type from CODCATEGESOCIAL and asks FuncionarioHelper to generate
	 * it from the request body. No session is opened, no reply is written, and any runtime
	 * exception propagates to the caller.
	 */
	public void gerarEventoeSocial(ServiceContext ctx) {
		JsonObject requestBody = ctx.getJsonRequestBody();
		String evento = EsocialHelper.getEventoeSocialPorCategoria(JsonUtils.getBigDecimal(requestBody, "CODCATEGESOCIAL"));
		FuncionarioHelper helper = new FuncionarioHelper();
		helper.gerarEventoESocial(requestBody, evento);
	}


	/**
	 * Stores dtAlter in TFPFUN.DTESOCIAL2205 for one employee. The request is read before the
	 * session opens, errors are only printed, and no reply is written.
	 */
	public void atualizaEsocial2205(ServiceContext ctx) throws Exception {
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JsonObject requestBody = ctx.getJsonRequestBody();
		BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
		BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
		Timestamp dtAlter = JsonUtils.getTimestamp(requestBody, "dtAlter");
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET DTESOCIAL2205 = :DTESOCIAL2205 WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTESOCIAL2205", dtAlter);
			
			sql.executeUpdate();
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
		
	}

	
	/**
	 * Lists the employee's workload history from TFPFHO, newest DHALTER first, with the workload
	 * description from TFPCGH and an optional day-off date; DHALTER is formatted without time of
	 * day.
	 */
	public void getHistoricoCargaHoraria( ServiceContext ctx ) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		
		try {
				SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
				hnd = JapeSession.open();
				jdbc = DBUtils.openConnection();
				JsonObject requestBody = ctx.getJsonRequestBody();
				BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
				BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT DHALTER, CODCARGAHOR, DTFOLGA, ");
				sql.appendSql("(SELECT DESCRCARGAHOR FROM TFPCGH WHERE CODCARGAHOR=TFPFHO.CODCARGAHOR) AS DESCRCARGAHOR ");
				sql.appendSql("FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ORDER BY DHALTER DESC");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				JsonObject item;
				JsonArray historicoCargaHoraria = new JsonArray();
				rs = sql.executeQuery();
				
				while(rs.next()) {
					item = new JsonObject();
					item.addProperty("DHALTER", sdf.format(rs.getDate("DHALTER")));
					item.addProperty("CODCARGAHOR", rs.getBigDecimal("CODCARGAHOR"));
					Timestamp dtFolga = rs.getTimestamp("DTFOLGA");
					item.addProperty("DTFOLGA", dtFolga!= null ? sdf.format(dtFolga) : "");
					item.addProperty("DESCRCARGAHOR", rs.getString("DESCRCARGAHOR"));
					historicoCargaHoraria.add(item);
				}
				
				json = FolhaReturnObject.createSuccessReturnObject("historicoCargaHoraria", historicoCargaHoraria);
			
		} catch (Exception e){ 

			json = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar histórico de carga horária do funcionário", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
			DBUtils.closeConnections(rs, sql, jdbc, hnd);
		}
}


	/**
	 * Delegates to FuncionarioHelper.excluiDataEsocial with the whole request body; a failure is
	 * printed and reported without a rollback request.
	 */
	public void excluiDataEsocial(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultJson = new JsonObject();
		FuncionarioHelper funcionarioHelper = new FuncionarioHelper();
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
			funcionarioHelper = new FuncionarioHelper();
			funcionarioHelper.excluiDataEsocial(jdbc, requestBody);
			resultJson = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			e.printStackTrace();
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível excluir a data do esocial.", e);
		} finally {
			ctx.setJsonResponse(resultJson);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}


	/**
	 * Edits or creates a TFPTTB row: OPERACAO 'EDIT' updates DESCRTAB of an existing TIPOTAB, and
	 * 'INC' inserts a new pair after existeRegTFPTTB confirms the TIPOTAB is unused, raising
	 * PES_E01507 otherwise. The request sends the type as 'TIPTAB' and the description as
	 * 'DESCRICAO'.
	 */
	public void editaOuIncluiTipTab(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		boolean existeTIPOTAB = false;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			String TIPOTAB = JsonUtils.getString(requestBody, "TIPTAB");
			String DESCRTAB = JsonUtils.getString(requestBody, "DESCRICAO");
			String OPERACAO = JsonUtils.getString(requestBody, "OPERACAO");
			sql = new NativeSql(jdbc);

			if ("EDIT".equals(OPERACAO)) {
				sql.appendSql("UPDATE TFPTTB SET DESCRTAB = :DESCRTAB WHERE TIPOTAB = :TIPOTAB");
				
			} else if ("INC".equals(OPERACAO)) {
				existeTIPOTAB = existeRegTFPTTB(jdbc, TIPOTAB);
				
				if (existeTIPOTAB) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01507", new Exception("Esse registro já existe na tabela"));
				}
				
				sql.appendSql("INSERT INTO TFPTTB (TIPOTAB, DESCRTAB)");
				sql.appendSql(" VALUES ");
				sql.appendSql("(:TIPOTAB, :DESCRTAB)");
			}
			
			sql.setNamedParameter("TIPOTAB", TIPOTAB);
			sql.setNamedParameter("DESCRTAB", DESCRTAB);
			sql.executeUpdate();
			
			json = FolhaReturnObject.createSuccessReturnObject();
			
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao inserir registro", e); 

			if(context != null) {
				context.setRollbackOnly();
			}
			
			e.printStackTrace();
		} finally {
			ctx.setJsonResponse(json);
			JapeSession.close(hnd);
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
    }


	/**
	 * Lists the distinct TIPOTAB values of TFPTTB under 'itens', in the order the database returns
	 * them.
	 */
	public void getItensTFPTTB(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonArray itens = new JsonArray();
		JsonObject result = new JsonObject();
		ResultSet res = null;
		NativeSql sql = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT(TIPOTAB) FROM TFPTTB ");
			res = sql.executeQuery();
			while (res.next()) {
				JsonObject item = new JsonObject();
				item.addProperty("TIPOTAB", res.getString("TIPOTAB"));
				itens.add(item);
			}
			result = FolhaReturnObject.createSuccessReturnObject("itens", itens); 
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os itens da tabela TFPTTB ", e); 
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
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


	/**
	 * Lists the employee's stored signing documents (ID and FILENAME), newest DHALTER first; these
	 * IDs are what getRelatorioAssinado and removeRelatoriosAssinaturaDigital expect.
	 */
	public void getRelatoriosParaAssinatura(ServiceContext ctx) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject relatoriosParaEnv = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();
			JsonObject resultJson;
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codfunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID, FILENAME FROM TFPDOCSIGN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ORDER BY DHALTER DESC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codfunc);
			
			res = sql.executeQuery();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("ID", res.getBigDecimal("ID"));
				resultJson.addProperty("FILENAME", res.getString("FILENAME"));
				result.add(resultJson);
			}
			
			relatoriosParaEnv = FolhaReturnObject.createSuccessReturnObject("relatorios", result);
		} catch (Exception e) {
			relatoriosParaEnv = FolhaReturnObject.createExceptionReturnObject("#Falha# ao gerar documento.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(relatoriosParaEnv);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {	
				res.close();
			}
		}
			
	}

	
	/**
	 * canAddRel uses the same identity test against Boolean.TRUE as
	 * getStatusParametroAdicionarFuncionario, here for FPASSINATDIG.
	 */
	public void getParametroAssinarDigitalmente(final ServiceContext ctx) throws Exception {
		JsonObject json = new JsonObject();
		try {
			Object parameter = FolhaUtils.getParameterByKey("FPASSINATDIG");
			boolean habilitado = parameter == Boolean.TRUE; 
			
			json = FolhaReturnObject.createSuccessReturnObject();
			json.addProperty("canAddRel", habilitado);
		} catch (Exception e) {
			json = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar parâmetro FPASSINATDIG", e);
			if(context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(json);
		}
	}

	
	/**
	 * Creates or edits one TFPFHO workload history record: the OLD* fields identify the record
	 * being edited and the plain fields hold the new values. Outside 'edicao' mode a record with
	 * the new DHALTER must not exist yet, or error PES_E01508 is raised. Failures are printed and
	 * reported without a rollback request.
	 */
	public void saveOrUpdateCargaHistorica(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject json = new JsonObject();
		Timestamp newDhAlter = null;
		Timestamp newDtFolga = null;
		BigDecimal newCodCargaHor = null;
		
		try {
				
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
			BigDecimal codCargaHor = JsonUtils.getBigDecimal(requestBody, "OLDCODCARGAHOR");
			Timestamp dhAlter = JsonUtils.getTimestamp(requestBody, "OLDDHALTER");
			String modo = JsonUtils.getString(requestBody, "MODO");
			newDhAlter = JsonUtils.getTimestamp(requestBody, "DHALTER");
			newCodCargaHor = JsonUtils.getBigDecimal(requestBody, "CODCARGAHOR");
			Timestamp dtFolga = JsonUtils.getTimestamp(requestBody, "OLDDTFOLGA");
			newDtFolga = JsonUtils.getTimestamp(requestBody, "DTFOLGA");
			CargaHorariaHelper ch = CargaHorariaHelper.getInstance();
			
			if (!"edicao".equals(modo) && ch.existsPK(jdbc, codEmp, codFunc, newDhAlter)) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01508", new Exception("Já existe um registro para a data informada."));
			}

			// The latest stored DHALTER is read before saving; when there is none, or the new date
			// is later, the employee's current workload in TFPFUN is switched to the new code.
			// Example: with records on days 5 and 10 of a month, a new record on day 12 updates
			// TFPFUN, while one on day 8 only adds history.
			Timestamp maxDataCadastrada = ch.getMaxFHO(jdbc, codEmp, codFunc);
			
			if (maxDataCadastrada == null || newDhAlter.after(maxDataCadastrada)) {
				ch.updateCargaHorFunc(jdbc, codEmp, codFunc, newCodCargaHor);
			}
			
			ch.saveOrUpdateFHO(jdbc, codEmp, codFunc, dhAlter, dtFolga, codCargaHor, newCodCargaHor, newDhAlter, newDtFolga);
			
			json = FolhaReturnObject.createSuccessReturnObject();
			
		} catch (Exception e){ 

			json = FolhaReturnObject.createExceptionReturnObject("Erro ao alterar registro.", e);
			e.printStackTrace();
		} finally {
			ctx.setJsonResponse(json);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}


  /**
   * Deletes one workload history record and recomputes the employee's current workload:
   * TFPFUN.CODCARGAHOR takes the code of the remaining record with the latest DHALTER, or 0 when
   * no record is left.
   */
  public void excluiCargaHoraria(ServiceContext ctx) throws Exception {

    JapeSession.SessionHandle hnd = null;
    NativeSql sql = null;
    NativeSql sqlCarga = null;
    ResultSet rs = null;
    ResultSet rsData = null;
    JdbcWrapper jdbc = null;

    JsonObject json = new JsonObject();

    try {

      hnd = JapeSession.open();

      jdbc = DBUtils.openConnection();

      final JsonObject requestBody = ctx.getJsonRequestBody();

      final BigDecimal CODEMP = JsonUtils.getBigDecimal(requestBody, "CODEMP");
      final BigDecimal CODFUNC = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
      final BigDecimal CODCARGAHOR = JsonUtils.getBigDecimal(requestBody, "CODCARGAHOR");
      final Timestamp DhAlter = JsonUtils.getTimestamp(requestBody, "DHALTER");

      sqlCarga = new NativeSql(jdbc);
      sqlCarga.appendSql(
          "DELETE FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODCARGAHOR = :CODCARGAHOR AND DHALTER = :DHALTER");
      sqlCarga.setNamedParameter("CODEMP", CODEMP);
      sqlCarga.setNamedParameter("CODFUNC", CODFUNC);
      sqlCarga.setNamedParameter("CODCARGAHOR", CODCARGAHOR);
      sqlCarga.setNamedParameter("DHALTER", DhAlter);
      sqlCarga.executeUpdate();

      sql = new NativeSql(jdbc);
      sql.appendSql(
          "SELECT MAX(DHALTER) AS DATA_MAIS_RECENTE FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
      sql.setNamedParameter("CODEMP", CODEMP);
      sql.setNamedParameter("CODFUNC", CODFUNC);
      rsData = sql.executeQuery();

      // MAX returns one row even when no record remains, holding NULL, so the null test is what
      // detects an empty history.
      if (rsData.next() && rsData.getTimestamp("DATA_MAIS_RECENTE") != null) {

        sql.resetSqlBuf();
        sql.appendSql(
            "SELECT CODCARGAHOR FROM TFPFHO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DHALTER = :DHALTER");
        sql.setNamedParameter("CODEMP", CODEMP);
        sql.setNamedParameter("CODFUNC", CODFUNC);
        sql.setNamedParameter("DHALTER", rsData.getTimestamp("DATA_MAIS_RECENTE"));
        rs = sql.executeQuery();

        // If several records share the latest DHALTER, the first one returned by the database
        // supplies the code.
        if (rs.next()) {
          sql.resetSqlBuf();
          sql.appendSql("UPDATE TFPFUN SET CODCARGAHOR = :CODCARGAHOR WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
          sql.setNamedParameter("CODEMP", CODEMP);
          sql.setNamedParameter("CODFUNC", CODFUNC);
          sql.setNamedParameter("CODCARGAHOR", rs.getInt("CODCARGAHOR"));
          sql.executeUpdate();
        }

      } else {

        sql.resetSqlBuf();
        sql.appendSql("UPDATE TFPFUN SET CODCARGAHOR = :CODCARGAHOR WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
        sql.setNamedParameter("CODEMP", CODEMP);
        sql.setNamedParameter("CODFUNC", CODFUNC);
        sql.setNamedParameter("CODCARGAHOR", 0);
        sql.executeUpdate();

      }

    } catch (final Exception e) {
      e.printStackTrace();
      json = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir a carga horária.", e);
      if (context != null) {
        context.setRollbackOnly();
      }
    } finally {
      ctx.setJsonResponse(json);
      // Result sets, then statements, then connection and session are closed in three calls, in
      // that order.
      DBUtils.closeConnections(rs, rsData);
      DBUtils.closeConnections(sql, sqlCarga);
      DBUtils.closeConnections(jdbc, hnd);
    }
  }


  /**
   * Passes the 'funcionarios' array, as a list of objects, to
   * FuncionarioHelper.getFuncionariosAfastados and sends its reply unchanged; no rollback is
   * requested on failure.
   */
  public void getFuncionariosAfastados(final ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();

    try {
      hnd = JapeSession.open();

      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);

      JsonObject requestBody = ctx.getJsonRequestBody();
      List<JsonObject> jsonObjectList = JsonUtils.getJsonObjectList(JsonUtils.getJsonArray(requestBody, "funcionarios"));

      FuncionarioHelper funcionarioHelper = new FuncionarioHelper();
      result = funcionarioHelper.getFuncionariosAfastados(jdbc, jsonObjectList);
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("Não foi possível verificar se o funcionário está afastado. Tente novamente.", e);
      return;
    } finally {
      ctx.setJsonResponse(result);
      jdbc.closeSession();
      JapeSession.close(hnd);
    }
  }


  /**
   * Renders requested reports for one employee as PDFs and returns them zipped as base64. RELATS
   * lists the report codes to look up in TSIRFE; PARAMSRELATS lists the prints to make, each with
   * a code and optional parameters, and may repeat a code. With two or more codes in RELATS the
   * PDFs are also merged into one extra file in the zip.
   */
  public void baixaRelatorios(final ServiceContext ctx) throws Exception {

    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    String retorno = null;
    PDFMergerUtility fileMergeDoc = null;
    File arquivoMergeado = null;
    NativeSql sql = null;
    ResultSet res = null;
    final HashMap<BigDecimal, JsonObject> mapParams = new HashMap<BigDecimal, JsonObject>();

    try {

      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();

      final JsonObject requestBody = ctx.getJsonRequestBody();

      final JsonArray arrayRelats = requestBody.getAsJsonArray("RELATS");
      final JsonArray arrayParamsRelats = requestBody.getAsJsonArray("PARAMSRELATS");

      final String CODEMP = JsonUtils.getString(requestBody, "CODEMP");
      final String CODFUNC = JsonUtils.getString(requestBody, "CODFUNC");

      // Merging is enabled for two or more codes: 0 or 1 code gives false, 2 gives true.
      final boolean mergeiaPDFs = arrayRelats.size() != 0 && arrayRelats.size() != 1;

      sql = new NativeSql(jdbc);

      // one named parameter per requested report code
      final StringBuilder nurfes = new StringBuilder();
      // One placeholder per code lets the codes be bound instead of concatenated. Example: three
      // codes give 'IN (:NURFE0, :NURFE1, :NURFE2)', and the next loop binds NURFE0 to NURFE2, a
      // JSON null code as null.
      for (int i = 0; i < arrayRelats.size(); i++) {
        if (i > 0) {
          nurfes.append(", ");
        }
        nurfes.append(":NURFE").append(i);
      }

      sql.appendSql("SELECT NURFE, DESCRICAO FROM TSIRFE WHERE NURFE IN (" + nurfes + ") ");
      for (int i = 0; i < arrayRelats.size(); i++) {
        final JsonElement codRelat = arrayRelats.get(i);
        sql.setNamedParameter("NURFE" + i, codRelat.isJsonNull() ? null : codRelat.getAsBigDecimal());
      }
      sql.setReuseStatements(true);

      res = sql.executeQuery();

      // With a null parent, new File(null, child) is the relative path 'Relatorios_', so the
      // temporary PDFs go to a folder in the process's working directory.
      final File file = new File((String) null, "Relatorios_");
      file.mkdirs();

      File zipFile = null;

      // The zip goes to FPPASTAPADRAO with the file name appended directly, so the parameter needs
      // its own trailing separator; null, '' or a single space put it in the working directory.
      final String caminhoPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
      if (caminhoPadrao == null || caminhoPadrao.equals("") || caminhoPadrao.equals(" ")) {
        zipFile = new File("Relatorios.zip");
      } else {
        zipFile = new File(caminhoPadrao + "Relatorios.zip");
      }

      final FileOutputStream fos = new FileOutputStream(zipFile);
      final ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos, 16384));

      if (mergeiaPDFs) {
        fileMergeDoc = new PDFMergerUtility();
      }

      while (res.next()) {
        String nomePDF = res.getString("DESCRICAO");
        if (nomePDF == null)
          nomePDF = "";

        // Characters reserved in file names (CR, LF, slashes, ?, %, *, :, |, dot, double quote, <
        // and >) become '_'. Example: 'Ficha 1/2.v' becomes 'Ficha 1_2_v'.
        nomePDF = nomePDF.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");

        final JsonObject jsonMapParams = new JsonObject();
        // impressoes counts how many times this report has been printed in this request; it starts
        // at 0 and drives the name suffix below.
        jsonMapParams.addProperty("impressoes", BigDecimal.ZERO);
        jsonMapParams.addProperty("descricao", nomePDF);

        mapParams.put(res.getBigDecimal("NURFE"), jsonMapParams);
      }

      // Each print looks up the map filled from TSIRFE, so its code is expected among the codes
      // found there.
      for (int i = 0; i <= arrayParamsRelats.size() - 1; i++) {
        final JsonObject relat = arrayParamsRelats.get(i).getAsJsonObject();

        if (relat != null) {

          final BigDecimal nurfe = JsonUtils.getBigDecimal(relat, "relat");
          final JsonObject params = JsonUtils.getJsonObject(relat, "params");

          final JsonObject json = mapParams.get(nurfe);

          String nomePDF = JsonUtils.getString(json, "descricao");
          BigDecimal imp = JsonUtils.getBigDecimal(json, "impressoes");

          // A repeated code gets a numeric suffix so each print has its own file name. Example:
          // the same report three times gives 'Ficha', 'Ficha_1' and 'Ficha_2'.
          if (BigDecimal.ZERO.compareTo(imp) != 0) {
            nomePDF = nomePDF + "_" + JsonUtils.getString(json, "impressoes");
          }

          JsonObject paramsAux = new JsonObject();

          final String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
          if (pastaPadrao == null || pastaPadrao.equals("") || pastaPadrao.equals(" ")) {
            paramsAux.addProperty("SUBREPORT_DIR", "./");
          } else {
            paramsAux.addProperty("SUBREPORT_DIR", pastaPadrao);
          }

          // CODEMP and CODFUNC are passed under four names each, so reports using any of these
          // parameter names receive them; getRelatorioParaRelatorios and downloadRelatorios use
          // the same set.
          paramsAux.addProperty("CODEMP", CODEMP);
          paramsAux.addProperty("PCODEMP", CODEMP);
          paramsAux.addProperty("P_CODEMP", CODEMP);
          paramsAux.addProperty("EMPRESA", CODEMP);
          paramsAux.addProperty("CODFUNC", CODFUNC);
          paramsAux.addProperty("PCODFUNC", CODFUNC);
          paramsAux.addProperty("P_CODFUNC", CODFUNC);
          paramsAux.addProperty("FUNCIONARIO", CODFUNC);

          if (params != null) {

            final Iterator<Map.Entry<String, JsonElement>> paramsIterator = params.entrySet().iterator();

            while (paramsIterator.hasNext()) {
              final Map.Entry<String, JsonElement> entry = paramsIterator.next();
              // Client parameters are added after the defaults, so a client value with the same
              // name replaces the default; toString plus removing quotes turns the JSON string
              // "abc" into abc and keeps numbers as written.
              paramsAux.addProperty(entry.getKey(), entry.getValue().toString().replace("\"", ""));
            }

          }

          RelatoriosHelper.exportaRelJasperParaPDF(paramsAux, nurfe.toString(), file, nomePDF + ".pdf");

          final File auxFile = new File(file.getAbsolutePath() + nomePDF + ".pdf");

          if (mergeiaPDFs) {
            fileMergeDoc = RelatoriosHelper.addFileToMergePDF(fileMergeDoc, auxFile);
          }

          ZipUtils.putZipEntry(zos, auxFile);
          auxFile.delete();

          paramsAux = null;

          // The count is incremented after the PDF is written, so the next print of this code
          // takes the following suffix.
          imp = imp.add(BigDecimal.ONE);
          json.addProperty("impressoes", imp);
          mapParams.put(nurfe, json);

        }
      }

      // After every print is added, the merged file is written and added as one more zip entry.
      if (mergeiaPDFs) {
        final String nomeArquivoUnico = file.getAbsolutePath() + "RELATORIOS_ARQUIVO_UNICO.pdf";
        arquivoMergeado = RelatoriosHelper.salvarArquivoUnicoParaMergePDF(nomeArquivoUnico);
        RelatoriosHelper.setaArquivoEMergeiaPDF(fileMergeDoc, arquivoMergeado, "nomeTeste", file);
        ZipUtils.putZipEntry(zos, arquivoMergeado);
      }
      // Closing the zip stream also flushes and closes the buffered and file streams beneath it,
      // which must happen before the file is read back.
      zos.close();

      final ByteArrayOutputStream bout = new ByteArrayOutputStream();
      final InputStream fin = new FileInputStream(zipFile);

      int b;
      // The zip is read byte by byte into memory and encoded as one base64 string, so the whole
      // archive is held in memory before it is sent.
      while ((b = fin.read()) > -1) {
        bout.write(b);
      }

      fin.close();
      retorno = Base64Impl.encode(bout.toByteArray());

      zipFile.delete();
      // The reply nests {'resultado': 'sucesso', 'file64': base64} under 'retorno'.
      result.addProperty("resultado", "sucesso");
      result.addProperty("file64", retorno);
      result = FolhaReturnObject.createSuccessReturnObject("retorno", result);

    } catch (final Exception e) {
      e.printStackTrace();
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# gerar os relatórios.", e);
    } finally {

      if (res != null) {
        res.close();
        res = null;
      }
      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }

      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);

      ctx.setJsonResponse(result);

    }
  }


  /**
   * Renders one report for one employee with RelatoriosHelper.getPdfRelatorio and returns the
   * helper's string unchanged; incluiRelatorioParaAssinaturaDigital strips a data-URL prefix from
   * the same helper's output. PDIR_MODELO carries the system parameter os.diretorio.modelos, with
   * an empty value passed as null.
   */
  public String getRelatorioParaRelatorios(final String nurfe, final String CODEMP, final String CODFUNC) throws Exception {

    final JsonObject parameters = new JsonObject();
    parameters.addProperty("CODEMP", CODEMP);
    parameters.addProperty("PCODEMP", CODEMP);
    parameters.addProperty("P_CODEMP", CODEMP);
    parameters.addProperty("EMPRESA", CODEMP);
    parameters.addProperty("CODFUNC", CODFUNC);
    parameters.addProperty("PCODFUNC", CODFUNC);
    parameters.addProperty("P_CODFUNC", CODFUNC);
    parameters.addProperty("FUNCIONARIO", CODFUNC);
    parameters.addProperty("PDIR_MODELO", StringUtils.getEmptyAsNull((String) MGECoreParameter.getParameter("os.diretorio.modelos")));

    try {

      // A failure reading FPPASTAPADRAO is printed and the report is rendered without
      // SUBREPORT_DIR rather than aborting.
      final String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
      if (pastaPadrao == null || pastaPadrao.equals("") || pastaPadrao.equals(" ")) {
        parameters.addProperty("SUBREPORT_DIR", "./");
      } else {
        parameters.addProperty("SUBREPORT_DIR", pastaPadrao);
      }

    } catch (final Exception e) {
      e.printStackTrace();
    }

    final String pdf = RelatoriosHelper.getPdfRelatorio(parameters, nurfe);

    return pdf;
  }


  /**
   * Returns the value of the parameter named by docParameter as 'codigo'. A missing docParameter
   * raises PES_E01509, and a parameter whose value is not an Integer fails the cast and produces
   * the error reply.
   */
  public void getCodigoRelatorio(final ServiceContext ctx) throws Exception {

    JsonObject result = new JsonObject();

    try {

      final JsonObject requestBody = ctx.getJsonRequestBody();

      if (!requestBody.has("docParameter")) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01509", new Exception(
            "Parâmetro de Relelatório não informado."));
      }

      final String parametro = JsonUtils.getString(requestBody, "docParameter");

      final Integer codigo = (Integer) FolhaUtils.getParameterByKey(parametro);

      result.addProperty("codigo", codigo);

      result = FolhaReturnObject.createSuccessReturnObject("resultCod", result);

    } catch (final Exception e) {
      e.printStackTrace();
      result = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar parâmetro.", e);
    } finally {
      ctx.setJsonResponse(result);
    }
  }


  /**
   * Download relatorios dos funcionarios correspondentes
   */
  public void downloadRelatorios(ServiceContext ctx) throws MGEModelException {
    JsonObject result = new JsonObject();
    String retorno = null;
    String nomeZip = "relatoriosAdmissionais";
    String nomePDF = "";
    File file = null;

    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonArray funcionarios = requestBody.getAsJsonArray("funcionarios");
      JsonArray relatorios = requestBody.getAsJsonArray("relatorios");

      nomeZip = nomeZip.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");

      // As in baixaRelatorios, a null parent makes this a relative folder in the working
      // directory; the finally block removes it, which File.delete does only when the folder is
      // empty.
      file = new File((String) null, "relatoriosAdmissionais_");
      file.mkdirs();

      File zipFile = null;

      String caminhoPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
      if (caminhoPadrao == null || caminhoPadrao.equals("") || caminhoPadrao.equals(" ")) {
        zipFile = new File("relatoriosAdmissionais.zip");
      } else {
        zipFile = new File(caminhoPadrao + "relatoriosAdmissionais.zip");
      }

      FileOutputStream fos = new FileOutputStream(zipFile);
      ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos, 16384));

      // With no employees nothing is rendered or read back, and file64 is sent as null.
      if (funcionarios.size() > 0) {
        Iterator<JsonElement> iteFuncs = funcionarios.iterator();
        while (iteFuncs.hasNext()) {
          JsonObject funcionario = iteFuncs.next().getAsJsonObject();

          String CODEMP = JsonUtils.getString(funcionario, "CODEMP");
          String CODFUNC = JsonUtils.getString(funcionario, "CODFUNC");
          String NOMEFUNC = JsonUtils.getString(funcionario, "NOMEFUNC");
          JsonObject paramsAux = new JsonObject();
          paramsAux.addProperty("CODEMP", CODEMP);
          paramsAux.addProperty("PCODEMP", CODEMP);
          paramsAux.addProperty("P_CODEMP", CODEMP);
          paramsAux.addProperty("EMPRESA", CODEMP);
          paramsAux.addProperty("CODFUNC", CODFUNC);
          paramsAux.addProperty("PCODFUNC", CODFUNC);
          paramsAux.addProperty("P_CODFUNC", CODFUNC);
          paramsAux.addProperty("FUNCIONARIO", CODFUNC);
          // Unlike baixaRelatorios, PDIR_MODELO is empty and SUBREPORT_DIR is fixed to './'
          // instead of coming from FPPASTAPADRAO.
          paramsAux.addProperty("PDIR_MODELO", "");
          paramsAux.addProperty("SUBREPORT_DIR", "./");

          Iterator<JsonElement> iteRels = relatorios.iterator();
          // Slashes in the employee name are replaced so the name cannot create nested folders;
          // the code is appended to keep employees with the same name apart.
          String nomePasta = (NOMEFUNC.trim() + " - " + CODFUNC).replaceAll("[\\\\/]", "_");
          File funcFolder = new File(file.getAbsolutePath() + "/" + nomePasta + "/");
          funcFolder.mkdirs();

          ArrayList<File> relatoriosGerados = new ArrayList<File>();

          while (iteRels.hasNext()) {
            JsonObject relatorio = iteRels.next().getAsJsonObject();
            String codigoRelatorio = JsonUtils.getString(relatorio, "NURFE");
            String nomeRelatorio = JsonUtils.getString(relatorio, "DESCRICAO");

            nomePDF = nomeRelatorio.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");

            try {
              // The extra true argument is passed only in this call to exportaRelJasperParaPDF;
              // baixaRelatorios uses the four-argument form.
              RelatoriosHelper.exportaRelJasperParaPDF(paramsAux, codigoRelatorio, funcFolder, nomePDF + ".pdf", true);

              File auxFile = new File(funcFolder.getAbsolutePath() + "/" + nomePDF + ".pdf");
              relatoriosGerados.add(auxFile);
            } catch (Exception e) {
              e.printStackTrace();
            }
          }

          // The whole employee folder becomes one zip entry; the generated PDFs and then the
          // folder are deleted right after.
          ZipUtils.putZipEntry(zos, funcFolder);

          Iterator<File> iterator = relatoriosGerados.iterator();
          while (iterator.hasNext()) {
            File auxFile = iterator.next();
            auxFile.delete();
          }

          relatoriosGerados.clear();
          funcFolder.delete();
        }

        zos.close();

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        InputStream fin = new FileInputStream(zipFile);

        int b;
        while ((b = fin.read()) > -1) {
          bout.write(b);
        }

        fin.close();
        retorno = Base64Impl.encode(bout.toByteArray());

        zipFile.delete();
      }

      result.addProperty("resultado", true);
      result.addProperty("file64", retorno);
      result = FolhaReturnObject.createSuccessReturnObject("retorno", result);
    } catch (Exception e) {
      e.printStackTrace();
      result = FolhaReturnObject.createExceptionReturnObject("Não foi possível fazer o download dos relatorios admissionais(s).", e);
      // The error reply is written here and again in finally with the same object.
      if (result != null) {
        ctx.setJsonResponse(result);
      }
    } finally {
      if (file != null)
        file.delete();
      ctx.setJsonResponse(result);
    }
  }


	/**
	 * Saves the client's selected reports as configuration group 18; no reply is written.
	 */
	public void setRelatoriosSelecionados(ServiceContext ctx) throws Exception {
		JsonObject requestBody = ctx.getJsonRequestBody();
		
		JsonArray relatoriosSelecionados = JsonUtils.getJsonArray(requestBody, "relatoriosSelecionados");
		
		JsonObject salvarConfigs = new JsonObject();
		
		salvarConfigs.add("relatoriosSelecionados", relatoriosSelecionados);
		
		FolhaConfigUtils.saveConfiguration(salvarConfigs, 18);
	}

	
	/**
	 * Returns configuration group 18, the group setRelatoriosSelecionados writes.
	 */
	public void getRelatoriosSelecionados(ServiceContext ctx) throws Exception {
		JsonObject relatoriosSelecionados = new JsonObject();
		
		relatoriosSelecionados = FolhaConfigUtils.getLoggedConfigurations(18);
		
		ctx.setJsonResponse(relatoriosSelecionados);
	}

	
	/**
	 * Tells whether EVTFILA holds an S-2206 event with SITUACAO 'F' for the key 'codEmp:codFunc'
	 * in the month of dtRef. dtRef is moved to the first day of its month before the lookup, so
	 * any day of a month finds the same events.
	 */
	public void existeEvento2206(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			hnd = JapeSession.open();
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc =  dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			String codFunc = JsonUtils.getString(requestBody, "codFunc");
			Timestamp dtRef = JsonUtils.getTimestamp(requestBody, "dtRef");
			Timestamp referencia = TimeUtils.getMonthStart(dtRef);
			String chave = codEmp + ":" + codFunc;
			
			boolean existeEvento2206 = false;
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SEQEVENTO FROM EVTFILA WHERE TIPOEVENTO = 'S-2206' AND SITUACAO = 'F' AND CHAVE = :CHAVE AND REFERENCIA = :DTREF");
			sql.setNamedParameter("DTREF", referencia);
			sql.setNamedParameter("CHAVE", chave);
			rs = sql.executeQuery();
			
			if (rs.next()) {
				existeEvento2206 = true;
			}
			
			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("existeEvento2206", existeEvento2206);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar informações do Evento 2206", e);
			
			if (context != null)
				context.setRollbackOnly();
			
			e.printStackTrace();
			// The exception is rethrown after the error object is built; finally still writes that
			// object before the exception leaves the method.
			throw e;
		} finally {
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(result);

			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	
	/**
	 * Reports whether registration numbers are generated automatically for the company: any
	 * GERAMATRICULA value other than the manual-generation value from FuncionariosHelper counts as
	 * automatic. The reply is a plain object with 'isMatriculaAutomatica', without a success
	 * wrapper.
	 */
	public void isMatriculaAutomatica(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			String geraMatricula = StringUtils.getNullAsEmpty((String) FolhaUtils.getSingleInfoEmpFun(jdbc, codEmp, "GERAMATRICULA"));
			
			boolean isMatriculaAutomatica = !FuncionariosHelper.TipoGeracaoMatriculaEmpresa.GERACAO_MANUAL.toValue().equals(geraMatricula);
			
			result.addProperty("isMatriculaAutomatica", isMatriculaAutomatica);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os dados da geração de matrícula.", e);
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	
	/**
	 * Resolves the country of a birth city through its state (TSICID to TSIUFS to TSIPAI) and
	 * returns it as CODPAISNAC; for an unknown city the object stays empty, and if several rows
	 * came back the last would win.
	 */
	public void getPaisNascimentoFunc(ServiceContext ctx) throws Exception{
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		JsonObject response = null;
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal cidNasc = JsonUtils.getBigDecimal(requestBody, "CIDNASC");
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT PAI.CODPAIS ");
			sql.appendSql("FROM TSICID CID ");
			sql.appendSql("INNER JOIN TSIUFS UFS ON UFS.CODUF=CID.UF ");
			sql.appendSql("INNER JOIN TSIPAI PAI ON PAI.CODPAIS=UFS.CODPAIS ");
			sql.appendSql("WHERE CID.CODCID=:CIDNASC ");
						
			sql.setNamedParameter("CIDNASC", cidNasc);
			
			rs = sql.executeQuery();
			
			while (rs.next()) {
				result.addProperty("CODPAISNAC", rs.getBigDecimal("CODPAIS"));
			}
			response = FolhaReturnObject.createSuccessReturnObject("paisNascimento", result);
			
		}catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar país de nascimento do funcionário.", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(response);
			
			DBUtils.closeConnections(rs, sql, jdbc, hnd);
		}
		
	}

	
	
	/**
	 * Returns the company's city from TSIEMP.CODCID as CODCIDTRAB, using NativeSql's static
	 * single-value lookup with a positional parameter; no session is opened here.
	 */
	public void getLocalTrabalhoFunc(ServiceContext ctx) throws Exception{	
		JsonObject result = new JsonObject();
		JsonObject response = null;
		try {
						
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			
			result.addProperty("CODCIDTRAB", NativeSql.getBigDecimal("CODCID","TSIEMP", " CODEMP = ? ", new Object[]{codEmp}));
			
			response = FolhaReturnObject.createSuccessReturnObject("localDeTrabalho", result);
			
		}catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar local de trabalho do funcionário.", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(response);
		}
		
	}

	
	/**
	 * Returns the employee's reinstatement data from TFPFRE with the FGTS absence description. The
	 * INNER JOIN drops rows whose AFASTFGTS has no TFPAFA entry, and when several rows match each
	 * overwrites the previous, so the last one is sent.
	 */
	public void getInfoReintegracao(ServiceContext ctx) throws Exception{
		JapeSession.SessionHandle hnd = null;
		NativeSql sql = null;
		ResultSet rs = null;
		JdbcWrapper jdbc = null;
		
		JsonObject result = new JsonObject();
		JsonObject response = null;
		try {
			
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			BigDecimal codFunc =  JsonUtils.getBigDecimal(requestBody, "CODFUNC");
						
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT FRE.CODREINT, FRE.DTRETORNO, FRE.DTDEM, FRE.DTREFERENCIA, ");
			sql.appendSql("FRE.AFASTFGTS, AFA.DESCRAFAST, FRE.TIPFOLHA, FRE.SALLIQ, FRE.SALBRUTO ");
			sql.appendSql("FROM TFPFRE FRE ");
			sql.appendSql("INNER JOIN TFPAFA AFA ON AFA.CODAFAST=FRE.AFASTFGTS ");
			sql.appendSql("WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC ");
						
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			rs = sql.executeQuery();
			
			
			while (rs.next()) {
				result.addProperty("CODREINT", rs.getBigDecimal("CODREINT"));
				result.addProperty("DTRETORNO", formatDate(rs.getDate("DTRETORNO")));
				result.addProperty("DTDEM", formatDate(rs.getDate("DTDEM")));
				result.addProperty("DTREFERENCIA", formatDate(rs.getDate("DTREFERENCIA")));
				result.addProperty("AFASTFGTS", rs.getString("AFASTFGTS")+ " - " +rs.getString("DESCRAFAST"));
				result.addProperty("TIPFOLHA", rs.getString("TIPFOLHA"));
				// String.format uses the default locale, so the decimal separator may be a comma,
				// and a null value prints as 'null'. Example: 1500 gives '1500.00' or '1500,00'.
				result.addProperty("SALLIQ", String.format("%.2f",rs.getBigDecimal("SALLIQ")));
				result.addProperty("SALBRUTO", String.format("%.2f",rs.getBigDecimal("SALBRUTO")));
				
			}
			
			response = FolhaReturnObject.createSuccessReturnObject("infoReintegracao", result);
			
		}catch (Exception e) {
			response = FolhaReturnObject.createExceptionReturnObject("Falha ao recuperar informações do Ambiente de Trabalho", e);
			
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(response);
			
			JapeSession.close(hnd);
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
			
		}
		
	}

	/**
	 * Called by the EJB container; the stored context is what the catch blocks use to mark the
	 * transaction rollback-only.
	 */
	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;	
	}


	/**
	 * First updates the employee's e-Social columns from the request through
	 * FuncionariosRepository, then asks FuncionarioHelper to generate the e-Social event. On
	 * success the reply is the empty object.
	 */
	public void doGeraESocialFuncionario(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JsonObject resultJson = new JsonObject();
		JdbcWrapper jdbc= null;
		
		FuncionariosRepository repository = new FuncionariosRepository();
		FuncionarioHelper helper = new FuncionarioHelper();
		
		try {			
			hnd = JapeSession.open();
			JsonObject requestBody = ctx.getJsonRequestBody();	
			
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject funcionario = JsonUtils.getJsonObject(requestBody, "funcionario");
			
			BigDecimal CODEMP = JsonUtils.getBigDecimal(funcionario, "CODEMP");
			BigDecimal CODFUNC = JsonUtils.getBigDecimal(funcionario, "CODFUNC");
			
			//atualiza informações de eSocial do funcionário
			repository.updateInfoEsocial(requestBody, jdbc, CODEMP, CODFUNC);			
			
			helper.gerarEsocial(requestBody, true);
			
		}catch (Exception e) {
			resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# gerar evento esocial para o funcionário.", e);
			
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(resultJson);
			JapeSession.close(hnd);
			jdbc.closeSession();
		}

	}


	/**
	 * Counts EVTFILA events of one type for the employee key and reference: EVENTO '1' selects
	 * S-2205 and '2' selects S-2206. DTALTER arrives as day/month/year text and is parsed into a
	 * Timestamp. primeiroEventoNaReferencia is true when the count is above zero, that is when at
	 * least one such event is already queued.
	 */
	public void getPrimeiroEventoNaReferencia(ServiceContext ctx) throws Exception{
		NativeSql sql = null;
		ResultSet rs = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();

        try {	

        	hnd = JapeSession.open();
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);


        	JsonObject requestBody = ctx.getJsonRequestBody();
        	BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
        	BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
        	String dtAlter = JsonUtils.getString(requestBody, "DTALTER");
        	String evento = JsonUtils.getString(requestBody, "EVENTO");
        	Integer totalEventosNaReferencia =  null;
        	sql = new NativeSql(jdbc);
    		sql.appendSql("SELECT count(*) as TOTAL from EVTFILA WHERE ");

    		if(evento.equals("1")){
    			sql.appendSql(" TIPOEVENTO IN('S-2205') ");
    		}
    		if(evento.equals("2")){
    			sql.appendSql(" TIPOEVENTO IN('S-2206') ");
    		}
    		sql.appendSql(" AND CHAVE = :CHAVE and REFERENCIA = :REFERENCIA");

    		sql.setNamedParameter("REFERENCIA", new Timestamp(new SimpleDateFormat("dd/MM/yyyy").parse(dtAlter).getTime()));
    		// A char appended to a String is concatenated as text, so company 1 and employee 25
    		// give CHAVE '1:25'.
    		sql.setNamedParameter("CHAVE",  codEmp.toString() + ':' + codFunc.toString());
			rs = sql.executeQuery();

			if(rs.next()) {
				totalEventosNaReferencia = rs.getInt("TOTAL");
			}

			// The statement is released early and the variable cleared, so finally does not
			// release it a second time.
			NativeSql.releaseResources(sql);
			sql = null;

			JsonObject result = new JsonObject();

			result.addProperty("primeiroEventoNaReferencia", (totalEventosNaReferencia > 0));

			response = FolhaReturnObject.createSuccessReturnObject("result", result);

        }catch (Exception e) {
			e.printStackTrace();
			response = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# verificar evento na referencia.", e);

			if (context != null) {
				context.setRollbackOnly();
			}
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}

			jdbc.closeSession();
			JapeSession.close(hnd);
			ctx.setJsonResponse(response);
		}
	}

	/**
	 * Checks whether the employee has payroll sheets for the reference DTALTER, using the shared
	 * query in sql/queProcuraFolhaFuncionario.sql; possuiFolhas is true when its FOLHAS column is
	 * above zero. This method does not call JdbcWrapperFolha.openSession before querying.
	 */
	public void getExisteFolhasFuncionario (ServiceContext ctx) throws Exception{
		NativeSql sql = null;
		ResultSet rs = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();

        try {
			hnd = JapeSession.open();
        	EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
        	JsonObject requestBody = ctx.getJsonRequestBody();
        	BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
        	Timestamp dtAlter = JsonUtils.getTimestamp(requestBody, "DTALTER");
            int totalFolhasNaReferencia = 0;

			sql = new NativeSql(jdbc);
    		sql.loadSql(BibliotecaFolha.class, "sql/queProcuraFolhaFuncionario.sql");

    		StringUtils.replaceString("/*${FUNCIONARIO}*/", "AND CODFUNC = :CODFUNC", sql.getSqlBuf());

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC",  codFunc);
			sql.setNamedParameter("REFERENCIA", dtAlter);
			rs = sql.executeQuery();
			if(rs.next()) {
				totalFolhasNaReferencia = rs.getInt("FOLHAS");
			}

			JsonObject result = new JsonObject();

			result.addProperty("possuiFolhas", (totalFolhasNaReferencia > 0));

			response = FolhaReturnObject.createSuccessReturnObject("result", result);
        }catch (Exception e) {
			e.printStackTrace();
			response = FolhaReturnObject.createExceptionReturnObject("#No foi possvel# verificar evento na referencia.", e);
		}finally {

			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(response);
		}
	}

}

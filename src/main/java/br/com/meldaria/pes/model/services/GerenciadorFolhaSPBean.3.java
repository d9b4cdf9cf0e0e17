package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.ProventosDescontosGerenciador;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Session bean serving payroll screens. It assembles filtered employee listings with their
 * earnings and deduction totals.
 */
public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {
	
private static HashMap<String, String> mapTipoFolhas = new HashMap<String, String>();	
	
	/**
	 * Lists the employees of a company and reference for one payroll type. Optional filters are
	 * department, department list, employee, sequence, vinculo, bank and receipt type. Each
	 * selected filter replaces a "--" marker in the SQL and binds its values as named parameters.
	 * Each row gets proventos and descontos totals from ProventosDescontosGerenciador.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject funcionarios = new JsonObject();
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			StringBuilder strBuilder = new StringBuilder();
			List<String> codDepValues = new ArrayList<String>();
			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
			JsonArray departamentos = JsonUtils.getJsonArray(requestBody, "departamentos");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dataRef");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			String teste = JsonUtils.getString(requestBody, "tabelateste");
			BigDecimal codDepto = JsonUtils.getBigDecimal(requestBody, "codDep");
			BigDecimal seqFol = JsonUtils.getBigDecimal(requestBody, "seqFol");
			JsonArray vinculo = JsonUtils.getJsonArray(requestBody, "vinculo");
			boolean query = Boolean.parseBoolean(JsonUtils.getString(requestBody, "query"));
			String vinculos = "";

			if (teste == null)
				teste = "N";

			boolean isResumoFolhaPopUp = false;
			if (departamentos != null && departamentos.size() > 0) {
				isResumoFolhaPopUp = true;

				for (JsonElement el : departamentos) {
					JsonObject departamento = (JsonObject) el;

					if (!"".equals(strBuilder.toString().trim())) {
						strBuilder.append(",");
					}

					// Placeholder names are numbered by the list size before the add, so name i
					// lines up with the DEPTORESUMO i binding made later. For example, three
					// departments give ":DEPTORESUMO0,:DEPTORESUMO1,:DEPTORESUMO2".
					strBuilder.append(":DEPTORESUMO").append(codDepValues.size());
					codDepValues.add(JsonUtils.getString(departamento, "coddep"));
				}
			}

			String codDeps = strBuilder.toString();

			// Codes longer than one character are translated through mapTipoFolhas. Any code with
			// no entry in the map becomes null here.
			if (tipoFolha.length() > 1) {
				tipoFolha = mapTipoFolhas.get(tipoFolha);
			}

			// Both the single-letter codes and the full names are accepted, so the check holds
			// whether or not the translation above happened.
			boolean isSuplementar = ("M".equals(tipoFolha) || "Suplementar".equals(tipoFolha) || "T".equals(tipoFolha)
					|| "Autonomo".equals(tipoFolha));
			boolean isIntermitente = "I".equals(tipoFolha) || "Intermitente".equals(tipoFolha);

			if (vinculo != null && vinculo.size() > 0) {
				vinculo = JsonUtils.getJsonArray(requestBody, "vinculo");

				for (int i = 0; i < vinculo.size(); i++) {
					vinculos += ":VINCULO" + i;

					if (i != vinculo.size() - 1)
						vinculos += ",";
				}

				if (!"".equals(vinculos)) {
					vinculos = vinculos.replaceAll("\"", "");
				}
			}

			JsonArray banco = null;
			String bancos = "";
			if (JsonUtils.getJsonArray(requestBody, "banco") != null
					&& JsonUtils.getJsonArray(requestBody, "banco").size() > 0) {
				banco = JsonUtils.getJsonArray(requestBody, "banco");

				for (int i = 0; i < banco.size(); i++) {
					bancos += ":BANCO" + i;

					if (i != banco.size() - 1)
						bancos += ",";
				}

				if (!"".equals(bancos)) {
					bancos = bancos.replaceAll("\"", "");
				}
			}

			JsonArray tipoReceb = null;
			String tipoRecebs = "";
			if (JsonUtils.getJsonArray(requestBody, "tipoReceb") != null
					&& JsonUtils.getJsonArray(requestBody, "tipoReceb").size() > 0) {
				tipoReceb = JsonUtils.getJsonArray(requestBody, "tipoReceb");

				for (int i = 0; i < tipoReceb.size(); i++) {
					tipoRecebs += ":TIPRECEB" + i;

					if (i != tipoReceb.size() - 1)
						tipoRecebs += ",";
				}

				if (!"".equals(tipoRecebs)) {
					tipoRecebs = tipoRecebs.replaceAll("\"", "'");
				}
			}

			boolean suplementarOuIntermitente = isSuplementar || isIntermitente;
			ProventosDescontosGerenciador pdg = new ProventosDescontosGerenciador(jdbc, codEmp, referencia, tipoFolha,
					suplementarOuIntermitente, "S".equals(teste));

			// Proventos and descontos are loaded once here. The row loop below only looks them up
			// per employee through getData.
			pdg.buildData();

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			String sqlStr = "";

			// The SQL resources hold "--" markers that are replaced by the filters that apply
			if (!isSuplementar && !isIntermitente) {
				sqlStr = NativeSql.loadSQLFromResource(br.com.meldaria.pes.model.folha.BibliotecaFolha.class,
						"sql/queFolhasFuncionarios.sql");
				if ("S".equals(teste)) {
					sqlStr = sqlStr.replace("--TABELA", "FROM TFPBASTESTE RESUMO ");
				} else {
					sqlStr = sqlStr.replace("--TABELA", "FROM TFPBAS RESUMO ");
				}
				// RECALCULA is only selected when query is true. Reading it at the end of the row
				// loop is guarded by the same flag, since the column is absent otherwise.
				if (query)
					sqlStr = sqlStr.replace("--RECALCULA", ",RESUMO.RECALCULA");
				sqlProvider.setNamedParameter("TIPFOLHA", tipoFolha);
			} else {
				sqlStr = NativeSql.loadSQLFromResource(br.com.meldaria.pes.model.folha.BibliotecaFolha.class,
						"sql/queFolhaFuncionariosSuplementar.sql");
				if (seqFol != null) {
					// The sequence filter is optional. Without seqFol, every sequence of the
					// supplementary payroll for the reference is returned.
					sqlStr = sqlStr.replace("--SEQUENCIA", "AND RESUMO.SEQFOLHA = :SEQFOLHA");
					sqlProvider.setNamedParameter("SEQFOLHA", seqFol);
				}
				if (isIntermitente) {
					// The intermittent and supplementary queries share one resource. The same
					// CODCATEGESOCIAL test is applied in opposite directions, so each query keeps
					// only its own employees.
					sqlStr = sqlStr.replace("--INTERMITENTE", "AND FUNC.CODCATEGESOCIAL = 111");
				} else {
					sqlStr = sqlStr.replace("--INTERMITENTE", "AND FUNC.CODCATEGESOCIAL <> 111");
				}
			}

			if (codFunc != null) {
				sqlStr = sqlStr.replace("--FUNCIONARIO", "AND RESUMO.CODFUNC = :CODFUNC");
			}
			// CODFUNC is bound even when null. The placeholder only reaches the SQL when the
			// "--FUNCIONARIO" marker was replaced above.
			sqlProvider.setNamedParameter("CODFUNC", codFunc);

			if (isResumoFolhaPopUp) {
				sqlStr = sqlStr.replace("--DEPTORESUMO", "AND FUNC.CODDEP IN (" + codDeps + ")");
				for (int i = 0; i < codDepValues.size(); i++) {
					sqlProvider.setNamedParameter("DEPTORESUMO" + i, codDepValues.get(i));
				}
			}

			if (codDepto != null) {
				sqlStr = sqlStr.replace("--DEPARTAMENTO", "AND FUNC.CODDEP = :CODDEP");
			}
			// As with CODFUNC, CODDEP is always bound, but it is only referenced when a department
			// code was sent.
			sqlProvider.setNamedParameter("CODDEP", codDepto);

			if (vinculo != null && vinculo.size() > 0 && !"".equals(vinculos)) {
				sqlStr = sqlStr.replace("--VINCULO", "AND FUNC.VINCULO IN ( " + vinculos + " )");
				for (int i = 0; i < vinculo.size(); i++) {
					// toString on a JSON string keeps its quotes, so they are stripped to bind the
					// bare value. A JSON null element is bound as a SQL null.
					String valor = vinculo.get(i).isJsonNull() ? null : vinculo.get(i).toString().replaceAll("\"", "");
					sqlProvider.setNamedParameter("VINCULO" + i, valor);
				}
			}

			if (banco != null && banco.size() > 0 && !"".equals(bancos)) {
				sqlStr = sqlStr.replace("--BANCOS", "AND FUNC.CODBCO IN ( " + bancos + " )");
				for (int i = 0; i < banco.size(); i++) {
					String valor = banco.get(i).isJsonNull() ? null : banco.get(i).toString().replaceAll("\"", "");
					sqlProvider.setNamedParameter("BANCO" + i, valor);
				}
			}

			if (tipoReceb != null && tipoReceb.size() > 0 && !"".equals(tipoRecebs)) {
				sqlStr = sqlStr.replace("--TIPRECEB", "AND FUNC.TIPRECEB IN ( " + tipoRecebs + " )");
				for (int i = 0; i < tipoReceb.size(); i++) {
					String valor = tipoReceb.get(i).isJsonNull() ? null
							: tipoReceb.get(i).toString().replaceAll("\"", "");
					sqlProvider.setNamedParameter("TIPRECEB" + i, valor);
				}
			}

			sqlProvider.setSqlStatement(sqlStr);

			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("REFERENCIA", referencia);

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject resultJson = new JsonObject();

				resultJson.addProperty("codEmp", res.getBigDecimal("CODEMP"));
				resultJson.addProperty("codFunc", res.getBigDecimal("CODFUNC"));
				resultJson.addProperty("nomeFunc", res.getString("NOMEFUNC"));
				resultJson.addProperty("codDep", res.getString("CODDEP"));
				resultJson.addProperty("matricula", res.getString("MATRICULA"));
				resultJson.addProperty("sexo", res.getString("SEXO"));
				resultJson.addProperty("diasTrab", res.getBigDecimal("DIASTRAB"));
				resultJson.addProperty("cargo", AnalyticUtils.upperCaseFirsts(res.getString("DESCRCARGO"))); 
				resultJson.addProperty("vinculo", res.getString("VINCULO"));

				// Intermittent rows are always reported as "I", whatever the TIPFOLHA column
				// holds.
				if (isIntermitente) {
					resultJson.addProperty("tipoFolhaFunc", "I");
				} else {
					resultJson.addProperty("tipoFolhaFunc", res.getString("TIPFOLHA"));
				}

				Timestamp dataPgto = res.getTimestamp("DTPAGAMENTO");

				// A missing payment date is sent as an empty string instead of null.
				resultJson.addProperty("dtPagamento",
						(dataPgto != null ? new SimpleDateFormat("dd/MM/yyyy").format(dataPgto)
								: ""));

				resultJson.addProperty("dtAdm", res.getString("DTADM"));
				resultJson.addProperty("salBase", res.getBigDecimal("SALBASE"));
				resultJson.addProperty("salBruto", res.getBigDecimal("SALBRUTO"));
				resultJson.addProperty("salLiq", res.getBigDecimal("SALLIQ"));
				resultJson.addProperty("email", res.getString("EMAIL"));
				resultJson.addProperty("status", res.getBigDecimal("STATUS"));

				resultJson.addProperty("digitado", res.getString("DIGITADO"));

				resultJson.addProperty("dtalter", res.getString("DTALTER"));

				resultJson.addProperty("nomeUsu", res.getString("NOMEUSU"));

				resultJson.addProperty("avisosArquivados", res.getString("AVISOARQUIVADO"));

				if (query) {
					resultJson.addProperty("recalcula", res.getString("RECALCULA"));
				}

				// validado is true only for the exact value "S". Null or any other value gives
				// false.
				resultJson.addProperty("validado", ("S".equals(res.getString("VALIDADO"))));

				BigDecimal proventos = BigDecimal.ZERO;
				BigDecimal descontos = BigDecimal.ZERO;

				BigDecimal func = res.getBigDecimal("CODFUNC");

				if (!isSuplementar && !isIntermitente) {
					proventos = pdg.getData(func, "P");
					descontos = pdg.getData(func, "D");
					// -1 marks a row from the regular payroll, which has no sequence.
					// Supplementary and intermittent rows carry their own SEQFOLHA and are summed
					// per sequence.
					resultJson.addProperty("seqFolha", -1);
				} else {
					BigDecimal seqFolha = res.getBigDecimal("SEQFOLHA");
					proventos = pdg.getData(func, seqFolha, "P");
					descontos = pdg.getData(func, seqFolha, "D");
					resultJson.addProperty("seqFolha", res.getInt("SEQFOLHA"));
				}

				resultJson.addProperty("provento", proventos);
				resultJson.addProperty("desconto", descontos);

				result.add(resultJson);
			}

			funcionarios = FolhaReturnObject.createSuccessReturnObject("funcionarios", result, sqlProvider);
		} catch (Exception e) {
			funcionarios = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários.", e);
			// On failure the transaction is marked for rollback when an EJB context exists. The
			// error object is still sent by the finally block.
			if (context != null)
				context.setRollbackOnly();
		} finally {
			// The response is set in finally, so the caller always gets either the success or the
			// error object. Connections are released after that, even if the query failed.
			ctx.setJsonResponse(funcionarios);
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
	}
}

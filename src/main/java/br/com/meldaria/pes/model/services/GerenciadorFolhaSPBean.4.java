package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.domain.pisfolha.DepPisFolha;
import br.com.meldaria.pes.model.folha.domain.pisfolha.EmpPisFolha;
import br.com.meldaria.pes.model.folha.domain.pisfolha.FuncPisFolha;
import br.com.meldaria.pes.model.folha.domain.pisfolha.GeralPisFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.guias.GuiaParams;
import br.com.meldaria.pes.model.folha.guias.ProcessadorGuiaGPS;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import javax.ejb.SessionBean;

public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {

	// Nome do tipo de folha recebido na requisição -> código de TIPFOLHA.
	private static HashMap<String, String> mapTipoFolhas = new HashMap<>();

	public void getResumoFolha(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sqlBas = null;
		NativeSql sqlFol = null;
		NativeSql sqlBsu = null;
		NativeSql sqlFsu = null;
		ResultSet resultBas = null;
		ResultSet resultFol = null;
		ResultSet resultBsu = null;
		ResultSet resultFsu = null;

		final int PROVENTOS = 1;

		final int DESCONTOS = -1;

		final int BASE = 0;

		final int BASE_CALCULO = 20;

		final int VALOR_A_PAGAR = 114;

		JsonObject tfpfol = new JsonObject();
		JsonObject resumoTotalFolha = new JsonObject();

		SimpleDateFormat sdfHH = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			JsonArray resBas = new JsonArray();
			JsonArray resFolProv = new JsonArray();
			JsonArray resFolDesc = new JsonArray();
			JsonArray resFolBase = new JsonArray();
			JsonArray resFolDem = new JsonArray();
			JsonArray totalizadores = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			boolean isSuplementar = false;
			boolean isIntermitente = false;
			String codEmp = JsonUtils.getString(requestBody, "codEmp");
			JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
			int agrupaPor = JsonUtils.getInt(requestBody, "agrupaPor");
			BigDecimal seqFolha = JsonUtils.getBigDecimal(requestBody, "SEQFOLHA");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dataRef");
			JsonArray departamentos = new JsonArray();
			JsonArray tomadores = new JsonArray();
			String codFuncs = this.filtraFuncsResumo(funcs, requestBody, codEmp, referencia);
			BigDecimal codDepto = null;
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
				JsonObject dptoObj = new JsonObject();
				dptoObj.addProperty("CODDEP", codDepto);
				departamentos.add(dptoObj);
			}
			BigDecimal codParc = JsonUtils.getBigDecimal(requestBody, "CODPARC");
			if (codParc != null) {
				JsonObject tomadorObj = new JsonObject();
				tomadorObj.addProperty("CODPARC", codParc);
				tomadores.add(tomadorObj);
			}
			String tiposFolhaString = "";
			ArrayList<String> tiposFolha = new ArrayList<String>();
			if (requestBody.get("tipoFolha").isJsonArray()) {
				Iterator<JsonElement> iterator = requestBody.get("tipoFolha").getAsJsonArray().iterator();
				boolean first = true;
				while (iterator.hasNext()) {
					String tipFol = iterator.next().getAsString();
					if (!first)
						tiposFolhaString += ",";
					tiposFolhaString += "'" + tipFol.replace("'", "''") + "'";
					tiposFolha.add(tipFol);
					first = false;
				}
			} else {
				tiposFolha.add(GerenciadorFolhaSPBean.mapTipoFolhas.get(JsonUtils.getString(requestBody, "tipoFolha")));
				tiposFolhaString = "'" + mapTipoFolhas.get(JsonUtils.getString(requestBody, "tipoFolha")) + "'";
				if (JsonUtils.getString(requestBody, "tipoFolha").equals("Suplementar")
						|| JsonUtils.getString(requestBody, "tipoFolha").equals("Intermitente")) {
					isSuplementar = true;
					isIntermitente = JsonUtils.getString(requestBody, "tipoFolha").equals("Intermitente") ? true : false;
				}
			}
			if (isSuplementar) {
				sqlBsu = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queResumoFolhaSuplementar.sql");
				sqlBsu.setNamedParameter("CODEMP", codEmp);
				sqlBsu.setNamedParameter("REFERENCIA", referencia);
				if (codDepto != null) {
					sqlBsu.replaceSQLComment("DEPARTAMENTO", " AND CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
					sqlBsu.setNamedParameter("CODDEP", codDepto);
				}
				if (codFuncs.length() > 0) {
					sqlBsu.replaceSQLComment("FUNCIONARIOS", this.buildCodFuncsCondition(codFuncs, null));
				}
				if (seqFolha != null) {
					sqlBsu.replaceSQLComment("SEQFOLHA", " AND SEQFOLHA = :SEQFOLHA ");
					sqlBsu.setNamedParameter("SEQFOLHA", seqFolha);
				}
				sqlFsu = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queResumoFolhaSuplementarEvts.sql");
				sqlFsu.setNamedParameter("CODEMP", codEmp);
				sqlFsu.setNamedParameter("REFERENCIA", referencia);
				if (codDepto != null) {
					StringBuilder builder = new StringBuilder();
					builder.append(" AND R.CODFUNC IN (");
					builder.append("SELECT FUN.CODFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODDEP = :CODDEP AND (SELECT COUNT(*) FROM TFPHFU WHERE CODEMP = :CODEMP AND CODFUNC = FUN.CODFUNC AND REFERENCIA = :REFERENCIA) = 0");
					builder.append("UNION ALL SELECT CODFUNC FROM TFPHFU WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND CODDEP = :CODDEP) ");
					sqlFsu.replaceSQLComment("DEPARTAMENTO", builder.toString());
					sqlFsu.setNamedParameter("CODDEP", codDepto);
				}
				if (codFuncs.length() > 0) {
					sqlFsu.replaceSQLComment("FUNCIONARIOS", this.buildCodFuncsCondition(codFuncs, "R"));
				}
				if (seqFolha != null) {
					sqlFsu.replaceSQLComment("SEQFOLHA", " AND R.SEQFOLHA = :SEQFOLHA ");
					sqlFsu.setNamedParameter("SEQFOLHA", seqFolha);
				}
				if (isIntermitente) {
					sqlBsu.replaceSQLComment("INTERMITENTE", "AND CODCONV IS NOT NULL");
					sqlFsu.replaceSQLComment("INTERMITENTE", "AND R.CODFUNC IN(SELECT CODFUNC FROM TFPBSU WHERE CODCONV IS NOT NULL AND CODEMP=:CODEMP AND REFERENCIA=:REFERENCIA)");
				}
				resultBsu = sqlBsu.executeQuery();
				resultFsu = sqlFsu.executeQuery();
				if (resultBsu.next()) {
					JsonObject resultJson = new JsonObject();
					resultJson.addProperty("totalFunc", resultBsu.getDouble("TOTALFUNCIONARIOS"));
					resultJson.addProperty("diasTrab", resultBsu.getString("DIASTRABALHADOS"));
					resultJson.addProperty("totalBase", resultBsu.getBigDecimal("TOTALSALBASE"));
					resultJson.addProperty("totalBruto", resultBsu.getBigDecimal("TOTALSALBRUTO"));
					resultJson.addProperty("totalLiq", resultBsu.getBigDecimal("TOTALSALLIQ"));
					resultJson.addProperty("descontos", resultBsu.getBigDecimal("TOTALSALBRUTO").subtract(resultBsu.getBigDecimal("TOTALSALLIQ")));
					resBas.add(resultJson);
				}
				JsonObject resultJson;
				while (resultFsu.next()) {
					resultJson = new JsonObject();
					resultJson.addProperty("CODEVENTO", resultFsu.getInt("CODEVENTO"));
					resultJson.addProperty("DESCRICAOEVENTO", AnalyticUtils.upperCaseFirsts(resultFsu.getString("DESCRICAOEVENTO")));
					resultJson.addProperty("TOTALINDICE", resultFsu.getBigDecimal("TOTALINDICE"));
					resultJson.addProperty("UNIDADE", resultFsu.getString("UNIDADE"));
					resultJson.addProperty("TOTALEVENTO", resultFsu.getBigDecimal("TOTALEVENTO"));
					resultJson.addProperty("IMPHOLLERIT", resultFsu.getString("IMPHOLLERIT"));
					if (resultFsu.getInt("TIPOEVENTO") == PROVENTOS && resultFsu.getString("BASELIQUIDO").equals("S")) {
						resFolProv.add(resultJson);
					} else if (resultFsu.getInt("TIPOEVENTO") == DESCONTOS && resultFsu.getString("BASELIQUIDO").equals("S")) {
						resFolDesc.add(resultJson);
					} else if (resultFsu.getInt("TIPOEVENTO") == BASE && resultFsu.getString("BASELIQUIDO").equals("N") && resultFsu.getString("ACUMULADOR").equals("S")) {
						resFolBase.add(resultJson);
					} else if (resultFsu.getInt("TIPOEVENTO") == PROVENTOS && resultFsu.getString("BASELIQUIDO").equals("N")) {
						resultJson.addProperty("TIPOEVENTO", "Provento");
						resFolDem.add(resultJson);
					} else if (resultFsu.getInt("TIPOEVENTO") == DESCONTOS && resultFsu.getString("BASELIQUIDO").equals("N")) {
						resultJson.addProperty("TIPOEVENTO", "Desconto");
						resFolDem.add(resultJson);
					} else if (resultFsu.getInt("TIPOEVENTO") == BASE && resultFsu.getString("ACUMULADOR").equals("N") && resultFsu.getString("BASELIQUIDO").equals("N")) {
						resultJson.addProperty("TIPOEVENTO", "Base");
						resFolDem.add(resultJson);
					}
					int identificacao = resultFsu.getInt("IDENTIFICACAO");
					if (identificacao == BASE_CALCULO || identificacao == VALOR_A_PAGAR) {
						resultJson = new JsonObject();
						String ehEmpresaContrib = resultFsu.getString("ISEMPRESACONTRIBUINTE");
						if (ehEmpresaContrib != null && "S".equalsIgnoreCase(ehEmpresaContrib)) {
							resultJson.addProperty("PERCPISFOLHA", resultFsu.getFloat("PERCPISFOLHA"));
						}
						resultJson.addProperty("IDENTIFICACAO", identificacao);
						resultJson.addProperty("DESCRICAOEVENTO", AnalyticUtils.upperCaseFirsts(resultFsu.getString("DESCRICAOEVENTO")));
						switch (identificacao) {
						case BASE_CALCULO:
							resultJson.addProperty("BASECALCULO", resultFsu.getBigDecimal("BASECALCULO"));
							break;
						case VALOR_A_PAGAR:
							resultJson.addProperty("VALORAPAGAR", resultFsu.getBigDecimal("VALORAPAGAR"));
							break;
						}
						totalizadores.add(resultJson);
					}
				}
				tfpfol.add("proventos", resFolProv);
				tfpfol.add("descontos", resFolDesc);
				tfpfol.add("bases", resFolBase);
				tfpfol.add("demonstrativos", resFolDem);
				tfpfol.add("totalizadores", totalizadores);
				resumoTotalFolha = FolhaReturnObject.createSuccessReturnObject();
				resumoTotalFolha.add("tfpbas", resBas);
				resumoTotalFolha.add("tfpfol", tfpfol);
			} else {
				Iterator<String> tipoFolhaIterator = tiposFolha.iterator();
				sqlBas = new NativeSql(jdbc);
				sqlFol = new NativeSql(jdbc);
				sqlBas.appendSql("SELECT  BAS.REFERENCIA, BAS.CODEMP, BAS.CODFUNC, BAS.DIASTRAB, BAS.SALBASE, BAS.SALBRUTO, BAS.SALLIQ, BAS.TIPFOLHA FROM TFPBAS");
				sqlBas.appendSql(" BAS WHERE BAS.CODEMP = :CODEMP AND BAS.REFERENCIA = :REFERENCIA AND BAS.TIPFOLHA IN (");
				sqlFol.appendSql("SELECT FOL.CODEMP, FOL.CODFUNC, FOL.CODEVENTO, EVE.DESCREVENTO, FOL.INDICE, (FOL.VLREVENTO * (CASE WHEN nullvalue(HFU.CODADMFGTSII, FUN.CODADMFGTSII) IN ('15','23') AND EVE.IDENTIFICACAO IN (19) THEN 0.2 ELSE 1.0 END)) AS VLREVENTO, EVE.BASELIQUIDO, EVE.ACUMULADOR, ");
				sqlFol.appendSql("EVE.IMPHOLLERIT, EVE.TIPEVENTO,	EVE.UNIDADE, ");
				sqlFol.appendSql("(CASE WHEN EVE.IDENTIFICACAO = 20 AND FIS.ISEMPRESACONTRIBUINTE = 'S' THEN FOL.VLREVENTO ELSE 0 END) AS BASECALCULO, ");
				sqlFol.appendSql("(CASE WHEN EVE.IDENTIFICACAO = 114 AND FIS.ISEMPRESACONTRIBUINTE = 'S' THEN FOL.VLREVENTO ELSE 0 END) AS VALORAPAGAR, ");
				sqlFol.appendSql("EVE.IDENTIFICACAO, FIS.PERCPISFOLHA, FIS.ISEMPRESACONTRIBUINTE, nullvalue(HFU.CODDEP, FUN.CODDEP) AS CODDEP, TIPFOLHA ");
				sqlFol.appendSql("FROM TFPFOL FOL ");
				sqlFol.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = FOL.CODEMP AND FUN.CODFUNC = FOL.CODFUNC ");
				sqlFol.appendSql("LEFT JOIN TFPHFU HFU ON HFU.CODEMP = FOL.CODEMP AND HFU.CODFUNC = FOL.CODFUNC AND HFU.REFERENCIA = :REFERENCIA ");
				sqlFol.appendSql("INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO ");
				sqlFol.appendSql("INNER JOIN TFPFIS FIS ON FIS.CODREGFIS = (SELECT CODREGFIS FROM TFPEMP WHERE CODEMP = :CODEMP) ");
				sqlFol.appendSql("WHERE FOL.CODEMP = :CODEMP AND FOL.REFERENCIA = :REFERENCIA ");
				sqlFol.appendSql("AND TIPFOLHA IN ( ");
				boolean addedOne = false;
				// Adiciona os tipos de folha
				while (tipoFolhaIterator.hasNext()) {
					String next = tipoFolhaIterator.next();
					// Aspas simples duplicadas para não quebrar o literal SQL
					if (next != null) {
						next = next.replace("'", "''");
					}
					if (addedOne) {
						sqlBas.appendSql(",");
						sqlFol.appendSql(",");
					}
					sqlBas.appendSql("'");
					sqlBas.appendSql(next);
					sqlBas.appendSql("'");
					sqlFol.appendSql("'");
					sqlFol.appendSql(next);
					sqlFol.appendSql("'");
					addedOne = true;
				}
				sqlBas.appendSql(")");
				if (codDepto != null) {
					sqlBas.appendSql(" AND BAS.CODFUNC IN (");
					sqlBas.appendSql("SELECT FUN.CODFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODDEP = :CODDEP AND (SELECT COUNT(*) FROM TFPHFU WHERE CODEMP = :CODEMP AND CODFUNC = FUN.CODFUNC AND REFERENCIA = :REFERENCIA) = 0");
					sqlBas.appendSql("UNION ALL SELECT CODFUNC FROM TFPHFU WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND CODDEP = :CODDEP) ");
				}
				if (codFuncs.length() > 0) {
					sqlBas.appendSql(this.buildCodFuncsCondition(codFuncs, "BAS"));
				}
				sqlBas.setNamedParameter("CODEMP", codEmp);
				sqlBas.setNamedParameter("REFERENCIA", referencia);
				if (codDepto != null) {
					sqlBas.setNamedParameter("CODDEP", codDepto);
				}
				sqlFol.appendSql(")");
				if (codDepto != null) {
					sqlFol.appendSql(" AND FOL.CODFUNC IN (");
					sqlFol.appendSql("SELECT FUN.CODFUNC FROM TFPFUN FUN WHERE FUN.CODEMP = :CODEMP AND FUN.CODDEP = :CODDEP AND (SELECT COUNT(*) FROM TFPHFU WHERE CODEMP = :CODEMP AND CODFUNC = FUN.CODFUNC AND REFERENCIA = :REFERENCIA) = 0");
					sqlFol.appendSql("UNION ALL SELECT CODFUNC FROM TFPHFU WHERE CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA AND CODDEP = :CODDEP) ");
				}
				if (codFuncs.length() > 0) {
					sqlFol.appendSql(this.buildCodFuncsCondition(codFuncs, "FOL"));
				}
				sqlFol.appendSql("ORDER BY FOL.CODFUNC ");
				sqlFol.setNamedParameter("CODEMP", codEmp);
				sqlFol.setNamedParameter("REFERENCIA", referencia);
				if (codDepto != null) {
					sqlFol.setNamedParameter("CODDEP", codDepto);
				}

				resultBas = sqlBas.executeQuery();
				resultFol = sqlFol.executeQuery();
				BigDecimal totalFuncionarios = BigDecimal.ZERO;
				BigDecimal totalDiasTrab = BigDecimal.ZERO;
				BigDecimal totalSalBase = BigDecimal.ZERO;
				BigDecimal totalSalBruto = BigDecimal.ZERO;
				BigDecimal totalSalLiq = BigDecimal.ZERO;
				String tipFolha = null;
				// Percentual usado para agrupamento por CodParc...
				HashMap<BigDecimal, BigDecimal> percentValues = new HashMap<>();

				boolean zeramentoFerias = this.getZeramentoFeriasResumoFolha();
				boolean zeramentoRescisao = this.getZeramentoRescisaoResumoFolha();

				// Calcula as informacoes de PIS.
				GeralPisFolha pisResumo = new GeralPisFolha();

				while (resultBas.next()) {

					BigDecimal percent = BigDecimal.ONE;
					BigDecimal codFunc = resultBas.getBigDecimal("CODFUNC");

					if (agrupaPor == 3) {
						percent = this.calculaPercentualTomador(resultBas.getBigDecimal("CODEMP"), codFunc, referencia, codParc);
						percentValues.put(codFunc, percent);
					}

					totalFuncionarios = totalFuncionarios.add(BigDecimal.ONE);
					totalDiasTrab = totalDiasTrab.add(percent.multiply(resultBas.getBigDecimal("DIASTRAB")));
					totalSalBase = totalSalBase.add(percent.multiply(resultBas.getBigDecimal("SALBASE")));
					totalSalBruto = totalSalBruto.add(percent.multiply(resultBas.getBigDecimal("SALBRUTO")));
					tipFolha = resultBas.getString("TIPFOLHA");
					boolean adicionaNoTotalSalLiq = true;

					if (tipFolha != null && (tipFolha.equals("F") || tipFolha.equals("1") || tipFolha.equals("2"))) {
						if (zeramentoFerias) {
							adicionaNoTotalSalLiq = false;
						}
					}

					if (tipFolha != null && tipFolha.equals("R")) {
						if (zeramentoRescisao) {
							adicionaNoTotalSalLiq = false;
						}
					}

					if (adicionaNoTotalSalLiq) {
						totalSalLiq = totalSalLiq.add(percent.multiply(resultBas.getBigDecimal("SALLIQ")));
					}

				}

				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("totalFunc", totalFuncionarios);
				resultJson.addProperty("diasTrab", totalDiasTrab);
				resultJson.addProperty("totalBase", totalSalBase);
				resultJson.addProperty("totalBruto", totalSalBruto);
				resultJson.addProperty("totalLiq", totalSalLiq);
				resultJson.addProperty("descontos", totalSalBruto.subtract(totalSalLiq));
				resBas.add(resultJson);

				HashMap<BigDecimal, JsonObject> eventos = new HashMap<>();
				while (resultFol.next()) {
					BigDecimal codEvento = resultFol.getBigDecimal("CODEVENTO");
					BigDecimal percent = BigDecimal.ONE;

					if (agrupaPor == 3) {
						percent = percentValues.get(resultFol.getBigDecimal("CODFUNC"));
					}

					if (eventos.containsKey(codEvento)) {
						resultJson = eventos.get(codEvento);
					} else {
						resultJson = new JsonObject();
						resultJson.addProperty("CODEVENTO", resultFol.getInt("CODEVENTO"));
						resultJson.addProperty("DESCRICAOEVENTO", AnalyticUtils.upperCaseFirsts(resultFol.getString("DESCREVENTO")));
						resultJson.addProperty("IMPHOLLERIT", resultFol.getString("IMPHOLLERIT"));
						resultJson.addProperty("UNIDADE", resultFol.getString("UNIDADE"));

						int tipoEvento = resultFol.getInt("TIPEVENTO");
						String baseLiq = resultFol.getString("BASELIQUIDO");
						String acumulador = resultFol.getString("ACUMULADOR");

						if (tipoEvento == PROVENTOS && "S".equals(baseLiq)) {

							resFolProv.add(resultJson);
						} else if (tipoEvento == DESCONTOS && "S".equals(baseLiq)) {

							resFolDesc.add(resultJson);
						} else if (tipoEvento == BASE && "N".equals(baseLiq) && "S".equals(acumulador)) {
							resFolBase.add(resultJson);
						} else if (tipoEvento == PROVENTOS && "N".equals(baseLiq)) {
							resultJson.addProperty("TIPOEVENTO", "Provento");

							resFolDem.add(resultJson);
						} else if (tipoEvento == DESCONTOS && "N".equals(baseLiq)) {
							resultJson.addProperty("TIPOEVENTO", "Desconto");
							resFolDem.add(resultJson);
						} else if (tipoEvento == BASE && "N".equals(acumulador) && "N".equals(baseLiq)) {
							resultJson.addProperty("TIPOEVENTO", "Base");
							resFolDem.add(resultJson);
						}
						eventos.put(codEvento, resultJson);
					}

					BigDecimal totalIndice = JsonUtils.getBigDecimal(resultJson, "TOTALINDICE");

					if (totalIndice == null) {
						totalIndice = BigDecimal.ZERO;
					}

					BigDecimal totalEvento = JsonUtils.getBigDecimal(resultJson, "TOTALEVENTO");

					if (totalEvento == null) {
						totalEvento = BigDecimal.ZERO;
					}

					resultJson.addProperty("TOTALINDICE", totalIndice.add(resultFol.getBigDecimal("INDICE").multiply(percent)));
					resultJson.addProperty("TOTALEVENTO", totalEvento.add(resultFol.getBigDecimal("VLREVENTO").multiply(percent)));

					int identificacao = resultFol.getInt("IDENTIFICACAO");

					if (identificacao == BASE_CALCULO || identificacao == VALOR_A_PAGAR) {

						BigDecimal empresa = resultFol.getBigDecimal("CODEMP");
						EmpPisFolha emp = pisResumo.getEmpresa(empresa);
						DepPisFolha dep = emp.getDep(resultFol.getBigDecimal("CODDEP"));
						FuncPisFolha func = dep.getFunc(resultFol.getBigDecimal("CODFUNC"));
						func.setCodParc(codParc);

						resultJson = new JsonObject();
						String ehEmpresaContrib = resultFol.getString("ISEMPRESACONTRIBUINTE");
						if (ehEmpresaContrib != null && "S".equalsIgnoreCase(ehEmpresaContrib)) {
							resultJson.addProperty("PERCPISFOLHA", resultFol.getFloat("PERCPISFOLHA"));
							// Aliquota fica no nível de empregado.
							func.setAliquota(resultFol.getBigDecimal("PERCPISFOLHA"));
						}
						resultJson.addProperty("IDENTIFICACAO", identificacao);
						resultJson.addProperty("DESCRICAOEVENTO", AnalyticUtils.upperCaseFirsts(resultFol.getString("DESCREVENTO")));

						switch (identificacao) {
							case BASE_CALCULO:
								BigDecimal totalBaseCalculo = JsonUtils.getBigDecimal(resultJson, "BASECALCULO");

								if (totalBaseCalculo == null) {
									totalBaseCalculo = BigDecimal.ZERO;
								}

								BigDecimal base = resultFol.getBigDecimal("BASECALCULO").multiply(percent);
								func.add(resultFol.getString("TIPFOLHA"), base, BigDecimal.ZERO);
								resultJson.addProperty("BASECALCULO", totalBaseCalculo.add(base));
								break;
							case VALOR_A_PAGAR:
								BigDecimal totalValorPagar = JsonUtils.getBigDecimal(resultJson, "VALORAPAGAR");
								
								if (totalValorPagar == null) {
									totalValorPagar = BigDecimal.ZERO;
								}

								BigDecimal valor = resultFol.getBigDecimal("VALORAPAGAR").multiply(percent);
								func.add(resultFol.getString("TIPFOLHA"), BigDecimal.ZERO, valor);
								resultJson.addProperty("VALORAPAGAR", totalValorPagar.add(valor));
								break;
						}
						totalizadores.add(resultJson);

						dep.add(func);
						emp.add(dep);
						pisResumo.add(emp);
					}
				}
				tfpfol.add("proventos", resFolProv);
				tfpfol.add("descontos", resFolDesc);
				tfpfol.add("bases", resFolBase);
				tfpfol.add("demonstrativos", resFolDem);
				tfpfol.add("totalizadores", totalizadores);
				tfpfol.add("pisFolha",  pisResumo.toJson() );

				resumoTotalFolha = FolhaReturnObject.createSuccessReturnObject();
				resumoTotalFolha.add("tfpbas", resBas);
				resumoTotalFolha.add("tfpfol", tfpfol);
				String truncIndEve = (String) FolhaUtils.getParameterByKey("FPTRUNCINDEVE", true);
				if (truncIndEve == null || "".equals(truncIndEve)) {
					truncIndEve = "2";
				}
				final int fpTruncIndEve = Integer.parseInt(truncIndEve);

				resumoTotalFolha.addProperty("fpTruncIndEve", fpTruncIndEve);
			}

			/* GPS */
			JsonArray gpsResumo = new JsonArray();
			try {
				JsonObject config = FolhaConfigUtils.getConfigurations(BigDecimal.ZERO, 7);
				if (config != null) {
					JsonObject gpsparams = JsonUtils.getJsonObject(config, "gps");
					if (gpsparams != null) {
						int grau = 0;
						JsonArray empresas = new JsonArray();
						JsonObject emp = new JsonObject();
						emp.addProperty("CODEMP", codEmp);
						empresas.add(emp);
						gpsparams.add("empresas", empresas);
						if (agrupaPor == 2) {
							gpsparams.add("departamentos", departamentos);
							grau = 1;
							gpsparams.addProperty("depGrau", 1);
						} else if (agrupaPor == 3) {
							gpsparams.add("tomadores", tomadores);
						}
						if (funcs != null) {
							JsonObject funcsGPS = new JsonObject();
							funcsGPS.addProperty("CODEMP", codEmp);
							funcsGPS.addProperty("CODFUNCS", codFuncs);
							gpsparams.add("funcsGPS", funcsGPS);
						}
						GuiaParams params = GuiaParams.fromJson(gpsparams);
						params.sobreReceitaBruta = false;
						ProcessadorGuiaGPS gps = null;
						try {
							gps = new ProcessadorGuiaGPS();
							params.usaCompensacao = false;
							params.usaRetencao = true;
							params.inssRetido = false;
							params.comNormal = tiposFolha.contains("A") && tiposFolha.contains("N") && tiposFolha.contains("D") && tiposFolha.contains("R") && tiposFolha.contains("C") && tiposFolha.contains("F") && tiposFolha.contains("1") && tiposFolha.contains("2") && tiposFolha.contains("L");
							params.decTerc = tiposFolha.contains("D") && !params.comNormal;
							params.tipFolhaResumo = tiposFolhaString;
							params.dataRef = referencia;
							params.groupGuiaBy = agrupaPor == 2 ? "D" : (agrupaPor == 3 ? "T" : "E");
							params.groupByMatriz = false;
							gps.setParams(params);
							gps.buildFields(config.getAsJsonArray("fields"), gpsparams.getAsJsonObject("info"));
							gpsResumo = gps.processa(grau, true);
						} finally {
							if (gps != null) {
								gps.release();
							}
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			/* GPS */

			/* FGTS */
			JsonObject dadosFGTS = new JsonObject();
			try {
				Timestamp start = TimeUtils.getNow();
				System.out.println("[FGTS] Processing ... " + sdfHH.format(start));
				dadosFGTS = this.getDadosFGTS(jdbc, new BigDecimal(codEmp), referencia, false, isSuplementar, tiposFolha, codDepto, codFuncs);
				Timestamp end = TimeUtils.getNow();
				System.out.println("[FGTS] Done! " + sdfHH.format(end));
			} catch (Exception e) {
				e.printStackTrace();
			}
			/* FGTS */

			resumoTotalFolha.add("gpsResumo", gpsResumo);

			if (dadosFGTS != null) {
				resumoTotalFolha.add("dadosFGTS", JsonUtils.getJsonElement(dadosFGTS, "FGTS"));
				resumoTotalFolha.add("dadosGRRF", JsonUtils.getJsonElement(dadosFGTS, "GRRF"));
				resumoTotalFolha.addProperty("multaFGTS", this.getMultaFGTS(new BigDecimal(codEmp), referencia, tiposFolha, codFuncs, codDepto, codParc));
			}
		} catch (Exception e) {
			resumoTotalFolha = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar o resumo da folha.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
			return;
		} finally {
			ctx.setJsonResponse(resumoTotalFolha);
			JapeSession.close(hnd);
			if (sqlBas != null) {
				NativeSql.releaseResources(sqlBas);
				sqlBas = null;
			}
			if (sqlFol != null) {
				NativeSql.releaseResources(sqlFol);
				sqlFol = null;
			}
			if (resultBas != null) {
				resultBas.close();
				resultBas = null;
			}
			if (resultFol != null) {
				resultFol.close();
				resultFol = null;
			}
			if (sqlBsu != null) {
				NativeSql.releaseResources(sqlBsu);
				sqlBsu = null;
			}
			if (sqlFsu != null) {
				NativeSql.releaseResources(sqlFsu);
				sqlFsu = null;
			}
			if (resultBsu != null) {
				resultBsu.close();
				resultBsu = null;
			}
			if (resultFsu != null) {
				resultFsu.close();
				resultFsu = null;
			}
		}
	}

}

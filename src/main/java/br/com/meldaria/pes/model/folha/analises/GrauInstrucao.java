/*
 * Counts people per education level (NIVESC) and returns one chart item per level, each with a
 * readable label. getResultSet picks the query by analysis id. Id 33 counts TFPFUN rows for the
 * company/employee lists in CODEMPCODFUNC, leaving out situations 0 and 8. Id 57 counts employees
 * that appear in TFPBAS for one company, payroll type and reference, optionally within one
 * department; any other id returns null. evaluate turns the grouped rows into items through
 * getChartItems and adds the analysis name, detail, score and sequence. It returns null when there
 * is no data or an exception occurs.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.analytics.BibliotecaAnalytics;
import br.com.meldaria.pes.model.analytics.ChartData;
import br.com.meldaria.pes.model.analytics.ChartItem;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class GrauInstrucao {
	
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			// A null result set here means an unsupported id, missing input or a failed query, and
			// evaluate returns null for all of them.
			ResultSet dadosRes = getResultSet(id, requestBody, jdbc);

			if (dadosRes == null)
				return null;

			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

			chartItems = getChartItems(dadosRes);
			
			// The list can be empty even when rows exist, because rows with a count of zero or
			// less are skipped and a read failure stops the loop.
			if(chartItems.isEmpty())
				return null;
			
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			// This ChartData constructor takes a fifth array; here it carries the unit text
			// "pessoa(s)" for the counts.
			ChartData chartData = new ChartData(
					analiseRes.getString("CHARTTYPE"),
					chartItems,
					new String[] {"", ""},
					new String[] {"Quantidade"},
					new String[] {"pessoa(s)"});

			AnalyticData analyticData = new AnalyticData(
					analiseRes.getString("NOMEANALISE"),
					"de " + analiseRes.getString("DETALHEANALISE"),
					"",
					id,
					analiseRes.getBigDecimal("SCORE"),
					analiseRes.getBigDecimal("SEQUENCIA"),
					chartData,
					BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());

			return analyticData;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}

	/**
	 * Builds one item per NIVESC group: null maps to "Outros" and codes "1" to "12" map to fixed
	 * labels. The item's value and quantity are both the group count.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
		
		JsonObject aux = null;
		String chave = null;

		try {
			while (dadosRes.next()) {
				// The HAVING clause in both queries already keeps counts above zero, so this check
				// matters only for other inputs.
				if(dadosRes.getInt("QTDPESSOAS") > 0) {
					
					if (dadosRes.getString("NIVESC") == null) {
						chave = "Outros";
					} else if (dadosRes.getString("NIVESC").equals("1")) {
						chave = "Analfabeto(a)";
					} else if (dadosRes.getString("NIVESC").equals("2")) {
						chave = "Até 5º Ano Incompleto";
					} else if (dadosRes.getString("NIVESC").equals("3")) {
						chave = "5º Ano Completo";
					} else if (dadosRes.getString("NIVESC").equals("4")) {
						chave = "6º ao 9º Ano Incompleto";
					} else if (dadosRes.getString("NIVESC").equals("5")) {
						chave = "Fundamental Completo";
					} else if (dadosRes.getString("NIVESC").equals("6")) {
						chave = "Ensino Médio Incompleto";
					} else if (dadosRes.getString("NIVESC").equals("7")) {
						chave = "Ensino Médio Completo";
					} else if (dadosRes.getString("NIVESC").equals("8")) {
						chave = "Superior Incompleto";
					} else if (dadosRes.getString("NIVESC").equals("9")) {
						chave = "Superior Completo";
					} else if (dadosRes.getString("NIVESC").equals("10")) {
						chave = "Mestrado Completo";
					} else if (dadosRes.getString("NIVESC").equals("11")) {
						chave = "Doutorado Completo";
					} else if (dadosRes.getString("NIVESC").equals("12")) {
						chave = "Pós Graduação Completa";
					}
					
					JsonArray array = new JsonArray();			
					
					JsonObject object = new JsonObject();
					object.addProperty("value", dadosRes.getInt("QTDPESSOAS"));
					
					array.add(object);
					
					// aux holds the raw NIVESC code next to the label, so the item keeps its level
					// code as well as its text.
					aux = new JsonObject();
					aux.addProperty("NIVESC", dadosRes.getString("NIVESC"));
					
					ChartItem chartItem = new ChartItem(chave, array, dadosRes.getInt("QTDPESSOAS"), "Reais", null, aux);
					
					chartItems.add(chartItem);
					
				}
			}
		} catch (Exception e) {
			// A read error ends the loop, and the items collected up to that point are still
			// returned.
			e.printStackTrace();
		}

		return chartItems;
	}
	
	private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
		if(id.equals(BigDecimal.valueOf(33))) {
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

			if (codEmpsCodFuncs.size() == 0) {
				JdbcWrapper.closeSession(jdbc);

				jdbc = null;
				return null;
			}

			try {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("SELECT NIVESC, COUNT(*) AS QTDPESSOAS FROM TFPFUN WHERE ( ");

				// For [[1,[{CODFUNC:10},{CODFUNC:11}]]] the clause becomes "( (CODEMP = 1 AND
				// CODFUNC IN ( 10, 11 )) )", and further companies are joined with OR.
				for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
					String or = i != 0 ? " OR " : "";

					String codFunc = "";

					JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();

					Integer codEmp = total.get(0).getAsInt();

					sql.appendSql(or + " (CODEMP = " + codEmp.toString());

					JsonArray codFuncs = total.get(1).getAsJsonArray();

					for (int j = 0; j < codFuncs.size(); j++) {
						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();

						// toPlainString writes the code without exponent notation, so it can be
						// used directly as an SQL literal.
						codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();

						if (j != codFuncs.size() - 1)
							codFunc += ", ";
					}

					sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
				}
				
				sql.appendSql(" )");

				sql.appendSql("AND SITUACAO NOT IN (0,8) ");
				// Grouping by NIVESC gives one row per level, null included, and each row becomes
				// one chart item.
				sql.appendSql("GROUP BY NIVESC HAVING COUNT(*) > 0");

				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
		} else if(id.equals(BigDecimal.valueOf(57))) {
			String codEmp = requestBody.get("CODEMP").getAsString();
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
			String tipFolha = requestBody.get("TIPFOLHA").getAsString();

			// CODEMP must be non-empty and REFERENCIA present; otherwise the JDBC session is
			// closed and null is returned.
			if (codEmp == null || referencia == null || codEmp.isEmpty()) {
				JdbcWrapper.closeSession(jdbc);
				jdbc = null;
				return null;
			}

			try {
				BigDecimal codDep = null;

				// CODDEP is optional; when it is absent or JSON null, the department filter and
				// its parameter are both left out.
				if (requestBody.has("CODDEP") && !requestBody.get("CODDEP").isJsonNull())
					codDep = requestBody.get("CODDEP").getAsBigDecimal();

				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql(" SELECT  ");
				sql.appendSql("  FUN.NIVESC ");
				sql.appendSql("  ,COUNT(*) AS QTDPESSOAS ");
				sql.appendSql(" FROM  ");
				sql.appendSql("     TFPBAS BAS ");
				sql.appendSql(" INNER JOIN  ");
				sql.appendSql("     TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
				sql.appendSql(" WHERE  ");
				sql.appendSql("     BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");

				// This clause and the CODDEP binding below use the same condition, so the
				// placeholder is bound only when it appears in the SQL.
				if (codDep != null)
					sql.appendSql(" AND FUN.CODDEP = :CODDEP");

				sql.appendSql(" GROUP BY FUN.NIVESC HAVING COUNT(*) > 0");

				sql.setNamedParameter("REFERENCIA", referencia);
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("TIPFOLHA", tipFolha);

				if (codDep != null)
					sql.setNamedParameter("CODDEP", codDep);

				return sql.executeQuery();
			} catch (Exception e) {
				e.printStackTrace();
				return null;
			}
			
		} else {
			// Any id other than 33 or 57 yields null, which makes evaluate return null.
			return null;
		}

	}


}

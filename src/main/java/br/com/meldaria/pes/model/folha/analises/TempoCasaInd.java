/*
 * Builds a single-item chart of how long an employee has been with the company, measured from the
 * admission date. evaluate opens a Jape session, runs getResultSet for the employee's TFPFUN row,
 * and returns null when no row comes back. Otherwise getChartItems turns the admission date into a
 * years-and-months phrase through retornaStringEmAnosEMeses. The analysis row then supplies the
 * chart type, titles, score and sequence, and the session and wrapper are closed in finally
 * whatever happens.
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class TempoCasaInd {

	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			
			ResultSet dadosRes = getResultSet(id, requestBody, jdbc);

			// isBeforeFirst is false for an empty result, so an unknown employee returns null; if
			// getResultSet failed and returned null, this call throws and the catch also returns
			// null.
			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			// The row check above means getChartItems finds a first row here.
			chartItems = getChartItems(dadosRes);

			dadosRes.close();

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			String tipoGrafico = analiseRes.getString("CHARTTYPE");
			String detalheAnalise = analiseRes.getString("DETALHEANALISE");
			String nomeAnalise = analiseRes.getString("NOMEANALISE");
			BigDecimal score = analiseRes.getBigDecimal("SCORE");
			BigDecimal sequencia = analiseRes.getBigDecimal("SEQUENCIA");

			
			String eixos[] = { detalheAnalise, "Reais", "Qtd." };
			String series[] = { "Média" };

			ChartData chartData = new ChartData(tipoGrafico, chartItems, eixos, series);

			analiseRes.close();

			// The chart value is a text phrase rather than a number, so the unit option is
			// NENHUMA.
			return new AnalyticData(nomeAnalise, " do colaborador", "", id, score, sequencia, chartData,
					BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());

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
	 * CODFUNC and CODEMP are bound as strings taken from the body; any failure, including a
	 * missing key, is printed and gives null.
	 */
	private ResultSet getResultSet(BigDecimal  id, JsonObject requestBody, JdbcWrapper jdbc) {
		try {
			String codFunc = requestBody.get("CODFUNC").getAsString();
			String codEmp = requestBody.get("CODEMP").getAsString();
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("     DTADM AS CHAVE");
			sql.appendSql("     ,NOMEFUNC");
			sql.appendSql(" FROM");
			sql.appendSql("     TFPFUN");
			sql.appendSql(" WHERE ");
			sql.appendSql("     CODFUNC = :CODFUNC");
			sql.appendSql("     AND CODEMP = :CODEMP");			
			
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("CODEMP", codEmp);
			ResultSet res = sql.executeQuery();
			return res;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Reads only the first row; with no row, arrayList.get(0) throws, the exception is printed and
	 * an empty list is returned.
	 */
	private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		JsonArray array = null;
		JsonObject object = null;
		String descricao = "";
		ArrayList<String> arrayList = new ArrayList<String>();
		try {

			if (dadosRes.next()) {
				String dataEmAnosEMeses = retornaStringEmAnosEMeses(dadosRes.getTimestamp("CHAVE"));
				descricao = dadosRes.getString("NOMEFUNC");
				arrayList.add(dataEmAnosEMeses);

			}
			array = new JsonArray();
			object = new JsonObject();
			object.addProperty("value", arrayList.get(0));
			array.add(object);

			// The item count passed is the list size, 1 when a row was read.
			ChartItem chartItem = new ChartItem(descricao, array, arrayList.size(), "Reais", null);
			analyticItems.add(chartItem);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return analyticItems;
	}
	
	/**
	 * Example: an admission 400 days ago gives 1 year and a 35-day remainder, so 1 month and "1
	 * ano e 1 mês"; 370 days gives "1 ano" alone, since the 5-day remainder is under a month.
	 */
	private String retornaStringEmAnosEMeses(Timestamp dtUltimaOcorrencia) {
        Timestamp hoje = new Timestamp(System.currentTimeMillis());
        long diffMs = hoje.getTime() - dtUltimaOcorrencia.getTime();

        // ano de 365 dias e mes de 30 dias, em milissegundos
        long diffYear = (long) Math.floor(diffMs / (365 * 24 * 60 * 60 * 1000d));
        // The remainder is under 365 days, so up to 12 months can result; a future date makes both
        // counts zero or negative and falls to the last branch.
        long diffMonth = (long) ((long) Math.floor(diffMs % (365 * 24 * 60 * 60 * 1000d)) / (30d * 24 * 60 * 60 * 1000));

        String res = "";
        String yearsOrYear = "";
        String monthsOrMonth = "";
        String and = "";

        // Singular or plural is chosen separately for years and months, and " e " joins them only
        // when both are present.
        if (diffYear > 0) {
            if (diffYear == 1) {
                yearsOrYear += " ano";
            } else if (diffYear > 1) {
                yearsOrYear += " anos";
            }
            res += diffYear + yearsOrYear;
            if (diffMonth > 0) {
            	and = " e ";
            	res += and;
                if (diffMonth == 1) {
                    monthsOrMonth += " mês";
                } else if (diffMonth > 1) {
                    monthsOrMonth += " meses";
                }
                res += diffMonth + monthsOrMonth;
            }
        } else if (diffMonth > 0) {
            if (diffMonth == 1) {
                monthsOrMonth += " mês";
            } else if (diffMonth > 1) {
                monthsOrMonth += " meses";
            }
            res += diffMonth + monthsOrMonth;
        } else {
            // Under 30 days, e.g. 20 days ago, gives this phrase with its leading space.
            res = " Menos de 1 mês";
        }

        return res;
    }

}

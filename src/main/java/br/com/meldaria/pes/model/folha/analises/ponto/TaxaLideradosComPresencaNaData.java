/*
 * Builds a dashboard analytic showing today's attendance rate among the people listed in the
 * request. evaluate opens a Jape session and a payroll JDBC session, then calls getChartItems,
 * which walks each company's employee codes and counts who has a time punch today. It then calls
 * getInfoAnaliseByCodAna to read the analysis row (chart type, name, score, sequence) from TFPANA.
 * Both results are combined into one AnalyticData. The sessions are closed in finally on every
 * path, and null is returned if anything throws.
 */
package br.com.meldaria.pes.model.folha.analises.ponto;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.BibliotecaAnalytics;
import br.com.meldaria.pes.model.analytics.ChartData;
import br.com.meldaria.pes.model.analytics.ChartItem;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.ponto.utils.PontoUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class TaxaLideradosComPresencaNaData {

	/**
	 * Any exception ends up in the catch below, so callers get null rather than an error. Sources
	 * include session setup, the TFPANA query, or a CODEMPCODFUNC member that is missing from the
	 * request.
	 */
	public AnalyticData evaluate(BigDecimal codAna, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The payroll session is opened before both helpers run their queries, and they share
			// this single jdbc.
			JdbcWrapperFolha.openSession(jdbc);					
						
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();	
			
			// When CODEMPCODFUNC is empty, getChartItems returns an empty list and the session
			// stays open for the later TFPANA lookup.
			chartItems = getChartItems(codAna, requestBody, jdbc);
			
            // Busca informações da análise na TFPANA
			JsonObject infoTFPANA = getInfoAnaliseByCodAna(jdbc, codAna);
            String tela = JsonUtils.getString(requestBody, "TELA");
			String tipoGrafico = JsonUtils.getString(infoTFPANA, "CHARTTYPE");
			// An empty CHARTTYPE reaches ChartData as null rather than as an empty string.
			if ("".equals(tipoGrafico)) {
				tipoGrafico = null;
			}			
            String nomeAnalise = JsonUtils.getString(infoTFPANA, "NOMEANALISE");
            BigDecimal score = JsonUtils.getBigDecimal(infoTFPANA, "SCORE");
            BigDecimal sequencia = JsonUtils.getBigDecimal(infoTFPANA, "SEQUENCIA");
            
            String detalheAnalise = " dos Liderados";
            
            // Only the PendenciasPonto screen switches the label; any other or absent TELA keeps "
            // dos Liderados".
            if ("PendenciasPonto".equals(tela)) {
				detalheAnalise = " dos Colaboradores";
			}

            // Dados para o gráfico
			ChartData chartData = new ChartData(tipoGrafico,
                    chartItems, new String[]{ detalheAnalise, "%", "Qtd." }, new String[]{"%"});
            
            // Retorno
			return new AnalyticData(
                    nomeAnalise + " Hoje",
                    detalheAnalise,
					"",
                    codAna,
                    score,
                    sequencia,
                    chartData,
                    BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());
            
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// These run even after the try has returned, so neither session outlives this call.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
		
		return null;
	}
	
	/**
	 * Returns the first TFPANA row for codAna as a JSON object, or null when no row matches. Query
	 * errors are rethrown to evaluate. A failure while closing the ResultSet is only printed, so
	 * the NativeSql is still released.
	 */
	private JsonObject getInfoAnaliseByCodAna(JdbcWrapper jdbc, BigDecimal codAna) throws Exception {
		JsonObject result = null;
		
		String query = "SELECT * FROM TFPANA WHERE CODANA=:CODANA";
		
		NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
			sql.setNamedParameter("CODANA", codAna);
			
            rs = sql.executeQuery();
            if (rs.next()) {
                result = JsonUtils.buildJsonObjectFromResultSet(rs);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception ee) {
                rs = null;
                ee.printStackTrace();
            }
            
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
		
		return result;
	}


	/**
	 * Expects CODEMPCODFUNC as [[codEmp, [{CODFUNC:..}, ..]], ..]. Returns one item with today's
	 * date and the formatted percentage, or an empty list if the loop throws or the array is
	 * empty.
	 */
	private ArrayList<ChartItem> getChartItems(BigDecimal codAna, JsonObject requestBody, JdbcWrapper jdbc) {


			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			// The denominator starts from QTDLIDERADOS as sent in the request, not from counting
			// the array. It is decremented below for each person who was not expected at work
			// today.
			double qtdLiderados = JsonUtils.getDouble(requestBody, "QTDLIDERADOS");
			
			// An empty array skips every database call. If CODEMPCODFUNC is absent, Gson returns
			// null and this size check throws outside the inner try, which evaluate turns into a
			// null result.
			if (codEmpsCodFuncs.size() == 0) {
				return new ArrayList<ChartItem>(); // se não tiver liderados, retorna tudo vázio
			}
			
			Timestamp dataDeHoje = TimeUtils.getNow();
			// The time is cleared so the schedule and punch lookups all receive today at midnight.
			dataDeHoje = TimeUtils.clearTime(dataDeHoje);
			String dataHojeFormatada = StringUtils.formatTimestamp(dataDeHoje, "dd/MM/yyyy");

			ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
			String porcentagem = "";
			ArrayList<String> arrayList = new ArrayList<String>();
		
			// Alimentando o grafico
			try {
				
				BigDecimal codEmp = null;
				BigDecimal codFunc = null;
				JsonArray listaCodFuncs = null;
				JsonArray codFuncs = null;
				JsonObject codFuncElement = null;
				
				double totalPessoaVeioTrabalhar = 0;
				double resultPorcentagem = 0;

				for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
					codFunc = null;
					codEmp = null;
					listaCodFuncs = codEmpsCodFuncs.get(i).getAsJsonArray();
					codEmp = listaCodFuncs.get(0).getAsBigDecimal(); // primeiro valor do array já é a codEmp
					
					codFuncs = listaCodFuncs.get(1).getAsJsonArray();

					for (int j = 0; j < codFuncs.size(); j++) {
						codFuncElement = codFuncs.get(j).getAsJsonObject();
						codFunc = JsonUtils.getBigDecimal(codFuncElement, "CODFUNC");

						// verificando situacao do funcionario.
						String situacao = PontoUtils.getSituacaoFunc(jdbc, codEmp, codFunc);

						if ("0".equals(situacao)) { // significa que a pessoa ja não faz mais parte do quadro.
							// Inactive people leave the denominator so they do not lower the rate.
							qtdLiderados--;
						} else {
							// The schedule valid today decides whether this person was expected at
							// all.
							BigDecimal codCarga = CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFunc, dataDeHoje);
							JsonObject cgh = CargaHorariaUtils.getDetailCargaHor(jdbc, codCarga);

							if (cgh == null) { // Se for true, é pq o day cai em um descanso ou folga.
								qtdLiderados--;
							} else {
								// Any nonzero punch count today marks the person present. Someone
								// with no punches stays in the denominator and lowers the rate.
								int temBatida = PontoUtils.getQtdBatidaNaData(jdbc, codEmp, codFunc, dataDeHoje);

								if (temBatida != 0) { // se for maior que zero significa que a pessoa veio trabalhar

									totalPessoaVeioTrabalhar++;
								}

							}
						}
					}
				}
				

				// With nobody present, the division is skipped and the rate stays 0. Example:
				// QTDLIDERADOS 10, with one inactive person and one on a rest day, leaves 8; 6
				// people with punches give 6 / 8 * 100 = 75.
				if (totalPessoaVeioTrabalhar > 0) { // se a quantidade de pessoas que vieram trabalhar for maior que
													// zero...
					resultPorcentagem = totalPessoaVeioTrabalhar / qtdLiderados;
					resultPorcentagem = resultPorcentagem * 100.00;
				}

				// The value is truncated to two decimals, so 75 becomes 75.00 and 66.666 becomes
				// 66.66, using the default locale's separators, before " %" is appended.
				porcentagem = formataValorComVirgulaEPonto(resultPorcentagem);
				porcentagem = porcentagem + " %";
				arrayList.add(porcentagem);

				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();

				object.addProperty("value", arrayList.get(0));
				array.add(object);
				// There is one item per call, labelled with today's dd/MM/yyyy date. Its count
				// argument is 1 because arrayList only ever holds the single formatted value.
				ChartItem chartItem = new ChartItem(dataHojeFormatada, array, arrayList.size(), "%", null);
				analyticItems.add(chartItem);

			} catch (Exception e) {
				e.printStackTrace();
			}

		return analyticItems;
	}

	/**
	 * The pattern groups thousands and keeps exactly two decimals. RoundingMode.DOWN truncates
	 * instead of rounding, so 99.999 shows as 99.99 and never rounds up to 100.00.
	 */
	private String formataValorComVirgulaEPonto(double valor) {
        DecimalFormat decFormat = new DecimalFormat("#,###,##0.00");
        decFormat.setMaximumFractionDigits(2);
        decFormat.setRoundingMode(RoundingMode.DOWN);
        return decFormat.format(valor);
    }
}

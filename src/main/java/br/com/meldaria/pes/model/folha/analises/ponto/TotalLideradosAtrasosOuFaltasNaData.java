/*
 * Builds a dashboard analytic counting how many of the listed people were late or absent
 * yesterday. evaluate opens a Jape session and a payroll JDBC session, and getChartItems walks
 * each company's employee codes to classify yesterday's punches. evaluate then reads the analysis
 * settings row from TFPANA through getInfoAnaliseByCodAna. Both results feed one AnalyticData
 * titled with " Ontem".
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
import br.com.meldaria.pes.model.helpers.ponto.CalcPontoDiaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.ponto.utils.PontoUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class TotalLideradosAtrasosOuFaltasNaData {

	/**
	 * Returns null on any exception. The session and jdbc are always closed in finally, including
	 * for an empty list.
	 */
	public AnalyticData evaluate(BigDecimal codAna, JsonObject requestBody) {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The payroll session is opened before both helpers query through this single jdbc.
			JdbcWrapperFolha.openSession(jdbc);					
						
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();	
			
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
                    chartItems, new String[]{ detalheAnalise, "Pessoas", "Qtd." }, new String[]{"Pessoas"});
            
            // Retorno
			return new AnalyticData(
                    nomeAnalise + " Ontem",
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
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
		
		return null;
	}
	
	/**
	 * Returns the first TFPANA row for codAna as JSON, or null when none matches. Query errors are
	 * rethrown. A failure while closing the ResultSet is only printed, so the NativeSql is still
	 * released.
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
	 * Expects CODEMPCODFUNC as [[codEmp, [{CODFUNC:..}, ..]], ..] and yields one item with
	 * yesterday's date and the count. Returns an empty list if processing throws or when the
	 * list is empty.
	 */
	private ArrayList<ChartItem> getChartItems(BigDecimal codAna, JsonObject requestBody, JdbcWrapper jdbc) {
		
		
			BigDecimal codFunc = null;
			BigDecimal codEmp = null;
			
			boolean atrasou = false;
			
			// If CODEMPCODFUNC is absent, Gson returns null, and the size check throws outside the
			// inner try, which makes evaluate return null.
			JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
			
			if (codEmpsCodFuncs.size() == 0) {
				return new ArrayList<ChartItem>(); // se não tiver liderados, retorna tudo vázio
			}
			
			// Stepping back one day before clearing the time yields yesterday at midnight. That is
			// the date every schedule and punch lookup below uses.
			Timestamp dataDeOntem = TimeUtils.dataAddDay(TimeUtils.getNow(), -1);
			dataDeOntem = TimeUtils.clearTime(dataDeOntem);
			String dataOntemFormatada = StringUtils.formatTimestamp(dataDeOntem, "dd/MM/yyyy");

			ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
			String qtdFunc = "";
			ArrayList<String> arrayList = new ArrayList<String>();
		
			// Alimentando o grafico
			try {
				JsonArray listaCodFuncs = null; 
				JsonArray codFuncs = null; 
				JsonObject codFuncElement = null;  
				
				int total = 0;
				int totalPessoaAtrasou = 0;
				int totalPessoaFaltou = 0;


				for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
					codFunc = null;
					codEmp = null;
					listaCodFuncs = codEmpsCodFuncs.get(i).getAsJsonArray();
					codEmp = listaCodFuncs.get(0).getAsBigDecimal(); // primeiro valor do array já é a codEmp

					codFuncs = listaCodFuncs.get(1).getAsJsonArray();

					for (int j = 0; j < codFuncs.size(); j++) {
						// The flag is reset per person so a true value from the previous employee
						// never carries over.
						atrasou = false;
						codFuncElement = codFuncs.get(j).getAsJsonObject();
						codFunc = JsonUtils.getBigDecimal(codFuncElement, "CODFUNC");

						// verificando situacao do funcionario.
						String situacao = PontoUtils.getSituacaoFunc(jdbc, codEmp, codFunc);
						
						// Inactive people and people on a rest day are counted neither as late nor
						// as absent.
						if (!"0".equals(situacao)) { // "0" significa que a pessoa ja não faz mais parte do quadro.
							BigDecimal codCarga = CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFunc, dataDeOntem);
							JsonObject cgh = CargaHorariaUtils.getDetailCargaHor(jdbc, codCarga);
							if (cgh != null) { // Se for null, é pq o day cai em um descanso ou folga.
								// On a scheduled day, the absence of any punches counts as a
								// missed day. Only people with punches go on to the lateness
								// check.
								JsonArray batidasAFDT = CalcPontoDiaHelper.getBatidas(jdbc, codEmp, codFunc, dataDeOntem);
								if (batidasAFDT != null) { // Se for null, é pq a pessoa não comparaceu a trabalho
									// Raw punches go through ajustaBatidas and then diaPonto. Only
									// a true atrasou flag in that result counts the person as
									// late; a missing key counts nothing.
									JsonObject batidasEntradasSaidas = CalcPontoDiaHelper.ajustaBatidas(jdbc, batidasAFDT, codEmp, codFunc, dataDeOntem);
									JsonObject diaPonto = PontoUtils.diaPonto(jdbc, batidasEntradasSaidas);
									if (diaPonto.has("atrasou")) {
										atrasou = JsonUtils.getBoolean(diaPonto, "atrasou");
										if (atrasou) {
											totalPessoaAtrasou++;
										}									
									}
								} else {
									totalPessoaFaltou++;
								}
							}
						}
					}
				}			
		
				// Each person adds at most one, because absence requires no punches and lateness
				// requires punches. Example: 2 late and 1 absent give 3.
				total = totalPessoaAtrasou + totalPessoaFaltou;
				
				// The label is pluralised: 3 gives "3 pessoas", 1 gives "1 pessoa", and 0 stays a
				// bare "0".
				if (total > 1) {
					qtdFunc = String.valueOf(total) + " pessoas";
				} else if (total == 1) {
					qtdFunc = String.valueOf(total) + " pessoa";
				} else {
					qtdFunc = String.valueOf(total);
				}
				
				
				
				
				arrayList.add(qtdFunc);

				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();

				object.addProperty("value", arrayList.get(0));
				array.add(object);
				// The single item is labelled with yesterday's dd/MM/yyyy date, and its count
				// argument is 1.
				ChartItem chartItem = new ChartItem(dataOntemFormatada, array, arrayList.size(), "Pessoas", null);
				analyticItems.add(chartItem);

			} catch (Exception e) {
				// An error on any employee abandons the rest of the loop, so the chart gets no
				// item rather than a partial count.
				e.printStackTrace();
			}

		return analyticItems;
	}
}

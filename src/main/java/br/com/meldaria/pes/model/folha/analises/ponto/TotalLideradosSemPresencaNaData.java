/*
 * Counts how many of the employees listed in the request had no clock punches today, and returns
 * that count as a one-item chart. An employee is counted only if they punch the clock, their
 * situation is not "0", a workload record is found for them, and no punches are found for them
 * today. evaluate opens a Jape session and a JDBC session, builds the chart item with
 * getChartItems, then reads the analysis row from TFPANA by CODANA to fill the title, chart type,
 * score and sequence. Any exception is printed and evaluate returns null.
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

public class TotalLideradosSemPresencaNaData{
	
	public AnalyticData evaluate(BigDecimal codAna,JsonObject requestBody){

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			// Both helper queries below run on the session opened here, which the finally block
			// closes.
			JdbcWrapperFolha.openSession(jdbc);

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			// This returns an empty list when the request carries no company and employee pairs,
			// and the session stays open for the TFPANA lookup.
			chartItems = getChartItems(codAna, requestBody,jdbc);

			// The name, chart type, score and sequence in the result all come from the columns of
			// this TFPANA row.
			JsonObject infoTFPANA = getInfoAnaliseByCodAna(jdbc, codAna);

			String tela = JsonUtils.getString(requestBody, "TELA");
			String tipoGrafico = JsonUtils.getString(infoTFPANA, "CHARTTYPE");

			// An empty CHARTTYPE is turned into null, so ChartData gets null rather than an empty
			// string.
			if("".equals(tipoGrafico)){
				tipoGrafico = null;
			}
		
			String nomeAnalise = JsonUtils.getString(infoTFPANA, "NOMEANALISE");		

			BigDecimal score = JsonUtils.getBigDecimal(infoTFPANA, "SCORE");

			BigDecimal sequencia = JsonUtils.getBigDecimal(infoTFPANA, "SEQUENCIA");

			String detalheAnalise = " dos Liderados";

			// Only TELA equal to "PendenciasPonto" changes the label to " dos Colaboradores"; any
			// other value, or none, keeps " dos Liderados".
			if("PendenciasPonto".equals(tela)){
				detalheAnalise = " dos Colaboradores";
			}
			
			String[] eixos = new String[3];
			eixos[0] = detalheAnalise;
			eixos[1] = "Pessoas";
			eixos[2] = "Qtd.";

			String[] series = new String[1];
			series[0] = "Pessoas";
			
			ChartData chartData = new ChartData(tipoGrafico, chartItems, eixos, series);
		
			// The title is NOMEANALISE with " Hoje" added, and detalheAnalise is passed as the
			// second text.
			return new AnalyticData(nomeAnalise+" Hoje", detalheAnalise, "", codAna, score, sequencia, chartData, BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());
		}catch(Exception e){
            e.printStackTrace();
		}finally
		{
			// This runs on both the return and the exception path, closing the session handle
			// before the JDBC session.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}

		return null;
	}

	/**
	 * Returns the first matching TFPANA row as a JsonObject, or null when no row has this CODANA.
	 * Query errors are rethrown, while a failure to close the result set is only printed.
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

			if(rs.next()){
				result = JsonUtils.buildJsonObjectFromResultSet(rs);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(rs != null){
					rs.close();
					rs = null;
				}
			} catch (Exception e2) {
				rs = null;
				e2.printStackTrace();
			}

			if(sql != null){
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}
	
	/**
	 * Expects CODEMPCODFUNC as an array of pairs [codEmp, [{"CODFUNC": n}, ...]]. Returns one
	 * ChartItem, or an empty list when the array is empty or an exception is thrown before the
	 * item is added.
	 */
	private ArrayList<ChartItem> getChartItems(BigDecimal codAna,JsonObject requestBody, JdbcWrapper jdbc) {
		

		JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

		if(codEmpsCodFuncs.size() == 0){
			// Não roda caso não tenha info do CODEMP e CODFUNC da request
			return new ArrayList<ChartItem>();
		}

		// The date has its time cleared, so both the workload lookup and the punch lookup use
		// today at midnight. The same date, formatted dd/MM/yyyy, becomes the chart item label.
		Timestamp dataDeHoje = TimeUtils.getNow();
		dataDeHoje = TimeUtils.clearTime(dataDeHoje);
		String dataHojeFormatada = StringUtils.formatTimestamp(dataDeHoje, "dd/MM/yyyy");

			ArrayList<ChartItem> analyticItems = new  ArrayList<ChartItem>();

			String qtdFunc = "";

			ArrayList<String> arrayList = new ArrayList<String>();

			try {
				JsonArray listaCodFuncs;

				int totalPessoaFaltou = 0;

				for(int i = 0; i < codEmpsCodFuncs.size(); i++){

					BigDecimal codFunc = null;
					BigDecimal codEmp = null;

					listaCodFuncs = codEmpsCodFuncs.get(i).getAsJsonArray();

					codEmp = listaCodFuncs.get(0).getAsBigDecimal();
					JsonArray codFuncs = listaCodFuncs.get(1).getAsJsonArray();

					for(int j = 0; j < codFuncs.size(); j++){

						JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();

						codFunc = JsonUtils.getBigDecimal(codFuncElement, "CODFUNC");

						String situacao = PontoUtils.getSituacaoFunc(jdbc, codEmp, codFunc);
						boolean batePonto = PontoUtils.getFuncBatePonto(jdbc, codEmp, codFunc);

						// Only employees who punch the clock and whose situation is not "0" go on.
						// For example, batePonto true with situacao "1" is checked, while
						// batePonto false is skipped.
						if (!(batePonto && !"0".equals(situacao))) {
							continue;
						}

						BigDecimal codCarga = CargaHorariaUtils.getCodCargaHor(jdbc, codEmp, codFunc, dataDeHoje);

						JsonObject cgh = CargaHorariaUtils.getDetailCargaHor(jdbc, codCarga);

						// When no workload detail is found, the employee is never counted. Only a
						// null punch array adds to the count, so an empty array does not.
						if (cgh != null) {
							JsonArray batidasAFDT = CalcPontoDiaHelper.getBatidas(jdbc, codEmp, codFunc, dataDeHoje);

							if (batidasAFDT == null) {
							totalPessoaFaltou++;
							}
						}
					}
				}
				
				// For example, 3 gives "3 pessoas", 1 gives "1 pessoa", and 0 gives just "0".
				if(totalPessoaFaltou > 1){
					qtdFunc = String.valueOf(totalPessoaFaltou) + " pessoas";
				}else if(totalPessoaFaltou == 1){
					qtdFunc = String.valueOf(totalPessoaFaltou) + " pessoa";
				}else{
					qtdFunc = String.valueOf(totalPessoaFaltou);
				}

				// arrayList only ever holds this label, so get(0) returns it and the size passed
				// to ChartItem is 1.
				arrayList.add(qtdFunc);

				JsonArray array = new JsonArray();
				JsonObject object = new JsonObject();

				object.addProperty("value", arrayList.get(0));

				array.add(object);
				ChartItem chartItem = new ChartItem(dataHojeFormatada,array,arrayList.size(),"Pessoas",null);

			    analyticItems.add(chartItem);

				}catch(Exception e){
					// The exception is printed, and the list is returned as it stands, which is
					// empty if the failure came before the add.
					e.printStackTrace();
				}
	
		return analyticItems;
	}

}

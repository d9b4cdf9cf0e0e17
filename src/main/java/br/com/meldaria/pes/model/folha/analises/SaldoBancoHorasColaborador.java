/*
 * Builds a chart of each selected employee's hour-bank balance, converted from minutes into an
 * hours.minutes figure. evaluate opens a JapeSession and a folha JDBC session, then getChartItems
 * runs one query per employee on a reused NativeSql. The employee's ATUMOVMEN chooses between the
 * TFPPTS and TFPBHS queries, and ExtratoPontoHelper supplies the closing day used to build the
 * date range. The analysis row read by id then supplies the chart type, titles, score and
 * sequence.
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
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SaldoBancoHorasColaborador {

	/**
	 * Any exception, including one rethrown by getChartItems, is printed and turned into a null
	 * result. An empty item list still produces chart data.
	 */
	public AnalyticData evaluate (BigDecimal id, JsonObject params) {

		JapeSession.SessionHandle hnd	= null;
		JdbcWrapper jdbc			= null;

		try {
			hnd	= JapeSession.open();

			EntityFacade dwfFacade	= EntityFacadeFactory.getDWFFacade();
			jdbc			= dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();

			chartItems = this.getChartItems(params, jdbc);

			if(chartItems == null) {
				return null;
			}

			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();

			// The first axis label is taken from the analysis row's DETALHEANALISE.
			String[] eixos		= {analiseRes.getString("DETALHEANALISE"),
																	"Saldo em Horas",
																	"Horas"};
			String[] series		= {"Horas"};
			String[] unidades	= {"hora(s)"};

			ChartData chartData	= null;

			chartData = new ChartData(analiseRes.getString("CHARTTYPE"),
																		chartItems,
																		eixos,
																		series,
																		unidades);;

			return new AnalyticData(analiseRes.getString("NOMEANALISE"),
															"Por " + analiseRes.getString("DETALHEANALISE"),
															"",
															id,
															analiseRes.getBigDecimal("SCORE"),
															analiseRes.getBigDecimal("SEQUENCIA"),
															chartData,
																BibliotecaAnalytics.OpcoesUnidade.HORAS.getValor());
		} catch(Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd	= null;
			jdbc	= null;
		}
	}

	/**
	 * Expects CODEMPCODFUNC as [[codEmp, [{"CODFUNC": n}, ...]], ...] and produces at most one
	 * item per employee. Exceptions are printed and rethrown to evaluate.
	 */
	private ArrayList<ChartItem> getChartItems(JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
		ArrayList<ChartItem> chartItems	= new ArrayList<ChartItem>();

		JsonArray codEmpsCodFuncs	= requestBody.getAsJsonArray("CODEMPCODFUNC");
	  	ExtratoPontoHelper helper	= new ExtratoPontoHelper(jdbc);
	  	NativeSql sql				= null;
		ResultSet res				= null;
		JsonArray array				= null;
		JsonObject object			= null;
		StringBuilder sindados		= new StringBuilder();
		StringBuilder tradicional	= new StringBuilder();

		// The sindados query sums SALDO+SALDOACRESC from TFPPTS over the months between DTINICIO
		// and DTFIM.
		sindados.append("SELECT SUM(SALDO+SALDOACRESC) AS BCOHORAS ");
		sindados.append("FROM TFPPTS ");
		sindados.append("WHERE CODEMP = :CODEMP ");
		sindados.append("AND CODFUNC = :CODFUNC ");
		sindados.append("AND MES >= :DTINICIO ");
		sindados.append("AND MES <= :DTFIM ");

	  	// The tradicional query sums the TFPBHS minute columns for the latest REFERENCIA before
	  	// DTFIM, counting only rows with AUTORIZADO = 'N'.
	  	tradicional.append("SELECT SUM(SALDOINICMESMIN + CREDITOSMIN + COMPACRESCIMOMIN - DEBITOSMIN - PAGAMENTOMIN + FALTASMIN) AS BCOHORAS ");
	  	tradicional.append("FROM TFPBHS ");
	  	tradicional.append("WHERE CODFUNC = :CODFUNC ");
	  	tradicional.append("AND CODEMP = :CODEMP ");
	  	tradicional.append("AND AUTORIZADO  = 'N' ");
	  	tradicional.append("AND REFERENCIA = (SELECT MAX(REFERENCIA) FROM TFPBHS ");
	  	tradicional.append("		WHERE CODFUNC = :CODFUNC ");
	  	tradicional.append("		  AND CODEMP = :CODEMP ");
	  	tradicional.append("		  AND REFERENCIA < :DTFIM) ");

	  	try {
	  		sql = new NativeSql(jdbc);
	  		// A single NativeSql serves every employee. Its parameters and SQL buffer are cleared
	  		// before each query so that text from the previous employee is not carried over.
	  		sql.setReuseStatements(true);

		   	for(int i = 0; i < codEmpsCodFuncs.size(); i++) {

		   		JsonArray total 	= codEmpsCodFuncs.get(i).getAsJsonArray();
								BigDecimal codEmp 	= total.get(0).getAsBigDecimal();
		   		JsonArray codFuncs 	= total.get(1).getAsJsonArray();

		   		for(int j = 0; j < codFuncs.size(); j++) {
								JsonObject codFuncElement 	= codFuncs.get(j).getAsJsonObject();
								BigDecimal codFunc 			= codFuncElement.get("CODFUNC").getAsBigDecimal();

								// The closing day is used as the day part of both ends of the date
								// range.
								int diaApuraPonto = helper.getDiaApuraPonto(codEmp, codFunc);
								Calendar cal = Calendar.getInstance();

								//Define data final
								cal.setTimeInMillis((new Date()).getTime());
								int mes = cal.get(Calendar.MONTH);
								int ano = cal.get(Calendar.YEAR);

								// Calendar.MONTH counts from zero. With a closing day above 1 in
								// March, MONTH 2 becomes 3, giving "15/3/year". With a day of 1,
								// the month is left one lower, giving "1/2/year", and in January
								// it becomes "1/12/" of the previous year.
								if(diaApuraPonto > 1) {
									mes += 1;
								} else if(mes == 0) {
									mes = 12;
									ano -= 1;
								}

								String dtFim = diaApuraPonto + "/" + mes + "/" + ano;

								//Define data inicio (um ano antes)
								cal.setTimeInMillis(TimeUtils.dataAdd(new Timestamp((new Date()).getTime()), -12, Calendar.MONTH).getTime());
								mes = cal.get(Calendar.MONTH);
								ano = cal.get(Calendar.YEAR);

								if(diaApuraPonto > 1) {
									mes = mes + 1;
								} else if(mes == 0) {
									mes = 12;
									ano -= 1;
								}

								String dtInicio = diaApuraPonto + "/" + mes + "/" + ano;

								JsonObject funcionario  = FolhaUtils.getDadosFunc(codEmp, codFunc);

								// Employees with SITUACAO 0 or 8, or with DISPENSAPONTO "S", are
								// skipped and get no chart item.
								if(           "0".equals(JsonUtils.getString(funcionario,"SITUACAO"))
							        || "8".equals(JsonUtils.getString(funcionario,"SITUACAO"))
							        || "S".equals(JsonUtils.getString(funcionario,"DISPENSAPONTO"))) continue;

								sql.cleanParameters();
								sql.resetSqlBuf();

								// ATUMOVMEN "A" selects the sindados query and "B" selects the
								// tradicional query. Any other value skips the employee.
								if("A".equals(JsonUtils.getString(funcionario,"ATUMOVMEN"))) {

									sql.appendSql(sindados.toString());

								} else if("B".equals(JsonUtils.getString(funcionario,"ATUMOVMEN"))) {

									sql.appendSql(tradicional.toString());

								} else {
							        continue;
								}//fim escolha métodos de calculo

								// Both queries bind the same four parameter names. The dates are
								// bound as the d/m/yyyy strings built above.
								sql.setNamedParameter("CODEMP", codEmp);
								sql.setNamedParameter("CODFUNC", codFunc);
								sql.setNamedParameter("DTINICIO", dtInicio);
								sql.setNamedParameter("DTFIM", dtFim);

					  			res = sql.executeQuery();

					  			// An employee whose query returns no row gets no item. A NULL sum
					  			// is counted as zero.
					  			if(res.next()) {
					  				array 		= new JsonArray();
									object		= new JsonObject();
									BigDecimal valor = res.getBigDecimal("BCOHORAS");

									if(valor == null) {
										valor = BigDecimal.ZERO;
									}
									// The minute total becomes decimal hours, for example 150
									// becomes 2.50.
									valor = valor.divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_EVEN);

									try {
										int horas = valor.intValue();
										// The fraction is turned back into minutes and written
										// after the decimal point. For 2.50 this gives 2 + 0.30 =
										// 2.30, and for -90 minutes (-1.50) it gives -1 + -0.30 =
										// -1.30.
										long minutos = valor.subtract(new BigDecimal(horas)).multiply(BigDecimal.valueOf(60)).setScale(0, RoundingMode.HALF_EVEN).longValue();
										BigDecimal valFinal = new BigDecimal(horas).add(BigDecimal.valueOf(minutos, 2));
										BigDecimal horaFinal = valFinal;
										horaFinal = horaFinal.setScale(2, RoundingMode.HALF_EVEN);
										object.addProperty("value", horaFinal);
									} catch(Exception e) {
										//em caso de falha na conversão, usa o saldo em horas decimais
										object.addProperty("value", valor);
									}

									array.add(object);

									// Each item is labelled with the employee's NOMEFUNC and has a
									// quantity of 1.
									ChartItem chartItem =  new ChartItem(JsonUtils.getString(funcionario,"NOMEFUNC"),
										array,
										1,
										"Horas",
										null);
									chartItems.add(chartItem);
					  			}
					  			// The result set is closed after each employee because the next
					  			// query reuses the same statement.
					  			res.close();
		   		} //fim looping de funcionários
		   	} //fim looping de empresas
	  	} catch(Exception e) {
	  		e.printStackTrace();
	  		// The exception is printed and then rethrown, so evaluate still sees the failure and
	  		// returns null.
	  		throw e;
	  	} finally {
	    		// The NativeSql is released whether the loop ends normally or throws.
	    		if(sql != null) {
	    			NativeSql.releaseResources(sql);
	    			sql = null;
	    		}
	  	}

		return chartItems;
	} //fim método getChartItems
}

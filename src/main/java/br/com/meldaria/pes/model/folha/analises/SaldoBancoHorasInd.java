/*
 * Builds a one-bar hours chart of an employee's bank-of-hours balance for an analytics panel.
 * evaluate opens a Jape session and JDBC wrapper, asks getChartItems for the employee's summed
 * balance, then wraps the items with the analysis row's name, chart type, score and sequence.
 * getChartItems derives a twelve-month window from the employee's point-closing day and picks one
 * of two balance queries by the monthly-movement setting. A failure or an unrecognised setting
 * ends in a null result, and the session and wrapper are closed in the finally block either way.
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
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class SaldoBancoHorasInd {
	
	/**
	 * Returns null when getChartItems returns null or anything throws; an employee without a name
	 * row still yields data, with an empty item list.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject params) {
	
	JapeSession.SessionHandle hnd = null;
	JdbcWrapper jdbc = null;
	
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			chartItems = getChartItems(params, jdbc);
			if (chartItems == null)
				return null;
			
			// Only the first analysis row is read, and its DETALHEANALISE labels both the first
			// axis and the subtitle.
			ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
						
			String eixos[] = { analiseRes.getString("DETALHEANALISE"), "Saldo em Horas", "Horas" };
			String series[] = { "Horas" };
			String unidades[] = { "hora(s)" };

			ChartData chartData = null;
			chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series, unidades);

			return new AnalyticData(analiseRes.getString("NOMEANALISE"), "do " + analiseRes.getString("DETALHEANALISE"),
					"", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"),
					chartData, BibliotecaAnalytics.OpcoesUnidade.HORAS.getValor());

			
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
		}
	}

	/**
	 * CODFUNC and CODEMP are read as numbers, so a missing key throws here and evaluate turns that
	 * into null.
	 */
	private ArrayList<ChartItem> getChartItems(JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
		
		ArrayList<ChartItem> chartItems = new ArrayList<>();
		BigDecimal codFunc = requestBody.get("CODFUNC").getAsBigDecimal();
		BigDecimal codEmp = requestBody.get("CODEMP").getAsBigDecimal();
		ExtratoPontoHelper helper = new ExtratoPontoHelper(jdbc);
		NativeSql sql = null;
		NativeSql nomeFuncSql = null;
		ResultSet res = null;
		ResultSet nomeFuncRes = null;
		
		JsonArray array = null;
		JsonObject object = null;
		
		StringBuilder sindados = new StringBuilder();
		StringBuilder tradicional = new StringBuilder();
		
		// Balance from TFPPTS, summed over the months between DTINICIO and DTFIM as each row's
		// SALDO plus SALDOACRESC.
		sindados.append("SELECT SUM(SALDO+SALDOACRESC) AS BCOHORAS ");
		sindados.append("FROM TFPPTS ");
		sindados.append("WHERE CODEMP = :CODEMP ");
		sindados.append("AND CODFUNC = :CODFUNC ");
		sindados.append("AND MES >= :DTINICIO ");
		sindados.append("AND MES <= :DTFIM ");
		
		// Balance from TFPBHS, taken only at the latest REFERENCIA before DTFIM for unauthorised
		// rows: opening balance plus credits and extra compensation, minus debits and payments,
		// plus absences, all in minutes.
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
			sql.setReuseStatements(true);
			
			nomeFuncSql = new NativeSql(jdbc);
			nomeFuncSql.appendSql("SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
			nomeFuncSql.setReuseStatements(true);
			
			// The closing day becomes the day part of both window dates.
			int diaApuraPonto = helper.getDiaApuraPonto(codEmp, codFunc);
			
			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(new Date().getTime());
			int mes  = cal.get(Calendar.MONTH);
			int ano  = cal.get(Calendar.YEAR);
			
			// Calendar months run 0 to 11, so mes++ gives the current month as 1 to 12; on closing
			// day 1 the 0-based value is kept and reads as the previous month, e.g. March (2)
			// gives 1/2, the first of February.
			if(diaApuraPonto > 1) {
				mes++;
			} else if(mes == 0) {
				mes = 12;
				ano -= 1;
			}
			
			// The date is built as a day/month/year string; with day 20 in December the month
			// becomes 12, and in a day-1 January case it is December of the year before.
			String dtFim    = diaApuraPonto + "/" + mes + "/" + ano; 
			
			// The start repeats the same month rule on the date twelve months back, e.g. closing
			// day 10 in May gives 10/5 of the previous year.
			cal.setTimeInMillis(TimeUtils.dataAdd(new Timestamp(new Date().getTime()), -12, Calendar.MONTH).getTime());
			mes  = cal.get(Calendar.MONTH);
			ano  = cal.get(Calendar.YEAR);
			
			if(diaApuraPonto > 1) {
				mes++;
			}
			
			// A 0 month remains only on closing day 1 when twelve months back is January, and it
			// becomes December of the year before that.
			String dtInicio = diaApuraPonto + "/" + (mes == 0 ? 12 : mes) + "/" + (mes == 0 ? ano - 1 : ano);
			
			// Setting A selects the TFPPTS sum over the window, and B selects the TFPBHS snapshot,
			// which needs no start date; any other value returns null, which evaluate passes on.
			String atuMovmen = helper.getAtualizaMovimentoMensal(codEmp, codFunc);
			sql.cleanParameters();
			sql.resetSqlBuf();
			
			if("A".equals(atuMovmen)) {
				sql.appendSql(sindados.toString());
				sql.setNamedParameter("DTINICIO", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtInicio)));
			}else if("B".equals(atuMovmen)) {
				sql.appendSql(tradicional.toString());
				// Rebuilt from the start-date month plus one and the current year, e.g. closing
				// day 10 in May gives 10/6 of this year.
				dtFim    = diaApuraPonto + "/" + (mes + 1) + "/" + TimeUtils.getYear(TimeUtils.getNow()); 
			}else {
				return null;
			}
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// Both date strings are day/month/year text parsed by TimeUtils.toTimestamp and passed
			// through resetFullTime before binding.
			sql.setNamedParameter("DTFIM", FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(dtFim)));
			
			res = sql.executeQuery();
			
			// An aggregate without GROUP BY returns one row even when nothing matches; the SUM is
			// then NULL and getInt reads it as 0, so the chart shows zero hours.
			if(res.next()) {
				nomeFuncSql.cleanParameters();
				nomeFuncSql.setNamedParameter("CODEMP", codEmp);
				nomeFuncSql.setNamedParameter("CODFUNC", codFunc);
				nomeFuncRes = nomeFuncSql.executeQuery();
				
				// No item is added when the employee has no TFPFUN row, which leaves the list
				// empty rather than null.
				if(nomeFuncRes.next()) {
					array = new JsonArray();
					object = new JsonObject();
					
					// getInt drops any fraction of the sum, and the whole number is handled as
					// minutes when converted to hours.
					int    valor = res.getInt("BCOHORAS");
					object.addProperty("value", FolhaTimeUtils.converterMinutosEmHoras(valor));
					array.add(object);
					
					ChartItem chartItem = new ChartItem(nomeFuncRes.getString("NOMEFUNC"), array, 1, "Horas", null);
					chartItems.add(chartItem);
				}
				nomeFuncRes.close();
			}
			res.close();
			
		}catch(Exception e) {
			e.printStackTrace();
			// Rethrown after printing, so evaluate's catch returns null.
			throw e;
		}finally {
			// Both statements are released whether the queries succeed or fail.
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		
			if(nomeFuncSql != null) {
				NativeSql.releaseResources(nomeFuncSql);
				nomeFuncSql = null;
			}
		}
		
		return chartItems;
		
	
	}

	
}

/*
 * Reports how long ago the employee in the request last had a salary change, as one chart item.
 * The item's value reads like "Há 1 ano e 2 meses", and its label shows the old and new salary.
 * evaluate opens the session, builds the item through getChartItems and adds the analysis metadata
 * from AnalyticUtils.getAnalise. getChartItems reads the FPCODHISREA parameter through
 * getValueFromParameter, narrows those history codes with getCodHistNaoSindical, then walks the
 * salary history newest first. History rows dated on an occurrence start of those codes are left
 * out of the walk.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.analytics.BibliotecaAnalytics;
import br.com.meldaria.pes.model.analytics.ChartData;
import br.com.meldaria.pes.model.analytics.ChartItem;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.util.ArrayList;

public class UltimoAumentoSalarial {
	
	/**
	 * Errors after the salary query starts are caught inside getChartItems, which then returns an
	 * empty list. The chart is still built from that list, so only failures outside that catch
	 * reach evaluate's null return.
	 */
	public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
		
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
			
			ResultSet analiseRes;
			String tipoGrafico;
			String detalheAnalise;
			String nomeAnalise;
			BigDecimal score;
			BigDecimal sequencia;
			
			chartItems = this.getChartItems(requestBody, jdbc);
			analiseRes = AnalyticUtils.getAnalise(jdbc, id);
			analiseRes.next();
			tipoGrafico = analiseRes.getString("CHARTTYPE");
			detalheAnalise = analiseRes.getString("DETALHEANALISE");
			nomeAnalise = analiseRes.getString("NOMEANALISE");
			score = analiseRes.getBigDecimal("SCORE");
			sequencia = analiseRes.getBigDecimal("SEQUENCIA");
			
			String eixos[] = {
					detalheAnalise,
					"Reais",
					"Qtd."
			};
			
			String series[] = {
					"Média"
			};
			
			ChartData chartData = new ChartData(tipoGrafico, chartItems, eixos, series);
			
			analiseRes.close();
			
			return new AnalyticData(
				nomeAnalise,
				" do colaborador",
				"",
				id, 
				score, 
				sequencia, 
				chartData, 
				BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor()
			);
			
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
	 * Finds the TSIPAR row whose CHAVE matches parameter with LIKE. field picks the TEXTO column
	 * as a String or the INTEIRO column as a BigDecimal, and any other field name falls through to
	 * the final null. A missing row raises the PES_E01410 error registered through SKError.
	 */
	public Object getValueFromParameter(JdbcWrapper jdbc, String parameter, String field) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TSIPAR WHERE CHAVE LIKE :CHAVE");
			sql.setNamedParameter("CHAVE", parameter);
			res = sql.executeQuery();
			
			if(res.next()) {
				if (field.equals("TEXTO"))
					return res.getString("TEXTO");
				else if (field.equals("INTEIRO"))
					return res.getBigDecimal("INTEIRO");
			} else {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01410", new Exception("O parâmetro '" + parameter + "' não foi configurado"));
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The exception is printed and then rethrown, so callers still receive it after the
			// finally block releases the query.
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
		
		return null;
	}
	
	/**
	 * Keeps only the codes in the comma-separated codHistList whose TFPHIS row has REAJSALSIND =
	 * 'N', and joins them back with commas. For example, "1,2,3" where only 2 and 3 qualify gives
	 * "2,3", and no match gives an empty string. codHistList goes into the SQL text as it is, so
	 * it must already be a valid list.
	 */
	public String getCodHistNaoSindical(JdbcWrapper jdbc, String codHistList) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODHISTOCOR FROM TFPHIS WHERE CODHISTOCOR IN (" + codHistList + ") AND REAJSALSIND = 'N'");
			res = sql.executeQuery();
			String resultado = "";
			Boolean setaVirgula = false;
			while(res.next()) {
				if(!setaVirgula) {
					resultado = res.getString("CODHISTOCOR");
					setaVirgula = true;
				} else {
					resultado += "," + res.getString("CODHISTOCOR");
				}
			}
			
			return resultado;
		} catch (Exception e) {
			e.printStackTrace();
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
	 * Returns a list holding at most one item. The list is empty if the salary query or the
	 * building of the item fails.
	 */
	private ArrayList<ChartItem> getChartItems(JsonObject requestBody, JdbcWrapper jdbc) throws SQLException {
		ArrayList<ChartItem> analyticItems = new ArrayList<ChartItem>();
		ChartItem chartItem;		
		NativeSql sql = null;
		ResultSet res = null;
		String codList = null;
		String codFunc = requestBody.get("CODFUNC").getAsString();
		String codEmp = requestBody.get("CODEMP").getAsString();
		BigDecimal salBaseAtual = requestBody.get("SALBASE").getAsBigDecimal(); 
		// The current salary and each history salary are truncated to two decimals before being
		// compared. This keeps BigDecimal.equals from treating 1500.0 and 1500.00 as different.
		salBaseAtual = salBaseAtual.setScale(2, RoundingMode.DOWN);		
		BigDecimal salBaseAnterior = BigDecimal.ZERO;
		Timestamp referenciaRegistroAtual;
		Timestamp referenciaMudanca = null;
		String dataEmAnosEMeses;
		String descricao = "";
		boolean alterouSalario;
		ArrayList<String> arrayList = new ArrayList<String>();
		
		try {
			codList = (String) this.getValueFromParameter(jdbc, "FPCODHISREA", "TEXTO");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// If the parameter is missing, or the narrowing fails or leaves nothing, codList ends up
		// null or empty and no history row is excluded below.
		try {
			codList = this.getCodHistNaoSindical(jdbc, codList);
		} catch (Exception e) {
			codList = null;
			e.printStackTrace();
		}
			
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("  SELECT nullvalue(nullvalue(SALBASE, REMUNBASE),0) AS SALBASE, REFERENCIA FROM TFPHFU HFU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			
			if(codList != null && !codList.isEmpty())
				sql.appendSql(" AND REFERENCIA NOT IN (SELECT DTINICOCOR FROM TFPOCO OCO WHERE OCO.CODFUNC = HFU.CODFUNC AND OCO.CODEMP = HFU.CODEMP AND OCO.CODHISTOCOR IN (" + codList + "))");
						
			sql.appendSql(" ORDER BY REFERENCIA DESC");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			
			// Passes the SQL buffer through MacroTranslator for the connection's dialect, so the
			// nullvalue macro in the query is rendered for that database.
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
		
			res = sql.executeQuery();
			
			alterouSalario = false;
			int count = 1;
			
			// Rows come newest first, and the loop stops at the first row whose salary differs
			// from the current one. referenciaMudanca holds the reference of the previous, newer
			// row, which is the earliest row still at the current salary. Example: salaries 3000,
			// 3000, 2500 with a current 3000 stop on the third row and measure time from the
			// second row's reference. If the very first row differs, its own reference is used.
			while (res.next() && !alterouSalario) {
				salBaseAnterior = res.getBigDecimal("SALBASE");
				salBaseAnterior = salBaseAnterior.setScale(2, RoundingMode.DOWN);
				referenciaRegistroAtual = res.getTimestamp("REFERENCIA");
				if(!salBaseAtual.equals(salBaseAnterior)) {
					alterouSalario = true;
					
					if(count == 1) {
						dataEmAnosEMeses = retornaStringEmAnosEMeses(referenciaRegistroAtual);
					}else {
						dataEmAnosEMeses = retornaStringEmAnosEMeses(referenciaMudanca);
					}
					
					descricao = "De: R$ " + formataValorComVirgulaEPonto(salBaseAnterior) + " / Para: R$ " + formataValorComVirgulaEPonto(salBaseAtual);
					arrayList.add(dataEmAnosEMeses);
				}
				referenciaMudanca = referenciaRegistroAtual;
				count += 1;
			}
			
			// When no row differs, including when the history is empty, the value is "Nunca teve"
			// and the label is " =( ".
			if (!alterouSalario && arrayList.isEmpty()) {
				arrayList.add("Nunca teve");
				descricao = " =( ";
			}
			
			JsonArray array = new JsonArray();
			JsonObject object = new JsonObject();
			// arrayList holds exactly one entry at this point, so the count passed to ChartItem is
			// always 1.
			object.addProperty("value", arrayList.get(0));
			array.add(object);
						
			chartItem = new ChartItem(descricao, array, arrayList.size(), "Reais", null);
			analyticItems.add(chartItem);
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
		
		return analyticItems;
	}
	
	private String formataValorComVirgulaEPonto(BigDecimal valor) {
		// The pattern adds grouping and two fixed decimals. The grouping and decimal symbols
		// follow the JVM's default locale, so 1234.5 prints as 1,234.50 in an English locale.
		DecimalFormat decFormat = new DecimalFormat("#,###,##0.00");
		return decFormat.format(valor);
	}
	
	/**
	 * Counts whole 365-day years, then whole 30-day months in the remainder, measured against the
	 * current clock. Example: 400 days gives 1 year plus 35 days, which is 1 month, so the text is
	 * "Há 1 ano e 1 mês". 45 days gives "Há 1 mês".
	 */
	private String retornaStringEmAnosEMeses(Timestamp dtUltimaOcorrencia) {
		Timestamp hoje = new Timestamp(System.currentTimeMillis());				
		long diff = hoje.getTime() - dtUltimaOcorrencia.getTime();
		
		// anos de 365 dias e meses de 30 dias
		long diffYear = (long) Math.floor(diff / (365 * 24 * 60 * 60 * 1000.0));
		// The 1000.0 literal makes the millisecond constants double, so 365 * 24 * 60 * 60 * 1000
		// never has to fit in an int. The remainder can reach 364 days, so the month count ranges
		// from 0 to 12.
		long diffMonth = (long) (Math.floor(diff % (365 * 24 * 60 * 60 * 1000.0)) / (30 * 24 * 60 * 60 * 1000.0));
		String res = "Há ";
		String yearsOrYear = "";
		String monthsOrMonth = "";
		String and = "";
		
		if(diffYear > 0) {
			
			if(diffYear == 1) {
				yearsOrYear = " ano";				
			} else if(diffYear > 1) {
				yearsOrYear = " anos";
			}
			
			res = res + diffYear + yearsOrYear;	
			
			if(diffMonth > 0) {
				and = " e ";
				res = res + and;
				
				if(diffMonth == 1) {
					monthsOrMonth = " mês";
				}else if(diffMonth > 1) {
					monthsOrMonth = " meses";
				}
			
				res = res + diffMonth + monthsOrMonth;
			}
			
		} else {
			if(diffMonth > 0) {
				if(diffMonth == 1) {
					monthsOrMonth = " mês";
				}else if(diffMonth > 1) {
					monthsOrMonth = " meses";
				}
				
				res = res + diffMonth + monthsOrMonth;
			}else {
				// Under 30 days the whole text is replaced, dropping the "Há" prefix.
				res = "Menos de 1 mês";
			}
		}
		return res;
	}
}

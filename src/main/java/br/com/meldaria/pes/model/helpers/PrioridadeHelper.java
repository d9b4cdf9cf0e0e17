/*
 * Computes and maintains request priorities and deadlines from the per-type parameters in TFPPRI
 * and the request rows in TFPREQ. Each method opens its own NativeSql over the caller's
 * JdbcWrapper and releases it in a finally block. A new request's priority is its type's URGENCIA
 * plus its impact, and its deadline is today plus the type's MAXDIAS.
 * updateAllPendingRequestsPriorities later raises the stored priority of open requests as that
 * deadline nears. getOrderedListOfPriorities emits JSON objects with the urgencia, requestType and
 * maxDias keys that updatePrioritiesUrgency reads back, and errors are registered through SKError,
 * caught and printed, so callers only see a null, zero or false result.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.GregorianCalendar;
import java.util.Iterator;

public class PrioridadeHelper {
	
	// Fórmula das prioridades: PRIORIDADE = URGENCIA + IMPACTO
	public static BigDecimal calculateInitialPriority(String requestType, BigDecimal impacto, JdbcWrapper jdbc) {
		// A null impact counts as zero, so the result then equals the type's urgency alone.
		if(impacto==null)
			impacto = BigDecimal.ZERO;

		// String da query
		String query = "SELECT URGENCIA FROM TFPPRI WHERE REQUESTTYPE = :REQUESTTYPE";
		
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal priority = null;
		try {
			// Instância do objeto para execução da query nativa
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			
			sql.setNamedParameter("REQUESTTYPE", requestType);

			rs = sql.executeQuery();

			// Verifica se existe o tipo de requisição na tabela
			if (rs.next()) {
				// Only the first row for the type is read; a null URGENCIA is registered as
				// PES_E01222 and thrown into the catch below, leaving the result null.
				BigDecimal urgencia = rs.getBigDecimal("URGENCIA");
				if(urgencia==null)
					throw (IllegalStateException)
					SKError.registry(TSLevel.ERROR, "PES_E01222", new IllegalStateException("Erro ao buscar urgência do tipo de requisição."));
				priority = urgencia.multiply( BigDecimal.valueOf(2) );
				// The returned priority is urgency plus impact, e.g. URGENCIA 3 and impacto 2 give
				// 5.
				priority = urgencia.add(impacto);
			}else {
				// An unknown request type registers PES_E01223; the catch only prints it, and the
				// method returns null instead of propagating.
				throw (Exception)
				SKError.registry(TSLevel.ERROR, "PES_E01223", new Exception("Erro ao calcular prioridade."));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The result set is closed in its own try so that a close failure still lets the
			// NativeSql be released.
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e1) {
				e1.printStackTrace();

			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return priority;
	}
	
	/**
	 * Raises PRIORIDADE of every request with STATUS 0 or 1 that has a deadline: by 3 when
	 * overdue, by 2 within the last day and by 1 within the last three days. The increment is
	 * added to the stored value, so each call raises it again.
	 */
	public static void updateAllPendingRequestsPriorities(JdbcWrapper jdbc) {
		String select = "SELECT ID, PRIORIDADE, DTLIMITE FROM TFPREQ WHERE (STATUS = 0 OR STATUS = 1) AND DTLIMITE IS NOT NULL ORDER BY DTLIMITE DESC";
		String update = "UPDATE TFPREQ SET PRIORIDADE = :PRIORIDADE WHERE ID = :ID";
		NativeSql sqlSelect = null, sqlUpdate = null;
		ResultSet rs = null;
		GregorianCalendar cal = null;
		
		try {
			sqlSelect = new NativeSql(jdbc);
			
			sqlSelect.appendSql(select);

			rs = sqlSelect.executeQuery();
			
			if (rs.next()) {
				// The update statement is only prepared when at least one open request with a
				// deadline exists, and it is reused for every row.
				sqlUpdate = new NativeSql(jdbc);
				sqlUpdate.appendSql(update);
				boolean atualizado = false;
				BigDecimal id = null, prioridade = null, novaPrioridade = null;
				// hoje is read once, so every row is compared against the same instant.
				Timestamp dtLimite = null, hoje = TimeUtils.getNow(), vespera = null, tresDias = null;
				do {
					// Per-row values are reset so that nothing from the previous row carries into
					// this one.
					atualizado = false;
					id = null;
					prioridade = null;
					novaPrioridade = null;
					dtLimite = null;
					vespera = null;
					tresDias = null;
					
					id = rs.getBigDecimal("ID");
					prioridade = rs.getBigDecimal("PRIORIDADE");
					dtLimite = rs.getTimestamp("DTLIMITE");
					
					if(dtLimite != null) {
						cal = new GregorianCalendar();
						cal.setTime(dtLimite);
						
						// The calendar shifts cumulatively: -1 day gives the eve, and a further -2
						// days gives three days before. For example, DTLIMITE on the 10th at 12:00
						// yields vespera on the 9th at 12:00 and tresDias on the 7th at 12:00, so
						// a run on the 8th adds 1.
						cal.add(GregorianCalendar.DAY_OF_MONTH, -1);
						vespera = new Timestamp( cal.getTimeInMillis() );
						
						cal.add(GregorianCalendar.DAY_OF_MONTH, -2);
						tresDias = new Timestamp( cal.getTimeInMillis() );
						
						// aumentar o grau de prioridade da requisição a medida que sua data limite se aproxima
						// vencidas
						if( hoje.after(dtLimite) ) {
							// The branches go from most to least urgent, so each row gets a single
							// increment; a deadline more than three days away leaves
							// novaPrioridade null and the row untouched.
							novaPrioridade = prioridade.add( BigDecimal.valueOf(3) );
						}
						// 1 dia antes de vencer
						else if( hoje.after(vespera) ) {
							novaPrioridade = prioridade.add( BigDecimal.valueOf(2) );
						}
						// 3 dias antes de vencer	
						else if( hoje.after(tresDias) ) {
							novaPrioridade = prioridade.add( BigDecimal.valueOf(1) );
						}
						
						// atualizar prioridade
						if(novaPrioridade != null) {
							// Parameters are cleared before rebinding because the same statement
							// serves every row.
							sqlUpdate.cleanParameters();
							sqlUpdate.setNamedParameter("PRIORIDADE", novaPrioridade);
							sqlUpdate.setNamedParameter("ID", id);							
							// A false result is only logged, and the loop moves on to the next
							// request.
							atualizado = sqlUpdate.executeUpdate();
							
							if(!atualizado)
								System.err.println("Erro ao atualizar priodidade da requisição de ID: " + id);
						}
						
						cal = null;
					}
					
				} while (rs.next()); // para cada requisição a ser atualizada

			}
			
		}   catch (Exception e) {
			// Any exception stops the remaining rows from being processed and is only printed.
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e1) {
				e1.printStackTrace();
			}

			if (sqlSelect != null) {
				NativeSql.releaseResources(sqlSelect);
				sqlSelect = null;
			}
			
			// Both statements are released independently; sqlUpdate is still null when the select
			// returned no rows.
			if (sqlUpdate != null) {
				NativeSql.releaseResources(sqlUpdate);
				sqlUpdate = null;
			}
		}
		
	}
	
	/**
	 * Writes URGENCIA and MAXDIAS for each JSON element's requestType and ignores any impact
	 * fields. The loop stops at the first element whose update reports false, registering
	 * PES_E01224, and the method then returns false; an empty array also returns false.
	 */
	public static boolean updatePrioritiesUrgency(JsonArray requestsPriorities, JdbcWrapper jdbc) {
		boolean updated = false;
		
		String query = "UPDATE TFPPRI SET URGENCIA = :URGENCIA, MAXDIAS = :MAXDIAS WHERE REQUESTTYPE = :REQUESTTYPE";
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql(query);
			
			Iterator<JsonElement> iterator = requestsPriorities.iterator();
			JsonObject requestPriority = null;
			String requestType = null;
			BigDecimal urgencia = null, maxDias = null;
			
			// iterar sobre os elementos do array
			while( iterator.hasNext() ) {
				// deve ser descartado os parâmetros de impacto enviados para atualização
				requestPriority = iterator.next().getAsJsonObject();
				
				requestType = JsonUtils.getString(requestPriority, "requestType");
				urgencia = JsonUtils.getBigDecimal(requestPriority, "urgencia");
				maxDias = JsonUtils.getBigDecimal(requestPriority, "maxDias");
				
				sql.setNamedParameter("URGENCIA", urgencia);
				sql.setNamedParameter("MAXDIAS", maxDias);
				sql.setNamedParameter("REQUESTTYPE", requestType);

				updated = sql.executeUpdate();
						
				if(!updated)
					throw (SQLException)
					SKError.registry(TSLevel.ERROR, "PES_E01224", new SQLException("Erro ao atualizar prioridades."));					
				
				// Parameters are cleared after each element so the next one binds a fresh set on
				// the same statement.
				sql.cleanParameters();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return updated;
	}
	
	/**
	 * Returns 0 when the type is unknown or the query fails, because the registered PES_E01225 is
	 * caught here; a SQL NULL MAXDIAS also reads as 0 through getInt.
	 */
	public static int getMaxDias(String requestType, JdbcWrapper jdbc) {		
		// String da query
		String query = "SELECT MAXDIAS FROM TFPPRI WHERE REQUESTTYPE = :REQUESTTYPE";
		
		NativeSql sql = null;
		ResultSet rs = null;
		int maxDias = 0;
		try {
			// Instância do objeto para execução da query nativa
			sql = new NativeSql(jdbc);
			
			sql.appendSql(query);
			
			sql.setNamedParameter("REQUESTTYPE", requestType);

			rs = sql.executeQuery();

			// Verifica se existe o tipo de requisição na tabela
			if (rs.next()) {				
				maxDias = rs.getInt("MAXDIAS");
			}else {
				throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01225", new IllegalStateException("Erro ao buscar parâmetros de prioridade da requisição."));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e1) {
				e1.printStackTrace();

			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return maxDias;
	}
	
	/**
	 * Missing rows (PES_E01226) and query errors keep the initial ZERO, and a null IMPACTO is
	 * mapped to zero as well, so the result is never null.
	 */
	public static BigDecimal getImpactoFromTFPREQ(BigDecimal reqId, JdbcWrapper jdbc) {
		// String da query
		String query = "SELECT IMPACTO FROM TFPREQ WHERE ID = :ID";
		
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal impacto = BigDecimal.ZERO;
		try {
			// Instância do objeto para execução da query nativa
			sql = new NativeSql(jdbc);
			
			sql.appendSql(query);
			
			sql.setNamedParameter("ID", reqId);

			rs = sql.executeQuery();

			// Verifica se existe a requisição na tabela
			if (rs.next()) {				
				impacto = rs.getBigDecimal("IMPACTO");
				impacto = (impacto!=null) ? impacto:BigDecimal.ZERO;
			}else {
				throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01226", new IllegalStateException("Erro ao buscar impacto da requisição."));
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e1) {
				e1.printStackTrace();

			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return impacto;
	}
	
	/**
	 * Returns the executeUpdate result; when that is false, PES_E01227 is registered, thrown,
	 * caught and printed, and false is still returned.
	 */
	public static boolean changeRequestImpact(BigDecimal reqId, BigDecimal newImpact, JdbcWrapper jdbc) {
		boolean updated = false;
		
		String query = "UPDATE TFPREQ SET IMPACTO = :IMPACTO WHERE ID = :ID";
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql(query);
			
			sql.setNamedParameter("IMPACTO", newImpact);
			sql.setNamedParameter("ID", reqId);
			
			updated = sql.executeUpdate();
			
			if(!updated)
				throw (SQLException)
				SKError.registry(TSLevel.ERROR, "PES_E01227", new SQLException("Erro ao atualizar impacto."));					
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return updated;
	}
	
	// Fórmula da data limite: DTLIMITE = Data Atual + MAXDIAS
	public static Date calculateDtLimite(String requestType, JdbcWrapper jdbc) {
		Date dtLimite = null;
		try {
			// getMaxDias yields 0 for an unknown type, so the deadline then falls on today.
			int maxDias = PrioridadeHelper.getMaxDias(requestType, jdbc);
			
			Timestamp today = TimeUtils.getNow();
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(today);
			// For example, MAXDIAS 5 on the 10th gives the 15th; the current time of day is
			// carried into the millis passed to java.sql.Date.
			cal.add(GregorianCalendar.DAY_OF_MONTH, maxDias);
			
			dtLimite = new Date(cal.getTimeInMillis());
		} catch(Exception e) {
			e.printStackTrace();
		}
		return dtLimite;
	}
	
	/**
	 * Builds one JSON object per TFPPRI row, highest URGENCIA first. Returns null if the query
	 * fails before the array is created; a row with a null URGENCIA registers PES_E01228, and the
	 * rows collected before it are returned.
	 */
	public static JsonArray getOrderedListOfPriorities(JdbcWrapper jdbc) {
		JsonArray requests = null;
		
		// String da query
		String query = "SELECT * FROM TFPPRI ORDER BY URGENCIA DESC";
		
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			// Instância do objeto para execução da query nativa
			sql = new NativeSql(jdbc);
			
			sql.appendSql(query);

			rs = sql.executeQuery();

			requests = new JsonArray();
			JsonObject request = null;
			BigDecimal urgencia = null, maxDias = null;
			String requestType = null;
			// enquanto houver leituras
			while (rs.next()) {
				request = new JsonObject();
				
				urgencia = rs.getBigDecimal("URGENCIA");
				requestType = rs.getString("REQUESTTYPE");
				maxDias = rs.getBigDecimal("MAXDIAS");
				
				// erro
				if (urgencia == null) {
					rs.close();
					throw (IllegalStateException)
					SKError.registry(TSLevel.ERROR, "PES_E01228", new IllegalStateException("Erro ao buscar valor da prioridade da requisição do tipo: " + requestType));
				}
									
				request.addProperty("urgencia", urgencia);
				request.addProperty("requestType", requestType);
				request.addProperty("maxDias", maxDias);
				
				requests.add(request);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e1) {
				e1.printStackTrace();

			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return requests;
	}
}

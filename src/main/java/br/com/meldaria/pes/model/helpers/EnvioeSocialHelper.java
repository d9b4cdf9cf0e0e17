package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;

public class EnvioeSocialHelper {
	public static final String AGUARDANDO_JOB = "J";
	public static final String INICIADO_EVENTO = "I";
	public static final String ENVIO_FINALIZADO = "E";
	/**
	 * The pendency's REFERENCIA is carried through the JSON queue as text in this pattern, then
	 * read back with JsonUtils.getTimestamp.
	 */
	private static SimpleDateFormat sdfDateTime = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	
	/**
	 * Does nothing when the queue is empty or when EsocialHelper.isGerandoEvento() reports that a
	 * generation is already running.
	 */
	public void init(JdbcWrapper jdbc) throws Exception  {		
		JsonArray filaEnvio = getFila(jdbc);
		
		if(filaEnvio.size() > 0 && !EsocialHelper.isGerandoEvento()) {
			geraEventos(filaEnvio, jdbc);		
		}
	}

	private void geraEventos(JsonArray filaEnvio, JdbcWrapper jdbc) throws Exception{
		EsocialHelper helper = new EsocialHelper();
		
		JsonObject object = null;
		BigDecimal codEmp = null;
		Timestamp dtRef = null;
		String evento = null;
		String chave = null;
		BigDecimal id = null;
		BigDecimal idPendencia = null;
		
		for(JsonElement jsonElement : filaEnvio) {
			object = jsonElement.getAsJsonObject();
			codEmp = JsonUtils.getBigDecimal(object, "CODEMP");
			dtRef = JsonUtils.getTimestamp(object, "REFERENCIA");
			evento = JsonUtils.getString(object, "EVENTO");
			chave = JsonUtils.getString(object, "CHAVE");
			id = JsonUtils.getBigDecimal(object, "ID");
			idPendencia = JsonUtils.getBigDecimal(object, "IDPENDENCIA");
			
			updatePendenciaEItemFila(jdbc, id, idPendencia, INICIADO_EVENTO);
			helper.gerarEvento(codEmp, dtRef, evento, chave, BigDecimal.ZERO);
			// Status updates never throw (see updateItemFila), so a failed update is only printed
			// and the loop goes on.
			updatePendenciaEItemFila(jdbc, id, idPendencia, ENVIO_FINALIZADO);
		}
	}
	
	/**
	 * Any query error is printed and swallowed, so the caller gets the rows read so far, or an
	 * empty array, and init then does nothing.
	 */
	private JsonArray getFila(JdbcWrapper jdbc) throws SQLException {
		NativeSql sql = null;
		ResultSet rs = null;
		JsonArray eventos = new JsonArray();
		JsonObject evento = null;
		
		try {
				sql = new NativeSql(jdbc);
				sql.appendSql("SELECT T.ID, T.IDTFPSPEN, P.CHAVE, P.EVENTO, P.CODEMP, P.REFERENCIA, t.IDTFPSPEN ");
				sql.appendSql("FROM TFPFILAESOCIAL t ");
				sql.appendSql("JOIN TFPSPEN P ON p.ID = t.IDTFPSPEN ");
				sql.appendSql("WHERE T.STATUS = :STATUS ");
				// Orders by the queue row's REFERENCIA, which insertFilaEnvio sets to the insert
				// time, so items are processed in the order they were queued, not by the
				// pendency's own reference date.
				sql.appendSql("ORDER BY t.REFERENCIA ");
				sql.setNamedParameter("STATUS", AGUARDANDO_JOB);
				
				rs = sql.executeQuery();

				while (rs.next()) {
					evento = new JsonObject();
					evento.addProperty("ID", rs.getBigDecimal("ID"));
					evento.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
					// This is P.REFERENCIA, the pendency's date, not the queue time used in ORDER
					// BY.
					evento.addProperty("REFERENCIA", sdfDateTime.format(rs.getTimestamp("REFERENCIA")));
					evento.addProperty("CHAVE", rs.getString("CHAVE"));
					evento.addProperty("EVENTO", rs.getString("EVENTO"));
					evento.addProperty("IDPENDENCIA", rs.getBigDecimal("IDTFPSPEN"));
					eventos.add(evento);
				}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return eventos;
	}
	
	/**
	 * Updates the queue row first, then the pendency, giving both the same status. Each update
	 * commits or fails on its own.
	 */
	private static void updatePendenciaEItemFila(JdbcWrapper jdbc, BigDecimal idItemFila, BigDecimal idPendencia, String status) {
		updateItemFila(jdbc, idItemFila, status);
		updatePendencia(jdbc, idPendencia, status);
	}
	
	/**
	 * Exceptions are printed and not rethrown. A null id matches no row, so nothing is updated.
	 */
	public static void updateItemFila(JdbcWrapper jdbc, BigDecimal idItemFila, String status) {
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFILAESOCIAL ");
			sql.appendSql("SET STATUS = :STATUS ");
			sql.appendSql("WHERE ID = :ID ");
			sql.setNamedParameter("STATUS", status);
			sql.setNamedParameter("ID", idItemFila);
			sql.executeUpdate();
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Same rules as updateItemFila, applied to TFPSPEN.
	 */
	public static void updatePendencia(JdbcWrapper jdbc, BigDecimal idPendencia, String status) {
		NativeSql sql = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPSPEN ");
			sql.appendSql("SET STATUS = :STATUS ");
			sql.appendSql("WHERE ID = :ID ");
			sql.setNamedParameter("STATUS", status);
			sql.setNamedParameter("ID", idPendencia);
			sql.executeUpdate();
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	//Ações
	
	public static void insertItensFila(Timestamp referencia, String evento, String chave, BigDecimal codEmp) throws Exception  {
		// Uses the core facade's JdbcWrapper, not one passed in by the caller.
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
		JdbcWrapper jdbc = dwfEntityFacade.getJdbcWrapper();
		
		// The pendency is inserted first because the queue row stores its ID in IDTFPSPEN. If this
		// insert throws, no queue row is written.
		BigDecimal idTFPSPEN = insertPendencia(jdbc, referencia, evento, chave, codEmp);
		insertFilaEnvio(jdbc, idTFPSPEN);
	}
	
	private static void insertFilaEnvio(JdbcWrapper jdbc, BigDecimal idTFPSPen) throws Exception {
		NativeSql sql = null;
		// A null from getNewId falls back to ID 1, so on an empty table the first row gets ID 1.
		BigDecimal id = FolhaUtils.getNewId(jdbc, "TFPFILAESOCIAL", "ID");
		if(id == null)
			id = BigDecimal.ONE;
		// This timestamp is what getFila orders by, so the queue is processed first in, first out.
		Timestamp referencia = TimeUtils.getNow();
		String status = AGUARDANDO_JOB;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPFILAESOCIAL ");
			sql.appendSql("(ID, REFERENCIA, IDTFPSPEN, STATUS) ");
			sql.appendSql("VALUES (:ID, :REFERENCIA, :IDTFPSPEN, :STATUS) ");
			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("IDTFPSPEN", idTFPSPen);
			sql.setNamedParameter("STATUS", status);
			sql.executeUpdate();
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	private static BigDecimal insertPendencia(JdbcWrapper jdbc, Timestamp referencia, String evento, String chave, BigDecimal codEmp) throws Exception {
		NativeSql sql = null;
		// The ID is returned only if the insert below succeeds; errors are printed and rethrown, so
		// no queue item is created for a missing pendency.
		BigDecimal id = FolhaUtils.getNewId(jdbc, "TFPSPEN", "ID");
		if(id == null)
			id = BigDecimal.ONE;
		String status = AGUARDANDO_JOB;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("INSERT INTO TFPSPEN ");
			sql.appendSql("(ID, REFERENCIA, EVENTO, CHAVE, STATUS, CODEMP) ");
			sql.appendSql("VALUES (:ID, :REFERENCIA, :EVENTO, :CHAVE, :STATUS, :CODEMP) ");
			sql.setNamedParameter("ID", id);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("EVENTO", evento);
			sql.setNamedParameter("CHAVE", chave);
			sql.setNamedParameter("STATUS", status);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.executeUpdate();
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		
		return id;
	}	
}

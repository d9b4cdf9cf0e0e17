/*
 * Writes bus-line records to TFPLIN from JSON input: a single insert, a partial update, a bulk
 * fare change and a bulk delete. Each method builds one NativeSql on the wrapper passed to the
 * constructor, releases it in finally, and then calls closeSession on that wrapper whether or not
 * the statement succeeded. Fares are bound at two decimals with half-even rounding, and each
 * insert or update stamps DTALTER with the current time.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;

public class LinhasDeOnibusHelper {

	private JdbcWrapper jdbc;
	private EntityFacade entityFacade;
	
	public LinhasDeOnibusHelper(JdbcWrapper jdbc, EntityFacade entityFacade) {
		this.jdbc = jdbc;
		this.entityFacade = entityFacade;
	}
	
	/**
	 * The new CODLINHA comes from FolhaUtils.getNewId before the insert is built. Every line saved
	 * here gets TIPO 'T'.
	 */
	public void helperSaveLinha(JsonObject linha) throws Exception {
		NativeSql sql = null;
		BigDecimal nextId = FolhaUtils.getNewId(this.jdbc, "TFPLIN", "CODLINHA");
		String descrLinha = JsonUtils.getString(linha, "descrLinha");
		BigDecimal vlrTarifa = JsonUtils.getBigDecimal(linha,"vlrTarifa");
		Timestamp dtAlter = TimeUtils.getNow();
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("INSERT INTO TFPLIN (CODLINHA, DESCRLINHA, VLRTARIFA, DTALTER, TIPO) ");
			sql.appendSql("VALUES(:CODLINHA, :DESCRLINHA, :VLRTARIFA, :DTALTER, 'T')");
			sql.setNamedParameter("CODLINHA", nextId);
			sql.setNamedParameter("DESCRLINHA", descrLinha);
			// Half-even rounding to two places sends 4.125 to 4.12 and 4.135 to 4.14.
			sql.setNamedParameter("VLRTARIFA", vlrTarifa.setScale(2, RoundingMode.HALF_EVEN));
			sql.setNamedParameter("DTALTER", dtAlter);
			sql.executeUpdate();
		}catch (Exception ex) {
			throw ex;
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			this.jdbc.closeSession();
		}
	}

	
	public void helperUpdateLinha(JsonObject linha) throws Exception {
		NativeSql sql = null;
		String descrLinha = null;
		BigDecimal vlrTarifa = null;
		BigDecimal codLinha = JsonUtils.getBigDecimal(linha, "codLinha");
		if (JsonUtils.getString(linha, "descrLinha")!=null) {
			descrLinha = JsonUtils.getString(linha, "descrLinha");
		}
		if (JsonUtils.getBigDecimal(linha, "vlrTarifa")!=null) {
			vlrTarifa = JsonUtils.getBigDecimal(linha,"vlrTarifa");
		}
		Timestamp dtAlter = TimeUtils.getNow();
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("UPDATE TFPLIN ");
			sql.appendSql("SET DTALTER=:DTALTER ");
			if (descrLinha!=null) {
				sql.appendSql(" ,DESCRLINHA=:DESCRLINHA");
				sql.setNamedParameter("DESCRLINHA", descrLinha);
			}
			if (vlrTarifa!=null) {
				sql.appendSql(" ,VLRTARIFA=:VLRTARIFA");
				sql.setNamedParameter("VLRTARIFA", vlrTarifa.setScale(2, RoundingMode.HALF_EVEN));
			}
			sql.appendSql(" WHERE CODLINHA=:CODLINHA");
			sql.setNamedParameter("CODLINHA", codLinha);
			sql.setNamedParameter("DTALTER", dtAlter);
			sql.executeUpdate();
		}catch (Exception ex) {
			throw ex;
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			this.jdbc.closeSession();
		}
	}

	
	/**
	 * Sets one fare on many lines at once. The CODLINHA of each array element is joined with
	 * commas into the IN list, with a comma before every element but the first. For example,
	 * [{CODLINHA:1},{CODLINHA:4}] gives "IN (1,4)".
	 */
	public void atualizaTarifas(JsonArray linhas, BigDecimal tarifa) throws Exception {
		NativeSql sql = null;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < linhas.size(); i++) {
			if (i>0 && i<linhas.size()) {
				builder.append(",");
			}
			builder.append(JsonUtils.getBigDecimal(linhas.get(i).getAsJsonObject(), "CODLINHA"));
		}
		Timestamp dtAlter = TimeUtils.getNow();
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("UPDATE TFPLIN ");
			sql.appendSql("SET DTALTER=:DTALTER ");
			sql.appendSql(" ,VLRTARIFA=:VLRTARIFA");
			sql.appendSql(" WHERE CODLINHA IN (");
			sql.appendSql(builder.toString());
			sql.appendSql(")");
			sql.setNamedParameter("VLRTARIFA", tarifa.setScale(2, RoundingMode.HALF_EVEN));
			sql.setNamedParameter("DTALTER", dtAlter);
			sql.executeUpdate();
		}catch (Exception ex) {
			throw ex;
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			this.jdbc.closeSession();
		}
	}
	

	
	/**
	 * Builds the same comma-separated CODLINHA list as atualizaTarifas and deletes those lines in
	 * one statement.
	 */
	public void helperDeleteLinha(JsonArray linhas) throws Exception {
		NativeSql sql = null;
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < linhas.size(); i++) {
			if (i>0 && i<linhas.size()) {
				builder.append(",");
			}
			builder.append(JsonUtils.getBigDecimal(linhas.get(i).getAsJsonObject(), "CODLINHA"));
		}
		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("DELETE FROM TFPLIN ");
			sql.appendSql("WHERE CODLINHA IN (");
			sql.appendSql(builder.toString());
			sql.appendSql(")");
			sql.executeUpdate();
		}catch (Exception ex) {
			throw ex;
		}finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			this.jdbc.closeSession();
		}
	}
}

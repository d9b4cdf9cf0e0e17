/*
 * Base for analyses: each subclass turns an analysis id and JSON parameters into AnalyticData, and
 * can fetch its query rows through the shared final getResultSet.
 */
package br.com.meldaria.pes.model.analytics;

import br.com.meldaria.jape.dao.JdbcWrapper;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;

public abstract class AbstractAnalise {
	
	public abstract AnalyticData evaluate(BigDecimal id, JsonObject obj);
	
	public final ResultSet getResultSet(BigDecimal id, JsonObject obj, JdbcWrapper jdbc) throws Exception {
		return AnalyticUtils.getResultSet(id, obj, jdbc);
	}

}

/*
 * Opens a JDBC session and, on Oracle when the parameter folha.padrao.data.oracle is false, sets
 * the session date format to DD/MM/YYYY so later date text in SQL is read that way. A null wrapper
 * raises a registered error instead.
 */
package br.com.meldaria.pes.model.jdbc;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class JdbcWrapperFolha {

	public static void openSession(JdbcWrapper jdbc) throws Exception {

		if (jdbc != null) {
			jdbc.openSession();

			if (jdbc.isOracle() && !MGECoreParameter.getParameterAsBoolean("folha.padrao.data.oracle")) {
				NativeSql sql = new NativeSql(jdbc);
				sql.appendSql("ALTER SESSION SET NLS_DATE_FORMAT='DD/MM/YYYY'");
				sql.executeUpdate();
				NativeSql.releaseResources(sql);
				sql = null;
			}
		} else
			throw SKError.registry(TSLevel.ERROR, "PES_E00943", new Exception("JDBC não pode ser nulo."));
	}
}

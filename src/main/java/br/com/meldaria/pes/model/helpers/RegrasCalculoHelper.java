/*
 * Loads every event code from TFPEVE as a list of integers, in the order the query returns them.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class RegrasCalculoHelper {
    /**
     * Returns an empty list when TFPEVE has no rows. DBUtils closes the result set and statement
     * in the finally block, so they are closed even when the query fails, and the exception is
     * rethrown unchanged.
     */
    public static List<Integer> getAllEventos(JdbcWrapper jdbc) throws Exception {
        List<Integer> result = new ArrayList<>();
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT CODEVENTO FROM TFPEVE");

            rs = sql.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt("CODEVENTO"));
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }

        return result;
    }
}

package br.com.meldaria.pes.model.folha.utils;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Opening and releasing of the database resources the payroll code uses. Every close accepts
 * nulls and swallows the errors of closing, so it can be called from a finally block; resources
 * are released in the order given (result sets, then statements, then the connection, then the
 * session).
 */
public final class DBUtils {

    private DBUtils() {
    }

    /** A connection of the host's facade, with its session already open. */
    public static JdbcWrapper openConnection() throws Exception {
        JdbcWrapper jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
        jdbc.openSession();
        return jdbc;
    }

    public static void closeConnections(JdbcWrapper jdbc) {
        JdbcWrapper.closeSession(jdbc);
    }

    public static void closeConnections(JapeSession.SessionHandle hnd) {
        if (hnd != null) {
            JapeSession.close(hnd);
        }
    }

    public static void closeConnections(JdbcWrapper jdbc, JapeSession.SessionHandle hnd) {
        closeConnections(jdbc);
        closeConnections(hnd);
    }

    public static void closeConnections(NativeSql... sqls) {
        // A null array does nothing. Null elements are handed to NativeSql.releaseResources as
        // they are.
        if (sqls == null) {
            return;
        }
        for (NativeSql sql : sqls) {
            NativeSql.releaseResources(sql);
        }
    }

    public static void closeConnections(NativeSql sql, JdbcWrapper jdbc) {
        closeConnections(sql);
        closeConnections(jdbc);
    }

    public static void closeConnections(NativeSql sql, JdbcWrapper jdbc, JapeSession.SessionHandle hnd) {
        // The statement is released before the connection and the session it runs on.
        closeConnections(sql);
        closeConnections(jdbc, hnd);
    }

    public static void closeConnections(ResultSet... results) {
        if (results == null) {
            return;
        }
        for (ResultSet rs : results) {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException ignored) {
                    // already closed or broken: nothing left to release
                }
            }
        }
    }

    /** Also closes the given CachedRowSet (a ResultSet) and its statement. */
    public static void closeConnections(ResultSet rs, NativeSql sql) {
        // The result set is closed before its statement is released.
        closeConnections(rs);
        closeConnections(sql);
    }

    public static void closeConnections(ResultSet rs, NativeSql sql, JdbcWrapper jdbc) {
        closeConnections(rs, sql);
        closeConnections(jdbc);
    }

    public static void closeConnections(ResultSet rs, NativeSql sql, JdbcWrapper jdbc, JapeSession.SessionHandle hnd) {
        closeConnections(rs, sql);
        closeConnections(jdbc, hnd);
    }

    /** The columns of the current row, by column label, in their order. */
    public static Map<String, Object> getFieldsData(ResultSet rs) throws SQLException {
        Map<String, Object> fields = new LinkedHashMap<String, Object>();
        ResultSetMetaData md = rs.getMetaData();
        for (int i = 1; i <= md.getColumnCount(); i++) {
            // Labels are upper-cased. A later column with the same label, ignoring case, replaces
            // the earlier value but keeps the first column's position.
            fields.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
        }
        return fields;
    }

    /** The column as an Integer; null when the column is SQL NULL. */
    public static Integer getInteger(ResultSet rs, String column) throws SQLException {
        // getInt gives 0 for SQL NULL. wasNull must be checked right after the read to tell the
        // two apart.
        int v = rs.getInt(column);
        return rs.wasNull() ? null : Integer.valueOf(v);
    }

    /** Replaces every occurrence of the text in the statement's SQL. */
    public static void replaceString(NativeSql sql, String target, String replacement) {
        // Edits the statement's own buffer in place, so it only affects the statement if it runs
        // before execution. A null replacement removes the target.
        StringBuffer buf = sql.getSqlBuf();
        String text = buf.toString().replace(target, replacement == null ? "" : replacement);
        buf.setLength(0);
        buf.append(text);
    }
}

/* Stand-in for the host platform's JDBC helpers: close result sets, statements and connections quietly. */
package com.meldaria.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class JdbcUtils {

    public static void closeResultSet(ResultSet rs) {
        close(rs);
    }

    public static void closeStatement(Statement st) {
        close(st);
    }

    public static void closeConnection(Connection conn) {
        close(conn);
    }

    private static void close(AutoCloseable c) {
        if (c != null) {
            try {
                c.close();
            } catch (Exception e) {
                // closed quietly
            }
        }
    }
}

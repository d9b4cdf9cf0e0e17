/*
 * Stand-in for the host platform's JDBC wrapper: real JDBC over the embedded H2 database of
 * H2Database, in Oracle mode (isOracle() is true, dialect 0).
 */
package br.com.meldaria.jape.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class JdbcWrapper {

    public static final int ORACLE_DIALECT = 0;

    private int sessions;
    private boolean translateMacros = true;

    public void openSession() throws SQLException {
        H2Database.connection();
        sessions++;
    }

    public void closeSession() {
        if (sessions > 0) {
            sessions--;
        }
    }

    public static void closeSession(JdbcWrapper jdbc) {
        if (jdbc != null) {
            jdbc.closeSession();
        }
    }

    public boolean isOracle() {
        return true;
    }

    public boolean isSQLServer() {
        return false;
    }

    /** The vendor name of the database: Oracle, as the H2 database runs in Oracle mode. */
    public String getDatabaseVendor() {
        return "oracle";
    }

    public int getDialect() {
        return ORACLE_DIALECT;
    }

    public Connection getConnection() throws SQLException {
        return H2Database.connection();
    }

    public String getUserName() throws SQLException {
        return getConnection().getMetaData().getUserName();
    }

    public PreparedStatement getPreparedStatement(String sql) throws SQLException {
        return getConnection().prepareStatement(translateMacros ? br.com.meldaria.jape.sql.MacroTranslator.translate(sql) : sql);
    }

    public void setTranslateMacros(boolean translateMacros) {
        this.translateMacros = translateMacros;
    }

    public boolean isTranslateMacros() {
        return translateMacros;
    }
}

/*
 * Stand-in for the host platform's database address used by the script runner. Host, instance
 * and credentials are kept as given, but connections always go to the stand-in database on this
 * machine (system property "pes.db.url", see br.com.meldaria.jape.dao.H2Database), which runs
 * in Oracle mode; the kind defaults to ORACLE.
 */
package br.com.meldaria.skw.environment;

import br.com.meldaria.jape.dao.H2Database;
import br.com.meldaria.jape.dao.OracleConnection;

import java.sql.Connection;
import java.sql.DriverManager;

public class DataSource {

    private String host;
    private String sidInstance;
    private String user;
    private String pass;
    private DBType dbType = DBType.ORACLE;

    public void setHost(String host) {
        this.host = host;
    }

    public void setSidInstance(String sidInstance) {
        this.sidInstance = sidInstance;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public void setDbType(DBType dbType) {
        this.dbType = dbType;
    }

    public boolean isOracleType() {
        return dbType == null || dbType == DBType.ORACLE;
    }

    /** A new connection to the stand-in database. */
    public Connection getConnection() throws Exception {
        H2Database.connection();
        return OracleConnection.wrap(DriverManager.getConnection(H2Database.url(), System.getProperty("pes.db.user", "sa"),
                System.getProperty("pes.db.password", "")));
    }
}

/*
 * Stand-in for the host platform's database layer: opens the embedded H2 database (Oracle mode)
 * named by the system property "pes.db.url", creates the tables of schema.sql that are missing,
 * adds the Oracle functions H2 lacks as aliases, fills the host's data dictionary for the tables
 * (DataDictionary), and keeps one connection per thread.
 */
package br.com.meldaria.jape.dao;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public final class H2Database {

    public static final String DEFAULT_URL = "jdbc:h2:./pesdb;MODE=Oracle;DEFAULT_NULL_ORDERING=HIGH;AUTO_SERVER=FALSE";

    private static final ThreadLocal<Connection> CONNECTIONS = new ThreadLocal<>();
    private static volatile boolean prepared;

    private H2Database() {
    }

    /**
     * The URL of the setting, with H2's inlining of single-row sub-selects such as (SELECT CASE ... END FROM DUAL) turned
     * off: with it, H2 fails on such a column when the query is wrapped again as a derived table (paging).
     */
    public static String url() {
        String url = System.getProperty("pes.db.url", DEFAULT_URL);
        return url.toUpperCase().contains("OPTIMIZE_SIMPLE_SINGLE_ROW_SUBQUERIES") ? url : url + ";OPTIMIZE_SIMPLE_SINGLE_ROW_SUBQUERIES=FALSE";
    }

    public static Connection connection() throws SQLException {
        Connection conn = CONNECTIONS.get();
        if (conn == null || conn.isClosed()) {
            conn = OracleConnection.wrap(DriverManager.getConnection(url(), System.getProperty("pes.db.user", "sa"),
                    System.getProperty("pes.db.password", "")));
            conn.setAutoCommit(true);
            prepare(conn);
            CONNECTIONS.set(conn);
        }
        return conn;
    }

    private static synchronized void prepare(Connection conn) throws SQLException {
        if (prepared) {
            return;
        }
        try (Statement st = conn.createStatement()) {
            for (String ddl : statements("functions.sql")) {
                st.execute(ddl);
            }
            for (String ddl : statements("schema.sql")) {
                createMissing(st, ddl);
            }
        }
        DataDictionary.fill(conn);
        prepared = true;
    }

    /** Creates a table of the schema when it is missing, and the columns it lacks when it exists. */
    private static void createMissing(Statement st, String ddl) throws SQLException {
        String upper = ddl.toUpperCase();
        if (!upper.startsWith("CREATE TABLE")) {
            st.execute(ddl);
            return;
        }
        int open = ddl.indexOf('(');
        String table = ddl.substring("CREATE TABLE".length(), open).trim();
        st.execute("CREATE TABLE IF NOT EXISTS " + ddl.substring("CREATE TABLE".length()).trim());
        for (String column : splitTopLevel(ddl.substring(open + 1, ddl.lastIndexOf(')')))) {
            String c = column.trim();
            if (!c.isEmpty() && !c.toUpperCase().startsWith("PRIMARY KEY")) {
                st.execute("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + c);
            }
        }
    }

    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        StringBuilder cur = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '(') depth++;
            if (ch == ')') depth--;
            if (ch == ',' && depth == 0) {
                parts.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(ch);
            }
        }
        parts.add(cur.toString());
        return parts;
    }

    /** The statements of a resource at the root of the class path, separated by lines that end with ';'. */
    static List<String> statements(String resource) throws SQLException {
        List<String> result = new ArrayList<>();
        try (InputStream in = H2Database.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                return result;
            }
            StringBuilder cur = new StringBuilder();
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String t = line.trim();
                if (t.isEmpty() || t.startsWith("--")) {
                    continue;
                }
                cur.append(line).append('\n');
                if (t.endsWith(";")) {
                    String stmt = cur.toString().trim();
                    result.add(stmt.substring(0, stmt.length() - 1));
                    cur.setLength(0);
                }
            }
        } catch (java.io.IOException e) {
            throw new SQLException(e);
        }
        return result;
    }
}

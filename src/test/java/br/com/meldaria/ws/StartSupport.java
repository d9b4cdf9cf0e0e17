package br.com.meldaria.ws;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Drives the start as its command line does (a request written to a file, the answer parsed), and
 * makes or reads test data with parameterised SQL.
 */
public final class StartSupport {

    private StartSupport() {
    }

    /**
     * A null json runs the command with no request file. Otherwise the request is written as UTF-8
     * to a temp file, which is deleted even if the run throws.
     */
    public static JsonObject run(String command, String target, String json) throws Throwable {
        if (json == null) {
            // The answer must be a JSON object, or getAsJsonObject throws.
            return JsonParser.parseString(Start.execute(command, target)).getAsJsonObject();
        }
        Path file = Files.createTempFile("request", ".json");
        Files.write(file, json.getBytes(StandardCharsets.UTF_8));
        try {
            return JsonParser.parseString(Start.execute(command, target, file.toString())).getAsJsonObject();
        } finally {
            Files.delete(file);
        }
    }

    /** The scheduler's call of a job, which takes no request. */
    public static JsonObject job(String name) throws Throwable {
        return run("job", name, null);
    }

    /** A step run by a test, which may throw anything. */
    @FunctionalInterface
    public interface Acao {
        void run() throws Throwable;
    }

    /** Runs a step as the signed-in user codUsu (the pes.user.id setting), restoring the previous user after. */
    public static void comoUsuario(String codUsu, Acao acao) throws Throwable {
        // The previous value is cleared or put back, so later tests see the user they started
        // with.
        String before = System.getProperty("pes.user.id");
        System.setProperty("pes.user.id", codUsu);
        try {
            acao.run();
        } finally {
            if (before == null) {
                System.clearProperty("pes.user.id");
            } else {
                System.setProperty("pes.user.id", before);
            }
        }
    }

    /** The service's response body. */
    public static JsonObject service(String serviceMethod, String json) throws Throwable {
        // Gives null when the answer has no responseBody member.
        return run("service", serviceMethod, json).getAsJsonObject("responseBody");
    }

    /**
     * The arguments come in pairs. An odd count throws ArrayIndexOutOfBoundsException, and a
     * non-String name throws ClassCastException.
     */
    private static NativeSql statement(JdbcWrapper jdbc, String text, Object... namesAndValues) {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql(text);
        for (int i = 0; i < namesAndValues.length; i += 2) {
            sql.setNamedParameter((String) namesAndValues[i], namesAndValues[i + 1]);
        }
        return sql;
    }

    /** Runs an insert, update or delete with named parameters given as name, value, name, value... */
    public static void update(String text, Object... namesAndValues) throws Exception {
        // Each call opens and closes its own session.
        JdbcWrapper jdbc = new JdbcWrapper();
        jdbc.openSession();
        NativeSql sql = statement(jdbc, text, namesAndValues);
        try {
            sql.executeUpdate();
        } finally {
            // Resources are released before the session closes, also when the statement fails.
            NativeSql.releaseResources(sql);
            jdbc.closeSession();
        }
    }

    /** The rows of a query with named parameters, each a map from column name to value. */
    public static List<Map<String, Object>> query(String text, Object... namesAndValues) throws Exception {
        JdbcWrapper jdbc = new JdbcWrapper();
        jdbc.openSession();
        NativeSql sql = statement(jdbc, text, namesAndValues);
        try {
            // A query with no rows gives an empty list.
            List<Map<String, Object>> rows = new ArrayList<>();
            ResultSet rs = sql.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    // Labels are upper-cased so lookups such as "CELULAR" do not depend on the
                    // driver's case. A repeated label keeps the later column's value, and
                    // LinkedHashMap keeps the select order.
                    row.put(md.getColumnLabel(c).toUpperCase(), rs.getObject(c));
                }
                rows.add(row);
            }
            return rows;
        } finally {
            NativeSql.releaseResources(sql);
            jdbc.closeSession();
        }
    }
}

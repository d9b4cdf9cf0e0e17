/*
 * Stand-in for the host platform's update script parser. A script file holds blocks; each
 * starts with a header line
 *   --@script id=001 ocorrencia=100 executar=SE_NAO_EXISTIR objeto=TFPFUN.NOVACOL requer=99 nome="..." objetivo="..."
 * and its SQL follows up to the next header. A last line ";" or "/" closing the SQL is dropped.
 */
package br.com.meldaria.skw.environment.upd.db;

import br.com.meldaria.skw.environment.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DBScriptParser {

    private static final String HEADER = "--@script";
    private static final Pattern ATTR = Pattern.compile("(\\w+)=(\"([^\"]*)\"|(\\S+))");

    public List<DBScript> parse(File file) throws Exception {
        List<DBScript> scripts = new ArrayList<>();
        DBScript cur = null;
        StringBuilder sql = new StringBuilder();
        for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
            if (line.trim().startsWith(HEADER)) {
                finish(cur, sql, scripts);
                cur = new DBScript();
                Matcher m = ATTR.matcher(line.trim().substring(HEADER.length()));
                while (m.find()) {
                    cur.set(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
                }
                sql.setLength(0);
            } else if (cur != null) {
                sql.append(line).append('\n');
            }
        }
        finish(cur, sql, scripts);
        return scripts;
    }

    private static void finish(DBScript script, StringBuilder sql, List<DBScript> scripts) {
        if (script == null) {
            return;
        }
        String text = sql.toString().trim();
        while (text.endsWith(";") || text.endsWith("/")) {
            text = text.substring(0, text.length() - 1).trim();
        }
        script.setScript(text);
        scripts.add(script);
    }

    /** Whether the table (or view), or the TABLE.COLUMN, named by the script exists. */
    public static boolean databaseObjectExists(DBScript script, Connection conn) throws Exception {
        String name = script.getNomeObjeto();
        if (name == null || name.trim().isEmpty()) {
            return false;
        }
        String[] parts = name.trim().toUpperCase().split("\\.");
        DatabaseMetaData md = conn.getMetaData();
        try (ResultSet rs = parts.length > 1 ? md.getColumns(null, null, parts[0], parts[1])
                : md.getTables(null, null, parts[0], null)) {
            return rs.next();
        }
    }

    /** The SQL to run for the script on that database; the stand-in database takes it as written. */
    public static String adaptSql(DBScript script, Connection conn, DataSource dataSource) {
        return script.getScript();
    }
}

package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.ReajusteSalarialHelper;

import com.meldaria.util.TimeUtils;

import java.io.InputStream;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.Clob;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * The payroll's function library: SQL loading (the files under sql/ beside this class), text
 * padding for the tax-guide files, date arithmetic and the payroll rules (vacation periods and
 * days, leaves, working days, DSR, 13th salary months, salary reduction). Formulas call its public
 * static methods by name (the interpreter is given this class through addStaticMethods).
 *
 * Tables read: TFPFUN (employee), TFPFER (vacation: acquisition period, start, days, allowance),
 * TFPOCO with TFPHIS (occurrences; HIS.AFASTAMENTO 'N' none, 'F' vacation, any other code a
 * leave; HIS.FALTA 'S' an absence), TFPFCPU (salary reduction / contract suspension), TFPFOL
 * (payroll entries), TFPBAS (payroll heads), TFPREGCALC (calculation rule), TFPTPR (rescission
 * types), TFPCGH/TFPHOR (workloads), TFPRPO (time punches), TSICONF (key=value settings).
 */
public class BibliotecaFolha {

    /** Side on which pad fills. */
    public enum Lado {
        ESQUERDA, DIREITA
    }

    // ---------------------------------------------------------------- SQL

    private static JdbcWrapper jdbc() {
        return EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
    }

    /** The statement of the SQL file at path (relative to this class's package). */
    public static NativeSql buildSQL(String path) throws Exception {
        return new NativeSql(jdbc(), BibliotecaFolha.class, path);
    }

    /** Runs the SQL file name (".sql" added when missing) with the parameters and keeps its rows. */
    public static ResultSetVisitor buildSQL(String name, Map<String, Object> params) throws Exception {
        // ".sql" is added only when missing, so "x" and "x.sql" load the same file.
        NativeSql sql = buildSQL(name.endsWith(".sql") ? name : name + ".sql");
        ResultSet rs = null;
        try {
            for (Map.Entry<String, Object> p : params.entrySet()) {
                sql.setNamedParameter(p.getKey(), p.getValue());
            }
            rs = sql.executeQuery();
            ResultSetVisitor v = new ResultSetVisitor();
            // The rows are copied into the visitor before the finally block closes the result set
            // and statement, so the returned object does not depend on the connection.
            v.visit(rs);
            return v;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
    }

    /** The column of the first row of the query as a BigDecimal; zero when there is no row or value. */
    public static BigDecimal getBigDecimalSQL(String name, Map<String, Object> params, String column) throws Exception {
        ResultSetVisitor v = buildSQL(name, params);
        // A value that is not a BigDecimal goes through its text, so a non-numeric value throws
        // NumberFormatException instead of giving zero.
        Object o = v.getRows().isEmpty() ? null : v.getFirstValue(column);
        if (o == null) {
            return BigDecimal.ZERO;
        }
        return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
    }

    /** Parameters CODEMP and CODFUNC, to which callers add their own. */
    public static Map<String, Object> getParamCodEmpFunc(BigDecimal codEmp, BigDecimal codFunc) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("CODEMP", codEmp);
        params.put("CODFUNC", codFunc);
        return params;
    }

    // ---------------------------------------------------------------- text

    /** The text filled with fill on the given side up to size characters (cut to size when longer). */
    public static String pad(String text, String fill, Lado lado, int size) {
        String s = text == null ? "" : text;
        if (s.length() >= size) {
            // A text longer than size keeps its rightmost characters when filling on the left and
            // its leftmost when filling on the right: pad("12345", "0", ESQUERDA, 3) gives "345".
            return lado == Lado.ESQUERDA ? s.substring(s.length() - size) : s.substring(0, size);
        }
        StringBuilder b = new StringBuilder();
        // The fill may be longer than one character; it is repeated and then cut to fit: pad("7",
        // "ab", ESQUERDA, 4) gives "aba7".
        while (b.length() + s.length() < size) {
            b.append(fill);
        }
        String f = b.substring(0, size - s.length());
        return lado == Lado.ESQUERDA ? f + s : s + f;
    }

    /** The text filled with spaces on the right up to size characters. */
    public static String padr(String text, int size) {
        return pad(text, " ", Lado.DIREITA, size);
    }

    /** The number with zeros on the left up to size digits. */
    public static String stringZero(int value, int size) {
        return pad(String.valueOf(value), "0", Lado.ESQUERDA, size);
    }

    /** The value with two decimals and a dot ("1234.50"); "0.00" for null. */
    public static String formatNumeric(BigDecimal value) {
        // Locale.US fixes the dot as decimal separator whatever the default locale, and the
        // pattern has no grouping: 1234567.5 gives "1234567.50". DecimalFormat rounds half-even,
        // so 2.345 gives "2.34" and 2.355 gives "2.36".
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(value == null ? BigDecimal.ZERO : value);
    }

    /** "S" when the value is one of the comma-separated list, else "N". */
    public static String fTemNaLista(Short value, String lista) {
        if (value != null && lista != null) {
            for (String item : lista.split(",")) {
                // Items are trimmed and compared as text, so "1, 2" matches 2 but "02" does not.
                if (item.trim().equals(String.valueOf(value))) {
                    return "S";
                }
            }
        }
        return "N";
    }

    // ---------------------------------------------------------------- dates

    /** The date plus days, months and years (any may be negative). */
    public static Timestamp somaData(Timestamp data, int dias, int meses, int anos) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(data.getTime());
        // Years, then months, then days: 30 Jan 2023 plus one month and one day gives 28 Feb then
        // 1 Mar; adding the day first would give 28 Feb.
        c.add(Calendar.YEAR, anos);
        c.add(Calendar.MONTH, meses);
        c.add(Calendar.DAY_OF_MONTH, dias);
        return new Timestamp(c.getTimeInMillis());
    }

    /** Whole years from inicio to fim. */
    public static int calculaQtdAnos(Timestamp inicio, Timestamp fim) {
        Calendar a = Calendar.getInstance();
        a.setTimeInMillis(inicio.getTime());
        Calendar b = Calendar.getInstance();
        b.setTimeInMillis(fim.getTime());
        int anos = b.get(Calendar.YEAR) - a.get(Calendar.YEAR);
        // The last year counts only once its month and day are reached: 15 Mar 2020 to 14 Mar 2021
        // gives 0. Time of day is not compared.
        if (b.get(Calendar.MONTH) < a.get(Calendar.MONTH)
                || b.get(Calendar.MONTH) == a.get(Calendar.MONTH) && b.get(Calendar.DAY_OF_MONTH) < a.get(Calendar.DAY_OF_MONTH)) {
            anos--;
        }
        return anos;
    }

    /** Last day of the month of the date. */
    public static Timestamp getMonthEnd(Timestamp data) {
        return TimeUtils.getMonthEnd(data);
    }

    /** The text of the resource at path (relative to the class's package), read as UTF-8. */
    public static String loadStringFromResource(Class<?> baseClass, String path) throws Exception {
        // A path without a leading "/" is resolved against the package of baseClass.
        InputStream in = baseClass.getResourceAsStream(path);
        if (in == null) {
            throw new IllegalArgumentException("Recurso não encontrado: " + path);
        }
        try {
            // The stream is read whole before finally closes it, so the returned text holds every
            // byte of the resource.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    /** The rows of the query, each a map from upper-case column label to value. */
    private static List<Map<String, Object>> query(String text, Object... namesAndValues) throws Exception {
        NativeSql sql = new NativeSql(jdbc());
        ResultSet rs = null;
        try {
            sql.appendSql(text);
            // Arguments are name, value pairs; a trailing name without a value is ignored.
            for (int i = 0; i + 1 < namesAndValues.length; i += 2) {
                sql.setNamedParameter((String) namesAndValues[i], namesAndValues[i + 1]);
            }
            rs = sql.executeQuery();
            ResultSetMetaData md = rs.getMetaData();
            List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
            while (rs.next()) {
                Map<String, Object> row = new HashMap<String, Object>();
                for (int c = 1; c <= md.getColumnCount(); c++) {
                    Object v = rs.getObject(c);
                    // CLOBs are read as text so the row holds a String, not a LOB bound to the
                    // result set closed below.
                    if (v instanceof Clob) {
                        v = rs.getString(c);
                    }
                    // Keys are upper-cased labels so lookups like "TOTAL" work whatever case the
                    // driver returns; a later column with the same label replaces an earlier one.
                    row.put(md.getColumnLabel(c).toUpperCase(), v);
                }
                rows.add(row);
            }
            return rows;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
    }

    private static Map<String, Object> first(List<Map<String, Object>> rows) {
        // No row gives an empty map, so callers get null from get(...) instead of an exception.
        return rows.isEmpty() ? new HashMap<String, Object>() : rows.get(0);
    }

    private static BigDecimal bd(Object o) {
        if (o == null) {
            return null;
        }
        return o instanceof BigDecimal ? (BigDecimal) o : new BigDecimal(o.toString());
    }

    private static int num(Object o) {
        // intValue drops decimals, so 2.9 gives 2; a non-Number is parsed first and throws when
        // its text is not numeric.
        return o == null ? 0 : ((Number) (o instanceof Number ? o : bd(o))).intValue();
    }

    private static LocalDate ld(Object o) {
        if (o == null) {
            return null;
        }
        if (o instanceof LocalDate) {
            return (LocalDate) o;
        }
        if (o instanceof java.time.LocalDateTime) {
            return ((java.time.LocalDateTime) o).toLocalDate();
        }
        // Any other value is taken as a java.util.Date (Timestamp, java.sql.Date) and its fields
        // are read in the default time zone; other types throw ClassCastException.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(((Date) o).getTime());
        return LocalDate.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
    }

    private static Timestamp ts(LocalDate d) {
        // Midnight of the day, so every date built here compares equal to a Timestamp of the same
        // day at 00:00.
        return d == null ? null : Timestamp.valueOf(d.atStartOfDay());
    }

    private static LocalDate max(LocalDate a, LocalDate b) {
        return a.isAfter(b) ? a : b;
    }

    private static LocalDate min(LocalDate a, LocalDate b) {
        return a.isBefore(b) ? a : b;
    }

    /** Days of [ini, fim] that fall in [de, ate], both inclusive. */
    private static int overlap(LocalDate ini, LocalDate fim, LocalDate de, LocalDate ate) {
        LocalDate s = max(ini, de);
        LocalDate e = min(fim, ate);
        // Both ends count: a period of one day gives 1; periods that do not meet give 0.
        return s.isAfter(e) ? 0 : (int) ChronoUnit.DAYS.between(s, e) + 1;
    }

    /**
     * Days of [ini, fim] in the month of ref. In a commercial month every month has 30 days: a
     * period reaching the month's last day counts up to day 30 and day 31 is not counted.
     */
    private static int diasNoMes(LocalDate ini, LocalDate fim, LocalDate ref, boolean comercial) {
        LocalDate ms = ref.withDayOfMonth(1);
        LocalDate me = ref.withDayOfMonth(ref.lengthOfMonth());
        LocalDate s = max(ini, ms);
        LocalDate e = min(fim, me);
        if (s.isAfter(e)) {
            return 0;
        }
        if (!comercial) {
            return (int) ChronoUnit.DAYS.between(s, e) + 1;
        }
        // Example in a commercial month: all of February 2024 gives 30 (1 to 30); 10 to 31 March
        // gives 21; a period ending on day 31 counts as ending on day 30.
        int ds = Math.min(s.getDayOfMonth(), 30);
        // Only reaching the month's real last day turns the end into 30; ending on 28 Feb of a
        // leap year leaves it at 28.
        int de = e.equals(me) ? 30 : Math.min(e.getDayOfMonth(), 30);
        return Math.max(0, de - ds + 1);
    }

    // ---------------------------------------------------------------- formula functions

    /** The date plus days (negative goes back). */
    public static Timestamp dataAddDay(Timestamp data, int dias) {
        // Null passes through instead of failing, so formulas can chain it on empty dates.
        return data == null ? null : TimeUtils.dataAddDay(data, dias);
    }

    /** The date plus months (negative goes back); the day is kept or moved to the month's last day. */
    public static Timestamp fSomaMes(Timestamp data, int meses) {
        return data == null ? null : somaData(data, 0, meses, 0);
    }

    /** The value truncated (not rounded) to the decimals; zero for null. */
    public static BigDecimal truncFol(Number valor, int casas) {
        if (valor == null) {
            // Null gives zero already at the requested scale, so callers get the same number of
            // decimals either way.
            return BigDecimal.ZERO.setScale(casas);
        }
        BigDecimal v = valor instanceof BigDecimal ? (BigDecimal) valor : new BigDecimal(valor.toString());
        // DOWN cuts toward zero: 1.239 and -1.239 to two decimals give 1.23 and -1.23.
        return v.setScale(casas, RoundingMode.DOWN);
    }

    /**
     * The text shaped by the edit mask: each '9' (or '0', '#') of the mask takes the next digit of
     * the text, other characters are copied. A ";0" or ";1" at the end of the mask (whether
     * literals are kept) is dropped. "99.999.999/9999-99;0" with "12345678000199" gives
     * "12.345.678/0001-99". Missing digits are left blank.
     */
    public static String formataTexto(String mascara, Object texto) {
        String mask = mascara == null ? "" : mascara;
        int semi = mask.lastIndexOf(';');
        // The suffix is removed only when ';' is the second-to-last character; a ';' anywhere else
        // is copied as a literal.
        if (semi >= 0 && semi == mask.length() - 2) {
            mask = mask.substring(0, semi);
        }
        // Only letters and digits of the text are used, so an already formatted value is reshaped
        // and letters also fill digit slots.
        String digitos = texto == null ? "" : texto.toString().replaceAll("[^0-9A-Za-z]", "");
        StringBuilder b = new StringBuilder();
        int d = 0;
        for (char c : mask.toCharArray()) {
            if (c == '9' || c == '0' || c == '#') {
                // Characters of the text past the mask's last slot are dropped.
                b.append(d < digitos.length() ? digitos.charAt(d++) : ' ');
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** The event codes and payroll types of a comma-separated list as SQL parameters :P0, :P1... */
    private static String inList(String prefix, String lista, List<Object> params, boolean numeros) {
        StringBuilder b = new StringBuilder();
        int n = 0;
        for (String item : lista.split(",")) {
            // Quotes are stripped so both "1,2" and "'S','A'" work; blank items are skipped and
            // give no placeholder.
            String v = item.trim().replace("'", "");
            if (v.isEmpty()) {
                continue;
            }
            if (b.length() > 0) {
                b.append(", ");
            }
            // Each value gets its own named parameter (:EV0, :EV1...) and is bound, never written
            // into the SQL text.
            b.append(':').append(prefix).append(n);
            params.add(prefix + n);
            // With numeros a code that is not a number throws NumberFormatException here.
            params.add(numeros ? (Object) new BigDecimal(v) : v);
            n++;
        }
        return b.toString();
    }

    /**
     * Sum of the values of the events (comma-separated codes) in the employee's payrolls of the
     * types (comma-separated, e.g. "N,F,D") in the month of the reference; zero when none.
     */
    public static BigDecimal fSomaEve(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipFolha, String eventos)
            throws Exception {
        if (eventos == null || eventos.trim().isEmpty() || tipFolha == null || datRef == null) {
            return BigDecimal.ZERO;
        }
        List<Object> params = new ArrayList<Object>();
        String eves = inList("EV", eventos, params, true);
        String tipos = inList("TF", tipFolha, params, false);
        // A list of only commas or quotes gives no placeholders; returning zero avoids an empty
        // "IN ()".
        if (eves.isEmpty() || tipos.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // The month of datRef bounds REFERENCIA, from its first to its last day.
        params.addAll(Arrays.asList("CODEMP", codEmp, "CODFUNC", codFunc, "INI", TimeUtils.getMonthStart(datRef), "FIM",
                TimeUtils.getMonthEnd(datRef)));
        BigDecimal v = bd(first(query("SELECT SUM(VLREVENTO) AS TOTAL FROM TFPFOL WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC"
                + " AND REFERENCIA BETWEEN :INI AND :FIM AND TIPFOLHA IN (" + tipos + ") AND CODEVENTO IN (" + eves + ")",
                params.toArray())).get("TOTAL"));
        // SUM over no rows gives one row with a null total, turned here into zero.
        return v == null ? BigDecimal.ZERO : v;
    }

    /** Value of the bases/events (comma-separated codes) in the employee's payroll of that type and month. */
    public static BigDecimal fBE(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipFolha, String eventos)
            throws Exception {
        return fSomaEve(codEmp, codFunc, datRef, tipFolha, eventos);
    }

    /** The calculation context bound to this thread, or null when none is. */
    private static ContextoFolha contextoAtual() {
        try {
            return ContextoFolha.get();
        } catch (Exception e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- context and settings

    /** Binds the company being calculated, and its city (for holidays), to the context. */
    public static void setCodEmpFolha(BigDecimal codEmp) throws Exception {
        ContextoFolha ctx = ContextoFolha.get();
        // The city is reloaded when the company changes or the stored city is null or zero; a
        // company without a city is therefore queried again on every call.
        if (ctx.getCodEmpFolha() != codEmp.intValue() || ctx.getCodCidFolha() == null
                || ctx.getCodCidFolha().signum() == 0) {
            ctx.setCodEmpFolha(codEmp.intValue());
            BigDecimal codCid = bd(first(query("SELECT CODCID FROM TSIEMP WHERE CODEMP = :CODEMP", "CODEMP", codEmp)).get("CODCID"));
            ctx.setCodCidFolha(codCid == null ? BigDecimal.ZERO : codCid);
        }
    }

    /** Loads the employee's calculation rule (QueTFPPRE) for the context's reference. */
    public static void abrirTFPPRE(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        ContextoFolha ctx = ContextoFolha.get();
        // Without a reference in the context the current month's first day is used.
        Timestamp ref = ctx.getGloDataRef() != null ? ctx.getGloDataRef() : TimeUtils.getMonthStart(TimeUtils.getNow());
        ctx.getQueTFPPRE().abrir(codEmp, codFunc, ref);
    }

    /**
     * The settings saved under the key for the user (0: the system's), as a map. CONFIG holds
     * key=value lines; an unknown key gives an empty map.
     */
    public static Map<String, String> getConfFromTSIConf(int codUsu, String chave) throws Exception {
        Map<String, String> result = new HashMap<String, String>();
        Object config = first(query("SELECT CONFIG FROM TSICONF WHERE CODUSU = :CODUSU AND CHAVE = :CHAVE", "CODUSU", codUsu,
                "CHAVE", chave)).get("CONFIG");
        if (config != null) {
            Properties p = new Properties();
            // Properties format: key=value or key:value lines, '#' comments and backslash escapes;
            // a repeated key keeps its last value.
            p.load(new StringReader(config.toString()));
            for (String k : p.stringPropertyNames()) {
                result.put(k, p.getProperty(k));
            }
        }
        return result;
    }

    /**
     * ORDER BY of the movement query ("M", alias MOV) for the order chosen in the parameter
     * folha.ordem.do.calculo: 1 event code, 2 sequence, 3 reference; "" for any other.
     */
    public static String getOrdem(String tabela, int ordem) {
        // Only the movement table has an order; any other table gives "".
        if (!"M".equals(tabela)) {
            return "";
        }
        switch (ordem) {
        case 1:
            return "MOV.CODEVENTO, MOV.SEQUENCIA";
        case 2:
            return "MOV.SEQUENCIA, MOV.CODEVENTO";
        case 3:
            return "MOV.REFERENCIA, MOV.CODEVENTO, MOV.SEQUENCIA";
        default:
            return "";
        }
    }

    /**
     * The events whose values add up into the base/accumulator codEvento (rows CODA→CODB of
     * sql/queSomaAllEves.sql with CODB = codEvento); kept in the context per accumulator.
     */
    public static List<Integer> prepararListaParaAcumular(int codEvento) throws Exception {
        ContextoFolha ctx = contextoAtual();
        if (ctx != null && ctx.getLisEventosAcumular().containsKey(codEvento)) {
            // The cached list itself is returned, so a caller that changes it changes what later
            // calls get.
            return ctx.getLisEventosAcumular().get(codEvento);
        }
        List<Integer> lista = new ArrayList<Integer>();
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = buildSQL("sql/queSomaAllEves.sql");
            // The whole mapping is read and filtered here; a null CODB or CODA reads as 0.
            rs = sql.executeQuery();
            while (rs.next()) {
                // Duplicate CODA values are dropped and the list keeps the query's order.
                if (rs.getInt("CODB") == codEvento && !lista.contains(rs.getInt("CODA"))) {
                    lista.add(rs.getInt("CODA"));
                }
            }
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
        if (ctx != null) {
            ctx.getLisEventosAcumular().put(codEvento, lista);
        }
        return lista;
    }

    /**
     * The work schedules of every workload (TFPCGH/TFPHOR), by workload code: one Jornada per
     * weekday (DIASEM, 1 Sunday..7 Saturday; a rotation's day of sequence) with up to four
     * entry/exit pairs (by TURNO); a weekday without turns or marked DESCANSOSEM is a rest day.
     */
    public static HashMap<Integer, List<Jornada>> buildJornadas() throws Exception {
        HashMap<Integer, List<Jornada>> result = new HashMap<Integer, List<Jornada>>();
        List<Map<String, Object>> rows = query("SELECT CGH.CODCARGAHOR, CGH.ESCALONAR, CGH.CONSIDERAFERIADOS, CGH.COMPRAVAVTFERIADO,"
                + " HOR.DIASEM, HOR.ENTRADA, HOR.SAIDA, HOR.DESCANSOSEM FROM TFPCGH CGH INNER JOIN TFPHOR HOR ON HOR.CODCARGAHOR = CGH.CODCARGAHOR"
                + " ORDER BY CGH.CODCARGAHOR, HOR.DIASEM, HOR.TURNO");
        Jornada atual = null;
        for (Map<String, Object> r : rows) {
            int carga = num(r.get("CODCARGAHOR"));
            int dia = num(r.get("DIASEM"));
            // Rows come ordered by workload, weekday and turn, so a change of either starts a new
            // day; the day's flags come from its first row.
            if (atual == null || atual.codCarga != carga || atual.diaSem != dia) {
                atual = new Jornada();
                atual.codCarga = carga;
                atual.diaSem = dia;
                atual.isEscalonar = "S".equals(r.get("ESCALONAR"));
                atual.isConsideraFeriados = "S".equals(r.get("CONSIDERAFERIADOS"));
                atual.isCompraVAVTFeriado = "S".equals(r.get("COMPRAVAVTFERIADO"));
                atual.isDescanso = "S".equals(r.get("DESCANSOSEM"));
                result.computeIfAbsent(carga, k -> new ArrayList<Jornada>()).add(atual);
            }
            // A row without ENTRADA adds no turn, and turns past the fourth are ignored.
            if (r.get("ENTRADA") != null && atual.qtdTurno < 4) {
                atual.setEntrada(atual.qtdTurno, num(r.get("ENTRADA")));
                atual.setSaida(atual.qtdTurno, r.get("SAIDA") == null ? null : num(r.get("SAIDA")));
                atual.qtdTurno++;
                // A turn without an exit counts one punch, a complete turn two.
                atual.qtdBatidas += r.get("SAIDA") == null ? 1 : 2;
            }
        }
        for (List<Jornada> lis : result.values()) {
            for (Jornada j : lis) {
                // A day whose rows have no turn is a rest day even when DESCANSOSEM is not "S".
                if (j.qtdTurno == 0) {
                    j.isDescanso = true;
                }
            }
            // A weekly workload (not a rotation) rests on the weekdays (1 Sunday..7 Saturday) it has no rows for.
            Jornada modelo = lis.get(0);
            for (int dia = 1; dia <= 7 && !modelo.isEscalonar; dia++) {
                boolean tem = false;
                for (Jornada j : lis) {
                    tem |= j.diaSem == dia;
                }
                if (!tem) {
                    Jornada folga = new Jornada();
                    folga.codCarga = modelo.codCarga;
                    folga.diaSem = dia;
                    folga.isConsideraFeriados = modelo.isConsideraFeriados;
                    folga.isCompraVAVTFeriado = modelo.isCompraVAVTFeriado;
                    folga.isDescanso = true;
                    lis.add(folga);
                }
            }
            // Sorted after the missing days are added, so a weekly workload lists Sunday to
            // Saturday in order.
            lis.sort((x, y) -> Integer.compare(x.diaSem, y.diaSem));
        }
        return result;
    }

    /** The city (CODCIDTRAB) where the employee works, for holidays; 0 when unknown. */
    public static int getCodCidTrab(BigDecimal codEmp, BigDecimal codFunc) {
        BigDecimal codCid = FeriadoUtilFolha.getCodCid(codEmp, codFunc);
        // No city gives 0, which the holiday checks here read as "no holidays".
        return codCid == null ? 0 : codCid.intValue();
    }

    /**
     * Loads into the parameters the codes of the rescission type (TFPTPR): FGTS, RAIS and CAGED
     * leave codes and the eSocial reason. Codes the type does not have are left as they were.
     */
    public static void carregarParametrosRescisao(PayrollCalcParams params, String tipoResc) throws Exception {
        Map<String, Object> tpr = first(query("SELECT CODAFASTFGTS, CODAFASTRAIS, CODAFASTCAGED, CODMOTDESLIGESOCIAL FROM TFPTPR"
                + " WHERE CODTPR = :CODTPR", "CODTPR", tipoResc));
        // An unknown type throws instead of leaving the parameters half loaded.
        if (tpr.isEmpty()) {
            throw new IllegalArgumentException("Tipo de rescisão não cadastrado: " + tipoResc);
        }
        // A blank or null code does not replace what the parameters already hold.
        if (texto(tpr.get("CODAFASTFGTS")) != null) {
            params.setCodAfastFGTS(texto(tpr.get("CODAFASTFGTS")));
        }
        if (texto(tpr.get("CODAFASTRAIS")) != null) {
            params.setCodAfastRAIS(texto(tpr.get("CODAFASTRAIS")));
        }
        if (texto(tpr.get("CODAFASTCAGED")) != null) {
            params.setCodAfastCAGED(texto(tpr.get("CODAFASTCAGED")));
        }
        if (texto(tpr.get("CODMOTDESLIGESOCIAL")) != null) {
            params.setCodMotDeslEsocial(texto(tpr.get("CODMOTDESLIGESOCIAL")));
        }
    }

    private static String texto(Object o) {
        return o == null || o.toString().trim().isEmpty() ? null : o.toString().trim();
    }

    // ---------------------------------------------------------------- dates and months

    /** First day of the month of the date. */
    public static Timestamp getMonthStart(Timestamp data) {
        return TimeUtils.getMonthStart(data);
    }

    /** Last day of the month before the date's month. */
    public static Timestamp getUltimoDiaDoMesRefAnterior(Timestamp data) {
        // Example: 15 Mar 2024 gives 29 Feb 2024 at midnight.
        return ts(ld(data).withDayOfMonth(1).minusDays(1));
    }

    /** Months from (mesIni, anoIni) to (mesFim, anoFim), both counted: January to March is 3. */
    public static int qtdeMeses(int mesIni, int mesFim, int anoIni, int anoFim) {
        // Example: November 2023 to February 2024 gives 12 + (2 - 11) + 1 = 4. An end before the
        // start gives zero or less.
        return (anoFim - anoIni) * 12 + (mesFim - mesIni) + 1;
    }

    /**
     * The last day used to divide the month: 30 in a commercial month ("C") without residue days,
     * otherwise the real last day of the month.
     */
    public static int buscaUltimoDia(String tipMes, boolean residuo, int mes, int ano) {
        // A commercial month with residue days uses the real length: February 2024 gives 29.
        if ("C".equals(tipMes) && !residuo) {
            return 30;
        }
        return LocalDate.of(ano, mes, 1).lengthOfMonth();
    }

    /**
     * The employee's time-attendance period start for the reference (QuePeriodoApuraPonto); the
     * month's first day when the employee has none.
     */
    public static Timestamp getDatIniApuraPonto(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
        QuePeriodoApuraPonto q = ContextoFolha.get().getQuePeriodoApuraPonto();
        // The query object is shared through the context and reopened here, so it is left holding
        // this employee's period.
        q.abrir(codEmp, codFunc, datRef);
        return q.getDatIni() != null ? q.getDatIni() : TimeUtils.getMonthStart(datRef);
    }

    /** The employee's time-attendance period end for the reference; the month's last day when none. */
    public static Timestamp getDatFimApuraPonto(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
        QuePeriodoApuraPonto q = ContextoFolha.get().getQuePeriodoApuraPonto();
        q.abrir(codEmp, codFunc, datRef);
        return q.getDatFim() != null ? q.getDatFim() : TimeUtils.getMonthEnd(datRef);
    }

    /** When the employee's payroll head of that month and type was last changed; now when there is none. */
    public static Timestamp getDtAlterBas(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, String tipFol) throws Exception {
        Object dt = first(query("SELECT DTALTER FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA"
                + " AND TIPFOLHA = :TIPFOLHA", "CODEMP", codEmp, "CODFUNC", codFunc, "REFERENCIA", TimeUtils.getMonthStart(datRef),
                "TIPFOLHA", tipFol)).get("DTALTER");
        // DTALTER is read as a java.util.Date; the value is copied into a new Timestamp.
        return dt == null ? TimeUtils.getNow() : new Timestamp(((Date) dt).getTime());
    }

    // ---------------------------------------------------------------- employee data

    private static Map<String, Object> funcionario(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        return first(query("SELECT FUN.DTADM, FUN.DTDEM, FUN.SALBASE, FUN.CODCARGAHOR, FUN.CODSIND,"
                + " COALESCE(SIN.CODPREF, EMP.CODPREF) AS CODPREF FROM TFPFUN FUN"
                + " LEFT JOIN TFPSIN SIN ON SIN.CODSIND = FUN.CODSIND LEFT JOIN TFPEMP EMP ON EMP.CODEMP = FUN.CODEMP"
                + " WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC", "CODEMP", codEmp, "CODFUNC", codFunc));
    }

    /** Whether the calculation rule counts every month as 30 days (TIPMES 'C'). */
    private static boolean mesComercial(Object codPref) throws Exception {
        // Null or zero rule means a real month, with no query; an unknown rule also gives a real
        // month.
        if (codPref == null || num(codPref) == 0) {
            return false;
        }
        return "C".equals(first(query("SELECT TIPMES FROM TFPREGCALC WHERE CODREGCALC = :CODPREF", "CODPREF", codPref)).get("TIPMES"));
    }

    /** The employee's vacation rows (TFPFER) by acquisition period. */
    private static List<Map<String, Object>> ferias(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        return query("SELECT DTINIAQUI, DTFINAQUI, DTSAIDA, NUMDIASFER, ABONOPEC, ABONOINICIO, NUMDIASLICREM, NUMDIASFERCOL, FALTPER"
                + " FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ORDER BY DTINIAQUI, SEQUENCIA", "CODEMP", codEmp,
                "CODFUNC", codFunc);
    }

    /** The employee's occurrences with their kind (AFASTAMENTO, FALTA) that touch [ini, fim]. */
    private static List<Map<String, Object>> ocorrencias(BigDecimal codEmp, BigDecimal codFunc, LocalDate ini, LocalDate fim)
            throws Exception {
        return query("SELECT OCO.NUOCOR, OCO.DTINICOCOR, OCO.DTFINALOCOR, OCO.NUREINCID, HIS.AFASTAMENTO, HIS.FALTA"
                + " FROM TFPOCO OCO INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = OCO.CODHISTOCOR"
                + " WHERE OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC AND OCO.DTINICOCOR <= :DATFIM"
                + " AND (OCO.DTFINALOCOR IS NULL OR OCO.DTFINALOCOR >= :DATINI) ORDER BY OCO.DTINICOCOR", "CODEMP", codEmp,
                "CODFUNC", codFunc, "DATINI", ts(ini), "DATFIM", ts(fim));
    }

    /** A leave: any AFASTAMENTO other than none ('N') or vacation ('F'). */
    private static boolean ehAfastamento(Map<String, Object> oco) {
        Object afa = oco.get("AFASTAMENTO");
        // A blank code is neither a leave nor vacation.
        return afa != null && !"N".equals(afa) && !"F".equals(afa) && !afa.toString().trim().isEmpty();
    }

    private static boolean ehFalta(Map<String, Object> oco) {
        return "S".equals(oco.get("FALTA"));
    }

    /**
     * First day of a leave that is not paid by the company: sickness ('D') and work accident ('A')
     * leaves are paid by the company for their first 15 days, unless the leave reopens an earlier
     * one (NUREINCID), whose 15 days were already paid.
     */
    private static LocalDate inicioAfastamentoINSS(Map<String, Object> oco) {
        LocalDate ini = ld(oco.get("DTINICOCOR"));
        Object afa = oco.get("AFASTAMENTO");
        // Example: a sickness leave from 1 Mar not reopening an earlier one is counted from 16
        // Mar; a reopened one, and every other kind, from its first day.
        if (("D".equals(afa) || "A".equals(afa)) && oco.get("NUREINCID") == null) {
            return ini.plusDays(15);
        }
        return ini;
    }

    private static LocalDate fimOcorrencia(Map<String, Object> oco, LocalDate limite) {
        LocalDate fim = ld(oco.get("DTFINALOCOR"));
        // An open-ended occurrence, or one past the limit, is cut at the limit.
        return fim == null || fim.isAfter(limite) ? limite : fim;
    }

    // ---------------------------------------------------------------- leaves

    /** Leave kinds for which the month's residue days are computed. */
    private static final String AFASTAMENTOS_RESIDUO = "B,E,H,L,W,2,A,M,G,D,K";

    /** Whether the leave kind is one for which the residue days of the month are computed. */
    public static boolean temAfastamentoNaLista(String motivo) {
        if (motivo == null || motivo.trim().isEmpty()) {
            return false;
        }
        for (String m : AFASTAMENTOS_RESIDUO.split(",")) {
            // The motive is trimmed but compared case-sensitively, so "b" is not in the list.
            if (m.equals(motivo.trim())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Whether the employee is on leave in the month of datRef. With qualquerMotivo every leave
     * counts, motivo receives the kind of the latest one and the days the company pays (first 15
     * of a sickness or accident leave) are left out of afastadoPeriodo; otherwise only leaves of
     * the kind already in motivo count. afastadoPeriodo: leave days in the month; diasAfastado:
     * days from the start of the latest leave to its end or the month's end.
     */
    public static boolean verificaAfastamento(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, VarInt diasAfastado,
            VarInt afastadoPeriodo, VarString motivo, boolean qualquerMotivo) throws Exception {
        LocalDate ms = ld(datRef).withDayOfMonth(1);
        LocalDate me = ms.withDayOfMonth(ms.lengthOfMonth());
        // Without qualquerMotivo and with motivo null there is no filter, so every leave counts.
        String filtro = qualquerMotivo || motivo == null ? null : motivo.getValue();
        int dias = 0;
        int total = 0;
        boolean achou = false;
        for (Map<String, Object> oco : ocorrencias(codEmp, codFunc, ms, me)) {
            if (!ehAfastamento(oco) || filtro != null && !filtro.equals(oco.get("AFASTAMENTO"))) {
                continue;
            }
            achou = true;
            // The company's first 15 days are left out only when every motive counts.
            LocalDate ini = qualquerMotivo ? inicioAfastamentoINSS(oco) : ld(oco.get("DTINICOCOR"));
            LocalDate fim = fimOcorrencia(oco, me);
            // Days of overlapping leaves are added twice and only capped to the month length
            // below.
            dias += overlap(ini, fim, ms, me);
            // Overwritten on each leave, so it holds the one that starts last. It counts from the
            // real start, so a leave open since 20 Jan gives 41 for February 2024.
            total = (int) ChronoUnit.DAYS.between(ld(oco.get("DTINICOCOR")), fim) + 1;
            if (qualquerMotivo && motivo != null) {
                motivo.setValue(oco.get("AFASTAMENTO").toString());
            }
        }
        // A leave whose counted days start after the month still sets achou with zero days.
        afastadoPeriodo.setValue(Math.min(dias, ms.lengthOfMonth()));
        diasAfastado.setValue(total);
        return achou;
    }

    /**
     * Leaves against the 13th salary between dtIni and dtFim in the year of datRef (up to the
     * reference month when ateReferencia). A month is lost when the leave (after the company's 15
     * days; maternity leaves 'G' and 'W' never lose months) leaves fewer than 15 days worked in
     * it. With tipo "MESDIR" afastadoPeriodo receives the months lost, otherwise the leave days.
     */
    public static boolean verificaAfastamento13o(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, Timestamp dtIni,
            Timestamp dtFim, VarInt afastadoPeriodo, String tipo, boolean ateReferencia) throws Exception {
        LocalDate ref = ld(datRef);
        // The window is the reference's year, narrowed by dtIni, dtFim and, with ateReferencia,
        // the reference month's end.
        LocalDate ini = LocalDate.of(ref.getYear(), 1, 1);
        LocalDate fim = LocalDate.of(ref.getYear(), 12, 31);
        if (dtIni != null) {
            ini = max(ini, ld(dtIni));
        }
        if (dtFim != null) {
            fim = min(fim, ld(dtFim));
        }
        if (ateReferencia) {
            fim = min(fim, ref.withDayOfMonth(ref.lengthOfMonth()));
        }
        // Reset first so an empty window leaves zero.
        afastadoPeriodo.setValue(0);
        if (ini.isAfter(fim)) {
            return false;
        }
        List<Map<String, Object>> afas = new ArrayList<Map<String, Object>>();
        for (Map<String, Object> oco : ocorrencias(codEmp, codFunc, ini, fim)) {
            // Maternity leaves are left out before any counting, so they never lose months or add
            // days.
            if (ehAfastamento(oco) && !"G".equals(oco.get("AFASTAMENTO")) && !"W".equals(oco.get("AFASTAMENTO"))) {
                afas.add(oco);
            }
        }
        int mesesPerdidos = 0;
        int diasAfa = 0;
        for (LocalDate m = ini.withDayOfMonth(1); !m.isAfter(fim); m = m.plusMonths(1)) {
            LocalDate de = max(m, ini);
            LocalDate ate = min(m.withDayOfMonth(m.lengthOfMonth()), fim);
            // Days of this month inside the window.
            int diasMes = overlap(de, ate, de, ate);
            int afastado = 0;
            // Each day counts once, however many leaves cover it.
            for (LocalDate d = de; !d.isAfter(ate); d = d.plusDays(1)) {
                for (Map<String, Object> oco : afas) {
                    if (!d.isBefore(inicioAfastamentoINSS(oco)) && !d.isAfter(fimOcorrencia(oco, fim))) {
                        afastado++;
                        break;
                    }
                }
            }
            diasAfa += afastado;
            // Example: 17 leave days in a 31-day month leave 14 worked, so the month is lost. In a
            // month cut by the window to fewer than 15 days, one leave day makes it lost.
            if (afastado > 0 && diasMes - afastado < 15) {
                mesesPerdidos++;
            }
        }
        afastadoPeriodo.setValue("MESDIR".equals(tipo) ? mesesPerdidos : diasAfa);
        // The result tells whether any leave day was found, whatever tipo asks for.
        return diasAfa > 0;
    }

    /**
     * The first day from which a leave takes days off the period: its start (or the period start
     * when it began before or has none), after the company's 15 days of a sickness or accident
     * leave that does not reopen an earlier one.
     */
    public static Timestamp getDatInicioAfastamento(String afastamento, Timestamp dtIniOcor, Timestamp datIni, Timestamp datFim,
            BigDecimal nuOcor) throws Exception {
        if (dtIniOcor == null) {
            // Without an occurrence start the leave takes days off from the period start.
            return datIni;
        }
        Map<String, Object> oco = new HashMap<String, Object>();
        oco.put("DTINICOCOR", dtIniOcor);
        oco.put("AFASTAMENTO", afastamento);
        if (nuOcor != null) {
            // Without nuOcor the leave is taken as not reopening another, so the company's 15 days
            // are skipped.
            oco.put("NUREINCID", first(query("SELECT NUREINCID FROM TFPOCO WHERE NUOCOR = :NUOCOR", "NUOCOR", nuOcor)).get("NUREINCID"));
        }
        LocalDate ini = inicioAfastamentoINSS(oco);
        // Never before the period start.
        return ts(max(ini, ld(datIni)));
    }

    /**
     * Months (comma-separated month numbers) of the averages window in which the contract was
     * suspended (TFPFCPU, SUSPCONTRATO 'S') for more than half the month. The window runs back
     * numMesesPraTras months from (mesInicio, anoInicio), not before January of anoFinal.
     */
    public static String buscaMesesComContratoSuspenso(BigDecimal codEmp, BigDecimal codFunc, int anoInicio, int mesInicio, int anoFinal,
            int numMesesPraTras) throws Exception {
        LocalDate mes = LocalDate.of(anoInicio, mesInicio, 1);
        // The lower limit is January of the smaller of the two years.
        LocalDate limite = LocalDate.of(Math.min(anoFinal, anoInicio), 1, 1);
        LocalDate desde = mes.minusMonths(Math.max(numMesesPraTras - 1, 0));
        List<Map<String, Object>> susp = reducoes(codEmp, codFunc, "S", max(desde, limite), mes.withDayOfMonth(mes.lengthOfMonth()));
        List<String> meses = new ArrayList<String>();
        // Walks back month by month from the start, newest first: starting in March 2024 with 12
        // months back and anoFinal 2024 looks only at March, February and January.
        for (int i = 0; i < numMesesPraTras && !mes.isBefore(limite); i++, mes = mes.minusMonths(1)) {
            LocalDate me = mes.withDayOfMonth(mes.lengthOfMonth());
            int dias = 0;
            for (Map<String, Object> r : susp) {
                // Overlapping rows add their days twice.
                dias += overlap(ld(r.get("DTINICIO")), ld(r.get("DTFIM")), mes, me);
            }
            // More than half: 16 days in a 30- or 31-day month, 15 in a 28-day February.
            if (dias * 2 > mes.lengthOfMonth()) {
                meses.add(String.valueOf(mes.getMonthValue()));
            }
        }
        // No month gives "", newest month first otherwise.
        return String.join(",", meses);
    }

    /**
     * Whether the variable pay was incorporated into the salary (an occurrence whose history has
     * INCORPORAVARIAVEIS 'S') on or before the month the averages start from; the incorporated
     * events then stay out of the averages.
     */
    public static Boolean verificaIncorporacaoDeVariaveisAoSalario(BigDecimal codEmp, BigDecimal codFunc, int anoInicio, int mesInicio)
            throws Exception {
        LocalDate fim = LocalDate.of(anoInicio, mesInicio, 1);
        fim = fim.withDayOfMonth(fim.lengthOfMonth());
        // Any such occurrence on or before the month's end counts, however old.
        return num(first(query("SELECT COUNT(*) AS QTD FROM TFPOCO OCO INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = OCO.CODHISTOCOR"
                + " WHERE OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC AND HIS.INCORPORAVARIAVEIS = 'S' AND OCO.DTINICOCOR <= :DATFIM",
                "CODEMP", codEmp, "CODFUNC", codFunc, "DATFIM", ts(fim))).get("QTD")) > 0;
    }

    // ---------------------------------------------------------------- salary reduction / suspension

    /** The employee's active reduction ("N") or suspension ("S") rows of TFPFCPU touching [ini, fim]. */
    private static List<Map<String, Object>> reducoes(BigDecimal codEmp, BigDecimal codFunc, String suspensao, LocalDate ini, LocalDate fim)
            throws Exception {
        return query("SELECT DTINICIO, DTFIM, SALBASE, SALBASERED, PERREDCPU FROM TFPFCPU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC"
                + " AND STATUS IN ('O','F') AND COALESCE(SUSPCONTRATO, 'N') = :SUSP AND DTINICIO <= :DATFIM AND DTFIM >= :DATINI"
                + " ORDER BY DTINICIO", "CODEMP", codEmp, "CODFUNC", codFunc, "SUSP", "S".equals(suspensao) ? "S" : "N", "DATINI", ts(ini),
                "DATFIM", ts(fim));
    }

    /** Days of the reference month under a salary reduction. */
    public static Integer diasSalReduzido(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
        LocalDate ms = ld(datRef).withDayOfMonth(1);
        LocalDate me = ms.withDayOfMonth(ms.lengthOfMonth());
        int dias = 0;
        for (Map<String, Object> r : reducoes(codEmp, codFunc, "N", ms, me)) {
            dias += overlap(ld(r.get("DTINICIO")), ld(r.get("DTFIM")), ms, me);
        }
        // Overlapping rows are capped to the month length.
        return Math.min(dias, ms.lengthOfMonth());
    }

    /**
     * The month's salary base with the reduction: the reduced salary for the reduced days and the
     * full salary for the other worked days, each a thirtieth per day. opcaoCalculoSalario: "0"
     * (or none) the reduced salary of the reduction, "1" the employee's salary, "2" the
     * reduction's salary less its reduction percentage. Zero when there is no reduction.
     */
    public static BigDecimal achaSalarioBaseComReducao(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, BigDecimal diasTrab,
            String opcaoCalculoSalario) throws Exception {
        LocalDate ms = ld(datRef).withDayOfMonth(1);
        LocalDate me = ms.withDayOfMonth(ms.lengthOfMonth());
        List<Map<String, Object>> red = reducoes(codEmp, codFunc, "N", ms, me);
        if (red.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // With several rows in the month, the one that starts last gives the salaries.
        Map<String, Object> r = red.get(red.size() - 1);
        BigDecimal salFicha = bd(funcionario(codEmp, codFunc).get("SALBASE"));
        // A reduction without SALBASE uses the employee's salary.
        BigDecimal salCpu = bd(r.get("SALBASE")) != null ? bd(r.get("SALBASE")) : salFicha;
        BigDecimal salRed;
        if ("1".equals(opcaoCalculoSalario)) {
            salRed = salFicha;
        } else if ("2".equals(opcaoCalculoSalario) && salCpu != null && r.get("PERREDCPU") != null) {
            // Example: 3000 with PERREDCPU 25 gives 3000 - 750 = 2250.
            salRed = salCpu.subtract(salCpu.multiply(bd(r.get("PERREDCPU"))).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN));
        } else {
            // Option "2" without a salary or a percentage falls back to SALBASERED.
            salRed = bd(r.get("SALBASERED"));
        }
        if (salRed == null) {
            return BigDecimal.ZERO;
        }
        int diasRed = diasSalReduzido(codEmp, codFunc, datRef);
        // Null worked days mean a full commercial month of 30.
        int dias = diasTrab == null ? 30 : diasTrab.intValue();
        if (diasRed >= dias || salFicha == null) {
            // When every worked day is reduced, or the employee has no salary, the whole reduced
            // salary is the base.
            return salRed.setScale(2, RoundingMode.HALF_EVEN);
        }
        BigDecimal trinta = BigDecimal.valueOf(30);
        // Example: salary 3000, reduced 2100, 10 reduced of 30 days: 2100 × 10/30 + 3000 × 20/30 =
        // 700 + 2000 = 2700.00.
        return salRed.multiply(BigDecimal.valueOf(diasRed)).divide(trinta, 10, RoundingMode.HALF_EVEN)
                .add(salFicha.multiply(BigDecimal.valueOf(dias - diasRed)).divide(trinta, 10, RoundingMode.HALF_EVEN))
                .setScale(2, RoundingMode.HALF_EVEN);
    }

    /** Days of contract suspension ("S") or salary reduction ("N") up to the dismissal date. */
    public static int diasSuspensaoReducao(BigDecimal codEmp, BigDecimal codFunc, String suspensao, Timestamp dataDemissao)
            throws Exception {
        LocalDate dem = ld(dataDemissao);
        int dias = 0;
        // 1 Jan 1900 stands for an open start, so every row up to the dismissal counts.
        for (Map<String, Object> r : reducoes(codEmp, codFunc, suspensao, LocalDate.of(1900, 1, 1), dem)) {
            dias += overlap(ld(r.get("DTINICIO")), ld(r.get("DTFIM")), LocalDate.of(1900, 1, 1), dem);
        }
        return dias;
    }

    /** Average of the reduced salaries of the employee's reductions; zero when none. */
    public static BigDecimal mediaSalRed(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        BigDecimal v = bd(first(query("SELECT AVG(SALBASERED) AS MEDIA FROM TFPFCPU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC"
                + " AND STATUS IN ('O','F') AND COALESCE(SUSPCONTRATO, 'N') <> 'S'", "CODEMP", codEmp, "CODFUNC", codFunc)).get("MEDIA"));
        // AVG over no rows is null, giving zero.
        return v == null ? BigDecimal.ZERO : v.setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * The event value with the collective agreement's percentage of the calculation (context
     * percCnv) added; with arredonda the result is rounded up ("U") or down ("D") as the rule
     * says. Null or no percentage gives the value back.
     */
    public static BigDecimal addValorPercentual(BigDecimal valor, boolean arredonda) throws Exception {
        ContextoFolha ctx = ContextoFolha.get();
        BigDecimal perc = ctx.getPercCnv();
        if (valor == null || perc == null) {
            return valor;
        }
        // Example: 1000 with percCnv 5.5 gives 1000 + 55 = 1055.
        BigDecimal result = valor.add(valor.multiply(perc).divide(BigDecimal.valueOf(100), 10, RoundingMode.HALF_EVEN));
        // A factor of zero or less, or a type other than "U" or "D", leaves the result unrounded.
        if (arredonda && ctx.getFatorArrd() > 0) {
            if ("U".equals(ctx.getTipoArrd())) {
                result = ReajusteSalarialHelper.arredondaValor(result, ctx.getFatorArrd(), 1);
            } else if ("D".equals(ctx.getTipoArrd())) {
                result = ReajusteSalarialHelper.arredondaValor(result, ctx.getFatorArrd(), 0);
            }
        }
        return result;
    }

    /** addValorPercentual with the rule's rounding. */
    public static BigDecimal addValorPercentual(BigDecimal valor) throws Exception {
        return addValorPercentual(valor, true);
    }

    // ---------------------------------------------------------------- working days and DSR

    private static boolean diaUtil(LocalDate d, BigDecimal codCid) throws Exception {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts(d).getTime());
        // The company's days off are checked first; holidays only when the day is not one.
        if (FeriadoUtilFolha.isFolga(c.get(Calendar.DAY_OF_WEEK), false)) {
            return false;
        }
        // Null or zero city: only days off count, no holiday is looked up.
        return codCid == null || codCid.signum() == 0 || !FeriadoUtilFolha.isFeriado(ts(d), codCid);
    }

    private static int contaDiasUteis(Timestamp ini, Timestamp fim, BigDecimal codCid) throws Exception {
        int n = 0;
        // Both ends count and time of day is dropped; ini after fim gives 0.
        for (LocalDate d = ld(ini); !d.isAfter(ld(fim)); d = d.plusDays(1)) {
            if (diaUtil(d, codCid)) {
                n++;
            }
        }
        return n;
    }

    /** Working days (no day off, no holiday of the company's city) from ini to fim. */
    public static int fDiasUteis(BigDecimal codEmp, Timestamp ini, Timestamp fim) throws Exception {
        // A company without a row or city counts only days off.
        return contaDiasUteis(ini, fim, bd(first(query("SELECT CODCID FROM TSIEMP WHERE CODEMP = :CODEMP", "CODEMP", codEmp)).get("CODCID")));
    }

    /** Working days from ini to fim, with the holidays of the city of the company being calculated. */
    public static int fDiasUteis(Timestamp ini, Timestamp fim) throws Exception {
        ContextoFolha ctx = contextoAtual();
        // Outside a calculation there is no city, so only days off count.
        return contaDiasUteis(ini, fim, ctx == null ? null : ctx.getCodCidFolha());
    }

    /**
     * Takes off the working and non-working day counts of [datIni, datFim] the days the employee
     * spends on vacation in it.
     */
    public static void diasUteisNaoUteisFerias(BigDecimal codEmp, BigDecimal codFunc, VarInt diasUteisTrab, VarInt diasNaoUteisTrab,
            Timestamp datIni, Timestamp datFim) throws Exception {
        LocalDate ini = ld(datIni);
        LocalDate fim = ld(datFim);
        BigDecimal codCid = FeriadoUtilFolha.getCodCid(codEmp, codFunc);
        for (Map<String, Object> f : ferias(codEmp, codFunc)) {
            // Rows without a leaving date or days take nothing off.
            if (f.get("DTSAIDA") == null || num(f.get("NUMDIASFER")) <= 0) {
                continue;
            }
            LocalDate s = max(ld(f.get("DTSAIDA")), ini);
            // The vacation runs NUMDIASFER days from DTSAIDA: leaving 10 Jan for 20 days ends 29
            // Jan.
            LocalDate e = min(ld(f.get("DTSAIDA")).plusDays(num(f.get("NUMDIASFER")) - 1), fim);
            for (LocalDate d = s; !d.isAfter(e); d = d.plusDays(1)) {
                if (diaUtil(d, codCid)) {
                    // The counters are only decremented, so they must hold the period's counts on
                    // entry.
                    diasUteisTrab.setValue(diasUteisTrab.getValue() - 1);
                } else {
                    diasNaoUteisTrab.setValue(diasNaoUteisTrab.getValue() - 1);
                }
            }
        }
    }

    /** Days the employee is to work from the date to the end of its month. */
    public static int diasASeremTrabalhados(BigDecimal codEmp, BigDecimal codFunc, Timestamp data) throws Exception {
        return diasASeremTrabalhados(codEmp, codFunc, data, TimeUtils.getMonthEnd(data));
    }

    /** Days the employee is to work from ini to fim, days off and holidays left out. */
    public static int diasASeremTrabalhados(BigDecimal codEmp, BigDecimal codFunc, Timestamp ini, Timestamp fim) throws Exception {
        return diasASeremTrabalhados(codEmp, codFunc, ini, fim, "S", "S");
    }

    /**
     * Days the employee is to work from ini to fim. With descontaFolgas "S" the rest days of the
     * employee's workload (or the company's days off when it has none or it rotates) are left
     * out; with descontaFeriados "S" the holidays of the employee's city are.
     */
    public static int diasASeremTrabalhados(BigDecimal codEmp, BigDecimal codFunc, Timestamp ini, Timestamp fim, String descontaFolgas,
            String descontaFeriados) throws Exception {
        // Null dates or ini after fim give 0.
        if (ini == null || fim == null || ini.after(fim)) {
            return 0;
        }
        List<Jornada> jornadas = null;
        Object carga = funcionario(codEmp, codFunc).get("CODCARGAHOR");
        if (carga != null) {
            // Every workload is reloaded on each call; an unknown workload gives null and the
            // company's days off.
            jornadas = buildJornadas().get(num(carga));
        }
        BigDecimal codCid = "S".equals(descontaFeriados) ? FeriadoUtilFolha.getCodCid(codEmp, codFunc) : null;
        int n = 0;
        for (LocalDate d = ld(ini); !d.isAfter(ld(fim)); d = d.plusDays(1)) {
            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(ts(d).getTime());
            // Calendar numbers Sunday 1 to Saturday 7, the same as DIASEM.
            int dow = c.get(Calendar.DAY_OF_WEEK);
            if ("S".equals(descontaFolgas)) {
                boolean folga;
                // A weekday missing from a weekly workload stays a rest day.
                if (jornadas != null && !jornadas.isEmpty() && !jornadas.get(0).isEscalonar) {
                    folga = true;
                    for (Jornada j : jornadas) {
                        if (j.diaSem == dow) {
                            folga = j.isDescanso;
                        }
                    }
                } else {
                    folga = FeriadoUtilFolha.isFolga(dow, false);
                }
                if (folga) {
                    continue;
                }
            }
            // Holidays are skipped only with a non-zero city.
            if (codCid != null && codCid.signum() != 0 && FeriadoUtilFolha.isFeriado(ts(d), codCid)) {
                continue;
            }
            n++;
        }
        return n;
    }

    /** Absence days (occurrences whose history is FALTA 'S') of the employee, by day. */
    private static Set<LocalDate> diasDeFalta(BigDecimal codEmp, BigDecimal codFunc, LocalDate ini, LocalDate fim) throws Exception {
        Set<LocalDate> dias = new HashSet<LocalDate>();
        for (Map<String, Object> oco : ocorrencias(codEmp, codFunc, ini, fim)) {
            if (ehFalta(oco)) {
                // Absences are cut to the window; an open-ended one runs to fim. The set keeps
                // each day once when occurrences overlap.
                for (LocalDate d = max(ld(oco.get("DTINICOCOR")), ini); !d.isAfter(fimOcorrencia(oco, fim)); d = d.plusDays(1)) {
                    dias.add(d);
                }
            }
        }
        return dias;
    }

    /** The Sunday that starts the date's week. */
    private static LocalDate inicioSemana(LocalDate d) {
        // getValue is 1 Monday to 7 Sunday; % 7 makes Sunday 0, so a Wednesday goes back 3 days
        // and a Sunday stays.
        return d.minusDays(d.getDayOfWeek().getValue() % 7);
    }

    /** The DSR period: the time-attendance period when asked and a calculation is bound, else the month. */
    private static LocalDate[] periodoDSR(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, boolean periodoPonto) throws Exception {
        if (periodoPonto && contextoAtual() != null) {
            // The time-attendance period needs a bound context, checked above.
            return new LocalDate[] { ld(getDatIniApuraPonto(codEmp, codFunc, datRef)), ld(getDatFimApuraPonto(codEmp, codFunc, datRef)) };
        }
        LocalDate ms = ld(datRef).withDayOfMonth(1);
        return new LocalDate[] { ms, ms.withDayOfMonth(ms.lengthOfMonth()) };
    }

    /**
     * Weekly rests (DSR) lost to unjustified absences in the period (Lei 605/49): one for each
     * week (Sunday to Saturday) with an absence. Zero when the rule does not discount DSR.
     */
    public static int fDiasDescontoDSR(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, boolean faltaDescDSR, boolean periodoPonto)
            throws Exception {
        if (!faltaDescDSR) {
            return 0;
        }
        LocalDate[] p = periodoDSR(codEmp, codFunc, datRef, periodoPonto);
        Set<LocalDate> semanas = new HashSet<LocalDate>();
        for (LocalDate d : diasDeFalta(codEmp, codFunc, p[0], p[1])) {
            // One per week however many absences it has; a week cut by the period counts when an
            // absence falls inside it.
            semanas.add(inicioSemana(d));
        }
        return semanas.size();
    }

    /**
     * Weekly rests given back: the week that crosses into the month is discounted in both months
     * when it has absences on each side, so one DSR is restored.
     */
    public static int restituiDSR(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, boolean faltaDescDSR) throws Exception {
        if (!faltaDescDSR) {
            return 0;
        }
        LocalDate ms = ld(datRef).withDayOfMonth(1);
        LocalDate semana = inicioSemana(ms);
        // A month starting on Sunday has no week crossing into it.
        if (!semana.isBefore(ms)) {
            return 0;
        }
        LocalDate fimSemana = semana.plusDays(6);
        boolean antes = !diasDeFalta(codEmp, codFunc, semana, ms.minusDays(1)).isEmpty();
        boolean depois = !diasDeFalta(codEmp, codFunc, ms, fimSemana).isEmpty();
        // Both sides of the month start need an absence for the rest to be restored.
        return antes && depois ? 1 : 0;
    }

    /**
     * Hours worked on holidays in the reference month by an employee whose workload follows
     * Súmula 444 (12x36 shifts: a worked holiday is paid double), from the time punches (HHMM);
     * zero for other workloads.
     */
    public static BigDecimal horasSumula444(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
        Object carga = funcionario(codEmp, codFunc).get("CODCARGAHOR");
        if (carga == null || !"S".equals(first(query("SELECT SUMULA444 FROM TFPCGH WHERE CODCARGAHOR = :CODCARGAHOR", "CODCARGAHOR",
                carga)).get("SUMULA444"))) {
            return BigDecimal.ZERO;
        }
        BigDecimal codCid = FeriadoUtilFolha.getCodCid(codEmp, codFunc);
        // Without a city no day is a holiday, so no hours are counted.
        if (codCid == null) {
            return BigDecimal.ZERO;
        }
        long minutos = 0;
        for (Map<String, Object> rpo : query("SELECT * FROM TFPRPO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTMOV BETWEEN :INI AND :FIM",
                "CODEMP", codEmp, "CODFUNC", codFunc, "INI", TimeUtils.getMonthStart(datRef), "FIM", TimeUtils.getMonthEnd(datRef))) {
            if (!FeriadoUtilFolha.isFeriado(ts(ld(rpo.get("DTMOV"))), codCid)) {
                continue;
            }
            // Up to eight entry/exit pairs a day; a pair missing either time is skipped.
            for (int i = 1; i <= 8; i++) {
                Object e = rpo.get("ENTRADA" + i);
                Object s = rpo.get("SAIDA" + i);
                if (e != null && s != null) {
                    // HHMM to minutes: 1330 gives 13 × 60 + 30 = 810.
                    int me = num(e) / 100 * 60 + num(e) % 100;
                    int msai = num(s) / 100 * 60 + num(s) % 100;
                    // An exit before the entry crosses midnight: 2200 to 0600 gives 360 + 1440 -
                    // 1320 = 480 minutes.
                    minutos += msai >= me ? msai - me : msai + 24 * 60 - me;
                }
            }
        }
        // Example: 100 minutes give 1.67 hours.
        return BigDecimal.valueOf(minutos).divide(BigDecimal.valueOf(60), 2, RoundingMode.HALF_EVEN);
    }

    // ---------------------------------------------------------------- vacation

    /** Vacation days a year. */
    private static final int DIAS_FERIAS = 30;

    /**
     * Vacation days for the absences of the acquisition period (CLT art. 130): up to 5 absences
     * the whole base, 6-14 four fifths, 15-23 three fifths, 24-32 two fifths, more none.
     */
    private static BigDecimal diasPelaFalta(int faltas, int base) {
        // Days out of 30 for the absences, scaled to base: base 20 with 10 absences gives 20 ×
        // 24/30 = 16.
        int dias = faltas <= 5 ? 30 : faltas <= 14 ? 24 : faltas <= 23 ? 18 : faltas <= 32 ? 12 : 0;
        return BigDecimal.valueOf(base).multiply(BigDecimal.valueOf(dias)).divide(BigDecimal.valueOf(30), 10, RoundingMode.HALF_EVEN);
    }

    /** Vacation days a month of service earns: the yearly days over 12 (30 gives 2.5). */
    public static BigDecimal diasFeriasMensal(BigDecimal numDiasFer) {
        // Null or zero yearly days fall back to 30.
        BigDecimal dias = numDiasFer == null || numDiasFer.signum() == 0 ? BigDecimal.valueOf(DIAS_FERIAS) : numDiasFer;
        // Trailing zeros are stripped so 30 gives 2.5, not 2.5000000000.
        return dias.divide(BigDecimal.valueOf(12), 10, RoundingMode.HALF_EVEN).stripTrailingZeros();
    }

    /** Vacation days of the entitlement after the absences (CLT art. 130 scaled to the yearly days). */
    public static int fDiasFer(int diasDireito, int diasFer, int faltas) {
        int base = diasFer <= 0 ? DIAS_FERIAS : diasFer;
        // Rounded half-up to whole days: 7 days of entitlement with 10 absences give 7 × 24/30 =
        // 5.6, so 6.
        return BigDecimal.valueOf(diasDireito).multiply(diasPelaFalta(faltas, base)).divide(BigDecimal.valueOf(base), 0, RoundingMode.HALF_UP)
                .intValue();
    }

    /** Days lost from a vested period through the absences (CLT art. 130); none without a vested period. */
    public static BigDecimal fFaltasVen(int ferVen, int faltas) {
        if (ferVen <= 0) {
            return BigDecimal.ZERO;
        }
        // Example: 10 absences keep 24 of 30 days, so 6 are lost.
        return BigDecimal.valueOf(DIAS_FERIAS).subtract(diasPelaFalta(faltas, DIAS_FERIAS)).setScale(0, RoundingMode.HALF_UP);
    }

    /** Days lost from the proportional vacation (months of twelve) through the absences. */
    public static BigDecimal fFaltasPro(int ferPro, int faltas) {
        if (ferPro <= 0) {
            return BigDecimal.ZERO;
        }
        // Months are capped at 12: 10 absences over 7 months lose 6 × 7/12 = 3.50 days.
        return BigDecimal.valueOf(DIAS_FERIAS).subtract(diasPelaFalta(faltas, DIAS_FERIAS)).multiply(BigDecimal.valueOf(Math.min(ferPro, 12)))
                .divide(BigDecimal.valueOf(12), 2, RoundingMode.HALF_EVEN);
    }

    /**
     * The last day a vacation of the acquisition period starting at dtIniAqui can be taken
     * without being paid double (CLT art. 137): the end of the concession period, 24 months on.
     */
    public static Timestamp fFeriasDobradas(Timestamp dtIniAqui) {
        // Example: a period starting 15 Mar 2022 gives 14 Mar 2024.
        return ts(ld(dtIniAqui).plusYears(2).minusDays(1));
    }

    /** Whole months from ini to fim, a remainder of 15 days or more counting as one, at most 12. */
    private static int avos(LocalDate ini, LocalDate fim) {
        if (fim.isBefore(ini)) {
            return 0;
        }
        int meses = 0;
        // Counts full months ending the day before the same day of a later month.
        while (!ini.plusMonths(meses + 1).minusDays(1).isAfter(fim)) {
            meses++;
        }
        // Example: 10 Jan to 24 Mar gives 2 full months plus 15 days from 10 Mar, so 3; to 23 Mar
        // gives 2.
        long resto = ChronoUnit.DAYS.between(ini.plusMonths(meses), fim) + 1;
        if (resto >= 15) {
            meses++;
        }
        return Math.min(meses, 12);
    }

    /** Vacation days taken (vacation plus allowance) in the acquisition period starting at dtIniAqui, up to ate. */
    private static int diasGozados(List<Map<String, Object>> ferias, LocalDate dtIniAqui, LocalDate ate) {
        int dias = 0;
        for (Map<String, Object> f : ferias) {
            // Only rows of that period that left on or before ate count; a null ate counts every
            // row. Allowance days count as taken.
            if (f.get("DTINIAQUI") != null && dtIniAqui.equals(ld(f.get("DTINIAQUI"))) && f.get("DTSAIDA") != null
                    && (ate == null || !ld(f.get("DTSAIDA")).isAfter(ate))) {
                dias += num(f.get("NUMDIASFER")) + num(f.get("ABONOPEC"));
            }
        }
        return dias;
    }

    private static LocalDate admissao(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtAdm) throws Exception {
        // A given admission date replaces the one on the employee's record.
        Object adm = dtAdm != null ? dtAdm : funcionario(codEmp, codFunc).get("DTADM");
        if (adm == null) {
            throw new IllegalStateException("Funcionário " + codEmp + "/" + codFunc + " sem data de admissão.");
        }
        return ld(adm);
    }

    /** Start of the acquisition period (a year each from admission) that holds the date. */
    private static LocalDate periodoAtual(LocalDate adm, LocalDate data) {
        LocalDate ini = adm;
        // Example: admission 10 Mar 2020 and date 9 Mar 2023 give 10 Mar 2022. A date before
        // admission gives admission itself.
        while (!ini.plusYears(1).isAfter(data)) {
            ini = ini.plusYears(1);
        }
        return ini;
    }

    /**
     * Vested vacation days at the date: for each acquisition period completed by then, the days of
     * the entitlement (reduced for the period's absences when descontaFaltas) less those taken.
     */
    public static BigDecimal fFerVen(BigDecimal codEmp, BigDecimal codFunc, Timestamp data, boolean descontaFaltas) throws Exception {
        LocalDate ate = ld(data);
        LocalDate adm = admissao(codEmp, codFunc, null);
        List<Map<String, Object>> ferias = ferias(codEmp, codFunc);
        BigDecimal total = BigDecimal.ZERO;
        // Only periods whose last day is on or before the date count.
        for (LocalDate ini = adm; !ini.plusYears(1).minusDays(1).isAfter(ate); ini = ini.plusYears(1)) {
            LocalDate fim = ini.plusYears(1).minusDays(1);
            BigDecimal direito = BigDecimal.valueOf(DIAS_FERIAS);
            if (descontaFaltas) {
                // The absences recorded on the period (FALTPER), or else those of its occurrences.
                int faltas = diasDeFalta(codEmp, codFunc, ini, fim).size();
                for (Map<String, Object> f : ferias) {
                    // FALTPER on a row of the period replaces the count from occurrences; with
                    // several rows the last one wins.
                    if (f.get("DTINIAQUI") != null && ini.equals(ld(f.get("DTINIAQUI"))) && f.get("FALTPER") != null) {
                        faltas = num(f.get("FALTPER"));
                    }
                }
                direito = diasPelaFalta(faltas, DIAS_FERIAS).setScale(0, RoundingMode.HALF_UP);
            }
            BigDecimal saldo = direito.subtract(BigDecimal.valueOf(diasGozados(ferias, ini, ate)));
            // Days taken beyond a period's entitlement do not reduce the other periods.
            if (saldo.signum() > 0) {
                total = total.add(saldo);
            }
        }
        return total;
    }

    /**
     * Vacation months or periods at the date. tipo "P"/"RP": months (twelfths) of the open
     * acquisition period, less mesesPerdidos; "V"/"RV": acquisition periods completed and not
     * fully taken (all completed ones with ignoraGozadas), at most limitePeriodos when positive.
     */
    public static int fFerPro(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtAdm, Timestamp data, int limitePeriodos, int mesesPerdidos,
            String tipo, boolean ignoraGozadas) throws Exception {
        LocalDate adm = admissao(codEmp, codFunc, dtAdm);
        LocalDate ate = ld(data);
        if (ate.isBefore(adm)) {
            return 0;
        }
        // "V" and "RV" count periods; any other tipo, null included, counts months.
        if (tipo != null && tipo.endsWith("V")) {
            List<Map<String, Object>> ferias = ferias(codEmp, codFunc);
            int periodos = 0;
            for (LocalDate ini = adm; !ini.plusYears(1).minusDays(1).isAfter(ate); ini = ini.plusYears(1)) {
                // A period counts unless 30 days or more were taken, whatever its entitlement
                // after absences.
                if (ignoraGozadas || diasGozados(ferias, ini, ate) < DIAS_FERIAS) {
                    periodos++;
                }
            }
            return limitePeriodos > 0 ? Math.min(periodos, limitePeriodos) : periodos;
        }
        LocalDate ini = periodoAtual(adm, ate);
        return Math.max(0, avos(ini, ate) - mesesPerdidos);
    }

    /** Vacation days already taken in the open acquisition period (vacation in advance) up to the date. */
    public static int ferProGoz(BigDecimal codEmp, BigDecimal codFunc, Timestamp data) throws Exception {
        LocalDate ate = ld(data);
        LocalDate adm = admissao(codEmp, codFunc, null);
        if (ate.isBefore(adm)) {
            return 0;
        }
        return diasGozados(ferias(codEmp, codFunc), periodoAtual(adm, ate), ate);
    }

    /** Months (of 2.5 days) of vacation already taken in the acquisition period starting at dtIniAqui. */
    public static int getMesesFeriasGozadas(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui) throws Exception {
        if (dtIniAqui == null) {
            return 0;
        }
        int dias = diasGozados(ferias(codEmp, codFunc), ld(dtIniAqui), null);
        // Days over 2.5, cut down: 24 days give 9 months.
        return BigDecimal.valueOf(dias).divide(diasFeriasMensal(null), 0, RoundingMode.DOWN).intValue();
    }

    /**
     * Months of vacation entitlement from the acquisition period start to the day before the
     * vacation (the reference's month end when there is no start): 12 once the period is
     * complete, else the twelfths earned so far (collective or advance vacation).
     */
    public static int fMesDirFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, Timestamp dtIniAqui, Timestamp iniFerias,
            boolean feriasCol) throws Exception {
        if (dtIniAqui == null) {
            return 0;
        }
        // The month is counted up to the day before the vacation starts, or to the reference
        // month's end.
        LocalDate ate = iniFerias != null ? ld(iniFerias).minusDays(1) : ld(TimeUtils.getMonthEnd(datRef));
        LocalDate ini = ld(dtIniAqui);
        // Complete once the period's last day is on or before that day.
        if (!ini.plusYears(1).minusDays(1).isAfter(ate)) {
            return 12;
        }
        return avos(ini, ate);
    }

    /**
     * Months of 13th salary in the year of the reference (Lei 4.090): from admission (or January)
     * to dtFim (or December), each month with 15 days or more of service counting; a rescission
     * counts the last month only up to the dismissal, otherwise the last month is whole. The
     * months lost to leaves go to mesesPerdidos and are taken off, unless ignoraAfastamentos.
     */
    public static int fMesDeDireito(BigDecimal codEmp, BigDecimal codFunc, String tipMes, Timestamp datRef, Timestamp dtAdm, Timestamp dtFim,
            VarInt mesesPerdidos, boolean rescisao, boolean ignoraAfastamentos) throws Exception {
        LocalDate ref = ld(datRef);
        LocalDate ini = LocalDate.of(ref.getYear(), 1, 1);
        if (dtAdm != null) {
            ini = max(ini, ld(dtAdm));
        }
        // dtFim is capped at the reference year's end; an earlier-year dtFim gives ini after fim
        // and 0.
        LocalDate fim = dtFim != null ? min(ld(dtFim), LocalDate.of(ref.getYear(), 12, 31)) : ref.withDayOfMonth(ref.lengthOfMonth());
        if (!rescisao) {
            // Outside a rescission the last month is taken to its end, so it always counts whole.
            fim = fim.withDayOfMonth(fim.lengthOfMonth());
        }
        mesesPerdidos.setValue(0);
        if (ini.isAfter(fim)) {
            return 0;
        }
        boolean comercial = "C".equals(tipMes);
        int meses = 0;
        for (LocalDate m = ini.withDayOfMonth(1); !m.isAfter(fim); m = m.plusMonths(1)) {
            // Example for February 2024 with admission on the 16th: real days 16 to 29 are 14 and
            // the month does not count; commercially 30 - 16 + 1 = 15 and it does.
            if (diasNoMes(ini, fim, m, comercial) >= 15) {
                meses++;
            }
        }
        if (!ignoraAfastamentos) {
            VarInt perdidos = new VarInt();
            // The leave window is the same ini to fim as the months counted.
            verificaAfastamento13o(codEmp, codFunc, datRef, ts(ini), ts(fim), perdidos, "MESDIR", false);
            mesesPerdidos.setValue(Math.min(perdidos.getValue(), 12));
            meses -= mesesPerdidos.getValue();
        }
        return Math.max(meses, 0);
    }

    /**
     * Vacation and paid leave days in the month of the reference: the vacation runs numDiasFer
     * days from dtSaida and the paid leave (numDiasLicRem, or what collective vacation gives past
     * the vacation days) right after it. Days follow the rule's month (commercial or real).
     */
    public static void diasFeriasLicRemNaReferencia(Timestamp dtSaida, Timestamp datRef, int numDiasFer, int numDiasLicRem, int numDiasFerCol,
            int codPref, VarInt diaFerRef, VarInt diaLicRemRef) throws Exception {
        diaFerRef.setValue(0);
        diaLicRemRef.setValue(0);
        if (dtSaida == null) {
            return;
        }
        boolean comercial = mesComercial(codPref);
        LocalDate ref = ld(datRef);
        LocalDate ini = ld(dtSaida);
        // With no vacation days the end is the day before leaving, so any paid leave starts on
        // dtSaida.
        LocalDate fimFer = ini.plusDays(numDiasFer - 1);
        if (numDiasFer > 0) {
            diaFerRef.setValue(diasNoMes(ini, fimFer, ref, comercial));
        }
        // Example: collective vacation of 30 with 20 vacation days gives 10 paid leave days right
        // after.
        int licRem = numDiasLicRem > 0 ? numDiasLicRem : Math.max(0, numDiasFerCol - numDiasFer);
        if (licRem > 0) {
            LocalDate iniLic = fimFer.plusDays(1);
            diaLicRemRef.setValue(diasNoMes(iniLic, iniLic.plusDays(licRem - 1), ref, comercial));
        }
    }

    /**
     * The days of the cash allowance (abono pecuniário): before the vacation when abonoInicio,
     * else right after its days. Both dates are null without allowance. The allowance may not pass
     * a third of the vacation (CLT art. 143), except in collective vacation. The allowance days
     * are calendar days whatever the rule (codPref) counts for the month.
     */
    public static void dataAbonoPecuniario(int codPref, int numDiasFer, int numDiasFerCol, int abonoPec, Timestamp dtSaida, boolean abonoInicio,
            VarTimestamp datAbonoI, VarTimestamp datAbonoF) throws Exception {
        datAbonoI.setValue(null);
        datAbonoF.setValue(null);
        if (abonoPec <= 0 || dtSaida == null) {
            return;
        }
        // The allowance over the total, allowance included, may not pass a third: 20 + 10 passes
        // (30 = 30), 19 + 11 throws (33 > 30).
        if (numDiasFerCol <= 0 && abonoPec * 3 > numDiasFer + abonoPec) {
            throw new IllegalArgumentException("O abono pecuniário de " + abonoPec + " dias passa de um terço das férias.");
        }
        LocalDate saida = ld(dtSaida);
        // Example leaving 10 Mar 2023 with 10 days: at the start it runs 28 Feb to 9 Mar;
        // otherwise, after 20 vacation days, 30 Mar to 8 Apr.
        LocalDate ini = abonoInicio ? saida.minusDays(abonoPec) : saida.plusDays(numDiasFer);
        datAbonoI.setValue(ts(ini));
        datAbonoF.setValue(ts(ini.plusDays(abonoPec - 1)));
    }

    /**
     * Vacation days of the employee in the month of the reference, by the rule's month (codPref).
     * The days come from the stored vacation rows, so a recalculation (recalc) sees the same ones.
     */
    public static int verificaFerias(BigDecimal codEmp, BigDecimal codFunc, int codPref, Timestamp datRef, boolean recalc) throws Exception {
        return diasFeriasLicRem(codEmp, codFunc, codPref, datRef)[0];
    }

    /** Paid leave days (after collective vacation) of the employee in the month of the reference. */
    public static int verificaLicRem(BigDecimal codEmp, BigDecimal codFunc, int codPref, Timestamp datRef, boolean recalc) throws Exception {
        return diasFeriasLicRem(codEmp, codFunc, codPref, datRef)[1];
    }

    private static int[] diasFeriasLicRem(BigDecimal codEmp, BigDecimal codFunc, int codPref, Timestamp datRef) throws Exception {
        int[] dias = new int[2];
        VarInt fer = new VarInt();
        VarInt lic = new VarInt();
        for (Map<String, Object> f : ferias(codEmp, codFunc)) {
            if (f.get("DTSAIDA") != null) {
                // The counters are reset inside each call, so each row adds only its own days.
                diasFeriasLicRemNaReferencia(new Timestamp(((Date) f.get("DTSAIDA")).getTime()), datRef, num(f.get("NUMDIASFER")),
                        num(f.get("NUMDIASLICREM")), num(f.get("NUMDIASFERCOL")), codPref, fer, lic);
                dias[0] += fer.getValue();
                dias[1] += lic.getValue();
            }
        }
        return dias;
    }

    /** Cash allowance days of the employee's vacations that fall in the month of the reference. */
    public static int verificaAbono(BigDecimal codEmp, BigDecimal codFunc, int codPref, Timestamp datRef, boolean recalc) throws Exception {
        LocalDate ms = ld(datRef).withDayOfMonth(1);
        LocalDate me = ms.withDayOfMonth(ms.lengthOfMonth());
        int dias = 0;
        VarTimestamp ini = new VarTimestamp();
        VarTimestamp fim = new VarTimestamp();
        for (Map<String, Object> f : ferias(codEmp, codFunc)) {
            if (f.get("DTSAIDA") != null && num(f.get("ABONOPEC")) > 0) {
                dataAbonoPecuniario(codPref, num(f.get("NUMDIASFER")), num(f.get("NUMDIASFERCOL")), num(f.get("ABONOPEC")),
                        new Timestamp(((Date) f.get("DTSAIDA")).getTime()), "S".equals(f.get("ABONOINICIO")), ini, fim);
                // Rows here have an allowance, so both dates are set.
                dias += overlap(ld(ini.getValue()), ld(fim.getValue()), ms, me);
            }
        }
        return dias;
    }

    /** Days from ini to fim (both counted) that are not vacation days. */
    public static int fDiasTrabSemFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp ini, Timestamp fim) throws Exception {
        if (ini == null || fim == null || ini.after(fim)) {
            return 0;
        }
        LocalDate de = ld(ini);
        LocalDate ate = ld(fim);
        int dias = overlap(de, ate, de, ate);
        for (Map<String, Object> f : ferias(codEmp, codFunc)) {
            if (f.get("DTSAIDA") != null && num(f.get("NUMDIASFER")) > 0) {
                LocalDate s = ld(f.get("DTSAIDA"));
                // Overlapping vacation rows subtract their shared days twice; the result is
                // floored at zero.
                dias -= overlap(s, s.plusDays(num(f.get("NUMDIASFER")) - 1), de, ate);
            }
        }
        return Math.max(dias, 0);
    }

    /**
     * Absence days (FALTA 'S') of the employee in [ini, fim]; with recortaPeriodo only the days
     * inside it, otherwise the whole absences that touch it; with incluiAfastamentos leave days
     * count too.
     */
    public static int fFaltasPeriodo(BigDecimal codEmp, BigDecimal codFunc, Timestamp ini, Timestamp fim, boolean recortaPeriodo,
            boolean incluiAfastamentos) throws Exception {
        if (ini == null || fim == null) {
            return 0;
        }
        LocalDate de = ld(ini);
        LocalDate ate = ld(fim);
        Set<LocalDate> dias = new HashSet<LocalDate>();
        for (Map<String, Object> oco : ocorrencias(codEmp, codFunc, de, ate)) {
            if (ehFalta(oco) || incluiAfastamentos && ehAfastamento(oco)) {
                LocalDate s = ld(oco.get("DTINICOCOR"));
                // An open-ended absence runs to fim. Without recortaPeriodo an absence 28 Feb to 3
                // Mar 2023 counts 4 days for March, with it 3.
                LocalDate e = oco.get("DTFINALOCOR") == null ? ate : ld(oco.get("DTFINALOCOR"));
                if (recortaPeriodo) {
                    s = max(s, de);
                    e = min(e, ate);
                }
                for (LocalDate d = s; !d.isAfter(e); d = d.plusDays(1)) {
                    dias.add(d);
                }
            }
        }
        // The set counts each day once across overlapping occurrences.
        return dias.size();
    }

    /**
     * Under a commercial month (the employee's rule), the vacation days from iniFerias that fall on
     * a 31st of the vacation's starting month: they are not computed.
     */
    public static int getDiasNaoComputadosPeriodoFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp iniFerias, int dias) throws Exception {
        if (iniFerias == null || dias <= 0 || !mesComercial(funcionario(codEmp, codFunc).get("CODPREF"))) {
            return 0;
        }
        LocalDate ini = ld(iniFerias);
        // Only a starting month with 31 days has a day 31 to drop.
        if (ini.lengthOfMonth() < 31) {
            return 0;
        }
        LocalDate dia31 = ini.withDayOfMonth(31);
        // Example: a vacation from 20 Jan for 15 days covers 31 Jan, so 1.
        return overlap(ini, ini.plusDays(dias - 1), dia31, dia31);
    }

    /**
     * Under a commercial month, the days a vacation reaching the end of the reference's month
     * (shorter than 30 days, February) computes beyond the real ones to make 30.
     */
    public static int getDiasNaoComputadosRefFerias(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
        LocalDate me = ld(datRef).withDayOfMonth(ld(datRef).lengthOfMonth());
        // Only February is shorter than 30 days.
        if (me.getDayOfMonth() >= 30 || !mesComercial(funcionario(codEmp, codFunc).get("CODPREF"))) {
            return 0;
        }
        for (Map<String, Object> f : ferias(codEmp, codFunc)) {
            if (f.get("DTSAIDA") != null && num(f.get("NUMDIASFER")) > 0) {
                LocalDate s = ld(f.get("DTSAIDA"));
                if (overlap(s, s.plusDays(num(f.get("NUMDIASFER")) - 1), me, me) > 0) {
                    // Example: February 2023 gives 2, February 2024 gives 1; the first vacation
                    // covering the last day decides.
                    return 30 - me.getDayOfMonth();
                }
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- averages and income reports

    /**
     * Average of the employee's variable pay for the kind of average ("FP" proportional and "FV"
     * vested vacation, "D" 13th salary...), by the context's averages calculator.
     */
    public static BigDecimal fMedEve(BigDecimal codEmp, BigDecimal codFunc, BigDecimal salBase, Timestamp datRef, String tipMedia)
            throws Exception {
        // Needs a bound calculation context; a null average gives zero.
        BigDecimal v = ContextoFolha.get().getMediasCalculator().calcMedias(salBase, datRef, tipMedia);
        return v == null ? BigDecimal.ZERO : v;
    }

    /**
     * Income-report total of the employee in the year (mes 0: every month, else that month): with
     * tipo "V" the values, otherwise the indexes, of the payroll events whose BASEINFREND is in
     * the list (e.g. "'S','A','D'").
     */
    public static BigDecimal fCalcInfRend(BigDecimal codEmp, BigDecimal codFunc, int ano, int mes, String tipo, String bases) throws Exception {
        List<Object> params = new ArrayList<Object>();
        // Quotes are stripped and each base is bound as text, so "'S','A'" and "S,A" match alike.
        String lista = inList("BI", bases == null ? "" : bases, params, false);
        if (lista.isEmpty()) {
            return BigDecimal.ZERO;
        }
        // Zero or a negative month gives the whole year.
        LocalDate ini = mes > 0 ? LocalDate.of(ano, mes, 1) : LocalDate.of(ano, 1, 1);
        LocalDate fim = mes > 0 ? ini.withDayOfMonth(ini.lengthOfMonth()) : LocalDate.of(ano, 12, 31);
        params.addAll(Arrays.asList("CODEMP", codEmp, "CODFUNC", codFunc, "INI", ts(ini), "FIM", ts(fim)));
        // Any tipo other than "V" sums INDICE.
        String coluna = "V".equals(tipo) ? "FOL.VLREVENTO" : "FOL.INDICE";
        BigDecimal v = bd(first(query("SELECT SUM(" + coluna + ") AS TOTAL FROM TFPFOL FOL INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = FOL.CODEVENTO"
                + " WHERE FOL.CODEMP = :CODEMP AND FOL.CODFUNC = :CODFUNC AND FOL.REFERENCIA BETWEEN :INI AND :FIM"
                + " AND EVE.BASEINFREND IN (" + lista + ")", params.toArray())).get("TOTAL"));
        return v == null ? BigDecimal.ZERO : v;
    }
}

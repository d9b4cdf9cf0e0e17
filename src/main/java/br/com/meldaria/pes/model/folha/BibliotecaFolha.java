package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The payroll's function library: SQL loading (the files under sql/ beside this class), text
 * padding for the tax-guide files and date arithmetic. Formulas call its public static methods by
 * name (the interpreter is given this class through addStaticMethods).
 *
 * Work in progress: the payroll rule functions (vacation, leave, working days...) are still to be
 * written; see the helper's report.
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
        NativeSql sql = buildSQL(name.endsWith(".sql") ? name : name + ".sql");
        ResultSet rs = null;
        try {
            for (Map.Entry<String, Object> p : params.entrySet()) {
                sql.setNamedParameter(p.getKey(), p.getValue());
            }
            rs = sql.executeQuery();
            ResultSetVisitor v = new ResultSetVisitor();
            v.visit(rs);
            return v;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
    }

    /** The column of the first row of the query as a BigDecimal; zero when there is no row or value. */
    public static BigDecimal getBigDecimalSQL(String name, Map<String, Object> params, String column) throws Exception {
        ResultSetVisitor v = buildSQL(name, params);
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
            return lado == Lado.ESQUERDA ? s.substring(s.length() - size) : s.substring(0, size);
        }
        StringBuilder b = new StringBuilder();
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
        DecimalFormat df = new DecimalFormat("0.00", DecimalFormatSymbols.getInstance(Locale.US));
        return df.format(value == null ? BigDecimal.ZERO : value);
    }

    /** "S" when the value is one of the comma-separated list, else "N". */
    public static String fTemNaLista(Short value, String lista) {
        if (value != null && lista != null) {
            for (String item : lista.split(",")) {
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
}

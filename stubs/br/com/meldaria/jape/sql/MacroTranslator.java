/*
 * Stand-in for the host platform's SQL macro translator: turns the host's SQL macros into the
 * dialect of the database (nullvalue(a, b) becomes NVL(a, b) on Oracle). The stand-in database
 * speaks Oracle through H2 (truncvalue(x, n) becomes TRUNCATE(x, n), H2's name for TRUNC), so the two-argument TRUNC that H2 lacks is also taken here to the
 * stand-in's functions: TRUNC(date, 'fmt') to ORA_TRUNC_DATE and TRUNC(number, n) to TRUNCATE.
 */
package br.com.meldaria.jape.sql;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MacroTranslator {

    private static final Pattern NULLVALUE = Pattern.compile("(?i)\\bnullvalue\\s*\\(");
    private static final Pattern TRUNCVALUE = Pattern.compile("(?i)\\btruncvalue\\s*\\(");
    private static final Pattern TRUNC = Pattern.compile("(?i)(?<![A-Za-z0-9_.])TRUNC\\s*\\(");
    /** The host's string aggregate macro, agg_string(expr, sep) WITHIN GROUP (...), is Oracle's LISTAGG. */
    private static final Pattern AGG_STRING = Pattern.compile("(?i)\\bagg_string\\s*\\(");
    /** The host's date part macros getmonth(d) and getyear(d): the month and year numbers of a date. */
    private static final Pattern GETMONTH = Pattern.compile("(?i)\\bgetmonth\\s*\\(");
    private static final Pattern GETYEAR = Pattern.compile("(?i)\\bgetyear\\s*\\(");
    /** The host's addmonths(d, n) macro is Oracle's ADD_MONTHS. */
    private static final Pattern ADDMONTHS = Pattern.compile("(?i)\\baddmonths\\s*\\(");
    /** The host's onlydate(d) macro: the date without its time, Oracle's TRUNC(d). */
    private static final Pattern ONLYDATE = Pattern.compile("(?i)\\bonlydate\\s*\\(");
    /** The host's DIFFDAYS([end], [start]) macro: the days from start to end. */
    private static final Pattern DIFFDAYS = Pattern.compile("(?i)\\bDIFFDAYS\\s*\\(\\s*\\[([^\\]]+)\\]\\s*,\\s*\\[([^\\]]+)\\]\\s*\\)");
    /** Oracle's INSERT INTO table alias (columns): H2 takes no alias there. */
    private static final Pattern INSERT_ALIAS = Pattern.compile("(?i)^(\\s*INSERT\\s+INTO\\s+[\\w.$]+)\\s+(?!VALUES\\b|SELECT\\b|WITH\\b|DEFAULT\\b)\\w+\\s*\\(");

    /**
     * The host's database sessions read dates in the DD/MM/YYYY form (Oracle's NLS_DATE_FORMAT), so the code compares dates
     * with text literals such as '01/10/2021'; such a literal is taken as that date.
     */
    private static final Pattern DATE_TEXT = Pattern.compile("(?<!')'(\\d{2})/(\\d{2})/(\\d{4})'(?!')");

    /** The host's ${user.name} macro: the schema that owns the database functions, MELDARIA in the stand-in (functions.sql). */
    private static final String USER_NAME = "${user.name}";

    private MacroTranslator() {
    }

    public static String translate(int dialect, String sql) {
        return translate(sql);
    }

    public static void translate(int dialect, StringBuffer sql) {
        String translated = translate(sql.toString());
        sql.setLength(0);
        sql.append(translated);
    }

    public static String translate(String sql) {
        String result = TRUNCVALUE.matcher(NULLVALUE.matcher(sql).replaceAll("NVL(")).replaceAll("TRUNCATE(");
        result = result.replace(USER_NAME, "MELDARIA");
        result = INSERT_ALIAS.matcher(result).replaceFirst("$1 (");
        result = AGG_STRING.matcher(result).replaceAll("LISTAGG(");
        result = GETYEAR.matcher(GETMONTH.matcher(result).replaceAll("MONTH(")).replaceAll("YEAR(");
        result = ADDMONTHS.matcher(result).replaceAll("ADD_MONTHS(");
        result = ONLYDATE.matcher(result).replaceAll("TRUNC(");
        result = DIFFDAYS.matcher(result).replaceAll("DATEDIFF('DAY', $2, $1)");
        result = DATE_TEXT.matcher(result).replaceAll("DATE '$3-$2-$1'");
        StringBuilder out = new StringBuilder();
        Matcher m = TRUNC.matcher(result);
        int from = 0;
        while (m.find(from)) {
            int open = m.end() - 1;
            int comma = -1;
            int depth = 0;
            int i = open;
            for (; i < result.length(); i++) {
                char c = result.charAt(i);
                if (c == '\'') {
                    i = result.indexOf('\'', i + 1);
                    if (i < 0) {
                        i = result.length();
                    }
                } else if (c == '(') {
                    depth++;
                } else if (c == ')') {
                    if (--depth == 0) {
                        break;
                    }
                } else if (c == ',' && depth == 1 && comma < 0) {
                    comma = i;
                }
            }
            out.append(result, from, m.start());
            if (comma < 0 || i >= result.length()) {
                out.append(result, m.start(), m.end());
            } else {
                out.append(result.substring(comma + 1, i).trim().startsWith("'") ? "ORA_TRUNC_DATE(" : "TRUNCATE(");
            }
            from = m.end();
        }
        out.append(result.substring(from));
        return out.toString();
    }
}

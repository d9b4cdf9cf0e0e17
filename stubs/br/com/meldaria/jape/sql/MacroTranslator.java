/*
 * Stand-in for the host platform's SQL macro translator. The stand-in database speaks the Oracle
 * dialect the code writes, so translating for dialect 0 leaves the text as it is.
 */
package br.com.meldaria.jape.sql;

public final class MacroTranslator {

    private MacroTranslator() {
    }

    public static String translate(int dialect, String sql) {
        return sql;
    }

    public static void translate(int dialect, StringBuffer sql) {
    }
}

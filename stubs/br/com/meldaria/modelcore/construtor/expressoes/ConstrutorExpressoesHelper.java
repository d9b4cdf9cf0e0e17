/* Stand-in for the host platform's expression builder helper: strips comments and comment markers from a NativeSql text. */
package br.com.meldaria.modelcore.construtor.expressoes;

import br.com.meldaria.jape.sql.NativeSql;

public class ConstrutorExpressoesHelper {

    /** Removes every block comment (optional blocks and markers) and line comment outside string literals. */
    public static void removeBlockAndComments(NativeSql sql) {
        StringBuffer buf = sql.getSqlBuf();
        String text = buf.toString();
        StringBuilder out = new StringBuilder(text.length());
        int i = 0;
        boolean inString = false;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (inString) {
                out.append(c);
                if (c == '\'') {
                    inString = false;
                }
                i++;
            } else if (c == '\'') {
                inString = true;
                out.append(c);
                i++;
            } else if (c == '/' && i + 1 < text.length() && text.charAt(i + 1) == '*') {
                int end = text.indexOf("*/", i + 2);
                i = end < 0 ? text.length() : end + 2;
                out.append(' ');
            } else if (c == '-' && i + 1 < text.length() && text.charAt(i + 1) == '-') {
                int end = text.indexOf('\n', i);
                i = end < 0 ? text.length() : end;
            } else {
                out.append(c);
                i++;
            }
        }
        buf.setLength(0);
        buf.append(out);
    }
}

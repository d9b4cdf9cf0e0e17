/* Stand-in for the host platform's general helpers: licence presence and hierarchical (masked) codes. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;

import java.math.BigDecimal;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;

public class MGEUtils {

    /** The licence service is taken as present, so licence-bound parts stay checked (and unlicensed). */
    public static boolean isSasPresent() {
        return true;
    }

    /** Name of the column of the table that holds the parent code: the one ending in PAI. */
    public static String getNomeCampoPai(String tabela, JdbcWrapper jdbc) throws Exception {
        jdbc.openSession();
        try {
            DatabaseMetaData md = jdbc.getConnection().getMetaData();
            try (ResultSet rs = md.getColumns(null, null, tabela.toUpperCase(), null)) {
                while (rs.next()) {
                    String col = rs.getString("COLUMN_NAME");
                    if (col.toUpperCase().endsWith("PAI")) {
                        return col.toUpperCase();
                    }
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        throw new MGEModelException("Tabela " + tabela + " não possui campo de código pai.");
    }

    /** Splits a code into its levels: mask {1,2,2} and 10203 give {1,2,3}. */
    public static int[] getMaskedValue(int[] mascara, BigDecimal valor) throws MGEModelException {
        String digits = padded(mascara, valor);
        int[] result = new int[mascara.length];
        int pos = 0;
        for (int i = 0; i < mascara.length; i++) {
            result[i] = Integer.parseInt(digits.substring(pos, pos + mascara[i]));
            pos += mascara[i];
        }
        return result;
    }

    /** The code fits the mask and has no filled level after an empty one. */
    public static void validaCodigo(BigDecimal valor, int[] mascara) throws MGEModelException {
        int[] levels = getMaskedValue(mascara, valor);
        boolean empty = false;
        for (int level : levels) {
            if (level == 0) {
                empty = true;
            } else if (empty) {
                throw new MGEModelException("Código " + valor + " inválido para a máscara: há nível preenchido após nível vazio.");
            }
        }
    }

    /** Parent code: the code with its last filled level emptied; zero for a first-level code. */
    public static BigDecimal getNivelAnterior(int[] mascara, BigDecimal valor) throws MGEModelException {
        int[] levels = getMaskedValue(mascara, valor);
        for (int i = levels.length - 1; i >= 0; i--) {
            if (levels[i] != 0) {
                levels[i] = 0;
                break;
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < levels.length; i++) {
            sb.append(String.format("%0" + mascara[i] + "d", levels[i]));
        }
        return new BigDecimal(sb.toString());
    }

    private static String padded(int[] mascara, BigDecimal valor) throws MGEModelException {
        int total = 0;
        for (int m : mascara) {
            total += m;
        }
        String digits = valor == null ? "0" : valor.toBigInteger().abs().toString();
        if (digits.length() > total) {
            throw new MGEModelException("Código " + valor + " excede a máscara de " + total + " dígitos.");
        }
        StringBuilder sb = new StringBuilder();
        for (int i = digits.length(); i < total; i++) {
            sb.append('0');
        }
        return sb.append(digits).toString();
    }
}

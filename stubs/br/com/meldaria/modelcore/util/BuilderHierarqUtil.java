/* Stand-in for the host platform's hierarchy mask builder: the mask of an entity comes from the TSIPAR text
 * parameter "mascara.<entity>" (e.g. "9.99.99"), each group giving the digits of one level. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.modelcore.MGEModelException;

public class BuilderHierarqUtil {

    static final String MASCARA_PADRAO = "9.99.99.99.999";

    public static int[] buildMascaraEntidade(String entityName) throws MGEModelException {
        String mascara;
        try {
            Object param = MGECoreParameter.getParameter("mascara." + entityName);
            mascara = param == null || param.toString().trim().isEmpty() ? MASCARA_PADRAO : param.toString().trim();
        } catch (Exception e) {
            throw new MGEModelException("Não foi possível ler a máscara de " + entityName + ": " + e.getMessage());
        }
        String[] groups = mascara.split("[^9]+");
        int count = 0;
        for (String g : groups) {
            if (!g.isEmpty()) {
                count++;
            }
        }
        int[] result = new int[count];
        int i = 0;
        for (String g : groups) {
            if (!g.isEmpty()) {
                result[i++] = g.length();
            }
        }
        return result;
    }
}

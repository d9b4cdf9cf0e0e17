/* Stand-in for the host platform's personalisation management, which works with accounts of an outside sign-in
 * service: no entity is under personalisation management here (system property personalization.entities lists
 * the ones that are), and no user is signed in to that service. */
package br.com.meldaria.modelcore.helper.gerenciapersonalizacao;

import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Arrays;

public class PersonalizationManagementHelper {

    public static boolean verificarInstancia(String entityName) {
        String list = System.getProperty("personalization.entities", "");
        return Arrays.asList(list.split("\\s*,\\s*")).contains(entityName);
    }

    public static boolean isUserLoggedAccountId(AuthenticationInfo authInfo) {
        return false;
    }

    public static BigDecimal userCodParCtx(AuthenticationInfo authInfo) {
        return null;
    }

    public static void createPersonalization(String codigo, String titulo, String tipo, Timestamp dhCriacao) {
        System.out.println("[Personalization] criada " + tipo + " " + codigo + " - " + titulo + " em " + dhCriacao);
    }

    public static void updatePersonalization(String codigo, String titulo, String tipo) {
        System.out.println("[Personalization] alterada " + tipo + " " + codigo + " - " + titulo);
    }

    public static void generateException() throws MGEModelException {
        throw new MGEModelException("É necessário logar com meldaria ID para personalizar este cadastro.");
    }
}

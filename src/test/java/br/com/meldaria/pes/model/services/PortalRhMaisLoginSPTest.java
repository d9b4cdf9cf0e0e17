/*
 * Tests the portal's login services end to end through StartSupport.service, which takes a
 * "Class.method" name and a JSON request and answers a JsonObject. Tests that need data first
 * create company and employee rows with EmpresaFuncionarioData and StartSupport.update, then check
 * the answer's error flag, message or data, sometimes reading tables back with StartSupport.query.
 * A password issued by the service reaches the test only by mail: comEmail runs the block that
 * triggers the mail and hands back the MimeMessage, and novaSenha pulls the password out of it for
 * the later login and change calls. Each test that creates data uses its own company code and CPF.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.ws.StartSupport;

import com.google.gson.JsonObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class PortalRhMaisLoginSPTest {

    /**
     * Casts the content to String, so the mail must be a single text part. The regex captures the
     * characters between the span tags that follow "Sua nova senha é:". A failed match prints the
     * whole body.
     */
    private static String novaSenha(MimeMessage email) throws Exception {
        String texto = (String) email.getContent();
        Matcher m = Pattern.compile("Sua nova senha é: <span[^>]*>([^<]+)</span>").matcher(texto);
        assertTrue(m.find(), texto);
        return m.group(1);
    }

    @Test
    void employeeSavedInTheFormSignsInToThePortal() throws Throwable {
        // Only company and employee rows are created here; the portal login row is made by
        // criarUsuarioPortalRH below.
        EmpresaFuncionarioData.empresa(8200);
        EmpresaFuncionarioData.funcionario(8200, "Carla Portal", "82000000001", "carla@exemplo.com");

        // The creation call runs inside comEmail because the generated password only reaches the
        // test through the captured mail.
        MimeMessage email = EmpresaFuncionarioData.comEmail(8200, () -> {
            JsonObject criado = service("FuncionariosSP.criarUsuarioPortalRH",
                    "{\"cpf\": \"82000000001\", \"host\": \"http://localhost\", \"codemp\": 8200, \"codfunc\": 1}");
            assertEquals("carla@exemplo.com", criado.get("email").getAsString(), criado.toString());
        });
        String senha = novaSenha(email);

        // The mailed password is sent in plain text, with no criptografada flag. The answer lists
        // the employee's companies, with 8200 first.
        JsonObject login = service("PortalRhMaisLoginSP.login", "{\"usuario\": \"82000000001\", \"senha\": \"" + senha + "\"}");
        assertFalse(login.get("error").getAsBoolean(), login.toString());
        assertEquals(8200, login.getAsJsonArray("funcionarios").get(0).getAsJsonObject().get("codEmp").getAsInt());

        // login.get("sessao") is a JSON element, so concatenating it inserts its JSON text as the
        // sessao member. The card service needs that session plus the company and employee codes.
        JsonObject card = service("PortalRhMaisSP.getInfoUsuarioCard",
                "{\"sessao\": " + login.get("sessao") + ", \"codEmp\": 8200, \"codFunc\": 1}");
        assertFalse(card.get("error").getAsBoolean(), card.toString());
        assertEquals("Carla Portal", card.getAsJsonObject("usuario").get("nome").getAsString());
        JsonObject empresa = card.getAsJsonArray("empresas").get(0).getAsJsonObject();
        assertEquals("Analista 8200", empresa.get("cargo").getAsString());
        assertEquals("Pessoal 8200", empresa.get("departamento").getAsString());
    }

    @Test
    void emptyPasswordGetsTheErrorAnswer() throws Throwable {
        // No rows exist for CPF 82010000001; the empty senha alone must produce the error answer.
        JsonObject answer = service("PortalRhMaisLoginSP.login", "{\"usuario\": \"82010000001\", \"senha\": \"\"}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().contains("Usuário e senha devem ser informados."), answer.toString());
    }

    @Test
    void recoveredPasswordIsChangedAndTheSessionEndsOnLogout() throws Throwable {
        EmpresaFuncionarioData.empresa(8202);
        EmpresaFuncionarioData.funcionario(8202, "Dora Portal", "82020000001", "dora@exemplo.com");
        // Gives the CPF an existing TFPLRH row with arbitrary SENHA and SAL before recovery. The
        // later login with the mailed password shows that recovery overwrote them.
        update("INSERT INTO TFPLRH (CPF, SENHA, SAL) VALUES ('82020000001', 'x', 'y')");
        String senha = novaSenha(EmpresaFuncionarioData.comEmail(8202, () -> {
            JsonObject recuperada = service("PortalRhMaisLoginSP.recuperarSenha", "{\"usuario\": \"82020000001\"}");
            assertEquals("dora@exemplo.com", recuperada.get("email").getAsString(), recuperada.toString());
        }));

        // the password sent encrypted with the service's public key
        byte[] chave = Base64.getDecoder().decode(service("PortalRhMaisLoginSP.getPublicKey", "{}").get("publicKey").getAsString());
        // The public key arrives as Base64 of an X.509 encoding. RSA with PKCS#1 v1.5 padding has
        // to match how the service decrypts, and the ciphertext is Base64-encoded again so it can
        // travel as JSON text.
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(chave)));
        String cifrada = Base64.getEncoder().encodeToString(cipher.doFinal(senha.getBytes(StandardCharsets.UTF_8)));
        // The criptografada flag marks senha as ciphertext.
        JsonObject login = service("PortalRhMaisLoginSP.login", "{\"usuario\": \"82020000001\", \"senha\": \"" + cifrada + "\", \"criptografada\": true}");
        assertFalse(login.get("error").getAsBoolean(), login.toString());

        // Keeps the session as a ready JSON member so that alterarSenha, logout and getTheme all
        // reuse the same session.
        String sessao = "\"sessao\": " + login.get("sessao");
        // alterarSenha takes the plain old password, not the ciphertext. After the change the
        // mailed password is refused and Nova8202 signs in.
        JsonObject troca = service("PortalRhMaisLoginSP.alterarSenha", "{" + sessao + ", \"senhaAntiga\": \"" + senha + "\", \"senhaNova\": \"Nova8202\"}");
        assertTrue(troca.get("atualizado").getAsBoolean(), troca.toString());
        assertTrue(service("PortalRhMaisLoginSP.login", "{\"usuario\": \"82020000001\", \"senha\": \"" + senha + "\"}").get("error").getAsBoolean());
        assertFalse(service("PortalRhMaisLoginSP.login", "{\"usuario\": \"82020000001\", \"senha\": \"Nova8202\"}").get("error").getAsBoolean());

        // After logout the same session is refused: getTheme answers "Sessão inválida!" instead of
        // a theme.
        assertFalse(service("PortalRhMaisLoginSP.logout", "{" + sessao + "}").get("error").getAsBoolean());
        JsonObject depois = service("PortalRhMaisSP.getTheme", "{" + sessao + ", \"codEmp\": 8202, \"codFunc\": 1}");
        assertEquals("Sessão inválida!", depois.get("errorMsg").getAsString(), depois.toString());
    }

    @Test
    void passwordStoredAsSaltedSha256StillSignsInAndIsChangedToAStretchedHash() throws Throwable {
        EmpresaFuncionarioData.empresa(8205);
        EmpresaFuncionarioData.funcionario(8205, "Iris Portal", "82050000001", "iris@exemplo.com");
        // Stores the older form, SHA-256 of the password followed by the salt ("Antiga8205" +
        // "sal8205"), as the hex text sha256 builds. It is bound through :SENHA.
        update("INSERT INTO TFPLRH (CPF, SENHA, SAL) VALUES ('82050000001', :SENHA, 'sal8205')", "SENHA", sha256("Antiga8205sal8205"));

        JsonObject login = service("PortalRhMaisLoginSP.login", "{\"usuario\": \"82050000001\", \"senha\": \"Antiga8205\"}");
        assertFalse(login.get("error").getAsBoolean(), login.toString());
        JsonObject troca = service("PortalRhMaisLoginSP.alterarSenha", "{\"sessao\": " + login.get("sessao") + ", \"senhaAntiga\": \"Antiga8205\", \"senhaNova\": \"Nova8205\"}");
        assertTrue(troca.get("atualizado").getAsBoolean(), troca.toString());

        // The stored value must differ from the salted SHA-256 of the new password, yet Nova8205
        // signs in. The change therefore stored another form, and the old password is refused.
        Object guardada = StartSupport.query("SELECT SENHA FROM TFPLRH WHERE CPF = '82050000001'").get(0).get("SENHA");
        assertFalse(sha256("Nova8205sal8205").equals(guardada), String.valueOf(guardada));
        assertFalse(service("PortalRhMaisLoginSP.login", "{\"usuario\": \"82050000001\", \"senha\": \"Nova8205\"}").get("error").getAsBoolean());
        assertTrue(service("PortalRhMaisLoginSP.login", "{\"usuario\": \"82050000001\", \"senha\": \"Antiga8205\"}").get("error").getAsBoolean());
    }

    /**
     * BigInteger with signum 1 reads the digest as positive, and toString(16) drops leading zeros.
     * A digest whose first byte is 0x0a therefore gives text starting with "a" and shorter than 64
     * characters.
     */
    private static String sha256(String frase) throws Exception {
        return new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(frase.getBytes(StandardCharsets.UTF_8))).toString(16);
    }

    @Test
    void appSignsInTheUserThroughItsCpf() throws Throwable {
        // System user EVA8203 carries the CPF that also has a login row. loginMobile gets no
        // request members and is expected to resolve the user set in pes.user.name.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CPF) VALUES (8203, 'EVA8203', '82030000001')");
        update("INSERT INTO TFPLRH (CPF, SENHA, SAL) VALUES ('82030000001', 'x', 'y')");
        // The property is JVM-wide, so its old value is restored in finally, or cleared if it was
        // unset, to keep it from leaking into other tests.
        String antes = System.getProperty("pes.user.name");
        System.setProperty("pes.user.name", "EVA8203");
        try {
            JsonObject app = service("PortalRhMaisLoginSP.loginMobile", "{}");
            assertEquals("82030000001", app.getAsJsonObject("sessao").get("usuario").getAsString(), app.toString());
        } finally {
            if (antes == null) {
                System.clearProperty("pes.user.name");
            } else {
                System.setProperty("pes.user.name", antes);
            }
        }
    }

    @Test
    void productAndTrialChecksAnswerNotLicensed() throws Throwable {
        // In this environment all three license checks answer false: app product, portal product
        // and app trial.
        assertFalse(service("PortalRhMaisLoginSP.verificarProdutoApp", "{}").get("possuiProduto").getAsBoolean());
        assertFalse(service("PortalRhMaisLoginSP.verificaProdutoPortalRH", "{}").get("possuiProduto").getAsBoolean());
        assertFalse(service("PortalRhMaisLoginSP.degustacaoApp", "{}").get("degustacao").getAsBoolean());
    }

    @Test
    void passwordRecoveryWithoutCpfGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("PortalRhMaisLoginSP.recuperarSenha", "{\"usuario\": \"\"}");
        assertTrue(answer.get("errorMsg").getAsString().contains("CPF inválido"), answer.toString());
    }

    @Test
    void pendingTimeClockDaysOfTheMonthAreCalculated() throws Throwable {
        EmpresaFuncionarioData.empresa(8204);
        EmpresaFuncionarioData.funcionario(8204, "Gil Ponto", "82040000001", "gil@exemplo.com");
        // DISPENSAPONTO becomes 'N' for company 8204's employees. Workload 8204's TFPHOR rows give
        // two shifts, 800–1200 and 1300–1700 (HHmm integers), on DIASEM 2 to 6.
        update("UPDATE TFPFUN SET DISPENSAPONTO = 'N' WHERE CODEMP = 8204");
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR, ESCALONAR, TIPCARGAHOR) VALUES (8204, 'Comercial 8204', 'N', 'S')");
        for (int dia = 2; dia <= 6; dia++) {
            update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA) VALUES (8204, :D, 1, 800, 1200)", "D", dia);
            update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA) VALUES (8204, :D, 2, 1300, 1700)", "D", dia);
        }
        // The workload applies from 01/03/2020, so it covers the month calculated below.
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (8204, 1, DATE '2020-03-01', 8204)");

        // Reference 01/11/2026 selects November 2026, which has 30 days, so 30 days are calculated
        // with no errors.
        JsonObject calculo = service("PortalRhMaisLoginSP.realizaCalcPontoPendenteFuncNaApuracao",
                "{" + EmpresaFuncionarioData.sessao("82040000001") + ", \"codEmp\": 8204, \"codFunc\": 1, \"referencia\": \"01/11/2026\"}");
        assertEquals(30, calculo.get("diasCalculados").getAsInt(), calculo.toString());
        assertEquals(0, calculo.getAsJsonArray("erros").size());
        // Sunday 1 November 2026 has no scheduled time, so PREVISTO is 0. Monday 2 November has no
        // punches, so both shifts count as absence: 4h + 4h = 480 minutes.
        java.util.List<java.util.Map<String, Object>> dias = StartSupport.query(
                "SELECT FALTA, PREVISTO FROM TFPPONFECHAMENTO WHERE CODEMP = 8204 AND DTMOV IN (DATE '2026-11-01', DATE '2026-11-02') ORDER BY DTMOV");
        assertEquals(0, ((Number) dias.get(0).get("PREVISTO")).intValue(), dias.toString());
        assertEquals(480, ((Number) dias.get(1).get("FALTA")).intValue());
    }
}

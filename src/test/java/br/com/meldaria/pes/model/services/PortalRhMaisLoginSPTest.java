package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class PortalRhMaisLoginSPTest {

    /** Takes one mail on a local SMTP port, as a mail server would, and gives back its message. */
    private static String recebeEmail(ServerSocket server) throws Exception {
        try (Socket s = server.accept()) {
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            StringBuilder data = new StringBuilder();
            out.print("220 localhost\r\n");
            out.flush();
            for (String line; (line = in.readLine()) != null;) {
                String cmd = line.toUpperCase();
                out.print(cmd.startsWith("DATA") ? "354 go\r\n" : cmd.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                out.flush();
                if (cmd.startsWith("DATA")) {
                    while (!(line = in.readLine()).equals(".")) {
                        data.append(line).append("\r\n");
                    }
                    out.print("250 ok\r\n");
                    out.flush();
                } else if (cmd.startsWith("QUIT")) {
                    break;
                }
            }
            MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()),
                    new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.ISO_8859_1)));
            return (String) msg.getContent();
        }
    }

    @Test
    void employeeSavedInTheFormSignsInToThePortal() throws Throwable {
        Svc8Data.empresa(8200);
        Svc8Data.funcionario(8200, "Carla Portal", "82000000001", "carla@exemplo.com");

        String senha;
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            update("INSERT INTO TSISMTP (CODSMTP, SERVIDOR, TIPO, PORTA, USUARIO, SENHA, REMETENTE) VALUES (8200, 'localhost', 'N', :P, 'rh', 'c2VncmVkbw==', 'rh@localhost')",
                    "P", smtp.getLocalPort());
            update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('FPCODSMTP', 'I', 8200, 0)");
            String[] email = new String[1];
            Throwable[] falha = new Throwable[1];
            Thread servidor = new Thread(() -> {
                try {
                    email[0] = recebeEmail(smtp);
                } catch (Throwable e) {
                    falha[0] = e;
                }
            });
            servidor.start();
            try {
                JsonObject criado = service("FuncionariosSP.criarUsuarioPortalRH",
                        "{\"cpf\": \"82000000001\", \"host\": \"http://localhost\", \"codemp\": 8200, \"codfunc\": 1}");
                assertEquals("carla@exemplo.com", criado.get("email").getAsString(), criado.toString());
            } finally {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPCODSMTP'");
            }
            servidor.join();
            assertEquals(null, falha[0]);
            Matcher m = Pattern.compile("Sua nova senha é: <span[^>]*>([^<]+)</span>").matcher(email[0]);
            assertTrue(m.find(), email[0]);
            senha = m.group(1);
        }

        JsonObject login = service("PortalRhMaisLoginSP.login", "{\"usuario\": \"82000000001\", \"senha\": \"" + senha + "\"}");
        assertFalse(login.get("error").getAsBoolean(), login.toString());
        assertEquals(8200, login.getAsJsonArray("funcionarios").get(0).getAsJsonObject().get("codEmp").getAsInt());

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
        JsonObject answer = service("PortalRhMaisLoginSP.login", "{\"usuario\": \"82010000001\", \"senha\": \"\"}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().contains("Usuário e senha devem ser informados."), answer.toString());
    }
}

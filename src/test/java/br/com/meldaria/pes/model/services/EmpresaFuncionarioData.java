package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;

import br.com.meldaria.ws.StartSupport.Acao;

import com.google.gson.JsonObject;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import javax.mail.internet.MimeMessage;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Test data: an active company with a department and a role, and an employee saved through FuncionariosSP. */
final class EmpresaFuncionarioData {

    private EmpresaFuncionarioData() {
    }

    /**
     * codEmp is also the code of the department and the role, so funcionario can pass codEmp for
     * CODDEP and CODCARGO.
     */
    static void empresa(int codEmp) throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (:E, :N)", "E", codEmp, "N", "Empresa " + codEmp);
        // an active company has its current payroll reference (company lists of other services format it)
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (:E, 'S', DATE '2026-12-01')", "E", codEmp);
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (:E, :N)", "E", codEmp, "N", "Pessoal " + codEmp);
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (:E, :N)", "E", codEmp, "N", "Analista " + codEmp);
    }

    /** Saves employee 1 of the company as the employee form does; answers the service's response. */
    static JsonObject funcionario(int codEmp, String nome, String cpf, String email) throws Throwable {
        // persistOpt fixes CODFUNC and MATRICULA at 1, so this saves one employee per company; the
        // values are spliced into the JSON as they are, so they must not hold quotes.
        return service("FuncionariosSP.saveCadastroFuncionario", "{\"operacao\": \"adicao\", \"persistOpt\": {\"CODFUNC\": 1, \"MATRICULA\": 1},"
                + " \"listaDpds\": [], \"funcionario\": {\"CODEMP\": " + codEmp + ", \"NOMEFUNC\": \"" + nome + "\", \"CPF\": \"" + cpf + "\","
                + " \"EMAIL\": \"" + email + "\", \"SEXO\": \"F\", \"DTNASC\": \"01/02/1990\", \"DTADM\": \"01/03/2020\", \"SITUACAO\": \"1\","
                + " \"VINCULO\": 10, \"CODCATEGESOCIAL\": 101, \"SALBASE\": \"3000\", \"CODDEP\": " + codEmp + ", \"CODCARGO\": " + codEmp + "}}");
    }

    /** The employee's system user (the portal finds the employee's user by company and employee). */
    static void usuario(int codUsu, int codEmp, int codFunc, String nome) throws Exception {
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC, EMAIL) VALUES (:U, :N, :E, :F, 'rh@localhost')",
                "U", codUsu, "N", nome, "E", codEmp, "F", codFunc);
    }

    /** Opens a portal session for the CPF as the login stores it; answers the request's "sessao" member. */
    static String sessao(String cpf) throws Exception {
        String token = "token" + cpf;
        // toString(16) drops leading zeros, so a digest starting with a zero byte gives fewer than
        // 64 hex digits.
        String hash = new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8))).toString(16);
        update("INSERT INTO TFPLRHSES (TOKEN, CPF, DHCRIACAO, DHULTACESSO) VALUES (:T, :C, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP)", "T", hash, "C", cpf);
        // The request carries the plain token; only its hash is in the table.
        return "\"sessao\": {\"usuario\": \"" + cpf + "\", \"token\": \"" + token + "\"}";
    }

    /**
     * Runs the action with the SMTP account codSmtp (a local port, set in FPCODSMTP) and answers
     * the one mail it sent, taken on that port as a mail server would.
     */
    static MimeMessage comEmail(int codSmtp, Acao acao) throws Throwable {
        // Port 0 picks a free port; loopback only and a backlog of 1, since the one client is the
        // action's own mail.
        try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            update("INSERT INTO TSISMTP (CODSMTP, SERVIDOR, TIPO, PORTA, USUARIO, SENHA, REMETENTE) VALUES (:C, 'localhost', 'N', :P, 'rh', 'c2VncmVkbw==', 'rh@localhost')",
                    "C", codSmtp, "P", smtp.getLocalPort());
            // FPCODSMTP points the mail sending at this account; it is deleted in the finally
            // below so later tests do not send to a closed port.
            update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('FPCODSMTP', 'I', :C, 0)", "C", codSmtp);
            // a mail that never comes fails the test instead of stopping the suite
            smtp.setSoTimeout(120000);
            // One-element arrays let the server thread hand its mail or its failure back to this
            // thread.
            MimeMessage[] email = new MimeMessage[1];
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
                acao.run();
            } finally {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPCODSMTP'");
            }
            // Joined after the action: the thread ends when the client sends QUIT or closes, or
            // when accept times out after 120 s.
            servidor.join();
            // A failure in the server thread, a timeout included, fails the test here.
            if (falha[0] != null) {
                throw falha[0];
            }
            return email[0];
        }
    }

    private static MimeMessage recebeEmail(ServerSocket server) throws Exception {
        try (Socket s = server.accept()) {
            // ISO-8859-1 maps every byte to one char, so the bytes come back unchanged when
            // encoded again below.
            BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
            PrintWriter out = new PrintWriter(s.getOutputStream(), true);
            StringBuilder data = new StringBuilder();
            // An SMTP server speaks first, with its 220 greeting.
            out.print("220 localhost\r\n");
            out.flush();
            for (String line; (line = in.readLine()) != null;) {
                String cmd = line.toUpperCase();
                // Every command but DATA and QUIT gets 250, which is enough for EHLO, MAIL and
                // RCPT.
                out.print(cmd.startsWith("DATA") ? "354 go\r\n" : cmd.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
                out.flush();
                if (cmd.startsWith("DATA")) {
                    // Reads up to the lone dot that ends the data; the client doubled the leading
                    // dot of lines starting with one, so one dot is stripped. If the connection
                    // closes mid-data, readLine gives null and this throws.
                    while (!(line = in.readLine()).equals(".")) {
                        data.append(line.startsWith("..") ? line.substring(1) : line).append("\r\n");
                    }
                    out.print("250 ok\r\n");
                    out.flush();
                } else if (cmd.startsWith("QUIT")) {
                    break;
                }
            }
            // A session without properties is enough to parse the message; nothing is sent with
            // it.
            return new MimeMessage(javax.mail.Session.getInstance(new Properties()),
                    new ByteArrayInputStream(data.toString().getBytes(StandardCharsets.ISO_8859_1)));
        }
    }
}

/*
 * Checks the vacation notice job. An employee whose vacation limit is thirty days away gets a mail
 * built from parameter rows, while an employee without an address is recorded in the error table.
 * In a second case, a stored error is retried against an SMTP port with no listener and stays
 * recorded. Parameter and error rows are deleted in finally, so later tests start without them.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.Test;

class AvisoFeriasJobTest {

    @Test
    void employeeWhoseVacationLimitIsThirtyDaysAwayIsMailedAndOneWithoutAddressIsKeptAsError() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, EMAIL) VALUES (9293, 1, 'FERIAS UM', 1, 10, 'um9293@localhost'),"
                + " (9293, 2, 'FERIAS DOIS', 1, 10, NULL)");
        // The limit is exactly thirty days from today at midnight, matching the 30 stored in
        // FPAVIFERDIAS.
        Timestamp limite = Timestamp.valueOf(LocalDate.now().plusDays(30).atStartOfDay());
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, DTLIMGOZFER) VALUES"
                + " (9293, 1, DATE '2025-01-01', 1, DATE '2025-12-31', 30, :L), (9293, 2, DATE '2025-01-01', 1, DATE '2025-12-31', 30, :L)", "L", limite);
        // The FPAVIFERMSG text must appear in the mail body alongside the mention of the
        // thirty-day window.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, TEXTO, CODUSU) VALUES ('FPAVIFERDIAS', 'T', '30', 0), ('FPSEMFERIAS', 'T', '99', 0),"
                + " ('FPAVIFERMSG', 'T', 'Procure o RH 9293.', 0)");
        try {
            // The job runs inside EmpresaFuncionarioData.comEmail, and the message it returns is
            // then checked for recipient, subject and body.
            MimeMessage email = EmpresaFuncionarioData.comEmail(9293, () -> assertEquals("1", job("AvisoFeriasJob").get("status").getAsString()));
            assertEquals("um9293@localhost", ((InternetAddress) email.getAllRecipients()[0]).getAddress());
            assertEquals("Aviso de vencimento de férias", email.getSubject());
            String corpo = String.valueOf(email.getContent());
            assertTrue(corpo.contains("próximos 30 dias") && corpo.contains("Procure o RH 9293."), corpo);
            // Only employee 2, who has no address, is recorded, with a fixed message.
            List<Map<String, Object>> erros = query("SELECT CODFUNC, ERRO FROM TFPERRFER WHERE CODEMP = 9293");
            assertEquals(1, erros.size(), erros.toString());
            assertEquals(2, ((Number) erros.get(0).get("CODFUNC")).intValue());
            assertEquals("Funcionário sem e-mail cadastrado", erros.get(0).get("ERRO"));
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE IN ('FPAVIFERDIAS', 'FPSEMFERIAS', 'FPAVIFERMSG')");
            update("DELETE FROM TFPERRFER WHERE CODEMP = 9293");
        }
    }

    @Test
    void retriedNoticeWhoseMailFailsIsKeptAsError() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, EMAIL) VALUES (9294, 1, 'FERIAS TRES', 1, 10, 'tres9294@localhost')");
        // An earlier failure row puts employee 1 up for a retry.
        update("INSERT INTO TFPERRFER (CODEMP, CODFUNC, ERRO) VALUES (9294, 1, 'Falha anterior')");
        int porta;
        // Binding port 0 on loopback lets the system pick a free port. The try-with-resources
        // closes the socket right away, leaving nothing listening there.
        try (java.net.ServerSocket fechado = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            porta = fechado.getLocalPort();
        }
        // no SMTP server listens on that port: the retried send fails
        update("INSERT INTO TSISMTP (CODSMTP, SERVIDOR, TIPO, PORTA, USUARIO, SENHA, REMETENTE) VALUES (9294, 'localhost', 'N', :P, 'rh', 'c2VncmVkbw==', 'rh@localhost')", "P", porta);
        update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('FPCODSMTP', 'I', 9294, 0)");
        try {
            job("AvisoFeriasJob");
            // The job's status is not asserted here, only that the error row is still there after
            // the failed retry.
            assertEquals(1, query("SELECT ERRO FROM TFPERRFER WHERE CODEMP = 9294").size());
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPCODSMTP'");
            update("DELETE FROM TFPERRFER WHERE CODEMP = 9294");
        }
    }
}

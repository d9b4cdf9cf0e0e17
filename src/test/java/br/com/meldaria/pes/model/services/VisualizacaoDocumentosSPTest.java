/*
 * Tests of the document viewing service, each called by name with a JSON request and checked on
 * its JSON answer. Errors come back under different keys: getSuggestedEmails sets error to true
 * with the text in errorMsg, while sendEmail puts the text in error and the kind in errorType. The
 * report test changes a shared parameter and restores it in a finally block.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import javax.mail.internet.MimeMessage;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFTextStripper;

import org.junit.jupiter.api.Test;

class VisualizacaoDocumentosSPTest {

    @Test
    void employeeMailIsSuggestedForTheDocument() throws Throwable {
        // Codes go to the service as strings.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, EMAIL) VALUES (9869, 1, 'Vera', 'vera@exemplo.com')");
        assertEquals("vera@exemplo.com", service("VisualizacaoDocumentosSP.getSuggestedEmails", "{\"codEmp\": \"9869\", \"codFunc\": \"1\"}")
                .get("email").getAsString());
    }

    @Test
    void unknownEmployeeGetsTheErrorAnswer() throws Throwable {
        // No test here inserts employee 99 of company 9869.
        JsonObject answer = service("VisualizacaoDocumentosSP.getSuggestedEmails", "{\"codEmp\": \"9869\", \"codFunc\": \"99\"}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().startsWith("#Não foi possível# recuperar o email do funcionário"));
    }

    @Test
    void mailWithoutSmtpAccountGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("VisualizacaoDocumentosSP.sendEmail", "{\"email\": {\"suggestedEmail\": \"vera@exemplo.com\", \"subject\": \"Holerite\"}}");
        assertEquals("SMTP", answer.get("errorType").getAsString(), answer.toString());
        assertTrue(answer.get("error").getAsString().startsWith("Conta *SMTP* #não encontrada#"));
    }

    /** The SMTP account listens on a port of its own, not 587: the mail is sent there. */
    @Test
    void mailIsSentThroughThePortOfTheSmtpAccount() throws Throwable {
        // A one-element array holds the answer because the lambda below may capture only
        // effectively final locals, yet must hand the answer back.
        JsonObject[] answer = new JsonObject[1];
        // The service call runs as the callback given to EmpresaFuncionarioData.comEmail with
        // company 9870, which returns the MimeMessage checked below.
        MimeMessage email = EmpresaFuncionarioData.comEmail(9870, () -> answer[0] = service("VisualizacaoDocumentosSP.sendEmail",
                "{\"email\": {\"suggestedEmail\": \"vera@exemplo.com\", \"subject\": \"Holerite 9870\", \"emailBody\": \"Segue o holerite\"}}"));
        assertEquals("Email enviado com sucesso!", answer[0].get("success").getAsString(), answer[0].toString());
        assertEquals("Holerite 9870", email.getSubject());
    }

    /**
     * The stored report (TSIRFA, code 9785) is compiled in the report folder of FPPASTAPADRAO, here a temporary one
     * removed afterwards, and filled with the request's parameters into a PDF.
     */
    @Test
    void storedReportIsRenderedToPdf() throws Throwable {
        // The report declares NOME and prints 'Documento de ' followed by it in the title;
        // whenNoDataType AllSectionsNoDetail lets the title print with no data rows.
        String jrxml = "<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\" name=\"doc9785\" whenNoDataType=\"AllSectionsNoDetail\" pageWidth=\"595\" pageHeight=\"842\""
                + " columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\"><parameter name=\"NOME\" class=\"java.lang.String\"/>"
                + "<title><band height=\"40\"><textField><reportElement x=\"0\" y=\"0\" width=\"300\" height=\"20\"/>"
                + "<textFieldExpression><![CDATA[\"Documento de \" + $P{NOME}]]></textFieldExpression></textField></band></title></jasperReport>";
        update("INSERT INTO TSIRFA (NURFE, SEQUENCIA, NOME, ARQUIVOBIN) VALUES (9785, 1, 'doc9785.jrxml', :BIN)", "BIN", jrxml.getBytes(StandardCharsets.UTF_8));
        Path pasta = Files.createTempDirectory("relatorios");
        // The current folder setting for user 0 is kept so it can be put back afterwards.
        List<Map<String, Object>> antes = query("SELECT TEXTO FROM TSIPAR WHERE CHAVE = 'FPPASTAPADRAO' AND CODUSU = 0");
        // MERGE with KEY inserts the row or replaces the one with the same CHAVE and CODUSU; the
        // path is stored with a trailing separator.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPPASTAPADRAO', 0, 'T', :P)", "P", pasta + File.separator);
        String pdf;
        try {
            pdf = service("VisualizacaoDocumentosSP.getDocumentData", "{\"docParameter\": \"9785\", \"params\": {\"NOME\": \"Vera\"}}").get("pdf").getAsString();
        } finally {
            if (antes.isEmpty()) {
                update("DELETE FROM TSIPAR WHERE CHAVE = 'FPPASTAPADRAO' AND CODUSU = 0");
            } else {
                update("UPDATE TSIPAR SET TEXTO = :T WHERE CHAVE = 'FPPASTAPADRAO' AND CODUSU = 0", "T", antes.get(0).get("TEXTO"));
            }
            // Files are removed first, because Files.delete fails on a directory that is not
            // empty.
            for (File f : pasta.toFile().listFiles()) {
                f.delete();
            }
            Files.delete(pasta);
        }
        assertTrue(pdf.startsWith("data:application/pdf;base64,"));
        // The base64 text after the first comma is decoded with the MIME decoder, which accepts
        // line breaks, and loaded by PDFBox.
        try (PDDocument documento = PDDocument.load(new ByteArrayInputStream(Base64.getMimeDecoder().decode(pdf.substring(pdf.indexOf(',') + 1))))) {
            String texto = new PDFTextStripper().getText(documento);
            assertTrue(texto.contains("Documento de Vera"), texto);
        }
    }
}

/*
 * Drives the intermittent-work convocation service end to end through StartSupport. Each test
 * inserts its own company and workers with SQL, calls ConvocacaoTrabalhoIntermitenteSP methods by
 * name with JSON bodies, and checks the JSON answers or the TFPFCTI rows left behind. A code from
 * gerarCodigoConvocacao is saved with salvarNovaConvocacao before workers are added to it, and
 * workers are added before they are edited, accepted, mailed or removed. Mail tests point the
 * FPCODSMTP parameter at a local port, through EmpresaFuncionarioData.comEmail or a closed port,
 * and delete it afterwards.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class ConvocacaoTrabalhoIntermitenteSPTest {

    /**
     * JSON fragment, not a whole object: it is spliced after a comma into several request bodies,
     * so it has no braces. Its 2026-03-02 and 2026-03-06 dates come back in mail text as
     * 02/03/2026 and 06/03/2026.
     */
    private static final String PERIODO = "\"DTINICIO\": \"2026-03-02 00:00:00\", \"DTFIM\": \"2026-03-06 00:00:00\"";

    @Test
    void convocationIsCreatedGetsAnIntermittentWorkerAndIsDeleted() throws Throwable {
        // Every test uses its own company code (here 9288) and filters its reads by it, so rows
        // other tests leave in the same database don't change these counts.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9288, 'Empresa Intermitente')");
        // The two workers differ in CODCATEGESOCIAL, 111 against 101; the availability list below
        // shows only the 111 one.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCATEGESOCIAL, SITUACAO) VALUES (9288, 1, 'Rui Intermitente', DATE '2025-01-02', 111, 1)");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCATEGESOCIAL, SITUACAO) VALUES (9288, 2, 'Lia Mensalista', DATE '2025-01-02', 101, 1)");

        // The code is spliced into later bodies without quotes, so it goes out as a JSON number.
        String cod = service("ConvocacaoTrabalhoIntermitenteSP.gerarCodigoConvocacao", "{}").get("CODIGO").getAsString();
        JsonObject salva = service("ConvocacaoTrabalhoIntermitenteSP.salvarNovaConvocacao",
                "{\"CODCONV\": " + cod + ", \"DESCRCONV\": \"Feira de março\", \"CODEMP\": 9288, \"NUMEND\": \"10\", \"CEP\": \"01000000\"}");
        // The whole answer is the assertion message, so a failure shows the service's error text.
        assertFalse(salva.get("error").getAsBoolean(), salva.toString());

        // This method takes the company as lowercase "codEmp" holding a string, unlike the
        // uppercase numeric CODEMP of the other calls.
        JsonArray convocacoes = service("ConvocacaoTrabalhoIntermitenteSP.getConvocacoes", "{\"codEmp\": \"9288\", \"jsonInfo\": {}}")
                .getAsJsonArray("returnFiltro");
        assertEquals(1, convocacoes.size(), convocacoes.toString());
        assertEquals("Feira de março", convocacoes.get(0).getAsJsonObject().get("DESCRCONV").getAsString());

        // Lists the company's workers free in PERIODO; of the two inserted, only Rui (category
        // 111) is listed.
        JsonArray livres = service("ConvocacaoTrabalhoIntermitenteSP.getFuncionarios", "{\"CODEMP\": 9288, " + PERIODO + ", \"jsonInfo\": {}}")
                .getAsJsonArray("funcionarios");
        assertEquals(1, livres.size(), livres.toString());
        assertEquals("Rui Intermitente", livres.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());

        // CODEMP and the period sit at the top level and apply to every entry of FUNCIONARIOS,
        // which carries only CODFUNC.
        JsonObject convocados = service("ConvocacaoTrabalhoIntermitenteSP.salvarFuncionariosConvocados", "{\"CODCONV\": " + cod
                + ", \"CODEMP\": 9288, " + PERIODO + ", \"DTPREVPGTO\": \"2026-03-10 00:00:00\", \"COMPARECEU\": \"N\","
                + " \"CONSIDERARDIASTRABALHADOS\": \"S\", \"TIPLOCALTRAB\": \"1\", \"FUNCIONARIOS\": [{\"CODFUNC\": 1}]}");
        assertEquals(0, convocados.getAsJsonArray("erros").size(), convocados.toString());
        // Once convoked for PERIODO, Rui is no longer free in it, so the same call that listed one
        // worker now lists none.
        assertEquals(0, service("ConvocacaoTrabalhoIntermitenteSP.getFuncionarios", "{\"CODEMP\": 9288, " + PERIODO + ", \"jsonInfo\": {}}")
                .getAsJsonArray("funcionarios").size());

        JsonArray naConvocacao = service("ConvocacaoTrabalhoIntermitenteSP.getFuncionariosConvocacao",
                "{\"CODEMP\": 9288, \"CODCONV\": " + cod + ", \"jsonInfo\": {}}").getAsJsonArray("returnFiltro");
        assertEquals(1, naConvocacao.size(), naConvocacao.toString());

        // The convoked worker is removed before the convocation is deleted; the final count of
        // zero shows the convocation itself is gone.
        service("ConvocacaoTrabalhoIntermitenteSP.deleteFuncConvocadoTrabalhoIntermitente", "{\"CODCONV\": " + cod + ", \"CODEMP\": 9288, \"CODFUNC\": 1}");
        service("ConvocacaoTrabalhoIntermitenteSP.excluirConvocacao", "{\"CODCONV\": " + cod + "}");
        assertEquals(0, service("ConvocacaoTrabalhoIntermitenteSP.getConvocacoes", "{\"codEmp\": \"9288\", \"jsonInfo\": {}}")
                .getAsJsonArray("returnFiltro").size());
    }

    @Test
    void convocationAndConvokedWorkerAreEditedAcceptedAndAttended() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9019, 'Empresa 9019')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCATEGESOCIAL, SITUACAO, EMAIL) VALUES (9019, 1, 'Rui Intermitente', DATE '2025-01-02', 111, 1, 'rui@localhost')");
        String cod = service("ConvocacaoTrabalhoIntermitenteSP.gerarCodigoConvocacao", "{}").get("CODIGO").getAsString();
        service("ConvocacaoTrabalhoIntermitenteSP.salvarNovaConvocacao", "{\"CODCONV\": " + cod + ", \"DESCRCONV\": \"Feira\", \"CODEMP\": 9019, \"NUMEND\": \"10\"}");
        // Rewrites the description and street number of the convocation just saved; the read back
        // shows both new values stored.
        service("ConvocacaoTrabalhoIntermitenteSP.atualizarConvocacao", "{\"CODCONV\": " + cod + ", \"DESCRCONV\": \"Feira de abril\", \"CODEMP\": 9019, \"NUMEND\": \"12\"}");
        JsonObject convocacao = service("ConvocacaoTrabalhoIntermitenteSP.getInformacoesConvocacao", "{\"CODCONV\": " + cod + "}").getAsJsonObject("convocacao");
        assertEquals("Feira de abril", convocacao.get("DESCRCONV").getAsString());
        assertEquals("12", convocacao.get("NUMEND").getAsString());

        service("ConvocacaoTrabalhoIntermitenteSP.salvarFuncionariosConvocados", "{\"CODCONV\": " + cod + ", \"CODEMP\": 9019, " + PERIODO
                + ", \"DTPREVPGTO\": \"2026-03-10 00:00:00\", \"COMPARECEU\": \"N\", \"CONSIDERARDIASTRABALHADOS\": \"S\", \"TIPLOCALTRAB\": \"1\", \"FUNCIONARIOS\": [{\"CODFUNC\": 1}]}");
        String func = "\"CODCONV\": " + cod + ", \"CODEMP\": 9019, \"CODFUNC\": 1";
        // Moves the period one day later and changes payment date and place type, so each field
        // asserted below differs from what salvarFuncionariosConvocados stored.
        service("ConvocacaoTrabalhoIntermitenteSP.UpdateInformacoesFuncConvocado", "{" + func + ", \"DTINICIO\": \"2026-03-03 00:00:00\", \"DTFIM\": \"2026-03-07 00:00:00\","
                + " \"DTPREVPGTO\": \"2026-03-11 00:00:00\", \"COMPARECEU\": \"N\", \"CONSIDERARDIASTRABALHADOS\": \"N\", \"PONTOJORNADA\": \"P\", \"TIPLOCALTRAB\": \"2\"}");
        JsonObject convocado = service("ConvocacaoTrabalhoIntermitenteSP.getInformacoesFuncConvocado", "{" + func + ", \"jsonInfo\": {}}").getAsJsonObject("returnFiltro");
        // A date sent as "2026-03-03 00:00:00" comes back formatted as dd/MM/yyyy, here
        // "03/03/2026".
        assertEquals("03/03/2026", convocado.get("DTINICIO").getAsString(), convocado.toString());
        assertEquals("11/03/2026", convocado.get("DTPREVPGTO").getAsString());
        assertEquals("2", convocado.get("TIPLOCALTRAB").getAsString());

        // Unlike salvarFuncionariosConvocados, these two methods take CODEMP per worker inside
        // FUNCIONARIOS.
        String lista = "{\"CODCONV\": " + cod + ", \"FUNCIONARIOS\": [{\"CODEMP\": 9019, \"CODFUNC\": 1}]}";
        service("ConvocacaoTrabalhoIntermitenteSP.aceitarConvocacao", lista);
        service("ConvocacaoTrabalhoIntermitenteSP.confirmarComparecimento", lista);
        // Acceptance and attendance are read straight from TFPFCTI, since the answers of the two
        // calls aren't checked.
        assertEquals("S", query("SELECT ACEITOUCONV FROM TFPFCTI WHERE CODEMP = 9019").get(0).get("ACEITOUCONV"));
        assertEquals("S", query("SELECT COMPARECEU FROM TFPFCTI WHERE CODEMP = 9019").get(0).get("COMPARECEU"));
    }

    @Test
    void workersWithoutWorkScheduleAreHeldBack() throws Throwable {
        // Only worker 2 gets a TFPFHO schedule row below; no TSIEMP row is inserted for these two
        // calls.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCATEGESOCIAL, SITUACAO) VALUES (9020, 1, 'Sem Jornada', DATE '2025-01-02', 111, 1), "
                + "(9020, 2, 'Com Jornada', DATE '2025-01-02', 111, 1)");
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (9020, 2, DATE '2025-01-02', 1)");
        String lista = "{\"FUNCIONARIOS\": [{\"CODEMP\": 9020, \"CODFUNC\": 1}, {\"CODEMP\": 9020, \"CODFUNC\": 2}]}";
        // Both calls get the same list and split it: getFuncionariosSemCargaHoraria holds back
        // worker 1, who has no schedule, and getFuncionariosAprovados passes worker 2.
        JsonArray barrados = service("ConvocacaoTrabalhoIntermitenteSP.getFuncionariosSemCargaHoraria", lista).getAsJsonArray("FuncsBarrados");
        assertEquals(1, barrados.size(), barrados.toString());
        assertEquals("Sem Jornada", barrados.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        JsonArray aprovados = service("ConvocacaoTrabalhoIntermitenteSP.getFuncionariosAprovados", lista).getAsJsonArray("FuncsAprovados");
        assertEquals(1, aprovados.size(), aprovados.toString());
        assertEquals(2, aprovados.get(0).getAsJsonObject().get("CODFUNC").getAsInt());
    }

    @Test
    void convokedWorkersAreMailedAndOneWithoutAddressIsListed() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9021, 'Empresa 9021')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9021, 'Departamento Pessoal 9021')");
        // Ana has a NULL EMAIL, so she is the worker the service can't mail.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCATEGESOCIAL, SITUACAO, EMAIL, CODDEP) VALUES (9021, 1, 'Rui Intermitente', DATE '2025-01-02', 111, 1, 'rui9021@localhost', 9021),"
                + " (9021, 2, 'Ana Sem Email', DATE '2025-01-02', 111, 1, NULL, 9021)");
        String cod = service("ConvocacaoTrabalhoIntermitenteSP.gerarCodigoConvocacao", "{}").get("CODIGO").getAsString();
        service("ConvocacaoTrabalhoIntermitenteSP.salvarNovaConvocacao", "{\"CODCONV\": " + cod + ", \"DESCRCONV\": \"Feira 9021\", \"CODEMP\": 9021, \"NUMEND\": \"10\"}");
        service("ConvocacaoTrabalhoIntermitenteSP.salvarFuncionariosConvocados", "{\"CODCONV\": " + cod + ", \"CODEMP\": 9021, " + PERIODO
                + ", \"DTPREVPGTO\": \"2026-03-10 00:00:00\", \"COMPARECEU\": \"N\", \"CONSIDERARDIASTRABALHADOS\": \"S\", \"TIPLOCALTRAB\": \"1\","
                + " \"FUNCIONARIOS\": [{\"CODFUNC\": 1}, {\"CODFUNC\": 2}]}");
        // One-element holder, because the lambda passed to comEmail can't assign a local variable.
        JsonObject[] resposta = new JsonObject[1];
        // comEmail points the mail account at a local port, runs the call and answers the single
        // message received there, which is Rui's.
        javax.mail.internet.MimeMessage email = EmpresaFuncionarioData.comEmail(9021, () -> resposta[0] = service("ConvocacaoTrabalhoIntermitenteSP.notificarFuncionariosConvocados",
                "{\"CODCONV\": " + cod + ", \"ENDERECO\": \"rua das flores\", \"NRO\": \"10\", \"CIDADE\": \"campinas\","
                + " \"FUNCIONARIOS\": [{\"CODEMP\": 9021, \"CODFUNC\": 1}, {\"CODEMP\": 9021, \"CODFUNC\": 2}]}"));
        JsonArray erros = resposta[0].getAsJsonArray("erros");
        // The answer's erros lists the worker left unmailed, here Ana only.
        assertEquals(1, erros.size(), resposta[0].toString());
        assertEquals("Ana Sem Email", erros.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
        assertEquals("rui9021@localhost", ((javax.mail.internet.InternetAddress) email.getAllRecipients()[0]).getAddress());
        String corpo = String.valueOf(email.getContent());
        assertTrue(corpo.contains("Empresa 9021 convoca o (a) senhor (a) Rui Intermitente no período de 02/03/2026 a 06/03/2026"), corpo);
        // The address sent in lowercase comes back with each word capitalized ("rua das flores"
        // becomes "Rua Das Flores", "campinas" becomes "Campinas"), and the payment date
        // 2026-03-10 appears as 10/03/2026.
        assertTrue(corpo.contains("Rua Das Flores, nº: 10, cidade: Campinas") && corpo.contains("em 10/03/2026"), corpo);
        // A sent mail marks EMAILENV 'S' on the worker's convocation row.
        assertEquals("S", query("SELECT EMAILENV FROM TFPFCTI WHERE CODEMP = 9021 AND CODFUNC = 1").get(0).get("EMAILENV"));
    }

    @Test
    void callUpOverAWeekendMailsTheHoursOfEachOfItsDays() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9286, 'Empresa 9286')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9286, 'Departamento Pessoal 9286')");
        // Schedule 9286 is given to the worker through CODCARGAHOR below, so the mail can list its
        // hours by weekday.
        update("INSERT INTO TFPCGH (CODCARGAHOR, DESCRCARGAHOR, ESCALONAR) VALUES (9286, 'Jornada 9286', 'N')");
        // One 8:00-to-17:00 turn for each DIASEM from 1 to 7, so every day of any period has hours
        // to list.
        for (int dia = 1; dia <= 7; dia++) {
            update("INSERT INTO TFPHOR (CODCARGAHOR, DIASEM, TURNO, ENTRADA, SAIDA, DESCANSOSEM) VALUES (9286, :D, 1, 800, 1700, 'N')", "D", dia);
        }
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCATEGESOCIAL, SITUACAO, EMAIL, CODCARGAHOR, CODDEP) VALUES (9286, 1, 'Rui Intermitente', DATE '2025-01-02', 111, 1, 'rui9286@localhost', 9286, 9286)");
        String cod = service("ConvocacaoTrabalhoIntermitenteSP.gerarCodigoConvocacao", "{}").get("CODIGO").getAsString();
        service("ConvocacaoTrabalhoIntermitenteSP.salvarNovaConvocacao", "{\"CODCONV\": " + cod + ", \"DESCRCONV\": \"Feira 9286\", \"CODEMP\": 9286, \"NUMEND\": \"10\"}");
        // Friday to Monday
        service("ConvocacaoTrabalhoIntermitenteSP.salvarFuncionariosConvocados", "{\"CODCONV\": " + cod + ", \"CODEMP\": 9286, \"DTINICIO\": \"2026-03-06 00:00:00\","
                + " \"DTFIM\": \"2026-03-09 00:00:00\", \"DTPREVPGTO\": \"2026-03-10 00:00:00\", \"COMPARECEU\": \"N\", \"CONSIDERARDIASTRABALHADOS\": \"S\","
                + " \"TIPLOCALTRAB\": \"1\", \"FUNCIONARIOS\": [{\"CODFUNC\": 1}]}");
        javax.mail.internet.MimeMessage email = EmpresaFuncionarioData.comEmail(9286, () -> service("ConvocacaoTrabalhoIntermitenteSP.notificarFuncionariosConvocados",
                "{\"CODCONV\": " + cod + ", \"FUNCIONARIOS\": [{\"CODEMP\": 9286, \"CODFUNC\": 1}]}"));
        String corpo = String.valueOf(email.getContent());
        // Each of the four days from 2026-03-06 to 2026-03-09 appears by name in the body.
        for (String dia : new String[] {"Sexta-feira", "Sábado", "Domingo", "Segunda-feira"}) {
            assertTrue(corpo.contains(dia), corpo);
        }
        // Tuesday lies outside the period, so its name must be absent although its schedule row
        // exists.
        assertFalse(corpo.contains("Terça-feira"), corpo);
    }

    @Test
    void convocationWhoseMailFailsIsNotMarkedAsMailed() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9287, 'Empresa 9287')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (9287, 'Departamento Pessoal 9287')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM, CODCATEGESOCIAL, SITUACAO, EMAIL, CODDEP) VALUES (9287, 1, 'Rui Intermitente', DATE '2025-01-02', 111, 1, 'rui9287@localhost', 9287)");
        String cod = service("ConvocacaoTrabalhoIntermitenteSP.gerarCodigoConvocacao", "{}").get("CODIGO").getAsString();
        service("ConvocacaoTrabalhoIntermitenteSP.salvarNovaConvocacao", "{\"CODCONV\": " + cod + ", \"DESCRCONV\": \"Feira 9287\", \"CODEMP\": 9287, \"NUMEND\": \"10\"}");
        service("ConvocacaoTrabalhoIntermitenteSP.salvarFuncionariosConvocados", "{\"CODCONV\": " + cod + ", \"CODEMP\": 9287, " + PERIODO
                + ", \"DTPREVPGTO\": \"2026-03-10 00:00:00\", \"COMPARECEU\": \"N\", \"CONSIDERARDIASTRABALHADOS\": \"S\", \"TIPLOCALTRAB\": \"1\", \"FUNCIONARIOS\": [{\"CODFUNC\": 1}]}");
        int porta;
        // Binding port 0 takes a free loopback port; the socket closes at the end of the try,
        // leaving a known port that nothing answers.
        try (java.net.ServerSocket fechado = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            porta = fechado.getLocalPort();
        }
        // no SMTP server listens on that port: the send fails
        update("INSERT INTO TSISMTP (CODSMTP, SERVIDOR, TIPO, PORTA, USUARIO, SENHA, REMETENTE) VALUES (9287, 'localhost', 'N', :P, 'rh', 'c2VncmVkbw==', 'rh@localhost')", "P", porta);
        // FPCODSMTP selects account 9287, so the service sends through the dead port.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('FPCODSMTP', 'I', 9287, 0)");
        JsonObject resposta;
        // The finally drops the parameter even when the call throws, so later mail tests don't
        // inherit the dead account.
        try {
            resposta = service("ConvocacaoTrabalhoIntermitenteSP.notificarFuncionariosConvocados", "{\"CODCONV\": " + cod + ", \"FUNCIONARIOS\": [{\"CODEMP\": 9287, \"CODFUNC\": 1}]}");
        } finally {
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPCODSMTP'");
        }
        // The failed send does not make the whole call an error; only the row's flag shows it.
        assertFalse(resposta.get("error").getAsBoolean(), resposta.toString());
        // Compared against "S" rather than "N", so a NULL flag also passes.
        assertFalse("S".equals(query("SELECT EMAILENV FROM TFPFCTI WHERE CODEMP = 9287").get(0).get("EMAILENV")));
    }

    @Test
    void acceptingAndAttendingForTwoWorkersTouchOnlyThatConvocation() throws Throwable {
        // Two convocations, 946201 and 946202, with the same two workers each, all starting at 'N'
        // for acceptance and attendance.
        for (int conv = 946201; conv <= 946202; conv++) {
            for (int func = 1; func <= 2; func++) {
                update("INSERT INTO TFPFCTI (CODCONV, CODEMP, CODFUNC, ACEITOUCONV, COMPARECEU) VALUES (:C, 9462, :F, 'N', 'N')", "C", conv, "F", func);
            }
        }
        // The list names only convocation 946201, so the updates must match on convocation as well
        // as on company and worker.
        String lista = "{\"CODCONV\": 946201, \"FUNCIONARIOS\": [{\"CODEMP\": 9462, \"CODFUNC\": 1}, {\"CODEMP\": 9462, \"CODFUNC\": 2}]}";
        service("ConvocacaoTrabalhoIntermitenteSP.aceitarConvocacao", lista);
        service("ConvocacaoTrabalhoIntermitenteSP.confirmarComparecimento", lista);

        // Both workers of 946201 end with 'S' in both columns, while every row of 946202 keeps 'N'
        // in both.
        assertEquals(2, query("SELECT 1 FROM TFPFCTI WHERE CODCONV = 946201 AND ACEITOUCONV = 'S' AND COMPARECEU = 'S'").size());
        assertEquals(0, query("SELECT 1 FROM TFPFCTI WHERE CODCONV = 946202 AND (ACEITOUCONV = 'S' OR COMPARECEU = 'S')").size());
    }
}

/*
 * Tests the payroll events service through `StartSupport.service` JSON calls. It covers listing,
 * editing and deleting events; calculation bases seen from both events; saves from the event form;
 * the lookup lists for formulas, groups and band tables; the eSocial popups; and importing
 * standard packages from a repository served locally. Each test inserts rows with its own codes
 * (9440, 9610 to 9615, 9666 and 9667). Rows that would disturb other tests are deleted, such as a
 * newly generated event code, the shared group catalogue entry and the imported calculation base.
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

class EventosSPTest {

    @Test
    void payrollEventIsListedEditedAndDeleted() throws Throwable {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO) VALUES (9440, 'Salario base 9440', 1, 'V', 0)");
        // Only the presence of the description in the serialised list is checked, since the list
        // also holds other tests' events.
        assertTrue(service("EventosSP.getEventos", "{\"jsonInfo\": {}}").getAsJsonArray("eventos").toString().contains("Salario base 9440"));

        // `listaEvento` carries only the fields that change. The full answer is passed as the
        // failure message.
        JsonObject saved = service("EventosSP.gravaEventoEditado", "{\"CODEVENTO\": 9440, \"listaEvento\": {\"DESCREVENTO\": \"Salario mensal 9440\", \"GRUPOEVENTO\": 2}}");
        assertFalse(saved.get("error").getAsBoolean(), saved.toString());
        JsonObject evento = service("EventosSP.getCadastroEvento", "{\"codEvento\": \"9440\"}").getAsJsonObject("evento");
        assertEquals("Salario mensal 9440", evento.get("DESCREVENTO").getAsString());
        assertEquals(2, evento.get("GRUPOEVENTO").getAsInt());

        // The answer is ignored, and the deletion is checked directly in TFPEVE.
        service("EventosSP.deletaEvento", "{\"CODEVENTO\": 9440}");
        assertEquals(0, query("SELECT 1 FROM TFPEVE WHERE CODEVENTO = 9440").size());
    }

    @Test
    void deletionWithoutCodeGetsTheErrorAnswer() throws Throwable {
        // A request without CODEVENTO gets an error answer with this exact message instead of an
        // exception.
        JsonObject answer = service("EventosSP.deletaEvento", "{}");
        assertTrue(answer.get("error").getAsBoolean());
        assertEquals("CODEVENTO indefinido", answer.get("errorMsg").getAsString());
    }

    /**
     * Only code, description and type vary. Unit 'V', value 0, formula 0, calculation sequence 1
     * and index 0 are the same for every event made here.
     */
    private static void evento(int cod, String descr, int tipo) throws Exception {
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, VLREVENTO, CODFORM, SEQCALCULO, INDICE) VALUES (:C, :D, :T, 'V', 0, 0, 1, 0)",
                "C", cod, "D", descr, "T", tipo);
    }

    @Test
    void calculationBaseIsSavedSeenFromBothEventsAndDeleted() throws Throwable {
        evento(9610, "SALARIO 9610", 1);
        evento(9611, "INSS 9611", -1);
        // Makes 9610 a base of 9611. The two reads below check that link from each side.
        service("EventosSP.gravaBaseDeCalculo", "{\"codEventoSelecionado\": 9611, \"codEventoBase\": 9610}");
        JsonArray base = service("EventosSP.getEventoBaseDeCalculo", "{\"codEventoSelecionado\": 9611}").getAsJsonArray("baseCalculo");
        // From 9611 the base appears under `codEventoAcum`, and the code comes back as a string.
        assertEquals("9610", base.get(0).getAsJsonObject().get("codEventoAcum").getAsString());
        JsonArray compoe = service("EventosSP.getEventosCompoe", "{\"codEvento\": 9610}").getAsJsonArray("eventosCompoe");
        // From 9610 the same link appears as the events it composes, with 9611 under `cod`.
        assertEquals("9611", compoe.get(0).getAsJsonObject().get("cod").getAsString());
        service("EventosSP.deletaEventoBase", "{\"codEventoSelecionado\": 9611, \"codEventoBase\": 9610}");
        assertEquals(0, service("EventosSP.getEventoBaseDeCalculo", "{\"codEventoSelecionado\": 9611}").getAsJsonArray("baseCalculo").size());
    }

    @Test
    void eventFormSavesNewAndEditedEventsAndShowsDetails() throws Throwable {
        evento(9612, "HORA EXTRA 9612", 1);
        // The next free code must be above 9612, because 9612 already exists.
        int proximo = service("EventosSP.geraCodEventoAdicao", "{}").getAsJsonObject("newcod").get("CODEVENTO").getAsInt();
        assertTrue(proximo > 9612);
        // With CODEVENTO present, the form save edits event 9612. Without it, as in the next save,
        // a new event is created.
        service("EventosSP.gravaEventoEditadoOuAdicionado", "{\"params\": {\"evento\": {\"CODEVENTO\": 9612, \"DESCREVENTO\": \"HORA EXTRA 50\", \"TIPEVENTO\": 1}}}");
        JsonObject detalhe = service("EventosSP.getDetalhes", "{\"codEvento\": 9612}").getAsJsonArray("evento").get(0).getAsJsonObject();
        assertEquals("HORA EXTRA 50", detalhe.get("DESCREVENTO").getAsString());
        service("EventosSP.gravaEventoEditadoOuAdicionado", "{\"params\": {\"evento\": {\"DESCREVENTO\": \"NOVO 9612\", \"TIPEVENTO\": -1, \"UNIDADE\": \"V\"}}}");
        // The new event's code is unknown, so it is found by description and type.
        assertEquals(1, query("SELECT 1 FROM TFPEVE WHERE DESCREVENTO = 'NOVO 9612' AND TIPEVENTO = -1").size());
        // the new event took the next free code; it goes away so that code stays free for other tests
        update("DELETE FROM TFPEVE WHERE DESCREVENTO = 'NOVO 9612'");
        JsonObject opcoes = service("EventosSP.getOpcoesComboBox", "{}").getAsJsonObject("opt");
        // The combo options show the edited description, so they are read from the stored events.
        assertTrue(opcoes.getAsJsonArray("opcEvt").toString().contains("HORA EXTRA 50"));
    }

    @Test
    void reflexiveEventsFormulasGroupsAndBandTablesAreOffered() throws Throwable {
        evento(9613, "MEDIA 9613", 1);
        evento(9614, "FERIAS 9614", 1);
        update("UPDATE TFPEVE SET INCSOBREMEDIAS = 'S' WHERE CODEVENTO = 9613");
        // REFLEXIVOS holds the codes as text. Here it names 9613 as a reflexive event of 9614.
        update("UPDATE TFPEVE SET REFLEXIVOS = '9613' WHERE CODEVENTO = 9614");
        JsonArray reflexivos = service("EventosSP.getEventosReflexivos", "{\"codEventoReflexivoSelecionado\": 9614}").getAsJsonArray("eventosReflexivos");
        // The exact object is expected: CODEVENTO as a string and TIPEVENTO as a number. SELECAO
        // 'S' marks 9613 as chosen for 9614.
        assertTrue(reflexivos.toString().contains("{\"CODEVENTO\":\"9613\",\"DESCREVENTO\":\"MEDIA 9613\",\"TIPEVENTO\":1,\"UNIDADE\":\"V\",\"SELECAO\":\"S\"}"),
                reflexivos.toString());
        update("INSERT INTO TFPNEWFORM (PSEUDOCODFORM, DESCRFORM) VALUES (9613, 'FORMULA 9613')");
        // Formulas are listed as "pseudo-code - description".
        assertTrue(service("EventosSP.getPseudoCodFormsAndDescriptions", "{}").getAsJsonArray("codForms").toString().contains("9613 - FORMULA 9613"));
        // the event groups are one catalogue for all: the portal's salary charts give each group a slot (IDs 0..n-1)
        update("INSERT INTO TFPGRUEVE (ID, DESCRICAO) VALUES (9613, 'GRUPO 9613')");
        // Inside `finally`, the group is removed even if the check fails, so no extra entry stays
        // in the shared catalogue.
        try {
            assertTrue(service("EventosSP.getGruposEventos", "{}").getAsJsonArray("grupos").toString().contains("GRUPO 9613"));
        } finally {
            update("DELETE FROM TFPGRUEVE WHERE ID = 9613");
        }
        // A band table with reference 2026-01-01 and a limit of 1000, which
        // `getCodtabAndDescriptions` must list by its description.
        update("INSERT INTO TFPFAI (CODTAB, TIPOTAB, REFERENCIA, LIMFAIXA, DESCRTAB) VALUES (9613, 'V', DATE '2026-01-01', 1000, 'FAIXA 9613')");
        assertTrue(service("EventosSP.getCodtabAndDescriptions", "{}").getAsJsonArray("listaDeFaixas").toString().contains("FAIXA 9613"));
    }

    @Test
    void esocialPopupsFollowTheStoredEventsAndCompaniesAreListed() throws Throwable {
        evento(9615, "PLR 9615", 1);
        update("UPDATE TFPEVE SET CODNATRUBRICA = '2920' WHERE CODEVENTO = 9615");
        // With at least one event carrying CODNATRUBRICA, `temRubrica` is true.
        assertTrue(service("EventosSP.verificaCodRubricaEsocialPopup", "{}").get("temRubrica").getAsBoolean());
        // Only the presence of `temINCIRRF` is checked, not its value.
        assertTrue(service("EventosSP.verificaIRRFEsocialPopup", "{}").has("temINCIRRF"));
        // MERGE sets LOGICO to 'S' whatever state earlier tests left, so the change to 'N' below
        // can only come from `atualizaFechamentoPopupIRRF`.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('FPFPOPUPIRR', 0, 'L', 'S')");
        service("EventosSP.atualizaFechamentoPopupIRRF", "{}");
        assertEquals("N", query("SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'FPFPOPUPIRR'").get(0).get("LOGICO"));
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9615, 'EMP9615', '11222333000181')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9615, 'S')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO) VALUES (9615, 1, 'ANA', 1, 10)");
        JsonArray empresas = service("EventosSP.getEmpresas", "{\"codEmp\": 0, \"jsonInfo\": {}}").getAsJsonArray("empresas");
        // The trade name is stored as 'EMP9615' but listed as 'Emp9615'. QTDFUNC counts the one
        // employee, as the string "1".
        assertTrue(empresas.toString().contains("\"CODEMP\":\"9615\",\"NOMEFANTASIA\":\"Emp9615\",\"QTDFUNC\":\"1\""), empresas.toString());
    }

    @Test
    void standardPackagesImportTheCalculationBasesOfTheRepositoryListingOnce() throws Throwable {
        // The port is bound by `create`, so `base` can be built before `start` and embedded in the
        // repository listing.
        com.sun.net.httpserver.HttpServer servidor = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        String base = "http://127.0.0.1:" + servidor.getAddress().getPort();
        // Three files are served. modelo.json is an empty events package. repo_info.json lists
        // TFPEBA with its key columns, a mapping from the JSON names `acumula` and `compoe` to
        // columns, and a link to eba.json, plus a TFPOUTRA entry with none of these. eba.json
        // holds one base, 9666 composed by 9667.
        java.util.Map<String, String> arquivos = java.util.Map.of(
                "/pacotes/eventos/modelo.json", "{\"eventos\": []}",
                "/folha-eventos/repo_info.json", "{\"eventos\": [{\"TABLE\": \"TFPEBA\", \"TABLE_PKS\": \"CODEVENTOACUM,CODEVENTOCOMP\","
                        + " \"COLUMN_CONFIG\": {\"CODEVENTOACUM\": \"acumula\", \"CODEVENTOCOMP\": \"compoe\"}, \"INFO_LINK\": \"" + base + "/folha-eventos/eba.json\"},"
                        + " {\"TABLE\": \"TFPOUTRA\"}]}",
                "/folha-eventos/eba.json", "{\"eventos\": [{\"acumula\": \"9666\", \"compoe\": \"9667\"}]}");
        servidor.createContext("/", ex -> {
            String arquivo = arquivos.get(ex.getRequestURI().getPath());
            byte[] b = (arquivo == null ? "" : arquivo).getBytes(java.nio.charset.StandardCharsets.UTF_8);
            // Unknown paths get 404. A length of -1 tells `HttpServer` to send no body, while 0
            // would mean a chunked body.
            ex.sendResponseHeaders(arquivo == null ? 404 : 200, b.length == 0 ? -1 : b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        servidor.start();
        String[] chaves = {"pes.pacotes.url", "pes.eventos.repo.url"};
        String[] antes = {System.getProperty(chaves[0]), System.getProperty(chaves[1])};
        System.setProperty(chaves[0], base + "/");
        System.setProperty(chaves[1], base + "/");
        try {
            JsonObject answer = service("EventosSP.getAllPackages", "{}");
            // The list of errors must be empty, so the TFPOUTRA entry without configuration does
            // not count as a failure.
            assertEquals("[]", answer.getAsJsonArray("erros").toString(), answer.toString());
            assertFalse(service("EventosSP.getAllPackages", "{}").get("error").getAsBoolean());
            // After two imports exactly one TFPEBA row exists, so the second call did not add a
            // duplicate.
            assertEquals(1, query("SELECT 1 FROM TFPEBA WHERE CODEVENTOACUM = 9666 AND CODEVENTOCOMP = 9667").size());
        } finally {
            servidor.stop(0);
            // Each property goes back to its earlier value, or is cleared if it was not set.
            for (int i = 0; i < chaves.length; i++) {
                if (antes[i] == null) {
                    System.clearProperty(chaves[i]);
                } else {
                    System.setProperty(chaves[i], antes[i]);
                }
            }
            // The imported base is removed so that codes 9666 and 9667 stay free for other tests.
            update("DELETE FROM TFPEBA WHERE CODEVENTOACUM = 9666");
        }
    }
}

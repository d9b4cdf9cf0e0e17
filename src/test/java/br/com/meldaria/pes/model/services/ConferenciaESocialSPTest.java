/*
 * Checks the ConferenciaESocialSP services that set the payroll values stored in TFPFOL for a
 * company and month against the totals in the return XML of events queued in EVTFILA.
 * folhaEnviada() seeds one employee with an INSS and an IRRF event, a TFPBAS row, and two queued
 * events whose returns hold the eSocial totals. The main test reads the INSS and IRRF comparisons,
 * their charts and the employee's payroll list from that one set of rows. The other tests cover a
 * name search with an apostrophe and a company code that is not a number.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

class ConferenciaESocialSPTest {

    /**
     * Company 9909, date 01/11/2026 and this CPF match the rows folhaEnviada() inserts; the empty
     * jsonInfo carries no search value, unlike the request in the apostrophe test.
     */
    private static final String PEDIDO = "{\"CODEMP\": 9909, \"DATAREF\": \"01/11/2026\", \"CPF\": \"99090900011\", \"jsonInfo\": {}}";

    @Test
    void aNameWithAnApostropheIsFoundInTheSecondSearchField() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9213, 'Busca Ltda')");
        // CODINCCP is set as in folhaEnviada(), so the payroll row inserted next takes part in the
        // INSS comparison.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, CODINCCP) VALUES (921301, 'INSS', '31')");
        // The doubled quote is SQL escaping, so the stored name is Joana D'Arc.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF) VALUES (9213, 1, 'Joana D''Arc', '92130000011')");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE) "
                + "VALUES (DATE '2026-11-01', 9213, 1, 'N', 921301, 1, 250.00, 9)");

        // The search value is lower case and contains an apostrophe, and the CPF field cannot
        // contain it, so the one expected row must come from NOMEFUNC, the second search field.
        JsonObject inss = service("ConferenciaESocialSP.conferenciaINSS", "{\"CODEMP\": 9213, \"DATAREF\": \"01/11/2026\", \"jsonInfo\": "
                + "{\"pesquisaValue\": \"d'arc\", \"pesquisaFields\": [{\"field\": \"CPF\", \"type\": \"S\"}, {\"field\": \"NOMEFUNC\", \"type\": \"S\"}]}}");
        assertEquals(1, inss.getAsJsonArray("conferenciaINSS").size(), inss.toString());
    }

    /**
     * Inserts one company and one employee with her November payroll: an INSS event of 250.00, an
     * IRRF event of 80.00, a TFPBAS row with status 2, and S-1200 and S-1210 events whose stored
     * returns carry 240.50 and 80.00.
     */
    private static void folhaEnviada() throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9909, 'Conferência Ltda')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, CODINCCP) VALUES (990901, 'INSS', '31')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, CODINCIRRF) VALUES (990902, 'IRRF', '31')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF) VALUES (9909, 1, 'Ana', '99090900011')");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE) "
                + "VALUES (DATE '2026-11-01', 9909, 1, 'N', 990901, 1, 250.00, 9)");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO) "
                + "VALUES (DATE '2026-11-01', 9909, 1, 'N', 990902, 1, 80.00)");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, STATUS) VALUES (9909, 1, DATE '2026-11-01', 'N', 2)");
        // Both queued events share every column except the event type and the return XML, which
        // the named parameters TIPO and XML fill on each call.
        String evento = "INSERT INTO EVTFILA (CODEMP, REFERENCIA, SEQUENCIA, TIPOEVENTO, CHAVE, TPAMB, SEQEVENTO, SITUACAO, XMLRETORNO) "
                + "VALUES (9909, DATE '2026-11-01', 1, :TIPO, '99090900011', 1, 1, 'F', :XML)";
        // Of the two values in infoCpCalc, the test expects vrDescSeg (240.50), not vrCpSeg
        // (250.00), as VALORESOCIAL, along with the code 108201 as TIPO.
        update(evento, "TIPO", "S-1200", "XML", "<eSocial xmlns=\"http://www.esocial.gov.br/schema/lote/eventos/envio/retornoProcessamento/v1_3_0\">"
                + "<retornoEvento><tot tipo=\"S5001\"><eSocial xmlns=\"http://www.esocial.gov.br/schema/evt/evtBasesTrab/v_S_01_02_00\"><evtBasesTrab>"
                + "<infoCpCalc><tpCR>108201</tpCR><vrCpSeg>250.00</vrCpSeg><vrDescSeg>240.50</vrDescSeg></infoCpCalc>"
                + "</evtBasesTrab></eSocial></tot></retornoEvento></eSocial>");
        // This return has no namespaces, and its vrIrrfDesc of 80.00 equals the IRRF payroll
        // value, so the IRRF difference checked below is zero.
        update(evento, "TIPO", "S-1210", "XML", "<eSocial><retornoEvento><tot tipo=\"S5002\"><eSocial><evtIrrfBenef><infoIrrf><irrf>"
                + "<tpCR>056107</tpCR><vrIrrfDesc>80.00</vrIrrfDesc></irrf></infoIrrf></evtIrrfBenef></eSocial></tot></retornoEvento></eSocial>");
    }

    @Test
    void payrollIsComparedWithTheESocialTotals() throws Throwable {
        folhaEnviada();

        JsonObject inss = service("ConferenciaESocialSP.conferenciaINSS", PEDIDO);
        assertFalse(inss.get("error").getAsBoolean(), inss.toString());
        JsonObject ana = inss.getAsJsonArray("conferenciaINSS").get(0).getAsJsonObject();
        // compareTo is used so that a difference in scale, such as 250.0 against 250.00, does not
        // fail the check.
        assertEquals(0, new BigDecimal("250.00").compareTo(ana.get("VALORFOLHA").getAsBigDecimal()));
        assertEquals(0, new BigDecimal("240.50").compareTo(ana.get("VALORESOCIAL").getAsBigDecimal()));
        // DIF is the payroll value minus the eSocial value: 250.00 - 240.50 = 9.50.
        assertEquals(0, new BigDecimal("9.50").compareTo(ana.get("DIF").getAsBigDecimal()));
        assertEquals("108201", ana.get("TIPO").getAsString());
        assertEquals(1, inss.getAsJsonObject("totais").get("FUNCIONARIOS").getAsInt());

        // The chart's first entry is labelled with the company's NOMEFANTASIA, and its first value
        // repeats the 9.50 difference.
        JsonObject grafico = service("ConferenciaESocialSP.graficoINSS", PEDIDO).getAsJsonArray("graficoINSS").get(0).getAsJsonObject();
        assertEquals("Conferência Ltda", grafico.get("label").getAsString());
        assertEquals(0, new BigDecimal("9.50").compareTo(grafico.getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsBigDecimal()));

        JsonObject irrf = service("ConferenciaESocialSP.conferenciaIRRF", PEDIDO);
        assertEquals(0, BigDecimal.ZERO.compareTo(irrf.getAsJsonArray("conferenciaIRRF").get(0).getAsJsonObject().get("DIF").getAsBigDecimal()));
        assertEquals(0, BigDecimal.ZERO.compareTo(service("ConferenciaESocialSP.graficoIRRF", PEDIDO).getAsJsonArray("graficoIRRF")
                .get(0).getAsJsonObject().getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsBigDecimal()));

        // The payroll list for the employee reports the TFPBAS row, with the sheet type and status
        // it was inserted with.
        JsonObject folha = service("ConferenciaESocialSP.getFolhasFunc", PEDIDO).getAsJsonArray("folhas").get(0).getAsJsonObject();
        assertEquals("TFPBAS", folha.get("TABELA").getAsString());
        assertEquals("N", folha.get("TIPFOLHA").getAsString());
        assertEquals(2, folha.get("STATUS").getAsInt());
    }

    @Test
    void aCompanyCodeThatIsNoNumberIsAnsweredWithAnError() throws Throwable {
        // CODEMP is sent as the text nove; each of the four methods must answer with error true
        // instead of throwing, and the message names the method that failed.
        String pedido = "{\"CODEMP\": \"nove\", \"DATAREF\": \"01/11/2026\", \"CPF\": \"99090900011\", \"jsonInfo\": {}}";
        for (String metodo : new String[] {"conferenciaINSS", "graficoINSS", "conferenciaIRRF", "graficoIRRF"}) {
            JsonObject answer = service("ConferenciaESocialSP." + metodo, pedido);
            assertTrue(answer != null && answer.has("error") && answer.get("error").getAsBoolean(), metodo + ": " + answer);
        }
    }
}

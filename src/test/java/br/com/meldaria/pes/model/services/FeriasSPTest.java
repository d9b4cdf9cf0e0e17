package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class FeriasSPTest {

    private static String xml(String method, String param) throws Throwable {
        return run("service", "FeriasSP." + method, "<requestBody><param " + param + "/></requestBody>").get("responseBodyXml").getAsString();
    }

    private static void empregadoComProgramacao(int codEmp, String fraciona) throws Exception {
        update("INSERT INTO TFPEMP (CODEMP, PERMFRACIONARFER) VALUES (:E, :F)", "E", codEmp, "F", fraciona);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, DTADM) VALUES (:E, 1, 'Ana', DATE '2025-01-01')", "E", codEmp);
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, NUMDIASFER, DTPREVISTA) "
                + "VALUES (:E, 1, DATE '2025-01-01', 1, DATE '2025-12-31', 30, DATE '2026-03-02')", "E", codEmp);
    }

    private static final String PEDIDO = "CODFUNC=\"1\" DTINIAQUI=\"01/01/2025\" SEQUENCIA=\"1\" DIASSOLICITADOS=\"10\" ABONO=\"0\""
            + " DTSAIDA=\"02/03/2026\" modifyDtRetorno=\"false\"";

    @Test
    void scheduleIsListedAndTenDaysLeaveReturnsTenDaysLater() throws Throwable {
        empregadoComProgramacao(9490, "S");
        assertTrue(xml("getProgramcaoFerias", "CODEMP=\"9490\" CODFUNC=\"1\"").contains("qtdDias=\"30\" dtPrevista=\"02/03/2026\""));

        String info = xml("getInfoFerias", "CODEMP=\"9490\" " + PEDIDO);
        assertTrue(info.contains("dtRetorno=\"12/03/2026\""), info);
        assertTrue(info.contains("saldo=\"30\""), info);
    }

    @Test
    void splitLeaveWhereTheCompanyForbidsItGetsTheErrorAnswer() throws Throwable {
        empregadoComProgramacao(9491, "N");
        Throwable e = assertThrows(Throwable.class, () -> xml("getInfoFerias", "CODEMP=\"9491\" " + PEDIDO));
        assertTrue(e.getMessage().contains("Não é  permitido fracionar as férias"), e.getMessage());
    }
}

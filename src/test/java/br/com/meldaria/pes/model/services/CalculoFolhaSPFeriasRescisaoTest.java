/*
 * Builds one fixed set of rows for company 7430, then calls CalculoFolhaSP services through the
 * service helper and checks their JSON answers about vacation periods, dismissal notices,
 * rescission payrolls and collective agreements. The rows are written once by dados before any
 * test and are read back by the services, so every test depends on that setup having run. All
 * tests share the data, and one of them adds a notice row for employee 3. Dates go to the services
 * as dd/MM/yyyy strings, and the answers checked here come back in the same form.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Vacations, dismissals and collective agreements that CalculoFolhaSP prepares for a calculation
 * in company 7430: Ana (1) with an open and a taken vacation period, Bruno (2) with a dismissal
 * notice and a rescission payroll, Carla (3) with vacations due in two days, Davi (4) with a
 * notice ending in 09/2032 and no rescission yet.
 */
class CalculoFolhaSPFeriasRescisaoTest {

    /**
     * The leave codes are not numbers: code that binds a number against TFPAFA.CODAFAST (the GRRF guide's queTFPAFA) would
     * have H2 read every code as a number, so they go when the class is done.
     */
    @AfterAll
    static void semCodigosDeAfastamento() throws Exception {
        // The IN list names exactly the three codes inserted for the dismissal type, so no other
        // TFPAFA row is touched.
        update("DELETE FROM TFPAFA WHERE CODAFAST IN ('743F', '743R', '743C')");
    }

    /**
     * Rows that other rows point at by code are written first: the department, cargo and union
     * 7430 exist before the TFPFUN rows that carry those codes. In the update calls, each
     * name/value pair after the SQL fills the matching :NAME placeholder.
     */
    @BeforeAll
    static void dados() throws Throwable {
        service("RegrasCalculoSP.saveCadastroRegra", "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": 7430, \"DESCRICAO\": \"Regra 7430\", \"TIPMES\": \"C\", \"FEVEREIRO30\": \"S\"}}");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (7430, 'Departamento 7430')");
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (7430, 'Analista 7430')");
        update("INSERT INTO TFPSIN (CODSIND, NOMESIND, CODPREF) VALUES (7430, 'Sindicato 7430', 7430)");
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (7430, 'Empresa 7430 Ltda', 'Empresa 7430')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, CODPREF) VALUES (7430, 'S', 7430)");
        // All four employees share the admission date, salary 3000, 44 weekly hours and the 7430
        // department, cargo and union. Only ADERIMP927 differs, and it is S only for employee 2.
        String fun = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP, CODCARGO, CODSIND, ADERIMP927)"
                + " VALUES (7430, :FUNC, :NOME, 1, 10, DATE '2030-09-02', 3000, 44, '1', 7430, 7430, 7430, :ADERE)";
        update(fun, "FUNC", 1, "NOME", "Ana", "ADERE", "N");
        update(fun, "FUNC", 2, "NOME", "Bruno", "ADERE", "S");
        update(fun, "FUNC", 3, "NOME", "Carla", "ADERE", "N");
        update(fun, "FUNC", 4, "NOME", "Davi", "ADERE", "N");
        // Every vacation row uses sequence 1 and 30 days. Employee 1 gets two periods that differ
        // only in their acquisition start, so the key stays distinct.
        String fer = "INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, DTPREVISTA, DTSAIDA, NUMDIASFER, ABONOPEC, REFERENCIA, ATUALFERGOZ)"
                + " VALUES (7430, :FUNC, :INI, 1, :FIM, :PREV, :SAIDA, 30, 0, :REF, 'N')";
        // The open period has a planned start and no exit date; periodoAquisitivo is expected to
        // return this one.
        update(fer, "FUNC", 1, "INI", java.sql.Date.valueOf("2059-09-02"), "FIM", java.sql.Date.valueOf("2060-09-01"),
                "PREV", java.sql.Date.valueOf("2060-09-13"), "SAIDA", null, "REF", null);
        // This period is already taken. Its exit date matches the start of occurrence 1 written
        // further down, and its reference month is the one asked for in getOcorrenciasFuncionario.
        update(fer, "FUNC", 1, "INI", java.sql.Date.valueOf("2030-09-02"), "FIM", java.sql.Date.valueOf("2031-09-01"),
                "PREV", null, "SAIDA", java.sql.Date.valueOf("2032-03-10"), "REF", java.sql.Date.valueOf("2032-03-01"));
        // These dates are built from CURRENT_DATE, so the planned start is always two days after
        // the test runs and the period always closes sixty days after today.
        update("INSERT INTO TFPFER (CODEMP, CODFUNC, DTINIAQUI, SEQUENCIA, DTFINAQUI, DTPREVISTA, ATUALFERGOZ) VALUES (7430, 3,"
                + " DATEADD('DAY', 60, DATEADD('YEAR', -1, CURRENT_DATE)), 1, DATEADD('DAY', 60, CURRENT_DATE), DATEADD('DAY', 2, CURRENT_DATE), 'N')");
        // CODMOTDESLIGESOCIAL is the string '7430', which matches the numeric TFPMTD code inserted
        // below. carregaInfoTipoRescisao and getCODMOTDESLIGESOCIAL read it back.
        update("INSERT INTO TFPTPR (CODTPR, DESCRTIPRESC, CODAFASTFGTS, CODAFASTRAIS, CODAFASTCAGED, CODMOTDESLIGESOCIAL, CODSAQUEFGTS)"
                + " VALUES (7430, 'DISPENSA SEM JUSTA CAUSA', '743F', '743R', '743C', '7430', 1)");
        String afa = "INSERT INTO TFPAFA (CODAFAST, TIPTAB, DESCRAFAST) VALUES (:COD, :TAB, :DESCR)";
        update(afa, "COD", "743F", "TAB", "F", "DESCR", "Despedida FGTS");
        update(afa, "COD", "743R", "TAB", "R", "DESCR", "Dispensa RAIS");
        update(afa, "COD", "743C", "TAB", "C", "DESCR", "Dispensa CAGED");
        update("INSERT INTO TFPMTD (CODMOTDESLIG, DESCRMOTDESLIG) VALUES (7430, 'Rescisao sem justa causa')");
        // The same 30-day notice goes to employees 2 and 4. Employee 3 gets one only when
        // noticeIsSavedAndRescissionRead runs.
        String avi = "INSERT INTO TFPAVI (CODEMP, CODFUNC, SEQUENCIA, INICIATIVA, CODTPR, TIPAVISO, DIASAVISO, DTAVISO, DTFIMAVISO)"
                + " VALUES (7430, :FUNC, 1, 1, 7430, 1, 30, DATE '2032-09-01', DATE '2032-09-30')";
        update(avi, "FUNC", 2);
        update(avi, "FUNC", 4);
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO, FOLHA, BASELIQUIDO, IDENTIFICACAO,"
                + " INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO) VALUES (7431, 'Saldo de salario', 1, 'V', 0, 0, 1, 'S', 'S', 0, 0, 0, 0, 'N', 'S')");
        // Only employee 2 has a rescission base and payroll (TIPFOLHA R). Because of this, he
        // drops out of the rescission suggestions, and buscaRescisao returns event 7431 with value
        // 3000.
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALBASE) VALUES (7430, 2, DATE '2032-09-01', 'R', 3000)");
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO, INDICE)"
                + " VALUES (DATE '2032-09-01', 7430, 2, 'R', 7431, 1, 3000, 30)");
        // This request row is what existeReqRescisao finds for employee 2.
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMTIPO, CODEMP, CODFUNC) VALUES (7430, 2, 'R', 7430, 2)");
        // The description is stored in capitals. getOcorrenciasFuncionario is expected to return
        // it as "Ferias 7001", and getOcorrenciaFerias to return leave motive 15.
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR, AFASTAMENTO, CODMOTAFAST) VALUES (7001, 'FERIAS 7001', 'F', 15)");
        // The occurrence spans 30 days from the exit date of the taken period, which bounds the
        // overlap checks in vacationsAreListedAndChecked.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, DTFINALOCOR) VALUES (7430, 1, 1, 7001, DATE '2032-03-10', DATE '2032-04-08')");
        update("INSERT INTO TFPCNV (CODSIND, SEQUENCIA, PROCESSO, DTDATABASE, DTASSINATURA, DTREAJUSTE, PERCCNV, DTREFSALBASE, REAJSINDICAL, ANO)"
                + " VALUES (7430, 1, 'P7430', DATE '2032-05-01', DATE '2032-09-15', DATE '2032-10-01', 5, DATE '2032-04-01', 'S', 2032)");
        // This second occurrence points at the agreement above through SEQUENCIACNV, PROCESSOCNV
        // and CODSIND, and marks it as a collective-agreement readjustment.
        update("INSERT INTO TFPOCO (CODEMP, CODFUNC, NUOCOR, CODHISTOCOR, DTINICOCOR, REAJUSTECCT, SEQUENCIACNV, PROCESSOCNV, CODSIND)"
                + " VALUES (7430, 1, 2, 7001, DATE '2032-10-01', 'S', 1, 'P7430', 7430)");
    }

    /**
     * Compares the string form of the field in each element and returns false for an empty array.
     * Every element must carry the field, otherwise get returns null and getAsString throws.
     */
    private static boolean contains(JsonArray array, String field, String value) {
        for (JsonElement e : array) {
            if (value.equals(e.getAsJsonObject().get(field).getAsString())) {
                return true;
            }
        }
        return false;
    }

    @Test
    void openVacationPeriodIsSuggested() throws Throwable {
        JsonObject periodo = service("CalculoFolhaSP.periodoAquisitivo", "{\"CODEMP\": 7430, \"CODFUNC\": 1}").getAsJsonObject("dtInEFi");
        assertEquals("02/09/2059", periodo.get("DTINIAQUI").getAsString());
        // The expected answer takes the exit date from DTPREVISTA and the 30 days from NUMDIASFER.
        // The payment date is four days before the start.
        JsonObject sugestao = service("CalculoFolhaSP.sugereInfoFer", "{\"codEmp\": 7430, \"codFunc\": 1}");
        assertEquals("13/09/2060", sugestao.get("dtsaida").getAsString(), sugestao.toString());
        assertEquals("09/09/2060", sugestao.get("dtpgto").getAsString());
        assertEquals(30, sugestao.get("numdias").getAsInt());
        // A payment one day before the start is rejected, and the answer still carries the
        // four-days-earlier suggestion. A payment twelve days before the start is accepted.
        JsonObject tarde = service("CalculoFolhaSP.validaDataPgtoFer", "{\"codEmp\": 7430, \"codFunc\": 1, \"iniFerias\": \"13/09/2060\", \"newDataPagto\": \"12/09/2060\"}");
        assertFalse(tarde.get("valido").getAsBoolean());
        assertEquals("09/09/2060", tarde.get("dataSugerida").getAsString());
        assertTrue(service("CalculoFolhaSP.validaDataPgtoFer", "{\"codEmp\": 7430, \"codFunc\": 1, \"iniFerias\": \"13/09/2060\", \"newDataPagto\": \"01/09/2060\"}")
                .get("valido").getAsBoolean());
        // Employees 1 and 2 are sent together and the answer is S, though only employee 2 has
        // ADERIMP927 set.
        assertEquals("S", service("CalculoFolhaSP.verificaADERIMP927", "{\"FUNCS\": [{\"codEmp\": 7430, \"codfunc\": 1}, {\"codEmp\": 7430, \"codfunc\": 2}]}")
                .get("ADERIMP927").getAsString());
    }

    @Test
    void vacationsAreListedAndChecked() throws Throwable {
        // Employees 2 and 4 have no TFPFER rows, so only two employees can appear.
        JsonArray proximas = service("CalculoFolhaSP.getFuncionariosSugeridosFerias", "{\"empresasSelecionadas\": [{\"codemp\": 7430}],"
                + " \"departamentosSelecionados\": [], \"referencia\": \"01/09/2060\"}").getAsJsonArray("funcSugeridoFerias");
        // Ana's vacations start in the month asked for (status 6), Carla's in two days (status 4)
        assertEquals(2, proximas.size(), proximas.toString());
        for (JsonElement e : proximas) {
            assertEquals("Ana".equals(e.getAsJsonObject().get("nome").getAsString()) ? 6 : 4, e.getAsJsonObject().get("status").getAsInt());
        }
        // Other companies may also appear here, so the check only asks that company 7430 is among
        // them, comparing codEmp as a string.
        JsonArray individuais = service("CalculoFolhaSP.getFuncionariosSugeridosFeriasIndividuais", "{\"dataRef\": \"01/09/2060\"}").getAsJsonArray("funcSugeridoFeriasInd");
        assertTrue(contains(individuais, "codEmp", "7430"), individuais.toString());
        String ana = "\"codEmp\": 7430, \"codFunc\": 1";
        // A 10-day vacation that starts ten days into occurrence 1 overlaps it. The same vacation
        // two months later does not.
        assertTrue(service("CalculoFolhaSP.verificaInicioFerias", "{" + ana + ", \"dtIniFerias\": \"20/03/2032\", \"diasFer\": 10}").get("temFerias").getAsBoolean());
        assertFalse(service("CalculoFolhaSP.verificaInicioFerias", "{" + ana + ", \"dtIniFerias\": \"20/05/2032\", \"diasFer\": 10}").get("temFerias").getAsBoolean());
        assertTrue(service("CalculoFolhaSP.getFuncionarioDeFerias", "{" + ana + ", \"dtDem\": \"15/03/2032\"}").get("funcionarioFerias").getAsBoolean());
        // Unlike the other calls, DTSAIDA is sent as a timestamp string.
        JsonObject ocorrencia = service("CalculoFolhaSP.getOcorrenciaFerias", "{\"TIPFOLHA\": \"F\", \"DTSAIDA\": \"2032-03-10 00:00:00.0\", \"CODEMP\": 7430, \"CODFUNC\": 1}")
                .getAsJsonObject("ocorrencia");
        assertEquals("15", ocorrencia.get("CODMOTAFAST").getAsString());
        JsonArray ocorrencias = service("CalculoFolhaSP.getOcorrenciasFuncionario", "{" + ana + ", \"dataRef\": \"01/03/2032\"}").getAsJsonArray("ocorrencias");
        assertEquals("Ferias 7001", ocorrencias.get(0).getAsJsonObject().get("descricao").getAsString());
    }

    @Test
    void dismissalDataIsLoaded() throws Throwable {
        JsonObject tipo = service("CalculoFolhaSP.carregaInfoTipoRescisao", "{\"tipoRescisao\": 7430}");
        assertEquals("Dispensa CAGED", tipo.get("descrAfast").getAsString(), tipo.toString());
        assertEquals("Rescisao sem justa causa", tipo.get("MotivESocial").getAsString());
        JsonObject dados = service("CalculoFolhaSP.getDadosRescisao", "{\"codEmp\": 7430, \"codFunc\": 2}");
        // The type is stored in capitals; the answer is expected in title case.
        assertEquals("Dispensa Sem Justa Causa", dados.get("descrTipoResc").getAsString(), dados.toString());
        assertEquals("30/09/2032", dados.get("dtFimAviso").getAsString());
        assertEquals("02/09/2030", dados.get("dtAdm").getAsString());
        assertEquals("7430", service("CalculoFolhaSP.getCODMOTDESLIGESOCIAL", "{\"codEmp\": 7430, \"codFunc\": 2}")
                .getAsJsonObject("CODMOTDESLIGESOCIAL").get("CODMOTDESLIGESOCIAL").getAsString());
        JsonArray sugeridos = service("CalculoFolhaSP.getFuncionariosSugeridosRescisaoIndividual", "{\"dataRef\": \"01/09/2032\"}").getAsJsonArray("funcSugeridoRescisaoInd");
        // Names from company 7430 are concatenated, so any extra match, for example employee 2,
        // would change the string and fail the comparison.
        StringBuilder daEmpresa = new StringBuilder();
        for (JsonElement e : sugeridos) {
            if ("7430".equals(e.getAsJsonObject().get("codEmp").getAsString())) {
                daEmpresa.append(e.getAsJsonObject().get("nome").getAsString());
            }
        }
        // Bruno already has his rescission payroll
        assertEquals("Davi", daEmpresa.toString(), sugeridos.toString());
        assertTrue(service("CalculoFolhaSP.existeReqRescisao", "{\"codEmp\": 7430, \"funcs\": [{\"CODFUNC\": 2}], \"referencia\": \"01/09/2032\"}").get("existe").getAsBoolean());
    }

    @Test
    void noticeIsSavedAndRescissionRead() throws Throwable {
        // The request carries no user code, and the row check below expects CODUSU to be 0.
        service("CalculoFolhaSP.salvaAvisoPrevio", "{\"dadosAvi\": {\"CODEMP\": 7430, \"CODFUNC\": 3, \"DTAVISO\": \"01/10/2032\", \"DTFIMAVISO\": \"30/10/2032\","
                + " \"INICIATIVA\": \"1\", \"CODTPR\": 7430, \"TIPAVISO\": 1, \"DIASAVISO\": 30, \"INDCUMPRPARC\": 0, \"FGTSSALDO\": 1000}}");
        assertEquals(1, query("SELECT 1 FROM TFPAVI WHERE CODEMP = 7430 AND CODFUNC = 3 AND SEQUENCIA = 1 AND DIASAVISO = 30 AND CODUSU = 0").size());
        JsonObject aviso = service("CalculoFolhaSP.getPopUpPdfAvisoPrevio", "{\"codEmp\": 7430, \"codFunc\": 2}").getAsJsonArray("avisoPrevio").get(0).getAsJsonObject();
        assertEquals("01/09/2032", aviso.get("dataRef").getAsString(), aviso.toString());
        assertEquals("01/09/2032", service("CalculoFolhaSP.infoRescisaoComplementar", "{\"CODEMP\": 7430, \"CODFUNC\": 2}").get("REFRESC").getAsString());
        JsonObject evento = service("CalculoFolhaSP.buscaRescisao", "{\"CODEMP\": 7430, \"CODFUNC\": 2}").getAsJsonArray("EVENTOS").get(0).getAsJsonObject();
        assertEquals("Saldo de salario", evento.get("DESCREVENTO").getAsString());
        assertEquals(3000, evento.get("VLREVENTO").getAsInt());
    }

    @Test
    void noticeReportWithoutNoticeGetsTheErrorAnswer() throws Throwable {
        // For employee 1, who has no notice, the error comes back as exceptionMsg inside the
        // answer rather than as an exception from service.
        JsonObject answer = service("CalculoFolhaSP.getPopUpPdfAvisoPrevio", "{\"codEmp\": 7430, \"codFunc\": 1}");
        assertEquals("Funcionário não possui aviso prévio cadastrado.", answer.get("exceptionMsg").getAsString());
    }

    @Test
    void collectiveAgreementsAreFound() throws Throwable {
        // The reference month falls between the agreement's base date and its signature, and the
        // answer carries the signature date and process.
        JsonObject cnv = service("CalculoFolhaSP.recuperaInfoCNV", "{\"CODEMP\": 7430, \"CODFUNC\": 1, \"REFERENCIA\": \"01/09/2032\"}");
        assertEquals("15/09/2032", cnv.get("DTASSINATURA").getAsString(), cnv.toString());
        assertEquals("P7430", cnv.get("PROCESSO").getAsString());
        JsonArray sindicatos = service("CalculoFolhaSP.getSindicatos", "{\"DATREF\": \"01/10/2032\"}").getAsJsonArray("sindicatos");
        boolean achou = false;
        // Each row is an array whose second element holds the union name under value. The OR keeps
        // achou true once any row matches.
        for (JsonElement linha : sindicatos) {
            achou |= "Sindicato 7430".equals(linha.getAsJsonArray().get(1).getAsJsonObject().get("value").getAsString());
        }
        assertTrue(achou, sindicatos.toString());
    }
}

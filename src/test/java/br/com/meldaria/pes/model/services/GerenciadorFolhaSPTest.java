package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * A normal payroll of company 7550 (employees 1 and 2, salaries 2000 and 5000): event 7551 is the
 * salary (formula 7551), 7552 a fixed discount of 40; the payroll manager lists the calculated payroll,
 * its employees and the event totals.
 */
class GerenciadorFolhaSPTest {

    private static final String EVENTO = "INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO,"
            + " FOLHA, BASELIQUIDO, IDENTIFICACAO, INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO)"
            + " VALUES (:COD, :DESCR, :TIPO, 'V', :FORM, :VLR, :SEQ, 'S', 'S', 0, 0, 0, 0, 'N', 'S')";

    @BeforeAll
    static void dados() throws Throwable {
        update(EVENTO, "COD", 7551, "DESCR", "Salario 7551", "TIPO", 1, "FORM", 7551, "VLR", 0, "SEQ", 1);
        update(EVENTO, "COD", 7552, "DESCR", "Desconto 7552", "TIPO", -1, "FORM", 0, "VLR", 40, "SEQ", 3);
        service("FormulaSP.salvarFormula", "{\"formula\": {\"PSEUDOCODFORM\": 7551, \"DESCRFORM\": \"Salario 7551\", \"FORMULA\": \"SALBAS / 30 * DIASTRA\"}}");
        service("CalculoFolhaSP.validadeNewForm", "{}");
        service("RegrasCalculoSP.saveCadastroRegra",
                "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": 7550, \"DESCRICAO\": \"Regra 7550\", \"TIPMES\": \"C\", \"FEVEREIRO30\": \"S\"}}");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS) VALUES (7550, 'Registro 7550')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, CODREGFIS) VALUES (7550, 'Departamento 7550', 7550)");
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (7550, 'Empresa 7550 Ltda', 'Empresa 7550')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, CODPREF, CODREGFIS) VALUES (7550, 'N', 7550, 7550)");
        String fun = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP)"
                + " VALUES (7550, :FUNC, :NOME, 1, 10, DATE '2030-01-02', :SAL, 44, '1', 7550)";
        update(fun, "FUNC", 1, "NOME", "Carla", "SAL", 2000);
        update(fun, "FUNC", 2, "NOME", "Davi", "SAL", 5000);
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPDTPLANOSAUDE', 0, 'I', 0)");
        JsonObject answer = service("CalculoFolhaSP.calcular", "{\"TELA_NAME\": \"br.com.meldaria.pes.CalculoFolha\","
                + " \"params\": {\"codEmp\": 7550, \"dataRef\": \"01/05/2032\", \"dataPgto\": \"05/06/2032\", \"tipoFol\": \"N\", \"indaut\": \"aut\", \"diasTrab\": 30},"
                + " \"funcs\": [{\"CODEMP\": 7550, \"CODFUNC\": 1}, {\"CODEMP\": 7550, \"CODFUNC\": 2}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        // user 7550 works in the personnel department (DP) and sees the companies of group 7550
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (7550, 'DP 7550', 7550, 1)");
        update("UPDATE TFPFUN SET PERTENCEDP = 'S' WHERE CODEMP = 7550 AND CODFUNC = 1");
        update("INSERT INTO TFPUSUGRU (CODUSU, CODGRU) VALUES (7550, 7550)");
        update("INSERT INTO TFPPGE (CODGRU, CODEMP) VALUES (7550, 7550)");
        // group 7550 may calculate the monthly payroll (N)
        update("INSERT INTO TFPTELASPERM (CODPERM, TELA, TELA_ID, FUNCAO, DESCRICAO) VALUES (7550, 'br.com.meldaria.pes.CalculoIndFolha', 0, 'N', 'Folha mensal')");
        update("INSERT INTO TFPGRUPER (CODPERM, CODGRU, TELA_ID, FUNCAO) VALUES (7550, 7550, 0, 'N')");
    }

    private static JsonObject comoUsuarioDP(String metodo, String pedido) throws Throwable {
        String before = System.getProperty("pes.user.id");
        System.setProperty("pes.user.id", "7550");
        try {
            return service("GerenciadorFolhaSP." + metodo, pedido);
        } finally {
            if (before == null) {
                System.clearProperty("pes.user.id");
            } else {
                System.setProperty("pes.user.id", before);
            }
        }
    }

    @Test
    void calculatedPayrollIsListedWithItsEmployeesAndEvents() throws Throwable {
        JsonObject tipos = comoUsuarioDP("getTiposFolhaPermitidos", "{}");
        assertTrue(tipos.getAsJsonArray("tiposFolhaPermitidos").toString().contains("{\"data\":\"N\""), tipos.toString());

        JsonObject calculos = comoUsuarioDP("getCalculos", "{\"codEmp\": \"7550\", \"dataRef\": \"01/05/2032\", \"tipoFolha\": \"N\"}");
        assertFalse(calculos.get("error").getAsBoolean(), calculos.toString());
        JsonArray cards = calculos.getAsJsonArray("returnCalculo");
        assertEquals(1, cards.size(), calculos.toString());
        assertTrue(cards.get(0).toString().contains("Empresa 7550"), calculos.toString());

        JsonObject funcionarios = service("GerenciadorFolhaSP.getFuncionarios",
                "{\"codEmp\": 7550, \"dataRef\": \"01/05/2032\", \"tipoFolha\": \"N\", \"codFunc\": 2}");
        JsonArray lista = funcionarios.getAsJsonArray("funcionarios");
        assertEquals(1, lista.size(), funcionarios.toString());
        JsonObject davi = lista.get(0).getAsJsonObject();
        assertEquals("Davi", davi.get("nomeFunc").getAsString());
        assertEquals(0, new BigDecimal("5000").compareTo(davi.get("salBase").getAsBigDecimal()), davi.toString());
        // events of other tests may also apply: the net pay is what the employee's events add up to
        BigDecimal liquido = davi.get("provento").getAsBigDecimal().subtract(davi.get("desconto").getAsBigDecimal());
        assertEquals(0, liquido.compareTo(davi.get("salLiq").getAsBigDecimal()), davi.toString());
        assertTrue(davi.get("provento").getAsBigDecimal().compareTo(new BigDecimal("5000")) >= 0, davi.toString());

        JsonObject eventos = service("GerenciadorFolhaSP.getEventosFol",
                "{\"codEmp\": 7550, \"dataRef\": \"01/05/2032\", \"tipoFolha\": \"N\", \"codFuncs\": []}");
        Map<String, BigDecimal> totais = new HashMap<>();
        for (JsonElement e : eventos.getAsJsonArray("eventos")) {
            totais.put(e.getAsJsonObject().get("CODEVENTO").getAsString(), e.getAsJsonObject().get("VLREVENTO").getAsBigDecimal());
        }
        assertEquals(0, new BigDecimal("7000").compareTo(totais.get("7551")), eventos.toString());
        assertEquals(0, new BigDecimal("80").compareTo(totais.get("7552")), eventos.toString());
    }

    @Test
    void eventListWithoutEmployeeListGetsTheErrorAnswer() throws Throwable {
        JsonObject answer = service("GerenciadorFolhaSP.getEventosFol",
                "{\"codEmp\": 7550, \"dataRef\": \"01/05/2032\", \"tipoFolha\": \"N\"}");
        assertTrue(answer.get("error").getAsBoolean(), answer.toString());
        assertEquals("Falha ao carregar a lista de eventos", answer.get("errorMsg").getAsString());
    }
}

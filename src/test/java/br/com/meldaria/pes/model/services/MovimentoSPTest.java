/*
 * Tests the payroll movement service. It covers posting movements to employees, listing,
 * postponing and deleting them, installments, importing a sheet, posting by event and deleting
 * fixed movements across months. asUser and mov9965 run calls through comoUsuario as user 9547 or
 * 9965, and mov9965 also fails on an error answer. Most tests seed their own company, employee and
 * event codes with update and check TFPMOV directly with query. The second test seeds nothing and
 * sends only the request it checks.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import org.junit.jupiter.api.Test;

class MovimentoSPTest {

    /**
     * A lambda cannot assign a local variable, so the answer is carried out through a one-element
     * array.
     */
    private static JsonObject asUser(String method, String json) throws Throwable {
        JsonObject[] answer = new JsonObject[1];
        comoUsuario("9547", () -> answer[0] = service("MovimentoSP." + method, json));
        return answer[0];
    }

    @Test
    void movementIsPostedAndListedForTheEmployee() throws Throwable {
        // User 9547 is the one asUser runs as, and its name MOV9547 is expected back as nomeusu on
        // the posted movement.
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9547, 'MOV9547')");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9547, 'movimento ltda', '95470000000100')");
        // The company's open reference is May 2024, which getReferenciaAbertaEmpresa returns as
        // 01/05/2024.
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9547, 'S', DATE '2024-05-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO) VALUES (9547, 1, 'davi', 1)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, BASEINFREND) VALUES (954701, 'Hora extra 9547', 1, 'N')");
        assertEquals("01/05/2024", asUser("getReferenciaAbertaEmpresa", "{\"CODEMP\": 9547}").get("referencia").getAsString());

        // Posts one monthly ('M') movement of 250 in a single installment for employee 1.
        // listaErros is expected to be empty.
        JsonObject posted = asUser("lancarMovimentosFuncionarios", "{\"codEmp\": 9547, \"referencia\": \"01/05/2024\", \"codFunc\": [{\"CODFUNC\": 1}],"
                + " \"movimentos\": [{\"tipmov\": \"M\", \"codigo\": 954701, \"selectedOpt\": 0, \"tipevento\": 1, \"valor\": 250, \"parcelas\": 1, \"eventoEqParam\": false}]}");
        assertFalse(posted.get("error").getAsBoolean(), posted.toString());
        assertEquals(0, posted.getAsJsonArray("listaErros").size());

        JsonArray movimentos = asUser("getMovimentosFuncionario", "{\"codEmp\": 9547, \"codFunc\": 1, \"dataRef\": \"01/05/2024\", \"tipFolha\": \"N\"}")
                .getAsJsonArray("movimentos");
        assertEquals(1, movimentos.size());
        JsonObject mov = movimentos.get(0).getAsJsonObject();
        assertEquals("Hora extra 9547", mov.get("descricao").getAsString());
        // The amount is listed with two decimals, so 250 comes back as "250.00".
        assertEquals("250.00", mov.get("valor").getAsString());
        assertEquals("MOV9547", mov.get("nomeusu").getAsString());

        // Moves sequence 0 from May to the next reference, June 2024, and the query then finds it
        // at 2024-06-01.
        asUser("adiaParcela", "{\"CODFUNC\": 1, \"CODEMP\": 9547, \"CODEVENTO\": 954701, \"SEQUENCIA\": 0,"
                + " \"REFERENCIASELECIONADA\": \"01/05/2024\", \"PROXIMAREFERENCIA\": \"01/06/2024\"}");
        assertEquals(1, query("SELECT 1 FROM TFPMOV WHERE CODEMP = 9547 AND REFERENCIA = DATE '2024-06-01' AND SEQUENCIA = 0").size());
        // The delete uses the June reference, where the movement now sits. One event is reported
        // deleted and no TFPMOV row of company 9547 is left.
        JsonObject deleted = asUser("deleteEvt", "{\"evt\": {\"codEvento\": 954701, \"sequencia\": 0}, \"funcs\": [{\"CODFUNC\": 1}],"
                + " \"dataRef\": \"01/06/2024\", \"codEmp\": 9547}");
        assertEquals(1, deleted.getAsJsonArray("evtsDeleted").size(), deleted.toString());
        assertEquals(0, query("SELECT 1 FROM TFPMOV WHERE CODEMP = 9547").size());
    }

    @Test
    void twoEventsUnderTheParameterRuleGetTheErrorAnswer() throws Throwable {
        // Two movements of event 954701, both flagged eventoEqParam true, are refused with the
        // message checked below.
        JsonObject answer = asUser("lancarMovimentosFuncionarios", "{\"codEmp\": 9547, \"referencia\": \"01/05/2024\", \"codFunc\": [{\"CODFUNC\": 1}],"
                + " \"movimentos\": [{\"tipmov\": \"M\", \"codigo\": 954701, \"eventoEqParam\": true}, {\"tipmov\": \"M\", \"codigo\": 954701, \"eventoEqParam\": true}]}");
        assertTrue(answer.get("error").getAsBoolean());
        assertTrue(answer.get("errorMsg").getAsString().contains("Não é possível lançar um movimento com mais de um evento"));
    }

    /**
     * Works like asUser for user 9965 but also fails the test when the answer's error flag is
     * true. Answers without that flag pass.
     */
    private static JsonObject mov9965(String method, String json) throws Throwable {
        JsonObject[] answer = new JsonObject[1];
        comoUsuario("9965", () -> answer[0] = service("MovimentoSP." + method, json));
        assertFalse(answer[0].has("error") && answer[0].get("error").getAsBoolean(), answer[0].toString());
        return answer[0];
    }

    @Test
    void installmentsOfAMovementAreListedChangedAndDeleted() throws Throwable {
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU) VALUES (9965, 'MOV9965')");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9965, 'mov ltda', '99650000000100')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9965, 'S', DATE '2024-05-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9965, 1, 'davi', 1, 10, DATE '2020-01-01')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, BASEINFREND, UNIDADE, ATIVO) VALUES (996501, 'Hora extra 9965', 1, 'N', 'H', 'S')");
        // Posts 250 for event 996501 in three installments, starting at May 2024.
        mov9965("lancarMovimentosFuncionarios", "{\"codEmp\": 9965, \"referencia\": \"01/05/2024\", \"codFunc\": [{\"CODFUNC\": 1}], \"movimentos\": [{\"tipmov\": \"M\","
                + " \"codigo\": 996501, \"selectedOpt\": 0, \"tipevento\": 1, \"valor\": 250, \"parcelas\": 3, \"eventoEqParam\": false}]}");
        // Identifies the posted movement for the installment calls: employee 1, event 996501,
        // sequence 0, three installments in total.
        String evt = "\"codFunc\": 1, \"codEmp\": 9965, \"codEvt\": 996501, \"sequencia\": 0, \"prazoTotal\": 3";
        // MERGE with KEY inserts or replaces the FPADSALARIAL parameter row for CODUSU 0 with an
        // integer value.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPADSALARIAL', 0, 'I', 996599)");
        // Sequence 0 of event 996501 is already taken in May, so the next free sequence is 1.
        assertEquals(1, mov9965("getProximaSequencia", "{\"codEmp\": 9965, \"codFunc\": [{\"CODFUNC\": 1}], \"referencia\": \"01/05/2024\", \"codEvento\": 996501,"
                + " \"tipMov\": \"M\"}").getAsJsonObject("resultJson").get("PROXIMASEQ").getAsInt());

        // The installments fall in May, June and July 2024, so the third has refEvt 01/07/2024.
        // Each is 250 / 3 = 83.333..., listed as 83.33.
        JsonArray parcelas = mov9965("getParcelasMovimentoUnico", "{" + evt + "}").getAsJsonArray("parcelas");
        assertEquals(3, parcelas.size());
        assertEquals("01/07/2024", parcelas.get(2).getAsJsonObject().get("refEvt").getAsString());
        assertEquals(83.33, parcelas.get(0).getAsJsonObject().get("valorParcela").getAsDouble());
        // confereParcelas lists all three installments, while confereExisteEventoFuncionario,
        // limited to 01/05/2024, finds one.
        assertEquals(3, mov9965("confereParcelas", "{\"CODFUNC\": 1, \"CODEMP\": 9965, \"CODEVENTO\": 996501}").getAsJsonArray("parcelas").size());
        assertEquals(1, mov9965("confereExisteEventoFuncionario", "{\"CODFUNC\": 1, \"CODEMP\": 9965, \"CODEVENTO\": 996501, \"DTREF\": \"01/05/2024\"}")
                .getAsJsonArray("parcelas").size());
        // Sets installment 2, at June, to 100, and the installment listing after it then contains
        // valorParcela 100.
        mov9965("updateParcelasMovimento", "{" + evt + ", \"prazoAtual\": 2, \"prazo\": 2, \"valor\": 100, \"dataRef\": \"01/06/2024\"}");
        assertTrue(mov9965("getParcelasMovimento", "{\"codFunc\": 1, \"codEmp\": 9965, \"eventosInfo\": [{\"CODEVENTO\": 996501, \"SEQUENCIA\": 0,"
                + " \"PRAZOTOTAL\": 3, \"PRAZO\": 1, \"REFERENCIA\": \"01/05/2024\"}]}").toString().contains("\"valorParcela\":100"));
        // Deletes installment 3, at July, which leaves two TFPMOV rows for company 9965.
        mov9965("deleteParcelasMovimento", "{" + evt + ", \"prazoAtual\": 3, \"prazo\": 3, \"valor\": 100, \"dataRef\": \"01/07/2024\"}");
        assertEquals(2, query("SELECT 1 FROM TFPMOV WHERE CODEMP = 9965").size());

        JsonObject resumo = mov9965("getResumeEvts", "{\"funcs\": [{\"CODFUNC\": 1}], \"dtRef\": \"01/05/2024\", \"codEmp\": 9965}").getAsJsonArray("resume").get(0).getAsJsonObject();
        // The event was stored as "Hora extra 9965" but the summary returns "Hora Extra 9965".
        // Likewise, the employee 'davi' is listed below as "Davi".
        assertEquals("Hora Extra 9965", resumo.get("descricao").getAsString());
        assertEquals(1, mov9965("loadEvts", "{\"jsonInfo\": {}, \"funcs\": [{\"CODFUNC\": 1}], \"dtRef\": \"01/05/2024\", \"codEmp\": 9965}").get("totalSize").getAsInt());
        assertTrue(mov9965("getFuncionariosByEvt", "{\"codEmp\": 9965, \"codEvt\": 996501, \"funcs\": [{\"CODFUNC\": 1}], \"dataRef\": \"01/05/2024\"}")
                .toString().contains("\"NOMEFUNC\":\"Davi\""));
        // Employee 1, who already holds event 996501 in May, gets AFETASEQ "S".
        assertEquals("S", mov9965("testaSeqFuncs", "{\"funcs\": [{\"CODFUNC\": 1, \"CODEMP\": 9965}], \"codeventos\": [{\"codigo\": 996501}], \"dataRef\": \"01/05/2024\"}")
                .getAsJsonArray("funcs").get(0).getAsJsonObject().get("AFETASEQ").getAsString());
        // Event 996501 is flagged MOV_LANCADO "S" for May and sequence 0.
        assertTrue(mov9965("getEventosParaLancamentoMov", "{\"CODEMP\": 9965, \"REFERENCIA\": \"01/05/2024\", \"TIPMOV\": \"M\", \"SEQUENCIA\": 0, \"jsonInfo\": {}}")
                .toString().contains("\"MOV_LANCADO\":\"S\""));
        assertEquals("N", mov9965("ehPgtoOutrasEmpresas", "{\"CODEVEN\": 996501}").getAsJsonObject("retorno").get("EHPGTOOUTRAEMP").getAsString());
    }

    /** The uploaded sheet (planilha.xlsx in the temporary folder) names TFPMOV's fields in its header, as the data dictionary has them. */
    @Test
    void sheetOfMovementsIsImported() throws Throwable {
        // Pairs a TFPMOV field name with a type letter; the loop writes only the names, as the
        // header row.
        String[][] campos = {{"REFERENCIA", "D"}, {"CODEMP", "I"}, {"CODFUNC", "I"}, {"TIPMOV", "S"}, {"CODEVENTO", "I"}, {"SEQUENCIA", "I"}, {"VLRMOV", "F"}};
        java.io.File planilha = new java.io.File(System.getProperty("java.io.tmpdir"), "planilha.xlsx");
        // try-with-resources writes the workbook and closes both the workbook and the stream
        // before the service reads the file.
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook wb = new org.apache.poi.xssf.usermodel.XSSFWorkbook();
             java.io.OutputStream out = new java.io.FileOutputStream(planilha)) {
            org.apache.poi.xssf.usermodel.XSSFRow cabecalho = wb.createSheet().createRow(0);
            org.apache.poi.xssf.usermodel.XSSFRow linha = wb.getSheetAt(0).createRow(1);
            // The values line up with campos by index. Each number is a Double because the else
            // branch casts to Double, so a boxed Integer there would throw; the date is text in
            // dd/MM/yyyy.
            Object[] valores = {"01/11/2026", 9885.0, 1.0, "N", 988501.0, 1.0, 150.5};
            for (int c = 0; c < campos.length; c++) {
                cabecalho.createCell(c).setCellValue(campos[c][0]);
                if (valores[c] instanceof String) {
                    linha.createCell(c).setCellValue((String) valores[c]);
                } else {
                    linha.createCell(c).setCellValue((Double) valores[c]);
                }
            }
            wb.write(out);
        }
        // The finally block removes the sheet whatever the import answers.
        try {
            // importarPlanilha takes an empty body and reports success under "Sucesso".
            JsonObject answer = service("MovimentoSP.importarPlanilha", "{}");
            assertEquals("Planilha importada com Sucesso!!", answer.get("Sucesso").getAsString(), answer.toString());
            // The 150.5 from the sheet is stored as VLRMOV for company 9885 and event 988501.
            assertEquals(150.5, ((Number) query("SELECT VLRMOV FROM TFPMOV WHERE CODEMP = 9885 AND CODEVENTO = 988501").get(0).get("VLRMOV")).doubleValue());
        } finally {
            planilha.delete();
        }
    }

    /**
     * An index posted by event for the company's employees is listed, edited on the movement screen and read back;
     * the employee's dependants, paying companies, the bank search and the running installment of a movement of the
     * current month answer from stored rows.
     */
    @Test
    void movementsPostedByEventAreListedEditedAndReadBack() throws Throwable {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, CGC) VALUES (9801, 'mov9801', '98010000000100')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, REFERENCIA) VALUES (9801, 'S', DATE '2024-05-01')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM) VALUES (9801, 1, 'Rui', 1, 10, DATE '2020-01-01')");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, BASEINFREND, UNIDADE, ATIVO) VALUES (980101, 'Adicional 9801', 1, 'N', 'I', 'S')");
        update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, CONVENIO) VALUES (9801, 1, 1, 'Ana', 1, 'S')");
        update("INSERT INTO TFPROE (CODEMP, CODFUNC, SEQUENCIA, CGCCPF, CODCATEG) VALUES (9801, 1, 1, '98010000000199', 101)");
        update("INSERT INTO TSIBCO (CODBCO, ABREVIATURA, NOMEBCO) VALUES (9801, 'B9801', 'Banco 9801')");
        // Fields shared by the posting and listing calls: company 9801, May 2024, monthly,
        // sequence 0, event 980101.
        String evento = "\"CODEMP\": 9801, \"REFERENCIA\": \"01/05/2024\", \"TIPMOV\": \"M\", \"SEQUENCIA\": 0, \"CODEVENTO\": 980101";
        // Reads the index and observation of that movement, and every edit below is checked
        // through it.
        String indice = "SELECT INDICE, OBS FROM TFPMOV WHERE CODEMP = 9801 AND REFERENCIA = DATE '2024-05-01'";

        // The 7 sent as VALOR_OU_INDICE is stored in INDICE, as the query checks next, and no
        // errors are reported.
        assertEquals(0, service("MovimentoSP.lancaMovimentosPorEventoParaFuncs", "{" + evento + ", \"UNIDADE\": \"I\", \"TIPEVENTO\": 1,"
                + " \"registros\": [{\"CODFUNC\": 1, \"VALOR_OU_INDICE\": 7}]}").getAsJsonArray("erros").size());
        assertEquals(7, ((Number) query(indice).get(0).get("INDICE")).intValue());
        // The employee list shows the index as "7" and reports no calculated payroll.
        JsonObject rui = service("MovimentoSP.carregarFuncionariosParaLancarMovimento", "{" + evento + ", \"jsonInfo\": {}}").getAsJsonArray("funcionarios").get(0).getAsJsonObject();
        assertEquals("7", rui.get("VALOR_OU_INDICE").getAsString(), rui.toString());
        assertFalse(rui.get("TEM_FOLHA_CALCULADA").getAsBoolean());

        // Editing the single event sets the index to 9. The call below then sets it to 10 and the
        // observation to "ajuste", with an empty movsExc list.
        service("MovimentoSP.salvaEventoEditado", "{\"codEmp\": 9801, \"codFunc\": 1, \"referencia\": \"01/05/2024\", \"evento\": {\"codEvento\": 980101, \"sequencia\": 0, \"indice\": 9}}");
        assertEquals(9, ((Number) query(indice).get(0).get("INDICE")).intValue());
        service("MovimentoSP.updateMovimentosFuncionario", "{\"codemp\": 9801, \"codfunc\": 1, \"referencia\": \"01/05/2024\", \"movsExc\": [],"
                + " \"movimentos\": [{\"codigo\": 980101, \"sequencia\": 0, \"tipmov\": \"M\", \"observacao\": \"ajuste\", \"indice\": 10}]}");
        assertEquals(10, ((Number) query(indice).get(0).get("INDICE")).intValue());
        assertEquals("ajuste", query(indice).get(0).get("OBS"));

        // codEmp is sent as a string here, and employee 1 gets AFETASEQ "N".
        assertEquals("N", service("MovimentoSP.getFuncionarios", "{\"codEmp\": \"9801\", \"dataRef\": \"01/05/2024\", \"jsonInfo\": {}}")
                .getAsJsonArray("returnFiltro").get(0).getAsJsonObject().get("AFETASEQ").getAsString());
        // The list starts with the employee as holder, "Titular - Rui", followed by each
        // dependant, "Dependente - Ana".
        JsonArray dependentes = service("MovimentoSP.getListaDpds", "{\"FUNC\": {\"CODEMP\": 9801, \"CODFUNC\": 1}}").getAsJsonArray("listaDpds");
        assertEquals("Titular - Rui", dependentes.get(0).getAsJsonObject().get("value").getAsString());
        assertEquals("Dependente - Ana", dependentes.get(1).getAsJsonObject().get("value").getAsString());
        assertEquals("98010000000199", service("MovimentoSP.getEmpresasPagamento", "{\"CODEMP\": 9801, \"CODFUNC\": 1}")
                .getAsJsonArray("empresasPagamento").get(0).getAsJsonObject().get("CGCCPF").getAsString());
        // The bank search by pesquisaValue finds bank 9801 by its name.
        String bancos = service("MovimentoSP.getTSICBO", "{\"jsonInfo\": {\"pesquisaValue\": \"Banco 9801\"}}").getAsJsonArray("data").toString();
        assertTrue(bancos.contains("{\"CODBCO\":9801,\"ABREVIATURA\":\"B9801\",\"NOMEBCO\":\"Banco 9801\"}"), bancos);

        // the running installment is read at the current month
        LocalDate mes = LocalDate.now().withDayOfMonth(1);
        // Seeds installment 2 of 3 at the first day of the current month, so this check follows
        // the clock.
        update("INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, PRAZO, PRAZOTOTAL, VLRMOV) VALUES (:REF, 9801, 1, 'M', 980101, 1, 2, 3, 50)",
                "REF", Timestamp.valueOf(mes.atStartOfDay()));
        // The request carries the previous month's reference and prazo 1, yet prazoAtual comes
        // back as 2, the installment stored at the current month.
        assertEquals(2, service("MovimentoSP.getPrazoAtual", "{\"codFunc\": 1, \"codEmp\": 9801, \"codEvt\": 980101, \"sequencia\": 1, \"prazoTotal\": 3,"
                + " \"prazo\": 1, \"dataRef\": \"" + mes.minusMonths(1).format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + "\"}")
                .getAsJsonObject("prazos").get("prazoAtual").getAsInt());
    }

    /** Deleting the last fixed movement of one employee ends the previous month's repetition for that employee only. */
    @Test
    void deletingAFixedMovementKeepsTheOtherEmployeesRepetition() throws Throwable {
        // Fixed ('F') movements with MANTEMPROXIMAREF 'S': April for employees 1 and 2, May for
        // employee 1 only.
        String mov = "INSERT INTO TFPMOV (REFERENCIA, CODEMP, CODFUNC, TIPMOV, CODEVENTO, SEQUENCIA, VLRMOV, MANTEMPROXIMAREF) VALUES (:REF, 9977, :F, 'F', 997701, 1, 100, 'S')";
        update(mov, "REF", Timestamp.valueOf("2024-04-01 00:00:00"), "F", 1);
        update(mov, "REF", Timestamp.valueOf("2024-04-01 00:00:00"), "F", 2);
        update(mov, "REF", Timestamp.valueOf("2024-05-01 00:00:00"), "F", 1);
        JsonObject deleted = service("MovimentoSP.deleteEvt", "{\"evt\": {\"codEvento\": 997701, \"sequencia\": 1}, \"funcs\": [{\"CODFUNC\": 1}],"
                + " \"dataRef\": \"01/05/2024\", \"codEmp\": 9977}");
        assertEquals(1, deleted.getAsJsonArray("evtsDeleted").size(), deleted.toString());
        // Reads each employee's April flag: 'N' is expected for employee 1, whose May movement was
        // deleted, and 'S' for employee 2.
        String flag = "SELECT MANTEMPROXIMAREF FROM TFPMOV WHERE CODEMP = 9977 AND CODFUNC = :F AND REFERENCIA = DATE '2024-04-01'";
        assertEquals("N", query(flag, "F", 1).get(0).get("MANTEMPROXIMAREF"));
        assertEquals("S", query(flag, "F", 2).get(0).get("MANTEMPROXIMAREF"));
    }

    /** An amount of seven digits keeps its cents when the movement is saved. */
    @Test
    void largeAmountKeepsItsCents() throws Throwable {
        // No row for event 997702 is seeded, so the query reads what this call stored.
        service("MovimentoSP.updateMovimentosFuncionario", "{\"codemp\": 9977, \"codfunc\": 3, \"referencia\": \"01/05/2024\", \"movsExc\": [],"
                + " \"movimentos\": [{\"codigo\": 997702, \"sequencia\": 0, \"tipmov\": \"M\", \"valor\": 1234567.89}]}");
        // VLRMOV is compared through toString, so 1234567.89 must come back with both cents digits
        // exactly.
        assertEquals("1234567.89", query("SELECT VLRMOV FROM TFPMOV WHERE CODEMP = 9977 AND CODFUNC = 3 AND CODEVENTO = 997702").get(0).get("VLRMOV").toString());
    }
}


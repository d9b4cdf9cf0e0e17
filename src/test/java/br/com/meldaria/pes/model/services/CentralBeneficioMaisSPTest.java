/*
 * Tests CentralBeneficioMaisSP: benefit centrals in TFPCBE, their beneficiaries in TFPCMV,
 * simulations, payroll movements, financial integration and spreadsheet exports. Many tests build
 * their data with central(n), which seeds a company, employee, dependant, two events and a
 * benefit, then creates central n through updateCalculo. Other tests insert the rows they need
 * directly. Results are checked both in service answers and with direct queries. Failures come
 * back in two forms: some services answer with exceptionMsg, while processar with no records
 * throws.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import org.junit.jupiter.api.Test;

class CentralBeneficioMaisSPTest {

    @Test
    void employeeSavedInTheFormIsIncludedInTheBenefit() throws Throwable {
        // The fixture gives company 8300 an employee with code 1 and cargo 'Analista 8300', which
        // the listing reports below.
        EmpresaFuncionarioData.empresa(8300);
        EmpresaFuncionarioData.funcionario(8300, "Davi Beneficio", "83000000001", "davi@exemplo.com");

        service("CentralBeneficioMaisSP.incluirManual",
                "<serviceRequest><params codcbe=\"8300\" codemp=\"8300\" codfunc=\"1\" codevento=\"8300\" vlrben=\"150.5\"/></serviceRequest>");
        // Sending the same inclusion again is answered with incluido "N", and the listing below
        // still holds a single beneficiary.
        JsonObject repetido = service("CentralBeneficioMaisSP.incluirManual",
                "<serviceRequest><params codcbe=\"8300\" codemp=\"8300\" codfunc=\"1\" codevento=\"8300\" vlrben=\"150.5\"/></serviceRequest>");
        assertEquals("N", repetido.get("incluido").getAsString());

        // REFERENCIA goes as a dd/MM/yyyy string. The XML attribute vlrben "150.5" comes back as
        // the number 150.5.
        JsonObject answer = service("CentralBeneficioMaisSP.getBeneficiarios", "{\"CODCBE\": 8300, \"REFERENCIA\": \"01/12/2026\", \"jsonInfo\": {}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray beneficiarios = answer.getAsJsonArray("beneficiarios");
        assertEquals(1, beneficiarios.size());
        JsonObject ben = beneficiarios.get(0).getAsJsonObject();
        assertEquals("Davi Beneficio", ben.get("NOMEFUNC").getAsString());
        assertEquals("Analista 8300", ben.get("DESCRCARGO").getAsString());
        assertEquals(150.5, ben.get("VLRBEN").getAsDouble());
    }

    @Test
    void manualInclusionWithoutEventIsNotSavedTwice() throws Throwable {
        // Without codevento the repeat is still refused, and TFPCMV keeps exactly one row for
        // central 8390.
        String pedido = "<serviceRequest><params codcbe=\"8390\" codemp=\"8390\" codfunc=\"1\" vlrben=\"50\"/></serviceRequest>";
        service("CentralBeneficioMaisSP.incluirManual", pedido);
        assertEquals("N", service("CentralBeneficioMaisSP.incluirManual", pedido).get("incluido").getAsString());
        assertEquals(1, query("SELECT CODCMV FROM TFPCMV WHERE CODCBE = 8390").size());
    }

    @Test
    void titularIsLoadedAndNotItsDependent() throws Throwable {
        // The same employee appears twice: CMV 8391 with SEQUENCIA 1 (dependant) and CMV 8392 with
        // SEQUENCIA 0 (titular). Asking for sequencia 0 must return 8392.
        update("INSERT INTO TFPCMV (CODCMV, CODCBE, CODEMP, CODFUNC, SEQUENCIA, MANUAL) VALUES (8391, 8391, 8391, 1, 1, 'N'), (8392, 8391, 8391, 1, 0, 'N')");
        JsonObject cmv = service("CentralBeneficioMaisSP.getBeneficiarioCMV", "{\"codEmp\": 8391, \"codFunc\": 1, \"codCbe\": 8391, \"sequencia\": 0}")
                .getAsJsonObject("beneficiario");
        assertEquals(8392, cmv.get("CODCMV").getAsInt(), cmv.toString());
    }

    @Test
    void processingWorksOutBothSharesWithTheBenefitFormula() throws Throwable {
        EmpresaFuncionarioData.empresa(8310);
        EmpresaFuncionarioData.funcionario(8310, "Eva Calculo", "83100000001", "eva@exemplo.com");
        // Rule 8310, with TIPMES 'C', is attached to company 8310 through CODPREF.
        update("INSERT INTO TFPREGCALC (CODREGCALC, DESCRICAO, TIPMES) VALUES (8310, 'Regra 8310', 'C')");
        update("UPDATE TFPEMP SET CODPREF = 8310 WHERE CODEMP = 8310");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO) VALUES (8310, 'Vale 8310', 2)");
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (8310, 'Vale', 1)");
        // The formula returns 120.5 when EHBEN is "S" and 30 otherwise.
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP, CODEVENTO, FORMULA) VALUES (8310, 'Vale 8310', 8310, 8310, 8310, :F)",
                "F", "if (EHBEN == \"S\") { return 120.5 } else { return 30 }");
        update("INSERT INTO TFPCBE (CODCBE, CODBEN, REFERENCIA, STATUS) VALUES (8310, 8310, DATE '2026-12-01', 'P')");
        // The formulas are compiled and the manual inclusion made before processar runs, the order
        // this test relies on.
        service("BeneficioSP.compilaFormulas", "{}");
        service("CentralBeneficioMaisSP.incluirManual",
                "<serviceRequest><params codcbe=\"8310\" codemp=\"8310\" codfunc=\"1\" codevento=\"8310\"/></serviceRequest>");

        service("CentralBeneficioMaisSP.processar", "{\"registros\": [{\"CODCBE\": 8310}]}");

        JsonObject ben = service("CentralBeneficioMaisSP.getBeneficiarios", "{\"CODCBE\": 8310, \"REFERENCIA\": \"01/12/2026\", \"jsonInfo\": {}}")
                .getAsJsonArray("beneficiarios").get(0).getAsJsonObject();
        // Both shares come from the one formula: VLRBEN 120.5 is the EHBEN "S" branch and VLREMP
        // 30.0 the other branch.
        assertEquals(120.5, ben.get("VLRBEN").getAsDouble());
        assertEquals(30.0, ben.get("VLREMP").getAsDouble());
    }

    /** Company, employee 1 with dependant 1, and benefit N (events N and N+1, company share) with its central N of 12/2030 pending ('PE'). */
    private static void central(int n) throws Throwable {
        // Employee 1 of company n. The CPF strings are n followed by 0000001 for the employee and
        // 0000002 for the dependant, so n = 8320 gives 83200000001.
        EmpresaFuncionarioData.empresa(n);
        EmpresaFuncionarioData.funcionario(n, "Func " + n, n + "0000001", "f" + n + "@exemplo.com");
        update("INSERT INTO TFPDPD (CODEMP, CODFUNC, SEQUENCIA, NOMEDEPEND, GRAUPARENTESCO, DTNASC, SEXO, CPF, SALFAM, DEPENDIRF)"
                + " VALUES (:N, 1, 1, :D, 3, DATE '2015-05-05', 'M', :C, 'N', 'S')", "N", n, "D", "Dep " + n, "C", n + "0000002");
        // Event n is the benefit's CODEVENTO and n + 1 its CODEVENTOEMP, the company-share event.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, ATIVO, ACUMULADOR) VALUES (:N, 'Vale', 1, 'S', 'N')", "N", n);
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, ATIVO, ACUMULADOR) VALUES (:N, 'Vale empresa', 1, 'S', 'N')", "N", n + 1);
        update("INSERT INTO TFPTBE (CODTBE, DESCRICAO, TIPO) VALUES (:N, :D, 1)", "N", n, "D", "Tipo " + n);
        // Partner and operation type codes are also n, which is why the finance test seeds TGFTOP
        // n and queries TGFFIN by CODPARC n.
        update("INSERT INTO TFPBEN (CODBEN, DESCRICAO, CODTBE, CODEMP, CODEVENTO, CODEVENTOEMP, CODPARC, CODNAT, CODTIPOPER, CODTIPTIT)"
                + " VALUES (:N, :D, :N, :N, :N, :E, :N, 1, :N, 1)", "N", n, "D", "Beneficio " + n, "E", n + 1);
        // The central is created through the service rather than by insert. Its REFERENCIA
        // 15/12/2030 is later listed as "12/2030" and found by a 01/12/2030 reference.
        service("CentralBeneficioMaisSP.updateCalculo", "{\"isCreating\": true, \"calculo\": {\"CODCBE\": " + n + ", \"CODBEN\": " + n + ","
                + " \"REFERENCIA\": \"15/12/2030\", \"STATUS\": \"PE\", \"DESCRICAO\": \"Central " + n + "\", \"DTVENC\": \"10/12/2030\", \"NUMNOTA\": \"" + n + "\"}}");
    }

    private static String status(int codCbe) throws Exception {
        // Reads the stored status of one central. get(0) fails when the code does not exist.
        return (String) query("SELECT STATUS FROM TFPCBE WHERE CODCBE = :C", "C", codCbe).get(0).get("STATUS");
    }

    @Test
    void centralsAreCreatedListedEditedDuplicatedAndDeleted() throws Throwable {
        central(8320);
        // The first record of reference 01/12/2030 is expected to be central 8320, shown with the
        // benefit's description and a month/year reference.
        JsonObject registro = service("CentralBeneficioMaisSP.getRegistrosCentral", "{\"REFERENCIA\": \"01/12/2030\", \"jsonInfo\": {}}")
                .getAsJsonArray("registros").get(0).getAsJsonObject();
        assertEquals("Beneficio 8320", registro.get("DESCRICAO").getAsString());
        assertEquals("12/2030", registro.get("REFERENCIA").getAsString());

        // isCreating false updates existing central 8320, and getCalculo reads back VLRNOTA 500.5.
        service("CentralBeneficioMaisSP.updateCalculo", "{\"isCreating\": false, \"calculo\": {\"CODCBE\": 8320, \"CODBEN\": 8320,"
                + " \"REFERENCIA\": \"01/12/2030\", \"STATUS\": \"PE\", \"VLRNOTA\": 500.5}}");
        JsonObject calculo = service("CentralBeneficioMaisSP.getCalculo", "{\"codCbe\": 8320}").getAsJsonObject("calculo");
        assertEquals(500.5, calculo.get("VLRNOTA").getAsDouble());

        // Duplicating into 01/01/2031 creates a new central of the same benefit with status PE.
        // Its CODCBE is found by query, not taken from the service answer.
        service("CentralBeneficioMaisSP.duplicar", "{\"registros\": [{\"CODCBE\": 8320}], \"REFERENCIA\": \"01/01/2031\", \"DTVENC\": \"10/01/2031\"}");
        List<Map<String, Object>> copia = query("SELECT CODCBE, STATUS FROM TFPCBE WHERE CODBEN = 8320 AND REFERENCIA = DATE '2031-01-01'");
        assertEquals("PE", copia.get(0).get("STATUS"));
        service("CentralBeneficioMaisSP.excluirRegistrosPendentes", "{\"registros\": [{\"CODCBE\": " + copia.get(0).get("CODCBE") + "}]}");
        // Deleting the pending copy leaves only the original central of benefit 8320.
        assertEquals(1, query("SELECT 1 FROM TFPCBE WHERE CODBEN = 8320").size());
    }

    @Test
    void beneficiariesAreLinkedAddedEditedAndRemoved() throws Throwable {
        central(8322);
        // TFPFBE links employee 1 and TFPDFB dependant 1 to benefit 8322, so vincular creates two
        // non-manual CMV rows, one per person.
        update("INSERT INTO TFPFBE (CODEMP, CODFUNC, CODBEN) VALUES (8322, 1, 8322)");
        update("INSERT INTO TFPDFB (CODEMP, CODFUNC, CODBEN, SEQUENCIA) VALUES (8322, 1, 8322, 1)");
        service("CentralBeneficioMaisSP.vincular", "{\"registros\": [{\"CODCBE\": 8322}]}");
        assertEquals(2, query("SELECT 1 FROM TFPCMV WHERE CODCBE = 8322 AND MANUAL = 'N'").size());
        // The generated rows are removed so that the single-row query at the end sees only the
        // manual entry.
        service("CentralBeneficioMaisSP.excluirBeneficiarios", "{\"registros\": " + codCmvs("MANUAL = 'N'") + "}");

        // Batch inclusion of the titular (SEQUENCIA 0) yields a row marked MANUAL 'S'.
        service("CentralBeneficioMaisSP.incluirBeneficiariosLote", "{\"CODCBE\": 8322, \"registros\": [{\"CODEMP\": 8322, \"CODFUNC\": 1, \"SEQUENCIA\": 0}]}");
        JsonObject cmv = service("CentralBeneficioMaisSP.getBeneficiarioCMV", "{\"codEmp\": 8322, \"codFunc\": 1, \"codCbe\": 8322, \"sequencia\": 0}")
                .getAsJsonObject("beneficiario");
        assertEquals("S", cmv.get("MANUAL").getAsString());
        service("CentralBeneficioMaisSP.updateBeneficiario", "{\"beneficiario\": {\"CODCMV\": " + cmv.get("CODCMV") + ", \"info\": {\"CODCMV\": "
                + cmv.get("CODCMV") + ", \"CODCBE\": 8322, \"CODEMP\": 8322, \"CODFUNC\": 1, \"SEQUENCIA\": 0, \"MANUAL\": \"S\", \"VLRBEN\": 110, \"VLREMP\": 25}}}");
        // With DEPENDENTE "N", the titular event 8323 is stored as CODEVENTO and VALOR 30 as
        // VLREXTRABEN.
        service("CentralBeneficioMaisSP.lancaEventosCMV", "{\"CODEVENTOTIT\": 8323, \"CODEVENTODEP\": 8322, \"registros\": [{\"CODCMV\": "
                + cmv.get("CODCMV") + ", \"VALOR\": 30, \"DEPENDENTE\": \"N\"}]}");

        Map<String, Object> row = query("SELECT VLRBEN, VLREMP, CODEVENTO, VLREXTRABEN FROM TFPCMV WHERE CODCBE = 8322").get(0);
        // Checks the four columns at once: 110 and 25 come from updateBeneficiario, 8323 and 30
        // from lancaEventosCMV.
        assertEquals("110 25 8323 30", row.get("VLRBEN") + " " + row.get("VLREMP") + " " + row.get("CODEVENTO") + " " + row.get("VLREXTRABEN"));
    }

    /**
     * Builds the [{CODCMV: ...}] list that excluirBeneficiarios takes, from the rows of central
     * 8322 matching the given SQL condition, which is appended to the query as is.
     */
    private static String codCmvs(String where) throws Exception {
        JsonArray regs = new JsonArray();
        for (Map<String, Object> r : query("SELECT CODCMV FROM TFPCMV WHERE CODCBE = 8322 AND " + where)) {
            JsonObject reg = new JsonObject();
            reg.addProperty("CODCMV", (Number) r.get("CODCMV"));
            regs.add(reg);
        }
        return regs.toString();
    }

    @Test
    void editingABeneficiaryOfAClosedCalculationGetsTheErrorAnswer() throws Throwable {
        // Central 8324 is already closed ('CO'), so updateBeneficiario answers with exceptionMsg
        // instead of throwing.
        update("INSERT INTO TFPCBE (CODCBE, CODBEN, REFERENCIA, STATUS) VALUES (8324, 8322, DATE '2030-11-01', 'CO')");
        JsonObject answer = service("CentralBeneficioMaisSP.updateBeneficiario", "{\"beneficiario\": {\"CODCMV\": 8324, \"info\": {\"CODCBE\": 8324}}}");
        assertEquals("Não foi possível atualizar benefíciario", answer.get("exceptionMsg").getAsString(), answer.toString());
    }

    @Test
    void simulatedLaunchBecomesBeneficiaries() throws Throwable {
        central(8326);
        // The simulation for central 8326 with a titular value of 150 yields one task and stores
        // that value in TFPLBE.
        JsonArray tasks = service("CentralBeneficioMaisSP.simulacaoLancamento", "{\"nroUnico\": 8326, \"codBen\": 8326, \"codEmp\": 8326,"
                + " \"codEvento\": 8326, \"codDep\": 8326, \"dtRefEmp\": \"01/12/2030\", \"vlrTitular\": 150}").getAsJsonArray("tasks");
        assertEquals(1, tasks.size());
        assertEquals("150", query("SELECT VLRTITULAR FROM TFPLBE WHERE CODCBE = 8326").get(0).get("VLRTITULAR").toString());

        // Selected simulation lines become CMV rows marked MANUAL 'G'. cleanSimulacao then leaves
        // no TFPLBE rows for this central.
        service("CentralBeneficioMaisSP.lancamentoSelecionados", "{\"_selecaoRegSimulacao\": [{\"CODFUNC\": 1, \"SEQUENCIA\": 0, \"VLRTITULAR\": 150,"
                + " \"VLRDEPEN\": 0, \"CODCBE\": 8326, \"CODEMP\": 8326, \"CODEVENTO\": 8326}]}");
        assertEquals("G", query("SELECT MANUAL FROM TFPCMV WHERE CODCBE = 8326").get(0).get("MANUAL"));
        service("CentralBeneficioMaisSP.cleanSimulacao", "{}");
        assertEquals(0, query("SELECT 1 FROM TFPLBE WHERE CODCBE = 8326").size());
    }

    @Test
    void movementsAreLaunchedIntegratedAndUndone() throws Throwable {
        central(8328);
        // Operation type 8328 matches the benefit's CODTIPOPER and is seeded for the financial
        // integration below.
        update("INSERT INTO TGFTOP (CODTIPOPER, DHALTER) VALUES (8328, TIMESTAMP '2020-01-01 00:00:00')");
        update("INSERT INTO TFPCMV (CODCMV, CODCBE, CODEMP, CODFUNC, SEQUENCIA, MANUAL, VLRBEN, VLREMP) VALUES (8328, 8328, 8328, 1, 0, 'S', 100, 20)");
        // Status is set from PE to P before launching. The sequence checked below is then CN, CO,
        // CN, PE.
        update("UPDATE TFPCBE SET STATUS = 'P' WHERE CODCBE = 8328");

        assertEquals(0, service("CentralBeneficioMaisSP.lancaMovimentosMOV", "{\"registros\": [{\"CODCBE\": 8328}], \"SUBSTITUIR\": \"N\"}").getAsJsonArray("erros").size());
        // Movements with ORIGEM 'B': VLRBEN 100 on event 8328 and VLREMP 20 on company event 8329,
        // ordered by event code.
        assertEquals("[8328=100, 8329=20]", query("SELECT CODEVENTO, VLRMOV FROM TFPMOV WHERE CODCBE = 8328 AND ORIGEM = 'B' ORDER BY CODEVENTO").stream()
                .map(r -> r.get("CODEVENTO") + "=" + r.get("VLRMOV")).collect(Collectors.toList()).toString());
        assertEquals("CN", status(8328));

        // With LANCUNICO true, one financial entry for partner 8328 carries 100 + 20 = 120.00, and
        // the status becomes CO.
        service("CentralBeneficioMaisSP.integrarFinanceiro", "{\"registros\": [{\"CODCBE\": 8328}], \"REFERENCIA\": \"01/12/2030\","
                + " \"DTNEG\": \"05/12/2030\", \"DTSAIDA\": \"05/12/2030\", \"LANCUNICO\": true, \"USAFUNCPARC\": false}");
        assertEquals("CO", status(8328));
        assertEquals("120.00", query("SELECT VLRDESDOB FROM TGFFIN WHERE CODPARC = 8328").get(0).get("VLRDESDOB").toString());

        // The undo runs in reverse: the financial status goes back to CN, then removing the
        // movements returns the central to PE.
        service("CentralBeneficioMaisSP.desfazerStatusFinanceiro", "{\"registros\": [{\"CODCBE\": 8328}]}");
        assertEquals("CN", status(8328));
        service("CentralBeneficioMaisSP.removerMovimentosMOV", "{\"registros\": [{\"CODCBE\": 8328}]}");
        assertEquals("PE", status(8328));
        assertEquals(0, query("SELECT 1 FROM TFPMOV WHERE CODCBE = 8328").size());
    }

    @Test
    void peopleAndBenefitsToChooseFrom() throws Throwable {
        central(8330);
        // An additional (ADICIONAL 'S') string field of TFPCMV that getColunasAdicionais must
        // list.
        update("INSERT INTO TDDCAM (NOMETAB, NOMECAMPO, DESCRCAMPO, TIPCAMPO, TAMANHO, CALCULADO, ADICIONAL) VALUES ('TFPCMV', 'AD_CARTAO8330', 'Cartao', 'S', 20, 'N', 'S')");

        assertTrue(service("CentralBeneficioMaisSP.getFuncionarios", "{\"options\": {\"variables\": {\"TIPOBENEFICIO\": 0}}, \"jsonInfo\": {}}").toString().contains("Func 8330"));
        assertEquals("Dep 8330", service("CentralBeneficioMaisSP.getDependentes", "{\"CODEMP\": 8330, \"CODFUNC\": 1}").getAsJsonArray("DEPS")
                .get(0).getAsJsonObject().get("name").getAsString());
        JsonObject info = service("CentralBeneficioMaisSP.getBeneficiarioInfo", "{\"codEmp\": 8330, \"codFunc\": 1}").getAsJsonObject("info");
        // Cargo 'Analista 8330' and department 'Pessoal 8330' come from the company and employee
        // fixture.
        assertEquals("Analista 8330 Pessoal 8330", info.get("DESCRCARGO").getAsString() + " " + info.get("DESCRDEP").getAsString());
        assertTrue(service("CentralBeneficioMaisSP.getBeneficiosDisponiveis", "{\"jsonInfo\": {}}").toString().contains("Tipo 8330"));
        assertTrue(service("CentralBeneficioMaisSP.getColunasAdicionais", "{\"tabela\": \"TFPCMV\"}").toString().contains("AD_CARTAO8330"));
        // EHDP is false for the signed-in user of this harness.
        assertFalse(service("CentralBeneficioMaisSP.getInfoLiderOuDp", "{}").get("EHDP").getAsBoolean());
    }

    @Test
    void themeOfTheSignedInUserIsRead() throws Throwable {
        // setTheme stores the theme in TFPCONF under user 0 and CONFID 1. The finally block
        // deletes that row so other tests find no saved theme.
        try {
            service("ConfiguracoesFolhaSP.setTheme", "{\"theme\": \"tema8330\"}");
            assertEquals("tema8330", service("CentralBeneficioMaisSP.getTheme", "{}").get("theme").getAsString());
        } finally {
            update("DELETE FROM TFPCONF WHERE CODUSU = 0 AND CONFID = 1");
        }
    }

    @Test
    void centralsAndBeneficiariesAreExportedAsSpreadsheets() throws Throwable {
        central(8332);
        // One beneficiary row for central 8332, so the beneficiary export has a single data row.
        update("INSERT INTO TFPCMV (CODCMV, CODCBE, CODEMP, CODFUNC, SEQUENCIA, MANUAL, VLRBEN, VLREMP) VALUES (8332, 8332, 8332, 1, 0, 'S', 100, 20)");

        // Row 0 of each sheet holds the headers and row 1 the first record, whose first cell is
        // the code 8332.
        Sheet centrais = planilha(service("CentralBeneficioMaisSP.exportaResultadosXls", "{\"REFERENCIA\": \"01/12/2030\", \"ehMultiplaSelecao\": true,"
                + " \"REGISTROS\": [{\"CODCBE\": 8332}]}"));
        assertEquals("Central Benefício", centrais.getRow(0).getCell(0).getStringCellValue());
        assertEquals(8332, (int) centrais.getRow(1).getCell(0).getNumericCellValue());
        Sheet beneficiarios = planilha(service("CentralBeneficioMaisSP.exportaBeneficiariosXls", "{\"CODBEN\": \"8332\", \"ehMultiplaSelecao\": true,"
                + " \"REGISTROS\": [{\"CODCMV\": 8332}]}"));
        assertEquals("Codigo Empresa", beneficiarios.getRow(0).getCell(0).getStringCellValue());
        assertEquals(8332, (int) beneficiarios.getRow(1).getCell(0).getNumericCellValue());
        // The header row plus the one CMV 8332 row.
        assertEquals(2, beneficiarios.getPhysicalNumberOfRows());
    }

    private static Sheet planilha(JsonObject answer) throws Exception {
        // The export answer carries the workbook as Base64 text in file64. It is decoded in memory
        // and the first sheet is returned.
        return new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder().decode(answer.get("file64").getAsString()))).getSheetAt(0);
    }

    @Test
    void exportWithoutReferenceGetsTheErrorAnswer() throws Throwable {
        // With no REFERENCIA and no multiple selection, the export answers with exceptionMsg
        // instead of a file.
        JsonObject answer = service("CentralBeneficioMaisSP.exportaResultadosXls", "{\"ehMultiplaSelecao\": false}");
        assertEquals("Referência não informada.", answer.get("exceptionMsg").getAsString(), answer.toString());
    }

    /**
     * Unlike updateBeneficiario and exportaResultadosXls, which answer with exceptionMsg, this
     * failure reaches the caller as a thrown IllegalArgumentException.
     */
    @Test
    void processingWithoutRecordsGetsTheErrorAnswer() throws Throwable {
        // processar refuses an empty list before anything else; the host shows the exception's message
        Throwable e = assertThrows(IllegalArgumentException.class, () -> service("CentralBeneficioMaisSP.processar", "{\"registros\": []}"));
        assertEquals("Deve ser passada benefícios para serem calculados", e.getMessage());
    }
}

/*
 * Tests the employee service's XML and JSON calls: CPF lookups, admission checks, registration
 * numbers, occurrences, partner creation, request cancelling and work-hour updates. Most tests use
 * company 9628, whose rows are inserted once before all tests, and some tests add companies of
 * their own under other codes. XML calls go through the xml helper, which wraps the parameters in
 * a requestBody and returns the body text of the reply. The one test that changes FPHISTLOTACAO
 * saves its rows first and puts them back in a finally block.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.sql.Date;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Company 9628: Ana (CPF with a leading zero, a payroll) and Bruno (admitted in the future). */
class FuncionarioSPTest {

    /**
     * A reply without responseBodyXml becomes "". That is what verificaDataAdmissao gives for an
     * admission that raises nothing. A service error reaches the caller as a thrown Throwable, as
     * the last test expects.
     */
    private static String xml(String method, String body) throws Throwable {
        JsonObject answer = run("service", "FuncionarioSP." + method, "<requestBody>" + body + "</requestBody>");
        return answer.has("responseBodyXml") ? answer.get("responseBodyXml").getAsString() : "";
    }

    @BeforeAll
    static void dados() throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9628, 'EMP9628')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, GERAMATRICULA) VALUES (9628, 'S', 'S')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO, VINCULO, DTADM) VALUES (9628, 1, 'ANA', '01234567890', 1, 10, DATE '2020-01-02')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, SITUACAO, VINCULO, DTADM) VALUES (9628, 2, 'BRUNO', '00123456789', 1, 10, :D)",
                "D", Date.valueOf(LocalDate.now().plusDays(10)));
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, STATUS) VALUES (9628, 1, DATE '2026-11-01', 'N', 2800, 1)");
    }

    @Test
    void cpfFindsTheCurriculumData() throws Throwable {
        // The candidate's CPF exists only in the curriculum table. The import must find Carlos
        // there and return his name and e-mail as employee fields.
        update("INSERT INTO TFCCUR (NUCURRICULO, NOMECANDIDATO, CPF, EMAIL) VALUES (9628, 'CARLOS', '39053344705', 'carlos@exemplo.com')");
        String dados = xml("importaDadosPreExistentes", "<param cpf=\"39053344705\"/>");
        assertTrue(dados.contains("<NOMEFUNC>CARLOS</NOMEFUNC>") && dados.contains("<EMAIL>carlos@exemplo.com</EMAIL>"), dados);
    }

    @Test
    void cpfOfAStoredEmployeeIsReportedAsRepeated() throws Throwable {
        // Ana's CPF, leading zero included, must match the stored value and be reported as code
        // and name.
        assertTrue(xml("verificaExistenciaCpfRepetido", "<param cpf=\"01234567890\"/>").contains("funcionario=\"1 - ANA\""));
    }

    @Test
    void admissionChecksAndRegistrationNumber() throws Throwable {
        // For Ana, admitted in 2020 and holding a payroll row, the answer must carry descarta
        // true.
        assertTrue(xml("analisaMudancaAdmissao", "<param codEmp=\"9628\" codFunc=\"1\"/>").contains("descarta=\"true\""));
        // Bruno's admission lies ahead, so some body longer than an empty "<responseBody />" is
        // expected. Ana's past admission gives no body, which the helper turns into "".
        assertTrue(xml("verificaDataAdmissao", "<param codEmp=\"9628\" codFunc=\"2\"/>").length() > "<responseBody />".length());
        assertEquals("", xml("verificaDataAdmissao", "<param codEmp=\"9628\" codFunc=\"1\"/>"));
        // A posting for Ana dated today makes the repeated-posting check report true.
        update("INSERT INTO TFPLOT (CODEMP, CODFUNC, CODCARGO, DTPOSSE) VALUES (9628, 1, 1, CURRENT_DATE)");
        assertTrue(xml("verificaExistenciaLotacaoRepetida", "<param codEmp=\"9628\" codFunc=\"1\"/>").contains("lotacaoRepetida=\"true\""));
        // With mat set to 0, Bruno is expected to get registration number 2.
        assertTrue(xml("validarMatricula", "<param codEmp=\"9628\" codFunc=\"2\" mat=\"0\"/>").contains("matricula=\"2\""));
    }

    @Test
    void occurrenceTakerAndPensionIncidenceAreStored() throws Throwable {
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR) VALUES (9628, 'PROMOCAO 9628')");
        // The occurrence is stored with the given description under history code 9628 for Ana.
        xml("salvaRegistroOcorrencia", "<param descrOcor=\"Promovida\" codEmp=\"9628\" codFunc=\"1\" codHistOcor=\"9628\"/>");
        assertEquals("Promovida", query("SELECT DESCROCOR FROM TFPOCO WHERE CODEMP = 9628 AND CODHISTOCOR = 9628").get(0).get("DESCROCOR"));
        // dataIni is in dd/MM/yyyy form. The new taker row must be the only open one, with a null
        // DTFIM, for partner 9628.
        xml("salvaTomador", "<param codEmp=\"9628\" codFunc=\"1\" codTomador=\"9628\" dataIni=\"01/11/2026\"/>");
        assertEquals(1, query("SELECT 1 FROM TFPTOM WHERE CODEMP = 9628 AND CODPARC = 9628 AND DTFIM IS NULL").size());
        // Each evento element becomes one TFPINC row under sequence 1, so two events give two
        // rows.
        xml("salvaIncidenciaPensao", "<params codEmp=\"9628\" codFunc=\"1\" sequencia=\"1\"><evento codEvento=\"9628\"/><evento codEvento=\"9629\"/></params>");
        assertEquals(2, query("SELECT 1 FROM TFPINC WHERE CODEMP = 9628 AND SEQUENCIA = 1").size());
    }

    @Test
    void partnersAreCreatedFromEmployees() throws Throwable {
        // both CPFs fit an integer: the GPS guide compares partners' CGC_CPF with a number (NVL(CGC_CPF, 0)),
        // which H2, unlike Oracle, does in the numeric type
        // new partners take the next code above the highest one: this keeps them clear of other tests' codes
        update("INSERT INTO TGFPAR (CODPARC, NOMEPARC) VALUES (962800, 'BASE 9628')");
        // Only company and employee codes are sent. The partner must get Bruno's name from TFPFUN
        // and be flagged as supplier.
        JsonObject criado = service("FuncionarioSP.criaParceiroDefault", "{\"func\": {\"CODEMP\": 9628, \"CODFUNC\": 2}}");
        int codParc = criado.getAsJsonObject("resultado").get("codParc").getAsInt();
        List<Map<String, Object>> parceiro = query("SELECT NOMEPARC, CGC_CPF, FORNECEDOR FROM TGFPAR WHERE CODPARC = :P", "P", codParc);
        assertEquals("BRUNO", parceiro.get(0).get("NOMEPARC"));
        assertEquals("S", parceiro.get(0).get("FORNECEDOR"));
        service("FuncionarioSP.criaParceirosDefault", "{\"funcs\": [{\"CODEMP\": 9628, \"CODFUNC\": 1}]}");
        // Batch creation for Ana must store her CPF as text, keeping the leading zero.
        assertEquals(1, query("SELECT 1 FROM TGFPAR WHERE NOMEPARC = 'ANA' AND CGC_CPF = '01234567890'").size());
    }

    /** The partner keeps the postal code's leading zero and a street number with a letter. */
    @Test
    void partnerKeepsThePostalCodeAndStreetNumberAsGiven() throws Throwable {
        // The employee's data is sent inline, with no CODEMP or CODFUNC. The CEP and NUMEND must
        // be stored exactly as given.
        JsonObject criado = service("FuncionarioSP.criaParceiroDefault",
                "{\"func\": {\"NOMEFUNC\": \"CLARA\", \"CPF\": \"00962800003\", \"CEP\": \"01310100\", \"NUMEND\": \"12A\"}}");
        assertTrue(criado.has("resultado"), criado.toString());
        Map<String, Object> parceiro = query("SELECT CEP, NUMEND FROM TGFPAR WHERE CODPARC = :P", "P",
                criado.getAsJsonObject("resultado").get("codParc").getAsInt()).get(0);
        assertEquals("01310100", parceiro.get("CEP"));
        assertEquals("12A", parceiro.get("NUMEND"));
    }

    @Test
    void employeesGetANewPartnerOrTheOneWithTheirCpf() throws Throwable {
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (9685, 'AUXILIAR 9685')");
        // Two employees of company 9685 share a role and a PIS. Their CPFs are "0096850000" plus
        // the number: 00968500001 for Gil (f = 1) and 00968500002 for Helena (f = 2).
        for (int f = 1; f <= 2; f++) {
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CPF, PIS, CODCARGO, SITUACAO, VINCULO, DTADM)"
                    + " VALUES (9685, :F, :N, :C, '12345678900', 9685, 1, 10, DATE '2024-02-01')",
                    "F", f, "N", f == 1 ? "GIL" : "HELENA", "C", "0096850000" + f);
        }
        // Helena's CPF already belongs to partner 968502, so she must be linked to it instead of
        // getting a new partner.
        update("INSERT INTO TGFPAR (CODPARC, NOMEPARC, CGC_CPF) VALUES (968502, 'HELENA PARCEIRA', '00968500002')");
        // CPFs that fit an integer, as in partnersAreCreatedFromEmployees (other guides compare CGC_CPF with a number)
        update("INSERT INTO TFPHIS (CODHISTOCOR, DESCRHISTOCOR) VALUES (9685, 'MUDANCA DE CARGO 9685')");
        // the employee's update checks the global role-change history code: set it here and put back what was there
        List<Map<String, Object>> antes = query("SELECT * FROM TSIPAR WHERE CHAVE = 'FPHISTLOTACAO'");
        // MERGE on the key (CHAVE, CODUSU) creates or replaces the user-0 row. The history code it
        // sets is the one inserted just above.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, INTEIRO) KEY (CHAVE, CODUSU) VALUES ('FPHISTLOTACAO', 0, 'I', 9685)");
        try {
            // Gil is sent with an empty CPF and must get a new partner carrying his stored CPF.
            // Helena's CPF matches the existing partner, and the reply must report that partner's
            // code.
            String xml = xml("geraParceirosParaFuncionario", "<funcionarios><param cpf=\"\" codEmp=\"9685\" codFunc=\"1\"/>"
                    + "<param cpf=\"00968500002\" codEmp=\"9685\" codFunc=\"2\"/></funcionarios>");
            assertTrue(xml.contains("parceiro=\"968502\""), xml);
            List<Map<String, Object>> funcs = query("SELECT F.CODFUNC, F.CODPARC, P.NOMEPARC, P.CGC_CPF FROM TFPFUN F JOIN TGFPAR P ON P.CODPARC = F.CODPARC"
                    + " WHERE F.CODEMP = 9685 ORDER BY F.CODFUNC");
            assertEquals("GIL", funcs.get(0).get("NOMEPARC"));
            assertEquals("00968500001", funcs.get(0).get("CGC_CPF"));
            // CODPARC comes back as a database Number, so it is compared through intValue.
            assertEquals(968502, ((Number) funcs.get(1).get("CODPARC")).intValue());
        } finally {
            // Removes every row for the key, then reinserts the saved rows' CHAVE, CODUSU, TIPO,
            // TEXTO and INTEIRO. A key that had no row before stays absent.
            update("DELETE FROM TSIPAR WHERE CHAVE = 'FPHISTLOTACAO'");
            for (Map<String, Object> p : antes) {
                update("INSERT INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO, INTEIRO) VALUES (:C, :U, :T, :X, :I)",
                        "C", p.get("CHAVE"), "U", p.get("CODUSU"), "T", p.get("TIPO"), "X", p.get("TEXTO"), "I", p.get("INTEIRO"));
            }
        }
    }

    @Test
    void openRequestsAreCancelledAndWorkHoursFollowTheSchedule() throws Throwable {
        // An open request for Bruno with status 0. After cancelRequisicoes its status must be -2.
        update("INSERT INTO TFPREQ (ID, STATUS, ORIGEMID, ORIGEMTIPO, CODEMP, CODFUNC, DTCRIACAO) VALUES (9628, 0, 9628, 'C', 9628, 2, CURRENT_DATE)");
        xml("cancelaRequisicoes", "<param codEmp=\"9628\" codFunc=\"2\"/>");
        assertEquals(-2, ((Number) query("SELECT STATUS FROM TFPREQ WHERE ID = 9628").get(0).get("STATUS")).intValue());
        // A schedule change for Ana. atualizaCargaHoraria must copy its CODCARGAHOR, 9628, into
        // her TFPFUN row.
        update("INSERT INTO TFPFHO (CODEMP, CODFUNC, DHALTER, CODCARGAHOR) VALUES (9628, 1, DATE '2026-11-02', 9628)");
        service("FuncionarioSP.atualizaCargaHoraria", "{\"codEmp\": 9628, \"codFunc\": 1}");
        assertEquals(9628, ((Number) query("SELECT CODCARGAHOR FROM TFPFUN WHERE CODEMP = 9628 AND CODFUNC = 1").get(0).get("CODCARGAHOR")).intValue());
        // Sets the leave-tab edit flag to 'S' for user 0, which the service must report as
        // booEditaAbaAfast true. This row is not put back afterwards.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, LOGICO) KEY (CHAVE, CODUSU) VALUES ('FPEDITABAAFAST', 0, 'L', 'S')");
        assertTrue(service("FuncionarioSP.getConfAbaAfastamento", "{}").getAsJsonObject("confAbaAfastamento").get("booEditaAbaAfast").getAsBoolean());
    }

    @Test
    void registrationNumberCheckWithoutNumberGetsTheErrorAnswer() {
        // Without the mat attribute the service fails, and the helper passes the error on with its
        // message unchanged.
        Throwable e = assertThrows(Throwable.class, () -> xml("validarMatricula", "<param codEmp=\"9628\" codFunc=\"2\"/>"));
        assertEquals("Atributo 'mat' não informado", e.getMessage());
    }
}

/*
 * Exercises the organisation-chart service, which takes and returns XML, acting as user 9546,
 * whose context company is set by a TSIPAR row. BeforeAll seeds the company, a chart structure
 * 954601 with one level definition tied to the Cargo entity, a job, a department and one employee,
 * caio. Each test builds nodes with saveNode and reads back the generated NUNO, then drives
 * vacancy counts, employee checks and deletion through the call helper. The tests share the seed
 * rows and give their own nodes distinct CHAVEREGISTRO values.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.comoUsuario;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.run;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.StringReader;

import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The organisation chart speaks XML; the user's company comes from the parameter pess.empresa.contexto. */
class OrganogramaSPTest {

    /** The instance of the entity Cargo in the host's data dictionary. */
    private static String cargo;

    @BeforeAll
    static void company() throws Exception {
        // The parameter row is keyed to user 9546, and the calls run as that user, which is how
        // getEmpresaContexto answers 9546.
        update("INSERT INTO TSIPAR (CHAVE, TIPO, INTEIRO, CODUSU) VALUES ('pess.empresa.contexto', 'I', 9546, 9546)");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP) VALUES (9546, 'ORG9546', 9546)");
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) VALUES (9546, 'organo ltda')");
        update("INSERT INTO TFPEMP (CODEMP, ATIVO) VALUES (9546, 'S')");
        update("INSERT INTO TGFCES (NUEST, DESCRROOT) VALUES (954601, 'Diretoria')");
        // The Cargo instance number is looked up rather than fixed, since it comes from the host's
        // data dictionary. It is then used in the level definition and in every saveNode.
        cargo = query("SELECT NUINSTANCIA FROM TDDINS WHERE NOMEINSTANCIA = 'Cargo'").get(0).get("NUINSTANCIA").toString();
        update("INSERT INTO TGFDNE (NUEST, SEQUENCIA, NUINSTANCIA, MULTIPOCOR, NIVELINICIAL, NIVELFINAL) VALUES (954601, 1, :I, 'N', 0, 0)", "I", Integer.valueOf(cargo));
        update("INSERT INTO TFPCAR (CODCARGO, DESCRCARGO) VALUES (954601, 'Gerente')");
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (954601, 'Vendas')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, CODCARGO, CODDEP) VALUES (9546, 1, 'caio', 1, 954601, 954601)");
    }

    /**
     * Wraps the body in serviceRequest, runs it as user 9546, parses responseBodyXml with JDOM and
     * returns the first child of the response root. The one-element array carries the result out
     * of the lambda, which cannot assign a local variable.
     */
    private static Element call(String method, String xml) throws Throwable {
        Element[] answer = new Element[1];
        comoUsuario("9546", () -> {
            String body = run("service", "OrganogramaSP." + method, "<serviceRequest>" + xml + "</serviceRequest>").get("responseBodyXml").getAsString();
            answer[0] = (Element) new SAXBuilder().build(new StringReader(body)).getRootElement().getChildren().get(0);
        });
        return answer[0];
    }

    @Test
    void chartIsBuiltWithVacanciesAndEmployees() throws Throwable {
        assertEquals("9546", call("getEmpresaContexto", "").getChildText("CODEMP"));
        // getCadastrosDisponiveis for level 0 of the structure lists the entities allowed there;
        // the first one is Cargo, from the TGFDNE row.
        Element cadastro = (Element) call("getCadastrosDisponiveis", "<node NUEST='954601' NIVEL='0'/>").getChildren().get(0);
        assertEquals("Cargo", cadastro.getChildText("NOMEINSTANCIA"));

        // The parent is saved with MULTIPOCOR N, and the child is linked to it through NUNOPAI.
        // Both NUNO values are generated by the service.
        String pai = call("saveNode", "<node NUEST='954601' NIVEL='1' CODEMP='9546' NUINSTANCIA='" + cargo + "' CHAVEREGISTRO='954601' MULTIPOCOR='N'/>").getAttributeValue("NUNO");
        String filho = call("saveNode", "<node NUEST='954601' NIVEL='2' NUNOPAI='" + pai + "' CODEMP='9546' NUINSTANCIA='" + cargo + "' CHAVEREGISTRO='954602'/>").getAttributeValue("NUNO");
        Element estrutura = call("getEstruturaOrganograma", "<estrutura>954601</estrutura>");
        assertEquals("Diretoria", estrutura.getAttributeValue("DESCRICAO"));
        // The structure nests nodes as XML children: the root carries the TGFCES description, then
        // comes the parent, then the child.
        assertEquals(filho, estrutura.getChild("node").getChild("node").getAttributeValue("NUNO"));

        // Sets 3 vacancies at the parent and 2 at the child. With caio placed in the parent
        // through TFPLFU, the parent shows 3 - 1 = 2 available and a general total of 3 + 2 = 5.
        call("saveVagasPorItem", "<node NUNO='" + pai + "' QTDVAGAS='3'/>");
        call("saveVagasPorItem", "<node NUNO='" + filho + "' QTDVAGAS='2'/>");
        update("INSERT INTO TFPLFU (CODEMP, CODFUNC, NUNO, DTENTRADA) VALUES (9546, 1, :N, DATE '2024-01-10')", "N", Integer.valueOf(pai));
        Element vaga = call("getVagasPorItem", "<node NUNO='" + pai + "' CODEMP='9546'/>");
        assertEquals("2", vaga.getAttributeValue("QTDVAGASDISPONIVEIS"));
        assertEquals("5", vaga.getAttributeValue("QTDGERAL"));

        // caio is already placed in the parent node, so adding him under the child reports
        // duplicidadeFuncionario true, with his job description taken from TFPCAR.
        Element funcionario = call("validarInclusaoFuncionario", "<funcionario NUEST='954601' CODFUNC='1' CODEMP='9546' NUNO='" + filho + "'/>");
        assertEquals("true", funcionario.getAttributeValue("duplicidadeFuncionario"));
        assertEquals("Gerente", funcionario.getChildText("FUNCAO"));
        // TIPO D asks for the department rather than the job.
        assertEquals("Vendas", call("getCargoOuDepartamento", "<node CODEMP='9546' CODFUNC='1' TIPO='D'/>").getAttributeValue("DESCRICAO"));

        // excluirNode goes through run directly because its answer is not read. Afterwards no
        // TGFNES row carries the child's NUNO.
        comoUsuario("9546", () -> run("service", "OrganogramaSP.excluirNode", "<serviceRequest><node NUNO='" + filho + "'/></serviceRequest>"));
        assertEquals(0, query("SELECT 1 FROM TGFNES WHERE NUNO = :N", "N", Integer.valueOf(filho)).size());
    }

    /** A place taken two levels down counts against the vacancies below the node, as the vacancies two levels down count in its total. */
    @Test
    void placesTakenInGrandchildrenReduceTheVacanciesBelow() throws Throwable {
        String pai = call("saveNode", "<node NUEST='954601' NIVEL='1' CODEMP='9546' NUINSTANCIA='" + cargo + "' CHAVEREGISTRO='954611' MULTIPOCOR='N'/>").getAttributeValue("NUNO");
        String filho = call("saveNode", "<node NUEST='954601' NIVEL='2' NUNOPAI='" + pai + "' CODEMP='9546' NUINSTANCIA='" + cargo + "' CHAVEREGISTRO='954612'/>").getAttributeValue("NUNO");
        String neto = call("saveNode", "<node NUEST='954601' NIVEL='3' NUNOPAI='" + filho + "' CODEMP='9546' NUINSTANCIA='" + cargo + "' CHAVEREGISTRO='954613'/>").getAttributeValue("NUNO");
        // Sets 2 vacancies at the child and 1 at the grandchild, and places caio at the
        // grandchild. The parent then sees 2 + 1 = 3 vacancies below it, and 3 - 1 = 2 still free.
        call("saveVagasPorItem", "<node NUNO='" + filho + "' QTDVAGAS='2'/>");
        call("saveVagasPorItem", "<node NUNO='" + neto + "' QTDVAGAS='1'/>");
        update("INSERT INTO TFPLFU (CODEMP, CODFUNC, NUNO, DTENTRADA) VALUES (9546, 1, :N, DATE '2024-02-01')", "N", Integer.valueOf(neto));

        Element vaga = call("getVagasPorItem", "<node NUNO='" + pai + "' CODEMP='9546'/>");
        assertEquals("3", vaga.getAttributeValue("QTDVAGASFILHOS"));
        assertEquals("2", vaga.getAttributeValue("QTDVAGASDISPONIVEISFILHOS"));
    }

    @Test
    void deletingWithoutNodeNumberGetsTheErrorAnswer() throws Throwable {
        // The message is read from the thrown exception, because the service answers a missing
        // NUNO by failing the call rather than with an error field.
        Throwable e = assertThrows(Exception.class, () -> call("excluirNode", "<node/>"));
        assertEquals("Informe o número do nó a ser excluido!", e.getMessage());
    }

    /**
     * The payroll companies are listed by name, with the user's company selected. The host has a company record for
     * every payroll company: the test gives one to the bare payroll rows other tests leave, and removes them after.
     */
    @Test
    void payrollCompaniesAreListedWithTheUsersCompanySelected() throws Throwable {
        // Creates a TSIEMP row for each TFPEMP row that lacks one, with a fixed name so that the
        // finally block deletes exactly those rows, even if the call fails.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA) SELECT CODEMP, 'Sem cadastro 9546' FROM TFPEMP E WHERE NOT EXISTS (SELECT 1 FROM TSIEMP S WHERE S.CODEMP = E.CODEMP)");
        Element empresas;
        try {
            empresas = call("getEmpresasOrganograma", "");
        } finally {
            update("DELETE FROM TSIEMP WHERE NOMEFANTASIA = 'Sem cadastro 9546'");
        }
        // The select attribute holds the user's company code. Each empresa child carries CODEMP as
        // an attribute and the company name as its text.
        assertEquals("9546", empresas.getAttributeValue("select"));
        String nome = null;
        for (Object e : empresas.getChildren("empresa")) {
            if ("9546".equals(((Element) e).getAttributeValue("CODEMP"))) {
                nome = ((Element) e).getText();
            }
        }
        assertEquals("organo ltda", nome);
    }
}

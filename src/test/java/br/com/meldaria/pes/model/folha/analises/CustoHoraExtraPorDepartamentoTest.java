/*
 * Fills the H2 database once for all tests with two analysis definitions, two departments, an
 * overtime event and a salary event, three employees and their June 2024 payroll rows. It then
 * evaluates the highest- and lowest-cost analyses. Sales has 300.00 of overtime. The factory has
 * 100.00 + 150.00 = 250.00 plus a 5000.00 salary that must be left out, so Sales is highest and
 * the factory lowest. A payroll type with no rows makes the analysis return null.
 */
package br.com.meldaria.pes.model.folha.analises;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import br.com.meldaria.jape.dao.H2Database;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.ChartItem;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The department overtime-cost analyses over stored payroll rows (overtime events: INFCOMPLRAIS2 = 1). */
class CustoHoraExtraPorDepartamentoTest {

    /**
     * Analysis codes: each is stored with its title and passed to evaluate, whose result must
     * carry that title as its description.
     */
    private static final BigDecimal MAIOR = BigDecimal.valueOf(9101);
    private static final BigDecimal MENOR = BigDecimal.valueOf(9102);
    private static final Timestamp JUNHO = Timestamp.valueOf("2024-06-01 00:00:00");

    private static void insert(Connection c, String sql, Object... values) throws Exception {
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.executeUpdate();
        }
    }

    /**
     * One stored payroll value of company 901 for June 2024, type N, sequence 0; the amount is
     * given as text so it keeps its two decimals.
     */
    private static void folha(Connection c, int codFunc, int codEvento, String valor) throws Exception {
        insert(c, "INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO) VALUES (?, 901, ?, 'N', ?, 0, ?)",
                JUNHO, codFunc, codEvento, new BigDecimal(valor));
    }

    @BeforeAll
    static void dados() throws Exception {
        Connection c = H2Database.connection();
        // Both analyses share detail, chart type, score and sequence; only the code and title
        // differ.
        String ana = "INSERT INTO TFPANA (CODANA, NOMEANALISE, DETALHEANALISE, CHARTTYPE, SCORE, SEQUENCIA) VALUES (?, ?, 'Departamento', 'bar', 1, 1)";
        insert(c, ana, MAIOR, "Maior custo de hora extra");
        insert(c, ana, MENOR, "Menor custo de hora extra");
        insert(c, "INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (?, ?)", 9110, "Vendas");
        insert(c, "INSERT INTO TFPDEP (CODDEP, DESCRDEP) VALUES (?, ?)", 9120, "Fabrica");
        insert(c, "INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, INFCOMPLRAIS2) VALUES (?, ?, ?)", 9150, "Hora extra 50%", 1);
        insert(c, "INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, INFCOMPLRAIS2) VALUES (?, ?, ?)", 9151, "Salario", 0);
        // Ana is alone in Sales; Bia and Caio are both in the factory.
        insert(c, "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODDEP) VALUES (901, ?, ?, ?)", 1, "Ana", 9110);
        insert(c, "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODDEP) VALUES (901, ?, ?, ?)", 2, "Bia", 9120);
        insert(c, "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODDEP) VALUES (901, ?, ?, ?)", 3, "Caio", 9120);
        folha(c, 1, 9150, "300.00");
        folha(c, 2, 9150, "100.00");
        folha(c, 3, 9150, "150.00");
        // The salary is no overtime: it must not make the factory the most expensive department.
        folha(c, 3, 9151, "5000.00");
    }

    /**
     * Filter sent to the analyses: company 901, the reference in dd/MM/yyyy and the payroll type;
     * only N matches the stored rows.
     */
    private static JsonObject params(String tipFolha) {
        JsonObject p = new JsonObject();
        p.addProperty("CODEMP", "901");
        p.addProperty("REFERENCIA", "01/06/2024");
        p.addProperty("TIPFOLHA", tipFolha);
        return p;
    }

    /**
     * Each chart must hold exactly one bar, the chosen department, and that bar is returned.
     */
    private static ChartItem unico(AnalyticData data) {
        assertEquals(1, data.getChartData().getData().size());
        return data.getChartData().getData().get(0);
    }

    @Test
    void maiorCustoIsTheDepartmentWithTheLargestOvertimeSum() {
        AnalyticData data = new MaiorCustoHoraExtraPorDepartamento().evaluate(MAIOR, params("N"));
        assertEquals("Maior custo de hora extra", data.getDescricao());
        ChartItem item = unico(data);
        assertEquals("Vendas", item.getLabel());
        // The amount is read back as text, so it must keep the stored scale, 300.00.
        assertEquals("300.00", item.toJsonObject().getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsString());
    }

    @Test
    void menorCustoSumsEveryOvertimeEventOfTheDepartment() {
        ChartItem item = unico(new MenorCustoHoraExtraPorDepartamento().evaluate(MENOR, params("N")));
        assertEquals("Fabrica", item.getLabel());
        // Both factory overtime rows are summed, 100.00 + 150.00 = 250.00, below Sales' 300.00.
        assertEquals("250.00", item.toJsonObject().getAsJsonArray("values").get(0).getAsJsonObject().get("value").getAsString());
    }

    @Test
    void anotherPayrollTypeHasNoRowsAndNoChart() {
        // Every stored row is type N, so type F finds none.
        assertNull(new MaiorCustoHoraExtraPorDepartamento().evaluate(MAIOR, params("F")));
    }
}

package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The scheduled calculations of the current month for the active companies: the normal payroll
 * (company 7201, event 7201 = the salary) and the advance (company 7202, event 7202 = 40 % of the
 * salary). Each job waits a minute after its calculation, as its code does.
 */
class CalculoFolhaJobsTest {

    /** A company with its calculation rule and fiscal register, and one employee with the salary. */
    private static void empresa(int codEmp, int salario) throws Throwable {
        // The rule, fiscal register, department and preference codes all equal codEmp, so one
        // number ties the company's records together.
        service("RegrasCalculoSP.saveCadastroRegra", "{\"operacao\": \"adicao\", \"regra\": {\"CODREGCALC\": " + codEmp
                + ", \"DESCRICAO\": \"Regra " + codEmp + "\", \"TIPMES\": \"C\", \"FEVEREIRO30\": \"S\"}}");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS) VALUES (:COD, 'Registro')", "COD", codEmp);
        update("INSERT INTO TFPDEP (CODDEP, DESCRDEP, CODREGFIS) VALUES (:COD, 'Departamento', :COD)", "COD", codEmp);
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL, NOMEFANTASIA) VALUES (:COD, 'Empresa Ltda', 'Empresa')", "COD", codEmp);
        // ATIVO 'S' puts the company among those the jobs calculate.
        update("INSERT INTO TFPEMP (CODEMP, ATIVO, CODPREF, CODREGFIS) VALUES (:COD, 'S', :COD, :COD)", "COD", codEmp);
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DTADM, SALBASE, HORASSEM, TIPSAL, CODDEP)"
                + " VALUES (:COD, 1, 'Carla', 1, 10, DATE '2020-01-02', :SAL, 44, '1', :COD)", "COD", codEmp, "SAL", salario);
        // MERGE on key and user lets both tests call this without a duplicate.
        update("MERGE INTO TSIPAR (CHAVE, CODUSU, TIPO, TEXTO) KEY (CHAVE, CODUSU) VALUES ('FPCALCFOLHAJOB', 0, 'T', 'true')");
    }

    /** An event calculated by its own formula in the payroll types the flags name. */
    private static void evento(int cod, String formula, String folha, String adiantamento) throws Throwable {
        // The event's formula code equals the event code, matching the formula saved below. FOLHA
        // and ADIANTAMENTO select the payroll types.
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, TIPEVENTO, UNIDADE, CODFORM, VLREVENTO, SEQCALCULO, FOLHA, ADIANTAMENTO,"
                + " BASELIQUIDO, IDENTIFICACAO, INDICE, TIPOINSS, TIPOIRRF, ACUMULADOR, ATIVO)"
                + " VALUES (:COD, 'Evento', 1, 'V', :COD, 0, 1, :FOLHA, :ADIANTAMENTO, 'S', 0, 0, 0, 0, 'N', 'S')",
                "COD", cod, "FOLHA", folha, "ADIANTAMENTO", adiantamento);
        service("FormulaSP.salvarFormula", "{\"formula\": {\"PSEUDOCODFORM\": " + cod + ", \"DESCRFORM\": \"Evento " + cod
                + "\", \"FORMULA\": \"" + formula + "\"}}");
        // the save reloads the formulas in the background; this reloads them at once
        service("CalculoFolhaSP.validadeNewForm", "{}");
    }

    private static BigDecimal calculado(int codEmp, String tipFolha) throws Exception {
        // The event code equals the company code in these tests, so :CODEMP stands for both.
        List<Map<String, Object>> rows = query("SELECT VLREVENTO FROM TFPFOL WHERE CODEMP = :CODEMP AND CODFUNC = 1 AND CODEVENTO = :CODEMP AND TIPFOLHA = :TIPFOLHA",
                "CODEMP", codEmp, "TIPFOLHA", tipFolha);
        // LOGFOLHA is read only when the count fails, to show why. An error there becomes the
        // message.
        assertEquals(1, rows.size(), () -> {
            try {
                return query("SELECT PROBLEMA FROM LOGFOLHA WHERE CODEMP = :CODEMP", "CODEMP", codEmp).toString();
            } catch (Exception e) {
                return e.toString();
            }
        });
        return (BigDecimal) rows.get(0).get("VLREVENTO");
    }

    @Test
    void normalJobCalculatesTheActiveCompanies() throws Throwable {
        evento(7201, "SALBAS / 30 * DIASTRA", "S", "N");
        empresa(7201, 2000);
        job("CalculoFolhaNormalJob");
        // 2000 / 30 * 30 days worked = 2000. compareTo ignores scale, so 2000.00 passes.
        assertEquals(0, new BigDecimal("2000").compareTo(calculado(7201, "N")));
    }

    @Test
    void advanceJobCalculatesTheActiveCompanies() throws Throwable {
        evento(7202, "SALBAS * 0.40", "N", "S");
        empresa(7202, 2500);
        job("CalculoFolhaAdiantamentoJob");
        // 2500 * 0.40 = 1000, stored in the advance payroll, type "A".
        assertEquals(0, new BigDecimal("1000").compareTo(calculado(7202, "A")));
    }
}

/*
 * Integration test of the GPS guide. A @BeforeAll step stores one company with its fiscal
 * register, three events and the May 2024 payroll rows of two employees. Each test then calls the
 * GeradorGuiasSP.geraGPS service through StartSupport and reads the fields it asked for. The
 * expected strings follow from those rows, so changing a rate or an inserted value means
 * recomputing them.
 */
package br.com.meldaria.pes.model.folha.guias;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.Timestamp;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The GPS guide of a company computed by GeradorGuiasSP.geraGPS from stored payroll rows: INSS base
 * events (identification 8), employees' INSS (101) and family allowance (116) of two employees, at the
 * fiscal register's rates (company 20%, RAT 2% x FAP 1.5, third parties 5.8%).
 */
class ProcessadorGuiaGPSTest {

    private static final Timestamp MAIO = Timestamp.valueOf("2024-05-01 00:00:00");

    /**
     * Stores one TFPFOL row of May 2024 for company 4100, with normal payroll 'N' and sequence 0;
     * codEvento picks the base, INSS or family allowance event.
     */
    private static void folha(int codFunc, int codEvento, int valor) throws Exception {
        update("INSERT INTO TFPFOL (REFERENCIA, CODEMP, CODFUNC, TIPFOLHA, CODEVENTO, SEQUENCIA, VLREVENTO)"
                + " VALUES (:REF, 4100, :FUNC, 'N', :EVE, 0, :VLR)", "REF", MAIO, "FUNC", codFunc, "EVE", codEvento, "VLR", valor);
    }

    @BeforeAll
    static void dados() throws Exception {
        update("INSERT INTO TSIEMP (CODEMP, RAZAOSOCIAL) VALUES (4100, 'Guia GPS Ltda')");
        update("INSERT INTO TFPFIS (CODREGFIS, DESCRREGFIS, PERCINSSEMP, TAXAGRPS, PERCRAT, FAP) VALUES (4100, 'Industria', 20, 5.8, 2, 1.5)");
        update("INSERT INTO TFPEMP (CODEMP, CODREGFIS) VALUES (4100, 4100)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, IDENTIFICACAO) VALUES (4101, 'Base INSS', 8)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, IDENTIFICACAO) VALUES (4102, 'INSS', 101)");
        update("INSERT INTO TFPEVE (CODEVENTO, DESCREVENTO, IDENTIFICACAO) VALUES (4103, 'Salario familia', 116)");
        for (int codFunc = 1; codFunc <= 2; codFunc++) {
            update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (4100, :FUNC, 'Func')", "FUNC", codFunc);
            // Each employee gets a TFPBAS row with the same reference and payroll type as its
            // TFPFOL rows.
            update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA) VALUES (4100, :FUNC, :REF, 'N')", "FUNC", codFunc, "REF", MAIO);
        }
        // Bases are 3000 + 2000 = 5000 and employees' INSS is 270 + 160 = 430; only employee 2 has
        // family allowance, 60.
        folha(1, 4101, 3000);
        folha(1, 4102, 270);
        folha(2, 4101, 2000);
        folha(2, 4102, 160);
        folha(2, 4103, 60);
    }

    /**
     * Returns the value of the i-th returned field; the assertions rely on the fields coming back
     * in the order the request listed them.
     */
    private static String campo(JsonArray fields, int i) {
        return fields.get(i).getAsJsonObject().get("value").getAsString();
    }

    @Test
    void guideFieldsComeFromTheStoredPayroll() throws Throwable {
        JsonObject answer = service("GeradorGuiasSP.geraGPS", "{\"params\": {\"dataRef\": \"01/05/2024\", \"empresas\": [{\"CODEMP\": 4100}],"
                + " \"gpsTipFol\": \"N\", \"depGrau\": 1, \"juros\": 2, \"atMonetaria\": 1, \"info\": {\"razaoSocial\": \"QueEmpresa.RAZAOSOCIAL\"}},"
                + " \"fields\": [{\"label\": \"06 - INSS\", \"value\": \"VariaveisDinamicas.CAMPO06\"},"
                + " {\"label\": \"09 - Outras entidades\", \"value\": \"VariaveisDinamicas.CAMPO09\"},"
                + " {\"label\": \"10 - Atualizacao, juros e multa\", \"value\": \"VariaveisDinamicas.CAMPO10\"},"
                + " {\"label\": \"11 - Total\", \"value\": \"VariaveisDinamicas.CAMPO11\"}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonObject guia = answer.getAsJsonArray("calculated").get(0).getAsJsonObject();
        // info.razaoSocial asks for QueEmpresa.RAZAOSOCIAL and must come back as the TSIEMP name.
        assertEquals("Guia GPS Ltda", guia.getAsJsonObject("info").getAsJsonObject("razaoSocial").get("value").getAsString());
        JsonArray fields = guia.getAsJsonArray("fields");
        // 06: company 1000.00 + RAT 150.00 + employees 430.00 - family allowance 60.00
        assertEquals("1520.00", campo(fields, 0));
        assertEquals("06", fields.get(0).getAsJsonObject().get("campo").getAsString());
        // 09: third parties, 5.8% of the 5000.00 base
        assertEquals("290.00", campo(fields, 1));
        // 10: 2% interest and 1% update of field 06; 11: 06 + 09 + 10
        assertEquals("45.60", campo(fields, 2));
        // 45.60 is 1520.00 × 3%, and 1520.00 + 290.00 + 45.60 = 1855.60.
        assertEquals("1855.60", campo(fields, 3));

        // Per-employee data of the first company; the test expects employee 1 first.
        JsonArray funcionarios = answer.getAsJsonArray("dadosIndividuais").get(0).getAsJsonObject().getAsJsonArray("funcionarios");
        assertEquals(2, funcionarios.size());
        JsonObject ana = funcionarios.get(0).getAsJsonObject();
        assertEquals(1, ana.get("CODFUNC").getAsInt());
        // Employee 1's company part is 20% of its 3000 base, 600, without the 3% RAT (which would
        // make it 690).
        assertEquals(0, ana.get("parteEmpresa").getAsBigDecimal().compareTo(new BigDecimal("600")));
    }

    @Test
    void guideWithANatureIsComputed() throws Throwable {
        // No juros or atMonetaria are sent here, and only field 06 is requested.
        JsonObject answer = service("GeradorGuiasSP.geraGPS", "{\"params\": {\"dataRef\": \"01/05/2024\", \"empresas\": [{\"CODEMP\": 4100}],"
                + " \"gpsTipFol\": \"N\", \"depGrau\": 1, \"natureza\": 4100, \"info\": {}},"
                + " \"fields\": [{\"label\": \"06 - INSS\", \"value\": \"VariaveisDinamicas.CAMPO06\"}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        // the same stored payroll as above: company 1000.00 + RAT 150.00 + employees 430.00 - family allowance 60.00
        assertEquals("1520.00", campo(answer.getAsJsonArray("calculated").get(0).getAsJsonObject().getAsJsonArray("fields"), 0));
    }
}

package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.util.Base64;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;

class PesquisaNPSSPTest {

    @Test
    void surveyIsHiddenAfterTheUserDeclinesIt() throws Throwable {
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (9855, 1, 'Bia')");
        update("INSERT INTO TSIUSU (CODUSU, NOMEUSU, CODEMP, CODFUNC) VALUES (9855, 'BIA', 9855, 1)");
        assertTrue(service("PesquisaNPSSP.isShowPesquisa", "{\"CODUSU\": 9855}").get("isValid").getAsBoolean());

        service("PesquisaNPSPortalRHSP.insertPesquisa", "{\"CODUSU\": 9855, \"NAOMOSTRARNOVAMENTE\": true}");
        assertFalse(service("PesquisaNPSSP.isShowPesquisa", "{\"CODUSU\": 9855}").get("isValid").getAsBoolean());
        assertFalse(service("PesquisaNPSPortalRHSP.isShowPesquisa", "{\"CODUSU\": 9855}").get("isValid").getAsBoolean());
    }

    @Test
    void answersAreFilteredByCompany() throws Throwable {
        update("INSERT INTO TFPNPS (EMPRESA, NOMEFUNC, DTRESPOSTA, NOTA, MOTIVO) VALUES ('Empresa 9855', 'Caio', DATE '2026-05-02', '9', 'Rápido')");
        update("INSERT INTO TFPNPS (EMPRESA, NOMEFUNC, DTRESPOSTA, NOTA) VALUES ('Outra 9856', 'Davi', DATE '2026-05-02', '3')");

        JsonObject answer = service("PesquisaNPSSP.getResultadosNPS", "{\"EMPRESA\": \"empresa 9855\", \"jsonInfo\": {}}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        JsonArray pesquisas = answer.getAsJsonArray("pesquisas");
        assertEquals(1, pesquisas.size());
        assertEquals("Caio", pesquisas.get(0).getAsJsonObject().get("NOMEFUNC").getAsString());
    }

    @Test
    void answersAreExportedToASpreadsheet() throws Throwable {
        JsonObject answer = service("PesquisaNPSSP.exportResultadosXls", "{\"PESQUISAS\": [{\"EMPRESA\": \"Empresa 9946\", \"NOTA\": \"9\"}]}");
        assertFalse(answer.get("error").getAsBoolean(), answer.toString());
        try (XSSFWorkbook planilha = new XSSFWorkbook(new ByteArrayInputStream(Base64.getDecoder().decode(answer.get("prop").getAsString())))) {
            assertEquals("EMPRESA", planilha.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("Empresa 9946", planilha.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }
}

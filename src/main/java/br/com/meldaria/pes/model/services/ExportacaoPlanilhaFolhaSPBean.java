/*
 * Turns a JSON request into an xlsx spreadsheet and returns the file base64-encoded. It reads
 * fileName, rows, rowsDescription and totals from the body. ExcelWriter converts the two maps to
 * integer-keyed maps and writes the file. The bytes are then encoded and returned under "file64".
 * Any failure becomes an error return object instead.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.ExcelWriter;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;

import java.io.File;
import java.util.Map;

import javax.ejb.SessionBean;

import org.apache.commons.io.FileUtils;

public class ExportacaoPlanilhaFolhaSPBean extends BaseSPBean implements SessionBean {

    private static final long serialVersionUID = 1L;

    public void exportXlsxFromJson(ServiceContext ctx) throws Exception {

        JsonObject result = new JsonObject();

        try{

            JsonObject requestBody = ctx.getJsonRequestBody();

            String fileName = JsonUtils.getString(requestBody, "fileName");
            Map<String, Object> rowsDescriptionParam = JsonUtils.getMap(requestBody, "rowsDescription");
            JsonArray rowsJson = JsonUtils.getJsonArray(requestBody, "rows");
            Map<String, Object> totalsParam = JsonUtils.getMap(requestBody, "totals");

            // The maps are parsed to Integer keys before jsonToXlsx, which takes them in that
            // form.
            Map<Integer, JsonObject> rowsDescription = ExcelWriter.parseMapIntJson(rowsDescriptionParam);
            Map<Integer, JsonObject> totals = ExcelWriter.parseMapIntJson(totalsParam);

            File file = ExcelWriter.jsonToXlsx(rowsJson, rowsDescription, totals, fileName);

            // The whole file is read into memory before encoding.
            byte[] bytesArray = FileUtils.readFileToByteArray(file); 

            String resultadoBase64 = Base64Impl.encode(bytesArray);

            result = FolhaReturnObject.createSuccessReturnObject("file64", resultadoBase64);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# exportar a planilha.", e);
        } finally {
            // Runs on success and on failure, so the caller always gets a JSON response.
            ctx.setJsonResponse(result);
        }

    }

}

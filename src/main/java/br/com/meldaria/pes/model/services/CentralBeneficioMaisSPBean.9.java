package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.ExcelWriter;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;

import java.io.File;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Iterator;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

import org.apache.commons.io.FileUtils;

/**
 * Service bean that exports benefit central data as XLSX spreadsheets and returns each file
 * base64-encoded under the "file64" key of the JSON response.
 */
public class CentralBeneficioMaisSPBean extends BaseSPBean implements SessionBean {

    protected SessionContext context;

    /**
     * Exports the centrals selected for one REFERENCIA. It requires REFERENCIA, and REGISTROS when
     * ehMultiplaSelecao is true.
     */
    public void exportaResultadosXls(ServiceContext ctx) throws Exception {

        JsonArray registros = new JsonArray();
        String referencia = null;
        JsonObject result = new JsonObject();

        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        boolean ehMultiplaSelecao = false;

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();

            validaParametrosObrigatorios(requestBody);

            registros = JsonUtils.getJsonArray(requestBody, "REGISTROS");
            referencia = JsonUtils.getString(requestBody, "REFERENCIA");
            ehMultiplaSelecao = JsonUtils.getBoolean(requestBody, "ehMultiplaSelecao");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT  ");
            sql.appendSql(" \tCBE.CODCBE ");
            sql.appendSql(" \t,BEN.CODBEN ");
            sql.appendSql(" \t,BEN.DESCRICAO ");
            sql.appendSql(" \t,BEN.CODTBE ");
            sql.appendSql(" \t,TBE.DESCRICAO AS DESCRICAO_TBE ");
            sql.appendSql(" \t,TBE.TIPO ");
            // NULL is tested first because a NULL TIPO matches none of the equality branches.
            // Unknown codes fall through to the ELSE text.
            sql.appendSql("\t\t,(CASE WHEN TBE.TIPO IS NULL THEN '' ");
            sql.appendSql(" \t\t   WHEN TBE.TIPO = '0' THEN 'Vale Alimentação' ");
            sql.appendSql(" \t       WHEN TBE.TIPO = '1' THEN 'Vale Refeição' ");
            sql.appendSql(" \t       WHEN TBE.TIPO = '2' THEN 'Vale Transporte' ");
            sql.appendSql(" \t       WHEN TBE.TIPO = '3' THEN 'Vale Combustível' ");
            sql.appendSql(" \t       WHEN TBE.TIPO = '4' THEN 'Plano de Saúde' ");
            sql.appendSql(" \t\tELSE 'Tipo não conhecido da TFPTBE'  END) AS TIPOTBE ");
            sql.appendSql(" \t,CBE.REFERENCIA ");
            sql.appendSql(" \t,BEN.CODEMP ");
            sql.appendSql(" \t,(SELECT EMP.NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = BEN.CODEMP) AS NOMEFANTASIA ");
            sql.appendSql(" \t,CBE.STATUS ");
            sql.appendSql(" \t,(CASE WHEN CBE.STATUS = 'PE' THEN 'Pendente' ");
            sql.appendSql(" \t       WHEN CBE.STATUS = 'CO' THEN 'Concluído' ");
            sql.appendSql(" \t       WHEN CBE.STATUS = 'CN' THEN 'Movimentos Lançados' ");
            sql.appendSql(" \t\tELSE 'STATUS não conhecido da TFPCBE'  END) AS STATUS_DESCRICAO ");
            sql.appendSql(" \t,CBE.NUMNOTA  ");
            // Counts TFPCMV rows per central, so one employee with two movements counts twice.
            sql.appendSql(" \t,(SELECT COUNT(*) FROM TFPCMV CMV WHERE CMV.CODCBE = CBE.CODCBE) AS NUMBENEFICIARIOS ");
            sql.appendSql(" \t,CBE.VLRNOTA ");
            sql.appendSql(" \t,CBE.VLRBEN ");
            sql.appendSql(" \t,CBE.VLREMP ");
            sql.appendSql(" \t,CBE.VLRFECHAMENTO ");
            sql.appendSql(" \t,CBE.DTINI ");
            sql.appendSql(" \t,CBE.DTFIM ");
            sql.appendSql(" FROM TFPCBE CBE  ");
            sql.appendSql(" INNER JOIN TFPBEN BEN ON BEN.CODBEN = CBE.CODBEN  ");
            sql.appendSql(" INNER JOIN TFPTBE TBE ON TBE.CODTBE = BEN.CODTBE  ");

            // Keys mirror the column names returned by the select above. Renaming an alias there
            // needs the same key renamed here.
            HashMap<String, String> columnDescription = new HashMap<String, String>();
            columnDescription.put("CODCBE", "Central Benefício");
            columnDescription.put("CODBEN", "Código do Benefício");
            columnDescription.put("DESCRICAO", "Descrição do Benefício");
            columnDescription.put("CODTBE", "Código do Tipo de Benefício");
            columnDescription.put("DESCRICAO_TBE", "Descrição do Tipo de Benefício");
            columnDescription.put("TIPO", "Tipo");
            columnDescription.put("TIPOTBE", "Descrição do Tipo");
            columnDescription.put("REFERENCIA", "Referência");
            columnDescription.put("CODEMP", "Código da Empresa");
            columnDescription.put("NOMEFANTASIA", "Nome fantasia");
            columnDescription.put("STATUS", "Status");
            columnDescription.put("STATUS_DESCRICAO", "Descrição do Status");
            columnDescription.put("NUMNOTA", "Número da Nota");
            columnDescription.put("NUMBENEFICIARIOS", "Número de Beneficiários");
            columnDescription.put("VLRNOTA", "Valor da Nota");
            columnDescription.put("VLRBEN", "Valor do Benefício");
            columnDescription.put("VLREMP", "Valor Empresa");
            columnDescription.put("VLRFECHAMENTO", "Valor do Beneficiário + Valor da Empresa");
            columnDescription.put("DTINI", "Data de Início da Referência");
            columnDescription.put("DTFIM", "Data Fim da Referência");

            Iterator<JsonElement> ite = registros.iterator();
            if (ehMultiplaSelecao && registros.size() > 0) {
                // The iterator is consumed here, so it must not be read again afterwards.
                String codCBEs = retornaCODCBEsSeparadosVirgula(ite);
                // With at least one element the joined list is never empty, so the WHERE clause is
                // always appended on this path.
                if (!"".equals(codCBEs)) {
                    sql.appendSql(" \tWHERE CBE.REFERENCIA = :REFERENCIA AND CBE.CODCBE IN (" + codCBEs + ") ");
                }
            } else {
                // This branch also runs when ehMultiplaSelecao is true but REGISTROS is empty. In
                // that case next() throws NoSuchElementException, and the catch below turns it
                // into the error response. For a single selection the first element must be a bare
                // number, not an object with a CODCBE field.
                BigDecimal CODCBE = ite.next().getAsBigDecimal();
                sql.appendSql(" \tWHERE CBE.REFERENCIA = :REFERENCIA AND CBE.CODCBE = :CODCBE ");
                sql.setNamedParameter("CODCBE", CODCBE);
            }

            // Both WHERE variants use :REFERENCIA, so it is bound once after the branch rather
            // than inside each one.
            sql.setNamedParameter("REFERENCIA", referencia);
            res = sql.executeQuery();

            File file = ExcelWriter.buildXLSXFile(res, "planilha", columnDescription);

            // The whole file is held in memory, and base64 grows it by 4/3. For example, a
            // 30,000-byte file becomes 40,000 characters.
            byte[] bytesArray = FileUtils.readFileToByteArray(file);

            String resultadoBase64 = Base64Impl.encode(bytesArray);

            result = FolhaReturnObject.createSuccessReturnObject("file64", resultadoBase64);

        } catch (Exception e) {
            result = FolhaReturnObject
                    .createExceptionReturnObject(
                            "#Não foi possível# exportar a planilha de benefícios.",
                            e);

            if (context != null) {
                // Rolls back the container transaction only when a session context is present.
                context.setRollbackOnly();
            }

        } finally {
            // The response is set in finally so that both the success and the error object reach
            // the client. Exceptions are not rethrown, so callers see failures only through this
            // JSON.
            ctx.setJsonResponse(result);

            JdbcWrapper.closeSession(jdbc);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
    }

    /**
     * Exports the movements of every central whose benefit is CODBEN. REFERENCIA is not read here.
     * Without multiple selection, every movement of that benefit is exported.
     */
    public void exportaBeneficiariosXls(ServiceContext ctx) throws Exception {

        JsonArray registros = new JsonArray();
        String referencia = null;
        JsonObject result = new JsonObject();

        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        boolean ehMultiplaSelecao = false;

        try {

            JsonObject requestBody = ctx.getJsonRequestBody();
            registros = JsonUtils.getJsonArray(requestBody, "REGISTROS");
            String codBEN = JsonUtils.getString(requestBody, "CODBEN");
            ehMultiplaSelecao = JsonUtils.getBoolean(requestBody, "ehMultiplaSelecao");

            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();

            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ");
            sql.appendSql(" TFPCMV.CODEMP ");
            sql.appendSql(" ,TSIEMP.NOMEFANTASIA ");
            sql.appendSql(" ,FUN.CODFUNC ");
            sql.appendSql(" ,FUN.NOMEFUNC ");
            sql.appendSql(" ,TFPCMV.SEQUENCIA ");
            sql.appendSql(" ,TFPCMV.VLRBEN  ");
            sql.appendSql(" ,TFPCMV.CODCMV ");
            sql.appendSql(" ,TFPCMV.VLREMP ");
            sql.appendSql(" ,FUN.CODCARGO ");
            sql.appendSql(" ,(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO ");
            sql.appendSql(" ,FUN.CODDEP ");
            sql.appendSql(" ,(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO ");
            sql.appendSql(" ,TFPCMV.MANUAL ");
            sql.appendSql(" ,TFPCMV.VLREXTRAEMP ");
            sql.appendSql(" ,TFPCMV.VLREXTRABEN ");
            sql.appendSql(" ,TFPCMV.QTDITE ");
            sql.appendSql(" ,TFPCMV.CODEVENTO  ");
            sql.appendSql(" ,(SELECT EVE.DESCREVENTO FROM TFPEVE EVE WHERE EVE.CODEVENTO = TFPCMV.CODEVENTO) DESCEVENTO ");
            sql.appendSql(" FROM TFPCMV  ");
            // LEFT JOIN keeps movements with no matching employee for the same company; their
            // employee, cargo and department columns come back null.
            sql.appendSql(" LEFT JOIN TFPFUN FUN ON FUN.CODFUNC = TFPCMV.CODFUNC AND FUN.CODEMP = TFPCMV.CODEMP ");
            sql.appendSql(" LEFT JOIN TSIEMP ON TSIEMP.CODEMP = TFPCMV.CODEMP ");
            // The WHERE on TFPCBE.CODBEN drops rows with no matching central, so this join filters
            // like an inner join.
            sql.appendSql(" LEFT JOIN TFPCBE ON TFPCBE.CODCBE = TFPCMV.CODCBE ");
            sql.appendSql(" WHERE TFPCBE.CODBEN = :CODBEN ");

            sql.setNamedParameter("CODBEN", codBEN);

            HashMap<String, String> columnDescription = new HashMap<String, String>();
            columnDescription.put("CODEMP", "Codigo Empresa");
            columnDescription.put("NOMEFANTASIA", "Nome Fantasia");
            columnDescription.put("CODFUNC", "Código do Funcionario");
            columnDescription.put("NOMEFUNC", "Nome Funcionario");
            columnDescription.put("SEQUENCIA", "Sequencia");
            columnDescription.put("VLRBEN", "Valor Beneficiario");
            columnDescription.put("CODCMV", "Cod CMV");
            columnDescription.put("VLREMP", "Valor Empresa");
            columnDescription.put("CODCARGO", "Código do Cargo");
            columnDescription.put("CARGO", "Descrição do Cargo");
            columnDescription.put("CODDEP", "Código do Departamento");
            columnDescription.put("DEPARTAMENTO", "Descrição Departamento");
            columnDescription.put("MANUAL", "Lançamento Manual");
            columnDescription.put("VLREXTRAEMP", "Valor Extra Empresa");
            columnDescription.put("VLREXTRABEN", "Valor Extra Beneficiario");
            columnDescription.put("QTDITE", "Quantidade");
            columnDescription.put("CODEVENTO", "Codigo Evento");
            columnDescription.put("DESCEVENTO", "Descrição Evento");

            Iterator<JsonElement> ite = registros.iterator();
            if (ehMultiplaSelecao && registros.size() > 0) {
                String codCODCMVs = retornaCODCMVsSeparadosVirgula(ite);
                if (!"".equals(codCODCMVs)) {
                    // Appended after the WHERE line above, so it narrows the CODBEN filter instead
                    // of replacing it.
                    sql.appendSql(" AND TFPCMV.CODCMV IN (" + codCODCMVs + ") ");
                }
            }

            res = sql.executeQuery();

            File file = ExcelWriter.buildXLSXFile(res, "planilha", columnDescription);

            byte[] bytesArray = FileUtils.readFileToByteArray(file);

            String resultadoBase64 = Base64Impl.encode(bytesArray);

            result = FolhaReturnObject.createSuccessReturnObject("file64", resultadoBase64);

        } catch (Exception e) {
            result = FolhaReturnObject
                    .createExceptionReturnObject(
                            "#Não foi possível# exportar a planilha de beneficiarios.",
                            e);

            if (context != null) {
                context.setRollbackOnly();
            }

        } finally {
            ctx.setJsonResponse(result);

            JdbcWrapper.closeSession(jdbc);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }
    }

    /**
     * Joins the CODCMV field of each element with commas. For example,
     * [{"CODCMV":10},{"CODCMV":12}] gives "10,12". Elements must be JSON objects, or
     * getAsJsonObject throws IllegalStateException.
     */
    private String retornaCODCMVsSeparadosVirgula(Iterator<JsonElement> ite) {
        StringBuilder CODCMVs = new StringBuilder();
        String retorno = "";
        boolean first = true;
        while (ite.hasNext()) {
            JsonObject reg = ite.next().getAsJsonObject();
            BigDecimal CODCMV = JsonUtils.getBigDecimal(reg, "CODCMV");

            if (!first) {
                CODCMVs.append(",");
            }
            CODCMVs.append(CODCMV);
            first = false;
        }

        retorno = CODCMVs.toString();
        return retorno;
    }

    /**
     * Same joining as for CODCMV, but over the CODCBE field. For example,
     * [{"CODCBE":3},{"CODCBE":7}] gives "3,7".
     */
    private String retornaCODCBEsSeparadosVirgula(Iterator<JsonElement> ite) {
        StringBuilder CODCBEs = new StringBuilder();
        String retorno = "";
        boolean first = true;
        while (ite.hasNext()) {
            JsonObject reg = ite.next().getAsJsonObject();
            BigDecimal CODCBE = JsonUtils.getBigDecimal(reg, "CODCBE");

            if (!first) {
                CODCBEs.append(",");
            }
            CODCBEs.append(CODCBE);
            first = false;
        }

        retorno = CODCBEs.toString();
        return retorno;
    }

    /**
     * REGISTROS is required only when ehMultiplaSelecao is true, while REFERENCIA is always
     * required. Both failures use error code PES_E01344 and differ only in message.
     */
    private void validaParametrosObrigatorios(JsonObject requestBody) throws Exception {
        if (!requestBody.has("REGISTROS")) {
            if (JsonUtils.getBoolean(requestBody, "ehMultiplaSelecao")) {
                if (!requestBody.has("REGISTROS")) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Código TFPCBE não informado"));
                }
            }
        }

        if (!requestBody.has("REFERENCIA")) {
            if (!requestBody.has("REFERENCIA")) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01344", new Exception("Referência não informada."));
            }
        }
    }
}

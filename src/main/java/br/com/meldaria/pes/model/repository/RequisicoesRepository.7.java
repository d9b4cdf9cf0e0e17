package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class RequisicoesRepository extends Repository {

    /**
     * This method records a request to add, update or delete dependents of one employee. It
     * expects CODFUNC, CODEMP and a DEPENDENTES object with optional "add", "updates" and "delete"
     * arrays of objects. A missing CODFUNC, CODEMP or DEPENDENTES makes it fail with an exception.
     */
    public RequestHelper.RequestData iniciaAddDepend(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
        JsonObject json;
        BigDecimal codFunc = requestBody.get("CODFUNC").getAsBigDecimal();
        BigDecimal codEmp = requestBody.get("CODEMP").getAsBigDecimal();
        
        JsonObject deps = requestBody.getAsJsonObject("DEPENDENTES");
        JsonArray add = deps.getAsJsonArray("add");
        JsonArray updates = deps.getAsJsonArray("updates");
        JsonArray delete = deps.getAsJsonArray("delete");
        
        List<JsonObject> dpds = new ArrayList<>();
        
        // Each group needs a null check, an isJsonNull check and a size check, because the request
        // body may leave a list out or send an empty one. When all three lists are empty, nothing
        // is inserted, but a RequestData with a new ID is still returned.
        if (add != null && !add.isJsonNull() && add.size() > 0) {
            for (JsonElement jsonE : add) {
                json = jsonE.getAsJsonObject();
                // This writes the action code into the caller's own JSON object, and the INSERT
                // later reads it back as the ACTION column.
                json.addProperty("action", "C");
                dpds.add(json);
            }
            // The CPF check runs only over the "add" entries, because dpds holds nothing else at
            // this point. Entries added later under "updates" and "delete" are never passed to it.
            RequestHelper.verificaCPFDependente(jdbc, dpds, codEmp);
        }
        
        if (updates != null && !updates.isJsonNull() && updates.size() > 0) {
            for (JsonElement jsonE : updates) {
                json = jsonE.getAsJsonObject();
                json.addProperty("action", "U");
                dpds.add(json);
            }
        }
        
        if (delete != null && !delete.isJsonNull() && delete.size() > 0) {
            for (JsonElement jsonE : delete) {
                json = jsonE.getAsJsonObject();
                json.addProperty("action", "D");
                dpds.add(json);
            }
        }
        
        // The ID is taken as MAX(ID)+1 before any insert. For example, if the highest stored ID is
        // 41, this request gets 42; on an empty table MAX returns null and the first ID becomes 1.
        BigDecimal id = null;
        NativeSql sql = null;
        ResultSet res = null;
        
        try {
            sql = new NativeSql(jdbc);
            
            //Geração de ID
            sql.appendSql("SELECT MAX(ID) AS MAXID FROM TFPREQDPD");
            res = sql.executeQuery();
            
            if (res.next())
                id = res.getBigDecimal("MAXID");
            if (id == null)
                id = BigDecimal.ZERO;
            id = id.add(BigDecimal.ONE);
            
            res.close();
            sql.resetSqlBuf();
            
            //Inserção das informações na tabela TFPREQDPD
            sql.appendSql(" INSERT INTO TFPREQDPD (ID, CODEMP, CODFUNC, NOME, GRAUPARENT, DTNASC, SEXO, CPF, DEPENDIRF, NOMEMAE, CONVENIO, SALFAM, PENSIONISTA, PERCPENSAO, VLRPENSAO, DNV, ADOTIVO, NACIONALIDADE, INCTRAB, REPSALPENSIONISTA, PERCHOMOLOGNET, PERCHNETFGTS, PERCREPASSEPENSIONISTA, ACTION, SEQUENCIA, DTLIMIRF, DTLIMSALFAM, IDADEESCOLAR, CODFUNCPENS, SEMATESTADO, ");
            sql.appendSql(" TIPOPENSAO, CODPARC, CODCID, CARTORIO, NROREG, NROLIVROREG, NROFOLHAREG, DTINICDEPEND, DTFIMDEPEND, MOTIVOINICIO, MOTIVOFIM, ");
            sql.appendSql(" AUXCRE, DTLIMAUXCRE, SEMATESTCRECHE)");
            sql.appendSql(" VALUES ");
            sql.appendSql(" (:ID, :CODEMP, :CODFUNC, :NOME, :GRAUPARENT, :DTNASC, :SEXO, :CPF, :DEPENDIRF, :NOMEMAE, :CONVENIO, :SALFAM, :PENSIONISTA, :PERCPENSAO, :VLRPENSAO, :DNV, :ADOTIVO, :NACIONALIDADE, :INCTRAB, :REPSALPENSIONISTA, :PERCHOMOLOGNET, :PERCHNETFGTS, :PERCREPASSEPENSIONISTA, :ACTION, :SEQUENCIA, :DTLIMIRF, :DTLIMSALFAM, :IDADEESCOLAR, :CODFUNCPENS, :SEMATESTADO, ");
            sql.appendSql(" :TIPOPENSAO, :CODPARC, :CODCID, :CARTORIO, :NROREG, :NROLIVROREG, :NROFOLHAREG, :DTINICDEPEND, :DTFIMDEPEND, :MOTIVOINICIO, :MOTIVOFIM,");
            sql.appendSql(" :AUXCRE, :DTLIMAUXCRE, :SEMATESTCRECHE) ");
            // The statement text is built only once, and reuse lets each loop pass rebind the
            // parameters without rebuilding it. cleanParameters at the top of the loop clears the
            // values left by the previous dependent.
            sql.setReuseStatements(true);
        
            // Every row written in this loop carries the same ID, so one request groups all of its
            // dependents under a single key, and the ACTION column tells them apart. Additions
            // come first, then updates, then deletions, in the order the lists were filled.
            for (JsonObject depJson : dpds) {
                sql.cleanParameters();
                
                sql.setNamedParameter("ID", id);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("NOME", JsonUtils.getString(depJson, "name"));
                sql.setNamedParameter("GRAUPARENT", JsonUtils.getInt(depJson, "grauParent"));
                // dtNasc always goes through resetFullTime, with no null guard, unlike the other
                // dates handled here.
                sql.setNamedParameter("DTNASC", FolhaDateUtils.resetFullTime(JsonUtils.getTimestamp(depJson, "dtNasc")));
                sql.setNamedParameter("SEXO", JsonUtils.getString(depJson, "sexo"));
                sql.setNamedParameter("CPF", JsonUtils.getString(depJson, "cpf"));
                sql.setNamedParameter("DEPENDIRF", (JsonUtils.getBoolean(depJson, "isDependIRF") ? "S" : "N"));
                sql.setNamedParameter("NOMEMAE", JsonUtils.getString(depJson, "nomeMae"));
                sql.setNamedParameter("CONVENIO", (JsonUtils.getBoolean(depJson, "isConvenio") ? "S" : "N"));
                sql.setNamedParameter("SALFAM", (JsonUtils.getBoolean(depJson, "isSalFam") ? "S" : "N"));
                sql.setNamedParameter("PENSIONISTA", (JsonUtils.getBoolean(depJson, "PENSIONISTA") ? "S" : "N"));
                sql.setNamedParameter("PERCPENSAO", getFloat(depJson, "percPensao"));
                sql.setNamedParameter("VLRPENSAO", getFloat(depJson, "vlrPensao"));
                sql.setNamedParameter("PERCHOMOLOGNET", getFloat(depJson, "percentHomologNet"));
                sql.setNamedParameter("PERCHNETFGTS", getFloat(depJson, "percentHomologNetFGTS"));
                sql.setNamedParameter("PERCREPASSEPENSIONISTA", getFloat(depJson, "percentRepasse"));
                sql.setNamedParameter("DNV", JsonUtils.getString(depJson, "decnascvivo"));
                sql.setNamedParameter("IDADEESCOLAR", (JsonUtils.getBoolean(depJson, "idadeEscolar") ? "S" : "N"));
                Timestamp DTLIMSALFAM = JsonUtils.getTimestamp(depJson, "dtLimitSalFam");
                sql.setNamedParameter("DTLIMSALFAM", (DTLIMSALFAM != null) ? FolhaDateUtils.resetFullTime(DTLIMSALFAM) : null);
                Timestamp DTLIMIRF = JsonUtils.getTimestamp(depJson, "dtLimitIRF");
                sql.setNamedParameter("DTLIMIRF", (DTLIMIRF != null) ? FolhaDateUtils.resetFullTime(DTLIMIRF) : null);
                sql.setNamedParameter("CODFUNCPENS", JsonUtils.getBigDecimal(depJson, "codFuncPens"));
                
                // SEMATESTADO is always "N" unless the dependent also has isSalFam set. Without
                // isSalFam, any semAtestado flag that was sent is ignored.
                String semAtestado = "N";
                
                if (JsonUtils.getBoolean(depJson, "isSalFam"))
                    semAtestado = (JsonUtils.getBoolean(depJson, "semAtestado") ? "S" : "N");
                
                sql.setNamedParameter("SEMATESTADO", semAtestado);
                
                // A nationality code below 10 is replaced with 10. This includes a missing value,
                // which getInt presumably reads as 0. Codes of 10 or higher are stored unchanged.
                if (JsonUtils.getInt(depJson, "depNacionalidade") >= 10) {
                    sql.setNamedParameter("NACIONALIDADE", Integer.valueOf(JsonUtils.getInt(depJson, "depNacionalidade")));
                } else {
                    sql.setNamedParameter("NACIONALIDADE", Integer.valueOf(10));
                }
                
                if (JsonUtils.getBoolean(depJson, "incapazTrab")) {
                    sql.setNamedParameter("INCTRAB", "S");
                }
                else {
                    sql.setNamedParameter("INCTRAB", "N");
                }
                
                if (JsonUtils.getBoolean(depJson, "repasseSalFam")) {
                    sql.setNamedParameter("REPSALPENSIONISTA", "S");
                }
                else {
                    sql.setNamedParameter("REPSALPENSIONISTA", "N");
                }
                
                if (JsonUtils.getBoolean(depJson, "adotivo")) {
                    sql.setNamedParameter("ADOTIVO", "S");
                }
                else
                    sql.setNamedParameter("ADOTIVO", "N");
                
                sql.setNamedParameter("ACTION", JsonUtils.getString(depJson, "action"));
                sql.setNamedParameter("SEQUENCIA", Integer.valueOf(JsonUtils.getInt(depJson, "sequencia")));
                
                // For these optional fields, a key that is absent and a key sent as JSON null both
                // write SQL NULL. This is done before the JsonUtils getter is reached.
                if (!depJson.has("CODCID") || depJson.get("CODCID").isJsonNull()) {
                    sql.setNamedParameter("CODCID", null);
                } else {
                    sql.setNamedParameter("CODCID", JsonUtils.getBigDecimal(depJson, "CODCID"));
                }
                if (!depJson.has("CARTORIO") || depJson.get("CARTORIO").isJsonNull()) {
                    sql.setNamedParameter("CARTORIO", null);
                } else {
                    sql.setNamedParameter("CARTORIO", JsonUtils.getString(depJson, "CARTORIO"));
                }
                if (!depJson.has("NROREG") || depJson.get("NROREG").isJsonNull()) {
                    sql.setNamedParameter("NROREG", null);
                } else {
                    sql.setNamedParameter("NROREG", JsonUtils.getString(depJson, "NROREG"));
                }
                if (!depJson.has("NROLIVROREG") || depJson.get("NROLIVROREG").isJsonNull()) {
                    sql.setNamedParameter("NROLIVROREG", null);
                } else {
                    sql.setNamedParameter("NROLIVROREG", JsonUtils.getString(depJson, "NROLIVROREG"));
                }
                if (!depJson.has("NROFOLHAREG") || depJson.get("NROFOLHAREG").isJsonNull()) {
                    sql.setNamedParameter("NROFOLHAREG", null);
                } else {
                	sql.setNamedParameter("NROFOLHAREG", JsonUtils.getBigDecimal(depJson, "NROFOLHAREG"));
                }
                if (!depJson.has("DTINICDEPEND") || depJson.get("DTINICDEPEND").isJsonNull()) {
                    sql.setNamedParameter("DTINICDEPEND", null);
                } else {
                    Timestamp DTINICDEPEND = JsonUtils.getTimestamp(depJson, "DTINICDEPEND");
                    sql.setNamedParameter("DTINICDEPEND", (DTINICDEPEND != null) ? FolhaDateUtils.resetFullTime(DTINICDEPEND) : null);
                }
                if (!depJson.has("DTFIMDEPEND") || depJson.get("DTFIMDEPEND").isJsonNull()) {
                    sql.setNamedParameter("DTFIMDEPEND", null);
                } else {
                    Timestamp DTFIMDEPEND = JsonUtils.getTimestamp(depJson, "DTFIMDEPEND");
                    sql.setNamedParameter("DTFIMDEPEND", (DTFIMDEPEND != null) ? FolhaDateUtils.resetFullTime(DTFIMDEPEND) : null);
                }
                if (!depJson.has("MOTIVOINICIO") || depJson.get("MOTIVOINICIO").isJsonNull()) {
                    sql.setNamedParameter("MOTIVOINICIO", null);
                } else {
                    sql.setNamedParameter("MOTIVOINICIO", JsonUtils.getBigDecimal(depJson, "MOTIVOINICIO"));
                }
                if (!depJson.has("MOTIVOFIM") || depJson.get("MOTIVOFIM").isJsonNull()) {
                    sql.setNamedParameter("MOTIVOFIM", null);
                } else {
                    sql.setNamedParameter("MOTIVOFIM", JsonUtils.getBigDecimal(depJson, "MOTIVOFIM"));
                }
                
                sql.setNamedParameter("CODPARC", JsonUtils.getBigDecimal(depJson, "CODPARC"));
                sql.setNamedParameter("TIPOPENSAO", JsonUtils.getString(depJson, "TIPOPENSAO"));
                sql.setNamedParameter("AUXCRE", (JsonUtils.getBoolean(depJson, "ISAUXCRE")?"S":"N"));
                Timestamp DTLIMAUXCRE = JsonUtils.getTimestamp(depJson, "DTLIMAUXCRE");
				sql.setNamedParameter("DTLIMAUXCRE", (DTLIMAUXCRE != null) ? FolhaDateUtils.resetFullTime(DTLIMAUXCRE) : null);
                sql.setNamedParameter("SEMATESTCRECHE", (JsonUtils.getBoolean(depJson, "SEMATESTCRECHE")?"S":"N"));
                
                // If executeUpdate reports failure, the request stops with PES_E00167, and the
                // dependents already inserted in this loop are not removed here.
                if (!sql.executeUpdate())
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00167", new Exception());
            }
            
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        
        return new RequestHelper.RequestData(codEmp, codFunc, id, ProcessoManager.RequestType.Dependente);
    }

    /**
     * This method records a termination request. It returns null, and writes nothing, when the
     * employee already has an open termination request. Callers must handle that null.
     */
    public RequestHelper.RequestData iniciaRescisao(JdbcWrapper jdbc, JsonObject requestBody, RequestHelper helper) throws Exception {
        BigDecimal diasAviso = BigDecimal.ZERO;
        Timestamp dataIniAv = null;
        
        JsonObject rescData = requestBody.getAsJsonObject("RESCISAO");
        BigDecimal codEmp = rescData.get("codEmp").getAsBigDecimal();
        BigDecimal codFunc = rescData.get("codFunc").getAsBigDecimal();
        String iniciativa = rescData.get("iniciativa").getAsString();
        BigDecimal codTpr = rescData.get("tipoRescisao").getAsBigDecimal();
        Timestamp dtDemissao = JsonUtils.getTimestamp(rescData, "dtLimite");
        BigDecimal tipAviso = rescData.get("tipoAviso").getAsBigDecimal();
        BigDecimal indCumpriAv = rescData.get("indCumpriAv").getAsBigDecimal();
        
        // Both diasAviso and dataIniAv are optional. A missing key or an empty string keeps the
        // default: zero days and a null notice date.
        if (rescData.has("diasAviso") && !rescData.get("diasAviso").getAsString().equals(""))
            diasAviso = rescData.get("diasAviso").getAsBigDecimal();
        if (rescData.has("dataIniAv") && !rescData.get("dataIniAv").getAsString().equals(""))
            dataIniAv = JsonUtils.getTimestamp(rescData, "dataIniAv");
        
        // This duplicate check runs after the required fields have been read. A body with missing
        // fields therefore fails before the existing request is ever considered.
        if (helper.haveRequest(ProcessoManager.RequestType.Rescisao, codFunc, codEmp))
            return null;
        
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal reqResc = BigDecimal.ONE;
        
        try {
            // The ID comes from getNewId before the insert. The starting value of ONE is only used
            // if the call fails, and in that case the exception is rethrown anyway.
            reqResc = getNewId(jdbc, "TFPREQRESC");
            
            sql = new NativeSql(jdbc);
            //Adiciona informacoes na tabela TFPREQRESC
            sql.appendSql("INSERT INTO TFPREQRESC (CODEMP, CODFUNC, INICIATIVA, CODTPR, DTDEM, TIPAVISO, DTAVISO, DIASAVISO, INDCUMPRPARC, ID)");
            sql.appendSql(" VALUES ");
            sql.appendSql("(:CODEMP, :CODFUNC, :INICIATIVA, :CODTPR, :DTDEM, :TIPAVISO, :DTAVISO, :DIASAVISO, :INDCUMPRPARC, :ID)");
            
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INICIATIVA", iniciativa);
            sql.setNamedParameter("CODTPR", codTpr);
            sql.setNamedParameter("DTDEM", dtDemissao);
            sql.setNamedParameter("TIPAVISO", tipAviso);
            sql.setNamedParameter("DTAVISO", dataIniAv);
            sql.setNamedParameter("DIASAVISO", diasAviso);
            sql.setNamedParameter("INDCUMPRPARC", indCumpriAv);
            sql.setNamedParameter("ID", reqResc);
            
            if (!sql.executeUpdate())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00170", new Exception("Erro ao salvar requisição"));
            
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        
        return new RequestHelper.RequestData(codEmp, codFunc, reqResc, ProcessoManager.RequestType.Rescisao);
    }

    /**
     * This returns dismissal reasons for the listed codes only, each as {data: code, value: "code
     * - description"}.
     */
    public JsonArray getInfoMotivoEsocial(JdbcWrapper conn) throws Exception {
        JsonArray res = new JsonArray();
        JsonObject objetoAtual = null;
        NativeSql sql = null;
        ResultSet rs = null;
        
        try {
            sql = new NativeSql(conn);
            
            sql.appendSql("SELECT CODMOTDESLIG, ");
            sql.appendSql("   DESCRMOTDESLIG ");
            sql.appendSql("   FROM TFPMTD ");
            sql.appendSql(" WHERE CODMOTDESLIG IN (11, 12, 13, 43) ");
            
            rs = sql.executeQuery();
            
            while (rs.next()) {
                objetoAtual = new JsonObject();
                objetoAtual.addProperty("data", String.valueOf(rs.getInt("CODMOTDESLIG")));
                objetoAtual.addProperty("value", rs.getInt("CODMOTDESLIG") + " - " + rs.getString("DESCRMOTDESLIG"));
                res.add(objetoAtual);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            
            sql = null;
            
            // rs can still be null here if the query was never run. The resulting exception is
            // caught and ignored, so the original error still propagates.
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }
        }
        
        return res;
    }

    /**
     * This lists absence types for the given table type. Types R, F and C are limited to fixed
     * codes, and any other type returns every row of TIPTAB. The type value goes in as a bound
     * parameter, not as SQL text.
     */
    public JsonArray getInfoAfastamento(JdbcWrapper jdbc, String tipo) throws Exception {
        JsonArray res = new JsonArray();
        JsonObject objetoAtual = null;
        NativeSql sql = null;
        ResultSet rs = null;
        
        try {
            sql = new NativeSql(jdbc);
            
            sql.appendSql("SELECT ");
            sql.appendSql("   DESCRAFAST, ");
            sql.appendSql("   CODAFAST ");
            sql.appendSql(" FROM ");
            sql.appendSql("  TFPAFA ");
            sql.appendSql(" WHERE ");
            sql.appendSql("  TIPTAB = :TIPO ");
            if("R".equals(tipo))
            	sql.appendSql("AND CODAFAST IN('6','7') ");
            else if("F".equals(tipo))
            	sql.appendSql("AND CODAFAST IN('59','390','39') ");
            else if("C".equals(tipo))
            	sql.appendSql("AND CODAFAST IN('73','72') ");
            // ORDER BY 1 sorts on the first selected column, which is DESCRAFAST, so the list
            // comes back in description order.
            sql.appendSql(" ORDER BY 1");
            
            sql.setNamedParameter("TIPO", tipo);
                        
            rs = sql.executeQuery();
            
            while (rs.next()) {
                objetoAtual = new JsonObject();
                objetoAtual.addProperty("data", rs.getString("CODAFAST"));
                objetoAtual.addProperty("value", rs.getString("CODAFAST") + " - " + rs.getString("DESCRAFAST"));
                
                res.add(objetoAtual);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            NativeSql.releaseResources(sql);
            
            sql = null;
            
            try {
                rs.close();
                rs = null;
            } catch (Exception e) {
                rs = null;
            }
        }
        
        return res;
    }
}

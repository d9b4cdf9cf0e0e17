package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.CalculoHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import javax.ejb.SessionBean;

public class CalculoFolhaSPBean extends BaseSPBean implements SessionBean {

    /**
     * Builds one map per row of the averages query for a single employee and reference date. Money
     * and index columns stay BigDecimal, while SALBASEMEDIA, TOTAL and MEDIA become Double, which
     * reads 0.0 for a SQL NULL.
     */
    private ArrayList<Map<String, Object>> consultaMediasRelatorio(
            BigDecimal codEmp,
            BigDecimal codFunc,
            Timestamp dtRef,
            String tipFolha)
            throws Exception {
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>(50);
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(BibliotecaFolha.loadStringFromResource(BibliotecaFolha.class, "sql/queNewMed.sql"));
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", dtRef);

            String tipoMedias = "";
            String tipoOrigem = "";
            // Type "N" binds TIPOMEDIAS to "900"; every other handled type binds "999". Types "1"
            // and "2" share the vacation branch with "F", so all three produce the same lists.
            if ("N".equals(tipFolha)) {
                tipoMedias = tipoMedias.concat("'900'");

                sql.setNamedParameter("TIPOMEDIAS", "900");
                tipoOrigem = tipoOrigem.concat("'N'");
            } else if ("F".equals(tipFolha) || "1".equals(tipFolha) || "2".equals(tipFolha)) {
                tipoMedias = tipoMedias.concat("'D'");
                tipoMedias = tipoMedias.concat(", 'F'");
                tipoMedias = tipoMedias.concat(", 'FV'");
                tipoMedias = tipoMedias.concat(", 'FV1'");
                tipoMedias = tipoMedias.concat(", 'FV2'");
                tipoMedias = tipoMedias.concat(", 'FP'");
                tipoOrigem = tipoOrigem.concat("'D', 'F', 'FV', 'FV1', 'FV2', 'FP'");
                sql.setNamedParameter("TIPOMEDIAS", "999");
            } else if ("D".equals(tipFolha)) {
                tipoMedias = tipoMedias.concat("'D'");

                tipoOrigem = tipoOrigem.concat("'D'");
                sql.setNamedParameter("TIPOMEDIAS", "999");
            } else if ("R".equals(tipFolha)) {
                tipoOrigem = tipoOrigem.concat("'R'");

                // Rescission origin takes only 'R', while the media list covers every sheet type,
                // including 'N'.
                tipoMedias = tipoMedias.concat("'R', 'F', 'D', 'FV', 'FV1', 'FV2', 'FP', 'N'");
                sql.setNamedParameter("TIPOMEDIAS", "999");
            }
            // These markers are replaced by raw SQL text, not bound values, so tipoMedias and
            // tipoOrigem must stay literal quoted lists. For a sheet type outside N, F, 1, 2, D
            // and R both stay empty and TIPOMEDIAS is never bound, so the query text depends on
            // how the resource handles that case.
            sql.replaceSQLComment("TIPOMEDIAS", tipoMedias);
            sql.replaceSQLComment("TIPOORIGEM", tipoOrigem);

            rs = sql.executeQuery();
            while (rs.next()) {
                HashMap<String, Object> aux = new HashMap<String, Object>();
                aux.put("CODEMP", rs.getBigDecimal("CODEMP"));
                aux.put("CODFUNC", rs.getBigDecimal("CODFUNC"));
                aux.put("REFERENCIA", rs.getTimestamp("REFERENCIA"));
                aux.put("CODEVENTO", rs.getBigDecimal("CODEVENTO"));

                // Only a rescission ("R") sheet keeps each row's own ORIGEM column; every other
                // type stores the same quoted list built above, e.g. "'D', 'F', 'FV', 'FV1',
                // 'FV2', 'FP'" for a vacation sheet, so ORIGEM does not tell rows apart there.
                aux.put("ORIGEM", (("R".equals(tipFolha)) ? rs.getString("ORIGEM") : tipoMedias));
                aux.put("TIPOMEDIA", rs.getString("TIPOMEDIA"));
                aux.put("SALBASEMEDIA", Double.valueOf(rs.getDouble("SALBASEMEDIA")));

                aux.put("VLR01", rs.getBigDecimal("VLR01"));
                aux.put("VLR02", rs.getBigDecimal("VLR02"));
                aux.put("VLR03", rs.getBigDecimal("VLR03"));
                aux.put("VLR04", rs.getBigDecimal("VLR04"));
                aux.put("VLR05", rs.getBigDecimal("VLR05"));
                aux.put("VLR06", rs.getBigDecimal("VLR06"));
                aux.put("VLR07", rs.getBigDecimal("VLR07"));
                aux.put("VLR08", rs.getBigDecimal("VLR08"));
                aux.put("VLR09", rs.getBigDecimal("VLR09"));
                aux.put("VLR10", rs.getBigDecimal("VLR10"));
                aux.put("VLR11", rs.getBigDecimal("VLR11"));
                aux.put("VLR12", rs.getBigDecimal("VLR12"));

                aux.put("MESANO01", rs.getString("MESANO01"));
                aux.put("MESANO02", rs.getString("MESANO02"));
                aux.put("MESANO03", rs.getString("MESANO03"));
                aux.put("MESANO04", rs.getString("MESANO04"));
                aux.put("MESANO05", rs.getString("MESANO05"));
                aux.put("MESANO06", rs.getString("MESANO06"));
                aux.put("MESANO07", rs.getString("MESANO07"));
                aux.put("MESANO08", rs.getString("MESANO08"));
                aux.put("MESANO09", rs.getString("MESANO09"));
                aux.put("MESANO10", rs.getString("MESANO10"));
                aux.put("MESANO11", rs.getString("MESANO11"));
                aux.put("MESANO12", rs.getString("MESANO12"));

                aux.put("IND01", rs.getBigDecimal("IND01"));
                aux.put("IND02", rs.getBigDecimal("IND02"));
                aux.put("IND03", rs.getBigDecimal("IND03"));
                aux.put("IND04", rs.getBigDecimal("IND04"));
                aux.put("IND05", rs.getBigDecimal("IND05"));
                aux.put("IND06", rs.getBigDecimal("IND06"));
                aux.put("IND07", rs.getBigDecimal("IND07"));
                aux.put("IND08", rs.getBigDecimal("IND08"));
                aux.put("IND09", rs.getBigDecimal("IND09"));
                aux.put("IND10", rs.getBigDecimal("IND10"));
                aux.put("IND11", rs.getBigDecimal("IND11"));
                aux.put("IND12", rs.getBigDecimal("IND12"));

                aux.put("TOTAL", Double.valueOf(rs.getDouble("TOTAL")));
                aux.put("MEDIA", Double.valueOf(rs.getDouble("MEDIA")));
                aux.put("REFLEXIVOS", rs.getString("REFLEXIVOS"));

                aux.put("DTINIAQUISITIVO", rs.getTimestamp("DTINIAQUISITIVO"));
                aux.put("DTFIMAQUISITIVO", rs.getTimestamp("DTFIMAQUISITIVO"));

                aux.put("DESCREVENTO", rs.getString("DESCREVENTO"));
                aux.put("MESPARTICIPA", rs.getString("MESPARTICIPA"));
                aux.put("IGPM", rs.getString("IGPM"));
                aux.put("INPC", rs.getString("INPC"));
                aux.put("EHMEDIAESPECIAL", rs.getString("EHMEDIAESPECIAL"));
                aux.put("MESFERIAS", rs.getString("MESFERIAS"));

                result.add(aux);
            }

            return result;
        } catch (Exception e) {
            // Any failure, including a malformed resource or a missing column, is replaced by one
            // registered error with code PES_E00742; the original exception is not attached.
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00742", new Exception("Falha ao montar relatório de médias"));
        } finally {
            // Cleanup order matters: the result set is closed before the statement's resources,
            // then the JDBC session, then the Jape session that was opened first.
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * Lists other payroll sheets of the same employee: any other type at the same reference, plus,
     * when tipFolha is 'R', every 'C' sheet at any reference, and the reverse when it is 'C'.
     * UNION removes duplicate rows. The caller owns jdbc; only the statement and result set are
     * released here.
     */
    private JsonArray getOutrasFolhas(
            JdbcWrapper jdbc,
            BigDecimal codEmp,
            BigDecimal codFunc,
            String tipFolha,
            Timestamp dtRef)
            throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODFUNC, CODEMP, TIPFOLHA, REFERENCIA FROM TFPBAS WHERE ");
            // NOT LIKE with a bound value acts as "not equal" unless tipFolha carries '%' or '_'
            // wildcards.
            sql.appendSql("(TIPFOLHA NOT LIKE :TIPFOLHA AND REFERENCIA=:REFERENCIA AND ");
            sql.appendSql("CODEMP=:CODEMP AND CODFUNC=:CODFUNC) ");

            sql.appendSql("UNION ");

            sql.appendSql("SELECT CODFUNC, CODEMP, TIPFOLHA, REFERENCIA FROM TFPBAS WHERE ");
            sql.appendSql("TIPFOLHA = 'C' AND ");
            sql.appendSql("CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND :TIPFOLHA = 'R' ");

            sql.appendSql("UNION ");

            sql.appendSql("SELECT CODFUNC, CODEMP, TIPFOLHA, REFERENCIA FROM TFPBAS WHERE ");
            sql.appendSql("TIPFOLHA = 'R' AND ");
            sql.appendSql("CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND :TIPFOLHA = 'C'");

            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("REFERENCIA", dtRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            JsonArray result = new JsonArray();
            for (res = sql.executeQuery(); res.next(); ) {
                JsonObject object = new JsonObject();
                object.addProperty("TIPFOLHA", res.getString("TIPFOLHA"));
                // A null REFERENCIA would make format throw here.
                object.addProperty("REFERENCIA", sdf.format(res.getTimestamp("REFERENCIA")));
                result.add(object);
            }
            return result;
        } catch (Exception e) {
            throw e;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * When no employees are sent, or the list is empty, every employee with a rescission ("R")
     * calculation at the reference is checked instead.
     */
    public void existeReqRescisao(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
            JsonArray funcs = JsonUtils.getJsonArray(requestBody, "funcs");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
            if (funcs == null || funcs.size() == 0) {
                funcs = CalculoHelper.getFuncionariosCalculoRef(jdbc, codEmp, "R", referencia);
            }
            result.addProperty("existe", Boolean.valueOf(CalculoHelper.existeReqRescisao(jdbc, codEmp, funcs)));
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao verificar existência de requisição de rescisão: ", e);
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Returns the LOGICO flag of parameter FPCALAUTONOMOS. When that row is missing, the success
     * object carries no "status" property.
     */
    public void getStatusCalculoAutonomo(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT LOGICO FROM TSIPAR WHERE CHAVE = 'FPCALAUTONOMOS'";
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            rs = sql.executeQuery();
            result = FolhaReturnObject.createSuccessReturnObject();
            if (rs.next()) {
                result.addProperty("status", rs.getString("LOGICO"));
            }

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao verificar status do parâmetro FPCALAUTONOMOS: ", e);
            return;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    public void getSequenciasRPA(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            sql = new NativeSql(jdbc);
            // DISTINCT with ascending order yields each SEQFOLHA once, smallest first.
            sql.appendSql("SELECT DISTINCT(SEQFOLHA) AS SEQUENCIA FROM TFPBSU\r\n");
            sql.appendSql("WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA\r\n");
            sql.appendSql("ORDER BY SEQFOLHA ASC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", referencia);
            rs = sql.executeQuery();
            JsonArray sequencias = new JsonArray();

            // The first entry is always the "Novo" option with data -1, placed ahead of existing
            // sequences, so the list is never empty even with no rows.
            JsonObject novo = new JsonObject();
            novo.addProperty("data", -1);
            novo.addProperty("value", "Novo");
            sequencias.add(novo);

            while (rs.next()) {
                JsonObject sequencia = new JsonObject();
                sequencia.addProperty("data", rs.getBigDecimal("SEQUENCIA"));
                sequencia.addProperty("value", rs.getBigDecimal("SEQUENCIA"));
                sequencias.add(sequencia);
            }
            result = FolhaReturnObject.createSuccessReturnObject();
            result.add("sequencias", sequencias);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao buscar sequências", e);
            return;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }

    /**
     * Lists the manual movements (TIPMOV 'M') of an autonomous worker at the reference, limited to
     * the event identifications below. Movements already matched by a calculated RPA are left out.
     */
    public void getHonorariosAutonomo(ServiceContext ctx) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;
        ResultSet rs = null;
        StringBuilder builder = new StringBuilder();
        builder.append("SELECT MOV.*, EVE.DESCREVENTO FROM TFPMOV MOV, TFPEVE EVE");
        builder.append(" WHERE MOV.CODFUNC = :CODFUNC");
        builder.append(" AND MOV.CODEMP = :CODEMP");
        builder.append(" AND MOV.TIPMOV = 'M'");
        builder.append(" AND MOV.REFERENCIA = :REFERENCIA");
        builder.append(" AND EVE.CODEVENTO = MOV.CODEVENTO");
        builder.append(" AND EVE.IDENTIFICACAO IN (119, 178, 193,194,195,196,197,198)");

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonObject requestBody = ctx.getJsonRequestBody();
            BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC");
            BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            BigDecimal sequencia = null;

            // A SEQUENCIA key that is present and not JSON null narrows the query. This test is
            // repeated at the bind step so that the placeholder and its value are added together.
            if (requestBody.has("SEQUENCIA") && !requestBody.get("SEQUENCIA").isJsonNull()) {
                builder.append(" AND MOV.SEQUENCIA = :SEQUENCIA");
                sequencia = JsonUtils.getBigDecimal(requestBody, "SEQUENCIA");
            }

            // ORDER BY has to be appended after the optional filter so that the SQL stays valid.
            builder.append(" ORDER BY MOV.CODEVENTO");

            sql = new NativeSql(jdbc);
            sql.appendSql(builder.toString());
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", referencia);
            if (requestBody.has("SEQUENCIA") && !requestBody.get("SEQUENCIA").isJsonNull())
                sql.setNamedParameter("SEQUENCIA", sequencia);
            rs = sql.executeQuery();
            JsonArray honorarios = new JsonArray();

            while (rs.next()) {
                JsonObject honorario = new JsonObject();
                honorario.addProperty("CODEVENTO", rs.getBigDecimal("CODEVENTO"));
                honorario.addProperty("DESCREVENTO", rs.getString("DESCREVENTO"));
                // REFERENCIA comes from the request, not from the row, so every item shows the
                // same date.
                honorario.addProperty("REFERENCIA", TimeUtils.formataDDMMYYYY(referencia));
                honorario.addProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
                honorario.addProperty("VALOR", rs.getBigDecimal("VLRMOV"));
                honorario.addProperty("INDICE", rs.getBigDecimal("INDICE"));
                honorario.addProperty("OBS", rs.getString("OBS"));
                honorario.addProperty("UNIDADE", rs.getString("UNIDADE"));
                honorario.addProperty("TIPEVENTO", rs.getString("TIPEVENTO"));
                boolean booEventoJaCalculadoRPA = false;
                // The check runs once per row on the same connection, so the number of queries
                // grows with the number of movements.
                booEventoJaCalculadoRPA = movimentoJaCalculadoNaRPA(codFunc, honorario, referencia, codEmp, jdbc);
                if (!booEventoJaCalculadoRPA) {
                    honorarios.add(honorario);
                }
            }

            result = FolhaReturnObject.createSuccessReturnObject();
            result.add("honorarios", honorarios);

        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Falha ao verificar existência de honorários cadastrados: ", e);
            return;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
            ctx.setJsonResponse(result);
        }
    }


    /**
     * Returns true when a TFPBSU row has the same employee, company and reference, a SEQFOLHA
     * equal to the movement's SEQUENCIA, and a SALBRUTO equal to its value. Matching is by amount,
     * so two movements of equal value in one sequence both count as already calculated. With a
     * null sequence or value, the equality tests match no row in SQL.
     */
    public boolean movimentoJaCalculadoNaRPA(BigDecimal codFunc, JsonObject honorario, Timestamp ref, BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
        boolean result = false;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPBSU WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND SEQFOLHA = :SEQFOLHA AND SALBRUTO = :SALBRUTO");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", ref);
            sql.setNamedParameter("SEQFOLHA", JsonUtils.getBigDecimal(honorario, "SEQUENCIA"));
            sql.setNamedParameter("SALBRUTO", JsonUtils.getBigDecimal(honorario, "VALOR"));
            rs = sql.executeQuery();
            if (rs.next()) {
                result = true;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }



}

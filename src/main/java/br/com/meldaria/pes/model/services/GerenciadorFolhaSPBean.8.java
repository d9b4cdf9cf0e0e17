package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.avisos.FolhaErrosAvisos;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaDomain;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaSuplementar;
import br.com.meldaria.pes.model.folha.domain.BaseFolhaTeste;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.interfaces.BaseFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;

import javax.ejb.SessionBean;

public class GerenciadorFolhaSPBean extends BaseSPBean implements SessionBean {
    /**
     * The map is never filled in this class, so while it stays empty every lookup returns null and
     * getTodosCargosFolha binds a null TIPFOLHA.
     */
    private static HashMap<String, String> mapTipoFolhas = new HashMap<>();

    public void getTodosCargosFolha(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject cargos = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray result = new JsonArray();
            String tipoFolha = mapTipoFolhas.get(JsonUtils.getString(requestBody, "tipoFolha"));
            java.sql.Timestamp date = JsonUtils.getTimestamp(requestBody, "dataRef");
            boolean query = Boolean.parseBoolean(JsonUtils.getString(requestBody, "query"));
            // The "query" flag picks the table name, and the name is joined straight into the SQL
            // text. Only these two literal values can reach the statement.
            String tabela = query ? "TFPBASTESTE" : "TFPBAS"; 
            sql = new NativeSql(jdbc);
            sql.appendSql(
            	"SELECT\r\n" +
            	"\tDISTINCT(CAR.DESCRCARGO)\r\n" +
            	"FROM\r\n" +
            	tabela + " RESUMO\r\n" +
            	"INNER JOIN TFPFUN FUNC ON RESUMO.CODFUNC = FUNC.CODFUNC AND RESUMO.CODEMP = FUNC.CODEMP\r\n" +
            	"INNER JOIN TFPCAR CAR ON FUNC.CODCARGO = CAR.CODCARGO\r\n" +
            	"WHERE\r\n" +
            	"\tRESUMO.CODEMP = :CODEMP AND\r\n" +
            	"    RESUMO.TIPFOLHA = :TIPFOLHA AND\r\n" +
            	"    RESUMO.REFERENCIA = :REFERENCIA"
            );
            sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(requestBody, "codEmp"));
            sql.setNamedParameter("TIPFOLHA", tipoFolha);
            sql.setNamedParameter("REFERENCIA", date);
            // ORDER BY is appended after the parameters are bound. This works because binding is
            // by name, so the SQL text can still grow.
            sql.appendSql(" ORDER BY CAR.DESCRCARGO");
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("cargo", res.getString("DESCRCARGO"));
                result.add(resultJson);
            }
            cargos = FolhaReturnObject.createSuccessReturnObject("cargos", result);
        } catch (Exception e) {
            cargos = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os cargos.", e);
            if (this.context != null) {
                context.setRollbackOnly();
            }
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            // The response is set in finally, so the caller always gets either the success object
            // or the error object.
            ctx.setJsonResponse(cargos);
            JapeSession.close(hnd);
        }
    }

    public void getAvisosAgrupados(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject avisos = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            JsonObject requestBody = ctx.getJsonRequestBody();
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            String teste = JsonUtils.getString(requestBody, "tabelateste");
            // The parameter value is cast to Boolean before the comparison, so a value of any
            // other type throws a ClassCastException, which the catch block below handles.
            String parametroTeste = (Boolean) FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE ? "S" : "N";
			BigDecimal codDepto = null;
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}
            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queAvisosAgrupados.sql");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            // The TABELATESTE and DEPARTAMENTO filters are put in by replacing marked comments in
            // the external SQL file. Their parameters are bound only when the matching comment is
            // replaced.
            if ("S".equals(parametroTeste)) {
                sql.replaceSQLComment("TABELATESTE", " AND LFOL.TABELATESTE = :TESTE ");
                sql.setNamedParameter("TESTE", teste);
            }
			if (codDepto != null){
				// The subquery reuses :CODEMP, which is already bound above, so the department
				// filter is limited to the same company.
				sql.replaceSQLComment("DEPARTAMENTO", " AND LFOL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
				sql.setNamedParameter("CODDEP", codDepto);
			}
            res = sql.executeQuery();
            FolhaErrosAvisos fea = new FolhaErrosAvisos();
            while (res.next()) {
                int codErro = res.getInt("CODERRO");
                int tipErro = res.getInt("TIPERRO");
                // A TIPERRO of 2 takes the per-worker message and any other value takes the
                // generic one. A null column reads as 0 through getInt, so it also gets the
                // generic message.
                String mensagem = tipErro == 2 ? fea.getAvisoIndividual(codErro) : fea.getAvisoGenerico(codErro);
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("quantidade", res.getInt("QUANTIDADE"));
                resultJson.addProperty("arquivados", res.getInt("ARQUIVADOS"));
                resultJson.addProperty("coderro", codErro);
                resultJson.addProperty("tiperro", tipErro);
                resultJson.addProperty("mensagem", mensagem);
                resultJson.addProperty("codEmp", codEmp);
                resultJson.addProperty("tipFolha", tipFolha);
                // A missing dataRef makes format throw, and the whole call then answers with the
                // error object.
                resultJson.addProperty("dataRef", sdf.format(dataRef));
                result.add(resultJson);
            }
            avisos = FolhaReturnObject.createSuccessReturnObject("avisos", result);
        } catch (Exception e) {
            avisos = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os avisos.", e);
            if (this.context != null) {
                context.setRollbackOnly();
            }
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
            ctx.setJsonResponse(avisos);
            JapeSession.close(hnd);
        }
    }

    public void getAvisosEspecificos(ServiceContext ctx) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject avisos = new JsonObject();
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            JsonObject requestBody = ctx.getJsonRequestBody();
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
            String tipFolha = JsonUtils.getString(requestBody, "tipFolha");
            String codErro = JsonUtils.getString(requestBody, "codErro");
            String tipErro = JsonUtils.getString(requestBody, "tipErro");
			BigDecimal codDepto = null;
			// has() is already false for an absent key, so the null check here does not catch a
			// JSON null. A JSON null value fails getAsBigDecimal and ends in the error response.
			if (requestBody.has("CODDEP") && requestBody.get("CODDEP") != null) {
				codDepto = requestBody.get("CODDEP").getAsBigDecimal();
			}
            JsonArray result = new JsonArray();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("LFOL.DTHR,");
            sql.appendSql("LFOL.REFERENCIA,");
            sql.appendSql("LFOL.TIPFOLHA,");
            sql.appendSql("LFOL.CODEMP,");
            sql.appendSql("LFOL.CODFUNC,");
            sql.appendSql("LFOL.PROBLEMA,");
            sql.appendSql("LFOL.CODERRO,");
            sql.appendSql("LFOL.TIPERRO,");
            sql.appendSql("LFOL.STRACE,");
            sql.appendSql("LFOL.DISMISS,");
            sql.appendSql("LFOL.CODANA,");
            sql.appendSql("LFOL.CODUSUDISMISS,");
            sql.appendSql("FUN.NOMEFUNC ");
            sql.appendSql("FROM LOGFOLHA LFOL ");
            sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODFUNC = LFOL.CODFUNC AND FUN.CODEMP = LFOL.CODEMP ");
            sql.appendSql("WHERE LFOL.CODEMP = :CODEMP AND LFOL.REFERENCIA = :REFERENCIA AND LFOL.TIPFOLHA = :TIPFOLHA AND LFOL.TIPERRO = :TIPERRO AND LFOL.CODERRO = :CODERRO");
			if (codDepto != null){
				sql.appendSql(" AND FUN.CODDEP = :CODDEP");
			}
			sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dataRef);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("CODERRO", codErro);
            sql.setNamedParameter("TIPERRO", tipErro);
			if (codDepto != null){
				sql.setNamedParameter("CODDEP", codDepto);
			}
            res = sql.executeQuery();
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            while (res.next()) {
                BigDecimal codUsuDismiss = res.getBigDecimal("CODUSUDISMISS");
                // This runs one extra query per result row to look up the dismissing user's name.
                // A null user code returns "Desconhecido" without a query, and a code with no
                // matching user gives null.
                String nomeUsuDismiss = getNomeUsuDismiss(codUsuDismiss, jdbc);
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("codEmp", res.getString("CODEMP"));
                resultJson.addProperty("codFunc", res.getString("CODFUNC"));
                resultJson.addProperty("tipFolha", res.getString("TIPFOLHA"));
                resultJson.addProperty("dataRef", formatter.format(res.getTimestamp("REFERENCIA")));
                resultJson.addProperty("problema", res.getString("PROBLEMA"));
                resultJson.addProperty("coderro", res.getString("CODERRO"));
                resultJson.addProperty("tiperro", res.getString("TIPERRO"));
                resultJson.addProperty("strace", res.getString("STRACE"));
                resultJson.addProperty("dismiss", res.getString("DISMISS"));
                resultJson.addProperty("codana", res.getString("CODANA"));
                resultJson.addProperty("nomeUsuDismiss", nomeUsuDismiss);
                resultJson.addProperty("dtHr", formatter.format(res.getTimestamp("DTHR")));
                resultJson.addProperty("nomeFunc", res.getString("NOMEFUNC"));
                result.add(resultJson);
            }
            avisos = FolhaReturnObject.createSuccessReturnObject("avisos", result);
        } catch (Exception e) {
            avisos = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os avisos.", e);
            if (this.context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(avisos);
            DBUtils.closeConnections(res, sql, jdbc, hnd);
        }
    }

    public void changeDismissAvisosSelecionados(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonArray resultArray = new JsonArray();
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray avisos = requestBody.getAsJsonArray("avisos");
            String dismiss = JsonUtils.getString(requestBody, "dismiss");
            String teste = JsonUtils.getString(requestBody, "tabelateste");
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE LOGFOLHA SET DISMISS=:DISMISS, CODUSUDISMISS=:USU, DTHR=:DTHR WHERE ");
            sql.appendSql("CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND TIPFOLHA=:TIPFOLHA AND REFERENCIA=:REFERENCIA AND ");
            sql.appendSql("CODERRO=:CODERRO AND TIPERRO=:TIPERRO");
            // One prepared UPDATE is reused across the loop. DTHR, USU and DISMISS are bound once,
            // and only the key columns are rebound for each item.
            sql.setReuseStatements(true);
            sql.setNamedParameter("DTHR", TimeUtils.getNow());
            sql.setNamedParameter("USU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DISMISS", dismiss);
            // Each item is updated and its status recalculated in turn, in the same session, so
            // the status query sees the dismiss just written. An empty array gives an empty
            // results list, and a missing "avisos" key throws.
            for (int i = 0; i < avisos.size(); i++) {
                JsonObject aviso = (JsonObject) avisos.get(i);
                BigDecimal codFunc = JsonUtils.getBigDecimal(aviso, "codFunc");
                BigDecimal codEmp = JsonUtils.getBigDecimal(aviso, "codEmp");
                Timestamp dataRef = JsonUtils.getTimestamp(aviso, "dataRef");
                String tipFolha = JsonUtils.getString(aviso, "tipFolha");
                String codErro = JsonUtils.getString(aviso, "coderro");
                String tipErro = JsonUtils.getString(aviso, "tiperro");
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);
                sql.setNamedParameter("TIPFOLHA", tipFolha);
                sql.setNamedParameter("REFERENCIA", dataRef);
                sql.setNamedParameter("CODERRO", codErro);
                sql.setNamedParameter("TIPERRO", tipErro);
                sql.executeUpdate();
                // A null status means either that nothing is pending or that the recalculation
                // failed. The response cannot tell these two cases apart.
                BigDecimal status = verificaStatusFuncionario(jdbc, codEmp, codFunc, dataRef, tipFolha, teste);
                JsonObject obj = new JsonObject();
                obj.addProperty("codFunc", codFunc);
                obj.addProperty("status", status);
                resultArray.add(obj);
            }
            result = FolhaReturnObject.createSuccessReturnObject("results", resultArray);
        } catch (Exception e) {
            // The error text says "carregar" even though this path updates rows. Any failure marks
            // the transaction for rollback, so updates already made earlier in the loop are undone
            // with it.
            result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os avisos.", e);
            if (this.context != null) {
                context.setRollbackOnly();
            }
        } finally {
            ctx.setJsonResponse(result);
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private String getNomeUsuDismiss(BigDecimal codUsuDismiss, JdbcWrapper jdbc) {
        if (codUsuDismiss == null) {
            return "Desconhecido";
        }
        String nomeUsuDismiss = null;
        String query = "SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :CODUSU";
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODUSU", codUsuDismiss);
            rs = sql.executeQuery();
            if (rs.next()) {
                nomeUsuDismiss = rs.getString("NOMEUSU");
                // A user row with a null name gives an empty string, while a missing row gives
                // null.
                nomeUsuDismiss = nomeUsuDismiss != null ? nomeUsuDismiss : "";
            }
        } catch (Exception e) {
            // Errors in the name lookup are only printed, so one bad lookup leaves that row's name
            // null and does not fail the list.
            e.printStackTrace();
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return nomeUsuDismiss;
    }

    /**
     * Recomputes a worker's warning status for one sheet after a dismiss change and writes it back
     * to the matching base rows. Returns 4 when at least one type 2 or 3 warning for that worker,
     * company, reference and sheet type is still not dismissed, and null otherwise. Null is also
     * returned when no type 2 or 3 row exists at all, or when any step fails, because the catch
     * swallows the exception.
     */
    private BigDecimal verificaStatusFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dataRef, String tipFolha, String teste) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal statusRes = BigDecimal.ZERO;
        // This is a reference comparison with Boolean.TRUE, so it holds only when the parameter
        // lookup returns that exact cached instance.
        boolean testeParametro = FolhaUtils.getParameterByKey("FPTABELASTESTE") == Boolean.TRUE;
        BaseFolha base = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            // The CASE is evaluated once per LOGFOLHA row matching the outer WHERE, so every row
            // gives the same value and only the first is read. If the worker has no type 2 or 3
            // rows, no row comes back, statusRes stays zero and no base is touched.
            sql.appendSql("CASE WHEN EXISTS (SELECT 1 FROM LOGFOLHA WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND TIPERRO IN (2,3) AND DISMISS = 'N') ");
            sql.appendSql("THEN 4 ");
            sql.appendSql("ELSE 0 END AS STATUS ");
            sql.appendSql("FROM LOGFOLHA ");
            sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA = :REFERENCIA AND TIPFOLHA = :TIPFOLHA AND TIPERRO IN (2,3)");
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("TIPFOLHA", tipFolha);
            sql.setNamedParameter("REFERENCIA", dataRef);
            res = sql.executeQuery();

            if (res.next()) {
                statusRes = res.getBigDecimal("STATUS");
                // Se 'TIPFOLHA' for 'S', 'M', 'T' ou 'I', atualiza todas as bases suplementares relacionadas
                if ("SMTI".contains(tipFolha)) {
                    String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND TIPFOLHA=:TIPFOLHA";
                    HashMap<String, Object> params = new HashMap<>();
                    params.put("CODEMP", codEmp);
                    params.put("CODFUNC", codFunc);
                    params.put("REFERENCIA", dataRef);
                    // The lookup uses the fixed type "N", not the incoming tipFolha, so the status
                    // is written to every supplementary sequence stored under type N for that
                    // worker. For example, two SEQFOLHA rows under N for the same reference both
                    // receive status 4.
                    params.put("TIPFOLHA", "N");
                    List<BaseFolhaSuplementar> bases = BaseFolhaSuplementar.findByCriteria(jdbc, where, params);
                    for (BaseFolhaSuplementar folha : bases) {
                        // Each row is fetched again by its full key, including SEQFOLHA, before
                        // the update, so saveOrUpdate works on the record loaded by primary key.
                        base = BaseFolhaSuplementar.findByPK(jdbc, folha.getREFERENCIA(), folha.getCODEMP(), folha.getCODFUNC(), folha.getTIPFOLHA(), folha.getSEQFOLHA());
                        // Zero is stored as null, so a base with no pending warning holds an empty
                        // STATUS instead of 0.
                        base.setSTATUS(statusRes.compareTo(BigDecimal.ZERO) == 0 ? null : statusRes);
                        base.saveOrUpdate(jdbc);
                    }
                } else {
                    // The test table is used only when the FPTABELASTESTE parameter is on and the
                    // caller did not send "N". A null or absent tabelateste therefore also selects
                    // the test table while the parameter is on.
                    if (testeParametro && !"N".equals(teste)) {
                        base = BaseFolhaTeste.findByPK(jdbc, tipFolha, dataRef, codEmp, codFunc);
                    } else {
                        // The two findByPK calls take their key arguments in different orders, so
                        // keep each order matched to its own class.
                        base = BaseFolhaDomain.findByPK(jdbc, dataRef, codEmp, codFunc, tipFolha);
                    }
                    base.setSTATUS(statusRes.compareTo(BigDecimal.ZERO) == 0 ? null : statusRes);
                    base.saveOrUpdate(jdbc);
                }
            }

        } catch (Exception e) {
            return null;
        } finally {
            DBUtils.closeConnections(res, sql);
        }
        return statusRes.compareTo(BigDecimal.ZERO) == 0 ? null : statusRes;
    }

}

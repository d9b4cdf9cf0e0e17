package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.DP.DPManager;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class RequestHelper {

    private final JdbcWrapper jdbc;

    private static class RequestDeleteData {
        BigDecimal id = null;
        BigDecimal orgId = null;
        BigDecimal codEmp = null;
        BigDecimal codFunc = null;
        ProcessoManager.RequestType type = null;

        public RequestDeleteData(BigDecimal id, BigDecimal orgId, BigDecimal codEmp, BigDecimal codFunc, ProcessoManager.RequestType type) {
            this.id = id;
            this.orgId = orgId;
            this.codEmp = codEmp;
            this.codFunc = codFunc;
            this.type = type;
        }
    }


    /**
     * Returns the atestados linked to the absence that the request points to through ORIGEMID.
     * Rows without a matching company, employee or state are dropped by the inner joins.
     */
    private JsonObject getAtestadoData(BigDecimal reqId) throws Exception {

        JsonObject data = new JsonObject();

        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT ATT.*, EMP.NOMEFANTASIA, FUN.NOMEFUNC, UFS.CODUF");
            sql.appendSql(" FROM TFPREQATT ATT");
            sql.appendSql(" INNER JOIN TFPREQAFAS AFAS ON ATT.NUREQAFAS = AFAS.ID");
            sql.appendSql(" INNER JOIN TSIEMP EMP ON ATT.CODEMP = EMP.CODEMP");
            sql.appendSql(" INNER JOIN TFPFUN FUN ON ATT.CODFUNC = FUN.CODFUNC AND ATT.CODEMP = FUN.CODEMP ");
            sql.appendSql(" INNER JOIN TSIUFS UFS ON UFS.UF = ATT.UFOC ");
            sql.appendSql(" INNER JOIN TFPREQ REQ ON AFAS.ID = REQ.ORIGEMID");
            sql.appendSql(" WHERE REQ.ID = :REQID");

            sql.setNamedParameter("REQID", reqId);
            res = sql.executeQuery();

            JsonArray atestados = new JsonArray();

            while (res.next()) {

                JsonObject atestado = new JsonObject();
                atestado.addProperty("ID", res.getBigDecimal("ID"));
                atestado.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                atestado.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
                atestado.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                atestado.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                atestado.addProperty("IDEOC", res.getBigDecimal("IDEOC"));
                atestado.addProperty("CODCID", res.getString("CODCID"));
                atestado.addProperty("DIASAFASTAMENTO", res.getBigDecimal("DIASAFASTAMENTO"));
                atestado.addProperty("EMITENTE", res.getString("EMITENTE"));
                atestado.addProperty("NROC", res.getString("NROC"));
                atestado.addProperty("UFOC", res.getString("UFOC"));
                atestado.addProperty("CODUF", res.getBigDecimal("CODUF"));
                atestado.addProperty("ESPECIALIDADE", res.getString("ESPECIALIDADE"));
                atestados.add(atestado);
            }

            data.add("atestados", atestados);

        } catch (Exception e) {
            e.printStackTrace();
            return data;
        } finally {
            closeStatements(sql, res);
        }

        return data;
    }

    /**
     * Lists the benefits whose exclusion the request originates, with description and event text;
     * the result key is "beneficios" even when the list is empty.
     */
    private JsonObject getExclusaoBeneficoReqData(BigDecimal reqId) throws Exception {

        JsonObject result = new JsonObject();

        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT XBEN.*, BEN.DESCRICAO, EVE.DESCREVENTO, REQ.ORIGEMID FROM TFPEXBEN XBEN ");
            sql.appendSql("INNER JOIN TFPBEN BEN ON XBEN.CODBEN=BEN.CODBEN ");
            sql.appendSql("INNER JOIN TFPEVE EVE ON BEN.CODEVENTO=EVE.CODEVENTO ");
            sql.appendSql("INNER JOIN TFPREQ REQ ON XBEN.ID=REQ.ORIGEMID ");
            sql.appendSql("WHERE REQ.ID=:ID ");

            sql.setNamedParameter("ID", reqId);

            JsonArray list = new JsonArray();

            res = sql.executeQuery();

            while (res.next()) {

                JsonObject json = new JsonObject();

                json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                json.addProperty("ORIGEMID", res.getBigDecimal("ORIGEMID"));
                json.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
                json.addProperty("DESCRICAO", AnalyticUtils.upperCaseFirsts(res.getString("DESCRICAO")));
                json.addProperty("DESCREVENTO", AnalyticUtils.upperCaseFirsts(res.getString("DESCREVENTO")));

                list.add(json);

            }

            result.add("beneficios", list);

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return result;
    }

    /**
     * Fails with PES_E01157 when the request does not exist; a request with a null ORIGEMID
     * returns null.
     */
    public BigDecimal getOrigemId(BigDecimal reqId) throws Exception {
        BigDecimal origemId = null;

        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT REQ.ORIGEMID FROM TFPREQ REQ WHERE REQ.ID = :ID");

            sql.setNamedParameter("ID", reqId);
            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01157",
                        new Exception("Requisição não encontrada"));
            }

            origemId = res.getBigDecimal("ORIGEMID");

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return origemId;
    }

    private String getLeader(BigDecimal reqID) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();

        NativeSql sql = null;
        ResultSet res = null;

        try {

            sql = new NativeSql(jdbc);

            // The first branch keeps linked users (VINCULO='S') that have company and employee set
            // and an active employee record (SITUACAO=1, VINCULO not 99); the second keeps linked
            // users with an open TFPVPJ row. UNION drops users found by both.
            sql.appendSql("SELECT RUS.CODUSU, (SELECT NOMEUSU FROM TSIUSU WHERE CODUSU=RUS.CODUSU) AS NOMEUSU\r\n");
            sql.appendSql("FROM TSIUSU USU\r\n");
            sql.appendSql("		INNER JOIN TFPREQ REQ ON REQ.CODFUNC=USU.CODFUNC AND REQ.CODEMP=USU.CODEMP\r\n");
            sql.appendSql("		INNER JOIN TCSRUS RUS ON RUS.CODUSUREL=USU.CODUSU\r\n");
            sql.appendSql("WHERE RUS.CODUSU IN (SELECT CODUSU FROM TSIUSU WHERE CODUSU=RUS.CODUSU AND CODEMP IS NOT NULL AND CODFUNC IS NOT NULL)\r\n");
            sql.appendSql("AND RUS.VINCULO='S'\r\n");
            sql.appendSql("AND REQ.ID=:ID\r\n");
            sql.appendSql("AND (SELECT COUNT(1) FROM TFPFUN FUN INNER JOIN TSIUSU USU ON USU.CODEMP=FUN.CODEMP AND USU.CODFUNC=FUN.CODFUNC\r\n");
            sql.appendSql("WHERE FUN.VINCULO <> 99 AND FUN.SITUACAO=1 AND USU.CODUSU=RUS.CODUSU) > 0 ");
            sql.appendSql("UNION\r\n");
            sql.appendSql("SELECT RUS.CODUSU, (SELECT NOMEUSU FROM TSIUSU WHERE CODUSU=RUS.CODUSU) AS NOMEUSU\r\n");
            sql.appendSql("FROM TSIUSU USU\r\n");
            sql.appendSql("	INNER JOIN TFPREQ REQ ON REQ.CODFUNC=USU.CODFUNC AND REQ.CODEMP=USU.CODEMP\r\n");
            sql.appendSql("	INNER JOIN TCSRUS RUS ON RUS.CODUSUREL=USU.CODUSU\r\n");
            sql.appendSql("WHERE RUS.CODUSU IN(SELECT CODUSU FROM TFPVPJ WHERE DTFIM IS NULL)\r\n");
            sql.appendSql("AND RUS.VINCULO = 'S'\r\n");
            sql.appendSql("AND REQ.ID=:ID");

            sql.setNamedParameter("ID", reqID);

            res = sql.executeQuery();

            ArrayList<String> lideres = new ArrayList<String>();

            while (res.next()) {
                // Whitespace in the user name becomes underscores so each mention is a single
                // token, e.g. "Ana Souza" gives "@Ana_Souza". A null NOMEUSU throws here.
                lideres.add("@" + res.getString("NOMEUSU").replaceAll("\\s", "_"));
            }

            if (lideres.size() > 0) {

                for (int i = 0; i < lideres.size(); i++) {
                    stringBuilder.append(lideres.get(i));

                    // Joins names as "a, b ou c": a comma before every name but the last two, " ou
                    // " before the last. With one name nothing is appended; with two the result is
                    // "a ou b".
                    if (i < (lideres.size() - 2))
                        stringBuilder.append(", ");
                    else if (i < (lideres.size() - 1))
                        stringBuilder.append(" ou ");

                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return stringBuilder.toString();
    }

    private String getLeadersName(List<BigDecimal> codLideres) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();

        NativeSql sql = null;
        ResultSet res = null;

        try {

            String cods = "";
            // Builds a comma list such as "3,7,12". An empty list leaves "IN ()", which the
            // database rejects.
            for (BigDecimal b : codLideres) {
                if (!cods.equals(""))
                    cods += ",";
                cods += b;
            }

            sql = new NativeSql(jdbc);

            // The codes are concatenated into the SQL text rather than bound as parameters.
            sql.appendSql("SELECT * FROM TSIUSU WHERE CODUSU IN (" + cods + ")");

            res = sql.executeQuery();

            ArrayList<String> lideres = new ArrayList<String>();

            while (res.next()) {
                lideres.add("@" + res.getString("NOMEUSU").replaceAll("\\s", "_"));
            }

            if (lideres.size() > 0) {

                for (int i = 0; i < lideres.size(); i++) {
                    stringBuilder.append(lideres.get(i));

                    // Same "a, b ou c" joining as getLeader.
                    if (i < (lideres.size() - 2))
                        stringBuilder.append(", ");
                    else if (i < (lideres.size() - 1))
                        stringBuilder.append(" ou ");
                }

            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return stringBuilder.toString();
    }

    /**
     * Loads one TFPREQ row into RequestData; a missing row raises PES_E01158.
     */
    private RequestData buildRequestType(BigDecimal reqId) throws Exception {

        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPREQ WHERE ID=:ID");
            sql.setNamedParameter("ID", reqId);

            res = sql.executeQuery();

            if (!res.next()) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01158",
                        new Exception("Requisição não encontrada"));
            }

            RequestData data = new RequestData();
            data.id = res.getBigDecimal("ID");
            data.codEmp = res.getBigDecimal("CODEMP");
            data.codFunc = res.getBigDecimal("CODFUNC");
            data.codOrig = res.getBigDecimal("ORIGEMID");
            data.codUsu = res.getBigDecimal("CODUSU");
            data.obs = res.getString("OBSERVACAO");
            // getInt turns a null STATUS into 0.
            data.status = res.getInt("STATUS");
            data.origType = ProcessoManager.RequestType.parse(res.getString("ORIGEMTIPO"));

            return data;

        } catch (Exception e) {
            throw e;
        } finally {
            closeStatements(sql, res);
        }

    }

    /**
     * A missing request parses an empty string; resources are released only when the query
     * succeeds.
     */
    private ProcessoManager.RequestType getRequestType(BigDecimal reqID) throws Exception {
        String reqType = "";

        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql("SELECT ORIGEMTIPO FROM TFPREQ WHERE ID=:ID");
        sql.setNamedParameter("ID", reqID);

        ResultSet res = sql.executeQuery();

        if (res.next()) {
            reqType = res.getString("ORIGEMTIPO");
        }

        res.close();
        NativeSql.releaseResources(sql);

        return ProcessoManager.RequestType.parse(reqType);
    }

    public BigDecimal getTimelineId(BigDecimal reqId) throws Exception {

        BigDecimal timelineId = null;

        NativeSql sql = new NativeSql(jdbc);

        // Matches PKS by prefix, so a request id of 1 also matches rows whose PKS starts with
        // "ID:12" or "ID:100"; the first row returned wins.
        sql.appendSql("SELECT ID FROM TFPDPT WHERE TIPO='R' AND PKS LIKE 'ID:" + reqId + "%'");

        ResultSet res = sql.executeQuery();

        // No TFPDPT row for this request: fixTFPDPT supplies the id and this branch leaves res and
        // sql open; only the found branch releases them.
        if (!res.next()) {
            timelineId = BigDecimal.valueOf(fixTFPDPT(reqId));
        } else {
            timelineId = res.getBigDecimal("ID");
            res.close();
            NativeSql.releaseResources(sql);
        }

        return timelineId;
    }

    /**
     * Updates the request status and touches the timeline row's DHALTER with the same timestamp so
     * both show one change time.
     */
    public void updateRequestStatus(int status, BigDecimal reqID, BigDecimal timelineID) throws Exception {

        Timestamp now = TimeUtils.getNow();

        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPREQ SET STATUS=:STATUS, DHALTER=:DHALTER");

            // Any status above 1 also sets PRIORIDADE to -1.
            if (status > 1) {
                sql.appendSql(", PRIORIDADE=:PRIORIDADE");
                sql.setNamedParameter("PRIORIDADE", BigDecimal.valueOf(-1));
            }

            sql.appendSql(" WHERE ID=:ID");

            sql.setNamedParameter("ID", reqID);
            sql.setNamedParameter("STATUS", status);
            sql.setNamedParameter("DHALTER", now);

            // The message says "rejeitar" only for status 3 and "confirmar" for every other
            // status.
            if (!sql.executeUpdate())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414",

                        new Exception("Erro ao " + (status == 3 ? "rejeitar" : "confirmar") + " requisição"));

            // The same statement object is reused, so buffer and parameters are cleared before the
            // second update.
            sql.resetSqlBuf();
            sql.cleanParameters();

            sql.appendSql("UPDATE TFPDPT SET DHALTER=:DHALTER WHERE ID=:ID");

            sql.setNamedParameter("DHALTER", now);
            sql.setNamedParameter("ID", timelineID);

            // A timeline id with no row fails with the same code, after TFPREQ has already been
            // updated.
            if (!sql.executeUpdate())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414",
                        new Exception("Erro ao " + (status == 3 ? "rejeitar" : "confirmar") + " requisição"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Same as the three-argument form without touching the timeline; DHALTER receives a
     * java.sql.Date built from the current time, not a Timestamp.
     */
    public void updateRequestStatus(int status, BigDecimal reqID) throws Exception {

        Date now = new Date(TimeUtils.getNow().getTime());

        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPREQ SET STATUS=:STATUS, DHALTER=:DHALTER");

            if (status > 1) {
                sql.appendSql(", PRIORIDADE=:PRIORIDADE");
                sql.setNamedParameter("PRIORIDADE", BigDecimal.valueOf(-1));
            }

            sql.appendSql(" WHERE ID=:ID");

            sql.setNamedParameter("ID", reqID);
            sql.setNamedParameter("STATUS", status);
            sql.setNamedParameter("DHALTER", now);

            if (!sql.executeUpdate())
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00414",
                        new Exception("Erro ao " + (status == 3 ? "rejeitar" : "confirmar") + " requisição"));

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    // Removes the origin record, the timeline item, the attachments and the request itself in an autonomous transaction.
    private void execDeleteReq(final RequestDeleteData data, final NativeSql sql, final NativeSql anx) throws Exception {
        JapeSession.execWithAutonomousTX(new JapeSession.NewTXBody() {

            public Object run() throws Exception {

                JapeSession.SessionHandle hnd = null;

                JdbcWrapper jdbc = null;
                try {

                    hnd = JapeSession.open();
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfFacade.getJdbcWrapper();
                    JdbcWrapperFolha.openSession(jdbc);

                    // Checked only after openSession has already been given jdbc, so a null
                    // wrapper reaches openSession before this return.
                    if (jdbc == null) return null;

                    if (data.type == ProcessoManager.RequestType.Dependente) {
                        // The remove* helpers below use the outer class's jdbc field, not the
                        // wrapper opened for this autonomous transaction.
                        removeDependentes(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Afastamento) {
                        removeAfastamentos(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Beneficio) {
                        removeBeneficio(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Transferencia) {
                        removeTransferencia(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Rescisao) {
                        removeRescisao(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.AjustePonto) {
                        removeAjustePonto(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.DadosCadastrais) {
                        removeDadosCadastrais(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Endereco) {
                        removeEndereco(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.Admissao) {
                        removeAdmissao(data.orgId);
                    }

                    if (data.type == ProcessoManager.RequestType.CargoSalario) {
                        removeCargoSalario(data.orgId);
                    }

                    // The timeline item is matched on request id, company, employee and origin
                    // type together; data.type must be non-null here or toString throws.
                    new DPManager().deleteTimelineItem(jdbc)
                            .withPk("ID", data.id)
                            .withPk("CODEMP", data.codEmp)
                            .withPk("CODFUNC", data.codFunc)
                            .withPk("ORIGEMTIPO", data.type.toString()).delete();

                    // Attachments go before the request row; anx and sql are prepared by the
                    // caller and only receive their parameters here.
                    anx.setNamedParameter("REQID", data.id);
                    anx.executeUpdate();

                    sql.setNamedParameter("ID", data.id);
                    sql.executeUpdate();

                } catch (Exception e) {
                    e.printStackTrace();
                    throw e;
                } finally {

                    // The wrapper session and the Jape session are closed whether or not the
                    // deletes succeed.
                    if (jdbc != null)
                        jdbc.closeSession();

                    if (hnd != null)
                        JapeSession.close(hnd);
                }

                return null;
            }
        });
    }

    /**
     * Deletes by the origin id, not the request id. No row deleted is not treated as an error.
     */
    private void removeDependentes(BigDecimal orgId) throws Exception {

        NativeSql sql = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("DELETE FROM TFPREQDPD WHERE ID=:ID ");
            sql.setNamedParameter("ID", orgId);

            sql.executeUpdate();

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private void removeAfastamentos(BigDecimal orgId) throws Exception {

        NativeSql sql = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("DELETE FROM TFPREQAFAS WHERE ID=:ID ");
            sql.setNamedParameter("ID", orgId);

            sql.executeUpdate();

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private void removeRescisao(BigDecimal orgId) throws Exception {

        NativeSql sql = null;

        try {

            sql = new NativeSql(jdbc);

            sql.appendSql("DELETE FROM TFPREQRESC WHERE ID=:ID ");
            sql.setNamedParameter("ID", orgId);

            sql.executeUpdate();

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    private void removeTransferencia(BigDecimal orgId) throws Exception {

        NativeSql sql = null;

        try {

            sql = new NativeSql(jdbc);

            // Benefit rows grouped under the transfer are removed before the transfer row, because
            // the subquery needs TFPREQTRANS to still exist.
            sql.appendSql("DELETE FROM TFPREQBEN WHERE REQGROUP IN (SELECT CODBENGRU FROM TFPREQTRANS WHERE ID=:ID) ");
            sql.setNamedParameter("ID", orgId);
            sql.executeUpdate();

            // Only the SQL text is reset, so the ID parameter set above is still bound for the
            // second delete.
            sql.resetSqlBuf();
            sql.appendSql("DELETE FROM TFPREQTRANS WHERE ID=:ID ");
            sql.executeUpdate();

        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

}

/*
 * Every entry point only writes STATUS on the overtime row that the TFPREQ entry points to through
 * ORIGEMID, and no other table is touched. Approval writes 'A' from either persistRequest
 * overload, with codUsu ignored, and rejection writes 'R'. setStatus opens its own Jape session
 * and connection for each call and closes them in finally.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Overtime authorisation request (TFPREQHORAEXTRA): approval marks the row 'A', rejection 'R'.
 * Pending ('P') and approved rows are the ones that block a new request for the same day.
 */
public class HorasExtrasRequest implements Request {

    @Override
    public void persistRequest(BigDecimal reqID) throws Exception {
        // Both overloads write the same status, so the approver's code is not recorded here.
        setStatus(reqID, "A");
    }

    @Override
    public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {
        setStatus(reqID, "A");
    }

    @Override
    public void rejectRequest(BigDecimal reqID) throws Exception {
        // Rejection uses the same path as approval and differs only in the status letter.
        setStatus(reqID, "R");
    }

    @Override
    public void setPersistenceOptions(JsonObject persistenceOptions) {
    }

    private void setStatus(BigDecimal reqID, String status) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            // The overtime row id is the request's ORIGEMID, not reqID itself.
            BigDecimal id = getOrigemId(jdbc, reqID);
            sql = new NativeSql(jdbc);
            // The result of executeUpdate is not checked, so a null ORIGEMID or a missing row
            // updates nothing and raises no error.
            sql.appendSql("UPDATE TFPREQHORAEXTRA SET STATUS = :STATUS WHERE ID = :ID");
            sql.setNamedParameter("STATUS", status);
            sql.setNamedParameter("ID", id);
            sql.executeUpdate();
        } finally {
            // Releases the update statement and then the sessions, whether or not the update
            // succeeded.
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    private static BigDecimal getOrigemId(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID");
            sql.setNamedParameter("ID", reqID);
            rs = sql.executeQuery();
            // If TFPREQ has no row for reqID, error PES_E00462 is thrown and no status is written.
            if (!rs.next())
                throw SKError.registry(TSLevel.ERROR, "PES_E00462", new IllegalStateException("Erro ao buscar requisi\u00e7\u00e3o."));
            return rs.getBigDecimal("ORIGEMID");
        } finally {
            if (rs != null)
                rs.close();
            NativeSql.releaseResources(sql);
        }
    }
}

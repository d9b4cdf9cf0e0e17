/*
 * Each public entry point calls run with an approve flag; both persistRequest overloads behave the
 * same and ignore codUsu. run opens its own Jape session and connection, then maps the TFPREQ id
 * to ORIGEMID. Next it reads the leader and led user pair, and on approval deletes their TCSRUS
 * link. In both cases it then writes the status. All statements, the connection session and the
 * Jape session are released in finally, in reverse order of opening.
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
 * Request of a leader to stop leading an employee (TFPREQEXCLIDERADO). Approval removes the link
 * in TCSRUS between the leader's user (CODLIDER) and the employee's user (USULIDERADO) and marks
 * the request 'A'; rejection marks it 'R'.
 */
public class ExclusaoLiderado implements Request {

    @Override
    public void persistRequest(BigDecimal reqID) throws Exception {
        run(reqID, true);
    }

    @Override
    public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {
        // codUsu is not used; the approver makes no difference to the outcome.
        run(reqID, true);
    }

    @Override
    public void rejectRequest(BigDecimal reqID) throws Exception {
        run(reqID, false);
    }

    /**
     * Options are ignored, because approval has no fields to adjust.
     */
    @Override
    public void setPersistenceOptions(JsonObject persistenceOptions) {
    }

    private void run(BigDecimal reqID, boolean aprovar) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            // This class opens the session and connection itself, so callers do not pass a
            // connection in.
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            // reqID is the generic TFPREQ id; the matching TFPREQEXCLIDERADO row is its ORIGEMID,
            // so for example reqID 10 with ORIGEMID 55 reads row 55. A null ORIGEMID matches no
            // row and ends in PES_E01151.
            BigDecimal id = getOrigemId(jdbc, reqID);
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODLIDER, USULIDERADO FROM TFPREQEXCLIDERADO WHERE ID = :ID");
            sql.setNamedParameter("ID", id);
            rs = sql.executeQuery();
            // If the row is missing, error PES_E01151 is thrown before anything is deleted or
            // updated.
            if (!rs.next())
                throw SKError.registry(TSLevel.ERROR, "PES_E01151", new Exception("N\u00e3o foi poss\u00edvel recuperar as informa\u00e7\u00f5es da requisi\u00e7\u00e3o de exclus\u00e3o de liderado!"));
            BigDecimal codLider = rs.getBigDecimal("CODLIDER");
            BigDecimal usuLiderado = rs.getBigDecimal("USULIDERADO");
            // Closing and nulling rs, and releasing sql, lets both variables be reused without the
            // finally block closing them twice.
            rs.close();
            rs = null;
            NativeSql.releaseResources(sql);

            // If either id is null, the delete is skipped but the request is still marked 'A'.
            // Rejection never touches TCSRUS.
            if (aprovar && codLider != null && usuLiderado != null) {
                sql = new NativeSql(jdbc);
                sql.appendSql("DELETE FROM TCSRUS WHERE CODUSU = :CODUSU AND CODUSUREL = :CODUSUREL");
                sql.setNamedParameter("CODUSU", codLider);
                sql.setNamedParameter("CODUSUREL", usuLiderado);
                sql.executeUpdate();
                NativeSql.releaseResources(sql);
            }

            // Runs for both approval and rejection; this last statement is released by the finally
            // block.
            sql = new NativeSql(jdbc);
            sql.appendSql("UPDATE TFPREQEXCLIDERADO SET STATUS = :STATUS WHERE ID = :ID");
            sql.setNamedParameter("STATUS", aprovar ? "A" : "R");
            sql.setNamedParameter("ID", id);
            sql.executeUpdate();
        } finally {
            if (rs != null)
                rs.close();
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    /**
     * If TFPREQ has no row for reqID, PES_E00462 is registered and thrown; a found row may still
     * return a null ORIGEMID.
     */
    private static BigDecimal getOrigemId(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID");
            sql.setNamedParameter("ID", reqID);
            rs = sql.executeQuery();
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

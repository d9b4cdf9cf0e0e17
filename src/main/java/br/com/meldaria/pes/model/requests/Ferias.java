/*
 * Both persistRequest overloads approve and rejectRequest rejects, each through run, and codUsu
 * and the persistence options are ignored. run opens its own Jape session and connection and maps
 * the TFPREQ id to ORIGEMID. It then loads the vacation request through FeriasMaisHelper and
 * leaves approval or rejection to that helper. The connection session and the Jape session are
 * closed in finally, even on failure.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.SolicitacaoFerias;
import br.com.meldaria.pes.model.helpers.FeriasMaisHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;

/**
 * Approves or rejects the vacation request (TFPSFE row whose ID is the request's ORIGEMID) through
 * FeriasMaisHelper.
 */
public class Ferias implements Request {

    @Override
    public void persistRequest(BigDecimal reqID) throws Exception {
        run(reqID, true);
    }

    @Override
    public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {
        // codUsu is not passed on, so the helper does not know who approved.
        run(reqID, true);
    }

    @Override
    public void rejectRequest(BigDecimal reqID) throws Exception {
        run(reqID, false);
    }

    @Override
    public void setPersistenceOptions(JsonObject persistenceOptions) {
    }

    private void run(BigDecimal reqID, boolean aprovar) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            // The helper gets the same facade and connection, so its work runs inside the session
            // opened above.
            FeriasMaisHelper helper = new FeriasMaisHelper(dwfFacade, jdbc);
            // reqID is the TFPREQ id, and the helper is asked for the row whose ID is ORIGEMID; a
            // null answer stops here with PES_E00462.
            SolicitacaoFerias solicitacao = helper.getSolicitacaoPorId(getOrigemId(jdbc, reqID));
            if (solicitacao == null)
                throw SKError.registry(TSLevel.ERROR, "PES_E00462", new IllegalStateException("Solicita\u00e7\u00e3o de f\u00e9rias n\u00e3o encontrada."));
            // Everything the approval or rejection changes is decided inside the helper; this
            // class adds no status update of its own.
            if (aprovar)
                helper.aprovarSolicitacao(solicitacao);
            else
                helper.rejeitarSolicitacao(solicitacao);
        } finally {
            // There is no statement to release here, because getOrigemId releases its own before
            // returning.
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
            // A missing TFPREQ row raises the same error code as a missing vacation request, so
            // the message is the only way to tell them apart.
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

/*
 * Turns the temporary workload-change rows stored for a request into AlteracaoCargaHoraria records
 * and saves each one, inside a JapeSession and a payroll JDBC session opened for the call. Only
 * persistRequest(reqID) does any work; the two-argument overload, rejectRequest and
 * setPersistenceOptions have empty bodies, so rejecting leaves data untouched here. Each saved
 * record is stamped with TimeUtils.getNow() at save time, not with a stored time.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.AlteracaoCargaHoraria;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.helpers.model.AlteracaoTempCargaHorariaReq;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;

public class AlteracaoTempCargaHorariaRequest implements Request {

    @Override
    public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception  {}

	@Override
	public void persistRequest(BigDecimal reqID) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The session opened here is the one closed in the finally block, so the helper query
            // and every save in the loop run through this same jdbc.
            JdbcWrapperFolha.openSession(jdbc);
            RequestHelper requestHelper = new RequestHelper(jdbc);

            for (AlteracaoTempCargaHorariaReq alteracaoTempCarHor : requestHelper.getAlteracaoTempCargaHorariaList(reqID)) {
                AlteracaoCargaHoraria ac = new AlteracaoCargaHoraria(
                        alteracaoTempCarHor.getCODEMP(),
                        alteracaoTempCarHor.getCODFUNC(),
                        alteracaoTempCarHor.getDTINI(),
                        alteracaoTempCarHor.getDTFIM(),
                        alteracaoTempCarHor.getTIPTROCA(),
                        alteracaoTempCarHor.getCODCARGAHOR(),
                        alteracaoTempCarHor.getOBSERVACAO(),
                        alteracaoTempCarHor.getCODUSU(),
                        TimeUtils.getNow(),
                        alteracaoTempCarHor.getSEQUENCIA()
                );

                // An exception from any row ends the loop; rows already saved stay as the session
                // leaves them.
                ac.saveOrUpdate(jdbc);

            }
        } catch (Exception e) {
            // The trace is printed and the exception rethrown so the caller still sees the
            // failure; finally then closes the JDBC session before the Jape session.
            e.printStackTrace();
            throw e;
        } finally {
            jdbc.closeSession();
            JapeSession.close(hnd);
        }
    }

	@Override
	public void rejectRequest(BigDecimal reqID) throws Exception {
		
	}

	@Override
	public void setPersistenceOptions(JsonObject persistenceOptions) {

	}
}

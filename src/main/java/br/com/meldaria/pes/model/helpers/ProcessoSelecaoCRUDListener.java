/*
 * Adds a computed curriculum count to each selection-process record as it loads. The constructor
 * declares QTDCURRICULO as a stand-alone column, and beforeLoadRecord fills it from TRSCAN for
 * that record.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class ProcessoSelecaoCRUDListener extends CRUDServiceListenerAdapter { 

	public ProcessoSelecaoCRUDListener() {
		this.standAloneColumns = new ArrayList<>();
		this.standAloneColumns.add("QTDCURRICULO");		
	};
	
	/**
	 * Counts distinct NUCURRICULO rows in TRSCAN for the record's NUSELECAO, using a session it
	 * opens itself. Any failure is rethrown through MGEModelException.throwMe, while the finally
	 * still closes the session and the wrapper.
	 */
	@Override
	public void beforeLoadRecord(DynamicVO processoSelecaoVO) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			// Enabled before setProperty so that the VO accepts QTDCURRICULO as a transient
			// property.
			processoSelecaoVO.setAceptTransientProperties(true);

			Collection<Object> params = new ArrayList<>();

			params.add(processoSelecaoVO.asBigDecimal("NUSELECAO"));

			NativeSql natSql = new NativeSql(jdbc);

			ResultSet rs = natSql
					.executeQuery("SELECT COUNT(DISTINCT NUCURRICULO) FROM TRSCAN WHERE NUSELECAO = ?", params);

			BigDecimal qtdCurriculo = BigDecimal.ZERO;

			// A zero count, or no row at all, keeps BigDecimal.ZERO.
			if (rs.next() && rs.getInt(1) > 0) {
				qtdCurriculo = rs.getBigDecimal(1);
			}

			processoSelecaoVO.setProperty("QTDCURRICULO", qtdCurriculo);

		} catch (Exception e) {
			MGEModelException.throwMe(e);
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}
	}

}

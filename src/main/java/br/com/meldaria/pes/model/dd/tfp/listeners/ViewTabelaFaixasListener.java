/*
 * Before a row of the TabelaFaixas view is deleted, every TabelaFaixas row with the same CODTAB,
 * TIPOTAB and REFERENCIA is removed.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

public class ViewTabelaFaixasListener extends PersistenceEventAdapter {
	public void beforeDelete(PersistenceEvent event) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		DynamicVO viewVO = (DynamicVO) event.getVo();
		FinderWrapper finder = new FinderWrapper("TabelaFaixas", "this.CODTAB = ? AND this.TIPOTAB = ? AND this.REFERENCIA = ?",
				new Object[] { viewVO.asBigDecimal("CODTAB"), viewVO.asString("TIPOTAB"), viewVO.asTimestamp("REFERENCIA") });
		dwfFacade.removeByCriteria(finder);
		// Once the matching rows are removed, the session flag for ignoring view removal errors is
		// set to true.
		JapeSession.putProperty("jape.ignore.view.remove.error", Boolean.valueOf(true));
	}
}

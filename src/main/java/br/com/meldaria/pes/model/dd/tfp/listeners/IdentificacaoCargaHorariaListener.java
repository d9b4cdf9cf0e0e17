/*
 * When a CargaHoraria record is inserted as a copy of another, every CargaHoraria row of the
 * source code is duplicated under the new code. afterInsert acts only when the session marks a
 * copy in progress and both codes are present. It then hands the new and copied codes to
 * duplicaCargaHoraria, which finds the source rows and creates a re-keyed clone of each.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.math.BigDecimal;
import java.util.Collection;

public class IdentificacaoCargaHorariaListener extends PersistenceEventAdapter {
	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {
		if (JapeSession.getPropertyAsBoolean("is.copying.record", false)) {
			BigDecimal codCargaHoraria = ((DynamicVO) event.getVo()).asBigDecimal("CODCARGAHOR");
			BigDecimal codCargaHorariaCopiado = JapeSession.getPropertyAsBigDecimal("copied.record.pk.field:CODCARGAHOR");
			if (codCargaHoraria != null && codCargaHorariaCopiado != null)
				duplicaCargaHoraria(codCargaHoraria, codCargaHorariaCopiado);
		}
	}

	public void duplicaCargaHoraria(BigDecimal codCargaHoraria, BigDecimal codCargaHorariaCopiado) throws Exception {
		EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
		Collection<DynamicVO> cargaHorariaVoLst = dwfFacade
				.findByDynamicFinderAsVO(new FinderWrapper("CargaHoraria", "this.CODCARGAHOR = ?", new Object[] { codCargaHorariaCopiado }));
		for (DynamicVO cargaHorariaVO : cargaHorariaVoLst) {
			// The clone keeps every value of the source row except CODCARGAHOR, which is replaced.
			// For example, each row of copied code 5 is created again with code 9.
			DynamicVO cargaHorariaVoCopia = cargaHorariaVO.buildClone();
			cargaHorariaVoCopia.clearReferences();
			cargaHorariaVoCopia.setProperty("CODCARGAHOR", codCargaHoraria);
			dwfFacade.createEntity("CargaHoraria", (EntityVO) cargaHorariaVoCopia);
		}
	}
}

/*
 * Limits TURNO to 1 through 4 on both insert and update, raising a registered PersistenceException
 * otherwise.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.PersistenceException;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class CargaHorariaListener extends PersistenceEventAdapter {
	
	@Override
	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaTurno((DynamicVO) event.getVo());
	}
	
	@Override
	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validaTurno((DynamicVO) event.getVo());
	}
	
	private void validaTurno(DynamicVO vo) throws Exception {
		// Both bounds are inclusive: 1 and 4 pass, while 0 and 5 fail.
		if (vo.asInt("TURNO") < 1 || vo.asInt("TURNO") > 4) {
			throw (PersistenceException) SKError.registry(TSLevel.ERROR, "CORE_E04037", new PersistenceException("Campo \"Turno\" pode conter somente valores 1, 2, 3 ou 4."));
		}
	}
}

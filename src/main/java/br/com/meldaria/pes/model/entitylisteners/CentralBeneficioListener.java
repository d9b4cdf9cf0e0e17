/*
 * Normalizes REFERENCIA on insert and update to the value TimeUtils.getMonthStart computes from
 * its milliseconds. Updates to records whose stored STATUS was "CO" are refused before any
 * normalization runs.
 */
package br.com.meldaria.pes.model.entitylisteners;

import br.com.meldaria.jape.event.ModifingFields;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class CentralBeneficioListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 1L;

	public void beforeInsert(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		vo.setProperty("REFERENCIA", new Timestamp(TimeUtils.getMonthStart(vo.asTimestamp("REFERENCIA").getTime())));
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		DynamicVO vo = (DynamicVO) event.getVo();
		ModifingFields modFields = event.getModifingFields();
		// Reads the old value rather than the new one, so a record already in "CO" cannot be
		// edited at all, not even to change its status.
		if ("CO".equals(modFields.getOldValue("STATUS"))) {
			throw SKError.registry(TSLevel.ERROR, "BEN_E00006", new MGEModelException("N\u00ef\u00bf\u00bdo \u00ef\u00bf\u00bd permitido alterar acerto conclu\u00ef\u00bf\u00bddo."));
		}
		vo.setProperty("REFERENCIA", new Timestamp(TimeUtils.getMonthStart(vo.asTimestamp("REFERENCIA").getTime())));
		// Set after REFERENCIA has been rewritten inside the hook, so the modified fields are
		// marked to be reevaluated.
		modFields.setReavaliate(true);
	}
}

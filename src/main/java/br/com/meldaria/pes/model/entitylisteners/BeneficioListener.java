/*
 * Validates benefit records before they are saved. The insert and update hooks both pass the
 * record to validaBeneficio, which rejects it when its CODEVENTO equals its CODEVENTOEMP; the
 * after-save hooks do nothing.
 */
package br.com.meldaria.pes.model.entitylisteners;

import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class BeneficioListener extends PersistenceEventAdapter {
	
	private static final long serialVersionUID = 1L;

	@Override
	public void afterInsert(PersistenceEvent event) throws Exception {}

	@Override
	public void afterUpdate(PersistenceEvent event) throws Exception {}

	public void beforeInsert(PersistenceEvent event) throws Exception {
		validaBeneficio((DynamicVO) event.getVo());
	}

	public void beforeUpdate(PersistenceEvent event) throws Exception {
		validaBeneficio((DynamicVO) event.getVo());
	}
	
	/**
	 * Compares the two fields as ints, so a record with CODEVENTO 10 and CODEVENTOEMP 10 fails
	 * with the registered error BEN_E00001 and the save does not proceed.
	 */
	private void validaBeneficio(DynamicVO benVO) throws Exception{
		if (benVO.asInt("CODEVENTO") == benVO.asInt("CODEVENTOEMP")) {
		    throw SKError.registry(TSLevel.ERROR, "BEN_E00001", new Exception("O código do evento do beneficiário não pode ser igual ao código evento da empresa."));
		}
	}

}

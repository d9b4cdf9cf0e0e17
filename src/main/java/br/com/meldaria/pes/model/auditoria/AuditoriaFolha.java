/*
 * Audit record on the AuditoriaTFPBAS entity that adds only a status text to the base fields.
 * persist fills the base properties, adds STATUS, creates the entity and keeps the ID it was saved
 * with.
 */
package br.com.meldaria.pes.model.auditoria;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public class AuditoriaFolha extends Auditoria {
	public String status;
	
	public AuditoriaFolha(JsonObject folha, String status) {
		super(folha);
		this.ENTITY = "AuditoriaTFPBAS";
		// The user ID falls back to the same JSON that supplied the base fields when no user is
		// authenticated.
		this.codusu = GetCodusu(folha); 
		this.status = status;
	}

	@Override
	public void persist(EntityFacade dwfFacade) throws Exception {
		super.persist(dwfFacade);
		this.auditoria.setProperty("STATUS", this.status);
		
		PersistentLocalEntity regAudit = dwfFacade.createEntity(this.ENTITY, (EntityVO) this.auditoria);
		DynamicVO audit = (DynamicVO) regAudit.getValueObject();
		this.id = (BigDecimal) audit.getProperty("ID");
	}
}

/*
 * Audit record on the AuditoriaTFPMOV entity for a change to a movement entry, read from lowercase
 * JSON keys. The constructor copies the new and original values only when the status is not
 * "Adicionado". persist sets the base properties, then adds code, sequence, type, both values,
 * field and status, creates the entity and keeps its ID.
 */
package br.com.meldaria.pes.model.auditoria;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;

public class AuditoriaMovimento extends Auditoria {
	public BigDecimal codigo, sequencia;
	public String tipmov, valor, vlrorig, desc, status;
	
	public AuditoriaMovimento(JsonObject extra, JsonObject adlMov) {
		super(extra);
		this.ENTITY = "AuditoriaTFPMOV";
		this.codusu = GetCodusu(adlMov);
		this.tipmov = JsonUtils.getString(adlMov, "tipmov");
		this.codigo = JsonUtils.getBigDecimal(adlMov, "codigo");
		this.sequencia = JsonUtils.getBigDecimal(adlMov, "sequencia");
		this.desc = JsonUtils.getString(adlMov, "campo");
		this.status = JsonUtils.getString(adlMov, "status");
		// For status "Adicionado" both values stay null, so VLRANT and VLRNOVO are saved as null.
		if (!JsonUtils.getString(adlMov, "status").equals("Adicionado")) {
			this.valor = JsonUtils.getString(adlMov, "valor");
			this.vlrorig = JsonUtils.getString(adlMov, "vlrorig");
		} else {
			System.out.println("?????");
		}
	}

	@Override
	public void persist(EntityFacade dwfFacade) throws Exception {
		// This call must come before the setters, since it creates the value object they fill.
		super.persist(dwfFacade);
		this.auditoria.setProperty("CODEVENTO", this.codigo);
		this.auditoria.setProperty("SEQUENCIA", this.sequencia);
		this.auditoria.setProperty("TIPMOV", this.tipmov);
		this.auditoria.setProperty("VLRANT", this.vlrorig);
		this.auditoria.setProperty("VLRNOVO", this.valor);
		this.auditoria.setProperty("CAMPO", this.desc);
		this.auditoria.setProperty("STATUS", this.status);
		
		PersistentLocalEntity regAudit = dwfFacade.createEntity(this.ENTITY, (EntityVO) this.auditoria);
		DynamicVO audit = (DynamicVO) regAudit.getValueObject();
		this.id = (BigDecimal) audit.getProperty("ID");
	}
}

/*
 * Audit record for a change to one event on the AuditoriaTFPFOL entity. The first constructor
 * reads the new and original values from VALOR/VLRORIG or INDICE/INDORIG, depending on isValor.
 * The second constructor handles removed events: it picks the pair from UNIDADE and leaves the new
 * value null. persist adds the event fields to the base properties, creates the entity and keeps
 * the ID it was saved with.
 */
package br.com.meldaria.pes.model.auditoria;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.util.Objects;

public class AuditoriaEvento extends Auditoria {
	public BigDecimal codigo, sequencia, tipoeve;
	public String valor, vlrorig, desc;
	
	public AuditoriaEvento(JsonObject extra, JsonObject adlEvents, boolean isValor) {
		super(extra);
		// Same name as the base default, so SetBasicInfo maps it to AUDITTFPFOL.
		this.ENTITY = "AuditoriaTFPFOL";
		this.codusu = GetCodusu(adlEvents);
		this.codigo = JsonUtils.getBigDecimal(adlEvents, "CODIGO");
		this.sequencia = JsonUtils.getBigDecimal(adlEvents, "SEQUENCIA");
		this.tipoeve = JsonUtils.getBigDecimal(adlEvents, "TIPOEVE");
		this.valor = JsonUtils.getString(adlEvents, isValor ? "VALOR" : "INDICE");
		this.vlrorig = JsonUtils.getString(adlEvents, isValor ? "VLRORIG" : "INDORIG");
		// This label is saved as CAMPO and records whether the value columns or the index columns
		// were compared.
		this.desc = isValor ? "Valor" : "Índice";
	}
	
	public AuditoriaEvento(JsonObject extra, JsonObject adlEvents) { // Excluídos 
		super(extra);
		this.ENTITY = "AuditoriaTFPFOL";
		// Gson returns null for an absent UNIDADE, so getAsString then throws
		// NullPointerException; any unit other than "V" is read as an index.
		boolean isValor = adlEvents.get("UNIDADE").getAsString().equals("V");
		this.codusu = GetCodusu(adlEvents);
		this.codigo = JsonUtils.getBigDecimal(adlEvents, "CODIGO");
		this.sequencia = JsonUtils.getBigDecimal(adlEvents, "SEQUENCIA");
		this.tipoeve = JsonUtils.getBigDecimal(adlEvents, "TIPOEVE");
		// With a null new value, hasChange is true whenever an original value exists.
		this.valor = null;
		this.vlrorig = JsonUtils.getString(adlEvents, isValor ? "VLRORIG" : "INDORIG");
		this.desc = "Excluído"; 
	}
	
	/**
	 * Objects.equals counts two nulls as unchanged. The values are compared as strings, so "1.0"
	 * against "1" counts as a change.
	 */
	public boolean hasChange() {
		return !Objects.equals(this.valor, this.vlrorig);
	}
	
	@Override
	public void persist(EntityFacade dwfFacade) throws Exception {
		// The base persist must run first, because it creates the value object that these setters
		// write into.
		super.persist(dwfFacade);
		this.auditoria.setProperty("CODEVENTO", this.codigo);
		this.auditoria.setProperty("SEQUENCIA", this.sequencia);
		this.auditoria.setProperty("TIPEVENTO", this.tipoeve);
		this.auditoria.setProperty("VLRANT", this.vlrorig);
		this.auditoria.setProperty("VLRNOVO", this.valor);
		this.auditoria.setProperty("CAMPO", this.desc);
		
		PersistentLocalEntity regAudit = dwfFacade.createEntity(this.ENTITY, (EntityVO) this.auditoria);
		DynamicVO audit = (DynamicVO) regAudit.getValueObject();
		// The ID is read back from the created entity, so getID returns the value it was actually
		// stored with.
		this.id = (BigDecimal) audit.getProperty("ID");
	}
	
	@Override
	public String toString() {
		return "AuditoriaEvento [referencia=" + referencia + ", codemp=" + codemp + ", codfunc=" + codfunc
				+ ", tipFolha=" + tipFolha + ", codusu=" + codusu + ", dhalter="
				+ dhalter + ", codigo=" + codigo + ", sequencia=" + sequencia + ", tipoeve=" + tipoeve + ", valor=" + valor + ", vlrorig="
				+ vlrorig + ", desc=" + desc + "]";
	}
}

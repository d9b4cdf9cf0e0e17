/*
 * Holds one calculation base identified by an integer code, plus four flag properties and a
 * description, each set only through a validating setter. Every flag setter accepts a non-empty
 * value found inside "NS" and otherwise throws, leaving the field unchanged. Only the code is set
 * at construction, so each getter returns null until its setter has succeeded.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

public class PayrollCalcBase {

	private int codigo;
	private String acumulador;
	private String baseliquido;
	private String protegido;
	private String descrevento;
	private String usadoesocial;

	/**
	 * Only the code is assigned here; the flags and the description stay null until set.
	 */
	public PayrollCalcBase(int codigo) {
		this.codigo = codigo;
	}

	public void setCodigo(int codigo) {
		this.codigo = codigo;
	}

	public int getCodigo() {
		return codigo;
	}

	public void setAcumulador(String acu) {
		// The null and empty checks must run first, because "NS".contains("") is true and would
		// let an empty flag through. The contains test matches "N", "S" and also "NS".
		if (acu != null && !acu.isEmpty() && "NS".contains(acu)) {
			this.acumulador = acu;
			return;
		}
		// The value returned by SKError.registry for this error code is cast and thrown, so a
		// failed call stores nothing.
		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                "PES_E00059", new IllegalArgumentException());
	}

	public String getAcumulador() {
		return acumulador;
	}

	public void setBaseLiquido(String base) {
		if (base != null && !base.isEmpty() && "NS".contains(base)) {
			this.baseliquido = base;
			return;
		}
		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                "PES_E00060", new IllegalArgumentException());
	}

	public String getBaseLiquido() {
		return this.baseliquido;
	}

	public void setProtegido(String protegido) {
		if (protegido != null && !protegido.isEmpty() && "NS".contains(protegido)) {
			this.protegido = protegido;
			return;
		}
		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                "PES_E00061", new IllegalArgumentException());
	}

	public String getProtegido() {
		return protegido;
	}

	public void setDescrevento(String desc) {
		// Unlike the flag setters, any non-empty text is accepted here, with no N/S restriction.
		if (desc != null && !desc.isEmpty()) {
			this.descrevento = desc;
			return;
		}
		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                "PES_E00062", new IllegalArgumentException());
	}

	public String getDescrevento() {
		return descrevento;
	}

	public void setUsadoESocial(String usado) {
		if (usado != null && !usado.isEmpty() && "NS".contains(usado)) {
			this.usadoesocial = usado;
			return;
		}
		// This is the only setter whose exception carries a message text, stating the N/S rule.
		throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR,
                "PES_E00063", new IllegalArgumentException(
				"Propriedade UsadoESocial não pode ser nula, vazia ou diferente de 'N' ou 'S'"));
	}

	public String getUsadoESocial() {
		return usadoesocial;
	}

}

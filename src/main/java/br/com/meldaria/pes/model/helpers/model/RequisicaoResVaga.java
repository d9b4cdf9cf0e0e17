/*
 * Groups a request number with one vacancy description and one employee reference, so both travel
 * together as a single object.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.math.BigDecimal;

public class RequisicaoResVaga {

	/**
	 * The VAGA and FUNC holders are stored by reference; no copy is made in the setters.
	 */
	private BigDecimal IDREQ;
	private RescisaoReqNovaVaga VAGA;
	private RescisaoReqFunc FUNC;

	public RescisaoReqNovaVaga getVAGA() {
		return VAGA;
	}

	public void setVAGA(RescisaoReqNovaVaga vAGA) {
		VAGA = vAGA;
	}

	public RescisaoReqFunc getFUNC() {
		return FUNC;
	}

	public void setFUNC(RescisaoReqFunc fUNC) {
		FUNC = fUNC;
	}

	public BigDecimal getIDREQ() {
		return IDREQ;
	}

	public void setIDREQ(BigDecimal iDREQ) {
		IDREQ = iDREQ;
	}

}

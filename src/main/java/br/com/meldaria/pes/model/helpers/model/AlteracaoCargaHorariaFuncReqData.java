/*
 * Mutable holder pairing an employee code with a CODCARGAHOR value, nested as FUNCS inside
 * AlteracaoCargaHorariaReqData.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.math.BigDecimal;

public class AlteracaoCargaHorariaFuncReqData {
	
	private BigDecimal CODFUNC;

    private BigDecimal CODCARGAHOR;

    public BigDecimal getCODFUNC() {
        return this.CODFUNC;
    }

    public void setCODFUNC(BigDecimal cODFUNC) {
        this.CODFUNC = cODFUNC;
    }

    public BigDecimal getCODCARGAHOR() {
        return this.CODCARGAHOR;
    }

    public void setCODCARGAHOR(BigDecimal cODCARGAHOR) {
        this.CODCARGAHOR = cODCARGAHOR;
    }

}

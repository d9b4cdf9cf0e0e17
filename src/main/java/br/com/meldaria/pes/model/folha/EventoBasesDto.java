/*
 * Serializable carrier for two event codes held as BigDecimal, exposed through codEventoAcum and
 * codEventoComp accessors, with no equality of its own beyond Object identity.
 */
package br.com.meldaria.pes.model.folha;

import java.io.Serializable;
import java.math.BigDecimal;

public class EventoBasesDto implements Serializable{

    private static final long serialVersionUID = 1L;
    private BigDecimal codeventoacum;
    private BigDecimal codeventocomp;

    public BigDecimal getCodEventoAcum() {
        return codeventoacum;
    }
    public void setCodEventoAcum(BigDecimal codeventoacum) {
        this.codeventoacum = codeventoacum;
    }
    public BigDecimal getCodEventoComp() {
        return codeventocomp;
    }
    public void setCodEventoComp(BigDecimal codeventocomp) {
        this.codeventocomp = codeventocomp;
    }
}

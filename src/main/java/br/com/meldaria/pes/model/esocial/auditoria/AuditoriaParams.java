package br.com.meldaria.pes.model.esocial.auditoria;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Set;

/**
 * Parameters of one eSocial audit run: the company (null audits every eligible company), the
 * reference month, the eSocial events to audit (empty means all), the user, the background
 * process id and whether the run was started by the scheduler.
 */
public class AuditoriaParams {
    private BigDecimal codEmp;
    private BigDecimal codUsu;
    private Timestamp dtRef;
    private Set<String> eventos;
    private String idProcesso;
    /**
     * True only for runs started by the scheduler; it decides, with idProcesso, whether the run
     * may be cancelled.
     */
    private boolean automatico;

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public void setCodEmp(BigDecimal codEmp) {
        this.codEmp = codEmp;
    }

    public BigDecimal getCodUsu() {
        return codUsu;
    }

    public void setCodUsu(BigDecimal codUsu) {
        this.codUsu = codUsu;
    }

    public Timestamp getDtRef() {
        return dtRef;
    }

    public void setDtRef(Timestamp dtRef) {
        this.dtRef = dtRef;
    }

    public Set<String> getEventos() {
        return eventos;
    }

    public void setEventos(Set<String> eventos) {
        this.eventos = eventos;
    }

    public String getIdProcesso() {
        return idProcesso;
    }

    public void setIdProcesso(String idProcesso) {
        this.idProcesso = idProcesso;
    }

    public boolean isAutomatico() {
        return automatico;
    }

    public void setAutomatico(boolean automatico) {
        this.automatico = automatico;
    }

    /** A run started from the screen, in a background process, can be cancelled by the user. */
    public boolean isPodeCancelar() {
        // A scheduled run is never cancellable, and neither is one without a process id, even when
        // started from the screen.
        return !automatico && idProcesso != null;
    }
}

/*
 * Represents an employee on leave, with a day count, two timestamps and a list of OcorrenciaAux
 * entries. Identity is defined only by company and employee codes: equals and hashCode ignore
 * every other field, so hashed collections treat all records for the same employee as one element.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.List;

public class FuncionarioAfastado {
    private BigDecimal CODFUNC;
    private BigDecimal CODEMP;
    private BigDecimal NUMDIASFER;
    private Timestamp DTINITAQUI;
    private Timestamp DTFIMAQUI;
    
    /**
     * Has no access modifier, so code in the same package can read or replace the list without the
     * accessors. The setter keeps the caller's reference.
     */
    List<OcorrenciaAux> listaOcorrencias;

    public BigDecimal getCODFUNC() {
		return this.CODFUNC;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		this.CODFUNC = cODFUNC;
	}

	public BigDecimal getCODEMP() {
		return this.CODEMP;
	}

	public void setCODEMP(BigDecimal cODEMP) {
		this.CODEMP = cODEMP;
	}

	public BigDecimal getNUMDIASFER() {
		return this.NUMDIASFER;
	}

	public void setNUMDIASFER(BigDecimal nUMDIASFER) {
		this.NUMDIASFER = nUMDIASFER;
	}

	public Timestamp getDTINITAQUI() {
		return this.DTINITAQUI;
	}

	public void setDTINITAQUI(Timestamp dTINITAQUI) {
		this.DTINITAQUI = dTINITAQUI;
	}

	public Timestamp getDTFIMAQUI() {
		return this.DTFIMAQUI;
	}

	public void setDTFIMAQUI(Timestamp dTFIMAQUI) {
		this.DTFIMAQUI = dTFIMAQUI;
	}

	public List<OcorrenciaAux> getListaOcorrencias() {
		return listaOcorrencias;
	}

	public void setListaOcorrencias(List<OcorrenciaAux> listaOcorrencias) {
		this.listaOcorrencias = listaOcorrencias;
	}

	/**
	 * Combines only CODEMP and CODFUNC with multiplier 31, treating null as 0. For example, CODEMP
	 * null and CODFUNC null give 31*(31*1+0)+0 = 961. Changing either code after insertion into a
	 * HashSet makes the entry unreachable.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((CODEMP == null) ? 0 : CODEMP.hashCode());
		result = prime * result + ((CODFUNC == null) ? 0 : CODFUNC.hashCode());
		return result;
	}

	/**
	 * Uses getClass, so a subclass instance never equals a FuncionarioAfastado. BigDecimal.equals
	 * compares scale too, so codes 1 and 1.0 make two records unequal. Records with equal codes
	 * but different dates or lists are equal, so a set keeps only the first.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		FuncionarioAfastado other = (FuncionarioAfastado) obj;
		if (CODEMP == null) {
			if (other.CODEMP != null)
				return false;
		} else if (!CODEMP.equals(other.CODEMP))
			return false;
		if (CODFUNC == null) {
			if (other.CODFUNC != null)
				return false;
		} else if (!CODFUNC.equals(other.CODFUNC))
			return false;
		return true;
	}
	
	@Override
	public String toString() {
		return "FuncionarioAfastado [CODFUNC=" + CODFUNC + ", CODEMP=" + CODEMP + ", NUMDIASFER=" + NUMDIASFER
				+ ", DTINITAQUI=" + DTINITAQUI + ", DTFIMAQUI=" + DTFIMAQUI + ", listaOcorrencias=" + listaOcorrencias
				+ "]";
	}
}

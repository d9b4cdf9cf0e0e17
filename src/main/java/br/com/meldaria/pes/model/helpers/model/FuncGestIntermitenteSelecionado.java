/*
 * Holds one selected employee's company code, employee code and name, all as strings, with plain
 * accessors.
 */
package br.com.meldaria.pes.model.helpers.model;

public class FuncGestIntermitenteSelecionado {
	
	private String CODEMP;
	private String CODFUNC;
	private String NOMEFUNC;
	
	public String getCODEMP() {
		return CODEMP;
	}
	public void setCODEMP(String cODEMP) {
		CODEMP = cODEMP;
	}
	public String getCODFUNC() {
		return CODFUNC;
	}
	public void setCODFUNC(String cODFUNC) {
		CODFUNC = cODFUNC;
	}
	public String getNOMEFUNC() {
		return NOMEFUNC;
	}
	public void setNOMEFUNC(String nOMEFUNC) {
		NOMEFUNC = nOMEFUNC;
	}

}

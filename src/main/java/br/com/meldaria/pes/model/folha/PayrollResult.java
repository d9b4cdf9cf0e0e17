/*
 * Pairs the list of Payroll objects with the list of FolhaExceptionData errors. The two-argument
 * constructor and both setters refuse null. On null they pass a new IllegalArgumentException with
 * its own code to SKError.registry at ERROR level, then throw the value it returns.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.util.ArrayList;

public class PayrollResult {

	private ArrayList<Payroll> folhas;

	private ArrayList<FolhaExceptionData> erros;

	/**
	 * Leaves both lists null, so the getters return null until the setters run.
	 */
	public PayrollResult() {

	}

	public PayrollResult(ArrayList<Payroll> folhas, ArrayList<FolhaExceptionData> erros) {

		if ( folhas != null && erros != null ) {
			this.folhas = folhas;
			this.erros = erros;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00176", new IllegalArgumentException());
		}
	}
	
	public void setFolhas(ArrayList<Payroll> folhas) {

		if ( folhas != null ) {
			this.folhas = folhas;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00177", new IllegalArgumentException());
		}
	}

	public void setErros(ArrayList<FolhaExceptionData> erros) {

		if ( erros != null ) {
			this.erros = erros;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00178", new IllegalArgumentException());
		}
	}

	public ArrayList<Payroll> getFolhas() {
		return folhas;
	}

	public ArrayList<FolhaExceptionData> getErros() {
		return erros;
	}
	
}

package br.com.meldaria.pes.model.helpers.model;

/**
 * Data confirmed in the dialog of intermittent-employee management: the start date of the
 * occurrence, as the screen sends it (text, read with TimeUtils.toTimestamp).
 */
public class FuncGestIntermitenteDialogConfirm {

	/**
	 * Stays null until set. Nothing here checks the format of the text.
	 */
	private String dtIni;

	public String getDtIni() {
		return dtIni;
	}

	public void setDtIni(String dtIni) {
		this.dtIni = dtIni;
	}
}

/*
 * Groups one intermittent-worker request: the selected employees, the chosen occurrence type and
 * the confirmation dialog data, each with plain accessors.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.util.List;

public class FuncGestIntermitente {
	
	/**
	 * The setter stores the caller's list reference as is, so later changes to that list show
	 * through; the field stays null until set.
	 */
	private List<FuncGestIntermitenteSelecionado> selectedUsers;
	private FuncGestIntermitenteSelectedType ocorrencia;
	private FuncGestIntermitenteDialogConfirm dialogConfirm;

	public List<FuncGestIntermitenteSelecionado> getSelectedUsers() {
		return selectedUsers;
	}

	public void setSelectedUsers(List<FuncGestIntermitenteSelecionado> selectedUsers) {
		this.selectedUsers = selectedUsers;
	}

	public FuncGestIntermitenteSelectedType getOcorrencia() {
		return ocorrencia;
	}

	public void setOcorrencia(FuncGestIntermitenteSelectedType ocorrencia) {
		this.ocorrencia = ocorrencia;
	}

	public FuncGestIntermitenteDialogConfirm getDialogConfirm() {
		return dialogConfirm;
	}

	public void setDialogConfirm(FuncGestIntermitenteDialogConfirm dialogConfirm) {
		this.dialogConfirm = dialogConfirm;
	}
}

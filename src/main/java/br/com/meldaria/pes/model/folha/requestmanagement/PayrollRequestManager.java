package br.com.meldaria.pes.model.folha.requestmanagement;

public class PayrollRequestManager {
}

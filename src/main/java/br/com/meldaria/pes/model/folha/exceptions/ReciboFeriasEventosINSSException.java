/*
 * Checked exception whose fixed warning is exposed only through toString, leaving getMessage null;
 * the * and # marks are kept verbatim.
 */
package br.com.meldaria.pes.model.folha.exceptions;

public class ReciboFeriasEventosINSSException extends Exception {

	private static final long serialVersionUID = -7123710674586454460L;

	private String msg = "*ATENÇÃO!* Existem eventos de Férias com #configurações desatualizadas (processo descontinuado)#. Necessário entrar em #contato com sua unidade de serviços!#";

	@Override
	public String toString() {
		return this.msg;
	}
}

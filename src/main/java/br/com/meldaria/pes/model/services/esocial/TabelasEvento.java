/*
 * Pairs an event name with a table name through two public fields.
 */
package br.com.meldaria.pes.model.services.esocial;

public class TabelasEvento {
	public String evento;
	public String tabela;
}

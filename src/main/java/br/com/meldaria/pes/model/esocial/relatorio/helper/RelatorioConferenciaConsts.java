/*
 * Holds the six event type code strings that the helper and printer subclasses share and use as
 * report keys.
 */
package br.com.meldaria.pes.model.esocial.relatorio.helper;

public class RelatorioConferenciaConsts
{
	public static final String S5001 = "S-5001";
	public static final String S5002 = "S-5002";
	public static final String S5003 = "S-5003";
	public static final String S5011 = "S-5011";
	public static final String S5012 = "S-5012";
	public static final String S5013 = "S-5013";
}

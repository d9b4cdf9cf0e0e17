/*
 * Holds two package-private int counts, both zero until assigned.
 */
package br.com.meldaria.pes.model.folha;

public class VarFerias {
	int proporcional;
	int vencida;


}

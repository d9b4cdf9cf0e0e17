/*
 * Orders RegistroGuiaResumo entries by the natural order of their getDescricao values, ascending.
 */
package br.com.meldaria.pes.model.folha;

import java.util.Comparator;

public class OrdenaRegistroGuiaResumo implements Comparator<RegistroGuiaResumo> {

	
	public int compare(RegistroGuiaResumo o1, RegistroGuiaResumo o2) {
		return o1.getDescricao().compareTo(o2.getDescricao());
	}
}

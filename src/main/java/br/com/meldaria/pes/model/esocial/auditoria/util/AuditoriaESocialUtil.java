/*
 * Gathers the event codes named by the audit notices in AuditoriaAviso.AVISOS: one method returns
 * their sorted union, the other tells whether a given set touches a notice that uses a reference.
 */
package br.com.meldaria.pes.model.esocial.auditoria.util;

import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaAviso;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuditoriaESocialUtil {
		
	private AuditoriaESocialUtil() {
		super();
	}
	
	public static List<String> getEventosAuditoria() {	
		Set<String> eventos = new HashSet<String>();
		
		for (AuditoriaAviso aviso : AuditoriaAviso.AVISOS) {
			eventos.addAll(aviso.getEventos());
		}
		
		List<String> retorno = new ArrayList<String>(eventos);
		Collections.sort(retorno);
		return retorno;
	}

	/**
	 * Returns true at the first event of a reference-using notice found in the set; an empty set
	 * gives false.
	 */
	public static boolean possuiEventosComReferencia(Set<String> eventos) {
		for (AuditoriaAviso aviso : AuditoriaAviso.AVISOS) {
			if (aviso.isUsaReferencia()) {
				for (String evento : aviso.getEventos()) {
					if (eventos.contains(evento)) {
						return true;
					}
				}
			}
		}
		
		return false;
	}
}

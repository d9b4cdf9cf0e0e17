/*
 * Checked exception that records the default time zone's ID in a public field when it is created.
 */
package br.com.meldaria.pes.model.folha.exceptions;

import java.util.Calendar;
import java.util.GregorianCalendar;

public class BatidaDiscrepanteException extends Exception {

	private static final long serialVersionUID = 7160609555031748583L;

	public String fuso;
	
	public BatidaDiscrepanteException()
	{
		Calendar calendar = new GregorianCalendar();
		// GregorianCalendar uses the default time zone, so fuso reflects the zone in effect at
		// construction.
		this.fuso = calendar.getTimeZone().getID();
	}
}

package br.com.meldaria.pes.model.helpers;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * One holiday found for a period: its day of the month, its date and its description.
 */
public class FeriadoInfoFolha {

	/**
	 * The day of the month is kept apart from dtFeriado; nothing here ties the two together.
	 */
	private final BigDecimal dia;
	private final Timestamp dtFeriado;
	private final String descrFeriado;

	public FeriadoInfoFolha(BigDecimal dia, Timestamp dtFeriado, String descrFeriado) {
		this.dia = dia;
		this.dtFeriado = dtFeriado;
		this.descrFeriado = descrFeriado;
	}

	public BigDecimal getDia() {
		return dia;
	}

	public Timestamp getDtFeriado() {
		return dtFeriado;
	}

	public String getDescrFeriado() {
		return descrFeriado;
	}
}

/*
 * Computes a start and end date for a period within the month of datRef, chosen by tipPer: 'Q' for
 * halves of the month, 'S' for seven-day blocks, and 'M' for the whole month or a span of days
 * starting at datRef. All work happens in the constructor through TimeUtils. Any other tipPer
 * raises PES_E00041.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.sql.Timestamp;

public class LimitePer {

	private Timestamp	datIni	= null;
	private Timestamp	datFim	= null;
	
	public Timestamp getDatIni() {
		return this.datIni;
	}
	
	
	public Timestamp getDatFim() {
		return this.datFim;
	}

	
	public LimitePer(Timestamp datRef, char tipPer, int periodo) {
		if (tipPer == 'Q') {
			this.datIni = TimeUtils.getMonthStart(datRef);
			// Period 1 runs from the month start to 14 days later. Period 2 starts 15 days after
			// the month start and ends at month end. Any other number gives the whole month.
			if (periodo == 1) {
				this.datFim = TimeUtils.dataAddDay(this.datIni, 14);
			} else if (periodo == 2) {
				this.datIni = TimeUtils.dataAddDay(this.datIni, 15);
				this.datFim = TimeUtils.getMonthEnd(this.datIni);
			} else {
				this.datFim = TimeUtils.getMonthEnd(this.datIni);
			}
		} else if (tipPer == 'S') {
			this.datIni = TimeUtils.getMonthStart(datRef);
			// Steps back one day at a time from the month start until dayOfWeek returns 1, so the
			// first block may begin in the previous month.
			while (TimeUtils.dayOfWeek(this.datIni).intValue() != 1) {
				this.datIni = TimeUtils.dataAddDay(this.datIni, -1);
			}
			if (periodo == 1) {
				this.datFim = TimeUtils.dataAddDay(this.datIni, 6);
			} else if ((periodo >= 2) && (periodo <= 6)) {
				// Period n moves the start forward 7*(n-1) days. For example, periodo 3 shifts it
				// 14 days, and the end falls 6 days after that, 20 days past the aligned start.
				for (int i = 0; i < (periodo - 1); i++)
					this.datIni = TimeUtils.dataAddDay(this.datIni, 7);
				this.datFim = TimeUtils.dataAddDay(this.datIni, 6);
			} else {
				// Periods outside 1..6 fall back to the whole calendar month and discard the
				// aligned start.
				this.datIni = TimeUtils.getMonthStart(datRef);
				this.datFim = TimeUtils.getMonthEnd(this.datIni);
			}
		} else if (tipPer == 'M') {
			if (periodo == 0) {
				this.datIni = TimeUtils.getMonthStart(datRef);
				this.datFim = TimeUtils.getMonthEnd(this.datIni);
			} else {
				// A nonzero periodo starts the span at datRef itself. For example, periodo 10 ends
				// 10 days after datRef.
				this.datIni = datRef;
				this.datFim = TimeUtils.dataAddDay(this.datIni, periodo);
			}
		} else
			throw SKError.registry(TSLevel.ERROR, "PES_E00041", new IllegalStateException("O parâmetro Tipo de Período nas funções FDiasUteisPer, FDiasNaoUteisPer e FDiasDescDSR, deve ser 'Q' ou 'S' ou 'M'"));
	}
}

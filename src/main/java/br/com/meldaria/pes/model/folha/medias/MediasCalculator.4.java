/*
 * Computes averages of an amount over past months for dismissal, advance and monthly payroll runs,
 * all of which end in mediaNoPeriodo with a start year, start month and a count of months to look
 * back. The dismissal path runs each acquisition period twice, once ending at the dismissal month
 * and once a month earlier, and validaMesRescisao picks between the two runs by tipMovMedias.
 * Across periods the larger average wins. When generateTFPNEWMED is set, generatedTFPNEWMEDs is
 * replaced with a new list before each run and afterwards points at the list behind the kept
 * result. currentLinhaTFPNEWMED gets flagged with the period mode, so the date, period and divisor
 * fields must be set before any calculation.
 */
package br.com.meldaria.pes.model.folha.medias;

import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoMediaEvento;
import br.com.meldaria.pes.model.folha.medias.especiais.model.MediasEspeciais;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class MediasCalculator {

	    private static boolean trace = false;
		
		/**
		 * These two flags only set the period markers on currentLinhaTFPNEWMED here; tresPer13s is
		 * checked first, so it wins when both are true.
		 */
		private boolean doisPer13s;
		private boolean tresPer13s;
		
		private char perResc; //meses periodo aquisitivo da rescisao
		/**
		 * Lookback lengths for the first, second and third acquisition periods; the second and
		 * third are capped by limiteMeses in calcMediaRescisao.
		 */
		private int qtdUltMesPerResc;
		private int qtdUltMesPerResc2;
		private int qtdUltMesPerResc3;
		private boolean doisPerResc;
		private boolean tresPerResc;
		
		/**
		 * Passed to mediaNoPeriodo only by the dismissal path; the advance and monthly paths pass
		 * -1 and (char) 0 instead.
		 */
		private int maiorValQtdResc;
		private char tipoDivdResc;
		private char tipoDivsResc;
		/**
		 * Selects how validaMesRescisao chooses between the dismissal-month run and the
		 * month-before run: S, G, M or N.
		 */
		private String tipMovMedias;
		
		/**
		 * When null, calcMediaRescisao overwrites it with dtRef, so the value persists on the
		 * instance for later calls.
		 */
		private Timestamp dtDem;
		private Timestamp dtAdm;
		
		/**
		 * Zero means calcMediaMensal uses its default of 12 months or none; any other value is
		 * used as the lookback directly.
		 */
		private int nroMeses;
	
		private boolean generateTFPNEWMED;
		private ArrayList<LinhaTFPNEWMED> generatedTFPNEWMEDs;
		private LinhaTFPNEWMED currentLinhaTFPNEWMED;

/**
 * Returns the dismissal average, taking the best of up to three acquisition periods, each resolved
 * between two start months.
 */
private BigDecimal calcMediaRescisao(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {
	trace("calcMediaRescisao started");
	long start = System.currentTimeMillis();
	BigDecimal result = BigDecimal.ZERO;
	BigDecimal result2 = BigDecimal.ZERO;
	BigDecimal result3 = BigDecimal.ZERO;
	BigDecimal result4 = BigDecimal.ZERO;
	int ano1, mes1, ano2, mes2, diff;
	int numMesesParaTras = 0;
	int limiteMeses = 12;
	// Period type D always looks back 12 months, ignoring qtdUltMesPerResc.
	if (perResc == 'D')
		numMesesParaTras = 12;
	else
		numMesesParaTras = qtdUltMesPerResc;
	if (dtDem == null)
		dtDem = dtRef;
	ano1 = TimeUtils.getYear(dtDem);
	mes1 = TimeUtils.getMonth(dtDem);
	ano2 = TimeUtils.getYear(dtAdm);
	mes2 = TimeUtils.getMonth(dtAdm);
	// Counts months worked, both ends included; dismissal in month 3 and admission in month 11 of
	// the year before give 12 + 3 - 11 + 1 = 5.
	diff = (ano1 * 12 + mes1) - (ano2 * 12 + mes2) + 1;
	// Caps the lookback at the months actually worked. limiteMeses also caps the second and third
	// acquisition periods below, so it is capped too when the first period is shorter.
	if (diff < numMesesParaTras) {
		limiteMeses = diff;
		numMesesParaTras = limiteMeses;
	}
	// Covers a lookback already short enough. With qtdUltMesPerResc 3 and diff 5, the lookback
	// stays 3 but limiteMeses drops from 12 to 5.
	if (diff < limiteMeses)
		limiteMeses = diff;

	ArrayList<LinhaTFPNEWMED> periodo1 = null;
	ArrayList<LinhaTFPNEWMED> periodo2 = null;
	ArrayList<LinhaTFPNEWMED> periodo3 = null;
	ArrayList<LinhaTFPNEWMED> periodo4 = null;
	// Holds the list behind the currently winning result, so it can be restored when a later
	// period does not beat it.
	ArrayList<LinhaTFPNEWMED> backup = new ArrayList<LinhaTFPNEWMED>(50);
	// Dois periodos de 13 salario
	if (doisPer13s || tresPer13s) {
		if (tresPer13s) {
			if (generateTFPNEWMED) {
				currentLinhaTFPNEWMED.setDoisPeriodos("N");
				currentLinhaTFPNEWMED.setTresPeriodos("S");
			}
		} else {
			if (generateTFPNEWMED) {
				currentLinhaTFPNEWMED.setDoisPeriodos("S");
				currentLinhaTFPNEWMED.setTresPeriodos("N");
			}
		}
	} else {
		if (generateTFPNEWMED) {
			currentLinhaTFPNEWMED.setDoisPeriodos("N");
			currentLinhaTFPNEWMED.setTresPeriodos("N");
			currentLinhaTFPNEWMED.setMelhor();
		}
	}
	// Single acquisition period, or type D, which always uses the single-period path.
	if ((!doisPerResc && !tresPerResc) || (perResc == 'D')) {
		int anoInicio = TimeUtils.getYear(dtDem);
		int mesInicio = TimeUtils.getMonth(dtDem);
		if (generateTFPNEWMED) {
			// Taken before any reset, so periodo1 is whatever list was current on entry, which the
			// first run then fills.
			periodo1 = generatedTFPNEWMEDs;
		}
		result = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
				tipoDivsResc, tipMedia);

		// Melhor media de varios tipos de divisores
		generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		// Second run starts one month before the dismissal month with the same lookback.
		anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
				tipoDivsResc, tipMedia);
		if (generateTFPNEWMED) {
			periodo2 = generatedTFPNEWMEDs;
		}
		result = validaMesRescisao(periodo1, result, periodo2, result2);
		// After validaMesRescisao this is the chosen run's list.
		backup = generatedTFPNEWMEDs;
	}
	// Dois periodos de Rescisao
	else {
		// Melhor media de varios tipos de divisores
		int anoInicio = TimeUtils.getYear(dtDem);
		int mesInicio = TimeUtils.getMonth(dtDem);
		result = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
				tipoDivsResc, tipMedia);
		if (generateTFPNEWMED) {
			periodo1 = generatedTFPNEWMEDs;
		}

		generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
				tipoDivsResc, tipMedia);
		if (generateTFPNEWMED) {
			periodo2 = generatedTFPNEWMEDs;
		}
		result = validaMesRescisao(periodo1, result, periodo2, result2);
		backup = generatedTFPNEWMEDs;

		// Inicio da validacao de perido aquisitivo de 13 e six
		if (doisPerResc || tresPerResc) {
			generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			anoInicio = TimeUtils.getYear(dtDem);
			mesInicio = TimeUtils.getMonth(dtDem);
			// The second period starts at the dismissal month again; only the lookback length
			// differs from the first.
			numMesesParaTras = qtdUltMesPerResc2 < limiteMeses ? qtdUltMesPerResc2 : limiteMeses;
			result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
					tipoDivsResc, tipMedia);
			if (generateTFPNEWMED) {
				periodo2 = generatedTFPNEWMEDs;
			}
			generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
			mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
			result3 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
					tipoDivsResc, tipMedia);
			if (generateTFPNEWMED) {
				periodo3 = generatedTFPNEWMEDs;
			}
			// First resolves the second period between its two start months, then competes with
			// the first period's result.
			result2 = validaMesRescisao(periodo2, result2, periodo3, result3);

			// Strictly greater; a tie keeps the earlier period and puts its list back.
			if (result2.compareTo(result) > 0) {
				result = result2;
				// Updated so that a losing third period restores the second period's list, not the
				// first's.
				backup = generatedTFPNEWMEDs;
			} else {
				generatedTFPNEWMEDs = backup;
			}
		}

		if (tresPerResc) {
			generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			anoInicio = TimeUtils.getYear(dtDem);
			mesInicio = TimeUtils.getMonth(dtDem);
			// Same two-run scheme for the third period, with its lookback also capped by
			// limiteMeses.
			numMesesParaTras = qtdUltMesPerResc3 < limiteMeses ? qtdUltMesPerResc3 : limiteMeses;
			result3 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
					tipoDivsResc, tipMedia);
			if (generateTFPNEWMED) {
				periodo3 = generatedTFPNEWMEDs;
			}
			generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
			mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
			result4 = mediaNoPeriodo(anoInicio, mesInicio, numMesesParaTras, vlr, maiorValQtdResc, tipoDivdResc,
					tipoDivsResc, tipMedia);
			if (generateTFPNEWMED) {
				periodo4 = generatedTFPNEWMEDs;
			}
			result3 = validaMesRescisao(periodo3, result3, periodo4, result4);
			if (result3.compareTo(result) > 0) {
				result = result3;
			} else {
				generatedTFPNEWMEDs = backup;
			}
		}

	}

	trace("calcMediaRescisao took: " + (System.currentTimeMillis() - start) + "ms");
	return result;
}

/**
 * Chooses between the dismissal-month run (result, periodo1) and the month-before run (result2,
 * periodo2). S keeps the first, G keeps the larger, M decides by dismissal day, and N always takes
 * the month before. Any other value returns result and leaves the list untouched.
 */
private BigDecimal validaMesRescisao(ArrayList<LinhaTFPNEWMED> periodo1, BigDecimal result,
		ArrayList<LinhaTFPNEWMED> periodo2, BigDecimal result2) {
	if (generateTFPNEWMED) {
		LinhaTFPNEWMED.compareLists(periodo1, periodo2);
	}
	if ("S".equals(tipMovMedias)) {
		if (generateTFPNEWMED)
			generatedTFPNEWMEDs = periodo1;
	} else if ("G".equals(tipMovMedias)) {
		if (result2.compareTo(result) > 0) {
			result = result2;
			if (generateTFPNEWMED)
				generatedTFPNEWMEDs = periodo2;
		} else {
			generatedTFPNEWMEDs = periodo1;
		}
	} else if ("M".equals(tipMovMedias)) {
		// Day 15 or later keeps the dismissal month; day 14 or earlier uses the month before.
		if (TimeUtils.getDay(dtDem) > 14) {
			if (generateTFPNEWMED)
				generatedTFPNEWMEDs = periodo1;
		} else {
			result = result2;
			if (generateTFPNEWMED)
				generatedTFPNEWMEDs = periodo2;
		}
	} else if ("N".equals(tipMovMedias)) {
		result = result2;
		if (generateTFPNEWMED)
			generatedTFPNEWMEDs = periodo2;
	}
	return result;
}

/**
 * Averages the 12 months up to and including the reference month, but only when more than 12
 * months separate admission from the end of that month. Exactly 12 months returns zero without
 * running. The tipMedia argument is not used; "N" is passed instead.
 */
private BigDecimal calcMediaAdiantamento(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {
	trace("calcMediaAdiantamento started");
	long start = System.currentTimeMillis();
	BigDecimal result = BigDecimal.ZERO;
	int numMesesPraTras = 0;
	int qtdMesesAux = (int) TimeUtils.getDifferenceInMonths(dtAdm, TimeUtils.getMonthEnd(dtRef));

	numMesesPraTras = qtdMesesAux > 12 ? 12 : 0;

	if (numMesesPraTras == 0)
		return result;

	int curYear = TimeUtils.getYear(dtRef);
	int curMonth = TimeUtils.getMonth(dtRef);
	if (generateTFPNEWMED) {
		currentLinhaTFPNEWMED.setDoisPeriodos("N");
		currentLinhaTFPNEWMED.setTresPeriodos("N");
		currentLinhaTFPNEWMED.setMelhor();
	}
	result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, -1, (char) 0, (char) 0, "N");

	trace("calcMediaAdiantamento took: " + (System.currentTimeMillis() - start) + "ms");
	return result;
}

/**
 * Like the advance average, but it starts one month before dtRef, and a nonzero nroMeses replaces
 * the 12-month rule even for short contracts.
 */
private BigDecimal calcMediaMensal(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {
	trace("calcMediaMensal started");
	long start = System.currentTimeMillis();
	BigDecimal result = BigDecimal.ZERO;
	int numMesesPraTras = 0;
	int qtdMesesAux = (int) TimeUtils.getDifferenceInMonths(dtAdm, TimeUtils.getMonthEnd(dtRef));

	if (nroMeses == 0)
		numMesesPraTras = qtdMesesAux > 12 ? 12 : 0;
	else
		numMesesPraTras = nroMeses;

	if (numMesesPraTras == 0)
		return result;

	// Reassigns the parameter locally only; the caller's timestamp is not changed.
	dtRef = TimeUtils.dataAdd(dtRef, -1, Calendar.MONTH);
	int curYear = TimeUtils.getYear(dtRef);
	int curMonth = TimeUtils.getMonth(dtRef);

	if (generateTFPNEWMED) {
		currentLinhaTFPNEWMED.setDoisPeriodos("N");
		currentLinhaTFPNEWMED.setTresPeriodos("N");
		currentLinhaTFPNEWMED.setMelhor();
	}
	result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, -1, (char) 0, (char) 0, "N");

	trace("calcMediaMensal took: " + (System.currentTimeMillis() - start) + "ms");
	return result;
}

/**
 * Overload that passes false for the final flag of the full mediaNoPeriodo.
 */
private BigDecimal mediaNoPeriodo(int anoInicio, int mesInicio, int numMesesPraTras, BigDecimal vlr, int qtdmaiores,
		char tipodivd, char tipodivs, String tipMedia) throws Exception {
	return mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, qtdmaiores, tipodivd, tipodivs, tipMedia, false);
}

/**
 * Scans the groups for entries with the current event code, copies their five media types into a
 * new MediasEspeciais, and asks validarCalculoMediaEspecial. The scan stops after the first match
 * that returns true, and an empty list gives false.
 */
private boolean isEventoComMediaEspecial(List<GrupoMediaEvento> gruposMediasEventos, String tipoMedia, int codEventoCorrente) {
	boolean isEventoComMediaEspecial = false;
	for (GrupoMediaEvento grupoMediaEvento : gruposMediasEventos) {
		if (isEventoComMediaEspecial) {
			break;
		}
		if (codEventoCorrente == grupoMediaEvento.getCodEvento().intValue()) {
			MediasEspeciais mediasEspeciais = new MediasEspeciais();
			mediasEspeciais.setMediaTipoDecimoTerceiro(grupoMediaEvento.getMediaTipoDecimoTerceiro());
			mediasEspeciais.setMediaTipoDecimoTerceiroRescisao(grupoMediaEvento.getMediaTipoDecimoTerceiroRescisao());
			mediasEspeciais.setMediaTipoFerias(grupoMediaEvento.getMediaTipoFerias());
			mediasEspeciais.setMediaTipoFeriasRecisao(grupoMediaEvento.getMediaTipoFeriasRecisao());
			mediasEspeciais.setMediaTipoRescisao(grupoMediaEvento.getMediaTipoRescisao());
			isEventoComMediaEspecial = validarCalculoMediaEspecial(tipoMedia, mediasEspeciais);
		}
	}
	return isEventoComMediaEspecial;
}

}

/*
 * Computes averaged amounts over windows of months that end at a reference or dismissal date,
 * using period, divisor and dividend settings held in fields. calcMediaDecimoTerceiro picks one of
 * two setting sets depending on whether tipFol is "R". It may try up to three alternative window
 * lengths and keeps the larger result. Each window is evaluated by mediaNoPeriodo. When
 * generateTFPNEWMED is on, the detail lines for each window are captured by swapping the shared
 * generatedTFPNEWMEDs list before each call. calculaMediasEspeciais adds per-group averages on
 * top, but only when a core parameter enables it.
 */
package br.com.meldaria.pes.model.folha.medias;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.medias.especiais.MediasEspeciaisFactory;
import br.com.meldaria.pes.model.folha.medias.especiais.MediasEspeciaisProvider;
import br.com.meldaria.pes.model.folha.medias.especiais.model.MediasEspeciais;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

public class MediasCalculator {
    /**
     * Static and shared by every instance; when false, the trace calls only log if trace does so
     * internally.
     */
    private static boolean       trace           = false;

    private boolean              ehProvisao;

    private BigDecimal           codRegCalc;

    /**
     * Compared against 'U' and 'D' below: 'U' takes the configured month counts, otherwise the
     * window runs from the start of the year.
     */
    private char                 per13s;
    private int                  qtdUltMesPer13s;
    /**
     * Enable the second and third alternative window lengths in the non-rescission path;
     * tresPer13s takes precedence over doisPer13s when both are set.
     */
    private boolean              doisPer13s      = false, tresPer13s      = false;
    private char                 tipoDivd13s;
    private int                  maiorValQtd13s;
    private char                 tipoDivs13s;
    private boolean              admitidoAnoCorrente;
    
    private int 				 qtdUltMesPer13s2;
    private int 				 qtdUltMesPer13s3;
    
    /**
     * Rescission counterparts of the period settings; per13SResc is a String compared with "U" and
     * "D", unlike the char per13s.
     */
    private boolean doisPerResc = false, tresPerResc = false;    
    private int 				 maiorValQtd13sResc;
    private String 				 per13SResc;
    private char 				 tipoDivd13SResc;
    private char	 			 tipoDivs13SResc;
    private int qtdUltMesResD;
    private int qtdUltMesResD2;
    private int qtdUltMesResD3;
    
    
    private Timestamp            dtDem;

    private Timestamp            dtAdm;
    private String               tipFol;
    private boolean              generateTFPNEWMED;
    /**
     * Filled by the mediaNoPeriodo calls; replaced by fresh lists between windows, so holders of
     * an older reference keep only that window's lines.
     */
    private ArrayList<LinhaTFPNEWMED> generatedTFPNEWMEDs;
    private LinhaTFPNEWMED      currentLinhaTFPNEWMED;
    
    /**
     * Accumulates the event codes of every special-average group across calls; it is never cleared
     * here.
     */
    private List<Integer> eventosDeMediasEspeciais;
	/**
	 * Holds only the current group's event codes during one iteration of calculaMediasEspeciais,
	 * because it is cleared at the end of each group.
	 */
	private List<Integer> eventosDeMediasEspeciasPorGrupo;
	private List<LinhaTFPNEWMED> generatedTFPNEWMEDsEspeciais;
	
 
	/**
	 * Starts from mediaNoPeriodoEsp and adds one period average per group that passes
	 * validarCalculoMediaEspecial; if the parameter is off, the input is returned unchanged.
	 */
	private BigDecimal calculaMediasEspeciais(BigDecimal vlr, Timestamp dtRef, String tipMedia,
            BigDecimal mediaNoPeriodoEsp) throws Exception {
                
        boolean calculaMediaEspecial = MGECoreParameter
                .getParameterAsBoolean("br.com.meldaria.folha.usa.medias.especiais");
        if (calculaMediaEspecial) {
            MediasEspeciaisProvider mediasEspeciais = MediasEspeciaisFactory
                    .getMediasEspeciaisInstance(ContextoFolha.get().getJdbc(), null);
            for (Map.Entry<MediasEspeciais, List<Integer>> mediaEspecial : mediasEspeciais
                    .obterEventosPorGrupo(codRegCalc).entrySet()) {
                MediasEspeciais grupoDeMedia = mediaEspecial.getKey();
                List<Integer> codEvt = mediaEspecial.getValue();
                int linhasAntes = generateTFPNEWMED ? generatedTFPNEWMEDs.size() : 0;
                // Event codes are registered even when the group is later rejected by
                // validarCalculoMediaEspecial.
                eventosDeMediasEspeciais.addAll(codEvt);
                eventosDeMediasEspeciasPorGrupo.addAll(codEvt);
                if (validarCalculoMediaEspecial(tipMedia, grupoDeMedia)) {
                    // Uses the group's own month count, dividend and divisor settings instead of
                    // the instance fields, and passes the trailing true flag.
                    BigDecimal mediaNoPeriodo = mediaNoPeriodo(TimeUtils.getYear(dtRef), TimeUtils.getMonth(dtRef),
                            grupoDeMedia.getQtdMesesPeriodo(), vlr, grupoDeMedia.getMaiorValQtdDividendo(),
                            grupoDeMedia.getTipoDividendo().charAt(0), grupoDeMedia.getTipoDivisor().charAt(0),
                            tipMedia, true);
                   // BigDecimal is immutable, so the sum must be reassigned or it is lost.
                   mediaNoPeriodoEsp = mediaNoPeriodoEsp.add(mediaNoPeriodo);

                }                    
                
                if (generateTFPNEWMED) {
                    // subList is a view of the live list; addAll copies its elements before
                    // generatedTFPNEWMEDs can be replaced.
                    generatedTFPNEWMEDsEspeciais.addAll(generatedTFPNEWMEDs.subList(linhasAntes,
                            generatedTFPNEWMEDs.size()));
                }
                eventosDeMediasEspeciasPorGrupo.clear();
            }
        }
        return mediaNoPeriodoEsp;
    }

	/**
	 * For a rescission payroll (tipFol "R"), the rescission flags of the group apply, and media
	 * type "R" is also accepted. Otherwise only the holiday and 13th flags are checked. Example:
	 * tipMedia "F" on a normal payroll passes when getMediaTipoFerias() is "S".
	 */
	private Boolean validarCalculoMediaEspecial(String tipMedia, MediasEspeciais grupoDeMedia) {
		if ("R".equals(tipFol)) {
			return ((tipMedia.indexOf("F") > -1) && "S".equals(grupoDeMedia.getMediaTipoFeriasRecisao()))
                    || (("D".indexOf(tipMedia) > -1) && "S".equals(grupoDeMedia.getMediaTipoDecimoTerceiroRescisao()))
                    || (("R".equals(tipMedia)) && "S".equals(grupoDeMedia.getMediaTipoRescisao()));
        } else {
            return ((tipMedia.indexOf("F") > -1) && "S".equals(grupoDeMedia.getMediaTipoFerias()))
                    || (("D".indexOf(tipMedia) > -1) && "S".equals(grupoDeMedia.getMediaTipoDecimoTerceiro()));
        }
	}
	
	private BigDecimal calcMediaDecimoTerceiro(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {
        trace("calcMediaDecimoTerceiro started");

        long start = System.currentTimeMillis();

        BigDecimal result = BigDecimal.ZERO;
        // tipFol is dereferenced directly, so it must be non-null here.
        if (tipFol.equals("R")) {
            if (null == dtDem) {
                // A missing dismissal date falls back to the reference date, and that value is
                // written into the field for later calls.
                dtDem = dtRef;
            }
            int numMesesPraTras = 0;
            if ("U".equals(per13SResc)) {
                numMesesPraTras = qtdUltMesResD;
            } else {
                // Counts months from the start of the year up to the dismissal month, inclusive.
                // For example, a difference of 7 gives an 8-month window.
                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getYearStart(dtDem),
                        TimeUtils.getMonthStart(dtDem)) + 1;
            }
            // A zero-month window returns zero without calling mediaNoPeriodo or touching the
            // detail lines.
            if (numMesesPraTras == 0) {
                return result;
            }

            if (admitidoAnoCorrente && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtDem))) {

                // Someone admitted in the dismissal year is averaged only from admission to the
                // dismissal month, inclusive.
                numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, TimeUtils.getMonthStart(dtDem)) + 1);

            }

            ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null;
            ArrayList<LinhaTFPNEWMED> periodo3 = null, periodo4 = null;
 
            ArrayList<LinhaTFPNEWMED> backup = new ArrayList<LinhaTFPNEWMED>(50);

            if (!doisPerResc && !tresPerResc) {

                if (generateTFPNEWMED) {
                    currentLinhaTFPNEWMED.setDoisPeriodos("N");
                    currentLinhaTFPNEWMED.setTresPeriodos("N");

                    // Only the single-period case calls setMelhor on the current line; the
                    // multi-period cases only set the two flags.
                    currentLinhaTFPNEWMED.setMelhor();
                }
            } else {
                if (!tresPerResc) {
                    if (generateTFPNEWMED) {
                        currentLinhaTFPNEWMED.setDoisPeriodos("S");
                        currentLinhaTFPNEWMED.setTresPeriodos("N");

                    }

                } else {
                    if (generateTFPNEWMED) {
                        currentLinhaTFPNEWMED.setDoisPeriodos("N");
                        currentLinhaTFPNEWMED.setTresPeriodos("S");

                    }
                }
            }

            // Single-period settings, or any per13SResc other than "U", evaluate a window at dtDem
            // and a second window anchored at dataAdd(dtDem, -1, 2). validaMesRescisao then
            // settles between the two.
            if ((!doisPerResc && !tresPerResc) || !"U".equals(per13SResc)) {
                int anoInicio = TimeUtils.getYear(dtDem);
                int mesInicio = TimeUtils.getMonth(dtDem);
                if (generateTFPNEWMED) {
                    periodo1 = generatedTFPNEWMEDs;
                }
                result = mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, maiorValQtd13sResc, tipoDivd13SResc,
                        tipoDivs13SResc, tipMedia);

                // A fresh list keeps periodo1 holding only the first window's lines.
                generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);

                anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, 2));
                mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, 2));
                if (!"U".equals(per13SResc)) {
                    // Outside "U" mode the shifted window covers one month fewer.
                    numMesesPraTras--;
                }
                BigDecimal result2 = BigDecimal.ZERO;
                // When per13SResc is "D", the shifted window is skipped if it falls in another
                // year than dtDem; result2 then stays zero.
                if (TimeUtils.getYear(dtDem) == anoInicio || !"D".equals(per13SResc)) {
                    result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, maiorValQtd13sResc,
                            tipoDivd13SResc, tipoDivs13SResc, tipMedia);
                }
                if (generateTFPNEWMED) {
                    periodo2 = generatedTFPNEWMEDs;
                }
                result = validaMesRescisao(periodo1, result, periodo2, result2);
            } else {
                	int curYear = TimeUtils.getYear(dtDem);
                	int curMonth = TimeUtils.getMonth(dtDem);
                	if ((TimeUtils.getYear(dtDem) != curYear)&& !"U".equals(per13SResc)) {
                		return BigDecimal.ZERO;
                	}
                	// In this branch the first window is forced to media type "D", while the
                	// shifted window keeps tipMedia.
                	result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc, tipoDivd13SResc,
                            tipoDivs13SResc, "D");
                    if (generateTFPNEWMED) {
                        periodo1 = generatedTFPNEWMEDs;
                    }

                    generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);

                    curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, 2));
                    curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, 2));
                    BigDecimal result2 = BigDecimal.ZERO;
                    result2 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc,tipoDivd13SResc, tipoDivs13SResc, tipMedia);
                    if (generateTFPNEWMED) {
                        periodo2 = generatedTFPNEWMEDs;
                    }
               	    result = validaMesRescisao(periodo1, result, periodo2, result2);
                                    	    
                    // Remembers the detail lines of the base pair so they can be restored if a
                    // longer window does not win.
                    backup = generatedTFPNEWMEDs;


					// Repeats the same pair of windows with the second configured length,
					// qtdUltMesResD2, or the admission-based count. The pair replaces the base
					// result only if it is strictly greater.
					if (doisPerResc || tresPerResc) {
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
						curYear = TimeUtils.getYear(dtDem);
						curMonth = TimeUtils.getMonth(dtDem);
						numMesesPraTras = qtdUltMesResD2;
						if (admitidoAnoCorrente && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtDem))) {
							numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtDem) + 1);
						}
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
						result2 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc,
								tipoDivd13SResc, tipoDivs13SResc, "D");
						if (generateTFPNEWMED) {
							periodo2 = generatedTFPNEWMEDs;
						}
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);

						curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, 2));
						curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, 2));
						BigDecimal result3 = BigDecimal.ZERO;
						result3 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc,
								tipoDivd13SResc, tipoDivs13SResc, tipMedia);
						if (generateTFPNEWMED) {
							periodo3 = generatedTFPNEWMEDs;
						}
						
						result2= validaMesRescisao(periodo2, result2, periodo3, result3);
						
						if (result2.compareTo(result) > 0) {
							result = result2;
							// When the second pair wins, its lines become the new fallback for the
							// three-period comparison below.
							backup = generatedTFPNEWMEDs;
						} else {
							// On a tie or a loss, the base pair's lines are put back so the detail
							// matches the returned value.
							generatedTFPNEWMEDs = backup;
						}
					}
					
					
					// Third alternative, built with qtdUltMesResD3. It is compared against the
					// result so far, which may already be the second pair's.
					if (tresPerResc) {
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
						curYear = TimeUtils.getYear(dtDem);
						curMonth = TimeUtils.getMonth(dtDem);
						numMesesPraTras = qtdUltMesResD3;
						if (admitidoAnoCorrente && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtDem))) {
							numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtDem) + 1);
						}
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
						BigDecimal result3 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc,
								tipoDivd13SResc, tipoDivs13SResc, "D");
						if (generateTFPNEWMED) {
							periodo3 = generatedTFPNEWMEDs;
						}
						generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
						curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, 2));
						curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, 2));
						BigDecimal result4 = BigDecimal.ZERO;
						result4 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13sResc,
								tipoDivd13SResc, tipoDivs13SResc, tipMedia);
						if (generateTFPNEWMED) {
							periodo4 = generatedTFPNEWMEDs;
						}
						result3=validaMesRescisao(periodo3, result3, periodo4, result4);

						if (result3.compareTo(result) > 0) {
							result = result3;
						} else {
							// If the third pair does not win, the lines saved in backup are
							// restored; otherwise generatedTFPNEWMEDs keeps the fourth window's
							// lines.
							generatedTFPNEWMEDs = backup;
						}
					}
            }

        } else {
            int numMesesPraTras = 0;
            if (per13s == 'U') {
                numMesesPraTras = qtdUltMesPer13s;
            } else {
                // Counts months from the start of the year to dtRef, inclusive. For example, a
                // difference of 5 gives 6 months.
                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getYearStart(dtRef), dtRef) + 1;
            }
            if (numMesesPraTras == 0) {
                return result;
            }
            int curYear = TimeUtils.getYear(dtRef);
            int curMonth = TimeUtils.getMonth(dtRef);
            // The admission adjustment applies only with divisor type 'I' and admission in the
            // reference year.
            if (admitidoAnoCorrente && ((tipoDivs13s == 'I')) && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtRef))) {

                // the admission month only counts when fewer than 15 days of it were left out
                Calendar c = new GregorianCalendar(TimeUtils.getYear(dtAdm), (TimeUtils.getMonth(dtAdm) - 1), TimeUtils
                        .getDay(dtAdm));
                int ultimoDiaMes = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                // Example: admission on the 20th of a 30-day month leaves 30 - 20 = 10 days, which
                // is below 15, so the admission month is dropped.
                if ((ultimoDiaMes - TimeUtils.getDay(dtAdm)) < 15) {


                    numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef));
                } else {
                    numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef) + 1);
                }

            }

            // Provisions always end at dtRef. Otherwise, in "U" mode or on a "D" payroll with no
            // monthly payroll in the reference, the window ends at dataAdd(dtRef, -1, 2).
            if (!ehProvisao) {
                if ((!folhaMensalNaReferencia() && "D".equals(tipFol)) || per13s == 'U') {
                    curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtRef, -1, 2));
                    curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtRef, -1, 2));
                    if (per13s == 'D') {
                        // In 'D' mode the shifted end also shortens the window by one month, so
                        // the span still starts in the same month.
                        numMesesPraTras--;
                    }
                }
            }

            ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null;
            ArrayList<LinhaTFPNEWMED> periodo3 = null;
            if (!doisPer13s && !tresPer13s) {
                if (generateTFPNEWMED) {
                    currentLinhaTFPNEWMED.setDoisPeriodos("N");
                    currentLinhaTFPNEWMED.setTresPeriodos("N");

                    currentLinhaTFPNEWMED.setMelhor();
                }
            } else {
                if (!tresPer13s) {
                    if (generateTFPNEWMED) {
                        currentLinhaTFPNEWMED.setDoisPeriodos("S");
                        currentLinhaTFPNEWMED.setTresPeriodos("N");
                    }
                } else {
                    if (generateTFPNEWMED) {
                        currentLinhaTFPNEWMED.setDoisPeriodos("N");
                        currentLinhaTFPNEWMED.setTresPeriodos("S");
                    }
                }
            }

            // The base window always uses media type "D", whatever tipMedia is.
            result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13s, tipoDivd13s, tipoDivs13s,
                    "D");
            if (generateTFPNEWMED) {
                periodo1 = generatedTFPNEWMEDs;
            }

            // Alternative windows exist only in 'U' mode. They end at the same curYear/curMonth as
            // the base window.
            if ((doisPer13s || tresPer13s) && (per13s == 'U')) {
                numMesesPraTras = qtdUltMesPer13s2;
                // If going back this many months crosses into the previous year, the count is
                // capped at the months elapsed since the start of the year.
                if (TimeUtils.getYear(TimeUtils.dataAdd(dtRef, -numMesesPraTras, 2)) != TimeUtils.getYear(dtRef)) {
                    numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getYearStart(dtRef), dtRef);
                }

                if (admitidoAnoCorrente && ((tipoDivs13s == 'I')) && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtRef))) {

                    Calendar c = new GregorianCalendar(TimeUtils.getYear(dtAdm), (TimeUtils.getMonth(dtAdm) - 1), TimeUtils
                            .getDay(dtAdm));
                    int ultimoDiaMes = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if ((ultimoDiaMes - TimeUtils.getDay(dtAdm)) < 15) {

                        numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef));
                    } else {
                        numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef) + 1);
                    }

                }

                generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
                BigDecimal result2 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13s, tipoDivd13s,
                        tipoDivs13s, "D");
                if (generateTFPNEWMED) {
                    periodo2 = generatedTFPNEWMEDs;
                }

                // Only a strictly greater value replaces the result.
                if (result2.compareTo(result) > 0) {
                    result = result2;
                }
            }

            // Third alternative, using qtdUltMesPer13s3 with the same year cap and admission rules
            // as the second.
            if (tresPer13s && (per13s == 'U')) {
                numMesesPraTras = qtdUltMesPer13s3;
                if (TimeUtils.getYear(TimeUtils.dataAdd(dtRef, -numMesesPraTras, 2)) != TimeUtils.getYear(dtRef)) {
                    numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getYearStart(dtRef), dtRef);
                }

                if (admitidoAnoCorrente && ((tipoDivs13s == 'I')) && (TimeUtils.getYear(dtAdm) == TimeUtils.getYear(dtRef))) {

                    Calendar c = new GregorianCalendar(TimeUtils.getYear(dtAdm), (TimeUtils.getMonth(dtAdm) - 1), TimeUtils
                            .getDay(dtAdm));
                    int ultimoDiaMes = c.getActualMaximum(Calendar.DAY_OF_MONTH);
                    if ((ultimoDiaMes - TimeUtils.getDay(dtAdm)) < 15) {

                        numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef));
                    } else {
                        numMesesPraTras = (int) (TimeUtils.getDifferenceInMonths(dtAdm, dtRef) + 1);
                    }

                }

                generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
                BigDecimal result3 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtd13s, tipoDivd13s,
                        tipoDivs13s, "D");
                if (generateTFPNEWMED) {
                    periodo3 = generatedTFPNEWMEDs;
                }
                if (result3.compareTo(result) > 0) {

                    result = result3;
                }
            }

            if (generateTFPNEWMED) {
                // periodo2 and periodo3 stay null when their windows were not computed.
                // compareLists receives all three and its return value becomes the detail list.
                generatedTFPNEWMEDs = LinhaTFPNEWMED.compareLists(periodo1, periodo2, periodo3);
            }

        }

        // Elapsed time is logged on normal exit only; the early zero-month return skips it.
        trace("calcMediaDecimoTerceiro took: " + (System.currentTimeMillis() - start) + "ms");

        return result;

    }
    
}

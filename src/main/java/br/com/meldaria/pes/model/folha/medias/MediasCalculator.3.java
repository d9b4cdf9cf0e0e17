/*
 * Computes one employee's vacation average at a reference date. The letters in tipMedia, the
 * payroll type tipFol and the perFer or perFerResc parameter choose how the acquisition period and
 * the backward window of months are found. calcMediaFerias reads acquisition periods from the
 * shared quePerAquisMedias query and consults queTfpferVazia only when that query is empty. It
 * reads the FERPRO or FERVEN interpreter variable, with fFerPro as a fallback, then calls
 * mediaNoPeriodo once per candidate window, keeping the larger value or merging pairs through
 * validaMesRescisao. When generateTFPNEWMED is set, it fills currentLinhaTFPNEWMED and swaps
 * generatedTFPNEWMEDs so each window's rows stay in their own list; the query and parameter fields
 * are read without checks and must be set before the call.
 */
package br.com.meldaria.pes.model.folha.medias;

import br.com.meldaria.f1.exceptions.TabelaDeFeriasVaziaException;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * Carries the parameters and employee context for one average calculation. calcMediaFerias can
 * leave generatedTFPNEWMEDs and the REFERENCIA parameter of quePerAquisMedias changed, so an
 * instance carries that state from one call to the next.
 */
public class MediasCalculator {
    /**
     * Static, so a single value is shared by every instance of the class.
     */
    private static boolean trace = false;

    /**
     * When true, the P branch compares dt11Avos against the last day of the reference month,
     * whatever the payroll type. Otherwise it uses the dismissal date for rescissions and the
     * reference date for other payrolls.
     */
    private boolean 	ehProvisao = false;

    // ferias: em que periodo incluir
    private char perFer;
    // ferias: qtd de meses para coleta de valores
    private int qtdUltMesPerFer;
    // ferias: incluir c/ 2 periodos?
    private boolean doisPerFer = false;
    // ferias: incluir c/ 3 periodos?
    private boolean tresPerFer = false;
    // ferias: qual divisor usar? (maior, primeiro ou ultimo)
    private char tipoDivdFer;
    // ferias: valor obtido a partir do calculo de maior valor
    private int maiorValQtdFer = 0;
    // 13: qual divisor usar? (maior, primeiro ou ultimo)
    private char tipoDivsFer;
    // 13: tipo de divisao 1 (primeiro mes ou primeiros 15 dias no primeiro mes)
    private char usaPrimeiroMes;
    // ferias: qtd de meses para coleta de valores periodo 2
    private int qtdUltMesPerFer2;
    // ferias: qtd de meses para coleta de valores periodo 3
    private int qtdUltMesPerFer3;
    // 13: incluir c/ 2 periodos?
    private boolean doisPer13s = false;
    // 13: incluir c/ 3 periodos?
    private boolean tresPer13s = false;

    // resc ferias: incluir c/ 2 periodos?
    private boolean doisPerResc = false;
    // resc ferias: incluir c/ 3 periodos?
    private boolean tresPerResc = false;
    // resc ferias: valor obtido a partir do calculo de maior valor
    private int maiorValQtdFerResc = 0;
    // resc ferias: em que periodo incluir
    private String perFerResc;
    // resc ferias: qual divisor usar? (maior, primeiro ou ultimo)
    private char tipoDivdFerResc;
    // resc 13: qual divisor usar? (maior, primeiro ou ultimo)
    private char tipoDivsFerResc;
    // rescisao: qtd de meses para coleta de valores nas ferias
    private int qtdUltMesResF;
    // rescisao: qtd de meses para coleta de valores nas ferias periodo 2
    private int qtdUltMesResF2;
    // rescisao: qtd de meses para coleta de valores nas ferias periodo 3
    private int qtdUltMesResF3;

    /**
     * Only its comparison with "N" matters here, on the rescission path of the P branch. "N"
     * computes one window ending the month before dismissal. Any other value, null included,
     * computes two windows and merges them through validaMesRescisao.
     */
    private String tipMovMedias;

    // de onde esta sendo calculada a media
    private BigDecimal codEmp;
    /**
     * Together with codEmp, it identifies the employee in the empty-vacation-table exception and
     * in the fFerPro fallback calls.
     */
    private BigDecimal codFunc;
    /**
     * Dismissal date, read only when tipFol is "R". It caps the acquisition period end, sets the
     * month count in the P branch, and anchors windows at the dismissal month and the month before
     * it.
     */
    private Timestamp dtDem;
    /**
     * Admission date. The P branch builds a one-year acquisition period from it when no open
     * period is found, and it is passed to fFerPro in both fallbacks.
     */
    private Timestamp dtAdm;
    /**
     * Payroll type. "R" selects the rescission paths and "F" the vacation-payroll window of the P
     * branch. Most comparisons call tipFol.equals(...), so a null value there throws
     * NullPointerException.
     */
    private String tipFol;

    //variaveis privadas de classe
    private NativeSql quePerAquisMedias;
    /**
     * quePerAquisMedias takes the named parameters REFERENCIA and TIPFOLHA, and its rows supply
     * DTINIAQUI and DTFINAQUI; the code reads later rows as the preceding periods. queTfpferVazia
     * runs only after the first query returns no row. If it also returns none,
     * TabelaDeFeriasVaziaException is raised.
     */
    private NativeSql queTfpferVazia;

    /**
     * Turns on recording of calculation rows. When false, currentLinhaTFPNEWMED is never touched
     * and every periodN list stays null, including those handed to validaMesRescisao.
     */
    private boolean generateTFPNEWMED = false;

    /**
     * The code replaces this field with a new list of capacity 50 before many mediaNoPeriodo calls
     * and keeps the previous list in a local periodN or backup variable. At the end it holds the
     * best window's list, a restored backup, or the merged list from LinhaTFPNEWMED.compareLists.
     */
    private ArrayList<LinhaTFPNEWMED> generatedTFPNEWMEDs;

    // linha sendo incluida em TFPNEWMED
    private LinhaTFPNEWMED currentLinhaTFPNEWMED;

    /**
    * calcula a media de ferias na referencia indicada
    * @param vlr valor acumulado no periodo
    * @param dtRef data de referencia do parametro
    * @param tipMedia nome da media que sera calculada
    * @return BigDecimal da media calculada
    */
    private BigDecimal calcMediaFerias(BigDecimal vlr, Timestamp dtRef, String tipMedia) throws Exception {
        // The branch depends on the letters in tipMedia. A "P" takes the proportional path,
        // otherwise a "V" takes the overdue path, and otherwise tipFol with perFer or perFerResc
        // decides. A tipMedia holding both letters goes the P way.
        trace("calcMediaFerias started");
        long start = System.currentTimeMillis();
        BigDecimal result = BigDecimal.ZERO;
        // Window length for the branch where tipMedia has neither letter. Each mediaNoPeriodo call
        // that uses it gets a freshly assigned value.
        int numMesesPraTras = 0;
        // Set once for all branches. The V branch and the vacation-start case both overwrite
        // REFERENCIA before running the query; only the vacation-start case puts the old value
        // back.
        quePerAquisMedias.setNamedParameter("REFERENCIA", dtRef);
        quePerAquisMedias.setNamedParameter("TIPFOLHA", tipFol);
        // Both result sets are closed in finally blocks. res only ever holds the fallback
        // queTfpferVazia result.
        ResultSet rsQuePerAquisMedias = null;
        ResultSet res = null;
        Timestamp dtIniAqui = null;
        Timestamp dtFinAqui = null;
        // Decides whether the month holding the period start counts as part of the window, by the
        // 15-day rule applied below.
        boolean consideraPrimeiroMes = false;

        if(tipMedia.contains("P")) {
            /*
            * recuperar periodo aquisitivo de referencia
            */
            rsQuePerAquisMedias = quePerAquisMedias.executeQuery();
            // Becomes false when the period is built from the admission date. The row's DTINIAQUI
            // and DTFINAQUI are then never read, because the cursor has no current row.
            boolean temFerias = true;
            if(!rsQuePerAquisMedias.next()) {
            	try {
            		// A row here means the vacation table has data but no period matches the
            		// reference. No row means the table is empty for the employee, and the
            		// calculation stops with the registered exception.
            		res = queTfpferVazia.executeQuery();
            		if(!res.next()) {
            			// The exception is registered at ERROR level under this code through
            			// SKError.registry. The returned object is cast back and thrown, so
            			// nothing after this line runs.
            			throw (TabelaDeFeriasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E00211", new TabelaDeFeriasVaziaException(codEmp, codFunc));
            		}
            		
                    /*
                    * caso nao houver nenhum periodo de ferias aberto,
                    * considerar data de admissao para gerar o periodo aquisitivo
                    */
                    dtIniAqui = dtAdm;
                    // The synthesized period runs one year from admission, ending the day before
                    // the anniversary. For example, admission on 2023-03-15 gives 2023-03-15 to
                    // 2024-03-14.
                    dtFinAqui = TimeUtils.dataAddYear(dtIniAqui,1);
                    dtFinAqui = TimeUtils.dataAddDay(dtFinAqui,-1);
                    temFerias = false;
            	} finally {
            		if(res != null) {
            			res.close();
            			res = null;
            		}
            	}
            }

            try {

                // valor da variavel FERPRO
                int feriasProp = 0;
                try {
                	// Uses the value already held by the formula interpreter when possible. Any
                	// exception there, including a failed cast or a null being unboxed, falls back
                	// to fFerPro up to the end of the reference month in mode "RP".
                	feriasProp = (Integer) ContextoFolha.get().getFormulaInterpreterFolha().getVariable("FERPRO");
                } catch(Exception e) {
                	trace("N\u00e3o foi poss\u00edvel recuperar o valor da vari\u00e1vel FERPRO. Realizando novo c\u00e1lculo para a vari\u00e1vel");
            		feriasProp = BibliotecaFolha.fFerPro(codEmp, codFunc, dtAdm, TimeUtils.getMonthEnd(dtRef), 0, 0, "RP", false);
                }
                
                // With no proportional entitlement the average is zero; the finally below still
                // closes the period result set. A negative value passes this check but fails the
                // positive check further down, so it also yields zero.
                if(feriasProp == 0) {
                    result = BigDecimal.ZERO;
                    return result;
                }

                /*
                * data 11/12 avos
                */
                if(temFerias) {
                    // Only a real period row overrides the admission-based dates built above.
                    dtIniAqui = rsQuePerAquisMedias.getTimestamp("DTINIAQUI");
                    dtFinAqui = rsQuePerAquisMedias.getTimestamp("DTFINAQUI");
                }
                // dt11Avos is one month before the next period starts, which is the start of the
                // period's last month. For example, a period ending 2024-02-29 gives a next start
                // of 2024-03-01 and dt11Avos of 2024-02-01.
                Timestamp dtIniProxPer = TimeUtils.dataAddDay(dtFinAqui,1);
                Timestamp dt11Avos = TimeUtils.dataAdd(dtIniProxPer, -1, Calendar.MONTH);
                // Due date compared with dt11Avos: the end of the reference month for provisions,
                // the dismissal date for rescissions, otherwise the reference date itself.
                Timestamp dtVen = ehProvisao ?  TimeUtils.getMonthEnd(dtRef) : (( "R".equals(tipFol) ) ? dtDem : dtRef);

                // Moves to the next one-year period while the due date is after dt11Avos and
                // getDifference between them is at least 14. For a period 2023-03-01 to 2024-02-29
                // and a due date of 2024-02-20 that passes both tests, the period becomes
                // 2024-03-01 to 2025-02-28 with dt11Avos 2025-02-01, and the loop stops.
                while(dtVen.compareTo(dt11Avos) == 1 && TimeUtils.getDifference(dtVen, dt11Avos) >= 14) {
                    dtIniAqui = TimeUtils.dataAddDay(dtFinAqui,1);
                    dtFinAqui = TimeUtils.dataAddYear(dtIniAqui,1);
                    dtFinAqui = TimeUtils.dataAddDay(dtFinAqui,-1);
                    dtIniProxPer = TimeUtils.dataAddDay(dtFinAqui,1);
                    dt11Avos = TimeUtils.dataAdd(dtIniProxPer, -1, Calendar.MONTH);
                }

                // verificar se usa primeiro mes
                if("N".equals(Character.toString(usaPrimeiroMes))) {
                	// The first month counts only if the period starts with 15 or more days left
                	// in that month, counting the start day. A start on the 10th of a 31-day month
                	// gives 31 - 10 + 1 = 22, so it counts; a start on the 20th gives 12, so it
                	// does not. Any usaPrimeiroMes other than 'N' always counts it.
                	consideraPrimeiroMes = ((TimeUtils.getDay(TimeUtils.getMonthEnd(dtIniAqui)) - TimeUtils.getDay(dtIniAqui)) + 1) >= 15;
                } else {
                	consideraPrimeiroMes = true;
                }

                /*
                 * verificar se o periodo aquisitivo atual termina
                 * apos a data de demissao (para caso de contrato rescindido)
                 */
                if(tipFol.equals("R") && dtFinAqui.after(dtDem)) {
                	// Caps the period at the dismissal date, so the end written to the calculation
                	// row is never later than dismissal.
                	dtFinAqui = dtDem;
                }

                /*
                * coletar valores conforme regra de parametros
                */
                if(feriasProp > 0) {

                	// definir meses para considerar
                	Timestamp mesInicio = dtRef;
            		// The backward window starts from the reference month. The rescission branch
            		// below moves it to the month before dismissal for its second window.
            		int curYear = TimeUtils.getYear(mesInicio);
            		int curMonth = TimeUtils.getMonth(mesInicio);

                    // For rescissions, the count runs up to the dismissal month instead of the
                    // reference month.
                    int ano1 = TimeUtils.getYear((tipFol.equals("R") ? dtDem : dtRef));
                    int mes1 = TimeUtils.getMonth((tipFol.equals("R") ? dtDem : dtRef));
                    int ano2 = TimeUtils.getYear(dtIniAqui);
                    int mes2 = TimeUtils.getMonth(dtIniAqui);
                    // Counts months from the period start month to the reference or dismissal
                    // month, both included. Reference 2024-05 and start 2023-08 give (2024*12+5) -
                    // (2023*12+8) + 1 = 24293 - 24284 + 1 = 10, or 9 when the first month is not
                    // counted.
                    int mesesParaTras = ( (ano1 * 12) + mes1) - ( (ano2 * 12) + mes2) + 1;
                    if(!consideraPrimeiroMes) {
                    	mesesParaTras--;
                    }
                    
                    // Records the period that was used and marks the row as a single-period
                    // calculation.
                    if(generateTFPNEWMED) {
                    	currentLinhaTFPNEWMED.setDtIniAquisitivo(dtIniAqui);
                    	currentLinhaTFPNEWMED.setDtFimAquisitivo(dtFinAqui);
                    	currentLinhaTFPNEWMED.setMelhor();
                    	currentLinhaTFPNEWMED.setDoisPeriodos("N");
                    	currentLinhaTFPNEWMED.setTresPeriodos("N");
                    }

                    // definir valores existentes nos meses
                    if(tipFol.equals("R")) {
                    	if(!"N".equals(tipMovMedias)) {
                    		
                    		ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null;
                    		
                            if(generateTFPNEWMED) {
                            	// Keeps the list that was in the field during the first call. The
                            	// field is swapped for a new list before the second call, so each
                            	// window's rows stay apart.
                            	periodo1 = generatedTFPNEWMEDs;
                            }
                    		// The first window ends at the reference month and uses the rescission
                    		// parameters with the caller's tipMedia.
                    		result = mediaNoPeriodo(curYear, curMonth, mesesParaTras, vlr, qtdUltMesResF, tipoDivdFerResc, tipoDivsFerResc, tipMedia);

                            // mes anterior a data de demissao
                    		generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
                    		curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
                    		curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
                    		// The second window ends the month before dismissal and is one month
                    		// shorter than the first, to match its earlier end.
                    		BigDecimal result2 = mediaNoPeriodo(curYear, curMonth, mesesParaTras-1, vlr, qtdUltMesResF, tipoDivdFerResc, tipoDivsFerResc, tipMedia);
                    		if(generateTFPNEWMED) {
                    			periodo2 = generatedTFPNEWMEDs;
                    		}
                            // validaMesRescisao receives both averages with their row lists, and
                            // its return value becomes the average.
                            result = validaMesRescisao(periodo1, result, periodo2, result2);
                    	} else {
                            // mes anterior a data de demissao
                    		curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
                    		curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
                    		// Only the window ending the month before dismissal, using the
                    		// vacation-payroll parameters and type "F" instead of the rescission
                    		// ones.
                    		result = mediaNoPeriodo(curYear, curMonth, mesesParaTras-1, vlr, qtdUltMesPerFer, tipoDivdFer, tipoDivsFer, "F");
                    	}
                    } else if(tipFol.equals("F")) {
                    	if(perFer != 'P') {
                    		// Unless the period-based rule 'P' is set, the fixed qtdUltMesPerFer
                    		// count replaces the month count derived from the period.
                    		mesesParaTras = qtdUltMesPerFer;
                    	}
                    	
                        result = mediaNoPeriodo(curYear, curMonth, mesesParaTras, vlr, qtdUltMesPerFer, tipoDivdFer, tipoDivsFer, "F");
                    }
                }
            } finally {
            	// Runs on every exit from the try, including the early zero return. A failed close
            	// is printed and swallowed, so it cannot replace the method's own result or
            	// exception.
            	if(rsQuePerAquisMedias != null) {
            		try {
            			rsQuePerAquisMedias.close();
            			rsQuePerAquisMedias = null;
            		} catch (Exception t) {
            			System.out.println("Falha ao fechar ResultSet de periodo aquisitivo de ferias para m\u00e9dias");
            			rsQuePerAquisMedias = null;
            		}
            	}
            }
        } else if(tipMedia.contains("V")) {

        	/*
        	 * recuperar periodo aquisitivo de referencia
        	 */
            quePerAquisMedias.setNamedParameter("REFERENCIA", TimeUtils.dataAdd(dtRef, 1, Calendar.MONTH));
        	rsQuePerAquisMedias = quePerAquisMedias.executeQuery();
        	boolean temFerias = true;
            if(!rsQuePerAquisMedias.next()) {
            	try {
            		res = queTfpferVazia.executeQuery();
            		if(!res.next()) {
            			throw (TabelaDeFeriasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E00211", new TabelaDeFeriasVaziaException(codEmp, codFunc));
            		}
            		
            		// caso nao houver nenhum periodo de ferias aberto, sem media para calculo
                	result = BigDecimal.ZERO;
                	return result;
            	} finally {
            		if(res != null) {
            			res.close();
            			res = null;
            		}
            	}
            }
            try {
            	
                // valor da variavel FERVEN
                int feriasVen = 0;
            	try {
            		// Same lookup as FERPRO in the P branch, but for FERVEN, with fallback mode
            		// "RV".
            		feriasVen = (Integer) ContextoFolha.get().getFormulaInterpreterFolha().getVariable("FERVEN");
            	} catch(Exception e) {
            		trace("N\u00e3o foi poss\u00edvel recuperar o valor da vari\u00e1vel FERVEN. Realizando novo c\u00e1lculo para a vari\u00e1vel");
            		feriasVen = BibliotecaFolha.fFerPro(codEmp, codFunc, dtAdm, TimeUtils.getMonthEnd(dtRef), 0, 0, "RV", false);
            	}
                
                // No overdue entitlement gives zero. A negative value also ends as zero because
                // the collection step needs a positive value.
                if( feriasVen == 0 ) {
                    result = BigDecimal.ZERO;
                    return result;
                }

                /*
                * setar periodos
                */
                if(temFerias) {
                    // temFerias never becomes false in this branch, because a missing row returns
                    // early. The dates therefore always come from the row.
                    dtIniAqui = rsQuePerAquisMedias.getTimestamp("DTINIAQUI");
                    dtFinAqui = rsQuePerAquisMedias.getTimestamp("DTFINAQUI");
                }

                // verificar se usa primeiro mes
                if("N".equals(Character.toString(usaPrimeiroMes))) {
                	consideraPrimeiroMes = ((TimeUtils.getDay(TimeUtils.getMonthEnd(dtIniAqui)) - TimeUtils.getDay(dtIniAqui)) + 1) >= 15;
                } else {
                	consideraPrimeiroMes = true;
                }
                
                /*
                 * verificar se o periodo aquisitivo atual termina
                 * apos a data de demissao (para caso de contrato rescindido)
                 */
                if(tipFol.equals("R") && dtFinAqui.after(dtDem)) {
                	// Caps the period end at dismissal before the window end is derived from it.
                	dtFinAqui = dtDem;
                }

                /*
                * coletar valores conforme regra de parametros
                * vencidas leva em consideracao apenas o periodo aquisitivo aberto,
                * nao levando em consideracao o mes da saida de ferias
                */
                if(feriasVen > 0) {
                	// The window ends at the period end month, or one month earlier when start and
                	// end have the same month number. For example, a period 2023-05-10 to
                	// 2024-05-09 ends the window at 2024-04.
                	Timestamp mesInicio = dtFinAqui;
                	if(TimeUtils.getMonth(dtIniAqui) == TimeUtils.getMonth(dtFinAqui)) {
                		mesInicio = TimeUtils.dataAdd(dtFinAqui, -1, Calendar.MONTH);
                	}

                	int curYear = TimeUtils.getYear(mesInicio);
                	int curMonth = TimeUtils.getMonth(mesInicio);
                	// When the first month is not counted, the end moves one month later so the
                	// 12-month window drops the start month. A period 2023-05-20 to 2024-05-19
                	// first gives 2024-04, then 2024-05, covering 2023-06 to 2024-05.
                	if(!consideraPrimeiroMes) {
                		curYear = TimeUtils.getYear(TimeUtils.dataAdd(mesInicio, 1, Calendar.MONTH));
                		curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(mesInicio, 1, Calendar.MONTH));
                	}
                    
                    if(generateTFPNEWMED) {
                    	currentLinhaTFPNEWMED.setDtIniAquisitivo(dtIniAqui);
                    	currentLinhaTFPNEWMED.setDtFimAquisitivo(dtFinAqui);
                    	currentLinhaTFPNEWMED.setMelhor();
                    	currentLinhaTFPNEWMED.setDoisPeriodos("N");
                    	currentLinhaTFPNEWMED.setTresPeriodos("N");
                    }

                    // Always a 12-month window, using the vacation-payroll divisor parameters.
                    result = mediaNoPeriodo(curYear, curMonth, 12, vlr, qtdUltMesPerFer, tipoDivdFer, tipoDivsFer, "F");
                }
            } finally {
            	if(rsQuePerAquisMedias != null) {
            		try {
            			rsQuePerAquisMedias.close();
            			rsQuePerAquisMedias = null;
            		} catch (Exception t) {
            			System.out.println("Falha ao fechar ResultSet de periodo aquisitivo de ferias para m\u00e9dias");
            			rsQuePerAquisMedias = null;
            		}
            	}
            }
        } else {
            // Neither letter is present. Non-rescission payrolls use perFer; rescissions use
            // perFerResc.
            if(!tipFol.equals("R") ) {
                if(perFer == 'P') {
                    /*
                    * considerar saida de ferias, caso esteja setada
                    */
                    Timestamp dtSaidaFerias = ContextoFolha.get().getDtSaidaFerias();
                    // Saves the current REFERENCIA and runs the query at the vacation start date
                    // when one is set. It then restores the saved value at once, so later uses of
                    // the query see the original reference.
                    Timestamp datRef = (Timestamp)quePerAquisMedias.getValueParameter("REFERENCIA");
                    if(dtSaidaFerias != null) {
                        quePerAquisMedias.setNamedParameter("REFERENCIA", dtSaidaFerias);
                    }
                    rsQuePerAquisMedias = quePerAquisMedias.executeQuery();
                    quePerAquisMedias.setNamedParameter("REFERENCIA", datRef);
                    // An empty result again separates an empty vacation table, which throws, from
                    // no open period, which leaves the average at zero.
                    if(!rsQuePerAquisMedias.next()) {
                    	
                    	try {
                    		res = queTfpferVazia.executeQuery();
                    		if(!res.next()) {
                    			throw (TabelaDeFeriasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E00211", new TabelaDeFeriasVaziaException(codEmp, codFunc));
                    		}
                    		
	                        // caso nao houver nenhum periodo de ferias aberto, sem media para calculo
	                        result = BigDecimal.ZERO;
                    	} finally {
	                		if(res != null) {
	                			res.close();
	                			res = null;
	                		}
	                	}
	                } else {
	                	try {
	                        // The window normally ends at the period end but never after the
	                        // reference. A period ending after datRef ends the window the month
	                        // before datRef, which leaves out the vacation start month.
	                        Timestamp mesInicio = rsQuePerAquisMedias.getTimestamp( "DTFINAQUI" );
	                
	                        // verificar se deve excluir mes atual (caso seja mes de saida de ferias)
	                        Timestamp refMenos1 = TimeUtils.dataAdd(datRef, -1, Calendar.MONTH);
	                        if(mesInicio.after(datRef)) {
	                        	mesInicio = refMenos1;
	                        }
	                        
	                        // verificar quantidade de meses do periodo aquisitivo aberto
	                        numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"),
	                        		TimeUtils.dataAddDay( mesInicio, 1 ) );
	                        numMesesPraTras += mesInicio.compareTo(refMenos1) == 0 ? 1 : 0;
	                        
	                        // verificar se usa primeiro mes
	                        if("N".equals(Character.toString(usaPrimeiroMes))) {
	                        	// Applies the 15-day first-month rule to this row's start date.
	                        	consideraPrimeiroMes = ((TimeUtils.getDay(TimeUtils.getMonthEnd(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) - TimeUtils.getDay(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) + 1) >= 15;
	                        } else {
	                        	consideraPrimeiroMes = true;
	                        }
	                        
	                        // se o mes inicio e final do periodo aquisitivo sao iguais, verificar regra de considerar o primeiro mes
	                        if(TimeUtils.getMonth(mesInicio) == TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) {
	                        	mesInicio = TimeUtils.dataAdd(mesInicio, -1, Calendar.MONTH);
	                        }
	                        
	                        int curYear = TimeUtils.getYear(mesInicio);
	                        int curMonth = TimeUtils.getMonth(mesInicio);
	                        // When the first month is not counted, the window end moves one month
	                        // later, as in the overdue branch.
	                        if(!consideraPrimeiroMes) {
	                        	curYear = TimeUtils.getYear(TimeUtils.dataAdd(mesInicio, 1, Calendar.MONTH));
	                        	curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(mesInicio, 1, Calendar.MONTH));
	                        }
	                        // When the period starts and ends in the same month number and
	                        // curMonth is 0, the month wraps to December of the previous year.
	                        if(TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI")) == TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))
	                        		&& curMonth == 0) {
	                        	curMonth = 12;
	                        	curYear--;
	                        }

	                        // obter valor do periodo aquisitivo em aberto parametrizado
	                        ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null, periodo3 = null;
	                        // The row's two- or three-period flags follow doisPer13s and
	                        // tresPer13s. The extra periods actually computed below follow
	                        // doisPerFer and tresPerFer.
	                        if(doisPer13s || tresPer13s) {
	                        	if(!tresPer13s) {
	                        		
	                                if(generateTFPNEWMED) {
	                                	currentLinhaTFPNEWMED.setDoisPeriodos("S");
	                                	currentLinhaTFPNEWMED.setTresPeriodos("N");
	                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                }
	                        	} else {
	                                if(generateTFPNEWMED) {
	                                	currentLinhaTFPNEWMED.setDoisPeriodos("N");
	                                	currentLinhaTFPNEWMED.setTresPeriodos("S");
	                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                }
	                        	}
	                        } else {
	                            if(generateTFPNEWMED) {
	                            	currentLinhaTFPNEWMED.setDoisPeriodos("N");
	                            	currentLinhaTFPNEWMED.setTresPeriodos("N");
	                            	currentLinhaTFPNEWMED.setMelhor();
	                            	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                            	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                            }
	                        }
	                        // Computes the open period with maiorValQtdFer as the count argument.
	                        // Its row list is kept as periodo1.
	                        result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFer, tipoDivdFer, tipoDivsFer, "F");
	                        
	                        if(generateTFPNEWMED) {
	                        	periodo1 = generatedTFPNEWMEDs;
	                        }

	                        /*
	                        * obter valor do primeiro periodo antigo anterior ao parametrizado
	                        */
	                        if(doisPerFer || tresPerFer) {
	                        	
	                        	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	                            // Takes the next row of the same query as the preceding period.
	                            // When there is no further row, this step is skipped and the
	                            // current result stands.
	                            if(rsQuePerAquisMedias.next()) {
	                                // Uses the full length of that period: getDifferenceInMonths
	                                // from its start to the day after its end.
	                                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp( "DTINIAQUI" ), TimeUtils.dataAddDay(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1));
	                                if(generateTFPNEWMED) {
	                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                }

	                                // verificar se usa primeiro mes
	                                if("N".equals(Character.toString(usaPrimeiroMes))) {
	                                	consideraPrimeiroMes = ((TimeUtils.getDay(TimeUtils.getMonthEnd(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) - TimeUtils.getDay(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) + 1) >= 15;
	                                } else {
	                                	consideraPrimeiroMes = true;
	                                }
	                                
	                                curYear = TimeUtils.getYear(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                curMonth = TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                if(!consideraPrimeiroMes) {
	                                	curYear = TimeUtils.getYear(TimeUtils.dataAdd(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1, Calendar.MONTH));
	                                	curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1, Calendar.MONTH));
	                                }
	                                // Because && short-circuits, curMonth is decremented only when
	                                // the period starts and ends in the same month number. A value
	                                // reaching 0 then wraps to December of the previous year.
	                                if(TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI")) == TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))
	                                		&& --curMonth == 0) {
	                                	curMonth = 12;
	                                	curYear--;
	                                }

	                                BigDecimal result2 = null;
	                                // Passes curYear - 1, a year before the period's end year, and
	                                // keeps whichever of the two averages is larger.
	                                result2 = mediaNoPeriodo(curYear - 1, curMonth, numMesesPraTras, vlr, qtdUltMesPerFer, tipoDivdFer, tipoDivsFer, "F");
	                                if(generateTFPNEWMED) {
	                                	periodo2 = generatedTFPNEWMEDs;
	                                }
	                                if(result2.compareTo(result) > 0) {
	                                    result = result2;
	                                }
	                            }
	                        }
	                        
	                        /*
	                        * obter valor do segundo periodo antigo anterior ao parametrizado
	                        */
	                        if(tresPerFer) {
	                        	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	                            // A third row, if present, is taken as the period before the
	                            // previous one.
	                            if(rsQuePerAquisMedias.next()) {
	                                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp( "DTINIAQUI" ), TimeUtils.dataAddDay(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1));
	                                if(generateTFPNEWMED) {
	                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                }

	                                // verificar se usa primeiro mes
	                                if("N".equals(Character.toString(usaPrimeiroMes))) {
	                                	consideraPrimeiroMes = ((TimeUtils.getDay(TimeUtils.getMonthEnd(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) - TimeUtils.getDay(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))) + 1) >= 15;
	                                } else {
	                                	consideraPrimeiroMes = true;
	                                }
	                                
	                                curYear = TimeUtils.getYear(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                curMonth = TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                if(!consideraPrimeiroMes) {
	                                	curYear = TimeUtils.getYear(TimeUtils.dataAdd(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1, Calendar.MONTH));
	                                	curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"), 1, Calendar.MONTH));
	                                }
	                                if(TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI")) == TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"))
	                                		&& --curMonth == 0) {
	                                	curMonth = 12;
	                                	curYear--;
	                                }

	                                BigDecimal result3 = null;
	                                // Passes curYear - 2 and keeps this average only if it beats
	                                // the best so far.
	                                result3 = mediaNoPeriodo(curYear - 2, curMonth, numMesesPraTras, vlr, qtdUltMesPerFer, tipoDivdFer, tipoDivsFer, "F");
	                                if(generateTFPNEWMED) {
	                                	periodo3 = generatedTFPNEWMEDs;
	                                }
	                                if(result3.compareTo(result) > 0) {
	                                    result = result3;
	                                }
	                            }
	                        }
	                        
	                        // gravar iteracoes de periodos de calculo
	    	         		if(generateTFPNEWMED) {
	    	         			// LinhaTFPNEWMED.compareLists receives all three lists, with any
	    	         			// period not computed passed as null. Its result replaces the row
	    	         			// list.
	    	         			generatedTFPNEWMEDs = LinhaTFPNEWMED.compareLists(periodo1, periodo2, periodo3);
	    	         		}
	                	} catch (Exception e) {
	                		// Rethrown unchanged; the finally still closes the result set.
	                		throw e;
	                	} finally {
	                    	if(rsQuePerAquisMedias != null) {
	                    		try {
	                    			rsQuePerAquisMedias.close();
	                    			rsQuePerAquisMedias = null;
	                    		} catch (Exception t) {
	                    			System.out.println("Falha ao fechar ResultSet de periodo aquisitivo de ferias para m\u00e9dias");
	                    			rsQuePerAquisMedias = null;
	                    		}
	                    	}
	                	}
	                }
	            } else {
	                /*
	                * recuperar primeiro mes anterior ao mes de referencia
	                * para caso de ultimo salario nao for referencia
	                */
	                numMesesPraTras = qtdUltMesPerFer;
	                int curYear = TimeUtils.getYear(dtRef);
	                int curMonth = TimeUtils.getMonth(dtRef);
	
	                // obter valor do period aberto parametrizado
	                ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null, periodo3 = null, backup = null;
	                if(doisPer13s || tresPerFer) {
	                	if(!tresPerFer) {
	                		
	                        if(generateTFPNEWMED) {
	        	         	    currentLinhaTFPNEWMED.setDoisPeriodos("S");
	                		    currentLinhaTFPNEWMED.setTresPeriodos("N");
	                        }
	                	} else {
	                        if(generateTFPNEWMED) {
	        	         	    currentLinhaTFPNEWMED.setDoisPeriodos("N");
	                		    currentLinhaTFPNEWMED.setTresPeriodos("S");
	                        }
	                	}
	                } else {
	                    if(generateTFPNEWMED) {
	        	         	currentLinhaTFPNEWMED.setDoisPeriodos("N");
	        	         	currentLinhaTFPNEWMED.setTresPeriodos("N");
	        	         	currentLinhaTFPNEWMED.setMelhor();
	                    }
	                }
	                // A fixed qtdUltMesPerFer months ending the month before dtRef, with January
	                // wrapping back. For example, a reference of 2024-01 ends the window at
	                // 2023-12.
	                result = mediaNoPeriodo(( curMonth == 1 ? curYear - 1 : curYear ), ( curMonth == 1 ? 12 : curMonth - 1 ), numMesesPraTras, vlr, maiorValQtdFer, tipoDivdFer, tipoDivsFer, "F");
	                if(generateTFPNEWMED) {
	                	periodo1 = generatedTFPNEWMEDs;
	                	backup = generatedTFPNEWMEDs;
	                }
	                
	                /*
	                * obter valor do primeiro period anterior ao parametrizado
	                */
	                if(doisPerFer || tresPerFer) {
	                	// A second window of qtdUltMesPerFer2 months with the same end month.
	                	// backup holds the rows of the best window so far, and the field is
	                	// restored to it when this window loses.
	                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		                numMesesPraTras = qtdUltMesPerFer2;
		                BigDecimal result2 = mediaNoPeriodo(( curMonth == 1 ? curYear - 1 : curYear ), ( curMonth == 1 ? 12 : curMonth - 1 ), numMesesPraTras, vlr, maiorValQtdFer, tipoDivdFer, tipoDivsFer, "F");
		                if(generateTFPNEWMED) {
		                	periodo2 = generatedTFPNEWMEDs;
		                }
		                if(result2.compareTo(result) > 0) {
		                    result = result2;
		                    backup = generatedTFPNEWMEDs;
		                } else {
		                	generatedTFPNEWMEDs = backup;
		                }
	                }
	
	                /*
	                * obter valor do segundo period anterior ao parametrizado
	                */
	                if(tresPerFer) {
	                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		                // A third window of qtdUltMesPerFer3 months, compared and restored the
		                // same way.
		                numMesesPraTras = qtdUltMesPerFer3;
		                BigDecimal result3 = mediaNoPeriodo(( curMonth == 1 ? curYear - 1 : curYear ), ( curMonth == 1 ? 12 : curMonth - 1 ), numMesesPraTras, vlr, maiorValQtdFer, tipoDivdFer, tipoDivsFer, "F");
		                if(generateTFPNEWMED) {
	                		periodo3 = generatedTFPNEWMEDs;
	                	}
		                if(result3.compareTo(result) > 0) {
		                    result = result3;
		                    backup = generatedTFPNEWMEDs;
		                } else {
		                	generatedTFPNEWMEDs = backup;
		                }
	                }
	            }
	        } else {
	            // "U" builds windows around the dismissal date. Any other value, null included,
	            // uses the acquisition periods from the query.
	            if( "U".equals(perFerResc)) {

	            	if(doisPerResc || tresPerResc) {
	            		
	            		/*
	            		 * obter primeiro periodo parametrizado (ferias)
	            		 */
	                	numMesesPraTras = qtdUltMesResF;
	                	int curYear = TimeUtils.getYear(dtDem);
		                int curMonth = TimeUtils.getMonth(dtDem);
		                
		                // obter value do period aberto parametrizado
		                ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null, periodo3 = null, periodo4 = null;
	                	// Starts as an empty list and is later replaced by the winning pair's
	                	// rows.
	                	ArrayList<LinhaTFPNEWMED> backup = new ArrayList<LinhaTFPNEWMED>(50);
		                if(doisPerResc || tresPerResc) {
		                	if(!tresPerResc) {
		                		
		                        if(generateTFPNEWMED) {
		        	         	    currentLinhaTFPNEWMED.setDoisPeriodos("S");
		                		    currentLinhaTFPNEWMED.setTresPeriodos("N");
		                        }
		                	} else {
		                        if(generateTFPNEWMED) {
		        	         	    currentLinhaTFPNEWMED.setDoisPeriodos("N");
		                		    currentLinhaTFPNEWMED.setTresPeriodos("S");
		                        }
		                	}
		                } else {
		                    if(generateTFPNEWMED) {
		        	         	currentLinhaTFPNEWMED.setDoisPeriodos("N");
		        	         	currentLinhaTFPNEWMED.setTresPeriodos("N");
		        	         	currentLinhaTFPNEWMED.setMelhor();
		                    }
		                }
		                // The first window ends at the dismissal month, with the rescission count
		                // maiorValQtdFerResc and type "F".
		                result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
		                if(generateTFPNEWMED) {
		                	periodo1 = generatedTFPNEWMEDs;
		                }

		                /*
		                 * obter valores conforme mes anterior a data de rescisao (13o.)
		                 */
	                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	            		int anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
	            		int mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
	            		// Same length, ending the month before dismissal and using the caller's
	            		// tipMedia. validaMesRescisao then combines the pair.
	            		BigDecimal result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, tipMedia);

	            		if(generateTFPNEWMED) {
	            			periodo2 = generatedTFPNEWMEDs;
	            		}

		                // realizar comparacao dos dois periodos
		            	result = validaMesRescisao(periodo1, result, periodo2, result2);
		            	// backup takes the list from the month-before-dismissal call, which is the
		            	// one still in the field.
		            	backup = generatedTFPNEWMEDs;

	            		/*
	            		 * obter segundo periodo parametrizado (ferias)
	            		 */
		                if(doisPerResc || tresPerResc) {
	                    	// Repeats the pair with qtdUltMesResF2 months and keeps it only if its
	                    	// combined value is larger.
	                    	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			                curYear = TimeUtils.getYear(dtDem);
			                curMonth = TimeUtils.getMonth(dtDem);
		                	numMesesPraTras = qtdUltMesResF2;
			                result2 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
			                if(generateTFPNEWMED) {
			                	periodo2 = generatedTFPNEWMEDs;
			                }

			                /*
	        				 * obter valores conforme mes anterior a data de rescisao
	        				 */
		                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		            		curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		            		curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		            		BigDecimal result3 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, tipMedia);

		            		if(generateTFPNEWMED) {
		            			periodo3 = generatedTFPNEWMEDs;
		            		}
		            		
		            		// validar periodo
			            	result2 = validaMesRescisao(periodo2, result2, periodo3, result3);
			                if(result2.compareTo(result) > 0) {
			                    result = result2;
			                    backup = generatedTFPNEWMEDs;
			                } else {
			                	generatedTFPNEWMEDs = backup;
			                }
		                }

	            		/*
	            		 * obter terceiro periodo parametrizado (ferias)
	            		 */
		                if(tresPerResc) {
	                    	// Third pair, with qtdUltMesResF3 months. If its combined value loses,
	                    	// the field goes back to backup.
	                    	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
			                curYear = TimeUtils.getYear(dtDem);
			                curMonth = TimeUtils.getMonth(dtDem);
		                	numMesesPraTras = qtdUltMesResF3;
			                BigDecimal result3 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
			                if(generateTFPNEWMED) {
			                	periodo3 = generatedTFPNEWMEDs;
			                }

			                /*
	        				 * obter valores conforme mes anterior a data de rescisao
	        				 */
		                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
		            		curYear = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
		            		curMonth = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));		                
		            		BigDecimal result4 = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, tipMedia);

		            		if(generateTFPNEWMED) {
		            			periodo4 = generatedTFPNEWMEDs;
		            		}
		            		
		            		// validar periodo
			            	result3 = validaMesRescisao(periodo3, result3, periodo4, result4);
			            	if(result3.compareTo(result) > 0) {
			                    result = result3;
			                } else {
			                	generatedTFPNEWMEDs = backup;
			                }
		                }
	            	} else {
	            		
	            		/*
	            		 * obter mes anterior a data de rescisao para ferias
	            		 */
	                	numMesesPraTras = qtdUltMesResF;
	                	// With a single rescission period, the dismissal-month window and the
	                	// month-before window of qtdUltMesResF months are combined by
	                	// validaMesRescisao.
	                	int anoInicio = TimeUtils.getYear(dtDem);
		                int mesInicio = TimeUtils.getMonth(dtDem);
		                ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null;
		            	if(generateTFPNEWMED) {
		            		periodo1 = generatedTFPNEWMEDs;
		            	}
	            		result = mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, tipMedia);
	                	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	
	            		/*
	            		 * obter valores conforme mes anterior a data de rescisao
	            		 */
	            		anoInicio = TimeUtils.getYear(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
	            		mesInicio = TimeUtils.getMonth(TimeUtils.dataAdd(dtDem, -1, Calendar.MONTH));
	            		BigDecimal result2 = mediaNoPeriodo(anoInicio, mesInicio, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, tipMedia);
	            		if(generateTFPNEWMED) {
	            			periodo2 = generatedTFPNEWMEDs;
	            		}
	
		                result = validaMesRescisao(periodo1, result, periodo2, result2);
	            	}
	            } else {
	                /*
	                * recuperar dados dos periodos aquisitivos anteriores a data da rescisao
	                * para caso de ultimo salario for referencia
	                */
	                rsQuePerAquisMedias = quePerAquisMedias.executeQuery();
	                // As in the other branches, no row separates an empty vacation table, which
	                // throws, from no open period, which gives zero.
	                if(!rsQuePerAquisMedias.next()) {
	                	try {
	                		res = queTfpferVazia.executeQuery();
	                		
	                		if(!res.next()) {
	                			throw (TabelaDeFeriasVaziaException) SKError.registry(TSLevel.ERROR, "PES_E00211", new TabelaDeFeriasVaziaException(codEmp, codFunc));
	                		}
	                		
		                    // caso nao houver, nenhum periodo de ferias aberto,
		                    // media igual a 0
		                    result = BigDecimal.ZERO;
	                	} finally {
	                		if(res != null) {
	                			res.close();
	                			res = null;
	                		}
	                	}
	                } else {
		                try {
		                    // Months between the period's start and end dates, without the extra
		                    // day added on the non-rescission path.
		                    numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"), rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
		                    int curYear = TimeUtils.getYear(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
		                    int curMonth = TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
		                    // The window ends the month before the period end month, with January
		                    // wrapping to December of the previous year.
		                    if(curMonth == 1) {
		                    	curMonth = 12;
		                    	curYear--;
		                    } else {
			                    curMonth--;
		                    }
	
		                    // obter valor do periodo aquisitivo em aberto parametrizado
			                ArrayList<LinhaTFPNEWMED> periodo1 = null, periodo2 = null, periodo3 = null;
			                if(doisPer13s || tresPer13s) {
			                	if(!tresPer13s) {
			                		
			                        if(generateTFPNEWMED) {
			        	         		currentLinhaTFPNEWMED.setDoisPeriodos("S");
			                		    currentLinhaTFPNEWMED.setTresPeriodos("N");
			                			currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
			                			currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
			                        }
			                	} else {
			                        if(generateTFPNEWMED) {
			        	         		currentLinhaTFPNEWMED.setDoisPeriodos("N");
			                		    currentLinhaTFPNEWMED.setTresPeriodos("S");
			                			currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
			                			currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
			                        }
			                	}
			                } else {
			                    if(generateTFPNEWMED) {
			                    	currentLinhaTFPNEWMED.setDoisPeriodos("N");
			                    	currentLinhaTFPNEWMED.setTresPeriodos("N");
			                		currentLinhaTFPNEWMED.setMelhor();
			                    	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
			                    	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
			                    }
			                }
		            		result = mediaNoPeriodo(curYear, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
			                if(generateTFPNEWMED) {
			                	periodo1 = generatedTFPNEWMEDs;
			                }
	
	             			/*
	                        * obter valor do primeiro period anterior ao parametrizado
	                        */
	                        if(doisPerFer || tresPerFer) {
	                        	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	                            // The next row is taken as the preceding period, computed one year
	                            // back with curYear - 1.
	                            if(rsQuePerAquisMedias.next()) {
	                                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp( "DTINIAQUI" ), rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                {
	                                	if(generateTFPNEWMED) {
		                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                		currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                	}
	                                	
	            	            		curYear = TimeUtils.getYear(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	            	            		curMonth = TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	            	            		if(curMonth == 1) {
	            	            			curMonth = 12;
	            	            			curYear--;
	            	            		} else {
		            	            		curMonth--;
	            	            		}
	            	            		BigDecimal result2 = mediaNoPeriodo(curYear - 1, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
	            		                if(generateTFPNEWMED) {
	            		                	periodo2 = generatedTFPNEWMEDs;
	            		                }
	        	                		if(result2.compareTo(result) > 0) {
	        	                			result = result2;
	        	                		}
	                                }
	                            }
	                        }
	                        
	                        /*
	                        * obter valor do segundo periodo antigo anterior ao parametrizado
	                        */
	                        if(tresPerFer) {
	                        	generatedTFPNEWMEDs = new ArrayList<LinhaTFPNEWMED>(50);
	                            // A further row is computed two years back with curYear - 2 and
	                            // kept only if larger.
	                            if(rsQuePerAquisMedias.next()) {
	                                numMesesPraTras = (int) TimeUtils.getDifferenceInMonths(rsQuePerAquisMedias.getTimestamp( "DTINIAQUI" ), rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                if(generateTFPNEWMED) {
	                                	currentLinhaTFPNEWMED.setDtIniAquisitivo(rsQuePerAquisMedias.getTimestamp("DTINIAQUI"));
	                                	currentLinhaTFPNEWMED.setDtFimAquisitivo(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	                                }
	                                
	            	            	curYear = TimeUtils.getYear(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	            	            	curMonth = TimeUtils.getMonth(rsQuePerAquisMedias.getTimestamp("DTFINAQUI"));
	            	            	if(curMonth == 1) {
	            	            		curMonth = 12;
	            	            		curYear--;
	            	            	} else {
		            	                curMonth--;
	            	            	}
	            	                BigDecimal result3 = mediaNoPeriodo(curYear - 2, curMonth, numMesesPraTras, vlr, maiorValQtdFerResc, tipoDivdFerResc, tipoDivsFerResc, "F");
	            	                if(generateTFPNEWMED) {
	            	                	periodo3 = generatedTFPNEWMEDs;
	            	                }
		                			if(result3.compareTo(result) > 0) {
	        	                		result = result3;
	        	                	}
	                            }
	                        }
	                        
		                    if(generateTFPNEWMED) {
		         				// Merges the three row lists, with nulls for periods not computed,
		         				// into the field.
		         				generatedTFPNEWMEDs = LinhaTFPNEWMED.compareLists(periodo1, periodo2, periodo3);
		                    }
		                } finally {
		                	if(rsQuePerAquisMedias != null) {
		                		try {
		                			rsQuePerAquisMedias.close();
		                			rsQuePerAquisMedias = null;
		                		} catch (Exception t) {
		                			System.out.println("Falha ao fechar ResultSet de periodo aquisitivo de ferias para m\u00e9dias");
		                			rsQuePerAquisMedias = null;
		                		}
		                	}
		                }
	                }
	            }
	        }
        }

        // Records the time taken by the whole calculation. The early zero returns skip this line.
        trace("calcMediaFerias took: " + (System.currentTimeMillis() - start) + "ms");
        return result;
    }

}

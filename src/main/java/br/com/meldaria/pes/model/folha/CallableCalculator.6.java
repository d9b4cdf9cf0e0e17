/*
 * Works out, for one employee of one company, how many days they worked in a reference month, and
 * publishes the figures to a payroll formula interpreter. Two checks on the payroll base table
 * (TFPBAS) say whether the previous month's payroll is closed and whether any earlier payroll
 * exists. The day count starts from a preset value or from salary type and admission data. It then
 * subtracts vacation, paid leave and absence days. Every method depends on shared instance state
 * that must be set before it runs: company and employee keys, the JDBC wrapper, the
 * union/preferences row, the parameters and the interpreter. The day calculation also leaves its
 * flags and counters in fields.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.concurrent.Callable;

@Deprecated
public class CallableCalculator implements Callable<PayrollResult>, StatusSubject {
	private int diasFer;

    /**
     * Set by calcularDiasTrabalhados to true when the paid-leave day count it finds is positive.
     */
    private boolean booLicRemOk;
	/**
	 * Set by calcularDiasTrabalhados to true when vacation days or bonus days for the reference
	 * are positive.
	 */
	private boolean booFeriasOk;
	/**
	 * With payroll type "F", makes paid leave come from comparing the collective vacation period
	 * with the vacation entitlement.
	 */
	private boolean feriasCol;
	/**
	 * Passed to verificaAbono, and chooses between the two TFPFER queries in
	 * calcularDiasTrabalhados.
	 */
	private boolean recalculo;


	/**
	 * Read by column name (CODPREF, CALCRESIDUO*, TIPMES, FEVEREIRO30, DECTERCPROJETADEZ), so it
	 * must sit on a current row before calcularDiasTrabalhados runs.
	 */
	private ResultSet rsetPrefSind = null;
	/**
	 * Company and employee keys bound into every query here.
	 */
	private BigDecimal codEmpCalc;
	private BigDecimal codFuncCalc;
	/**
	 * Preset worked days. Zero makes calcularDiasTrabalhados derive the count instead of using it.
	 */
	private BigDecimal diasTrab = BigDecimal.ZERO;
	/**
	 * Company key used only for the normal-hours calculation.
	 */
	private BigDecimal codEmp;
	private String tipFol;
	/**
	 * Compared with the end of the vacation acquisition period to choose full or proportional
	 * entitlement.
	 */
	private Timestamp datPagto;
	
	/**
	 * Cleared to "" before each absence check. When it stays empty, formulas receive a single
	 * space.
	 */
	private VarString motivoAfa = new VarString(" ");
	
	/**
	 * Receives the paid-leave day count computed by calcularDiasTrabalhados.
	 */
	private VarInt diaLicRemRef = new VarInt();
	/**
	 * Holders passed to the absence check. Their values become TOTAFA and DIASAFA, and the period
	 * value is subtracted from worked days.
	 */
	private VarInt diasAfastado = new VarInt();
	private VarInt afastadoPeriodo = new VarInt();
	  
	/**
	 * When true, the FGTS, RAIS and CAGED absence-code lookups are skipped.
	 */
	private boolean booFolhaIncorporacao = false;	      


	private JdbcWrapper jdbc = null;
	
	private FormulaInterpreterFolha formulaInterpreter;
	private PayrollCalcParams params;

	/**
	 * Parses the dd/MM/yyyy strings from params: the collective vacation period and the dismissal
	 * date.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	
	
	
	/**
	 * Returns true when TFPBAS holds a row with STATUS 1 for the month before dtRef. Errors are
	 * printed and rethrown, and the statement and result set are released in finally either way.
	 */
	boolean folhaAnteriorFechada(Timestamp dtRef) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean folhaFechadaRef = false;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT CODEMP FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC" +
					" AND REFERENCIA = :REFERENCIA AND STATUS = 1");
			sql.setNamedParameter("CODEMP", this.codEmpCalc);
			sql.setNamedParameter("CODFUNC", this.codFuncCalc);
			// Steps back one month and then takes the month start, so any day of March maps to the
			// first day of February.
			sql.setNamedParameter("REFERENCIA", TimeUtils.getMonthStart(TimeUtils.dataAdd(dtRef, -1, Calendar.MONTH)));
			
			res = sql.executeQuery();
			if (res.next()) {
				folhaFechadaRef = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
			  NativeSql.releaseResources(sql);
			  sql = null;
			}

			if (res != null) {
			  res.close();
			  res = null;
			}
		}
		
		return folhaFechadaRef;
	}
	
	/**
	 * Returns true unless some TFPBAS row exists with a reference earlier than the start of
	 * dtRef's month. Payroll status is not considered here.
	 */
	boolean primeiraFolhaFunc(Timestamp dtRef) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		boolean primeiraFolha = true;
		
		try {
			sql = new NativeSql(jdbc);
			
			sql.appendSql("SELECT 1 FROM TFPBAS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC" +
					" AND REFERENCIA < :REFERENCIA");
			sql.setNamedParameter("CODEMP", this.codEmpCalc);
			sql.setNamedParameter("CODFUNC", this.codFuncCalc);
			sql.setNamedParameter("REFERENCIA", TimeUtils.getMonthStart(dtRef));
			
			res = sql.executeQuery();
			if (res.next()) {
				primeiraFolha = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
			  NativeSql.releaseResources(sql);
			  sql = null;
			}

			if (res != null) {
			  res.close();
			  res = null;
			}
		}
		
		return primeiraFolha;
	}
  
	/**
	 * Order matters: vacation/bonus days, then paid leave, then residual flags and the month's
	 * last day, then a branch on payroll type. Each step feeds the deductions in the next. Besides
	 * returning a count that is never negative, it sets DIADIVSALBASE, DIASTRA, TOTAFA, MOTIVOAFA,
	 * HRSNORMAIS, sometimes DIASAFA, and positions three absence-code entities.
	 */
	private BigDecimal calcularDiasTrabalhados(Timestamp datRef, Timestamp datAdm, String tipFol, int tipSal, char par13s, BigDecimal horasSemana) throws Exception {
		int diasFerias = BibliotecaFolha.verificaFerias(codEmpCalc, codFuncCalc, rsetPrefSind.getInt("CODPREF"), datRef, params.isRecalc());
		int diasAbono = BibliotecaFolha.verificaAbono(codEmpCalc, codFuncCalc, 0, datRef, recalculo);

		JsonObject dadosFunc = FolhaUtils.getDadosFunc(codEmpCalc, codFuncCalc);
		BigDecimal codCategESocial = null;
		// The eSocial category is only parsed when present and non-empty. Category 111 later
		// changes both which branch runs and how hours are taken.
		if (JsonUtils.getString(dadosFunc, "CODCATEGESOCIAL") != null && !JsonUtils.getString(dadosFunc, "CODCATEGESOCIAL").equals("")) {
			codCategESocial = JsonUtils.getBigDecimal(dadosFunc, "CODCATEGESOCIAL");
		}
		
		booFeriasOk = (diasFerias > 0 || diasAbono > 0);

		int diaLicRem = 0;
		if (tipFol.equals("F") && feriasCol) {
			NativeSql sql = null;
			ResultSet rSet = null;
			
			try {
				sql = new NativeSql(jdbc);
				// Without recalculation it reads open records (no exit date, not yet applied).
				// With recalculation it reads applied records, newest acquisition and sequence
				// first. Only the first row is used.
				if (!recalculo) {
					sql.appendSql("SELECT NUMDIASFER AS DIASFERIAS, DTINIAQUI, DTFINAQUI FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTSAIDA IS NULL AND ATUALFERGOZ = 'N'");		
				}else {
					sql.appendSql("SELECT DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER AS DIASFERIAS FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'S' AND DTSAIDA IS NOT NULL " +
		    			"ORDER BY DTINIAQUI DESC, SEQUENCIA DESC");
				}

                sql.setNamedParameter("CODEMP", this.codEmpCalc);
                sql.setNamedParameter("CODFUNC", this.codFuncCalc);
                
                rSet = sql.executeQuery();
                if (rSet.next()) {
                	BigDecimal diasFer = BigDecimal.ZERO;
                	// If payment falls after the acquisition period ends, the registered vacation
                	// days apply. Otherwise entitlement is 12 months when at least one period has
                	// expired, else the proportional months, times 2.5. For example, 8 months
                	// gives 20 days.
                	if (datPagto.after(rSet.getTimestamp("DTFINAQUI"))) {
		    			diasFer = rSet.getBigDecimal("DIASFERIAS");
		    		}else {
	    				int ferpro = BibliotecaFolha.fFerPro(this.codEmpCalc, this.codFuncCalc, datAdm, TimeUtils.dataAddDay(params.getIniFerias(), -1), 0, 0, "RP", false);
	    				int ferven = BibliotecaFolha.fFerVen(this.codEmpCalc, this.codFuncCalc, TimeUtils.dataAddDay(params.getIniFerias(), -1), false).intValue();
	    				int mesesDireito = ferven >= 1 ? 12:ferpro;
	    				diasFer = BigDecimal.valueOf(mesesDireito*2.5);
		    		}
                	if (diasFer == null) diasFer = BigDecimal.ZERO;
                	// Collective vacation length is the difference between start and end plus one,
                	// so both ends are counted.
                	BigDecimal diasFerCol = BigDecimal.valueOf(TimeUtils.getDifference(new Timestamp(sdf.parse(params.getPerPrevIni()).getTime()), new Timestamp(sdf.parse(params.getPerPrevFim()).getTime())) + 1);
                	if (diasFerCol == null) diasFerCol = BigDecimal.ZERO;
                	
                	// If the collective period fits inside the entitlement, the regular paid-leave
                	// lookup is used. Otherwise the excess becomes paid leave: 20 collective days
                	// against 15 entitled gives 5.
                	if (diasFerCol.compareTo(diasFer) <= 0) {
                		diaLicRem = BibliotecaFolha.verificaLicRem(codEmpCalc, codFuncCalc, rsetPrefSind.getInt("CODPREF"), datRef, params.isRecalc());
                	}else {
                		diaLicRem = diasFerCol.subtract(diasFer).intValue();
                	}
                }
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}

				if (rSet != null) {
					rSet.close();
					rSet = null;
				}
			}
		}else {
			diaLicRem = BibliotecaFolha.verificaLicRem(codEmpCalc, codFuncCalc, rsetPrefSind.getInt("CODPREF"), datRef, params.isRecalc());	
		}
		
		booLicRemOk = (diaLicRem > 0);
	    diaLicRemRef.setValue(diaLicRem);
	
		BigDecimal diaTrab = diasTrab;
		
		boolean calcResiduoAdm = "S".equals(rsetPrefSind.getString("CALCRESIDUOADM"));
		boolean calcResiduo = "S".equals(rsetPrefSind.getString("CALCRESIDUO"));
		boolean calcResiduoResc = "S".equals(rsetPrefSind.getString("CALCRESIDUORESC"));
		int ultimoDia;
		boolean booAfastaOk = false;

		// Payroll type "X" skips the absence lookup, so booAfastaOk stays false and no absence
		// days are deducted.
		if (!"X".equals(tipFol)) {
			motivoAfa.setValue("");
			booAfastaOk = BibliotecaFolha.verificaAfastamento(this.codEmpCalc, this.codFuncCalc, datRef, this.diasAfastado, this.afastadoPeriodo, this.motivoAfa, true);
		}
		
		if (calcResiduoAdm) {
			if (TimeUtils.getMonth(datAdm) != TimeUtils.getMonth(datRef) || TimeUtils.getYear(datAdm) != TimeUtils.getYear(datRef)) {
				calcResiduoAdm = false;
			}
		}
		Timestamp dtDem = ContextoFolha.get().getDtDem();
		if (calcResiduoResc) {
			if (dtDem == null || (TimeUtils.getMonth(dtDem) != TimeUtils.getMonth(datRef) || TimeUtils.getYear(dtDem) != TimeUtils.getYear(datRef))) {
				calcResiduoResc = false;
			}
		}
		
		// Whether any residual applies is passed on, and the returned last day becomes the salary
		// divisor DIADIVSALBASE.
		ultimoDia = buscaUltimoDia((calcResiduoAdm || calcResiduoResc || (calcResiduo && booAfastaOk)), TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));

		// A dismissal payroll whose dismissal day is the 31st forces a 31-day divisor.
		if (("R".equals(tipFol)) && (TimeUtils.getDay(TimeUtils.toTimestamp(params.getDataDemis())) == 31)) {
			ultimoDia = 31;
		}
		
		formulaInterpreter.setVariable("DIADIVSALBASE", ultimoDia);
		
		// Days are derived when none are preset and the type is neither "R" nor "L", or always for
		// type "N" with category 111.
		if ((diasTrab.compareTo(BigDecimal.ZERO) == 0 && !tipFol.equals("R") && !tipFol.equals("L")) || ((tipFol.equals("N") && codCategESocial != null && BigDecimal.valueOf(111).compareTo(codCategESocial) == 0))) {
			if (tipFol.equals("S")) {
				diaTrab = BigDecimal.valueOf(5);
			} else if ((!tipFol.equals("D")) && (!tipFol.equals("U"))) {
			    boolean booMesComercial = "C".equals(rsetPrefSind.getString("TIPMES"));
			    
				boolean booAdmissaoNoMes = TimeUtils.getMonthStart(datAdm).compareTo(datRef) == 0;
				
				if(codCategESocial != null && BigDecimal.valueOf(111).compareTo(codCategESocial) == 0){
					diaTrab = diasTrab;
				}else{
					diaTrab = BigDecimal.ZERO;
	
					if (booAdmissaoNoMes) {
						int diaAdm = TimeUtils.getDay(datAdm);
						// Admission on day 1 in a commercial month gives 30. Otherwise the days
						// run from admission to the last day inclusive: last day 30, admitted on
						// the 11th, gives 20.
						if (diaAdm == 1 && booMesComercial) {
							diaTrab = BigDecimal.valueOf(30.0);
							formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
						} else {
							diaTrab = new BigDecimal((ultimoDia + 1) - diaAdm);
							formulaInterpreter.setVariable("DIADIVSALBASE", ultimoDia);
						}
					} else {
						
						// By salary type: 1 and 5 give the month (30 if commercial, else last
						// day), 2 gives 15, 3 gives 7, 4 gives 1, and any other value leaves 0.
						if (tipSal == 1) {
							diaTrab = BigDecimal.valueOf(booMesComercial ? 30 : ultimoDia);
						} else if (tipSal == 2) {
							diaTrab = new BigDecimal(15);
						} else if (tipSal == 3) {
							diaTrab = new BigDecimal(7);
						} else if (tipSal == 4) {
							diaTrab = new BigDecimal(1);
						} else if (tipSal == 5) {
							diaTrab = BigDecimal.valueOf(booMesComercial ? 30 : ultimoDia);
						}
					
						formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
					}
				}
				
				if (((!"X".equals(tipFol))) && ((booFeriasOk) || (booAfastaOk) || (booLicRemOk))) {
					boolean booTemResiduoAfastamento = booAfastaOk && BibliotecaFolha.temAfastamentoNaLista(motivoAfa.getValue()) && "S".equals(rsetPrefSind.getString("CALCRESIDUO"));
									
					// With vacation or paid leave of positive days, the residual flag comes from
					// CALCRESIDUOFER. Otherwise it needs an absence whose reason is in the list
					// and CALCRESIDUO set to "S".
					boolean booResiduo = ((booFeriasOk) || (booLicRemOk)) && (diasFerias + diaLicRem > 0) ? "S".equals(rsetPrefSind.getString("CALCRESIDUOFER")) : booTemResiduoAfastamento;
					boolean booMesComRes = (booMesComercial) && (booResiduo) && ((tipSal == 1) || (tipSal == 5));

					int diasAfastamento = this.afastadoPeriodo.getValue();
					int diasParteEmpresa = 0;
					// DIASAFAEMPRESA may be held as a BigDecimal or an Integer, so its class is
					// checked before converting.
					if(formulaInterpreter.getVariable("DIASAFAEMPRESA").getClass().getName().equals("java.math.BigDecimal"))
						diasParteEmpresa = ((BigDecimal)formulaInterpreter.getVariable("DIASAFAEMPRESA")).intValue();
					else
						diasParteEmpresa = (Integer) formulaInterpreter.getVariable("DIASAFAEMPRESA");

					int dias = diasFerias + diasAfastamento + diaLicRem + diasParteEmpresa;
					// When the employee was not admitted this month and a commercial-month
					// residual has deductions, the base switches from 30 to the real last day
					// before subtracting.
					if ((!booAdmissaoNoMes) && (booMesComRes) && (dias > 0)) {
						ultimoDia = buscaUltimoDia(booResiduo, TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));
						
						diaTrab = BigDecimal.valueOf(ultimoDia);
						formulaInterpreter.setVariable("DIADIVSALBASE", BigDecimal.valueOf(ultimoDia));
					}
					
					// Deductions are capped at the base: 30 minus 10 vacation and 5 absence gives
					// 15, while 40 deductions give 0.
					if (dias > diaTrab.intValue()) {
						diaTrab = BigDecimal.ZERO;
					}else{
						diaTrab = diaTrab.subtract(new BigDecimal(dias));
					}
				}
				
				// The context keeps the day count before any conversion to hours.
				ContextoFolha ctx = ContextoFolha.get();
				ctx.setDiasTrabRef(diaTrab);

				// Salary type 5 with weekly hours converts days to hours. Category 111 with
				// day-hour mode takes the hours already in the context.
				if(tipSal == 5 && horasSemana != null){
					diaTrab = getDiasTrabEmHoras(diaTrab, horasSemana);
				} else if (codCategESocial != null && BigDecimal.valueOf(111).compareTo(codCategESocial) == 0 && ctx.isUsaDiaCargaHr()){
					diaTrab = ctx.getHorasTrabRef();
				}

				// Normal hours span from datRef to the end of its month.
				formulaInterpreter.setVariable("HRSNORMAIS", calculaHrsNormais(codEmp, codFuncCalc, datRef, TimeUtils.getMonthEnd(datRef)));
			} else {
			    // Types "D" and "U" count months of 13th-salary entitlement from the par13s digit.
			    // The lost months go to both DIASAFA and MESPERDECTER.
			    VarInt mesesPerdidos = new VarInt();
				diaTrab = mesesDeDireitoDecimoTerceiro(Character.getNumericValue(par13s), datRef, datAdm, rsetPrefSind.getString("TIPMES"), rsetPrefSind.getString("CALCRESIDUOADM"), 
						rsetPrefSind.getString("FEVEREIRO30"), rsetPrefSind.getString("DECTERCPROJETADEZ"), mesesPerdidos);
				formulaInterpreter.setVariable("DIASAFA", mesesPerdidos.getValue());
				formulaInterpreter.setVariable("MESPERDECTER", mesesPerdidos.getValue());
				formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
			}
		} else if (tipFol.equals("R")) {
			Timestamp dtdem = null;

			dtdem = new Timestamp(sdf.parse(params.getDataDemis()).getTime());

			Timestamp dtInicio = TimeUtils.getMonthStart(dtdem);
			if (dtInicio.before(datAdm)) {
				dtInicio = datAdm;
			}
			
			diaTrab = BigDecimal.valueOf(BibliotecaFolha.fDiasTrabSemFerias(this.codEmpCalc, this.codFuncCalc, dtInicio, dtdem));
			
			motivoAfa.setValue("");
			boolean temAfastamento = BibliotecaFolha.verificaAfastamento(this.codEmpCalc, this.codFuncCalc, datRef, diasAfastado, this.afastadoPeriodo, motivoAfa, true);
			
			int diasParteEmpresa = 0;
			// The Integer cast is tried first. If it fails, the value is read as a BigDecimal.
			try {
				diasParteEmpresa = (Integer) formulaInterpreter.getVariable("DIASAFAEMPRESA");
			} catch(Exception e) {
				diasParteEmpresa = ((BigDecimal) formulaInterpreter.getVariable("DIASAFAEMPRESA")).intValue();
			}
			
			// Only a found absence subtracts its period plus the company-paid days.
			if (temAfastamento) {
				diaTrab = diaTrab.subtract(new BigDecimal(this.afastadoPeriodo.getValue() + diasParteEmpresa));
			}

			if(tipSal == 5 && horasSemana != null){
				diaTrab = getDiasTrabEmHoras(diaTrab, horasSemana);
			}			
		}

		formulaInterpreter.setVariable("TOTAFA", this.diasAfastado.getValue());
		
		// For type "D", DIASAFA keeps the lost 13th-salary months set earlier instead of being
		// overwritten with absence days.
		if (!"D".equals(tipFol)) {
			formulaInterpreter.setVariable("DIASAFA", this.afastadoPeriodo.getValue());
		}
		
		formulaInterpreter.setVariable("MOTIVOAFA", motivoAfa.getValue().isEmpty() ? " " : motivoAfa.getValue());
		formulaInterpreter.setVariable("DIASTRA", diaTrab);

		ContextoFolha ctx = ContextoFolha.get();
		
		// Each configured absence code is looked up in its context entity, except on incorporation
		// payrolls.
		if (params.getCodAfastFGTS() != null && !booFolhaIncorporacao) {
			EntityPrimaryKey key = new EntityPrimaryKey(new Object[] { params.getCodAfastFGTS() });
			ctx.getQuelTFPAfaF().seek(key);
		}
	
		if (params.getCodAfastRAIS() != null && !booFolhaIncorporacao) {
			EntityPrimaryKey key = new EntityPrimaryKey(new Object[] { params.getCodAfastRAIS() });
			ctx.getQuelTFPAfaR().seek(key);
		}
	
		if (params.getCodAfastCAGED() != null && !booFolhaIncorporacao) {
			EntityPrimaryKey key = new EntityPrimaryKey(new Object[] { params.getCodAfastCAGED() });
			ctx.getQuelTFPAfaC().seek(key);
		}

		// Derived subtractions can go below zero, so the result is floored at zero.
		if (diaTrab.compareTo(BigDecimal.ZERO) < 0) {
		  diaTrab = BigDecimal.ZERO;
		}

		return diaTrab;
	}

    /**
     * Opens its own session and wrapper instead of using the shared jdbc. It sums type-1 event
     * values from "N" and "R" payrolls whose event counts toward net pay, from 12 months before
     * the reference. Both the sum and the count of distinct months go to the interpreter.
     */
    private void calcularVariaveisIntermitenteRescisao(BigDecimal codEmp, BigDecimal codFuncCalc, Timestamp referencia, FormulaInterpreterFolha formulaInterpreter) throws Exception{
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        
        int mesesInterm = 0;
        BigDecimal baseInterm = BigDecimal.ZERO;
        
	    try {
	        hnd = JapeSession.open();
	        EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
	        jdbc = dwfFacade.getJdbcWrapper();
	        JdbcWrapperFolha.openSession(jdbc);

	        Timestamp dataAux = TimeUtils.dataAdd(referencia, -12, Calendar.MONTH);
	        
			sql = new NativeSql(jdbc);
	        
			sql.appendSql("SELECT SUM(FOL.VLREVENTO) AS VLRTOTAL, COUNT(DISTINCT FOL.REFERENCIA) AS QTDMESES ");
			sql.appendSql("FROM TFPFOL FOL, TFPEVE EVE ");
			
			sql.appendSql("WHERE FOL.CODEMP = :CODEMP ");
			sql.appendSql("AND FOL.CODFUNC = :CODFUNC ");
			sql.appendSql("AND FOL.TIPEVENTO = 1 ");
			sql.appendSql("AND FOL.TIPFOLHA IN ('N', 'R') ");
			sql.appendSql("AND FOL.REFERENCIA >= :REFERENCIA ");
			sql.appendSql("AND EVE.CODEVENTO = FOL.CODEVENTO ");
			sql.appendSql("AND EVE.BASELIQUIDO = 'S' ");
	        
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFuncCalc);
			sql.setNamedParameter("REFERENCIA", dataAux);
			
			res = sql.executeQuery();
			if (res.next()) {
				mesesInterm = res.getInt("QTDMESES");
				baseInterm = res.getBigDecimal("VLRTOTAL");
			}
			
			if (res != null) {
			  res.close();
			}
			
			// With twelve months found, the average uses only the last eleven
			if (mesesInterm == 12) {
		        // The same statement is rerun with only the reference parameter rebound.
		        dataAux = TimeUtils.dataAdd(referencia, -11, Calendar.MONTH);
		        sql.setNamedParameter("REFERENCIA", dataAux);
				
		        res = sql.executeQuery();
				if (res.next()) {
					mesesInterm = res.getInt("QTDMESES");
					baseInterm = res.getBigDecimal("VLRTOTAL");
				}
			}

			// SUM over no matching rows returns null, so the base falls back to zero while the
			// month count stays 0.
			if (baseInterm == null) {
				baseInterm = BigDecimal.ZERO;
			}
			
			formulaInterpreter.setVariable("MESESMEDIAINTERM", mesesInterm);
			formulaInterpreter.setVariable("BASEMEDIAINTERM", baseInterm);
			
	    } catch (Exception e) {
	        e.printStackTrace();
			throw e;
	    } finally {
	        // The session is closed first, then the wrapper session, then the statement and result
	        // set.
	        JapeSession.close(hnd);
	        jdbc.closeSession();
	        
			if (sql != null) {
			  NativeSql.releaseResources(sql);
			  sql = null;
			}

			if (res != null) {
			  res.close();
			  res = null;
			}
	    }
    }
	
	/**
	 * Delegates to the overload that takes a convocation type, passing "T".
	 */
	private BigDecimal calcularDiasTrabalhadosIntermitente(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, BigDecimal codConvocacao, Timestamp dtAdm, int tipSal, BigDecimal horasSemana) throws Exception {
		return calcularDiasTrabalhadosIntermitente(codEmp, codFunc, datRef, codConvocacao, "T", dtAdm, tipSal, horasSemana);
	}
}

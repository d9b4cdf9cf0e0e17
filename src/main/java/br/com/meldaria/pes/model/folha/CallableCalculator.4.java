/*
 * Computes the notice-period and vacation-absence variables of a dismissal calculation and hands
 * them to the shared FormulaInterpreterFolha as FALTASPRO, FALTASVEN, MESPROPAP and MESPROPAPFER.
 * setVariaveisAvisoPrevio chains setFaltasProVen and setMesesProp, which read the dismissal date
 * from params through the dd/MM/yyyy formatter. populaVariaveisAvisoPrevio derives the same
 * variables from a positioned employee row and a ParamInfCRes instead. Both paths branch on the
 * MESPROPAVISO and APIPORPERIODOAQUI columns of rsetPrefSind, so that row must be positioned
 * before either runs. Gratification levels are looked up per code, register type and date, and
 * cached in lisNivGrat.
 */
package br.com.meldaria.pes.model.folha;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FeriasHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Callable;

@Deprecated
public class CallableCalculator implements Callable<PayrollResult>, StatusSubject {

	private int gloTipoEventoPSaude;
	/**
	 * Preference row read by column name in the notice methods; it must already point at a valid
	 * row, since its values choose between the date-based ("D") counting and the fixed 1/2/3
	 * table.
	 */
	private ResultSet rsetPrefSind = null;

	/**
	 * Armazena o código da empresa do cálculo
	 */
	private BigDecimal codEmpCalc;
	
	/**
	 * Armazena o código do funcionário do cálculo
	 */
	private BigDecimal codFuncCalc;
	
	/**
	 * Company code bound to the enjoyed-vacation query in setMesesProp, while the other queries
	 * there take codEmpCalc.
	 */
	private BigDecimal codEmp;
	/**
	 * Both statements must be built before setMesesProp runs; their named parameters are rebound
	 * on every call and they are not released here.
	 */
	private NativeSql quePeriodoAberto = null;
	private NativeSql queUltimoPeriodo = null;
	
	/**
	 * Cache of gratification values keyed by code, register type and reference date; it lives as
	 * long as this instance.
	 */
	private Map<String, BigDecimal> lisNivGrat = new HashMap<String, BigDecimal>();
	
	private FormulaInterpreterFolha formulaInterpreter;

	private PayrollCalcParams params;

	/**
	 * Every dismissal date read from params.getDataDemis() is parsed with this pattern, so that
	 * string must be in day/month/year form.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Reads DIASFERIAS, DTADM and TEMPOPARCIAL from the current row of rsetFunc; feriasComFaltas
	 * fills the two VarBigDecimal holders, which are then published before the month counts.
	 */
	private void populaVariaveisAvisoPrevio(ResultSet rsetFunc, ParamInfCRes tabInfCRes) throws Exception {
		VarBigDecimal faltasPro = new VarBigDecimal();
		VarBigDecimal faltasVen = new VarBigDecimal();
		
		FeriasHelper fHelper = ContextoFolha.get().getFeriasHelper();
		
		fHelper.feriasComFaltas(rsetFunc.getInt("DIASFERIAS"), tabInfCRes.getFerPro(), tabInfCRes.getFerVen(), rsetFunc.getTimestamp("DTADM"), tabInfCRes.getDtDem(),
				     faltasVen, faltasPro, rsetFunc.getString("TEMPOPARCIAL"), false);
		
		formulaInterpreter.setVariable("FALTASPRO", faltasPro.getValue());
		formulaInterpreter.setVariable("FALTASVEN", faltasVen.getValue());
		
		int intDiasAviso;
		// With notice type 1, 30 days are taken off the notice length, e.g. 36 notice days leave
		// 6.
		if(tabInfCRes.getTipoAviSO() == 1) {
			intDiasAviso = tabInfCRes.getDiaAvi() - 30;
		} else {
			intDiasAviso = tabInfCRes.getDiaAvi();
		}
		
		Timestamp datInicioAviso = tabInfCRes.getDtDem();
		
		// In "D" mode the months are counted from real dates; otherwise the fixed table further
		// down applies.
		if("D".equals(rsetPrefSind.getString("MESPROPAVISO"))) {
			if(tabInfCRes.isConsideraDataIniAPI()) {
				datInicioAviso = TimeUtils.dataAddDay(datInicioAviso, 1);
			}
			
			Timestamp datFimAviso = TimeUtils.dataAddDay(datInicioAviso, intDiasAviso);
			
			// A dismissal after the 14th of its month does not start a counted month, so counting
			// starts on the day after that month's end.
			if(TimeUtils.getDay(tabInfCRes.getDtDem()) > 14) {
				datInicioAviso = TimeUtils.dataAddDay(TimeUtils.getMonthEnd(tabInfCRes.getDtDem()), 1);
			}
			
			int intQtdeMeses = 0;
			if(datInicioAviso.compareTo(datFimAviso) <= 0) {
				intQtdeMeses = fHelper.qtdMesesEntreDatas(datInicioAviso, datFimAviso);
			}
			// A final month ending before its 15th day is not counted, so one month is dropped.
			if(intQtdeMeses > 0 && TimeUtils.getDay(datFimAviso) < 15) {
				intQtdeMeses--;
			}
			
			formulaInterpreter.setVariable("MESPROPAP", intQtdeMeses);
			
			// Only the first record held by the vacation helper is used to anchor the acquisition
			// periods.
			if(!fHelper.getFerias().isEmpty() && "S".equals(rsetPrefSind.getString("APIPORPERIODOAQUI"))) {
				MemFerias memFerias = (MemFerias) fHelper.getFerias().get(0);
				Timestamp datIniAqui = TimeUtils.getMonthStart(memFerias.getDatIni());
				
				Timestamp dataFimPerAquisitivo = memFerias.getDatFim();
				Timestamp dataInicioPerAquisitivo = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimPerAquisitivo, 0, -1, 0), 1);
				
				// Steps the acquisition window back one somaData step at a time until the
				// dismissal date falls inside it or the window reaches the month of the first
				// vacation's start.
				while (TimeUtils.getMonthStart(dataFimPerAquisitivo).compareTo(datIniAqui) > 0 &&
					   (tabInfCRes.getDtDem().compareTo(dataInicioPerAquisitivo) < 0 || tabInfCRes.getDtDem().compareTo(dataFimPerAquisitivo) > 0)) {
					dataFimPerAquisitivo = BibliotecaFolha.somaData(dataFimPerAquisitivo, 0, -1, 0);
					dataInicioPerAquisitivo = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimPerAquisitivo, 0, -1, 0), 1);
				}
				
				// When at least 15 days of the current window elapsed up to the dismissal, that
				// fraction counts as taken and counting resumes one step later.
				if(tabInfCRes.getDtDem().compareTo(dataInicioPerAquisitivo) >= 0 &&
				   TimeUtils.getDifference(tabInfCRes.getDtDem(), dataInicioPerAquisitivo) + 1 >= 15) {
					
					dataInicioPerAquisitivo = BibliotecaFolha.somaData(dataInicioPerAquisitivo, 0, 1, 0);
				}
				
				intQtdeMeses = 0;
				datFimAviso = TimeUtils.dataAddDay(datFimAviso, -1);
				
				// Each step still covering 15 or more days before the end of the notice, which was
				// moved back one day above, adds one month to MESPROPAPFER.
				while (datFimAviso.compareTo(dataInicioPerAquisitivo) > 0) {
					if (TimeUtils.getDifference(datFimAviso, dataInicioPerAquisitivo) + 1 >= 15) {
						intQtdeMeses++;
					}
					dataInicioPerAquisitivo = BibliotecaFolha.somaData(dataInicioPerAquisitivo, 0, 1, 0);
				}
			}
			formulaInterpreter.setVariable("MESPROPAPFER", intQtdeMeses);
		} else {
			// Fixed table from the notice length: under 45 days gives 1, 45 to 74 gives 2, 75 or
			// more gives 3; the same value goes to both variables.
			int dia;
			if(tabInfCRes.getDiaAvi() < 45) {
				dia = 1;
			} else if(tabInfCRes.getDiaAvi() < 75) {
				dia = 2;
			} else {
				dia = 3;
			}

			formulaInterpreter.setVariable("MESPROPAP", dia);
			formulaInterpreter.setVariable("MESPROPAPFER", dia);
		}
	}
	
	/**
	 * setFaltasProVen publishes both absence variables first; the feriasComFaltas call below then
	 * replaces only FALTASPRO, so FALTASVEN keeps the value from setFaltasProVen.
	 */
	private void setVariaveisAvisoPrevio(Timestamp dtAdm, BigDecimal diasFerias, Timestamp dtDem, String tempoParcial, int ferPro,
									     int ferVen) throws Exception {
		//Faltas
		setFaltasProVen(dtAdm, diasFerias);
		VarBigDecimal faltasPro = new VarBigDecimal();
		VarBigDecimal faltasVen = new VarBigDecimal();
		
		FeriasHelper fHelper = ContextoFolha.get().getFeriasHelper();
		
		// The vacation-day count is fetched again for codEmpCalc and codFuncCalc instead of using
		// the diasFerias argument.
		fHelper.feriasComFaltas(FolhaUtils.getDiasFerias(codEmpCalc, codFuncCalc).intValue(), ferPro, ferVen, dtAdm, dtDem,
								faltasVen, faltasPro, tempoParcial, false);
		
		formulaInterpreter.setVariable("FALTASPRO", faltasPro.getValue());

		setMesesProp(dtAdm);
	}

	/**
	 * Returns false only when the current vinculo appears in the comma-separated FPSEMFERIAS
	 * parameter; a missing or empty parameter returns true. With "3,5" and vinculo 5 the result is
	 * false.
	 */
	private boolean verificaVinculoFerias() throws Exception {
		Object paramSemFerias = FolhaUtils.getParameterByKey("FPSEMFERIAS");
		String vinculosSemFerias = paramSemFerias == null ? null : paramSemFerias.toString();
		if (vinculosSemFerias == null) {
			return true;
		}
		if (vinculosSemFerias.length() == 0) {
			return true;
		}
		String[] vinculos = vinculosSemFerias.split(",");
		for (int i = 0; i < vinculos.length; i++) {
			// Each entry is parsed with new BigDecimal, so any entry that is not a plain number,
			// including one with surrounding spaces, throws NumberFormatException.
			BigDecimal vinc = new BigDecimal(vinculos[i]);
			if (vinc.compareTo(ContextoFolha.get().getVinculo()) == 0) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Computes MESPROPAP and MESPROPAPFER from params, the preference row and the employee's
	 * acquisition periods, then subtracts months of vacation already enjoyed from MESPROPAPFER.
	 */
	private void setMesesProp(Timestamp dtAdm) throws Exception {
		int mesesDireito = 0;
		int mesesProporcionais = 0;

		if ("D".equals(rsetPrefSind.getString("MESPROPAVISO"))) {
			Timestamp datInicioAviso = null, datFimAviso = null;
		    datInicioAviso = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
    		
			// The dismissal date counts as the first notice day, hence the length minus one.
			datFimAviso = TimeUtils.dataAddDay(datInicioAviso, params.getnDiasAvisoP().intValue() - 1);
			Timestamp datFimAvisoReal = datFimAviso;
			
			//Valida se a data de inicio deve ser considerada pelo próximo mes
			if (TimeUtils.getDay(datInicioAviso) > 14) {
				datInicioAviso = TimeUtils.dataAddDay(TimeUtils.getMonthEnd(datInicioAviso), 1);
			}    		    		
			
			//Valida se a data de fim deve ser considerada pelo mes atual
			if (TimeUtils.getDay(datFimAviso) < 15) {
				datFimAviso = TimeUtils.getMonthStart(datFimAviso);
			}

			//Calcula a quantidade de meses indenizados pelo valor, verifica se a diferença de mês é maior que 15 dias
			if (datInicioAviso.before(datFimAviso)) {
				if (TimeUtils.getDifference(datInicioAviso, TimeUtils.getMonthEnd(datInicioAviso)) >= 15) {
					mesesDireito++;
				}

				if (TimeUtils.getDifference(TimeUtils.getMonthStart(datFimAviso), datFimAviso) >= 15 && !TimeUtils.getMonthStart(datInicioAviso).equals(TimeUtils.getMonthStart(datFimAviso))) {
					mesesDireito++;
				}

				int diferencaEmMeses = (int) TimeUtils.getDifferenceInMonths(TimeUtils.getMonthStart(datInicioAviso), TimeUtils.getMonthStart(datFimAviso));

				if (diferencaEmMeses > 1) {
					mesesDireito += (diferencaEmMeses - 1);
				}
			}
			
			//Caso o tipo de aviso prévio seja 1 e haja ao menos 15 dias de descumprimento
			int diasDescumprimento = params.getDiasDescumprimento().intValue();
			// Notice type 1 with at least 15 days not served overrides MESPROPAP: 20 days give 1,
			// and 50 days give 50/30 = 1 plus 1 for the remaining 20, so 2.
			if (params.getTipoAvisoPrev().compareTo(BigDecimal.valueOf(1)) == 0 && diasDescumprimento >= 15) {
				int mesProp = 1;
				if (diasDescumprimento >= 30) {
					mesProp = (diasDescumprimento / 30) + ((diasDescumprimento % 30) >= 15 ? 1 : 0);
				}
				
				formulaInterpreter.setVariable("MESPROPAP", mesProp);
			} else {
				formulaInterpreter.setVariable("MESPROPAP", mesesDireito);
			}
			
			
			ResultSet rSet = null;
	        try {
	        	Timestamp dataIniAqui = null;
	        	Timestamp dataFimAqui = null;
	        	Timestamp auxData     = null;
	        	
	    		Timestamp dtDemis = new Timestamp(sdf.parse(params.getDataDemis()).getTime());
	    		
	    		boolean hasResult = true;
	        	this.quePeriodoAberto.setNamedParameter("CODEMP",  codEmpCalc);
	        	this.quePeriodoAberto.setNamedParameter("CODFUNC", codFuncCalc);
	    		this.quePeriodoAberto.setNamedParameter("DATINI",  sdf.format(new Date(dtAdm.getTime())));
	    		this.quePeriodoAberto.setNamedParameter("DATFIM",  params.getDataDemis());
	    		rSet = quePeriodoAberto.executeQuery();

	    		// Without an open acquisition period between admission and dismissal, the
	    		// employee's last period is used; hasResult stays true only if one of the two
	    		// queries returns a row.
	    		if (!rSet.next()) {
	    			rSet.close();
	    			rSet = null;

	    			this.queUltimoPeriodo.setNamedParameter("CODFUNC", codFuncCalc);
	    			rSet = this.queUltimoPeriodo.executeQuery();

	    			if (!rSet.next()) hasResult = false;
	    		}

	    		if ("S".equals(rsetPrefSind.getString("APIPORPERIODOAQUI"))) {

	    			if (hasResult) {
    	    			dataIniAqui = rSet.getTimestamp("DTINIAQUI");
    	    			dataFimAqui = rSet.getTimestamp("DTFINAQUI");

    	    			// auxData marks the start of the acquisition window that ends at
    	    			// dataFimAqui, one somaData step before it plus one day.
    	    			auxData = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0), 1);
    	    			
    	    			// A dismissal after the period's end shifts all three dates forward with
    	    			// dataAdd before the window is searched.
    	    			if (dtDemis.after(dataFimAqui)) {
    	    				dataIniAqui = TimeUtils.dataAdd(dataIniAqui, 1, 1);
    	    				dataFimAqui = TimeUtils.dataAdd(dataFimAqui, 1, 1);
    	    				auxData     = TimeUtils.dataAdd(auxData, 1, 1);
    	    			}

    	    			if (dtDemis.before(dataFimAqui)) {
    	    				while (TimeUtils.getMonthStart(dataFimAqui).after(dataIniAqui) && 
    	    						(dtDemis.compareTo(auxData) < 0 || dtDemis.compareTo(dataFimAqui) > 0)) {
    	    					dataFimAqui = BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0);
    	    					auxData = TimeUtils.dataAddDay(BibliotecaFolha.somaData(dataFimAqui, 0, -1, 0), 1);
    	    				}
    	    			}
    	    			
    	    			boolean considerouMesRescisao = false;
    	    			// When 15 or more days of the dismissal's window are already worked, that
    	    			// month is marked as counted and the window moves on, so the loop below
    	    			// cannot add it again.
    	    			if (dtDemis.compareTo(auxData) >= 0 && TimeUtils.getDifference(dtDemis, auxData) >= 15) {
    	    				auxData = BibliotecaFolha.somaData(auxData, 0, 1, 0);
    	    				considerouMesRescisao = true;
    	    			}

    	    			mesesDireito = 0;
    	    			// Walks from auxData to the real notice end; only steps after the
    	    			// dismissal count, the dismissal's own month at most once, and each step
    	    			// with 15 or more days left to the notice end adds one more month.
    	    			while (datFimAvisoReal.compareTo(auxData) > 0) {
    	    				if (auxData.after(dtDemis)) {

    	    					if (!considerouMesRescisao) {
    	    						considerouMesRescisao = true;
    	    						if ((TimeUtils.getDifference(auxData, dtDemis) + 1) >= 15) {
    	    							mesesDireito++;
    	    						}
    	    					}

    	    					if (TimeUtils.getDifference(datFimAvisoReal, auxData) + 1 >= 15) {
    	    						mesesDireito++;
    	    					}
    	    				}

    	    				auxData = BibliotecaFolha.somaData(auxData, 0, 1, 0);
    	    			}
	    			}
	    			
    	    		// This closes the result set only when APIPORPERIODOAQUI is "S"; in the other
    	    		// case the finally block closes it.
    	    		if (rSet != null) {
    	    			JdbcUtils.closeResultSet(rSet);
    	    			rSet = null;
    	    		}
	    		}
	        } catch (Exception e) {
	        	e.printStackTrace();
	        	throw e;
	        } finally {
	        	if (rSet != null) {
	        		rSet.close();
	        		rSet = null;
	        	} 	
	        }
		} else {
			// Outside "D" mode the same 1/2/3 table as in populaVariaveisAvisoPrevio is applied to
			// params.getnDiasAvisoP().
			if(params.getnDiasAvisoP().compareTo(BigDecimal.valueOf(45)) < 0) {
				mesesProporcionais = 1;
			} else if(params.getnDiasAvisoP().compareTo(BigDecimal.valueOf(75)) < 0) {
				mesesProporcionais = 2;
			} else {
				mesesProporcionais = 3;
			}
		}
		
		NativeSql sqlFerGoz = null;
		ResultSet res = null;
		int mesesFerGozada = 0;
		//Diminui uma fração respectiva a meses gozados
		try {
			sqlFerGoz = BibliotecaFolha.buildSQL("sql/queDtIniAquiPeriodo.sql");
			sqlFerGoz.setNamedParameter("CODEMP", codEmp);
			sqlFerGoz.setNamedParameter("CODFUNC", codFuncCalc);
			sqlFerGoz.setNamedParameter("DTDEM", params.getDataDemis());
			res = sqlFerGoz.executeQuery();

			Timestamp dtSaida = null;
			Timestamp dtFinAqui = null;
			if(res.next()) {
				// Months already enjoyed are counted from the acquisition start of the row valid
				// at the dismissal date; with no row the count stays 0 and nothing is subtracted.
				mesesFerGozada = BibliotecaFolha.getMesesFeriasGozadas(codEmp, codFuncCalc, res.getTimestamp("DTINIAQUI"));
				dtSaida = res.getTimestamp("DTSAIDA");
				dtFinAqui = res.getTimestamp("DTFINAQUI");
			}

			if ("D".equals(rsetPrefSind.getString("MESPROPAVISO"))) {
				
				// In "D" mode the enjoyed months are subtracted only when there is no departure
				// date or the departure is on or after the period's end.
				if (dtSaida == null || (dtSaida != null && (dtSaida.after(dtFinAqui) || dtSaida.compareTo(dtFinAqui) == 0)))  {
					mesesDireito -= mesesFerGozada;
				}
				if(mesesDireito < 0) {
					mesesDireito = 0;
				}
				formulaInterpreter.setVariable("MESPROPAPFER", mesesDireito);
			} else {
				// MESPROPAP gets the table value before the subtraction; only MESPROPAPFER is
				// reduced, and it never goes below zero.
				formulaInterpreter.setVariable("MESPROPAP", mesesProporcionais);
				mesesProporcionais = mesesProporcionais - mesesFerGozada;
				if(mesesProporcionais < 0) {
					mesesProporcionais = 0;
				}
				formulaInterpreter.setVariable("MESPROPAPFER", mesesProporcionais);
			}
		} catch(Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if(sqlFerGoz != null) {
				NativeSql.releaseResources(sqlFerGoz);
				sqlFerGoz = null;
			}
			
			if(res != null) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Sums absence deductions for every expired vacation period, then for the proportional period
	 * when over 14 days of it were worked, and publishes both totals.
	 */
	private void setFaltasProVen(Timestamp dtAdm, BigDecimal diasFerias) throws Exception {

		BigDecimal faltasVen  = BigDecimal.ZERO;
		BigDecimal faltasPro  = BigDecimal.ZERO;
		int ferPro = 0;

		String tempoParcial = "N";
		
		Timestamp dtDemis = new Timestamp(sdf.parse(params.getDataDemis()).getTime());

		Timestamp dtIniAqui = null;		    	
		Timestamp dtFinAqui = null;
		int faltasTabela = 0, faltasPeriodo = 0;

		NativeSql sql = BibliotecaFolha.buildSQL("sql/queFerVen.sql");
		sql.setNamedParameter("CODEMP",  codEmpCalc);
		sql.setNamedParameter("CODFUNC", codFuncCalc);
		sql.setNamedParameter("DTDEM",   dtDemis);

		ResultSet rSet = sql.executeQuery();
		while(rSet.next()) {
			dtIniAqui = rSet.getTimestamp("DTINIAQUI");
			dtFinAqui = rSet.getTimestamp("DTFINAQUI");
			faltasTabela = rSet.getInt("FALTPER");

			// A positive FALTPER column takes precedence; a zero falls back to counting the
			// absences in that period's dates.
			faltasPeriodo = faltasTabela > 0 ? faltasTabela :
										 	   BibliotecaFolha.fFaltasPeriodo(codEmpCalc, codFuncCalc, dtIniAqui, dtFinAqui, true, false);

			// The expired-vacation value takes no per-row values, so each row differs only in its
			// absence count.
			int ferVen = BibliotecaFolha.fFerVen(codEmpCalc, codFuncCalc, dtDemis, false).intValue();
			faltasVen = faltasVen.add(BibliotecaFolha.fFaltasPro(ferVen, faltasPeriodo));
		}

		if (rSet != null) {
			JdbcUtils.closeResultSet(rSet);
			rSet = null;
		} 

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		sql = BibliotecaFolha.buildSQL("sql/queFerPro.sql");
		sql.setNamedParameter("CODEMP",  	codEmpCalc);
		sql.setNamedParameter("CODFUNC", 	codFuncCalc);
		sql.setNamedParameter("DTDEM",   	dtDemis);
		rSet = sql.executeQuery();
		if(rSet.next()) {
			dtIniAqui = rSet.getTimestamp("DTINIAQUI");
			dtFinAqui = rSet.getTimestamp("DTFINAQUI");
			faltasTabela = rSet.getInt("FALTPER");

		} else {
			// With no proportional period row, the window is derived from the last expired period;
			// if that fails, the registered error is thrown unless the vinculo is listed in
			// FPSEMFERIAS, in which case the method continues.
			try {
				dtIniAqui = TimeUtils.dataAddDay(dtFinAqui, 1);
				if (dtFinAqui.after(dtDemis)) {
					dtFinAqui = dtDemis;
				}
				faltasTabela = 0;
			} catch (Exception e) {
				if (verificaVinculoFerias()) { 
					throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E01539", new IllegalStateException("Falha ao definir dias de f"+
																							   "ï¿½rias vencidas ou proporcionais.\nProvavelmente a tabela de f"+
																							   "ï¿½rias do funcionï¿½rio estï¿½"+
																							   " vazia.\nEste ï¿½ um estado invï¿½lido, ï¿½ necessï¿½rio verificar e co"+
																							   "rrigir o preenchimento."));
				}
			}
		}

		if (rSet != null) {
			JdbcUtils.closeResultSet(rSet);
			rSet = null;
		} 
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		int diasTrabalhadosNoUltimo = 0;
		// Employees whose vinculo is listed in FPSEMFERIAS keep 0 days here, so no proportional
		// absence is computed for them.
		if(verificaVinculoFerias()) {
			diasTrabalhadosNoUltimo = TimeUtils.getDifference(dtDemis, dtIniAqui);
		}

		// Fewer than 15 days into the proportional period, FALTASPRO stays zero.
		if (diasTrabalhadosNoUltimo > 14) {
			faltasPeriodo = faltasTabela > 0 ? faltasTabela : BibliotecaFolha.fFaltasPeriodo(codEmpCalc, codFuncCalc, dtIniAqui, dtFinAqui, true, false);

			ferPro = BibliotecaFolha.fFerPro(codEmpCalc, codFuncCalc, dtAdm, dtDemis, 0, 0, "RP", false);
			faltasPro = faltasPro.add(BibliotecaFolha.fFaltasPro(ferPro, faltasPeriodo));
		}

		formulaInterpreter.setVariable("FALTASVEN", faltasVen);
		formulaInterpreter.setVariable("FALTASPRO", faltasPro);
	}
	
	private void inicializarPlanoSaude() {
		gloTipoEventoPSaude = 0;
	}
	
	private void limparMedias() {
		BigDecimal mediaCodEmp = BigDecimal.ZERO;
		BigDecimal mediaCodFunc = BigDecimal.ZERO;
		BigDecimal codEmpIncorpora = BigDecimal.ZERO;
		BigDecimal codFuncIncorpora = BigDecimal.ZERO;
		int anoIniIncorpora = 0;
		int anoFimIncorpora = 0;
	}
	
	private void posicionarAfastamento() throws Exception {
		ContextoFolha.get().preparaAfasts();
	}
	
	/**
	 * Returns the gratification value for a code, register type and date, querying once per key in
	 * its own Jape session; a missing row returns and caches zero.
	 */
	private BigDecimal getNivelDeGratificacao(String codigo, char tipoReg, Timestamp datRef) throws Exception {
		// The char is appended as a character, e.g. code "12" with 'M' gives "12M" followed by the
		// timestamp text.
		String strAux = codigo + tipoReg + datRef.toString();
		BigDecimal result = BigDecimal.ZERO;
		if (lisNivGrat.containsKey(strAux)) {
			result = lisNivGrat.get(strAux);
		} else {
			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;
			try {
				hnd = JapeSession.open();
				sql = BibliotecaFolha.buildSQL("sql/queGratNivel.sql");
				sql.setNamedParameter("CODGRAT", codigo);
				sql.setNamedParameter("TIPREG", tipoReg);
				sql.setNamedParameter("DTMOV", datRef);
				ResultSet rset = null;
				try {
					rset = sql.executeQuery();
					if (rset.next()) {
						result = rset.getBigDecimal("VLRGRAT");
					}
				} finally {
					if (rset != null) {
						JdbcUtils.closeResultSet(rset);
						rset = null;
					}
				}
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				JapeSession.close(hnd);
			}
			// The result is stored even when no row matched, so later calls with the same key
			// return it without querying.
			lisNivGrat.put(strAux, result);
		}
		return result;
	}

}

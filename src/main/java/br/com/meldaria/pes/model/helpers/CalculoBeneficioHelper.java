/*
 * Works out the days an employee is paid for in a reference month and publishes that figure and
 * related values as variables of a payroll formula interpreter. The constructor stores the
 * company, employee and reference date. initHelper must run next: it opens the preference query
 * whose current row every later read of CODPREF, TIPMES and the residue flags depends on, and it
 * registers that row as a data provider. calcularDiasTrabalhados can then be called, and
 * closeHelper releases the query and its result set.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.ResultSetTypeProvider;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.VarInt;
import br.com.meldaria.pes.model.folha.VarString;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class CalculoBeneficioHelper {
	private FormulaInterpreterFolha fif;
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	/**
	 * Stays open after initHelper with reused statements, and its result set is moved to the first
	 * row once, so that single row is read for the helper's whole life.
	 */
	NativeSql quePrefSind = null;
	private ResultSet rsetPrefSind = null;
	private Timestamp dataRef;
	private TimeUtils.DataDecoder datRefDD;
	/**
	 * Holds the paid-license days found by the latest calcularDiasTrabalhados call.
	 */
	VarInt diaLicRemRef = new VarInt();
	private VarString motivoAfa = new VarString(" ");
	private VarInt diasAfastado = new VarInt();
	private VarInt afastadoPeriodo = new VarInt();

	public CalculoBeneficioHelper(FormulaInterpreterFolha formulaInterpreterFolha, BigDecimal codEmp, BigDecimal codFunc, Timestamp dataRef) {
		this.fif = formulaInterpreterFolha;
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.dataRef = dataRef;
	}

	public void initHelper() throws Exception {
		quePrefSind = BibliotecaFolha.buildSQL("sql/quePrefSind.sql");
		quePrefSind.setReuseStatements(true);
		quePrefSind.setNamedParameter("CODEMP", this.codEmp);
		quePrefSind.setNamedParameter("REFERENCIA", this.dataRef);
		quePrefSind.setNamedParameter("FIMREFERENCIA", TimeUtils.getMonthEnd(this.dataRef));
		quePrefSind.setNamedParameter("CODSIND", -2);
		rsetPrefSind = quePrefSind.executeQuery();
		rsetPrefSind.next();
		ResultSetTypeProvider rstpSind = new ResultSetTypeProvider(this.rsetPrefSind);
		this.fif.addDataProvider("quePrefSindicato", rstpSind, false);

		this.datRefDD = TimeUtils.buildDataDecoder(dataRef);
		this.fif.setVariable("ANOATU", this.datRefDD.getAno());
		this.fif.setVariable("MESATU", this.datRefDD.getMes());
		this.fif.setVariable("DIAATU", this.datRefDD.getDia());
		this.fif.setVariable("FERIASNAREF", " ");
	}

	public void closeHelper() throws Exception {
		if (quePrefSind != null) {
			NativeSql.releaseResources(quePrefSind);
			quePrefSind = null;
		}
		if (rsetPrefSind != null) {
			rsetPrefSind.close();
			rsetPrefSind = null;
		}
	}

	public BigDecimal calcularDiasTrabalhados(Timestamp datAdm, int tipSal, BigDecimal horasSemana) throws Exception {
		int diasFerias = BibliotecaFolha.verificaFerias(this.codEmp, this.codFunc, this.rsetPrefSind.getInt("CODPREF"), this.dataRef, false);
		int diasAbono = BibliotecaFolha.verificaAbono(this.codEmp, this.codFunc, 0, this.dataRef, false);
		boolean booFeriasOk = (diasFerias > 0 || diasAbono > 0);
		int diaLicRem = 0;
		diaLicRem = BibliotecaFolha.verificaLicRem(this.codEmp, this.codFunc, this.rsetPrefSind.getInt("CODPREF"), this.dataRef, false);
		boolean booLicRemOk = (diaLicRem > 0);
		this.diaLicRemRef.setValue(diaLicRem);
		BigDecimal diaTrab = BigDecimal.ZERO;
		boolean booMesComercial = ("C".equals(this.rsetPrefSind.getString("TIPMES")));
		diaTrab = BigDecimal.ZERO;
		int ultimoDia = buscaUltimoDia("S".equals(this.rsetPrefSind.getString("CALCRESIDUOADM")), TimeUtils.getMonth(this.dataRef),
				TimeUtils.getYear(this.dataRef));
		// True only when dataRef equals the first day of the admission month as
		// TimeUtils.getMonthStart returns it.
		boolean booAdmissaoNoMes = (TimeUtils.getMonthStart(datAdm).compareTo(this.dataRef) == 0);
		if (booAdmissaoNoMes) {
			int diaAdm = TimeUtils.getDay(datAdm);
			if (diaAdm == 1 && booMesComercial) {
				diaTrab = BigDecimal.valueOf(30.0D);
				this.fif.setVariable("DIADIVSALBASE", diaTrab);
			} else {
				// Counts from the admission day through the month end inclusive: admission on day
				// 10 with ultimoDia 31 gives 31 + 1 - 10 = 22 days.
				diaTrab = new BigDecimal(ultimoDia + 1 - diaAdm);
				this.fif.setVariable("DIADIVSALBASE", ultimoDia);
			}
		} else {
			// Types 1 and 5 get the full month (30 in a commercial month), types 2 to 4 get a
			// fixed 15, 7 or 1, and any other type gets zero.
			if (tipSal == 1) {
				diaTrab = BigDecimal.valueOf(booMesComercial ? 30L : ultimoDia);
			} else if (tipSal == 2) {
				diaTrab = new BigDecimal(15);
			} else if (tipSal == 3) {
				diaTrab = new BigDecimal(7);
			} else if (tipSal == 4) {
				diaTrab = new BigDecimal(1);
			} else if (tipSal == 5) {
				diaTrab = BigDecimal.valueOf(booMesComercial ? 30L : ultimoDia);
			}
			this.fif.setVariable("DIADIVSALBASE", diaTrab);
		}
		this.motivoAfa.setValue("");
		boolean booAfastaOk = BibliotecaFolha.verificaAfastamento(this.codEmp, this.codFunc, this.dataRef, this.diasAfastado, this.afastadoPeriodo,
				this.motivoAfa, true);
		if (booFeriasOk || booAfastaOk || booLicRemOk) {
			boolean booTemResiduoAfastamento = (booAfastaOk && BibliotecaFolha.temAfastamentoNaLista(this.motivoAfa.getValue())
					&& "S".equals(this.rsetPrefSind.getString("CALCRESIDUO")));
			// Residue follows the absence rule when there are no vacation or license days, and
			// otherwise follows the CALCRESIDUOFER flag.
			boolean booResiduo = ((!booFeriasOk && !booLicRemOk) || diasFerias + diaLicRem <= 0) ? booTemResiduoAfastamento
					: "S".equals(this.rsetPrefSind.getString("CALCRESIDUOFER"));
			boolean booMesComRes = (booMesComercial && booResiduo && (tipSal == 1 || tipSal == 5));
			int dias = diasFerias + this.afastadoPeriodo.getValue() + diaLicRem;
			// With residue in a commercial month the base switches to calendar days: July with 10
			// vacation days pays 31 - 10 = 21 instead of 30 - 10 = 20.
			if (!booAdmissaoNoMes && booMesComRes && dias > 0) {
				ultimoDia = buscaUltimoDia(booResiduo, TimeUtils.getMonth(this.dataRef), TimeUtils.getYear(this.dataRef));
				diaTrab = BigDecimal.valueOf(ultimoDia);
				this.fif.setVariable("DIADIVSALBASE", BigDecimal.valueOf(ultimoDia));
			}
			// Absence days are floored at zero: 35 days off against a 30-day base gives 0, and 10
			// days gives 20.
			if (dias > diaTrab.intValue()) {
				diaTrab = BigDecimal.ZERO;
			} else {
				diaTrab = diaTrab.subtract(new BigDecimal(dias));
			}
		}
		if (tipSal == 5 && horasSemana != null)
			diaTrab = BigDecimal.valueOf(5.0D * horasSemana.doubleValue() / 30.0D * diaTrab.doubleValue()).setScale(2, BigDecimal.ROUND_HALF_EVEN);
		this.fif.setVariable("TOTAFA", this.diasAfastado.getValue());
		this.fif.setVariable("DIASAFA", this.afastadoPeriodo.getValue());
		this.fif.setVariable("MOTIVOAFA", this.motivoAfa.getValue().isEmpty() ? " " : this.motivoAfa.getValue());
		this.fif.setVariable("DIASTRA", diaTrab);
		return diaTrab;
	}

	/**
	 * Picks the month length. When TIPMES is set and is not C, the calendar days are used. In a
	 * commercial month the result is 30, unless residue is calculated; then calendar days are
	 * used, except for February with FEVEREIRO30 S, which stays 30. A 28-day February with residue
	 * and FEVEREIRO30 N gives 28.
	 */
	private int buscaUltimoDia(boolean calcResiduo, int mes, int ano) throws Exception {
		if (!"C".equals(this.rsetPrefSind.getString("TIPMES")) && !this.rsetPrefSind.getString("TIPMES").isEmpty())
			return TimeUtils.diasPorMes(ano, mes);
		if (calcResiduo) {
			if (mes == 2 && "S".equals(this.rsetPrefSind.getString("FEVEREIRO30")))
				return 30;
			return TimeUtils.diasPorMes(ano, mes);
		}
		return 30;
	}
}

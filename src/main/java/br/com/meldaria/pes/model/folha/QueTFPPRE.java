/*
 * Loads per-employee payroll settings for a company, employee and reference date through a query
 * read from a SQL file, and keeps them in fields that the getters expose. abrir reruns the query
 * only when one of the three keys differs from the last call, so repeated calls for the same
 * employee and month reuse the stored values. Callers must call abrir before reading the getters;
 * until then the getters return the field defaults.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class QueTFPPRE {

	private BigDecimal codEmp = BigDecimal.ZERO;
	private BigDecimal codFunc = BigDecimal.ZERO;
	private Timestamp datRef;

	private boolean mantemPerAquis = false;
	private String ferProPerAqui = "N";
	private String tipMes = "";
	private boolean calcResiduo = false;
	private boolean calcResiduoFer = false;
	private boolean calcResiduoAdm = false;
	private boolean fevereiro30 = false;
	private int diaRetiraDpd = 0;
	private int diaRetiraDpdSF = 0;
	private int limAtrasoDSR = 0;

	public boolean isMantemPerAquis() {
		return mantemPerAquis;
	}

	public String getFerProPerAqui() {
		return ferProPerAqui;
	}

	public String getTipMes() {
		return tipMes;
	}

	public boolean isCalcResiduo() {
		return calcResiduo;
	}

	public boolean isCalcResiduoFer() {
		return calcResiduoFer;
	}

	public boolean isCalcResiduoAdm() {
		return calcResiduoAdm;
	}

	public boolean isFevereiro30() {
		return fevereiro30;
	}

	public int getDiaRetiraDpd() {
		return diaRetiraDpd;
	}

	public int getDiaRetiraDpdSF() {
		return diaRetiraDpdSF;
	}

	public int getLimAtrasoDSR() {
		return limAtrasoDSR;
	}

	/**
	 * The keys are compared with compareTo, so 5 and 5.00 count as the same company or employee
	 * and do not trigger a new query.
	 */
	public void abrir(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef) throws Exception {
		// Só consulta novamente quando empresa, funcionário ou referência mudam
		if (this.codEmp.compareTo(codEmp) != 0
				|| this.codFunc.compareTo(codFunc) != 0
				|| this.datRef.compareTo(datRef) != 0) {
			this.codEmp = codEmp;
			this.codFunc = codFunc;
			this.datRef = datRef;

			JapeSession.SessionHandle hnd = null;
			NativeSql sql = null;
			try {
				hnd = JapeSession.open();
				sql = BibliotecaFolha.buildSQL("sql/queTFPPREBib.sql");
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("REFERENCIA", datRef);
				// The reference goes in together with TimeUtils.getMonthEnd of it, giving the
				// query a second bound at the end of that month.
				sql.setNamedParameter("FIMREFERENCIA", TimeUtils.getMonthEnd(datRef));
				ResultSet rset = null;
				try {
					rset = sql.executeQuery();

					// Only the first row is read. Flag columns become true only for the exact
					// string "S", so null or any other value reads as false.
					if (rset.next()) {
						mantemPerAquis = "S".equals(rset.getString("MANTEMPERAQUIS"));
						ferProPerAqui = rset.getString("FERPROPERAQUI");
						tipMes = rset.getString("TIPMES");
						calcResiduo = "S".equals(rset.getString("CALCRESIDUO"));
						calcResiduoFer = "S".equals(rset.getString("CALCRESIDUOFER"));
						calcResiduoAdm = "S".equals(rset.getString("CALCRESIDUOADM"));
						fevereiro30 = "S".equals(rset.getString("FEVEREIRO30"));
						diaRetiraDpd = rset.getInt("DIARETIRADPD");
						diaRetiraDpdSF = rset.getInt("DIARETIRADPDSF");
						limAtrasoDSR = rset.getInt("LIMATRASODSR");
					} else {
						mantemPerAquis = false;
						ferProPerAqui = "N";
						tipMes = "";
						calcResiduo = false;
						calcResiduoFer = false;
						calcResiduoAdm = false;
						fevereiro30 = false;
						diaRetiraDpd = 0;
						diaRetiraDpdSF = 0;
						limAtrasoDSR = 0;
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
		}
	}
}

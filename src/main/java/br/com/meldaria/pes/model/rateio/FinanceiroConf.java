/*
 * Holds the settings used to build financial entries from payroll: codes, dates, history and mode
 * flags, all in public fields. setDates parses three date strings. setTipoPer and setTabCoint each
 * query one dependent column and store it together with the given code.
 */
package br.com.meldaria.pes.model.rateio;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class FinanceiroConf {

	public BigDecimal codUsu;
	public BigDecimal codParc;
	public BigDecimal codNat;
	public BigDecimal codProj;
	public BigDecimal codTipTit;
	public BigDecimal codCenCus;
	public String tipoMarCch;
	public Timestamp dtNeg;
	public Timestamp dtVenc;
	public Timestamp dtSaida;
	public BigDecimal codTipoPer;
	public Timestamp dhTipoPer;
	public BigDecimal codTabCoint;
	public BigDecimal codBco;
	public BigDecimal numNota;
	public String historico;
	public boolean useFuncParc;
	/**
	 * When true, FinanceiroIntegrator reserves and hands out extra NUFINs per pension event
	 * instead of using 5-number blocks.
	 */
	public boolean useCodParcPens;

	/**
	 * A string that fails to parse is printed and swallowed. If dtNeg fails, dtVenc is already
	 * set, while dtNeg and dtSaida keep their old values.
	 */
	public void setDates(String dtVenc, String dtNeg, String dtSaida) {
		try {
			this.dtVenc = new Timestamp(TimeUtils.toDate(dtVenc));
			this.dtNeg = new Timestamp(TimeUtils.toDate(dtNeg));
			this.dtSaida = new Timestamp(TimeUtils.toDate(dtSaida));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTipoPer(JdbcWrapper jdbc, BigDecimal tipoPer) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT DHALTER FROM TGFTOP WHERE CODTIPOPER=:COD");
		sql.setNamedParameter("COD", tipoPer);

		ResultSet res = sql.executeQuery();
		res.next();
		this.dhTipoPer = res.getTimestamp("DHALTER");
		this.codTipoPer = tipoPer;

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}
	}

	public void setTabCoint(JdbcWrapper jdbc, BigDecimal tabCoint) throws Exception {
		NativeSql sql = new NativeSql(jdbc);

		sql.appendSql("SELECT CODBCO FROM TSICTA WHERE CODCTABCOINT=:COD");
		sql.setNamedParameter("COD", tabCoint);

		ResultSet res = sql.executeQuery();
		res.next();
		// The bank code comes from the TSICTA row whose CODCTABCOINT equals tabCoint.
		this.codBco = res.getBigDecimal("CODBCO");
		this.codTabCoint = tabCoint;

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

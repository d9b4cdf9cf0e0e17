/*
 * Reads CODCENCUS settings and summed TFPMOV amounts for payroll integration. getUtilCenCus,
 * getCodCenCusEmpresa and getCodCenCusDep each open their own JapeSession and connection through
 * DBUtils and close them in finally, so they need no connection from the caller.
 * getValorAdiantaMovimentoBig instead runs on the caller's JdbcWrapper and closes only its own
 * statement and result set, leaving the connection to the caller.
 */
package br.com.meldaria.pes.model.rateio;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class FinanceiroHelper {

	/**
	 * Returns true only when the company's UTILCENCUS is exactly "N"; any other value, or no
	 * TCBEMP row, gives false.
	 */
	public boolean getUtilCenCus(BigDecimal codEmp) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT UTILCENCUS FROM TCBEMP WHERE CODEMP = :CODEMP");
			sql.setNamedParameter("CODEMP", codEmp);

			res = sql.executeQuery();
			if (res.next()) {
				return "N".equals(res.getString("UTILCENCUS"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
		
		return false;
	}

	/**
	 * Returns the TFPEMP CODCENCUS whenever the company has a row, even if that column is NULL,
	 * and returns codCenCus only when there is no row.
	 */
	public BigDecimal getCodCenCusEmpresa(BigDecimal codEmp, BigDecimal codCenCus) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODCENCUS FROM TFPEMP WHERE CODEMP=:CODEMP");
			sql.setNamedParameter("CODEMP", codEmp);
			res = sql.executeQuery();

			if (res.next()) {
				return res.getBigDecimal("CODCENCUS");
			}

			return codCenCus;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}
		
	}

	/**
	 * Looks up the employee's CODDEP in TFPFUN and returns that department's CODCENCUS from
	 * TFPDEP, or null when no row matches.
	 */
	public BigDecimal getCodCenCusDep(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		
		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT CODCENCUS FROM TFPDEP WHERE CODDEP=");
			sql.appendSql("(SELECT CODDEP FROM TFPFUN WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC)");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			res = sql.executeQuery();
			if (res.next()) {
				return res.getBigDecimal("CODCENCUS");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql, jdbc, hnd);
		}

		return null;
	}

	/**
	 * Same sum as getValorAdiantaMovimentoBig, returned as a double.
	 */
	public double getValorAdiantaMovimento(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef,
			int sequenciaMov) throws Exception {
		return getValorAdiantaMovimentoBig(jdbc, codEmp, codFunc, dtRef, sequenciaMov).doubleValue();
	}

	public BigDecimal getValorAdiantaMovimentoBig(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc,
			Timestamp dtRef, int sequenciaMov) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		BigDecimal result = BigDecimal.ZERO;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUM(VLRMOV) AS VLR FROM TFPMOV WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA ");
			sql.appendSql("AND CODEVENTO IN (");
			// The FPADSALARIAL parameter is pasted into the IN list as text, so it must hold
			// comma-separated event codes.
			sql.appendSql(String.valueOf(FolhaUtils.getParameterByKey("FPADSALARIAL")));
			sql.appendSql(")");

			// A value of -1 sums every sequence of the reference; any other value limits the sum
			// to that SEQUENCIA.
			if (sequenciaMov != -1) {
				sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
				sql.setNamedParameter("SEQUENCIA", sequenciaMov);
			}

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", dtRef);
			res = sql.executeQuery();
			// SUM over no rows gives NULL, so the result stays zero rather than null.
			if (res.next() && res.getBigDecimal("VLR") != null) {
				result = res.getBigDecimal("VLR");
			}
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql);
		}

		return result;
	}
}

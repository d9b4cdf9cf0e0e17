/*
 * Shared JDBC code behind both database providers: each public method opens a NativeSql on the
 * injected JdbcWrapper, binds the id as the named parameter ID, maps the ResultSet and always
 * releases the statement and result set in finally. Failures are printed and rethrown unchanged,
 * so callers see the original exception.
 */
package br.com.meldaria.pes.model.requests.providers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.requests.model.UserRequestTransfer;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

abstract class RequestDatabaseproviderImpl {

	private final JdbcWrapper jdbc;

	public RequestDatabaseproviderImpl(final JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}
	
	/**
	 * Joins the employee table to the transfer table on employee code and company, filtered by the
	 * transfer id passed in as orgId. Every matching row becomes one UserRequestTransfer. No match
	 * yields an empty list, not an error.
	 */
	public List<UserRequestTransfer> getUsersByReqTrans(BigDecimal orgId) throws Exception {
		
		List<UserRequestTransfer> requestTransfer = new ArrayList<UserRequestTransfer>();
		
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(this.jdbc);
			sql.appendSql("SELECT TRN.CODEMPDEST, TRN.CODDEPDEST, FUN.CODFUNC, FUN.MATRICULA, FUN.NOMEFUNC " +
					" FROM TFPFUN FUN " +
					" INNER JOIN TFPREQTRANS TRN ON TRN.CODFUNC=FUN.CODFUNC " +
					" AND TRN.CODEMP=FUN.CODEMP " +
					" WHERE TRN.ID=:ID ");
			sql.setNamedParameter("ID", orgId);
			res = sql.executeQuery();
			

			while (res.next()) {
				UserRequestTransfer transfer = new UserRequestTransfer();
				// The destination company and department come from the transfer row, while code,
				// matricula and name come from the employee row.
				transfer.setCodemp(res.getInt("CODEMPDEST"));
				transfer.setCoddep(res.getBigDecimal("CODDEPDEST"));
				transfer.setCodfunc(res.getString("CODFUNC"));
				transfer.setMatricula(res.getString("MATRICULA"));	
				transfer.setNomefunc(res.getString("NOMEFUNC"));
				requestTransfer.add(transfer);
			}

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}

		return requestTransfer;
	}

	/**
	 * Reads only the first row for the given request id and returns its ORIGEMID, which may be
	 * null. A missing request raises PES_E00161 through SKError, which the catch below prints and
	 * rethrows.
	 */
	public BigDecimal obterIdDeOrigem(BigDecimal requestId) throws Exception {

		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ORIGEMID FROM TFPREQ WHERE ID=:ID");
			sql.setNamedParameter("ID", requestId);
			res = sql.executeQuery();

			if (res.next())
				return res.getBigDecimal("ORIGEMID");
			else
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00161", new Exception("Requisição não encontrada"));

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			closeStatements(sql, res);
		}
	}

	/**
	 * Releases the NativeSql before closing the ResultSet, and skips either one if it is still
	 * null because setup failed early.
	 */
	private void closeStatements(NativeSql sql, ResultSet res) throws SQLException {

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

/*
 * Works in one pass over a single native query. The query joins open occurrences to their history,
 * the employee and the leader's users, and limits the expected return to a one-day window that
 * starts tomorrow. Each row becomes one push notice, with the employee's company and code as
 * parameters. GROUP BY with MIN(CODUSU) merges several leader users into one recipient per row.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.NotificacoesAppHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Scheduled job that tells each leader which team members return from a leave tomorrow: open
 * occurrences (TFPOCO without DTFINALOCOR) of a leave history (TFPHIS.AFASTAMENTO, vacations 'F'
 * and 'N' aside) whose expected return (DTPREVRET) is the next day.
 */
public class AvisosRetornoAfastamentoJobBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	protected SessionContext context;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {
	}

	public void ejbRemove() throws EJBException, RemoteException {
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.context = ctx;
	}

	/**
	 * Sends one push notice a returning employee to the user of their leader
	 * (TFPFUN.CODEMPFUNCSUP/CODFUNCSUP); an employee without a leader user is skipped.
	 */
	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			// The window runs from amanha up to but not including one day later, so a DTPREVRET at
			// any time of tomorrow matches.
			Timestamp amanha = TimeUtils.dataAddDay(new Timestamp(TimeUtils.getToday()), 1);
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT OCO.CODEMP, OCO.CODFUNC, OCO.DTPREVRET, FUN.NOMEFUNC, MIN(USU.CODUSU) AS CODUSULIDER ");
			sql.appendSql("FROM TFPOCO OCO ");
			sql.appendSql("INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = OCO.CODHISTOCOR ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = OCO.CODEMP AND FUN.CODFUNC = OCO.CODFUNC ");
			// The join is an inner join, so employees whose leader has no user drop out in the
			// query itself; this is why the loop needs no null check on CODUSULIDER.
			sql.appendSql("INNER JOIN TSIUSU USU ON USU.CODEMP = FUN.CODEMPFUNCSUP AND USU.CODFUNC = FUN.CODFUNCSUP ");
			sql.appendSql("WHERE OCO.DTFINALOCOR IS NULL AND OCO.DTPREVRET >= :DTINI AND OCO.DTPREVRET < :DTFIM ");
			// A null AFASTAMENTO is excluded by its own condition, because NOT IN alone would not
			// keep such rows.
			sql.appendSql("AND HIS.AFASTAMENTO IS NOT NULL AND HIS.AFASTAMENTO NOT IN ('N', 'F') AND FUN.DTDEM IS NULL ");
			// Rows are grouped by employee and return date, so two open occurrences of the same
			// employee with the same DTPREVRET produce a single notice.
			sql.appendSql("GROUP BY OCO.CODEMP, OCO.CODFUNC, OCO.DTPREVRET, FUN.NOMEFUNC");
			sql.setNamedParameter("DTINI", amanha);
			sql.setNamedParameter("DTFIM", TimeUtils.dataAddDay(amanha, 1));
			rs = sql.executeQuery();

			// A single formatter serves every row and writes day, month and four-digit year
			// separated by slashes.
			SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
			while (rs.next()) {
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal codFunc = rs.getBigDecimal("CODFUNC");
				Map<String, String> parametros = new HashMap<>();
				// Company and employee codes travel as strings in the notice parameters, next to
				// the readable message.
				parametros.put("CODEMP", String.valueOf(codEmp));
				parametros.put("CODFUNC", String.valueOf(codFunc));
				String mensagem = rs.getString("NOMEFUNC") + " retorna do afastamento em " + sdf.format(rs.getTimestamp("DTPREVRET")) + ".";
				NotificacoesAppHelper.sendAsyncPushNotification(rs.getBigDecimal("CODUSULIDER"), "Retorno de afastamento", mensagem, parametros);
			}
		} finally {
			// Release runs from the result set through the statement to the wrapper and the Jape
			// session, even when a send throws partway through the rows.
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}

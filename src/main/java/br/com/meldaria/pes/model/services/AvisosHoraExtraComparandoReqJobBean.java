/*
 * Works in one pass over a single native query. The query joins each punch row to its employee and
 * picks the leader's lowest user code. For every row it adds up the minutes of complete entry/exit
 * pairs and takes away the day's workload. A positive difference triggers a lookup of overtime
 * requests in RequestHelper, and a push goes to the leader only when no such request exists. The
 * parameter check comes before anything is opened, and the finally block releases the result set,
 * statement, wrapper and Jape session in that order.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.NotificacoesAppHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.ponto.utils.PontoUtils;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

/**
 * Scheduled job that compares yesterday's punches (TFPRPO) with the employees' workload and, for
 * each employee who worked overtime without a pending or approved overtime request
 * (TFPREQHORAEXTRA), warns the leader. It runs only when the company parameter PERMHORASEXTRAS
 * enables overtime requests.
 */
public class AvisosHoraExtraComparandoReqJobBean implements SessionBean {
	private static final long serialVersionUID = 1L;
	/**
	 * Number of entry/exit column pairs read from each TFPRPO row: ENTRADA1/SAIDA1 through
	 * ENTRADA8/SAIDA8.
	 */
	private static final int PARES_BATIDAS = 8;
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

	public void onSchedule() throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			// This check comes before any session is opened, so a disabled parameter makes the run
			// return at once and the finally block sees only null handles.
			if (PontoUtils.getParameterByKeyAndJsonKey("PERMHORASEXTRAS", "habilitar") != Boolean.TRUE) {
				return;
			}
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			RequestHelper requestHelper = new RequestHelper(jdbc);

			// The query window starts at ontem and runs up to but not including one day later, so
			// punch rows at any time of that day match.
			Timestamp ontem = TimeUtils.dataAddDay(new Timestamp(TimeUtils.getToday()), -1);
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(ontem);
			// Calendar numbers the weekdays 1 for Sunday through 7 for Saturday, and that value
			// goes unchanged to the workload lookup.
			Integer diaSemana = Integer.valueOf(cal.get(Calendar.DAY_OF_WEEK));
			String dataTexto = new SimpleDateFormat("dd/MM/yyyy").format(ontem);

			sql = new NativeSql(jdbc);
			// MIN in the scalar subquery turns a leader with several users into a single code; a
			// leader with no user yields null.
			sql.appendSql("SELECT RPO.*, FUN.NOMEFUNC, (SELECT MIN(USU.CODUSU) FROM TSIUSU USU WHERE USU.CODEMP = FUN.CODEMPFUNCSUP ");
			sql.appendSql("AND USU.CODFUNC = FUN.CODFUNCSUP) AS CODUSULIDER FROM TFPRPO RPO ");
			sql.appendSql("INNER JOIN TFPFUN FUN ON FUN.CODEMP = RPO.CODEMP AND FUN.CODFUNC = RPO.CODFUNC ");
			sql.appendSql("WHERE RPO.DTMOV >= :DTINI AND RPO.DTMOV < :DTFIM AND FUN.DTDEM IS NULL");
			sql.setNamedParameter("DTINI", ontem);
			sql.setNamedParameter("DTFIM", TimeUtils.dataAddDay(ontem, 1));
			rs = sql.executeQuery();
			while (rs.next()) {
				BigDecimal codUsuLider = rs.getBigDecimal("CODUSULIDER");
				// Rows whose leader has no user are skipped before any minutes or workload are
				// computed, so no lookup is spent on them.
				if (codUsuLider == null) {
					continue;
				}
				BigDecimal codEmp = rs.getBigDecimal("CODEMP");
				BigDecimal codFunc = rs.getBigDecimal("CODFUNC");

				BigDecimal trabalhados = BigDecimal.ZERO;
				// A pair adds minutes only when both its entry and its exit are filled. For
				// example, pairs giving 240 and 300 minutes with the other six empty total 540.
				for (int i = 1; i <= PARES_BATIDAS; i++) {
					BigDecimal entrada = rs.getBigDecimal("ENTRADA" + i);
					BigDecimal saida = rs.getBigDecimal("SAIDA" + i);
					if (entrada != null && saida != null) {
						trabalhados = trabalhados.add(PontoUtils.getMinutosTrabalhados(entrada, saida));
					}
				}
				BigDecimal carga = CargaHorariaUtils.getCargaHorariaDiaEmMinutos(codEmp, codFunc, diaSemana, jdbc);
				// A null workload counts as zero, so every worked minute counts as extra. For
				// example, 540 worked minus a 480-minute workload leaves 60 extra minutes.
				BigDecimal extras = trabalhados.subtract(carga == null ? BigDecimal.ZERO : carga);

				// Because && short-circuits, the request lookup runs only for employees with a
				// positive surplus; zero or a shortfall sends nothing.
				if (extras.signum() > 0 && !requestHelper.temReqHorasExtrasPendenteOuAprovada(codFunc, codEmp, ontem)) {
					Map<String, String> parametros = new HashMap<>();
					parametros.put("CODEMP", String.valueOf(codEmp));
					parametros.put("CODFUNC", String.valueOf(codFunc));
					// intValue drops any fractional part of the extra minutes in the message text.
					String mensagem = rs.getString("NOMEFUNC") + " fez " + extras.intValue() + " minutos de horas extras em " + dataTexto
							+ " sem requisição de horas extras.";
					NotificacoesAppHelper.sendAsyncPushNotification(codUsuLider, "Horas extras", mensagem, parametros);
				}
			}
		} finally {
			// The result set is closed first, then the statement's resources, then the wrapper and
			// the Jape session, each in reverse of the order they were acquired.
			if (rs != null) {
				rs.close();
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
}

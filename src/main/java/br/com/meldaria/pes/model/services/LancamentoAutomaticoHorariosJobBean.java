/*
 * For each active LancamentoAutomaticoHorario, computes a target date of today's start plus
 * FPDIASLANCAUT days. When that target is after the employee's last posted date, it distributes
 * schedules over that range and writes them with gravarFHO. A failure on one entry is printed and
 * skipped so the loop continues, and a failure outside the loop is printed too. Every run closes
 * its sessions and then sleeps 60 seconds before returning.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.ponto.LancamentoAutomaticoHorario;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ponto.DistribuicaoHorariosHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class LancamentoAutomaticoHorariosJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	private SessionContext ctx;

	public void ejbActivate() throws EJBException, RemoteException {
	}

	public void ejbPassivate() throws EJBException, RemoteException {

	}

	public void ejbRemove() throws EJBException, RemoteException {

	}

	public void onSchedule() throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {

			hnd = JapeSession.open();
			// Uses the core facade, not the DWF facade the other beans use.
			EntityFacade dwfEntityFacade = EntityFacadeFactory.getCoreFacade();
			jdbc = dwfEntityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			LancamentoAutomaticoHorario lancamentos[] = LancamentoAutomaticoHorario.getLancamentosAtivos();

			for (int i = 0; i < lancamentos.length; i++) {
				LancamentoAutomaticoHorario lancamento = lancamentos[i];
				// Catches per entry, so one employee's failure does not stop the rest.
				try {
				
				BigDecimal CODEMP = lancamento.getCodEmp();
				BigDecimal CODFUNC = lancamento.getCodFunc();
				
				Timestamp dataMaximaLancada = DistribuicaoHorariosHelper.getDataUltimoLancamento(CODEMP, CODFUNC);
				
				// Read again on every iteration; a value that is not an Integer throws
				// ClassCastException, which the inner catch absorbs for that entry.
				Integer diasLancamento = (Integer) FolhaUtils.getParameterByKey("FPDIASLANCAUT");
				
				// Truncates now to the start of the day; e.g. at 14:30 with FPDIASLANCAUT = 7, the
				// target becomes 00:00 seven days ahead.
				Timestamp hoje = new Timestamp(TimeUtils.getDayStart(TimeUtils.getNow().getTime()));
				
				Timestamp dataMaximaDestino = TimeUtils.dataAddDay(hoje, diasLancamento);
				
				// A null last-posted date would throw here, and the inner catch skips the entry.
				if (dataMaximaDestino.after(dataMaximaLancada)) {
					JsonObject funcionario = new JsonObject();
					
					funcionario.addProperty("CODEMP", CODEMP);
					funcionario.addProperty("CODFUNC", CODFUNC);
					
					// Wraps the single employee in an array because gravarFHO takes a list of
					// employees.
					JsonArray funcionarios = new JsonArray();
					
					funcionarios.add(funcionario);
					
					JsonArray horarios = DistribuicaoHorariosHelper.distribuirHorarios(jdbc, dataMaximaLancada, CODEMP, CODFUNC, 
							dataMaximaDestino, lancamento.getCargasArray());
					
					DistribuicaoHorariosHelper.gravarFHO(jdbc, funcionarios, horarios, dataMaximaLancada, dataMaximaDestino, false);
				}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Closes the Jape session before the JDBC session, the opposite order of
			// ImportadorFolhaSPBean.
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);

			// In finally, so every call blocks the calling thread for 60 seconds even after a
			// failure; an interruption propagates as InterruptedException.
			Thread.sleep(60000);
		}
	}

	public void setSessionContext(SessionContext ctx) throws EJBException, RemoteException {
		this.ctx = ctx;
	}

}

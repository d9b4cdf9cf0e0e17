/*
 * Carries out a request to remove one or more benefits from an employee or from one of their
 * dependents, found through TFPREQ.ORIGEMID rows in TFPEXBEN. getData loads the benefit codes and
 * stores the employee keys and an optional SEQUENCIA in fields that a worker thread shares. On
 * approval that thread deletes the matching dependent rows in TFPDFB with its own session. When no
 * SEQUENCIA was given, the calling thread then also deletes the employee's own TFPFBE rows.
 * Rejection changes no data and only sends one chat message per benefit.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.LambdaHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

public class DeleteBenefit implements Request {

	/**
	 * Set by getData from the first row, then read by the worker thread and deleteBenefits; each
	 * instance therefore holds the state of one request.
	 */
	private BigDecimal codEmp = null;
	private BigDecimal codFunc = null;
	/**
	 * Non-null means the request names one dependent, so deletions are limited to that SEQUENCIA
	 * and TFPFBE is left alone.
	 */
	private BigDecimal sequencia = null;
	private List<BigDecimal> codBens = null;
	/**
	 * Written by the worker thread; join() in persistRequest makes the value visible to the
	 * caller.
	 */
	private Exception relativesError = null;

	@Override
	public void persistRequest(BigDecimal reqID) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			codBens = getData(jdbc, reqID);
			// start() comes after getData, so the thread sees the fields just set; because a
			// Thread can be started only once, a second persistRequest on the same instance throws
			// IllegalThreadStateException.
			deleteRelatives.start();
			deleteRelatives.join();
			if (relativesError != null)
				throw relativesError;
			if (sequencia == null)
				deleteBenefits(jdbc);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	@Override
	public void rejectRequest(BigDecimal reqID) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			try{
				// Any failure while loading data or sending messages is swallowed here, so
				// rejection does not fail for these reasons.
				codBens = getData(jdbc, reqID);
				int count	 = 0;
				for(BigDecimal codBen : codBens) {
					String msgTriste = "Eita...[incomodado] como vou te falar isso [sad]";
					String tambem ="";
					// With two benefits, the first message opens with "Eita..." and the second
					// with "Nossa... mais uma?" and adds " também".
					if(count>0){
						msgTriste = "Nossa...[duvida] mais uma? [sad]";
						tambem = " também";
					}
					String descBen = getBenDesc(jdbc, codBen);
	        		LambdaHelper.sendTelegramNotification(codEmp,codFunc,msgTriste+" Infelizmente, sua requisição de <b>Exclusão do Benefício</b> <b>"+descBen+"</b> foi <b>negada</b> "+tambem+" [sad][beneficio] ");
	        		count++;
				}
			}catch(Exception e){

			}
			
		} catch (Exception e) {
			e.printStackTrace();
			// As in persistRequest, failures here are rethrown to the caller; notification errors
			// inside have already been swallowed.
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}
	
	@Override
	public void setPersistenceOptions(JsonObject persistenceOptions) {
	}

	private List<BigDecimal> getData(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		List<BigDecimal> list = new ArrayList<BigDecimal>();
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT XBEN.* FROM TFPEXBEN XBEN INNER JOIN TFPREQ REQ ON XBEN.ID=REQ.ORIGEMID ");
			sql.appendSql("WHERE REQ.ID=:ID");
			sql.setNamedParameter("ID", reqID);
			res = sql.executeQuery();
			while (res.next()) {
				// Keys come from the first row only; later rows contribute just their CODBEN.
				if (this.codEmp == null || this.codFunc == null) {
					this.codEmp = res.getBigDecimal("CODEMP");
					this.codFunc = res.getBigDecimal("CODFUNC");
					this.sequencia = res.getBigDecimal("SEQUENCIA");
				}
				
				list.add(res.getBigDecimal("CODBEN"));
			}
			return (list);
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
	}

	/**
	 * Built when the instance is created but started only by persistRequest; it opens its own Jape
	 * session and JdbcWrapper, separate from the caller's.
	 */
	private Thread deleteRelatives = new Thread(new Runnable() {
		public void run() {
			JapeSession.SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			try {
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				sql = new NativeSql(jdbc);
				
				sql.appendSql("DELETE FROM TFPDFB WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND CODBEN=:CODBEN");
				// Without SEQUENCIA the delete matches every dependent row of the employee that
				// has that benefit.
				if (sequencia != null) {
					sql.appendSql(" AND SEQUENCIA = :SEQUENCIA");
					sql.setNamedParameter("SEQUENCIA", sequencia);
				}
				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				// One statement is reused with only CODBEN rebound; unlike deleteBenefits, a
				// delete that matches no row is not treated as an error.
				sql.setReuseStatements(true);
				for (BigDecimal codBen : codBens) {
					sql.setNamedParameter("CODBEN", codBen);
					sql.executeUpdate();
					try{
						String descBen = getBenDesc(jdbc, codBen);
						LambdaHelper.sendTelegramNotification(codEmp,codFunc,"Uhulll [fireworks][fireworks][fireworks] A requisição de <b>Exclusão do Benefício</b> <b>"+descBen+"</b> acabou de ser <b>APROVADA</b> para o dependente! [happy][beneficio]  ");
					}catch(Exception e){

					}
				}
			} catch (Exception e) {
				// Errors end the thread and are recorded; after join persistRequest rethrows them
				// instead of continuing with deleteBenefits.
				e.printStackTrace();
				relativesError = e;
				return;
			} finally {
				if (sql != null) {
					NativeSql.releaseResources(sql);
					sql = null;
				}
				if (jdbc != null)
					jdbc.closeSession();
				JapeSession.close(hnd);
			}
		}
	});

	private void deleteBenefits(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("DELETE FROM TFPFBE WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND CODBEN=:CODBEN");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setReuseStatements(true);
			for (BigDecimal codBen : codBens) {
				sql.setNamedParameter("CODBEN", codBen);
				// A false result stops the loop with PES_E01060; benefits earlier in the list have
				// already been deleted and their messages sent.
				if (!sql.executeUpdate())
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01060", new Exception("Erro ao remover benefício"));
				
				try{
					String descBen = getBenDesc(jdbc, codBen);
	        		LambdaHelper.sendTelegramNotification(codEmp,codFunc,"Uhulll [fireworks][fireworks][fireworks] Sua requisição de <b>Exclusão do Benefício</b> <b>"+descBen+"</b> acabou de ser <b>APROVADA</b>! [happy][beneficio]  ");
				}catch(Exception e){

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
		}
	}

	/**
	 * Returns DESCRICAO of the benefit, or an empty string when no TFPBEN row matches; used only
	 * for message text.
	 */
	private String getBenDesc(JdbcWrapper jdbc, BigDecimal codBen) throws Exception {
		ResultSet res = null;
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPBEN WHERE CODBEN=:CODBEN");
			sql.setNamedParameter("CODBEN", codBen);
			res = sql.executeQuery();
			if (res.next())
				return res.getString("DESCRICAO");
			else
				return "";
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try { res.close(); } catch (Exception e) { e.printStackTrace(); }
				res = null;
			}
		}
	}

	/**
	 * Does nothing; all work for this class happens in the one-argument persistRequest and in
	 * rejectRequest.
	 */
	@Override
	public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {
	}
}

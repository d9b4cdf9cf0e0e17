/*
 * Scheduled job that applies the salary changes recorded in TFPREQACS once they fall due.
 * onSchedule opens a JapeSession and a payroll JDBC session and passes the wrapper down.
 * aplicaReajusteSalarialFuturo then walks the unapplied requests for the month's reference. For
 * each one it checks TFPHFU for the prior month, rewrites the base salary in TFPFUN, marks the
 * request and queues an S-2206 e-Social pending item. Errors reaching onSchedule are printed and
 * swallowed, and both sessions are closed in finally.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.PendenciaseSocialHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.EJBException;
import javax.ejb.SessionBean;
import javax.ejb.SessionContext;

public class AplicaReajusteSalarialPorReqJobBean implements SessionBean {

	private static final long serialVersionUID = 1L;

	public void onSchedule() throws Exception{

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			aplicaReajusteSalarialFuturo(jdbc);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {

			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
		}

	}

	private void aplicaReajusteSalarialFuturo(JdbcWrapper jdbc) throws Exception{

		NativeSql sql = null;
		ResultSet res = null;
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;
		BigDecimal novoSalario = null;
		BigDecimal id = null;
		// The time of day is cleared because the query below matches DTEFETIVACAO to referencia by
		// equality; the same value is reused for the TFPHFU check and the pending item.
		Timestamp referencia = TimeUtils.getMonthStart(TimeUtils.getNow());
		referencia = TimeUtils.clearTime(referencia);

		try {

			sql = new NativeSql(jdbc);
			// EFETIVADO IS NULL skips requests already marked 'S' by atualizarTFPREQACS, so a
			// second run with the same referencia does not apply them again.
			sql.appendSql(" SELECT * FROM TFPREQACS WHERE DTEFETIVACAO =:REFERENCIA AND EFETIVADO IS NULL ");
			sql.setNamedParameter("REFERENCIA", referencia);
			res = sql.executeQuery();

			while (res.next()) {
				id = res.getBigDecimal("ID");
				codEmp = res.getBigDecimal("CODEMP");
				codFunc = res.getBigDecimal("CODFUNC");
				novoSalario = res.getBigDecimal("SALARIO");

				// The && chain short-circuits, so the TFPHFU query runs only when all four columns
				// are filled. A row failing either test stays unmarked and is selected again on
				// the next run with the same referencia.
				if(id!=null && codEmp!=null && codFunc!=null && novoSalario!=null && aplicavelParaFuncionario(jdbc, codEmp, codFunc, referencia)){
					// The salary update runs before the request is marked; if it fails the request
					// is left unmarked so a later run retries it.
					try {
						atualizarSalBaseTFPFUN(jdbc, codEmp, codFunc, novoSalario);// ATUALIZA SALARIO BASE
					} catch (Exception e) {
						e.printStackTrace();
						continue;
					}
					atualizarTFPREQACS(jdbc, id);
					
					//E-SOCIAL
					PendenciaseSocialHelper.incluirPendencia(codEmp, "S-2206", String.format("%d:%d", codEmp.toBigInteger(), codFunc.toBigInteger()), referencia);

				} else{
					System.out.println("campos ID, CODEMP, CODFUNC, SALARIO devem estar preenchidos para atualizacao salario (AplicaReajusteSalarialPorReqJobBean) // Referencia anterior à efetivação deve estar fechada ou ter sido fechada ao menos uma vez para aprovação.");
				}
				
				id = null;
				codEmp = null;
				codFunc = null;
				novoSalario = null;
			}

		} catch (Exception e) {
			// Any error here, including one from aplicavelParaFuncionario, ends the loop for every
			// remaining row and reaches onSchedule.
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
	 * COUNT(1) without GROUP BY always returns one row, so the result is true exactly when TFPHFU
	 * holds a row for the employee at TimeUtils.getPreviousMonth(ref).
	 */
	private boolean aplicavelParaFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp ref) throws Exception{

		boolean result = false;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(1) FROM TFPHFU WHERE CODFUNC = :CODFUNC AND CODEMP = :CODEMP AND REFERENCIA = :REFERENCIA");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("REFERENCIA", TimeUtils.getPreviousMonth(ref));
			rs = sql.executeQuery();
			if(rs.next()){
				if(rs.getInt(1)>0) result = true;
			}

		} catch (Exception e) {
			throw e;
		} finally {
			// If executeQuery threw, rs is still null and close raises NullPointerException; the
			// inner catch absorbs it so releaseResources still runs.
			try {
				rs.close();
				rs = null;	
			} catch (Exception e2) {
				rs = null;
			}
			NativeSql.releaseResources(sql);
			sql = null;
		}

		return result;
	}

	private void atualizarTFPREQACS(JdbcWrapper jdbc, BigDecimal id){

		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPREQACS SET EFETIVADO = 'S' WHERE ID = :ID");
			sql.setReuseStatements(true);
			sql.setNamedParameter("ID", id);
			sql.executeUpdate();

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * The SET expressions read the row's values from before the update, so SALBASEANTERIOR
	 * receives the old SALBASE. Failures are wrapped in RuntimeException for the caller's per-row
	 * catch.
	 */
	private void atualizarSalBaseTFPFUN(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal novoSalario) {
		
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPFUN SET SALBASEANTERIOR = SALBASE, SALBASE = :SALBASE ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("SALBASE", novoSalario);
			sql.executeUpdate();

		} catch (Exception e) {
			throw new RuntimeException(e);
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public void ejbActivate() throws EJBException, RemoteException {}

	public void ejbPassivate() throws EJBException, RemoteException {}

	public void ejbRemove() throws EJBException, RemoteException {}

	public void setSessionContext(SessionContext arg0) throws EJBException, RemoteException {}

}

/*
 * Turns an approved dismissal request into an advance-notice record and, when asked, a new
 * vacancy. persistRequest opens a platform session and loads the dismissal row linked to the
 * request into the nested Employee holder. The two private insert methods then read that shared
 * holder, so it must be loaded before either of them runs. The notice insert always runs, while
 * the vacancy step runs only when the loaded TEMVAGA equals one. Every statement uses the one
 * JdbcWrapper opened in persistRequest, and the finally block closes it whatever happens.
 */
package br.com.meldaria.pes.model.requests;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.RescisaoHelper;
import br.com.meldaria.pes.model.helpers.model.RequisicaoResVaga;
import br.com.meldaria.pes.model.helpers.model.RescisaoReqFunc;
import br.com.meldaria.pes.model.helpers.model.RescisaoReqNovaVaga;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.provider.requisicoes.RescisaoReqProviderImpl;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class EmployeeFired implements Request {
	
	/**
	 * Filled by persistRequest on each call and read by both insert methods; it holds nothing
	 * before the first call.
	 */
	private Employee employee;

	
	
	@Override
	public void persistRequest(BigDecimal reqID) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// Prepares the wrapper before any statement runs; the matching closeSession and
			// JapeSession.close run in the finally block even when a step throws.
			JdbcWrapperFolha.openSession(jdbc);
			
			// Must come first, because both inserts below read only the values this constructor
			// loads.
			this.employee = new Employee(jdbc, reqID);
			
			insertAvisoPrevio(jdbc);
			
			// compareTo ignores scale, so a TEMVAGA of 1 or 1.00 creates the vacancy, while null,
			// 0 or 2 skip it.
			if (this.employee.temVaga != null && this.employee.temVaga.compareTo(BigDecimal.ONE) == 0) {
				insertNovaVaga(jdbc);
			}
		} catch (Exception e) {
			// The error is printed and rethrown unchanged, so callers still see the failure after
			// the sessions are closed.
			e.printStackTrace();
			throw e;
		} finally {
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * A rejected dismissal request writes nothing; the method returns at once.
	 */
	@Override
	public void rejectRequest(BigDecimal reqID) throws Exception {}

	/**
	 * Holder for one TFPREQRESC row reached from the request; when no row matches, every field
	 * stays null and the notice insert then receives null values.
	 */
	private static class Employee {
		public BigDecimal codFunc;
		public BigDecimal codEmp;
		public String iniciativa;
		public BigDecimal codTpr;
		public Timestamp dtDemissao;
		public BigDecimal tipAviso;
		public BigDecimal diasAviso;
		public Timestamp dataIniAv;
		public BigDecimal indCumpriAv;
		public Timestamp dtFimAviso;
		public Timestamp dtHomologa;
		public String descrVaga;
		public BigDecimal nuVagas;
		public String resumo;
		public BigDecimal salmin;
		public BigDecimal salmax;
		public BigDecimal nivesc;
		public BigDecimal temVaga;
		public String tipVaga;
		public BigDecimal permeses;
		public BigDecimal codDep;
		public BigDecimal codCargo;
		public BigDecimal vinculo;
		public BigDecimal codCargaHor;
		
		/**
		 * Reads at most one row: the request must have ORIGEMTIPO 'R', and its ORIGEMID must equal
		 * the ID of a TFPREQRESC row.
		 */
		public Employee(JdbcWrapper jdbc, BigDecimal reqID) throws Exception {
			NativeSql sql = new NativeSql(jdbc);

	        sql.appendSql(" SELECT ");
	        sql.appendSql("  RESC.ID ");
	        sql.appendSql(" ,RESC.CODEMP ");
	        sql.appendSql(" ,RESC.CODFUNC");
	        sql.appendSql(" ,RESC.INICIATIVA");
	        sql.appendSql(" ,RESC.CODTPR ");
	        sql.appendSql(" ,RESC.DTDEM ");
	        sql.appendSql(" ,RESC.TIPAVISO ");
	        sql.appendSql(" ,RESC.DTAVISO ");
	        sql.appendSql(" ,RESC.DIASAVISO ");
	        sql.appendSql(" ,RESC.INDCUMPRPARC ");
	        sql.appendSql(" ,RESC.DESCRVAGA ");
	        sql.appendSql(" ,RESC.NUVAGAS ");
	        sql.appendSql(" ,RESC.RESUMO ");
	        sql.appendSql(" ,RESC.FAIXASALARIALINICIAL ");
	        sql.appendSql(" ,RESC.FAIXASALARIALFINAL ");
	        sql.appendSql(" ,RESC.GRAUINSTR ");
	        sql.appendSql(" ,RESC.TEMVAGA ");
	        sql.appendSql(" ,RESC.PERMESES ");
	        sql.appendSql(" ,RESC.TIPVAGA ");
	        
	        
	        sql.appendSql(" FROM ");
	        sql.appendSql(" TFPREQ REQ ");
	        sql.appendSql(" INNER JOIN TFPREQRESC RESC ON REQ.ORIGEMID=RESC.ID ");
	        sql.appendSql(" WHERE");
	        sql.appendSql(" ORIGEMTIPO='R' AND REQ.ID=:ID ");
	        
	        sql.setNamedParameter("ID", reqID);
	        
	        ResultSet res = sql.executeQuery();
	        
	        if (res.next()) {
	        	// DTDEM feeds three fields, so the notice end date, the dismissal date and the
	        	// homologation date all get the same timestamp.
	        	this.dtFimAviso = res.getTimestamp("DTDEM");
	        	
	        	this.codFunc = res.getBigDecimal("CODFUNC");
	        	this.codEmp = res.getBigDecimal("CODEMP");
	        	this.iniciativa = res.getString("INICIATIVA");
	        	this.codTpr = res.getBigDecimal("CODTPR");
	        	this.dtDemissao = res.getTimestamp("DTDEM");
	        	this.tipAviso = res.getBigDecimal("TIPAVISO");
	        	this.diasAviso = res.getBigDecimal("DIASAVISO");
	        	this.dataIniAv = res.getTimestamp("DTAVISO");
	        	this.indCumpriAv = res.getBigDecimal("INDCUMPRPARC");
	        	this.dtHomologa = res.getTimestamp("DTDEM");
	        	this.descrVaga = res.getString("DESCRVAGA");
	        	this.nuVagas = res.getBigDecimal("NUVAGAS");
	        	this.resumo = res.getString("RESUMO");
	        	this.salmin = res.getBigDecimal("FAIXASALARIALINICIAL");
	        	this.salmax = res.getBigDecimal("FAIXASALARIALFINAL");
	        	this.nivesc = res.getBigDecimal("GRAUINSTR");
	        	this.temVaga = res.getBigDecimal("TEMVAGA");
	        	this.permeses = res.getBigDecimal("PERMESES");
	        	this.tipVaga = res.getString("TIPVAGA");
	        }
	
	        res.close();
	        
	        NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Copies the vacancy fields into the helper's model and passes it to criaNovaVagaTRSANU, with
	 * only the company code set on the employee part; the provider is built on the same wrapper,
	 * so the helper works in this session.
	 */
	private void insertNovaVaga(JdbcWrapper jdbc) throws Exception {
		RescisaoHelper rescisaoHelper = new RescisaoHelper(new RescisaoReqProviderImpl(jdbc));
		
		RescisaoReqNovaVaga rescReqNovaVaga = new RescisaoReqNovaVaga();
		rescReqNovaVaga.setDESCRVAGA(this.employee.descrVaga);
		rescReqNovaVaga.setNUVAGAS(this.employee.nuVagas);
		rescReqNovaVaga.setRESUMO(this.employee.resumo);
		rescReqNovaVaga.setSALMAX(this.employee.salmax);
		rescReqNovaVaga.setSALMIN(this.employee.salmin);
		rescReqNovaVaga.setNIVESC(this.employee.nivesc);
		rescReqNovaVaga.setPERMESES(this.employee.permeses);
		rescReqNovaVaga.setTIPVAGA(this.employee.tipVaga);
		
		RescisaoReqFunc rescReqFunc = new RescisaoReqFunc();
		rescReqFunc.setCODEMP(this.employee.codEmp);
		
		RequisicaoResVaga reqResVaga = new RequisicaoResVaga();
		reqResVaga.setFUNC(rescReqFunc);
		reqResVaga.setVAGA(rescReqNovaVaga);
		
		rescisaoHelper.criaNovaVagaTRSANU(reqResVaga);
	}

	/**
	 * Inserts one TFPAVI row from the loaded Employee; DTAVISO and DTNOTIFICACAO both receive the
	 * same notice start date.
	 */
	private void insertAvisoPrevio(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		sql.appendSql("INSERT INTO TFPAVI (CODEMP, CODFUNC, INICIATIVA, CODTPR, TIPAVISO, DIASAVISO, DTAVISO, DTNOTIFICACAO, INDCUMPRPARC, DTFIMAVISO, DTHOMOLOGA, SEQUENCIA ) ");
		sql.appendSql(" VALUES ");
		sql.appendSql("(:CODEMP, :CODFUNC, :INICIATIVA, :CODTPR, :TIPAVISO, :DIASAVISO, :DTAVISO, :DTNOTIFICACAO, :INDCUMPRPARC, :DTFIMAVISO, :DTHOMOLOGA, ");
		// SEQUENCIA is computed inside the insert as the highest existing value for this company
		// and employee plus one, with -1 as the nullValue fallback, so the first notice gets 0 and
		// one added after sequences 0 and 1 gets 2.
		sql.appendSql(" (SELECT nullValue(MAX(SEQUENCIA), -1) FROM TFPAVI WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC)+1 )");
		
		sql.setNamedParameter("CODEMP", this.employee.codEmp);
		sql.setNamedParameter("CODFUNC", this.employee.codFunc);
		sql.setNamedParameter("INICIATIVA", this.employee.iniciativa);
		sql.setNamedParameter("CODTPR", this.employee.codTpr);
		sql.setNamedParameter("TIPAVISO", this.employee.tipAviso);
		sql.setNamedParameter("DIASAVISO", this.employee.diasAviso);
		sql.setNamedParameter("DTAVISO", this.employee.dataIniAv);
		sql.setNamedParameter("DTNOTIFICACAO", this.employee.dataIniAv);
		sql.setNamedParameter("INDCUMPRPARC", this.employee.indCumpriAv);
		sql.setNamedParameter("DTFIMAVISO", this.employee.dtFimAviso);
		sql.setNamedParameter("DTHOMOLOGA", this.employee.dtHomologa);
		
		sql.executeUpdate();
		
		NativeSql.releaseResources(sql);
	}


	/**
	 * Options are ignored, and the two-argument persistRequest below does nothing; only the
	 * single-argument form writes data.
	 */
	@Override
	public void setPersistenceOptions(JsonObject persistenceOptions) {}
	@Override
	public void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception {}
}

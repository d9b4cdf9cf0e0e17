/*
 * Starts an eSocial generation run for one company. A caller sets the JDBC wrapper, company,
 * sequence, environment code, reference date and event text, then calls iniciaGeracao. That method
 * refuses to start while a run is still pending ('P' or 'W' in TFPPARAMESOCIAL) and clears old
 * control and event rows. It then checks the parameters, validates the company and clears or marks
 * earlier rows in the monitored TFPS tables. Next it calls two stored procedures, logging each
 * step to TFPSLOGW, and finally inserts a 'W' control row. solicitarCancelamento moves pending
 * rows to 'A'.
 */
package br.com.meldaria.pes.model.services.esocial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.helpers.EsocialHelper;
import br.com.meldaria.pes.model.services.esocial.loader.GeneralLoader;
import br.com.meldaria.pes.model.services.esocial.loader.TableLoader;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class GeracaoCompartilhada {

	private BigDecimal codEmp;
	/**
	 * Zero means unset: verificaParametros rejects it, and it is passed as the sequence argument
	 * to both procedures and every clearRow statement.
	 */
	private int sequencia = 0;
	private String tpAmb = null;
	private Timestamp referencia = null;
	private String evtUnit = null;
	private JdbcWrapper jdbc;
	/**
	 * Stays -1 until geraTabelas sets 0 for an Oracle vendor and 1 for any other vendor, just
	 * before the loaders receive it.
	 */
	private int dbType = -1;
	/**
	 * Stored in the MENSAGEM column of the control row that iniciaSan inserts.
	 */
	private String evt = null;
	/**
	 * When true, logExec only prints its message and writes no TFPSLOGW row.
	 */
	private boolean ehJob = false;
	
	
	

	
	public boolean getEhJob() {
		return ehJob;
	}

	public void setEhJob(boolean ehJob) {
		this.ehJob = ehJob;
	}

	public String getEvt() {
		return evt;
	}

	public void setEvt(String evt) {
		this.evt = evt;
	}

	public int getDbType() {
		return dbType;
	}

	public void setDbType(int dbType) {
		this.dbType = dbType;
	}

	public String getEvtUnit() {
		return evtUnit;
	}

	public void setEvtUnit(String evtUnit) {
		this.evtUnit = evtUnit;
	}

	public JdbcWrapper getJdbc() {
		return jdbc;
	}

	public void setJdbc(JdbcWrapper jdbc) {
		this.jdbc = jdbc;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public int getSequencia() {
		return sequencia;
	}

	public void setSequencia(int sequencia) {
		// A value of -1 is treated as "not set" and stored as 0. For example, setSequencia(-1)
		// leaves 0, so verificaParametros then throws PES_E00855.
		if(sequencia == -1) { this.sequencia = 0; } else {
		this.sequencia = sequencia; }
	}

	public String getTpAmb() {
		return tpAmb;
	}

	public void setTpAmb(String tpAmb) {
		this.tpAmb = tpAmb;
	}

	public Timestamp getReferencia() {
		return referencia;
	}

	public void setReferencia(Timestamp referencia) {
		this.referencia = referencia;
	}

	/**
	 * Checks codEmp, sequencia, tpAmb and referencia in that order and throws the registered error
	 * for the first one missing. evtUnit, jdbc and evt are not checked.
	 */
	private boolean verificaParametros() throws Exception {
		if (codEmp == null) { throw (Exception) SKError.registry(TSLevel.ERROR , "PES_E00854" ,new Exception("Empresa não configurada!!"));	}
		if (sequencia == 0) { throw (Exception) SKError.registry(TSLevel.ERROR , "PES_E00855" ,new Exception("Sequencia não configurada!!"));	}
		if (tpAmb == null) 	{ throw (Exception) SKError.registry(TSLevel.ERROR , "PES_E00856" ,new Exception("Ambiente não configurado!!"));	}
		if (referencia == null) { throw (Exception) SKError.registry(TSLevel.ERROR , "PES_E00857" ,new Exception("Referencia não configurada!!")); }
		return true;
	}

	/**
	 * Método para iniciar a geração
	 * 
	 */
	public void iniciaGeracao() throws Exception{
		try {				
			// A generation still in progress for this company ('P'/'W') is refused before anything
			// is cleared or regenerated; iniciaSan checks again before inserting this run's row.
			NativeSql emAndamento = new NativeSql(this.getJdbc());
			emAndamento.appendSql("SELECT COUNT (1) FROM TFPPARAMESOCIAL WHERE CODEMP = :CODEMP AND STATUS IN ('P', 'W')");
			emAndamento.setNamedParameter("CODEMP", this.codEmp);
			ResultSet resEmAndamento = emAndamento.executeQuery();
			resEmAndamento.next();
			int qtdEmAndamento = resEmAndamento.getInt(1);
			resEmAndamento.close();
			NativeSql.releaseResources(emAndamento);
			if(qtdEmAndamento > 0) {
				throw (Exception) SKError.registry(TSLevel.ERROR , "PES_E00858" ,new Exception("Existe geração em processamento. Aguarde o encerramento da geração e tente novamente!"));
			}
			// Runs before verificaParametros, so the non-pending control rows of every company and
			// all EVTESOCIAL rows are deleted even when a parameter turns out to be missing.
			limpaSanEsocial();
			verificaParametros();
			// The 'W' control row is inserted only after both procedures have finished without
			// error.
			this.geraTabelas();			
			this.iniciaSan();
		} catch (Exception e) {
			// On any failure ehJob is forced off so that the 'FIM' entry really reaches TFPSLOGW.
			// That closes the current log generation, so the next run logs under a new number.
			this.setEhJob(false);
			logExec("FIM");
			throw e;
		}
	}

	/**
	 * Método que insere o inicio da geração no san 
	 * 
	 */
	private void iniciaSan() throws Exception {
		NativeSql sql = new NativeSql(this.getJdbc());
		NativeSql consultaSql = new NativeSql(this.getJdbc());
		consultaSql.appendSql("SELECT COUNT (1) ");
		consultaSql.appendSql("  FROM TFPPARAMESOCIAL ");
		consultaSql.appendSql(" WHERE CODEMP = :CODEMP AND STATUS IN ('P', 'W')");
		consultaSql.setNamedParameter("CODEMP", this.codEmp);
		ResultSet resCon = consultaSql.executeQuery();
		resCon.next();
		// Repeats the pending-run check right before the insert, because generation may have taken
		// a long time since the first check.
		if(resCon.getInt(1) > 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR , "PES_E00858" ,new Exception("Existe geração em processamento. Aguarde o encerramento da geração e tente novamente!"));
		}
		// The new row takes status 'W', so later calls to iniciaGeracao or iniciaSan for this
		// company are refused until the status changes.
		sql.appendSql("INSERT INTO TFPPARAMESOCIAL (CODEMP, REFERENCIA, TIPAMB, STATUS, APENASCAD, TIPOPROC, MENSAGEM) VALUES (:CODEMP, :REFERENCIA, :TPAMB, 'W', 'N', 'T', :EVT)");
		sql.setNamedParameter("CODEMP", this.getCodEmp());
		sql.setNamedParameter("REFERENCIA",this.getReferencia());
		sql.setNamedParameter("TPAMB",this.getTpAmb());
		sql.setNamedParameter("EVT", this.getEvt());
		sql.executeUpdate();
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if (resCon != null) {
			resCon.close();
			resCon = null;
		}
	}

	/**
	 * Método para chamar as procedures SNK_INS_TABS_APOIO_ESOCIAL e SNK_TAB_BASE_ESOCIAL
	 * 
	 */
	private void geraTabelas () throws Exception {
		// Both calls use the wrapper's own connection. Each receives the same four arguments in
		// the same order: company, reference date, sequence and environment code.
		CallableStatement cs = this.getJdbc().getConnection().prepareCall("{call SNK_INS_TABS_APOIO_ESOCIAL(?, ?, ?, ?)}");
		CallableStatement csBase = this.getJdbc().getConnection().prepareCall("{call SNK_TAB_BASE_ESOCIAL(?, ?, ?, ?)}");
		NativeSql sql = new NativeSql(this.getJdbc());				
		TableLoader table = new TableLoader();
		GeneralLoader gl =  new GeneralLoader();
		// The vendor string must equal "oracle" exactly. Any other value, including a different
		// case, selects type 1.
		if (this.getJdbc().getDatabaseVendor().equals("oracle")) { this.setDbType(0); } else { this.setDbType(1); }
		// Company validation comes first, so TFPSALTERVIEW and the monitored tables are left
		// untouched for a company that is not a headquarters or has no eSocial group.
		validarEmpresa();
		sql.executeUpdate("DELETE FROM TFPSALTERVIEW");
		clearRow();
		System.out.println("Sequencia de chamada S-1000 " + this.getSequencia());
		long start = 0;
		long startGeracao = System.currentTimeMillis();
		carregaParametrosLoader(gl, table);		
		start =  System.currentTimeMillis();
		this.logExec("Inicio das Geracoes: " + TimeUtils.getNow());
		cs.setBigDecimal(1, this.getCodEmp());
		cs.setTimestamp(2, this.getReferencia());
		cs.setInt(3, this.getSequencia());
		cs.setString(4, this.getTpAmb());
		// SNK_INS_TABS_APOIO_ESOCIAL runs to completion before SNK_TAB_BASE_ESOCIAL starts. An
		// exception from the first call stops the method before the second.
		cs.execute();
		this.logExec("Término da Geração da Procedure SNK_INS_TABS_APOIO_ESOCIAL. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
		start =  System.currentTimeMillis();
		csBase.setBigDecimal(1, this.getCodEmp());
		csBase.setTimestamp(2, this.getReferencia());
		csBase.setInt(3, this.getSequencia());
		csBase.setString(4, this.getTpAmb());
		csBase.execute();
		this.logExec("Término da Geração da Procedure SNK_TAB_BASE_ESOCIAL. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
		start =  System.currentTimeMillis();
		this.logExec("Término da Geração de tabelas base. Tempo decorrido: " + (System.currentTimeMillis() - start) + " MS");
		this.logExec("Término da Geração no Meldaria W. Tempo decorrido: " + (System.currentTimeMillis() - startGeracao) + " MS");
		// Writing 'FIM' closes this log generation in TFPSLOGW.
		this.logExec("FIM");
	}

	/**
	 * Método para passar os parametros para o loader.
	 * 
	 */
	private void carregaParametrosLoader(GeneralLoader gl, TableLoader table) {
		gl.setCodEmp(this.getCodEmp());
		gl.setJdbc(this.getJdbc());
		gl.setReferencia(this.getReferencia());
		gl.setSequencia(this.getSequencia());
		gl.setTpAmb(this.getTpAmb());
		gl.setDbtype(this.getDbType());
		table.setCodEmp(this.getCodEmp());
		table.setJdbc(this.getJdbc());
		table.setReferencia(this.getReferencia());
		table.setSequencia(this.getSequencia());
		table.setTpAmb(this.getTpAmb());
		table.setDbtype(this.getDbType());
	}


	/**
	 * Entries are grouped into generations. The current generation is one more than the highest
	 * GERACAO that already has a 'FIM' entry, and the sequence is one more than the highest
	 * SEQUENCIA within it. For example, if generation 4 ended with 'FIM' and generation 5 holds
	 * sequences 1 to 3, this entry goes to 5 with sequence 4. After 'FIM' is written in generation
	 * 5, the next call starts generation 6 at sequence 1.
	 */
	private void logExec(String txt) throws Exception {
		NativeSql sql = new NativeSql(this.getJdbc());		
		NativeSql consulta = new NativeSql(this.getJdbc());
		NativeSql seqGeracao = new NativeSql(this.getJdbc());
		ResultSet rs = null;
		ResultSet rsd = null;
		try { 
			sql = new NativeSql(this.getJdbc());
			consulta = new NativeSql(this.getJdbc());
			seqGeracao = new NativeSql(this.getJdbc());
			int ger = 1;
			int seq = 0;
			// The CASE turns an empty log into 0, so the first generation ever written is 1.
			consulta.appendSql("SELECT CASE WHEN MAX(GERACAO) IS NULL THEN 0 ELSE MAX(GERACAO) END FROM TFPSLOGW WHERE MSG = 'FIM'");
			rs = consulta.executeQuery();
			if (rs.next()) {
				ger = rs.getInt(1);
				ger ++;
			}
			seqGeracao.appendSql("SELECT CASE WHEN MAX(SEQUENCIA) IS NULL THEN 0 ELSE MAX(SEQUENCIA) END FROM TFPSLOGW WHERE GERACAO = :GER");
			seqGeracao.setNamedParameter("GER",ger);
			rsd = seqGeracao.executeQuery();
			if (rsd.next()) {
				seq = rsd.getInt(1);
				seq ++;
			}
			sql.appendSql("INSERT INTO TFPSLOGW VALUES (:DHLOG, :GERACAO, :SEQ, :MSG)");
			sql.setNamedParameter("DHLOG", TimeUtils.getNow());
			sql.setNamedParameter("GERACAO",ger);
			sql.setNamedParameter("SEQ",seq);
			sql.setNamedParameter("MSG", txt);
			if(!this.getEhJob()) {
				sql.executeUpdate();}
			System.out.println(txt);
		} catch (Exception e) {
			throw e;
		} finally {
			// rs or rsd is still null if a query failed, so each close is wrapped and its
			// exception dropped, letting the original exception propagate.
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}      
			try {
				rsd.close();
				rsd = null;
			} catch (Exception e2) {
				rsd = null;
			}      
			NativeSql.releaseResources(consulta);
			consulta = null;
			NativeSql.releaseResources(seqGeracao);
			seqGeracao = null;
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}


	/**
	 * Método que solicita o cancelamento da geração. 
	 * 
	 */
	public void solicitarCancelamento() throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(this.getJdbc());
			sql.appendSql("UPDATE TFPPARAMESOCIAL SET STATUS = 'A' ");
			sql.appendSql("WHERE STATUS IN ('P', 'W')");
			// Without a company, every pending run of every company is set to 'A'. With a company,
			// only that company's pending runs change.
			if (this.codEmp != null) {
				sql.appendSql(" AND CODEMP = :CODEMP");
				sql.setNamedParameter("CODEMP", this.codEmp);
			}
			sql.executeUpdate();
		} finally {
			NativeSql.releaseResources(sql);
		}
	}

	private void limpaSanEsocial() throws Exception {
		NativeSql sql = null;
		try {
			sql = new NativeSql(this.getJdbc());
			// Neither delete is filtered by company. Pending rows ('P' or 'W') are kept so that
			// the in-progress check still sees them.
			sql.executeUpdate("DELETE FROM TFPPARAMESOCIAL WHERE STATUS NOT IN ('P', 'W')");
			sql.executeUpdate("DELETE FROM EVTESOCIAL");
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
		}
	}

	/**
	 * The company must be its own headquarters in TSIEMP (CODEMPMATRIZ null or equal to CODEMP)
	 * and must have GRUPOESOCIAL filled in TFPEMP. Otherwise PES_E00859 is thrown, or PES_E00860
	 * as an IllegalStateException.
	 */
	private void validarEmpresa() throws Exception {
		NativeSql matrizSql = new NativeSql(this.getJdbc());
		NativeSql grupoSql = new NativeSql(this.getJdbc());
		ResultSet rs = null;
		ResultSet res = null;
		try {
			matrizSql = new NativeSql(this.getJdbc());
			grupoSql = new NativeSql(this.getJdbc());
			matrizSql.appendSql("SELECT COUNT(1) FROM TSIEMP WHERE CODEMP = :CODEMP AND (CODEMPMATRIZ IS NULL OR CODEMPMATRIZ = CODEMP)");
			matrizSql.setNamedParameter("CODEMP", this.getCodEmp());
			rs = matrizSql.executeQuery();
			rs.next();
			if(rs.getInt(1) < 1) {
				throw (Exception) SKError.registry(TSLevel.ERROR , "PES_E00859" ,new Exception("Geração de eventos para o E-Social permitido apenas por empregador. Empresa selecionada nÃ£o estÃ¡ configurada como Matriz."));}
			grupoSql.appendSql("SELECT COUNT(1) FROM TFPEMP WHERE CODEMP = :CODEMP AND GRUPOESOCIAL IS NOT NULL");
			grupoSql.setNamedParameter("CODEMP", this.getCodEmp());
			res = grupoSql.executeQuery();
			res.next();
			if(res.getInt(1) < 1) {
				throw (IllegalStateException) SKError.registry(TSLevel.ERROR , "PES_E00860" ,new IllegalStateException("Para geração de eventos para o E-Social o grupo no qual a empresa se enquadra no cadastro de empresas deve estar preenchido."));}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}      
			try {
				res.close();
				res = null;
			} catch (Exception e2) {
				res = null;
			}      
			NativeSql.releaseResources(matrizSql);
			matrizSql = null;
			NativeSql.releaseResources(grupoSql);
			grupoSql = null;
		}
	}

	private void clearRow() throws Exception {
		Connection conn = null;
		PreparedStatement pstm = null;
		NativeSql sql = null;
		NativeSql sqlCancel = null;
		ResultSet rset = null;
		try {
			conn = this.getJdbc().getConnection();
			sql = new NativeSql(this.getJdbc());
			sqlCancel = new NativeSql(this.getJdbc());
			// EVTFILA stores the environment as a number: tpAmb 'P' maps to 1 and any other value
			// maps to 2.
			pstm = conn.prepareStatement("SELECT COUNT(1) FROM EVTFILA WHERE CODEMP = ? AND REFERENCIA = ? AND SEQUENCIA = ? AND TPAMB = CASE WHEN ? = 'P' THEN 1 ELSE 2 END AND NRORECIBO IS NOT NULL");
			pstm.setBigDecimal(1, this.getCodEmp());
			pstm.setTimestamp(2, this.getReferencia());
			pstm.setInt(3, this.getSequencia());
			pstm.setString(4, this.getTpAmb());
			rset = pstm.executeQuery();	
			List<String> tabelas = tabelasTfpmon(); 
			// If any queued event for this company, date, sequence and environment already has a
			// receipt, rows are kept and only 'P' rows are marked 'X'. Otherwise the rows are
			// deleted, and queue entries without a receipt at this or any later sequence are
			// flagged for cancellation. For example, with sequence 3 and no receipts, unreceipted
			// entries at sequences 3, 4 and 5 get CANCELAMENTO 'S'.
			if(rset.next() && rset.getInt(1) > 0) {
				for(int i = 0; i < tabelas.size(); i++) {
					sql = new NativeSql(this.getJdbc());
					// The table name is concatenated into the SQL as read from TFPMON, since a
					// table name cannot be bound as a parameter.
					sql.appendSql("UPDATE "+tabelas.get(i) +" SET STATUS = 'X' WHERE "
							+ "CODEMP = :CODEMP AND DTREF = :DTREF AND TPAMB = :TPAMB AND SEQUENCIA = :SEQUENCIA AND STATUS = 'P'");
					sql.setNamedParameter("CODEMP", this.getCodEmp());
					sql.setNamedParameter("DTREF" , this.getReferencia());
					sql.setNamedParameter("TPAMB", this.getTpAmb());
					sql.setNamedParameter("SEQUENCIA", this.getSequencia());
					sql.executeUpdate();
					if (sql != null) {
						NativeSql.releaseResources(sql);
						sql = null;
					}
				}			
			} else {
				for(int i = 0; i < tabelas.size(); i++) {
					sql = new NativeSql(this.getJdbc());
					sqlCancel = new NativeSql(this.getJdbc());
					sql.appendSql("DELETE FROM "+tabelas.get(i) +" WHERE "
							+ "CODEMP = :CODEMP AND DTREF = :DTREF AND TPAMB = :TPAMB AND SEQUENCIA = :SEQUENCIA ");
					sql.setNamedParameter("CODEMP", this.getCodEmp());
					sql.setNamedParameter("DTREF" , this.getReferencia());
					sql.setNamedParameter("TPAMB", this.getTpAmb());
					sql.setNamedParameter("SEQUENCIA", this.getSequencia());
					sql.executeUpdate();

					sqlCancel.appendSql("UPDATE EVTFILA SET CANCELAMENTO = 'S' WHERE CODEMP = :CODEMP AND REFERENCIA = :DTREF AND TPAMB = CASE WHEN :TPAMB = 'P' THEN 1 ELSE 2 END AND NRORECIBO IS NULL AND SEQUENCIA >= :SEQUENCIA");
					sqlCancel.setNamedParameter("CODEMP", this.getCodEmp());
					sqlCancel.setNamedParameter("DTREF" , this.getReferencia());
					sqlCancel.setNamedParameter("TPAMB", this.getTpAmb());
					sqlCancel.setNamedParameter("SEQUENCIA", this.getSequencia());
					sqlCancel.executeUpdate();
					if (sql != null) {
						NativeSql.releaseResources(sql);
						sql = null;
					}
					if (sqlCancel != null) {
						NativeSql.releaseResources(sqlCancel);
						sqlCancel = null;
					}
				}				
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				rset.close();
				rset = null;
			} catch (Exception e2) {
				rset = null;
			}      
			try {
				pstm.close();
				pstm = null;
			} catch (Exception e2) {
				pstm = null;
			}      
			NativeSql.releaseResources(sql);
			sql = null;
			NativeSql.releaseResources(sqlCancel);
			sqlCancel = null;
		}
	}
	
	/**
	 * Returns the distinct TFPMON table names that start with TFPS followed by exactly four
	 * characters (each underscore matches one character) and have type C or M. A table qualifies
	 * only when its flag for the current environment is not 'P'. Results are in name order.
	 */
	private List<String> tabelasTfpmon() throws Exception{
		NativeSql sql = null;	
		ResultSet rs = null;
		
		try { 
			sql = new NativeSql(this.getJdbc());
			List<String> tabelas = new ArrayList<String>();
			sql.appendSql("SELECT DISTINCT M.NOMETAB, M.NOMEEVENTO ");
			sql.appendSql("FROM   TFPMON M ");
			sql.appendSql("WHERE  M.NOMETAB LIKE 'TFPS____'  ");
			sql.appendSql("AND    M.TIPO IN ('C','M') ");
			// tpAmb must be non-null here. "P" reads the production flag, and every other value
			// reads the test flag.
			if(this.getTpAmb().equals("P")){
				sql.appendSql("AND    M.AMBPRODUCAO <> 'P' ");
			} else {
				sql.appendSql("AND    M.AMBTESTE <> 'P' ");
			}			
			sql.appendSql("ORDER BY M.NOMETAB");
			rs = sql.executeQuery();
			boolean usaSimplificado = EsocialHelper.isUsaSimplificado();
			while(rs.next()){
				String tabela = rs.getString(1);
				String evento = rs.getString(2);
				// The query is distinct on name-and-event pairs, so a table can appear once per
				// event. It is added at most once. In simplified mode, rows whose event is
				// excluded are skipped, but the table is still added if another of its rows has a
				// kept event.
				if (!tabelas.contains(tabela) && (!usaSimplificado || !EsocialHelper.isEventoExcluidoSimplificado(evento))) {
					tabelas.add(tabela);
				}
			}
			return tabelas;			
		} catch (Exception e) {
			throw e;
		} finally {
			NativeSql.releaseResources(sql);
			sql = null;
			try {
				rs.close();
				rs = null;
			} catch (Exception e2) {
				rs = null;
			}      
		}
	}
	
	
}

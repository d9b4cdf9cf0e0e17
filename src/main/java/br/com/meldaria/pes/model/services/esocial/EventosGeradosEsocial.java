/*
 * Builds a JSON array describing eSocial event tables that hold rows for one company, reference
 * date, environment and sequence. Callers must set codEmp, sequencia, tpAmb and referencia before
 * calling eventLoader, because verificaParametros throws if any is unset. getTables lists
 * candidate tables from TFPMON, numbered from 1. For status "F", each table is counted with
 * getQtdEventosFinalizados and loaded with carregaTabelaEventosFinalizados. Otherwise, each table
 * is checked with verificaTabela and loaded with carregaTabela. Every element added carries name,
 * evt, qnt, envia and a data payload built by DadosEvento.
 */
package br.com.meldaria.pes.model.services.esocial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventosGeradosEsocial {

	/**
	 * Filter passed by eventLoaderFuncionario; only the finalized branch of eventLoader consults
	 * the list.
	 */
	private static List<String> EVENTOS_FUNCIONARIO = Arrays.asList("S-1200","S-1210","S-2190","S-2200","S-2205","S-2206","S-2300","S-2306");
	public static final String STATUS_PENDENTE = "P";
	public static final String STATUS_FINALIZADO = "F";
	private BigDecimal codEmp;
	private int sequencia;
	private String tpAmb;
	private Timestamp referencia;

	/**
	 * Zero and null are the unset values that verificaParametros rejects; codEmp starts null by
	 * default.
	 */
	public EventosGeradosEsocial() {
		this.sequencia = 0;
		this.tpAmb = null;
		this.referencia = null;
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
		this.sequencia = sequencia;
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
	
	public JsonArray eventLoader(JdbcWrapper jdbc, String status) throws Exception {
		return eventLoader(jdbc, status, null);
	}
	
	/**
	 * Any status other than "F", including null or "P", takes the pending branch. When eventos is
	 * empty according to CollectionUtils.isEmpty, every table is considered.
	 */
	public JsonArray eventLoader(JdbcWrapper jdbc, String status, List<String> eventos) throws Exception {
		JsonArray eventosGeracao = new JsonArray();
		int i = 0;
		int qtdEventos;
		
		verificaParametros();
		
		Map<Integer, TabelasEvento> tables = getTables(jdbc);

		if (STATUS_FINALIZADO.equals(status)) {
			// getTables numbers its entries 1..size with no gaps, so tables.get(i) finds an entry
			// for every i here.
			for (i = 1; i <= tables.size(); i++)
			{
				TabelasEvento tabela = tables.get(i);

				if(CollectionUtils.isEmpty(eventos) || eventos.contains(tabela.evento)){
					// Counting first keeps tables without finalized rows out of the result.
					qtdEventos = getQtdEventosFinalizados(jdbc, tabela.tabela, tabela.evento);
					if (qtdEventos > 0) {
						eventosGeracao.add(carregaTabelaEventosFinalizados(jdbc, tabela.tabela, tabela.evento, qtdEventos));
					}
				}
			}
		}
		else {
			for (i = 1; i <= tables.size(); i++) {
				// verificaTabela runs the same pending-row filter that carregaTabela counts again
				// before loading.
				if (verificaTabela(jdbc, tables.get(i).tabela)) {
					eventosGeracao.add(carregaTabela(jdbc, tables.get(i).tabela, tables.get(i).evento));
				}
			}
		}	
		return eventosGeracao;
	}
	
	public JsonArray eventLoaderFuncionario(JdbcWrapper jdbc, String status) throws Exception {
		return eventLoader(jdbc, status, EVENTOS_FUNCIONARIO);
	}
	
	/**
	 * The checks run in this order, so the first unset field decides which error is raised. The
	 * method only returns true; otherwise it throws.
	 */
	private boolean verificaParametros() throws Exception {

		if (this.codEmp == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01362", new Exception("Empresa não configurada!!"));
		}
		if (this.sequencia == 0) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01363", new Exception("Sequencia não configurada!!"));
		}
		if (tpAmb == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01364", new Exception("Ambiente não configurado!!"));
		}
		if (referencia == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01365", new Exception("Referencia não configurada!!"));
		}
		return true;
	}
	
	private JsonObject carregaTabela(JdbcWrapper jdbc, String tabela, String evento) throws Exception {
		
		JsonObject eventos = new JsonObject();
		DadosEvento de = new DadosEvento();
		
		if((tabela == null) || (tabela.equals(""))) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01366", new Exception("Nome de tabela inválido ou nulo."));			
		}
			
		de.setCodEmp(getCodEmp());
		de.setReferencia(getReferencia());
		de.setSequencia(getSequencia());
		de.setTpAmb(getTpAmb());
		de.setEvento(evento);
		
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT COUNT(A.NUM) ");
		sql.appendSql("  FROM (");
		sql.appendSql("SELECT 1 NUM "); 
		sql.appendSql("  FROM ");
		// Table names cannot be bound as named parameters, so tabela is appended to the SQL text,
		// which is why the empty-name check above is needed.
		sql.appendSql(tabela);
		sql.appendSql(" WHERE     CODEMP = :CODEMP");
		sql.appendSql("       AND DTREF = :DTREF");
		sql.appendSql("       AND TPAMB = :TPAMB");
		// Example with sequencia 5: a row with SEQUENCIA 5 matches, a row with SEQUENCIA 3 and
		// ACAO 'E' matches, and a row with SEQUENCIA 3 and any other ACAO does not.
		sql.appendSql("       AND (SEQUENCIA = :SEQUENCIA OR (SEQUENCIA < :SEQUENCIA AND ACAO = 'E')) ");
		sql.appendSql("       AND STATUS = 'P') A");
		sql.setNamedParameter("CODEMP", getCodEmp());
		sql.setNamedParameter("DTREF", getReferencia());
		sql.setNamedParameter("TPAMB", getTpAmb());
		sql.setNamedParameter("SEQUENCIA", getSequencia());
		
		ResultSet res = sql.executeQuery();
		// COUNT always yields one row, so the result of next() is not checked.
		res.next();
		
		// With a zero count the empty JsonObject is still returned.
		if(res.getInt(1) > 0) {
			eventos.addProperty("name", tabela);
			eventos.addProperty("evt", evento);
			eventos.addProperty("qnt", res.getInt(1));
			eventos.addProperty("envia", true);
			eventos.add("data",  de.carregaDados(jdbc, tabela));
		}
		
		if(sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if(res != null) {
			res.close();
			res = null;
		}		
		
		return eventos;
	}

	/**
	 * The query text comes from a resource file whose ${TABLE} comment is replaced by the table
	 * name. It filters by EVENTO instead of SEQUENCIA. It returns 0 when no row comes back. The
	 * finally block closes resources even when the query throws.
	 */
	private int getQtdEventosFinalizados(JdbcWrapper jdbc, String tabela, String evento) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
	    try {
	    	sql = new NativeSql(jdbc);
	        sql.loadSql(EventosGeradosEsocial.class, "sql/DadosEvento_queQtdEventosFinalizados.sql");

	        sql.replaceSQLComment("${TABLE}", tabela);
	        sql.setNamedParameter("CODEMP", getCodEmp());
	        sql.setNamedParameter("DTREF", getReferencia());
	        sql.setNamedParameter("TPAMB", getTpAmb());
	        sql.setNamedParameter("EVENTO", evento);    
	        
	        
	        rs = sql.executeQuery();
	        return rs.next() ? rs.getInt(1) : 0;
		}
		finally {
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
	}
	
	/**
	 * qtdEventos is taken from the caller rather than recounted. Unlike carregaTabela, an invalid
	 * name throws a plain Exception without SKError registration.
	 */
	private JsonObject carregaTabelaEventosFinalizados(JdbcWrapper jdbc, String tabela, String evento, int qtdEventos) throws Exception {
		
		JsonObject eventos = new JsonObject();
		DadosEvento de = new DadosEvento();
		
		if((tabela == null) || (tabela.equals(""))) {
			throw new Exception("Nome de tabela inválido ou nulo.");			
		}
			
		de.setCodEmp(getCodEmp());
		de.setReferencia(getReferencia());
		de.setSequencia(getSequencia());
		de.setTpAmb(getTpAmb());
		de.setEvento(evento);
		
		eventos.addProperty("name", tabela);
		eventos.addProperty("evt", evento);
		eventos.addProperty("qnt", qtdEventos);
		eventos.addProperty("envia", true);
		eventos.add("data", de.carregaDadosEventosFinalizados(jdbc, tabela));
		
		return eventos;
	}
	
	/**
	 * Relies on verificaParametros having run, since getTpAmb() is dereferenced.
	 */
	private Map<Integer,TabelasEvento> getTables(JdbcWrapper jdbc) throws Exception {
		Map<Integer,TabelasEvento> tableMap = new HashMap<Integer,TabelasEvento>();
		int i = 1;
		
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT DISTINCT M.* ");
		sql.appendSql("FROM   TFPMON M ");
		// Each '_' matches exactly one character, so only names made of TFPS plus four characters
		// qualify.
		sql.appendSql("WHERE  M.NOMETAB LIKE 'TFPS____'  ");
		sql.appendSql("AND    M.TIPO IN ('C','M') ");
		// "P" filters on AMBPRODUCAO, and any other tpAmb filters on AMBTESTE. Tables whose chosen
		// column equals 'P' are left out.
		if (getTpAmb().equals("P")) {
			sql.appendSql("AND    M.AMBPRODUCAO <> 'P' ");
		} else {
			sql.appendSql("AND    M.AMBTESTE <> 'P' ");
		}
		// Ordering by NOMETAB fixes the numbering, and therefore the order of the output array.
		sql.appendSql("ORDER BY M.NOMETAB");
		
		
		ResultSet res = sql.executeQuery();
		
		while(res.next()) {
			TabelasEvento tabelasEvento = new TabelasEvento();
			tabelasEvento.evento = res.getString("NOMEEVENTO");
			tabelasEvento.tabela = res.getString("NOMETAB");
			tableMap.put(i,tabelasEvento);
			tabelasEvento = null;
			i++;
		}
		
		if(sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if(res != null) {
			res.close();
			res = null;
		}
		return tableMap;
	}
	
	/**
	 * Returns true only when at least one pending row matches the same filter used by
	 * carregaTabela.
	 */
	private boolean verificaTabela(JdbcWrapper jdbc, String table) throws Exception {
		
		NativeSql sql = new NativeSql(jdbc);
		boolean retorno = false;

		sql.appendSql("SELECT COUNT (1)");
		sql.appendSql("  FROM ");
		sql.appendSql(table);
		sql.appendSql(" WHERE     CODEMP = :CODEMP");
		sql.appendSql("       AND DTREF = :DTREF");
		sql.appendSql("       AND TPAMB = :TPAMB");
		sql.appendSql("       AND (SEQUENCIA = :SEQUENCIA OR (SEQUENCIA < :SEQUENCIA AND ACAO = 'E'))");
		sql.appendSql("       AND STATUS = 'P'");
		sql.setNamedParameter("CODEMP", getCodEmp());
		sql.setNamedParameter("DTREF", getReferencia());
		sql.setNamedParameter("TPAMB", getTpAmb());
		sql.setNamedParameter("SEQUENCIA", getSequencia());
		
		ResultSet res = sql.executeQuery();
		res.next();
		
		if(res.getInt(1) > 0) {
			retorno = true;
		}
		
		if(sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}
		if(res != null) {
			res.close();
			res = null;
		}		
		return retorno;
	}		
}

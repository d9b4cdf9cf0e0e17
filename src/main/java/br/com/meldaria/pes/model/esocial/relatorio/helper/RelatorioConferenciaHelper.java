/*
 * Runs three queries against SQL resources loaded relative to this class and returns each row as a
 * new map, giving an empty list when nothing matches. Each method opens its own JDBC session from
 * the DWF facade and closes the session, result set and statement in finally, so calls share no
 * connection state. The nested filter carries the user's choices. getFuncionarios uses its type,
 * reference range, lotacoes and estabelecimentos to change the query text before it runs, and
 * RelatorioConferenciaPrinter reads the same filter to build report parameters.
 */
package br.com.meldaria.pes.model.esocial.relatorio.helper;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelatorioConferenciaHelper extends RelatorioConferenciaConsts {

	/**
	 * Returns one map per row with CODIGO and DESCRICAO as strings. The tipo argument is wrapped
	 * as a marker before removeSQLComment runs, so "S-5011" becomes "$S-5011$". That step must
	 * come after loadSql and before executeQuery, because it works on the loaded query text.
	 */
	public List<Map<String, Object>> getLotacoesTributarias(BigDecimal codEmp, String tipo) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		ResultSet rs = null;

		try {

			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "sql/queRelatorioConfLotacoesTributarias.sql");

			sql.removeSQLComment("$" + tipo + "$");
			sql.setNamedParameter("CODEMP", codEmp);

			List<Map<String, Object>> lotacoes = new ArrayList<Map<String, Object>>();

			rs = sql.executeQuery();

			while (rs.next()) {
				Map<String, Object> lot = new HashMap<String, Object>();

				lot.put("CODIGO", rs.getString("CODIGO"));
				lot.put("DESCRICAO", rs.getString("DESCRICAO"));

				lotacoes.add(lot);
			}

			return lotacoes;

		} finally {
			JdbcWrapper.closeSession(jdbc);
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
		}
	}

	/**
	 * Lists the rows returned for codEmp under the keys CODEMP, NOMEFANTASIA and INSCRICAO.
	 * INSCRICAO is read with getBigDecimal, so that column must hold a numeric value.
	 */
	public List<Map<String, Object>> getEmpresasFiliais(BigDecimal codEmp) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		ResultSet rs = null;
		
		List<Map<String,Object>> empresas = new ArrayList<Map<String,Object>>();

		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();

			sql = new NativeSql(jdbc);
			sql.loadSql(this.getClass(), "sql/queRelatorioConfEmpEstabelecimentos.sql");

			sql.setNamedParameter("CODEMP", codEmp);

			rs = sql.executeQuery();

			while (rs.next()) {
				Map<String,Object> emp = new HashMap<String,Object>();
				
				emp.put("CODEMP",rs.getBigDecimal("CODEMP"));
				emp.put("NOMEFANTASIA",rs.getString("NOMEFANTASIA"));
				emp.put("INSCRICAO",rs.getBigDecimal("INSCRICAO"));
				
				empresas.add(emp);
			}

			return empresas;

		}finally {
			JdbcWrapper.closeSession(jdbc);
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);			
		}		
	}
	
	/**
	 * Builds the employee list for the filter and maps each row to codEmp, codFunc, cpf, nomeFunc
	 * and matricula. It reads filtro.tipo, lotacoes and estabelecimentos straight from the private
	 * fields, which the enclosing class may do with its nested class.
	 */
	public List<Map<String,Object>> getFuncionarios( FiltroRelatorioConferencia filtro ) throws Exception {

		JdbcWrapper jdbc = null;
		NativeSql sql = null;

		ResultSet rs = null;
		
		List<Map<String,Object>> funcionarios = new ArrayList<Map<String,Object>>();
		
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
						
			sql = new NativeSql( jdbc );
			sql.loadSql(this.getClass(), "sql/queRelatorioConfFuncionarios.sql");
			
			sql.setNamedParameter( "CODEMP", filtro.getCodEmp() );
	
			sql.removeSQLComment("$"+filtro.tipo+"$");
			
			// Both reference bounds are parsed from dd/MM/yyyy strings at this point, so a badly
			// formatted date throws before the query runs.
			sql.setNamedParameter( "REFINI", filtro.getReferenciaInicio() );
			sql.setNamedParameter( "REFFIM", filtro.getReferenciaFim() );
			
			// With no lotacoes, neither marker is touched and the query keeps its loaded text.
			// With some, the $LOTACOES$ block is removed and an IN clause on SE.CODLOTACAO
			// replaces $LOTACOES_WHERE$.
			if ( CollectionUtils.isNotEmpty( filtro.lotacoes ) ) {
				
				sql.removeSQLBlock("$LOTACOES$");
				sql.replaceSQLComment("$LOTACOES_WHERE$", SQLUtils.buildINClauseByValues("AND SE.CODLOTACAO", filtro.lotacoes, 1000, true) ); 
			}
			
			// The FUN.CODEMP restriction is added only for a non-empty list; otherwise
			// $ESTABELECIMENTO_WHERE$ is left as loaded.
			if ( CollectionUtils.isNotEmpty( filtro.estabelecimentos ) ) {
				sql.replaceSQLComment("$ESTABELECIMENTO_WHERE$", SQLUtils.buildINClauseByValues("AND FUN.CODEMP", filtro.estabelecimentos) );
			}
			
			rs = sql.executeQuery();
										
			while ( rs.next() ) {
				Map<String,Object> func = new HashMap<String,Object>();
				
				func.put("codEmp", rs.getBigDecimal("CODEMP") );
				func.put("codFunc", rs.getBigDecimal("CODFUNC") );
				func.put("cpf", rs.getString("CPF") );
				func.put("nomeFunc", rs.getString("NOME") );
				func.put("matricula", rs.getString("MATRICULA") );
				
				funcionarios.add(func);
			}
			
			return funcionarios;
			
		}finally {
			JdbcWrapper.closeSession(jdbc);			
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);			
		}		
	}
	
	/**
	 * Keeps the selections as given. The reference bounds stay as strings, and their getters
	 * convert them on every call.
	 */
	public static class FiltroRelatorioConferencia  
	{
		private String tipo;
		private BigDecimal codEmp;
		
		private String referenciaInicio;
		private String referenciaFim;
		
		private List<String> lotacoes;
		private List<BigDecimal> estabelecimentos;
		private List<BigDecimal> funcionarios;
		
		/**
		 * The queries in this class do not use these three values; the printer passes them on as
		 * report parameters.
		 */
		private String apenasFuncionarioComDiferenca;
		private String ordenacao;
		private String tipfolha;
		
		public String getTipo() {
			return tipo;
		}

		public void setTipo(String tipo) {
			this.tipo = tipo;
		}

		public BigDecimal getCodEmp() {
			return codEmp;
		}

		public void setCodEmp(BigDecimal codEmp) {
			this.codEmp = codEmp;
		}

		/**
		 * Converts on each call with the dd/MM/yyyy pattern, so the stored string must follow that
		 * pattern.
		 */
		public Timestamp getReferenciaInicio() throws Exception {
			return TimeUtils.toTimestamp(referenciaInicio, "dd/MM/yyyy");
		}

		
		public Timestamp getReferenciaFim() throws Exception {
			return TimeUtils.toTimestamp(referenciaFim,"dd/MM/yyyy");
		}

		public void setReferenciaInicio(String referenciaInicio) {
			this.referenciaInicio = referenciaInicio;
		}

		public void setReferenciaFim(String referenciaFim) {
			this.referenciaFim = referenciaFim;
		}

		public List<String> getLotacoes() {
			return lotacoes;
		}

		public void setLotacoes(List<String> lotacoes) {
			this.lotacoes = lotacoes;
		}

		public List<BigDecimal> getEstabelecimentos() {
			return estabelecimentos;
		}

		public void setEstabelecimentos(List<BigDecimal> estabelecimentos) {
			this.estabelecimentos = estabelecimentos;
		}

		public List<BigDecimal> getFuncionarios() {
			return funcionarios;
		}

		public void setFuncionarios(List<BigDecimal> funcionarios) {
			this.funcionarios = funcionarios;
		}

		public String getApenasFuncionarioComDiferenca() {
			return apenasFuncionarioComDiferenca;
		}

		public void setApenasFuncionarioComDiferenca(String apenasFuncionarioComDiferenca) {
			this.apenasFuncionarioComDiferenca = apenasFuncionarioComDiferenca;
		}

		public String getOrdenacao() {
			return ordenacao;
		}

		public void setOrdenacao(String ordenacao) {
			this.ordenacao = ordenacao;
		}

		public String getTipfolha() {
			return tipfolha;
		}

		public void setTipfolha(String tipfolha) {
			this.tipfolha = tipfolha;
		}
		
		
	}
}

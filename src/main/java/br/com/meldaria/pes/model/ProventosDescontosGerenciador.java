/*
 * Loads, for one company, reference date and payroll type, the per-employee totals of earning
 * events (TIPEVENTO 1) and deduction events (TIPEVENTO -1), and keeps them in a map for lookup.
 * Only events that TFPEVE flags with BASELIQUIDO = 'S' are summed. The constructor sets the mode
 * flags, buildData runs a single grouped query and fills the map, and getData reads from it.
 * getData returns null for every employee until buildData has run.
 */
package br.com.meldaria.pes.model;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.DBUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

public class ProventosDescontosGerenciador {
	private JdbcWrapper jdbc;
	private BigDecimal codEmp;
	private Timestamp referencia;
	private String tipFolha;
	private boolean isSuplementar;
	private boolean isTeste;
	/**
	 * Maps each item's getKey() string to that employee's aggregated totals. Only buildData writes
	 * to it.
	 */
	private Map<String, ProventosDescontos> funcs;
	
	public ProventosDescontosGerenciador(JdbcWrapper jdbc, BigDecimal codEmp, Timestamp referencia, String tipFolha,
			boolean isSuplementar, boolean isTeste) {
		this.jdbc = jdbc;
		this.codEmp = codEmp;
		this.referencia = referencia;
		this.tipFolha = tipFolha;
		this.isSuplementar = isSuplementar;
		this.isTeste = isTeste;

		// isTeste só funcionará se o isSuplementar estiver como N
		if (isTeste && isSuplementar) {
			this.isTeste = false;
		}

		// se for suplementar, tipo da folha é N
		if (isSuplementar) {
			this.tipFolha = "N";
		}
		
		this.funcs = new HashMap<String, ProventosDescontos>();
	}
	
	/**
	 * Picks the table from the mode flags. Normal mode uses "TFPFOL", or "TFPFOLTESTE" when
	 * isTeste is set. Supplementary mode uses "TFPFSU", and never the test suffix, because the
	 * constructor clears isTeste. Supplementary queries also select and group by SEQFOLHA, so each
	 * sequence of the same employee becomes its own row and map entry. A later row with an equal
	 * key replaces the earlier one. Calling this twice overwrites matching keys and keeps the
	 * rest.
	 */
	public void buildData() throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			String tabela = "TFPFOL";
			if (isSuplementar) {
				tabela = "TFPFSU";
			} 

			if (isTeste) {
				tabela += "TESTE";
			}

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ");
			sql.appendSql("CODEMP, CODFUNC,\tREFERENCIA,\tTIPFOLHA, ");
			if (isSuplementar) {
				sql.appendSql("SEQFOLHA, ");
			}
			sql.appendSql("SUM(CASE WHEN TIPEVENTO = 1 THEN VLREVENTO ELSE 0 END) AS PROVENTO, ");
			sql.appendSql("SUM(CASE WHEN TIPEVENTO = -1 THEN VLREVENTO ELSE 0 END) AS DESCONTO ");
			sql.appendSql("FROM " + tabela + " ");
			sql.appendSql("WHERE CODEMP=:CODEMP ");
			sql.appendSql("AND REFERENCIA=:REFERENCIA ");
			sql.appendSql("AND TIPFOLHA=:TIPFOLHA ");
			// The CASE sums in the select only see events returned by this subquery, which keeps
			// BASELIQUIDO = 'S' events of type -1 or 1.
			sql.appendSql("AND CODEVENTO IN (SELECT EVE.CODEVENTO FROM TFPEVE EVE WHERE EVE.BASELIQUIDO = 'S' AND EVE.TIPEVENTO IN (-1, 1)) ");
			sql.appendSql("GROUP BY\tCODEMP,\tCODFUNC, REFERENCIA, TIPFOLHA");
			if (isSuplementar) {
				sql.appendSql(", SEQFOLHA");
			}
			
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("REFERENCIA", referencia);
			rs = sql.executeQuery();
			while (rs.next()) {
				ProventosDescontos item = ProventosDescontos.fromResultSet(rs, isSuplementar);
				funcs.put(item.getKey(), item);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on both the normal path and the failure path, so the result set and statement
			// are released either way.
			DBUtils.closeConnections(rs, sql);
		}
	}
	
	/**
	 * Passes a null sequence. In supplementary mode this makes the key end in the text "null".
	 */
	public BigDecimal getData(BigDecimal codFunc, String pd) {
		return getData(codFunc, null, pd);
	}
	
	public BigDecimal getData(BigDecimal codFunc, BigDecimal seqFolha, String pd) {
		// Builds the key as codEmp:codFunc:tipFolha:referencia, with the Timestamp in its toString
		// form. For example, company 1 and employee 25 on a normal payroll give "1:25:N:" followed
		// by the date text. In supplementary mode seqFolha is appended with no separator, so
		// sequence 2 adds just "2". A lookup finds an entry only if ProventosDescontos.getKey
		// produced the identical string.
		String key = codEmp + ":" + codFunc + ":" + tipFolha + ":" + referencia;
		key += isSuplementar ? seqFolha : "";
		ProventosDescontos p = funcs.get(key);
		
		BigDecimal result = null; 
		if (p != null) {
			// Only "P" selects earnings. Any other value, null included, returns deductions. When
			// the key is absent the result stays null.
			if ("P".equals(pd)) {
				result = p.getProventos();
			} else {
				result = p.getDescontos();
			}
		}
		
		return result;
	}
}

/*
 * Loads the pending records of one event table for a given company, reference date, sequence and
 * environment, and turns them into a JSON array for display. Each record carries a description,
 * its dictionary-described columns and the rows of its child tables. Callers set codEmp,
 * sequencia, tpAmb, referencia and evento first; table is taken from the argument of carregaDados
 * or carregaDadosEventosFinalizados. carregaDados reads column metadata from TDDCAM and then
 * queries the event table. For each row it gathers child rows from the tables found through TDDINS
 * and TFPMON, read once per call and cached in childTables and childDataCache.
 * carregaDadosEventosFinalizados instead runs a packaged SQL file and maps each result row
 * straight to JSON.
 */
package br.com.meldaria.pes.model.services.esocial;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.services.esocial.validator.EvtCampos;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The child caches live in instance fields and carregaDados resets them at its start, so calls on
 * one instance must not overlap.
 */
public class DadosEvento {

	/**
	 * Required: verificaParametros rejects null, and every query filters CODEMP by it.
	 */
	private BigDecimal codEmp;
	/**
	 * Zero counts as unset and is rejected by verificaParametros. The parent query matches this
	 * exact value, or lower values whose ACAO is 'E'.
	 */
	private int sequencia = 0;
	/**
	 * Required; bound as TPAMB in every data query.
	 */
	private String tpAmb = null;
	/**
	 * Overwritten by each loading method from its argument. It selects the description fragment,
	 * the TDDCAM metadata and the child-table name prefix.
	 */
	private String table = null;
	/**
	 * Required; bound as DTREF in every data query.
	 */
	private Timestamp referencia = null;
	/**
	 * Not checked by verificaParametros. EvtCampos.validaCamposRemovidos uses it to drop parent
	 * columns, and the finalized query receives it as EVENTO.
	 */
	private String evento;

	/**
	 * Keyed by child table name. It is filled on first use by getChildTableData and cleared by
	 * carregaDados, so each child table is queried once per call and then reused for every parent
	 * row.
	 */
	private Map<String, ChildTableCache> childDataCache = new HashMap<>();
	/**
	 * Each entry is {NOMETAB, DESCRINSTANCIA}. getChildrenData fills it only while it is empty;
	 * carregaDados clears it.
	 */
	private List<Object[]> childTables = new ArrayList<>();

	/**
	 * The text is pasted directly into NOT IN clauses on TDDCAM, so these control columns never
	 * reach the output. Entries must stay single-quoted and comma-separated.
	 */
	public String getColunas() {
		return "'SEQUENCIA', 'DTREF', 'CODEMP', 'NRORECIBO', 'TPAMB', 'DTREF_ANT', 'SEQUENCIA_ANT'";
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

	public String getTable() {
		return table;
	}

	public void setTable(String table) {
		this.table = table;
	}

	public String getEvento() {
		return evento;
	}

	public void setEvento(String evento) {
		this.evento = evento;
	}

	/**
	 * Checks the fields in a fixed order, so the first missing one decides the error code. What is
	 * thrown is the object SKError.registry returns for the wrapped exception. When the method
	 * returns at all, it returns true.
	 */
	private boolean verificaParametros() throws Exception {

		if (codEmp == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01283", new Exception("Empresa no configurada!!"));

		if (sequencia == 0)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01284", new Exception("Sequencia no configurada!!"));

		if (tpAmb == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01285", new Exception("Ambiente no configurado!!"));

		if (table == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01286", new Exception("Tabela no configurada!!"));

		if (referencia == null)
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01287", new Exception("Referencia no configurada!!"));

		return true;
	}

	/**
	 * Returns a select-list fragment aliased DESCREVT, chosen by an exact match on table. Each
	 * branch labels and concatenates values from the event row, which must be aliased TAB as it is
	 * in carregaDados, plus scalar lookups in other tables. Tables not listed fall back to
	 * TAB.CHAVE. The method dereferences table, so it runs only after verificaParametros.
	 */
	private String getColunaDescricao() throws Exception {
		// Evt Table
		if (table.equals("TFPS1000")) { 
			return "(SELECT concatstr('Nome do Estabelecimento: ', CAST(TAB.NMRAZAO AS VARCHAR(10)), ' || Código do Estabelecimento: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Início da Validade: ', CAST((SELECT ${user.name}.SNK_FORMAT_DATE(DTINICIOESOCIAL, 'DD/MM/YYYY') FROM TFPEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1005")) { 
			return "(SELECT concatstr('Nome do Estabelecimento: ', CAST((SELECT RAZAOSOCIAL FROM TSIEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20)), ' || Código do Estabelecimento: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Início da Validade: ', CAST((SELECT ${user.name}.SNK_FORMAT_DATE(DTINICIOESOCIAL, 'DD/MM/YYYY') FROM TFPEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1010")) { 
			return "(SELECT concatstr('Código do Evento: ', CAST(TAB.CODEVENTO AS VARCHAR(10)), ' || Descrição do Evento: ', CAST(TAB.DSCRUBR AS VARCHAR(10)), ' || Início da Validade: ', CAST((SELECT ${user.name}.SNK_FORMAT_DATE(DTINICIOESOCIAL, 'DD/MM/YYYY') FROM TFPEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1020")) { 
			return "(SELECT concatstr('Código da Lotação: ', CAST(TAB.CODLOTACAO AS VARCHAR(10)), ' || Nome do Parceiro: ', CAST(TAB.DESCRLOTACAO AS VARCHAR(100)), ' || Início da Validade: ', CAST((SELECT ${user.name}.SNK_FORMAT_DATE(DTINICIOESOCIAL, 'DD/MM/YYYY') FROM TFPEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1030")) { 
			return "(SELECT concatstr('Nome do Cargo: ', CAST(TAB.NMCARGO AS VARCHAR(100))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1040")) { 
			return "(SELECT concatstr('Descrição da Função: ', CAST(TAB.DSCFUNCAO AS VARCHAR(100))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1050")) { 
			return "(SELECT concatstr('Descrição da Carga Horária: ', CAST(TAB.DESCRCARGAHOR AS VARCHAR(100))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1070")) { 
			return "(SELECT concatstr('Número do Processo: ', CAST(TAB.NRPROC AS VARCHAR(20)), ' || Descrição do Processo: ', CAST((SELECT MAX(DESCRPROCESSO) FROM TFPPSS WHERE NUMPROCESSO = TAB.NRPROC) AS VARCHAR(50)), ' || Início da Validade: ', CAST((SELECT ${user.name}.SNK_FORMAT_DATE(DTINICIOESOCIAL, 'DD/MM/YYYY') FROM TFPEMP WHERE CODEMP = TAB.CODEMP) AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2190")) { 
			// The MAX(...) subqueries keyed by CPF collapse several matching rows into one value,
			// so the scalar subquery cannot return more than one row.
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Data de Admissâo: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTADM, 'DD/MM/YYYY') AS VARCHAR(20)), ' || Matrícula do Funcionário: ', CAST(TAB.MATRICULA AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPRGPR WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2200")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Data de Admissâo: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTADM, 'DD/MM/YYYY') AS VARCHAR(20)), ' || Nome do Funcionário: ', CAST(TAB.NMTRAB AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2205")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST(TAB.NMTRAB AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2206")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2210")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST(TAB.CODFUNC AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Data do Acidente: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTACID, 'DD/MM/YYYY') AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2220")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST(TAB.CODFUNC AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Data do Exame: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTASO, 'DD/MM/YYYY') AS VARCHAR(20)), ' || Resultado do Exame: ', CAST(TAB.RESASO AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2230")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Início do Afastamento: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTINIAFAST, 'DD/MM/YYYY') AS VARCHAR(20)), ' || Retorno do Afastamento: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTTERMAFAST, 'DD/MM/YYYY') AS VARCHAR(20)), ' || Descrição da Ocorrência: ', CAST(TAB.OBSERVACAO AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2240")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST(TAB.CODFUNC AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Início do Vínculo ao Ambiente: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTINICONDICAO, 'DD/MM/YYYY') AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2250")) { 
			return "(SELECT concatstr('CPF do trabalhador: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2260")) { 
			return "(SELECT concatstr('CODCONV: ', CAST(TAB.CODCONV AS VARCHAR(30))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2298")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Data da Reintegração: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTEFETRETORNO, 'DD/MM/YYYY') AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2299")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Data do Desligamento: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTDESLIG, 'DD/MM/YYYY') AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2300")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST(TAB.NMTRAB AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2306")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS2399")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Data Desligamento: ', CAST(${user.name}.SNK_FORMAT_DATE(TAB.DTTERMINO, 'DD/MM/YYYY') AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1200")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFTRAB) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFTRAB AS VARCHAR(20)), ' || Tipo de Apuração: ', CAST(TAB.INDAPURACAO AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1210")) { 
			// This event identifies the worker through CPFBENEF instead of CPFTRAB, matching the
			// cpfField choice in carregaDadosEventosFinalizados.
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Código do Funcionário: ', CAST((SELECT MAX(CODFUNC) FROM TFPFUN WHERE CPF = TAB.CPFBENEF) AS VARCHAR(10)), ' || Nome do Funcionário: ', CAST((SELECT MAX(NOMEFUNC) FROM TFPFUN WHERE CPF = TAB.CPFBENEF) AS VARCHAR(100)), ' || CPF do Funcionário: ', CAST(TAB.CPFBENEF AS VARCHAR(20)), ' || Tipo de Apuração: ', CAST(TAB.INDAPURACAO AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1280")) { 
			return "(SELECT concatstr('Tipo de Apuração: ', CAST(TAB.INDAPURACAO AS VARCHAR(10))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1298")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Referência: ', CAST(TAB.DTREF AS VARCHAR(10)), ' || Ambiente: ', CAST(TAB.TPAMB AS VARCHAR(10)), ' || Reabertura dos Eventos Periódico: ', CAST('Sem dados no momento' AS VARCHAR(10)), ' || Tipo de Apuração: ', CAST(TAB.INDAPURACAO AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else if (table.equals("TFPS1299")) { 
			return "(SELECT concatstr('Código da Empresa: ', CAST(TAB.CODEMP AS VARCHAR(10)), ' || Referência: ', CAST(TAB.DTREF AS VARCHAR(10)), ' || Ambiente: ', CAST(TAB.TPAMB AS VARCHAR(10)), ' || Fechamento dos Eventos Periódico: ', CAST('Sem dados no momento' AS VARCHAR(10)), ' || Tipo de Apuração: ', CAST(TAB.INDAPURACAO AS VARCHAR(20))) FROM DUAL) AS DESCREVT"; 
		} else
			return "(SELECT concatstr('Chave: ', CAST(TAB.CHAVE AS VARCHAR(100))) FROM DUAL) AS DESCREVT";
	}

	/**
	 * Builds one JSON object per pending row. Each object has DESC, colunas (entries {DSC, COLUNA,
	 * TYPE, DATA}) and filhos, and, depending on the row, SEQUENCIA, CHAVE, ACAO, ENV and ICON.
	 * Control then passes through getChildrenData and processaFilho for each row.
	 */
	public JsonArray carregaDados(JdbcWrapper jdbc, String table) throws Exception {
		// Child tables and their rows depend on table and the filters, so data cached by an
		// earlier call must not leak into this one.
		childDataCache.clear();
		childTables.clear();
		JsonArray data = new JsonArray();
		JsonArray son;
		JsonArray line;
		String value;
		String chave = null;
		// Set before verificaParametros, so a null table argument fails that check.
		setTable(table);

		Map<String, String> columns = new HashMap<>();
		Map<String, String> columnType = new HashMap<>();
		int qntColunas = 0;
		String type = null;

		verificaParametros();

		// Loaded once up front and used only for the TFPS2230 ICON test on each row.
		List<String> recibosFinalAfast = getRecibosFinalizados(jdbc);

		NativeSql sql = new NativeSql(jdbc);
		NativeSql values = new NativeSql(jdbc);
		sql.appendSql("SELECT NOMECAMPO, DESCRCAMPO, TIPCAMPO");
		sql.appendSql("  FROM TDDCAM");
		// Maps each column to its description and type. Only columns found here are emitted, so
		// columns missing from TDDCAM are silently skipped.
		sql.appendSql(" WHERE NOMETAB = :NOMETAB AND NOMECAMPO NOT IN (" + getColunas() + ")");
		sql.setNamedParameter("NOMETAB", getTable());
		ResultSet res = sql.executeQuery();

		while (res.next()) {
			String nomeCampo = res.getString(1);
			// Fields that EvtCampos marks as removed for this event stay out of both maps, and
			// therefore out of the output.
			if (EvtCampos.validaCamposRemovidos(getEvento(), nomeCampo)) continue;
			columns.put(nomeCampo, res.getString(2));
			columnType.put(nomeCampo, res.getString(3));
		}

		values.appendSql("SELECT ");
		values.appendSql(getColunaDescricao());
		values.appendSql(", TAB.* ");
		values.appendSql(" FROM ");
		values.appendSql(getTable()).appendSql(" TAB ");
		values.appendSql(" WHERE     CODEMP = :CODEMP");
		values.appendSql("       AND DTREF = :DTREF");
		// Takes the current sequence plus earlier pending exclusion rows. For example, with
		// SEQUENCIA 5, a row at 5 with any ACAO and a row at 3 with ACAO 'E' are returned, but a
		// row at 3 with another ACAO, or a row at 7, is not.
		values.appendSql("       AND (SEQUENCIA = :SEQUENCIA OR (SEQUENCIA < :SEQUENCIA AND ACAO = 'E'))");
		values.appendSql("       AND TPAMB = :TPAMB");
		// Only rows with STATUS 'P' are loaded.
		values.appendSql("       AND STATUS = 'P'");

		values.setNamedParameter("CODEMP", getCodEmp());
		values.setNamedParameter("DTREF", getReferencia());
		values.setNamedParameter("SEQUENCIA", getSequencia());
		values.setNamedParameter("TPAMB", getTpAmb());

		ResultSet rs = values.executeQuery();
		ResultSetMetaData rsmd = rs.getMetaData();
		qntColunas = rsmd.getColumnCount();

		String columnName = null;
		while (rs.next()) {
			JsonObject obj = new JsonObject();
			son = new JsonArray();

			line = new JsonArray();
			// Read by alias; its value comes from the fragment built by getColunaDescricao.
			value = rs.getString("DESCREVT");
			obj.addProperty("DESC", value);

			// SEQUENCIA is exposed only for 'E' rows, because the filter above can return those
			// from an earlier sequence.
			if ("E".equals(rs.getString("ACAO")))
				obj.addProperty("SEQUENCIA", rs.getInt("SEQUENCIA"));

			// Column names are matched exactly against the TDDCAM keys, and the loop keeps the
			// result-set order.
			for (int i = 1; i <= rsmd.getColumnCount(); i++) {

				columnName = rsmd.getColumnName(i);
				if (columns.containsKey(columnName)) {

					// Marks a TFPS2230 row when its previous receipt appears among the finalized
					// receipts.
					if (
							columnName.equals("NRORECIBO_ANT") && 
							getTable().equals("TFPS2230") &&
							recibosFinalAfast != null	&& recibosFinalAfast.contains(rs.getString(i))
							)
						obj.addProperty("ICON", "/mge/assets/svg/ic_evento_pendente.svg");

					// The key is kept for the child lookup below. If CHAVE is not among the TDDCAM
					// columns, chave stays null and children are looked up under a null key.
					if (columnName.equals("CHAVE")) {
						obj.addProperty("CHAVE", rs.getString(i));
						chave = rs.getString(i);
					}

					if ("ACAO".equals(columnName)) {
						obj.addProperty("ACAO", rs.getString(i));
					}
					// ENV is set only when at least one column matched; repeated calls just
					// overwrite it with the same value.
					obj.addProperty("ENV", true);

					JsonObject columnData = new JsonObject();
					columnData.addProperty("DSC", columns.get(columnName));
					columnData.addProperty("COLUNA", columnName);

					type = columnType.get(columnName);
					columnData.addProperty("TYPE", type);

					// Non-null values use the JDBC object's toString. Nulls become the literal
					// text 'SEM VALOR', with the quotes kept.
					if (rs.getObject(i) != null) {
						columnData.addProperty("DATA", rs.getObject(i).toString());
					} else {
						columnData.addProperty("DATA", "'SEM VALOR'");
					}

					line.add(columnData);
					columnData = null;
				}
			}

			obj.add("colunas", line);
			son = getChildrenData(jdbc, chave);

			// Drops child tables that have no rows for this key.
			obj.add("filhos", processaFilho(son));
			data.add(obj);
			line = null;
		}

		// Releases both statements and closes both result sets once every row has been built.
		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (values != null) {
			NativeSql.releaseResources(values);
			values = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		if (rs != null) {
			rs.close();
			rs = null;
		}

		return data;
	}

	/**
	 * Runs the packaged SQL with ${TABLE} and ${CPF} substituted. For each pair of markers the
	 * table decides which one is removed, and then the five filters are bound. Each result row
	 * becomes one JSON object through JsonUtils, with no child data.
	 */
	public JsonArray carregaDadosEventosFinalizados(JdbcWrapper jdbc, String table) throws Exception {
		JsonArray data = new JsonArray();
		String chave = null;
		setTable(table);

		verificaParametros();
		// Names the worker-CPF column to substitute. TFPS1210 is the one table here using
		// CPFBENEF.
		String cpfField = "CPFTRAB";
		if ("TFPS1210".equals(getTable())) {
			cpfField = "CPFBENEF";
		}

		ResultSet rs = null;
		NativeSql sqlEventosFinalizados = null;
		try {
			sqlEventosFinalizados = new NativeSql(jdbc);
			sqlEventosFinalizados.loadSql(DadosEvento.class, "sql/DadosEvento_queDadosEventosFinalizados.sql");

			sqlEventosFinalizados.replaceSQLComment("${TABLE}", getTable());
			sqlEventosFinalizados.replaceSQLComment("${CPF}", cpfField);

			// String.matches needs the whole name to match, so only these exact table names select
			// this branch.
			if (this.getTable().matches("(TFPS2200|TFPS2205|TFPS2300)")) {
				sqlEventosFinalizados.removeSQLComment("${NMTRAB}");
			} else {
				sqlEventosFinalizados.removeSQLComment("${NOME_FUNC}");
			}

			// Exactly one of ${OBS_13} and ${OBS_VAZIA} is removed, depending on whether the table
			// is TFPS1200 or TFPS1210.
			if (this.getTable().matches("(TFPS1200|TFPS1210)")) {
				sqlEventosFinalizados.removeSQLComment("${OBS_13}");
			} else {
				sqlEventosFinalizados.removeSQLComment("${OBS_VAZIA}");
			}

			sqlEventosFinalizados.setNamedParameter("CODEMP", getCodEmp());
			sqlEventosFinalizados.setNamedParameter("DTREF", getReferencia());
			sqlEventosFinalizados.setNamedParameter("SEQUENCIA", getSequencia());
			sqlEventosFinalizados.setNamedParameter("TPAMB", getTpAmb());
			// EVENTO is bound only here; carregaDados uses evento only to filter columns.
			sqlEventosFinalizados.setNamedParameter("EVENTO", getEvento());

			rs = sqlEventosFinalizados.executeQuery();

			while(rs.next()){
				data.add(JsonUtils.buildJsonObjectFromResultSet(rs));
			}

		} finally {
			// Runs even when the query or the row mapping throws, so the result set and the
			// statement are always released.
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sqlEventosFinalizados);
		}		

		return data;
	}

	/**
	 * Returns every distinct RECIBO in TFPSLOGFNL, with no company, date or sequence filter, or an
	 * empty list when the table has no rows. Query errors are rethrown.
	 */
	private List<String> getRecibosFinalizados(JdbcWrapper jdbc) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		List<String> recibos = new ArrayList<String>();

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT DISTINCT RECIBO FROM TFPSLOGFNL");

			rs = sql.executeQuery();

			while (rs.next()) {
				recibos.add(rs.getString(1));
			}

		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				// A failure while closing is swallowed so that the statement is still released and
				// the original outcome stands.
				rs = null;
			}

			NativeSql.releaseResources(sql);
		}

		return recibos;
	}

	/**
	 * Keeps only child tables whose first DATA entry has REG, that is, tables with at least one
	 * row for this key. getChildrenData always puts at least one object in DATA, so get(0) cannot
	 * fail on its output.
	 */
	private JsonArray processaFilho(JsonArray ar) {
		// An empty array is returned as the same instance, not a copy.
		if (ar.size() == 0) {
			return ar;
		}

		JsonArray novo = new JsonArray();
		JsonArray data = null;
		int i = 0;

		for (i = 0; i < ar.size(); i++) {
			data = ar.get(i).getAsJsonObject().get("DATA").getAsJsonArray();
			// REG is present only on objects built from a real row, so an empty placeholder object
			// causes the whole table to be dropped.
			if (data.get(0).getAsJsonObject().has("REG")) {
				novo.add(ar.get(i).getAsJsonObject());
			}
		}

		return novo;

	}

	/**
	 * Builds one {TABELA, DESCR, DATA} object per child table, where DATA holds {REG, COLUMNS} per
	 * row. REG counts from 1 across all tables of this parent; for example, if table A has 2 rows
	 * for the key and table B has 1, they get REG 1 and 2, then 3.
	 */
	private JsonArray getChildrenData(JdbcWrapper jdbc, Object chave) throws Exception {

		JsonArray children = new JsonArray();
		int actualLine = 1;

		if (childTables.isEmpty()) {
			// 1) Obtem todas as tabelas filhas no dicionario
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NOMETAB, DESCRINSTANCIA");
			sql.appendSql("  FROM TDDINS");
			sql.appendSql(" WHERE NOMETAB LIKE :NOMETAB");
			// Child tables must also be monitored in TFPMON, because getCampoChave reads their
			// link column from there.
			sql.appendSql(" AND NOMETAB IN (SELECT NOMETAB FROM TFPMON)"); // filtra por tabelas monitoradas
			// In LIKE, '_' matches any single character, so this finds names that start with the
			// parent table name and are at least one character longer.
			sql.setNamedParameter("NOMETAB", getTable() + "_%");

			ResultSet rs = sql.executeQuery();
			while (rs.next()) {
				Object[] tab = new Object[2];
				tab[0] = rs.getString("NOMETAB");
				tab[1] = rs.getString("DESCRINSTANCIA");
				childTables.add(tab);
			}

			rs.close();
			NativeSql.releaseResources(sql);
		}

		for (Object[] tab : childTables) {

			JsonArray data = new JsonArray();
			JsonObject tableData = new JsonObject();
			tableData.addProperty("TABELA", (String) tab[0]);
			tableData.addProperty("DESCR", (String) tab[1]);

			ChildTableCache ctd = getChildTableData(jdbc, (String) tab[0]);
			// Rows are grouped by the string value of the link column. A key with no rows gives
			// null, which leaves the single empty object below.
			List<Object[]> linhasDestaChave = ctd.data.get(chave);

			// Each row of the table gets its own object in DATA; a table without rows for this key
			// keeps a single empty object.
			JsonObject objLine = new JsonObject();
			if (linhasDestaChave != null) {
				for (Object[] row : linhasDestaChave) {
					// Each row's object is appended only when the next row starts; the last one is
					// appended after the loop. With 3 rows, appends happen on rows 2 and 3 and
					// then once more at the end.
					if (objLine.has("REG")) {
						data.add(objLine);
						objLine = new JsonObject();
					}
					JsonArray line = new JsonArray();
					objLine.addProperty("REG", actualLine);

					// ctd.columns and row share the result-set column order, so index i-1 picks
					// the same column in both.
					for (int i = 1; i <= ctd.columns.size(); i++) {
						String columnName = ctd.columns.get(i - 1);
						if (ctd.columnsToSend.containsKey(columnName)) {
							JsonObject columnData = new JsonObject();
							columnData.addProperty("DSC", ctd.columnsToSend.get(columnName));
							columnData.addProperty("COLUNA", columnName);
							if (row[i - 1] != null) {
								columnData.addProperty("DATA", row[i - 1].toString());
							} else {
								columnData.addProperty("DATA", "'SEM VALOR'");
							}
							line.add(columnData);
							columnData = null;
						}
					}
					objLine.add("COLUMNS", line);
					actualLine += 1;
					line = null;
				}
			}

			// Always appends, so DATA is never empty. processaFilho relies on this when it reads
			// get(0).
			data.add(objLine);
			tableData.add("DATA", data);
			data = null;

			children.add(tableData);
			tableData = null;
		}
		return children;
	}

	/**
	 * Returns the cached rows of one child table, loading them on the first request. It first
	 * reads the column descriptions, then every row for the current filters, grouped by the
	 * table's parent-key column.
	 */
	private ChildTableCache getChildTableData(JdbcWrapper jdbc, String tableName) throws Exception {
		ChildTableCache rsw = childDataCache.get(tableName);
		if (rsw == null) {
			childDataCache.put(tableName, rsw = new ChildTableCache());

			// 2) Obtem os campos
			NativeSql tableInfo = new NativeSql(jdbc);
			tableInfo.appendSql("SELECT NOMECAMPO, DESCRCAMPO");
			tableInfo.appendSql("  FROM TDDCAM");
			tableInfo.appendSql(" WHERE NOMETAB = :NOMETAB");
			// Control columns are excluded from the output set, though they still appear in
			// columns and in the row arrays.
			tableInfo.appendSql("   AND NOMECAMPO NOT IN (" + getColunas() + ")");
			tableInfo.setNamedParameter("NOMETAB", tableName);
			ResultSet res = tableInfo.executeQuery();

			// populamos o limitador de colunas
			while (res.next()) {
				rsw.columnsToSend.put(res.getString(1), res.getString(2));
			}

			res.close();
			NativeSql.releaseResources(tableInfo);

			// 3) Obtem as linhas
			NativeSql tableLines = new NativeSql(jdbc);
			tableLines.appendSql("SELECT *");
			tableLines.appendSql("  FROM ");
			tableLines.appendSql(tableName);
			tableLines.appendSql(" WHERE     CODEMP = :CODEMP");
			tableLines.appendSql("       AND DTREF = :DTREF");
			// Matches the exact sequence only, without the earlier-sequence ACAO 'E' rows that the
			// parent query admits.
			tableLines.appendSql("       AND SEQUENCIA = :SEQUENCIA");
			tableLines.appendSql("       AND TPAMB = :TPAMB");

			tableLines.setNamedParameter("CODEMP", getCodEmp());
			tableLines.setNamedParameter("DTREF", getReferencia());
			tableLines.setNamedParameter("SEQUENCIA", getSequencia());
			tableLines.setNamedParameter("TPAMB", getTpAmb());

			ResultSet rs = tableLines.executeQuery();
			// Gives the column whose value must equal the parent's CHAVE for a child row to be
			// attached.
			String campoChave = getCampoChave(jdbc, tableName); // campo que liga a tabela filha ao registro pai

			ResultSetMetaData rsmd = rs.getMetaData();
			int cCount = rsmd.getColumnCount();
			// Keeps the result-set order, which getChildrenData uses to index the row arrays.
			for (int c = 1; c <= cCount; c++)
				rsw.columns.add(rsmd.getColumnName(c));

			while (rs.next()) {
				Object[] row = new Object[cCount];
				// Rows sharing a key value are appended to one list in result order.
				String key = rs.getString(campoChave);
				List<Object[]> rows = rsw.data.get(key);
				if (rows == null)
					rsw.data.put(key, rows = new ArrayList<Object[]>());
				for (int c = 1; c <= cCount; c++)
					row[c - 1] = rs.getObject(c);
				rows.add(row);
			}

			rs.close();
			NativeSql.releaseResources(tableLines);
		}

		return rsw;
	}

	/**
	 * Returns CAMPOCHAVEPAI from the first TFPMON row found for the table.
	 */
	private String getCampoChave(JdbcWrapper jdbc, String table) throws Exception {

		// Verifica o campo chave na TFPMON
		NativeSql sql = new NativeSql(jdbc);
		String ret = null;

		sql.appendSql("SELECT CAMPOCHAVEPAI");
		sql.appendSql("  FROM TFPMON");
		sql.appendSql(" WHERE NOMETAB = :NOMETAB");
		sql.setNamedParameter("NOMETAB", table);

		ResultSet res = sql.executeQuery();
		// Only the first row is read; any further rows for the same table are ignored.
		res.next();

		ret = res.getString(1);

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return ret;
	}

	/**
	 * Cached rows of one child table for the current filters, shared by every parent row of a
	 * carregaDados call.
	 */
	private static class ChildTableCache {
		/**
		 * Parent-key value to that key's rows, each row an array in the order of columns.
		 */
		Map<String, List<Object[]>> data = new HashMap<String, List<Object[]>>();
		/**
		 * Every result-set column name in order, including control columns.
		 */
		List<String> columns = new ArrayList<String>();
		/**
		 * Column name to its TDDCAM description, limited to the columns that are emitted.
		 */
		Map<String, String> columnsToSend = new HashMap<String, String>();
	}

}

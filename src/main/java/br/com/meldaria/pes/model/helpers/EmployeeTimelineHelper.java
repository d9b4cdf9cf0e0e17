/*
 * Builds a paged JSON timeline for one employee from TFPDPT rows of type R, F or N whose DHCRIACAO
 * is later than current_timestamp - 60, newest first. The constructor stores the connection and
 * employee keys, builds that fixed query and loads the employee's CODUSU from TSIUSU. getTimeline
 * turns each row into a TimelineItem and drops it by option filter and by employee. It then asks
 * selectOrgItem for the source row in TFPREQ, AUDITTFPBAS or TFPMRH (chosen by item type), applies
 * the keyword filter, adds the comment count and returns one page. totalItens is written only by
 * getTimeline, so getTotalTimelineItens is meaningful only after a getTimeline call.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.List;
import java.util.Map;

public class EmployeeTimelineHelper {
	private JdbcWrapper jdbc;
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private BigDecimal codUsu;
	private String timelineQuery;
	/**
	 * Count of items that passed every filter, before paging. It stays 0 until getTimeline
	 * completes.
	 */
	private int totalItens;

	public EmployeeTimelineHelper(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc)
			throws Exception {
		super();
		this.jdbc = jdbc;
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.codUsu = null;
		StringBuilder builder = new StringBuilder();
		builder.append("SELECT * FROM TFPDPT WHERE TIPO IN ('R', 'F', 'N') AND ");
		builder.append(" ((PKS NOT LIKE '%TIPFOLHA:R%') OR PKS LIKE '%CODMENSAGEM%') AND DHCRIACAO > current_timestamp - 60 ORDER BY DHCRIACAO DESC ");
		
		this.timelineQuery = builder.toString();
		// codUsu must be known before getTimeline runs, because selectOrgItem builds no request
		// query, and so drops the item, for Requisicao items while codUsu is null.
		getCodUsu();
	}

	public JsonArray getTimeline(String search, JsonObject jsonInfo) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;

		JsonArray tempList = new JsonArray();
		JsonArray itens = new JsonArray();

		try {
			// Obtem a lista de itens da timeline
			sql = new NativeSql(jdbc);
			sql.appendSql(this.timelineQuery);
			res = sql.executeQuery();
			res.setFetchSize(10000);	

			String elementFilter = "";
			// A missing or empty filterSelectedOption leaves elementFilter empty, which disables
			// the option filter below.
			if (jsonInfo.has("filterSelectedOption") && !jsonInfo.get("filterSelectedOption").getAsString().equals("")) {
				elementFilter = jsonInfo.get("filterSelectedOption").getAsString();
			}

			// Cada item da timeline é convertido para POJO
			while (res.next()) {
				TimelineItem item = new TimelineItem(res);
				BigDecimal itemCodFunc = item.getValueAsBigDecimal("CODFUNC");
				BigDecimal itemCodEmp = item.getValueAsBigDecimal("CODEMP");

				if(!elementFilter.equals("")) {
					JsonObject aux = item.getAsJson().get("PKS_VALUES").getAsJsonObject();
					String tipo = item.getAsJson().get("TIPO").getAsString();

					// Since && binds tighter than ?:, the test works as follows. An item of TIPO R
					// with a non-empty ORIGEMTIPO is skipped when ORIGEMTIPO differs from the
					// option. Every other item is skipped for options P, V, C, F, E, D and H; for
					// N unless TIPO is N or A; and for FOL unless TIPO is F. For example, option
					// "V" keeps an R item with ORIGEMTIPO V and drops a TIPO F item.
					if ((aux.has("ORIGEMTIPO") && !aux.get("ORIGEMTIPO").getAsString().equals("")) && tipo.equals("R") ? !aux.get("ORIGEMTIPO").getAsString().equals(elementFilter) :
							((elementFilter.equals("P") || elementFilter.equals("V") || elementFilter.equals("C") || elementFilter.equals("F") || elementFilter.equals("E") || 
									elementFilter.equals("D") || elementFilter.equals("H") || (elementFilter.equals("N") && (!tipo.equals("N") && !tipo.equals("A"))) || (elementFilter.equals("FOL") && !tipo.equals("F"))))) {
						continue;
					}
				}

				// Items whose key fields include CODMENSAGEM skip the employee match, because
				// getMensage restricts them by company and department instead. Every other item
				// must match both codEmp and codFunc.
				if (item.getFields().indexOf("CODMENSAGEM") == -1
						&& (!itemCodEmp.equals(codEmp) || !itemCodFunc.equals(codFunc)))
					continue;
			
				JsonObject origin = selectOrgItem(jdbc, item);
				// A null origin means no source row was found or the searchAll filter rejected the
				// item. The keyword filter runs only when search is non-blank.
				if (origin != null && (search == null || search.trim().equals("") || filterItem(item, origin, search))) {
					JsonObject json = item.getAsJson();
					json.addProperty("AMMOUNT", getCommentsAmmount(jdbc, item.id));
					json.add("INFO", origin);
					itens.add(json);
				}
			}

			// Inicio da paginacao
			tempList = new JsonArray();
			int paginatorSize = JsonUtils.getInt(jsonInfo, "paginatorSize");
			int paginatorIndex = JsonUtils.getInt(jsonInfo, "paginatorIndex");

			// paginatorIndex is 1-based. With size 10 and index 2, i runs from 10 to 19, stopping
			// early at itens.size().
			for (int i = (paginatorIndex - 1) * paginatorSize; i < (paginatorIndex * paginatorSize)
					&& i < itens.size(); i++) {
				JsonElement el = itens.get(i);
				if (el == null || el.isJsonNull())
					break;
				tempList.add(el);
			}

			// This is the total of matching items across all pages, not the size of the returned
			// page.
			totalItens = itens.size();
			return tempList;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if(res != null) {
				res.close();
				res = null;
			} 
		}
	}

	public int getTotalTimelineItens() throws Exception {
		return totalItens;
	}

	/*
	 * Constrói e retorna a consulta para obter um item da TFPREQ usando sua chave primária
	 */
	private NativeSql getRequest(String where) throws Exception {
		// The where clause comes from getWhereFromItem. Requests with ORIGEMTIPO R, A, T or S are
		// excluded, and the newest DTCRIACAO comes first, so selectOrgItem reads that row.
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql(
				"SELECT * FROM TFPREQ WHERE " + where + " AND ORIGEMTIPO NOT IN ('R', 'A', 'T', 'S') ORDER BY DTCRIACAO DESC");
		return sql;
	}

	/*
	 * Constrói e retorna a consulta para obter um item da AUDITTFPBAS usando sua chave primária Obtem também a info
	 * de valor de BLOQUEIAPORTALRH atual da TFPBAS
	 */
	private NativeSql getPayroll(String where, TimelineItem item) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT * FROM (SELECT ADT.*, ");
		sql.appendSql(
				"(SELECT BLOQUEIAPORTALRH FROM TFPBAS BAS WHERE ADT.CODEMP=BAS.CODEMP AND ADT.CODFUNC=BAS.CODFUNC AND ADT.TIPFOLHA=BAS.TIPFOLHA AND ADT.REFERENCIA=BAS.REFERENCIA) ");
		sql.appendSql("AS BLOQUEIAPORTALRH FROM AUDITTFPBAS ADT ");
		// :REFERENCIA is bound only when there is a where clause, because only getWhereFromItem
		// emits that placeholder. The item's stored text passes through TimeUtils.toTimestamp and
		// FolhaDateUtils.resetFullTime before binding, and setWhereParameters deliberately leaves
		// it unset.
		if (!where.equals("")) {
			sql.appendSql("WHERE " + where);
			// Normaliza o campo referencia para fazer o match
			String ref = item.getValues().get(item.getFields().indexOf("REFERENCIA"));

			sql.setNamedParameter("REFERENCIA",
					FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(ref)));
		}

		// The outer filter keeps audit rows whose current TFPBAS BLOQUEIAPORTALRH is 'N' and whose
		// TIPFOLHA is not R.
		sql.appendSql(") TBL WHERE TBL.BLOQUEIAPORTALRH='N' AND TBL.TIPFOLHA NOT IN ('R')");

		return sql;
	}

	/*
	 * Retorna a consulta para obter os itens comunicados da TFPMRH
	 */
	private NativeSql getMensage(String where) {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT * FROM TFPMRH WHERE ");

		// Only items of the employee's company
		sql.appendSql("CODEMP = :CODEMP AND ");

		// Filter by employee and department
		sql.appendSql(
				"(CODFUNC IS NULL OR CODFUNC = :CODFUNC) AND");
		sql.appendSql(
				"(CODDEP IS NULL OR CODDEP = (SELECT CODDEP FROM TFPFUN WHERE CODEMP =:CODEMP AND CODFUNC =:CODFUNC)) AND ");

		// The preceding fragment ends with "AND", so the where clause appended here must be
		// non-empty.
		sql.appendSql(where);
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		return sql;
	}

	/*
	 * Retorna uma string contendo uma cláusula WHERE no padrão <CAMPO>=<VALOR> para cada campo do item,
	 * usando os valores do item como condição para a filtragem
	 */
	private String getWhereFromItem(TimelineItem item) {
		List<String> fields = item.getFields();
		List<String> values = item.getValues();
		String where = "";

		for (String field : fields) {
			String value = values.get(fields.indexOf(field));
			if (!field.matches("[A-Za-z0-9_]+"))
				throw new IllegalArgumentException("Campo inválido: " + field);
			if (!where.equals(""))
				where += " AND ";

			// A comma in the value turns the condition into IN with one placeholder per part. The
			// names PK_<field>_<i> must match the ones bound in setWhereParameters.
			if (value.contains(",")) {
				String[] parts = value.split(",");
				StringBuilder in = new StringBuilder();
				for (int i = 0; i < parts.length; i++) {
					if (i > 0)
						in.append(", ");
					in.append(":PK_").append(field).append("_").append(i);
				}
				where += field + " IN (" + in + ")";
			} else if (field.equals("REFERENCIA")) {
				where += "REFERENCIA=:REFERENCIA";
			} else
				where += field + "=:PK_" + field;
		}
		return where;
	}

	/*
	 * Informa os valores do item como parâmetros da cláusula WHERE gerada por getWhereFromItem
	 */
	private void setWhereParameters(NativeSql sql, TimelineItem item) throws Exception {
		List<String> fields = item.getFields();
		List<String> values = item.getValues();

		for (String field : fields) {
			String value = values.get(fields.indexOf(field));

			if (value.contains(",")) {
				String[] parts = value.split(",");
				for (int i = 0; i < parts.length; i++) {
					String part = parts[i].trim();
					// A part such as 'ABC' is bound as ABC. A lone quote has length 1 and is bound
					// unchanged.
					if (part.length() >= 2 && part.startsWith("'") && part.endsWith("'"))
						part = part.substring(1, part.length() - 1);
					sql.setNamedParameter("PK_" + field + "_" + i, part);
				}
			} else if (!field.equals("REFERENCIA")) {
				sql.setNamedParameter("PK_" + field, value);
			}
		}
	}

	/*
	 * Obtem o código de usuário do funcionário
	 */
	private void getCodUsu() throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT CODUSU FROM TSIUSU WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC ");
		sql.setNamedParameter("CODEMP", this.codEmp);
		sql.setNamedParameter("CODFUNC", this.codFunc);

		ResultSet res = null;
		try {
			res = sql.executeQuery();
			if (res.next()) {
				codUsu = res.getBigDecimal("CODUSU");
			}
		} finally {
			if (res != null)
				res.close();
			NativeSql.releaseResources(sql);
		}
	}

	/*
	 * Obtem as informações originais de um item da timeline O tipo do item define qual tabela buscar dados
	 */
	@SuppressWarnings("deprecation")
	private JsonObject selectOrgItem(JdbcWrapper jdbc, TimelineItem item) throws Exception {
		String where = getWhereFromItem(item);
		NativeSql sql = null;

		if (item.type == TimelineItem.TimelineItemType.Requisicao && codUsu != null)
			sql = getRequest(where);

		if (item.type == TimelineItem.TimelineItemType.AuditoriaFolha) {
			sql = getPayroll(where, item);
		}
		
		if (item.type == TimelineItem.TimelineItemType.Mensagens) {
			sql = getMensage(where);
		}

		if (sql == null)
			return null;

		setWhereParameters(sql, item);

		ResultSet res = sql.executeQuery();

		// isBeforeFirst is true only when the query returned rows. The following next() then
		// positions on the first row, which is the only one read.
		boolean hasOrigin = res.isBeforeFirst();
		res.next();
		JsonObject result = new JsonObject();
		// Without a searchAll filter the item is accepted as soon as an origin row exists. With
		// searchAll, some VARCHAR column, the title, the description or one of the names looked up
		// below must contain the search text.
		boolean canAdd = (item.filter != null) ? !item.filter.searchAll : true;

		// Armazena json com o valor de cada campo da timeline
		ResultSetMetaData meta = res.getMetaData();
		int columnCount = meta.getColumnCount();
		BigDecimal codEmp = null;
		BigDecimal codFunc = null;

		if (hasOrigin) {
			String desc = PreProcessor.sanitize(item.descricao);
			String titl = PreProcessor.sanitize(item.titulo);
			for (int i = 1; i <= columnCount; i++) {
				String column = meta.getColumnName(i).toUpperCase();
				String type = meta.getColumnTypeName(i).toUpperCase();
				String data = res.getString(column);

				if (column.equals("CODEMP"))
					codEmp = res.getBigDecimal("CODEMP");
				else if (column.equals("CODFUNC")) {
					codFunc = res.getBigDecimal("CODFUNC");
				}

				// Date-typed columns are converted through TimeUtils.formataDDMMYYYY, and a null
				// date is stored as JSON null.
				if (type.equals("TIMESTAMP") || type.equals("DATE") || type.equals("DATETIME")) {
					Timestamp ts = res.getTimestamp(column);
					if (ts != null)
						data = TimeUtils.formataDDMMYYYY(ts);
					else
						data = null;
				}

				// Only VARCHAR-type columns are compared against the search text. Values and
				// search text are both sanitized and trimmed first.
				if (item.filter != null && item.filter.searchAll && type.contains("VARCHAR")) {
					data = PreProcessor.sanitize(data).trim();
					String search = PreProcessor.sanitize(item.filter.search).trim();

					// Verifica se o valor do item bate com o critério de filtragem
					if ((data.contains(search) && !"".equals(data)) || (desc.contains(search) && !"".equals(desc)) || titl.contains(search)) {
						canAdd = true;
					}
				}
				result.addProperty(column, data);
			}
		} else {
			canAdd = false;
		}

		// Names are added only when the origin row has non-null CODEMP and CODFUNC. They also give
		// the searchAll filter a second chance to match on the employee or company name.
		if (codEmp != null && codFunc != null) {
			JsonObject funcInfo = getFuncInfo(codEmp, codFunc, jdbc);
			String nomeFunc = funcInfo.get("NOMEFUNC").isJsonNull() ? null : funcInfo.get("NOMEFUNC").getAsString();
			String nomeEmp = funcInfo.get("NOMEEMP").isJsonNull() ? null : funcInfo.get("NOMEEMP").getAsString();
			result.addProperty("NOMEFUNC", nomeFunc);
			result.addProperty("NOMEEMP", nomeEmp);

			if(!canAdd){
				String f = nomeFunc == null ? "" : PreProcessor.sanitize(nomeFunc).trim();
				String e = nomeEmp == null ? "" : PreProcessor.sanitize(nomeEmp).trim();
				String search = PreProcessor.sanitize(item.filter.search).trim();

				if((f.contains(search) && !"".equals(f)) || (e.contains(search) && !"".equals(e))){
					canAdd = true;
				}
			}
		}

		NativeSql.releaseResources(sql);
		res.close();
		sql = null;
		res = null;

		// A null result tells getTimeline to drop the item.
		return (canAdd) ? result : null;
	}

	/**
	 * Returns NOMEFUNC plus the company's NOMEFANTASIA under the key NOMEEMP, or null when no
	 * matching employee row exists.
	 */
	private JsonObject getFuncInfo(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		JsonObject json = new JsonObject();
		NativeSql funcInfoSql = new NativeSql(jdbc);
		funcInfoSql.appendSql("SELECT FUN.NOMEFUNC, EMP.NOMEFANTASIA AS NOMEEMP ");
		funcInfoSql.appendSql("FROM TFPFUN FUN INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
		funcInfoSql.appendSql("WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC");

		funcInfoSql.setNamedParameter("CODEMP", codEmp);
		funcInfoSql.setNamedParameter("CODFUNC", codFunc);
		ResultSet res = funcInfoSql.executeQuery();

		// Se não encontrou nenhuma info de funcionário, retorna null
		if (!res.isBeforeFirst()) {
			return null;
		}

		res.next();
		json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
		json.addProperty("NOMEEMP", res.getString("NOMEEMP"));

		if (res != null) {
			res.close();
			res = null;
		}

		NativeSql.releaseResources(funcInfoSql);

		return json;
	}

	/**
	 * Counts the TFPCOMMENT rows for the timeline id. Since COUNT(*) without GROUP BY yields one
	 * row, the value is 0 when there are no comments.
	 */
	private int getCommentsAmmount(JdbcWrapper jdbc, int timelineid) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT COUNT(*) AS AMMOUNT FROM TFPCOMMENT WHERE IDTIMELINE=:IDTIMELINE");
		sql.setNamedParameter("IDTIMELINE", timelineid);

		ResultSet res = sql.executeQuery();

		if (!res.isBeforeFirst())
			return 0;

		res.next();

		int ammount = res.getInt("AMMOUNT");

		if (sql != null) {
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if (res != null) {
			res.close();
			res = null;
		}

		return ammount;
	}

	/*
	 * Verifica se o item bate com o critério de filtragem de acordo com a palavra chave informada
	 */
	private boolean filterItem(TimelineItem item, JsonObject origin, String search) {
		boolean canAdd = false;
		search = PreProcessor.sanitize(search);

		if (PreProcessor.sanitize(item.titulo).indexOf(search) != -1) {
			return true;
		}

		if (PreProcessor.sanitize(item.descricao).indexOf(search) != -1) {
			return true;
		}

		for (Map.Entry<String, JsonElement> entry : origin.entrySet()) {
			if (canAdd) {
				break;
			}
			JsonElement value = entry.getValue();
			if (value != null && !value.isJsonNull()) {
				String valueStr = PreProcessor.sanitize(value.getAsString());
				canAdd = (valueStr.indexOf(search) != -1);
			}
		}

		return canAdd;
	}
}

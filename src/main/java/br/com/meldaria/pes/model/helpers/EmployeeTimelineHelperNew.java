/*
 * Builds a paged, searchable timeline of recent personnel events for one employee, returned as
 * JSON. The constructor looks up the employee's user and department codes. getTimeline then reads
 * timeline rows from a cached in-memory dataset and drops rows by the selected option and by
 * ownership. For each remaining row it finds the origin record (request, payroll audit or HR
 * message) in another cached dataset, filtered by the row's key fields. Rows with no origin, or
 * that fail the text search, are dropped; the rest get the origin columns, employee and company
 * names and a comment count, and getTotalTimelineItens reports the count from the latest
 * getTimeline call before paging.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.util.InMemoryDataSet;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.tables.DP.TimelineItem;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Each instance is bound to one employee; codUsu and codDep are fixed at construction, while
 * totalItens is overwritten by every getTimeline call.
 */
public class EmployeeTimelineHelperNew {

	/**
	 * Read once in the constructor and multiplied by 60,000 to give the lifespan handed to each
	 * cached dataset.
	 */
	private static final String PARAM_IN_MEMORY_DATASET_TIME = "mgepes.tempo.inmemorydataset.batida.ponto";

	/**
	 * The cache keys are fixed strings, not per employee; the queries behind them have no employee
	 * condition, so rows are narrowed in memory by filters.
	 */
	private static final String CACHE_KEY_TIMELINE_TFPDPT =     "EmployeeTimelineHelper.timeLine.query.TFPDPT";
	private static final String CACHE_KEY_TIMELINE_TFPREQ =     "EmployeeTimelineHelper.timeLine.query.TFPREQ"; 
	private static final String CACHE_KEY_TIMELINE_AUDITTFPBAS =   "EmployeeTimelineHelper.timeLine.query.AUDITTFPBAS"; 
	private static final String CACHE_KEY_TIMELINE_TFPMRH   =   "EmployeeTimelineHelper.timeLine.query.TFPMRH";

	
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	/**
	 * Stays null when no TSIUSU row matches this employee; getQuery then gives requisition items
	 * no origin, so they never appear.
	 */
	private BigDecimal codUsu;
	/**
	 * Compared against the CODDEP of message rows in setFilterQueryInMemoryDS.
	 */
	private BigDecimal codDep;
	private int tempoCacheDS;
	/**
	 * Count of matching items before paging, written at the end of each successful getTimeline.
	 */
	private int totalItens;

	public EmployeeTimelineHelperNew(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.codUsu = null;
		this.codDep = null;
		// For example, a parameter of 5 gives 300000.
		tempoCacheDS = MGECoreParameter.getParameterAsInt(PARAM_IN_MEMORY_DATASET_TIME) * 60 * 1000;
		// Each lookup opens and closes its own session.
		setCodUsu();
		setCodDep();
	}

	public JsonArray getTimeline(String search, JsonObject jsonInfo) throws Exception {
		ResultSet res = null;
		JdbcWrapper jdbc = null;
		JsonArray tempList = new JsonArray();
		JsonArray itens = new JsonArray();
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			
			// The same session is passed to every origin lookup and comment count below and is
			// closed only in the finally block.
			InMemoryDataSet.Query query = getQueryInMemoryDS(CACHE_KEY_TIMELINE_TFPDPT, getTimeLineQuery(), jdbc, "TFPDPT");
			res = query.exec();
			// Obtendo o filtro da opção selecionada
			String elementFilter = "";
			// An absent or empty option leaves elementFilter empty, which turns the option
			// filtering off.
			if(jsonInfo.has("filterSelectedOption") && !jsonInfo.get("filterSelectedOption").getAsString().equals("")) {
				elementFilter = jsonInfo.get("filterSelectedOption").getAsString();
			}
			List<String> elements = Arrays.asList("P", "V", "C", "F", "E", "D", "H");
			while (res.next()) {
				TimelineItem item = new TimelineItem(res);
				BigDecimal itemCodFunc = item.getValueAsBigDecimal("CODFUNC");
				BigDecimal itemCodEmp = item.getValueAsBigDecimal("CODEMP");
				if(!elementFilter.equals("")) {
					JsonObject pksValues = item.getAsJson().get("PKS_VALUES").getAsJsonObject();
					String tipo = item.getAsJson().get("TIPO").getAsString();
					// The ?: takes the whole && chain as its condition. Only a requisition whose
					// ORIGEMTIPO is present and non-empty is compared by origin, and it is skipped
					// when that origin differs from the filter. Every other item, including a
					// requisition without ORIGEMTIPO, is skipped when the filter is an origin code
					// in elements, or is N and the type is neither N nor A, or is FOL and the type
					// is not F. For example, filter V drops all N and F items and keeps R items
					// whose ORIGEMTIPO is V.
					if(pksValues.has("ORIGEMTIPO") && !pksValues.get("ORIGEMTIPO").getAsString().equals("")
							// Se o tipo for 'requisição', compara a origem
							&& tipo.equals("R") ? (!pksValues.get("ORIGEMTIPO").getAsString().equals(elementFilter))
									// Nos demais itens, um filtro de origem descarta o item
									: (elements.contains(elementFilter) 
											// Filtro N mantém apenas os tipos N e A
											|| (elementFilter.equals("N") && !tipo.equals("N") && !tipo.equals("A"))
											// Filtro FOL mantém apenas o tipo F
											|| (elementFilter.equals("FOL") && !tipo.equals("F")))) {
						continue;
					}
				}
				// Message items are exempt because their employee check happens in
				// setFilterQueryInMemoryDS, by company, employee and department; any other item
				// must carry this employee's CODEMP and CODFUNC.
				if (item.getFields().indexOf("CODMENSAGEM") == -1 && !(itemCodEmp.equals(codEmp) && itemCodFunc.equals(codFunc))) {
					continue;
				}
				// Null means the item type has no origin query, no origin row matched, or a
				// search-all filter found nothing, and the item is dropped.
				JsonObject origin = selectOrgItem(jdbc, item);
				// A blank or null search keeps every item with an origin; otherwise filterItem
				// must find the search text.
				if (origin != null && (search == null || search.trim().equals("")
						|| filterItem(item, origin, search))) {
					JsonObject json = item.getAsJson();

					// One COUNT query per kept item, run on the shared session.
					json.addProperty("AMMOUNT", getCommentsAmmount(jdbc, item.id));
					json.add("INFO", origin);
					itens.add(json);
				}
			}

			tempList = new JsonArray();

			// paginatorIndex is 1-based: a size of 10 and an index of 3 copy items 20 to 29, or
			// fewer if the list ends first.
			int paginatorSize = JsonUtils.getInt(jsonInfo, "paginatorSize");
			int paginatorIndex = JsonUtils.getInt(jsonInfo, "paginatorIndex");
			for (int i = (paginatorIndex - 1) * paginatorSize; i < (paginatorIndex * paginatorSize)
					&& i < itens.size(); i++) {
				JsonElement el = itens.get(i);
				if (el == null || el.isJsonNull()) {
					break;
				}
				tempList.add(el);
			}

			// This is the full count, so the caller can work out the number of pages.
			this.totalItens = itens.size();

			return tempList;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// These run in finally, so the session is closed on both success and failure.
			DBUtils.closeConnections(res);
			DBUtils.closeConnections(jdbc);
		}
	}

	public int getTotalTimelineItens() throws Exception {
		return this.totalItens;
	}

	private String getTimeLineQuery() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT * FROM TFPDPT ");
		sql.append("   WHERE TIPO IN ('R', 'F', 'N') ");
		// Rows whose PKS mention TIPFOLHA:R are left out unless they also mention CODMENSAGEM.
		sql.append("   AND ((PKS NOT LIKE '%TIPFOLHA:R%') OR PKS LIKE '%CODMENSAGEM%') ");
		sql.append("   AND DHCRIACAO > current_timestamp - 60 ");
		sql.append(" ORDER BY DHCRIACAO DESC ");
		return sql.toString();
	}
	
	private String getRequestQuery() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT * FROM TFPREQ ");
		// The origin queries below use a window of 65 against current_timestamp, where the
		// timeline query uses 60.
		sql.append(" 	WHERE ORIGEMTIPO NOT IN ('R', 'A', 'T', 'S') ");
	    sql.append(" 	AND DTCRIACAO > current_timestamp - 65 ");
		sql.append(" ORDER BY DTCRIACAO DESC ");
		return sql.toString();
	}
	
	private String getPayrollQuery() throws Exception {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT * FROM ");  
		sql.append("(SELECT ADT.*, ");
		// Pulls the BLOQUEIAPORTALRH flag from the TFPBAS row with the same company, employee,
		// payroll type and reference. Only rows whose flag is N stay, so audit rows with no
		// matching TFPBAS row (null flag) are excluded too.
		sql.append(" (SELECT BLOQUEIAPORTALRH FROM TFPBAS BAS "); 
	    sql.append("		 WHERE ADT.CODEMP = BAS.CODEMP "); 
	    sql.append(" 	 AND ADT.CODFUNC = BAS.CODFUNC "); 
	    sql.append(" 	 AND ADT.TIPFOLHA = BAS.TIPFOLHA "); 
	    sql.append(" 	 AND ADT.REFERENCIA = BAS.REFERENCIA) AS BLOQUEIAPORTALRH "); 
	    sql.append(" FROM AUDITTFPBAS ADT ");   
	    sql.append(" 	 WHERE REFERENCIA > current_timestamp - 65 "); 
	    sql.append(" ) TBL WHERE TBL.BLOQUEIAPORTALRH='N' "); 
	    sql.append(" AND TBL.TIPFOLHA NOT IN ('R') ");
		return sql.toString();
	}
	
	/**
	 * There is no employee condition here; setFilterQueryInMemoryDS applies the company, employee
	 * and department checks to message rows.
	 */
	private String getMessageQuery() {
		StringBuilder sql = new StringBuilder();
		sql.append(" SELECT * FROM TFPMRH ");
	    sql.append(" WHERE DTENVIO > current_timestamp - 65 ");
	    return sql.toString();
	}

	/**
	 * Takes the first TSIUSU row for this company and employee; any failure is registered as
	 * PES_E01688 and rethrown wrapped.
	 */
	private void setCodUsu() throws Exception {
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CODUSU FROM TSIUSU WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC ");
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			ResultSet res = sql.executeQuery();
			if(res.next()) {
				this.codUsu = res.getBigDecimal("CODUSU");
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01688", new Exception("Não foi possível obter o código do usuário", e));
		} finally {
			DBUtils.closeConnections(sql);
			DBUtils.closeConnections(jdbc);
		}
	}

	/**
	 * Same pattern as setCodUsu for TFPFUN; codDep stays null when no row exists, and failures are
	 * registered as PES_E01689.
	 */
	private void setCodDep() throws Exception {
		NativeSql sql = null;
		JdbcWrapper jdbc = null;
		try {
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			sql = new NativeSql(jdbc);
			sql.appendSql(" SELECT CODDEP FROM TFPFUN WHERE CODEMP =:CODEMP AND CODFUNC =:CODFUNC ");
			sql.setNamedParameter("CODEMP", this.codEmp);
			sql.setNamedParameter("CODFUNC", this.codFunc);
			ResultSet res = sql.executeQuery();
			if(res.next()) {
				this.codDep = res.getBigDecimal("CODDEP");
			}
		} catch (Exception e) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01689", new Exception("Não foi possível obter o código do departamento", e));
		} finally {
			DBUtils.closeConnections(sql);
			DBUtils.closeConnections(jdbc);
		}
	}

	/**
	 * Only the first row of the filtered origin dataset is read; each of its columns is copied
	 * under its upper-case name.
	 */
	private JsonObject selectOrgItem(JdbcWrapper jdbc, TimelineItem item) throws Exception {
		ResultSet res = null;
		InMemoryDataSet.Query queryInMemory = null;
		try {
			queryInMemory = getQuery(jdbc, item);
			if (queryInMemory == null) {
				return null;
			}
			res = queryInMemory.exec();
			JsonObject result = new JsonObject();
			// Without a search-all filter, the item is accepted as soon as an origin row exists;
			// with one, a later match must set canAdd.
			boolean canAdd = item.filter == null || !item.filter.searchAll;
			BigDecimal codEmp = null;
			BigDecimal codFunc = null;
			if (res.next()) {
				ResultSetMetaData meta = res.getMetaData();
				int columnCount = meta.getColumnCount();
				String desc = PreProcessor.sanitize(item.descricao);
				String titl = PreProcessor.sanitize(item.titulo);
				for (int i = 1; i <= columnCount; i++) {
					String column = meta.getColumnName(i).toUpperCase();
					String type = meta.getColumnTypeName(i).toUpperCase();
					// String.valueOf turns an SQL NULL into the text "null", so null non-date
					// columns carry that text.
					String data = String.valueOf(res.getObject(column));
					if (column.equals("CODEMP")) {
						codEmp = res.getBigDecimal("CODEMP");
					} else if (column.equals("CODFUNC")) {
						codFunc = res.getBigDecimal("CODFUNC");
					}
					// Date columns are formatted day-month-year, or set to JSON null when empty;
					// the search below only looks at VARCHAR columns, so dates are never searched.
					if (type.equals("TIMESTAMP") || type.equals("DATE") || type.equals("DATETIME")) {
						Timestamp ts = res.getTimestamp(column);
						if (ts != null) {
							data = TimeUtils.formataDDMMYYYY(ts);
						} else {
							data = null;
						}
					}
					// With search-all, the item passes if the sanitized search occurs in any
					// VARCHAR column, or in the item's description or title.
					if (item.filter != null && item.filter.searchAll && type.contains("VARCHAR")) {
						data = PreProcessor.sanitize(data).trim();
						String search = PreProcessor.sanitize(item.filter.search).trim();
						if ((data.contains(search) && !"".equals(data)) || (desc.contains(search) && !"".equals(desc))
								|| titl.contains(search)) {
							canAdd = true;
						}
					}
					result.addProperty(column, data);
				}
			} else {
				canAdd = false;
			}			
			
			// Names are added only when the origin row has both CODEMP and CODFUNC columns.
			if (codEmp != null && codFunc != null) {
				JsonObject funcInfo = getFuncInfo(codEmp, codFunc, jdbc);
				String nomeFunc = funcInfo.get("NOMEFUNC").isJsonNull() ? null : funcInfo.get("NOMEFUNC").getAsString();
				String nomeEmp = funcInfo.get("NOMEEMP").isJsonNull() ? null : funcInfo.get("NOMEEMP").getAsString();
				result.addProperty("NOMEFUNC", nomeFunc);
				result.addProperty("NOMEEMP", nomeEmp);
				// Reaching here with canAdd false implies a search-all filter, because the no-row
				// case leaves codEmp null; the names get one last chance to match.
				if (!canAdd) {
					String f = nomeFunc == null ? "" : PreProcessor.sanitize(nomeFunc).trim();
					String e = nomeEmp == null ? "" : PreProcessor.sanitize(nomeEmp).trim();
					String search = PreProcessor.sanitize(item.filter.search).trim();
					if ((f.contains(search) && !"".equals(f)) || (e.contains(search) && !"".equals(e))) {
						canAdd = true;
					}
				}
			}

			return canAdd ? result : null;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(res);
		}
	}

	/**
	 * Only requisition, payroll audit and message items get an origin query, and requisitions also
	 * need a resolved codUsu; any other case returns null and the item is dropped.
	 */
	private InMemoryDataSet.Query getQuery(JdbcWrapper jdbc, TimelineItem item) throws Exception {
		InMemoryDataSet.Query queryInMemory = null;
		if (TimelineItem.TimelineItemType.Requisicao.equals(item.type) && this.codUsu != null) {
			queryInMemory = getQueryInMemoryDS(CACHE_KEY_TIMELINE_TFPREQ, getRequestQuery(), jdbc, "TFPREQ");
		} else if (TimelineItem.TimelineItemType.AuditoriaFolha.equals(item.type)) {
			queryInMemory = getQueryInMemoryDS(CACHE_KEY_TIMELINE_AUDITTFPBAS, getPayrollQuery(), jdbc, "AUDITTFPBAS");
		} else if (TimelineItem.TimelineItemType.Mensagens.equals(item.type)) {
			queryInMemory = getQueryInMemoryDS(CACHE_KEY_TIMELINE_TFPMRH, getMessageQuery(), jdbc, "TFPMRH");
		}
		if (queryInMemory != null) {
			setFilterQueryInMemoryDS(queryInMemory, item);
		}
		return queryInMemory;
	}

	/**
	 * Uses the caller's session and closes only its own statement and result set; returns null
	 * when no TFPFUN row joins to TSIEMP.
	 */
	private JsonObject getFuncInfo(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception {
		JsonObject json = new JsonObject();
		NativeSql funcInfoSql = null;
		ResultSet res = null;
		try {
			funcInfoSql = new NativeSql(jdbc);
			funcInfoSql.appendSql("SELECT FUN.NOMEFUNC, EMP.NOMEFANTASIA AS NOMEEMP ");
			funcInfoSql.appendSql("FROM TFPFUN FUN INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
			funcInfoSql.appendSql("WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC");
			funcInfoSql.setNamedParameter("CODEMP", codEmp);
			funcInfoSql.setNamedParameter("CODFUNC", codFunc);

			res = funcInfoSql.executeQuery();
			// isBeforeFirst is false on an empty result set, which is how the no-row case is
			// detected.
			if (!res.isBeforeFirst()) {
				return null;
			}

			res.next();
			json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
			json.addProperty("NOMEEMP", res.getString("NOMEEMP"));

			return json;

		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(res, funcInfoSql);
		}
	}

	/**
	 * COUNT(*) returns one row even when there are no comments, so a timeline with none yields 0
	 * from the count itself.
	 */
	private int getCommentsAmmount(JdbcWrapper jdbc, int timelineid) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT COUNT(*) AS AMMOUNT FROM TFPCOMMENT WHERE IDTIMELINE=:IDTIMELINE");
			sql.setNamedParameter("IDTIMELINE", timelineid);

			res = sql.executeQuery();
			if (!res.isBeforeFirst()) {
				return 0;
			}

			res.next();
			int ammount = res.getInt("AMMOUNT");
			// Statement and result set are released on the normal path; the finally block covers
			// exits through an exception.
			NativeSql.releaseResources(sql);
			sql = null;

			res.close();
			res = null;

			return ammount;
		} catch (Exception e) {
			throw e;
		} finally {
			DBUtils.closeConnections(res, sql);
		}
	}

	/**
	 * Both sides go through PreProcessor.sanitize before matching. Title is tried first, then
	 * description, then each non-null origin value, stopping at the first hit.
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
			if (value == null || value.isJsonNull()) {
				continue;
			}

			String valueStr = PreProcessor.sanitize(value.getAsString());
			canAdd = valueStr.indexOf(search) != -1;
		}

		return canAdd;
	}


	/**
	 * The preparer runs when the dataset is built. It sets the lifespan from tempoCacheDS,
	 * supplies the SQL and, for a non-empty table name, registers that table as observed by the
	 * dataset.
	 */
	private InMemoryDataSet.Query getQueryInMemoryDS(String cacheKey, final String querySql, JdbcWrapper jdbc, final String tableObserver) throws Exception  {	
		InMemoryDataSet inMemoryDataSet = InMemoryDataSet.getDataSet(cacheKey, jdbc, 
				new InMemoryDataSet.DatasetPreparer() { 
					@Override
					public void prepare(NativeSql sql, InMemoryDataSet ds) throws Exception   { 	
						ds.setLifeSpan(tempoCacheDS);
						sql.appendSql(querySql);
						if(StringUtils.isNotEmpty(tableObserver)) {
							ds.addObservingTable(tableObserver);
						}
					}   
				}   
				);		
		return inMemoryDataSet.query();		 
	}


	private void setFilterQueryInMemoryDS(InMemoryDataSet.Query query, final TimelineItem item)  {
		// Applied to each cached row; a row is accepted only if every key field of the item
		// matches it.
		query.filter(new InMemoryDataSet.Filter() { 
			@Override
			public boolean aceptRow(InMemoryDataSet.Filter.Row r) {
				List<String> fields = item.getFields(); 
				List<String> values = item.getValues();
				for (String field : fields) {
					String valueRow  = String.valueOf((Object) r.asObject(field));
					// Values are found by the field's first index, so a repeated field name reuses
					// the first value.
					String valueItem =  values.get(fields.indexOf(field));

					// Verifica se existe vírgula no parâmetro (operador in)
					if(valueItem.contains(",")) {
						// For example, "1,2,5" accepts rows whose value is 1, 2 or 5; this test
						// runs first, so it also applies to a REFERENCIA value containing commas.
						List<String> valuesItens = Arrays.asList(valueItem.split(","));
						if(!valuesItens.contains(valueRow)) {
							return false;
						}
					}  else if("REFERENCIA".equals(field)) {
						// REFERENCIA matches on the date alone, with time reset on both sides; a
						// value that can't be converted rejects the row.
						try {
							Timestamp dtValueItem = FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(valueItem)); 
							Timestamp dtValueRow = FolhaDateUtils.resetFullTime(r.asTimestamp(field));

							if(dtValueItem.compareTo(dtValueRow) != 0) {
								return false;
							}
						} catch (Exception e) { 
							return false;
						}
					} else if (!valueItem.equals(valueRow)) {
						return false;
					}
				}
				// Messages must also belong to this company; a non-null CODFUNC or CODDEP must
				// equal the employee's, so a message with both null reaches every employee of the
				// company.
				if (TimelineItem.TimelineItemType.Mensagens.equals(item.type)) {
					if (r.asBigDecimal("CODEMP").compareTo(codEmp) != 0) return false;
					if (r.asBigDecimal("CODFUNC") != null && r.asBigDecimal("CODFUNC").compareTo(codFunc) != 0) return false;
					if (r.asBigDecimal("CODDEP") != null && r.asBigDecimal("CODDEP").compareTo(codDep) != 0) return false;
				}
				return true;
			}
		});
	}
}

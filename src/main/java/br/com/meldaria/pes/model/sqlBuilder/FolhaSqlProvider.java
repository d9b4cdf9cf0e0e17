/*
 * Builds paged, filtered and searchable SQL for screen listings, and runs the count and key
 * queries that go with them. A FolhaSqlProviderBuilder collects paging, search, filter, order and
 * selection options, often from a request JSON, and build() creates the provider. setSqlStatement
 * then takes the caller's query and either splits it into field, FROM, WHERE and ORDER pieces and
 * rebuilds it, or wraps it whole as a derived table; both paths fold in the filter and the text
 * search. buildSql and getNativeSql wrap that statement in ROWNUM or ROW_NUMBER paging, while
 * getSqlRowCount and getResultFromPks query it without paging. Parameter values stored through
 * setNamedParameter and bindFilter are bound to every query the instance runs, and
 * addResultJsonObject keeps the count and key JSON in a class-wide map until getResultJsonObject
 * takes it out.
 */
package br.com.meldaria.pes.model.sqlBuilder;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each instance carries the state of one listing request. setSqlStatement must run before
 * buildSql, getNativeSql, getSqlRowCount or getResultFromPks, because they all read the statement
 * it prepares.
 */
public class FolhaSqlProvider {

    /**
     * Named parameter values, keyed by name without the colon, bound to every query this instance
     * runs; a repeated name replaces the earlier value.
     */
    private HashMap<String, Object> parameters;
    /**
     * Page number starting at 1. With paginatorSize it sets the row window: page 3 of size 20
     * covers rows 41 to 60.
     */
    private Integer paginatorIndex;
    private Integer paginatorSize;
    /**
     * Free text searched, ignoring case, in every column listed in pesquisaFields.
     */
    private String pesquisaValue;
    /**
     * Array of objects with field (an SQL expression), type (DATE or anything else) and an
     * optional synonymMap.
     */
    private JsonArray pesquisaFields;
    /**
     * Raw SQL condition text ANDed into the WHERE clause; setJsonInfo builds it with
     * processFilter.
     */
    private String filterSelectedOption;
    /**
     * Column or expression to order by; an orderMode of za makes it descending.
     */
    private String orderSelectedOption;
    private String orderMode;

    /**
     * Comma-separated key column names read back by getResultFromPks. They are split without
     * trimming, and each name serves both as the selected column and as the JSON key.
     */
    private String selectionPks;
    /**
     * SQL condition that getResultFromPks checks against the selected key rows.
     */
    private String criteria;
    /**
     * Comma-separated extra columns fetched for the selected key rows.
     */
    private String selectionProperties;
    /**
     * Array of objects keyed by the names in selectionPks; each value is bound as a string
     * parameter.
     */
    private JsonArray selectedPks;

    /**
     * When set, getResultFromPks also lists the keys of the unfiltered query under mapResult.
     */
    private boolean isMapBuilder;
    private boolean printSql;
    /**
     * Makes setSqlStatement wrap the query as a derived table instead of parsing it.
     */
    private boolean useAsSub;
    /**
     * Selects ROWNUM paging, TO_CHAR date text and an ORDER BY inside the statement; otherwise
     * ROW_NUMBER paging and CONVERT are used.
     */
    private boolean isOracle;
    /**
     * Widens the VARCHAR cast used in the text search from 100 to 4000.
     */
    private boolean largerSizeForSearch;

    /**
     * Filtered and searched statement without paging. setSqlStatement produces it, and every query
     * method wraps it.
     */
    private String sqlStatement;
    /**
     * The query given to setSqlStatement after comment and whitespace cleanup, without filter or
     * search; the map, criteria and property lookups read it.
     */
    private String originalSql;
    /**
     * Pieces of the statement, filled by readSqlStatement or by callers and joined back together
     * by buildPreSql.
     */
    private ArrayList<String> sqlFields;
    private ArrayList<String> sqlFromStatements;
    private ArrayList<String> sqlWhereConditions;
    private ArrayList<String> sqlOrderConditions;

    /**
     * Class-wide results of addResultJsonObject, keyed by the caller's key. It is a plain HashMap,
     * so every access holds the class lock.
     */
    private static HashMap<String, JsonObject> resultMap;
    /**
     * One filter value: either single-quoted text in which two quotes stand for one, such as
     * 'it''s', or an optional minus with digits and an optional decimal part, such as -12.5.
     */
    private static final String FILTER_VALUE = "'(?:[^']|'')*'|-?\\d+(?:\\.\\d+)?";

    /**
     * Copies every option from the builder and starts with empty collections. The builder's
     * isOracle() opens a database session to ask the connection, so every construction touches the
     * database.
     */
    private FolhaSqlProvider(FolhaSqlProviderBuilder builder) {
        parameters = new HashMap<String, Object>();

        sqlFields = new ArrayList<String>();
        sqlFromStatements = new ArrayList<String>();
        sqlWhereConditions = new ArrayList<String>();
        sqlOrderConditions = new ArrayList<String>();

        paginatorIndex = builder.getPaginatorIndex();
        paginatorSize = builder.getPaginatorSize();
        pesquisaValue = builder.getPesquisaValue();
        pesquisaFields = builder.getPesquisaFields();
        filterSelectedOption = builder.getFilterSelectedOption();
        orderSelectedOption = builder.getOrderSelectedOption();
        orderMode = builder.getOrderMode();
        printSql = builder.getPrintSql();
        useAsSub = builder.isSubSelect();
        selectionPks = builder.getSelectionPks();
        isMapBuilder = builder.isMapBuilder();
        criteria = builder.getSelectionCriteria();
        selectedPks = builder.getSelectedPks();
        selectionProperties = builder.getSelectionProperties();
        isOracle = builder.isOracle();
        largerSizeForSearch = builder.isLargerSizeForSearch();
    }

    /**
     * Hands out a stored result once. Because of remove, a second call with the same key returns
     * null, and so does any call made before the first addResultJsonObject. As a static
     * synchronized method it holds the same class lock as addResultJsonObject.
     */
    public static synchronized JsonObject getResultJsonObject(String key) {
        if (resultMap == null) {
            return null;
        }
        return resultMap.remove(key);
    }
    
    /**
     * Runs the count and key queries for folha and stores their JSON under key. The class lock is
     * held only while the map is created and while the entry is put, so the database work runs
     * without blocking other callers. A later put with the same key replaces an entry that has not
     * yet been taken.
     */
    public static void addResultJsonObject(String key, FolhaSqlProvider folha) throws Exception {
        
        synchronized (FolhaSqlProvider.class) {
            if (resultMap == null) {
                resultMap = new HashMap<String, JsonObject>();
            }
        }
        
        JsonObject json = new JsonObject();
        
        // totalSize counts every row kept by filter and search, not only the rows of the current
        // page.
        json.addProperty("totalSize", folha.getSqlRowCount());
        
        // pksResult is added only when getResultFromPks returns an object, which needs a key list
        // and a prepared statement.
        JsonObject pksResult = folha.getResultFromPks();
        
        if (pksResult != null) {
            json.add("pksResult", pksResult);
        }
        
        synchronized (FolhaSqlProvider.class) {
            resultMap.put(key, json);
        }
    }

    /**
     * Wraps sqlStatement in paging when paginatorIndex and paginatorSize are both set. Otherwise
     * it returns the statement as is and prints a message on the error stream. When no statement
     * was set it returns an empty string. Paged results carry an extra RNUM column.
     */
    public String buildSql() {
        StringBuilder stringBuilder = new StringBuilder();

        if (sqlStatement != null) {
            if (paginatorIndex != null && paginatorSize != null) {
                // On Oracle the inner query caps ROWNUM at the end of the page and the outer query
                // drops rows up to its start. For page 3 of size 20 that gives ROWNUM <= 60 and
                // RNUM > 40, so rows 41 to 60. Page 1 yields RNUM >= 0, which keeps rows 1 to 20.
                if (isOracle) {
                    stringBuilder.append("SELECT * FROM (SELECT T.*, ROWNUM RNUM FROM (");
                    stringBuilder.append(sqlStatement);
                    stringBuilder.append(") T WHERE ROWNUM <= ");
                    stringBuilder.append(paginatorIndex * paginatorSize);
                    if (paginatorIndex == 1) {
                        stringBuilder.append(") WHERE RNUM >= ");
                    } else {
                        stringBuilder.append(") WHERE RNUM > ");
                    }
                    stringBuilder.append((paginatorIndex * paginatorSize) - paginatorSize);
                } else {
                    // Other databases number rows with ROW_NUMBER, which needs an ORDER BY. The
                    // selected order is used first, then the parsed order conditions, and (SELECT
                    // NULL) when neither exists. buildPreSql adds ORDER BY only for Oracle, so on
                    // this path the ordering lives in the window clause.
                    stringBuilder.append("SELECT * FROM (SELECT T.*, ROW_NUMBER() OVER(ORDER BY ");
                    if (orderSelectedOption != null && !orderSelectedOption.isEmpty()) {
                        stringBuilder.append(orderSelectedOption);
                        // orderMode must not be null whenever orderSelectedOption is set, because
                        // it is compared with equals.
                        if (orderMode.equals("za")) {
                            stringBuilder.append(" DESC ");
                        }
                    } else if (sqlOrderConditions != null && !sqlOrderConditions.isEmpty()) {
                        stringBuilder.append(getOrderConditionsString());
                    } else {
                        stringBuilder.append("(SELECT NULL)");
                    }
                    stringBuilder.append(" ) RNUM FROM ( ");
                    stringBuilder.append(sqlStatement);
                    if (paginatorIndex == 1) {
                        stringBuilder.append(") T ) A WHERE RNUM >= ");
                    } else {
                        stringBuilder.append(") T ) A WHERE RNUM > ");
                    }
                    // Same window as on Oracle: page 2 of size 50 gives RNUM > 50 AND RNUM <= 100.
                    stringBuilder.append((paginatorIndex * paginatorSize) - paginatorSize);
                    stringBuilder.append(" AND RNUM <= ");
                    stringBuilder.append(paginatorIndex * paginatorSize);
                }
            } else {
                stringBuilder.append(sqlStatement);
                System.err.println("Componente de pagina\u00ef\u00bf\u00bd\u00ef\u00bf\u00bdo n\u00ef\u00bf\u00bdo encontrado!");
            }
        } else {
            System.err.println("Query nula!");
        }

        // Printing is turned on by the builder's debugMode().
        if (printSql) {
            System.out.println(stringBuilder.toString());
        }

        return stringBuilder.toString();
    }

    /**
     * Drops the request state and empties the collections. Call it only when the instance is
     * finished: afterwards setNamedParameter and the add and set methods throw on the nulled
     * collections, and buildSql only reports a null query.
     */
    public void releaseResources() {
        paginatorIndex = null;
        paginatorSize = null;
        pesquisaValue = null;
        pesquisaFields = null;
        filterSelectedOption = null;
        orderSelectedOption = null;
        orderMode = null;
        selectionPks = null;

        sqlStatement = null;

        if (parameters != null) {
            parameters.clear();
        }
        parameters = null;

        if (sqlFields != null) {
            sqlFields.clear();
        }
        sqlFields = null;

        if (sqlFromStatements != null) {
            sqlFromStatements.clear();
        }
        sqlFromStatements = null;

        if (sqlWhereConditions != null) {
            sqlWhereConditions.clear();
        }
        sqlWhereConditions = null;

        if (sqlOrderConditions != null) {
            sqlOrderConditions.clear();
        }
        sqlOrderConditions = null;
    }

    /**
     * Counts the rows of the statement without paging, filter and search included, by wrapping it
     * in SELECT COUNT(*) and binding every stored parameter. Any failure is printed and yields 0.
     * The session handle, the query and the result set are released in finally.
     */
    public Integer getSqlRowCount() throws Exception {
        Integer rowCount = 0;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // Opens the wrapper's session through JdbcWrapperFolha before the query, as every
            // query path in this class does.
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            // Counting over the statement as derived table T leaves its own WHERE, ORDER and named
            // parameters as they are.
            sql.appendSql("SELECT COUNT(*) AS ROWNUMBER FROM (");
            sql.appendSql(sqlStatement);
            sql.appendSql(") T");
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                sql.setNamedParameter(entry.getKey(), entry.getValue());
            }

            res = sql.executeQuery();

            // COUNT returns one row; this check keeps 0 if none comes back.
            if (res.next()) {
                rowCount = res.getInt("ROWNUMBER");
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }

        return rowCount;
    }

    /**
     * Null names or values are ignored, so this method never binds a parameter to null. A repeated
     * name replaces the earlier value.
     */
    public void setNamedParameter(String parameter, Object value) {
        if (parameter != null && value != null) {
            parameters.put(parameter, value);
        }
    }

    /**
     * Binds a filter that a screen composes ("AND FUN.SITUACAO = 1", "EMAIL IS NULL"): conditions
     * joined by AND, each a column of the given alias (with its dot, or "" for none) compared with
     * a quoted text or a number (=, <>, !=, <, <=, >, >=, [NOT] LIKE, [NOT] IN a list) or
     * IS [NOT] NULL. Only the column names and operators go into the statement; each value becomes
     * a named parameter of this provider (prefix and a number). Any other text is refused.
     */
    public String bindFilter(String filter, String alias, String prefix) {
        StringBuilder sql = new StringBuilder();
        // A null or blank filter comes back unchanged, so the caller can pass the result along
        // without a check.
        if (filter == null || filter.trim().isEmpty()) {
            return filter;
        }
        // Group 1 is an optional leading AND, group 2 is the alias plus the column name, and group
        // 3 is the operator with its value or value list. The alias is quoted so its dot matches
        // only a dot. Matching ignores case for keywords and names alike.
        Matcher condition = Pattern.compile("\\s*(AND\\s+)?(" + Pattern.quote(alias) + "[A-Z_][A-Z0-9_]*)\\s*(IS\\s+(?:NOT\\s+)?NULL"
                + "|(?:NOT\\s+)?IN\\s*\\(\\s*(?:" + FILTER_VALUE + ")(?:\\s*,\\s*(?:" + FILTER_VALUE + "))*\\s*\\)"
                + "|(?:=|<>|!=|<=|>=|<|>|(?:NOT\\s+)?LIKE)\\s*(?:" + FILTER_VALUE + "))\\s*", Pattern.CASE_INSENSITIVE).matcher(filter);
        int count = 0;
        // Each step must match exactly where the last one ended, so no text between conditions is
        // skipped. Every condition after the first must start with AND. The first may also start
        // with AND, and then the output starts with AND.
        for (int pos = 0; pos < filter.length(); pos = condition.end()) {
            if (!condition.region(pos, filter.length()).lookingAt() || (pos > 0 && condition.group(1) == null)) {
                throw new IllegalArgumentException("Filtro inválido: " + filter);
            }
            sql.append(condition.group(1) != null ? " AND " : " ").append(condition.group(2)).append(" ");
            // Pulls each literal out of the operator part and replaces it with a placeholder. With
            // prefix F and alias FUN., "AND FUN.SITUACAO = 1" becomes " AND FUN.SITUACAO = :F0",
            // with F0 bound to BigDecimal 1. With alias "", "NOME IN ('A', 'B''C')" becomes " NOME
            // IN (:F0, :F1)", with A and B'C bound as strings.
            Matcher value = Pattern.compile(FILTER_VALUE).matcher(condition.group(3));
            StringBuffer operation = new StringBuffer();
            while (value.find()) {
                // The counter runs across all conditions of one call but restarts at 0 on the
                // next, so two calls with the same prefix overwrite each other's parameters. The
                // name also goes into appendReplacement, where $ and backslash are special, so the
                // prefix must not contain them.
                String name = prefix + count++;
                String text = value.group();
                // Quoted text loses its outer quotes and has each doubled quote turned back into
                // one; anything else matched the number form and becomes a BigDecimal.
                setNamedParameter(name, text.startsWith("'") ? text.substring(1, text.length() - 1).replace("''", "'") : new BigDecimal(text));
                value.appendReplacement(operation, ":" + name);
            }
            value.appendTail(operation);
            sql.append(operation);
        }
        return sql.toString();
    }

    /**
     * Cleans the query, then either wraps it whole or splits it into pieces and rebuilds it,
     * folding in filter, search and the Oracle order. It wraps when the query contains UNION in
     * upper case or when useAsSubSelect was chosen. Call it before any build or query method.
     */
    public void setSqlStatement(String sql) {
        // Comments are removed first: -- and the rest of its line are dropped, and the line break
        // still ends the match, which would no longer hold once newlines became spaces. Then tabs
        // and line breaks become spaces and runs of whitespace shrink to one, so readSqlStatement
        // sees words separated by single spaces.
        sql = sql.replaceAll("(--.{1,})", "").replaceAll("[\\r\\n\\t]", " ").replaceAll("\\s{2,}", " ");
        if (sql.contains("UNION") || useAsSub) {
            sqlStatement = buildPreSubSql(sql);
        } else {
            // Parsing adds to the piece lists, so anything added earlier through addField or the
            // other add methods stays in front of the parsed pieces.
            readSqlStatement(sql);
            sqlStatement = buildPreSql(sql);
        }
        // Kept without filter, search or order, so the key lookups can read the unfiltered rows.
        originalSql = sql;
    }

    /**
     * Returns a NativeSql holding the paged statement with every stored parameter bound; the
     * caller runs it and releases it.
     */
    public NativeSql getNativeSql(JdbcWrapper jdbc) {
        NativeSql sql = new NativeSql(jdbc);
        sql.appendSql(buildSql());

        if (parameters != null) {
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                sql.setNamedParameter(entry.getKey(), entry.getValue());
            }
        }

        return sql;
    }

    /**
     * Rebuilds the parsed query as SELECT fields FROM sources. It adds one WHERE in which the
     * parsed conditions, the filter and the text search are joined by AND. For Oracle only, it
     * then adds ORDER BY with the parsed order terms ahead of the selected order.
     */
    private String buildPreSql(String sql) {
        StringBuilder sqlStringBuilder = new StringBuilder();

        sqlStringBuilder.append("SELECT ");
        sqlStringBuilder.append(getFieldsString());

        sqlStringBuilder.append(" FROM ");
        sqlStringBuilder.append(getFromStatementsString());

        // A WHERE is opened if any of the three parts has content; each later part adds AND only
        // when an earlier part was written.
        if (!sqlWhereConditions.isEmpty()
                || (filterSelectedOption != null && !filterSelectedOption.isEmpty())
                || (pesquisaValue != null && !pesquisaValue.isEmpty())) {
            sqlStringBuilder.append(" WHERE ");

            if (!sqlWhereConditions.isEmpty()) {
                sqlStringBuilder.append(getWhereConditionsString());
            }

            if (filterSelectedOption != null && !filterSelectedOption.isEmpty()) {
                if (!sqlWhereConditions.isEmpty()) {
                    sqlStringBuilder.append(" AND ");
                }
                sqlStringBuilder.append(filterSelectedOption);
            }

            if (pesquisaValue != null && !pesquisaValue.isEmpty()
                    && (pesquisaFields != null && !pesquisaFields.isJsonNull())) {

                if (!sqlWhereConditions.isEmpty() || (filterSelectedOption != null && !filterSelectedOption.isEmpty())) {
                    sqlStringBuilder.append(" AND ");
                }

                // All search fields sit in one OR group in parentheses. With the value Ana on
                // Oracle, and fields NOME (text) and DTADM (DATE), it reads ( LOWER( CAST (NOME AS
                // VARCHAR(100))) LIKE '%ana%' OR LOWER( TO_CHAR(DTADM, 'DD/MM/YYYY')) LIKE '%ana%'
                // ).
                for (int i = 0; i < pesquisaFields.size(); i++) {
                    JsonObject fieldObj = (JsonObject) pesquisaFields.get(i);

                    String field = null;
                    String type = null;
                    JsonArray synonyms = null;

                    if (fieldObj.get("field") != null && !fieldObj.get("field").isJsonNull()) {
                        field = fieldObj.get("field").getAsString();
                    }

                    if (fieldObj.get("type") != null && !fieldObj.get("type").isJsonNull()) {
                        type = fieldObj.get("type").getAsString();
                    }

                    if (fieldObj.get("synonymMap") != null && !fieldObj.get("synonymMap").isJsonNull()) {
                        synonyms = fieldObj.get("synonymMap").getAsJsonArray();
                    }

                    // The first field opens the group; every later one joins it with OR.
                    if (i == 0) {
                        sqlStringBuilder.append(" ( LOWER(");
                    } else if (i != 0) {
                        sqlStringBuilder.append(" OR LOWER(");
                    }

                    // Quotes in the search text are doubled so the text stays within the
                    // single-quoted LIKE literal; this local copy hides the field of the same
                    // name.
                    String pesquisaValue = this.pesquisaValue.replaceAll("[']", "''");

                    // Every field entry needs a type, since it is compared with equals. DATE
                    // fields are searched as dd/mm/yyyy text, through TO_CHAR on Oracle and
                    // CONVERT style 103 otherwise. Other fields are cast to VARCHAR(100), or to
                    // VARCHAR(4000) after moreSizeSearch.
                    if (type.equals("DATE")) {
                        if (isOracle) {
                            sqlStringBuilder.append(" TO_CHAR(");
                            sqlStringBuilder.append(field);
                            sqlStringBuilder.append(", 'DD/MM/YYYY'))");
                        } else {
                            sqlStringBuilder.append(" CONVERT(VARCHAR(10),");
                            sqlStringBuilder.append(field);
                            sqlStringBuilder.append(", 103))");
                        }

                    } else {
                        sqlStringBuilder.append(" CAST (");
                        sqlStringBuilder.append(field);
                        if (largerSizeForSearch) {
                            sqlStringBuilder.append(" AS VARCHAR(4000))) ");
                        } else {
                            sqlStringBuilder.append(" AS VARCHAR(100))) ");
                        }

                    }

                    sqlStringBuilder.append(" LIKE '%");
                    sqlStringBuilder.append(pesquisaValue.toLowerCase());
                    sqlStringBuilder.append("%'");

                    // Each synonymMap entry has an original and a synonym. The synonym is a string
                    // or an array, flattened by dropping brackets and double quotes and then split
                    // on commas. Each synonym that contains the search text adds OR field LIKE
                    // '%original%' to the group, without LOWER.
                    if (synonyms != null) {
                        Iterator<JsonElement> iterator = synonyms.iterator();
                        while (iterator.hasNext()) {
                            JsonObject synonymObj = (JsonObject) iterator.next();
                            String synonymField = synonymObj.get("original").getAsString();

                            JsonElement jsonElement = synonymObj.get("synonym");
                            String synonymString = null;
                            if (jsonElement.isJsonArray()) {
                                synonymString = jsonElement.getAsJsonArray().toString();
                            } else {
                                synonymString = jsonElement.getAsString();
                            }
                            if (synonymString != null) {
                                synonymString = synonymString.replace("[", "");
                                synonymString = synonymString.replace("]", "");
                                synonymString = synonymString.replace("\"", "");
                                String[] synonymsArray = synonymString.split(",");

                                for (int j = 0; j < synonymsArray.length; j++) {
                                    // Compared ignoring case. For example, with original 1,
                                    // synonyms Ativo and Ativa, and the search text ativ, both
                                    // synonyms match and two OR terms with LIKE '%1%' are added.
                                    if (synonymsArray[j].toLowerCase().contains(pesquisaValue.toLowerCase())) {
                                        sqlStringBuilder.append(" OR ");
                                        if (type.equals("DATE")) {
                                            if (isOracle) {
                                                sqlStringBuilder.append(" TO_CHAR(");
                                                sqlStringBuilder.append(field);
                                                sqlStringBuilder.append(", 'DD/MM/YYYY')");
                                            } else {
                                                sqlStringBuilder.append(" CONVERT(VARCHAR(10),");
                                                sqlStringBuilder.append(field);
                                                sqlStringBuilder.append(", 103)");
                                            }

                                        } else {
                                            sqlStringBuilder.append(" CAST (");
                                            sqlStringBuilder.append(field);
                                            if(largerSizeForSearch) {
                                                sqlStringBuilder.append(" AS VARCHAR(4000)) ");
                                            } else {
                                                sqlStringBuilder.append(" AS VARCHAR(100)) ");
                                            }
                                        }

                                        sqlStringBuilder.append(" LIKE '%");
                                        sqlStringBuilder.append(synonymField);
                                        sqlStringBuilder.append("%'");
                                    }
                                }
                            }
                        }
                    }
                    // Closes the OR group after the last field.
                    if (i == pesquisaFields.size() - 1) {
                        sqlStringBuilder.append(" ) ");
                    }
                }
            }
        }

        // Only Oracle gets ORDER BY here; on the other path the ordering lives in the ROW_NUMBER
        // window built by buildSql.
        if (isOracle) {
            if (!sqlOrderConditions.isEmpty() || (orderSelectedOption != null && !orderSelectedOption.isEmpty())) {
                sqlStringBuilder.append(" ORDER BY ");

                if (!sqlOrderConditions.isEmpty()) {
                    sqlStringBuilder.append(getOrderConditionsString());
                }

                if (orderSelectedOption != null && !orderSelectedOption.isEmpty()) {
                    if (!sqlOrderConditions.isEmpty()) {
                        sqlStringBuilder.append(", ");
                    }
                    sqlStringBuilder.append(orderSelectedOption);
                    if (orderMode.equals("za")) {
                        sqlStringBuilder.append(" DESC ");
                    }
                }
            }
        }


        return sqlStringBuilder.toString();
    }

    /**
     * Wraps the whole query as derived table T3 and adds a constant column CAMPOORDENACAOSQL with
     * the value 1 to every row. Filter and search are then resolved against the output columns of
     * the query. Parsed WHERE conditions play no part here, but order terms added by the caller
     * still do on Oracle.
     */
    private String buildPreSubSql(String sql) {
        StringBuilder sqlStringBuilder = new StringBuilder();

        sqlStringBuilder.append("SELECT T3.*, 1 AS CAMPOORDENACAOSQL FROM (");
        sqlStringBuilder.append(sql);
        sqlStringBuilder.append(") T3");

        // WHERE is written only when the filter is set, or when search text and search fields are
        // both present.
        if ((filterSelectedOption != null && !filterSelectedOption.isEmpty())
                || ((pesquisaValue != null && !pesquisaValue.isEmpty()) && (pesquisaFields != null && !pesquisaFields.isJsonNull()))) {
            sqlStringBuilder.append(" WHERE ");

            if (filterSelectedOption != null && !filterSelectedOption.isEmpty()) {
                sqlStringBuilder.append(filterSelectedOption);
            }

            if (pesquisaValue != null && !pesquisaValue.isEmpty()
                    && (pesquisaFields != null && !pesquisaFields.isJsonNull())) {

                if (filterSelectedOption != null && !filterSelectedOption.isEmpty()) {
                    sqlStringBuilder.append(" AND ");
                }

                //concatena a string de pesquisa
                for (int i = 0; i < pesquisaFields.size(); i++) {

                    JsonObject fieldObj = (JsonObject) pesquisaFields.get(i);

                    String field = null;
                    String type = null;
                    JsonArray synonyms = null;

                    if (fieldObj.get("field") != null && !fieldObj.get("field").isJsonNull()) {
                        field = fieldObj.get("field").getAsString();
                    }

                    if (fieldObj.get("type") != null && !fieldObj.get("type").isJsonNull()) {
                        type = fieldObj.get("type").getAsString();
                    }

                    if (fieldObj.get("synonymMap") != null && !fieldObj.get("synonymMap").isJsonNull()) {
                        synonyms = fieldObj.get("synonymMap").getAsJsonArray();
                    }


                    if (i == 0) {
                        sqlStringBuilder.append(" ( LOWER(");
                    } else if (i != 0) {
                        sqlStringBuilder.append(" OR LOWER(");
                    }

                    // Same quote doubling and field handling as in buildPreSql.
                    String pesquisaValue = this.pesquisaValue.replaceAll("[']", "''");

                    if (type.equals("DATE")) {
                        if (isOracle) {
                            sqlStringBuilder.append(" TO_CHAR(");
                            sqlStringBuilder.append(field);
                            sqlStringBuilder.append(", 'DD/MM/YYYY'))");
                        } else {
                            sqlStringBuilder.append(" CONVERT(VARCHAR(10),");
                            sqlStringBuilder.append(field);
                            sqlStringBuilder.append(", 103))");
                        }

                    } else {
                        sqlStringBuilder.append(" CAST (");
                        sqlStringBuilder.append(field);
                        if(largerSizeForSearch) {
                            sqlStringBuilder.append(" AS VARCHAR(4000))) ");
                        } else {
                            sqlStringBuilder.append(" AS VARCHAR(100))) ");
                        }
                    }

                    sqlStringBuilder.append(" LIKE '%");
                    sqlStringBuilder.append(pesquisaValue.toLowerCase());
                    sqlStringBuilder.append("%'");

                    // Same synonym expansion as in buildPreSql.
                    if (synonyms != null) {
                        Iterator<JsonElement> iterator = synonyms.iterator();
                        while (iterator.hasNext()) {
                            JsonObject synonymObj = (JsonObject) iterator.next();
                            String synonymField = synonymObj.get("original").getAsString();
                            JsonElement jsonElement = synonymObj.get("synonym");
                            String synonymString = null;
                            if (jsonElement.isJsonArray()) {
                                synonymString = jsonElement.getAsJsonArray().toString();
                            } else {
                                synonymString = jsonElement.getAsString();
                            }
                            
                            if (synonymString != null) {
                                synonymString = synonymString.replace("[", "");
                                synonymString = synonymString.replace("]", "");
                                synonymString = synonymString.replace("\"", "");
                                String[] synonymsArray = synonymString.split(",");

                                for (int j = 0; j < synonymsArray.length; j++) {
                                    if (synonymsArray[j].toLowerCase().contains(pesquisaValue.toLowerCase())) {
                                        sqlStringBuilder.append(" OR ");
                                        if (type.equals("DATE")) {
                                            if (isOracle) {
                                                sqlStringBuilder.append(" TO_CHAR(");
                                                sqlStringBuilder.append(field);
                                                sqlStringBuilder.append(", 'DD/MM/YYYY')");
                                            } else {
                                                sqlStringBuilder.append(" CONVERT(VARCHAR(10),");
                                                sqlStringBuilder.append(field);
                                                sqlStringBuilder.append(", 103)");
                                            }

                                        } else {
                                            sqlStringBuilder.append(" CAST (");
                                            sqlStringBuilder.append(field);
                                            if(largerSizeForSearch) {
                                                sqlStringBuilder.append(" AS VARCHAR(4000)) ");
                                            } else {
                                                sqlStringBuilder.append(" AS VARCHAR(100)) ");
                                            }
                                        }

                                        sqlStringBuilder.append(" LIKE '%");
                                        sqlStringBuilder.append(synonymField);
                                        sqlStringBuilder.append("%'");
                                    }
                                }
                            }
                        }
                    }
                    if (i == pesquisaFields.size() - 1) {
                        sqlStringBuilder.append(" ) ");
                    }
                }
            }
        }
        // As in buildPreSql, only Oracle gets an ORDER BY inside the statement.
        if (isOracle) {
            if (!sqlOrderConditions.isEmpty() || (orderSelectedOption != null && !orderSelectedOption.isEmpty())) {
                sqlStringBuilder.append(" ORDER BY ");

                if (!sqlOrderConditions.isEmpty()) {
                    sqlStringBuilder.append(getOrderConditionsString());
                }

                if (orderSelectedOption != null && !orderSelectedOption.isEmpty()) {
                    if (!sqlOrderConditions.isEmpty()) {
                        sqlStringBuilder.append(", ");
                    }
                    sqlStringBuilder.append(orderSelectedOption);
                    if (orderMode.equals("za")) {
                        sqlStringBuilder.append(" DESC ");
                    }
                }
            }
        }

        return sqlStringBuilder.toString();
    }

    /**
     * Walks the query one character at a time and tracks parenthesis depth, so keywords inside
     * subqueries or function calls are ignored. At each space at depth 0 it checks the word just
     * ended. SELECT, FROM, WHERE and ORDER BY, recognized in upper case only, close the text
     * gathered since the previous keyword. For example, "SELECT A, B FROM T WHERE X = 1" yields
     * field " A, B ", source " T " and condition " X = 1".
     */
    private void readSqlStatement(String sql) {
        StringBuilder wordBuilder = new StringBuilder();
        StringBuilder stringBuilder = new StringBuilder();

        String statement = "";
        String palavra = "";

        int parenteses = 0;

        boolean endOfString = false;
        boolean select = false;
        boolean from = false;
        boolean where = false;
        boolean orderBy = false;

        for (int i = 0; i < sql.length(); i++) {
            // The last character takes the word-ending branch so the last piece is stored; it is
            // appended only when the depth there is 0.
            if (i == sql.length() - 1) {
                endOfString = true;
            }

            char charAt = sql.charAt(i);

            if (charAt == '(') {
                parenteses += 1;
            }

            if (charAt == ')') {
                parenteses -= 1;
            }

            // Characters go into both the current word and the current piece; a space, or the last
            // character, ends the word.
            if (charAt != ' ' && !endOfString) {
                wordBuilder.append(charAt);
                stringBuilder.append(charAt);
            } else {
                if (parenteses == 0) {
                    palavra = wordBuilder.toString();

                    // On SELECT the piece starts over, so nothing before SELECT is kept.
                    if (palavra.equals("SELECT")) {
                        select = true;
                        stringBuilder = new StringBuilder();
                    } else if (palavra.equals("FROM")) {
                        // The piece ends with the keyword itself, so its last 4 characters are
                        // cut: " A, B FROM" becomes " A, B ".
                        statement = stringBuilder.replace(stringBuilder.length() - 4, stringBuilder.length(), "").toString();
                        if (select) {
                            addField(statement);
                            select = false;
                        }
                        from = true;
                        stringBuilder = new StringBuilder();
                    } else if (palavra.equals("WHERE")) {
                        // Cuts WHERE off the piece; a WHERE met while FROM is open closes the list
                        // of sources.
                        statement = stringBuilder.replace(stringBuilder.length() - 5, stringBuilder.length(), "").toString();
                        if (from) {
                            addFromStatement(statement);
                            from = false;
                        }
                        where = true;
                        stringBuilder = new StringBuilder();
                    } else if (palavra.equals("ORDER BY")) {
                        // ORDER BY arrives as one word because the space after ORDER is kept in
                        // the word buffer. Its 8 characters are cut from the piece, which goes to
                        // the sources or the conditions, whichever was open.
                        statement = stringBuilder.replace(stringBuilder.length() - 8, stringBuilder.length(), "").toString();
                        if (from) {
                            addFromStatement(statement);
                            from = false;
                        } else if (where) {
                            addWhereCondition(statement);
                            where = false;
                        }
                        orderBy = true;
                        stringBuilder = new StringBuilder();
                    } else if (endOfString) {
                        // At the end the last character is added, and the open piece becomes a
                        // source, a condition or an order term.
                        stringBuilder.append(charAt);
                        statement = stringBuilder.toString();
                        if (from) {
                            addFromStatement(statement);
                            from = false;
                        } else if (where) {
                            addWhereCondition(statement);
                            where = false;
                        } else if (orderBy) {
                            addOrderCondition(statement);
                            orderBy = false;
                        }
                    }
                }

                // After ORDER the word is kept and the space is appended, so the next word builds
                // ORDER BY; any other word starts afresh.
                if (!palavra.equals("ORDER")) {
                    wordBuilder = new StringBuilder();
                } else {
                    wordBuilder.append(charAt);
                }

                // The separating space stays in the piece so multiword pieces keep their spacing;
                // the last character was already handled above.
                if (!endOfString) {
                    stringBuilder.append(charAt);
                }
            }
        }
    }

    /**
     * Reads key columns, and optionally more, in up to four queries and returns them as JSON.
     * pkResults comes from the filtered statement, mapResult from the unfiltered query when
     * isMapBuilder is set, criteriaResult when a criteria is set, and propertiesResult when
     * properties are set. It returns null when there is no key list or no statement. On a failure
     * it prints the trace and returns the keys gathered so far.
     */
    public JsonObject getResultFromPks() throws Exception {
        if ((sqlStatement == null && !isMapBuilder)
                || (originalSql == null && isMapBuilder)
                || selectionPks == null) {
            return null;
        }

        JsonObject pkResults = new JsonObject();

        JsonArray pkMap = new JsonArray();
        JsonObject obj = null;

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql(selectionPks);
            sql.appendSql(" FROM (");
            sql.appendSql(sqlStatement);
            // Keys are read from the filtered and searched statement without paging, so they cover
            // every listed row, not only the current page.
            sql.appendSql(") T4");
            for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                sql.setNamedParameter(entry.getKey(), entry.getValue());
            }

            res = sql.executeQuery();
            // Each row becomes an object with one string property per key column, named exactly as
            // in selectionPks; with ID,SEQ a row reads {"ID":"7","SEQ":"1"}.
            String[] pksArray = selectionPks.split(",");
            while (res.next()) {
                obj = new JsonObject();
                for (int i = 0; i < pksArray.length; i++) {
                    obj.addProperty(pksArray[i], res.getString(pksArray[i]));
                }
                pkMap.add(obj);
            }
            res.close();

            pkResults.add("pkResults", pkMap);

            // Runs the same key query over the cleaned original query, without filter or search,
            // so every key the query can return is included.
            if (isMapBuilder) {
                pkMap = new JsonArray();
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT ");
                sql.appendSql(selectionPks);
                sql.appendSql(" FROM (");
                sql.appendSql(originalSql);
                sql.appendSql(") T5");

                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    sql.setNamedParameter(entry.getKey(), entry.getValue());
                }

                res = sql.executeQuery();

                while (res.next()) {
                    obj = new JsonObject();
                    for (int i = 0; i < pksArray.length; i++) {
                        obj.addProperty(pksArray[i], res.getString(pksArray[i]));
                    }
                    pkMap.add(obj);
                }
                res.close();
                pkResults.add("mapResult", pkMap);

            }

            // Asks whether any selected row meets the criteria; selectedPks must be set whenever
            // criteria is. With keys ID,SEQ and two selected rows, the tail reads AND ((ID =
            // :PKSEL_0_ AND SEQ = :PKSEL_1_) OR (ID = :PKSEL_2_ AND SEQ = :PKSEL_3_)). Key values
            // are bound as strings and numbered across all rows. Only the existence of a matching
            // row is reported.
            if (criteria != null && !criteria.isEmpty()) {
                pkMap = new JsonArray();
                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT 1 FROM (");
                sql.appendSql(originalSql);
                sql.appendSql(") T6 WHERE (");
                sql.appendSql(criteria);
                sql.appendSql(") AND (");
                Iterator<JsonElement> iterator = selectedPks.iterator();
                boolean first = true;
                int pkParam = 0;
                while (iterator.hasNext()) {
                    obj = iterator.next().getAsJsonObject();
                    if (first) {
                        first = false;
                        sql.appendSql("(");
                    } else {
                        sql.appendSql(" OR (");
                    }
                    for (int i = 0; i < pksArray.length; i++) {
                        if (i > 0) {
                            sql.appendSql(" AND ");
                        }
                        sql.appendSql(pksArray[i]);
                        sql.appendSql(" = :PKSEL_" + pkParam + "_");
                        sql.setNamedParameter("PKSEL_" + pkParam + "_", obj.get(pksArray[i]).getAsString());
                        pkParam++;
                    }
                    sql.appendSql(")");
                }
                sql.appendSql(")");
                // Stored parameters are bound here as well, so named parameters written in the
                // original query resolve.
                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    sql.setNamedParameter(entry.getKey(), entry.getValue());
                }
                res = sql.executeQuery();
                boolean hasValue = false;
                if (res.next()) {
                    hasValue = true;
                }
                pkResults.addProperty("criteriaResult", hasValue);
            }

            // Fetches the listed properties plus the key columns from the original query for the
            // selected rows, using the same PKSEL numbering as the criteria check.
            if (selectionProperties != null && !selectionProperties.isEmpty()) {
                pkMap = new JsonArray();
                String[] propertiesArray = selectionProperties.split(",");

                sql = new NativeSql(jdbc);

                sql.appendSql("SELECT ");
                for (int i = 0; i < propertiesArray.length; i++) {
                    if (i > 0) {
                        sql.appendSql(",");
                    }
                    sql.appendSql(propertiesArray[i]);
                }

                for (int i = 0; i < pksArray.length; i++) {
                    sql.appendSql(",");
                    sql.appendSql(pksArray[i]);
                }
                sql.appendSql(" FROM ( ");
                sql.appendSql(originalSql);
                sql.appendSql(") A1");
                Iterator<JsonElement> iterator = selectedPks.iterator();
                boolean first = true;
                int pkParam = 0;
                while (iterator.hasNext()) {
                    obj = iterator.next().getAsJsonObject();
                    if (first) {
                        first = false;
                        sql.appendSql(" WHERE ((");
                    } else {
                        sql.appendSql(" OR (");
                    }

                    for (int i = 0; i < pksArray.length; i++) {
                        if (i > 0) {
                            sql.appendSql(" AND ");
                        }
                        sql.appendSql(pksArray[i]);
                        sql.appendSql(" = :PKSEL_" + pkParam + "_");
                        sql.setNamedParameter("PKSEL_" + pkParam + "_", obj.get(pksArray[i]).getAsString());
                        pkParam++;
                    }
                    sql.appendSql(")");
                }
                // With no selected rows no WHERE is written and every row comes back; the closing
                // parenthesis is added only when the WHERE was opened.
                if (!first) {
                    sql.appendSql(")");
                }

                for (Map.Entry<String, Object> entry : parameters.entrySet()) {
                    sql.setNamedParameter(entry.getKey(), entry.getValue());
                }
                res = sql.executeQuery();

                // Each row becomes an object holding the properties first and then the keys, all
                // as strings.
                while (res.next()) {
                    obj = new JsonObject();
                    for (int i = 0; i < propertiesArray.length; i++) {
                        obj.addProperty(propertiesArray[i], res.getString(propertiesArray[i]));
                    }
                    for (int i = 0; i < pksArray.length; i++) {
                        obj.addProperty(pksArray[i], res.getString(pksArray[i]));
                    }
                    pkMap.add(obj);
                }

                pkResults.add("propertiesResult", pkMap);
            }

        } catch (Exception e) {
            // Failures are printed and the partial object is returned rather than thrown; the
            // finally block still closes the session.
            e.printStackTrace();
            return pkResults;
        } finally {
            JapeSession.close(hnd);
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            if (res != null) {
                res.close();
                res = null;
            }
        }

        return pkResults;
    }

    /**
     * Appends one select item; getFieldsString joins the list in insertion order.
     */
    public void addField(String field) {
        sqlFields.add(field);
    }

    /**
     * Adds to the list and keeps earlier entries, like every set method for these lists.
     */
    public void setField(String field) {
        setFields(new String[]{field});
    }

    public void setFields(String[] fields) {
        for (String field : fields) {
            sqlFields.add(field);
        }
    }

    /**
     * Joins the select items with commas and adds no spaces; an empty list yields an empty string.
     */
    public String getFieldsString() {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < sqlFields.size(); i++) {
            stringBuilder.append(sqlFields.get(i));
            if (i != sqlFields.size() - 1) {
                stringBuilder.append(",");
            }
        }

        return stringBuilder.toString();
    }

    /**
     * Returns the live list, so changes made through it show up in the next build.
     */
    public ArrayList<String> getFields() {
        return sqlFields;
    }

    public void addFromStatement(String fromStatement) {
        sqlFromStatements.add(fromStatement);
    }

    public void setFromStatement(String fromStatement) {
        setFromStatements(new String[]{fromStatement});
    }

    public void setFromStatements(String[] fromStatements) {
        for (String fromStatement : fromStatements) {
            sqlFromStatements.add(fromStatement);
        }
    }

    /**
     * Joins sources with commas, so several entries form a comma join.
     */
    public String getFromStatementsString() {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < sqlFromStatements.size(); i++) {
            stringBuilder.append(sqlFromStatements.get(i));
            if (i != sqlFromStatements.size() - 1) {
                stringBuilder.append(",");
            }
        }

        return stringBuilder.toString();
    }

    public ArrayList<String> getFromStatements() {
        return sqlFromStatements;
    }

    public void addWhereCondition(String condition) {
        sqlWhereConditions.add(condition);
    }

    public void setWhereCondition(String condition) {
        setWhereConditions(new String[]{condition});
    }

    public void setWhereConditions(String[] conditions) {
        for (String condition : conditions) {
            sqlWhereConditions.add(condition);
        }
    }

    /**
     * Joins conditions with AND and adds no parentheses around each entry.
     */
    public String getWhereConditionsString() {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < sqlWhereConditions.size(); i++) {
            stringBuilder.append(sqlWhereConditions.get(i));
            if (i != sqlWhereConditions.size() - 1) {
                stringBuilder.append(" AND ");
            }
        }

        return stringBuilder.toString();
    }

    public ArrayList<String> getWhereConditions() {
        return sqlWhereConditions;
    }

    public void addOrderCondition(String condition) {
        sqlOrderConditions.add(condition);
    }

    public void setOrderCondition(String condition) {
        setOrderConditions(new String[]{condition});
    }

    public void setOrderConditions(String[] conditions) {
        for (String condition : conditions) {
            sqlOrderConditions.add(condition);
        }
    }

    /**
     * Joins order terms with commas; buildSql also uses this string as the ROW_NUMBER ordering
     * when no order is selected.
     */
    public String getOrderConditionsString() {
        StringBuilder stringBuilder = new StringBuilder();

        for (int i = 0; i < sqlOrderConditions.size(); i++) {
            stringBuilder.append(sqlOrderConditions.get(i));
            if (i != sqlOrderConditions.size() - 1) {
                stringBuilder.append(",");
            }
        }

        return stringBuilder.toString();
    }

    public ArrayList<String> getOrderConditions() {
        return sqlOrderConditions;
    }

    public String getSelectionPks() {
        return selectionPks;
    }

    /**
     * Changes the key list after construction; getResultFromPks reads it when it runs.
     */
    public void setSelectionPks(String selectionPks) {
        this.selectionPks = selectionPks;
    }

    /**
     * Collects options through chained setters, either one by one or from a request JSON through
     * setJsonInfo. build() copies them into a new provider, so one builder can make several
     * providers.
     */
    public static class FolhaSqlProviderBuilder {
        private Integer paginatorIndex;
        private Integer paginatorSize;
        private String pesquisaValue;
        private JsonArray pesquisaFields;
        private String filterSelectedOption;
        private String orderSelectedOption;
        private String orderMode;
        private String selectionPks;
        private String criteria;
        private String selectionProperties;
        private JsonArray selectedPks;
        private boolean isMapBuilder = false;

        private boolean printSql = false;
        private boolean useAsSub = false;
        private boolean isOracle = true;
        private boolean largerSizeForSearch = false;

        /**
         * Each call creates a new provider and, through isOracle(), queries the database once.
         */
        public FolhaSqlProvider build() {
            return new FolhaSqlProvider(this);
        }

        public Integer getPaginatorIndex() {
            return paginatorIndex;
        }

        public Integer getPaginatorSize() {
            return paginatorSize;
        }

        public String getPesquisaValue() {
            return pesquisaValue;
        }

        public JsonArray getPesquisaFields() {
            return pesquisaFields;
        }

        public String getFilterSelectedOption() {
            return filterSelectedOption;
        }

        public String getOrderSelectedOption() {
            return orderSelectedOption;
        }

        public String getOrderMode() {
            return orderMode;
        }

        public boolean getPrintSql() {
            return printSql;
        }

        public boolean isSubSelect() {
            return useAsSub;
        }
        
        public boolean isLargerSizeForSearch () {
            return largerSizeForSearch;
        }

        public boolean isMapBuilder() {
            return isMapBuilder;
        }

        /**
         * Opens a session, gets the wrapper and reports whether its database is Oracle. On a
         * failure it prints the trace and returns true. The wrapper's session and the JapeSession
         * are both closed in finally.
         */
        public boolean isOracle() {
            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            boolean result = true;

            try {
                hnd = JapeSession.open();

                EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                jdbc = dwfFacade.getJdbcWrapper();
                JdbcWrapperFolha.openSession(jdbc);
                result = jdbc.isOracle();
            } catch (Exception e) {
                e.printStackTrace();
                return result;
            } finally {
                if (jdbc != null) {
                    jdbc.closeSession();
                }
                JapeSession.close(hnd);
            }

            return result;
        }

        public String getSelectionPks() {
            return selectionPks;
        }

        public String getSelectionCriteria() {
            return criteria;
        }

        public JsonArray getSelectedPks() {
            return selectedPks;
        }

        public String getSelectionProperties() {
            return selectionProperties;
        }

        public FolhaSqlProviderBuilder setSelectedPks(JsonArray selectedPks) {
            this.selectedPks = selectedPks;
            return this;
        }

        public FolhaSqlProviderBuilder setSelectionProperties(String selectionProperties) {
            this.selectionProperties = selectionProperties;
            return this;
        }

        public FolhaSqlProviderBuilder setSelectionPks(String selectionPks) {
            this.selectionPks = selectionPks;
            return this;
        }

        public FolhaSqlProviderBuilder setSelectionCriteria(String criteria) {
            this.criteria = criteria;
            return this;
        }

        public FolhaSqlProviderBuilder setPaginatorIndex(Integer paginatorIndex) {
            this.paginatorIndex = paginatorIndex;
            return this;
        }

        public FolhaSqlProviderBuilder setPaginatorSize(Integer paginatorSize) {
            this.paginatorSize = paginatorSize;
            return this;
        }

        public FolhaSqlProviderBuilder setPesquisaValue(String pesquisaValue) {
            this.pesquisaValue = pesquisaValue;
            return this;
        }

        public FolhaSqlProviderBuilder setPesquisaFields(JsonArray pesquisaFields) {
            this.pesquisaFields = pesquisaFields;
            return this;
        }

        public FolhaSqlProviderBuilder setFilterSelectedOption(String filterSelectedOption) {
            this.filterSelectedOption = filterSelectedOption;
            return this;
        }

        public FolhaSqlProviderBuilder setOrderSelectedOption(String orderSelectedOption) {
            this.orderSelectedOption = orderSelectedOption;
            return this;
        }

        public FolhaSqlProviderBuilder setOrderMode(String orderMode) {
            this.orderMode = orderMode;
            return this;
        }

        /**
         * Makes buildSql print every statement it builds to standard output.
         */
        public FolhaSqlProviderBuilder debugMode() {
            this.printSql = true;
            return this;
        }

        /**
         * Widens the search cast to VARCHAR(4000).
         */
        public FolhaSqlProviderBuilder moreSizeSearch() {
            this.largerSizeForSearch = true;

            return this;
        }
        
        /**
         * Makes setSqlStatement wrap the query as a derived table instead of parsing it.
         */
        public FolhaSqlProviderBuilder useAsSubSelect() {
            this.useAsSub = true;

            return this;
        }
        
        /**
         * With true, getResultFromPks also returns the keys of the unfiltered query.
         */
        public FolhaSqlProviderBuilder useAsMapBuilder(boolean isMap) {
            this.isMapBuilder = isMap;

            return this;
        }

        public FolhaSqlProviderBuilder setOracle(boolean isOracle) {
            this.isOracle = isOracle;

            return this;
        }

        //constroi pelo json de parametros
        public FolhaSqlProviderBuilder setJsonInfo(JsonObject jsonInfo) {
            // Only keys that are present and not JSON null are applied, so values already set on
            // the builder stay when the JSON lacks them. The filter may be a string or an array
            // and goes through processFilter; mapBuilder must be a JSON boolean.
            if (jsonInfo != null && !jsonInfo.isJsonNull()) {

                if (jsonInfo.get("filterSelectedOption") != null && !jsonInfo.get("filterSelectedOption").isJsonNull()) {
                    setFilterSelectedOption(processFilter(jsonInfo.get("filterSelectedOption")));
                }

                if (jsonInfo.get("orderSelectedOption") != null && !jsonInfo.get("orderSelectedOption").isJsonNull()) {
                    setOrderSelectedOption(JsonUtils.getString(jsonInfo, "orderSelectedOption"));
                }

                if (jsonInfo.get("paginatorIndex") != null && !jsonInfo.get("paginatorIndex").isJsonNull()) {
                    setPaginatorIndex(JsonUtils.getInt(jsonInfo, "paginatorIndex"));
                }

                if (jsonInfo.get("paginatorSize") != null && !jsonInfo.get("paginatorSize").isJsonNull()) {
                    setPaginatorSize(JsonUtils.getInt(jsonInfo, "paginatorSize"));
                }

                if (jsonInfo.get("pesquisaValue") != null && !jsonInfo.get("pesquisaValue").isJsonNull()) {
                    setPesquisaValue(JsonUtils.getString(jsonInfo, "pesquisaValue"));
                }

                if (jsonInfo.get("orderMode") != null && !jsonInfo.get("orderMode").isJsonNull()) {
                    setOrderMode(JsonUtils.getString(jsonInfo, "orderMode"));
                }

                if (jsonInfo.get("pesquisaFields") != null && !jsonInfo.get("pesquisaFields").isJsonNull()) {
                    setPesquisaFields(jsonInfo.getAsJsonArray("pesquisaFields"));
                }

                if (jsonInfo.get("selectionPks") != null && !jsonInfo.get("selectionPks").isJsonNull()) {
                    setSelectionPks(JsonUtils.getString(jsonInfo, "selectionPks"));
                }

                if (jsonInfo.get("mapBuilder") != null && !jsonInfo.get("mapBuilder").isJsonNull()) {
                    useAsMapBuilder(jsonInfo.get("mapBuilder").getAsBoolean());
                }
                if (jsonInfo.get("criteria") != null && !jsonInfo.get("criteria").isJsonNull()) {
                    setSelectionCriteria(JsonUtils.getString(jsonInfo, "criteria"));
                }
                if (jsonInfo.get("selectedPks") != null && !jsonInfo.get("selectedPks").isJsonNull()) {
                    setSelectedPks(jsonInfo.getAsJsonArray("selectedPks"));
                }
                if (jsonInfo.get("selectionProperties") != null && !jsonInfo.get("selectionProperties").isJsonNull()) {
                    setSelectionProperties(JsonUtils.getString(jsonInfo, "selectionProperties"));
                }
            }
            return this;
        }
    }

    /**
     * Turns the filter into one condition string. An array becomes its elements, each in
     * parentheses, joined by OR: ["A = 1","B = 2"] gives (A = 1) OR (B = 2). Any other element is
     * taken as its string. An empty array gives an empty string, which buildPreSql treats as no
     * filter.
     */
    private static String processFilter(JsonElement filter) {
        StringBuffer buff = new StringBuffer();

        if (filter.isJsonArray()) {
            Iterator<JsonElement> ite = filter.getAsJsonArray().iterator();
            boolean first = true;
            while (ite.hasNext()) {
                if (!first) {
                    buff.append(" OR ");
                } else {
                    first = false;
                }
                buff.append("(");
                buff.append(ite.next().getAsString());
                buff.append(")");
            }
        } else {
            buff.append(filter.getAsString());
        }

        return buff.toString();
    }
}

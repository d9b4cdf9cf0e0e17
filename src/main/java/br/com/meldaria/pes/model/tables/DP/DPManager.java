/*
 * Serves a timeline kept in TFPDPT. Request rows from TFPREQ are joined with employee and company
 * data, each is given a matching TFPDPT row when it lacks one, and the results are returned as
 * JSON; rows of TIPO 'A' and 'S' are read directly from TFPDPT. getTimeline opens the session and
 * connection, picks a branch from the first letter of filterSelectedOption, writes the searchable
 * fields into the same JsonObject, and builds from it the FolhaSqlProvider that the branch query
 * then fills in. ItemBuilder either validates and inserts an item through addToTimeline, or finds
 * or creates the request row through getItemId and generateNewID. Both paths key on the
 * "key:value|" PKS text written by appendPk, which splitPKS and the LIKE patterns of
 * TimelineCleaner read back when deleting rows and their comments.
 */
package br.com.meldaria.pes.model.tables.DP;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.domain.AvisoTimeline;
import br.com.meldaria.pes.model.folha.domain.Requisicao;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * DPManager holds no fields of its own. Each method either opens its own session and connection or
 * works on the JdbcWrapper it is given, so instances carry no state between calls.
 */
public class DPManager {
    /**
     * Returns a fresh builder and writes nothing. A row is inserted only by build() on that
     * builder; generateItem() only looks up or creates a request row.
     */
    public ItemBuilder addToTimeline() {
        return new ItemBuilder();
    }

    /**
     * The insert runs on a new thread with its own JapeSession and JDBC session, and join() makes
     * the caller wait for it. Exceptions inside run() are printed and not rethrown, so the caller
     * gets no signal that the insert failed.
     */
    public void addToTimeline(final TimelineItem item) {
        // Insere o item em uma thread propria, com sessao e conexao proprias,
        // e aguarda o termino.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                JapeSession.SessionHandle hnd = null;
                JdbcWrapper jdbc = null;
                NativeSql sql = null;

                try {
                    hnd = JapeSession.open();
                    EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
                    jdbc = dwfFacade.getJdbcWrapper();
                    jdbc.openSession();

                    sql = new NativeSql(jdbc);

                    sql.appendSql("INSERT INTO TFPDPT (ID, TITULO, DESCRICAO, TIPO, PKS, CODUSU, DHCRIACAO)");
                    sql.appendSql(" VALUES ");
                    sql.appendSql("(:ID, :TITULO, :DESCRICAO, :TIPO, :PKS, :CODUSU, :DHCRIACAO)");

                    // The new ID is taken from FolhaUtils.getNextAvailableId over TFPDPT.ID, read
                    // in this thread's own session just before the insert.
                    sql.setNamedParameter("ID",
                        FolhaUtils.getNextAvailableId(jdbc, "TFPDPT", "ID"));
                    sql.setNamedParameter("TITULO", item.titulo);
                    sql.setNamedParameter("DESCRICAO", item.descricao);
                    sql.setNamedParameter("TIPO", item.type.toString());
                    // PKS is the text built by appendPk. For example, ID 10 and CODEMP 1 give
                    // "ID:10|CODEMP:1|".
                    sql.setNamedParameter("PKS", item.getPks());
                    sql.setNamedParameter("CODUSU", item.codUsu);
                    // Items added without build() carry no date; they get the insert time.
                    sql.setNamedParameter("DHCRIACAO", item.dhCriada != null ? item.dhCriada : TimeUtils.getNow());
                    
                    // A false result from executeUpdate becomes registered error PES_E01164. The
                    // catch below prints it like any other failure.
                    if (!sql.executeUpdate())
                        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01164",
                            new Exception(
                                "Erro ao inserir postagem na linha do DP"));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Cleanup goes in reverse order of opening: the statement, then the JDBC
                    // session, then the JapeSession. Each step runs only if that resource was
                    // created before a failure.
                    if (sql != null) {
                        NativeSql.releaseResources(sql);
                        sql = null;
                    }

                    if (jdbc != null) {
                        jdbc.closeSession();
                        jdbc = null;
                    }

                    if (hnd != null) {
                        JapeSession.close(hnd);
                        hnd = null;
                    }
                }
            }
        });

        try {
            thread.start();
            // If the waiting thread is interrupted, the trace is printed and this method returns
            // while the insert thread may still be running.
            thread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns a success object with a "timeline" array and an "errors" count. The connection and
     * session opened here are shared by the branch query and every per-row lookup, and they are
     * closed in finally. Exceptions are printed and rethrown.
     */
    public JsonObject getTimeline(JsonObject jsonInfo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray itens = new JsonArray();

        try {
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();

            // When the option is absent or JSON null, the filter falls back to "R", which lists
            // requests only. Otherwise the option is upper-cased.
            String itemType = "R";// padro somente reqs
            if (jsonInfo.get("filterSelectedOption") != null
                && !jsonInfo.get("filterSelectedOption").isJsonNull())
                itemType = jsonInfo.get("filterSelectedOption").getAsString()
                    .toUpperCase();

            // The option is removed here so the provider built below receives jsonInfo without it.
            jsonInfo.remove("filterSelectedOption");

            // Only the first letter selects the branch; the whole string, such as "RA" or "RV",
            // goes to buildRequestTimeline as its filter. An empty option string makes charAt
            // throw.
            char _type = itemType.charAt(0);
            TimelineItem.TimelineItemType type = TimelineItem.TimelineItemType
                .parse(String.valueOf(_type));

            // This must run before the provider is built, because it adds pesquisaFields to the
            // jsonInfo that the builder receives.
            buildFilterSelectedOption(jsonInfo, type);

            FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                .setJsonInfo(jsonInfo)
                .useAsSubSelect()
                .setOracle(jdbc.isOracle())
                .build();
            
            // Only the request branch counts errors; 'A' and 'S' report 0. Any other first letter
            // leaves itens as the empty array.
            int errCount = 0;

            if (_type == 'R') {
                JsonObject request = buildRequestTimeline(
                    sqlProvider, jdbc, itemType);
                errCount = JsonUtils.getInt(request, "errors");
                itens = JsonUtils.getJsonArray(request, "itens");
            }

            if (_type == 'A') {
                itens = getAvisos(
                    sqlProvider, jdbc, itemType);
            }
            
            if(_type == 'S') {
            	itens = getAvisoseSocial(
                        sqlProvider, jdbc);
            }

            JsonObject result = new JsonObject();
            // The empty object created above is replaced by the provider's success object, and
            // "errors" is added to that replacement.
            result = FolhaReturnObject.createSuccessReturnObject(
                "timeline", itens, sqlProvider);
            
            result.addProperty("errors", errCount);
            
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
        }
    }

    /**
     * Writes the searchable field list for request and notice timelines into jsonInfo under
     * pesquisaFields. Any other type leaves jsonInfo untouched. Each FilterMap pairs a stored code
     * with the search words that stand for it; for example, STATUS code "2" is listed with
     * "APROVADO" and "APROVADA".
     */
    public void buildFilterSelectedOption(JsonObject jsonInfo,
        TimelineItem.TimelineItemType type) {
        if (type == TimelineItem.TimelineItemType.Requisicao)
            searchFields(jsonInfo,
                Filter.of("OBSERVACAO", "VARCHAR2"),
                Filter.of("NOMEFUNC", "VARCHAR2"),
                Filter.of("NOMEFANTASIA", "VARCHAR2"),
                Filter.of("NOMEFUNCADM", "VARCHAR2"),
                Filter.of("CODEMP", "NUMBER"),
                Filter.of("CODFUNC", "NUMBER"),
                Filter.of("STATUS", "NUMBER",
                    FilterMap.of("2", "APROVADO", "APROVADA"),
                    FilterMap.of("3", "REPROVADO", "REPROVADA")),
                Filter.of("ORIGEMTIPO", "VARCHAR2",
                    FilterMap.of("B", "BENEFICIO", "BENEFCIO"),
                    FilterMap.of("R", "RESCISO", "RESCISAO"),
                    FilterMap.of("D", "DEPENDENTE"),
                    FilterMap.of("T", "TRANSFERENCIA", "TRANSFERNCIA"),
                    FilterMap.of("A", "ADMISSO", "ADMISSAO"),
                    FilterMap.of("F", "AFASTAMENTO"),
                    FilterMap.of("V", "FRIAS", "FERIAS"),
                    FilterMap.of("P", "AJUSTE DE PONTO", "PONTO",
                        "AJUSTE PONTO"),
                    FilterMap.of("C", "DADOS CADASTRAIS",
                        "INFORMAES PESSOAIS", "CADASTRAIS"),
                    FilterMap.of("S", "CARGO E SALRIO", "CARGO E SALARIO",
                        "CARGO SALARIO", "CARGO SALRIO", "CARGO", "SALARIO",
                        "SALRIO"),
                    FilterMap.of("X", "EXCLUSO DE BENEFCIO",
                        "EXCLUSAO DE BENEFICIO", "EXCLUSAO BENEFICIO",
                        "EXCLUSO BENEFCIO", "EXCLUSO", "EXCLUSAO"),
                    FilterMap.of("L", "EXCLUSO DE LIDERADO",
                        "EXCLUSAO DE LIDERADO", "EXCLUSAO LIDERADO",
                        "EXCLUSO LIDERADO", "EXCLUSO", "EXCLUSAO"),
                    FilterMap.of("H", "HORAS EXTRAS", "HORA EXTRA", "HORA",
                        "EXTRA")));
        else if (type == TimelineItem.TimelineItemType.Avisos)
            searchFields(jsonInfo,
                Filter.of("TITULO", "VARCHAR2"),
                Filter.of("DESCRICAO", "VARCHAR2"));
    }
    
    /**
     * Lists recent requests visible to the user and returns {"itens": [...], "errors": n}. The SQL
     * is assembled here and handed to the shared sqlProvider, which also receives every named
     * parameter. Each row then goes through the builder, the comment count and the RequestHelper
     * lookups. Rows whose TFPDPT row cannot be found or created count as errors, while rows whose
     * request data fails to load are dropped without being counted.
     */
    public JsonObject buildRequestTimeline(
        FolhaSqlProvider sqlProvider, JdbcWrapper jdbc, String reqFilter)
        throws Exception {
        // The helper works on the caller's connection and is reused for every row.
        RequestHelper helper = new RequestHelper(jdbc);
        ResultSet res = null;
        NativeSql sql = null;
        
        JsonObject result = new JsonObject();

        try {
            // This list is fetched once and used twice: it decides whether the company restriction
            // below is added, and it decides whether a row without process settings is skipped.
            JsonArray empresasGrupoDecisores = ProcessoManager
                .getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);

            StringBuilder query = new StringBuilder();
            query.append("SELECT REQ.*, ");
            query.append(" FUN.NOMEFUNC, ");
            query.append(" EMP.NOMEFANTASIA, ");
            // ANEXOS counts the attachments of each request, and NOMEFUNCADM is filled only for
            // rows with ORIGEMTIPO 'A'.
            query.append(
                " (SELECT COUNT(*) AS TOTAL FROM TFPANX WHERE REQID = REQ.ID) AS ANEXOS, ");
            query.append(" (SELECT ");
                query.append(
                    "\t(CASE WHEN REQ.ORIGEMTIPO = 'A' THEN NOMEFUNC ELSE '' END) ");
                query.append("\tFROM TFPREQADM ");
                query.append(" \tWHERE ID = REQ.ORIGEMID) AS NOMEFUNCADM, ");
            // POSSIBILIDADERECORRENCIA counts the employee's occurrences with CODMOTAFAST 01 or 03
            // that started within the last 60 days. The count is computed only while the request
            // has STATUS 0; otherwise it is 0.
            query.append(" (SELECT ");
            query.append(
                "\t\tCOUNT(1) ");
            query.append(
                "\tFROM ");
            query.append(
                "\t\tTFPOCO OCO ");
            query.append(
                "\tINNER JOIN TFPHIS HIS ON ");
            query.append(
                "\t\tHIS.CODHISTOCOR = OCO.CODHISTOCOR ");
            query.append(
                "\tWHERE ");
            query.append(
                "\t\tHIS.CODMOTAFAST IN (01, 03) ");
            query.append(
                "\t\tAND OCO.CODEMP = REQ.CODEMP ");
            query.append(
                "\t\tAND OCO.CODFUNC = REQ.CODFUNC ");
            query.append(
                "\t\tAND OCO.DTINICOCOR BETWEEN DBDATE() - 60 AND DBDATE() ");
            query.append(
                "\t\tAND REQ.STATUS = 0) AS POSSIBILIDADERECORRENCIA ");
            query.append("FROM TFPREQ REQ ");
            query.append(
                "LEFT JOIN TFPFUN FUN ON FUN.CODEMP = REQ.CODEMP AND FUN.CODFUNC = REQ.CODFUNC ");
            query.append(
                "INNER JOIN TSIEMP EMP ON EMP.CODEMP = REQ.CODEMP ");
            // DTCRIACAO is bound further down, once the look-back in months is known. Rows with
            // STATUS -2 are excluded under every filter.
            query.append("\tWHERE REQ.DTCRIACAO >= :DTCRIACAO ");
            query.append("\t\tAND REQ.STATUS <> -2 ");

            // Any filter other than exactly "R" limits the list to requests with STATUS below 2.
            if (reqFilter != null && !"R".equals(reqFilter))
                query.append("AND REQ.STATUS < 2");
            
            // A two-letter filter whose second letter is not '1' also filters by origin type. For
            // example, "RV" binds ORIGEMTIPOFILTRO to "V"; "RA" takes this branch too and binds
            // "A"; "R1" skips it.
            if(reqFilter.length() == 2 &&
                reqFilter.charAt(1) != '1')
            {
                query.append("AND ORIGEMTIPO = :ORIGEMTIPOFILTRO ");
                sqlProvider.setNamedParameter("ORIGEMTIPOFILTRO",
                    String.valueOf(reqFilter.charAt(1)));
            }

            // Users who are not consultants and have at least one decider-group company see only
            // requests that have no CODEMP or whose company is linked in TFPPGE to one of their
            // TFPUSUGRU groups.
            if (!ProcessoManager.isConsultor() &&
                empresasGrupoDecisores.size() > 0) {                
                query.append("AND (REQ.CODEMP IS NULL OR ( ");
                query.append(
                    "    SELECT COUNT(*) FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU) AND CODEMP = REQ.CODEMP ");
                query.append(") > 0) ");
                
                sqlProvider.setNamedParameter("CODUSU",
                    AuthenticationInfo.getCurrent().getUserID());
            }

            // For filters longer than one letter, a row is kept when its status is in the listed
            // set or when its employee's user is not among the TCSRUS relations with VINCULO 'S'
            // and TIPO 'G'. "RA" adds status -1 to that set.
            if (reqFilter != null && reqFilter.length() > 1) {                
                if (reqFilter.equals("RA"))
                    query.append(
                        "AND (STATUS IN (0, 1, -1) OR (SELECT MAX(CODUSU) FROM TSIUSU USUF WHERE USUF.CODEMP = REQ.CODEMP AND USUF.CODFUNC = REQ.CODFUNC) "
                        +
                        "NOT IN (SELECT CODUSUREL FROM TCSRUS WHERE VINCULO = 'S' AND TIPO = 'G')) ");
                else
                    query.append(
                        "AND (STATUS IN (0, 1) OR (SELECT MAX(CODUSU) FROM TSIUSU USUF WHERE USUF.CODEMP = REQ.CODEMP AND USUF.CODFUNC = REQ.CODFUNC) "
                        +
                        "NOT IN (SELECT CODUSUREL FROM TCSRUS WHERE VINCULO = 'S' AND TIPO = 'G')) ");
            }

            // "RA" looks back five months and every other filter looks back one. For example, with
            // "RA" only requests created on or after the date five months before now are listed.
            int mesPraTras = (reqFilter != null &&
                "RA".equals(reqFilter)) ? -5 : -1;

            sqlProvider.setSqlStatement(query.toString());
            // Rows come out by descending PRIORIDADE, then by creation date.
            sqlProvider.setOrderCondition("PRIORIDADE DESC, DTCRIACAO");
            sqlProvider.setNamedParameter("DTCRIACAO",
                FolhaTimeUtils.dataAddMonth(TimeUtils.getNow(), mesPraTras));

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();
            JsonArray itens = new JsonArray();
            
            int errCount = 0;

            while (res.next()) {
                // The process title comes from the ProcessoManager singleton for this row's origin
                // type and is used in the item title.
                ProcessoManager.RequestType reqType = ProcessoManager.RequestType
                    .parse(res.getString("ORIGEMTIPO"));
                String reqTitle = ProcessoManager.singleton()
                    .getProcesso(reqType).title;

                BigDecimal id = res.getBigDecimal("ID");

                Timestamp dtCriada = res.getTimestamp("DTCRIACAO");
                String obs = res.getString("OBSERVACAO");
                Boolean possibilidadeRecorrencia = res.getBoolean("POSSIBILIDADERECORRENCIA");

                // Se nao houver configuracao do processo para o grupo e o
                // usuario nao tiver empresas de grupo decisor, pula este item
                BigDecimal codGru = ProcessoManager.getCodGru(jdbc);                
                if (ProcessoManager.singleton()
                        .getSettings(codGru, reqType) == null &&
                    empresasGrupoDecisores.size() == 0)
                    continue;

                // This snapshot of every column of the current row becomes the item's INFO object.
                JsonObject origim = selectOrgItem(res);
                BigDecimal codEmp = JsonUtils.getBigDecimal(origim, "CODEMP");
                BigDecimal codFunc = JsonUtils.getBigDecimal(origim, "CODFUNC");

                boolean ehAdimissao = reqType == ProcessoManager.RequestType.Admissao;
                // For admissions, getFuncInfo matches the value bound as CODFUNC against
                // TFPREQ.ID, so the request ID is passed in place of CODFUNC.
                BigDecimal aux = ehAdimissao ? id : codFunc;

                // Adds NOMEFUNC and NOMEEMP to origim when a match is found, overwriting the
                // values copied from the row.
                getFuncInfo(jdbc, origim, codEmp, aux, ehAdimissao);

                // The appendPk order (ID, CODEMP, CODFUNC, ORIGEMTIPO) fixes the PKS text.
                // getItemId compares PKS by exact equality, so changing this order stops existing
                // rows from matching. A null CODEMP or CODFUNC is left out of the text.
                ItemBuilder item = addToTimeline()
                    .setTitulo("Requisi\u00e7\u00e3o de *" + reqTitle + "*")
                    .setDescricao(obs)
                    .setTimelineItemType(TimelineItem.TimelineItemType.Requisicao)
                    .setPossibilidadeRecorrencia(possibilidadeRecorrencia)
                    .appendPk("ID", id)
                    .appendPk("CODEMP", codEmp)
                    .appendPk("CODFUNC", codFunc)
                    .appendPk("ORIGEMTIPO", reqType.toString());

                TimelineItem items = null;
                try {
                    // generateItem may insert a TFPDPT row on a separate connection. If it fails,
                    // the row is counted in errCount, its PKS is printed, and the row is skipped.
                    items = item.generateItem();
                } catch (Exception e) {
                    errCount++;
                    System.out.print("No foi possivel recuperar os ID's: "+item.GetSB());
                    e.printStackTrace();
                    continue;
                }
                // The item's date becomes the request's DTCRIACAO, not the time the TFPDPT row was
                // created.
                items.dhCriada = dtCriada;

                JsonObject json = items.getAsJson();
                // The comment count is looked up by the TFPDPT ID that generateItem found or
                // created.
                json.addProperty("AMMOUNT", getCommentsAmmount(jdbc, items.id));
                json.add("INFO", origim);

                JsonObject data = null;

                try {
                    data = helper.getRequestData(id, reqType);
                } catch (Exception e) {
                    continue;
                }

                JsonObject reqData = new JsonObject();
                // Both values are computed for the logged-in user's ID against this request.
                reqData.addProperty("takeAction", helper.canTakeAction(id,
                    AuthenticationInfo.getCurrent().getUserID()));
                reqData.addProperty("status", helper.getRequestStatusText(id,
                    AuthenticationInfo.getCurrent().getUserID()));
                reqData.add("data", data);

                json.add("reqData", reqData);

                itens.add(json);
            }
            
            result.add("itens", itens);
            result.addProperty("errors", errCount);
        } catch (Exception e) {
            throw e;
        } finally {
            // Only the result set and statement are closed here; the connection belongs to the
            // caller.
            DBUtils.closeConnections(res, sql);
        }

        return result;
    }
    
    /**
     * Retorna os avisos (TIPO 'A') do ultimo mes, exceto os de funcionarios
     * com situacao 0 ou 8
     * 
     * @param sqlProvider
     * @param jdbc
     * @param reqFilter
     * @return JsonArray itens
     * @throws Exception
     */
    public JsonArray getAvisos(FolhaSqlProvider sqlProvider, JdbcWrapper jdbc, String reqFilter)
    		throws Exception {
    	
    	JsonArray result = null;
    	JsonObject item = null;
    	JsonObject info= null;
    	
    	NativeSql sql = null;
    	ResultSet rs = null;
    	
    	StringBuilder sbQuery = null;
    	try {
    		sbQuery = new StringBuilder();
    	    result = new JsonArray();
    	    
    	    sbQuery.append("SELECT ID,");
    	    sbQuery.append("       TITULO,");
    	    sbQuery.append("       DESCRICAO,");
    	    sbQuery.append("       TIPO,");
    	    sbQuery.append("       PKS,");
    	    sbQuery.append("       DHCRIACAO,");
    	    sbQuery.append("       CODUSU");
    	    sbQuery.append("  FROM TFPDPT");
    	    sbQuery.append(" WHERE TIPO = 'A' AND DHCRIACAO >= :DHCRIACAO");
    	    
    	    sqlProvider.setSqlStatement(sbQuery.toString());
    	    sqlProvider.setNamedParameter("DHCRIACAO", FolhaTimeUtils.dataAddMonth(TimeUtils.getNow(), -1));
    	    
    	    sql = sqlProvider.getNativeSql(jdbc);
    	    rs = sql.executeQuery();
    	    
    	    while(rs.next()) {
    	    	
    	    	// The PKS is expected to start with CODEMP and then CODFUNC. After '|' is replaced
    	    	// by ';', "CODEMP:1|CODFUNC:25|" yields codemp 1 and codfunc 25. Any other order
    	    	// makes Integer.valueOf throw and ends the whole call.
    	    	String pks = rs.getString("PKS");
    	    	pks = pks.replace("|", ";");
    	    	String[] arrPks = pks.split(";");
    	    	int codemp = Integer.valueOf(arrPks[0].replace("CODEMP:", ""));
    	    	int codfunc = Integer.valueOf(arrPks[1].replace("CODFUNC:", ""));    	    	
    	    	
    	    	// SITUACAO is queried once per row before any other column is read, so filtered
    	    	// rows cost only this one lookup.
    	    	String sit = (String) FolhaUtils.getSingleInfoFuncionario(jdbc, new BigDecimal(codemp), new BigDecimal(codfunc),
    	    			"SITUACAO");
    	    	
    	    	// Rows whose employee has situation "0" or "8" are left out. A null situation
    	    	// passes this test.
    	    	if(!"0".equals(sit) && !"8".equals(sit)) {
    	    	
	    	    	BigDecimal id = rs.getBigDecimal("ID");
	    	    	String title = rs.getString("TITULO");
	    	    	String dsc = rs.getString("DESCRICAO");
	    	    	String tipo = rs.getString("TIPO");
	    	    	Timestamp dtCriada = rs.getTimestamp("DHCRIACAO");
	    	    	BigDecimal codusu = rs.getBigDecimal("CODUSU");
	    	    	
	    	    	 item = new JsonObject();
	    		     info= new JsonObject();
	    		    
	    		     item.addProperty("ID", id);
	    		     item.addProperty("TITULO", title);
	    		     item.addProperty("TIPO",tipo);
	    		     // The DATE text comes from Timestamp.toString, so a null DHCRIACAO throws
	    		     // here.
	    		     item.addProperty("DATE",dtCriada.toString());
	    		   
	    		     info.addProperty("DESCRICAO", dsc);
	    		     // The PKS placed in INFO uses the ';' separators produced above, not the
	    		     // stored '|'.
	    		     info.addProperty("PKS", pks);
	    		     info.addProperty("CODUSU", codusu);
                     info.addProperty("CODEMP", codemp);
                     info.addProperty("CODFUNC", codfunc);
                     // Each kept row adds two more lookups, one for the employee name and one for
                     // the company name.
                     info.addProperty("NOMEFUNC", (String) FolhaUtils.getSingleInfoFuncionario(jdbc, new BigDecimal(codemp), new BigDecimal(codfunc), "NOMEFUNC"));
                     info.addProperty("NOMEEMP", (String) FolhaUtils.getSingleInfoEmp(jdbc, new BigDecimal(codemp),
                         "NOMEFANTASIA"));
	    		     item.add("INFO",info);
	    		     
	    		    
	    		     result.add(item);
    	    	}
    	    }
    		
    		
    		
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		if(sql != null) {
    			NativeSql.releaseResources(sql);
    			sql = null;
    		}
    		
    		if(rs != null) {
    			rs.close();
    			rs = null;
    		}
    	}
    	
    	return result;
    }
    
/**
 * Returns every TFPDPT row of TIPO 'S' in the same shape as getAvisos, but without employee data.
 * The statement text has no date condition, so rows of any age are returned.
 */
public JsonArray getAvisoseSocial(FolhaSqlProvider sqlProvider, JdbcWrapper jdbc)
    		throws Exception {
    	
    	JsonArray result = null;
    	JsonObject item = null;
    	JsonObject info= null;
    	
    	NativeSql sql = null;
    	ResultSet rs = null;
    	
    	StringBuilder sbQuery = null;
    	try {
    		sbQuery = new StringBuilder();
    	    result = new JsonArray();
    	    
    	    sbQuery.append("SELECT ID,");
    	    sbQuery.append("       TITULO,");
    	    sbQuery.append("       DESCRICAO,");
    	    sbQuery.append("       TIPO,");
    	    sbQuery.append("       PKS,");
    	    sbQuery.append("       DHCRIACAO,");
    	    sbQuery.append("       CODUSU");
    	    sbQuery.append("  FROM TFPDPT");
    	    sbQuery.append(" WHERE TIPO = 'S' ");
    	    
    	    sqlProvider.setSqlStatement(sbQuery.toString());
    	    sqlProvider.setNamedParameter("DHCRIACAO", FolhaTimeUtils.dataAddMonth(TimeUtils.getNow(), -1));
    	    
    	    sql = sqlProvider.getNativeSql(jdbc);
    	    rs = sql.executeQuery();
    	    
    	    while(rs.next()) {
    	    	
    	    	BigDecimal id = rs.getBigDecimal("ID");
    	    	String title = rs.getString("TITULO");
    	    	String dsc = rs.getString("DESCRICAO");
    	    	String tipo = rs.getString("TIPO");
    	    	Timestamp dtCriada = rs.getTimestamp("DHCRIACAO");
    	    	BigDecimal codusu = rs.getBigDecimal("CODUSU");
    	    	
    	    	 item = new JsonObject();
    		     info= new JsonObject();
    		    
    		     item.addProperty("ID", id);
    		     item.addProperty("TITULO", title);
    		     item.addProperty("TIPO",tipo);
    		     // Timestamp.toString supplies the DATE text, so a null DHCRIACAO throws here.
    		     item.addProperty("DATE",dtCriada.toString());
    		   
    		     info.addProperty("DESCRICAO", dsc);
    		     info.addProperty("CODUSU", codusu);
    		     
    		     item.add("INFO",info);
    		     
    		    
    		     result.add(item);
    	    }
    		
    		
    		
    	} catch (Exception e) {
    		throw e;
    	} finally {
    		if(sql != null) {
    			NativeSql.releaseResources(sql);
    			sql = null;
    		}
    		
    		if(rs != null) {
    			rs.close();
    			rs = null;
    		}
    	}
    	
    	return result;
    }

    /**
     * Copies every column of the current row into a JsonObject keyed by the upper-cased column
     * name. TIMESTAMP, DATE and DATETIME columns are formatted with TimeUtils.formataDDMMYYYY;
     * other columns keep their getString text, and SQL nulls become JSON nulls.
     */
    private JsonObject selectOrgItem(ResultSet res) throws Exception {
        try {
            ResultSetMetaData meta = res.getMetaData();
            int columnCount = meta.getColumnCount();

            JsonObject result = new JsonObject();

            for (int i = 1; i <= columnCount; i++) {
                String column = meta.getColumnName(i).toUpperCase();
                String type = meta.getColumnTypeName(i).toUpperCase();

                // The value is read as text first, and the two branches below replace it only for
                // date-like column types.
                String data = res.getString(column);

                if (type.equals("TIMESTAMP")) {
                    Timestamp ts = res.getTimestamp(column);

                    if (ts != null)
                        data = TimeUtils.formataDDMMYYYY(ts);
                    else
                        data = null;
                } else if (type.equals("DATE") || type.equals("DATETIME")) {
                    Date dt = res.getDate(column);

                    if (dt != null)
                        data = TimeUtils.formataDDMMYYYY(dt);
                    else
                        data = null;
                }

                result.addProperty(column, data);
            }

            return result;
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Pairs one stored code (original) with the words a search may use for it.
     */
    private static class FilterMap {
        public String original;
        public String[] synonym;

        public static FilterMap of(String original, String... synonym) {
            FilterMap f = new FilterMap();
            f.original = original;
            f.synonym = synonym;

            return f;
        }
    }

    /**
     * Describes one searchable column: its name, its SQL type label and any code-to-word maps.
     */
    private static class Filter {
        public String field;
        public String type;
        public FilterMap[] synonymMap;

        public static Filter of(String field, String type,
            FilterMap... synonymMap) {
            Filter f = new Filter();
            f.field = field;
            f.type = type;
            f.synonymMap = synonymMap;

            return f;
        }
    }

    /**
     * Converts the filters to JSON and stores them under pesquisaFields, replacing any earlier
     * value. For example, Filter.of("CODEMP", "NUMBER") becomes
     * {"field":"CODEMP","type":"NUMBER"}. The synonymMap array appears only when the filter has at
     * least one map, with each map written as {"original":..., "synonym":[...]}.
     */
    private void searchFields(JsonObject jsonInfo, Filter... filters) {
        JsonArray fields = new JsonArray();

        if (filters != null) {
            for (Filter filter : filters) {
                JsonObject json = new JsonObject();
                json.addProperty("field", filter.field);
                json.addProperty("type", filter.type);

                if (filter.synonymMap != null && filter.synonymMap.length > 0) {
                    JsonArray map = new JsonArray();

                    for (FilterMap syn : filter.synonymMap) {
                        JsonObject opt = new JsonObject();
                        JsonArray list = new JsonArray();

                        for (String s : syn.synonym) {
                            list.add(new JsonPrimitive(s));
                        }

                        opt.addProperty("original", syn.original);
                        opt.add("synonym", list);

                        map.add(opt);
                    }

                    json.add("synonymMap", map);
                }

                fields.add(json);
            }
        }

        jsonInfo.add("pesquisaFields", fields);
    }

    /**
     * Looks up the employee and company names and adds them to origin as NOMEFUNC and NOMEEMP.
     * When no row matches, origin is left unchanged.
     */
    private void getFuncInfo(JdbcWrapper jdbc, JsonObject origin,
        BigDecimal codEmp, BigDecimal codFunc, boolean ehAdmissao)
        throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);

            // Admissions read the name from TFPREQADM through TFPREQ.ORIGEMID, and the CODFUNC
            // parameter carries the TFPREQ ID. Other requests read it from TFPFUN by company and
            // employee code.
            if (ehAdmissao) {
                sql.appendSql(
                    "SELECT NOMEFUNC, NOMEFANTASIA FROM TFPREQADM REQ ");
                sql.appendSql(
                    "INNER JOIN TSIEMP EMP ON REQ.CODEMP=EMP.CODEMP ");
                sql.appendSql("INNER JOIN TFPREQ RQ ON RQ.ORIGEMID=REQ.ID ");
                sql.appendSql(
                    "WHERE REQ.CODEMP=:CODEMP AND RQ.ID=:CODFUNC AND RQ.ORIGEMTIPO='A' ");
            } else {
                sql.appendSql(
                    "SELECT NOMEFUNC, NOMEFANTASIA FROM TFPFUN FUN INNER JOIN TSIEMP EMP ON FUN.CODEMP=EMP.CODEMP ");
                sql.appendSql(
                    "WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC=:CODFUNC ");
            }

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();

            if (!res.next())
                return;

            origin.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
            origin.addProperty("NOMEEMP", res.getString("NOMEFANTASIA"));
        } catch (Exception e) {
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
     * Returns a cleaner bound to the caller's connection. Nothing is deleted until pairs are added
     * and delete() is called.
     */
    public TimelineCleaner deleteTimelineItem(JdbcWrapper jdbc) {
        return new TimelineCleaner(jdbc);
    }

    /**
     * Counts the TFPCOMMENT rows linked to one timeline ID. COUNT(*) returns one row, so the
     * isBeforeFirst check returns 0 only if the driver yields no row at all.
     */
    private int getCommentsAmmount(JdbcWrapper jdbc, int timelineid)
        throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        int ammount = 0;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(
                "SELECT COUNT(*) AS AMMOUNT FROM TFPCOMMENT WHERE IDTIMELINE=:IDTIMELINE");
            sql.setNamedParameter("IDTIMELINE", timelineid);

            res = sql.executeQuery();

            if (!res.isBeforeFirst())
                return 0;

            res.next();
            ammount = res.getInt("AMMOUNT");
        } catch (Exception e) {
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

        return ammount;
    }

    /**
     * Deletes timeline rows whose PKS contains every given "key:value" pair, along with their
     * comments. All pairs are joined with AND as LIKE patterns, so a pair matches only a whole
     * "key:value|" entry of the PKS text.
     */
    public class TimelineCleaner {
        private JdbcWrapper jdbc;
        /**
         * Each key is stored once, so calling withPk again with the same key replaces its value.
         */
        private HashMap<String, Object> pks;

        public TimelineCleaner(JdbcWrapper jdbc) {
            this.jdbc = jdbc;
            pks = new HashMap<String, Object>();
        }

        public TimelineCleaner withPk(String key, Object value) {
            pks.put(key, value);
            return this;
        }

        public void delete() throws Exception {
            // Calling delete() with no pairs raises PES_E00468 before any SQL runs.
            if (pks == null || pks.size() == 0)
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00468",
                    new Exception(
                        "No foi possivel deletar itens da linha do tempo, pks so Obrigatrias"));

            NativeSql dptSql = null;
            NativeSql cmmSql = null;
            ResultSet res = null;

            try {
                StringBuilder where = new StringBuilder();
                Map<String, Object> likeParams = new HashMap<String, Object>();
                boolean aux = false;
                int idx = 0;

                for (Map.Entry<String, Object> pk : pks.entrySet()) {
                    if (aux)
                        where.append(" AND ");

                    // Each pair gets two parameters: one for an entry at the start of PKS and one
                    // for an entry after a '|'. For example, CODEMP 1 gives "CODEMP:1|%" and
                    // "%|CODEMP:1|%", which match "CODEMP:1|CODFUNC:25|" and "ID:10|CODEMP:1|" but
                    // not "CODEMP:10|".
                    String paramName = "PKLIKE" + idx;
                    where.append("(PKS LIKE :");
                    where.append(paramName);
                    where.append(" OR PKS LIKE :");
                    where.append(paramName + "B)");
                    likeParams.put(paramName,
                        pk.getKey() + ":" + pk.getValue() + "|%");
                    likeParams.put(paramName + "B",
                        "%|" + pk.getKey() + ":" + pk.getValue() + "|%");

                    idx++;
                    aux = true;
                }

                dptSql = new NativeSql(jdbc);
                dptSql.appendSql(
                    "SELECT ID FROM TFPDPT WHERE " + where.toString());
                for (Map.Entry<String, Object> param : likeParams.entrySet())
                    dptSql.setNamedParameter(param.getKey(), param.getValue());

                res = dptSql.executeQuery();

                // When no row matches, the method returns without deleting anything.
                if (!res.isBeforeFirst())
                    return;

                // The comments of every matching row are deleted, and then the DELETE below
                // removes every matching row.
                res.next();

                BigDecimal dptId = res.getBigDecimal("ID");
                res.close();
                res = null;

                // The lookup statement is released here because the variable is reused for the
                // final DELETE.
                NativeSql.releaseResources(dptSql);

                cmmSql = new NativeSql(jdbc);
                // Comments go first because their subselect finds the rows through TFPDPT, which
                // must still hold them at this point.
                cmmSql.appendSql(
                    "DELETE FROM TFPCOMMENT WHERE IDTIMELINE IN (SELECT ID FROM TFPDPT WHERE "
                    + where.toString() + ")");
                for (Map.Entry<String, Object> param : likeParams.entrySet())
                    cmmSql.setNamedParameter(param.getKey(), param.getValue());

                // A false result here raises PES_E00469, and the DELETE of the timeline rows is
                // then not run.
                if (!cmmSql.executeUpdate())
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00469",
                        new Exception(
                            "No foi possivel comentrios itens da linha do tempo"));

                dptSql = new NativeSql(jdbc);
                dptSql.appendSql("DELETE FROM TFPDPT WHERE " + where.toString());
                for (Map.Entry<String, Object> param : likeParams.entrySet())
                    dptSql.setNamedParameter(param.getKey(), param.getValue());

                if (!dptSql.executeUpdate())
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00470",
                        new Exception(
                            "No foi possivel deletar itens da linha do tempo"));
            } finally {
                if (res != null) {
                    res.close();
                    res = null;
                }

                if (dptSql != null) {
                    NativeSql.releaseResources(dptSql);
                    dptSql = null;
                }

                if (cmmSql != null) {
                    NativeSql.releaseResources(cmmSql);
                    cmmSql = null;
                }
            }
        }
    }

    /**
     * Collects the fields of one TimelineItem plus its PKS text in sb. It then finishes either
     * through build(), which inserts the item, or through generateItem(), which finds or creates
     * the request row.
     */
    public class ItemBuilder {
        private TimelineItem item;

        private StringBuilder sb = new StringBuilder();

        public ItemBuilder() {
            item = new TimelineItem();
        }

        /**
         * Exposes the PKS text built so far; buildRequestTimeline prints it when generateItem
         * fails.
         */
        public StringBuilder GetSB() {
            return this.sb;
        }

        public ItemBuilder setTitulo(String titulo) {
            this.item.titulo = titulo;
            return this;
        }

        /**
         * A null description becomes "". Text longer than 255 characters is cut to its first 252
         * plus "...", so 300 characters come out as 255.
         */
        public ItemBuilder setDescricao(String descricao) {
            if (descricao == null)
                descricao = "";
            else if (descricao.length() > 255)
                descricao = descricao.substring(0, 252) + "...";

            this.item.descricao = descricao;
            return this;
        }

        /**
         * A null StringBuilder throws here before the String overload is reached.
         */
        public ItemBuilder setDescricao(StringBuilder descricao) {
            String desc = descricao.toString();
            return setDescricao(desc);
        }

        public ItemBuilder setTimelineItemType(
            TimelineItem.TimelineItemType type) {
            this.item.type = type;
            return this;
        }

        /**
         * Values are appended without escaping, and splitPKS splits entries on '|' and ':'. A
         * value containing either character will not parse back as a single entry.
         */
        public ItemBuilder appendPk(String field, String value) {
            sb.append(field);
            sb.append(":");
            sb.append(value);
            sb.append("|");

            return this;
        }

        /**
         * A null value leaves the key out of PKS entirely.
         */
        public ItemBuilder appendPk(String field, BigDecimal value) {
            if (value != null)
                return appendPk(field, value.toString());

            return this;
        }

        public ItemBuilder setDestinatario(BigDecimal codUsu) {
            this.item.codUsu = codUsu;

            return this;
        }

        public ItemBuilder setDestinatario(int codUsu) {
            this.item.codUsu = BigDecimal.valueOf(codUsu);

            return this;
        }

        public ItemBuilder setDestinatario(BigDecimal codEmp,
            BigDecimal codFunc) {
            // Nao altera o item
            return this;
        }
        
        public ItemBuilder setPossibilidadeRecorrencia(Boolean possibilidade) {
            this.item.possibilidadeRecorrencia = possibilidade;
            return this;
        }

        /**
         * Rejects an empty title (PES_E00217) and type NADA (PES_E00218). It then fixes PKS and
         * the creation time and inserts the row through addToTimeline, which waits for the insert
         * thread to finish.
         */
        public TimelineItem build() throws Exception {
            if (StringUtils.isEmpty(item.titulo))
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00217",
                    new Exception("O titulo no pode ser vazio"));
            else if (item.type == TimelineItem.TimelineItemType.NADA)
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00218",
                    new Exception("O tipo do item no pode ser NADA"));
            

            item.setPks(sb.toString());
            item.dhCriada = TimeUtils.getNow();

            addToTimeline(item);

            return item;
        }

        /**
         * No title or type checks run on this path. The id is taken from the existing TFPDPT row
         * with the same PKS, or from a row created by generateNewID.
         */
        public TimelineItem generateItem() throws Exception {
            this.item.setPks(sb.toString());
            this.item.id = getItemId();

            return item;
        }

        /**
         * Opens its own session and connection, separate from the caller's. When several rows
         * share the PKS, the first one returned is used; when none does, the new row is saved on
         * this connection before it closes.
         */
        private int getItemId() throws Exception {
            int id = 0;

            JapeSession.SessionHandle hnd = null;
            JdbcWrapper jdbc = null;
            NativeSql sql = null;
            ResultSet res = null;

            try {
                hnd = JapeSession.open();
                jdbc = DBUtils.openConnection();

                sql = new NativeSql(jdbc);
                sql.appendSql("SELECT ID FROM TFPDPT WHERE PKS = :PKS");
                sql.setNamedParameter("PKS", sb.toString());

                res = sql.executeQuery();

                if (res.next())
                    id = res.getInt("ID");
                else
                    id = DPManager.this.generateNewID(jdbc, sb);
            } catch (Exception e) {
                throw e;
            } finally {
                DBUtils.closeConnections(res, sql, jdbc, hnd);
            }

            return id;
        }
    }

    /**
     * The PKS must contain CODEMP, CODFUNC, ID and ORIGEMTIPO, because all four are bound in the
     * criteria. The matching TFPREQ row must exist, or PES_E01529 is raised as a RuntimeException.
     * The new TFPDPT row is a request item (TIPO 'R'), titled after ORIGEMTIPO, with its
     * description from the request's OBSERVACAO.
     */
    private int generateNewID(JdbcWrapper jdbc, StringBuilder sb)
        throws Exception {
        // The split values are strings, and they are bound to the criteria as strings.
        Map<String, Object> params = splitPKS(sb.toString());
        String where = "CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND ID=:ID AND ORIGEMTIPO=:ORIGEMTIPO";
        List<Requisicao> list = Requisicao.findByCriteria(jdbc, where, params);

        if (list.size() == 0)
            throw (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E01529",
                new RuntimeException(
                    "Requisi\u00e7\u00e3o n\u00e3o encontrada no banco. PKS: " + sb.toString()));

        // Only the first matching request is used; it supplies the description.
        Requisicao req = list.get(0);

        String origem = (String)params.get("ORIGEMTIPO");
        AvisoTimeline aviso = new AvisoTimeline();

        // This ID comes from FolhaUtils.getNewId, whereas addToTimeline takes its ID from
        // getNextAvailableId.
        aviso.setID(FolhaUtils.getNewId(jdbc, "TFPDPT", "ID"));
        aviso.setDESCRICAO(req.getOBSERVACAO());
        aviso.setDHALTER(TimeUtils.getNow());
        aviso.setDHCRIACAO(TimeUtils.getNow());
        aviso.setPKS(sb.toString());
        aviso.setTIPO(TimelineItem.TimelineItemType.Requisicao.toString());
        aviso.setTITULO(getTitulo(origem));

        aviso.saveOrUpdate(jdbc);

        return aviso.getID().intValue();
    }

    /**
     * Wraps the request-type name in asterisks. An unknown code gives an empty name between the
     * two asterisks.
     */
    private String getTitulo(String origem) {
        return "Requisi\u00e7\u00e3o de *" + getRequestType(origem) + "*";
    }

    /**
     * Maps a one-letter ORIGEMTIPO to its display name, and any other value to "". This table also
     * covers "E" and "G", which have no entry in the search synonym list.
     */
    private String getRequestType(String origem) {
        if ("B".equals(origem))
            return "Benef\u00edcio";
        else if ("R".equals(origem))
            return "Rescis\u00e3o";
        else if ("D".equals(origem))
            return "Dependente";
        else if ("T".equals(origem))
            return "Transfer\u00eancia";
        else if ("A".equals(origem))
            return "Admiss\u00e3o";
        else if ("F".equals(origem))
            return "Afastamento/Outros";
        else if ("V".equals(origem))
            return "F\u00e9rias";
        else if ("P".equals(origem))
            return "Ajuste de Ponto";
        else if ("C".equals(origem))
            return "Dados Cadastrais";
        else if ("E".equals(origem))
            return "Endere\u00e7o";
        else if ("X".equals(origem))
            return "Exclus\u00e3o de Benef\u00edcio";
        else if ("S".equals(origem))
            return "Cargo Sal\u00e1rio";
        else if ("L".equals(origem))
            return "Exclus\u00e3o de Liderado";
        else if ("H".equals(origem))
            return "Horas Extras";
        else if ("G".equals(origem))
            return "Altera\u00e7\u00e3o Tempor\u00e1ria de Carga Hor\u00e1ria";
        else
            return "";
    }

    /**
     * Turns "ID:10|CODEMP:1|" into {ID=10, CODEMP=1}. String.split drops the empty piece after the
     * trailing '|'. A later duplicate key replaces an earlier one.
     */
    private Map<String, Object> splitPKS(String pks) throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        String[] vetor = pks.split("\\|");

        // Interao principal
        for (String pos : vetor) {
            // An entry with no ':' throws ArrayIndexOutOfBoundsException. A value containing ':'
            // keeps only the text between the first and second colon.
            String[] item = pos.split(":");
            result.put(item[0], item[1]);
        }

        return result;
    }
}

/*
 * Builds the same chart of point-adjustment ('P') and leave ('F') requests as the individual
 * analysis, but summed over the employees listed in the request as groups of a company code and
 * its employee codes. evaluate opens the JapeSession and JDBC wrapper, calls getChartItems to run
 * one TFPREQ query per reference, and reads the analysis row for id to title the chart, prefixing
 * the detail text with "Por". Employees whose TFPFUN situation is 0 or 8 are counted only while
 * their dismissal or transfer date is on or after the reference. ordenaReferencia reverses the
 * items to oldest first, and a failure or a period with no requests makes evaluate return null.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.analytics.BibliotecaAnalytics;
import br.com.meldaria.pes.model.analytics.ChartData;
import br.com.meldaria.pes.model.analytics.ChartItem;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class QtdReqPontoAtestadoLideradosUltimosMeses {

    /**
     * Any exception is printed and turned into null. The finally block closes the session and the
     * wrapper on each path, including the early return when no chart items were found.
     */
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            ArrayList<ChartItem> chartItems = new ArrayList();

            chartItems = this.getChartItems(requestBody, jdbc);

            if (chartItems == null || chartItems.isEmpty()) {
                return null;
            }

            // Only the first analysis row for id is read; its name, detail, score and sequence
            // fill AnalyticData.
            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();
            ChartData chartData = new ChartData(
                    analiseRes.getString("CHARTTYPE"),
                    chartItems,
                    new String[]{analiseRes.getString("DETALHEANALISE"), "Quantidade"},
                    new String[]{"Ponto", "Afastamento"},
                    new String[]{"requisição", "requisições"}
            );

            return new AnalyticData(
                    analiseRes.getString("NOMEANALISE") + " de Ajuste de Ponto e Afastamento",
                    "Por " + analiseRes.getString("DETALHEANALISE"),
                    "",
                    id,
                    analiseRes.getBigDecimal("SCORE"),
                    analiseRes.getBigDecimal("SEQUENCIA"),
                    chartData,
                    BibliotecaAnalytics.OpcoesUnidade.REQUISICAO.getValor()
            );

        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            jdbc = null;
        }

    }

    /**
     * Expects CODEMPCODFUNC as an array of pairs, each a company code followed by an array of
     * objects holding CODFUNC, plus REFERENCIA and CODUSULIDER. For each count from 0 to 6 it sums
     * both request kinds over all listed employees and keeps a ChartItem only where a sum is
     * positive, newest first. Returns null when no reference had any request.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    private ArrayList<ChartItem> getChartItems(JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
        ArrayList<ChartItem> chartItems = new ArrayList();
        NativeSql sql = null;
        ResultSet res = null;

        JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
        // An empty list of groups yields null, which evaluate treats as no data.
        if (codEmpsCodFuncs.size() == 0) {
            JdbcWrapper.closeSession(jdbc);
            jdbc = null;
            return null;
        }

        Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
        Timestamp refAnterior;
        String codUsu = requestBody.get("CODUSULIDER").getAsString();

        // Stays true until some reference has a nonzero count; at the end it chooses between null
        // and the reordered list.
        boolean cancelaAnalise = true;

        for (int count = 0; count <= 6; count++) {
            try {
                // Each pass shifts REFERENCIA back by count units with TimeUtils.dataAdd; the
                // window runs from this value to the start of the next month.
                refAnterior = TimeUtils.dataAdd(referencia, -count, 2);

                sql = new NativeSql(jdbc);

                if (jdbc.isOracle()) {
                    sql.appendSql(" SELECT ");
                    // TRUNC(LAST_DAY(x)) + 1 is midnight of the first day of the following month,
                    // so a reference on day 15 covers day 15 through the whole of the month's last
                    // day.
                    sql.appendSql("   SUM(CASE WHEN REQ.DTCRIACAO >= :REFERENCIA AND REQ.DTCRIACAO < TRUNC(LAST_DAY(:REFERENCIA)) + 1 AND REQ.ORIGEMTIPO='P' THEN 1 ELSE 0 END) AS QTD_AJUSTE_PONTO ");
                    sql.appendSql("   ,SUM(CASE WHEN REQ.DTCRIACAO >= :REFERENCIA AND REQ.DTCRIACAO < TRUNC(LAST_DAY(:REFERENCIA)) + 1 AND REQ.ORIGEMTIPO='F' THEN 1 ELSE 0 END) AS QTD_AFASTAMENTO ");
                } else {
                    sql.appendSql(" SELECT * FROM (SELECT ");
                    sql.appendSql("   SUM(CASE WHEN (REQ.DTCRIACAO >= :REFERENCIA AND REQ.DTCRIACAO < DATEADD(MONTH, DATEDIFF(MONTH, 0, :REFERENCIA) +1, 0)) AND REQ.ORIGEMTIPO='P' THEN 1 ELSE 0 END)AS QTD_AJUSTE_PONTO ");
                    sql.appendSql("   ,SUM(CASE WHEN (REQ.DTCRIACAO >= :REFERENCIA AND REQ.DTCRIACAO < DATEADD(MONTH, DATEDIFF(MONTH, 0, :REFERENCIA) +1, 0)) AND REQ.ORIGEMTIPO='F' THEN 1 ELSE 0 END) AS QTD_AFASTAMENTO ");
                }
                sql.appendSql(" ,:REFERENCIA AS REFERENCIA ");
                sql.appendSql(" FROM ");
                // The join to TFPFUN brings in each requester's situation, dismissal date and
                // transfer date for the filter appended after the groups.
                sql.appendSql("     TFPREQ REQ ");
                sql.appendSql(" INNER JOIN TFPFUN FUN ON FUN.CODEMP = REQ.CODEMP AND FUN.CODFUNC = REQ.CODFUNC");
                // The first parenthesis wraps the whole condition and the second wraps the OR
                // groups. The groups' closing text ends the second one, and the dialect-specific
                // tail ends the first.
                sql.appendSql(" WHERE (( ");

                // Each group adds one parenthesised term ORed to the previous ones, so for two
                // groups the text reads WHERE (( (REQ.CODEMP = a AND ...) OR (REQ.CODEMP = b AND
                // ...) ) AND ( ... )).
                for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
                    String or = (i != 0) ? " OR " : "";

                    List<BigDecimal> codFuncList = new ArrayList();
                    JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
                    // The company code is read with getAsInt and concatenated into the statement
                    // text, while the group's employee codes are collected as BigDecimal for the
                    // IN condition.
                    Integer codEmp = total.get(0).getAsInt();
                    sql.appendSql(or + " (REQ.CODEMP = " + codEmp.toString());

                    JsonArray codFuncs = total.get(1).getAsJsonArray();
                    for (int j = 0; j < codFuncs.size(); j++) {
                        JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
                        codFuncList.add(codFuncElement.get("CODFUNC").getAsBigDecimal());
                    }

                    // SQLUtils builds the IN condition from the collected codes, and the closing
                    // parenthesis ends this group's term.
                    sql.appendSql(" AND ").appendSql(SQLUtils.buildINClauseByValues("REQ.CODFUNC", codFuncList)).appendSql(")");
                }

                // This is ANDed to all the OR groups, which are closed in their own parentheses
                // first. For SITUACAO 0 the employee is kept while DTDEM is on or
                // after the month's reference date. For SITUACAO 8 the same test uses
                // DTTRANSFERENCIA.
                sql.appendSql(") AND (FUN.SITUACAO NOT IN (0,8) OR ((FUN.SITUACAO = 0 AND FUN.DTDEM >= :REFERENCIA ) OR (FUN.SITUACAO = 8 AND FUN.DTTRANSFERENCIA >= :REFERENCIA)))");

                // Oracle needs one more parenthesis to close the outer WHERE group. The other
                // dialect also closes the derived table T and then groups by its column names.
                if (jdbc.isOracle()) {
                    sql.appendSql(" )");
                    sql.appendSql(" GROUP BY 1,2,3 ");
                } else {
                    sql.appendSql(" )) T");
                    sql.appendSql(" GROUP BY QTD_AJUSTE_PONTO, QTD_AFASTAMENTO, REFERENCIA ");
                }

                // The same REFERENCIA binding drives both the month window and the situation
                // filter, so both follow this pass's reference.
                sql.setNamedParameter("REFERENCIA", refAnterior);
                sql.setNamedParameter("CODUSU", codUsu);
                res = sql.executeQuery();

                Timestamp chave = null;

                // JDBC getInt reads a SQL NULL sum as 0, so a reference with no matching requests
                // adds no item.
                if (res.next()) {
                    int qtd_ajuste_ponto = res.getInt("QTD_AJUSTE_PONTO");
                    int qtd_afastamento = res.getInt("QTD_AFASTAMENTO");

                    if (qtd_ajuste_ponto > 0 || qtd_afastamento > 0) {
                        cancelaAnalise = false;
                    }

                    if (qtd_ajuste_ponto > 0 || qtd_afastamento > 0) {
                        chave = res.getTimestamp("REFERENCIA");

                        JsonArray array = new JsonArray();
                        JsonObject object = new JsonObject();
                        object.addProperty("value", qtd_ajuste_ponto);
                        object.addProperty("label", "Ajuste de Ponto");
                        array.add(object);
                        object = new JsonObject();
                        object.addProperty("value", qtd_afastamento);
                        object.addProperty("label", "Afastamento");
                        array.add(object);

                        // The label is the reference as a two-digit month and four-digit year; the
                        // other three arguments are the same for every reference.
                        ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(chave), array, 1, "Reais", null);
                        chartItems.add(chartItem);
                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
                // Setting count past 6 ends the loop after the first failure; items already
                // gathered are kept and the finally block still releases this pass's resources.
                count = 100;
            } finally {
                // Both are reset to null so that, if the next pass fails before assigning them,
                // this pass's objects are not released a second time.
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

        if (cancelaAnalise) {
            return null;
        }

        // The list was filled newest first, so reversing it puts the oldest reference first for
        // the chart.
        return ordenaReferencia(chartItems);
    }

    // Inverte a lista, deixando a referência mais antiga primeiro
    @SuppressWarnings({"rawtypes", "unchecked"})
    private ArrayList<ChartItem> ordenaReferencia(ArrayList<ChartItem> itens) throws Exception {
        // Repeatedly moves the last element to the new list, which leaves the list passed in
        // empty.
        ArrayList<ChartItem> newItens = new ArrayList();

        while (itens.size() > 0) {
            newItens.add(itens.get(itens.size() - 1));
            itens.remove(itens.size() - 1);
        }

        return newItens;
    }

}

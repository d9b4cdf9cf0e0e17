/*
 * Builds a chart of one employee's requests in TFPREQ, counting those with ORIGEMTIPO 'P' (point
 * adjustment) and 'F' (leave) for REFERENCIA and six earlier references made by TimeUtils.dataAdd,
 * each counted up to the end of its own month. evaluate opens a JapeSession and a JDBC wrapper and
 * hands the wrapper to getChartItems. getChartItems runs one query per reference and gathers a
 * ChartItem for each reference with any request. evaluate then reads the analysis row for the
 * given id to title and label the chart. ordenaReferencia turns the newest-first list into
 * oldest-first, and a failure or a period with no requests makes evaluate return null.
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
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class QtdReqPontoAtestadoIndividualUltimosMeses {

    /**
     * Returns null when getChartItems finds nothing or when any step throws; the exception is
     * printed, not rethrown. The finally block closes the JapeSession and the JDBC session on
     * every path, the early null return included.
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

            // getChartItems returns null when no reference had a request, so both null and empty
            // end the analysis before its metadata is read.
            if (chartItems == null || chartItems.isEmpty()) {
                return null;
            }

            // The analysis row for id supplies chart type, name, detail, score and sequence; only
            // its first row is read.
            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();
            // The detail text is set against a "Quantidade" axis, the two series names line up
            // with the two values built per reference in getChartItems, and the last array holds
            // the singular and plural unit words.
            ChartData chartData = new ChartData(
                    analiseRes.getString("CHARTTYPE"),
                    chartItems,
                    new String[]{analiseRes.getString("DETALHEANALISE"), "Quantidade"},
                    new String[]{"Ponto", "Afastamento"},
                    new String[]{"requisição", "requisições"}
            );

            return new AnalyticData(
                    analiseRes.getString("NOMEANALISE") + " de Ajuste de Ponto e Afastamento",
                    analiseRes.getString("DETALHEANALISE"),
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
            // If JapeSession.open or the wrapper lookup threw, these closes run with the handle or
            // wrapper still null.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
            hnd = null;
            jdbc = null;
        }
    }

    /**
     * Reads CODFUNC, CODEMP and REFERENCIA from the request, then queries TFPREQ once for each
     * count from 0 to 6, count 0 being REFERENCIA itself. A ChartItem is added only where at least
     * one of the two sums is positive, so items are gathered newest first. Returns null if no
     * reference had any request.
     */
    @SuppressWarnings("rawtypes")
    private ArrayList<ChartItem> getChartItems(JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
        ArrayList<ChartItem> chartItems = new ArrayList();
        NativeSql sql = null;
        ResultSet res = null;

        String codFunc = requestBody.get("CODFUNC").getAsString();
        String codEmp = requestBody.get("CODEMP").getAsString();
        Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
        Timestamp refAnterior;

        // Stays true until some reference has a nonzero count; at the end it chooses between null
        // and the reordered list.
        boolean cancelaAnalise = true;

        for (int count = 0; count <= 6; count++) {
            try {
                // Each pass shifts REFERENCIA back by count units with TimeUtils.dataAdd; the
                // query window then runs from this value to the start of the next month.
                refAnterior = TimeUtils.dataAdd(referencia, -count, 2);

                sql = new NativeSql(jdbc);

                if (jdbc.isOracle()) {
                    sql.appendSql(" SELECT ");
                    // TRUNC(LAST_DAY(x)) + 1 is midnight of the first day of the following month,
                    // so for a reference on day 15 the window covers day 15 through the whole of
                    // that month's last day.
                    sql.appendSql("   SUM(CASE WHEN DTCRIACAO >= :REFERENCIA AND DTCRIACAO < TRUNC(LAST_DAY(:REFERENCIA)) + 1 AND ORIGEMTIPO='P' THEN 1 ELSE 0 END) AS QTD_AJUSTE_PONTO ");
                    sql.appendSql("   ,SUM(CASE WHEN DTCRIACAO >= :REFERENCIA AND DTCRIACAO < TRUNC(LAST_DAY(:REFERENCIA)) + 1 AND ORIGEMTIPO='F' THEN 1 ELSE 0 END) AS QTD_AFASTAMENTO ");
                } else {
                    sql.appendSql(" SELECT * FROM (SELECT ");
                    // The upper bound is the first day of the next month, excluded, so the whole
                    // of the month's last day is included, as in the Oracle branch.
                    sql.appendSql("   SUM(CASE WHEN (DTCRIACAO >= :REFERENCIA AND DTCRIACAO < DATEADD(MONTH, DATEDIFF(MONTH, 0, :REFERENCIA) +1, 0)) AND ORIGEMTIPO='P' THEN 1 ELSE 0 END)AS QTD_AJUSTE_PONTO ");
                    sql.appendSql("   ,SUM(CASE WHEN (DTCRIACAO >= :REFERENCIA AND DTCRIACAO < DATEADD(MONTH, DATEDIFF(MONTH, 0, :REFERENCIA) +1, 0)) AND ORIGEMTIPO='F' THEN 1 ELSE 0 END) AS QTD_AFASTAMENTO ");
                }
                // The bound reference is selected back so that the chart label is formatted from
                // the row itself.
                sql.appendSql(" ,:REFERENCIA AS REFERENCIA ");
                sql.appendSql(" FROM ");
                sql.appendSql("     TFPREQ ");
                sql.appendSql(" WHERE ");
                sql.appendSql(" ( CODEMP = :CODEMP AND CODFUNC = :CODFUNC ) ");

                // Oracle groups by output positions, while the other dialect closes the derived
                // table T and groups by its column names.
                if (jdbc.isOracle()) {
                    sql.appendSql(" GROUP BY 1,2,3 ");
                } else {
                    sql.appendSql(" ) T");
                    sql.appendSql(" GROUP BY QTD_AJUSTE_PONTO, QTD_AFASTAMENTO, REFERENCIA ");
                }

                sql.setNamedParameter("REFERENCIA", refAnterior);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);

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

                        // The label is the reference formatted as a two-digit month and four-digit
                        // year; the other three arguments are the same for every reference.
                        ChartItem chartItem = new ChartItem(new SimpleDateFormat("MM/yyyy").format(chave), array,
                                1, "Reais", null);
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

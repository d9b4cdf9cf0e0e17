/*
 * Builds a single-item analytic that shows the employee count passed in QTDLIDERADOS as a text
 * label. evaluate reads the TFPANA row for codAna through getInfoAnaliseByCodAna to get the chart
 * type, titles, score and sequence. getChartItems turns the count into the label, and no employee
 * data is queried. Any exception makes evaluate return null, and the session and wrapper are
 * closed in its finally block.
 */
package br.com.meldaria.pes.model.folha.analises.ponto;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.BibliotecaAnalytics;
import br.com.meldaria.pes.model.analytics.ChartData;
import br.com.meldaria.pes.model.analytics.ChartItem;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;

public class QtdLiderados {

    public AnalyticData evaluate(BigDecimal codAna, JsonObject requestBody) {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);

            int qtdLiderados = JsonUtils.getInt(requestBody, "QTDLIDERADOS");
            String tela = JsonUtils.getString(requestBody, "TELA");


            JsonObject infoTFPANA = this.getInfoAnaliseByCodAna(jdbc, codAna);

            ArrayList<ChartItem> chartItems = new ArrayList<>();
            chartItems = this.getChartItems(codAna, qtdLiderados, requestBody);

            String tipoGrafico = JsonUtils.getString(infoTFPANA, "CHARTTYPE");
            // An empty CHARTTYPE is passed on as null rather than as an empty string.
            if ("".equals(tipoGrafico)) tipoGrafico = null;

            String detalheAnalise = JsonUtils.getString(infoTFPANA, "DETALHEANALISE");
            String nomeAnalise = JsonUtils.getString(infoTFPANA, "NOMEANALISE");

            // On the PendenciasPonto screen both name and detail get fixed text. The detail also
            // becomes the first series label of the chart.
            if ("PendenciasPonto".equals(tela)) {
                detalheAnalise = "Colaboradores";
                nomeAnalise = "Quantidade de colaboradores";
            }

            BigDecimal score = JsonUtils.getBigDecimal(infoTFPANA, "SCORE");
            BigDecimal sequencia = JsonUtils.getBigDecimal(infoTFPANA, "SEQUENCIA");

            ChartData chartData = new ChartData(tipoGrafico, chartItems, new String[]{detalheAnalise, "Pessoas", "Qtd."},new String[]{"Pessoas"});

            // The description is left empty, and the NENHUMA unit attaches no currency or hour
            // unit to the count.
            return new AnalyticData(nomeAnalise, "", "", codAna, score, sequencia, chartData, BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);

            hnd = null;
            jdbc = null;
        }
    }

    /**
     * Returns the first TFPANA row matching codAna as a JSON object keyed by column, or null when
     * no row matches. codAna is bound as a named parameter.
     */
    private JsonObject getInfoAnaliseByCodAna(JdbcWrapper jdbc, BigDecimal codAna) throws Exception {
        JsonObject result = null;
        String query = "SELECT * FROM TFPANA WHERE CODANA=:CODANA";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODANA", codAna);
            rs = sql.executeQuery();

            if (rs.next()) {
                result = JsonUtils.buildJsonObjectFromResultSet(rs);
            }

        } catch (Exception e) {
            throw e;
        }finally {
            // A failure while closing the result set is only printed, so it does not replace the
            // query result or an exception already being thrown.
            try {
                if (rs != null) {rs.close(); rs = null;}
            }catch (Exception e2) {
                rs = null;
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }


        return result;
    }

    /**
     * Produces exactly one chart item. Its value is a text label rather than a number, and its
     * description is empty.
     */
    private ArrayList<ChartItem> getChartItems (BigDecimal id,int QtdFuncionarios, JsonObject requestBody){
        ArrayList<ChartItem> analyticItems = new ArrayList<>();
        String qtdFunc = "";
        String descricao = "";
        ArrayList<String> arrayList = new ArrayList<>();

        try {
            //Quantidade de pessoas
            if(QtdFuncionarios > 1) {
                qtdFunc = String.valueOf(QtdFuncionarios) + " pessoas";
            }else {
                qtdFunc = String.valueOf(QtdFuncionarios) + " pessoa";
            }

            arrayList.add(qtdFunc);

            JsonArray array = new JsonArray();
            JsonObject object = new JsonObject();
            object.addProperty("value", arrayList.get(0));
            array.add(object);

                // The third argument is the label list size, which is 1 here.
                ChartItem chartItem = new ChartItem(descricao, array, arrayList.size(), "Reais", null);
                analyticItems.add(chartItem);


        }catch (Exception e){
            e.printStackTrace();
        }

        return analyticItems;
    }
}

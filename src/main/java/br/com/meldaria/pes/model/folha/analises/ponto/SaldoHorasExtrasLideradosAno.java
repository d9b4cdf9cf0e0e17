/*
 * Builds a chart of twelve monthly points for the current year from the EXTRA, EXTRANOT, EXCEDENTE
 * and EXCEDENTENOT columns of a list of employees. evaluate opens the session and wrapper and
 * calls getChartItems. For each month, getChartItems calls getFuncsSaldoHorasExtrasRealizadas,
 * which calls getHoraExtraRealizadaPorFunc per employee. Per-employee totals come back in minutes,
 * are summed per month and converted to hours with two decimals. The analysis row is read only
 * once chart items exist, and the shared wrapper is closed in evaluate's finally block.
 */
package br.com.meldaria.pes.model.folha.analises.ponto;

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
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class SaldoHorasExtrasLideradosAno {
    /**
     * Returns null when getChartItems gives null or an empty list, or when any exception occurs.
     */
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody){

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();

            JdbcWrapperFolha.openSession(jdbc);

            ArrayList<ChartItem> chartItems = new ArrayList<>();
            chartItems = this.getChartItems(id, requestBody, jdbc);
            if(chartItems == null || chartItems.isEmpty()) return null;

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();

            String tela = JsonUtils.getString(requestBody, "TELA");

            String nomeAnalise = analiseRes.getString("NOMEANALISE");
            String detalheAnalise = analiseRes.getString("DETALHEANALISE");


            // The detail is replaced on the PendenciasPonto screen, and in every case it is
            // prefixed with "dos " in the result.
            if ("PendenciasPonto".equals(tela)) {
                detalheAnalise =  "Colaboradores nas Referências";
            }


            // The year in the first series label is read from the clock in the same way
            // getChartItems picks its year.
            int ano = TimeUtils.getYear(TimeUtils.getNow());
            String anoS = String.valueOf(ano);


            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, new String[]{"Ano de "+anoS, "Saldo Acumulado em Horas", "Horas"},new String[]{"Horas"}, new String[]{"hora(s)"});

            return new AnalyticData(nomeAnalise, "dos "+detalheAnalise, "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.HORAS.getValor());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);

            hnd = null;
            jdbc = null;
        }
        return null;
    }

    /**
     * Returns up to twelve items in chronological order, including months whose total is zero. It
     * returns null when the employee list is empty or no month is positive. CODEMPCODFUNC uses the
     * [codEmp, [{CODFUNC: ...}]] pair layout.
     */
    private ArrayList<ChartItem> getChartItems(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        ArrayList<ChartItem> chartItems = new ArrayList<>() ;
        JsonArray itensPorFunc = new JsonArray();

        JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
        if (codEmpsCodFuncs.size() == 0) {
            JdbcWrapper.closeSession(jdbc);
            jdbc = null;
            return null;
        }

        int anoAtual = TimeUtils.getYear(TimeUtils.getNow());
        // The anchor is 1 December of the current year, built from a dd/MM/yyyy string.
        Timestamp referencia = TimeUtils.buildTimestamp("01/12/" + anoAtual);
        Timestamp diaInicio;
        Timestamp diaFim;
        Timestamp refAnterior;
        //Cancela todo o gráfico caso não exista hora extra em nenhuma referência
        boolean cancelaAnalise = true;
        // Meses a retornar no gráfico
        for (int count = 11; count >= 0; count--) {
            try {
                // Count runs from 11 down to 0 and shifts the December anchor back by count units
                // with dataAdd. Count 0 is the anchor itself, and the earliest month is appended
                // first.
                refAnterior = TimeUtils.dataAdd(referencia, -count, 2);
                diaInicio = refAnterior;
                // The range is half-open: the SQL keeps DTMOV >= INICIO and DTMOV < FIM.
                diaFim = TimeUtils.getMonthEnd(refAnterior);

                itensPorFunc = this.getFuncsSaldoHorasExtrasRealizadas(jdbc, codEmpsCodFuncs, diaInicio, diaFim);

                Timestamp chave = null;
                BigDecimal sum =  BigDecimal.ZERO;
                BigDecimal valorEmHoras = BigDecimal.ZERO;

                // Employees without a positive total are absent from itensPorFunc, so an empty
                // list leaves the month at zero.
                Iterator<JsonElement> selIterator = itensPorFunc.iterator();
                JsonObject item;
                while (selIterator.hasNext()) {
                    item = (JsonObject) selIterator.next();
                    // The minutes are summed and the total is divided by 60 after the loop, so 90
                    // minutes becomes 1.50.
                    valorEmHoras  = JsonUtils.getBigDecimal(item, "VALOR_EM_MINUTOS");
                    sum = sum.add(valorEmHoras);
                    chave = refAnterior;

                }
                // The division runs once on the month total, so rounding happens once. For
                // example, 100 minutes give 1.67.
                sum = sum.divide(new BigDecimal(60), 2, RoundingMode.HALF_UP);
                // chave is always refAnterior. This line covers months with no rows, so every
                // month still gets a label.
                if(chave == null) chave = refAnterior;


                if (sum.compareTo(BigDecimal.ZERO) > 0) cancelaAnalise = false;

                JsonArray array = new JsonArray();
                JsonObject object = new JsonObject();
                object.addProperty("value", sum);
                array.add(object);

                int mesInt = TimeUtils.getMonth(chave);
                String mesAbreviado = FolhaDateUtils.getMesStringAbrev(mesInt);

                // Every month is appended, including zero months, which appear as an item with
                // value 0.
                ChartItem chartItem = new ChartItem(mesAbreviado, array, 0, "Horas", null);
                chartItems.add(chartItem);
            }catch (Exception e) {
                e.printStackTrace();
                // Setting count to -100 stops the loop, so an error keeps only the months already
                // added and leaves fewer than twelve items.
                count = -100;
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

        if (cancelaAnalise) return null;

        return chartItems;
    }

    /**
     * Returns one item per employee whose total in the range is positive. Employees with nothing
     * are skipped rather than added with zero.
     */
    private JsonArray getFuncsSaldoHorasExtrasRealizadas(JdbcWrapper jdbc, JsonArray codEmpsCodFuncs, Timestamp diaInicio, Timestamp diaFim) throws Exception{
        JsonArray itens = new JsonArray();
        Iterator<JsonElement> iteIterator = codEmpsCodFuncs.iterator();
        JsonArray empresas;
        BigDecimal codEmp;
        BigDecimal codFunc;
        JsonArray funcs;
        JsonObject item;

        while (iteIterator.hasNext()) {
            empresas = (JsonArray) iteIterator.next();
            codEmp = empresas.get(0).getAsBigDecimal();
            funcs = empresas.get(1).getAsJsonArray();

            Iterator<JsonElement> funIterator = funcs.iterator();
            while (funIterator.hasNext()) {
                codFunc = JsonUtils.getBigDecimal((JsonObject) funIterator.next(), "CODFUNC");
                item = null;

                item = this.getHoraExtraRealizadaPorFunc(jdbc, codEmp, codFunc, diaInicio, diaFim);


                if(item != null) itens.add(item);
            }

        }
        return itens;
    }

    /**
     * Returns null when the summed minutes are zero or less. Otherwise it returns an object with
     * the total, the company and employee codes, and the range as dd/MM/yyyy strings.
     */
    private JsonObject getHoraExtraRealizadaPorFunc(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp diaInicio, Timestamp diaFim) throws Exception{
        JsonObject item = null;
        BigDecimal somaTotalEmMinutos = BigDecimal.ZERO;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(" SELECT ");
            sql.appendSql("   EXTRA, EXTRANOT, EXCEDENTE, EXCEDENTENOT ");
            sql.appendSql(" FROM ");
            sql.appendSql("   TFPPONFECHAMENTO");
            sql.appendSql(" WHERE ");
            sql.appendSql("   CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:INICIO AND DTMOV<:FIM ");
            // The TFPRPO part keeps only dates absent from TFPPONFECHAMENTO for the same employee
            // and range. A day present in both tables is therefore counted once, from
            // TFPPONFECHAMENTO. UNION ALL keeps repeated rows within either part.
            sql.appendSql(" UNION ALL ");
            sql.appendSql(" SELECT ");
            sql.appendSql("   EXTRA, EXTRANOT, EXCEDENTE, EXCEDENTENOT ");
            sql.appendSql(" FROM ");
            sql.appendSql("   TFPRPO ");
            sql.appendSql(" WHERE ");
            sql.appendSql("   DTMOV NOT IN (SELECT DTMOV FROM TFPPONFECHAMENTO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:INICIO AND DTMOV<:FIM) ");
            sql.appendSql(" AND ");
            sql.appendSql("   CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV>=:INICIO AND DTMOV<:FIM ");
            // The same four named parameters serve both parts of the union and the subquery.
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INICIO", diaInicio);
            sql.setNamedParameter("FIM", diaFim);
            rs = sql.executeQuery();
            // Null columns are skipped. For example, a row with EXTRA 30, EXTRANOT null, EXCEDENTE
            // 15 and EXCEDENTENOT 0 adds 45.
            while(rs.next()){
                if(rs.getBigDecimal("EXTRA") != null){
                    somaTotalEmMinutos = somaTotalEmMinutos.add(rs.getBigDecimal("EXTRA"));
                }
                if(rs.getBigDecimal("EXTRANOT")!= null){
                    somaTotalEmMinutos = somaTotalEmMinutos.add(rs.getBigDecimal("EXTRANOT"));
                }
                if(rs.getBigDecimal("EXCEDENTE") != null){
                    somaTotalEmMinutos = somaTotalEmMinutos.add(rs.getBigDecimal("EXCEDENTE"));
                }
                if(rs.getBigDecimal("EXCEDENTENOT") != null){
                    somaTotalEmMinutos = somaTotalEmMinutos.add(rs.getBigDecimal("EXCEDENTENOT"));
                }

            }
            if(somaTotalEmMinutos.compareTo(BigDecimal.ZERO) > 0){
                item = new JsonObject();
                item.addProperty("VALOR_EM_MINUTOS", somaTotalEmMinutos);
                item.addProperty("CODEMP", codEmp);
                item.addProperty("CODFUNC", codFunc);
                item.addProperty("INICIO", StringUtils.formatTimestamp(diaInicio, "dd/MM/yyyy"));
                item.addProperty("FIM", StringUtils.formatTimestamp(diaFim, "dd/MM/yyyy"));
            }


        }catch (Exception e) {
            throw e;
        }finally {
            // A failure while closing the result set is printed and ignored, and the statement is
            // still released after it.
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

        return item;
    }

}

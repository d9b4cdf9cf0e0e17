/*
 * Builds a one-item chart that reports whether any of the listed employees has a vacation
 * acquisition period that has already ended or ends within a configured number of days. evaluate
 * opens the session and reads the analysis row for its name, detail, score and sequence. It then
 * calls GetChartItem, which queries TFPFER for the latest period of each company/employee pair in
 * CODEMPCODFUNC and compares each period's DTFINAQUI with today. The day thresholds for that
 * comparison come from the FPAVIFERDIAS parameter. The single item holds a JSON object with a
 * message under "value" and, when a period qualifies, a "resourceId" entry.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.analytics.BibliotecaAnalytics;
import br.com.meldaria.pes.model.analytics.ChartData;
import br.com.meldaria.pes.model.analytics.ChartItem;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FuncionariosFeriasVencidas {

    /**
     * Returns null when CODEMPCODFUNC is empty or any step throws; in both cases the finally block
     * still closes the session and the JDBC session.
     */
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");

        try {

            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            // Only the first analysis row is read, and its columns fill the AnalyticData below.
            analiseRes.next();

            ArrayList<ChartItem> chartItems = new ArrayList<>();

            // This check runs after the session is opened and the analysis is read, so the early
            // return still relies on the finally block for cleanup.
            if (codEmpsCodFuncs.size() == 0)
                return null;

            chartItems.add(GetChartItem(jdbc, requestBody));

            AnalyticData analyticData = new AnalyticData(
                    analiseRes.getString("NOMEANALISE"),
                    analiseRes.getString("DETALHEANALISE"),
                    "",
                    id,
                    analiseRes.getBigDecimal("SCORE"),
                    analiseRes.getBigDecimal("SEQUENCIA"),
                    new ChartData(
                            null,
                            chartItems,
                            new String[] { "Azul", "Reais", "Qtd." },
                            new String[] { "Média" }),
                    BibliotecaAnalytics.OpcoesUnidade.NENHUMA.getValor());

            return analyticData;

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
     * Builds one OR-joined WHERE clause for all pairs; for example,
     * [[1,[{CODFUNC:10},{CODFUNC:11}]],[2,[{CODFUNC:5}]]] yields "((emp 1/func 10) OR (emp 1/func
     * 11)) OR ((emp 2/func 5))". Any exception leaves the JSON array empty, so the returned item
     * then has a count of 0 and no value.
     */
    private ChartItem GetChartItem(JdbcWrapper jdbc, JsonObject requestBody) {
        JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
        JsonArray array = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;
        try {

            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPFER WHERE ");
            for (int i = 0; i < codEmpsCodFuncs.size(); i++) {
                JsonArray array2 = codEmpsCodFuncs.get(i).getAsJsonArray();
                int codEmp = array2.get(0).getAsInt();

                // The OR prefix is added only from the second company group on, so the clause
                // never starts with an operator.
                String or = i != 0 ? " OR " : "";

                sql.appendSql(or + "(");

                JsonArray codFuncs = array2.get(1).getAsJsonArray();

                for (int j = 0; j < codFuncs.size(); j++) {
                    JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
                    int codFunc = codFuncElement.get("CODFUNC").getAsInt();
                    if (j > 0) {
                        sql.appendSql(" OR ");
                    }

                    // only the most recent vacation period of each employee
                    sql.appendSql("(CODEMP=" + codEmp + " AND CODFUNC=" + codFunc);
                    // A row matches only when both its DTFINAQUI equals the employee's maximum
                    // DTFINAQUI and its SEQUENCIA equals the maximum SEQUENCIA, because the two
                    // maxima are taken separately and joined into one string.
                    sql.appendSql(" AND concatstr(DTFINAQUI, concatstr(' - ' , SEQUENCIA)) = ");
                    sql.appendSql(
                            "(SELECT concatstr(MAX(DTFINAQUI), concatstr(' - ' , MAX(SEQUENCIA))) FROM TFPFER ");

                    sql.appendSql("WHERE CODEMP=" + codEmp + " AND CODFUNC=" + codFunc + "))");
                }

                sql.appendSql(")");

            }

            // Rewrites the buffered SQL for the connection's dialect; it has to run after every
            // append and before executeQuery.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());

            res = sql.executeQuery();

            JsonObject jsonObjectForReturn = new JsonObject();

            String value = "";

            // isBeforeFirst is false only when the query returned no rows, so the default message
            // is kept.
            if (!res.isBeforeFirst()) {
                value = "Não há férias a vencer";

            } else {

                value = "Não há férias a vencer";
                // Entries that fail Integer.parseInt are skipped, including ones with spaces; for
                // example, "30,15,x" gives [15, 30].
                String diasPraVencer = (String) FolhaUtils.getParameterByKey("FPAVIFERDIAS");
                List<Integer> listDias = new ArrayList<Integer>();

                for (String day : diasPraVencer.split(",")) {
                    try {
                        listDias.add(Integer.parseInt(day));
                    } catch (Exception e) {

                    }

                }
                // The list is sorted ascending. Because the first threshold that matches ends the
                // loop, vaiVencer becomes true whenever diasDiff is at most the largest threshold.
                Collections.sort(listDias, new Comparator<Integer>() {

                    @Override
                    public int compare(Integer o1, Integer o2) {
                        return o1.compareTo(o2);
                    }
                });

                Timestamp hoje = TimeUtils.getNow();
                while (res.next()) {
                    Timestamp dtFimAqui = res.getTimestamp("DTFINAQUI");

                    int diasDiff = TimeUtils.getDifference(hoje, dtFimAqui);
                    // jaVenceu is true once the current time is past the period's end date, and
                    // then no threshold is checked.
                    boolean jaVenceu = hoje.after(dtFimAqui);
                    boolean vaiVencer = false;
                    if (listDias.size() > 0 && !jaVenceu) {
                        for (int dia : listDias) {
                            // With thresholds [15, 30] and diasDiff 20, the check 20 <= 15 fails
                            // and 20 <= 30 passes, so the period counts as ending soon.
                            if (diasDiff <= dia) {
                                vaiVencer = true;
                                break;
                            }
                        }
                    }
                    // The first qualifying row decides the message and stops the scan, so a later
                    // overdue row cannot replace "vencendo" with "vencidas".
                    if (jaVenceu || vaiVencer) {
                        value = "Liderados com férias " + (jaVenceu ? "vencidas" : "vencendo");
                        jsonObjectForReturn.addProperty("resourceId", "br.com.meldaria.rh.ProgramacaoFeriasMais");

                        break;
                    }

                }

            }

            jsonObjectForReturn.addProperty("value", value);
            array.add(jsonObjectForReturn);
        } catch (Exception e) {

        }
        // The count passed is the array size: 1 after a normal run, 0 when an exception emptied
        // it.
        return new ChartItem("", array, array.size(), "Reais", null);
    }

}

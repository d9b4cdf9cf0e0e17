/*
 * Builds a chart of overtime payroll event totals for the analysis identified by id. evaluate
 * opens a session and asks getResultSet for payroll rows chosen by the request body. getChartItems
 * then sums VALOR per event description, and the analysis row from AnalyticUtils.getAnalise
 * supplies the chart type, titles, score and sequence. getResultSet answers only ids 47 and 55,
 * each with its own query; any other id, missing input or query error gives null, which evaluate
 * passes on. Rows must arrive ordered by CHAVE, because getChartItems closes a group whenever the
 * description changes.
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

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;

public class CustoTotalHorasExtrasPorEventoColaboradores {

    /**
     * Returns null when there is no query, no matching rows or any exception. The finally block
     * closes the session and the JDBC wrapper on every path, including those early returns.
     */
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody){

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try{
            hnd = JapeSession.open();
            final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // The wrapper session is opened here, before getResultSet runs its queries on jdbc.
            JdbcWrapperFolha.openSession(jdbc);

			ResultSet dadosRes = this.getResultSet(id, requestBody, jdbc);

			if(dadosRes == null)
				return null;

			// isBeforeFirst is false for an empty result, so no chart is built. This also means
			// getChartItems always receives at least one row.
			if (!dadosRes.isBeforeFirst()) {
				dadosRes.close();
				dadosRes = null;
				return null;
			}

			ArrayList<ChartItem> chartItems = new ArrayList<>();
			// The empty list created above is replaced by the list getChartItems returns.
			chartItems = getChartItems(dadosRes);

            ResultSet analiseRes = AnalyticUtils.getAnalise(jdbc, id);
            // Only the first row of the analysis lookup is read; its columns give the chart type,
            // name, detail text, score and sequence.
            analiseRes.next();

			String[] eixos = {"Eventos","Reais"};
			String[] series = {"Valor"};
			ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"),chartItems, eixos, series);
			// BigDecimal.equals also compares scale, so only an id equal to 47 with scale 0 adds
			// the " na Referência Atual" suffix to the detail text.
			String referencia = id.equals(BigDecimal.valueOf(47L)) ? " na Referência Atual":"";
            return new AnalyticData(analiseRes.getString("NOMEANALISE"), analiseRes.getString("DETALHEANALISE")+referencia, "", id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"), chartData, BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());

        }catch(final Exception e){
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
     * Sums VALOR over consecutive rows that share a CHAVE and emits one ChartItem per run, with
     * the total wrapped as [{"value": sum}]. For rows (A,10), (A,5), (B,7) it yields A with 15 and
     * B with 7. Grouping depends on the query's ORDER BY CHAVE, because a description that
     * reappears after another one starts a separate item.
     */
    private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) throws Exception{

        ArrayList<ChartItem> chartItems = new ArrayList<>();
        String chave = null;
        BigDecimal sum = BigDecimal.ZERO;
        while(dadosRes.next()){
            // On the first row chave is taken from that row, so the equality below holds and the
            // first VALOR is added to the zero start.
            if(chave == null)
                chave = dadosRes.getString("CHAVE");

            if(dadosRes.getString("CHAVE").equals(chave)){
                sum = sum.add(dadosRes.getBigDecimal("VALOR"));
            }else{
                JsonArray array = new JsonArray();
                JsonObject object = new JsonObject();
                object.addProperty("value", sum);
                array.add(object);
                ChartItem chartItem = new ChartItem(chave, array, 0, "Reais", null);
                chartItems.add(chartItem);
                chave = dadosRes.getString("CHAVE");
                sum = dadosRes.getBigDecimal("VALOR");
            }
        }
        // The last run is never closed inside the loop, so it is emitted here.
        JsonArray array = new JsonArray();
        JsonObject object = new JsonObject();
        object.addProperty("value", sum);
        array.add(object);
        ChartItem chartItem = new ChartItem(chave, array, 0, "Reais", null);
        chartItems.add(chartItem);
        return chartItems;
    }

    /**
     * Picks a query by id. 47 selects rows for listed company and employee pairs. 55 selects one
     * company, payroll type and reference, optionally narrowed to a department. Returns null for
     * any other id, for missing required input, or when building or running the query throws.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc){
        // Verificando se a consulta é referente a Empresa
        if(id.equals(BigDecimal.valueOf(47)))
        {
            // CODEMPCODFUNC holds pairs of the form [codEmp, [{"CODFUNC": n}, ...]]. An empty
            // array means no query runs.
            JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody,"REFERENCIA");

            if(codEmpsCodFuncs.size() == 0){
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }

            try{
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT ");
                sql.appendSql("   EVE.CODEVENTO,");
                sql.appendSql("   EVE.DESCREVENTO AS CHAVE,");
                sql.appendSql("   FOL.VLREVENTO AS VALOR,");
                sql.appendSql("   FOL.UNIDADE,");
                sql.appendSql("   FOL.CODFUNC,");
                sql.appendSql("   FOL.CODEMP,");
                sql.appendSql("   FOL.REFERENCIA,");
                sql.appendSql("   FOL.TIPFOLHA");
                sql.appendSql(" FROM");
                sql.appendSql("   TFPFOL FOL");
                sql.appendSql("   INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO");
                sql.appendSql("	  INNER JOIN TFPFUN FUN ON FUN.CODEMP = FOL.CODEMP AND FOL.CODFUNC = FUN.CODFUNC");
                sql.appendSql(" WHERE");
                // REFERENCIA is bound as a named parameter. Only rows with a nonzero event value
                // and events whose INFCOMPLRAIS2 is 1 are kept.
                sql.appendSql("   FOL.REFERENCIA = :REFERENCIA AND FOL.VLREVENTO <> 0 ");
                sql.appendSql("   AND (EVE.INFCOMPLRAIS2 = 1 AND FOL.CODEVENTO = EVE.CODEVENTO) ");
                sql.appendSql(" AND ( ");

                // Appends one OR-joined clause per pair. For
                // [[1,[{"CODFUNC":10},{"CODFUNC":12}]],[2,[{"CODFUNC":5}]]] it produces "
                // (FOL.CODEMP = 1 AND FOL.CODFUNC IN ( 10, 12 )) OR  (FOL.CODEMP = 2 AND
                // FOL.CODFUNC IN ( 5 ))".
                for(int i = 0; i < codEmpsCodFuncs.size(); i++){
                    String or = (i == 0) ? "" : " OR ";
                    String codFunc = "";
                    JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
                    Integer codEmp = total.get(0).getAsInt();
                    sql.appendSql(or+" (FOL.CODEMP = "+codEmp.toString());


                    JsonArray codFuncs = total.get(1).getAsJsonArray();
                    for(int j = 0; j < codFuncs.size(); j++){
                        // toPlainString writes codes without exponent notation, so a value of 1E+2
                        // enters the list as 100.
                        JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
                        // convertido para número antes de entrar no SQL
                        codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
                        // No separator follows the last code, so the list has no trailing comma.
                        if(j!=(codFuncs.size()-1))
                            codFunc += ", ";
                    }
                    sql.appendSql(" AND FOL.CODFUNC IN ( "+codFunc+" ))");
                }

                sql.appendSql(" )");
                // Employees with SITUACAO 0 are kept only if DTDEM is on or after the row's
                // reference, and those with 8 only if DTTRANSFERENCIA is. Any other SITUACAO
                // passes.
                sql.appendSql(" AND (FUN.SITUACAO NOT IN (0,8) OR ((FUN.SITUACAO = 0 AND FUN.DTDEM >= FOL.REFERENCIA ) OR (FUN.SITUACAO = 8 AND FUN.DTTRANSFERENCIA >= FOL.REFERENCIA)))");
                // Sorting by CHAVE places rows of one event description next to each other, as
                // getChartItems requires.
                sql.appendSql(" ORDER BY CHAVE, FOL.REFERENCIA DESC");
                sql.setNamedParameter("REFERENCIA", referencia);

                return sql.executeQuery();

            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }
        // Verificando se a consulta é referente a Departamento
        else if(id.equals(BigDecimal.valueOf(55L)))
        {
            // CODEMP and TIPFOLHA are read as strings and later bound as named parameters.
            // REFERENCIA is parsed through JsonUtils.getTimestamp.
            String codEmp = requestBody.get("CODEMP").getAsString();
            Timestamp referencia = JsonUtils.getTimestamp(requestBody,"REFERENCIA");
            String tipFolha = requestBody.get("TIPFOLHA").getAsString();

            // Without a company code or a reference no query runs.
            if(codEmp == null || referencia == null || codEmp.isEmpty()){
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }

            try{

                BigDecimal codDepto = null;
                // CODDEP is optional. When it is absent or JSON null, codDepto stays null, and
                // both the department subquery and its parameter are left out.
                if(requestBody.has("CODDEP"))
                {
                    if(requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull())
                        codDepto = requestBody.get("CODDEP").getAsBigDecimal();
                }

                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql(" SELECT ");
                sql.appendSql("   EVE.CODEVENTO, ");
                sql.appendSql("   EVE.DESCREVENTO AS CHAVE, ");
                sql.appendSql("   FOL.VLREVENTO AS VALOR, ");
                sql.appendSql("   FOL.UNIDADE, ");
                sql.appendSql("   FOL.CODFUNC, ");
                sql.appendSql("   FOL.CODEMP, ");
                sql.appendSql("   FOL.REFERENCIA, ");
                sql.appendSql("   FOL.TIPFOLHA ");
                sql.appendSql(" FROM ");
                sql.appendSql("   TFPFOL FOL ");
                sql.appendSql("   INNER JOIN TFPEVE EVE ON FOL.CODEVENTO = EVE.CODEVENTO ");
                sql.appendSql(" WHERE ");
                sql.appendSql("  (EVE.INFCOMPLRAIS2 = 1 AND FOL.CODEVENTO = EVE.CODEVENTO) ");
                sql.appendSql("   AND (FOL.CODEMP = :CODEMP AND FOL.TIPFOLHA = :TIPFOLHA AND FOL.REFERENCIA = :REFERENCIA) ");
                // Keeps only employees of CODEMP whose CODDEP matches, through a subquery on
                // TFPFUN.
                if(codDepto != null)
                    sql.appendSql(" AND FOL.CODFUNC IN (SELECT CODFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODDEP = :CODDEP) ");
                sql.appendSql(" ORDER BY CHAVE, FOL.REFERENCIA DESC ");
                sql.setNamedParameter("REFERENCIA", referencia);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("TIPFOLHA", tipFolha);
                // CODDEP is bound only when the clause that uses it was appended, keeping the
                // parameters in step with the SQL text.
                if(codDepto != null)
                    sql.setNamedParameter("CODDEP", codDepto);

                return sql.executeQuery();


            }catch (Exception e){
                e.printStackTrace();
                return null;
            }
        }else
            return null;

    }

}

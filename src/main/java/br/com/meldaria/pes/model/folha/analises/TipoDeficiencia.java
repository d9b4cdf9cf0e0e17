/*
 * Counts people by disability type (TIPDEFICIENCIA) and returns the counts as chart data. evaluate
 * opens the Jape and JDBC sessions, gets grouped rows of TIPDEFICIENCIA and QTDPESSOAS from
 * getResultSet, and maps them through getChartItems into one labelled item per row. It then
 * combines these with the analysis metadata from AnalyticUtils.getAnalise. Id 38 counts the listed
 * company/employee pairs in TFPFUN, while id 59 counts employees joined from TFPBAS for a company,
 * payroll type, reference and optional department. Unlike the tenure chart, an empty item list
 * gives null, and the detail text is chosen in code instead of read from the analysis row.
 */
package br.com.meldaria.pes.model.folha.analises;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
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

public class TipoDeficiencia {
    public AnalyticData evaluate(BigDecimal id, JsonObject requestBody) {
        JapeSession.SessionHandle hnd = null ;
        JdbcWrapper jdbc = null ;
        try {
            //abre uma session para execucao das querys
            hnd = JapeSession.open();
            //obtem a facada para a integracao com o banco de dados
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            //obtem o wrapper para a integracao com o banco de dados
            jdbc = dwfFacade.getJdbcWrapper();
            //abre a conexao com o banco de dados
            JdbcWrapperFolha.openSession(jdbc);

            ResultSet dadosRes = getResultSet(id, requestBody, jdbc);
            if(dadosRes == null) {
                return null;
            }
            if (!dadosRes.isBeforeFirst() ) {
                dadosRes.close();
                dadosRes = null;
                return null;
            }
            ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
            chartItems = getChartItems(dadosRes);
            // Returns null when no row had a positive count, so no chart without items is built.
            if(chartItems.isEmpty()) {
                return null;
            }
            ResultSet analiseRes = br.com.meldaria.pes.model.analytics.AnalyticUtils.getAnalise(jdbc, id);
            analiseRes.next();
            String[] eixos = {"", ""};
            String[] series = {"Quantidade"};
            String[] unidades = {"pessoa(s)"};
            ChartData chartData = new ChartData(analiseRes.getString("CHARTTYPE"), chartItems, eixos, series, unidades);
            // For id 59 the detail shown is the fixed text "da Empresa". For any other id it is
            // empty, and DETALHEANALISE from the analysis row is not used.
            String descricao = id.equals(BigDecimal.valueOf(59)) ? "da Empresa" : "";

            // cria o retorno no modelo flat
            return new AnalyticData(analiseRes.getString("NOMEANALISE"), descricao, "",
                    id, analiseRes.getBigDecimal("SCORE"), analiseRes.getBigDecimal("SEQUENCIA"),
                    chartData, br.com.meldaria.pes.model.analytics.BibliotecaAnalytics.OpcoesUnidade.REAIS.getValor());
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
     * Reads every row, one per disability code, and builds one item per row with a positive
     * QTDPESSOAS. Each item also carries an extra JSON object holding the raw TIPDEFICIENCIA code
     * beside its label. For example, rows (null, 4) and ("1", 2) give "Não é portador" with 4 and
     * "Física" with 2, with aux codes null and "1". On an exception, the items built so far are
     * returned.
     */
    private ArrayList<ChartItem> getChartItems(ResultSet dadosRes) {
        ArrayList<ChartItem> chartItems = new ArrayList<ChartItem>();
        JsonObject aux = null;
        String chave = null;
        try {
            while(dadosRes.next()) {
                if(dadosRes.getInt("QTDPESSOAS") > 0) {
                    // A code outside 0–8 does not change chave, so the item inherits the label of
                    // the previous row, or null on the first row; a null TIPDEFICIENCIA (no type
                    // recorded) is counted as not disabled.
                    if(dadosRes.getString("TIPDEFICIENCIA") == null || "0".equals(dadosRes.getString("TIPDEFICIENCIA"))) {
                        chave = "Não é portador";
                    }  else if("1".equals(dadosRes.getString("TIPDEFICIENCIA"))) {
                        chave = "Física";
                    }  else if("2".equals(dadosRes.getString("TIPDEFICIENCIA"))) {
                        chave = "Auditiva";
                    }  else if("3".equals(dadosRes.getString("TIPDEFICIENCIA"))) {
                        chave = "Visual";
                    }  else if("4".equals(dadosRes.getString("TIPDEFICIENCIA"))) {
                        chave = "Intelectual";
                    }  else if("5".equals(dadosRes.getString("TIPDEFICIENCIA"))) {
                        chave = "Múltipla";
                    }  else if("6".equals(dadosRes.getString("TIPDEFICIENCIA"))) {
                        chave = "Reabilitado";
                    }  else if("7".equals(dadosRes.getString("TIPDEFICIENCIA"))) {
                        chave = "Mobilidade reduzida";
                    }  else if("8".equals(dadosRes.getString("TIPDEFICIENCIA"))) {
                        chave = "Mental";
                    }
                    JsonArray array = new JsonArray();
                    JsonObject object = new JsonObject();
                    object.addProperty("value",dadosRes.getInt("QTDPESSOAS"));
                    array.add(object);
                    aux = new JsonObject();
                    aux.addProperty("TIPDEFICIENCIA", dadosRes.getString("TIPDEFICIENCIA"));
                    ChartItem chartItem = new ChartItem(chave,array,dadosRes.getInt("QTDPESSOAS"),"Reais", null, aux);
                    chartItems.add(chartItem);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chartItems;
    }

    /**
     * Chooses the query by id with BigDecimal.equals, which is scale-sensitive, so only 38 or 59
     * with scale 0 select a query; anything else returns null.
     */
    private ResultSet getResultSet(BigDecimal id, JsonObject requestBody, JdbcWrapper jdbc) {
        if(id.equals(BigDecimal.valueOf(38))) {
            JsonArray codEmpsCodFuncs = requestBody.getAsJsonArray("CODEMPCODFUNC");
            // With no company/employee groups, the session is closed and null is returned before
            // any SQL is built.
            if (codEmpsCodFuncs.size() == 0) {
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }
            try {
                NativeSql sql = new NativeSql(jdbc);
                sql.appendSql("SELECT TIPDEFICIENCIA, COUNT(*) AS QTDPESSOAS FROM TFPFUN WHERE ( ");
                for(int i = 0; i < codEmpsCodFuncs.size(); i++) {
                    String or = "";
                    String codFunc = "";
                    if(i != 0) {
                        or = " OR ";
                    }
                    JsonArray total = codEmpsCodFuncs.get(i).getAsJsonArray();
                    // The company code passes through getAsInt and each CODFUNC through
                    // getAsBigDecimal, so only numeric text is concatenated into the SQL.
                    Integer codEmp = total.get(0).getAsInt();
                    sql.appendSql( or + " (CODEMP = " + codEmp.toString());
                    JsonArray codFuncs = total.get(1).getAsJsonArray();
                    for(int j = 0; j < codFuncs.size(); j++) {
                        JsonObject codFuncElement = codFuncs.get(j).getAsJsonObject();
                        // somente valores numericos entram no SQL montado
                        codFunc += codFuncElement.get("CODFUNC").getAsBigDecimal().toPlainString();
                        if(j != codFuncs.size()-1) {
                            codFunc +=", ";
                        }
                    }
                    sql.appendSql(" AND CODFUNC IN ( " + codFunc + " ))");
                }
                sql.appendSql(" )");
                sql.appendSql(" AND SITUACAO NOT IN (0,8) ");
                // Grouping by TIPDEFICIENCIA gives one row per distinct code, including a row for
                // null codes, which getChartItems labels "Não é portador".
                sql.appendSql("GROUP BY TIPDEFICIENCIA HAVING COUNT(*) > 0");
                return sql.executeQuery();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        } else if(id.equals(BigDecimal.valueOf(59))) {
            // CODEMP and REFERENCIA must be present and non-empty, or the method returns null.
            // TIPFOLHA is bound as read, and CODDEP is optional.
            String codEmp = requestBody.get("CODEMP").getAsString();
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "REFERENCIA");
            String tipFolha = requestBody.get("TIPFOLHA").getAsString();
            if(codEmp == null || referencia == null || codEmp.isEmpty()) {
                JdbcWrapper.closeSession(jdbc);
                jdbc = null;
                return null;
            }
            try {
                BigDecimal codDep = null;
                if(requestBody.has("CODDEP") && requestBody.get("CODDEP") != null && !requestBody.get("CODDEP").isJsonNull()) {
                    codDep = requestBody.get("CODDEP").getAsBigDecimal();
                }

                NativeSql sql = new NativeSql(jdbc);

                sql.appendSql(" SELECT  ");
                sql.appendSql("  FUN.TIPDEFICIENCIA ");
                sql.appendSql("  ,COUNT(*) AS QTDPESSOAS ");
                sql.appendSql(" FROM  ");
                sql.appendSql("     TFPBAS BAS ");
                sql.appendSql(" INNER JOIN  ");
                // The join matches both CODFUNC and CODEMP, so a TFPBAS row links only to the
                // TFPFUN row of the same company and employee code.
                sql.appendSql("     TFPFUN FUN ON BAS.CODFUNC = FUN.CODFUNC AND BAS.CODEMP = FUN.CODEMP ");
                sql.appendSql(" WHERE  ");
                // Unlike the id 38 query, no SITUACAO filter is applied here. People are selected
                // by having a TFPBAS row for the given company, payroll type and reference.
                sql.appendSql("     BAS.CODEMP = :CODEMP AND BAS.TIPFOLHA = :TIPFOLHA AND BAS.REFERENCIA = :REFERENCIA ");
                if (codDep != null) {
                    sql.appendSql(" AND FUN.CODDEP = :CODDEP");
                }
                sql.appendSql(" GROUP BY FUN.TIPDEFICIENCIA HAVING COUNT(*) > 0");
                sql.setNamedParameter("REFERENCIA", referencia);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("TIPFOLHA", tipFolha);
                if (codDep != null) {
                    sql.setNamedParameter("CODDEP", codDep);
                }
                return sql.executeQuery();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }
        return null;
    }
}

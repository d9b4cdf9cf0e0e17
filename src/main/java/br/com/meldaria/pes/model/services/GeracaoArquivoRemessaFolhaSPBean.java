/*
 * Serves two remote calls. getRegistros queries TFPBAS rows joined to TFPFUN, filtered by optional
 * request fields, and returns them as a JSON array. gerarArquivoRemessa hands client-supplied
 * records to ProcessadorEDIFolha.processa and returns its result. Both read input from the
 * ServiceContext JSON body and set the response in finally, either a FolhaReturnObject success
 * wrapper or an exception wrapper; on any exception they also mark the inherited context
 * rollback-only. The static mapTipoFolhas table is shared by every instance and turns stored
 * TIPFOLHA codes into labels.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.guias.ProcessadorEDIFolha;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.HashMap;

import javax.ejb.SessionBean;

public class GeracaoArquivoRemessaFolhaSPBean extends BaseSPBean implements SessionBean {
    /**
     * Holds both directions in one map: each code maps to its label and each label maps back to
     * its code, which works because no label equals a code. It is filled once by the static block
     * and only read afterwards in this class; a code absent from the map yields null from get.
     */
    private static HashMap<String, String> mapTipoFolhas = new HashMap<>();

    static {
        mapTipoFolhas.put("A", "Adiantamento");
        mapTipoFolhas.put("D", "13º Salário");
        mapTipoFolhas.put("F", "Férias");
        mapTipoFolhas.put("1", "Férias Partidas 2");
        mapTipoFolhas.put("2", "Férias Partidas 3");
        mapTipoFolhas.put("L", "Resilição");
        mapTipoFolhas.put("N", "Mensal");
        mapTipoFolhas.put("P", "Pensionista");
        mapTipoFolhas.put("R", "Rescisão");
        mapTipoFolhas.put("S", "Semanal");
        mapTipoFolhas.put("C", "Rescisão Complementar");
        mapTipoFolhas.put("U", "Participação nos Lucros");
        mapTipoFolhas.put("O", "Complementar");
        mapTipoFolhas.put("M", "Suplementar");
        mapTipoFolhas.put("I", "Intermitente");

        mapTipoFolhas.put("Adiantamento", "A");
        mapTipoFolhas.put("13º Salário", "D");
        mapTipoFolhas.put("Férias", "F");
        mapTipoFolhas.put("Férias Partidas 2", "1");
        mapTipoFolhas.put("Férias Partidas 3", "2");
        mapTipoFolhas.put("Resilição", "L");
        mapTipoFolhas.put("Mensal", "N");
        mapTipoFolhas.put("Pensionista", "P");
        mapTipoFolhas.put("Rescisão", "R");
        mapTipoFolhas.put("Semanal", "S");
        mapTipoFolhas.put("Rescisão Complementar", "C");
        mapTipoFolhas.put("Participação nos Lucros", "U");
        mapTipoFolhas.put("Complementar", "O");
        mapTipoFolhas.put("Suplementar", "M");
        mapTipoFolhas.put("Intermitente", "I");
    }

    /**
     * Builds the SELECT text step by step and registers a named parameter on the FolhaSqlProvider
     * each time a filter clause is appended, so text and parameters stay in step. A filter is
     * skipped when its request field is missing or empty; with no filters, every row passing the
     * base WHERE is returned.
     */
    public void getRegistros(ServiceContext ctx) throws MGEModelException {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        FolhaSqlProvider sqlProvider = null;
        JsonObject calculo = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            // Opened here and closed in finally through JdbcWrapper.closeSession on the same
            // wrapper.
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();
            String codEmp = JsonUtils.getString(requestBody, "codEmp");
            String codFunc = JsonUtils.getString(requestBody, "codFunc");
            String dataRef = JsonUtils.getString(requestBody, "dataRef");
            String dataPagamento = JsonUtils.getString(requestBody, "dataPagamento");
            String tipoFolha = JsonUtils.getString(requestBody, "tipoFolha");
            String codDepartamento = JsonUtils.getString(requestBody, "codDepartamento");
            String codBanco = JsonUtils.getString(requestBody, "codBanco");
            String codAgencia = JsonUtils.getString(requestBody, "codAgencia");

            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            // The provider must exist before the filters, because setNamedParameter is called
            // while the SQL text grows; the Oracle flag comes from the open wrapper.
            sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                    .setJsonInfo(jsonInfo)
                    .setOracle(jdbc.isOracle())
                    .build();

            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append("SELECT ");
            // The trailing numbers only mark select-list positions; rows are read back by column
            // name, so reordering columns does not break the loop below.
            stringBuilder.append("\tBAS.SALLIQ, "); // 0
            stringBuilder.append("\tBAS.TIPFOLHA, "); // 1
            stringBuilder.append("\tBAS.REFERENCIA, "); // 2
            stringBuilder.append("\tBAS.DTPAGAMENTO, "); // 3
            stringBuilder.append("\tBAS.CODEMP, "); // 4
            // Company, department, bank, agency and account-class labels come from scalar
            // subqueries, so a row still appears when no label matches; that label is then null.
            stringBuilder.append("\t(SELECT EMP.RAZAOSOCIAL FROM TSIEMP EMP WHERE CODEMP = BAS.CODEMP) RAZAOSOCIAL, "); // 5
            stringBuilder.append("\tBAS.CODFUNC, "); // 6
            stringBuilder.append("\tFUN.NOMEFUNC, "); // 7
            stringBuilder.append("\tFUN.CODDEP, "); // 8
            stringBuilder.append("\t(SELECT DEP.DESCRDEP FROM TFPDEP DEP WHERE DEP.CODDEP = FUN.CODDEP) DESCRDEP, "); // 9
            stringBuilder.append("\tFUN.CODBCO, "); // 10
            stringBuilder.append("\t(SELECT BCO.NOMEBCO FROM TSIBCO BCO WHERE BCO.CODBCO = FUN.CODBCO) NOMEBCO, "); // 11
            stringBuilder.append("\tFUN.CODAGE, "); // 12
            // The agency is matched on both CODAGE and CODBCO, so the name comes from the
            // employee's own bank.
            stringBuilder.append("\t(SELECT AGE.NOMEAGE FROM TSIAGE AGE WHERE AGE.CODAGE = FUN.CODAGE AND AGE.CODBCO = FUN.CODBCO) NOMEAGE, "); // 13
            stringBuilder.append("\tFUN.CODCTABCO, "); // 14
            stringBuilder.append("\t(SELECT CTA.CLASSE FROM TSICTA CTA WHERE convertToChar(CTA.CODCTABCOINT) = FUN.CODCTABCO) TIPCONTA "); // 15
            stringBuilder.append("FROM TFPBAS BAS ");
            stringBuilder.append("INNER JOIN TFPFUN FUN ON FUN.CODFUNC = BAS.CODFUNC AND FUN.CODEMP = BAS.CODEMP ");
            // Base filter: only employees with bank, agency and account codes filled in and SALLIQ
            // above zero are listed.
            stringBuilder.append("WHERE FUN.CODBCO IS NOT NULL AND FUN.CODAGE IS NOT NULL AND FUN.CODCTABCO IS NOT NULL AND BAS.SALLIQ > 0");

            if (codEmp != null && !codEmp.isEmpty()) {
                stringBuilder.append(" AND BAS.CODEMP = :CODEMP");
                sqlProvider.setNamedParameter("CODEMP", codEmp);
            }

            if (codFunc != null && !codFunc.isEmpty()) {
                stringBuilder.append(" AND BAS.CODFUNC = :CODFUNC");
                sqlProvider.setNamedParameter("CODFUNC", codFunc);
            }

            if (dataRef != null && !dataRef.isEmpty()) {
                stringBuilder.append(" AND BAS.REFERENCIA = :REFERENCIA");
                sqlProvider.setNamedParameter("REFERENCIA", dataRef);
            }

            if (dataPagamento != null && !dataPagamento.isEmpty()) {
                stringBuilder.append(" AND BAS.DTPAGAMENTO = :DTPAGAMENTO");
                sqlProvider.setNamedParameter("DTPAGAMENTO", dataPagamento);
            }

            // ALL adds no clause, so every type is returned; FALL adds an IN list of F, 1 and 2,
            // which the map labels Férias, Férias Partidas 2 and Férias Partidas 3; any other
            // value must equal TIPFOLHA exactly.
            if (tipoFolha != null && !tipoFolha.isEmpty()) {
                if (!tipoFolha.equals("ALL")) {
                    stringBuilder.append(" AND ");
                    if (tipoFolha.equals("FALL")) stringBuilder.append(" BAS.TIPFOLHA IN ('F','1','2')");
                    else stringBuilder.append(" BAS.TIPFOLHA = :TIPFOLHA");
                }
                sqlProvider.setNamedParameter("TIPFOLHA", tipoFolha);
            }

            if (codDepartamento != null && !codDepartamento.isEmpty()) {
                stringBuilder.append(" AND FUN.CODDEP = :CODDEP");
                sqlProvider.setNamedParameter("CODDEP", codDepartamento);
            }

            if (codBanco != null && !codBanco.isEmpty()) {
                stringBuilder.append(" AND FUN.CODBCO = :CODBCO");
                sqlProvider.setNamedParameter("CODBCO", codBanco);
            }

            if (codAgencia != null && !codAgencia.isEmpty()) {
                stringBuilder.append(" AND FUN.CODAGE = :CODAGE");
                sqlProvider.setNamedParameter("CODAGE", codAgencia);
            }

            // Sorting by employee name fixes the order of the JSON array the client receives.
            stringBuilder.append(" ORDER BY FUN.NOMEFUNC ASC ");

            sqlProvider.setSqlStatement(stringBuilder.toString());

            sql = sqlProvider.getNativeSql(jdbc);

            res = sql.executeQuery();

            // Each row becomes one JSON object; reference date and payroll type are sent twice,
            // once formatted (dataRef, tipoFolha) and once as stored (dtRef, tipFolha).
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("salLiq", res.getString("SALLIQ"));
                resultJson.addProperty("codEmp", res.getString("CODEMP"));
                resultJson.addProperty("razaoSocial", res.getString("RAZAOSOCIAL"));
                resultJson.addProperty("codFunc", res.getString("CODFUNC"));
                resultJson.addProperty("nomeFunc", res.getString("NOMEFUNC"));
                // MM/yyyy keeps only the month and year of the reference. A null REFERENCIA or
                // DTPAGAMENTO makes format throw, which jumps to the catch block and fails the
                // whole result, not just that row.
                resultJson.addProperty("dataRef", new SimpleDateFormat("MM/yyyy").format(res.getTimestamp("REFERENCIA")));
                resultJson.addProperty("dtRef", res.getString("REFERENCIA"));
                resultJson.addProperty("dataPagamento", new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("DTPAGAMENTO")));
                // An unknown code gives a null label, while tipFolha still carries the raw code.
                resultJson.addProperty("tipoFolha", mapTipoFolhas.get(res.getString("TIPFOLHA")));
                resultJson.addProperty("tipFolha", res.getString("TIPFOLHA"));
                resultJson.addProperty("codDep", res.getString("CODDEP"));
                resultJson.addProperty("descrDep", res.getString("DESCRDEP"));
                resultJson.addProperty("codBco", res.getString("CODBCO"));
                resultJson.addProperty("nomeBco", res.getString("NOMEBCO"));
                resultJson.addProperty("codAge", res.getString("CODAGE"));
                resultJson.addProperty("nomeAge", res.getString("NOMEAGE"));
                resultJson.addProperty("codConta", res.getString("CODCTABCO"));
                resultJson.addProperty("tipConta", res.getString("TIPCONTA"));

                result.add(resultJson);
            }

            // Reached only after every row is read; the provider is handed to the success object
            // along with the rows.
            calculo = FolhaReturnObject.createSuccessReturnObject("registrosRemessa", result, sqlProvider);

        } catch (Exception e) {
            // Any exception, whether from SQL, reading a column or date formatting, replaces the
            // result with this error object.
            calculo = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os registros.", e);
            if (context != null) context.setRollbackOnly();
        } finally {
            // The response is set before any cleanup, so it is in place whether the try block
            // succeeded or failed.
            ctx.setJsonResponse(calculo);
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);

            // Each resource is released only if it was created; variables stay null when an
            // earlier step threw.
            if (sqlProvider != null) {
                sqlProvider.releaseResources();
                sqlProvider = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            // A close failure is only printed, so it does not throw out of finally.
            if (res != null) {
                try {
                    res.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                res = null;
            }
        }
    }

    /**
     * Reads the records, layout code, account code and dataPagamentoArquivo from the body and
     * passes them unchanged to the processor, wrapping its JSON under the key result. Unlike
     * getRegistros, it opens no JapeSession or JDBC session here, and it reports failures with the
     * same message.
     */
    public void gerarArquivoRemessa(ServiceContext ctx) {
        JsonObject result = new JsonObject();

        try {
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonArray registros = JsonUtils.getJsonArray(requestBody, "registros");
            BigDecimal codLayout = JsonUtils.getBigDecimal(requestBody, "codLayout");
            BigDecimal codConta = JsonUtils.getBigDecimal(requestBody, "codConta");
            Timestamp dataPagamento = JsonUtils.getTimestamp(requestBody, "dataPagamentoArquivo");

            ProcessadorEDIFolha processadorEDIFolha = new ProcessadorEDIFolha();
            // A new processor is created per call, so no processor instance is shared between
            // requests.
            result = processadorEDIFolha.processa(registros, codLayout, codConta, dataPagamento);
            result = FolhaReturnObject.createSuccessReturnObject("result", result);
        } catch (Exception e) {
            result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os registros.", e);
            if (context != null) context.setRollbackOnly();
        } finally {
            // Runs on both paths, so the client receives either the wrapped processor result or
            // the error object.
            ctx.setJsonResponse(result);
        }
    }

}

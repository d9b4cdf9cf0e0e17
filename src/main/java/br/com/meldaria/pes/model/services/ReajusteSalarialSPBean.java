/*
 * Serves the salary readjustment screens of a payroll module: each public method reads a JSON body
 * from the ServiceContext, opens a Jape session and a JDBC wrapper, queries or changes payroll
 * tables, and sets a JSON reply built by FolhaReturnObject. The main flow runs getFuncionarios to
 * list candidate employees, buscaValoresParaConferencia to compute each one's proposed salary, and
 * lancaReajusteSalarial to save the employees that call returned. The saving goes through the
 * inner ReajusteSalarial class, which updates TFPFUN or inserts request rows and writes the TFPOCO
 * occurrence. cancelarReajusteSalarial undoes a readjustment, and the remaining methods feed
 * selectors and validations.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.ReajusteSalarialHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.Iterator;

import javax.ejb.SessionBean;

/**
 * Service bean whose public methods are independent entry points; they keep no per-request state
 * in fields, and each releases its session and connection in its own finally block. Several of
 * them, on failure, call setRollbackOnly on the inherited context when it is present.
 */
public class ReajusteSalarialSPBean extends BaseSPBean implements SessionBean {

  private static final long serialVersionUID = 1L;
  
  /**
   * Day/month/year pattern; getFuncionarios declares a local with the same pattern that hides this
   * field.
   */
  private final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

  /**
   * Lists the employees of one company that can take part in a readjustment. The SQL text is
   * assembled from the request flags, and its parameters are bound on a FolhaSqlProvider. Every
   * row becomes one JSON object in returnFiltro, with totalSize and pksResult taken from the
   * provider. With temReajuste the list is instead the employees that already have a readjustment
   * occurrence in the reference month.
   */
  public void getFuncionarios(ServiceContext ctx) throws MGEModelException {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    ResultSet res = null;
    NativeSql sql = null;
    FolhaSqlProvider sqlProvider = null;
    // Starts as an empty object so the finally block has something to send if opening the session
    // fails.
    JsonObject funcionario = new JsonObject();

    try {
      hnd = JapeSession.open();
      jdbc = DBUtils.openConnection();

      JsonArray result = new JsonArray();

      JsonObject requestBody = ctx.getJsonRequestBody();

      // Stays empty unless temReajuste loads the parameter below; an empty value skips the EXISTS
      // filter on occurrence codes.
      String codHistOcorrencia = "";
      String codEmp = JsonUtils.getString(requestBody, "codEmp");
      String codSind = JsonUtils.getString(requestBody, "codSind");
      String dataRef = JsonUtils.getString(requestBody, "dataRef");
      int sequenciaAnterior = JsonUtils.getInt(requestBody, "sequenciaAnterior");
      String processoAnterior = JsonUtils.getString(requestBody, "processoAnterior");
      int sequenciaPosterior = JsonUtils.getInt(requestBody, "sequenciaPosterior");
      String processoPosterior = JsonUtils.getString(requestBody, "processoPosterior");
      int sequencia = JsonUtils.getInt(requestBody, "sequencia");
      String processo = JsonUtils.getString(requestBody, "processo");
      // Single history code used only by the JA_TEVE_REAJUSTE column; it is distinct from the code
      // list read from the parameter in temReajuste mode.
      int codHistOcor = JsonUtils.getInt(requestBody, "codHistOcorrencia");
      boolean temReajuste = JsonUtils.getBoolean(requestBody, "temReajuste");
      boolean considerarDemitidos = JsonUtils.getBoolean(requestBody, "considerarDemitidos");
      boolean considerarProjAPIDentroDataBase = JsonUtils.getBoolean(requestBody, "considerarProjAPIDataBase");
      boolean readequaAposDtBase = JsonUtils.getBoolean(requestBody, "readequa");
      // True only when both dismissed employees and the notice projection are asked for; it
      // selects the combined WHERE branch instead of the separate filters.
      boolean consideraDemitidoEProjecaoAPI = (considerarDemitidos && considerarProjAPIDentroDataBase);
      
      SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

      JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
      
      // In temReajuste mode the three dismissal and projection flags are forced off. The WHERE
      // then falls into the separate-filters branch and keeps employees of situation 0. Every
      // union-specific column and filter is skipped, because each of them also requires
      // temReajuste to be false.
      if (temReajuste) {
        // The parameter text is inserted as is inside the IN list of the occurrence filter, so it
        // must be a comma-separated list of history codes.
        codHistOcorrencia =  (String) FolhaUtils.getParameterByKey("FPCODHISREA");
        considerarProjAPIDentroDataBase = false;
        considerarDemitidos = false;
        consideraDemitidoEProjecaoAPI = false;
      }

      // Starts true because the WHERE already holds the CODEMP condition, so each later optional
      // filter is joined with AND.
      boolean hasParams = true;

      // The provider takes the request's jsonInfo and wraps this statement as a sub-select for the
      // database flavour it is given. It holds the named parameters and later supplies the row
      // count and pksResult added to the reply.
      sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
        .setJsonInfo(jsonInfo)
        .useAsSubSelect()
        .setOracle(jdbc.isOracle())
        .build();

      StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("SELECT ");
      stringBuilder.append("FUN.CODEMP AS CODEMP ");
      stringBuilder.append(",(SELECT NOMEFANTASIA FROM TSIEMP WHERE CODEMP = FUN.CODEMP) AS NOMEFANTASIA ");
      stringBuilder.append(",FUN.CODFUNC AS CODFUNC ");
      stringBuilder.append(",FUN.NOMEFUNC AS NOMEFUNC ");
      stringBuilder.append(",FUN.SEXO ");
      stringBuilder.append(",FUN.CODDEP ");
      stringBuilder.append(",FUN.CODCARGO ");
      stringBuilder.append(",FUN.CODFUNCAO ");
      stringBuilder.append(",FUN.CODSIND ");
      // JA_TEVE_REAJUSTE is 1 when the employee already has an occurrence with the requested
      // history code starting exactly on dataRef, and null otherwise; buscaValoresParaConferencia
      // rejects an employee for whom it is set.
      stringBuilder.append(",(SELECT 1 FROM TFPOCO WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND CODHISTOCOR= :CODHISTOCOR AND DTINICOCOR = :DATAREF) AS JA_TEVE_REAJUSTE ");
      stringBuilder.append(",FUN.SALBASEANTERIOR AS ULTIMOSALBASE ");
      stringBuilder.append(",FUN.SALBASE ");
      stringBuilder.append(",FUN.DTADM ");
      stringBuilder.append(",FUN.DTDEM ");
      stringBuilder.append(",(SELECT DESCRDEP FROM TFPDEP WHERE CODDEP = FUN.CODDEP) AS DEPARTAMENTO ");
      stringBuilder.append(",(SELECT DESCRCARGO FROM TFPCAR WHERE CODCARGO = FUN.CODCARGO) AS CARGO ");
      stringBuilder.append(",(SELECT NOMESIND FROM TFPSIN WHERE CODSIND = FUN.CODSIND) AS SINDICATO ");
      // The notice projection is the notice date plus its days minus one, taken from a notice of
      // type 2 that has neither a cancel date nor a cancel reason; a 30-day notice given on the
      // 1st projects to the 30th. Matching on :CODEMP here gives the same rows as FUN.CODEMP,
      // because the WHERE restricts the company.
      stringBuilder.append(",(SELECT (DTAVISO + DIASAVISO - 1) AS DTPROJECAOAPI FROM TFPAVI AVI ");
      stringBuilder.append("WHERE AVI.CODEMP = :CODEMP AND AVI.CODFUNC = FUN.CODFUNC  AND AVI.TIPAVISO = 2 ");
      stringBuilder.append("AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL) AS DTPROJECAOAPI ");
      
      //Campos referentes ao reajuste sindical
      if(codSind != null && !codSind.isEmpty() && !temReajuste) {
        // With a union chosen outside temReajuste mode, DTDATABASE is the base date of the
        // convention picked by union, sequence and process among the rows flagged REAJSINDICAL =
        // 'S'.
        stringBuilder.append(",(SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S') AS DTDATABASE ");
        // VALIDACAO_PROJ_API is 'S' for an employee dismissed on or before that base date whose
        // notice projection reaches it or a later day. It is 'N' otherwise, including when there
        // is no active notice.
        stringBuilder.append(" ,(CASE WHEN ( ");
        stringBuilder.append(" ((SELECT (DTAVISO + DIASAVISO - 1) AS DTPROJECAOAPI FROM TFPAVI AVI ");
        stringBuilder.append(" WHERE AVI.CODEMP = FUN.CODEMP AND AVI.CODFUNC = FUN.CODFUNC  AND AVI.TIPAVISO = 2 AND  FUN.CODSIND = :CODSIND AND FUN.CODEMP = :CODEMP  ");
        stringBuilder.append(" AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL) ");
        stringBuilder.append("  >= (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S') ");
        stringBuilder.append(" AND FUN.DTDEM IS NOT NULL AND FUN.DTDEM <= (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S')) ");
        stringBuilder.append(" ) THEN 'S' ELSE 'N' END) AS VALIDACAO_PROJ_API ");
        // TEMREAJUSTEANTERIOR and TEMREAJUSTEPOSTERIOR count the employee's occurrences tied to
        // the previous and the following convention of the union; buscaValoresParaConferencia
        // refuses the employee when a later convention exists and the second count is above zero.
        stringBuilder.append(" ,(SELECT COUNT(*) FROM VGF_TFPOCO_TFPOCORJS OCO WHERE OCO.CODEMP = FUN.CODEMP AND OCO.CODFUNC = FUN.CODFUNC AND OCO.CODSIND = :CODSIND AND OCO.PROCESSOCNV = :PROCESSOANTERIOR  AND OCO.SEQUENCIACNV = :SEQUENCIAANTERIOR) TEMREAJUSTEANTERIOR ");
        stringBuilder.append(" ,(SELECT COUNT(*) FROM VGF_TFPOCO_TFPOCORJS OCO WHERE OCO.CODEMP = FUN.CODEMP AND OCO.CODFUNC = FUN.CODFUNC AND OCO.CODSIND = :CODSIND AND OCO.PROCESSOCNV = :PROCESSOPOSTERIOR  AND OCO.SEQUENCIACNV = :SEQUENCIAPOSTERIOR) TEMREAJUSTEPOSTERIOR ");
      }else{
        // Without a union, or in temReajuste mode, constant columns keep DTDATABASE and
        // VALIDACAO_PROJ_API readable by the loop; the two count columns are absent, which is why
        // the loop reads them only under the same condition.
        stringBuilder.append(",NULL AS DTDATABASE ");
        stringBuilder.append(", 'N' AS VALIDACAO_PROJ_API");
      }

      stringBuilder.append(",FUN.SITUACAO ");
      stringBuilder.append(",FUN.VINCULO ");
      stringBuilder.append(",FUN.TIPSAL ");
      stringBuilder.append(",FUN.CODCATEGESOCIAL ");
      // REFERENCIAATUAL is the company's current payroll reference; the inner join drops every
      // employee of a company that has no TFPEMP row.
      stringBuilder.append(",PEMP.REFERENCIA AS REFERENCIAATUAL ");
      stringBuilder.append("FROM TFPFUN FUN ");
      stringBuilder.append("INNER JOIN TFPEMP PEMP ON FUN.CODEMP = PEMP.CODEMP ");
      stringBuilder.append("WHERE FUN.CODEMP = :CODEMP ");
      // Combined branch: after the union filter and the exclusion of situation 8 and link 99, an
      // employee passes when any of three cases holds. The first is no dismissal date and a
      // situation other than 0. The second is situation 0 and a dismissal between the convention's
      // base date and its signature date. The third is a dismissal on or before the base date with
      // a notice projection that reaches it.
      if(consideraDemitidoEProjecaoAPI) {
        stringBuilder.append(hasParams ? " AND " : "");
        stringBuilder.append(" FUN.CODSIND = :CODSIND ");
        sqlProvider.setNamedParameter("CODSIND", codSind);
        hasParams = true;
        stringBuilder.append("AND FUN.SITUACAO NOT IN (8) AND FUN.VINCULO <> 99 ");
        // The parentheses opened here close after the projection case, so the three cases are
        // joined by OR inside one group and the group as a whole is ANDed with the rest of the
        // WHERE.
        stringBuilder.append("AND ((FUN.DTDEM IS NULL AND FUN.SITUACAO <> 0 OR (FUN.DTDEM IS NOT NULL AND FUN.SITUACAO = 0 ");
        // The inner subquery finds the chosen convention's base date and the outer one returns
        // that same date from the union's flagged conventions; the signature date below is found
        // the same way.
        stringBuilder.append("	AND DTDEM >= (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND DTDATABASE = (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S') AND REAJSINDICAL = 'S') ");
        stringBuilder.append("	AND DTDEM <= (SELECT DTASSINATURA FROM TFPCNV WHERE CODSIND = :CODSIND AND DTDATABASE = (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S') AND REAJSINDICAL = 'S'))) ");
        stringBuilder.append("	OR  ");
        stringBuilder.append(" ((SELECT (DTAVISO + DIASAVISO - 1) AS DTPROJECAOAPI FROM TFPAVI AVI ");
        stringBuilder.append(" WHERE AVI.CODEMP = FUN.CODEMP AND AVI.CODFUNC = FUN.CODFUNC  AND AVI.TIPAVISO = 2 AND  FUN.CODSIND = :CODSIND AND FUN.CODEMP = :CODEMP  ");
        stringBuilder.append(" AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL) ");
        stringBuilder.append("  >= (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S') ");
        stringBuilder.append(" AND FUN.DTDEM IS NOT NULL AND FUN.DTDEM <= (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S')) ");
        stringBuilder.append(") ");
      }else{
        // Opens a group that the projection OR below closes; the always-true start lets each
        // following filter begin with AND inside the group.
        if(considerarProjAPIDentroDataBase)
          stringBuilder.append("AND (1 = 1 ");
        // Situation 0 rows stay in the list only when dismissed employees are wanted or in
        // temReajuste mode; situation 8 and link 99 are excluded in both cases.
        if(considerarDemitidos || temReajuste) {
          stringBuilder.append("AND FUN.SITUACAO NOT IN (8) AND FUN.VINCULO <> 99 ");
        } else {
          stringBuilder.append("AND FUN.SITUACAO NOT IN (8, 0) AND FUN.VINCULO <> 99 ");
        }
        if(codSind != null && !codSind.isEmpty() && !temReajuste) {
          stringBuilder.append(hasParams ? " AND " : "");
          stringBuilder.append(" FUN.CODSIND = :CODSIND ");
          sqlProvider.setNamedParameter("CODSIND", codSind);
          hasParams = true;
        }
        // Dismissed employees are kept only when their dismissal falls between the chosen
        // convention's base date and its signature date, both inclusive; employees without a
        // dismissal date pass this filter.
        if(considerarDemitidos && (codSind != null && !codSind.isEmpty()) && !temReajuste) {
          stringBuilder.append(" AND ((FUN.DTDEM IS NULL) OR (FUN.DTDEM IS NOT NULL AND FUN.DTDEM >= (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S')  ");
          stringBuilder.append(" 	AND DTDEM <= (SELECT DTASSINATURA FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S'))) ");
        }
        // The OR here is grouped with the preceding conditions by the parenthesis opened at the
        // start of this branch. In this
        // branch it is reachable only when considerarDemitidos is false, so the mix of AND and OR
        // depends on that.
        if(considerarProjAPIDentroDataBase) {
          // The projection lower bound here is the latest base date of any flagged convention of
          // the union, while the upper bound on the dismissal date uses the chosen convention; the
          // combined branch uses the chosen convention for both.
          stringBuilder.append(" OR ((SELECT (DTAVISO + DIASAVISO - 1) AS DTPROJECAOAPI FROM TFPAVI AVI ");
          stringBuilder.append(" WHERE AVI.CODEMP = FUN.CODEMP AND AVI.CODFUNC = FUN.CODFUNC  AND AVI.TIPAVISO = 2 AND  FUN.CODSIND = :CODSIND AND FUN.CODEMP = :CODEMP  ");
          stringBuilder.append(" AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL) ");
          stringBuilder.append("  >= (SELECT MAX(DTDATABASE) AS DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND REAJSINDICAL = 'S') ");
          // The final two closing parentheses end this alternative and the group opened with 1 =
          // 1.
          stringBuilder.append(" AND FUN.DTDEM IS NOT NULL AND FUN.DTDEM <= (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S')) ) ");
        }
      }
      // With readequa, only employees admitted on or after the chosen convention's base date are
      // listed. Otherwise, with a union outside temReajuste mode, only those admitted strictly
      // before it are listed, so the two modes split the employees at the base date.
      if(readequaAposDtBase) {
        stringBuilder.append(" AND FUN.DTADM >= (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S') ");
      } else if (codSind != null && !codSind.isEmpty() && !temReajuste) {
        stringBuilder.append(" AND FUN.DTADM < (SELECT DTDATABASE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO AND REAJSINDICAL = 'S') ");
      }

      // temReajuste mode keeps employees with an occurrence whose code is in the parameter list
      // and whose start date lies in the reference month. With dataRef on the first of a month,
      // the window ends before the first of the next month. With union and process given, the
      // occurrence must also belong to that convention.
      if(temReajuste && !"".equals(codHistOcorrencia)) {
        stringBuilder.append(" AND EXISTS (SELECT 1 FROM VGF_TFPOCO_TFPOCORJS WHERE CODEMP = FUN.CODEMP AND CODFUNC = FUN.CODFUNC AND DTINICOCOR >= :DATAREF AND DTINICOCOR < :PRIMEIRODIAPROXREF AND CODHISTOCOR IN (" + codHistOcorrencia + ")");
        if (codSind != null && !codSind.isEmpty() && processo != null && !processo.isEmpty()){
          stringBuilder.append(" AND SEQUENCIACNV = :SEQUENCIA AND CODSIND = :CODSIND AND PROCESSOCNV = :PROCESSO ");
          sqlProvider.setNamedParameter("SEQUENCIA", sequencia);
          sqlProvider.setNamedParameter("PROCESSO", processo);
          sqlProvider.setNamedParameter("CODSIND", codSind);
        }
        stringBuilder.append(" )");
        
        // dataRef is read again as a Timestamp only to compute the exclusive end of the window;
        // the DATAREF parameter itself is bound from the request string.
        Timestamp referencia = JsonUtils.getTimestamp(requestBody, "dataRef");
        Timestamp referenciaPosterior = TimeUtils.dataAdd(referencia, 1, Calendar.MONTH);
        sqlProvider.setNamedParameter("PRIMEIRODIAPROXREF", referenciaPosterior);
        // Drops employees that already have an occurrence tied to the following convention of
        // their union.
        if (processoPosterior != null) {
          stringBuilder.append(" AND NOT EXISTS (SELECT 1 FROM VGF_TFPOCO_TFPOCORJS OCO WHERE OCO.CODEMP = FUN.CODEMP AND OCO.CODFUNC = FUN.CODFUNC AND OCO.CODSIND = FUN.CODSIND AND OCO.PROCESSOCNV = :PROCESSOPOSTERIOR  AND OCO.SEQUENCIACNV = :SEQUENCIAPOSTERIOR)  ");
        }
      }

      // These bindings run for every variant after the text is complete, so names such as
      // SEQUENCIA and PROCESSO are bound whether or not the chosen branches used them.
      sqlProvider.setNamedParameter("DATAREF", dataRef);
      sqlProvider.setNamedParameter("CODEMP", codEmp);
      sqlProvider.setNamedParameter("CODHISTOCOR", codHistOcor);
      sqlProvider.setNamedParameter("SEQUENCIAANTERIOR", sequenciaAnterior);
      sqlProvider.setNamedParameter("PROCESSOANTERIOR", processoAnterior);
      sqlProvider.setNamedParameter("SEQUENCIAPOSTERIOR", sequenciaPosterior);
      sqlProvider.setNamedParameter("PROCESSOPOSTERIOR", processoPosterior);
      sqlProvider.setNamedParameter("SEQUENCIA", sequencia);
      sqlProvider.setNamedParameter("PROCESSO", processo);

      sqlProvider.setSqlStatement(stringBuilder.toString());

      sql = sqlProvider.getNativeSql(jdbc);
      res = sql.executeQuery();


      // Each row becomes one JSON object; names and descriptions go through upperCaseFirsts, and
      // SALBASE is sent twice, as SALBASE and SALARIO.
      while (res.next()) {

        JsonObject resultJson = new JsonObject();

        resultJson.addProperty("CODEMP", res.getString("CODEMP"));
        resultJson.addProperty("SEXO", res.getString("SEXO"));
        resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
        resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
        resultJson.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
        resultJson.addProperty("CARGO", AnalyticUtils.upperCaseFirsts(res.getString("CARGO")));
        resultJson.addProperty("DEPARTAMENTO", AnalyticUtils.upperCaseFirsts(res.getString("DEPARTAMENTO")));
        resultJson.addProperty("CODDEP", res.getString("CODDEP"));
        resultJson.addProperty("SINDICATO", AnalyticUtils.upperCaseFirsts(res.getString("SINDICATO")));
        resultJson.addProperty("CODSIND", res.getString("CODSIND"));
        resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
        resultJson.addProperty("SALBASE", res.getString("SALBASE"));
        resultJson.addProperty("SALARIO", res.getString("SALBASE"));
        resultJson.addProperty("CODCATEGESOCIAL", res.getString("CODCATEGESOCIAL"));
        resultJson.addProperty("ULTIMOSALARIOBASE", res.getString("ULTIMOSALBASE"));
        resultJson.addProperty("JA_TEVE_REAJUSTE", res.getString("JA_TEVE_REAJUSTE"));
        
        // Guarded by the same condition that adds these columns to the SELECT, since asking a
        // ResultSet for a missing column raises SQLException.
        if(codSind != null && !codSind.isEmpty() && !temReajuste){
          resultJson.addProperty("TEMREAJUSTEANTERIOR", res.getBigDecimal("TEMREAJUSTEANTERIOR"));
          resultJson.addProperty("TEMREAJUSTEPOSTERIOR", res.getBigDecimal("TEMREAJUSTEPOSTERIOR"));
        }

        // Each date is sent as day/month/year text, or as an empty string when the column is null.
        resultJson.addProperty("DTPROJECAOAPI", res.getObject("DTPROJECAOAPI") != null ? sdf.format(res.getTimestamp("DTPROJECAOAPI")) : "");
        resultJson.addProperty("DTDATABASE", res.getObject("DTDATABASE") != null ? sdf.format(res.getTimestamp("DTDATABASE")) : "");
        resultJson.addProperty("DTDEM", res.getObject("DTDEM") != null ? sdf.format(res.getTimestamp("DTDEM")) : "");
        resultJson.addProperty("DTADM", res.getObject("DTADM") != null ? sdf.format(res.getTimestamp("DTADM")) : "");
        resultJson.addProperty("REFERENCIAATUAL", res.getObject("REFERENCIAATUAL") != null ? sdf.format(res.getTimestamp("REFERENCIAATUAL")) : "");

        result.add(resultJson);

      }

      // Reply shape: a success object holding returnFiltro, totalSize and, when the provider has
      // it, pksResult.
      funcionario = FolhaReturnObject.createSuccessReturnObject();
      funcionario.add("returnFiltro", result);

      if (sqlProvider != null) {
        funcionario.addProperty("totalSize", sqlProvider.getSqlRowCount());

        JsonObject pksResult = sqlProvider.getResultFromPks();
        if (pksResult != null) {
          funcionario.add("pksResult", pksResult);
        }

      }

      // The reply is set here and again in finally with the same object; on failure it is the
      // finally block that sends the exception object.
      ctx.setJsonResponse(funcionario);

    } catch (Exception e) {
      // The return still runs the finally block, which sends this exception object and releases
      // the session, statement, result set and connection.
      funcionario = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de funcionários.", e);

      if (context != null) {
        context.setRollbackOnly();
      }

      return;
    } finally {
      ctx.setJsonResponse(funcionario);
      JapeSession.close(hnd);

      if (sql != null) {
        NativeSql.releaseResources(sql);
        sql = null;
      }

      if (res != null) {
        // A failure closing the result set is only printed, so it cannot replace the reply already
        // chosen.
        try {
          res.close();
        } catch (Exception e2) {
          e2.printStackTrace();
        }
        res = null;
      }

      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
    }
  }

  /**
   * Returns the company's current payroll reference from TFPEMP as month/year text, so the day and
   * time are dropped. The text sits in a one-element array under retorno, and the array is empty
   * when no row matches the company.
   */
  public void getReferenciaParaReajuste(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet res = null;
    JsonObject referencia= new JsonObject();
    JsonArray result = new JsonArray();

    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");

      hnd = JapeSession.open();
      jdbc = DBUtils.openConnection();

      sql = new NativeSql(jdbc);
      sql.appendSql("SELECT REFERENCIA FROM TFPEMP WHERE CODEMP = :CODEMP");
      sql.setNamedParameter("CODEMP", codEmp);
      
      res = sql.executeQuery();

      // Only the first row is read; CODEMP selects a single company row.
      if (res.next()) {
        referencia = new JsonObject();

        SimpleDateFormat sdf = new SimpleDateFormat("MM/yyyy");
        referencia.addProperty("referencia", sdf.format(new Date(res.getTimestamp("REFERENCIA").getTime())));
        result.add(referencia);
      }

      referencia = FolhaReturnObject.createSuccessReturnObject("retorno", result);

    } catch (Exception e) {
      referencia = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a referência considerada para reajuste.", e);

      if(context != null) {
        context.setRollbackOnly();
      }

      return;
    } finally {
      ctx.setJsonResponse(referencia);
      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      if (hnd != null) {
        JapeSession.close(hnd);
      }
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
   * Undoes a readjustment for each selected employee, in order. A non-union readjustment whose
   * reference is after refReajuste was saved as pending requests, so those requests are cancelled;
   * any other readjustment was written to TFPFUN, so the previous salary is restored. The
   * readjustment occurrence is then removed. The first employee that fails stops the loop and
   * turns the whole reply into an exception object; this method does not mark the context for
   * rollback.
   */
  public void cancelarReajusteSalarial(ServiceContext ctx) throws Exception {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;

    // Reset for each employee in the request path; the occurrence is removed only when both
    // cancellations report true.
    boolean cancelaTFPREQ = false;
    boolean cancelarTFPREQACS = false;
    boolean folhaEstaFechada = false;
    boolean voltoSalario = false;

    JsonObject result = new JsonObject();

    try {
      hnd = JapeSession.open();
      jdbc = DBUtils.openConnection();
      JsonObject requestBody = ctx.getJsonRequestBody();

      JsonArray funcionarios = requestBody.getAsJsonArray("funcSelecionados");
      Timestamp refReajuste = JsonUtils.getTimestamp(requestBody, "refReajuste");
      Timestamp refSelecionada = JsonUtils.getTimestamp(requestBody, "referencia");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal sequencia = JsonUtils.getBigDecimal(requestBody, "sequencia");
      String processo = JsonUtils.getString(requestBody, "processo");
      BigDecimal sequenciaAnterior = JsonUtils.getBigDecimal(requestBody, "sequenciaAnterior");
      String processoAnterior = JsonUtils.getString(requestBody, "processoAnterior");
      String reajusteSindical = JsonUtils.getString(requestBody, "reajusteSindical");
      
      BigDecimal salAnterior = null;
      BigDecimal idReqACS = null;
      BigDecimal idReq = null;
      JsonObject salFuncJsonObject = new JsonObject();
      BigDecimal salarioAtualFunc = null;
      BigDecimal salarioAnteriorFunc = null;

      for (JsonElement funcionario : funcionarios) {
        BigDecimal codFunc = funcionario.getAsJsonObject().get("CODFUNC").getAsBigDecimal();
        BigDecimal codSind = null;
        // CODSIND is read only for union readjustments and stays null otherwise; the helpers
        // receive it either way.
        if("S".equals(reajusteSindical))
          codSind = funcionario.getAsJsonObject().get("CODSIND").getAsBigDecimal();

        // Checked before any change for this employee; a closed payroll throws out of the loop, so
        // later employees are not processed either.
        folhaEstaFechada = ReajusteSalarialHelper.verificarFolhafechada(codEmp, codFunc, refSelecionada, jdbc);
        if (folhaEstaFechada)
          throw SKError.registry(TSLevel.ERROR, "PES_E01252", new Exception("Não é possível realizar o cancelamento do reajuste porque a folha do funcionário está fechada"));

        // Matches the non-union path of lancaReajusteSalarial, which inserts TFPREQACS and TFPREQ
        // rows instead of updating TFPFUN when the selected reference is after refReajuste.
        if (refSelecionada.compareTo(refReajuste) > 0 && "N".equals(reajusteSindical)) {
          cancelarTFPREQACS = false;
          cancelaTFPREQ = false;
          idReqACS = ReajusteSalarialHelper.buscarIDTFPREQACS(jdbc, codEmp, codFunc, refSelecionada);
          // The TFPREQ row is searched through the TFPREQACS id, which insertTFPREQ stores as its
          // ORIGEMID; when either id is missing, its cancellation is skipped and its flag stays
          // false.
          idReq = ReajusteSalarialHelper.buscarIDTFPREQ(jdbc, codEmp, codFunc, idReqACS);

          if (idReqACS != null)
            cancelarTFPREQACS = ReajusteSalarialHelper.cancelarTFPREQACS(jdbc, idReqACS);

          if (idReq != null)
            cancelaTFPREQ = ReajusteSalarialHelper.cancelarTFPREQ(jdbc, idReq);

          if (cancelarTFPREQACS && cancelaTFPREQ)
            ReajusteSalarialHelper.excluiOcorrenciaReajusteSalarial(jdbc, codFunc, codEmp, refSelecionada, sequencia, processo, codSind, sequenciaAnterior, processoAnterior, reajusteSindical);

          continue;
        }
        else {
          // Restore path: the current and previous salary come from the employee record, and the
          // salary to return to is first taken from the salary history, given the current salary.
          salFuncJsonObject = ReajusteSalarialHelper.buscarSalarioAtual(jdbc, codEmp, codFunc);
          salarioAtualFunc = JsonUtils.getBigDecimal(salFuncJsonObject, "SALARIO");
          salarioAnteriorFunc = JsonUtils.getBigDecimal(salFuncJsonObject, "SALARIOANTERIOR");
          salAnterior = ReajusteSalarialHelper.getSalAnteriorTFPHFU(jdbc, codEmp, codFunc, salarioAtualFunc);

          try{
            // The earlier occurrence's description overrides that value when it yields a positive
            // amount; descriptions written by criarOcorrencia contain the previous salary after
            // Anterior.
            JsonObject ocorrenciaAnterior = ReajusteSalarialHelper.buscaOcorrenciaAnterior(jdbc, codFunc, codEmp, sequencia, processo, codSind);
            BigDecimal salarioAnteriorOCO = ReajusteSalarialHelper.getSalarioAnteriorOCO(JsonUtils.getString(ocorrenciaAnterior, "DESCROCOR"));
            if(salarioAnteriorOCO.compareTo(BigDecimal.ZERO) > 0)
              salAnterior = salarioAnteriorOCO;

            voltoSalario = ReajusteSalarialHelper.voltaSalarioAnterior(jdbc, codEmp, codFunc, salarioAnteriorFunc, salAnterior);

            ReajusteSalarialHelper.excluiOcorrenciaReajusteSalarial(jdbc, codFunc, codEmp, refSelecionada, sequencia, processo, codSind, sequenciaAnterior, processoAnterior, reajusteSindical);
          }catch(Exception e){ // A salary that cannot be restored, or an occurrence that cannot be removed, fails the cancellation
            System.out.println(codEmp + ":" + codFunc + "= deu ruim no reajuste, tem que arrumar");
            throw e;
          }
        }

      }

      // Reached only when every employee passed; the success object carries no per-employee
      // details.
      result = FolhaReturnObject.createSuccessReturnObject();
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# realizar o cancelamento do reajuste.", e);
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
      ctx.setJsonResponse(result);
    }
  }

  /**
   * Builds the two history-code selectors. The code list comes from the FPCODHISREA parameter in
   * TSIPAR, which must exist and be non-empty. The matching TFPHIS rows are split by REAJSALSIND:
   * 'S' goes to ocorrenciasSind and any other value to ocorrencias. Each item carries data with
   * the code, and value with the code, a dash and the description.
   */
  public void getHistOcorrenciasReajusteSalarialComboBox(ServiceContext ctx) throws Exception {
    JapeSession.SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet res = null;
    String listaCodHistOcorrencia = "";
    JsonObject histOcoReajusteSalarial = new JsonObject();
    JsonArray ocorrencias = new JsonArray();
    JsonArray ocorrenciasSind = new JsonArray();
    try {
      hnd = JapeSession.open();
      jdbc = DBUtils.openConnection();
      sql = new NativeSql(jdbc);
      // Reuse lets one NativeSql run both queries: the first result set is closed and the buffer
      // reset before the second text is appended.
      sql.setReuseStatements(true);

      sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE LIKE 'FPCODHISREA'");
      res = sql.executeQuery();

      if(res.next()){
        listaCodHistOcorrencia = res.getString("TEXTO");
      }else{
        throw SKError.registry(TSLevel.ERROR, "PES_E01446", new Exception("#Falha# ao recuperar coluna TEXTO do parâmetro FPCODHISREA (Cód. Hist. Ocorr. para Reajuste de Salário)"));
      }

      if(listaCodHistOcorrencia == null || "".equals(listaCodHistOcorrencia))
        throw SKError.registry(TSLevel.ERROR, "PES_E01447", new Exception("Parâmetro *'FPCODHISREA'* não contém valor!"));

      res.close();
      sql.resetSqlBuf();

      // The parameter text is placed as is between the parentheses, the same list getFuncionarios
      // uses in temReajuste mode, so it must be a comma-separated list of codes.
      sql.appendSql("SELECT CODHISTOCOR, DESCRHISTOCOR, REAJSALSIND FROM TFPHIS WHERE CODHISTOCOR IN (");
      sql.appendSql(listaCodHistOcorrencia);
      sql.appendSql(")");
      res = sql.executeQuery();

      JsonObject json = null;
      while (res.next()) {
        json = new JsonObject();
        String codHistOcor = res.getString("CODHISTOCOR");

        json.addProperty("data", codHistOcor);
        json.addProperty("value", codHistOcor + " - " + AnalyticUtils.upperCaseFirsts(res.getString("DESCRHISTOCOR")));

        if("S".equals(res.getString("REAJSALSIND"))) {
          ocorrenciasSind.add(json);
        }else{ // HISTORICOS NÃO ASSOCIADAS GENERICAMENTE A SINDICATOS
          ocorrencias.add(json);
        }
      }
      JsonObject jsonObject = new JsonObject();
      jsonObject.add("ocorrencias", ocorrencias);
      jsonObject.add("ocorrenciasSind", ocorrenciasSind);
      histOcoReajusteSalarial = FolhaReturnObject.createSuccessReturnObject("returnObj", jsonObject);
    } catch (Exception e) {
      // The reply message is the exception's own, so the two parameter errors reach the client
      // with their text.
      histOcoReajusteSalarial = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

      if (context != null) {
        context.setRollbackOnly();
      }
      return;
    } finally {
      ctx.setJsonResponse(histOcoReajusteSalarial);
      jdbc.closeSession();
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
  }

  /**
   * Fills the process selector with the distinct convention process and sequence pairs for which
   * the company has occurrences starting on dtReajuste, for the given union, ordered by year and
   * then by sequence.
   */
  public void getProcessosReajusteComboBox(ServiceContext ctx) throws Exception {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet res = null;
    JsonObject result = new JsonObject();
    JsonArray processos = new JsonArray();
    
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      // Gets the wrapper from the DWF facade and opens it through JdbcWrapperFolha, instead of the
      // DBUtils.openConnection used by some other methods.
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      JsonObject requestBody = ctx.getJsonRequestBody();
      
      Timestamp dtReajuste = JsonUtils.getTimestamp(requestBody, "dtReajuste");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
      
      sql = new NativeSql(jdbc);
      sql.appendSql("SELECT DISTINCT PROCESSOCNV, SEQUENCIACNV, CNV.ANO, CNV.CODSIND  FROM VGF_TFPOCO_TFPOCORJS OCO "
          + " INNER JOIN TFPCNV CNV ON CNV.SEQUENCIA = OCO.SEQUENCIACNV AND CNV.PROCESSO = OCO.PROCESSOCNV AND OCO.CODSIND = CNV.CODSIND "
          + " WHERE CODEMP = :CODEMP AND DTINICOCOR = :DTREAJUSTE AND PROCESSOCNV IS NOT NULL "
          + " AND CNV.CODSIND = :CODSIND "
          + " ORDER BY ANO, SEQUENCIACNV ASC ");
      
      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("DTREAJUSTE", dtReajuste);
      sql.setNamedParameter("CODSIND", codSind);
      
      res = sql.executeQuery();
      
      JsonObject json = null;
      while (res.next()) {
        json = new JsonObject();
        String processo = res.getString("PROCESSOCNV");
        BigDecimal sequencia = res.getBigDecimal("SEQUENCIACNV");
        // getInt yields 0 for a null ANO, as JDBC defines.
        Integer ano = res.getInt("ANO");
        
        // data joins process and sequence with a colon, so process 5 and sequence 2 give 5:2.
        json.addProperty("data", processo + ":" + sequencia);
        json.addProperty("value", "Processo: " + processo + " - Ano: " + ano + " - Sequencia: " + sequencia);
        
        json.addProperty("processo", processo);
        json.addProperty("ano",  ano);
        json.addProperty("sequencia", sequencia);
        
        processos.add(json);
      }
      
      result = FolhaReturnObject.createSuccessReturnObject("processos", processos);
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

      if (context != null) {
        context.setRollbackOnly();
      }
      return;
    } finally {
      ctx.setJsonResponse(result);
      jdbc.closeSession();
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
  }
  
  /**
   * Computes, for each selected employee, the new salary a readjustment would give, and returns
   * the employee objects enriched with the results; the statements it builds itself only query.
   * lancaReajusteSalarial later saves these fields. Each employee is validated and calculated in
   * its own try, so a failure only adds an entry to erros. The union branch uses a proportional
   * factor, a teto cap, an advance discount or a band table. The non-union branch uses a
   * percentage, a gross value or an added amount. Both end with rounding and the class minimum.
   */
  public void buscaValoresParaConferencia(ServiceContext ctx) throws Exception {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sqlTabFaixaFunc = null;
    ResultSet resTabFaixa = null;
    JsonArray errors = new JsonArray();
    JsonArray funcionariosNovo = new JsonArray();
    JsonObject erro = new JsonObject();
    JsonObject retorno = new JsonObject();
    Timestamp dtAdmissao = null;
    BigDecimal valorSal = BigDecimal.ZERO;
    BigDecimal ultimoSalBase = BigDecimal.ZERO;
    BigDecimal salBaseFunc = BigDecimal.ZERO;
    BigDecimal valorReajustado = BigDecimal.ZERO;
    BigDecimal percentualReajustado = BigDecimal.ZERO;
    BigDecimal valorTotal = BigDecimal.ZERO;
    BigDecimal percentualProporcao = BigDecimal.ZERO;
    BigDecimal limiteFaixa = null;
    BigDecimal porcentagemDoLimite = null;
    Boolean jaTeveReajusteNaRef = null;
    String nomeFunc = null;
    String codTabFaixa = null;
    String listaCodFuncSucesso = "";
    int qtdReajRealizados = 0;
    boolean ehMaiorTeto = false;

    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonObject info = ctx.getJsonRequestBody().getAsJsonObject("info");
      JsonObject sindicato = ctx.getJsonRequestBody().getAsJsonObject("sindicato");
      // Year of the reference, used only to build error messages.
      String anoConsideradoReajuste = sdf.format(JsonUtils.getTimestamp(requestBody, "referencia"));
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      JsonArray funcionarios = requestBody.getAsJsonArray("funcSelecionados");
      String referencia = JsonUtils.getString(requestBody, "referencia");
      Timestamp refSelecionada = JsonUtils.getTimestamp(requestBody, "referencia");
      Timestamp dtReajuste = JsonUtils.getTimestamp(sindicato, "dtReajuste");
      Timestamp dataBase = JsonUtils.getTimestamp(sindicato, "dataBase");
      String codSind = JsonUtils.getString(info, "codSindReajuste");
      String descrHistOco = JsonUtils.getString(info, "descrHistOcorrencia");
      String realizaReajusteSindical = JsonUtils.getString(info, "reajusteSindical");
      String tipoArredondamento = JsonUtils.getString(info, "tipoArredondamento");
      String tipoArredondamentoMen = JsonUtils.getString(info, "tipoArredondamentoMen");
      BigDecimal percentualReajuste = JsonUtils.getBigDecimal(info, "percentualReajuste");
      BigDecimal salMinClasse = JsonUtils.getBigDecimal(info, "salarioMinimoClasse");
      BigDecimal valorBrutoReajuste = JsonUtils.getBigDecimal(info, "valorBrutoReajuste");
      // Overwritten for each employee from the employee's own TEMREAJUSTEPOSTERIOR.
      int temReajustePosterior = JsonUtils.getInt(info, "temReajustePosterior");
      BigDecimal valorAdicionalReajuste = JsonUtils.getBigDecimal(info, "valorAdicionalReajuste");
      boolean readequaAposDtBase = JsonUtils.getBoolean(info, "readequa");
      int codHistOcor = JsonUtils.getInt(info, "codHistOcorrencia");
      int fatorArredondamento = JsonUtils.getInt(info, "fatorArredondamento");
      int fatorArredondamentoMen = JsonUtils.getInt(info, "fatorArredondamentoMen");
      boolean ehRetroativo = JsonUtils.getBoolean(info, "ehRetroativo");
      int temCnvPosterior = JsonUtils.getInt(info, "temCnvPosterior");
      BigDecimal sequencia = JsonUtils.getBigDecimal(info, "sequencia");
      String processo = JsonUtils.getString(info, "processo");
      // Teto values: when a salary is above valorLimiteTeto, valorAplicadoDoTeto replaces the
      // percentage-based amount.
      BigDecimal valorAplicadoDoTeto = JsonUtils.getBigDecimal(info, "valorAplicadoDoTeto");
      BigDecimal valorLimiteTeto = JsonUtils.getBigDecimal(info, "valorLimiteTeto");
      
      Iterator<JsonElement> itFunc = funcionarios.iterator();
      JsonObject auxFunc;
      BigDecimal codFunc = null;
      while (itFunc.hasNext()) {
        try {
          auxFunc = (JsonObject) itFunc.next();
          codFunc = JsonUtils.getBigDecimal(auxFunc, "CODFUNC");
          nomeFunc = JsonUtils.getString(auxFunc, "NOMEFUNC");
          temReajustePosterior = JsonUtils.getInt(auxFunc, "TEMREAJUSTEPOSTERIOR");
          valorSal = JsonUtils.getBigDecimal(auxFunc, "SALBASE");
          dtAdmissao = JsonUtils.getTimestamp(auxFunc, "DTADM");
          jaTeveReajusteNaRef = JsonUtils.getBoolean(auxFunc, "JA_TEVE_REAJUSTE");

          // Refused when the union has a later convention and this employee already has an
          // occurrence from it.
          if(temCnvPosterior > 0 && temReajustePosterior > 0){
            throw SKError.registry(TSLevel.ERROR, "PES_E01660", new IllegalStateException("Funcionário já possui um reajuste posterior Realizado!"));
          }

          // Throws when an occurrence with this history code already starts on the reference,
          // within the same convention when sequence and process are given.
          validaReajusteRefencia(jdbc, codEmp, codFunc, codHistOcor, refSelecionada, sequencia, processo);
          String tipSal = ReajusteSalarialHelper.getTipSalFunc(codEmp, codFunc);
          String tipoArrd = tipoArredondamento;
          int fatorArrd = fatorArredondamento;

          // Employees of salary type 1 use the Men rounding type and factor; everyone else uses
          // the default ones.
          if("1".equals(tipSal)){
            tipoArrd = tipoArredondamentoMen;
            fatorArrd = fatorArredondamentoMen;
          }

          // For union readjustments, the salary, the base for the addition and the base salary
          // come from the helper; when it returns null, the values from the employee JSON and from
          // the previous reset stay in place.
          if("S".equals(realizaReajusteSindical)) {
            Timestamp dataAntecipacao = FolhaUtils.getDataAntecipacao(jdbc, dataBase, dtReajuste, codEmp, codFunc);
            JsonObject dadosSalarioSindical = ReajusteSalarialHelper.getSalarioBaseFuncSindicato(jdbc, codEmp, codFunc, referencia, sindicato, descrHistOco, codHistOcor,
                                                  dataAntecipacao, ehRetroativo, tipoArrd, fatorArrd, codSind, sequencia, processo, readequaAposDtBase);
            if(dadosSalarioSindical != null){
              valorSal = BigDecimalUtil.getValueOrZero(dadosSalarioSindical.get("valorSal").getAsBigDecimal());
              ultimoSalBase = BigDecimalUtil.getValueOrZero(dadosSalarioSindical.get("ultimoSalBase").getAsBigDecimal());
              salBaseFunc = BigDecimalUtil.getValueOrZero(dadosSalarioSindical.get("salBaseFunc").getAsBigDecimal());
            }
          }

          // Without readequa, an employee admitted after the base date is refused; with readequa,
          // such employees are the ones getFuncionarios lists.
          if(!readequaAposDtBase){
            if ((dataBase != null) && dataBase.before(dtAdmissao))
              throw SKError.registry(TSLevel.ERROR, "PES_E01661", new Exception("Funcionário admitido depois da Data Base"));
          }

          if(valorSal == null && (percentualReajuste != null || realizaReajusteSindical.equals("S")) )
            throw SKError.registry(TSLevel.ERROR, "PES_E01662", new Exception("Funcionário não possui salário base ou o valor de salário está zerado."));

          if(jaTeveReajusteNaRef != null && jaTeveReajusteNaRef) {
            throw SKError.registry(TSLevel.ERROR, "PES_E01602", new Exception(ReajusteSalarialHelper.lancaMensagem(1, codEmp, codFunc, codSind, referencia, listaCodFuncSucesso, qtdReajRealizados, descrHistOco, funcionarios, salMinClasse, anoConsideradoReajuste, codTabFaixa)));
          }

          // Non-union: the salary is rounded to cents half-even and becomes the base for the
          // addition; 1234.565 becomes 1234.56 and 1234.575 becomes 1234.58.
          if("N".equals(realizaReajusteSindical)){
            valorSal = valorSal.setScale(2, RoundingMode.HALF_EVEN);
            ultimoSalBase = valorSal;
          }

          // No salary is computed or returned for an employee when salarioMinimoClasse is absent;
          // such an employee appears in neither list.
          if(salMinClasse != null) {
            if("S".equals(realizaReajusteSindical)){
              // Factor that scales the union readjustment; codSind must be numeric text, because
              // it is parsed into a BigDecimal.
              percentualProporcao = ReajusteSalarialHelper.getPorcentagemProporcional(jdbc, dataBase, codEmp, codFunc, new BigDecimal(codSind));
              // With readequa, only a salary below the class minimum gets a new total, equal to
              // that minimum.
              if(readequaAposDtBase){
                if(valorSal.compareTo(salMinClasse) < 0)
                  valorTotal = salMinClasse;
              } else {

                if(percentualReajuste != null) {
                  Timestamp dataAntecipacao = FolhaUtils.getDataAntecipacao(jdbc, dataBase, dtReajuste, codEmp, codFunc);
                  // Percentage amount scaled by the factor: a salary of 2000 at 5% with factor 1
                  // gives 100. Above the cap the amount becomes valorAplicadoDoTeto times the
                  // factor, so a salary of 6000, a limit of 5000, an applied value of 250 and
                  // factor 0.5 give 125.
                  valorReajustado = valorSal.multiply(percentualReajuste.divide(BigDecimal.valueOf(100)))
                          .multiply(percentualProporcao);
                  ehMaiorTeto = valorLimiteTeto != null && valorSal.compareTo(valorLimiteTeto) > 0;

                  if(ehMaiorTeto)
                    valorReajustado = valorAplicadoDoTeto.multiply(percentualProporcao);

                  BigDecimal valorAntecipado = BigDecimal.ZERO;
                  BigDecimal salarioAntecipacao = BigDecimal.ZERO;
                  // Only for the first sequence, and only when an advance date exists: the base
                  // becomes the helper's base salary, and the advance is the salary at the advance
                  // month minus the salary of the month before. With 2000 then 2100 the advance is
                  // 100, so a readjustment of 150 leaves 50 and one of 80 drops to zero.
                  if (dataAntecipacao != null && sequencia.compareTo(BigDecimal.ONE) == 0) {
                    ultimoSalBase = salBaseFunc;
                    BigDecimal salarioMesBase = FolhaUtils.getSalarioHFU(jdbc, TimeUtils.dataAdd(dataAntecipacao, -1, Calendar.MONTH), codEmp, codFunc);
                    salarioAntecipacao = FolhaUtils.getSalarioHFU(jdbc, dataAntecipacao, codEmp, codFunc);
                    valorAntecipado = salarioAntecipacao.subtract(salarioMesBase);
                  }

                  valorReajustado = valorReajustado.subtract(valorAntecipado);
                  if(valorReajustado.compareTo(BigDecimal.ZERO) < 0)
                    valorReajustado = BigDecimal.ZERO;

                  // The total is rounded to cents. Then 'U' calls arredondaValor with 1 and 'D'
                  // with 0, both brought back to two decimals, and any other type keeps the cent
                  // value. A result below the class minimum is raised to it.
                  valorTotal = ultimoSalBase.add(valorReajustado);
                  valorTotal = valorTotal.setScale(2, RoundingMode.HALF_EVEN);
                  if("U".equals(tipoArrd)){
                    valorTotal = ReajusteSalarialHelper.arredondaValor(valorTotal, fatorArrd, 1)
                            .setScale(2, RoundingMode.HALF_EVEN);
                  }else if("D".equals(tipoArrd)) {
                    valorTotal = ReajusteSalarialHelper.arredondaValor(valorTotal, fatorArrd, 0)
                            .setScale(2, RoundingMode.HALF_EVEN);
                  }

                  if(valorTotal.compareTo(salMinClasse) < 0)
                    valorTotal = salMinClasse;

                  auxFunc.addProperty("percentualReajuste", percentualReajuste);
                } else {
                  // Band-table mode, used when no percentage is given. The band rows are read in
                  // the order the query returns them, and the first band whose limit is at least
                  // the salary decides. With bands 3000 at 6% and 5000 at 4% returned in that
                  // order, a salary of 4000 skips the first and gets 4% of 4000 times the factor.
                  sqlTabFaixaFunc = new NativeSql(jdbc);
                  sqlTabFaixaFunc.appendSql("SELECT LIMFAIXA, VALOR1 FROM TFPFAI WHERE CODTAB = :CODTABFAIXA");
                  // The band table is the one the convention of this readjustment names.
                  codTabFaixa = NativeSql.getString("CODTABFAIXA", "TFPCNV", "CODSIND = ? AND SEQUENCIA = ? AND PROCESSO = ?", codSind, sequencia, processo);
                  sqlTabFaixaFunc.setNamedParameter("CODTABFAIXA", codTabFaixa);
                  resTabFaixa = sqlTabFaixaFunc.executeQuery();
                  //Calculando reajuste automatico por tabela de faixa
                  Boolean fezReajusteFaixa = false;
                  while(resTabFaixa.next() && !fezReajusteFaixa) {

                    limiteFaixa = resTabFaixa.getBigDecimal("LIMFAIXA");
                    porcentagemDoLimite = resTabFaixa.getBigDecimal("VALOR1");
                    // Set for every band visited, so when a band matches, its percentage is the
                    // one left on the employee.
                    auxFunc.addProperty("percentualReajuste", porcentagemDoLimite);
                    // BigDecimal.compareTo returns -1, 0 or 1, so this tests salary less than or
                    // equal to the limit.
                    if(valorSal.compareTo(limiteFaixa)==0 || valorSal.compareTo(limiteFaixa)==-1) {
                      valorReajustado = valorSal.multiply(porcentagemDoLimite.divide(BigDecimal.valueOf(100)))
                              .multiply(percentualProporcao);

                      // Above the cap, the band amount is valorAplicadoDoTeto as it is, without
                      // the factor used in percentage mode.
                      if(valorLimiteTeto != null && valorSal.compareTo(valorLimiteTeto) > 0)
                        valorReajustado = valorAplicadoDoTeto;

                      valorTotal = ultimoSalBase.add(valorReajustado);
                      valorTotal = valorTotal.setScale(2, RoundingMode.HALF_EVEN);
                      fezReajusteFaixa = true;

                      if("U".equals(tipoArrd))
                        valorTotal = ReajusteSalarialHelper.arredondaValor(valorTotal, fatorArrd, 1).setScale(2, RoundingMode.HALF_EVEN);
                      else if("D".equals(tipoArrd))
                        valorTotal = ReajusteSalarialHelper.arredondaValor(valorTotal, fatorArrd, 0).setScale(2, RoundingMode.HALF_EVEN);
                    }
                  }

                  // When no band limit reached the salary, message 13 of lancaMensagem names the
                  // table code.
                  resTabFaixa.close();
                  if(!fezReajusteFaixa) {
                    throw SKError.registry(TSLevel.ERROR, "PES_E01605", new Exception(ReajusteSalarialHelper.lancaMensagem(13, codEmp, codFunc, codSind, referencia, listaCodFuncSucesso, qtdReajRealizados, descrHistOco, funcionarios, salMinClasse, anoConsideradoReajuste, codTabFaixa)));
                  }
                }
              }
            }else{ // NÃO PARA REAJUSTE SINDICAL
              // Non-union mode: a percentage wins over a gross value, which wins over an added
              // amount, and the first one present is used. 3% of 2000 gives 60 and a total of
              // 2060.00, before the rounding rules and the minimum.
              if(percentualReajuste != null) {
                valorReajustado = valorSal.multiply(percentualReajuste.divide(BigDecimal.valueOf(100)));
                valorTotal = ultimoSalBase.add(valorReajustado);
                valorTotal = valorTotal.setScale(2, RoundingMode.HALF_EVEN);

                if("U".equals(tipoArrd))
                  valorTotal = ReajusteSalarialHelper.arredondaValor(valorTotal, fatorArrd, 1)
                          .setScale(2, RoundingMode.HALF_EVEN);
                else if("D".equals(tipoArrd))
                  valorTotal = ReajusteSalarialHelper.arredondaValor(valorTotal, fatorArrd, 0)
                          .setScale(2, RoundingMode.HALF_EVEN);

                if(valorTotal.compareTo(salMinClasse) < 0)
                  valorTotal = salMinClasse;
              } else if(valorBrutoReajuste != null) {
                // The gross value replaces the salary and must exceed the current base: a base of
                // 2000 and a gross value of 2100 give a total of 2100.
                if (valorBrutoReajuste.compareTo(ultimoSalBase) <= 0)
                  throw SKError.registry(TSLevel.ERROR, "PES_E01664", new IllegalStateException("Valor bruto do reajuste deve ser maior que o salário atual."));
                valorTotal = valorBrutoReajuste;
                if(valorTotal.compareTo(salMinClasse) < 0)
                  valorTotal = salMinClasse;
              } else if(valorAdicionalReajuste != null) {
                // The added amount must make the salary grow, so zero or a negative amount is
                // refused: a base of 2000 plus 150 gives 2150.
                BigDecimal salBaseReajustadoComValorAdicional = ultimoSalBase.add(valorAdicionalReajuste);
                if(salBaseReajustadoComValorAdicional.compareTo(ultimoSalBase) <= 0)
                  throw SKError.registry(TSLevel.ERROR, "PES_E01663", new IllegalStateException("Valor do salário base + valor do reajuste deve ser maior que o salário atual."));
                valorTotal = salBaseReajustadoComValorAdicional;
                if(valorTotal.compareTo(salMinClasse) < 0)
                  valorTotal = salMinClasse;
              }
            }
            // Recomputed from the final total, so it includes rounding and any raise to the class
            // minimum: a base of 2000, a computed total of 2060 and a minimum of 2100 give 100.
            valorReajustado = valorTotal.subtract(ultimoSalBase);
            // In the band-table mode the percentage is the matched band's.
            percentualReajustado = (percentualReajuste != null ? percentualReajuste : porcentagemDoLimite);
            // With a proportional factor, the reported percentage is the effective one. Example:
            // 6% with factor 0.5 is reported as 3.00. The percentage is null in the
            // gross-value and additional-value modes, so this multiply needs a positive factor
            // only in percentage and band-table modes.
            if(percentualProporcao.compareTo(BigDecimal.ZERO) > 0)
              percentualReajustado = percentualReajustado.multiply(percentualProporcao).setScale(2, RoundingMode.HALF_EVEN);

            // salConsiderado shows the cap limit instead of the salary when the union percentage
            // path applied the cap; reajustePorValorTeto is recomputed from the salary and the
            // limit in every mode.
            auxFunc.addProperty("ultimoSalBase", ultimoSalBase);
            auxFunc.addProperty("salConsiderado", (ehMaiorTeto ? valorLimiteTeto : valorSal));
            auxFunc.addProperty("percentualReajustado", BigDecimalUtil.getValueOrZero(percentualReajustado));
            auxFunc.addProperty("valorReajustado", BigDecimalUtil.getValueOrZero(valorReajustado));
            auxFunc.addProperty("valorTotal", valorTotal);
            auxFunc.addProperty("reajustePorValorTeto", (valorLimiteTeto != null && valorSal.compareTo(valorLimiteTeto) > 0));

            // The request's own object is enriched and returned, and these property names are the
            // ones lancaReajusteSalarial reads.
            funcionariosNovo.add(auxFunc);

            // Reset after each successful employee, so the next one starts its sums from zero.
            valorSal = BigDecimal.ZERO;
            ultimoSalBase = BigDecimal.ZERO;
            valorReajustado = BigDecimal.ZERO;
            percentualReajustado = BigDecimal.ZERO;
            valorTotal = BigDecimal.ZERO;
            codFunc = BigDecimal.ZERO;
          }
        }catch(Exception e) {
          // The error entry names the company, the employee and the message, and the loop goes on
          // with the next employee.
          e.printStackTrace();
          erro = new JsonObject();
          erro.addProperty("CODEMP", codEmp);
          erro.addProperty("CODFUNC", codFunc);
          erro.addProperty("NOMEFUNC", nomeFunc);
          erro.addProperty("ERRO", e.getMessage());
          errors.add(erro);
        }
      }

      // Success is reported even when every employee failed, with funcionariosNovo and erros side
      // by side. An exception outside the loop is rethrown, and the finally block then sends the
      // still-empty retorno.
      retorno = FolhaReturnObject.createSuccessReturnObject();
      retorno.add("funcionariosNovo", funcionariosNovo);
      retorno.add("erros", errors);
    } catch (Exception e) {
      throw e;
    }  finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
      ctx.setJsonResponse(retorno);
    }
  }

  /**
   * Saves the readjustment for the employees that buscaValoresParaConferencia returned, reading
   * the ultimoSalBase, valorReajustado, valorTotal, percentualReajustado and reajustePorValorTeto
   * fields it added. Union readjustments update TFPFUN and then create or update the occurrence.
   * Non-union ones either insert pending requests or update TFPFUN, and always create the
   * occurrence. Per-employee failures go to erros, and the successful employee codes are then
   * passed together to the S-2206 registration when its date is present.
   */
  public void lancaReajusteSalarial(ServiceContext ctx) throws Exception {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
    SimpleDateFormat sdfMesAno = new SimpleDateFormat("MM/yyyy");
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonArray alertas = new JsonArray();
    JsonArray errors = new JsonArray();
    JsonObject erro = new JsonObject();
    JsonObject reajusteSalarial = null;
    BigDecimal ultimoSalBase = null;
    BigDecimal valorReajustado = null;
    BigDecimal valorTotal = null;
    BigDecimal percentualReajuste = null;
    Boolean reajustePorValorTeto = false;
    String listaCodFuncSucesso = "";

    try {
      hnd = JapeSession.open();
      jdbc = DBUtils.openConnection();
      JsonObject requestBody = ctx.getJsonRequestBody();
      JsonObject info = ctx.getJsonRequestBody().getAsJsonObject("info");
      JsonObject sindicato = ctx.getJsonRequestBody().getAsJsonObject("sindicato");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      JsonArray funcionarios = requestBody.getAsJsonArray("funcSelecionados");
      
      Timestamp dataAntecipacao = JsonUtils.getTimestamp(requestBody, "dtReajuste");
      Timestamp refReajuste = JsonUtils.getTimestamp(requestBody, "refReajuste");
      Timestamp refSelecionada = JsonUtils.getTimestamp(requestBody, "referencia");
      Timestamp dtEsocialS2206 = JsonUtils.getTimestamp(requestBody, "dtEsocialS2206");

      sdf.format(JsonUtils.getTimestamp(requestBody, "referencia"));
      String referencia = JsonUtils.getString(requestBody, "referencia");
      Timestamp dataBase = JsonUtils.getTimestamp(sindicato, "dataBase");
      // Base salary used as the base for the advance check below, read from info rather than from
      // each employee.
      BigDecimal salBaseFunc = JsonUtils.getBigDecimal(info, "salBaseFunc");

      String codSind = JsonUtils.getString(info, "codSindReajuste");
      BigDecimal sequencia = JsonUtils.getBigDecimal(info, "sequencia");
      String processo = JsonUtils.getString(info, "processo");
      String descrOcorrencia = JsonUtils.getString(info, "descricaoOcorrencia");
      String realizaReajusteSindical = info.getAsJsonPrimitive("reajusteSindical").getAsString();
      boolean readequaAposDtBase = JsonUtils.getBoolean(info, "readequa");
      int codHistOcor = JsonUtils.getInt(info, "codHistOcorrencia");
      BigDecimal salMinClasse = JsonUtils.getBigDecimal(info, "salarioMinimoClasse");

      // Falls back to the filter union when no readjustment union is given.
      if(codSind == null){
        codSind = JsonUtils.getString(info, "codSindFiltro");
      }
      
      if (requestBody.has("dtEsocialS2206"))
        dtEsocialS2206 = JsonUtils.getTimestamp(requestBody, "dtEsocialS2206");

      // With an empty list no reply object is built, so the finally block sends null.
      if (funcionarios.size() > 0){
        Iterator<JsonElement> itFunc = funcionarios.iterator();
        JsonObject auxFunc;
        BigDecimal codFunc = null;

        // A value other than S or N runs neither loop and still returns a success object with
        // empty lists.
        if("S".equals(realizaReajusteSindical)){
          while (itFunc.hasNext()) {
            auxFunc = (JsonObject) itFunc.next();
            codFunc = auxFunc.get("CODFUNC").getAsBigDecimal();

            // These fields are read outside the per-employee try, so a missing one ends the whole
            // call in the outer catch with rollback, instead of adding an error entry.
            percentualReajuste = auxFunc.get("percentualReajustado").getAsBigDecimal();
            ultimoSalBase = auxFunc.get("ultimoSalBase").getAsBigDecimal();
            valorReajustado = auxFunc.get("valorReajustado").getAsBigDecimal();
            valorTotal = auxFunc.get("valorTotal").getAsBigDecimal();
            reajustePorValorTeto = auxFunc.get("reajustePorValorTeto").getAsBoolean();

            try{
              Timestamp dataAntecipacaoFunc = FolhaUtils.getDataAntecipacao(jdbc, dataBase, dataAntecipacao, codEmp, codFunc);
              // Union instance; the occurrence text adds the base date as month/year, its year,
              // the sequence, the teto note and the class minimum.
              ReajusteSalarial reajuste = new ReajusteSalarial(jdbc, codEmp, codFunc, refSelecionada, true);
              reajuste.setPercentualReajuste(percentualReajuste);
              reajuste.setCodHistOcor(codHistOcor)
                      .setDescrOcorrencia(descrOcorrencia)
                      .setUltimoSalBase(ultimoSalBase)
                      .setValorTotal(valorTotal)
                      .setSalMinClasse(salMinClasse)
                      .setAnoReajuste(sdf.format(dataBase))
                      .setCodSind(codSind)
                      .setDataBase(sdfMesAno.format(dataBase))
                      .setSequencia(sequencia)
                      .setProcesso(processo)
                      .setReajustePorValorTeto(reajustePorValorTeto);
              // The salary is written before any occurrence work for this employee.
              reajuste.updateTFPFUN();
              BigDecimal valorAntecipado = BigDecimal.ZERO;
              BigDecimal salarioAntecipacao = BigDecimal.ZERO;
              // Same advance computation as in buscaValoresParaConferencia. Reassigning
              // ultimoSalBase here does not change the value already given to reajuste.
              if(dataAntecipacaoFunc != null && sequencia.compareTo(BigDecimal.ONE) == 0){
                ultimoSalBase = salBaseFunc;
                BigDecimal salarioMesBase = FolhaUtils.getSalarioHFU(jdbc, TimeUtils.dataAdd(dataAntecipacaoFunc, -1, Calendar.MONTH), codEmp, codFunc);
                salarioAntecipacao = FolhaUtils.getSalarioHFU(jdbc, dataAntecipacaoFunc, codEmp, codFunc);
                valorAntecipado = salarioAntecipacao.subtract(salarioMesBase);
              }

              // True when something was advanced and it equals the readjusted amount, such as 100
              // advanced against 100 readjusted; the occurrence then carries the fixed text saying
              // the base salary was not changed.
              boolean mesmoPercentual = (BigDecimal.ZERO.compareTo(valorAntecipado) < 0
                      && valorReajustado.compareTo(valorAntecipado) == 0);

              // An occurrence is written when there is a non-zero readjustment, in readequa mode,
              // or when the advance covered the readjustment. An existing TFPOCO occurrence for
              // the reference is first copied into TFPOCORJS and then updated with the convention
              // and the new text; otherwise a new one is inserted.
              if((valorReajustado != null && BigDecimal.ZERO.compareTo(valorReajustado) != 0) || readequaAposDtBase || mesmoPercentual) {
                JsonObject ocorrencia = ReajusteSalarialHelper.buscaOcorrencia(jdbc, codFunc, codEmp, FolhaDateUtils.resetFullTime(TimeUtils.toTimestamp(referencia)), "TFPOCO", null, null, null);
                if(ocorrencia != null){
                  ReajusteSalarialHelper.copiaOcorrencia(jdbc, ocorrencia, "TFPOCORJS");
                  reajuste.atualizaOcorrencia();
                }else{
                  reajuste.criarOcorrencia(mesmoPercentual);
                }
              }

              // Builds the code list for the S-2206 registration, joining codes with a spaced
              // comma, as in 10 , 12.
              if(!listaCodFuncSucesso.isEmpty()){
                listaCodFuncSucesso = listaCodFuncSucesso + " , " + codFunc.toString();
              }else{
                listaCodFuncSucesso = listaCodFuncSucesso + codFunc.toString();
              }

              // Cleared after a success; the next employee's values replace anything left from a
              // failed one.
              ultimoSalBase = null;
              valorReajustado = null;
              valorTotal= null;
              codFunc = null;
            }catch(Exception e){
              erro = new JsonObject();
              erro.addProperty("CODEMP", codEmp);
              erro.addProperty("CODFUNC", codFunc);
              erro.addProperty("ERRO", e.getMessage());
              errors.add(erro);
              e.printStackTrace();
            }
          }
        }else if(realizaReajusteSindical.equals("N")){ // NÃO REAJUSTE SINDICAL
          while (itFunc.hasNext()) {
            try{
              auxFunc = (JsonObject) itFunc.next();
              codFunc = auxFunc.get("CODFUNC").getAsBigDecimal();
              ultimoSalBase = auxFunc.get("ultimoSalBase").getAsBigDecimal();
              valorTotal = auxFunc.get("valorTotal").getAsBigDecimal();

              ReajusteSalarial reajuste = new ReajusteSalarial(jdbc, codEmp, codFunc, refSelecionada, false);
              reajuste.setCodHistOcor(codHistOcor)
                      .setDescrOcorrencia(descrOcorrencia)
                      .setUltimoSalBase(ultimoSalBase)
                      .setValorTotal(valorTotal);

              // A reference after refReajuste produces pending requests: TFPREQACS comes first,
              // since insertTFPREQ needs the id it keeps and inserts nothing without it. Otherwise
              // the salary changes at once.
              if (refSelecionada.compareTo(refReajuste) > 0){
                reajuste.insertTFPREQACS();
                reajuste.insertTFPREQ();
              }else{
                reajuste.updateTFPFUN();
              }
              // Created for each employee in this branch, with REAJUSTECCT 'N' and without
              // convention columns, because union, process and sequence are never set here.
              reajuste.criarOcorrencia();

              if(!listaCodFuncSucesso.isEmpty()){
                listaCodFuncSucesso = listaCodFuncSucesso + " , " + codFunc.toString();
              }else{
                listaCodFuncSucesso = listaCodFuncSucesso + codFunc.toString();
              }

              ultimoSalBase = null;
              valorReajustado = null;
              valorTotal= null;
              codFunc = null;
            }catch(Exception e){
              e.printStackTrace();
              erro = new JsonObject();
              erro.addProperty("CODEMP", codEmp);
              erro.addProperty("CODFUNC", codFunc);
              erro.addProperty("ERRO", e.getMessage());
              errors.add(erro);
            }
          }
        }

        
        // Runs only when at least one employee succeeded and an S-2206 date was sent; the helper's
        // alerts go into the reply.
        if(!listaCodFuncSucesso.isEmpty() && dtEsocialS2206 != null)
          alertas = ReajusteSalarialHelper.registraAlteracaoS2206Funcionarios(codEmp, listaCodFuncSucesso, dtEsocialS2206);

          
        reajusteSalarial = FolhaReturnObject.createSuccessReturnObject();
        reajusteSalarial.add("alertas", alertas);
        reajusteSalarial.add("erros", errors);
      }
    } catch (Exception e) {
      // The exception object is built only when no reply exists yet.
      if(reajusteSalarial == null)
        reajusteSalarial = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

      if(context != null) {
        context.setRollbackOnly();
      }
      return;
    } finally {
      ctx.setJsonResponse(reajusteSalarial);
      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      if (hnd != null) {
        JapeSession.close(hnd);
      }
      jdbc = null;
      hnd = null;
    }
  }  

  /**
   * Returns the rounding configuration of the union's calculation rule under conf. No session is
   * opened here, and on failure the reply carries a fixed message without the exception.
   */
  public void getConfArrdRegra(ServiceContext ctx) throws MGEModelException {
    JsonObject result = new JsonObject();

    try {
      JsonObject requestBody = ctx.getJsonRequestBody();

      BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
      result = FolhaReturnObject.createSuccessReturnObject("conf", ReajusteSalarialHelper.getConfArredRegra(codSind));
    } catch (Exception e) {
      e.printStackTrace();
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar as configurações de arredondamento da regra de cálculo.");
    } finally {
      ctx.setJsonResponse(result);
    }
  }
  
  /**
   * Delegates the union validation to the helper with the union, sequence and process as text, the
   * company and the year of referencia, and replies with its result under sindicato.
   */
  public void validaReajusteSindical(ServiceContext ctx) throws Exception {
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    JsonObject result = new JsonObject();
    
    try {
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      String codSind = JsonUtils.getString(requestBody, "codSindReajuste");
      String anoConsideradoReajuste = sdf.format(JsonUtils.getTimestamp(requestBody, "referencia"));
      String sequencia = JsonUtils.getString(requestBody, "sequencia");
      String processo = JsonUtils.getString(requestBody, "processo");
      
      result = FolhaReturnObject.createSuccessReturnObject("sindicato" , ReajusteSalarialHelper.validaReajusteSindical(jdbc, codSind, sequencia, processo, codEmp, anoConsideradoReajuste));
    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);

      if (context != null) {
        context.setRollbackOnly();
      }
      return;
    } finally {
      JdbcWrapper.closeSession(jdbc);
      JapeSession.close(hnd);
      ctx.setJsonResponse(result);
    }
  } 
  
  /**
   * Lists the union's conventions whose readjustment date equals dataRef. For each one it reports
   * the percentage, the teto values and whether an earlier convention with the same readjustment
   * date exists. It also reports how many of the company's occurrences belong to the earlier
   * convention's process.
   */
  public void buscaRegistroCnv(ServiceContext ctx) throws SQLException {
    SessionHandle hnd = null;
    JdbcWrapper jdbc = null;
    NativeSql sql = null;
    ResultSet res = null;
    JsonObject registroCnv = new JsonObject();
    JsonArray convencoes = new JsonArray();
    JsonObject result = new JsonObject();

    try {
      JsonObject requestBody = ctx.getJsonRequestBody();
      BigDecimal codSind = JsonUtils.getBigDecimal(requestBody, "codSind");
      BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
      Timestamp dataRef = JsonUtils.getTimestamp(requestBody, "dataRef");
      
      hnd = JapeSession.open();
      EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
      jdbc = dwfFacade.getJdbcWrapper();
      JdbcWrapperFolha.openSession(jdbc);
      sql = new NativeSql(jdbc);
      // The row number is partitioned by convention year and ordered by the earlier convention's
      // year, descending, so one row is kept per year, joined to its nearest earlier convention.
      sql.appendSql("SELECT DISTINCT PERCCNV, SEQUENCIA, PROCESSO, ANO, VALORAPLICADOTETO, VALORLIMITETETO, TEMREAJUSTEANTERIOR, CASE WHEN ANOANTERIOR IS NOT NULL THEN 1 ELSE 0 END TEMCNVANTERIOR,  CASE WHEN ANOPOSTERIOR IS NOT NULL THEN 1 ELSE 0 END TEMCNVPOSTERIOR FROM("
          + " SELECT \tCNV.PERCCNV, \tCNV.SEQUENCIA, \tCNV.PROCESSO, \tCNV.ANO, \tCNV.VALORAPLICADOTETO, \tCNV.VALORLIMITETETO,"
          + "\t  \tCNVANTERIOR.ANO ANOANTERIOR, \tCNVPOSTERIOR.ANO ANOPOSTERIOR, \trow_number() OVER (Partition By CNV.ANO ORDER BY CNVANTERIOR.ANO DESC) AS row_number, \t(SELECT COUNT(*) FROM VGF_TFPOCO_TFPOCORJS OCO WHERE OCO.PROCESSOCNV = CNVANTERIOR.PROCESSO AND OCO.CODSIND = CNVANTERIOR.CODSIND AND OCO.CODEMP = :CODEMP) TEMREAJUSTEANTERIOR"
          + " FROM TFPCNV CNV"
          + " LEFT JOIN TFPCNV CNVANTERIOR ON CNVANTERIOR.ANO < CNV.ANO AND CNVANTERIOR.CODSIND = CNV.CODSIND AND CNV.DTREAJUSTE = CNVANTERIOR.DTREAJUSTE "
          + " LEFT JOIN TFPCNV CNVPOSTERIOR ON CNVPOSTERIOR.ANO > CNV.ANO AND CNVPOSTERIOR.CODSIND = CNV.CODSIND AND CNV.DTREAJUSTE = CNVPOSTERIOR.DTREAJUSTE "
          + " WHERE CNV.CODSIND = :CODSIND AND CNV.DTREAJUSTE = :DTREF"
          + " ) A WHERE ROW_NUMBER = 1"
          + " ORDER BY ANO, SEQUENCIA ASC ");
      
      sql.setNamedParameter("CODSIND", codSind);
      sql.setNamedParameter("DTREF", dataRef);
      sql.setNamedParameter("CODEMP", codEmp);
      
      res = sql.executeQuery();
      
      while (res.next()) {
        registroCnv = new JsonObject();
        registroCnv.addProperty("PERCCNV", res.getBigDecimal("PERCCNV"));
        registroCnv.addProperty("ANO", res.getBigDecimal("ANO"));
        registroCnv.addProperty("SEQUENCIA", res.getBigDecimal("SEQUENCIA"));
        registroCnv.addProperty("PROCESSO", res.getBigDecimal("PROCESSO"));
        registroCnv.addProperty("TEMREAJUSTEANTERIOR", res.getBigDecimal("TEMREAJUSTEANTERIOR"));
        registroCnv.addProperty("TEMCNVANTERIOR", res.getBigDecimal("TEMCNVANTERIOR"));
        
        // When only the limit is stored, the applied teto value is derived as the limit times
        // PERCCNV / 100, so a limit of 5000 at 4% gives 200. Dividing by 100 always terminates, so
        // this division without a scale cannot raise ArithmeticException.
        if(res.getBigDecimal("VALORAPLICADOTETO") == null && res.getBigDecimal("VALORLIMITETETO") != null) {
          registroCnv.addProperty("VALORAPLICADOTETO", res.getBigDecimal("VALORLIMITETETO").multiply(res.getBigDecimal("PERCCNV").divide(BigDecimal.valueOf(100))));
        } else {
          registroCnv.addProperty("VALORAPLICADOTETO", res.getBigDecimal("VALORAPLICADOTETO"));
        }
        registroCnv.addProperty("VALORLIMITETETO", res.getBigDecimal("VALORLIMITETETO"));

        convencoes.add(registroCnv);
      }
      
      result = FolhaReturnObject.createSuccessReturnObject("registros", convencoes);

    } catch (Exception e) {
      result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a referência considerada para reajuste.", e);

      if (context != null) {
        context.setRollbackOnly();
      }

      return;
    } finally {
      ctx.setJsonResponse(result);
      if (jdbc != null) {
        JdbcWrapper.closeSession(jdbc);
      }
      if (hnd != null) {
        JapeSession.close(hnd);
      }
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
   * Throws PES_E01458 when the employee already has an occurrence with this history code starting
   * exactly on the reference, restricted to the convention when sequence and process are both
   * given.
   */
  private void validaReajusteRefencia(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, int codHistOcor,
                                      Timestamp refSelecionada, BigDecimal sequencia, String processo) throws Exception {
    NativeSql sql = null;
    ResultSet rs = null;

    try{
      sql = new NativeSql(jdbc);
      sql.appendSql("SELECT COUNT(1) FROM TFPOCO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODHISTOCOR = :CODHISTOCOR AND DTINICOCOR = :REF ");

      // Both convention values must be present to narrow the count to one convention, and their
      // parameters are bound only then, when the text refers to them.
      if(sequencia != null && processo != null){
        sql.appendSql(" AND SEQUENCIACNV = :SEQUENCIA AND PROCESSOCNV = :PROCESSO ");
        sql.setNamedParameter("SEQUENCIA", sequencia);
        sql.setNamedParameter("PROCESSO", processo);
      }

      sql.setNamedParameter("CODEMP", codEmp);
      sql.setNamedParameter("CODFUNC", codFunc);
      sql.setNamedParameter("CODHISTOCOR", codHistOcor);
      sql.setNamedParameter("REF", refSelecionada);
      rs = sql.executeQuery();

      if(rs.next()){
        int resultado = rs.getInt(1);
        if(resultado > 0){
          throw SKError.registry(TSLevel.ERROR, "PES_E01458", new Exception("Já foi realizado reajuste nesta referencia. Para realizar novamente delete a ocorrência de reajuste na tela de ocorrências"));
        }
      }
    }catch(Exception e){
      throw e;
    }finally{
      NativeSql.releaseResources(sql);
      sql = null;
      // The close sits in its own try so that a null result set, left by a failed query, cannot
      // replace the exception being thrown.
      try{
        rs.close();
        rs = null;
      }catch(Exception e2){
        rs = null;
      }
    }
  }
  
  /**
   * Formats with thousands grouping and exactly two decimals, using the default locale's symbols,
   * so 1234567.5 gives 1,234,567.50 under a comma-grouping locale; a null value makes
   * DecimalFormat throw IllegalArgumentException.
   */
  private String formataValorComVirgulaEPonto(BigDecimal valor) {
    DecimalFormat decFormat = new DecimalFormat("#,###,##0.00");
    return decFormat.format(valor);
  }
  
  /**
   * Holds one employee's readjustment and writes it. The constructor fixes the connection,
   * company, employee, reference and union flag; the fluent setters supply the values; the write
   * methods read those fields. insertTFPREQACS must run before insertTFPREQ, because it stores the
   * id that the second insert links to.
   */
  private class ReajusteSalarial {
    
    private JdbcWrapper jdbc;

    private BigDecimal codEmp;

    private BigDecimal codFunc;

    /**
     * Reference whose time is cleared for the occurrence and request dates.
     */
    private Timestamp referencia;

    private int codHistOcor;

    private String descrOcorrencia;

    private BigDecimal valorTotal;

    private BigDecimal ultimoSalBase;

    /**
     * Chooses the TFPFUN update form, the REAJUSTECCT value and the union details in the
     * description.
     */
    private boolean ehSindical;
    
    private BigDecimal percentualReajuste;
    
    private String anoReajuste;
    
    private String codSind;
    
    /**
     * Set by insertTFPREQACS after a successful insert; insertTFPREQ writes nothing while it is
     * null.
     */
    private BigDecimal ID_TFPREQACS;
    
    /**
     * Base date as month/year text, shown in the union description.
     */
    private String dataBase;

    private String processo;

    private BigDecimal sequencia;

    private boolean reajustePorValorTeto;

    private BigDecimal salMinClasse;
    
    
    public ReajusteSalarial(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, boolean ehSindical) {
      this.jdbc = jdbc;
      this.codEmp = codEmp;
      this.codFunc = codFunc;
      this.referencia = referencia;
      this.ehSindical = ehSindical;
    }
    
    /**
     * The union form writes valorTotal to SALBASE and SALAJUSTADOSIND, and ultimoSalBase to
     * SALBASEANTERIOR. The non-union form copies the current SALBASE to SALBASEANTERIOR in the
     * same statement; SQL evaluates the right-hand sides with the values from before the update,
     * so the old salary is kept.
     */
    public void updateTFPFUN() throws Exception {
      NativeSql sql = null;
      try{
        sql = new NativeSql(jdbc);

        if(ehSindical) {
          sql.appendSql(" UPDATE TFPFUN SET SALBASE = :SALBASE, SALBASEANTERIOR = :SALBASEANTERIOR, SALAJUSTADOSIND = :SALAJUSTADOSIND ");
          sql.setNamedParameter("SALBASEANTERIOR", ultimoSalBase);
          sql.setNamedParameter("SALAJUSTADOSIND", valorTotal);
        }else {
          sql.appendSql("UPDATE TFPFUN SET SALBASEANTERIOR = SALBASE, SALBASE = :SALBASE ");
        }

        sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
        sql.setReuseStatements(true);
        sql.setNamedParameter("CODEMP", codEmp);
        sql.setNamedParameter("CODFUNC", codFunc);
        sql.setNamedParameter("SALBASE", valorTotal);
        sql.executeUpdate();

      }catch(Exception e){
        e.printStackTrace();
        throw e;
      }finally{
        if (sql != null) {
          NativeSql.releaseResources(sql);
          sql = null;
        }
      }
    }

    /**
     * Writes the regular occurrence text, the same as criarOcorrencia(false).
     */
    public void criarOcorrencia() throws Exception{
      criarOcorrencia(false);
    }

    /**
     * Inserts one TFPOCO occurrence whose number is the helper's maximum plus one, so a maximum of
     * 41 gives 42; nothing is inserted when the helper returns null. The convention columns are
     * filled only when union, process and sequence are all set. Start and end dates are the
     * reference without time, and the user is the current authenticated one.
     */
    public void criarOcorrencia(boolean mesmoPercentual) throws Exception {
      NativeSql sql = null;
      try{

        sql = new NativeSql(jdbc);
        String complementoDescrOcorrencia = getOcorrenciaDescr();

        BigDecimal nuOcorMaximo = ReajusteSalarialHelper.getNuOcorMaximo(jdbc, "TFPOCO");

        if(nuOcorMaximo!= null) {
          if(codSind != null && processo != null && sequencia != null) {
            sql.appendSql(" INSERT INTO TFPOCO (CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR, DTALTER, CODUSU, DIGITADO, NUOCOR, REAJUSTECCT, SEQUENCIACNV, PROCESSOCNV, CODSIND ) VALUES (:CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALOCOR, :DESCROCOR, :DTALTER, :CODUSU, :DIGITADO, :NUOCOR, :REAJUSTECCT, :SEQUENCIACNV, :PROCESSOCNV, :CODSIND) ");
            sql.setNamedParameter("SEQUENCIACNV", sequencia);
            sql.setNamedParameter("PROCESSOCNV", processo);
            sql.setNamedParameter("CODSIND", codSind);
          }else{
            sql.appendSql(" INSERT INTO TFPOCO (CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR, DTALTER, CODUSU, DIGITADO, NUOCOR, REAJUSTECCT ) VALUES (:CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALOCOR, :DESCROCOR, :DTALTER, :CODUSU, :DIGITADO, :NUOCOR, :REAJUSTECCT) ");
          }

          sql.setNamedParameter("CODEMP", codEmp);
          sql.setNamedParameter("CODFUNC", codFunc);
          sql.setNamedParameter("CODHISTOCOR", codHistOcor);
          sql.setNamedParameter("DTINICOCOR", FolhaDateUtils.resetFullTime(referencia));
          sql.setNamedParameter("DTFINALOCOR", FolhaDateUtils.resetFullTime(referencia));

          // With mesmoPercentual, the fixed text replaces the caller's description and the salary
          // complement.
          if(mesmoPercentual)
            sql.setNamedParameter("DESCROCOR", "O Salário Base não foi alterado, pois o valor antecipado é igual ao valor reajustado pela CCT. Ocorrência apenas para registro.");
          else
            sql.setNamedParameter("DESCROCOR", descrOcorrencia + complementoDescrOcorrencia);

          sql.setNamedParameter("DTALTER", TimeUtils.getNow());
          sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
          sql.setNamedParameter("DIGITADO", "N");
          sql.setNamedParameter("NUOCOR", nuOcorMaximo.add(BigDecimal.valueOf(1)));
          sql.setNamedParameter("REAJUSTECCT", ehSindical ? "S" : "N");
          sql.executeUpdate();
        }
      }catch(Exception e){
        e.printStackTrace();
        throw e;
      }finally{
        if (sql != null) {
          NativeSql.releaseResources(sql);
          sql = null;
        }
      }
    }

    /**
     * Updates the occurrence of this employee, history code and reference day with the
     * convention's sequence and process and a rebuilt description; CODSIND is left as it was.
     */
    public void atualizaOcorrencia() throws Exception{
      NativeSql sql = null;

      try{
        sql = new NativeSql(jdbc);
        String complementoDescrOcorrencia = getOcorrenciaDescr();

        sql.appendSql(" UPDATE TFPOCO SET SEQUENCIACNV = :SEQUENCIA, PROCESSOCNV = :PROCESSO, DESCROCOR = :DESCROCOR WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINICOCOR = :DTREAJUSTE AND CODHISTOCOR = :CODHISTOCOR ");

        sql.setNamedParameter("CODFUNC", codFunc);
        sql.setNamedParameter("CODEMP", codEmp);
        sql.setNamedParameter("DTREAJUSTE", FolhaDateUtils.resetFullTime(referencia));
        sql.setNamedParameter("CODHISTOCOR", codHistOcor);
        sql.setNamedParameter("SEQUENCIA", sequencia);
        sql.setNamedParameter("PROCESSO", processo);
        sql.setNamedParameter("DESCROCOR", descrOcorrencia + complementoDescrOcorrencia);
        sql.executeUpdate();
      }catch(Exception e){
        e.printStackTrace();
        throw e;
      }finally{
        if (sql != null) {
          NativeSql.releaseResources(sql);
          sql = null;
        }
      }
    }
    
    /**
     * Inserts a pending salary change with status A, the new and old salaries, and the reference
     * without time as the effective date; the description column receives only the salary
     * complement text. The id is kept for insertTFPREQ.
     */
    public void insertTFPREQACS() throws Exception {
      NativeSql sql = null;
      try{
        sql = new NativeSql(jdbc);
        String complementoDescrOcorrencia = getOcorrenciaDescr();
        BigDecimal novoID_TFPREQACS = getNovoID("TFPREQACS");
        
        if(novoID_TFPREQACS != null) {
          sql.appendSql("INSERT INTO TFPREQACS (ID, CODFUNC, CODEMP, SALARIO, SALARIOANTIGO, CODHISTOCORSAL, DESCRHISTOCORSAL, STATUS, DTEFETIVACAO) ");
          sql.appendSql("VALUES ");
          sql.appendSql("(:ID, :CODFUNC, :CODEMP, :SALARIO, :SALARIOANTIGO, :CODHISTOCORSAL, :DESCRHISTOCORSAL, :STATUS, :DTEFETIVACAO)");
          sql.setReuseStatements(true);
          sql.setNamedParameter("ID", novoID_TFPREQACS);
          sql.setNamedParameter("CODFUNC", codFunc);
          sql.setNamedParameter("CODEMP", codEmp);
          sql.setNamedParameter("SALARIO", valorTotal);
          sql.setNamedParameter("SALARIOANTIGO", ultimoSalBase);
          sql.setNamedParameter("CODHISTOCORSAL", codHistOcor);
          sql.setNamedParameter("DESCRHISTOCORSAL", complementoDescrOcorrencia);
          sql.setNamedParameter("STATUS", "A");
          sql.setNamedParameter("DTEFETIVACAO", TimeUtils.clearTime(referencia));
          sql.executeUpdate();
          
          this.ID_TFPREQACS = novoID_TFPREQACS;
        }
      }catch(Exception e){
        e.printStackTrace();
        throw e;
      }finally{
        if(sql != null) {
          NativeSql.releaseResources(sql);
          sql = null;
        }
      }
    }
    
    /**
     * Inserts the request that points to the TFPREQACS row through ORIGEMID, with the CargoSalario
     * type; its observation is the salary complement text and its limit date is the reference
     * without time.
     */
    public void insertTFPREQ() throws Exception {
      NativeSql sql = null;
      try{
        String complementoDescrOcorrencia = getOcorrenciaDescr();
        
        sql = new NativeSql(jdbc);
        if (ID_TFPREQACS != null){
          sql.appendSql("INSERT INTO TFPREQ ( CODFUNC, CODEMP, OBSERVACAO, STATUS, PRIORIDADE, DTLIMITE, ORIGEMTIPO, ORIGEMID, DHALTER, CODUSU, IMPACTO, ID ) ");
          sql.appendSql(" VALUES ");
          sql.appendSql("( :CODFUNC, :CODEMP, :OBSERVACAO, :STATUS, :PRIORIDADE, :DTLIMITE, :ORIGEMTIPO, :ORIGEMID, :DHALTER, :CODUSU, :IMPACTO, :ID ) ");
          sql.setNamedParameter("CODFUNC", codFunc);
          sql.setNamedParameter("CODEMP", codEmp);
          sql.setNamedParameter("OBSERVACAO", complementoDescrOcorrencia);
          sql.setNamedParameter("STATUS", 2);
          sql.setNamedParameter("PRIORIDADE", BigDecimal.ZERO);

          sql.setNamedParameter("DTLIMITE", TimeUtils.clearTime(referencia));
          sql.setNamedParameter("ORIGEMTIPO",  ProcessoManager.RequestType.CargoSalario.toString());
          sql.setNamedParameter("ORIGEMID", ID_TFPREQACS);
          sql.setNamedParameter("DHALTER", TimeUtils.getNow());
          sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
          sql.setNamedParameter("IMPACTO", 0);
          // The id is taken right before the insert, as the current maximum plus one.
          BigDecimal id_req = getNovoID("TFPREQ");
          sql.setNamedParameter("ID", id_req);
          sql.executeUpdate();
        }
      }catch(Exception e){
        e.printStackTrace();
        throw e;
      }finally{
        if(sql != null) {
          NativeSql.releaseResources(sql);
          sql = null;
        }
      }
    }
    
    /**
     * With a previous salary of 2000 and a new one of 2100, the text is (Anterior: 2,000.00/Mensal
     * Novo: 2,100.00) under a comma-grouping locale. Union readjustments append the base date,
     * year, sequence, an optional teto note and the class minimum, which must then be set.
     */
    private String getOcorrenciaDescr(){
      StringBuilder builder = new StringBuilder();
      builder.append(" (Anterior: ");
      builder.append(formataValorComVirgulaEPonto(this.ultimoSalBase)); 
      builder.append("/Mensal Novo: ");
      builder.append(formataValorComVirgulaEPonto(this.valorTotal));
      builder.append(") ");
      
      if(this.ehSindical) {
        builder.append("Data Base: ");
        builder.append(this.dataBase);
        builder.append("/ Ano: ");
        builder.append(this.anoReajuste);
        builder.append("/ Sequência: ");
        builder.append(this.sequencia);
        if(this.reajustePorValorTeto)
          builder.append("/ Reajuste por valor (teto CCT) ");
        builder.append("/ Salário Mínimo: ");
        builder.append(formataValorComVirgulaEPonto(this.salMinClasse));
      }
      return builder.toString();
    }
    
    /**
     * Returns the table's highest ID plus one, or 1 for an empty table. An aggregate without GROUP
     * BY always returns one row, so novoID is set before the addition. The table name is
     * concatenated, and the insert methods pass it only as constants.
     */
    private BigDecimal getNovoID(String nomeTabela) throws Exception {
      BigDecimal novoID = null;
      NativeSql sql = null;
      ResultSet res = null;
      
      try{
        sql = new NativeSql(jdbc);
        sql.appendSql("SELECT MAX(ID) AS MAX FROM " + nomeTabela);
        res = sql.executeQuery();
        
        if(res.next()) {
          novoID = res.getBigDecimal("MAX");
          if(novoID == null)
            novoID = BigDecimal.ZERO;
        }
        novoID = novoID.add(BigDecimal.ONE);
      }catch(Exception e){
        e.printStackTrace();
        throw e;
      }finally{
        if(sql != null) {
          NativeSql.releaseResources(sql);
          sql = null;
        }
        if(res != null) {
          res.close();
          res = null;
        }
      }
      return novoID;
    }
    
    /**
     * Each setter returns this, so the values can be chained after the constructor.
     */
    public ReajusteSalarial setCodHistOcor(int codHistOcor) {
      this.codHistOcor = codHistOcor;
      return this;
    }

    public ReajusteSalarial setDescrOcorrencia(String descrOcorrencia) {
      this.descrOcorrencia = descrOcorrencia;
      return this;
    }

    public ReajusteSalarial setValorTotal(BigDecimal valorTotal) {
      this.valorTotal = valorTotal;
      return this;
    }

    public ReajusteSalarial setUltimoSalBase(BigDecimal ultimoSalBase) {
      this.ultimoSalBase = ultimoSalBase;
      return this;
    }

    public ReajusteSalarial setPercentualReajuste(BigDecimal percentualReajuste) {
      this.percentualReajuste = percentualReajuste;
      return this;
    }

    public ReajusteSalarial setAnoReajuste(String anoReajuste) {
      this.anoReajuste = anoReajuste;
      return this;
    }

    public ReajusteSalarial setCodSind(String codSind) {
      this.codSind = codSind;
      return this;
    }

    public ReajusteSalarial setDataBase(String dataBase) {
      this.dataBase = dataBase;
      return this;
    }

    public String getProcesso() {
      return processo;
    }

    public ReajusteSalarial setProcesso(String processo) {
      this.processo = processo;
      return this;
    }

    public BigDecimal getSequencia() {
      return sequencia;
    }

    public ReajusteSalarial setSequencia(BigDecimal sequencia) {
      this.sequencia = sequencia;
      return this;
    }

    public ReajusteSalarial setReajustePorValorTeto(boolean reajustePorValorTeto) {
      this.reajustePorValorTeto = reajustePorValorTeto;
      return this;
    }

    public BigDecimal getSalMinClasse() {
      return salMinClasse;
    }

    public ReajusteSalarial setSalMinClasse(BigDecimal salMinClasse) {
      this.salMinClasse = salMinClasse;
      return this;
    }
  }
  
	/**
	 * Tells whether the given employees have any payroll in the reference sent as DTALTER. The
	 * query comes from a bundled resource whose placeholder comment is replaced by an IN clause on
	 * CODFUNC built from CODFUNCS. The reply's possuiFolhas is true when the FOLHAS count is above
	 * zero.
	 */
	public void getExisteFolhasFuncionario(ServiceContext ctx) throws Exception {
		NativeSql sql = null;
		ResultSet rs = null;
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject response = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			Collection<BigDecimal> codFuncs = JsonUtils.getChildrenAsBigDecimalCollection(requestBody, "CODFUNCS");
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP");
			Timestamp dtAlter = JsonUtils.getTimestamp(requestBody, "DTALTER");
			int totalFolhasNaReferencia = 0;
			
			sql = new NativeSql(jdbc);
			sql.loadSql(BibliotecaFolha.class, "sql/queProcuraFolhaFuncionario.sql");
			// The placeholder is an SQL comment, so the resource stays valid SQL until it is
			// replaced with AND and the IN clause.
			StringUtils.replaceString("/*${FUNCIONARIO}*/", "AND " + SQLUtils.buildINClauseByValues("CODFUNC", codFuncs), sql.getSqlBuf());

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("REFERENCIA", dtAlter);
			
			rs = sql.executeQuery();
			// When no row comes back, the count stays at zero and possuiFolhas is false.
			if (rs.next()) {
				totalFolhasNaReferencia = rs.getInt("FOLHAS");
			}

			JsonObject result = new JsonObject();
			result.addProperty("possuiFolhas", totalFolhasNaReferencia > 0);

			response = FolhaReturnObject.createSuccessReturnObject("result", result);
		} catch (Exception e) {
			e.printStackTrace();
			response = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# verificar evento na referencia.", e);
		} finally {
			// Closed here in every case, including when the query failed.
			JdbcUtils.closeResultSet(rs);
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			ctx.setJsonResponse(response);
		}
	}

}

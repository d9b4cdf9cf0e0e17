package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;
import br.com.meldaria.pes.model.pessoa.tree.UsuarioNode;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RequisicoesRepository extends Repository {

  /**
   * Lists the followers visible to a leader. The "liderados" argument must be a comma-separated
   * list of integer user codes, each present in the hierarchy tree. A code missing from the tree
   * fails with a NullPointerException, and a blank entry fails in parseInt.
   */
  public JsonObject getLideradosPorLider(JdbcWrapper jdbc, JsonObject jsonInfo, String codUsuLider, String liderados, String[] codUsusImediato, boolean filtrarPonto, boolean ehHoraExtra) throws Exception {
    FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
    String[] lideradosArray = liderados.split(",");
    // Seeded with "0" so the IN clause built below is never empty, even when no follower leads
    // anyone. For example, followers "5,7" where only 7 has followers give IN ('0','7').
    List<String> lideresList = new ArrayList<>(Arrays.asList("0"));

    for (String codL : lideradosArray) {
      boolean isLeader = !((UsuarioNode) ReportaParaHierarquia.Singleton().getUsuariosArvore().get(Integer.parseInt(codL))).getLiderados().isEmpty();
      if (isLeader) {
        lideresList.add(codL);
      }
    }

    // Also seeded with "0" for the same reason. A null or empty codUsusImediato keeps this
    // one-element list, which the IN clause builder turns into a filter matching user 0.
    List<String> lideradosDiretosList = new ArrayList<>(Arrays.asList("0"));

    if (codUsusImediato != null && codUsusImediato.length > 0) {
      // Arrays.asList returns a fixed-size view backed by the caller's array. Nothing is added to
      // it after this point.
      lideradosDiretosList = Arrays.asList(codUsusImediato);
    }
    
    NativeSql sql = null;
    ResultSet res = null;
    JsonArray result = new JsonArray();

    String filtrarPontoQuery = "";

    try {
      sql = new NativeSql(jdbc);
      sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queUsuarioFuncReq.sql"));
      
      // The resource SQL carries marker comments. Each replaceSQLComment call swaps one marker for
      // a filter, and a marker that is never replaced stays a comment, so that filter is simply
      // not applied.
      if(ehHoraExtra) {
    	  sql.replaceSQLComment("EHHORAEXTRA", " AND FUN.CODCATEGESOCIAL NOT IN (901 , 103)"); //Especial para hora extra
      }

      if (filtrarPonto) {

        filtrarPontoQuery = " AND FUN.DISPENSAPONTO = 'N'";
        sql.replaceSQLComment("FILTRAPONTO", filtrarPontoQuery);
      }

      // All three IN clauses are built from codes, not bound as parameters. They are spliced into
      // the markers before the text is handed to the provider.
      String lideradosDiretoBuild = SQLUtils.buildINClauseByValues("USU.CODUSU", lideradosDiretosList);
      String listaLideresBuild = SQLUtils.buildINClauseByValues("USU.CODUSU", lideresList);
      String lideradosBuild = SQLUtils.buildINClauseByValues("USU.CODUSU", Arrays.asList(lideradosArray));

      sql.replaceSQLComment("LIDERADOSDIRETO", lideradosDiretoBuild);
      sql.replaceSQLComment("LISTALIDERES", listaLideresBuild);
      sql.replaceSQLComment("LIDERADOS", lideradosBuild);

      // The provider wraps the finished statement as a sub-select, so every marker must be filled
      // in before this line.
      sqlProvider.setSqlStatement(sql.getSqlBuf().toString());
      res = sqlProvider.getNativeSql(jdbc).executeQuery();

      while (res.next()) {

        // A helper is created per row, and each row may also trigger the leader-name query below,
        // so the cost grows with the number of rows.
        RequestHelper helper = new RequestHelper(jdbc);
        // Followers with a pending termination (Rescisao) request are left out of the result
        // entirely.
        if (helper.haveRequest(ProcessoManager.RequestType.Rescisao, res.getBigDecimal("CODFUNCLIDERADO"), res.getBigDecimal("CODEMP"))) {
          continue;
        }

        JsonObject resultJson = new JsonObject();

        // CODUSULIDERADO must exist in the hierarchy tree. Otherwise the cast node is null and the
        // row fails.
        boolean temLiderado = ((UsuarioNode) ReportaParaHierarquia.Singleton().getUsuariosArvore().get(res.getInt("CODUSULIDERADO"))).hasLiderado();

        resultJson.addProperty("IMEDIATO", ehUsuarioImediato(res.getString("CODUSULIDERADO"), codUsusImediato));
        resultJson.addProperty("POSSUILIDERADO", temLiderado);
        resultJson.addProperty("CODLIDER", codUsuLider);
        resultJson.addProperty("NOMELIDER", getNomeLider(jdbc, res.getString("CODUSULIDERADO")));
        resultJson.addProperty("CODUSULIDERADO", res.getString("CODUSULIDERADO"));
        resultJson.addProperty("CODFUNCLIDERADO", res.getString("CODFUNCLIDERADO"));
        resultJson.addProperty("NOMELIDERADO", AnalyticUtils.upperCaseFirsts(res.getString("NOMELIDERADO")));
        resultJson.addProperty("LOGIN", res.getString("LOGIN"));
        resultJson.addProperty("MATRICULA", res.getString("MATRICULA"));
        resultJson.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
        resultJson.addProperty("CARGO", res.getString("DESCRCARGO"));
        resultJson.addProperty("CODEMP", res.getString("CODEMP"));
        resultJson.addProperty("NOMEEMPRESA", res.getString("NOMEEMPRESA"));
        resultJson.addProperty("CODDEP", res.getString("CODDEP"));
        resultJson.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
        // DTADM is assumed non-null here, because SimpleDateFormat.format throws on null. DTDEM
        // and REFERENCIAATUAL go through TimeUtils instead.
        resultJson.addProperty("DTADM", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTADM")));
        resultJson.addProperty("REFERENCIAATUAL", TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIAATUAL")));
        resultJson.addProperty("QTDDEP", res.getString("QTDDEP"));
        resultJson.addProperty("SEXO", res.getString("SEXO"));
        resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
        resultJson.addProperty("USAAVISOANOTRAB", res.getString("USAAVISOANOTRAB"));
        resultJson.addProperty("COMPLETAUMANO", res.getInt("COMPLETAUMANO"));
        resultJson.addProperty("TEMAVISO", "S".equals(res.getString("TEMAVISO")));
        // Null SALBASE, EMAIL and REMUMINIMA are sent as empty strings, so the keys are always
        // present in the JSON.
        if (res.getString("SALBASE") != null) {
          resultJson.addProperty("SALBASE", res.getString("SALBASE"));
        } else {
          resultJson.addProperty("SALBASE", "");
        }
        
        if(res.getString("EMAIL") != null){
            resultJson.addProperty("EMAIL", res.getString("EMAIL"));
        } else {
          resultJson.addProperty("EMAIL", "");
        }

        if(res.getString("REMUMINIMA") != null){
            resultJson.addProperty("REMUMINIMA", res.getString("REMUMINIMA"));
        } else {
          resultJson.addProperty("REMUMINIMA", "");
        } 

        resultJson.addProperty("DTDEM", TimeUtils.formataDDMMYYYY(res.getDate("DTDEM")));
        result.add(resultJson);

      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }

    return FolhaReturnObject.createSuccessReturnObject("FUNCIONARIOS", result, sqlProvider);

  }

  /**
   * Returns the first linked leader (VINCULO = 'S') of the given user, or "" when none exists. If
   * several leaders exist, which one comes first depends on the database row order.
   */
  private String getCodLider(JdbcWrapper jdbc, String codUsuLiderado) throws Exception {

    NativeSql sql = null;
    ResultSet res = null;

    try {
      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT CODUSU FROM TCSRUS WHERE CODUSUREL = :CODUSUREL AND VINCULO = 'S'");
      sql.setNamedParameter("CODUSUREL", codUsuLiderado);
      res = sql.executeQuery();

      if (!res.next()) {
        return "";
      }

      return res.getString("CODUSU");

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }


  }

  /**
   * Joins the names of every linked leader with " e ". For example, two leaders Ana and Bruno give
   * "Ana e Bruno". With no leader, or no matching employee row, the result is "".
   */
  private String getNomeLider(JdbcWrapper jdbc, String codLiderado) throws Exception {

    NativeSql sql = null;
    ResultSet res = null;
    String nomeLider = "";


    try {
      sql = new NativeSql(jdbc);
      sql.appendSql(" SELECT ");
      sql.appendSql(" FUN.NOMEFUNC AS NOMELIDER ");
      sql.appendSql(" FROM TCSRUS REL ");
      sql.appendSql(" INNER JOIN TSIUSU USU ON USU.CODUSU = REL.CODUSU ");
      sql.appendSql(" INNER JOIN TFPFUN FUN ON USU.CODFUNC = FUN.CODFUNC AND USU.CODEMP = FUN.CODEMP");
      sql.appendSql(" WHERE REL.CODUSUREL = :CODUSU AND REL.VINCULO = 'S'");
      sql.setNamedParameter("CODUSU", codLiderado);
      res = sql.executeQuery();

      JsonArray result = new JsonArray();

      while (res.next()) {
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("NOMELIDER", res.getString("NOMELIDER"));
        result.add(resultJson);
      }

      for (int i=0;i<result.size();i++) {
        nomeLider = nomeLider + result.get(i).getAsJsonObject().get("NOMELIDER").getAsString();
        if (i != result.size() - 1){
          nomeLider = nomeLider + " e ";
        }
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }
      return nomeLider;
  }

  /**
   * Returns the distinct linked leader codes as a comma list with no trailing comma, for example
   * "3,8,12". With no rows the result is "".
   */
  public String getCodUsuLideres(JdbcWrapper jdbc) throws Exception {

    StringBuilder codUsuLideresList = new StringBuilder();

    NativeSql sql = null;
    ResultSet res = null;


    try {
      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT DISTINCT (CODUSU) FROM TCSRUS " + "WHERE VINCULO = 'S'");
      res = sql.executeQuery();

      // The cursor is read one row ahead so the comma is written only when another value follows.
      boolean next = res.next();
      while (next) {
        codUsuLideresList.append(res.getString("CODUSU"));
        next = res.next();
        if (next) {
          codUsuLideresList.append(',');
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }

    return codUsuLideresList.toString();
  }

  /**
   * Lists the active companies. With ignoraTFPFUN set, the employee join and the QTDFUNC count are
   * dropped, so companies without active employees are listed too.
   */
  public JsonArray getEmpresasAtivas(JdbcWrapper jdbc, boolean listAll, boolean ignoraTFPFUN) throws Exception {
    String validComps = "";
    NativeSql sql = null;
    ResultSet res = null;
    JsonArray result = new JsonArray();

    try {

      // The leader filter text is computed only when the listing is restricted and employee data
      // is joined. Otherwise validComps stays "" and appends nothing.
      if (!listAll && !ignoraTFPFUN) {
        validComps = getEmpresasOuDepsPorLider(jdbc, true);
      }

      // User ID zero is refused after the decision-group lookup, so that lookup still runs for
      // user zero before the error is thrown. This also means the !isSup checks further down are
      // always true when they are reached.
      boolean isSup = AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO);

      JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);

      if (isSup) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00155", new Exception("Você não pertence ao DP."));
      }

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT ");
      sql.appendSql("TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC, TFP.TIPLOTACAO, TFP.CODEMPLOTACAO, TFP.REFERENCIA, TSI.CODEMPMATRIZ, TFP.INAPTAPINEXIST ");

      if (!ignoraTFPFUN) {
        sql.appendSql(", COUNT(FUN.CODFUNC) AS QTDFUNC ");
      }

      sql.appendSql("FROM TSIEMP TSI ");
      sql.appendSql("INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");

      if (!ignoraTFPFUN) {
        sql.appendSql("INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP ");
      }

      sql.appendSql("WHERE TFP.ATIVO = 'S' ");

      if (!ignoraTFPFUN) {
        sql.appendSql(" AND FUN.SITUACAO = '1' AND FUN.VINCULO <> 99 ");
      }

      // The decision-group restriction applies only when the user belongs to at least one such
      // group. A user in no group sees every active company.
      if (!listAll && !isSup && empresasGrupoDecisores.size() > 0) {
        sql.appendSql("AND TSI.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");

      }

      // validComps is appended after the WHERE clause, so it must begin with AND, or be empty.
      sql.appendSql(validComps);

      sql.appendSql("GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC, TFP.TIPLOTACAO, TFP.CODEMPLOTACAO,  TFP.REFERENCIA, TSI.CODEMPMATRIZ, TFP.INAPTAPINEXIST ");
      sql.appendSql("ORDER BY TSI.CODEMP ");

      // CODUSU is bound even when the subquery that uses it was not appended.
      sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

      res = sql.executeQuery();

      while (res.next()) {
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("CODEMP", res.getString("CODEMP"));
        resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));
        resultJson.addProperty("TIPLOTACAO", res.getString("TIPLOTACAO"));
        resultJson.addProperty("CODEMPLOTACAO", res.getString("CODEMPLOTACAO"));

        if (!ignoraTFPFUN) {
          resultJson.addProperty("QTDFUNC", res.getString("QTDFUNC"));
        }

        resultJson.addProperty("INSCRICAO", StringUtils.formataCgcCpf(res.getString("CGC")));
        // REFERENCIA must be non-null, or format throws.
        resultJson.addProperty("REFERENCIA", new SimpleDateFormat("dd/MM/yyyy").format(res.getTimestamp("REFERENCIA")));
        resultJson.addProperty("CODEMPMATRIZ", res.getBigDecimal("CODEMPMATRIZ"));
        resultJson.addProperty("INAPTAPINEXIST", ("S".equalsIgnoreCase(res.getString("INAPTAPINEXIST"))));

        result.add(resultJson);
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }

    return result;
  }

  /**
   * Same scheme as getEmpresasAtivas, limited to companies that have at least one benefit. QTDFUNC
   * counts employee and benefit pairs, so a company with 3 employees and 2 benefits reports 6.
   */
  public JsonArray loadEmpresasWithBeneficios(JdbcWrapper jdbc) throws Exception {
    NativeSql sql = null;
    ResultSet res = null;

    JsonArray result = new JsonArray();

    try {

      boolean isSup = AuthenticationInfo.getCurrent().getUserID().equals(BigDecimal.ZERO);

      JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);

      if (isSup) {
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00155", new Exception("Você não pertence ao DP."));
      }

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT ");
      sql.appendSql("TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC, COUNT(FUN.CODFUNC) AS QTDFUNC ");

      sql.appendSql("FROM TSIEMP TSI ");
      sql.appendSql("INNER JOIN TFPEMP TFP ON TSI.CODEMP = TFP.CODEMP ");
      sql.appendSql("INNER JOIN TFPFUN FUN ON TFP.CODEMP = FUN.CODEMP ");
      sql.appendSql("INNER JOIN TFPBEN BEN ON BEN.CODEMP = TFP.CODEMP ");

      sql.appendSql("WHERE TFP.ATIVO = 'S' AND FUN.SITUACAO = '1' AND FUN.VINCULO <> 99 ");

      if (!isSup && empresasGrupoDecisores.size() > 0) {
        sql.appendSql("AND TSI.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");

      }

      sql.appendSql("GROUP BY TSI.CODEMP, TSI.NOMEFANTASIA, TSI.CGC ");
      sql.appendSql("ORDER BY TSI.CODEMP ");

      sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

      res = sql.executeQuery();

      while (res.next()) {
        JsonObject resultJson = new JsonObject();
        resultJson.addProperty("CODEMP", res.getString("CODEMP"));
        resultJson.addProperty("NOMEFANTASIA", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFANTASIA")));

        resultJson.addProperty("QTDFUNC", res.getString("QTDFUNC"));
        resultJson.addProperty("INSCRICAO", StringUtils.formataCgcCpf(res.getString("CGC")));
        result.add(resultJson);
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }

    return result;
  }

  /**
   * Lists the benefits of one table code with the event description and company name taken from
   * scalar subqueries. VLRPARTEEMPRESA is read as a float, and a SQL NULL becomes 0.0.
   */
  public JsonArray getBeneficios(JdbcWrapper jdbc, BigDecimal codTbe) throws Exception {
    NativeSql sql = null;
    ResultSet res = null;

    JsonArray bens = new JsonArray();

    try {

      sql = new NativeSql(jdbc);

      sql.appendSql("SELECT BEN.CODTBE, BEN.CODBEN, BEN.DESCRICAO, BEN.VLRPARTEEMPRESA, BEN.CODEVENTO, BEN.CODEMP, ");
      sql.appendSql("(SELECT DESCREVENTO FROM TFPEVE EVE WHERE EVE.CODEVENTO = BEN.CODEVENTO) AS DESCREVENTO, ");
      sql.appendSql("(SELECT NOMEFANTASIA FROM TSIEMP EMP WHERE EMP.CODEMP = BEN.CODEMP) AS NOMEFANTASIA ");
      sql.appendSql("FROM TFPBEN BEN WHERE CODTBE=:CODTBE");

      sql.setNamedParameter("CODTBE", codTbe);

      res = sql.executeQuery();

      while (res.next()) {
        JsonObject jo = new JsonObject();
        jo.addProperty("CODTBE", res.getBigDecimal("CODTBE"));
        jo.addProperty("CODBEN", res.getBigDecimal("CODBEN"));
        jo.addProperty("DESCRICAO", res.getString("DESCRICAO"));
        jo.addProperty("VLRPARTEEMPRESA", res.getFloat("VLRPARTEEMPRESA"));
        jo.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
        jo.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
        jo.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
        jo.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
        bens.add(jo);
      }

    } catch (Exception e) {
      e.printStackTrace();
      throw e;
    } finally {
      closeStatements(sql, res);
    }

    return bens;
  }

}

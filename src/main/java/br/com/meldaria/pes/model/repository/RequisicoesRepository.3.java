package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;
import br.com.meldaria.pes.model.pessoa.tree.UsuarioNode;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

public class RequisicoesRepository extends Repository{

    public boolean solicitouBeneficiosAdm(JdbcWrapper jdbc, BigDecimal reqId) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        boolean solicitouBeneficiosAdm = false;
        try {
            sql = new NativeSql(jdbc);
            // Counts the benefits linked to the administrative requisition that this requisition
            // points to through ORIGEMID. Any count above zero means benefits were requested.
            sql.appendSql("SELECT COUNT(*) AS QTD FROM TFPBENREQADM WHERE IDREQADM = (SELECT ORIGEMID FROM TFPREQ WHERE ID = :ID)");
            sql.setNamedParameter("ID", reqId);
            res = sql.executeQuery();
            if (res.next()) {
                BigDecimal count = res.getBigDecimal("QTD");
                // A missing row or a null count leaves the result false.
                if (count != null)
                    solicitouBeneficiosAdm = count.compareTo(BigDecimal.ZERO) > 0;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The statement and result set are closed here whether the query succeeded or threw.
            closeStatements(sql, res);
        }
        return solicitouBeneficiosAdm;
    }

    public JsonArray carregaTiposRescisao(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonArray result = new JsonArray();
        try {
            sql = new NativeSql(jdbc);
            // ORDER BY 1 sorts the list by CODTPR, the first selected column.
            sql.appendSql(" SELECT CODTPR, DESCRTIPRESC FROM TFPTPR ORDER BY 1 ");
            res = sql.executeQuery();
            while (res.next()) {
                JsonObject resultJson = new JsonObject();
                resultJson.addProperty("data", res.getString("CODTPR"));
                // The description is passed through upperCaseFirsts before it goes into the
                // "value" field. The code goes into "data" unchanged.
                resultJson.addProperty("value", AnalyticUtils.upperCaseFirsts(res.getString("DESCRTIPRESC")));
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

    // Nome do funcionario vinculado ao usuario, ou o nome do usuario quando nao ha vinculo
    public String getNomeLider(JdbcWrapper jdbc, BigDecimal codLider) throws Exception {
        // Stays empty when no TSIUSU row matches the given user code.
        String nome = "";
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ( ");
            sql.appendSql("    CASE WHEN USU.CODEMP IS NOT NULL AND USU.CODFUNC IS NOT NULL ");
            sql.appendSql("    THEN (");
            sql.appendSql("        SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP=USU.CODEMP ");
            sql.appendSql("                                              AND FUN.CODFUNC=USU.CODFUNC ");
            sql.appendSql("    ) ELSE USU.NOMEUSU END ");
            sql.appendSql(") AS NOME ");
            sql.appendSql("FROM TSIUSU USU WHERE USU.CODUSU=:CODUSU");
            sql.setNamedParameter("CODUSU", codLider);
            res = sql.executeQuery();
            if (res.next()) {
                nome = res.getString("NOME");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
        return nome;
    }

    public JsonObject transfGetEmployees(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codEmp, JsonArray selects) throws Exception {
        // The query built below is handed to the provider as a subselect. The provider is also
        // returned with the result, so the caller receives it along with the rows.
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                .setJsonInfo(jsonInfo)
                .useAsSubSelect()
                .setOracle(jdbc.isOracle())
                .build();

        JsonArray result = new JsonArray();
        NativeSql sql = null;
        ResultSet res = null;
        String codFuncs = "";
        for (JsonElement jsonE : selects) {
            JsonObject json = jsonE.getAsJsonObject();
            // A comma goes before every code except the first, so the list builds up as "1,2,3".
            if (!codFuncs.equals("")) {
                codFuncs += ",";
            }
            // Aceita apenas codigos numericos, pois o valor entra direto no SQL
            String codFunc = json.get("CODFUNC").getAsString();
            if (!codFunc.isEmpty()) {
                // The code is parsed as a number because the list is concatenated straight into
                // the SQL. Input that is not numeric throws NumberFormatException and aborts the
                // call. toPlainString normalises the value, so " 0012 " becomes "12" and "1E+2"
                // becomes "100".
                codFunc = new BigDecimal(codFunc.trim()).toPlainString();
            }
            codFuncs += codFunc;
        }
        if (!codFuncs.equals("")) {
            // Leaves out employees that are already selected. An empty selection adds no filter at
            // all.
            codFuncs = " AND FUN.CODFUNC NOT IN (" + codFuncs + ")";
        }
        StringBuilder sqlB = new StringBuilder();
        sqlB.append("SELECT FUN.CODEMP, FUN.CODDEP, FUN.CODFUNC, FUN.NOMEFUNC, FUN.SEXO, FUN.SITUACAO, FUN.ADERIMP927, FUN.VINCULO, FUN.DTADM, FUN.CODADMFGTSII, FUN.CODGRUPOCTBZ, ");
        sqlB.append("FUN.DTDEM, FUN.CODSIND, FUN.CODCATEGESOCIAL, FUN.TIPSAL, FUN.CODFUNCAO, FUN.CODTOMADOR, FUN.TRABOUTRAEMP, FUN.EMAIL, FUN.CODBCO, FUN.CODCID, ");
        sqlB.append("FUN.DISPENSAPONTO, FUN.CODCARGAHOR, FUN.REGIME, FUN.MEI, FUN.SALBASE, FUN.CODPARC, FUN.MATRICULA, FUN.CODADMFGTS, DEP.DESCRDEP, CAR.DESCRCARGO, ");
        // MAX picks a single leader when an employee has more than one link row with VINCULO =
        // 'S'.
        sqlB.append("( SELECT MAX(RUS.CODUSU) FROM TCSRUS RUS ");
        sqlB.append("    INNER JOIN TSIUSU USU ON USU.CODUSU=RUS.CODUSUREL ");
        sqlB.append("    WHERE USU.CODEMP=FUN.CODEMP AND USU.CODFUNC=FUN.CODFUNC AND RUS.VINCULO = 'S'");
        sqlB.append(") AS CODLIDER, ");
        // TEMFOLHA is 'S' when the employee has a TFPBAS row at or after the company's current
        // reference in TFPEMP.
        sqlB.append("(CASE WHEN EXISTS (SELECT 1 FROM TFPBAS WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND REFERENCIA >= ");
        sqlB.append("(SELECT REFERENCIA FROM TFPEMP WHERE CODEMP=:CODEMP)) THEN 'S' ELSE 'N' END) AS TEMFOLHA ");
        sqlB.append("FROM TFPFUN FUN INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
        // Leaves out employees who already have a transfer requisition (ORIGEMTIPO 'T') with
        // STATUS below 2.
        sqlB.append("WHERE 0=( ");
        sqlB.append("    SELECT COUNT(1) FROM TFPREQ REQ ");
        sqlB.append("    INNER JOIN TFPREQTRANS TRN ON REQ.ORIGEMID=TRN.ID ");
        sqlB.append("    WHERE REQ.ORIGEMTIPO='T' AND REQ.STATUS < 2 ");
        sqlB.append("    AND TRN.CODEMP=FUN.CODEMP AND TRN.CODFUNC=FUN.CODFUNC ");
        sqlB.append(") AND ");
        // Also excludes SITUACAO 0 and 8, eSocial category 901 and VINCULO 2.
        sqlB.append("FUN.CODEMP=:CODEMP AND FUN.SITUACAO NOT IN (0,8) AND FUN.CODCATEGESOCIAL NOT IN (901) AND FUN.VINCULO NOT IN (2) " + codFuncs);
        sqlProvider.setSqlStatement(sqlB.toString());
        sqlProvider.setNamedParameter("CODEMP", codEmp);
        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
        try {

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject json = new JsonObject();
                BigDecimal codLider = res.getBigDecimal("CODLIDER");
                // compareTo is used instead of equals so that values differing only in scale, such
                // as 5 and 5.0, still count as the same user. A missing logged-in user or a
                // missing leader gives false.
                boolean imediato = codUsu != null && codLider != null && codUsu.compareTo(codLider) == 0;

                String nomeLider = "";
                // The leader's name is looked up only for another leader. When the logged-in user
                // is the direct leader, NOMELIDER stays empty. Each lookup runs one more query per
                // row.
                if (codLider != null && !imediato)
                    nomeLider = getNomeLider(jdbc, codLider);

                json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                json.addProperty("SEXO", res.getString("SEXO"));
                json.addProperty("SITUACAO", res.getString("SITUACAO"));
                json.addProperty("CARGO", res.getString("DESCRCARGO"));
                json.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
                json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
                json.addProperty("IMEDIATO", imediato);
                json.addProperty("NOMELIDER", nomeLider);
                // Converted to a boolean, so any value other than "S", including null, becomes
                // false.
                json.addProperty("TEMFOLHA", "S".equals(res.getString("TEMFOLHA")));

                result.add(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return FolhaReturnObject.createSuccessReturnObject("FUNCS", result, sqlProvider);
    }

    public JsonObject getSelectedTrnsEmployees(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codEmp, JsonArray selecteds) throws Exception {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                .setJsonInfo(jsonInfo)
                .useAsSubSelect()
                .setOracle(jdbc.isOracle())
                .build();

        JsonArray result = new JsonArray();
        String codFuncs = "";
        NativeSql sql = null;
        ResultSet res = null;
        for (JsonElement jsonE : selecteds) {
            JsonObject json = jsonE.getAsJsonObject();
            if (!codFuncs.equals("")) {
                codFuncs += ",";
            }
            // Aceita apenas codigos numericos, pois o valor entra direto no SQL
            String codFunc = json.get("CODFUNC").getAsString();
            if (!codFunc.isEmpty()) {
                // The code is parsed as a number because the list is concatenated straight into
                // the SQL. Input that is not numeric throws NumberFormatException and aborts the
                // call.
                codFunc = new BigDecimal(codFunc.trim()).toPlainString();
            }
            codFuncs += codFunc;
        }
        if (!codFuncs.equals("")) {
            codFuncs = "(" + codFuncs + ")";
        } else {
            // "(-1)" keeps the IN clause valid when nothing is selected. Only an employee with
            // code -1 could match it.
            codFuncs = "(-1)";
        }
        StringBuilder sqlB = new StringBuilder();
        sqlB.append("SELECT FUN.CODEMP, FUN.CODDEP, FUN.CODFUNC, FUN.NOMEFUNC, FUN.SEXO, FUN.SITUACAO, CAR.DESCRCARGO, DEP.DESCRDEP, ");
        sqlB.append("( SELECT MAX(RUS.CODUSU) FROM TCSRUS RUS ");
        sqlB.append("    INNER JOIN TSIUSU USU ON USU.CODUSU=RUS.CODUSUREL ");
        sqlB.append("    WHERE USU.CODEMP=FUN.CODEMP AND USU.CODFUNC=FUN.CODFUNC AND RUS.VINCULO = 'S'");
        sqlB.append(") AS CODLIDER ");
        sqlB.append("FROM TFPFUN FUN INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
        sqlB.append("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
        sqlB.append("WHERE FUN.CODEMP=:CODEMP AND FUN.CODFUNC IN " + codFuncs);
        sqlProvider.setSqlStatement(sqlB.toString());
        sqlProvider.setNamedParameter("CODEMP", codEmp);
        BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
        try {

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            while (res.next()) {
                JsonObject json = new JsonObject();
                BigDecimal codLider = res.getBigDecimal("CODLIDER");
                // compareTo is used instead of equals so that values differing only in scale, such
                // as 5 and 5.0, still count as the same user.
                boolean imediato = codUsu != null && codLider != null && codUsu.compareTo(codLider) == 0;

                String nomeLider = "";
                if (codLider != null && !imediato)
                    nomeLider = getNomeLider(jdbc, codLider);

                json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                json.addProperty("SEXO", res.getString("SEXO"));
                json.addProperty("SITUACAO", res.getString("SITUACAO"));
                json.addProperty("CARGO", res.getString("DESCRCARGO"));
                json.addProperty("NOMEDEPTO", res.getString("DESCRDEP"));
                json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
                json.addProperty("IMEDIATO", imediato);
                json.addProperty("NOMELIDER", nomeLider);
                result.add(json);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }

        return FolhaReturnObject.createSuccessReturnObject("FUNCS", result, sqlProvider);
    }

    /**
     * Matching uses exact String equality, so "5" and "5.0" are different users here.
     */
    private boolean ehUsuarioImediato(String codUsu, String[] listaCodUsu) {
        //De alguem no topo da arvore isso causa um NPE
        if(listaCodUsu == null) {
            // A null list means the user has no direct reports, so no row is immediate.
            return false;
        }
        for (int i = 0; i < listaCodUsu.length; i++) {
            if (listaCodUsu[i].equals(codUsu)) {
                return true;
            }
        }
        return false;
    }

    public JsonObject getTodosFuncionarios(JdbcWrapper jdbc, JsonObject jsonInfo, String codLider, String[] codUsusImediato, String codUsuLiderList, boolean filtrarPonto, boolean ehHoraExtra) throws Exception {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
                .setJsonInfo(jsonInfo)
                .useAsSubSelect()
                .setOracle(jdbc.isOracle())
                .build();

        JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);
        String permissaoEmpresaGrupo = "";
        String filtrarPontoQuery = "";
        JsonArray result = new JsonArray();
        // "0" is used when there are no direct reports, so the IN list always has at least one
        // item.
        String lideradosDiretos = "0";

        // Joins the codes as "a, b, c" with no trailing separator.
        if (codUsusImediato != null &&  codUsusImediato.length > 0) {
            StringBuilder strBuilder = new StringBuilder();
            for (int i = 0; i < codUsusImediato.length; i++) {
                strBuilder.append(codUsusImediato[i]);

                if (i < codUsusImediato.length -1 ) {
                    strBuilder.append(", ");
                }
            }

            lideradosDiretos = strBuilder.toString();
        }

        //Evitando que as listas usadas nas clausulas IN fiquem vazias
        if (codUsuLiderList.isEmpty()) {
            // "0.1" cannot equal an integer user code, so the IN clause stays valid and matches
            // nothing.
            codUsuLiderList = "0.1";
        }

        // Happens when the only direct-report entry is an empty string.
        if (lideradosDiretos.isEmpty()) {
            lideradosDiretos = "0.1";
        }

        NativeSql sql = null;
        ResultSet res = null;
        try {

            sql = new NativeSql(jdbc);
            sql.appendSql(NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queRelacaoFuncDpReq.sql"));

            // The group-permission filter is added only when the logged-in user belongs to a
            // decision-maker group.
            if (empresasGrupoDecisores.size() > 0) {
                permissaoEmpresaGrupo = "(FUN.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) OR USU.CODUSU IN ( ";
                // This marker sits inside the injected text. That is why PERMISSAOEMPRESAGRUPO has
                // to be replaced before LIDERADOSDIRETO, so that this marker is filled in as well.
                permissaoEmpresaGrupo += "--LIDERADOSDIRETO ";
                permissaoEmpresaGrupo += ")) AND ";
                sql.replaceSQLComment("PERMISSAOEMPRESAGRUPO", permissaoEmpresaGrupo);
            }

            sql.replaceSQLComment("LIDERADOSDIRETO", lideradosDiretos);
            sql.replaceSQLComment("LISTALIDERES", codUsuLiderList);

            if (ehHoraExtra) {
                // For overtime, categories 901 and 103 are also excluded.
                sql.replaceSQLComment("EHHORAEXTRA", " AND FUN.CODCATEGESOCIAL NOT IN (901 , 103)");
            }

            if (filtrarPonto) {
                filtrarPontoQuery = "FUN.DISPENSAPONTO = 'N' AND ";
                sql.replaceSQLComment("FILTRAPONTO", filtrarPontoQuery);
            }

            sqlProvider.setSqlStatement(sql.getSqlBuf().toString());
            // CODUSU is always bound, whether or not the permission block that uses it was
            // injected.
            sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

            res = sqlProvider.getNativeSql(jdbc).executeQuery();

            while (res.next()) {
                JsonObject resultJson = new JsonObject();

                // Marca se o liderado e subordinado imediato do lider
                if (ehUsuarioImediato(res.getString("CODUSULIDERADO"), codUsusImediato)) {
                    resultJson.addProperty("IMEDIATO", true);
                } else {
                    resultJson.addProperty("IMEDIATO", false);
                }

                if (res.getString("CODUSULIDERADO") != null) {
                    // The lookups below run one extra query each for every liderado that has a
                    // user.
                    String codUsuLider = getCodLider(jdbc, res.getString("CODUSULIDERADO"));
                    resultJson.addProperty("CODUSULIDERADO", res.getString("CODUSULIDERADO"));
                    resultJson.addProperty("NOMELIDER", getNomeLider(jdbc, res.getString("CODUSULIDERADO")));
                    resultJson.addProperty("CODLIDER", codUsuLider);

                    // POSSUILIDERADO is only ever set to true in this branch. When the user is
                    // missing from the tree, or has no liderados, the property is left absent
                    // instead of false.
                    if (ReportaParaHierarquia.Singleton().getUsuariosArvore().get(res.getInt("CODUSULIDERADO")) != null) {
                        if (!((UsuarioNode) ReportaParaHierarquia.Singleton().getUsuariosArvore().get(res.getInt("CODUSULIDERADO"))).getLiderados().isEmpty()) {
                            resultJson.addProperty("POSSUILIDERADO", true);
                        }
                    }

                } else {
                    // Employees without a user get empty strings instead of nulls, so every key is
                    // always present.
                    resultJson.addProperty("NOMELIDER", "");
                    resultJson.addProperty("CODLIDER", "");
                    resultJson.addProperty("CODUSULIDERADO", "");
                    resultJson.addProperty("POSSUILIDERADO", false);
                }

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
                // A new formatter is created for each row, so no SimpleDateFormat is shared
                // between threads.
                resultJson.addProperty("DTADM", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTADM")));
                resultJson.addProperty("REFERENCIAATUAL", TimeUtils.formataDDMMYYYY(res.getDate("REFERENCIAATUAL")));
                resultJson.addProperty("QTDDEP", res.getString("QTDDEP"));
                resultJson.addProperty("SEXO", res.getString("SEXO"));
                resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
                resultJson.addProperty("USAAVISOANOTRAB", res.getString("USAAVISOANOTRAB"));
                resultJson.addProperty("COMPLETAUMANO", res.getInt("COMPLETAUMANO"));
                resultJson.addProperty("TEMAVISO", "S".equals(res.getString("TEMAVISO")));
                // SALBASE, EMAIL and REMUMINIMA become "" when null, so the key is always present.
                if (res.getString("SALBASE") != null) {
                    resultJson.addProperty("SALBASE", res.getString("SALBASE"));
                } else {
                    resultJson.addProperty("SALBASE", "");
                }

                if (res.getString("EMAIL") != null) {
                    resultJson.addProperty("EMAIL", res.getString("EMAIL"));
                } else {
                    resultJson.addProperty("EMAIL", "");
                }

                if (res.getString("REMUMINIMA") != null) {
                    resultJson.addProperty("REMUMINIMA", res.getString("REMUMINIMA"));
                } else {
                    resultJson.addProperty("REMUMINIMA", "");
                }

                // DTDEM uses the two-digit year format, unlike DTADM and REFERENCIAATUAL.
                resultJson.addProperty("DTDEM", TimeUtils.formataDDMMYY(res.getDate("DTDEM")));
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
}

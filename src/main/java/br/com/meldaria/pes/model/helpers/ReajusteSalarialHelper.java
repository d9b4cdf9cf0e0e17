/*
 * Supplies the static database and arithmetic routines behind salary readjustments: lookups on
 * employee, request, occurrence and union-convention tables, updates that cancel requests or put
 * back a former base salary, and the validation and salary lookup for union readjustments. Each
 * query is built with NativeSql named parameters, its statement and result set are released in
 * finally, and most errors are printed and rethrown, several wrapped as SKError with a PES code.
 * Most methods run on the caller's JdbcWrapper; getConfArredRegra, getTipSalFunc,
 * ehConvencaoMultiplosAnos, ehPrimeiroAnoFunc and registraAlteracaoS2206Funcionarios open their
 * own JapeSession and DWF session instead. validaReajusteSindical emits the dtReajuste, dataBase
 * and dtRefSalBase keys that getSalarioBaseFuncSindicato reads back.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Holds no state and every method is static, so calls share data only through the database and the
 * JdbcWrapper passed in, and can be made in any order.
 */
public class ReajusteSalarialHelper {

    /**
     * Tells whether the employee has a TFPBAS payroll base in status 1 for the given reference;
     * the count must be above zero for true, so no row, a null count or zero all give false.
     * REFERENCIA is matched by equality, so dataRef must carry the exact stored value, time part
     * included.
     */
    public static boolean verificarFolhafechada(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataRef, JdbcWrapper jdbc) throws Exception {
        boolean possuiFolha = false;
        NativeSql sql = null;
        ResultSet rsResultSet = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(*) AS QTD FROM TFPBAS WHERE REFERENCIA = :REFERENCIA AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND STATUS = 1"); //status da base devera ser 1 pois folha se encontra processado
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", dataRef);

            rsResultSet = sql.executeQuery();
            if (rsResultSet.next()) {
                BigDecimal qtd = rsResultSet.getBigDecimal("QTD");
                if (qtd != null && qtd.intValue() > 0) {
                    possuiFolha = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (rsResultSet != null) {
                rsResultSet.close();
                rsResultSet = null;
            }
        }

        return possuiFolha;
    }

    /**
     * Busca o nome do usuário pelo código informado.
     */
    public static String getNomeUsuario(JdbcWrapper jdbc, BigDecimal codUsu) throws Exception{
        StringBuilder nome = new StringBuilder();
        NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT NOMEUSU FROM TSIUSU WHERE CODUSU = :CODUSU";

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(query);
            sql.setNamedParameter("CODUSU", codUsu);

            rs = sql.executeQuery();
            // Only the first row is read; an unknown user code raises PES_E01268 instead of
            // returning an empty name, which stops cancelarTFPREQ before its update runs.
            if (rs.next()) {
                // A null NOMEUSU is appended by StringBuilder as the text "null".
                nome.append(rs.getString("NOMEUSU"));
            } else {

                throw SKError.registry(TSLevel.ERROR, "PES_E01268", new SQLException("Erro ao buscar usuário logado para aprovar solicitação."));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Closing the result set has its own try, so a close failure is only printed and the
            // statement is still released below.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e2) {
                e2.printStackTrace();
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return nome.toString();

    }

    /**
     * Busca o ID da solicitação em TFPREQACS do funcionário pela data de efetivação.
     */
    public static BigDecimal buscarIDTFPREQACS(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dataRef) throws Exception {
        BigDecimal id = null;
        // DTEFETIVACAO is matched by equality with dataRef, so the time part must match as well.
        String query = "SELECT ID FROM TFPREQACS WHERE CODEMP = :CODEMP  AND CODFUNC = :CODFUNC AND DTEFETIVACAO = :DATAREF";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(query);

            sql.setNamedParameter("DATAREF", dataRef);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            // Only the first row counts; with no match the method returns null rather than
            // failing, so callers must check for null.
            if (rs.next()) {
                id = rs.getBigDecimal("ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return id;
    }

    /**
     * Busca o ID da solicitação em TFPREQ com STATUS = 2 originada pelo ID informado.
     */
    public static BigDecimal buscarIDTFPREQ(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal origemID) throws Exception {
        BigDecimal id = null;
        // Only rows in STATUS 2 with origin type 'S' and the given ORIGEMID are found; a request
        // in any other status returns null.
        String query = "SELECT ID FROM TFPREQ WHERE CODEMP = :CODEMP  AND CODFUNC = :CODFUNC AND STATUS = 2 AND ORIGEMTIPO = 'S' AND ORIGEMID = :ORIGEMID";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(query);
            sql.setNamedParameter("ORIGEMID", origemID);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            // The first matching row wins when several exist; none gives null.
            if (rs.next()) {
                id = rs.getBigDecimal("ID");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return id;
    }

    /* Ao cancelar solicitação, deve-se voltar o salário anterior ao funcionário. */
    public static boolean voltaSalarioAnterior(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal salAnteriorFunc, BigDecimal salHFU)
            throws Exception {
        boolean cancelado = false;

        // The SALBASEANTERIOR column is added only when salHFU is present, matching the binding
        // further down, so every bound parameter has a placeholder.
        String query = "UPDATE TFPFUN SET SALBASE = :SALBASE";

        if (salHFU != null) {
            query += " ,SALBASEANTERIOR = :SALBASEANTERIOR";
        }

        query += " WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";

        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(query);

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            // salAnteriorFunc takes precedence for SALBASE and salHFU is the fallback. Example:
            // salAnteriorFunc 2000.00 with salHFU 1800.00 sets SALBASE 2000.00 and SALBASEANTERIOR
            // 1800.00; salAnteriorFunc null with salHFU 1800.00 sets both columns to 1800.00.
            if (salAnteriorFunc != null) {
                sql.setNamedParameter("SALBASE", salAnteriorFunc);
            } else {
                sql.setNamedParameter("SALBASE", salHFU);
            }

            if (salHFU != null) {
                sql.setNamedParameter("SALBASEANTERIOR", salHFU);
            }

            // With both values missing there is nothing to restore, so PES_E01269 is raised after
            // binding but before the update runs; the catch below prints and rethrows it.
            if ((salAnteriorFunc == null) && (salHFU == null)) {
                throw SKError.registry(TSLevel.ERROR, "PES_E01269",
                                       new Exception("Não é possivel realizar o reajuste pois não exite salario anterior e nem registro na TFPHFU"));
            }

            // Returns what NativeSql.executeUpdate reports for the update, which touches every
            // TFPFUN row with this company and employee key.
            cancelado = sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return cancelado;
    }

    /**
     * Extracts the amount written between "Anterior: " and "/Mensal" in an occurrence description
     * and parses it as a BigDecimal; a null description gives zero without parsing.
     */
    public static BigDecimal getSalarioAnteriorOCO(String descricaoOcorrencia) throws Exception {
        
        if(descricaoOcorrencia == null){
            return BigDecimal.ZERO;
        }
        
        String salario = "0";
        // Lookbehind and lookahead keep both labels out of the match, and the greedy .* runs to
        // the last "/Mensal" on that line, since . does not cross line breaks. Example: "Salário
        // Anterior: 1.234,56/Mensal" yields "1.234,56".
        Pattern pattern = Pattern.compile("(?<=Anterior: ).*(?=\\/Mensal)");
        Matcher matcher = pattern.matcher(descricaoOcorrencia);

        // Without a match the text stays "0" and the result is zero.
        if (matcher.find()) {
            salario = matcher.group(0);
        } 
           
        // Separators come from the default locale: where dot groups thousands and comma marks
        // decimals, "1.234,56" parses to 1234.56, while a locale with the opposite symbols reads
        // the same text differently. Text that doesn't begin with a number makes parse throw
        // ParseException.
        DecimalFormat decFormat = new DecimalFormat("#,###,##0.00");
        decFormat.setParseBigDecimal(true);
        return (BigDecimal)decFormat.parse(salario);
    }

    /**
     * Marks a TFPREQ request cancelled by setting STATUS to -2 and PRIORIDADE to -1, and records
     * the change time, the logged-in user and an observation naming that user.
     */
    public static boolean cancelarTFPREQ(JdbcWrapper jdbc, BigDecimal id) throws Exception {
        boolean cancelado = false;

        String query =
            "UPDATE TFPREQ SET STATUS = -2, PRIORIDADE = -1, OBSERVACAO = :OBS, DHALTER = :DHALTER, CODUSU = :CODUSU WHERE ID = :ID";

        NativeSql sql = null;

        // The user code is read before the try, so any exception here propagates without the print
        // done in the catch below.
        BigDecimal codUsuLogado = AuthenticationInfo.getCurrent().getUserID();

        try {
            // getNomeUsuario throws when the code has no TSIUSU row, so the update is never run
            // for an unknown user.
            String nomeUsuLogado = getNomeUsuario(jdbc, codUsuLogado);

            StringBuilder obs = new StringBuilder("Solicitação cancelada por ");
            obs.append(nomeUsuLogado + " em ");
            // The observation carries only the day, formatted dd/MM/yyyy, while DHALTER gets a
            // full timestamp from a second getNow call.
            obs.append(new SimpleDateFormat("dd/MM/yyyy").format(TimeUtils.getNow()));

            String mensagem = obs.toString();

            sql = new NativeSql(jdbc);

            sql.appendSql(query);

            sql.setNamedParameter("ID", id);
            sql.setNamedParameter("OBS", mensagem);
            sql.setNamedParameter("DHALTER", TimeUtils.getNow());
            sql.setNamedParameter("CODUSU", codUsuLogado);

            cancelado = sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return cancelado;
    }

    /**
     * Sets STATUS to 'C' on the TFPREQACS row with this ID and returns what executeUpdate reports;
     * unlike cancelarTFPREQ it records no user, time or observation.
     */
    public static boolean cancelarTFPREQACS(JdbcWrapper jdbc, BigDecimal id) throws Exception {
        boolean cancelado = false;

        String query = "UPDATE TFPREQACS  SET STATUS = 'C' WHERE ID = :ID";

        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(query);

            sql.setNamedParameter("ID", id);
            cancelado = sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return cancelado;
    }

    /**
     * Exclui as ocorrências de reajuste salarial do funcionário na tabela informada, dentro do mês da referência.
     * Em reajuste sindical, filtra também pelo sindicato, sequência e processo da convenção.
     */
    public static boolean excluirOcorrencia(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef, BigDecimal codSind, BigDecimal sequencia,
                                            String processo, String table, String reajusteSindical) throws Exception {
        boolean excluido = false;
        NativeSql sql = null;
        String codHistOcorrencia = "";
        String query = "";
        // The window spans the whole month of dtRef with both ends reduced to midnight: a dtRef in
        // mid-March gives March 1 to March 31. DTFINALOCOR must be at or before midnight of the
        // last day, so an occurrence ending later on that day is not deleted.
        Timestamp datRefInicio = TimeUtils.clearTime(TimeUtils.getMonthStart(dtRef));
        Timestamp datRefFim = TimeUtils.clearTime(TimeUtils.getMonthEnd(dtRef));

        // Considera o mês inteiro da referência, pois a data de início da ocorrência nem sempre é o primeiro dia do mês.
        codHistOcorrencia = (String) FolhaUtils.getParameterByKey("FPCODHISREA");
        if ((codHistOcorrencia != "") && (codEmp != null) && (codFunc != null) && (dtRef != null)) {
            query = "DELETE FROM " + table + " WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC " + "AND CODHISTOCOR IN (" + codHistOcorrencia
                    + ") AND DTINICOCOR >= :DATAREFINICIO AND DTFINALOCOR <= :DATAREFFIM ";

            // The convention filter applies only when reajusteSindical is exactly "S"; any other
            // value, null included, deletes every matching occurrence of the month regardless of
            // convention.
            if ("S".equals(reajusteSindical)) {
                query += " AND CODSIND = :CODSIND AND SEQUENCIACNV = :SEQUENCIA AND PROCESSOCNV = :PROCESSO ";
            }
        }

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(query);

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DATAREFINICIO", datRefInicio);
            sql.setNamedParameter("DATAREFFIM", datRefFim);

            // Binding repeats the condition that added these placeholders, so the two checks must
            // stay identical or the statement and its parameters fall out of step.
            if ("S".equals(reajusteSindical)) {
                sql.setNamedParameter("CODSIND", codSind);
                sql.setNamedParameter("SEQUENCIA", sequencia);
                sql.setNamedParameter("PROCESSO", processo);
            }

            excluido = sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return excluido;
    }

    /**
     * Returns the employee's SALBASE and SALBASEANTERIOR under the keys SALARIO and
     * SALARIOANTERIOR; Gson stores a null column as JSON null, and an unknown employee yields an
     * empty object rather than null.
     */
    public static JsonObject buscarSalarioAtual(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        JsonObject objSal = new JsonObject();

        String query = "SELECT SALBASE, SALBASEANTERIOR FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";

        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            if (rs.next()) {
                objSal.addProperty("SALARIO", rs.getBigDecimal("SALBASE"));
                objSal.addProperty("SALARIOANTERIOR", rs.getBigDecimal("SALBASEANTERIOR"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return objSal;
    }

    /**
     * Finds the highest TFPHFU base salary below salBase in the newest reference that has one:
     * rows are grouped per reference, each group keeps its maximum below salBase, and the
     * descending order puts the latest reference first. Example: an older reference at 1500 and a
     * newer one at 1800, with salBase 2000, return 1800; if the newer held 1500 and the older
     * 1800, the answer would be 1500. Null when no history value is below salBase.
     */
    public static BigDecimal getSalAnteriorTFPHFU(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal salBase) throws Exception {
        String query =
            "SELECT  max(SALBASE) AS SALBASE FROM TFPHFU WHERE SALBASE < :SALBASE_TFPFUN  AND CODEMP = :CODEMP AND CODFUNC = :CODFUNC GROUP BY REFERENCIA ORDER BY REFERENCIA DESC";

        NativeSql sql = null;
        ResultSet rs = null;
        BigDecimal salario = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);

            sql.setNamedParameter("SALBASE_TFPFUN", salBase);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            if (rs.next()) {
                salario = rs.getBigDecimal("SALBASE");

            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return salario;
    }

    /**
     * Reads the four rounding settings of the calculation rule that TFPSIN.CODPREF points to for
     * the union, through its own JapeSession and DWF JDBC session rather than a caller connection.
     * An unknown union or rule yields an empty object, and null columns become JSON nulls.
     */
    public static JsonObject getConfArredRegra(BigDecimal codSind) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject conf = new JsonObject();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            // The scalar subquery must return at most one CODPREF for the union, or the database
            // rejects the statement.
            sql.appendSql("SELECT TIPOARRD, FATORARRD, TIPOARRDMEN, FATORARRDMEN FROM TFPREGCALC WHERE CODREGCALC = (SELECT CODPREF FROM TFPSIN WHERE CODSIND = :CODSIND)");
            sql.setNamedParameter("CODSIND", codSind);
            res = sql.executeQuery();

            if (res.next()) {
                conf.addProperty("TIPOARRD", res.getString("TIPOARRD"));
                conf.addProperty("FATORARRD", res.getBigDecimal("FATORARRD"));
                conf.addProperty("TIPOARRDMEN", res.getString("TIPOARRDMEN"));
                conf.addProperty("FATORARRDMEN", res.getBigDecimal("FATORARRDMEN"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }

        return conf;
    }

    /**
     * Returns TFPFUN.TIPSAL for the employee through a session of its own, or null when the
     * employee doesn't exist or the column is empty.
     */
    public static String getTipSalFunc(BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        String tipSal = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT TIPSAL FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();

            if (res.next()) {
                tipSal = res.getString("TIPSAL");
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            jdbc.closeSession();

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (res != null) {
                res.close();
                res = null;
            }
        }

        return tipSal;
    }

    /**
     * Rounds valor up (baixoOuCima 1) or down (0) to a step of ten to the power casas minus 2; any
     * other baixoOuCima returns null. CEILING and FLOOR move toward positive and negative
     * infinity, so for a negative value rounding up moves toward zero. casas below 1 makes pow
     * throw ArithmeticException.
     */
    public static BigDecimal arredondaValor(BigDecimal valor, int casas, int baixoOuCima) {
        BigDecimal valorExato = null;
        // Example with casas 2: fator is 10, 1234.56 becomes 123.456, the ceiling at one decimal
        // is 123.5 and the result 1235.0; the floor gives 123.4 and 1234.0. With casas 1 the step
        // is 0.1, so 1234.56 rounds up to 1234.6.
        BigDecimal fator = BigDecimal.TEN.pow(casas - 1);
        // Dividing by a power of ten always terminates, so divide without a MathContext cannot
        // fail for lack of an exact quotient.
        BigDecimal valorOriginalDivFator = valor.divide(fator);
        BigDecimal arredonda = null;

        if (baixoOuCima == 1) { // alta
            arredonda = valorOriginalDivFator.setScale(1, BigDecimal.ROUND_CEILING);
            valorExato = arredonda.multiply(fator);
        } else if (baixoOuCima == 0) { // baixa
            arredonda = valorOriginalDivFator.setScale(1, BigDecimal.ROUND_FLOOR);
            valorExato = arredonda.multiply(fator);
        }

        return valorExato;
    }

    /**
     * Returns the share of a readjustment the employee is entitled to: 1 by default, 0 when
     * admitted after dataBase, and months of right divided by 12 when admitted within the year
     * before dataBase and the union's rule turns on REAJUSTEPROP.
     */
    public static BigDecimal getPorcentagemProporcional(JdbcWrapper jdbc, Timestamp dataBase, BigDecimal codEmp, BigDecimal codFunc,
                                                        BigDecimal codSind) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        // One means the full readjustment and stays for every case the checks below don't change,
        // including an employee absent from TFPFUN.
        BigDecimal porcentagem = BigDecimal.ONE;

        try {
            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);

            sql.appendSql("SELECT DTADM FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            res = sql.executeQuery();

            if (res.next()) {
                Timestamp dtAdm = res.getTimestamp("DTADM");
                // The window is open at both ends: an admission exactly on dataBase or exactly one
                // year before it keeps the full 1.
                Timestamp limInfDataBase = TimeUtils.dataAddYear(dataBase, -1);
                Timestamp limSupDataBase = dataBase;

                if (dtAdm.after(limInfDataBase) && dtAdm.before(limSupDataBase)) {
                    Boolean reajusteProp = false;
                    NativeSql sqlReajuste = null;
                    ResultSet rsReajuste = null;

                    try {
                        sqlReajuste = new NativeSql(jdbc);

                        // The rule is reached through the union's CODPREF, as in
                        // getConfArredRegra; no rule row keeps the full 1.
                        sqlReajuste.appendSql(
                            "SELECT REAJUSTEPROP, CONSIDERAMESADM FROM TFPREGCALC WHERE CODREGCALC = (SELECT CODPREF FROM TFPSIN WHERE CODSIND = :CODSIND)");
                        sqlReajuste.setNamedParameter("CODSIND", codSind);

                        rsReajuste = sqlReajuste.executeQuery();
                        if (rsReajuste.next()) {
                            // Proportional readjustment counts as on for any non-null value other
                            // than "N".
                            reajusteProp = (rsReajuste.getString("REAJUSTEPROP") != null && !rsReajuste.getString("REAJUSTEPROP").equals("N")) ? true : false;
                            if (reajusteProp) {
                                // Unless CONSIDERAMESADM is "N", admission is moved to the first
                                // day of its month, so fMesDeDireitoReajuste sees the whole month
                                // as worked and never drops it.
                                boolean consideraMesAdm = !"N".equals(rsReajuste.getString("CONSIDERAMESADM"));
                                Timestamp dataAdmissao = dtAdm;
                                if(consideraMesAdm) {
                                    dataAdmissao = TimeUtils.getMonthStart(dtAdm);
                                }

                                int mesesDeDireito = fMesDeDireitoReajuste(dataAdmissao, dataBase);
                                // The quotient is a double turned into BigDecimal through its
                                // shortest string form: 6 months give 0.5 and 5 months give
                                // 0.4166666666666667.
                                porcentagem = BigDecimal.valueOf(mesesDeDireito / 12.0);
                            }
                        }

                    } catch (Exception e) {
                        throw e;
                    } finally {
                        if (rsReajuste != null) {
                            rsReajuste.close();
                            rsReajuste = null;
                        }

                        if (sqlReajuste != null) {
                            NativeSql.releaseResources(sqlReajuste);
                            sqlReajuste = null;
                        }
                    }
                } else if (dtAdm.after(limSupDataBase)) {
                    porcentagem = BigDecimal.ZERO;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (res != null) {
                res.close();
                res = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return porcentagem;
    }

    /**
     * Returns the highest NUOCOR over the whole table, not per employee, or 0 when the table is
     * empty, so the next number starts at 1.
     */
    public static BigDecimal getNuOcorMaximo(JdbcWrapper jdbc, String table) throws Exception {
        BigDecimal nuOcorMaximo = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            sql = new NativeSql(jdbc);
            // The table name is concatenated into the SQL, so it must be a plain table name chosen
            // by the calling code.
            sql.appendSql("SELECT MAX(NUOCOR) AS MAX_NUOCOR FROM " + table);
            res = sql.executeQuery();

            if (res.next()) {
                nuOcorMaximo = res.getBigDecimal("MAX_NUOCOR");
            }

            // MAX over an empty table comes back as null, hence the zero fallback.
            if (nuOcorMaximo == null) {
                nuOcorMaximo = BigDecimal.valueOf(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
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

        return nuOcorMaximo;
    }

    /**
     * Inserts into table a copy of an occurrence in the JSON shape built by buscaOcorrencia and
     * buscaOcorrenciaAnterior, with a NUOCOR one above the table's current maximum.
     */
    public static void copiaOcorrencia(JdbcWrapper jdbc, JsonObject ocorrencia, String table) throws Exception {
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            BigDecimal nuOcorMaximo = getNuOcorMaximo(jdbc, table);

            // getNuOcorMaximo falls back to 0 rather than null, so this check passes whenever the
            // lookup itself succeeded.
            if (nuOcorMaximo != null) {
                sql.appendSql(" INSERT INTO " + table +
                    " (CODEMP, CODFUNC, CODHISTOCOR, DTINICOCOR, DTFINALOCOR, DESCROCOR, DTALTER, CODUSU, DIGITADO, NUOCOR, REAJUSTECCT, SEQUENCIACNV, PROCESSOCNV, CODSIND ) VALUES (:CODEMP, :CODFUNC, :CODHISTOCOR, :DTINICOCOR, :DTFINALOCOR, :DESCROCOR, :DTALTER, :CODUSU, :DIGITADO, :NUOCOR, :REAJUSTECCT, :SEQUENCIACNV, :PROCESSOCNV, :CODSIND) ");
                sql.setNamedParameter("CODEMP", JsonUtils.getBigDecimal(ocorrencia, "CODEMP"));
                sql.setNamedParameter("CODFUNC", JsonUtils.getBigDecimal(ocorrencia, "CODFUNC"));
                sql.setNamedParameter("CODHISTOCOR", JsonUtils.getInt(ocorrencia, "CODHISTOCOR"));
                // Start and end dates travel as dd/MM/yyyy strings, as the lookups produce them,
                // and are bound as text.
                sql.setNamedParameter("DTINICOCOR", JsonUtils.getString(ocorrencia, "DTINICOCOR"));
                sql.setNamedParameter("DTFINALOCOR", JsonUtils.getString(ocorrencia, "DTFINALOCOR"));
                sql.setNamedParameter("DESCROCOR", JsonUtils.getString(ocorrencia, "DESCROCOR"));
                // DTALTER and CODUSU from the source are not reused: the copy records the current
                // time and the logged-in user.
                sql.setNamedParameter("DTALTER", TimeUtils.getNow());
                sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
                sql.setNamedParameter("DIGITADO", JsonUtils.getString(ocorrencia, "DIGITADO"));
                // Example: a table whose highest NUOCOR is 41 gives the copy 42.
                sql.setNamedParameter("NUOCOR", nuOcorMaximo.add(BigDecimal.valueOf(1)));
                sql.setNamedParameter("REAJUSTECCT", JsonUtils.getString(ocorrencia, "REAJUSTECCT"));
                sql.setNamedParameter("SEQUENCIACNV", JsonUtils.getBigDecimal(ocorrencia, "SEQUENCIACNV"));
                sql.setNamedParameter("PROCESSOCNV", JsonUtils.getString(ocorrencia, "PROCESSOCNV"));
                sql.setNamedParameter("CODSIND", JsonUtils.getString(ocorrencia, "CODSIND"));

                sql.executeUpdate();
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;

            }

        }
    }

    /**
     * Returns the first occurrence of the employee starting exactly on referencia with a
     * FPCODHISREA history code, as a JSON object with dates formatted dd/MM/yyyy, or null when
     * nothing matches.
     */
    public static JsonObject buscaOcorrencia(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp, Timestamp referencia, String table, BigDecimal sequencia,
                                             String processo, BigDecimal codSind) throws Exception {
        JsonObject ocorrencia = null;
        NativeSql sql = null;
        ResultSet res = null;
        String codHistOcorrencia = (String) FolhaUtils.getParameterByKey("FPCODHISREA");

        try {
            sql = new NativeSql(jdbc);
            // The table name and the FPCODHISREA value are concatenated into the SQL text, so both
            // must already be valid SQL; only the keys and the date are bound.
            sql.appendSql(
                "SELECT * FROM " + table + " WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINICOCOR = :DTREAJUSTE AND CODHISTOCOR IN(" + codHistOcorrencia +
                ") ");

            // Only TFPOCORJS gets the convention filter; for any other table every convention
            // matches, and the binding below repeats the same test.
            if (table.equals("TFPOCORJS")) {
                sql.appendSql("AND SEQUENCIACNV = :SEQUENCIA AND PROCESSOCNV = :PROCESSO AND CODSIND = :CODSIND");
            }

            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("DTREAJUSTE", referencia);

            if (table.equals("TFPOCORJS")) {
                sql.setNamedParameter("SEQUENCIA", sequencia);
                sql.setNamedParameter("PROCESSO", processo);
                sql.setNamedParameter("CODSIND", codSind);
            }

            res = sql.executeQuery();

            if (res.next()) {
                ocorrencia = new JsonObject();

                ocorrencia.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                ocorrencia.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                ocorrencia.addProperty("CODHISTOCOR", res.getInt("CODHISTOCOR"));
                ocorrencia.addProperty("DTINICOCOR", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTINICOCOR")));
                ocorrencia.addProperty("DTFINALOCOR", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTFINALOCOR")));
                ocorrencia.addProperty("DESCROCOR", res.getString("DESCROCOR"));
                // DTALTER is kept as the driver's string form; copiaOcorrencia replaces it with
                // the current time.
                ocorrencia.addProperty("DTALTER", res.getString("DTALTER"));
                ocorrencia.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
                ocorrencia.addProperty("DIGITADO", res.getString("DIGITADO"));
                ocorrencia.addProperty("NUOCOR", res.getBigDecimal("NUOCOR"));
                ocorrencia.addProperty("REAJUSTECCT", res.getString("REAJUSTECCT"));
                ocorrencia.addProperty("SEQUENCIACNV", res.getBigDecimal("SEQUENCIACNV"));
                ocorrencia.addProperty("PROCESSOCNV", res.getString("PROCESSOCNV"));
                ocorrencia.addProperty("CODSIND", res.getString("CODSIND"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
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

        return ocorrencia;
    }

    /**
     * Undoes the current convention's occurrences for the reference month. When TFPOCORJS still
     * holds an occurrence of the previous convention on referencia, the current TFPOCO occurrences
     * and the previous convention's TFPOCORJS occurrences of that month are deleted and the found
     * one is copied back into TFPOCO; otherwise the current convention's occurrences are deleted
     * from both tables.
     */
    public static void excluiOcorrenciaReajusteSalarial(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp, Timestamp referencia, BigDecimal sequencia,
                                                        String processo, BigDecimal codSind, BigDecimal sequenciaAnterior, String processoAnterior,
                                                        String reajusteSindical) throws Exception {
        // The lookup must run before the deletes, because the TFPOCORJS delete removes the very
        // row read here.
        JsonObject ocorrencia = buscaOcorrencia(jdbc, codFunc, codEmp, referencia, "TFPOCORJS", sequenciaAnterior, processoAnterior, codSind);

        if (ocorrencia != null) {
            // The TFPOCO delete uses the current sequence and process, the TFPOCORJS delete the
            // previous ones.
            excluirOcorrencia(jdbc, codEmp, codFunc, referencia, codSind, sequencia, processo, "TFPOCO", reajusteSindical);
            excluirOcorrencia(jdbc, codEmp, codFunc, referencia, codSind, sequenciaAnterior, processoAnterior, "TFPOCORJS", reajusteSindical);
            // Copying comes last so the TFPOCO delete cannot remove the restored row.
            copiaOcorrencia(jdbc, ocorrencia, "TFPOCO");

        } else {
            excluirOcorrencia(jdbc, codEmp, codFunc, referencia, codSind, sequencia, processo, "TFPOCO", reajusteSindical);
            excluirOcorrencia(jdbc, codEmp, codFunc, referencia, codSind, sequencia, processo, "TFPOCORJS", reajusteSindical);
        }
    }

    /**
     * Finds the employee's most recent occurrence linked to a convention whose DTREAJUSTE or ANO
     * is earlier than those of the given convention; an empty object, not null, means none was
     * found.
     */
    public static JsonObject buscaOcorrenciaAnterior(JdbcWrapper jdbc, BigDecimal codFunc, BigDecimal codEmp, BigDecimal sequencia, String processo,
                                                     BigDecimal codSind) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject ocorrencia = new JsonObject();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        
        try {
            sql = new NativeSql(jdbc);
            // The occurrence view is joined to TFPCNV by union, process and sequence, so each
            // occurrence is compared through its own convention's dates.
            sql.appendSql(
                "SELECT OCO.CODEMP,OCO.CODFUNC,OCO.CODHISTOCOR,OCO.DTINICOCOR,OCO.DTFINALOCOR,OCO.DESCROCOR,OCO.DTALTER,OCO.CODUSU,OCO.DIGITADO,OCO.NUOCOR,OCO.REAJUSTECCT,OCO.SEQUENCIACNV,OCO.PROCESSOCNV,OCO.CODSIND FROM VGF_TFPOCO_TFPOCORJS OCO ");
            sql.appendSql("INNER JOIN TFPCNV CNV ON OCO.CODSIND = CNV.CODSIND AND CNV.PROCESSO = OCO.PROCESSOCNV AND CNV.SEQUENCIA = OCO.SEQUENCIACNV ");
            // SEQUENCIACNV IS NOT NULL keeps only occurrences tied to a convention.
            sql.appendSql("WHERE OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC AND OCO.SEQUENCIACNV IS NOT NULL ");
            // Either an earlier readjustment date or an earlier year qualifies; if the given
            // convention doesn't exist, both subqueries yield null, the comparisons are unknown
            // and no row matches.
            sql.appendSql(
                "AND (CNV.DTREAJUSTE < (SELECT DTREAJUSTE FROM TFPCNV WHERE CODSIND = :CODSIND AND PROCESSO = :PROCESSO AND SEQUENCIA = :SEQUENCIA) ");
            sql.appendSql(
                "OR CNV.ANO < (SELECT ANO FROM TFPCNV WHERE CODSIND = :CODSIND AND PROCESSO = :PROCESSO AND SEQUENCIA = :SEQUENCIA)) ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.setNamedParameter("PROCESSO", processo);
            sql.setNamedParameter("CODSIND", codSind);

            String codHistOcorrencia = (String) FolhaUtils.getParameterByKey("FPCODHISREA");
            // The history-code filter is added only for a non-empty FPCODHISREA; without it
            // occurrences of every history code qualify.
            if (codHistOcorrencia != null && !codHistOcorrencia.isEmpty()) {
                sql.appendSql("AND OCO.CODHISTOCOR IN (");
                sql.appendSql(codHistOcorrencia);
                sql.appendSql(") ");
            }

            // Newest start date first, then highest sequence, so the first row is the most recent
            // earlier occurrence.
            sql.appendSql("ORDER BY DTINICOCOR DESC, SEQUENCIACNV DESC");
            res = sql.executeQuery();
            
            if (res.next()) {
                ocorrencia.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
                ocorrencia.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
                ocorrencia.addProperty("CODHISTOCOR", res.getInt("CODHISTOCOR"));
                ocorrencia.addProperty("DTINICOCOR", sdf.format(res.getDate("DTINICOCOR")));
                ocorrencia.addProperty("DTFINALOCOR", sdf.format(res.getDate("DTFINALOCOR")));
                ocorrencia.addProperty("DESCROCOR", res.getString("DESCROCOR"));
                ocorrencia.addProperty("DTALTER", res.getString("DTALTER"));
                ocorrencia.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
                ocorrencia.addProperty("DIGITADO", res.getString("DIGITADO"));
                ocorrencia.addProperty("NUOCOR", res.getBigDecimal("NUOCOR"));
                ocorrencia.addProperty("REAJUSTECCT", res.getString("REAJUSTECCT"));
                ocorrencia.addProperty("SEQUENCIACNV", res.getBigDecimal("SEQUENCIACNV"));
                ocorrencia.addProperty("PROCESSOCNV", res.getString("PROCESSOCNV"));
                ocorrencia.addProperty("CODSIND", res.getString("CODSIND"));
            }
        } catch (Exception e) {
            // Errors here are printed and swallowed: the caller receives the object as filled so
            // far, usually empty, and can't tell a failure from an empty result.
            e.printStackTrace();
            return ocorrencia;
        } finally {
            NativeSql.releaseResources(sql);
        }

        return ocorrencia;
    }

    /**
     * Valida as informações da convenção sindical associada, emitindo uma exceção que aborta a ação caso
     * alguma informação obrigatória esteja ausente ou irregular.
    */
    public static JsonObject validaReajusteSindical(JdbcWrapper jdbc, String codSind, String sequencia, String processo, BigDecimal codEmp, String anoConsideradoReajuste) throws Exception {
        // sdf extracts the four-digit year for comparison with anoConsideradoReajuste, which must
        // therefore be given in the same yyyy form.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy");
        SimpleDateFormat sdfDate = new SimpleDateFormat("dd/MM/yyyy");
        NativeSql sql = null;
        ResultSet rs = null;
        JsonObject resultJson = null;

        Boolean validouDtAssinatura = false; // Existe a data no cadastro?
        Boolean validouRefSalBase = false; // Existe a data de referência de salário base no cadastro ?
        Boolean validouRefFaixa = false; // Existe a data de referência de tabela de faixa (se houver) no cadastro simboliza que houve faixa?

        Timestamp dataBase = null;
        Timestamp dtAssinatura = null;
        Timestamp dtRefSalBase = null;
        Timestamp dtRefFaixa = null;
        String codTabFaixa = null;
        String listaCodFuncSucesso = "";
        int qtdReajRealizados = 0;

        try {
            sql = new NativeSql(jdbc);

            /*
                Lançamento de exceção de acordo às seguintes considerações.
                [x] a) Atentar para informações mínimas exigidas
                Data Assinatura;
                Data referência de Salário Base.

                A Data de Referência de Tabela de Faixa é Opcional.
                Sendo que a regra é a seguinte:
                Existe a data?SIM ==> Ela tem que ser do ANO considerado N?Sim ==> Continue.
                                                                                Não==> ERRO
                Não ==> OK,Continue.
            */
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT ");
            sql.appendSql("DTDATABASE, ");
            sql.appendSql("DTASSINATURA, ");
            sql.appendSql("DTREAJUSTE, ");
            sql.appendSql("REAJSINDICAL, ");
            sql.appendSql("PROCESSO, ");
            sql.appendSql("CODTABFAIXA, ");
            sql.appendSql("DTREFFAIXA, ");
            sql.appendSql("DTREFSALBASE, ");
            sql.appendSql("USATABMISTA ");
            sql.appendSql("FROM TFPCNV ");
            sql.appendSql("WHERE CODSIND = :CODSIND ");
            sql.appendSql("AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO ");
            sql.appendSql("AND REAJSINDICAL = 'S'"); // Apenas convenções com reajuste sindical.
            sql.setNamedParameter("CODSIND", codSind);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.setNamedParameter("PROCESSO", processo);

            rs = sql.executeQuery();

            // Only the first matching convention is checked; no row raises PES_E01610 with message
            // type 12, naming anoConsideradoReajuste.
            if (rs.next()) {
                dataBase = rs.getTimestamp("DTDATABASE");
                dtAssinatura = rs.getTimestamp("DTASSINATURA");

                // Validações [x] Existe a dtAssinatura?
                if (dtAssinatura != null) {
                    validouDtAssinatura = true;
                } else {
                    // A missing signature date raises PES_E01611 with message type 5.
                    throw SKError.registry(TSLevel.ERROR,
                                           "PES_E01611", new Exception(lancaMensagem(5, codEmp, null, codSind, null, listaCodFuncSucesso, qtdReajRealizados, "",
                                                                                     null, null, anoConsideradoReajuste, codTabFaixa)));
                }

                // Validações [x] Existe a dtRefSalBase?
                dtRefSalBase = rs.getTimestamp("DTREFSALBASE");
                // A missing salary-base reference raises PES_E01612 with message type 7.
                if (dtRefSalBase != null) {
                    validouRefSalBase = true;
                } else {
                    throw SKError.registry(TSLevel.ERROR,
                                           "PES_E01612", new Exception(lancaMensagem(7, codEmp, null, codSind, null, listaCodFuncSucesso, qtdReajRealizados, "",
                                                                                     null, null, anoConsideradoReajuste, codTabFaixa)));
                }

                // Validações [x] - Devo verificar se existe faixa?
                dtRefFaixa = rs.getTimestamp("DTREFFAIXA");

                if (dtRefFaixa != null) { // ==> Sim, Houve tabela de faixa !
                    // The band reference is optional, but when present its year must equal
                    // anoConsideradoReajuste, else PES_E01613 with message type 8 is raised.
                    if (anoConsideradoReajuste.equals(sdf.format(dtRefFaixa))) { // tenho a faixa neste ano.
                        validouRefFaixa = true;
                    } else {
                        // Data de referência de tabela de faixa está informada, mas, não é do ano considerado.
                        throw SKError.registry(TSLevel.ERROR,
                                               "PES_E01613",
                                               new Exception(lancaMensagem(8, codEmp, null, codSind, null, listaCodFuncSucesso, qtdReajRealizados, "", null,
                                                                           null, anoConsideradoReajuste, codTabFaixa)));
                    }
                } else {
                    // Não houve tabela de faixa, mas o campo 'dtRefFaixa' é opcional.
                    validouRefFaixa = true;
                }

                // Validações[x] - Todos os quesitos válidos.
                if (validouDtAssinatura && validouRefSalBase && validouRefFaixa) {
                    // Every failed check throws before this point, so all three flags are true
                    // whenever it is reached. The object keeps only the three dates
                    // getSalarioBaseFuncSindicato reads back, each formatted dd/MM/yyyy.
                    resultJson = new JsonObject();

                    // Só o necessário para as demais regras de validação.
                    resultJson.addProperty("dtReajuste", sdfDate.format(rs.getTimestamp("DTREAJUSTE")));
                    resultJson.addProperty("dataBase", sdfDate.format(dataBase));
                    resultJson.addProperty("dtRefSalBase", sdfDate.format(dtRefSalBase));
                }
            } else {
                // [x] Não existe convenção com reajuste sindical ...
                throw SKError.registry(TSLevel.ERROR,
                                       "PES_E01610", new Exception(lancaMensagem(12, codEmp, null, codSind, null, listaCodFuncSucesso, qtdReajRealizados, "",
                                                                                 null, null, anoConsideradoReajuste, codTabFaixa)));
            }
        } catch (Exception e) {
            // Validation errors pass through unchanged, without the stack-trace print used
            // elsewhere in the file.
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return resultJson;
    }

    /* Retorna o salário base histórico, o último salário base e o salário base do funcionário, ou null se não
     houver salário encontrado. */
    public static JsonObject getSalarioBaseFuncSindicato(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, String referencia, JsonObject sindicato,
                                                         String descrHistOco, int codHistOcor, Timestamp dataAntecipacao, Boolean ehRetroativo,
                                                         String tipoArrd, int fatorArrd, String codSind, BigDecimal sequencia, String processo,
                                                         boolean readequaAposDtBase) throws Exception {
        String listaCodFuncSucesso = "";
        int qtdReajRealizados = 0;
        NativeSql sql = null;
        NativeSql sqlSalBaseAnt = null;
        ResultSet rs = null;
        ResultSet resRetroativo = null;
        JsonObject result = null;

        BigDecimal ultSalAjustadoSind = null;
        BigDecimal valorSal = null;
        BigDecimal ultimoSalBase = null;

        // The three dates come from the object built by validaReajusteSindical under the same
        // keys.
        Timestamp dtReajuste = JsonUtils.getTimestamp(sindicato, "dtReajuste");
        Timestamp dtRefSalBase = JsonUtils.getTimestamp(sindicato, "dtRefSalBase");
        Timestamp dataBase = JsonUtils.getTimestamp(sindicato, "dataBase");

        BigDecimal salBaseFunc = BigDecimal.ZERO;
        
        try {
            // The historical salary is taken straight from TFPFUN only for a convention that
            // shares its readjustment date with another process of the union, and only when the
            // employee already has an occurrence under an earlier-year one of those; the && skips
            // the second lookup when the first is false. Both checks open their own sessions.
            boolean pegarSalarioTFPFUN = ehConvencaoMultiplosAnos(codSind, sequencia, processo) && !ehPrimeiroAnoFunc(codEmp, codFunc, codSind, sequencia, processo);
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT\n");
            sql.appendSql("HFU.REFERENCIA\n");
            
            if (pegarSalarioTFPFUN) {
                sql.appendSql(",FUN.SALBASE AS SALBASE_NA_REF_HISTORICO\n");
            } else {
                // Otherwise the history value at the reference is used, falling back to the
                // current base when TFPHFU has no row there.
                sql.appendSql(",nullValue(HFU.SALBASE, FUN.SALBASE) AS SALBASE_NA_REF_HISTORICO\n");
            }
            
            // The subquery yields 1 when the employee already has an occurrence of this history
            // code starting exactly on the reference, and null otherwise; more than one such row
            // would make the scalar subquery fail.
            sql.appendSql(",(SELECT 1 FROM VGF_TFPOCO_TFPOCORJS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND CODHISTOCOR= :CODHISTOCOR AND DTINICOCOR = :REFERENCIA) AS JA_TEVE_REAJUSTE\n");
            // This SQL comment marks where replaceSQLComment inserts the salary columns; both
            // replacement texts end in a line break, while the marker is appended without one
            // right before ",FUN.DTADM".
            sql.appendSql("--TABELA SALARIO");
            sql.appendSql(",FUN.DTADM\n");
            sql.appendSql("FROM TFPFUN FUN\n");
            // The LEFT JOIN keeps the employee row even with no TFPHFU record at the reference,
            // leaving the HFU columns null.
            sql.appendSql("LEFT JOIN TFPHFU HFU ON HFU.CODEMP = FUN.CODEMP AND HFU.CODFUNC = FUN.CODFUNC AND HFU.REFERENCIA = :REFERENCIA\n");
            sql.appendSql("WHERE FUN.CODEMP = :CODEMP AND FUN.CODFUNC = :CODFUNC\n");
            sql.setReuseStatements(true);

            // With an anticipation date, ULTIMOSALBASE is the history value at the reference and
            // the current base comes back separately as SALBASEFUN; without one, ULTIMOSALBASE is
            // the current base.
            if (dataAntecipacao != null) {
                sql.replaceSQLComment("TABELA SALARIO", ",HFU.SALBASE AS ULTIMOSALBASE, FUN.SALBASE AS SALBASEFUN\n");
            } else {
                sql.replaceSQLComment("TABELA SALARIO", ",FUN.SALBASE AS ULTIMOSALBASE\n");
            }

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            // A missing salary-base reference falls back to the readjustment date.
            dtRefSalBase = dtRefSalBase != null ? dtRefSalBase : dtReajuste;

            Timestamp ref = dtRefSalBase;
            
            // When the anticipation date, the salary-base reference and the data base all
            // coincide, the lookup reference is moved off dataBase with TimeUtils.dataAdd and -1.
            if (dataAntecipacao != null && (dtRefSalBase.compareTo(dataBase) == 0) && (dataAntecipacao.compareTo(dataBase) == 0)) {
            	ref = TimeUtils.dataAdd(dataBase, -1, 2);
            }
            
            // The same REFERENCIA feeds the TFPHFU join and the earlier-readjustment check.
            sql.setNamedParameter("REFERENCIA", ref);
            sql.setNamedParameter("CODHISTOCOR", codHistOcor);
            
            rs = sql.executeQuery();
            
            if (rs.next()) {
                // getBoolean reads the subquery's 1 as true and an SQL null as false.
                Boolean jaTeveReajusteNaRef = rs.getBoolean("JA_TEVE_REAJUSTE");
                // Admission after dataBase raises PES_E01673 unless readequaAposDtBase allows it.
                if (!readequaAposDtBase && dataBase.before(rs.getTimestamp("DTADM"))) {
                    throw SKError.registry(TSLevel.ERROR, "PES_E01673", new Exception("Funcionário admitido depois da Data Base"));
                }

                // An occurrence already on the reference raises PES_E01617 with message type 1,
                // quoting referencia and descrHistOco.
                if ((jaTeveReajusteNaRef != null) && jaTeveReajusteNaRef) {
                    throw SKError.registry(TSLevel.ERROR,
                                           "PES_E01617",
                                           new Exception(lancaMensagem(1, codEmp, codFunc, referencia, null, listaCodFuncSucesso, qtdReajRealizados, descrHistOco,
                                                                       null, null, "", "")));
                } else {
                    valorSal = rs.getBigDecimal("SALBASE_NA_REF_HISTORICO");
                    ultimoSalBase = rs.getBigDecimal("ULTIMOSALBASE");
                    
                    // A null or zero value raises PES_E01674 here or PES_E01675 below; compareTo
                    // ignores scale, so 0.00 also counts as zero.
                    if (valorSal == null || BigDecimal.ZERO.compareTo(valorSal) == 0) {
                        throw SKError.registry(TSLevel.ERROR, "PES_E01674", new Exception("Funcionário não possui salário base histórico ou o valor está zerado."));
                    }

                    if (ultimoSalBase == null || BigDecimal.ZERO.compareTo(ultimoSalBase) == 0) {
                        throw SKError.registry(TSLevel.ERROR, "PES_E01675", new Exception("Funcionário não possui salário base ou o valor está zerado."));
                    }

                    // Both values are fixed at two decimals with banker's rounding: 1234.565
                    // becomes 1234.56 and 1234.575 becomes 1234.58.
                    valorSal = valorSal.setScale(2, RoundingMode.HALF_EVEN);
                    ultimoSalBase = ultimoSalBase.setScale(2, RoundingMode.HALF_EVEN);
                    
                    if (dataAntecipacao != null) {
                        // salBaseFunc stays zero unless an anticipation date was given.
                        salBaseFunc = rs.getBigDecimal("SALBASEFUN");
                    }
                }
            }
            
            // With no employee row valorSal is still null and the method returns null; otherwise
            // the object carries valorSal, ultimoSalBase and salBaseFunc.
            if (valorSal != null) {
                result = new JsonObject();

                result.addProperty("valorSal", valorSal);
                result.addProperty("ultimoSalBase", ultimoSalBase);
                result.addProperty("salBaseFunc", salBaseFunc);
            }
        } catch (Exception e) {
            throw e;
        } finally {

            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if (resRetroativo != null) {
                resRetroativo.close();
                resRetroativo = null;
            }

            if (sqlSalBaseAnt != null) {
                NativeSql.releaseResources(sql);
                sqlSalBaseAnt = null;
            }
        }

        return result;
    }
    
    /**
     * True when the union has at least one convention under another PROCESSO with the same
     * DTREAJUSTE as the given one; if the given convention doesn't exist the subquery is null, the
     * count is zero and the answer false. Runs in its own session.
     */
    public static boolean ehConvencaoMultiplosAnos(String codSind, BigDecimal sequencia, String processo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            // PROCESSO <> :PROCESSO leaves out every convention of the given process, whatever its
            // sequence.
            sql.appendSql("SELECT COUNT(1) AS OUTRASCONVENCOES FROM TFPCNV CNV WHERE CNV.CODSIND = :CODSIND AND PROCESSO <> :PROCESSO ");
            sql.appendSql("AND CNV.DTREAJUSTE = (SELECT DTREAJUSTE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO)");
            sql.setNamedParameter("CODSIND", codSind);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.setNamedParameter("PROCESSO", processo);
            res = sql.executeQuery();
            
            if (res.next()) {
                int numConvencoes = res.getInt("OUTRASCONVENCOES");
                
                if (numConvencoes != 0) {
                    return true;

                } else {
                    return false;
                }

            } else {
                return false;
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);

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
     * True when the employee has no occurrence linked to another process of the same union that
     * shares the given convention's DTREAJUSTE and has an earlier ANO; a result with no row also
     * gives true. Runs in its own session.
     */
    public static boolean ehPrimeiroAnoFunc(BigDecimal codEmp, BigDecimal codFunc, String codSind, BigDecimal sequencia, String processo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COUNT(1)AS OUTRASCONVENCOES FROM TFPCNV CNV ");
            // Occurrences are matched to conventions by union, sequence and process, and joined
            // rows are counted, so one earlier-year occurrence is enough to return false.
            sql.appendSql("INNER JOIN VGF_TFPOCO_TFPOCORJS OCO ON OCO.CODSIND = CNV.CODSIND AND OCO.SEQUENCIACNV = CNV.SEQUENCIA AND OCO.PROCESSOCNV = CNV.PROCESSO  ");
            sql.appendSql("WHERE CNV.DTREAJUSTE = (SELECT DTREAJUSTE FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO) ");
            sql.appendSql("AND CNV.CODSIND = :CODSIND AND CNV.PROCESSO <> :PROCESSO ");
            sql.appendSql("AND OCO.CODEMP = :CODEMP AND OCO.CODFUNC = :CODFUNC ");
            sql.appendSql("AND CNV.ANO < (SELECT ANO FROM TFPCNV WHERE CODSIND = :CODSIND AND SEQUENCIA = :SEQUENCIA AND PROCESSO = :PROCESSO) ");
            sql.setNamedParameter("CODSIND", codSind);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.setNamedParameter("PROCESSO", processo);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            res = sql.executeQuery();
            
            if (res.next()) {
                int numConvencoes = res.getInt("OUTRASCONVENCOES");
                
                if (numConvencoes == 0) {
                    return true;
                } else {
                    return false;
                }

            } else {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);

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
     * Builds the user-facing text for failure types 1 to 13; any other tipo returns an empty
     * string. The #, * and @ marks around phrases and values are part of the returned text. Types
     * 1, 2, 3, 11 and 13 append the list of employees already readjusted when listaCodFuncSucesso
     * isn't empty, so for those types it must not be null.
     */
    public static String lancaMensagem(int tipo, BigDecimal codEmp, BigDecimal codFunc, String codSind, String referencia, String listaCodFuncSucesso,
                                       int qtdReajRealizados, String descrHistOco, JsonArray funcionarios, BigDecimal salMinClasse, String anoConsideradoReajuste,
                                       String codTabFaixa) {
        String mensagem = "";

        if (tipo == 1) {
            mensagem =
                "#Não foi possível# lançar o Reajuste para o funcionário de código *" + codFunc + "* da Empresa de código *" + codEmp +
                "*, pois *existe uma ocorrência lançada* com o Histórico: *" + descrHistOco + "* na referência: *" + referencia + "*." +
                ((!listaCodFuncSucesso.isEmpty()) ? " Reajustes realizados com @sucesso@: código(s) do(s) funcionário(s):@" + listaCodFuncSucesso + "@" : "");
        } else if (tipo == 2) {
            mensagem =
                "#Não foi possível# realizar o reajuste pois o Sindicato de código *" + codSind + "* possui *Data Base* com #Ano diferente# do Ano considerado para o Reajuste." +
                ((!listaCodFuncSucesso.isEmpty()) ? " Reajustes realizados com @sucesso@: código(s) do(s) funcionário(s):@" + listaCodFuncSucesso + "@" : "");
        } else if (tipo == 3) {
            mensagem =
                "#Não foi possível# realizar o reajuste pois o Sindicato de código *" + codSind + "* #não possui informação# no campo *Data Base*." +
                ((!listaCodFuncSucesso.isEmpty()) ? " Reajustes realizados com @sucesso@: código(s) do(s) funcionário(s):@" + listaCodFuncSucesso + "@" : "");
        } else if (tipo == 4) {
            mensagem =
                "#Não foi possível# realizar o reajuste pois o Sindicato de código *" + codSind + "* possui *Data Assinatura* com #Ano diferente# do Ano considerado para o Reajuste.";
        } else if (tipo == 5) {
            mensagem =
                "#Não foi possível# realizar o reajuste pois o Sindicato de código *" + codSind + "* #não possui informação# no campo *Data Assinatura*.";
        } else if (tipo == 6) {
            mensagem =
                "#Não foi possível# realizar o reajuste pois o Sindicato de código *" + codSind + "* possui *Referência de Salário Base* com #Ano diferente# do *Ano considerado* para o Reajuste.";
        } else if (tipo == 7) {
            mensagem =
                "#Não foi possível# realizar o reajuste pois o Sindicato de código *" + codSind + "* #não possui informação# no campo *Referência de Salário Base*.";
        } else if (tipo == 8) {
            mensagem =
                "#Não foi possível# realizar o reajuste pois o Sindicato de código *" + codSind + "* possui *Referência de Tabela de Faixa* com #Ano diferente# do Ano considerado para o Reajuste.";
        } else if (tipo == 9) {
            mensagem =
                "#Não foi possível# realizar o reajuste pois o Sindicato de código *" + codSind + "* #não possui informação# no campo *Referência de Tabela de Faixa*.";
        } else if (tipo == 10) {
            mensagem =
                "#Não foi possível# realizar o reajuste pois o Sindicato de código *" + codSind + "* #não possui informação# no campo *Código da Tabela de Faixa*";
        } else if (tipo == 11) {
            // Type 11 prints salMinClasse with two decimals through formataValorComVirgulaEPonto.
            mensagem =
                "#Não foi possível# realizar o reajuste pois o *Salário a ser ajustado* para o funcionário de código *" + codFunc + "* é #MENOR# que o *Salário de Classe: * R$ " +
                formataValorComVirgulaEPonto(salMinClasse) + ((!listaCodFuncSucesso.isEmpty()) ? " Reajustes realizados com @sucesso@: código(s) do(s) funcionário(s):@" + listaCodFuncSucesso + "@" : "");
        } else if (tipo == 12) {
            // Type 12 names anoConsideradoReajuste as the year in which the union has no
            // convention.
            mensagem = "#Não foi possível# realizar o reajuste pois o Sindicato de código *" + codSind +
                       "* #não possui# *Convenção Coletiva, Acordo Coletivo ou Sentença Normativa* no Ano de " + anoConsideradoReajuste;
        } else if (tipo == 13) {
            mensagem = "#Não foi possível# realizar reajuste salarial pois o valor a ser reajustado para o funcionário de código:*" + codFunc +
                       "* #não foi encontrado# no *intervalo limite* da tabela de faixa de código: *" + codTabFaixa +
                       ((!listaCodFuncSucesso.isEmpty()) ? " Reajustes realizados com @sucesso@: código(s) do(s) funcionário(s):@" + listaCodFuncSucesso + "@" : "");
        }

        return mensagem;
    }

    /**
     * Stamps DTESOCIAL2206 with alteracaoS2206 for the listed employees whose SITESOCIAL is T or
     * 6, then returns one alert for each listed employee in another situation. Works in its own
     * session, and any failure in either step surfaces as PES_E01676.
     */
    public static JsonArray registraAlteracaoS2206Funcionarios(BigDecimal codEmp,
                                                               String funcsSucesso,
                                                               Timestamp alteracaoS2206) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;

        // Remove espaços, quebras de linha, e outros whitespaces
        funcsSucesso = funcsSucesso.replaceAll("\\s+",""); 

        // Example: " 10, 20\n,30" becomes "10,20,30" and then the codes 10, 20 and 30; an empty
        // input gives one empty element, and a null input fails here before any session opens.
        String[] listaFuncsSucesso = funcsSucesso.split(",");
        JsonArray alertas = new JsonArray();

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();

            // The update runs first; the query after it picks the listed employees whose non-null
            // situation the update's filter left out, so the two calls split those employees
            // between stamped and alerted.
            alteraDtesocialS2206(jdbc, codEmp, listaFuncsSucesso, alteracaoS2206);
            alertas = getInvalidosParaDtesocialS2206(jdbc, codEmp, listaFuncsSucesso);
        } catch (Exception e) {
            throw SKError.registry(TSLevel.ERROR, "PES_E01676", new Exception("Não foi possível salvar data para alteração do evento S-2206"));
        } finally {
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }

        return alertas;
    }

    /**
     * Lists the given employees of the company whose SITESOCIAL is neither T nor 6 and builds an
     * alert for each; under SQL NOT IN a null SITESOCIAL matches neither this query nor the
     * update.
     */
    private static JsonArray getInvalidosParaDtesocialS2206(JdbcWrapper jdbc, BigDecimal codEmp, String[] listaFuncsSucesso) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JsonArray alertas = new JsonArray();
        JsonObject alerta = new JsonObject();

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT CODFUNC FROM TFPFUN WHERE SITESOCIAL NOT IN ('T', '6') AND CODEMP = :CODEMP AND ");
            // The CODFUNC IN clause is built by SQLUtils.buildINClauseByValues from the parsed
            // codes and joined after the trailing AND.
            sql.appendSql(SQLUtils.buildINClauseByValues("CODFUNC", Arrays.asList(listaFuncsSucesso)));

            sql.setNamedParameter("CODEMP", codEmp);

            rs = sql.executeQuery();

            while (rs.next()) {
                String codFunc = rs.getString("CODFUNC");

                try {
                    // Each non-empty code raises PES_E01574 and catches it at once, so the alert
                    // text is the message of the registered error; null or empty codes add no
                    // alert.
                    if ((codFunc != null) && (!codFunc.isEmpty())) {
                        throw SKError.registry(TSLevel.ERROR, "PES_E01574",
                                               new Exception(
                                                   "Atenção, reajuste foi realizado mas a data de atualização do evento S2206 não foi atualizada pois a situação do eSocial não é esta como Oficial S-2205/S-2206."));
                    }
                } catch (Exception e) {
                    // A fresh object per alert keeps earlier entries in the array from being
                    // overwritten, since the array holds references.
                    alerta = new JsonObject();
                    alerta.addProperty("CODEMP", codEmp);
                    alerta.addProperty("CODFUNC", codFunc);
                    alerta.addProperty("ALERTA", e.getMessage());

                    alertas.add(alerta);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            if (rs != null) {
                rs.close();
                rs = null;
            }

            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return alertas;
    }

    /**
     * Sets DTESOCIAL2206 on the caller's connection for the listed employees of the company,
     * restricted to SITESOCIAL T or 6, with the CODFUNC IN clause built by
     * SQLUtils.buildINClauseByValues from the list.
     */
    private static void alteraDtesocialS2206(JdbcWrapper jdbc, BigDecimal codEmp, String[] listaFuncsSucesso, Timestamp dtAlteracao) throws Exception {
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPFUN SET DTESOCIAL2206 = :DTESOCIAL2206 WHERE CODEMP = :CODEMP AND SITESOCIAL IN ('T', '6') AND ");
            sql.appendSql(SQLUtils.buildINClauseByValues("CODFUNC", Arrays.asList(listaFuncsSucesso)));

            sql.setNamedParameter("DTESOCIAL2206", dtAlteracao);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.executeUpdate();

        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Counts the months between admission and dataBase with TimeUtils.getDifferenceInMonths, then
     * drops one when fewer than 15 days of the admission month were worked, counting the admission
     * day itself.
     */
    private static int fMesDeDireitoReajuste(Timestamp dataAdm, Timestamp dataBase) throws Exception {
        Integer diaAdm = TimeUtils.getDay(dataAdm);
        Integer qtdDiasMes = TimeUtils.getLastDayOfMonth(dataAdm);
        Long mesesTrab = TimeUtils.getDifferenceInMonths(dataBase, dataAdm);
        // Example: admission on day 20 of a 31-day month gives 31 - 20 + 1 = 12 days, so one month
        // is dropped; day 17 gives 15 days and the count stays. Admission on day 1 always keeps
        // the month, as every month has at least 28 days.
        Integer diasTrab = qtdDiasMes - diaAdm + 1;

        if (diasTrab < 15) {
            mesesTrab--;
        }

        return mesesTrab.intValue();
    }

    /**
     * Formats with grouping and exactly two decimals, using the default locale's symbols and
     * DecimalFormat's HALF_EVEN rounding: 1234.5 becomes "1.234,50" where dot groups and comma
     * marks decimals, or "1,234.50" where the symbols are reversed.
     */
    private static String formataValorComVirgulaEPonto(BigDecimal valor) {
        DecimalFormat decFormat = new DecimalFormat("#,###,##0.00");
        return decFormat.format(valor);
    }

}

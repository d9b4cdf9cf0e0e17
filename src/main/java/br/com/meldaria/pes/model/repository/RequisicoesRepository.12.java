package br.com.meldaria.pes.model.repository;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class RequisicoesRepository extends Repository {

    /**
     * Returns one object per distinct TIPOTAB value in TFPTTB. An empty table gives an empty
     * array.
     */
    public JsonArray getItensTFPTTB(JdbcWrapper jdbc) throws Exception {
        ResultSet res = null;
        NativeSql sql = null;
        JsonArray itens = new JsonArray();

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT DISTINCT(TIPOTAB) FROM TFPTTB ");

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject item = new JsonObject();
                item.addProperty("TIPOTAB", res.getString("TIPOTAB"));
                itens.add(item);
            }

            return itens;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
    }

    /**
     * Builds the TFPLIN query as a sub-select ordered by CODLINHA. Only tipoBen "0" or "2" adds a
     * TIPO filter; any other value, including null, leaves TIPO unfiltered.
     */
    public FolhaSqlProvider providerInfoTFPLIN(JdbcWrapper jdbc, JsonObject jsonInfo, String tipoBen,
            String codLinhasPorVirgula) throws Exception {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
                .useAsSubSelect().setOracle(jdbc.isOracle()).build();

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("SELECT * FROM TFPLIN ");

        // "0" = alimentacao, "2" = transporte
        if ("0".equals(tipoBen)) {
            stringBuilder.append(" WHERE TIPO = 'A' ");
        } else if ("2".equals(tipoBen)) {
            stringBuilder.append(" WHERE TIPO = 'T' ");
        }

        List<BigDecimal> codLinhas = new ArrayList<BigDecimal>();
        if (codLinhasPorVirgula != null) {
            // Entries are trimmed and blank ones dropped, so "10, ,20," yields [10, 20]. A
            // non-numeric entry throws NumberFormatException from BigDecimal before any SQL runs.
            for (String codLinha : codLinhasPorVirgula.split(",")) {
                String valor = codLinha.trim();
                if (!valor.isEmpty()) {
                    codLinhas.add(new BigDecimal(valor));
                }
            }

            if (!codLinhas.isEmpty()) {
                StringBuilder placeholders = new StringBuilder();
                for (int i = 0; i < codLinhas.size(); i++) {
                    if (i > 0) {
                        placeholders.append(", ");
                    }
                    // One named placeholder per code. For [10, 20] the clause reads "NOT IN
                    // (:CODLINHA0, :CODLINHA1)". An IN list is never emitted empty because this
                    // block runs only when at least one code was parsed.
                    placeholders.append(":CODLINHA").append(i);
                }
                // Appended with AND, so this clause relies on one of the WHERE branches above
                // having been taken.
                stringBuilder.append(" AND CODLINHA NOT IN (" + placeholders.toString() + ") ");
            }
        }

        sqlProvider.setOrderCondition("CODLINHA");
        sqlProvider.setSqlStatement(stringBuilder.toString());

        // The parameter names must match the placeholders built above, index for index. The list
        // is empty when codLinhasPorVirgula is null or blank, so nothing is bound in that case.
        for (int i = 0; i < codLinhas.size(); i++) {
            sqlProvider.setNamedParameter("CODLINHA" + i, codLinhas.get(i));
        }

        return sqlProvider;
    }

    /**
     * Runs the given provider when one is passed; otherwise it builds one from the remaining
     * arguments, which are then used only for that.
     */
    public JsonArray getInfoTFPLIN(JdbcWrapper jdbc, JsonObject jsonInfo, String tipoBen, String codLinhasPorVirgula,
            FolhaSqlProvider sqlProvider) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        try {
            if (sqlProvider != null) {
                sql = sqlProvider.getNativeSql(jdbc);
            } else {
                sql = providerInfoTFPLIN(jdbc, jsonInfo, tipoBen, codLinhasPorVirgula).getNativeSql(jdbc);
            }

            res = sql.executeQuery();

            JsonArray vales = new JsonArray();
            while (res.next()) {
                JsonObject jo = new JsonObject();
                jo.addProperty("CODLINHA", res.getBigDecimal("CODLINHA"));
                jo.addProperty("DESCRLINHA", res.getString("DESCRLINHA"));
                jo.addProperty("VLRTARIFA", res.getBigDecimal("VLRTARIFA"));
                // QTDDIAS, PASSESDIA and MANTEMPROXIMAREF are not read from TFPLIN. Every row
                // starts with 0, 0 and false for the caller to fill in.
                jo.addProperty("QTDDIAS", 0);
                jo.addProperty("PASSESDIA", 0);
                jo.addProperty("TIPO", res.getString("TIPO"));
                jo.addProperty("MANTEMPROXIMAREF", false);
                vales.add(jo);
            }

            return vales;

        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            closeStatements(sql, res);
        }
    }

    public JsonObject excluirDependente(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia)
            throws Exception {
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            // The three parameters are bound once and then serve all four deletes below. Each
            // statement therefore has to keep using exactly the names CODEMP, CODFUNC and
            // SEQUENCIA.
            sql.setReuseStatements(true);

            // The dependent's rows in TFPDBE, TFPDFB and TFPHDP are removed before the TFPDPD row
            // itself.
            sql.appendSql("DELETE FROM TFPDBE WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            sql.executeUpdate();

            sql.resetSqlBuf();
            sql.appendSql("DELETE FROM TFPDFB WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
            sql.executeUpdate();

            sql.resetSqlBuf();
            sql.appendSql("DELETE FROM TFPHDP WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");
            sql.executeUpdate();

            sql.resetSqlBuf();
            sql.appendSql("DELETE FROM TFPDPD WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");

            // Only the result of this last delete decides success or failure. The earlier deletes
            // do not affect the returned object.
            if (sql.executeUpdate()) {
                return FolhaReturnObject.createSuccessReturnObject();
            } else {
                return FolhaReturnObject.createExceptionReturnObject("#Falha# ao excluir Dependente.");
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

    public boolean validarDependenteFoiEnviadoEsocial(JdbcWrapper jdbc, String nmDep, String cpfDep) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);

            // The match is case-insensitive and by substring on the name, combined with an exact
            // CPF. For example, "ana" matches a stored "MARIANA".
            sql.appendSql("SELECT COUNT(1) FROM TFPS2200_DEPENDENTE WHERE UPPER(NMDEP) LIKE :NMDEP AND CPFDEP = :CPFDEP");
            // nmDep must not be null, since toUpperCase is called on it directly.
            sql.setNamedParameter("NMDEP", "%" + nmDep.toUpperCase() + "%");
            sql.setNamedParameter("CPFDEP", cpfDep);

            rs = sql.executeQuery();

            if (rs.next()) {
                if (rs.getInt(1) == 0) {
                    return false;
                }
            }

            // True is also returned when the query yields no row. Only an explicit count of 0
            // gives false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            rs.close();
        }
    }

    public boolean validarHouveMovsEmPlanosDoDependente(JdbcWrapper jdbc, String nmDep, String cpfDep,
            BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);

            // Adds the two counts. TFPPEN is matched by dependent name and CPF, while TFPVPS is
            // matched only by employee with SEQUENCIA other than 0. UNION drops equal rows: counts
            // 2 and 2 leave a single row, so the sum is 2, not 4. The result is still zero only
            // when both counts are zero.
            sql.appendSql(
                    "SELECT SUM(VALOR) FROM (SELECT COUNT(1) AS VALOR FROM TFPPEN WHERE NOMEDEPEND = :NOMEDEPEND AND CPF = :CPF ");
            sql.appendSql("UNION ");
            sql.appendSql(
                    "SELECT COUNT(1) AS VALOR FROM TFPVPS WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA <> 0) COUNTS ");
            sql.setNamedParameter("NOMEDEPEND", nmDep);
            sql.setNamedParameter("CPF", cpfDep);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            if (rs.next()) {
                // A NULL sum reads as 0 through getInt, so it also yields false.
                if (rs.getInt(1) == 0) {
                    return false;
                }
            }

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            rs.close();
        }
    }

    public boolean validarTemIncidenciaFuncionario(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc)
            throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT COUNT(1) FROM TFPINC WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            // True only when TFPINC has at least one row for this employee.
            if (rs.next()) {
                if (rs.getInt(1) > 0) {
                    return true;
                }
            }

            return false;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
            rs.close();
        }
    }

    /**
     * Returns the most recent DTINIAQUI for the employee, or null when TFPFER has no row for them.
     * The summed columns are computed but never read here.
     */
    public static Timestamp getMaxDtIniAqui(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        Timestamp result = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT DTINIAQUI,\r\n");
            sql.appendSql("SUM(NUMDIASFER) AS NUMDIASFER,\r\n");
            sql.appendSql("SUM(ABONOPEC) AS ABONOPEC\r\n");
            sql.appendSql("FROM TFPFER\r\n");
            sql.appendSql(
                    "WHERE DTINIAQUI=(SELECT MAX(DTINIAQUI) FROM TFPFER WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC)\r\n");
            sql.appendSql("AND CODEMP=:CODEMP\r\n");
            sql.appendSql("AND CODFUNC=:CODFUNC\r\n");
            sql.appendSql("GROUP BY DTINIAQUI");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            if (rs.next()) {
                result = rs.getTimestamp("DTINIAQUI");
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

        return result;
    }

    /**
     * Returns one object per DTINIAQUI in ascending order. Each object carries the day and abono
     * sums for that date plus its highest SEQUENCIA, with keys taken from the result-set column
     * names.
     */
    public static JsonArray getMaxValsFer(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        JsonArray result = new JsonArray();

        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT\r\n");
            sql.appendSql("\tFER.DTINIAQUI,\r\n");
            sql.appendSql("\tSUM(FER.NUMDIASFER) AS NUMDIASFER,\r\n");
            sql.appendSql("\tSUM(FER.ABONOPEC) AS ABONOPEC,\r\n");
            sql.appendSql(" MAX(SEQUENCIA) AS SEQUENCIA\r\n");
            sql.appendSql("FROM TFPFER FER\r\n");
            sql.appendSql("WHERE FER.CODEMP=:CODEMP\r\n");
            sql.appendSql("AND FER.CODFUNC=:CODFUNC\r\n");
            sql.appendSql("GROUP BY DTINIAQUI\r\n");
            sql.appendSql("ORDER BY DTINIAQUI");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            while (rs.next()) {
                JsonObject json = JsonUtils.buildJsonObjectFromResultSet(rs);
                result.add(json);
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

        return result;
    }

    /**
     * Returns one object per TFPFER row, ordered by DTINIAQUI.
     */
    public static JsonArray retornaStatusFer(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        JsonArray result = new JsonArray();

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT\r\n");
            sql.appendSql("FER.DTINIAQUI,\r\n");
            sql.appendSql("FER.SEQUENCIA,\r\n");
            // QUITADO is 'S' only when NUOCOR is set, DTSAIDA is null, ATUALFERGOZ is 'S' and
            // NUMDIASFER is 0. A null NUOCOR always yields 'N'.
            sql.appendSql("\tCASE WHEN FER.NUOCOR IS NULL THEN 'N'\r\n");
            sql.appendSql(
                    "\tWHEN DTSAIDA IS NULL AND ATUALFERGOZ =  'S' AND NUMDIASFER = 0 THEN 'S' ELSE 'N' END AS QUITADO,\r\n");
            // CALCULADO is 'S' whenever REFERENCIA is filled.
            sql.appendSql(
                    "\tCASE WHEN REFERENCIA IS NOT NULL THEN 'S' ELSE 'N' END AS CALCULADO\r\n");
            sql.appendSql("FROM TFPFER FER\r\n");
            sql.appendSql("WHERE FER.CODEMP=:CODEMP\r\n");
            sql.appendSql("AND FER.CODFUNC=:CODFUNC\r\n");
            sql.appendSql("ORDER BY DTINIAQUI");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            while (rs.next()) {
                JsonObject json = JsonUtils.buildJsonObjectFromResultSet(rs);
                result.add(json);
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

        return result;
    }

    /**
     * Lists employees of the given company whose PRIMEMPREGO is 'A' or 'T' and who carry both a
     * transfer date and an origin company. The inner joins drop employees that lack a matching
     * company, department or position.
     */
    public FolhaSqlProvider providerDesfazerTransLoadFuncionario(JdbcWrapper jdbc, JsonObject jsonInfo,
            BigDecimal codEmp) {
        FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo)
                .useAsSubSelect().setOracle(jdbc.isOracle()).build();

        StringBuilder stringBuilder = new StringBuilder();

        stringBuilder.append("SELECT ");
        stringBuilder.append("  FUN.NOMEFUNC ");
        stringBuilder.append(", FUN.CODFUNC ");
        stringBuilder.append(", FUN.CODEMP ");
        stringBuilder.append(", EMP.NOMEFANTASIA AS NOMEEMPRESA ");
        stringBuilder.append(", FUN.IMAGEM ");
        stringBuilder.append(", FUN.SITUACAO ");
        stringBuilder.append(", FUN.SEXO ");
        stringBuilder.append(", FUN.DTADM ");
        stringBuilder.append(", FUN.EMAIL ");
        stringBuilder.append(", FUN.CODCARGO ");
        stringBuilder.append(", CAR.DESCRCARGO ");
        stringBuilder.append(", DEP.CODDEP ");
        stringBuilder.append(", DEP.DESCRDEP ");
        stringBuilder.append("FROM  TFPFUN FUN ");
        stringBuilder.append("INNER JOIN TSIEMP EMP ON FUN.CODEMP = EMP.CODEMP ");
        stringBuilder.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
        stringBuilder.append("INNER JOIN TFPCAR CAR ON FUN.CODCARGO = CAR.CODCARGO ");
        stringBuilder.append("WHERE FUN.CODEMP = :CODEMP AND (FUN.PRIMEMPREGO = 'A' OR FUN.PRIMEMPREGO = 'T') ");
        stringBuilder.append("AND DTTRANSFERENCIA IS NOT NULL AND CODEMPORIG IS NOT NULL ");

        sqlProvider.setSqlStatement(stringBuilder.toString());

        sqlProvider.setNamedParameter("CODEMP", codEmp);

        return sqlProvider;
    }

    public JsonArray desfazerTransLoadFuncionarios(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codEmp,
            FolhaSqlProvider sqlProvider) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;

        JsonArray arrayFuncs = new JsonArray();

        try {
            if (sqlProvider != null) {
                sql = sqlProvider.getNativeSql(jdbc);
            } else {
                sql = providerDesfazerTransLoadFuncionario(jdbc, jsonInfo, codEmp).getNativeSql(jdbc);
            }

            res = sql.executeQuery();

            while (res.next()) {
                JsonObject json = new JsonObject();
                json.addProperty("CODFUNC", res.getString("CODFUNC"));
                json.addProperty("CODEMP", res.getString("CODEMP"));
                json.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
                json.addProperty("CODCARGO", res.getBigDecimal("CODCARGO"));
                json.addProperty("CARGO", res.getString("DESCRCARGO"));
                // CODEMP is written twice with the same column value, so the second write changes
                // nothing.
                json.addProperty("CODEMP", res.getString("CODEMP"));
                json.addProperty("NOMEEMPRESA", res.getString("NOMEEMPRESA"));
                json.addProperty("CODDEP", res.getString("CODDEP"));
                json.addProperty("DEPARTAMENTO", res.getString("DESCRDEP"));
                // DTADM is formatted as dd/MM/yyyy, for example 2020-03-05 becomes "05/03/2020".
                // The column must be non-null, since format does not accept null.
                json.addProperty("DTADM", new SimpleDateFormat("dd/MM/yyyy").format(res.getDate("DTADM")));
                json.addProperty("SEXO", res.getString("SEXO"));
                json.addProperty("SITUACAO", res.getString("SITUACAO"));

                arrayFuncs.add(json);
            }

            return arrayFuncs;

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
    }

    public static boolean verificaSeFuncTemFolhaNaEmpresaDestino(JdbcWrapper jdbc, BigDecimal codEmp,
            BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        boolean existeRegistro = false;

        try {
            sql = new NativeSql(jdbc);

            // Each branch yields 1 at most once, and the outer DISTINCT collapses the UNION ALL
            // result to a single row of 1 or no row at all. No row leaves the result false; a row
            // in TFPBAS or TFPFOL makes it true.
            sql.appendSql("SELECT DISTINCT EXISTEREGISTRO FROM (" +
                    "  SELECT DISTINCT 1 AS EXISTEREGISTRO FROM TFPBAS t WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC"
                    +
                    "  UNION ALL" +
                    "  SELECT DISTINCT 1 AS EXISTEREGISTRO FROM TFPFOL t WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC"
                    +
                    "  ) x");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            while (rs.next()) {
                existeRegistro = rs.getInt("EXISTEREGISTRO") == 1 ? true : false;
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

        return existeRegistro;
    }

    public static boolean verificaSeFuncTemPontoNaEmpresaDestino(JdbcWrapper jdbc, BigDecimal codEmp,
            BigDecimal codFunc) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;

        boolean existeRegistro = false;

        try {
            sql = new NativeSql(jdbc);

            // Yields a single row of 1 when TFPAFDT has any row for the employee, and no row
            // otherwise. The result stays false in that second case.
            sql.appendSql(
                    "SELECT DISTINCT 1 AS EXISTEREGISTRO FROM TFPAFDT t WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);

            rs = sql.executeQuery();

            while (rs.next()) {
                existeRegistro = rs.getInt("EXISTEREGISTRO") == 1 ? true : false;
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

        return existeRegistro;
    }

}

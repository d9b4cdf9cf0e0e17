/*
 * Reads work schedules (TFPCGH and their per-weekday shift rows in TFPHOR) and each employee's
 * schedule history (TFPFHO) through NativeSql. It turns them into JsonObjects, a per-weekday
 * CargaHoraria summary, minute totals, a rotation-day index and a paid-hours summary. Every query
 * method opens its own NativeSql, binds named parameters, reads the ResultSet and frees both in
 * finally, so the methods hold no state between calls apart from the shared date format, which is
 * cloned before use. The main chain is getCodCargaHor, then getDetailCargaHor, then getDiaEscala
 * or the weekday, then getHorario; getHorasATrabalharPeriodo repeats that chain for each day of a
 * pay-point period.
 */
package br.com.meldaria.pes.model.ponto.utils;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.domain.ponto.CargaHoraria;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CargaHorariaUtils {

    /**
     * Shared static SimpleDateFormat; SimpleDateFormat is not thread-safe, so getDiaEscala and
     * getHorasATrabalharPeriodo each parse or format with their own clone of it.
     */
    private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Retorna o código da Carga Horária vigente no Histórico da Carga Horária do Funcionario (TFPFHO)
     *
     * @param codEmp  Código da Empresa do Funcionario (Required)
     * @param codFunc Código do Funcionario (Required)
     * @param date    Data de Referência (Required)
     * @return Código da Carga Horária
     */
    public static BigDecimal getCodCargaHor(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp date) throws Exception {
        ResultSet rs = null;
        // Picks the TFPFHO row with the latest DHALTER not after DIA. If the employee has no row
        // on or before DIA, the innermost branch falls back to the earliest row instead. Example
        // with rows at t1 < t2: a date before t1 gives t1's code, a date between them gives t1's
        // code, and a date after t2 gives t2's code. An employee with no history rows yields no
        // row.
        String query = "SELECT FHO.CODCARGAHOR "
                + "FROM TFPFHO FHO "
                + "WHERE FHO.CODEMP=:CODEMP "
                + "AND FHO.CODFUNC=:CODFUNC "
                + "AND FHO.DHALTER = (SELECT MAX (FHO2.DHALTER) "
                + "FROM TFPFHO FHO2 "
                + "WHERE FHO2.CODEMP = :CODEMP "
                + "AND FHO2.CODFUNC= :CODFUNC "
                + "AND (DHALTER <=:DIA "
                + "OR (FHO2.DHALTER = (SELECT MIN(DHALTER) "
                + "FROM TFPFHO FHO3 "
                + "WHERE FHO3.CODEMP = :CODEMP "
                + "AND FHO3.CODFUNC = :CODFUNC) "
                + "AND NOT EXISTS (SELECT 1 "
                + "FROM TFPFHO FHO4 "
                + "WHERE FHO4.CODEMP = :CODEMP "
                + "AND FHO4.CODFUNC = :CODFUNC "
                + "AND FHO4.DHALTER <= :DIA)))"
                + ")";
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DIA", date);

            rs = sql.executeQuery();

            // Only the first row is read. A null return means the employee has no history, and
            // callers such as getHorasATrabalharPeriodo pass that null straight on to
            // getDetailCargaHor.
            if (rs.next()) {
                return rs.getBigDecimal("CODCARGAHOR");
            } else {
                return null;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Cleanup order: the ResultSet is closed first, and a failure there is only printed,
            // so NativeSql.releaseResources still runs. Every method below repeats this pattern
            // except getHorarios and getTemLancamento.
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Retorna o objeto JsonObject com todas as informações da Carga Horária
     *
     * @param codCargaHor Código da Carga Horária (Required)
     * @return JsonObject
     */
    public static JsonObject getDetailCargaHor(JdbcWrapper jdbc, BigDecimal codCargaHor) throws Exception {
        JsonObject result = null;
        ResultSet rs = null;
        // QTDTURNO is the highest TURNO among the schedule's TFPHOR rows.
        // getHorasATrabalharPeriodo later passes it to getHorario as the number of shift columns
        // to build, so gaps in turno numbering show up as empty columns there.
        String query = "SELECT CODCARGAHOR, DESCRCARGAHOR, TIPCARGAHOR, ESCALONAR, DIASFOLGA, DIASTRAB, (SELECT MAX(TURNO) FROM TFPHOR HOR WHERE HOR.CODCARGAHOR=CGH.CODCARGAHOR) AS QTDTURNO, CONSIDERAFERIADOS, ALTERNAJORNADA, ALTERNATIVA, "
                + "TIPINTERVALO, DURINTERVALO, INIINTERV, TERMINTERV, PREASSINALAR, PREASSENTRADA, PREASSSAIDA, CODHISTPREASS, ATIVO, COMPENSASABADO "
                + "FROM TFPCGH CGH WHERE CODCARGAHOR=:CODCARGAHOR";
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODCARGAHOR", codCargaHor);

            rs = sql.executeQuery();

            if (rs.next()) {
                // A schedule header with no TFPHOR rows gives a null QTDTURNO and is reported as
                // an error rather than returned. A missing TFPCGH row instead leaves result null,
                // and callers must check for that.
                if ("".equals(rs.getString("QTDTURNO")) || rs.getString("QTDTURNO") == null) {
                    throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00984",
                            new Exception("Carga Horária: " + codCargaHor + " não possui nenhum turno configurado."));
                } else {
                    result = JsonUtils.buildJsonObjectFromResultSet(rs);
                }
            }

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Retorna o objeto JsonObject com todas as informações do Histórico da Carga Horária do Funcionario
     *
     * @param codEmp  Código da Empresa do Funcionario (Required)
     * @param codFunc Código do Funcionario (Required)
     * @param data    Data de Referência (Required)
     * @return JsonObject
     */
    public static JsonObject getDetailFHO(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp data) throws Exception {
        JsonObject result = null;
        ResultSet rs = null;
        // Unlike getCodCargaHor, there is no fallback to the earliest row, so a date before all of
        // the employee's history returns null. getDiaEscala relies on that null to pick another
        // start date.
        String query = "SELECT FHO.DHALTER, FHO.CODCARGAHOR, FHO.TIPCONTROLE, FHO.NUESCALA, FHO.NUMTURMA, FHO.DTFOLGA, FHO.DTINIESCALA, FHO.DIASEM "
                + "FROM TFPFHO FHO "
                + "WHERE FHO.CODEMP=:CODEMP AND FHO.CODFUNC=:CODFUNC AND FHO.DHALTER = (SELECT MAX (FHO2.DHALTER) FROM TFPFHO FHO2 WHERE FHO2.CODEMP=:CODEMP AND FHO2.CODFUNC=:CODFUNC AND DHALTER <=:DIA)";
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DIA", data);
            rs = sql.executeQuery();

            if (rs.next()) {
                result = JsonUtils.buildJsonObjectFromResultSet(rs);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }

    /**
     * Retorna o objeto JsonObject com o Resumo dos Horários na Carga Horária
     *
     * @param codCargaHor Código da Carga Horária (Required)
     * @param diaSem      valores [1,2,3,4,5,6,7] de Domingo a Sábado (Required)
     * @return JsonObject
     */
    public static JsonObject getHorario(JdbcWrapper jdbc, BigDecimal codCargaHor, int diaSem, int qtdTurnos) throws Exception {
        JsonObject result = null;
        ResultSet rs = null;

        // The select list is built per call. For each turno i from 1 to qtdTurnos it adds ENTRADAi
        // and SAIDAi scalar subqueries; qtdTurnos = 2, for example, yields ENTRADA1, SAIDA1,
        // ENTRADA2, SAIDA2. Only the int i is concatenated, and the codes are bound as parameters.
        String query = "SELECT DISTINCT CGH.CODCARGAHOR ,CGH.DESCRCARGAHOR ,CGH.TIPCARGAHOR ,HOR.DIASEM";

        for (int i = 1; i <= qtdTurnos; i++) {
            query += " ,(SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = " + i
                    + " AND DIASEM = HOR.DIASEM) * 1.0 AS ENTRADA" + i;
            query += " ,(SELECT SAIDA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = " + i + " AND DIASEM = HOR.DIASEM) * 1.0 AS SAIDA" + i;
        }

        // The TOTALCARGA read here is replaced after the row is read by a sum computed from the
        // entry and exit columns, so the SQL sum of DURJORNADAESOCIAL never reaches the caller.
        query += " ,(SELECT SUM(DURJORNADAESOCIAL) FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND DIASEM = HOR.DIASEM) *1.0 AS TOTALCARGA ,(SELECT DISTINCT CASE WHEN DESCANSOSEM = 'C' THEN 'Comp.' ELSE DESCANSOSEM END FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND DIASEM = HOR.DIASEM) AS DESCANSOSEMANAL ,CGH.CONSIDERAFERIADOS ,CGH.ESCALONAR ,CGH.FOLGAPERCDSR ,CGH.USAPAUSA ,CGH.SUMULA444 ,CGH.DIASTRAB ,CGH.DIASFOLGA ,CGH.COMPENSASABADO "
                +
                "FROM TFPCGH CGH, TFPHOR HOR " +
                "WHERE CGH.CODCARGAHOR = :CODCARGAHOR AND HOR.DIASEM=:DIASEM " +
                "AND HOR.CODCARGAHOR = CGH.CODCARGAHOR ORDER BY HOR.DIASEM";

        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODCARGAHOR", codCargaHor);
            sql.setNamedParameter("DIASEM", diaSem);
            rs = sql.executeQuery();

            // The DIASEM filter and DISTINCT leave one row per schedule and day, so only the first
            // row is used. No matching day returns null, which getHorasATrabalharPeriodo treats as
            // a day without hours.
            if (rs.next()) {
                JsonObject obj = JsonUtils.buildJsonObjectFromResultSet(rs);

                BigDecimal duracao = BigDecimal.ZERO;
                for (int i = 1; i <= qtdTurnos; i++) {
                    String nulo = null;
                    BigDecimal entrada = null;
                    BigDecimal saida = null;

                    // A null or empty column is stored as a JSON null. Any other value is replaced
                    // in place by its text from formatarStringParaHoras, so after this loop the
                    // ENTRADAi and SAIDAi values are display strings, not numbers.
                    if (!(JsonUtils.getString(obj, "ENTRADA" + String.valueOf(i)) == null || "".equals(JsonUtils.getString(obj, "ENTRADA" + String.valueOf(i))))) {
                        entrada = JsonUtils.getBigDecimal(obj, "ENTRADA" + String.valueOf(i));
                        obj.addProperty("ENTRADA" + String.valueOf(i),
                                FolhaTimeUtils.formatarStringParaHoras(entrada.intValue()));
                    } else {
                        obj.addProperty("ENTRADA" + String.valueOf(i), nulo);
                    }
                    if (!(JsonUtils.getString(obj, "SAIDA" + String.valueOf(i)) == null || "".equals(JsonUtils.getString(obj, "SAIDA" + String.valueOf(i))))) {
                        saida = JsonUtils.getBigDecimal(obj, "SAIDA" + String.valueOf(i));
                        obj.addProperty("SAIDA" + String.valueOf(i),
                                FolhaTimeUtils.formatarStringParaHoras(saida.intValue()));
                    } else {
                        obj.addProperty("SAIDA" + String.valueOf(i), nulo);
                    }

                    // entrada and saida hold the numeric values read before formatting, and are
                    // still null for empty columns. The period length from getQtdHorasNoPeriodo is
                    // added for every turno, whether or not its columns were filled.
                    duracao = duracao.add(FolhaTimeUtils.getQtdHorasNoPeriodo(entrada, saida));
                }

                // The summed duration is truncated with intValue before formatting, and TURNOS
                // records how many shift columns the object carries.
                obj.addProperty("TOTALCARGA", FolhaTimeUtils.formatarStringParaHoras(duracao.intValue()));
                obj.addProperty("TURNOS", qtdTurnos);

                result = obj;
            }

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return result;
    }

    /**
     * Retorna o JsonArray com o Resumo dos Horários na Carga Horária para todos os dias da semana
     */
    public static JsonArray getHorarios(JdbcWrapper jdbc, BigDecimal codCargaHor) throws Exception {
        // Uses four shift columns. A schedule with more turnos has the extra ones left out of both
        // the columns and the total.
        return getHorarios(jdbc, codCargaHor, 4);
    }

    /**
     * Retorna o JsonArray com o Resumo dos Horários na Carga Horária para todos os dias da semana
     */
    public static JsonArray getHorarios(JdbcWrapper jdbc, BigDecimal codCargaHor, int qtdTurnos) throws Exception {
        JsonArray result = null;
        ResultSet rs = null;
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            // Builds the same dynamic column list as getHorario, but without a DIASEM filter, so
            // one row comes back per weekday that has TFPHOR rows, ordered by DIASEM.
            sql.appendSql("SELECT DISTINCT CGH.CODCARGAHOR ,CGH.DESCRCARGAHOR ,CGH.TIPCARGAHOR ,HOR.DIASEM\n");
            for (int i = 1; i <= qtdTurnos; i++) {
                sql.appendSql(
                        ",(SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = " + i + " AND DIASEM = HOR.DIASEM) * 1.0 AS ENTRADA" + i
                                + "\n");
                sql.appendSql(
                        ",(SELECT SAIDA FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND TURNO = " + i + " AND DIASEM = HOR.DIASEM) * 1.0 AS SAIDA" + i
                                + "\n");
            }
            sql.appendSql("" +
                    ",(SELECT SUM(DURJORNADAESOCIAL) FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND DIASEM = HOR.DIASEM) *1.0 AS TOTALCARGA\n");
            sql.appendSql("" +
                    ",(SELECT DISTINCT CASE WHEN DESCANSOSEM = 'C' THEN 'Comp.' ELSE DESCANSOSEM END\n");
            sql.appendSql("" +
                    "FROM TFPHOR WHERE CODCARGAHOR = CGH.CODCARGAHOR AND DIASEM = HOR.DIASEM) AS DESCANSOSEMANAL\n");
            sql.appendSql("" +
                    ",CGH.CONSIDERAFERIADOS ,CGH.ESCALONAR ,CGH.FOLGAPERCDSR ,CGH.USAPAUSA\n");
            sql.appendSql("" +
                    ",CGH.SUMULA444 ,CGH.DIASTRAB ,CGH.DIASFOLGA ,CGH.COMPENSASABADO\n");
            sql.appendSql("" +
                    "FROM TFPCGH CGH, TFPHOR HOR\n");
            sql.appendSql("" +
                    "WHERE CGH.CODCARGAHOR = :CODCARGAHOR\n");
            sql.appendSql("" +
                    "AND HOR.CODCARGAHOR = CGH.CODCARGAHOR ORDER BY HOR.DIASEM");
            sql.setNamedParameter("CODCARGAHOR", codCargaHor);

            rs = sql.executeQuery();

            // The array is created before the loop, so a schedule with no TFPHOR rows yields an
            // empty array rather than null.
            result = new JsonArray();
            while (rs.next()) {
                JsonObject obj = JsonUtils.buildJsonObjectFromResultSet(rs);

                int duracao = 0;

                for (int i = 1; i <= qtdTurnos; i++) {
                    String nulo = null;
                    BigDecimal entrada = null;
                    BigDecimal saida = null;

                    if (!(JsonUtils.getString(obj, "ENTRADA" + String.valueOf(i)) == null || "".equals(JsonUtils.getString(obj, "ENTRADA" + String.valueOf(i))))) {
                        entrada = JsonUtils.getBigDecimal(obj, "ENTRADA" + String.valueOf(i));
                        obj.addProperty("ENTRADA" + String.valueOf(i),
                                FolhaTimeUtils.formatarStringParaHoras(entrada.intValue()));
                    } else {
                        obj.addProperty("ENTRADA" + String.valueOf(i), nulo);
                    }
                    if (!(JsonUtils.getString(obj, "SAIDA" + String.valueOf(i)) == null || "".equals(JsonUtils.getString(obj, "SAIDA" + String.valueOf(i))))) {
                        saida = JsonUtils.getBigDecimal(obj, "SAIDA" + String.valueOf(i));
                        obj.addProperty("SAIDA" + String.valueOf(i),
                                FolhaTimeUtils.formatarStringParaHoras(saida.intValue()));
                    } else {
                        obj.addProperty("SAIDA" + String.valueOf(i), nulo);
                    }

                    // Unlike getHorario, the total is counted in minutes: each missing entry or
                    // exit is replaced by zero before conversion to a Timestamp, and the minute
                    // difference is added to an int.
                    duracao += TimeUtils.getDifferenceInMinutes(
                            FolhaTimeUtils.bigDecimalToTimestamp(entrada != null ? entrada : BigDecimal.ZERO),
                            FolhaTimeUtils.bigDecimalToTimestamp(saida != null ? saida : BigDecimal.ZERO));
                }

                // The minute total is converted back to an hours string and overwrites the SQL
                // TOTALCARGA.
                obj.addProperty("TOTALCARGA", FolhaTimeUtils.converterMinutosEmHoras(duracao));

                result.add(obj);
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
     * Retorna o JsonArray com os horários do dia da semana para as Cargas Horárias informadas
     *
     * @param cargHorList lista de códigos de Carga Horária
     */
    public static JsonArray getCargHorJsonArray(JdbcWrapper jdbc, String cargHorList, int diaSem) throws Exception {
        JsonArray result = null;
        ResultSet rs = null;
        StringBuilder inClause = new StringBuilder();
        List<BigDecimal> codigos = new ArrayList<>();
        // Accepts a comma-separated list whose items may be wrapped in single quotes, and binds
        // each code as a parameter rather than splicing it into the SQL. Example: "'10', 20" gives
        // ":CODCARGAHOR0,:CODCARGAHOR1" bound to 10 and 20. Blank items are skipped, and a
        // non-numeric item makes new BigDecimal throw.
        for (String token : cargHorList.split(",")) {
            String codigo = token.trim();
            if (codigo.length() >= 2 && codigo.startsWith("'") && codigo.endsWith("'")) {
                codigo = codigo.substring(1, codigo.length() - 1).trim();
            }
            if (codigo.isEmpty()) {
                continue;
            }
            if (inClause.length() > 0) {
                inClause.append(",");
            }
            // The suffix is the list size before the add, so placeholder names stay numbered 0, 1,
            // 2 in step with the codigos indexes that the binding loop uses.
            inClause.append(":CODCARGAHOR").append(codigos.size());
            codigos.add(new BigDecimal(codigo));
        }
        String query = ""
                + "SELECT CODCARGAHOR,DESCANSOSEM,DURJORNADAESOCIAL,ENTRADA,SAIDA,TURNO FROM TFPHOR WHERE DIASEM=:DIASEM AND CODCARGAHOR IN"
                + " ( " + inClause + " )";
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("DIASEM", diaSem);
            for (int i = 0; i < codigos.size(); i++) {
                sql.setNamedParameter("CODCARGAHOR" + i, codigos.get(i));
            }

            rs = sql.executeQuery();

            result = new JsonArray();
            while (rs.next()) {
                JsonObject obj = JsonUtils.buildJsonObjectFromResultSet(rs);

                // Each returned TFPHOR row keeps its own columns, but DURJORNADAESOCIAL is
                // replaced by the period length that getQtdHorasNoPeriodo computes from ENTRADA
                // and SAIDA.
                BigDecimal duracao = FolhaTimeUtils.getQtdHorasNoPeriodo(JsonUtils.getBigDecimal(obj, "ENTRADA"),
                        JsonUtils.getBigDecimal(obj, "SAIDA"));
                obj.addProperty("DURJORNADAESOCIAL", duracao);
                result.add(obj);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return result;
    }

    /**
     * Retorna o objeto Carga Horária com a duração, a primeira entrada e a última saída de cada dia da semana
     */
    public static CargaHoraria getCargHor(JdbcWrapper jdbc, BigDecimal codCargaHor) throws Exception {
        CargaHoraria cargaHoraria = null;
        ResultSet rs = null;
        String query = ""
                + "SELECT DURJORNADAESOCIAL,DIASEM,ENTRADA,SAIDA FROM TFPHOR WHERE CODCARGAHOR=:CODCARGAHOR";
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODCARGAHOR", codCargaHor);

            rs = sql.executeQuery();

            // The object is created before the loop, so a schedule with no rows returns a
            // CargaHoraria whose day fields are all still null, never a null reference.
            cargaHoraria = new CargaHoraria();
            while (rs.next()) {
                // A null period length counts as zero, so a row still registers its day in the
                // total.
                BigDecimal value = FolhaTimeUtils.getQtdHorasNoPeriodo(rs.getBigDecimal("ENTRADA"),
                        rs.getBigDecimal("SAIDA"));
                if (value == null) {
                    value = BigDecimal.ZERO;
                }

                int diaSem = rs.getInt("DIASEM");
                BigDecimal entrada = rs.getBigDecimal("ENTRADA");
                BigDecimal saida = rs.getBigDecimal("SAIDA");
                BigDecimal duracao = null;
                BigDecimal entradaAtual = null;
                BigDecimal saidaAtual = null;
                // Only DIASEM values 1 to 7 (Sunday to Saturday) update the object; any other
                // value is skipped. Each case repeats the same three steps for its own day's
                // fields.
                switch (diaSem) {

                    case 1:
                        // Each row for the same day (one per turno) adds its length to that day's
                        // running total. The first row sets the total, because the field starts as
                        // null.
                        duracao = cargaHoraria.getDomingo();
                        if (duracao == null) {
                            cargaHoraria.setDomingo(value);
                        } else {
                            cargaHoraria.setDomingo(duracao.add(value));
                        }
                        entradaAtual = cargaHoraria.getDomingoEntrada();
                        // Keeps the earliest entry of the day, and a null entry never replaces a
                        // stored one. Example: entries 800 and 1300 keep 800.
                        if (entrada != null) {
                            entradaAtual = cargaHoraria.getDomingoEntrada();
                            if (entradaAtual != null) {
                                if (entrada.compareTo(entradaAtual) < 0) {
                                    cargaHoraria.setDomingoEntrada(entrada);
                                }
                            } else {
                                cargaHoraria.setDomingoEntrada(entrada);
                            }
                        }
                        // Keeps the latest exit of the day. Example: exits 1200 and 1700 keep
                        // 1700.
                        if (saida != null) {
                            saidaAtual = cargaHoraria.getDomingoSaida();
                            if (saidaAtual != null) {
                                if (saida.compareTo(saidaAtual) > 0) {
                                    cargaHoraria.setDomingoSaida(saida);
                                }

                            } else {
                                cargaHoraria.setDomingoSaida(saida);
                            }
                        }
                        break;

                    case 2:
                        duracao = cargaHoraria.getSegunda();
                        if (duracao == null) {
                            cargaHoraria.setSegunda(value);
                        } else {
                            cargaHoraria.setSegunda(duracao.add(value));
                        }
                        entradaAtual = cargaHoraria.getSegundaEntrada();
                        if (entrada != null) {
                            entradaAtual = cargaHoraria.getSegundaEntrada();
                            if (entradaAtual != null) {
                                if (entrada.compareTo(entradaAtual) < 0) {
                                    cargaHoraria.setSegundaEntrada(entrada);
                                }

                            } else {
                                cargaHoraria.setSegundaEntrada(entrada);
                            }
                        }

                        if (saida != null) {
                            saidaAtual = cargaHoraria.getSegundaSaida();
                            if (saidaAtual != null) {
                                if (saida.compareTo(saidaAtual) > 0) {
                                    cargaHoraria.setSegundaSaida(saida);
                                }
                            } else {
                                cargaHoraria.setSegundaSaida(saida);
                            }
                        }
                        break;

                    case 3:
                        duracao = cargaHoraria.getTerca();
                        if (duracao == null) {
                            cargaHoraria.setTerca(value);
                        } else {
                            cargaHoraria.setTerca(duracao.add(value));
                        }
                        entradaAtual = cargaHoraria.getTercaEntrada();
                        if (entrada != null) {
                            entradaAtual = cargaHoraria.getTercaEntrada();
                            if (entradaAtual != null) {
                                if (entrada.compareTo(entradaAtual) < 0) {
                                    cargaHoraria.setTercaEntrada(entrada);
                                }

                            } else {
                                cargaHoraria.setTercaEntrada(entrada);
                            }
                        }
                        if (saida != null) {
                            saidaAtual = cargaHoraria.getTercaSaida();
                            if (saidaAtual != null) {
                                if (saida.compareTo(saidaAtual) > 0) {
                                    cargaHoraria.setTercaSaida(saida);
                                }
                            } else {
                                cargaHoraria.setTercaSaida(saida);
                            }
                        }
                        break;

                    case 4:
                        duracao = cargaHoraria.getQuarta();
                        if (duracao == null) {
                            cargaHoraria.setQuarta(value);
                        } else {
                            cargaHoraria.setQuarta(duracao.add(value));
                        }
                        entradaAtual = cargaHoraria.getQuartaEntrada();
                        if (entrada != null) {
                            entradaAtual = cargaHoraria.getQuartaEntrada();
                            if (entradaAtual != null) {
                                if (entrada.compareTo(entradaAtual) < 0) {
                                    cargaHoraria.setQuartaEntrada(entrada);
                                }

                            } else {
                                cargaHoraria.setQuartaEntrada(entrada);
                            }
                        }

                        if (saida != null) {
                            saidaAtual = cargaHoraria.getQuartaSaida();
                            if (saidaAtual != null) {
                                if (saida.compareTo(saidaAtual) > 0) {
                                    cargaHoraria.setQuartaSaida(saida);
                                }
                            } else {
                                cargaHoraria.setQuartaSaida(saida);
                            }
                        }
                        break;

                    case 5:
                        duracao = cargaHoraria.getQuinta();
                        if (duracao == null) {
                            cargaHoraria.setQuinta(value);
                        } else {
                            cargaHoraria.setQuinta(duracao.add(value));
                        }
                        entradaAtual = cargaHoraria.getQuintaEntrada();
                        if (entrada != null) {
                            entradaAtual = cargaHoraria.getQuintaEntrada();
                            if (entradaAtual != null) {
                                if (entrada.compareTo(entradaAtual) < 0) {
                                    cargaHoraria.setQuintaEntrada(entrada);
                                }

                            } else {
                                cargaHoraria.setQuintaEntrada(entrada);
                            }
                        }

                        if (saida != null) {
                            saidaAtual = cargaHoraria.getQuintaSaida();
                            if (saidaAtual != null) {
                                if (saida.compareTo(saidaAtual) > 0) {
                                    cargaHoraria.setQuintaSaida(saida);
                                }
                            } else {
                                cargaHoraria.setQuintaSaida(saida);
                            }
                        }
                        break;

                    case 6:
                        duracao = cargaHoraria.getSexta();
                        if (duracao == null) {
                            cargaHoraria.setSexta(value);
                        } else {
                            cargaHoraria.setSexta(duracao.add(value));
                        }
                        entradaAtual = cargaHoraria.getSextaEntrada();
                        if (entrada != null) {
                            entradaAtual = cargaHoraria.getSextaEntrada();
                            if (entradaAtual != null) {
                                if (entrada.compareTo(entradaAtual) < 0) {
                                    cargaHoraria.setSextaEntrada(entrada);
                                }

                            } else {
                                cargaHoraria.setSextaEntrada(entrada);
                            }
                        }
                        if (saida != null) {
                            saidaAtual = cargaHoraria.getSextaSaida();
                            if (saidaAtual != null) {
                                if (saida.compareTo(saidaAtual) > 0) {
                                    cargaHoraria.setSextaSaida(saida);
                                }
                            } else {
                                cargaHoraria.setSextaSaida(saida);
                            }
                        }
                        break;

                    case 7:
                        duracao = cargaHoraria.getSabado();
                        if (duracao == null) {
                            cargaHoraria.setSabado(value);
                        } else {
                            cargaHoraria.setSabado(duracao.add(value));
                        }
                        entradaAtual = cargaHoraria.getSabadoEntrada();
                        if (entrada != null) {
                            entradaAtual = cargaHoraria.getSabadoEntrada();
                            if (entradaAtual != null) {
                                if (entrada.compareTo(entradaAtual) < 0) {
                                    cargaHoraria.setSabadoEntrada(entrada);
                                }

                            } else {
                                cargaHoraria.setSabadoEntrada(entrada);
                            }
                        }
                        if (saida != null) {
                            saidaAtual = cargaHoraria.getSabadoSaida();
                            if (saidaAtual != null) {
                                if (saida.compareTo(saidaAtual) > 0) {
                                    cargaHoraria.setSabadoSaida(saida);
                                }
                            } else {
                                cargaHoraria.setSabadoSaida(saida);
                            }
                        }
                        break;
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return cargaHoraria;
    }

    public static String getTipCargaHor(JdbcWrapper jdbc, BigDecimal codCargaHor) throws Exception {
        String tipCargaHor = null;
        ResultSet rs = null;
        String query = "SELECT TIPCARGAHOR FROM TFPCGH WHERE CODCARGAHOR=:CODCARGAHOR";
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODCARGAHOR", codCargaHor);

            rs = sql.executeQuery();

            if (rs.next()) {
                tipCargaHor = rs.getString("TIPCARGAHOR");
                // Only the types "J" and "C" are passed through; any other stored value, including
                // null, returns null, just as a missing schedule does.
                if (!("J".equals(tipCargaHor) || "C".equals(tipCargaHor))) {
                    return null;
                } else {
                    return tipCargaHor;
                }

            } else {
                return null;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    public static String getDescricaoCargaHor(JdbcWrapper jdbc, BigDecimal codCargaHor) throws Exception {
        String descricao = null;
        ResultSet rs = null;
        String query = "SELECT DESCRCARGAHOR FROM TFPCGH WHERE CODCARGAHOR=:CODCARGAHOR";
        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODCARGAHOR", codCargaHor);

            rs = sql.executeQuery();

            if (rs.next()) {
                // Returns the stored description, which can itself be null; a missing schedule
                // also returns null.
                descricao = rs.getString("DESCRCARGAHOR");

                return descricao;
            } else {
                return null;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    public static BigDecimal getCargaHorariaDiaEmMinutos(BigDecimal codEmp, BigDecimal codFunc, Integer diaSemana, JdbcWrapper jdbc) throws Exception {
        // A null dtMov makes the other overload use the employee's latest history row, whatever
        // its date.
        return getCargaHorariaDiaEmMinutos(jdbc, codEmp, codFunc, diaSemana, null);
    }

    public static BigDecimal getCargaHorariaDiaEmMinutos(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Integer diaSemana, Timestamp dtMov) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        int minutosJornada = 0;
        try {
            sql = new NativeSql(jdbc);
            // Joins the employee's history to the shift rows of that history's schedule, so the
            // result sums every turno of the chosen weekday.
            sql.appendSql("SELECT HOR.ENTRADA, HOR.SAIDA FROM TFPFHO FHO, TFPHOR HOR WHERE FHO.CODCARGAHOR = HOR.CODCARGAHOR\r\n");
            sql.appendSql("AND FHO.CODEMP = :CODEMP AND FHO.CODFUNC = :CODFUNC AND HOR.DIASEM = :DIASEM\r\n");
            // With dtMov, the latest history row up to that date is used.
            if (dtMov == null)
                sql.appendSql(
                        "AND FHO.DHALTER = (SELECT MAX(HO.DHALTER) FROM TFPFHO HO WHERE HO.CODEMP = :CODEMP AND HO.CODFUNC = :CODFUNC)");
            else {
                // The DHALTER parameter is bound only on this branch, because only this SQL text
                // contains it.
                sql.appendSql("AND FHO.DHALTER = (SELECT MAX(HO.DHALTER) FROM TFPFHO HO WHERE HO.CODEMP = :CODEMP AND HO.CODFUNC = :CODFUNC AND HO.DHALTER <= :DHALTER)");
                sql.setNamedParameter("DHALTER", dtMov);
            }
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DIASEM", diaSemana);
            rs = sql.executeQuery();
            while (rs.next()) {
                BigDecimal entrada = rs.getBigDecimal("ENTRADA");
                BigDecimal saida = rs.getBigDecimal("SAIDA");
                BigDecimal horas = BigDecimal.ZERO;
                // A row with a missing entry or exit adds getMinutos of zero. A positive period
                // length is divided by 100 before getMinutos; a zero or negative one is passed on
                // unchanged.
                if (entrada != null && saida != null) {
                    horas = FolhaTimeUtils.getQtdHorasNoPeriodo(entrada, saida);
                }
                if (horas.compareTo(BigDecimal.ZERO) > 0) {
                    horas = horas.divide(BigDecimal.valueOf(100));
                }
                // Minutes from all the day's turnos are summed in an int. No rows give a result of
                // zero.
                minutosJornada += FolhaTimeUtils.getMinutos(horas);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return BigDecimal.valueOf(minutosJornada);
    }

    /**
     * Same computation as the employee-based overload, but it reads the given schedule directly
     * instead of going through TFPFHO.
     */
    public static BigDecimal getCargaHorariaDiaEmMinutos(JdbcWrapper jdbc, Integer diaSemana, BigDecimal codCargaHor) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        int minutosJornada = 0;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT HOR.ENTRADA, HOR.SAIDA FROM TFPHOR HOR WHERE HOR.CODCARGAHOR=:CODCARGAHOR\r\n");
            sql.appendSql("AND HOR.DIASEM = :DIASEM");
            sql.setNamedParameter("DIASEM", diaSemana);
            sql.setNamedParameter("CODCARGAHOR", codCargaHor);
            rs = sql.executeQuery();
            while (rs.next()) {
                BigDecimal entrada = rs.getBigDecimal("ENTRADA");
                BigDecimal saida = rs.getBigDecimal("SAIDA");
                BigDecimal horas = BigDecimal.ZERO;
                if (entrada != null && saida != null) {
                    horas = FolhaTimeUtils.getQtdHorasNoPeriodo(entrada, saida);
                }
                if (horas.compareTo(BigDecimal.ZERO) > 0) {
                    horas = horas.divide(BigDecimal.valueOf(100));
                }
                minutosJornada += FolhaTimeUtils.getMinutos(horas);
            }

        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }

        return BigDecimal.valueOf(minutosJornada);
    }

    public static int getDiaEscala(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp data, JsonObject cgh) throws Exception {
        return getDiaEscala(jdbc, codEmp, codFunc, data, cgh, null);
    }

    /**
     * Returns the 1-based position of data inside a work/rest rotation, or 0 on a rest day. cgh
     * must be the getDetailCargaHor object of the schedule in force, because DIASTRAB, DIASFOLGA,
     * ALTERNATIVA and ALTERNAJORNADA are read from it.
     */
    public static int getDiaEscala(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp data, JsonObject cgh, Timestamp datInicio)
            throws Exception {
        int Result = 0;

        try {

            // A clone is taken because the shared static formatter must not be used from several
            // threads at once.
            SimpleDateFormat sdf = (SimpleDateFormat) CargaHorariaUtils.sdf.clone();
            Timestamp datInicioEscala = null;
            Timestamp datFolga = null;
            JsonObject fho = getDetailFHO(jdbc, codEmp, codFunc, data);
            if (fho != null) {
                datInicioEscala = JsonUtils.getTimestamp(fho, "DTINIESCALA");
                datFolga = JsonUtils.getTimestamp(fho, "DTFOLGA");
            }
            int diasTrab = 0;
            int diasFolga = 0;

            // An empty DIASTRAB or DIASFOLGA counts as zero. If both come out zero, the method
            // throws, which also keeps diasEscala from being zero in the modulo below.
            if (!"".equals(JsonUtils.getString(cgh, "DIASTRAB"))) {
                diasTrab = JsonUtils.getInt(cgh, "DIASTRAB");
            }
            if (!"".equals(JsonUtils.getString(cgh, "DIASFOLGA"))) {
                diasFolga = JsonUtils.getInt(cgh, "DIASFOLGA");
            }

            // codCargaAlternativa starts at zero, and the alternation check treats zero as no
            // alternate schedule.
            BigDecimal codCargaAlternativa = BigDecimal.ZERO;
            if (JsonUtils.getString(cgh, "ALTERNATIVA") != "") {
                codCargaAlternativa = JsonUtils.getBigDecimal(cgh, "ALTERNATIVA");
            }

            if (diasTrab == 0 && diasFolga == 0) {
                throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00985", new Exception(
                        "Há um erro na configuração da Carga Horária: " + JsonUtils.getInt(cgh, "CODCARGAHOR")
                                + ". Motivo: Campo ESCALONAR está marcado e possui 0 dias de trabalho e 0 dias de folga."));
            }

            int diasEntreDatas = 0;

            // diasEscala is the length of one full work-plus-rest cycle; for example, 5 work days
            // and 2 rest days give 7.
            int diasEscala = diasTrab + diasFolga;
            int dias = 0;
            int resto = 0;

            // Start date order: DTINIESCALA; else DTFOLGA minus diasTrab days; else the history
            // change date; else datInicio or the base date.
            if (datInicioEscala == null && datFolga != null) {
                // Counting back diasTrab days from the rest date puts the start of the cycle
                // diasTrab days before the first rest day.
                datInicioEscala = TimeUtils.dataAddDay(datFolga, diasTrab * -1);
            } else if (datInicioEscala == null && fho != null) {
                datInicioEscala = JsonUtils.getTimestamp(fho, "DHALTER");
            } else if (datInicioEscala == null) {
                datInicioEscala = datInicio != null ? datInicio
                        : new Timestamp(sdf.parse("30/12/1899 00:00:00.0").getTime());
            }

            // A start after data leaves diasEntreDatas at 0, so the result is 0. Otherwise the
            // count is inclusive: data on the start day gives 1.
            if (datInicioEscala.compareTo(data) <= 0) {
                diasEntreDatas = TimeUtils.getDifference(data, datInicioEscala) + 1;
            }

            // dias is the number of completed cycles. When data is the last day of a cycle (resto
            // 0), dias is lowered by one so that day stays in the cycle it closes. Example: 14
            // days in a 7-day cycle gives dias 1.
            dias = diasEntreDatas / diasEscala;
            resto = diasEntreDatas % diasEscala;

            if (resto == 0) {
                dias--;
            }

            // On odd-numbered cycles with ALTERNAJORNADA set to "S", the work-day count comes from
            // the alternate schedule. That count is used only in the cutoff below; diasEscala
            // stays that of the base schedule.
            if (dias % 2 != 0 && JsonUtils.getString(cgh, "ALTERNAJORNADA").equals("S")
                    && codCargaAlternativa.compareTo(BigDecimal.ZERO) > 0) {
                JsonObject alt = CargaHorariaUtils.getDetailCargaHor(jdbc, codCargaAlternativa);
                diasTrab = JsonUtils.getInt(alt, "DIASTRAB");
            }

            // Worked case with 5 work and 2 rest days: diasEntreDatas 10 gives 3, a work day; 6
            // gives 6, which exceeds 5 and becomes 0, a rest day. 14 gives 0 because the remainder
            // is zero.
            Result = diasEntreDatas % diasEscala;
            if (Result > diasTrab) {
                Result = 0;
            }
            return Result;
        } catch (Exception e) {
            throw e;
        }
    }


    public static JsonObject getHorasATrabalharPeriodo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
        JsonObject result = new JsonObject();

        BigDecimal dias = BigDecimal.ZERO;
        BigDecimal horas = BigDecimal.ZERO;

        // The period comes from FolhaUtils for the reference date, and its DATINI and DATFIM bound
        // the day loop.
        Map<String, Timestamp> periodo = FolhaUtils.getPeriodoApuraPonto(codEmp, codFunc, referencia, false);
        Timestamp dtInicio = periodo.get("DATINI");
        Timestamp dtFim = periodo.get("DATFIM");
        // The loop runs from DATINI and stops before reaching DATFIM, so DATFIM itself is not
        // counted. Each pass repeats the schedule lookups for a single day.
        while (dtInicio.compareTo(dtFim) < 0) {

            // The schedule is looked up again for each day, so a history change inside the period
            // takes effect from its date.
            BigDecimal codCargaHor = getCodCargaHor(jdbc, codEmp, codFunc, dtInicio);
            JsonObject cgh = CargaHorariaUtils.getDetailCargaHor(jdbc, codCargaHor);

            int diaSem = 0;
            // Days whose schedule is missing are skipped entirely: they add neither hours nor a
            // counted day.
            if (cgh != null) {
                // Rotation schedules use the rotation position, which is 0 on rest days, as the
                // DIASEM to look up. Other schedules use the calendar weekday.
                if ("S".equals(JsonUtils.getString(cgh, "ESCALONAR"))) {
                    diaSem = getDiaEscala(jdbc, codEmp, codFunc, dtInicio, cgh);
                } else {
                    diaSem = TimeUtils.dayOfWeek(dtInicio);
                }

                // getHorario builds QTDTURNO shift columns, so its TOTALCARGA covers every turno
                // of that day.
                JsonObject hor = CargaHorariaUtils.getHorario(jdbc, codCargaHor, diaSem, JsonUtils.getInt(cgh, "QTDTURNO"));
                BigDecimal totalDia = BigDecimal.ZERO;
                if (hor != null) {
                    if (hor.has("TOTALCARGA") && JsonUtils.getString(hor, "TOTALCARGA") != null && !"".equals(JsonUtils.getString(hor, "TOTALCARGA"))) {
                        String carga = JsonUtils.getString(hor, "TOTALCARGA");
                        // "HH:MM" becomes decimal hours, so 08:30 adds 8.5.
                        String[] partes = carga.split(":");
                        totalDia = new BigDecimal(partes[0]);
                        if (partes.length > 1) {
                            totalDia = totalDia.add(new BigDecimal(partes[1]).divide(BigDecimal.valueOf(60), MathContext.DECIMAL64));
                        }
                    }
                    // A day counts once getHorario finds a row, even when its TOTALCARGA is blank
                    // and adds zero hours.
                    horas = horas.add(totalDia);
                    dias = dias.add(BigDecimal.ONE);
                }

            }
            dtInicio = TimeUtils.dataAddDay(dtInicio, 1);
        }

        JsonObject obj = FolhaUtils.getDadosFunc(codEmp, codFunc);

        BigDecimal salBase = BigDecimal.ZERO;
        if (obj != null && JsonUtils.getBigDecimal(obj, "SALBASE") != null) {
            salBase = JsonUtils.getBigDecimal(obj, "SALBASE");
        }

        // valorHora is the base salary divided by the period's hours, rounded to 2 decimals with
        // HALF_UP. Example: 2200 over 220 hours gives 10.00. Zero hours leave it at zero rather
        // than dividing by zero.
        BigDecimal valorHora = BigDecimal.ZERO;
        if (horas.compareTo(BigDecimal.ZERO) != 0) {
            valorHora = salBase.divide(horas, 2, RoundingMode.HALF_UP);
        }

        // A separate clone is needed here too, because the shared formatter is static.
        SimpleDateFormat sdf = (SimpleDateFormat) CargaHorariaUtils.sdf.clone();
        result.addProperty("referencia", sdf.format(referencia));
        // periodo.get("DATINI") is read again because dtInicio was advanced by the loop and now
        // holds the end of the range.
        result.addProperty("inicio", sdf.format(periodo.get("DATINI")));
        result.addProperty("fim", sdf.format(dtFim));
        result.addProperty("dias", dias);
        result.addProperty("horas", horas);
        result.addProperty("salBase", salBase);
        result.addProperty("valorHora", valorHora);

        return result;
    }

    /**
     * Verifica se existe lançamento no módulo de Ponto para a Carga Horária do Funcionário
     *
     * @return JsonObject contendo
     * {
     * error = true ou false,
     * title = "Aviso!"
     * message = mensagem que indica qual foi o módulo onde encontrou o lançamento
     * }
     */

    public static JsonObject getTemLancamento(JdbcWrapper jdbc, BigDecimal codCargaHor) throws Exception {
        JsonObject result = new JsonObject();

        ResultSet rs = null;
        // Five single-row counts, in a fixed order: pay-point entries, closed pay-point periods,
        // employee history, eSocial rows with status F, and eSocial rows with status P. The row's
        // position is what tells them apart below.
        String query = "SELECT COUNT(1) AS QTD FROM TFPRPO WHERE CODCARGAHOR=:CODCARGAHOR UNION ALL SELECT COUNT(1) AS QTD FROM TFPPONFECHAMENTO WHERE CODCARGAHOR=:CODCARGAHOR "
                +
                "UNION ALL SELECT COUNT(1) AS QTD FROM TFPFHO WHERE CODCARGAHOR=:CODCARGAHOR UNION ALL SELECT COUNT(1) AS QTD FROM TFPS1050 WHERE STATUS IN ('F') AND CODCARGAHOR=:CODCARGAHOR "
                +
                "UNION ALL SELECT COUNT(1) AS QTD FROM TFPS1050 WHERE STATUS IN ('P') AND CODCARGAHOR=:CODCARGAHOR";

        NativeSql sql = null;
        try {
            sql = new NativeSql(jdbc);

            sql.appendSql(query);
            sql.setNamedParameter("CODCARGAHOR", codCargaHor);

            rs = sql.executeQuery();

            int row = 0;
            boolean error = false;
            String message = "";

            // Stops at the first source with a positive count, so its message wins over those of
            // later sources. Sources 1 to 4 block the change (error true), while source 5 only
            // warns (error false).
            while (rs.next()) {
                row++;
                if (rs.getBigDecimal("QTD").compareTo(BigDecimal.ZERO) > 0) {
                    switch (row) {
                        case 1:
                            message = "Não é possível alterar/excluir, pois existe lançamento para esta Carga Horária no módulo de Ponto.";
                            break;
                        case 2:
                            message = "Não é possível alterar/excluir, pois existe lançamento para esta Carga Horária no módulo de Ponto.";
                            break;
                        case 3:
                            message = "Não é possível alterar/excluir, pois existe lançamento para esta Carga Horária no cadastro de algum funcionário, na Carga Horária Histórica.";
                            break;
                        case 4:
                            message = "Não é possível alterar/excluir, pois existe lançamento para esta Carga Horária no eSocial.";
                            break;
                        case 5:
                            message = "Há eventos pendentes de envio na Central do eSocial para essa Carga Horária.\r\n"
                                    + "Para as alterações ou exclusão serem consideradas é necessário executar uma nova geração.";
                            break;
                    }
                    error = row < 5;
                    break;
                }
            }

            // When every count is zero, message stays empty and error stays false, meaning the
            // schedule can be changed.
            result.addProperty("error", error);
            result.addProperty("title", "Aviso!");
            result.addProperty("message", message);
            result.addProperty("codCargaHor", codCargaHor);

        } catch (Exception e) {
            throw e;
        } finally {
            // Both resources are released through DBUtils.closeConnections here, not with the
            // inline cleanup used by the other methods.
            DBUtils.closeConnections(rs, sql);
        }

        return result;
    }

    /**
     * Reads the first entry and the last exit of one schedule day. It reports whether the entry is
     * later than the exit, and returns both values shifted outward by intervalo.
     */
    public static JsonObject interDate(JdbcWrapper jdbc, BigDecimal codCargaHor, int diaSem) throws Exception {

        JsonObject result = new JsonObject();
        String query = "";
        NativeSql sql = null;

        ResultSet rs = null;

        String entrada = null;
        String saida = null;
        BigDecimal primeiraEntrada = null;
        BigDecimal ultimaSaida = null;
        BigDecimal intervaloEntrada = null;
        BigDecimal intervaloSaida = null;
        // intervalo is the fixed amount subtracted from the first entry and added to the last
        // exit.
        BigDecimal intervalo = new BigDecimal(600);

        try {
            if (jdbc.isOracle()) {
                // On Oracle, ROWNUM is applied before ORDER BY, so the "last shift" exit is taken
                // from the row with the highest TURNO.
                query = "SELECT (SELECT ENTRADA FROM TFPHOR WHERE CODCARGAHOR = :CODCARGAHOR AND DIASEM = :DIASEM AND ROWNUM = 1) AS ENTRADA, SAIDA FROM TFPHOR WHERE CODCARGAHOR = :CODCARGAHOR AND DIASEM = :DIASEM AND TURNO = (SELECT MAX(TURNO) FROM TFPHOR WHERE CODCARGAHOR = :CODCARGAHOR AND DIASEM = :DIASEM) AND ROWNUM = 1 ORDER BY TURNO DESC";
            } else {
                // On other databases, TOP(1) without ORDER BY gives the entry of some row of the
                // day, while the exit comes from the highest TURNO. DISTINCT over TFPHOR reduces
                // the result to one row.
                query = "SELECT DISTINCT (SELECT TOP(1) ENTRADA FROM TFPHOR WHERE CODCARGAHOR = :CODCARGAHOR AND DIASEM = :DIASEM) AS ENTRADA, (SELECT TOP(1) SAIDA FROM TFPHOR WHERE CODCARGAHOR = :CODCARGAHOR AND DIASEM = :DIASEM ORDER BY TURNO DESC) AS SAIDA FROM TFPHOR";
            }

            sql = new NativeSql(jdbc);

            sql.appendSql(query);
            sql.setNamedParameter("CODCARGAHOR", codCargaHor);
            sql.setNamedParameter("DIASEM", diaSem);

            rs = sql.executeQuery();

            if (rs.next()) {
                entrada = rs.getString("ENTRADA");
                saida = rs.getString("SAIDA");
            }

            // A day with no shift rows returns null bounds and isInterDate false.
            if (entrada == null && saida == null) {
                result.addProperty("intervaloEntrada", intervaloEntrada);
                result.addProperty("intervaloSaida", intervaloSaida);
                result.addProperty("isInterDate", false);
            } else {
                primeiraEntrada = new BigDecimal(entrada);
                ultimaSaida = new BigDecimal(saida);

                // An exit stored as 2400 is treated as 0. Example: entry 800 with exit 2400
                // becomes 800 against 0, so isInterDate is true.
                if(ultimaSaida.compareTo(BigDecimal.valueOf(2400)) == 0) ultimaSaida = BigDecimal.ZERO;

                // Example: entry 2200 and exit 600 give intervaloEntrada 1600 and intervaloSaida
                // 1200. Since 2200 is greater than 600, isInterDate is true.
                intervaloEntrada = primeiraEntrada.subtract(intervalo);
                intervaloSaida = ultimaSaida.add(intervalo);

                result.addProperty("intervaloEntrada",  intervaloEntrada);
                result.addProperty("intervaloSaida", intervaloSaida);
                // BigDecimal.compareTo returns only -1, 0 or 1, so a result of 1 means the first
                // entry is strictly later than the last exit.
                if (primeiraEntrada.compareTo(ultimaSaida) == 1) {
                    result.addProperty("isInterDate", true);
                } else {
                    result.addProperty("isInterDate", false);
                }
            }
        } catch (Exception e) {
            throw e;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                    rs = null;
                }
            } catch (Exception e) {
                rs = null;
                e.printStackTrace();
            }
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
        return result;
    }
}

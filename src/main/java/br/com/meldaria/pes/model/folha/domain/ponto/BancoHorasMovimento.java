/*
 * Maps rows of the TFPBHM table to objects and holds the static queries and instance writes that
 * read and change them. The static finders run parameterised SQL through NativeSql, turn each row
 * into a BancoHorasMovimento through the full constructor, and return single objects, lists, sums
 * or a next sequence number. Instance methods write the object's own fields back: saveOrUpdate
 * checks that the five key fields are set, looks the row up by that key, then inserts or updates.
 * Every method builds its own NativeSql on the given JdbcWrapper and releases it in a finally
 * block, so no connection state is kept between calls.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * One TFPBHM row; REFERENCIA, CODEMP, CODFUNC, SEQUENCIA and AUTORIZADO together form the key that
 * every by-key query filters on, so changing any of them through a setter makes the object point
 * at a different row.
 */
public class BancoHorasMovimento {
    /**
     * HORAS and MINUTOS hold the same amount in two forms; only the setters keep them in step,
     * while the constructors and finders store whatever values they are given.
     */
    private Timestamp REFERENCIA;
    private BigDecimal CODEMP;
    private BigDecimal CODFUNC;
    private String AUTORIZADO;
    private BigDecimal SEQUENCIA;
    private BigDecimal HORAS;
    private BigDecimal MINUTOS;
    private BigDecimal CREDDEBBCH;
    private BigDecimal PERCACRESCBH;
    private BigDecimal CODEVENTO;

    public BancoHorasMovimento() {
    }

    public BancoHorasMovimento(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, String AUTORIZADO, BigDecimal SEQUENCIA, BigDecimal HORAS, BigDecimal MINUTOS, BigDecimal CREDDEBBCH, BigDecimal PERCACRESCBH, BigDecimal CODEVENTO) {
        this.REFERENCIA = REFERENCIA;
        this.CODEMP = CODEMP;
        this.CODFUNC = CODFUNC;
        this.AUTORIZADO = AUTORIZADO;
        this.SEQUENCIA = SEQUENCIA;
        this.HORAS = HORAS;
        this.MINUTOS = MINUTOS;
        this.CREDDEBBCH = CREDDEBBCH;
        this.PERCACRESCBH = PERCACRESCBH;
        this.CODEVENTO = CODEVENTO;
    }

    /**
     * Builds a key-only object with AUTORIZADO fixed to "N" and every value column null, which is
     * enough to pass validatePK for saveOrUpdate or deleteByPK.
     */
    public BancoHorasMovimento(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal SEQUENCIA) {
        this.REFERENCIA = REFERENCIA;
        this.CODEMP = CODEMP;
        this.CODFUNC = CODFUNC;
        this.AUTORIZADO = "N";
        this.SEQUENCIA = SEQUENCIA;
        this.HORAS = null;
        this.MINUTOS = null;
        this.CREDDEBBCH = null;
        this.PERCACRESCBH = null;
        this.CODEVENTO = null;
    }

    /**
     * Returns the next free SEQUENCIA below 900 for one employee and reference: with rows at
     * sequences 1, 2, 5 and 950, MAX over those below 900 is 5 and the result is 6; with no such
     * rows nullvalue yields 0 and the result is 1.
     */
    public static BigDecimal obterCodMax(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp dataReferencia) throws Exception {
        // Starts at 1 so the method still returns 1 if the query gives no row at all.
        BigDecimal result = BigDecimal.ONE;

        String query =
                "SELECT  nullvalue(MAX(SEQUENCIA), 0) AS ULTIMASEQ\r\n" +
                        "FROM TFPBHM\r\n" +
                        "WHERE CODEMP = :CODEMP\r\n" +
                        "  AND CODFUNC = :CODFUNC\r\n" +
                        "  AND REFERENCIA = :REFERENCIA\r\n" +
                        "  AND SEQUENCIA < 900";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("REFERENCIA", dataReferencia);
            // This is the only query in the class that goes through MacroTranslator for the
            // connection's dialect; it is also the only one that uses the nullvalue function, so
            // the translation must stay before executeQuery.
            MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
            rs = sql.executeQuery();
            if (rs.next()) {
                // The nullvalue wrapper means this column is never SQL NULL, so calling add on the
                // next line cannot meet a null.
                result = rs.getBigDecimal("ULTIMASEQ");
                result = result.add(BigDecimal.ONE);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // A failure while closing the ResultSet is printed and swallowed, so it never hides
            // the query's own exception or the return value; releaseResources still runs
            // afterwards.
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
                sql.releaseResources(sql);
                sql = null;
            }
        }

        return result;
    }

    /**
     * Sums the weighted minutes of rows with AUTORIZADO 'N' whose REFERENCIA lies between datIni
     * and datFim, both ends included because of BETWEEN; each row adds MINUTOS * CREDDEBBCH * (1 +
     * PERCACRESCBH / 100), e.g. 60 minutes with factor 1 and 50 percent gives 90, and 30 minutes
     * with factor -1 and 0 percent gives -30, for a total of 60.
     */
    public static BigDecimal saldoDia(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp datIni, Timestamp datFim) throws Exception {
        BigDecimal result = BigDecimal.ZERO;

        String query = "SELECT SUM(MINUTOS * CREDDEBBCH * (1 + (PERCACRESCBH / 100))) AS BHMSALDO FROM TFPBHM WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA BETWEEN :DATINI AND :DATFIM AND AUTORIZADO=:AUTORIZADO";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DATINI", datIni);
            sql.setNamedParameter("DATFIM", datFim);
            sql.setNamedParameter("AUTORIZADO", "N");
            rs = sql.executeQuery();
            if (rs.next()) {
                // SUM over no matching rows is SQL NULL, so the method then returns null rather
                // than the ZERO it started with; a row whose MINUTOS, CREDDEBBCH or PERCACRESCBH
                // is NULL makes its whole term NULL, and SUM leaves that row out.
                result = rs.getBigDecimal("BHMSALDO");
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
                sql.releaseResources(sql);
                sql = null;
            }
        }

        return result;
    }

    /**
     * Adds up the raw MINUTOS (no percentage applied) of rows with AUTORIZADO 'N' whose CREDDEBBCH
     * equals operacao and whose REFERENCIA lies in the inclusive range; only sequences below 900
     * and the three listed sequences 991, 995 and 998 count.
     */
    public static BigDecimal qtdHorasPeriodo(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal operacao, BigDecimal codFunc, Timestamp dtInicio, Timestamp dtFim) throws Exception {
        BigDecimal result = BigDecimal.ZERO;

        String query = "SELECT SUM(MINUTOS) AS MINUTOS FROM TFPBHM WHERE CODEMP =  :CODEMP AND CODFUNC = :CODFUNC AND REFERENCIA >= :DATINI AND REFERENCIA <= :DATFIM AND CREDDEBBCH = :CREDDEBBCH AND AUTORIZADO=:AUTORIZADO AND ((SEQUENCIA < 900) OR (SEQUENCIA in (991, 995, 998)))";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DATINI", dtInicio);
            sql.setNamedParameter("DATFIM", dtFim);
            sql.setNamedParameter("CREDDEBBCH", operacao);
            sql.setNamedParameter("AUTORIZADO", "N");
            rs = sql.executeQuery();
            if (rs.next()) {
                // Like saldoDia, this is null when no row matches, because SUM of an empty set is
                // NULL.
                result = rs.getBigDecimal("MINUTOS");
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
                sql.releaseResources(sql);
                sql = null;
            }
        }

        return result;
    }

    /**
     * Returns the row matching all five key values, or null when there is none; the key fields of
     * the result are copied from the arguments, and only HORAS, MINUTOS, CREDDEBBCH, PERCACRESCBH
     * and CODEVENTO are read from the row.
     */
    public static BancoHorasMovimento findByPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal SEQUENCIA, String AUTORIZADO) throws Exception {
        BancoHorasMovimento obj = null;
        String query = "SELECT * FROM TFPBHM WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA AND AUTORIZADO=:AUTORIZADO";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("AUTORIZADO", AUTORIZADO);
            rs = sql.executeQuery();
            if (rs.next()) {
                BigDecimal codEmp = rs.getBigDecimal("CODEMP");
                // A row whose CODEMP reads as null is treated as not found and leaves obj null.
                if (codEmp != null) {
                    BigDecimal HORAS = rs.getBigDecimal("HORAS");
                    BigDecimal MINUTOS = rs.getBigDecimal("MINUTOS");
                    BigDecimal CREDDEBBCH = rs.getBigDecimal("CREDDEBBCH");
                    BigDecimal PERCACRESCBH = rs.getBigDecimal("PERCACRESCBH");
                    BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
                    obj = new BancoHorasMovimento(CODEMP, CODFUNC, REFERENCIA, AUTORIZADO, SEQUENCIA, HORAS, MINUTOS, CREDDEBBCH, PERCACRESCBH, CODEVENTO);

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
                sql.releaseResources(sql);
                sql = null;
            }
        }

        return obj;
    }

    /**
     * Gives the same answer as findByPK(...) != null but selects only CODEMP instead of every
     * column.
     */
    public static boolean existsPK(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, BigDecimal SEQUENCIA, String AUTORIZADO) throws Exception {
        String query = "SELECT CODEMP FROM TFPBHM WHERE REFERENCIA=:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA AND AUTORIZADO=:AUTORIZADO";
        NativeSql sql = null;
        ResultSet rs = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("REFERENCIA", REFERENCIA);
            sql.setNamedParameter("SEQUENCIA", SEQUENCIA);
            sql.setNamedParameter("AUTORIZADO", AUTORIZADO);
            rs = sql.executeQuery();
            if (rs.next()) {
                BigDecimal codEmp = rs.getBigDecimal("CODEMP");
                if (codEmp != null) {
                    // Returning inside try still runs the finally block, so the ResultSet and
                    // NativeSql are released on this path too.
                    return true;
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
                sql.releaseResources(sql);
                sql = null;
            }
        }

        return false;
    }

    /**
     * where is appended as-is after "WHERE", and every entry of params is bound as a named
     * parameter, so each key must match a :name used in that text; params must not be null,
     * because size() is called on it.
     */
    public static List<BancoHorasMovimento> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        String query = "SELECT * FROM TFPBHM WHERE " + where;
        NativeSql sql = null;
        ResultSet rs = null;
        List<BancoHorasMovimento> list = null;
        BancoHorasMovimento obj;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            }
            rs = sql.executeQuery();
            // The list is created only after the query has run, so a caller gets either an
            // exception or a list, which is empty when no row matches.
            list = new ArrayList<BancoHorasMovimento>();
            while (rs.next()) {
                Timestamp REFERENCIA = rs.getTimestamp("REFERENCIA");
                BigDecimal CODEMP = rs.getBigDecimal("CODEMP");
                BigDecimal CODFUNC = rs.getBigDecimal("CODFUNC");
                String AUTORIZADO = rs.getString("AUTORIZADO");
                BigDecimal SEQUENCIA = rs.getBigDecimal("SEQUENCIA");
                BigDecimal HORAS = rs.getBigDecimal("HORAS");
                BigDecimal MINUTOS = rs.getBigDecimal("MINUTOS");
                BigDecimal CREDDEBBCH = rs.getBigDecimal("CREDDEBBCH");
                BigDecimal PERCACRESCBH = rs.getBigDecimal("PERCACRESCBH");
                BigDecimal CODEVENTO = rs.getBigDecimal("CODEVENTO");
                // Unlike findByPK, every field here, key fields included, comes from the row
                // itself.
                obj = new BancoHorasMovimento(CODEMP, CODFUNC, REFERENCIA, AUTORIZADO, SEQUENCIA, HORAS, MINUTOS, CREDDEBBCH, PERCACRESCBH, CODEVENTO);
                list.add(obj);
                obj = null;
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
                sql.releaseResources(sql);
                sql = null;
            }
        }

        return list;
    }

    /**
     * Chooses between insert and update by looking the row up with all five key fields, AUTORIZADO
     * included; changing AUTORIZADO on an object read from the table therefore inserts a second
     * row and leaves the first unchanged.
     */
    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
        try {
            System.out.println("saveOrUpdate");
            // Runs first so that a missing key field raises the registered PES_E00729 error before
            // any SQL is built.
            this.validatePK();
            System.out.println("[CODEMP: " + this.CODEMP + " | CODFUNC: " + this.CODFUNC + " | SEQUENCIA: " + this.SEQUENCIA + " | REFERENCIA: " + this.REFERENCIA + " | AUTORIZADO: " + this.AUTORIZADO + " ]");
            BancoHorasMovimento obj = findByPK(jdbc, this.CODEMP, this.CODFUNC, this.REFERENCIA, this.SEQUENCIA, this.AUTORIZADO);
            if (obj == null) {
                this.insert(jdbc);
            } else {
                this.updateByPK(jdbc);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Throws when any of the five key fields is null; the IllegalArgumentException, with the key
     * values in its message, is passed through SKError.registry under code PES_E00729 and the
     * result is cast back and thrown.
     */
    private void validatePK() {
        if (this.CODEMP == null || this.CODFUNC == null || this.REFERENCIA == null || this.SEQUENCIA == null || this.AUTORIZADO == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00729", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODEMP: " + this.CODEMP + " | CODFUNC: " + this.CODFUNC + " | SEQUENCIA: " + this.SEQUENCIA + " | REFERENCIA: " + this.REFERENCIA + " | AUTORIZADO: " + this.AUTORIZADO + " ]"));
        }
    }

    /**
     * Writes all ten fields as one new row; columns whose field is null, such as the value columns
     * of a key-only object, are bound as null.
     */
    private void insert(JdbcWrapper jdbc) throws Exception {
        String query = "INSERT INTO TFPBHM(REFERENCIA, CODEMP, CODFUNC, AUTORIZADO, SEQUENCIA, HORAS, MINUTOS, CREDDEBBCH, PERCACRESCBH, CODEVENTO)VALUES(:REFERENCIA, :CODEMP, :CODFUNC, :AUTORIZADO, :SEQUENCIA, :HORAS, :MINUTOS, :CREDDEBBCH, :PERCACRESCBH, :CODEVENTO)";
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("REFERENCIA", this.REFERENCIA);
            sql.setNamedParameter("CODEMP", this.CODEMP);
            sql.setNamedParameter("CODFUNC", this.CODFUNC);
            sql.setNamedParameter("AUTORIZADO", this.AUTORIZADO);
            sql.setNamedParameter("SEQUENCIA", this.SEQUENCIA);
            sql.setNamedParameter("HORAS", this.HORAS);
            sql.setNamedParameter("MINUTOS", this.MINUTOS);
            sql.setNamedParameter("CREDDEBBCH", this.CREDDEBBCH);
            sql.setNamedParameter("PERCACRESCBH", this.PERCACRESCBH);
            sql.setNamedParameter("CODEVENTO", this.CODEVENTO);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }

    }

    /**
     * The SET list also assigns the five key columns, but the WHERE clause binds the same named
     * parameters, so they receive the values already there and only the five value columns can
     * actually change.
     */
    private void updateByPK(JdbcWrapper jdbc) throws Exception {
        String query = "UPDATE TFPBHM SET REFERENCIA=:REFERENCIA, CODEMP=:CODEMP, CODFUNC=:CODFUNC, AUTORIZADO=:AUTORIZADO, SEQUENCIA=:SEQUENCIA, HORAS=:HORAS, MINUTOS=:MINUTOS, CREDDEBBCH=:CREDDEBBCH, PERCACRESCBH=:PERCACRESCBH, CODEVENTO=:CODEVENTO WHERE REFERENCIA =:REFERENCIA AND CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND SEQUENCIA=:SEQUENCIA AND AUTORIZADO=:AUTORIZADO";
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("REFERENCIA", this.REFERENCIA);
            sql.setNamedParameter("CODEMP", this.CODEMP);
            sql.setNamedParameter("CODFUNC", this.CODFUNC);
            sql.setNamedParameter("AUTORIZADO", this.AUTORIZADO);
            sql.setNamedParameter("SEQUENCIA", this.SEQUENCIA);
            sql.setNamedParameter("HORAS", this.HORAS);
            sql.setNamedParameter("MINUTOS", this.MINUTOS);
            sql.setNamedParameter("CREDDEBBCH", this.CREDDEBBCH);
            sql.setNamedParameter("PERCACRESCBH", this.PERCACRESCBH);
            sql.setNamedParameter("CODEVENTO", this.CODEVENTO);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }

    }

    /**
     * Removes the single row matching this object's five key fields; validatePK runs inside the
     * try, so the exception it throws still passes through the finally block, where sql is still
     * null and nothing needs releasing.
     */
    public void deleteByPK(JdbcWrapper jdbc) throws Exception {
        String query = "DELETE FROM TFPBHM WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA=:REFERENCIA AND SEQUENCIA=:SEQUENCIA AND AUTORIZADO=:AUTORIZADO";
        NativeSql sql = null;

        try {
            this.validatePK();
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", this.CODEMP);
            sql.setNamedParameter("CODFUNC", this.CODFUNC);
            sql.setNamedParameter("REFERENCIA", this.REFERENCIA);
            sql.setNamedParameter("AUTORIZADO", this.AUTORIZADO);
            sql.setNamedParameter("SEQUENCIA", this.SEQUENCIA);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Deletes every TFPBHM row that matches the where text, with params bound by name as in
     * findByCriteria.
     */
    public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        String query = "DELETE FROM TFPBHM WHERE " + where;
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            // Both a non-empty where and at least one parameter are required; otherwise PES_E00730
            // is raised before executeUpdate, so a call with no bound conditions never reaches the
            // table even though the query string has already been built.
            if (params.size() > 0 && (where != null) && (!"".equals(where))) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            } else {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00730", new IllegalArgumentException("Condições inválidas!"));
            }
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Deletes every row of one employee whose REFERENCIA falls between DATINI and DATFIM, both
     * ends included, whatever its AUTORIZADO value; rows with SEQUENCIA 999 are kept, while all
     * other sequences, including those above 900, are removed.
     */
    public static void excluirBHM(JdbcWrapper jdbc, BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp DATINI, Timestamp DATFIM) throws Exception {
        String query = "DELETE FROM TFPBHM WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND REFERENCIA BETWEEN :DATINI AND :DATFIM AND SEQUENCIA <> 999";
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);
            sql.setNamedParameter("DATINI", DATINI);
            sql.setNamedParameter("DATFIM", DATFIM);
            sql.executeUpdate();
        } catch (Exception e) {
            throw e;
        } finally {
            if (sql != null) {
                sql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * @return the REFERENCIA
     */
    public Timestamp getREFERENCIA() {
        return REFERENCIA;
    }

    /**
     * @param REFERENCIA the REFERENCIA to set
     */
    public void setREFERENCIA(Timestamp REFERENCIA) {
        this.REFERENCIA = REFERENCIA;
    }

    /**
     * @return the CODEMP
     */
    public BigDecimal getCODEMP() {
        return CODEMP;
    }

    /**
     * @param CODEMP the CODEMP to set
     */
    public void setCODEMP(BigDecimal CODEMP) {
        this.CODEMP = CODEMP;
    }

    /**
     * @return the CODFUNC
     */
    public BigDecimal getCODFUNC() {
        return CODFUNC;
    }

    /**
     * @param CODFUNC the CODFUNC to set
     */
    public void setCODFUNC(BigDecimal CODFUNC) {
        this.CODFUNC = CODFUNC;
    }

    /**
     * @return the AUTORIZADO
     */
    public String getAUTORIZADO() {
        return AUTORIZADO;
    }

    /**
     * @param AUTORIZADO the AUTORIZADO to set
     */
    public void setAUTORIZADO(String AUTORIZADO) {
        // AUTORIZADO is part of the key used by findByPK, existsPK, saveOrUpdate and deleteByPK,
        // so a new value here makes later by-key calls act on a different row.
        this.AUTORIZADO = AUTORIZADO;
    }

    /**
     * @return the SEQUENCIA
     */
    public BigDecimal getSEQUENCIA() {
        return SEQUENCIA;
    }

    /**
     * @param SEQUENCIA the SEQUENCIA to set
     */
    public void setSEQUENCIA(BigDecimal SEQUENCIA) {
        this.SEQUENCIA = SEQUENCIA;
    }

    /**
     * @return the HORAS
     */
    public BigDecimal getHORAS() {
        return HORAS;
    }

    /**
     * @param HORAS the HORAS to set
     */
    public void setHORAS(BigDecimal HORAS) {
        this.HORAS = HORAS;
        // MINUTOS is derived again from the new HORAS through FolhaTimeUtils, so when both setters
        // are called, the one called last decides both fields.
        this.MINUTOS = FolhaTimeUtils.toMinutos(this.HORAS);
    }

    /**
     * @return the MINUTOS
     */
    public BigDecimal getMINUTOS() {
        return MINUTOS;
    }

    /**
     * @param MINUTOS the MINUTOS to set
     */
    public void setMINUTOS(BigDecimal MINUTOS) {
        this.MINUTOS = MINUTOS;
        // The reverse of setHORAS: HORAS is recomputed from the new MINUTOS, so a value set
        // earlier through setHORAS is replaced here.
        this.HORAS = FolhaTimeUtils.toHoras(this.MINUTOS);
    }

    /**
     * @return the CREDDEBBCH
     */
    public BigDecimal getCREDDEBBCH() {
        return CREDDEBBCH;
    }

    /**
     * @param CREDDEBBCH the CREDDEBBCH to set
     */
    public void setCREDDEBBCH(BigDecimal CREDDEBBCH) {
        // CREDDEBBCH is used as a multiplier in saldoDia and as an exact-match filter in
        // qtdHorasPeriodo, so the values stored here decide which rows those methods count and
        // with what sign.
        this.CREDDEBBCH = CREDDEBBCH;
    }

    /**
     * @return the PERCACRESCBH
     */
    public BigDecimal getPERCACRESCBH() {
        return PERCACRESCBH;
    }

    /**
     * @param PERCACRESCBH the PERCACRESCBH to set
     */
    public void setPERCACRESCBH(BigDecimal PERCACRESCBH) {
        // PERCACRESCBH is read by saldoDia as a percentage (divided by 100); a null value there
        // leaves the row out of that sum.
        this.PERCACRESCBH = PERCACRESCBH;
    }

    /**
     * @return the CODEVENTO
     */
    public BigDecimal getCODEVENTO() {
        return CODEVENTO;
    }

    /**
     * @param CODEVENTO the CODEVENTO to set
     */
    public void setCODEVENTO(BigDecimal CODEVENTO) {
        this.CODEVENTO = CODEVENTO;
    }
}

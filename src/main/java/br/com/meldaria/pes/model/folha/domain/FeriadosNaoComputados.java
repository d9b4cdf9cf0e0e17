/*
 * Maps rows of table TFPFNCF, keyed by CODREGCALC plus DTDESCONSIDERA, to objects and back, and
 * converts them to and from Gson JSON. The static finders and the instance write methods each open
 * a NativeSql on the caller's JdbcWrapper, bind named parameters, run one statement and release
 * the NativeSql in a finally block. saveOrUpdate ties them together: it checks the key, looks the
 * row up with findByPK and then calls insert or updateByPK. fromJson takes the audit fields from
 * the clock and the logged-in user rather than from the JSON, and toJson renders dates as
 * dd/MM/yyyy.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Instances are mutable, and the write methods bind straight from the fields, so the key fields
 * must be set before any write; only saveOrUpdate calls validatePK, while insert, updateByPK and
 * deleteByPK use whatever the fields hold.
 */
public class FeriadosNaoComputados {

    // TFPFNCF.DTINATIVACAO
    private Timestamp DTINATIVACAO;
    // TFPFNCF.CODREGCALC
    private BigDecimal CODREGCALC;
    // TFPFNCF.DTDESCONSIDERA
    private Timestamp DTDESCONSIDERA;
    // TFPFNCF.OBSERVACAO
    private String OBSERVACAO;
    // TFPFNCF.RECORRENTE
    private String RECORRENTE;
    // TFPFNCF.DTALTER
    private Timestamp DTALTER;
    // TFPFNCF.CODUSU
    private BigDecimal CODUSU;

    /**
     * Leaves every field null; fromJson starts from this and fills the fields through the setters.
     */
    public FeriadosNaoComputados() {
    }

    /**
     * Used by the finders to build one object per result row, with each argument stored as given.
     */
    public FeriadosNaoComputados(Timestamp DTINATIVACAO, BigDecimal CODREGCALC, Timestamp DTDESCONSIDERA, String OBSERVACAO, String RECORRENTE, Timestamp DTALTER, BigDecimal CODUSU) {
        this.DTINATIVACAO = DTINATIVACAO;
        this.CODREGCALC = CODREGCALC;
        this.DTDESCONSIDERA = DTDESCONSIDERA;
        this.OBSERVACAO = OBSERVACAO;
        this.RECORRENTE = RECORRENTE;
        this.DTALTER = DTALTER;
        this.CODUSU = CODUSU;
    }

    /**
     * Key-only instance with every other column null, which is enough for deleteByPK; calling
     * insert or updateByPK on it would write nulls to the non-key columns.
     */
    public FeriadosNaoComputados(BigDecimal CODREGCALC, Timestamp DTDESCONSIDERA) {
        this.DTINATIVACAO = null;
        this.CODREGCALC = CODREGCALC;
        this.DTDESCONSIDERA = DTDESCONSIDERA;
        this.OBSERVACAO = null;
        this.RECORRENTE = null;
        this.DTALTER = null;
        this.CODUSU = null;
    }

    /**
     * Returns null when no row matches. On a match only the first row is read, and the two key
     * fields are taken from the arguments rather than from the row.
     */
    public static FeriadosNaoComputados findByPK(JdbcWrapper jdbc, BigDecimal CODREGCALC, Timestamp DTDESCONSIDERA) throws Exception {
        FeriadosNaoComputados obj = null;
        NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT * FROM TFPFNCF WHERE CODREGCALC=:CODREGCALC AND DTDESCONSIDERA=:DTDESCONSIDERA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODREGCALC", CODREGCALC);
            sql.setNamedParameter("DTDESCONSIDERA", DTDESCONSIDERA);
            rs = sql.executeQuery();
            if (rs.next()) {
                Timestamp DTINATIVACAO = rs.getTimestamp("DTINATIVACAO");
                String OBSERVACAO = rs.getString("OBSERVACAO");
                String RECORRENTE = rs.getString("RECORRENTE");
                Timestamp DTALTER = rs.getTimestamp("DTALTER");
                BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
                obj = new FeriadosNaoComputados(DTINATIVACAO, CODREGCALC, DTDESCONSIDERA, OBSERVACAO, RECORRENTE, DTALTER, CODUSU);
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // Errors on close are printed and swallowed, so the NativeSql below is still released
            // and the query's own result or exception is what reaches the caller.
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
        return obj;
    }

    /**
     * Ignores this object's fields and checks only the arguments; the result is true exactly when
     * the query yields at least one row. The return inside try still runs the finally block, so
     * both resources are released before the value reaches the caller.
     */
    public boolean existsByPK(JdbcWrapper jdbc, BigDecimal CODREGCALC, Timestamp DTDESCONSIDERA) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        String query = "SELECT * FROM TFPFNCF WHERE CODREGCALC=:CODREGCALC AND DTDESCONSIDERA=:DTDESCONSIDERA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODREGCALC", CODREGCALC);
            sql.setNamedParameter("DTDESCONSIDERA", DTDESCONSIDERA);
            rs = sql.executeQuery();
            return rs.next();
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

    /**
     * The where text is appended verbatim after WHERE, so its named markers must match the keys of
     * params, and each map entry is bound by name. params must be non-null; an empty map binds
     * nothing.
     */
    public static List<FeriadosNaoComputados> findByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        NativeSql sql = null;
        ResultSet rs = null;
        List<FeriadosNaoComputados> list = null;
        String query = "SELECT * FROM TFPFNCF WHERE " + where;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            }
            // The list is created before the query runs, so a query that matches no rows returns
            // an empty list rather than null; rows are added in the order the result set delivers
            // them.
            list = new ArrayList<FeriadosNaoComputados>();
            rs = sql.executeQuery();
            while (rs.next()) {
                Timestamp DTINATIVACAO = rs.getTimestamp("DTINATIVACAO");
                BigDecimal CODREGCALC = rs.getBigDecimal("CODREGCALC");
                Timestamp DTDESCONSIDERA = rs.getTimestamp("DTDESCONSIDERA");
                String OBSERVACAO = rs.getString("OBSERVACAO");
                String RECORRENTE = rs.getString("RECORRENTE");
                Timestamp DTALTER = rs.getTimestamp("DTALTER");
                BigDecimal CODUSU = rs.getBigDecimal("CODUSU");
                FeriadosNaoComputados obj = new FeriadosNaoComputados(DTINATIVACAO, CODREGCALC, DTDESCONSIDERA, OBSERVACAO, RECORRENTE, DTALTER, CODUSU);
                list.add(obj);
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
        return list;
    }

    /**
     * Runs two statements, a lookup and then an insert or an update. A null key part fails in
     * validatePK before any database call is made.
     */
    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {
        try {
            validatePK();
            FeriadosNaoComputados obj = findByPK(jdbc, CODREGCALC, DTDESCONSIDERA);
            if (obj == null) {
                insert(jdbc);
            } else {
                updateByPK(jdbc);
            }
        } catch (Exception e) {
            throw e;
        }
    }

    /**
     * Both key parts must be non-null. The message shows both values; for example, CODREGCALC 7
     * with a null DTDESCONSIDERA gives [CODREGCALC: 7 | DTDESCONSIDERA: null]. The exception is
     * registered through SKError under PES_E01652 before it is thrown.
     */
    public void validatePK() throws Exception {
        if (CODREGCALC == null || DTDESCONSIDERA == null) {
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01652", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODREGCALC: " + CODREGCALC + " | " + "DTDESCONSIDERA" + ": " + DTDESCONSIDERA + "]"));
        }
    }

    /**
     * Writes all seven fields as they stand, nulls included, without calling validatePK.
     */
    public void insert(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        String query = "INSERT INTO TFPFNCF (DTINATIVACAO,CODREGCALC,DTDESCONSIDERA,OBSERVACAO,RECORRENTE,DTALTER,CODUSU)VALUES (:DTINATIVACAO,:CODREGCALC,:DTDESCONSIDERA,:OBSERVACAO,:RECORRENTE,:DTALTER,:CODUSU)";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("DTINATIVACAO", DTINATIVACAO);
            sql.setNamedParameter("CODREGCALC", CODREGCALC);
            sql.setNamedParameter("DTDESCONSIDERA", DTDESCONSIDERA);
            sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
            sql.setNamedParameter("RECORRENTE", RECORRENTE);
            sql.setNamedParameter("DTALTER", DTALTER);
            sql.setNamedParameter("CODUSU", CODUSU);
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
     * SET and WHERE bind the same named parameters, so the key columns are rewritten with their
     * current values; this method cannot move a row to a new key, and a row is found only if one
     * with this key already exists.
     */
    public void updateByPK(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        String query = "UPDATE TFPFNCF SET DTINATIVACAO=:DTINATIVACAO, CODREGCALC=:CODREGCALC, DTDESCONSIDERA=:DTDESCONSIDERA, OBSERVACAO=:OBSERVACAO, RECORRENTE=:RECORRENTE, DTALTER=:DTALTER, CODUSU=:CODUSU WHERE CODREGCALC=:CODREGCALC AND DTDESCONSIDERA=:DTDESCONSIDERA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("DTINATIVACAO", DTINATIVACAO);
            sql.setNamedParameter("CODREGCALC", CODREGCALC);
            sql.setNamedParameter("DTDESCONSIDERA", DTDESCONSIDERA);
            sql.setNamedParameter("OBSERVACAO", OBSERVACAO);
            sql.setNamedParameter("RECORRENTE", RECORRENTE);
            sql.setNamedParameter("DTALTER", DTALTER);
            sql.setNamedParameter("CODUSU", CODUSU);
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
     * Deletes the rows whose two key columns match this object's key fields; the other fields play
     * no part.
     */
    public void deleteByPK(JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        String query = "DELETE FROM TFPFNCF WHERE CODREGCALC=:CODREGCALC AND DTDESCONSIDERA=:DTDESCONSIDERA";
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            sql.setNamedParameter("CODREGCALC", CODREGCALC);
            sql.setNamedParameter("DTDESCONSIDERA", DTDESCONSIDERA);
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
     * Refuses to run when params is empty and throws the PES_E01653 error before executeUpdate, so
     * a where clause with no bound values never reaches the database through this method.
     */
    public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {
        NativeSql sql = null;
        String query = "DELETE FROM TFPFNCF WHERE " + where;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql(query);
            if (params.size() > 0) {
                for (String param : params.keySet()) {
                    sql.setNamedParameter(param, params.get(param));
                }
            } else {
                throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01653", new IllegalArgumentException("Condições Inválidas!"));
            }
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
     * Reads CODREGCALC, DTDESCONSIDERA, OBSERVACAO, RECORRENTE and DTINATIVACAO from the JSON
     * through JsonUtils.
     */
    public static FeriadosNaoComputados fromJson(JsonObject json) throws Exception {
        FeriadosNaoComputados feriado = new FeriadosNaoComputados();
        feriado.setCODREGCALC(JsonUtils.getBigDecimal(json, "CODREGCALC"));
        feriado.setDTDESCONSIDERA(JsonUtils.getTimestamp(json, "DTDESCONSIDERA"));
        feriado.setOBSERVACAO(JsonUtils.getString(json, "OBSERVACAO"));
        feriado.setRECORRENTE(JsonUtils.getString(json, "RECORRENTE"));
        // DTALTER is stamped with the current time and CODUSU with the current user's ID, whatever
        // the JSON holds, so a current authentication context must exist when this runs.
        feriado.setDTALTER(TimeUtils.getNow());
        feriado.setCODUSU(AuthenticationInfo.getCurrent().getUserID());
        feriado.setDTINATIVACAO(JsonUtils.getTimestamp(json, "DTINATIVACAO"));
        return feriado;
    }

    /**
     * DTDESCONSIDERA and DTALTER are formatted without a null check, so both must be set, while a
     * null DTINATIVACAO becomes an empty string. The pattern keeps only day, month and year and
     * drops the time of day. A new SimpleDateFormat is built on each call, because that class is
     * not thread-safe.
     */
    public JsonObject toJson() throws Exception {
        JsonObject json = new JsonObject();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
        // Gson's addProperty stores numbers as JSON numbers and turns a null value into JSON null,
        // so a missing CODREGCALC, CODUSU or text field still appears as a key.
        json.addProperty("CODREGCALC", CODREGCALC);
        json.addProperty("DTDESCONSIDERA", sdf.format(DTDESCONSIDERA));
        json.addProperty("OBSERVACAO", OBSERVACAO);
        json.addProperty("RECORRENTE", RECORRENTE);
        json.addProperty("DTALTER", sdf.format(DTALTER));
        json.addProperty("CODUSU", CODUSU);
        json.addProperty("DTINATIVACAO", DTINATIVACAO != null ? sdf.format(DTINATIVACAO) : "");
        return json;
    }

    /**
     * Uses only its argument, not this object. A null list yields an empty array, and the element
     * order of the list is kept.
     */
    public JsonArray toJsonArray(List<FeriadosNaoComputados> feriados) throws Exception {
        JsonArray lista = new JsonArray();
        if (feriados != null) {
            for (FeriadosNaoComputados item : feriados) {
                JsonObject obj = item.toJson();
                lista.add(obj);
            }
        }
        return lista;
    }

    /**
     * Plain accessors. The setters store the argument as given, with no null or range check, so
     * validation happens only in validatePK.
     */
    public Timestamp getDTINATIVACAO() {
        return DTINATIVACAO;
    }

    public BigDecimal getCODREGCALC() {
        return CODREGCALC;
    }

    public Timestamp getDTDESCONSIDERA() {
        return DTDESCONSIDERA;
    }

    public String getOBSERVACAO() {
        return OBSERVACAO;
    }

    public String getRECORRENTE() {
        return RECORRENTE;
    }

    public Timestamp getDTALTER() {
        return DTALTER;
    }

    public BigDecimal getCODUSU() {
        return CODUSU;
    }

    public void setDTINATIVACAO(Timestamp dTINATIVACAO) {
        this.DTINATIVACAO = dTINATIVACAO;
    }

    public void setCODREGCALC(BigDecimal cODREGCALC) {
        this.CODREGCALC = cODREGCALC;
    }

    public void setDTDESCONSIDERA(Timestamp dTDESCONSIDERA) {
        this.DTDESCONSIDERA = dTDESCONSIDERA;
    }

    public void setOBSERVACAO(String oBSERVACAO) {
        this.OBSERVACAO = oBSERVACAO;
    }

    public void setRECORRENTE(String rECORRENTE) {
        this.RECORRENTE = rECORRENTE;
    }

    public void setDTALTER(Timestamp dTALTER) {
        this.DTALTER = dTALTER;
    }

    public void setCODUSU(BigDecimal cODUSU) {
        this.CODUSU = cODUSU;
    }
}

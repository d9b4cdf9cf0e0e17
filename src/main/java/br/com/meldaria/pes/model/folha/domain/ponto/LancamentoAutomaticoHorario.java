/*
 * Reads and writes rows of table TFPPONLAUT, each keyed by company code, employee code and
 * sequence, and holding a comma-separated list of workload codes (CARGAS), a start timestamp
 * (DTINI) and an active flag (ATIVO). Every database method opens its own JapeSession and JDBC
 * session, runs a single native SQL statement with named parameters, and releases everything in
 * its finally block, so no connection state carries over between calls. CARGAS is parsed into a
 * JSON array of objects with a CODCARGAHOR property on read and joined back into a comma string on
 * write. saveOrUpdate queries the full key first to choose UPDATE or INSERT, and findAtivoByPk
 * chains findSequenciaAtiva into findByPk.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;

public class LancamentoAutomaticoHorario {

    BigDecimal codEmp;
    BigDecimal codFunc;
    BigDecimal sequencia;
    /**
     * JSON array of objects, each holding one CODCARGAHOR, built by cargaToArray; it is null when
     * the stored column was null or blank.
     */
    JsonArray cargas;
    Timestamp datInicio;
    /**
     * Compared against the literal 'S' by the queries that look for active rows.
     */
    String ativo;

    public LancamentoAutomaticoHorario(BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia, JsonArray cargas, Timestamp datInicio, String ativo) {
        this.codEmp = codEmp;
        this.codFunc = codFunc;
        this.sequencia = sequencia;
        this.cargas = cargas;
        this.datInicio = datInicio;
        this.ativo = ativo;
    }

    /**
     * Returns null when no row matches the three key values; only the first row of the result is
     * read.
     */
    public static LancamentoAutomaticoHorario findByPk(BigDecimal codEmp, BigDecimal codFunc, BigDecimal sequencia) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        LancamentoAutomaticoHorario lancamento = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);

            // All columns are selected, but only CARGAS, DTINI and ATIVO are read; the key fields
            // of the result come from the method arguments.
            sql.appendSql("SELECT * FROM TFPPONLAUT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            res = sql.executeQuery();

            if (res.next()) {
                JsonArray cargas = cargaToArray(res.getString("CARGAS"));

                lancamento = new LancamentoAutomaticoHorario(codEmp, codFunc, sequencia, cargas, res.getTimestamp("DTINI"), res.getString("ATIVO"));
            }
        } catch (Exception e) {
            e.printStackTrace();
            // The stack trace is printed and the same exception is rethrown, so callers still see
            // the failure.
            throw e;
        } finally {
            // Runs on both success and failure, closing the Jape session, the JDBC session, the
            // statement and the result set.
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
        return lancamento;
    }


    /**
     * MAX over no rows still returns one row with a null value, which the check after the finally
     * block turns into zero. Example: sequences 1, 2 and 5 give 5; an employee with no rows gives
     * 0.
     */
    public static BigDecimal getMaxSequencia(BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
        BigDecimal sequencia = BigDecimal.ZERO;
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT MAX(SEQUENCIA) AS SEQUENCIA FROM TFPPONLAUT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);

            res = sql.executeQuery();

            if (res.next()) {
                sequencia = res.getBigDecimal("SEQUENCIA");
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

        if (sequencia == null)
            sequencia = BigDecimal.ZERO;
        return sequencia;
    }

    public static LancamentoAutomaticoHorario findAtivoByPk(BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
        // Looks up the active sequence and then reads the full row in a separate session.
        return findByPk(CODEMP, CODFUNC, findSequenciaAtiva(CODEMP, CODFUNC));
    }

    /**
     * Returns null when the employee has no row flagged 'S'; when several are flagged, only the
     * first row the database returns is used.
     */
    private static BigDecimal findSequenciaAtiva(BigDecimal CODEMP, BigDecimal CODFUNC) throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        BigDecimal sequencia = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT SEQUENCIA FROM TFPPONLAUT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATIVO = 'S'");
            sql.setNamedParameter("CODEMP", CODEMP);
            sql.setNamedParameter("CODFUNC", CODFUNC);

            res = sql.executeQuery();

            if (res.next())
                sequencia = res.getBigDecimal("SEQUENCIA");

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
        return sequencia;
    }

    /**
     * Example: "3,7" becomes [{"CODCARGAHOR":"3"},{"CODCARGAHOR":"7"}]. Parts are stored as
     * strings and not trimmed, so "3, 7" keeps the leading space in " 7"; String.split also drops
     * trailing empty parts, so "3,7," gives two elements.
     */
    private static JsonArray cargaToArray(String cargasString) {
        if (cargasString == null) return null;
        // A blank column yields null rather than an empty array, matching the null case above.
        if (cargasString.trim().length() == 0) return null;

        String[] cargasArray = cargasString.split(",");
        JsonArray cargas = new JsonArray();
        for (int i = 0; i < cargasArray.length; i++) {
            JsonObject carga = new JsonObject();
            carga.addProperty("CODCARGAHOR", cargasArray[i]);
            cargas.add(carga);
        }
        return cargas;
    }

    /**
     * Joins each element's CODCARGAHOR, read as a BigDecimal through JsonUtils, with commas.
     * Example: [{"CODCARGAHOR":"3"},{"CODCARGAHOR":"7"}] becomes "3,7"; an empty array becomes "".
     * An element that is not a JSON object makes getAsJsonObject throw.
     */
    private static String cargaToString(JsonArray cargasArray) {
        StringBuilder builder = new StringBuilder();

        boolean first = true;
        Iterator<JsonElement> ite = cargasArray.iterator();
        while (ite.hasNext()) {
            JsonObject carga = ite.next().getAsJsonObject();
            BigDecimal CODCARGAHOR = JsonUtils.getBigDecimal(carga, "CODCARGAHOR");
            // The first flag keeps a comma out of the front of the string.
            if (!first) builder.append(",");
            builder.append(CODCARGAHOR.toString());
            first = false;
        }

        return builder.toString();
    }

    /**
     * The key is validated before any query runs. The existence check and the following write each
     * open their own session, so they are two separate database round trips.
     */
    public void saveOrUpdate() throws Exception {
        try {
            validatePK();

            LancamentoAutomaticoHorario lancamento = findByPk(codEmp, codFunc, sequencia);

            if (lancamento != null) {
                updateByPK();
            } else {
                insert();
            }
        } catch (Exception e) {
            // Rethrows unchanged; the nested methods have already printed the stack trace.
            throw e;
        }
    }

    /**
     * Overwrites all three non-key columns with the current field values, so a null datInicio or
     * ativo is written as null.
     */
    private void updateByPK() throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPPONLAUT SET CARGAS = :CARGAS, DTINI = :DTINI, ATIVO = :ATIVO WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            // CARGAS is written through cargaToString, so a null cargas is passed as an empty
            // array. An empty array stores an empty string.
            sql.setNamedParameter("CARGAS", cargaToString(cargas == null ? new JsonArray() : cargas));
            sql.setNamedParameter("DTINI", datInicio);
            sql.setNamedParameter("ATIVO", ativo);

            sql.executeUpdate();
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
        }
    }

    /**
     * Writes all six columns from the fields; the key used is whatever sequencia this instance
     * holds.
     */
    private void insert() throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);

            sql.appendSql("INSERT INTO TFPPONLAUT (CODEMP, CODFUNC, SEQUENCIA, CARGAS, DTINI, ATIVO) VALUES (:CODEMP, :CODFUNC, :SEQUENCIA, :CARGAS, :DTINI, :ATIVO)");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);
            // Unlike the update, cargas is passed straight to cargaToString here.
            sql.setNamedParameter("CARGAS", cargaToString(cargas));
            sql.setNamedParameter("DTINI", datInicio);
            sql.setNamedParameter("ATIVO", ativo);

            sql.executeUpdate();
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
        }
    }

    /**
     * The WHERE clause uses the full three-part key, so this removes only this instance's row.
     */
    public void delete() throws Exception {
        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;

        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);

            sql.appendSql("DELETE FROM TFPPONLAUT WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND SEQUENCIA = :SEQUENCIA");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQUENCIA", sequencia);

            sql.executeUpdate();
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
        }
    }

    /**
     * Reads every row flagged 'S' across all companies and employees. An empty result gives a
     * zero-length array.
     */
    public static LancamentoAutomaticoHorario[] getLancamentosAtivos() throws Exception {
        ArrayList<LancamentoAutomaticoHorario> lancamentos = new ArrayList<>();

        SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);

            sql.appendSql("SELECT * FROM TFPPONLAUT WHERE ATIVO = 'S'");

            res = sql.executeQuery();

            while (res.next()) {
                BigDecimal codEmp = res.getBigDecimal("CODEMP");
                BigDecimal codFunc = res.getBigDecimal("CODFUNC");
                BigDecimal sequencia = res.getBigDecimal("SEQUENCIA");
                JsonArray cargas = cargaToArray(res.getString("CARGAS"));
                Timestamp datInicio = res.getTimestamp("DTINI");

                // The active flag is set to the literal "S" because the WHERE clause already
                // ensures it.
                LancamentoAutomaticoHorario lancamento = new LancamentoAutomaticoHorario(codEmp, codFunc, sequencia, cargas, datInicio, "S");

                lancamentos.add(lancamento);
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

        // A correctly sized array is passed to toArray, so the list's elements are copied into
        // that same array.
        LancamentoAutomaticoHorario[] lancamentosArray = new LancamentoAutomaticoHorario[lancamentos.size()];
        lancamentosArray = lancamentos.toArray(lancamentosArray);
        return lancamentosArray;
    }

    /**
     * Checks only codEmp and codFunc. The exception is passed through SKError.registry with code
     * PES_E01277, and the returned value is cast back and thrown.
     */
    private void validatePK() {
        if (codEmp == null || codFunc == null)
            throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01277", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da " + "PK não pode ser nulo. [CODEMP: " + codEmp + " | COIDFUNC: " + codFunc + " ]"));
    }

    public BigDecimal getCodEmp() {
        return codEmp;
    }

    public BigDecimal getCodFunc() {
        return codFunc;
    }

    /**
     * Returns the field itself, so changes the caller makes to the array change what a later
     * saveOrUpdate writes.
     */
    public JsonArray getCargasArray() {
        return cargas;
    }

    /**
     * Changes only the field; the database is not touched until saveOrUpdate is called.
     */
    public void setAtivo(String ativo) {
        this.ativo = ativo;
    }
}

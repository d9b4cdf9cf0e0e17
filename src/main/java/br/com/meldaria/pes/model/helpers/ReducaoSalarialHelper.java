/*
 * Records, updates and cancels rows of TFPFCPU, a per-employee history of salary and weekly-hours
 * reductions or contract suspensions. Each method builds its own NativeSql on the caller's
 * JdbcWrapper. Insertion takes a comma-separated list of employee codes and writes one row per
 * code, with consecutive NUFCPU numbers and a generated eSocial note. The update methods target
 * one employee by company, employee, start date and sequence, where a null sequence matches every
 * SEQCPU. Cancellation sets STATUS to 'C', and both cancellation and the status update skip rows
 * already in 'H' or 'C'.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

public class ReducaoSalarialHelper {
    /**
     * One NativeSql with reusable statements first reads MAX(NUFCPU) and then runs the insert once
     * per employee. New numbers start one above the current maximum, so with MAX 41 and
     * funcionarios "12,15" the rows get NUFCPU 42 and 43. Codes are bound exactly as split, so
     * spaces around commas are kept. Exceptions are rethrown unchanged.
     */
    public void inserirTFPFCPU(BigDecimal codEmp, String funcionarios, Timestamp dtInicio, Timestamp dtFim, BigDecimal sequencia, BigDecimal salBase, BigDecimal salBaseRed, BigDecimal horasSem, BigDecimal horasSemRed, BigDecimal vlrCpu, String ajudaComp, String suspContrato, BigDecimal codUsu, BigDecimal codUsuFinalizacao, Timestamp dtFinalizacao, String status, int diffDias, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;
        ResultSet res = null;
        try {
            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);

            // The number is computed once per call, before any row is inserted, and is then
            // advanced locally for each employee.
            sql.appendSql("SELECT MAX(NUFCPU) AS MAXIMO FROM TFPFCPU");
            res = sql.executeQuery();

            int nufcpu = 0;
            // On an empty table MAX returns NULL, which getInt reads as 0, so numbering starts at
            // 1.
            if (res.next())
                nufcpu = res.getInt("MAXIMO") + 1;

            // Clears the SELECT text so the INSERT built below is not appended to it.
            sql.resetSqlBuf();

            String observacaoMP = "Observação eSocial: ";
            // Any value other than "S" gives a reduction note that uses vlrCpu as the percentage,
            // and "S" gives a suspension note. Both include the day count from
            // TimeUtils.getDifference and both dates formatted by TimeUtils.formataDDMMYYYY.
            if (!("S".equals(suspContrato))) {
                observacaoMP += "Redução salarial e de jornada de trabalho em " + vlrCpu + " % e prazo de duração de " + TimeUtils.getDifference(dtInicio, dtFim) + " dia(s) (" + TimeUtils.formataDDMMYYYY(dtInicio) + " - " + TimeUtils.formataDDMMYYYY(dtFim) + "), conforme previsto na Medida Provisória nº 1.045/2021.";
            } else {
                observacaoMP += "Suspensão do contrato de trabalho e prazo de duração de " + TimeUtils.getDifference(dtInicio, dtFim) + " dia(s) (" + TimeUtils.formataDDMMYYYY(dtInicio) + " - " + TimeUtils.formataDDMMYYYY(dtFim) + "), conforme previsto na Medida Provisória nº 1.045/2021";
            }

            sql.appendSql("INSERT INTO TFPFCPU (NUFCPU, CODEMP, CODFUNC, DTINICIO, DTFIM, SEQCPU, SALBASE, SALBASERED, HORASSEM, HORASSEMRED,\n");
            // PERREDCPU is left out of the column list for suspensions. This conditional, the
            // matching placeholder on the VALUES line and the conditional binding in the loop must
            // change together, or the column and value counts stop matching.
            sql.appendSql(("S".equals(suspContrato) ? "" : "PERREDCPU,") + " AJUDACOMP, SUSPCONTRATO, OBSERVACAOMP, DTFINALIZACAO, CODUSUFINALIZACAO, STATUS, DIFDIAS, CODUSU, DHALTER)\n");
            sql.appendSql(" VALUES (:NUFCPU, :CODEMP, :CODFUNC, :DTINICIO, :DTFIM, :SEQCPU, :SALBASE, :SALBASERED, :HORASSEM, :HORASSEMRED,\n");
            sql.appendSql(("S".equals(suspContrato) ? "" : ":PERREDCPU,") + " :AJUDACOMP, :SUSPCONTRATO, :OBSERVACAOMP, :DTFINALIZACAO, :CODUSUFINALIZACAO, :STATUS, :DIFDIAS, :CODUSU, :DHALTER)");

            // An empty string splits into one empty code and still inserts one row.
            String[] codFuncs = funcionarios.split(",");

            for (int i = 0; i < codFuncs.length; i++) {
                // The statement text is identical for every employee and is reused, so parameters
                // are cleared before each row is bound.
                sql.cleanParameters();
                sql.setNamedParameter("NUFCPU", nufcpu);
                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFuncs[i]);
                sql.setNamedParameter("DTINICIO", dtInicio);
                sql.setNamedParameter("DTFIM", dtFim);
                sql.setNamedParameter("SEQCPU", sequencia);
                sql.setNamedParameter("SALBASE", salBase);
                sql.setNamedParameter("SALBASERED", salBaseRed);
                sql.setNamedParameter("HORASSEM", horasSem);
                sql.setNamedParameter("HORASSEMRED", horasSemRed);
                if (!("S".equals(suspContrato)))
                    sql.setNamedParameter("PERREDCPU", vlrCpu);
                sql.setNamedParameter("AJUDACOMP", ajudaComp);
                sql.setNamedParameter("SUSPCONTRATO", suspContrato);
                sql.setNamedParameter("OBSERVACAOMP", observacaoMP);
                sql.setNamedParameter("DTFINALIZACAO", dtFinalizacao);
                sql.setNamedParameter("CODUSUFINALIZACAO", codUsuFinalizacao);
                sql.setNamedParameter("STATUS", status);
                sql.setNamedParameter("DIFDIAS", diffDias);
                sql.setNamedParameter("CODUSU", codUsu);
                // TimeUtils.getNow() is read for each row, not once per call.
                sql.setNamedParameter("DHALTER", TimeUtils.getNow());
                sql.executeUpdate();
                // Gives the next employee its own number.
                nufcpu++;
            }
        } catch (Exception e) {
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

    /**
     * Overwrites end date, status, reduced salary and hours, percentage, aid and suspension flags
     * and DIFDIAS on the matching row. CODUSU is the logged-in user from AuthenticationInfo, not a
     * parameter. PERREDCPU is written whatever suspContrato holds. Any failure is printed and
     * replaced by an SKError with code PES_E01305 instead of the original exception.
     */
    public void atualizarTFPFCPU(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtInicio, Timestamp dtFim, BigDecimal sequencia, BigDecimal salBaseRed, BigDecimal horasSemRed, BigDecimal vlrCpu, String ajudaComp, String suspContrato, String status, int diffDias, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPFCPU SET DTFIM = :DTFIM, STATUS = :STATUS, SALBASERED = :SALBASERED, HORASSEMRED = :HORASSEMRED, ");
            sql.appendSql("PERREDCPU = :PERREDCPU, AJUDACOMP = :AJUDACOMP, SUSPCONTRATO = :SUSPCONTRATO, DIFDIAS = :DIFDIAS, CODUSU = :CODUSU, DHALTER = :DHALTER ");
            // With a null sequencia, the OR branch matches every sequence for that company,
            // employee and start date.
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND (SEQCPU = :SEQCPU OR :SEQCPU IS NULL) AND DTINICIO = :DTINICIO");

            sql.setNamedParameter("DTFIM", dtFim);
            sql.setNamedParameter("STATUS", status);
            sql.setNamedParameter("SALBASERED", salBaseRed);
            sql.setNamedParameter("HORASSEMRED", horasSemRed);
            sql.setNamedParameter("PERREDCPU", vlrCpu);
            sql.setNamedParameter("AJUDACOMP", ajudaComp);
            sql.setNamedParameter("SUSPCONTRATO", suspContrato);
            sql.setNamedParameter("DIFDIAS", diffDias);
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DHALTER", TimeUtils.getNow());
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQCPU", sequencia);
            sql.setNamedParameter("DTINICIO", dtInicio);
            sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01305", new Exception("Falha ao atualizar os dados do histórico de reduções"));
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Changes only STATUS and the audit columns CODUSU and DHALTER. Rows already at 'H' or 'C' are
     * excluded by the WHERE clause, so for them the update affects nothing and raises no error.
     * Failures become SKError PES_E01306.
     */
    public void atualizarStatusTFPFCPU(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtInicio, BigDecimal sequencia, String status, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            sql.appendSql("UPDATE TFPFCPU SET STATUS = :STATUS, CODUSU = :CODUSU, DHALTER = :DHALTER ");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND (SEQCPU = :SEQCPU OR :SEQCPU IS NULL) AND DTINICIO = :DTINICIO AND STATUS NOT IN ('H','C')");

            sql.setNamedParameter("STATUS", status);
            sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
            sql.setNamedParameter("DHALTER", TimeUtils.getNow());
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("SEQCPU", sequencia);
            sql.setNamedParameter("DTINICIO", dtInicio);
            sql.executeUpdate();
        } catch (Exception e) {
            e.printStackTrace();
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01306", new Exception("Falha ao atualizar os dados do histórico de reduções"));
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }

    /**
     * Sets STATUS to 'C' on every open row of the listed employees for the company, optionally
     * limited to one sequence. Unlike the other updates it leaves CODUSU and DHALTER as they are.
     * The SKError PES_E01307 carries the original exception's text in its message.
     */
    public void cancelarRegistroTFPFCPU(BigDecimal codEmp, String funcionarios, BigDecimal sequencia, JdbcWrapper jdbc) throws Exception {
        NativeSql sql = null;

        try {
            sql = new NativeSql(jdbc);

            // Cada funcionário da lista vira um parâmetro próprio da cláusula IN
            String[] codFuncs = funcionarios.split(",");
            StringBuilder paramsFuncs = new StringBuilder();
            for (int i = 0; i < codFuncs.length; i++) {
                // For "3, 7" the clause becomes IN (:CODFUNC0, :CODFUNC1), and the loop below
                // binds "3" and "7" after trimming.
                paramsFuncs.append(i == 0 ? "" : ", ").append(":CODFUNC").append(i);
            }

            sql.appendSql("UPDATE TFPFCPU SET STATUS = 'C' WHERE CODEMP = :CODEMP AND CODFUNC IN (" + paramsFuncs + ")");
            sql.appendSql(" AND (SEQCPU = :SEQCPU OR :SEQCPU IS NULL) AND STATUS NOT IN ('H','C')");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("SEQCPU", sequencia);
            for (int i = 0; i < codFuncs.length; i++) {
                sql.setNamedParameter("CODFUNC" + i, codFuncs[i].trim());
            }

            sql.executeUpdate();
        } catch (Exception e) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01307", new Exception("Falha ao cancelar registro do histórico de reduções" + e));
        } finally {
            if (sql != null) {
                NativeSql.releaseResources(sql);
                sql = null;
            }
        }
    }
}

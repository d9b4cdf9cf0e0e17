/*
 * Keeps TFPMOV in step with a dependent's pension discount event code by comparing the current and
 * previous values carried in DadosEventoDescDependente. The public method builds one INSERT and
 * one DELETE statement. It inserts a movement for the new code when none exists yet. It deletes
 * the movement of the old code when the code changed, was cleared, or the pensioner flag went from
 * S to N. The insert and the delete each run at most once per call, and a false executeUpdate
 * result on either is raised as PES_E01320.
 */
package br.com.meldaria.pes.model.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.helpers.EventoDescontoHelper;
import br.com.meldaria.pes.model.provider.model.DadosEventoDescDependente;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;

public class AssociaEvtDescPensaoComMovDPDProviderImp implements AssociaEvtDescPensaoComMovDPDProvider {

    private final JdbcWrapper jdbc;
    /**
     * Every placeholder is bound by setaCamposComuns except CODEVENTO and SEQUENCIA, which the
     * caller sets for each insert.
     */
    private static final String INSERT_TFPMOV = "INSERT INTO TFPMOV(REFERENCIA, CODEMP, CODFUNC, CODEVENTO, SEQUENCIA, TIPEVENTO, VLRMOV, INDICE, UNIDADE, TIPMOV, CODUSU, CODPARCPENS, TIPFOLHAFIXO) " +
            "VALUES (:REFERENCIA, :CODEMP, :CODFUNC, :CODEVENTO, :SEQUENCIA, :TIPEVENTO, :VLRMOV, :INDICE, :UNIDADE, :TIPMOV, :CODUSU, :CODPARCPENS, :TIPFOLHAFIXO)";
    /**
     * CODPARCPENS is bound to the old or current value, or to null when neither exists, in which
     * case rows without a pensioner code are matched.
     */
    private static final String DELETE_TFPMOV = "DELETE FROM TFPMOV WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND " +
            "REFERENCIA = :REFERENCIA AND CODEVENTO = :CODEVENTO AND (CODPARCPENS =:CODPARCPENS OR (CODPARCPENS IS NULL AND :CODPARCPENS IS NULL))";

    public AssociaEvtDescPensaoComMovDPDProviderImp(JdbcWrapper jdbc) {
        this.jdbc = jdbc;
    }

    @Override
    public void associaEventoDescontoDePensaoPorOrigemParaMovimentaocaoDependente(DadosEventoDescDependente dadosEvtDpd) throws Exception {

        NativeSql sql = null;
        NativeSql sqlDelete = null;

        try {

            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            sql.appendSql(INSERT_TFPMOV);

            sqlDelete = new NativeSql(jdbc);
            sqlDelete.setReuseStatements(true);
            sqlDelete.appendSql(DELETE_TFPMOV);

            // Passes the employee, event, reference, pensioner and payroll-type keys; a true
            // result skips the insert so the same event is not added twice.
            boolean temRegistroCadastradoTFPMOV_CODEVEDESC = EventoDescontoHelper.temRegistroJaCadastradoTFPMOV(jdbc, dadosEvtDpd.getCodEmp(),
                    dadosEvtDpd.getCodFunc(), dadosEvtDpd.getCODEVEDESC(), dadosEvtDpd.getReferencia(), dadosEvtDpd.getCodParcPens(), dadosEvtDpd.getTipFolhaFixo());
            // Set by the first two delete branches so that later branches never issue a second
            // delete.
            boolean deletouMov = false;
            if (dadosEvtDpd.getCODEVEDESC() != null && !temRegistroCadastradoTFPMOV_CODEVEDESC) {
                this.setaCamposComuns(dadosEvtDpd, sql);
                sql.setNamedParameter("CODEVENTO", dadosEvtDpd.getCODEVEDESC());
                // SEQUENCIA is computed by the helper from the same data object just before the
                // insert.
                BigDecimal nextSeq = EventoDescontoHelper.getNextSequenciaTFPMOV(jdbc, dadosEvtDpd);
                sql.setNamedParameter("SEQUENCIA", nextSeq);
                if (!sql.executeUpdate()) {
                    throw SKError.registry(TSLevel.ERROR, "PES_E01320", new IllegalArgumentException("Erro ao associar evento desconto de pensao origem" +
                            " para movimentação do dependente -> CODEMP: " + dadosEvtDpd.getCodEmp() + " | CODFUNC: " + dadosEvtDpd.getCodFunc() +
                            " | CODEVENTO: " + dadosEvtDpd.getCODEVEDESC()));
                } else if (dadosEvtDpd.getCODEVEDESC_VALOR_ANTIGO() != null && dadosEvtDpd.getCODEVEDESC().compareTo(dadosEvtDpd.getCODEVEDESC_VALOR_ANTIGO()) != 0) {
                    // Reached only after a successful insert when the old code differs from the
                    // new one. For example, with old 100 and new 200, a row for 200 is inserted,
                    // then the row for 100 is removed.
                    this.setaCamposEDeletaTFPMOV(dadosEvtDpd, sqlDelete, "D");
                    deletouMov = true;
                }
            }

            // Event code cleared: the old movement is removed without inserting anything.
            if (!deletouMov && dadosEvtDpd.getCODEVEDESC() == null && dadosEvtDpd.getCODEVEDESC_VALOR_ANTIGO() != null) {
                this.setaCamposEDeletaTFPMOV(dadosEvtDpd, sqlDelete, "D");
                deletouMov = true;
            }

            // Event code kept but the dependent stopped being a pensioner (S to N): the old code's
            // movement is removed.
            if (!deletouMov && dadosEvtDpd.getCODEVEDESC_VALOR_ANTIGO() != null && "N".equals(dadosEvtDpd.getPensionista()) && "S".equals(dadosEvtDpd.getPensionista_VALOR_ANTIGO())) {
                this.setaCamposEDeletaTFPMOV(dadosEvtDpd, sqlDelete, "D");
            }

        } catch (Exception e) {
            // Printed and rethrown unchanged so the caller sees the original exception.
            e.printStackTrace();
            throw e;
        }
        this.closeStatements(sql, null);
        this.closeStatements(sqlDelete, null);
    }

    /**
     * Clears any earlier bindings, binds the delete keys and runs the delete. Every caller has
     * already checked that the old event code is non-null, so CODEVENTO is never null here.
     */
    private void setaCamposEDeletaTFPMOV(DadosEventoDescDependente dadosEvtDpd, NativeSql sqlDelete, String tipo) throws Exception {
        sqlDelete.cleanParameters();
        this.setaCamposDelete(dadosEvtDpd, sqlDelete, tipo);
        if (!sqlDelete.executeUpdate()) {
            throw SKError.registry(TSLevel.ERROR, "PES_E01320", new IllegalArgumentException("Não foi possível excluir movimentação do " +
                    "dependente -> CODEMP: " + dadosEvtDpd.getCodEmp() + " | CODFUNC: " + dadosEvtDpd.getCodFunc() +
                    " | CODEVENTO: " + dadosEvtDpd.getCODEVEDESC_VALOR_ANTIGO()));
        }
    }

    private void setaCamposComuns(DadosEventoDescDependente dadosEvtDpd, NativeSql sql) {
        sql.setNamedParameter("REFERENCIA", dadosEvtDpd.getReferencia());
        sql.setNamedParameter("CODEMP", dadosEvtDpd.getCodEmp());
        sql.setNamedParameter("CODFUNC", dadosEvtDpd.getCodFunc());
        sql.setNamedParameter("TIPEVENTO", dadosEvtDpd.getTipEvento());
        sql.setNamedParameter("VLRMOV", dadosEvtDpd.getValorPensao());
        sql.setNamedParameter("INDICE", dadosEvtDpd.getPercPensao());
        sql.setNamedParameter("UNIDADE", dadosEvtDpd.getUnidade());
        sql.setNamedParameter("TIPMOV", dadosEvtDpd.getTipMov());
        // CODUSU is the user of the current authenticated session, not a field of the data object.
        sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
        sql.setNamedParameter("CODPARCPENS", dadosEvtDpd.getCodParcPens());
        sql.setNamedParameter("TIPFOLHAFIXO", dadosEvtDpd.getTipFolhaFixo());
    }

    private void setaCamposDelete(DadosEventoDescDependente dadosEvtDpd, NativeSql sqlDelete, String tipo) {
        sqlDelete.setNamedParameter("REFERENCIA", dadosEvtDpd.getReferencia());
        sqlDelete.setNamedParameter("CODEMP", dadosEvtDpd.getCodEmp());
        sqlDelete.setNamedParameter("CODFUNC", dadosEvtDpd.getCodFunc());
        // The old pensioner code wins over the current one so the delete targets the row written
        // before the change.
        if (dadosEvtDpd.getCodParcPens_VALOR_ANTIGO() != null) {
            sqlDelete.setNamedParameter("CODPARCPENS", dadosEvtDpd.getCodParcPens_VALOR_ANTIGO());
        } else if (dadosEvtDpd.getCodParcPens() != null) {
            sqlDelete.setNamedParameter("CODPARCPENS", dadosEvtDpd.getCodParcPens());
        } else {
            sqlDelete.setNamedParameter("CODPARCPENS", (Object) null);
        }
        // The delete always targets the previous event code, never the new one.
        sqlDelete.setNamedParameter("CODEVENTO", dadosEvtDpd.getCODEVEDESC_VALOR_ANTIGO());
    }

    /**
     * Closes the result set first, logging any failure, then releases the statement through
     * NativeSql.
     */
    private void closeStatements(NativeSql sql, ResultSet rs) {
        try {
            if (rs != null) {
                rs.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (sql != null) {
            NativeSql.releaseResources(sql);
        }
    }
}

/*
 * Base for eSocial audit rules. processar first checks that the rule's events match the requested
 * filter. It then deletes the rule's earlier TFPAUD rows, runs the subclass query row by row
 * through buildItemAuditoria, batch-inserts the resulting items and replaces the rule's run log.
 * setAviso must be called before processar, because the code, events and reference flag all come
 * from the bound aviso. Each database step opens and closes its own JDBC session, and cancellation
 * of the background process is checked between steps and per row.
 */
package br.com.meldaria.pes.model.esocial.auditoria;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

import org.apache.commons.lang.NotImplementedException;

public abstract class AuditoriaEsocial {
    public static final String SEP = " || ";
    public static final String TRAC = " - ";

    /**
     * Assigned by processar; until then it is null and every helper that reads it would fail.
     */
    protected AuditoriaParams params;
    protected AuditoriaAviso aviso;
    protected String infoAviso;

    /**
     * Deleting before auditing makes a rerun replace earlier results instead of duplicating them.
     * The checks before each step stop a canceled process before it deletes or queries.
     */
    public void processar(AuditoriaParams params) throws Exception {
        this.params = params;
        if (isProcessaRegra()) {
            verificarCancelamento();
            limpar();
            verificarCancelamento();
            gravar(auditar());
        }
    }

    /**
     * Every item gets this aviso's code and the requesting user stamped over whatever
     * buildItemAuditoria set. All items are held in memory until gravar. The finally block closes
     * the result set, statement and session even when a row fails or cancellation is raised.
     */
    protected Collection<Auditoria> auditar() throws Exception {
        Collection<Auditoria> itensAuditoria = new ArrayList<>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            loadSql(sql);
            res = sql.executeQuery();
            while (res.next()) {
                verificarCancelamento();
                Auditoria itemAuditoria = buildItemAuditoria(res);
                itemAuditoria.setCodAviso(getCodAviso());
                itemAuditoria.setCodUsu(params.getCodUsu());
                itensAuditoria.add(itemAuditoria);
            }
        } finally {
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }
        return itensAuditoria;
    }

    /**
     * Subclasses must override this to add the query and its parameters. The default throws an
     * unchecked NotImplementedException.
     */
    protected void loadSql(NativeSql sql) throws Exception {
        throw new NotImplementedException("Implemente o método loadSql");
    }

    /**
     * Maps the current row only. auditar advances the cursor, so an override that calls next
     * itself would skip rows.
     */
    protected Auditoria buildItemAuditoria(ResultSet res) throws Exception {
        throw new NotImplementedException("Implemente o método buildItemAuditoria");
    }

    /**
     * DTREF comes from params for every item, while CODEMP comes from each item, so a subclass can
     * write rows for several companies. The statement is reused and batched.
     */
    protected void gravar(Collection<Auditoria> listaAuditoria) throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql queInsertAud = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            queInsertAud = new NativeSql(jdbc);
            queInsertAud.setReuseStatements(true);
            queInsertAud.setBatchUpdateSize(10);
            queInsertAud.appendSql("INSERT INTO TFPAUD(CODEMP,DTREF,CHAVE,CODAVISO,CODUSU,DHALTER,INFOAVISO,INFOPESQ,GRUPO,CODEVENTO)");
            queInsertAud.appendSql(" VALUES(:CODEMP,:DTREF,:CHAVE,:CODAVISO,:CODUSU,:DHALTER,:INFOAVISO,:INFOPESQ,:GRUPO,:CODEVENTO)");
            for (Auditoria aud : listaAuditoria) {
                verificarCancelamento();
                // Clears the previous item's bindings so none of its values carry over into this
                // row.
                queInsertAud.cleanParameters();
                queInsertAud.setNamedParameter("CODEMP", aud.getCodEmp());
                queInsertAud.setNamedParameter("DTREF", params.getDtRef());
                queInsertAud.setNamedParameter("CHAVE", aud.getChave());
                queInsertAud.setNamedParameter("CODAVISO", aud.getCodAviso());
                queInsertAud.setNamedParameter("CODUSU", aud.getCodUsu());
                queInsertAud.setNamedParameter("DHALTER", aud.getDhAlter());
                queInsertAud.setNamedParameter("INFOAVISO", aud.getInfoAviso());
                queInsertAud.setNamedParameter("INFOPESQ", aud.getInfoPesq());
                queInsertAud.setNamedParameter("GRUPO", aud.getGrupo());
                queInsertAud.setNamedParameter("CODEVENTO", aud.getEvento());
                queInsertAud.addBatch();
            }
            verificarCancelamento();
            // Sends any rows still queued before the log is rewritten. A cancellation detected
            // just above leaves the log untouched.
            queInsertAud.flushBatchTail();
            gravarLog();
        } finally {
            NativeSql.releaseResources(queInsertAud);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Delete-then-create leaves one log row per company and aviso, or per company, aviso and DTREF
     * when usaReferencia is set. DTREF is stored null otherwise, matching the delete that ignores
     * it.
     */
    private void gravarLog() throws Exception {
        JapeWrapper dao = JapeFactory.dao("LogAuditoriaESocial");
        // Only logs of avisos that use a reference are stored per DTREF
        if (aviso.isUsaReferencia()) {
            dao.deleteByCriteria("CODEMP = ? AND CODAVISO = ? AND DTREF = ?", params.getCodEmp(), getCodAviso(), params.getDtRef());
        } else {
            dao.deleteByCriteria("CODEMP = ? AND CODAVISO = ?", params.getCodEmp(), getCodAviso());
        }
        dao.create().
                set("CODEMP", params.getCodEmp()).
                set("CODAVISO", getCodAviso()).
                set("CODUSU", params.getCodUsu()).
                set("DHAUD", TimeUtils.getNow()).
                set("DTREF", aviso.isUsaReferencia() ? params.getDtRef() : null).
                save();
    }

    /**
     * Reads through the caller's open JdbcWrapper, so the caller owns the session; the company
     * comes from params.
     */
    protected String getRazaoSocialEmpresa(JdbcWrapper jdbc) throws Exception {
        return NativeSql.getString("RAZAOSOCIAL", "TSIEMP", "CODEMP = ?", new Object[]{params.getCodEmp()}, jdbc);
    }

    /**
     * Deletes only the company and aviso in params, plus the DTREF when usaReferencia is set. A
     * rule without the flag therefore wipes its rows for every reference date.
     */
    protected void limpar() throws Exception {
        JdbcWrapper jdbc = null;
        NativeSql queDeleteAud = null;
        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            queDeleteAud = new NativeSql(jdbc);
            queDeleteAud.appendSql("DELETE FROM TFPAUD");
            queDeleteAud.appendSql(" WHERE CODEMP = :CODEMP");
            queDeleteAud.appendSql(" AND CODAVISO = :CODAVISO");
            if (aviso.isUsaReferencia()) {
                queDeleteAud.appendSql(" AND DTREF = :DTREF");
                queDeleteAud.setNamedParameter("DTREF", params.getDtRef());
            }
            queDeleteAud.setNamedParameter("CODEMP", params.getCodEmp());
            queDeleteAud.setNamedParameter("CODAVISO", getCodAviso());
            queDeleteAud.executeUpdate();
        } finally {
            NativeSql.releaseResources(queDeleteAud);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    protected BigDecimal getCodAviso() {
        return aviso.getCodigo();
    }

    protected Set<String> getEventos() {
        return aviso.getEventos();
    }

    protected String getEventoDefault() {
        return aviso.getEventoDefault();
    }

    /**
     * Does nothing unless params allow canceling. A process with no status entry counts as
     * running. A CANCELED status raises the registered PES_E01681 error, which unwinds whichever
     * step is running.
     */
    protected void verificarCancelamento() throws JapeSession.CanceledTransactionException {
        if (params.isPodeCancelar()) {
            BackgroundProcess.ProcessStatus ps = BackgroundProcess.getInstance().getStatus(params.getIdProcesso());
            if (ps != null && ps.status.get() == BackgroundProcess.ProcessStatus.CANCELED) {
                throw SKError.registry(TSLevel.ERROR, "PES_E01681", new JapeSession.CanceledTransactionException());
            }
        }
    }

    /**
     * With no event filter, the rule runs whenever it has events. With a filter, it runs if any
     * filtered event is among its own. For example, a filter of {"S-1200"} skips a rule for
     * "S-2200,S-2206", while a filter of {"S-2206"} runs it.
     */
    protected boolean isProcessaRegra() {
        Set<String> evtsFiltro = params.getEventos();
        Set<String> evtsRegra = getEventos();
        boolean processa = CollectionUtils.isEmpty(evtsFiltro) && CollectionUtils.isNotEmpty(evtsRegra);
        if (!processa && CollectionUtils.isNotEmpty(evtsRegra) && CollectionUtils.isNotEmpty(evtsFiltro)) {
            for (String evtFiltro : evtsFiltro) {
                if (evtsRegra.contains(evtFiltro)) {
                    return true;
                }
            }
        }
        return processa;
    }

    /**
     * Normally called by AuditoriaAviso.newInstace. getCodAviso, getEventos, getEventoDefault,
     * limpar and gravarLog all dereference this field.
     */
    public void setAviso(AuditoriaAviso aviso) {
        this.aviso = aviso;
    }

    public void setInfoAviso(String infoAviso) {
        this.infoAviso = infoAviso;
    }

    public String getInfoAviso() {
        return infoAviso;
    }
}

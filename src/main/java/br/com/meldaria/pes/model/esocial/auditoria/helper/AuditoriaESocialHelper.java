/*
 * Starts, tracks and cancels a per-company eSocial audit run in the background, and reads the
 * audit results for display. processar checks that no run is active, validates manual requests,
 * fills in the process id and user, and hands an AuditoriaESocialProcess to BackgroundProcess.
 * isPossuiProcessoEmAndamento, getStatusExecucao and cancelar look up the same id, which is built
 * from the company code. When the background registry has no entry, the status comes from the
 * stored Processo record, which is then marked with a "zzLIDO" prefix so it is reported only once.
 * getEventosAuditoria and getDetalhesAuditoria run resource SQL through a FolhaSqlProvider built
 * from the screen's JSON and keep that provider in the sqlprovider field; listaRegras and
 * listaEmpresasAuditoria supply what the background run uses.
 */
package br.com.meldaria.pes.model.esocial.auditoria.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.wrapper.JapeFactory;
import br.com.meldaria.jape.wrapper.JapeWrapper;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.modelcore.util.DefaultProcessInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.ProcessInfo;
import br.com.meldaria.modelcore.util.StatusProcess;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaAviso;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaParams;
import br.com.meldaria.pes.model.esocial.auditoria.util.AuditoriaESocialUtil;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class AuditoriaESocialHelper {
    /**
     * PROCESSO is both the process type set in getProcessInfo and the prefix of every process id;
     * TELA is passed to BackgroundProcess alongside it.
     */
    public final static String PROCESSO = "AuditoriaESocialProcess";
    public final static String TELA = PROCESSO + "Tela";

    /**
     * Holds the provider built by the latest successful getEventosAuditoria or
     * getDetalhesAuditoria call on this instance; it stays null until one of them completes.
     */
    private FolhaSqlProvider sqlprovider;

    public AuditoriaESocialHelper() {
    }

    /**
     * @return the sqlprovider
     */
    public FolhaSqlProvider getSqlprovider() {
        return sqlprovider;
    }

    /**
     * @param sqlprovider the sqlprovider to set
     */
    public void setSqlprovider(FolhaSqlProvider sqlprovider) {
        this.sqlprovider = sqlprovider;
    }


    /**
     * The running check comes before validation, so a second request for a busy company fails even
     * if its parameters are invalid. Automatic runs skip validarProcesso. If codEmp is null, the
     * id becomes "AUDITORIAESOCIALPROCESS_NULL" and the background run covers every eligible
     * company.
     */
    public void processar(AuditoriaParams params) throws Exception {
        if (isPossuiProcessoEmAndamento(params.getCodEmp())) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01684", new Exception("Já existe um processo de auditoria em andamento para esta empresa"));
        }

        if (!params.isAutomatico()) {
            validarProcesso(params);
        }

        ProcessInfo processInfo = getProcessInfo();
        params.setIdProcesso(getIdProcesso(params.getCodEmp()));
        // The user id is BigDecimal.ZERO when no authenticated user is present, as set in
        // getProcessInfo.
        params.setCodUsu(processInfo.getUserId());

        BackgroundProcess.getInstance().addProcess(
                new AuditoriaESocialProcess(params), processInfo, PROCESSO, params.getIdProcesso(), TELA);
    }

    /**
     * Only a RUNNING entry counts. A finished or cancelled entry still in the registry returns
     * false, so a new run may start.
     */
    public boolean isPossuiProcessoEmAndamento(BigDecimal codEmp) {
        BackgroundProcess.ProcessStatus ps = BackgroundProcess.getInstance().getStatus(getIdProcesso(codEmp));
        return ps != null && ps.status.get() == BackgroundProcess.ProcessStatus.RUNNING;
    }

    /**
     * Prefers the live registry entry and maps its int status through StatusProcess. Otherwise it
     * falls back to getStatusProcesso, which also updates the stored record, so this call is not
     * read-only in that case.
     */
    public StatusExecucaoAuditoria getStatusExecucao(BigDecimal codEmp) throws Exception {
        BackgroundProcess.ProcessStatus ps = BackgroundProcess.getInstance().getStatus(getIdProcesso(codEmp));
        return ps != null
                ? new StatusExecucaoAuditoria(ps.status.get(), ps.info.getMsgResult())
                : getStatusProcesso(codEmp);
    }

    /**
     * Does nothing when no run is active for the company.
     */
    public void cancelar(BigDecimal codEmp) throws Exception {
        if (isPossuiProcessoEmAndamento(codEmp)) {
            BackgroundProcess.getInstance().cancelProcess(getIdProcesso(codEmp));
        }
    }

    /**
     * Counts come from queAuditoriaEsocial.sql, bound to CODEMP and REFERENCIA. Known audit events
     * missing from the result are added with quantity 0. Only these zero entries are filtered by
     * "pesquisaValue" here, and both sides are lower-cased, so "Ab" matches "xaBc". An empty
     * search adds every missing event.
     */
    public List<EventoAuditora> getEventosAuditoria(BigDecimal codEmp, Timestamp dtRef, JsonObject jsonInfo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        StringBuilder query = new StringBuilder();
        try {
            hnd = JapeSession.open();

            Map<String, EventoAuditora> map = new HashMap<String, EventoAuditora>();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            query.append(StringUtils.loadStringFromResource(BibliotecaFolha.class, "sql/queAuditoriaEsocial.sql"));

            FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().moreSizeSearch().setOracle(jdbc.isOracle()).build();
            sqlProvider.setSqlStatement(query.toString());

            sqlProvider.setNamedParameter("CODEMP", codEmp);
            sqlProvider.setNamedParameter("REFERENCIA", dtRef);

            NativeSql sql = sqlProvider.getNativeSql(jdbc);
            ResultSet rs = sql.executeQuery();

            EventoAuditora evento;
            while (rs.next()) {
                evento = new EventoAuditora(rs.getString("CODEVENTO"), rs.getInt("QTD"));
                // The map is keyed by event code, so if the query returns the same code twice, the
                // later row replaces the earlier one.
                map.put(evento.evento, evento);
            }

            // insere os eventos de auditoria como zerados
            String pesquisa = JsonUtils.getString(jsonInfo, "pesquisaValue");
            for (String evt : AuditoriaESocialUtil.getEventosAuditoria()) {
                if (!map.containsKey(evt)) {
                    if (StringUtils.isEmpty(pesquisa) || evt.toLowerCase().indexOf(pesquisa.toLowerCase()) > -1) {
                        map.put(evt, new EventoAuditora(evt, 0));
                    }
                }
            }

            List<EventoAuditora> eventos = new ArrayList<AuditoriaESocialHelper.EventoAuditora>(map.values());
            // Sorted by descending quantity, then by code: (A,2), (B,5), (C,2) becomes B, A, C.
            Collections.sort(eventos);

            // Stored only after the query succeeds; on an exception the field keeps the previous
            // provider.
            this.setSqlprovider(sqlProvider);

            return eventos;
        } finally {
            // The Jape session and the JDBC session are both closed on every path, including
            // exceptions thrown while reading rows.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Returns a status of "" with a null message when no record qualifies. The filter looks only
     * at the record with the highest NROUNICO for the id, so if that record is still in execution
     * or already carries the "zzLIDO" prefix, nothing is returned, even if older records exist.
     */
    private StatusExecucaoAuditoria getStatusProcesso(BigDecimal codEmp) throws Exception {
        JapeSession.SessionHandle hnd = null;
        StatusExecucaoAuditoria status = new StatusExecucaoAuditoria("");
        try {
            hnd = JapeSession.open();

            JapeWrapper dao = JapeFactory.dao("Processo");
            String where = "this.STATUS <> ? " +
                    "AND (this.MSGRESULT IS NULL OR NOT this.MSGRESULT LIKE ?) " +
                    "AND this.IDPROC = ?  AND this.NROUNICO = (SELECT MAX(P2.NROUNICO) FROM TGFPRC P2 WHERE this.IDPROC = P2.IDPROC)";
            DynamicVO processoVO = dao.findOne(where, new Object[]{StatusProcess.EXECUCAO.getId(), "zzLIDO%", getIdProcesso(codEmp)});
            // Every matching record is rewritten with the prefix, whatever its status, so the next
            // call no longer finds it. A null message becomes just "zzLIDO". The update runs
            // inside the session opened above.
            if (processoVO != null) {
                String msg = processoVO.asString("MSGRESULT");

                status = new StatusExecucaoAuditoria(processoVO.asString("STATUS"), msg);
                // For FINALIZADO or ALERTA, the returned message is replaced by the formatted
                // DHFIM, and the stored message text is not returned.
                if (status.isFinalizado()) {
                    // complementa a mensagem de finalizado com sua data final
                    status.setMensagem(TimeUtils.formataDDMMYYYYHHMMSS(processoVO.asTimestamp("DHFIM")));
                }

                //Prefixa msg mensagem com identificador de leitura
                msg = "zzLIDO" + (msg != null ? msg : "");
                //Seta flag de leitura
                ((FluidUpdateVO)dao.prepareToUpdate(processoVO).set("MSGRESULT", msg.toCharArray())).update();
            }
        } finally {
            JapeSession.close(hnd);
        }

        return status;
    }

    /**
     * Returns null when the query yields no row; only the first row's ULTIMA is read.
     */
    public Timestamp getUltimaAtualizacao(BigDecimal codEmp, Timestamp dtRef) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            hnd = JapeSession.open();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            NativeSql sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/queUltimaAtualizacaoAuditoriaEsocial.sql");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA", dtRef);

            ResultSet rs = sql.executeQuery();
            if (!rs.next()) {
                return null;
            }

            return rs.getTimestamp("ULTIMA");
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Follows the same provider pattern as getEventosAuditoria, with the event code bound as EVT.
     * Each row becomes one JsonObject in query order. CODAVISO is read with getInt, so an SQL NULL
     * comes out as 0.
     */
    public JsonArray getDetalhesAuditoria(BigDecimal codEmp, Timestamp dtRef, String evento, JsonObject jsonInfo) throws Exception {
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        StringBuilder query = new StringBuilder();
        try {
            hnd = JapeSession.open();

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            query.append(StringUtils.loadStringFromResource(BibliotecaFolha.class, "sql/queDetalheAuditoriaEsocial.sql"));

            FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().moreSizeSearch().setOracle(jdbc.isOracle()).build();
            sqlProvider.setSqlStatement(query.toString());

            sqlProvider.setNamedParameter("CODEMP", codEmp);
            sqlProvider.setNamedParameter("REFERENCIA", dtRef);
            sqlProvider.setNamedParameter("EVT", evento);

            NativeSql sql = sqlProvider.getNativeSql(jdbc);
            ResultSet rs = sql.executeQuery();

            JsonArray result = new JsonArray();
            JsonObject aud;
            while (rs.next()) {
                aud = new JsonObject();
                aud.addProperty("CHAVE", rs.getString("CHAVE"));
                aud.addProperty("CODAVISO", rs.getInt("CODAVISO"));
                aud.addProperty("INFOPESQ", rs.getString("INFOPESQ"));
                aud.addProperty("INFOAVISO", rs.getString("INFOAVISO"));
                aud.addProperty("GRUPO", rs.getString("GRUPO"));
                aud.addProperty("RNUM", rs.getString("RNUM"));
                aud.addProperty("CAMPOORDENACAOSQL", rs.getString("CAMPOORDENACAOSQL"));

                result.add(aud);
            }

            // As in getEventosAuditoria, the provider is stored only on success.
            this.setSqlprovider(sqlProvider);

            return result;
        } finally {
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
    }

    /**
     * Reads active TFPAUDAVI rows and resolves each CODAVISO through
     * AuditoriaAviso.buscarPorCodigo, skipping codes it does not know. Each row yields a new rule
     * instance that carries DESCRAVISO. A null or empty event set keeps every rule. Only a JDBC
     * session is opened here, with no Jape session.
     */
    public List<AuditoriaEsocial> listaRegras(Set<String> eventos) throws Exception {
        List<AuditoriaEsocial> regras = new ArrayList<AuditoriaEsocial>();
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT * FROM TFPAUDAVI WHERE ATIVO = 'S'");

            AuditoriaEsocial regra;
            AuditoriaAviso aviso;
            ResultSet rs = sql.executeQuery();
            while (rs.next()) {
                aviso = AuditoriaAviso.buscarPorCodigo(rs.getBigDecimal("CODAVISO"));

                if (aviso != null) {
                    regra = aviso.newInstace();
                    regra.setInfoAviso(rs.getString("DESCRAVISO"));

                    // The rule instance is added once when any event it covers matches the filter.
                    for (String evento : aviso.getEventos()) {
                        if (CollectionUtils.isEmpty(eventos) || eventos.contains(evento)) {
                            regras.add(regra);
                            break;
                        }
                    }
                }
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return regras;
    }

    /**
     * Returns companies with USADOESOCIAL = 'S' in query order. An empty list makes
     * validarProcesso reject every company.
     */
    public List<BigDecimal> listaEmpresasAuditoria() throws Exception {
        List<BigDecimal> regras = new ArrayList<BigDecimal>();
        JdbcWrapper jdbc = null;

        try {
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();

            NativeSql sql = new NativeSql(jdbc);
            sql.appendSql("SELECT CODEMP FROM TFPEMP WHERE USADOESOCIAL = 'S'");

            ResultSet rs = sql.executeQuery();
            while (rs.next()) {
                regras.add(rs.getBigDecimal("CODEMP"));
            }

        } finally {
            JdbcWrapper.closeSession(jdbc);
        }

        return regras;
    }

    /**
     * Uses the BigDecimal's text form, so codEmp 12 gives "AUDITORIAESOCIALPROCESS_12", while 12.0
     * gives a different id even though the values are numerically equal.
     */
    private String getIdProcesso(BigDecimal codEmp) {
        return (PROCESSO + "_" + codEmp).toUpperCase();
    }

    /**
     * Both dates are set to the current time. The process runs without a transaction of its own,
     * which is why AuditoriaESocialProcess opens one per rule.
     */
    private ProcessInfo getProcessInfo() {
        DefaultProcessInfo infoProcess = new DefaultProcessInfo();
        infoProcess.setDtInicial(TimeUtils.getNow());
        infoProcess.setDtProcessamento(TimeUtils.getNow());

        AuthenticationInfo authInfo = AuthenticationInfo.getCurrentOrNull();
        if (authInfo != null) {
            infoProcess.setUserId(authInfo.getUserID());
            infoProcess.setNomeUsu(authInfo.getName());
        } else {
            infoProcess.setUserId(BigDecimal.ZERO);
        }
        infoProcess.setType(PROCESSO);
        infoProcess.setHasTransaction(false);

        return infoProcess;
    }

    /**
     * The checks run in order: missing company, then eligibility, then reference date, and the
     * first failure throws.
     */
    private void validarProcesso(AuditoriaParams params) throws Exception {

        if(params.getCodEmp() == null) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01686", new Exception("Informe a empresa para a execução da auditoria"));
        }

        boolean podeAuditar = false;
        // Uses compareTo, so scale is ignored here: 12.0 matches 12.
        for (BigDecimal emp : listaEmpresasAuditoria()) {
            if (emp.compareTo(params.getCodEmp()) == 0) {
                podeAuditar = true;
            }
        }
        if (!podeAuditar) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01685", new Exception("A empresa selecionar não é elegível para a execução da auditoria"));
        }

        // A missing reference date is accepted when none of the selected events need one, as
        // decided by AuditoriaESocialUtil.
        if (params.getDtRef() == null && AuditoriaESocialUtil.possuiEventosComReferencia(params.getEventos())) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01687", new Exception("A Referência é necessária para alguns dos eventos selecionados para a execução da auditoria"));
        }
    }

    /**
     * Classe para consolidar e quantificar a ocorrência dos eventos de auditoria
     *
     */
    public class EventoAuditora implements Comparable<EventoAuditora> {
        /**
         * This is the map key used in getEventosAuditoria and the tie-breaker in compareTo.
         */
        private String evento;
        private int quantidade;


        public EventoAuditora(String evento, int quantidade) {
            this.evento = evento;
            this.quantidade = quantidade;
        }

        /**
         * @return the evento
         */
        public String getEvento() {
            return evento;
        }

        /**
         * @param evento the evento to set
         */
        public void setEvento(String evento) {
            this.evento = evento;
        }

        /**
         * @return the quantidade
         */
        public int getQuantidade() {
            return quantidade;
        }

        /**
         * @param quantidade the quantidade to set
         */
        public void setQuantidade(int quantidade) {
            this.quantidade = quantidade;
        }

        /**
         * Includes the enclosing helper, so equal objects always share both the helper and the
         * event fields, which keeps this consistent with equals.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + getEnclosingInstance().hashCode();
            result = prime * result + Objects.hash(evento, quantidade);
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            EventoAuditora other = (EventoAuditora) obj;
            // Two instances with the same event and quantity but from different helper instances
            // are not equal.
            if (!getEnclosingInstance().equals(other.getEnclosingInstance()))
                return false;
            return Objects.equals(evento, other.evento) && quantidade == other.quantidade;
        }

        /**
         * Compara quantidade e depois ordem alfabética
         * @see java.lang.Comparable#compareTo(java.lang.Object)
         */
        @Override
        public int compareTo(EventoAuditora o) {
            // A larger quantity sorts first, and equal quantities fall back to ascending event
            // code.
            int comp = quantidade == o.quantidade ? 0 : quantidade > o.quantidade ? -1 : 1;

            if (comp == 0) {
                comp = evento.compareTo(o.evento);
            }

            return comp;
        }

        /**
         * Exposes the outer helper so equals and hashCode can include it.
         */
        private AuditoriaESocialHelper getEnclosingInstance() {
            return AuditoriaESocialHelper.this;
        }

    }

    /**
     * Holds a StatusProcess id as text plus an optional message, built either from a live registry
     * entry or from a stored Processo record.
     */
    public static class StatusExecucaoAuditoria {
        private String status;
        private String mensagem;

        public StatusExecucaoAuditoria(String status) {
            this.status = status;
        }

        public StatusExecucaoAuditoria(int status, String mensagem) {
            // The int is used as an index into StatusProcess.values(), so it must be a valid
            // ordinal or the array access throws.
            this.status = StatusProcess.values()[status].getId();
            this.mensagem = mensagem;
        }

        public StatusExecucaoAuditoria(String status, String mensagem) {
            this.status = status;
            this.mensagem = mensagem;
        }

        /**
         * @return the status
         */
        public String getStatus() {
            return status;
        }

        /**
         * @param status the status to set
         */
        public void setStatus(String status) {
            this.status = status;
        }

        /**
         * @return the mensagem
         */
        public String getMensagem() {
            return mensagem;
        }

        /**
         * @param mensagem the mensagem to set
         */
        public void setMensagem(String mensagem) {
            this.mensagem = mensagem;
        }

        public boolean isEmAndamento() {
            return StatusProcess.EXECUCAO.getId().equals(status);
        }

        public boolean isErro() {
            return StatusProcess.ERRO.getId().equals(status);
        }

        public boolean isCancelado() {
            return StatusProcess.CANCELADO.getId().equals(status);
        }

        /**
         * An ALERTA status also counts as finished.
         */
        public boolean isFinalizado() {
            return StatusProcess.FINALIZADO.getId().equals(status) || StatusProcess.ALERTA.getId().equals(status);
        }

    }
}

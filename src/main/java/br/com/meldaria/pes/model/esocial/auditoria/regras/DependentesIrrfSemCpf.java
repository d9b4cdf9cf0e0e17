/*
 * Creates a group F Auditoria item for every dependent row that DependentesIrrfSemCpf.sql returns
 * for the company in params. Each row supplies employee and dependent identifiers, an EVENTO value
 * used as the item's event, and the dependent's name and CPF for the message. Codes are read as
 * strings and joined into a key per dependent. The session, statement and result set opened here
 * are all released in finally before any exception reaches the caller.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;

import com.meldaria.util.JdbcUtils;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class DependentesIrrfSemCpf extends AuditoriaEsocial {

    @Override
    protected Collection<Auditoria> auditar() throws Exception {
        Collection<Auditoria> itensAuditoria = new ArrayList<Auditoria>();
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        try {

            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.loadSql(DependentesIrrfSemCpf.class, "sql/DependentesIrrfSemCpf.sql");
            sql.setNamedParameter("CODEMP", params.getCodEmp());
            res = sql.executeQuery();

            while (res.next()) {
                // Cancellation is checked before each row is handled.
                verificarCancelamento();

                String razaoSocial = res.getString("RAZAOSOCIAL");
                // Code and sequence are kept as strings, exactly as the driver returns them, for
                // both key and message.
                String codFunc = res.getString("CODFUNC");
                String sequencia = res.getString("SEQUENCIA");
                String nomeFunc = res.getString("NOMEFUNC");
                String evento = res.getString("EVENTO");
                String nomeDependente = res.getString("NOMEDEPEND");
                String cpfDependente = res.getString("CPF_DEPENDENTE");

                Auditoria itemAuditoria = new Auditoria();
                
                StringBuilder chave = new StringBuilder();
                // Company, employee and dependent sequence, e.g. "1:25:2", so each dependent of
                // one employee gets its own key.
                chave.append(params.getCodEmp()).append(":").append(codFunc).append(":").append(sequencia);
                
                StringBuilder infoPesq = new StringBuilder();
                
                infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
                infoPesq.append("Funcionário: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
                infoPesq.append("Dependente: ").append(nomeDependente).append(" || ");
                // The CPF column is appended as read; a null value prints as "null".
                infoPesq.append("CPF Dependente: ").append(cpfDependente);
                
                itemAuditoria.setCodEmp(params.getCodEmp());
                itemAuditoria.setChave(chave.toString());
                itemAuditoria.setCodUsu(params.getCodUsu());
                // Event comes from the row rather than getEventoDefault, so items in one run may
                // carry different events.
                itemAuditoria.setEvento(evento);
                itemAuditoria.setCodAviso(getCodAviso());
                itemAuditoria.setInfoAviso(getInfoAviso());
                itemAuditoria.setInfoPesq(infoPesq.toString());
                itemAuditoria.setGrupo("F");
                itensAuditoria.add(itemAuditoria);
            }
        } finally {
            // Released from result set to session, in reverse order of opening.
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            sql = null;
        }

        return itensAuditoria;
    }

}

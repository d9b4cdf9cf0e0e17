/*
 * Turns each row of CargaHorariaSemTipoJornadaHorarioNoturno.sql, run for the company in params,
 * into a group F Auditoria item. The rule opens a session, binds CODEMP and reads employee, CPF,
 * admission date and an EVENTO column per row. Unlike rules that use getEventoDefault, the item's
 * event comes from that column, so one run can hold items tagged with different events. Cleanup of
 * result set, statement and session happens in finally regardless of failure.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;

import com.meldaria.util.JdbcUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collection;

public class CargaHorariaSemTipoJornadaHorarioNoturno extends AuditoriaEsocial {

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
            sql.loadSql(CargaHorariaSemTipoJornadaHorarioNoturno.class, "sql/CargaHorariaSemTipoJornadaHorarioNoturno.sql");
            sql.setNamedParameter("CODEMP", params.getCodEmp());
            res = sql.executeQuery();

            while (res.next()) {
                // Cancellation is checked before each row's work begins.
                verificarCancelamento();

                String razaoSocial = res.getString("RAZAOSOCIAL");
                BigDecimal codFunc = res.getBigDecimal("CODFUNC");
                String nomeFunc = res.getString("NOMEFUNC");
                String cpf = res.getString("CPF");
                String evento = res.getString("EVENTO");
                String dtAdmissao = TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM"));

                StringBuilder chave = new StringBuilder();
                // The key holds only company and employee, e.g. "1:25"; if the query returns two
                // rows for one employee with different EVENTO values, both items share this key.
                chave.append(params.getCodEmp()).append(":").append(codFunc);
                
                StringBuilder infoPesq = new StringBuilder();
                infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
                infoPesq.append("Funcionário: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
                infoPesq.append("CPF: ").append(cpf).append(" || ");
                infoPesq.append("Data de Admissão: ").append(dtAdmissao);
                
                
                Auditoria itemAuditoria = new Auditoria();
                itemAuditoria.setCodEmp(params.getCodEmp());
                itemAuditoria.setCodUsu(params.getCodUsu());
                itemAuditoria.setChave(chave.toString());
                // The per-row EVENTO value is used as is; a null column leaves the event null on
                // the item.
                itemAuditoria.setEvento(evento);
                itemAuditoria.setCodAviso(getCodAviso());
                itemAuditoria.setInfoAviso(getInfoAviso());
                itemAuditoria.setInfoPesq(infoPesq.toString());
                itemAuditoria.setGrupo("F");
                itensAuditoria.add(itemAuditoria);
            }

        } finally {
            // Closed innermost first so the session is the last thing released.
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
        }

        return itensAuditoria;
    }

}

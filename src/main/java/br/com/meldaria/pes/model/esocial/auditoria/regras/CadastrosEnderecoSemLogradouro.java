/*
 * Flags, for the company in params, every employee address row returned by
 * CadastrosEnderecoSemLogradouro.sql, producing one group F Auditoria item per row. The method
 * opens a session and binds CODEMP. It reads employee, CPF, address code and admission date, then
 * builds a key and a readable search text from them. Result set, statement and session are
 * released in the finally block, so an exception from the query or from a row still frees them
 * before it propagates.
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

public class CadastrosEnderecoSemLogradouro extends AuditoriaEsocial {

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
            sql.loadSql(CadastrosEnderecoSemLogradouro.class, "sql/CadastrosEnderecoSemLogradouro.sql");
            sql.setNamedParameter("CODEMP", params.getCodEmp());
            res = sql.executeQuery();

            // Checked once per row, before any column is read.
            while (res.next()) {
                verificarCancelamento();

                String razaoSocial = res.getString("RAZAOSOCIAL");
                BigDecimal codEndereco = res.getBigDecimal("CODEND");
                BigDecimal codFunc = res.getBigDecimal("CODFUNC");
                String nomeFunc = res.getString("NOMEFUNC");
                String cpf = res.getString("CPF");
                String dtAdmissao = TimeUtils.formataDDMMYYYY(res.getTimestamp("DTADM"));

                StringBuilder chave = new StringBuilder();
                // The address code is part of the key, e.g. company 1, employee 25, address 7 give
                // "1:25:7"; one employee with two flagged addresses therefore yields two distinct
                // items.
                chave.append(params.getCodEmp()).append(":").append(codFunc).append(":").append(codEndereco);
                
                StringBuilder infoPesq = new StringBuilder();
                infoPesq.append("Empresa: ").append(params.getCodEmp()).append(" - ").append(razaoSocial).append(" || ");
                infoPesq.append("Funcionário: ").append(codFunc).append(" - ").append(nomeFunc).append(" || ");
                // StringBuilder appends a null String as the text "null", so a missing CPF shows
                // up literally in the message.
                infoPesq.append("CPF: ").append(cpf).append(" || ");
                infoPesq.append("Data de Admissão: ").append(dtAdmissao);
                
                
                Auditoria itemAuditoria = new Auditoria();
                itemAuditoria.setCodEmp(params.getCodEmp());
                itemAuditoria.setChave(chave.toString());
                itemAuditoria.setCodUsu(params.getCodUsu());
                itemAuditoria.setEvento(getEventoDefault());
                itemAuditoria.setCodAviso(getCodAviso());
                itemAuditoria.setInfoAviso(getInfoAviso());
                itemAuditoria.setInfoPesq(infoPesq.toString());
                itemAuditoria.setGrupo("F");
                itensAuditoria.add(itemAuditoria);
            }
        } finally {
            // Closing order runs from the innermost resource out, ending with the session that the
            // statement depends on.
            JdbcUtils.closeResultSet(res);
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            sql = null;
        }

        return itensAuditoria;
    }

}

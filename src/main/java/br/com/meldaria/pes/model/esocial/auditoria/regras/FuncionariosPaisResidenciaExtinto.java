/*
 * Same shape as the naturalidade check, for the residence country. loadSql loads its own SQL file
 * and binds CODEMP. buildItemAuditoria maps each row with FuncionarioPaisAuditoriaVo and rebuilds
 * the warning text from the inherited infoAviso.
 */
package br.com.meldaria.pes.model.esocial.auditoria.regras;

import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.esocial.auditoria.Auditoria;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;
import br.com.meldaria.pes.model.esocial.auditoria.regras.vo.FuncionarioPaisAuditoriaVo;

import java.sql.ResultSet;

public class FuncionariosPaisResidenciaExtinto extends AuditoriaEsocial {
    @Override
    protected void loadSql(NativeSql sql) throws Exception {
        // The class literal only fixes where the resource is looked up; both classes share this
        // package, so the path resolves in the same sql directory.
        sql.loadSql(FuncionariosPaisNaturalidadeExtinto.class, "sql/FuncionariosPaisResidenciaExtinto.sql");
        sql.setNamedParameter("CODEMP", this.params.getCodEmp());
    }

    @Override
    protected Auditoria buildItemAuditoria(ResultSet res) throws Exception {
        FuncionarioPaisAuditoriaVo vo = FuncionarioPaisAuditoriaVo.build(res);
        Auditoria itemAuditoria = vo.buildAuditoria();

        // Replaces the VO's default warning text with one derived from the inherited infoAviso.
        itemAuditoria.setInfoAviso(vo.buildInfoAvisoFuncionarioPais(infoAviso));

        return itemAuditoria;
    }
}

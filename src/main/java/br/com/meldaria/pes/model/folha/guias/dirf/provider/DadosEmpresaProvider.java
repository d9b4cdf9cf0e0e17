/*
 * Loads head-office company data for the listed company codes from a SQL resource, putting the
 * code filter in place of the FILTRO_EMPRESAS comment before the query goes to the inherited init.
 */
package br.com.meldaria.pes.model.folha.guias.dirf.provider;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.guias.dirf.model.DadosEmpresa;
import br.com.meldaria.pes.model.folha.providers.ObjectTypeProvider;

public class DadosEmpresaProvider extends ObjectTypeProvider<DadosEmpresa> {
    public void init(JdbcWrapper jdbc, String strEmps) throws Exception {
        NativeSql sql = new NativeSql(jdbc, BibliotecaFolha.class, "sql/guias/dirf/queEmpresaMatriz.sql");
        sql.replaceSQLComment("FILTRO_EMPRESAS", " AND EMP.CODEMP IN (" + strEmps + ")");
        super.init(sql, DadosEmpresa.class, null);
    }

    /**
     * Every row gets a null key.
     */
    @Override
    public String getKey(DadosEmpresa objeto) {
        return null;
    }
}

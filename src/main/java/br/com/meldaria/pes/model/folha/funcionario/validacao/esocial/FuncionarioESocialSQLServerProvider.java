/*
 * SQL Server variant of the provider: before the query is used, it swaps the --LENGTH-FUNC marker
 * for LEN, where the Oracle variant uses LENGTH. All querying and reporting is inherited.
 */
package br.com.meldaria.pes.model.folha.funcionario.validacao.esocial;

import br.com.meldaria.jape.dao.JdbcWrapper;

public class FuncionarioESocialSQLServerProvider extends FuncionarioESocialProviderImpl
        implements FuncionarioESocialProvider, FuncionarioSqlProvider, FuncionarioReportsProvider {

    public FuncionarioESocialSQLServerProvider(JdbcWrapper wrapper) {
        super(wrapper);
    }

    @Override
    public String onBeforeBuildPendenciasFuncionario(final String query, final String filtro) {
        String builder = new String(query);
        builder = builder.replace(FuncionarioESocialConstants.LENGTH_FUNC, "LEN");
        return builder;
    }

}

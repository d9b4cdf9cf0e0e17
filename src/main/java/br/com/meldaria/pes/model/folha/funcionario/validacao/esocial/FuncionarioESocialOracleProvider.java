package br.com.meldaria.pes.model.folha.funcionario.validacao.esocial;

import br.com.meldaria.jape.dao.JdbcWrapper;

public final class FuncionarioESocialOracleProvider extends FuncionarioESocialProviderImpl
        implements FuncionarioESocialProvider, FuncionarioSqlProvider, FuncionarioReportsProvider {

    public FuncionarioESocialOracleProvider(JdbcWrapper wrapper) {
        super(wrapper);
    }

    /**
     * Seta o comprimento expecifíco para pesquisa do funcionario dependendo do banco
     * de dados.
     * 
     * @param filtro {@link String}
     * @return {@link String}
     */
    @Override
    public String onBeforeBuildPendenciasFuncionario(final String query, final String filtro) {
        String builder = new String(query);
        // Oracle names the string-length function LENGTH. The filter argument is not used here
        // because the caller has already substituted it.
        builder = builder.replace(FuncionarioESocialConstants.LENGTH_FUNC, "LENGTH");
        return builder;
    }
}

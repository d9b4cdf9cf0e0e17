/*
 * Exposes the FolhaSqlProvider built by the last list query.
 */
package br.com.meldaria.pes.model.folha.funcionario.validacao.esocial;

import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;

public interface FuncionarioSqlProvider {
    FolhaSqlProvider getSqlProvider();
}

/*
 * Contract for domain objects that save or update themselves through a given JdbcWrapper.
 */
package br.com.meldaria.pes.model.folha.interfaces;

import br.com.meldaria.jape.dao.JdbcWrapper;

public interface BaseDomain {

    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception;
}

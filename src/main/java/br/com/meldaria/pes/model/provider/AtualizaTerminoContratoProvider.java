/*
 * Two-step contract: list employee contract data, then write a contract end date and VINCULO back
 * for one employee.
 */
package br.com.meldaria.pes.model.provider;

import br.com.meldaria.pes.model.provider.model.DadosContratoFuncionario;

import java.util.List;

public interface AtualizaTerminoContratoProvider {
    List<DadosContratoFuncionario> obterDadosContratoFuncionarios();

    void atualizaDataTerminoContrato(DadosContratoFuncionario dadosContratoFuncionario) throws Exception;
}

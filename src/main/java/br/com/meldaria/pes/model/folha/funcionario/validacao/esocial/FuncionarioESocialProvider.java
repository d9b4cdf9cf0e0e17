/*
 * Contract for obterFuncionariosPendentes: given request JSON and an SQL filter fragment, return a
 * list of FuncionarioPendenciasESocial records.
 */
package br.com.meldaria.pes.model.folha.funcionario.validacao.esocial;

import br.com.meldaria.pes.model.helpers.model.FuncionarioPendenciasESocial;

import com.google.gson.JsonObject;

import java.util.List;

public interface FuncionarioESocialProvider {
    List<FuncionarioPendenciasESocial> obterFuncionariosPendentes(final JsonObject jsonInfo, final String filtro);
}

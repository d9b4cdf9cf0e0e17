/*
 * Contract for storing a payroll formula request package with its formulas, and for loading
 * packages by a comma-separated list of CNPJ values.
 */
package br.com.meldaria.pes.model.folha.requestmanagement.provider;

import br.com.meldaria.pes.model.folha.requestmanagement.formula.PayrollRequestPackage;

import java.util.List;

public interface RequestManagementProvider {
	void inserirRequisicaoMeldariaPkg(final PayrollRequestPackage reqPkg);

	List<PayrollRequestPackage> obtainAllRequestPackage(final String ids);

}

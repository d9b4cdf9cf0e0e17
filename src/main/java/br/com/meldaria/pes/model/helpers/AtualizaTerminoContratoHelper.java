/*
 * Derives a contract end date for each employee contract the provider returns, and writes those
 * dates back through the same provider. atualizaPeriodoExperiencaContrato picks the end date from
 * the first or second expiry date by comparing them with the current time. Once the last expiry
 * date has passed, it also remaps the vinculo code. It returns only the contracts that ended up
 * with an end date, and that list is meant to be passed to atualizaDataTerminoContrato.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.pes.model.provider.AtualizaTerminoContratoProvider;
import br.com.meldaria.pes.model.provider.model.DadosContratoFuncionario;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

public class AtualizaTerminoContratoHelper {

	private final AtualizaTerminoContratoProvider provider;

	public AtualizaTerminoContratoHelper(AtualizaTerminoContratoProvider provider) {
		this.provider = provider;
	}

	public List<DadosContratoFuncionario> atualizaPeriodoExperiencaContrato() {
		List<DadosContratoFuncionario> dados = new ArrayList<>();
		Timestamp now = TimeUtils.getNow();

		for (DadosContratoFuncionario dadosContrato: provider.obterDadosContratoFuncionarios()) {
			Timestamp dtVencimentoExpiracao1 = dadosContrato.getDtVencimentoExpiracao1();
			Timestamp dtVencimentoExpiracao2 = dadosContrato.getDtVencimentoExpiracao2();
			Timestamp dtAdmissao = dadosContrato.getDtAdmissao();

			// Before the first expiry, the end date is expiry 1. Example: admission 01/01, expiry
			// 1 01/02, expiry 2 01/03, now 15/02. This test fails and the next one sets expiry 2;
			// the vinculo stays unchanged because now is before 01/03.
			if (dtVencimentoExpiracao1 != null && now.after(dtAdmissao) && now.before(dtVencimentoExpiracao1)) {
				dadosContrato.setDtFimContrato(dtVencimentoExpiracao1);
			}

			if (dtVencimentoExpiracao2 != null && now.after(dtVencimentoExpiracao1)) {
				dadosContrato.setDtFimContrato(dtVencimentoExpiracao2);
			}

			// With only a first expiry date and no end date chosen above, that first date is used
			// whatever the current time is.
			if (dadosContrato.getDtFimContrato() == null && dtVencimentoExpiracao2 == null && dtVencimentoExpiracao1 != null) {
				dadosContrato.setDtFimContrato(dtVencimentoExpiracao1);
			}

			// The vinculo is remapped only after the last existing expiry date has passed; codes
			// outside the four mapped ones are left as they are.
			if ((dtVencimentoExpiracao2 != null && now.after(dtVencimentoExpiracao2)) ||
					(dtVencimentoExpiracao2 == null && dtVencimentoExpiracao1 != null && now.after(dtVencimentoExpiracao1))) {
				atualizaVinculo(dadosContrato);
			}

			if (dadosContrato.getDtFimContrato() != null) {
				dados.add(dadosContrato);
			}
		}

		return dados;
	}

	private void atualizaVinculo(DadosContratoFuncionario dadosContrato) {
		if (dadosContrato.getVinculo() != null) {
			switch (dadosContrato.getVinculo().intValue()) {
				case 60:
					dadosContrato.setVinculo(BigDecimal.valueOf(10L));
					break;
				case 65:
					dadosContrato.setVinculo(BigDecimal.valueOf(15L));
					break;
				case 70:
					dadosContrato.setVinculo(BigDecimal.valueOf(20L));
					break;
				case 75:
					dadosContrato.setVinculo(BigDecimal.valueOf(25L));
					break;
				default:
					System.out.println("Tipo de vinculo não permitido na atualização com período de experiência AtualizaTerminoContratoJobBean");
					break;
			}
		}
	}

	public void atualizaDataTerminoContrato(List<DadosContratoFuncionario> dados) {
		for (DadosContratoFuncionario contrato: dados) {
			// Each contract is saved on its own, so a failure is printed and the loop moves on to
			// the next contract.
			try {
				provider.atualizaDataTerminoContrato(contrato);
			} catch (Exception e) {
				e.printStackTrace();
				System.out.println(String.format("Erro ao atualizar dados de contrato do funcionário com o código: %s, empresa: %s", contrato.getCodFunc(), contrato.getCodEmp()));
			}
		}

	}

}

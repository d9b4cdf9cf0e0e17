/*
 * Checked exception whose message gives the company code, the employee code and the reference
 * month of a complementary payroll.
 */
package br.com.meldaria.pes.model.folha.exceptions;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;

public class ComplementarSemParametrosException extends Exception {

	private static final long serialVersionUID = -1850817879396895102L;

	public ComplementarSemParametrosException(BigDecimal codEmp, BigDecimal codFunc, String ref) {
		// buildMsg must be static because it runs inside the super(...) call, before the instance
		// exists.
		super(buildMsg(codEmp, codFunc, ref));
	}

	private static String buildMsg(BigDecimal codEmp, BigDecimal codFunc, String ref) {

		SimpleDateFormat frmData = new SimpleDateFormat("MM/yyyy");
		// ref goes through TimeUtils into a timestamp with its time cleared, then is formatted as
		// month/year.
		String fixRef = frmData.format(TimeUtils.clearTime(TimeUtils.buildTimestamp(ref)));

		String msg = "Erro ao calcular folha complementar para o funcionario (Empresa: " + codEmp + ", Funcionario: "
				+ codFunc + ")";
		msg += ". A folha da referencia " + fixRef + " no possui parametros para o recalculo";

		return msg;
	}
}

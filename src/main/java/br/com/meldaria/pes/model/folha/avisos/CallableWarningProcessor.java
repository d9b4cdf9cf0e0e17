/*
 * Defines one link of a chain of warning processors: each link is Runnable with observers,
 * receives payrolls and parameters, and callNext hands work on to the link set through setNext.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserSubject;

import java.util.Collection;

public interface CallableWarningProcessor extends Runnable, PayrollAnalyserSubject  {
	public void setNext(CallableWarningProcessor next);
	public void callNext();
	public CallableWarningProcessor getNext();
	public boolean isFinished();
	public void setPayrolls(Collection<Payroll> payrolls);
	public void setParams(PayrollCalcParams params);
}

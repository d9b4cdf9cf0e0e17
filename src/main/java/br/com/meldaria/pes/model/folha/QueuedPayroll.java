package br.com.meldaria.pes.model.folha;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds payrolls queued together with their origin, deadline and inclusion time.
 */
public class QueuedPayroll {
	
	private char origin;
	private Timestamp mustBeDoneBefore;
	private Timestamp included;
	private ArrayList<Payroll> payrolls = new ArrayList<Payroll>();
	
	
	/** Atribui a origem. */
	public void setOrigin(char o){
		this.origin = o;
	}

	/** Atribui a data limite; não pode ser anterior à data atual. */
	public void setMustBeDoneBefore(Timestamp b) {
		// The deadline is checked against the clock at the moment of the call; a past date is
		// logged and rejected without changing the stored value.
		if ( b.before(new Timestamp(System.currentTimeMillis())) )
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00078", new IllegalArgumentException("Não é possível agendar uma folha com data anterior a atual"));
		this.mustBeDoneBefore = b;
	}
	
	/** Atribui a data atual. */
	public void setIncluded() {
		this.included = new Timestamp(System.currentTimeMillis());
	}

	/** Adiciona uma {@link Payroll} à fila. */
	public void addPayroll(Payroll p) {
		payrolls.add(p);
	}
	
	/** Recupera uma folha em um index específico. 
	 * @param i posição da folha na fila
	 * */
	public Payroll getPayroll(int i) {
		return payrolls.get(i);
	}
	
	/** Fornece a lista de folhas na fila. */
	public List<Payroll> getPayrolls(){
		return payrolls;
	}	
}

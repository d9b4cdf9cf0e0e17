/*
 * Holds one day's schedule: flags for the day plus up to four entry and exit times, indexed by
 * shift 0 to 3, with qtdBatidas counting the times set. Setters ignore shift numbers outside 0..3
 * and treat null or -1 as clearing the slot.
 */
package br.com.meldaria.pes.model.folha;

import java.sql.Timestamp;

public class Jornada {
	
	public int codCarga = 0;
	public int diaSem = 0;
	public int qtdTurno = 0;
	public int qtdBatidas = 0;
	private Integer[] entrada = new Integer[4];
	private Integer[] saida = new Integer[4];
	public boolean isEscalonar = false;
	public boolean isDescanso = false;
	public boolean isNaoConformAFDT = false;
	public boolean isCompraVAVTFeriado = false;
	public boolean isConsideraFeriados = false;
	public boolean isFeriado = false;
	public Timestamp dtMov = null;
	
	// Método para clonar a jornada
	@Override
	public Jornada clone() {		
		// The copy shares the same dtMov object, so changing that Timestamp through one instance
		// changes it in both.
		Jornada retorno = new Jornada();
		retorno.codCarga = this.codCarga;
		retorno.diaSem = this.diaSem;
		retorno.qtdTurno = this.qtdTurno;
		retorno.isEscalonar = this.isEscalonar;
		retorno.isDescanso = this.isDescanso;
		retorno.isNaoConformAFDT = this.isNaoConformAFDT;
		retorno.isCompraVAVTFeriado = this.isCompraVAVTFeriado;
		retorno.isConsideraFeriados = this.isConsideraFeriados;
		retorno.isFeriado = this.isFeriado;
		retorno.dtMov = this.dtMov;
		return retorno;
	}

	public Integer getEntrada(int turno) {
		// An out-of-range shift returns null, the same as an empty slot, so callers cannot tell
		// the two cases apart.
		if (turno < 0 || turno >= 4)
			return null;
		return entrada[turno];
	}

	public void setEntrada(int turno, Integer valor) {
		if (turno < 0 || turno >= 4)
			return;
		if (valor == null || valor.intValue() == -1) {
			entrada[turno] = null;
		} else {
			entrada[turno] = valor;
			// Counts every call that does not clear a slot and is never decremented. For example,
			// setEntrada(0, 480) then setSaida(0, 1020) gives 2, and setEntrada(0, 480) called
			// twice also gives 2.
			qtdBatidas++;
		}
	}

	public Integer getSaida(int turno) {
		if (turno < 0 || turno >= 4)
			return null;
		return saida[turno];
	}

	public void setSaida(int turno, Integer valor) {
		if (turno < 0 || turno >= 4)
			return;
		if (valor == null || valor.intValue() == -1) {
			saida[turno] = null;
		} else {
			saida[turno] = valor;
			qtdBatidas++;
		}
	}
	
}

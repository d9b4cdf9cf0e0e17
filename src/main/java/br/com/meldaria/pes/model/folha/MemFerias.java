/*
 * Holds one vacation accrual period: start and end dates, sequence, vacation days and absences,
 * plus a lose-vacation flag and an occurrence day count that other code sets. It can be filled
 * from the current row of a JDBC ResultSet. Its natural order puts the latest start date first, so
 * sorting a list yields the newest period at the front.
 */
package br.com.meldaria.pes.model.folha;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

public class MemFerias implements Comparable<MemFerias> {
	
	private Timestamp datIni	= null;
	private Timestamp datFim	= null;
	private int seq				= 1;
	private int diasFerias		= 0;
	private int diasFaltas		= 0;
	private boolean perdeFerias	= false;
	private int diasOcorrencia	= 0;
	
	public MemFerias() {
		super();
	}
	
	public MemFerias(ResultSet rset) throws SQLException {
		this.setMemFerias(rset);
	}
	
	/**
	 * Reads only the current row, so the caller must position the cursor first. perdeFerias and
	 * diasOcorrencia keep their values because no column feeds them.
	 */
	public void setMemFerias(ResultSet rset) throws SQLException {
		this.datIni = rset.getTimestamp("DTINIAQUI");
		this.datFim = rset.getTimestamp("DTFINAQUI");
		// getInt returns 0 for SQL NULL, so a null sequence becomes 0 and overrides the default of
		// 1.
		this.seq = rset.getInt("SEQUENCIA");
		this.diasFerias = rset.getInt("NUMDIASFER");
		this.diasFaltas = rset.getInt("FALTPER");
	}
	
	public Timestamp getDatIni() {
		return datIni;
	}
	public void setDatIni(Timestamp datIni) {
		this.datIni = datIni;
	}
	public Timestamp getDatFim() {
		return datFim;
	}
	public void setDatFim(Timestamp datFim) {
		this.datFim = datFim;
	}
	public int getSeq() {
		return seq;
	}
	public void setSeq(int seq) {
		this.seq = seq;
	}
	public int getDiasFerias() {
		return diasFerias;
	}
	public void setDiasFerias(int diasFerias) {
		this.diasFerias = diasFerias;
	}
	public int getDiasFaltas() {
		return diasFaltas;
	}
	public void setDiasFaltas(int diasFaltas) {
		this.diasFaltas = diasFaltas;
	}
	public boolean isPerdeFerias() {
		return perdeFerias;
	}
	public void setPerdeFerias(boolean perdeFerias) {
		this.perdeFerias = perdeFerias;
	}
	public int getDiasOcorrencia() {
		return diasOcorrencia;
	}
	public void setDiasOcorrencia(int diasOcorrencia) {
		this.diasOcorrencia = diasOcorrencia;
	}
	
	@Override
	public int compareTo(MemFerias outro) {
		// Ordena pela data inicial, da mais recente para a mais antiga
		return this.datIni.compareTo(outro.datIni) * -1;
	}
	
	@Override
	public String toString() {
		return ("MemFerias [datIni="+datIni+", datFim="+datFim+", seq="+seq+", diasFerias="+diasFerias+", diasFaltas="+diasFaltas
				+", perdeFerias="+perdeFerias+", diasOcorrencia="+diasOcorrencia+"]");
	}
}

/*
 * Holds a row's PROVENTO and DESCONTO values together with CODEMP, CODFUNC, TIPFOLHA, REFERENCIA
 * and an optional SEQFOLHA, and builds a string key from the identifying columns.
 */
package br.com.meldaria.pes.model;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

class ProventosDescontos {
	BigDecimal codEmp;
	BigDecimal codFunc;
	String tipFolha;
	Timestamp referencia;
	BigDecimal seqFolha;
	BigDecimal proventos;
	BigDecimal descontos;
	boolean isSuplementar;

	public ProventosDescontos(BigDecimal codEmp, BigDecimal codFunc, String tipFolha, Timestamp referencia,
			BigDecimal seqFolha, BigDecimal proventos, BigDecimal descontos) {
		// A non-null seqFolha alone marks the record as supplementary.
		this.isSuplementar = (seqFolha != null);
		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.tipFolha = tipFolha;
		this.referencia = referencia;
		this.seqFolha = seqFolha;
		this.proventos = proventos;
		this.descontos = descontos;
	}

	public String getKey() {
		String result = this.codEmp + ":" + this.codFunc + ":" + this.tipFolha + ":" + this.referencia;
		// SEQFOLHA is appended with no separator: codEmp 1, codFunc 2, tipFolha N and seqFolha 3
		// give 1:2:N:, then the Timestamp text, then 3.
		result += (this.isSuplementar ? this.seqFolha : "");
		return result;
	}

	/**
	 * SEQFOLHA is read only when isSuplementar is true, so other queries need not select that
	 * column.
	 */
	public static ProventosDescontos fromResultSet(ResultSet rs, boolean isSuplementar) throws Exception {
		ProventosDescontos pd = new ProventosDescontos(rs.getBigDecimal("CODEMP"), rs.getBigDecimal("CODFUNC"),
				rs.getString("TIPFOLHA"), rs.getTimestamp("REFERENCIA"), (isSuplementar) ? rs.getBigDecimal("SEQFOLHA")
						: null, rs.getBigDecimal("PROVENTO"), rs.getBigDecimal("DESCONTO"));
		return pd;
	}

	public BigDecimal getProventos() {
		return proventos;
	}

	public BigDecimal getDescontos() {
		return descontos;
	}
}

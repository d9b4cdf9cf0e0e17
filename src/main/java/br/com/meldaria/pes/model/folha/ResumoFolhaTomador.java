package br.com.meldaria.pes.model.folha;

import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * One service taker (partner) an employee worked for in the summary's month: the movement period,
 * already clipped to the month, and the share of the month's active days it covers.
 */
public class ResumoFolhaTomador {

	/**
	 * The codes are BigDecimal, so code comparisons here are sensitive to scale (1 and 1.0
	 * differ).
	 */
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private BigDecimal codParc;
	private String nomeParc;
	private String cnpj;
	/**
	 * The dates have no getters; they are exposed only through the day count below.
	 */
	private Timestamp dtInicioMov;
	private Timestamp dtFimMov;
	/**
	 * Set by whoever fills the summary; it is not derived from the dates in this class.
	 */
	private BigDecimal indiceProporcional;

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public String getNomeParc() {
		return nomeParc;
	}

	public void setNomeParc(String nomeParc) {
		this.nomeParc = nomeParc;
	}

	public String getCnpj() {
		return cnpj;
	}

	public void setCnpj(String cnpj) {
		this.cnpj = cnpj;
	}

	public void setDtInicioMov(Timestamp dtInicioMov) {
		this.dtInicioMov = dtInicioMov;
	}

	public void setDtFimMov(Timestamp dtFimMov) {
		this.dtFimMov = dtFimMov;
	}

	/** Days with this taker, both ends included (1st to 10th is 10 days). */
	public BigDecimal getQtdDiasMovTomador() {
		// No clipping happens here, so the setters must already receive the period clipped to the
		// month.
		return BigDecimal.valueOf(TimeUtils.getDifference(dtInicioMov, dtFimMov) + 1);
	}

	public BigDecimal getIndiceProporcional() {
		return indiceProporcional;
	}

	public void setIndiceProporcional(BigDecimal indiceProporcional) {
		this.indiceProporcional = indiceProporcional;
	}
}

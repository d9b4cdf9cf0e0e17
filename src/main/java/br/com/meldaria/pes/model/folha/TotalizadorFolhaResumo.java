/*
 * Accumulates six payroll money totals, and the constructor starts each one at zero so they can be
 * summed straight away. Every getter rounds to two decimals with half-even rounding, while the
 * fields keep whatever scale was stored. somaTotais adds another totalizer into this one through
 * those rounded getters, so each addition rounds both operands first. For example, a stored 1.005
 * reads as 1.00, because half-even rounds toward the even digit 0. calculaTotalLiquido instead
 * works on the unrounded fields and overwrites totalLiquido, so calling it after summing replaces
 * the summed net total.
 */
package br.com.meldaria.pes.model.folha;

import java.math.BigDecimal;

/**
 * The getters and somaTotais read the fields without null checks, so passing null to any setter
 * makes later reads and sums fail.
 */
public class TotalizadorFolhaResumo {

	private BigDecimal	totalBruto;
	private BigDecimal  totalDescontos;
	private BigDecimal  totalSalarioLiquido;
	private BigDecimal  totalLiquido;
	private BigDecimal  totalFGTS;
	private BigDecimal  totalSalarioBase;
	
	public TotalizadorFolhaResumo() {
		totalBruto 			= BigDecimal.ZERO;
		totalDescontos 		= BigDecimal.ZERO;
		totalSalarioLiquido = BigDecimal.ZERO;
		totalLiquido 		= BigDecimal.ZERO;
		totalFGTS 			= BigDecimal.ZERO;
		totalSalarioBase 	= BigDecimal.ZERO;
	}

	/**
	 * Mutates this instance in place and leaves the argument unchanged; the argument must be
	 * non-null.
	 */
	public void somaTotais(TotalizadorFolhaResumo totalizador) { 
		totalBruto 				= this.getTotalBruto().add(totalizador.getTotalBruto());
		totalDescontos 			= this.getTotalDescontos().add(totalizador.getTotalDescontos());
		totalSalarioLiquido		= this.getTotalSalarioLiquido().add(totalizador.getTotalSalarioLiquido());
		totalLiquido 			= this.getTotalLiquido().add(totalizador.getTotalLiquido());
		totalFGTS 				= this.getTotalFGTS().add(totalizador.getTotalFGTS());
		totalSalarioBase 		= this.getTotalSalarioBase().add(totalizador.getTotalSalarioBase());
	}
	
    public BigDecimal getTotalSalarioBase() {
		return totalSalarioBase.setScale(2,  BigDecimal.ROUND_HALF_EVEN);
	}

	public void setTotalSalarioBase(BigDecimal totalSalarioBase) {
		this.totalSalarioBase = totalSalarioBase;
	}

	public BigDecimal getTotalBruto() {
		return totalBruto.setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}

	public void setTotalBruto(BigDecimal totalBruto) {
		this.totalBruto = totalBruto;
	}

	public BigDecimal getTotalDescontos() {
		return totalDescontos.setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}

	public void setTotalDescontos(BigDecimal totalDescontos) {
		this.totalDescontos = totalDescontos;
	}

	public BigDecimal getTotalSalarioLiquido() {
		return totalSalarioLiquido.setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}

	public void setTotalSalarioLiquido(BigDecimal totalSalarioLiquido) {
		this.totalSalarioLiquido = totalSalarioLiquido;
	}

	public BigDecimal getTotalLiquido() {
		return totalLiquido.setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}

	public void setTotalLiquido(BigDecimal totalLiquido) {
		this.totalLiquido = totalLiquido;
	}

	public BigDecimal getTotalFGTS() {
		return totalFGTS.setScale(2, BigDecimal.ROUND_HALF_EVEN);
	}

	public void setTotalFGTS(BigDecimal totalFGTS) {
		this.totalFGTS = totalFGTS;
	}
	
	public void calculaTotalLiquido() {
		// Any value set or summed into totalLiquido beforehand is discarded; call this only once
		// gross and deductions are final.
		totalLiquido = totalBruto.subtract(totalDescontos);
	}
}

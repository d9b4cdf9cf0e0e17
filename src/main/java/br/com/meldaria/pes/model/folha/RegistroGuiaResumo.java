/*
 * Holds one summary line of a guide: an index, a description, an FGTS base, a percentage and a
 * value. Helpers accumulate the base and the value, derive the percentage from them, and build a
 * line from a JSON object.
 */
package br.com.meldaria.pes.model.folha;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RegistroGuiaResumo {

	private Integer indice;
	private String descricao;
	private BigDecimal baseFGTS = BigDecimal.ZERO;
	private BigDecimal percentual = BigDecimal.ZERO;
	/**
	 * Unlike the base and the percentage, the value starts as null, so addValor does nothing until
	 * a value has been set.
	 */
	private BigDecimal valor;

	public RegistroGuiaResumo() {
	}

	public RegistroGuiaResumo(Integer indice, String descricao, BigDecimal baseFGTS, BigDecimal percentual, BigDecimal valor) {
		this.descricao = descricao;
		this.baseFGTS = baseFGTS;
		this.percentual = percentual;
		this.valor = valor;
		this.indice = indice;
	}

	/**
	 * Copies the field references; BigDecimal is immutable, so later setters on the source do not
	 * affect the copy.
	 */
	public RegistroGuiaResumo(RegistroGuiaResumo registro) {
		this.descricao = registro.getDescricao();
		this.baseFGTS = registro.getBaseFGTS();
		this.percentual = registro.getPercentual();
		this.valor = registro.getValor();
		this.indice = registro.getIndice();
	}

	public Integer getIndice() {
		return indice;
	}

	public void setIndice(Integer indice) {
		this.indice = indice;
	}

	public String getDescricao() {
		return descricao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public BigDecimal getBaseFGTS() {
		return baseFGTS;
	}

	public void addBaseFGTS(BigDecimal baseFGTS) {
		this.baseFGTS = this.baseFGTS.add(baseFGTS);
	}

	public void setBaseFGTS(BigDecimal baseFGTS) {
		this.baseFGTS = baseFGTS;
	}

	public BigDecimal getPercentual() {
		return percentual;
	}

	public void setPercentual(BigDecimal percentual) {
		this.percentual = percentual;
	}

	public BigDecimal getValor() {
		return valor;
	}

	public void setValor(BigDecimal valor) {
		this.valor = valor;
	}

	public void addValor(BigDecimal valor) {
		if (this.valor != null) {
			this.valor = this.valor.add(valor);
		}
	}

	/**
	 * Derives the percentage as valor × 100 / baseFGTS, rounding HALF_UP at the scale of the
	 * product. For example, valor 80.00 and base 1000.00 give 8000.00 / 1000.00 = 8.00. A zero
	 * base leaves the previous percentage unchanged.
	 */
	public void calculaPercentual() {
		if (baseFGTS.compareTo(BigDecimal.ZERO) != 0) {
			percentual = valor.multiply(new BigDecimal(100)).divide(baseFGTS, RoundingMode.HALF_UP);
		}
	}

	/**
	 * Monta o registro a partir do json; quando presente, a chave value
	 * prevalece sobre value3 no preenchimento do valor.
	 * */
	public static RegistroGuiaResumo buildFromJson(JsonObject json, Integer indice) {
		RegistroGuiaResumo registro = new RegistroGuiaResumo();
		registro.setIndice(indice);
		registro.setDescricao(JsonUtils.getString(json, "data"));

		if (JsonUtils.getBigDecimal(json, "value1") != null)
			registro.setBaseFGTS(JsonUtils.getBigDecimal(json, "value1"));

		// value2 is set even when it is absent, so the percentage can become null, whereas a
		// missing value1 keeps the zero base.
		registro.setPercentual(JsonUtils.getBigDecimal(json, "value2"));

		if (JsonUtils.getBigDecimal(json, "value3") != null)
			registro.setValor(JsonUtils.getBigDecimal(json, "value3"));

		if (json.has("value") && JsonUtils.getBigDecimal(json, "value") != null)
			registro.setValor(JsonUtils.getBigDecimal(json, "value"));

		return registro;
	}
}

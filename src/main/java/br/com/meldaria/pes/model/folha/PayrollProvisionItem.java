/*
 * Holds one provision line, made of eleven BigDecimal values (codConta among them) and the String
 * tipProvisao, and maps it to and from a flat Gson JsonObject. Field names and JSON keys differ in
 * places: salBase is stored as VLRSALARIO, valorBaixa as BAIXA and valorSaldo as SALDO. toJson and
 * fromJson use the same twelve keys, so a written object reads back field for field.
 * PayrollProvision.toJson writes items with its own inline copy of this key mapping instead of
 * calling toJson here, so both mappings must be changed together.
 */
package br.com.meldaria.pes.model.folha;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;

public class PayrollProvisionItem {

	private BigDecimal codConta;
	private BigDecimal valorProvisao;
	private BigDecimal valorBaixa;
	private BigDecimal valorSaldo;
	private BigDecimal valorBase;
	private BigDecimal valorParcela;
	private BigDecimal mesesDireito;
	private BigDecimal diasFerias;
	private BigDecimal valorMedia;
	private BigDecimal valorIncorporacao;
	private BigDecimal salBase;
	/**
	 * The only non-numeric field, so fromJson reads it with JsonUtils.getString rather than
	 * getBigDecimal.
	 */
	private String tipProvisao;

	public PayrollProvisionItem() {

	}

	/**
	 * Sets only codConta, and every other field stays null until it is set. Gson's addProperty
	 * writes a null Number or String as JSON null.
	 */
	public PayrollProvisionItem(BigDecimal codConta) {

		this.codConta = codConta;
	}

	/**
	 * Serializes the item passed in, not this instance, so any instance, even an empty one, can
	 * make the call. item must be non-null.
	 */
	public JsonObject toJson(PayrollProvisionItem item) {
		
		JsonObject object = new JsonObject();
		
		object.addProperty("CODCTACTB", item.getCodConta());
		object.addProperty("DIASFERIAS", item.getDiasFerias());
		object.addProperty("MESESDIREITO", item.getMesesDireito());
		object.addProperty("TIPPROVISAO", item.getTipProvisao());
		object.addProperty("VLRSALARIO", item.getSalBase());
		object.addProperty("BAIXA", item.getValorBaixa());
		object.addProperty("VLRBASE", item.getValorBase());
		object.addProperty("VLRINCORPORACAO", item.getValorIncorporacao());
		object.addProperty("VLRMEDIA", item.getValorMedia());
		object.addProperty("VLRPARCELA", item.getValorParcela());
		object.addProperty("VLRPROVISAO", item.getValorProvisao());
		object.addProperty("SALDO", item.getValorSaldo());
		
		return object;
	}

	/**
	 * Reads each key with JsonUtils and passes it to the matching setter. No setter depends on
	 * another field, so the order of the calls does not matter.
	 */
	public static PayrollProvisionItem fromJson(JsonObject object) {
		
		PayrollProvisionItem item = new PayrollProvisionItem();
		
		item.setCodConta(JsonUtils.getBigDecimal(object, "CODCTACTB"));
		item.setDiasFerias(JsonUtils.getBigDecimal(object, "DIASFERIAS"));
		item.setMesesDireito(JsonUtils.getBigDecimal(object, "MESESDIREITO"));
		item.setTipProvisao(JsonUtils.getString(object, "TIPPROVISAO"));
		item.setSalBase(JsonUtils.getBigDecimal(object, "VLRSALARIO"));
		item.setValorBaixa(JsonUtils.getBigDecimal(object, "BAIXA"));
		item.setValorBase(JsonUtils.getBigDecimal(object, "VLRBASE"));
		item.setValorIncorporacao(JsonUtils.getBigDecimal(object, "VLRINCORPORACAO"));
		item.setValorMedia(JsonUtils.getBigDecimal(object, "VLRMEDIA"));
		item.setValorParcela(JsonUtils.getBigDecimal(object, "VLRPARCELA"));
		item.setValorProvisao(JsonUtils.getBigDecimal(object, "VLRPROVISAO"));
		item.setValorSaldo(JsonUtils.getBigDecimal(object, "SALDO"));
		
		return item;
	}
	
	public BigDecimal getCodConta() {
		return codConta;
	}

	public BigDecimal getValorProvisao() {
		return valorProvisao;
	}

	public BigDecimal getValorBaixa() {
		return valorBaixa;
	}

	public BigDecimal getValorSaldo() {
		return valorSaldo;
	}

	public BigDecimal getValorBase() {
		return valorBase;
	}

	public BigDecimal getValorParcela() {
		return valorParcela;
	}

	public BigDecimal getMesesDireito() {
		return mesesDireito;
	}

	public BigDecimal getDiasFerias() {
		return diasFerias;
	}

	public BigDecimal getValorMedia() {
		return valorMedia;
	}

	public BigDecimal getValorIncorporacao() {
		return valorIncorporacao;
	}

	public BigDecimal getSalBase() {
		return salBase;
	}

	public String getTipProvisao() {
		return tipProvisao;
	}

	public void setCodConta(BigDecimal codConta) {
		this.codConta = codConta;
	}

	public void setValorProvisao(BigDecimal valorProvisao) {
		this.valorProvisao = valorProvisao;
	}

	public void setValorBaixa(BigDecimal valorBaixa) {
		this.valorBaixa = valorBaixa;
	}

	public void setValorSaldo(BigDecimal valorSaldo) {
		this.valorSaldo = valorSaldo;
	}

	public void setValorBase(BigDecimal valorBase) {
		this.valorBase = valorBase;
	}

	public void setValorParcela(BigDecimal valorParcela) {
		this.valorParcela = valorParcela;
	}

	public void setMesesDireito(BigDecimal mesesDireito) {
		this.mesesDireito = mesesDireito;
	}

	public void setDiasFerias(BigDecimal diasFerias) {
		this.diasFerias = diasFerias;
	}

	public void setValorMedia(BigDecimal valorMedia) {
		this.valorMedia = valorMedia;
	}

	public void setValorIncorporacao(BigDecimal valorIncorporacao) {
		this.valorIncorporacao = valorIncorporacao;
	}

	public void setSalBase(BigDecimal salBase) {
		this.salBase = salBase;
	}

	public void setTipProvisao(String tipProvisao) {
		this.tipProvisao = tipProvisao;
	}
}

/*
 * Holds one analysis result (texts, numeric id, score, sequence, unit and an optional chart) and
 * serializes it to a flat Gson JsonObject whose chartData entry nests the chart's own JSON.
 * Objects are built either completely through the full constructor or empty and then filled
 * through the setters.
 */
package br.com.meldaria.pes.model.analytics;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

public class AnalyticData {
	
	private String descricao;
	private String conclusao;
	private String detalhe;
	private String unidade;
	private BigDecimal id;
	private BigDecimal score;
	private BigDecimal sequencia;
	
	private ChartData chartData;
	
	/**
	 * Argument order is descricao, detalhe, conclusao, which differs from the field order;
	 * swapping the two middle strings still compiles because both are String.
	 */
	public AnalyticData(String descricao, String detalhe, String conclusao, BigDecimal id, BigDecimal score, BigDecimal sequencia, ChartData chartData, String unidade) {
		setDescricao(descricao);
		setConclusao(conclusao);
		setDetalhe(detalhe);
		setId(id);
		setScore(score);
		setSequencia(sequencia);
		setChartData(chartData);
		setUnidade(unidade);
	}
	
	/**
	 * Leaves every field null, so toJsonObject yields a null value for each key.
	 */
	public AnalyticData() {
		setDescricao(null);
		setConclusao(null);
		setDetalhe(null);
		setId(null);
		setScore(null);
		setSequencia(null);
		setChartData(null);
		setUnidade(null);
	}
	
	/**
	 * Keys are written in a fixed order, the BigDecimal fields go in as JSON numbers, and a
	 * missing chart becomes an explicit null chartData entry rather than an absent key.
	 */
	public JsonObject toJsonObject() {
		JsonObject returnJson = new JsonObject();
		returnJson.addProperty("descricao", getDescricao());
		returnJson.addProperty("detalhe", getDetalhe());
		returnJson.addProperty("conclusao", getConclusao());
		returnJson.addProperty("id", getId());
		returnJson.addProperty("score", getScore());
		returnJson.addProperty("sequencia", getSequencia());
		if(getChartData() != null) {
			returnJson.add("chartData", getChartData().toJsonObject());
		} else {
			returnJson.add("chartData", null);
		}
		returnJson.addProperty("unidade", getUnidade());
		
		
		return returnJson;
	}
	
	public String getUnidade() {
		return unidade;
	}

	public void setUnidade(String unidade) {
		this.unidade = unidade;
	}

	public String getDescricao() {
		return descricao;
	}

	public String getConclusao() {
		return conclusao;
	}

	public void setDescricao(String descricao) {
		this.descricao = descricao;
	}

	public void setConclusao(String conclusao) {
		this.conclusao = conclusao;
	}

	public String getDetalhe() {
		return detalhe;
	}

	public void setDetalhe(String detalhe) {
		this.detalhe = detalhe;
	}

	public BigDecimal getId() {
		return id;
	}

	public void setId(BigDecimal id) {
		this.id = id;
	}

	public BigDecimal getScore() {
		return score;
	}

	public void setScore(BigDecimal score) {
		this.score = score;
	}

	public BigDecimal getSequencia() {
		return sequencia;
	}

	public void setSequencia(BigDecimal sequencia) {
		this.sequencia = sequencia;
	}

	public ChartData getChartData() {
		return chartData;
	}

	public void setChartData(ChartData chartData) {
		this.chartData = chartData;
	}

}

/*
 * Describes one chart (type, items, axis labels, series labels and optional units) and renders it
 * as Gson JSON, each item through ChartItem.toJsonObject. Label arrays become arrays of single-key
 * objects, e.g. axis {"Jan", "Fev"} gives [{"label":"Jan"},{"label":"Fev"}].
 */
package br.com.meldaria.pes.model.analytics;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ChartData {
	
	private String chartType;
	private ArrayList<ChartItem> data;
	private String[] axis;
	private String[] series;
	private String[] unidades;
	
	/**
	 * Public flag copied into the isStacked entry; it stays false unless a caller sets it after
	 * construction.
	 */
	public boolean isStacked = false;
	
	/**
	 * Leaves unidades null, which serializes as a null unidades entry.
	 */
	public ChartData(String chartType, ArrayList<ChartItem> data, String[] axis, String[] series) {
		setChartType(chartType);
		setData(data);
		setAxis(axis);
		setSeries(series);
	}
	
	public ChartData(String chartType, ArrayList<ChartItem> data, String[] axis, String[] series, String[] unidades) {
		setChartType(chartType);
		setData(data);
		setAxis(axis);
		setSeries(series);
		setUnidades(unidades);
	}

	/**
	 * data, axis and series must be non-null because they are iterated directly; only unidades is
	 * optional. Keys are added in the order chartType, axis, data, series, unidades, isStacked.
	 */
	public JsonObject toJsonObject() {
		JsonArray dadosJsonArray = new JsonArray();
		JsonObject returnJson = new JsonObject();
		
		for (ChartItem analyticItem : data) {
			dadosJsonArray.add(analyticItem.toJsonObject());
		}
		returnJson.addProperty("chartType", getChartType());
		
		JsonArray eixosArray = new JsonArray();
		for (int i = 0; i < getAxis().length; i++) {
			JsonObject object = new JsonObject();
			object.addProperty("label", getAxis()[i]);
			
			eixosArray.add(object);	
		}
		
		JsonArray seriesArray = new JsonArray();
		for (int i = 0; i < getSeries().length; i++) {
			JsonObject object = new JsonObject();
			object.addProperty("label", getSeries()[i]);
			
			seriesArray.add(object);
		}
		
		// Stays null when no units were given, so the unidades entry is JSON null rather than an
		// empty array.
		JsonArray unidadesArray = null;
		if(getUnidades() != null) {
			unidadesArray = new JsonArray();
			for (int i = 0; i < getUnidades().length; i++) {
				JsonObject object = new JsonObject();
				object.addProperty("unidade", getUnidades()[i]);
				
				unidadesArray.add(object);
			}
		}
		
		returnJson.add("axis", eixosArray);		
		returnJson.add("data", dadosJsonArray);
		returnJson.add("series", seriesArray);
		returnJson.add("unidades", unidadesArray);
		returnJson.addProperty("isStacked", isStacked);
		
		return returnJson;
	}

	public String getChartType() {
		return chartType;
	}

	public void setChartType(String chartType) {
		this.chartType = chartType;
	}

	public ArrayList<ChartItem> getData() {
		return data;
	}

	public void setData(ArrayList<ChartItem> data) {
		this.data = data;
	}

	public String[] getAxis() {
		return axis;
	}

	public void setAxis(String[] axis) {
		this.axis = axis;
	}

	public String[] getSeries() {
		return series;
	}

	public void setSeries(String[] series) {
		this.series = series;
	}
	
	public String[] getUnidades() {
		return unidades;
	}

	public void setUnidades(String[] unidades) {
		this.unidades = unidades;
	}


}

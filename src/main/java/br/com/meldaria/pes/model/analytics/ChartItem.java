/*
 * One chart data point with a label, value, quantity, unit, optional child items and an optional
 * filter object, serialized to Gson JSON. The value is stored as an Object and written under the
 * key values according to its runtime type.
 */
package br.com.meldaria.pes.model.analytics;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;

public class ChartItem {
	
	private String label;
	private Object value;
	private int quantity;
	private String unidade;
	/**
	 * Child points. toJsonObject writes only their label, value and quantity, so deeper nesting,
	 * child units and child filters are not emitted.
	 */
	private ArrayList<ChartItem> data;
	private JsonObject filterValue;
	
	/**
	 * Leaves filterValue null, which serializes as a null filterValue entry.
	 */
	public ChartItem(String label, Object value, int quantity, String unity, ArrayList<ChartItem> data) {
		setLabel(label);
		setValue(value);
		setQuantity(quantity);
		setUnity(unity);
		setDados(data);
	}
	
	public ChartItem(String label, Object value, int quantity, String unity, ArrayList<ChartItem> data, JsonObject filterValue) {
		setLabel(label);
		setValue(value);
		setQuantity(quantity);
		setUnity(unity);
		setDados(data);
		setFilterValue(filterValue);
	}
	
	/**
	 * The data key appears only when the child list is non-null, and an empty list gives an empty
	 * array; ChartData, by contrast, always writes its data key. The unidade field is written
	 * under the key unity.
	 */
	public JsonObject toJsonObject() {
		JsonArray dadosJsonArray = new JsonArray();
		JsonObject returnJson = new JsonObject();
		
		if(data != null) {
		
			for (ChartItem analyticItem : data) {
				JsonObject analyticItemJson = new JsonObject();
				analyticItemJson.addProperty("label", analyticItem.getLabel());
				addObjectToJson(analyticItem.getValue(), analyticItemJson);
				analyticItemJson.addProperty("quantity", analyticItem.getQuantity());
				dadosJsonArray.add(analyticItemJson);
			}
			returnJson.add("data", dadosJsonArray);
		}
		returnJson.addProperty("label", getLabel());
		addObjectToJson(getValue(), returnJson);
		returnJson.addProperty("quantity", getQuantity());
		returnJson.addProperty("unity", getUnity());
		returnJson.add("filterValue", getFilterValue());
		
		return returnJson;
	}
	
	/**
	 * Checks the types in order and adds the first match under values; anything else, including
	 * null, becomes JSON null. JsonObject and JsonArray are checked before JsonElement but are
	 * added the same way.
	 */
	private void addObjectToJson(Object object, JsonObject analyticItemJson) {
		if(object instanceof Character){
			analyticItemJson.addProperty("values", (Character) object);
		} else if(object instanceof String) {
			analyticItemJson.addProperty("values", (String) object);
		} else if(object instanceof Number) {
			analyticItemJson.addProperty("values", (Number) object);
		} else if(object instanceof Boolean) {
			analyticItemJson.addProperty("values", (Boolean) object);
		} else if(object instanceof JsonObject) {
			analyticItemJson.add("values", (JsonObject) object);
		} else if(object instanceof JsonArray) {
			analyticItemJson.add("values", (JsonArray) object);
		} else if(object instanceof JsonElement) {
			analyticItemJson.add("values", (JsonElement) object);
		}
		else {
			analyticItemJson.add("values", null);
		}
	}

	public String getLabel() {
		return label;
	}

	public Object getValue() {
		return value;
	}

	public int getQuantity() {
		return quantity;
	}

	public ArrayList<ChartItem> getData() {
		return data;
	}

	public void setLabel(String descricao) {
		this.label = descricao;
	}

	public void setValue(Object resultado) {
		this.value = resultado;
	}

	public void setQuantity(int quantidade) {
		this.quantity = quantidade;
	}

	public void setDados(ArrayList<ChartItem> dados) {
		this.data = dados;
	}

	public String getUnity() {
		return unidade;
	}

	public void setUnity(String unidade) {
		this.unidade = unidade;
	}

	public JsonObject getFilterValue() {
		return filterValue;
	}

	public void setFilterValue(JsonObject filterValue) {
		this.filterValue = filterValue;
	}

}

/*
 * Builds the JSON body for a job posting from a vacancy record. fromJson reads the record's
 * upper-case fields into the public fields and maps the type code, addCustomField appends id/value
 * pairs, and toJson assembles the outgoing object. If setType has not succeeded before toJson,
 * "type" is written as JSON null.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;

public class GupyJob {
	public BigDecimal codAnuncio;
	public String descrVaga;
	public int numVaga;
	public String resumo;
	public BigDecimal salaryStartAt;
	public BigDecimal salaryEndsAt;
	private String type;
	private JsonArray customFields;

	/**
	 * Status, publication type and currency are fixed values. customFields is written as JSON null
	 * when no custom field was added, because Gson stores a null element as JsonNull.
	 */
	public JsonObject toJson() {
		JsonObject json = new JsonObject();
		json.addProperty("code", codAnuncio);
		json.addProperty("name", descrVaga);
		json.addProperty("numVacancies", numVaga);
		json.addProperty("description", resumo);
		json.addProperty("status", "waiting_approval");
		json.addProperty("publicationType", "external");
		json.addProperty("type", type);

		JsonObject salary = new JsonObject();
		salary.addProperty("startsAt", salaryStartAt);
		salary.addProperty("endsAt", salaryEndsAt);
		salary.addProperty("currency", "R$");
		json.add("salary", salary);
		json.add("customFields", customFields);

		return json;
	}

	/**
	 * Example: "E" gives vacancy_type_effective and "T" gives vacancy_type_temporary. Null or any
	 * other code throws a registered PES_E00491 error and leaves the previous type in place.
	 */
	public void setType(String type) throws Exception {
		if ("E".equals(type))
			this.type = "vacancy_type_effective";
		else if ("T".equals(type))
			this.type = "vacancy_type_temporary";
		else
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00491", new Exception("Tipo não reconhecido"));
	}

	/**
	 * Creates the array on first use. A repeated label is appended again, not replaced.
	 */
	public void addCustomField(String label, String value) {
		if (customFields == null)
			customFields = new JsonArray();
		JsonObject field = new JsonObject();
		field.addProperty("id", label);
		field.addProperty("value", value);
		customFields.add(field);
	}

	public void addCustomField(String label, int value) {
		if (customFields == null)
			customFields = new JsonArray();
		JsonObject field = new JsonObject();
		field.addProperty("id", label);
		field.addProperty("value", value);
		customFields.add(field);
	}

	/**
	 * The setType exception propagates, so a record with an unrecognised TIPVAGA yields no job.
	 */
	public static GupyJob fromJson(BigDecimal codAnuncio, JsonObject json) throws Exception {
		GupyJob job = new GupyJob();
		job.codAnuncio = codAnuncio;
		job.descrVaga = JsonUtils.getString(json, "DESCRVAGA");
		job.numVaga = JsonUtils.getInt(json, "NUVAGAS");
		job.resumo = JsonUtils.getString(json, "RESUMO");
		job.salaryStartAt = JsonUtils.getBigDecimal(json, "SALMIN");
		job.salaryEndsAt = JsonUtils.getBigDecimal(json, "SALMAX");
		job.setType(JsonUtils.getString(json, "TIPVAGA"));

		return job;
	}

}

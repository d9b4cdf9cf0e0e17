/*
 * Carries one employee's payroll provision for a reference timestamp, identified by company and
 * employee codes, together with a list of PayrollProvisionItem entries, and converts it to and
 * from a Gson JsonObject. toJson writes CODEMP, CODFUNC, REFERENCIA and an ITEMS array whose
 * per-item keys match those PayrollProvisionItem.fromJson reads. fromJson rebuilds the object by
 * parsing REFERENCIA and handing each ITEMS element to that method. The two generation flags live
 * only in memory: neither toJson nor fromJson touches them, so a round trip resets them to true.
 */
package br.com.meldaria.pes.model.folha;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;

public class PayrollProvision {

	private BigDecimal codEmp;

	private BigDecimal codFunc;

	private Timestamp dataRef;

	private ArrayList<PayrollProvisionItem> provisionItems;
	
	private Boolean geraProvisaoFerias = true;
	
	private Boolean geraProvisaoDecimoTerceiro = true;
	
	public PayrollProvision() {

	}

	/**
	 * Only this constructor creates the item list. With the no-arg constructor the list stays null
	 * until setProvisionItems is called, and toJson needs both a non-null list and a non-null
	 * dataRef.
	 */
	public PayrollProvision(BigDecimal codEmp, BigDecimal codFunc, Timestamp dataRef) {

		this.codEmp = codEmp;
		this.codFunc = codFunc;
		this.dataRef = dataRef;

		provisionItems = new ArrayList<PayrollProvisionItem>();
	}

	public JsonObject toJson() {

		JsonObject object = new JsonObject();

		object.addProperty("CODEMP", this.getCodEmp());
		object.addProperty("CODFUNC", this.getCodFunc());
		// Timestamp.toString gives yyyy-mm-dd hh:mm:ss followed by a fraction of seconds. fromJson
		// reads this back with a pattern that stops at the seconds, and SimpleDateFormat.parse
		// ignores trailing text, so only whole seconds survive a round trip.
		object.addProperty("REFERENCIA", this.getDataRef().toString());

		JsonArray provisionArray = new JsonArray();

		for (int i = 0; i < provisionItems.size(); i++) {

			PayrollProvisionItem provision = provisionItems.get(i);
			JsonObject provisionObj = new JsonObject();

			provisionObj.addProperty("CODCTACTB", provision.getCodConta());
			provisionObj.addProperty("DIASFERIAS", provision.getDiasFerias());
			provisionObj.addProperty("MESESDIREITO", provision.getMesesDireito());
			provisionObj.addProperty("TIPPROVISAO", provision.getTipProvisao());
			provisionObj.addProperty("VLRSALARIO", provision.getSalBase());
			provisionObj.addProperty("BAIXA", provision.getValorBaixa());
			provisionObj.addProperty("VLRBASE", provision.getValorBase());
			provisionObj.addProperty("VLRINCORPORACAO", provision.getValorIncorporacao());
			provisionObj.addProperty("VLRMEDIA", provision.getValorMedia());
			provisionObj.addProperty("VLRPARCELA", provision.getValorParcela());
			provisionObj.addProperty("VLRPROVISAO", provision.getValorProvisao());
			provisionObj.addProperty("SALDO", provision.getValorSaldo());

			provisionArray.add(provisionObj);
		}

		object.add("ITEMS", provisionArray);
		return object;
	}

	/**
	 * A REFERENCIA that does not match the pattern raises the checked ParseException, which is
	 * covered by throws Exception. A new formatter is made on each call, so no SimpleDateFormat is
	 * shared between callers.
	 */
	public static PayrollProvision fromJson(JsonObject object) throws Exception {

		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		
		PayrollProvision provision = new PayrollProvision();
		provision.setCodEmp(JsonUtils.getBigDecimal(object, "CODEMP"));
		provision.setCodFunc(JsonUtils.getBigDecimal(object, "CODFUNC"));
		provision.setDataRef(new Timestamp(sdf.parse(JsonUtils.getString(object, "REFERENCIA")).getTime()));
		
		ArrayList<PayrollProvisionItem> provisionItems = new ArrayList<PayrollProvisionItem>();
		// ITEMS must be present and be an array, because object.get returns null for a missing key
		// and getAsJsonArray throws for other element types. An empty array gives an empty,
		// non-null item list.
		JsonArray provisionArray = object.get("ITEMS").getAsJsonArray();
		
		Iterator<JsonElement> iterator = provisionArray.iterator();

		while (iterator.hasNext()) {

			JsonObject provisionObj = iterator.next().getAsJsonObject();

			provisionItems.add(PayrollProvisionItem.fromJson(provisionObj));
		}
		
		provision.setProvisionItems(provisionItems);

		return provision;
	}
	
	/**
	 * Drops the codes, the date and the item list but leaves the two flags. After this call toJson
	 * fails on the null date, so call it only once the object is no longer used.
	 */
	public void releaseResources() {

		codEmp = null;
		codFunc = null;
		dataRef = null;
		provisionItems = null;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public Timestamp getDataRef() {
		return dataRef;
	}

	/**
	 * Returns the held list itself, so changes the caller makes show up in later toJson output.
	 */
	public ArrayList<PayrollProvisionItem> getProvisionItems() {
		return provisionItems;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}

	public void setDataRef(Timestamp dataRef) {
		this.dataRef = dataRef;
	}

	public void setProvisionItems(ArrayList<PayrollProvisionItem> provisionItems) {
		this.provisionItems = provisionItems;
	}

	public Boolean getGeraProvisaoFerias() {
		return geraProvisaoFerias;
	}

	public void setGeraProvisaoFerias(Boolean geraProvisaoFerias) {
		this.geraProvisaoFerias = geraProvisaoFerias;
	}

	public Boolean getGeraProvisaoDecimoTerceiro() {
		return geraProvisaoDecimoTerceiro;
	}

	public void setGeraProvisaoDecimoTerceiro(Boolean geraProvisaoDecimoTerceiro) {
		this.geraProvisaoDecimoTerceiro = geraProvisaoDecimoTerceiro;
	}
}

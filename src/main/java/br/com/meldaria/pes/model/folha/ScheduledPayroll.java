/*
 * Holds one scheduled payroll request and converts it to and from a JSON object with upper-case
 * keys. Each setter that takes an object rejects null, and the string ones also reject an empty
 * string. On rejection the setter registers an error code through SKError and throws the result as
 * an IllegalArgumentException. Date strings are parsed, and toJson formats both timestamps, with
 * the single dd/MM/yyyy HH:mm:ss formatter. fromJson goes through every setter, so a missing key
 * or an invalid value makes the whole conversion throw.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ScheduledPayroll {

	/**
	 * SimpleDateFormat keeps mutable state and is not thread-safe. Each object has its own
	 * instance, so one ScheduledPayroll must not be parsed or formatted from several threads at
	 * once.
	 */
	final private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	private String datRef;
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	private String tipFolha;
	private String parametros;
	private BigDecimal codUsu;
	private Timestamp dtAgend;
	private Timestamp dtPronto;
	private String concluido;
	
	public void setDatRef(String dtRef) {
		if(dtRef == null || dtRef.isEmpty())
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00151", new IllegalArgumentException());
		}
		this.datRef = dtRef;
	}

	public void setCodEmp(BigDecimal codEmp) {
		if(codEmp == null)
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00152", new IllegalArgumentException());
		}
		this.codEmp = codEmp;
	}

	public void setCodFunc(BigDecimal codFunc) {
		if(codFunc == null)
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00151", new IllegalArgumentException());
		}
		this.codFunc = codFunc;
	}

	public void setTipFolha(String tipFolha) {
		if(tipFolha == null || tipFolha.isEmpty())
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00152", new IllegalArgumentException());
		}
		this.tipFolha = tipFolha;
	}

	public void setParametro(String parametros) {
		if(parametros == null || parametros.isEmpty())
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00151", new IllegalArgumentException());
		}
		this.parametros = parametros;
	}
	
	public void setParametro(JsonObject parametros) {
		if(parametros == null || parametros.isJsonNull())
		{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00152", new IllegalArgumentException());
		}
		this.parametros = parametros.toString();
	}
	
	public void setCodUsu(BigDecimal codUsu) {
		if(codUsu == null) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00330", new IllegalArgumentException());
		}
		this.codUsu = codUsu;
	}

	public void setDtAgend(Timestamp dtAgend) {	
		if(dtAgend != null) {
			this.dtAgend = dtAgend;
		}
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00151", new IllegalArgumentException());
		}
	}
	
	public void setDtAgend(String dtAgend) {
		if(dtAgend != null && !dtAgend.isEmpty()) {
			try {
				// SimpleDateFormat is lenient by default: an out-of-range day or hour rolls over
				// into the next unit instead of failing. parse(String) also ignores text after the
				// pattern, so only input it cannot read from the start reaches the catch.
				this.dtAgend = new Timestamp(sdf.parse(dtAgend).getTime());
			} catch (ParseException e) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00151", new IllegalArgumentException());
			}
		}
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00151", new IllegalArgumentException());
		}
	}
	
	public void setDtPronto(Timestamp dtPronto) {
		if(dtPronto != null) {
			this.dtPronto = dtPronto;
		}
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00152", new IllegalArgumentException());
		}
	}
	
	public void setDtPronto(String dtPronto) {
		if(dtPronto != null && !dtPronto.isEmpty()) {
			try {
				this.dtPronto = new Timestamp(sdf.parse(dtPronto).getTime());
			} catch (ParseException e) {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00152", new IllegalArgumentException());
			}
		}
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00152", new IllegalArgumentException());
		}
	}
	
	public void setConcluido(String concluido) {
		// Accepts values contained in "SN", such as "S" and "N". Null and any other text throw
		// with PES_E00331.
		if(concluido != null && "SN".contains(concluido)) {
			this.concluido = concluido;
		}
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00331", new IllegalArgumentException());	
		}
	}
	
	/**
	 * The boolean overload never fails: true stores "S" and false stores "N", the same codes the
	 * string overload accepts.
	 */
	public void setConcluido(boolean concluido) {
		if(concluido) {
			this.concluido = "S";
		}
		else {
			this.concluido = "N";
		}
	}
	
	public String getDtRef() {
		return datRef;
	}

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public String getTipFolha() {
		return tipFolha;
	}

	public String getParametros() {
		return parametros;
	}
	
	public BigDecimal getCodUsu() {
		return codUsu;
	}
	
	public Timestamp getDtAgend() {
		return dtAgend;
	}

	public Timestamp getDtPronto() {
		return dtPronto;
	}
	
	public String getConcluido() {
		return concluido;
	}	
		
	/**
	 * Requires concluido to be set first; otherwise equals is called on null and throws
	 * NullPointerException.
	 */
	public boolean isConcluido() {
		return concluido.equals("S");
	}
	
	/**
	 * dtAgend, dtPronto and parametros must already be set: getTime() is called on both
	 * timestamps, and the stored parametros text is turned back into a JSON object.
	 */
	public JsonObject toJson() {
		JsonObject aux = new JsonObject();
		aux.addProperty("REFERENCIA", this.datRef);
		aux.addProperty("CODEMP", this.codEmp);
		aux.addProperty("CODFUNC", this.codFunc);
		aux.addProperty("TIPFOLHA", this.tipFolha);
		aux.add("PARAMETROS", JsonUtils.convertStringToJsonObject(this.parametros));
		aux.addProperty("CODUSU", this.codUsu);
		aux.addProperty("DTAGEND", sdf.format(new Date(dtAgend.getTime())));
		aux.addProperty("DTPRONTO", sdf.format(new Date(dtPronto.getTime())));
		aux.addProperty("CONCLUIDO", this.concluido);
		return aux;
	}
	
	/**
	 * Fields are read as primitives, except PARAMETROS, which is read as an object. A missing key
	 * makes getAsJsonPrimitive return null, and the chained getter throws NullPointerException
	 * before the setter runs.
	 */
	public static ScheduledPayroll fromJson(JsonObject input){
		ScheduledPayroll aux = new ScheduledPayroll();
		aux.setCodEmp(input.getAsJsonPrimitive("CODEMP").getAsBigDecimal());
		aux.setCodFunc(input.getAsJsonPrimitive("CODFUNC").getAsBigDecimal());
		aux.setCodUsu(input.getAsJsonPrimitive("CODUSU").getAsBigDecimal());
		aux.setConcluido(input.getAsJsonPrimitive("CONCLUIDO").getAsString());
		aux.setDatRef(input.getAsJsonPrimitive("REFERENCIA").getAsString());
		// DTAGEND and DTPRONTO must be strings in the formatter's pattern, which is what toJson
		// writes, so a round trip keeps them to the second.
		aux.setDtAgend(input.getAsJsonPrimitive("DTAGEND").getAsString());
		aux.setDtPronto(input.getAsJsonPrimitive("DTPRONTO").getAsString());
		// The JsonObject overload stores the object's toString(), so parametros holds JSON text
		// after fromJson, as toJson expects.
		aux.setParametro(input.getAsJsonObject("PARAMETROS"));
		aux.setTipFolha(input.getAsJsonPrimitive("TIPFOLHA").getAsString());
		return aux;
	}
}

/*
 * Holds one payroll event line as a mutable bean: its codes, type, description, sequence, index,
 * value, unit, origin data, audit fields and S/N flags. Several setters check their input and
 * throw an IllegalArgumentException that is first passed through SKError.registry with a code;
 * other setters swap null for a default instead. toJson flattens the fields into a JsonObject with
 * uppercase keys. fromJson reads the same keys back through the setters, so the checks run again.
 * Both timestamps go through shared static date formats, and every use of them is synchronized on
 * the format instance.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PayrollItem {

	/**
	 * Required by setCodEve, which rejects null. Every message from getErrorDescription includes
	 * it, so it should be set before the other checked setters run.
	 */
	private BigDecimal codEve;

	private BigDecimal codOrigEve;

	private BigDecimal codForm;

	private int tipoEve;

	private String descEve;

	/**
	 * Primitive ints start at 0. toJson always writes SEQUENCIA and SEQORIG, even when they were
	 * never set.
	 */
	private int seqEve;
	private int seqOrigEve;

	private BigDecimal indEve;

	private BigDecimal valEve;

	/**
	 * setUnidEve limits this to a substring of "VHDQ". It stays null when fromJson sees a JSON
	 * null UNIDADE.
	 */
	private String unidEve;

	/**
	 * The setter turns null into BigDecimal.ZERO, but the field starts as null. A fresh item
	 * therefore serializes VLRORIG as JSON null, and INDORIG below behaves the same way.
	 */
	private BigDecimal vlrOrigEve;

	private BigDecimal indOrigEve;

	private Timestamp dhalterEve;

	private Timestamp dtRefOrig;

	private String tipFolOrig;

	/**
	 * Both constructors set this to "N". setDigitadoEve only accepts substrings of "SN".
	 */
	private String digitadoEve;

	/**
	 * fromJson ignores the CODUSU key and fills this from the current authentication.
	 */
	private BigDecimal codusuEve;

	private BigDecimal codParcPens;


	private String nomeusuEve;

	private String baseLiqEve;

	private String acumulador;

	/**
	 * Either "S", "N" or null. setProtegido leaves it unchanged when given null or an empty
	 * string.
	 */
	private String protegido;

	private String usadoesocial;

	private String incSobreMedias;

	private String integraCtb;

	private String imprimeHolerite;

	private String obs;

	private String reflexivos;
	
	private String identificacao;

	private String indenizacaoApi;

	/**
	 * SimpleDateFormat keeps mutable state, so these shared static instances are only used inside
	 * synchronized blocks on the instance itself. The full pattern has no milliseconds, so a
	 * DHALTER round trip drops the sub-second part.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	/**
	 * Date-only pattern for DTREFORIG. A round trip through toJson and fromJson brings the value
	 * back at midnight of the same day.
	 */
	private static final SimpleDateFormat sdf2 = new SimpleDateFormat("dd/MM/yyyy");


	/**
	 * Every other field stays null or 0 until a setter or fromJson fills it in.
	 */
	public PayrollItem() {
		digitadoEve = "N";
	}

	/**
	 * Assigns the fields directly and skips the setter checks. A null code, empty description or
	 * null index is accepted here, while the setters would reject it.
	 */
	public PayrollItem(BigDecimal codEve, int tipoEve, String descEve, int seqEve, BigDecimal indEve,
					   BigDecimal valEve) {
		this.codEve = codEve;
		this.tipoEve = tipoEve;
		this.descEve = descEve;
		this.seqEve = seqEve;
		this.indEve = indEve;
		this.valEve = valEve;
		digitadoEve = "N";
	}

	
	public BigDecimal getCodParcPens() {
		return codParcPens;
	}
	
	public void setCodParcPens(BigDecimal codParcPens) {
		this.codParcPens = codParcPens;
	}

	public BigDecimal getCodOrigEve() {
		return codOrigEve;
	}

	public void setCodOrigEve(BigDecimal codOrigEve) {
		this.codOrigEve = codOrigEve;
	}

	public BigDecimal getCodEve() {
		return codEve;
	}

	public BigDecimal getCodForm() {
		return codForm;
	}

	public String getReflexivos() {
		return reflexivos;
	}
	
	public String getIdentificacao() {
		return identificacao;
	}

	public int getTipoEve() {
		return tipoEve;
	}

	public Timestamp getDtRefOrig() {
		return dtRefOrig;
	}

	public String getTipFolOrig() {
		return tipFolOrig;
	}

	public void setDtRefOrig(Timestamp dtRefOrig) {
		this.dtRefOrig = dtRefOrig;
	}

	public void setTipFolOrig(String tipFolOrig) {
		this.tipFolOrig = tipFolOrig;
	}

	public String getDescEve() {
		return descEve;
	}

	public int getSeqEve() {
		return seqEve;
	}

	public int getSeqOrigEve() {
		return seqOrigEve;
	}

	public void setSeqOrigEve(int seqOrig) {
		this.seqOrigEve = seqOrig;
	}

	public BigDecimal getIndEve() {
		return indEve;
	}

	public BigDecimal getValEve() {
		return valEve;
	}

	public String getUnidEve() {
		return unidEve;
	}

	public BigDecimal getVlrOrigEve() {
		return vlrOrigEve;
	}

	public Timestamp getDhalterEve() {
		return dhalterEve;
	}

	public String getDigitadoEve() {
		return digitadoEve;
	}

	public BigDecimal getCodUsuEve() {
		return codusuEve;
	}

	public String getBaseLiquido() {
		return baseLiqEve;
	}

	public String getAcumulador() {
		return acumulador;
	}

	public BigDecimal getIndOrigEve() {
		return indOrigEve;
	}

	public String getNomeUsuEve() {
		return nomeusuEve;
	}

	public String getIncSobreMedias() {
		return incSobreMedias;
	}

	public String getIntegraCtb() {
		return integraCtb;
	}

	/**
	 * SKError.registry returns the exception it is given, and the cast lets it be rethrown. This
	 * message has no "Evento :" prefix because there is no code to show yet.
	 */
	public void setCodEve(BigDecimal codEve) {
		if (codEve != null)
			this.codEve = codEve;
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00311",
					new IllegalArgumentException("Código do evento não informado."));
		}
	}

	public void setCodForm(BigDecimal codForm) {
		this.codForm = codForm;
	}

	public void setReflexivos(String reflexivos) {
		this.reflexivos = reflexivos;
	}

	public void setIdentificacao(String identificacao) {
		this.identificacao = identificacao;
	}

	public void setTipoEve(int tipoEve) {
		this.tipoEve = tipoEve;
	}

	/**
	 * Null and the empty string are both rejected. The message carries the current codEve, for
	 * example "Evento : 123 - Descrição não informada.".
	 */
	public void setDescEve(String descEve) {
		if ((descEve != null) && !descEve.isEmpty())
			this.descEve = descEve;
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00312",
					new IllegalArgumentException(getErrorDescription("Descrição não informada.")));
		}
	}

	/**
	 * Fails on null or empty input, but takes any other string without checking its content.
	 * setIntegraCtb below follows the same rule.
	 */
	public void setIncSobreMedias(String incSobreMedias) {
		if ((incSobreMedias != null) && !incSobreMedias.isEmpty())
			this.incSobreMedias = incSobreMedias;
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00313",
					new IllegalArgumentException(getErrorDescription("Campo 'Incide sobre médias' não configurado corretamente.")));
		}
	}

	public void setIntegraCtb(String integraCtb) {
		if ((integraCtb != null) && !integraCtb.isEmpty())
			this.integraCtb = integraCtb;
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00314",
					new IllegalArgumentException(getErrorDescription("Campo 'Integra contabilidade' não configurado corretamente.")));
		}
	}

	public void setSeqEve(int seqEve) {
		this.seqEve = seqEve;
	}

	/**
	 * Unlike setValEve, a null index throws instead of becoming zero.
	 */
	public void setIndEve(BigDecimal indEve) {
		if (indEve != null)
			this.indEve = indEve;
		else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00315",
					new IllegalArgumentException(getErrorDescription("Índice do evento não informado.")));
		}
	}

	/**
	 * A null value is stored as BigDecimal.ZERO, so a value set through this setter is never null
	 * afterwards.
	 */
	public void setValEve(BigDecimal valEve) {
		if (valEve == null)
			this.valEve = BigDecimal.ZERO;
		else
			this.valEve = valEve;
	}

	/**
	 * The check is String.contains against "VHDQ". "V" passes and "X" throws, and the empty string
	 * or joined letters such as "HD" also pass.
	 */
	public void setUnidEve(String unid) {
		if (unid != null && "VHDQ".contains(unid)) {
			this.unidEve = unid;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00316",
					new IllegalArgumentException(getErrorDescription("Unidade não informada ou não atende a especificação (V - Valor, H - Horas, D - Dias, Q - Quantidade).")));
		}
	}

	public void setCodUsuEve(BigDecimal codUsu) {
		codusuEve = codUsu;
	}

	/**
	 * The name differs from getVlrOrigEve. Null becomes BigDecimal.ZERO here, as in setIndOrigEve.
	 */
	public void setVlrOriEve(BigDecimal vlrOrig) {
		if (vlrOrig == null)
			this.vlrOrigEve = BigDecimal.ZERO;
		else
			this.vlrOrigEve = vlrOrig;
	}

	public void setDhalterEve(Timestamp dh) {
		dhalterEve = dh;
	}

	/**
	 * The check is a substring test against "SN". "S" and "N" pass, and so do "" and "SN". Null or
	 * any other text throws PES_E00318.
	 */
	public void setDigitadoEve(String dg) {
		if (dg != null && "SN".contains(dg)) {
			this.digitadoEve = dg;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00318",
					new IllegalArgumentException(getErrorDescription("Campo 'Digitado' não informado ou não atende a especificação (S - Sim, N - Não).")));
		}
	}

	public void setBaseLiqEve(String bl) {
		this.baseLiqEve = bl;
	}

	public void setAcumulador(String acu) {
		this.acumulador = acu;
	}

	public void setIndOrigEve(BigDecimal ind) {
		if (ind == null)
			this.indOrigEve = BigDecimal.ZERO;
		else
			this.indOrigEve = ind;
	}

	public void setNomeUsuEve(String nome) {
		nomeusuEve = nome;
	}

	/**
	 * Null or empty input is ignored and keeps the previous value. Any other input must be exactly
	 * "S" or "N", or PES_E00320 is thrown.
	 */
	public void setProtegido(String protegido) {
		if ((protegido != null) && !protegido.isEmpty()) {
			if (protegido.equals("N") || protegido.equals("S"))
				this.protegido = protegido;
			else {
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00320",
						new IllegalArgumentException(getErrorDescription("Campo 'Protegido' não informado ou não atende a especificação (S - Sim, N - Não).")));
			}
		}
	}

	public String getProtegido() {
		return this.protegido;

	}

	/**
	 * Never throws. Null, empty or anything that is not a substring of "NS" is stored as "N".
	 */
	public void setUsadoESocial(String usado) {
		if ((usado == null) || usado.isEmpty() || !("NS".contains(usado)))
			usado = "N";
		this.usadoesocial = usado;
	}

	public String getUsadoESocial() {
		return this.usadoesocial;
	}

	public String getImprimeHolerite() {
		return imprimeHolerite;
	}

	/**
	 * Null or empty input becomes "S". Any other string is stored as given.
	 */
	public void setImprimeHolerite(String imprimeHolerite) {
		if ((imprimeHolerite != null) && !imprimeHolerite.isEmpty())
			this.imprimeHolerite = imprimeHolerite;
		else
			this.imprimeHolerite = "S";
	}

	public String getObs() {
		return obs;
	}

	public void setObs(String obs) {
		this.obs = obs;
	}

	public String getIndenizacaoApi() {
		return indenizacaoApi;
	}

	public void setIndenizacaoApi(String indenizacaoApi) {
		this.indenizacaoApi = indenizacaoApi;
	}

	/**
	 * Gson's addProperty turns a null Number or String into JSON null. BASELIQ, ACUMULADOR and
	 * NOMEUSU are left out when null, and the two dates are written as "" when null. obs is not
	 * written.
	 */
	public JsonObject toJson() {
		JsonObject aux = new JsonObject();
		aux.addProperty("CODIGO", codEve);
		aux.addProperty("CODFORM", codForm);
		aux.addProperty("REFLEXIVOS", reflexivos);
		aux.addProperty("IDENTIFICACAO", identificacao);
		// The description is sent through AnalyticUtils.upperCaseFirsts, so the DESC written here
		// can differ from descEve.
		aux.addProperty("DESC", AnalyticUtils.upperCaseFirsts(descEve));
		aux.addProperty("INDICE", indEve);
		aux.addProperty("SEQUENCIA", seqEve);
		aux.addProperty("TIPOEVE", tipoEve);
		aux.addProperty("VALOR", valEve);
		aux.addProperty("UNIDADE", unidEve);
		aux.addProperty("VLRORIG", vlrOrigEve);
		aux.addProperty("INDORIG", indOrigEve);
		aux.addProperty("SEQORIG", seqOrigEve);
		aux.addProperty("CODEVEORIG", codOrigEve);
		aux.addProperty("TIPFOLORIG", tipFolOrig);
		// fromJson treats "" as no date, which is why a missing date is written as "" rather than
		// left out.
		if (dtRefOrig != null) {
			synchronized (sdf2) {
				aux.addProperty("DTREFORIG", sdf2.format(dtRefOrig));
			}
		} else {
			aux.addProperty("DTREFORIG", "");
		}
		if (dhalterEve != null) {
			synchronized (sdf) {
				aux.addProperty("DHALTER", sdf.format(new Date(dhalterEve.getTime())));
			}
		} else {
			aux.addProperty("DHALTER", "");
		}
		if (baseLiqEve != null) {
			aux.addProperty("BASELIQ", baseLiqEve);
		}
		if (acumulador != null)
			aux.addProperty("ACUMULADOR", acumulador);
		aux.addProperty("DIGITADO", digitadoEve);
		aux.addProperty("CODUSU", codusuEve);

		if (nomeusuEve != null)
			aux.addProperty("NOMEUSU", nomeusuEve);

		aux.addProperty("PROTEGIDO", protegido);
		aux.addProperty("USADOESOCIAL", usadoesocial);
		aux.addProperty("INCSOBREMEDIAS", incSobreMedias);
		aux.addProperty("INTEGRACTB", integraCtb);
		aux.addProperty("IMPHOLLERIT", imprimeHolerite);
		aux.addProperty("CODPARCPENS", codParcPens);
		aux.addProperty("INDENIZACAOAPI", indenizacaoApi);

		return aux;
	}

	/**
	 * Rebuilds an item from the object produced by toJson. CODIGO, DESC,
	 * DHALTER, DIGITADO, INDICE, SEQUENCIA, TIPOEVE, UNIDADE and VALOR are read without a presence
	 * check, so each key must exist. For every key except UNIDADE, a JSON null value also fails.
	 * The other keys are optional, and each is left at its default when absent or null. Throws
	 * ParseException when a date string does not match the expected pattern.
	 */
	public static PayrollItem fromJson(JsonObject input) throws Exception {
		// Starting from the no-argument constructor means DIGITADO defaults to "N" before it is
		// overwritten, and fields with no key stay null or 0.
		PayrollItem aux = new PayrollItem();

		String nomeUsu = null;

		if (input.get("ACUMULADOR") != null && !input.get("ACUMULADOR").isJsonNull())
			aux.setAcumulador(input.getAsJsonPrimitive("ACUMULADOR").getAsString());
		if (input.get("BASELIQ") != null && !input.get("BASELIQ").isJsonNull())
			aux.setBaseLiqEve(input.getAsJsonPrimitive("BASELIQ").getAsString());
		// Set early, before the checked setters below, so their error messages show the real event
		// code and not "null".
		aux.setCodEve(input.getAsJsonPrimitive("CODIGO").getAsBigDecimal());
		// A missing or null CODFORM clears the field explicitly, while a missing REFLEXIVOS or
		// IDENTIFICACAO becomes "".
		if (input.get("CODFORM") != null && !input.get("CODFORM").isJsonNull())
			aux.setCodForm(input.getAsJsonPrimitive("CODFORM").getAsBigDecimal());
		else 
			aux.setCodForm(null);
		if (input.get("REFLEXIVOS") != null  && !input.get("REFLEXIVOS").isJsonNull())
			aux.setReflexivos(input.getAsJsonPrimitive("REFLEXIVOS").getAsString());
		else
			aux.setReflexivos("");
		if (input.get("IDENTIFICACAO") != null  && !input.get("IDENTIFICACAO").isJsonNull())
			aux.setIdentificacao(input.getAsJsonPrimitive("IDENTIFICACAO").getAsString());
		else
			aux.setIdentificacao("");
		// The user code always comes from the active authentication, so whoever deserializes the
		// item becomes its recorded user.
		aux.setCodUsuEve(AuthenticationInfo.getCurrent().getUserID());
		aux.setDescEve(input.getAsJsonPrimitive("DESC").getAsString());
		// toJson writes "" for a null DHALTER. This branch turns it back into null instead of
		// trying to parse it.
		String dhalter = input.getAsJsonPrimitive("DHALTER").getAsString();

		if (dhalter != null && !dhalter.isEmpty()) {
			// Parsing shares the static formatter with toJson, so it takes the same lock. An
			// unreadable string throws ParseException out of fromJson.
			synchronized (sdf) {
				aux.setDhalterEve(new Timestamp(sdf.parse(dhalter).getTime()));
			}
		} else {
			aux.setDhalterEve(null);
		}

		aux.setDigitadoEve(input.getAsJsonPrimitive("DIGITADO").getAsString());
		aux.setIndEve(input.getAsJsonPrimitive("INDICE").getAsBigDecimal());
		aux.setSeqEve(input.getAsJsonPrimitive("SEQUENCIA").getAsInt());
		aux.setTipoEve(input.getAsJsonPrimitive("TIPOEVE").getAsInt());

		// A JSON null here leaves unidEve null and skips setUnidEve, which would throw on null.
		if (!input.get("UNIDADE").isJsonNull())
			aux.setUnidEve(input.getAsJsonPrimitive("UNIDADE").getAsString());
		aux.setValEve(input.getAsJsonPrimitive("VALOR").getAsBigDecimal());
		if (input.get("VLRORIG") != null && !input.get("VLRORIG").isJsonNull())
			aux.setVlrOriEve(input.getAsJsonPrimitive("VLRORIG").getAsBigDecimal());
		if (input.get("INDORIG") != null && !input.get("INDORIG").isJsonNull())
			aux.setIndOrigEve(input.getAsJsonPrimitive("INDORIG").getAsBigDecimal());
		if (input.get("SEQORIG") != null && !input.get("SEQORIG").isJsonNull())
			aux.setSeqOrigEve(JsonUtils.getInt(input, "SEQORIG"));
		if (input.get("TIPFOLORIG") != null && !input.get("TIPFOLORIG").isJsonNull())
			aux.setTipFolOrig(JsonUtils.getString(input, "TIPFOLORIG"));
		if (input.get("CODEVEORIG") != null && !input.get("CODEVEORIG").isJsonNull())
			aux.setCodOrigEve(JsonUtils.getBigDecimal(input, "CODEVEORIG"));
		// An empty DTREFORIG, as toJson writes for a null date, is skipped and leaves dtRefOrig
		// null.
		if (input.get("DTREFORIG") != null && !input.get("DTREFORIG").isJsonNull()&& !(JsonUtils.getString(input, "DTREFORIG").isEmpty())) {
			synchronized (sdf2) {
				aux.setDtRefOrig(new Timestamp(sdf2.parse(JsonUtils.getString(input, "DTREFORIG")).getTime()));
			}
		}
		if (input.get("NOMEUSU") != null && !input.get("NOMEUSU").isJsonNull())
			nomeUsu = input.getAsJsonPrimitive("NOMEUSU").getAsString();

		if (input.get("INDENIZACAOAPI") != null && !input.get("INDENIZACAOAPI").isJsonNull())
			aux.setIndenizacaoApi(JsonUtils.getString(input, "INDENIZACAOAPI"));

		// An empty NOMEUSU becomes null, so a later toJson leaves the key out.
		if (nomeUsu != null && !nomeUsu.isEmpty()) {
			aux.setNomeUsuEve(nomeUsu);
		} else {
			aux.setNomeUsuEve(null);
		}

		// An empty PROTEGIDO string reaches setProtegido and is ignored there, which leaves the
		// field null.
		if (input.get("PROTEGIDO") != null && !input.get("PROTEGIDO").isJsonNull())
			aux.setProtegido(input.getAsJsonPrimitive("PROTEGIDO").getAsString());
		if (input.get("USADOESOCIAL") != null && !input.get("USADOESOCIAL").isJsonNull())
			aux.setUsadoESocial(input.getAsJsonPrimitive("USADOESOCIAL").getAsString());
		// These two setters reject an empty string, so a present but empty INCSOBREMEDIAS or
		// INTEGRACTB makes fromJson throw.
		if (input.get("INCSOBREMEDIAS") != null && !input.get("INCSOBREMEDIAS").isJsonNull())
			aux.setIncSobreMedias(input.getAsJsonPrimitive("INCSOBREMEDIAS").getAsString());
		if (input.get("INTEGRACTB") != null && !input.get("INTEGRACTB").isJsonNull())
			aux.setIntegraCtb(input.getAsJsonPrimitive("INTEGRACTB").getAsString());
		// An empty IMPHOLLERIT becomes "S" in the setter. A missing or null key leaves the field
		// null.
		if (input.get("IMPHOLLERIT") != null && !input.get("IMPHOLLERIT").isJsonNull())
			aux.setImprimeHolerite(input.getAsJsonPrimitive("IMPHOLLERIT").getAsString());
		// As with CODFORM, a missing or null key clears the field explicitly.
		if (input.get("CODPARCPENS") != null && !input.get("CODPARCPENS").isJsonNull()) 
			aux.setCodParcPens(input.getAsJsonPrimitive("CODPARCPENS").getAsBigDecimal());
		else
			aux.setCodParcPens(null);
		return aux;
	}

	/**
	 * Adds the current event code as a prefix so the registered error shows which event failed. A
	 * null code prints as "null".
	 */
	private String getErrorDescription(String customDescription) {
		return "Evento : " + getCodEve() + " - " + customDescription;
	}

	/**
	 * Includes every field except indenizacaoApi. Dates print in Timestamp's own format, not
	 * through the shared formatters.
	 */
	@Override
	public String toString() {
		return "PayrollItem [codEve=" + codEve + ", codOrigEve=" + codOrigEve + ", codForm=" + codForm + ", tipoEve="
				+ tipoEve + ", descEve=" + descEve + ", seqEve=" + seqEve + ", seqOrigEve=" + seqOrigEve + ", indEve="
				+ indEve + ", valEve=" + valEve + ", unidEve=" + unidEve + ", vlrOrigEve=" + vlrOrigEve + ", indOrigEve="
				+ indOrigEve + ", dhalterEve=" + dhalterEve + ", dtRefOrig=" + dtRefOrig + ", tipFolOrig=" + tipFolOrig
				+ ", digitadoEve=" + digitadoEve + ", codusuEve=" + codusuEve + ", nomeusuEve=" + nomeusuEve
				+ ", baseLiqEve=" + baseLiqEve + ", acumulador=" + acumulador + ", protegido=" + protegido
				+ ", usadoesocial=" + usadoesocial + ", incSobreMedias=" + incSobreMedias + ", integraCtb="
				+ integraCtb + ", imprimeHolerite=" + imprimeHolerite + ", obs=" + obs + ", reflexivos=" + reflexivos
				+ ", identificacao=" + identificacao + ", codParcPens=" + codParcPens + "]";
	}

}

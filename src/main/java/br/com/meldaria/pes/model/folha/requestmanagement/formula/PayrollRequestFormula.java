/*
 * Holds one payroll formula request together with its attachments, in a form that travels both by
 * Java serialization and as JSON. The formula and index are kept as encrypted bytes. toJson
 * decrypts them into plain strings, and fromJson encrypts them back through FolhaEncrypter.
 * Several setters validate their input, and fromJson goes through those setters, so a JSON object
 * with invalid values fails while it is being built. A nested attachment class carries a name, a
 * type and base64 text with its own JSON form.
 */
package br.com.meldaria.pes.model.folha.requestmanagement.formula;

import br.com.meldaria.pes.model.folha.FolhaEncrypter;
import br.com.meldaria.pes.model.folha.exceptions.FolhaEncrypterException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

/**
 * Classe que encapsula o objeto da fórmula SPR
 * e seus respectivos anexos
 * 
 *
 */
public class PayrollRequestFormula implements Serializable {
	
	/**
	 * Java serialization compares this value when reading a stream, so changing it makes instances
	 * serialized with the old value unreadable.
	 */
	private static final long serialVersionUID = -7569365132266538280L;

	/** Status of a refused formula (FormulaStatusReq.RECUSADA). */
	public static final int REPROVADO = 3;
	
	/**
	 * The server-side ids and the local ids are separate pairs, written to and read from JSON
	 * under separate keys. All four default to 0.
	 */
	private long id, reqPkg, localID, localReqPkg;
	
	/**
	 * Both codes default to -1, and toJson writes that -1 as is when they were never set.
	 */
	private long codform = -1, pseudoCodForm = -1;
	
	private String descrform;
	/**
	 * formula and indice hold encrypted bytes, not text. indice stays null when fromJson reads an
	 * empty INDICE.
	 */
	private byte[] formula;
	private byte[] indice;
	/**
	 * setStatus rejects negatives, so the -1 code of FormulaStatusReq.EM_TESTE cannot be stored in
	 * this field.
	 */
	private int status;
	private String justreprov;
	private String justifica;
	/**
	 * The approval setters accept only null, "S" or "N". For example, "s" or "" throws.
	 */
	private String aprovJur;
	private String aprovTec;
	/**
	 * Starts as an empty list so that addAnexo works on a new object. setAnexos replaces the
	 * reference, and if it is given null, addAnexo then throws a NullPointerException.
	 */
	private List<PayrollRequestFormulaAttachment> anexos = new ArrayList<PayrollRequestFormulaAttachment>();
	/**
	 * oldFormula, oldIndice and dtReq are not written by toJson or read by fromJson.
	 */
	private byte[] oldFormula;
	private byte[] oldIndice;
	private Timestamp dtReq;
	
	
	public byte[] getOldFormula() {
		return oldFormula;
	}

	public byte[] getOldIndice() {
		return oldIndice;
	}

	public Timestamp getDtReq() {
		return dtReq;
	}

	public void setOldFormula(byte[] oldFormula) {
		this.oldFormula = oldFormula;
	}

	public void setOldIndice(byte[] oldIndice) {
		this.oldIndice = oldIndice;
	}

	public void setDtReq(Timestamp dtReq) {
		this.dtReq = dtReq;
	}

	/**
	 * Flag para indicar se essa fórmula SPR foi
	 * incorporada por outra (Ex.: Fórmula SPR B foi incorporada
	 * pela A)
	 */
	private boolean incorporado;

	/**
	 * Identificador da fórmula
	 * 
	 * @return identificador
	 */
	public long getID() {
		return id;
	}

	public void setID(long id) {
		// Zero is accepted; only negative ids are rejected.
		if (id < 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00372",new IllegalArgumentException("id não pode ser negativo"));
		}
		this.id = id;
	}

	/**
	 * Identificador do pacote do servidor
	 * @return id pacote servidor
	 */
	public long getReqPkg() {
		return reqPkg;
	}

	public void setReqPkg(long reqPkg) {
		this.reqPkg = reqPkg;
	}

	public long getLocalID() {
		return localID;
	}

	public void setLocalID(long localID) {
		this.localID = localID;
	}

	public long getLocalReqPkg() {
		return localReqPkg;
	}

	public void setLocalReqPkg(long localReqPkg) {
		this.localReqPkg = localReqPkg;
	}

	public long getCodform() {
		return codform;
	}

	public void setCodform(long codform) {
		this.codform = codform;
	}

	public long getPseudoCodForm() {
		return pseudoCodForm;
	}

	public void setPseudoCodForm(long pseudoCodForm) {
		this.pseudoCodForm = pseudoCodForm;
	}

	public String getDescrform() {
		return descrform;
	}

	public void setDescrform(String descrform) {
		// A blank string such as "  " passes this check, because only null and zero length are
		// rejected.
		if (descrform == null || descrform.isEmpty()) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00373",new IllegalArgumentException("Descrição da fórmula não pode estar vazia"));
		}
		this.descrform = descrform;
	}

	public byte[] getFormula() {
		return formula;
	}

	public void setFormula(byte[] formula) {
		this.formula = formula;
	}

	public byte[] getIndice() {
		return indice;
	}

	public void setIndice(byte[] indice) {
		this.indice = indice;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		if (status < 0) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00374",new IllegalArgumentException("Código de status negativo é inválido"));
		}
		this.status = status;
	}

	public String getJustreprov() {
		return justreprov;
	}

	public void setJustreprov(String justreprov) {
		this.justreprov = justreprov;
	}

	public String getJustifica() {
		return justifica;
	}

	public void setJustifica(String justifica) {
		this.justifica = justifica;
	}

	public String getAprovJur() {
		return aprovJur;
	}

	public void setAprovJur(String aprovJur) {
		if (aprovJur != null && (!aprovJur.equals("N")) && (!aprovJur.equals("S"))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00375",new IllegalArgumentException("Não é possível definir a aprovação jurídica com valores diferentes de N, S e vazio"));
		}
		this.aprovJur = aprovJur;
	}

	public String getAprovTec() {
		return aprovTec;
	}

	public void setAprovTec(String aprovTec) {
		if (aprovTec != null && (!aprovTec.equals("S") && !aprovTec.equals("N"))) {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00376",new IllegalArgumentException("Não é possível definir a aprovação técnica com valores diferentes de N, S e vazio"));
		}
		this.aprovTec = aprovTec;
	}

	public List<PayrollRequestFormulaAttachment> getAnexos() {
		return anexos;
	}

	public void setAnexos(List<PayrollRequestFormulaAttachment> anexos) {
		this.anexos = anexos;
	}

	public void addAnexo(PayrollRequestFormulaAttachment attachment) {
		this.anexos.add(attachment);
	}

	public boolean isIncorporado() {
		return incorporado;
	}

	public void setIncorporado(boolean incorporado) {
		this.incorporado = incorporado;
	}
	
	/**
	 * Builds the JSON shape that fromJson reads back, with the same uppercase keys. A null String
	 * field is added by Gson as a JSON null, which fromJson accepts only for JUSTREPROV,
	 * JUSTIFICA, APROVJUR and APROVTEC.
	 */
	public JsonObject toJson() throws FolhaEncrypterException {
		JsonObject obj = new JsonObject();
		
		obj.addProperty("ID", id);
		obj.addProperty("REQPKG", reqPkg);
		
		obj.addProperty("LOCALID", localID);
		obj.addProperty("LOCALREQPKG", localReqPkg);
		
		obj.addProperty("CODFORM", codform);
		obj.addProperty("PSEUDOCODFORM", pseudoCodForm);
		obj.addProperty("DESCRFORM", descrform);
		
		obj.addProperty("FORMULA", FolhaEncrypter.decrypt(formula));
		// A null indice is written as "", which fromJson turns back into a null indice by skipping
		// setIndice. A round trip therefore keeps it null.
		obj.addProperty("INDICE", indice != null ? FolhaEncrypter.decrypt(indice) : "");
		
		obj.addProperty("STATUS", status);
		obj.addProperty("JUSTREPROV", justreprov);
		obj.addProperty("JUSTIFICA", justifica);
		obj.addProperty("APROVJUR", aprovJur);
		obj.addProperty("APROVTEC", aprovTec);
		
		// This local array shadows the field. Attachments are added in list order.
		JsonArray anexos = new JsonArray();
		
		for(PayrollRequestFormulaAttachment prfa : this.anexos){
			anexos.add(prfa.toJson());
		}
		
		obj.add("ANEXOS", anexos);
		return obj;
	}
	
	/**
	 * Método que constrói um objeto FormulaSPR a partir de um json
	 * que representa o respectivo objeto
	 * 
	 * @param obj - json com as infos da formula
	 * @return fórmula a partir das informações contidas no json
	 * @throws FolhaEncrypterException 
	 */
	public static PayrollRequestFormula fromJson(JsonObject obj) throws FolhaEncrypterException {
		// Every key read here must be present and primitive, otherwise a null or cast exception is
		// thrown. Explicit JSON nulls fail too, because getAsJsonPrimitive cannot return them,
		// except for JUSTREPROV, JUSTIFICA, APROVJUR and APROVTEC, which are read back as null.
		PayrollRequestFormula prf = new PayrollRequestFormula();
		
		// Values pass through the validating setters, so a negative ID or STATUS, an empty
		// DESCRFORM or an approval other than "S" or "N" throws here.
		prf.setID(obj.getAsJsonPrimitive("ID").getAsLong());
		prf.setReqPkg(obj.getAsJsonPrimitive("REQPKG").getAsLong());
		
		prf.setLocalID(obj.getAsJsonPrimitive("LOCALID").getAsLong());
		prf.setLocalReqPkg(obj.getAsJsonPrimitive("LOCALREQPKG").getAsLong());
		
		prf.setCodform(obj.getAsJsonPrimitive("CODFORM").getAsLong());
		prf.setPseudoCodForm(obj.getAsJsonPrimitive("PSEUDOCODFORM").getAsLong());
		prf.setDescrform(obj.getAsJsonPrimitive("DESCRFORM").getAsString());
		
		// The plain formula text from JSON is encrypted before being stored, which reverses the
		// decryption done in toJson.
		String formula = obj.getAsJsonPrimitive("FORMULA").getAsString();
		prf.setFormula(FolhaEncrypter.encrypt(formula));
		
		// INDICE must be present even when there is no index. The empty string is the marker for
		// it.
		String indice = obj.getAsJsonPrimitive("INDICE").getAsString();
		if (!indice.isEmpty()) {
			prf.setIndice(FolhaEncrypter.encrypt(indice));
		}
		
		prf.setStatus(obj.getAsJsonPrimitive("STATUS").getAsInt());
		prf.setJustreprov(obj.get("JUSTREPROV").isJsonNull() ? null : obj.getAsJsonPrimitive("JUSTREPROV").getAsString());
		prf.setJustifica(obj.get("JUSTIFICA").isJsonNull() ? null : obj.getAsJsonPrimitive("JUSTIFICA").getAsString());
		prf.setAprovJur(obj.get("APROVJUR").isJsonNull() ? null : obj.getAsJsonPrimitive("APROVJUR").getAsString());
		prf.setAprovTec(obj.get("APROVTEC").isJsonNull() ? null : obj.getAsJsonPrimitive("APROVTEC").getAsString());
		
		// A fresh list replaces the default one, in the same order as the ANEXOS array.
		ArrayList<PayrollRequestFormulaAttachment> anexos = new ArrayList<>();
		
		for(JsonElement e : obj.getAsJsonArray("ANEXOS")) {
			anexos.add(PayrollRequestFormulaAttachment.fromJson(e.getAsJsonObject()));
		}
		
		prf.setAnexos(anexos);
		
		return prf;
	}
	
	/**
	 * Only id, codform, descrform and status are shown, so formula bytes and attachments stay out
	 * of the text.
	 */
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		sb.append("\n-----PayrollRequestFormula----");
		sb.append("\nID: ");
		sb.append(this.id);
		sb.append("\nCODFORM: ");
		sb.append(this.codform);
		sb.append("\nDESCRFORM: ");
		sb.append(this.descrform);
		sb.append("\nSTATUS: ");
		sb.append(this.status);
		sb.append("\n----------------------------");

		return sb.toString();
	}
	
	
	/**
	 * Classe que encapsula os anexos de uma fórmula SPR
	 * 
	 *
	 */
	public static class PayrollRequestFormulaAttachment implements Serializable {
		private static final long serialVersionUID = 1L;
		private String nome;
		private String tipo;
		/**
		 * The attachment content is kept as base64 text and is never decoded in this class.
		 */
		private String base64EncodedData;
		
		public String getNome() {
			return nome;
		}
		
		public void setNome(String nome) {
			this.nome = nome;
		}
		
		public String getTipo() {
			return tipo;
		}
		
		public void setTipo(String tipo) {
			this.tipo = tipo;
		}
		
		public String getBase64EncodedData() {
			return base64EncodedData;
		}
		
		public void setBase64EncodedData(String base64EncodedData) {
			this.base64EncodedData = base64EncodedData;
		}
		
		
		/**
		 * Método para parsear o objeto em JSON
		 * 
		 * @return representação do objeto em JSON
		 */
		public JsonObject toJson() {
			// Attachment keys are lowercase English names, unlike the uppercase keys of the
			// formula. A null field becomes a JSON null.
			JsonObject result = new JsonObject();
			result.addProperty("name", this.nome);
			result.addProperty("type", this.tipo);
			result.addProperty("data", this.base64EncodedData);
			return result;
		}
		
		/**
		 * Método que constrói um objeto do tipo
		 * PayrollRequestFormulaAttachment a partir
		 * do Json correspondente
		 * 
		 * @param prfa JSonObject que representa um dos anexos
		 * @return Anexo correpondente ao objeto JSon
		 */
		public static PayrollRequestFormulaAttachment fromJson(JsonObject prfa){
			// name, type and data must each be present and not JSON null. A missing key throws a
			// NullPointerException, and a JSON null throws UnsupportedOperationException from
			// Gson's getAsString.
			PayrollRequestFormulaAttachment attachment = new PayrollRequestFormulaAttachment();
			attachment.setNome(prfa.get("name").getAsString());
			attachment.setTipo(prfa.get("type").getAsString());
			attachment.setBase64EncodedData(prfa.get("data").getAsString());
			return attachment;
		}
		
		/**
		 * Unlike the outer toString, this one includes the full base64 data, so its length grows
		 * with the attachment.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("\n----PayrollRequestFormulaAttachment----");
			sb.append("\nNOME: ");
			sb.append(this.nome);
			sb.append("\nTIPO: ");
			sb.append(this.tipo);
			sb.append("\nDADOS: ");
			sb.append(this.base64EncodedData);
			sb.append("\n-------------------------------------");
			return sb.toString();
		}
		
	}

	/**
	 * codUsu, like incorporado, is not written by toJson or read by fromJson.
	 */
	private BigDecimal codUsu;

	public BigDecimal getCodUsu() {
		return codUsu;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}
}

/*
 * Holds one payroll formula record whose formula and index texts are kept only as encrypted bytes.
 * The String setters encrypt through FolhaEncrypter and the AsString getters decrypt, while the
 * Byte setters store bytes as given and so expect data already encrypted by the same encrypter.
 * The CNPJ parts are normalised and length-checked when set, the change date accepts two text
 * layouts, and the meldaria flag can be read plain or encrypted and Base64-encoded.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.pes.model.folha.exceptions.FolhaEncrypterException;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.Base64Impl;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CipheredFolhaFormula {
	private long codForm;
	private BigDecimal pseudoCodForm;
	private String raizCNPJ;
	private String finalCNPJ;
	private String descrForm;
	private byte[] formula;
	private byte[] indice;
	private Timestamp dtAlter;
	private long pkg;
	private String meldaria;
	private BigDecimal codUsu;
	
	private SimpleDateFormat sdfBR;
	private SimpleDateFormat sdfUS;
	
	public long getCodForm() {
		return codForm;
	}
	
	public BigDecimal getCodFormAsBigDecimal() {
		return BigDecimal.valueOf(codForm);
	}
	public void setCodForm(long codform) {
		this.codForm = codform;
	}
	public void setCodForm(BigDecimal codForm) {
		// longValue drops any fraction, so 12.7 becomes 12, and a null argument throws.
		this.codForm = codForm.longValue();
	}
	
	public BigDecimal getPseudoCodForm() {
		return pseudoCodForm;
	}

	public void setPseudoCodForm(long pseudoCodForm) {
		this.pseudoCodForm = BigDecimal.valueOf(pseudoCodForm);
	}
	public void setPseudoCodForm(BigDecimal pseudoCodForm) {
		this.pseudoCodForm = pseudoCodForm;
	}

	public String getRaizCNPJ() {
		return raizCNPJ;
	}
	public void setRaizCNPJ(String raizCNPJ) {
		// Strips dots, dashes and slashes, then trims. Because replace runs before the null check,
		// a null input raises NullPointerException. Example: "11.111.111" becomes "11111111",
		// length 8, and is accepted. Anything shorter is passed to SKError.registry, and the
		// exception it returns is thrown.
		raizCNPJ = raizCNPJ.replace(".", "").replace("-", "").replace("/", "").trim();
		if (raizCNPJ != null && raizCNPJ.length() >= 8) {
			this.raizCNPJ = raizCNPJ;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00223", new IllegalArgumentException("Raiz de CNPJ inválida"));
		}
	}
	public String getFinalCNPJ() {
		return finalCNPJ;
	}
	public void setFinalCNPJ(String finalCNPJ) {
		// Same cleanup as setRaizCNPJ with a minimum of 6 characters, for example "0001-99"
		// becomes "000199".
		finalCNPJ = finalCNPJ.replace(".", "").replace("-", "").replace("/", "").trim();
		if (finalCNPJ != null && finalCNPJ.length() >= 6) {
			this.finalCNPJ = finalCNPJ;
		} else {
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00224", new IllegalArgumentException("Final de CNPJ inválida"));
		}
	}
	public String getDescrForm() {
		return descrForm;
	}
	public void setDescrForm(String descrForm) {
		this.descrForm = descrForm;
	}
	public byte[] getFormula() {
		return formula;
	}

	public String getFormulaAsString() throws FolhaEncrypterException {
		if (this.formula != null) {
			return FolhaEncrypter.decrypt(this.formula);
		}
		return null;
	}
	
	public void setFormula(String formula) throws FolhaEncrypterException {
		// Null or empty text leaves the current encrypted bytes unchanged rather than clearing
		// them.
		if (formula != null && !formula.isEmpty()) {
			this.formula = FolhaEncrypter.encrypt(formula);
		}
	}

	public void setFormulaByte(byte[] formula) throws FolhaEncrypterException {
		this.formula = formula;
	}

	public byte[] getIndice() {
		return indice;
	}
	
	public String getIndiceAsString() throws FolhaEncrypterException {
		if (indice != null) {
			return FolhaEncrypter.decrypt(this.indice);
		}
		return null;
	}
	
	public void setIndice(String indice) throws FolhaEncrypterException {
		if (indice != null && !indice.isEmpty()) {
			this.indice = FolhaEncrypter.encrypt(indice);
		}
	}
	
	public void setIndiceByte(byte[] indice) throws FolhaEncrypterException {
		this.indice = indice;
	}

	public Timestamp getDtAlter() {
		return dtAlter;
	}
	public Date getDtAlterAsDate() {
		// dtAlter must be set, because this getter and getDtAlterAsString dereference it without a
		// check.
		return new Date(dtAlter.getTime());
	}
	
	public String getDtAlterAsString() {
		return getSdfBR().format(new Date(dtAlter.getTime()));
	}
	public void setDtAlter(Timestamp dtAlter) {
		this.dtAlter = dtAlter;
	}
	public void setDtAlter(Date dtAlter) {
		this.dtAlter = new Timestamp(dtAlter.getTime());
	}

	public boolean isMeldaria() {
		// True only for exactly "S", and null or any other value gives false.
		return "S".equals(this.meldaria);
	}

	public void setDtAlter(String dtAlter) {
		// Tries "dd/MM/yyyy HH:mm:ss" first and falls back to "yyyy-MM-dd HH:mm:ss". Input that
		// matches neither is reported under PES_E00225. SimpleDateFormat is lenient by default, so
		// out-of-range fields roll over rather than fail.
		try {
			this.dtAlter = new Timestamp(getSdfBR().parse(dtAlter).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
			try {
				this.dtAlter = new Timestamp(getSdfUS().parse(dtAlter).getTime());
			} catch (ParseException e1) {
				e1.printStackTrace();
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00225", new IllegalArgumentException("Formato de data inválido"));
			}
		}
	}
	public long getPkg() {
		return pkg;
	}
	public void setPkg(long pkg) {
		this.pkg = pkg;
	}
	
	/**
	 * Returns the flag encrypted and then Base64-encoded, not the plain value. Use
	 * getMeldariaAsString or isMeldaria to read it.
	 */
	public String getMeldaria() throws Exception {
		return Base64Impl.encode(FolhaEncrypter.encrypt(this.meldaria));
	}
	
	public String getMeldariaAsString() throws Exception {
		return this.meldaria;
	}

	public void setMeldaria(String meldaria) {
		this.meldaria = meldaria;
	}
	private SimpleDateFormat getSdfBR() {
		// The formatter is created on first use and cached in this instance for reuse.
		if(sdfBR == null) {
			sdfBR = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		}
		return sdfBR;
	}
	
	private SimpleDateFormat getSdfUS() {
		if(sdfUS == null) {
			sdfUS = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		}
		return sdfUS;
	}

	public BigDecimal getCodUsu() {
		return codUsu;
	}

	public void setCodUsu(BigDecimal codUsu) {
		this.codUsu = codUsu;
	}
	
	
	
}

/*
 * Describes the selected occurrence type: flags, codes and descriptions held with plain accessors
 * and no validation.
 */
package br.com.meldaria.pes.model.helpers.model;

import java.math.BigInteger;

public class FuncGestIntermitenteSelectedType {

	/**
	 * AFASTAMENTO and ANEXOOBRIGATORIO are kept as raw strings, and no accepted values are
	 * enforced in this class.
	 */
	private String AFASTAMENTO;
	private String ANEXOOBRIGATORIO;
	/**
	 * The two code fields are BigInteger while CODMOTAFAST is a String, so whatever fills this
	 * object must supply whole numbers for CODAFACAUSA and CODHISTOCOR.
	 */
	private BigInteger CODAFACAUSA;
	private BigInteger CODHISTOCOR;
	private String CODMOTAFAST;
	private String DESCAFASMOT;
	private String DESCESOCIAL;
	private String DESCRHISTOCOR;

	public String getAFASTAMENTO() {
		return AFASTAMENTO;
	}

	public void setAFASTAMENTO(String aFASTAMENTO) {
		AFASTAMENTO = aFASTAMENTO;
	}

	public String getANEXOOBRIGATORIO() {
		return ANEXOOBRIGATORIO;
	}

	public void setANEXOOBRIGATORIO(String aNEXOOBRIGATORIO) {
		ANEXOOBRIGATORIO = aNEXOOBRIGATORIO;
	}

	public BigInteger getCODAFACAUSA() {
		return CODAFACAUSA;
	}

	public void setCODAFACAUSA(BigInteger cODAFACAUSA) {
		CODAFACAUSA = cODAFACAUSA;
	}

	public BigInteger getCODHISTOCOR() {
		return CODHISTOCOR;
	}

	public void setCODHISTOCOR(BigInteger cODHISTOCOR) {
		CODHISTOCOR = cODHISTOCOR;
	}

	public String getCODMOTAFAST() {
		return CODMOTAFAST;
	}

	public void setCODMOTAFAST(String cODMOTAFAST) {
		CODMOTAFAST = cODMOTAFAST;
	}

	public String getDESCAFASMOT() {
		return DESCAFASMOT;
	}

	public void setDESCAFASMOT(String dESCAFASMOT) {
		DESCAFASMOT = dESCAFASMOT;
	}

	public String getDESCESOCIAL() {
		return DESCESOCIAL;
	}

	public void setDESCESOCIAL(String dESCESOCIAL) {
		DESCESOCIAL = dESCESOCIAL;
	}

	public String getDESCRHISTOCOR() {
		return DESCRHISTOCOR;
	}

	public void setDESCRHISTOCOR(String dESCRHISTOCOR) {
		DESCRHISTOCOR = dESCRHISTOCOR;
	}

}

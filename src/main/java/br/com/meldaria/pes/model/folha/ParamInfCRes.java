/*
 * Plain mutable holder of values for one calculation. Each value is exposed through a get/set pair
 * with no validation or derived logic, except that consideraDataIniAPI also has a boolean view.
 * Fields are declared after the accessors and keep Java defaults until set: dates, strings and
 * BigDecimal amounts start null, int counts and codes start at 0, and flags start false. Callers
 * reading a date or amount must allow for null if its setter was never called, and an int field
 * cannot tell an unset value from a real 0.
 */
package br.com.meldaria.pes.model.folha;

import java.math.BigDecimal;
import java.sql.Timestamp;

public class ParamInfCRes {

	public Timestamp getDtDem() {
		return dtDem;
	}
	/**
	 * Stores the reference as given. Timestamp is mutable, so later changes to the passed object
	 * show through getDtDem.
	 */
	public void setDtDem(Timestamp dtDem) {
		this.dtDem = dtDem;
	}
	public String getAfastFGTS() {
		return afastFGTS;
	}
	public void setAfastFGTS(String afastFGTS) {
		this.afastFGTS = afastFGTS;
	}
	public BigDecimal getSaldoFGTS() {
		return saldoFGTS;
	}
	/**
	 * Kept as a BigDecimal with whatever scale the caller supplied; no rounding happens here.
	 */
	public void setSaldoFGTS(BigDecimal saldoFGTS) {
		this.saldoFGTS = saldoFGTS;
	}
	public boolean isFGTSMesAnt() {
		return FGTSMesAnt;
	}
	/**
	 * The parameter name differs from the field only in case, so the field is assigned directly
	 * without this.
	 */
	public void setFGTSMesAnt(boolean fGTSMesAnt) {
		FGTSMesAnt = fGTSMesAnt;
	}
	public int getAfastRAIS() {
		return afastRAIS;
	}
	public void setAfastRAIS(int afastRAIS) {
		this.afastRAIS = afastRAIS;
	}
	public int getCausaAfast() {
		return causaAfast;
	}
	public void setCausaAfast(int causaAfast) {
		this.causaAfast = causaAfast;
	}
	public int getCodSaq() {
		return codSaq;
	}
	public void setCodSaq(int codSaq) {
		this.codSaq = codSaq;
	}
	public String getSituacao() {
		return situacao;
	}
	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}
	public int getFerPro() {
		return ferPro;
	}
	public void setFerPro(int ferPro) {
		this.ferPro = ferPro;
	}
	public int getFerVen() {
		return ferVen;
	}
	public void setFerVen(int ferVen) {
		this.ferVen = ferVen;
	}
	public int getMesDir() {
		return mesDir;
	}
	public void setMesDir(int mesDir) {
		this.mesDir = mesDir;
	}
	public Timestamp getDtAvisoPrevio() {
		return dtAvisoPrevio;
	}
	public void setDtAvisoPrevio(Timestamp dtAvisoPrevio) {
		this.dtAvisoPrevio = dtAvisoPrevio;
	}
	public int getDiaAvi() {
		return diaAvi;
	}
	public void setDiaAvi(int diaAvi) {
		this.diaAvi = diaAvi;
	}
	public String getAviso() {
		return aviso;
	}
	public void setAviso(String aviso) {
		this.aviso = aviso;
	}
	public int getTipoAviSO() {
		return tipoAviSO;
	}
	public void setTipoAviSO(int tipoAviSO) {
		this.tipoAviSO = tipoAviSO;
	}
	public int getDiaAviEmpregador() {
		return diaAviEmpregador;
	}
	public void setDiaAviEmpregador(int diaAviEmpregador) {
		this.diaAviEmpregador = diaAviEmpregador;
	}
	public int getQtdAnoTrab() {
		return qtdAnoTrab;
	}
	public void setQtdAnoTrab(int qtdAnoTrab) {
		this.qtdAnoTrab = qtdAnoTrab;
	}
	public int getMesPerde13() {
		return mesPerde13;
	}
	public void setMesPerde13(int mesPerde13) {
		this.mesPerde13 = mesPerde13;
	}
	public String getSemIntegral() {
		return semIntegral;
	}
	public void setSemIntegral(String semIntegral) {
		this.semIntegral = semIntegral;
	}
	public String getNovoEmprego() {
		return novoEmprego;
	}
	public void setNovoEmprego(String novoEmprego) {
		this.novoEmprego = novoEmprego;
	}
	public Timestamp getDtQuitacao() {
		return dtQuitacao;
	}
	public void setDtQuitacao(Timestamp dtQuitacao) {
		this.dtQuitacao = dtQuitacao;
	}
	public String getCompensaSabado() {
		return compensaSabado;
	}
	public void setCompensaSabado(String compensaSabado) {
		this.compensaSabado = compensaSabado;
	}
	public BigDecimal getRemuneraMesAnt() {
		return remuneraMesAnt;
	}
	public void setRemuneraMesAnt(BigDecimal remuneraMesAnt) {
		this.remuneraMesAnt = remuneraMesAnt;
	}
	public boolean isConsideraDataIniAPI() {
		// True only for the exact string "S"; null, "s", "N" and any other value read as false.
		// Calling equals on the constant avoids a NullPointerException while the field is unset.
		return "S".equals(consideraDataIniAPI);
	}
	public String getConsideraDataIniAPI() {
		return consideraDataIniAPI;
	}
	public void setConsideraDataIniAPI(String consideraDataIniAPI) {
		// Kept as the raw string, so getConsideraDataIniAPI returns exactly what was set, while
		// isConsideraDataIniAPI gives the boolean reading.
		this.consideraDataIniAPI = consideraDataIniAPI;
	}
	public Timestamp getDtEstabilidade() {
		return dtEstabilidade;
	}
	public void setDtEstabilidade(Timestamp dtEstabilidade) {
		// Nothing here derives dtEstabilidade from mesesEstabilidade or diasEstabilidade, or the
		// reverse, so callers must keep them consistent themselves.
		this.dtEstabilidade = dtEstabilidade;
	}
	public int getMesesEstabilidade() {
		return mesesEstabilidade;
	}
	public void setMesesEstabilidade(int mesesEstabilidade) {
		this.mesesEstabilidade = mesesEstabilidade;
	}
	public int getDiasEstabilidade() {
		return diasEstabilidade;
	}
	public void setDiasEstabilidade(int diasEstabilidade) {
		this.diasEstabilidade = diasEstabilidade;
	}
	
	public int getMesesDirEstab() {
		return mesesDirEstab;
	}
	public void setMesesDirEstab(int mesesDirEstab) {
		this.mesesDirEstab = mesesDirEstab;
	}
	public int getDiasDescupreAviso() {
		return diasDescupreAviso;
	}
	public void setDiasDescupreAviso(int diasDescupreAviso) {
		this.diasDescupreAviso = diasDescupreAviso;
	}
	public boolean isDescumpAviEmpregado() {
		return descumpAviEmpregado;
	}
	public void setDescumpAviEmpregado(boolean descumpAviEmpregado) {
		this.descumpAviEmpregado = descumpAviEmpregado;
	}
	/**
	 * descumpAviEmpregado and descumpAviEmpregador are independent flags, and both can be true at
	 * once.
	 */
	public boolean isDescumpAviEmpregador() {
		return descumpAviEmpregador;
	}
	public void setDescumpAviEmpregador(boolean descumpAviEmpregador) {
		this.descumpAviEmpregador = descumpAviEmpregador;
	}
	public int getCodTPR() {
		return codTPR;
	}
	public void setCodTPR(int codTPR) {
		this.codTPR = codTPR;
	}
	// variaveis
	private Timestamp dtDem = null;
	/**
	 * String fields such as afastFGTS, situacao, aviso, semIntegral, novoEmprego and
	 * compensaSabado are stored as given, with no check against allowed values.
	 */
	private String afastFGTS;
	private BigDecimal saldoFGTS;
	private boolean FGTSMesAnt;
	private int afastRAIS;
	private int causaAfast;
	private int codSaq;
	private String situacao;
	private int ferPro;
	private int ferVen; 
	private int mesDir; 
	private Timestamp dtAvisoPrevio;
	private int diaAvi;
	private String aviso;
	private int tipoAviSO;
	private int diaAviEmpregador;
	private int qtdAnoTrab;
	private int mesPerde13;
	private String semIntegral;
	private String novoEmprego;
	private Timestamp dtQuitacao;
	private String compensaSabado;
	/**
	 * Stays null until setRemuneraMesAnt is called, so callers doing arithmetic on it must handle
	 * that case.
	 */
	private BigDecimal remuneraMesAnt;
	private String consideraDataIniAPI;
	private Timestamp dtEstabilidade;
	private int mesesEstabilidade;
	private int diasEstabilidade;		
	private int mesesDirEstab;
	private int diasDescupreAviso; 		
	private boolean descumpAviEmpregado;
	private boolean descumpAviEmpregador;
	private int codTPR;
}

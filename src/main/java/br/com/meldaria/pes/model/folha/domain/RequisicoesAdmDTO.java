/*
 * Carries one record's values between layers as a mutable JavaBean, where each private field has a
 * getter that returns it unchanged and a setter that overwrites it, with no checks, conversions or
 * defaults. Numeric values are java.math.BigDecimal, date-time values are java.sql.Timestamp and
 * the rest are String, so every property can hold null. No property depends on another, so callers
 * may set them in any order and read back exactly what they stored.
 */
package br.com.meldaria.pes.model.folha.domain;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * No constructor is declared, so Java supplies the public no-argument one. A fresh instance
 * therefore has every field null until a setter assigns it, and readers must handle null for any
 * property the producer left unset.
 */
public class RequisicoesAdmDTO {
	
	/**
	 * This field sits apart from the block below but is stored and returned the same way as the
	 * others, as a String kept exactly as given.
	 */
	private String adicionais;
	
	/**
	 * BigDecimal fields keep the scale the caller passed. For example, new BigDecimal("1") and new
	 * BigDecimal("1.0") compare as 0 with compareTo but are not equal under equals, and this class
	 * stores either one without normalizing it.
	 */
	private BigDecimal codReqAdm;
	private BigDecimal codEmp;
	private BigDecimal codDep;
	private String nomeFunc;
	private String cpf;
	private String pis;
	/**
	 * Timestamp fields hold the very instance handed to the setter, and the getter returns that
	 * same instance. A later call to setTime on it by any holder of the reference is seen through
	 * this object too.
	 */
	private Timestamp dtCadPIS;
	private String sexo;
	private BigDecimal estadoCivil;
	private BigDecimal nivEsc;
	private BigDecimal racaFuncionario;
	private BigDecimal nacionalidade;
	private String nomeMae;
	private String nomePai;
	private BigDecimal cidNasc;
	private Timestamp dtNasc;
	private BigDecimal ufNasc;
	private BigDecimal codEnd;
	private String numEnd;
	private String complemento;
	private BigDecimal codBai;
	private BigDecimal codCID;
	private String cep;
	private BigDecimal ufEndereco;
	private String telefone;
	private String celular;
	private String email;
	private BigDecimal numCPS;
	private BigDecimal ufCPS;
	private Timestamp dtCPS;
	private String serieCPS;
	private String ctpsDigital;
	private String identidade;
	private Timestamp dtRG;
	private String orgaoRG;
	private String complementoRG;
	private BigDecimal ufRG;
	private String nroCNH;
	/**
	 * This date and the one below are stored independently, and nothing here checks that one comes
	 * before the other.
	 */
	private Timestamp primeiraCNH;
	private Timestamp vencimentoCNH;
	private String categoriaCNH;
	private String orgaoCNH;
	private Timestamp dtexpCNH;
	private BigDecimal ufCNH;
	private String rne;
	private String orgaoRNE;
	private Timestamp dtexpRNE;
	private String titeEleitoral;
	private BigDecimal zonaEleitoral;
	private BigDecimal secaoEleitoral;
	private String nroReservista;
	private String nroPassaporte;
	private String emissorPporte;
	private BigDecimal ufPporte;
	private Timestamp dtemiPporte;
	private Timestamp dtvalPporte;
	private String deficienteFisico;
	private String obsDeficiencia;
	private String infoCota;
	private Timestamp dtChegPais;
	private String casadoBR;
	private String filhosBR;
	private BigDecimal classTrabEstrang;
	private BigDecimal vinculo;
	private Timestamp dtAdm;
	private String tipoAdmissao;
	private BigDecimal indAdmissao;
	private BigDecimal regime;
	private BigDecimal regimeTrab;
	private BigDecimal regimeJor;
	private Timestamp dtOptFgts;
	private BigDecimal optFgts;
	private BigDecimal codSind;
	private String cadIni;
	private BigDecimal codCategEsocial;
	private BigDecimal codCateg;
	private String tipSal;
	/**
	 * No rounding, scale, sign or range is imposed on this or any other BigDecimal field, so zero
	 * or negative values are stored as given.
	 */
	private BigDecimal salBase;
	private BigDecimal remunBase;
	private BigDecimal horasSem;
	private BigDecimal codFuncao;
	private BigDecimal codCargo;
	private String mei;
	private Timestamp dtTermino;
	private Timestamp dtVencexp1;
	private Timestamp dtVencexp2;
	private String dispPerexp;
	private BigDecimal percPeric;
	private BigDecimal percAdiantamento;
	private BigDecimal percInsal;
	private BigDecimal codCidTrab;
	private BigDecimal codGrupoCtbz;
	private String codAdmFgtsii;
	private String codAdmFgts;
	private String trabOutraEmp;
	private BigDecimal codCargaHor;
	private String tipTab;
	private String opcionais;
	private BigDecimal codPais;
	private String observacao;
	private BigDecimal impacto;
	
	/**
	 * Each accessor pair follows get/set naming built from its field name, so java.beans
	 * introspection exposes it as a property of that name. Renaming a method, such as
	 * getAdicionais, renames the property that name-based mappers see.
	 */
	public String getAdicionais() {
		return adicionais;
	}
	/**
	 * Setters accept null and simply clear the stored value. Empty strings are kept as empty
	 * strings and are not turned into null.
	 */
	public void setAdicionais(String adicionais) {
		this.adicionais = adicionais;
	}
	public BigDecimal getCodReqAdm() {
		return codReqAdm;
	}
	public void setCodReqAdm(BigDecimal codReqAdm) {
		this.codReqAdm = codReqAdm;
	}
	public BigDecimal getCodEmp() {
		return codEmp;
	}
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}
	public BigDecimal getCodDep() {
		return codDep;
	}
	public void setCodDep(BigDecimal codDep) {
		this.codDep = codDep;
	}
	public String getNomeFunc() {
		return nomeFunc;
	}
	public void setNomeFunc(String nomeFunc) {
		this.nomeFunc = nomeFunc;
	}
	public String getCpf() {
		return cpf;
	}
	public void setCpf(String cpf) {
		this.cpf = cpf;
	}
	public String getPis() {
		return pis;
	}
	public void setPis(String pis) {
		this.pis = pis;
	}
	/**
	 * Under java.beans introspection, this getter maps to the property dtCadPIS, because only the
	 * first letter after get is lowercased when the second letter is lowercase.
	 */
	public Timestamp getDtCadPIS() {
		return dtCadPIS;
	}
	public void setDtCadPIS(Timestamp dtCadPIS) {
		this.dtCadPIS = dtCadPIS;
	}
	public String getSexo() {
		return sexo;
	}
	public void setSexo(String sexo) {
		this.sexo = sexo;
	}
	public BigDecimal getEstadoCivil() {
		return estadoCivil;
	}
	public void setEstadoCivil(BigDecimal estadoCivil) {
		this.estadoCivil = estadoCivil;
	}
	public BigDecimal getNivEsc() {
		return nivEsc;
	}
	public void setNivEsc(BigDecimal nivEsc) {
		this.nivEsc = nivEsc;
	}
	public BigDecimal getRacaFuncionario() {
		return racaFuncionario;
	}
	public void setRacaFuncionario(BigDecimal racaFuncionario) {
		this.racaFuncionario = racaFuncionario;
	}
	public BigDecimal getNacionalidade() {
		return nacionalidade;
	}
	public void setNacionalidade(BigDecimal nacionalidade) {
		this.nacionalidade = nacionalidade;
	}
	public String getNomeMae() {
		return nomeMae;
	}
	public void setNomeMae(String nomeMae) {
		this.nomeMae = nomeMae;
	}
	public String getNomePai() {
		return nomePai;
	}
	public void setNomePai(String nomePai) {
		this.nomePai = nomePai;
	}
	public BigDecimal getCidNasc() {
		return cidNasc;
	}
	public void setCidNasc(BigDecimal cidNasc) {
		this.cidNasc = cidNasc;
	}
	public Timestamp getDtNasc() {
		return dtNasc;
	}
	public void setDtNasc(Timestamp dtNasc) {
		this.dtNasc = dtNasc;
	}
	public BigDecimal getUfNasc() {
		return ufNasc;
	}
	public void setUfNasc(BigDecimal ufNasc) {
		this.ufNasc = ufNasc;
	}
	public BigDecimal getCodEnd() {
		return codEnd;
	}
	public void setCodEnd(BigDecimal codEnd) {
		this.codEnd = codEnd;
	}
	public String getNumEnd() {
		return numEnd;
	}
	public void setNumEnd(String numEnd) {
		this.numEnd = numEnd;
	}
	public String getComplemento() {
		return complemento;
	}
	public void setComplemento(String complemento) {
		this.complemento = complemento;
	}
	public BigDecimal getCodBai() {
		return codBai;
	}
	public void setCodBai(BigDecimal codBai) {
		this.codBai = codBai;
	}
	/**
	 * Introspection derives the property name codCID here, because the second character, o, is
	 * lowercase, so only the leading C is lowercased.
	 */
	public BigDecimal getCodCID() {
		return codCID;
	}
	public void setCodCID(BigDecimal codCID) {
		this.codCID = codCID;
	}
	public String getCep() {
		return cep;
	}
	public void setCep(String cep) {
		this.cep = cep;
	}
	public BigDecimal getUfEndereco() {
		return ufEndereco;
	}
	public void setUfEndereco(BigDecimal ufEndereco) {
		this.ufEndereco = ufEndereco;
	}
	public String getTelefone() {
		return telefone;
	}
	public void setTelefone(String telefone) {
		this.telefone = telefone;
	}
	public String getCelular() {
		return celular;
	}
	public void setCelular(String celular) {
		this.celular = celular;
	}
	public String getEmail() {
		return email;
	}
	public void setEmail(String email) {
		this.email = email;
	}
	public BigDecimal getNumCPS() {
		return numCPS;
	}
	public void setNumCPS(BigDecimal numCPS) {
		this.numCPS = numCPS;
	}
	public BigDecimal getUfCPS() {
		return ufCPS;
	}
	public void setUfCPS(BigDecimal ufCPS) {
		this.ufCPS = ufCPS;
	}
	public Timestamp getDtCPS() {
		return dtCPS;
	}
	public void setDtCPS(Timestamp dtCPS) {
		this.dtCPS = dtCPS;
	}
	public String getSerieCPS() {
		return serieCPS;
	}
	public void setSerieCPS(String serieCPS) {
		this.serieCPS = serieCPS;
	}
	public String getCtpsDigital() {
		return ctpsDigital;
	}
	public void setCtpsDigital(String ctpsDigital) {
		this.ctpsDigital = ctpsDigital;
	}
	/**
	 * String fields are returned exactly as set, with no trimming, padding or case change applied.
	 */
	public String getIdentidade() {
		return identidade;
	}
	public void setIdentidade(String identidade) {
		this.identidade = identidade;
	}
	public Timestamp getDtRG() {
		return dtRG;
	}
	public void setDtRG(Timestamp dtRG) {
		this.dtRG = dtRG;
	}
	public String getOrgaoRG() {
		return orgaoRG;
	}
	public void setOrgaoRG(String orgaoRG) {
		this.orgaoRG = orgaoRG;
	}
	public String getComplementoRG() {
		return complementoRG;
	}
	public void setComplementoRG(String complementoRG) {
		this.complementoRG = complementoRG;
	}
	public BigDecimal getUfRG() {
		return ufRG;
	}
	public void setUfRG(BigDecimal ufRG) {
		this.ufRG = ufRG;
	}
	public String getNroCNH() {
		return nroCNH;
	}
	public void setNroCNH(String nroCNH) {
		this.nroCNH = nroCNH;
	}
	public Timestamp getPrimeiraCNH() {
		return primeiraCNH;
	}
	public void setPrimeiraCNH(Timestamp primeiraCNH) {
		this.primeiraCNH = primeiraCNH;
	}
	public Timestamp getVencimentoCNH() {
		return vencimentoCNH;
	}
	public void setVencimentoCNH(Timestamp vencimentoCNH) {
		this.vencimentoCNH = vencimentoCNH;
	}
	public String getCategoriaCNH() {
		return categoriaCNH;
	}
	public void setCategoriaCNH(String categoriaCNH) {
		this.categoriaCNH = categoriaCNH;
	}
	public String getOrgaoCNH() {
		return orgaoCNH;
	}
	public void setOrgaoCNH(String orgaoCNH) {
		this.orgaoCNH = orgaoCNH;
	}
	public Timestamp getDtexpCNH() {
		return dtexpCNH;
	}
	public void setDtexpCNH(Timestamp dtexpCNH) {
		this.dtexpCNH = dtexpCNH;
	}
	public BigDecimal getUfCNH() {
		return ufCNH;
	}
	public void setUfCNH(BigDecimal ufCNH) {
		this.ufCNH = ufCNH;
	}
	public String getRne() {
		return rne;
	}
	public void setRne(String rne) {
		this.rne = rne;
	}
	public String getOrgaoRNE() {
		return orgaoRNE;
	}
	public void setOrgaoRNE(String orgaoRNE) {
		this.orgaoRNE = orgaoRNE;
	}
	public Timestamp getDtexpRNE() {
		return dtexpRNE;
	}
	public void setDtexpRNE(Timestamp dtexpRNE) {
		this.dtexpRNE = dtexpRNE;
	}
	public String getTiteEleitoral() {
		return titeEleitoral;
	}
	public void setTiteEleitoral(String titeEleitoral) {
		this.titeEleitoral = titeEleitoral;
	}
	public BigDecimal getZonaEleitoral() {
		return zonaEleitoral;
	}
	public void setZonaEleitoral(BigDecimal zonaEleitoral) {
		this.zonaEleitoral = zonaEleitoral;
	}
	public BigDecimal getSecaoEleitoral() {
		return secaoEleitoral;
	}
	public void setSecaoEleitoral(BigDecimal secaoEleitoral) {
		this.secaoEleitoral = secaoEleitoral;
	}
	public String getNroReservista() {
		return nroReservista;
	}
	public void setNroReservista(String nroReservista) {
		this.nroReservista = nroReservista;
	}
	public String getNroPassaporte() {
		return nroPassaporte;
	}
	public void setNroPassaporte(String nroPassaporte) {
		this.nroPassaporte = nroPassaporte;
	}
	public String getEmissorPporte() {
		return emissorPporte;
	}
	public void setEmissorPporte(String emissorPporte) {
		this.emissorPporte = emissorPporte;
	}
	public BigDecimal getUfPporte() {
		return ufPporte;
	}
	public void setUfPporte(BigDecimal ufPporte) {
		this.ufPporte = ufPporte;
	}
	public Timestamp getDtemiPporte() {
		return dtemiPporte;
	}
	public void setDtemiPporte(Timestamp dtemiPporte) {
		this.dtemiPporte = dtemiPporte;
	}
	public Timestamp getDtvalPporte() {
		return dtvalPporte;
	}
	public void setDtvalPporte(Timestamp dtvalPporte) {
		this.dtvalPporte = dtvalPporte;
	}
	public String getDeficienteFisico() {
		return deficienteFisico;
	}
	public void setDeficienteFisico(String deficienteFisico) {
		this.deficienteFisico = deficienteFisico;
	}
	public String getObsDeficiencia() {
		return obsDeficiencia;
	}
	public void setObsDeficiencia(String obsDeficiencia) {
		this.obsDeficiencia = obsDeficiencia;
	}
	public String getInfoCota() {
		return infoCota;
	}
	public void setInfoCota(String infoCota) {
		this.infoCota = infoCota;
	}
	public Timestamp getDtChegPais() {
		return dtChegPais;
	}
	public void setDtChegPais(Timestamp dtChegPais) {
		this.dtChegPais = dtChegPais;
	}
	public String getCasadoBR() {
		return casadoBR;
	}
	public void setCasadoBR(String casadoBR) {
		this.casadoBR = casadoBR;
	}
	public String getFilhosBR() {
		return filhosBR;
	}
	public void setFilhosBR(String filhosBR) {
		this.filhosBR = filhosBR;
	}
	/**
	 * Like the other BigDecimal getters, this one returns the stored reference directly. Because
	 * BigDecimal is immutable, callers cannot change this object's value through it.
	 */
	public BigDecimal getClassTrabEstrang() {
		return classTrabEstrang;
	}
	public void setClassTrabEstrang(BigDecimal classTrabEstrang) {
		this.classTrabEstrang = classTrabEstrang;
	}
	public BigDecimal getVinculo() {
		return vinculo;
	}
	public void setVinculo(BigDecimal vinculo) {
		this.vinculo = vinculo;
	}
	public Timestamp getDtAdm() {
		return dtAdm;
	}
	public void setDtAdm(Timestamp dtAdm) {
		this.dtAdm = dtAdm;
	}
	public String getTipoAdmissao() {
		return tipoAdmissao;
	}
	public void setTipoAdmissao(String tipoAdmissao) {
		this.tipoAdmissao = tipoAdmissao;
	}
	public BigDecimal getIndAdmissao() {
		return indAdmissao;
	}
	public void setIndAdmissao(BigDecimal indAdmissao) {
		this.indAdmissao = indAdmissao;
	}
	public BigDecimal getRegime() {
		return regime;
	}
	public void setRegime(BigDecimal regime) {
		this.regime = regime;
	}
	public BigDecimal getRegimeTrab() {
		return regimeTrab;
	}
	public void setRegimeTrab(BigDecimal regimeTrab) {
		this.regimeTrab = regimeTrab;
	}
	public BigDecimal getRegimeJor() {
		return regimeJor;
	}
	public void setRegimeJor(BigDecimal regimeJor) {
		this.regimeJor = regimeJor;
	}
	public Timestamp getDtOptFgts() {
		return dtOptFgts;
	}
	public void setDtOptFgts(Timestamp dtOptFgts) {
		this.dtOptFgts = dtOptFgts;
	}
	public BigDecimal getOptFgts() {
		return optFgts;
	}
	public void setOptFgts(BigDecimal optFgts) {
		this.optFgts = optFgts;
	}
	public BigDecimal getCodSind() {
		return codSind;
	}
	public void setCodSind(BigDecimal codSind) {
		this.codSind = codSind;
	}
	public String getCadIni() {
		return cadIni;
	}
	public void setCadIni(String cadIni) {
		this.cadIni = cadIni;
	}
	public BigDecimal getCodCategEsocial() {
		return codCategEsocial;
	}
	public void setCodCategEsocial(BigDecimal codCategEsocial) {
		this.codCategEsocial = codCategEsocial;
	}
	public BigDecimal getCodCateg() {
		return codCateg;
	}
	public void setCodCateg(BigDecimal codCateg) {
		this.codCateg = codCateg;
	}
	public String getTipSal() {
		return tipSal;
	}
	public void setTipSal(String tipSal) {
		this.tipSal = tipSal;
	}
	public BigDecimal getSalBase() {
		return salBase;
	}
	public void setSalBase(BigDecimal salBase) {
		this.salBase = salBase;
	}
	public BigDecimal getRemunBase() {
		return remunBase;
	}
	public void setRemunBase(BigDecimal remunBase) {
		this.remunBase = remunBase;
	}
	public BigDecimal getHorasSem() {
		return horasSem;
	}
	public void setHorasSem(BigDecimal horasSem) {
		this.horasSem = horasSem;
	}
	public BigDecimal getCodFuncao() {
		return codFuncao;
	}
	public void setCodFuncao(BigDecimal codFuncao) {
		this.codFuncao = codFuncao;
	}
	public BigDecimal getCodCargo() {
		return codCargo;
	}
	public void setCodCargo(BigDecimal codCargo) {
		this.codCargo = codCargo;
	}
	public String getMei() {
		return mei;
	}
	public void setMei(String mei) {
		this.mei = mei;
	}
	public Timestamp getDtTermino() {
		return dtTermino;
	}
	public void setDtTermino(Timestamp dtTermino) {
		this.dtTermino = dtTermino;
	}
	/**
	 * The two dates here and at the next pair are kept independently of each other and of
	 * dtTermino, and no ordering between them is enforced.
	 */
	public Timestamp getDtVencexp1() {
		return dtVencexp1;
	}
	public void setDtVencexp1(Timestamp dtVencexp1) {
		this.dtVencexp1 = dtVencexp1;
	}
	public Timestamp getDtVencexp2() {
		return dtVencexp2;
	}
	public void setDtVencexp2(Timestamp dtVencexp2) {
		this.dtVencexp2 = dtVencexp2;
	}
	public String getDispPerexp() {
		return dispPerexp;
	}
	public void setDispPerexp(String dispPerexp) {
		this.dispPerexp = dispPerexp;
	}
	/**
	 * This value and the two after it are plain BigDecimal values with no implied scale. Whether
	 * 10 or 0.10 is stored depends entirely on the caller.
	 */
	public BigDecimal getPercPeric() {
		return percPeric;
	}
	public void setPercPeric(BigDecimal percPeric) {
		this.percPeric = percPeric;
	}
	public BigDecimal getPercAdiantamento() {
		return percAdiantamento;
	}
	public void setPercAdiantamento(BigDecimal percAdiantamento) {
		this.percAdiantamento = percAdiantamento;
	}
	public BigDecimal getPercInsal() {
		return percInsal;
	}
	public void setPercInsal(BigDecimal percInsal) {
		this.percInsal = percInsal;
	}
	public BigDecimal getCodCidTrab() {
		return codCidTrab;
	}
	public void setCodCidTrab(BigDecimal codCidTrab) {
		this.codCidTrab = codCidTrab;
	}
	public BigDecimal getCodGrupoCtbz() {
		return codGrupoCtbz;
	}
	public void setCodGrupoCtbz(BigDecimal codGrupoCtbz) {
		this.codGrupoCtbz = codGrupoCtbz;
	}
	/**
	 * This is a separate field from codAdmFgts below, and setting one leaves the other untouched.
	 */
	public String getCodAdmFgtsii() {
		return codAdmFgtsii;
	}
	public void setCodAdmFgtsii(String codAdmFgtsii) {
		this.codAdmFgtsii = codAdmFgtsii;
	}
	public String getCodAdmFgts() {
		return codAdmFgts;
	}
	public void setCodAdmFgts(String codAdmFgts) {
		this.codAdmFgts = codAdmFgts;
	}
	public String getTrabOutraEmp() {
		return trabOutraEmp;
	}
	public void setTrabOutraEmp(String trabOutraEmp) {
		this.trabOutraEmp = trabOutraEmp;
	}
	public BigDecimal getCodCargaHor() {
		return codCargaHor;
	}
	public void setCodCargaHor(BigDecimal codCargaHor) {
		this.codCargaHor = codCargaHor;
	}
	public String getTipTab() {
		return tipTab;
	}
	public void setTipTab(String tipTab) {
		this.tipTab = tipTab;
	}
	public String getOpcionais() {
		return opcionais;
	}
	public void setOpcionais(String opcionais) {
		this.opcionais = opcionais;
	}
	public BigDecimal getCodPais() {
		return codPais;
	}
	public void setCodPais(BigDecimal codPais) {
		this.codPais = codPais;
	}
	public String getObservacao() {
		return observacao;
	}
	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}
	/**
	 * This is the last property. Like the rest, it has no default, so it reads as null unless
	 * setImpacto was called.
	 */
	public BigDecimal getImpacto() {
		return impacto;
	}
	public void setImpacto(BigDecimal impacto) {
		this.impacto = impacto;
	}
	

}

/*
 * Carries one record's worth of values as a mutable JavaBean, with no logic beyond storing and
 * returning what callers hand it. Every field is private and has a public getter and setter that
 * read or write that field directly, with no validation, conversion or defaulting. Values come in
 * three shapes: BigDecimal for numeric codes and amounts, String for text and single-value flags,
 * and java.sql.Timestamp for dates. The two-argument constructor fills only codEmp and codFunc,
 * and every other field stays null until its setter is called. Nothing in the class links one
 * field to another, so keeping related values consistent is up to the code that fills the object.
 */
package br.com.meldaria.pes.model.folha.domain;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * The class overrides neither equals nor hashCode, so two instances holding identical values are
 * still unequal and hash differently, because Object identity is used; code that deduplicates
 * records in a Set or Map must compare codEmp and codFunc itself. Getter and setter names follow
 * JavaBeans rules, so reflective mappers see the property name as the accessor suffix with its
 * first letter lowered: getDescrcargo maps to descrcargo and getNmSocial to nmSocial. Renaming a
 * field without renaming its accessors, or the reverse, breaks that matching silently.
 */
public class FuncionarioDTO {

	/**
	 * codEmp and codFunc are the only fields the two-argument constructor sets. As BigDecimal
	 * values their equals is scale-sensitive: new BigDecimal("1") and new BigDecimal("1.0") are
	 * not equal, though compareTo returns 0, so lookups keyed on these values should normalise
	 * scale or use compareTo.
	 */
	private BigDecimal codEmp;
	private BigDecimal codFunc;
	/**
	 * Numeric, unlike matriculaOld, matriculaEmpCed and matriculaEmpAnt, which are Strings. Text
	 * such as "007" parsed into this field becomes 7, so leading zeros and any punctuation are
	 * lost; moving a value between this field and the String ones needs explicit conversion.
	 */
	private BigDecimal matricula;
	/**
	 * Held as text rather than as a number, so any arithmetic on it needs the caller to parse it
	 * first; a null or non-numeric value passes through the setter unchanged.
	 */
	private String diasRestantes;
	/**
	 * The three description Strings are stored independently of the code fields such as codCargo,
	 * codDep and codCategEsocial. Setting a code never refreshes its text, and the reverse is also
	 * true, so a caller that changes one must update the other if the two are meant to agree.
	 */
	private String descrcargo;
	private String descrDep;
	private String descrCategeSocial;
	private String nomeFunc;
	private String nmSocial;
	/**
	 * Plain String with no size limit. Whatever content the caller supplies is kept as one value
	 * and returned as the same reference.
	 */
	private String imagem;
	private String sexo;
	/**
	 * cpf and pis are Strings, so leading zeros and any formatting characters are kept exactly as
	 * given; "01234567890" stays eleven characters, whereas the same digits in a BigDecimal field
	 * would become 1234567890.
	 */
	private String cpf;
	private String pis;
	/**
	 * racaFuncionario, estadoCivil and nivEsc hold numeric codes. No range or allowed-value check
	 * exists here, so zero, negative numbers or fractions such as 2.5 are all accepted and passed
	 * on unchanged.
	 */
	private BigDecimal racaFuncionario;
	private BigDecimal estadoCivil;
	private BigDecimal nivEsc;
	/**
	 * java.sql.Timestamp is mutable, and the setter stores the caller's reference while the getter
	 * hands the same reference back. Calling setTime on either object therefore changes the value
	 * held here as well.
	 */
	private Timestamp dtNasc;
	private BigDecimal nacionalidade;
	private BigDecimal cidNasc;
	private BigDecimal codPaisNac;
	private String nomeMae;
	private String nomePai;
	private BigDecimal nacionalPais;
	private String obsDeficiencia;
	private String telefone;
	private String celular;
	private String email;
	/**
	 * The number is numeric while serieCps is text. A series like "0012" keeps its zeros, but a
	 * number with leading zeros loses them once it becomes a BigDecimal.
	 */
	private BigDecimal numCps;
	private String serieCps;
	/**
	 * Single flag stored as a String rather than a boolean, so null, an empty string and any other
	 * text are all possible. Readers must decide how to treat each case.
	 */
	private String ctpsDigital;
	private BigDecimal ufCps;
	private Timestamp dtCps;
	private String nroRic;
	private String orgaoRic;
	private Timestamp dtemiRic;
	private BigDecimal codcidRic;
	private String nroCnh;
	private Timestamp primeiraCnh;
	private Timestamp vencimentoCnh;
	private String orgaoCnh;
	private Timestamp dtexpCnh;
	private BigDecimal ufCnh;
	private String categoriaCnh;
	private String identidade;
	private String orgaoRg;
	private Timestamp dtRg;
	private BigDecimal ufRg;
	private String complementoRg;
	/**
	 * Numeric storage drops leading zeros and cannot hold letters. A value that includes letters
	 * must be rejected or transformed before setNroReservista is called, because the BigDecimal
	 * constructor would throw a NumberFormatException on such text.
	 */
	private BigDecimal nroReservista;
	private String titEleitoral;
	/**
	 * secaoEleitoral and zonaEleitoral are numeric while titEleitoral is a String. The three are
	 * stored without any cross-check, so a mix of null and non-null among them is accepted.
	 */
	private BigDecimal secaoEleitoral;
	private BigDecimal zonaEleitoral;
	private String nroPassaporte;
	private String emissorPporte;
	private BigDecimal ufPporte;
	private Timestamp dtEmiPporte;
	private Timestamp dtValPporte;
	private String tipCertidao;
	private String nroCertCivil;
	private String cartorio;
	private String nroLivroReg;
	private String nroFolhaReg;
	private Timestamp dtEmiCertCivil;
	private BigDecimal codCidCertCivil;
	/**
	 * nroc, orgaooc, dtExpoc and dtValoc form a group like the RIC, CNH, RG and passport groups
	 * above. The two Timestamps are never compared, so a dtValoc earlier than dtExpoc is stored as
	 * given.
	 */
	private String nroc;
	private String orgaooc;
	private Timestamp dtExpoc;
	private Timestamp dtValoc;
	/**
	 * codEnd, numEnd, complemento, codBai, codCid and cep are each set on their own. Note that
	 * numEnd and cep are Strings, so values such as "S/N" or a zero-led cep keep their exact text,
	 * while codEnd, codBai and codCid are numeric codes.
	 */
	private BigDecimal codEnd;
	private String numEnd;
	private String complemento;
	private BigDecimal codBai;
	private BigDecimal codCid;
	private String cep;
	private Timestamp dtChegPais;
	private String nroNatural;
	/**
	 * The one date-like field stored as a String rather than a Timestamp. Its format is whatever
	 * the caller supplies, and code that treats every dt-prefixed field as a Timestamp must handle
	 * it separately.
	 */
	private String dtNatural;
	private String casadoBr;
	private String filhosBr;
	private BigDecimal classTrabEstrang;
	private String tmpResidTrabEstrang;
	private String condingEstrang;
	private String rne;
	private String orgaoRne;
	private Timestamp dtexpRne;
	private Timestamp dtValPais;
	private Timestamp dtCadPis;
	/**
	 * regimeTrab and regime are two distinct numeric fields with separate accessors. Setting one
	 * leaves the other untouched, so callers that fill both must do so explicitly.
	 */
	private BigDecimal regimeTrab;
	private BigDecimal regime;
	private BigDecimal codCategEsocial;
	private String siteSocial;
	/**
	 * dtAdm and dtDem are not ordered against each other here. A null dtDem and a dtDem before
	 * dtAdm are both accepted, so any rule about their order has to be checked elsewhere.
	 */
	private Timestamp dtAdm;
	private Timestamp dtDem;
	private String primEmprego;
	private BigDecimal indAdmissao;
	private BigDecimal regimeJor;
	private BigDecimal codSind;
	private BigDecimal codCargo;
	private BigDecimal codFuncao;
	private BigDecimal codCateg;
	/**
	 * Amounts are BigDecimal, so they keep the exact decimal value and scale given. For example,
	 * 1500 and 1500.00 compare equal with compareTo but not with equals, and a sum of salBase and
	 * remuMinima keeps the larger scale, 2.
	 */
	private BigDecimal salBase;
	private BigDecimal remuMinima;
	private String tipSal;
	private BigDecimal vinculo;
	/**
	 * Weekly-hours value as a BigDecimal, so fractional values such as 44.5 are kept exactly.
	 * Nothing here ties it to horasSemCpu or horasSemRed, which are stored separately.
	 */
	private BigDecimal horasSem;
	private String situacao;
	private BigDecimal codDep;
	private String pertenceDp;
	private String repLider;
	/**
	 * codEmpFuncSup and codFuncSup follow the same pair pattern as codEmp and codFunc. Nothing
	 * forces both to be set together or checks that the pair refers to an existing record.
	 */
	private BigDecimal codEmpFuncSup;
	private BigDecimal codFuncSup;
	/**
	 * Text flag whose allowed values are not enforced. The setter stores whatever String arrives,
	 * including null.
	 */
	private String aderimp927;
	private String temDescAssist;
	private BigDecimal codCarreira;
	private Timestamp dtIniGrupoHr;
	private BigDecimal codCargaHor;
	private String segDesemprego;
	private String cagedAdm;
	private String sindicalizado;
	private String temContribSindical;
	private String sitSind;
	private String nrProcTrab;
	/**
	 * Separate from salBase; neither field is computed from the other, so a change to one leaves
	 * the other as it was.
	 */
	private BigDecimal remunBase;
	private String compSalario;
	private String obsVariavel;
	/**
	 * percPeric, percInsal and percAdiantamento are plain BigDecimals with no fixed scale. Nothing
	 * here fixes whether thirty percent is stored as 30 or as 0.30, so every reader and writer
	 * must agree on the same convention.
	 */
	private BigDecimal percPeric;
	private BigDecimal percInsal;
	private BigDecimal percAdiantamento;
	private String tipReceb;
	/**
	 * Stored as a BigDecimal, so a fractional day count such as 22.5 is accepted; callers that
	 * need a whole number must round or reject it themselves.
	 */
	private BigDecimal diasFerias;
	private String tipTab;
	private String partPat;
	private String provisaoFerias;
	private String provisao13;
	private String trabAposent;
	private String objDet;
	/**
	 * Single end date with no paired start field in this class. It may be null for records that do
	 * not use it.
	 */
	private Timestamp dtFimContrInt;
	private String indNif;
	private String nifBenef;
	/**
	 * possuiRra, quempagaRra, nroProcessoRra and dtLaudoRra are independent. A record may carry a
	 * process number while the String flag is null or any other value, because no consistency rule
	 * exists here.
	 */
	private String possuiRra;
	private BigDecimal quempagaRra;
	private String nroProcessoRra;
	private String infoCota;
	private Timestamp dtLaudoRra;
	private String suspexpAfast;
	/**
	 * Numeric, so a card number entered with leading zeros, such as "000123", is stored as 123.
	 * The three flags below it are Strings with no enforced values.
	 */
	private BigDecimal numCartaoPonto;
	private String bloqueiaBatidaOnline;
	private String dispensaPonto;
	private String tipPonto;
	private String tempoParcial;
	private String aprendizGravida;
	private String aprendContrind;
	private String dirReciproco;
	private String mei;
	/**
	 * optFgts is numeric while afastFgts, codadmFgts and codadmFgtsii are Strings. Mappers filling
	 * these fields from one source must convert each to its own declared type.
	 */
	private BigDecimal optFgts;
	private Timestamp dtoptFgts;
	private String codadmFgtsii;
	private String codadmFgts;
	private BigDecimal codParc;
	/**
	 * codBco is numeric while codAge, codCtaBco and tipConta are Strings. This lets agency and
	 * account values keep leading zeros and check-digit separators, such as "0012-3", exactly as
	 * entered.
	 */
	private BigDecimal codBco;
	private String codAge;
	private String codCtaBco;
	private String tipConta;
	private String ctaFgts;
	private BigDecimal codSaq;
	private Timestamp dtAvisoPrevio;
	private BigDecimal remuneraMesAnt;
	private Timestamp dtAfastamento;
	private BigDecimal causaAfast;
	private String afastFgts;
	private BigDecimal afastRais;
	private String nomeArqHomologNet;
	private Timestamp dtQuitacao;
	/**
	 * Numeric day count stored apart from dtAvisoPrevio. No date is derived from it here, and the
	 * setter accepts zero, negative and fractional values alike.
	 */
	private BigDecimal diasAvisoPrevio;
	private BigDecimal codMadDem;
	private String novoEmprego;
	private String semIntegral;
	private String compensaSabado;
	private Timestamp dtFimQuarentena;
	private BigDecimal mtvDesligtsv;
	/**
	 * nuProcessoJud is numeric, and BigDecimal has arbitrary precision, so long process numbers do
	 * not overflow as they would in a long. Leading zeros are still lost, unlike in numProctsve
	 * and nrProcTrab, which are Strings.
	 */
	private BigDecimal nuProcessoJud;
	private String numProctsve;
	private String nrCertObito;
	private BigDecimal indCumprParc;
	private BigDecimal contTrabTemp;
	/**
	 * Each tp/nr pair stores a numeric type code next to a String number. The type is not used to
	 * check or format the number, so a mismatched pair is accepted as given.
	 */
	private BigDecimal tpInscTomador;
	private String nrInscTomador;
	private BigDecimal tpInscesTabVinc;
	private String nrInscesTabVinc;
	private BigDecimal tpInclContr;
	private String cpfSubstituido;
	private String justContr;
	private String justProrr;
	private String cnpjEmpCed;
	private String matriculaEmpCed;
	/**
	 * Holds a Timestamp reference that is shared with the caller, like every other date field in
	 * this class.
	 */
	private Timestamp dtAdmEmpCed;
	private BigDecimal codCategTrabCedido;
	private BigDecimal infoOnus;
	private BigDecimal tpRegTrabCed;
	private BigDecimal tpregPrevCed;
	private BigDecimal indmv;
	/**
	 * salBaseCpu, horasSemCpu, salBaseRed, horasSemRed and perredCpu are independent values. None
	 * is computed from salBase, horasSem or each other, so for example salBaseRed is not
	 * recalculated when perredCpu changes.
	 */
	private BigDecimal salBaseCpu;
	private BigDecimal horasSemCpu;
	private BigDecimal salBaseRed;
	private BigDecimal horasSemRed;
	private BigDecimal perredCpu;
	private String ajudaComp;
	private String suspContrato;
	/**
	 * dtInicioRed and dtFimRed are not compared against each other, so an end date before the
	 * start date, or only one of the two being set, is stored without complaint.
	 */
	private Timestamp dtInicioRed;
	private Timestamp dtFimRed;
	/**
	 * dtVencExp1 and dtVencExp2 are two separate dates. The class does not check that the second
	 * falls after the first.
	 */
	private Timestamp dtVencExp1;
	private Timestamp dtVencExp2;
	private String dispPerExp;
	private Timestamp dtTermino;
	private BigDecimal codCidTrab;
	private String trabOutraEmp;
	private BigDecimal codGrupoCtbz;
	private String observacaoMp;
	private Timestamp dtTransferencia;
	/**
	 * codEmpOrig and codFuncOrig mirror the codEmp/codFunc pair. Setting them does not change
	 * codEmp or codFunc, so both pairs can hold different values at once.
	 */
	private BigDecimal codEmpOrig;
	private BigDecimal codFuncOrig;
	private String cnpjEmpAnt;
	private Timestamp dtIniVincEmpAnt;
	private String matriculaEmpAnt;
	private String obsEmpAnt;
	/**
	 * Stored verbatim as text with no format check, and null is allowed.
	 */
	private String reciboEsocial;
	/**
	 * A String, while matricula is a BigDecimal. Copying one into the other needs explicit
	 * conversion, and a value such as "A-12" fits here but not in matricula.
	 */
	private String matriculaOld;
	/**
	 * Last field; like every field it starts as null on both constructors unless a setter fills
	 * it.
	 */
	private String cadIni;

	/**
	 * Leaves every field null, including codEmp and codFunc, which suits frameworks that create
	 * the bean by reflection and then call setters. The explicit super() call adds nothing beyond
	 * what the compiler already inserts.
	 */
	public FuncionarioDTO() {
		super();
	}

	/**
	 * Fills only the two identifying values; all other fields remain null. Either argument may
	 * itself be null, since no check is made.
	 */
	public FuncionarioDTO(BigDecimal codEmp, BigDecimal codFunc) {
		this.codEmp = codEmp;
		this.codFunc = codFunc;
	}

	/**
	 * Returns the stored reference directly. BigDecimal is immutable, so callers cannot alter the
	 * held value through it.
	 */
	public BigDecimal getCodEmp() {
		return codEmp;
	}

	/**
	 * Assigns the value without validation; a null replaces any earlier value, and no other field
	 * is touched.
	 */
	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}

	/**
	 * Returns the text as stored, null included; there is no parsing or default here.
	 */
	public String getDiasRestantes() {
		return diasRestantes;
	}

	public void setDiasRestantes(String diasRestantes) {
		this.diasRestantes = diasRestantes;
	}

	public String getDescrcargo() {
		return descrcargo;
	}

	public void setDescrcargo(String descrcargo) {
		this.descrcargo = descrcargo;
	}

	public String getDescrDep() {
		return descrDep;
	}

	public void setDescrDep(String descrDep) {
		this.descrDep = descrDep;
	}

	public String getDescrCategeSocial() {
		return descrCategeSocial;
	}

	public void setDescrCategeSocial(String descrCategeSocial) {
		this.descrCategeSocial = descrCategeSocial;
	}

	public String getNomeFunc() {
		return nomeFunc;
	}

	public void setNomeFunc(String nomeFunc) {
		this.nomeFunc = nomeFunc;
	}

	public String getNmSocial() {
		return nmSocial;
	}

	public void setNmSocial(String nmSocial) {
		this.nmSocial = nmSocial;
	}

	public String getImagem() {
		return imagem;
	}

	public void setImagem(String imagem) {
		this.imagem = imagem;
	}

	public String getSexo() {
		return sexo;
	}

	public void setSexo(String sexo) {
		this.sexo = sexo;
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

	public BigDecimal getRacaFuncionario() {
		return racaFuncionario;
	}

	public void setRacaFuncionario(BigDecimal racaFuncionario) {
		this.racaFuncionario = racaFuncionario;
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

	/**
	 * Returns the same Timestamp object held in the field, not a new one. A caller that changes it
	 * with setTime also changes this record's value.
	 */
	public Timestamp getDtNasc() {
		return dtNasc;
	}

	/**
	 * Keeps the caller's Timestamp reference; later changes to that object by the caller are seen
	 * through getDtNasc.
	 */
	public void setDtNasc(Timestamp dtNasc) {
		this.dtNasc = dtNasc;
	}

	public BigDecimal getNacionalidade() {
		return nacionalidade;
	}

	public void setNacionalidade(BigDecimal nacionalidade) {
		this.nacionalidade = nacionalidade;
	}

	public BigDecimal getCidNasc() {
		return cidNasc;
	}

	public void setCidNasc(BigDecimal cidNasc) {
		this.cidNasc = cidNasc;
	}

	public BigDecimal getCodPaisNac() {
		return codPaisNac;
	}

	public void setCodPaisNac(BigDecimal codPaisNac) {
		this.codPaisNac = codPaisNac;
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

	public BigDecimal getNacionalPais() {
		return nacionalPais;
	}

	public void setNacionalPais(BigDecimal nacionalPais) {
		this.nacionalPais = nacionalPais;
	}

	public String getObsDeficiencia() {
		return obsDeficiencia;
	}

	public void setObsDeficiencia(String obsDeficiencia) {
		this.obsDeficiencia = obsDeficiencia;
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

	public BigDecimal getNumCps() {
		return numCps;
	}

	public void setNumCps(BigDecimal numCps) {
		this.numCps = numCps;
	}

	public String getSerieCps() {
		return serieCps;
	}

	public void setSerieCps(String serieCps) {
		this.serieCps = serieCps;
	}

	public String getCtpsDigital() {
		return ctpsDigital;
	}

	public void setCtpsDigital(String ctpsDigital) {
		this.ctpsDigital = ctpsDigital;
	}

	public BigDecimal getUfCps() {
		return ufCps;
	}

	public void setUfCps(BigDecimal ufCps) {
		this.ufCps = ufCps;
	}

	public Timestamp getDtCps() {
		return dtCps;
	}

	public void setDtCps(Timestamp dtCps) {
		this.dtCps = dtCps;
	}

	public String getNroRic() {
		return nroRic;
	}

	public void setNroRic(String nroRic) {
		this.nroRic = nroRic;
	}

	public String getOrgaoRic() {
		return orgaoRic;
	}

	public void setOrgaoRic(String orgaoRic) {
		this.orgaoRic = orgaoRic;
	}

	public Timestamp getDtemiRic() {
		return dtemiRic;
	}

	public void setDtemiRic(Timestamp dtemiRic) {
		this.dtemiRic = dtemiRic;
	}

	public BigDecimal getCodcidRic() {
		return codcidRic;
	}

	public void setCodcidRic(BigDecimal codcidRic) {
		this.codcidRic = codcidRic;
	}

	public String getNroCnh() {
		return nroCnh;
	}

	public void setNroCnh(String nroCnh) {
		this.nroCnh = nroCnh;
	}

	public Timestamp getPrimeiraCnh() {
		return primeiraCnh;
	}

	public void setPrimeiraCnh(Timestamp primeiraCnh) {
		this.primeiraCnh = primeiraCnh;
	}

	public Timestamp getVencimentoCnh() {
		return vencimentoCnh;
	}

	public void setVencimentoCnh(Timestamp vencimentoCnh) {
		this.vencimentoCnh = vencimentoCnh;
	}

	public String getOrgaoCnh() {
		return orgaoCnh;
	}

	public void setOrgaoCnh(String orgaoCnh) {
		this.orgaoCnh = orgaoCnh;
	}

	public Timestamp getDtexpCnh() {
		return dtexpCnh;
	}

	public void setDtexpCnh(Timestamp dtexpCnh) {
		this.dtexpCnh = dtexpCnh;
	}

	public BigDecimal getUfCnh() {
		return ufCnh;
	}

	public void setUfCnh(BigDecimal ufCnh) {
		this.ufCnh = ufCnh;
	}

	public String getCategoriaCnh() {
		return categoriaCnh;
	}

	public void setCategoriaCnh(String categoriaCnh) {
		this.categoriaCnh = categoriaCnh;
	}

	public String getIdentidade() {
		return identidade;
	}

	public void setIdentidade(String identidade) {
		this.identidade = identidade;
	}

	public String getOrgaoRg() {
		return orgaoRg;
	}

	public void setOrgaoRg(String orgaoRg) {
		this.orgaoRg = orgaoRg;
	}

	public Timestamp getDtRg() {
		return dtRg;
	}

	public void setDtRg(Timestamp dtRg) {
		this.dtRg = dtRg;
	}

	public BigDecimal getUfRg() {
		return ufRg;
	}

	public void setUfRg(BigDecimal ufRg) {
		this.ufRg = ufRg;
	}

	public String getComplementoRg() {
		return complementoRg;
	}

	public void setComplementoRg(String complementoRg) {
		this.complementoRg = complementoRg;
	}

	public BigDecimal getNroReservista() {
		return nroReservista;
	}

	public void setNroReservista(BigDecimal nroReservista) {
		this.nroReservista = nroReservista;
	}

	public String getTitEleitoral() {
		return titEleitoral;
	}

	public void setTitEleitoral(String titEleitoral) {
		this.titEleitoral = titEleitoral;
	}

	public BigDecimal getSecaoEleitoral() {
		return secaoEleitoral;
	}

	public void setSecaoEleitoral(BigDecimal secaoEleitoral) {
		this.secaoEleitoral = secaoEleitoral;
	}

	public BigDecimal getZonaEleitoral() {
		return zonaEleitoral;
	}

	public void setZonaEleitoral(BigDecimal zonaEleitoral) {
		this.zonaEleitoral = zonaEleitoral;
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

	public Timestamp getDtEmiPporte() {
		return dtEmiPporte;
	}

	public void setDtEmiPporte(Timestamp dtEmiPporte) {
		this.dtEmiPporte = dtEmiPporte;
	}

	public Timestamp getDtValPporte() {
		return dtValPporte;
	}

	public void setDtValPporte(Timestamp dtValPporte) {
		this.dtValPporte = dtValPporte;
	}

	public String getTipCertidao() {
		return tipCertidao;
	}

	public void setTipCertidao(String tipCertidao) {
		this.tipCertidao = tipCertidao;
	}

	public String getNroCertCivil() {
		return nroCertCivil;
	}

	public void setNroCertCivil(String nroCertCivil) {
		this.nroCertCivil = nroCertCivil;
	}

	public String getCartorio() {
		return cartorio;
	}

	public void setCartorio(String cartorio) {
		this.cartorio = cartorio;
	}

	public String getNroLivroReg() {
		return nroLivroReg;
	}

	public void setNroLivroReg(String nroLivroReg) {
		this.nroLivroReg = nroLivroReg;
	}

	public String getNroFolhaReg() {
		return nroFolhaReg;
	}

	public void setNroFolhaReg(String nroFolhaReg) {
		this.nroFolhaReg = nroFolhaReg;
	}

	public Timestamp getDtEmiCertCivil() {
		return dtEmiCertCivil;
	}

	public void setDtEmiCertCivil(Timestamp dtEmiCertCivil) {
		this.dtEmiCertCivil = dtEmiCertCivil;
	}

	public BigDecimal getCodCidCertCivil() {
		return codCidCertCivil;
	}

	public void setCodCidCertCivil(BigDecimal codCidCertCivil) {
		this.codCidCertCivil = codCidCertCivil;
	}

	public String getNroc() {
		return nroc;
	}

	public void setNroc(String nroc) {
		this.nroc = nroc;
	}

	public String getOrgaooc() {
		return orgaooc;
	}

	public void setOrgaooc(String orgaooc) {
		this.orgaooc = orgaooc;
	}

	public Timestamp getDtExpoc() {
		return dtExpoc;
	}

	public void setDtExpoc(Timestamp dtExpoc) {
		this.dtExpoc = dtExpoc;
	}

	public Timestamp getDtValoc() {
		return dtValoc;
	}

	public void setDtValoc(Timestamp dtValoc) {
		this.dtValoc = dtValoc;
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

	public BigDecimal getCodCid() {
		return codCid;
	}

	public void setCodCid(BigDecimal codCid) {
		this.codCid = codCid;
	}

	public String getCep() {
		return cep;
	}

	/**
	 * Stores the text unchanged, so both "01001000" and "01001-000" are accepted and remain
	 * distinct values.
	 */
	public void setCep(String cep) {
		this.cep = cep;
	}

	public Timestamp getDtChegPais() {
		return dtChegPais;
	}

	public void setDtChegPais(Timestamp dtChegPais) {
		this.dtChegPais = dtChegPais;
	}

	public String getNroNatural() {
		return nroNatural;
	}

	public void setNroNatural(String nroNatural) {
		this.nroNatural = nroNatural;
	}

	public String getDtNatural() {
		return dtNatural;
	}

	public void setDtNatural(String dtNatural) {
		this.dtNatural = dtNatural;
	}

	public String getCasadoBr() {
		return casadoBr;
	}

	public void setCasadoBr(String casadoBr) {
		this.casadoBr = casadoBr;
	}

	public String getFilhosBr() {
		return filhosBr;
	}

	public void setFilhosBr(String filhosBr) {
		this.filhosBr = filhosBr;
	}

	public BigDecimal getClassTrabEstrang() {
		return classTrabEstrang;
	}

	public void setClassTrabEstrang(BigDecimal classTrabEstrang) {
		this.classTrabEstrang = classTrabEstrang;
	}

	public String getTmpResidTrabEstrang() {
		return tmpResidTrabEstrang;
	}

	public void setTmpResidTrabEstrang(String tmpResidTrabEstrang) {
		this.tmpResidTrabEstrang = tmpResidTrabEstrang;
	}

	public String getCondingEstrang() {
		return condingEstrang;
	}

	public void setCondingEstrang(String condingEstrang) {
		this.condingEstrang = condingEstrang;
	}

	public String getRne() {
		return rne;
	}

	public void setRne(String rne) {
		this.rne = rne;
	}

	public String getOrgaoRne() {
		return orgaoRne;
	}

	public void setOrgaoRne(String orgaoRne) {
		this.orgaoRne = orgaoRne;
	}

	public Timestamp getDtexpRne() {
		return dtexpRne;
	}

	public void setDtexpRne(Timestamp dtexpRne) {
		this.dtexpRne = dtexpRne;
	}

	public Timestamp getDtValPais() {
		return dtValPais;
	}

	public void setDtValPais(Timestamp dtValPais) {
		this.dtValPais = dtValPais;
	}

	public Timestamp getDtCadPis() {
		return dtCadPis;
	}

	public void setDtCadPis(Timestamp dtCadPis) {
		this.dtCadPis = dtCadPis;
	}

	public BigDecimal getRegimeTrab() {
		return regimeTrab;
	}

	public void setRegimeTrab(BigDecimal regimeTrab) {
		this.regimeTrab = regimeTrab;
	}

	public BigDecimal getRegime() {
		return regime;
	}

	public void setRegime(BigDecimal regime) {
		this.regime = regime;
	}

	public BigDecimal getCodCategEsocial() {
		return codCategEsocial;
	}

	public void setCodCategEsocial(BigDecimal codCategEsocial) {
		this.codCategEsocial = codCategEsocial;
	}

	public String getSiteSocial() {
		return siteSocial;
	}

	public void setSiteSocial(String siteSocial) {
		this.siteSocial = siteSocial;
	}

	public Timestamp getDtAdm() {
		return dtAdm;
	}

	public void setDtAdm(Timestamp dtAdm) {
		this.dtAdm = dtAdm;
	}

	public Timestamp getDtDem() {
		return dtDem;
	}

	public void setDtDem(Timestamp dtDem) {
		this.dtDem = dtDem;
	}

	public String getPrimEmprego() {
		return primEmprego;
	}

	public void setPrimEmprego(String primEmprego) {
		this.primEmprego = primEmprego;
	}

	public BigDecimal getIndAdmissao() {
		return indAdmissao;
	}

	public void setIndAdmissao(BigDecimal indAdmissao) {
		this.indAdmissao = indAdmissao;
	}

	public BigDecimal getRegimeJor() {
		return regimeJor;
	}

	public void setRegimeJor(BigDecimal regimeJor) {
		this.regimeJor = regimeJor;
	}

	public BigDecimal getCodSind() {
		return codSind;
	}

	public void setCodSind(BigDecimal codSind) {
		this.codSind = codSind;
	}

	public BigDecimal getCodCargo() {
		return codCargo;
	}

	public void setCodCargo(BigDecimal codCargo) {
		this.codCargo = codCargo;
	}

	public BigDecimal getCodFuncao() {
		return codFuncao;
	}

	public void setCodFuncao(BigDecimal codFuncao) {
		this.codFuncao = codFuncao;
	}

	public BigDecimal getCodCateg() {
		return codCateg;
	}

	public void setCodCateg(BigDecimal codCateg) {
		this.codCateg = codCateg;
	}

	/**
	 * Keeps the exact scale given: setting new BigDecimal("1500") and later reading it returns
	 * scale 0, not 1500.00.
	 */
	public BigDecimal getSalBase() {
		return salBase;
	}

	public void setSalBase(BigDecimal salBase) {
		this.salBase = salBase;
	}

	public BigDecimal getRemuMinima() {
		return remuMinima;
	}

	public void setRemuMinima(BigDecimal remuMinima) {
		this.remuMinima = remuMinima;
	}

	public String getTipSal() {
		return tipSal;
	}

	public void setTipSal(String tipSal) {
		this.tipSal = tipSal;
	}

	public BigDecimal getVinculo() {
		return vinculo;
	}

	public void setVinculo(BigDecimal vinculo) {
		this.vinculo = vinculo;
	}

	public BigDecimal getHorasSem() {
		return horasSem;
	}

	public void setHorasSem(BigDecimal horasSem) {
		this.horasSem = horasSem;
	}

	public String getSituacao() {
		return situacao;
	}

	public void setSituacao(String situacao) {
		this.situacao = situacao;
	}

	public BigDecimal getCodDep() {
		return codDep;
	}

	public void setCodDep(BigDecimal codDep) {
		this.codDep = codDep;
	}

	public String getPertenceDp() {
		return pertenceDp;
	}

	public void setPertenceDp(String pertenceDp) {
		this.pertenceDp = pertenceDp;
	}

	public String getRepLider() {
		return repLider;
	}

	public void setRepLider(String repLider) {
		this.repLider = repLider;
	}

	public BigDecimal getCodEmpFuncSup() {
		return codEmpFuncSup;
	}

	public void setCodEmpFuncSup(BigDecimal codEmpFuncSup) {
		this.codEmpFuncSup = codEmpFuncSup;
	}

	public BigDecimal getCodFuncSup() {
		return codFuncSup;
	}

	public void setCodFuncSup(BigDecimal codFuncSup) {
		this.codFuncSup = codFuncSup;
	}

	public String getAderimp927() {
		return aderimp927;
	}

	public void setAderimp927(String aderimp927) {
		this.aderimp927 = aderimp927;
	}

	public String getTemDescAssist() {
		return temDescAssist;
	}

	public void setTemDescAssist(String temDescAssist) {
		this.temDescAssist = temDescAssist;
	}

	public BigDecimal getCodCarreira() {
		return codCarreira;
	}

	public void setCodCarreira(BigDecimal codCarreira) {
		this.codCarreira = codCarreira;
	}

	public Timestamp getDtIniGrupoHr() {
		return dtIniGrupoHr;
	}

	public void setDtIniGrupoHr(Timestamp dtIniGrupoHr) {
		this.dtIniGrupoHr = dtIniGrupoHr;
	}

	public BigDecimal getCodCargaHor() {
		return codCargaHor;
	}

	public void setCodCargaHor(BigDecimal codCargaHor) {
		this.codCargaHor = codCargaHor;
	}

	public String getSegDesemprego() {
		return segDesemprego;
	}

	public void setSegDesemprego(String segDesemprego) {
		this.segDesemprego = segDesemprego;
	}

	public String getCagedAdm() {
		return cagedAdm;
	}

	public void setCagedAdm(String cagedAdm) {
		this.cagedAdm = cagedAdm;
	}

	public String getSindicalizado() {
		return sindicalizado;
	}

	public void setSindicalizado(String sindicalizado) {
		this.sindicalizado = sindicalizado;
	}

	public String getTemContribSindical() {
		return temContribSindical;
	}

	public void setTemContribSindical(String temContribSindical) {
		this.temContribSindical = temContribSindical;
	}

	public String getSitSind() {
		return sitSind;
	}

	public void setSitSind(String sitSind) {
		this.sitSind = sitSind;
	}

	public String getNrProcTrab() {
		return nrProcTrab;
	}

	public void setNrProcTrab(String nrProcTrab) {
		this.nrProcTrab = nrProcTrab;
	}

	public BigDecimal getRemunBase() {
		return remunBase;
	}

	public void setRemunBase(BigDecimal remunBase) {
		this.remunBase = remunBase;
	}

	public String getCompSalario() {
		return compSalario;
	}

	public void setCompSalario(String compSalario) {
		this.compSalario = compSalario;
	}

	public String getObsVariavel() {
		return obsVariavel;
	}

	public void setObsVariavel(String obsVariavel) {
		this.obsVariavel = obsVariavel;
	}

	public BigDecimal getPercPeric() {
		return percPeric;
	}

	public void setPercPeric(BigDecimal percPeric) {
		this.percPeric = percPeric;
	}

	public BigDecimal getPercInsal() {
		return percInsal;
	}

	public void setPercInsal(BigDecimal percInsal) {
		this.percInsal = percInsal;
	}

	public BigDecimal getPercAdiantamento() {
		return percAdiantamento;
	}

	public void setPercAdiantamento(BigDecimal percAdiantamento) {
		this.percAdiantamento = percAdiantamento;
	}

	public String getTipReceb() {
		return tipReceb;
	}

	public void setTipReceb(String tipReceb) {
		this.tipReceb = tipReceb;
	}

	public BigDecimal getDiasFerias() {
		return diasFerias;
	}

	public void setDiasFerias(BigDecimal diasFerias) {
		this.diasFerias = diasFerias;
	}

	public String getTipTab() {
		return tipTab;
	}

	public void setTipTab(String tipTab) {
		this.tipTab = tipTab;
	}

	public String getPartPat() {
		return partPat;
	}

	public void setPartPat(String partPat) {
		this.partPat = partPat;
	}

	public String getProvisaoFerias() {
		return provisaoFerias;
	}

	public void setProvisaoFerias(String provisaoFerias) {
		this.provisaoFerias = provisaoFerias;
	}

	public String getProvisao13() {
		return provisao13;
	}

	public void setProvisao13(String provisao13) {
		this.provisao13 = provisao13;
	}

	public String getTrabAposent() {
		return trabAposent;
	}

	public void setTrabAposent(String trabAposent) {
		this.trabAposent = trabAposent;
	}

	public String getObjDet() {
		return objDet;
	}

	public void setObjDet(String objDet) {
		this.objDet = objDet;
	}

	public Timestamp getDtFimContrInt() {
		return dtFimContrInt;
	}

	public void setDtFimContrInt(Timestamp dtFimContrInt) {
		this.dtFimContrInt = dtFimContrInt;
	}

	public String getIndNif() {
		return indNif;
	}

	public void setIndNif(String indNif) {
		this.indNif = indNif;
	}

	public String getNifBenef() {
		return nifBenef;
	}

	public void setNifBenef(String nifBenef) {
		this.nifBenef = nifBenef;
	}

	public String getPossuiRra() {
		return possuiRra;
	}

	public void setPossuiRra(String possuiRra) {
		this.possuiRra = possuiRra;
	}

	public BigDecimal getQuempagaRra() {
		return quempagaRra;
	}

	public void setQuempagaRra(BigDecimal quempagaRra) {
		this.quempagaRra = quempagaRra;
	}

	public String getNroProcessoRra() {
		return nroProcessoRra;
	}

	public void setNroProcessoRra(String nroProcessoRra) {
		this.nroProcessoRra = nroProcessoRra;
	}

	public String getInfoCota() {
		return infoCota;
	}

	public void setInfoCota(String infoCota) {
		this.infoCota = infoCota;
	}

	public Timestamp getDtLaudoRra() {
		return dtLaudoRra;
	}

	public void setDtLaudoRra(Timestamp dtLaudoRra) {
		this.dtLaudoRra = dtLaudoRra;
	}

	public String getSuspexpAfast() {
		return suspexpAfast;
	}

	public void setSuspexpAfast(String suspexpAfast) {
		this.suspexpAfast = suspexpAfast;
	}

	public BigDecimal getNumCartaoPonto() {
		return numCartaoPonto;
	}

	public void setNumCartaoPonto(BigDecimal numCartaoPonto) {
		this.numCartaoPonto = numCartaoPonto;
	}

	public String getBloqueiaBatidaOnline() {
		return bloqueiaBatidaOnline;
	}

	public void setBloqueiaBatidaOnline(String bloqueiaBatidaOnline) {
		this.bloqueiaBatidaOnline = bloqueiaBatidaOnline;
	}

	public String getDispensaPonto() {
		return dispensaPonto;
	}

	public void setDispensaPonto(String dispensaPonto) {
		this.dispensaPonto = dispensaPonto;
	}

	public String getTipPonto() {
		return tipPonto;
	}

	public void setTipPonto(String tipPonto) {
		this.tipPonto = tipPonto;
	}

	public String getTempoParcial() {
		return tempoParcial;
	}

	public void setTempoParcial(String tempoParcial) {
		this.tempoParcial = tempoParcial;
	}

	public String getAprendizGravida() {
		return aprendizGravida;
	}

	public void setAprendizGravida(String aprendizGravida) {
		this.aprendizGravida = aprendizGravida;
	}

	public String getAprendContrind() {
		return aprendContrind;
	}

	public void setAprendContrind(String aprendContrind) {
		this.aprendContrind = aprendContrind;
	}

	public String getDirReciproco() {
		return dirReciproco;
	}

	public void setDirReciproco(String dirReciproco) {
		this.dirReciproco = dirReciproco;
	}

	public String getMei() {
		return mei;
	}

	public void setMei(String mei) {
		this.mei = mei;
	}

	public BigDecimal getOptFgts() {
		return optFgts;
	}

	public void setOptFgts(BigDecimal optFgts) {
		this.optFgts = optFgts;
	}

	public Timestamp getDtoptFgts() {
		return dtoptFgts;
	}

	public void setDtoptFgts(Timestamp dtoptFgts) {
		this.dtoptFgts = dtoptFgts;
	}

	public String getCodadmFgtsii() {
		return codadmFgtsii;
	}

	public void setCodadmFgtsii(String codadmFgtsii) {
		this.codadmFgtsii = codadmFgtsii;
	}

	public String getCodadmFgts() {
		return codadmFgts;
	}

	public void setCodadmFgts(String codadmFgts) {
		this.codadmFgts = codadmFgts;
	}

	public BigDecimal getCodParc() {
		return codParc;
	}

	public void setCodParc(BigDecimal codParc) {
		this.codParc = codParc;
	}

	public BigDecimal getCodBco() {
		return codBco;
	}

	public void setCodBco(BigDecimal codBco) {
		this.codBco = codBco;
	}

	public String getCodAge() {
		return codAge;
	}

	public void setCodAge(String codAge) {
		this.codAge = codAge;
	}

	public String getCodCtaBco() {
		return codCtaBco;
	}

	public void setCodCtaBco(String codCtaBco) {
		this.codCtaBco = codCtaBco;
	}

	public String getTipConta() {
		return tipConta;
	}

	public void setTipConta(String tipConta) {
		this.tipConta = tipConta;
	}

	public String getCtaFgts() {
		return ctaFgts;
	}

	public void setCtaFgts(String ctaFgts) {
		this.ctaFgts = ctaFgts;
	}

	public BigDecimal getCodSaq() {
		return codSaq;
	}

	public void setCodSaq(BigDecimal codSaq) {
		this.codSaq = codSaq;
	}

	public Timestamp getDtAvisoPrevio() {
		return dtAvisoPrevio;
	}

	public void setDtAvisoPrevio(Timestamp dtAvisoPrevio) {
		this.dtAvisoPrevio = dtAvisoPrevio;
	}

	public BigDecimal getRemuneraMesAnt() {
		return remuneraMesAnt;
	}

	public void setRemuneraMesAnt(BigDecimal remuneraMesAnt) {
		this.remuneraMesAnt = remuneraMesAnt;
	}

	public Timestamp getDtAfastamento() {
		return dtAfastamento;
	}

	public void setDtAfastamento(Timestamp dtAfastamento) {
		this.dtAfastamento = dtAfastamento;
	}

	public BigDecimal getCausaAfast() {
		return causaAfast;
	}

	public void setCausaAfast(BigDecimal causaAfast) {
		this.causaAfast = causaAfast;
	}

	public String getAfastFgts() {
		return afastFgts;
	}

	public void setAfastFgts(String afastFgts) {
		this.afastFgts = afastFgts;
	}

	public BigDecimal getAfastRais() {
		return afastRais;
	}

	public void setAfastRais(BigDecimal afastRais) {
		this.afastRais = afastRais;
	}

	public String getNomeArqHomologNet() {
		return nomeArqHomologNet;
	}

	public void setNomeArqHomologNet(String nomeArqHomologNet) {
		this.nomeArqHomologNet = nomeArqHomologNet;
	}

	public Timestamp getDtQuitacao() {
		return dtQuitacao;
	}

	public void setDtQuitacao(Timestamp dtQuitacao) {
		this.dtQuitacao = dtQuitacao;
	}

	public BigDecimal getDiasAvisoPrevio() {
		return diasAvisoPrevio;
	}

	public void setDiasAvisoPrevio(BigDecimal diasAvisoPrevio) {
		this.diasAvisoPrevio = diasAvisoPrevio;
	}

	public BigDecimal getCodMadDem() {
		return codMadDem;
	}

	public void setCodMadDem(BigDecimal codMadDem) {
		this.codMadDem = codMadDem;
	}

	public String getNovoEmprego() {
		return novoEmprego;
	}

	public void setNovoEmprego(String novoEmprego) {
		this.novoEmprego = novoEmprego;
	}

	public String getSemIntegral() {
		return semIntegral;
	}

	public void setSemIntegral(String semIntegral) {
		this.semIntegral = semIntegral;
	}

	public String getCompensaSabado() {
		return compensaSabado;
	}

	public void setCompensaSabado(String compensaSabado) {
		this.compensaSabado = compensaSabado;
	}

	public Timestamp getDtFimQuarentena() {
		return dtFimQuarentena;
	}

	public void setDtFimQuarentena(Timestamp dtFimQuarentena) {
		this.dtFimQuarentena = dtFimQuarentena;
	}

	public BigDecimal getMtvDesligtsv() {
		return mtvDesligtsv;
	}

	public void setMtvDesligtsv(BigDecimal mtvDesligtsv) {
		this.mtvDesligtsv = mtvDesligtsv;
	}

	public BigDecimal getNuProcessoJud() {
		return nuProcessoJud;
	}

	public void setNuProcessoJud(BigDecimal nuProcessoJud) {
		this.nuProcessoJud = nuProcessoJud;
	}

	public String getNumProctsve() {
		return numProctsve;
	}

	public void setNumProctsve(String numProctsve) {
		this.numProctsve = numProctsve;
	}

	public String getNrCertObito() {
		return nrCertObito;
	}

	public void setNrCertObito(String nrCertObito) {
		this.nrCertObito = nrCertObito;
	}

	public BigDecimal getIndCumprParc() {
		return indCumprParc;
	}

	public void setIndCumprParc(BigDecimal indCumprParc) {
		this.indCumprParc = indCumprParc;
	}

	public BigDecimal getContTrabTemp() {
		return contTrabTemp;
	}

	public void setContTrabTemp(BigDecimal contTrabTemp) {
		this.contTrabTemp = contTrabTemp;
	}

	public BigDecimal getTpInscTomador() {
		return tpInscTomador;
	}

	public void setTpInscTomador(BigDecimal tpInscTomador) {
		this.tpInscTomador = tpInscTomador;
	}

	public String getNrInscTomador() {
		return nrInscTomador;
	}

	public void setNrInscTomador(String nrInscTomador) {
		this.nrInscTomador = nrInscTomador;
	}

	public BigDecimal getTpInscesTabVinc() {
		return tpInscesTabVinc;
	}

	public void setTpInscesTabVinc(BigDecimal tpInscesTabVinc) {
		this.tpInscesTabVinc = tpInscesTabVinc;
	}

	public String getNrInscesTabVinc() {
		return nrInscesTabVinc;
	}

	public void setNrInscesTabVinc(String nrInscesTabVinc) {
		this.nrInscesTabVinc = nrInscesTabVinc;
	}

	public BigDecimal getTpInclContr() {
		return tpInclContr;
	}

	public void setTpInclContr(BigDecimal tpInclContr) {
		this.tpInclContr = tpInclContr;
	}

	public String getCpfSubstituido() {
		return cpfSubstituido;
	}

	public void setCpfSubstituido(String cpfSubstituido) {
		this.cpfSubstituido = cpfSubstituido;
	}

	public String getJustContr() {
		return justContr;
	}

	public void setJustContr(String justContr) {
		this.justContr = justContr;
	}

	public String getJustProrr() {
		return justProrr;
	}

	public void setJustProrr(String justProrr) {
		this.justProrr = justProrr;
	}

	public String getCnpjEmpCed() {
		return cnpjEmpCed;
	}

	public void setCnpjEmpCed(String cnpjEmpCed) {
		this.cnpjEmpCed = cnpjEmpCed;
	}

	public String getMatriculaEmpCed() {
		return matriculaEmpCed;
	}

	public void setMatriculaEmpCed(String matriculaEmpCed) {
		this.matriculaEmpCed = matriculaEmpCed;
	}

	public Timestamp getDtAdmEmpCed() {
		return dtAdmEmpCed;
	}

	public void setDtAdmEmpCed(Timestamp dtAdmEmpCed) {
		this.dtAdmEmpCed = dtAdmEmpCed;
	}

	public BigDecimal getCodCategTrabCedido() {
		return codCategTrabCedido;
	}

	public void setCodCategTrabCedido(BigDecimal codCategTrabCedido) {
		this.codCategTrabCedido = codCategTrabCedido;
	}

	public BigDecimal getInfoOnus() {
		return infoOnus;
	}

	public void setInfoOnus(BigDecimal infoOnus) {
		this.infoOnus = infoOnus;
	}

	public BigDecimal getTpRegTrabCed() {
		return tpRegTrabCed;
	}

	public void setTpRegTrabCed(BigDecimal tpRegTrabCed) {
		this.tpRegTrabCed = tpRegTrabCed;
	}

	public BigDecimal getTpregPrevCed() {
		return tpregPrevCed;
	}

	public void setTpregPrevCed(BigDecimal tpregPrevCed) {
		this.tpregPrevCed = tpregPrevCed;
	}

	public BigDecimal getIndmv() {
		return indmv;
	}

	public void setIndmv(BigDecimal indmv) {
		this.indmv = indmv;
	}

	public BigDecimal getSalBaseCpu() {
		return salBaseCpu;
	}

	public void setSalBaseCpu(BigDecimal salBaseCpu) {
		this.salBaseCpu = salBaseCpu;
	}

	public BigDecimal getHorasSemCpu() {
		return horasSemCpu;
	}

	public void setHorasSemCpu(BigDecimal horasSemCpu) {
		this.horasSemCpu = horasSemCpu;
	}

	public BigDecimal getSalBaseRed() {
		return salBaseRed;
	}

	public void setSalBaseRed(BigDecimal salBaseRed) {
		this.salBaseRed = salBaseRed;
	}

	public BigDecimal getHorasSemRed() {
		return horasSemRed;
	}

	public void setHorasSemRed(BigDecimal horasSemRed) {
		this.horasSemRed = horasSemRed;
	}

	public BigDecimal getPerredCpu() {
		return perredCpu;
	}

	public void setPerredCpu(BigDecimal perredCpu) {
		this.perredCpu = perredCpu;
	}

	public String getAjudaComp() {
		return ajudaComp;
	}

	public void setAjudaComp(String ajudaComp) {
		this.ajudaComp = ajudaComp;
	}

	public String getSuspContrato() {
		return suspContrato;
	}

	public void setSuspContrato(String suspContrato) {
		this.suspContrato = suspContrato;
	}

	public Timestamp getDtInicioRed() {
		return dtInicioRed;
	}

	public void setDtInicioRed(Timestamp dtInicioRed) {
		this.dtInicioRed = dtInicioRed;
	}

	public Timestamp getDtFimRed() {
		return dtFimRed;
	}

	public void setDtFimRed(Timestamp dtFimRed) {
		this.dtFimRed = dtFimRed;
	}

	public Timestamp getDtVencExp1() {
		return dtVencExp1;
	}

	public void setDtVencExp1(Timestamp dtVencExp1) {
		this.dtVencExp1 = dtVencExp1;
	}

	public Timestamp getDtVencExp2() {
		return dtVencExp2;
	}

	public void setDtVencExp2(Timestamp dtVencExp2) {
		this.dtVencExp2 = dtVencExp2;
	}

	public String getDispPerExp() {
		return dispPerExp;
	}

	public void setDispPerExp(String dispPerExp) {
		this.dispPerExp = dispPerExp;
	}

	public Timestamp getDtTermino() {
		return dtTermino;
	}

	public void setDtTermino(Timestamp dtTermino) {
		this.dtTermino = dtTermino;
	}

	public BigDecimal getCodCidTrab() {
		return codCidTrab;
	}

	public void setCodCidTrab(BigDecimal codCidTrab) {
		this.codCidTrab = codCidTrab;
	}

	public String getTrabOutraEmp() {
		return trabOutraEmp;
	}

	public void setTrabOutraEmp(String trabOutraEmp) {
		this.trabOutraEmp = trabOutraEmp;
	}

	public BigDecimal getCodGrupoCtbz() {
		return codGrupoCtbz;
	}

	public void setCodGrupoCtbz(BigDecimal codGrupoCtbz) {
		this.codGrupoCtbz = codGrupoCtbz;
	}

	/**
	 * Reads the field declared near the top of the class even though the accessor sits near the
	 * end; moving either one does not change behaviour.
	 */
	public BigDecimal getMatricula() {
		return matricula;
	}

	public void setMatricula(BigDecimal matricula) {
		this.matricula = matricula;
	}

	public String getObservacaoMp() {
		return observacaoMp;
	}

	public void setObservacaoMp(String observacaoMp) {
		this.observacaoMp = observacaoMp;
	}

	public Timestamp getDtTransferencia() {
		return dtTransferencia;
	}

	public void setDtTransferencia(Timestamp dtTransferencia) {
		this.dtTransferencia = dtTransferencia;
	}

	public BigDecimal getCodEmpOrig() {
		return codEmpOrig;
	}

	public void setCodEmpOrig(BigDecimal codEmpOrig) {
		this.codEmpOrig = codEmpOrig;
	}

	public BigDecimal getCodFuncOrig() {
		return codFuncOrig;
	}

	public void setCodFuncOrig(BigDecimal codFuncOrig) {
		this.codFuncOrig = codFuncOrig;
	}

	public String getCnpjEmpAnt() {
		return cnpjEmpAnt;
	}

	public void setCnpjEmpAnt(String cnpjEmpAnt) {
		this.cnpjEmpAnt = cnpjEmpAnt;
	}

	public Timestamp getDtIniVincEmpAnt() {
		return dtIniVincEmpAnt;
	}

	public void setDtIniVincEmpAnt(Timestamp dtIniVincEmpAnt) {
		this.dtIniVincEmpAnt = dtIniVincEmpAnt;
	}

	public String getMatriculaEmpAnt() {
		return matriculaEmpAnt;
	}

	public void setMatriculaEmpAnt(String matriculaEmpAnt) {
		this.matriculaEmpAnt = matriculaEmpAnt;
	}

	public String getObsEmpAnt() {
		return obsEmpAnt;
	}

	public void setObsEmpAnt(String obsEmpAnt) {
		this.obsEmpAnt = obsEmpAnt;
	}

	public String getReciboEsocial() {
		return reciboEsocial;
	}

	public void setReciboEsocial(String reciboEsocial) {
		this.reciboEsocial = reciboEsocial;
	}

	public String getMatriculaOld() {
		return matriculaOld;
	}

	public void setMatriculaOld(String matriculaOld) {
		this.matriculaOld = matriculaOld;
	}

	/**
	 * Returns the text as stored; null when setCadIni was never called.
	 */
	public String getCadIni() {
		return cadIni;
	}

	/**
	 * Last setter; like the others it assigns directly and performs no check on the value.
	 */
	public void setCadIni(String cadIni) {
		this.cadIni = cadIni;
	}

}

/*
 * Holds one record of about a hundred columns as a mutable, serializable value object, with a
 * getter and a setter per field and no other behaviour. Callers fill it field by field through the
 * setters and read it back through the getters, and the class itself never checks, converts or
 * derives any value. Two instances are equal when 100 of the 103 instance fields match, and
 * hashCode folds those same 100 fields. The two Timestamp fields are transient, so Java
 * serialization drops them. Those two fields and documentacaobkp are left out of equality and
 * hashing.
 */
package br.com.meldaria.pes.model.folha;

import java.io.Serializable;
import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * No constructor is declared, so the implicit no-argument one is used and every field starts as
 * null. Any field a caller never sets stays null, and both equals and hashCode treat null as an
 * ordinary value. None of the setters reject null, trim strings or normalise the scale of
 * BigDecimal values. Whatever a caller passes in is stored and compared exactly as given.
 */
public class EventoDto implements Serializable {
	
	/**
	 * Java serialization compares this value with the one recorded in a stream. Because it stays
	 * fixed, a stream written before a field was added still reads back, and the new field is left
	 * null. Changing this number makes any older stream fail with InvalidClassException on read.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Compared with BigDecimal.equals, which takes scale into account. A value of 5 and a value of
	 * 5.0 therefore make two otherwise identical instances unequal, and they also hash
	 * differently.
	 */
	private BigDecimal codevento;	
	/**
	 * Case and surrounding spaces count in both equals and hashCode. For example, "Salario" and
	 * "Salario " give two different hash contributions.
	 */
	private String descrevento;
	private String unidade;
	private BigDecimal codform;
	private BigDecimal indice;
	/**
	 * Like every BigDecimal field here, equality follows BigDecimal.equals rather than compareTo.
	 * An amount of 10.5 and an amount of 10.50 are numerically the same but make the instances
	 * unequal.
	 */
	private BigDecimal vlrevento;
	private String imphollerit;
	private String incsobremedias;
	private String baseinfrend;
	private String basemargconsig;
	private String protegido;
	private String baserais;
	/**
	 * Stored as given. Nothing in this class orders or sorts instances by this value.
	 */
	private BigDecimal seqcalculo;
	private String acumulador;
	private String baseliquido;
	private String folha;
	private String ferias;
	private String rescisao;
	private String decterc;
	private String semanal;
	private String adiantamento;
	/**
	 * Transient, so Java serialization writes nothing for it, and after a read it is null whatever
	 * it held before. It is also left out of equals and hashCode. Two instances that differ only
	 * here are equal, and changing it never moves an instance to another bucket of a hash-based
	 * collection.
	 */
	private transient Timestamp dtalter;
	/**
	 * Not transient, so it does survive serialization. Unlike documentacao, however, it is skipped
	 * by both equals and hashCode, so a change here does not make two instances unequal.
	 */
	private String documentacaobkp;
	private BigDecimal codusu;
	private String pensao;
	private BigDecimal codcencus;
	private BigDecimal codnat;
	private BigDecimal provisaofin;
	private String incorpora;
	private BigDecimal codeveresilicao;
	private String resilicao;
	private String complementoresc;
	private String regcalculo;
	private BigDecimal tipevento;
	private String ativo;
	/**
	 * Takes part in equality like the other String fields. Its hashCode step comes between
	 * rubricarescisao and semanal rather than in alphabetical order.
	 */
	private String meldaria;
	private BigDecimal identificacao;
	private BigDecimal tipoinss;
	private BigDecimal tipoirrf;
	private String fgts;
	private String fgtsdecterceiro;
	private String baseauxiliar;
	private String pis;
	private String iss;
	private BigDecimal infcomplrais1;
	private BigDecimal infcomplrais2;
	private String grrfmes;
	private String grrfmesanterior;
	private String grrfindenizacao;
	private BigDecimal basesefip;
	private String fgtssefip;
	private String insssefip;
	private BigDecimal codevecorrelato;
	private BigDecimal rubricamte;
	private BigDecimal codoutrasmte;
	private BigDecimal indiceadmedias;
	private String usadoesocial;
	private String codnatrubrica;
	private String contribsind;
	private String rubricadsr;
	private String rubrica13;
	private String rubricaferias;
	private String rubricarescisao;
	private String temcomplemento;
	private BigDecimal codevecomplemento;
	private String complementar;
	private String plr;
	private String integractb;
	private String dscsalvar;
	private String fgtsrescisao;
	private BigDecimal codcrirateio;
	private String grupomedias;
	private String pensaosalliquido;
	private String pensaosalbruto;
	private String pensaosalminimo;
	/**
	 * Included in equals and hashCode, so a different text here makes two instances unequal. The
	 * documentacaobkp field, by contrast, is not compared.
	 */
	private String documentacao;
	private String codinccp;
	private String codincirrf;
	private String codincfgts;
	private String codincsind;
	private String ativow;
	private BigDecimal grupoevento;
	private BigDecimal pseudocodevento;
	private BigDecimal codmoeda;
	private String usacodmoeda;
	private String indenizacaoapi;
	/**
	 * Held and returned as an ordinary string. No code in this class computes it from the other
	 * fields or checks it against them, and it is compared like any other field.
	 */
	private String checksum;
	private String intermitente;
	private String eventofalta;
	private String eventodsr;
	private BigDecimal codeverracpl;
	private String utsalbaseared;
	private String codeveflfer;
	private String reflexivos;
	private String codeveflres;
	private String consprogfer;
	private BigDecimal diascprogfer;
	/**
	 * Transient like dtalter, so it is null after a serialization round trip. It is also excluded
	 * from equals and hashCode.
	 */
	private transient Timestamp dtinataparde;
	private String usalei10820;
	private BigDecimal igpmcomissao;
	private BigDecimal inpccomissao;
	private String proviferias;
	private String providectersal;
	
	/**
	 * The accessors all follow the same plain pattern. A getter returns the stored reference, and
	 * a setter replaces it, with no copying, null check or range check. Calling a setter on any
	 * field other than dtalter, documentacaobkp and dtinataparde changes the result of hashCode.
	 */
	public BigDecimal getCodevento() {
		return codevento;
	}
	
	/**
	 * If this instance sits in a HashSet or serves as a HashMap key, calling a setter moves its
	 * hash without rehashing the collection. Lookups may then miss it, so change fields before
	 * inserting the instance or after removing it.
	 */
	public void setCodevento(BigDecimal codevento) {
		this.codevento = codevento;
	}

	public String getDescrevento() {
		return descrevento;
	}

	public void setDescrevento(String descrevento) {
		this.descrevento = descrevento;
	}

	public String getUnidade() {
		return unidade;
	}

	public void setUnidade(String unidade) {
		this.unidade = unidade;
	}

	public BigDecimal getCodform() {
		return codform;
	}

	public void setCodform(BigDecimal codform) {
		this.codform = codform;
	}

	/**
	 * Accepts any BigDecimal, including a negative value or null. The scale that is passed in is
	 * kept and later affects equality.
	 */
	public BigDecimal getIndice() {
		return indice;
	}

	public void setIndice(BigDecimal indice) {
		this.indice = indice;
	}

	/**
	 * Returns the stored BigDecimal itself. BigDecimal is immutable, so a caller cannot change
	 * this instance through the returned object.
	 */
	public BigDecimal getVlrevento() {
		return vlrevento;
	}

	public void setVlrevento(BigDecimal vlrevento) {
		this.vlrevento = vlrevento;
	}

	public String getImphollerit() {
		return imphollerit;
	}

	public void setImphollerit(String imphollerit) {
		this.imphollerit = imphollerit;
	}

	public String getIncsobremedias() {
		return incsobremedias;
	}

	public void setIncsobremedias(String incsobremedias) {
		this.incsobremedias = incsobremedias;
	}

	public String getBaseinfrend() {
		return baseinfrend;
	}

	public void setBaseinfrend(String baseinfrend) {
		this.baseinfrend = baseinfrend;
	}

	public String getBasemargconsig() {
		return basemargconsig;
	}

	public void setBasemargconsig(String basemargconsig) {
		this.basemargconsig = basemargconsig;
	}
	
	public String getProtegido() {
		return protegido;
	}

	public void setProtegido(String protegido) {
		this.protegido = protegido;
	}

	public String getBaserais() {
		return baserais;
	}

	public void setBaserais(String baserais) {
		this.baserais = baserais;
	}

	/**
	 * Returned as stored. Null comes back when no value has been set, so callers that do
	 * arithmetic with it must handle that case.
	 */
	public BigDecimal getSeqcalculo() {
		return seqcalculo;
	}

	public void setSeqcalculo(BigDecimal seqcalculo) {
		this.seqcalculo = seqcalculo;
	}

	public String getAcumulador() {
		return acumulador;
	}

	public void setAcumulador(String acumulador) {
		this.acumulador = acumulador;
	}

	public String getBaseliquido() {
		return baseliquido;
	}

	public void setBaseliquido(String baseliquido) {
		this.baseliquido = baseliquido;
	}

	public String getFolha() {
		return folha;
	}

	public void setFolha(String folha) {
		this.folha = folha;
	}

	public String getFerias() {
		return ferias;
	}

	public void setFerias(String ferias) {
		this.ferias = ferias;
	}

	public String getRescisao() {
		return rescisao;
	}

	public void setRescisao(String rescisao) {
		this.rescisao = rescisao;
	}

	public String getDecterc() {
		return decterc;
	}

	public void setDecterc(String decterc) {
		this.decterc = decterc;
	}
	
	public String getSemanal() {
		return semanal;
	}

	public void setSemanal(String semanal) {
		this.semanal = semanal;
	}

	public String getAdiantamento() {
		return adiantamento;
	}

	public void setAdiantamento(String adiantamento) {
		this.adiantamento = adiantamento;
	}
	
	/**
	 * Returns the stored Timestamp object, not a copy. Timestamp is mutable, so a caller that
	 * calls setTime on it changes what this instance holds. Because the field is outside equals
	 * and hashCode, such a change never affects equality.
	 */
	public Timestamp getDtalter() {
		return dtalter;
	}

	/**
	 * Keeps the caller's own Timestamp reference, so later changes the caller makes to that object
	 * show through getDtalter. After a serialization round trip the value is null regardless of
	 * what was set here.
	 */
	public void setDtalter(Timestamp dtalter) {
		this.dtalter = dtalter;
	}

	/**
	 * Whatever is returned here plays no part in equals or hashCode. Two instances can hold
	 * different values and still compare equal.
	 */
	public String getDocumentacaobkp() {
		return documentacaobkp;
	}

	/**
	 * Replacing this value leaves hashCode unchanged, so an instance can be updated here while it
	 * sits in a hash-based collection.
	 */
	public void setDocumentacaobkp(String documentacaobkp) {
		this.documentacaobkp = documentacaobkp;
	}

	public BigDecimal getCodusu() {
		return codusu;
	}

	public void setCodusu(BigDecimal codusu) {
		this.codusu = codusu;
	}

	public String getPensao() {
		return pensao;
	}

	public void setPensao(String pensao) {
		this.pensao = pensao;
	}

	public BigDecimal getCodcencus() {
		return codcencus;
	}

	public void setCodcencus(BigDecimal codcencus) {
		this.codcencus = codcencus;
	}

	public BigDecimal getCodnat() {
		return codnat;
	}

	public void setCodnat(BigDecimal codnat) {
		this.codnat = codnat;
	}

	public BigDecimal getProvisaofin() {
		return provisaofin;
	}

	public void setProvisaofin(BigDecimal provisaofin) {
		this.provisaofin = provisaofin;
	}

	public String getIncorpora() {
		return incorpora;
	}

	public void setIncorpora(String incorpora) {
		this.incorpora = incorpora;
	}

	public BigDecimal getCodeveresilicao() {
		return codeveresilicao;
	}

	public void setCodeveresilicao(BigDecimal codeveresilicao) {
		this.codeveresilicao = codeveresilicao;
	}

	public String getResilicao() {
		return resilicao;
	}

	public void setResilicao(String resilicao) {
		this.resilicao = resilicao;
	}

	public String getComplementoresc() {
		return complementoresc;
	}

	public void setComplementoresc(String complementoresc) {
		this.complementoresc = complementoresc;
	}

	public String getRegcalculo() {
		return regcalculo;
	}

	public void setRegcalculo(String regcalculo) {
		this.regcalculo = regcalculo;
	}

	public BigDecimal getTipevento() {
		return tipevento;
	}

	public void setTipevento(BigDecimal tipevento) {
		this.tipevento = tipevento;
	}

	public String getAtivo() {
		return ativo;
	}

	public void setAtivo(String ativo) {
		this.ativo = ativo;
	}

	public String getMeldaria() {
		return meldaria;
	}

	public void setMeldaria(String meldaria) {
		this.meldaria = meldaria;
	}

	public BigDecimal getIdentificacao() {
		return identificacao;
	}

	public void setIdentificacao(BigDecimal identificacao) {
		this.identificacao = identificacao;
	}

	public BigDecimal getTipoinss() {
		return tipoinss;
	}

	public void setTipoinss(BigDecimal tipoinss) {
		this.tipoinss = tipoinss;
	}

	public BigDecimal getTipoirrf() {
		return tipoirrf;
	}

	public void setTipoirrf(BigDecimal tipoirrf) {
		this.tipoirrf = tipoirrf;
	}

	public String getFgts() {
		return fgts;
	}

	public void setFgts(String fgts) {
		this.fgts = fgts;
	}

	public String getFgtsdecterceiro() {
		return fgtsdecterceiro;
	}

	public void setFgtsdecterceiro(String fgtsdecterceiro) {
		this.fgtsdecterceiro = fgtsdecterceiro;
	}

	public String getBaseauxiliar() {
		return baseauxiliar;
	}

	public void setBaseauxiliar(String baseauxiliar) {
		this.baseauxiliar = baseauxiliar;
	}

	public String getPis() {
		return pis;
	}

	public void setPis(String pis) {
		this.pis = pis;
	}

	public String getIss() {
		return iss;
	}

	public void setIss(String iss) {
		this.iss = iss;
	}

	public BigDecimal getInfcomplrais1() {
		return infcomplrais1;
	}

	public void setInfcomplrais1(BigDecimal infcomplrais1) {
		this.infcomplrais1 = infcomplrais1;
	}

	public BigDecimal getInfcomplrais2() {
		return infcomplrais2;
	}

	public void setInfcomplrais2(BigDecimal infcomplrais2) {
		this.infcomplrais2 = infcomplrais2;
	}

	public String getGrrfmes() {
		return grrfmes;
	}

	public void setGrrfmes(String grrfmes) {
		this.grrfmes = grrfmes;
	}

	public String getGrrfmesanterior() {
		return grrfmesanterior;
	}

	public void setGrrfmesanterior(String grrfmesanterior) {
		this.grrfmesanterior = grrfmesanterior;
	}

	public String getGrrfindenizacao() {
		return grrfindenizacao;
	}

	public void setGrrfindenizacao(String grrfindenizacao) {
		this.grrfindenizacao = grrfindenizacao;
	}

	public BigDecimal getBasesefip() {
		return basesefip;
	}

	public void setBasesefip(BigDecimal basesefip) {
		this.basesefip = basesefip;
	}

	public String getFgtssefip() {
		return fgtssefip;
	}

	public void setFgtssefip(String fgtssefip) {
		this.fgtssefip = fgtssefip;
	}

	public String getInsssefip() {
		return insssefip;
	}

	public void setInsssefip(String insssefip) {
		this.insssefip = insssefip;
	}

	public BigDecimal getCodevecorrelato() {
		return codevecorrelato;
	}

	public void setCodevecorrelato(BigDecimal codevecorrelato) {
		this.codevecorrelato = codevecorrelato;
	}

	public BigDecimal getRubricamte() {
		return rubricamte;
	}

	public void setRubricamte(BigDecimal rubricamte) {
		this.rubricamte = rubricamte;
	}

	public BigDecimal getCodoutrasmte() {
		return codoutrasmte;
	}

	public void setCodoutrasmte(BigDecimal codoutrasmte) {
		this.codoutrasmte = codoutrasmte;
	}

	public BigDecimal getIndiceadmedias() {
		return indiceadmedias;
	}

	public void setIndiceadmedias(BigDecimal indiceadmedias) {
		this.indiceadmedias = indiceadmedias;
	}

	public String getUsadoesocial() {
		return usadoesocial;
	}

	public void setUsadoesocial(String usadoesocial) {
		this.usadoesocial = usadoesocial;
	}

	public String getCodnatrubrica() {
		return codnatrubrica;
	}

	public void setCodnatrubrica(String codnatrubrica) {
		this.codnatrubrica = codnatrubrica;
	}

	public String getContribsind() {
		return contribsind;
	}

	public void setContribsind(String contribsind) {
		this.contribsind = contribsind;
	}

	public String getRubricadsr() {
		return rubricadsr;
	}

	public void setRubricadsr(String rubricadsr) {
		this.rubricadsr = rubricadsr;
	}

	public String getRubrica13() {
		return rubrica13;
	}

	public void setRubrica13(String rubrica13) {
		this.rubrica13 = rubrica13;
	}

	public String getRubricaferias() {
		return rubricaferias;
	}

	public void setRubricaferias(String rubricaferias) {
		this.rubricaferias = rubricaferias;
	}

	public String getRubricarescisao() {
		return rubricarescisao;
	}

	public void setRubricarescisao(String rubricarescisao) {
		this.rubricarescisao = rubricarescisao;
	}

	public String getTemcomplemento() {
		return temcomplemento;
	}

	public void setTemcomplemento(String temcomplemento) {
		this.temcomplemento = temcomplemento;
	}

	public BigDecimal getCodevecomplemento() {
		return codevecomplemento;
	}

	public void setCodevecomplemento(BigDecimal codevecomplemento) {
		this.codevecomplemento = codevecomplemento;
	}

	public String getComplementar() {
		return complementar;
	}

	public void setComplementar(String complementar) {
		this.complementar = complementar;
	}

	public String getPlr() {
		return plr;
	}

	public void setPlr(String plr) {
		this.plr = plr;
	}

	public String getIntegractb() {
		return integractb;
	}

	public void setIntegractb(String integractb) {
		this.integractb = integractb;
	}

	public String getDscsalvar() {
		return dscsalvar;
	}

	public void setDscsalvar(String dscsalvar) {
		this.dscsalvar = dscsalvar;
	}

	public String getFgtsrescisao() {
		return fgtsrescisao;
	}

	public void setFgtsrescisao(String fgtsrescisao) {
		this.fgtsrescisao = fgtsrescisao;
	}

	public BigDecimal getCodcrirateio() {
		return codcrirateio;
	}

	public void setCodcrirateio(BigDecimal codcrirateio) {
		this.codcrirateio = codcrirateio;
	}

	public String getGrupomedias() {
		return grupomedias;
	}

	public void setGrupomedias(String grupomedias) {
		this.grupomedias = grupomedias;
	}

	public String getPensaosalliquido() {
		return pensaosalliquido;
	}

	public void setPensaosalliquido(String pensaosalliquido) {
		this.pensaosalliquido = pensaosalliquido;
	}

	public String getPensaosalbruto() {
		return pensaosalbruto;
	}

	public void setPensaosalbruto(String pensaosalbruto) {
		this.pensaosalbruto = pensaosalbruto;
	}

	public String getPensaosalminimo() {
		return pensaosalminimo;
	}

	public void setPensaosalminimo(String pensaosalminimo) {
		this.pensaosalminimo = pensaosalminimo;
	}

	public String getDocumentacao() {
		return documentacao;
	}

	public void setDocumentacao(String documentacao) {
		this.documentacao = documentacao;
	}

	public String getCodinccp() {
		return codinccp;
	}

	public void setCodinccp(String codinccp) {
		this.codinccp = codinccp;
	}

	public String getCodincirrf() {
		return codincirrf;
	}

	public void setCodincirrf(String codincirrf) {
		this.codincirrf = codincirrf;
	}

	public String getCodincfgts() {
		return codincfgts;
	}

	public void setCodincfgts(String codincfgts) {
		this.codincfgts = codincfgts;
	}

	public String getCodincsind() {
		return codincsind;
	}

	public void setCodincsind(String codincsind) {
		this.codincsind = codincsind;
	}

	public String getAtivow() {
		return ativow;
	}

	public void setAtivow(String ativow) {
		this.ativow = ativow;
	}

	public BigDecimal getGrupoevento() {
		return grupoevento;
	}

	public void setGrupoevento(BigDecimal grupoevento) {
		this.grupoevento = grupoevento;
	}

	public BigDecimal getPseudocodevento() {
		return pseudocodevento;
	}

	public void setPseudocodevento(BigDecimal pseudocodevento) {
		this.pseudocodevento = pseudocodevento;
	}

	public BigDecimal getCodmoeda() {
		return codmoeda;
	}

	public void setCodmoeda(BigDecimal codmoeda) {
		this.codmoeda = codmoeda;
	}

	public String getUsacodmoeda() {
		return usacodmoeda;
	}

	public void setUsacodmoeda(String usacodmoeda) {
		this.usacodmoeda = usacodmoeda;
	}

	public String getIndenizacaoapi() {
		return indenizacaoapi;
	}

	public void setIndenizacaoapi(String indenizacaoapi) {
		this.indenizacaoapi = indenizacaoapi;
	}

	/**
	 * Returns whatever string was last set. No check is made here that it matches any of the other
	 * fields.
	 */
	public String getChecksum() {
		return checksum;
	}

	public void setChecksum(String checksum) {
		this.checksum = checksum;
	}

	public String getIntermitente() {
		return intermitente;
	}

	public void setIntermitente(String intermitente) {
		this.intermitente = intermitente;
	}

	public String getEventofalta() {
		return eventofalta;
	}

	public void setEventofalta(String eventofalta) {
		this.eventofalta = eventofalta;
	}

	public String getEventodsr() {
		return eventodsr;
	}

	public void setEventodsr(String eventodsr) {
		this.eventodsr = eventodsr;
	}

	public BigDecimal getCodeverracpl() {
		return codeverracpl;
	}

	public void setCodeverracpl(BigDecimal codeverracpl) {
		this.codeverracpl = codeverracpl;
	}

	public String getUtsalbaseared() {
		return utsalbaseared;
	}

	public void setUtsalbaseared(String utsalbaseared) {
		this.utsalbaseared = utsalbaseared;
	}

	public String getCodeveflfer() {
		return codeveflfer;
	}

	public void setCodeveflfer(String codeveflfer) {
		this.codeveflfer = codeveflfer;
	}

	public String getReflexivos() {
		return reflexivos;
	}

	public void setReflexivos(String reflexivos) {
		this.reflexivos = reflexivos;
	}

	public String getCodeveflres() {
		return codeveflres;
	}

	public void setCodeveflres(String codeveflres) {
		this.codeveflres = codeveflres;
	}

	public String getConsprogfer() {
		return consprogfer;
	}

	public void setConsprogfer(String consprogfer) {
		this.consprogfer = consprogfer;
	}

	public BigDecimal getDiascprogfer() {
		return diascprogfer;
	}

	public void setDiascprogfer(BigDecimal diascprogfer) {
		this.diascprogfer = diascprogfer;
	}

	/**
	 * Returns the stored mutable Timestamp itself. After deserialization this is null, because the
	 * field is transient.
	 */
	public Timestamp getDtinataparde() {
		return dtinataparde;
	}

	/**
	 * Stores the reference as given. Like setDtalter, this has no effect on equality or hashing.
	 */
	public void setDtinataparde(Timestamp dtinataparde) {
		this.dtinataparde = dtinataparde;
	}

	public String getUsalei10820() {
		return usalei10820;
	}

	public void setUsalei10820(String usalei10820) {
		this.usalei10820 = usalei10820;
	}

	public BigDecimal getIgpmcomissao() {
		return igpmcomissao;
	}

	public void setIgpmcomissao(BigDecimal igpmcomissao) {
		this.igpmcomissao = igpmcomissao;
	}

	public BigDecimal getInpccomissao() {
		return inpccomissao;
	}

	public void setInpccomissao(BigDecimal inpccomissao) {
		this.inpccomissao = inpccomissao;
	}

	public String getProviferias() {
		return proviferias;
	}

	public void setProviferias(String proviferias) {
		this.proviferias = proviferias;
	}

	public String getProvidectersal() {
		return providectersal;
	}

	public void setProvidectersal(String providectersal) {
		this.providectersal = providectersal;
	}

	/**
	 * Starts at 1 and, for each of 100 fields in a fixed order, multiplies the running result by
	 * 31 and adds that field's own hash, with 0 for null. Overflow wraps silently in int
	 * arithmetic, which is expected. It reads exactly the fields that equals compares, so equal
	 * instances always produce the same hash. Reordering these steps changes every hash value,
	 * although equality is unaffected.
	 */
	@Override
	public int hashCode() {
		// Multiplying by 31 at each step makes the result depend on which field holds a value, not
		// only on the set of values. Swapping the values of two String fields therefore usually
		// changes the hash.
		final int prime = 31;
		// Starting at 1 instead of 0 means the leading null fields still feed 31, 961 and so on
		// into the result, rather than leaving it at zero.
		int result = 1;
		// For example, with acumulador set to "A" (hash 65), this step gives 31 * 1 + 65 = 96.
		// Each later step then multiplies that value by 31 before adding its own field's hash.
		result = prime * result + ((acumulador == null) ? 0 : acumulador.hashCode());
		result = prime * result + ((adiantamento == null) ? 0 : adiantamento.hashCode());
		result = prime * result + ((ativo == null) ? 0 : ativo.hashCode());
		result = prime * result + ((ativow == null) ? 0 : ativow.hashCode());
		result = prime * result + ((baseauxiliar == null) ? 0 : baseauxiliar.hashCode());
		result = prime * result + ((baseinfrend == null) ? 0 : baseinfrend.hashCode());
		result = prime * result + ((baseliquido == null) ? 0 : baseliquido.hashCode());
		result = prime * result + ((basemargconsig == null) ? 0 : basemargconsig.hashCode());
		result = prime * result + ((baserais == null) ? 0 : baserais.hashCode());
		// BigDecimal.hashCode depends on scale, so 2.0 and 2.00 add different amounts here. That
		// matches BigDecimal.equals, which also tells those two values apart.
		result = prime * result + ((basesefip == null) ? 0 : basesefip.hashCode());
		result = prime * result + ((checksum == null) ? 0 : checksum.hashCode());
		result = prime * result + ((codcencus == null) ? 0 : codcencus.hashCode());
		result = prime * result + ((codcrirateio == null) ? 0 : codcrirateio.hashCode());
		result = prime * result + ((codevecomplemento == null) ? 0 : codevecomplemento.hashCode());
		result = prime * result + ((codevecorrelato == null) ? 0 : codevecorrelato.hashCode());
		result = prime * result + ((codeveflfer == null) ? 0 : codeveflfer.hashCode());
		result = prime * result + ((codeveflres == null) ? 0 : codeveflres.hashCode());
		// This value carries no extra weight. A shared codevento with any other field different
		// still usually gives a different hash.
		result = prime * result + ((codevento == null) ? 0 : codevento.hashCode());
		result = prime * result + ((codeveresilicao == null) ? 0 : codeveresilicao.hashCode());
		result = prime * result + ((codeverracpl == null) ? 0 : codeverracpl.hashCode());
		result = prime * result + ((codform == null) ? 0 : codform.hashCode());
		result = prime * result + ((codinccp == null) ? 0 : codinccp.hashCode());
		result = prime * result + ((codincfgts == null) ? 0 : codincfgts.hashCode());
		result = prime * result + ((codincirrf == null) ? 0 : codincirrf.hashCode());
		result = prime * result + ((codincsind == null) ? 0 : codincsind.hashCode());
		result = prime * result + ((codmoeda == null) ? 0 : codmoeda.hashCode());
		result = prime * result + ((codnat == null) ? 0 : codnat.hashCode());
		result = prime * result + ((codnatrubrica == null) ? 0 : codnatrubrica.hashCode());
		result = prime * result + ((codoutrasmte == null) ? 0 : codoutrasmte.hashCode());
		result = prime * result + ((codusu == null) ? 0 : codusu.hashCode());
		result = prime * result + ((complementar == null) ? 0 : complementar.hashCode());
		result = prime * result + ((complementoresc == null) ? 0 : complementoresc.hashCode());
		result = prime * result + ((consprogfer == null) ? 0 : consprogfer.hashCode());
		result = prime * result + ((contribsind == null) ? 0 : contribsind.hashCode());
		result = prime * result + ((decterc == null) ? 0 : decterc.hashCode());
		result = prime * result + ((descrevento == null) ? 0 : descrevento.hashCode());
		result = prime * result + ((diascprogfer == null) ? 0 : diascprogfer.hashCode());
		result = prime * result + ((documentacao == null) ? 0 : documentacao.hashCode());
		result = prime * result + ((dscsalvar == null) ? 0 : dscsalvar.hashCode());
		result = prime * result + ((eventodsr == null) ? 0 : eventodsr.hashCode());
		result = prime * result + ((eventofalta == null) ? 0 : eventofalta.hashCode());
		result = prime * result + ((ferias == null) ? 0 : ferias.hashCode());
		result = prime * result + ((fgts == null) ? 0 : fgts.hashCode());
		result = prime * result + ((fgtsdecterceiro == null) ? 0 : fgtsdecterceiro.hashCode());
		result = prime * result + ((fgtsrescisao == null) ? 0 : fgtsrescisao.hashCode());
		result = prime * result + ((fgtssefip == null) ? 0 : fgtssefip.hashCode());
		result = prime * result + ((folha == null) ? 0 : folha.hashCode());
		result = prime * result + ((grrfindenizacao == null) ? 0 : grrfindenizacao.hashCode());
		result = prime * result + ((grrfmes == null) ? 0 : grrfmes.hashCode());
		result = prime * result + ((grrfmesanterior == null) ? 0 : grrfmesanterior.hashCode());
		result = prime * result + ((grupoevento == null) ? 0 : grupoevento.hashCode());
		result = prime * result + ((grupomedias == null) ? 0 : grupomedias.hashCode());
		result = prime * result + ((identificacao == null) ? 0 : identificacao.hashCode());
		result = prime * result + ((igpmcomissao == null) ? 0 : igpmcomissao.hashCode());
		result = prime * result + ((imphollerit == null) ? 0 : imphollerit.hashCode());
		result = prime * result + ((incorpora == null) ? 0 : incorpora.hashCode());
		result = prime * result + ((incsobremedias == null) ? 0 : incsobremedias.hashCode());
		result = prime * result + ((indenizacaoapi == null) ? 0 : indenizacaoapi.hashCode());
		result = prime * result + ((indice == null) ? 0 : indice.hashCode());
		result = prime * result + ((indiceadmedias == null) ? 0 : indiceadmedias.hashCode());
		result = prime * result + ((infcomplrais1 == null) ? 0 : infcomplrais1.hashCode());
		result = prime * result + ((infcomplrais2 == null) ? 0 : infcomplrais2.hashCode());
		result = prime * result + ((inpccomissao == null) ? 0 : inpccomissao.hashCode());
		result = prime * result + ((insssefip == null) ? 0 : insssefip.hashCode());
		result = prime * result + ((integractb == null) ? 0 : integractb.hashCode());
		result = prime * result + ((intermitente == null) ? 0 : intermitente.hashCode());
		result = prime * result + ((iss == null) ? 0 : iss.hashCode());
		result = prime * result + ((pensao == null) ? 0 : pensao.hashCode());
		result = prime * result + ((pensaosalbruto == null) ? 0 : pensaosalbruto.hashCode());
		result = prime * result + ((pensaosalliquido == null) ? 0 : pensaosalliquido.hashCode());
		result = prime * result + ((pensaosalminimo == null) ? 0 : pensaosalminimo.hashCode());
		result = prime * result + ((pis == null) ? 0 : pis.hashCode());
		result = prime * result + ((plr == null) ? 0 : plr.hashCode());
		result = prime * result + ((protegido == null) ? 0 : protegido.hashCode());
		result = prime * result + ((providectersal == null) ? 0 : providectersal.hashCode());
		result = prime * result + ((proviferias == null) ? 0 : proviferias.hashCode());
		result = prime * result + ((provisaofin == null) ? 0 : provisaofin.hashCode());
		result = prime * result + ((pseudocodevento == null) ? 0 : pseudocodevento.hashCode());
		result = prime * result + ((reflexivos == null) ? 0 : reflexivos.hashCode());
		result = prime * result + ((regcalculo == null) ? 0 : regcalculo.hashCode());
		result = prime * result + ((rescisao == null) ? 0 : rescisao.hashCode());
		result = prime * result + ((resilicao == null) ? 0 : resilicao.hashCode());
		result = prime * result + ((rubrica13 == null) ? 0 : rubrica13.hashCode());
		result = prime * result + ((rubricadsr == null) ? 0 : rubricadsr.hashCode());
		result = prime * result + ((rubricaferias == null) ? 0 : rubricaferias.hashCode());
		result = prime * result + ((rubricamte == null) ? 0 : rubricamte.hashCode());
		result = prime * result + ((rubricarescisao == null) ? 0 : rubricarescisao.hashCode());
		// This step sits out of alphabetical order. Because the fold depends on position, moving
		// it would change the hash of every instance, although equality would not change.
		result = prime * result + ((meldaria == null) ? 0 : meldaria.hashCode());
		result = prime * result + ((semanal == null) ? 0 : semanal.hashCode());
		result = prime * result + ((seqcalculo == null) ? 0 : seqcalculo.hashCode());
		result = prime * result + ((temcomplemento == null) ? 0 : temcomplemento.hashCode());
		result = prime * result + ((tipevento == null) ? 0 : tipevento.hashCode());
		result = prime * result + ((tipoinss == null) ? 0 : tipoinss.hashCode());
		result = prime * result + ((tipoirrf == null) ? 0 : tipoirrf.hashCode());
		result = prime * result + ((unidade == null) ? 0 : unidade.hashCode());
		result = prime * result + ((usacodmoeda == null) ? 0 : usacodmoeda.hashCode());
		result = prime * result + ((usadoesocial == null) ? 0 : usadoesocial.hashCode());
		result = prime * result + ((usalei10820 == null) ? 0 : usalei10820.hashCode());
		result = prime * result + ((utsalbaseared == null) ? 0 : utsalbaseared.hashCode());
		// The final step, after which the result is returned unchanged. The transient Timestamps
		// and documentacaobkp are never added, so changing them leaves the hash as it is.
		result = prime * result + ((vlrevento == null) ? 0 : vlrevento.hashCode());
		// The value changes whenever an included field is set. An instance used as a hash key must
		// therefore not be modified while it is stored.
		return result;
	}

	/**
	 * First takes three quick exits: same reference, null, and a different runtime class. It then
	 * compares the same 100 fields that hashCode folds, each one null-safely, and returns false at
	 * the first mismatch. The order of the checks only affects how soon a mismatch is found, never
	 * the result.
	 */
	@Override
	public boolean equals(Object obj) {
		// Returning at once on the same reference keeps equality reflexive and skips all 100
		// comparisons.
		if (this == obj)
			return true;
		// The equals contract requires false for null. Without this check, obj.getClass() below
		// would throw.
		if (obj == null)
			return false;
		// An exact class match is required, so an instance of any subclass never equals an
		// EventoDto. That keeps the relation symmetric whichever side is the subclass. Switching
		// to instanceof would drop that guarantee.
		if (getClass() != obj.getClass())
			return false;
		// The cast cannot fail, because the class check above has already confirmed the type.
		EventoDto other = (EventoDto) obj;
		// Every field check follows the same shape. Two nulls count as equal, and one null against
		// a value counts as unequal. Otherwise the field's own equals decides, which is exact for
		// String and scale-sensitive for BigDecimal.
		if (acumulador == null) {
			if (other.acumulador != null)
				return false;
		} else if (!acumulador.equals(other.acumulador))
			return false;
		if (adiantamento == null) {
			if (other.adiantamento != null)
				return false;
		} else if (!adiantamento.equals(other.adiantamento))
			return false;
		if (ativo == null) {
			if (other.ativo != null)
				return false;
		} else if (!ativo.equals(other.ativo))
			return false;
		if (ativow == null) {
			if (other.ativow != null)
				return false;
		} else if (!ativow.equals(other.ativow))
			return false;
		if (baseauxiliar == null) {
			if (other.baseauxiliar != null)
				return false;
		} else if (!baseauxiliar.equals(other.baseauxiliar))
			return false;
		if (baseinfrend == null) {
			if (other.baseinfrend != null)
				return false;
		} else if (!baseinfrend.equals(other.baseinfrend))
			return false;
		if (baseliquido == null) {
			if (other.baseliquido != null)
				return false;
		} else if (!baseliquido.equals(other.baseliquido))
			return false;
		if (basemargconsig == null) {
			if (other.basemargconsig != null)
				return false;
		} else if (!basemargconsig.equals(other.basemargconsig))
			return false;
		if (baserais == null) {
			if (other.baserais != null)
				return false;
		} else if (!baserais.equals(other.baserais))
			return false;
		// For example, a basesefip of 1 on one side and 1.0 on the other makes this check return
		// false.
		if (basesefip == null) {
			if (other.basesefip != null)
				return false;
		} else if (!basesefip.equals(other.basesefip))
			return false;
		if (checksum == null) {
			if (other.checksum != null)
				return false;
		} else if (!checksum.equals(other.checksum))
			return false;
		if (codcencus == null) {
			if (other.codcencus != null)
				return false;
		} else if (!codcencus.equals(other.codcencus))
			return false;
		if (codcrirateio == null) {
			if (other.codcrirateio != null)
				return false;
		} else if (!codcrirateio.equals(other.codcrirateio))
			return false;
		if (codevecomplemento == null) {
			if (other.codevecomplemento != null)
				return false;
		} else if (!codevecomplemento.equals(other.codevecomplemento))
			return false;
		if (codevecorrelato == null) {
			if (other.codevecorrelato != null)
				return false;
		} else if (!codevecorrelato.equals(other.codevecorrelato))
			return false;
		if (codeveflfer == null) {
			if (other.codeveflfer != null)
				return false;
		} else if (!codeveflfer.equals(other.codeveflfer))
			return false;
		if (codeveflres == null) {
			if (other.codeveflres != null)
				return false;
		} else if (!codeveflres.equals(other.codeveflres))
			return false;
		// Compared like every other field, with no shortcut. Two instances with the same codevento
		// but any other field different are unequal.
		if (codevento == null) {
			if (other.codevento != null)
				return false;
		} else if (!codevento.equals(other.codevento))
			return false;
		if (codeveresilicao == null) {
			if (other.codeveresilicao != null)
				return false;
		} else if (!codeveresilicao.equals(other.codeveresilicao))
			return false;
		if (codeverracpl == null) {
			if (other.codeverracpl != null)
				return false;
		} else if (!codeverracpl.equals(other.codeverracpl))
			return false;
		if (codform == null) {
			if (other.codform != null)
				return false;
		} else if (!codform.equals(other.codform))
			return false;
		if (codinccp == null) {
			if (other.codinccp != null)
				return false;
		} else if (!codinccp.equals(other.codinccp))
			return false;
		if (codincfgts == null) {
			if (other.codincfgts != null)
				return false;
		} else if (!codincfgts.equals(other.codincfgts))
			return false;
		if (codincirrf == null) {
			if (other.codincirrf != null)
				return false;
		} else if (!codincirrf.equals(other.codincirrf))
			return false;
		if (codincsind == null) {
			if (other.codincsind != null)
				return false;
		} else if (!codincsind.equals(other.codincsind))
			return false;
		if (codmoeda == null) {
			if (other.codmoeda != null)
				return false;
		} else if (!codmoeda.equals(other.codmoeda))
			return false;
		if (codnat == null) {
			if (other.codnat != null)
				return false;
		} else if (!codnat.equals(other.codnat))
			return false;
		if (codnatrubrica == null) {
			if (other.codnatrubrica != null)
				return false;
		} else if (!codnatrubrica.equals(other.codnatrubrica))
			return false;
		if (codoutrasmte == null) {
			if (other.codoutrasmte != null)
				return false;
		} else if (!codoutrasmte.equals(other.codoutrasmte))
			return false;
		if (codusu == null) {
			if (other.codusu != null)
				return false;
		} else if (!codusu.equals(other.codusu))
			return false;
		if (complementar == null) {
			if (other.complementar != null)
				return false;
		} else if (!complementar.equals(other.complementar))
			return false;
		if (complementoresc == null) {
			if (other.complementoresc != null)
				return false;
		} else if (!complementoresc.equals(other.complementoresc))
			return false;
		if (consprogfer == null) {
			if (other.consprogfer != null)
				return false;
		} else if (!consprogfer.equals(other.consprogfer))
			return false;
		if (contribsind == null) {
			if (other.contribsind != null)
				return false;
		} else if (!contribsind.equals(other.contribsind))
			return false;
		if (decterc == null) {
			if (other.decterc != null)
				return false;
		} else if (!decterc.equals(other.decterc))
			return false;
		// The descriptions are compared as stored on both sides, untrimmed, matching hashCode. If
		// other.descrevento is null while this one is not, String.equals returns false.
		if (descrevento == null) {
			if (other.descrevento != null)
				return false;
		} else if (!descrevento.equals(other.descrevento))
			return false;
		// BigDecimal comparison that depends on scale. A value of 30 against 30.00 returns false
		// here.
		if (diascprogfer == null) {
			if (other.diascprogfer != null)
				return false;
		} else if (!diascprogfer.equals(other.diascprogfer))
			return false;
		if (documentacao == null) {
			if (other.documentacao != null)
				return false;
		} else if (!documentacao.equals(other.documentacao))
			return false;
		if (dscsalvar == null) {
			if (other.dscsalvar != null)
				return false;
		} else if (!dscsalvar.equals(other.dscsalvar))
			return false;
		if (eventodsr == null) {
			if (other.eventodsr != null)
				return false;
		} else if (!eventodsr.equals(other.eventodsr))
			return false;
		if (eventofalta == null) {
			if (other.eventofalta != null)
				return false;
		} else if (!eventofalta.equals(other.eventofalta))
			return false;
		if (ferias == null) {
			if (other.ferias != null)
				return false;
		} else if (!ferias.equals(other.ferias))
			return false;
		if (fgts == null) {
			if (other.fgts != null)
				return false;
		} else if (!fgts.equals(other.fgts))
			return false;
		if (fgtsdecterceiro == null) {
			if (other.fgtsdecterceiro != null)
				return false;
		} else if (!fgtsdecterceiro.equals(other.fgtsdecterceiro))
			return false;
		if (fgtsrescisao == null) {
			if (other.fgtsrescisao != null)
				return false;
		} else if (!fgtsrescisao.equals(other.fgtsrescisao))
			return false;
		if (fgtssefip == null) {
			if (other.fgtssefip != null)
				return false;
		} else if (!fgtssefip.equals(other.fgtssefip))
			return false;
		if (folha == null) {
			if (other.folha != null)
				return false;
		} else if (!folha.equals(other.folha))
			return false;
		if (grrfindenizacao == null) {
			if (other.grrfindenizacao != null)
				return false;
		} else if (!grrfindenizacao.equals(other.grrfindenizacao))
			return false;
		if (grrfmes == null) {
			if (other.grrfmes != null)
				return false;
		} else if (!grrfmes.equals(other.grrfmes))
			return false;
		if (grrfmesanterior == null) {
			if (other.grrfmesanterior != null)
				return false;
		} else if (!grrfmesanterior.equals(other.grrfmesanterior))
			return false;
		if (grupoevento == null) {
			if (other.grupoevento != null)
				return false;
		} else if (!grupoevento.equals(other.grupoevento))
			return false;
		if (grupomedias == null) {
			if (other.grupomedias != null)
				return false;
		} else if (!grupomedias.equals(other.grupomedias))
			return false;
		if (identificacao == null) {
			if (other.identificacao != null)
				return false;
		} else if (!identificacao.equals(other.identificacao))
			return false;
		if (igpmcomissao == null) {
			if (other.igpmcomissao != null)
				return false;
		} else if (!igpmcomissao.equals(other.igpmcomissao))
			return false;
		if (imphollerit == null) {
			if (other.imphollerit != null)
				return false;
		} else if (!imphollerit.equals(other.imphollerit))
			return false;
		if (incorpora == null) {
			if (other.incorpora != null)
				return false;
		} else if (!incorpora.equals(other.incorpora))
			return false;
		if (incsobremedias == null) {
			if (other.incsobremedias != null)
				return false;
		} else if (!incsobremedias.equals(other.incsobremedias))
			return false;
		if (indenizacaoapi == null) {
			if (other.indenizacaoapi != null)
				return false;
		} else if (!indenizacaoapi.equals(other.indenizacaoapi))
			return false;
		if (indice == null) {
			if (other.indice != null)
				return false;
		} else if (!indice.equals(other.indice))
			return false;
		if (indiceadmedias == null) {
			if (other.indiceadmedias != null)
				return false;
		} else if (!indiceadmedias.equals(other.indiceadmedias))
			return false;
		if (infcomplrais1 == null) {
			if (other.infcomplrais1 != null)
				return false;
		} else if (!infcomplrais1.equals(other.infcomplrais1))
			return false;
		if (infcomplrais2 == null) {
			if (other.infcomplrais2 != null)
				return false;
		} else if (!infcomplrais2.equals(other.infcomplrais2))
			return false;
		if (inpccomissao == null) {
			if (other.inpccomissao != null)
				return false;
		} else if (!inpccomissao.equals(other.inpccomissao))
			return false;
		if (insssefip == null) {
			if (other.insssefip != null)
				return false;
		} else if (!insssefip.equals(other.insssefip))
			return false;
		if (integractb == null) {
			if (other.integractb != null)
				return false;
		} else if (!integractb.equals(other.integractb))
			return false;
		if (intermitente == null) {
			if (other.intermitente != null)
				return false;
		} else if (!intermitente.equals(other.intermitente))
			return false;
		if (iss == null) {
			if (other.iss != null)
				return false;
		} else if (!iss.equals(other.iss))
			return false;
		if (pensao == null) {
			if (other.pensao != null)
				return false;
		} else if (!pensao.equals(other.pensao))
			return false;
		if (pensaosalbruto == null) {
			if (other.pensaosalbruto != null)
				return false;
		} else if (!pensaosalbruto.equals(other.pensaosalbruto))
			return false;
		if (pensaosalliquido == null) {
			if (other.pensaosalliquido != null)
				return false;
		} else if (!pensaosalliquido.equals(other.pensaosalliquido))
			return false;
		if (pensaosalminimo == null) {
			if (other.pensaosalminimo != null)
				return false;
		} else if (!pensaosalminimo.equals(other.pensaosalminimo))
			return false;
		if (pis == null) {
			if (other.pis != null)
				return false;
		} else if (!pis.equals(other.pis))
			return false;
		if (plr == null) {
			if (other.plr != null)
				return false;
		} else if (!plr.equals(other.plr))
			return false;
		if (protegido == null) {
			if (other.protegido != null)
				return false;
		} else if (!protegido.equals(other.protegido))
			return false;
		if (providectersal == null) {
			if (other.providectersal != null)
				return false;
		} else if (!providectersal.equals(other.providectersal))
			return false;
		if (proviferias == null) {
			if (other.proviferias != null)
				return false;
		} else if (!proviferias.equals(other.proviferias))
			return false;
		if (provisaofin == null) {
			if (other.provisaofin != null)
				return false;
		} else if (!provisaofin.equals(other.provisaofin))
			return false;
		if (pseudocodevento == null) {
			if (other.pseudocodevento != null)
				return false;
		} else if (!pseudocodevento.equals(other.pseudocodevento))
			return false;
		if (reflexivos == null) {
			if (other.reflexivos != null)
				return false;
		} else if (!reflexivos.equals(other.reflexivos))
			return false;
		if (regcalculo == null) {
			if (other.regcalculo != null)
				return false;
		} else if (!regcalculo.equals(other.regcalculo))
			return false;
		if (rescisao == null) {
			if (other.rescisao != null)
				return false;
		} else if (!rescisao.equals(other.rescisao))
			return false;
		if (resilicao == null) {
			if (other.resilicao != null)
				return false;
		} else if (!resilicao.equals(other.resilicao))
			return false;
		if (rubrica13 == null) {
			if (other.rubrica13 != null)
				return false;
		} else if (!rubrica13.equals(other.rubrica13))
			return false;
		if (rubricadsr == null) {
			if (other.rubricadsr != null)
				return false;
		} else if (!rubricadsr.equals(other.rubricadsr))
			return false;
		if (rubricaferias == null) {
			if (other.rubricaferias != null)
				return false;
		} else if (!rubricaferias.equals(other.rubricaferias))
			return false;
		if (rubricamte == null) {
			if (other.rubricamte != null)
				return false;
		} else if (!rubricamte.equals(other.rubricamte))
			return false;
		if (rubricarescisao == null) {
			if (other.rubricarescisao != null)
				return false;
		} else if (!rubricarescisao.equals(other.rubricarescisao))
			return false;
		// Checked in the same place relative to its neighbours as in hashCode. Either order would
		// give the same result.
		if (meldaria == null) {
			if (other.meldaria != null)
				return false;
		} else if (!meldaria.equals(other.meldaria))
			return false;
		if (semanal == null) {
			if (other.semanal != null)
				return false;
		} else if (!semanal.equals(other.semanal))
			return false;
		if (seqcalculo == null) {
			if (other.seqcalculo != null)
				return false;
		} else if (!seqcalculo.equals(other.seqcalculo))
			return false;
		if (temcomplemento == null) {
			if (other.temcomplemento != null)
				return false;
		} else if (!temcomplemento.equals(other.temcomplemento))
			return false;
		if (tipevento == null) {
			if (other.tipevento != null)
				return false;
		} else if (!tipevento.equals(other.tipevento))
			return false;
		if (tipoinss == null) {
			if (other.tipoinss != null)
				return false;
		} else if (!tipoinss.equals(other.tipoinss))
			return false;
		if (tipoirrf == null) {
			if (other.tipoirrf != null)
				return false;
		} else if (!tipoirrf.equals(other.tipoirrf))
			return false;
		if (unidade == null) {
			if (other.unidade != null)
				return false;
		} else if (!unidade.equals(other.unidade))
			return false;
		if (usacodmoeda == null) {
			if (other.usacodmoeda != null)
				return false;
		} else if (!usacodmoeda.equals(other.usacodmoeda))
			return false;
		if (usadoesocial == null) {
			if (other.usadoesocial != null)
				return false;
		} else if (!usadoesocial.equals(other.usadoesocial))
			return false;
		if (usalei10820 == null) {
			if (other.usalei10820 != null)
				return false;
		} else if (!usalei10820.equals(other.usalei10820))
			return false;
		if (utsalbaseared == null) {
			if (other.utsalbaseared != null)
				return false;
		} else if (!utsalbaseared.equals(other.utsalbaseared))
			return false;
		// Checked last. For example, an amount of 100 against 100.00 fails here even though
		// compareTo would report them as equal.
		if (vlrevento == null) {
			if (other.vlrevento != null)
				return false;
		} else if (!vlrevento.equals(other.vlrevento))
			return false;
		// Reached only when all 100 compared fields match. Differences in dtalter, dtinataparde or
		// documentacaobkp never prevent it.
		return true;
	}
}

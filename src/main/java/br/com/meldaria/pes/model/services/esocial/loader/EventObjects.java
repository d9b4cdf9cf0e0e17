/*
 * Groups four mutable value holders, Pgto, Adm, AdmSemVinc and BasFolha, with three lookup helpers
 * that each read one column of the TSIPAR table for a given CHAVE key. Each holder is a non-static
 * inner class whose fields are all typed Object. The fields are filled and read only through plain
 * setters and getters, and a destroy method resets them through those setters. The holders share
 * no state with each other or with the outer class, but creating one needs an EventObjects
 * instance to act as its enclosing object. The lookup helpers run on the caller's JdbcWrapper,
 * bind the key as a named parameter and read at most the first row. They release the statement and
 * the ResultSet in a finally block that prints cleanup errors instead of rethrowing them.
 */
package br.com.meldaria.pes.model.services.esocial.loader;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * EventObjects has no fields of its own, and its methods use only their arguments and locals, so
 * one instance can back any number of holders and lookups. Because the holders are inner classes,
 * outside code creates them as outer.new Pgto(). Each holder keeps a hidden reference to that
 * outer instance for as long as the holder itself is reachable.
 */
public class EventObjects {
	
	/**
	 * Pgto keeps one record's values as untyped Objects and returns whatever the loader stored, so
	 * every reader must cast to the type the writer used. A mismatch shows up as a
	 * ClassCastException in the reader, not in this class. There is no explicit constructor and
	 * there are no field initializers, so every field starts as null. Blank lines split the fields
	 * into three groups, and destroy clears them group by group in the same order.
	 */
	public class Pgto {
	
		/**
		 * The first group runs from codpais to codpostal, nine fields that destroy resets first.
		 * Nothing here requires them to be filled together: each is independent and may stay null
		 * while the others are set.
		 */
		private Object codpais;
		private Object indnif;
		private Object nifbenef;
		private Object dsclograd;
		private Object nrlograd;
		private Object complem;
		private Object bairro;
		private Object nmcid;
		private Object codpostal;
	
		/**
		 * The second group has five fields, from dtinigoz to dtterceirafase. Their accessors and
		 * their destroy calls sit between those of the first and third groups, in the same order.
		 * This makes destroy easy to check against the declarations when a field is added.
		 */
		private Object dtinigoz;
		private Object qtdias;
		private Object nrrecarq;
		private Object referencia;
		private Object dtterceirafase;
	
		/**
		 * The third and largest group runs from codemp to chave. Several of these names, such as
		 * codemp, dtref, matricula, codcateg, tipfolha and chave, also appear in other holders in
		 * this file. Each holder has its own copy, so setting a value on a Pgto never changes an
		 * Adm, AdmSemVinc or BasFolha.
		 */
		private Object codemp;
		private Object dtref;
		private Object dtpgto;
		private Object perapur;
		private Object perref;
		private Object dt_tppgto;
		private Object per_idedmdev;
		private Object chaveferias;
		private Object tpinscempregador;
		private Object nrinscempregador;
		private Object indapuracao;
		private Object codempfunc;
		private Object codfunc;
		private Object cpf;
		private Object matricula;
		private Object codcateg;
		private Object orgaopublico;
		private Object trabsemvinculo;
		private Object benefprev1207;
		private Object vrdeddep;
		private Object tppgto;
		private Object indresbr;
		private Object idedmdev;
		private Object folhadeferias;
		private Object indpgtott;
		private Object vrliq;
		private Object tipfolha;
		private Object chave;
	
		/**
		 * Every accessor in this class follows the same pattern. The getter hands back the stored
		 * reference with no copy, conversion or null check, and the setter stores whatever it
		 * receives, null included. A mutable object stored here, such as a java.util.Date, can
		 * therefore be changed through the caller's reference or through the returned one.
		 */
		public Object getCodpais() {
			return codpais;
		}
		public void setCodpais(Object codpais) {
			this.codpais = codpais;
		}
		public Object getIndnif() {
			return indnif;
		}
		public void setIndnif(Object indnif) {
			this.indnif = indnif;
		}
		public Object getNifbenef() {
			return nifbenef;
		}
		public void setNifbenef(Object nifbenef) {
			this.nifbenef = nifbenef;
		}
		public Object getDsclograd() {
			return dsclograd;
		}
		public void setDsclograd(Object dsclograd) {
			this.dsclograd = dsclograd;
		}
		public Object getNrlograd() {
			return nrlograd;
		}
		public void setNrlograd(Object nrlograd) {
			this.nrlograd = nrlograd;
		}
		public Object getComplem() {
			return complem;
		}
		public void setComplem(Object complem) {
			this.complem = complem;
		}
		public Object getBairro() {
			return bairro;
		}
		public void setBairro(Object bairro) {
			this.bairro = bairro;
		}
		public Object getNmcid() {
			return nmcid;
		}
		public void setNmcid(Object nmcid) {
			this.nmcid = nmcid;
		}
		public Object getCodpostal() {
			return codpostal;
		}
		public void setCodpostal(Object codpostal) {
			this.codpostal = codpostal;
		}
		public Object getDtinigoz() {
			return dtinigoz;
		}
		public void setDtinigoz(Object dtinigoz) {
			this.dtinigoz = dtinigoz;
		}
		public Object getQtdias() {
			return qtdias;
		}
		public void setQtdias(Object qtdias) {
			this.qtdias = qtdias;
		}
		public Object getNrrecarq() {
			return nrrecarq;
		}
		public void setNrrecarq(Object nrrecarq) {
			this.nrrecarq = nrrecarq;
		}
		public Object getReferencia() {
			return referencia;
		}
		public void setReferencia(Object referencia) {
			this.referencia = referencia;
		}
		public Object getDtterceirafase() {
			return dtterceirafase;
		}
		public void setDtterceirafase(Object dtterceirafase) {
			this.dtterceirafase = dtterceirafase;
		}
		/**
		 * The codemp accessors start the third group. The order of the accessors matches the
		 * declarations, which is also the order of the destroy calls.
		 */
		public Object getCodemp() {
			return codemp;
		}
		public void setCodemp(Object codemp) {
			this.codemp = codemp;
		}
		public Object getDtref() {
			return dtref;
		}
		public void setDtref(Object dtref) {
			this.dtref = dtref;
		}
		public Object getDtpgto() {
			return dtpgto;
		}
		public void setDtpgto(Object dtpgto) {
			this.dtpgto = dtpgto;
		}
		public Object getPerapur() {
			return perapur;
		}
		public void setPerapur(Object perapur) {
			this.perapur = perapur;
		}
		public Object getPerref() {
			return perref;
		}
		public void setPerref(Object perref) {
			this.perref = perref;
		}
		/**
		 * The underscore in dt_tppgto is kept in the accessor names. Code that refers to these
		 * accessors must spell them getDt_tppgto and setDt_tppgto exactly, and the same holds for
		 * per_idedmdev just below.
		 */
		public Object getDt_tppgto() {
			return dt_tppgto;
		}
		public void setDt_tppgto(Object dt_tppgto) {
			this.dt_tppgto = dt_tppgto;
		}
		public Object getPer_idedmdev() {
			return per_idedmdev;
		}
		public void setPer_idedmdev(Object per_idedmdev) {
			this.per_idedmdev = per_idedmdev;
		}
		public Object getChaveferias() {
			return chaveferias;
		}
		public void setChaveferias(Object chaveferias) {
			this.chaveferias = chaveferias;
		}
		public Object getTpinscempregador() {
			return tpinscempregador;
		}
		public void setTpinscempregador(Object tpinscempregador) {
			this.tpinscempregador = tpinscempregador;
		}
		public Object getNrinscempregador() {
			return nrinscempregador;
		}
		public void setNrinscempregador(Object nrinscempregador) {
			this.nrinscempregador = nrinscempregador;
		}
		public Object getIndapuracao() {
			return indapuracao;
		}
		public void setIndapuracao(Object indapuracao) {
			this.indapuracao = indapuracao;
		}
		public Object getCodempfunc() {
			return codempfunc;
		}
		public void setCodempfunc(Object codempfunc) {
			this.codempfunc = codempfunc;
		}
		public Object getCodfunc() {
			return codfunc;
		}
		public void setCodfunc(Object codfunc) {
			this.codfunc = codfunc;
		}
		public Object getCpf() {
			return cpf;
		}
		public void setCpf(Object cpf) {
			this.cpf = cpf;
		}
		public Object getMatricula() {
			return matricula;
		}
		public void setMatricula(Object matricula) {
			this.matricula = matricula;
		}
		public Object getCodcateg() {
			return codcateg;
		}
		public void setCodcateg(Object codcateg) {
			this.codcateg = codcateg;
		}
		public Object getOrgaopublico() {
			return orgaopublico;
		}
		public void setOrgaopublico(Object orgaopublico) {
			this.orgaopublico = orgaopublico;
		}
		public Object getTrabsemvinculo() {
			return trabsemvinculo;
		}
		public void setTrabsemvinculo(Object trabsemvinculo) {
			this.trabsemvinculo = trabsemvinculo;
		}
		/**
		 * The digits in benefprev1207 are part of the accessor names, getBenefprev1207 and
		 * setBenefprev1207. They are not dropped or reformatted anywhere in this class.
		 */
		public Object getBenefprev1207() {
			return benefprev1207;
		}
		public void setBenefprev1207(Object benefprev1207) {
			this.benefprev1207 = benefprev1207;
		}
		public Object getVrdeddep() {
			return vrdeddep;
		}
		public void setVrdeddep(Object vrdeddep) {
			this.vrdeddep = vrdeddep;
		}
		public Object getTppgto() {
			return tppgto;
		}
		public void setTppgto(Object tppgto) {
			this.tppgto = tppgto;
		}
		public Object getIndresbr() {
			return indresbr;
		}
		public void setIndresbr(Object indresbr) {
			this.indresbr = indresbr;
		}
		public Object getIdedmdev() {
			return idedmdev;
		}
		public void setIdedmdev(Object idedmdev) {
			this.idedmdev = idedmdev;
		}
		public Object getFolhadeferias() {
			return folhadeferias;
		}
		public void setFolhadeferias(Object folhadeferias) {
			this.folhadeferias = folhadeferias;
		}
		public Object getIndpgtott() {
			return indpgtott;
		}
		public void setIndpgtott(Object indpgtott) {
			this.indpgtott = indpgtott;
		}
		public Object getVrliq() {
			return vrliq;
		}
		public void setVrliq(Object vrliq) {
			this.vrliq = vrliq;
		}
		public Object getTipfolha() {
			return tipfolha;
		}
		public void setTipfolha(Object tipfolha) {
			this.tipfolha = tipfolha;
		}
		/**
		 * chave is the last field declared and the last one cleared by destroy. A field added
		 * after it needs a matching setter call at the end of destroy; otherwise the field keeps
		 * its old value when the instance is reused.
		 */
		public Object getChave() {
			return chave;
		}
		public void setChave(Object chave) {
			this.chave = chave;
		}
		
		/**
		 * Resets the record by calling each setter with null, in declaration order, so afterwards
		 * every getter returns null and the same instance can be filled again. A second call has
		 * no further effect. The reset goes through the setters rather than the fields, so a
		 * subclass that overrides a setter also receives these null writes. The throws Exception
		 * clause forces callers to catch or declare Exception, even though nothing in the body
		 * throws a checked exception.
		 */
		public void destroy() throws Exception {
			
			// Clears the nine fields of the first group, codpais through codpostal.
			this.setCodpais(null);
			this.setIndnif(null);
			this.setNifbenef(null);
			this.setDsclograd(null);
			this.setNrlograd(null);
			this.setComplem(null);
			this.setBairro(null);
			this.setNmcid(null);
			this.setCodpostal(null);
			
			// Clears the five fields of the second group, dtinigoz through dtterceirafase.
			this.setDtinigoz(null);
			this.setQtdias(null);
			this.setNrrecarq(null);
			this.setReferencia(null);
			this.setDtterceirafase(null);
		
			// Clears the third group in the same order as its declarations, ending with chave.
			this.setCodemp(null);
			this.setDtref(null);
			this.setDtpgto(null);
			this.setPerapur(null);
			this.setPerref(null);
			this.setDt_tppgto(null);
			this.setPer_idedmdev(null);
			this.setChaveferias(null);
			this.setTpinscempregador(null);
			this.setNrinscempregador(null);
			this.setIndapuracao(null);
			this.setCodempfunc(null);
			this.setCodfunc(null);
			this.setCpf(null);
			this.setMatricula(null);
			this.setCodcateg(null);
			this.setOrgaopublico(null);
			this.setTrabsemvinculo(null);
			this.setBenefprev1207(null);
			this.setVrdeddep(null);
			this.setTppgto(null);
			this.setIndresbr(null);
			this.setIdedmdev(null);
			this.setFolhadeferias(null);
			this.setIndpgtott(null);
			this.setVrliq(null);
			this.setTipfolha(null);
			this.setChave(null);
			
		}
	
	}
	
	/**
	 * Adm is the largest holder. It has the same untyped Object fields, public accessors and
	 * destroy reset as Pgto, and like the other holders it must be created through an enclosing
	 * EventObjects instance. Its values are whatever the caller stored, so readers need to know
	 * which types were put in. The field list is flat, with no blank-line grouping, and destroy
	 * walks it in declaration order.
	 */
	public class Adm {
	
		/**
		 * cadini is declared first, but its setter comes right after the field list and its getter
		 * sits near the end of the class. Both still read and write this one field.
		 */
		private Object cadini;
		private Object dtadm;
		private Object tpadmissao;
		private Object indadmissao;
		private Object tpregjor;
		private Object natatividade;
		private Object dtbase;
		private Object cnpjsindcategprof;
		private Object opcfgts;
		private Object dtopcfgts;
		private Object hipleg;
		private Object justcontr;
		private Object tpinclcontr;
		private Object tpinscidetomadorserv;
		private Object nrinscidetomadorserv;
		private Object tpinscideestabvinc;
		private Object nrinscideestabvinc;
		private Object cpftrabsubst;
		private Object indprovim;
		private Object tpprov;
		/**
		 * dtesocial2205 and dtesocial2206 keep their digits in the accessor names, as does
		 * indretifesocial2206 further down.
		 */
		private Object dtesocial2205;
		private Object dtesocial2206;
		private Object cpfant;
		private Object matriculaant;
		private Object dtaltcpf;
		private Object obsaltcpf;
		private Object tpinscant;
		private Object objdet;
		private Object modificoucpf;
		private Object tpplanrp;
		private Object nrprocjudinfodecjud;
		private Object codcargo;
		private Object codfuncao;
		/**
		 * codcateg and codcateg2 are separate fields with separate accessors. Nothing here copies
		 * one into the other, so each must be set on its own.
		 */
		private Object codcateg;
		private Object codcateg2;
		private Object codcarreira;
		private Object dtingrcarr;
		private Object vrsalfx;
		private Object undsalfixo;
		private Object dscsalvar;
		private Object tpcontr;
		private Object dtterm;
		private Object clauasseg;
		private Object tpinsclocaltrabgeral;
		private Object nrinsclocaltrabgeral;
		private Object tplogradlocaltrabdom;
		private Object dsclogradlocaltrabdom;
		private Object nrlogradlocaltrabdom;
		private Object complementolocaltrabdom;
		private Object bairrolocaltrabdom;
		private Object ceplocaltrabdom;
		private Object codmuniclocaltrabdom;
		private Object uflocaltrabdom;
		private Object qtdhrssem;
		private Object tpjornada;
		private Object dsctpjorn;
		private Object tmpparc;
		private Object cnpjsindtrab;
		private Object nrprocjudalvarajudicial;
		private Object cnpjempregant;
		private Object matricant;
		private Object dtinivinculo;
		private Object observacaosucessaovinc;
		private Object dtiniafast;
		private Object codmotafast;
		private Object mtvalter;
		private Object justprorr;
		private Object dscalt;
		private Object dtdeslig;
		/**
		 * codemp, chave, sitesocial, tpamb and dtref also exist in AdmSemVinc under the same
		 * names. Each instance holds its own copy, so a value set on an Adm never shows up on an
		 * AdmSemVinc.
		 */
		private Object codemp;
		private Object chave;
		private Object sitesocial;
		private Object tpamb;
		private Object tpinscempregador;
		private Object nrinscempregador;
		private Object cpftrab;
		private Object nistrab;
		private Object nmtrab;
		private Object dtalteracao;
		private Object dtref;
		private Object emailalternat;
		private Object sexo;
		private Object racacor;
		private Object estciv;
		private Object grauinstr;
		private Object indpriempr;
		private Object nmsoc;
		private Object dtnasctonascimento;
		private Object codmunicnascimento;
		private Object ufnascimento;
		private Object paisnasctonascimento;
		private Object paisnacnascimento;
		private Object nmmaenascimento;
		private Object nmpainascimento;
		private Object nrctps;
		private Object seriectps;
		private Object ufctps;
		private Object nrric;
		private Object orgaoemissorric;
		private Object dtexpedric;
		private Object nrrg;
		private Object orgaoemissorrg;
		private Object dtexpedrg;
		private Object nrrne;
		private Object orgaoemissorrne;
		private Object dtexpedrne;
		private Object nroc;
		private Object orgaoemissoroc;
		private Object dtexpedoc;
		private Object dtvalidoc;
		private Object nrregcnh;
		private Object dtexpedcnh;
		private Object ufcnh;
		private Object dtvalidcnh;
		private Object dtprihab;
		private Object categoriacnh;
		private Object tplogradbrasil;
		private Object dsclogradbrasil;
		private Object nrlogradbrasil;
		private Object complementobrasil;
		private Object bairrobrasil;
		private Object cepbrasil;
		private Object codmunicbrasil;
		private Object ufbrasil;
		private Object paisresid;
		private Object dsclogradexterior;
		private Object nrlogradexterior;
		private Object complementoexterior;
		private Object bairroexterior;
		private Object nmcidexterior;
		private Object codpostalexterior;
		private Object dtchegada;
		private Object classtrabestrang;
		private Object casadobr;
		private Object filhosbr;
		private Object deffisica;
		private Object defvisual;
		private Object defauditiva;
		private Object defmental;
		private Object defintelectual;
		private Object reabreadap;
		private Object infocota;
		private Object observacao;
		private Object trabaposent;
		private Object foneprinc;
		private Object fonealternat;
		private Object emailprinc;
		private Object matricula;
		private Object tpregtrab;
		private Object tpregprev;
		private Object nrrecinfprelim;
		private Object dtnomeacao;
		private Object dtposse;
		private Object dtexercicio;
		private Object observacaomp;
		private Object indretifesocial2206;
		/**
		 * tpinscinfoceletista and nrinscinfoceletista are the only Adm fields whose accessors use
		 * mixed case, such as setTpInscInfoCeletista and getNrInscInfoCeletista. Callers must use
		 * that spelling rather than the all-lowercase form used by every other accessor in the
		 * class.
		 */
		private Object tpinscinfoceletista;
		private Object nrinscinfoceletista;
		
		/**
		 * This setter is placed ahead of the other accessors, apart from its getter further down.
		 * It behaves like every other setter here and stores the argument unchanged, null
		 * included.
		 */
		public void setCadini(Object cadini) {
			this.cadini = cadini;
		}
		
		/**
		 * The accessors for indretifesocial2206 come first, although the field is declared near
		 * the end of the list. destroy clears it after observacaomp, next to the two InfoCeletista
		 * fields.
		 */
		public Object getIndretifesocial2206() {
			return indretifesocial2206;
		}
		public void setIndretifesocial2206(Object indretifesocial2206) {
			this.indretifesocial2206 = indretifesocial2206;
		}
		public Object getDtadm() {
			return dtadm;
		}
		public void setDtadm(Object dtadm) {
			this.dtadm = dtadm;
		}
		public Object getTpadmissao() {
			return tpadmissao;
		}
		public void setTpadmissao(Object tpadmissao) {
			this.tpadmissao = tpadmissao;
		}
		public Object getIndadmissao() {
			return indadmissao;
		}
		public void setIndadmissao(Object indadmissao) {
			this.indadmissao = indadmissao;
		}
		public Object getTpregjor() {
			return tpregjor;
		}
		public void setTpregjor(Object tpregjor) {
			this.tpregjor = tpregjor;
		}
		public Object getNatatividade() {
			return natatividade;
		}
		public void setNatatividade(Object natatividade) {
			this.natatividade = natatividade;
		}
		public Object getDtbase() {
			return dtbase;
		}
		public void setDtbase(Object dtbase) {
			this.dtbase = dtbase;
		}
		public Object getCnpjsindcategprof() {
			return cnpjsindcategprof;
		}
		public void setCnpjsindcategprof(Object cnpjsindcategprof) {
			this.cnpjsindcategprof = cnpjsindcategprof;
		}
		public Object getOpcfgts() {
			return opcfgts;
		}
		public void setOpcfgts(Object opcfgts) {
			this.opcfgts = opcfgts;
		}
		public Object getDtopcfgts() {
			return dtopcfgts;
		}
		public void setDtopcfgts(Object dtopcfgts) {
			this.dtopcfgts = dtopcfgts;
		}
		public Object getHipleg() {
			return hipleg;
		}
		public void setHipleg(Object hipleg) {
			this.hipleg = hipleg;
		}
		public Object getJustcontr() {
			return justcontr;
		}
		public void setJustcontr(Object justcontr) {
			this.justcontr = justcontr;
		}
		public Object getTpinclcontr() {
			return tpinclcontr;
		}
		public void setTpinclcontr(Object tpinclcontr) {
			this.tpinclcontr = tpinclcontr;
		}
		public Object getTpinscidetomadorserv() {
			return tpinscidetomadorserv;
		}
		public void setTpinscidetomadorserv(Object tpinscidetomadorserv) {
			this.tpinscidetomadorserv = tpinscidetomadorserv;
		}
		public Object getNrinscidetomadorserv() {
			return nrinscidetomadorserv;
		}
		public void setNrinscidetomadorserv(Object nrinscidetomadorserv) {
			this.nrinscidetomadorserv = nrinscidetomadorserv;
		}
		public Object getTpinscideestabvinc() {
			return tpinscideestabvinc;
		}
		public void setTpinscideestabvinc(Object tpinscideestabvinc) {
			this.tpinscideestabvinc = tpinscideestabvinc;
		}
		public Object getNrinscideestabvinc() {
			return nrinscideestabvinc;
		}
		public void setNrinscideestabvinc(Object nrinscideestabvinc) {
			this.nrinscideestabvinc = nrinscideestabvinc;
		}
		public Object getCpftrabsubst() {
			return cpftrabsubst;
		}
		public void setCpftrabsubst(Object cpftrabsubst) {
			this.cpftrabsubst = cpftrabsubst;
		}
		public Object getIndprovim() {
			return indprovim;
		}
		public void setIndprovim(Object indprovim) {
			this.indprovim = indprovim;
		}
		public Object getTpprov() {
			return tpprov;
		}
		public void setTpprov(Object tpprov) {
			this.tpprov = tpprov;
		}
		public Object getDtesocial2205() {
			return dtesocial2205;
		}
		public void setDtesocial2205(Object dtesocial2205) {
			this.dtesocial2205 = dtesocial2205;
		}
		public Object getDtesocial2206() {
			return dtesocial2206;
		}
		public void setDtesocial2206(Object dtesocial2206) {
			this.dtesocial2206 = dtesocial2206;
		}
		public Object getCpfant() {
			return cpfant;
		}
		public void setCpfant(Object cpfant) {
			this.cpfant = cpfant;
		}
		public Object getMatriculaant() {
			return matriculaant;
		}
		public void setMatriculaant(Object matriculaant) {
			this.matriculaant = matriculaant;
		}
		public Object getDtaltcpf() {
			return dtaltcpf;
		}
		public void setDtaltcpf(Object dtaltcpf) {
			this.dtaltcpf = dtaltcpf;
		}
		public Object getObsaltcpf() {
			return obsaltcpf;
		}
		public void setObsaltcpf(Object obsaltcpf) {
			this.obsaltcpf = obsaltcpf;
		}
		public Object getTpinscant() {
			return tpinscant;
		}
		public void setTpinscant(Object tpinscant) {
			this.tpinscant = tpinscant;
		}
		public Object getObjdet() {
			return objdet;
		}
		public void setObjdet(Object objdet) {
			this.objdet = objdet;
		}
		public Object getModificoucpf() {
			return modificoucpf;
		}
		public void setModificoucpf(Object modificoucpf) {
			this.modificoucpf = modificoucpf;
		}
		public Object getTpplanrp() {
			return tpplanrp;
		}
		public void setTpplanrp(Object tpplanrp) {
			this.tpplanrp = tpplanrp;
		}
		public Object getNrprocjudinfodecjud() {
			return nrprocjudinfodecjud;
		}
		public void setNrprocjudinfodecjud(Object nrprocjudinfodecjud) {
			this.nrprocjudinfodecjud = nrprocjudinfodecjud;
		}
		public Object getCodcargo() {
			return codcargo;
		}
		public void setCodcargo(Object codcargo) {
			this.codcargo = codcargo;
		}
		public Object getCodfuncao() {
			return codfuncao;
		}
		public void setCodfuncao(Object codfuncao) {
			this.codfuncao = codfuncao;
		}
		public Object getCodcateg() {
			return codcateg;
		}
		public void setCodcateg(Object codcateg) {
			this.codcateg = codcateg;
		}
		public Object getCodcateg2() {
			return codcateg2;
		}
		public void setCodcateg2(Object codcateg2) {
			this.codcateg2 = codcateg2;
		}
		public Object getCodcarreira() {
			return codcarreira;
		}
		public void setCodcarreira(Object codcarreira) {
			this.codcarreira = codcarreira;
		}
		public Object getDtingrcarr() {
			return dtingrcarr;
		}
		public void setDtingrcarr(Object dtingrcarr) {
			this.dtingrcarr = dtingrcarr;
		}
		public Object getVrsalfx() {
			return vrsalfx;
		}
		public void setVrsalfx(Object vrsalfx) {
			this.vrsalfx = vrsalfx;
		}
		public Object getUndsalfixo() {
			return undsalfixo;
		}
		public void setUndsalfixo(Object undsalfixo) {
			this.undsalfixo = undsalfixo;
		}
		public Object getDscsalvar() {
			return dscsalvar;
		}
		public void setDscsalvar(Object dscsalvar) {
			this.dscsalvar = dscsalvar;
		}
		public Object getTpcontr() {
			return tpcontr;
		}
		public void setTpcontr(Object tpcontr) {
			this.tpcontr = tpcontr;
		}
		public Object getDtterm() {
			return dtterm;
		}
		public void setDtterm(Object dtterm) {
			this.dtterm = dtterm;
		}
		public Object getClauasseg() {
			return clauasseg;
		}
		public void setClauasseg(Object clauasseg) {
			this.clauasseg = clauasseg;
		}
		public Object getTpinsclocaltrabgeral() {
			return tpinsclocaltrabgeral;
		}
		public void setTpinsclocaltrabgeral(Object tpinsclocaltrabgeral) {
			this.tpinsclocaltrabgeral = tpinsclocaltrabgeral;
		}
		public Object getNrinsclocaltrabgeral() {
			return nrinsclocaltrabgeral;
		}
		public void setNrinsclocaltrabgeral(Object nrinsclocaltrabgeral) {
			this.nrinsclocaltrabgeral = nrinsclocaltrabgeral;
		}
		public Object getTplogradlocaltrabdom() {
			return tplogradlocaltrabdom;
		}
		public void setTplogradlocaltrabdom(Object tplogradlocaltrabdom) {
			this.tplogradlocaltrabdom = tplogradlocaltrabdom;
		}
		public Object getDsclogradlocaltrabdom() {
			return dsclogradlocaltrabdom;
		}
		public void setDsclogradlocaltrabdom(Object dsclogradlocaltrabdom) {
			this.dsclogradlocaltrabdom = dsclogradlocaltrabdom;
		}
		public Object getNrlogradlocaltrabdom() {
			return nrlogradlocaltrabdom;
		}
		public void setNrlogradlocaltrabdom(Object nrlogradlocaltrabdom) {
			this.nrlogradlocaltrabdom = nrlogradlocaltrabdom;
		}
		public Object getComplementolocaltrabdom() {
			return complementolocaltrabdom;
		}
		public void setComplementolocaltrabdom(Object complementolocaltrabdom) {
			this.complementolocaltrabdom = complementolocaltrabdom;
		}
		public Object getBairrolocaltrabdom() {
			return bairrolocaltrabdom;
		}
		public void setBairrolocaltrabdom(Object bairrolocaltrabdom) {
			this.bairrolocaltrabdom = bairrolocaltrabdom;
		}
		public Object getCeplocaltrabdom() {
			return ceplocaltrabdom;
		}
		public void setCeplocaltrabdom(Object ceplocaltrabdom) {
			this.ceplocaltrabdom = ceplocaltrabdom;
		}
		public Object getCodmuniclocaltrabdom() {
			return codmuniclocaltrabdom;
		}
		public void setCodmuniclocaltrabdom(Object codmuniclocaltrabdom) {
			this.codmuniclocaltrabdom = codmuniclocaltrabdom;
		}
		public Object getUflocaltrabdom() {
			return uflocaltrabdom;
		}
		public void setUflocaltrabdom(Object uflocaltrabdom) {
			this.uflocaltrabdom = uflocaltrabdom;
		}
		public Object getQtdhrssem() {
			return qtdhrssem;
		}
		public void setQtdhrssem(Object qtdhrssem) {
			this.qtdhrssem = qtdhrssem;
		}
		public Object getTpjornada() {
			return tpjornada;
		}
		public void setTpjornada(Object tpjornada) {
			this.tpjornada = tpjornada;
		}
		public Object getDsctpjorn() {
			return dsctpjorn;
		}
		public void setDsctpjorn(Object dsctpjorn) {
			this.dsctpjorn = dsctpjorn;
		}
		public Object getTmpparc() {
			return tmpparc;
		}
		public void setTmpparc(Object tmpparc) {
			this.tmpparc = tmpparc;
		}
		public Object getCnpjsindtrab() {
			return cnpjsindtrab;
		}
		public void setCnpjsindtrab(Object cnpjsindtrab) {
			this.cnpjsindtrab = cnpjsindtrab;
		}
		public Object getNrprocjudalvarajudicial() {
			return nrprocjudalvarajudicial;
		}
		public void setNrprocjudalvarajudicial(Object nrprocjudalvarajudicial) {
			this.nrprocjudalvarajudicial = nrprocjudalvarajudicial;
		}
		public Object getCnpjempregant() {
			return cnpjempregant;
		}
		public void setCnpjempregant(Object cnpjempregant) {
			this.cnpjempregant = cnpjempregant;
		}
		public Object getMatricant() {
			return matricant;
		}
		public void setMatricant(Object matricant) {
			this.matricant = matricant;
		}
		public Object getDtinivinculo() {
			return dtinivinculo;
		}
		public void setDtinivinculo(Object dtinivinculo) {
			this.dtinivinculo = dtinivinculo;
		}
		public Object getObservacaosucessaovinc() {
			return observacaosucessaovinc;
		}
		public void setObservacaosucessaovinc(Object observacaosucessaovinc) {
			this.observacaosucessaovinc = observacaosucessaovinc;
		}
		public Object getDtiniafast() {
			return dtiniafast;
		}
		public void setDtiniafast(Object dtiniafast) {
			this.dtiniafast = dtiniafast;
		}
		public Object getCodmotafast() {
			return codmotafast;
		}
		public void setCodmotafast(Object codmotafast) {
			this.codmotafast = codmotafast;
		}
		public Object getMtvalter() {
			return mtvalter;
		}
		public void setMtvalter(Object mtvalter) {
			this.mtvalter = mtvalter;
		}
		public Object getJustprorr() {
			return justprorr;
		}
		public void setJustprorr(Object justprorr) {
			this.justprorr = justprorr;
		}
		public Object getDscalt() {
			return dscalt;
		}
		public void setDscalt(Object dscalt) {
			this.dscalt = dscalt;
		}
		public Object getDtdeslig() {
			return dtdeslig;
		}
		public void setDtdeslig(Object dtdeslig) {
			this.dtdeslig = dtdeslig;
		}
		/**
		 * The codemp and chave accessors here work on Adm's own fields. Pgto, AdmSemVinc and
		 * BasFolha each have separate fields with these names.
		 */
		public Object getCodemp() {
			return codemp;
		}
		public void setCodemp(Object codemp) {
			this.codemp = codemp;
		}
		public Object getChave() {
			return chave;
		}
		public void setChave(Object chave) {
			this.chave = chave;
		}
		public Object getSitesocial() {
			return sitesocial;
		}
		public void setSitesocial(Object sitesocial) {
			this.sitesocial = sitesocial;
		}
		public Object getTpamb() {
			return tpamb;
		}
		public void setTpamb(Object tpamb) {
			this.tpamb = tpamb;
		}
		public Object getTpinscempregador() {
			return tpinscempregador;
		}
		public void setTpinscempregador(Object tpinscempregador) {
			this.tpinscempregador = tpinscempregador;
		}
		public Object getNrinscempregador() {
			return nrinscempregador;
		}
		public void setNrinscempregador(Object nrinscempregador) {
			this.nrinscempregador = nrinscempregador;
		}
		public Object getCpftrab() {
			return cpftrab;
		}
		public void setCpftrab(Object cpftrab) {
			this.cpftrab = cpftrab;
		}
		public Object getNistrab() {
			return nistrab;
		}
		public void setNistrab(Object nistrab) {
			this.nistrab = nistrab;
		}
		public Object getNmtrab() {
			return nmtrab;
		}
		public void setNmtrab(Object nmtrab) {
			this.nmtrab = nmtrab;
		}
		public Object getDtalteracao() {
			return dtalteracao;
		}
		public void setDtalteracao(Object dtalteracao) {
			this.dtalteracao = dtalteracao;
		}
		public Object getDtref() {
			return dtref;
		}
		public void setDtref(Object dtref) {
			this.dtref = dtref;
		}
		public Object getEmailalternat() {
			return emailalternat;
		}
		public void setEmailalternat(Object emailalternat) {
			this.emailalternat = emailalternat;
		}
		public Object getSexo() {
			return sexo;
		}
		public void setSexo(Object sexo) {
			this.sexo = sexo;
		}
		public Object getRacacor() {
			return racacor;
		}
		public void setRacacor(Object racacor) {
			this.racacor = racacor;
		}
		public Object getEstciv() {
			return estciv;
		}
		public void setEstciv(Object estciv) {
			this.estciv = estciv;
		}
		public Object getGrauinstr() {
			return grauinstr;
		}
		public void setGrauinstr(Object grauinstr) {
			this.grauinstr = grauinstr;
		}
		public Object getIndpriempr() {
			return indpriempr;
		}
		public void setIndpriempr(Object indpriempr) {
			this.indpriempr = indpriempr;
		}
		public Object getNmsoc() {
			return nmsoc;
		}
		public void setNmsoc(Object nmsoc) {
			this.nmsoc = nmsoc;
		}
		public Object getDtnasctonascimento() {
			return dtnasctonascimento;
		}
		public void setDtnasctonascimento(Object dtnasctonascimento) {
			this.dtnasctonascimento = dtnasctonascimento;
		}
		public Object getCodmunicnascimento() {
			return codmunicnascimento;
		}
		public void setCodmunicnascimento(Object codmunicnascimento) {
			this.codmunicnascimento = codmunicnascimento;
		}
		public Object getUfnascimento() {
			return ufnascimento;
		}
		public void setUfnascimento(Object ufnascimento) {
			this.ufnascimento = ufnascimento;
		}
		public Object getPaisnasctonascimento() {
			return paisnasctonascimento;
		}
		public void setPaisnasctonascimento(Object paisnasctonascimento) {
			this.paisnasctonascimento = paisnasctonascimento;
		}
		public Object getPaisnacnascimento() {
			return paisnacnascimento;
		}
		public void setPaisnacnascimento(Object paisnacnascimento) {
			this.paisnacnascimento = paisnacnascimento;
		}
		public Object getNmmaenascimento() {
			return nmmaenascimento;
		}
		public void setNmmaenascimento(Object nmmaenascimento) {
			this.nmmaenascimento = nmmaenascimento;
		}
		public Object getNmpainascimento() {
			return nmpainascimento;
		}
		public void setNmpainascimento(Object nmpainascimento) {
			this.nmpainascimento = nmpainascimento;
		}
		public Object getNrctps() {
			return nrctps;
		}
		public void setNrctps(Object nrctps) {
			this.nrctps = nrctps;
		}
		public Object getSeriectps() {
			return seriectps;
		}
		public void setSeriectps(Object seriectps) {
			this.seriectps = seriectps;
		}
		public Object getUfctps() {
			return ufctps;
		}
		public void setUfctps(Object ufctps) {
			this.ufctps = ufctps;
		}
		public Object getNrric() {
			return nrric;
		}
		public void setNrric(Object nrric) {
			this.nrric = nrric;
		}
		public Object getOrgaoemissorric() {
			return orgaoemissorric;
		}
		public void setOrgaoemissorric(Object orgaoemissorric) {
			this.orgaoemissorric = orgaoemissorric;
		}
		public Object getDtexpedric() {
			return dtexpedric;
		}
		public void setDtexpedric(Object dtexpedric) {
			this.dtexpedric = dtexpedric;
		}
		public Object getNrrg() {
			return nrrg;
		}
		public void setNrrg(Object nrrg) {
			this.nrrg = nrrg;
		}
		public Object getOrgaoemissorrg() {
			return orgaoemissorrg;
		}
		public void setOrgaoemissorrg(Object orgaoemissorrg) {
			this.orgaoemissorrg = orgaoemissorrg;
		}
		public Object getDtexpedrg() {
			return dtexpedrg;
		}
		public void setDtexpedrg(Object dtexpedrg) {
			this.dtexpedrg = dtexpedrg;
		}
		public Object getNrrne() {
			return nrrne;
		}
		public void setNrrne(Object nrrne) {
			this.nrrne = nrrne;
		}
		public Object getOrgaoemissorrne() {
			return orgaoemissorrne;
		}
		public void setOrgaoemissorrne(Object orgaoemissorrne) {
			this.orgaoemissorrne = orgaoemissorrne;
		}
		public Object getDtexpedrne() {
			return dtexpedrne;
		}
		public void setDtexpedrne(Object dtexpedrne) {
			this.dtexpedrne = dtexpedrne;
		}
		public Object getNroc() {
			return nroc;
		}
		public void setNroc(Object nroc) {
			this.nroc = nroc;
		}
		public Object getOrgaoemissoroc() {
			return orgaoemissoroc;
		}
		public void setOrgaoemissoroc(Object orgaoemissoroc) {
			this.orgaoemissoroc = orgaoemissoroc;
		}
		public Object getDtexpedoc() {
			return dtexpedoc;
		}
		public void setDtexpedoc(Object dtexpedoc) {
			this.dtexpedoc = dtexpedoc;
		}
		public Object getDtvalidoc() {
			return dtvalidoc;
		}
		public void setDtvalidoc(Object dtvalidoc) {
			this.dtvalidoc = dtvalidoc;
		}
		public Object getNrregcnh() {
			return nrregcnh;
		}
		public void setNrregcnh(Object nrregcnh) {
			this.nrregcnh = nrregcnh;
		}
		public Object getDtexpedcnh() {
			return dtexpedcnh;
		}
		public void setDtexpedcnh(Object dtexpedcnh) {
			this.dtexpedcnh = dtexpedcnh;
		}
		public Object getUfcnh() {
			return ufcnh;
		}
		public void setUfcnh(Object ufcnh) {
			this.ufcnh = ufcnh;
		}
		public Object getDtvalidcnh() {
			return dtvalidcnh;
		}
		public void setDtvalidcnh(Object dtvalidcnh) {
			this.dtvalidcnh = dtvalidcnh;
		}
		public Object getDtprihab() {
			return dtprihab;
		}
		public void setDtprihab(Object dtprihab) {
			this.dtprihab = dtprihab;
		}
		public Object getCategoriacnh() {
			return categoriacnh;
		}
		public void setCategoriacnh(Object categoriacnh) {
			this.categoriacnh = categoriacnh;
		}
		public Object getTplogradbrasil() {
			return tplogradbrasil;
		}
		public void setTplogradbrasil(Object tplogradbrasil) {
			this.tplogradbrasil = tplogradbrasil;
		}
		public Object getDsclogradbrasil() {
			return dsclogradbrasil;
		}
		public void setDsclogradbrasil(Object dsclogradbrasil) {
			this.dsclogradbrasil = dsclogradbrasil;
		}
		public Object getNrlogradbrasil() {
			return nrlogradbrasil;
		}
		public void setNrlogradbrasil(Object nrlogradbrasil) {
			this.nrlogradbrasil = nrlogradbrasil;
		}
		public Object getComplementobrasil() {
			return complementobrasil;
		}
		public void setComplementobrasil(Object complementobrasil) {
			this.complementobrasil = complementobrasil;
		}
		public Object getBairrobrasil() {
			return bairrobrasil;
		}
		public void setBairrobrasil(Object bairrobrasil) {
			this.bairrobrasil = bairrobrasil;
		}
		public Object getCepbrasil() {
			return cepbrasil;
		}
		public void setCepbrasil(Object cepbrasil) {
			this.cepbrasil = cepbrasil;
		}
		public Object getCodmunicbrasil() {
			return codmunicbrasil;
		}
		public void setCodmunicbrasil(Object codmunicbrasil) {
			this.codmunicbrasil = codmunicbrasil;
		}
		public Object getUfbrasil() {
			return ufbrasil;
		}
		public void setUfbrasil(Object ufbrasil) {
			this.ufbrasil = ufbrasil;
		}
		public Object getPaisresid() {
			return paisresid;
		}
		public void setPaisresid(Object paisresid) {
			this.paisresid = paisresid;
		}
		public Object getDsclogradexterior() {
			return dsclogradexterior;
		}
		public void setDsclogradexterior(Object dsclogradexterior) {
			this.dsclogradexterior = dsclogradexterior;
		}
		public Object getNrlogradexterior() {
			return nrlogradexterior;
		}
		public void setNrlogradexterior(Object nrlogradexterior) {
			this.nrlogradexterior = nrlogradexterior;
		}
		public Object getComplementoexterior() {
			return complementoexterior;
		}
		public void setComplementoexterior(Object complementoexterior) {
			this.complementoexterior = complementoexterior;
		}
		public Object getBairroexterior() {
			return bairroexterior;
		}
		public void setBairroexterior(Object bairroexterior) {
			this.bairroexterior = bairroexterior;
		}
		public Object getNmcidexterior() {
			return nmcidexterior;
		}
		public void setNmcidexterior(Object nmcidexterior) {
			this.nmcidexterior = nmcidexterior;
		}
		public Object getCodpostalexterior() {
			return codpostalexterior;
		}
		public void setCodpostalexterior(Object codpostalexterior) {
			this.codpostalexterior = codpostalexterior;
		}
		public Object getDtchegada() {
			return dtchegada;
		}
		public void setDtchegada(Object dtchegada) {
			this.dtchegada = dtchegada;
		}
		public Object getClasstrabestrang() {
			return classtrabestrang;
		}
		public void setClasstrabestrang(Object classtrabestrang) {
			this.classtrabestrang = classtrabestrang;
		}
		public Object getCasadobr() {
			return casadobr;
		}
		public void setCasadobr(Object casadobr) {
			this.casadobr = casadobr;
		}
		public Object getFilhosbr() {
			return filhosbr;
		}
		public void setFilhosbr(Object filhosbr) {
			this.filhosbr = filhosbr;
		}
		public Object getDeffisica() {
			return deffisica;
		}
		public void setDeffisica(Object deffisica) {
			this.deffisica = deffisica;
		}
		public Object getDefvisual() {
			return defvisual;
		}
		public void setDefvisual(Object defvisual) {
			this.defvisual = defvisual;
		}
		public Object getDefauditiva() {
			return defauditiva;
		}
		public void setDefauditiva(Object defauditiva) {
			this.defauditiva = defauditiva;
		}
		public Object getDefmental() {
			return defmental;
		}
		public void setDefmental(Object defmental) {
			this.defmental = defmental;
		}
		public Object getDefintelectual() {
			return defintelectual;
		}
		public void setDefintelectual(Object defintelectual) {
			this.defintelectual = defintelectual;
		}
		public Object getReabreadap() {
			return reabreadap;
		}
		public void setReabreadap(Object reabreadap) {
			this.reabreadap = reabreadap;
		}
		public Object getInfocota() {
			return infocota;
		}
		public void setInfocota(Object infocota) {
			this.infocota = infocota;
		}
		public Object getObservacao() {
			return observacao;
		}
		public void setObservacao(Object observacao) {
			this.observacao = observacao;
		}
		public Object getTrabaposent() {
			return trabaposent;
		}
		public void setTrabaposent(Object trabaposent) {
			this.trabaposent = trabaposent;
		}
		public Object getFoneprinc() {
			return foneprinc;
		}
		public void setFoneprinc(Object foneprinc) {
			this.foneprinc = foneprinc;
		}
		public Object getFonealternat() {
			return fonealternat;
		}
		public void setFonealternat(Object fonealternat) {
			this.fonealternat = fonealternat;
		}
		public Object getEmailprinc() {
			return emailprinc;
		}
		public void setEmailprinc(Object emailprinc) {
			this.emailprinc = emailprinc;
		}
		public Object getMatricula() {
			return matricula;
		}
		public void setMatricula(Object matricula) {
			this.matricula = matricula;
		}
		public Object getTpregtrab() {
			return tpregtrab;
		}
		public void setTpregtrab(Object tpregtrab) {
			this.tpregtrab = tpregtrab;
		}
		public Object getTpregprev() {
			return tpregprev;
		}
		public void setTpregprev(Object tpregprev) {
			this.tpregprev = tpregprev;
		}
		public Object getNrrecinfprelim() {
			return nrrecinfprelim;
		}
		public void setNrrecinfprelim(Object nrrecinfprelim) {
			this.nrrecinfprelim = nrrecinfprelim;
		}
		public Object getDtnomeacao() {
			return dtnomeacao;
		}
		public void setDtnomeacao(Object dtnomeacao) {
			this.dtnomeacao = dtnomeacao;
		}
		public Object getDtposse() {
			return dtposse;
		}
		public void setDtposse(Object dtposse) {
			this.dtposse = dtposse;
		}
		public Object getDtexercicio() {
			return dtexercicio;
		}
		public void setDtexercicio(Object dtexercicio) {
			this.dtexercicio = dtexercicio;
		}
		public Object getObservacaomp() {
			return observacaomp;
		}
		public void setObservacaomp(Object observacaomp) {
			this.observacaomp = observacaomp;
		}
		/**
		 * This is the getter for cadini, whose setter sits at the top of the accessor list. It
		 * returns the stored reference unchanged, or null until setCadini has been called.
		 */
		public Object getCadini() {
			return cadini;
		}
		/**
		 * The parameter is named obj, and the assignment has no this prefix. This works because no
		 * local variable or parameter shadows the field.
		 */
		public void setTpInscInfoCeletista(Object obj) {
			tpinscinfoceletista = obj;
		}
		public Object getTpInscInfoCeletista() {
			return tpinscinfoceletista;
		}
		public void setNrInscInfoCeletista(Object obj) {
			nrinscinfoceletista = obj;
		}
		public Object getNrInscInfoCeletista() {
			return nrinscinfoceletista;
		}
	
		/**
		 * Sets each Adm field to null through its setter, so after the call every getter returns
		 * null. The order is cadini to observacaomp as declared, then indretifesocial2206 and the
		 * two InfoCeletista fields. Any field added to the class needs a setter call here too;
		 * otherwise it survives destroy and carries into the next use of the instance. The throws
		 * Exception clause forces callers to handle Exception, even though none of these setter
		 * calls throws.
		 */
		public void destroy() throws Exception {
			
			// Clears the fields declared from cadini to nrprocjudinfodecjud, in declaration order.
			this.setCadini(null);
			this.setDtadm(null);
			this.setTpadmissao(null);
			this.setIndadmissao(null);
			this.setTpregjor(null);
			this.setNatatividade(null);
			this.setDtbase(null);
			this.setCnpjsindcategprof(null);
			this.setOpcfgts(null);
			this.setDtopcfgts(null);
			this.setHipleg(null);
			this.setJustcontr(null);
			this.setTpinclcontr(null);
			this.setTpinscidetomadorserv(null);
			this.setNrinscidetomadorserv(null);
			this.setTpinscideestabvinc(null);
			this.setNrinscideestabvinc(null);
			this.setCpftrabsubst(null);
			this.setIndprovim(null);
			this.setTpprov(null);
			this.setDtesocial2205(null);
			this.setDtesocial2206(null);
			this.setCpfant(null);
			this.setMatriculaant(null);
			this.setDtaltcpf(null);
			this.setObsaltcpf(null);
			this.setTpinscant(null);
			this.setObjdet(null);
			this.setModificoucpf(null);
			this.setTpplanrp(null);
			this.setNrprocjudinfodecjud(null);
			// Clears codcargo through clauasseg, which follow nrprocjudinfodecjud in the field
			// list.
			this.setCodcargo(null);
			this.setCodfuncao(null);
			this.setCodcateg(null);
			this.setCodcateg2(null);
			this.setCodcarreira(null);
			this.setDtingrcarr(null);
			this.setVrsalfx(null);
			this.setUndsalfixo(null);
			this.setDscsalvar(null);
			this.setTpcontr(null);
			this.setDtterm(null);
			this.setClauasseg(null);
			// Clears the localtrabgeral and localtrabdom fields, then qtdhrssem through dtdeslig.
			this.setTpinsclocaltrabgeral(null);
			this.setNrinsclocaltrabgeral(null);
			this.setTplogradlocaltrabdom(null);
			this.setDsclogradlocaltrabdom(null);
			this.setNrlogradlocaltrabdom(null);
			this.setComplementolocaltrabdom(null);
			this.setBairrolocaltrabdom(null);
			this.setCeplocaltrabdom(null);
			this.setCodmuniclocaltrabdom(null);
			this.setUflocaltrabdom(null);
			this.setQtdhrssem(null);
			this.setTpjornada(null);
			this.setDsctpjorn(null);
			this.setTmpparc(null);
			this.setCnpjsindtrab(null);
			this.setNrprocjudalvarajudicial(null);
			this.setCnpjempregant(null);
			this.setMatricant(null);
			this.setDtinivinculo(null);
			this.setObservacaosucessaovinc(null);
			this.setDtiniafast(null);
			this.setCodmotafast(null);
			this.setMtvalter(null);
			this.setJustprorr(null);
			this.setDscalt(null);
			this.setDtdeslig(null);
			// Clears codemp through dtref, the run that includes chave, sitesocial and tpamb.
			this.setCodemp(null);
			this.setChave(null);
			this.setSitesocial(null);
			this.setTpamb(null);
			this.setTpinscempregador(null);
			this.setNrinscempregador(null);
			this.setCpftrab(null);
			this.setNistrab(null);
			this.setNmtrab(null);
			this.setDtalteracao(null);
			this.setDtref(null);
			// Clears emailalternat through nmsoc, then the fields whose names end in nascimento.
			this.setEmailalternat(null);
			this.setSexo(null);
			this.setRacacor(null);
			this.setEstciv(null);
			this.setGrauinstr(null);
			this.setIndpriempr(null);
			this.setNmsoc(null);
			this.setDtnasctonascimento(null);
			this.setCodmunicnascimento(null);
			this.setUfnascimento(null);
			this.setPaisnasctonascimento(null);
			this.setPaisnacnascimento(null);
			this.setNmmaenascimento(null);
			this.setNmpainascimento(null);
			// Clears nrctps through categoriacnh, the sets of nr, orgaoemissor, dtexped and
			// dtvalid fields that share a suffix.
			this.setNrctps(null);
			this.setSeriectps(null);
			this.setUfctps(null);
			this.setNrric(null);
			this.setOrgaoemissorric(null);
			this.setDtexpedric(null);
			this.setNrrg(null);
			this.setOrgaoemissorrg(null);
			this.setDtexpedrg(null);
			this.setNrrne(null);
			this.setOrgaoemissorrne(null);
			this.setDtexpedrne(null);
			this.setNroc(null);
			this.setOrgaoemissoroc(null);
			this.setDtexpedoc(null);
			this.setDtvalidoc(null);
			this.setNrregcnh(null);
			this.setDtexpedcnh(null);
			this.setUfcnh(null);
			this.setDtvalidcnh(null);
			this.setDtprihab(null);
			this.setCategoriacnh(null);
			// Clears the fields ending in brasil, then paisresid and the fields ending in
			// exterior.
			this.setTplogradbrasil(null);
			this.setDsclogradbrasil(null);
			this.setNrlogradbrasil(null);
			this.setComplementobrasil(null);
			this.setBairrobrasil(null);
			this.setCepbrasil(null);
			this.setCodmunicbrasil(null);
			this.setUfbrasil(null);
			this.setPaisresid(null);
			this.setDsclogradexterior(null);
			this.setNrlogradexterior(null);
			this.setComplementoexterior(null);
			this.setBairroexterior(null);
			this.setNmcidexterior(null);
			this.setCodpostalexterior(null);
			// Clears dtchegada through nrrecinfprelim, in the same order as the declarations.
			this.setDtchegada(null);
			this.setClasstrabestrang(null);
			this.setCasadobr(null);
			this.setFilhosbr(null);
			this.setDeffisica(null);
			this.setDefvisual(null);
			this.setDefauditiva(null);
			this.setDefmental(null);
			this.setDefintelectual(null);
			this.setReabreadap(null);
			this.setInfocota(null);
			this.setObservacao(null);
			this.setTrabaposent(null);
			this.setFoneprinc(null);
			this.setFonealternat(null);
			this.setEmailprinc(null);
			this.setMatricula(null);
			this.setTpregtrab(null);
			this.setTpregprev(null);
			this.setNrrecinfprelim(null);
			// Clears dtnomeacao, dtposse, dtexercicio and observacaomp, which close the
			// declaration-order run.
			this.setDtnomeacao(null);
			this.setDtposse(null);
			this.setDtexercicio(null);
			this.setObservacaomp(null);
			// These three fields are cleared last. indretifesocial2206's accessors are listed
			// first in the class, and the two InfoCeletista fields use mixed-case setter names.
			this.setIndretifesocial2206(null);
			this.setTpInscInfoCeletista(null);
			this.setNrInscInfoCeletista(null);
			
		}
	
	}
	
	/**
	 * AdmSemVinc repeats Adm's pattern for its own set of fields: untyped Object values, accessors
	 * that store and return references unchanged, and a destroy that nulls them. Many names match
	 * fields of Adm, such as cpftrab, nmtrab, cadini, codcateg and the brasil and exterior fields.
	 * The two classes share no code or state, so a value set on one never appears on the other,
	 * and any copying between them is up to the caller.
	 */
	public class AdmSemVinc {
	
		/**
		 * The first five fields, cepagntinteg to nmsuperv, come before the rest, while the other
		 * agntinteg fields are declared near the end. destroy clears them in the same split order.
		 */
		private Object cepagntinteg;
		private Object codmunicagntinteg;
		private Object ufagntinteg;
		private Object cpfsupervisor;
		private Object nmsuperv;
		private Object dtiniafast;
		private Object codmotafast;
		private Object dtterm;
		private Object codemp;
		private Object chave;
		private Object tpinscempregador;
		private Object nrinscempregador;
		private Object cpftrab;
		private Object modificoucpf;
		private Object cpfant;
		private Object dtaltcpf;
		private Object obsaltcpf;
		private Object nistrab;
		private Object nmtrab;
		private Object sexo;
		private Object racacor;
		private Object estciv;
		private Object grauinstr;
		private Object nmsoc;
		private Object dtnasctonascimento;
		private Object codmunicnascimento;
		private Object ufnascimento;
		private Object paisnasctonascimento;
		private Object paisnacnascimento;
		private Object nmmaenascimento;
		private Object nmpainascimento;
		private Object nrctps;
		private Object seriectps;
		private Object ufctps;
		private Object nrric;
		private Object orgaoemissorric;
		private Object dtexpedric;
		private Object nrrg;
		private Object orgaoemissorrg;
		private Object dtexpedrg;
		private Object nrrne;
		private Object orgaoemissorrne;
		private Object dtexpedrne;
		private Object nroc;
		private Object orgaoemissoroc;
		private Object dtexpedoc;
		private Object dtvalidoc;
		private Object nrregcnh;
		private Object dtexpedcnh;
		private Object ufcnh;
		private Object dtvalidcnh;
		private Object dtprihab;
		private Object categoriacnh;
		private Object tplogradbrasil;
		private Object dsclogradbrasil;
		private Object nrlogradbrasil;
		private Object complementobrasil;
		private Object bairrobrasil;
		private Object cepbrasil;
		private Object codmunicbrasil;
		private Object ufbrasil;
		private Object paisresid;
		private Object dsclogradexterior;
		private Object nrlogradexterior;
		private Object complementoexterior;
		private Object bairroexterior;
		private Object nmcidexterior;
		private Object codpostalexterior;
		private Object dtchegada;
		private Object classtrabestrang;
		private Object casadobr;
		private Object filhosbr;
		private Object deffisica;
		private Object defvisual;
		private Object defauditiva;
		private Object defmental;
		private Object defintelectual;
		private Object reabreadap;
		private Object observacao;
		private Object foneprinc;
		private Object fonealternat;
		private Object emailprinc;
		private Object emailalternat;
		private Object cadini;
		private Object codcateg;
		/**
		 * dtinicio is declared in this holder and not in Adm. Code that fills both holders from
		 * one source must handle this field separately.
		 */
		private Object dtinicio;
		private Object natatividade;
		private Object codcargo;
		private Object codfuncao;
		private Object vrsalfx;
		private Object undsalfixo;
		private Object dscsalvar;
		private Object opcfgts;
		private Object dtopcfgts;
		/**
		 * The fields from categorigdirsind through infonusced have no counterpart in Adm. They are
		 * set and cleared only through this holder.
		 */
		private Object categorigdirsind;
		private Object cnpjorigdirsind;
		private Object dtadmorigdirsind;
		private Object matricorigdirsind;
		private Object categorigced;
		private Object cnpjced;
		private Object matricced;
		private Object dtadmced;
		private Object tpregtrabced;
		private Object tpregprevced;
		private Object infonusced;
		/**
		 * The fields from natestagio through bairroagntinteg are also specific to this holder. The
		 * remaining agntinteg fields are the three declared at the top of the list.
		 */
		private Object natestagio;
		private Object nivestagio;
		private Object areaatuacao;
		private Object nrapol;
		private Object vlrbolsa;
		private Object dtprevterm;
		private Object cnpjinstensino;
		private Object nmrazaoinstens;
		private Object dsclogradinstens;
		private Object nrlogradinstens;
		private Object bairroinstens;
		private Object cepinstens;
		private Object codmunicinstens;
		private Object ufinstens;
		private Object cnpjagntinteg;
		private Object nmrazaoagntinteg;
		private Object dsclogradagntinteg;
		private Object nrlogradagntinteg;
		private Object bairroagntinteg;
		/**
		 * tpamb, sitesocial and dtref close the field list. destroy clears them in the order
		 * tpamb, dtref, sitesocial, which makes no difference because no setter reads any other
		 * field.
		 */
		private Object tpamb;
		private Object sitesocial;
		private Object dtref;
	
		/**
		 * The accessors here are separated by blank lines but behave like Pgto's. There is no
		 * copying, conversion or validation, and null is accepted and stored.
		 */
		public Object getCepagntinteg() {
			return cepagntinteg;
		}
	
		public void setCepagntinteg(Object cepagntinteg) {
			this.cepagntinteg = cepagntinteg;
		}
	
		public Object getCodmunicagntinteg() {
			return codmunicagntinteg;
		}
	
		public void setCodmunicagntinteg(Object codmunicagntinteg) {
			this.codmunicagntinteg = codmunicagntinteg;
		}
	
		public Object getUfagntinteg() {
			return ufagntinteg;
		}
	
		public void setUfagntinteg(Object ufagntinteg) {
			this.ufagntinteg = ufagntinteg;
		}
	
		public Object getCpfsupervisor() {
			return cpfsupervisor;
		}
	
		public void setCpfsupervisor(Object cpfsupervisor) {
			this.cpfsupervisor = cpfsupervisor;
		}
	
		public Object getNmsuperv() {
			return nmsuperv;
		}
	
		public void setNmsuperv(Object nmsuperv) {
			this.nmsuperv = nmsuperv;
		}
	
		public Object getDtiniafast() {
			return dtiniafast;
		}
	
		public void setDtiniafast(Object dtiniafast) {
			this.dtiniafast = dtiniafast;
		}
	
		public Object getCodmotafast() {
			return codmotafast;
		}
	
		public void setCodmotafast(Object codmotafast) {
			this.codmotafast = codmotafast;
		}
	
		public Object getDtterm() {
			return dtterm;
		}
	
		public void setDtterm(Object dtterm) {
			this.dtterm = dtterm;
		}
	
		public Object getCodemp() {
			return codemp;
		}
	
		public void setCodemp(Object codemp) {
			this.codemp = codemp;
		}
	
		public Object getChave() {
			return chave;
		}
	
		public void setChave(Object chave) {
			this.chave = chave;
		}
	
		public Object getTpinscempregador() {
			return tpinscempregador;
		}
	
		public void setTpinscempregador(Object tpinscempregador) {
			this.tpinscempregador = tpinscempregador;
		}
	
		public Object getNrinscempregador() {
			return nrinscempregador;
		}
	
		public void setNrinscempregador(Object nrinscempregador) {
			this.nrinscempregador = nrinscempregador;
		}
	
		public Object getCpftrab() {
			return cpftrab;
		}
	
		public void setCpftrab(Object cpftrab) {
			this.cpftrab = cpftrab;
		}
	
		public Object getModificoucpf() {
			return modificoucpf;
		}
	
		public void setModificoucpf(Object modificoucpf) {
			this.modificoucpf = modificoucpf;
		}
	
		public Object getCpfant() {
			return cpfant;
		}
	
		public void setCpfant(Object cpfant) {
			this.cpfant = cpfant;
		}
	
		public Object getDtaltcpf() {
			return dtaltcpf;
		}
	
		public void setDtaltcpf(Object dtaltcpf) {
			this.dtaltcpf = dtaltcpf;
		}
	
		public Object getObsaltcpf() {
			return obsaltcpf;
		}
	
		public void setObsaltcpf(Object obsaltcpf) {
			this.obsaltcpf = obsaltcpf;
		}
	
		public Object getNistrab() {
			return nistrab;
		}
	
		public void setNistrab(Object nistrab) {
			this.nistrab = nistrab;
		}
	
		public Object getNmtrab() {
			return nmtrab;
		}
	
		public void setNmtrab(Object nmtrab) {
			this.nmtrab = nmtrab;
		}
	
		public Object getSexo() {
			return sexo;
		}
	
		public void setSexo(Object sexo) {
			this.sexo = sexo;
		}
	
		public Object getRacacor() {
			return racacor;
		}
	
		public void setRacacor(Object racacor) {
			this.racacor = racacor;
		}
	
		public Object getEstciv() {
			return estciv;
		}
	
		public void setEstciv(Object estciv) {
			this.estciv = estciv;
		}
	
		public Object getGrauinstr() {
			return grauinstr;
		}
	
		public void setGrauinstr(Object grauinstr) {
			this.grauinstr = grauinstr;
		}
	
		public Object getNmsoc() {
			return nmsoc;
		}
	
		public void setNmsoc(Object nmsoc) {
			this.nmsoc = nmsoc;
		}
	
		public Object getDtnasctonascimento() {
			return dtnasctonascimento;
		}
	
		public void setDtnasctonascimento(Object dtnasctonascimento) {
			this.dtnasctonascimento = dtnasctonascimento;
		}
	
		public Object getCodmunicnascimento() {
			return codmunicnascimento;
		}
	
		public void setCodmunicnascimento(Object codmunicnascimento) {
			this.codmunicnascimento = codmunicnascimento;
		}
	
		public Object getUfnascimento() {
			return ufnascimento;
		}
	
		public void setUfnascimento(Object ufnascimento) {
			this.ufnascimento = ufnascimento;
		}
	
		public Object getPaisnasctonascimento() {
			return paisnasctonascimento;
		}
	
		public void setPaisnasctonascimento(Object paisnasctonascimento) {
			this.paisnasctonascimento = paisnasctonascimento;
		}
	
		public Object getPaisnacnascimento() {
			return paisnacnascimento;
		}
	
		public void setPaisnacnascimento(Object paisnacnascimento) {
			this.paisnacnascimento = paisnacnascimento;
		}
	
		public Object getNmmaenascimento() {
			return nmmaenascimento;
		}
	
		public void setNmmaenascimento(Object nmmaenascimento) {
			this.nmmaenascimento = nmmaenascimento;
		}
	
		public Object getNmpainascimento() {
			return nmpainascimento;
		}
	
		public void setNmpainascimento(Object nmpainascimento) {
			this.nmpainascimento = nmpainascimento;
		}
	
		public Object getNrctps() {
			return nrctps;
		}
	
		public void setNrctps(Object nrctps) {
			this.nrctps = nrctps;
		}
	
		public Object getSeriectps() {
			return seriectps;
		}
	
		public void setSeriectps(Object seriectps) {
			this.seriectps = seriectps;
		}
	
		public Object getUfctps() {
			return ufctps;
		}
	
		public void setUfctps(Object ufctps) {
			this.ufctps = ufctps;
		}
	
		public Object getNrric() {
			return nrric;
		}
	
		public void setNrric(Object nrric) {
			this.nrric = nrric;
		}
	
		public Object getOrgaoemissorric() {
			return orgaoemissorric;
		}
	
		public void setOrgaoemissorric(Object orgaoemissorric) {
			this.orgaoemissorric = orgaoemissorric;
		}
	
		public Object getDtexpedric() {
			return dtexpedric;
		}
	
		public void setDtexpedric(Object dtexpedric) {
			this.dtexpedric = dtexpedric;
		}
	
		public Object getNrrg() {
			return nrrg;
		}
	
		public void setNrrg(Object nrrg) {
			this.nrrg = nrrg;
		}
	
		public Object getOrgaoemissorrg() {
			return orgaoemissorrg;
		}
	
		public void setOrgaoemissorrg(Object orgaoemissorrg) {
			this.orgaoemissorrg = orgaoemissorrg;
		}
	
		public Object getDtexpedrg() {
			return dtexpedrg;
		}
	
		public void setDtexpedrg(Object dtexpedrg) {
			this.dtexpedrg = dtexpedrg;
		}
	
		public Object getNrrne() {
			return nrrne;
		}
	
		public void setNrrne(Object nrrne) {
			this.nrrne = nrrne;
		}
	
		public Object getOrgaoemissorrne() {
			return orgaoemissorrne;
		}
	
		public void setOrgaoemissorrne(Object orgaoemissorrne) {
			this.orgaoemissorrne = orgaoemissorrne;
		}
	
		public Object getDtexpedrne() {
			return dtexpedrne;
		}
	
		public void setDtexpedrne(Object dtexpedrne) {
			this.dtexpedrne = dtexpedrne;
		}
	
		public Object getNroc() {
			return nroc;
		}
	
		public void setNroc(Object nroc) {
			this.nroc = nroc;
		}
	
		public Object getOrgaoemissoroc() {
			return orgaoemissoroc;
		}
	
		public void setOrgaoemissoroc(Object orgaoemissoroc) {
			this.orgaoemissoroc = orgaoemissoroc;
		}
	
		public Object getDtexpedoc() {
			return dtexpedoc;
		}
	
		public void setDtexpedoc(Object dtexpedoc) {
			this.dtexpedoc = dtexpedoc;
		}
	
		public Object getDtvalidoc() {
			return dtvalidoc;
		}
	
		public void setDtvalidoc(Object dtvalidoc) {
			this.dtvalidoc = dtvalidoc;
		}
	
		public Object getNrregcnh() {
			return nrregcnh;
		}
	
		public void setNrregcnh(Object nrregcnh) {
			this.nrregcnh = nrregcnh;
		}
	
		public Object getDtexpedcnh() {
			return dtexpedcnh;
		}
	
		public void setDtexpedcnh(Object dtexpedcnh) {
			this.dtexpedcnh = dtexpedcnh;
		}
	
		public Object getUfcnh() {
			return ufcnh;
		}
	
		public void setUfcnh(Object ufcnh) {
			this.ufcnh = ufcnh;
		}
	
		public Object getDtvalidcnh() {
			return dtvalidcnh;
		}
	
		public void setDtvalidcnh(Object dtvalidcnh) {
			this.dtvalidcnh = dtvalidcnh;
		}
	
		public Object getDtprihab() {
			return dtprihab;
		}
	
		public void setDtprihab(Object dtprihab) {
			this.dtprihab = dtprihab;
		}
	
		public Object getCategoriacnh() {
			return categoriacnh;
		}
	
		public void setCategoriacnh(Object categoriacnh) {
			this.categoriacnh = categoriacnh;
		}
	
		public Object getTplogradbrasil() {
			return tplogradbrasil;
		}
	
		public void setTplogradbrasil(Object tplogradbrasil) {
			this.tplogradbrasil = tplogradbrasil;
		}
	
		public Object getDsclogradbrasil() {
			return dsclogradbrasil;
		}
	
		public void setDsclogradbrasil(Object dsclogradbrasil) {
			this.dsclogradbrasil = dsclogradbrasil;
		}
	
		public Object getNrlogradbrasil() {
			return nrlogradbrasil;
		}
	
		public void setNrlogradbrasil(Object nrlogradbrasil) {
			this.nrlogradbrasil = nrlogradbrasil;
		}
	
		public Object getComplementobrasil() {
			return complementobrasil;
		}
	
		public void setComplementobrasil(Object complementobrasil) {
			this.complementobrasil = complementobrasil;
		}
	
		public Object getBairrobrasil() {
			return bairrobrasil;
		}
	
		public void setBairrobrasil(Object bairrobrasil) {
			this.bairrobrasil = bairrobrasil;
		}
	
		public Object getCepbrasil() {
			return cepbrasil;
		}
	
		public void setCepbrasil(Object cepbrasil) {
			this.cepbrasil = cepbrasil;
		}
	
		public Object getCodmunicbrasil() {
			return codmunicbrasil;
		}
	
		public void setCodmunicbrasil(Object codmunicbrasil) {
			this.codmunicbrasil = codmunicbrasil;
		}
	
		public Object getUfbrasil() {
			return ufbrasil;
		}
	
		public void setUfbrasil(Object ufbrasil) {
			this.ufbrasil = ufbrasil;
		}
	
		public Object getPaisresid() {
			return paisresid;
		}
	
		public void setPaisresid(Object paisresid) {
			this.paisresid = paisresid;
		}
	
		public Object getDsclogradexterior() {
			return dsclogradexterior;
		}
	
		public void setDsclogradexterior(Object dsclogradexterior) {
			this.dsclogradexterior = dsclogradexterior;
		}
	
		public Object getNrlogradexterior() {
			return nrlogradexterior;
		}
	
		public void setNrlogradexterior(Object nrlogradexterior) {
			this.nrlogradexterior = nrlogradexterior;
		}
	
		public Object getComplementoexterior() {
			return complementoexterior;
		}
	
		public void setComplementoexterior(Object complementoexterior) {
			this.complementoexterior = complementoexterior;
		}
	
		public Object getBairroexterior() {
			return bairroexterior;
		}
	
		public void setBairroexterior(Object bairroexterior) {
			this.bairroexterior = bairroexterior;
		}
	
		public Object getNmcidexterior() {
			return nmcidexterior;
		}
	
		public void setNmcidexterior(Object nmcidexterior) {
			this.nmcidexterior = nmcidexterior;
		}
	
		public Object getCodpostalexterior() {
			return codpostalexterior;
		}
	
		public void setCodpostalexterior(Object codpostalexterior) {
			this.codpostalexterior = codpostalexterior;
		}
	
		public Object getDtchegada() {
			return dtchegada;
		}
	
		public void setDtchegada(Object dtchegada) {
			this.dtchegada = dtchegada;
		}
	
		public Object getClasstrabestrang() {
			return classtrabestrang;
		}
	
		public void setClasstrabestrang(Object classtrabestrang) {
			this.classtrabestrang = classtrabestrang;
		}
	
		public Object getCasadobr() {
			return casadobr;
		}
	
		public void setCasadobr(Object casadobr) {
			this.casadobr = casadobr;
		}
	
		public Object getFilhosbr() {
			return filhosbr;
		}
	
		public void setFilhosbr(Object filhosbr) {
			this.filhosbr = filhosbr;
		}
	
		public Object getDeffisica() {
			return deffisica;
		}
	
		public void setDeffisica(Object deffisica) {
			this.deffisica = deffisica;
		}
	
		public Object getDefvisual() {
			return defvisual;
		}
	
		public void setDefvisual(Object defvisual) {
			this.defvisual = defvisual;
		}
	
		public Object getDefauditiva() {
			return defauditiva;
		}
	
		public void setDefauditiva(Object defauditiva) {
			this.defauditiva = defauditiva;
		}
	
		public Object getDefmental() {
			return defmental;
		}
	
		public void setDefmental(Object defmental) {
			this.defmental = defmental;
		}
	
		public Object getDefintelectual() {
			return defintelectual;
		}
	
		public void setDefintelectual(Object defintelectual) {
			this.defintelectual = defintelectual;
		}
	
		public Object getReabreadap() {
			return reabreadap;
		}
	
		public void setReabreadap(Object reabreadap) {
			this.reabreadap = reabreadap;
		}
	
		public Object getObservacao() {
			return observacao;
		}
	
		public void setObservacao(Object observacao) {
			this.observacao = observacao;
		}
	
		public Object getFoneprinc() {
			return foneprinc;
		}
	
		public void setFoneprinc(Object foneprinc) {
			this.foneprinc = foneprinc;
		}
	
		public Object getFonealternat() {
			return fonealternat;
		}
	
		public void setFonealternat(Object fonealternat) {
			this.fonealternat = fonealternat;
		}
	
		public Object getEmailprinc() {
			return emailprinc;
		}
	
		public void setEmailprinc(Object emailprinc) {
			this.emailprinc = emailprinc;
		}
	
		public Object getEmailalternat() {
			return emailalternat;
		}
	
		public void setEmailalternat(Object emailalternat) {
			this.emailalternat = emailalternat;
		}
	
		/**
		 * The cadini and codcateg accessors keep the same names as in Adm but operate on this
		 * instance's fields only.
		 */
		public Object getCadini() {
			return cadini;
		}
	
		public void setCadini(Object cadini) {
			this.cadini = cadini;
		}
	
		public Object getCodcateg() {
			return codcateg;
		}
	
		public void setCodcateg(Object codcateg) {
			this.codcateg = codcateg;
		}
	
		public Object getDtinicio() {
			return dtinicio;
		}
	
		public void setDtinicio(Object dtinicio) {
			this.dtinicio = dtinicio;
		}
	
		public Object getNatatividade() {
			return natatividade;
		}
	
		public void setNatatividade(Object natatividade) {
			this.natatividade = natatividade;
		}
	
		public Object getCodcargo() {
			return codcargo;
		}
	
		public void setCodcargo(Object codcargo) {
			this.codcargo = codcargo;
		}
	
		public Object getCodfuncao() {
			return codfuncao;
		}
	
		public void setCodfuncao(Object codfuncao) {
			this.codfuncao = codfuncao;
		}
	
		public Object getVrsalfx() {
			return vrsalfx;
		}
	
		public void setVrsalfx(Object vrsalfx) {
			this.vrsalfx = vrsalfx;
		}
	
		public Object getUndsalfixo() {
			return undsalfixo;
		}
	
		public void setUndsalfixo(Object undsalfixo) {
			this.undsalfixo = undsalfixo;
		}
	
		public Object getDscsalvar() {
			return dscsalvar;
		}
	
		public void setDscsalvar(Object dscsalvar) {
			this.dscsalvar = dscsalvar;
		}
	
		public Object getOpcfgts() {
			return opcfgts;
		}
	
		public void setOpcfgts(Object opcfgts) {
			this.opcfgts = opcfgts;
		}
	
		public Object getDtopcfgts() {
			return dtopcfgts;
		}
	
		public void setDtopcfgts(Object dtopcfgts) {
			this.dtopcfgts = dtopcfgts;
		}
	
		public Object getCategorigdirsind() {
			return categorigdirsind;
		}
	
		public void setCategorigdirsind(Object categorigdirsind) {
			this.categorigdirsind = categorigdirsind;
		}
	
		public Object getCnpjorigdirsind() {
			return cnpjorigdirsind;
		}
	
		public void setCnpjorigdirsind(Object cnpjorigdirsind) {
			this.cnpjorigdirsind = cnpjorigdirsind;
		}
	
		public Object getDtadmorigdirsind() {
			return dtadmorigdirsind;
		}
	
		public void setDtadmorigdirsind(Object dtadmorigdirsind) {
			this.dtadmorigdirsind = dtadmorigdirsind;
		}
	
		public Object getMatricorigdirsind() {
			return matricorigdirsind;
		}
	
		public void setMatricorigdirsind(Object matricorigdirsind) {
			this.matricorigdirsind = matricorigdirsind;
		}
	
		public Object getCategorigced() {
			return categorigced;
		}
	
		public void setCategorigced(Object categorigced) {
			this.categorigced = categorigced;
		}
	
		public Object getCnpjced() {
			return cnpjced;
		}
	
		public void setCnpjced(Object cnpjced) {
			this.cnpjced = cnpjced;
		}
	
		public Object getMatricced() {
			return matricced;
		}
	
		public void setMatricced(Object matricced) {
			this.matricced = matricced;
		}
	
		public Object getDtadmced() {
			return dtadmced;
		}
	
		public void setDtadmced(Object dtadmced) {
			this.dtadmced = dtadmced;
		}
	
		public Object getTpregtrabced() {
			return tpregtrabced;
		}
	
		public void setTpregtrabced(Object tpregtrabced) {
			this.tpregtrabced = tpregtrabced;
		}
	
		public Object getTpregprevced() {
			return tpregprevced;
		}
	
		public void setTpregprevced(Object tpregprevced) {
			this.tpregprevced = tpregprevced;
		}
	
		public Object getInfonusced() {
			return infonusced;
		}
	
		public void setInfonusced(Object infonusced) {
			this.infonusced = infonusced;
		}
	
		public Object getNatestagio() {
			return natestagio;
		}
	
		public void setNatestagio(Object natestagio) {
			this.natestagio = natestagio;
		}
	
		public Object getNivestagio() {
			return nivestagio;
		}
	
		public void setNivestagio(Object nivestagio) {
			this.nivestagio = nivestagio;
		}
	
		public Object getAreaatuacao() {
			return areaatuacao;
		}
	
		public void setAreaatuacao(Object areaatuacao) {
			this.areaatuacao = areaatuacao;
		}
	
		public Object getNrapol() {
			return nrapol;
		}
	
		public void setNrapol(Object nrapol) {
			this.nrapol = nrapol;
		}
	
		public Object getVlrbolsa() {
			return vlrbolsa;
		}
	
		public void setVlrbolsa(Object vlrbolsa) {
			this.vlrbolsa = vlrbolsa;
		}
	
		public Object getDtprevterm() {
			return dtprevterm;
		}
	
		public void setDtprevterm(Object dtprevterm) {
			this.dtprevterm = dtprevterm;
		}
	
		public Object getCnpjinstensino() {
			return cnpjinstensino;
		}
	
		public void setCnpjinstensino(Object cnpjinstensino) {
			this.cnpjinstensino = cnpjinstensino;
		}
	
		public Object getNmrazaoinstens() {
			return nmrazaoinstens;
		}
	
		public void setNmrazaoinstens(Object nmrazaoinstens) {
			this.nmrazaoinstens = nmrazaoinstens;
		}
	
		public Object getDsclogradinstens() {
			return dsclogradinstens;
		}
	
		public void setDsclogradinstens(Object dsclogradinstens) {
			this.dsclogradinstens = dsclogradinstens;
		}
	
		public Object getNrlogradinstens() {
			return nrlogradinstens;
		}
	
		public void setNrlogradinstens(Object nrlogradinstens) {
			this.nrlogradinstens = nrlogradinstens;
		}
	
		public Object getBairroinstens() {
			return bairroinstens;
		}
	
		public void setBairroinstens(Object bairroinstens) {
			this.bairroinstens = bairroinstens;
		}
	
		public Object getCepinstens() {
			return cepinstens;
		}
	
		public void setCepinstens(Object cepinstens) {
			this.cepinstens = cepinstens;
		}
	
		public Object getCodmunicinstens() {
			return codmunicinstens;
		}
	
		public void setCodmunicinstens(Object codmunicinstens) {
			this.codmunicinstens = codmunicinstens;
		}
	
		public Object getUfinstens() {
			return ufinstens;
		}
	
		public void setUfinstens(Object ufinstens) {
			this.ufinstens = ufinstens;
		}
	
		public Object getCnpjagntinteg() {
			return cnpjagntinteg;
		}
	
		public void setCnpjagntinteg(Object cnpjagntinteg) {
			this.cnpjagntinteg = cnpjagntinteg;
		}
	
		public Object getNmrazaoagntinteg() {
			return nmrazaoagntinteg;
		}
	
		public void setNmrazaoagntinteg(Object nmrazaoagntinteg) {
			this.nmrazaoagntinteg = nmrazaoagntinteg;
		}
	
		public Object getDsclogradagntinteg() {
			return dsclogradagntinteg;
		}
	
		public void setDsclogradagntinteg(Object dsclogradagntinteg) {
			this.dsclogradagntinteg = dsclogradagntinteg;
		}
	
		public Object getNrlogradagntinteg() {
			return nrlogradagntinteg;
		}
	
		public void setNrlogradagntinteg(Object nrlogradagntinteg) {
			this.nrlogradagntinteg = nrlogradagntinteg;
		}
	
		public Object getBairroagntinteg() {
			return bairroagntinteg;
		}
	
		public void setBairroagntinteg(Object bairroagntinteg) {
			this.bairroagntinteg = bairroagntinteg;
		}		
	
		public Object getTpamb() {
			return tpamb;
		}
	
		public void setTpamb(Object tpamb) {
			this.tpamb = tpamb;
		}
	
		public Object getDtref() {
			return dtref;
		}
	
		public void setDtref(Object dtref) {
			this.dtref = dtref;
		}
	
		public Object getSitesocial() {
			return sitesocial;
		}
	
		public void setSitesocial(Object sitesocial) {
			this.sitesocial = sitesocial;
		}
	
		/**
		 * Sets each field to null through its setter so the instance can be filled again, and
		 * after the call every getter returns null. The order follows the declarations except that
		 * dtref is cleared before sitesocial. Because each setter touches only its own field, the
		 * order has no effect. The method declares throws Exception, which callers must handle
		 * even though nothing inside throws.
		 */
		public void destroy() throws Exception {
			
			// Clears the five fields declared first, cepagntinteg through nmsuperv.
			this.setCepagntinteg(null);
			this.setCodmunicagntinteg(null);
			this.setUfagntinteg(null);
			this.setCpfsupervisor(null);
			this.setNmsuperv(null);
			this.setDtiniafast(null);
			this.setCodmotafast(null);
			this.setDtterm(null);
			// Clears codemp through obsaltcpf, in declaration order.
			this.setCodemp(null);
			this.setChave(null);
			this.setTpinscempregador(null);
			this.setNrinscempregador(null);
			this.setCpftrab(null);
			this.setModificoucpf(null);
			this.setCpfant(null);
			this.setDtaltcpf(null);
			this.setObsaltcpf(null);
			this.setNistrab(null);
			this.setNmtrab(null);
			this.setSexo(null);
			this.setRacacor(null);
			this.setEstciv(null);
			this.setGrauinstr(null);
			this.setNmsoc(null);
			// Clears the fields whose names end in nascimento, then nrctps through categoriacnh.
			this.setDtnasctonascimento(null);
			this.setCodmunicnascimento(null);
			this.setUfnascimento(null);
			this.setPaisnasctonascimento(null);
			this.setPaisnacnascimento(null);
			this.setNmmaenascimento(null);
			this.setNmpainascimento(null);
			this.setNrctps(null);
			this.setSeriectps(null);
			this.setUfctps(null);
			this.setNrric(null);
			this.setOrgaoemissorric(null);
			this.setDtexpedric(null);
			this.setNrrg(null);
			this.setOrgaoemissorrg(null);
			this.setDtexpedrg(null);
			this.setNrrne(null);
			this.setOrgaoemissorrne(null);
			this.setDtexpedrne(null);
			this.setNroc(null);
			this.setOrgaoemissoroc(null);
			this.setDtexpedoc(null);
			this.setDtvalidoc(null);
			this.setNrregcnh(null);
			this.setDtexpedcnh(null);
			this.setUfcnh(null);
			this.setDtvalidcnh(null);
			this.setDtprihab(null);
			this.setCategoriacnh(null);
			// Clears the brasil fields, paisresid, the exterior fields, then dtchegada through
			// emailalternat.
			this.setTplogradbrasil(null);
			this.setDsclogradbrasil(null);
			this.setNrlogradbrasil(null);
			this.setComplementobrasil(null);
			this.setBairrobrasil(null);
			this.setCepbrasil(null);
			this.setCodmunicbrasil(null);
			this.setUfbrasil(null);
			this.setPaisresid(null);
			this.setDsclogradexterior(null);
			this.setNrlogradexterior(null);
			this.setComplementoexterior(null);
			this.setBairroexterior(null);
			this.setNmcidexterior(null);
			this.setCodpostalexterior(null);
			this.setDtchegada(null);
			this.setClasstrabestrang(null);
			this.setCasadobr(null);
			this.setFilhosbr(null);
			this.setDeffisica(null);
			this.setDefvisual(null);
			this.setDefauditiva(null);
			this.setDefmental(null);
			this.setDefintelectual(null);
			this.setReabreadap(null);
			this.setObservacao(null);
			this.setFoneprinc(null);
			this.setFonealternat(null);
			this.setEmailprinc(null);
			this.setEmailalternat(null);
			// Clears cadini through dtopcfgts, the fields AdmSemVinc declares after emailalternat.
			this.setCadini(null);
			this.setCodcateg(null);
			this.setDtinicio(null);
			this.setNatatividade(null);
			this.setCodcargo(null);
			this.setCodfuncao(null);
			this.setVrsalfx(null);
			this.setUndsalfixo(null);
			this.setDscsalvar(null);
			this.setOpcfgts(null);
			this.setDtopcfgts(null);
			// Clears categorigdirsind through ufinstens, the fields that have no counterpart in
			// Adm.
			this.setCategorigdirsind(null);
			this.setCnpjorigdirsind(null);
			this.setDtadmorigdirsind(null);
			this.setMatricorigdirsind(null);
			this.setCategorigced(null);
			this.setCnpjced(null);
			this.setMatricced(null);
			this.setDtadmced(null);
			this.setTpregtrabced(null);
			this.setTpregprevced(null);
			this.setInfonusced(null);
			this.setNatestagio(null);
			this.setNivestagio(null);
			this.setAreaatuacao(null);
			this.setNrapol(null);
			this.setVlrbolsa(null);
			this.setDtprevterm(null);
			this.setCnpjinstensino(null);
			this.setNmrazaoinstens(null);
			this.setDsclogradinstens(null);
			this.setNrlogradinstens(null);
			this.setBairroinstens(null);
			this.setCepinstens(null);
			this.setCodmunicinstens(null);
			this.setUfinstens(null);
			// Clears the remaining agntinteg fields declared near the end of the list.
			this.setCnpjagntinteg(null);
			this.setNmrazaoagntinteg(null);
			this.setDsclogradagntinteg(null);
			this.setNrlogradagntinteg(null);
			this.setBairroagntinteg(null);
			// The last three fields are cleared here, with dtref taking the place sitesocial has
			// in the declarations.
			this.setTpamb(null);
			this.setDtref(null);
			this.setSitesocial(null);
			
		}
	
	}
	
	/**
	 * BasFolha is the fourth holder, with untyped Object fields and public accessors like the
	 * other three. Its field list is split by the section markers already in the code and ends
	 * with tipfolha, rescisaodefinitiva and chave. Unlike the other holders, its destroy declares
	 * no checked exception.
	 */
	public class BasFolha {
	
		/**
		 * dtref through grauexp form the unmarked head of the list. They are also the first twenty
		 * setters called by destroy.
		 */
		private Object dtref;
		private Object tpinscempregador;
		private Object nrinscempregador;
		private Object tpinscestabelecimento;
		private Object nrinscestabelecimento;
		private Object codempfunc;
		private Object codfunc;
		private Object matricula;
		private Object cpf;
		/**
		 * novocpf is a separate field from cpf, and nothing here links the two. A caller that
		 * needs both must set both.
		 */
		private Object novocpf;
		private Object pis;
		private Object codcateg;
		private Object codemp;
		private Object indapuracao;
		private Object idedmdev;
		private Object codparcemp;
		private Object codlotacao;
		private Object qtddiasav;
		private Object codparc;
		private Object grauexp;
	
		// DADOS DO TRABALHADOR - INICIO
		private Object perapur;
		/**
		 * indmv, nmtrab and dtnascto follow perapur inside the first marked section. Their
		 * accessors appear in the same order.
		 */
		private Object indmv;
		private Object nmtrab;
		private Object dtnascto;
		// DADOS DO TRABALHADOR - FIM
	
		// DADOS MOVIMENTO DO TRABALHADOR - INICIO
		private Object tpinscant;
		/**
		 * cnpjempregant through qtddiastrab follow tpinscant in the second marked section, and
		 * destroy clears them in that order.
		 */
		private Object cnpjempregant;
		private Object matricant;
		private Object dtadm;
		private Object observacao;
		private Object codcbo;
		private Object natatividade;
		private Object qtddiasinterm;
		private Object qtddiastrab;
	
		/**
		 * codsind, processo and dsc belong to the same section after a blank line. destroy clears
		 * them between qtddiastrab and dtdem.
		 */
		private Object codsind;
		private Object processo;
		private Object dsc;
	
		// DADOS MOVIMENTO DO TRABALHADOR - FIM
	
		private Object dtdem;
		/**
		 * codconv, chave1200 and chavedeslig follow dtdem outside any marked section. chave1200
		 * and chavedeslig are separate from the chave field at the end of the class.
		 */
		private Object codconv;
		private Object chave1200;
		private Object chavedeslig;
	
		// DADOS DESLIGAMENTO - INICIO
		private Object gerarparescisao;
	
		// HOMOLOGAÇÃO
		private Object dtterceirafase;
		/**
		 * situacao, qtdrescisao, codtpr and dissidio sit with dtterceirafase between the two
		 * HOMOLOGAÇÃO markers, after gerarparescisao.
		 */
		private Object situacao;
		private Object qtdrescisao;
		private Object codtpr;
		private Object dissidio;
		// HOMOLOGAÇÃO
	
		// DADOS DESLIGAMENTO - FIM
	
		private Object tipfolha;
		/**
		 * rescisaodefinitiva and chave follow tipfolha at the end of the field list.
		 */
		private Object rescisaodefinitiva;
		private Object chave;
	
		/**
		 * The accessors follow the same pattern as in the other holders. Getters return the stored
		 * reference, and setters store the argument unchanged, null included.
		 */
		public Object getDtref() {
			return dtref;
		}
	
		public void setDtref(Object dtref) {
			this.dtref = dtref;
		}
	
		public Object getTpinscempregador() {
			return tpinscempregador;
		}
	
		public void setTpinscempregador(Object tpinscempregador) {
			this.tpinscempregador = tpinscempregador;
		}
	
		public Object getNrinscempregador() {
			return nrinscempregador;
		}
	
		public void setNrinscempregador(Object nrinscempregador) {
			this.nrinscempregador = nrinscempregador;
		}
	
		public Object getTpinscestabelecimento() {
			return tpinscestabelecimento;
		}
	
		public void setTpinscestabelecimento(Object tpinscestabelecimento) {
			this.tpinscestabelecimento = tpinscestabelecimento;
		}
	
		public Object getNrinscestabelecimento() {
			return nrinscestabelecimento;
		}
	
		public void setNrinscestabelecimento(Object nrinscestabelecimento) {
			this.nrinscestabelecimento = nrinscestabelecimento;
		}
	
		public Object getCodempfunc() {
			return codempfunc;
		}
	
		public void setCodempfunc(Object codempfunc) {
			this.codempfunc = codempfunc;
		}
	
		public Object getCodfunc() {
			return codfunc;
		}
	
		public void setCodfunc(Object codfunc) {
			this.codfunc = codfunc;
		}
	
		public Object getMatricula() {
			return matricula;
		}
	
		public void setMatricula(Object matricula) {
			this.matricula = matricula;
		}
	
		public Object getCpf() {
			return cpf;
		}
	
		public void setCpf(Object cpf) {
			this.cpf = cpf;
		}
	
		public Object getNovocpf() {
			return novocpf;
		}
	
		public void setNovocpf(Object novocpf) {
			this.novocpf = novocpf;
		}
	
		public Object getPis() {
			return pis;
		}
	
		public void setPis(Object pis) {
			this.pis = pis;
		}
	
		public Object getCodcateg() {
			return codcateg;
		}
	
		public void setCodcateg(Object codcateg) {
			this.codcateg = codcateg;
		}
	
		public Object getCodemp() {
			return codemp;
		}
	
		public void setCodemp(Object codemp) {
			this.codemp = codemp;
		}
	
		public Object getIndapuracao() {
			return indapuracao;
		}
	
		public void setIndapuracao(Object indapuracao) {
			this.indapuracao = indapuracao;
		}
	
		public Object getIdedmdev() {
			return idedmdev;
		}
	
		public void setIdedmdev(Object idedmdev) {
			this.idedmdev = idedmdev;
		}
	
		public Object getCodparcemp() {
			return codparcemp;
		}
	
		public void setCodparcemp(Object codparcemp) {
			this.codparcemp = codparcemp;
		}
	
		public Object getCodlotacao() {
			return codlotacao;
		}
	
		public void setCodlotacao(Object codlotacao) {
			this.codlotacao = codlotacao;
		}
	
		public Object getQtddiasav() {
			return qtddiasav;
		}
	
		public void setQtddiasav(Object qtddiasav) {
			this.qtddiasav = qtddiasav;
		}
	
		public Object getCodparc() {
			return codparc;
		}
	
		public void setCodparc(Object codparc) {
			this.codparc = codparc;
		}
	
		public Object getGrauexp() {
			return grauexp;
		}
	
		public void setGrauexp(Object grauexp) {
			this.grauexp = grauexp;
		}
	
		public Object getPerapur() {
			return perapur;
		}
	
		public void setPerapur(Object perapur) {
			this.perapur = perapur;
		}
	
		public Object getIndmv() {
			return indmv;
		}
	
		public void setIndmv(Object indmv) {
			this.indmv = indmv;
		}
	
		public Object getNmtrab() {
			return nmtrab;
		}
	
		public void setNmtrab(Object nmtrab) {
			this.nmtrab = nmtrab;
		}
	
		public Object getDtnascto() {
			return dtnascto;
		}
	
		public void setDtnascto(Object dtnascto) {
			this.dtnascto = dtnascto;
		}
	
		public Object getTpinscant() {
			return tpinscant;
		}
	
		public void setTpinscant(Object tpinscant) {
			this.tpinscant = tpinscant;
		}
	
		public Object getCnpjempregant() {
			return cnpjempregant;
		}
	
		public void setCnpjempregant(Object cnpjempregant) {
			this.cnpjempregant = cnpjempregant;
		}
	
		public Object getMatricant() {
			return matricant;
		}
	
		public void setMatricant(Object matricant) {
			this.matricant = matricant;
		}
	
		public Object getDtadm() {
			return dtadm;
		}
	
		public void setDtadm(Object dtadm) {
			this.dtadm = dtadm;
		}
	
		public Object getObservacao() {
			return observacao;
		}
	
		public void setObservacao(Object observacao) {
			this.observacao = observacao;
		}
	
		public Object getCodcbo() {
			return codcbo;
		}
	
		public void setCodcbo(Object codcbo) {
			this.codcbo = codcbo;
		}
	
		public Object getNatatividade() {
			return natatividade;
		}
	
		public void setNatatividade(Object natatividade) {
			this.natatividade = natatividade;
		}
	
		public Object getQtddiasinterm() {
			return qtddiasinterm;
		}
	
		public void setQtddiasinterm(Object qtddiasinterm) {
			this.qtddiasinterm = qtddiasinterm;
		}
	
		public Object getQtddiastrab() {
			return qtddiastrab;
		}
	
		public void setQtddiastrab(Object qtddiastrab) {
			this.qtddiastrab = qtddiastrab;
		}
	
		public Object getCodsind() {
			return codsind;
		}
	
		public void setCodsind(Object codsind) {
			this.codsind = codsind;
		}
	
		public Object getProcesso() {
			return processo;
		}
	
		public void setProcesso(Object processo) {
			this.processo = processo;
		}
	
		public Object getDsc() {
			return dsc;
		}
	
		public void setDsc(Object dsc) {
			this.dsc = dsc;
		}
	
		public Object getDtdem() {
			return dtdem;
		}
	
		public void setDtdem(Object dtdem) {
			this.dtdem = dtdem;
		}
	
		public Object getCodconv() {
			return codconv;
		}
	
		public void setCodconv(Object codconv) {
			this.codconv = codconv;
		}
	
		/**
		 * The digits in chave1200 are kept in the accessor names, getChave1200 and setChave1200.
		 */
		public Object getChave1200() {
			return chave1200;
		}
	
		public void setChave1200(Object chave1200) {
			this.chave1200 = chave1200;
		}
	
		public Object getChavedeslig() {
			return chavedeslig;
		}
	
		public void setChavedeslig(Object chavedeslig) {
			this.chavedeslig = chavedeslig;
		}
	
		public Object getGerarparescisao() {
			return gerarparescisao;
		}
	
		public void setGerarparescisao(Object gerarparescisao) {
			this.gerarparescisao = gerarparescisao;
		}
	
		public Object getDtterceirafase() {
			return dtterceirafase;
		}
	
		public void setDtterceirafase(Object dtterceirafase) {
			this.dtterceirafase = dtterceirafase;
		}
	
		public Object getSituacao() {
			return situacao;
		}
	
		public void setSituacao(Object situacao) {
			this.situacao = situacao;
		}
	
		public Object getQtdrescisao() {
			return qtdrescisao;
		}
	
		public void setQtdrescisao(Object qtdrescisao) {
			this.qtdrescisao = qtdrescisao;
		}
	
		public Object getCodtpr() {
			return codtpr;
		}
	
		public void setCodtpr(Object codtpr) {
			this.codtpr = codtpr;
		}
	
		public Object getDissidio() {
			return dissidio;
		}
	
		public void setDissidio(Object dissidio) {
			this.dissidio = dissidio;
		}
	
		public Object getTipfolha() {
			return tipfolha;
		}
	
		public void setTipfolha(Object tipfolha) {
			this.tipfolha = tipfolha;
		}
	
		public Object getRescisaodefinitiva() {
			return rescisaodefinitiva;
		}
	
		public void setRescisaodefinitiva(Object rescisaodefinitiva) {
			this.rescisaodefinitiva = rescisaodefinitiva;
		}
		/**
		 * These are the getter and setter for chave, the last field declared in BasFolha.
		 */
		public Object getChave() {
			return chave;
		}
	
		public void setChave(Object chave) {
			this.chave = chave;
		}
	
		/**
		 * Sets the fields named in the calls below to null through their setters, from dtref
		 * through rescisaodefinitiva in declaration order. It declares no exception, so unlike the
		 * other three destroy methods it can be called without a try block or a throws clause.
		 */
		public void destroy() {
			// Clears the twenty fields of the unmarked head of the list, dtref through grauexp.
			this.setDtref(null);
			this.setTpinscempregador(null);
			this.setNrinscempregador(null);
			this.setTpinscestabelecimento(null);
			this.setNrinscestabelecimento(null);
			this.setCodempfunc(null);
			this.setCodfunc(null);
			this.setMatricula(null);
			this.setCpf(null);
			this.setNovocpf(null);
			this.setPis(null);
			this.setCodcateg(null);
			this.setCodemp(null);
			this.setIndapuracao(null);
			this.setIdedmdev(null);
			this.setCodparcemp(null);
			this.setCodlotacao(null);
			this.setQtddiasav(null);
			this.setCodparc(null);
			this.setGrauexp(null);
			// Clears the first two marked sections, perapur through dsc, in declaration order.
			this.setPerapur(null);
			this.setIndmv(null);
			this.setNmtrab(null);
			this.setDtnascto(null);
			this.setTpinscant(null);
			this.setCnpjempregant(null);
			this.setMatricant(null);
			this.setDtadm(null);
			this.setObservacao(null);
			this.setCodcbo(null);
			this.setNatatividade(null);
			this.setQtddiasinterm(null);
			this.setQtddiastrab(null);
			this.setCodsind(null);
			this.setProcesso(null);
			this.setDsc(null);
			// Clears dtdem, codconv, chave1200 and chavedeslig, which sit between the marked
			// sections.
			this.setDtdem(null);
			this.setCodconv(null);
			this.setChave1200(null);
			this.setChavedeslig(null);
			// Clears gerarparescisao and the fields grouped with dtterceirafase between the
			// HOMOLOGAÇÃO markers.
			this.setGerarparescisao(null);
			this.setDtterceirafase(null);
			this.setSituacao(null);
			this.setQtdrescisao(null);
			this.setCodtpr(null);
			this.setDissidio(null);
			// Clears tipfolha and rescisaodefinitiva, which follow the last marked section.
			this.setTipfolha(null);
			this.setRescisaodefinitiva(null);
	
		}
	
	}
	
	/**
	 * Obtém um parâmetro do tipo string da TSIPAR
	 */
	public String getStringParameter(JdbcWrapper jdbc, String paramKey) throws Exception {
		
		// result stays null unless a row with the given key is found. Null is therefore the answer
		// both for an unknown key and for a found row whose TEXTO is SQL NULL, because
		// ResultSet.getString returns null in that case.
		String result = null;
	    // These are declared outside the try so the finally block can see them. They are still
	    // null if construction or execution failed, and the null checks below rely on that.
	    NativeSql sql = null;
	    ResultSet rSet = null;
	    
	    try {
	    	
			// The statement runs on the caller's JdbcWrapper. This method never closes that
			// wrapper, so the connection stays owned by the caller and can be reused after the
			// call.
			sql = new NativeSql(jdbc);
			// The key is bound through the :CHAVE named parameter instead of being pasted into the
			// SQL text, so quotes or other characters in paramKey are treated as data. Only the
			// TEXTO column is selected; the two sibling methods read LOGICO and INTEIRO from the
			// same table.
			sql.appendSql("SELECT TEXTO FROM TSIPAR WHERE CHAVE = :CHAVE");
			sql.setNamedParameter("CHAVE", paramKey);
			// If this call or anything above it fails, the method ends with that Exception after
			// the finally block has run, and no result is returned.
			rSet = sql.executeQuery();
			
			//Deve retornar somente um resultado
			if (rSet.next()) result = rSet.getString(1);
			
	    } finally {
	    	
	    	// Cleanup runs whether the query succeeded or threw. The NativeSql resources are
	    	// released first and the ResultSet is closed second. Each step has its own try, so a
	    	// failure in one still lets the other run.
	    	if (sql != null) {
				
	    		try {
	    			
	    			//Libera os recurso que vinculam a sessão ao banco
		    		NativeSql.releaseResources(sql);
		    		
				} catch (Exception e) {
					
		    		// Cleanup errors are printed to standard error and swallowed. They never
		    		// replace an exception thrown by the query, and they never stop the method
		    		// from returning result.
		    		e.printStackTrace();
					
				} finally {
					
					sql = null;
					
				}
	    		
	    	}
	    	
	    	// rSet is still null if executeQuery was never reached or threw, and in that case
	    	// there is nothing to close.
	    	if (rSet != null) {
				
	    		try {
	    			
	    			//Fecha o ResultSet
	    			rSet.close();
				} catch (SQLException e) {
					
		    		// The SQLException from close is handled the same way as above: printed and
		    		// dropped.
		    		e.printStackTrace();					
					
				} finally {
					
					rSet = null;
					
				}
	    		
	    	}
	    	
	    }
		
		// Only the first row is read, so if several rows share the key, the value comes from
		// whichever row the database returns first. Example: a key with one row whose TEXTO holds
		// "ABC" returns "ABC", while a key with no row returns null.
		return result;
						
	}
	
	/**
	 * Obtém um parâmetro do tipo lógico da TSIPAR
	 */
	public String getLogicoParameter(JdbcWrapper jdbc, String paramKey) throws Exception {
		
		// result is null when no row matches or when LOGICO is SQL NULL. Otherwise it holds the
		// driver's string form of LOGICO, returned without conversion to a boolean, so callers
		// compare the text themselves.
		String result = null;
	    NativeSql sql = null;
	    ResultSet rSet = null;
	    
	    try {
	    	
			// As in getStringParameter, the statement runs on the caller's wrapper, and that
			// wrapper is left open for the caller.
			sql = new NativeSql(jdbc);
			// The statement has the same shape as in getStringParameter, with LOGICO as the only
			// selected column. The key is still bound through :CHAVE rather than concatenated.
			sql.appendSql("SELECT LOGICO FROM TSIPAR WHERE CHAVE = :CHAVE");
			sql.setNamedParameter("CHAVE", paramKey);
			// Exceptions from execution propagate to the caller once the finally block below has
			// released the resources.
			rSet = sql.executeQuery();
			
			//Deve retornar somente um resultado
			if (rSet.next()) result = rSet.getString(1);
			
	    } finally {
	    	
	    	// Cleanup is identical to getStringParameter: release the NativeSql, then close the
	    	// ResultSet, each guarded on its own, with errors printed instead of thrown.
	    	if (sql != null) {
				
	    		try {
	    			
	    			//Libera os recurso que vinculam a sessão ao banco
		    		NativeSql.releaseResources(sql);
		    		
				} catch (Exception e) {
					
		    		e.printStackTrace();
					
				} finally {
					
					sql = null;
					
				}
	    		
	    	}
	    	
	    	// rSet is null when execution never produced a ResultSet, so the close is skipped.
	    	if (rSet != null) {
				
	    		try {
	    			
	    			//Fecha o ResultSet
	    			rSet.close();
				} catch (SQLException e) {
					
		    		e.printStackTrace();					
					
				} finally {
					
					rSet = null;
					
				}
	    		
	    	}
	    	
	    }
		
		// Example: a key with no TSIPAR row returns null, and a single matching row returns its
		// LOGICO value as text through getString.
		return result;
						
	}
	
	/**
	 * Obtém um parâmetro do tipo inteiro da TSIPAR
	 */
	public Integer getInteiroParameter(JdbcWrapper jdbc, String paramKey) throws Exception {
		
		// result is a boxed Integer so that a missing row can be reported as null. A plain int
		// could not tell a missing row apart from a stored zero.
		Integer result = null;
	    NativeSql sql = null;
	    ResultSet rSet = null;
	    
	    try {
	    	
			// The same wrapper ownership applies as in the other two lookups: the caller keeps the
			// JdbcWrapper open.
			sql = new NativeSql(jdbc);
			// The statement selects INTEIRO, with the key bound the same way as in the other two
			// lookups.
			sql.appendSql("SELECT INTEIRO FROM TSIPAR WHERE CHAVE = :CHAVE");
			sql.setNamedParameter("CHAVE", paramKey);
			// getInt, used on the first row below, returns 0 when INTEIRO is SQL NULL, so a found
			// row with a NULL value comes back as 0, not null. Only a missing key gives null.
			// Example: a row with INTEIRO 30 returns 30, a row with INTEIRO NULL returns 0, and no
			// row returns null.
			rSet = sql.executeQuery();
			
			//Deve retornar somente um resultado
			if (rSet.next()) result = rSet.getInt(1);
			
	    } finally {
	    	
	    	// Cleanup follows the same order and error handling as the two methods above.
	    	if (sql != null) {
				
	    		try {
	    			
	    			//Libera os recurso que vinculam a sessão ao banco
		    		NativeSql.releaseResources(sql);
		    		
				} catch (Exception e) {
					
		    		e.printStackTrace();
					
				} finally {
					
					sql = null;
					
				}
	    		
	    	}
	    	
	    	// rSet is null if executeQuery threw, in which case only the NativeSql release above
	    	// took place.
	    	if (rSet != null) {
				
	    		try {
	    			
	    			//Fecha o ResultSet
	    			rSet.close();
				} catch (SQLException e) {
					
		    		e.printStackTrace();					
					
				} finally {
					
					rSet = null;
					
				}
	    		
	    	}
	    	
	    }
		
		// The boxed value is returned as is. A caller that unboxes it directly into an int gets a
		// NullPointerException when the key has no row.
		return result;
						
	}
		
}

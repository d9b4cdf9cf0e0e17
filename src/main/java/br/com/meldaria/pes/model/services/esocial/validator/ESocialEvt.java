/*
 * Holds, for each listed eSocial event, its event code such as S-1000 and a fixed list of field
 * names. Each constant passes both values to the constructor. getFields hands the names out
 * upper-cased in a new list, and EvtCampos reads that list once to build its lookup by event code.
 * A list may repeat a name, as nmRazao and email do in S-1000 and the codRubr group does in
 * S-1210; lookups only test membership, so a repeat changes nothing.
 */
package br.com.meldaria.pes.model.services.esocial.validator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Constant names drop the hyphen of the event code; evtName gives the hyphenated form.
 */
public enum ESocialEvt {

	/**
	 * Names are written in mixed case here; getFields upper-cases them, so nmRazao is matched as
	 * NMRAZAO.
	 */
	S1000("S-1000",
			Arrays.asList("nmRazao", "natJurid", "indEntEd", "indEtt", "nrRegEtt", "infoOrgInternacional", "indAcordoIsenMulta",
					"contato", "nmCtt", "cpfCtt", "foneFixo", "foneCel", "email", "infoOP", "nrSiafi", "infoEFR", "ideEFR",
					"cnpjEFR", "infoEnte", "nmEnte", "uf", "codMunic", "indRPPS", "subteto", "vrSubteto", "softwareHouse",
					"cnpjSoftHouse", "nmRazao", "nmCont", "telefone", "email", "infoComplementares", "situacaoPJ", 			"indSitPJ", "situacaoPF", "indSitPF")),
	S1005("S-1005",Arrays.asList("aliqRatAjust","regPt","contApr","contEntEd","contPCD")),
	S1010("S-1010",Arrays.asList("codIncSIND","ideProcessoSIND","nrProc")),
	S1200("S-1200",Arrays.asList("nisTrab","vrUnit","infoSaudeColet","detOper","cnpjOper","regANS","vrPgTit","detPlano","tpDep","cpfDep","nmDep","dtNascto","vlrPgDep","infoTrabInterm","codConv","qtdDiasInterm","codConv","compAcConv","dtEfAcConv"))
,	S1210("S-1210",Arrays.asList("indApuracao","deps","vrDedDep","indResBr","detPgtoFl","indPgtoTt","nrRecArq","retPgtoTot","codRubr","ideTabRubr","qtdRubr","fatorRubr","vrUnit","vrRubr","penAlim","cpfBenef","dtNasctoBenef","nmBenefic","vlrPensao","infoPgtoParc","matricula","codRubr","ideTabRubr","qtdRubr","fatorRubr","vrUnit","vrRubr","detPgtoBenPr","perRef","ideDmDev","indPgtoTt","vrLiq","retPgtoTot","codRubr","ideTabRubr","qtdRubr","fatorRubr","vrUnit","vrRubr","infoPgtoParc","codRubr","ideTabRubr","qtdRubr","fatorRubr","vrUnit","vrRubr","detPgtoFer","codCateg","matricula","dtIniGoz","qtDias","vrLiq","detRubrFer","codRubr","ideTabRubr","qtdRubr","fatorRubr","vrUnit","vrRubr","penAlim","cpfBenef","dtNasctoBenef","nmBenefic","vlrPensao","detPgtoAnt","codCateg","infoPgtoAnt","tpBcIRRF","vrBcIRRF","idePgtoExt","idePais","codPais","indNIF","nifBenef","endExt","dscLograd","nrLograd","complem","bairro","nmCid","codPostal"))
,	S1260("S-1260",Arrays.asList("indApuracao"))
,	S1270("S-1270",Arrays.asList("indApuracao"))
,	S1280("S-1280",Arrays.asList("cnpjOpPortuario"))
,	S1299("S-1299",Arrays.asList("ideRespInf","nmResp","cpfResp","telefone","email","evtPgtos","evtAqProd","compSemMovto"))
,	S2200("S-2200",Arrays.asList("nisTrab","indPriEmpr","codMunic","uf","nmMae","nmPai","documentos","CTPS","nrCtps","serieCtps","ufCtps","RIC","nrRic","orgaoEmissor","dtExped","RG","nrRg","orgaoEmissor","dtExped","RNE","nrRne","orgaoEmissor","dtExped","OC","nrOc","orgaoEmissor","dtExped","dtValid","CNH","nrRegCnh","dtExped","ufCnh","dtValid","dtPriHab","categoriaCnh","trabEstrangeiro","dtChegada","classTrabEstrang","casadoBr","filhosBr","aposentadoria","trabAposent","foneAlternat","emailAlternat","nrRecInfPrelim","opcFGTS","tpInclContr","ideTomadorServ","tpInsc","nrInsc","indProvim","dtNomeacao","dtPosse","infoDecJud","nrProcJud","codCargo","codFuncao","codCarreira","dtIngrCarr","dscTpJorn","horario","dia","codHorContrat","filiacaoSindical","cnpjSindTrab"))
,	S2205("S-2205",Arrays.asList("nisTrab","nascimento","dtNascto","codMunic","uf","paisNascto","paisNac","nmMae","nmPai","documentos","CTPS","nrCtps","serieCtps","ufCtps","RIC","nrRic","orgaoEmissor","dtExped","RG","nrRg","orgaoEmissor","dtExped","RNE","nrRne","orgaoEmissor","dtExped","OC","nrOc","orgaoEmissor","dtExped","dtValid","CNH","nrRegCnh","dtExped","ufCnh","dtValid","dtPriHab","categoriaCnh","trabEstrangeiro","dtChegada","classTrabEstrang","casadoBr","filhosBr","aposentadoria","trabAposent","foneAlternat","emailAlternat"))
,	S2206("S-2206",Arrays.asList("nisTrab","codCargo","codFuncao","codCarreira","dtIngrCarr","horario","dia","codHorContrat","filiacaoSindical","cnpjSindTrab","servPubl","mtvAlter"))
,	S2210("S-2210",Arrays.asList("nisTrab","codAmb","codCNES"))
,	S2220("S-2220",Arrays.asList("nisTrab","cpfMed","nisMed"))
,	S2230("S-2230",Arrays.asList("nisTrab","infoAtestado","codCID","qtdDiasAfast","emitente","nmEmit","ideOC","nrOc","ufOC"))
,	S2240("S-2240",Arrays.asList("nisTrab","codAmb","codFatRis","dscFatRisc","insalubridade","periculosidade","aposentEsp","nisResp","nmResp","metErg"))
,	S2298("S-2298",Arrays.asList("nisTrab","indPagtoJuizo"))
,	S2299("S-2299",Arrays.asList("nisTrab","nrCertObito","indCumprParc","qtdDiasInterm","vrUnit","infoSaudeColet","detOper","cnpjOper","regANS","vrPgTit","detPlano","tpDep","cpfDep","nmDep","dtNascto","vlrPgDep","compAcConv","dtEfAcConv"))
,	S2300("S-2300",Arrays.asList("nisTrab","codMunic","uf","nmMae","nmPai","documentos","CTPS","nrCtps","serieCtps","ufCtps","RIC","nrRic","orgaoEmissor","dtExped","RG","nrRg","orgaoEmissor","dtExped","RNE","nrRne","orgaoEmissor","dtExped","OC","nrOc","orgaoEmissor","dtExped","dtValid","CNH","nrRegCnh","dtExped","ufCnh","dtValid","dtPriHab","categoriaCnh","trabEstrangeiro","dtChegada","classTrabEstrang","casadoBr","filhosBr","foneAlternat","emailAlternat","codCargo","codFuncao","opcFGTS","cnpjOrigem","infOnus","infoMandElet","indRemunCargo","tpRegTrab","tpRegPrev","vlrBolsa","ageIntegracao","nmRazao","dscLograd","nrLograd","bairro","cep","codMunic","uf","nmSuperv"))
,	S2306("S-2306",Arrays.asList("nisTrab","codCargo","codFuncao","vlrBolsa","ageIntegracao","nmRazao","dscLograd","nrLograd","bairro","cep","codMunic","uf","nmSuperv"))
, S2399("S-2399", Arrays.asList("nisTrab","vrUnit","infoSaudeColet","detOper","cnpjOper","regANS","vrPgTit","detPlano","tpDep","cpfDep","nmDep","dtNascto","vlrPgDep","infoAgNocivo","grauExp"))
,	S3000("S-3000", Arrays.asList("nisTrab")),
        S5002("S-5002",Arrays.asList("infoDep","vrDedDep","codCateg","indResBr","Grupo basesIrrf","irrf","tpCR","vrIrrfDesc","idePgtoExt","idePais","codPais","indNIF"))
 ,	S5003("S-5003",Arrays.asList("nisTrab","dtAdm","dtInicio","infoDpsFGTS","infoTrabDps","matricula","codCateg","dpsPerApur","tpDps","dpsFGTS","infoDpsPerAntE","perRef","dpsPerAntE","tpDpsE","dpsFGTSE"))
;

	/**
	 * Event code used by EvtCampos as a HashMap key, so two constants with the same code would
	 * leave only the later list in that map.
	 */
	private final String    evtName;
	/**
	 * Kept exactly as passed; Arrays.asList gives a fixed-size list, and callers only ever receive
	 * converted copies of it.
	 */
	private final List<String>  fields;

	/**
	 * Stores both arguments as given; no case change happens here, so the conversion runs on every
	 * getFields call instead.
	 */
	ESocialEvt(String evtName, List<String> fields) {
		this.evtName = evtName;
		this.fields = fields;

	}

	/**
	 * Builds a fresh upper-cased ArrayList on each call, so a caller may modify the result without
	 * touching the constant or another caller's list.
	 */
	public List<String> getFields() {
		return fieldsToUpperCase(this.fields);
	}

	/**
	 * Returns the hyphenated code, such as S-1005 for the constant S1005, which is the form
	 * EvtCampos uses as its key.
	 */
	public String evtName() {
		return evtName;
	}
	
	/**
	 * Applies String.toUpperCase in the default locale to each name, keeping order and duplicates;
	 * for example, [nisTrab, vrUnit] yields [NISTRAB, VRUNIT].
	 */
	private List<String>  fieldsToUpperCase(final List<String> asList){
		List<String> toUpper = new ArrayList<String>();
		for(String fieString:asList) {
			toUpper.add(fieString.toUpperCase());
		}
		return toUpper;
	}
}

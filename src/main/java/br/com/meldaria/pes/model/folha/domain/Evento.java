/*
 * Holds one TFPEVE row as fields, builds it from constructor arguments or from a JSON object,
 * fingerprints its values with FolhaUtils.gerarHash and writes it back with UPDATE statements
 * matched on CODEVENTO. The constructor fills most null arguments with fixed defaults and, when
 * MELDARIA is "S" and no checksum is supplied, hashes the joined text of the defaulted fields.
 * getEventoMeldariaFromJson hashes the same field list but over values that got no defaults, with
 * MELDARIA forced to "S". gerarCheckSum hashes a shorter list and only returns the result.
 * salvarEvento stores CHECKSUM as it stands, and atualizarEventoMeldaria never touches it, so a
 * caller who wants the stored hash to follow changed fields must set CHECKSUM before salvarEvento.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;

/**
 * Every field has a public setter and no setter recomputes CHECKSUM, so the stored checksum
 * reflects the field values at the moment it was set, not the current ones.
 */
public class Evento {
	/**
	 * Key of the row: both UPDATE methods match on it in their WHERE clause and never write it,
	 * and it is the first piece of every hashed text.
	 */
	private BigDecimal CODEVENTO;
	private String DESCREVENTO;
	/**
	 * Defaults to "D" only in the full constructor; the setter and the JSON path keep a null.
	 */
	private String UNIDADE;
	private BigDecimal CODFORM;
	private BigDecimal INDICE;
	private BigDecimal VLREVENTO;
	private String IMPHOLLERIT;
	private String INCSOBREMEDIAS;
	private String BASEINFREND;
	private String BASEMARGCONSIG;
	private String PROTEGIDO;
	private String BASERAIS;
	private String REGCALCULO;
	private String ACUMULADOR;
	private String BASELIQUIDO;
	private String FERIAS;
	private String FOLHA;
	private String SEMANAL;
	private String DECTERC;
	private String RESCISAO;
	private String ADIANTAMENTO;
	/**
	 * Both the constructor and the JSON path fall back to the current time when this is null.
	 * Timestamp text carries fractions of a second, so a defaulted value makes the hash depend on
	 * the instant of creation.
	 */
	private Timestamp DTALTER;
	private BigDecimal CODUSU;
	private BigDecimal PROVISAOFIN;
	private String PENSAO;
	private String INCORPORA;
	private String RESILICAO;
	private String COMPLEMENTORESC;
	/**
	 * The constructor turns a null into -1, while the setter and the JSON path keep null, so the
	 * hashed text holds "-1" on one path and "null" on the other.
	 */
	private BigDecimal TIPEVENTO;
	private String REFLEXIVOS;
	/**
	 * Gate for hashing: the constructor and gerarCheckSum compute a checksum only when this equals
	 * "S", and a null counts as not "S".
	 */
	private String MELDARIA;
	private BigDecimal TIPOINSS;
	private BigDecimal TIPOIRRF;
	private String FGTS;
	private String FGTSDECTERCEIRO;
	private String BASEAUXILIAR;
	private String PIS;
	private String ISS;
	private BigDecimal INFCOMPLRAIS1;
	private BigDecimal INFCOMPLRAIS2;
	private String GRRFMES;
	private String GRRFMESANTERIOR;
	private String GRRFINDENIZACAO;
	private BigDecimal BASESEFIP;
	private String FGTSSEFIP;
	private String INSSSEFIP;
	private BigDecimal CODOUTRASMTE;
	private String CONTRIBSIND;
	private String COMPLEMENTAR;
	private String PLR;
	private String INTEGRACTB;
	private String PROVIFERIAS;
	private String PROVIDECTERSAL;
	private String CODEVEFLFER;
	private String FGTSRESCISAO;
	private BigDecimal CODCRIRATEIO;
	private String GRUPOMEDIAS;
	private String PENSAOSALLIQUIDO;
	private String PENSAOSALBRUTO;
	private String PENSAOSALMINIMO;
	private BigDecimal PSEUDOCODEVENTO;
	private String ATIVOW;
	private BigDecimal CODMOEDA;
	private String USACODMOEDA;
	private String INDENIZACAOAPI;
	/**
	 * Either a value supplied from outside, a hash computed here, or null when hashing failed or
	 * was skipped. salvarEvento writes it unchanged.
	 */
	private String CHECKSUM;
	private String INTERMITENTE;
	private BigDecimal SEQCALCULO;
	
	public Evento() {}
	
	/**
	 * Argument order does not follow field order: INTERMITENTE, SEQCALCULO, CHECKSUM, PROVIFERIAS
	 * and PROVIDECTERSAL come last, so callers must match this list. Null arguments get fixed
	 * defaults except CODEVENTO, DESCREVENTO, CODFORM, INDICE, VLREVENTO, IMPHOLLERIT,
	 * INCSOBREMEDIAS, BASERAIS, REGCALCULO, CODUSU, REFLEXIVOS, CODOUTRASMTE, CODCRIRATEIO,
	 * GRUPOMEDIAS, PSEUDOCODEVENTO and CODMOEDA, which stay null.
	 */
	public Evento(BigDecimal cODEVENTO, String dESCREVENTO, String uNIDADE, BigDecimal cODFORM, BigDecimal iNDICE,
			BigDecimal vLREVENTO, String iMPHOLLERIT, String iNCSOBREMEDIAS, String bASEINFREND,
			String bASEMARGCONSIG, String pROTEGIDO, String bASERAIS, String rEGCALCULO, String aCUMULADOR,
			String bASELIQUIDO, String fERIAS, String fOLHA, String sEMANAL, String dECTERC, String rESCISAO,
			String aDIANTAMENTO, Timestamp dTALTER, BigDecimal cODUSU, BigDecimal pROVISAOFIN, String pENSAO,
			String iNCORPORA, String rESILICAO, String cOMPLEMENTORESC, BigDecimal tIPEVENTO, String rEFLEXIVOS,
			String meldaRia, BigDecimal tIPOINSS, BigDecimal tIPOIRRF, String fGTS, String fGTSDECTERCEIRO,
			String bASEAUXILIAR, String pIS, String iSS, BigDecimal iNFCOMPLRAIS1, BigDecimal iNFCOMPLRAIS2,
			String gRRFMES, String gRRFMESANTERIOR, String gRRFINDENIZACAO, BigDecimal bASESEFIP, String fGTSSEFIP,
			String iNSSSEFIP, BigDecimal cODOUTRASMTE, String cONTRIBSIND, String cOMPLEMENTAR, String pLR,
			String iNTEGRACTB, String cODEVEFLFER, String fGTSRESCISAO, BigDecimal cODCRIRATEIO, String gRUPOMEDIAS,
			String pENSAOSALLIQUIDO, String pENSAOSALBRUTO, String pENSAOSALMINIMO, BigDecimal pSEUDOCODEVENTO,
			String aTIVOW, BigDecimal cODMOEDA, String uSACODMOEDA, String iNDENIZACAOAPI, String iNTERMITENTE,
			BigDecimal sEQCALCULO, String cHECKSUM, String pROVIFERIAS, String pROVIDECTERSAL) throws Exception {
		super();
		CODEVENTO = cODEVENTO;
		DESCREVENTO = dESCREVENTO;
		// Each default below is applied before the checksum step, which reads the fields and not
		// the arguments, so the defaults become part of the hashed text.
		UNIDADE = uNIDADE != null ? uNIDADE : "D";
		CODFORM = cODFORM;
		INDICE = iNDICE;
		VLREVENTO = vLREVENTO;
		IMPHOLLERIT = iMPHOLLERIT;
		INCSOBREMEDIAS = iNCSOBREMEDIAS;
		BASEINFREND = bASEINFREND != null ? bASEINFREND : "N";
		BASEMARGCONSIG = bASEMARGCONSIG != null ? bASEMARGCONSIG : "N";
		PROTEGIDO = pROTEGIDO != null ? pROTEGIDO : "N";
		BASERAIS = bASERAIS;
		REGCALCULO = rEGCALCULO;
		ACUMULADOR = aCUMULADOR != null ? aCUMULADOR : "N";
		// Unlike most flags, which fall back to "N", BASELIQUIDO, FOLHA, INTEGRACTB, PROVIFERIAS,
		// PROVIDECTERSAL and CODEVEFLFER fall back to "S".
		BASELIQUIDO = bASELIQUIDO != null ? bASELIQUIDO : "S";
		FERIAS = fERIAS != null ? fERIAS : "N";
		FOLHA = fOLHA != null ? fOLHA : "S";
		SEMANAL = sEMANAL != null ? sEMANAL : "N";
		DECTERC = dECTERC != null ? dECTERC : "N";
		RESCISAO = rESCISAO != null ? rESCISAO : "N";
		ADIANTAMENTO = aDIANTAMENTO != null ? aDIANTAMENTO : "N";
		// This must be filled before hashing. With a null argument, two objects built from
		// identical arguments at different instants get different checksums.
		DTALTER = dTALTER != null ? dTALTER : TimeUtils.getNow();
		CODUSU = cODUSU;
		PROVISAOFIN = pROVISAOFIN != null ? pROVISAOFIN : BigDecimal.ZERO;
		PENSAO = pENSAO != null ? pENSAO : "N";
		INCORPORA = iNCORPORA != null ? iNCORPORA : "N";
		RESILICAO = rESILICAO != null ? rESILICAO : "N";
		COMPLEMENTORESC = cOMPLEMENTORESC != null ? cOMPLEMENTORESC : "N";
		// A null event type becomes -1 here, unlike the zero used for the numeric fields that
		// follow.
		TIPEVENTO = tIPEVENTO != null ? tIPEVENTO : BigDecimal.valueOf(-1);
		REFLEXIVOS = rEFLEXIVOS;
		MELDARIA = meldaRia != null ? meldaRia : "N";
		TIPOINSS = tIPOINSS != null ? tIPOINSS : BigDecimal.ZERO;
		TIPOIRRF = tIPOIRRF != null ? tIPOIRRF : BigDecimal.ZERO;
		FGTS = fGTS != null ? fGTS : "N";
		FGTSDECTERCEIRO = fGTSDECTERCEIRO != null ? fGTSDECTERCEIRO : "N";
		BASEAUXILIAR = bASEAUXILIAR != null ? bASEAUXILIAR : "N";
		PIS = pIS != null ? pIS : "N";
		ISS = iSS != null ? iSS : "N";
		INFCOMPLRAIS1 = iNFCOMPLRAIS1 != null ? iNFCOMPLRAIS1 : BigDecimal.ZERO;
		INFCOMPLRAIS2 = iNFCOMPLRAIS2 != null ? iNFCOMPLRAIS2 : BigDecimal.ZERO;
		GRRFMES = gRRFMES != null ? gRRFMES : "N";
		GRRFMESANTERIOR = gRRFMESANTERIOR != null ? gRRFMESANTERIOR : "N";
		GRRFINDENIZACAO = gRRFINDENIZACAO != null ? gRRFINDENIZACAO : "N";
		BASESEFIP = bASESEFIP != null ? bASESEFIP : BigDecimal.ZERO;
		FGTSSEFIP = fGTSSEFIP != null ? fGTSSEFIP : "N";
		INSSSEFIP = iNSSSEFIP != null ? iNSSSEFIP : "N";
		CODOUTRASMTE = cODOUTRASMTE;
		CONTRIBSIND = cONTRIBSIND != null ? cONTRIBSIND : "N";
		COMPLEMENTAR = cOMPLEMENTAR != null ? cOMPLEMENTAR : "N";
		PLR = pLR != null ? pLR : "N";
		INTEGRACTB = iNTEGRACTB != null ? iNTEGRACTB : "S";
		PROVIFERIAS = pROVIFERIAS != null ? pROVIFERIAS : "S";
		PROVIDECTERSAL = pROVIDECTERSAL != null ? pROVIDECTERSAL : "S";
		CODEVEFLFER = cODEVEFLFER != null ? cODEVEFLFER : "S";
		FGTSRESCISAO = fGTSRESCISAO != null ? fGTSRESCISAO : "N";
		CODCRIRATEIO = cODCRIRATEIO;
		GRUPOMEDIAS = gRUPOMEDIAS;
		PENSAOSALLIQUIDO = pENSAOSALLIQUIDO != null ? pENSAOSALLIQUIDO : "N";
		PENSAOSALBRUTO = pENSAOSALBRUTO != null ? pENSAOSALBRUTO : "N";
		PENSAOSALMINIMO = pENSAOSALMINIMO != null ? pENSAOSALMINIMO : "N";
		PSEUDOCODEVENTO = pSEUDOCODEVENTO;
		ATIVOW = aTIVOW != null ? aTIVOW : "N";
		CODMOEDA = cODMOEDA;
		USACODMOEDA = uSACODMOEDA != null ? uSACODMOEDA : "N";
		INDENIZACAOAPI = iNDENIZACAOAPI != null ? iNDENIZACAOAPI : "N";
		INTERMITENTE = iNTERMITENTE != null ? iNTERMITENTE : "N";
		// SEQCALCULO falls back to zero, so an object built here prints "0" in the hashed text
		// where a setter-built one would print "null".
		SEQCALCULO = sEQCALCULO != null ? sEQCALCULO : BigDecimal.ZERO;
		
		// A non-empty CHECKSUM passed in is kept as is; only a null or empty one leads to a
		// computed value, and only when MELDARIA is "S".
		if(cHECKSUM != null && !"".equals(cHECKSUM)) {
			CHECKSUM = cHECKSUM;
		} else if ("S".equals(MELDARIA)) {
			StringBuilder sb = new StringBuilder("");
			// Fields are joined with no separator and a null prints as "null". For example,
			// CODEVENTO 10 and DESCREVENTO "X" start the text as "10X". A BigDecimal prints with
			// its scale, so VLREVENTO 5 and 5.00 give different text and a different hash.
			// CODEVEFLFER is not part of this text.
			sb.append(CODEVENTO + DESCREVENTO + UNIDADE + CODFORM + INDICE + VLREVENTO + IMPHOLLERIT + INCSOBREMEDIAS +
					BASEINFREND + BASEMARGCONSIG + PROTEGIDO + BASERAIS + REGCALCULO + ACUMULADOR + BASELIQUIDO + FERIAS +
					FOLHA + SEMANAL + DECTERC + RESCISAO + ADIANTAMENTO + DTALTER + CODUSU + PROVISAOFIN + PENSAO +
					INCORPORA + RESILICAO + COMPLEMENTORESC + TIPEVENTO + REFLEXIVOS + MELDARIA + TIPOINSS + TIPOIRRF +
					FGTS + FGTSDECTERCEIRO + BASEAUXILIAR + PIS + ISS + INFCOMPLRAIS1 + INFCOMPLRAIS2 + GRRFMES +
					GRRFMESANTERIOR + GRRFINDENIZACAO + BASESEFIP + FGTSSEFIP + INSSSEFIP + CODOUTRASMTE + CONTRIBSIND +
					COMPLEMENTAR + PLR + INTEGRACTB + FGTSRESCISAO + CODCRIRATEIO + GRUPOMEDIAS + PENSAOSALLIQUIDO +
					PENSAOSALBRUTO + PENSAOSALMINIMO + PSEUDOCODEVENTO + ATIVOW + CODMOEDA + USACODMOEDA + INDENIZACAOAPI +
					INTERMITENTE + SEQCALCULO + PROVIFERIAS + PROVIDECTERSAL);
			try {
				// gerarHash declares Exception. Any failure is caught here so that construction
				// still completes.
				CHECKSUM = FolhaUtils.gerarHash(sb.toString());
			} catch (Exception e) {
				// On failure the object is built with no checksum and the error is only printed,
				// so callers see a null CHECKSUM rather than an exception.
				CHECKSUM = null;
				e.printStackTrace();
			}
		} else {
			// Reached when MELDARIA is not "S": the argument is kept as given, so null stays null
			// and an empty string stays empty.
			CHECKSUM = cHECKSUM;
		}
	}
	
	/**
	 * Builds an event from a JSON object and always marks it with MELDARIA "S". Values go through
	 * the setters, which apply no defaults, so a key missing from the JSON leaves the field null,
	 * except DTALTER, which falls back to the current time.
	 */
	public static Evento getEventoMeldariaFromJson(JsonObject evento) throws Exception {
		// The no-argument constructor applies no defaults, so every field starts null here until a
		// setter fills it.
		Evento obj = new Evento();
		obj.setCODEVENTO(JsonUtils.getBigDecimal(evento, "CODEVENTO"));
		obj.setDESCREVENTO(JsonUtils.getString(evento, "DESCREVENTO"));
		obj.setUNIDADE(JsonUtils.getString(evento, "UNIDADE"));
		obj.setCODFORM(JsonUtils.getBigDecimal(evento, "CODFORM"));
		obj.setINDICE(JsonUtils.getBigDecimal(evento, "INDICE"));
		obj.setVLREVENTO(JsonUtils.getBigDecimal(evento, "VLREVENTO"));
		obj.setIMPHOLLERIT(JsonUtils.getString(evento, "IMPHOLLERIT"));
		obj.setINCSOBREMEDIAS(JsonUtils.getString(evento, "INCSOBREMEDIAS"));
		obj.setBASEINFREND(JsonUtils.getString(evento, "BASEINFREND"));
		obj.setBASEMARGCONSIG(JsonUtils.getString(evento, "BASEMARGCONSIG"));
		obj.setPROTEGIDO(JsonUtils.getString(evento, "PROTEGIDO"));
		obj.setBASERAIS(JsonUtils.getString(evento, "BASERAIS"));
		obj.setREGCALCULO(JsonUtils.getString(evento, "REGCALCULO"));
		obj.setACUMULADOR(JsonUtils.getString(evento, "ACUMULADOR"));
		obj.setBASELIQUIDO(JsonUtils.getString(evento, "BASELIQUIDO"));
		obj.setFERIAS(JsonUtils.getString(evento, "FERIAS"));
		obj.setFOLHA(JsonUtils.getString(evento, "FOLHA"));
		obj.setSEMANAL(JsonUtils.getString(evento, "SEMANAL"));
		obj.setDECTERC(JsonUtils.getString(evento, "DECTERC"));
		obj.setRESCISAO(JsonUtils.getString(evento, "RESCISAO"));
		obj.setADIANTAMENTO(JsonUtils.getString(evento, "ADIANTAMENTO"));
		// Because the fallback time goes into the hashed text below, two calls with the same JSON
		// that lacks DTALTER produce different checksums.
		Timestamp dtAlter = JsonUtils.getTimestamp(evento, "DTALTER");
		if(dtAlter == null)
			dtAlter = TimeUtils.getNow();
		obj.setDTALTER(dtAlter);
		obj.setCODUSU(JsonUtils.getBigDecimal(evento, "CODUSU"));
		obj.setPROVISAOFIN(JsonUtils.getBigDecimal(evento, "PROVISAOFIN"));
		obj.setPENSAO(JsonUtils.getString(evento, "PENSAO"));
		obj.setINCORPORA(JsonUtils.getString(evento, "INCORPORA"));
		obj.setRESILICAO(JsonUtils.getString(evento, "RESILICAO"));
		obj.setCOMPLEMENTORESC(JsonUtils.getString(evento, "COMPLEMENTORESC"));
		obj.setTIPEVENTO(JsonUtils.getBigDecimal(evento, "TIPEVENTO"));
		obj.setREFLEXIVOS(JsonUtils.getString(evento, "REFLEXIVOS"));
		// MELDARIA is set before the hash is built so that "S" is part of the hashed text.
		obj.setMELDARIA("S");
		obj.setTIPOINSS(JsonUtils.getBigDecimal(evento, "TIPOINSS"));
		obj.setTIPOIRRF(JsonUtils.getBigDecimal(evento, "TIPOIRRF"));
		obj.setFGTS(JsonUtils.getString(evento, "FGTS"));
		obj.setFGTSDECTERCEIRO(JsonUtils.getString(evento, "FGTSDECTERCEIRO"));
		obj.setBASEAUXILIAR(JsonUtils.getString(evento, "BASEAUXILIAR"));
		obj.setPIS(JsonUtils.getString(evento, "PIS"));
		obj.setISS(JsonUtils.getString(evento, "ISS"));
		obj.setINFCOMPLRAIS1(JsonUtils.getBigDecimal(evento, "INFCOMPLRAIS1"));
		obj.setINFCOMPLRAIS2(JsonUtils.getBigDecimal(evento, "INFCOMPLRAIS2"));
		obj.setGRRFMES(JsonUtils.getString(evento, "GRRFMES"));
		obj.setGRRFMESANTERIOR(JsonUtils.getString(evento, "GRRFMESANTERIOR"));
		obj.setGRRFINDENIZACAO(JsonUtils.getString(evento, "GRRFINDENIZACAO"));
		obj.setBASESEFIP(JsonUtils.getBigDecimal(evento, "BASESEFIP"));
		obj.setFGTSSEFIP(JsonUtils.getString(evento, "FGTSSEFIP"));
		obj.setINSSSEFIP(JsonUtils.getString(evento, "INSSSEFIP"));
		obj.setCODOUTRASMTE(JsonUtils.getBigDecimal(evento, "CODOUTRASMTE"));
		obj.setCONTRIBSIND(JsonUtils.getString(evento, "CONTRIBSIND"));
		obj.setCOMPLEMENTAR(JsonUtils.getString(evento, "COMPLEMENTAR"));
		obj.setPLR(JsonUtils.getString(evento, "PLR"));
		obj.setINTEGRACTB(JsonUtils.getString(evento, "INTEGRACTB"));
		obj.setFGTSRESCISAO(JsonUtils.getString(evento, "FGTSRESCISAO"));
		obj.setCODCRIRATEIO(JsonUtils.getBigDecimal(evento, "CODCRIRATEIO"));
		obj.setGRUPOMEDIAS(JsonUtils.getString(evento, "GRUPOMEDIAS"));
		obj.setPENSAOSALLIQUIDO(JsonUtils.getString(evento, "PENSAOSALLIQUIDO"));
		obj.setPENSAOSALBRUTO(JsonUtils.getString(evento, "PENSAOSALBRUTO"));
		obj.setPENSAOSALMINIMO(JsonUtils.getString(evento, "PENSAOSALMINIMO"));
		obj.setPSEUDOCODEVENTO(JsonUtils.getBigDecimal(evento, "PSEUDOCODEVENTO"));
		obj.setATIVOW(JsonUtils.getString(evento, "ATIVOW"));
		obj.setCODMOEDA(JsonUtils.getBigDecimal(evento, "CODMOEDA"));
		obj.setUSACODMOEDA(JsonUtils.getString(evento, "USACODMOEDA"));
		obj.setINDENIZACAOAPI(JsonUtils.getString(evento, "INDENIZACAOAPI"));
		obj.setINTERMITENTE(JsonUtils.getString(evento, "INTERMITENTE"));
		obj.setSEQCALCULO(JsonUtils.getBigDecimal(evento, "SEQCALCULO"));
		obj.setPROVIFERIAS(JsonUtils.getString(evento, "PROVIFERIAS"));
		obj.setPROVIDECTERSAL(JsonUtils.getString(evento, "PROVIDECTERSAL"));
		// A non-empty CHECKSUM from the JSON is accepted as is and is not compared with a hash of
		// the fields.
		String cHECKSUM = JsonUtils.getString(evento, "CHECKSUM");	
		if(cHECKSUM != null && !"".equals(cHECKSUM)) {
			obj.setCHECKSUM(cHECKSUM);
		} else {
			// No MELDARIA test is needed here because it was forced to "S" above. The field order
			// matches the constructor's, but a missing key prints as "null" where the constructor
			// would print its default, so equal input sent through the two paths can hash
			// differently.
			StringBuilder sb = new StringBuilder("");
			sb.append(obj.getCODEVENTO() + obj.getDESCREVENTO() + obj.getUNIDADE() + obj.getCODFORM() + obj.getINDICE() + obj.getVLREVENTO() +
					obj.getIMPHOLLERIT() + obj.getINCSOBREMEDIAS() + obj.getBASEINFREND() + obj.getBASEMARGCONSIG() + obj.getPROTEGIDO() +
					obj.getBASERAIS() + obj.getREGCALCULO() + obj.getACUMULADOR() + obj.getBASELIQUIDO() + obj.getFERIAS() + obj.getFOLHA() +
					obj.getSEMANAL() + obj.getDECTERC() + obj.getRESCISAO() + obj.getADIANTAMENTO() + obj.getDTALTER() + obj.getCODUSU() +
					obj.getPROVISAOFIN() + obj.getPENSAO() + obj.getINCORPORA() + obj.getRESILICAO() + obj.getCOMPLEMENTORESC() +
					obj.getTIPEVENTO() + obj.getREFLEXIVOS() + obj.getMELDARIA() + obj.getTIPOINSS() + obj.getTIPOIRRF() + obj.getFGTS() +
					obj.getFGTSDECTERCEIRO() + obj.getBASEAUXILIAR() + obj.getPIS() + obj.getISS() + obj.getINFCOMPLRAIS1() + obj.getINFCOMPLRAIS2() +
					obj.getGRRFMES() + obj.getGRRFMESANTERIOR() + obj.getGRRFINDENIZACAO() + obj.getBASESEFIP() + obj.getFGTSSEFIP() + obj.getINSSSEFIP() +
					obj.getCODOUTRASMTE() + obj.getCONTRIBSIND() + obj.getCOMPLEMENTAR() + obj.getPLR() + obj.getINTEGRACTB() + obj.getFGTSRESCISAO() +
					obj.getCODCRIRATEIO() + obj.getGRUPOMEDIAS() + obj.getPENSAOSALLIQUIDO() + obj.getPENSAOSALBRUTO() + obj.getPENSAOSALMINIMO() +
					obj.getPSEUDOCODEVENTO() + obj.getATIVOW() + obj.getCODMOEDA() + obj.getUSACODMOEDA() + obj.getINDENIZACAOAPI()  + obj.getINTERMITENTE() +
					obj.getSEQCALCULO() + obj.getPROVIFERIAS() + obj.getPROVIDECTERSAL());
			try {
				// The hash is stored through the setter, the same way as the other fields.
				obj.setCHECKSUM(FolhaUtils.gerarHash(sb.toString()));
			} catch (Exception e) {
				// A hashing failure leaves the event without a checksum and is only printed, and
				// the method still returns the object.
				obj.setCHECKSUM(null);
				e.printStackTrace();
			}
		}
		return obj;
	}
	
	/**
	 * Returns a new hash without storing it in CHECKSUM. Returns null when MELDARIA is not "S" or
	 * when hashing fails.
	 */
	public String gerarCheckSum() throws Exception {
		// Starting from null is what makes the method return null when the MELDARIA test below
		// fails.
		String checkSum = null;
		// Comparing from the literal side keeps a null MELDARIA from throwing; null simply skips
		// hashing.
		if ("S".equals(MELDARIA)) {
			StringBuilder sb = new StringBuilder("");
			// This list leaves out INDICE, VLREVENTO, IMPHOLLERIT, INCSOBREMEDIAS, BASEINFREND,
			// BASELIQUIDO, TIPOINSS, TIPOIRRF and BASESEFIP, so changes to those fields do not
			// change this value. It also differs from the text hashed in the constructor and in
			// getEventoMeldariaFromJson.
			sb.append(CODEVENTO + DESCREVENTO + UNIDADE + CODFORM + BASEMARGCONSIG + 
					PROTEGIDO + BASERAIS + REGCALCULO + ACUMULADOR + FERIAS +
					 FOLHA + SEMANAL + DECTERC + RESCISAO + ADIANTAMENTO + DTALTER + 
					 CODUSU + PROVISAOFIN + PENSAO + INCORPORA + RESILICAO + 
					 COMPLEMENTORESC + TIPEVENTO + REFLEXIVOS + MELDARIA + FGTS + 
					 FGTSDECTERCEIRO + BASEAUXILIAR + PIS + ISS + INFCOMPLRAIS1 + 
					 INFCOMPLRAIS2 + GRRFMES + GRRFMESANTERIOR + GRRFINDENIZACAO + 
					 FGTSSEFIP + INSSSEFIP + CODOUTRASMTE + CONTRIBSIND + COMPLEMENTAR + 
					 PLR + INTEGRACTB + FGTSRESCISAO + CODCRIRATEIO + GRUPOMEDIAS + 
					 PENSAOSALLIQUIDO + PENSAOSALBRUTO + PENSAOSALMINIMO + PSEUDOCODEVENTO + 
					 ATIVOW + CODMOEDA + USACODMOEDA + INDENIZACAOAPI + INTERMITENTE +
					 SEQCALCULO + PROVIFERIAS + PROVIDECTERSAL);
			try {
				// The result is only returned, so CHECKSUM and the database row keep their old
				// value unless the caller stores it with setCHECKSUM.
				checkSum = FolhaUtils.gerarHash(sb.toString());
			} catch (Exception e) {
				checkSum = null;
				e.printStackTrace();
			}		
		}		
		return checkSum;
	}
	
	/**
	 * Updates the existing row whose CODEVENTO equals this object's key with the values currently
	 * held in the fields. CODEVENTO itself appears only in the WHERE clause.
	 */
	public void salvarEvento(JdbcWrapper jdbc) throws Exception {
		// Columns missing from the SET list (INDICE, VLREVENTO, IMPHOLLERIT, INCSOBREMEDIAS,
		// BASEINFREND, BASELIQUIDO, TIPOINSS, TIPOIRRF, BASESEFIP, INTEGRACTB, PROVIFERIAS and
		// PROVIDECTERSAL) keep their stored values even when the fields differ.
		String query = "UPDATE TFPEVE SET DESCREVENTO = :DESCREVENTO, UNIDADE = :UNIDADE, CODFORM = :CODFORM, " +
				"BASEMARGCONSIG = :BASEMARGCONSIG, PROTEGIDO = :PROTEGIDO, BASERAIS = :BASERAIS, REGCALCULO = :REGCALCULO, " +
				"ACUMULADOR = :ACUMULADOR, FERIAS = :FERIAS, FOLHA = :FOLHA, SEMANAL = :SEMANAL, " +
				"DECTERC = :DECTERC, RESCISAO = :RESCISAO, ADIANTAMENTO = :ADIANTAMENTO, DTALTER = :DTALTER, " +
				"CODUSU = :CODUSU, PROVISAOFIN = :PROVISAOFIN, PENSAO = :PENSAO, INCORPORA = :INCORPORA, " +
				"RESILICAO = :RESILICAO, COMPLEMENTORESC = :COMPLEMENTORESC, TIPEVENTO = :TIPEVENTO, REFLEXIVOS = :REFLEXIVOS, " +
				"MELDARIA = :MELDARIA, FGTS = :FGTS, FGTSDECTERCEIRO = :FGTSDECTERCEIRO, BASEAUXILIAR = :BASEAUXILIAR, " +
				"PIS = :PIS, ISS = :ISS, INFCOMPLRAIS1 = :INFCOMPLRAIS1, INFCOMPLRAIS2 = :INFCOMPLRAIS2, " +
				"GRRFMES = :GRRFMES, GRRFMESANTERIOR = :GRRFMESANTERIOR, GRRFINDENIZACAO = :GRRFINDENIZACAO, " +
				"FGTSSEFIP = :FGTSSEFIP, INSSSEFIP = :INSSSEFIP, CODOUTRASMTE = :CODOUTRASMTE, CONTRIBSIND = :CONTRIBSIND, " +
				"COMPLEMENTAR = :COMPLEMENTAR, PLR = :PLR, FGTSRESCISAO = :FGTSRESCISAO, " +
				"CODCRIRATEIO = :CODCRIRATEIO, GRUPOMEDIAS = :GRUPOMEDIAS, PENSAOSALLIQUIDO = :PENSAOSALLIQUIDO, PENSAOSALBRUTO = :PENSAOSALBRUTO, " +
				"PENSAOSALMINIMO = :PENSAOSALMINIMO, PSEUDOCODEVENTO = :PSEUDOCODEVENTO, ATIVOW = :ATIVOW, " +
				"CODMOEDA = :CODMOEDA, USACODMOEDA = :USACODMOEDA, INDENIZACAOAPI = :INDENIZACAOAPI, " +
				"CHECKSUM = :CHECKSUM, INTERMITENTE = :INTERMITENTE, SEQCALCULO=:SEQCALCULO WHERE CODEVENTO = :CODEVENTO";
		
		// Starting at null lets the finally block tell whether NativeSql was created before a
		// failure.
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("DESCREVENTO", DESCREVENTO);
			sql.setNamedParameter("UNIDADE", UNIDADE);
			sql.setNamedParameter("CODFORM", CODFORM);
			sql.setNamedParameter("BASEMARGCONSIG", BASEMARGCONSIG);
			sql.setNamedParameter("PROTEGIDO", PROTEGIDO);
			sql.setNamedParameter("BASERAIS", BASERAIS);
			sql.setNamedParameter("REGCALCULO", REGCALCULO);
			sql.setNamedParameter("ACUMULADOR", ACUMULADOR);
			sql.setNamedParameter("FERIAS", FERIAS);
			sql.setNamedParameter("FOLHA", FOLHA);
			sql.setNamedParameter("SEMANAL", SEMANAL);
			sql.setNamedParameter("DECTERC", DECTERC);
			sql.setNamedParameter("RESCISAO", RESCISAO);
			sql.setNamedParameter("ADIANTAMENTO", ADIANTAMENTO);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("PROVISAOFIN", PROVISAOFIN);
			sql.setNamedParameter("PENSAO", PENSAO);
			sql.setNamedParameter("INCORPORA", INCORPORA);
			sql.setNamedParameter("RESILICAO", RESILICAO);
			sql.setNamedParameter("COMPLEMENTORESC", COMPLEMENTORESC);
			sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
			sql.setNamedParameter("REFLEXIVOS", REFLEXIVOS);
			sql.setNamedParameter("MELDARIA", MELDARIA);
			sql.setNamedParameter("FGTS", FGTS);
			sql.setNamedParameter("FGTSDECTERCEIRO", FGTSDECTERCEIRO);
			sql.setNamedParameter("BASEAUXILIAR", BASEAUXILIAR);
			sql.setNamedParameter("PIS", PIS);
			sql.setNamedParameter("ISS", ISS);
			sql.setNamedParameter("INFCOMPLRAIS1", INFCOMPLRAIS1);
			sql.setNamedParameter("INFCOMPLRAIS2", INFCOMPLRAIS2);
			sql.setNamedParameter("GRRFMES", GRRFMES);
			sql.setNamedParameter("GRRFMESANTERIOR", GRRFMESANTERIOR);
			sql.setNamedParameter("GRRFINDENIZACAO", GRRFINDENIZACAO);
			sql.setNamedParameter("FGTSSEFIP", FGTSSEFIP);
			sql.setNamedParameter("INSSSEFIP", INSSSEFIP);
			sql.setNamedParameter("CODOUTRASMTE", CODOUTRASMTE);
			sql.setNamedParameter("CONTRIBSIND", CONTRIBSIND);
			sql.setNamedParameter("COMPLEMENTAR", COMPLEMENTAR);
			sql.setNamedParameter("PLR", PLR);
			sql.setNamedParameter("FGTSRESCISAO", FGTSRESCISAO);
			sql.setNamedParameter("CODCRIRATEIO", CODCRIRATEIO);
			sql.setNamedParameter("GRUPOMEDIAS", GRUPOMEDIAS);
			sql.setNamedParameter("PENSAOSALLIQUIDO", PENSAOSALLIQUIDO);
			sql.setNamedParameter("PENSAOSALBRUTO", PENSAOSALBRUTO);
			sql.setNamedParameter("PENSAOSALMINIMO", PENSAOSALMINIMO);
			sql.setNamedParameter("PSEUDOCODEVENTO", PSEUDOCODEVENTO);
			sql.setNamedParameter("ATIVOW", ATIVOW);
			sql.setNamedParameter("CODMOEDA", CODMOEDA);
			sql.setNamedParameter("USACODMOEDA", USACODMOEDA);
			sql.setNamedParameter("INDENIZACAOAPI", INDENIZACAOAPI);
			// CHECKSUM is written exactly as held, with no recomputation here. A caller who
			// changed fields must store a new value first, or the old hash is saved next to the
			// new data.
			sql.setNamedParameter("CHECKSUM", CHECKSUM);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			sql.setNamedParameter("INTERMITENTE", INTERMITENTE);
			sql.setNamedParameter("SEQCALCULO", SEQCALCULO);
			// The number of changed rows is not checked, and an UPDATE that matches no row inserts
			// nothing, so an unknown CODEVENTO passes without an error.
			sql.executeUpdate();
		} catch (Exception e) {
			// The exception is printed and then rethrown unchanged, so the caller still decides
			// how a failed write is handled.
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				// Runs on success and on failure, so the statement's resources are released even
				// when executeUpdate throws.
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	/**
	 * Updates a narrower set of columns on the row matched by CODEVENTO, using the same pattern as
	 * salvarEvento.
	 */
	public void atualizarEventoMeldaria(JdbcWrapper jdbc) throws Exception {
		// CHECKSUM and MELDARIA are not in the SET list, so this update changes hashed columns
		// such as DESCREVENTO or DTALTER while the stored checksum stays as it was. BASELIQUIDO is
		// written here even though salvarEvento does not write it.
		String query = "UPDATE TFPEVE SET DESCREVENTO = :DESCREVENTO, UNIDADE = :UNIDADE, CODFORM = :CODFORM, " +
			"BASELIQUIDO = :BASELIQUIDO, ACUMULADOR = :ACUMULADOR, DTALTER = :DTALTER, " +
			"CODUSU = :CODUSU, TIPEVENTO = :TIPEVENTO, SEQCALCULO=:SEQCALCULO, " +
			"FOLHA = :FOLHA, FERIAS = :FERIAS, RESCISAO = :RESCISAO, " +
			"DECTERC =:DECTERC, COMPLEMENTORESC = :COMPLEMENTORESC, PLR = :PLR, " +
			"SEMANAL = :SEMANAL, ADIANTAMENTO = :ADIANTAMENTO, RESILICAO = :RESILICAO, " +
			"PENSAO = :PENSAO, COMPLEMENTAR = :COMPLEMENTAR, INTERMITENTE = :INTERMITENTE " +
			"WHERE CODEVENTO = :CODEVENTO";
		NativeSql sql = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("DESCREVENTO", DESCREVENTO);
			sql.setNamedParameter("UNIDADE", UNIDADE);
			sql.setNamedParameter("CODFORM", CODFORM);
			sql.setNamedParameter("BASELIQUIDO", BASELIQUIDO);
			sql.setNamedParameter("ACUMULADOR", ACUMULADOR);
			sql.setNamedParameter("DTALTER", DTALTER);
			sql.setNamedParameter("CODUSU", CODUSU);
			sql.setNamedParameter("TIPEVENTO", TIPEVENTO);
			sql.setNamedParameter("SEQCALCULO", SEQCALCULO);
			sql.setNamedParameter("FOLHA", FOLHA);
			sql.setNamedParameter("FERIAS", FERIAS);
			sql.setNamedParameter("RESCISAO", RESCISAO);
			sql.setNamedParameter("DECTERC", DECTERC);
			sql.setNamedParameter("COMPLEMENTORESC", COMPLEMENTORESC);
			sql.setNamedParameter("PLR", PLR);
			sql.setNamedParameter("SEMANAL", SEMANAL);
			sql.setNamedParameter("ADIANTAMENTO", ADIANTAMENTO);
			sql.setNamedParameter("RESILICAO", RESILICAO);
			sql.setNamedParameter("PENSAO", PENSAO);
			sql.setNamedParameter("COMPLEMENTAR", COMPLEMENTAR);
			sql.setNamedParameter("INTERMITENTE", INTERMITENTE);
			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			// As in salvarEvento, the affected row count is not checked, so a CODEVENTO with no
			// row changes nothing without an error.
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Resources are released whether or not the update succeeded.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
	
	public BigDecimal getCODEVENTO() {
		return CODEVENTO;
	}
	/**
	 * Changing the key changes which row both UPDATE methods target, and it does not alter
	 * CHECKSUM.
	 */
	public void setCODEVENTO(BigDecimal cODEVENTO) {
		CODEVENTO = cODEVENTO;
	}
	public String getDESCREVENTO() {
		return DESCREVENTO;
	}
	public void setDESCREVENTO(String dESCREVENTO) {
		DESCREVENTO = dESCREVENTO;
	}
	public String getUNIDADE() {
		return UNIDADE;
	}
	/**
	 * No default is applied here, unlike the constructor's "D", so a null set here prints as
	 * "null" in any later hash.
	 */
	public void setUNIDADE(String uNIDADE) {
		UNIDADE = uNIDADE;
	}
	public BigDecimal getCODFORM() {
		return CODFORM;
	}
	public void setCODFORM(BigDecimal cODFORM) {
		CODFORM = cODFORM;
	}
	public BigDecimal getINDICE() {
		return INDICE;
	}
	public void setINDICE(BigDecimal iNDICE) {
		INDICE = iNDICE;
	}
	public BigDecimal getVLREVENTO() {
		return VLREVENTO;
	}
	public void setVLREVENTO(BigDecimal vLREVENTO) {
		VLREVENTO = vLREVENTO;
	}
	public String getIMPHOLLERIT() {
		return IMPHOLLERIT;
	}
	public void setIMPHOLLERIT(String iMPHOLLERIT) {
		IMPHOLLERIT = iMPHOLLERIT;
	}
	public String getINCSOBREMEDIAS() {
		return INCSOBREMEDIAS;
	}
	public void setINCSOBREMEDIAS(String iNCSOBREMEDIAS) {
		INCSOBREMEDIAS = iNCSOBREMEDIAS;
	}
	public String getBASEINFREND() {
		return BASEINFREND;
	}
	public void setBASEINFREND(String bASEINFREND) {
		BASEINFREND = bASEINFREND;
	}
	public String getBASEMARGCONSIG() {
		return BASEMARGCONSIG;
	}
	public void setBASEMARGCONSIG(String bASEMARGCONSIG) {
		BASEMARGCONSIG = bASEMARGCONSIG;
	}
	public String getPROTEGIDO() {
		return PROTEGIDO;
	}
	public void setPROTEGIDO(String pROTEGIDO) {
		PROTEGIDO = pROTEGIDO;
	}
	public String getBASERAIS() {
		return BASERAIS;
	}
	public void setBASERAIS(String bASERAIS) {
		BASERAIS = bASERAIS;
	}
	public String getREGCALCULO() {
		return REGCALCULO;
	}
	public void setREGCALCULO(String rEGCALCULO) {
		REGCALCULO = rEGCALCULO;
	}
	public String getACUMULADOR() {
		return ACUMULADOR;
	}
	public void setACUMULADOR(String aCUMULADOR) {
		ACUMULADOR = aCUMULADOR;
	}
	public String getBASELIQUIDO() {
		return BASELIQUIDO;
	}
	public void setBASELIQUIDO(String bASELIQUIDO) {
		// BASELIQUIDO reaches the database only through atualizarEventoMeldaria, and gerarCheckSum
		// ignores it.
		BASELIQUIDO = bASELIQUIDO;
	}
	public String getFERIAS() {
		return FERIAS;
	}
	public void setFERIAS(String fERIAS) {
		FERIAS = fERIAS;
	}
	
	public String getINTERMITENTE() {
		return INTERMITENTE;
	}
	
	/**
	 * The parameter has the same name as the field, so the this. prefix is what makes the
	 * assignment reach the field.
	 */
	public void setINTERMITENTE(String INTERMITENTE) {
		this.INTERMITENTE = INTERMITENTE;
	}
	
	public String getFOLHA() {
		return FOLHA;
	}
	public void setFOLHA(String fOLHA) {
		FOLHA = fOLHA;
	}
	public String getSEMANAL() {
		return SEMANAL;
	}
	public void setSEMANAL(String sEMANAL) {
		SEMANAL = sEMANAL;
	}
	public String getDECTERC() {
		return DECTERC;
	}
	public void setDECTERC(String dECTERC) {
		DECTERC = dECTERC;
	}
	public String getRESCISAO() {
		return RESCISAO;
	}
	public void setRESCISAO(String rESCISAO) {
		RESCISAO = rESCISAO;
	}
	public String getADIANTAMENTO() {
		return ADIANTAMENTO;
	}
	public void setADIANTAMENTO(String aDIANTAMENTO) {
		ADIANTAMENTO = aDIANTAMENTO;
	}
	public Timestamp getDTALTER() {
		return DTALTER;
	}
	/**
	 * DTALTER is part of every hashed text and of both UPDATE statements, so setting it changes
	 * the next gerarCheckSum result.
	 */
	public void setDTALTER(Timestamp dTALTER) {
		DTALTER = dTALTER;
	}
	public BigDecimal getCODUSU() {
		return CODUSU;
	}
	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}
	public BigDecimal getPROVISAOFIN() {
		return PROVISAOFIN;
	}
	public void setPROVISAOFIN(BigDecimal pROVISAOFIN) {
		PROVISAOFIN = pROVISAOFIN;
	}
	public String getPENSAO() {
		return PENSAO;
	}
	public void setPENSAO(String pENSAO) {
		PENSAO = pENSAO;
	}
	public String getINCORPORA() {
		return INCORPORA;
	}
	public void setINCORPORA(String iNCORPORA) {
		INCORPORA = iNCORPORA;
	}
	public String getRESILICAO() {
		return RESILICAO;
	}
	public void setRESILICAO(String rESILICAO) {
		RESILICAO = rESILICAO;
	}
	public String getCOMPLEMENTORESC() {
		return COMPLEMENTORESC;
	}
	public void setCOMPLEMENTORESC(String cOMPLEMENTORESC) {
		COMPLEMENTORESC = cOMPLEMENTORESC;
	}
	public BigDecimal getTIPEVENTO() {
		return TIPEVENTO;
	}
	public void setTIPEVENTO(BigDecimal tIPEVENTO) {
		// A null set here stays null, while the constructor would have used -1.
		TIPEVENTO = tIPEVENTO;
	}
	public String getREFLEXIVOS() {
		return REFLEXIVOS;
	}
	public void setREFLEXIVOS(String rEFLEXIVOS) {
		REFLEXIVOS = rEFLEXIVOS;
	}
	public String getMELDARIA() {
		return MELDARIA;
	}
	/**
	 * Changing MELDARIA decides whether gerarCheckSum produces a value at all.
	 */
	public void setMELDARIA(String meldaRia) {
		MELDARIA = meldaRia;
	}
	public BigDecimal getTIPOINSS() {
		return TIPOINSS;
	}
	public void setTIPOINSS(BigDecimal tIPOINSS) {
		TIPOINSS = tIPOINSS;
	}
	public BigDecimal getTIPOIRRF() {
		return TIPOIRRF;
	}
	public void setTIPOIRRF(BigDecimal tIPOIRRF) {
		TIPOIRRF = tIPOIRRF;
	}
	public String getFGTS() {
		return FGTS;
	}
	public void setFGTS(String fGTS) {
		FGTS = fGTS;
	}
	public String getFGTSDECTERCEIRO() {
		return FGTSDECTERCEIRO;
	}
	public void setFGTSDECTERCEIRO(String fGTSDECTERCEIRO) {
		FGTSDECTERCEIRO = fGTSDECTERCEIRO;
	}
	public String getBASEAUXILIAR() {
		return BASEAUXILIAR;
	}
	public void setBASEAUXILIAR(String bASEAUXILIAR) {
		BASEAUXILIAR = bASEAUXILIAR;
	}
	public String getPIS() {
		return PIS;
	}
	public void setPIS(String pIS) {
		PIS = pIS;
	}
	public String getISS() {
		return ISS;
	}
	public void setISS(String iSS) {
		ISS = iSS;
	}
	public BigDecimal getINFCOMPLRAIS1() {
		return INFCOMPLRAIS1;
	}
	public void setINFCOMPLRAIS1(BigDecimal iNFCOMPLRAIS1) {
		INFCOMPLRAIS1 = iNFCOMPLRAIS1;
	}
	public BigDecimal getINFCOMPLRAIS2() {
		return INFCOMPLRAIS2;
	}
	public void setINFCOMPLRAIS2(BigDecimal iNFCOMPLRAIS2) {
		INFCOMPLRAIS2 = iNFCOMPLRAIS2;
	}
	public String getGRRFMES() {
		return GRRFMES;
	}
	public void setGRRFMES(String gRRFMES) {
		GRRFMES = gRRFMES;
	}
	public String getGRRFMESANTERIOR() {
		return GRRFMESANTERIOR;
	}
	public void setGRRFMESANTERIOR(String gRRFMESANTERIOR) {
		GRRFMESANTERIOR = gRRFMESANTERIOR;
	}
	public String getGRRFINDENIZACAO() {
		return GRRFINDENIZACAO;
	}
	public void setGRRFINDENIZACAO(String gRRFINDENIZACAO) {
		GRRFINDENIZACAO = gRRFINDENIZACAO;
	}
	public BigDecimal getBASESEFIP() {
		return BASESEFIP;
	}
	public void setBASESEFIP(BigDecimal bASESEFIP) {
		BASESEFIP = bASESEFIP;
	}
	public String getFGTSSEFIP() {
		return FGTSSEFIP;
	}
	public void setFGTSSEFIP(String fGTSSEFIP) {
		FGTSSEFIP = fGTSSEFIP;
	}
	public String getINSSSEFIP() {
		return INSSSEFIP;
	}
	public void setINSSSEFIP(String iNSSSEFIP) {
		INSSSEFIP = iNSSSEFIP;
	}
	public BigDecimal getCODOUTRASMTE() {
		return CODOUTRASMTE;
	}
	public void setCODOUTRASMTE(BigDecimal cODOUTRASMTE) {
		CODOUTRASMTE = cODOUTRASMTE;
	}
	public String getCONTRIBSIND() {
		return CONTRIBSIND;
	}
	public void setCONTRIBSIND(String cONTRIBSIND) {
		CONTRIBSIND = cONTRIBSIND;
	}
	public String getCOMPLEMENTAR() {
		return COMPLEMENTAR;
	}
	public void setCOMPLEMENTAR(String cOMPLEMENTAR) {
		COMPLEMENTAR = cOMPLEMENTAR;
	}
	public String getPLR() {
		return PLR;
	}
	public void setPLR(String pLR) {
		PLR = pLR;
	}
	public String getINTEGRACTB() {
		return INTEGRACTB;
	}
	public void setINTEGRACTB(String iNTEGRACTB) {
		INTEGRACTB = iNTEGRACTB;
	}
	public String getFGTSRESCISAO() {
		return FGTSRESCISAO;
	}
	public void setFGTSRESCISAO(String fGTSRESCISAO) {
		FGTSRESCISAO = fGTSRESCISAO;
	}
	public BigDecimal getCODCRIRATEIO() {
		return CODCRIRATEIO;
	}
	public void setCODCRIRATEIO(BigDecimal cODCRIRATEIO) {
		CODCRIRATEIO = cODCRIRATEIO;
	}
	public String getGRUPOMEDIAS() {
		return GRUPOMEDIAS;
	}
	public void setGRUPOMEDIAS(String gRUPOMEDIAS) {
		GRUPOMEDIAS = gRUPOMEDIAS;
	}
	public String getPENSAOSALLIQUIDO() {
		return PENSAOSALLIQUIDO;
	}
	public void setPENSAOSALLIQUIDO(String pENSAOSALLIQUIDO) {
		PENSAOSALLIQUIDO = pENSAOSALLIQUIDO;
	}
	public String getPENSAOSALBRUTO() {
		return PENSAOSALBRUTO;
	}
	public void setPENSAOSALBRUTO(String pENSAOSALBRUTO) {
		PENSAOSALBRUTO = pENSAOSALBRUTO;
	}
	public String getPENSAOSALMINIMO() {
		return PENSAOSALMINIMO;
	}
	public void setPENSAOSALMINIMO(String pENSAOSALMINIMO) {
		PENSAOSALMINIMO = pENSAOSALMINIMO;
	}
	public BigDecimal getPSEUDOCODEVENTO() {
		return PSEUDOCODEVENTO;
	}
	public void setPSEUDOCODEVENTO(BigDecimal pSEUDOCODEVENTO) {
		PSEUDOCODEVENTO = pSEUDOCODEVENTO;
	}
	public String getATIVOW() {
		return ATIVOW;
	}
	public void setATIVOW(String aTIVOW) {
		ATIVOW = aTIVOW;
	}
	public BigDecimal getCODMOEDA() {
		return CODMOEDA;
	}
	public void setCODMOEDA(BigDecimal cODMOEDA) {
		CODMOEDA = cODMOEDA;
	}
	public String getUSACODMOEDA() {
		return USACODMOEDA;
	}
	public void setUSACODMOEDA(String uSACODMOEDA) {
		USACODMOEDA = uSACODMOEDA;
	}
	public String getINDENIZACAOAPI() {
		return INDENIZACAOAPI;
	}
	public void setINDENIZACAOAPI(String iNDENIZACAOAPI) {
		INDENIZACAOAPI = iNDENIZACAOAPI;
	}
	/**
	 * Returns the stored value, which may be null, empty or out of date after later setter calls;
	 * gerarCheckSum gives the value for the current fields.
	 */
	public String getCHECKSUM() {
		return CHECKSUM;
	}
	
	public BigDecimal getSEQCALCULO() {
		return SEQCALCULO;
	}
	
	/**
	 * No default is applied here, unlike the constructor's zero.
	 */
	public void setSEQCALCULO(BigDecimal sEQCALCULO) {
		SEQCALCULO = sEQCALCULO;
	}
	
	/**
	 * Stores the value as given, with no check against the fields. salvarEvento writes whatever
	 * this holds.
	 */
	public void setCHECKSUM(String cHECKSUM) {
		CHECKSUM = cHECKSUM;
	}
	
	public String getPROVIFERIAS() {
		return PROVIFERIAS;
	}
	
	/**
	 * PROVIFERIAS is part of every hashed text but is written by neither UPDATE statement.
	 */
	public void setPROVIFERIAS(String pROVIFERIAS) {
		PROVIFERIAS = pROVIFERIAS;
	}
	
	public String getPROVIDECTERSAL() {
		return PROVIDECTERSAL;
	}
	
	/**
	 * PROVIDECTERSAL is the last piece of every hashed text and, like PROVIFERIAS, is written by
	 * neither UPDATE statement.
	 */
	public void setPROVIDECTERSAL(String pROVIDECTERSAL) {
		PROVIDECTERSAL = pROVIDECTERSAL;
	}
	
}

/*
 * Models one vacation request. It keeps the company, employee, request number and
 * acquisition-period dates, and turns them into deadlines and a serialized form. Both constructors
 * fill in the same defaults: pending status, creation time, empty note, zero sequence, zero
 * absences and an allowance of 10 sold days. The absence count set through setQtdFaltasPeriodo
 * drives getDescontoPorFalta, and toJson and gerarMap use that to derive the sold-day ceiling they
 * publish. Both serializers emit the same fourteen keys, as a Gson object or as a map of strings.
 * For either one to format its dates, dtIniAqui, dhSolicit and prevInicio must be set.
 */
package br.com.meldaria.pes.model.folha;

import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class SolicitacaoFerias {

	private BigDecimal 	codEmp;
	private BigDecimal 	codFunc;
	private BigDecimal 	nuSolicit;
	private Timestamp		dhSolicit;
	private String			status;
	/**
	 * Planned first day of the vacation; both serializers format it as a date only, so any time of
	 * day is dropped.
	 */
	private Timestamp		prevInicio;			
	private BigDecimal	diasSolicitados;
	private String			adiantaDecTerc;		// String 'S/N'
	private BigDecimal 	diasAbonoPec;
	private String			observacao;
    private Timestamp   dtIniAqui;
    private Timestamp   dtFinAqui;
    private BigDecimal   seqFer;
    /**
     * Absences in the acquisition period; nothing but the setter changes it after construction,
     * and it is the only input to getDescontoPorFalta.
     */
    private int qtdFaltasPeriodo;
    /**
     * Both constructors fix this at 10 and the getter returns it unchanged, while toJson and
     * gerarMap compute their own figure from the absence count.
     */
    private int maxDiasAbonoPec;
    private BigDecimal id;
    /**
     * Only the second constructor receives this flag; objects built otherwise leave it false until
     * the setter runs.
     */
    private boolean adiantouFerias;
    
	public SolicitacaoFerias () {}
	
	/**
	 * A null diasAbonoPec becomes zero, so getDiasAbonoPec().toString() in gerarMap can rely on a
	 * non-null value unless the setter later stores null.
	 */
	public SolicitacaoFerias (BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuSolicit, Timestamp prevInicio, BigDecimal diasSolicitados, String adiantaDecTerc, BigDecimal diasAbonoPec, Timestamp dtIniAqui, Timestamp dtFinaqui) {
		this.codEmp 		=	codEmp;
		this.codFunc 		=	codFunc;
		this.nuSolicit 		=	nuSolicit;
		this.prevInicio 	=	prevInicio;
		this.diasSolicitados 	=	diasSolicitados;
		this.adiantaDecTerc 	=	adiantaDecTerc;
		this.diasAbonoPec 		= 	diasAbonoPec == null ? BigDecimal.ZERO : diasAbonoPec;
		this.dtIniAqui 			= dtIniAqui;
		this.dtFinAqui 			= dtFinaqui;
		this.status = "P";		//	Pendente - default inicial
		this.dhSolicit 	= TimeUtils.getNow();
		this.observacao = "";		
		this.seqFer = BigDecimal.ZERO;		
		this.qtdFaltasPeriodo = 0;
		this.maxDiasAbonoPec = 10;		
	}	
	
	/**
	 * Unlike the other constructor, this one takes no end date, so dtFinAqui stays null and
	 * getLimiteFeriasEmDobro returns null for these objects.
	 */
	public SolicitacaoFerias (BigDecimal codEmp, BigDecimal codFunc, BigDecimal nuSolicit, Timestamp prevInicio, BigDecimal diasSolicitados, String adiantaDecTerc, BigDecimal diasAbonoPec, Timestamp dtIniAqui, boolean adiantouFerias) {
	    this.codEmp     =   codEmp;
	    this.codFunc    =   codFunc;
	    this.nuSolicit      =   nuSolicit;
	    this.prevInicio     =   prevInicio;
	    this.diasSolicitados    =   diasSolicitados;
	    this.adiantaDecTerc     =   adiantaDecTerc;
	    this.diasAbonoPec       =   diasAbonoPec == null ? BigDecimal.ZERO : diasAbonoPec;
	    this.dtIniAqui          = dtIniAqui;
	    this.status = "P";      //  Pendente - default inicial
	    this.dhSolicit  = TimeUtils.getNow();
	    this.observacao = "";
	    this.seqFer = BigDecimal.ZERO;      
	    this.qtdFaltasPeriodo = 0;
	    this.maxDiasAbonoPec = 10;
        this.adiantouFerias     =   adiantouFerias;
	}
	
    /**
     * Uses strict greater-than thresholds: 0 to 5 absences give 0, 6 to 14 give 6, 15 to 23 give
     * 12, 24 to 32 give 18, and 33 or more give 30. For example, exactly 32 absences fall through
     * to the 18 branch.
     */
    public int getDescontoPorFalta() { // valor de desconto na QTD DIAS FERIAS
        if (this.qtdFaltasPeriodo > 32) return 30;
        if (this.qtdFaltasPeriodo > 23) return 18;
        if (this.qtdFaltasPeriodo > 14) return 12;
        // The literal 06 is octal in Java but still equals 6.
        if (this.qtdFaltasPeriodo > 5) return 06;

        return 0;
    }
    
    public Timestamp getDtFinAqui() {
        return dtFinAqui;
    }
    
    // Se o inicio das ferias for depois desta data, nao pode mais tirar em dobro
    public Timestamp getLimiteFeriasEmDobro() {
        // With no end date there is no deadline, and callers receive null.
        if (getDtFinAqui() != null) {
            GregorianCalendar cal = new GregorianCalendar();
            cal.setTime(getDtFinAqui());
            cal.add(Calendar.YEAR, 1); // aumenta um ano, para pegar ate o dia do proximo aniversario
            
            Timestamp dtLimite = new Timestamp(cal.getTimeInMillis());
            return dtLimite;
        }
        
        return null;
    }
    
    // Caso tenha saldo, deve-se marcar as ferias antes deste limite
    public Timestamp getLimiteInicioFerias(boolean diaUtil, int saldoFerias, BigDecimal codCid) throws Exception{
    	// The deadline counts from the start of the acquisition period, so dtIniAqui must be
    	// non-null or getTime throws.
    	GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(this.dtIniAqui.getTime());

		cal.add(Calendar.YEAR, 2);
        // The remaining balance is taken off the date two years after the period start. With a
        // balance of 30 days, the result is the day the period began two years later, less 30
        // days; with a balance of 0 it is that anniversary itself.
        cal.add(Calendar.DAY_OF_MONTH, (saldoFerias * -1));

        // When diaUtil is set, cal is passed to FeriadoUtilFolha.getProximoDiaUtil with the city
        // code and -1, and whatever date it leaves in cal is the one returned.
        if (diaUtil) {
        	 FeriadoUtilFolha.getProximoDiaUtil(cal, codCid, (-1));
        }

		return new Timestamp(cal.getTimeInMillis());
    }
    
    public JsonObject toJson() throws Exception {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    	int faltas = getQtdFaltasPeriodo();
    	// Integer division of the days left after the absence discount. For example, 10 absences
    	// give a discount of 6, so (30 - 6) / 3 = 8; 0 absences give 10; 20 absences give (30 -
    	// 12) / 3 = 6; 33 or more give 0.
    	int maxDiasAbonoPec	= (30 - getDescontoPorFalta()) / 3;
    	
		JsonObject jsonSolicitacao = new JsonObject();
		jsonSolicitacao.addProperty("codEmp", getCodEmp());							//  0
		jsonSolicitacao.addProperty("codFunc", getCodFunc());						//  1
		jsonSolicitacao.addProperty("nuSolicit", getNuSolicit());					//  2
		jsonSolicitacao.addProperty("dtIniAqui", sdf.format(getDtIniAqui()));		//	3
		jsonSolicitacao.addProperty("dhSolicit", sdf.format(getDhSolicit()));		//	4
		jsonSolicitacao.addProperty("status", getStatus());							//	5
		jsonSolicitacao.addProperty("prevInicio", sdf.format(getPrevInicio()));		//	6
		jsonSolicitacao.addProperty("diasSolicitados", getDiasSolicitados());		//	7
		jsonSolicitacao.addProperty("adiantamento13", getAdiantaDecTerc());			//	8
		jsonSolicitacao.addProperty("diasAbonoPec", getDiasAbonoPec());   			//	9
		jsonSolicitacao.addProperty("observacao", getObservacao());					//	10
        jsonSolicitacao.addProperty("seqFer", getSeqFer());   						//  11
        jsonSolicitacao.addProperty("faltasPeriodo", faltas);  						//  12   
        jsonSolicitacao.addProperty("maxDiasAbonoPec", maxDiasAbonoPec);			//	13

		return jsonSolicitacao;
    }
    
    /**
     * Builds the same keys and derived ceiling as toJson, but stores every value as a string.
     * String.valueOf turns a null number into the text "null" rather than failing.
     */
    public Map<String, String> gerarMap() {
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
    	int faltas = getQtdFaltasPeriodo();
    	int maxDiasAbonoPec	= (30 - getDescontoPorFalta()) / 3;
    	
    	Map<String, String> mapSolicitacoes = new HashMap<String, String>(); 
    			
		mapSolicitacoes.put("codEmp", String.valueOf(getCodEmp()));
		mapSolicitacoes.put("codFunc", String.valueOf(getCodFunc()));
		mapSolicitacoes.put("nuSolicit", String.valueOf(getNuSolicit()));
		mapSolicitacoes.put("dtIniAqui", sdf.format(getDtIniAqui()));
		mapSolicitacoes.put("dhSolicit", sdf.format(getDhSolicit()));
		mapSolicitacoes.put("status", getStatus());
		mapSolicitacoes.put("prevInicio", sdf.format(getPrevInicio()));
		mapSolicitacoes.put("diasSolicitados", String.valueOf(getDiasSolicitados()));
		mapSolicitacoes.put("adiantamento13", getAdiantaDecTerc());
		// Unlike its neighbours, this line calls toString directly, so a null stored through
		// setDiasAbonoPec throws here.
		mapSolicitacoes.put("diasAbonoPec", (getDiasAbonoPec()).toString());
		mapSolicitacoes.put("observacao", getObservacao());
        mapSolicitacoes.put("seqFer", String.valueOf(getSeqFer()));
        mapSolicitacoes.put("faltasPeriodo", String.valueOf(faltas));
        mapSolicitacoes.put("maxDiasAbonoPec", String.valueOf(maxDiasAbonoPec));
        
		return mapSolicitacoes;
    }

	public BigDecimal getCodEmp() {
		return codEmp;
	}

	public void setCodEmp(BigDecimal codEmp) {
		this.codEmp = codEmp;
	}

	public BigDecimal getCodFunc() {
		return codFunc;
	}

	public void setCodFunc(BigDecimal codFunc) {
		this.codFunc = codFunc;
	}

	public BigDecimal getNuSolicit() {
		return nuSolicit;
	}

	public void setNuSolicit(BigDecimal nuSolicit) {
		this.nuSolicit = nuSolicit;
	}

	public Timestamp getDhSolicit() {
		return dhSolicit;
	}

	public void setDhSolicit(Timestamp dhSolicit) {
		this.dhSolicit = dhSolicit;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public Timestamp getPrevInicio() {
        return prevInicio;
    }

	public void setPrevInicio(Timestamp prevInicio) {
		this.prevInicio = prevInicio;
	}

	public BigDecimal getDiasSolicitados() {
        return diasSolicitados;
    }

	public void setDiasSolicitados(BigDecimal diasSolicitados) {
		this.diasSolicitados = diasSolicitados;
	}

	public String getAdiantaDecTerc() {
        return adiantaDecTerc;
    }

	public void setAdiantaDecTerc(String adiantaDecTerc) {
		this.adiantaDecTerc = adiantaDecTerc;
	}

	public BigDecimal getDiasAbonoPec() {
		return diasAbonoPec;
	}

	public void setDiasAbonoPec(BigDecimal diasAbonoPec) {
		this.diasAbonoPec = diasAbonoPec;
	}

	public String getObservacao() {
		return observacao;
	}

	public void setObservacao(String observacao) {
		this.observacao = observacao;
	}

	public Timestamp getDtIniAqui() {
		return dtIniAqui;
	}

	public void setDtIniAqui(Timestamp dtIniAqui) {
		this.dtIniAqui = dtIniAqui;
	}

	public void setDtFinAqui(Timestamp dtFinAqui) {
		this.dtFinAqui = dtFinAqui;
	}

	public BigDecimal getSeqFer() {
		return seqFer;
	}

	public void setSeqFer(BigDecimal seqFer) {
		this.seqFer = seqFer;
	}

	public BigDecimal getId() {
		return id;
	}

	public void setId(BigDecimal id) {
		this.id = id;
	}

	public int getQtdFaltasPeriodo() {
		return qtdFaltasPeriodo;
	}

	public int getMaxDiasAbonoPec() {
		return maxDiasAbonoPec;
	}

	public void setQtdFaltasPeriodo(int qtdFaltasPeriodo) {
		this.qtdFaltasPeriodo = qtdFaltasPeriodo;
	}

    public boolean isAdiantouFerias() {     
        return adiantouFerias;
    }

    public void setAdiantouFerias(boolean adiantouFerias) {
        this.adiantouFerias = adiantouFerias;
    }
}

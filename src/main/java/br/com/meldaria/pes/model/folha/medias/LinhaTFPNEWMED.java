package br.com.meldaria.pes.model.folha.medias;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One month-window line of an employee's average for one event. Slots 0..11 of vlrs, mesanos and
 * inds hold one month each, in chronological order.
 */
public class LinhaTFPNEWMED {

	//~ Static fields/initializers--------------------------------------------

	private static HashMap<String, Integer> meses = new HashMap<String, Integer>(12) ;

	/** Abreviações dos meses indexadas pelo número do mês (1 a 12); a posição 0 fica vazia.*/
    public static final String[] invertedMeses =
        new String[] { "", "JAN", "FEV", "MAR", "ABR", "MAI", "JUN", "JUL", "AGO", "SET", "OUT", "NOV", "DEZ" } ;

    /**
     * Orders by event code, then by sequencia. compareLists relies on this order for its merge
     * walk.
     */
    public static final Comparator<LinhaTFPNEWMED> comparator =
        new Comparator<LinhaTFPNEWMED>() {
            @Override
            public int compare(LinhaTFPNEWMED o1, LinhaTFPNEWMED o2) {
                int diff = o1.codEvento.compareTo(o2.codEvento) ;
                if (diff != 0) {
                    return diff ;
                }
                return Integer.compare(o1.sequencia,  o2.sequencia) ;
            }
        } ;

    /**
     * Orders by event code, then by media from highest to lowest. The "* -1" reverses the natural
     * order of media.
     */
    public static final Comparator<LinhaTFPNEWMED> comparatorMedia =
    		new Comparator<LinhaTFPNEWMED>() {
            @Override
            public int compare(LinhaTFPNEWMED o1, LinhaTFPNEWMED o2) {
                int diff = o1.codEvento.compareTo(o2.codEvento) ;
                if (diff != 0) {
                    return diff ;
                }
                return o1.media.compareTo(o2.media) * -1;
            }
        } ;

	//~ Instance fields-------------------------------------------------------

	private BigDecimal codEmp ;
	private BigDecimal codFunc ;
	private Timestamp referencia ;
	private BigDecimal codEvento ;
	private int sequencia ;
	private String origem ;
	private String tipoMedia ;
	private BigDecimal salBaseMedia ;
	private BigDecimal[] vlrs ;
	private String[] mesanos ;
	private BigDecimal[] inds ;
	private boolean[] mesParticipa ;
	private BigDecimal[] igpm ;
	private BigDecimal[] inpc ;
	private BigDecimal total ;
	private BigDecimal media ;
	private String melhor ;
	private String reflexivos ;
	private String doisPeriodos ;
	private String tresPeriodos ;
	private BigDecimal codUsu ;
	private Timestamp dtAlter ;
	private Timestamp dtIniAquisitivo ;
	private Timestamp dtFimAquisitivo ;
	private int lastIndex ;
	private String ehMediaEspecial;
	private BigDecimal mesFerias;

	//~ Constructors----------------------------------------------------------

	/** Constrói um LinhaTFPNEWMED*/
	public LinhaTFPNEWMED() {
	    meses.put("JAN", 1) ;
	    meses.put("FEV", 2) ;
	    meses.put("MAR", 3) ;
	    meses.put("ABR", 4) ;
	    meses.put("MAI", 5) ;
	    meses.put("JUN", 6) ;
	    meses.put("JUL", 7) ;
	    meses.put("AGO", 8) ;
	    meses.put("SET", 9) ;
	    meses.put("OUT", 10) ;
	    meses.put("NOV", 11) ;
	    meses.put("DEZ", 12) ;
		// lastIndex starts at 11 so that insertDecreasingly fills the slots from the last one back
		// to the first.
		sequencia = 0 ;
		vlrs = new BigDecimal[12] ;
		mesanos = new String[12] ;
		inds = new BigDecimal[12] ;
		mesParticipa = new boolean[] {false, false, false, false, false, false, false, false, false, false, false, false} ;
		igpm = new BigDecimal[12] ;
		inpc = new BigDecimal[12] ;
		melhor = "N" ;
		this.reflexivos = "" ;
		doisPeriodos = "N" ;
		tresPeriodos = "N" ;
		lastIndex = 11 ;
	}

	//~ Methods---------------------------------------------------------------

	/**
	 * Converte a LinhaTFPNEWMED para JSON. Lembrar de atualizar após mudanças de campos!
	 * @return Json correspondente a esta média
	 * @throws Exception
	 */
	public JsonObject toJson() throws Exception {
		JsonObject
			media = new JsonObject() ;
		String
			aux = null ;
		JapeSession.SessionHandle
			hnd = null ;
		JdbcWrapper
			jdbc = null ;
		NativeSql
			sql = null ;
		ResultSet
			res = null ;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

        // The description is read inside its own session, which the finally block always closes.
        // If the event has no TFPEVE row, DESCREVENTO is left out of the JSON.
        try {
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfEntityFacade.getJdbcWrapper() ;
            JdbcWrapperFolha.openSession(jdbc) ;
            sql = new NativeSql(jdbc) ;
            sql.appendSql("SELECT DESCREVENTO FROM TFPEVE WHERE CODEVENTO = :CODEVENTO") ;
            sql.setNamedParameter("CODEVENTO", getCodEvento()) ;
            res = sql.executeQuery() ;
            if (res.next()) media.addProperty("DESCREVENTO", res.getString("DESCREVENTO")) ;
        }
        catch (Exception e) {
            e.printStackTrace() ;
            throw e ;
        } finally {
        	if (sql != null) {
        		NativeSql.releaseResources(sql) ;
        		sql = null ;
        	}
        	if (res != null) {
        		res.close() ;
        		res = null ;
        	}
        	if (hnd != null) JapeSession.close(hnd) ;
        }

		media.addProperty("CODEMP", getCodEmp()) ;
		media.addProperty("CODFUNC", getCodFunc()) ;
		media.addProperty("CODUSU", getCodUsu()) ;
		// getReferencia() must not be null here, or this line throws.
		media.addProperty("REFERENCIA", sdf.format(new Date(getReferencia().getTime()))) ;
		media.addProperty("CODEVENTO", getCodEvento()) ;
		media.addProperty("SALBASEMEDIA", getSalBaseMedia()) ;
		media.addProperty("TIPOMEDIA", getTipoMedia()) ;
		media.addProperty("ORIGEM", getOrigem()) ;
		media.addProperty("VLR01", getVlr(0)) ;
		media.addProperty("VLR02", getVlr(1)) ;
		media.addProperty("VLR03", getVlr(2)) ;
		media.addProperty("VLR04", getVlr(3)) ;
		media.addProperty("VLR05", getVlr(4)) ;
		media.addProperty("VLR06", getVlr(5)) ;
		media.addProperty("VLR07", getVlr(6)) ;
		media.addProperty("VLR08", getVlr(7)) ;
		media.addProperty("VLR09", getVlr(8)) ;
		media.addProperty("VLR10", getVlr(9)) ;
		media.addProperty("VLR11", getVlr(10)) ;
		media.addProperty("VLR12", getVlr(11)) ;
		// A null month/year is written as "-". getNullOrMesAno turns "-" back into null, so both
		// sides must keep the same marker.
		aux = getMesAno(0) ;
		media.addProperty("MESANO01", (aux != null ? aux : "-")) ;
		aux = getMesAno(1) ;
		media.addProperty("MESANO02", (aux != null ? aux : "-")) ;
		aux = getMesAno(2) ;
		media.addProperty("MESANO03", (aux != null ? aux : "-")) ;
		aux = getMesAno(3) ;
		media.addProperty("MESANO04", (aux != null ? aux : "-")) ;
		aux = getMesAno(4) ;
		media.addProperty("MESANO05", (aux != null ? aux : "-")) ;
		aux = getMesAno(5) ;
		media.addProperty("MESANO06", (aux != null ? aux : "-")) ;
		aux = getMesAno(6) ;
		media.addProperty("MESANO07", (aux != null ? aux : "-")) ;
		aux = getMesAno(7) ;
		media.addProperty("MESANO08", (aux != null ? aux : "-")) ;
		aux = getMesAno(8) ;
		media.addProperty("MESANO09", (aux != null ? aux : "-")) ;
		aux = getMesAno(9) ;
		media.addProperty("MESANO10", (aux != null ? aux : "-")) ;
		aux = getMesAno(10) ;
		media.addProperty("MESANO11", (aux != null ? aux : "-")) ;
		aux = getMesAno(11) ;
		media.addProperty("MESANO12", (aux != null ? aux : "-")) ;
		media.addProperty("IND01", getInd(0)) ;
		media.addProperty("IND02", getInd(1)) ;
		media.addProperty("IND03", getInd(2)) ;
		media.addProperty("IND04", getInd(3)) ;
		media.addProperty("IND05", getInd(4)) ;
		media.addProperty("IND06", getInd(5)) ;
		media.addProperty("IND07", getInd(6)) ;
		media.addProperty("IND08", getInd(7)) ;
		media.addProperty("IND09", getInd(8)) ;
		media.addProperty("IND10", getInd(9)) ;
		media.addProperty("IND11", getInd(10)) ;
		media.addProperty("IND12", getInd(11)) ;
		media.addProperty("TOTAL", getTotal()) ;
		media.addProperty("MEDIA", getMedia()) ;

		media.add("MESPARTICIPA", getMesParticipaJsonArray()) ;
		media.add("IGPM", getIGPMJsonArray()) ;
		media.add("INPC", getINPCJsonArray()) ;
		media.addProperty("EHMEDIAESPECIAL", getEhMediaEspecial()) ;

		media.addProperty("MESFERIAS", getMesFerias());

		return media ;
	}

	/**
	 * Monta uma LinhaTFPNEWMED a partir de um JSON. Lembrar de atualizar após mudanças de campos!
	 * @param json
	 * @return LinhaTFPNEWMED correspondente ao JSON recebido
	 */
	public static LinhaTFPNEWMED fromJson(JsonObject json) {
		// The field set read here must match what toJson writes. Every key read with
		// json.get(...).isJsonNull() must be present, because json.get returns null for a missing
		// key.
		LinhaTFPNEWMED
			media = new LinhaTFPNEWMED() ;
		SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

		media.setMesFerias(JsonUtils.getBigDecimal(json, "MESFERIAS"));
		media.setCodEmp(JsonUtils.getBigDecimal(json, "CODEMP")) ;
		media.setCodFunc(JsonUtils.getBigDecimal(json, "CODFUNC")) ;
		media.setCodUsu(JsonUtils.getBigDecimal(json, "CODUSU")) ;
		// A REFERENCIA that cannot be parsed only prints the trace, and referencia stays null. A
		// JSON null goes to setReferencia(null), which throws inside the same try and is also
		// swallowed.
		try {
			media.setReferencia(!json.get("REFERENCIA").isJsonNull() ? new Timestamp(sdf.parse(json.getAsJsonPrimitive("REFERENCIA").getAsString()).getTime()) : null) ;
		} catch (Exception e) {
			e.printStackTrace();
		}
		media.setCodEvento(json.getAsJsonPrimitive("CODEVENTO").getAsBigDecimal()) ;
		media.setSalBaseMedia(json.getAsJsonPrimitive("SALBASEMEDIA").getAsBigDecimal()) ;
		media.setTipoMedia(json.getAsJsonPrimitive("TIPOMEDIA").getAsString()) ;
		media.setOrigem(json.getAsJsonPrimitive("ORIGEM").getAsString()) ;
		if (!json.get("VLR01").isJsonNull()) media.setVlr(0, json.getAsJsonPrimitive("VLR01").getAsBigDecimal()) ;
		if (!json.get("VLR02").isJsonNull()) media.setVlr(1, json.getAsJsonPrimitive("VLR02").getAsBigDecimal()) ;
		if (!json.get("VLR03").isJsonNull()) media.setVlr(2, json.getAsJsonPrimitive("VLR03").getAsBigDecimal()) ;
		if (!json.get("VLR04").isJsonNull()) media.setVlr(3, json.getAsJsonPrimitive("VLR04").getAsBigDecimal()) ;
		if (!json.get("VLR05").isJsonNull()) media.setVlr(4, json.getAsJsonPrimitive("VLR05").getAsBigDecimal()) ;
		if (!json.get("VLR06").isJsonNull()) media.setVlr(5, json.getAsJsonPrimitive("VLR06").getAsBigDecimal()) ;
		if (!json.get("VLR07").isJsonNull()) media.setVlr(6, json.getAsJsonPrimitive("VLR07").getAsBigDecimal()) ;
		if (!json.get("VLR08").isJsonNull()) media.setVlr(7, json.getAsJsonPrimitive("VLR08").getAsBigDecimal()) ;
		if (!json.get("VLR09").isJsonNull()) media.setVlr(8, json.getAsJsonPrimitive("VLR09").getAsBigDecimal()) ;
		if (!json.get("VLR10").isJsonNull()) media.setVlr(9, json.getAsJsonPrimitive("VLR10").getAsBigDecimal()) ;
		if (!json.get("VLR11").isJsonNull()) media.setVlr(10, json.getAsJsonPrimitive("VLR11").getAsBigDecimal()) ;
		if (!json.get("VLR12").isJsonNull()) media.setVlr(11, json.getAsJsonPrimitive("VLR12").getAsBigDecimal()) ;
		media.setMesAno(0, getNullOrMesAno(json, "MESANO01")) ;
		media.setMesAno(1, getNullOrMesAno(json, "MESANO02")) ;
		media.setMesAno(2, getNullOrMesAno(json, "MESANO03")) ;
		media.setMesAno(3, getNullOrMesAno(json, "MESANO04")) ;
		media.setMesAno(4, getNullOrMesAno(json, "MESANO05")) ;
		media.setMesAno(5, getNullOrMesAno(json, "MESANO06")) ;
		media.setMesAno(6, getNullOrMesAno(json, "MESANO07")) ;
		media.setMesAno(7, getNullOrMesAno(json, "MESANO08")) ;
		media.setMesAno(8, getNullOrMesAno(json, "MESANO09")) ;
		media.setMesAno(9, getNullOrMesAno(json, "MESANO10")) ;
		media.setMesAno(10, getNullOrMesAno(json, "MESANO11")) ;
		media.setMesAno(11, getNullOrMesAno(json, "MESANO12")) ;
		if (!json.get("IND01").isJsonNull()) media.setInd(0, json.getAsJsonPrimitive("IND01").getAsBigDecimal()) ;
		if (!json.get("IND02").isJsonNull()) media.setInd(1, json.getAsJsonPrimitive("IND02").getAsBigDecimal()) ;
		if (!json.get("IND03").isJsonNull()) media.setInd(2, json.getAsJsonPrimitive("IND03").getAsBigDecimal()) ;
		if (!json.get("IND04").isJsonNull()) media.setInd(3, json.getAsJsonPrimitive("IND04").getAsBigDecimal()) ;
		if (!json.get("IND05").isJsonNull()) media.setInd(4, json.getAsJsonPrimitive("IND05").getAsBigDecimal()) ;
		if (!json.get("IND06").isJsonNull()) media.setInd(5, json.getAsJsonPrimitive("IND06").getAsBigDecimal()) ;
		if (!json.get("IND07").isJsonNull()) media.setInd(6, json.getAsJsonPrimitive("IND07").getAsBigDecimal()) ;
		if (!json.get("IND08").isJsonNull()) media.setInd(7, json.getAsJsonPrimitive("IND08").getAsBigDecimal()) ;
		if (!json.get("IND09").isJsonNull()) media.setInd(8, json.getAsJsonPrimitive("IND09").getAsBigDecimal()) ;
		if (!json.get("IND10").isJsonNull()) media.setInd(9, json.getAsJsonPrimitive("IND10").getAsBigDecimal()) ;
		if (!json.get("IND11").isJsonNull()) media.setInd(10, json.getAsJsonPrimitive("IND11").getAsBigDecimal()) ;
		if (!json.get("IND12").isJsonNull()) media.setInd(11, json.getAsJsonPrimitive("IND12").getAsBigDecimal()) ;
		// TOTAL and MEDIA are required, and the setters reject negative values.
		media.setTotal(json.getAsJsonPrimitive("TOTAL").getAsBigDecimal()) ;
		media.setMedia(json.getAsJsonPrimitive("MEDIA").getAsBigDecimal()) ;

		media.setMesParticipaFromJson(json) ;
		media.setIGPMFromJson(json) ;
		media.setINPCFromJson(json) ;
		if (!json.get("EHMEDIAESPECIAL").isJsonNull()) media.setEhMediaEspecial(json.getAsJsonPrimitive("EHMEDIAESPECIAL").getAsString());

		return media ;
	}

	/** Retorna o mês para o cálculo de férias.*/
	public BigDecimal getMesFerias() {
		return mesFerias;
	}

	/** Define o mês para o cálculo de férias.*/
	public void setMesFerias(BigDecimal mesFerias) {
		this.mesFerias = mesFerias;
	}

	/** Retorna o código da empresa*/
	public BigDecimal getCodEmp() {
		return this.codEmp ;
	}

	/** Define o código da empresa*/
	public void setCodEmp(BigDecimal codEmp) {
		if (codEmp == null) {
			throw (IllegalArgumentException)
				SKError.registry(TSLevel.ERROR, "PES_E01014", new IllegalArgumentException("Não é possível definir o código da empresa como nulo.")) ;
		}
		if (codEmp.compareTo(BigDecimal.ZERO) < 0) {
			throw (IllegalArgumentException)
				SKError.registry(TSLevel.ERROR, "PES_E01015", new IllegalArgumentException("Código da empresa não pode ser negativo")) ;
		}

		this.codEmp = codEmp ;
	}

	/** Retorna o código do funcionário*/
	public BigDecimal getCodFunc() {
		return this.codFunc ;
	}

	/** Define o código do funcionário*/
	public void setCodFunc(BigDecimal codFunc) {
		if (codFunc == null) {
			throw (IllegalArgumentException)
				SKError.registry(TSLevel.ERROR, "PES_E01016", new IllegalArgumentException("Não é possível definir o código do funcionário como nulo")) ;
		}
		if (codFunc.compareTo(BigDecimal.ZERO) < 0) {
			throw (IllegalArgumentException)
				SKError.registry(TSLevel.ERROR, "PES_E01017", new IllegalArgumentException("Código do funcionário não pode ser negativo")) ;
		}

		this.codFunc = codFunc ;
	}

	/** Retorna a data de referência dos dados.*/
	public Timestamp getReferencia() {
		return this.referencia ;
	}

	/** Define a data de referência dos dados.*/
	public void setReferencia(Timestamp referencia) {
		if (referencia == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01018", new IllegalArgumentException("Não é possível definir a referência como nula")) ;
		}

		this.referencia = referencia ;
	}

	/** Retorna o código do evento*/
	public BigDecimal getCodEvento() {
		return this.codEvento ;
	}

	/** Define o código do evento*/
	public void setCodEvento(BigDecimal codEvento) {
		if (codEvento == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01019", new IllegalArgumentException("Não é possível definir o código do evento como nulo")) ;
		}
		if (codEvento.compareTo(BigDecimal.ZERO) < 0) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01020", new IllegalArgumentException("Código de evento não pode ser negativo")) ;
		}

		this.codEvento = codEvento ;
	}

	/** Retorna a sequencia da média do evento.*/
	public int getSequencia() {
		return sequencia ;
	}

	/** Define a sequencia da média do evento.*/
	public void setSequencia(int sequencia) {
		if (sequencia < 0) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01021", new IllegalArgumentException("Sequencia não pode ser negativa")) ;
		}

		this.sequencia =  sequencia ;
	}

	/** Retorna a origem da média. Pode ser uma destas: P, D, R, 1, 2, F, A, N.*/
	public String getOrigem() {
	    return this.origem ;
	}

	/** Define a origem da média. Deve ser uma destas: P, D, R, 1, 2, F, A, N.*/
	public void setOrigem(String origem) {
		if (origem == null) {
			throw (IllegalArgumentException)
				SKError.registry(TSLevel.ERROR, "PES_E01022", new IllegalArgumentException("Origem da média não pode ser definida como nula.")) ;
		}
		// Any substring of "PDRFN12A" passes this check, so multi-character values such as "PD"
		// and the empty string are accepted as well.
		if (!"PDRFN12A".contains(origem)) {
			throw (IllegalArgumentException)
				SKError.registry(TSLevel.ERROR, "PES_E01023", new IllegalArgumentException("Origem:" + origem + "deve ser um destes caracteres ['P', 'D', 'R', 'F', 'N', '1', '2', 'A']")) ;
		}

	    this.origem = origem ;
	}

	/** Retorna o tipo de média.*/
	public String getTipoMedia() {
		return this.tipoMedia ;
	}

	/** Define o tipo de média. Aceita trechos de até dois caracteres de "ARFDFVFV1FV2FPN".*/
	public void setTipoMedia(String tipoMedia) {
		if (tipoMedia == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01024", new IllegalArgumentException("Tipo de média não pode ser nulo")) ;
		}
		// Any substring of up to two characters passes. For example, "FV" and "RF" are accepted,
		// while "FV1" is rejected by the length test even though the message lists it.
		if (!"ARFDFVFV1FV2FPN".contains(tipoMedia) || tipoMedia.length() > 2) {
			throw (IllegalArgumentException)
				SKError.registry(TSLevel.ERROR, "PES_E01025", new IllegalArgumentException("Tipo de média deve ser um destes ['R', 'F', 'D', 'FV', 'FV1', 'FV2', 'FP', 'N']. Tipo informado: " + tipoMedia)) ;
		}

		this.tipoMedia = tipoMedia ;
	}

	/** Retorna o salário base do funcionário utilizado pelo calculador de médias.*/
	public BigDecimal getSalBaseMedia() {
		return salBaseMedia ;
	}

	/** Define o salário base do funcionário utilizado pelo calculador de médias.*/
	public void setSalBaseMedia(BigDecimal salBaseMedia) {
		if (salBaseMedia == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01026", new IllegalArgumentException("Salário base para médias não pode ser nulo")) ;
		}
		if (salBaseMedia.compareTo(BigDecimal.ZERO) < 0) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01027", new IllegalArgumentException("Salário base para médias não pode ser negativo")) ;
		}

		this.salBaseMedia = salBaseMedia ;
	}

	/** Retorna o total das médias exibidas do evento.*/
	public BigDecimal getTotal() {
	    // An unset total reads as zero, but the field itself stays null.
	    if (total == null) return BigDecimal.ZERO ;
		return this.total ;
	}

	/** Define o total das médias exibidas do evento.*/
	public void setTotal(BigDecimal total) {
		if (total == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01028", new IllegalArgumentException("Total das médias não pode ser nulo")) ;
		}
		if (total.compareTo(BigDecimal.ZERO) < 0) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01029", new IllegalArgumentException("Total das médias não pode ser negativo")) ;
		}

		this.total = total ;
	}

	/** Retorna a média do evento.*/
	public BigDecimal getMedia() {
	    return this.media ;
	}

	/** Define a média do evento.*/
	public void setMedia(BigDecimal media) {
		if (media == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01030", new IllegalArgumentException("Média não pode ser nula")) ;
		}
		if (media.compareTo(BigDecimal.ZERO) < 0) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01031", new IllegalArgumentException("Média não pode ser negativa: "+media)) ;
		}

	    this.media = media ;
	}

	/** Retorna a coluna melhor. Indica se o evento é tido como melhor para média pelo calculador.*/
	public String getMelhor() {
	    return melhor ;
	}

	/** Define a coluna melhor. Indica se o evento é tido como melhor para média pelo calculador.*/
	public void setMelhor(String melhor) {
		if (melhor == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01032", new IllegalArgumentException("Melhor período não pode ser nulo")) ;
		}
		// The same substring rule applies: "N", "S" and the empty string pass.
		if (!"NS".contains(melhor) || melhor.length() > 1) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01033", new IllegalArgumentException("Melhor deve ser 'N' ou 'S'")) ;
		}

	    this.melhor = melhor ;
	}

	/** Retorna a coluna reflexivos. Indica quais são os eventos reflexivos desta média.*/
	public String getReflexivos() {
	    return reflexivos ;
	}

	/** Define a coluna reflexivos. Indica quais são os eventos reflexivos desta média.*/
	public void setReflexivos(String reflexivos) {
	    this.reflexivos = reflexivos ;
	}

	/** Retorna a coluna dois periodos ('N' ou 'S').*/
	public String getDoisPeriodos() {
		return this.doisPeriodos ;
	}

	/** Define a coluna dois periodos ('N' ou 'S').*/
	public void setDoisPeriodos(String doisPeriodos) {
		if (doisPeriodos == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01034", new IllegalArgumentException("Dois períodos não pode ser nulo")) ;
		}
		if (!"NS".contains(doisPeriodos) || doisPeriodos.length() > 1) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01035", new IllegalArgumentException("Dois períodos deve ser 'N' ou 'S'")) ;
		}

		this.doisPeriodos = doisPeriodos ;
	}

	/** Retorna a coluna três períodos ('N' ou 'S').*/
	public String getTresPeriodos() {
		return this.tresPeriodos ;
	}

	/** Define a coluna três períodos ('N' ou 'S').*/
	public void setTresPeriodos(String tresPeriodos) {
		if (tresPeriodos == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01036", new IllegalArgumentException("Três períodos não pode ser nulo")) ;
		}
		if (!"NS".contains(tresPeriodos)|| tresPeriodos.length() > 1) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01037", new IllegalArgumentException("Três períodos deve ser 'N' ou 'S'")) ;
		}

		this.tresPeriodos = tresPeriodos ;
	}

	/** Retorna o código do usuário que alterou o evento pela última vez.*/
	public BigDecimal getCodUsu() {
		return this.codUsu ;
	}

	/** Define o código do usuário que alterou o evento pela última vez.*/
	public void setCodUsu(BigDecimal codUsu) {
	    this.codUsu = codUsu ;
	}

	/** Retorna a data de alteração deste evento.*/
	public Timestamp getDtAlter() {
	    return this.dtAlter ;
	}

	/** Define a data de alteração deste evento.*/
	public void setDtAlter(Timestamp dtAlter) {
		if (dtAlter == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01038", new IllegalArgumentException("Data de alteração não pode ser nula")) ;
		}
		// The change date can only move forward. An earlier timestamp than the current one is
		// rejected.
		if (this.dtAlter != null && this.dtAlter.compareTo(dtAlter) > 0) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01039", new IllegalArgumentException("Data de alterção não pode ser anterior à atual")) ;
		}

		this.dtAlter = dtAlter ;
	}

	/** Retorna a data de início do período aquisitivo (utilizado apenas por médias de férias).*/
	public Timestamp getDtIniAquisitivo() {
	    return this.dtIniAquisitivo ;
	}

	/** Define a data de início do período aquisitivo (utilizado apenas por médias de férias).*/
	public void setDtIniAquisitivo(Timestamp dtIniAquisitivo) {
		// Enforced only when origem is already set and contains "F", so set origem before this
		// field if the check should apply.
		if (origem != null && origem.contains("F") && dtIniAquisitivo == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01040", new IllegalArgumentException("Data de início do período aquisitivo não pode ser definida como nula")) ;
		}

	    this.dtIniAquisitivo = dtIniAquisitivo ;
	}

	/** Retorna a data final do período aquisitivo. (utilizado apenas por médias de férias).*/
	public Timestamp getDtFimAquisitivo() {
	    return this.dtFimAquisitivo ;
	}

	/** Define a data final do período aquisitivo. (utilizado apenas por médias de férias).*/
	public void setDtFimAquisitivo(Timestamp dtFimAquisitivo) {
		if (origem != null && origem.contains("F") && dtFimAquisitivo == null) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01041", new IllegalArgumentException("Data de fim do período aquisitivo não pode ser definida como nula")) ;
		}

	    this.dtFimAquisitivo = dtFimAquisitivo ;
	}

	/** Retorna o valor da média do evento no mês com indice passado.*/
	public BigDecimal getVlr(int indice) {
		if (indice < 0 || indice >= vlrs.length) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01042", new IllegalArgumentException("Índice utilizado para recuperação de valor é inválido! Índice: " + indice)) ;
		}
	    return this.vlrs[indice] ;
	}

	/** Define o valor da média do evento no mês com indice passado.*/
	public void setVlr(int indice, BigDecimal vlr) {
		// An index outside 0..11 throws ArrayIndexOutOfBoundsException here, not the registered
		// error that getVlr raises.
		if (vlrs == null) {
			vlrs = new BigDecimal[12] ;
		}
	    this.vlrs[indice] = vlr ;
	}

	/** Retorna o mês no formato abreviação do mês/ano (ex.: JAN/2020) para o mês com indice passado.*/
	public String getMesAno(int indice) {
		if (indice < 0 || indice >= mesanos.length) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01043", new IllegalArgumentException("Índice utilizado para recuperação de valor é inválido! Índice: " + indice)) ;
		}
	    return this.mesanos[indice] ;
	}

	/** Define o mês no formato abreviação do mês/ano (ex.: JAN/2020) para o mês com indice passado.*/
	public void setMesAno(int indice, String vlr) {
		if (mesanos == null) {
			mesanos = new String[12] ;
		}
		this.mesanos[indice] = vlr ;
	}

	/** Retorna o índice do mês com indice passado.*/
	public BigDecimal getInd(int indice) {
		if (indice < 0 || indice >= inds.length) {
			throw (IllegalArgumentException)SKError.registry(TSLevel.ERROR, "PES_E01044", new IllegalArgumentException("Índice utilizado para recuperação de índice é inválido! Índice: " + indice)) ;
		}
	    return this.inds[indice] ;
	}

	/** Define o índice do mês com MesAno com indice passado.*/
	public void setInd(int indice, BigDecimal vlr) {
		if (inds == null) {
			inds = new BigDecimal[12] ;
		}
		this.inds[indice] = vlr ;
	}

	/** Insere valores da última posição para a primeira, mantendo a ordem cronológica dos meses. Utilize para inserir valores de baixo para cima na coleção de eventos.*/
	public void insertDecreasingly(BigDecimal vlr, String mesano, BigDecimal ind) {
		// Only the first 12 calls store anything. Later calls are ignored without error.
		if (lastIndex >= 0) {
			vlrs[lastIndex] = vlr ;
			mesanos[lastIndex] = mesano ;
			inds[lastIndex] = ind ;
			--lastIndex ;
		}
	}

	/** Atribui se o mês passado participa da média. Indice deve ser entre 1 e 12 correspondente ao mês.*/
	public void setMesParticipa(int mes, boolean participa) {
		// A month outside 1..12 is printed and ignored instead of thrown.
		try {
			mesParticipa[mes-1] = participa ;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * mes is 1..12. Other values throw ArrayIndexOutOfBoundsException.
	 */
	public void setIGPM(int mes, BigDecimal igpm) {
		this.igpm[mes-1] = igpm ;
	}

	public void setINPC(int mes, BigDecimal inpc) {
		this.inpc[mes-1] = inpc ;
	}
	
	/** Atribui se os meses passados participam da média. Estrutura JsonArray.*/
	public void setMesParticipaFromJson(JsonObject json) {
		if (json.get("MESPARTICIPA") == null || json.get("MESPARTICIPA").isJsonNull()) return ;
		JsonArray
			meses = json.getAsJsonArray("MESPARTICIPA") ;
		JsonObject
			obj ;

		// The array position maps to the month slot, so more than 12 entries throws. Fewer entries
		// leave the remaining slots unchanged.
		for (int i = 0; i < meses.size(); i++) {
			obj = meses.get(i).getAsJsonObject() ;
			mesParticipa[i] = JsonUtils.getBoolean(obj, "exibe").booleanValue() ;
		}
	}

	/** Atribui os valores de IGPM de cada mês. Estrutura JsonArray.*/
	public void setIGPMFromJson(JsonObject json) {
		if (json.get("IGPM") == null || json.get("IGPM").isJsonNull()) return ;
		JsonArray
			igpm = json.getAsJsonArray("IGPM") ;
		JsonObject
			obj ;

		for (int i = 0; i < igpm.size(); i++) {
			obj = igpm.get(i).getAsJsonObject() ;
			this.igpm[i] = JsonUtils.getBigDecimal(obj, "exibe") ;
		}
	}

	/** Atribui os valores de INPC de cada mês. Estrutura JsonArray.*/
	public void setINPCFromJson(JsonObject json) {
		if (json.get("INPC") == null || json.get("INPC").isJsonNull()) return ;
		JsonArray
			inpc = json.getAsJsonArray("INPC") ;
		JsonObject
			obj ;

		for (int i = 0; i < inpc.size(); i++) {
			obj = inpc.get(i).getAsJsonObject() ;
			this.inpc[i] = JsonUtils.getBigDecimal(obj, "exibe") ;
		}
	}

	/** Atribui se os meses passados participam da média. No formato String separado por vírgulas.*/
	public void setMesParticipaFromString(String participa) {
		String[]
			aux = participa.split(",") ;

		// The array is rebuilt first, so months missing from the string become false. Any value
		// other than "S" counts as false. More than 12 items throws.
		mesParticipa = new boolean[12] ;

		for (int i = 0; i < aux.length; i++) {
			mesParticipa[i] = "S".equals(aux[i]) ;
		}
	}

	/** Atribui os valores de IGPM de cada mês. No formato String separado por vírgulas.*/
	public void setIGPMFromString(String participa) {
		String[]
			aux = participa.split(",") ;

		// Every item must be a valid decimal, or the BigDecimal constructor throws. Slots without
		// an item stay null.
		igpm = new BigDecimal[12] ;

		for (int i = 0; i < aux.length; i++) {
			igpm[i] = new BigDecimal(aux[i]) ;
		}
	}

	/** Atribui os valores de INPC de cada mês. No formato String separado por vírgulas.*/
	public void setINPCFromString(String participa) {
		String[]
			aux = participa.split(",") ;

		inpc = new BigDecimal[12] ;

		for (int i = 0; i < aux.length; i++) {
			inpc[i] = new BigDecimal(aux[i]) ;
		}
	}

	/** Retorna uma String representando quais são os valores de MESPARTICIPA.*/
	public String getMesParticipaString() {
		String
			participa = "" ;

		for (int i = 0; i < mesParticipa.length; i++) {
			if (i > 0) participa += "," ;
			participa += (mesParticipa[i] ? "S" : "N") ;
		}

		return participa ;
	}

	/** Retorna uma String representando quais são os valores de IGPM.*/
	public String getIGPMString() {
		String
			participa = "" ;
		BigDecimal
			igpmData ;
		
		// A null slot is written as "0.0", so reading the string back never produces nulls.
		for (int i = 0; i < igpm.length; i++) {
			if (i > 0) participa += "," ;
			igpmData = igpm[i] ;
			participa += ((igpmData == null) ? "0.0" : igpmData) ;
		}

		return participa ;
	}

	/** Retorna uma String representando quais são os valores de INPC.*/
	public String getINPCString() {
		String
			participa = "" ;
		BigDecimal
			inpcData ;
		
		for (int i = 0; i < inpc.length; i++) {
			if (i > 0) participa += "," ;
			inpcData = inpc[i] ;
			participa += ((inpcData == null) ? "0.0" : inpcData) ;
		}

		return participa ;
	}

	/** Retorna JsonArray representando os valores de participação nos meses.*/
	public JsonArray getMesParticipaJsonArray() {
		JsonArray
			array = new JsonArray() ;
		JsonObject
			obj ;

		for (int i = 0; i < mesParticipa.length; i++) {
			obj = new JsonObject() ;
			obj.addProperty("exibe", mesParticipa[i]) ;

			array.add(obj) ;
		}

		return array ;
	}


	/** Retorna JsonArray representando os valores de igpm.*/
	private JsonArray getIGPMJsonArray() {
		JsonArray
			array = new JsonArray() ;
		JsonObject
			obj ;

		for (int i = 0; i < igpm.length; i++) {
			obj = new JsonObject() ;
			// A null slot becomes a JSON null, which setIGPMFromJson reads back as a null entry.
			obj.addProperty("exibe", this.igpm[i]) ;

			array.add(obj) ;
		}

		return array ;
	}

	/** Retorna JsonArray representando os valores de INPC.*/
	private JsonArray getINPCJsonArray() {
		JsonArray
			array = new JsonArray() ;
		JsonObject
			obj ;

		for (int i = 0; i < inpc.length; i++) {
			obj = new JsonObject() ;
			obj.addProperty("exibe", this.inpc[i]) ;

			array.add(obj) ;
		}

		return array ;
	}

	/** Returns: -1 => mesano1 < mesano2
	 * 				0 => mesano1 = mesano2
	 * 				1 => mesano1 > mesano2
	 * null é considerado menor que qualquer mês/ano válido.
	 */
	public int compareMesAnoString(String mesano1, String mesano2) {
		// Values are "ABBR/YYYY" with an abbreviation from meses. An unknown abbreviation makes
		// meses.get return null, and unboxing it throws NullPointerException.
		if (mesano1 == null && mesano2 == null)  return 0 ;
		if (mesano1 == null && mesano2 != null) return -1 ;
		if (mesano1 != null && mesano2 == null) return 1 ;

		int
			mes1 = meses.get(mesano1.split("/")[0]), ano1 = Integer.parseInt(mesano1.split("/")[1]),
			mes2 = meses.get(mesano2.split("/")[0]), ano2 = Integer.parseInt(mesano2.split("/")[1]) ;

		// The year is compared before the month. For example, DEZ/2020 < JAN/2021.
		if (ano1 < ano2) return -1 ;
		if (ano2 < ano1) return 1 ;

		if (mes1 < mes2) return -1 ;
		if (mes2 < mes1) return 1 ;

		return 0 ;
	}

	/** Atualiza o total e a média da linha a partir dos valores atuais e avança a referência em um mês.*/
	public void refreshLine(BigDecimal vlrMedia) {
		BigDecimal
			total = BigDecimal.ZERO ;
		int
			max = getIndiceValorMaisRecente() ;

		for (int i = 0; i <= max; i++) {
			if (vlrs[i] != null) total = total.add(vlrs[i]) ;
		}

		this.total = total ;
		this.media = vlrMedia ;
		this.referencia = new Timestamp(TimeUtils.add(referencia.getTime(), 1, 2)) ;
	}

	/** Reajusta os valores da média proporcionalmente ao salário base atual.*/
	public int atualizaValoresMedias(BigDecimal salarioBaseAtual, int periodo, boolean ehRecalculo, String mesano, int updatedPosition) {
		for (int u = 0; u < updatedPosition; u++) {
			BigDecimal vlrAnterior = this.vlrs[u] ;
			this.vlrs[u] = (salarioBaseAtual.divide(salBaseMedia, 3, RoundingMode.HALF_EVEN).multiply(this.vlrs[u])) ;
			total = getTotal().subtract(vlrAnterior).add(this.vlrs[u]) ;
        }

		// Set after the loop so that every slot is scaled against the old base.
		this.salBaseMedia = salarioBaseAtual ;

		return updatedPosition ;
	}

	/**
	 * For a recalculation the slot of the latest month is overwritten in place. Otherwise the
	 * value goes into the next free slot or, when periodo slots are full, the window shifts left
	 * by one.
	 */
	private int deslocaValoresParaEsquerdaSeNecessario(int periodo, boolean ehRecalculo, String mesano) {
		if (ehRecalculo) {
			return getIndiceValorMaisRecente() ;
		} else {
			int
        		lastIndex = getIndiceValorMaisRecente() ;
			String
				mesAnoUltimoValor = mesanos[lastIndex] ;
			TimeUtils.getDifferenceInMonths(getMesAnoAsTimestamp(mesano), getMesAnoAsTimestamp(mesAnoUltimoValor)) ;

			// Período completo: desloca os valores para a esquerda e libera a última posição
	        if (lastIndex == periodo - 1) {
				for (int i = 0; i < periodo - 1; i++) {
	            	vlrs[i] = vlrs[i+1] ;
	            	mesanos[i] = mesanos[i+1] ;
	            	inds[i] = inds[i+1] ;
				}
	            return periodo - 1 ;
			} else { // Ainda há espaço no array após o valor mais recente
				return getIndiceValorMaisRecente() + 1 ;
			}
		}
	}

	/** Retorna a posição do arrays que possui o valor mais recente.*/
	public int getIndiceValorMaisRecente() {
		// Null month/years sort lowest. Ties keep the earliest index, and if every slot is null
		// the result is 0.
		int
			indiceRecente = 0 ;
		for (int i = 1; i < 12; i++) {
			if (compareMesAnoString(mesanos[indiceRecente], mesanos[i]) == -1) indiceRecente = i ;
		}
		return indiceRecente ;
	}

	/** Retorna a posição do array que possui o valor mais antigo.*/
	public int getIndiceValorMaisAntigo() {
		int
			indiceAntigo = 0 ;
		for (int i = 1; i < 12; i++) {
			if (compareMesAnoString(mesanos[indiceAntigo], mesanos[i]) == 1) indiceAntigo = i ;
		}
		return indiceAntigo ;
	}

	/** Insere um novo valor para o evento. Desloca valores para não estourar a quantidade de meses exibidos para a média.*/
	public int insertNewValue(BigDecimal vlr, String mesano, BigDecimal ind, int periodo, boolean ehRecalculo) {
		// Returns the slot that was written, which is also the number of slots before it, as
		// atualizaValoresMedias expects.
		int
			index = this.deslocaValoresParaEsquerdaSeNecessario(periodo, ehRecalculo, mesano) ;

		vlrs[index] = vlr ;
		mesanos[index] = mesano ;
		inds[index] = ind ;

	    return index ;
	}

	/** Compara a média desta linha com a de outra linha da mesma média em período diferente.
	 * @throws Exception se as linhas não dizem respeito à mesma média em períodos diferentes.*/
	public int compareMelhorPeriodo(LinhaTFPNEWMED b) throws Exception {
		// Requires the same employee, event, reference, origin and type, with a different
		// sequencia and a different doisPeriodos flag. Any null among these fields throws
		// NullPointerException.
		if (!(	codEmp.equals(b.codEmp) && codFunc.equals(b.codFunc) &&
				codEvento.equals(b.codEvento) && !doisPeriodos.equals(b.doisPeriodos) &&
				referencia.equals(b.referencia) && sequencia != b.sequencia &&
				origem.equals(b.origem) && tipoMedia.equals(b.tipoMedia))) {
			throw (Exception)SKError.registry(TSLevel.ERROR, "PES_E01045", new Exception("As linhas não dizem respeito à uma mesma média em períodos diferentes.")) ;
		}

		return media.compareTo(b.media) ;
	}

	/** Define os parâmetros da média para inserção ou atualização do banco de dados
	 * @param sql Objeto NativeSql que executará a operação no banco.
	 * @param codUsuAtual CODUSU desta linha
	 */
	public void setNamedParameters(NativeSql sql, BigDecimal codUsuAtual) {
		if (codEmp == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01046", new IllegalStateException("Código da empresa encontra-se nulo durante preenchimento de NamedParameters")) ;
		}
		sql.setNamedParameter("CODEMP", codEmp) ;
		if (codFunc == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01047", new IllegalStateException("Código do funcionário encontra-se nulo durante preenchimento de NamedParameters")) ;
		}
		sql.setNamedParameter("CODFUNC", codFunc) ;
		if (referencia == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01048", new IllegalStateException("Referência encontra-se nula durante preenchimento de NamedParameters")) ;
		}
		sql.setNamedParameter("REFERENCIA", referencia) ;
		if (codEvento == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01049", new IllegalStateException("Código de evento encontra-se nulo durante preenchimento de NamedParameters")) ;
		}
		sql.setNamedParameter("CODEVENTO", codEvento) ;
		sql.setNamedParameter("SEQUENCIA", sequencia);
		if (origem == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01050", new IllegalStateException("Origem das médias encontra-se nula durante preenchimento de NamedParameters")) ;
		}
		sql.setNamedParameter("ORIGEM", origem) ;
		if (tipoMedia == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01051", new IllegalStateException("Tipo de média encontra-se nula durante preenchimento do NamedParameters")) ;
		}
		sql.setNamedParameter("TIPOMEDIA", tipoMedia) ;
		if (salBaseMedia == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01052", new IllegalStateException("Salário base nas médias encontra-se nulo durante preenchimento dos NamedParameters")) ;
		}
		// Amounts are stored with 2 decimals using HALF_EVEN rounding. For example, 10.125 becomes
		// 10.12 and 10.135 becomes 10.14.
		sql.setNamedParameter("SALBASEMEDIA", salBaseMedia.setScale(2, RoundingMode.HALF_EVEN)) ;
		for (int u = 1; u <= 12; u++) {
			sql.setNamedParameter("VLR" + (u < 10 ? "0" + u : u), (vlrs[u-1] != null ? vlrs[u-1].setScale(2, RoundingMode.HALF_EVEN) : null)) ;
			sql.setNamedParameter("MESANO" + (u < 10 ? "0" + u : u), mesanos[u-1]) ;
			sql.setNamedParameter("IND" + (u < 10 ? "0" + u : u), (inds[u-1] != null ? inds[u-1].setScale(2, RoundingMode.HALF_EVEN) : null)) ;
		}
		if (total == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01053", new IllegalStateException("Total das médias encontra-se nulo durante preenchimento dos NamedParameters")) ;
		}
		sql.setNamedParameter("TOTAL", total != null ? total.setScale(2, RoundingMode.HALF_EVEN) : null) ;
		if (media == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01054", new IllegalStateException("Média do evento encontra-se nula durante preenchimento dos NamedParameters")) ;
		}
		sql.setNamedParameter("MEDIA", media != null ? media.setScale(2, RoundingMode.HALF_EVEN) : null) ;
		if (codUsuAtual == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01055", new IllegalStateException("Código de usuário atual encontra-se nulo durante preenchimento dos NamedParameters")) ;
		}
		sql.setNamedParameter("CODUSU", codUsuAtual) ;
		// DTALTER is always the current time, not the dtAlter field.
		sql.setNamedParameter("DTALTER", new Timestamp(System.currentTimeMillis())) ;
		if (melhor == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01056", new IllegalStateException("Indicador de melhor período encontra-se nulo durante preenchimento de NamedParameters")) ;
		}
		sql.setNamedParameter("MELHOR", melhor) ;
		if (doisPeriodos == null) {
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01057", new IllegalStateException("Indicador de dois periodos encontra-se nulo durante preenchimento de NamedParameters")) ;
		}
		sql.setNamedParameter("DOISPERIODOS", doisPeriodos) ;
		if (tresPeriodos == null){
			throw (IllegalStateException)
				SKError.registry(TSLevel.ERROR, "PES_E01058", new IllegalStateException("Indicador de três períodos encontra-se nulo durante preenchimento de NamedParameters")) ;
		}
		sql.setNamedParameter("TRESPERIODOS", tresPeriodos) ;
		sql.setNamedParameter("REFLEXIVOS", reflexivos) ;
		sql.setNamedParameter("DTINIAQUISITIVO", dtIniAquisitivo) ;
		sql.setNamedParameter("DTFIMAQUISITIVO", dtFimAquisitivo) ;
		sql.setNamedParameter("MESPARTICIPA", getMesParticipaString());
		sql.setNamedParameter("INPC", getINPCString());
		sql.setNamedParameter("IGPM", getIGPMString());
		sql.setNamedParameter("EHMEDIAESPECIAL", getEhMediaEspecial());
		sql.setNamedParameter("MESFERIAS", getMesFerias());
	}

	/** Define a coluna melhor como 'S'.*/
	public void setMelhor() {
		this.melhor = "S" ;
	}

	private Timestamp getMesAnoAsTimestamp(String mesano) {
		if (mesano == null || "".equals(mesano)) return null ;
		// Builds day 1 of the month. A string that is not in "ABBR/YYYY" form throws.
		return TimeUtils.buildData(1, meses.get(mesano.split("/")[0]), Integer.parseInt(mesano.split("/")[1])) ;
	}

	private static String getNullOrMesAno(JsonObject json, String campo) {
		String
			aux = json.getAsJsonPrimitive(campo).getAsString() ;

		// Requires the key to exist. "-" is the null marker written by toJson.
		if ("-".equals(aux)) return null ;
		return aux ;
	}

	/** Faz uma cópia de um LinhaTFPNEWMED. Os arrays de MESPARTICIPA, IGPM e INPC são compartilhados.*/
	@Override
	public LinhaTFPNEWMED clone() {
		LinhaTFPNEWMED
			linha = new LinhaTFPNEWMED() ;

		linha.codEmp = new BigDecimal(codEmp.toString()) ;
		linha.codFunc = new BigDecimal(codFunc.toString()) ;
		linha.referencia = new Timestamp(referencia.getTime()) ;
		linha.codEvento = new BigDecimal(codEvento.toString()) ;
		linha.sequencia = sequencia ;
		linha.origem = new String(origem) ;
		linha.tipoMedia = new String(tipoMedia) ;
		linha.salBaseMedia = new BigDecimal(salBaseMedia.toString()) ;
		if (vlrs[0] != null) linha.vlrs[0] = new BigDecimal(vlrs[0].toString()) ;
		if (vlrs[1] != null) linha.vlrs[1] = new BigDecimal(vlrs[1].toString()) ;
		if (vlrs[2] != null) linha.vlrs[2] = new BigDecimal(vlrs[2].toString()) ;
		if (vlrs[3] != null) linha.vlrs[3] = new BigDecimal(vlrs[3].toString()) ;
		if (vlrs[4] != null) linha.vlrs[4] = new BigDecimal(vlrs[4].toString()) ;
		if (vlrs[5] != null) linha.vlrs[5] = new BigDecimal(vlrs[5].toString()) ;
		if (vlrs[6] != null) linha.vlrs[6] = new BigDecimal(vlrs[6].toString()) ;
		if (vlrs[7] != null) linha.vlrs[7] = new BigDecimal(vlrs[7].toString()) ;
		if (vlrs[8] != null) linha.vlrs[8] = new BigDecimal(vlrs[8].toString()) ;
		if (vlrs[9] != null) linha.vlrs[9] = new BigDecimal(vlrs[9].toString()) ;
		if (vlrs[10] != null) linha.vlrs[10] = new BigDecimal(vlrs[10].toString()) ;
		if (vlrs[11] != null) linha.vlrs[11] = new BigDecimal(vlrs[11].toString()) ;
		if (mesanos[0] != null) linha.mesanos[0] = new String(mesanos[0]) ;
		if (mesanos[1] != null) linha.mesanos[1] = new String(mesanos[1]) ;
		if (mesanos[2] != null) linha.mesanos[2] = new String(mesanos[2]) ;
		if (mesanos[3] != null) linha.mesanos[3] = new String(mesanos[3]) ;
		if (mesanos[4] != null) linha.mesanos[4] = new String(mesanos[4]) ;
		if (mesanos[5] != null) linha.mesanos[5] = new String(mesanos[5]) ;
		if (mesanos[6] != null) linha.mesanos[6] = new String(mesanos[6]) ;
		if (mesanos[7] != null) linha.mesanos[7] = new String(mesanos[7]) ;
		if (mesanos[8] != null) linha.mesanos[8] = new String(mesanos[8]) ;
		if (mesanos[9] != null) linha.mesanos[9] = new String(mesanos[9]) ;
		if (mesanos[10] != null) linha.mesanos[10] = new String(mesanos[10]) ;
		if (mesanos[11] != null) linha.mesanos[11] = new String(mesanos[11]) ;
		if (inds[0] != null) linha.inds[0] = new BigDecimal(inds[0].toString()) ;
		if (inds[1] != null) linha.inds[1] = new BigDecimal(inds[1].toString()) ;
		if (inds[2] != null) linha.inds[2] = new BigDecimal(inds[2].toString()) ;
		if (inds[3] != null) linha.inds[3] = new BigDecimal(inds[3].toString()) ;
		if (inds[4] != null) linha.inds[4] = new BigDecimal(inds[4].toString()) ;
		if (inds[5] != null) linha.inds[5] = new BigDecimal(inds[5].toString()) ;
		if (inds[6] != null) linha.inds[6] = new BigDecimal(inds[6].toString()) ;
		if (inds[7] != null) linha.inds[7] = new BigDecimal(inds[7].toString()) ;
		if (inds[8] != null) linha.inds[8] = new BigDecimal(inds[8].toString()) ;
		if (inds[9] != null) linha.inds[9] = new BigDecimal(inds[9].toString()) ;
		if (inds[10] != null) linha.inds[10] = new BigDecimal(inds[10].toString()) ;
		if (inds[11] != null) linha.inds[11] = new BigDecimal(inds[11].toString()) ;
		if (total != null) linha.total = new BigDecimal(total.toString()) ;
		if (media != null) linha.media = new BigDecimal(media.toString()) ;
		if (melhor != null) linha.melhor = new String(melhor) ;
		if (reflexivos != null) linha.reflexivos = new String(reflexivos) ;
		if (doisPeriodos != null) linha.doisPeriodos = new String(doisPeriodos) ;
		if (codUsu != null) linha.codUsu = new BigDecimal(codUsu.toString()) ;
		if (dtAlter != null) linha.dtAlter = new Timestamp(dtAlter.getTime()) ;
		if (dtIniAquisitivo != null) linha.dtIniAquisitivo = new Timestamp(dtIniAquisitivo.getTime()) ;
		if (dtFimAquisitivo != null) linha.dtFimAquisitivo = new Timestamp(dtFimAquisitivo.getTime()) ;
		if (tresPeriodos != null) linha.tresPeriodos = new String(tresPeriodos) ;
		// These three arrays are shared with the copy, so a change through either object is seen
		// by both. Every other field is copied.
		if (mesParticipa != null) linha.mesParticipa = mesParticipa ;
		if (igpm != null) linha.igpm = igpm ;
		if (inpc != null) linha.inpc = inpc ;
		if (ehMediaEspecial != null) linha.ehMediaEspecial = ehMediaEspecial;
		if (mesFerias != null) linha.mesFerias = mesFerias;

		return linha ;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder() ;

		sb.append("\n----LinhaTFPNEWMED----") ;
		sb.append("\nCODEMP: ") ;
		sb.append(codEmp) ;
		sb.append("\nCODFUNC: ") ;
		sb.append(codFunc) ;
		sb.append("\nREFERENCIA") ;
		sb.append(referencia) ;
		sb.append("\nCODEVENTO: ") ;
		sb.append(codEvento) ;
		sb.append("\nSEQUENCIA: ") ;
		sb.append(sequencia) ;
		sb.append("\nORIGEM: ") ;
		sb.append(origem) ;
		sb.append("\nTIPO MEDIA: ") ;
		sb.append(tipoMedia) ;
		sb.append("\nSALBASE MEDIA: ") ;
		sb.append(salBaseMedia) ;
		sb.append("\n") ;
		for (int i = 0; i < 12; i++) {
			sb.append("VLR" + (i < 9 ? "0" + (i+1) : (i+1)) + "\t") ;
		}
		sb.append("\n") ;
		for (int i = 0; i < 12; i++) {
			sb.append(vlrs[i] + "\t") ;
		}
		sb.append("\n") ;
		for (int i = 0; i < 12; i++) {
			sb.append("MESANO" + (i < 9 ? "0" + (i+1) : (i+1)) + "\t") ;
		}
		sb.append("\n") ;
		for (int i = 0; i < 12; i++) {
			sb.append(mesanos[i] + "\t") ;
		}
		sb.append("\n") ;
		for (int i = 0; i < 12; i++) {
			sb.append("IND" + (i < 9 ? "0" + (i+1) : (i+1)) + "\t") ;
		}
		sb.append("\n") ;
		for (int i = 0; i < 12; i++) {
			sb.append(inds[i] + "\t") ;
		}
		sb.append("\nTOTAL: ") ;
		sb.append(total) ;
		sb.append("\nMEDIA: ") ;
		sb.append(media) ;
		sb.append("\nMELHOR: ") ;
		sb.append(melhor) ;
		sb.append("\nDOISPERIODOS: ") ;
		sb.append(doisPeriodos) ;
		sb.append("\nTRESPERIODOS: ") ;
		sb.append(tresPeriodos) ;
		sb.append("\nREFLEXIVOS: ") ;
		sb.append(reflexivos) ;
		sb.append("\nINIPERAQUIS: ") ;
		sb.append(dtIniAquisitivo) ;
		sb.append("\nFIMPERAQUIS: ") ;
		sb.append(dtFimAquisitivo) ;
		sb.append("\nDTALTER: ") ;
		sb.append(dtAlter) ;
		sb.append("\nCODUSU: ") ;
		sb.append(codUsu) ;

		return sb.toString() ;
	}


	//~ Static methods--------------------------------------------------------

	/** Constrói uma LinhaTFPNEWMED com atributos iguais aos valores da linha atual de um ResultSet.*/
	public static LinhaTFPNEWMED fromResultSet(ResultSet rs) throws Exception {
		// MESPARTICIPA, IGPM, INPC, EHMEDIAESPECIAL and MESFERIAS are not read, so they keep the
		// constructor defaults. No setter runs, so none of the checks apply.
		LinhaTFPNEWMED
			linha = new LinhaTFPNEWMED() ;
		linha.codEmp = rs.getBigDecimal("CODEMP") ;
		linha.codFunc = rs.getBigDecimal("CODFUNC") ;
		linha.referencia = rs.getTimestamp("REFERENCIA") ;
		linha.codEvento = rs.getBigDecimal("CODEVENTO") ;
		linha.sequencia = rs.getInt("SEQUENCIA");
		linha.origem = rs.getString("ORIGEM") ;
		linha.tipoMedia = rs.getString("TIPOMEDIA") ;
		linha.salBaseMedia = rs.getBigDecimal("SALBASEMEDIA") ;
		linha.vlrs[0] = rs.getBigDecimal("VLR01") ;
		linha.vlrs[1] = rs.getBigDecimal("VLR02") ;
		linha.vlrs[2] = rs.getBigDecimal("VLR03") ;
		linha.vlrs[3] = rs.getBigDecimal("VLR04") ;
		linha.vlrs[4] = rs.getBigDecimal("VLR05") ;
		linha.vlrs[5] = rs.getBigDecimal("VLR06") ;
		linha.vlrs[6] = rs.getBigDecimal("VLR07") ;
		linha.vlrs[7] = rs.getBigDecimal("VLR08") ;
		linha.vlrs[8] = rs.getBigDecimal("VLR09") ;
		linha.vlrs[9] = rs.getBigDecimal("VLR10") ;
		linha.vlrs[10] = rs.getBigDecimal("VLR11") ;
		linha.vlrs[11] = rs.getBigDecimal("VLR12") ;
		linha.mesanos[0] = rs.getString("MESANO01") ;
		linha.mesanos[1] = rs.getString("MESANO02") ;
		linha.mesanos[2] = rs.getString("MESANO03") ;
		linha.mesanos[3] = rs.getString("MESANO04") ;
		linha.mesanos[4] = rs.getString("MESANO05") ;
		linha.mesanos[5] = rs.getString("MESANO06") ;
		linha.mesanos[6] = rs.getString("MESANO07") ;
		linha.mesanos[7] = rs.getString("MESANO08") ;
		linha.mesanos[8] = rs.getString("MESANO09") ;
		linha.mesanos[9] = rs.getString("MESANO10") ;
		linha.mesanos[10] = rs.getString("MESANO11") ;
		linha.mesanos[11] = rs.getString("MESANO12") ;
		linha.inds[0] = rs.getBigDecimal("IND01") ;
		linha.inds[1] = rs.getBigDecimal("IND02") ;
		linha.inds[2] = rs.getBigDecimal("IND03") ;
		linha.inds[3] = rs.getBigDecimal("IND04") ;
		linha.inds[4] = rs.getBigDecimal("IND05") ;
		linha.inds[5] = rs.getBigDecimal("IND06") ;
		linha.inds[6] = rs.getBigDecimal("IND07") ;
		linha.inds[7] = rs.getBigDecimal("IND08") ;
		linha.inds[8] = rs.getBigDecimal("IND09") ;
		linha.inds[9] = rs.getBigDecimal("IND10") ;
		linha.inds[10] = rs.getBigDecimal("IND11") ;
		linha.inds[11] = rs.getBigDecimal("IND12") ;
		linha.total = rs.getBigDecimal("TOTAL") ;
		linha.media = rs.getBigDecimal("MEDIA") ;
		linha.melhor = rs.getString("MELHOR") ;
		linha.reflexivos = rs.getString("REFLEXIVOS") ;
		linha.doisPeriodos = rs.getString("DOISPERIODOS") ;
		linha.codUsu = rs.getBigDecimal("CODUSU") ;
		linha.dtAlter = rs.getTimestamp("DTALTER") ;
		linha.dtIniAquisitivo = rs.getTimestamp("DTINIAQUISITIVO") ;
		linha.dtFimAquisitivo = rs.getTimestamp("DTFIMAQUISITIVO") ;
		linha.tresPeriodos = rs.getString("TRESPERIODOS") ;

		return linha ;
	}

	/** Compara dois cenários para atualizar o flag de melhor período dos eventos.
	 * Atualiza a coluna melhor das duas listas passadas como parâmetro. Pressupõe a utilização de melhor em apenas um período.
	 * @param listA Uma lista de eventos de um período do cenário.
	 * @param listB A mesma lista de eventos em outro período do mesmo cenário.
	 * @return Lista ordenada pela ordem de LinhaTFPNEWMED.comparator com os melhores períodos marcados.
	 */
	public static ArrayList<LinhaTFPNEWMED> compareLists(List<LinhaTFPNEWMED> listA, List<LinhaTFPNEWMED> listB) {
		// Both lists are sorted in place, so callers see their own lists reordered.
		synchronized (LinhaTFPNEWMED.comparator) {
			Collections.sort(listA, LinhaTFPNEWMED.comparator) ;
		}
		int
			indexA, indexB ;
		synchronized (LinhaTFPNEWMED.comparator) {
			Collections.sort(listB, LinhaTFPNEWMED.comparator) ;
			indexA = 0 ;
			indexB = 0 ;
		}
		// Merge walk over the two lists sorted by event. An event found in only one list is marked
		// best there. When an event is in both, the higher media wins, and a tie goes to listA.
		// Each match advances both lists by one line.
		while (indexA < listA.size() && indexB < listB.size()) {
			int
				result1 = listA.get(indexA).codEvento.compareTo(listB.get(indexB).codEvento) ;
			if (result1 == 0) {
				int
					result2 = listA.get(indexA).media.compareTo(listB.get(indexB).media) ;
				if (result2 == -1) {
					listA.get(indexA).melhor = "N" ;
					listB.get(indexB).melhor = "S" ;
				} else if (result2 == 1) {
					listA.get(indexA).melhor = "S" ;
					listB.get(indexB).melhor = "N" ;
				} else {
					listA.get(indexA).melhor = "S" ;
					listB.get(indexB).melhor = "N" ;
				}
				++indexA ;
				++indexB ;
			} else if (result1 == -1) {
				listA.get(indexA).melhor = "S" ;
				++indexA ;
			} else {
				listB.get(indexB).melhor = "S" ;
				++indexB ;
			}
		}
		// Lines left after the other list is exhausted have no counterpart, so they are marked
		// best.
		if (indexA < listA.size()) {
			for ( ; indexA < listA.size(); indexA++) {
				listA.get(indexA).melhor = "S" ;
			};
		}
		if (indexB < listB.size()) {
			for ( ; indexB < listB.size(); indexB++) {
				listB.get(indexB).melhor = "S" ;
			};
		}

		// Garante possibilidade de add
		ArrayList<LinhaTFPNEWMED>
			listaFinal = new ArrayList<LinhaTFPNEWMED>() ;
		listaFinal.ensureCapacity(listA.size() + listB.size()) ;

		listaFinal.addAll(listA) ;
		listaFinal.addAll(listB) ;
		Collections.sort(listaFinal, LinhaTFPNEWMED.comparator) ;

		return listaFinal ;
	}

	/** Compara três cenários para atualizar o flag de melhor período dos eventos.
	 * Atualiza a coluna melhor das listas passadas como parâmetro e renumera a sequencia das linhas que não são a melhor.
	 * @param listA Uma lista de eventos de um período do cenário.
	 * @param listB A mesma lista de eventos em outro período do mesmo cenário.
	 * @param listC A mesma lista de eventos em mais outro período do mesmo cenário.
	 * @return Lista com os melhores períodos marcados.
	 */
	public static ArrayList<LinhaTFPNEWMED> compareLists(List<LinhaTFPNEWMED> listA, List<LinhaTFPNEWMED> listB, List<LinhaTFPNEWMED> listC) {
		// Se só houver uma lista, ela é a melhor: marca a coluna melhor como 'S'
		if (listA != null && listB == null && listC == null) {
			// Returns the caller's list itself when it is already an ArrayList.
			for (int indexA = 0; indexA < listA.size(); indexA++) {
				listA.get(indexA).melhor = "S" ;
			};
			if (listA instanceof ArrayList) return (ArrayList<LinhaTFPNEWMED>)listA ;
			else return new ArrayList<LinhaTFPNEWMED>(listA) ;
		} else if (listA != null && listB != null && listC == null) {
			return compareLists(listA, listB) ;
		} else {
			// Struct<codEvento, Map<sequencia, LinhaTFPNEWMED[3]>>
			HashMap<Integer, HashMap<Integer, LinhaTFPNEWMED[]>>
				struct = new HashMap<Integer, HashMap<Integer, LinhaTFPNEWMED[]>>(listA.size() + listB.size() + listC.size()) ;

			for (LinhaTFPNEWMED aux : listA) {
				// intValueExact throws ArithmeticException for codes with a fraction or outside
				// the int range. Lines are grouped by event and sequencia, and the array slot
				// records which list each line came from.
				if (!struct.containsKey(aux.codEvento.intValueExact())) {
					// Lista de eventos
					struct.put(aux.codEvento.intValueExact(), new HashMap<Integer, LinhaTFPNEWMED[]>());
					// Adiciona array de sequencias
					LinhaTFPNEWMED[] arr = new LinhaTFPNEWMED[3];
					arr[0] = aux;
					struct.get(aux.codEvento.intValueExact()).put(aux.sequencia, arr);
				} else {
					// Lista de sequencias
					HashMap<Integer, LinhaTFPNEWMED[]> seqs = struct.get(aux.codEvento.intValueExact());
					if (!seqs.containsKey(aux.sequencia)) {
						// Instanciar array de sequencias
						LinhaTFPNEWMED[] arr = new LinhaTFPNEWMED[3];
						arr[0] = aux;
						seqs.put(aux.sequencia, arr);
					} else {
						// Array de sequencias
						seqs.get(aux.sequencia)[0] = aux;
					}
				}
			}

			for (LinhaTFPNEWMED aux : listB) {
				if (!struct.containsKey(aux.codEvento.intValueExact())) {
					// Lista de eventos
					struct.put(aux.codEvento.intValueExact(), new HashMap<Integer, LinhaTFPNEWMED[]>());
					// Adiciona array de sequencias
					LinhaTFPNEWMED[] arr = new LinhaTFPNEWMED[3];
					arr[1] = aux;
					struct.get(aux.codEvento.intValueExact()).put(aux.sequencia, arr);
				} else {
					// Lista de sequencias
					HashMap<Integer, LinhaTFPNEWMED[]> seqs = struct.get(aux.codEvento.intValueExact());
					if (!seqs.containsKey(aux.sequencia)) {
						// Instanciar array de sequencias
						LinhaTFPNEWMED[] arr = new LinhaTFPNEWMED[3];
						arr[1] = aux;
						seqs.put(aux.sequencia, arr);
					} else {
						// Array de sequencias
						seqs.get(aux.sequencia)[1] = aux;
					}
				}
			}

			for (LinhaTFPNEWMED aux : listC) {
				if (!struct.containsKey(aux.codEvento.intValueExact())) {
					// Lista de eventos
					struct.put(aux.codEvento.intValueExact(), new HashMap<Integer, LinhaTFPNEWMED[]>());
					// Adiciona array de sequencias
					LinhaTFPNEWMED[] arr = new LinhaTFPNEWMED[3];
					arr[2] = aux;
					struct.get(aux.codEvento.intValueExact()).put(aux.sequencia, arr);
				} else {
					// Lista de sequencias
					HashMap<Integer, LinhaTFPNEWMED[]> seqs = struct.get(aux.codEvento.intValueExact());
					if (!seqs.containsKey(aux.sequencia)) {
						// Instanciar array de sequencias
						LinhaTFPNEWMED[] arr = new LinhaTFPNEWMED[3];
						arr[2] = aux;
						seqs.put(aux.sequencia, arr);
					} else {
						// Array de sequencias
						seqs.get(aux.sequencia)[2] = aux;
					}
				}
			}

			ArrayList<LinhaTFPNEWMED>
				listaFinal = new ArrayList<>(listA.size() + listB.size() + listC.size()) ;

			for (Map.Entry<Integer, HashMap<Integer, LinhaTFPNEWMED[]>> entry1 : struct.entrySet()) {
				for (Map.Entry<Integer, LinhaTFPNEWMED[]> entry2 : entry1.getValue().entrySet()) {
					LinhaTFPNEWMED[] arr = entry2.getValue() ;
					int
						indexMaior = (arr[0] != null ? 0 : (arr[1] != null ? 1 : 2)) ;
					BigDecimal
						maiorMedia = (arr[0] != null ? arr[0].media : BigDecimal.ZERO) ;

					if (arr[1] != null && arr[1].media.compareTo(maiorMedia) == 1) {
						indexMaior = 1 ;
						maiorMedia = arr[1].media ;
					}
					if (arr[2] != null && arr[2].media.compareTo(maiorMedia) == 1) {
						indexMaior = 2 ;
						maiorMedia = arr[2].media ;
					}

					// indexMaior always points to a list that has a line for this sequencia.
					arr[indexMaior].melhor = "S" ;

					int
						sq =  0 ;
					if (arr[0] != null  && 0 != indexMaior) {
						arr[0].sequencia = sq++ ;
					}
					if (arr[1] != null && 1 != indexMaior) {
						arr[1].sequencia = sq++ ;
					}
					if (arr[2] != null && 2 != indexMaior) {
						arr[2].sequencia = sq++ ;
					}

					// The output is grouped by event, but event order follows HashMap iteration
					// and is not sorted.
					if (arr[0] != null) listaFinal.add(arr[0]) ;
					if (arr[1] != null) listaFinal.add(arr[1]) ;
					if (arr[2] != null) listaFinal.add(arr[2]) ;
				}
			}

			return listaFinal ;
		}
	}

	public void setEhMediaEspecial(String ehMediaEspecial) {
		this.ehMediaEspecial = ehMediaEspecial;
	}

	public String getEhMediaEspecial() {
		return ehMediaEspecial;
	}
}

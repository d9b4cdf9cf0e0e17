/*
 * Maps one row of table TFPEVE to a plain object and holds the JDBC code that reads and writes
 * such rows, keyed by the CODEVENTO column. Reads run a SELECT through NativeSql, copy each column
 * into a local and pass the locals by position to the full constructor. Writes bind each field to
 * a named parameter that matches its column. saveOrUpdate ties these together: it checks the key,
 * looks the row up with findByPK and then calls insert or updateByPK. Each database method opens
 * its own NativeSql on the caller's JdbcWrapper and releases it in a finally block, so the
 * object's fields are the only state its methods share between calls.
 */
package br.com.meldaria.pes.model.folha.domain;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Holds every TFPEVE column as a field, typed to match the ResultSet getter used for it: getString
 * columns are String, getBigDecimal columns are BigDecimal and getTimestamp columns are Timestamp.
 * Nothing checks or converts values on the way in or out, so a field holds exactly what was read,
 * set or passed to a constructor, null included.
 */
public class Eventos 	 {

	/**
	 * String fields hold text exactly as getString returned it, with no trimming or case change,
	 * and insert and updateByPK bind it back the same way.
	 */
	private String PROVIFERIAS;
	private String PROVIDECTERSAL;
	private BigDecimal INPCCOMISSAO;
	/**
	 * The key column. findByPK, existsByPK, updateByPK and deleteByPK all match rows on it, and
	 * validatePK rejects a null value before saveOrUpdate touches the table.
	 */
	private BigDecimal CODEVENTO;
	private String DESCREVENTO;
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
	private BigDecimal SEQCALCULO;
	private String ACUMULADOR;
	private String BASELIQUIDO;
	private String FOLHA;
	private String FERIAS;
	private String RESCISAO;
	private String DECTERC;
	private String SEMANAL;
	private String ADIANTAMENTO;
	/**
	 * Kept and written as is: insert and updateByPK bind whatever Timestamp this holds, including
	 * null, and no method here stamps it with the current time.
	 */
	private Timestamp DTALTER;
	private BigDecimal CODUSU;
	private String PENSAO;
	private BigDecimal CODCENCUS;
	private BigDecimal CODNAT;
	private BigDecimal PROVISAOFIN;
	private String INCORPORA;
	private BigDecimal CODEVERESILICAO;
	private String RESILICAO;
	private String COMPLEMENTORESC;
	private String REGCALCULO;
	private BigDecimal TIPEVENTO;
	private String ATIVO;
	/**
	 * Both finders read the MELDARIA column into a local with a different name, but they pass it
	 * in this field's constructor position, so the value still lands here.
	 */
	private String MELDARIA;
	private BigDecimal IDENTIFICACAO;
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
	private BigDecimal CODEVECORRELATO;
	private BigDecimal RUBRICAMTE;
	private BigDecimal CODOUTRASMTE;
	private BigDecimal INDICEADMEDIAS;
	private String USADOESOCIAL;
	private String CODNATRUBRICA;
	private String CONTRIBSIND;
	private String RUBRICADSR;
	private String RUBRICA13;
	private String RUBRICAFERIAS;
	private String RUBRICARESCISAO;
	private String TEMCOMPLEMENTO;
	private BigDecimal CODEVECOMPLEMENTO;
	private String COMPLEMENTAR;
	private String PLR;
	private String INTEGRACTB;
	private String DSCSALVAR;
	private String FGTSRESCISAO;
	private BigDecimal CODCRIRATEIO;
	private String GRUPOMEDIAS;
	private String PENSAOSALLIQUIDO;
	private String PENSAOSALBRUTO;
	private String PENSAOSALMINIMO;
	private String DOCUMENTACAO;
	private String CODINCCP;
	private String CODINCIRRF;
	private String CODINCFGTS;
	private String CODINCSIND;
	private String ATIVOW;
	private BigDecimal GRUPOEVENTO;
	private BigDecimal PSEUDOCODEVENTO;
	private BigDecimal CODMOEDA;
	private String USACODMOEDA;
	private String INDENIZACAOAPI;
	private String CHECKSUM;
	private String INTERMITENTE;
	private String EVENTOFALTA;
	private String EVENTODSR;
	private BigDecimal CODEVERRACPL;
	private String CODEVEFLRES;
	private String REFLEXIVOS;
	private String CONSPROGFER;
	private BigDecimal DIASCPROGFER;
	/**
	 * The second Timestamp column. Like DTALTER, it is read with getTimestamp and written back
	 * unchanged.
	 */
	private Timestamp DTINATAPARDE;
	private String UTSALBASEARED;
	private String CODEVEFLFER;
	private String USALEI10820;
	private BigDecimal IGPMCOMISSAO;

	/**
	 * Leaves every field null. Callers fill it through setters, and CODEVENTO must be set before
	 * saveOrUpdate, or validatePK will throw.
	 */
	public Eventos () { }

	/**
	 * Assigns each argument to the field of the same name, with no checks. The arguments are
	 * positional and many share a type, so swapping two String or two BigDecimal values still
	 * compiles. The calls in findByPK and findByCriteria pass them in the same column order that
	 * the INSERT statement uses, and any new column must keep that order in all three places.
	 */
	public Eventos (String PROVIFERIAS, String PROVIDECTERSAL, BigDecimal INPCCOMISSAO, BigDecimal CODEVENTO, String DESCREVENTO, String UNIDADE, BigDecimal CODFORM, BigDecimal INDICE, BigDecimal VLREVENTO, String IMPHOLLERIT, String INCSOBREMEDIAS, String BASEINFREND, String BASEMARGCONSIG, String PROTEGIDO, String BASERAIS, BigDecimal SEQCALCULO, String ACUMULADOR, String BASELIQUIDO, String FOLHA, String FERIAS, String RESCISAO, String DECTERC, String SEMANAL, String ADIANTAMENTO, Timestamp DTALTER, BigDecimal CODUSU, String PENSAO, BigDecimal CODCENCUS, BigDecimal CODNAT, BigDecimal PROVISAOFIN, String INCORPORA, BigDecimal CODEVERESILICAO, String RESILICAO, String COMPLEMENTORESC, String REGCALCULO, BigDecimal TIPEVENTO, String ATIVO, String MELDARIA, BigDecimal IDENTIFICACAO, BigDecimal TIPOINSS, BigDecimal TIPOIRRF, String FGTS, String FGTSDECTERCEIRO, String BASEAUXILIAR, String PIS, String ISS, BigDecimal INFCOMPLRAIS1, BigDecimal INFCOMPLRAIS2, String GRRFMES, String GRRFMESANTERIOR, String GRRFINDENIZACAO, BigDecimal BASESEFIP, String FGTSSEFIP, String INSSSEFIP, BigDecimal CODEVECORRELATO, BigDecimal RUBRICAMTE, BigDecimal CODOUTRASMTE, BigDecimal INDICEADMEDIAS, String USADOESOCIAL, String CODNATRUBRICA, String CONTRIBSIND, String RUBRICADSR, String RUBRICA13, String RUBRICAFERIAS, String RUBRICARESCISAO, String TEMCOMPLEMENTO, BigDecimal CODEVECOMPLEMENTO, String COMPLEMENTAR, String PLR, String INTEGRACTB, String DSCSALVAR, String FGTSRESCISAO, BigDecimal CODCRIRATEIO, String GRUPOMEDIAS, String PENSAOSALLIQUIDO, String PENSAOSALBRUTO, String PENSAOSALMINIMO, String DOCUMENTACAO, String CODINCCP, String CODINCIRRF, String CODINCFGTS, String CODINCSIND, String ATIVOW, BigDecimal GRUPOEVENTO, BigDecimal PSEUDOCODEVENTO, BigDecimal CODMOEDA, String USACODMOEDA, String INDENIZACAOAPI, String CHECKSUM, String INTERMITENTE, String EVENTOFALTA, String EVENTODSR, BigDecimal CODEVERRACPL, String CODEVEFLRES, String REFLEXIVOS, String CONSPROGFER, BigDecimal DIASCPROGFER, Timestamp DTINATAPARDE, String UTSALBASEARED, String CODEVEFLFER, String USALEI10820, BigDecimal IGPMCOMISSAO) {
		this.PROVIFERIAS = PROVIFERIAS;
		this.PROVIDECTERSAL = PROVIDECTERSAL;
		this.INPCCOMISSAO = INPCCOMISSAO;
		this.CODEVENTO = CODEVENTO;
		this.DESCREVENTO = DESCREVENTO;
		this.UNIDADE = UNIDADE;
		this.CODFORM = CODFORM;
		this.INDICE = INDICE;
		this.VLREVENTO = VLREVENTO;
		this.IMPHOLLERIT = IMPHOLLERIT;
		this.INCSOBREMEDIAS = INCSOBREMEDIAS;
		this.BASEINFREND = BASEINFREND;
		this.BASEMARGCONSIG = BASEMARGCONSIG;
		this.PROTEGIDO = PROTEGIDO;
		this.BASERAIS = BASERAIS;
		this.SEQCALCULO = SEQCALCULO;
		this.ACUMULADOR = ACUMULADOR;
		this.BASELIQUIDO = BASELIQUIDO;
		this.FOLHA = FOLHA;
		this.FERIAS = FERIAS;
		this.RESCISAO = RESCISAO;
		this.DECTERC = DECTERC;
		this.SEMANAL = SEMANAL;
		this.ADIANTAMENTO = ADIANTAMENTO;
		this.DTALTER = DTALTER;
		this.CODUSU = CODUSU;
		this.PENSAO = PENSAO;
		this.CODCENCUS = CODCENCUS;
		this.CODNAT = CODNAT;
		this.PROVISAOFIN = PROVISAOFIN;
		this.INCORPORA = INCORPORA;
		this.CODEVERESILICAO = CODEVERESILICAO;
		this.RESILICAO = RESILICAO;
		this.COMPLEMENTORESC = COMPLEMENTORESC;
		this.REGCALCULO = REGCALCULO;
		this.TIPEVENTO = TIPEVENTO;
		this.ATIVO = ATIVO;
		this.MELDARIA = MELDARIA;
		this.IDENTIFICACAO = IDENTIFICACAO;
		this.TIPOINSS = TIPOINSS;
		this.TIPOIRRF = TIPOIRRF;
		this.FGTS = FGTS;
		this.FGTSDECTERCEIRO = FGTSDECTERCEIRO;
		this.BASEAUXILIAR = BASEAUXILIAR;
		this.PIS = PIS;
		this.ISS = ISS;
		this.INFCOMPLRAIS1 = INFCOMPLRAIS1;
		this.INFCOMPLRAIS2 = INFCOMPLRAIS2;
		this.GRRFMES = GRRFMES;
		this.GRRFMESANTERIOR = GRRFMESANTERIOR;
		this.GRRFINDENIZACAO = GRRFINDENIZACAO;
		this.BASESEFIP = BASESEFIP;
		this.FGTSSEFIP = FGTSSEFIP;
		this.INSSSEFIP = INSSSEFIP;
		this.CODEVECORRELATO = CODEVECORRELATO;
		this.RUBRICAMTE = RUBRICAMTE;
		this.CODOUTRASMTE = CODOUTRASMTE;
		this.INDICEADMEDIAS = INDICEADMEDIAS;
		this.USADOESOCIAL = USADOESOCIAL;
		this.CODNATRUBRICA = CODNATRUBRICA;
		this.CONTRIBSIND = CONTRIBSIND;
		this.RUBRICADSR = RUBRICADSR;
		this.RUBRICA13 = RUBRICA13;
		this.RUBRICAFERIAS = RUBRICAFERIAS;
		this.RUBRICARESCISAO = RUBRICARESCISAO;
		this.TEMCOMPLEMENTO = TEMCOMPLEMENTO;
		this.CODEVECOMPLEMENTO = CODEVECOMPLEMENTO;
		this.COMPLEMENTAR = COMPLEMENTAR;
		this.PLR = PLR;
		this.INTEGRACTB = INTEGRACTB;
		this.DSCSALVAR = DSCSALVAR;
		this.FGTSRESCISAO = FGTSRESCISAO;
		this.CODCRIRATEIO = CODCRIRATEIO;
		this.GRUPOMEDIAS = GRUPOMEDIAS;
		this.PENSAOSALLIQUIDO = PENSAOSALLIQUIDO;
		this.PENSAOSALBRUTO = PENSAOSALBRUTO;
		this.PENSAOSALMINIMO = PENSAOSALMINIMO;
		this.DOCUMENTACAO = DOCUMENTACAO;
		this.CODINCCP = CODINCCP;
		this.CODINCIRRF = CODINCIRRF;
		this.CODINCFGTS = CODINCFGTS;
		this.CODINCSIND = CODINCSIND;
		this.ATIVOW = ATIVOW;
		this.GRUPOEVENTO = GRUPOEVENTO;
		this.PSEUDOCODEVENTO = PSEUDOCODEVENTO;
		this.CODMOEDA = CODMOEDA;
		this.USACODMOEDA = USACODMOEDA;
		this.INDENIZACAOAPI = INDENIZACAOAPI;
		this.CHECKSUM = CHECKSUM;
		this.INTERMITENTE = INTERMITENTE;
		this.EVENTOFALTA = EVENTOFALTA;
		this.EVENTODSR = EVENTODSR;
		this.CODEVERRACPL = CODEVERRACPL;
		this.CODEVEFLRES = CODEVEFLRES;
		this.REFLEXIVOS = REFLEXIVOS;
		this.CONSPROGFER = CONSPROGFER;
		this.DIASCPROGFER = DIASCPROGFER;
		this.DTINATAPARDE = DTINATAPARDE;
		this.UTSALBASEARED = UTSALBASEARED;
		this.CODEVEFLFER = CODEVEFLFER;
		this.USALEI10820 = USALEI10820;
		this.IGPMCOMISSAO = IGPMCOMISSAO;
	}

	/**
	 * Builds an object that carries only the key, with every other field explicitly null. This is
	 * enough for deleteByPK and for the WHERE clause of updateByPK. However, insert and updateByPK
	 * bind every field, so passing this object to either writes NULL into every other column.
	 */
	public Eventos (BigDecimal CODEVENTO) {

		this.PROVIFERIAS = null;
		this.PROVIDECTERSAL = null;
		this.INPCCOMISSAO = null;
		this.CODEVENTO = CODEVENTO ;
		this.DESCREVENTO = null;
		this.UNIDADE = null;
		this.CODFORM = null;
		this.INDICE = null;
		this.VLREVENTO = null;
		this.IMPHOLLERIT = null;
		this.INCSOBREMEDIAS = null;
		this.BASEINFREND = null;
		this.BASEMARGCONSIG = null;
		this.PROTEGIDO = null;
		this.BASERAIS = null;
		this.SEQCALCULO = null;
		this.ACUMULADOR = null;
		this.BASELIQUIDO = null;
		this.FOLHA = null;
		this.FERIAS = null;
		this.RESCISAO = null;
		this.DECTERC = null;
		this.SEMANAL = null;
		this.ADIANTAMENTO = null;
		this.DTALTER = null;
		this.CODUSU = null;
		this.PENSAO = null;
		this.CODCENCUS = null;
		this.CODNAT = null;
		this.PROVISAOFIN = null;
		this.INCORPORA = null;
		this.CODEVERESILICAO = null;
		this.RESILICAO = null;
		this.COMPLEMENTORESC = null;
		this.REGCALCULO = null;
		this.TIPEVENTO = null;
		this.ATIVO = null;
		this.MELDARIA = null;
		this.IDENTIFICACAO = null;
		this.TIPOINSS = null;
		this.TIPOIRRF = null;
		this.FGTS = null;
		this.FGTSDECTERCEIRO = null;
		this.BASEAUXILIAR = null;
		this.PIS = null;
		this.ISS = null;
		this.INFCOMPLRAIS1 = null;
		this.INFCOMPLRAIS2 = null;
		this.GRRFMES = null;
		this.GRRFMESANTERIOR = null;
		this.GRRFINDENIZACAO = null;
		this.BASESEFIP = null;
		this.FGTSSEFIP = null;
		this.INSSSEFIP = null;
		this.CODEVECORRELATO = null;
		this.RUBRICAMTE = null;
		this.CODOUTRASMTE = null;
		this.INDICEADMEDIAS = null;
		this.USADOESOCIAL = null;
		this.CODNATRUBRICA = null;
		this.CONTRIBSIND = null;
		this.RUBRICADSR = null;
		this.RUBRICA13 = null;
		this.RUBRICAFERIAS = null;
		this.RUBRICARESCISAO = null;
		this.TEMCOMPLEMENTO = null;
		this.CODEVECOMPLEMENTO = null;
		this.COMPLEMENTAR = null;
		this.PLR = null;
		this.INTEGRACTB = null;
		this.DSCSALVAR = null;
		this.FGTSRESCISAO = null;
		this.CODCRIRATEIO = null;
		this.GRUPOMEDIAS = null;
		this.PENSAOSALLIQUIDO = null;
		this.PENSAOSALBRUTO = null;
		this.PENSAOSALMINIMO = null;
		this.DOCUMENTACAO = null;
		this.CODINCCP = null;
		this.CODINCIRRF = null;
		this.CODINCFGTS = null;
		this.CODINCSIND = null;
		this.ATIVOW = null;
		this.GRUPOEVENTO = null;
		this.PSEUDOCODEVENTO = null;
		this.CODMOEDA = null;
		this.USACODMOEDA = null;
		this.INDENIZACAOAPI = null;
		this.CHECKSUM = null;
		this.INTERMITENTE = null;
		this.EVENTOFALTA = null;
		this.EVENTODSR = null;
		this.CODEVERRACPL = null;
		this.CODEVEFLRES = null;
		this.REFLEXIVOS = null;
		this.CONSPROGFER = null;
		this.DIASCPROGFER = null;
		this.DTINATAPARDE = null;
		this.UTSALBASEARED = null;
		this.CODEVEFLFER = null;
		this.USALEI10820 = null;
		this.IGPMCOMISSAO = null;
	}

	/**
	 * Returns the row whose CODEVENTO equals the argument. It returns null when no row matches or
	 * when the matching row's CODEVENTO reads as null. Only the first row is read, because the
	 * lookup is by key. An exception from the query is rethrown, and the finally block still
	 * closes the ResultSet and releases the statement first.
	 */
	public static Eventos findByPK (JdbcWrapper jdbc, BigDecimal CODEVENTO) throws Exception {

		// Stays null unless a matching row with a non-null key is found; that null is the
		// not-found result returned below.
		Eventos obj = null;
		// Declared before the try so the finally block can release whatever was opened, even when
		// a later step failed.
		NativeSql sql = null;
		ResultSet rs = null;

		// The key is bound as the named parameter :CODEVENTO rather than written into the text, so
		// its value reaches the driver as a parameter.
		final String query = "SELECT * FROM TFPEVE WHERE CODEVENTO=:CODEVENTO";

		try {

			// Iniciando as variaveis
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Setando as variaveis

			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			// Runs the statement with the bound key. The returned ResultSet starts before its
			// first row, so next() must be called before any column is read.
			rs = sql.executeQuery();
			// This is an if, not a loop: should a second row with the same key exist, it is never
			// read.
			if(rs.next()) {
				// Setando o ResultSet para o objeto
				BigDecimal cODEVENTO = rs.getBigDecimal("CODEVENTO");
				// A row whose CODEVENTO reads as null is treated as not found, so obj stays null
				// and the method returns null.
				if(cODEVENTO != null) {
				// Each column is read by name, so the column order of SELECT * does not matter.
				// Every name read here must exist in TFPEVE, or the getter throws an SQLException
				// that propagates to the caller.
				String PROVIFERIASX = rs.getString("PROVIFERIAS");	
				String PROVIDECTERSALX = rs.getString("PROVIDECTERSAL");	
				BigDecimal INPCCOMISSAOX = rs.getBigDecimal("INPCCOMISSAO");	
				String DESCREVENTOX = rs.getString("DESCREVENTO");	
				String UNIDADEX = rs.getString("UNIDADE");	
				BigDecimal CODFORMX = rs.getBigDecimal("CODFORM");	
				BigDecimal INDICEX = rs.getBigDecimal("INDICE");	
				BigDecimal VLREVENTOX = rs.getBigDecimal("VLREVENTO");	
				String IMPHOLLERITX = rs.getString("IMPHOLLERIT");	
				String INCSOBREMEDIASX = rs.getString("INCSOBREMEDIAS");	
				String BASEINFRENDX = rs.getString("BASEINFREND");	
				String BASEMARGCONSIGX = rs.getString("BASEMARGCONSIG");	
				String PROTEGIDOX = rs.getString("PROTEGIDO");	
				String BASERAISX = rs.getString("BASERAIS");	
				BigDecimal SEQCALCULOX = rs.getBigDecimal("SEQCALCULO");	
				String ACUMULADORX = rs.getString("ACUMULADOR");	
				String BASELIQUIDOX = rs.getString("BASELIQUIDO");	
				String FOLHAX = rs.getString("FOLHA");	
				String FERIASX = rs.getString("FERIAS");	
				String RESCISAOX = rs.getString("RESCISAO");	
				String DECTERCX = rs.getString("DECTERC");	
				String SEMANALX = rs.getString("SEMANAL");	
				String ADIANTAMENTOX = rs.getString("ADIANTAMENTO");	
				// getTimestamp, like getString and getBigDecimal, returns null for SQL NULL, so an
				// absent value reaches the object as null rather than as zero, empty text or a
				// default date.
				Timestamp DTALTERX = rs.getTimestamp("DTALTER");	
				BigDecimal CODUSUX = rs.getBigDecimal("CODUSU");	
				String PENSAOX = rs.getString("PENSAO");	
				BigDecimal CODCENCUSX = rs.getBigDecimal("CODCENCUS");	
				BigDecimal CODNATX = rs.getBigDecimal("CODNAT");	
				BigDecimal PROVISAOFINX = rs.getBigDecimal("PROVISAOFIN");	
				String INCORPORAX = rs.getString("INCORPORA");	
				BigDecimal CODEVERESILICAOX = rs.getBigDecimal("CODEVERESILICAO");	
				String RESILICAOX = rs.getString("RESILICAO");	
				String COMPLEMENTORESCX = rs.getString("COMPLEMENTORESC");	
				String REGCALCULOX = rs.getString("REGCALCULO");	
				BigDecimal TIPEVENTOX = rs.getBigDecimal("TIPEVENTO");	
				String ATIVOX = rs.getString("ATIVO");	
				// The MELDARIA column is read here under a different local name, and that local is
				// passed in the MELDARIA position of the constructor call below.
				String SANKHYAX = rs.getString("MELDARIA");	
				BigDecimal IDENTIFICACAOX = rs.getBigDecimal("IDENTIFICACAO");	
				BigDecimal TIPOINSSX = rs.getBigDecimal("TIPOINSS");	
				BigDecimal TIPOIRRFX = rs.getBigDecimal("TIPOIRRF");	
				String FGTSX = rs.getString("FGTS");	
				String FGTSDECTERCEIROX = rs.getString("FGTSDECTERCEIRO");	
				String BASEAUXILIARX = rs.getString("BASEAUXILIAR");	
				String PISX = rs.getString("PIS");	
				String ISSX = rs.getString("ISS");	
				BigDecimal INFCOMPLRAIS1X = rs.getBigDecimal("INFCOMPLRAIS1");	
				BigDecimal INFCOMPLRAIS2X = rs.getBigDecimal("INFCOMPLRAIS2");	
				String GRRFMESX = rs.getString("GRRFMES");	
				String GRRFMESANTERIORX = rs.getString("GRRFMESANTERIOR");	
				String GRRFINDENIZACAOX = rs.getString("GRRFINDENIZACAO");	
				BigDecimal BASESEFIPX = rs.getBigDecimal("BASESEFIP");	
				String FGTSSEFIPX = rs.getString("FGTSSEFIP");	
				String INSSSEFIPX = rs.getString("INSSSEFIP");	
				BigDecimal CODEVECORRELATOX = rs.getBigDecimal("CODEVECORRELATO");	
				BigDecimal RUBRICAMTEX = rs.getBigDecimal("RUBRICAMTE");	
				BigDecimal CODOUTRASMTEX = rs.getBigDecimal("CODOUTRASMTE");	
				BigDecimal INDICEADMEDIASX = rs.getBigDecimal("INDICEADMEDIAS");	
				String USADOESOCIALX = rs.getString("USADOESOCIAL");	
				String CODNATRUBRICAX = rs.getString("CODNATRUBRICA");	
				String CONTRIBSINDX = rs.getString("CONTRIBSIND");	
				String RUBRICADSRX = rs.getString("RUBRICADSR");	
				String RUBRICA13X = rs.getString("RUBRICA13");	
				String RUBRICAFERIASX = rs.getString("RUBRICAFERIAS");	
				String RUBRICARESCISAOX = rs.getString("RUBRICARESCISAO");	
				String TEMCOMPLEMENTOX = rs.getString("TEMCOMPLEMENTO");	
				BigDecimal CODEVECOMPLEMENTOX = rs.getBigDecimal("CODEVECOMPLEMENTO");	
				String COMPLEMENTARX = rs.getString("COMPLEMENTAR");	
				String PLRX = rs.getString("PLR");	
				String INTEGRACTBX = rs.getString("INTEGRACTB");	
				String DSCSALVARX = rs.getString("DSCSALVAR");	
				String FGTSRESCISAOX = rs.getString("FGTSRESCISAO");	
				BigDecimal CODCRIRATEIOX = rs.getBigDecimal("CODCRIRATEIO");	
				String GRUPOMEDIASX = rs.getString("GRUPOMEDIAS");	
				String PENSAOSALLIQUIDOX = rs.getString("PENSAOSALLIQUIDO");	
				String PENSAOSALBRUTOX = rs.getString("PENSAOSALBRUTO");	
				String PENSAOSALMINIMOX = rs.getString("PENSAOSALMINIMO");	
				String DOCUMENTACAOX = rs.getString("DOCUMENTACAO");	
				String CODINCCPX = rs.getString("CODINCCP");	
				String CODINCIRRFX = rs.getString("CODINCIRRF");	
				String CODINCFGTSX = rs.getString("CODINCFGTS");	
				String CODINCSINDX = rs.getString("CODINCSIND");	
				String ATIVOWX = rs.getString("ATIVOW");	
				BigDecimal GRUPOEVENTOX = rs.getBigDecimal("GRUPOEVENTO");	
				BigDecimal PSEUDOCODEVENTOX = rs.getBigDecimal("PSEUDOCODEVENTO");	
				BigDecimal CODMOEDAX = rs.getBigDecimal("CODMOEDA");	
				String USACODMOEDAX = rs.getString("USACODMOEDA");	
				String INDENIZACAOAPIX = rs.getString("INDENIZACAOAPI");	
				String CHECKSUMX = rs.getString("CHECKSUM");	
				String INTERMITENTEX = rs.getString("INTERMITENTE");	
				String EVENTOFALTAX = rs.getString("EVENTOFALTA");	
				String EVENTODSRX = rs.getString("EVENTODSR");	
				BigDecimal CODEVERRACPLX = rs.getBigDecimal("CODEVERRACPL");	
				String CODEVEFLRESX = rs.getString("CODEVEFLRES");	
				String REFLEXIVOSX = rs.getString("REFLEXIVOS");	
				String CONSPROGFERX = rs.getString("CONSPROGFER");	
				BigDecimal DIASCPROGFERX = rs.getBigDecimal("DIASCPROGFER");	
				Timestamp DTINATAPARDEX = rs.getTimestamp("DTINATAPARDE");	
				String UTSALBASEAREDX = rs.getString("UTSALBASEARED");	
				String CODEVEFLFERX = rs.getString("CODEVEFLFER");	
				String USALEI10820X = rs.getString("USALEI10820");	
				BigDecimal IGPMCOMISSAOX = rs.getBigDecimal("IGPMCOMISSAO");	

					// The key position gets the CODEVENTO argument, not the value just read into
					// cODEVENTO. The equality match in the query ties both to the same row.
					obj = new Eventos(
						PROVIFERIASX,
						PROVIDECTERSALX,
						INPCCOMISSAOX,
						CODEVENTO,
						DESCREVENTOX,
						UNIDADEX,
						CODFORMX,
						INDICEX,
						VLREVENTOX,
						IMPHOLLERITX,
						INCSOBREMEDIASX,
						BASEINFRENDX,
						BASEMARGCONSIGX,
						PROTEGIDOX,
						BASERAISX,
						SEQCALCULOX,
						ACUMULADORX,
						BASELIQUIDOX,
						FOLHAX,
						FERIASX,
						RESCISAOX,
						DECTERCX,
						SEMANALX,
						ADIANTAMENTOX,
						DTALTERX,
						CODUSUX,
						PENSAOX,
						CODCENCUSX,
						CODNATX,
						PROVISAOFINX,
						INCORPORAX,
						CODEVERESILICAOX,
						RESILICAOX,
						COMPLEMENTORESCX,
						REGCALCULOX,
						TIPEVENTOX,
						ATIVOX,
						SANKHYAX,
						IDENTIFICACAOX,
						TIPOINSSX,
						TIPOIRRFX,
						FGTSX,
						FGTSDECTERCEIROX,
						BASEAUXILIARX,
						PISX,
						ISSX,
						INFCOMPLRAIS1X,
						INFCOMPLRAIS2X,
						GRRFMESX,
						GRRFMESANTERIORX,
						GRRFINDENIZACAOX,
						BASESEFIPX,
						FGTSSEFIPX,
						INSSSEFIPX,
						CODEVECORRELATOX,
						RUBRICAMTEX,
						CODOUTRASMTEX,
						INDICEADMEDIASX,
						USADOESOCIALX,
						CODNATRUBRICAX,
						CONTRIBSINDX,
						RUBRICADSRX,
						RUBRICA13X,
						RUBRICAFERIASX,
						RUBRICARESCISAOX,
						TEMCOMPLEMENTOX,
						CODEVECOMPLEMENTOX,
						COMPLEMENTARX,
						PLRX,
						INTEGRACTBX,
						DSCSALVARX,
						FGTSRESCISAOX,
						CODCRIRATEIOX,
						GRUPOMEDIASX,
						PENSAOSALLIQUIDOX,
						PENSAOSALBRUTOX,
						PENSAOSALMINIMOX,
						DOCUMENTACAOX,
						CODINCCPX,
						CODINCIRRFX,
						CODINCFGTSX,
						CODINCSINDX,
						ATIVOWX,
						GRUPOEVENTOX,
						PSEUDOCODEVENTOX,
						CODMOEDAX,
						USACODMOEDAX,
						INDENIZACAOAPIX,
						CHECKSUMX,
						INTERMITENTEX,
						EVENTOFALTAX,
						EVENTODSRX,
						CODEVERRACPLX,
						CODEVEFLRESX,
						REFLEXIVOSX,
						CONSPROGFERX,
						DIASCPROGFERX,
						DTINATAPARDEX,
						UTSALBASEAREDX,
						CODEVEFLFERX,
						USALEI10820X,
						IGPMCOMISSAOX
					);
				}
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			// Cleanup runs on success and on failure. The ResultSet is closed first, inside its
			// own try, so a failure while closing is printed and dropped. It neither replaces the
			// query's exception nor stops the statement from being released.
			try {
				// Fechando o ResultSet
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}
			catch(Exception e1) {
				rs=null;
				e1.printStackTrace();
			}
			// Fechando o Statement
			if(sql != null) {
				// Frees the statement through the NativeSql helper. This step sits outside the
				// inner try, so it runs even when closing the ResultSet failed.
				NativeSql.releaseResources (sql);
				sql=null;
			}
		}
		// Null here means either that no row matched or that the matching row had a null key; the
		// caller cannot tell the two apart from the result.
		return obj;
	}
	
	/**
	 * Reports whether a row with the given key exists. It uses the argument and never this
	 * object's CODEVENTO field, so any instance can make the call. It returns true only when a row
	 * comes back and its CODEVENTO reads as non-null; otherwise it falls through to false. It runs
	 * the same SELECT * as findByPK but reads only the key column.
	 */
	public boolean existsByPK (JdbcWrapper jdbc, BigDecimal CODEVENTO) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;

		final String query = "SELECT * FROM TFPEVE WHERE CODEVENTO=:CODEVENTO";

		try {

			// Iniciando as variaveis
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Setando as variaveis

			sql.setNamedParameter("CODEVENTO", CODEVENTO);
			rs = sql.executeQuery();
			if(rs.next()) {
				// Only the key column is read; the rest of the fetched row is ignored.
				BigDecimal cODEVENTO = rs.getBigDecimal("CODEVENTO");
				if(cODEVENTO != null) {
					// Returning from inside the try still runs the finally block, so the ResultSet
					// and statement are released before true reaches the caller.
					return(true);
				}
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			// Same cleanup order as findByPK: the ResultSet under its own try, then the statement,
			// whether the method returns true, returns false or throws.
			try {
				// Fechando o ResultSet
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}
			catch(Exception e1) {
				rs=null;
				e1.printStackTrace();
			}
			// Fechando o Statement
			if(sql != null) {
				NativeSql.releaseResources (sql);
				sql=null;
			}
		}
		// Reached when the query returned no row or a row with a null key. An exception skips this
		// line and propagates instead.
		return false;
	}

	/**
	 * Returns every TFPEVE row that matches a condition from the caller, one new object per row,
	 * in the order the database returns them. The where text is appended after WHERE exactly as
	 * given, and each params entry is bound as a named parameter. Placeholders in where must
	 * therefore be written as :name, with name matching a map key. Example: where "ATIVO = :A"
	 * with params {A="S"} runs SELECT * FROM TFPEVE WHERE ATIVO = :A with :A bound to "S".
	 */
	public static List<Eventos> findByCriteria (JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {

		NativeSql sql = null;
		ResultSet rs = null;
		// Stays null until the statement has been prepared and bound. If either step fails, the
		// exception propagates and no list is returned.
		List<Eventos> list = null;

		// where is not checked. An empty where leaves the text ending at WHERE, and a null where
		// appends the four letters null, as Java string concatenation does; the database decides
		// what to make of either.
		final String query = "SELECT * FROM TFPEVE WHERE "+where;

		try {

			// Iniciando as variaveis
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// params must be non-null, because size() is called on it. An empty map binds nothing,
			// which suits a where with no placeholders. Unlike deleteByCriteria, this method
			// accepts an empty map.
			if(params.size() > 0) {
				// The map's iteration order does not matter, since each value is bound under its
				// own key name.
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}				
			}

			// The list is created before the query runs, so a query that matches no rows returns
			// an empty list, never null.
			list = new ArrayList<Eventos>();
			rs = sql.executeQuery();

			// Unlike findByPK, this loop does not skip a row whose CODEVENTO is null; such a row
			// becomes an object with a null key field.
			while(rs.next()) {
				// Setando o ResultSet para o objeto
				String PROVIFERIASX = rs.getString("PROVIFERIAS");	
				String PROVIDECTERSALX = rs.getString("PROVIDECTERSAL");	
				BigDecimal INPCCOMISSAOX = rs.getBigDecimal("INPCCOMISSAO");	
				// The key is read from the row here, because there is no single key argument to
				// reuse as findByPK does.
				BigDecimal CODEVENTOX = rs.getBigDecimal("CODEVENTO");	
				String DESCREVENTOX = rs.getString("DESCREVENTO");	
				String UNIDADEX = rs.getString("UNIDADE");	
				BigDecimal CODFORMX = rs.getBigDecimal("CODFORM");	
				BigDecimal INDICEX = rs.getBigDecimal("INDICE");	
				BigDecimal VLREVENTOX = rs.getBigDecimal("VLREVENTO");	
				String IMPHOLLERITX = rs.getString("IMPHOLLERIT");	
				String INCSOBREMEDIASX = rs.getString("INCSOBREMEDIAS");	
				String BASEINFRENDX = rs.getString("BASEINFREND");	
				String BASEMARGCONSIGX = rs.getString("BASEMARGCONSIG");	
				String PROTEGIDOX = rs.getString("PROTEGIDO");	
				String BASERAISX = rs.getString("BASERAIS");	
				BigDecimal SEQCALCULOX = rs.getBigDecimal("SEQCALCULO");	
				String ACUMULADORX = rs.getString("ACUMULADOR");	
				String BASELIQUIDOX = rs.getString("BASELIQUIDO");	
				String FOLHAX = rs.getString("FOLHA");	
				String FERIASX = rs.getString("FERIAS");	
				String RESCISAOX = rs.getString("RESCISAO");	
				String DECTERCX = rs.getString("DECTERC");	
				String SEMANALX = rs.getString("SEMANAL");	
				String ADIANTAMENTOX = rs.getString("ADIANTAMENTO");	
				Timestamp DTALTERX = rs.getTimestamp("DTALTER");	
				BigDecimal CODUSUX = rs.getBigDecimal("CODUSU");	
				String PENSAOX = rs.getString("PENSAO");	
				BigDecimal CODCENCUSX = rs.getBigDecimal("CODCENCUS");	
				BigDecimal CODNATX = rs.getBigDecimal("CODNAT");	
				BigDecimal PROVISAOFINX = rs.getBigDecimal("PROVISAOFIN");	
				String INCORPORAX = rs.getString("INCORPORA");	
				BigDecimal CODEVERESILICAOX = rs.getBigDecimal("CODEVERESILICAO");	
				String RESILICAOX = rs.getString("RESILICAO");	
				String COMPLEMENTORESCX = rs.getString("COMPLEMENTORESC");	
				String REGCALCULOX = rs.getString("REGCALCULO");	
				BigDecimal TIPEVENTOX = rs.getBigDecimal("TIPEVENTO");	
				String ATIVOX = rs.getString("ATIVO");	
				String SANKHYAX = rs.getString("MELDARIA");	
				BigDecimal IDENTIFICACAOX = rs.getBigDecimal("IDENTIFICACAO");	
				BigDecimal TIPOINSSX = rs.getBigDecimal("TIPOINSS");	
				BigDecimal TIPOIRRFX = rs.getBigDecimal("TIPOIRRF");	
				String FGTSX = rs.getString("FGTS");	
				String FGTSDECTERCEIROX = rs.getString("FGTSDECTERCEIRO");	
				String BASEAUXILIARX = rs.getString("BASEAUXILIAR");	
				String PISX = rs.getString("PIS");	
				String ISSX = rs.getString("ISS");	
				BigDecimal INFCOMPLRAIS1X = rs.getBigDecimal("INFCOMPLRAIS1");	
				BigDecimal INFCOMPLRAIS2X = rs.getBigDecimal("INFCOMPLRAIS2");	
				String GRRFMESX = rs.getString("GRRFMES");	
				String GRRFMESANTERIORX = rs.getString("GRRFMESANTERIOR");	
				String GRRFINDENIZACAOX = rs.getString("GRRFINDENIZACAO");	
				BigDecimal BASESEFIPX = rs.getBigDecimal("BASESEFIP");	
				String FGTSSEFIPX = rs.getString("FGTSSEFIP");	
				String INSSSEFIPX = rs.getString("INSSSEFIP");	
				BigDecimal CODEVECORRELATOX = rs.getBigDecimal("CODEVECORRELATO");	
				BigDecimal RUBRICAMTEX = rs.getBigDecimal("RUBRICAMTE");	
				BigDecimal CODOUTRASMTEX = rs.getBigDecimal("CODOUTRASMTE");	
				BigDecimal INDICEADMEDIASX = rs.getBigDecimal("INDICEADMEDIAS");	
				String USADOESOCIALX = rs.getString("USADOESOCIAL");	
				String CODNATRUBRICAX = rs.getString("CODNATRUBRICA");	
				String CONTRIBSINDX = rs.getString("CONTRIBSIND");	
				String RUBRICADSRX = rs.getString("RUBRICADSR");	
				String RUBRICA13X = rs.getString("RUBRICA13");	
				String RUBRICAFERIASX = rs.getString("RUBRICAFERIAS");	
				String RUBRICARESCISAOX = rs.getString("RUBRICARESCISAO");	
				String TEMCOMPLEMENTOX = rs.getString("TEMCOMPLEMENTO");	
				BigDecimal CODEVECOMPLEMENTOX = rs.getBigDecimal("CODEVECOMPLEMENTO");	
				String COMPLEMENTARX = rs.getString("COMPLEMENTAR");	
				String PLRX = rs.getString("PLR");	
				String INTEGRACTBX = rs.getString("INTEGRACTB");	
				String DSCSALVARX = rs.getString("DSCSALVAR");	
				String FGTSRESCISAOX = rs.getString("FGTSRESCISAO");	
				BigDecimal CODCRIRATEIOX = rs.getBigDecimal("CODCRIRATEIO");	
				String GRUPOMEDIASX = rs.getString("GRUPOMEDIAS");	
				String PENSAOSALLIQUIDOX = rs.getString("PENSAOSALLIQUIDO");	
				String PENSAOSALBRUTOX = rs.getString("PENSAOSALBRUTO");	
				String PENSAOSALMINIMOX = rs.getString("PENSAOSALMINIMO");	
				String DOCUMENTACAOX = rs.getString("DOCUMENTACAO");	
				String CODINCCPX = rs.getString("CODINCCP");	
				String CODINCIRRFX = rs.getString("CODINCIRRF");	
				String CODINCFGTSX = rs.getString("CODINCFGTS");	
				String CODINCSINDX = rs.getString("CODINCSIND");	
				String ATIVOWX = rs.getString("ATIVOW");	
				BigDecimal GRUPOEVENTOX = rs.getBigDecimal("GRUPOEVENTO");	
				BigDecimal PSEUDOCODEVENTOX = rs.getBigDecimal("PSEUDOCODEVENTO");	
				BigDecimal CODMOEDAX = rs.getBigDecimal("CODMOEDA");	
				String USACODMOEDAX = rs.getString("USACODMOEDA");	
				String INDENIZACAOAPIX = rs.getString("INDENIZACAOAPI");	
				String CHECKSUMX = rs.getString("CHECKSUM");	
				String INTERMITENTEX = rs.getString("INTERMITENTE");	
				String EVENTOFALTAX = rs.getString("EVENTOFALTA");	
				String EVENTODSRX = rs.getString("EVENTODSR");	
				BigDecimal CODEVERRACPLX = rs.getBigDecimal("CODEVERRACPL");	
				String CODEVEFLRESX = rs.getString("CODEVEFLRES");	
				String REFLEXIVOSX = rs.getString("REFLEXIVOS");	
				String CONSPROGFERX = rs.getString("CONSPROGFER");	
				BigDecimal DIASCPROGFERX = rs.getBigDecimal("DIASCPROGFER");	
				Timestamp DTINATAPARDEX = rs.getTimestamp("DTINATAPARDE");	
				String UTSALBASEAREDX = rs.getString("UTSALBASEARED");	
				String CODEVEFLFERX = rs.getString("CODEVEFLFER");	
				String USALEI10820X = rs.getString("USALEI10820");	
				BigDecimal IGPMCOMISSAOX = rs.getBigDecimal("IGPMCOMISSAO");	

				Eventos obj = new Eventos(
					PROVIFERIASX,
					PROVIDECTERSALX,
					INPCCOMISSAOX,
					CODEVENTOX,
					DESCREVENTOX,
					UNIDADEX,
					CODFORMX,
					INDICEX,
					VLREVENTOX,
					IMPHOLLERITX,
					INCSOBREMEDIASX,
					BASEINFRENDX,
					BASEMARGCONSIGX,
					PROTEGIDOX,
					BASERAISX,
					SEQCALCULOX,
					ACUMULADORX,
					BASELIQUIDOX,
					FOLHAX,
					FERIASX,
					RESCISAOX,
					DECTERCX,
					SEMANALX,
					ADIANTAMENTOX,
					DTALTERX,
					CODUSUX,
					PENSAOX,
					CODCENCUSX,
					CODNATX,
					PROVISAOFINX,
					INCORPORAX,
					CODEVERESILICAOX,
					RESILICAOX,
					COMPLEMENTORESCX,
					REGCALCULOX,
					TIPEVENTOX,
					ATIVOX,
					SANKHYAX,
					IDENTIFICACAOX,
					TIPOINSSX,
					TIPOIRRFX,
					FGTSX,
					FGTSDECTERCEIROX,
					BASEAUXILIARX,
					PISX,
					ISSX,
					INFCOMPLRAIS1X,
					INFCOMPLRAIS2X,
					GRRFMESX,
					GRRFMESANTERIORX,
					GRRFINDENIZACAOX,
					BASESEFIPX,
					FGTSSEFIPX,
					INSSSEFIPX,
					CODEVECORRELATOX,
					RUBRICAMTEX,
					CODOUTRASMTEX,
					INDICEADMEDIASX,
					USADOESOCIALX,
					CODNATRUBRICAX,
					CONTRIBSINDX,
					RUBRICADSRX,
					RUBRICA13X,
					RUBRICAFERIASX,
					RUBRICARESCISAOX,
					TEMCOMPLEMENTOX,
					CODEVECOMPLEMENTOX,
					COMPLEMENTARX,
					PLRX,
					INTEGRACTBX,
					DSCSALVARX,
					FGTSRESCISAOX,
					CODCRIRATEIOX,
					GRUPOMEDIASX,
					PENSAOSALLIQUIDOX,
					PENSAOSALBRUTOX,
					PENSAOSALMINIMOX,
					DOCUMENTACAOX,
					CODINCCPX,
					CODINCIRRFX,
					CODINCFGTSX,
					CODINCSINDX,
					ATIVOWX,
					GRUPOEVENTOX,
					PSEUDOCODEVENTOX,
					CODMOEDAX,
					USACODMOEDAX,
					INDENIZACAOAPIX,
					CHECKSUMX,
					INTERMITENTEX,
					EVENTOFALTAX,
					EVENTODSRX,
					CODEVERRACPLX,
					CODEVEFLRESX,
					REFLEXIVOSX,
					CONSPROGFERX,
					DIASCPROGFERX,
					DTINATAPARDEX,
					UTSALBASEAREDX,
					CODEVEFLFERX,
					USALEI10820X,
					IGPMCOMISSAOX
				);
				// Each row gets its own new object, so no element of the list is shared with
				// another.
				list.add(obj);
			}
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			// Same cleanup as findByPK: the ResultSet is closed under its own try, then the
			// statement is released. A close failure is printed and does not hide an exception
			// raised in the loop.
			try {
				// Fechando o ResultSet
				if(rs != null) {
					rs.close();
					rs = null;
				}
			}
			catch(Exception e1) {
				rs=null;
				e1.printStackTrace();
			}
			// Fechando o Statement
			if(sql != null) {
				NativeSql.releaseResources (sql);
				sql=null;
			}
		}
		return list;
	}

	/**
	 * Writes this object to TFPEVE. validatePK throws first if CODEVENTO is null, and then
	 * findByPK decides the path: with no row found, insert adds one; otherwise updateByPK
	 * overwrites every column of the existing row with this object's fields, nulls included. Any
	 * exception from these steps reaches the caller unchanged.
	 */
	public void saveOrUpdate(JdbcWrapper jdbc) throws Exception {

		try {

			// Runs before any query, so a null key never reaches findByPK or insert through this
			// method.
			validatePK();

			// The found object is used only as a presence test. None of its values are merged into
			// this one, so a field left null here will be written as NULL.
			Eventos obj = findByPK(jdbc, this.CODEVENTO);

			// The key passed in is non-null, so any row matched by equality also has a non-null
			// key. findByPK therefore returns null here only when no row with this key exists.
			if(obj == null) {
				insert(jdbc);
			}
			else {
				updateByPK(jdbc);
			}
		}
		catch(Exception e) {
			throw (e);
		}
	}

	/**
	 * Throws when the key field is null and returns quietly otherwise; no other field is checked.
	 * The exception goes through SKError.registry with level ERROR and code PES_E01650, and the
	 * cast requires registry to return an IllegalArgumentException. The message is built only when
	 * CODEVENTO is null, so its bracketed part always reads [CODEVENTO: null].
	 */
	public void validatePK() throws Exception {
		if(this.CODEVENTO == null) 
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01650", new IllegalArgumentException(
							"Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo."+" [CODEVENTO: "+this.CODEVENTO+"]"
				));
	}


	/**
	 * Adds a new row built from every field of this object, binding nulls as they are. It neither
	 * calls validatePK nor checks for an existing row, so a null or already present key goes to
	 * the database as given, and the database decides whether to accept it. saveOrUpdate is the
	 * entry point that checks both first.
	 */
	public void insert (JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;

		// The column list and the VALUES list name the same columns in the same order, and each
		// :name placeholder is bound below under that name. Adding a column means adding it to
		// both lists and binding it here. It also needs the field, the constructor argument and
		// the reads in both finders.
		final String query = "INSERT INTO TFPEVE (PROVIFERIAS,PROVIDECTERSAL,INPCCOMISSAO,CODEVENTO,DESCREVENTO,UNIDADE,CODFORM,INDICE,VLREVENTO,IMPHOLLERIT,INCSOBREMEDIAS,BASEINFREND,BASEMARGCONSIG,PROTEGIDO,BASERAIS,SEQCALCULO,ACUMULADOR,BASELIQUIDO,FOLHA,FERIAS,RESCISAO,DECTERC,SEMANAL,ADIANTAMENTO,DTALTER,CODUSU,PENSAO,CODCENCUS,CODNAT,PROVISAOFIN,INCORPORA,CODEVERESILICAO,RESILICAO,COMPLEMENTORESC,REGCALCULO,TIPEVENTO,ATIVO,MELDARIA,IDENTIFICACAO,TIPOINSS,TIPOIRRF,FGTS,FGTSDECTERCEIRO,BASEAUXILIAR,PIS,ISS,INFCOMPLRAIS1,INFCOMPLRAIS2,GRRFMES,GRRFMESANTERIOR,GRRFINDENIZACAO,BASESEFIP,FGTSSEFIP,INSSSEFIP,CODEVECORRELATO,RUBRICAMTE,CODOUTRASMTE,INDICEADMEDIAS,USADOESOCIAL,CODNATRUBRICA,CONTRIBSIND,RUBRICADSR,RUBRICA13,RUBRICAFERIAS,RUBRICARESCISAO,TEMCOMPLEMENTO,CODEVECOMPLEMENTO,COMPLEMENTAR,PLR,INTEGRACTB,DSCSALVAR,FGTSRESCISAO,CODCRIRATEIO,GRUPOMEDIAS,PENSAOSALLIQUIDO,PENSAOSALBRUTO,PENSAOSALMINIMO,DOCUMENTACAO,CODINCCP,CODINCIRRF,CODINCFGTS,CODINCSIND,ATIVOW,GRUPOEVENTO,PSEUDOCODEVENTO,CODMOEDA,USACODMOEDA,INDENIZACAOAPI,CHECKSUM,INTERMITENTE,EVENTOFALTA,EVENTODSR,CODEVERRACPL,CODEVEFLRES,REFLEXIVOS,CONSPROGFER,DIASCPROGFER,DTINATAPARDE,UTSALBASEARED,CODEVEFLFER,USALEI10820,IGPMCOMISSAO)"
				+"VALUES (:PROVIFERIAS,:PROVIDECTERSAL,:INPCCOMISSAO,:CODEVENTO,:DESCREVENTO,:UNIDADE,:CODFORM,:INDICE,:VLREVENTO,:IMPHOLLERIT,:INCSOBREMEDIAS,:BASEINFREND,:BASEMARGCONSIG,:PROTEGIDO,:BASERAIS,:SEQCALCULO,:ACUMULADOR,:BASELIQUIDO,:FOLHA,:FERIAS,:RESCISAO,:DECTERC,:SEMANAL,:ADIANTAMENTO,:DTALTER,:CODUSU,:PENSAO,:CODCENCUS,:CODNAT,:PROVISAOFIN,:INCORPORA,:CODEVERESILICAO,:RESILICAO,:COMPLEMENTORESC,:REGCALCULO,:TIPEVENTO,:ATIVO,:MELDARIA,:IDENTIFICACAO,:TIPOINSS,:TIPOIRRF,:FGTS,:FGTSDECTERCEIRO,:BASEAUXILIAR,:PIS,:ISS,:INFCOMPLRAIS1,:INFCOMPLRAIS2,:GRRFMES,:GRRFMESANTERIOR,:GRRFINDENIZACAO,:BASESEFIP,:FGTSSEFIP,:INSSSEFIP,:CODEVECORRELATO,:RUBRICAMTE,:CODOUTRASMTE,:INDICEADMEDIAS,:USADOESOCIAL,:CODNATRUBRICA,:CONTRIBSIND,:RUBRICADSR,:RUBRICA13,:RUBRICAFERIAS,:RUBRICARESCISAO,:TEMCOMPLEMENTO,:CODEVECOMPLEMENTO,:COMPLEMENTAR,:PLR,:INTEGRACTB,:DSCSALVAR,:FGTSRESCISAO,:CODCRIRATEIO,:GRUPOMEDIAS,:PENSAOSALLIQUIDO,:PENSAOSALBRUTO,:PENSAOSALMINIMO,:DOCUMENTACAO,:CODINCCP,:CODINCIRRF,:CODINCFGTS,:CODINCSIND,:ATIVOW,:GRUPOEVENTO,:PSEUDOCODEVENTO,:CODMOEDA,:USACODMOEDA,:INDENIZACAOAPI,:CHECKSUM,:INTERMITENTE,:EVENTOFALTA,:EVENTODSR,:CODEVERRACPL,:CODEVEFLRES,:REFLEXIVOS,:CONSPROGFER,:DIASCPROGFER,:DTINATAPARDE,:UTSALBASEARED,:CODEVEFLFER,:USALEI10820,:IGPMCOMISSAO)";

		try {
			
			// Iniciando as variaveis
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Setando as variaveis

			sql.setNamedParameter("PROVIFERIAS", this.PROVIFERIAS);
			sql.setNamedParameter("PROVIDECTERSAL", this.PROVIDECTERSAL);
			sql.setNamedParameter("INPCCOMISSAO", this.INPCCOMISSAO);
			// The key is bound like any other column; with a null CODEVENTO this inserts NULL into
			// the key column, if the table allows it.
			sql.setNamedParameter("CODEVENTO", this.CODEVENTO);
			sql.setNamedParameter("DESCREVENTO", this.DESCREVENTO);
			sql.setNamedParameter("UNIDADE", this.UNIDADE);
			sql.setNamedParameter("CODFORM", this.CODFORM);
			sql.setNamedParameter("INDICE", this.INDICE);
			sql.setNamedParameter("VLREVENTO", this.VLREVENTO);
			sql.setNamedParameter("IMPHOLLERIT", this.IMPHOLLERIT);
			sql.setNamedParameter("INCSOBREMEDIAS", this.INCSOBREMEDIAS);
			sql.setNamedParameter("BASEINFREND", this.BASEINFREND);
			sql.setNamedParameter("BASEMARGCONSIG", this.BASEMARGCONSIG);
			sql.setNamedParameter("PROTEGIDO", this.PROTEGIDO);
			sql.setNamedParameter("BASERAIS", this.BASERAIS);
			sql.setNamedParameter("SEQCALCULO", this.SEQCALCULO);
			sql.setNamedParameter("ACUMULADOR", this.ACUMULADOR);
			sql.setNamedParameter("BASELIQUIDO", this.BASELIQUIDO);
			sql.setNamedParameter("FOLHA", this.FOLHA);
			sql.setNamedParameter("FERIAS", this.FERIAS);
			sql.setNamedParameter("RESCISAO", this.RESCISAO);
			sql.setNamedParameter("DECTERC", this.DECTERC);
			sql.setNamedParameter("SEMANAL", this.SEMANAL);
			sql.setNamedParameter("ADIANTAMENTO", this.ADIANTAMENTO);
			sql.setNamedParameter("DTALTER", this.DTALTER);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("PENSAO", this.PENSAO);
			sql.setNamedParameter("CODCENCUS", this.CODCENCUS);
			sql.setNamedParameter("CODNAT", this.CODNAT);
			sql.setNamedParameter("PROVISAOFIN", this.PROVISAOFIN);
			sql.setNamedParameter("INCORPORA", this.INCORPORA);
			sql.setNamedParameter("CODEVERESILICAO", this.CODEVERESILICAO);
			sql.setNamedParameter("RESILICAO", this.RESILICAO);
			sql.setNamedParameter("COMPLEMENTORESC", this.COMPLEMENTORESC);
			sql.setNamedParameter("REGCALCULO", this.REGCALCULO);
			sql.setNamedParameter("TIPEVENTO", this.TIPEVENTO);
			sql.setNamedParameter("ATIVO", this.ATIVO);
			sql.setNamedParameter("MELDARIA", this.MELDARIA);
			sql.setNamedParameter("IDENTIFICACAO", this.IDENTIFICACAO);
			sql.setNamedParameter("TIPOINSS", this.TIPOINSS);
			sql.setNamedParameter("TIPOIRRF", this.TIPOIRRF);
			sql.setNamedParameter("FGTS", this.FGTS);
			sql.setNamedParameter("FGTSDECTERCEIRO", this.FGTSDECTERCEIRO);
			sql.setNamedParameter("BASEAUXILIAR", this.BASEAUXILIAR);
			sql.setNamedParameter("PIS", this.PIS);
			sql.setNamedParameter("ISS", this.ISS);
			sql.setNamedParameter("INFCOMPLRAIS1", this.INFCOMPLRAIS1);
			sql.setNamedParameter("INFCOMPLRAIS2", this.INFCOMPLRAIS2);
			sql.setNamedParameter("GRRFMES", this.GRRFMES);
			sql.setNamedParameter("GRRFMESANTERIOR", this.GRRFMESANTERIOR);
			sql.setNamedParameter("GRRFINDENIZACAO", this.GRRFINDENIZACAO);
			sql.setNamedParameter("BASESEFIP", this.BASESEFIP);
			sql.setNamedParameter("FGTSSEFIP", this.FGTSSEFIP);
			sql.setNamedParameter("INSSSEFIP", this.INSSSEFIP);
			sql.setNamedParameter("CODEVECORRELATO", this.CODEVECORRELATO);
			sql.setNamedParameter("RUBRICAMTE", this.RUBRICAMTE);
			sql.setNamedParameter("CODOUTRASMTE", this.CODOUTRASMTE);
			sql.setNamedParameter("INDICEADMEDIAS", this.INDICEADMEDIAS);
			sql.setNamedParameter("USADOESOCIAL", this.USADOESOCIAL);
			sql.setNamedParameter("CODNATRUBRICA", this.CODNATRUBRICA);
			sql.setNamedParameter("CONTRIBSIND", this.CONTRIBSIND);
			sql.setNamedParameter("RUBRICADSR", this.RUBRICADSR);
			sql.setNamedParameter("RUBRICA13", this.RUBRICA13);
			sql.setNamedParameter("RUBRICAFERIAS", this.RUBRICAFERIAS);
			sql.setNamedParameter("RUBRICARESCISAO", this.RUBRICARESCISAO);
			sql.setNamedParameter("TEMCOMPLEMENTO", this.TEMCOMPLEMENTO);
			sql.setNamedParameter("CODEVECOMPLEMENTO", this.CODEVECOMPLEMENTO);
			sql.setNamedParameter("COMPLEMENTAR", this.COMPLEMENTAR);
			sql.setNamedParameter("PLR", this.PLR);
			sql.setNamedParameter("INTEGRACTB", this.INTEGRACTB);
			sql.setNamedParameter("DSCSALVAR", this.DSCSALVAR);
			sql.setNamedParameter("FGTSRESCISAO", this.FGTSRESCISAO);
			sql.setNamedParameter("CODCRIRATEIO", this.CODCRIRATEIO);
			sql.setNamedParameter("GRUPOMEDIAS", this.GRUPOMEDIAS);
			sql.setNamedParameter("PENSAOSALLIQUIDO", this.PENSAOSALLIQUIDO);
			sql.setNamedParameter("PENSAOSALBRUTO", this.PENSAOSALBRUTO);
			sql.setNamedParameter("PENSAOSALMINIMO", this.PENSAOSALMINIMO);
			sql.setNamedParameter("DOCUMENTACAO", this.DOCUMENTACAO);
			sql.setNamedParameter("CODINCCP", this.CODINCCP);
			sql.setNamedParameter("CODINCIRRF", this.CODINCIRRF);
			sql.setNamedParameter("CODINCFGTS", this.CODINCFGTS);
			sql.setNamedParameter("CODINCSIND", this.CODINCSIND);
			sql.setNamedParameter("ATIVOW", this.ATIVOW);
			sql.setNamedParameter("GRUPOEVENTO", this.GRUPOEVENTO);
			sql.setNamedParameter("PSEUDOCODEVENTO", this.PSEUDOCODEVENTO);
			sql.setNamedParameter("CODMOEDA", this.CODMOEDA);
			sql.setNamedParameter("USACODMOEDA", this.USACODMOEDA);
			sql.setNamedParameter("INDENIZACAOAPI", this.INDENIZACAOAPI);
			sql.setNamedParameter("CHECKSUM", this.CHECKSUM);
			sql.setNamedParameter("INTERMITENTE", this.INTERMITENTE);
			sql.setNamedParameter("EVENTOFALTA", this.EVENTOFALTA);
			sql.setNamedParameter("EVENTODSR", this.EVENTODSR);
			sql.setNamedParameter("CODEVERRACPL", this.CODEVERRACPL);
			sql.setNamedParameter("CODEVEFLRES", this.CODEVEFLRES);
			sql.setNamedParameter("REFLEXIVOS", this.REFLEXIVOS);
			sql.setNamedParameter("CONSPROGFER", this.CONSPROGFER);
			sql.setNamedParameter("DIASCPROGFER", this.DIASCPROGFER);
			sql.setNamedParameter("DTINATAPARDE", this.DTINATAPARDE);
			sql.setNamedParameter("UTSALBASEARED", this.UTSALBASEARED);
			sql.setNamedParameter("CODEVEFLFER", this.CODEVEFLFER);
			sql.setNamedParameter("USALEI10820", this.USALEI10820);
			sql.setNamedParameter("IGPMCOMISSAO", this.IGPMCOMISSAO);

			// The return value of executeUpdate is not read, so this method does not check how
			// many rows were written.
			sql.executeUpdate();
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			// Fechando o Statement
			if(sql != null) {
				// There is no ResultSet in a write, so only the statement is released. This runs
				// whether executeUpdate succeeded or threw.
				NativeSql.releaseResources (sql);
				sql=null;
			}
		}
	}

	/**
	 * Overwrites every column of the row whose CODEVENTO equals this object's CODEVENTO with the
	 * current field values; any field left null writes NULL. This method makes no validatePK call.
	 * When no row matches, the statement changes nothing and the method raises no error.
	 */
	public void updateByPK(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;

		// CODEVENTO appears in both SET and WHERE under the single :CODEVENTO parameter, so the
		// key is rewritten with the same value it is matched on. The method therefore cannot move
		// a row to a new key. Example: after setCODEVENTO(20) on an object read with key 10, the
		// update targets the row with key 20 and leaves the row with key 10 untouched.
		final String query = "UPDATE TFPEVE SET PROVIFERIAS=:PROVIFERIAS, PROVIDECTERSAL=:PROVIDECTERSAL, INPCCOMISSAO=:INPCCOMISSAO, CODEVENTO=:CODEVENTO, DESCREVENTO=:DESCREVENTO, UNIDADE=:UNIDADE, CODFORM=:CODFORM, INDICE=:INDICE, VLREVENTO=:VLREVENTO, IMPHOLLERIT=:IMPHOLLERIT, INCSOBREMEDIAS=:INCSOBREMEDIAS, BASEINFREND=:BASEINFREND, BASEMARGCONSIG=:BASEMARGCONSIG, PROTEGIDO=:PROTEGIDO, BASERAIS=:BASERAIS, SEQCALCULO=:SEQCALCULO, ACUMULADOR=:ACUMULADOR, BASELIQUIDO=:BASELIQUIDO, FOLHA=:FOLHA, FERIAS=:FERIAS, RESCISAO=:RESCISAO, DECTERC=:DECTERC, SEMANAL=:SEMANAL, ADIANTAMENTO=:ADIANTAMENTO, DTALTER=:DTALTER, CODUSU=:CODUSU, PENSAO=:PENSAO, CODCENCUS=:CODCENCUS, CODNAT=:CODNAT, PROVISAOFIN=:PROVISAOFIN, INCORPORA=:INCORPORA, CODEVERESILICAO=:CODEVERESILICAO, RESILICAO=:RESILICAO, COMPLEMENTORESC=:COMPLEMENTORESC, REGCALCULO=:REGCALCULO, TIPEVENTO=:TIPEVENTO, ATIVO=:ATIVO, MELDARIA=:MELDARIA, IDENTIFICACAO=:IDENTIFICACAO, TIPOINSS=:TIPOINSS, TIPOIRRF=:TIPOIRRF, FGTS=:FGTS, FGTSDECTERCEIRO=:FGTSDECTERCEIRO, BASEAUXILIAR=:BASEAUXILIAR, PIS=:PIS, ISS=:ISS, INFCOMPLRAIS1=:INFCOMPLRAIS1, INFCOMPLRAIS2=:INFCOMPLRAIS2, GRRFMES=:GRRFMES, GRRFMESANTERIOR=:GRRFMESANTERIOR, GRRFINDENIZACAO=:GRRFINDENIZACAO, BASESEFIP=:BASESEFIP, FGTSSEFIP=:FGTSSEFIP, INSSSEFIP=:INSSSEFIP, CODEVECORRELATO=:CODEVECORRELATO, RUBRICAMTE=:RUBRICAMTE, CODOUTRASMTE=:CODOUTRASMTE, INDICEADMEDIAS=:INDICEADMEDIAS, USADOESOCIAL=:USADOESOCIAL, CODNATRUBRICA=:CODNATRUBRICA, CONTRIBSIND=:CONTRIBSIND, RUBRICADSR=:RUBRICADSR, RUBRICA13=:RUBRICA13, RUBRICAFERIAS=:RUBRICAFERIAS, RUBRICARESCISAO=:RUBRICARESCISAO, TEMCOMPLEMENTO=:TEMCOMPLEMENTO, CODEVECOMPLEMENTO=:CODEVECOMPLEMENTO, COMPLEMENTAR=:COMPLEMENTAR, PLR=:PLR, INTEGRACTB=:INTEGRACTB, DSCSALVAR=:DSCSALVAR, FGTSRESCISAO=:FGTSRESCISAO, CODCRIRATEIO=:CODCRIRATEIO, GRUPOMEDIAS=:GRUPOMEDIAS, PENSAOSALLIQUIDO=:PENSAOSALLIQUIDO, PENSAOSALBRUTO=:PENSAOSALBRUTO, PENSAOSALMINIMO=:PENSAOSALMINIMO, DOCUMENTACAO=:DOCUMENTACAO, CODINCCP=:CODINCCP, CODINCIRRF=:CODINCIRRF, CODINCFGTS=:CODINCFGTS, CODINCSIND=:CODINCSIND, ATIVOW=:ATIVOW, GRUPOEVENTO=:GRUPOEVENTO, PSEUDOCODEVENTO=:PSEUDOCODEVENTO, CODMOEDA=:CODMOEDA, USACODMOEDA=:USACODMOEDA, INDENIZACAOAPI=:INDENIZACAOAPI, CHECKSUM=:CHECKSUM, INTERMITENTE=:INTERMITENTE, EVENTOFALTA=:EVENTOFALTA, EVENTODSR=:EVENTODSR, CODEVERRACPL=:CODEVERRACPL, CODEVEFLRES=:CODEVEFLRES, REFLEXIVOS=:REFLEXIVOS, CONSPROGFER=:CONSPROGFER, DIASCPROGFER=:DIASCPROGFER, DTINATAPARDE=:DTINATAPARDE, UTSALBASEARED=:UTSALBASEARED, CODEVEFLFER=:CODEVEFLFER, USALEI10820=:USALEI10820, IGPMCOMISSAO=:IGPMCOMISSAO WHERE CODEVENTO=:CODEVENTO";

		try {
			
			// Iniciando as variaveis
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Setando as variaveis

			sql.setNamedParameter("PROVIFERIAS", this.PROVIFERIAS);
			sql.setNamedParameter("PROVIDECTERSAL", this.PROVIDECTERSAL);
			sql.setNamedParameter("INPCCOMISSAO", this.INPCCOMISSAO);
			// This single binding supplies the value for both places where :CODEVENTO appears in
			// the statement.
			sql.setNamedParameter("CODEVENTO", this.CODEVENTO);
			sql.setNamedParameter("DESCREVENTO", this.DESCREVENTO);
			sql.setNamedParameter("UNIDADE", this.UNIDADE);
			sql.setNamedParameter("CODFORM", this.CODFORM);
			sql.setNamedParameter("INDICE", this.INDICE);
			sql.setNamedParameter("VLREVENTO", this.VLREVENTO);
			sql.setNamedParameter("IMPHOLLERIT", this.IMPHOLLERIT);
			sql.setNamedParameter("INCSOBREMEDIAS", this.INCSOBREMEDIAS);
			sql.setNamedParameter("BASEINFREND", this.BASEINFREND);
			sql.setNamedParameter("BASEMARGCONSIG", this.BASEMARGCONSIG);
			sql.setNamedParameter("PROTEGIDO", this.PROTEGIDO);
			sql.setNamedParameter("BASERAIS", this.BASERAIS);
			sql.setNamedParameter("SEQCALCULO", this.SEQCALCULO);
			sql.setNamedParameter("ACUMULADOR", this.ACUMULADOR);
			sql.setNamedParameter("BASELIQUIDO", this.BASELIQUIDO);
			sql.setNamedParameter("FOLHA", this.FOLHA);
			sql.setNamedParameter("FERIAS", this.FERIAS);
			sql.setNamedParameter("RESCISAO", this.RESCISAO);
			sql.setNamedParameter("DECTERC", this.DECTERC);
			sql.setNamedParameter("SEMANAL", this.SEMANAL);
			sql.setNamedParameter("ADIANTAMENTO", this.ADIANTAMENTO);
			sql.setNamedParameter("DTALTER", this.DTALTER);
			sql.setNamedParameter("CODUSU", this.CODUSU);
			sql.setNamedParameter("PENSAO", this.PENSAO);
			sql.setNamedParameter("CODCENCUS", this.CODCENCUS);
			sql.setNamedParameter("CODNAT", this.CODNAT);
			sql.setNamedParameter("PROVISAOFIN", this.PROVISAOFIN);
			sql.setNamedParameter("INCORPORA", this.INCORPORA);
			sql.setNamedParameter("CODEVERESILICAO", this.CODEVERESILICAO);
			sql.setNamedParameter("RESILICAO", this.RESILICAO);
			sql.setNamedParameter("COMPLEMENTORESC", this.COMPLEMENTORESC);
			sql.setNamedParameter("REGCALCULO", this.REGCALCULO);
			sql.setNamedParameter("TIPEVENTO", this.TIPEVENTO);
			sql.setNamedParameter("ATIVO", this.ATIVO);
			sql.setNamedParameter("MELDARIA", this.MELDARIA);
			sql.setNamedParameter("IDENTIFICACAO", this.IDENTIFICACAO);
			sql.setNamedParameter("TIPOINSS", this.TIPOINSS);
			sql.setNamedParameter("TIPOIRRF", this.TIPOIRRF);
			sql.setNamedParameter("FGTS", this.FGTS);
			sql.setNamedParameter("FGTSDECTERCEIRO", this.FGTSDECTERCEIRO);
			sql.setNamedParameter("BASEAUXILIAR", this.BASEAUXILIAR);
			sql.setNamedParameter("PIS", this.PIS);
			sql.setNamedParameter("ISS", this.ISS);
			sql.setNamedParameter("INFCOMPLRAIS1", this.INFCOMPLRAIS1);
			sql.setNamedParameter("INFCOMPLRAIS2", this.INFCOMPLRAIS2);
			sql.setNamedParameter("GRRFMES", this.GRRFMES);
			sql.setNamedParameter("GRRFMESANTERIOR", this.GRRFMESANTERIOR);
			sql.setNamedParameter("GRRFINDENIZACAO", this.GRRFINDENIZACAO);
			sql.setNamedParameter("BASESEFIP", this.BASESEFIP);
			sql.setNamedParameter("FGTSSEFIP", this.FGTSSEFIP);
			sql.setNamedParameter("INSSSEFIP", this.INSSSEFIP);
			sql.setNamedParameter("CODEVECORRELATO", this.CODEVECORRELATO);
			sql.setNamedParameter("RUBRICAMTE", this.RUBRICAMTE);
			sql.setNamedParameter("CODOUTRASMTE", this.CODOUTRASMTE);
			sql.setNamedParameter("INDICEADMEDIAS", this.INDICEADMEDIAS);
			sql.setNamedParameter("USADOESOCIAL", this.USADOESOCIAL);
			sql.setNamedParameter("CODNATRUBRICA", this.CODNATRUBRICA);
			sql.setNamedParameter("CONTRIBSIND", this.CONTRIBSIND);
			sql.setNamedParameter("RUBRICADSR", this.RUBRICADSR);
			sql.setNamedParameter("RUBRICA13", this.RUBRICA13);
			sql.setNamedParameter("RUBRICAFERIAS", this.RUBRICAFERIAS);
			sql.setNamedParameter("RUBRICARESCISAO", this.RUBRICARESCISAO);
			sql.setNamedParameter("TEMCOMPLEMENTO", this.TEMCOMPLEMENTO);
			sql.setNamedParameter("CODEVECOMPLEMENTO", this.CODEVECOMPLEMENTO);
			sql.setNamedParameter("COMPLEMENTAR", this.COMPLEMENTAR);
			sql.setNamedParameter("PLR", this.PLR);
			sql.setNamedParameter("INTEGRACTB", this.INTEGRACTB);
			sql.setNamedParameter("DSCSALVAR", this.DSCSALVAR);
			sql.setNamedParameter("FGTSRESCISAO", this.FGTSRESCISAO);
			sql.setNamedParameter("CODCRIRATEIO", this.CODCRIRATEIO);
			sql.setNamedParameter("GRUPOMEDIAS", this.GRUPOMEDIAS);
			sql.setNamedParameter("PENSAOSALLIQUIDO", this.PENSAOSALLIQUIDO);
			sql.setNamedParameter("PENSAOSALBRUTO", this.PENSAOSALBRUTO);
			sql.setNamedParameter("PENSAOSALMINIMO", this.PENSAOSALMINIMO);
			sql.setNamedParameter("DOCUMENTACAO", this.DOCUMENTACAO);
			sql.setNamedParameter("CODINCCP", this.CODINCCP);
			sql.setNamedParameter("CODINCIRRF", this.CODINCIRRF);
			sql.setNamedParameter("CODINCFGTS", this.CODINCFGTS);
			sql.setNamedParameter("CODINCSIND", this.CODINCSIND);
			sql.setNamedParameter("ATIVOW", this.ATIVOW);
			sql.setNamedParameter("GRUPOEVENTO", this.GRUPOEVENTO);
			sql.setNamedParameter("PSEUDOCODEVENTO", this.PSEUDOCODEVENTO);
			sql.setNamedParameter("CODMOEDA", this.CODMOEDA);
			sql.setNamedParameter("USACODMOEDA", this.USACODMOEDA);
			sql.setNamedParameter("INDENIZACAOAPI", this.INDENIZACAOAPI);
			sql.setNamedParameter("CHECKSUM", this.CHECKSUM);
			sql.setNamedParameter("INTERMITENTE", this.INTERMITENTE);
			sql.setNamedParameter("EVENTOFALTA", this.EVENTOFALTA);
			sql.setNamedParameter("EVENTODSR", this.EVENTODSR);
			sql.setNamedParameter("CODEVERRACPL", this.CODEVERRACPL);
			sql.setNamedParameter("CODEVEFLRES", this.CODEVEFLRES);
			sql.setNamedParameter("REFLEXIVOS", this.REFLEXIVOS);
			sql.setNamedParameter("CONSPROGFER", this.CONSPROGFER);
			sql.setNamedParameter("DIASCPROGFER", this.DIASCPROGFER);
			sql.setNamedParameter("DTINATAPARDE", this.DTINATAPARDE);
			sql.setNamedParameter("UTSALBASEARED", this.UTSALBASEARED);
			sql.setNamedParameter("CODEVEFLFER", this.CODEVEFLFER);
			sql.setNamedParameter("USALEI10820", this.USALEI10820);
			sql.setNamedParameter("IGPMCOMISSAO", this.IGPMCOMISSAO);

			// The affected row count is discarded, so an update that matched zero rows looks the
			// same to the caller as one that matched a row.
			sql.executeUpdate();
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			// Fechando o Statement
			if(sql != null) {
				// Released in finally, so the statement is freed even when executeUpdate threw,
				// for example on a constraint violation.
				NativeSql.releaseResources (sql);
				sql=null;
			}
		}
	}

	/**
	 * Deletes the row keyed by this object's CODEVENTO. No other field is read, so an object built
	 * with the key-only constructor is enough. The key is not validated: if null is bound as SQL
	 * NULL, the predicate CODEVENTO = NULL is not true for any row, so nothing is deleted.
	 */
	public void deleteByPK(JdbcWrapper jdbc) throws Exception {

		NativeSql sql = null;

		final String query = "DELETE FROM TFPEVE WHERE CODEVENTO=:CODEVENTO";

		try {
			
			// Iniciando as variaveis
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// Setando as variaveis

			sql.setNamedParameter("CODEVENTO", this.CODEVENTO);

			// The count of deleted rows is not returned, so a key with no matching row is not an
			// error here.
			sql.executeUpdate();
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			// Fechando o Statement
			if(sql != null) {
				NativeSql.releaseResources (sql);
				sql=null;
			}
		}
	}

	/**
	 * Deletes every row that matches a condition from the caller, built the same way as in
	 * findByCriteria: where is appended after WHERE as given, and each params entry is bound by
	 * name. Unlike findByCriteria, it refuses an empty map and throws before any statement runs.
	 */
	public static void deleteByCriteria(JdbcWrapper jdbc, String where, Map<String, Object> params) throws Exception {

		NativeSql sql = null;

		// Built like the query in findByCriteria: an empty where leaves the text ending at WHERE,
		// and a null where appends the letters null.
		final String query = "DELETE FROM TFPEVE WHERE "+where;

		try {
			
			// Iniciando as variaveis
			
			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// An empty params map is rejected, so a condition that binds no value cannot reach
			// executeUpdate through this method. For example, where "1=1" with an empty map throws
			// instead of deleting all rows. A null map throws NullPointerException at size()
			// instead.
			if(params.size() > 0) {
				for(String param : params.keySet()) {
					sql.setNamedParameter(param, params.get(param));
				}				
			}
			else {
				// Registered through SKError with level ERROR and code PES_E01651, then thrown.
				// sql was already created, so the finally block still releases it.
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E01651", new IllegalArgumentException(
						"Condições Inválidas!"
					));
			}
			// Runs only after at least one parameter has been bound. The number of deleted rows is
			// not returned to the caller.
			sql.executeUpdate();
		}
		catch(Exception e) {
			throw e;
		}
		finally {
			// Fechando o Statement
			if(sql != null) {
				NativeSql.releaseResources (sql);
				sql=null;
			}
		}
	}

	/**
	 * Each getter returns its field as it is, with no copy and no default, so a column that was
	 * NULL reads back as null.
	 */
	public String getPROVIFERIAS() {
		return PROVIFERIAS;
	}

	public String getPROVIDECTERSAL() {
		return PROVIDECTERSAL;
	}

	public BigDecimal getINPCCOMISSAO() {
		return INPCCOMISSAO;
	}

	/**
	 * Returns the key that updateByPK and deleteByPK match on. For an object from findByPK, it is
	 * the argument passed to that method.
	 */
	public BigDecimal getCODEVENTO() {
		return CODEVENTO;
	}

	public String getDESCREVENTO() {
		return DESCREVENTO;
	}

	public String getUNIDADE() {
		return UNIDADE;
	}

	public BigDecimal getCODFORM() {
		return CODFORM;
	}

	public BigDecimal getINDICE() {
		return INDICE;
	}

	public BigDecimal getVLREVENTO() {
		return VLREVENTO;
	}

	public String getIMPHOLLERIT() {
		return IMPHOLLERIT;
	}

	public String getINCSOBREMEDIAS() {
		return INCSOBREMEDIAS;
	}

	public String getBASEINFREND() {
		return BASEINFREND;
	}

	public String getBASEMARGCONSIG() {
		return BASEMARGCONSIG;
	}

	public String getPROTEGIDO() {
		return PROTEGIDO;
	}

	public String getBASERAIS() {
		return BASERAIS;
	}

	public BigDecimal getSEQCALCULO() {
		return SEQCALCULO;
	}

	public String getACUMULADOR() {
		return ACUMULADOR;
	}

	public String getBASELIQUIDO() {
		return BASELIQUIDO;
	}

	public String getFOLHA() {
		return FOLHA;
	}

	public String getFERIAS() {
		return FERIAS;
	}

	public String getRESCISAO() {
		return RESCISAO;
	}

	public String getDECTERC() {
		return DECTERC;
	}

	public String getSEMANAL() {
		return SEMANAL;
	}

	public String getADIANTAMENTO() {
		return ADIANTAMENTO;
	}

	/**
	 * Timestamp is mutable and is returned without a copy. Changing the returned object with
	 * setTime changes this object's value too, and a later insert or updateByPK writes the changed
	 * time.
	 */
	public Timestamp getDTALTER() {
		return DTALTER;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public String getPENSAO() {
		return PENSAO;
	}

	public BigDecimal getCODCENCUS() {
		return CODCENCUS;
	}

	public BigDecimal getCODNAT() {
		return CODNAT;
	}

	public BigDecimal getPROVISAOFIN() {
		return PROVISAOFIN;
	}

	public String getINCORPORA() {
		return INCORPORA;
	}

	public BigDecimal getCODEVERESILICAO() {
		return CODEVERESILICAO;
	}

	public String getRESILICAO() {
		return RESILICAO;
	}

	public String getCOMPLEMENTORESC() {
		return COMPLEMENTORESC;
	}

	public String getREGCALCULO() {
		return REGCALCULO;
	}

	public BigDecimal getTIPEVENTO() {
		return TIPEVENTO;
	}

	public String getATIVO() {
		return ATIVO;
	}

	public String getMELDARIA() {
		return MELDARIA;
	}

	public BigDecimal getIDENTIFICACAO() {
		return IDENTIFICACAO;
	}

	public BigDecimal getTIPOINSS() {
		return TIPOINSS;
	}

	public BigDecimal getTIPOIRRF() {
		return TIPOIRRF;
	}

	public String getFGTS() {
		return FGTS;
	}

	public String getFGTSDECTERCEIRO() {
		return FGTSDECTERCEIRO;
	}

	public String getBASEAUXILIAR() {
		return BASEAUXILIAR;
	}

	public String getPIS() {
		return PIS;
	}

	public String getISS() {
		return ISS;
	}

	public BigDecimal getINFCOMPLRAIS1() {
		return INFCOMPLRAIS1;
	}

	public BigDecimal getINFCOMPLRAIS2() {
		return INFCOMPLRAIS2;
	}

	public String getGRRFMES() {
		return GRRFMES;
	}

	public String getGRRFMESANTERIOR() {
		return GRRFMESANTERIOR;
	}

	public String getGRRFINDENIZACAO() {
		return GRRFINDENIZACAO;
	}

	public BigDecimal getBASESEFIP() {
		return BASESEFIP;
	}

	public String getFGTSSEFIP() {
		return FGTSSEFIP;
	}

	public String getINSSSEFIP() {
		return INSSSEFIP;
	}

	public BigDecimal getCODEVECORRELATO() {
		return CODEVECORRELATO;
	}

	public BigDecimal getRUBRICAMTE() {
		return RUBRICAMTE;
	}

	public BigDecimal getCODOUTRASMTE() {
		return CODOUTRASMTE;
	}

	public BigDecimal getINDICEADMEDIAS() {
		return INDICEADMEDIAS;
	}

	public String getUSADOESOCIAL() {
		return USADOESOCIAL;
	}

	public String getCODNATRUBRICA() {
		return CODNATRUBRICA;
	}

	public String getCONTRIBSIND() {
		return CONTRIBSIND;
	}

	public String getRUBRICADSR() {
		return RUBRICADSR;
	}

	public String getRUBRICA13() {
		return RUBRICA13;
	}

	public String getRUBRICAFERIAS() {
		return RUBRICAFERIAS;
	}

	public String getRUBRICARESCISAO() {
		return RUBRICARESCISAO;
	}

	public String getTEMCOMPLEMENTO() {
		return TEMCOMPLEMENTO;
	}

	public BigDecimal getCODEVECOMPLEMENTO() {
		return CODEVECOMPLEMENTO;
	}

	public String getCOMPLEMENTAR() {
		return COMPLEMENTAR;
	}

	public String getPLR() {
		return PLR;
	}

	public String getINTEGRACTB() {
		return INTEGRACTB;
	}

	public String getDSCSALVAR() {
		return DSCSALVAR;
	}

	public String getFGTSRESCISAO() {
		return FGTSRESCISAO;
	}

	public BigDecimal getCODCRIRATEIO() {
		return CODCRIRATEIO;
	}

	public String getGRUPOMEDIAS() {
		return GRUPOMEDIAS;
	}

	public String getPENSAOSALLIQUIDO() {
		return PENSAOSALLIQUIDO;
	}

	public String getPENSAOSALBRUTO() {
		return PENSAOSALBRUTO;
	}

	public String getPENSAOSALMINIMO() {
		return PENSAOSALMINIMO;
	}

	public String getDOCUMENTACAO() {
		return DOCUMENTACAO;
	}

	public String getCODINCCP() {
		return CODINCCP;
	}

	public String getCODINCIRRF() {
		return CODINCIRRF;
	}

	public String getCODINCFGTS() {
		return CODINCFGTS;
	}

	public String getCODINCSIND() {
		return CODINCSIND;
	}

	public String getATIVOW() {
		return ATIVOW;
	}

	public BigDecimal getGRUPOEVENTO() {
		return GRUPOEVENTO;
	}

	public BigDecimal getPSEUDOCODEVENTO() {
		return PSEUDOCODEVENTO;
	}

	public BigDecimal getCODMOEDA() {
		return CODMOEDA;
	}

	public String getUSACODMOEDA() {
		return USACODMOEDA;
	}

	public String getINDENIZACAOAPI() {
		return INDENIZACAOAPI;
	}

	public String getCHECKSUM() {
		return CHECKSUM;
	}

	public String getINTERMITENTE() {
		return INTERMITENTE;
	}

	public String getEVENTOFALTA() {
		return EVENTOFALTA;
	}

	public String getEVENTODSR() {
		return EVENTODSR;
	}

	public BigDecimal getCODEVERRACPL() {
		return CODEVERRACPL;
	}

	public String getCODEVEFLRES() {
		return CODEVEFLRES;
	}

	public String getREFLEXIVOS() {
		return REFLEXIVOS;
	}

	public String getCONSPROGFER() {
		return CONSPROGFER;
	}

	public BigDecimal getDIASCPROGFER() {
		return DIASCPROGFER;
	}

	/**
	 * Returned without a copy, like DTALTER, so changes made through the returned Timestamp are
	 * seen by this object and by later writes.
	 */
	public Timestamp getDTINATAPARDE() {
		return DTINATAPARDE;
	}

	public String getUTSALBASEARED() {
		return UTSALBASEARED;
	}

	public String getCODEVEFLFER() {
		return CODEVEFLFER;
	}

	public String getUSALEI10820() {
		return USALEI10820;
	}

	public BigDecimal getIGPMCOMISSAO() {
		return IGPMCOMISSAO;
	}

	/**
	 * Each setter only assigns its field. The table changes only when insert, updateByPK or
	 * saveOrUpdate runs afterwards.
	 */
	public void setPROVIFERIAS(String PROVIFERIAS) {
		this.PROVIFERIAS = PROVIFERIAS;
	}

	public void setPROVIDECTERSAL(String PROVIDECTERSAL) {
		this.PROVIDECTERSAL = PROVIDECTERSAL;
	}

	public void setINPCCOMISSAO(BigDecimal INPCCOMISSAO) {
		this.INPCCOMISSAO = INPCCOMISSAO;
	}

	/**
	 * Changing the key points updateByPK, deleteByPK and saveOrUpdate at the row with the new key.
	 * Setting null makes saveOrUpdate fail in validatePK.
	 */
	public void setCODEVENTO(BigDecimal CODEVENTO) {
		this.CODEVENTO = CODEVENTO;
	}

	public void setDESCREVENTO(String DESCREVENTO) {
		this.DESCREVENTO = DESCREVENTO;
	}

	public void setUNIDADE(String UNIDADE) {
		this.UNIDADE = UNIDADE;
	}

	public void setCODFORM(BigDecimal CODFORM) {
		this.CODFORM = CODFORM;
	}

	public void setINDICE(BigDecimal INDICE) {
		this.INDICE = INDICE;
	}

	public void setVLREVENTO(BigDecimal VLREVENTO) {
		this.VLREVENTO = VLREVENTO;
	}

	public void setIMPHOLLERIT(String IMPHOLLERIT) {
		this.IMPHOLLERIT = IMPHOLLERIT;
	}

	public void setINCSOBREMEDIAS(String INCSOBREMEDIAS) {
		this.INCSOBREMEDIAS = INCSOBREMEDIAS;
	}

	public void setBASEINFREND(String BASEINFREND) {
		this.BASEINFREND = BASEINFREND;
	}

	public void setBASEMARGCONSIG(String BASEMARGCONSIG) {
		this.BASEMARGCONSIG = BASEMARGCONSIG;
	}

	public void setPROTEGIDO(String PROTEGIDO) {
		this.PROTEGIDO = PROTEGIDO;
	}

	public void setBASERAIS(String BASERAIS) {
		this.BASERAIS = BASERAIS;
	}

	public void setSEQCALCULO(BigDecimal SEQCALCULO) {
		this.SEQCALCULO = SEQCALCULO;
	}

	public void setACUMULADOR(String ACUMULADOR) {
		this.ACUMULADOR = ACUMULADOR;
	}

	public void setBASELIQUIDO(String BASELIQUIDO) {
		this.BASELIQUIDO = BASELIQUIDO;
	}

	public void setFOLHA(String FOLHA) {
		this.FOLHA = FOLHA;
	}

	public void setFERIAS(String FERIAS) {
		this.FERIAS = FERIAS;
	}

	public void setRESCISAO(String RESCISAO) {
		this.RESCISAO = RESCISAO;
	}

	public void setDECTERC(String DECTERC) {
		this.DECTERC = DECTERC;
	}

	public void setSEMANAL(String SEMANAL) {
		this.SEMANAL = SEMANAL;
	}

	public void setADIANTAMENTO(String ADIANTAMENTO) {
		this.ADIANTAMENTO = ADIANTAMENTO;
	}

	/**
	 * Whatever is set here, null included, is written as is by insert and updateByPK; nothing in
	 * this class fills it in.
	 */
	public void setDTALTER(Timestamp DTALTER) {
		this.DTALTER = DTALTER;
	}

	public void setCODUSU(BigDecimal CODUSU) {
		this.CODUSU = CODUSU;
	}

	public void setPENSAO(String PENSAO) {
		this.PENSAO = PENSAO;
	}

	public void setCODCENCUS(BigDecimal CODCENCUS) {
		this.CODCENCUS = CODCENCUS;
	}

	public void setCODNAT(BigDecimal CODNAT) {
		this.CODNAT = CODNAT;
	}

	public void setPROVISAOFIN(BigDecimal PROVISAOFIN) {
		this.PROVISAOFIN = PROVISAOFIN;
	}

	public void setINCORPORA(String INCORPORA) {
		this.INCORPORA = INCORPORA;
	}

	public void setCODEVERESILICAO(BigDecimal CODEVERESILICAO) {
		this.CODEVERESILICAO = CODEVERESILICAO;
	}

	public void setRESILICAO(String RESILICAO) {
		this.RESILICAO = RESILICAO;
	}

	public void setCOMPLEMENTORESC(String COMPLEMENTORESC) {
		this.COMPLEMENTORESC = COMPLEMENTORESC;
	}

	public void setREGCALCULO(String REGCALCULO) {
		this.REGCALCULO = REGCALCULO;
	}

	public void setTIPEVENTO(BigDecimal TIPEVENTO) {
		this.TIPEVENTO = TIPEVENTO;
	}

	public void setATIVO(String ATIVO) {
		this.ATIVO = ATIVO;
	}

	public void setMELDARIA(String MELDARIA) {
		this.MELDARIA = MELDARIA;
	}

	public void setIDENTIFICACAO(BigDecimal IDENTIFICACAO) {
		this.IDENTIFICACAO = IDENTIFICACAO;
	}

	public void setTIPOINSS(BigDecimal TIPOINSS) {
		this.TIPOINSS = TIPOINSS;
	}

	public void setTIPOIRRF(BigDecimal TIPOIRRF) {
		this.TIPOIRRF = TIPOIRRF;
	}

	public void setFGTS(String FGTS) {
		this.FGTS = FGTS;
	}

	public void setFGTSDECTERCEIRO(String FGTSDECTERCEIRO) {
		this.FGTSDECTERCEIRO = FGTSDECTERCEIRO;
	}

	public void setBASEAUXILIAR(String BASEAUXILIAR) {
		this.BASEAUXILIAR = BASEAUXILIAR;
	}

	public void setPIS(String PIS) {
		this.PIS = PIS;
	}

	public void setISS(String ISS) {
		this.ISS = ISS;
	}

	public void setINFCOMPLRAIS1(BigDecimal INFCOMPLRAIS1) {
		this.INFCOMPLRAIS1 = INFCOMPLRAIS1;
	}

	public void setINFCOMPLRAIS2(BigDecimal INFCOMPLRAIS2) {
		this.INFCOMPLRAIS2 = INFCOMPLRAIS2;
	}

	public void setGRRFMES(String GRRFMES) {
		this.GRRFMES = GRRFMES;
	}

	public void setGRRFMESANTERIOR(String GRRFMESANTERIOR) {
		this.GRRFMESANTERIOR = GRRFMESANTERIOR;
	}

	public void setGRRFINDENIZACAO(String GRRFINDENIZACAO) {
		this.GRRFINDENIZACAO = GRRFINDENIZACAO;
	}

	public void setBASESEFIP(BigDecimal BASESEFIP) {
		this.BASESEFIP = BASESEFIP;
	}

	public void setFGTSSEFIP(String FGTSSEFIP) {
		this.FGTSSEFIP = FGTSSEFIP;
	}

	public void setINSSSEFIP(String INSSSEFIP) {
		this.INSSSEFIP = INSSSEFIP;
	}

	public void setCODEVECORRELATO(BigDecimal CODEVECORRELATO) {
		this.CODEVECORRELATO = CODEVECORRELATO;
	}

	public void setRUBRICAMTE(BigDecimal RUBRICAMTE) {
		this.RUBRICAMTE = RUBRICAMTE;
	}

	public void setCODOUTRASMTE(BigDecimal CODOUTRASMTE) {
		this.CODOUTRASMTE = CODOUTRASMTE;
	}

	public void setINDICEADMEDIAS(BigDecimal INDICEADMEDIAS) {
		this.INDICEADMEDIAS = INDICEADMEDIAS;
	}

	public void setUSADOESOCIAL(String USADOESOCIAL) {
		this.USADOESOCIAL = USADOESOCIAL;
	}

	public void setCODNATRUBRICA(String CODNATRUBRICA) {
		this.CODNATRUBRICA = CODNATRUBRICA;
	}

	public void setCONTRIBSIND(String CONTRIBSIND) {
		this.CONTRIBSIND = CONTRIBSIND;
	}

	public void setRUBRICADSR(String RUBRICADSR) {
		this.RUBRICADSR = RUBRICADSR;
	}

	public void setRUBRICA13(String RUBRICA13) {
		this.RUBRICA13 = RUBRICA13;
	}

	public void setRUBRICAFERIAS(String RUBRICAFERIAS) {
		this.RUBRICAFERIAS = RUBRICAFERIAS;
	}

	public void setRUBRICARESCISAO(String RUBRICARESCISAO) {
		this.RUBRICARESCISAO = RUBRICARESCISAO;
	}

	public void setTEMCOMPLEMENTO(String TEMCOMPLEMENTO) {
		this.TEMCOMPLEMENTO = TEMCOMPLEMENTO;
	}

	public void setCODEVECOMPLEMENTO(BigDecimal CODEVECOMPLEMENTO) {
		this.CODEVECOMPLEMENTO = CODEVECOMPLEMENTO;
	}

	public void setCOMPLEMENTAR(String COMPLEMENTAR) {
		this.COMPLEMENTAR = COMPLEMENTAR;
	}

	public void setPLR(String PLR) {
		this.PLR = PLR;
	}

	public void setINTEGRACTB(String INTEGRACTB) {
		this.INTEGRACTB = INTEGRACTB;
	}

	public void setDSCSALVAR(String DSCSALVAR) {
		this.DSCSALVAR = DSCSALVAR;
	}

	public void setFGTSRESCISAO(String FGTSRESCISAO) {
		this.FGTSRESCISAO = FGTSRESCISAO;
	}

	public void setCODCRIRATEIO(BigDecimal CODCRIRATEIO) {
		this.CODCRIRATEIO = CODCRIRATEIO;
	}

	public void setGRUPOMEDIAS(String GRUPOMEDIAS) {
		this.GRUPOMEDIAS = GRUPOMEDIAS;
	}

	public void setPENSAOSALLIQUIDO(String PENSAOSALLIQUIDO) {
		this.PENSAOSALLIQUIDO = PENSAOSALLIQUIDO;
	}

	public void setPENSAOSALBRUTO(String PENSAOSALBRUTO) {
		this.PENSAOSALBRUTO = PENSAOSALBRUTO;
	}

	public void setPENSAOSALMINIMO(String PENSAOSALMINIMO) {
		this.PENSAOSALMINIMO = PENSAOSALMINIMO;
	}

	public void setDOCUMENTACAO(String DOCUMENTACAO) {
		this.DOCUMENTACAO = DOCUMENTACAO;
	}

	public void setCODINCCP(String CODINCCP) {
		this.CODINCCP = CODINCCP;
	}

	public void setCODINCIRRF(String CODINCIRRF) {
		this.CODINCIRRF = CODINCIRRF;
	}

	public void setCODINCFGTS(String CODINCFGTS) {
		this.CODINCFGTS = CODINCFGTS;
	}

	public void setCODINCSIND(String CODINCSIND) {
		this.CODINCSIND = CODINCSIND;
	}

	public void setATIVOW(String ATIVOW) {
		this.ATIVOW = ATIVOW;
	}

	public void setGRUPOEVENTO(BigDecimal GRUPOEVENTO) {
		this.GRUPOEVENTO = GRUPOEVENTO;
	}

	public void setPSEUDOCODEVENTO(BigDecimal PSEUDOCODEVENTO) {
		this.PSEUDOCODEVENTO = PSEUDOCODEVENTO;
	}

	public void setCODMOEDA(BigDecimal CODMOEDA) {
		this.CODMOEDA = CODMOEDA;
	}

	public void setUSACODMOEDA(String USACODMOEDA) {
		this.USACODMOEDA = USACODMOEDA;
	}

	public void setINDENIZACAOAPI(String INDENIZACAOAPI) {
		this.INDENIZACAOAPI = INDENIZACAOAPI;
	}

	public void setCHECKSUM(String CHECKSUM) {
		this.CHECKSUM = CHECKSUM;
	}

	public void setINTERMITENTE(String INTERMITENTE) {
		this.INTERMITENTE = INTERMITENTE;
	}

	public void setEVENTOFALTA(String EVENTOFALTA) {
		this.EVENTOFALTA = EVENTOFALTA;
	}

	public void setEVENTODSR(String EVENTODSR) {
		this.EVENTODSR = EVENTODSR;
	}

	public void setCODEVERRACPL(BigDecimal CODEVERRACPL) {
		this.CODEVERRACPL = CODEVERRACPL;
	}

	public void setCODEVEFLRES(String CODEVEFLRES) {
		this.CODEVEFLRES = CODEVEFLRES;
	}

	public void setREFLEXIVOS(String REFLEXIVOS) {
		this.REFLEXIVOS = REFLEXIVOS;
	}

	public void setCONSPROGFER(String CONSPROGFER) {
		this.CONSPROGFER = CONSPROGFER;
	}

	public void setDIASCPROGFER(BigDecimal DIASCPROGFER) {
		this.DIASCPROGFER = DIASCPROGFER;
	}

	/**
	 * Stores the caller's Timestamp reference, so later changes the caller makes to that object
	 * also show up in this field.
	 */
	public void setDTINATAPARDE(Timestamp DTINATAPARDE) {
		this.DTINATAPARDE = DTINATAPARDE;
	}

	public void setUTSALBASEARED(String UTSALBASEARED) {
		this.UTSALBASEARED = UTSALBASEARED;
	}

	public void setCODEVEFLFER(String CODEVEFLFER) {
		this.CODEVEFLFER = CODEVEFLFER;
	}

	public void setUSALEI10820(String USALEI10820) {
		this.USALEI10820 = USALEI10820;
	}

	/**
	 * This is the last column in the INSERT list, the UPDATE list and the constructor. A column
	 * added after it must take the same trailing position in each of them and in both finders.
	 */
	public void setIGPMCOMISSAO(BigDecimal IGPMCOMISSAO) {
		this.IGPMCOMISSAO = IGPMCOMISSAO;
	}

}

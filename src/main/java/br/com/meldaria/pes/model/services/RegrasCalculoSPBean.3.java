package br.com.meldaria.pes.model.services;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.RegrasHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.SessionBean;

/**
 * Session bean that serves calculation-rule requests for the payroll module. Its request handlers
 * get their input from, and write their reply to, the ServiceContext.
 */
public class RegrasCalculoSPBean extends BaseSPBean implements SessionBean  {

	/*
	 * Copies the calculation rule identified by CODREGCALC into a new
	 * TFPREGCALC row, using the highest existing code plus one.
	 */
	public void duplicarRegraCalculo(ServiceContext ctx) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;
		NativeSql sqlPegaMaxCODREGCALC = null;
		ResultSet rsMax = null;
		NativeSql insertSQL = null;
		ResultSet rsInsertSQL = null;
		// It starts as an empty object so that finally never sets a null response, even if an
		// exception is thrown before any result is built.
		JsonObject resultObj = new JsonObject();
		// The counter i is declared here and is not otherwise touched in this method.
		int i = 0;

		try {

			// The Jape session is opened before the JDBC connection. Both are released in the
			// finally block whether the copy succeeds or fails.
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			JsonObject requestBody = ctx.getJsonRequestBody();
			// CODREGCALC is read from the JSON request body. It is the only input that selects
			// which rule is copied.
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");

			sql = new NativeSql(jdbc);

			// The source rule is loaded with a bound parameter, not string concatenation. All its
			// columns are read through SELECT *, so each column name read below must exist in the
			// table.
			sql.appendSql("SELECT * FROM TFPREGCALC WHERE CODREGCALC = :CODREGCALC");
			sql.setNamedParameter("CODREGCALC", CODREGCALC);
			rs = sql.executeQuery();
			
			
				// One local per TFPREGCALC column. Each starts as null so the INSERT can bind all
				// of them even when the source row is not found.
				String ABATEACRESCCRED = null;
				String ABATECOMPEXTRA = null;
				String ABATEFERDIVD = null;
				String ABATEFERDIVS = null;
				String ABATPERTOLER = null;
				String APIPORPERIODOAQUI = null;
				String APLICALEIAPI = null;
				Double ARREDSALLIQ = null;
				String ATRASODSRFER = null;
				String ATRASODSRFERNOT = null;
				String ATRASOEXCEDENTE = null;
				String ATRASOEXCEDENTENOT = null;
				String ATRASOEXTRA = null;
				String ATRASOEXTRANOT = null;
				String ATRASOSUM444 = null;
				String ATRASOSUM444NOT = null;
				BigDecimal ATUALATRASODSR = null;
				String ATUMOVMEN = null;
				String AVOPCPORFALTAR = null;
				String BAIXAACRESCIMO = null;
				String BATIDAEXCECAO = null;
				String CALCFERPERAQUI = null;
				String CALCPARCFER = null;
				String CALCRESIDUO = null;
				String CALCRESIDUOADM = null;
				String CALCRESIDUOFER = null;
				String CALCRESIDUORESC = null;
				String CENTIRF = null;
				String CENTVALORES = null;
				BigDecimal CODEVEINDENIZA = null;
				BigDecimal CODEVENATRASO = null;
				BigDecimal CODEVENBHORAS = null;
				BigDecimal CODEVENCRED = null;
				BigDecimal CODEVENDEB = null;
				BigDecimal CODEVENDFCNOT = null;
				BigDecimal CODEVENDOMIN = null;
				BigDecimal CODEVENEXCNOT = null;
				BigDecimal CODEVENEXTNOT = null;
				BigDecimal CODEVENFALTAS = null;
				BigDecimal CODEVENFERIADO = null;
				BigDecimal CODEVENFERIADONOT = null;
				BigDecimal CODEVENNOTUR = null;
				BigDecimal CODEVENNOTURLAV = null;
				BigDecimal CODEVENNOTURPEC = null;
				BigDecimal CODEVESOBREAVISO = null;
				BigDecimal CODEVENPADRAO = null;
				BigDecimal CODEVENPOSPRI = null;
				BigDecimal CODEVENPRI = null;
				BigDecimal CODEVESUM444 = null;
				BigDecimal CODEVESUM444NOT = null;
				String COMPENSACAO = null;
				String COMPDSRFER = null;
				String COMPDSRFERNOT = null;
				String COMPEXCEDENTE = null;
				String COMPEXCEDENTENOT = null;
				String COMPEXTRA = null;
				String COMPEXTRANOT = null;
				BigDecimal COMPLETAUMANO = null;
				String COMPSUM444 = null;
				String COMPSUM444NOT = null;
				String CONSIDERAMESRESC = null;
				String CPFRESPFOLHA = null;
				String DECTERCPROJETADEZ = null;
				String DESCHRNEGJUSTAC = null;
				String DESCHRNEGSEMJUSTAC = null;
				String DESCRICAO = null;
				BigDecimal DIARETIRADPD = null;
				BigDecimal DIARETIRADPDSF = null;
				String DIVHOMOLOGNET = null;
				String DOISPER13S = null;
				String DOISPERFER = null;
				String DOISPERRESC = null;
				String DSRMOTORISTA = null;
				// Date columns are read as Timestamp and bound back unchanged, so the copy keeps
				// the source's time part.
				Timestamp DTINICIOAPURABH = null;
				Timestamp DTNASCRESP = null;
				String ENVIADOMFERMOV = null;
				String ENVIADSRMOV = null;
				String ENVIAHEFALTAFOL = null;
				String ENVIASABMOV = null;
				String ESTENDEADN = null;
				BigDecimal EVECREDLIMSEM = null;
				BigDecimal EVEJUSTACDOMFER = null;
				BigDecimal EVEJUSTACFAIXA1 = null;
				BigDecimal EVEJUSTACFAIXA2 = null;
				BigDecimal EVESEMJUSTACDOMFER = null;
				BigDecimal EVESEMJUSTACFAIXA1 = null;
				BigDecimal EVESEMJUSTACFAIXA2 = null;
				String EXCECAODUODECIMAL = null;
				String FALTADESCDSR = null;
				String FEVEREIRO30 = null;
				Double HORASSEMCCT = null;
				BigDecimal HRDIARIABCOHR = null;
				BigDecimal HREXTRAATE = null;
				BigDecimal HRFAIXA1 = null;
				BigDecimal HRFAIXA2 = null;
				Long HRLAVOURAFIM = null;
				Long HRLAVOURAINICIO = null;
				BigDecimal HRLIMITEDIABH = null;
				Long HRPECUARIAFIM = null;
				Long HRPECUARIAINICIO = null;
				BigDecimal HRSEMANAL = null;
				Long HRURBANAFIM = null;
				Long HRURBANAINICIO = null;
				String INCLUIREFEICAOADNOT = null;
				BigDecimal INDENIZADESCANSO = null;
				BigDecimal INDENIZAINTERVALO = null;
				BigDecimal INICIOSEMANA = null;
				Double IRFMIN = null;
				String FERPROPERAQUI = null;
				String LANCFERADIANT = null;
				BigDecimal LIMATRASODSR = null;
				Long LIMMINHEXTRA = null;
				Long LIMMINTOLATR = null;
				Long LIMMAXHEXTBAT = null;
				Long LIMMAXATRBAT = null;
				BigDecimal MAIORVALQTD13S = null;
				BigDecimal MAIORVALQTD13SRESC = null;
				BigDecimal MAIORVALQTDFER = null;
				BigDecimal MAIORVALQTDFERRESC = null;
				BigDecimal MAIORVALQTDRESC = null;
				String MANTEMPERAQUIS = null;
				BigDecimal MESCARENCIA = null;
				BigDecimal MESCARENCIAATRASO = null;
				BigDecimal MESDATABASE = null;
				BigDecimal MESESMEDIAFER = null;
				String MESPROPAVISO = null;
				BigDecimal METODOAPURABH = null;
				BigDecimal MINDIASFER = null;
				String MOVMEDIAS = null;
				BigDecimal NUFAIXAPGTOBH = null;
				BigDecimal NUFAIXARECESSO = null;
				BigDecimal NULIMITEHR = null;
				BigDecimal PAGATRASO = null;
				BigDecimal PAGHSEXTRA = null;
				String PER13S = null;
				Double PERCDOMFER = null;
				Double PERCHRFAIXA1 = null;
				Double PERCHRFAIXA2 = null;
				String PERFER = null;
				String PERRESC = null;
				BigDecimal PRAZOMAXDIASEXP = null;
				String CONVSDOSALDIAHOR = null;
				String PROVFERMEDIAS = null;
				BigDecimal QTDULTMESPER13S = null;
				BigDecimal QTDULTMESPERFER = null;
				BigDecimal QTDULTMESPERRESC = null;
				String QUITABCOHORAS = null;
				String QUITAFERMENORQ10 = null;
				String REAJUSTEPROP = null;
				String CONSIDERAMESADM = null;
				String CALCCOMPPERC = null;
				String CALCCOMPPERCMEN = null;
				String TIPOARRD = null;
				BigDecimal FATORARRD = null;
				String TIPOARRDMEN = null;
				BigDecimal FATORARRDMEN = null;
				String PERCHEIOCOMP = null;
				BigDecimal REGRACLTCCT = null;
				Double REMUMINIMA = null;
				String RESPFOLHA = null;
				Double SEMANASPORMES = null;
				String TIPARRED = null;
				String TIPMES = null;
				String TIPMOVMEDIAS = null;
				String TIPODIVD13S = null;
				String TIPODIVDFER = null;
				String TIPODIVDRESC = null;
				String TIPODIVS13S = null;
				String TIPODIVSFER = null;
				String TIPODIVSRESC = null;
				String USAATRASOBH = null;
				String USAAVISOANOTRAB = null;
				String USACOMPENSABH = null;
				String USACOMPSEMANAL = null;
				String USAFAIXAHREXTRA = null;
				String USAFALTABH = null;
				String USAREFANTPAGTOBH = null;
				String VERTOLERANOTOTAL = null;
				String CONSIDERAMEDIAPROV = null;
				String USAPRIMEIROMES = null;
				String TIPODIVD13SREC = null;
				String TIPODIVS13SREC = null;
				BigDecimal QTDULTMESPERFER2 = null;
				BigDecimal QTDULTMESPER13S2 = null;
				BigDecimal QTDULTMESPERRESC2 = null;
				BigDecimal QTDULTMESPERFER3 = null;
				BigDecimal QTDULTMESPER13S3 = null;
				BigDecimal QTDULTMESPERRESC3 = null;
				BigDecimal QTDULTMESRESF = null;
				BigDecimal QTDULTMESRESF2 = null;
				BigDecimal QTDULTMESRESF3 = null;
				BigDecimal QTDULTMESRESD = null;
				BigDecimal QTDULTMESRESD2 = null;
				BigDecimal QTDULTMESRESD3 = null;
				String TIPODIVDFERRESC = null;
				String TIPODIVSFERRESC = null;
				String TIPODIVD13SRESC = null;
				String TIPODIVS13SRESC = null;
				String PERFERRESC = null;
				String PER13SRESC = null;
				String TRESPERFER = null;
				String TRESPER13S = null;
				String TRESPERRESC = null;
				BigDecimal CODUSU = null;
				BigDecimal CODEVEINT = null;
				String INTERVALOSEMEXTRA = null;
				String USAINTERVALOCARGAHR = null;
				BigDecimal CODEVEINTRA = null;
				BigDecimal CODTAB = null;
				String SUSPCONTFER = null;
				String SUSPCONTDEC = null;
				

			// Only the first row is read, since CODREGCALC is matched by equality. If no row
			// matches, every local keeps its null start value and the INSERT below still runs with
			// nulls, except for CODREGCALC.
			if (rs.next()) {
				 ABATEACRESCCRED = rs.getString("ABATEACRESCCRED");
				 ABATECOMPEXTRA = rs.getString("ABATECOMPEXTRA");
				 ABATEFERDIVD = rs.getString("ABATEFERDIVD");
				 ABATEFERDIVS = rs.getString("ABATEFERDIVS");
				 ABATPERTOLER = rs.getString("ABATPERTOLER");
				 APIPORPERIODOAQUI = rs.getString("APIPORPERIODOAQUI");
				 APLICALEIAPI = rs.getString("APLICALEIAPI");
				 // JDBC getDouble and getLong return 0 for a SQL NULL. The Double and Long fields
				 // read this way therefore carry 0 into the copy where the source column held
				 // NULL. The BigDecimal, String and Timestamp getters keep NULL as null.
				 ARREDSALLIQ = rs.getDouble("ARREDSALLIQ");
				 ATRASODSRFER = rs.getString("ATRASODSRFER");
				 ATRASODSRFERNOT = rs.getString("ATRASODSRFERNOT");
				 ATRASOEXCEDENTE = rs.getString("ATRASOEXCEDENTE");
				 ATRASOEXCEDENTENOT = rs.getString("ATRASOEXCEDENTENOT");
				 ATRASOEXTRA = rs.getString("ATRASOEXTRA");
				 ATRASOEXTRANOT = rs.getString("ATRASOEXTRANOT");
				 ATRASOSUM444 = rs.getString("ATRASOSUM444");
				 ATRASOSUM444NOT = rs.getString("ATRASOSUM444NOT");
				 ATUALATRASODSR = rs.getBigDecimal("ATUALATRASODSR");
				 ATUMOVMEN = rs.getString("ATUMOVMEN");
				 AVOPCPORFALTAR = rs.getString("AVOPCPORFALTAR");
				 BAIXAACRESCIMO = rs.getString("BAIXAACRESCIMO");
				 BATIDAEXCECAO = rs.getString("BATIDAEXCECAO");
				 CALCFERPERAQUI = rs.getString("CALCFERPERAQUI");
				 CALCPARCFER = rs.getString("CALCPARCFER");
				 CALCRESIDUO = rs.getString("CALCRESIDUO");
				 CALCRESIDUOADM = rs.getString("CALCRESIDUOADM");
				 CALCRESIDUOFER = rs.getString("CALCRESIDUOFER");
				 CALCRESIDUORESC = rs.getString("CALCRESIDUORESC");
				 CENTIRF = rs.getString("CENTIRF");
				 CENTVALORES = rs.getString("CENTVALORES");
				 CODEVEINDENIZA = rs.getBigDecimal("CODEVEINDENIZA");
				 CODEVENATRASO = rs.getBigDecimal("CODEVENATRASO");
				 CODEVENBHORAS = rs.getBigDecimal("CODEVENBHORAS");
				 CODEVENCRED = rs.getBigDecimal("CODEVENCRED");
				 CODEVENDEB = rs.getBigDecimal("CODEVENDEB");
				 CODEVENDFCNOT = rs.getBigDecimal("CODEVENDFCNOT");
				 CODEVENDOMIN = rs.getBigDecimal("CODEVENDOMIN");
				 CODEVENEXCNOT = rs.getBigDecimal("CODEVENEXCNOT");
				 CODEVENEXTNOT = rs.getBigDecimal("CODEVENEXTNOT");
				 CODEVENFALTAS = rs.getBigDecimal("CODEVENFALTAS");
				 CODEVENFERIADO = rs.getBigDecimal("CODEVENFERIADO");
				 CODEVENFERIADONOT = rs.getBigDecimal("CODEVENFERIADONOT");
				 CODEVENNOTUR = rs.getBigDecimal("CODEVENNOTUR");
				 CODEVENNOTURLAV = rs.getBigDecimal("CODEVENNOTURLAV");
				 CODEVENNOTURPEC = rs.getBigDecimal("CODEVENNOTURPEC");
				 CODEVESOBREAVISO = rs.getBigDecimal("CODEVESOBREAVISO");
				 CODEVENPADRAO = rs.getBigDecimal("CODEVENPADRAO");
				 CODEVENPOSPRI = rs.getBigDecimal("CODEVENPOSPRI");
				 CODEVENPRI = rs.getBigDecimal("CODEVENPRI");
				 CODEVESUM444 = rs.getBigDecimal("CODEVESUM444");
				 CODEVESUM444NOT = rs.getBigDecimal("CODEVESUM444NOT");
				 COMPENSACAO = rs.getString("COMPENSACAO");
				 COMPDSRFER = rs.getString("COMPDSRFER");
				 COMPDSRFERNOT = rs.getString("COMPDSRFERNOT");
				 COMPEXCEDENTE = rs.getString("COMPEXCEDENTE");
				 COMPEXCEDENTENOT = rs.getString("COMPEXCEDENTENOT");
				 COMPEXTRA = rs.getString("COMPEXTRA");
				 COMPEXTRANOT = rs.getString("COMPEXTRANOT");
				 COMPLETAUMANO = rs.getBigDecimal("COMPLETAUMANO");
				 COMPSUM444 = rs.getString("COMPSUM444");
				 COMPSUM444NOT = rs.getString("COMPSUM444NOT");
				 CONSIDERAMESRESC = rs.getString("CONSIDERAMESRESC");
				 CPFRESPFOLHA = rs.getString("CPFRESPFOLHA");
				 DECTERCPROJETADEZ = rs.getString("DECTERCPROJETADEZ");
				 DESCHRNEGJUSTAC = rs.getString("DESCHRNEGJUSTAC");
				 DESCHRNEGSEMJUSTAC = rs.getString("DESCHRNEGSEMJUSTAC");
				 DESCRICAO = rs.getString("DESCRICAO");
				 DIARETIRADPD = rs.getBigDecimal("DIARETIRADPD");
				 DIARETIRADPDSF = rs.getBigDecimal("DIARETIRADPDSF");
				 DIVHOMOLOGNET = rs.getString("DIVHOMOLOGNET");
				 DOISPER13S = rs.getString("DOISPER13S");
				 DOISPERFER = rs.getString("DOISPERFER");
				 DOISPERRESC = rs.getString("DOISPERRESC");
				 DSRMOTORISTA = rs.getString("DSRMOTORISTA");
				 // Timestamps are copied as read, and a NULL date stays null in the copy.
				 DTINICIOAPURABH = rs.getTimestamp("DTINICIOAPURABH");
				 DTNASCRESP = rs.getTimestamp("DTNASCRESP");
				 ENVIADOMFERMOV = rs.getString("ENVIADOMFERMOV");
				 ENVIADSRMOV = rs.getString("ENVIADSRMOV");
				 ENVIAHEFALTAFOL = rs.getString("ENVIAHEFALTAFOL");
				 ENVIASABMOV = rs.getString("ENVIASABMOV");
				 ESTENDEADN = rs.getString("ESTENDEADN");
				 EVECREDLIMSEM = rs.getBigDecimal("EVECREDLIMSEM");
				 EVEJUSTACDOMFER = rs.getBigDecimal("EVEJUSTACDOMFER");
				 EVEJUSTACFAIXA1 = rs.getBigDecimal("EVEJUSTACFAIXA1");
				 EVEJUSTACFAIXA2 = rs.getBigDecimal("EVEJUSTACFAIXA2");
				 EVESEMJUSTACDOMFER = rs.getBigDecimal("EVESEMJUSTACDOMFER");
				 EVESEMJUSTACFAIXA1 = rs.getBigDecimal("EVESEMJUSTACFAIXA1");
				 EVESEMJUSTACFAIXA2 = rs.getBigDecimal("EVESEMJUSTACFAIXA2");
				 EXCECAODUODECIMAL = rs.getString("EXCECAODUODECIMAL");
				 FALTADESCDSR = rs.getString("FALTADESCDSR");
				 FEVEREIRO30 = rs.getString("FEVEREIRO30");
				 // Like ARREDSALLIQ, this Double column is read with getDouble, so NULL becomes 0
				 // in the copy.
				 HORASSEMCCT = rs.getDouble("HORASSEMCCT");
				 HRDIARIABCOHR = rs.getBigDecimal("HRDIARIABCOHR");
				 HREXTRAATE = rs.getBigDecimal("HREXTRAATE");
				 HRFAIXA1 = rs.getBigDecimal("HRFAIXA1");
				 HRFAIXA2 = rs.getBigDecimal("HRFAIXA2");
				 // The hour bounds are read with getLong, so a NULL source value is written to the
				 // copy as 0.
				 HRLAVOURAFIM = rs.getLong("HRLAVOURAFIM");
				 HRLAVOURAINICIO = rs.getLong("HRLAVOURAINICIO");
				 HRLIMITEDIABH = rs.getBigDecimal("HRLIMITEDIABH");
				 HRPECUARIAFIM = rs.getLong("HRPECUARIAFIM");
				 HRPECUARIAINICIO = rs.getLong("HRPECUARIAINICIO");
				 HRSEMANAL = rs.getBigDecimal("HRSEMANAL");
				 HRURBANAFIM = rs.getLong("HRURBANAFIM");
				 HRURBANAINICIO = rs.getLong("HRURBANAINICIO");
				 INCLUIREFEICAOADNOT = rs.getString("INCLUIREFEICAOADNOT");
				 INDENIZADESCANSO = rs.getBigDecimal("INDENIZADESCANSO");
				 INDENIZAINTERVALO = rs.getBigDecimal("INDENIZAINTERVALO");
				 INICIOSEMANA = rs.getBigDecimal("INICIOSEMANA");
				 IRFMIN = rs.getDouble("IRFMIN");
				 FERPROPERAQUI = rs.getString("FERPROPERAQUI");
				 LANCFERADIANT = rs.getString("LANCFERADIANT");
				 LIMATRASODSR = rs.getBigDecimal("LIMATRASODSR");
				 // These limits are also Long via getLong, with the same rule that NULL becomes 0.
				 LIMMINHEXTRA = rs.getLong("LIMMINHEXTRA");
				 LIMMINTOLATR = rs.getLong("LIMMINTOLATR");
				 LIMMAXHEXTBAT = rs.getLong("LIMMAXHEXTBAT");
				 LIMMAXATRBAT = rs.getLong("LIMMAXATRBAT");
				 MAIORVALQTD13S = rs.getBigDecimal("MAIORVALQTD13S");
				 MAIORVALQTD13SRESC = rs.getBigDecimal("MAIORVALQTD13SRESC");
				 MAIORVALQTDFER = rs.getBigDecimal("MAIORVALQTDFER");
				 MAIORVALQTDFERRESC = rs.getBigDecimal("MAIORVALQTDFERRESC");
				 MAIORVALQTDRESC = rs.getBigDecimal("MAIORVALQTDRESC");
				 MANTEMPERAQUIS = rs.getString("MANTEMPERAQUIS");
				 MESCARENCIA = rs.getBigDecimal("MESCARENCIA");
				 MESCARENCIAATRASO = rs.getBigDecimal("MESCARENCIAATRASO");
				 MESDATABASE = rs.getBigDecimal("MESDATABASE");
				 MESESMEDIAFER = rs.getBigDecimal("MESESMEDIAFER");
				 MESPROPAVISO = rs.getString("MESPROPAVISO");
				 METODOAPURABH = rs.getBigDecimal("METODOAPURABH");
				 MINDIASFER = rs.getBigDecimal("MINDIASFER");
				 MOVMEDIAS = rs.getString("MOVMEDIAS");
				 NUFAIXAPGTOBH = rs.getBigDecimal("NUFAIXAPGTOBH");
				 NUFAIXARECESSO = rs.getBigDecimal("NUFAIXARECESSO");
				 NULIMITEHR = rs.getBigDecimal("NULIMITEHR");
				 PAGATRASO = rs.getBigDecimal("PAGATRASO");
				 PAGHSEXTRA = rs.getBigDecimal("PAGHSEXTRA");
				 PER13S = rs.getString("PER13S");
				 PERCDOMFER = rs.getDouble("PERCDOMFER");
				 PERCHRFAIXA1 = rs.getDouble("PERCHRFAIXA1");
				 PERCHRFAIXA2 = rs.getDouble("PERCHRFAIXA2");
				 PERFER = rs.getString("PERFER");
				 PERRESC = rs.getString("PERRESC");
				 PRAZOMAXDIASEXP = rs.getBigDecimal("PRAZOMAXDIASEXP");
				 CONVSDOSALDIAHOR = rs.getString("CONVSDOSALDIAHOR");
				 PROVFERMEDIAS = rs.getString("PROVFERMEDIAS");
				 QTDULTMESPER13S = rs.getBigDecimal("QTDULTMESPER13S");
				 QTDULTMESPERFER = rs.getBigDecimal("QTDULTMESPERFER");
				 QTDULTMESPERRESC = rs.getBigDecimal("QTDULTMESPERRESC");
				 QUITABCOHORAS = rs.getString("QUITABCOHORAS");
				 QUITAFERMENORQ10 = rs.getString("QUITAFERMENORQ10");
				 REAJUSTEPROP = rs.getString("REAJUSTEPROP");
				 CONSIDERAMESADM = rs.getString("CONSIDERAMESADM");
				 CALCCOMPPERC = rs.getString("CALCCOMPPERC");
				 CALCCOMPPERCMEN = rs.getString("CALCCOMPPERCMEN");
				 TIPOARRD = rs.getString("TIPOARRD");
				 FATORARRD = rs.getBigDecimal("FATORARRD");
				 TIPOARRDMEN = rs.getString("TIPOARRDMEN");
				 FATORARRDMEN = rs.getBigDecimal("FATORARRDMEN");
				 PERCHEIOCOMP = rs.getString("PERCHEIOCOMP");
				 REGRACLTCCT = rs.getBigDecimal("REGRACLTCCT");
				 REMUMINIMA = rs.getDouble("REMUMINIMA");
				 RESPFOLHA = rs.getString("RESPFOLHA");
				 SEMANASPORMES = rs.getDouble("SEMANASPORMES");
				 TIPARRED = rs.getString("TIPARRED");
				 TIPMES = rs.getString("TIPMES");
				 TIPMOVMEDIAS = rs.getString("TIPMOVMEDIAS");
				 TIPODIVD13S = rs.getString("TIPODIVD13S");
				 TIPODIVDFER = rs.getString("TIPODIVDFER");
				 TIPODIVDRESC = rs.getString("TIPODIVDRESC");
				 TIPODIVS13S = rs.getString("TIPODIVS13S");
				 TIPODIVSFER = rs.getString("TIPODIVSFER");
				 TIPODIVSRESC = rs.getString("TIPODIVSRESC");
				 USAATRASOBH = rs.getString("USAATRASOBH");
				 USAAVISOANOTRAB = rs.getString("USAAVISOANOTRAB");
				 USACOMPENSABH = rs.getString("USACOMPENSABH");
				 USACOMPSEMANAL = rs.getString("USACOMPSEMANAL");
				 USAFAIXAHREXTRA = rs.getString("USAFAIXAHREXTRA");
				 USAFALTABH = rs.getString("USAFALTABH");
				 USAREFANTPAGTOBH = rs.getString("USAREFANTPAGTOBH");
				 VERTOLERANOTOTAL = rs.getString("VERTOLERANOTOTAL");
				 CONSIDERAMEDIAPROV = rs.getString("CONSIDERAMEDIAPROV");
				 USAPRIMEIROMES = rs.getString("USAPRIMEIROMES");
				 TIPODIVD13SREC = rs.getString("TIPODIVD13SREC");
				 TIPODIVS13SREC = rs.getString("TIPODIVS13SREC");
				 QTDULTMESPERFER2 = rs.getBigDecimal("QTDULTMESPERFER2");
				 QTDULTMESPER13S2 = rs.getBigDecimal("QTDULTMESPER13S2");
				 QTDULTMESPERRESC2 = rs.getBigDecimal("QTDULTMESPERRESC2");
				 QTDULTMESPERFER3 = rs.getBigDecimal("QTDULTMESPERFER3");
				 QTDULTMESPER13S3 = rs.getBigDecimal("QTDULTMESPER13S3");
				 QTDULTMESPERRESC3 = rs.getBigDecimal("QTDULTMESPERRESC3");
				 QTDULTMESRESF = rs.getBigDecimal("QTDULTMESRESF");
				 QTDULTMESRESF2 = rs.getBigDecimal("QTDULTMESRESF2");
				 QTDULTMESRESF3 = rs.getBigDecimal("QTDULTMESRESF3");
				 QTDULTMESRESD = rs.getBigDecimal("QTDULTMESRESD");
				 QTDULTMESRESD2 = rs.getBigDecimal("QTDULTMESRESD2");
				 QTDULTMESRESD3 = rs.getBigDecimal("QTDULTMESRESD3");
				 TIPODIVDFERRESC = rs.getString("TIPODIVDFERRESC");
				 TIPODIVSFERRESC = rs.getString("TIPODIVSFERRESC");
				 TIPODIVD13SRESC = rs.getString("TIPODIVD13SRESC");
				 TIPODIVS13SRESC = rs.getString("TIPODIVS13SRESC");
				 PERFERRESC = rs.getString("PERFERRESC");
				 PER13SRESC = rs.getString("PER13SRESC");
				 TRESPERFER = rs.getString("TRESPERFER");
				 TRESPER13S = rs.getString("TRESPER13S");
				 TRESPERRESC = rs.getString("TRESPERRESC");
				 // CODUSU is copied from the source row, not taken from the logged-in user, so the
				 // copy records the same user code as the original.
				 CODUSU = rs.getBigDecimal("CODUSU");
				 CODEVEINT = rs.getBigDecimal("CODEVEINT");
				 INTERVALOSEMEXTRA = rs.getString("INTERVALOSEMEXTRA");
				 USAINTERVALOCARGAHR = rs.getString("USAINTERVALOCARGAHR");
				 CODEVEINTRA = rs.getBigDecimal("CODEVEINTRA");
				 // CODTAB is copied as is, so the copy points to the same table as the source
				 // rule.
				 CODTAB = rs.getBigDecimal("CODTAB");
				 SUSPCONTFER = rs.getString("SUSPCONTFER");
				 SUSPCONTDEC = rs.getString("SUSPCONTDEC");

				
			}
			
			// A separate statement is used for MAX so the lookup statement and its result set can
			// be closed on their own in finally.
			sqlPegaMaxCODREGCALC = new NativeSql(jdbc);
			// The next code is read with a plain SELECT MAX and no lock, so this value is only as
			// current as the moment this query runs.
			sqlPegaMaxCODREGCALC.appendSql("SELECT MAX(CODREGCALC) AS ULTIMA_PK FROM TFPREGCALC");
			sql.setNamedParameter("CODREGCALC", CODREGCALC);

			rsMax = sqlPegaMaxCODREGCALC.executeQuery();
			BigDecimal ultimaPK = null;
			
			// MAX over any table yields exactly one row, so this branch always runs. On an empty
			// table MAX is NULL and the copy gets code 1. Otherwise it is the highest code plus
			// one: with codes 3, 7 and 41 present, the copy gets 42.
			if (rsMax.next()) {
				// The alias ULTIMA_PK is the label read here; renaming it in the SQL requires
				// changing this getter too.
				ultimaPK = rsMax.getBigDecimal("ULTIMA_PK");
				if (ultimaPK != null) {
					ultimaPK = ultimaPK.add(BigDecimal.ONE);
				}else {
					ultimaPK = BigDecimal.ONE;
				}
				
			}
			
			
			
			// The column list and the VALUES placeholders must stay in the same order and have the
			// same count. Each placeholder name must also match a setNamedParameter call below. A
			// column added to TFPREGCALC must be added in four places: the local, the read from
			// rs, this statement and its binding.
			String query = "INSERT INTO TFPREGCALC ( ABATEACRESCCRED, ABATECOMPEXTRA, ABATEFERDIVD, ABATEFERDIVS, ABATPERTOLER, APIPORPERIODOAQUI, APLICALEIAPI, ARREDSALLIQ,  ATRASODSRFER, ATRASODSRFERNOT, ATRASOEXCEDENTE, ATRASOEXCEDENTENOT, ATRASOEXTRA, ATRASOEXTRANOT, ATRASOSUM444, ATRASOSUM444NOT,  ATUALATRASODSR, ATUMOVMEN, AVOPCPORFALTAR, BAIXAACRESCIMO, BATIDAEXCECAO, CALCFERPERAQUI, CALCPARCFER, CALCRESIDUO, CALCRESIDUOADM, CALCRESIDUORESC, CALCRESIDUOFER,  CENTIRF, CENTVALORES, CODEVEINDENIZA, CODEVENATRASO, CODEVENBHORAS, CODEVENCRED, CODEVENDEB, CODEVENDFCNOT, CODEVENDOMIN,  CODEVENEXCNOT, CODEVENEXTNOT, CODEVENFALTAS, CODEVENFERIADO, CODEVENFERIADONOT, CODEVENNOTUR, CODEVENNOTURLAV, CODEVENNOTURPEC, CODEVESOBREAVISO, CODEVENPADRAO, CODEVENPOSPRI, CODEVENPRI, CODEVESUM444, CODEVESUM444NOT, COMPENSACAO, COMPDSRFER, COMPDSRFERNOT, COMPEXCEDENTE, COMPEXCEDENTENOT, COMPEXTRA, COMPEXTRANOT, COMPLETAUMANO, COMPSUM444, COMPSUM444NOT, CONSIDERAMESRESC, CPFRESPFOLHA, DECTERCPROJETADEZ, DESCHRNEGJUSTAC, DESCHRNEGSEMJUSTAC, DESCRICAO, DIARETIRADPD, DIARETIRADPDSF, DIVHOMOLOGNET, DOISPER13S, DOISPERFER, DOISPERRESC, DSRMOTORISTA, DTINICIOAPURABH, DTNASCRESP, ENVIADOMFERMOV, ENVIADSRMOV, ENVIAHEFALTAFOL, ENVIASABMOV, ESTENDEADN, EVECREDLIMSEM, EVEJUSTACDOMFER, EVEJUSTACFAIXA1, EVEJUSTACFAIXA2, EVESEMJUSTACDOMFER, EVESEMJUSTACFAIXA1, EVESEMJUSTACFAIXA2, EXCECAODUODECIMAL, FALTADESCDSR, FEVEREIRO30, HORASSEMCCT, HRDIARIABCOHR, HREXTRAATE, HRFAIXA1, HRFAIXA2, HRLAVOURAFIM, HRLAVOURAINICIO, HRLIMITEDIABH, HRPECUARIAFIM, HRPECUARIAINICIO, HRSEMANAL, HRURBANAFIM, HRURBANAINICIO, INCLUIREFEICAOADNOT, INDENIZADESCANSO, INDENIZAINTERVALO, INICIOSEMANA, IRFMIN, FERPROPERAQUI, LANCFERADIANT, LIMATRASODSR, LIMMINHEXTRA, LIMMINTOLATR, LIMMAXHEXTBAT, LIMMAXATRBAT, MAIORVALQTD13S, MAIORVALQTD13SRESC, MAIORVALQTDFER, MAIORVALQTDFERRESC, MAIORVALQTDRESC, MANTEMPERAQUIS, MESCARENCIA, MESCARENCIAATRASO, MESDATABASE, MESESMEDIAFER, MESPROPAVISO, METODOAPURABH, MINDIASFER, MOVMEDIAS, NUFAIXAPGTOBH, NUFAIXARECESSO, NULIMITEHR, PAGATRASO, PAGHSEXTRA, PER13S, PERCDOMFER, PERCHRFAIXA1, PERCHRFAIXA2, PERFER, PERRESC, PRAZOMAXDIASEXP, CONVSDOSALDIAHOR, PROVFERMEDIAS, QTDULTMESPER13S, QTDULTMESPERFER, QTDULTMESPERRESC, QUITABCOHORAS, QUITAFERMENORQ10, REAJUSTEPROP, CONSIDERAMESADM, CALCCOMPPERC, CALCCOMPPERCMEN, TIPOARRD, FATORARRD, TIPOARRDMEN, FATORARRDMEN, PERCHEIOCOMP, REGRACLTCCT, REMUMINIMA, RESPFOLHA, SEMANASPORMES, TIPARRED, TIPMES, TIPMOVMEDIAS, TIPODIVD13S, TIPODIVDFER, TIPODIVDRESC, TIPODIVS13S, TIPODIVSFER, TIPODIVSRESC, USAATRASOBH, USAAVISOANOTRAB, USACOMPENSABH, USACOMPSEMANAL, USAFAIXAHREXTRA, USAFALTABH, USAREFANTPAGTOBH, VERTOLERANOTOTAL, CONSIDERAMEDIAPROV, USAPRIMEIROMES, TIPODIVD13SREC, TIPODIVS13SREC, QTDULTMESPERFER2, QTDULTMESPER13S2, QTDULTMESPERRESC2, QTDULTMESPERFER3, QTDULTMESPER13S3, QTDULTMESPERRESC3, QTDULTMESRESF, QTDULTMESRESF2, QTDULTMESRESF3, QTDULTMESRESD, QTDULTMESRESD2, QTDULTMESRESD3, TIPODIVDFERRESC, TIPODIVSFERRESC, TIPODIVD13SRESC, TIPODIVS13SRESC, PERFERRESC, PER13SRESC, TRESPERFER, TRESPER13S, TRESPERRESC, CODUSU, CODEVEINT, INTERVALOSEMEXTRA, USAINTERVALOCARGAHR, CODEVEINTRA, CODTAB, CODREGCALC, SUSPCONTFER, SUSPCONTDEC) VALUES ( :ABATEACRESCCRED, :ABATECOMPEXTRA, :ABATEFERDIVD,  "
					+ ":ABATEFERDIVS, :ABATPERTOLER, :APIPORPERIODOAQUI, :APLICALEIAPI, :ARREDSALLIQ,  :ATRASODSRFER, :ATRASODSRFERNOT, :ATRASOEXCEDENTE, :ATRASOEXCEDENTENOT, :ATRASOEXTRA, :ATRASOEXTRANOT, :ATRASOSUM444, :ATRASOSUM444NOT, :ATUALATRASODSR, :ATUMOVMEN, :AVOPCPORFALTAR, :BAIXAACRESCIMO, :BATIDAEXCECAO, :CALCFERPERAQUI, :CALCPARCFER, :CALCRESIDUO, :CALCRESIDUOADM, :CALCRESIDUORESC, :CALCRESIDUOFER,  "
					+ ":CENTIRF, :CENTVALORES, :CODEVEINDENIZA, :CODEVENATRASO, :CODEVENBHORAS, :CODEVENCRED, :CODEVENDEB, :CODEVENDFCNOT, :CODEVENDOMIN,  :CODEVENEXCNOT, :CODEVENEXTNOT, :CODEVENFALTAS, :CODEVENFERIADO, :CODEVENFERIADONOT, :CODEVENNOTUR, :CODEVENNOTURLAV, :CODEVENNOTURPEC, :CODEVESOBREAVISO, :CODEVENPADRAO, :CODEVENPOSPRI, :CODEVENPRI, :CODEVESUM444, :CODEVESUM444NOT, :COMPENSACAO, :COMPDSRFER, :COMPDSRFERNOT, :COMPEXCEDENTE, :COMPEXCEDENTENOT, :COMPEXTRA, :COMPEXTRANOT, :COMPLETAUMANO, :COMPSUM444, :COMPSUM444NOT, :CONSIDERAMESRESC, :CPFRESPFOLHA, :DECTERCPROJETADEZ, :DESCHRNEGJUSTAC, :DESCHRNEGSEMJUSTAC, :DESCRICAO, :DIARETIRADPD, :DIARETIRADPDSF, :DIVHOMOLOGNET, :DOISPER13S, :DOISPERFER, :DOISPERRESC, :DSRMOTORISTA, :DTINICIOAPURABH, :DTNASCRESP, :ENVIADOMFERMOV, :ENVIADSRMOV, :ENVIAHEFALTAFOL, :ENVIASABMOV, :ESTENDEADN, :EVECREDLIMSEM, :EVEJUSTACDOMFER, :EVEJUSTACFAIXA1, :EVEJUSTACFAIXA2, :EVESEMJUSTACDOMFER, :EVESEMJUSTACFAIXA1, :EVESEMJUSTACFAIXA2, :EXCECAODUODECIMAL, :FALTADESCDSR, :FEVEREIRO30, :HORASSEMCCT, :HRDIARIABCOHR, :HREXTRAATE, :HRFAIXA1, :HRFAIXA2, :HRLAVOURAFIM, :HRLAVOURAINICIO, :HRLIMITEDIABH, :HRPECUARIAFIM, :HRPECUARIAINICIO, :HRSEMANAL, :HRURBANAFIM, :HRURBANAINICIO, :INCLUIREFEICAOADNOT, :INDENIZADESCANSO, :INDENIZAINTERVALO, :INICIOSEMANA, :IRFMIN, :FERPROPERAQUI, :LANCFERADIANT, :LIMATRASODSR, :LIMMINHEXTRA, :LIMMINTOLATR, :LIMMAXHEXTBAT, :LIMMAXATRBAT, :MAIORVALQTD13S, :MAIORVALQTD13SRESC, :MAIORVALQTDFER, :MAIORVALQTDFERRESC, :MAIORVALQTDRESC, :MANTEMPERAQUIS, :MESCARENCIA, :MESCARENCIAATRASO, :MESDATABASE, :MESESMEDIAFER, :MESPROPAVISO, :METODOAPURABH, :MINDIASFER, :MOVMEDIAS, :NUFAIXAPGTOBH, :NUFAIXARECESSO, :NULIMITEHR, :PAGATRASO, :PAGHSEXTRA, :PER13S, :PERCDOMFER, :PERCHRFAIXA1, :PERCHRFAIXA2, :PERFER, :PERRESC, :PRAZOMAXDIASEXP, :CONVSDOSALDIAHOR, :PROVFERMEDIAS, :QTDULTMESPER13S, :QTDULTMESPERFER, :QTDULTMESPERRESC, :QUITABCOHORAS, :QUITAFERMENORQ10, :REAJUSTEPROP, :CONSIDERAMESADM, :CALCCOMPPERC, :CALCCOMPPERCMEN, :TIPOARRD, :FATORARRD, :TIPOARRDMEN, :FATORARRDMEN, :PERCHEIOCOMP, :REGRACLTCCT, :REMUMINIMA, :RESPFOLHA, :SEMANASPORMES, :TIPARRED, :TIPMES, :TIPMOVMEDIAS, :TIPODIVD13S, :TIPODIVDFER, :TIPODIVDRESC, :TIPODIVS13S, :TIPODIVSFER, :TIPODIVSRESC, :USAATRASOBH, :USAAVISOANOTRAB, :USACOMPENSABH, :USACOMPSEMANAL, :USAFAIXAHREXTRA, :USAFALTABH, :USAREFANTPAGTOBH, :VERTOLERANOTOTAL, :CONSIDERAMEDIAPROV, :USAPRIMEIROMES, :TIPODIVD13SREC, :TIPODIVS13SREC, :QTDULTMESPERFER2, :QTDULTMESPER13S2, :QTDULTMESPERRESC2, :QTDULTMESPERFER3, :QTDULTMESPER13S3, :QTDULTMESPERRESC3, :QTDULTMESRESF, :QTDULTMESRESF2, :QTDULTMESRESF3, :QTDULTMESRESD, :QTDULTMESRESD2, :QTDULTMESRESD3, :TIPODIVDFERRESC, :TIPODIVSFERRESC, :TIPODIVD13SRESC, :TIPODIVS13SRESC, :PERFERRESC, :PER13SRESC, :TRESPERFER, :TRESPER13S, :TRESPERRESC, :CODUSU, :CODEVEINT, :INTERVALOSEMEXTRA, :USAINTERVALOCARGAHR, :CODEVEINTRA, :CODTAB, :CODREGCALC, :SUSPCONTFER, :SUSPCONTDEC)";

		
			

			
			insertSQL = new NativeSql(jdbc);

			insertSQL.appendSql(query);
		
			// Every placeholder in the INSERT is bound here by name. A placeholder left unbound
			// would make the statement fail in the catch block below.
			insertSQL.setNamedParameter("ABATEACRESCCRED", ABATEACRESCCRED); 
			insertSQL.setNamedParameter("ABATECOMPEXTRA", ABATECOMPEXTRA);
			insertSQL.setNamedParameter("ABATEFERDIVD", ABATEFERDIVD); 
			insertSQL.setNamedParameter("ABATEFERDIVS", ABATEFERDIVS); 
			insertSQL.setNamedParameter("ABATPERTOLER", ABATPERTOLER);
			insertSQL.setNamedParameter("APIPORPERIODOAQUI", APIPORPERIODOAQUI); 
			insertSQL.setNamedParameter("APLICALEIAPI", APLICALEIAPI);
			insertSQL.setNamedParameter("ARREDSALLIQ", ARREDSALLIQ);
			insertSQL.setNamedParameter("ATRASODSRFER", ATRASODSRFER); 
			insertSQL.setNamedParameter("ATRASODSRFERNOT", ATRASODSRFERNOT); 
			insertSQL.setNamedParameter("ATRASOEXCEDENTE", ATRASOEXCEDENTE);
			insertSQL.setNamedParameter("ATRASOEXCEDENTENOT", ATRASOEXCEDENTENOT);
			insertSQL.setNamedParameter("ATRASOEXTRA", ATRASOEXTRA); 
			insertSQL.setNamedParameter("ATRASOEXTRANOT", ATRASOEXTRANOT);
			insertSQL.setNamedParameter("ATRASOSUM444", ATRASOSUM444); 
			insertSQL.setNamedParameter("ATRASOSUM444NOT", ATRASOSUM444NOT); 
			insertSQL.setNamedParameter("ATUALATRASODSR", ATUALATRASODSR); 
			insertSQL.setNamedParameter("ATUMOVMEN", ATUMOVMEN); 
			insertSQL.setNamedParameter("AVOPCPORFALTAR", AVOPCPORFALTAR);
			insertSQL.setNamedParameter("BAIXAACRESCIMO", BAIXAACRESCIMO);
			insertSQL.setNamedParameter("BATIDAEXCECAO", BATIDAEXCECAO); 
			insertSQL.setNamedParameter("CALCFERPERAQUI", CALCFERPERAQUI); 
			insertSQL.setNamedParameter("CALCPARCFER", CALCPARCFER); 
			insertSQL.setNamedParameter("CALCRESIDUO", CALCRESIDUO); 
			insertSQL.setNamedParameter("CALCRESIDUOADM", CALCRESIDUOADM); 
			insertSQL.setNamedParameter("CALCRESIDUOFER", CALCRESIDUOFER);
			insertSQL.setNamedParameter("CALCRESIDUORESC", CALCRESIDUORESC);
			insertSQL.setNamedParameter("CENTIRF", CENTIRF); 
			insertSQL.setNamedParameter("CENTVALORES", CENTVALORES);
			insertSQL.setNamedParameter("CODEVEINDENIZA", CODEVEINDENIZA); 
			insertSQL.setNamedParameter("CODEVENATRASO", CODEVENATRASO);
			insertSQL.setNamedParameter("CODEVENBHORAS", CODEVENBHORAS); 
			insertSQL.setNamedParameter("CODEVENCRED", CODEVENCRED); 
			insertSQL.setNamedParameter("CODEVENDEB", CODEVENDEB); 
			insertSQL.setNamedParameter("CODEVENDFCNOT", CODEVENDFCNOT); 
			insertSQL.setNamedParameter("CODEVENDOMIN", CODEVENDOMIN);
			insertSQL.setNamedParameter("CODEVENEXCNOT", CODEVENEXCNOT);
			insertSQL.setNamedParameter("CODEVENEXTNOT", CODEVENEXTNOT); 
			insertSQL.setNamedParameter("CODEVENFALTAS", CODEVENFALTAS); 
			insertSQL.setNamedParameter("CODEVENFERIADO", CODEVENFERIADO);
			insertSQL.setNamedParameter("CODEVENFERIADONOT", CODEVENFERIADONOT);
			insertSQL.setNamedParameter("CODEVENNOTUR", CODEVENNOTUR);
			insertSQL.setNamedParameter("CODEVENNOTURLAV", CODEVENNOTURLAV); 
			insertSQL.setNamedParameter("CODEVENNOTURPEC", CODEVENNOTURPEC);
			insertSQL.setNamedParameter("CODEVESOBREAVISO", CODEVESOBREAVISO); 
			insertSQL.setNamedParameter("CODEVENPADRAO", CODEVENPADRAO); 
			insertSQL.setNamedParameter("CODEVENPOSPRI", CODEVENPOSPRI);
			insertSQL.setNamedParameter("CODEVENPRI", CODEVENPRI); 
			insertSQL.setNamedParameter("CODEVESUM444", CODEVESUM444); 
			insertSQL.setNamedParameter("CODEVESUM444NOT", CODEVESUM444NOT); 
			insertSQL.setNamedParameter("COMPENSACAO", COMPENSACAO); 
			insertSQL.setNamedParameter("COMPDSRFER", COMPDSRFER); 
			insertSQL.setNamedParameter("COMPDSRFERNOT", COMPDSRFERNOT);
			insertSQL.setNamedParameter("COMPEXCEDENTE", COMPEXCEDENTE);
			insertSQL.setNamedParameter("COMPEXCEDENTENOT", COMPEXCEDENTENOT); 
			insertSQL.setNamedParameter("COMPEXTRA", COMPEXTRA);
			insertSQL.setNamedParameter("COMPEXTRANOT", COMPEXTRANOT);
			insertSQL.setNamedParameter("COMPLETAUMANO", COMPLETAUMANO); 
			insertSQL.setNamedParameter("COMPSUM444", COMPSUM444); 
			insertSQL.setNamedParameter("COMPSUM444NOT", COMPSUM444NOT); 
			insertSQL.setNamedParameter("CONSIDERAMESRESC", CONSIDERAMESRESC);
			insertSQL.setNamedParameter("CPFRESPFOLHA", CPFRESPFOLHA); 
			insertSQL.setNamedParameter("DECTERCPROJETADEZ", DECTERCPROJETADEZ);
			insertSQL.setNamedParameter("DESCHRNEGJUSTAC", DESCHRNEGJUSTAC); 
			insertSQL.setNamedParameter("DESCHRNEGSEMJUSTAC", DESCHRNEGSEMJUSTAC); 
			insertSQL.setNamedParameter("DESCRICAO", DESCRICAO);
			insertSQL.setNamedParameter("DIARETIRADPD", DIARETIRADPD);
			insertSQL.setNamedParameter("DIARETIRADPDSF", DIARETIRADPDSF); 
			insertSQL.setNamedParameter("DIVHOMOLOGNET", DIVHOMOLOGNET);
			insertSQL.setNamedParameter("DOISPER13S", DOISPER13S); 
			insertSQL.setNamedParameter("DOISPERFER", DOISPERFER); 
			insertSQL.setNamedParameter("DOISPERRESC", DOISPERRESC);
			insertSQL.setNamedParameter("DSRMOTORISTA", DSRMOTORISTA);
			insertSQL.setNamedParameter("DTINICIOAPURABH", DTINICIOAPURABH); 
			insertSQL.setNamedParameter("DTNASCRESP", DTNASCRESP);
			insertSQL.setNamedParameter("ENVIADOMFERMOV", ENVIADOMFERMOV);
			insertSQL.setNamedParameter("ENVIADSRMOV", ENVIADSRMOV); 
			insertSQL.setNamedParameter("ENVIAHEFALTAFOL", ENVIAHEFALTAFOL); 
			insertSQL.setNamedParameter("ENVIASABMOV", ENVIASABMOV);
			insertSQL.setNamedParameter("ESTENDEADN", ESTENDEADN);
			insertSQL.setNamedParameter("EVECREDLIMSEM", EVECREDLIMSEM); 
			insertSQL.setNamedParameter("EVEJUSTACDOMFER", EVEJUSTACDOMFER);
			insertSQL.setNamedParameter("EVEJUSTACFAIXA1", EVEJUSTACFAIXA1); 
			insertSQL.setNamedParameter("EVEJUSTACFAIXA2", EVEJUSTACFAIXA2);
			insertSQL.setNamedParameter("EVESEMJUSTACDOMFER", EVESEMJUSTACDOMFER);
			insertSQL.setNamedParameter("EVESEMJUSTACFAIXA1", EVESEMJUSTACFAIXA1); 
			insertSQL.setNamedParameter("EVESEMJUSTACFAIXA2", EVESEMJUSTACFAIXA2); 
			insertSQL.setNamedParameter("EXCECAODUODECIMAL", EXCECAODUODECIMAL);
			insertSQL.setNamedParameter("FALTADESCDSR", FALTADESCDSR); 
			insertSQL.setNamedParameter("FEVEREIRO30", FEVEREIRO30);
			insertSQL.setNamedParameter("HORASSEMCCT", HORASSEMCCT); 
			insertSQL.setNamedParameter("HRDIARIABCOHR", HRDIARIABCOHR); 
			insertSQL.setNamedParameter("HREXTRAATE", HREXTRAATE); 
			insertSQL.setNamedParameter("HRFAIXA1", HRFAIXA1); 
			insertSQL.setNamedParameter("HRFAIXA2", HRFAIXA2); 
			insertSQL.setNamedParameter("HRLAVOURAFIM", HRLAVOURAFIM); 
			insertSQL.setNamedParameter("HRLAVOURAINICIO", HRLAVOURAINICIO); 
			insertSQL.setNamedParameter("HRLIMITEDIABH", HRLIMITEDIABH); 
			insertSQL.setNamedParameter("HRPECUARIAFIM", HRPECUARIAFIM); 
			insertSQL.setNamedParameter("HRPECUARIAINICIO", HRPECUARIAINICIO);
			insertSQL.setNamedParameter("HRSEMANAL", HRSEMANAL);
			insertSQL.setNamedParameter("HRURBANAFIM", HRURBANAFIM); 
			insertSQL.setNamedParameter("HRURBANAINICIO", HRURBANAINICIO);
			insertSQL.setNamedParameter("INCLUIREFEICAOADNOT", INCLUIREFEICAOADNOT); 
			insertSQL.setNamedParameter("INDENIZADESCANSO", INDENIZADESCANSO); 
			insertSQL.setNamedParameter("INDENIZAINTERVALO", INDENIZAINTERVALO); 
			insertSQL.setNamedParameter("INICIOSEMANA", INICIOSEMANA);
			insertSQL.setNamedParameter("IRFMIN", IRFMIN);
			insertSQL.setNamedParameter("FERPROPERAQUI", FERPROPERAQUI);
			insertSQL.setNamedParameter("LANCFERADIANT", LANCFERADIANT);
			insertSQL.setNamedParameter("LIMATRASODSR", LIMATRASODSR); 
			insertSQL.setNamedParameter("LIMMINHEXTRA", LIMMINHEXTRA); 
			insertSQL.setNamedParameter("LIMMINTOLATR", LIMMINTOLATR); 
			insertSQL.setNamedParameter("LIMMAXHEXTBAT", LIMMAXHEXTBAT); 
			insertSQL.setNamedParameter("LIMMAXATRBAT", LIMMAXATRBAT);
			insertSQL.setNamedParameter("MAIORVALQTD13S", MAIORVALQTD13S); 
			insertSQL.setNamedParameter("MAIORVALQTD13SRESC", MAIORVALQTD13SRESC); 
			insertSQL.setNamedParameter("MAIORVALQTDFER", MAIORVALQTDFER);
			insertSQL.setNamedParameter("MAIORVALQTDFERRESC", MAIORVALQTDFERRESC);
			insertSQL.setNamedParameter("MAIORVALQTDRESC", MAIORVALQTDRESC); 
			insertSQL.setNamedParameter("MANTEMPERAQUIS", MANTEMPERAQUIS); 
			insertSQL.setNamedParameter("MESCARENCIA", MESCARENCIA);
			insertSQL.setNamedParameter("MESCARENCIAATRASO", MESCARENCIAATRASO);
			insertSQL.setNamedParameter("MESDATABASE", MESDATABASE);
			insertSQL.setNamedParameter("MESESMEDIAFER", MESESMEDIAFER); 
			insertSQL.setNamedParameter("MESPROPAVISO", MESPROPAVISO); 
			insertSQL.setNamedParameter("METODOAPURABH", METODOAPURABH);
			insertSQL.setNamedParameter("MINDIASFER", MINDIASFER);
			insertSQL.setNamedParameter("MOVMEDIAS", MOVMEDIAS); 
			insertSQL.setNamedParameter("NUFAIXAPGTOBH", NUFAIXAPGTOBH); 
			insertSQL.setNamedParameter("NUFAIXARECESSO", NUFAIXARECESSO); 
			insertSQL.setNamedParameter("NULIMITEHR", NULIMITEHR); 
			insertSQL.setNamedParameter("PAGATRASO", PAGATRASO); 
			insertSQL.setNamedParameter("PAGHSEXTRA", PAGHSEXTRA); 
			insertSQL.setNamedParameter("PER13S", PER13S); 
			insertSQL.setNamedParameter("PERCDOMFER", PERCDOMFER);
			insertSQL.setNamedParameter("PERCHRFAIXA1", PERCHRFAIXA1); 
			insertSQL.setNamedParameter("PERCHRFAIXA2", PERCHRFAIXA2); 
			insertSQL.setNamedParameter("PERFER", PERFER); 
			insertSQL.setNamedParameter("PERRESC", PERRESC); 
			insertSQL.setNamedParameter("PRAZOMAXDIASEXP", PRAZOMAXDIASEXP); 
			insertSQL.setNamedParameter("CONVSDOSALDIAHOR", CONVSDOSALDIAHOR);
			insertSQL.setNamedParameter("PROVFERMEDIAS", PROVFERMEDIAS); 
			insertSQL.setNamedParameter("QTDULTMESPER13S", QTDULTMESPER13S); 
			insertSQL.setNamedParameter("QTDULTMESPERFER", QTDULTMESPERFER); 
			insertSQL.setNamedParameter("QTDULTMESPERRESC", QTDULTMESPERRESC); 
			insertSQL.setNamedParameter("QUITABCOHORAS", QUITABCOHORAS); 
			insertSQL.setNamedParameter("QUITAFERMENORQ10", QUITAFERMENORQ10); 
			insertSQL.setNamedParameter("REAJUSTEPROP", REAJUSTEPROP); 
			insertSQL.setNamedParameter("CONSIDERAMESADM", CONSIDERAMESADM); 
			insertSQL.setNamedParameter("CALCCOMPPERC", CALCCOMPPERC); 
			insertSQL.setNamedParameter("CALCCOMPPERCMEN", CALCCOMPPERCMEN); 
			insertSQL.setNamedParameter("TIPOARRD", TIPOARRD); 
			insertSQL.setNamedParameter("FATORARRD", FATORARRD); 
			insertSQL.setNamedParameter("TIPOARRDMEN", TIPOARRDMEN); 
			insertSQL.setNamedParameter("FATORARRDMEN", FATORARRDMEN); 
			insertSQL.setNamedParameter("PERCHEIOCOMP", PERCHEIOCOMP); 
			insertSQL.setNamedParameter("REGRACLTCCT", REGRACLTCCT); 
			insertSQL.setNamedParameter("REMUMINIMA", REMUMINIMA); 
			insertSQL.setNamedParameter("RESPFOLHA", RESPFOLHA); 
			insertSQL.setNamedParameter("SEMANASPORMES", SEMANASPORMES); 
			insertSQL.setNamedParameter("TIPARRED", TIPARRED); 
			insertSQL.setNamedParameter("TIPMES", TIPMES); 
			insertSQL.setNamedParameter("TIPMOVMEDIAS", TIPMOVMEDIAS); 
			insertSQL.setNamedParameter("TIPODIVD13S", TIPODIVD13S); 
			insertSQL.setNamedParameter("TIPODIVDFER", TIPODIVDFER); 
			insertSQL.setNamedParameter("TIPODIVDRESC", TIPODIVDRESC); 
			insertSQL.setNamedParameter("TIPODIVS13S", TIPODIVS13S); 
			insertSQL.setNamedParameter("TIPODIVSFER", TIPODIVSFER); 
			insertSQL.setNamedParameter("TIPODIVSRESC", TIPODIVSRESC); 
			insertSQL.setNamedParameter("USAATRASOBH", USAATRASOBH); 
			insertSQL.setNamedParameter("USAAVISOANOTRAB", USAAVISOANOTRAB); 
			insertSQL.setNamedParameter("USACOMPENSABH", USACOMPENSABH); 
			insertSQL.setNamedParameter("USACOMPSEMANAL", USACOMPSEMANAL); 
			insertSQL.setNamedParameter("USAFAIXAHREXTRA", USAFAIXAHREXTRA); 
			insertSQL.setNamedParameter("USAFALTABH", USAFALTABH); 
			insertSQL.setNamedParameter("USAREFANTPAGTOBH", USAREFANTPAGTOBH); 
			insertSQL.setNamedParameter("VERTOLERANOTOTAL", VERTOLERANOTOTAL); 
			insertSQL.setNamedParameter("CONSIDERAMEDIAPROV", CONSIDERAMEDIAPROV); 
			insertSQL.setNamedParameter("USAPRIMEIROMES", USAPRIMEIROMES); 
			insertSQL.setNamedParameter("TIPODIVD13SREC", TIPODIVD13SREC); 
			insertSQL.setNamedParameter("TIPODIVS13SREC", TIPODIVS13SREC); 
			insertSQL.setNamedParameter("QTDULTMESPERFER2", QTDULTMESPERFER2); 
			insertSQL.setNamedParameter("QTDULTMESPER13S2", QTDULTMESPER13S2); 
			insertSQL.setNamedParameter("QTDULTMESPERRESC2", QTDULTMESPERRESC2); 
			insertSQL.setNamedParameter("QTDULTMESPERFER3", QTDULTMESPERFER3); 
			insertSQL.setNamedParameter("QTDULTMESPER13S3", QTDULTMESPER13S3); 
			insertSQL.setNamedParameter("QTDULTMESPERRESC3", QTDULTMESPERRESC3); 
			insertSQL.setNamedParameter("QTDULTMESRESF", QTDULTMESRESF); 
			insertSQL.setNamedParameter("QTDULTMESRESF2", QTDULTMESRESF2); 
			insertSQL.setNamedParameter("QTDULTMESRESF3", QTDULTMESRESF3); 
			insertSQL.setNamedParameter("QTDULTMESRESD", QTDULTMESRESD); 
			insertSQL.setNamedParameter("QTDULTMESRESD2", QTDULTMESRESD2); 
			insertSQL.setNamedParameter("QTDULTMESRESD3", QTDULTMESRESD3); 
			insertSQL.setNamedParameter("TIPODIVDFERRESC", TIPODIVDFERRESC); 
			insertSQL.setNamedParameter("TIPODIVSFERRESC", TIPODIVSFERRESC); 
			insertSQL.setNamedParameter("TIPODIVD13SRESC", TIPODIVD13SRESC); 
			insertSQL.setNamedParameter("TIPODIVS13SRESC", TIPODIVS13SRESC); 
			insertSQL.setNamedParameter("PERFERRESC", PERFERRESC); 
			insertSQL.setNamedParameter("PER13SRESC", PER13SRESC); 
			insertSQL.setNamedParameter("TRESPERFER", TRESPERFER); 
			insertSQL.setNamedParameter("TRESPER13S", TRESPER13S); 
			insertSQL.setNamedParameter("TRESPERRESC", TRESPERRESC); 
			insertSQL.setNamedParameter("CODUSU", CODUSU); 
			insertSQL.setNamedParameter("CODEVEINT", CODEVEINT); 
			insertSQL.setNamedParameter("INTERVALOSEMEXTRA", INTERVALOSEMEXTRA); 
			insertSQL.setNamedParameter("USAINTERVALOCARGAHR", USAINTERVALOCARGAHR); 
			insertSQL.setNamedParameter("CODEVEINTRA", CODEVEINTRA); 
			insertSQL.setNamedParameter("CODTAB", CODTAB);  
			// The new row's key is the computed ultimaPK, never the source CODREGCALC, so the
			// source rule stays in place and the copy gets its own key.
			insertSQL.setNamedParameter("CODREGCALC", ultimaPK);
			insertSQL.setNamedParameter("SUSPCONTFER", SUSPCONTFER); 
			insertSQL.setNamedParameter("SUSPCONTDEC", SUSPCONTDEC); 

			
			
			// A false result from executeUpdate is turned into a registered PES_E00999 error. The
			// catch block then reports it as a failed duplication and marks the transaction for
			// rollback.
			if (!insertSQL.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00999", new Exception("Erro ao duplicar regra de calculo"));
			}
			
			// This runs after the INSERT on the same connection, so it sees the new row inside the
			// same transaction. An exception here also rolls back the inserted copy through the
			// catch block.
			RegrasHelper rh = new RegrasHelper();
			rh.verificarCorrespondenciaTabelas(jdbc);
			// The reply returns the code given to the copy under the key CODREGCALC, so the caller
			// can open the new rule.
			resultObj = FolhaReturnObject.createSuccessReturnObject("CODREGCALC", new JsonPrimitive(ultimaPK));

		} catch (Exception e) {
			// Any failure, from the lookup, the MAX query, the INSERT or the helper, ends up here
			// with the same user message and the original exception attached.
			resultObj = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# duplicar informações da regra de cálculo selecionada.", e);

			// setRollbackOnly makes the container undo this transaction's writes, including an
			// INSERT that already succeeded. When context is null, nothing is marked here.
			if (context != null)
				context.setRollbackOnly();

			// The finally block still runs after this return, so the error object is sent as the
			// response.
			return;
		} finally {
			// The response is set in finally so exactly one reply is always written: the success
			// object, the error object, or the empty object it started as.
			ctx.setJsonResponse(resultObj);
			
			
			// These calls release the statements, result sets, JDBC connection and Jape session
			// opened in this method. Variables that were never assigned are still null when
			// passed.
			DBUtils.closeConnections(rsInsertSQL, insertSQL, jdbc, hnd);
			DBUtils.closeConnections(rsMax, sql);
			DBUtils.closeConnections(rs, sqlPegaMaxCODREGCALC);
		}
	}

}

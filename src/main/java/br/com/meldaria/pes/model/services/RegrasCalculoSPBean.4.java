package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;

import javax.ejb.SessionBean;

/**
 * Session bean that manages payroll calculation rules.
 */
public class RegrasCalculoSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Saves a payroll calculation rule.
	 *
	 * Reads the "regra" object and the "operacao" value from the JSON request body
	 * and, depending on the operation, updates ("edicao"), deletes ("delecao") or
	 * inserts the rule.
	 *
	 * @param ctx (com.meldaria.ws.ServiceContext)
	 * @throws Exception
	 */
	public void saveCadastroRegra(ServiceContext ctx) throws Exception {
		// These handles are declared outside the try block so the catch and finally blocks can
		// reach them and close whatever was opened.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject retornoJson = new JsonObject();
		NativeSql sql = null;
		// operacao lives outside the try block so the catch block can choose the error message. It
		// stays null if the failure happens before the request body is read.
		String operacao = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			// The payroll session must be opened on this wrapper before any statement below runs,
			// because every query and update in this method goes through the same jdbc.
			JdbcWrapperFolha.openSession(jdbc);

			// All values come from the JSON request body. The "operacao" key selects the action
			// and the "regra" object carries the rule columns.
			JsonObject paramsObj = ctx.getJsonRequestBody();

			JsonObject regraObj = (JsonObject) JsonUtils.getJsonElement(paramsObj, "regra");
			operacao = JsonUtils.getString(paramsObj, "operacao");

			// Gson's get returns null for an absent key, so a request without CODREGCALC fails
			// here with a NullPointerException. That exception ends up in the catch block below,
			// which sends an error body and marks the transaction for rollback. The same happens
			// when "regra" itself is missing, because regraObj is then null.
			BigDecimal CODREGCALC = regraObj.get("CODREGCALC").getAsBigDecimal();
			// The authenticated user is taken from the current session, not from the request. It
			// is stored as CODUSU on both edit and insert.
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			String RESPFOLHA = JsonUtils.getString(regraObj, "RESPFOLHA");
			String DESCRICAO = JsonUtils.getString(regraObj, "DESCRICAO");
			String CONSIDERAMEDIAPROV = JsonUtils.getString(regraObj, "CONSIDERAMEDIAPROV");
			String TIPMES = JsonUtils.getString(regraObj, "TIPMES");
			String TIPMOVMEDIAS = JsonUtils.getString(regraObj, "TIPMOVMEDIAS");
			String CALCRESIDUOADM = JsonUtils.getString(regraObj, "CALCRESIDUOADM");
			String CALCRESIDUORESC = JsonUtils.getString(regraObj, "CALCRESIDUORESC");
			String CALCRESIDUO = JsonUtils.getString(regraObj, "CALCRESIDUO");
			String CALCRESIDUOFER = JsonUtils.getString(regraObj, "CALCRESIDUOFER");
			String FEVEREIRO30 = JsonUtils.getString(regraObj, "FEVEREIRO30");
			// Numeric fields that are absent are passed on as null and stored as null, except
			// where a default is applied explicitly.
			BigDecimal SEMANASPORMES = JsonUtils.getBigDecimal(regraObj, "SEMANASPORMES");
			String CENTVALORES = JsonUtils.getString(regraObj, "CENTVALORES");
			BigDecimal ARREDSALLIQ = JsonUtils.getBigDecimal(regraObj, "ARREDSALLIQ");
			String TIPARRED = JsonUtils.getString(regraObj, "TIPARRED");
			String DECTERCPROJETADEZ = JsonUtils.getString(regraObj, "DECTERCPROJETADEZ");
			BigDecimal DIARETIRADPD = JsonUtils.getBigDecimal(regraObj, "DIARETIRADPD");
			BigDecimal DIARETIRADPDSF = JsonUtils.getBigDecimal(regraObj, "DIARETIRADPDSF");
			BigDecimal MESDATABASE = JsonUtils.getBigDecimal(regraObj, "MESDATABASE");
			BigDecimal REMUMINIMA = JsonUtils.getBigDecimal(regraObj, "REMUMINIMA");
			BigDecimal HORASSEMCCT = JsonUtils.getBigDecimal(regraObj, "HORASSEMCCT");
			BigDecimal PRAZOMAXDIASEXP = JsonUtils.getBigDecimal(regraObj, "PRAZOMAXDIASEXP");
			String CONVSDOSALDIAHOR = JsonUtils.getString(regraObj, "CONVSDOSALDIAHOR");
			String REAJUSTEPROP = JsonUtils.getString(regraObj, "REAJUSTEPROP");
			String CONSIDERAMESADM = JsonUtils.getString(regraObj, "CONSIDERAMESADM");
			String CALCCOMPPERC = JsonUtils.getString(regraObj, "CALCCOMPPERC");
			String CALCCOMPPERCMEN = JsonUtils.getString(regraObj, "CALCCOMPPERCMEN");
			String TIPOARRD = JsonUtils.getString(regraObj, "TIPOARRD");
			BigDecimal FATORARRD = JsonUtils.getBigDecimal(regraObj, "FATORARRD");
			String TIPOARRDMEN = JsonUtils.getString(regraObj, "TIPOARRDMEN");
			BigDecimal FATORARRDMEN = JsonUtils.getBigDecimal(regraObj, "FATORARRDMEN");
			String PERCHEIOCOMP = JsonUtils.getString(regraObj, "PERCHEIOCOMP");
			String FALTADESCDSR = JsonUtils.getString(regraObj, "FALTADESCDSR");
			// An absent or null DIVHOMOLOGNET becomes "N". From here on the variable is never
			// null, so every later write of this column stores either the client's value or "N".
			String DIVHOMOLOGNET = JsonUtils.getString(regraObj, "DIVHOMOLOGNET") == null ? "N" : JsonUtils.getString(regraObj, "DIVHOMOLOGNET");
			String MANTEMPERAQUIS = JsonUtils.getString(regraObj, "MANTEMPERAQUIS");
			BigDecimal MINDIASFER = JsonUtils.getBigDecimal(regraObj, "MINDIASFER");
			String QUITAFERMENORQ10 = JsonUtils.getString(regraObj, "QUITAFERMENORQ10");
			String FERPROPERAQUI = JsonUtils.getString(regraObj, "FERPROPERAQUI");
			String LANCFERADIANT = JsonUtils.getString(regraObj, "LANCFERADIANT");
			String APLICALEIAPI = JsonUtils.getString(regraObj, "APLICALEIAPI");
			String USAAVISOANOTRAB = JsonUtils.getString(regraObj, "USAAVISOANOTRAB");
			BigDecimal COMPLETAUMANO = JsonUtils.getBigDecimal(regraObj, "COMPLETAUMANO");
			String MESPROPAVISO = JsonUtils.getString(regraObj, "MESPROPAVISO");
			String APIPORPERIODOAQUI = JsonUtils.getString(regraObj, "APIPORPERIODOAQUI");
			String AVOPCPORFALTAR = JsonUtils.getString(regraObj, "AVOPCPORFALTAR");
			BigDecimal LIMMINHEXTRA = JsonUtils.getBigDecimal(regraObj, "LIMMINHEXTRA");
			BigDecimal LIMMINTOLATR = JsonUtils.getBigDecimal(regraObj, "LIMMINTOLATR");
			BigDecimal LIMMAXHEXTBAT = JsonUtils.getBigDecimal(regraObj, "LIMMAXHEXTBAT");
			BigDecimal LIMMAXATRBAT = JsonUtils.getBigDecimal(regraObj, "LIMMAXATRBAT");
			String BATIDAEXCECAO = JsonUtils.getString(regraObj, "BATIDAEXCECAO");
			String VERTOLERANOTOTAL = JsonUtils.getString(regraObj, "VERTOLERANOTOTAL");
			String ABATPERTOLER = JsonUtils.getString(regraObj, "ABATPERTOLER");
			String COMPENSACAO = JsonUtils.getString(regraObj, "COMPENSACAO");
			String ABATECOMPEXTRA = JsonUtils.getString(regraObj, "ABATECOMPEXTRA");
			BigDecimal PAGATRASO = JsonUtils.getBigDecimal(regraObj, "PAGATRASO");
			BigDecimal PAGHSEXTRA = JsonUtils.getBigDecimal(regraObj, "PAGHSEXTRA");
			BigDecimal HREXTRAATE = JsonUtils.getBigDecimal(regraObj, "HREXTRAATE");
			BigDecimal LIMATRASODSR = JsonUtils.getBigDecimal(regraObj, "LIMATRASODSR");
			String ATUMOVMEN = JsonUtils.getString(regraObj, "ATUMOVMEN");
			BigDecimal ATUALATRASODSR = JsonUtils.getBigDecimal(regraObj, "ATUALATRASODSR");
			BigDecimal INDENIZADESCANSO = JsonUtils.getBigDecimal(regraObj, "INDENIZADESCANSO");
			BigDecimal INDENIZAINTERVALO = JsonUtils.getBigDecimal(regraObj, "INDENIZAINTERVALO");
			BigDecimal CODEVEINDENIZA = JsonUtils.getBigDecimal(regraObj, "CODEVEINDENIZA");
			// DTINICIOAPURABH is the only date field. Whatever JsonUtils.getTimestamp returns is
			// written as-is on both edit and insert.
			Timestamp DTINICIOAPURABH = JsonUtils.getTimestamp(regraObj, "DTINICIOAPURABH");
			String USAFAIXAHREXTRA = JsonUtils.getString(regraObj, "USAFAIXAHREXTRA");
			BigDecimal CODEVENPRI = JsonUtils.getBigDecimal(regraObj, "CODEVENPRI");
			BigDecimal CODEVENPOSPRI = JsonUtils.getBigDecimal(regraObj, "CODEVENPOSPRI");
			BigDecimal CODEVENDOMIN = JsonUtils.getBigDecimal(regraObj, "CODEVENDOMIN");
			BigDecimal CODEVESUM444 = JsonUtils.getBigDecimal(regraObj, "CODEVESUM444");
			BigDecimal CODEVENEXCNOT = JsonUtils.getBigDecimal(regraObj, "CODEVENEXCNOT");
			BigDecimal CODEVENEXTNOT = JsonUtils.getBigDecimal(regraObj, "CODEVENEXTNOT");
			BigDecimal CODEVENDFCNOT = JsonUtils.getBigDecimal(regraObj, "CODEVENDFCNOT");
			BigDecimal CODEVESUM444NOT = JsonUtils.getBigDecimal(regraObj, "CODEVESUM444NOT");
			BigDecimal CODEVENATRASO = JsonUtils.getBigDecimal(regraObj, "CODEVENATRASO");
			BigDecimal CODEVENFALTAS = JsonUtils.getBigDecimal(regraObj, "CODEVENFALTAS");
			String USACOMPSEMANAL = JsonUtils.getString(regraObj, "USACOMPSEMANAL");
			BigDecimal CODEVENNOTUR = JsonUtils.getBigDecimal(regraObj, "CODEVENNOTUR");
			BigDecimal HRURBANAINICIO = JsonUtils.getBigDecimal(regraObj, "HRURBANAINICIO");
			BigDecimal HRURBANAFIM = JsonUtils.getBigDecimal(regraObj, "HRURBANAFIM");
			BigDecimal CODEVENNOTURLAV = JsonUtils.getBigDecimal(regraObj, "CODEVENNOTURLAV");
			BigDecimal HRLAVOURAINICIO = JsonUtils.getBigDecimal(regraObj, "HRLAVOURAINICIO");
			BigDecimal HRLAVOURAFIM = JsonUtils.getBigDecimal(regraObj, "HRLAVOURAFIM");
			BigDecimal CODEVENNOTURPEC = JsonUtils.getBigDecimal(regraObj, "CODEVENNOTURPEC");
			BigDecimal HRPECUARIAINICIO = JsonUtils.getBigDecimal(regraObj, "HRPECUARIAINICIO");
			BigDecimal HRPECUARIAFIM = JsonUtils.getBigDecimal(regraObj, "HRPECUARIAFIM");
			BigDecimal CODEVESOBREAVISO = JsonUtils.getBigDecimal(regraObj, "CODEVESOBREAVISO");
			String ESTENDEADN = JsonUtils.getString(regraObj, "ESTENDEADN");
			String INCLUIREFEICAOADNOT = JsonUtils.getString(regraObj, "INCLUIREFEICAOADNOT");
			String ATRASOEXTRA = JsonUtils.getString(regraObj, "ATRASOEXTRA");
			String ATRASOEXCEDENTE = JsonUtils.getString(regraObj, "ATRASOEXCEDENTE");
			String ATRASODSRFER = JsonUtils.getString(regraObj, "ATRASODSRFER");
			String ATRASOEXTRANOT = JsonUtils.getString(regraObj, "ATRASOEXTRANOT");
			String ATRASOEXCEDENTENOT = JsonUtils.getString(regraObj, "ATRASOEXCEDENTENOT");
			String ATRASODSRFERNOT = JsonUtils.getString(regraObj, "ATRASODSRFERNOT");
			String ATRASOSUM444 = JsonUtils.getString(regraObj, "ATRASOSUM444");
			String ATRASOSUM444NOT = JsonUtils.getString(regraObj, "ATRASOSUM444NOT");
			String COMPEXTRA = JsonUtils.getString(regraObj, "COMPEXTRA");
			String COMPEXCEDENTE = JsonUtils.getString(regraObj, "COMPEXCEDENTE");
			String COMPDSRFER = JsonUtils.getString(regraObj, "COMPDSRFER");
			String COMPEXTRANOT = JsonUtils.getString(regraObj, "COMPEXTRANOT");
			String COMPEXCEDENTENOT = JsonUtils.getString(regraObj, "COMPEXCEDENTENOT");
			String COMPDSRFERNOT = JsonUtils.getString(regraObj, "COMPDSRFERNOT");
			String COMPSUM444 = JsonUtils.getString(regraObj, "COMPSUM444");
			String COMPSUM444NOT = JsonUtils.getString(regraObj, "COMPSUM444NOT");
			BigDecimal MESCARENCIA = JsonUtils.getBigDecimal(regraObj, "MESCARENCIA");
			BigDecimal MESCARENCIAATRASO = JsonUtils.getBigDecimal(regraObj, "MESCARENCIAATRASO");
			BigDecimal METODOAPURABH = JsonUtils.getBigDecimal(regraObj, "METODOAPURABH");
			BigDecimal CODEVENCRED = JsonUtils.getBigDecimal(regraObj, "CODEVENCRED");
			BigDecimal CODEVENDEB = JsonUtils.getBigDecimal(regraObj, "CODEVENDEB");
			String QUITABCOHORAS = JsonUtils.getString(regraObj, "QUITABCOHORAS");
			String ENVIAHEFALTAFOL = JsonUtils.getString(regraObj, "ENVIAHEFALTAFOL");
			String ENVIADSRMOV = JsonUtils.getString(regraObj, "ENVIADSRMOV");
			String DSRMOTORISTA = JsonUtils.getString(regraObj, "DSRMOTORISTA");
			String BAIXAACRESCIMO = JsonUtils.getString(regraObj, "BAIXAACRESCIMO");
			String ABATEACRESCCRED = JsonUtils.getString(regraObj, "ABATEACRESCCRED");
			String USAATRASOBH = JsonUtils.getString(regraObj, "USAATRASOBH");
			String USAFALTABH = JsonUtils.getString(regraObj, "USAFALTABH");
			String USACOMPENSABH = JsonUtils.getString(regraObj, "USACOMPENSABH");
			BigDecimal HRDIARIABCOHR = JsonUtils.getBigDecimal(regraObj, "HRDIARIABCOHR");
			BigDecimal HRLIMITEDIABH = JsonUtils.getBigDecimal(regraObj, "HRLIMITEDIABH");
			String ENVIADOMFERMOV = JsonUtils.getString(regraObj, "ENVIADOMFERMOV");
			String ENVIASABMOV = JsonUtils.getString(regraObj, "ENVIASABMOV");
			String USAREFANTPAGTOBH = JsonUtils.getString(regraObj, "USAREFANTPAGTOBH");
			BigDecimal HRSEMANAL = JsonUtils.getBigDecimal(regraObj, "HRSEMANAL");
			BigDecimal EVECREDLIMSEM = JsonUtils.getBigDecimal(regraObj, "EVECREDLIMSEM");
			BigDecimal HRFAIXA1 = JsonUtils.getBigDecimal(regraObj, "HRFAIXA1");
			BigDecimal PERCHRFAIXA1 = JsonUtils.getBigDecimal(regraObj, "PERCHRFAIXA1");
			BigDecimal HRFAIXA2 = JsonUtils.getBigDecimal(regraObj, "HRFAIXA2");
			BigDecimal PERCHRFAIXA2 = JsonUtils.getBigDecimal(regraObj, "PERCHRFAIXA2");
			BigDecimal PERCDOMFER = JsonUtils.getBigDecimal(regraObj, "PERCDOMFER");
			BigDecimal EVEJUSTACFAIXA1 = JsonUtils.getBigDecimal(regraObj, "EVEJUSTACFAIXA1");
			BigDecimal EVEJUSTACFAIXA2 = JsonUtils.getBigDecimal(regraObj, "EVEJUSTACFAIXA2");
			BigDecimal EVEJUSTACDOMFER = JsonUtils.getBigDecimal(regraObj, "EVEJUSTACDOMFER");
			String DESCHRNEGJUSTAC = JsonUtils.getString(regraObj, "DESCHRNEGJUSTAC");
			BigDecimal EVESEMJUSTACFAIXA1 = JsonUtils.getBigDecimal(regraObj, "EVESEMJUSTACFAIXA1");
			BigDecimal EVESEMJUSTACFAIXA2 = JsonUtils.getBigDecimal(regraObj, "EVESEMJUSTACFAIXA2");
			BigDecimal EVESEMJUSTACDOMFER = JsonUtils.getBigDecimal(regraObj, "EVESEMJUSTACDOMFER");
			String DESCHRNEGSEMJUSTAC = JsonUtils.getString(regraObj, "DESCHRNEGSEMJUSTAC");
			String PERFER = JsonUtils.getString(regraObj, "PERFER");
			BigDecimal QTDULTMESPERFER = JsonUtils.getBigDecimal(regraObj, "QTDULTMESPERFER");
			String DOISPERFER = JsonUtils.getString(regraObj, "DOISPERFER");
			String TIPODIVDFER = JsonUtils.getString(regraObj, "TIPODIVDFER");
			// Zero is the value persisted whenever the "M" branch below is not taken. Callers
			// reading the rule back see 0, not null, for this column.
			BigDecimal MAIORVALQTDFER = BigDecimal.ZERO;
			// MAIORVALQTDFER is read from the request only when TIPODIVDFER is "M". For any other
			// value, including null, zero is stored in both the edit and insert paths, whatever
			// the client sent. The sibling values MAIORVALQTDFERRESC, MAIORVALQTD13S,
			// MAIORVALQTD13SRESC and MAIORVALQTDRESC have no such guard. They are stored as
			// received, null included.
			if (StringUtils.safelyEquals(TIPODIVDFER, "M")) {
				MAIORVALQTDFER = JsonUtils.getBigDecimal(regraObj, "MAIORVALQTDFER");
			}

			// This value is read unconditionally, unlike MAIORVALQTDFER above, so it is stored
			// even when TIPODIVDFER is not "M".
			BigDecimal MAIORVALQTDFERRESC = JsonUtils.getBigDecimal(regraObj, "MAIORVALQTDFERRESC");
			String TIPODIVSFER = JsonUtils.getString(regraObj, "TIPODIVSFER");
			String PER13S = JsonUtils.getString(regraObj, "PER13S");
			BigDecimal QTDULTMESPER13S = JsonUtils.getBigDecimal(regraObj, "QTDULTMESPER13S");
			String DOISPER13S = JsonUtils.getString(regraObj, "DOISPER13S");
			String TIPODIVD13S = JsonUtils.getString(regraObj, "TIPODIVD13S");
			BigDecimal MAIORVALQTD13S = JsonUtils.getBigDecimal(regraObj, "MAIORVALQTD13S");
			BigDecimal MAIORVALQTD13SRESC = JsonUtils.getBigDecimal(regraObj, "MAIORVALQTD13SRESC");
			String TIPODIVS13S = JsonUtils.getString(regraObj, "TIPODIVS13S");
			String EXCECAODUODECIMAL = JsonUtils.getString(regraObj, "EXCECAODUODECIMAL");
			String PERRESC = JsonUtils.getString(regraObj, "PERRESC");
			BigDecimal QTDULTMESPERRESC = JsonUtils.getBigDecimal(regraObj, "QTDULTMESPERRESC");
			String DOISPERRESC = JsonUtils.getString(regraObj, "DOISPERRESC");
			String TIPODIVDRESC = JsonUtils.getString(regraObj, "TIPODIVDRESC");
			BigDecimal MAIORVALQTDRESC = JsonUtils.getBigDecimal(regraObj, "MAIORVALQTDRESC");
			String TIPODIVSRESC = JsonUtils.getString(regraObj, "TIPODIVSRESC");
			String MOVMEDIAS = JsonUtils.getString(regraObj, "MOVMEDIAS");
			String ABATEFERDIVD = JsonUtils.getString(regraObj, "ABATEFERDIVD");
			String ABATEFERDIVS = JsonUtils.getString(regraObj, "ABATEFERDIVS");
			BigDecimal CODEVEINT = JsonUtils.getBigDecimal(regraObj, "CODEVEINT");
			String USAINTERVALOCARGAHR = JsonUtils.getString(regraObj, "USAINTERVALOCARGAHR");
			String INTERVALOSEMEXTRA = JsonUtils.getString(regraObj, "INTERVALOSEMEXTRA");
			BigDecimal CODTAB = JsonUtils.getBigDecimal(regraObj, "CODTAB");
			BigDecimal CODEVEINTRA = JsonUtils.getBigDecimal(regraObj, "CODEVEINTRA");
			String USAPRIMEIROMES = JsonUtils.getString(regraObj, "USAPRIMEIROMES");
			BigDecimal QTDULTMESPERFER2 = JsonUtils.getBigDecimal(regraObj, "QTDULTMESPERFER2");
			BigDecimal QTDULTMESPERFER3 = JsonUtils.getBigDecimal(regraObj, "QTDULTMESPERFER3");
			BigDecimal QTDULTMESPER13S2 = JsonUtils.getBigDecimal(regraObj, "QTDULTMESPER13S2");
			BigDecimal QTDULTMESPER13S3 = JsonUtils.getBigDecimal(regraObj, "QTDULTMESPER13S3");
			BigDecimal QTDULTMESPERRESC2 = JsonUtils.getBigDecimal(regraObj, "QTDULTMESPERRESC2");
			BigDecimal QTDULTMESPERRESC3 = JsonUtils.getBigDecimal(regraObj, "QTDULTMESPERRESC3");
			String PERFERRESC = JsonUtils.getString(regraObj, "PERFERRESC");
			BigDecimal QTDULTMESRESF = JsonUtils.getBigDecimal(regraObj, "QTDULTMESRESF");
			BigDecimal QTDULTMESRESF2 = JsonUtils.getBigDecimal(regraObj, "QTDULTMESRESF2");
			BigDecimal QTDULTMESRESF3 = JsonUtils.getBigDecimal(regraObj, "QTDULTMESRESF3");
			String PER13SRESC = JsonUtils.getString(regraObj, "PER13SRESC");
			BigDecimal QTDULTMESRESD = JsonUtils.getBigDecimal(regraObj, "QTDULTMESRESD");
			BigDecimal QTDULTMESRESD2 = JsonUtils.getBigDecimal(regraObj, "QTDULTMESRESD2");
			BigDecimal QTDULTMESRESD3 = JsonUtils.getBigDecimal(regraObj, "QTDULTMESRESD3");
			String TRESPERFER = JsonUtils.getString(regraObj, "TRESPERFER");
			String TRESPER13S = JsonUtils.getString(regraObj, "TRESPER13S");
			String TRESPERRESC = JsonUtils.getString(regraObj, "TRESPERRESC");

			String TIPODIVD13SRESC = JsonUtils.getString(regraObj, "TIPODIVD13SRESC");
			String TIPODIVS13SRESC = JsonUtils.getString(regraObj, "TIPODIVS13SRESC");
			String TIPODIVDFERRESC = JsonUtils.getString(regraObj, "TIPODIVDFERRESC");
			String TIPODIVSFERRESC = JsonUtils.getString(regraObj, "TIPODIVSFERRESC");
			String CONSIDERAMESRESC = JsonUtils.getString(regraObj, "CONSIDERAMESRESC");

			// The last two columns, SUSPCONTFER and SUSPCONTDEC, are read like the rest and
			// written by both the edit and the insert paths.
			String SUSPCONTFER = JsonUtils.getString(regraObj, "SUSPCONTFER");
			String SUSPCONTDEC = JsonUtils.getString(regraObj, "SUSPCONTDEC");

			// A null DESCRICAO skips every operation, including "delecao", even though a delete
			// does not use the description. Nothing is written to the database. The response then
			// carries only the "result" message, not the CODREGCALC/DESCRICAO/RESPFOLHA trio.
			if (DESCRICAO != null) {
				PersistentLocalEntity regraCalculoFolhaEntity = null;
				DynamicVO regraCalculo = null;

				if (!"adicao".equals(operacao)) {

				}
				// In edit mode the rule is loaded twice by primary key. The entity is the object
				// that persists the change. The DynamicVO is a detached copy whose properties are
				// overwritten below and then pushed back through setValueObject. Both lookups
				// require a CODREGCALC that already exists.
				if ("edicao".equals(operacao)) {
					regraCalculoFolhaEntity = dwfFacade.findEntityByPrimaryKey("RegrasCalculoFolha",
							new Object[] { CODREGCALC });

					regraCalculo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("RegrasCalculoFolha",
							new Object[] { CODREGCALC });
					// Every column is overwritten with the request value, so a field missing from
					// the request is stored as null rather than left unchanged. The exceptions are
					// DIVHOMOLOGNET, which falls back to "N", and MAIORVALQTDFER, which falls back
					// to zero.
					regraCalculo.setProperty("RESPFOLHA", RESPFOLHA);
					regraCalculo.setProperty("DESCRICAO", DESCRICAO);
					// CODUSU is always replaced by the user performing this edit, not kept from
					// the stored rule.
					regraCalculo.setProperty("CODUSU", codUsu);
					regraCalculo.setProperty("CONSIDERAMEDIAPROV", CONSIDERAMEDIAPROV);
					regraCalculo.setProperty("TIPMES", TIPMES);
					regraCalculo.setProperty("TIPMOVMEDIAS", TIPMOVMEDIAS);
					regraCalculo.setProperty("CALCRESIDUOADM", CALCRESIDUOADM);
					regraCalculo.setProperty("CALCRESIDUO", CALCRESIDUO);
					regraCalculo.setProperty("CALCRESIDUORESC", CALCRESIDUORESC);
					regraCalculo.setProperty("CALCRESIDUOFER", CALCRESIDUOFER);
					regraCalculo.setProperty("FEVEREIRO30", FEVEREIRO30);
					regraCalculo.setProperty("SEMANASPORMES", SEMANASPORMES);
					regraCalculo.setProperty("CENTVALORES", CENTVALORES);
					regraCalculo.setProperty("ARREDSALLIQ", ARREDSALLIQ);
					regraCalculo.setProperty("TIPARRED", TIPARRED);
					regraCalculo.setProperty("DECTERCPROJETADEZ", DECTERCPROJETADEZ);
					regraCalculo.setProperty("DIARETIRADPD", DIARETIRADPD);
					regraCalculo.setProperty("DIARETIRADPDSF", DIARETIRADPDSF);
					regraCalculo.setProperty("MESDATABASE", MESDATABASE);
					regraCalculo.setProperty("REMUMINIMA", REMUMINIMA);
					regraCalculo.setProperty("HORASSEMCCT", HORASSEMCCT);
					regraCalculo.setProperty("PRAZOMAXDIASEXP", PRAZOMAXDIASEXP);
					regraCalculo.setProperty("CONVSDOSALDIAHOR", CONVSDOSALDIAHOR);
					regraCalculo.setProperty("REAJUSTEPROP", REAJUSTEPROP);
					regraCalculo.setProperty("CONSIDERAMESADM", CONSIDERAMESADM);
					regraCalculo.setProperty("CALCCOMPPERC", CALCCOMPPERC);
					regraCalculo.setProperty("CALCCOMPPERCMEN", CALCCOMPPERCMEN);
					regraCalculo.setProperty("TIPOARRD", TIPOARRD);
					regraCalculo.setProperty("FATORARRD", FATORARRD);
					regraCalculo.setProperty("TIPOARRDMEN", TIPOARRDMEN);
					regraCalculo.setProperty("FATORARRDMEN", FATORARRDMEN);
					regraCalculo.setProperty("PERCHEIOCOMP", PERCHEIOCOMP);
					regraCalculo.setProperty("FALTADESCDSR", FALTADESCDSR);
					regraCalculo.setProperty("DIVHOMOLOGNET", DIVHOMOLOGNET == null ? "N" : DIVHOMOLOGNET);
					regraCalculo.setProperty("MANTEMPERAQUIS", MANTEMPERAQUIS);
					regraCalculo.setProperty("MINDIASFER", MINDIASFER);
					regraCalculo.setProperty("QUITAFERMENORQ10", QUITAFERMENORQ10);
					regraCalculo.setProperty("FERPROPERAQUI", FERPROPERAQUI);
					regraCalculo.setProperty("LANCFERADIANT", LANCFERADIANT);
					regraCalculo.setProperty("APLICALEIAPI", APLICALEIAPI);
					regraCalculo.setProperty("USAAVISOANOTRAB", USAAVISOANOTRAB);
					regraCalculo.setProperty("COMPLETAUMANO", COMPLETAUMANO);
					regraCalculo.setProperty("MESPROPAVISO", MESPROPAVISO);
					regraCalculo.setProperty("APIPORPERIODOAQUI", APIPORPERIODOAQUI);
					regraCalculo.setProperty("AVOPCPORFALTAR", AVOPCPORFALTAR);
					regraCalculo.setProperty("LIMMINHEXTRA", LIMMINHEXTRA);
					regraCalculo.setProperty("LIMMINTOLATR", LIMMINTOLATR);
					regraCalculo.setProperty("LIMMAXHEXTBAT", LIMMAXHEXTBAT);
					regraCalculo.setProperty("LIMMAXATRBAT", LIMMAXATRBAT);
					regraCalculo.setProperty("VERTOLERANOTOTAL", VERTOLERANOTOTAL);
					regraCalculo.setProperty("ABATPERTOLER", ABATPERTOLER);
					regraCalculo.setProperty("COMPENSACAO", COMPENSACAO);
					regraCalculo.setProperty("ABATECOMPEXTRA", ABATECOMPEXTRA);
					regraCalculo.setProperty("PAGATRASO", PAGATRASO);
					regraCalculo.setProperty("PAGHSEXTRA", PAGHSEXTRA);
					regraCalculo.setProperty("HREXTRAATE", HREXTRAATE);
					regraCalculo.setProperty("LIMATRASODSR", LIMATRASODSR);
					regraCalculo.setProperty("ATUMOVMEN", ATUMOVMEN);
					regraCalculo.setProperty("ATUALATRASODSR", ATUALATRASODSR);
					regraCalculo.setProperty("INDENIZADESCANSO", INDENIZADESCANSO);
					regraCalculo.setProperty("INDENIZAINTERVALO", INDENIZAINTERVALO);
					regraCalculo.setProperty("CODEVEINDENIZA", CODEVEINDENIZA);
					regraCalculo.setProperty("DTINICIOAPURABH", DTINICIOAPURABH);
					regraCalculo.setProperty("USAFAIXAHREXTRA", USAFAIXAHREXTRA);
					regraCalculo.setProperty("CODEVENPRI", CODEVENPRI);
					regraCalculo.setProperty("CODEVENPOSPRI", CODEVENPOSPRI);
					regraCalculo.setProperty("CODEVENDOMIN", CODEVENDOMIN);
					regraCalculo.setProperty("CODEVESUM444", CODEVESUM444);
					regraCalculo.setProperty("CODEVENEXCNOT", CODEVENEXCNOT);
					regraCalculo.setProperty("CODEVENEXTNOT", CODEVENEXTNOT);
					regraCalculo.setProperty("CODEVENDFCNOT", CODEVENDFCNOT);
					regraCalculo.setProperty("CODEVESUM444NOT", CODEVESUM444NOT);
					regraCalculo.setProperty("CODEVENATRASO", CODEVENATRASO);
					regraCalculo.setProperty("CODEVENFALTAS", CODEVENFALTAS);
					regraCalculo.setProperty("USACOMPSEMANAL", USACOMPSEMANAL);
					regraCalculo.setProperty("CODEVENNOTUR", CODEVENNOTUR);
					regraCalculo.setProperty("HRURBANAINICIO", HRURBANAINICIO);
					regraCalculo.setProperty("HRURBANAFIM", HRURBANAFIM);
					regraCalculo.setProperty("CODEVENNOTURLAV", CODEVENNOTURLAV);
					regraCalculo.setProperty("HRLAVOURAINICIO", HRLAVOURAINICIO);
					regraCalculo.setProperty("HRLAVOURAFIM", HRLAVOURAFIM);
					regraCalculo.setProperty("CODEVENNOTURPEC", CODEVENNOTURPEC);
					regraCalculo.setProperty("HRPECUARIAINICIO", HRPECUARIAINICIO);
					regraCalculo.setProperty("HRPECUARIAFIM", HRPECUARIAFIM);
					regraCalculo.setProperty("CODEVESOBREAVISO", CODEVESOBREAVISO);
					regraCalculo.setProperty("ESTENDEADN", ESTENDEADN);
					regraCalculo.setProperty("INCLUIREFEICAOADNOT", INCLUIREFEICAOADNOT);
					regraCalculo.setProperty("ATRASOEXTRA", ATRASOEXTRA);
					regraCalculo.setProperty("ATRASOEXCEDENTE", ATRASOEXCEDENTE);
					regraCalculo.setProperty("ATRASODSRFER", ATRASODSRFER);
					regraCalculo.setProperty("ATRASOEXTRANOT", ATRASOEXTRANOT);
					regraCalculo.setProperty("ATRASOEXCEDENTENOT", ATRASOEXCEDENTENOT);
					regraCalculo.setProperty("ATRASODSRFERNOT", ATRASODSRFERNOT);
					regraCalculo.setProperty("ATRASOSUM444", ATRASOSUM444);
					regraCalculo.setProperty("ATRASOSUM444NOT", ATRASOSUM444NOT);
					regraCalculo.setProperty("COMPEXTRA", COMPEXTRA);
					regraCalculo.setProperty("COMPEXCEDENTE", COMPEXCEDENTE);
					regraCalculo.setProperty("COMPDSRFER", COMPDSRFER);
					regraCalculo.setProperty("COMPEXTRANOT", COMPEXTRANOT);
					regraCalculo.setProperty("COMPEXCEDENTENOT", COMPEXCEDENTENOT);
					regraCalculo.setProperty("COMPDSRFERNOT", COMPDSRFERNOT);
					regraCalculo.setProperty("COMPSUM444", COMPSUM444);
					regraCalculo.setProperty("COMPSUM444NOT", COMPSUM444NOT);
					regraCalculo.setProperty("MESCARENCIA", MESCARENCIA);
					regraCalculo.setProperty("MESCARENCIAATRASO", MESCARENCIAATRASO);
					regraCalculo.setProperty("METODOAPURABH", METODOAPURABH);
					regraCalculo.setProperty("CODEVENCRED", CODEVENCRED);
					regraCalculo.setProperty("CODEVENDEB", CODEVENDEB);
					regraCalculo.setProperty("QUITABCOHORAS", QUITABCOHORAS);
					regraCalculo.setProperty("ENVIAHEFALTAFOL", ENVIAHEFALTAFOL);
					regraCalculo.setProperty("ENVIADSRMOV", ENVIADSRMOV);
					regraCalculo.setProperty("DSRMOTORISTA", DSRMOTORISTA);
					regraCalculo.setProperty("BAIXAACRESCIMO", BAIXAACRESCIMO);
					regraCalculo.setProperty("ABATEACRESCCRED", ABATEACRESCCRED);
					regraCalculo.setProperty("USAATRASOBH", USAATRASOBH);
					regraCalculo.setProperty("USAFALTABH", USAFALTABH);
					regraCalculo.setProperty("USACOMPENSABH", USACOMPENSABH);
					regraCalculo.setProperty("USACOMPENSABH", USACOMPENSABH);
					regraCalculo.setProperty("HRDIARIABCOHR", HRDIARIABCOHR);
					regraCalculo.setProperty("HRLIMITEDIABH", HRLIMITEDIABH);
					regraCalculo.setProperty("ENVIADOMFERMOV", ENVIADOMFERMOV);
					regraCalculo.setProperty("ENVIASABMOV", ENVIASABMOV);
					regraCalculo.setProperty("USAREFANTPAGTOBH", USAREFANTPAGTOBH);
					regraCalculo.setProperty("BATIDAEXCECAO", BATIDAEXCECAO);
					regraCalculo.setProperty("HRSEMANAL", HRSEMANAL);
					regraCalculo.setProperty("EVECREDLIMSEM", EVECREDLIMSEM);
					regraCalculo.setProperty("HRFAIXA1", HRFAIXA1);
					regraCalculo.setProperty("PERCHRFAIXA1", PERCHRFAIXA1);
					regraCalculo.setProperty("HRFAIXA2", HRFAIXA2);
					regraCalculo.setProperty("PERCHRFAIXA2", PERCHRFAIXA2);
					regraCalculo.setProperty("PERCDOMFER", PERCDOMFER);
					regraCalculo.setProperty("EVEJUSTACFAIXA1", EVEJUSTACFAIXA1);
					regraCalculo.setProperty("EVEJUSTACFAIXA2", EVEJUSTACFAIXA2);
					regraCalculo.setProperty("EVEJUSTACDOMFER", EVEJUSTACDOMFER);
					regraCalculo.setProperty("DESCHRNEGJUSTAC", DESCHRNEGJUSTAC);
					regraCalculo.setProperty("EVESEMJUSTACFAIXA1", EVESEMJUSTACFAIXA1);
					regraCalculo.setProperty("EVESEMJUSTACFAIXA2", EVESEMJUSTACFAIXA2);
					regraCalculo.setProperty("EVESEMJUSTACDOMFER", EVESEMJUSTACDOMFER);
					regraCalculo.setProperty("DESCHRNEGSEMJUSTAC", DESCHRNEGSEMJUSTAC);
					regraCalculo.setProperty("PERFER", PERFER);
					regraCalculo.setProperty("QTDULTMESPERFER", QTDULTMESPERFER);
					regraCalculo.setProperty("DOISPERFER", DOISPERFER);
					regraCalculo.setProperty("TIPODIVDFER", TIPODIVDFER);
					regraCalculo.setProperty("MAIORVALQTDFER", MAIORVALQTDFER);
					regraCalculo.setProperty("MAIORVALQTDFERRESC", MAIORVALQTDFERRESC);
					regraCalculo.setProperty("TIPODIVSFER", TIPODIVSFER);
					regraCalculo.setProperty("PER13S", PER13S);
					regraCalculo.setProperty("QTDULTMESPER13S", QTDULTMESPER13S);
					regraCalculo.setProperty("DOISPER13S", DOISPER13S);
					regraCalculo.setProperty("TIPODIVD13S", TIPODIVD13S);
					regraCalculo.setProperty("MAIORVALQTD13S", MAIORVALQTD13S);
					regraCalculo.setProperty("MAIORVALQTD13SRESC", MAIORVALQTD13SRESC);
					regraCalculo.setProperty("TIPODIVS13S", TIPODIVS13S);
					regraCalculo.setProperty("EXCECAODUODECIMAL", EXCECAODUODECIMAL);
					regraCalculo.setProperty("PERRESC", PERRESC);
					regraCalculo.setProperty("QTDULTMESPERRESC", QTDULTMESPERRESC);
					regraCalculo.setProperty("DOISPERRESC", DOISPERRESC);
					regraCalculo.setProperty("TIPODIVDRESC", TIPODIVDRESC);
					regraCalculo.setProperty("MAIORVALQTDRESC", MAIORVALQTDRESC);
					regraCalculo.setProperty("TIPODIVSRESC", TIPODIVSRESC);
					regraCalculo.setProperty("MOVMEDIAS", MOVMEDIAS);
					regraCalculo.setProperty("ABATEFERDIVD", ABATEFERDIVD);
					regraCalculo.setProperty("ABATEFERDIVS", ABATEFERDIVS);
					regraCalculo.setProperty("CODEVEINT", CODEVEINT);
					regraCalculo.setProperty("USAINTERVALOCARGAHR", USAINTERVALOCARGAHR);
					regraCalculo.setProperty("INTERVALOSEMEXTRA", INTERVALOSEMEXTRA);
					regraCalculo.setProperty("CODTAB", CODTAB);
					regraCalculo.setProperty("CODEVEINTRA", CODEVEINTRA);
					regraCalculo.setProperty("USAPRIMEIROMES", USAPRIMEIROMES);
					regraCalculo.setProperty("QTDULTMESPERFER2", QTDULTMESPERFER2);
					regraCalculo.setProperty("QTDULTMESPERFER3", QTDULTMESPERFER3);
					regraCalculo.setProperty("QTDULTMESPER13S2", QTDULTMESPER13S2);
					regraCalculo.setProperty("QTDULTMESPER13S3", QTDULTMESPER13S3);
					regraCalculo.setProperty("QTDULTMESPERRESC2", QTDULTMESPERRESC2);
					regraCalculo.setProperty("QTDULTMESPERRESC3", QTDULTMESPERRESC3);
					regraCalculo.setProperty("PERFERRESC", PERFERRESC);
					regraCalculo.setProperty("QTDULTMESRESF", QTDULTMESRESF);
					regraCalculo.setProperty("QTDULTMESRESF2", QTDULTMESRESF2);
					regraCalculo.setProperty("QTDULTMESRESF3", QTDULTMESRESF3);
					regraCalculo.setProperty("PER13SRESC", PER13SRESC);
					regraCalculo.setProperty("QTDULTMESRESD", QTDULTMESRESD);
					regraCalculo.setProperty("QTDULTMESRESD2", QTDULTMESRESD2);
					regraCalculo.setProperty("QTDULTMESRESD3", QTDULTMESRESD3);
					regraCalculo.setProperty("TRESPERFER", TRESPERFER);
					regraCalculo.setProperty("TRESPER13S", TRESPER13S);
					regraCalculo.setProperty("TRESPERRESC", TRESPERRESC);
					regraCalculo.setProperty("TIPODIVD13SRESC", TIPODIVD13SRESC);
					regraCalculo.setProperty("TIPODIVS13SRESC", TIPODIVS13SRESC);
					regraCalculo.setProperty("TIPODIVDFERRESC", TIPODIVDFERRESC);
					regraCalculo.setProperty("TIPODIVSFERRESC", TIPODIVSFERRESC);
					regraCalculo.setProperty("CONSIDERAMESRESC", CONSIDERAMESRESC);
					regraCalculo.setProperty("SUSPCONTFER", SUSPCONTFER);
					regraCalculo.setProperty("SUSPCONTDEC", SUSPCONTDEC);

					// This is the point where the edited values are written back through the
					// entity. Until this call, only the detached value object has changed.
					regraCalculoFolhaEntity.setValueObject((EntityVO) regraCalculo);

					// updateTFPPRE receives the value object already holding the new values, so it
					// sees the rule as it stands after the edit.
					updateTFPPRE(jdbc, regraCalculo, CODREGCALC);

				} else if (("delecao").equals(operacao)) {
					// A rule for which podeExcluir returns false is never deleted. The registered
					// PES_E01000 error is thrown before any delete statement runs, so nothing is
					// removed.
					if (!podeExcluir(jdbc, CODREGCALC)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01000",
								new Exception("Não é possível excluir uma regra de cálculo vinculada a um sindicato/empresa."));
					}
					// deleteTRCT runs before the TFPREGCALC row is deleted, inside the same
					// session. If either step throws, the catch block marks the transaction for
					// rollback, so neither deletion is kept.
					this.deleteTRCT(jdbc, CODREGCALC);
					sql = new NativeSql(jdbc);
					// The delete targets only the single rule identified by CODREGCALC. If no such
					// row exists, executeUpdate simply affects zero rows and no error is raised
					// here.
					sql.appendSql("DELETE FROM TFPREGCALC WHERE CODREGCALC = :CODREGCALC");
					sql.setNamedParameter("CODREGCALC", CODREGCALC);
					sql.executeUpdate();
				} else {
					// Every operacao other than "edicao" and "delecao" takes the insert path. This
					// includes "adicao", a null operacao and any unrecognized string.
					sql = new NativeSql(jdbc);
					// The existence check uses the same CODREGCALC that will be inserted. Codes
					// are supplied by the client, not generated here.
					sql.appendSql("SELECT * FROM TFPREGCALC WHERE CODREGCALC=:CODREGCALC");
					sql.setNamedParameter("CODREGCALC", CODREGCALC);
					ResultSet rs = sql.executeQuery();
					// isBeforeFirst is true only when the query returned at least one row, meaning
					// the code is already taken. The result set and statement are released here
					// before throwing, so the caught exception does not leave an open cursor
					// behind. The response then reports error PES_E00046.
					if (rs.isBeforeFirst()) {
						rs.close();
						NativeSql.releaseResources(sql);

						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00046", new Exception("Código ja cadastrado"));
					}
					rs.close();
					NativeSql.releaseResources(sql);
					// The same NativeSql object is reused for the insert. The buffer must be
					// cleared so the duplicate-check SELECT text is not concatenated in front of
					// the INSERT.
					sql.resetSqlBuf();
					// The INSERT text comes from the resource file, and each named parameter set
					// below must exist in it. Adding a rule column therefore means changing three
					// places together: the resource file, the parameter list here, and the
					// setProperty list in the edit branch.
					sql.appendSql(
							NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInsereRegraCalculo.sql"));
					sql.setNamedParameter("CODREGCALC", CODREGCALC);
					sql.setNamedParameter("CODUSU", codUsu);
					sql.setNamedParameter("DESCRICAO", DESCRICAO);
					sql.setNamedParameter("RESPFOLHA", RESPFOLHA);
					sql.setNamedParameter("CONSIDERAMEDIAPROV", CONSIDERAMEDIAPROV);
					sql.setNamedParameter("TIPMES", TIPMES);
					sql.setNamedParameter("TIPMOVMEDIAS", TIPMOVMEDIAS);
					sql.setNamedParameter("CALCRESIDUOADM", CALCRESIDUOADM);
					sql.setNamedParameter("CALCRESIDUORESC", CALCRESIDUORESC);
					sql.setNamedParameter("CALCRESIDUO", CALCRESIDUO);
					sql.setNamedParameter("CALCRESIDUOFER", CALCRESIDUOFER);
					sql.setNamedParameter("FEVEREIRO30", FEVEREIRO30);
					sql.setNamedParameter("SEMANASPORMES", SEMANASPORMES);
					sql.setNamedParameter("CENTVALORES", CENTVALORES);
					sql.setNamedParameter("ARREDSALLIQ", ARREDSALLIQ);
					sql.setNamedParameter("TIPARRED", TIPARRED);
					sql.setNamedParameter("DECTERCPROJETADEZ", DECTERCPROJETADEZ);
					sql.setNamedParameter("DIARETIRADPD", DIARETIRADPD);
					sql.setNamedParameter("DIARETIRADPDSF", DIARETIRADPDSF);
					sql.setNamedParameter("MESDATABASE", MESDATABASE);
					sql.setNamedParameter("REMUMINIMA", REMUMINIMA);
					sql.setNamedParameter("HORASSEMCCT", HORASSEMCCT);
					sql.setNamedParameter("PRAZOMAXDIASEXP", PRAZOMAXDIASEXP);
					sql.setNamedParameter("CONVSDOSALDIAHOR", CONVSDOSALDIAHOR);
					sql.setNamedParameter("REAJUSTEPROP", REAJUSTEPROP);
					sql.setNamedParameter("CONSIDERAMESADM", CONSIDERAMESADM);
					sql.setNamedParameter("CALCCOMPPERC", CALCCOMPPERC);
					sql.setNamedParameter("CALCCOMPPERCMEN", CALCCOMPPERCMEN);
					sql.setNamedParameter("TIPOARRD", TIPOARRD);
					sql.setNamedParameter("FATORARRD", FATORARRD);
					sql.setNamedParameter("TIPOARRDMEN", TIPOARRDMEN);
					sql.setNamedParameter("FATORARRDMEN", FATORARRDMEN);
					sql.setNamedParameter("PERCHEIOCOMP", PERCHEIOCOMP);
					sql.setNamedParameter("FALTADESCDSR", FALTADESCDSR);
					sql.setNamedParameter("DIVHOMOLOGNET", DIVHOMOLOGNET == null ? "N" : DIVHOMOLOGNET);
					sql.setNamedParameter("MANTEMPERAQUIS", MANTEMPERAQUIS);
					sql.setNamedParameter("MINDIASFER", MINDIASFER);
					sql.setNamedParameter("QUITAFERMENORQ10", QUITAFERMENORQ10);
					sql.setNamedParameter("FERPROPERAQUI", FERPROPERAQUI);
					sql.setNamedParameter("LANCFERADIANT", LANCFERADIANT);
					sql.setNamedParameter("APLICALEIAPI", APLICALEIAPI);
					sql.setNamedParameter("USAAVISOANOTRAB", USAAVISOANOTRAB);
					sql.setNamedParameter("COMPLETAUMANO", COMPLETAUMANO);
					sql.setNamedParameter("MESPROPAVISO", MESPROPAVISO);
					sql.setNamedParameter("APIPORPERIODOAQUI", APIPORPERIODOAQUI);
					sql.setNamedParameter("AVOPCPORFALTAR", AVOPCPORFALTAR);
					sql.setNamedParameter("LIMMINHEXTRA", LIMMINHEXTRA);
					sql.setNamedParameter("LIMMINTOLATR", LIMMINTOLATR);
					sql.setNamedParameter("VERTOLERANOTOTAL", VERTOLERANOTOTAL);
					sql.setNamedParameter("ABATPERTOLER", ABATPERTOLER);
					sql.setNamedParameter("COMPENSACAO", COMPENSACAO);
					sql.setNamedParameter("ABATECOMPEXTRA", ABATECOMPEXTRA);
					sql.setNamedParameter("PAGATRASO", PAGATRASO);
					sql.setNamedParameter("PAGHSEXTRA", PAGHSEXTRA);
					sql.setNamedParameter("HREXTRAATE", HREXTRAATE);
					sql.setNamedParameter("LIMATRASODSR", LIMATRASODSR);
					sql.setNamedParameter("ATUMOVMEN", ATUMOVMEN);
					sql.setNamedParameter("ATUALATRASODSR", ATUALATRASODSR);
					sql.setNamedParameter("INDENIZADESCANSO", INDENIZADESCANSO);
					sql.setNamedParameter("INDENIZAINTERVALO", INDENIZAINTERVALO);
					sql.setNamedParameter("CODEVEINDENIZA", CODEVEINDENIZA);
					sql.setNamedParameter("BATIDAEXCECAO", BATIDAEXCECAO);
					sql.setNamedParameter("USAFAIXAHREXTRA", USAFAIXAHREXTRA);
					sql.setNamedParameter("CODEVENPRI", CODEVENPRI);
					sql.setNamedParameter("CODEVENPOSPRI", CODEVENPOSPRI);
					sql.setNamedParameter("CODEVENDOMIN", CODEVENDOMIN);
					sql.setNamedParameter("CODEVESUM444", CODEVESUM444);
					sql.setNamedParameter("CODEVENEXCNOT", CODEVENEXCNOT);
					sql.setNamedParameter("CODEVENEXTNOT", CODEVENEXTNOT);
					sql.setNamedParameter("CODEVENDFCNOT", CODEVENDFCNOT);
					sql.setNamedParameter("CODEVESUM444NOT", CODEVESUM444NOT);
					sql.setNamedParameter("CODEVENATRASO", CODEVENATRASO);
					sql.setNamedParameter("CODEVENFALTAS", CODEVENFALTAS);
					sql.setNamedParameter("USACOMPSEMANAL", USACOMPSEMANAL);
					sql.setNamedParameter("CODEVENNOTUR", CODEVENNOTUR);
					sql.setNamedParameter("HRURBANAINICIO", HRURBANAINICIO);
					sql.setNamedParameter("HRURBANAFIM", HRURBANAFIM);
					sql.setNamedParameter("CODEVENNOTURLAV", CODEVENNOTURLAV);
					sql.setNamedParameter("HRLAVOURAINICIO", HRLAVOURAINICIO);
					sql.setNamedParameter("HRLAVOURAFIM", HRLAVOURAFIM);
					sql.setNamedParameter("CODEVENNOTURPEC", CODEVENNOTURPEC);
					sql.setNamedParameter("HRPECUARIAINICIO", HRPECUARIAINICIO);
					sql.setNamedParameter("HRPECUARIAFIM", HRPECUARIAFIM);
					sql.setNamedParameter("CODEVESOBREAVISO", CODEVESOBREAVISO);
					sql.setNamedParameter("ESTENDEADN", ESTENDEADN);
					sql.setNamedParameter("INCLUIREFEICAOADNOT", INCLUIREFEICAOADNOT);
					sql.setNamedParameter("ATRASOEXTRA", ATRASOEXTRA);
					sql.setNamedParameter("ATRASOEXCEDENTE", ATRASOEXCEDENTE);
					sql.setNamedParameter("ATRASODSRFER", ATRASODSRFER);
					sql.setNamedParameter("ATRASOEXTRANOT", ATRASOEXTRANOT);
					sql.setNamedParameter("ATRASOEXCEDENTENOT", ATRASOEXCEDENTENOT);
					sql.setNamedParameter("ATRASODSRFERNOT", ATRASODSRFERNOT);
					sql.setNamedParameter("ATRASOSUM444", ATRASOSUM444);
					sql.setNamedParameter("ATRASOSUM444NOT", ATRASOSUM444NOT);
					sql.setNamedParameter("COMPEXTRA", COMPEXTRA);
					sql.setNamedParameter("COMPEXCEDENTE", COMPEXCEDENTE);
					sql.setNamedParameter("COMPDSRFER", COMPDSRFER);
					sql.setNamedParameter("COMPEXTRANOT", COMPEXTRANOT);
					sql.setNamedParameter("COMPEXCEDENTENOT", COMPEXCEDENTENOT);
					sql.setNamedParameter("COMPDSRFERNOT", COMPDSRFERNOT);
					sql.setNamedParameter("COMPSUM444", COMPSUM444);
					sql.setNamedParameter("COMPSUM444NOT", COMPSUM444NOT);
					sql.setNamedParameter("MESCARENCIA", MESCARENCIA);
					sql.setNamedParameter("MESCARENCIAATRASO", MESCARENCIAATRASO);
					sql.setNamedParameter("METODOAPURABH", METODOAPURABH);
					sql.setNamedParameter("CODEVENCRED", CODEVENCRED);
					sql.setNamedParameter("CODEVENDEB", CODEVENDEB);
					sql.setNamedParameter("QUITABCOHORAS", QUITABCOHORAS);
					sql.setNamedParameter("ENVIAHEFALTAFOL", ENVIAHEFALTAFOL);
					sql.setNamedParameter("ENVIADSRMOV", ENVIADSRMOV);
					sql.setNamedParameter("DSRMOTORISTA", DSRMOTORISTA);
					sql.setNamedParameter("BAIXAACRESCIMO", BAIXAACRESCIMO);
					sql.setNamedParameter("ABATEACRESCCRED", ABATEACRESCCRED);
					sql.setNamedParameter("USAATRASOBH", USAATRASOBH);
					sql.setNamedParameter("USAFALTABH", USAFALTABH);
					sql.setNamedParameter("USACOMPENSABH", USACOMPENSABH);
					sql.setNamedParameter("USACOMPENSABH", USACOMPENSABH);
					sql.setNamedParameter("HRDIARIABCOHR", HRDIARIABCOHR);
					sql.setNamedParameter("HRLIMITEDIABH", HRLIMITEDIABH);
					sql.setNamedParameter("ENVIADOMFERMOV", ENVIADOMFERMOV);
					sql.setNamedParameter("ENVIASABMOV", ENVIASABMOV);
					sql.setNamedParameter("USAREFANTPAGTOBH", USAREFANTPAGTOBH);
					sql.setNamedParameter("HRSEMANAL", HRSEMANAL);
					sql.setNamedParameter("EVECREDLIMSEM", EVECREDLIMSEM);
					sql.setNamedParameter("HRFAIXA1", HRFAIXA1);
					sql.setNamedParameter("PERCHRFAIXA1", PERCHRFAIXA1);
					sql.setNamedParameter("HRFAIXA2", HRFAIXA2);
					sql.setNamedParameter("PERCHRFAIXA2", PERCHRFAIXA2);
					sql.setNamedParameter("PERCDOMFER", PERCDOMFER);
					sql.setNamedParameter("EVEJUSTACFAIXA1", EVEJUSTACFAIXA1);
					sql.setNamedParameter("EVEJUSTACFAIXA2", EVEJUSTACFAIXA2);
					sql.setNamedParameter("EVEJUSTACDOMFER", EVEJUSTACDOMFER);
					sql.setNamedParameter("DESCHRNEGJUSTAC", DESCHRNEGJUSTAC);
					sql.setNamedParameter("EVESEMJUSTACFAIXA1", EVESEMJUSTACFAIXA1);
					sql.setNamedParameter("EVESEMJUSTACFAIXA2", EVESEMJUSTACFAIXA2);
					sql.setNamedParameter("EVESEMJUSTACDOMFER", EVESEMJUSTACDOMFER);
					sql.setNamedParameter("DESCHRNEGSEMJUSTAC", DESCHRNEGSEMJUSTAC);
					sql.setNamedParameter("PERFER", PERFER);
					sql.setNamedParameter("QTDULTMESPERFER", QTDULTMESPERFER);
					sql.setNamedParameter("DOISPERFER", DOISPERFER);
					sql.setNamedParameter("TIPODIVDFER", TIPODIVDFER);
					sql.setNamedParameter("MAIORVALQTDFER", MAIORVALQTDFER);
					sql.setNamedParameter("MAIORVALQTDFERRESC", MAIORVALQTDFERRESC);
					sql.setNamedParameter("TIPODIVSFER", TIPODIVSFER);
					sql.setNamedParameter("PER13S", PER13S);
					sql.setNamedParameter("QTDULTMESPER13S", QTDULTMESPER13S);
					sql.setNamedParameter("DOISPER13S", DOISPER13S);
					sql.setNamedParameter("TIPODIVD13S", TIPODIVD13S);
					sql.setNamedParameter("MAIORVALQTD13S", MAIORVALQTD13S);
					sql.setNamedParameter("MAIORVALQTD13SRESC", MAIORVALQTD13SRESC);
					sql.setNamedParameter("TIPODIVS13S", TIPODIVS13S);
					sql.setNamedParameter("EXCECAODUODECIMAL", EXCECAODUODECIMAL);
					sql.setNamedParameter("PERRESC", PERRESC);
					sql.setNamedParameter("QTDULTMESPERRESC", QTDULTMESPERRESC);
					sql.setNamedParameter("DOISPERRESC", DOISPERRESC);
					sql.setNamedParameter("TIPODIVDRESC", TIPODIVDRESC);
					sql.setNamedParameter("MAIORVALQTDRESC", MAIORVALQTDRESC);
					sql.setNamedParameter("TIPODIVSRESC", TIPODIVSRESC);
					sql.setNamedParameter("MOVMEDIAS", MOVMEDIAS);
					sql.setNamedParameter("ABATEFERDIVD", ABATEFERDIVD);
					sql.setNamedParameter("ABATEFERDIVS", ABATEFERDIVS);
					sql.setNamedParameter("CODEVEINT", CODEVEINT);
					sql.setNamedParameter("USAINTERVALOCARGAHR", USAINTERVALOCARGAHR);
					sql.setNamedParameter("INTERVALOSEMEXTRA", INTERVALOSEMEXTRA);

					sql.setNamedParameter("CODTAB", CODTAB);
					sql.setNamedParameter("CODEVEINTRA", CODEVEINTRA);
					sql.setNamedParameter("USAPRIMEIROMES", USAPRIMEIROMES);
					sql.setNamedParameter("QTDULTMESPERFER2", QTDULTMESPERFER2);
					sql.setNamedParameter("QTDULTMESPERFER3", QTDULTMESPERFER3);
					sql.setNamedParameter("QTDULTMESPER13S2", QTDULTMESPER13S2);
					sql.setNamedParameter("QTDULTMESPER13S3", QTDULTMESPER13S3);
					sql.setNamedParameter("QTDULTMESPERRESC2", QTDULTMESPERRESC2);
					sql.setNamedParameter("QTDULTMESPERRESC3", QTDULTMESPERRESC3);

					sql.setNamedParameter("QTDULTMESRESF", QTDULTMESRESF);
					sql.setNamedParameter("QTDULTMESRESF2", QTDULTMESRESF2);
					sql.setNamedParameter("QTDULTMESRESF3", QTDULTMESRESF3);

					sql.setNamedParameter("QTDULTMESRESD", QTDULTMESRESD);
					sql.setNamedParameter("QTDULTMESRESD2", QTDULTMESRESD2);
					sql.setNamedParameter("QTDULTMESRESD3", QTDULTMESRESD3);
					sql.setNamedParameter("TRESPERFER", TRESPERFER);
					sql.setNamedParameter("TRESPER13S", TRESPER13S);
					sql.setNamedParameter("TRESPERRESC", TRESPERRESC);
					sql.setNamedParameter("TIPODIVD13SRESC", TIPODIVD13SRESC);
					sql.setNamedParameter("TIPODIVS13SRESC", TIPODIVS13SRESC);
					sql.setNamedParameter("TIPODIVDFERRESC", TIPODIVDFERRESC);
					sql.setNamedParameter("TIPODIVSFERRESC", TIPODIVSFERRESC);
					sql.setNamedParameter("PER13SRESC", PER13SRESC);
					sql.setNamedParameter("PERFERRESC", PERFERRESC);
					sql.setNamedParameter("SUSPCONTFER", SUSPCONTFER);
					sql.setNamedParameter("SUSPCONTDEC", SUSPCONTDEC);
					// createOrUpdateTFPPRE runs before the insert is executed and receives the
					// statement with all parameters already bound. Any exception it raises
					// propagates unchanged, so the rule row is never inserted and the catch block
					// marks the transaction for rollback.
					try {
						this.createOrUpdateTFPPRE(jdbc, sql, CODREGCALC);
					} catch (Exception e) {
						throw e;
					}
					// The rule row is written only after the existence check and the TFPPRE step
					// have both succeeded.
					sql.executeUpdate();
					// criaItemObrigatorio runs after executeUpdate, so the new TFPREGCALC row
					// already exists within this session when the mandatory item is created for
					// CODREGCALC.
					this.criaItemObrigatorio(CODREGCALC, jdbc);

				}

				// Only these three fields are echoed back on success. The client must reload the
				// rule if it needs any other stored value.
				retornoJson.addProperty("CODREGCALC", CODREGCALC);
				retornoJson.addProperty("DESCRICAO", DESCRICAO);
				retornoJson.addProperty("RESPFOLHA", RESPFOLHA);

			} else {
				// When DESCRICAO is null, this text is the whole response. No error object is
				// built and no rollback is requested.
				retornoJson.addProperty("result", "DESCRICAO nulos.");
			}

		} catch (Exception e) {
			// The error text depends on operacao. Only a literal "adicao" gets the "cadastrar"
			// message; an insert triggered by a null or unknown operacao, as well as edits and
			// deletes, gets the "alterar" message.
			if ("adicao".equals(operacao)) {
				retornoJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao cadastrar regra.", e);
			} else {
				retornoJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao alterar regra.", e);
			}
			// context comes from the base bean and may be null. When it is present,
			// setRollbackOnly discards everything this request wrote, including partial deletes or
			// inserts.
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The response is set in finally, so the client always receives either the success
			// body or the error body built in the catch block.
			ctx.setJsonResponse(retornoJson);
			JapeSession.close(hnd);
			// The wrapper session opened through JdbcWrapperFolha.openSession is closed here on
			// every path.
			jdbc.closeSession();
			// sql is released again here for the paths that did not release it earlier. These are
			// the edit path, where sql stays null, and the delete and insert paths, where the
			// statement is still open.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}
}

/*
 * Builds JSON tasks with a name, colour and from/to span for an employee's vacation schedule, and
 * makes sure a vacation request exists for that acquisition period. gerarProgramacaoInicial loads
 * the schedule and employee rows and runs a native query to see whether a request already exists.
 * Depending on that and on whether the schedule has a planned date, it either updates the schedule
 * and request, creates a request with status P, or leaves both untouched. It then returns the
 * uppercased name and one task. retornarTaskGrupo returns only the span of one existing request,
 * and both methods format dates through one shared static formatter.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.helper.SolicitacaoFeriasHelper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;

public class ProgramacaoFeriasHelper {

	/**
	 * Set only in newInstance and used for the lookups by primary key; the writes in
	 * gerarProgramacaoInicial go through a second facade obtained there.
	 */
	private EntityFacade dwfFacade;
	/**
	 * Starts as the wrapper given to newInstance, but gerarProgramacaoInicial replaces it with its
	 * own facade's wrapper and closes that session before returning, so after such a call it
	 * refers to a closed session.
	 */
	private JdbcWrapper jdbc;

	/**
	 * Private so that instances come only from newInstance, which fills both fields.
	 */
	private ProgramacaoFeriasHelper() {
	}

	public static ProgramacaoFeriasHelper newInstance(JdbcWrapper jdbc) {
		ProgramacaoFeriasHelper instance = new ProgramacaoFeriasHelper();
		instance.dwfFacade = EntityFacadeFactory.getDWFFacade();
		instance.jdbc = jdbc;
		return instance;
	}

	/**
	 * SimpleDateFormat is not thread-safe, so this shared static instance is only used while
	 * holding its lock.
	 */
	private static SimpleDateFormat formatDhTimeZoneToJson = new SimpleDateFormat(
			"yyyy-MM-dd'T'HH:mm:ssZ");
	private static SimpleDateFormat formatDhTimeZoneFromJson = new SimpleDateFormat(
			"dd/MM/yyyy HH:mm:ss");

	public JsonObject gerarProgramacaoInicial(BigDecimal codEmp, BigDecimal codFunc,
			Timestamp dtIniAqui, BigDecimal sequencia, String status) throws Exception {
		EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
		jdbc = dwfEntityFacade.getJdbcWrapper();
		// Opened before the try, so if opening fails the finally block does not run and nothing is
		// closed.
		JdbcWrapperFolha.openSession(jdbc);
		NativeSql sql = null;
		try {
		new SolicitacaoFeriasHelper(dwfEntityFacade, jdbc);

		final Timestamp dtSolicitacao = new Timestamp(System.currentTimeMillis());
		// Existing requests are looked up with number 1 and new ones are created with number 1, so
		// this method only ever reads or writes request number 1 of the acquisition period.
		BigDecimal nuSolicit = new BigDecimal(1);
		HashMap<String, String> cor = new HashMap<String, String>();

		cor.put("A", "#3CB371");
		cor.put("P", "#FFBF00");
		cor.put("N", "#CD3700");

		final DynamicVO programacaoFeriasVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("ProgramacaoFerias",
				new Object[] { codEmp, codFunc, dtIniAqui, sequencia });
		DynamicVO funcionarioVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("Funcionario",
				new Object[] { codEmp, codFunc });

		JsonObject result = new JsonObject();
		JsonObject task = new JsonObject();
		JsonArray funcionarioJsonLst = new JsonArray();
		/*
		 * Verifica se existem registros na TFPSFE ligados à TFPFER para o funcionário
		 */
		sql = new NativeSql(jdbc);
		// The join matches only on company and employee; the filter keeps only requests for this
		// acquisition period.
		sql.appendSql(" SELECT * ");
		sql.appendSql(" FROM TFPSFE SFE");
		sql.appendSql(" INNER JOIN TFPFER FER");
		sql.appendSql(" ON SFE.CODEMP = FER.CODEMP ");
		sql.appendSql(" AND SFE.CODFUNC = FER.CODFUNC ");
		sql.appendSql(" WHERE");
		sql.appendSql(" SFE.CODEMP = :CODEMP AND SFE.CODFUNC = :CODFUNC");
		sql.appendSql(" AND SFE.DTINIAQUI = :DTINIAQUI");
		sql.setNamedParameter("CODEMP", codEmp);
		sql.setNamedParameter("CODFUNC", codFunc);
		sql.setNamedParameter("DTINIAQUI", dtIniAqui);

		// Only whether a row comes back matters; the cursor is advanced at most once, inside
		// whichever branch runs.
		ResultSet rs = sql.executeQuery();
		// Without a planned date, DTFINAQUI becomes the planned start and the task start; with
		// one, DTPREVISTA is the task start.
		if (programacaoFeriasVO.asTimestamp("DTPREVISTA") == null) {
			if (rs.next()) {
				// A request exists, so the schedule row is updated in place with DTPREVISTA set to
				// DTFINAQUI; the other properties are written back with the values read at the
				// start.
				PersistentLocalEntity progFeriasEntity = dwfEntityFacade.findEntityByPrimaryKey("ProgramacaoFerias",
						new Object[] { codEmp, codFunc, dtIniAqui, sequencia });
				DynamicVO newProgFerias = (DynamicVO) progFeriasEntity.getValueObject();
				newProgFerias.setProperty("CODEMP", codEmp);
				newProgFerias.setProperty("CODFUNC", codFunc);
				newProgFerias.setProperty("DTPREVISTA", programacaoFeriasVO.getProperty("DTFINAQUI"));
				newProgFerias.setProperty("ADIANTA13SAL", programacaoFeriasVO.getProperty("ADIANTA13SAL"));
				newProgFerias.setProperty("DTINIAQUI", dtIniAqui);
				newProgFerias.setProperty("SEQUENCIA", sequencia);
				newProgFerias.setProperty("DTFINAQUI", programacaoFeriasVO.getProperty("DTFINAQUI"));
				newProgFerias.setProperty("QTDDIASSOLFERIAS", programacaoFeriasVO.getProperty("QTDDIASSOLFERIAS"));
				progFeriasEntity.setValueObject((EntityVO) newProgFerias);

				// Request number 1 for this acquisition start gets status P again, and its planned
				// start moves to DTFINAQUI to match the schedule.
				PersistentLocalEntity solicitaFeriasEntity = dwfEntityFacade.findEntityByPrimaryKey("SolicitacaoFerias",
						new Object[] { codEmp, codFunc, nuSolicit, dtIniAqui });
				DynamicVO soliFeriasVO = (DynamicVO) solicitaFeriasEntity.getValueObject();
				soliFeriasVO.setProperty("CODEMP", codEmp);
				soliFeriasVO.setProperty("CODFUNC", codFunc);
				soliFeriasVO.setProperty("NUSOLICIT", nuSolicit);
				soliFeriasVO.setProperty("DHSOLICIT", new Timestamp(System.currentTimeMillis()));
				soliFeriasVO.setProperty("STATUS", "P");
				soliFeriasVO.setProperty("PREVINICIO", programacaoFeriasVO.getProperty("DTFINAQUI"));
				soliFeriasVO.setProperty("DIASSOLICITADOS", programacaoFeriasVO.getProperty("NUMDIASFER"));
				soliFeriasVO.setProperty("ADIANTADECTERC", programacaoFeriasVO.getProperty("ADIANTA13SAL"));
				soliFeriasVO.setProperty("ABONOPECUNIARIO", "N");
				soliFeriasVO.setProperty("DTINIAQUI", dtIniAqui);
				soliFeriasVO.setProperty("SEQFER", sequencia);

				solicitaFeriasEntity.setValueObject((EntityVO) soliFeriasVO);
			} else {
				DynamicVO newSoliFerias = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("SolicitacaoFerias");
				newSoliFerias.setProperty("CODEMP", codEmp);
				newSoliFerias.setProperty("CODFUNC", codFunc);
				newSoliFerias.setProperty("NUSOLICIT", new BigDecimal(1));
				newSoliFerias.setProperty("DHSOLICIT", dtSolicitacao);
				newSoliFerias.setProperty("STATUS", "P");
				// No request exists, so one is created from the entity defaults with the planned
				// start a year of calendar days after DTINIAQUI; an acquisition start on day D
				// gives PREVINICIO on day D+365.
				newSoliFerias.setProperty("PREVINICIO", new Timestamp(
						TimeUtils.add(programacaoFeriasVO.asTimestamp("DTINIAQUI").getTime(), 365, Calendar.DATE)));
				newSoliFerias.setProperty("DIASSOLICITADOS", programacaoFeriasVO.getProperty("NUMDIASFER"));
				newSoliFerias.setProperty("ADIANTADECTERC", programacaoFeriasVO.getProperty("ADIANTA13SAL"));
				newSoliFerias.setProperty("ABONOPECUNIARIO", "N");
				newSoliFerias.setProperty("DTINIAQUI", dtIniAqui);
				newSoliFerias.setProperty("SEQFER", sequencia);

				PersistentLocalEntity soliFeriasEntity = dwfEntityFacade.createEntity("SolicitacaoFerias",
						(EntityVO) newSoliFerias);
				newSoliFerias = (DynamicVO) soliFeriasEntity.getValueObject();
			}

			// Both the result and its single task carry the employee name in upper case.
			result.addProperty("name", funcionarioVO.asString("NOMEFUNC").toUpperCase());

			task.addProperty("name", funcionarioVO.asString("NOMEFUNC").toUpperCase());
			// A status of A, P or N picks a colour; any other value yields a null string, which
			// Gson stores as JsonNull.
			task.addProperty("color", cor.get(status));
			task.addProperty("from", toJsonFromTimestamp(programacaoFeriasVO.asTimestamp("DTFINAQUI")));
			// The span ends NUMDIASFER days after DTFINAQUI; with DTFINAQUI on day D and 30 days,
			// from is D and to is D+30. The snapshot read at the start is used, and its DTFINAQUI
			// equals the DTPREVISTA just written.
			task.addProperty("to", toJsonFromTimestamp(new Timestamp(TimeUtils.add(
					programacaoFeriasVO.asTimestamp("DTFINAQUI").getTime(), programacaoFeriasVO.asInt("NUMDIASFER"),
					Calendar.DATE))));
			// id is the employee code, not the schedule key, so telling two companies' tasks apart
			// also needs codEmp.
			task.addProperty("id", programacaoFeriasVO.asBigDecimal("CODFUNC"));
			task.addProperty("codEmp", programacaoFeriasVO.asBigDecimal("CODEMP"));
			task.addProperty("status", status);
			task.addProperty("numDiasFer", programacaoFeriasVO.asBigDecimal("NUMDIASFER"));

			funcionarioJsonLst.add(task);

			result.add("tasks", funcionarioJsonLst);
			// Both branches set msg to true; failures surface as exceptions, not as a false flag.
			result.addProperty("msg", true);
		} else {
			// With a planned date already set, only a missing request causes a write; an existing
			// request and the schedule row are left unchanged.
			if (!rs.next()) {
				DynamicVO newSoliFerias = (DynamicVO) dwfEntityFacade
						.getDefaultValueObjectInstance("SolicitacaoFerias");
				newSoliFerias.setProperty("CODEMP", codEmp);
				newSoliFerias.setProperty("CODFUNC", codFunc);
				newSoliFerias.setProperty("NUSOLICIT", new BigDecimal(1));
				newSoliFerias.setProperty("DHSOLICIT", dtSolicitacao);
				newSoliFerias.setProperty("STATUS", "P");
				newSoliFerias.setProperty("PREVINICIO", new Timestamp(TimeUtils
						.add(programacaoFeriasVO.asTimestamp("DTINIAQUI").getTime(), 365, Calendar.DATE)));
				newSoliFerias.setProperty("DIASSOLICITADOS", programacaoFeriasVO.getProperty("NUMDIASFER"));
				newSoliFerias.setProperty("ADIANTADECTERC", programacaoFeriasVO.getProperty("ADIANTA13SAL"));
				newSoliFerias.setProperty("ABONOPECUNIARIO", "N");
				newSoliFerias.setProperty("DTINIAQUI", dtIniAqui);
				newSoliFerias.setProperty("SEQFER", sequencia);

				PersistentLocalEntity soliFeriasEntity = dwfEntityFacade.createEntity("SolicitacaoFerias",
						(EntityVO) newSoliFerias);
				newSoliFerias = (DynamicVO) soliFeriasEntity.getValueObject();
			}

			result.addProperty("name", funcionarioVO.asString("NOMEFUNC").toUpperCase());

			task.addProperty("name", funcionarioVO.asString("NOMEFUNC").toUpperCase());
			task.addProperty("color", cor.get(status));
			// The span starts from DTPREVISTA; with DTPREVISTA on day D and NUMDIASFER 20, from is
			// D and to is D+20.
			task.addProperty("from", toJsonFromTimestamp(programacaoFeriasVO.asTimestamp("DTPREVISTA")));
			task.addProperty("to", toJsonFromTimestamp(new Timestamp(TimeUtils.add(
					programacaoFeriasVO.asTimestamp("DTPREVISTA").getTime(), programacaoFeriasVO.asInt("NUMDIASFER"),
					Calendar.DATE))));
			task.addProperty("id", programacaoFeriasVO.asBigDecimal("CODFUNC"));
			task.addProperty("codEmp", programacaoFeriasVO.asBigDecimal("CODEMP"));
			task.addProperty("status", status);
			task.addProperty("numDiasFer", programacaoFeriasVO.asBigDecimal("NUMDIASFER"));

			funcionarioJsonLst.add(task);

			result.add("tasks", funcionarioJsonLst);
			result.addProperty("msg", true);
		}
		return result;
		} finally {
			// Runs on every return and exception path after the session was opened, releasing the
			// query before closing the session.
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Returns the span of one request, from PREVINICIO to PREVINICIO plus DIASSOLICITADOS days.
	 * The keys here are given in the order company, employee, number, acquisition start.
	 */
	public JsonObject retornarTaskGrupo(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui, BigDecimal nuSolicit)
			throws Exception {
		// Obtém a solicitação de férias
		final DynamicVO solicitacaoFeriasVO = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("SolicitacaoFerias",
				new Object[] { codEmp, codFunc, nuSolicit, dtIniAqui });
		JsonObject result = new JsonObject();
		result.addProperty("from", toJsonFromTimestamp(solicitacaoFeriasVO.asTimestamp("PREVINICIO")));
		result.addProperty("to", toJsonFromTimestamp(
				new Timestamp(TimeUtils.add(solicitacaoFeriasVO.asTimestamp("PREVINICIO").getTime(),
						solicitacaoFeriasVO.asInt("DIASSOLICITADOS"), Calendar.DATE))));
		// Unlike gerarProgramacaoInicial, the result has no name, colour, status or company code.
		result.addProperty("id", solicitacaoFeriasVO.asBigDecimal("CODFUNC"));

		return result;
	}

	/**
	 * Produces a date-time with a numeric UTC offset, such as -0300, taken from the JVM default
	 * zone, since the formatter is given no zone of its own.
	 */
	private String toJsonFromTimestamp(Timestamp date) throws Exception {
		String result;
		synchronized (formatDhTimeZoneToJson) {
			result = formatDhTimeZoneToJson.format(date);
		}
		return result;
	}

}

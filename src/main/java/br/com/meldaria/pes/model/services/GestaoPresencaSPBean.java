/*
 * Serves time-clock and team data as session-bean methods, each reading a JSON request from
 * ServiceContext and writing one JSON response back to it. Every service method follows the same
 * order: open a JapeSession, get a JdbcWrapper and open its session, do the work, then in finally
 * set the response and close the sessions. Most of the work is delegated to GestaoPresencaHelper,
 * ExtratoPontoHelper, BancoHorasHelper or the analytics classes. Failures become a
 * FolhaReturnObject exception payload and, when a bean context exists, the transaction is marked
 * rollback-only instead of the exception propagating. Private helpers resolve a leader's display
 * name and turn the leader hierarchy into an ID list for SQL.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticData;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.analises.ponto.BancoHorasAcumuladasLideradosAno;
import br.com.meldaria.pes.model.folha.analises.ponto.CustoTotalHorasExtrasLideradosUltimosMeses;
import br.com.meldaria.pes.model.folha.analises.ponto.ProvisaoHorasExtrasLideradosReferenciasPost;
import br.com.meldaria.pes.model.folha.analises.ponto.ProvisaoReaisHorasExtrasLideradosReferenciasPost;
import br.com.meldaria.pes.model.folha.analises.ponto.QtdLiderados;
import br.com.meldaria.pes.model.folha.analises.ponto.SaldoHorasExtrasLideradosAno;
import br.com.meldaria.pes.model.folha.analises.ponto.TaxaLideradosComPresencaNaData;
import br.com.meldaria.pes.model.folha.analises.ponto.TotalLideradosAtrasosOuFaltasNaData;
import br.com.meldaria.pes.model.folha.analises.ponto.TotalLideradosHorasExtrasNaData;
import br.com.meldaria.pes.model.folha.analises.ponto.TotalLideradosSemPresencaNaData;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.helpers.ExtratoPontoHelper;
import br.com.meldaria.pes.model.helpers.GestaoPresencaHelper;
import br.com.meldaria.pes.model.helpers.ponto.BancoHorasHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.pessoa.tree.ReportaParaHierarquia;
import br.com.meldaria.pes.model.pessoa.tree.UsuarioNode;
import br.com.meldaria.pes.model.ponto.utils.CargaHorariaUtils;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.SessionBean;

public class GestaoPresencaSPBean extends BaseSPBean implements SessionBean {
	private static final long serialVersionUID = 1L;

	public GestaoPresencaSPBean() {
	}

	/**
	 * Passes the whole request body to GestaoPresencaHelper.getFuncsGestaoPresenca and sends its
	 * object back unchanged as the response; on failure the response becomes the exception payload
	 * instead.
	 */
	public void getFuncionarios(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			// The folha session is opened on the wrapper before any query, and finally closes it
			// with closeSession, so the two calls must stay paired.
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();
			result = GestaoPresencaHelper.getFuncsGestaoPresenca(jdbc, requestBody);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null) {
				// Marks the container transaction rollback-only so work done before the failure is
				// not committed; the error response still goes out from finally.
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Same flow as getFuncionarios, but only the nested jsonInfo object is forwarded to
	 * ExtratoPontoHelper.getAvisosPonto.
	 */
	public void getAvisosPonto(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();
			// Gson returns null here when the body has no jsonInfo member, and a non-object value
			// throws ClassCastException, which ends in the catch block.
			final JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");

			result = ExtratoPontoHelper.getAvisosPonto(jdbc, jsonInfo);

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os avisos.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Reads codEmp and codFunc and wraps the helper's array under the key pontos in a success
	 * object.
	 */
	public void getFuncPontos(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();
			final BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			final BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			
			result = FolhaReturnObject.createSuccessReturnObject("pontos", GestaoPresencaHelper.getFuncPontos(jdbc, codEmp, codFunc));

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os pontos do funcionário.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	public void getMesesComPontosPorFuncionario(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();
			final BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp"); //$NON-NLS-1$
			final BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc"); //$NON-NLS-1$
			// qtdMeses is optional; when it is absent, six months are requested from the helper.
			BigDecimal qtdMeses = JsonUtils.getBigDecimal(requestBody, "qtdMeses");

			if (qtdMeses == null) {
				qtdMeses = BigDecimal.valueOf(6);
			}

			final JsonArray meses = GestaoPresencaHelper.getMesesComPontosPorFuncionario(codEmp, codFunc, qtdMeses, jdbc);
			// The success object is created first and the months array is then added to it as
			// meses, rather than being passed to the factory.
			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("meses", meses);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o extrato de ponto do funcionário.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			jdbc.closeSession();
			JapeSession.close(hnd);
		}
	}

	/**
	 * Unlike the other services, the connection is opened and closed through DBUtils, which takes
	 * both the wrapper and the Jape handle when closing.
	 */
	public void getExtratoPontoPorFuncionario(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			final JsonObject requestBody = ctx.getJsonRequestBody();
			final BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp"); //$NON-NLS-1$
			final BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc"); //$NON-NLS-1$
			final String mes = JsonUtils.getString(requestBody, "month"); //$NON-NLS-1$

			// An optional month string selects the reference instant for the extract; without it,
			// the current timestamp is the reference.
			final Timestamp strRef = (mes != null) ? new Timestamp(TimeUtils.toDate(mes)) : TimeUtils.getNow();
			final JsonObject extrato = ExtratoPontoHelper.getExtratoPorFuncionario(codEmp, codFunc, strRef, jdbc);

			result = FolhaReturnObject.createSuccessReturnObject("extrato", extrato);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar o extrato de ponto do funcionário.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}
	
	/**
	 * Looks up the stored geolocation of one punch in TFPAFDT and fetches the matching photo,
	 * returning both in one success object.
	 */
	public void getGeolocalizacao(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		NativeSql sql = null;
		ResultSet res = null;

		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();
			final BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "CODEMP"); //$NON-NLS-1$
			final BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "CODFUNC"); //$NON-NLS-1$

			// DTMOV must be a string in exactly this pattern; anything else makes parse throw
			// ParseException, which becomes the exception response.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Timestamp date = new Timestamp(format.parse(JsonUtils.getString(requestBody, "DTMOV")).getTime());
			Timestamp horaAux = new Timestamp(JsonUtils.getTimestamp(requestBody, "HORA").getTime());
			
			// The query matches HORA against the decimal produced by TimeUtils.getHoraDecimal, not
			// against a timestamp, so the column and this conversion must agree.
			final BigDecimal hora = TimeUtils.getHoraDecimal(horaAux);
			
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT GEOLOC FROM TFPAFDT WHERE CODEMP = :CODEMP "
					+ "AND CODFUNC = :CODFUNC "
					+ "AND DTMOV = :DTMOV "
					+ "AND HORA = :HORA");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTMOV", date);
			sql.setNamedParameter("HORA", hora);
			res = sql.executeQuery();
			
			// Stays empty when no punch row matches; only the first matching row is read.
			String geoloc = "";
			
			if (res.next()) {
				geoloc = res.getString("GEOLOC");
			}
			
			GregorianCalendar calHora = new GregorianCalendar();
			calHora.setTime(horaAux);
			
			// The photo lookup needs a full instant: the day comes from DTMOV and the hour and
			// minute from HORA. For example, DTMOV at 00:00:00 with HORA at 08:15 gives that day
			// at 08:15. Seconds and milliseconds are not reset, so they are whatever DTMOV
			// carried.
			GregorianCalendar cal = new GregorianCalendar();
			cal.setTime(date);
			cal.set(Calendar.HOUR_OF_DAY, calHora.get(Calendar.HOUR_OF_DAY));
			cal.set(Calendar.MINUTE, calHora.get(Calendar.MINUTE));
			
			final Timestamp batida = new Timestamp(cal.getTimeInMillis());
			
			final String foto = ExtratoPontoHelper.getFotoBatida(jdbc, codEmp, codFunc, batida);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("geolocalizacao", geoloc);
			result.addProperty("foto", foto);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a geolocalização e foto da batida.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Lists the company and employee codes of everyone below the current user in the reporting
	 * tree, plus the leader's name when that list is non-empty.
	 */
	public void getTodosLiderados(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonObject result = new JsonObject();

		NativeSql sql = null;
		ResultSet res = null;

		JsonArray resulArray = new JsonArray();

		try {
			hnd = JapeSession.open();

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();

			// A DP user counts as a leader even when the process manager does not report them as
			// one.
			final boolean funcEhDp = ProcessoManager.isDP(jdbc);
			final boolean usuarioEhLider = ProcessoManager.isLeader(jdbc, codUsu) || funcEhDp;
			boolean addLiderados = false;
			String nomeLider = "";

			// Both sides of the condition require usuarioEhLider, so the block runs exactly when
			// the user is a leader or DP; otherwise an empty listaFuncs is returned.
			if ((!funcEhDp && usuarioEhLider) || (funcEhDp && usuarioEhLider)) {
				final ArrayList<UsuarioNode> allLiderados = new ArrayList<UsuarioNode>();
				// The tree map is keyed by int user code; a user missing from it leaves
				// allLiderados empty.
				final Map<Integer, UsuarioNode> usuariosArvore = ReportaParaHierarquia.Singleton().getUsuariosArvore();
				final UsuarioNode usuarioNode = usuariosArvore.get(codUsu.intValue());

				if (usuarioNode != null) {
					// getAllLiderados fills the list passed in rather than returning one.
					usuarioNode.getAllLiderados(allLiderados);
				}

				final String codUsusAsString = getCodUsuAsString(allLiderados);

				// With no subordinates the ID string is empty, so the query is skipped and the
				// list stays empty instead of running an IN () clause.
				if (!"".equals(codUsusAsString)) {
					sql = new NativeSql(jdbc);
					// Users without both CODEMP and CODFUNC are dropped, so the result can be
					// shorter than the subordinate list.
					sql.appendSql("SELECT CODEMP, CODFUNC " + " FROM TSIUSU WHERE CODUSU IN (" + codUsusAsString + ") AND CODFUNC IS NOT NULL AND CODEMP IS NOT NULL");
					res = sql.executeQuery();

					while (res.next()) {
						// Set only when a row comes back; it gates adding the leader's name below.
						addLiderados = true;
						final JsonObject itemObj = new JsonObject();
						itemObj.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
						itemObj.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
						resulArray.add(itemObj);
					}
				}
			}

			result = FolhaReturnObject.createSuccessReturnObject("listaFuncs", resulArray);
			// LIDER is added only when at least one subordinate row was found.
			if (addLiderados && usuarioEhLider) {
				nomeLider = getNomeLider(jdbc, codUsu);
				result.addProperty("LIDER", nomeLider);
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}
	}

	/**
	 * Evaluates each analytic whose numeric ID appears in the request's ID array against the same
	 * request body, and returns their JSON forms in request order under analises.
	 */
	public void getAnalises(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject returnObject = null;

		try {
			hnd = JapeSession.open();

			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			final JsonObject requestBody = ctx.getJsonRequestBody();
			// ID must be an array, and each element must parse as a number, or getAsBigDecimal
			// throws and the whole call fails.
			final JsonArray ids = requestBody.getAsJsonArray("ID");

			final JsonArray analises = new JsonArray();
			for (final JsonElement obj : ids) {
				AnalyticData analyticData = null;
				final BigDecimal id = obj.getAsBigDecimal();

				// compareTo is used instead of equals so that 91 and 91.0 both match, since
				// BigDecimal.equals also compares scale.
				if (id.compareTo(BigDecimal.valueOf(91)) == 0) {
					analyticData = new ProvisaoReaisHorasExtrasLideradosReferenciasPost().evaluate(id, requestBody);
				} else if (id.compareTo(BigDecimal.valueOf(92)) == 0) {
					analyticData = new ProvisaoHorasExtrasLideradosReferenciasPost().evaluate(id, requestBody);
				} else if (id.compareTo(BigDecimal.valueOf(93)) == 0) {
					analyticData = new QtdLiderados().evaluate(id, requestBody);
				} else if (id.compareTo(BigDecimal.valueOf(94)) == 0) {
					analyticData = new TotalLideradosHorasExtrasNaData().evaluate(id, requestBody);
				} else if (id.compareTo(BigDecimal.valueOf(95)) == 0) {
					analyticData = new TotalLideradosAtrasosOuFaltasNaData().evaluate(id, requestBody);
				} else if (id.compareTo(BigDecimal.valueOf(96)) == 0) {
					analyticData = new TotalLideradosSemPresencaNaData().evaluate(id, requestBody);
				} else if (id.compareTo(BigDecimal.valueOf(97)) == 0) {
					analyticData = new TaxaLideradosComPresencaNaData().evaluate(id, requestBody);
				} else if (id.compareTo(BigDecimal.valueOf(98)) == 0) {
					analyticData = new CustoTotalHorasExtrasLideradosUltimosMeses().evaluate(id, requestBody);
				} else if (id.compareTo(BigDecimal.valueOf(99)) == 0) {
					analyticData = new BancoHorasAcumuladasLideradosAno().evaluate(id, requestBody);
				} else if (id.compareTo(BigDecimal.valueOf(100)) == 0) {
					analyticData = new SaldoHorasExtrasLideradosAno().evaluate(id, requestBody);
				}

				// IDs outside 91 to 100 leave analyticData null and are skipped silently, so the
				// output can hold fewer entries than were requested.
				if (analyticData != null) {
					analises.add(analyticData.toJsonObject());
				}
			}

			returnObject = FolhaReturnObject.createSuccessReturnObject("analises", analises);
		} catch (final Exception e) {
			returnObject = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar as análises", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(returnObject);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}
	}
	
	/**
	 * Builds a detail list of the requested employees with a per-employee hour-bank forecast,
	 * shown as hours or, for TIPO R, multiplied by the hourly value. The array is both written to
	 * the response and returned.
	 */
	public JsonArray getFuncionariosPopupAnalise(final ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		JsonArray funcionarios = new JsonArray();
		JsonObject result = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = null;
		StringBuilder builder = new StringBuilder();
		
		try {
			hnd = JapeSession.open();
			final EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonArray funcPks = JsonUtils.getJsonArray(requestBody, "funcList");
			JsonObject parameters = JsonUtils.getJsonObject(requestBody, "parameters");
			
			// Default key names for reading the codes out of each funcList entry.
			String CODEMP = "CODEMP";
			String CODFUNC = "CODFUNC";
			String pks = JsonUtils.getString(requestBody, "pks");
			
			// A pks value like "EMP,FUNC" renames those keys: the first part is the company-code
			// key and the second the employee-code key. A value with no comma throws
			// ArrayIndexOutOfBoundsException.
			if (pks != null && !"".equals(pks)) {
				String[] pksArray = pks.split(",");
				CODEMP = pksArray[0];
				CODFUNC = pksArray[1];
			}
			
			final JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			
			// The provider wraps the statement as a sub-select driven by jsonInfo and adapts it
			// when the wrapper reports Oracle; it must be built before setSqlStatement and
			// getNativeSql are called.
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(jsonInfo)
					.useAsSubSelect()
					.setOracle(jdbc.isOracle())
					.build();

			Iterator<JsonElement> itFunc = funcPks.iterator();

			builder.append(" SELECT ");
			builder.append("  FUN.CODFUNC ");
			builder.append("  ,FUN.NOMEFUNC ");
			builder.append("  ,FUN.CODEMP ");
			builder.append("  ,EMP.NOMEFANTASIA ");
			builder.append("  ,FUN.CODDEP ");
			builder.append("  ,DEP.DESCRDEP ");
			builder.append("  ,CAR.DESCRCARGO ");
			builder.append("  ,FUN.SEXO ");
			builder.append(" FROM TFPFUN FUN ");
			builder.append("  INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
			builder.append("  INNER JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
			builder.append("  INNER JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
			builder.append(" WHERE (");

			// Each entry adds one (CODEMP AND CODFUNC) pair, joined by OR; two entries give
			// (FUN.CODEMP = 1 AND FUN.CODFUNC = 10) OR (FUN.CODEMP = 1 AND FUN.CODFUNC = 11).
			// Values go through toSqlNumber, so a non-numeric code throws NumberFormatException.
			while (itFunc.hasNext()) {
				JsonObject aux = itFunc.next().getAsJsonObject();
				String codEmp = JsonUtils.getString(aux, CODEMP);
				String codFunc = JsonUtils.getString(aux, CODFUNC);
				builder.append("(FUN.CODEMP = ");
				builder.append(toSqlNumber(codEmp));
				builder.append(" AND FUN.CODFUNC = ");
				builder.append(toSqlNumber(codFunc));
				builder.append(")");
				if (itFunc.hasNext()) {
					builder.append(" OR ");
				}
			}
			builder.append(") ");
			
			sqlProvider.setSqlStatement(builder.toString());
			
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			
			while (res.next()) {
				JsonObject aux = new JsonObject();
				aux.addProperty("CODEMP", res.getString("CODEMP"));
				aux.addProperty("CODFUNC", res.getString("CODFUNC"));
				aux.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				aux.addProperty("CODEMP", res.getString("CODEMP"));
				aux.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				aux.addProperty("CODDEP", res.getString("CODDEP"));
				aux.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				aux.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				aux.addProperty("SEXO", res.getString("SEXO"));

				// The forecast is computed per row, with its own queries on the same wrapper, at
				// the REFERENCIA timestamp taken from parameters.
				BigDecimal valor = BancoHorasHelper.previsaoAcertoBancoHoras(jdbc, res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"),JsonUtils.getTimestamp(parameters, "REFERENCIA"));
				
				if ("R".equals(JsonUtils.getString(parameters, "TIPO"))) {
					JsonObject obj = CargaHorariaUtils.getHorasATrabalharPeriodo(jdbc, res.getBigDecimal("CODEMP"), res.getBigDecimal("CODFUNC"), JsonUtils.getTimestamp(parameters, "REFERENCIA"));
					// Defaults to 1 so that a missing or empty valorHora leaves the hour amount
					// unchanged.
					BigDecimal horaReal = BigDecimal.ONE;

					if (JsonUtils.getString(obj, "valorHora") != null && !"".equals(JsonUtils.getString(obj, "valorHora"))) {
						horaReal = JsonUtils.getBigDecimal(obj, "valorHora");
					}
					
					// Example: a forecast of 2.5 with valorHora 40 gives 100.0, because BigDecimal
					// multiply adds the scales of both operands.
					valor = valor.multiply(horaReal);
				}

				// TIPO R emits the raw product through String.valueOf; any other TIPO, including a
				// missing one, formats the hour value with formatarStringParaHoras.
				aux.addProperty("VALOR", "R".equals(JsonUtils.getString(parameters , "TIPO")) ? String.valueOf(valor) : FolhaTimeUtils.formatarStringParaHoras(String.valueOf(valor)));
				funcionarios.add(aux);
			}
			
			result = FolhaReturnObject.createSuccessReturnObject("funcionarios", funcionarios, sqlProvider);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("Não foi possível carregar os funcionários.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			JapeSession.close(hnd);
			JdbcWrapper.closeSession(jdbc);
			hnd = null;
			jdbc = null;
			ctx.setJsonResponse(result);
			
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (res != null) {
				res.close();
				res = null;
			}
			
			// The provider holds its own resources and is released last, after the statement and
			// result set.
			if (sqlProvider != null) {
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}
		
		return funcionarios;
	}

	// Only numeric values go into the query text; null keeps the literal "null"
	private String toSqlNumber(final String value) {
		// trim lets " 12 " pass, and toPlainString writes a value such as 1E+3 as 1000 rather than
		// in exponent notation.
		return value == null ? "null" : new BigDecimal(value.trim()).toPlainString();
	}

	/**
	 * Returns the leader's display name: the linked employee's NOMEFUNC when the user row has both
	 * CODEMP and CODFUNC, otherwise NOMEUSU. Without a user row the result is "", and a non-empty
	 * name goes through AnalyticUtils.upperCaseFirsts.
	 */
	private String getNomeLider(final JdbcWrapper jdbc, final BigDecimal codLider) throws Exception {
		String nome = "";
		
		NativeSql sql = null;
		ResultSet res = null;
							
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ( ");
			sql.appendSql("    CASE WHEN USU.CODEMP IS NOT NULL AND USU.CODFUNC IS NOT NULL ");
			sql.appendSql("    THEN (");
			sql.appendSql("        SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODEMP=USU.CODEMP ");
			sql.appendSql("                                              AND FUN.CODFUNC=USU.CODFUNC ");
			sql.appendSql("    ) ELSE USU.NOMEUSU END ");
			sql.appendSql(") AS NOME ");
			sql.appendSql("FROM TSIUSU USU WHERE USU.CODUSU=:CODUSU");
			
			sql.setNamedParameter("CODUSU", codLider);
			
			res = sql.executeQuery();
			
			if (res.next()) {
				nome = res.getString("NOME");
				
				if (nome != null && !"".equals(nome)) {
					nome = AnalyticUtils.upperCaseFirsts(nome);
				}
			}
		} catch (Exception e) {
			// Prints the trace and rethrows, so getTodosLiderados turns the failure into its
			// exception response.
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (res != null) {
				res.close();
				res = null;
			}
		}
		
		return nome;
	}

	/**
	 * Joins the user codes with commas and no spaces for the IN clause of getTodosLiderados. Codes
	 * 5, 12 and 40 give "5,12,40"; an empty list gives "".
	 */
	private String getCodUsuAsString(final ArrayList<UsuarioNode> lista) {
		String codUsu = "";
		for (int i = 0, size = lista.size(); i < size; i++) {
			final UsuarioNode usr = lista.get(i);
			codUsu += String.valueOf(usr.getCodUsu());
			// The comma is left off after the last element.
			if (i != lista.size() - 1) {
				codUsu += ",";
			}
		}

		return codUsu;
	}
	
	/**
	 * Returns today's punches for one employee from TFPAFDT as objects holding a formatted hora
	 * and the raw geoloc, in the order the database returns them.
	 */
	public JsonArray getFuncPontos(final JdbcWrapper jdbc, final BigDecimal codEmp, final BigDecimal codFunc) throws Exception {
		NativeSql sql = null;
		ResultSet res = null;
		
		JsonArray result = new JsonArray();
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPAFDT WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTHJ");
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			// DTMOV is compared with today's date as a java.sql.Date, so only punches dated today
			// match.
			sql.setNamedParameter("DTHJ", new Date(TimeUtils.getToday()));
			res = sql.executeQuery();
			
			while (res.next()) {
				JsonObject json = new JsonObject();
				String geoloc = res.getString("GEOLOC");
				
				// HORA is read as an int and handed to the hour formatter.
				json.addProperty("hora", FolhaTimeUtils.formatarStringParaHoras(res.getInt("HORA")));
				json.addProperty("geoloc", geoloc);
				result.add(json);
			}
		} catch (Exception e) {
			// Rethrown unchanged; finally still releases the statement and the result set.
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (res != null) {
				res.close();
				res = null;
			}
		}
		
		return result;
	}
	
}

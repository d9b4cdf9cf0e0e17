package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.core.JapeSession.SessionHandle;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.analytics.AnalyticUtils;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollPersister;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaTimeUtils;
import br.com.meldaria.pes.model.helpers.FileUtils;
import br.com.meldaria.pes.model.helpers.HTMLHelper;
import br.com.meldaria.pes.model.helpers.RequestHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.requests.RequestCreator;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider.FolhaSqlProviderBuilder;
import br.com.meldaria.pes.model.tables.DP.DPManager;
import br.com.meldaria.pes.model.tables.DP.TimelineItem.TimelineItemType;
import br.com.meldaria.pes.model.tables.Tela;
import br.com.meldaria.pes.model.tables.notificacoes.NotificationManager;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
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
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.ejb.SessionBean;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Element;

public class GerenciadorDPSPBean extends BaseSPBean implements SessionBean
{
	/**
	 * Screens that may appear in the most-accessed list. Only these resource IDs are counted from
	 * the access table. Their order here is the order used to pad the list when the user has few
	 * accesses.
	 */
	private static List<Tela> telas = new ArrayList<>();
	/**
	 * Screens always placed at the start of the most-accessed list, whatever the user's access
	 * counts.
	 */
	private static List<Tela> telasFixas = new ArrayList<>();

	// Adiciona a tela em uma lista para facilitar o acesso
	static
	{
		telas.add(new Tela("Auditorias", "br.com.meldaria.rh.Auditorias", "ic_audit"));
		telas.add(new Tela("Eventos", "br.com.meldaria.rh.CadastroEventos", "ic_event2"));
		telas.add(new Tela("Fórmulas", "br.com.meldaria.rh.FormulaFolha", "ic_formula"));
		telas.add(new Tela("Gerenciador de Folhas", "br.com.meldaria.rh.GerenciadorFolha", "ic_payroll"));
		telas.add(new Tela("Lançamento de Movimento", "br.com.meldaria.rh.MovimentacoesFolha", "ic_letter_m"));
		telas.add(new Tela("Rateios", "br.com.meldaria.rh.Rateios", "ic_pie_chart_2"));
		telas.add(new Tela("Regras de Cálculo", "br.com.meldaria.rh.RegrasCalculo", "ic_calculo"));
		telas.add(new Tela("Cadastro de Funcionários", "br.com.meldaria.rh.CadastroFuncionario", "ic_employee"));
		telas.add(new Tela("Painel de Configurações", "br.com.meldaria.rh.ConfiguracoesDaFolha", "ic_configuration"));
		telasFixas.add(new Tela("Cálculos", "br.com.meldaria.rh.CalculoIndFolha", "ic_calc"));
		telasFixas.add(new Tela("Requisições", "br.com.meldaria.rh.Requisicoes", "ic_request"));
		telasFixas.add(new Tela("Central do eSocial", "br.com.meldaria.CentraleSocial", "esocial-icon"));
	}

	/**
	 * Set while a cleanup thread runs, so getTimeline starts a new cleanup only when none from
	 * this class is running.
	 */
	private static boolean isDeletingTimeline = false;
	/**
	 * Cleanup of old requests, run on its own thread from getTimeline. It opens its own
	 * JapeSession and connection and does not use the request's, because the request thread closes
	 * its own session in finally whether or not this thread has finished.
	 */
	public static final Runnable deleteTimeline = new Runnable()
	{
		
		@Override
		public void run()
		{
			
			isDeletingTimeline = true;
			SessionHandle hnd = null;
			JdbcWrapper jdbc = null;
			try
			{
				hnd = JapeSession.open();
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				RequestHelper helper = new RequestHelper(jdbc);
				helper.deleteOlderRequests();
			}
			catch(Exception e)
			{
				// Errors are only printed, since no caller waits for a result from this thread.
				e.printStackTrace();
			}
			finally
			{
				// Cleared in finally, so a failed run does not block later cleanups.
				isDeletingTimeline = false;
				JapeSession.close(hnd);
			}
		}
		
	};

	public GerenciadorDPSPBean()
	{
	}

	/**
	 * Every public service method here follows this shape. It opens a JapeSession, binds the
	 * payroll session on the connection and builds the JSON result. On any exception it replaces
	 * the result with an error object and marks the transaction for rollback. The response is set
	 * in finally, so the client always gets either the success object or the error object.
	 */
	public void getUserInfo(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			result = FolhaReturnObject.createSuccessReturnObject("user", getUserInfo(jdbc));
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as informações do usuário.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getMostAccessScreens(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			result = FolhaReturnObject.createSuccessReturnObject("telas", getMostAccessScreens(jdbc));
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as telas mais acessadas.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getNews(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			result = FolhaReturnObject.createSuccessReturnObject();
			// Each news source has its own try, so a failure fetching one site still leaves the
			// other's news in the result. The failed key is simply absent.
			try
			{
				result.add("esocial", getESocialNews());
			}catch(Exception e)
			{
				// Erro ao buscar representa que não existe notícia
			}

			try
			{
				// getMTENews returns null when the news list is absent, and Gson stores that as a
				// JSON null under "mte".
				result.add("mte", getMTENews());
			}
			catch(Exception e)
			{
				// Erro ao buscar representa que não existe notícia
			}

		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as notícias.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getTimeline(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			
			// The cleanup runs in the background, and the timeline is read without waiting for it
			// to finish.
			if(!isDeletingTimeline)
			{
				Thread thd = new Thread(deleteTimeline);
				thd.start();
			}

			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			DPManager mgr = new DPManager();
			result = mgr.getTimeline(jsonInfo);
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a Timeline.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getComments(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			int timelineID = JsonUtils.getInt(requestBody, "ID");
			result = FolhaReturnObject.createSuccessReturnObject("comments", getComments(jdbc, timelineID));
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os comentários.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getAttachments(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			String reqID = JsonUtils.getString(requestBody, "REQID");
			// REQID arrives as text. A non-numeric value throws here, and the client gets the
			// error object.
			result = FolhaReturnObject.createSuccessReturnObject("anexos", getAttachments(jdbc, BigDecimal.valueOf(Long.parseLong(reqID))));
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os anexos.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getAttachment(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			int anxID = JsonUtils.getInt(requestBody, "ID");
			result = FolhaReturnObject.createSuccessReturnObject("data", getAttachmentAsBase64(jdbc, anxID));
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# baixar o anexo.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	/**
	 * Unlike the other handlers, this one opens no JapeSession; getHistoricAttachment opens and
	 * closes its own connection.
	 */
	public void getHistoricAttachment(ServiceContext ctx) throws Exception
	{
		JsonObject result = new JsonObject();

		try
		{
			JsonObject requestBody = ctx.getJsonRequestBody();
			int anxID = JsonUtils.getInt(requestBody, "ID");
			result = FolhaReturnObject.createSuccessReturnObject("data", getHistoricAttachment(anxID));
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# baixar o anexo.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
		}
	}

	public void addComment(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal timelineID = JsonUtils.getBigDecimal(requestBody, "ID");
			String text = JsonUtils.getString(requestBody, "TEXTO");
			// The inner try gives the comment-specific message when saving the comment or sending
			// mentions fails. The outer try handles session setup errors.
			try
			{
				RequestCreator.addComment(timelineID, text, false, jdbc);
				// The success result also carries the author's info. Its NOMEUSU is the display
				// name shown in the mention notification.
				result = FolhaReturnObject.createSuccessReturnObject("user", getUserInfo(jdbc));
				if(text.contains("@"))
				{
					String nomeUsu = result.getAsJsonObject("user").get("NOMEUSU").getAsString();
					// A mention is "@" followed by word characters, optionally joined by single
					// '.', '_' or '-'. Example: in "oi @ana.souza, veja" the match is
					// "@ana.souza", which is looked up as "ana.souza".
					Pattern pattern = Pattern.compile("@\\w+((\\.|\\_|\\-)?\\w)*(?!=\\s)");
					Matcher matcher = pattern.matcher(text);

					while(matcher.find())
					{
						String user = matcher.group();
						user = user.replace("@", "");
						// Names are matched case-insensitively against login names, and unknown
						// names are skipped. A name mentioned twice gets two notifications.
						BigDecimal codUsuMencionado = getCodUsu(jdbc, user);
						if(codUsuMencionado == null)
							continue;
						NotificationManager.pushNotification().setTitle("Menção").setContent("@" + nomeUsu + " te mencionou em um comentário").setDestinatario(codUsuMencionado).push();
					}
				}
			}
			catch(Exception e)
			{
				result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# adicionar o comentário.", e);
				if(context != null)
					context.setRollbackOnly();
			}
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# adicionar o comentário.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getAuditorias(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			result = FolhaReturnObject.createSuccessReturnObject("auditoria", getAuditorias(jdbc, requestBody));
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as auditorias.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getEvtAuditorias(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			result = FolhaReturnObject.createSuccessReturnObject("audits", getEvtAuditorias(jdbc, requestBody));
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as auditorias.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void hasFolhaAuditoria(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			String ref = JsonUtils.getString(requestBody, "REFERENCIA");
			String sCodEmp = JsonUtils.getString(requestBody, "CODEMP");
			String sCodFunc = JsonUtils.getString(requestBody, "CODFUNC");
			String tipFol = JsonUtils.getString(requestBody, "TIPFOLHA");
			BigDecimal codEmp = BigDecimal.valueOf(Long.parseLong(sCodEmp));
			BigDecimal codFun = BigDecimal.valueOf(Long.parseLong(sCodFunc));
			result = FolhaReturnObject.createSuccessReturnObject();
			result.addProperty("hasFolha", getPayrollData(codEmp, codFun, ref, tipFol) != null);
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar os eventos da folha.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getFuncionarios(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			result = getFuncionarios(jdbc, jsonInfo);
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar funcionários.", e);
			if(context != null)
				context.setRollbackOnly();
			
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getFuncReqHist(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codEmp = JsonUtils.getBigDecimal(requestBody, "codEmp");
			BigDecimal codFunc = JsonUtils.getBigDecimal(requestBody, "codFunc");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			result = getFuncReqHist(jdbc, jsonInfo, codEmp, codFunc);
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar histórico de requisições.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	public void getAllReqs(ServiceContext ctx) throws Exception
	{
		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			result = getAllReqs(jdbc, jsonInfo);
		}
		catch(Exception e)
		{
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar requisições.", e);
			if(context != null)
				context.setRollbackOnly();
		}
		finally
		{
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
		}
	}

	// --- Acesso SQL

	private JsonObject getUserInfo(JdbcWrapper jdbc) throws Exception
	{
		// NOMEUSU is the employee name when the user is linked to an employee (CODFUNC set),
		// otherwise the login name. NOMETSIUSU always keeps the login name.
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT USU.CODUSU, USU.NOMEUSU AS NOMETSIUSU, USU.CODEMP, USU.CODFUNC, ");
		sql.appendSql("(CASE ");
		sql.appendSql("  WHEN USU.CODFUNC IS NOT NULL THEN (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC=USU.CODFUNC AND FUN.CODEMP=USU.CODEMP) ");
		sql.appendSql("  ELSE USU.NOMEUSU END");
		sql.appendSql(") AS NOMEUSU ");
		sql.appendSql("FROM TSIUSU USU WHERE USU.CODUSU=:CODUSU");
		sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
		JsonObject user = new JsonObject();
		ResultSet res = sql.executeQuery();
		res.next();
		user.addProperty("NOMETSIUSU", res.getString("NOMETSIUSU"));
		user.addProperty("NOMEUSU", res.getString("NOMEUSU"));
		user.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
		user.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
		user.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
		if(sql != null)
		{
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if(res != null)
		{
			res.close();
			res = null;
		}

		return user;
	}

	private BigDecimal getCodUsu(JdbcWrapper jdbc, String nomeUsu) throws Exception
	{
		// Exact match on the login name, ignoring case. If several users match, the first row
		// returned is used. Returns null when none match.
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT USU.CODUSU ");
		sql.appendSql("FROM TSIUSU USU WHERE LOWER(USU.NOMEUSU)=:NOMEUSU");
		sql.setNamedParameter("NOMEUSU", nomeUsu.toLowerCase());
		ResultSet res = sql.executeQuery();
		BigDecimal codUsu = res.next() ? res.getBigDecimal("CODUSU") : null;
		if(sql != null)
		{
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if(res != null)
		{
			res.close();
			res = null;
		}

		return codUsu;
	}

	private JsonObject getESocialNews()
	{
		JsonObject esocial = new JsonObject();
		// All values come from the element with this fixed id on the portal page. When that
		// element or its link or image is missing, an exception is thrown and getNews leaves
		// "esocial" out.
		HTMLHelper crawler = HTMLHelper.search("http://portal.esocial.gov.br/");
		Element el = crawler.getElementById("b7c282d4-fdc1-45fc-962a-a4ef8edaffd8");
		esocial.addProperty("title", el.selectFirst("h1 a").text());
		esocial.addProperty("link", el.selectFirst("h1 a").attr("href"));
		esocial.addProperty("img", el.selectFirst("img").attr("src"));
		return esocial;
	}

	private JsonObject getMTENews()
	{
		JsonObject mte = new JsonObject();
		JsonArray news = new JsonArray();
		HTMLHelper crawler = HTMLHelper.search("https://www.gov.br/trabalho/pt-br/assuntos/noticias");
		// When the page has no list container there is no news, and null is returned instead of an
		// empty list.
		if(crawler == null || crawler.getElementByClass("tile-list-1") == null)
			return null;

		Element elem = crawler.getElementById("content-core");
		for(Element child : elem.select("article"))
		{
			// At most four articles are returned, in page order.
			if(news.size() >= 4)
				break;

			JsonObject jo = new JsonObject();
			JsonObject cont = new JsonObject();
			JsonObject info = new JsonObject();
			Element content = child.selectFirst(".tileContent");
			cont.addProperty("title", content.selectFirst(".tileHeadline a").text());
			cont.addProperty("link", content.selectFirst(".tileHeadline a").attr("href"));
			cont.addProperty("subTitle", content.selectFirst(".tileBody .description").text());
			Element inf = child.selectFirst(".documentByLine");
			// Date and time are optional per article. When one is missing, its key is left out of
			// "info".
			try
			{
				info.addProperty("data", inf.selectFirst(".icon-day").parent().text());
			}
			catch(Exception e)
			{
				// Não possui informação sobre a data
			}

			try
			{
				info.addProperty("hora", inf.selectFirst(".icon-hour").parent().text());
			}
			catch(Exception e)
			{
				// Não possui informação sobre a hora
			}

			jo.add("content", cont);
			jo.add("info", info);
			news.add(jo);
		}
		mte.add("news", news);
		return mte;
	}

	/**
	 * Deve retornar uma array de objetos. Esse objetos possuem {resourceID, name, icon}
	 * 
	 * @param jdbc
	 * @throws Exception
	 */
	private JsonArray getMostAccessScreens(JdbcWrapper jdbc) throws Exception
	{
		JsonArray result = new JsonArray();

		// Builds the quoted IN list from telas, e.g.
		// 'br.com.meldaria.rh.Auditorias','br.com.meldaria.rh.CadastroEventos',… The IDs come from
		// the static list, not from the request. telas must be non-empty, which the static block
		// ensures.
		String tela = "'" + telas.get(0).resourceID + "'";
		for(int i = 1; i < telas.size(); i++)
		{
			tela += ",'" + telas.get(i).resourceID + "'";
		}

		BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
		NativeSql sql = new NativeSql(jdbc);
		// The Oracle branch keeps ROWNUM < 5, so it returns at most four rows by descending
		// QTDPERIODO. The other branch uses TOP 5, so it returns at most five rows.
		if(jdbc.isOracle())
			sql.appendSql("SELECT * FROM (SELECT * FROM TRDEAC WHERE CODUSU=:CODUSU AND RESOURCEID IN(" + tela + ") ORDER BY QTDPERIODO DESC) WHERE ROWNUM < 5");
		else
			sql.appendSql(" SELECT TOP 5 * FROM (SELECT * FROM TRDEAC WHERE CODUSU=:CODUSU AND RESOURCEID IN(" + tela + ")) TELAS_MAIS_ACESSADAS");
		sql.setNamedParameter("CODUSU", codUsu);
		ResultSet set = sql.executeQuery();
		JsonObject obj;
		// Concatenation of every resource ID already added. Padding below skips any screen whose
		// ID is found in it.
		String aux = "";
		// Adiciona a tela fixa no começo da array
		JsonObject obj1 = null;
		// The fixed screens come first, so the result always starts with these three entries.
		for(Tela telafixa : telasFixas)
		{
			aux += telafixa.resourceID;
			obj1 = new JsonObject();
			obj1.addProperty("RESOURCEID", telafixa.resourceID);
			obj1.addProperty("NAME", telafixa.name);
			obj1.addProperty("ICON", telafixa.icon);
			result.add(obj1);
		}
		
		while(set.next())
		{
			obj = new JsonObject();
			String resourceID = set.getString("RESOURCEID");
			// The IN filter means every returned RESOURCEID matches one entry of telas.
			for(Tela tl : telas)
			{
				if(tl.resourceID.equals(resourceID))
				{
					aux += resourceID;
					obj.addProperty("RESOURCEID", resourceID);
					obj.addProperty("NAME", tl.name);
					obj.addProperty("ICON", tl.icon);
				}
			}
			result.add(obj);
		}

		if(sql != null)
		{
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if(set != null)
		{
			set.close();
			set = null;
		}

		// Pads the list up to five entries with screens not yet shown, in telas order. Example:
		// three fixed screens plus one accessed screen makes 4, so left = 5 - 4 = 1 and one more
		// screen is added. With three fixed screens and two or more accessed ones, left is zero or
		// negative and nothing is added.
		if(result.size() < 7)
		{
			int left = 5 - result.size();
			for(int i = 0; i < left; i++)
			{
				for(Tela tl : telas)
				{
					if(aux.indexOf(tl.resourceID) != -1)
						continue;

					obj = new JsonObject();
					aux += tl.resourceID;
					obj.addProperty("RESOURCEID", tl.resourceID);
					obj.addProperty("NAME", tl.name);
					obj.addProperty("ICON", tl.icon);
					result.add(obj);
					// Adds only one screen per pass; the outer loop runs left times.
					break;
				}
			}
		}

		return result;
	}

	private JsonArray getComments(JdbcWrapper jdbc, int timelineID) throws Exception
	{
		JsonArray comments = new JsonArray();
		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT CMM.ID, CMM.CODUSU, CMM.TEXTO, CMM.DTPOST, USU.NOMEUSU AS NOMETSIUSU, USU.CODEMP, USU.CODFUNC, ");
		sql.appendSql("(CASE ");
		sql.appendSql("  WHEN USU.CODFUNC IS NOT NULL THEN (SELECT FUN.NOMEFUNC FROM TFPFUN FUN WHERE FUN.CODFUNC=USU.CODFUNC AND FUN.CODEMP=USU.CODEMP) ");
		sql.appendSql("  ELSE USU.NOMEUSU END ");
		sql.appendSql(") AS NOMEUSU ");
		// The first branch lists user comments with author names. The inner join drops comments
		// whose CODUSU is null, and the second branch adds those under the name FOLHINHA. Both
		// branches are sorted together by DTPOST, oldest first.
		sql.appendSql("FROM TFPCOMMENT CMM ");
		sql.appendSql("INNER JOIN TSIUSU USU ");
		sql.appendSql("ON CMM.CODUSU=USU.CODUSU ");
		sql.appendSql("WHERE CMM.IDTIMELINE=:ID ");
		sql.appendSql("UNION ALL");
		sql.appendSql("		SELECT TFPCM.ID, NULL AS CODUSU, TFPCM.TEXTO, TFPCM.DTPOST, 'FOLHINHA' AS NOMETSIUSU, NULL AS CODEMP, NULL AS CODFUNC, 'FOLHINHA' AS NOMEUSU ");
		sql.appendSql("		FROM TFPCOMMENT TFPCM WHERE IDTIMELINE=:ID AND CODUSU IS NULL ");
		sql.appendSql("ORDER BY DTPOST ASC");
		sql.setNamedParameter("ID", timelineID);
		ResultSet res = sql.executeQuery();
		JsonObject json;
		while(res.next())
		{
			json = new JsonObject();
			json.addProperty("ID", res.getInt("ID"));
			json.addProperty("CODUSU", res.getBigDecimal("CODUSU"));
			json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
			json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
			json.addProperty("NOMEUSU", AnalyticUtils.upperCaseFirsts(res.getString("NOMEUSU")));
			json.addProperty("NOMETSIUSU", res.getString("NOMETSIUSU"));
			json.addProperty("TEXTO", res.getString("TEXTO"));
			// DTPOST must be filled, because calling toString on a null timestamp throws here.
			json.addProperty("DTPOST", res.getTimestamp("DTPOST").toString());
			comments.add(json);
		}

		if(sql != null)
		{
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if(res != null)
		{
			res.close();
			res = null;
		}

		return comments;
	}

	private JsonArray getAttachments(JdbcWrapper jdbc, BigDecimal reqID) throws Exception
	{
		JsonArray anexos = new JsonArray();
		String base64 = "";

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ID, FILETYPE, FILENAME, ANEXO FROM TFPANX WHERE REQID=:REQID");
		sql.setNamedParameter("REQID", reqID);

		JsonObject json;
		ResultSet res = sql.executeQuery();
		while(res.next())
		{
			json = new JsonObject();
			json.addProperty("ID", res.getInt("ID"));
			json.addProperty("FILETYPE", res.getString("FILETYPE"));
			json.addProperty("name", res.getString("FILENAME"));

			// The full file content of every attachment of the request is sent base64-encoded, so
			// the response grows with the attachments' size.
			base64 = FileUtils.GetBase64(res.getBlob("ANEXO"), res.getString("FILETYPE"));
			json.addProperty("data", base64);
			json.addProperty("type", res.getString("FILETYPE"));
			anexos.add(json);
		}

		if(sql != null)
		{
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if(res != null)
		{
			res.close();
			res = null;
		}

		return anexos;
	}

	private JsonObject getHistoricAttachment(int anxID) throws Exception
	{
		JdbcWrapper jdbc = null;
		try
		{
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			// Opens its own session on the connection. DBUtils.closeConnections in finally
			// releases it whether or not the read succeeds.
			jdbc.openSession();
			String base64 = "";
			NativeSql sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ANEXO, FILETYPE, FILENAME FROM TFPANXOCO WHERE NUOCOR = :ID");
			sql.setNamedParameter("ID", anxID);

			ResultSet res = sql.executeQuery();
			// isBeforeFirst is false on an empty result, so an unknown NUOCOR raises PES_E00080
			// before any column is read. Only the first row is used.
			if(!res.isBeforeFirst())
			{
				throw SKError.registry(TSLevel.ERROR, "PES_E00080", new Exception("Nenhum arquivo encontrado"));
			}

			res.next();
			byte[] imgBytes = FileUtils.getBlobAsByte(res.getBlob("ANEXO"));
			String filename = res.getString("FILENAME");
			String filetype = res.getString("FILETYPE");
			base64 = FileUtils.GetBase64(imgBytes, filetype);

			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if(res != null)
			{
				res.close();
				res = null;
			}
			JsonObject jsonHistoricAttachment = new JsonObject();

			jsonHistoricAttachment.addProperty("base64", base64);
			jsonHistoricAttachment.addProperty("name", filename);
			jsonHistoricAttachment.addProperty("FILETYPE", filetype);
			return jsonHistoricAttachment;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			DBUtils.closeConnections(jdbc);
		}
	}

	private String getAttachmentAsBase64(JdbcWrapper jdbc, int anxID) throws Exception
	{
		String base64 = "";

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ANEXO, FILETYPE FROM TFPANX WHERE ID=:ID");
		sql.setNamedParameter("ID", anxID);

		ResultSet res = sql.executeQuery();
		// Same empty-result check as for historic attachments: if no row has this ID, PES_E00080
		// is raised.
		if(!res.isBeforeFirst())
		{
			throw SKError.registry(TSLevel.ERROR, "PES_E00080", new Exception("Nenhum arquivo encontrado"));
		}

		res.next();
		byte[] imgBytes = FileUtils.getBlobAsByte(res.getBlob("ANEXO"));
		base64 = FileUtils.GetBase64(imgBytes, res.getString("FILETYPE"));

		if(sql != null)
		{
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if(res != null)
		{
			res.close();
			res = null;
		}

		return base64;
	}

	private JsonObject getAuditorias(JdbcWrapper jdbc, JsonObject requestBody) throws Exception
	{
		String ref = JsonUtils.getString(requestBody, "REFERENCIA");
		String sCodEmp = JsonUtils.getString(requestBody, "CODEMP");
		String sCodFunc = JsonUtils.getString(requestBody, "CODFUNC");
		String tipFol = JsonUtils.getString(requestBody, "TIPFOLHA");

		// CODEMP and CODFUNC arrive as text. Non-numeric values throw NumberFormatException, which
		// the caller reports as an error.
		BigDecimal codEmp = BigDecimal.valueOf(Long.parseLong(sCodEmp));
		BigDecimal codFun = BigDecimal.valueOf(Long.parseLong(sCodFunc));
		return getPayrollData(codEmp, codFun, ref, tipFol);
	}

	private JsonArray getEvtAuditorias(JdbcWrapper jdbc, JsonObject requestBody) throws Exception
	{
		JsonArray result = new JsonArray();
		String where = "";
		// Os IDs são convertidos para número antes de entrar no SQL
		if(requestBody.get("ID").isJsonArray())
		{
			// toPlainString keeps exponent forms out of the SQL, so "1E+3" is written as 1000.
			// Example: [5, 7] yields TBL.ID IN (5,7).
			JsonArray array = requestBody.getAsJsonArray("ID");
			for(JsonElement elm : array)
			{
				if(!where.equals(""))
					where += ",";
				where += new BigDecimal(elm.getAsString()).toPlainString();
			}
			where = "TBL.ID IN (" + where + ")";
		}
		else
		{
			String id = requestBody.get("ID").getAsString();
			where = "TBL.ID=" + new BigDecimal(id).toPlainString();
		}

		// The audit table is chosen from TIPO. Any type other than the three audit types leaves it
		// empty, the query then fails, and the caller returns its error object.
		String table = "";
		String tipo = JsonUtils.getString(requestBody, "TIPO");
		TimelineItemType type = TimelineItemType.parse(tipo);

		if(type == TimelineItemType.AuditoriaEvento)
			table = "AUDITTFPFOL";

		if(type == TimelineItemType.AuditoriaMovimento)
			table = "AUDITTFPMOV";

		if(type == TimelineItemType.AuditoriaAcumuladosAno)
			table = "AUDITTFPACU";

		NativeSql sql = new NativeSql(jdbc);
		sql.appendSql("SELECT ");
		sql.appendSql("TBL.CODEVENTO, (SELECT DESCREVENTO FROM TFPEVE EVE WHERE EVE.CODEVENTO=TBL.CODEVENTO) AS EVENTO, ");
		sql.appendSql("TBL.CAMPO, TBL.VLRANT, TBL.VLRNOVO");
		sql.appendSql(" FROM " + table + " TBL ");
		sql.appendSql(" WHERE " + where);
		// The newest change comes first, by SEQUENCIA.
		sql.appendSql(" ORDER BY SEQUENCIA DESC");

		JsonObject json;
		ResultSet res = sql.executeQuery();
		while(res.next())
		{
			json = new JsonObject();

			json.addProperty("CODEVENTO", res.getString("CODEVENTO"));
			json.addProperty("EVENTO", AnalyticUtils.upperCaseFirsts(res.getString("EVENTO")));
			json.addProperty("CAMPO", res.getString("CAMPO"));
			json.addProperty("VLRANT", res.getString("VLRANT"));
			json.addProperty("VLRNOVO", res.getString("VLRNOVO"));

			result.add(json);
		}

		if(sql != null)
		{
			NativeSql.releaseResources(sql);
			sql = null;
		}

		if(res != null)
		{
			res.close();
			res = null;
		}

		return result;
	}

	/**
	 * Returns null both when the reference date cannot be parsed and when no payroll exists;
	 * hasFolhaAuditoria maps null to false. Only the first recovered payroll is used.
	 */
	private JsonObject getPayrollData(BigDecimal codEmp, BigDecimal codFunc, String ref, String tipFol) throws Exception
	{
		Timestamp dtRef;
		try
		{
			dtRef = new Timestamp(TimeUtils.toDate(ref));
		}
		catch(Exception e)
		{
			return null;
		}

		PayrollPersister payrollP = new PayrollPersister(true);
		List<Payroll> folhas = payrollP.recover(codEmp, codFunc, dtRef, tipFol);
		if(folhas.size() == 0)
			return null;

		return folhas.get(0).toJson();
	}

	 private JsonObject getFuncionarios(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception
	{
		NativeSql sql = null;
		ResultSet res = null;
		// The provider wraps the query as a subselect and applies the filters in jsonInfo. The
		// provider is passed along with the result.
		FolhaSqlProvider sqlProvider = new FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
		try
		{
			boolean isConsultor = ProcessoManager.isConsultor();
			JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);

			StringBuilder query = new StringBuilder();

			query.append("SELECT FUN.CODFUNC, FUN.NOMEFUNC, FUN.CODEMP, EMP.NOMEFANTASIA, FUN.CODDEP, DEP.DESCRDEP, FUN.SEXO, ");
			query.append("FUN.REGIMEJOR, FUN.DISPENSAPONTO, FUN.SITUACAO, ");
			/* Hora da primeira batida do funcionário no dia */
			query.append("        ( ");
			// DTHJ is today's date. FRST is the earliest punch time today and is null when there
			// is no punch; getInt reads that null as 0.
			query.append("            SELECT HORA FROM TFPAFDT WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTMOV=:DTHJ ");
			query.append("            AND HORA=(SELECT MIN(HORA) FROM TFPAFDT WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTMOV=:DTHJ) ");
			query.append("        ) AS FRST, ");
			query.append("(SELECT COUNT(*) FROM TFPREQ WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND STATUS IN (0, 1)) AS REQCOUNT,");
			query.append("(SELECT COUNT(*) FROM TFPAFDT WHERE CODEMP=FUN.CODEMP AND CODFUNC=FUN.CODFUNC AND DTMOV=:DTHJ ) AS TOTBAT ");
			query.append("FROM TFPFUN FUN ");
			query.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP=FUN.CODEMP ");
			query.append("INNER JOIN TFPDEP DEP ON DEP.CODDEP=FUN.CODDEP ");
			// Employees with VINCULO 99 are never listed.
			query.append("WHERE VINCULO <> 99 ");

			// The restriction to companies of the user's groups applies only to non-consultants
			// who belong to at least one decision group; everyone else sees all companies. The
			// CODUSU parameter below is bound under the same condition and must stay in step with
			// this clause.
			if(!isConsultor && empresasGrupoDecisores.size() > 0)
				query.append("AND FUN.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU))");

			sqlProvider.setSqlStatement(query.toString());

			if(!isConsultor && empresasGrupoDecisores.size() > 0)
				sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			
			sqlProvider.setNamedParameter("DTHJ", new Date(TimeUtils.getToday()));
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			JsonArray list = new JsonArray();
			while(res.next())
			{
				JsonObject json = new JsonObject();
				json.addProperty("CODFUNC", res.getBigDecimal("CODFUNC"));
				json.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				json.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				json.addProperty("NOMEFUNC", AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC")));
				json.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				json.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				json.addProperty("SEXO", res.getString("SEXO"));
				
				// Informa o horário da primeira batida no dia, o total de batidas e se o funcionário é dispensado do ponto
				json.addProperty("primeiraBatida", FolhaTimeUtils.formatarStringParaHoras(res.getInt("FRST")));
				json.addProperty("totalBatidas",res.getInt("TOTBAT"));
				String dispensaPonto = res.getString("DISPENSAPONTO");
				int regimeJor = res.getInt("REGIMEJOR");
				// An employee is exempt from punching when DISPENSAPONTO is "S" or REGIMEJOR is 2.
				json.addProperty("dispensadoPonto", ("S".equals(dispensaPonto) || regimeJor == 2));
				
				list.add(json);
			}
			return FolhaReturnObject.createSuccessReturnObject("funcionarios", list, sqlProvider);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if(res != null)
			{
				res.close();
				res = null;
			}
		}
	}

	private JsonObject getFuncReqHist(JdbcWrapper jdbc, JsonObject jsonInfo, BigDecimal codEmp, BigDecimal codFunc) throws Exception
	{
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = new FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
		try
		{

			boolean isConsultor = ProcessoManager.isConsultor();
			JsonArray empresasGrupoDecisores = ProcessoManager.getEmpresasGrupoDecisoresDoUsuarioLogado(jdbc);

			StringBuilder query = new StringBuilder();

			query.append("SELECT * FROM TFPREQ WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC ");

			// Same company restriction and parameter pairing as in getFuncionarios.
			if(!isConsultor && empresasGrupoDecisores.size() > 0)
				query.append("AND CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");

			sqlProvider.setSqlStatement(query.toString());

			sqlProvider.setNamedParameter("CODEMP", codEmp);
			sqlProvider.setNamedParameter("CODFUNC", codFunc);

			if(!isConsultor && empresasGrupoDecisores.size() > 0)
				sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			sqlProvider.setOrderCondition("DTCRIACAO DESC");
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			// A new instance is created per call because SimpleDateFormat is not thread-safe.
			SimpleDateFormat frmData = new SimpleDateFormat("dd/MM/yyyy HH:mm");
			JsonArray list = new JsonArray();
			while(res.next())
			{
				JsonObject json = new JsonObject();
				json.addProperty("id", res.getBigDecimal("ID"));
				json.addProperty("dtCriacao", TimeUtils.formataDDMMYYYY(res.getTimestamp("DTCRIACAO")));
				json.addProperty("dtCriacaoCompleta", frmData.format(res.getTimestamp("DTCRIACAO")));
				json.addProperty("dtAlteracao", TimeUtils.formataDDMMYYYY(res.getTimestamp("DHALTER")));
				json.addProperty("dtAlteracaoCompleta", frmData.format(res.getTimestamp("DHALTER")));
				json.addProperty("tipo", res.getString("ORIGEMTIPO"));
				json.addProperty("status", res.getInt("STATUS"));
				list.add(json);
			}

			return FolhaReturnObject.createSuccessReturnObject("requisicoes", list, sqlProvider);
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if(res != null)
			{
				res.close();
				res = null;
			}

			if(sqlProvider != null)
			{
				sqlProvider.releaseResources();
				sqlProvider = null;
			}

		}
	}

	private JsonObject getAllReqs(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception
	{
		NativeSql sql = null;
		ResultSet res = null;
		FolhaSqlProvider sqlProvider = new FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
		try
		{
			RequestHelper helper = new RequestHelper(jdbc);
			BigDecimal codUsu = AuthenticationInfo.getCurrent().getUserID();
			StringBuilder query = new StringBuilder();

			query.append("SELECT REQ.*, FUN.NOMEFUNC, FUN.IMAGEM FROM TFPREQ REQ INNER JOIN TFPFUN FUN ");
			query.append("ON FUN.CODEMP=REQ.CODEMP AND FUN.CODFUNC=REQ.CODFUNC ");
			// Lists only pending requests (STATUS 0 or 1) whose ORIGEMTIPO is not 'A', highest
			// PRIORIDADE first.
			query.append("WHERE REQ.STATUS IN (0, 1) AND REQ.ORIGEMTIPO NOT IN ('A') ");

			sqlProvider.setOrderCondition("PRIORIDADE DESC");
			sqlProvider.setSqlStatement(query.toString());

			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();

			JsonArray list = new JsonArray();
			while(res.next())
			{
				QuickRequest req = new QuickRequest();
				req.ID = res.getBigDecimal("ID");
				// Requests the user cannot act on are skipped after fetching, so the list can hold
				// fewer items than the rows the provider returned. Only ID is read before the
				// check.
				if(!helper.canTakeAction(req.ID, codUsu))
					continue;

				req.CODEMP = res.getBigDecimal("CODEMP");
				req.CODFUNC = res.getBigDecimal("CODFUNC");
				req.PRIORIDADE = res.getBigDecimal("PRIORIDADE");
				req.ORIGEMID = res.getBigDecimal("ORIGEMID");
				req.ORIGEMTIPO = res.getString("ORIGEMTIPO");
				req.NOMEFUNC = AnalyticUtils.upperCaseFirsts(res.getString("NOMEFUNC"));
				req.DTCRIACAO = TimeUtils.formataDDMMYYYY(res.getTimestamp("DTCRIACAO"));
				list.add(req.toJson());
			}

			JsonObject returnJson = FolhaReturnObject.createSuccessReturnObject("requisicoes", list, sqlProvider);
			return returnJson;
		}
		catch(Exception e)
		{
			throw e;
		}
		finally
		{
			if(sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if(res != null)
			{
				res.close();
				res = null;
			}

			if(sqlProvider != null)
			{
				sqlProvider.releaseResources();
				sqlProvider = null;
			}
		}
	}

	/**
	 * Row holder for getAllReqs. toJson emits keys named after the columns.
	 */
	private class QuickRequest
	{
		public BigDecimal ID;
		public BigDecimal CODEMP;
		public BigDecimal CODFUNC;
		public BigDecimal PRIORIDADE;
		public BigDecimal ORIGEMID;
		public String ORIGEMTIPO;
		public String NOMEFUNC;
		public String DTCRIACAO;

		public JsonObject toJson()
		{
			JsonObject json = new JsonObject();
			json.addProperty("ID", ID);
			json.addProperty("CODEMP", CODEMP);
			json.addProperty("CODFUNC", CODFUNC);
			json.addProperty("PRIORIDADE", PRIORIDADE);
			json.addProperty("ORIGEMID", ORIGEMID);
			json.addProperty("ORIGEMTIPO", ORIGEMTIPO);
			json.addProperty("NOMEFUNC", NOMEFUNC);
			json.addProperty("DTCRIACAO", DTCRIACAO);
			return json;
		}

		public JsonObject getPk()
		{
			JsonObject json = new JsonObject();
			json.addProperty("ID", ID.toString());
			return json;
		}
	}
	
	/* Valida se o código de funcionário está disponível para ser informado no registro do funcionário */
	public void isCodFuncAvailable(ServiceContext ctx) throws Exception
	{
		JsonObject params = ctx.getJsonRequestBody();
		
		BigDecimal codemp = JsonUtils.getBigDecimal(params, "CODEMP");
		BigDecimal codfunc = JsonUtils.getBigDecimal(params, "CODFUNC");
		String cpf = JsonUtils.getString(params, "CPF");
		boolean isCodRegistroPreliminar = JsonUtils.getBoolean(params, "REGISTROPRELIMINAR");
		
		JsonObject result = null;
		
		// Without both codes, no session is opened and the error object is returned directly.
		if (codemp != null && codfunc != null)
		{
			SessionHandle hnd = JapeSession.open();
			JdbcWrapper jdbc = null;
			NativeSql sql = null;
			ResultSet rs = null;
			try
			{
				EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
				jdbc = dwfFacade.getJdbcWrapper();
				JdbcWrapperFolha.openSession(jdbc);
				sql = new NativeSql(jdbc);
				String select = "SELECT 1 FROM %s WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC";				
				sql.appendSql(String.format(select, "TFPFUN"));
				// The preliminary-registration table is searched as well only when the code is not
				// itself for a preliminary registration and a CPF is given. Rows with that same
				// CPF are ignored, so the person's own preliminary record does not count as a
				// conflict.
				if (!isCodRegistroPreliminar && StringUtils.isNotEmpty(cpf)) { //SE CODFUNC SENDO REGISTRO PRELIMINAR - NÃO VALIDAR
					sql.appendSql(" UNION ");
					sql.appendSql(String.format(select, "TFPRGPR"));
					sql.appendSql(" AND CPF != :CPF");
					sql.setNamedParameter("CPF", cpf);
				}
				sql.setNamedParameter("CODEMP", codemp);
				sql.setNamedParameter("CODFUNC", codfunc);
				rs = sql.executeQuery();
				
				// Any row from either table means the code is taken.
				if (rs.next()) {
					result = FolhaReturnObject.createSuccessReturnObject();
					result.addProperty("isAvailable", false);
				} else {
					result = FolhaReturnObject.createSuccessReturnObject();
					result.addProperty("isAvailable", true);
				}
			} catch (Exception e) {
				// Only this message reaches the client; the exception itself is not attached.
				result = FolhaReturnObject.createExceptionReturnObject("Falha ao consultar se Código de Funcionário já está ocupado");
			} finally {
				ctx.setJsonResponse(result);
				DBUtils.closeConnections(sql, jdbc, hnd);
			}
		} else {
			result = FolhaReturnObject.createExceptionReturnObject("Código de Funcionário não informado!");
			ctx.setJsonResponse(result);
		}	
	}
	
	/* Valida se a matrícula informada já está ocupada */
	public void isMatriculaAvailable(ServiceContext ctx) throws Exception
	{
		JsonObject params = ctx.getJsonRequestBody();
		
		BigDecimal codemp = JsonUtils.getBigDecimal(params, "CODEMP");
		BigDecimal matricula = JsonUtils.getBigDecimal(params, "MATRICULA");
		boolean isCodRegistroPreliminar = JsonUtils.getBoolean(params, "REGISTROPRELIMINAR");
		String cpf = JsonUtils.getString(params, "CPF");
		
		JsonObject result = null;
		SessionHandle hnd = JapeSession.open();
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try
		{
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			if (codemp != null && matricula != null)
			{
				StringBuilder select = new StringBuilder();
				select.append(" SELECT 1 FROM %s WHERE MATRICULA = :MATRICULA ");
				select.append(" AND CODEMP IN (SELECT TSIEMP.CODEMP FROM TSIEMP ");
				// The given CODEMP is compared with each company's matrix, or with the company's
				// own code when it has no matrix. The search therefore covers that company and
				// every company under it. Example: with companies 2 and 3 having CODEMPMATRIZ 1
				// and CODEMP 1 given, MATRICULA is checked in companies 1, 2 and 3.
				select.append("				   WHERE COALESCE(TSIEMP.CODEMPMATRIZ, TSIEMP.CODEMP) = :CODEMP) ");
				sql.appendSql(String.format(select.toString(), "TFPFUN"));
				
				// Same preliminary-registration rule as in isCodFuncAvailable.
				if (!isCodRegistroPreliminar && StringUtils.isNotEmpty(cpf)) { //SE CODFUNC SENDO REGISTRO PRELIMINAR - NÃO VALIDAR
					sql.appendSql(" UNION ");
					sql.appendSql(String.format(select.toString(), "TFPRGPR"));
					sql.appendSql(" AND CPF != :CPF");
					sql.setNamedParameter("CPF", cpf);
				}
				
				sql.setNamedParameter("CODEMP", codemp);
				sql.setNamedParameter("MATRICULA", matricula);
				rs = sql.executeQuery();
				
				if (rs.next()) {
					result = FolhaReturnObject.createSuccessReturnObject();
					result.addProperty("isAvailable", false);
				} else  {
					result = FolhaReturnObject.createSuccessReturnObject();
					result.addProperty("isAvailable", true);
				}
			} else {
				result = FolhaReturnObject.createExceptionReturnObject("Matrícula não informada!");
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao consultar se Matrícula já está ocupado");
		} finally {
			ctx.setJsonResponse(result);
			DBUtils.closeConnections(sql, jdbc, hnd);
		}
	}
	
	/* Verifica se a requisição veio de uma 2230 e qual foi a ocorrência informada */
	public void verificaDados2230(ServiceContext ctx) throws Exception {

		SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet res = null;
		
		String origemTipo = null;
		BigDecimal origemID = null;
		
		JsonObject ocorrencia = new JsonObject();
		JsonObject resultJson = new JsonObject();
		
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			
			// Non-DP users get no data. The return still runs finally, which sends the empty
			// resultJson.
			if(!ProcessoManager.isDP(jdbc)) {
				return;
			}
					
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal reqId = JsonUtils.getBigDecimal(requestBody, "REQID");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT ORIGEMTIPO, ORIGEMID FROM TFPREQ WHERE ID = :ID");

			sql.setNamedParameter("ID", reqId);

			res = sql.executeQuery();

			if (res.next()) {
				origemTipo = res.getString("ORIGEMTIPO");
				origemID = res.getBigDecimal("ORIGEMID");
			}

			// The same NativeSql is reused for the second query, so its buffer and parameters are
			// cleared first.
			res.close();
			sql.resetSqlBuf();
			sql.cleanParameters();
			// Only requests of origin type "F" have an occurrence. ORIGEMID names the TFPREQAFAS
			// row, and the occurrence is matched on that row's CODHISTOCOR and DTINICOCOR. When
			// nothing matches, "ocorrencia" is an empty object.
			if ((origemTipo != null && origemID != null) && "F".equals(origemTipo)) {
				
				sql.appendSql("SELECT * ");
				sql.appendSql("FROM TFPOCO OCO ");
				sql.appendSql("INNER JOIN TFPHIS HIS ON HIS.CODHISTOCOR = OCO.CODHISTOCOR ");
				sql.appendSql("WHERE OCO.CODHISTOCOR = (SELECT  DISTINCT CODHISTOCOR FROM TFPREQAFAS WHERE ID = :ID) ");
				sql.appendSql("AND OCO.DTINICOCOR = (SELECT DISTINCT DTINICOCOR FROM TFPREQAFAS WHERE ID = :ID) ");
				
				sql.setNamedParameter("ID", origemID);
				res = sql.executeQuery();
				if(res.next()) {
					ocorrencia.addProperty("CODEMP",res.getBigDecimal("CODEMP"));
					ocorrencia.addProperty("CODFUNC",res.getBigDecimal("CODFUNC"));
					ocorrencia.addProperty("NUOCOR",res.getBigDecimal("NUOCOR"));
					ocorrencia.addProperty("CODMOTAFAST",res.getString("CODMOTAFAST"));
				}
			}
			resultJson = FolhaReturnObject.createSuccessReturnObject("ocorrencia", ocorrencia);
		} catch (Exception e ) {
			e.printStackTrace();
			// Unlike the other handlers, this one lets the exception propagate. finally still
			// sends resultJson, which at that point is an empty object.
			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			ctx.setJsonResponse(resultJson);
			if(sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if(res != null) {
				res.close();
				res = null;
			}	
		}
	}
}

/*
 * Serves the screens that maintain payroll calculation rules. The rules live in TFPREGCALC; each
 * rule also has a TRCT item layout in TFPTRCT, whose event links sit in TFPTRCTSUB, and a
 * companion TFPPRE row. The class also serves the absence and DSR flags on events in TFPEVE and
 * the special-average and average-group records. Each public method takes a ServiceContext, opens
 * a Jape session and a JdbcWrapper, reads its input from the JSON request body, and sets a JSON
 * reply built with FolhaReturnObject in its finally block. On failure most methods ask the
 * container to roll back through the inherited context. Saving a new rule writes TFPPRE first,
 * then the rule, then its default TRCT items, which come from an in-code table and are linked to
 * events through a fixed code map.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.medias.especiais.MediasEspeciaisFactory;
import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoDeMedias;
import br.com.meldaria.pes.model.folha.medias.especiais.model.GrupoDeMediasRequestBody;
import br.com.meldaria.pes.model.folha.medias.especiais.model.MediasEspeciais;
import br.com.meldaria.pes.model.folha.medias.especiais.model.MediasEspeciaisRequestBody;
import br.com.meldaria.pes.model.folha.utils.CrudTypes;
import br.com.meldaria.pes.model.helpers.MediasEspeciaisHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

import javax.ejb.SessionBean;
import br.com.meldaria.pes.model.ponto.utils.RegraCalculoUtils;
import com.meldaria.util.JsonUtils;
import java.math.BigDecimal;
import java.sql.Timestamp;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.helpers.RegrasHelper;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.google.gson.JsonPrimitive;
import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import com.meldaria.util.StringUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import com.google.gson.JsonElement;
import java.util.Iterator;
import java.util.List;
import br.com.meldaria.pes.model.helpers.RegrasCalculoHelper;
import java.util.ArrayList;
import java.util.Arrays;
import br.com.meldaria.jape.sql.MacroTranslator;
import java.sql.ResultSetMetaData;

/**
 * Session bean whose public void methods each handle one service call. The date formatter below is
 * its only instance field. The context used in every catch block is not declared here, so it comes
 * from BaseSPBean; when it is null no rollback is requested.
 */
public class RegrasCalculoSPBean extends BaseSPBean implements SessionBean {
	
	/**
	 * Day/month/year pattern used by getCadastroRegra for DTINICIOAPURABH and by
	 * getCadastroRegraHist for DHALTER. Other dates in this class are either sent through
	 * Timestamp.toString or bound to SQL as Timestamp objects, so they do not pass through this
	 * formatter.
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

	/**
	 * Lists every calculation rule with only its code, description and RESPFOLHA, as an array
	 * under the key "regras". There is no filter and no ORDER BY, so rows come in whatever order
	 * the database returns. An empty table gives an empty array and still a success reply. All
	 * three columns are read with getString, so the numeric code reaches the client as a JSON
	 * string.
	 */
	public void getRegrasCalculo(ServiceContext ctx) throws Exception{
			
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet res = null;
		NativeSql sql = null;
		JsonObject resultObj = new JsonObject();
		
		try{	
			
			// The Jape session is opened first, then the DWF facade hands out its JdbcWrapper, and
			// JdbcWrapperFolha.openSession is called on that wrapper before any NativeSql is built
			// on it. The finally block closes the session and the wrapper again, on success and on
			// failure.
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonArray result = new JsonArray();
			
			sql = new NativeSql (jdbc);
			sql.appendSql("SELECT CODREGCALC, DESCRICAO, RESPFOLHA FROM TFPREGCALC");
			
			res = sql.executeQuery();
			
			// Each row becomes one JSON object whose keys are the column names, so a client reads
			// the same names as the table.
			while (res.next()){
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("CODREGCALC", res.getString("CODREGCALC"));
				resultJson.addProperty("DESCRICAO", res.getString("DESCRICAO"));
				resultJson.addProperty("RESPFOLHA", res.getString("RESPFOLHA"));
				
				result.add(resultJson);
			}
			
			// createSuccessReturnObject wraps the array under "regras"; the reply shape is decided
			// by FolhaReturnObject, not here.
			resultObj = FolhaReturnObject.createSuccessReturnObject("regras", result);
			
		} catch(Exception e){
			// Any exception, from SQL or from JSON building, is turned into an error reply instead
			// of being rethrown, so the caller gets JSON. Rollback of the container transaction is
			// requested only when the bean has a context.
			resultObj = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar as regras de cálculo.", e);	
			if(context != null) {
				context.setRollbackOnly();
			}
			
		} finally{
			// Cleanup runs on both paths. The reply is set last, after the result set and
			// statement have been released.
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
			if (res != null) {
				res.close();
				res = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			ctx.setJsonResponse(resultObj);

		}
		
	}
	
	
	/**
	 * Metodo que executa a operacao de CRUD informada sobre a media especial
	 * e retorna as medias especiais
	 * @param ctx
	 * @throws Exception
	 */
	public void mediasEspeciais(ServiceContext ctx) throws Exception {
		// Gson maps the whole request body onto MediasEspeciaisRequestBody for the typed fields,
		// while jsonInfo is read from the raw body because it configures the FolhaSqlProvider that
		// both data-access instances share. The helper is given one instance for special averages
		// and one for average groups, both bound to the same connection and provider.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultObj = new JsonObject();
		Gson gson = new Gson();
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			JsonObject jsonRequestBody = ctx.getJsonRequestBody();
			MediasEspeciaisRequestBody reqBody = gson.fromJson(jsonRequestBody, MediasEspeciaisRequestBody.class);
			JsonObject jsonInfo = jsonRequestBody.getAsJsonObject("jsonInfo");

		    // The provider is built from jsonInfo in sub-select mode and told whether the database
		    // is Oracle. The same provider object is later handed to createSuccessReturnObject
		    // together with the result list.
		    FolhaSqlProvider folhaProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
            .setJsonInfo(jsonInfo)
            .useAsSubSelect()
            .setOracle(jdbc.isOracle())
            .build();
		    
		    MediasEspeciaisHelper helper = new MediasEspeciaisHelper((MediasEspeciaisFactory.getMediasEspeciaisInstance(jdbc, folhaProvider)),
		    		(MediasEspeciaisFactory.getGrupoDeMediasEspeciaisInstance(jdbc, folhaProvider)) );
		    
			// The special-average record sent by the client; it is the input to the CRUD call and
			// also to the read that builds the reply.
			MediasEspeciais mediasEspeciais = reqBody.getMediasEspeciais();
			
			// CrudTypes.obterOperacao turns the request's crudType into an enum. Only INSERT,
			// UPDATE and DELETE write anything; any other operation falls through the switch with
			// no change, so the call then acts as a plain read.
			switch (CrudTypes.obterOperacao(reqBody.getCrudType())) {
			case INSERT:
				helper.criaMediaEspecial(mediasEspeciais);
				break;
			case UPDATE:
				helper.atualizaMediaEspecial(mediasEspeciais);
				break;
			case DELETE:
				helper.excluirMediaEspecial(mediasEspeciais);
				break;
			}
			
			// The reply is built after the write, so it shows the state just saved.
			// obterMediasEspeciais receives the same record and jsonInfo to decide which records
			// to return, and Gson turns the result into a JSON tree under "mediasEspeciais".
			resultObj = FolhaReturnObject.createSuccessReturnObject("mediasEspeciais",
					gson.toJsonTree(helper.obterMediasEspeciais(mediasEspeciais, jsonInfo)), folhaProvider);
		
			

		} catch (Exception e) {
			// The same message is used whatever the operation was, including failed writes.
			resultObj = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar informações da regra de cálculo selecionada.", e);
			if(context != null) {
				context.setRollbackOnly();
			}

		}finally {
			// Closes the Jape session and the wrapper before the reply is set; the helper and
			// provider need no explicit release here.
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
			ctx.setJsonResponse(resultObj);
		}
	}
	
	
	/**
	 * Metodo que executa a operacao de CRUD informada sobre o grupo de medias
	 * e retorna os grupos de medias
	 * @param ctx
	 * @throws Exception
	 */
	public void grupoMedias(ServiceContext ctx) throws Exception {
		// Same flow as mediasEspeciais, but for average groups. The provider gets no jsonInfo, the
		// helper is built with the group data-access instance only, and the reply lists every
		// group through obterGrupoMedias without filtering by the request. The reply key is still
		// "mediasEspeciais", so the client reads both endpoints under the same name.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultObj = new JsonObject();
		Gson gson = new Gson();
		try {

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			
			// The group request is read entirely by Gson; no jsonInfo is taken from the body for
			// this call.
			GrupoDeMediasRequestBody reqBody = gson.fromJson(ctx.getJsonRequestBody(), GrupoDeMediasRequestBody.class);
			


		    FolhaSqlProvider folhaProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
            .useAsSubSelect()
            .setOracle(jdbc.isOracle())
            .build();
		    
		    // Single-argument helper constructor: only group operations are available on this
		    // helper.
		    MediasEspeciaisHelper helper = new MediasEspeciaisHelper((MediasEspeciaisFactory.getGrupoDeMediasEspeciaisInstance(jdbc, folhaProvider)) );
		    
			// getMediasEspeciais on the group request returns the GrupoDeMedias that the CRUD call
			// below writes.
			GrupoDeMedias mediasEspeciais = reqBody.getMediasEspeciais();
			
			// INSERT, UPDATE and DELETE map to create, update and delete of the group; any other
			// operation performs no write and only the list is returned.
			switch (CrudTypes.obterOperacao(reqBody.getCrudType())) {
			case INSERT:
				helper.criargrupoDeMedia(mediasEspeciais);
				break;
			case UPDATE:
				helper.atualizaGrupoMedia(mediasEspeciais);
				break;
			case DELETE:
				helper.excluirGrupoMedia(mediasEspeciais);
				break;
			}
			
			// The reply is the full group list after the write, serialised with Gson.
			resultObj = FolhaReturnObject.createSuccessReturnObject("mediasEspeciais",
					gson.toJsonTree(helper.obterGrupoMedias()));
		
			

		} catch (Exception e) {
			resultObj = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar informações da regra de cálculo selecionada.", e);
			if(context != null) {
				context.setRollbackOnly();
			}

		}finally {
			JapeSession.close(hnd);
			if (jdbc != null) {
				jdbc.closeSession();
			}
			ctx.setJsonResponse(resultObj);
		}
	}

	/**
	 * Loads the calculation rule (TFPREGCALC) given by CODREGCALC and returns its row as JSON.
	 */
	public void getCadastroRegra(ServiceContext ctx) throws Exception
	{
		// Reads one rule by code and replies with an array under "regra" that holds at most one
		// object. When no row matches, the array is empty and the reply is still a success, so the
		// client must check the array length rather than an error flag.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;
		JsonObject resultObj = new JsonObject();
		int i = 0;
		try
		{
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonArray result = new JsonArray();
			JsonObject requestBody = ctx.getJsonRequestBody();
			// The code comes from the request body through JsonUtils and is bound as a named
			// parameter, never concatenated into the SQL.
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPREGCALC WHERE CODREGCALC = :CODREGCALC");
			sql.setNamedParameter("CODREGCALC", CODREGCALC);
			rs = sql.executeQuery();
			// Columns are copied one by one with the JDBC getter matching their JSON type. getInt,
			// getLong and getDouble return 0 for SQL NULL, so an unset numeric column reaches the
			// client as 0. Columns read with getString or getBigDecimal keep NULL, and Gson emits
			// that as JSON null.
			if (rs.next())
			{
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("ABATEACRESCCRED", rs.getString("ABATEACRESCCRED"));
				resultJson.addProperty("ABATECOMPEXTRA", rs.getString("ABATECOMPEXTRA"));
				resultJson.addProperty("ABATEFERDIVD", rs.getString("ABATEFERDIVD"));
				resultJson.addProperty("ABATEFERDIVS", rs.getString("ABATEFERDIVS"));
				resultJson.addProperty("ABATPERTOLER", rs.getString("ABATPERTOLER"));
				resultJson.addProperty("APIPORPERIODOAQUI", rs.getString("APIPORPERIODOAQUI"));
				resultJson.addProperty("APLICALEIAPI", rs.getString("APLICALEIAPI"));
				// ARREDSALLIQ is read as a double, so the stored decimal is sent as a JSON number
				// with binary floating-point precision and a NULL appears as 0.
				resultJson.addProperty("ARREDSALLIQ", rs.getDouble("ARREDSALLIQ"));
				resultJson.addProperty("ATRASODSRFER", rs.getString("ATRASODSRFER"));
				resultJson.addProperty("ATRASODSRFERNOT", rs.getString("ATRASODSRFERNOT"));
				resultJson.addProperty("ATRASOEXCEDENTE", rs.getString("ATRASOEXCEDENTE"));
				resultJson.addProperty("ATRASOEXCEDENTENOT", rs.getString("ATRASOEXCEDENTENOT"));
				resultJson.addProperty("ATRASOEXTRA", rs.getString("ATRASOEXTRA"));
				resultJson.addProperty("ATRASOEXTRANOT", rs.getString("ATRASOEXTRANOT"));
				resultJson.addProperty("ATRASOSUM444", rs.getString("ATRASOSUM444"));
				resultJson.addProperty("ATRASOSUM444NOT", rs.getString("ATRASOSUM444NOT"));
				resultJson.addProperty("ATUALATRASODSR", rs.getInt("ATUALATRASODSR"));
				resultJson.addProperty("ATUMOVMEN", rs.getString("ATUMOVMEN"));
				resultJson.addProperty("AVOPCPORFALTAR", rs.getString("AVOPCPORFALTAR"));
				resultJson.addProperty("BAIXAACRESCIMO", rs.getString("BAIXAACRESCIMO"));
				resultJson.addProperty("BATIDAEXCECAO", rs.getString("BATIDAEXCECAO"));
				resultJson.addProperty("CALCFERPERAQUI", rs.getString("CALCFERPERAQUI"));
				resultJson.addProperty("CALCPARCFER", rs.getString("CALCPARCFER"));
				resultJson.addProperty("CALCRESIDUO", rs.getString("CALCRESIDUO"));
				resultJson.addProperty("CALCRESIDUOADM", rs.getString("CALCRESIDUOADM"));
				resultJson.addProperty("CALCRESIDUOFER", rs.getString("CALCRESIDUOFER"));
				resultJson.addProperty("CALCRESIDUORESC", rs.getString("CALCRESIDUORESC"));
				resultJson.addProperty("CENTIRF", rs.getString("CENTIRF"));
				resultJson.addProperty("CENTVALORES", rs.getString("CENTVALORES"));
				// Event-code columns (CODEVE…) are read as int, so an empty event slot is sent as
				// 0 rather than null.
				resultJson.addProperty("CODEVEINDENIZA", rs.getInt("CODEVEINDENIZA"));
				resultJson.addProperty("CODEVENATRASO", rs.getInt("CODEVENATRASO"));
				resultJson.addProperty("CODEVENBHORAS", rs.getInt("CODEVENBHORAS"));
				resultJson.addProperty("CODEVENCRED", rs.getInt("CODEVENCRED"));
				resultJson.addProperty("CODEVENDEB", rs.getInt("CODEVENDEB"));
				resultJson.addProperty("CODEVENDFCNOT", rs.getInt("CODEVENDFCNOT"));
				resultJson.addProperty("CODEVENDOMIN", rs.getInt("CODEVENDOMIN"));
				resultJson.addProperty("CODEVENEXCNOT", rs.getInt("CODEVENEXCNOT"));
				resultJson.addProperty("CODEVENEXTNOT", rs.getInt("CODEVENEXTNOT"));
				resultJson.addProperty("CODEVENFALTAS", rs.getInt("CODEVENFALTAS"));
				resultJson.addProperty("CODEVENFERIADO", rs.getInt("CODEVENFERIADO"));
				resultJson.addProperty("CODEVENFERIADONOT", rs.getInt("CODEVENFERIADONOT"));
				resultJson.addProperty("CODEVENNOTUR", rs.getInt("CODEVENNOTUR"));
				resultJson.addProperty("CODEVENNOTURLAV", rs.getInt("CODEVENNOTURLAV"));
				resultJson.addProperty("CODEVENNOTURPEC", rs.getInt("CODEVENNOTURPEC"));
				resultJson.addProperty("CODEVESOBREAVISO", rs.getInt("CODEVESOBREAVISO"));
				resultJson.addProperty("CODEVENPADRAO", rs.getInt("CODEVENPADRAO"));
				resultJson.addProperty("CODEVENPOSPRI", rs.getInt("CODEVENPOSPRI"));
				resultJson.addProperty("CODEVENPRI", rs.getInt("CODEVENPRI"));
				resultJson.addProperty("CODEVESUM444", rs.getInt("CODEVESUM444"));
				resultJson.addProperty("CODEVESUM444NOT", rs.getInt("CODEVESUM444NOT"));
				resultJson.addProperty("CODREGCALC", rs.getInt("CODREGCALC"));
				resultJson.addProperty("COMPENSACAO", rs.getString("COMPENSACAO"));
				resultJson.addProperty("COMPDSRFER", rs.getString("COMPDSRFER"));
				resultJson.addProperty("COMPDSRFERNOT", rs.getString("COMPDSRFERNOT"));
				resultJson.addProperty("COMPEXCEDENTE", rs.getString("COMPEXCEDENTE"));
				resultJson.addProperty("COMPEXCEDENTENOT", rs.getString("COMPEXCEDENTENOT"));
				resultJson.addProperty("COMPEXTRA", rs.getString("COMPEXTRA"));
				resultJson.addProperty("COMPEXTRANOT", rs.getString("COMPEXTRANOT"));
				resultJson.addProperty("COMPLETAUMANO", rs.getInt("COMPLETAUMANO"));
				resultJson.addProperty("COMPSUM444", rs.getString("COMPSUM444"));
				resultJson.addProperty("COMPSUM444NOT", rs.getString("COMPSUM444NOT"));
				resultJson.addProperty("CONSIDERAMESRESC", rs.getString("CONSIDERAMESRESC"));
				resultJson.addProperty("CPFRESPFOLHA", rs.getString("CPFRESPFOLHA"));
				resultJson.addProperty("DECTERCPROJETADEZ", rs.getString("DECTERCPROJETADEZ"));
				resultJson.addProperty("DESCHRNEGJUSTAC", rs.getString("DESCHRNEGJUSTAC"));
				resultJson.addProperty("DESCHRNEGSEMJUSTAC", rs.getString("DESCHRNEGSEMJUSTAC"));
				resultJson.addProperty("DESCRICAO", rs.getString("DESCRICAO"));
				resultJson.addProperty("DIARETIRADPD", rs.getInt("DIARETIRADPD"));
				resultJson.addProperty("DIARETIRADPDSF", rs.getInt("DIARETIRADPDSF"));
				// DIVHOMOLOGNET is sent as "N" when the column is NULL, the same default
				// saveCadastroRegra applies when the request omits it.
				resultJson.addProperty("DIVHOMOLOGNET", rs.getString("DIVHOMOLOGNET") == null ? "N" : rs.getString("DIVHOMOLOGNET"));
				resultJson.addProperty("DOISPER13S", rs.getString("DOISPER13S"));
				resultJson.addProperty("DOISPERFER", rs.getString("DOISPERFER"));
				resultJson.addProperty("DOISPERRESC", rs.getString("DOISPERRESC"));
				resultJson.addProperty("DSRMOTORISTA", rs.getString("DSRMOTORISTA"));
				// DTINICIOAPURABH is sent as day/month/year text through the shared formatter, or
				// as JSON null when the column is empty.
				Timestamp dtInicioApuraBh = rs.getTimestamp("DTINICIOAPURABH");
				resultJson.addProperty("DTINICIOAPURABH", dtInicioApuraBh != null ? sdf.format(dtInicioApuraBh) : null);
				// DTNASCRESP is sent as Timestamp.toString text, which is year-month-day followed
				// by the time, not the day/month/year form used just above; a NULL date becomes an
				// empty string rather than JSON null. Clients must accept both formats and both
				// empty forms.
				Timestamp dtNascResp = rs.getTimestamp("DTNASCRESP");
				if (dtNascResp != null)
				{
					resultJson.addProperty("DTNASCRESP", rs.getTimestamp("DTNASCRESP").toString());
				}
				else
				{
					resultJson.addProperty("DTNASCRESP", "");
				}
				resultJson.addProperty("ENVIADOMFERMOV", rs.getString("ENVIADOMFERMOV"));
				resultJson.addProperty("ENVIADSRMOV", rs.getString("ENVIADSRMOV"));
				resultJson.addProperty("ENVIAHEFALTAFOL", rs.getString("ENVIAHEFALTAFOL"));
				resultJson.addProperty("ENVIASABMOV", rs.getString("ENVIASABMOV"));
				resultJson.addProperty("ESTENDEADN", rs.getString("ESTENDEADN"));
				resultJson.addProperty("EVECREDLIMSEM", rs.getInt("EVECREDLIMSEM"));
				resultJson.addProperty("EVEJUSTACDOMFER", rs.getInt("EVEJUSTACDOMFER"));
				resultJson.addProperty("EVEJUSTACFAIXA1", rs.getInt("EVEJUSTACFAIXA1"));
				resultJson.addProperty("EVEJUSTACFAIXA2", rs.getInt("EVEJUSTACFAIXA2"));
				resultJson.addProperty("EVESEMJUSTACDOMFER", rs.getInt("EVESEMJUSTACDOMFER"));
				resultJson.addProperty("EVESEMJUSTACFAIXA1", rs.getInt("EVESEMJUSTACFAIXA1"));
				resultJson.addProperty("EVESEMJUSTACFAIXA2", rs.getInt("EVESEMJUSTACFAIXA2"));
				resultJson.addProperty("EXCECAODUODECIMAL", rs.getString("EXCECAODUODECIMAL"));
				resultJson.addProperty("FALTADESCDSR", rs.getString("FALTADESCDSR"));
				resultJson.addProperty("FEVEREIRO30", rs.getString("FEVEREIRO30"));
				resultJson.addProperty("HORASSEMCCT", rs.getDouble("HORASSEMCCT"));
				resultJson.addProperty("HRDIARIABCOHR", rs.getInt("HRDIARIABCOHR"));
				resultJson.addProperty("HREXTRAATE", rs.getInt("HREXTRAATE"));
				resultJson.addProperty("HRFAIXA1", rs.getInt("HRFAIXA1"));
				resultJson.addProperty("HRFAIXA2", rs.getInt("HRFAIXA2"));
				resultJson.addProperty("HRLAVOURAFIM", rs.getLong("HRLAVOURAFIM"));
				resultJson.addProperty("HRLAVOURAINICIO", rs.getLong("HRLAVOURAINICIO"));
				resultJson.addProperty("HRLIMITEDIABH", rs.getInt("HRLIMITEDIABH"));
				resultJson.addProperty("HRPECUARIAFIM", rs.getLong("HRPECUARIAFIM"));
				resultJson.addProperty("HRPECUARIAINICIO", rs.getLong("HRPECUARIAINICIO"));
				resultJson.addProperty("HRSEMANAL", rs.getInt("HRSEMANAL"));
				resultJson.addProperty("HRURBANAFIM", rs.getLong("HRURBANAFIM"));
				resultJson.addProperty("HRURBANAINICIO", rs.getLong("HRURBANAINICIO"));
				resultJson.addProperty("INCLUIREFEICAOADNOT", rs.getString("INCLUIREFEICAOADNOT"));
				resultJson.addProperty("INDENIZADESCANSO", rs.getInt("INDENIZADESCANSO"));
				resultJson.addProperty("INDENIZAINTERVALO", rs.getInt("INDENIZAINTERVALO"));
				resultJson.addProperty("INICIOSEMANA", rs.getInt("INICIOSEMANA"));
				resultJson.addProperty("IRFMIN", rs.getDouble("IRFMIN"));
				resultJson.addProperty("FERPROPERAQUI", rs.getString("FERPROPERAQUI"));
				resultJson.addProperty("LANCFERADIANT", rs.getString("LANCFERADIANT"));
				resultJson.addProperty("LIMATRASODSR", rs.getInt("LIMATRASODSR"));
				resultJson.addProperty("LIMMINHEXTRA", rs.getLong("LIMMINHEXTRA"));
				resultJson.addProperty("LIMMINTOLATR", rs.getLong("LIMMINTOLATR"));
				resultJson.addProperty("LIMMAXHEXTBAT", rs.getLong("LIMMAXHEXTBAT"));
				resultJson.addProperty("LIMMAXATRBAT", rs.getLong("LIMMAXATRBAT"));
				resultJson.addProperty("MAIORVALQTD13S", rs.getInt("MAIORVALQTD13S"));
				resultJson.addProperty("MAIORVALQTD13SRESC", rs.getInt("MAIORVALQTD13SRESC"));
				resultJson.addProperty("MAIORVALQTDFER", rs.getInt("MAIORVALQTDFER"));
				resultJson.addProperty("MAIORVALQTDFERRESC", rs.getInt("MAIORVALQTDFERRESC"));
				resultJson.addProperty("MAIORVALQTDRESC", rs.getInt("MAIORVALQTDRESC"));
				resultJson.addProperty("MANTEMPERAQUIS", rs.getString("MANTEMPERAQUIS"));
				resultJson.addProperty("MESCARENCIA", rs.getInt("MESCARENCIA"));
				resultJson.addProperty("MESCARENCIAATRASO", rs.getInt("MESCARENCIAATRASO"));
				resultJson.addProperty("MESDATABASE", rs.getInt("MESDATABASE"));
				resultJson.addProperty("MESESMEDIAFER", rs.getInt("MESESMEDIAFER"));
				resultJson.addProperty("MESPROPAVISO", rs.getString("MESPROPAVISO"));
				resultJson.addProperty("METODOAPURABH", rs.getInt("METODOAPURABH"));
				resultJson.addProperty("MINDIASFER", rs.getInt("MINDIASFER"));
				resultJson.addProperty("MOVMEDIAS", rs.getString("MOVMEDIAS"));
				resultJson.addProperty("NUFAIXAPGTOBH", rs.getInt("NUFAIXAPGTOBH"));
				resultJson.addProperty("NUFAIXARECESSO", rs.getInt("NUFAIXARECESSO"));
				resultJson.addProperty("NULIMITEHR", rs.getInt("NULIMITEHR"));
				resultJson.addProperty("PAGATRASO", rs.getInt("PAGATRASO"));
				resultJson.addProperty("PAGHSEXTRA", rs.getInt("PAGHSEXTRA"));
				resultJson.addProperty("PER13S", rs.getString("PER13S"));
				resultJson.addProperty("PERCDOMFER", rs.getDouble("PERCDOMFER"));
				resultJson.addProperty("PERCHRFAIXA1", rs.getDouble("PERCHRFAIXA1"));
				resultJson.addProperty("PERCHRFAIXA2", rs.getDouble("PERCHRFAIXA2"));
				resultJson.addProperty("PERFER", rs.getString("PERFER"));
				resultJson.addProperty("PERRESC", rs.getString("PERRESC"));
				resultJson.addProperty("PRAZOMAXDIASEXP", rs.getInt("PRAZOMAXDIASEXP"));
				resultJson.addProperty("CONVSDOSALDIAHOR", rs.getString("CONVSDOSALDIAHOR"));
				resultJson.addProperty("PROVFERMEDIAS", rs.getString("PROVFERMEDIAS"));
				resultJson.addProperty("QTDULTMESPER13S", rs.getInt("QTDULTMESPER13S"));
				resultJson.addProperty("QTDULTMESPERFER", rs.getInt("QTDULTMESPERFER"));
				resultJson.addProperty("QTDULTMESPERRESC", rs.getInt("QTDULTMESPERRESC"));
				resultJson.addProperty("QUITABCOHORAS", rs.getString("QUITABCOHORAS"));
				resultJson.addProperty("QUITAFERMENORQ10", rs.getString("QUITAFERMENORQ10"));
				resultJson.addProperty("REAJUSTEPROP", rs.getString("REAJUSTEPROP"));
				resultJson.addProperty("CONSIDERAMESADM", rs.getString("CONSIDERAMESADM"));
				resultJson.addProperty("CALCCOMPPERC", rs.getString("CALCCOMPPERC"));
				resultJson.addProperty("CALCCOMPPERCMEN", rs.getString("CALCCOMPPERCMEN"));
				resultJson.addProperty("TIPOARRD", rs.getString("TIPOARRD"));
				// The rounding factors are read as BigDecimal, so the stored scale is kept and a
				// NULL stays null instead of turning into 0.
				resultJson.addProperty("FATORARRD", rs.getBigDecimal("FATORARRD"));
				resultJson.addProperty("TIPOARRDMEN", rs.getString("TIPOARRDMEN"));
				resultJson.addProperty("FATORARRDMEN", rs.getBigDecimal("FATORARRDMEN"));
				resultJson.addProperty("PERCHEIOCOMP", rs.getString("PERCHEIOCOMP"));
				resultJson.addProperty("REGRACLTCCT", rs.getInt("REGRACLTCCT"));
				resultJson.addProperty("REMUMINIMA", rs.getDouble("REMUMINIMA"));
				resultJson.addProperty("RESPFOLHA", rs.getString("RESPFOLHA"));
				resultJson.addProperty("SEMANASPORMES", rs.getDouble("SEMANASPORMES"));
				resultJson.addProperty("TIPARRED", rs.getString("TIPARRED"));
				resultJson.addProperty("TIPMES", rs.getString("TIPMES"));
				resultJson.addProperty("TIPMOVMEDIAS", rs.getString("TIPMOVMEDIAS"));
				resultJson.addProperty("TIPODIVD13S", rs.getString("TIPODIVD13S"));
				resultJson.addProperty("TIPODIVDFER", rs.getString("TIPODIVDFER"));
				resultJson.addProperty("TIPODIVDRESC", rs.getString("TIPODIVDRESC"));
				resultJson.addProperty("TIPODIVS13S", rs.getString("TIPODIVS13S"));
				resultJson.addProperty("EXCECAODUODECIMAL", rs.getString("EXCECAODUODECIMAL"));
				resultJson.addProperty("TIPODIVSFER", rs.getString("TIPODIVSFER"));
				resultJson.addProperty("TIPODIVSRESC", rs.getString("TIPODIVSRESC"));
				resultJson.addProperty("USAATRASOBH", rs.getString("USAATRASOBH"));
				resultJson.addProperty("USAAVISOANOTRAB", rs.getString("USAAVISOANOTRAB"));
				resultJson.addProperty("USACOMPENSABH", rs.getString("USACOMPENSABH"));
				resultJson.addProperty("USACOMPSEMANAL", rs.getString("USACOMPSEMANAL"));
				resultJson.addProperty("USAFAIXAHREXTRA", rs.getString("USAFAIXAHREXTRA"));
				resultJson.addProperty("USAFALTABH", rs.getString("USAFALTABH"));
				resultJson.addProperty("USAREFANTPAGTOBH", rs.getString("USAREFANTPAGTOBH"));
				resultJson.addProperty("VERTOLERANOTOTAL", rs.getString("VERTOLERANOTOTAL"));
				resultJson.addProperty("CONSIDERAMEDIAPROV", rs.getString("CONSIDERAMEDIAPROV"));
				resultJson.addProperty("USAPRIMEIROMES", rs.getString("USAPRIMEIROMES"));
				resultJson.addProperty("TIPODIVD13SREC", rs.getString("TIPODIVD13SREC"));
				resultJson.addProperty("TIPODIVS13SREC", rs.getString("TIPODIVS13SREC"));
				resultJson.addProperty("QTDULTMESPERFER2", rs.getInt("QTDULTMESPERFER2"));
				resultJson.addProperty("QTDULTMESPER13S2", rs.getInt("QTDULTMESPER13S2"));
				resultJson.addProperty("QTDULTMESPERRESC2", rs.getInt("QTDULTMESPERRESC2"));
				resultJson.addProperty("QTDULTMESPERFER3", rs.getInt("QTDULTMESPERFER3"));
				resultJson.addProperty("QTDULTMESPER13S3", rs.getInt("QTDULTMESPER13S3"));
				resultJson.addProperty("QTDULTMESPERRESC3", rs.getInt("QTDULTMESPERRESC3"));
				resultJson.addProperty("QTDULTMESRESF", rs.getInt("QTDULTMESRESF"));
				resultJson.addProperty("QTDULTMESRESF2", rs.getInt("QTDULTMESRESF2"));
				resultJson.addProperty("QTDULTMESRESF3", rs.getInt("QTDULTMESRESF3"));
				resultJson.addProperty("QTDULTMESRESD", rs.getInt("QTDULTMESRESD"));
				resultJson.addProperty("QTDULTMESRESD2", rs.getInt("QTDULTMESRESD2"));
				resultJson.addProperty("QTDULTMESRESD3", rs.getInt("QTDULTMESRESD3"));

				resultJson.addProperty("TIPODIVDFERRESC", rs.getString("TIPODIVDFERRESC"));
				resultJson.addProperty("TIPODIVSFERRESC", rs.getString("TIPODIVSFERRESC"));
				resultJson.addProperty("TIPODIVD13SRESC", rs.getString("TIPODIVD13SRESC"));
				resultJson.addProperty("TIPODIVS13SRESC", rs.getString("TIPODIVS13SRESC"));
				resultJson.addProperty("PERFERRESC", rs.getString("PERFERRESC"));
				resultJson.addProperty("PER13SRESC", rs.getString("PER13SRESC"));
				resultJson.addProperty("TRESPERFER", rs.getString("TRESPERFER"));
				resultJson.addProperty("TRESPER13S", rs.getString("TRESPER13S"));
				resultJson.addProperty("TRESPERRESC", rs.getString("TRESPERRESC"));
				// CODUSU is the user recorded on the last save; saveCadastroRegra replaces it with
				// the logged-in user on every edit or insert.
				resultJson.addProperty("CODUSU", rs.getInt("CODUSU"));
				resultJson.addProperty("CODEVEINT", rs.getInt("CODEVEINT"));
				resultJson.addProperty("INTERVALOSEMEXTRA", rs.getString("INTERVALOSEMEXTRA"));
				resultJson.addProperty("USAINTERVALOCARGAHR", rs.getString("USAINTERVALOCARGAHR"));
				resultJson.addProperty("CODEVEINTRA", rs.getInt("CODEVEINTRA"));
				resultJson.addProperty("CODTAB", rs.getBigDecimal("CODTAB"));
				resultJson.addProperty("SUSPCONTFER", rs.getString("SUSPCONTFER"));
				resultJson.addProperty("SUSPCONTDEC", rs.getString("SUSPCONTDEC"));
				// The list of holidays not computed for vacations comes from RegraCalculoUtils,
				// looked up with the requested code, and is added as a nested array under
				// FERIADOSNAOCOMPUTADOS.
				resultJson.add("FERIADOSNAOCOMPUTADOS", RegraCalculoUtils.getFeriadosNaoComputadosFerias(CODREGCALC));

				result.add(resultJson);
			}
			// Reached also when no row matched, which yields an empty "regra" array.
			resultObj = FolhaReturnObject.createSuccessReturnObject("regra", result);
		}
		catch (Exception e)
		{
			// Any failure, including one inside RegraCalculoUtils, gives the same error message.
			resultObj = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# recuperar informações da regra de cálculo selecionada.", e);
			if (context != null)
			{
				context.setRollbackOnly();
			}
		}
		finally
		{
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (rs != null)
			{
				rs.close();
				rs = null;
			}
			if (sql != null)
			{
				NativeSql.releaseResources(sql);
				sql = null;
			}
			ctx.setJsonResponse(resultObj);
		}
	}

	/*
	 * Copies the calculation rule identified by CODREGCALC into a new
	 * TFPREGCALC row, using the highest existing code plus one.
	 */
	public void duplicarRegraCalculo(ServiceContext ctx) throws Exception {

		// Copies one rule into a new TFPREGCALC row whose code is the current maximum plus one,
		// and replies with that new code. It uses three statements on a connection from
		// DBUtils.openConnection rather than the facade wrapper: one reads the source row, one
		// reads the highest code, one inserts the copy.
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;
		NativeSql sqlPegaMaxCODREGCALC = null;
		ResultSet rsMax = null;
		NativeSql insertSQL = null;
		ResultSet rsInsertSQL = null;
		JsonObject resultObj = new JsonObject();
		int i = 0;

		try {

			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			JsonObject requestBody = ctx.getJsonRequestBody();
			// The source code arrives in the request body; the source row is only read, never
			// changed.
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");

			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TFPREGCALC WHERE CODREGCALC = :CODREGCALC");
			sql.setNamedParameter("CODREGCALC", CODREGCALC);
			rs = sql.executeQuery();
			
			
				// One local per TFPREGCALC column, all starting at null so the INSERT can bind
				// them even when no source row is found. In that case every copied column is
				// inserted as null and only the new code is set.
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
				

			// Only the first matching row is read. Columns read with getDouble or getLong are
			// autoboxed into Double or Long, so a NULL in the source becomes 0 in the copy;
			// columns read with getBigDecimal, getString or getTimestamp keep NULL.
			if (rs.next()) {
				 ABATEACRESCCRED = rs.getString("ABATEACRESCCRED");
				 ABATECOMPEXTRA = rs.getString("ABATECOMPEXTRA");
				 ABATEFERDIVD = rs.getString("ABATEFERDIVD");
				 ABATEFERDIVS = rs.getString("ABATEFERDIVS");
				 ABATPERTOLER = rs.getString("ABATPERTOLER");
				 APIPORPERIODOAQUI = rs.getString("APIPORPERIODOAQUI");
				 APLICALEIAPI = rs.getString("APLICALEIAPI");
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
				 HORASSEMCCT = rs.getDouble("HORASSEMCCT");
				 HRDIARIABCOHR = rs.getBigDecimal("HRDIARIABCOHR");
				 HREXTRAATE = rs.getBigDecimal("HREXTRAATE");
				 HRFAIXA1 = rs.getBigDecimal("HRFAIXA1");
				 HRFAIXA2 = rs.getBigDecimal("HRFAIXA2");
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
				 CODUSU = rs.getBigDecimal("CODUSU");
				 CODEVEINT = rs.getBigDecimal("CODEVEINT");
				 INTERVALOSEMEXTRA = rs.getString("INTERVALOSEMEXTRA");
				 USAINTERVALOCARGAHR = rs.getString("USAINTERVALOCARGAHR");
				 CODEVEINTRA = rs.getBigDecimal("CODEVEINTRA");
				 CODTAB = rs.getBigDecimal("CODTAB");
				 SUSPCONTFER = rs.getString("SUSPCONTFER");
				 SUSPCONTDEC = rs.getString("SUSPCONTDEC");

				
			}
			
			// The new key is MAX(CODREGCALC) plus one: with codes 3, 5 and 7 present, MAX gives 7
			// and the copy gets 8. The maximum is read on the same connection just before the
			// insert.
			sqlPegaMaxCODREGCALC = new NativeSql(jdbc);
			sqlPegaMaxCODREGCALC.appendSql("SELECT MAX(CODREGCALC) AS ULTIMA_PK FROM TFPREGCALC");
			sql.setNamedParameter("CODREGCALC", CODREGCALC);

			rsMax = sqlPegaMaxCODREGCALC.executeQuery();
			BigDecimal ultimaPK = null;
			
			// MAX over an empty table returns one row holding NULL, which is handled below; if the
			// query returned no row at all, ultimaPK would stay null.
			if (rsMax.next()) {
				ultimaPK = rsMax.getBigDecimal("ULTIMA_PK");
				if (ultimaPK != null) {
					ultimaPK = ultimaPK.add(BigDecimal.ONE);
				}else {
					// A NULL maximum means no rule exists yet, so numbering starts at 1.
					ultimaPK = BigDecimal.ONE;
				}
				
			}
			
			
			
			// Every :NAME placeholder here needs exactly one setNamedParameter call below, and
			// CODREGCALC takes the new key, not the source code. Adding a column to TFPREGCALC
			// means adding a local, reading it, naming it here twice and binding it.
			String query = "INSERT INTO TFPREGCALC ( ABATEACRESCCRED, ABATECOMPEXTRA, ABATEFERDIVD, ABATEFERDIVS, ABATPERTOLER, APIPORPERIODOAQUI, APLICALEIAPI, ARREDSALLIQ,  ATRASODSRFER, ATRASODSRFERNOT, ATRASOEXCEDENTE, ATRASOEXCEDENTENOT, ATRASOEXTRA, ATRASOEXTRANOT, ATRASOSUM444, ATRASOSUM444NOT,  ATUALATRASODSR, ATUMOVMEN, AVOPCPORFALTAR, BAIXAACRESCIMO, BATIDAEXCECAO, CALCFERPERAQUI, CALCPARCFER, CALCRESIDUO, CALCRESIDUOADM, CALCRESIDUORESC, CALCRESIDUOFER,  CENTIRF, CENTVALORES, CODEVEINDENIZA, CODEVENATRASO, CODEVENBHORAS, CODEVENCRED, CODEVENDEB, CODEVENDFCNOT, CODEVENDOMIN,  CODEVENEXCNOT, CODEVENEXTNOT, CODEVENFALTAS, CODEVENFERIADO, CODEVENFERIADONOT, CODEVENNOTUR, CODEVENNOTURLAV, CODEVENNOTURPEC, CODEVESOBREAVISO, CODEVENPADRAO, CODEVENPOSPRI, CODEVENPRI, CODEVESUM444, CODEVESUM444NOT, COMPENSACAO, COMPDSRFER, COMPDSRFERNOT, COMPEXCEDENTE, COMPEXCEDENTENOT, COMPEXTRA, COMPEXTRANOT, COMPLETAUMANO, COMPSUM444, COMPSUM444NOT, CONSIDERAMESRESC, CPFRESPFOLHA, DECTERCPROJETADEZ, DESCHRNEGJUSTAC, DESCHRNEGSEMJUSTAC, DESCRICAO, DIARETIRADPD, DIARETIRADPDSF, DIVHOMOLOGNET, DOISPER13S, DOISPERFER, DOISPERRESC, DSRMOTORISTA, DTINICIOAPURABH, DTNASCRESP, ENVIADOMFERMOV, ENVIADSRMOV, ENVIAHEFALTAFOL, ENVIASABMOV, ESTENDEADN, EVECREDLIMSEM, EVEJUSTACDOMFER, EVEJUSTACFAIXA1, EVEJUSTACFAIXA2, EVESEMJUSTACDOMFER, EVESEMJUSTACFAIXA1, EVESEMJUSTACFAIXA2, EXCECAODUODECIMAL, FALTADESCDSR, FEVEREIRO30, HORASSEMCCT, HRDIARIABCOHR, HREXTRAATE, HRFAIXA1, HRFAIXA2, HRLAVOURAFIM, HRLAVOURAINICIO, HRLIMITEDIABH, HRPECUARIAFIM, HRPECUARIAINICIO, HRSEMANAL, HRURBANAFIM, HRURBANAINICIO, INCLUIREFEICAOADNOT, INDENIZADESCANSO, INDENIZAINTERVALO, INICIOSEMANA, IRFMIN, FERPROPERAQUI, LANCFERADIANT, LIMATRASODSR, LIMMINHEXTRA, LIMMINTOLATR, LIMMAXHEXTBAT, LIMMAXATRBAT, MAIORVALQTD13S, MAIORVALQTD13SRESC, MAIORVALQTDFER, MAIORVALQTDFERRESC, MAIORVALQTDRESC, MANTEMPERAQUIS, MESCARENCIA, MESCARENCIAATRASO, MESDATABASE, MESESMEDIAFER, MESPROPAVISO, METODOAPURABH, MINDIASFER, MOVMEDIAS, NUFAIXAPGTOBH, NUFAIXARECESSO, NULIMITEHR, PAGATRASO, PAGHSEXTRA, PER13S, PERCDOMFER, PERCHRFAIXA1, PERCHRFAIXA2, PERFER, PERRESC, PRAZOMAXDIASEXP, CONVSDOSALDIAHOR, PROVFERMEDIAS, QTDULTMESPER13S, QTDULTMESPERFER, QTDULTMESPERRESC, QUITABCOHORAS, QUITAFERMENORQ10, REAJUSTEPROP, CONSIDERAMESADM, CALCCOMPPERC, CALCCOMPPERCMEN, TIPOARRD, FATORARRD, TIPOARRDMEN, FATORARRDMEN, PERCHEIOCOMP, REGRACLTCCT, REMUMINIMA, RESPFOLHA, SEMANASPORMES, TIPARRED, TIPMES, TIPMOVMEDIAS, TIPODIVD13S, TIPODIVDFER, TIPODIVDRESC, TIPODIVS13S, TIPODIVSFER, TIPODIVSRESC, USAATRASOBH, USAAVISOANOTRAB, USACOMPENSABH, USACOMPSEMANAL, USAFAIXAHREXTRA, USAFALTABH, USAREFANTPAGTOBH, VERTOLERANOTOTAL, CONSIDERAMEDIAPROV, USAPRIMEIROMES, TIPODIVD13SREC, TIPODIVS13SREC, QTDULTMESPERFER2, QTDULTMESPER13S2, QTDULTMESPERRESC2, QTDULTMESPERFER3, QTDULTMESPER13S3, QTDULTMESPERRESC3, QTDULTMESRESF, QTDULTMESRESF2, QTDULTMESRESF3, QTDULTMESRESD, QTDULTMESRESD2, QTDULTMESRESD3, TIPODIVDFERRESC, TIPODIVSFERRESC, TIPODIVD13SRESC, TIPODIVS13SRESC, PERFERRESC, PER13SRESC, TRESPERFER, TRESPER13S, TRESPERRESC, CODUSU, CODEVEINT, INTERVALOSEMEXTRA, USAINTERVALOCARGAHR, CODEVEINTRA, CODTAB, CODREGCALC, SUSPCONTFER, SUSPCONTDEC) VALUES ( :ABATEACRESCCRED, :ABATECOMPEXTRA, :ABATEFERDIVD,  "
					+ ":ABATEFERDIVS, :ABATPERTOLER, :APIPORPERIODOAQUI, :APLICALEIAPI, :ARREDSALLIQ,  :ATRASODSRFER, :ATRASODSRFERNOT, :ATRASOEXCEDENTE, :ATRASOEXCEDENTENOT, :ATRASOEXTRA, :ATRASOEXTRANOT, :ATRASOSUM444, :ATRASOSUM444NOT, :ATUALATRASODSR, :ATUMOVMEN, :AVOPCPORFALTAR, :BAIXAACRESCIMO, :BATIDAEXCECAO, :CALCFERPERAQUI, :CALCPARCFER, :CALCRESIDUO, :CALCRESIDUOADM, :CALCRESIDUORESC, :CALCRESIDUOFER,  "
					+ ":CENTIRF, :CENTVALORES, :CODEVEINDENIZA, :CODEVENATRASO, :CODEVENBHORAS, :CODEVENCRED, :CODEVENDEB, :CODEVENDFCNOT, :CODEVENDOMIN,  :CODEVENEXCNOT, :CODEVENEXTNOT, :CODEVENFALTAS, :CODEVENFERIADO, :CODEVENFERIADONOT, :CODEVENNOTUR, :CODEVENNOTURLAV, :CODEVENNOTURPEC, :CODEVESOBREAVISO, :CODEVENPADRAO, :CODEVENPOSPRI, :CODEVENPRI, :CODEVESUM444, :CODEVESUM444NOT, :COMPENSACAO, :COMPDSRFER, :COMPDSRFERNOT, :COMPEXCEDENTE, :COMPEXCEDENTENOT, :COMPEXTRA, :COMPEXTRANOT, :COMPLETAUMANO, :COMPSUM444, :COMPSUM444NOT, :CONSIDERAMESRESC, :CPFRESPFOLHA, :DECTERCPROJETADEZ, :DESCHRNEGJUSTAC, :DESCHRNEGSEMJUSTAC, :DESCRICAO, :DIARETIRADPD, :DIARETIRADPDSF, :DIVHOMOLOGNET, :DOISPER13S, :DOISPERFER, :DOISPERRESC, :DSRMOTORISTA, :DTINICIOAPURABH, :DTNASCRESP, :ENVIADOMFERMOV, :ENVIADSRMOV, :ENVIAHEFALTAFOL, :ENVIASABMOV, :ESTENDEADN, :EVECREDLIMSEM, :EVEJUSTACDOMFER, :EVEJUSTACFAIXA1, :EVEJUSTACFAIXA2, :EVESEMJUSTACDOMFER, :EVESEMJUSTACFAIXA1, :EVESEMJUSTACFAIXA2, :EXCECAODUODECIMAL, :FALTADESCDSR, :FEVEREIRO30, :HORASSEMCCT, :HRDIARIABCOHR, :HREXTRAATE, :HRFAIXA1, :HRFAIXA2, :HRLAVOURAFIM, :HRLAVOURAINICIO, :HRLIMITEDIABH, :HRPECUARIAFIM, :HRPECUARIAINICIO, :HRSEMANAL, :HRURBANAFIM, :HRURBANAINICIO, :INCLUIREFEICAOADNOT, :INDENIZADESCANSO, :INDENIZAINTERVALO, :INICIOSEMANA, :IRFMIN, :FERPROPERAQUI, :LANCFERADIANT, :LIMATRASODSR, :LIMMINHEXTRA, :LIMMINTOLATR, :LIMMAXHEXTBAT, :LIMMAXATRBAT, :MAIORVALQTD13S, :MAIORVALQTD13SRESC, :MAIORVALQTDFER, :MAIORVALQTDFERRESC, :MAIORVALQTDRESC, :MANTEMPERAQUIS, :MESCARENCIA, :MESCARENCIAATRASO, :MESDATABASE, :MESESMEDIAFER, :MESPROPAVISO, :METODOAPURABH, :MINDIASFER, :MOVMEDIAS, :NUFAIXAPGTOBH, :NUFAIXARECESSO, :NULIMITEHR, :PAGATRASO, :PAGHSEXTRA, :PER13S, :PERCDOMFER, :PERCHRFAIXA1, :PERCHRFAIXA2, :PERFER, :PERRESC, :PRAZOMAXDIASEXP, :CONVSDOSALDIAHOR, :PROVFERMEDIAS, :QTDULTMESPER13S, :QTDULTMESPERFER, :QTDULTMESPERRESC, :QUITABCOHORAS, :QUITAFERMENORQ10, :REAJUSTEPROP, :CONSIDERAMESADM, :CALCCOMPPERC, :CALCCOMPPERCMEN, :TIPOARRD, :FATORARRD, :TIPOARRDMEN, :FATORARRDMEN, :PERCHEIOCOMP, :REGRACLTCCT, :REMUMINIMA, :RESPFOLHA, :SEMANASPORMES, :TIPARRED, :TIPMES, :TIPMOVMEDIAS, :TIPODIVD13S, :TIPODIVDFER, :TIPODIVDRESC, :TIPODIVS13S, :TIPODIVSFER, :TIPODIVSRESC, :USAATRASOBH, :USAAVISOANOTRAB, :USACOMPENSABH, :USACOMPSEMANAL, :USAFAIXAHREXTRA, :USAFALTABH, :USAREFANTPAGTOBH, :VERTOLERANOTOTAL, :CONSIDERAMEDIAPROV, :USAPRIMEIROMES, :TIPODIVD13SREC, :TIPODIVS13SREC, :QTDULTMESPERFER2, :QTDULTMESPER13S2, :QTDULTMESPERRESC2, :QTDULTMESPERFER3, :QTDULTMESPER13S3, :QTDULTMESPERRESC3, :QTDULTMESRESF, :QTDULTMESRESF2, :QTDULTMESRESF3, :QTDULTMESRESD, :QTDULTMESRESD2, :QTDULTMESRESD3, :TIPODIVDFERRESC, :TIPODIVSFERRESC, :TIPODIVD13SRESC, :TIPODIVS13SRESC, :PERFERRESC, :PER13SRESC, :TRESPERFER, :TRESPER13S, :TRESPERRESC, :CODUSU, :CODEVEINT, :INTERVALOSEMEXTRA, :USAINTERVALOCARGAHR, :CODEVEINTRA, :CODTAB, :CODREGCALC, :SUSPCONTFER, :SUSPCONTDEC)";

		
			

			
			// A separate statement is used for the insert so the read statements stay untouched
			// until the finally block closes them.
			insertSQL = new NativeSql(jdbc);

			insertSQL.appendSql(query);
		
			// Bindings are matched by name, so their order does not have to follow the column
			// list.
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
			// The fresh key is bound here, so the copy gets a new primary key while every other
			// setting equals the source.
			insertSQL.setNamedParameter("CODREGCALC", ultimaPK);
			insertSQL.setNamedParameter("SUSPCONTFER", SUSPCONTFER); 
			insertSQL.setNamedParameter("SUSPCONTDEC", SUSPCONTDEC); 

			
			
			// An executeUpdate result of false is treated as a failed copy and registered as
			// PES_E00999; the catch turns it into an error reply and requests rollback.
			if (!insertSQL.executeUpdate()) {
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00999", new Exception("Erro ao duplicar regra de calculo"));
			}
			
			// RegrasHelper.verificarCorrespondenciaTabelas runs after the insert on the same
			// connection; an exception from it also reaches the catch and marks the transaction
			// for rollback.
			RegrasHelper rh = new RegrasHelper();
			rh.verificarCorrespondenciaTabelas(jdbc);
			// The new code is returned as a JSON primitive under "CODREGCALC" so the client can
			// open the copy.
			resultObj = FolhaReturnObject.createSuccessReturnObject("CODREGCALC", new JsonPrimitive(ultimaPK));

		} catch (Exception e) {
			resultObj = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# duplicar informações da regra de cálculo selecionada.", e);

			if (context != null)
				context.setRollbackOnly();

			// The return inside catch does not skip finally, which still sets the error reply and
			// closes the resources.
			return;
		} finally {
			// The reply is set before any resource is closed. Resources are then released in three
			// DBUtils.closeConnections calls covering the three statements, their result sets, the
			// wrapper and the Jape session.
			ctx.setJsonResponse(resultObj);
			
			
			DBUtils.closeConnections(rsInsertSQL, insertSQL, jdbc, hnd);
			DBUtils.closeConnections(rsMax, sql);
			DBUtils.closeConnections(rs, sqlPegaMaxCODREGCALC);
		}
	}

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
		// operacao is declared outside the try so the catch can pick the error message by
		// operation. The request holds the rule object under "regra" and the operation under
		// "operacao".
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject retornoJson = new JsonObject();
		NativeSql sql = null;
		String operacao = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject paramsObj = ctx.getJsonRequestBody();

			// The "regra" element is cast to JsonObject; a non-object value or a missing key makes
			// the following reads fail and ends in the error reply.
			JsonObject regraObj = (JsonObject) JsonUtils.getJsonElement(paramsObj, "regra");
			operacao = JsonUtils.getString(paramsObj, "operacao");

			// CODREGCALC is read with get(...).getAsBigDecimal, so a missing code raises an
			// exception and an error reply; the other fields go through JsonUtils helpers.
			BigDecimal CODREGCALC = regraObj.get("CODREGCALC").getAsBigDecimal();
			// The logged-in user's ID is what gets stored as CODUSU on edit and on insert,
			// whatever the client sent.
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
			// Numeric settings are taken as BigDecimal from the request, even those that
			// getCadastroRegra sends back as int or double.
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
			// DIVHOMOLOGNET becomes "N" when the request does not carry it, matching the default
			// getCadastroRegra sends for a NULL column.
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
			// MAIORVALQTDFER is kept only when TIPODIVDFER is "M"; for any other divisor type it
			// is saved as zero. For example TIPODIVDFER "D" with MAIORVALQTDFER 5 in the request
			// stores 0. Only this field is gated this way; the other MAIORVALQTD fields are stored
			// as sent.
			BigDecimal MAIORVALQTDFER = BigDecimal.ZERO;
			if (StringUtils.safelyEquals(TIPODIVDFER, "M")) {
				MAIORVALQTDFER = JsonUtils.getBigDecimal(regraObj, "MAIORVALQTDFER");
			}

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

			String SUSPCONTFER = JsonUtils.getString(regraObj, "SUSPCONTFER");
			String SUSPCONTDEC = JsonUtils.getString(regraObj, "SUSPCONTDEC");

			// Nothing is written unless DESCRICAO is present. Without it the reply holds only a
			// "result" message, no exception is raised and no rollback is requested.
			if (DESCRICAO != null) {
				PersistentLocalEntity regraCalculoFolhaEntity = null;
				DynamicVO regraCalculo = null;

				if (!"adicao".equals(operacao)) {

				}
				// Edit: the entity and a value object for the same key are loaded, every field is
				// set on the value object, the object is written back through the entity, and
				// TFPPRE is then brought in line from it.
				if ("edicao".equals(operacao)) {
					regraCalculoFolhaEntity = dwfFacade.findEntityByPrimaryKey("RegrasCalculoFolha",
							new Object[] { CODREGCALC });

					// The DynamicVO for the same key receives the new values; an unknown code
					// makes this lookup or the setProperty calls fail, which ends in the error
					// reply.
					regraCalculo = (DynamicVO) dwfFacade.findEntityByPrimaryKeyAsVO("RegrasCalculoFolha",
							new Object[] { CODREGCALC });
					// Each value is set without a null check, so whatever JsonUtils returned for a
					// missing field is what gets stored.
					regraCalculo.setProperty("RESPFOLHA", RESPFOLHA);
					regraCalculo.setProperty("DESCRICAO", DESCRICAO);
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

					// setValueObject hands the modified value object back to the entity, which
					// persists the edit.
					regraCalculoFolhaEntity.setValueObject((EntityVO) regraCalculo);

					// TFPPRE is updated after the rule itself, using the same value object as its
					// source; nothing happens there when no TFPPRE row exists for this code.
					updateTFPPRE(jdbc, regraCalculo, CODREGCALC);

				} else if (("delecao").equals(operacao)) {
					// Deletion is refused with PES_E01000 while TFPEMP or TFPSIN has a row whose
					// CODPREF equals the code.
					if (!podeExcluir(jdbc, CODREGCALC)) {
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01000",
								new Exception("Não é possível excluir uma regra de cálculo vinculada a um sindicato/empresa."));
					}
					// The TRCT items and their event links are removed before the rule row.
					// deleteTRCT prints and swallows its own errors, so the rule delete is
					// attempted even if that cleanup failed.
					this.deleteTRCT(jdbc, CODREGCALC);
					// The DELETE result is not checked, so deleting an unknown code still returns
					// the success reply.
					sql = new NativeSql(jdbc);
					sql.appendSql("DELETE FROM TFPREGCALC WHERE CODREGCALC = :CODREGCALC");
					sql.setNamedParameter("CODREGCALC", CODREGCALC);
					sql.executeUpdate();
				} else {
					// Any operation other than edicao and delecao, "adicao" included, is handled
					// as an insert.
					sql = new NativeSql(jdbc);
					sql.appendSql("SELECT * FROM TFPREGCALC WHERE CODREGCALC=:CODREGCALC");
					sql.setNamedParameter("CODREGCALC", CODREGCALC);
					ResultSet rs = sql.executeQuery();
					// isBeforeFirst is true only when the result set has at least one row, so an
					// existing code aborts the insert with PES_E00046 after closing the query.
					if (rs.isBeforeFirst()) {
						rs.close();
						NativeSql.releaseResources(sql);

						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00046", new Exception("Código ja cadastrado"));
					}
					rs.close();
					NativeSql.releaseResources(sql);
					// The same NativeSql object is reused: its text is cleared and replaced by the
					// statement loaded from queInsereRegraCalculo.sql, whose placeholders must
					// match the names bound below.
					sql.resetSqlBuf();
					sql.appendSql(
							NativeSql.loadSQLFromResource(BibliotecaFolha.class, "sql/queInsereRegraCalculo.sql"));
					// These bindings are also the data source for createOrUpdateTFPPRE, which
					// reads them back by column name; a TFPPRE column receives a value only if a
					// parameter of the same name is bound here.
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
					sql.setNamedParameter("LIMMAXHEXTBAT", LIMMAXHEXTBAT);
					sql.setNamedParameter("LIMMAXATRBAT", LIMMAXATRBAT);
					sql.setNamedParameter("DTINICIOAPURABH", DTINICIOAPURABH);
					sql.setNamedParameter("CONSIDERAMESRESC", CONSIDERAMESRESC);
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
					// TFPPRE is written before the TFPREGCALC insert runs; an exception there is
					// rethrown unchanged, so the rule is not inserted.
					try {
						this.createOrUpdateTFPPRE(jdbc, sql, CODREGCALC);
					} catch (Exception e) {
						throw e;
					}
					// The rule row is inserted first, then the default TRCT items are created for
					// it without an existence check, since the code is new.
					sql.executeUpdate();
					this.criaItemObrigatorio(CODREGCALC, jdbc);

				}

				// On success the reply echoes the code, description and RESPFOLHA as plain
				// properties, not through FolhaReturnObject.
				retornoJson.addProperty("CODREGCALC", CODREGCALC);
				retornoJson.addProperty("DESCRICAO", DESCRICAO);
				retornoJson.addProperty("RESPFOLHA", RESPFOLHA);

			} else {
				// Reply for a request without DESCRICAO; no error flag is set.
				retornoJson.addProperty("result", "DESCRICAO nulos.");
			}

		} catch (Exception e) {
			// "adicao" reports a registration error; anything else, including edit, delete or an
			// unknown value, reports a change error.
			if ("adicao".equals(operacao)) {
				retornoJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao cadastrar regra.", e);
			} else {
				retornoJson = FolhaReturnObject.createExceptionReturnObject("#Erro# ao alterar regra.", e);
			}
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			// The reply is set before the session and wrapper are closed and the statement
			// released.
			ctx.setJsonResponse(retornoJson);
			JapeSession.close(hnd);
			jdbc.closeSession();
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

    /**
     * Inserts every default TRCT item for the rule with no existence check and then replies with
     * the rule's full TRCT list. On a rule that already has items, the defaults are inserted again
     * under new IDs. Links are created for all items through criaItemObrigatorio's second phase.
     */
    public void fixTRCT(ServiceContext ctx) throws Exception {
        
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc =  dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            // The code is read with get(...), so a missing "CODREGCALC" key raises an exception
            // and an error reply.
            BigDecimal CODREGCALC = requestBody.get("CODREGCALC").getAsBigDecimal();          
            
            
            criaItemObrigatorio(CODREGCALC, jdbc);   
            
            // The reply is the list object from getListaTrct, which carries "errors" as "[]"
            // because this overload reports no missing events.
            resultJson = getListaTrct(jdbc, CODREGCALC, jsonInfo);
            
        }catch(Exception e){
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# criar os campos obrigatórios do Governo", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        }finally{
            JapeSession.close(hnd);
            jdbc.closeSession();
            ctx.setJsonResponse(resultJson);            
        }
        
    }
    
    
    
    /**
     * Brings the rule's TRCT items in line with the defaults: an item with the same CODRESC, and
     * the same CODFILHO when the default has one, is updated, and a missing one is inserted. Event
     * codes the map expects but the event list lacks are collected and passed on, so the reply's
     * "errors" names them.
     */
    public void atualizaCamposTRCT(ServiceContext ctx) throws Exception {
        
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc =  dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            BigDecimal CODREGCALC = requestBody.get("CODREGCALC").getAsBigDecimal();
            
            // true selects the update-or-insert path of criaItemObrigatorio.
            List<Integer> eventosEmFalta = criaItemObrigatorio(CODREGCALC, true, jdbc);   
            
            resultJson = getListaTrct(jdbc, CODREGCALC, jsonInfo, eventosEmFalta);
            
        }catch(Exception e){
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# criar os campos obrigatórios do Governo", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        }finally{
            JapeSession.close(hnd);
            jdbc.closeSession();
            ctx.setJsonResponse(resultJson);            
        }
        
    }
    
    /**
     * Reads the rule code from the lowercase key "codregcalc", unlike fixTRCT and
     * atualizaCamposTRCT, and adds needGovTrct to the list reply.
     */
    public void getListaTrct(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc =  dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            JsonObject requestBody = ctx.getJsonRequestBody();   
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");           
            BigDecimal CODREGCALC = requestBody.get("codregcalc").getAsBigDecimal();
            
            result = getListaTrct(jdbc, CODREGCALC, jsonInfo);    
            
            // needGovTrct is true when TFPTRCT has no row for the rule, which lets the client see
            // that the default items still have to be created.
            result.addProperty("needGovTrct",  Boolean.valueOf(needGovTrct(jdbc, CODREGCALC)));  
            
        }catch(Exception e){
            result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de campos do TRCT", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        }finally{
            JapeSession.close(hnd);
            jdbc.closeSession();
            ctx.setJsonResponse(result);            
        }
    }
    
    /**
     * Deletes one TRCT item by ID together with its event links. A null or missing ID does nothing
     * and the reply is an empty JSON object.
     */
    public void deletaTrct(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        NativeSql sql = null;
        try{
            hnd = JapeSession.open();
            EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();
            jdbc =  dwfEntityFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            JsonObject requestBody = ctx.getJsonRequestBody();            
            BigDecimal ID = JsonUtils.getBigDecimal(requestBody, "ID");

            if(ID != null){

                sql = new NativeSql(jdbc);
                // Event links in TFPTRCTSUB are deleted before the item because they are keyed by
                // the item's ID.
                sql.appendSql("DELETE FROM TFPTRCTSUB WHERE ID = :ID");
                sql.setNamedParameter("ID", ID);
                sql.executeUpdate();            
                sql.resetSqlBuf();

                // The ID parameter bound for the first DELETE is not bound again after
                // resetSqlBuf; the second statement uses the same parameter name.
                sql.appendSql("DELETE FROM TFPTRCT WHERE ID = :ID ");
                sql.executeUpdate();
            }           

        }catch(Exception e){
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Erro ao excluir# item da *TRCT*", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        }finally{
            ctx.setJsonResponse(resultJson);
            JapeSession.close(hnd);
            jdbc.closeSession();
            if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
        }
    }

    /**
     * Lists events from TFPEVE, leaving out those whose codes the client already has in "list",
     * through a FolhaSqlProvider configured by jsonInfo. The reply carries the rows under
     * "listaEvento", plus totalSize and, when present, pksResult from the provider.
     */
    public void getListaEvento(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject returnJson = new JsonObject();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();
            JsonObject resultJson;

            JsonObject requestBody = ctx.getJsonRequestBody();
            JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
            JsonArray listEvt = requestBody.getAsJsonArray("list");
            StringBuilder sqlBld = new StringBuilder();

            sqlBld.append("SELECT CODEVENTO, DESCREVENTO, UNIDADE, TIPEVENTO FROM TFPEVE");

            // For a list [{CODEVENTO:10},{CODEVENTO:20}] the loop builds "10,20" and the query
            // ends with WHERE CODEVENTO NOT IN (10,20). With no list or an empty one no WHERE is
            // added and every event is returned.
            if(listEvt != null && listEvt.size() > 0){
                String cods = "";
                for (JsonElement evt_json : listEvt) {
                    JsonObject evt = evt_json.getAsJsonObject();
                    if(!cods.equals("")) cods += ",";
                    // only numeric codes go into the IN list
                    cods += evt.get("CODEVENTO").getAsBigDecimal().toPlainString();
                }
                sqlBld.append(" WHERE CODEVENTO NOT IN (" + cods + ")");
            }

            // The provider wraps the statement as a sub-select and builds the NativeSql itself, so
            // any extra clauses come from jsonInfo through the provider.
            FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect().setOracle(jdbc.isOracle()).build();
            sqlProvider.setSqlStatement(sqlBld.toString());

            sql = sqlProvider.getNativeSql(jdbc);
            res = sql.executeQuery();

            // CODEVENTO and TIPEVENTO are read as BigDecimal, so they are sent as JSON numbers and
            // NULL stays null.
            while (res.next()) {
                resultJson = new JsonObject();
                resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
                resultJson.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
                resultJson.addProperty("UNIDADE", res.getString("UNIDADE"));
                resultJson.addProperty("TIPEVENTO", res.getBigDecimal("TIPEVENTO"));
                result.add(resultJson);
            }
            
            returnJson.add("listaEvento", result);
            
            if(sqlProvider != null){
                // totalSize is taken from the provider's getSqlRowCount, not counted from the rows
                // above.
                returnJson.addProperty("totalSize", sqlProvider.getSqlRowCount());
                
                JsonObject pksResult = sqlProvider.getResultFromPks();
                
                if(pksResult != null){
                    returnJson.add("pksResult", pksResult);
                }
            }
            
        } catch (Exception e) {
            returnJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a lista de eventos.", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        } finally {
            JapeSession.close(hnd);
            ctx.setJsonResponse(returnJson);
            jdbc.closeSession();
            if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
            if (res != null) { res.close(); res = null;}
        }
    }

    /**
     * Sets or clears the absence and DSR flags on each event in "eventos". An event ends with at
     * most one flag: FALTA true gives EVENTOFALTA 'S' and EVENTODSR NULL even when DSR is also
     * true, DSR alone gives the reverse, and neither clears both.
     */
    public void atualizaEventoFaltaDsr(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject returnJson = new JsonObject();
        JsonArray eventos = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            JsonArray result = new JsonArray();

            JsonObject requestBody = ctx.getJsonRequestBody();
            // "eventos" is cast to JsonArray; a missing key or a non-array value fails here and
            // the whole call replies with an error.
            eventos = (JsonArray) JsonUtils.getJsonElement(requestBody, "eventos");

            sql = new NativeSql(jdbc);
            Iterator<JsonElement> iterator = eventos.iterator();
            while (iterator.hasNext()) {
                JsonObject eventosUpdate = iterator.next().getAsJsonObject();
                String evt = JsonUtils.getString(eventosUpdate, "CODEVENTO");
                // The code arrives as text; spaces are stripped before parsing, so " 12 " becomes
                // 12. A non-numeric code or one outside int range throws, turning the call into an
                // error reply and requesting rollback, so earlier updates of this call are rolled
                // back with the transaction.
                BigDecimal CODEVENTO = BigDecimal.valueOf(Integer.valueOf(evt.replace(" ", "")));
                Boolean FALTA = JsonUtils.getBoolean(eventosUpdate, "FALTA");
                Boolean DSR = JsonUtils.getBoolean(eventosUpdate, "DSR");
                // One NativeSql serves every event: each pass binds the code, rebuilds the text
                // for the chosen flag combination and runs it.
                sql.setNamedParameter("CODEVENTO", CODEVENTO);
                sql.resetSqlBuf();
                if (FALTA) {
                    sql.appendSql("UPDATE TFPEVE SET EVENTOFALTA = 'S', EVENTODSR = NULL WHERE CODEVENTO = :CODEVENTO");
                } else if (DSR) {
                    sql.appendSql("UPDATE TFPEVE SET EVENTOFALTA = NULL, EVENTODSR = 'S' WHERE CODEVENTO = :CODEVENTO ");
                } else {
                    sql.appendSql("UPDATE TFPEVE SET EVENTOFALTA = NULL, EVENTODSR = NULL WHERE CODEVENTO = :CODEVENTO ");
                }
                sql.executeUpdate();
            }
            // The success reply carries no data.
            returnJson = FolhaReturnObject.createSuccessReturnObject();

        } catch (Exception e) {
            returnJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar evento para falta ou DSR", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        } finally {
            JapeSession.close(hnd);
            ctx.setJsonResponse(returnJson);
            jdbc.closeSession();
            
            if (sql != null) {NativeSql.releaseResources(sql);sql = null;}
            
            if (res != null) {res.close(); res = null;}
        }
    }

    /**
     * Returns every event that has either flag set, under "eventos", with the raw flag values;
     * events with neither flag are left out.
     */
    public void carregaEventosFaltaEDsr(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        ResultSet res = null;
        JsonObject resultJson = new JsonObject();
        JsonObject eventos = new JsonObject();
        JsonArray result = new JsonArray();
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);

            sql = new NativeSql(jdbc);
            // The two appendSql calls form one statement; the trailing space in the first keeps
            // WHERE separated.
            sql.appendSql("SELECT CODEVENTO, EVENTOFALTA, EVENTODSR FROM TFPEVE ");
            sql.appendSql("WHERE EVENTOFALTA IS NOT NULL OR EVENTODSR IS NOT NULL");
            res = sql.executeQuery();
            
            while (res.next()) {
                resultJson = new JsonObject();
                resultJson.addProperty("CODEVENTO", res.getBigDecimal("CODEVENTO"));
                resultJson.addProperty("EVENTOFALTA", res.getString("EVENTOFALTA"));
                resultJson.addProperty("EVENTODSR", res.getString("EVENTODSR"));
                result.add(resultJson);
            }
            
            eventos = FolhaReturnObject.createSuccessReturnObject("eventos", result);

        } catch (Exception e) {
            eventos = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar evento(s) para falta ou DSR", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        } finally {
            JapeSession.close(hnd);
            ctx.setJsonResponse(eventos);
            jdbc.closeSession();

            if (sql != null) {NativeSql.releaseResources(sql);sql = null;}

            if (res != null) {res.close(); res = null;}
        }
    }

    /**
     * Adds one TRCT item to a rule and, when the item carries a LISTA, links those events to it in
     * TFPTRCTSUB under the same new ID. The rule code comes from the lowercase key "codregcalc".
     */
    public void adicionarItemTrct(ServiceContext ctx) throws Exception {

        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject resultJson = new JsonObject();
        NativeSql sql = null;
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc =  dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession(jdbc);
            
            JsonObject requestBody = ctx.getJsonRequestBody();
            // "itemtrct" is cast to JsonObject; a missing or non-object value fails before
            // anything is written.
            JsonObject itemtrct = (JsonObject) JsonUtils.getJsonElement(requestBody, "itemtrct");
            BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "codregcalc");            

            String CODRESC =  JsonUtils.getString(itemtrct, "CODRESC");
            String DESCRICAORESC =  JsonUtils.getString(itemtrct, "DESCRICAORESC");
            String OBRIGATORIO =  JsonUtils.getString(itemtrct, "OBRIGATORIO");
            String TIPO =  JsonUtils.getString(itemtrct, "TIPO");

            BigDecimal CODFILHO = null;
            // CODFILHO and PERCENTUAL count as absent when the key is missing or holds an empty
            // string, and then stay null.
            if(itemtrct.has("CODFILHO") && !JsonUtils.getString(itemtrct, "CODFILHO").equals("")){
                CODFILHO = JsonUtils.getBigDecimal(itemtrct, "CODFILHO");
            }                                                     

            BigDecimal PERCENTUAL = null;
            if(itemtrct.has("PERCENTUAL") && !JsonUtils.getString(itemtrct, "PERCENTUAL").equals("")){
                PERCENTUAL = JsonUtils.getBigDecimal(itemtrct, "PERCENTUAL");
            }

            JsonArray eventosLista = null;
            // LISTA is used only when present and not JSON null; it must be an array of objects
            // with CODEVENTO.
            if(itemtrct.has("LISTA") && itemtrct.get("LISTA") != null && !itemtrct.get("LISTA").isJsonNull()){                
                eventosLista = JsonUtils.getJsonElement(itemtrct, "LISTA").getAsJsonArray();
            }            

            sql = new NativeSql(jdbc);

            // The duplicate check matches CODRESC and rule and adds CODFILHO only when one was
            // given. Adding item 56 with no subitem is therefore refused if the rule has any row
            // with CODRESC 56, whatever its CODFILHO.
            sql.appendSql("SELECT * FROM TFPTRCT WHERE CODRESC=:CODRESC AND CODREGCALC=:CODREGCALC");
            if(CODFILHO != null){sql.appendSql(" AND CODFILHO=:CODFILHO"); sql.setNamedParameter("CODFILHO", CODFILHO);}
            
            sql.setNamedParameter("CODRESC", CODRESC);
            sql.setNamedParameter("CODREGCALC", CODREGCALC);
            ResultSet res = sql.executeQuery();
            
            if(res != null){
                // A found row aborts with PES_E00047 and a message such as "Código ja existente.
                // Item: 56, Subitem: 2". The statement is released and sql set to null first, so
                // the finally block does not release it again.
                if(res.isBeforeFirst()){
                    NativeSql.releaseResources(sql);
                    res.close();
                    sql = null; res = null;                   
                    String err = "Código ja existente. Item: " + CODRESC;
                    if(CODFILHO != null) err += ", Subitem: " + CODFILHO;                   
                    throw (Exception) SKError.registry(TSLevel.ERROR,"PES_E00047",new Exception(err));
                }
                res.close();
                res = null;
            }

            sql.resetSqlBuf();
            sql.appendSql("INSERT INTO TFPTRCT (ID, CODRESC, DESCRICAORESC, OBRIGATORIO, TIPO, CODFILHO, CODREGCALC, PERCENTUAL)");
            sql.appendSql(" VALUES ");
            sql.appendSql("(:ID, :CODRESC, :DESCRICAORESC, :OBRIGATORIO, :TIPO, :CODFILHO, :CODREGCALC, :PERCENTUAL)");

            // The new ID comes from FolhaUtils.getNextAvailableId on TFPTRCT.ID and is reused as
            // the key of every TFPTRCTSUB row inserted below.
            BigDecimal ID = FolhaUtils.getNextAvailableId(jdbc, "TFPTRCT", "ID");
            sql.setNamedParameter("ID", ID);
            sql.setNamedParameter("CODRESC", CODRESC);
            sql.setNamedParameter("DESCRICAORESC", DESCRICAORESC);
            sql.setNamedParameter("OBRIGATORIO", OBRIGATORIO);
            sql.setNamedParameter("TIPO", TIPO);
            sql.setNamedParameter("CODFILHO", CODFILHO);
            sql.setNamedParameter("CODREGCALC", CODREGCALC);
            sql.setNamedParameter("PERCENTUAL", PERCENTUAL);
            sql.executeUpdate();
            // The item statement is released here; a new statement is created for the links.
            NativeSql.releaseResources(sql);

            if(eventosLista != null){                  
                sql = new NativeSql(jdbc);
                sql.appendSql("INSERT INTO TFPTRCTSUB (ID, CODEVENTO)");
                sql.appendSql(" VALUES ");
                sql.appendSql("(:ID, :CODEVENTO)");
                // One reused insert serves all events; cleanParameters clears the previous pair
                // before ID and CODEVENTO are bound again.
                sql.setReuseStatements(true); 
                
                for(int i=0; i<eventosLista.size(); i++ ){
                    BigDecimal CODEVENTO = JsonUtils.getBigDecimal(eventosLista.get(i).getAsJsonObject(), "CODEVENTO");
                    sql.cleanParameters();
                    sql.setNamedParameter("ID", ID);
                    sql.setNamedParameter("CODEVENTO", CODEVENTO);
                    sql.executeUpdate();
                }             
            }           
                       
        }catch(Exception e){
            // The exception message is appended in parentheses, so the client sees, for example,
            // the duplicate-code text from above.
            resultJson = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# adicionar novo campo TRCT. (" + e.getMessage() + ")", e);
            if (context != null) {context.setRollbackOnly();}
            return;
        }finally{            
            // sql is set to null after the release whether or not it was already null.
            if(sql != null) {NativeSql.releaseResources(sql);}sql = null;
            ctx.setJsonResponse(resultJson);           
            JapeSession.close(hnd);
            jdbc.closeSession();            
        }
    }

	// VÍNCULAR EVENTOS A CADA CAMPO DO TRCT EDITADO MANUALMENTE
	
	private List<Integer> getEventosRelacionados(Integer codResc, Integer codFilho) {
		// Maps a TRCT item, given as CODRESC and CODFILHO, to the fixed event codes that feed it;
		// pairs not listed give an empty list. Each pair appears once, so at most one branch
		// assigns. The caller passes values read with getInt, where a NULL CODFILHO arrives as 0,
		// which is why most entries test codFilho 0: item 50 with no subitem yields [200]. The
		// returned lists come from Arrays.asList and cannot grow.
		List<Integer> eventos = new ArrayList<>();
		if (codResc == 50 && codFilho == 0) {
			eventos = Arrays.asList(200); // SALDO DE SALARIO
		}
		if (codResc == 53 && codFilho == 0) {
			eventos = Arrays.asList(13); // ADIANTAMENTO DE 13O
		}
		if (codResc == 54 && codFilho == 0) {
			eventos = Arrays.asList(11, 19); // ADIANTAMENTO DE FERIAS
		}
		if (codResc == 55 && codFilho == 0) { // AVISO PREVIO
			eventos = Arrays.asList(61, 62, 63); // SAL.A.P (mes a mes, aviso de 1 mes), SAL.A.P(INTEGRAL a, aviso menor q 1 mes), SAL.A.P INDENIZADO (aviso de 30 dias)
		}
		if (codResc == 96 && codFilho == 0) {
			eventos = Arrays.asList(218); // SAL. HORA PARCIAL PED
		}
		if (codResc == 99 && codFilho == 0) {
			eventos = Arrays.asList(520); // AJUDA COMPENSATORIA
		}
		if (codResc == 86 && codFilho == 0) {
			eventos = Arrays.asList(508); // 13o SALARIO - P. ZEROS
		}
		if (codResc == 69 && codFilho == 0) {
			eventos = Arrays.asList(201, 208); // NORMAL, SALDO PROP13
		}
		if (codResc == 70 && codFilho == 0) {
			eventos = Arrays.asList(203, 212); // NORMAL, SALDO PROP13
		}
		if (codResc == 71 && codFilho == 0) {
			eventos = Arrays.asList(225, 226); // 1A PARCELA, SALDO 2A PARCELA
		}
		if (codResc == 65 && codFilho == 0) {
			eventos = Arrays.asList(205, 210); // NORMAL, SALDO 2A PARCELA (ferias coletivas)
		}
		if (codResc == 66 && codFilho == 1) {
			eventos = Arrays.asList(204, 211); // NORMAL, SALDO 2A PARCELA
		}
		if (codResc == 67 && codFilho == 0) {
			eventos = Arrays.asList(219, 227); // 1A PARCELA, SALDO 2A PARCELA (ferias coletivas)
		}
		if (codResc == 68 && codFilho == 0) {
			eventos = Arrays.asList(206, 207, 247); // PECUNIARIO, GOZADO, ABONO PECUNIÁRIO NO/SAL
		}
		if (codResc == 60 && codFilho == 0) {
			eventos = Arrays.asList(233); // VALE DIREITO
		}
		if (codResc == 61 && codFilho == 0) {
			eventos = Arrays.asList(223); // REEMBOLSO DIREITO
		}
		if (codResc == 62 && codFilho == 0) {
			eventos = Arrays.asList(7); // INSS ADIANTAMENTO DE FERIAS / AJUDA COMPENSATORIA MENSAL
		}
		if (codResc == 63 && codFilho == 0) {
			eventos = Arrays.asList(202, 209); // NORMAL, SALDO PROP FERIAS
		}
		if (codResc == 59 && codFilho == 7) {
			eventos = Arrays.asList(96); // VENC AT. PERICULOSIDADE
		}
		if (codResc == 59 && codFilho == 8) {
			eventos = Arrays.asList(97); // VENC AT. INSALUBRIDADE
		}
		if (codResc == 59 && codFilho == 9) {
			eventos = Arrays.asList(98); // VENC AT. S/ INSALUBRIDADE NOTURNA
		}
		if (codResc == 59 && codFilho == 10) {
			eventos = Arrays.asList(99); // VENC AT. INSALUBRIDADE NOTURNA
		}
		if (codResc == 56 && codFilho == 7) {
			eventos = Arrays.asList(55); // SALARIO BASE ATIPICO (repouso remunerado)
		}
		if (codResc == 56 && codFilho == 8) {
			eventos = Arrays.asList(56); // SALARIO BASE ATIPICO (hora parcial)
		}
		if (codResc == 56 && codFilho == 9) {
			eventos = Arrays.asList(57); // S/ HORA PARC NO TRBALHO
		}
		if (codResc == 56 && codFilho == 10) {
			eventos = Arrays.asList(58);
		}
		if (codResc == 56 && codFilho == 11) {
			eventos = Arrays.asList(59);
		}
		if (codResc == 56 && codFilho == 2) {
			eventos = Arrays.asList(50); // FOLHA
		}
		if (codResc == 56 && codFilho == 3) {
			eventos = Arrays.asList(51); // 13o SALARIO [SALDO DE SALARIO]
		}
		if (codResc == 56 && codFilho == 4) {
			eventos = Arrays.asList(52); // AVISO PREVIO [SAL A P FALTA]
		}
		if (codResc == 56 && codFilho == 5) {
			eventos = Arrays.asList(53); // FERIAS [FERIAS PROPORCIONAL 2673]
		}
		if (codResc == 56 && codFilho == 6) {
			eventos = Arrays.asList(54); // ADIANTAMENTO 13o SALARIO [aviso previo indenizado]
		}
		if (codResc == 112 && codFilho == 1) {
			eventos = Arrays.asList(9010); // SAL. FAM EM
		}
		if (codResc == 112 && codFilho == 2) {
			eventos = Arrays.asList(9030); // SAL. FAM PAGO
		}
		if (codResc == 114 && codFilho == 1) {
			eventos = Arrays.asList(9040); // SAL. MAT EM
		}
		if (codResc == 114 && codFilho == 2) {
			eventos = Arrays.asList(9060); // SAL. MAT PAGO
		}
		if (codResc == 114 && codFilho == 3) {
			eventos = Arrays.asList(9170); // SAL.-MAT. 2 PARCELA
		}
		if (codResc == 106 && codFilho == 0) {
			eventos = Arrays.asList(109); // BOLSA DE ESTAGIO
		}
		if (codResc == 111 && codFilho == 0) {
			eventos = Arrays.asList(504); // 13 SALARIO - ADIANTADO
		}
		if (codResc == 101 && codFilho == 0) {
			eventos = Arrays.asList(651); // REEMBOLSOS
		}
		if (codResc == 102 && codFilho == 0) {
			eventos = Arrays.asList(305, 306); // VALOR INSS 13o (identificação folha), VALOR INSS 13o (identificação folha)
		}
		if (codResc == 103 && codFilho == 0) {
			eventos = Arrays.asList(217); // DESC. ATRASO FERIAS
		}
		if (codResc == 104 && codFilho == 0) {
			eventos = Arrays.asList(214); // DESC. FALTAS 
		}
		return eventos;
	}
	
	/**
	 * Overwrites one TRCT item by ID with the values sent and then rebuilds its event links: every
	 * TFPTRCTSUB row for that ID is deleted and the events in LISTA inserted. When LISTA is
	 * missing or null, the item ends with no linked events.
	 */
	public void salvaTrctEditado(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject itemtrct = (JsonObject) JsonUtils.getJsonElement(requestBody, "itemtrct");
			// The rule code is read from "codregcalc" and written into the item, so the UPDATE can
			// also move the item to another rule.
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "codregcalc");
			BigDecimal ID = JsonUtils.getBigDecimal(itemtrct, "ID");
			String CODRESC = JsonUtils.getString(itemtrct, "CODRESC");
			String DESCRICAORESC = JsonUtils.getString(itemtrct, "DESCRICAORESC");
			String OBRIGATORIO = JsonUtils.getString(itemtrct, "OBRIGATORIO");
			String TIPO = JsonUtils.getString(itemtrct, "TIPO");
			BigDecimal CODFILHO = JsonUtils.getBigDecimal(itemtrct, "CODFILHO");
			BigDecimal PERCENTUAL = JsonUtils.getBigDecimal(itemtrct, "PERCENTUAL");
			JsonArray eventosLista = null;

			if ((itemtrct.has("LISTA")) && (itemtrct.get("LISTA") != null) && (!itemtrct.get("LISTA").isJsonNull())) {
				eventosLista = JsonUtils.getJsonElement(itemtrct, "LISTA").getAsJsonArray();
			}

			String CAMPOOBRIGATORIO = JsonUtils.getString(itemtrct, "CAMPOOBRIGATORIO");
			
			NativeSql sql = new NativeSql(jdbc);
			sql.appendSql(
					"UPDATE TFPTRCT SET CODRESC =:CODRESC, DESCRICAORESC =:DESCRICAORESC, OBRIGATORIO =:OBRIGATORIO, TIPO=:TIPO, CODFILHO =:CODFILHO, CODREGCALC=:CODREGCALC, PERCENTUAL = :PERCENTUAL WHERE ID =:ID");
			// The UPDATE keys on ID only; every listed column is replaced, including with null
			// when a value is missing from the request.
			sql.setNamedParameter("ID", ID);
			sql.setNamedParameter("CODRESC", CODRESC);
			sql.setNamedParameter("DESCRICAORESC", DESCRICAORESC);
			sql.setNamedParameter("OBRIGATORIO", OBRIGATORIO);
			sql.setNamedParameter("TIPO", TIPO);
			sql.setNamedParameter("CODFILHO", CODFILHO);
			sql.setNamedParameter("CODREGCALC", CODREGCALC);
			sql.setNamedParameter("CAMPOOBRIGATORIO", CAMPOOBRIGATORIO);
			sql.setNamedParameter("PERCENTUAL", PERCENTUAL);
			sql.executeUpdate();
			NativeSql.releaseResources(sql);

			// SE JÁ EXISTIR, DELETO PARA GERAR A NOVA ÁRVORE
			sql = new NativeSql(jdbc);
			// Existing links are removed first so the inserts below give exactly the set sent by
			// the client.
			sql.appendSql("DELETE FROM TFPTRCTSUB WHERE ID = :ID");
			sql.setNamedParameter("ID", ID);
			sql.executeUpdate();

			// Text and parameters are cleared before the statement is reused for the inserts, so
			// the delete's binding does not carry over.
			sql.resetSqlBuf();
			sql.cleanParameters();
			if (eventosLista != null) {
				sql.appendSql("INSERT INTO TFPTRCTSUB (ID, CODEVENTO) VALUES (:ID, :CODEVENTO)");
				sql.setReuseStatements(true);
				// Both parameters are rebound on every pass; duplicate codes inside LISTA are
				// inserted as sent.
				for (int i = 0; i < eventosLista.size(); i++) {
					BigDecimal CODEVENTO = JsonUtils.getBigDecimal(eventosLista.get(i).getAsJsonObject(), "CODEVENTO");
					sql.setNamedParameter("ID", ID);
					sql.setNamedParameter("CODEVENTO", CODEVENTO);
					sql.executeUpdate();
				}
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		} catch (Exception e) {
			// An error here requests rollback, so an item update and a link delete already run in
			// this call are rolled back with the transaction.
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# salvar as alterações no campo TRCT", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			ctx.setJsonResponse(result);
			JapeSession.close(hnd);
			jdbc.closeSession();
		}
	}

	
	/**
	 * Lists the events linked to one TRCT item with their descriptions from TFPEVE. The inner join
	 * leaves out link rows whose event code has no TFPEVE row, and CODEVENTO is sent as a string.
	 */
	public void getListaEventosPorItem(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		ResultSet res = null;
		NativeSql sql = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray lista = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal ID = JsonUtils.getBigDecimal(requestBody, "ID");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT SUB.ID, SUB.CODEVENTO, EVE.DESCREVENTO FROM TFPTRCTSUB SUB INNER JOIN TFPEVE EVE ON EVE.CODEVENTO = SUB.CODEVENTO WHERE ID = :ID");
			sql.setNamedParameter("ID", ID);
			res = sql.executeQuery();

			while (res.next()) {
				JsonObject jsonObj = new JsonObject();
				jsonObj.addProperty("CODEVENTO", res.getString("CODEVENTO"));
				jsonObj.addProperty("DESCREVENTO", res.getString("DESCREVENTO"));
				lista.add(jsonObj);
			}
			res.close();

			// The list goes under "listaEventosPorItem"; an item with no links gives an empty
			// array.
			result = FolhaReturnObject.createSuccessReturnObject("listaEventosPorItem", lista);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar lista de eventos para esse campo", e);
			if (context != null)
				context.setRollbackOnly();
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			ctx.setJsonResponse(result);
		}
	}
	
	
	/**
	 * Removes every TRCT item of a rule and its event links, links first because they are found
	 * through the items' IDs. Any exception is printed and swallowed, so the caller carries on
	 * even when nothing was deleted.
	 */
	private void deleteTRCT(JdbcWrapper jdbc, BigDecimal codReg) throws Exception {
		NativeSql sql = new NativeSql(jdbc);
		
		// The subquery picks the IDs of the rule's items, so links are removed before the items
		// they belong to.
		sql.appendSql("DELETE FROM TFPTRCTSUB WHERE ID IN (SELECT ID FROM TFPTRCT WHERE CODREGCALC=:CODREGCALC)");
		sql.setNamedParameter("CODREGCALC", codReg);
		try {
			sql.executeUpdate();

			sql.resetSqlBuf();
			sql.appendSql("DELETE FROM TFPTRCT WHERE CODREGCALC=:CODREGCALC");
			sql.setNamedParameter("CODREGCALC", codReg);
			sql.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
			}
		}
	}

	/**
	 * Overload that inserts every default item without looking for existing ones.
	 */
	public List<Integer> criaItemObrigatorio(BigDecimal codRegCalc, JdbcWrapper jdbc) throws Exception {
		return criaItemObrigatorio(codRegCalc, false, jdbc);
	}

	/**
	 * Works in two phases. First every entry of getDefaultConfig is written to TFPTRCT for the
	 * rule: with verificaExistentes true an existing item is updated instead of inserted, with
	 * false every entry is inserted. Then every TFPTRCT row of the rule is linked to its mapped
	 * events in TFPTRCTSUB. The returned list holds each mapped event code missing from the known
	 * events, once per occurrence.
	 */
	public List<Integer> criaItemObrigatorio(BigDecimal codRegCalc, boolean verificaExistentes, JdbcWrapper jdbc) throws Exception {
		List<Integer> result = new ArrayList<Integer>();
		NativeSql exist = null;
		NativeSql insert = null;
		NativeSql update = null;
		ResultSet rs = null;
		ResultSet rs2 = null;
		ResultSet rsCheck = null;
		NativeSql select = null;
		NativeSql insertSub = null;
		NativeSql selectSub = null;
		try {

			exist = new NativeSql(jdbc);
			insert = new NativeSql(jdbc);
			update = new NativeSql(jdbc);
			select = new NativeSql(jdbc);
			insertSub = new NativeSql(jdbc);
			selectSub = new NativeSql(jdbc);

			// Insert and update texts are prepared once; the \r\n in them is only whitespace to
			// the database.
			String insertQuery = "INSERT INTO TFPTRCT(ID, CODRESC, CODFILHO, DESCRICAORESC, OBRIGATORIO, TIPO, CODREGCALC, CAMPOOBRIGATORIO)\r\n"
					+ "VALUES\r\n" + "(:ID, :CODRESC, :CODFILHO, :DESCRICAORESC, :OBRIGATORIO, :TIPO, :CODREGCALC, :CAMPOOBRIGATORIO)";
			String updateQuery = "UPDATE TFPTRCT SET DESCRICAORESC=:DESCRICAORESC,\r\n" + "OBRIGATORIO=:OBRIGATORIO, TIPO=:TIPO, CAMPOOBRIGATORIO=:CAMPOOBRIGATORIO\r\n"
					+ "WHERE CODREGCALC=:CODREGCALC AND CODRESC=:CODRESC";
			insert.appendSql(insertQuery);
			insert.setReuseStatements(true);
			update.appendSql(updateQuery);
			update.setReuseStatements(true);
			// A fresh default table is built for each call and read entry by entry.
			JsonArray trct = getDefaultConfig();
			Iterator<JsonElement> trctIterator = trct.iterator();
			while (trctIterator.hasNext()) {
				JsonObject obj = (JsonObject) trctIterator.next();
				String codResc = null;
				BigDecimal codFilho = null;
				String descricao = null;
				String tipo = null;
				String obrigatorio = null;
				String campoObrigatorio = null;

				codResc = JsonUtils.getString(obj, "codResc");
				codFilho = JsonUtils.getBigDecimal(obj, "codFilho");
				descricao = JsonUtils.getString(obj, "descricao");
				tipo = JsonUtils.getString(obj, "tipo");
				obrigatorio = JsonUtils.getString(obj, "obrigatorio");
				campoObrigatorio = JsonUtils.getString(obj, "campoObrigatorio");
				// Entries without codResc are skipped.
				if (codResc == null) {
					continue;
				}

				// Missing or empty tipo, obrigatorio and campoObrigatorio default to "P", "S" and
				// "S".
				if (tipo == null || (tipo != null && "".equals(tipo))) {
					tipo = "P";
				}
				if (obrigatorio == null || (obrigatorio != null && "".equals(obrigatorio))) {
					obrigatorio = "S";
				}
				if (campoObrigatorio == null || (campoObrigatorio != null && "".equals(campoObrigatorio))) {
					campoObrigatorio = "S";
				}

				// The insert is fully bound before it is known whether it will run, so
				// getNextAvailableId is called for every entry, including those that end as
				// updates.
				insert.cleanParameters();
				insert.setNamedParameter("ID", FolhaUtils.getNextAvailableId(jdbc, "TFPTRCT", "ID"));
				insert.setNamedParameter("CODREGCALC", codRegCalc);
				insert.setNamedParameter("CODRESC", codResc);
				insert.setNamedParameter("DESCRICAORESC", descricao);
				insert.setNamedParameter("CODFILHO", codFilho);
				insert.setNamedParameter("TIPO", tipo);
				insert.setNamedParameter("OBRIGATORIO", obrigatorio);
				insert.setNamedParameter("CAMPOOBRIGATORIO", campoObrigatorio);

				if (verificaExistentes) {
					exist.resetSqlBuf();
					exist.cleanParameters();
					// The existence query is rebuilt for each entry because the CODFILHO clause is
					// added only when the entry has a subitem; entries with null codFilho match on
					// CODRESC alone.
					exist.appendSql("SELECT * FROM TFPTRCT WHERE CODREGCALC=:CODREGCALC AND CODRESC=:CODRESC");
					exist.setNamedParameter("CODREGCALC", codRegCalc);
					exist.setNamedParameter("CODRESC", codResc);
					if (codFilho != null) {
						exist.appendSql(" AND CODFILHO=:CODFILHO");
						exist.setNamedParameter("CODFILHO", codFilho);
					}
					rs = exist.executeQuery();
					if (rs.next()) {
						// The update text is rebuilt per entry so the optional CODFILHO condition
						// can be appended. Without it every row of the rule with that CODRESC is
						// updated; for CODRESC 64 the three defaults carry subitems 1, 2 and 3, so
						// each updates only its own row.
						update.resetSqlBuf();
						update.appendSql(updateQuery);
						update.cleanParameters();
						update.setNamedParameter("CODREGCALC", codRegCalc);
						update.setNamedParameter("CODRESC", codResc);
						update.setNamedParameter("DESCRICAORESC", descricao);
						if (codFilho != null) {
							update.appendSql(" AND CODFILHO=:CODFILHO");
							update.setNamedParameter("CODFILHO", codFilho);
						}
						update.setNamedParameter("TIPO", tipo);
						update.setNamedParameter("OBRIGATORIO", obrigatorio);
						update.setNamedParameter("CAMPOOBRIGATORIO", campoObrigatorio);
						update.executeUpdate();
					} else {
						insert.executeUpdate();
					}
					// The existence result set is closed per entry before the next query reuses
					// the statement.
					rs.close();
				} else {
					// Without the existence check every default entry is inserted, even on a rule
					// that already has it.
					insert.executeUpdate();
				}
			}
			
			/*
			 * ITERANDO SOBRE TRCT -> POPULAR TFPTRCTSUB
			 */
			
			select.appendSql("SELECT ID, CODRESC, CODFILHO FROM TFPTRCT WHERE CODREGCALC = :CODREGCALC");
			// The second phase reads back every item of the rule, including items added by hand,
			// so their links are created too.
			select.setNamedParameter("CODREGCALC", codRegCalc);
			rs2 = select.executeQuery();
			
			
			// Used to test whether a given (ID, CODEVENTO) link already exists.
			selectSub.appendSql("SELECT ID, CODEVENTO FROM TFPTRCTSUB WHERE ID = :ID AND CODEVENTO = :CODEVENTO");
			
			insertSub.appendSql("INSERT INTO TFPTRCTSUB(ID,CODEVENTO) VALUES(:ID,:CODEVENTO)");
			
			// The known event codes are read once; an event the map expects but the list lacks is
			// reported in the result instead of being linked.
			List<Integer> eventosBase = RegrasCalculoHelper.getAllEventos(jdbc);
			
			while (rs2.next()) {
				Integer subId = rs2.getInt("ID");
				Integer subCodResc = rs2.getInt("CODRESC");
				// getInt returns 0 for a NULL CODFILHO, which is how items with no subitem meet
				// the codFilho 0 entries of the map.
				Integer subCodFilho = rs2.getInt("CODFILHO");
				List<Integer> eventosList = getEventosRelacionados(subCodResc, subCodFilho);
			
				if(!eventosList.isEmpty()) { 
					for (Integer ev : eventosList) {
						
						if(!eventosBase.contains(ev)) {
							result.add(ev);
						}else {
							selectSub.cleanParameters();
							selectSub.setNamedParameter("ID", subId); 
							selectSub.setNamedParameter("CODEVENTO", ev); 
							rsCheck = selectSub.executeQuery();
							
							// A link is inserted only when the pair is not there yet, so running
							// this again adds no duplicate links.
							if (!rsCheck.next()) {
								insertSub.cleanParameters();
								insertSub.setNamedParameter("ID", subId); 
								insertSub.setNamedParameter("CODEVENTO", ev); 
								insertSub.executeUpdate();
							}
						}
					}
				} 
			}

		} catch (Exception e) {
			// Errors go to the caller, which owns the reply and the rollback; the finally block
			// closes every result set and statement either way.
			throw e;
		} finally {
			DBUtils.closeConnections(rs, rs2, rsCheck);
			DBUtils.closeConnections(exist, select, selectSub, insert, insertSub, update);
		}
		return result;
	}

	// Builds the default list of calculation rules as JSON objects, each with its
	// code, description, child code, type and required flags.
	private JsonArray getDefaultConfig() {
		// Builds the default TRCT items. Each object holds codResc, a description stored as given,
		// including upper-case tokens such as DIASTRA and &MESES, codFilho as a number or JSON
		// null, tipo "P" for codResc 50 to 99 and "D" from 100, and the two required flags. An
		// item split into subitems repeats codResc with codFilho 1, 2 and so on, as 64, 66, 112,
		// 114 and 115 do.
		JsonArray result = new JsonArray();

		JsonObject o = new JsonObject();
		o.addProperty("codResc", "50");
		o.addProperty("descricao", "Saldo de DIASTRA/dias Salário (líquido de FALTASDIA/faltas e DSR)");
		// o.add with null stores JsonNull, marking an item with no subitem; criaItemObrigatorio
		// then matches it on codResc alone.
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "51");
		o.addProperty("descricao", "Comissões");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "52");
		o.addProperty("descricao", "Gratificação");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "53");
		o.addProperty("descricao", "Adic. de Insalubridade PERCINSALUBRIDADE%");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "54");
		o.addProperty("descricao", "Adic. de Periculosidade PERCPERICULOSIDADE%");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "55");
		o.addProperty("descricao", "Adic. Noturno HORANOTURO horas PERCNOTURNO%");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		// Item 56 is seeded with subitem 1 only.
		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "56");
		o.addProperty("descricao", "Horas Extras");
		o.addProperty("codFilho", 1);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "57");
		o.addProperty("descricao", "Gorjetas");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "58");
		o.addProperty("descricao", "Descanso Semanal Remunerado (DSR)");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "59");
		o.addProperty("descricao", "Reflexo do DSR sobre Salário Variável");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "60");
		o.addProperty("descricao", "Multa Art. 477, § 8o/CLT");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "61");
		o.addProperty("descricao", "Multa Art. 479/CLT");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "62");
		o.addProperty("descricao", "Salário-Família");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "63");
		o.addProperty("descricao", "13º Salário Proporcional &MESES/12 avos");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		// Item 64 is split into three subitems; only subitem 1 is required, 2 and 3 are optional.
		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "64");
		o.addProperty("descricao", "13º Salário-Exerc. ANO13 - MESDIR/12 avos");
		o.addProperty("codFilho", 1);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "64");
		o.addProperty("descricao", "Resíduo Médias 13º Salário");
		o.addProperty("codFilho", 2);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "64");
		o.addProperty("descricao", "Diferença de 13º Salário");
		o.addProperty("codFilho", 3);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "65");
		o.addProperty("descricao", "Férias Proporc &MESES/12 avos");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		// Item 66 has four subitems; 1 and 4 are required, 2 and 3 optional.
		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "66");
		o.addProperty("descricao", "Férias Venc. Per. Aquis. PERIODO1 a PERIODO2");
		o.addProperty("codFilho", 1);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "66");
		o.addProperty("descricao", "Resíduo de Médias de Férias");
		o.addProperty("codFilho", 2);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "66");
		o.addProperty("descricao", "Diferença de Férias");
		o.addProperty("codFilho", 3);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "66");
		o.addProperty("descricao", "Férias Venc. Per. Aquis. PERIODO3 a PERIODO4");
		o.addProperty("codFilho", 4);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "67");
		o.addProperty("descricao",
				"Férias Vencidas (Reflexo/Dobra) Per. Aquisitivo ANOINI a ANOFIM.");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "68");
		o.addProperty("descricao", "Terço Constituc. de Férias");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "69");
		o.addProperty("descricao", "Aviso Prévio Indenizado");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "70");
		o.addProperty("descricao", "13º Salário(AvisoPrévio Indenizado)");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "71");
		o.addProperty("descricao", "Férias (AvisoPrévio Indenizado)");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "72");
		o.addProperty("descricao", "Percentagem");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "73");
		o.addProperty("descricao", "Prêmios");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "74");
		o.addProperty("descricao", "Viagens");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "75");
		o.addProperty("descricao", "Sobreaviso");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "76");
		o.addProperty("descricao", "Prontidão");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "77");
		o.addProperty("descricao", "Adicional por Tempo de Serviço");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "78");
		o.addProperty("descricao", "Adicional por Transferência de Localidade de Trabalho");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "79");
		o.addProperty("descricao", "Salário Família Excedente ao Valor Legal");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "80");
		o.addProperty("descricao", "Abono/Gratificação de Férias Excedente 20 Dias Salário");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "81");
		o.addProperty("descricao", "Valor Global Diárias para Viagem Excedente 50% Salário");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "82");
		o.addProperty("descricao", "Ajusda de Custo Art. 470/CLT");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "83");
		o.addProperty("descricao", "Etapas Marítimos");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "84");
		o.addProperty("descricao", "Licença Prêmio Indenizada");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "85");
		o.addProperty("descricao", "Quebra de Caixa");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "86");
		o.addProperty("descricao", "Participação nos Lucros ou Resultados");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "87");
		o.addProperty("descricao", "Indenização a Título de incentivo à Demissão");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", 88);
		o.addProperty("descricao", "Bolsa Aprendizagem");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "89");
		o.addProperty("descricao", "Abonos Desvinculados do Salário");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "90");
		o.addProperty("descricao", "Ganhos Eventuais Desvinculados do Salário");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "91");
		o.addProperty("descricao", "Reembolso Creche");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "92");
		o.addProperty("descricao", "Reembolso Babá");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "93");
		o.addProperty("descricao", "Gratificação Semestral");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "94");
		o.addProperty("descricao", "Salário do Mês Anterior à Rescisão");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "96");
		o.addProperty("descricao", "Indenização Art. 9o, Lei n. 7.238/84");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "97");
		o.addProperty("descricao", "Indenização Férias Escolares");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "98");
		o.addProperty("descricao", "Multa do Art. 476A, § 5o, da CLT");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "99");
		o.addProperty("descricao", "Ajuste do saldo devedor");
		o.add("codFilho", null);
		o.addProperty("tipo", "P");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		// From codResc 100 every entry is of type "D".
		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "100");
		o.addProperty("descricao", "Pensão Alimentícia");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "101");
		o.addProperty("descricao", "Adiantamento Salarial");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "102");
		o.addProperty("descricao", "Adiantamento de 13o Salário");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "103");
		o.addProperty("descricao", "Aviso Prévio Indenizado");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "104");
		o.addProperty("descricao", "Indenização Art. 480 CLT");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "105");
		o.addProperty("descricao", "Empréstimo em Consignação");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "106");
		o.addProperty("descricao", "Vale Transporte");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "107");
		o.addProperty("descricao", "Reembolso do Vale Transporte");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "108");
		o.addProperty("descricao", "Vale Alimentação");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "109");
		o.addProperty("descricao", "Reembolso do Vale Alimentação");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "110");
		o.addProperty("descricao", "Contribuição para o FAPI");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "111");
		o.addProperty("descricao", "Contribuição Sindical Laboral");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		// Items 112 and 114 each have required subitems 1 and 2; 114 adds an optional subitem 3.
		o.addProperty("codResc", "112");
		o.addProperty("descricao", "Previdência Social");
		o.addProperty("codFilho", 1);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "112");
		o.addProperty("descricao", "Previdência Social 13o Salário");
		o.addProperty("codFilho", 2);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "113");
		o.addProperty("descricao", "Contribuição Previdência Complementar");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "114");
		o.addProperty("descricao", "IRRF");
		o.addProperty("codFilho", 1);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "114");
		o.addProperty("descricao", "IRRF sobre 13o Salário");
		o.addProperty("codFilho", 2);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "S");
		o.addProperty("campoObrigatorio", "S");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "114");
		o.addProperty("descricao", "IRRF sobre PLR");
		o.addProperty("codFilho", 3);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "115");
		o.addProperty("descricao", "Outros Descontos");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		// Item 115 appears twice, once with no subitem and once with subitem 41.
		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "115");
		o.addProperty("descricao", "Faltas/DSR maior que Saldo Salário");
		o.addProperty("codFilho", 41);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "116");
		o.addProperty("descricao", "Desconto de Valor Líquido de TRCT Quitado (Decisão Judicial)");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		// The list ends at 118; codes 95 and 117 have no entry.
		o = null;
		o = new JsonObject();
		o.addProperty("codResc", "118");
		o.addProperty("descricao", "Comp. Dias Salário Férias \u0096 Mês Anterior Rescisão");
		o.add("codFilho", null);
		o.addProperty("tipo", "D");
		o.addProperty("obrigatorio", "N");
		o.addProperty("campoObrigatorio", "N");

		result.add(o);

		o = null;

		return result;
	}

	/**
	 * Obtem a lista TRCT associada a regra de calculo
	 * 	  
	 */
	public JsonObject getListaTrct(JdbcWrapper jdbc, BigDecimal codRegCalc, JsonObject jsonInfo) throws Exception {
		// Overload for callers with no missing events to report; the reply's "errors" is then
		// "[]".
		return getListaTrct( jdbc,  codRegCalc,  jsonInfo, new ArrayList<Integer>());
	}
	
	/**
	 * Lists a rule's TRCT items through a FolhaSqlProvider built from jsonInfo and wraps them,
	 * with the missing events serialised by Gson, in a success object under "response". The list
	 * goes under "listatrct".
	 */
	public JsonObject getListaTrct(JdbcWrapper jdbc, BigDecimal CODREGCALC, JsonObject jsonInfo, List<Integer> eventos) throws Exception {	
		
		JsonArray result = new JsonArray();
				
		FolhaSqlProvider sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
						    .setJsonInfo(jsonInfo)									
						    .useAsSubSelect()
					        .setOracle(jdbc.isOracle())		
							.build();				
		StringBuffer sb = new StringBuffer();		
		sb.append( "SELECT\r\n" );
		sb.append( "ID,\r\n" );
		sb.append( "CODRESC,\r\n" );
		sb.append( "DESCRICAORESC,\r\n" );
		sb.append( "CODFILHO,\r\n" );
		sb.append( "OBRIGATORIO,\r\n" );
		sb.append( "TIPO,\r\n" );
		sb.append( "CODREGCALC,\r\n" );
		sb.append( "CAMPOOBRIGATORIO,\r\n" );
				
		// COD joins item and subitem for display: CODRESC 56 with CODFILHO 1 gives "56.1", and a
		// NULL CODFILHO gives "56". A CODFILHO of zero or less matches neither branch, so COD is
		// NULL for it.
		String cod = "(CASE when CODFILHO > 0 THEN CAST(CODRESC AS VARCHAR(4)) + '.' + CAST(CODFILHO AS VARCHAR(5)) when CODFILHO is null THEN CAST(CODRESC AS VARCHAR(4)) END) as COD,\r\n";
		
		//oracle
		if(jdbc.isOracle()) {
			// Oracle joins strings with || instead of +, so every + in the expression is replaced;
			// the pattern escapes + because replaceAll takes a regular expression.
			cod = cod.replaceAll("\\+","||");
		}		
		sb.append( cod );
		sb.append("PERCENTUAL\r\n" );
		sb.append( "FROM TFPTRCT\r\n" );
		sb.append( "WHERE CODREGCALC=:CODREGCALC");

		
		//Faz a traducao de SQL generico para o formato nativo do fabricante de banco de dados.
		MacroTranslator.translate(jdbc.getDialect(), sb);		
		
		//Ajustando dados do SQLProvider
		sqlProvider.setSqlStatement( sb.toString() );
		// The rule code is bound on the provider, which carries it into the NativeSql it builds.
		sqlProvider.setNamedParameter( "CODREGCALC", CODREGCALC );
	
		ResultSet res = sqlProvider.getNativeSql(jdbc).executeQuery();
		while (res.next()) {	
			JsonObject resultJson = new JsonObject();
			
			// ID, CODFILHO and PERCENTUAL are read as BigDecimal, so NULL stays JSON null;
			// CODREGCALC is sent as text.
			resultJson.addProperty("ID", res.getBigDecimal("ID"));
			resultJson.addProperty("CODRESC", res.getString("CODRESC"));
			resultJson.addProperty("DESCRICAORESC", res.getString("DESCRICAORESC"));
			resultJson.addProperty("CODFILHO", res.getBigDecimal("CODFILHO"));
			resultJson.addProperty("OBRIGATORIO", res.getString("OBRIGATORIO"));
			resultJson.addProperty("TIPO", res.getString("TIPO"));
			resultJson.addProperty("COD", res.getString("COD"));
			resultJson.addProperty("CODREGCALC", res.getString("CODREGCALC"));
			resultJson.addProperty("CAMPOOBRIGATORIO", res.getString("CAMPOOBRIGATORIO"));
			resultJson.addProperty("PERCENTUAL", res.getBigDecimal("PERCENTUAL"));

			result.add(resultJson);
		}		
		JsonObject json = new JsonObject();
		// "errors" holds the list serialised into one string, for example "[300,512]", not a
		// nested array, so the client has to parse it.
		json.addProperty("errors", new Gson().toJson(eventos));
		json.add("listatrct", result);
		// The provider is passed to createSuccessReturnObject together with the payload.
		return FolhaReturnObject.createSuccessReturnObject("response", json, sqlProvider);
	
	}
	
	/**
	 * @param jdbc JdbcWrapper
	 * @param CODREGCALC Nro Unico da Regra de Calculo
	 * @return true quando a Regra de Calculo indicada nao possui registros em TFPTRCT
	 * @throws Exception
	 */
	public boolean needGovTrct(JdbcWrapper jdbc, BigDecimal CODREGCALC) throws Exception{
		// Only the first row is fetched, which is enough to decide whether the rule has any TRCT
		// item.
		NativeSql sql = null;		
		ResultSet res = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ID FROM TFPTRCT  WHERE CODREGCALC=:CODREGCALC");
			sql.setNamedParameter("CODREGCALC", CODREGCALC);	
			res = sql.executeQuery();
			
			return !res.next();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql!= null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (res != null) {
				try {
					res.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				res = null;
			}
		}
	}
	/**
	 * Copies the TRCT layout of the rule given in "CODREGCALC" to every other rule. All items and
	 * links of the other rules are deleted first, then the source items are copied to each of
	 * them. Each helper opens its own Jape session and connection. The success reply is an empty
	 * JSON object.
	 */
	public void copiarEventos(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal codRegraCalculo = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");	
			
			// The delete must come first: the copy inserts new items without checking for existing
			// ones.
			deleteDadosTRCTRegrasDestino(codRegraCalculo);
			persistirDadosTRCT(codRegraCalculo);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Falha ao copiar eventos. ", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			ctx.setJsonResponse(result);
		}
	}
	
	/**
	 * Obter codigo das regras de calculo
	 * 
	 * @param codRegCalc Nro Unico da Regra de Calculo a desconsiderar
	 * @throws Exception
	 */
	private ArrayList<String> getCodigoRegrasCalculo(BigDecimal codRegCalc) throws Exception {
		// Opens its own Jape session and connection, collects the codes of every rule except the
		// given one as strings, and closes both in finally.
		NativeSql sql = null;
		ResultSet rs = null;
		ArrayList<String> codRegras = new ArrayList<String>();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);
			//Busca as demais regras
			sql.appendSql("SELECT CODREGCALC "
					+ "FROM TFPREGCALC "
					+ "WHERE CODREGCALC <> :CODREGCALC");
			// The given code is the one to leave out of the list.
			sql.setNamedParameter("CODREGCALC", codRegCalc);		
			rs = sql.executeQuery();
			
			while(rs.next()) {
				codRegras.add(rs.getString("CODREGCALC"));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql!= null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				rs = null;
			}
			JapeSession.close(hnd);		
			jdbc.closeSession();
		}
		return codRegras;
	}
	
	/**
	 * Deletes the links and then the items of every rule except the given one, whose items stay as
	 * the copy source. Links go first because they are selected through the items' IDs. Errors are
	 * rethrown after the finally block releases the statements and closes the session.
	 */
	private void deleteDadosTRCTRegrasDestino(BigDecimal codRegCalc) throws Exception {
		NativeSql sqlTRCTSUB = null;
		NativeSql sqlTRCT = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			//Delete Itens TFPTRCTSUB
			sqlTRCTSUB = new NativeSql(jdbc);
			sqlTRCTSUB.appendSql("DELETE FROM TFPTRCTSUB"
					+ " WHERE ID"
					+ " IN ("
					+ " SELECT ID"
					+ " FROM TFPTRCT"
					+ " WHERE CODREGCALC <> :CODREGCALC)");
			sqlTRCTSUB.setNamedParameter("CODREGCALC", codRegCalc);		
			sqlTRCTSUB.executeUpdate();
			//Delete Itens TFPTRCT
			sqlTRCT = new NativeSql(jdbc);
			sqlTRCT.appendSql("DELETE FROM TFPTRCT"
					+ " WHERE CODREGCALC <> :CODREGCALC");
			sqlTRCT.setNamedParameter("CODREGCALC", codRegCalc);		
			sqlTRCT.executeUpdate();
		} catch (Exception e) {
			throw e;
		} finally {
			if (sqlTRCTSUB!= null) {
				NativeSql.releaseResources(sqlTRCTSUB);
				sqlTRCTSUB = null;
			}
			if (sqlTRCT!= null) {
				NativeSql.releaseResources(sqlTRCT);
				sqlTRCT = null;
			}			
			JapeSession.close(hnd);		
			jdbc.closeSession();
		}
	}
	
	/**
	 * Refuses with PES_E01001 when the source rule has no items and with PES_E01002 when no other
	 * rule exists. Then, for every other rule, the source items are read again and each is
	 * inserted with a new ID and the target code, followed by its event links. With 3 source items
	 * and 4 other rules, 12 items are created.
	 */
	private void persistirDadosTRCT(BigDecimal codRegraOrigem) throws Exception {
		NativeSql sql = null;
		NativeSql insert = null;
		NativeSql sqlRegras = null;
		ResultSet rs = null;
		ResultSet rsRegras = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			//Validar quantidade de eventos na Regra de Origem
			sql = new NativeSql(jdbc);
			// COUNT returns one row; a zero or NULL count means there is nothing to copy.
			sql.appendSql("SELECT COUNT(1) AS QTD FROM TFPTRCT WHERE CODREGCALC=:CODREGCALC");
			sql.setReuseStatements(true);
			sql.setNamedParameter("CODREGCALC", codRegraOrigem);
			rs = sql.executeQuery();
			if(rs.next()) {
				BigDecimal qtd = rs.getBigDecimal("QTD");
				if (qtd == null || qtd.compareTo(BigDecimal.ZERO) == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01001",
							new Exception("Não existe relação de eventos a serem copiados!"));
				}
			}
			rs.close();						
			//Validar quantidade de regras de calculo
			sqlRegras = new NativeSql(jdbc);
			// Checks that at least one other rule exists to receive the copy.
			sqlRegras.appendSql("SELECT COUNT(1) AS QTD FROM TFPREGCALC WHERE CODREGCALC<>:CODREGCALC");
			sqlRegras.setReuseStatements(true);
			sqlRegras.setNamedParameter("CODREGCALC", codRegraOrigem);
			rsRegras = sqlRegras.executeQuery();
			if(rsRegras.next()) {
				BigDecimal qtd = rsRegras.getBigDecimal("QTD");
				if (qtd == null || qtd.compareTo(BigDecimal.ZERO) == 0) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01002",
							new Exception("Não existem regras de cálculo para receber a cópia da configuração de TRCT da regra selecionada!"));
				}
			}	
			rsRegras.close();
			
			sqlRegras.resetSqlBuf();
			// The count statement is reused to list the target codes.
			sqlRegras.appendSql("SELECT CODREGCALC FROM TFPREGCALC WHERE CODREGCALC<>:CODREGCALC");			
			rsRegras =  sqlRegras.executeQuery();	
			
			insert = new NativeSql(jdbc);
			insert.setReuseStatements(true);				
			// The copied columns are CODRESC, DESCRICAORESC, OBRIGATORIO, TIPO, CODFILHO and
			// CAMPOOBRIGATORIO; PERCENTUAL is not among them.
			insert.appendSql("INSERT INTO TFPTRCT(ID, CODRESC, DESCRICAORESC, OBRIGATORIO, TIPO, CODFILHO, CODREGCALC, CAMPOOBRIGATORIO)");
			insert.appendSql(" VALUES(:ID, :CODRESC, :DESCRICAORESC, :OBRIGATORIO, :TIPO, :CODFILHO, :CODREGCALC, :CAMPOOBRIGATORIO)");
			
			while (rsRegras.next()) {
				//Busca a configuração da regra de Origem
				sql.resetSqlBuf();
				// The source items are queried again for each target rule because a result set is
				// walked only once; the statement is reused with its text reset.
				sql.appendSql("SELECT * FROM TFPTRCT WHERE CODREGCALC=:CODREGCALC");
				sql.setNamedParameter("CODREGCALC", codRegraOrigem);
				rs = sql.executeQuery();
				while (rs.next()) {					
					// A new ID is drawn for each inserted item and handed, with the source ID, to
					// persistirDadosTRCTSUB, so the copy's links point at the new item.
					BigDecimal id =  FolhaUtils.getNextAvailableId(jdbc, "TFPTRCT", "ID");
					insert.setNamedParameter("ID", id);
					insert.setNamedParameter("CODRESC", rs.getString("CODRESC"));
					insert.setNamedParameter("DESCRICAORESC", rs.getString("DESCRICAORESC"));
					insert.setNamedParameter("OBRIGATORIO", rs.getString("OBRIGATORIO"));
					insert.setNamedParameter("TIPO", rs.getString("TIPO"));
					insert.setNamedParameter("CODFILHO", rs.getBigDecimal("CODFILHO"));
					insert.setNamedParameter("CODREGCALC", rsRegras.getBigDecimal("CODREGCALC"));
					insert.setNamedParameter("CAMPOOBRIGATORIO", rs.getString("CAMPOOBRIGATORIO"));
					insert.executeUpdate();
					persistirDadosTRCTSUB(jdbc, rs.getBigDecimal("ID"), id);
				}		
				
			}					
					
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (rsRegras != null) {
				rsRegras.close();
				rsRegras = null;
			}
			if (sql!= null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (sqlRegras!= null) {
				NativeSql.releaseResources(sqlRegras);
				sqlRegras = null;
			}			
			if (insert!= null) {
				NativeSql.releaseResources(insert);
				insert = null;
			}
			JapeSession.close(hnd);		
			jdbc.closeSession();
		}
	}

	/**
	 * Copies every event link of the source item to the target item. The target ID is bound once
	 * because it is the same for every row; only CODEVENTO changes per insert.
	 */
	private void persistirDadosTRCTSUB(JdbcWrapper jdbc, BigDecimal idOrigem, BigDecimal idDestino) throws Exception {
		NativeSql sql = null;
		NativeSql insert = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			// Named parameters can be bound before the text is appended; the value is used when
			// the query runs.
			sql.setNamedParameter("ID", idOrigem);
			sql.appendSql("SELECT * FROM TFPTRCTSUB WHERE ID=:ID");
			rs = sql.executeQuery();
			
			insert = new NativeSql(jdbc);
			insert.appendSql("INSERT INTO TFPTRCTSUB(ID, CODEVENTO) VALUES(:ID, :CODEVENTO)");
			insert.setNamedParameter("ID", idDestino);
			insert.setReuseStatements(true);
			
			while (rs.next()) {
				insert.setNamedParameter("CODEVENTO", rs.getBigDecimal("CODEVENTO"));
				insert.executeUpdate();
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			
			if (rs != null) {
				rs.close();
				rs = null;
			}
			
			if (insert != null) {
				NativeSql.releaseResources(insert);
				insert = null;
			}
		}
	}
	
	/*
	 * Obtem a lista de eventos associados a determinado TRCT
	 */
	private ArrayList<BigDecimal> getEventosTRCTSUBById(BigDecimal id, JdbcWrapper jdbc) throws Exception {
		// Returns the event codes linked to one item in the order the database returns them; an ID
		// with no links gives an empty list.
		NativeSql sql = null;
		ResultSet rs = null;
		ArrayList<BigDecimal> eventos = new ArrayList<>();
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CODEVENTO FROM TFPTRCTSUB WHERE ID = :ID");
			sql.setNamedParameter("ID", id);
			rs = sql.executeQuery();
			while(rs.next()) {
				eventos.add(rs.getBigDecimal("CODEVENTO"));
			}
			
		} catch (Exception e) {
			throw e;
		} finally {
			if (sql!= null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				try {
					rs.close();
				} catch (Exception e) {
					e.printStackTrace();
				}
				rs = null;
			}
		}
		
		return eventos;
	}
	
	/**
	 * Atualizando TFPPRE caso já exista registro
	 * 
	 * @param jdbc
	 * @param regraVO Dados do Dynamic VO
	 * @param codRegFis
	 * @throws Exception
	 */
	private void updateTFPPRE(JdbcWrapper jdbc, DynamicVO regraVO, BigDecimal codRegFis) throws Exception {
		// Copies values from the rule's value object into TFPPRE columns of the same name, for the
		// row whose CODPREF equals the rule code. Columns the value object does not know are
		// skipped, as are CODPREF and CONSIDERAMESRESC. TIPMOVMEDIAS is not copied as such: "G"
		// sets CONSIDERAMESRESC to 'S' and any other value sets 'N'.
		NativeSql fieldSql = null;
		ResultSet res = null;
		try {
			fieldSql = new NativeSql(jdbc);
				fieldSql.appendSql("SELECT * FROM TFPPRE WHERE CODPREF = :CODPREF");
				fieldSql.setNamedParameter("CODPREF", codRegFis);
				
				res = fieldSql.executeQuery();
				// No TFPPRE row for the code means there is nothing to update, and the method
				// returns without error.
				if (!res.next()) {
					return;
				}
				
				// The column list comes from the result set metadata, so the update follows
				// whatever columns TFPPRE has.
				ResultSetMetaData meta = res.getMetaData();
				StringBuilder qFields = new StringBuilder();
				List<String> fields = new ArrayList<>();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String name = meta.getColumnName(i);
					if (name.equals("CODPREF") || "CONSIDERAMESRESC".equals(name)) {
						continue;
					}
					
					// getProperty is called only as a probe: an exception means the value object
					// has no such field, and the column is skipped.
					try {
						regraVO.getProperty(name);
					} catch (Exception e) {
						continue;
					}
					
					// A comma goes before every entry after the first, giving "A=:A,B=:B".
					if (!qFields.toString().equals("")) {
						qFields.append(",");
					}
					// For TIPMOVMEDIAS the SET list gets a literal CONSIDERAMESRESC value and no
					// placeholder, so nothing is bound for it and the TIPMOVMEDIAS column itself
					// keeps its value.
					if ("TIPMOVMEDIAS".equals(name)) {
						if ("G".equals(regraVO.getProperty(name).toString())) {
							qFields.append("CONSIDERAMESRESC = 'S'");	
						} else {
							qFields.append("CONSIDERAMESRESC = 'N'");
						}	
					} else {
						// Every other accepted column becomes NAME=:NAME and is remembered for
						// binding.
						qFields.append(name);
						qFields.append("=:");
						qFields.append(name);
						fields.add(name);
					}
				}				
				fieldSql.resetSqlBuf();
				
				// The same statement is reused: the SELECT text is replaced by the UPDATE. The
				// CODPREF parameter bound for the SELECT is not set again.
				fieldSql.appendSql("UPDATE TFPPRE SET ");
				fieldSql.appendSql(qFields.toString());
				fieldSql.appendSql(" WHERE CODPREF = :CODPREF");				
				
				for (String field : fields) {
					Object val = regraVO.getProperty(field);
					if ("TIPMOVMEDIAS".equals(field) && "G".equals(val.toString())) {
						continue;
					} else if ("CONSIDERAMESRESC".equals(field)) {
						continue;
					}
					// Values are bound straight from the value object, null included.
					fieldSql.setNamedParameter(field, val);
				}
			
			// An executeUpdate result of false is reported as PES_E01003.
			if (!fieldSql.executeUpdate())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01003",
						new Exception("Não foi possível atualizar TFPPRE"));


		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(res != null) {
					res.close();
					res = null;					
				}
			} catch (Exception e) {
				res = null;
				e.printStackTrace();
			}
			if (fieldSql != null) {
				NativeSql.releaseResources(fieldSql);
				fieldSql = null;
			}
		}
	}
		
	/**
	 * Cria TFPPRE caso não exista registro, senão atualiza
	 * 
	 * @param jdbc
	 * @param insert 
	 * @param codRegFis
	 * @throws Exception
	 */
	private void createOrUpdateTFPPRE(JdbcWrapper jdbc, NativeSql insert, BigDecimal codRegFis) throws Exception {
		// Writes TFPPRE from the parameters already bound on the rule insert statement: each
		// TFPPRE column takes the value of the bound parameter with the same name. With no row for
		// the code an INSERT is built; otherwise an UPDATE of the columns that have a non-null
		// value. CODPREF is set from the statement's CODREGCALC in both cases.
		NativeSql fieldSql = null;
		ResultSet res = null;
		try {
			fieldSql = new NativeSql(jdbc);
				fieldSql.appendSql("SELECT * FROM TFPPRE WHERE CODPREF = :CODPREF");
				fieldSql.setNamedParameter("CODPREF", codRegFis);
				
				res = fieldSql.executeQuery();
				// isCreate is true when no TFPPRE row exists for the code.
				boolean isCreate = !res.next();
				
				ResultSetMetaData meta = res.getMetaData();
				StringBuilder qFields = new StringBuilder();
				StringBuilder qValues = new StringBuilder();
				// The SELECT text is dropped before the loop; the parameters bound in the loop are
				// used with the INSERT or UPDATE text built after it.
				fieldSql.resetSqlBuf();
				for (int i = 1; i <= meta.getColumnCount(); i++) {
					String name = meta.getColumnName(i);
					// On update CODPREF is only the WHERE key, so it stays out of the SET list.
					if (name.equals("CODPREF") && !isCreate) {
						continue;
					}
					
					// Columns whose parameter value is null are left out, so an update never
					// writes null into TFPPRE; CODPREF is kept even when null because its value is
					// set after the loop.
					Object valor = insert.getValueParameter(name);
					if (valor == null && !name.equals("CODPREF")) {
						continue;
					}
					
					if (!qFields.toString().equals("")) {
						qFields.append(",");
						if (isCreate)
							qValues.append(",");
					}
					// Insert builds matching column and placeholder lists, such as
					// "CODPREF,DESCRICAO" and ":CODPREF,:DESCRICAO"; update builds
					// "DESCRICAO=:DESCRICAO".
					if (isCreate) {
						qFields.append(name);
						qValues.append(":" + name);
					} else {
						qFields.append(name);
						qFields.append("=:");
						qFields.append(name);
					}
					
					
					fieldSql.setNamedParameter(name, insert.getValueParameter(name));
				}
			
			if (isCreate) {
				fieldSql.appendSql("INSERT INTO TFPPRE (");
				fieldSql.appendSql(qFields.toString());
				fieldSql.appendSql(") VALUES (");
				fieldSql.appendSql(qValues.toString());
				fieldSql.appendSql(")");
			} else {
				fieldSql.appendSql("UPDATE TFPPRE SET ");
				fieldSql.appendSql(qFields.toString());
				fieldSql.appendSql(" WHERE CODPREF = :CODPREF");				
            }
			// The key comes from the rule's CODREGCALC and overrides whatever the loop bound for
			// CODPREF.
			fieldSql.setNamedParameter("CODPREF", insert.getValueParameter("CODREGCALC"));
			// A false result becomes PES_E01004, worded "criar" or "atualizar" after isCreate.
			if (!fieldSql.executeUpdate())
				throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01004",
						new Exception("Erro ao " + (isCreate ? "criar" : "atualizar") + " regra de calculo"));


		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if(res != null) {
					res.close();
					res = null;					
				}
			} catch (Exception e) {
				res = null;
				e.printStackTrace();
			}
			if (fieldSql != null) {
				NativeSql.releaseResources(fieldSql);
				fieldSql = null;
			}
		}
	}
    

	/**
	 * Returns every history row of a rule from TFPREGCALCHIST, oldest change first by DHALTER,
	 * under "histRegra". Several code columns are turned into Portuguese labels, unknown codes
	 * into an empty string, and numeric columns read with getInt show 0 for NULL.
	 */
	public void getCadastroRegraHist(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		ResultSet rs = null;
		NativeSql sql = null;
		JsonObject resultObj = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonArray result = new JsonArray();

			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");

			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT * FROM TFPREGCALCHIST WHERE CODREGCALC = :CODREGCALC ORDER BY DHALTER");
			sql.setNamedParameter("CODREGCALC", CODREGCALC);
			rs = sql.executeQuery();

			while (rs.next()) {
				JsonObject resultJson = new JsonObject();
				resultJson.addProperty("ABATEFERDIVD", rs.getString("ABATEFERDIVD"));
				resultJson.addProperty("ABATEFERDIVS", rs.getString("ABATEFERDIVS"));
				resultJson.addProperty("CALCRESIDUO", rs.getString("CALCRESIDUO"));
				resultJson.addProperty("CALCRESIDUOADM", rs.getString("CALCRESIDUOADM"));
				resultJson.addProperty("CALCRESIDUOFER", rs.getString("CALCRESIDUOFER"));
				resultJson.addProperty("CALCRESIDUORESC", rs.getString("CALCRESIDUORESC"));
				// Only some TFPREGCALC settings are shown; the history reply is a subset of the
				// rule's columns.
				resultJson.addProperty("CODEVESOBREAVISO", rs.getInt("CODEVESOBREAVISO"));
				resultJson.addProperty("CODREGCALC", rs.getInt("CODREGCALC"));
				resultJson.addProperty("CODUSU", rs.getInt("CODUSU"));
				resultJson.addProperty("CONSIDERAMESRESC", rs.getString("CONSIDERAMESRESC"));
				// DHALTER is shown as day/month/year only, so changes made on the same day show
				// the same date.
				resultJson.addProperty("DHALTER",
						rs.getTimestamp("DHALTER") != null ? sdf.format(rs.getTimestamp("DHALTER")) : null);
				resultJson.addProperty("DOISPER13S", rs.getString("DOISPER13S"));
				resultJson.addProperty("DOISPERFER", rs.getString("DOISPERFER"));
				resultJson.addProperty("DOISPERRESC", rs.getString("DOISPERRESC"));
				resultJson.addProperty("EXCECAODUODECIMAL", rs.getString("EXCECAODUODECIMAL"));
				resultJson.addProperty("FEVEREIRO30", rs.getString("FEVEREIRO30"));
				resultJson.addProperty("MAIORVALQTD13S", rs.getInt("MAIORVALQTD13S"));
				resultJson.addProperty("MAIORVALQTD13SRESC", rs.getInt("MAIORVALQTD13SRESC"));
				resultJson.addProperty("MAIORVALQTDFER", rs.getInt("MAIORVALQTDFER"));
				resultJson.addProperty("MAIORVALQTDFERRESC", rs.getInt("MAIORVALQTDFERRESC"));
				resultJson.addProperty("MAIORVALQTDRESC", rs.getInt("MAIORVALQTDRESC"));
				resultJson.addProperty("MOVMEDIAS", rs.getString("MOVMEDIAS"));
				// PER13S: "D" reads "Exercício atual", "U" reads "Últimos meses", anything else or
				// NULL gives an empty string.
				resultJson.addProperty("PER13S", "D".equals(rs.getString("PER13S")) ? "Exercício atual"
						: "U".equals(rs.getString("PER13S")) ? "Últimos meses" : "");
				// PERFER and PERFERRESC map "P" and "U"; PERRESC and PER13SRESC map "D" and "U",
				// each with its own label text.
				resultJson.addProperty("PERFER", "P".equals(rs.getString("PERFER")) ? "Aquisitivo"
						: "U".equals(rs.getString("PERFER")) ? "Últimos meses" : "");
				resultJson.addProperty("PERFERRESC", "P".equals(rs.getString("PERFERRESC")) ? "Aquisitivo"
						: "U".equals(rs.getString("PERFERRESC")) ? "Últimos Meses" : "");
				resultJson.addProperty("PERRESC", "D".equals(rs.getString("PERRESC")) ? "Duodecimal"
						: "U".equals(rs.getString("PERRESC")) ? "Últimos meses" : "");
				resultJson.addProperty("PER13SRESC", "D".equals(rs.getString("PER13SRESC")) ? "ExercÍcio atual"
						: "U".equals(rs.getString("PER13SRESC")) ? "Últimos Meses" : "");
				resultJson.addProperty("QTDULTMESPER13S", rs.getInt("QTDULTMESPER13S"));
				resultJson.addProperty("QTDULTMESPER13S2", rs.getInt("QTDULTMESPER13S2"));
				resultJson.addProperty("QTDULTMESPERFER", rs.getInt("QTDULTMESPERFER"));
				resultJson.addProperty("QTDULTMESPERRESC", rs.getInt("QTDULTMESPERRESC"));
				resultJson.addProperty("QTDULTMESPERFER2", rs.getInt("QTDULTMESPERFER2"));
				resultJson.addProperty("QTDULTMESPERFER3", rs.getInt("QTDULTMESPERFER3"));
				resultJson.addProperty("QTDULTMESPER13S3", rs.getInt("QTDULTMESPER13S3"));
				resultJson.addProperty("QTDULTMESPERRESC2", rs.getInt("QTDULTMESPERRESC2"));
				resultJson.addProperty("QTDULTMESPERRESC3", rs.getInt("QTDULTMESPERRESC3"));
				resultJson.addProperty("QTDULTMESRESD", rs.getInt("QTDULTMESRESD"));
				resultJson.addProperty("QTDULTMESRESD2", rs.getInt("QTDULTMESRESD2"));
				resultJson.addProperty("QTDULTMESRESD3", rs.getInt("QTDULTMESRESD3"));
				resultJson.addProperty("QTDULTMESRESF", rs.getInt("QTDULTMESRESF"));
				resultJson.addProperty("QTDULTMESRESF2", rs.getInt("QTDULTMESRESF2"));
				resultJson.addProperty("QTDULTMESRESF3", rs.getInt("QTDULTMESRESF3"));
				// TIPMES: "C" is shown as "Comercial", "R" as "Real".
				resultJson.addProperty("TIPMES", "C".equals(rs.getString("TIPMES")) ? "Comercial"
						: "R".equals(rs.getString("TIPMES")) ? "Real" : "");
				resultJson.addProperty("TIPMOVMEDIAS", rs.getString("TIPMOVMEDIAS"));
				resultJson.addProperty("TIPODIVD13S", rs.getString("TIPODIVD13S"));
				resultJson.addProperty("TIPODIVD13SRESC", rs.getString("TIPODIVD13SRESC"));
				resultJson.addProperty("TIPODIVS13S", rs.getString("TIPODIVS13S"));
				resultJson.addProperty("TIPODIVS13SRESC", rs.getString("TIPODIVS13SRESC"));
				resultJson.addProperty("TIPODIVDFER", rs.getString("TIPODIVDFER"));
				resultJson.addProperty("TIPODIVDFERRESC", rs.getString("TIPODIVDFERRESC"));
				resultJson.addProperty("TIPODIVDRESC", rs.getString("TIPODIVDRESC"));
				resultJson.addProperty("TIPODIVSFER", rs.getString("TIPODIVSFER"));
				resultJson.addProperty("TIPODIVSFERRESC", rs.getString("TIPODIVSFERRESC"));
				resultJson.addProperty("TIPODIVSRESC", rs.getString("TIPODIVSRESC"));
				resultJson.addProperty("TRESPER13S", rs.getString("TRESPER13S"));
				resultJson.addProperty("TRESPERFER", rs.getString("TRESPERFER"));
				resultJson.addProperty("TRESPERRESC", rs.getString("TRESPERRESC"));
				resultJson.addProperty("USAPRIMEIROMES", rs.getString("USAPRIMEIROMES"));
				result.add(resultJson);
			}
			resultObj = FolhaReturnObject.createSuccessReturnObject("histRegra", result);

		} catch (Exception e) {
			resultObj = FolhaReturnObject.createExceptionReturnObject( "#Não foi possível# recuperar informações do histórico da regra de cálculo selecionada.", e);
			if (context != null) {
				context.setRollbackOnly();
			}
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();
			ctx.setJsonResponse(resultObj);
		}
	}

		/**
		 * Adds a holiday not computed for vacations to the rule and replies with the rule's
		 * refreshed holiday list under "feriados". Errors are printed and turned into an error
		 * reply, but no rollback is requested here.
		 */
		public void addFeriadoNaoComputadoFerias(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");
			JsonObject feriado = JsonUtils.getJsonObject(requestBody, "feriado");

			RegraCalculoUtils.addFeriadoNaoComputadoFerias(CODREGCALC, feriado);
			JsonArray feriados = RegraCalculoUtils.getFeriadosNaoComputadosFerias(CODREGCALC);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("feriados", feriados);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# incluir o feriado não computado em férias para a regra de cálculo selecionada.", e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Removes the holiday given in "feriado"; the rule code is used only to reload the list for
	 * the reply.
	 */
	public void removeFeriadoNaoComputadoFerias(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal CODREGCALC = JsonUtils.getBigDecimal(requestBody, "CODREGCALC");
			JsonObject feriado = JsonUtils.getJsonObject(requestBody, "feriado");

			RegraCalculoUtils.removeFeriadoNaoComputadoFerias(feriado);
			JsonArray feriados = RegraCalculoUtils.getFeriadosNaoComputadosFerias(CODREGCALC);

			result = FolhaReturnObject.createSuccessReturnObject();
			result.add("feriados", feriados);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# excluir o feriado não computado em férias para a regra de cálculo selecionada.", e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Passes the holiday object to RegraCalculoUtils to record an inactivation date; the success
	 * reply carries no data and the rule code is not read.
	 */
	public void addDataInativacaoFeriado(ServiceContext ctx) throws Exception {
		JsonObject result = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject feriado = JsonUtils.getJsonObject(requestBody, "feriado");

			RegraCalculoUtils.addDataInativacaoFeriado(feriado);

			result = FolhaReturnObject.createSuccessReturnObject();
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# incluir a data de inativação no feriado não computado em férias .", e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Returns false when TFPEMP or TFPSIN has a row whose CODPREF equals the code, true otherwise.
	 * Any row returned already matches the filter, so a found row always compares equal and gives
	 * false; UNION merges matches from both tables into one value.
	 */
	private boolean podeExcluir(JdbcWrapper jdbc, BigDecimal codRegCalc) throws Exception {
		boolean result = true;

		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			// Both halves of the UNION share the same CODPREF placeholder, bound once below.
			sql.appendSql("SELECT CODPREF FROM TFPEMP " + "WHERE CODPREF=:CODPREF\n");
			sql.appendSql("UNION\n");
			sql.appendSql("SELECT CODPREF FROM TFPSIN WHERE CODPREF=:CODPREF");

			sql.setNamedParameter("CODPREF", codRegCalc);
			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal codPref = rs.getBigDecimal("CODPREF");
				result = (codRegCalc.compareTo(codPref) != 0);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return result;
	}
}

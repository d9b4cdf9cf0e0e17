/*
 * Exposes payroll formula and tax-guide layout operations as service calls: each public method
 * reads fields from the ServiceContext's JSON request body, delegates to FormulasRepository,
 * FormulasHelper, GuiasHelper, RepositorioFormulasFolhaGit or PayrollFormulaManager, and in most
 * cases writes a FolhaReturnObject success or exception object back as the JSON response. Methods
 * that touch the database open a JapeSession handle and a JdbcWrapper first and release them in a
 * finally block through DBUtils.closeConnections, so connections are freed on success and failure
 * alike. On failure several methods also mark the inherited context rollback-only when it is
 * present. The guide methods shape layout payloads through the two objGuiaAjustado overloads,
 * which stamp the current user and date and reset each layout field's houveAjuste flag to false.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.CipheredFolhaFormula;
import br.com.meldaria.pes.model.folha.FolhaEncrypter;
import br.com.meldaria.pes.model.folha.PayrollFormulaManager;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.FormulasHelper;
import br.com.meldaria.pes.model.helpers.GuiasHelper;
import br.com.meldaria.pes.model.helpers.PermissoesHelper;
import br.com.meldaria.pes.model.helpers.model.TipoGuia;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.repository.FormulasRepository;
import br.com.meldaria.pes.model.requests.RepositorioFormulasFolhaGit;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.Iterator;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Declares no fields of its own; the only instance state touched is the inherited context, which
 * is null-checked before every setRollbackOnly call.
 */
public class FormulaSPBean extends BaseSPBean implements SessionBean {

	/**
	 * Public no-argument constructor, which the EJB container needs to instantiate the session
	 * bean.
	 */
	public FormulaSPBean() {

	}

	/**
	 * Lists formulas: the padrao flag picks which set the repository reads, and jsonInfo from the
	 * body is turned into a sub-select FolhaSqlProvider. That provider is passed both to the
	 * repository query and to createSuccessReturnObject, so the response is built from the same
	 * provider that shaped the query.
	 */
	public void getAllFormulas(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		FolhaSqlProvider sqlProvider = null;
		JsonObject resultado = new JsonObject();
		FormulasRepository repository = new FormulasRepository();
		try {
			hnd = JapeSession.open();
			jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
			jdbc.openSession();
			boolean isPadrao = JsonUtils.getBoolean(ctx.getJsonRequestBody(), "padrao");

			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder()
					.setJsonInfo(ctx.getJsonRequestBody().getAsJsonObject("jsonInfo")).useAsSubSelect().build();
			JsonArray formulasArray = repository.getFormulasArray(sqlProvider, isPadrao);

			resultado = FolhaReturnObject.createSuccessReturnObject("forms", formulasArray,
					sqlProvider);
		} catch (Exception e) {
			resultado = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar as fórmulas.", e);
			// The error response is still written in the finally block whether or not a context
			// exists to mark for rollback.
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			// The response is set before the connections are closed, so it is written even if
			// closing fails.
			ctx.setJsonResponse(resultado);
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Returns one formula with decrypted text, looked up by CODFORM or PSEUDOCODFORM. The
	 * permission check runs before any session is opened, so a denied caller costs no database
	 * work.
	 */
	public void getFormula(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject resultado = new JsonObject();
		try {
			if (!PermissoesHelper.hasPermission(ctx)) {
				PermissoesHelper.noAccessResponse(ctx);
				// Nulled so the finally block leaves the no-access response written by
				// noAccessResponse in place instead of overwriting it.
				resultado = null;
				return;
			}

			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();

			BigDecimal codForm = JsonUtils.getBigDecimal(requestBody, "CODFORM");
			// When PSEUDOCODFORM is present it takes priority over CODFORM in the private
			// getFormula lookup.
			BigDecimal pseudoCod = JsonUtils.getBigDecimal(requestBody, "PSEUDOCODFORM");

			resultado = FolhaReturnObject.createSuccessReturnObject("formula", getFormula(jdbc, codForm, pseudoCod));
		} catch (Exception e) {
			resultado = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# carregar a fórmula.", e);
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			if (resultado != null) {
				ctx.setJsonResponse(resultado);
			}
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Deletes the formula identified by PSEUDOCODFORM inside a JapeSession transaction. On success
	 * the response is the empty object created here; only a failure replaces it with an exception
	 * object.
	 */
	public void deleteFormula(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JsonObject resultado = new JsonObject();
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			BigDecimal pseudoCod = JsonUtils.getBigDecimal(requestBody, "PSEUDOCODFORM");

			hnd = JapeSession.open();
			// execWithTX runs the block as one transaction; pseudoCod can be captured by the
			// anonymous TXBlock because it is never reassigned after its declaration.
			hnd.execWithTX(new JapeSession.TXBlock() {
				public void doWithTx() throws Exception {
					FormulasRepository repository = new FormulasRepository();
					repository.deleteFormula(pseudoCod);
				}
			});
		} catch (Exception e) {
			resultado = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# deletar a fórmula.", e);
		} finally {
			ctx.setJsonResponse(resultado);
			// Only the JapeSession is closed because this method never opens a JdbcWrapper.
			JapeSession.close(hnd);
		}
	}

	/**
	 * Saves a formula: the JSON is converted into a CipheredFolhaFormula (the meldaria flag is
	 * passed to the conversion) and checked for empty fields, taking isEditing into account.
	 * Editing updates the existing record and answers with its pseudoCodForm; otherwise the
	 * response is whatever criarFormula returns.
	 */
	public void salvarFormula(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();
		FormulasHelper helper = new FormulasHelper();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			JsonObject formulaData = JsonUtils.getJsonObject(ctx.getJsonRequestBody(), "formula");
			boolean isEditing = JsonUtils.getBoolean(ctx.getJsonRequestBody(), "isEditing");
			boolean isMeldaria = JsonUtils.getBoolean(ctx.getJsonRequestBody(), "meldaria");

			CipheredFolhaFormula formulaFolha = helper.formulaJsonToCipheredFormula(formulaData, isMeldaria);
			helper.validaCamposVazioFormula(formulaFolha, isEditing);

			if (isEditing) {
				FormulasRepository repository = new FormulasRepository();
				repository.atualizarFormula(formulaFolha, false);
				result.addProperty("pseudoCodForm", formulaFolha.getPseudoCodForm());
			} else {
				result = helper.criarFormula(formulaFolha);
			}

			// Reached only after a successful update or create, since any exception jumps to the
			// catch; a failed save therefore leaves the formulas unrefreshed.
			FormulasHelper.refreshFormulas();
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("Ocorreu um erro ao salvar a fórmula. ", e);
			e.printStackTrace();
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Compiles a formula sent in the body without saving it, using the PayrollFormulaManager
	 * singleton, and returns what the compiler wrote. The CRUD permission is checked against the
	 * request body itself.
	 */
	public void tryCompile(ServiceContext ctx) throws MGEModelException {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		PayrollFormulaManager pfm = PayrollFormulaManager.getInstance();
		JsonObject resultado = new JsonObject();
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			JsonObject requestBody = ctx.getJsonRequestBody();
			// Throws NullPointerException when the body has no formula member, or
			// IllegalStateException when it is not an object; both end in the catch.
			JsonObject formula = requestBody.get("formula").getAsJsonObject();

			if (!PermissoesHelper.hasPermission(requestBody, "CRUD")) {
				PermissoesHelper.noAccessResponse(ctx);
				resultado = null;
				return;
			}

			// pfm.tryCompile writes its output into resultado, the object passed in, which is then
			// wrapped under the key resultado.
			pfm.tryCompile(resultado, formula);
			resultado = FolhaReturnObject.createSuccessReturnObject("resultado", resultado);
		} catch (Exception e) {
			// The exception's own message is used as the response text, so compilation errors
			// reach the caller verbatim.
			resultado = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
			e.printStackTrace();

			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			if (resultado != null) {
				ctx.setJsonResponse(resultado);
			}
			DBUtils.closeConnections(jdbc, hnd);
		}
	}

	/**
	 * Builds the editable layout for one guide type chosen by the body's id. GPS and DARF read
	 * layout fields from configuration, while SEFIP, GRRF and DIRF read TSIFTD records for the
	 * selected TSIFTM code. When the id is missing or matches none of the five types, no branch
	 * runs and the success response carries a null guia.
	 */
	public void getInfoGuiasFromBase(ServiceContext ctx) throws MGEModelException {
		JsonObject result = new JsonObject();
		// Starts empty so a body without id falls through every branch below.
		String guiaID = "";
		JsonObject guia = null;
		JsonObject retorno = null;
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			if (requestBody.has("id") && JsonUtils.getString(requestBody, "id") != null) {
				guiaID = JsonUtils.getString(requestBody, "id");
			}

			if (guiaID != null && guiaID.equals(TipoGuia.GPS.getValue())) {
				// GPS always reads configuration code 7 with key zero; its gpsLayoutFields array
				// becomes the layout.
				guia = FolhaConfigUtils.getConfigurations(BigDecimal.ZERO, 7);
				JsonArray layoutFields = JsonUtils.getJsonArray(guia, "gpsLayoutFields");

				retorno = objGuiaAjustado(guiaID, layoutFields);
			} else if (guiaID != null && guiaID.equals(TipoGuia.DARF.getValue())) {
				JsonObject objSelecionado = JsonUtils.getJsonObject(requestBody, "objSelecionado");
				String codigoTFPCONF = JsonUtils.getString(objSelecionado, "CODIGO");
				String titulo = JsonUtils.getString(objSelecionado, "TITULO");
				// The pre-object carries id, CODIGO, MODULO and TITULO, the fields the JsonObject
				// overload of objGuiaAjustado reads for DARF.
				JsonObject objDarf = criaPreObjDARF(guiaID, codigoTFPCONF, titulo);
				// Unlike GPS, the DARF configuration code comes from the selected record;
				// Integer.parseInt throws NumberFormatException for a null or non-numeric CODIGO,
				// which the catch reports.
				guia = FolhaConfigUtils.getConfigurations(BigDecimal.ZERO, Integer.parseInt(codigoTFPCONF));
				JsonArray layoutFields = JsonUtils.getJsonArray(guia, "darfLayoutFields");

				retorno = objGuiaAjustado(objDarf, layoutFields);
			} else if (guiaID != null && guiaID.equals(TipoGuia.SEFIP.getValue())) {
				JsonObject objSelecionado = JsonUtils.getJsonObject(requestBody, "objSelecionado");
				BigDecimal codigoTSIFTM = JsonUtils.getBigDecimal(objSelecionado, "CODIGO");

				// A missing CODIGO is registered through SKError under its own code and rethrown,
				// so the caller receives the message through the catch.
				if (codigoTSIFTM == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01568",
							new Exception("Deve existir um registro na tabela TSIFTM com programa SEFIP e módulo S."));
				}

				JsonArray registrosSEFIP = GuiasHelper.getListaTSIFTDPorGuia("SEFIP", codigoTSIFTM);

				// The JsonObject overload reads the guide id from objSelecionado itself, not from
				// the request's id, so the selected record must carry its own id for a layout to
				// be built.
				retorno = objGuiaAjustado(objSelecionado, registrosSEFIP);
			} else if (guiaID != null && guiaID.equals(TipoGuia.GRRF.getValue())) {
				JsonObject objSelecionado = JsonUtils.getJsonObject(requestBody, "objSelecionado");
				BigDecimal codigoTSIFTM = JsonUtils.getBigDecimal(objSelecionado, "CODIGO");

				if (codigoTSIFTM == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01567",
							new Exception("Deve existir um registro na tabela TSIFTM com programa GRRF e módulo H."));
				}

				JsonArray registrosGRRF = GuiasHelper.getListaTSIFTDPorGuia("GRRF", codigoTSIFTM);

				retorno = objGuiaAjustado(objSelecionado, registrosGRRF);
			} else if (guiaID != null && guiaID.equals(TipoGuia.DIRF.getValue())) {
				JsonObject objSelecionado = JsonUtils.getJsonObject(requestBody, "objSelecionado");
				BigDecimal codigoTSIFTM = JsonUtils.getBigDecimal(objSelecionado, "CODIGO");

				if (codigoTSIFTM == null) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01566",
							new Exception("Deve existir um registro na tabela TSIFTM com programa DIRF e módulo I."));
				}

				JsonArray registrosDIRF = GuiasHelper.getListaTSIFTDPorGuia("DIRF", codigoTSIFTM);

				retorno = objGuiaAjustado(objSelecionado, registrosDIRF);
			}

			result = FolhaReturnObject.createSuccessReturnObject("guia", retorno);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Shapes the DARF selection like a TSIFTM record so it can share objGuiaAjustado: MODULO is
	 * fixed to TFPCONF, and the title is prefixed, so a titulo of Mensal becomes "Darf Mensal".
	 */
	private JsonObject criaPreObjDARF(String guiaID, String codigoTFPCONF, String titulo) {
		JsonObject objDarf = new JsonObject();

		objDarf.addProperty("id", guiaID);
		objDarf.addProperty("CODIGO", codigoTFPCONF);
		objDarf.addProperty("MODULO", "TFPCONF");
		objDarf.addProperty("TITULO", "Darf " + titulo);

		return objDarf;
	}

	/**
	 * Lists the TSIFTM records usable for a guide type. Without an id the query is skipped and the
	 * success response carries an empty array.
	 */
	public void getRegistrosGuia(ServiceContext ctx) throws MGEModelException {
		JsonObject result = new JsonObject();

		String guiaID = "";
		JsonArray registros = new JsonArray();

		try {
			JsonObject requestBody = ctx.getJsonRequestBody();

			if (requestBody.has("id") && JsonUtils.getString(requestBody, "id") != null) {
				guiaID = JsonUtils.getString(requestBody, "id");

				registros = GuiasHelper.getTSIFTMGeracaoGuia(guiaID);
			}

			result = FolhaReturnObject.createSuccessReturnObject("registros", registros);
		} catch (Exception e) {
			e.printStackTrace();
			result = FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e);
		} finally {
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Builds the layout payload for guides identified only by id: fixed name, today's date, and
	 * the current user as the user id, " - ", and the name. If the id is SEFIP, the fields are
	 * wrapped in an object under UPDATE instead of being attached directly.
	 */
	private JsonObject objGuiaAjustado(String guiaID, JsonArray layoutFields) {
		String usuario = AuthenticationInfo.getCurrent().getUserID() + " - "
				+ AuthenticationInfo.getCurrent().getName();

		JsonObject retorno = new JsonObject();

		retorno.addProperty("id", guiaID);
		retorno.addProperty("nome", retornaNomeGuia(guiaID));
		retorno.addProperty("dataModificacao", TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));
		retorno.addProperty("usuario", usuario);

		Iterator<JsonElement> it = layoutFields.iterator();

		while (it.hasNext()) {
			JsonObject item = it.next().getAsJsonObject();
			// Items are changed in place, so the caller's array itself ends up with houveAjuste
			// false on every entry; getAsJsonObject throws if an entry is not an object.
			item.addProperty("houveAjuste", Boolean.valueOf(false));
		}

		if (guiaID.equals(TipoGuia.SEFIP.getValue())) {
			JsonObject operacao = new JsonObject();

			operacao.add("UPDATE", layoutFields);
			retorno.add("layoutFields", operacao);
		} else {
			retorno.add("layoutFields", layoutFields);
		}

		return retorno;
	}

	/**
	 * Builds a payload whose LEIAUTES array holds exactly one layout. DARF keys it by CODIGO and
	 * MODULO, SEFIP, GRRF and DIRF by CODIGO_TSIFTM, TAMREGISTRO and MODULO_TSIFTM, and any other
	 * id returns an empty object. A null id throws NullPointerException at the first equals.
	 */
	private JsonObject objGuiaAjustado(JsonObject objSelecionado, JsonArray layoutFields) {
		JsonObject retorno = new JsonObject();
		String guiaID = JsonUtils.getString(objSelecionado, "id");

		// Ids outside the three TSIFTM guides land here, and among them only DARF produces
		// content.
		if (!guiaID.equals(TipoGuia.SEFIP.getValue()) && !guiaID.equals(TipoGuia.GRRF.getValue())
				&& !guiaID.equals(TipoGuia.DIRF.getValue())) {
			if (guiaID.equals(TipoGuia.DARF.getValue())) {
				// CODIGO was added as a string by criaPreObjDARF and is read back here through
				// JsonUtils.getBigDecimal.
				BigDecimal codigoTFPCONF = JsonUtils.getBigDecimal(objSelecionado, "CODIGO");
				String modulo = JsonUtils.getString(objSelecionado, "MODULO");
				String titulo = JsonUtils.getString(objSelecionado, "TITULO");

				String usuario = AuthenticationInfo.getCurrent().getUserID() + " - "
						+ AuthenticationInfo.getCurrent().getName();

				retorno.addProperty("id", guiaID);
				retorno.addProperty("nome", titulo);
				retorno.addProperty("dataModificacao", TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));
				retorno.addProperty("usuario", usuario);

				Iterator<JsonElement> it = layoutFields.iterator();

				while (it.hasNext()) {
					JsonObject item = it.next().getAsJsonObject();
					item.addProperty("houveAjuste", Boolean.valueOf(false));
				}

				JsonArray leiautes = new JsonArray();

				JsonObject leiauteObj = new JsonObject();

				leiauteObj.addProperty("CODIGO", codigoTFPCONF);
				leiauteObj.addProperty("MODULO", modulo);
				leiauteObj.addProperty("TITULO", titulo);
				leiauteObj.add("layoutFields", layoutFields);

				leiautes.add(leiauteObj);

				retorno.add("LEIAUTES", leiautes);
			}
		} else {
			// The same layout fields reset below are attached to the single LEIAUTES entry,
			// together with the record's size, module and title.
			BigDecimal codigoTSIFTM = JsonUtils.getBigDecimal(objSelecionado, "CODIGO");
			BigDecimal tamanhoTSIFTM = JsonUtils.getBigDecimal(objSelecionado, "TAMREGISTRO");
			String moduloTSIFTM = JsonUtils.getString(objSelecionado, "MODULO");
			String titulo = JsonUtils.getString(objSelecionado, "TITULO");

			String usuario = AuthenticationInfo.getCurrent().getUserID() + " - "
					+ AuthenticationInfo.getCurrent().getName();

			retorno.addProperty("id", guiaID);
			retorno.addProperty("nome", titulo);
			retorno.addProperty("dataModificacao", TimeUtils.formataDDMMYYYY(TimeUtils.getNow()));
			retorno.addProperty("usuario", usuario);

			Iterator<JsonElement> it = layoutFields.iterator();

			while (it.hasNext()) {
				JsonObject item = it.next().getAsJsonObject();
				item.addProperty("houveAjuste", Boolean.valueOf(false));
			}

			JsonArray leiautes = new JsonArray();

			JsonObject leiauteObj = new JsonObject();

			leiauteObj.addProperty("CODIGO_TSIFTM", codigoTSIFTM);
			leiauteObj.addProperty("TAMREGISTRO", tamanhoTSIFTM);
			leiauteObj.addProperty("MODULO_TSIFTM", moduloTSIFTM);
			leiauteObj.addProperty("TITULO", titulo);
			leiauteObj.add("layoutFields", layoutFields);

			leiautes.add(leiauteObj);

			retorno.add("LEIAUTES", leiautes);
		}

		return retorno;
	}

	/**
	 * Maps a TipoGuia value to its display name; any other id yields null, which addProperty
	 * stores as a JSON null.
	 */
	private String retornaNomeGuia(String idGuia) {
		if (idGuia.equals(TipoGuia.DARF.getValue())) {
			return "DARF";
		} else if (idGuia.equals(TipoGuia.GPS.getValue())) {
			return "GPS";
		} else if (idGuia.equals(TipoGuia.SEFIP.getValue())) {
			return "SEFIP";
		} else if (idGuia.equals(TipoGuia.GRRF.getValue())) {
			return "GRRF";
		} else if (idGuia.equals(TipoGuia.DIRF.getValue())) {
			return "DIRF";
		}

		return null;
	}

	/**
	 * Hands the full guide JSON and its id to GuiasHelper for upload. Only a failure writes a
	 * response; on success this method leaves the response untouched.
	 */
	public void enviarInfoGuiaToS3(ServiceContext ctx) throws MGEModelException {
		try {
			JsonObject requestBody = ctx.getJsonRequestBody();
			JsonObject guiaCompleta = JsonUtils.getJsonObject(requestBody, "guia");
			BigDecimal id = JsonUtils.getBigDecimal(requestBody, "id");

			GuiasHelper.enviarInfoGuiaToS3(guiaCompleta, id);
		} catch (Exception e) {
			e.printStackTrace();
			ctx.setJsonResponse(FolhaReturnObject.createExceptionReturnObject(e.getMessage(), e));
		}
	}

	/**
	 * Reads one row of TFPNEWFORM and returns its description with FORMULA and INDICE decrypted.
	 * pseudoCod, when not null, is the filter; otherwise codForm is.
	 */
	private JsonObject getFormula(JdbcWrapper jdbc, BigDecimal codForm, BigDecimal pseudoCod) throws Exception {
		JsonObject json = new JsonObject();
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT PSEUDOCODFORM, DESCRFORM, FORMULA, INDICE FROM TFPNEWFORM WHERE ");

			if (pseudoCod == null) {
				sql.appendSql("CODFORM=:CODFORM");
				// Both branches bind the same parameter name CODFORM; only the column in the WHERE
				// clause changes.
				sql.setNamedParameter("CODFORM", codForm);
			} else {
				sql.appendSql("PSEUDOCODFORM=:CODFORM");
				sql.setNamedParameter("CODFORM", pseudoCod);
			}

			res = sql.executeQuery();
			// Each row overwrites the same four properties, so with several matches the last row
			// read wins, and with none the empty object is returned.
			while (res.next()) {
				byte[] form = res.getBytes("FORMULA");
				byte[] indc = res.getBytes("INDICE");

				// The response key CODFORM carries the PSEUDOCODFORM column, not the CODFORM one.
				json.addProperty("CODFORM", res.getBigDecimal("PSEUDOCODFORM"));
				json.addProperty("DESCRFORM", res.getString("DESCRFORM"));
				// Both columns are stored as encrypted bytes; a null column becomes an empty
				// string instead of being passed to decrypt.
				json.addProperty("FORMULA", form == null ? "" : FolhaEncrypter.decrypt(form));
				json.addProperty("INDICE", indc == null ? "" : FolhaEncrypter.decrypt(indc));
			}
		} finally {
			// Resources are released in the finally block, so the statement is freed even when the
			// query or decryption throws.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

			if (res != null) {
				res.close();
				res = null;
			}
		}

		return json;
	}

	/**
	 * Asks RepositorioFormulasFolhaGit whether the body's token is valid and answers with isValid;
	 * any exception in the check becomes an error response instead of a false result.
	 */
	public void validarToken(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		boolean isValidToken = false;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			String token = JsonUtils.getString(ctx.getJsonRequestBody(), "token");

			isValidToken = new RepositorioFormulasFolhaGit().validaToken(token);

			JsonObject resultJson = new JsonObject();
			resultJson.addProperty("isValid", Boolean.valueOf(isValidToken));
			result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# validar a chave de acesso.", e);
			e.printStackTrace();
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Publishes the selected standard formulas with the caller's token and justification, then
	 * stamps their update date locally. The list built from pksFormulas using the PSEUDOCODFORM
	 * key feeds both steps.
	 */
	public void publicarFormulasPadrao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			String token = JsonUtils.getString(ctx.getJsonRequestBody(), "token");
			String justificativa = JsonUtils.getString(ctx.getJsonRequestBody(), "justificativa");
			JsonArray pksFormulas = JsonUtils.getJsonArray(ctx.getJsonRequestBody(), "pksFormulas");
			List<BigDecimal> pks = FolhaUtils.jsonSinglePksToBigDecimalList(pksFormulas, "PSEUDOCODFORM");

			FormulasHelper helper = new FormulasHelper();
			FormulasRepository repository = new FormulasRepository();
			helper.publicarFormulasPadrao(token, justificativa, pks);

			result = FolhaReturnObject.createSuccessReturnObject("result", "Fórmulas publicadas com sucesso!");

			// Publishing has already succeeded here, so a failure while stamping the date still
			// yields a success response, with the error appended to the message, and marks no
			// rollback.
			try {
				repository.setDtAtualizacaoFormulas(pks, TimeUtils.getNow());
			} catch (Exception e) {
				result = FolhaReturnObject.createSuccessReturnObject("result",
						"Fórmulas publicadas com sucesso! Porém, ocorreu um erro ao atualizar seu banco de dados: "
								+ e.getMessage());
			}
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# publicar as fórmulas.", e);
			e.printStackTrace();
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Runs FormulasHelper's refresh of the standard formulas inside an open session; only a
	 * failure changes the response.
	 */
	public void atualizarFormulasPadrao(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			FormulasHelper formulasHelper = new FormulasHelper();
			formulasHelper.atualizarFormulasPadrao();

			// Reuses the same success text as the publish operation.
			result = FolhaReturnObject.createSuccessReturnObject("result", "Fórmulas publicadas com sucesso!");

		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject("#Não foi possível# atualizar as fórmulas padrão.",
					e);
			e.printStackTrace();
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
			ctx.setJsonResponse(result);
		}
	}

	/**
	 * Reports through hasAtualizacao whether FormulasHelper finds an update available; a failed
	 * check returns an error rather than false.
	 */
	public void atualizacaoDisponivel(ServiceContext ctx) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		JsonObject result = new JsonObject();

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();

			FormulasHelper helper = new FormulasHelper();

			boolean hasAtualizacao = helper.hasAtualizacaoDisponivel();

			JsonObject resultJson = new JsonObject();
			resultJson.addProperty("hasAtualizacao", Boolean.valueOf(hasAtualizacao));
			result = FolhaReturnObject.createSuccessReturnObject("result", resultJson);
		} catch (Exception e) {
			result = FolhaReturnObject.createExceptionReturnObject(
					"#Não foi possível# verificar se existe atualização pendente.", e);
			e.printStackTrace();
			if (this.context != null) {
				this.context.setRollbackOnly();
			}
		} finally {
			DBUtils.closeConnections(jdbc, hnd);
			ctx.setJsonResponse(result);
		}
	}
}

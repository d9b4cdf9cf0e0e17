/*
 * Reads, edits and republishes a JSON package of payment-guide layouts, imports it into payroll
 * configuration or the TSIFTM/TSIFTD layout tables, and serves lookup lists and
 * duplicate-financial checks for guide generation. getGuiasFromS3 fetches the package, getGuias
 * filters its entries by id, enviarInfoGuiaToS3 merges one edited layout in and sendGuiasToS3
 * posts the whole package back. importaGuiaFiltradaParaTabelas either stores layout fields in a
 * configuration or deletes and reinserts TSIFTM and TSIFTD rows. Methods without a JdbcWrapper
 * parameter open and close their own session; those given one release only their statement and
 * result set and leave the connection to the caller.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.MacroTranslator;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.configuration.FolhaConfigUtils;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.helpers.model.TipoGuia;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.sqlBuilder.FolhaSqlProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaDateUtils;
import com.meldaria.util.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

public class GuiasHelper {

	/**
	 * Sent as the "version" field of every package body built by sendGuiasToS3.
	 */
	public static final float version = 1.0f;

	/**
	 * Day/month/year format applied to the REFERENCIA and DTRECOLHIMENTO dates in getCompensacoes,
	 * getCooperados and getRetencao; a null column stays a JSON null and is never formatted.
	 */
	private static final SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
	/**
	 * Stamps the package's dataPublicacao when enviarInfoGuiaToS3 republishes it; public, so other
	 * classes can format with the same pattern.
	 */
	public static final SimpleDateFormat sdfWithHours = new SimpleDateFormat("dd/MM/yyyy HH:mm.ss");

	/**
	 * Envia um item para o S3.
	 *
	 * @throws Exception
	 * 
	 */
	public static void enviarInfoGuiaToS3(JsonObject guiaCompleta, BigDecimal id) throws Exception {
		// The whole current package is loaded because it is rewritten and sent back in full:
		// entries whose id differs from the edited one are copied unchanged into the new list.
		JsonObject guiasFromS3 = getGuiasFromS3();
		JsonObject itemFinal = new JsonObject();
		// getGuiasFromS3 returns null only when the remote JSON is a literal null, so there is
		// nothing to merge into and the publish is refused with a registered error.
		if (guiasFromS3 == null) {
			throw SKError.registry(TSLevel.ERROR, "PES_E01103",
					new Exception("Não é possível publicar registros inexistentes."));
		}
		JsonArray itens = JsonUtils.getJsonArray(guiasFromS3, "guias");
		JsonArray newItens = new JsonArray();

		// Declared outside the loop over entries, so the edited layout and its header are taken
		// from guiaCompleta at most once per call; once it is set, a later entry with the same id
		// adds nothing to newItens.
		boolean addItemEditado = false;
		for (int i = 0; i < itens.size(); i++) {
			JsonObject item = itens.get(i).getAsJsonObject();
			BigDecimal itemId = JsonUtils.getBigDecimal(item, "id");
			if (itemId.compareTo(id) == 0) {
				JsonObject end = new JsonObject();
				JsonArray leiautes = new JsonArray();
				JsonObject aux = new JsonObject();
				JsonObject header = null;
				JsonObject auxComparacao = new JsonObject();
				// The CODIGO of the layout being edited; it decides which stored layout of the
				// matching guide is replaced rather than kept.
				auxComparacao = JsonUtils.getJsonObject(guiaCompleta, "guiaSelecionada");
				BigDecimal codigoVindoFront = JsonUtils.getBigDecimal(auxComparacao, "CODIGO");

				JsonArray leiautesArray = JsonUtils.getJsonArray(item, "leiautes");
				// For any guide other than GPS the edited layout is merged into the stored list of
				// layouts; for GPS this block is skipped and the block below replaces the list
				// with the edited layout alone.
				if (id.compareTo(new BigDecimal(TipoGuia.GPS.getValue())) != 0) {
					for (int j = 0; j < leiautesArray.size(); j++) {
						// On the first stored layout the edited one is placed at the front of the
						// new list and the guide header fields id, dataModificacao, usuario and
						// nome are copied from guiaCompleta's header.
						if (!addItemEditado) {
							aux = JsonUtils.getJsonObject(guiaCompleta, "guiaSelecionada");
							aux.add("layoutFields", JsonUtils.getJsonArray(guiaCompleta, "layoutFields"));
							leiautes.add(aux);
							header = JsonUtils.getJsonObject(guiaCompleta, "header");
							end.addProperty("id", JsonUtils.getBigDecimal(header, "id"));
							end.addProperty("dataModificacao", JsonUtils.getString(header, "dataModificacao"));
							end.addProperty("usuario", JsonUtils.getString(header, "usuario"));
							end.addProperty("nome", JsonUtils.getString(header, "nome"));
							addItemEditado = true;
						}
						JsonObject itemLeiaute = leiautesArray.get(j).getAsJsonObject();
						BigDecimal codigoLeiauteS3 = JsonUtils.getBigDecimal(itemLeiaute, "CODIGO");
						// When either code is null the stored layout is not copied and this
						// iteration does not set the "leiautes" member of the rebuilt entry.
						if (codigoLeiauteS3 != null && codigoVindoFront != null) {
							// The stored layout with the edited CODIGO is dropped because its
							// edited copy is already first; the rest follow in stored order.
							// Example: stored codes 1, 2, 3 with an edit of code 2 give [edited 2,
							// 1, 3].
							if (codigoLeiauteS3.compareTo(codigoVindoFront) == 0 && addItemEditado) {
								end.add("leiautes", leiautes);
							} else {
								leiautes.add(itemLeiaute);
								end.add("leiautes", leiautes);
							}
						}
					}
					// The rebuilt entry is added only when the guide had stored layouts; with none
					// the loop never runs, the flag stays false and the block below adds the entry
					// instead.
					if(leiautesArray.size() > 0) {
						newItens.add(end);
					}
				}

				// Reached for GPS or for a guide with no stored layouts: the entry is rebuilt from
				// the header with the edited layout as its only element.
				if (!addItemEditado) {
					aux = JsonUtils.getJsonObject(guiaCompleta, "guiaSelecionada");
					aux.add("layoutFields", JsonUtils.getJsonArray(guiaCompleta, "layoutFields"));
					leiautes.add(aux);
					header = JsonUtils.getJsonObject(guiaCompleta, "header");
					end.addProperty("id", JsonUtils.getBigDecimal(header, "id"));
					end.addProperty("dataModificacao", JsonUtils.getString(header, "dataModificacao"));
					end.addProperty("usuario", JsonUtils.getString(header, "usuario"));
					end.addProperty("nome", JsonUtils.getString(header, "nome"));
					end.add("leiautes", leiautes);
					newItens.add(end);
				}

			} else {
				newItens.add(item);
			}
		}
		// The package is rewrapped with publicado set to true, the publish moment formatted by
		// sdfWithHours and the current user written as "id - name".
		itemFinal.add("guias", newItens);
		itemFinal.addProperty("publicado", true);
		itemFinal.addProperty("dataPublicacao", sdfWithHours.format(TimeUtils.getNow()));
		itemFinal.addProperty("usuario", AuthenticationInfo.getCurrent().getUserID() + " - "
				+ AuthenticationInfo.getCurrent().getName());
		// Posts the rebuilt package, replacing the published one as a whole.
		sendGuiasToS3(itemFinal);
	}

	/**
	 * Importa os leiautes das guias recebidas via parâmetro: GPS e DARF são
	 * gravados nas configurações, DIRF, GRRF e SEFIP nas tabelas TSIFTM e TSIFTD
	 *
	 *
	 */
	public static void importaGuiaFiltradaParaTabelas(JsonArray guias) throws Exception {
		// Keeps only entries whose id equals one of the requested ids, plus entries with no id; an
		// empty request returns an empty array and the loop below imports nothing.
		JsonArray guiasFromS3Filtradas = getGuias(guias);

		for (int j = 0; j < guiasFromS3Filtradas.size(); j++) {
			JsonObject guiaFiltradaS3Obj = guiasFromS3Filtradas.get(j).getAsJsonObject();
			// The id is read as text so it can be compared with TipoGuia values in
			// retornaNomeGuia, which yields null for an id it does not know.
			String itemID = JsonUtils.getString(guiaFiltradaS3Obj, "id");
			if (itemID == null || itemID.isEmpty()) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01531",
						new Exception("Deve existir um arquivo guia no S3 com id para prosseguir com a importação"));
			}
			JsonArray leiautes = JsonUtils.getJsonArray(guiaFiltradaS3Obj, "leiautes");
			String nomeGuia = retornaNomeGuia(itemID);

			// A guide with no layouts aborts the whole import with a message naming the guide;
			// guides processed earlier in this loop have already been written.
			if (leiautes.size() == 0) {
				throw new Exception("Deve existir um leiaute da guia ( " + nomeGuia
						+ " ) no S3 para prosseguir com a importação." + " Solicite a ExemploSoft a publicação dos leiautes no S3.");
			}

			for (int k = 0; k < leiautes.size() && itemID != null; k++) {
				JsonObject leiauteObj = leiautes.get(k).getAsJsonObject();
				JsonArray layoutFieldsS3 = JsonUtils.getJsonArray(leiauteObj, "layoutFields");

				// Layouts whose layoutFields array is empty are skipped without error.
				if (layoutFieldsS3.size() != 0) {
					BigDecimal codigo = JsonUtils.getBigDecimal(leiauteObj, "CODIGO");
					String modulo = JsonUtils.getString(leiauteObj, "MODULO");
					// String.contains is a substring test, so nomeGuia "GPS" or "DARF" matches; a
					// null name from an unknown id makes contains throw NullPointerException.
					if ("GPS,DARF".contains(nomeGuia)){
						// DARF stores each layout under a configuration number equal to the
						// layout's own CODIGO (CODIGO 7 gives configuration 7); GPS uses the
						// number FolhaConfigUtils returns for its name, and a result of zero skips
						// the save.
						int numConfig = "DARF".equals(nomeGuia) ? codigo.intValue() : FolhaConfigUtils.getNumConfig(nomeGuia);
						if (numConfig != 0) {
							JsonObject configFromBanco = FolhaConfigUtils.getConfigurations(BigDecimal.ZERO, numConfig);
							// The fields are stored under a key built from the lowercased name,
							// such as "gpsLayoutFields" or "darfLayoutFields", in the
							// configuration read and saved with BigDecimal.ZERO.
							configFromBanco.add(nomeGuia.toLowerCase() + "LayoutFields", layoutFieldsS3);
							FolhaConfigUtils.saveConfiguration(configFromBanco, numConfig, BigDecimal.ZERO);
						}
					}
					else if ("DIRF,GRRF,SEFIP".contains(nomeGuia)){
						boolean existeRegistroTSIFTM = existeRegistroTabela(codigo, modulo);
						if(existeRegistroTSIFTM) {
							// TSIFTD detail rows are removed before the TSIFTM header;
							// apagaRegistrosTSIFTDouTSIFTM returns true whenever its DELETE runs
							// without an exception, even if no row matched.
							boolean apagouTSITFD = apagaRegistrosTSIFTDouTSIFTM(nomeGuia, "TSIFTD", codigo);
							if(apagouTSITFD) {
								apagaRegistrosTSIFTDouTSIFTM(nomeGuia, "TSIFTM", codigo);
							}
						}
						// Runs whether or not rows existed, so a layout seen for the first time is
						// simply inserted.
						inserirTSIFTMeTSIFTD(nomeGuia, leiauteObj);
					}
				}
			}
		}
	}

	/**
	 * Envia um item para o S3.
	 *
	 * @throws Exception
	 * 
	 */
	public static void sendGuiasToS3(JsonObject guias) throws Exception {
		try {
			// The endpoint is looked up by the name "updateFormulaPkg"; the body names the package
			// "guias" in both pkgName and pkgType and carries the class version.
			String url = LambdaHelper.getUrl("updateFormulaPkg");
			JsonObject body = new JsonObject();
			body.add("pkg", guias);
			body.addProperty("pkgName", "guias");
			body.addProperty("version", version);
			body.addProperty("pkgType", "guias");

			LambdaHelper.callLambda(url, null, body);
		} catch (Exception e) {
			// The trace is printed and the same exception rethrown, so callers such as
			// enviarInfoGuiaToS3 still fail when the post fails.
			e.printStackTrace();
			throw e;
		}
	}

	public static JsonArray getTSIFTMGeracaoGuia(String guia) throws Exception {
		JsonArray result = new JsonArray();
		NativeSql sql = null;
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		String query = "SELECT CODIGO, TITULO, TAMREGISTRO, MODULO, CODBCO, PROGRAMA FROM  TSIFTM WHERE PROGRAMA =:PROGRAMA";
		ResultSet rs = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			// The same name-to-module mapping (SEFIP to S, GRRF to H, DIRF to I) is used by the
			// delete and insert methods, so rows written by the import are found here.
			if (guia.equals("SEFIP")) {
				sql.appendSql(" AND MODULO = 'S'");
			}
			if (guia.equals("GRRF")) {
				sql.appendSql(" AND MODULO = 'H'");
			}
			if (guia.equals("DIRF")) {
				sql.appendSql(" AND MODULO = 'I'");
			}
			sql.setNamedParameter("PROGRAMA", guia);

			rs = sql.executeQuery();
			while (rs.next()) {
				result.add(JsonUtils.buildJsonObjectFromResultSet(rs));
			}
		} catch (Exception e) {
			throw e;
		} finally {

			if (rs != null) {
				rs.close();
				rs = null;
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return result;
	}

	/**
	 * Returns the TSIFTD field rows of one layout CODIGO, with the same module narrowing by guide
	 * name as getTSIFTMGeracaoGuia, each row turned into a JSON object by column name; it owns and
	 * closes its own session.
	 */
	public static JsonArray getListaTSIFTDPorGuia(String guia, BigDecimal codigo) throws Exception {
		JsonArray result = new JsonArray();
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();

			JdbcWrapperFolha.openSession(jdbc);
			sql = new NativeSql(jdbc);

			sql.appendSql("SELECT * FROM TSIFTD WHERE CODIGO = :CODIGO");
			if (guia.equals("SEFIP")) {
				sql.appendSql(" AND MODULO = 'S'");
			}
			if (guia.equals("GRRF")) {
				sql.appendSql(" AND MODULO = 'H'");
			}
			if (guia.equals("DIRF")) {
				sql.appendSql(" AND MODULO = 'I'");
			}
			sql.appendSql("ORDER BY CODIGO");
			sql.setNamedParameter("CODIGO", codigo);

			rs = sql.executeQuery();
			while (rs.next()) {
				result.add(JsonUtils.buildJsonObjectFromResultSet(rs));
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (rs != null) {
				rs.close();
				rs = null;
			}
			NativeSql.releaseResources(sql);
			JdbcWrapper.closeSession(jdbc);
			JapeSession.close(hnd);
		}

		return result;
	}

	public static JsonArray getGuias(JsonObject filtro) throws Exception {
		// A null package is replaced by the empty structure from initGuias, so callers receive an
		// empty array rather than null.
		JsonObject guias = getGuiasFromS3();
		if (guias == null) {
			guias = initGuias();
		}
		JsonArray itens = JsonUtils.getJsonArray(guias, "guias");

		// With no filter object or no "id" in it, every entry of the package is returned.
		if (filtro != null) {
			BigDecimal guiaIDFiltro = JsonUtils.getBigDecimal(filtro, "id");
			if (guiaIDFiltro != null) {
				JsonArray newItens = new JsonArray();
				Iterator<JsonElement> ite = itens.iterator();
				while (ite.hasNext()) {
					JsonObject item = ite.next().getAsJsonObject();
					BigDecimal itemID = JsonUtils.getBigDecimal(item, "id");
					// Entries without an id pass every filter and are always returned.
					if (itemID == null || itemID.compareTo(guiaIDFiltro) == 0) {
						newItens.add(item);
					}
				}
				return newItens;
			}
		}
		return itens;
	}

	/**
	 * Pega as guias do S3 segundo um filtro passado
	 * 
	 *
	 */

	public static JsonArray getGuias(JsonArray filtro) throws Exception {
		// With an empty filter the package is not fetched at all and this empty array is returned;
		// a null filter throws NullPointerException at size().
		JsonArray itens = new JsonArray();
		if (filtro.size() > 0) {
			JsonObject guias = getGuiasFromS3();
			if (guias == null) {
				guias = initGuias();
			}
			itens = JsonUtils.getJsonArray(guias, "guias");
			JsonArray newItens = new JsonArray();
			Iterator<JsonElement> itFiltro = filtro.iterator();
			// Matches are appended per filter id, so an id-less entry is appended once for each
			// id. Example: ids 1 and 2 against entries [id 1, id 2, no id] give [id 1, no id, id
			// 2, no id].
			while (itFiltro.hasNext()) {
				JsonObject objFiltro = itFiltro.next().getAsJsonObject();
				BigDecimal guiaIDFiltro = JsonUtils.getBigDecimal(objFiltro, "id");
				if (guiaIDFiltro != null) {
					Iterator<JsonElement> ite = itens.iterator();
					while (ite.hasNext()) {
						JsonObject item = ite.next().getAsJsonObject();
						BigDecimal itemID = JsonUtils.getBigDecimal(item, "id");
						if (itemID == null || itemID.compareTo(guiaIDFiltro) == 0) {
							newItens.add(item);
						}
					}
				}
			}

			return newItens;
		} else {
			return itens;
		}
	}

	/**
	 * Busca as guias do S3
	 * 
	 *
	 */

	public static JsonObject getGuiasFromS3() throws Exception {

		// Both exits of the inner try set ok or throw, so the outer loop body runs exactly once.
		boolean ok = false;
		URL url = null;
		InputStream is = null;
		// the published guides file; the setting pes.guias.url points it at this machine
		String s3 = System.getProperty("pes.guias.url", "http://localhost:8098/pacotes/guias/guias.json");
		JsonObject guias = null;

		int connCount = 0;
		boolean connected = false;
		try {
			while (!ok) {
				try {
					url = new URL(s3);
					// Tentativa de obter o stream sem lançar Exception/ Conexão com servidor conseguida
					// (NÃO significa necessariamente que o conteúdo http está OK)
					for (connCount = 0; connCount < 3; connCount++) {
						// Up to three attempts to open the stream are made back to back with no
						// delay; once one succeeds, the remaining iterations do nothing.
						if (!connected) {
							try {
								is = url.openStream();
								connected = true;
							} catch (Exception e) {
								connected = false;
							}
						}
					}

					// All three attempts failed, so a registered error with a network-oriented
					// message is raised instead of the last exception.
					if (!connected) {

						throw SKError.registry(TSLevel.ERROR, "PES_E01104",
								new Exception("Não foi possível criar conexão com o servidor da Amazon. <br>"
								+ " Isto pode estar ocorrendo devido à bloqueios de "
								+ "firewall, proxy ou instabilidade de sua internet.<br> "
								+ "Acesse o log para mais informações e procure o provedor de "
								+ "infraestrutura de rede (TI) para verificação. <br>(Connection Timeout)"));

					}
					ok = true;
				} catch (MalformedURLException e) {
					System.out.println("MalformedURLException " + s3);
					throw e;
				} catch (IOException e) {
					System.out.println("IOException " + s3);
					// ok is set before rethrowing so the loop cannot repeat after an I/O failure.
					ok = true; // Evita loop infinito
					throw e;
				}
			}

			// The whole response is read into memory and decoded as UTF-8 before parsing; Gson's
			// getAsJsonObject throws IllegalStateException if the top-level value is an array or
			// primitive.
			byte[] cloudData = IOUtils.toByteArray(is);
			JsonElement element = new JsonParser().parse(new String(cloudData, "UTF-8"));

			if (element != null && !element.isJsonNull()) {
				guias = element.getAsJsonObject();
			}
		} finally {
			// The stream is closed whether parsing succeeded or not.
			if (is != null) {
				is.close();
				is = null;
			}
		}
		return guias;
	}

	/**
	 * Inicia a estrutura Json
	 * 
	 *
	 */

	public static JsonObject initGuias() {
		// The empty package shape {"guias": []} lets getGuias read the "guias" array as if a
		// package had been published.
		JsonObject guias = new JsonObject();
		JsonArray itens = new JsonArray();
		guias.add("guias", itens);

		return guias;
	}

	/**
	 * Verifica na tabela TSIFTM se já existe o registro de acordo com os
	 * parâmetros
	 * 
	 * @throws Exception
	 * 
	 */

	public static boolean existeRegistroTabela(BigDecimal codigo, String modulo) throws Exception {
		// True when at least one TSIFTM header exists for the code and module pair; it opens and
		// closes its own session.
		String query = "SELECT COUNT(1) FROM TSIFTM WHERE CODIGO =:CODIGO AND MODULO =:MODULO";

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {

			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("CODIGO", codigo);
			sql.setNamedParameter("MODULO", modulo);
			rs = sql.executeQuery();
			// The return inside the try still passes through the finally block, so the result set,
			// statement and session are released on this path too.
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					return true;
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}

		return false;

	}

	/**
	 * Apaga os registros TSIFTM ou TSIFTD de acordo com os parâmetros
	 * 
	 * @throws Exception
	 * 
	 */

	public static boolean apagaRegistrosTSIFTDouTSIFTM(String guia, String tabela, BigDecimal codigo) throws Exception {
		// The table name is placed into the SQL text as given; within this class it is only called
		// with the literals "TSIFTD" and "TSIFTM".
		String query = "DELETE FROM " + tabela + " WHERE CODIGO =:CODIGO AND MODULO =:MODULO";
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		String modulo = null;
		boolean apagou = false;

		try {

			hnd = JapeSession.open();
			// Unlike the query methods, the connection comes from DBUtils.openConnection and is
			// handed back through DBUtils.closeConnections together with the statement and
			// session.
			jdbc = DBUtils.openConnection();

			sql = new NativeSql(jdbc);
			sql.appendSql(query);

			// A guide name other than SEFIP, GRRF or DIRF leaves modulo null, and in SQL "MODULO =
			// NULL" is never true, so nothing is deleted.
			if (guia.equals("SEFIP")) {
				modulo = "S";
			}
			if (guia.equals("GRRF")) {
				modulo = "H";
			}
			if (guia.equals("DIRF")) {
				modulo = "I";
			}

			sql.setNamedParameter("CODIGO", codigo);
			sql.setNamedParameter("MODULO", modulo);

			sql.executeUpdate();
			// True means the DELETE executed, not that any row was removed; zero affected rows
			// still returns true.
			apagou = true;
		} catch (Exception e) {
			apagou = false;
			throw e;
		} finally {
			DBUtils.closeConnections(sql, jdbc, hnd);
		}
		return apagou;
	}

	/**
	 * Insere nas tabelas TSIFTM e TSIFTD
	 * 
	 * @throws Exception
	 * 
	 */

	public static boolean inserirTSIFTMeTSIFTD(String guia, JsonObject item) throws Exception {
		// The header insert runs first; the detail inserts below reuse the same NativeSql after
		// its buffer is reset.
		String insertTSIFTM = "INSERT INTO TSIFTM(CODIGO, MODULO, TITULO, TAMREGISTRO, PROGRAMA, CODBCO) VALUES(:CODIGO, :MODULO, :TITULO, :TAMREGISTRO, :PROGRAMA, :CODBCO)";
		String insertTSIFTD = "INSERT INTO TSIFTD(CODIGO, SEQUENCIA, MODULO, NOMECAMPO, TIPO, QTDDEC, CAMPO, TAMANHO, TIPREG) VALUES(:CODIGO, :SEQUENCIA, :MODULO, :NOMECAMPO, :TIPO, :QTDDEC, :CAMPO, :TAMANHO, :TIPREG )";
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		String modulo = null;
		boolean inseriu = false;

		try {

			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();

			sql = new NativeSql(jdbc);
			// Statement reuse lets the many TSIFTD inserts below run through one prepared
			// statement instead of one per field.
			sql.setReuseStatements(true);
			sql.appendSql(insertTSIFTM);

			if (guia.equals("SEFIP")) {
				modulo = "S";
			}
			if (guia.equals("GRRF")) {
				modulo = "H";
			}
			if (guia.equals("DIRF")) {
				modulo = "I";
			}

			BigDecimal codigo = JsonUtils.getBigDecimal(item, "CODIGO");
			BigDecimal tamRegistro = JsonUtils.getBigDecimal(item, "TAMREGISTRO");
			BigDecimal codBCO = JsonUtils.getBigDecimal(item, "CODBCO");
			String titulo = JsonUtils.getString(item, "TITULO");
			String programa = JsonUtils.getString(item, "PROGRAMA");
			// The header keeps the CODIGO carried by the layout JSON, so the codes match the ones
			// the existence check and deletes used.
			BigDecimal novoCodigoFTM = codigo;

			sql.setNamedParameter("CODIGO", novoCodigoFTM);
			sql.setNamedParameter("MODULO", modulo);
			sql.setNamedParameter("TITULO", titulo);
			sql.setNamedParameter("TAMREGISTRO", tamRegistro);
			sql.setNamedParameter("PROGRAMA", programa);
			sql.setNamedParameter("CODBCO", codBCO);

			sql.executeUpdate();

			// Set once the header insert succeeds; any later exception resets it to false before
			// rethrowing.
			inseriu = true;

			sql.resetSqlBuf();
			sql.appendSql(insertTSIFTD);
			// Detail rows are queued with addBatch and sent in groups of up to 700.
			sql.setBatchUpdateSize(700);

			JsonArray layoutFieldsS3 = JsonUtils.getJsonArray(item, "layoutFields");
			Iterator<JsonElement> it = layoutFieldsS3.iterator();
			while (it.hasNext()) {
				JsonObject itemLayoutField = it.next().getAsJsonObject();

				// Each field supplies its own CODIGO, SEQUENCIA and TIPREG; only MODULO is taken
				// from the guide name, so a field's code is not forced to the header's.
				BigDecimal novoCod = JsonUtils.getBigDecimal(itemLayoutField, "CODIGO");
				BigDecimal sequencia = JsonUtils.getBigDecimal(itemLayoutField, "SEQUENCIA");
				BigDecimal qtdDec = JsonUtils.getBigDecimal(itemLayoutField, "QTDDEC");
				BigDecimal tamanho = JsonUtils.getBigDecimal(itemLayoutField, "TAMANHO");
				BigDecimal tipReg = JsonUtils.getBigDecimal(itemLayoutField, "TIPREG");
				String nomeCampo = JsonUtils.getString(itemLayoutField, "NOMECAMPO");
				String campo = JsonUtils.getString(itemLayoutField, "CAMPO");
				String tipo = JsonUtils.getString(itemLayoutField, "TIPO");

				sql.setNamedParameter("CODIGO", novoCod);
				sql.setNamedParameter("SEQUENCIA", sequencia);
				sql.setNamedParameter("MODULO", modulo);
				sql.setNamedParameter("NOMECAMPO", nomeCampo);
				sql.setNamedParameter("TIPO", tipo);
				sql.setNamedParameter("QTDDEC", qtdDec);
				sql.setNamedParameter("CAMPO", campo);
				sql.setNamedParameter("TAMANHO", tamanho);
				sql.setNamedParameter("TIPREG", tipReg);
				sql.addBatch();
			}
			// Sends whatever rows are still queued after the loop; without it a final partial
			// group would not be written.
			sql.flushBatchTail();
		} catch (Exception e) {
			inseriu = false;
			throw e;
		} finally {
			DBUtils.closeConnections(sql, jdbc, hnd);
		}
		return inseriu;
	}

	/**
	 * Retorna o novo código da chave primária da tabela TSIFTM
	 * 
	 * @throws Exception
	 * 
	 */

	public static BigDecimal retornaNovoCodigoTSIFTM(String modulo) throws Exception {
		// Next free TSIFTM CODIGO within one module, computed as MAX(CODIGO) + 1; the method owns
		// its session.
		String query = "SELECT MAX(CODIGO) AS MAX FROM TSIFTM WHERE MODULO =:MODULO";
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal res = BigDecimal.ONE;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("MODULO", modulo);
			rs = sql.executeQuery();
			if (rs.next()) {
				// With no rows MAX is null, getInt reads it as 0 and the default of one is kept.
				// Example: a highest code of 12 returns 13, an empty module returns 1, and a
				// maximum of zero or below also returns 1.
				if (rs.getInt(1) > 0) {
					res = rs.getBigDecimal("MAX") == null ? BigDecimal.ONE : rs.getBigDecimal("MAX").add(BigDecimal.ONE);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
		
		return res;

	}

	/**
	 * Retorna a nova sequência da tabela TSIFTD
	 * 
	 * @throws Exception
	 * 
	 */

	public static BigDecimal retornaNovaSequenciaTSIFTD(BigDecimal codigo, String modulo, BigDecimal tipReg) throws Exception {
		// Next SEQUENCIA for one layout, module and record type, as MAX(SEQUENCIA) + 1; highest 5
		// returns 6, no rows returns 1.
		String query = "SELECT MAX(SEQUENCIA) AS MAX FROM TSIFTD WHERE MODULO =:MODULO AND CODIGO =:CODIGO AND TIPREG =:TIPREG";
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		BigDecimal res = BigDecimal.ONE;
		try {
			hnd = JapeSession.open();
			EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = entityFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			sql.setNamedParameter("MODULO", modulo);
			sql.setNamedParameter("CODIGO", codigo);
			sql.setNamedParameter("TIPREG", tipReg);
			rs = sql.executeQuery();
			if (rs.next()) {
				if (rs.getInt(1) > 0) {
					res = rs.getBigDecimal("MAX") == null ? BigDecimal.ONE : rs.getBigDecimal("MAX").add(BigDecimal.ONE);
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (jdbc != null) {
				JdbcWrapper.closeSession(jdbc);
				JapeSession.close(hnd);
			}
		}
		
		return res;

	}

	/**
	 * Verifica se as guias foram publicadas no S3 de acordo com a propriedade
	 * "publicado"
	 * 
	 * @throws Exception
	 * 
	 *
	 */
	public static boolean verificaGuiasPublicadasS3() throws Exception {
		try {
			JsonObject guias = getGuiasFromS3();
			// A package without the "publicado" key counts as unpublished; a null package from
			// getGuiasFromS3 makes the has call throw NullPointerException.
			if (!guias.has("publicado")) {
				return false;
			}
			return JsonUtils.getBoolean(guias, "publicado");
		} catch (Exception e) {
			throw e;
		}

	}

	/**
	 * Retorna o nome da guia do S3 de acordo com seu id
	 * 
	 */
	public static String retornaNomeGuia(String idGuia) {

		// The id text is compared with each TipoGuia value in turn; an unknown id returns null and
		// a null id throws NullPointerException.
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
		} else {
			return null;
		}
	}

	/**
	 * Uses the caller's connection and releases only its own statement and result set. CGC is
	 * selected but not copied into the output objects.
	 */
	public static JsonObject getEmpresas(JdbcWrapper jdbc, String selecteds, boolean excluseSelecteds, JsonObject jsonInfo) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			// Define a query SQL e as restrições
			StringBuilder query = new StringBuilder();
			query.append("SELECT CODEMP, NOMEFANTASIA, CGC FROM TSIEMP");
			// selecteds is a comma-separated code list placed into the SQL text; an empty string
			// returns every company, and excluseSelecteds turns the filter into an exclusion.
			// Example: "1,3" with exclusion gives WHERE CODEMP NOT IN (1,3). A null list throws
			// NullPointerException here.
			if (!selecteds.equals("")) {
				if (excluseSelecteds) {
					query.append(" WHERE CODEMP NOT IN (" + selecteds + ")");
				} else {
					query.append(" WHERE CODEMP IN (" + selecteds + ")");
				}
			}

			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			JsonArray emps = new JsonArray();
			while (res.next()) {
				JsonObject emp = new JsonObject();
				emp.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				emp.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				emps.add(emp);
			}
			return FolhaReturnObject.createSuccessReturnObject("data", emps, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {

			try {
				if (res != null) {
					res.close();
					res = null;
				}
			} catch (Exception e) {
				res = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public static JsonObject getDepartamentos(JdbcWrapper jdbc, String selecteds, String listEmps, boolean excluseSelecteds, JsonObject jsonInfo) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			// Define a query SQL e as restrições
			StringBuilder query = new StringBuilder();
			// The inner join with TFPFUN lists only departments that have at least one employee,
			// and the GROUP BY at the end folds the one row per employee back into one row per
			// department.
			query.append(
					"SELECT DEP.CODDEP, DEP.DESCRDEP FROM TFPDEP DEP INNER JOIN TFPFUN FUN ON DEP.CODDEP = FUN.CODDEP ");
			// hasWhere decides whether the department filter opens the WHERE clause or joins it
			// with AND. Example: companies "1" and departments "4,5" give WHERE FUN.CODEMP IN (1)
			// AND DEP.CODDEP IN (4,5).
			boolean hasWhere = false;
			if (listEmps != null && !"".equals(listEmps)) {
				hasWhere = true;
				query.append(" WHERE FUN.CODEMP IN (" + listEmps + ") ");
			}
			if (!selecteds.equals("")) {
				if (!hasWhere) {
					query.append(" WHERE ");
				} else {
					query.append(" AND ");
				}
				if (excluseSelecteds) {
					query.append("DEP.CODDEP NOT IN (" + selecteds + ")");
				} else {
					query.append("DEP.CODDEP IN (" + selecteds + ")");
				}
			}
			query.append(" GROUP BY DEP.CODDEP, DEP.DESCRDEP ");

			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			JsonArray emps = new JsonArray();
			while (res.next()) {
				JsonObject emp = new JsonObject();
				emp.addProperty("CODDEP", res.getBigDecimal("CODDEP"));
				emp.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				emps.add(emp);
			}
			return FolhaReturnObject.createSuccessReturnObject("data", emps, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {

			try {
				if (res != null) {
					res.close();
					res = null;
				}
			} catch (Exception e) {
				res = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public static JsonObject getFuncsGRRF(JdbcWrapper jdbc, JsonObject requestBody) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		ResultSet res = null;
		JsonObject resultJson = null;
		try {
			// selecteds, jsonInfo and empresas are read straight from the request body; an absent
			// "selecteds" or "empresas" gives null, which the list builder turns into an empty
			// string.
			JsonArray selectedsArray = requestBody.getAsJsonArray("selecteds");
			JsonObject jsonInfo = requestBody.getAsJsonObject("jsonInfo");
			JsonArray empresas = requestBody.getAsJsonArray("empresas");

			boolean excluseSelecteds = JsonUtils.getBoolean(requestBody, "excludeSelected");
			// Codes are parsed and reprinted as plain decimals before being placed into the SQL
			// text, so a value that is not a number fails here with NumberFormatException.
			String selecteds = getNumericListFromJson(selectedsArray, "CODFUNC");
			String listEmps = getNumericListFromJson(empresas, "CODEMP");
			Timestamp referencia = JsonUtils.getTimestamp(requestBody, "referencia");
			// Without tipFolha the empty string is bound to TIPFOLHA, which then has to match that
			// value exactly in TFPBAS.
			String tipoFolha = "";
			if (requestBody.has("tipFolha")) {
				tipoFolha = JsonUtils.getString(requestBody, "tipFolha");
			}
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("SELECT ");
			stringBuilder.append("FUN.CODFUNC, ");
			stringBuilder.append("FUN.NOMEFUNC, ");
			stringBuilder.append("FUN.EMAIL, ");
			stringBuilder.append("FUN.CODEMP, ");
			stringBuilder.append("EMP.NOMEFANTASIA, ");
			stringBuilder.append("FUN.CODDEP, ");
			stringBuilder.append("FUN.CODCARGO, ");
			stringBuilder.append("FUN.VINCULO, ");
			stringBuilder.append("FUN.DTADM, ");
			stringBuilder.append("FUN.DTDEM, ");
			stringBuilder.append("FUN.CODSIND, ");
			stringBuilder.append("FUN.CODCATEGESOCIAL, ");
			stringBuilder.append("FUN.CODFUNCAO, ");
			stringBuilder.append("FUN.TIPSAL, ");
			stringBuilder.append("DEP.DESCRDEP, ");
			stringBuilder.append("CAR.DESCRCARGO, ");
			stringBuilder.append("FUN.SEXO, ");
			stringBuilder.append("FUN.SITUACAO, ");
			stringBuilder.append("FUN.ADERIMP927, ");
			stringBuilder.append("FUN.TEMDESCASSIST, ");
			stringBuilder.append("FUN.CPF, ");
			stringBuilder.append("FUN.CODTOMADOR, ");
			stringBuilder.append("FUN.TRABOUTRAEMP, ");
			// TEM_NUFIN counts the FGTS financial numbers in TFPBAS for the employee, reference
			// and payroll type, limited to the chosen companies when a list was given; it becomes
			// a boolean in the output.
			stringBuilder.append(" (SELECT COUNT(BAS.NUFINFGTS) FROM TFPBAS BAS WHERE " + (listEmps != null && !"".equals(listEmps) ? "BAS.CODEMP  IN ("+listEmps+") AND " : "") + "BAS.CODFUNC = FUN.CODFUNC AND BAS.REFERENCIA = :REFERENCIA ");
			stringBuilder.append(" AND BAS.TIPFOLHA = :TIPFOLHA " + ") AS TEM_NUFIN ");
			stringBuilder.append("FROM TFPFUN FUN ");
			// The join keeps only the employee's most recent TFPAVI row that has no cancellation
			// date or reason, found as the highest SEQUENCIA among such rows.
			stringBuilder.append(
					"INNER JOIN TFPAVI AVI ON AVI.CODFUNC = FUN.CODFUNC AND AVI.CODEMP = FUN.CODEMP AND AVI.DTCANCEL IS NULL ");
			stringBuilder.append(
					"AND AVI.MOTIVOCANCEL IS NULL AND AVI.SEQUENCIA = (SELECT MAX(SEQUENCIA) FROM TFPAVI AVI WHERE AVI.CODFUNC = FUN.CODFUNC ");
			stringBuilder.append(
					"AND AVI.CODEMP = FUN.CODEMP AND AVI.DTCANCEL IS NULL AND AVI.MOTIVOCANCEL IS NULL) ");
			stringBuilder.append("INNER JOIN TFPTPR TPR ON TPR.CODTPR = AVI.CODTPR ");
			stringBuilder.append("INNER JOIN TSIEMP EMP ON EMP.CODEMP = FUN.CODEMP ");
			stringBuilder.append("LEFT JOIN TFPDEP DEP ON DEP.CODDEP = FUN.CODDEP ");
			stringBuilder.append("LEFT JOIN TFPCAR CAR ON CAR.CODCARGO = FUN.CODCARGO ");
			stringBuilder.append("INNER JOIN TFPEMP E ON E.CODEMP = FUN.CODEMP ");
			stringBuilder.append("WHERE E.ATIVO = 'S' ");
			// Restricts companies to those linked in TFPPGE to a group of the current user, whose
			// id is bound to CODUSU below.
			stringBuilder.append(
					"AND EMP.CODEMP IN (SELECT DISTINCT CODEMP FROM TFPPGE WHERE CODGRU IN (SELECT CODGRU FROM TFPUSUGRU WHERE CODUSU = :CODUSU)) ");
			stringBuilder.append("AND FUN.CPF IS NOT NULL ");
			// Employees must have a CPF, match the literal SITUACAO and VINCULO values shown and
			// have a TFPBAS row for the same reference, payroll type and company; the last line
			// limits the TPR termination codes to the listed literals.
			stringBuilder.append("AND FUN.SITUACAO = 0 AND FUN.VINCULO <> 99 AND EXISTS (SELECT 1 FROM TFPBAS BAS WHERE BAS.REFERENCIA = :REFERENCIA ");
			stringBuilder.append("AND TIPFOLHA =:TIPFOLHA AND BAS.CODEMP = EMP.CODEMP AND BAS.CODFUNC = FUN.CODFUNC) ");
			stringBuilder.append("AND TPR.CODMOTDESLIGESOCIAL IN(2,3,5,6,14,17,27,33) ");
			// Parameters are set on the provider before the statement text, and the provider
			// applies them when it builds the NativeSql.
			sqlProvider.setNamedParameter("REFERENCIA", referencia);
			sqlProvider.setNamedParameter("TIPFOLHA", tipoFolha);
			sqlProvider.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());

			if (listEmps != null && !"".equals(listEmps)) {
				stringBuilder.append(" AND FUN.CODEMP IN (" + listEmps + ") ");
			}
			if (!selecteds.equals("")) {
				stringBuilder.append(" AND ");
				if (excluseSelecteds) {
					stringBuilder.append("FUN.CODFUNC NOT IN (" + selecteds + ")");
				} else {
					stringBuilder.append("FUN.CODFUNC IN (" + selecteds + ")");
				}
			}

			sqlProvider.setSqlStatement(stringBuilder.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			JsonArray result = new JsonArray();
			while (res.next()) {
				resultJson = new JsonObject();
				resultJson.addProperty("CODFUNC", res.getString("CODFUNC"));
				resultJson.addProperty("NOMEFUNC", res.getString("NOMEFUNC"));
				resultJson.addProperty("EMAIL", res.getString("EMAIL"));
				resultJson.addProperty("CODEMP", res.getString("CODEMP"));
				resultJson.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				resultJson.addProperty("CODDEP", res.getString("CODDEP"));
				resultJson.addProperty("DESCRDEP", res.getString("DESCRDEP"));
				resultJson.addProperty("DESCRCARGO", res.getString("DESCRCARGO"));
				resultJson.addProperty("SEXO", res.getString("SEXO"));
				resultJson.addProperty("SITUACAO", res.getString("SITUACAO"));
				// A null ADERIMP927 is reported as "N".
				resultJson.addProperty("ADERIMP927", res.getString("ADERIMP927") == null ? "N" : res.getString("ADERIMP927"));
				resultJson.addProperty("CPF", res.getString("CPF"));
				resultJson.addProperty("CODTOMADOR", res.getBigDecimal("CODTOMADOR"));
				resultJson.addProperty("TRABOUTRAEMP", res.getString("TRABOUTRAEMP"));
				// The flag is inverted on output: a stored "N" becomes "S", and any other value,
				// null included, becomes "N".
				resultJson.addProperty("TEMDESCASSIST", "N".equals(res.getString("TEMDESCASSIST")) ? "S" : "N");
				resultJson.addProperty("TEM_NUFIN", res.getInt("TEM_NUFIN") != 0);
				result.add(resultJson);
			}

			return FolhaReturnObject.createSuccessReturnObject("data", result, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (res != null) {
					res.close();
					res = null;
				}
			} catch (Exception e) {
				res = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public static JsonObject getTomadores(JdbcWrapper jdbc, String selecteds, Timestamp referencia, boolean excluseSelecteds, JsonObject jsonInfo) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			// Define a query SQL e as restrições
			StringBuffer query = new StringBuffer();
			// Lists distinct partners that are service takers in TFPTOM for employees having a
			// TFPBAS row at the reference, using for each employee the TFPTOM row with the latest
			// DTINICIO that is active in the period.
			query.append("SELECT DISTINCT");
			query.append(" P.NOMEPARC,");
			query.append(" P.CODPARC");
			query.append(" FROM");
			query.append(" TFPTOM T");
			query.append(" ,TGFPAR P");
			query.append(" ,TFPBAS BAS");
			query.append(" WHERE BAS.CODEMP = T.CODEMP");
			query.append(" AND BAS.CODFUNC = T.CODFUNC");
			query.append(" AND BAS.REFERENCIA = :REFERENCIA");
			query.append(" AND T.CODPARC = P.CODPARC");
			query.append(" AND T.DTINICIO = (SELECT MAX(T1.DTINICIO) FROM TFPTOM T1");
			query.append(" WHERE T1.CODEMP = T.CODEMP");
			query.append(" AND T1.CODFUNC = T.CODFUNC");
			// For payroll types other than 'C' the period ends at DATFIM, the last day of the
			// reference month; for 'C' it ends one day before a month after the reference of the
			// employee's 'R' payroll. Example: reference 01/03 gives DATFIM 31/03.
			query.append(" AND T1.DTINICIO <= "
					+ "CASE WHEN BAS.TIPFOLHA <> 'C' THEN :DATFIM "
					+ "ELSE (SELECT TO_CHAR(SNK_DATE_ADD(SNK_DATE_ADD(REFERENCIA, 'MM', 1), 'DD', -1)) "
					+ "FROM TFPBAS WHERE CODEMP = BAS.CODEMP AND CODFUNC = BAS.CODFUNC AND TIPFOLHA = 'R') END");
			// The taker row must be open-ended or end on or after the period start, which is the
			// reference itself or, for type 'C', the reference of the 'R' payroll.
			query.append(" AND (T1.DTFIM IS NULL OR T1.DTFIM >= "
					+ "CASE WHEN BAS.TIPFOLHA <> 'C' THEN :REFERENCIA "
					+ "ELSE TO_CHAR((SELECT REFERENCIA FROM TFPBAS WHERE CODEMP = BAS.CODEMP "
					+ "AND CODFUNC = BAS.CODFUNC AND TIPFOLHA = 'R')) END))");
			if (!selecteds.equals("")) {
				query.append(" AND ");
				if (excluseSelecteds) {
					query.append("P.CODPARC NOT IN (" + selecteds + ")");
				} else {
					query.append("P.CODPARC IN (" + selecteds + ")");
				}
			}

			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			// Here the parameters are bound on the built NativeSql rather than on the provider; a
			// null reference also binds a null DATFIM.
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("DATFIM", referencia == null ? null : FolhaDateUtils.ultimoDiaMes(referencia));
			res = sql.executeQuery();
			JsonArray parcs = new JsonArray();
			while (res.next()) {
				JsonObject obj = new JsonObject();
				obj.addProperty("CODPARC", res.getBigDecimal("CODPARC"));
				obj.addProperty("NOMEPARC", res.getString("NOMEPARC"));
				parcs.add(obj);
			}
			return FolhaReturnObject.createSuccessReturnObject("tomadores", parcs, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {

			try {
				if (res != null) {
					res.close();
					res = null;
				}
			} catch (Exception e) {
				res = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public static JsonObject getCompensacoes(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			// Define a query SQL e as restrições
			StringBuffer query = new StringBuffer();
			query.append("SELECT");
			query.append(" COM.REFERENCIA");
			query.append(" ,COM.CODEMP");
			query.append(" ,COM.CODPARC");
			query.append(" ,COM.CODNATCOMP");
			query.append(" ,COM.VLRORIGINAL");
			query.append(" ,SAL.SALDOACOMPENSAR");
			query.append(" ,COM.DTRECOLHIMENTO");
			query.append(" ,COM.OBSERVACAO");
			// The registration type is "CNPJ" when the fiscal regime's CGCOUCEI is 'C' and "CEI"
			// for any other value, null included.
			query.append(" ,CASE WHEN FIS.CGCOUCEI= 'C' THEN 'CNPJ' ELSE 'CEI' END AS TIPINSCRICAO");
			query.append(" ,COM.DTALTER");
			query.append(" ,COM.CODUSU");
			query.append(" ,COM.NUCOMPENSACAO");
			query.append(" FROM");
			// The left join keeps compensations without balance rows, which then report a null
			// SALDOACOMPENSAR.
			query.append(" TFPCOM COM LEFT JOIN (SELECT VCO.NUCOMPENSACAO, VCO.DTCOMPENSACAO, VCO.VLRSALDO AS SALDOACOMPENSAR");
			query.append(" FROM TFPVCO VCO");
			// The current balance is the TFPVCO row with the latest DTCOMPENSACAO for the
			// compensation and, within that date, the highest SEQUENCIA.
			query.append(" WHERE VCO.DTCOMPENSACAO = (SELECT MAX(DTCOMPENSACAO)");
			query.append(" FROM TFPVCO");
			query.append(" WHERE NUCOMPENSACAO = VCO.NUCOMPENSACAO)");
			query.append(" AND SEQUENCIA = (SELECT MAX(SEQUENCIA)");
			query.append(" FROM TFPVCO");
			query.append(" WHERE NUCOMPENSACAO = VCO.NUCOMPENSACAO");
			query.append(" AND DTCOMPENSACAO = VCO.DTCOMPENSACAO)) SAL ON SAL.NUCOMPENSACAO = COM.NUCOMPENSACAO");
			query.append(" ,TSIEMP SEMP");
			query.append(" ,TFPEMP EMP");
			query.append(" ,TFPFIS FIS");
			query.append(" WHERE SEMP.CODEMP = COM.CODEMP");
			query.append(" AND EMP.CODEMP = COM.CODEMP");
			query.append(" AND FIS.CODREGFIS = EMP.CODREGFIS");

			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			rs = sql.executeQuery();
			JsonArray array = new JsonArray();
			while (rs.next()) {
				JsonObject obj = new JsonObject();
				obj.addProperty("REFERENCIA", rs.getTimestamp("REFERENCIA") != null ? sdf.format(rs.getTimestamp("REFERENCIA")) : null);
				obj.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
				obj.addProperty("CODPARC", rs.getBigDecimal("CODPARC"));
				obj.addProperty("CODNATCOMP", rs.getBigDecimal("CODNATCOMP"));
				obj.addProperty("TIPINSCRICAO", rs.getString("TIPINSCRICAO"));
				obj.addProperty("VLRORIGINAL", rs.getBigDecimal("VLRORIGINAL"));
				obj.addProperty("SALDOACOMPENSAR", rs.getBigDecimal("SALDOACOMPENSAR"));
				obj.addProperty("DTRECOLHIMENTO", rs.getTimestamp("DTRECOLHIMENTO") != null ? sdf.format(rs.getTimestamp("DTRECOLHIMENTO")) : null);
				obj.addProperty("OBSERVACAO", rs.getString("OBSERVACAO"));
				// Each row triggers three extra lookups on the same connection to fetch display
				// names; a null code produces "CODEMP = null", which matches no row, so the name
				// comes back as an empty string.
				obj.addProperty("EMPRESA", getDesc(jdbc, "TSIEMP", "NOMEFANTASIA", "CODEMP = " + rs.getString("CODEMP")));
				obj.addProperty("PARCEIRO", getDesc(jdbc, "TGFPAR", "NOMEPARC", "CODPARC = " + rs.getString("CODPARC")));
				obj.addProperty("NATUREZA", getDesc(jdbc, "TFPNCO", "DESCRNATCOMP", "CODNATCOMP = " + rs.getString("CODNATCOMP")));
				obj.addProperty("NUCOMPENSACAO", rs.getBigDecimal("NUCOMPENSACAO"));
				array.add(obj);
			}
			return FolhaReturnObject.createSuccessReturnObject("compensacoes", array, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public static JsonObject getCooperados(JdbcWrapper jdbc, JsonObject jsonInfo, Timestamp referencia) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			// Define a query SQL e as restrições
			StringBuffer query = new StringBuffer();
			// TFPGPS rows for the reference with CODPARC zero; the rows with a positive CODPARC
			// are the ones getRetencao lists.
			query.append("SELECT * FROM TFPGPS");
			query.append(" WHERE REFERENCIA = :REFERENCIA");
			query.append(" AND CODPARC = 0");

			sqlProvider.setSqlStatement(query.toString());
			sqlProvider.setNamedParameter("REFERENCIA", referencia);
			sql = sqlProvider.getNativeSql(jdbc);
			rs = sql.executeQuery();
			JsonArray array = new JsonArray();
			while (rs.next()) {
				JsonObject obj = new JsonObject();
				obj.addProperty("REFERENCIA", rs.getTimestamp("REFERENCIA") != null ? sdf.format(rs.getTimestamp("REFERENCIA")) : null);
				obj.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
				obj.addProperty("CODPARC", rs.getBigDecimal("CODPARC"));
				obj.addProperty("VLRDIGITADO", rs.getBigDecimal("VLRDIGITADO"));
				obj.addProperty("CREDITO", rs.getBigDecimal("CREDITO"));
				obj.addProperty("SALDO", rs.getBigDecimal("SALDO"));
				obj.addProperty("DEBITO", rs.getBigDecimal("DEBITO"));
				obj.addProperty("SEQUENCIA", rs.getBigDecimal("SEQUENCIA"));
				obj.addProperty("OBSERVACAO", rs.getString("OBSERVACAO"));
				// The company name is fetched per row with getDesc, adding one query for each
				// returned row.
				obj.addProperty("EMPRESA", getDesc(jdbc, "TSIEMP", "NOMEFANTASIA", "CODEMP = " + rs.getString("CODEMP")));
				array.add(obj);
			}
			return FolhaReturnObject.createSuccessReturnObject("cooperados", array, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {
			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}

		}
	}

	public static BigDecimal getSequenciaCooperado(JdbcWrapper jdbc, Timestamp referencia, BigDecimal codEmp, BigDecimal codParc) throws Exception {
		BigDecimal result = BigDecimal.ONE;
		NativeSql sql = null;
		// Returns the highest existing SEQUENCIA, not the next one, or 1 when none exists.
		// Example: sequences 1, 2 and 4 give 4. nullvalue is a macro rewritten for the
		// connection's dialect by MacroTranslator before parameters are bound.
		String query = "SELECT nullvalue(MAX(SEQUENCIA),1) AS SEQUENCIA FROM TFPGPS WHERE CODEMP=:CODEMP AND CODPARC=:CODPARC AND REFERENCIA=:REFERENCIA";
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			MacroTranslator.translate(jdbc.getDialect(), sql.getSqlBuf());
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODPARC", codParc);
			sql.setNamedParameter("REFERENCIA", referencia);

			rs = sql.executeQuery();
			if (rs.next()) {
				// An aggregate query always returns one row, so the initial value of one is
				// replaced by the query's own null-substituted result.
				result = rs.getBigDecimal("SEQUENCIA");
			}
		} catch (Exception e) {
			throw e;
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	public static JsonObject getRetencao(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			// Define a query SQL e as restrições
			StringBuffer query = new StringBuffer();
			// All TFPGPS rows with a positive partner code across every reference; DEBITODECTERC
			// is exposed under the key DEBITO13.
			query.append("SELECT REFERENCIA, CODEMP, CODPARC, VLRDIGITADO, CREDITO, SALDO, DEBITO, DEBITODECTERC FROM TFPGPS");
			query.append(" WHERE CODPARC > 0");
			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			rs = sql.executeQuery();
			JsonArray array = new JsonArray();
			while (rs.next()) {
				JsonObject obj = new JsonObject();
				obj.addProperty("REFERENCIA", rs.getTimestamp("REFERENCIA") != null ? sdf.format(rs.getTimestamp("REFERENCIA")) : null);
				obj.addProperty("CODEMP", rs.getBigDecimal("CODEMP"));
				obj.addProperty("CODPARC", rs.getBigDecimal("CODPARC"));
				obj.addProperty("VLRDIGITADO", rs.getBigDecimal("VLRDIGITADO"));
				obj.addProperty("CREDITO", rs.getBigDecimal("CREDITO"));
				obj.addProperty("SALDO", rs.getBigDecimal("SALDO"));
				obj.addProperty("DEBITO", rs.getBigDecimal("DEBITO"));
				obj.addProperty("DEBITO13", rs.getBigDecimal("DEBITODECTERC"));
				obj.addProperty("EMPRESA", getDesc(jdbc, "TSIEMP", "NOMEFANTASIA", "CODEMP = " + rs.getString("CODEMP")));
				obj.addProperty("PARCEIRO", getDesc(jdbc, "TGFPAR", "NOMEPARC", "CODPARC = " + rs.getString("CODPARC")));
				array.add(obj);
			}
			return FolhaReturnObject.createSuccessReturnObject("retencoes", array, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public static JsonObject getEmpresasRetencao(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		ResultSet res = null;

		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();

			// Define a query SQL e as restrições
			StringBuilder query = new StringBuilder();
			// Same columns as getEmpresas but with no code filter and the list returned under
			// "empresas".
			query.append("SELECT CODEMP, NOMEFANTASIA, CGC FROM TSIEMP");

			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			res = sql.executeQuery();
			JsonArray emps = new JsonArray();
			while (res.next()) {
				JsonObject emp = new JsonObject();
				emp.addProperty("CODEMP", res.getBigDecimal("CODEMP"));
				emp.addProperty("NOMEFANTASIA", res.getString("NOMEFANTASIA"));
				emps.add(emp);
			}
			return FolhaReturnObject.createSuccessReturnObject("empresas", emps, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {

			try {
				if (res != null) {
					res.close();
					res = null;
				}
			} catch (Exception e) {
				res = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public static JsonObject getParceiros(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			// Define a query SQL e as restrições
			StringBuffer query = new StringBuffer();
			query.append("SELECT NOMEPARC, CODPARC");
			// Only partners with a non-null ATIVO are listed, and the output uses the lower-case
			// keys "nome" and "codparc".
			query.append(" FROM TGFPAR WHERE ATIVO IS NOT NULL");

			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			rs = sql.executeQuery();
			JsonArray array = new JsonArray();
			while (rs.next()) {
				JsonObject obj = new JsonObject();
				obj.addProperty("nome", rs.getString("NOMEPARC"));
				obj.addProperty("codparc", rs.getBigDecimal("CODPARC"));
				array.add(obj);
			}
			return FolhaReturnObject.createSuccessReturnObject("parceiros", array, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	public static JsonObject getNaturezas(JdbcWrapper jdbc, JsonObject jsonInfo) throws Exception {
		FolhaSqlProvider sqlProvider = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sqlProvider = new FolhaSqlProvider.FolhaSqlProviderBuilder().setJsonInfo(jsonInfo).useAsSubSelect()
					.setOracle(jdbc.isOracle()).build();
			// Define a query SQL e as restrições
			StringBuffer query = new StringBuffer();
			// Every nature of compensation, unfiltered, returned under "naturezas".
			query.append("SELECT CODNATCOMP, DESCRNATCOMP");
			query.append(" FROM TFPNCO");

			sqlProvider.setSqlStatement(query.toString());
			sql = sqlProvider.getNativeSql(jdbc);
			rs = sql.executeQuery();
			JsonArray array = new JsonArray();
			while (rs.next()) {
				JsonObject obj = new JsonObject();
				obj.addProperty("CODNATCOMP", rs.getBigDecimal("CODNATCOMP"));
				obj.addProperty("DESCRNATCOMP", rs.getString("DESCRNATCOMP"));
				array.add(obj);
			}
			return FolhaReturnObject.createSuccessReturnObject("naturezas", array, sqlProvider);
		} catch (Exception e) {
			throw e;
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
	}

	/**
	 * Builds "SELECT campo FROM tabela WHERE where" from the given texts and returns the column
	 * from the first row: an empty string when no row matches and null when the column itself is
	 * null. It uses the caller's connection and frees only its statement and result set.
	 */
	private static String getDesc(JdbcWrapper jdbc, String tabela, String campo, String where) throws Exception {
		String result = "";
		NativeSql sql = null;
		String query = "SELECT " + campo + " FROM " + tabela + " WHERE " + where;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql(query);
			rs = sql.executeQuery();

			if (rs.next()) {
				result = rs.getString(campo);
			}
		} catch (Exception e) {
			throw e;
		} finally {

			try {
				if (rs != null) {
					rs.close();
					rs = null;
				}
			} catch (Exception e) {
				rs = null;
				e.printStackTrace();
			}
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}
		return result;
	}

	/**
	 * Joins the property of each element with commas, as in [{CODEMP:"1"},{CODEMP:"5"}] giving
	 * "1,5"; a null array gives "", and a missing property appears as the text "null".
	 */
	public static String getListFromJson(JsonArray selecteds, String property) {
		String list = "";
		if (selecteds != null) {
			for (int i = 0; i < selecteds.size(); i++) {
				if (!"".equals(list)) {
					list += ",";
				}
				list += JsonUtils.getString(selecteds.get(i).getAsJsonObject(), property);
			}
		}
		return list;
	}

	/**
	 * Each value is parsed as a BigDecimal and reprinted with toPlainString, so " 10 " becomes
	 * "10" and "1E+2" becomes "100"; a missing value is written as "null" and a non-numeric one
	 * throws NumberFormatException. A null or empty array gives "".
	 */
	private static String getNumericListFromJson(JsonArray selecteds, String property) {
		StringBuilder list = new StringBuilder();
		if (selecteds != null) {
			for (int i = 0; i < selecteds.size(); i++) {
				if (list.length() > 0) {
					list.append(",");
				}
				String value = JsonUtils.getString(selecteds.get(i).getAsJsonObject(), property);
				list.append(value == null ? "null" : new BigDecimal(value.trim()).toPlainString());
			}
		}
		return list.toString();
	}

	public static String validarIntegracaoGPS(BigDecimal codEmp, Timestamp referencia, JdbcWrapper jdbc) throws Exception {
		String validacao = "";
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			// Looks for a TGFFIN entry of the company dated at the reference with the literal
			// NUMNOTA and DESDOBRAMENTO shown; only the first row is examined, and an empty
			// message means no conflict.
			sql.appendSql("SELECT NUFIN FROM TGFFIN");
			sql.appendSql(" WHERE CODEMP = :CODEMP");
			sql.appendSql(" AND DHMOV = :DHMOV");
			sql.appendSql(" AND NUMNOTA = 2100");
			sql.appendSql(" AND DESDOBRAMENTO = 'N'");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("DHMOV", referencia);

			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal nuFin = rs.getBigDecimal("NUFIN");
				if (nuFin != null) {
					validacao = "Já existe financeiro de número único ( " + nuFin + " ) integrado!";
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Here the statement is released before the result set is closed, the reverse of the
			// order used by the lookup methods above.
			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close();
				rs = null;
			}
		}
		return validacao;
	}

	public String validarIntegracaoFGTSInd(BigDecimal codEmp, BigDecimal codFunc, String tipFolha, Timestamp referencia, boolean booGerando,
			JdbcWrapper jdbc) throws Exception {
		String validacao = "";
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			// Checks the FGTS financial number stored in TFPBAS for one employee, company, payroll
			// type and reference; only the first row is examined and an empty message means none
			// is recorded.
			sql.appendSql("SELECT BAS.NUFINFGTS AS NUFIN");
			sql.appendSql(" FROM TFPBAS BAS");
			sql.appendSql(" WHERE BAS.CODEMP > 0");
			sql.appendSql(" AND BAS.REFERENCIA = :REFERENCIA");
			sql.appendSql(" AND BAS.CODEMP = :CODEMP");
			sql.appendSql(" AND BAS.TIPFOLHA = :TIPFOLHA");
			sql.appendSql(" AND BAS.CODFUNC = :CODFUNC");

			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();
			if (rs.next()) {
				BigDecimal nuFin = rs.getBigDecimal("NUFIN");
				if (nuFin != null) {
					// While generating, the message ends with a question so the caller can ask for
					// confirmation; otherwise it is a plain notice.
					if (booGerando) {
						validacao = "Já existe financeiro de número único ( " + nuFin + " ) integrado! Deseja continuar?";
					} else {
						validacao = "Já existe financeiro de número único ( " + nuFin + " ) integrado!";
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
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
		}
		return validacao;
	}

	public void validarIntegracaoFGTSGeral(BigDecimal codEmp, String tipFolha, String referencia, JdbcWrapper jdbc) throws Exception {
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT BAS.NUFINFGTS AS NUFIN");
			sql.appendSql(" FROM TFPBAS BAS");
			sql.appendSql(" WHERE BAS.CODEMP > 0");
			sql.appendSql(" AND BAS.REFERENCIA = :REFERENCIA");
			sql.appendSql(" AND BAS.CODEMP = :CODEMP");
			sql.appendSql(" AND BAS.TIPFOLHA = :TIPFOLHA");

			// The reference arrives as text and is converted with TimeUtils.toDate before binding;
			// unlike validarIntegracaoFGTSInd this check covers every employee of the company and
			// raises a registered error instead of returning a message.
			sql.setNamedParameter("REFERENCIA", new Timestamp(TimeUtils.toDate(referencia)));
			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("TIPFOLHA", tipFolha);

			rs = sql.executeQuery();
			// Only the first matching TFPBAS row is examined, so a null NUFINFGTS there passes
			// even if a later row has one.
			if (rs.next()) {
				BigDecimal nuFin = rs.getBigDecimal("NUFIN");
				if (nuFin != null) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00703",
							new Exception("Já existe financeiro de número único ( " + nuFin + " ) integrado!"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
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
		}
	}

	public void validarIntegracaoDARF(BigDecimal codEmp, BigDecimal codFunc, String tipFolha, Timestamp referencia, JdbcWrapper jdbc)
			throws Exception {
		ResultSet rs = null;
		NativeSql sql = null;

		try {
			boolean temCodFunc = codFunc != null;

			// The SQL text is loaded from the "queValidaFinan" resource under sql/guias/darf/, and
			// its FOLHAS and FUNCIONARIO comment markers are replaced with extra filters.
			sql = FolhaUtils.getNativeSql(jdbc, "sql/guias/darf/", "queValidaFinan");
			sql.replaceSQLComment("FOLHAS", "AND TIPFOLHA =:TIPFOLHA");
			if(temCodFunc) {
				sql.replaceSQLComment("FUNCIONARIO", "AND CODFUNC =:CODFUNC");
			}
			sql.setNamedParameter("TIPFOLHA", tipFolha);
			sql.setNamedParameter("REFERENCIA", referencia);
			sql.setNamedParameter("CODEMP", codEmp);
			// CODFUNC is bound only when its filter was inserted above, so the parameter set
			// matches the SQL text; with no employee the check covers the whole company.
			if(temCodFunc) {
				sql.setNamedParameter("CODFUNC", codFunc);
			}

			rs = sql.executeQuery();
			if (rs.next()) {
				// The first row's NUFINIRRF decides the result: a value raises the registered
				// error, null lets the check pass.
				BigDecimal nuFin = rs.getBigDecimal("NUFINIRRF");
				if (nuFin != null) {
					throw SKError.registry(TSLevel.ERROR, "PES_E01532",
							new Exception("Já existe financeiro de número único ( " + nuFin + " ) integrado!"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			// Frees the result set and statement through DBUtils while the caller keeps ownership
			// of the connection.
			DBUtils.closeConnections(rs, sql);
		}
	}

}

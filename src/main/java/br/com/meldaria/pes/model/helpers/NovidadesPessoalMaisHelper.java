/*
 * Keeps a list of news items in one JSON document, shaped as a maxId counter plus an itens array,
 * read from a URL and written back through LambdaHelper. Every change reads the whole document,
 * edits it in memory and sends the whole document back. Item dates are stamped with the shared sdf
 * format, and the filter parses them with that format. Both shared formats are only used under a
 * lock on the instance.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.io.IOUtils;

public class NovidadesPessoalMaisHelper {

	/**
	 * Sent as the version field of every upload.
	 */
	public final static float version = 1.0f;
	
	/**
	 * SimpleDateFormat is not thread-safe; every use of these shared static instances here
	 * locks on the instance.
	 */
	public final static SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm.ss");
	public final static SimpleDateFormat sdfData = new SimpleDateFormat("dd/MM/yyyy");
	
	/**
	 * Formats with sdf, so stored item dates have the form dd/MM/yyyy HH:mm.ss.
	 */
	private static String formatar(Object data) {
		synchronized (sdf) {
			return sdf.format(data);
		}
	}
	
	private static Date parse(SimpleDateFormat formato, String texto) throws ParseException {
		synchronized (formato) {
			return formato.parse(texto);
		}
	}
	
	// Função para obter a lista de novidades
	public static JsonArray getNovidades(JsonObject filtro) throws Exception {
		// When the fetched content is JSON null, an empty document is used instead, so reading
		// never fails just because nothing has been stored yet.
		JsonObject novidades = getNovidadesFromS3(); // Obtem o arquivo de novidades no servidor
		if (novidades == null) {
			novidades = initNovidades(); // Caso novidades ainda seja nulo, inicializa com objeto básico
		}
		JsonArray itens = JsonUtils.getJsonArray(novidades, "itens");
		
		// Se houver filtro, deve filtragem de dados dentro de itens
		if (filtro != null) {
			// Turns true only when at least one criterion is actually given. Empty strings count
			// as absent, so a filter with no usable criterion returns the full list.
			boolean deveFiltrar = false;
			String dhAlterDe  = JsonUtils.getString(filtro, "dhAlterDe");
			String dhAlterAte = JsonUtils.getString(filtro, "dhAlterAte");
			Boolean published = filtro.has("published") ? JsonUtils.getBoolean(filtro, "published") : null;
			Timestamp dhDe = null;
			Timestamp dhAte = null;
			if (dhAlterAte != null && !dhAlterAte.isEmpty()) {
				deveFiltrar = true;
				// Parsed with the date-only format; the bound is midnight at the start of the
				// following day, so items from the whole of that day are included.
				Calendar cal = Calendar.getInstance();
				cal.setTime(parse(sdfData, dhAlterAte));
				cal.add(Calendar.DAY_OF_MONTH, 1);
				dhAte = new Timestamp( cal.getTimeInMillis() );
			}
			if (dhAlterDe != null && !dhAlterDe.isEmpty()) {
				deveFiltrar = true;
				// A start day D becomes midnight at the start of D, so the range kept is from
				// midnight of D up to, but not including, midnight after the end day.
				dhDe = new Timestamp( parse(sdfData, dhAlterDe).getTime() );
			}
			if (published != null) {
				deveFiltrar = true;
			}
			
			if (deveFiltrar) {
				JsonArray newItens = new JsonArray();
				Iterator<JsonElement> ite = itens.iterator();
				while (ite.hasNext()) {
					JsonObject item = ite.next().getAsJsonObject();
					Boolean publishedItem = JsonUtils.getBoolean(item, "published");
					String dateString = JsonUtils.getString(item, "date");
					// While filtering, every item needs a date that parses with sdf; otherwise the
					// ParseException stops the whole call.
					Timestamp date = new Timestamp( parse(sdf, dateString).getTime() );
					if (dhDe != null && date.before(dhDe)) {
						continue;
					}
					if (dhAte != null && !date.before(dhAte)) {
						continue;
					}
					if (published != null && published != publishedItem) {
						continue;
					}
					newItens.add(item);
				}
				
				return newItens;
			}
		}
		
		return itens; 
	}
	
	// Função para adicionar uma nova novidade. Recebe uma novidade sem ID. Os IDs são auto-gerados.
	public static JsonObject addNovidade(JsonObject novidade) throws Exception {
		JsonObject novidades = getNovidadesFromS3(); // Obtem o arquivo de novidades no servidor
		if (novidades == null) {
			novidades = initNovidades(); // Caso novidades ainda seja nulo, inicializa com objeto básico
		}
		
		// Throws if the document has no maxId. A document from initNovidades starts at 0, so its
		// first item gets id 1.
		BigDecimal maxId = JsonUtils.getBigDecimal(novidades, "maxId");
		JsonArray itens = JsonUtils.getJsonArray(novidades, "itens");
		
		// The new id is maxId + 1; for maxId 4 the item gets id 5 and the stored maxId also
		// becomes 5. Any id or date in the input is overwritten.
		novidade.addProperty("id", maxId.add(BigDecimal.ONE) );
		novidade.addProperty("date", formatar(TimeUtils.getNow()));
		
		itens.add(novidade);
		// Re-attaches the same array that the new item was appended to.
		novidades.add("itens", itens);
		novidades.addProperty("maxId", maxId.add(BigDecimal.ONE) );
		
		sendNovidadesToS3(novidades);
		
		return novidade;
	}
	
	// Função para Atualizar uma novidade. Recebe uma novidade no mesmo formato de retorno da função getNovidades.
	public static JsonObject updateNovidade(JsonObject novidade) throws Exception {
		JsonObject novidades = getNovidadesFromS3(); // Obtem o arquivo de novidades no servidor
		// Unlike add, nothing is initialized here: updating requires a stored document.
		if (novidades == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01101",
          new Exception("Não é possível atualizar um registro inexistente."));
		}
		
		BigDecimal id = JsonUtils.getBigDecimal(novidade, "id");
		novidade.addProperty("date", formatar(TimeUtils.getNow()));
		
		JsonArray itens = JsonUtils.getJsonArray(novidades, "itens");
		JsonArray newItens = new JsonArray();
		Iterator<JsonElement> ite = itens.iterator();
		while (ite.hasNext()) {
			JsonObject item = ite.next().getAsJsonObject();
			BigDecimal itemId = JsonUtils.getBigDecimal(item, "id");
			// compareTo ignores scale, so ids 5 and 5.0 match. Every item with that id is replaced
			// by the input object, in place. If no id matches, the list is uploaded unchanged.
			if (itemId.compareTo(id) == 0) {
				newItens.add(novidade);
			} else {
				newItens.add(item);
			}
		}
		
		novidades.add("itens", newItens);
		
		sendNovidadesToS3(novidades);
		
		return novidade;
	}
	
	// Função para Apagar Novidades.
	public static void deleteNovidades(JsonArray novidades) throws Exception {
		
		JsonObject novidadesFromS3 = getNovidadesFromS3(); // Obtem o arquivo de novidades no servidor
		if (novidadesFromS3 == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01102",
          new Exception("Não é possível apagar registros inexistentes."));
		}
		
		// Keyed by id, so duplicate ids in the input collapse into one entry.
		HashMap<BigDecimal, JsonObject> novidadesMap = new HashMap<BigDecimal, JsonObject>();
		Iterator<JsonElement> iteNovidades = novidades.iterator();
		while (iteNovidades.hasNext()) {
			JsonObject nov = iteNovidades.next().getAsJsonObject();
			BigDecimal id = JsonUtils.getBigDecimal(nov, "id");
			nov.addProperty("date", formatar(TimeUtils.getNow()));
			novidadesMap.put(id, nov);
		}
		
		JsonArray itens = JsonUtils.getJsonArray(novidadesFromS3, "itens");
		JsonArray newItens = new JsonArray();
		Iterator<JsonElement> ite = itens.iterator();
		while (ite.hasNext()) {
			JsonObject item = ite.next().getAsJsonObject();
			BigDecimal itemId = JsonUtils.getBigDecimal(item, "id");
			// Keeps only stored items whose id is absent from the request, and their order is
			// preserved.
			if (novidadesMap.get(itemId) == null) {
				newItens.add(item);
			} 
		}
		
		novidadesFromS3.add("itens", newItens);
		
		sendNovidadesToS3(novidadesFromS3);
		
	}
	
	public static void changePublished(JsonArray novidades, boolean published) throws Exception {
		
		JsonObject novidadesFromS3 = getNovidadesFromS3(); // Obtem o arquivo de novidades no servidor
		if (novidadesFromS3 == null) {
			throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01103",
          new Exception("Não é possível publicar registros inexistentes."));
		}
		
		// Only the ids of the input objects are used; their other fields are ignored.
		HashMap<BigDecimal, JsonObject> novidadesMap = new HashMap<BigDecimal, JsonObject>();
		Iterator<JsonElement> iteNovidades = novidades.iterator();
		while (iteNovidades.hasNext()) {
			JsonObject nov = iteNovidades.next().getAsJsonObject();
			BigDecimal id = JsonUtils.getBigDecimal(nov, "id");
			novidadesMap.put(id, nov);
		}
		
		JsonArray itens = JsonUtils.getJsonArray(novidadesFromS3, "itens");
		JsonArray newItens = new JsonArray();
		Iterator<JsonElement> ite = itens.iterator();
		while (ite.hasNext()) {
			JsonObject item = ite.next().getAsJsonObject();
			BigDecimal itemId = JsonUtils.getBigDecimal(item, "id");
			// Matching items get the new flag and the current date; all other items keep their
			// fields, and the order is preserved.
			if (novidadesMap.get(itemId) != null) {
				item.addProperty("date", formatar(TimeUtils.getNow()));
				item.addProperty("published", published);
			}
			newItens.add(item);
		}
		
		novidadesFromS3.add("itens", newItens);
		
		sendNovidadesToS3(novidadesFromS3);
		
	}
	
	public static JsonObject getNovidadesFromS3() throws Exception{
		boolean ok = false;
		URL url = null;
		InputStream is = null;
		// The location comes from the pes.novidades.url system property, with a local default.
		String s3 = System.getProperty("pes.novidades.url", "http://localhost:8098/pacotes/novidades/novidades.json");
		JsonObject novidades = null;
		int connCount = 0;
		boolean connected = false;
		try {
			while (!ok) {
				try {	
					url = new URL(s3);
					// Ate 3 tentativas de abrir a conexao
					for(connCount = 0; connCount < 3; connCount++){
						if(!connected){
							try {
								is = url.openStream();
								connected = true;
							} catch (Exception e) {
								connected = false;
							}
						} else
							break;
					}

					// After three failed attempts, the registered PES_E01104 error is thrown
					// instead of the underlying exception.
					if(!connected){
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01104",
                new Exception("Não foi possível criar conexão com o servidor da Amazon. <br> "
										+ "Isto pode estar ocorrendo devido à bloqueios de firewall, proxy ou instabilidade de sua internet."
										+ "<br> Acesse o log para mais informações e procure o provedor de infraestrutura de rede (TI) para verificação. <br>(Connection Timeout)"));
					}
					// Every path through the body either sets ok or throws, so the outer loop runs
					// only once.
					ok = true;
				} catch (MalformedURLException e) {
					System.out.println("MalformedURLException " + s3);
					throw e;
				} catch(IOException e) {
					System.out.println("IOException " + s3);
					ok = true;
					throw e;
				}
			}

			// Reads the whole body and decodes it as UTF-8 before parsing; non-object JSON fails
			// in getAsJsonObject.
			byte[] cloudData = IOUtils.toByteArray(is);
			JsonElement element = new JsonParser().parse(new String(cloudData,"UTF-8"));
			
			if (element != null && !element.isJsonNull())
				novidades = element.getAsJsonObject();
		} finally {
			// Closes the stream on every exit path, including a failure while parsing.
			if(is != null){
				is.close();
				is = null;
			}
		}
		
		return novidades;
	}
	
	public static void sendNovidadesToS3(JsonObject novidades) throws Exception {
		try {
			// Wraps the whole document as the pkg field, together with a fixed package name and
			// type and the class version, and posts it to the URL registered for updateFormulaPkg.
			String url = LambdaHelper.getUrl("updateFormulaPkg");
			JsonObject body = new JsonObject();
			body.add("pkg", novidades);
			body.addProperty("pkgName", "novidades");
			body.addProperty("version", version);
			body.addProperty("pkgType", "novidades");

			LambdaHelper.callLambda(url, null, body);
		} catch (Exception e) {
			// The error is printed here and still rethrown, so callers know the upload did not
			// complete.
			e.printStackTrace();
			throw e;
		}
	}
	
	/**
	 * Builds an empty document: maxId 0 and an empty itens array.
	 */
	public static JsonObject initNovidades() {
		JsonObject novidades = new JsonObject(); // Inicializa com objeto básico
		JsonArray itens = new JsonArray();
		novidades.addProperty("maxId", BigDecimal.ZERO);
		novidades.add("itens", itens);
		return novidades;
	}
	
}

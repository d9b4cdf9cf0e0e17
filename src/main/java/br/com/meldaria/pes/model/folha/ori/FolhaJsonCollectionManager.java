package br.com.meldaria.pes.model.folha.ori;

import br.com.meldaria.pes.model.folha.exceptions.FolhaChecksumDoesntMatchException;
import br.com.meldaria.pes.model.folha.ori.documents.FolhaJsonVectorialDocument;
import br.com.meldaria.pes.model.folha.ori.exceptions.VocabularyKeyNotFoundException;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIDocument;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIPreProcessor;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIQuery;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORITerm;
import br.com.meldaria.pes.model.folha.ori.interfaces.ORIVocabulary;
import br.com.meldaria.pes.model.folha.ori.queries.VectorialQuery;
import br.com.meldaria.pes.model.folha.ori.terms.GenVectorialTerm;
import br.com.meldaria.pes.model.folha.ori.vocabularies.GenVectorialVocabulary;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * Loads a JSON package index, checks its SHA-256 checksum, then builds a vector model over the
 * packages. The constructor checks integrity only; recover must run before submit.
 */
public class FolhaJsonCollectionManager {
	private static final String TRACE_PREFIX = "[FolhaJsonCollectionManager]";
	private final File file;
	private final JsonObject content;
	private final String version;
	private final String checksum;
	private final ORIVocabulary generalVocabulary;
	private final ORIPreProcessor preProcessor;
	private final Map<Long, ORIDocument> collection;
	
	/**
	 * Objetos desta classe vão ser responsáveis por indexar os documentos contendo as informações sobre "Folha de Pagamento" que serão utilizados para o motor de busca.
	 * Possuem um vocabulário para a análise de similaridade com as consultas do usuário.<br/> 
	 * A classe consegue realizar a validação da integridade do arquivo previamente a criação do índice por meio do checksum <b>SHA-256</b> existente no cabeçalho do arquivo
	 * <p>
	 * O formato do arquivo pra indexação deve ser o seguinte:
	 * </p>
	 * <pre>
	 * {
	 *     "version": "",
	 *     "checksum": "",
	 *     "packages": [
	 *         {
	 *             "id": 0,
	 *             "name": "",
	 *             "version": "",
	 *             "keywords": ""
	 *         },
	 *     ]
	 * }
	 * </pre>
	 * @throws FolhaChecksumDoesntMatchException 
	 */
	public FolhaJsonCollectionManager(String pathToDocBase) throws FolhaChecksumDoesntMatchException{
		if (pathToDocBase != null && !pathToDocBase.isEmpty()){
			this.file = new File(pathToDocBase);
			// canRead is false both for a missing file and for an unreadable one, so both cases
			// get this error.
			if (!this.file.canRead()){
				throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00230",
						new IllegalArgumentException("Arquivo não existe ou a aplicação não consegue acessa-lo para leitura"));
			}
		}else{
			throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00229",
					new IllegalArgumentException("Caminho para o documento de indexação deve ser informado"));
		}
		this.generalVocabulary = new GenVectorialVocabulary();
		this.preProcessor = new PreProcessor();
		this.collection = new HashMap<Long, ORIDocument>(200);
		
		BufferedReader reader = null;
		try {
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String entrada = "";
			StringBuilder sb = new StringBuilder();
			// readLine strips the line terminators, so the hash covers the content joined with no
			// newlines. Re-indenting or reflowing the file leaves the checksum valid.
			while ((entrada = reader.readLine()) != null) {
				sb.append(entrada);
			}
			JsonParser jsonParser = new JsonParser();
			//TODO: tratar exceção quando o arquivo de indexação está incorreto(malformed), irá gerar uma JsonSyntaxException
			this.content = jsonParser.parse(sb.toString()).getAsJsonObject();
			// A missing "version" or "checksum" key makes get return null, and getAsString then
			// throws a NullPointerException, not one of the mapped errors.
			this.version = content.get("version").getAsString();
			this.checksum = content.get("checksum").getAsString();
			
			// [CHECKSUM] calculate and compare checksums 
			entrada = sb.toString() + "meldaria-validation";
			// Only the first "checksum":"…", pair is removed, together with its trailing comma.
			// This works only with no whitespace around the colon and a purely alphanumeric value.
			entrada = entrada.replaceFirst("\\\"checksum\\\":\\\"[a-zA-Z0-9]*\\\",", "");
			trace(entrada);
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			// BigInteger.toString(16) gives lowercase hex with leading zeros dropped. A digest
			// starting 0x0a… becomes "a…", so the stored checksum must be written the same way.
			byte[] digest = new BigInteger(1, md.digest(entrada.getBytes("UTF-8"))).toString(16)
					.getBytes("UTF-8");
			byte[] fileChecksum = this.checksum.getBytes("UTF-8");
			// Comparison is on exact bytes, so an uppercase hex checksum fails.
			if (!this.compareChecksums(digest, fileChecksum)) {
				throw (FolhaChecksumDoesntMatchException) SKError.registry(TSLevel.ERROR, "PES_E00234",
						new FolhaChecksumDoesntMatchException("O arquivo de indexação foi corrompido ou modificado externamente"));
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00231",
					new IllegalStateException("Arquivo de indexação de pacotes e fórmulas não foi encontrado"));
		} catch (IOException e) {
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00232",
					new IllegalStateException("Falha ao ler o arquivo de indexação"));
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "PES_E00233",
					new IllegalStateException("Não foi possível encontrar o algoritmo de checksum do arquivo de indexação"));
		} finally {
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException e) {
					e.printStackTrace();
					System.out.println("Falha ao encerrar leitura do arquivo de indexação");
				}
				reader = null;
			}
		}
	}

	public void recover() throws IOException, IllegalArgumentException, VocabularyKeyNotFoundException{
		trace("Inicializando indexação de pacotes disponíveis");
		JsonObject obj;
		// Each package needs id, name, version and keywords; a missing key throws a
		// NullPointerException here.
		for(JsonElement e : this.content.get("packages").getAsJsonArray()){
			obj = e.getAsJsonObject();
			FolhaJsonVectorialDocument fjvd = new FolhaJsonVectorialDocument(obj.get("id").getAsLong(), obj.get("name").getAsString(),
					obj.get("version").getAsString(), obj.get("keywords").getAsString(), preProcessor, generalVocabulary);
			fjvd.parse();
			// Keyed by id, so a duplicate id overwrites the earlier package and is not counted
			// twice in the idf total.
			collection.put(fjvd.getId(), fjvd);
		}
		// [tf-idf]calc idfs
		for (Map.Entry<String, ORITerm> entry : this.generalVocabulary.getEntrySet()) {
			((GenVectorialTerm) entry.getValue()).calcIdf(this.collection.size());
		}
		// The idf step above must finish before the document weights below, since tf-idf uses each
		// term's idf.
		this.generalVocabulary.traceVocabulary();
		for (ORIDocument d : collection.values()) {
			FolhaJsonVectorialDocument aux = (FolhaJsonVectorialDocument) d;
			aux.calcTFIDFs();
			aux.calcNorma();
		}
	}
	
	/**
	 * Efetua a consulta de "Folha de Pagamento" parecidas e retorna uma lista com seus respectivos valores de similaridade para a querie ORIQuery query
	 * 
	 * @param query A consulta realizada pelo usuário
	 * @return HashMap<ORIDocument, Double> representando os documentos de indexação e suas similaridades com o texto de consulta
	 */
	public HashMap<ORIDocument, Double> submit(ORIQuery query) {
		((VectorialQuery)query).setGenVocab((GenVectorialVocabulary)this.generalVocabulary);
		try {
			((VectorialQuery)query).calcTFIDFs();
		} catch (VocabularyKeyNotFoundException ex) {
			ex.printStackTrace();
		}
		// Every package gets a score, including 0 for no shared terms.
		HashMap<ORIDocument, Double> result = new HashMap<ORIDocument, Double>(this.collection.size());
		for (ORIDocument d : this.collection.values()) {
			double res = query.calcSimilarity(d);
			result.put(d, res);
		}
		return result;
	}
	
	/**
	 * Returns false at once on a length difference, so a digest missing a leading zero never
	 * matches a padded checksum.
	 */
	private boolean compareChecksums(final byte[] first, final byte[] second) {
		if (first.length != second.length) {
			return false;
		}
		for (int i = 0; i < first.length; i++) {
			if (first[i] != second[i]) {
				return false;
			}
		}
		return true;
	}
	
	private void trace(String trace) {
		System.out.println(TRACE_PREFIX + trace);
	}
}

package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.FolhaEncrypter;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.tables.processos.ProcessoManager;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.meldaria.util.Base64Impl;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Blob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * Classe para gerenciar arquivos do projeto
 *
 */
public class FileUtils {

	public static final String PNG = "image/png";
	public static final String JPEG = "image/jpeg";
	public static final String PDF = "application/pdf";

	private static final String dbVersions = "4.1";

	/**
	 * Mapeamento do conteúdo inicial de arquivos folha, atualmente somente
	 * para o new
	 *
	 * Deve se adicionar informações no JsonObject equivalente a respectiva tabela: [tabela] = String em formato JsonObject
	 * */
	private static Map<String, String> defaultContent;

	/**
	 * This may run again from basicInit when a table is missing. If ProcessoManager fails, the map
	 * keeps whatever it had and the error is only printed.
	 */
	private static void initDefaultContent() {
		if(defaultContent == null){
			defaultContent = new HashMap<>();
		}

		try {
			JsonObject defaultJson = ProcessoManager.getDefaultJsonFile();
			defaultContent.put("newprocessos", defaultJson.toString());
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	private static final int DIMENSION = 200;

	public static final int IMG_MAX_SIZE = 150000;

	public static File folhaFolder;

	static {
		// This runs at class load so "newprocessos" has default content before the first
		// basicInit.
		initDefaultContent();
	}

	/**
	 * Obtem um arquivo via nome
	 *
	 * @param fileName
	 *            Nome do arquivo a ser procurado
	 *
	 * @return Objeto JsonObject referente ao arquivo, caso exista.
	 *
	 * @throws Exception
	 *             Em caso de problemas de acesso ao arquivo ou problemas de
	 *             decriptação
	 */
	public static JsonObject GetFile(String fileName) throws Exception {
		File file = getFile(fileName);
		if (file != null && file.exists()) {
			String jsonFile = readEncryptedFile(file);

			// This throws if the decrypted content is not a JSON object.
			return new JsonParser().parse(jsonFile).getAsJsonObject();
		} else {
			throw (IOException) SKError.registry(TSLevel.ERROR, "PES_E00279",
					new IOException("Arquivo " + fileName + " não encontrado"));
		}
	}

	/**
	 *
	 * Método para realizar leitura de arquivo. Se o arquivo não existir, um será
	 * criado com conteúdo padrão
	 *
	 * @param tabela Arquivo a ser manipulado
	 * @return FolhaFile
	 * 		Objeto contendo o Json do Arquivo
	 *
	 * */
	public static FolhaFile createOrAccessFile(String tabela) throws Exception{
		// basicInit guarantees that the file exists and is on the current dbVersions before it is
		// read.
		File file = basicInit(tabela);

		String jsonFile = readEncryptedFile(file);
		JsonObject json = new JsonParser().parse(jsonFile).getAsJsonObject();

		return new FolhaFile(tabela, json);
	}

	/**
	 *
	 * Método para salvar o arquivo via tabela e json
	 *
	 * @param tabela Arquivo a ser utilizado
	 * @param data Objeto contendo o json que será salvo
	 *
	 *
	 *  */
	public static void saveFile(String tabela, JsonObject data) throws Exception {
		File file = basicInit(tabela);
		// The write replaces the whole file with the encrypted JSON, and FileOutputStream
		// truncates it first.
		encryptFile(file, data.toString());
	}

	/**
	 * Obtem uma imagem a partir do arquivo
	 *
	 * @param image
	 *            Objeto com a imagem em formato Blob
	 *
	 * @return String com a imagem em base64
	 *
	 * @throws Exception
	 *             Caso haja erros ao processar a imagem
	 */
	public static String GetImage(Blob image) throws Exception {
		return GetBase64(image, PNG);
	}

	/**
	 * Obtem um arquivo em Base64
	 *
	 * @param blob
	 *            BLOB contendo a imagem
	 * @param fileType
	 *            Tipo do arquivo no MimeType,
	 *
	 *            Exemplo: Tipo: Imagem png Mimetype: image/png
	 *
	 * @return String em base64 do arquivo
	 *
	 * @throws Exception
	 *             Caso algum erro ocorra ao processar o arquivo.
	 */
	public static String GetBase64(Blob blob, String fileType) throws Exception {
		String result = "";
		byte[] data = getBlobAsByte(blob);

		if (data != null && data.length > 0) {

			// Only PNG and JPEG above IMG_MAX_SIZE bytes are scaled. Other mime types are encoded
			// unchanged whatever their size.
			if (data.length > IMG_MAX_SIZE && (PNG.equals(fileType)
					|| JPEG.equals(fileType))) {
				data = scaleImage(getBlobAsByte(blob));
			}

			result = "data:" + fileType + ";base64,"
					+ Base64Impl.encode(data).replace("\n", "");
		}
		return result;
	}

	public static String GetBase64(byte[] data, String fileType) throws SQLException {
		String result = "";

		if (data != null) {
			result = "data:" + fileType + ";base64,"
					+ Base64Impl.encode(data).replace("\n", "");
		}
		return result;
	}

	/**
	 * Redimensiona a imagem caso seja muito grande
	 *
	 * @param originalImg
	 *            Imagem original
	 *
	 * @return byte[] contendo a imagem redimensionada
	 *
	 * @throws Exception
	 *             Em caso de problemas com ImageIO
	 */
	public static byte[] scaleImage(byte[] originalImg) throws Exception {

		if(originalImg == null){
			return null;
		}

		byte[] imageInByte = null;
		ByteArrayInputStream bis = null;
		ByteArrayOutputStream bos = null;
		BufferedImage scaledImg = null;
		Graphics2D g = null;

		try {
			bis = new ByteArrayInputStream(originalImg);
			BufferedImage image = null;

			try {
				image = ImageIO.read(bis);
			} catch (Exception e) {
				return new byte[0];
			}

			int w = image.getWidth();
			int h = image.getHeight();

			// When w equals h, the ratio is 1.0 and both sides map to DIMENSION.
			boolean wSmaller = (w < h) ? true : false;

			double aspRatio = (wSmaller) ? ((double) h / (double) w) : ((double) w / (double) h);

			// The longer side becomes aspRatio*DIMENSION and the shorter side becomes DIMENSION.
			// For example, 800x400 gives a ratio of 2.0 and a 400x200 canvas.
			scaledImg = new BufferedImage(getCorrectValue(w, h, aspRatio), getCorrectValue(h, w, aspRatio),
					BufferedImage.TYPE_INT_ARGB);

			do {

				w /= 2;
				h /= 2;

				// Once either side would drop below DIMENSION, both sides are pinned to the target
				// size so the loop can end. The loop exits only when neither w nor h is DIMENSION
				// after an iteration is false, that is, when one side equals DIMENSION.
				if (w < DIMENSION || h < DIMENSION) {
					w = (!wSmaller) ? (int) (aspRatio * DIMENSION) : DIMENSION;
					h = (wSmaller) ? h * (int) (aspRatio * DIMENSION) : DIMENSION;
				}

				g = scaledImg.createGraphics();
				g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);

				g.drawImage(image, 0, 0, getCorrectValue(w, h, aspRatio), getCorrectValue(h, w, aspRatio), null);

				g.dispose();
			} while (w != DIMENSION && h != DIMENSION);

			bos = new ByteArrayOutputStream();

			try {
				ImageIO.write(scaledImg, "png", bos);
			} catch (IOException ex) {
				ImageIO.write(scaledImg, "jpg", bos);
			} catch (Exception e) {
				return new byte[0];
			}

			bos.flush();
			imageInByte = bos.toByteArray();
		} catch (IOException e) {
			e.printStackTrace();
			return new byte[0];
		} finally {

			if (bos != null) {
				bos.close();
			}
			if (bis != null) {
				bis.close();
			}

			if (g != null) {
				g.dispose();
			}
		}

		return imageInByte;
	}

	/**
	 * Salva uma foto de funcionário no banco de dados
	 *
	 * @param image
	 *            Imagem em Base64
	 *
	 * @param codEmp
	 *            Código da empresa do funcionário
	 *
	 * @param codFunc
	 *            Código do funcionário
	 *
	 * @return String em Base64 da imagem.
	 *
	 * @throws Exception
	 *             Erro na conversão da imagem
	 */
	public static String saveFoto(String image, BigDecimal codEmp,
	                              BigDecimal codFunc) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		NativeSql sql = null;
		byte[] imgBytes = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			image = image.replace("data:image/png;base64,", "");
			image = image.replace("data:image/jpeg;base64,", "");

			imgBytes = Base64Impl.decode(image);

			// The threshold is checked against the length of the Base64 text, not the decoded
			// bytes. Base64 is about 4/3 of the byte size, so scaling starts near 112500 bytes.
			if (image.length() > IMG_MAX_SIZE) {
				imgBytes = scaleImage(imgBytes);
			}

			// An empty result from scaleImage, meaning an unreadable image, leaves the stored
			// IMAGEM untouched.
			if (imgBytes != null && imgBytes.length != 0) {
				/*
				 * Se imagem for vazia não atualizar
				 */
				sql = new NativeSql(jdbc);

				sql.appendSql(
						"UPDATE TFPFUN " + "SET IMAGEM = :IMAGEM " + "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);

				sql.setNamedParameter("IMAGEM", imgBytes);
				sql.executeUpdate();
			}

			// If imgBytes is null or empty, this encodes that value and the returned URI carries
			// an empty payload.
			image = Base64Impl.encode(imgBytes).replace("\n", "");
		} catch (Exception e) {
			e.printStackTrace();

			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		// The prefix is always png, even when a JPEG was sent and not scaled.
		return "data:image/png;base64," + image;
	}

	/**
	 * Salva uma foto de vínculo PJ no banco de dados
	 *
	 * @param image
	 *            Imagem em Base64
	 *
	 * @param codEmp
	 *            Código da empresa do vínculo
	 *
	 * @param codVPJ
	 *            Código do vínculo PJ
	 *
	 * @return String em Base64 da imagem.
	 *
	 * @throws Exception
	 *             Erro na conversão da imagem
	 */
	public static String saveFotoVinculoPJ(String image, BigDecimal codEmp,
	                              BigDecimal codVPJ) throws Exception {

		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;

		NativeSql sql = null;
		byte[] imgBytes = null;

		try {
			hnd = JapeSession.open();

			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);

			image = image.replace("data:image/png;base64,", "");
			image = image.replace("data:image/jpeg;base64,", "");

			imgBytes = Base64Impl.decode(image);

			if (image.length() > IMG_MAX_SIZE) {
				imgBytes = scaleImage(imgBytes);
			}

			if (imgBytes.length != 0) {
				/*
				 * Se imagem for vazia não atualizar
				 */
				sql = new NativeSql(jdbc);

				sql.appendSql(
						"UPDATE TFPVPJ " + "SET IMAGEM = :IMAGEM " + "WHERE CODEMP = :CODEMP AND CODVPJ = :CODVPJ");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODVPJ", codVPJ);

				sql.setNamedParameter("IMAGEM", imgBytes);

				sql.executeUpdate();
			}

			image = Base64Impl.encode(imgBytes).replace("\n", "");
		} catch (Exception e) {
			e.printStackTrace();

			throw e;
		} finally {
			JapeSession.close(hnd);
			jdbc.closeSession();

			if (sql != null) {
				NativeSql.releaseResources(sql);
				sql = null;
			}
		}

		return "data:image/png;base64," + image;
	}

	private static int getCorrectValue(int value, int other, double aspRatio) {
		return (value > other) ? (int) (aspRatio * DIMENSION) : DIMENSION;
	}

	public static byte[] getBlobAsByte(Blob blob) throws SQLException {

		if (blob != null) {
			// Blob positions start at 1. The cast to int limits this to blobs under 2 GB.
			return blob.getBytes(1, (int) blob.length());
		}

		return null;
	}

	private static File basicInit(String tabela) throws Exception {
		if (folhaFolder == null || !folhaFolder.exists()) {
			createFolhaFolder();
		}

		if (!defaultContent.containsKey(tabela)) {
			initDefaultContent();
		}

		File file = getFile(tabela);

		// Both a missing file and a zero-length file are recreated under the current version
		// suffix, and they are seeded from defaultContent only when the table has an entry there.
		// A table with no default keeps an empty file, and reading it later leaves decrypt with no
		// bytes.
		if (file == null || file.length() == 0) {
			file = new File(folhaFolder + "/" + tabela + dbVersions + ".folha");
			boolean created = file.createNewFile();

			if ((created || file.length() == 0) && defaultContent.containsKey(tabela)) {
				String content = defaultContent.get(tabela);

				JsonObject json = new JsonParser().parse(content).getAsJsonObject();
				json.add("configs", new JsonObject());
				encryptFile(file, json.toString());
			}
		} else {
			// This strips ".folha" and the table name, so "newprocessos4.1.folha" leaves "4.1".
			// Any other remainder counts as an older version and triggers the migration below.
			String name = file.getName().replace(".folha", "").replace(tabela, "");
			if (!name.equals(dbVersions)) {
				String jsonFile = readEncryptedFile(file);
				JsonObject json = new JsonParser().parse(jsonFile).getAsJsonObject();
				JsonObject configs = json.getAsJsonObject("configs");

				// The old "configs" object is read before the delete so it can be carried into the
				// fresh default content. If the delete fails, the old file stays in place and an
				// error is raised.
				boolean result = file.delete();

				if (!result) {
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00205", new Exception("Erro ao atualizar arquivo"));
				}

				file = new File(folhaFolder + "/" + tabela + dbVersions + ".folha");
				boolean created = file.createNewFile();

				// Content is written only when createNewFile reports a new file. If a file with
				// the current name already existed, it is returned as is.
				if (created) {
					String content = defaultContent.get(tabela);

					if (content != null) {
						json = new JsonParser().parse(content).getAsJsonObject();
						json.add("configs", configs);
					}
					encryptFile(file, json.toString());
				}
			}
		}

		return file;
	}

	public static File getFile(String table) {
		if (folhaFolder == null || !folhaFolder.exists()) {
			createFolhaFolder();
		}

		for (File file : folhaFolder.listFiles()) {
			// The match is by substring, so the first listed file whose name contains the table
			// name wins. A table name that is part of another table's name can pick the wrong
			// file, and listFiles gives no guaranteed order.
			if (file.getName().contains(table)) {
				return file;
			}
		}
		return null;
	}

	private static String folhaFolder() {
		String dir = System.getProperty("user.dir");
		// This appends a separator only when user.dir does not already end with one, giving
		// "<user.dir>/folha/".
		return dir + (File.separator.equals(dir.substring(dir.length() - 1, dir.length())) ? "" : File.separator)
				+ "folha" + File.separator;
	}

	public static void createFolhaFolder() {
		folhaFolder = new File(folhaFolder());

		folhaFolder.mkdir();
	}

	/**
	 * Ler conteúdo do arquivo criptografado
	 *
	 * @param file
	 *            Arquivo criptografado
	 *
	 * @return Conteúdo decriptado do arquivo
	 *
	 * @throws Exception
	 *             Erro em caso de problemas com a criptografia.
	 */
	private static String readEncryptedFile(File file) throws Exception {
		FileInputStream fis = null;
		List<Byte> bytes = new ArrayList<>();

		try {

			fis = new FileInputStream(file);
			int b = 0;

			// The file is read one byte at a time into boxed Bytes and then copied to a primitive
			// array for decrypt.
			while ((b = fis.read()) != -1) {
				bytes.add((byte) (b));
			}

			byte[] bs = new byte[bytes.size()];

			for (int i = 0; i < bytes.size(); i++) {
				bs[i] = bytes.get(i);
			}

			return FolhaEncrypter.decrypt(bs);
		} catch (Exception e) {
			throw e;
		} finally {
			if (fis != null) {
				fis.close();
			}
		}
	}

	private static void encryptFile(File file, String data) throws Exception {
		FileOutputStream writer = null;

		try {

			writer = new FileOutputStream(file);

			byte[] bs = FolhaEncrypter.encrypt(data);

			writer.write(bs);
		} catch (Exception e) {
			throw e;
		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	public static String getDbversions() {
		return dbVersions;
	}

	public static String fileToBase64String(File file) throws IOException {
		byte[] bytesArray = org.apache.commons.io.FileUtils.readFileToByteArray(file);

		return Base64Impl.encode(bytesArray);
	}

	public static File getTempFolder() throws Exception{
		ServiceContext ctx = ServiceContext.getCurrent();

		if(ctx != null){
			return ctx.getTempFolder();
		}

		return null;
	}
}

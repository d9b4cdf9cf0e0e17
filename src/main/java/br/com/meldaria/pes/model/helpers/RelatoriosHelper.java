/*
 * Turns JasperReports templates stored as ArquivoRelatorio rows into PDFs, and adds a few PDFBox
 * merge helpers. For a report code, each stored file's text is written to a configured folder or
 * to the working directory. Its declared parameters are filled from a JSON object through
 * getParametersType, and it is compiled to a .jasper file beside its source. The row with
 * SEQUENCIA 1 is also compiled in memory as the main report, which getPdf fills over a proxied
 * connection from the MGEDS data source and exports as PDF bytes. The three methods that read
 * stored rows open a JapeSession and close it in finally, while the stream overload of
 * getBytePdfRelatorio compiles without touching disk.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.skw.environment.utils.EnvironmentUtil;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.ServiceLocator;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.sql.DataSource;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.pdfbox.exceptions.COSVisitorException;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.util.PDFMergerUtility;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class RelatoriosHelper {

	/**
	 * Returns the PDF as a base64 data URI, or null when the code resolves to zero. It throws
	 * through relatorioNaoCarregado when no file is stored for the code or none has SEQUENCIA 1.
	 */
	public static String getPdfRelatorio(JsonObject paramsJson, String parametroCodigos) throws Exception {
		JapeSession.SessionHandle hnd = null;
		String retorno = null;
		JdbcWrapper jdbc = null;
		String path = "";
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			BigDecimal codDocument = null;
			// Only plain numerals without leading zeros are taken as the code itself: "42" becomes
			// 42, while "042" or "FPRELX" is looked up as a parameter name. A null argument fails
			// here with NullPointerException.
			if(parametroCodigos.matches("[1-9][0-9]*|0")) {
				codDocument = new BigDecimal(parametroCodigos);
			} 
			else {
				codDocument = ((BigDecimal)MGECoreParameter.getParameter(parametroCodigos));
				if(codDocument == null)
					throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01543", new Exception("Parâmetro #"+parametroCodigos+"# não configurado."));
			}
			// A code of zero, or 0.00 since compareTo ignores scale, means no report is
			// configured, so null is returned and the finally still closes the session.
			if(codDocument == null || BigDecimal.ZERO.compareTo(codDocument) == 0) return null;
			String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");			
			Collection<DynamicVO> arquivosRelatorioVO = dwfFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ArquivoRelatorio", "this.NURFE = ?", new Object[] {codDocument}));
			Map<String, Object> params = new HashMap<>();
			if (!arquivosRelatorioVO.isEmpty()) {
				String diretorio = null;
				String nomeArquivo = null;
				String mainFile = null;
				JasperReport mainReport = null;
				if(FileUtils.folhaFolder == null || !FileUtils.folhaFolder.exists()) {
					FileUtils.createFolhaFolder();
				}
				// A value of only a single blank counts as unset, leaving diretorio null so files
				// resolve against the working directory.
				if(pastaPadrao != null && !pastaPadrao.equals("") && !pastaPadrao.equals(" ")) {
					diretorio = pastaPadrao;
					String separator = File.separator;
					// Appends a separator only when one is missing, so "/opt/rel" becomes
					// "/opt/rel/" and "/opt/rel/" is left unchanged.
					if(diretorio.charAt(diretorio.length()-1) != separator.charAt(separator.length()-1)) {
						diretorio += File.separator;
					}
				}
				for (DynamicVO arqVO : arquivosRelatorioVO) {
					nomeArquivo = arqVO.asString("NOME");
					// Every occurrence of "groovy" in the template text becomes "java", for
					// example language="groovy" becomes language="java", before both parameter
					// reading and compilation.
					String dataString = new String(arqVO.asBlob("ARQUIVOBIN"), "UTF-8");
					dataString = dataString.replace( "groovy","java");
					// All files share one params map, so parameters declared in subreports are
					// added too. A later file declaring the same name overwrites the earlier
					// value.
					getParametersType(dataString, paramsJson, params);
					File file = new File(diretorio, nomeArquivo);
					// Remembered so the catch block can print which file was being written when an
					// IOException occurs.
					if(file != null )
						path = file.getPath();
					if(!file.exists())
						file.createNewFile();
					// FileOutputStream truncates any existing file, so each call rewrites the
					// template from the database copy.
					Writer fos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));					
					fos.write(dataString);
					fos.close();
					String newDir = diretorio;
					if(diretorio == null) newDir = "";
					// Only the SEQUENCIA 1 row becomes the in-memory main report. If several rows
					// have it, the last one iterated wins. The other rows exist only as .jasper
					// files in the same directory.
					if (arqVO.asInt("SEQUENCIA") == 1) {
						// Drops the last six characters of the name, so "folha.jrxml" compiles to
						// "folha.jasper". A name shorter than six characters throws
						// StringIndexOutOfBoundsException.
						JasperCompileManager.compileReportToFile(newDir + nomeArquivo, newDir + nomeArquivo.substring(0, nomeArquivo.length() - 6) + ".jasper");
						mainReport = JasperCompileManager.compileReport(newDir + nomeArquivo);
						mainFile = arqVO.asString("NOME").substring(0, arqVO.asString("NOME").length() - 6);
					} else {
						JasperCompileManager.compileReportToFile(newDir + nomeArquivo, newDir + nomeArquivo.substring(0, nomeArquivo.length() - 6) + ".jasper");
					}
				}
				// relatório principal	
				if(mainReport == null && mainFile == null) {
					relatorioNaoCarregado(parametroCodigos);
				} 
				byte[] pdf = getPdf(mainReport, mainFile, params, jdbc);
				// The prefix lets callers use the string directly as a data URI for a PDF.
				retorno = "data:application/pdf;base64,"+Base64Impl.encode(pdf);
				
			} 
			else {
				relatorioNaoCarregado(parametroCodigos);
			}
		} catch (Exception e) {
			if(e instanceof IOException) {
				System.err.println(path);
			}
			throw e;
		} finally {
		    JapeSession.close(hnd);
		}
		return retorno;
	}
	/**
	 * Always throws, registering error PES_E01134 with a message naming the parameter so a user
	 * can check its configuration.
	 */
	private static void relatorioNaoCarregado(String parametro) throws Exception {
		StringBuilder builder = new StringBuilder();
		builder.append("#Não foi possível# carregar o relatório. Verifique se ele está cadastrado e se o parâmetro *");
		builder.append(parametro);
		builder.append("* aponta para o relatario correto.");
		throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01134", new Exception(builder.toString()));			
	}
	
	/**
	 * Uses useAsFolder false, so nomeEmPDF is appended directly to the absolute path of caminho.
	 */
	public static void exportaRelJasperParaPDF(JsonObject paramsJson, String parametroCodigos, File caminho, String nomeEmPDF) throws Exception {
		exportaRelJasperParaPDF(paramsJson, parametroCodigos, caminho, nomeEmPDF, false);
	}

	/**
	 * Writes the PDF to disk instead of returning it. Unlike getPdfRelatorio, an unconfigured
	 * parameter, a zero code or an empty file list just returns without writing anything.
	 */
	public static void exportaRelJasperParaPDF(JsonObject paramsJson, String parametroCodigos, File caminho, String nomeEmPDF, boolean useAsFolder) throws Exception {
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			jdbc = dwfFacade.getJdbcWrapper();
			JdbcWrapperFolha.openSession(jdbc);
			BigDecimal codDocument = null;
			if(parametroCodigos.matches("[1-9][0-9]*|0")) {
				codDocument = new BigDecimal(parametroCodigos);
			} else {
				codDocument = ((BigDecimal)MGECoreParameter.getParameter(parametroCodigos));
			}
			if(codDocument == null || BigDecimal.ZERO.compareTo(codDocument) == 0) return;
			String pastaPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
			Collection<DynamicVO> arquivosRelatorioVO = dwfFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ArquivoRelatorio", "this.NURFE = ?", new Object[] {codDocument}));
			Map<String, Object> params = new HashMap<String, Object>();
			if (!arquivosRelatorioVO.isEmpty()) {
				String diretorio = null;
				String nomeArquivo = null;
				String mainFile = null;
				JasperReport mainReport = null;
				if(FileUtils.folhaFolder == null || !FileUtils.folhaFolder.exists()) {
					FileUtils.createFolhaFolder();
				}
				// Here the separator is added later, in newDir, so a path without a trailing
				// separator still works for compilation.
				if(pastaPadrao != null && !pastaPadrao.equals("") && !pastaPadrao.equals(" ")) {
					diretorio = pastaPadrao;
				}
				for (DynamicVO arqVO : arquivosRelatorioVO) {
					nomeArquivo = arqVO.asString("NOME");
					String dataString = new String(arqVO.asBlob("ARQUIVOBIN"), "UTF-8");
					dataString = dataString.replace( "groovy","java");
					getParametersType(dataString, paramsJson, params);
					File file = new File(diretorio, nomeArquivo);
					Writer fos = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));					
					fos.write(dataString);
					fos.close();
					// For example, "/opt/rel" gives "/opt/rel/". A null directory gives "" on the
					// next line, matching how new File(null, name) resolved the written file.
					String newDir = diretorio != null && !diretorio.endsWith(File.separator) ? diretorio + File.separator : diretorio;
					if(diretorio == null) newDir = "";
					if (arqVO.asInt("SEQUENCIA") == 1) {
						JasperCompileManager.compileReportToFile(newDir + nomeArquivo, newDir + nomeArquivo.substring(0, nomeArquivo.length() - 6) + ".jasper");
						mainReport = JasperCompileManager.compileReport(newDir + nomeArquivo);
						mainFile = arqVO.asString("NOME").substring(0, arqVO.asString("NOME").length() - 6);
					} else {
						JasperCompileManager.compileReportToFile(newDir + nomeArquivo, newDir + nomeArquivo.substring(0, nomeArquivo.length() - 6) + ".jasper");
					}
				}
				Connection conn = null;
				DataSource ds = (DataSource) ServiceLocator.getHome("java:/MGEDS", DataSource.class);
				conn = (Connection) Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},
						new ConnectionProxy(ds.getConnection()));
				try {
				byte[] pdf = getPdf(mainReport, mainFile, params, jdbc);
				FileOutputStream fos = null;
				try {
					String path = caminho.getAbsolutePath();
					// With useAsFolder, "/tmp/rel" and "a.pdf" give "/tmp/rel/a.pdf". Without it
					// they give "/tmp/rela.pdf".
					if(useAsFolder) { path += "/"; }
					path += nomeEmPDF;
					fos = new FileOutputStream(path);
					fos.write(pdf);
				} catch (IOException e) {
					e.printStackTrace();
					throw e;
				} finally {
					if (fos != null)
						fos.close();
				}
				jdbc.closeSession();
				} finally {
					conn.close();
				}
			}
		} catch (Exception e) {
			throw e;
		} finally {
		    JapeSession.close(hnd);
		}
		
	}
	
	/**
	 * Fills the main report with an empty data source, so only the caller's params reach it and no
	 * query rows are supplied by this method. It returns null when no file is stored for nuRfe.
	 */
	public static byte[] getBytePdfRelatorio(Map<String, Object> params, BigDecimal nuRfe) throws Exception {
		JapeSession.SessionHandle hnd = null;
		byte[] pdfByte = null;
		try {
			hnd = JapeSession.open();
			EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
			// Rejects nuRfe whenever BigDecimalUtil.isEmpty reports it empty, before any query
			// runs.
			if(BigDecimalUtil.isEmpty(nuRfe)){
				throw new Exception("Nenhum relatrio foi informado para gerao do Resumo da Folha. Verifique o parmetro FPRELRESFOLHA");
			}
			Collection<DynamicVO> arquivosRelatorioVO = dwfFacade
					.findByDynamicFinderAsVO(new FinderWrapper("ArquivoRelatorio", "this.NURFE = ?", new Object[] {nuRfe}));
			if (!arquivosRelatorioVO.isEmpty()) {
				String diretorio = null;
				String nomeArquivo = null;
				JasperReport mainReport = null;
				if(FileUtils.folhaFolder == null || !FileUtils.folhaFolder.exists()) {
					FileUtils.createFolhaFolder();
				}
				// The folder comes from a different key than in the other methods, so both
				// settings must point where the templates may be written.
				String pastaPadrao = FolhaUtils.getParameterFolhaAsString("mgepes.pasta.padrao.relatorios.folha");
				if(pastaPadrao != null && !pastaPadrao.equals("") && !pastaPadrao.equals(" ")) {
					diretorio = pastaPadrao;
				}
				for (DynamicVO arqVO : arquivosRelatorioVO) {
					nomeArquivo = arqVO.asString("NOME");
					String dataString = new String(arqVO.asBlob("ARQUIVOBIN"), "UTF-8");
					dataString = dataString.replace( "groovy","java");
					File file = new File(diretorio, nomeArquivo);
					Writer out = null;
					Writer fos = null;
					// The writers are closed in finally even when writing fails, so the file
					// handle is not left open before compilation is attempted.
					try {
						out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
						fos = new BufferedWriter(out);					
						fos.write(dataString);
						fos.flush();
					} finally {
						EnvironmentUtil.close(fos);
						EnvironmentUtil.close(out);
					}
					String newDir = diretorio != null && !diretorio.endsWith(File.separator) ? diretorio + File.separator : diretorio;
					if(diretorio == null) newDir = "";
					if (arqVO.asInt("SEQUENCIA") == 1) {
						JasperCompileManager.compileReportToFile(newDir + nomeArquivo, newDir + nomeArquivo.substring(0, nomeArquivo.length() - 6) + ".jasper");
						mainReport = JasperCompileManager.compileReport(newDir + nomeArquivo);
					} else {
						JasperCompileManager.compileReportToFile(newDir + nomeArquivo, newDir + nomeArquivo.substring(0, nomeArquivo.length() - 6) + ".jasper");
					}
				}
				// relatório principal
				JasperPrint print = JasperFillManager.fillReport(mainReport, params, new JREmptyDataSource());
				
				pdfByte = JasperExportManager.exportReportToPdf(print);
			}
		}finally {
			JapeSession.close(hnd);
		}
		return pdfByte;
	}

	/**
	 * Compiles the report straight from the stream, with no files on disk. The connection is
	 * passed both as REPORT_CONNECTION, so subreports can use it, and as the fill source. It is
	 * closed once filling ends. The logged-in user's id is added as PCODUSULOGADO, and this mutates the
	 * caller's map.
	 */
	public static byte[] getBytePdfRelatorio(Map<String, Object> params, InputStream is) throws Exception {

        JasperReport mainReport = JasperCompileManager.compileReport(is);

        // A fresh connection is opened for each call, and only this method closes it.
        Connection connection = getConnection();
        JasperPrint print;
        try {

        params.put("REPORT_CONNECTION",connection);

        params.put("PCODUSULOGADO", AuthenticationInfo.getCurrent().getUserID());



            print = JasperFillManager.fillReport(mainReport, params, connection);
        } finally {
            connection.close();
        }
        
        // print is assigned only if fillReport returns. A fill failure leaves through the
        // exception after the connection is closed.
        return JasperExportManager.exportReportToPdf(print);
    }

    /**
     * Takes a pooled connection from the MGEDS data source and wraps it in a dynamic proxy whose
     * handler is a ConnectionProxy. The caller owns the result and must close it.
     */
    private static Connection getConnection() throws Exception, SQLException {

        DataSource ds = (DataSource) ServiceLocator.getHome("java:/MGEDS", DataSource.class);

        Connection conn = (Connection) java.lang.reflect.Proxy.newProxyInstance(
                Connection.class.getClassLoader(), new Class[] { Connection.class },
                new ConnectionProxy(ds.getConnection()));

        return conn;

    }

	/**
	 * Narrows the JSON number to the declared class. intValue and longValue drop the fraction, so
	 * 3.9 becomes 3, and they wrap on overflow, so 3000000000 as Integer becomes -1294967296.
	 * BigDecimal and any other class return the value unchanged.
	 */
	private static Object converteNumero(BigDecimal valor, String classe) {
		if (valor == null) return null;
		if ("java.lang.Integer".equals(classe)) return Integer.valueOf(valor.intValue());
		if ("java.lang.Long".equals(classe)) return Long.valueOf(valor.longValue());
		if ("java.lang.Double".equals(classe)) return Double.valueOf(valor.doubleValue());
		if ("java.lang.Float".equals(classe)) return Float.valueOf(valor.floatValue());
		return valor;
	}

	// Lê os parâmetros declarados no jrxml e preenche o mapa com os valores do JSON conforme o tipo de cada um
	private static void getParametersType(String xmlString, JsonObject params, Map<String, Object> paramsMap) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder builder;
		try {
			// External entities and external DTD loading are turned off, so parsing uses only the
			// stored template text.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			builder = factory.newDocumentBuilder();
			Document document = builder.parse(new InputSource(new StringReader(xmlString)));
			Element element = document.getDocumentElement();
			// Matches parameter elements at any depth, so parameters of nested datasets are read
			// as well as top-level ones.
			NodeList list = element.getElementsByTagName("parameter");
			if (list != null && list.getLength() > 0) {
				Node node;
				NamedNodeMap map;
				String nome;
				String classe;
				for (int i = 0; i < list.getLength(); i++) {
					node = list.item(i);
					map = node.getAttributes();
					// A parameter element lacking a name or class attribute makes getNamedItem
					// return null, and this throws NullPointerException.
					nome = map.getNamedItem("name").getNodeValue();
					classe = map.getNamedItem("class").getNodeValue();
					// Numeric values are read as BigDecimal and converted to the class the report
					// declares.
					if ("java.math.BigDecimal".equals(classe) || "java.lang.Integer".equals(classe) || "java.lang.Double".equals(classe) || "java.lang.Float".equals(classe) || "java.lang.Long".equals(classe)) {
						paramsMap.put(nome, converteNumero(JsonUtils.getBigDecimal(params, nome), classe));
					} else if ("java.util.Date".equals(classe)) {
						paramsMap.put(nome, JsonUtils.getTimestamp(params, nome));
					} else if ("java.sql.Time".equals(classe)) {
						// The time of day is taken from the JSON timestamp's milliseconds. An
						// absent value stays null instead of failing in the Time constructor.
						java.util.Date hora = JsonUtils.getTimestamp(params, nome);
						paramsMap.put(nome, hora == null ? null : new java.sql.Time(hora.getTime()));
					} else if ("java.lang.String".equals(classe)) {
						paramsMap.put(nome, JsonUtils.getString(params, nome));
					} else if ("java.lang.Boolean".equals(classe)) {
						paramsMap.put(nome, JsonUtils.getBoolean(params, nome));
					} else if ("java.sql.Timestamp".equals(classe)) {
						paramsMap.put(nome, JsonUtils.getTimestamp(params, nome));
					} else {
						// Any other declared class, such as java.util.List, aborts the whole
						// report with PES_E00048 naming that class.
						throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E00048", new Exception("Unable to classify parameter data type. Identified class: " + classe));
					}
				}
			} 
		} catch (Exception e) {
			throw e;
		}
	}

	/**
	 * Fills with a connection of its own and closes both it and the caller's JDBC session in
	 * finally, whether or not filling succeeds. Export runs only after both are closed.
	 */
	private static byte[] getPdf(JasperReport report, String sourceFile, Map<String, Object> params, JdbcWrapper jdbc) throws Exception {
		// relatório principal
		Connection conn = null;
		JasperPrint print = null;
		try {
			DataSource ds = (DataSource) ServiceLocator.getHome("java:/MGEDS", DataSource.class);
			conn = (Connection) java.lang.reflect.Proxy.newProxyInstance(Connection.class.getClassLoader(), new Class[] {Connection.class},new ConnectionProxy(ds.getConnection()));
			print = JasperFillManager.fillReport(report, params, conn);
		} catch (Exception e) {
			throw e;
		} finally {
			jdbc.closeSession();
			if (conn != null)
				conn.close();
		}

		return JasperExportManager.exportReportToPdf(print);
	}
	
	/**
	 * Creates the merger lazily and skips a null file, so a caller can start from null and chain
	 * calls with the returned instance.
	 */
	public static PDFMergerUtility addFileToMergePDF(PDFMergerUtility pmu, File file){
		if(pmu == null){
			pmu = new PDFMergerUtility();
		}
		if(file != null){

			pmu.addSource(file);
		}
		return pmu;
	}

	/**
	 * Writes an empty PDF with no pages to the given path, creating or overwriting it, and returns
	 * that File.
	 */
	public static File salvarArquivoUnicoParaMergePDF(String nomeArquivoUnico) throws IOException, COSVisitorException{
		File arquivoMergeado = new File(nomeArquivoUnico);

		PDDocument pdDoc = new PDDocument();

		pdDoc.save(arquivoMergeado);

		pdDoc.close();

		return arquivoMergeado;
	}



	/**
	 * Sends merged output to a stream over arquivoMergeado, truncating that file first. The name
	 * set below is built without a separator, so file "/tmp/out" and nomePDF "rel" give
	 * "/tmp/outrel.pdf".
	 */
	public static void setaArquivoEMergeiaPDF(PDFMergerUtility fileMergeDoc,File arquivoMergeado, String nomePDF, File file) throws FileNotFoundException, IOException, COSVisitorException {
		FileOutputStream fosArquivoMergeado = new FileOutputStream(arquivoMergeado);

		fileMergeDoc.setDestinationStream(fosArquivoMergeado);

		fileMergeDoc.setDestinationFileName(file.getAbsolutePath() + nomePDF +".pdf");

		fileMergeDoc.mergeDocuments();
	}
}

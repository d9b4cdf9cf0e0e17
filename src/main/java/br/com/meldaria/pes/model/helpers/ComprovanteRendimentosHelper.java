/*
 * Manages an employee's income statement documents, stored as PDF bytes in TFPCOMPREND. It can
 * list the stored base years, render the statement as a base64 report, email a PDF, and save or
 * replace a PDF built from a base64 image. salvarComprovante runs buildPDF first, then getCPF,
 * then verificaExistenciaBD, and then either inserts a row or calls
 * atualizarComprovanteRendimentos. The email path either wraps a supplied image with buildPDF or
 * generates the report through getComprovanteRendimentos. Each query method opens its own
 * NativeSql on the caller's JdbcWrapper and releases it in finally, so the helper holds no
 * connection state between calls.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.exceptions.NoEmailException;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lowagie.text.Document;
import com.lowagie.text.Image;
import com.lowagie.text.pdf.PdfWriter;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.ResultSet;

import javax.mail.util.ByteArrayDataSource;

import org.apache.commons.codec.binary.Base64;

public class ComprovanteRendimentosHelper {
	/**
	 * Read once when the class loads and sent unchanged as the IMAGEM report parameter each time a
	 * statement is generated.
	 */
	public static String IMAGEM = FolhaUtils.readStringFromFile(FolhaUtils.class,"BrasaoBrasil.txt");

	//Retorna os anos com o documento importado referente a um funcionario
	public JsonArray getAnosComInforme(BigDecimal codEmp,
			BigDecimal codFunc,boolean ehApp, JdbcWrapper jdbc) throws Exception {
		JsonArray anos = new JsonArray();
		NativeSql sql = null;
		ResultSet rs = null;

		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT ANOBASE FROM TFPCOMPREND WHERE CPF = :CPF ORDER BY ANOBASE DESC");

			// getCPF returns "" when the employee row is missing and null when the CPF column is
			// NULL, and the check below rejects both with PES_E00953 before the query runs.
			String cpf = getCPF(codEmp,codFunc,jdbc);

			if(cpf == null || ("").equals(cpf)) {
				throw SKError.registry(TSLevel.ERROR, "PES_E00953", new Exception("Funcionário sem cpf cadastrado!"));
			}

			sql.setNamedParameter("CPF", cpf);

			rs = sql.executeQuery();

			while (rs.next()) {
				JsonObject ano = new JsonObject();
				// The app gets objects shaped like {"ANO":2023}, and other callers get
				// {"value":2023,"data":2023}, in newest-first order because of the ORDER BY.
				if(ehApp) {
					ano.addProperty("ANO", rs.getBigDecimal("ANOBASE"));
				}
				else {
					ano.addProperty("value", rs.getBigDecimal("ANOBASE"));
					ano.addProperty("data", rs.getBigDecimal("ANOBASE"));
				}
				anos.add(ano);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close(); 
				rs = null;
			}
		}

		return anos;
	}

	//Cria o documento base64 referente ao informe no parametro "documento" 
	public JsonObject getComprovanteRendimentos(BigDecimal codEmp, BigDecimal codFunc, BigDecimal anoBase, JdbcWrapper jdbc) throws Exception {
		JsonObject obj = new JsonObject();

		JsonObject paramsJson = new JsonObject();
		// intValue drops any fraction, and the date range is built from the BigDecimal's text, so
		// anoBase 2023 gives ANOINICIO "01/01/2023" and ANOFIM "31/12/2023".
		paramsJson.addProperty("CODEMP", codEmp.intValue());
		paramsJson.addProperty("CODFUNC", codFunc.intValue());
		paramsJson.addProperty("ANOBASE", anoBase.intValue());
		paramsJson.addProperty("IMAGEM", IMAGEM);
		paramsJson.addProperty("ANOINICIO","01/01/"+anoBase);
		paramsJson.addProperty("ANOFIM","31/12/"+anoBase);

		System.out.println(paramsJson);
		String base64 = RelatoriosHelper.getPdfRelatorio(paramsJson, "FPRELATCOMPREND");

		obj.addProperty("DOCUMENTO", base64);
		obj.addProperty("FILENAME", "Comprovante de Rendimentos");
		obj.addProperty("FILETYPE", "application/pdf");

		return obj;
	}

	//Envia o informe pro email cadastrado para o funcionário, quando do app ou portalrh, cria o informe
	public JsonObject enviarComprovanteRendimentosEmail(BigDecimal codEmp, BigDecimal codFunc, String base64,
			BigDecimal anoBase, boolean ehAppOuPortalRh, JdbcWrapper jdbc) throws Exception {
		byte[] pdfBytes = null;
		ByteArrayDataSource pdf = null;
		JsonObject response = new JsonObject();
		boolean erro = false;
		String nomeFunc = "";
		String mensagem = "";
		
		try {
			EmailHelper emailHelper = new EmailHelper();
			
			nomeFunc = getNomeFuncionario(codEmp, codFunc, jdbc);

			// A missing or empty address fails with PES_E01461 before any PDF is built or
			// generated.
			String email = EmailHelper.getEmailDestinatario(codEmp, codFunc, true);

			if(email == null || ("").equals(email)) {
				throw SKError.registry(TSLevel.ERROR, "PES_E01461",
						new NoEmailException(codEmp, codFunc));
			}

			// Outside the app or portal, the caller's base64 is treated as an image and wrapped
			// into a PDF. Otherwise that argument is ignored and the report is generated again.
			if(!ehAppOuPortalRh) {
				ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
				buildPDF(base64, outputStream); 
				
				pdfBytes = outputStream.toByteArray();
				
				pdf = new ByteArrayDataSource(pdfBytes, "application/pdf");
			}
			else {
				JsonObject obj = getComprovanteRendimentos(codEmp, codFunc, anoBase, jdbc);
				base64 = JsonUtils.getString(obj,"DOCUMENTO");
				
				if(base64 == null || ("").equals(base64)) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00954", new Exception("Informe de rendimento ainda não foi gerado!"));
				}

				// Strips a data-URI header if one is present, because the decoder expects bare
				// base64.
				base64 = base64.replace("data:application/pdf;base64,", "");
				
				pdf = new ByteArrayDataSource(Base64Impl.decode(base64), "application/pdf");
			}
			
			emailHelper.enviarComprovanteRendimentos(codEmp, codFunc, email, pdf);
			
			// Only app or portal callers get a confirmation text, and other successful calls leave
			// MENSAGEM as "".
			if(ehAppOuPortalRh) {
				mensagem = "Seu Informe de Rendimentos referente ao ano de "+anoBase+", foi enviado para o e-mail "+email;
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			// The finally block fills the response on both paths, but because the exception is
			// rethrown, only a successful call returns it to the caller.
			mensagem = e.getMessage();
			erro = true;
			throw e;
		}
		finally {
			response.addProperty("CODFUNC",codFunc);
			response.addProperty("CODEMP",codEmp);
			response.addProperty("NOMEFUNC", nomeFunc);
			response.addProperty("ERRO", erro);
			response.addProperty("MENSAGEM", mensagem);
		}
		
		return response;

	}

	//Tenta salvar o informe no banco de dados, caso ja exista atualiza o informe anteriormente salvo 
	public void salvarComprovante(BigDecimal codEmp, BigDecimal codFunc, BigDecimal anoBase, String base64, JdbcWrapper jdbc) throws Exception{
		NativeSql sql = null;
		try {
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			// Building the PDF first means an undecodable image fails before any database access.
			buildPDF(base64, outputStream);

			byte[] pdfBytes = outputStream.toByteArray();

			String cpf = getCPF(codEmp,codFunc,jdbc);

			// Existence is matched on CODEMP, CODFUNC, ANOBASE and CPF together, so if the stored
			// CPF differs for the same employee and year, a second row is inserted instead of an
			// update.
			boolean existeBD = verificaExistenciaBD(codEmp,codFunc,anoBase,cpf,jdbc);

			if(existeBD) {
				atualizarComprovanteRendimentos(codEmp,codFunc,anoBase,cpf,pdfBytes,jdbc);
			}
			else {
				sql = new NativeSql(jdbc);

				sql.appendSql("INSERT INTO TFPCOMPREND(");
				sql.appendSql("CODEMP, CODFUNC, CPF, ANOBASE, ");
				sql.appendSql("DOCUMENTO, FILETYPE, FILENAME");
				sql.appendSql(") VALUES(");
				sql.appendSql(":CODEMP, :CODFUNC, :CPF, :ANOBASE, ");
				sql.appendSql(":DOCUMENTO, :FILETYPE, :FILENAME");
				sql.appendSql(")");

				sql.setNamedParameter("CODEMP", codEmp);
				sql.setNamedParameter("CODFUNC", codFunc);
				sql.setNamedParameter("ANOBASE", anoBase);
				sql.setNamedParameter("CPF", cpf);
				sql.setNamedParameter("DOCUMENTO", pdfBytes);
				sql.setNamedParameter("FILETYPE", "application/pdf");
				sql.setNamedParameter("FILENAME", "comprovante_rendimentos");

				sql.executeUpdate();
			}
		}
		catch(Exception e) {
			e.printStackTrace();
			throw e;
		}
		finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	//Atualiza o informe caso já exista um salvo no banco de dados
	private void atualizarComprovanteRendimentos(BigDecimal codEmp, BigDecimal codFunc, BigDecimal anoBase, String cpf, byte[] pdf, JdbcWrapper jdbc) throws Exception{
		NativeSql sql = null;
		try{
			sql = new NativeSql(jdbc);
			sql.appendSql("UPDATE TFPCOMPREND SET ");
			// Only DOCUMENTO is replaced, and FILETYPE and FILENAME keep their values from the
			// insert.
			sql.appendSql("DOCUMENTO = :DOCUMENTO ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ANOBASE = :ANOBASE AND CPF = :CPF");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("ANOBASE", anoBase);
			sql.setNamedParameter("CPF", cpf);
			sql.setNamedParameter("DOCUMENTO", pdf);

			sql.executeUpdate();

		}
		catch(Exception e){
			e.printStackTrace();
			throw e;
		}
		finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
		}
	}

	//Verifica se já existe um informe importado anteriormente
	public boolean verificaExistenciaBD(BigDecimal codEmp, BigDecimal codFunc, BigDecimal anoBase, String cpf, JdbcWrapper jdbc) throws Exception {
		boolean existeBD = false;
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT 1 FROM TFPCOMPREND ");
			sql.appendSql("WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC ");
			sql.appendSql("AND ANOBASE = :ANOBASE AND CPF = :CPF");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("ANOBASE", anoBase);
			sql.setNamedParameter("CPF", cpf);

			rs = sql.executeQuery();

			// The query selects the constant 1, so any matching row gives a non-null value and
			// makes the result true.
			if(rs.next() && rs.getBigDecimal(1)!=null)
				existeBD = true;

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close(); 
				rs = null;
			}
		}

		return existeBD;
	}

	//Monta o PDF a partir da imagem do informe em base64
	public void buildPDF(String base64Data, OutputStream outputStream) throws Exception{
		Document document = new Document();

		try {
			PdfWriter.getInstance(document, outputStream);
			document.open();
			// Keeps what follows the first comma, dropping a header such as
			// "data:image/png;base64,". With no comma, indexOf gives -1, and -1+1 = 0 keeps the
			// whole string.
			base64Data = base64Data.substring((base64Data.indexOf(",")+1));
			byte[] decoded = Base64.decodeBase64(base64Data.getBytes());
			Image img = Image.getInstance(decoded);
			// The image is stretched to exactly 520x720 points whatever its aspect ratio. The
			// default Document page is A4 (595x842) with 36-point margins, which leaves 523x770,
			// so the image fits on one page.
			img.scaleAbsolute(520, 720);//85% of A4
			document.add(img);
			// Closing the document writes the finished PDF into outputStream. The stream itself is
			// left open for the caller to read with toByteArray.
			document.close();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	//Retorna o cpf do funcionario
	public String getCPF(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception{
		// Returns "" when no employee row matches, and null when the row exists but CPF is NULL.
		String cpf = "";
		NativeSql sql = null;
		ResultSet rs = null;
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT CPF FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if(rs.next()) {
				cpf = rs.getString("CPF");
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close(); 
				rs = null;
			}
		}

		return cpf;
	}

	/**
	 * Any query error is swallowed and "" is returned, so a failed name lookup never stops the
	 * email from being sent.
	 */
	private String getNomeFuncionario(BigDecimal codEmp, BigDecimal codFunc, JdbcWrapper jdbc) throws Exception{
		String nomeFunc = "";
		NativeSql sql = null;
		ResultSet rs = null;
		
		try {
			sql = new NativeSql(jdbc);
			sql.appendSql("SELECT NOMEFUNC FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");

			sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);

			rs = sql.executeQuery();

			if(rs.next()) {
				nomeFunc = rs.getString("NOMEFUNC");
			}
		} catch (Exception e) {
			//Sem log.
		} finally {
			if (sql != null) {
				sql.releaseResources(sql);
				sql = null;
			}
			if (rs != null) {
				rs.close(); 
				rs = null;
			}
		}

		return nomeFunc;
	}
}

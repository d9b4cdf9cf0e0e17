/*
 * Produces a PDF for the event type named in the filter. It builds a report parameter map, picks
 * either a report registered under a configured code or a bundled JRXML resource, and fills it on
 * a fresh JDBC session. Bundled reports are found through the type-to-name map and loaded once per
 * type into a static cache guarded by a synchronized method. The PDF bytes can then be stored in
 * the HTTP session under a generated key returned in a JSON result, and the raw JRXML of a bundled
 * report can be returned in JSON too.
 */
package br.com.meldaria.pes.model.esocial.relatorio.helper;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.modelcore.util.Report;
import br.com.meldaria.modelcore.util.ReportManager;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.CollectionUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.apache.commons.io.IOUtils;

public class RelatorioConferenciaPrinter extends RelatorioConferenciaConsts {

	/**
	 * Maps each event type code to the base name of its bundled JRXML file.
	 */
	private static final Map<String,String> RELATORIOS_PADROES = new HashMap<String,String>();
	/**
	 * Holds the loaded bundled reports by event type for as long as the class stays loaded, shared
	 * by all instances. Only getReport reads or writes it, and it does so under the class lock.
	 */
	private static final Map<String, Report> REPORT_MAP = new HashMap<String, Report>();

	static {
		RELATORIOS_PADROES.put( S5001, "relConferenciaS5001" );		
		RELATORIOS_PADROES.put( S5002, "relConferenciaS5002" );
		RELATORIOS_PADROES.put( S5003, "relConferenciaS5003" );
		RELATORIOS_PADROES.put( S5011, "relConferenciaS5011" );
		RELATORIOS_PADROES.put( S5012, "relConferenciaS5012" );
		RELATORIOS_PADROES.put( S5013, "relConferenciaS5013" );
	}
	
	/**
	 * The parameters are built before a session is opened, so a date parse failure leaves no
	 * connection to release.
	 */
	public byte[] getBytePdfRelatorio( RelatorioConferenciaHelper.FiltroRelatorioConferencia filtro ) throws Exception {
		
		EntityFacade dwfFacade =  EntityFacadeFactory.getDWFFacade();

		JdbcWrapper jdbc = null;
		Map<String,Object> paramsReport = preencherParametros( filtro );
		
		try {	
			
			jdbc = dwfFacade.getJdbcWrapper();
			jdbc.openSession();
			
			Report report = null;
			// The parameter name uses the type without hyphens, so "S-5001" looks up
			// "folha.esocial.rel.S5001".
			BigDecimal codigo = (BigDecimal)MGECoreParameter.getParameter("mge.pes", "folha.esocial.rel."+normalizeTipo( filtro.getTipo() ));
			
			// A null or zero code selects the bundled report; any other value is loaded by that
			// code through ReportManager.
			if ( BigDecimalUtil.isNullOrZero(codigo) ) {
				report = getReport( filtro.getTipo() );
			}
			else {
				report = ReportManager.getInstance().getReport( codigo, dwfFacade );
			}
			
			// The fill uses this session's connection, so it must finish before finally closes the
			// session.
			return report.fill(paramsReport, jdbc.getConnection(), null, 'P' );
			
		}finally {
			JdbcWrapper.closeSession(jdbc);
		}
	}

	/**
	 * Turns the filter into the named report parameters. Each list filter is passed both as the
	 * raw list and as an SQL fragment, and the fragment is an empty string when the list is null
	 * or empty.
	 */
	private Map<String,Object> preencherParametros( RelatorioConferenciaHelper.FiltroRelatorioConferencia filtro ) throws Exception {
		
		Map<String,Object> paramsReport = new LinkedHashMap<String, Object>(); 
		paramsReport.put("CODEMP", filtro.getCodEmp() );
		paramsReport.put("TIPFOLHA",filtro.getTipfolha());
		
		paramsReport.put("REFERENCIA_INICIO", filtro.getReferenciaInicio() );
		paramsReport.put("REFERENCIA_FIM", filtro.getReferenciaFim() );
		
		paramsReport.put("LOTACOES", filtro.getLotacoes() );
		if ( CollectionUtils.isNotEmpty( filtro.getLotacoes() ) ) {
			// Lotacoes are strings, so they are quoted first: ["A", "B'C"] becomes "'A', 'B''C'",
			// which is then wrapped in the IN clause and prefixed with " AND ".
			paramsReport.put("LOTACOES_STR", " AND " + SQLUtils.buildINClauseByValues("CODLOTACAO", getQuotedCollectionCommaSeparated( filtro.getLotacoes(), "'" ) ) );
		}
		else {
			paramsReport.put("LOTACOES_STR", "" );
		}
		
		paramsReport.put("ESTABELECIMENTOS", filtro.getEstabelecimentos() );
		if ( CollectionUtils.isNotEmpty( filtro.getEstabelecimentos() ) ) {
			// Three variants of the establishment fragment are built. ESTABELECIMENTOS_STR has no
			// AND prefix, _AND adds one, and _ESTAB qualifies the column as ESTAB.CODEMP, so each
			// report query can use the form that fits it.
			paramsReport.put("ESTABELECIMENTOS_STR", SQLUtils.buildINClauseByValues("CODEMP", filtro.getEstabelecimentos() ) );
		}
		else {
			paramsReport.put("ESTABELECIMENTOS_STR", "" );
		}
		
		if ( CollectionUtils.isNotEmpty( filtro.getEstabelecimentos() ) ) {
			paramsReport.put("ESTABELECIMENTOS_STR_AND", " AND " + SQLUtils.buildINClauseByValues("CODEMP", filtro.getEstabelecimentos() ) );
		}
		else {
			paramsReport.put("ESTABELECIMENTOS_STR_AND", "" );
		}
		
		if ( CollectionUtils.isNotEmpty( filtro.getEstabelecimentos() ) ) {
			paramsReport.put("ESTABELECIMENTOS_STR_ESTAB", " AND " + SQLUtils.buildINClauseByValues("ESTAB.CODEMP", filtro.getEstabelecimentos() ) );
		}
		else {
			paramsReport.put("ESTABELECIMENTOS_STR_ESTAB", "" );
		}
		
		paramsReport.put("FUNCIONARIOS", filtro.getFuncionarios() );
		if ( CollectionUtils.isNotEmpty( filtro.getFuncionarios() ) ) {
			paramsReport.put("FUNCIONARIOS_STR", " AND " + SQLUtils.buildINClauseByValues("CODFUNC", filtro.getFuncionarios() ) );
		}
		else {
			paramsReport.put("FUNCIONARIOS_STR", "" );
		}
		
		paramsReport.put("ORDENACAO", filtro.getOrdenacao() );
		paramsReport.put("APENAS_FUNCIONARIOS_COM_DIFERENCA", filtro.getApenasFuncionarioComDiferenca() );
		
		// Fixes the report locale to pt-BR regardless of the server default.
		paramsReport.put("REPORT_LOCALE", new Locale("pt", "BR") );
		return paramsReport;		
	}

	/**
	 * Joins the items as quoted literals separated by ", ". The separator is empty before the
	 * first item, so there is no leading comma, and an empty collection gives an empty string.
	 */
	private String getQuotedCollectionCommaSeparated( Collection<?> col, String quote ) {
		StringBuilder buf = new StringBuilder();		
		
		String comma = "";
		for ( Iterator<?> ite = col.iterator(); ite.hasNext(); ) {
			// the quote character inside a value is doubled so it cannot close the literal
			buf.append(comma).append(quote).append( String.valueOf( ite.next() ).replace( quote, quote + quote ) ).append( quote );
			if ( comma.equals("") ) {
				comma = ", ";
			}
		}
		
		return buf.toString();
	}
	
	/**
	 * Synchronized on the class, so the cache check and the put happen under one lock and each
	 * type is loaded once. Failures are printed and rethrown, and the stream is closed whenever it
	 * was opened.
	 */
	private synchronized static Report getReport(String tipo) throws Exception {
		InputStream is = null;
		try {

			if (REPORT_MAP.containsKey(tipo)) {
				return REPORT_MAP.get(tipo);
			}

			is = getInputStream(tipo, "jrxml");
			byte[] content = IOUtils.toByteArray(is);
			Report report = Report.load(Arrays.asList(content));
			REPORT_MAP.put(tipo, report);
			return report;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (is != null) {
				is.close();
			}
		}
	}

	/**
	 * Returns the stream still open for the caller to close. getResourceAsStream returns null
	 * instead of throwing when the resource is absent.
	 */
	private static InputStream getInputStream(String tipo, String ext) throws Exception {
		InputStream inStream = null;

		try {
			String resource = getResourcePath(tipo, ext);
			inStream = RelatorioConferenciaPrinter.class.getResourceAsStream(resource);
			return inStream;
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	private static String getResourcePath(String tipo, String ext) {
		// The path is relative to this class's package, so "S-5001" with "jrxml" resolves to
		// "../jasper/relConferenciaS5001.jrxml".
		return String.format("../jasper/%s.%s", RELATORIOS_PADROES.get(tipo), ext);
	}

	/**
	 * Stores the PDF in the HTTP session and returns only the key, under "chave". The generated ID
	 * gives repeated reports of the same type different keys.
	 */
	public void setBytePdfOnSession(ServiceContext ctx, JsonObject result, String tipo, byte[] conteudo) throws IOException {
		
		String fileName = "relatorioConferencia"+normalizeTipo(tipo);
		
		SessionFile file = SessionFile.createSessionFile(fileName, "application/pdf", conteudo);

		HttpSession session = ctx.getHttpRequest().getSession();

		String chave = fileName + UIDGenerator.getNextID();
		session.setAttribute(chave, file);
		result.addProperty("chave", chave);
	}

	private String normalizeTipo(String tipo) {
		return tipo.replaceAll("-", "");
	}

	/**
	 * Adds fileName to the result before checking the stream, so it is present even when the
	 * IllegalArgumentException reports a missing resource.
	 */
	public void loadJRXmlToResult( JsonObject result, String tipo ) throws Exception 
	{
		InputStream inStream = null;

		try {

			inStream = getInputStream( tipo, "jrxml" );
			
			String fileName = RELATORIOS_PADROES.get(tipo)+".jrxml";
			result.addProperty("fileName", fileName);

			if (inStream == null) {
				throw new IllegalArgumentException("Arquivo de JRXML não encontrado: " + fileName);
			}

			StringBuffer sqlBuf = new StringBuffer();

			// The whole stream is decoded at once, so multibyte UTF-8 characters stay intact.
			sqlBuf.append(IOUtils.toString(inStream, "UTF-8"));

			result.addProperty("content", sqlBuf.toString());

		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		} finally {
			if (inStream != null) {
				inStream.close();
			}
		}
	}
}

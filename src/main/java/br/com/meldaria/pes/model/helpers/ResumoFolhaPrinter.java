/*
 * Builds the payroll-summary PDF and stores it in the HTTP session. getBytePdfRelatorio puts data
 * sources, filter flags, two core parameters and the locale into one ordered map, then renders
 * through RelatoriosHelper. setBytePdfOnSession then stores the bytes under a generated key and
 * returns that key in the JSON result.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.modelcore.util.MGECoreParameter;
import br.com.meldaria.pes.model.folha.ResumoFolha;
import br.com.meldaria.pes.model.folha.ResumoFolhaParams;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonObject;
import com.meldaria.util.SessionFile;
import com.meldaria.util.UIDGenerator;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpSession;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

public class ResumoFolhaPrinter {
	
	public byte[] getBytePdfRelatorio(ResumoFolhaParams params, ResumoFolha resumoFolha) throws Exception {
		
		Map<String, Object> paramsReport = new LinkedHashMap<>();
		
		/** Dados **/
	    paramsReport.put("empresas", new JRBeanCollectionDataSource(resumoFolha.getEmpresas()));
	    paramsReport.put("totalizadorGeral", resumoFolha.getTotalizadorGeral());
	    
	    /** Parâmetros do Relatório **/
	    paramsReport.put("imprimirCabecalhos", params.getFiltro().isImprimirCabecalhos());
	    paramsReport.put("imprimirApenasTotalizadores", params.getFiltro().isImprimirApenasTotalizadores());
	    paramsReport.put("imprimirComposicaoDeBases", params.getFiltro().isImprimirComposicaoDeBases());
	    // This is a reference comparison, so it is true only when the parameter returns the
	    // Boolean.TRUE instance. A null or non-Boolean value reads as false.
	    paramsReport.put("parZeraFer", FolhaUtils.getParameterByKey("ZERARFER") == Boolean.TRUE);
	    paramsReport.put("parZeraRes", FolhaUtils.getParameterByKey("ZERARESC") == Boolean.TRUE);
	    
	    // REPORT_LOCALE is the JasperReports built-in parameter, so number and date patterns in
	    // the report follow Brazilian Portuguese formatting.
	    paramsReport.put("REPORT_LOCALE", new Locale("pt", "BR"));
	    
		// The report to render is chosen by the core parameter read here, which the cast requires
		// to be a BigDecimal; any other type throws ClassCastException.
		return RelatoriosHelper.getBytePdfRelatorio(paramsReport, (BigDecimal) MGECoreParameter.getParameter("mgepes.report.resumo.folha"));
	}
	
	public void setBytePdfOnSession(ServiceContext ctx, JsonObject result, byte[] conteudo) throws IOException {
		SessionFile file = SessionFile.createSessionFile("resumofolha", "application/pdf", conteudo);
		HttpSession session = ctx.getHttpRequest().getSession();
		// Appending a newly generated id gives each call its own attribute name, so a second PDF
		// in the same session does not overwrite the first.
		String chave = "resumofolha" + UIDGenerator.getNextID();
			
		session.setAttribute(chave, file);
		// The client gets only the key in the result and needs it to fetch the stored file from
		// the session.
		result.addProperty("chave", chave);
	}

}

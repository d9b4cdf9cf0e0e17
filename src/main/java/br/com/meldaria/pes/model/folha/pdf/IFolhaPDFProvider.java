package br.com.meldaria.pes.model.folha.pdf;

import java.util.Collection;
import java.util.Map;

/**
 * A payroll report written as PDF: header values, one map per report line, then the document.
 */
public interface IFolhaPDFProvider {

    void setHeaderInfo(Map<String, Object> headerInfo) throws Exception;

    void setPDFData(Collection<Map<String, Object>> pdfData) throws Exception;

    /**
     * Expected last, once the header and the lines are set.
     */
    byte[] getPDF(String autor, String titulo) throws Exception;
}

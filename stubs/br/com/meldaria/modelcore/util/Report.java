/* Stand-in for the host platform's report: JasperReports templates (the first is the main report, the others
 * its subreports, compiled beside it and reached through $P{SUBREPORT_DIR}), filled and exported. */
package br.com.meldaria.modelcore.util;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRSaver;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Report {

    private final JasperReport main;
    private final File dir;

    private Report(JasperReport main, File dir) {
        this.main = main;
        this.dir = dir;
    }

    /** Compiles the JRXML contents; subreports are saved as NAME.jasper in a folder of this report. */
    public static Report load(List<byte[]> contents) throws Exception {
        if (contents == null || contents.isEmpty()) {
            throw new IllegalArgumentException("Relatório sem conteúdo.");
        }
        File dir = Files.createTempDirectory("report").toFile();
        dir.deleteOnExit();
        JasperReport main = null;
        for (byte[] content : contents) {
            JasperReport compiled = JasperCompileManager.compileReport(new ByteArrayInputStream(content));
            File file = new File(dir, compiled.getName() + ".jasper");
            JRSaver.saveObject(compiled, file);
            file.deleteOnExit();
            if (main == null) {
                main = compiled;
            }
        }
        return new Report(main, dir);
    }

    /** Fills the report from the data source, or from the connection when there is none; format 'P' is PDF. */
    public byte[] fill(Map<String, Object> params, Connection connection, JRDataSource dataSource, char format) throws Exception {
        Map<String, Object> all = new HashMap<>();
        all.put("SUBREPORT_DIR", dir.getAbsolutePath() + File.separator);
        if (params != null) {
            all.putAll(params);
        }
        JasperPrint print = dataSource != null ? JasperFillManager.fillReport(main, all, dataSource)
                : JasperFillManager.fillReport(main, all, connection);
        if (format == 'P') {
            return JasperExportManager.exportReportToPdf(print);
        }
        throw new IllegalArgumentException("Formato de relatório não suportado: " + format);
    }
}

/* Stand-in for the host platform's report store: the templates of a report code are the ArquivoRelatorio rows
 * (NURFE, SEQUENCIA, NOME, ARQUIVOBIN), sequence 1 first; compiled once per code. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ReportManager {

    private static final ReportManager INSTANCE = new ReportManager();

    private final Map<BigDecimal, Report> cache = new ConcurrentHashMap<>();

    public static ReportManager getInstance() {
        return INSTANCE;
    }

    public synchronized Report getReport(BigDecimal codigo, EntityFacade dwfFacade) throws Exception {
        Report report = cache.get(codigo);
        if (report != null) {
            return report;
        }
        Collection<DynamicVO> arquivos = dwfFacade.findByDynamicFinderAsVO(
                new FinderWrapper("ArquivoRelatorio", "this.NURFE = ?", new Object[] { codigo }));
        List<DynamicVO> ordered = new ArrayList<>(arquivos);
        ordered.sort((a, b) -> Integer.compare(a.asInt("SEQUENCIA"), b.asInt("SEQUENCIA")));
        List<byte[]> contents = new ArrayList<>();
        for (DynamicVO arq : ordered) {
            byte[] bin = arq.asBlob("ARQUIVOBIN");
            if (bin != null) {
                contents.add(bin);
            }
        }
        if (contents.isEmpty()) {
            throw new IllegalStateException("Relatório " + codigo + " não encontrado.");
        }
        report = Report.load(contents);
        cache.put(codigo, report);
        return report;
    }
}

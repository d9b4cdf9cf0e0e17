/* Stand-in for the host platform's certification central: its data restrictions apply only when the central
 * is licensed, and the licence stand-in licenses nothing, so finders run unchanged. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;

import java.math.BigDecimal;

public class CentralCertificacaoUtils {

    public static void aplicaRegrasCentral(String tabela, FinderWrapper finder, BigDecimal codUsu) throws Exception {
        if (!centralLicenciada()) {
            return;
        }
        throw new IllegalStateException("Regras da central de certificação não disponíveis.");
    }

    public static void adicionaRegraInstanciaEstrangeira(BigDecimal codUsu, FinderWrapper finder, String instancia, String campo)
            throws Exception {
        if (!centralLicenciada()) {
            return;
        }
        throw new IllegalStateException("Regras da central de certificação não disponíveis.");
    }

    private static boolean centralLicenciada() {
        return SASUtil.temOpcional(SASUtil.CENTRAL_CERTIFICACAO_W) || SASUtil.temOpcional(SASUtil.CENTRAL_CERTIFICACAO_G);
    }
}

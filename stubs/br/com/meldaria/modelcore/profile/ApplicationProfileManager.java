/* Stand-in for the host platform's application profile: the standard edition, and the company licence check
 * that stays in force (nothing is licensed, so no company passes it). */
package br.com.meldaria.modelcore.profile;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.util.SASUtil;

import java.math.BigDecimal;

public class ApplicationProfileManager {

    private static final ApplicationProfileManager INSTANCE = new ApplicationProfileManager();

    public static ApplicationProfileManager getInstance() {
        return INSTANCE;
    }

    /** The alternative edition is chosen by the system property app.profile=jivaw. */
    public boolean isJivaW() {
        return "jivaw".equalsIgnoreCase(System.getProperty("app.profile", ""));
    }

    /** Fails unless the company is covered by a licence; the licence stand-in covers none. */
    public void validaLicencaEmpresa(BigDecimal codEmp, JdbcWrapper jdbc) throws Exception {
        String app = isJivaW() ? SASUtil.JIVA_RH_APP_W : SASUtil.MELDARIA_RH_APP_W;
        if (!SASUtil.temOpcional(app)) {
            throw new MGEModelException("Empresa " + codEmp + " não licenciada para uso do sistema.");
        }
    }
}

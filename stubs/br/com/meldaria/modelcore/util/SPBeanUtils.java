/* Stand-in for the host platform's session bean helpers: session properties of the logged-in user, and
 * rollback plus rethrow as MGEModelException. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.MGEModelException;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.ws.ServiceContext;

import javax.ejb.SessionContext;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.time.ZoneId;

public class SPBeanUtils {

    public static void setupContext(ServiceContext ctx) throws Exception {
        AuthenticationInfo authInfo = (AuthenticationInfo) ctx.getAutentication();
        if (authInfo != null) {
            JapeSessionContext.putProperty("usuario_logado", authInfo.getUserID());
            JapeSessionContext.putProperty("authInfo", authInfo);
        }
        JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
        JapeSessionContext.putProperty("d_atual",
                new Timestamp(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant().toEpochMilli()));
    }

    public static void throwExceptionRollingBack(Throwable e, SessionContext context) throws MGEModelException {
        if (context != null) {
            try {
                context.setRollbackOnly();
            } catch (IllegalStateException ignored) {
                // no transaction to mark
            }
        }
        MGEModelException.throwMe(e);
    }
}

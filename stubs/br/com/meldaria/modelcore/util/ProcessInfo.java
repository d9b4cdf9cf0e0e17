/* Stand-in for the host platform's description of a background process. */
package br.com.meldaria.modelcore.util;

import java.math.BigDecimal;
import java.sql.Timestamp;

public interface ProcessInfo {

    BigDecimal getUserId();

    String getNomeUsu();

    String getType();

    Timestamp getDtInicial();

    boolean isHasTransaction();

    String getMsgResult();

    void setMsgResult(String msgResult);
}

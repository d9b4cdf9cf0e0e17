/* Stand-in for the host platform's typed view of a MSDFilaMensagem (message queue) row. */
package br.com.meldaria.modelcore.dwfdata.vo.tmd;

import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

import java.math.BigDecimal;

public interface MSDFilaMensagemVO extends DynamicVO, EntityVO {

    void setEMAIL(String email);

    void setCODCON(BigDecimal codCon);

    void setCODMSG(BigDecimal codMsg);

    void setSTATUS(String status);

    void setTIPOENVIO(String tipoEnvio);

    void setMAXTENTENVIO(BigDecimal maxTentEnvio);

    void setMENSAGEM(char[] mensagem);

    void setASSUNTO(String assunto);
}

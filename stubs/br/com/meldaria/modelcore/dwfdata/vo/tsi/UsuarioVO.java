/* Stand-in for the host platform's typed view of a Usuario (TSIUSU) row. */
package br.com.meldaria.modelcore.dwfdata.vo.tsi;

import br.com.meldaria.jape.vo.DynamicVO;

import java.math.BigDecimal;

public interface UsuarioVO extends DynamicVO {

    BigDecimal getCODEMP();
}

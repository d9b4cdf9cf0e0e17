/* Stand-in for the host platform's financial module parameters: read from the same TSIPAR rows as MGECoreParameter. */
package br.com.meldaria.modelcore.financeiro.util;

import br.com.meldaria.modelcore.util.MGECoreParameter;

public class MGEFinParameter {

    public static Object getParameter(String name) throws Exception {
        return MGECoreParameter.getParameter(name);
    }
}

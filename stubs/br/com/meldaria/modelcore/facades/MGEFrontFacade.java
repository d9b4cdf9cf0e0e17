/* Stand-in for the host platform's front facade kept in the web session: hands parameter reads to MGECoreParameter. */
package br.com.meldaria.modelcore.facades;

import br.com.meldaria.modelcore.util.MGECoreParameter;

public class MGEFrontFacade {

    public Object getMGEParameter(String name) throws Exception {
        return MGECoreParameter.getParameter(name);
    }
}

/* Stand-in for the host platform's entity facade factory: both facades work on the stand-in database. */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.EntityFacade;

public final class EntityFacadeFactory {

    private static final EntityFacade FACADE = new EntityFacade();

    private EntityFacadeFactory() {
    }

    public static EntityFacade getDWFFacade() {
        return FACADE;
    }

    public static EntityFacade getCoreFacade() {
        return FACADE;
    }
}

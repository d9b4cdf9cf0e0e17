/* Stand-in for the host platform's fluid update: fields set one by one on a stored row, then written. */
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.EntityStore;
import br.com.meldaria.jape.vo.ValueObject;

public class FluidUpdateVO {

    private final String entityName;
    private final ValueObject row;
    private final ValueObject changes;

    public FluidUpdateVO(String entityName, ValueObject row) {
        this.entityName = entityName;
        this.row = row;
        this.changes = new ValueObject(entityName);
    }

    public FluidUpdateVO set(String field, Object value) {
        changes.setProperty(field, value);
        return this;
    }

    public void update() throws Exception {
        EntityStore.update(entityName, row, changes);
    }
}

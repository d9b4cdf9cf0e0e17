/* Stand-in for the host platform's fluid insert: fields set one by one, then saved. */
package br.com.meldaria.jape.wrapper.fluid;

import br.com.meldaria.jape.EntityStore;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObject;

public class FluidCreateVO {

    private final String entityName;
    private final ValueObject vo;

    public FluidCreateVO(String entityName) {
        this.entityName = entityName;
        this.vo = new ValueObject(entityName);
    }

    public FluidCreateVO set(String field, Object value) {
        vo.setProperty(field, value);
        return this;
    }

    public DynamicVO save() throws Exception {
        return EntityStore.insert(entityName, vo);
    }
}

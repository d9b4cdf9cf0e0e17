/* Stand-in for the host platform's persistent entity: one stored row, read, updated or removed. */
package br.com.meldaria.jape.bmp;

import br.com.meldaria.jape.EntityStore;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObject;

public class PersistentLocalEntity {

    private final String entityName;
    private ValueObject row;

    public PersistentLocalEntity(String entityName, ValueObject row) {
        this.entityName = entityName;
        this.row = row;
    }

    public EntityVO getValueObject() {
        return row.buildClone();
    }

    public void setValueObject(EntityVO vo) throws Exception {
        row = EntityStore.update(entityName, row, (DynamicVO) vo);
    }

    /** The key values, written as the host writes a key: "PK[v1, v2]". */
    public Object getPrimaryKey() {
        java.util.List<Object> key = java.util.Arrays.asList(EntityStore.keyOf(entityName, row));
        return new Object() {
            @Override
            public String toString() {
                return "PK" + key;
            }
        };
    }

    public void remove() throws Exception {
        EntityStore.delete(entityName, row);
    }
}

/* Stand-in for the host platform's entity wrapper: finds, creates, updates and deletes rows of one entity. */
package br.com.meldaria.jape.wrapper;

import br.com.meldaria.jape.EntityStore;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObject;
import br.com.meldaria.jape.wrapper.fluid.FluidCreateVO;
import br.com.meldaria.jape.wrapper.fluid.FluidUpdateVO;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class JapeWrapper {

    private final String entityName;

    public JapeWrapper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicVO findByPK(Object... pk) throws Exception {
        return EntityStore.findByPK(entityName, pk.length == 1 && pk[0] instanceof Object[] ? pk[0] : pk);
    }

    public Collection<DynamicVO> find(String where, Object... params) throws Exception {
        return new ArrayList<>(EntityStore.find(entityName, where, params, null, -1));
    }

    public DynamicVO findOne(String where, Object... params) throws Exception {
        List<ValueObject> rows = EntityStore.find(entityName, where, params, null, -1);
        if (rows.size() > 1) {
            throw new IllegalStateException("Mais de um registro de " + entityName + " encontrado.");
        }
        return rows.isEmpty() ? null : rows.get(0);
    }

    public FluidCreateVO create() {
        return new FluidCreateVO(entityName);
    }

    public FluidUpdateVO prepareToUpdate(DynamicVO vo) {
        return new FluidUpdateVO(entityName, (ValueObject) vo);
    }

    public FluidUpdateVO prepareToUpdateByPK(Object... pk) throws Exception {
        ValueObject row = (ValueObject) findByPK(pk);
        if (row == null) {
            throw new IllegalStateException("Registro de " + entityName + " não encontrado.");
        }
        return new FluidUpdateVO(entityName, row);
    }

    public boolean delete(Object... pk) throws Exception {
        ValueObject row = (ValueObject) findByPK(pk);
        if (row == null) {
            return false;
        }
        EntityStore.delete(entityName, row);
        return true;
    }

    public int deleteByCriteria(String where, Object... params) throws Exception {
        List<ValueObject> rows = EntityStore.find(entityName, where, params, null, -1);
        for (ValueObject row : rows) {
            EntityStore.delete(entityName, row);
        }
        return rows.size();
    }
}

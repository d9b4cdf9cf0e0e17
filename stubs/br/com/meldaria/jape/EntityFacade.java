/*
 * Stand-in for the host platform's entity facade: finds, creates, saves and removes rows of the
 * entities of the entity dictionary, and hands out the JDBC wrapper.
 */
package br.com.meldaria.jape;

import br.com.meldaria.jape.bmp.PersistentLocalEntity;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.jape.vo.ValueObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.ejb.ObjectNotFoundException;

public class EntityFacade {

    public JdbcWrapper getJdbcWrapper() {
        return new JdbcWrapper();
    }

    public EntityVO getDefaultValueObjectInstance(String entityName) {
        return new ValueObject(entityName);
    }

    /** A new row of the entity seen through the typed interface of its fields. */
    public Object getDefaultValueObjectInstance(String entityName, Class<?> type) {
        return new ValueObject(entityName).wrapInterface(type);
    }

    public PersistentLocalEntity createEntity(String entityName, EntityVO vo) throws Exception {
        return new PersistentLocalEntity(entityName, EntityStore.insert(entityName, (DynamicVO) vo));
    }

    public PersistentLocalEntity saveEntity(String entityName, EntityVO vo) throws Exception {
        DynamicVO dvo = (DynamicVO) vo;
        ValueObject old = EntityStore.findByPK(entityName, EntityStore.keyOf(entityName, dvo));
        if (old == null) {
            return createEntity(entityName, vo);
        }
        return new PersistentLocalEntity(entityName, EntityStore.update(entityName, old, dvo));
    }

    public void removeEntity(String entityName, Object primaryKey) throws Exception {
        findEntityByPrimaryKey(entityName, primaryKey).remove();
    }

    public PersistentLocalEntity findEntityByPrimaryKey(String entityName, Object primaryKey) throws Exception {
        ValueObject row = EntityStore.findByPK(entityName, primaryKey);
        if (row == null) {
            throw new ObjectNotFoundException("Registro não encontrado: " + entityName);
        }
        return new PersistentLocalEntity(entityName, row);
    }

    public EntityVO findEntityByPrimaryKeyAsVO(String entityName, Object primaryKey) throws Exception {
        return findEntityByPrimaryKey(entityName, primaryKey).getValueObject();
    }

    public Collection findByDynamicFinder(FinderWrapper finder) throws Exception {
        List<PersistentLocalEntity> result = new ArrayList<>();
        for (ValueObject row : rows(finder)) {
            result.add(new PersistentLocalEntity(finder.getEntityName(), row));
        }
        return result;
    }

    public Collection findByDynamicFinderAsVO(FinderWrapper finder) throws Exception {
        return new ArrayList<DynamicVO>(rows(finder));
    }

    public int removeByCriteria(FinderWrapper finder) throws Exception {
        List<ValueObject> rows = rows(finder);
        for (ValueObject row : rows) {
            EntityStore.delete(finder.getEntityName(), row);
        }
        return rows.size();
    }

    public EntityDAO getDAOInstance(String entityName) {
        return new EntityDAO(entityName);
    }

    /** A system parameter, read from the parameters table. */
    public Object getMGEParameter(String name) throws Exception {
        return br.com.meldaria.modelcore.util.MGECoreParameter.getParameter(name);
    }

    private static List<ValueObject> rows(FinderWrapper finder) throws Exception {
        for (String className : br.com.meldaria.jape.metadata.EntityDictionary.listeners(finder.getEntityName(), "finderListeners")) {
            ((br.com.meldaria.jape.core.FinderListener) Class.forName(className).getDeclaredConstructor().newInstance())
                    .beforeExecute(new br.com.meldaria.jape.metadata.EntityMetaData(finder.getEntityName()), finder);
        }
        return EntityStore.find(finder.getEntityName(), finder.getWhere(), finder.getValues(), finder.getOrderBy(), finder.getMaxResults());
    }
}

/* Stand-in for the host platform's persistence event: the row being written and what changes. */
package br.com.meldaria.jape.event;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;

public class PersistenceEvent {

    private final String entityName;
    private final DynamicVO vo;
    private final ModifingFields modifingFields;
    private final DynamicVO oldVO;
    private final JdbcWrapper jdbc = new JdbcWrapper();

    public PersistenceEvent(String entityName, DynamicVO vo, ModifingFields modifingFields, DynamicVO oldVO) {
        this.entityName = entityName;
        this.vo = vo;
        this.modifingFields = modifingFields;
        this.oldVO = oldVO;
    }

    /** The row as it was stored before an update or delete; null on insert. */
    public EntityVO getOldVO() {
        return oldVO;
    }

    public EntityVO getVo() {
        return vo;
    }

    public ModifingFields getModifingFields() {
        return modifingFields;
    }

    public EntityMetaData getEntity() {
        return new EntityMetaData(entityName);
    }

    public EntityDAO getTargetDAO() {
        return new EntityDAO(entityName);
    }

    public String getEntityName() {
        return entityName;
    }

    public JdbcWrapper getJdbcWrapper() {
        return jdbc;
    }
}

/*
 * Stand-in for the host platform's form (CRUD service) listener: called by the form's save and
 * load around the stored rows, doing nothing unless overridden.
 */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.vo.DynamicVO;

import java.util.Collection;
import java.util.List;

public class CRUDServiceListenerAdapter {

    /** Fields the listener puts on the loaded records that are not columns of the entity's table. */
    protected List<String> standAloneColumns;

    public void afterInsert(DynamicVO vo) throws Exception {
    }

    public void afterUpdate(DynamicVO vo) throws Exception {
    }

    /** Rows the listener loads itself for the finder, or null to load them from the table. */
    public Collection loadCustomData(FinderWrapper finder) throws Exception {
        return null;
    }

    public void beforeLoadRecord(DynamicVO vo) throws Exception {
    }

    public void afterResult(Collection result) throws Exception {
    }
}

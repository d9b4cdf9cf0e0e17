/* Stand-in for the host platform's finder listener: called before a finder of its entity runs. */
package br.com.meldaria.jape.core;

import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;

public interface FinderListener {

    void beforeExecute(EntityMetaData entity, FinderWrapper finder) throws Exception;
}

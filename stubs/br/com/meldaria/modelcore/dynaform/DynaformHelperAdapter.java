/* Stand-in for the host platform's form customisation hook: by default nothing is hidden or ignored. */
package br.com.meldaria.modelcore.dynaform;

import java.util.ArrayList;
import java.util.Collection;

public class DynaformHelperAdapter {

    public Collection<String> getInvisibleFields() throws Exception {
        return new ArrayList<String>();
    }

    public Collection<String> getInvisibleOneToManyRelations() throws Exception {
        return new ArrayList<String>();
    }

    public Collection<String> getIgnoredFields() throws Exception {
        return new ArrayList<String>();
    }
}

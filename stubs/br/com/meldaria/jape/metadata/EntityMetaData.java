/* Stand-in for the host platform's entity metadata: the entity's name, its table and its key, from the entity dictionary. */
package br.com.meldaria.jape.metadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class EntityMetaData {

    private final String name;

    public EntityMetaData(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The entity's main object is the entity itself. */
    public String getMainObject() {
        return name;
    }

    public EntityObject getEntityObject(String objectName) {
        return new EntityObject(EntityDictionary.table(objectName));
    }

    public EntityKey getEntityKey() {
        List<EntityKeyMember> members = new ArrayList<>();
        for (String key : EntityDictionary.keys(name)) {
            members.add(new EntityKeyMember(key));
        }
        return new EntityKey(members);
    }

    public static class EntityObject {

        private final String table;

        EntityObject(String table) {
            this.table = table;
        }

        public String getTable() {
            return table;
        }
    }

    public static class EntityKey {

        private final Collection<EntityKeyMember> members;

        EntityKey(Collection<EntityKeyMember> members) {
            this.members = members;
        }

        public Collection<EntityKeyMember> getMembers() {
            return members;
        }
    }
}

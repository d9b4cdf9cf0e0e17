/* Stand-in for the host platform's data dictionary field description. */
package br.com.meldaria.modelcore.metadata;

public class FieldMetadata {

    private final String name;
    private final int sqlType;
    private final String userType;
    private final int entityType;

    FieldMetadata(String name, int sqlType, String userType, int entityType) {
        this.name = name;
        this.sqlType = sqlType;
        this.userType = userType;
        this.entityType = entityType;
    }

    public String getName() {
        return name;
    }

    /** java.sql.Types code of the column. */
    public int getSqlType() {
        return sqlType;
    }

    /** Screen type: I integer, F decimal, D date, H date and time, S text, C long text, B binary. */
    public String getUserType() {
        return userType;
    }

    /** Value kind of the entity property: 0 timestamp, 1 string, 2 decimal, 3 long text, 4 binary. */
    public int getEntityType() {
        return entityType;
    }
}

/* Stand-in for the host platform's description of an entity field: its name and its column's metadata. */
package br.com.meldaria.jape.dao;

public class EntityPropertyDescriptor {

    private final Field field;
    private final ColumnMetadata columnMetadata;

    public EntityPropertyDescriptor(String name, int sqlType, int columnSize) {
        this.field = new Field(name);
        this.columnMetadata = new ColumnMetadata(sqlType, columnSize);
    }

    public Field getField() {
        return field;
    }

    public ColumnMetadata getColumnMetadata() {
        return columnMetadata;
    }

    public static class Field {

        private final String name;

        Field(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }

    public static class ColumnMetadata {

        private final int sqlType;
        private final int columnSize;

        ColumnMetadata(int sqlType, int columnSize) {
            this.sqlType = sqlType;
            this.columnSize = columnSize;
        }

        public int getSqlType() {
            return sqlType;
        }

        public int getColumnSize() {
            return columnSize;
        }
    }
}

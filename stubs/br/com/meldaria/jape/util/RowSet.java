/* Stand-in for the host platform's detached row set: a query's rows and column metadata, navigated by line number. */
package br.com.meldaria.jape.util;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class RowSet implements Iterable<RowSet.Row> {

    private final List<ColumnMetadata> columns = new ArrayList<>();
    private final List<Row> rows = new ArrayList<>();

    public static RowSet buildFromResultSet(ResultSet rs) throws Exception {
        RowSet set = new RowSet();
        ResultSetMetaData md = rs.getMetaData();
        for (int c = 1; c <= md.getColumnCount(); c++) {
            set.columns.add(new ColumnMetadata(md.getColumnLabel(c).toUpperCase(), md.getColumnType(c)));
        }
        while (rs.next()) {
            Object[] values = new Object[md.getColumnCount()];
            for (int c = 0; c < values.length; c++) {
                values[c] = rs.getObject(c + 1);
            }
            set.rows.add(set.new Row(values));
        }
        return set;
    }

    public int size() {
        return rows.size();
    }

    public List<ColumnMetadata> getColumnsMetadata() {
        return columns;
    }

    public Iterator<Row> iterator() {
        return rows.iterator();
    }

    public RowSetNavigator navigator() {
        return new RowSetNavigator();
    }

    public class Row {

        private final Object[] values;

        Row(Object[] values) {
            this.values = values;
        }

        public Object getObject(int index) {
            return values[index];
        }

        public Object getObject(String column) {
            for (int i = 0; i < columns.size(); i++) {
                if (columns.get(i).getName().equalsIgnoreCase(column)) {
                    return values[i];
                }
            }
            throw new IllegalArgumentException("Coluna inexistente: " + column);
        }
    }

    /** A cursor over the rows: next() moves one line, goToLineNumber(n) to line n (from 0). */
    public class RowSetNavigator {

        private int line = -1;

        public boolean next() {
            if (line + 1 < rows.size()) {
                line++;
                return true;
            }
            return false;
        }

        public void goToLineNumber(int number) {
            this.line = number;
        }

        public int getActualLineNumber() {
            return line;
        }

        public Row getActualLine() {
            return rows.get(line);
        }
    }

    public static class ColumnMetadata {

        private final String name;
        private final int sqlType;

        ColumnMetadata(String name, int sqlType) {
            this.name = name;
            this.sqlType = sqlType;
        }

        public String getName() {
            return name;
        }

        public int getSqlType() {
            return sqlType;
        }
    }
}

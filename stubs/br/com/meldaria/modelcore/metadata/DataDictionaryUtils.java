/* Stand-in for the host platform's data dictionary access: the fields of an entity are the columns of the table
 * the entity dictionary maps it to, read from the database metadata. */
package br.com.meldaria.modelcore.metadata;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.metadata.EntityDictionary;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;

import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

public class DataDictionaryUtils {

    public static EntityDAO getDao(String entityName, EntityFacade facade) throws Exception {
        return facade.getDAOInstance(entityName);
    }

    public static List<FieldMetadata> getFieldsMetadata(String entityName) throws Exception {
        EntityFacade facade = EntityFacadeFactory.getDWFFacade();
        String table = EntityDictionary.table(entityName);
        List<FieldMetadata> fields = new ArrayList<>();
        JdbcWrapper jdbc = facade.getJdbcWrapper();
        jdbc.openSession();
        try {
            DatabaseMetaData dbmd = jdbc.getConnection().getMetaData();
            try (ResultSet rs = dbmd.getColumns(null, null, table.toUpperCase(), null)) {
                while (rs.next()) {
                    int sqlType = rs.getInt("DATA_TYPE");
                    int scale = rs.getInt("DECIMAL_DIGITS");
                    fields.add(new FieldMetadata(rs.getString("COLUMN_NAME").toUpperCase(), sqlType, userType(sqlType, scale),
                            entityType(sqlType)));
                }
            }
        } finally {
            JdbcWrapper.closeSession(jdbc);
        }
        return fields;
    }

    private static String userType(int sqlType, int scale) {
        switch (sqlType) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.DOUBLE:
            case Types.FLOAT:
            case Types.REAL:
                return scale > 0 ? "F" : "I";
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
                return "I";
            case Types.DATE:
                return "D";
            case Types.TIMESTAMP:
            case Types.TIMESTAMP_WITH_TIMEZONE:
            case Types.TIME:
                return "H";
            case Types.CLOB:
            case Types.NCLOB:
            case Types.LONGVARCHAR:
                return "C";
            case Types.BLOB:
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
                return "B";
            default:
                return "S";
        }
    }

    private static int entityType(int sqlType) {
        switch (userType(sqlType, 0)) {
            case "D":
            case "H":
                return 0;
            case "I":
            case "F":
                return 2;
            case "C":
                return 3;
            case "B":
                return 4;
            default:
                return 1;
        }
    }
}

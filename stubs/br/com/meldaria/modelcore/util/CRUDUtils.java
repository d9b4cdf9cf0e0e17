/* Stand-in for the host platform's CRUD service helpers: transaction properties from the request, and a dataset
 * answer (entities with the fields of the requested field set). */
package br.com.meldaria.modelcore.util;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.vo.DynamicVO;
import org.jdom.Element;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.List;

public class CRUDUtils {

    /** Each child prop (name, value) becomes a session property. */
    public static void setupTxProperties(Element txProperties) {
        if (txProperties == null) {
            return;
        }
        for (Object o : txProperties.getChildren()) {
            Element prop = (Element) o;
            String name = prop.getAttributeValue("name");
            if (name != null) {
                String value = prop.getAttributeValue("value");
                JapeSession.putProperty(name, value != null ? value : prop.getTextTrim());
            }
        }
    }

    /** The records as "entities" with one "entity" per record; each field of the field set is a child element. */
    public static Element buildDataSetResult(Collection<DynamicVO> registros, Element dsElem) throws Exception {
        String[] fields = new String[0];
        Element entityElem = dsElem.getChild("entity");
        Element fieldSet = entityElem == null ? null : entityElem.getChild("fieldset");
        String list = fieldSet == null ? null : fieldSet.getAttributeValue("list");
        if (list == null && fieldSet != null) {
            list = fieldSet.getChildTextTrim("list");
        }
        if (list != null && !list.trim().isEmpty()) {
            fields = list.trim().split("\\s*,\\s*");
        }
        SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Element result = new Element("entities");
        String root = dsElem.getAttributeValue("rootEntity");
        if (root == null) {
            root = dsElem.getChildTextTrim("rootEntity");
        }
        if (root != null) {
            result.setAttribute("rootEntity", root);
        }
        result.setAttribute("total", String.valueOf(registros.size()));
        for (DynamicVO vo : registros) {
            Element entity = new Element("entity");
            for (String field : fields) {
                Object value = vo.getProperty(field);
                Element f = new Element(field.replace('.', '_'));
                if (value instanceof Timestamp) {
                    f.setText(fmt.format((Timestamp) value));
                } else if (value instanceof char[]) {
                    f.setText(new String((char[]) value));
                } else if (value != null && !(value instanceof byte[])) {
                    f.setText(value.toString());
                }
                entity.addContent(f);
            }
            result.addContent(entity);
        }
        return result;
    }
}

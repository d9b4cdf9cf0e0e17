/* Stand-in for the host platform's timeline diagram source: lanes with dated tasks, written as XML. */
package br.com.meldaria.modelcore.util.timelinediagram;

import org.jdom.Attribute;
import org.jdom.Element;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TimeLineDiagramSource {

    private final Map<String, TimeLineLane> lanes = new LinkedHashMap<>();

    /** A lane with an id already present is merged into it. */
    public void addLane(TimeLineLane lane) {
        TimeLineLane existing = lanes.get(lane.id);
        if (existing == null) {
            lanes.put(lane.id, lane);
        } else if (existing != lane) {
            existing.tasks.addAll(lane.tasks);
            existing.properties.putAll(lane.properties);
        }
    }

    /** The diagram as XML, lanes ordered by the given property as "string" or "number". */
    public Element buildElement(String orderProperty, String orderType, boolean ascending) {
        List<TimeLineLane> ordered = new ArrayList<>(lanes.values());
        Comparator<TimeLineLane> cmp;
        if ("number".equalsIgnoreCase(orderType)) {
            cmp = Comparator.comparing(l -> toNumber(l.properties.get(orderProperty)));
        } else {
            cmp = Comparator.comparing(l -> String.valueOf(l.properties.get(orderProperty)));
        }
        ordered.sort(ascending ? cmp : cmp.reversed());

        Element root = new Element("timeLine");
        Element lanesEl = new Element("lanes");
        root.addContent(lanesEl);
        for (TimeLineLane lane : ordered) {
            lanesEl.addContent(lane.toElement());
        }
        return root;
    }

    private static BigDecimal toNumber(Object value) {
        try {
            return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    private static void addProperties(Element el, Map<String, Object> properties) {
        for (Map.Entry<String, Object> p : properties.entrySet()) {
            Element prop = new Element("property");
            prop.setAttribute("name", p.getKey());
            Object v = p.getValue();
            if (v instanceof Attribute) {
                v = ((Attribute) v).getValue();
            }
            prop.setText(v == null ? "" : v.toString());
            el.addContent(prop);
        }
    }

    public static class TimeLineLane {
        private final String id;
        private String description;
        private final Map<String, Object> properties = new LinkedHashMap<>();
        private final List<TimeLineTask> tasks = new ArrayList<>();

        public TimeLineLane(String id) {
            this.id = id;
        }

        public void setProperty(String name, Object value) {
            properties.put(name, value);
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public void addTask(TimeLineTask task) {
            tasks.add(task);
        }

        Element toElement() {
            Element el = new Element("lane");
            el.setAttribute("id", id);
            el.setAttribute("description", description == null ? "" : description);
            addProperties(el, properties);
            Element tasksEl = new Element("tasks");
            for (TimeLineTask t : tasks) {
                tasksEl.addContent(t.toElement());
            }
            el.addContent(tasksEl);
            return el;
        }
    }

    public static class TimeLineTask {
        private Date start;
        private Date end;
        private boolean allDay;
        private final Map<String, Object> properties = new LinkedHashMap<>();

        public void setStart(Date start) {
            this.start = start;
        }

        public void setEnd(Date end) {
            this.end = end;
        }

        public void setAllDay(boolean allDay) {
            this.allDay = allDay;
        }

        public void setProperty(String name, Object value) {
            properties.put(name, value);
        }

        Element toElement() {
            SimpleDateFormat fmt = new SimpleDateFormat(allDay ? "dd/MM/yyyy" : "dd/MM/yyyy HH:mm:ss");
            Element el = new Element("task");
            el.setAttribute("start", start == null ? "" : fmt.format(start));
            el.setAttribute("end", end == null ? "" : fmt.format(end));
            el.setAttribute("allDay", String.valueOf(allDay));
            addProperties(el, properties);
            return el;
        }
    }
}

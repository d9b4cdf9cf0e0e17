/*
 * The start: does the host platform's part and no more. It creates the service beans as the
 * container would and calls them through its service gateway, runs the scheduler's jobs, and saves
 * and deletes entity rows as the host's forms do.
 *
 *   service <Service>.<method> [request.json|request.xml]
 *   job <Name> [method]
 *   save <Entity> <row.json>
 *   delete <Entity> <key.json>
 */
package br.com.meldaria.ws;

import br.com.meldaria.jape.EntityStore;
import br.com.meldaria.jape.metadata.EntityDictionary;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.ValueObject;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.CRUDServiceListenerAdapter;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.StringReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.ejb.SessionContext;

import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;

/**
 * Each call to execute fixes the user and the current times in the session context, closes any
 * open sessions and opens one for the command, then creates the bean or job by reflection and
 * turns what it leaves behind into JSON text.
 */
public final class Start {

    private static final String SERVICES = "br.com.meldaria.pes.model.services.";
    private static final String SCHEDULES = "br.com.meldaria.pes.model.schedules.";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().serializeNulls().create();

    private Start() {
    }

    static {
        // the spreadsheet library's scratch folder (java.io.tmpdir/poifiles) is shared by every program on the machine, kept
        // by each once made, and dropped by whichever ends first: this one gets a folder of its own
        try {
            java.io.File poiDir = Files.createTempDirectory("poifiles").toFile();
            poiDir.deleteOnExit();
            org.apache.poi.util.TempFile.setTempFileCreationStrategy(new org.apache.poi.util.TempFile.DefaultTempFileCreationStrategy(poiDir));
        } catch (java.io.IOException e) {
            throw new ExceptionInInitializerError(e);
        }
        // the host's eSocial program works beside the module on the same database
        br.com.meldaria.jape.dao.EsocialHostProgram.startIfEnabled();
    }

    public static void main(String[] args) {
        try {
            System.out.println(execute(args));
            br.com.meldaria.modelcore.util.BackgroundProcess.getInstance().awaitAll();
            System.exit(0);
        } catch (Throwable e) {
            JsonObject error = new JsonObject();
            error.addProperty("status", "0");
            error.addProperty("statusMessage", String.valueOf(e.getMessage() != null ? e.getMessage() : e));
            System.out.println(GSON.toJson(error));
            e.printStackTrace();
            System.exit(1);
        }
    }

    /** Runs one command and gives back what the host would answer. */
    public static String execute(String... args) throws Throwable {
        if (args.length < 2) {
            throw new IllegalArgumentException("uso: service <Servico>.<metodo> [pedido] | job <Nome> [metodo] | save <Entidade> <linha.json> | delete <Entidade> <chave.json>");
        }
        if ("job".equals(args[0])) {
            // the scheduler runs its jobs with no user signed in
            AuthenticationInfo.signOut();
        } else {
            AuthenticationInfo auth = AuthenticationInfo.fromSettings();
            JapeSessionContext.putProperty("authInfo", auth);
            JapeSessionContext.putProperty("usuario_logado", auth.getUserID());
        }
        // the application server names its temporary folder in a system setting
        if (System.getProperty("jboss.server.temp.dir") == null) {
            System.setProperty("jboss.server.temp.dir", System.getProperty("java.io.tmpdir"));
        }
        JapeSessionContext.putProperty("d_atual", new Timestamp(System.currentTimeMillis()));
        JapeSessionContext.putProperty("dh_atual", new Timestamp(System.currentTimeMillis()));
        // each call runs in a session of its own, as the host opens one per request: what the code keeps in a
        // session (caches) does not outlive the call
        while (JapeSession.hasCurrentSession()) {
            JapeSession.close(JapeSession.getCurrentSession().getTopMostHandle());
        }
        JapeSession.SessionHandle session = JapeSession.open();
        try {
            switch (args[0]) {
                case "service":
                    return service(args[1], args.length > 2 ? read(args[2]) : "{}");
                case "job":
                    return job(args[1], args.length > 2 ? args[2] : "onSchedule");
                case "save":
                case "delete":
                    return form(args[0], args[1], JsonParser.parseString(read(args[2])).getAsJsonObject());
                default:
                    throw new IllegalArgumentException("comando desconhecido: " + args[0]);
            }
        } finally {
            JapeSession.close(session);
        }
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    /** The bean as the container creates it: the container-facing Session subclass where there is one. */
    private static Object createBean(String name) throws Exception {
        Class<?> type;
        try {
            type = Class.forName(SERVICES + name + "Session");
        } catch (ClassNotFoundException e) {
            type = Class.forName(SERVICES + name + "Bean");
        }
        Object bean = type.getDeclaredConstructor().newInstance();
        type.getMethod("setSessionContext", SessionContext.class).invoke(bean, sessionContext());
        try {
            type.getMethod("ejbCreate").invoke(bean);
        } catch (NoSuchMethodException e) {
            // a bean without ejbCreate needs no creation step
        }
        return bean;
    }

    /**
     * Only setRollbackOnly, getRollbackOnly and toString are answered; any other SessionContext
     * method, equals and hashCode included, throws UnsupportedOperationException in this stub,
     * unlike an EJB container, whose context also answers calls such as getCallerPrincipal. The
     * rollback flag here is only held in the proxy and given back by getRollbackOnly, whereas a
     * container marks the running transaction for rollback.
     */
    private static SessionContext sessionContext() {
        boolean[] rollbackOnly = new boolean[1];
        return (SessionContext) Proxy.newProxyInstance(SessionContext.class.getClassLoader(), new Class<?>[] { SessionContext.class },
                (proxy, method, a) -> {
                    switch (method.getName()) {
                        case "setRollbackOnly":
                            rollbackOnly[0] = true;
                            return null;
                        case "getRollbackOnly":
                            return rollbackOnly[0];
                        case "toString":
                            return "SessionContext";
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }

    private static Object call(Object target, Method method, Object... args) throws Throwable {
        try {
            return method.invoke(target, args);
        } catch (InvocationTargetException e) {
            throw e.getCause();
        }
    }

    private static String service(String serviceMethod, String request) throws Throwable {
        int dot = serviceMethod.lastIndexOf('.');
        Object bean = createBean(serviceMethod.substring(0, dot));
        ServiceContext ctx = new ServiceContext();
        if (System.getProperty("pes.request.host") != null) {
            ctx.setHeader("Host", System.getProperty("pes.request.host"));
        }
        // the other headers of the HTTP request: one setting a header, pes.request.header.<name>
        for (String key : System.getProperties().stringPropertyNames()) {
            if (key.startsWith("pes.request.header.")) {
                ctx.setHeader(key.substring("pes.request.header.".length()), System.getProperty(key));
            }
        }
        if (request.trim().startsWith("<")) {
            ctx.setRequestBody(new SAXBuilder().build(new StringReader(request)).getRootElement());
        } else {
            ctx.setJsonRequestBody(JsonParser.parseString(request).getAsJsonObject());
        }
        ctx.makeCurrent();
        try {
            call(bean, bean.getClass().getMethod(serviceMethod.substring(dot + 1), ServiceContext.class), ctx);
        } finally {
            ctx.destroyContext();
        }
        JsonObject answer = new JsonObject();
        if (ctx.getJsonResponse() != null) {
            answer.add("responseBody", ctx.getJsonResponse());
        }
        if (!ctx.getBodyElement().getChildren().isEmpty() || !ctx.getBodyElement().getAttributes().isEmpty()) {
            answer.addProperty("responseBodyXml", new XMLOutputter().outputString(ctx.getBodyElement()));
        }
        if (!ctx.getClientEvents().isEmpty()) {
            answer.add("clientEvents", GSON.toJsonTree(ctx.getClientEvents().keySet()));
        }
        if (ctx.getStatusMessage() != null) {
            answer.addProperty("status", String.valueOf(ctx.getStatus()));
            answer.addProperty("statusMessage", ctx.getStatusMessage());
        }
        return GSON.toJson(answer);
    }

    private static String job(String name, String methodName) throws Throwable {
        Object job;
        try {
            job = Class.forName(SCHEDULES + name).getDeclaredConstructor().newInstance();
        } catch (ClassNotFoundException e) {
            job = createBean(name);
        }
        JsonObject answer = new JsonObject();
        if (job instanceof org.cuckoo.core.ScheduledAction) {
            List<String> log = new ArrayList<>();
            ((org.cuckoo.core.ScheduledAction) job).onTime(new org.cuckoo.core.ScheduledActionContext() {
                @Override
                public void log(String message) {
                    log.add(message);
                    super.log(message);
                }
            });
            answer.add("log", GSON.toJsonTree(log));
        } else {
            Object result = call(job, job.getClass().getMethod(methodName));
            answer.add("result", GSON.toJsonTree(result));
        }
        answer.addProperty("job", name);
        answer.addProperty("status", "1");
        return GSON.toJson(answer);
    }

    /**
     * The form's save or delete, which the host runs inside a service call: a current ServiceContext holding the row
     * (made current, destroyed after); the client events the listeners raise come back with the answer.
     */
    private static String form(String command, String entity, JsonObject json) throws Throwable {
        ServiceContext ctx = new ServiceContext();
        ctx.setJsonRequestBody(json);
        ctx.makeCurrent();
        try {
            JsonObject answer = "save".equals(command) ? save(entity, json) : delete(entity, json);
            if (!ctx.getClientEvents().isEmpty()) {
                answer.add("clientEvents", GSON.toJsonTree(ctx.getClientEvents().keySet()));
            }
            return GSON.toJson(answer);
        } finally {
            ctx.destroyContext();
        }
    }

    /** The form's save: stores the row (persistence listeners), then its CRUD listeners, then loads it back. */
    private static JsonObject save(String entity, JsonObject json) throws Throwable {
        ValueObject vo = toVO(entity, json);
        ValueObject old = EntityStore.findByPK(entity, EntityStore.keyOf(entity, vo));
        List<CRUDServiceListenerAdapter> listeners = crudListeners(entity);
        ValueObject row = old == null ? EntityStore.insert(entity, vo) : EntityStore.update(entity, old, vo);
        for (CRUDServiceListenerAdapter l : listeners) {
            if (old == null) {
                l.afterInsert(row);
            } else {
                l.afterUpdate(row);
            }
        }
        Object[] key = EntityStore.keyOf(entity, row);
        List<String> keys = EntityDictionary.keys(entity);
        StringBuilder where = new StringBuilder();
        for (int i = 0; i < keys.size(); i++) {
            where.append(i > 0 ? " AND " : "").append("this.").append(keys.get(i)).append(" = ?");
        }
        FinderWrapper finder = new FinderWrapper(entity, where.toString(), key);
        Collection loaded = null;
        for (CRUDServiceListenerAdapter l : listeners) {
            Collection custom = l.loadCustomData(finder);
            loaded = custom != null ? custom : loaded;
        }
        if (loaded == null) {
            loaded = new ArrayList<DynamicVO>(EntityStore.find(entity, finder.getWhere(), key, null, -1));
        }
        for (CRUDServiceListenerAdapter l : listeners) {
            for (Object r : loaded) {
                l.beforeLoadRecord((DynamicVO) r);
            }
            l.afterResult(loaded);
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "1");
        answer.add("rows", GSON.toJsonTree(toJson(loaded)));
        return answer;
    }

    private static JsonObject delete(String entity, JsonObject json) throws Throwable {
        ValueObject key = toVO(entity, json);
        ValueObject row = EntityStore.findByPK(entity, EntityStore.keyOf(entity, key));
        if (row == null) {
            throw new IllegalArgumentException("Registro não encontrado: " + entity + " " + json);
        }
        EntityStore.delete(entity, row);
        JsonObject answer = new JsonObject();
        answer.addProperty("status", "1");
        answer.addProperty("deleted", 1);
        return answer;
    }

    private static List<CRUDServiceListenerAdapter> crudListeners(String entity) throws Exception {
        List<CRUDServiceListenerAdapter> result = new ArrayList<>();
        for (String className : EntityDictionary.listeners(entity, "crudListeners")) {
            result.add((CRUDServiceListenerAdapter) Class.forName(className).getDeclaredConstructor().newInstance());
        }
        return result;
    }

    /** The JSON fields as the form sends them: numbers as decimals, dates (dd/MM/yyyy or ISO) as timestamps. */
    private static ValueObject toVO(String entity, JsonObject json) throws Exception {
        ValueObject vo = new ValueObject(entity);
        for (Map.Entry<String, JsonElement> e : json.entrySet()) {
            JsonElement v = e.getValue();
            if (v.isJsonNull()) {
                vo.setProperty(e.getKey(), null);
            } else if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
                vo.setProperty(e.getKey(), v.getAsBigDecimal());
            } else {
                vo.setProperty(e.getKey(), dateOrText(v.getAsString()));
            }
        }
        return vo;
    }

    private static Object dateOrText(String s) {
        String[] patterns = { "dd/MM/yyyy HH:mm:ss", "dd/MM/yyyy", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };
        for (String p : patterns) {
            if (s.length() == p.length() && s.matches("[0-9/: -]+")) {
                try {
                    SimpleDateFormat f = new SimpleDateFormat(p);
                    f.setLenient(false);
                    return new Timestamp(f.parse(s).getTime());
                } catch (java.text.ParseException ignored) {
                    // not this pattern
                }
            }
        }
        return s;
    }

    private static List<JsonObject> toJson(Collection rows) {
        List<JsonObject> result = new ArrayList<>();
        for (Object r : rows) {
            DynamicVO vo = (DynamicVO) r;
            JsonObject o = new JsonObject();
            for (String name : vo.getPropertyNames()) {
                Object v = vo.getProperty(name);
                if (v == null) {
                    o.add(name, null);
                } else if (v instanceof BigDecimal) {
                    o.addProperty(name, (BigDecimal) v);
                } else {
                    o.addProperty(name, v.toString());
                }
            }
            result.add(o);
        }
        return result;
    }
}

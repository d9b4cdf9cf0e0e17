/*
 * Stand-in for the host platform's formula engine: compiles the formula language into Groovy and evaluates it
 * with the registered variables, closures, data providers and static functions.
 *
 * The formula language, as the project stores it, is a Pascal-like expression language. Mapping onto Groovy:
 *   'text' or "text"           -> a Groovy string (no interpolation)
 *   =  <>                      -> ==  !=           (<, >, <=, >= as they are)
 *   AND  OR  NOT  TRUE  FALSE  -> &&  ||  !  true  false   (any case)
 *   IF(c, a, b)                -> ((c) ? (a) : (b))       (only the branch taken is evaluated)
 *   x IN (a, b)                -> x in [a, b]
 *   &NAME                      -> NAME (the preprocesser first turns &E1, &I1, &F1, &R1 into calls)
 * A bare name is, in this order: a name the formula assigned, a variable (setVariable), a data provider
 * (Domain.FIELD reads the field of its current row), a context parameter, a value of the simple type provider;
 * names are matched ignoring case. A call NAME(args) is: a closure variable, a static method of a class given
 * to addStaticMethods, or one of the language functions MemSetVar, MemGetVar, Trim, MES, ANO, DTOC.
 */
package br.com.meldaria.f1.core;

import br.com.meldaria.f1.exceptions.CalculationMustDieException;
import br.com.meldaria.f1.exceptions.FalhaAoCompilarFormulaException;

import groovy.lang.Binding;
import groovy.lang.Closure;
import groovy.lang.GroovyObjectSupport;
import groovy.lang.GroovyShell;
import groovy.lang.MissingMethodException;
import groovy.lang.MissingPropertyException;
import groovy.lang.Script;

import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.runtime.InvokerHelper;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class FormulaInterpreter {

    /** Compiled Groovy classes by translated text, shared by every interpreter. */
    private static final Map<String, Class<? extends Script>> SCRIPT_CLASSES = new ConcurrentHashMap<>();
    private static GroovyShell shell;

    public boolean registraLog = true;
    public boolean registraCache = true;

    private final String name;
    private final boolean beneficios;
    private boolean traceEnabled;
    private IFormulaPreProcesser preProcesser;
    private IFormulaProvider formulaProvider;
    private ISimpleTypeProvider simpleTypeProvider;

    private final Map<String, Object> variables = new LinkedHashMap<>();
    private final Map<String, Object> contextParameters = new LinkedHashMap<>();
    private final Map<String, Domain> domains = new LinkedHashMap<>();
    private final List<Class<?>> staticClasses = new ArrayList<>();
    private final Map<String, Object> memVars = new HashMap<>();
    private final Map<String, Number> formulaCache = new HashMap<>();
    private final Map<String, CompiledFormula> compiledFormulas = new HashMap<>();
    private final Map<String, PayrollLogItem> logs = new LinkedHashMap<>();
    private Map<String, String> descricaoEventos = new HashMap<>();
    private PayrollLogItem curLog;
    private long evalSerial;

    public FormulaInterpreter(String name) {
        this(name, false);
    }

    public FormulaInterpreter(String name, boolean isBenef) {
        this.name = name;
        this.beneficios = isBenef;
        // a benefit formula is worked out anew for each beneficiary and share (EHBEN), so nothing is cached
        this.registraCache = !isBenef;
        this.curLog = new PayrollLogItem("", "", false, null);
    }

    /** A formula compiled to a Groovy class. */
    public static class CompiledScript {
        private final String groovyText;
        private final Class<? extends Script> scriptClass;

        CompiledScript(String groovyText, Class<? extends Script> scriptClass) {
            this.groovyText = groovyText;
            this.scriptClass = scriptClass;
        }
    }

    /** A formula of the provider together with its compiled script. */
    public static class CompiledFormula {
        private final IFormulaProvider.Formula formula;
        private final String sourceText;
        private final CompiledScript script;

        CompiledFormula(IFormulaProvider.Formula formula, CompiledScript script) {
            this.formula = formula;
            this.sourceText = formula.getSourceText();
            this.script = script;
        }
    }

    /** Base class of every compiled formula: calls of unknown names go to the interpreter. */
    public abstract static class FormulaScript extends Script {

        public Object methodMissing(String name, Object args) {
            Object[] a = args instanceof Object[] ? (Object[]) args : new Object[] { args };
            return ((FormulaBinding) getBinding()).interpreter.callFunction(name, a);
        }
    }

    private static final class FormulaBinding extends Binding {
        private final FormulaInterpreter interpreter;

        FormulaBinding(FormulaInterpreter interpreter) {
            this.interpreter = interpreter;
        }

        @Override
        public Object getVariable(String name) {
            if (getVariables().containsKey(name)) {
                return super.getVariable(name);
            }
            return interpreter.resolveName(name);
        }

        @Override
        public boolean hasVariable(String name) {
            return getVariables().containsKey(name) || interpreter.findName(name) != NOT_FOUND;
        }
    }

    /** Domain.FIELD access on a registered data provider. */
    private static final class DomainView extends GroovyObjectSupport {
        private final FormulaInterpreter interpreter;
        private final Domain domain;

        DomainView(FormulaInterpreter interpreter, Domain domain) {
            this.interpreter = interpreter;
            this.domain = domain;
        }

        @Override
        public Object getProperty(String field) {
            return interpreter.fieldValue(domain, field);
        }

        @Override
        public String toString() {
            return domain.name;
        }
    }

    private static final class Domain {
        final String name;
        final IComplexTypeProvider provider;
        final boolean isVolatile;
        List<IComplexTypeProvider.IField> fields;
        Object[] values;
        int stateFlag;
        long serial = -1;

        Domain(String name, IComplexTypeProvider provider, boolean isVolatile) {
            this.name = name;
            this.provider = provider;
            this.isVolatile = isVolatile;
        }
    }

    private static final Object NOT_FOUND = new Object();

    // ---------------------------------------------------------------- configuration

    public void setTraceEnabled(boolean traceEnabled) {
        this.traceEnabled = traceEnabled;
    }

    public void setPreProcesser(IFormulaPreProcesser preProcesser) {
        this.preProcesser = preProcesser;
    }

    public void setFormulaProvider(IFormulaProvider formulaProvider) {
        this.formulaProvider = formulaProvider;
        this.compiledFormulas.clear();
    }

    public void setSimpleTypeProvider(ISimpleTypeProvider simpleTypeProvider) {
        this.simpleTypeProvider = simpleTypeProvider;
    }

    public void setVariable(String name, Object value) {
        variables.put(name, value);
    }

    /** The value given to setVariable (or a context parameter) under that name, ignoring case; null if none. */
    public Object getVariable(String name) {
        Object v = lookup(variables, name);
        if (v == NOT_FOUND) {
            v = lookup(contextParameters, name);
        }
        return v == NOT_FOUND ? null : v;
    }

    /** Registers the provider under domain (a provider already under that name is replaced). */
    public void addDataProvider(String domain, IComplexTypeProvider dp, boolean isVolatile) {
        domains.remove(findKey(domains, domain));
        domains.put(domain, new Domain(domain, dp, isVolatile));
    }

    public void addStaticMethods(Class<?> staticClass) {
        if (!staticClasses.contains(staticClass)) {
            staticClasses.add(staticClass);
        }
    }

    public void setDescricaoEventos(Map<String, String> descricaoEventos) {
        this.descricaoEventos = descricaoEventos == null ? new HashMap<>() : descricaoEventos;
    }

    /** A new context (employee, reference...): values, memory variables and logs of the old one are dropped. */
    public void changeContextParameters(String[] names, Object[] values) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++) {
            m.put(names[i], values[i]);
        }
        changeContextParameters(m);
    }

    public void changeContextParameters(Map<String, Object> parameters) {
        contextParameters.putAll(parameters);
        formulaCache.clear();
        memVars.clear();
        logs.clear();
    }

    public void addFormulaCache(String formulaId, BigDecimal valor) {
        formulaCache.put(formulaId, valor);
    }

    /** The value last calculated (or cached) for the formula, null when there is none. */
    public Number getFormulaValue(String formulaId) {
        return formulaCache.get(formulaId);
    }

    // ---------------------------------------------------------------- logs

    public PayrollLogItem getCurLog() {
        return curLog;
    }

    /** Makes the log of codForm current again (a new one when it is not kept). */
    public void setCurLog(String codForm) {
        PayrollLogItem item = logs.get(codForm);
        curLog = item != null ? item : newLogItem(codForm, "", false, false);
    }

    public void createNewLogEntry(String formulaId) {
        curLog = newLogItem(formulaId, textOf(formulaId), false, registraLog);
    }

    /** Keeps a log for formulaId that holds only the given text; the current log does not change. */
    public void createPayrollLogItem(String formulaId, String text, boolean mov) {
        newLogItem(formulaId, text, mov, registraLog);
    }

    public Map<String, PayrollLogItem> getLogs() {
        return logs;
    }

    private PayrollLogItem newLogItem(String formulaId, String text, boolean mov, boolean keep) {
        String cod = formulaId.startsWith("I_") ? formulaId.substring(2) : formulaId;
        PayrollLogItem item = new PayrollLogItem(formulaId, text, mov, descricaoEventos.get(cod));
        item.setIsIndice(formulaId.startsWith("I_"));
        if (keep) {
            logs.put(formulaId, item);
        }
        return item;
    }

    private String textOf(String formulaId) {
        IFormulaProvider.Formula f = formulaProvider == null ? null : formulaProvider.getFormula(formulaId);
        return f == null ? "" : String.valueOf(f.getSourceText());
    }

    // ---------------------------------------------------------------- evaluation

    /** Uses the cached value when there is one. */
    public Number evalFormula(String formulaId, boolean mov) throws Exception {
        if (registraCache && formulaCache.containsKey(formulaId)) {
            return formulaCache.get(formulaId);
        }
        return evalFormulaIgnoringCache(formulaId, mov);
    }

    /** Always evaluates; the value is cached (when caching is on) for later reads. */
    public Number evalFormulaIgnoringCache(String formulaId, boolean mov) throws Exception {
        Number n = toNumber(formulaId, run(formulaId, mov));
        curLog.setValue(n);
        if (registraCache) {
            formulaCache.put(formulaId, n);
        }
        return n;
    }

    /** A formula requested by another formula (VEVENTO): the cached value is used. */
    public Number evalFormulaVEvento(String formulaId, boolean mov) throws Exception {
        return evalFormulaVEvento(formulaId, mov, true);
    }

    public Number evalFormulaVEvento(String formulaId, boolean mov, boolean useCache) throws Exception {
        return useCache ? evalFormula(formulaId, mov) : evalFormulaIgnoringCache(formulaId, mov);
    }

    /** Evaluates with no cache, returning whatever the formula gives (text, date, number...). */
    public Object evalFormulaAndReturnAsObject(String formulaId) throws Exception {
        return run(formulaId, false);
    }

    private Object run(String formulaId, boolean mov) throws Exception {
        IFormulaProvider.Formula f = formulaProvider == null ? null : formulaProvider.getFormula(formulaId);
        if (f == null) {
            throw new IllegalStateException("Fórmula não encontrada: " + formulaId);
        }
        CompiledFormula cf = compiledFormula(f);
        curLog = newLogItem(formulaId, String.valueOf(f.getSourceText()), mov, registraLog);
        evalSerial++;
        try {
            Script script = InvokerHelper.createScript(cf.script.scriptClass, new FormulaBinding(this));
            return script.run();
        } catch (Throwable t) {
            for (Throwable c = t; c != null; c = c.getCause()) {
                if (c instanceof CalculationMustDieException) {
                    throw (CalculationMustDieException) c;
                }
            }
            trace("Falha ao avaliar a fórmula " + formulaId + ": " + t);
            if (t instanceof Exception) {
                throw (Exception) t;
            }
            throw new IllegalStateException("Falha ao avaliar a fórmula " + formulaId, t);
        }
    }

    private static Number toNumber(String formulaId, Object result) {
        if (result == null) {
            return BigDecimal.ZERO;
        }
        if (result instanceof Number) {
            return (Number) result;
        }
        if (result instanceof Boolean) {
            return ((Boolean) result) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (result instanceof CharSequence) {
            String s = result.toString().trim();
            try {
                return s.isEmpty() ? BigDecimal.ZERO : new BigDecimal(s.replace(',', '.'));
            } catch (NumberFormatException e) {
                // falls through to the error below
            }
        }
        throw new IllegalStateException("A fórmula " + formulaId + " não resultou em número: " + result);
    }

    // ---------------------------------------------------------------- compilation

    public CompiledFormula getCompiledFormula(String id) {
        IFormulaProvider.Formula f = formulaProvider == null ? null : formulaProvider.getFormula(id);
        if (f == null) {
            return null;
        }
        try {
            return compiledFormula(f);
        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private CompiledFormula compiledFormula(IFormulaProvider.Formula f) throws Exception {
        CompiledFormula cf = compiledFormulas.get(f.getId());
        if (cf == null || cf.formula != f && !String.valueOf(cf.sourceText).equals(String.valueOf(f.getSourceText()))) {
            cf = new CompiledFormula(f, compileScript(f));
            compiledFormulas.put(f.getId(), cf);
        }
        return cf;
    }

    /** Preprocesses, translates and compiles the formula; a text that does not compile throws FalhaAoCompilarFormulaException. */
    public CompiledScript compileScript(IFormulaProvider.Formula f) throws Exception {
        String text = f.getSourceText();
        if (text == null || text.trim().isEmpty()) {
            text = "null";
        }
        if (preProcesser != null) {
            text = preProcesser.preProcess(new StringBuffer(text)).toString();
        }
        String groovy = FormulaTranslator.toGroovy(text);
        Class<? extends Script> cls = SCRIPT_CLASSES.get(groovy);
        if (cls == null) {
            try {
                cls = parse(groovy, "Formula_" + f.getId().replaceAll("\\W", "_"));
            } catch (Exception e) {
                trace("Falha ao compilar a fórmula " + f.getId() + ": " + e.getMessage());
                throw new FalhaAoCompilarFormulaException("formula@" + f.getId() + ": " + e.getMessage(), e);
            }
            SCRIPT_CLASSES.put(groovy, cls);
        }
        return new CompiledScript(groovy, cls);
    }

    private static synchronized Class<? extends Script> parse(String groovy, String scriptName) {
        if (shell == null) {
            CompilerConfiguration config = new CompilerConfiguration();
            config.setScriptBaseClass(FormulaScript.class.getName());
            shell = new GroovyShell(FormulaInterpreter.class.getClassLoader(), config);
        }
        return shell.parse(groovy, scriptName + ".groovy").getClass();
    }

    // ---------------------------------------------------------------- names and functions

    Object resolveName(String name) {
        Object v = findName(name);
        if (v == NOT_FOUND) {
            throw new MissingPropertyException("Variável não encontrada na fórmula: " + name, name, FormulaScript.class);
        }
        if (registraLog && !(v instanceof Closure) && !(v instanceof DomainView)) {
            curLog.addVariable(new PayrollLogItem.LogVarInfo(name, String.valueOf(v)));
        }
        return v;
    }

    private Object findName(String name) {
        Object v = lookup(variables, name);
        if (v != NOT_FOUND) {
            return v;
        }
        String key = findKey(domains, name);
        if (key != null) {
            return new DomainView(this, domains.get(key));
        }
        v = lookup(contextParameters, name);
        if (v != NOT_FOUND) {
            return v;
        }
        if (simpleTypeProvider != null) {
            v = simpleTypeProvider.getValue(name);
            if (v != null) {
                return v;
            }
        }
        return NOT_FOUND;
    }

    /** The field of the domain's current row; values are read again when the row may have changed. */
    Object fieldValue(Domain d, String field) {
        boolean stale = d.isVolatile || d.values == null || d.serial != evalSerial
                || d.provider instanceof StateControl && ((StateControl) d.provider).getStateFlag() != d.stateFlag;
        if (stale) {
            d.fields = d.provider.getFields();
            d.values = d.provider.getValues(new ParamMap());
            d.serial = evalSerial;
            if (d.provider instanceof StateControl) {
                d.stateFlag = ((StateControl) d.provider).getStateFlag();
            }
        }
        for (int i = 0; i < d.fields.size(); i++) {
            if (field.equalsIgnoreCase(d.fields.get(i).getName())) {
                Object v = d.values != null && i < d.values.length ? d.values[i] : null;
                if (registraLog) {
                    curLog.addVariable(new PayrollLogItem.LogVarInfo(d.name + "." + field, String.valueOf(v)));
                }
                return v;
            }
        }
        throw new MissingPropertyException("Campo " + field + " não existe em " + d.name, field, IComplexTypeProvider.class);
    }

    /** Names a provider's query may bind: context parameters, variables and Domain.FIELD. */
    private final class ParamMap extends AbstractMap<String, Object> {
        @Override
        public Object get(Object key) {
            String k = String.valueOf(key);
            Object v = lookup(contextParameters, k);
            if (v == NOT_FOUND) {
                v = lookup(variables, k);
            }
            if (v == NOT_FOUND && k.indexOf('.') > 0) {
                String dk = findKey(domains, k.substring(0, k.indexOf('.')));
                if (dk != null) {
                    return fieldValue(domains.get(dk), k.substring(k.indexOf('.') + 1));
                }
            }
            return v == NOT_FOUND ? null : v;
        }

        @Override
        public Set<Entry<String, Object>> entrySet() {
            Map<String, Object> all = new LinkedHashMap<>(variables);
            all.putAll(contextParameters);
            return all.entrySet();
        }
    }

    Object callFunction(String fn, Object[] args) {
        Object v = lookup(variables, fn);
        if (v instanceof Closure) {
            Closure<?> closure = (Closure<?>) v;
            return args.length == 0 ? closure.call() : args.length == 1 ? closure.call(args[0]) : closure.call(args);
        }
        for (Class<?> cls : staticClasses) {
            for (Method m : cls.getMethods()) {
                if (Modifier.isStatic(m.getModifiers()) && m.getName().equalsIgnoreCase(fn)) {
                    Object r = InvokerHelper.invokeStaticMethod(cls, m.getName(), args);
                    if (registraLog) {
                        curLog.addMethod(new PayrollLogItem.LogMethodInfo(m.getName(), argsText(args), String.valueOf(r)));
                    }
                    return r;
                }
            }
        }
        switch (fn.toUpperCase()) {
        case "MEMSETVAR":
            memVars.put(String.valueOf(args[0]).toUpperCase(), args[1]);
            return args[1];
        case "MEMGETVAR":
            Object mv = memVars.get(String.valueOf(args[0]).toUpperCase());
            return mv == null ? BigDecimal.ZERO : mv;
        case "TRIM":
            return args[0] == null ? "" : args[0].toString().trim();
        case "MES":
            return calendar(args[0]).get(Calendar.MONTH) + 1;
        case "ANO":
            return calendar(args[0]).get(Calendar.YEAR);
        case "DTOC":
            return args[0] == null ? "" : new SimpleDateFormat("dd/MM/yyyy").format(calendar(args[0]).getTime());
        default:
            throw new MissingMethodException(fn, FormulaScript.class, args);
        }
    }

    private static Calendar calendar(Object value) {
        Calendar c = Calendar.getInstance();
        if (value instanceof Date) {
            c.setTime((Date) value);
        } else {
            try {
                c.setTime(new SimpleDateFormat("dd/MM/yyyy").parse(String.valueOf(value).trim()));
            } catch (Exception e) {
                throw new IllegalArgumentException("Data inválida na fórmula: " + value, e);
            }
        }
        return c;
    }

    private static String argsText(Object[] args) {
        String s = Arrays.deepToString(args);
        return s.substring(1, s.length() - 1);
    }

    private static Object lookup(Map<String, Object> map, String name) {
        if (map.containsKey(name)) {
            return map.get(name);
        }
        String key = findKey(map, name);
        return key == null ? NOT_FOUND : map.get(key);
    }

    private static String findKey(Map<String, ?> map, String name) {
        for (String k : map.keySet()) {
            if (k.equalsIgnoreCase(name)) {
                return k;
            }
        }
        return null;
    }

    private void trace(String msg) {
        if (traceEnabled) {
            System.out.println("[FormulaInterpreter " + name + (beneficios ? " benefícios" : "") + "] " + msg);
        }
    }

    // ---------------------------------------------------------------- release

    /** Closes the data providers and forgets everything registered. */
    public void release() {
        for (Domain d : domains.values()) {
            try {
                d.provider.closeResultSet();
            } catch (Exception e) {
                trace("Falha ao fechar o provedor " + d.name + ": " + e.getMessage());
            }
        }
        domains.clear();
        variables.clear();
        contextParameters.clear();
        staticClasses.clear();
        memVars.clear();
        formulaCache.clear();
        compiledFormulas.clear();
        logs.clear();
        formulaProvider = null;
        simpleTypeProvider = null;
        preProcesser = null;
    }

    // ---------------------------------------------------------------- translation

    /** Turns the formula language into Groovy source (see the mapping at the top of the file). */
    private static final class FormulaTranslator {

        static String toGroovy(String src) {
            StringBuilder out = new StringBuilder();
            translate(src, 0, src.length(), out);
            return out.toString();
        }

        private static void translate(String s, int from, int to, StringBuilder out) {
            int i = from;
            while (i < to) {
                char c = s.charAt(i);
                char next = i + 1 < to ? s.charAt(i + 1) : 0;
                if (c == '\'' || c == '"') {
                    int end = endOfString(s, i, to);
                    out.append(groovyString(s.substring(i + 1, Math.max(i + 1, end - 1)), c));
                    i = end;
                } else if (c == '&' && Character.isJavaIdentifierStart(next)) {
                    i++;
                } else if (c == '<' && next == '>') {
                    out.append("!=");
                    i += 2;
                } else if (c == '=') {
                    char prev = i > from ? s.charAt(i - 1) : 0;
                    if (next == '=') {
                        out.append("==");
                        i += 2;
                    } else {
                        out.append("<>!=:".indexOf(prev) >= 0 && prev != 0 ? "=" : "==");
                        i++;
                    }
                } else if (Character.isJavaIdentifierStart(c) && c != '$') {
                    int end = i;
                    while (end < to && Character.isJavaIdentifierPart(s.charAt(end)) && s.charAt(end) != '$') {
                        end++;
                    }
                    String word = s.substring(i, end);
                    int paren = end;
                    while (paren < to && Character.isWhitespace(s.charAt(paren))) {
                        paren++;
                    }
                    boolean call = paren < to && s.charAt(paren) == '(';
                    if (afterDot(out)) {
                        out.append(word);
                        i = end;
                        continue;
                    }
                    switch (word.toUpperCase()) {
                    case "AND":
                        out.append(" && ");
                        break;
                    case "OR":
                        out.append(" || ");
                        break;
                    case "NOT":
                        out.append('!');
                        break;
                    case "TRUE":
                        out.append("true");
                        break;
                    case "FALSE":
                        out.append("false");
                        break;
                    case "IF":
                    case "IN":
                        if (call) {
                            List<int[]> args = new ArrayList<>();
                            int close = splitArgs(s, paren, to, args);
                            if (close > 0 && (word.equalsIgnoreCase("IN") || args.size() == 3)) {
                                if (word.equalsIgnoreCase("IF")) {
                                    out.append("((");
                                    translate(s, args.get(0)[0], args.get(0)[1], out);
                                    out.append(") ? (");
                                    translate(s, args.get(1)[0], args.get(1)[1], out);
                                    out.append(") : (");
                                    translate(s, args.get(2)[0], args.get(2)[1], out);
                                    out.append("))");
                                } else {
                                    out.append(" in [");
                                    for (int a = 0; a < args.size(); a++) {
                                        out.append(a > 0 ? ", " : "");
                                        translate(s, args.get(a)[0], args.get(a)[1], out);
                                    }
                                    out.append(']');
                                }
                                end = close + 1;
                                break;
                            }
                        }
                        out.append(word);
                        break;
                    default:
                        out.append(word);
                    }
                    i = end;
                } else {
                    out.append(c);
                    i++;
                }
            }
        }

        private static boolean afterDot(StringBuilder out) {
            for (int k = out.length() - 1; k >= 0; k--) {
                char c = out.charAt(k);
                if (!Character.isWhitespace(c)) {
                    return c == '.' && !(k > 0 && Character.isDigit(out.charAt(k - 1)));
                }
            }
            return false;
        }

        /** Index just past the closing quote; a doubled quote inside is part of the text. */
        private static int endOfString(String s, int start, int to) {
            char q = s.charAt(start);
            int i = start + 1;
            while (i < to) {
                if (s.charAt(i) == q) {
                    if (i + 1 < to && s.charAt(i + 1) == q) {
                        i += 2;
                        continue;
                    }
                    return i + 1;
                }
                i++;
            }
            return to;
        }

        private static String groovyString(String body, char quote) {
            String text = body.replace(String.valueOf(quote) + quote, String.valueOf(quote));
            return "'" + text.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'";
        }

        /** Fills args with the [start, end) of each top-level argument; returns the closing parenthesis, or -1. */
        private static int splitArgs(String s, int open, int to, List<int[]> args) {
            int depth = 0;
            int argStart = open + 1;
            for (int i = open; i < to; i++) {
                char c = s.charAt(i);
                if (c == '\'' || c == '"') {
                    i = endOfString(s, i, to) - 1;
                } else if (c == '(' || c == '[') {
                    depth++;
                } else if (c == ')' || c == ']') {
                    depth--;
                    if (depth == 0) {
                        if (i > argStart || !args.isEmpty()) {
                            args.add(new int[] { argStart, i });
                        }
                        return i;
                    }
                } else if (c == ',' && depth == 1) {
                    args.add(new int[] { argStart, i });
                    argStart = i + 1;
                }
            }
            return -1;
        }
    }
}

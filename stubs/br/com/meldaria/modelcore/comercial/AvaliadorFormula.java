/* Stand-in for the host platform's formula evaluator: expressions are evaluated by Groovy over the registered
 * records (each by its type name and by its field names), the plain variables and a small function library. */
package br.com.meldaria.modelcore.comercial;

import br.com.meldaria.jape.dao.EntityDAO;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.comercial.processors.ProcessorUtils;
import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import groovy.lang.Script;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class AvaliadorFormula {

    private final Binding binding = new Binding();
    private final Map<String, ProcessorUtils.RegistryInfo> types = new LinkedHashMap<>();
    private final Map<String, Script> compiled = new HashMap<>();
    private final ImportCustomizer imports = new ImportCustomizer();
    private GroovyShell shell;
    private boolean useEqualsResolver;
    private Object plainObject;
    private Class<?> plainClass;

    public void registryType(String name, EntityDAO dao, ProcessorUtils.RegistryInfo info) {
        types.put(name.toUpperCase(), info);
    }

    /** Makes the evaluator's function library (Funcoes) callable by name. */
    public void registryAllStaticFunctions() {
        imports.addStaticStars(Funcoes.class.getName());
        shell = null;
    }

    /** Makes java.lang.Math callable by name as well. */
    public void registryAllInstanceFunctions() {
        imports.addStaticStars(Math.class.getName());
        shell = null;
    }

    /** With it, a lone '=' compares (as '=='), except as the assignment of a whole expression. */
    public void setUseEqualsResolver(boolean useEqualsResolver) {
        this.useEqualsResolver = useEqualsResolver;
    }

    /** The object's public fields become variables; assignments made by expressions are written back. */
    public void setPlainFields(Object object, Class<?> cls) throws Exception {
        this.plainObject = object;
        this.plainClass = cls;
        for (Field f : cls.getFields()) {
            if (!Modifier.isStatic(f.getModifiers())) {
                binding.setVariable(f.getName().toUpperCase(), f.get(object));
            }
        }
    }

    public void instantiateType(String name, EntityDAO dao, DynamicVO vo, ProcessorUtils.RegistryInfo info) {
        ProcessorUtils.RegistryInfo ri = info != null ? info : types.get(name.toUpperCase());
        Map<String, Object> values = ri == null ? new LinkedHashMap<>() : ri.values(vo);
        binding.setVariable(name.toUpperCase(), values);
        for (Map.Entry<String, Object> e : values.entrySet()) {
            binding.setVariable(e.getKey(), e.getValue());
        }
    }

    public Object avalia(String expressao) throws Exception {
        return avalia(expressao, true);
    }

    /** formulaCompatibility: AND, OR, NOT and <> are read as the logical operators. */
    public Object avalia(String expressao, boolean formulaCompatibility) throws Exception {
        String code = transforma(expressao, formulaCompatibility);
        Script script = compiled.get(code);
        if (script == null) {
            script = shell().parse(code);
            compiled.put(code, script);
        }
        script.setBinding(binding);
        Object result = script.run();
        writeBack();
        return result;
    }

    private GroovyShell shell() {
        if (shell == null) {
            CompilerConfiguration cfg = new CompilerConfiguration();
            cfg.addCompilationCustomizers(imports);
            shell = new GroovyShell(AvaliadorFormula.class.getClassLoader(), binding, cfg);
            compiled.clear();
        }
        return shell;
    }

    private void writeBack() throws Exception {
        if (plainObject == null) {
            return;
        }
        for (Field f : plainClass.getFields()) {
            String var = f.getName().toUpperCase();
            if (Modifier.isStatic(f.getModifiers()) || !binding.hasVariable(var)) {
                continue;
            }
            Object v = binding.getVariable(var);
            if (v == null || f.getType().isInstance(v)) {
                f.set(plainObject, v);
            } else if (v instanceof Number && f.getType() == Integer.class) {
                f.set(plainObject, ((Number) v).intValue());
            } else if (v instanceof Number && f.getType() == Double.class) {
                f.set(plainObject, ((Number) v).doubleValue());
            } else if (f.getType() == String.class) {
                f.set(plainObject, v.toString());
            }
        }
    }

    /** Rewrites the operators outside string literals. */
    private String transforma(String expr, boolean compat) {
        String text = expr.trim();
        boolean assignment = text.matches("^[A-Za-z_][A-Za-z0-9_.]*\\s*=[^=].*$");
        StringBuilder out = new StringBuilder();
        StringBuilder plain = new StringBuilder();
        char quote = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (quote != 0) {
                out.append(c);
                if (c == quote) {
                    quote = 0;
                }
            } else if (c == '\'' || c == '"') {
                out.append(operadores(plain.toString(), compat, assignment && out.length() == 0));
                plain.setLength(0);
                quote = c;
                out.append(c);
            } else {
                plain.append(c);
            }
        }
        out.append(operadores(plain.toString(), compat, assignment && out.length() == 0));
        return out.toString();
    }

    private String operadores(String s, boolean compat, boolean first) {
        if (compat) {
            s = s.replaceAll("<>", "!=").replaceAll("\\bAND\\b", "&&").replaceAll("\\bOR\\b", "||").replaceAll("\\bNOT\\b", "!");
        }
        if (useEqualsResolver) {
            int skip = -1;
            if (first) {
                skip = s.indexOf('=');
            }
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                char prev = i > 0 ? s.charAt(i - 1) : ' ';
                char next = i + 1 < s.length() ? s.charAt(i + 1) : ' ';
                if (c == '=' && i != skip && prev != '=' && prev != '!' && prev != '<' && prev != '>' && next != '=') {
                    sb.append("==");
                } else {
                    sb.append(c);
                }
            }
            s = sb.toString();
        }
        return s;
    }

    /** Functions that layout formulas can call by name. */
    public static class Funcoes {

        /** Part of the text from position ini (1-based) with len characters. */
        public static String SUBSTR(Object text, int ini, int len) {
            String s = text == null ? "" : text.toString();
            int from = Math.min(Math.max(ini - 1, 0), s.length());
            return s.substring(from, Math.min(from + len, s.length()));
        }

        public static String LPAD(Object text, int len, String fill) {
            String s = text == null ? "" : text.toString();
            StringBuilder sb = new StringBuilder();
            while (sb.length() + s.length() < len) {
                sb.append(fill);
            }
            return (sb + s).substring(Math.max(sb.length() + s.length() - len, 0));
        }

        public static String RPAD(Object text, int len, String fill) {
            StringBuilder sb = new StringBuilder(text == null ? "" : text.toString());
            while (sb.length() < len) {
                sb.append(fill);
            }
            return sb.substring(0, len);
        }

        public static Object NVL(Object value, Object other) {
            return value == null || "".equals(value) ? other : value;
        }

        public static String SOMENTENUMEROS(Object text) {
            return text == null ? "" : text.toString().replaceAll("\\D", "");
        }

        public static BigDecimal ARREDONDA(Object value, int casas) {
            return value == null ? null : new BigDecimal(value.toString()).setScale(casas, java.math.RoundingMode.HALF_UP);
        }
    }
}

/* Stand-in for the host platform's template environment: variables and classes whose static methods templates
 * can call; ${expression} parts are evaluated by Groovy. */
package br.com.meldaria.modelcore.comercial.processors;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;
import org.codehaus.groovy.control.CompilerConfiguration;
import org.codehaus.groovy.control.customizers.ImportCustomizer;

import java.util.LinkedHashMap;
import java.util.Map;

public class EnvironmentProcessor {

    private final Map<String, Object> variables = new LinkedHashMap<>();
    private final ImportCustomizer imports = new ImportCustomizer();

    public void putVariable(String name, Object value) {
        variables.put(name, value);
    }

    public void addStaticFunctions(Class<?> cls) {
        imports.addStaticStars(cls.getName());
    }

    /** Value of one expression of the template. */
    Object evaluate(String expression) {
        CompilerConfiguration cfg = new CompilerConfiguration();
        cfg.addCompilationCustomizers(imports);
        Binding binding = new Binding(new LinkedHashMap<>(variables));
        return new GroovyShell(EnvironmentProcessor.class.getClassLoader(), binding, cfg).evaluate(expression);
    }

    /** The text with every ${expression} replaced by its value (null gives ""). */
    String expand(String text) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < text.length()) {
            int start = text.indexOf("${", i);
            if (start < 0) {
                out.append(text, i, text.length());
                break;
            }
            int end = closing(text, start + 2);
            if (end < 0) {
                out.append(text, i, text.length());
                break;
            }
            out.append(text, i, start);
            Object value = evaluate(text.substring(start + 2, end));
            out.append(value == null ? "" : value.toString());
            i = end + 1;
        }
        return out.toString();
    }

    private static int closing(String text, int from) {
        int depth = 0;
        for (int i = from; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '{') {
                depth++;
            } else if (c == '}') {
                if (depth == 0) {
                    return i;
                }
                depth--;
            }
        }
        return -1;
    }
}

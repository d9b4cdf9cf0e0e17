/* Stand-in for the host platform's print-model template functions; the code only registers the class with a
 * template environment. */
package br.com.meldaria.modelcore.comercial.processors;

public final class PrintModelFunctions {

    private PrintModelFunctions() {
    }
}

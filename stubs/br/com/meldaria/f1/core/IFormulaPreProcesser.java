/* Stand-in for the host platform's formula engine: rewrites a formula's text before it is compiled. */
package br.com.meldaria.f1.core;

public interface IFormulaPreProcesser {

    StringBuffer preProcess(StringBuffer formula) throws Exception;
}

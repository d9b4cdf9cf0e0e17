/* Stand-in for the host platform's formula engine: a source of named values for names the formula does not find elsewhere. */
package br.com.meldaria.f1.core;

public interface ISimpleTypeProvider {

    Object getValue(String name);
}

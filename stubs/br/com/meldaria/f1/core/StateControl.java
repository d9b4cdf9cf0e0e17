/* Stand-in for the host platform's formula engine: a provider whose flag changes whenever its current row changes. */
package br.com.meldaria.f1.core;

public interface StateControl {

    int getStateFlag();
}

/* Stand-in for the host platform's troubleshooting levels. */
package br.com.meldaria.util.troubleshooting;

public enum TSLevel {
    ERROR
}

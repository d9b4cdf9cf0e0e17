/* Stand-in for the host platform's signal that a service call was canceled. */
package br.com.meldaria.ws;

public class ServiceCanceledException extends Exception {

    private static final long serialVersionUID = 1L;

    public ServiceCanceledException() {
        super("Serviço cancelado.");
    }
}

/*
 * Checked exception, visible only inside this package, that carries a message and nothing else.
 */
package br.com.meldaria.pes.model.folha.domain;

class ParameterMissingException extends Exception {

  private static final long serialVersionUID = 2300083893662298765L;

  public ParameterMissingException(String message) {
    super(message);
  }

}

/*
 * Declares an empty class with no fields or methods.
 */
package br.com.meldaria.pes.model.folha;

public class PayrollScheduler {

}

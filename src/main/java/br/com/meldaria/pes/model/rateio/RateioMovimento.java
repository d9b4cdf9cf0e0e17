/*
 * Declares an empty class with no fields or methods.
 */
package br.com.meldaria.pes.model.rateio;

public class RateioMovimento {
}

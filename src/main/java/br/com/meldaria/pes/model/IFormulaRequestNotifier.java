/*
 * Callback contract taking a field name and a numeric value.
 */
package br.com.meldaria.pes.model;

public interface IFormulaRequestNotifier {
	void onRequest(String fieldName, Number value);
}

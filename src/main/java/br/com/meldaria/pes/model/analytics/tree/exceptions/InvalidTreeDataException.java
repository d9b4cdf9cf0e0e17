/*
 * Exception whose message is a prefix text followed by the classifier that the rejected tree data
 * lacked. The one-argument constructor keeps the default prefix, and the two-argument one replaces
 * it.
 */
package br.com.meldaria.pes.model.analytics.tree.exceptions;

public class InvalidTreeDataException
extends Exception {
    private String msg = "Tried to insert invalid TreeData on AnalyticsTree. Given TreeData does not contain AnalyticsTree Classifier: ";
    private String invalidClassifier;

    public InvalidTreeDataException(String Classifier) {
        this.invalidClassifier = Classifier;
    }

    public InvalidTreeDataException(String msg, String classifier) {
        this.msg = msg;
        this.invalidClassifier = classifier;
    }

    @Override
    public String getMessage() {
        // Plain concatenation, so a prefix "X: " with classifier "CODEMP" gives "X: CODEMP", and a
        // null classifier appends "null".
        return this.msg + this.invalidClassifier;
    }

    public String getInvalidClassifier() {
        return this.invalidClassifier;
    }
}

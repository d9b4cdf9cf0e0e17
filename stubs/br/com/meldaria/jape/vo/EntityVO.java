/* Stand-in for the host platform's value object of an entity row. */
package br.com.meldaria.jape.vo;

public interface EntityVO extends java.io.Serializable {

    String getValueObjectID();
}

/* Stand-in for the host platform's kinds of personalised objects. */
package br.com.meldaria.modelcore.model.gerenciapersonalizacao;

public enum PersonalizationObjectTypeEnum {

    EDI_RETORNO("EDI Retorno");

    private final String description;

    PersonalizationObjectTypeEnum(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

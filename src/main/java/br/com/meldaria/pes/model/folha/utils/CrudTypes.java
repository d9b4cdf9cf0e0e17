package br.com.meldaria.pes.model.folha.utils;

/** The operation a CRUD request asks for. */
public enum CrudTypes {
    INSERT, UPDATE, DELETE;

    /** The operation named by the text ("insert", "UPDATE", ...); IllegalArgumentException when it names none. */
    public static CrudTypes obterOperacao(String crudType) {
        if (crudType == null) {
            throw new IllegalArgumentException("Tipo de operação não informado");
        }
        // Trimming and upper-casing let " delete " match DELETE. Any other text makes valueOf
        // throw.
        return valueOf(crudType.trim().toUpperCase());
    }
}

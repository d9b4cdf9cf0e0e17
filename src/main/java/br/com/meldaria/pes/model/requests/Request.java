package br.com.meldaria.pes.model.requests;

import com.google.gson.JsonObject;

import java.math.BigDecimal;

/**
 * Persistor of one request type: applies an approved request (TFPREQ row reqID) to the records
 * it changes, or marks it rejected. RequestCreator picks the persistor by the request's type.
 */
public interface Request {

    /**
     * reqID is always the TFPREQ id, not the id in the request type's own table.
     */
    void persistRequest(BigDecimal reqID) throws Exception;

    /** codUsu is the user who approved the request. */
    void persistRequest(BigDecimal reqID, BigDecimal codUsu) throws Exception;

    void rejectRequest(BigDecimal reqID) throws Exception;

    /** Options chosen on approval (fields the approver changed or confirmed). */
    void setPersistenceOptions(JsonObject persistenceOptions);
}

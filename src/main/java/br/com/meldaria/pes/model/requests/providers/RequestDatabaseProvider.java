/*
 * Contract for request lookups: the employees tied to a transfer request id, and the origin id of
 * a request.
 */
package br.com.meldaria.pes.model.requests.providers;

import br.com.meldaria.pes.model.requests.model.UserRequestTransfer;

import java.math.BigDecimal;
import java.util.List;

public interface RequestDatabaseProvider {

	List<UserRequestTransfer> getUsersByReqTrans(final BigDecimal orgId) throws Exception;

	BigDecimal obterIdDeOrigem(BigDecimal requestId) throws Exception;

}

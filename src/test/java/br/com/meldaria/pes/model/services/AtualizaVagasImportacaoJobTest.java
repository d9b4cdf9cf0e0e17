/*
 * Checks that the job importing vacancies fails with a fixed message when no integration partner
 * is configured. The existing partner rows are copied into a side table, removed, and restored
 * afterwards.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class AtualizaVagasImportacaoJobTest {

    @Test
    void withoutAnIntegrationPartnerTheJobAnswersTheCodesError() throws Throwable {
        // the other tests' partners are set aside meanwhile and put back afterwards
        update("CREATE TABLE TFPINTCONFIG_AVI AS SELECT * FROM TFPINTCONFIG");
        // With the configuration table empty, the job call must throw, and its message is compared
        // word for word.
        update("DELETE FROM TFPINTCONFIG");
        try {
            assertEquals("Nenhum parceiro de integração configurado.",
                    assertThrows(Exception.class, () -> job("AtualizaVagasImportacaoJob")).getMessage());
        } finally {
            // The saved rows are put back before the copy is dropped, so the partners used by
            // other tests are not lost.
            update("INSERT INTO TFPINTCONFIG SELECT * FROM TFPINTCONFIG_AVI");
            update("DROP TABLE TFPINTCONFIG_AVI");
        }
    }
}

/*
 * Tests the contract end-date update for company 9911. It is checked first through the whole
 * AtualizaTerminoContratoJob, then through its provider and helper called directly. The dia helper
 * builds midnight timestamps relative to today, so the trial windows stay in the past or future
 * whenever the suite runs. The contrato helper reads back the two columns the update writes. The
 * direct test must open a JapeSession and the folha JDBC session before building the provider, and
 * it closes both in finally.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.helpers.AtualizaTerminoContratoHelper;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;
import br.com.meldaria.pes.model.provider.AtualizaTerminoContratoProviderImpl;
import br.com.meldaria.pes.model.provider.model.DadosContratoFuncionario;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class AtualizaTerminoContratoJobTest {

    /**
     * Midnight of today shifted by dias days; a negative count looks back. For example, dia(-5) is
     * five days ago at 00:00.
     */
    private static Timestamp dia(int dias) {
        return Timestamp.valueOf(LocalDate.now().plusDays(dias).atStartOfDay());
    }

    private static Map<String, Object> contrato(int codFunc) throws Exception {
        // get(0) throws when no row matches, so a missing employee fails the test here.
        return query("SELECT VINCULO, DTTERMINO FROM TFPFUN WHERE CODEMP = 9911 AND CODFUNC = :F", "F", codFunc).get(0);
    }

    @Test
    void trialContractsGetTheirEndDateAndLeaveTrialWhenOver() throws Throwable {
        String insert = "INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DISPPEREXP, DTADM, DTVENCEXP1, DTVENCEXP2) "
                + "VALUES (9911, :F, 'Func', 1, :V, 'N', :ADM, :EXP1, :EXP2)";
        // Employee 1 was admitted 20 days ago, and its trial deadlines are 25 and 70 days ahead.
        // It is still in trial, so VINCULO stays 60 and DTTERMINO takes the first deadline.
        update(insert, "F", 1, "V", 60, "ADM", dia(-20), "EXP1", dia(25), "EXP2", dia(70));
        // Employee 2 has both deadlines past (55 and 10 days ago). It leaves trial, so VINCULO
        // becomes 20 and DTTERMINO takes the second deadline.
        update(insert, "F", 2, "V", 70, "ADM", dia(-100), "EXP1", dia(-55), "EXP2", dia(-10));

        assertEquals("1", job("AtualizaTerminoContratoJob").get("status").getAsString());

        Map<String, Object> emExperiencia = contrato(1);
        assertEquals(60, ((Number) emExperiencia.get("VINCULO")).intValue());
        // Only the calendar day is compared, so the time part the job writes does not matter.
        assertEquals(dia(25).toLocalDateTime().toLocalDate(), ((Timestamp) emExperiencia.get("DTTERMINO")).toLocalDateTime().toLocalDate());

        Map<String, Object> encerrado = contrato(2);
        assertEquals(20, ((Number) encerrado.get("VINCULO")).intValue());
        assertEquals(dia(-10).toLocalDateTime().toLocalDate(), ((Timestamp) encerrado.get("DTTERMINO")).toLocalDateTime().toLocalDate());
    }

    /**
     * A contract of vinculo 10 that ended five days ago, for any employee code of company 9911.
     */
    private static DadosContratoFuncionario dados(int codFunc) {
        DadosContratoFuncionario dados = new DadosContratoFuncionario();
        dados.setCodEmp(BigDecimal.valueOf(9911));
        dados.setCodFunc(BigDecimal.valueOf(codFunc));
        dados.setVinculo(BigDecimal.valueOf(10));
        dados.setDtFimContrato(dia(-5));
        return dados;
    }

    /** An end date that no employee row takes is reported to the caller, which still updates the next contract. */
    @Test
    void endDateThatUpdatesNoEmployeeIsReportedAndTheNextContractIsStillUpdated() throws Throwable {
        // Only employee 4 gets a row; employee 3 exists only in the dados objects below, so its
        // update matches nothing.
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, VINCULO, DISPPEREXP, DTADM, DTVENCEXP1) "
                + "VALUES (9911, 4, 'Func', 1, 60, 'S', :ADM, :EXP1)", "ADM", dia(-60), "EXP1", dia(-5));
        JapeSession.SessionHandle hnd = JapeSession.open();
        JdbcWrapper jdbc = EntityFacadeFactory.getCoreFacade().getJdbcWrapper();
        try {
            JdbcWrapperFolha.openSession(jdbc);
            AtualizaTerminoContratoProviderImpl provider = new AtualizaTerminoContratoProviderImpl(jdbc);
            // Called alone, the provider throws for employee 3 because no row takes the end date.
            assertThrows(Exception.class, () -> provider.atualizaDataTerminoContrato(dados(3)));
            // The helper gets employee 3 first and employee 4 second. Employee 3's failure must
            // not stop employee 4's update, which the check after the sessions close confirms.
            new AtualizaTerminoContratoHelper(provider).atualizaDataTerminoContrato(List.of(dados(3), dados(4)));
        } finally {
            // The JapeSession handle is closed first, then the JDBC session opened for the
            // provider.
            JapeSession.close(hnd);
            JdbcWrapper.closeSession(jdbc);
        }
        // Employee 4's VINCULO moved from 60 to the 10 given in dados(4).
        assertEquals(10, ((Number) contrato(4).get("VINCULO")).intValue());
    }
}

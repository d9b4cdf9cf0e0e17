/*
 * Runs the audit rules as a background task. run opens a low-priority session that cannot time
 * out, then picks either the single requested company or every eligible one. It loads the rules,
 * filtered by the selected events, once, and applies each rule to each company in its own
 * transaction. Errors other than cancellation are reported to BackgroundProcess, and every error
 * is rethrown wrapped. For automatic runs, the message gets the "zzLIDO" prefix so
 * getStatusProcesso will not report it.
 */
package br.com.meldaria.pes.model.esocial.auditoria.helper;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.modelcore.util.BackgroundProcess;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaEsocial;
import br.com.meldaria.pes.model.esocial.auditoria.AuditoriaParams;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.StringUtils;

import java.math.BigDecimal;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AuditoriaESocialProcess implements Runnable {

    private AuditoriaParams params;

    public AuditoriaESocialProcess(AuditoriaParams params) {
        this.params = params;
    }

    @Override
    public void run() {
        JapeSession.SessionHandle hnd = null;
        try {
            hnd = JapeSession.open();
            hnd.setPriorityLevel(JapeSession.LOW_PRIORITY);
            hnd.setCanTimeout(false);

            AuditoriaESocialHelper helper = new AuditoriaESocialHelper();
            // The set drops duplicate company codes; its iteration order is unspecified, so
            // companies run in no fixed order.
            Set<BigDecimal> empresas = new HashSet<BigDecimal>();
            if (params.getCodEmp() != null) {
                // Processa para uma empresa específica
                empresas.add(params.getCodEmp());
            } else {
                // Processa todas as empresas habilitadas para a auditoria
                empresas.addAll(helper.listaEmpresasAuditoria());
            }

            // The same rule instances are reused for every company.
            List<AuditoriaEsocial> regras = helper.listaRegras(params.getEventos());

            for (BigDecimal empresa : empresas) {
                processarRegras(hnd, regras, empresa);
            }

        } catch (Exception e) {
            // Cancellations skip setError but are still wrapped and rethrown below.
            if (!(e instanceof JapeSession.CanceledTransactionException)) {
                try {
                    BackgroundProcess.getInstance().setError(e);
                } catch (Exception ex) {
                    //Se der erro no setError não fazer nada o catch está aqui só para suprir erro na BackgroundProcess
                }                 
            }

            RuntimeException r = (RuntimeException) SKError.registry(TSLevel.ERROR, "PES_E01682", new RuntimeException(e.toString()));
            r.initCause(e);
            throw r;
        } finally {
            JapeSession.close(hnd);

            // Aplica Prefixo para informar que o status foi lido em caso de processamento automático
            if (params.isAutomatico()) {
                BackgroundProcess.ProcessStatus ps = BackgroundProcess.getInstance().getCurrent();
                if (StringUtils.isNotEmpty(ps.info.getMsgResult())) {
                    ps.info.setMsgResult("zzLIDO" + ps.info.getMsgResult());
                } else {
                    ps.info.setMsgResult("zzLIDO");
                }
            }
        }

    }

    /**
     * params is shared and overwritten with each company before its rule runs, so after the loop
     * it holds the last company processed. A rule failure is printed and replaced by a
     * CanceledTransactionException registered as PES_E01683; if that exception reaches run,
     * setError is skipped for it.
     */
    private void processarRegras(JapeSession.SessionHandle hnd, List<AuditoriaEsocial> regras, final BigDecimal empresa) throws Exception {
        for (final AuditoriaEsocial regra : regras) {
            hnd.execWithTX(new JapeSession.TXBlock() {

                @Override
                public void doWithTx() throws Exception {
                    try {

                        params.setCodEmp(empresa);
                        regra.processar(params);

                    } catch (Exception e) {
                        e.printStackTrace();
                        throw (JapeSession.CanceledTransactionException) SKError.registry(TSLevel.ERROR, "PES_E01683", new JapeSession.CanceledTransactionException());
                    }
                }
            });
        }
    }
}

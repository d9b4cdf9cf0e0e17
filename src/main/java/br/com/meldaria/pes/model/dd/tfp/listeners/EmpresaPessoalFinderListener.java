/*
 * Before any finder on the entity runs, and only when the session holds a logged-in user code,
 * passes that user, the finder, the label "Empresa Pessoal" and the key column CODEMP to
 * CentralCertificacaoUtils so it can add its rule to the query.
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.core.FinderListener;
import br.com.meldaria.jape.metadata.EntityMetaData;
import br.com.meldaria.jape.util.FinderWrapper;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.modelcore.util.CentralCertificacaoUtils;

import java.math.BigDecimal;

public class EmpresaPessoalFinderListener implements FinderListener {

    @Override
    public void beforeExecute(EntityMetaData arg0, FinderWrapper finder) throws Exception {
       BigDecimal codUsuarioLogado = (BigDecimal) JapeSessionContext.getProperty("usuario_logado");
        if (codUsuarioLogado != null) {
            CentralCertificacaoUtils.adicionaRegraInstanciaEstrangeira(codUsuarioLogado, finder, "Empresa Pessoal", "CODEMP");
        }
    }
}

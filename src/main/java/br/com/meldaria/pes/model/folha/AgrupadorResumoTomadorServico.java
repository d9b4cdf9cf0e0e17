/*
 * Groups summary records by company and service-taker partner. Each group is labeled with the
 * partner code and description, and groups are ordered by partner description, CNPJ or code, as
 * the parameters choose.
 */
package br.com.meldaria.pes.model.folha;

import java.util.List;

import org.apache.commons.lang.builder.CompareToBuilder;

public class AgrupadorResumoTomadorServico
        extends AgrupadorResumo {

    AgrupadorResumoTomadorServico() {

    }
    @Override
    protected Object buildKeyAgrupador(RegistroResumo registro) {
        // Partner 500 in company 2 gives the key "2:500", so one partner serving two companies
        // appears as two groups.
        return registro.getCabecalho().getCodEmp()+":"+registro.getCabecalho().getCodigoParceiro();
    }

    @Override
    protected AgrupadorResumo buildAgrupador(List<RegistroResumo> registros) throws Exception {
        AgrupadorResumo agrupador = new AgrupadorResumoTomadorServico();
        agrupador.setRegistros(registros);
        agrupador.setParametros(super.getParametros());
        // Totals are built over this group's records, using the parameters copied from the grouper
        // that built the group, so setParametros on that grouper must come before grouping.
        agrupador.setTotalizador(TotalizadorResumo.buildTotalizadorResumo(registros, super.getParametros()));

        CabecalhoAgrupadorResumo cabecalho = new CabecalhoAgrupadorResumo();
        cabecalho.setLabel("Tomador : "+registros.get(0).getCabecalho().getCodigoParceiro()+" - "+registros.get(0).getCabecalho().getDescrParceiro());

        agrupador.setCabecalho(cabecalho);

        return agrupador;
    }

    @Override
    public int compareTo(AgrupadorResumo agrupador){
        CompareToBuilder compareToBuilder = new CompareToBuilder();
        CabecalhoRegistroResumo p1 = this.getRegistros().get(0).getCabecalho();
        CabecalhoRegistroResumo p2 = agrupador.getRegistros().get(0).getCabecalho();

        // The order is taken from the compared group's parameters. Any value other than DESCRICAO
        // and CNPJ, including null, falls back to the partner code.
        AgrupamentoOrdemResumo ordemAgrupamento = agrupador.getParametros().getAgrupamentoOrdem();

        if(AgrupamentoOrdemResumo.DESCRICAO.equals(ordemAgrupamento)){
            compareToBuilder.append(p1.getDescrParceiro(), p2.getDescrParceiro());
        }
        else if(AgrupamentoOrdemResumo.CNPJ.equals(ordemAgrupamento)){
            compareToBuilder.append(p1.getCnpjParceiro(), p2.getCnpjParceiro());
        }
        else{
            compareToBuilder.append(p1.getCodigoParceiro(), p2.getCodigoParceiro());
        }

        return compareToBuilder.toComparison();
    }
}

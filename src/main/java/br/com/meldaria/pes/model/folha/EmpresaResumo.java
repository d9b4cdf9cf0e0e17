/*
 * Groups payroll summary groupings (AgrupadorResumo) under their head company, as a subclass of
 * Agrupador that supplies the key and build steps. buildKeyAgrupador resolves a grouping's matriz
 * company code from its first record's company at the filter's reference. buildAgrupador turns a
 * list of groupings into one EmpresaResumo, with a header for that matriz and a totalizer built
 * from the groupings. Both read getParametros from the superclass, and the new instance gets the
 * same parametros so that its compareTo can read the agrupamento.
 */
package br.com.meldaria.pes.model.folha;

import java.util.ArrayList;
import java.util.List;

public class EmpresaResumo extends Agrupador<EmpresaResumo, AgrupadorResumo> implements Comparable<EmpresaResumo> {
    private CabecalhoEmpresaResumo cabecalho;
    private List<AgrupadorResumo> agrupadores;
    private TotalizadorResumo totalizador;

    public CabecalhoEmpresaResumo getCabecalho() {
        return cabecalho;
    }

    public void setCabecalho(CabecalhoEmpresaResumo cabecalho) {
        this.cabecalho = cabecalho;
    }

    public List<AgrupadorResumo> getAgrupadores() {
        return agrupadores;
    }

    /**
     * Flattens the records of every grouping in list order; it is rebuilt on each call, including
     * each compareTo call.
     */
    public List<RegistroResumo> getRegistrosResumo() {
        List<RegistroResumo> registros = new ArrayList<>();
        for (AgrupadorResumo agrupadorResumo : agrupadores) {
            registros.addAll(agrupadorResumo.getRegistros());
        }
        return registros;
    }

    /**
     * One guide totalizer per grouping, in the same order as agrupadores.
     */
    public List<TotalizadorGuiaResumo> getTotalizadoresGuia() {
        List<TotalizadorGuiaResumo> totalizadores = new ArrayList<>();
        for (AgrupadorResumo agrupadorResumo : agrupadores) {
            totalizadores.add(agrupadorResumo.getTotalizador().getTotalizadorGuia());
        }
        return totalizadores;
    }

    public void setAgrupadores(List<AgrupadorResumo> agrupadores) {
        this.agrupadores = agrupadores;
    }

    public TotalizadorResumo getTotalizador() {
        return totalizador;
    }

    public void setTotalizador(TotalizadorResumo totalizador) {
        this.totalizador = totalizador;
    }

    public EmpresaResumo(CabecalhoEmpresaResumo cabecalho, List<AgrupadorResumo> agrupadores, TotalizadorResumo totalizador) {
        this.cabecalho = cabecalho;
        this.agrupadores = agrupadores;
        this.totalizador = totalizador;
    }

    public EmpresaResumo() { }

    /**
     * Needs at least one record in the grouping. Lookup failures are printed and rethrown as an
     * IllegalArgumentException without message or cause.
     */
    @Override
    protected Object buildKeyAgrupador(AgrupadorResumo registro) {
        Integer codEmp = registro.getRegistros().get(0).getCabecalho().getCodEmp();
        try {
            return CabecalhoEmpresaResumo.buildCabecalho(super.getParametros().getFiltro().getReferencia(), codEmp).getCodEmpMatriz();
        } catch (Exception e) {
            e.printStackTrace();
            throw new IllegalArgumentException();
        }
    }

    /**
     * Takes the matriz code from the first record of the first grouping, so the list and that
     * grouping must be non-empty.
     */
    @Override
    protected EmpresaResumo buildAgrupador(List<AgrupadorResumo> agrupadores) throws Exception {
        CabecalhoEmpresaResumo cabecalho = CabecalhoEmpresaResumo.buildCabecalho(super.getParametros().getFiltro().getReferencia(), agrupadores.get(0).getRegistros().get(0).getCabecalho().getCodEmpMatriz());
        List<RegistroResumo> registrosResumo = new ArrayList<>();
        for (AgrupadorResumo agrupadorResumo : agrupadores) {
            registrosResumo.addAll(agrupadorResumo.getRegistros());
        }
        TotalizadorResumo totalizador = TotalizadorResumo.buildTotalizadorResumoFromAgrupador(agrupadores, super.getParametros(), true);
        totalizador.setCabecalhoEmpresa(cabecalho);
        EmpresaResumo empresaResumo = new EmpresaResumo(cabecalho, agrupadores, totalizador);
        empresaResumo.setParametros(super.getParametros());
        return empresaResumo;
    }

    /**
     * Only the other summary's agrupamento is checked: unless it is EmpresaMatrizFiliar, summaries
     * order by the company code of their first record; otherwise every pair compares equal.
     */
    @Override
    public int compareTo(EmpresaResumo empresaResumo) {
        if (!AgrupamentoResumo.EmpresaMatrizFiliar.equals(empresaResumo.getParametros().getAgrupamento())) {
            return getRegistrosResumo().get(0).getCabecalho().getCodEmp().compareTo(empresaResumo.getRegistrosResumo().get(0).getCabecalho().getCodEmp());
        }
        return 0;
    }
}

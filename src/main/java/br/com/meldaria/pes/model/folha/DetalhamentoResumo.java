/*
 * Holds a payroll summary detail: events split by type into proventos, descontos and bases, plus
 * totalizers and employee counts. Rows enter one at a time through fromResultSet and
 * updateFromResultSet, which route each event with addEventos. Summaries of many records are
 * merged with adicionaEAgrupaEventos, somaTotalizadores and buildTotaisFuncionario.
 * buildComposicaoBasesResumoFolha reads the eventos, descontos and bases sets, so it gives useful
 * output only after those are filled. The three sets are TreeSets ordered by event code, so two
 * events with the same code cannot coexist in one set.
 */
package br.com.meldaria.pes.model.folha;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class DetalhamentoResumo {
    /**
     * Events with tipoEvento 1, ordered and deduplicated by code through
     * EventoResumoFolha.compareTo.
     */
    private TreeSet<EventoResumoFolha> eventos = new TreeSet<>();
    /**
     * Events with tipoEvento -1.
     */
    private TreeSet<EventoResumoFolha> descontos = new TreeSet<>();
    private TotalizadorFolhaResumo totalizadores;
    /**
     * Events with tipoEvento 0; each one seeds one entry of composicaoBasesResumoFolha.
     */
    private TreeSet<EventoResumoFolha> bases = new TreeSet<>();
    private TotaisFuncionarioResumo totaisFuncionario;
    /**
     * Starts empty and is filled only by buildComposicaoBasesResumoFolha or the setter.
     */
    private List<ComposicaoBasesResumoFolha> composicaoBasesResumoFolha = new ArrayList<>();

    public DetalhamentoResumo() { }

    /**
     * Stores the given sets by reference, so later changes through either reference are shared;
     * composicaoBasesResumoFolha keeps its empty list.
     */
    public DetalhamentoResumo(TreeSet<EventoResumoFolha> eventos, TreeSet<EventoResumoFolha> descontos, TreeSet<EventoResumoFolha> bases, TotalizadorFolhaResumo totalizadores, TotaisFuncionarioResumo totaisFuncionario) {
        this.eventos = eventos;
        this.descontos = descontos;
        this.bases = bases;
        this.totalizadores = totalizadores;
        this.totaisFuncionario = totaisFuncionario;
    }

    public List<ComposicaoBasesResumoFolha> getComposicaoBasesResumoFolha() {
        return composicaoBasesResumoFolha;
    }

    public void setComposicaoBasesResumoFolha(List<ComposicaoBasesResumoFolha> composicaoBasesResumoFolha) {
        this.composicaoBasesResumoFolha = composicaoBasesResumoFolha;
    }

    public TreeSet<EventoResumoFolha> getEventos() {
        return eventos;
    }

    public void setEventos(TreeSet<EventoResumoFolha> eventos) {
        this.eventos = eventos;
    }

    /**
     * For each base, in ascending code order, collects the proventos and descontos whose codes
     * appear in the accumulator list returned for that base's code, then replaces
     * composicaoBasesResumoFolha with the result. Example: a base coded 900 whose accumulators are
     * [10, 20] gathers provento 10 and desconto 20, and events with other codes are skipped. One
     * event can appear under several bases.
     */
    public void buildComposicaoBasesResumoFolha() throws Exception{
        List<ComposicaoBasesResumoFolha> composicaoBases = new ArrayList<>();
        for (EventoResumoFolha base : bases) {
            ComposicaoBasesResumoFolha composicao = new ComposicaoBasesResumoFolha();
            composicao.setDescricao(base.getDescricao());
            composicao.setValor(base.getValor());
            List<EventoResumoFolha> proventos = new ArrayList<>();
            // This local list shadows the descontos field, which is why the loop below reads
            // this.descontos.
            List<EventoResumoFolha> descontos = new ArrayList<>();
            List<Integer> acumuladores = RegistroResumoHelper.findAcumuladoresEvento(base.getCodigo());
            for (EventoResumoFolha provento : eventos) {
                if (acumuladores.contains(provento.getCodigo())) {
                    proventos.add(provento);
                }
            }
            for (EventoResumoFolha desconto : this.descontos) {
                if (acumuladores.contains(desconto.getCodigo())) {
                    descontos.add(desconto);
                }
            }
            composicao.setDescontos(descontos);
            composicao.setProventos(proventos);
            composicaoBases.add(composicao);
        }
        setComposicaoBasesResumoFolha(composicaoBases);
    }

    /**
     * Concatenates the events of every record's detail, then merges them by code, replacing this
     * instance's three sets rather than adding to them; an empty list leaves all three sets empty.
     */
    public void adicionaEAgrupaEventos(List<RegistroResumo> registros) {
        List<EventoResumoFolha> eventos = new ArrayList<>();
        List<EventoResumoFolha> descontos = new ArrayList<>();
        List<EventoResumoFolha> bases = new ArrayList<>();
        for (RegistroResumo registro : registros) {
            eventos.addAll(registro.getDetalhamento().getEventos());
            descontos.addAll(registro.getDetalhamento().getDescontos());
            bases.addAll(registro.getDetalhamento().getBases());
        }

        this.bases = agrupaEventosResumoFolha(bases);
        this.descontos = agrupaEventosResumoFolha(descontos);
        this.eventos = agrupaEventosResumoFolha(eventos);
    }

    /**
     * Merges events sharing a code into one, summing valor and indice; the first occurrence is
     * copied, so the input objects are not changed. Example: code 10 with valor 100.00 and indice
     * 1 plus code 10 with valor 50.00 and indice 2 yields one code 10 event with 150.00 and 3. The
     * HashMap order does not matter because the result TreeSet reorders by code.
     */
    public TreeSet<EventoResumoFolha> agrupaEventosResumoFolha(List<EventoResumoFolha> eventos) {
        Map<Integer, EventoResumoFolha> mapEventosAgrupados = new HashMap<>();
        for(EventoResumoFolha eventoResumoFolha : eventos) {
            Integer keyEvento = eventoResumoFolha.getCodigo();
            if (mapEventosAgrupados.containsKey(keyEvento)) {
                EventoResumoFolha evento = mapEventosAgrupados.get(keyEvento);
                // getValor returns values rounded to two decimals, so the sum is taken on the
                // rounded figures.
                BigDecimal valor = evento.getValor().add(eventoResumoFolha.getValor());
                BigDecimal indice = evento.getIndice().add(eventoResumoFolha.getIndice());
                evento.setValor(valor);
                evento.setIndice(indice);
                mapEventosAgrupados.put(keyEvento, evento);
            } else {
                mapEventosAgrupados.put(keyEvento, new EventoResumoFolha(eventoResumoFolha));
            }
        }

        TreeSet<EventoResumoFolha> eventosAgrupados = new TreeSet<>();
        for (Map.Entry<Integer, EventoResumoFolha> agrupado : mapEventosAgrupados.entrySet()) {
            eventosAgrupados.add(agrupado.getValue());
        }

        return eventosAgrupados;
    }

    /**
     * Routes an event by tipoEvento: 1 to eventos, 0 to bases, -1 to descontos, and any other
     * value is dropped. Proventos and descontos with baseLiquido N get " *" appended to the
     * description, which changes the passed event even when the set already holds that code and
     * TreeSet.add rejects it.
     */
    public void addEventos(EventoResumoFolha evento) {
        if(evento.getTipoEvento() == 1) {
            if ( "N".equals(evento.getBaseLiquido()) ) evento.setDescricao(evento.getDescricao() + " *" );
            eventos.add(evento);
        }
        if(evento.getTipoEvento() == 0) {
            bases.add(evento);
        }

        if(evento.getTipoEvento() == -1) {
            if ( "N".equals(evento.getBaseLiquido()) ) evento.setDescricao(evento.getDescricao() + " *" );
            descontos.add(evento);
        }
    }

    public TreeSet<EventoResumoFolha> getDescontos() {
        return descontos;
    }

    public void setDescontos(TreeSet<EventoResumoFolha> descontos) {
        this.descontos = descontos;
    }

    public TotalizadorFolhaResumo getTotalizadores() {
        return totalizadores;
    }

    public void setTotalizadores(TotalizadorFolhaResumo totalizadores) {
        this.totalizadores = totalizadores;
    }

    public TreeSet<EventoResumoFolha> getBases() {
        return bases;
    }

    public void setBases(TreeSet<EventoResumoFolha> bases) {
        this.bases = bases;
    }

    public TotaisFuncionarioResumo getTotaisFuncionario() {
        return totaisFuncionario;
    }

    public void setTotaisFuncionario(TotaisFuncionarioResumo totaisFuncionario) {
        this.totaisFuncionario = totaisFuncionario;
    }

    /**
     * Adds the event on the cursor's current row to this instance; the cursor is not moved.
     */
    public void updateFromResultSet(ResultSet rs) throws Exception {
        EventoResumoFolha evento = EventoResumoFolha.fromResultSet(rs);
        addEventos(evento);
    }

    /**
     * Builds a new detail holding only the event on the current row.
     */
    public static DetalhamentoResumo fromResultSet(ResultSet rs) throws Exception {
        DetalhamentoResumo detalhamento = new DetalhamentoResumo();
        EventoResumoFolha evento = EventoResumoFolha.fromResultSet(rs);
        detalhamento.addEventos(evento);
        return  detalhamento;
    }

    /**
     * Counts distinct employees by the key codEmp:codFunc. Example: records for (1,5), (1,5) and
     * (2,5) give keys 1:5 and 2:5, so the result is 2; an empty list gives 0.
     */
    public Integer calculaFuncionariosDistintos(List<RegistroResumo> registros) {
        List<String> registrosSemFuncsDuplicados = new ArrayList<>();
        for(RegistroResumo registro : registros) {
            String key = registro.getCabecalho().getCodEmp() + ":" + registro.getCabecalho().getCodFunc();
            if (!registrosSemFuncsDuplicados.contains(key)) {
                registrosSemFuncsDuplicados.add(key);
            }
        }
        return registrosSemFuncsDuplicados.size();
    }

    /**
     * Each record is tested against all three conditions on its own, so one record may count as
     * both afastado and demitido; dataRef is passed only to the admission and dismissal checks.
     * Every count is of distinct employees, and the result replaces totaisFuncionario.
     */
    public void buildTotaisFuncionario(List<RegistroResumo> registros, Timestamp dataRef){
        TotaisFuncionarioResumo totaisFuncionario = new TotaisFuncionarioResumo();
        List<RegistroResumo> admitidos = new ArrayList<>();
        List<RegistroResumo> afastados = new ArrayList<>();
        List<RegistroResumo> demitidos = new ArrayList<>();

        for (RegistroResumo registroResumo : registros) {
            if (registroResumo.getCabecalho().isFuncAfastado()) afastados.add(registroResumo);
            if (registroResumo.getCabecalho().isFuncDemitido(dataRef)) demitidos.add(registroResumo);
            if (registroResumo.getCabecalho().isFuncAdmitido(dataRef)) admitidos.add(registroResumo);
        }

        totaisFuncionario.setTotalFuncionarios(calculaFuncionariosDistintos(registros));
        totaisFuncionario.setAdmitidosMes(calculaFuncionariosDistintos(admitidos));
        totaisFuncionario.setDemitidosMes(calculaFuncionariosDistintos(demitidos));
        totaisFuncionario.setAfastadosMes(calculaFuncionariosDistintos(afastados));

        this.totaisFuncionario = totaisFuncionario;
    }

    /**
     * Starts a fresh totalizer and folds each record's totals into it through somaTotais,
     * replacing the current one; an empty list leaves a new, unsummed totalizer.
     */
    public void somaTotalizadores(List<RegistroResumo> registros) {
        TotalizadorFolhaResumo totalizador = new TotalizadorFolhaResumo();
        for (RegistroResumo registroResumo : registros) {
            totalizador.somaTotais(registroResumo.getDetalhamento().getTotalizadores());
        }
        totalizadores = totalizador;
    }
}

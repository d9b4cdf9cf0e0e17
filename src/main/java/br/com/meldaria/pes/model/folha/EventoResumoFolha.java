/*
 * Represents one payroll event line with its code, description, value, index, type and salary
 * figures, read from a JDBC row by fromResultSet. Instances order by codigo alone, so the TreeSets
 * that hold them keep one event per code. getValor always rounds, so every caller, including the
 * copy constructor and calculaTotaisEventos, sees two-decimal values while the field keeps
 * whatever scale was set.
 */
package br.com.meldaria.pes.model.folha;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.TreeSet;

public class EventoResumoFolha implements Comparable<EventoResumoFolha> {
    private Integer codigo;
    private String descricao;
    private BigDecimal valor;
    private BigDecimal indice;
    private Integer tipoEvento;
    private String baseLiquido;
    private BigDecimal salBruto;
    private BigDecimal salLiquido;
    private Boolean eventoFGTS;

    public EventoResumoFolha() {
    }

    public EventoResumoFolha(Integer codigo, String descricao, BigDecimal valor, BigDecimal indice, Integer tipoEvento, String baseLiquido, BigDecimal salBruto, BigDecimal salLiquido, Boolean eventoFGTS) {
        this.codigo = codigo;
        this.descricao = descricao;
        this.valor = valor;
        this.indice = indice;
        this.tipoEvento = tipoEvento;
        this.baseLiquido = baseLiquido;
        this.salBruto = salBruto;
        this.salLiquido = salLiquido;
        this.eventoFGTS = eventoFGTS;
    }

    /**
     * Copies field by field; valor comes through getValor, so it must be non-null and the copy
     * holds the rounded value, while the BigDecimal and String references are shared as immutable
     * values.
     */
    public EventoResumoFolha(EventoResumoFolha evento) {
        this.codigo = evento.getCodigo();
        this.descricao = evento.getDescricao();
        this.valor = evento.getValor();
        this.indice = evento.getIndice();
        this.tipoEvento = evento.getTipoEvento();
        this.baseLiquido = evento.getBaseLiquido();
        this.salBruto = evento.getSalBruto();
        this.salLiquido = evento.getSalLiquido();
        this.eventoFGTS = evento.getEventoFGTS();
    }

    public Boolean getEventoFGTS() {
        return eventoFGTS;
    }

    public void setEventoFGTS(Boolean eventoFGTS) {
        this.eventoFGTS = eventoFGTS;
    }

    public String getBaseLiquido() {
        return baseLiquido;
    }

    public void setBaseLiquido(String baseLiquido) {
        this.baseLiquido = baseLiquido;
    }

    public Integer getTipoEvento() {
        return tipoEvento;
    }

    public void setTipoEvento(Integer tipoEvento) {
        this.tipoEvento = tipoEvento;
    }

    public Integer getCodigo() {
        return codigo;
    }

    public void setCodigo(Integer codigo) {
        this.codigo = codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    /**
     * Rounds half-even to two decimals on every read and throws a NullPointerException if valor is
     * null. Example: 10.125 becomes 10.12 and 10.135 becomes 10.14.
     */
    public BigDecimal getValor() {
        return valor.setScale(2, BigDecimal.ROUND_HALF_EVEN );
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getIndice() {
        return indice;
    }

    public void setIndice(BigDecimal indice) {
        this.indice = indice;
    }

    public BigDecimal getSalBruto() {
        return salBruto;
    }

    public void setSalBruto(BigDecimal salBruto) {
        this.salBruto = salBruto;
    }

    public BigDecimal getSalLiquido() {
        return salLiquido;
    }

    public void setSalLiquido(BigDecimal salLiquido) {
        this.salLiquido = salLiquido;
    }

    /**
     * Sums the rounded values of events whose baseLiquido is exactly S, and baseLiquido must be
     * non-null. Example: S events of 100.00 and 20.50 plus an N event of 5.00 give 120.50; an
     * empty set gives zero.
     */
    public static BigDecimal calculaTotaisEventos(TreeSet<EventoResumoFolha> eventos) {
        BigDecimal total = BigDecimal.ZERO;
        for (EventoResumoFolha evento : eventos) {
            if (evento.getBaseLiquido().equals("S")) {
                total = total.add(evento.getValor());
            }
        }
        return total;
    }


    /**
     * Reads the cursor's current row without moving it. Under JDBC, SQL NULL becomes 0 for the
     * integer columns and false for EVENTOFGTS, while the BigDecimal and string columns stay null.
     */
    public static EventoResumoFolha fromResultSet(ResultSet rs) throws SQLException {
        EventoResumoFolha eventoResumoFolha = new EventoResumoFolha(
                rs.getInt("CODEVENTO"),
                rs.getString("DESCREVENTO"),
                rs.getBigDecimal("VLREVENTO"),
                rs.getBigDecimal("INDICE"),
                rs.getInt("TIPEVENTO"),
                rs.getString("BASELIQUIDO"),
                rs.getBigDecimal("SALBRUTO"),
                rs.getBigDecimal("SALLIQ"),
                rs.getBoolean("EVENTOFGTS")
        );
        return eventoResumoFolha;
    }

    /**
     * Compares by codigo only, so this ordering does not match equals, which comes from Object;
     * codigo must be non-null on both sides.
     */
    @Override
    public int compareTo(EventoResumoFolha evento) {
        return this.codigo.compareTo(evento.getCodigo());
    }
}

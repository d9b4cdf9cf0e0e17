/* Stand-in for the host platform's vacation rules over a ProgramacaoFerias (TFPFER) row: balance of the
 * acquisition period, the legal limit to start (end of the concession period, 12 months after the acquisition
 * period), the scheduling limit (that minus the notice days) and the leave and return dates. */
package br.com.meldaria.modelcore.comercial.pessoal;

import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import org.jdom.Element;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FeriasUtil {

    static final int DIAS_DIREITO = 30;

    public static InfoFerias getInfoFerias(DynamicVO vo) throws Exception {
        InfoFerias info = new InfoFerias();
        info.dtIniAqui = vo.asTimestamp("DTINIAQUI");
        info.dtFinAqui = vo.asTimestamp("DTFINAQUI");
        if (info.dtFinAqui == null && info.dtIniAqui != null) {
            info.dtFinAqui = add(add(info.dtIniAqui, Calendar.YEAR, 1), Calendar.DATE, -1);
        }
        info.dtPrevista = vo.asTimestamp("DTPREVISTA");
        BigDecimal dias = vo.asBigDecimal("NUMDIASFER");
        info.diasFerias = dias == null ? 0 : dias.intValue();
        BigDecimal abono = vo.asBigDecimal("ABONOPEC");
        info.abonoPecuniario = abono == null ? 0 : abono.intValue();
        info.adianta13Sal = vo.asString("ADIANTA13SAL");
        info.saldoFerias = DIAS_DIREITO - diasJaGozados(vo.asBigDecimal("CODEMP"), vo.asBigDecimal("CODFUNC"), info.dtIniAqui);
        if (info.dtPrevista != null && info.diasFerias > 0) {
            info.dtRetorno = add(info.dtPrevista, Calendar.DATE, info.diasFerias);
        }
        return info;
    }

    /** Days of the acquisition period already taken or sold (rows with a leave date). */
    private static int diasJaGozados(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtIniAqui) throws Exception {
        if (codEmp == null || codFunc == null || dtIniAqui == null) {
            return 0;
        }
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        NativeSql sql = null;
        try {
            hnd = JapeSession.open();
            jdbc = EntityFacadeFactory.getDWFFacade().getJdbcWrapper();
            jdbc.openSession();
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT COALESCE(SUM(COALESCE(NUMDIASFER, 0) + COALESCE(ABONOPEC, 0)), 0) FROM TFPFER "
                    + "WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTINIAQUI = :DTINIAQUI AND DTSAIDA IS NOT NULL");
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("DTINIAQUI", dtIniAqui);
            try (ResultSet rs = sql.executeQuery()) {
                return rs.next() ? rs.getInt(1) : 0;
            }
        } finally {
            NativeSql.releaseResources(sql);
            JdbcWrapper.closeSession(jdbc);
            JapeSession.close(hnd);
        }
    }

    static Timestamp add(Timestamp ts, int field, int amount) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts.getTime());
        c.add(field, amount);
        return new Timestamp(c.getTimeInMillis());
    }

    /** Moves back to the nearest weekday. */
    static Timestamp diaUtilAnterior(Timestamp ts) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(ts.getTime());
        while (c.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || c.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
            c.add(Calendar.DATE, -1);
        }
        return new Timestamp(c.getTimeInMillis());
    }

    public static class InfoFerias {
        private Timestamp dtIniAqui;
        private Timestamp dtFinAqui;
        private Timestamp dtPrevista;
        private Timestamp dtRetorno;
        private int diasFerias;
        private int saldoFerias;
        private int carencia;
        private int abonoPecuniario;
        private String adianta13Sal;

        public int getSaldoFerias() {
            return saldoFerias;
        }

        /** Days of notice needed before the leave. */
        public void setCarencia(int carencia) {
            this.carencia = carencia;
        }

        public void setAbonoPecuniario(int abonoPecuniario) {
            this.abonoPecuniario = abonoPecuniario;
        }

        /** Leave date for a return on dtRetorno after the given days. */
        public void calculaSaida(Timestamp dtRetorno, int dias) {
            this.dtRetorno = dtRetorno;
            this.diasFerias = dias;
            this.dtPrevista = dtRetorno == null ? null : add(dtRetorno, Calendar.DATE, -dias);
        }

        /** Return date for a leave on dtSaida for the given days. */
        public void calculaRetorno(Timestamp dtSaida, int dias) {
            this.dtPrevista = dtSaida;
            this.diasFerias = dias;
            this.dtRetorno = dtSaida == null ? null : add(dtSaida, Calendar.DATE, dias);
        }

        /** Last day to start so that the balance ends inside the concession period. */
        public Timestamp getLimiteInicioFerias(boolean diaUtil) {
            if (dtFinAqui == null) {
                return null;
            }
            Timestamp limite = add(add(dtFinAqui, Calendar.YEAR, 1), Calendar.DATE, -Math.max(saldoFerias - abonoPecuniario, 0));
            return diaUtil ? diaUtilAnterior(limite) : limite;
        }

        /** Last day to schedule: the start limit minus the notice days. */
        public Timestamp getLimiteAgendamentoFerias(boolean diaUtil) {
            Timestamp inicio = getLimiteInicioFerias(diaUtil);
            if (inicio == null) {
                return null;
            }
            Timestamp limite = add(inicio, Calendar.DATE, -carencia);
            return diaUtil ? diaUtilAnterior(limite) : limite;
        }

        public Element buildXML() {
            SimpleDateFormat fmt = new SimpleDateFormat("dd/MM/yyyy");
            Element el = new Element("infoFerias");
            el.setAttribute("dtIniAqui", dtIniAqui == null ? "" : fmt.format(dtIniAqui));
            el.setAttribute("dtFinAqui", dtFinAqui == null ? "" : fmt.format(dtFinAqui));
            el.setAttribute("dtPrevista", dtPrevista == null ? "" : fmt.format(dtPrevista));
            el.setAttribute("dtRetorno", dtRetorno == null ? "" : fmt.format(dtRetorno));
            el.setAttribute("diasFerias", String.valueOf(diasFerias));
            el.setAttribute("saldo", String.valueOf(saldoFerias));
            Timestamp limite = getLimiteInicioFerias(true);
            Timestamp limiteAgendamento = getLimiteAgendamentoFerias(true);
            el.setAttribute("dtLimite", limite == null ? "" : fmt.format(limite));
            el.setAttribute("dtLimiteAgendamento", limiteAgendamento == null ? "" : fmt.format(limiteAgendamento));
            el.setAttribute("diasAbono", String.valueOf(abonoPecuniario));
            el.setAttribute("adianta13Sal", adianta13Sal == null ? "N" : adianta13Sal);
            return el;
        }
    }
}

/*
 * Before a ControlePonto row is inserted, fills the gap since the employee's previous point record
 * with absence records, then truncates the new row's DTMOV to the date. beforeInsert opens a JDBC
 * session and calls atualizaFalta, which finds the latest earlier record. atualizaPonto then walks
 * the days from that record up to the new date, resolves each day's schedule through
 * getCodCargaHoraria and creates one record per working shift. The session property
 * "ponto.incluindo.falta" is shared state: atualizaPonto sets it to "true" around its own inserts
 * and back to "false" afterwards, and beforeInsert skips the gap search while it reads "true".
 */
package br.com.meldaria.pes.model.dd.tfp.listeners;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.event.PersistenceEvent;
import br.com.meldaria.jape.event.PersistenceEventAdapter;
import br.com.meldaria.jape.util.JapeSessionContext;
import br.com.meldaria.jape.vo.DynamicVO;
import br.com.meldaria.jape.vo.EntityVO;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class ControlePontoListener extends PersistenceEventAdapter {
	
    @Override
    public void beforeInsert(PersistenceEvent event) throws Exception {
        JdbcWrapper jdbcWrapper = null;
        DynamicVO vo = (DynamicVO)event.getVo();
        
        try {
            
            // Boolean.valueOf on a missing property gives false, so the gap search runs unless the
            // flag was set to "true". When it is skipped, no session is opened and jdbcWrapper
            // stays null.
            if(!Boolean.valueOf((String)JapeSessionContext.getProperty("ponto.incluindo.falta"))){
            	
                EntityFacade entityFacade = EntityFacadeFactory.getDWFFacade();
                jdbcWrapper = entityFacade.getJdbcWrapper();
                jdbcWrapper.openSession();
                jdbcWrapper.setTranslateMacros(true);

                atualizaFalta((DynamicVO)event.getVo(), jdbcWrapper);
            }

            // Truncation comes after the gap search, which truncates its own copy of DTMOV, so the
            // stored row keeps only the date part.
            if (vo.asTimestamp("DTMOV") != null) {
                vo.setProperty("DTMOV", new Timestamp(TimeUtils.clearTime(vo.asTimestamp("DTMOV").getTime())));
            }
            
        } finally {
            // Closes the session only if it was opened above, also when the gap search throws.
            if (jdbcWrapper != null) jdbcWrapper.closeSession();
        }

    }

    private void atualizaFalta(DynamicVO vo, JdbcWrapper jdbcWrapper) throws Exception {
        PreparedStatement psPonto;
        StringBuilder quePonto;
        Timestamp dtMov;
        ResultSet rsPonto;

        quePonto = new StringBuilder();
        quePonto.append("SELECT ");
        quePonto.append("  onlyDate(P1.DTMOV) as DTMOV ");
        quePonto.append("  ,P1.TURNO ");
        quePonto.append("  ,nullValue(P1.ENTRADA,0) AS ENTRADA ");
        quePonto.append("  ,nullValue(P1.SAIDA,0) AS SAIDA ");
        quePonto.append("FROM TFPPON P1 ");
        quePonto.append("WHERE P1.CODEMP = ? ");
        quePonto.append("  AND P1.CODFUNC = ? ");
        // Picks the latest day on or before the new date that has a record for this employee, then
        // that day's highest TURNO, so the last shift recorded is returned. A record on the same
        // day as the new one counts.
        quePonto.append("  AND onlyDate(P1.DTMOV) = (SELECT MAX(onlyDate(P2.DTMOV)) ");
        quePonto.append("                  FROM TFPPON P2");
        quePonto.append("                  WHERE P2.CODEMP = P1.CODEMP ");
        quePonto.append("                    AND P2.CODFUNC = P1.CODFUNC");
        quePonto.append("                    AND onlyDate(P2.DTMOV) <= ?) ");
        quePonto.append("AND P1.TURNO = (SELECT MAX(P3.TURNO) ");
        quePonto.append("                FROM TFPPON P3 ");
        quePonto.append("                WHERE onlyDate(P3.DTMOV) = onlyDate(P1.DTMOV)");
        quePonto.append("                    AND P3.CODEMP = P1.CODEMP");
        quePonto.append("                    AND P3.CODFUNC = P1.CODFUNC)");
        psPonto = jdbcWrapper.getPreparedStatement(quePonto.toString());

        dtMov = new Timestamp(TimeUtils.clearTime(vo.asTimestamp("DTMOV").getTime()));
        BigDecimal codEmp = (BigDecimal) vo.getProperty("CODEMP");
        BigDecimal codFunc = (BigDecimal) vo.getProperty("CODFUNC");
        psPonto.setBigDecimal(1, codEmp);
        psPonto.setBigDecimal(2, codFunc);
        psPonto.setTimestamp(3, dtMov);

        rsPonto = psPonto.executeQuery();

        // With no earlier record, nothing is filled in.
        if (rsPonto.next()) {
            atualizaPonto(codEmp, codFunc, rsPonto.getBigDecimal("TURNO"), rsPonto.getTimestamp("DTMOV"), dtMov, jdbcWrapper);
        }

    }

    private void atualizaPonto(BigDecimal codEmp, BigDecimal codFunc, BigDecimal turno, Timestamp dtInicial, Timestamp dtFinal, JdbcWrapper jdbcWrapper) throws Exception {
        PreparedStatement psCargaHor;
        StringBuilder queCargaHor;
        Calendar calIni;
        Calendar calFim;
        Timestamp dtMov;
        ResultSet rsCargaHor;

        queCargaHor = new StringBuilder();
        queCargaHor.append("SELECT ");
        queCargaHor.append(" H.TURNO");
        queCargaHor.append(" ,nullValue(H.ENTRADA,0) AS ENTRADA ");
        queCargaHor.append(" ,nullValue(H.SAIDA,0) AS SAIDA ");
        queCargaHor.append(" ,H.DESCANSOSEM ");
        queCargaHor.append("FROM TFPHOR H ");
        queCargaHor.append("WHERE H.CODCARGAHOR =  ? ");
        queCargaHor.append("      AND H.DIASEM = ? ");
        queCargaHor.append("ORDER BY H.TURNO");
        psCargaHor = jdbcWrapper.getPreparedStatement(queCargaHor.toString());

        calIni = new GregorianCalendar();
        calIni.setTimeInMillis(dtInicial.getTime());
        calFim = new GregorianCalendar();
        calFim.setTimeInMillis(dtFinal.getTime());

        EntityFacade dwfEntityFacade = EntityFacadeFactory.getDWFFacade();

        try {
            // Walks day by day from the last recorded day up to, but not including, the new date.
            // Example: last record on day 3 shift 1, new row on day 6. Days 3, 4 and 5 are
            // visited. On day 3 only shifts above 1 get absences, days 4 and 5 get all working
            // shifts, and day 6 is left to the row being inserted. When both dates fall on the
            // same day the loop does not run.
            while (calIni.before(calFim)) {
                dtMov = new Timestamp(TimeUtils.clearTime(calIni.getTimeInMillis()));
                // The schedule is looked up per day, so a schedule change inside the gap takes
                // effect from the day it applies.
                psCargaHor.setBigDecimal(1, getCodCargaHoraria(codEmp, codFunc, dtMov, jdbcWrapper));
                // Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and that number
                // is bound to DIASEM.
                psCargaHor.setInt(2, calIni.get(Calendar.DAY_OF_WEEK));

                rsCargaHor = psCargaHor.executeQuery();

                while (rsCargaHor.next()) {
                    // Skips shifts already covered on the starting day (TURNO not above the last
                    // recorded one) and any shift whose DESCANSOSEM is not "N".
                    if ((dtMov.equals(dtInicial) && turno.intValue() >= rsCargaHor.getBigDecimal("TURNO").intValue()) || !"N".equals(rsCargaHor.getString("DESCANSOSEM"))) {
                        continue;
                    }

                    DynamicVO voPonto = (DynamicVO) dwfEntityFacade.getDefaultValueObjectInstance("ControlePonto");
                    voPonto.setProperty("CODEMP", codEmp);
                    voPonto.setProperty("CODFUNC", codFunc);
                    voPonto.setProperty("DTMOV", dtMov);
                    voPonto.setProperty("TURNO", rsCargaHor.getBigDecimal("TURNO"));
                    voPonto.setProperty("ENTRADA", BigDecimalUtil.ZERO_VALUE);
                    voPonto.setProperty("SAIDA", BigDecimalUtil.ZERO_VALUE);
                    voPonto.setProperty("FALTA", "S");
                    // Set before each insert so a nested insert reaching beforeInsert skips the
                    // gap search.
                    JapeSessionContext.putProperty("ponto.incluindo.falta", "true");

                    dwfEntityFacade.createEntity("ControlePonto", (EntityVO)voPonto);
                }

                calIni.add(Calendar.DATE, 1);
            }
        } finally {
            // Reset in finally so the flag does not stay "true" for later inserts in the session,
            // even when an insert fails.
            JapeSessionContext.putProperty("ponto.incluindo.falta", "false");
        }

    }


    private BigDecimal getCodCargaHoraria(BigDecimal codEmp, BigDecimal codFunc, Timestamp dtRef, JdbcWrapper jdbcWrapper) throws Exception {
        StringBuilder queHor;
        PreparedStatement psHor;
        StringBuilder queHorFun;
        PreparedStatement psHorFun;
        ResultSet rsHor;

        queHor = new StringBuilder();
        queHor.append("SELECT H.CODCARGAHOR ");
        queHor.append("FROM TFPFHO H ");
        queHor.append("WHERE H.CODEMP = ? ");
        queHor.append("  AND H.CODFUNC = ?");
        // Takes the TFPFHO row with the latest DHALTER whose date is on or before the reference
        // day, that is, the schedule in force that day.
        queHor.append("  AND H.DHALTER = (SELECT MAX(H2.DHALTER) ");
        queHor.append("                   FROM TFPFHO H2 ");
        queHor.append("                   WHERE H2.CODEMP = H.CODEMP ");
        queHor.append("                     AND H2.CODFUNC = H.CODFUNC ");
        queHor.append("                     AND onlyDate(H2.DHALTER) <= ?) ");

        psHor = jdbcWrapper.getPreparedStatement(queHor.toString());
        psHor.setBigDecimal(1, codEmp);
        psHor.setBigDecimal(2, codFunc);
        psHor.setTimestamp(3, dtRef);

        rsHor = psHor.executeQuery();

        BigDecimal result = null;
        if (rsHor.next()) {
            result = rsHor.getBigDecimal(1);
        } else {
            queHorFun = new StringBuilder();
            queHorFun.append("SELECT CODCARGAHOR ");
            queHorFun.append(" FROM TFPFUN ");
            queHorFun.append(" WHERE CODEMP = ? ");
            queHorFun.append("  AND CODFUNC = ? ");

            psHorFun = jdbcWrapper.getPreparedStatement(queHorFun.toString());
            psHorFun.setBigDecimal(1, codEmp);
            psHorFun.setBigDecimal(2, codFunc);

            ResultSet rsHorFun = psHorFun.executeQuery();

            if (rsHorFun.next()) {
                result = rsHorFun.getBigDecimal(1);
            }
        }
        
        // A null from either query ends the whole insert with the registered error. This includes
        // a found row whose CODCARGAHOR is null.
        if (result == null) {
            throw (IllegalStateException) SKError.registry(TSLevel.ERROR, "CORE_E00869", new IllegalStateException("Carga horária não encontrada para o funcionário: " + codFunc + " empresa: " + codEmp));
        }
        return result;
    }
}

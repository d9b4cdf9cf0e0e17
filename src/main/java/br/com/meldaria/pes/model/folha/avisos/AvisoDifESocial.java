/*
 * Finds payrolls whose stored INSS, FGTS, IRRF and union-contribution totals differ from the same
 * totals rebuilt from each event's incidence codes, and attaches a warning to each such payroll.
 * The class is one link in a chain of CallableWarningProcessor steps. setPayrolls fills the list,
 * run walks it on an executor thread, and callNext hands the same list to the next step, or shuts
 * the executor down when there is none. Inside run, every event is looked up in TFPEVE with one
 * prepared query, and checkEventos turns each mismatch into message text. Attached observers
 * receive a status text once and a timing for every payroll.
 */
package br.com.meldaria.pes.model.folha.avisos;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollItem;
import br.com.meldaria.pes.model.folha.interfaces.PayrollAnalyserObserver;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;
import br.com.meldaria.pes.model.jdbc.JdbcWrapperFolha;

import com.meldaria.util.BigDecimalUtil;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;

public class AvisoDifESocial implements CallableWarningProcessor {
    /**
     * Static, so every instance shares it; parseDate uses it to read payroll reference dates
     * written as day/month/year.
     */
    private static SimpleDateFormat sdf = new SimpleDateFormat( "dd/MM/yyyy" );

    /**
     * Filled only by setPayrolls. callNext passes this same list object to the next step, so later
     * steps see the errors and status changes that run adds to each payroll.
     */
    private ArrayList<Payroll> payrolls;
    /**
     * When null, this is the last step, and callNext shuts the executor down instead of submitting
     * anything.
     */
    private CallableWarningProcessor next = null;
    private ExecutorService executor;
    /**
     * Set only at the end of callNext, so isFinished turns true only after run's finally block has
     * released its resources and handed off.
     */
    private boolean finished = false;
    private ArrayList<PayrollAnalyserObserver> observers = new ArrayList<>( 1 );

    /**
     * The executor runs this step and is reused to submit the next one, so it must still accept
     * tasks when run ends.
     */
    public AvisoDifESocial(CallableWarningProcessor next , ExecutorService executor) {
        this.next = next;
        this.executor = executor;

        this.payrolls = new ArrayList<Payroll>( 100 );
    }

    @Override
    public void run() {
        notifyObserversTextStatus( "Analise de Diferença de Bases do eSocial" );


        Iterator<Payroll> ite = payrolls.iterator();
        FolhaExceptionData result = null;
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        // The context becomes current only after the JDBC session opens, and it is destroyed in
        // finally before callNext runs.
        ContextoFolha ctx = new ContextoFolha();

        NativeSql sql = null;
        ResultSet res = null;

        Payroll payroll = null;

        BigDecimal codEmp = null;
        BigDecimal codFunc = null;

        // The catch sits outside the payroll loop. An exception on one payroll ends the loop, so
        // the payrolls after it are not analysed. The finally block still releases resources and
        // calls callNext.
        try{
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            JdbcWrapperFolha.openSession( jdbc );
            ctx.makeCurrent();

            sql = new NativeSql( jdbc );
            // The statement is built once with a named parameter; each event only rebinds
            // CODEVENTO and executes it again.
            sql.setReuseStatements( true );

            sql.appendSql( "SELECT EVE.IDENTIFICACAO, " + "EVE.CODINCCP, " + "EVE.CODINCIRRF, " + "EVE.CODINCFGTS, EVE.CODINCSIND, EVE.TIPOIRRF " + "FROM TFPEVE EVE WHERE EVE.CODEVENTO = :CODEVENTO" );

            while( ite.hasNext() ) {
                long init = System.currentTimeMillis();

                payroll = ite.next();
                codEmp = payroll.getCodEmp();
                codFunc = payroll.getCodFunc();

                trace( "Starting analysis of " + codEmp + " : " + codFunc );

                // A clean payroll is skipped but still reports its elapsed time, so observers get
                // one timing per payroll.
                if( payroll.isClean() ) {
                    notifyObserversTime( (System.currentTimeMillis() - init) );
                    continue;
                }

                // The first four totals are rebuilt from incidence codes of tipo 1 and other
                // non-zero events. The second four sum the tipo-0 events the payroll already
                // carries, picked by their identification.
                BigDecimal inss = BigDecimal.ZERO , irrf = BigDecimal.ZERO , fgts = BigDecimal.ZERO , sind = BigDecimal.ZERO;
                BigDecimal inssFolha = BigDecimal.ZERO , irrfFolha = BigDecimal.ZERO , fgtsFolha = BigDecimal.ZERO , sindFolha = BigDecimal.ZERO;


                for( int i = 0; i < payroll.getEventos().size(); i++ ) {
                    PayrollItem evento = payroll.getEventos().get( i );
                    BigDecimal valor = evento.getValEve();
                    int tipEvento = evento.getTipoEve();
                    sql.setNamedParameter( "CODEVENTO" , evento.getCodEve() );
                    res = sql.executeQuery();

                    // An event with no TFPEVE row adds to none of the eight totals.
                    if( res.next() ) {
                        BigDecimal identificacao = res.getBigDecimal( "IDENTIFICACAO" );

                        // A flagged event is subtracted from the rebuilt IRRF total whatever its
                        // tipo, before the branches below. A tipo-1 event that is flagged and has
                        // an incident IRRF code therefore nets to zero in irrf.
                        if(FolhaUtils.isIgnoraAvisoFolha( identificacao.toString() )) {
                            irrf = irrf.subtract( valor );
                        }

                        // Tipo-0 events feed only the payroll's own totals, and the continue skips
                        // the incidence checks. An identification outside the listed values adds
                        // to no total.
                        if( tipEvento == 0 ) {

                            if( BigDecimalUtil.safelyEquals( identificacao , BigDecimal.valueOf( 8 ) ) || BigDecimalUtil.safelyEquals( identificacao , BigDecimal.valueOf( 9 ) ) ) {
                                inssFolha = inssFolha.add( evento.getValEve() );
                            }

                            if( BigDecimalUtil.safelyEquals( identificacao , BigDecimal.valueOf( 10 ) ) || BigDecimalUtil.safelyEquals( identificacao , BigDecimal.valueOf( 11 ) ) || BigDecimalUtil.safelyEquals( identificacao , BigDecimal.valueOf( 31 ) ) ) {
                                fgtsFolha = fgtsFolha.add( evento.getValEve() );
                            }

                            if( BigDecimalUtil.safelyEquals( identificacao , BigDecimal.valueOf( 12 ) ) || BigDecimalUtil.safelyEquals( identificacao , BigDecimal.valueOf( 22 ) ) || BigDecimalUtil.safelyEquals( identificacao , BigDecimal.valueOf( 13 ) ) ) {
                                irrfFolha = irrfFolha.add( evento.getValEve() );
                            }

                            if( BigDecimalUtil.safelyEquals( identificacao , BigDecimal.valueOf( 26 ) ) ) {
                                sindFolha = sindFolha.add( evento.getValEve() );
                            }

                            continue;
                        } else {

                            // INSS
                            ArrayList<String> codNaoIncideINCCP = FolhaUtils.getCodigosNaoIncidem( "INCCP" );

                            String codIncCcp = res.getString( "CODINCCP" );
                            if( codIncCcp != null ) {
                                codIncCcp = codIncCcp.trim();
                            }

                            // Null, empty, "0", "00" and any code in the INCCP non-incidence list
                            // add nothing. Otherwise tipo 1 adds and every other non-zero tipo
                            // subtracts: a tipo-1 event of 1000 followed by one of 200 with
                            // another tipo gives inss = 800.
                            if( codIncCcp != null && !"0".equals( codIncCcp ) && !"00".equals( codIncCcp ) && !codNaoIncideINCCP.contains( codIncCcp ) && !"".equals( codIncCcp ) ) {
                                if( tipEvento == 1 ) {
                                    inss = inss.add( valor );
                                } else {
                                    inss = inss.subtract( valor );
                                }
                            }

                            // IRRF
                            ArrayList<String> codNaoIncideIRRF = FolhaUtils.getCodigosNaoIncidem( "IRRF" );

                            String codIncIrrf = res.getString( "CODINCIRRF" );

                            if( codIncIrrf != null ) {
                                codIncIrrf = codIncIrrf.trim();
                            }

                            // Same rule as INSS, with the IRRF non-incidence list. It applies on
                            // top of the subtraction already made for flagged events.
                            if( codIncIrrf != null && !"0".equals( codIncIrrf ) && !"00".equals( codIncIrrf ) && !codNaoIncideIRRF.contains( codIncIrrf ) && !"".equals( codIncIrrf ) ) {
                                if( tipEvento == 1 ) {
                                    irrf = irrf.add( valor );
                                } else {
                                    irrf = irrf.subtract( valor );
                                }
                            }

                            // FGTS
                            String codIncFgts = res.getString( "CODINCFGTS" );
                            if( codIncFgts != null ) {
                                codIncFgts = codIncFgts.trim();
                            }

                            // Unlike INSS and IRRF, FGTS uses no non-incidence list; only null,
                            // empty, "0" and "00" are excluded.
                            if( codIncFgts != null && !"0".equals( codIncFgts ) && !"00".equals( codIncFgts ) && !"".equals( codIncFgts ) ) {
                                if( tipEvento == 1 ) {
                                    fgts = fgts.add( valor );
                                } else {
                                    fgts = fgts.subtract( valor );
                                }
                            }

                            // Imposto Sindical
                            String codIncSind = res.getString( "CODINCSIND" );
                            if( codIncSind != null ) {
                                codIncSind = codIncSind.trim();
                            }

                            // The union total also excludes the code "31", besides null, empty,
                            // "0" and "00".
                            if( codIncSind != null && !"0".equals( codIncSind ) && !"00".equals( codIncSind ) && !"31".equals( codIncSind ) && !"".equals( codIncSind ) ) {
                                if( tipEvento == 1 ) {
                                    sind = sind.add( valor );
                                } else {
                                    sind = sind.subtract( valor );
                                }
                            }
                        }
                    }

                    res.close();
                }

                // A positive difference means the rebuilt total is higher than the payroll's own
                // total; checkEventos reads that sign to choose its wording.
                BigDecimal inssDif = inss.subtract( inssFolha );
                BigDecimal fgtsDif = fgts.subtract( fgtsFolha );
                BigDecimal irrfDif = irrf.subtract( irrfFolha );
                BigDecimal sindDif = sind.subtract( sindFolha );

                // A tax is flagged only when its difference is non-zero and the payroll's own
                // total is non-zero. Rebuilt inss 1000 against inssFolha 900 flags INSS with a
                // difference of 100. Rebuilt inss 1000 against inssFolha 0 flags nothing.
                boolean inssBool = inssDif.compareTo( BigDecimal.ZERO ) != 0 && inssFolha.compareTo( BigDecimal.ZERO ) != 0, fgtsBool = fgtsDif.compareTo( BigDecimal.ZERO ) != 0 && fgtsFolha.compareTo( BigDecimal.ZERO ) != 0, irrfBool = irrfDif.compareTo( BigDecimal.ZERO ) != 0 && irrfFolha.compareTo( BigDecimal.ZERO ) != 0, sindBool = sindDif.compareTo( BigDecimal.ZERO ) != 0 && sindFolha.compareTo( BigDecimal.ZERO ) != 0;

                // No difference passed the test, so no warning is created, and the timing is still
                // reported.
                if( !inssBool && !fgtsBool && !irrfBool && !sindBool ) {
                    notifyObserversTime( (System.currentTimeMillis() - init) );
                    continue;
                }

                // One builder collects a heading and a one-item list for each flagged tax, in the
                // order INSS, FGTS, IRRF, SIND.
                AvisoHTMLBuilder htmlBuilder = new AvisoHTMLBuilder();

                if( inssBool ) {
                    // An empty result means no single event's value equals the difference, so the
                    // generic text about several misconfigured events is used.
                    String str = checkEventos( payroll.getEventos() , inssDif , "INSS" );
                    htmlBuilder.addText( "INSS:" );
                    htmlBuilder.createList();
                    if( !"".equals( str ) ){
                        htmlBuilder.addListItem( str );
                    }else {
                        htmlBuilder.addListItem( "Podem haver *dois ou mais* eventos com #problemas de configuração#, caso não seja favor ignorar." );
                    }
                    htmlBuilder.closeList();

                    
                }
                if( fgtsBool ) {
                    String str = checkEventos( payroll.getEventos() , fgtsDif , "FGTS" );
                    htmlBuilder.addText( "FGTS:" );
                    htmlBuilder.createList();
                    if( !"".equals( str ) ){
                        htmlBuilder.addListItem( str );
                    }else {
                        htmlBuilder.addListItem( "Podem haver *dois ou mais* eventos com #problemas de configuração#, caso não seja favor ignorar." );
                    }
                    htmlBuilder.closeList();
                
                    }
                if( irrfBool ) {
                    String str = checkEventos( payroll.getEventos() , irrfDif , "IRRF" );
                    htmlBuilder.addText( "IRRF:" );
                    htmlBuilder.createList();
                    if( !"".equals( str ) ){
                        htmlBuilder.addListItem( str );
                    }else {
                        htmlBuilder.addListItem( "Podem haver *dois ou mais* eventos com #problemas de configuração#, caso não seja favor ignorar." );
                    }
                    htmlBuilder.closeList();
                }
                if( sindBool ) {
                    String str = checkEventos( payroll.getEventos() , sindDif , "SIND" );
                    htmlBuilder.addText( "SIND:" );
                    htmlBuilder.createList();
                    if( !"".equals( str ) ){
                        htmlBuilder.addListItem( str );
                    }else {
                        htmlBuilder.addListItem( "Podem haver *dois ou mais* eventos com #problemas de configuração#, caso não seja favor ignorar." );
                    }
                    htmlBuilder.closeList();
                }

                // The code 7 passed to setErrorCode is also the key used to look up the problem
                // text in FolhaErrosAvisos.aviso_ind.
                result = new FolhaExceptionData();
                result.setCodEmp( codEmp );
                result.setCodFunc( codFunc );
                result.setErrorCode( 7 );
                result.setErrorType( 2 );
                result.setProblem( FolhaErrosAvisos.aviso_ind.get( 7 ) );
                // If the reference date fails to parse, parseDate returns 0 and the reference
                // becomes Timestamp(0).
                result.setReferencia( new Timestamp( parseDate( payroll.getDatRef() ) ) );
                result.setTipFolha( payroll.getTipFolha() );
                result.setCodana( null );

                result.setSTrace( htmlBuilder.toString() );

                result.setParams( payroll.getParams() );
                payroll.addErro( result );
                // The status is set only on payrolls that received this warning; payrolls with no
                // difference keep their status.
                payroll.setStatus( new BigDecimal( 4 ) );

                notifyObserversTime( (System.currentTimeMillis() - init) );
            }

        } catch( Exception e ) {
            // The error is only printed; the payrolls already processed keep the warnings added so
            // far.
            e.printStackTrace();
        } finally {
            // Session, context, statement and result are released before callNext, so the next
            // step is submitted only after this step's resources are closed.
            JdbcWrapper.closeSession( jdbc );
            JapeSession.close( hnd );
            jdbc = null;

            try{
                ctx.destroyContext();
            } catch( Exception e ) {
                e.printStackTrace();
            }
            ctx = null;

            if( sql != null ) {
                NativeSql.releaseResources( sql );
                sql = null;
            }

            if( res != null ) {
                try{
                    res.close();
                } catch( SQLException e ) {
                    e.printStackTrace();
                }
                res = null;
            }

            callNext();
        }


    }

    /**
     * Returns the first event whose absolute value equals the absolute difference and that is not
     * flagged by isIgnoraAvisoFolha, described in a message. It returns an empty string when no
     * event matches.
     */
    private String checkEventos(List<PayrollItem> eventos, BigDecimal diferenca, String incidencia) {
        StringBuilder stringBuilder = null;
        // The sign factor makes the shown amount positive. For -150.456, setScale gives -150.46,
        // times -1 gives 150.46, and the text becomes "R$ 150,46".
        BigDecimal signal = diferenca.compareTo( BigDecimal.ZERO ) == -1?BigDecimal.valueOf( -1 ):BigDecimal.ONE;
        String diferencaString = "R$ " + diferenca.setScale( 2, BigDecimal.ROUND_HALF_EVEN ).multiply( signal ).toString();

        diferencaString = diferencaString.replace(".",",");

        for (int i = 0; i < eventos.size(); i++) {
            PayrollItem evento = eventos.get( i );
            // The match uses the unrounded difference and compareTo, so scale does not matter
            // (100.0 matches 100.00), but 150.456 does not match an event of 150.46.
            boolean temDiferenca = evento.getValEve().abs().compareTo( diferenca.abs() ) == 0;
            boolean ehEventoIgorado = FolhaUtils.isIgnoraAvisoFolha( evento.getIdentificacao().toString() );
            if(temDiferenca && !ehEventoIgorado){

                // When getBaseLiquido is "N", the message returned early says the event should not
                // be in the base at all, whatever the sign of the difference.
                if(evento.getBaseLiquido( ).equals( "N" )){
                    stringBuilder = new StringBuilder( );
                    stringBuilder.append( "O evento *" );
                    stringBuilder.append( evento.getCodEve( ) );
                    stringBuilder.append( " - " );
                    stringBuilder.append( evento.getDescEve( ).replace("*","") );
                    stringBuilder.append( "* foi identificado como origem da divergência. Por ser um ~demonstrativo~, o evento *não deveria incidir na base*. Verifique se o evento encontra-se devidamente configurado." );
                    return stringBuilder.toString();
                }

                // A positive difference means the rebuilt total is higher.
                boolean ehDifMaiorEsocial = diferenca.compareTo(BigDecimal.ZERO) == 1;
                // With a positive difference a tipo-1 event gets "não deveria incidir"; with a
                // negative one a tipo -1 event does.
                boolean temIncidencia = ehDifMaiorEsocial?evento.getTipoEve( ) == 1:evento.getTipoEve( ) == -1;
                // With a negative difference any tipo other than -1 is labelled a provento, so a
                // tipo-0 event is labelled a provento only in that case.
                boolean ehProvento = ehDifMaiorEsocial?evento.getTipoEve( ) == 1:evento.getTipoEve( ) != -1;

                stringBuilder = new StringBuilder( );
                stringBuilder.append( "O evento *" );
                stringBuilder.append( evento.getCodEve( ) );
                stringBuilder.append( " - " );
                stringBuilder.append( evento.getDescEve( ).replace("*","") );
                stringBuilder.append( "* foi identificado como origem da divergência. Por ser um " );
                stringBuilder.append( ehProvento?"@provento@":"#desconto#" );
                stringBuilder.append( ", a diferença de *"+diferencaString+"* indica que o evento *" );
                stringBuilder.append(  temIncidencia?"não ":"" );
                stringBuilder.append( "deveria incidir* no *" );
                stringBuilder.append( incidencia );
                stringBuilder.append( "*. Verifique se as incidências estão corretamente configuradas." );
                return stringBuilder.toString();
            }
        }

        // An empty string tells run to use the generic text.
        return "";
    }

    /**
     * Reads the date with the shared day/month/year format. On a parse failure it prints the
     * message and returns 0.
     */
    private long parseDate(String input) {
        try{
            return ( sdf.parse( input ).getTime() );
        } catch( ParseException pe ) {
            System.out.println( "Failed to parse " + input + "\n" + pe.getMessage() );
            return 0;
        }
    }

    /**
     * Each line carries the worker thread name, so output from chained steps on executor threads
     * can be told apart.
     */
    private void trace(String input) {
        System.out.println( "[AvisoDifESocial][" + Thread.currentThread().getName() + "]" + input );
    }

    /**
     * Replaces the successor given to the constructor; it takes effect only when callNext runs.
     */
    @Override
    public void setNext(CallableWarningProcessor next) {
        this.next = next;

    }

    /**
     * Runs from run's finally block, so the chain moves on even when the analysis failed. The next
     * step gets the same payroll list through setPayrolls before it is submitted.
     */
    @Override
    public void callNext() {
        if( next != null ) {
            trace( "Calling Next....." );
            next.setPayrolls( payrolls );
            executor.submit( next );
        } else {
            trace( "Next NULO" );
            executor.shutdown();
        }

        finished = true;
    }

    /**
     * Appends rather than replaces, so handing over the same collection twice lists its payrolls
     * twice.
     */
    @Override
    public void setPayrolls(Collection<Payroll> payrolls) {
        this.payrolls.addAll( payrolls );
    }

    @Override
    public boolean isFinished() {
        return this.finished;
    }

    @Override
    public void attach( PayrollAnalyserObserver observer ) {
        this.observers.add( observer );
    }

    @Override
    public void detach( PayrollAnalyserObserver observer ) {
        this.observers.remove( observer );
    }

    /**
     * Forwards the elapsed milliseconds to every attached observer, in the order they were
     * attached.
     */
    @Override
    public void notifyObserversTime(long ms) {
        Iterator<PayrollAnalyserObserver> ite = this.observers.iterator();

        while( ite.hasNext() ) {
            ite.next().updateTime( ms );
        }

        ite = null;
    }

    /**
     * run calls this once, before its payroll loop starts.
     */
    @Override
    public void notifyObserversTextStatus(String newStatus) {
        Iterator<PayrollAnalyserObserver> ite = this.observers.iterator();

        while( ite.hasNext() ) {
            ite.next().updateTextStatus( newStatus );
        }

        ite = null;
    }

    @Override
    public void attach( Collection<PayrollAnalyserObserver> observers ) {
        this.observers.addAll( observers );
    }

    /**
     * Forwards the count to every attached observer; run in this step never calls it.
     */
    @Override
    public void notifyObserversQtd( int qtd ) {
        Iterator<PayrollAnalyserObserver> ite = this.observers.iterator();

        while( ite.hasNext() ) {
            ite.next().updateQtd( qtd );
        }

        ite = null;

    }

    @Override
    public void setParams(PayrollCalcParams params) {

    }

    @Override
    public CallableWarningProcessor getNext() {
        return this.next;
    }

    /**
     * Forwards the stage to every attached observer; run in this step never calls it.
     */
    @Override
    public void notifyObserversStage( int stage ) {
        Iterator<PayrollAnalyserObserver> ite = this.observers.iterator();

        while( ite.hasNext() ) {
            ite.next().updateStage( stage );
        }

        ite = null;
    }
}

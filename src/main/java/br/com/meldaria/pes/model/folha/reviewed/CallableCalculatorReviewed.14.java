/*
 * Computes an employee's month salary split into reduced and unreduced days, and counts the
 * compensatory-aid suspension days for a reference month. It reads period history from TFPFCPU and
 * TFPFUN through NativeSql on the shared jdbc wrapper. Each reduction or suspension period is
 * clipped to the month, and days are counted inclusively before being weighed against the month
 * length from buyscaUltimoDia. Instances are Callable tasks for one static fixed pool of 10
 * threads, and as a StatusSubject they pass quantity, stage and reset events to the registered
 * observers in list order. The calculations depend on referencia, regraCalculo, funcionario, jdbc
 * and params being set on the instance.
 */
package br.com.meldaria.pes.model.folha.reviewed;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.module.thread.ThreadPoolFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.VarInt;
import br.com.meldaria.pes.model.folha.VarString;
import br.com.meldaria.pes.model.folha.domain.FuncionarioCalculo;
import br.com.meldaria.pes.model.folha.interfaces.StatusObserver;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {

    /**
     * One executor shared by every instance, created through ThreadPoolFactory with 10 fixed
     * threads; shutdownThreadPool stops it for all instances at once.
     */
    private static final ExecutorService executor = ThreadPoolFactory.createExecutor(new ThreadPoolFactory.Creator<ExecutorService>() {
        @Override
        public ExecutorService create() {
            return Executors.newFixedThreadPool(10, tFactory);
        }
    });

    private Timestamp referencia;
    private RegraCalculoProvider regraCalculo;
    private FuncionarioProvider funcionario;
    private ArrayList<StatusObserver> observers;
    private JdbcWrapper jdbc = null;
    private PayrollCalcParams params;
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Observers are called in list order on the calling thread; changing the list during the loop
     * makes the iterator throw ConcurrentModificationException.
     */
    @Override
    public void notifyObserversQtd(int qtd){
        Iterator<StatusObserver> ite = observers.iterator();
        while(ite.hasNext()){
            ite.next().updateQtd(qtd);
        }
        ite = null;

        return;
    }

    @Override
    public void notifyObserversStage(int stage){
        Iterator<StatusObserver> ite = observers.iterator();
        while(ite.hasNext()){
            ite.next().updateStage(stage);
        }
        ite = null;

        return;
    }

    @Override
    public void resetObserversCount(){
        Iterator<StatusObserver> ite = observers.iterator();
        while(ite.hasNext()){
            ite.next().resetCounter();
        }
        ite = null;

        return;
    }

    /**
     * shutdownNow interrupts running tasks and drops queued ones, and because the executor is
     * static this affects every calculator.
     */
    public static void shutdownThreadPool(){
        if(executor != null){
            executor.shutdownNow();
        }
    }

    /**
     * Names threads with a per-factory counter, e.g. suffix "X" gives "CallableCalculatorThread-X
     * - 0", then "- 1"; AtomicInteger keeps numbers distinct under concurrent calls.
     */
    public static class CallableCalculatorThreadFactory implements ThreadFactory {
        private AtomicInteger threadNum = new AtomicInteger(0);
        private String sufixName;

        public CallableCalculatorThreadFactory(String sufixName){
            this.sufixName = sufixName;
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "CallableCalculatorThread-" + sufixName + " - " + threadNum.getAndIncrement());
            return t;
        }
    }

    /**
     * The comparison is exact, so referencia must hold the same instant getMonthStart returns;
     * e.g. admission on 15/03 matches a referencia equal to the start of March.
     */
    private boolean admitidoNaReferencia() throws Exception{
        Timestamp dtAdm = this.funcionario.dataAdmissao();

        return (TimeUtils.getMonthStart(dtAdm).compareTo(this.referencia) == 0);
    }

    /**
     * Returns null when no reduction period touches the month, or when opcaoCalculoSalario is not
     * "0", "1" or "2"; otherwise "0" prorates by days, "1" returns the base salary and "2" returns
     * the base minus perRedCPU percent.
     */
    private BigDecimal calcularSalarioComReducao(BigDecimal CODEMP, BigDecimal CODFUNC, Timestamp REFERENCIA, Timestamp inicio, Timestamp fim) throws Exception{
        BigDecimal salario = null;
        JsonArray historicoReducoes = new JsonArray();
        int diasComReducao = 0;
        int diasSemReducao = 0;

        try{
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
            Timestamp dtFim = TimeUtils.clearTime(fim);
            String opcaoCalculoSalario = this.params.getOpcaoCalculoSalario();
            boolean residuos = regraCalculo.calculaResiduoAdmissao() && admitidoNaReferencia(CODEMP, CODFUNC, REFERENCIA);

            // ultimoDia is used both as the day dtFim is moved to and as diasMes, the divisor for
            // daily rates.
            int ultimoDia = buscaUltimoDia(residuos, TimeUtils.getMonth(this.referencia), TimeUtils.getYear(this.referencia));
            int diasMes = ultimoDia;
            BigDecimal salbaseTFPFUN = null, salbaseRedTFPFUN = null, salbaseCpuTFPFUN = null, perRedCpuTFPFUN = null;
            boolean usaSalRedHistorico = false;

            try{
                historicoReducoes = this.getHistoricoReducoesByReferencia(CODEMP, CODFUNC, inicio, dtFim);

                FuncionarioCalculo func = FolhaUtils.getFuncionario(CODEMP, CODFUNC);
                if(func != null){
                    JsonObject funData = new JsonObject();

                    funData.addProperty("SALBASE", (func.getSalBaseCPU() != null ? func.getSalBaseCPU().toString() : ""));
                    funData.addProperty("SALBASERED", (func.getSalBaseRed() != null ? func.getSalBaseRed().toString() : ""));
                    funData.addProperty("DTINICIO", (func.getDtInicioRed() != null ? sdf.format(func.getDtInicioRed()) : ""));
                    funData.addProperty("DTFIM", (func.getDtFimRed() != null ? sdf.format(func.getDtFimRed()) : ""));
                    funData.addProperty("SUSPCONTRATO", (func.getSuspContrato() != null ? func.getSuspContrato() : ""));

                    // The employee's current reduction is merged only when it has a start date;
                    // compareAndAdd skips it when an equal JsonObject, compared on all properties
                    // and their string values, is already in the history.
                    if(func.getDtInicioRed() != null){
                        historicoReducoes = this.compareAndAdd(historicoReducoes, funData);
                    }

                    // Missing salary values become zero so the comparisons and divisions below
                    // never see null bases.
                    salbaseTFPFUN = func.getSalBase() != null ? func.getSalBase() : BigDecimal.ZERO;
                    salbaseRedTFPFUN = func.getSalBaseRed() != null ? func.getSalBaseRed() : BigDecimal.ZERO;
                    salbaseCpuTFPFUN = func.getSalBaseCPU() != null ? func.getSalBaseCPU() : BigDecimal.ZERO;
                    perRedCpuTFPFUN = func.getPerRedCPU();

                    // A zero reduced base on the employee makes a full-month reduction use each
                    // history row's own SALBASERED instead.
                    if(salbaseRedTFPFUN.compareTo(BigDecimal.ZERO) == 0){
                        usaSalRedHistorico = true;
                    }

                    // When base and reduced base are equal, the CPU base replaces the base; this
                    // value then prices unreduced days and options "1" and "2".
                    if(salbaseTFPFUN.compareTo(salbaseRedTFPFUN) == 0){
                        salbaseTFPFUN = salbaseCpuTFPFUN;
                    }

                }

            }catch(Exception e){
                e.printStackTrace();
                throw e;
            }

            if(historicoReducoes.size() == 0){
                return salario;
            }

            BigDecimal salarioComReducao = BigDecimal.ZERO;
            BigDecimal salarioSemReducao = BigDecimal.ZERO;
            int totalDiasReducaoReferencia = 0;

            // Moves the end date to ultimoDia of the same month so periods running past the month
            // are clipped there.
            if(TimeUtils.getDay(dtFim) != ultimoDia){
                // 5 = Calendar.DAY_OF_MONTH
                dtFim = new Timestamp(TimeUtils.set(dtFim.getTime(), ultimoDia, 5));
            }

            for(JsonElement element : historicoReducoes){
                JsonObject reducao = element.getAsJsonObject();
                Timestamp inicioReducao = JsonUtils.getTimestamp(reducao, "DTINICIO");
                Timestamp fimReducao = JsonUtils.getTimestamp(reducao, "DTFIM");
                BigDecimal salbaseRedTFPFCPU = JsonUtils.getBigDecimal(reducao, "SALBASERED") != null ? JsonUtils.getBigDecimal(reducao, "SALBASERED") : BigDecimal.ZERO;
                boolean booSuspensao = "S".equals(JsonUtils.getString(reducao, "SUSPCONTRATO"));

                // A start before the month, or on the same day as it, is clipped to inicio; the
                // end gets the same treatment against dtFim just below.
                if(inicioReducao.before(inicio) || TimeUtils.getDifference(inicioReducao, inicio) == 0){
                    inicioReducao = inicio;
                }

                if(fimReducao.after(dtFim) || TimeUtils.getDifference(fimReducao, dtFim) == 0){
                    fimReducao = dtFim;
                }

                // Suspension rows add nothing here and are not counted in
                // totalDiasReducaoReferencia, so their days end up among the unreduced days priced
                // after the loop.
                if(!booSuspensao){
                    // The increment makes the count inclusive, so a period from the 1st to the
                    // 10th counts 10 days when getDifference gives 9.
                    diasComReducao = TimeUtils.getDifference(inicioReducao, fimReducao);
                    diasComReducao = ++diasComReducao;
                    totalDiasReducaoReferencia += diasComReducao;

                    if(diasComReducao > diasMes){
                        diasComReducao = diasMes;
                    }

                    // A period covering the whole month replaces any partial sums with the full
                    // reduced salary and leaves nothing unreduced; later rows can still add to it.
                    if(diasComReducao == diasMes){//Calcular o salário todo
                        salarioSemReducao = BigDecimal.ZERO;
                        salarioComReducao = salbaseRedTFPFUN;

                        if(usaSalRedHistorico && salbaseRedTFPFCPU != null){
                            salarioComReducao = salbaseRedTFPFCPU;
                        }

                        continue;
                    }else if(diasComReducao < diasMes){
                        // Daily rate at 5 decimals times days, e.g. SALBASERED 3000 over 30 days
                        // is 100.00000 per day, and 10 days gives 1000.
                        salarioComReducao = salarioComReducao.add(salbaseRedTFPFCPU.divide(new BigDecimal(diasMes), 5, RoundingMode.HALF_EVEN).multiply(new BigDecimal(diasComReducao)));
                    }

                }

            }

            // Uses diasComReducao from the last non-suspension row; with 30 days, 10 of them
            // reduced and base 4500, diasSemReducao is 20 and 150 × 20 = 3000, so option "0"
            // totals 4000.
            if((diasComReducao != diasMes) && (diasComReducao < diasMes)){
                diasSemReducao = diasMes - totalDiasReducaoReferencia;
                salarioSemReducao = salbaseTFPFUN.divide(new BigDecimal(diasMes), 5, RoundingMode.HALF_EVEN).multiply(new BigDecimal(diasSemReducao));
            }

            if(opcaoCalculoSalario.equals("0")){
                salario = salarioComReducao.add(salarioSemReducao);
            }else if(opcaoCalculoSalario.equals("1")){
                salario = salbaseTFPFUN;
            }else if(opcaoCalculoSalario.equals("2")){
                // Dividing by 100 always terminates, so divide without a scale cannot throw here;
                // e.g. base 4000 and 25 percent gives 4000 − 40 × 25 = 3000.
                salario = salbaseTFPFUN.subtract(salbaseTFPFUN.divide(new BigDecimal(100)).multiply(perRedCpuTFPFUN));
            }

        }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }

        return salario;
    }

    /**
     * Appends object to the same array instance only when no element equals it and returns that
     * array; null array with null object gives null, and a null object returns the array
     * unchanged.
     */
    private JsonArray compareAndAdd(JsonArray array, JsonObject object){
        JsonArray result = null;
        boolean addData = true;
        
        if(array == null && object == null){
            return result;
        }

        if(array != null && object == null){
            return array;
        }

        // Each element is cast to JsonObject, so the array must hold only objects.
        for(JsonElement element : array){
            JsonObject obj = (JsonObject)element;

            // addData turns false once any element in the array equals the object.
            addData = addData && !obj.equals(object);
        }

        if(array == null){
            array = new JsonArray();
        }

        if(addData){
            array.add(object);
        }

        result = array;

        return result;
    }

    /**
     * Selects TFPFCPU rows overlapping the given range (start on or before its end and end on or
     * after its start), excluding STATUS 'H', one JsonObject per row.
     */
    private JsonArray getHistoricoReducoesByReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp inicioReferencia, Timestamp fimReferencia) throws Exception{
        JsonArray historico = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;
        
        try{
            sql = new NativeSql(this.jdbc);
            sql.appendSql("SELECT SALBASE, SALBASERED, DTINICIO, DTFIM, SUSPCONTRATO FROM TFPFCPU");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.appendSql(" AND DTINICIO <= :FIMREFERENCIA");
            sql.appendSql(" AND DTFIM >= :INICIOREFERENCIA");
            sql.appendSql(" AND STATUS <> 'H'");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INICIOREFERENCIA", inicioReferencia);
            sql.setNamedParameter("FIMREFERENCIA", fimReferencia);

            rs = sql.executeQuery();

            while(rs.next()){
                JsonObject reducao = JsonUtils.buildJsonObjectFromResultSet(rs);
                historico.add(reducao);
            }
        }catch(Exception e){
            // Query errors are printed and passed on to the caller.
            e.printStackTrace();
            throw e;
        }finally{
            if(sql != null){
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if(rs != null){
                rs.close();
                rs = null;
            }
        }

        return historico;
    }

    /**
     * Counts suspension days in the month from the first matching TFPFUN compensatory-aid period
     * plus the TFPFCPU suspension history, capped at the month length.
     */
    private int calculaDiasAjudaCompensatoria(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, Timestamp inicio, Timestamp fim) throws Exception{
        int diasSusp = 0;
        JsonArray historicoSuspensoes = new JsonArray();
        NativeSql sqlFun = null;
        ResultSet rsFun = null;
        Timestamp inicioSuspTFPFUN = null;
        Timestamp fimSuspTFPFUN = null;

        TimeUtils.DataDecoder decoder = TimeUtils.buildDataDecoder(referencia);
        int ano = decoder.getAno();
        int mes = decoder.getMes();

        VarInt diasAfa = new VarInt();
        VarInt afastadoPer = new VarInt();
        VarString motAfa = new VarString("");
        // Only the boolean result is used; the holders it fills stay unread in this method.
        boolean booAfastaOk = BibliotecaFolha.verificaAfastamento(codEmp, codFunc, referencia, diasAfa, afastadoPer, motAfa, true);

        // Unlike the salary method, absence in the month can also switch on the reduced month
        // length.
        boolean residuos = (regraCalculo.calculaResiduoAdmissao() && admitidoNaReferencia()) 
            || (regraCalculo.calculaResiduoAfastamento() && booAfastaOk);

        int ultimoDia = buscaUltimoDia(residuos, mes, ano);
        // The TFPFUN query below is bounded by the fim argument, while clipping and the history
        // query use this computed month end.
        Timestamp dtFim = TimeUtils.encodeDate(ano, mes, ultimoDia);

        try{
            int diasMes = ultimoDia;

            sqlFun = new NativeSql(this.jdbc);
            sqlFun.appendSql(" SELECT DTINICIORED, DTFIMRED FROM TFPFUN WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sqlFun.appendSql(" AND AJUDACOMP = 'S'");
            sqlFun.appendSql(" AND DTINICIORED <= :FIMREFERENCIA");
            sqlFun.appendSql(" AND DTFIMRED >= :INICIOREFERENCIA");

            sqlFun.setNamedParameter("CODEMP", codEmp);
            sqlFun.setNamedParameter("CODFUNC", codFunc);
            sqlFun.setNamedParameter("FIMREFERENCIA", fim);
            sqlFun.setNamedParameter("INICIOREFERENCIA", inicio);

            rsFun = sqlFun.executeQuery();

            // Only the first TFPFUN row is read; starting the count one day early makes it
            // inclusive, e.g. the 5th to the 14th counts 10 days.
            if(rsFun.next()){
                inicioSuspTFPFUN = rsFun.getTimestamp("DTINICIORED");
                fimSuspTFPFUN = rsFun.getTimestamp("DTFIMRED");

                diasSusp = TimeUtils.getDifference(TimeUtils.dataAddDay(inicioSuspTFPFUN.before(inicio) ? inicio : inicioSuspTFPFUN, -1), fimSuspTFPFUN.after(dtFim) ? dtFim : fimSuspTFPFUN);
            }

            historicoSuspensoes = this.getHistoricoSuspensoesByReferencia(codEmp, codFunc, inicio, dtFim);

            // Returns zero early when neither source has a period.
            if(historicoSuspensoes.size() == 0 && diasSusp == 0){
                return diasSusp;
            }

            for(JsonElement registro : historicoSuspensoes){
                JsonObject registroObj = registro.getAsJsonObject();
                Timestamp inicioSusp = JsonUtils.getTimestamp(registroObj, "DTINICIO");
                Timestamp fimSusp = JsonUtils.getTimestamp(registroObj, "DTFIM");

                // Skips the history row with exactly the TFPFUN dates, compared before clipping,
                // so that period is not counted twice; a null TFPFUN start never matches.
                if(inicioSusp.equals(inicioSuspTFPFUN) && fimSusp.equals(fimSuspTFPFUN)){
                    continue;
                }

                if(inicioSusp.before(inicio)){
                    inicioSusp = inicio;
                }

                if(fimSusp.after(dtFim)){
                    fimSusp = dtFim;
                }

                diasSusp += TimeUtils.getDifference(TimeUtils.dataAddDay(inicioSusp, -1), fimSusp);
            }

            // Overlapping periods can add up past the month, so the total is capped at diasMes.
            if(diasSusp > diasMes){
                diasSusp = diasMes;
            }

        }catch(Exception e){
            e.printStackTrace();
            throw e;
        }finally{
            if(rsFun != null){
                rsFun.close();
                rsFun = null;
            }

            if(sqlFun != null){
                NativeSql.releaseResources(sqlFun);
                sqlFun = null;
            }
        }      

        return diasSusp;
    }

    /**
     * Unlike the reduction query, this one filters on AJUDACOMP = 'S' instead of STATUS, and query
     * errors are only printed, so the rows read so far (possibly none) are returned.
     */
    private JsonArray getHistoricoSuspensoesByReferencia(BigDecimal codEmp, BigDecimal codFunc, Timestamp inicioReferencia, Timestamp fimReferencia) throws Exception{
        JsonArray historico = new JsonArray();
        NativeSql sql = null;
        ResultSet rs = null;
        
        try{
            sql = new NativeSql(this.jdbc);
            sql.appendSql("SELECT SALBASE, SALBASERED, DTINICIO, DTFIM FROM TFPFCPU");
            sql.appendSql(" WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC");
            sql.appendSql(" AND DTINICIO <= :FIMREFERENCIA");
            sql.appendSql(" AND DTFIM >= :INICIOREFERENCIA");
            sql.appendSql(" AND AJUDACOMP = 'S'");

            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("CODFUNC", codFunc);
            sql.setNamedParameter("INICIOREFERENCIA", inicioReferencia);
            sql.setNamedParameter("FIMREFERENCIA", fimReferencia);

            rs = sql.executeQuery();

            while(rs.next()){
                JsonObject reducao = JsonUtils.buildJsonObjectFromResultSet(rs);
                historico.add(reducao);
            }
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            if(sql != null){
                NativeSql.releaseResources(sql);
                sql = null;
            }

            if(rs != null){
                rs.close();
                rs = null;
            }
        }

        return historico;
    }

}

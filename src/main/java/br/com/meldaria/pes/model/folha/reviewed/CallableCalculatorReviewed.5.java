/*
 * Validation and variable-setup steps for a vacation payroll calculation. Most checks share one
 * pattern: on failure they append an error to erros, call computeTime with start_time and return
 * true, so the caller can stop; false means continue. The collective path throws
 * VarFeriasColetivasException instead of returning a flag. Methods share state through fields: the
 * two setup methods set iniFerias, diasFer and diasAbono, which later steps such as the
 * DTABOI/DTABOF, doubled-vacation and available-days checks read. Results flow into
 * formulaInterpreter variables, the Payroll record and the PayrollCalcParams copy that is later
 * serialized.
 */
package br.com.meldaria.pes.model.folha.reviewed;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.Payroll;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionData;
import br.com.meldaria.pes.model.folha.avisos.FolhaExceptionFactory;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.exceptions.VarFeriasColetivasException;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.PeriodoAquisitivoProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Timestamp;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Callable;

/*
 * Validation and variable-setup steps of the vacation (ferias) payroll
 * calculation: checks on vacation days, abono, collective vacations and
 * acquisition periods, plus helpers that fill formula variables.
 */
public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {
    /**
     * Start of the calculation, passed to computeTime on every failure path so elapsed time is
     * recorded even when validation stops early.
     */
    private long start_time;

    /**
     * Abono days; forced to zero in the collective path and otherwise taken from params or the
     * acquisition period.
     */
    private int diasAbono;
    /**
     * Vacation days used by the date arithmetic; in the collective path it is the entitled days
     * rounded HALF_UP and capped at the period length.
     */
    private int diasFer;

    /**
     * When true, the minimum-days, available-days and doubled-vacation checks are bypassed.
     */
    private boolean ehFeriasColetivas;

    /**
     * Recalculation flag; it relaxes several checks and changes where entitled days and the start
     * date come from.
     */
    private boolean ehRecalculo;

    private BigDecimal codEmp;
    private BigDecimal codFunc;

    private String abonoIni;
    private String ad13Ferias;
    private String indaut;

    private Timestamp dataPagamento;
    private Timestamp iniFerias;
    private Timestamp referencia;

    private RegraCalculoProvider regraCalculo;
    private PeriodoAquisitivoProvider periodoAquisitivo;
    private FuncionarioProvider funcionario;

    /**
     * Accumulates validation errors; every failing check adds exactly one entry before returning
     * true or throwing.
     */
    private ArrayList<FolhaExceptionData> erros;

    private JdbcWrapper jdbc = null;

    private FormulaInterpreterFolha formulaInterpreter;
    private FolhaExceptionFactory folExcepFac;

    private PayrollCalcParams params;

    /**
     * Parses the planned collective period strings (perPrevIni/perPrevFim), which must be in
     * dd/MM/yyyy form or parse throws ParseException.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Rejects a new calculation when the acquisition period already has an occurrence; a
     * recalculation is allowed through.
     */
    private boolean jaPossuiOcorrenciaFerias() throws Exception {
        if(periodoAquisitivo.temOcorrencia() && !params.isRecalc()) {
            erros.add(folExcepFac.genErroInd(38));
            computeTime(start_time);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Sets the abono window. With abono at the start it covers the diasAbono days just before
     * iniFerias (10 days gives iniFerias-10 to iniFerias-1); otherwise it starts right after the
     * vacation (diasFer 20, abono 10 gives iniFerias+20 to iniFerias+29). Above 10 abono days
     * neither variable is set.
     */
    private void preencheVariaveisDtaBoiBof() {
        if(diasAbono <= 10) {
            if(params.isAbonoIni()) {
                formulaInterpreter.setVariable("DTABOI", TimeUtils.dataAddDay(iniFerias, -diasAbono));
                formulaInterpreter.setVariable("DTABOF", TimeUtils.dataAddDay(iniFerias, -1));
            }else {
                formulaInterpreter.setVariable("DTABOI", TimeUtils.dataAddDay(iniFerias, diasFer));
                formulaInterpreter.setVariable("DTABOF", TimeUtils.dataAddDay(iniFerias, diasFer + diasAbono - 1));
            }
        }
    }

    /**
     * Fewer than 5 days is an error only for individual vacations; a collective vacation may be
     * shorter.
     */
    private boolean menosCincoDiasFerias(int diafer) throws ParseException {
        if(!ehFeriasColetivas && diafer < 5){
            erros.add(folExcepFac.genErroInd(41));
            computeTime(start_time);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Requested plus abono days must fit in the days available: 25 requested with 10 abono against
     * 30 available gives 35 > 30 and error 37 with all three numbers in the message.
     */
    private boolean naoTemDiasDisponiveisFerias(int diafer, int diaferBanco) throws ParseException {
        if(diaferBanco < diafer + diasAbono && !ehFeriasColetivas && !ehRecalculo) {
            erros.add(folExcepFac.genErroInd(37, " " + diafer + " dias informados. " + diasAbono + " dias abonados. " + diaferBanco + " dias disponíveis."));
            computeTime(start_time);
            return true;
        }else {
            return false;
        }
    }

    /**
     * Returns false on success; 30 days is the accepted maximum, and only then are DIAFER and the
     * Payroll days set.
     */
    private boolean preencheVariavelDiaFer(Payroll folha, int diafer) throws ParseException {
        if(diafer <= 30) {
            formulaInterpreter.setVariable("DIAFER", diafer);
            folha.setDiasFerias(diafer);
            return false;
        }else {
            erros.add(folExcepFac.genErroInd(36, " " + diafer + " dias informados."));
            computeTime(start_time);
            return true;
        }
    }

    /**
     * Abono is limited to 10 days; the value is written to ABONOP and the Payroll only when within
     * that limit.
     */
    private boolean preencheVariavelAbonoP(Payroll folha) throws ParseException {
        if(diasAbono <= 10) {
            formulaInterpreter.setVariable("ABONOP", diasAbono);
            folha.setDiasAbono(diasAbono);
            return false;
        }else {
            erros.add(folExcepFac.genErroInd(34, " Dias informados: " + diasAbono));
            computeTime(start_time);
            return true;
        }
    }

    /**
     * Only for collective vacations, compares the planned period length with the days of right and
     * sends the surplus to DIALICREM; DIAFERFRAC is set in every case.
     */
    private void preencheVariavelDiaFerFrac(float diasFerDir, int diafer) throws Exception {
        if(ehFeriasColetivas) {
            int qtdDiasFer = TimeUtils.getDifference(new Timestamp(sdf.parse(params.getPerPrevIni()).getTime()), new Timestamp(sdf.parse(params.getPerPrevFim()).getTime()));
            // Adds one so both ends of the planned period count: a difference of 19 becomes 20
            // days.
            qtdDiasFer ++;

            BigDecimal diasFerDireito = BigDecimal.ZERO;

            if(!ehRecalculo) {
                diasFerDireito = getDiasFerias(
                        jdbc,
                        codEmp,
                        codFunc,
                        regraCalculo.codRegCalc(),
                        referencia,
                        funcionario.dataAdmissao(),
                        params.getIniFerias(),
                        TimeUtils.dataAddDay(params.getIniFerias(), qtdDiasFer),
                        params.getDiasFerias(),
                        periodoAquisitivo.faltasPeriodo(),
                        ehFeriasColetivas,
                        regraCalculo.mantemPeriodoAquisitivo(),
                        funcionario.tempoParcial());
            } else {
                // On recalculation, entitled days are the months of right times 2.5, so 8 months
                // gives 20 days.
                diasFerDireito = BigDecimal.valueOf(
                        BibliotecaFolha.fMesDirFerias(
                                codEmp,
                                codFunc,
                                referencia,
                                periodoAquisitivo.dtIniAqui(),
                                params.getIniFerias(),
                                ehFeriasColetivas
                        ) * 2.5f
                );
            }

            // Surplus days become paid leave: 17.5 entitled rounds HALF_UP to 18, and a 20-day
            // period yields DIALICREM 2; when entitlement covers the period the variable is not
            // set.
            if(diasFerDireito.setScale(0, RoundingMode.HALF_UP).intValue() < qtdDiasFer) {
                int diasLicencaRemunerada = qtdDiasFer - diasFerDireito.setScale(0, RoundingMode.HALF_UP).intValue();
                formulaInterpreter.setVariable("DIALICREM", diasLicencaRemunerada);
            }
        }
        // Collective vacations use the fractional entitled days passed in, individual ones use the
        // requested days.
        formulaInterpreter.setVariable("DIAFERFRAC", ehFeriasColetivas ? diasFerDir: diafer);
    }

    private void preencheVariaveisFeriasDobradas(Timestamp fimaquis) throws Exception {
        // Set before the try block, so the flag stays "S" even if the day count below fails.
        formulaInterpreter.setVariable("FeriasDobradas", "S");
        try {
            Timestamp dataLimiteParaDobrada = periodoAquisitivo.dtLimGozFer();
            // Last vacation day, iniFerias plus diasFer minus one.
            Timestamp dataReferenciaCalculo = TimeUtils.dataAddDay(iniFerias, diasFer - 1);

            // Without a stored enjoyment limit date, one is derived from the acquisition start
            // shifted back by vacation plus abono days.
            if(dataLimiteParaDobrada == null) {
                dataLimiteParaDobrada = BibliotecaFolha.fFeriasDobradas(
                        TimeUtils.dataAddDay(
                                periodoAquisitivo.dtIniAqui(),
                                -(diasFer + diasAbono)
                        )
                );
            }

            int diasFerDobradas = TimeUtils.getDifference(dataReferenciaCalculo, dataLimiteParaDobrada, dataLimiteParaDobrada.before(dataReferenciaCalculo));

            // Clamps the count to the range 0..diasFer: 40 with a 30-day vacation becomes 30, a
            // negative result becomes 0.
            if(diasFerDobradas > 0) {
                if(diasFerDobradas > diasFer)
                    diasFerDobradas = diasFer;
            }else {
                diasFerDobradas = 0;
            }

            formulaInterpreter.setVariable("DIASFERDOBRADAS", diasFerDobradas);
        }catch(Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    /**
     * When params do not already mark abono-at-start or 13th-salary advance, the values come from
     * the acquisition period; a null there stops with error 47 or 48. Absences default to zero,
     * then the parameters are serialized into the Payroll.
     */
    private boolean inicializaVariaveisFeriasGeral(Payroll folha, PayrollCalcParams paramsAux) throws Exception {
        if(!params.isAbonoIni()) {
            if(periodoAquisitivo.abonoIni() == null) {
                erros.add(folExcepFac.genErroInd(47));
                computeTime(start_time);
                return true;
            }else{
                abonoIni = periodoAquisitivo.abonoIni();
                paramsAux.setAbonoIni("S".equals(abonoIni));
            }
        }
        if(!params.isAdianta13()) {
            if(periodoAquisitivo.adianta13Sal() == null) {
                erros.add(folExcepFac.genErroInd(48));
                computeTime(start_time);
                return true;
            }else{
                ad13Ferias = periodoAquisitivo.adianta13Sal();
                paramsAux.setAdianta13("S".equals(ad13Ferias));
            }
        }

        if(periodoAquisitivo.faltasPeriodo() != null) {
            paramsAux.setFaltas(periodoAquisitivo.faltasPeriodo());
        }else{
            paramsAux.setFaltas(BigDecimal.ZERO);
        }

        paramsAux.setCodEmp(folha.getCodEmp());
        paramsAux.setCodFunc(folha.getCodFunc());

        // Serialization happens after every paramsAux setter above; values set on paramsAux later
        // are not in this JSON.
        folha.setParams(paramsAux.toJson());

        folha.setDtSaidaFerias(iniFerias);
        folha.setSeqFer(periodoAquisitivo.sequencia());

        return false;
    }

    private boolean ehFeriasDobradas(Timestamp fimaquis) {
        // Doubled only when the last vacation day falls after one year past the end of
        // acquisition, and never for collective vacations; ending 10 days past that anniversary
        // returns true.
        return TimeUtils.dataAddYear(fimaquis, 1).compareTo(TimeUtils.dataAddDay(iniFerias, diasFer - 1)) < 0 && !ehFeriasColetivas;
    }

    /**
     * Collective path: both planned dates are required (errors 52/53 then an exception), entitled
     * days come from one of three sources, are capped at the period length and become diasFer, and
     * abono is forced to zero.
     */
    private float preencheVariaveisFeriasColetivas(Payroll folha, PayrollCalcParams paramsAux) throws Exception {
        Timestamp fimFeriasColetivas = null;
        float diasFerDir = 0;

        if(params.getPerPrevIni() != null) {
            iniFerias = new Timestamp(sdf.parse(params.getPerPrevIni()).getTime());
            paramsAux.setIniFerias(iniFerias);

            if(params.getPerPrevFim() != null) {
                fimFeriasColetivas = new Timestamp(sdf.parse(params.getPerPrevFim()).getTime());
            }else {
                erros.add(folExcepFac.genErroInd(53));
                computeTime(start_time);
                throw (VarFeriasColetivasException) SKError.registry(TSLevel.ERROR,"PES_E01437", new VarFeriasColetivasException());
            }
        }else {
            erros.add(folExcepFac.genErroInd(52));
            computeTime(start_time);
            throw (VarFeriasColetivasException) SKError.registry(TSLevel.ERROR,"PES_E01437", new VarFeriasColetivasException());
        }

        int diasFeriasColetivas = 0;
        // Inclusive length of the collective period, same plus-one rule as the DIALICREM
        // calculation.
        diasFeriasColetivas = TimeUtils.getDifference(iniFerias, fimFeriasColetivas) + 1;

        // Entitlement source: a fresh calculation queries getDiasFerias; otherwise a payment date
        // before the end of acquisition uses proportional months times 2.5; failing both, the
        // stored period days are used.
        if(!ehRecalculo && ehFeriasColetivas) {
            diasFerDir = getDiasFerias(
                    jdbc,
                    codEmp,
                    codFunc,
                    regraCalculo.codRegCalc(),
                    referencia,
                    funcionario.dataAdmissao(),
                    params.getIniFerias(),
                    TimeUtils.dataAddDay(
                            params.getIniFerias(),
                            TimeUtils.getDifference(new Timestamp(sdf.parse(params.getPerPrevIni()).getTime()), new Timestamp(sdf.parse(params.getPerPrevFim()).getTime()))
                    ),
                    params.getDiasFerias(),
                    periodoAquisitivo.faltasPeriodo(),
                    ehFeriasColetivas,
                    regraCalculo.mantemPeriodoAquisitivo(),
                    funcionario.tempoParcial()).floatValue();

        }else if(dataPagamento.before(periodoAquisitivo.dtFinAqui())) {
            diasFerDir = BibliotecaFolha.fMesDirFerias(codEmp, codFunc, referencia, periodoAquisitivo.dtIniAqui(), params.getIniFerias(), ehFeriasColetivas) * 2.5f;
        }else {
            if(periodoAquisitivo.diasFerias() == null) {
                erros.add(folExcepFac.genErroInd(45));
                computeTime(start_time);
                throw (VarFeriasColetivasException) SKError.registry(TSLevel.ERROR,"PES_E01437", new VarFeriasColetivasException());
            }else {
                diasFerDir = periodoAquisitivo.diasFerias().intValue();
            }
        }
        // Stores entitled days truncated and before capping, so 17.5 is recorded as 17.
        folha.setDiasFeriasDireito((int) diasFerDir);

        // Caps entitlement at the period length: 30 entitled in a 20-day period gives 20.
        if (diasFeriasColetivas <= diasFerDir) {
            diasFerDir = diasFeriasColetivas;
        }

        // Rounds HALF_UP for the integer day count, so 17.5 becomes 18.
        diasFer = BigDecimal.valueOf(diasFerDir).setScale(0, RoundingMode.HALF_UP).intValue();
        // Params keep the full period length, not the capped entitlement.
        paramsAux.setDiasFerias(BigDecimal.valueOf(diasFeriasColetivas));

        diasAbono = 0;
        paramsAux.setDiasAbono(BigDecimal.valueOf(diasAbono));
        return diasFerDir;
    }

    /**
     * Individual path: marks params with "ind", resolves the start date (planned date, then
     * departure date on recalculation, else error 44) and fills vacation and abono days from the
     * acquisition period.
     */
    private boolean preencheVariaveisColetivoFerias(PayrollCalcParams paramsAux) throws Exception {
        paramsAux.setIndaut("ind");

        if(iniFerias == null) {
            if(periodoAquisitivo.dtPrevista() != null) {
                iniFerias = periodoAquisitivo.dtPrevista();
                paramsAux.setIniFerias(iniFerias);
            }else {
                if(!ehRecalculo) {
                    erros.add(folExcepFac.genErroInd(44));
                    computeTime(start_time);
                    return true;
                }else {
                    iniFerias = periodoAquisitivo.dtSaida();
                    paramsAux.setIniFerias(iniFerias);
                }
            }
        }

        if(periodoAquisitivo.diasFerias() != null) {
            // Requesting more than the stored days is an error unless the calculation is
            // collective or a recalculation.
            if(diasFer > periodoAquisitivo.diasFerias().intValue() && !ehCalculoColetivo() && !ehRecalculo) {
                erros.add(folExcepFac.genErroInd(37));
                computeTime(start_time);
                return true;
            }

            // Zero requested days, or a collective calculation, falls back to the stored days of
            // the period.
            if(ehCalculoColetivo() || diasFer == 0)
                diasFer = periodoAquisitivo.diasFerias().intValue();

            paramsAux.setDiasFerias(BigDecimal.valueOf(diasFer));

            // A new calculation fails with error 57 when the employee already has vacation
            // overlapping these days.
            if (!ehRecalculo)
                if(funcionarioDeFerias(codEmp, codFunc, iniFerias, diasFer)){
                    erros.add(folExcepFac.genErroInd(57));
                    computeTime(start_time);
                    return true;
                }

            // Abono from params wins; only when it is absent is the period's value required, with
            // error 46 if that is null too.
            if(params.getDiasAbono() == null) {
                if(periodoAquisitivo.diasAbono() == null) {
                    erros.add(folExcepFac.genErroInd(46));
                    computeTime(start_time);
                    return true;
                }else {
                    diasAbono = periodoAquisitivo.diasAbono().intValue();
                    paramsAux.setDiasAbono(BigDecimal.valueOf(diasAbono));
                }
            }

        }else {
            erros.add(folExcepFac.genErroInd(45));
            computeTime(start_time);
            return true;
        }

        return false;
    }

    /**
     * True only when indaut holds exactly "aut"; null or any other value counts as individual.
     */
    private boolean ehCalculoColetivo() {
        return "aut".equals(indaut);
    }
}

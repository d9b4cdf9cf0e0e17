/*
 * Works out an employee's worked days for a payroll reference month and publishes them, with
 * related absence and divisor values, as variables in a formula interpreter.
 * calcularDiasTrabalhados is the entry point. It reads vacation, bonus, paid-leave and absence
 * data, then picks a day count from the payroll type and the pay frequency. It then subtracts
 * absence days and writes DIASTRA, DIADIVSALBASE, TOTAFA, DIASAFA and MOTIVOAFA. The instance
 * fields for employee, company, rules, params, context, JDBC and interpreter must be populated
 * before that call. The VarInt and VarString fields act as out-parameters that the library fills
 * and this code reads afterwards.
 */
package br.com.meldaria.pes.model.folha.reviewed;
import br.com.meldaria.jape.dao.EntityPrimaryKey;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.FormulaInterpreterFolha;
import br.com.meldaria.pes.model.folha.PayrollCalcParams;
import br.com.meldaria.pes.model.folha.PayrollResult;
import br.com.meldaria.pes.model.folha.VarInt;
import br.com.meldaria.pes.model.folha.VarString;
import br.com.meldaria.pes.model.folha.interfaces.StatusSubject;
import br.com.meldaria.pes.model.folha.reviewed.providers.FuncionarioProvider;
import br.com.meldaria.pes.model.folha.reviewed.providers.RegraCalculoProvider;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import com.meldaria.util.BigDecimalUtil;
import com.meldaria.util.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.concurrent.Callable;

/**
 * Each instance carries mutable per-employee state (flags, out-parameters, the date formatter), so
 * one object corresponds to one employee calculation.
 */
public class CallableCalculatorReviewed implements Callable<PayrollResult>, StatusSubject {

    private int diasFer;
    private boolean possuiLicencaRemuneradaNaReferencia;
    private boolean possuiFeriasNaReferencia;
    private boolean ehFeriasColetivas;
    private boolean ehRecalculo;
    private BigDecimal codEmp;
    private BigDecimal codFunc;
    /**
     * Starts at zero, and a zero value is what sends calcularDiasTrabalhados into deriving days
     * for types other than R and L. A nonzero preset is returned as is unless the payroll is N for
     * an intermittent worker.
     */
    private BigDecimal diasTrab = BigDecimal.ZERO;
    private String tipFol;
    private Timestamp dataPagamento;
    /**
     * Absence reason filled by verificaAfastamento. It is reset to a single space before each
     * check and published as MOTIVOAFA.
     */
    private VarString motivoAfa = new VarString(" ");
    private VarInt diaLicRemRef = new VarInt();
    /**
     * Total absence days, published as TOTAFA.
     */
    private VarInt diasAfastado = new VarInt();
    /**
     * Absence days inside the period, subtracted from worked days and published as DIASAFA.
     */
    private VarInt afastadoPeriodo = new VarInt();

    private ContextoFolha ctx;
    private RegraCalculoProvider regraCalculo;
    private FuncionarioProvider funcionario;
    private JdbcWrapper jdbc = null;
    private FormulaInterpreterFolha formulaInterpreter;
    private PayrollCalcParams params;
    /**
     * Parses the dd/MM/yyyy strings in params (collective vacation period, dismissal date).
     * SimpleDateFormat keeps mutable parse state, so this formatter belongs to this object.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Returns the worked days for datRef, never negative because of the clamp at the end. As side
     * effects it sets the vacation and paid-leave flags and the absence out-parameters, and
     * publishes several interpreter variables. par13s is only read on the thirteenth-salary path,
     * as a numeric digit.
     */
    private BigDecimal calcularDiasTrabalhados(Timestamp datRef, String tipFol, char par13s) throws Exception {
        Timestamp datAdm = funcionario.dataAdmissao();
        int diasFerias = BibliotecaFolha.verificaFerias(codEmp, codFunc, regraCalculo.codRegCalc(), datRef, params.isRecalc());
        int diasAbono = BibliotecaFolha.verificaAbono(codEmp, codFunc, 0, datRef, ehRecalculo);
        // Any vacation or bonus day marks the month as having vacation, which later enables the
        // deduction of residue days.
        this.possuiFeriasNaReferencia = diasFerias > 0 || diasAbono > 0;

        int diaLicRem = 0;
        // For a collective-vacation calculation, paid leave comes from comparing the collective
        // period with the employee's entitlement instead of from the regular leave lookup.
        if (this.ehCalculoFerias() && this.ehFeriasColetivas) {
            NativeSql sql = null;
            ResultSet rSet = null;

            try {
                sql = new NativeSql(jdbc);
                // A first calculation reads the open acquisition period that has not yet been
                // taken. A recalculation reads closed periods newest first, so the single
                // rSet.next() sees the most recent one.
                if (!this.ehRecalculo) {
                    sql.appendSql("SELECT NUMDIASFER AS DIASFERIAS, DTINIAQUI, DTFINAQUI FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND DTSAIDA IS NULL AND ATUALFERGOZ = 'N'");
                } else {
                    sql.appendSql("SELECT DTINIAQUI, DTFINAQUI, SEQUENCIA, NUMDIASFER AS DIASFERIAS FROM TFPFER WHERE CODEMP = :CODEMP AND CODFUNC = :CODFUNC AND ATUALFERGOZ = 'S' AND DTSAIDA IS NOT NULL ORDER BY DTINIAQUI DESC, SEQUENCIA DESC");
                }

                sql.setNamedParameter("CODEMP", codEmp);
                sql.setNamedParameter("CODFUNC", codFunc);

                rSet = sql.executeQuery();

                if (rSet.next()) {
                    BigDecimal diasFer = BigDecimal.ZERO;

                    // If payment falls after the acquisition period ends, the registered days are
                    // the entitlement. Otherwise the entitlement is 2.5 days per month as of the
                    // day before vacation starts. For example, 8 proportional months give 20 days,
                    // and any overdue period forces 12 months, giving 30 days.
                    if (dataPagamento.after(rSet.getTimestamp("DTFINAQUI"))) {
                        diasFer = rSet.getBigDecimal("DIASFERIAS");
                    } else {
                        int ferpro = BibliotecaFolha.fFerPro(codEmp, codFunc, datAdm, TimeUtils.dataAddDay(params.getIniFerias(), -1), 0, 0, "RP", false);
                        int ferven = BibliotecaFolha.fFerVen(codEmp, codFunc, TimeUtils.dataAddDay(params.getIniFerias(), -1), false).intValue();
                        int mesesDireito = (ferven >= 1) ? 12 : ferpro;
                        diasFer = BigDecimal.valueOf((double) (mesesDireito * 2.5));
                    }

                    if (diasFer == null) {
                        diasFer = BigDecimal.ZERO;
                    }

                    // Collective period length counting both ends, which is why one is added to
                    // the date difference.
                    BigDecimal diasFerCol = BigDecimal.valueOf((double) (TimeUtils.getDifference(new Timestamp(sdf.parse(params.getPerPrevIni()).getTime()), new Timestamp(sdf.parse(params.getPerPrevFim()).getTime())) + 1));
                    if (diasFerCol == null) {
                        diasFerCol = BigDecimal.ZERO;
                    }

                    // Days of collective vacation beyond the entitlement become paid leave. For
                    // example, a 20-day collective period against 15 entitled days gives 5. A
                    // period within the entitlement falls back to the regular leave lookup.
                    if (diasFerCol.compareTo(diasFer) <= 0) {
                        diaLicRem = BibliotecaFolha.verificaLicRem(codEmp, codFunc, regraCalculo.codRegCalc(), datRef, params.isRecalc());
                    } else {
                        diaLicRem = diasFerCol.subtract(diasFer).intValue();
                    }
                }
            } catch (Exception e) {
                // The exception is printed and rethrown so the caller still sees the failure. The
                // finally block releases the statement and closes the result set either way.
                e.printStackTrace();
                throw e;
            } finally {
                if (sql != null) {
                    NativeSql.releaseResources(sql);
                    sql = null;
                }

                if (rSet != null) {
                    rSet.close();
                    rSet = null;
                }

            }
        } else {
            diaLicRem = BibliotecaFolha.verificaLicRem(codEmp, codFunc, regraCalculo.codRegCalc(), datRef, params.isRecalc());
        }

        // Read later to decide whether residue deductions apply.
        this.possuiLicencaRemuneradaNaReferencia = diaLicRem > 0;
        this.diaLicRemRef.setValue(diaLicRem);
        BigDecimal diaTrab = this.diasTrab;
        boolean calcResiduoAdm = regraCalculo.calculaResiduoAdmissao();
        boolean calcResiduo = regraCalculo.calculaResiduoAfastamento();
        boolean calcResiduoResc = regraCalculo.calculaResiduoRescisao();
        boolean booAfastaOk = false;
        // The absence check is skipped for type X, and for a complementary calculation when the
        // employee has a suspension or reduction. booAfastaOk then stays false and the
        // out-parameters keep their previous values.
        if (!"X".equals(tipFol) && (!params.isCalculoComplementar() || !params.isFuncTemSuspOuReducao())) {
            this.motivoAfa.setValue(" ");
            booAfastaOk = BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datRef, this.diasAfastado, this.afastadoPeriodo, this.motivoAfa, true);
        }

        // Base-salary divisor for the month. The branches below may overwrite DIADIVSALBASE.
        int ultimoDia = this.calculaUltimoDia(datRef, tipFol, datAdm, calcResiduoAdm, calcResiduo, calcResiduoResc, booAfastaOk);
        this.formulaInterpreter.setVariable("DIADIVSALBASE", ultimoDia);
        // Since && binds tighter than ||, this reads as (diasTrab is zero and the type is not R or
        // L) or (type N and an intermittent worker).
        if (this.diasTrab.compareTo(BigDecimal.ZERO) == 0 && !tipFol.equals("R") && !tipFol.equals("L") || tipFol.equals("N") && this.funcionario.ehIntermitente()) {
            // Type S uses a fixed 5. Types D and U go to the thirteenth-salary branch, and every
            // other type derives days from admission or pay frequency.
            if (tipFol.equals("S")) {
                diaTrab = BigDecimal.valueOf(5L);
            } else if (!tipFol.equals("D") && !tipFol.equals("U")) {
                boolean booMesComercial = regraCalculo.ehMesComercial();
                boolean booAdmissaoNoMes = TimeUtils.getMonthStart(datAdm).compareTo(datRef) == 0;
                if (this.funcionario.ehIntermitente()) {
                    diaTrab = this.diasTrab;
                } else {
                    diaTrab = BigDecimal.ZERO;
                    if (booAdmissaoNoMes) {
                        int diaAdm = TimeUtils.getDay(datAdm);
                        // Admission on day 1 in a commercial month counts a full 30 days.
                        // Otherwise days run from admission to the last day inclusive: admitted on
                        // the 10th with ultimoDia 30 gives 30 + 1 - 10 = 21.
                        if (diaAdm == 1 && booMesComercial) {
                            diaTrab = BigDecimal.valueOf(30.0D);
                            this.formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
                        } else {
                            diaTrab = new BigDecimal(ultimoDia + 1 - diaAdm);
                            this.formulaInterpreter.setVariable("DIADIVSALBASE", ultimoDia);
                        }
                    } else {
                        // If no frequency matches, diaTrab stays zero.
                        if (this.funcionario.ehMensalista()) {
                            diaTrab = BigDecimal.valueOf((long) ultimoDia);
                        } else if (this.funcionario.ehQuinzenal()) {
                            diaTrab = new BigDecimal(15);
                        } else if (this.funcionario.ehSemanal()) {
                            diaTrab = new BigDecimal(7);
                        } else if (this.funcionario.ehDiarista()) {
                            diaTrab = new BigDecimal(1);
                        } else if (this.funcionario.ehHorista()) {
                            diaTrab = BigDecimal.valueOf((long) ultimoDia);
                        }

                        this.formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
                    }
                }

                // Vacation, absence and leave days are deducted unless this is an incorporation
                // calculation.
                if (!this.ehCalculoIncorporacao() && (this.possuiFeriasNaReferencia || booAfastaOk || this.possuiLicencaRemuneradaNaReferencia)) {
                    boolean booTemResiduoAfastamento = booAfastaOk && BibliotecaFolha.temAfastamentoNaLista(this.motivoAfa.getValue()) && regraCalculo.calculaResiduoAfastamento();
                    // When vacation or leave days exist, the rule's vacation-residue setting
                    // decides. Otherwise residue applies only for a listed absence reason with
                    // absence residue enabled.
                    boolean booResiduo = (this.possuiFeriasNaReferencia || this.possuiLicencaRemuneradaNaReferencia) && diasFerias + diaLicRem > 0 ? regraCalculo.calculaResiduoFerias() : booTemResiduoAfastamento;
                    boolean booMesComRes = booMesComercial && booResiduo && (this.funcionario.ehMensalista() || this.funcionario.ehHorista());
                    int diasAfastamento = this.afastadoPeriodo.getValue();
                    int diasParteEmpresa = 0;
                    // DIASAFAEMPRESA may be held as BigDecimal or Integer. A null value would fail
                    // on unboxing into int.
                    if (this.formulaInterpreter.getVariable("DIASAFAEMPRESA")  instanceof BigDecimal) {
                        diasParteEmpresa = ((BigDecimal)this.formulaInterpreter.getVariable("DIASAFAEMPRESA")).intValue();
                    } else {
                        diasParteEmpresa = (Integer)this.formulaInterpreter.getVariable("DIASAFAEMPRESA");
                    }

                    // Example: 10 vacation + 3 absence + 0 leave + 2 company days gives 15 days to
                    // deduct.
                    int dias = diasFerias + diasAfastamento + diaLicRem + diasParteEmpresa;
                    // With commercial-month residue, and no admission this month, the last day is
                    // recomputed and becomes both the worked-days base and the divisor.
                    if (!booAdmissaoNoMes && booMesComRes && dias > 0) {
                        ultimoDia = this.buscaUltimoDia(booResiduo, TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));
                        diaTrab = BigDecimal.valueOf(ultimoDia);
                        this.formulaInterpreter.setVariable("DIADIVSALBASE", BigDecimal.valueOf(ultimoDia));
                    }

                    // Deduction floors at zero: a base of 30 minus 15 gives 15, while 35 deducted
                    // days give 0.
                    if (dias > diaTrab.intValue()) {
                        diaTrab = BigDecimal.ZERO;
                    } else {
                        diaTrab = diaTrab.subtract(new BigDecimal(dias));
                    }
                }

                // The context keeps the day count before any conversion to hours.
                this.ctx.setDiasTrabRef(diaTrab);
                // Hourly workers with weekly hours get days converted to hours. Intermittent
                // workers who use daily workload take hours straight from the context.
                if (this.funcionario.ehHorista() && this.funcionario.horasSemanais() != null) {
                    diaTrab = this.getDiasTrabEmHoras(diaTrab, this.funcionario.horasSemanais());
                } else if (this.funcionario.ehIntermitente() && this.ctx.isUsaDiaCargaHr()) {
                    diaTrab = this.ctx.getHorasTrabRef();
                }

                // Normal hours are computed over the whole reference month, from datRef to its
                // month end.
                this.formulaInterpreter.setVariable("HRSNORMAIS", this.calculaHrsNormais(this.codEmp, this.codFunc, datRef, TimeUtils.getMonthEnd(datRef)));
            } else {
                // Thirteenth-salary path: the result is months of entitlement. Lost months come
                // back through the VarInt and are published as DIASAFA and MESPERDECTER.
                VarInt mesesPerdidos = new VarInt();
                diaTrab = this.mesesDeDireitoDecimoTerceiro(Character.getNumericValue(par13s), datRef, datAdm, regraCalculo.tipMes(), regraCalculo.residuoAdmissao(), regraCalculo.fevereiro30(), regraCalculo.decimoTerceiroProjetaDezembro(), mesesPerdidos);
                this.formulaInterpreter.setVariable("DIASAFA", mesesPerdidos.getValue());
                this.formulaInterpreter.setVariable("MESPERDECTER", mesesPerdidos.getValue());
                this.formulaInterpreter.setVariable("DIADIVSALBASE", diaTrab);
            }
        } else if (tipFol.equals("R")) {

            // Dismissal path: counts days without vacation from the start of the dismissal month,
            // or from admission if that is later, up to the dismissal date.
            Timestamp dtdem = null;
            dtdem = new Timestamp(sdf.parse(params.getDataDemis()).getTime());

            Timestamp dtInicio = TimeUtils.getMonthStart(dtdem);
            if (dtInicio.before(datAdm)) {
                dtInicio = datAdm;
            }

            diaTrab = BigDecimal.valueOf((long) BibliotecaFolha.fDiasTrabSemFerias(codEmp, codFunc, dtInicio, dtdem));

            // An intermittent worker whose convocations are already calculated gets no extra
            // worked days here.
            if (this.funcionario.ehIntermitente() && this.hasConvocacoesCalculadas(codEmp, codFunc, datRef, BigDecimal.ZERO)) {
                diaTrab = BigDecimal.ZERO;
            }

            boolean temAfastamento = BibliotecaFolha.verificaAfastamento(codEmp, codFunc, datRef, this.diasAfastado, this.afastadoPeriodo, this.motivoAfa, true);
            int diasParteEmpresa = 0;

            // Here the Integer cast is tried first, and a failed cast falls back to BigDecimal.
            try {
                diasParteEmpresa = (Integer)this.formulaInterpreter.getVariable("DIASAFAEMPRESA");
            } catch (Exception e) {
                diasParteEmpresa = ((BigDecimal)this.formulaInterpreter.getVariable("DIASAFAEMPRESA")).intValue();
            }

            // Only when an absence is found are the period days plus company days subtracted. This
            // can go negative and is clamped below.
            if (temAfastamento) {
                diaTrab = diaTrab.subtract(new BigDecimal(this.afastadoPeriodo.getValue() + diasParteEmpresa));
            }

            if (this.funcionario.ehHorista() && this.funcionario.horasSemanais() != null) {
                diaTrab = this.getDiasTrabEmHoras(diaTrab, this.funcionario.horasSemanais());
            }
        }

        this.formulaInterpreter.setVariable("TOTAFA", this.diasAfastado.getValue());
        // For D, DIASAFA already holds the lost thirteenth-salary months and must not be
        // overwritten.
        if (!"D".equals(tipFol)) {
            this.formulaInterpreter.setVariable("DIASAFA", this.afastadoPeriodo.getValue());
        }

        // An empty reason is published as a single space, matching the reset value.
        this.formulaInterpreter.setVariable("MOTIVOAFA", this.motivoAfa.getValue().isEmpty() ? " " : this.motivoAfa.getValue());
        this.formulaInterpreter.setVariable("DIASTRA", diaTrab);
        EntityPrimaryKey key;
        // Outside incorporation, the FGTS, RAIS and CAGED absence-code tables are positioned on
        // the codes configured in params, when present.
        if (!TipoFolha.ehIncorporacao(this.tipFol)) {
            if (this.params.getCodAfastFGTS() != null) {
                key = new EntityPrimaryKey(new Object[]{this.params.getCodAfastFGTS()});
                this.ctx.getQuelTFPAfaF().seek(key);
            }

            if (this.params.getCodAfastRAIS() != null) {
                key = new EntityPrimaryKey(new Object[]{this.params.getCodAfastRAIS()});
                this.ctx.getQuelTFPAfaR().seek(key);
            }

            if (this.params.getCodAfastCAGED() != null) {
                key = new EntityPrimaryKey(new Object[]{this.params.getCodAfastCAGED()});
                this.ctx.getQuelTFPAfaC().seek(key);
            }
        }

        // Final clamp, covering the dismissal path where subtraction can exceed the day count.
        if (diaTrab.compareTo(BigDecimal.ZERO) < 0) {
            diaTrab = BigDecimal.ZERO;
        }

        return diaTrab;
    }

    /**
     * Chooses the month's last day used as the salary divisor. Admission and dismissal residue
     * apply only when that date falls in the reference month and year.
     */
    private int calculaUltimoDia(Timestamp datRef, String tipFol, Timestamp datAdm, boolean calcResiduoAdm, boolean calcResiduo, boolean calcResiduoResc, boolean booAfastaOk) throws Exception {
        if (calcResiduoAdm && (TimeUtils.getMonth(datAdm) != TimeUtils.getMonth(datRef) || TimeUtils.getYear(datAdm) != TimeUtils.getYear(datRef))) {
            calcResiduoAdm = false;
        }

        Timestamp dtDem = ContextoFolha.get().getDtDem();
        // Dismissal residue also needs a dismissal date in the context. A null date disables it.
        if (calcResiduoResc && (dtDem == null || TimeUtils.getMonth(dtDem) != TimeUtils.getMonth(datRef) || TimeUtils.getYear(dtDem) != TimeUtils.getYear(datRef))) {
            calcResiduoResc = false;
        }

        // Minor apprentices paid hourly use the calendar last day. Otherwise buscaUltimoDia gets a
        // residue flag that is set by admission residue, dismissal residue, or absence residue
        // with an absence found.
        int ultimoDia = this.funcionario.ehMenorAprendiz() && this.funcionario.ehHorista() ? TimeUtils.getLastDayOfMonth(datRef) : this.buscaUltimoDia(calcResiduoAdm || calcResiduoResc || calcResiduo && booAfastaOk, TimeUtils.getMonth(datRef), TimeUtils.getYear(datRef));
        // A dismissal dated the 31st forces 31, for example 31/03.
        if ("R".equals(tipFol) && TimeUtils.getDay(TimeUtils.toTimestamp(this.params.getDataDemis())) == 31) {
            ultimoDia = 31;
        }

        return ultimoDia;
    }

    /**
     * Metodo para calcular as variaveis de medias dos colaboradores Intermitentes
     */
    private void calcularVariaveisIntermitenteRescisao(BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia, FormulaInterpreterFolha formulaInterpreter) throws Exception {
        NativeSql sqlFOL = null;
        NativeSql sqlFSU = null;

        ResultSet resFOL = null;
        ResultSet resFSU = null;

        BigDecimal mesesInterm = BigDecimal.ZERO;
        BigDecimal baseInterm = BigDecimal.ZERO;
        BigDecimal mesesIntermResc = BigDecimal.ZERO;
        BigDecimal baseIntermResc = BigDecimal.ZERO;

        // The reference month's own net-base earnings come from TFPFSU. A positive total counts as
        // one month and starts the history window eleven steps back instead of twelve, so twelve
        // months stay covered.
        try {
            sqlFSU = new NativeSql(jdbc);
            sqlFSU.appendSql("SELECT SUM(FSU.VLREVENTO) AS VLRTOTAL ");
            sqlFSU.appendSql("FROM TFPFSU FSU, TFPEVE EVE ");
            sqlFSU.appendSql("WHERE FSU.CODEMP = :CODEMP ");
            sqlFSU.appendSql("AND FSU.CODFUNC = :CODFUNC ");
            sqlFSU.appendSql("AND FSU.TIPEVENTO = 1 ");
            sqlFSU.appendSql("AND FSU.TIPFOLHA IN ('N', 'R') ");
            sqlFSU.appendSql("AND FSU.REFERENCIA = :REFERENCIA ");
            sqlFSU.appendSql("AND EVE.CODEVENTO = FSU.CODEVENTO ");
            sqlFSU.appendSql("AND EVE.BASELIQUIDO = 'S' ");
            sqlFSU.setNamedParameter("CODEMP", codEmp);
            sqlFSU.setNamedParameter("CODFUNC", codFunc);
            sqlFSU.setNamedParameter("REFERENCIA", referencia);
            resFSU = sqlFSU.executeQuery();
            if (resFSU.next()) {
                baseIntermResc = BigDecimalUtil.getValueOrZero(resFSU.getBigDecimal("VLRTOTAL"));
            }

            Timestamp dataAux;
            if (baseIntermResc.compareTo(BigDecimal.ZERO) > 0) {
                mesesIntermResc = BigDecimal.ONE;
                dataAux = TimeUtils.dataAdd(referencia, -11, 2);
            } else {
                dataAux = TimeUtils.dataAdd(referencia, -12, 2);
            }

            // Prior net-base earnings come from TFPFOL in the window from dataAux up to but
            // excluding the reference, with distinct references counted as months.
            sqlFOL = new NativeSql(jdbc);
            sqlFOL.appendSql("SELECT SUM(FOL.VLREVENTO) AS VLRTOTAL, COUNT(DISTINCT FOL.REFERENCIA) AS QTDMESES ");
            sqlFOL.appendSql("FROM TFPFOL FOL, TFPEVE EVE ");
            sqlFOL.appendSql("WHERE FOL.CODEMP = :CODEMP ");
            sqlFOL.appendSql("AND FOL.CODFUNC = :CODFUNC ");
            sqlFOL.appendSql("AND FOL.TIPEVENTO = 1 ");
            sqlFOL.appendSql("AND FOL.TIPFOLHA IN ('N', 'R') ");
            sqlFOL.appendSql("AND FOL.REFERENCIA >= :DATAAUX ");
            sqlFOL.appendSql("AND FOL.REFERENCIA < :REFERENCIA ");
            sqlFOL.appendSql("AND EVE.CODEVENTO = FOL.CODEVENTO ");
            sqlFOL.appendSql("AND EVE.BASELIQUIDO = 'S' ");
            sqlFOL.setNamedParameter("CODEMP", codEmp);
            sqlFOL.setNamedParameter("CODFUNC", codFunc);
            sqlFOL.setNamedParameter("DATAAUX", dataAux);
            sqlFOL.setNamedParameter("REFERENCIA", referencia);
            resFOL = sqlFOL.executeQuery();
            if (resFOL.next()) {
                mesesInterm = BigDecimalUtil.getValueOrZero(resFOL.getBigDecimal("QTDMESES"));
                baseInterm = BigDecimalUtil.getValueOrZero(resFOL.getBigDecimal("VLRTOTAL"));
            }

            // Example: 9 prior months totalling 9000 plus a reference month of 1200 give
            // MESESMEDIAINTERM 10 and BASEMEDIAINTERM 10200.
            mesesInterm = mesesInterm.add(mesesIntermResc);
            baseInterm = baseInterm.add(baseIntermResc);
            formulaInterpreter.setVariable("MESESMEDIAINTERM", mesesInterm);
            formulaInterpreter.setVariable("BASEMEDIAINTERM", baseInterm);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        } finally {
            // Both query pairs are closed whether or not a query failed.
            DBUtils.closeConnections(resFOL, sqlFOL);
            DBUtils.closeConnections(resFSU, sqlFSU);
        }

    }

    /**
     * Convenience overload that passes "T" as the type argument to the fuller version.
     */
    private BigDecimal calcularDiasTrabalhadosIntermitente(BigDecimal codEmp, BigDecimal codFunc, Timestamp datRef, BigDecimal codConvocacao, Timestamp dtAdm, int tipSal, BigDecimal horasSemana) throws Exception {
        return this.calcularDiasTrabalhadosIntermitente(codEmp, codFunc, datRef, codConvocacao, "T", dtAdm, tipSal, horasSemana);
    }

}

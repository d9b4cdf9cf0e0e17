/*
 * Builds a fixed-width text file for dismissed employees, generates payslip PDFs packed into a
 * Base64 ZIP, resets provision status rows and lists the payroll types the current user may
 * calculate. The text file is assembled in one StringBuilder in a set order: a header line, one
 * line per employee with the last three monthly salaries, then a trailer holding the count of
 * employee lines. While employee lines are built, a ContextoFolha is made current, so the fBE
 * calls made from base1901CPU run inside it; it is destroyed when the loop ends. The payslip flow
 * writes one PDF per employee into a working folder, adds each to a ZIP and, when there are two or
 * more, adds a merged PDF too.
 */
package br.com.meldaria.pes.model.helpers;

import br.com.meldaria.jape.EntityFacade;
import br.com.meldaria.jape.core.JapeSession;
import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.modelcore.auth.AuthenticationInfo;
import br.com.meldaria.modelcore.util.EntityFacadeFactory;
import br.com.meldaria.pes.model.folha.BibliotecaFolha;
import br.com.meldaria.pes.model.folha.ContextoFolha;
import br.com.meldaria.pes.model.folha.exceptions.FolhaReturnObject;
import br.com.meldaria.pes.model.folha.reviewed.TipoFolha;
import br.com.meldaria.pes.model.folha.utils.DBUtils;
import br.com.meldaria.pes.model.folha.utils.FolhaUtils;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.meldaria.util.Base64Impl;
import com.meldaria.util.JsonUtils;
import com.meldaria.util.SQLUtils;
import com.meldaria.util.StringUtils;
import com.meldaria.util.TimeUtils;
import com.meldaria.util.ZipUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.List;
import java.util.StringTokenizer;
import java.util.UUID;
import java.util.zip.ZipOutputStream;

import javax.ejb.ObjectNotFoundException;

import net.sf.jasperreports.engine.fill.JRExpressionEvalException;

import org.apache.pdfbox.util.PDFMergerUtility;

public class GerenciadorFolhaHelper {
	
	
    /**
     * Reads CODEMP, the FUNCIONARIO array and DATAREF from the request, then fills one buffer with
     * the header, the employee records and the trailer, in that order. Lines are separated by
     * System.lineSeparator() and the trailer has none after it. Any failure propagates, but the
     * finally block always closes the connection and session.
     */
    public static String arquivoSeguroDesemprego(JsonObject requestBody) throws Exception {
        StringBuilder result = new StringBuilder();
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        try {
            BigDecimal codEmp = (BigDecimal) JsonUtils.getBigDecimal(requestBody, "CODEMP");
            JsonArray funcionarios = (JsonArray) JsonUtils.getJsonArray(requestBody, "FUNCIONARIO");
            Timestamp referencia = JsonUtils.getTimestamp(requestBody, "DATAREF");
            // The session is opened before the connection and both are closed together in the
            // finally, including when the body throws.
            hnd = JapeSession.open();
            jdbc = DBUtils.openConnection();
            //Header
            montaHeader(jdbc, result, codEmp);
            //Body. Monta os funcionarios e os 3 ultimos salarios.
            int count = montaFuncionarios(jdbc, result, codEmp, funcionarios, referencia);
            //Trailer
            montaTrailer(result, count);

        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(jdbc, hnd);
       }
        return result.toString();
    }

    /**
     * Fase 0
     * 
     * @param jdbc
     * @param arquivo
     * @param codEmp
     * @throws Exception
     */
    private static void montaHeader(JdbcWrapper jdbc, StringBuilder arquivo, BigDecimal codEmp)
            throws Exception {
        // Holds the company registration number read from the fiscal register of the company's
        // CODREGFIS.
        String inscricao;
        NativeSql sql = null;
        ResultSet rs = null;
        try {
            sql = new NativeSql(jdbc);
            sql.appendSql("SELECT  ");
            // The AD_CEI branch is added only when TFPFIS has that column, so the query also runs
            // on databases without it. When it exists, rows with CGCOUCEI = 'A' take AD_CEI and
            // all others take CGC_CEI.
            if(FolhaUtils.temColuna("TFPFIS", "AD_CEI")) {
            	sql.appendSql("CASE WHEN FIS.CGCOUCEI = 'A' THEN FIS.AD_CEI ELSE FIS.CGC_CEI END AS INSCRICAO ");
            }else{
            	sql.appendSql("FIS.CGC_CEI AS INSCRICAO ");
            }
            sql.appendSql("FROM TFPEMP EMP ");
            sql.appendSql("INNER JOIN TFPFIS FIS ON FIS.CODREGFIS = EMP.CODREGFIS ");
            sql.appendSql("WHERE CODEMP = :CODEMP ");                
            
            sql.setNamedParameter("CODEMP", codEmp);
            
            // Only the first row is used because of the break below. With no row, no header is
            // written and the file starts directly with the employee records.
            rs = sql.executeQuery();
            while (rs.next()) {
                arquivo.append(formatNotNull("%02d", 0)); // 1. CODIGO DO TIPO DE INSCRICAO BRASIL
                inscricao = FolhaUtils.getStringOrEmpty(rs.getString("INSCRICAO")).trim();
                // A 12-character number gives type 2. Any other length, for example 14, gives type
                // 1.
                arquivo.append(formatNotNull("%01d", inscricao.length() == 12 ? 2 : 1)); // 2. CODIGO DO TIPO DE
                                                                                        // INSCRICAO; 1 CNPJ 2 CEI
                arquivo.append(formatNotNull("%1$14s", inscricao).replace(" ", "0")); // 3. NUMERO DE INSCRICAO DA
                                                                                   // EMPRESA
                arquivo.append(formatNotNull("%03d", 1)); // 4. TIPO IDENTIFICADOR DE ARQUIVO; IDENTIFICADOR DE
                                                          // REMESSA DE ARQUIVO: 1
                // 5. ESPACOS EM BRANCO ; BRANCO (280)
                arquivo.append(formatNotNull("%1$280s", BibliotecaFolha.padr("", 280)));
                // Header width is 2 + 1 + 14 + 3 + 280 = 300 characters when the number fits in
                // 14. The zero-padding replace turns every space into 0, including any inside the
                // value, and a longer number is not truncated.
                arquivo.append(System.lineSeparator());
                break;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            DBUtils.closeConnections(rs, sql);
        }
    }

    /**
     * Fase 1 Fase 2
     * 
     * @param jdbc
     * @param arquivo
     * @param codEmp
     * @return
     * @throws Exception
     */
    private static int montaFuncionarios(JdbcWrapper jdbc, StringBuilder arquivo, BigDecimal codEmp,
            JsonArray funcionarios, Timestamp referencia) throws Exception {
        // Reused for each employee. It holds the phone, or the mobile when the phone is NULL,
        // reduced to digits.
        String telefone;
        int count = 0;
        NativeSql sql = null;
        ResultSet rs = null;
        ContextoFolha contexto = null;
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("ddMMyyyy");
            // Builds the condition on t.CODFUNC from the CODFUNC values of the request array. It
            // is appended after the final AND of the WHERE, so it must be a complete boolean
            // expression.
            String funcs = FolhaUtils.getKeyMaisDe1000(funcionarios,"t.CODFUNC", "CODFUNC");
            
            // Parameter FPUTILIZACBO equal to 1 takes the occupation code from TFPFCO through the
            // employee's function, and any other value takes it from TFPCAR through the employee's
            // cargo. The same flag drives both the selected column and the join, because the FCO
            // or cargo alias exists only when its join was added.
            boolean funcaoCBO = (Integer) FolhaUtils.getParameterByKey("FPUTILIZACBO") == 1;
            
            sql = new NativeSql(jdbc);
            sql.setReuseStatements(true);
            sql.appendSql("SELECT ");
            // SEXO becomes 1 for 'M' and 2 for anything else, including NULL. TELEFONE falls back
            // to CELULAR when it is NULL.
            sql.appendSql("t.CODFUNC,t.CPF,t.NOMEFUNC,ender.TIPO,ender.NOMEEND,t.NUMEND,t.UFCPS,t.COMPLEMENTO,t.CEP,"
                    + "CASE WHEN t.TELEFONE IS NOT NULL THEN t.TELEFONE ELSE t.CELULAR END AS TELEFONE,t.NOMEMAE,t.PIS,t.NUMCPS,"
                    + "t.SERIECPS,(SELECT UFS.UF FROM TSICID CID, TSIUFS UFS WHERE CID.CODCID = t.CODCID AND UFS.CODUF = CID.UF) "
                    + "AS UF_FUNCIONARIO,t.DTADM,t.DTDEM,CASE t.SEXO WHEN 'M' THEN 1 ELSE 2 END * 1.0 AS SEXO,t.NIVESC,t.DTNASC," 
                    + "t.HORASSEM,tpAviso.TIPAVISO,tpSalario.REFERENCIA,uf.UF AS UF_CTPS, ");
            if (funcaoCBO) {
                sql.appendSql("FCO.CODCBO ");
            } else {
                sql.appendSql("cargo.CODCBO ");
            }
            sql.appendSql("FROM TFPFUN  t ");
            sql.appendSql("INNER JOIN TSIEND  ender ON ender.CODEND = t.CODEND ");           
            // Only notices with no cancel date and no cancel reason are joined. An employee with
            // several such notices produces one result row, and so one record, per notice.
            sql.appendSql("LEFT JOIN TFPAVI tpAviso ON tpAviso.CODEMP = t.CODEMP AND tpAviso.CODFUNC = t.CODFUNC "
                    + "AND tpAviso.DTCANCEL IS NULL AND tpAviso.MOTIVOCANCEL IS NULL ");
            
            sql.appendSql("LEFT JOIN TSIUFS uf ON uf.CODUF = t.UFCPS ");
            // The salary history is left-joined and then narrowed by the WHERE to the latest
            // REFERENCIA at or before DATAREF. An employee with no history keeps one row with NULL
            // REFERENCIA. An employee whose history starts only after DATAREF matches neither
            // branch and is left out.
            sql.appendSql("LEFT JOIN TFPHFU tpSalario ON tpSalario .CODEMP = t.CODEMP AND tpSalario .CODFUNC = t.CODFUNC ");
                        
            if (funcaoCBO) {
                sql.appendSql("LEFT JOIN TFPFCO FCO ON FCO.CODFUNCAO = t.CODFUNCAO ");
            } else {
                sql.appendSql("LEFT JOIN TFPCAR  cargo ON (cargo.CODCARGO = t.CODCARGO) ");
            }
                        
            sql.appendSql("WHERE t.CODEMP = :CODEMP ");
            sql.appendSql("AND (tpSalario.REFERENCIA="
            				+ "(SELECT MAX(REFERENCIA) FROM TFPHFU WHERE CODEMP=t.CODEMP AND CODFUNC=t.CODFUNC AND REFERENCIA <= :REFERENCIA) "
            			+ "OR (tpSalario.REFERENCIA IS NULL)) AND ");
            sql.appendSql(funcs);            
            // Records come out ordered by employee name, which sets the line order in the file.
            sql.appendSql(" ORDER BY t.NOMEFUNC,tpSalario.REFERENCIA");
            
            sql.setNamedParameter("CODEMP", codEmp);
            sql.setNamedParameter("REFERENCIA",referencia);
            
            rs = sql.executeQuery();
            //Faz com que a base 1901 seja calculada usando o contexto de variaveis.
            contexto = new ContextoFolha();
            // The context must be current before the loop, because base1901CPU calls fBE for each
            // employee and month. Type "N" and the company are set once, and CODFUNC is set per
            // row.
            contexto.makeCurrent();
            contexto.iniLisFB();
            contexto.setTipFol("N");
            contexto.setCodEmpFolha(codEmp.intValue());
            // Pattern "#" prints the already integral salaries with no grouping or decimal
            // separator.
            DecimalFormat df = new DecimalFormat("#");
            while (rs.next()) {
            	// Buffer length before this record, so a skipped record can be cut back to exactly
            	// this point.
            	int inicioRegistro = arquivo.length();
            	// Inicio das variaveis globais
            	contexto.setCodFunc(rs.getBigDecimal("CODFUNC"));
                // Fase 1 do requisito
                // 1. TIPO DE CADASTRO DO FUNCIONARIO 01 Funcionario
                arquivo.append(formatNotNull("%02d", 1));
                // 6. NUMERO DE INSCRICAO DO FUNCIONARIO (CPF)
                String cpf = FolhaUtils.getStringOrEmpty(rs.getString("CPF")).trim();
                // The CPF is left-padded with zeros to 11 characters. A longer value is written in
                // full.
                arquivo.append(formatNotNull("%11s", cpf).replace(" ", "0"));
                // 7. NOME DO FUNCIONARIO
                String nomeFunc = FolhaUtils.getStringOrEmpty(rs.getString("NOMEFUNC")).trim();
                // "%-40.40s" pads on the right with spaces and cuts the value at 40 characters.
                arquivo.append(formatNotNull("%-40.40s", nomeFunc));
                // 8. ENDERECO DO FUNCIONARIO
                arquivo.append(formatNotNull("%-40.40s", FolhaUtils.getStringOrEmpty(rs.getString("TIPO")).trim() + " "
                        + FolhaUtils.getStringOrEmpty(rs.getString("NOMEEND")).trim()));
                // 9. NUMERO DO ENDERECO
                String numEnd = FolhaUtils.getStringOrEmpty(rs.getString("NUMEND")).trim();
                String complemento = FolhaUtils.getStringOrEmpty(rs.getString("COMPLEMENTO")).trim();
                // The number and complement are truncated at 16, and the "%-40.40s" fields at 40,
                // so longer names keep the record width.
                arquivo.append(formatNotNull("%-16.16s", (numEnd + " " + complemento).trim()));
                // 10. CEP DO FUNCIONARIO
                arquivo.append(
                        formatNotNull("%8s", FolhaUtils.getStringOrEmpty(rs.getString("CEP")).replace("-", "").replace(".", ""))
                                .replace(" ", "0"));
                // 11. CODIGO DA UF FUNCIONARIO
                arquivo.append(formatNotNull("%2s", FolhaUtils.getStringOrEmpty(rs.getString("UF_FUNCIONARIO"))));
                // 12. NUMERO DO TELEFONE DO FUNCIONARIO
                telefone = FolhaUtils.getStringOrEmpty(rs.getString("TELEFONE"));
                // Keeps only the digits. For example, "(11) 3456-7890" becomes "1134567890", and
                // the next line writes it as "01134567890".
                telefone = StringUtils.onlyNumber(telefone);
                arquivo.append(formatNotNull("%11s", telefone).replace(" ", "0"));
                // 13. NOME DA MAE DO FUNCIONARIO
                arquivo.append(formatNotNull("%-40.40s", FolhaUtils.getStringOrEmpty(rs.getString("NOMEMAE")).trim()));
                // 14. NUMERO DO PIS - PROGRAMA DE INTEGRACAO SOCIAL
                arquivo.append(formatNotNull("%11s", FolhaUtils.getStringOrEmpty(rs.getString("PIS")).trim()));
                // 15. NUMERO DA CTPS FUNCIONARIO
                arquivo.append(formatNotNull("%08d", rs.getInt("NUMCPS")));
                // 16. SERIE DA CTPS
                String serieCTPS = FolhaUtils.getStringOrEmpty(rs.getString("SERIECPS")).trim().replace("-", "");
                // The series loses its dashes and is left-padded with zeros to 5. The CTPS number
                // and the CBO code are read with getInt, which returns 0 for SQL NULL, so a
                // missing value prints as all zeros.
                arquivo.append(formatNotNull("%5s", serieCTPS).replace(" ", "0"));
                // 17. UNIDADE DA FEDERACAO DA CTPS
                arquivo.append(formatNotNull("%-2s", FolhaUtils.getStringOrEmpty(rs.getString("UF_CTPS"))));
                // 18. CARGO
                arquivo.append(formatNotNull("%06d", rs.getInt("CODCBO")));
                // 19. DATA ADMISSAO
                java.sql.Timestamp dtAdm = rs.getTimestamp("DTADM");
                // A missing admission, dismissal or birth date skips the record. The fields
                // already appended are removed from the buffer and the record is not counted.
                if (dtAdm != null) {
                    // The date is written as day, month and four-digit year, 8 digits with no
                    // separators.
                    arquivo.append(sdf.format(dtAdm));
                } else {
                	arquivo.setLength(inicioRegistro);
                	continue;
                }
                // 20. DATA DE DEMISSAO
                Timestamp dtDem = rs.getTimestamp("DTDEM");
                if (dtDem != null) {
                    arquivo.append(sdf.format(dtDem));
                } else {
                	arquivo.setLength(inicioRegistro);
                	continue;
                }
                // 21. SEXO
                arquivo.append(formatNotNull("%01d", rs.getInt("SEXO")));
                // 22. GRAU DE INSTRUCAO
                arquivo.append(formatNotNull("%02d", rs.getInt("NIVESC") != 12 ? rs.getInt("NIVESC") : 9));// TFPFUN.NIVESC
                                                                                                       // = 12 Deve
                                                                                                       // enviar 09
                // 23. DATA DE NASCIMENTO
                Timestamp dtNasc = rs.getTimestamp("DTNASC");
                if (dtNasc != null) {
                    arquivo.append(sdf.format(dtNasc));
                } else {
                	arquivo.setLength(inicioRegistro);
                	continue;
                }
                // 24. HORAS CONTRATADAS
                arquivo.append(formatNotNull("%02d", rs.getInt("HORASSEM")));
                // 2 DO REQUISITO
                List<BigDecimal> salarios = tresUltimosSalarios(jdbc, codEmp, rs.getBigDecimal("CODFUNC"), referencia);
                // 1. ULTIMOS SALARIOS
                for (BigDecimal salario : salarios) {
                    // * 100 - Ajuste decimal
                    arquivo.append(formatNotNull("%10s", df.format(salario)).replace(" ", "0"));
                }
                // A two-digit zero field follows the three salary fields, which take 10 characters
                // each.
                arquivo.append(formatNotNull("%02d", 0));
                // 2. MESES TRABALHADOS DE 15 HORAS OU MAIS
                arquivo.append(formatNotNull("%01d", 0));
                // 3. CODIGO DO MOTIVO DE DESLIGAMENTO TFPAVI.TIPAVISO
                String tipAviso = rs.getString("TIPAVISO");
                // A missing notice, or notice type "1" or "3", writes 2, and type "2" writes 1.
                // Any other value appends no character here, so that record has one character
                // fewer.
                if(tipAviso == null || "1".equals(tipAviso) || "3".equals(tipAviso)) {
                	arquivo.append(formatNotNull("%01d", 2));
                }else if("2".equals(tipAviso)) {
                	arquivo.append(formatNotNull("%01d", 1));
                }               
                // 4. CPF DO EMPREGADOR DE DOMESTICO 0. 
                arquivo.append(formatNotNull("%03d", 0));
                // 5. CODIGO DE BENEFICIO PREVIDENCIARIO 0.
                arquivo.append(formatNotNull("%04d", 0));
                // 6. TIPO DE CODIGO DE BENEFICIO PREVIDENCIARIO 0.
                arquivo.append(formatNotNull("%01d", 0));
                // 7. ESPACOS EM BRANCO
                arquivo.append(formatNotNull("%27s", BibliotecaFolha.padr("", 27)));
                // When every value fits its width, a record is 300 characters: 231 for the
                // personal fields, 30 for the salaries and 39 for the rest. That matches the
                // header and trailer widths.
                arquivo.append(System.lineSeparator());
                // Counted only after the whole record is appended. Skipped records never reach
                // this line, so the trailer count matches the lines written.
                count++;
            }
        } catch (Exception e) {
            throw e;
        } finally {
            // The finally closes the statement and destroys the context even when a row fails, so
            // the variables do not outlive this call.
            DBUtils.closeConnections(rs, sql);
            if(contexto != null) {
            	//Limpa as variaveis no fim da lista.
            	contexto.destroyContext();
            }
        }
        return count;
    }
    
    /**
     * Fase 3
     * 
     * @param arquivo
     * @param size
     * @throws Exception
     */
    private static void montaTrailer(StringBuilder arquivo, int size) throws Exception {
        // 1. CODIGO DE TIPO DE REGISTRO - Deve constar o codigo: 99
        arquivo.append(String.format("%02d", 99));
        // 2. NUMERO DE REGISTROS 'D'.
        arquivo.append(String.format("%05d", size));
        // 3. ESPACOS EM BRANCO
        arquivo.append(String.format("%293s", BibliotecaFolha.padr("", 293)));
    }
    
    /**
     * 
     * 2
     * 
     * @param jdbc
     * @param codEmp
     * @param codFunc
     * @param referencia
     * @return
     * @throws Exception
     */
    public static List<BigDecimal> tresUltimosSalarios(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia)
            throws Exception {
        // Always holds three values, oldest month first.
        List<BigDecimal> result = new ArrayList<BigDecimal>();
        try {
            // Steps back four months and then forward one month per pass, so the months used are
            // the three before the reference month. For example, a reference in month 6 yields
            // months 3, 4 and 5.
            referencia = TimeUtils.dataAdd(referencia, -4, Calendar.MONTH);
            for (int i = 0; i < 3; i++) {
            	referencia = TimeUtils.dataAdd(referencia, 1, Calendar.MONTH);
            	BigDecimal salario = base1901CPU(jdbc,codEmp,codFunc,referencia);
                // Only positive amounts are scaled by 100 to drop the decimal point. A zero or
                // negative amount is kept as it is.
                if (salario.compareTo(BigDecimal.ZERO) > 0) {
                    salario = salario.multiply(BigDecimal.valueOf(100));
                }
                // setScale(0) without a rounding mode throws ArithmeticException when a non-zero
                // fraction remains. For example, 1234.56 becomes 123456.00 and then 123456, but
                // 1234.567 becomes 123456.700 and throws. A negative amount with cents also
                // throws, because it was not multiplied.
                result.add(salario.setScale(0));             
            }                
            return result;
        } catch (Exception e) {
            throw e;
        }
    }
    
    /**
     * Faz a formatacao de strings evitando NullPointer
     * 
     * @param formato
     * @param obj
     * @return
     */
    private static String formatNotNull(String formato, Object... obj) {
        // Null elements become "", which suits %s formats. A numeric format such as "%02d" given a
        // null then throws IllegalFormatConversionException. The array is changed in place.
        if (obj == null) {
            return String.format(formato, "");
        }
        for (int i = 0; i < obj.length; i++) {
            if (obj[i] == null) {
                obj[i] = "";
            }
        }
        return String.format(formato, obj);
    }
    
    /**
     * Metodo para calcular 1901 usando a nova Variaveis do FB com Contexto.
     * 
     * @param jdbc
     * @param codEmp
     * @param codFunc
     * @param referencia
     * @return
     * @throws Exception
     */
    private static BigDecimal base1901CPU(JdbcWrapper jdbc, BigDecimal codEmp, BigDecimal codFunc, Timestamp referencia) throws Exception {
    	
    	NativeSql sql = null;
        ResultSet res = null;
    	BigDecimal valor = BigDecimal.ZERO;
    	try {
    		sql = new NativeSql(jdbc);
            // Selects the calculation rows of this employee whose validity overlaps the month. It
            // compares the start with the month end and the end with the reference date, using the
            // *VAL dates when present. It also requires the variable set of the same reference
            // with folha type 'N'.
            sql.appendSql("SELECT CPU.SALBASE, VCA.VARIAVEIS ");
            sql.appendSql("FROM TFPFCPU CPU, TFPVCA VCA ");
            sql.appendSql("WHERE CPU.CODEMP =:CODEMP AND ");
        	sql.appendSql("CPU.CODFUNC =:CODFUNC AND ");
        	sql.appendSql("CPU.CODEMP = VCA.CODEMP AND ");
        	sql.appendSql("CPU.CODFUNC = VCA.CODFUNC AND ");
        	// NVL is used on Oracle and ISNULL on other databases, and both give the same fallback
        	// from the *VAL column to the plain date.
        	if(jdbc.isOracle()) {
        		sql.appendSql("NVL(DTINICIOVAL, DTINICIO) <= :DTFIM AND ");
        		sql.appendSql("NVL(DTFIMVAL, DTFIM) >= :DTINI AND ");
        	} else {
        		sql.appendSql("ISNULL(DTINICIOVAL, DTINICIO) <= :DTFIM AND ");
        		sql.appendSql("ISNULL(DTFIMVAL, DTFIM) >= :DTINI AND ");        		
        	}
        	sql.appendSql("VCA.REFERENCIA = :DTINI AND ");
        	sql.appendSql("VCA.TIPFOLHA = 'N' AND ");
        	sql.appendSql("CPU.STATUS IN ('O','F') ");
        	// Only the first row is read, so the row with the lowest SEQCPU wins.
        	sql.appendSql("ORDER BY CPU.SEQCPU ");
        	
        	sql.setNamedParameter("CODEMP", codEmp);
			sql.setNamedParameter("CODFUNC", codFunc);
			sql.setNamedParameter("DTINI", referencia);
			// The period runs from the given reference date to the end of its month.
			sql.setNamedParameter("DTFIM", new Timestamp(TimeUtils.getMonthEnd(referencia.getTime())));

			res = sql.executeQuery();

        	// The code-1901 value for type "N" is fetched before the row check, so it is used even
        	// when no calculation row exists.
        	BigDecimal base1901 = BibliotecaFolha.fBE(codEmp, codFunc, referencia, "N", "1901");
        	StringTokenizer tokenizer = null;
        	if(res.next()) {
        		String vars = res.getString("VARIAVEIS");
        		if(vars != null && !"".equals(vars)) {
        			// Variables are stored one per line, so the tokenizer splits on CR and LF. It
        			// stays null when the column is NULL or empty.
        			tokenizer = new StringTokenizer(vars, "\n\r");
        		}

        		String DiaDivSalBaseStr = FolhaUtils.getCalculusVariable(tokenizer, "&DIADIVSALBASE");
        		if(DiaDivSalBaseStr == null || "".equals(DiaDivSalBaseStr)) {
        			DiaDivSalBaseStr = "0";
        		}
        		// The calculation writes whole days as decimals, such as "30.0". A non-numeric
        		// variable value makes new BigDecimal throw NumberFormatException, which fails the
        		// whole file.
        		int DiaDivSalBase = new BigDecimal(DiaDivSalBaseStr).intValue();

        		// Each lookup reads the variables from the start, because they are stored in no set order.
        		String DIASTRAStr = FolhaUtils.getCalculusVariable(tokenizer == null ? null : new StringTokenizer(vars, "\n\r"), "&DIASTRA");
        		if(DIASTRAStr == null || "".equals(DIASTRAStr)) {
        			DIASTRAStr = "0";
        		}
        		// Parsed the same way as &DIADIVSALBASE. A missing value counts as zero days.
        		int DIASTRA = new BigDecimal(DIASTRAStr).intValue();

        		String DIASSALAJUDACOMPStr = FolhaUtils.getCalculusVariable(tokenizer == null ? null : new StringTokenizer(vars, "\n\r"), "&DIASSALAJUDACOMP");
        		if(DIASSALAJUDACOMPStr == null || "".equals(DIASSALAJUDACOMPStr)) {
        			DIASSALAJUDACOMPStr = "0";
        		}
        		// Parsed the same way, and a missing value also counts as zero days. It is added
        		// to &DIASTRA as the number of days paid.
        		int DIASSALAJUDACOMP = new BigDecimal(DIASSALAJUDACOMPStr).intValue();

        		// The code-1 amount for type "N" is subtracted from base 1901 when the prorated
        		// salary replaces it.
        		BigDecimal base1 = BibliotecaFolha.fBE(codEmp, codFunc, referencia, "N", "1");

        		// A NULL SALBASE counts as zero. Then, with a non-zero divisor, base 1 is
        		// subtracted with nothing added back.
        		BigDecimal SALBASECPU = res.getBigDecimal("SALBASE");
        		if(SALBASECPU == null) {
        			SALBASECPU = BigDecimal.ZERO;
        		}

        		// The base-1 amount is swapped for a prorated salary. That is SALBASE divided by
        		// &DIADIVSALBASE, times (&DIASTRA + &DIASSALAJUDACOMP). For example, 3000 / 30 *
        		// (20 + 10) = 3000. The quotient keeps SALBASE's scale with HALF_EVEN. A missing
        		// &DIADIVSALBASE defaults to 0, and then base 1901 is kept as it is, with no proration.
        		if(DiaDivSalBase != 0) {
        			// Rounding happens before the multiplication. For example, SALBASE 1000.00 /
        			// 30 gives 33.33, and times 30 days gives 999.90, not 1000.00.
        			base1901 = base1901.subtract(base1).add(SALBASECPU.divide(BigDecimal.valueOf(DiaDivSalBase), RoundingMode.HALF_EVEN).multiply(BigDecimal.valueOf(DIASTRA + DIASSALAJUDACOMP)));
        		}
        	}

        	// The result is base 1901, possibly adjusted, plus the code-1902 value for type "F".
        	// With no calculation row, it is simply the sum of the two fBE values.
        	valor = base1901.add(BibliotecaFolha.fBE(codEmp, codFunc, referencia, "F", "1902"));
    	} catch (Exception e) {
    		// The stack trace is printed and then the exception is rethrown, so
    		// tresUltimosSalarios and the whole file generation fail with it.
    		e.printStackTrace();
            throw e;
        } finally {
            DBUtils.closeConnections(res, sql);
        }

    	return valor;
    }    
    
    /**
     * Gera os holerites solicitados e os coloca em um arquivo ZIP.
     * Caso seja mais de um holerite, o ZIP também recebe um PDF único com todos eles.
     * O diretório escolhido para salvar esses holerites é o parâmetro FPPASTAPADRAO
     * @param requestBody -> Body enviado pela tela
     * @return -> Objeto de retorno com o ZIP em base64
     */
    public static JsonObject geraHolerites(JsonObject requestBody) {
        // Failures never propagate. Every exception is turned into an error return object. On
        // success, resultado and file64 are wrapped under "retorno".
        JapeSession.SessionHandle hnd = null;
        JdbcWrapper jdbc = null;
        JsonObject result = new JsonObject();
        String docParameter = null, nomePDF, nomeZip, retorno = null;
        PDFMergerUtility fileMergeDoc = null;
        File arquivoMergeado = null;
        try {
            hnd = JapeSession.open();
            EntityFacade dwfFacade = EntityFacadeFactory.getDWFFacade();
            jdbc = dwfFacade.getJdbcWrapper();
            jdbc.openSession();
            JsonArray arrayFuncs = requestBody.getAsJsonArray("funcs");
            // A merged PDF is made only for two or more employees. With one employee, the ZIP
            // holds only that PDF.
            boolean mergeiaPDFs = arrayFuncs.size() != 0 && arrayFuncs.size() != 1;
            docParameter = JsonUtils.getString(requestBody,"docParameter");
            JsonObject paramsJson = (JsonObject) JsonUtils.getJsonElement(requestBody,"params");
            nomeZip = JsonUtils.getString(requestBody,"nomeZip");
            nomePDF = JsonUtils.getString(requestBody,"nomePDF");
            // Carriage return, line feed, / \ ? % * : | . " < and > become underscores. For
            // example, "rel.final/a" becomes "rel_final_a".
            nomeZip = nomeZip.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");
            nomePDF = nomePDF.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_");
            
            // A null parent makes this the relative path "holerite_" in the working directory, and
            // mkdirs creates it there if needed.
            File file =  new File((String) null, "holerite_");
            file.mkdirs();
            File zipFile = null;
            // FPPASTAPADRAO is used only when it is not null, empty or a single space. It is
            // joined to the ZIP name by plain concatenation, so "/rel/" yields
            // "/rel/holerites_<uuid>.zip". The random UUID keeps simultaneous requests from
            // writing the same ZIP.
            String caminhoPadrao = (String) FolhaUtils.getParameterByKey("FPPASTAPADRAO");
            String subReportDir="";
            if(caminhoPadrao != null && !caminhoPadrao.equals("") && !caminhoPadrao.equals(" ")) {
            	subReportDir = caminhoPadrao;
            	zipFile = new File(caminhoPadrao+"holerites_" + UUID.randomUUID() + ".zip");
            }else {
            	subReportDir="./";
            	zipFile = new File("holerites_" + UUID.randomUUID() + ".zip");        	
            }
            
            // An empty funcs array creates no ZIP and returns success with a null file64.
            if(arrayFuncs.size() >0){
            	//Contexto para varios funcionarios
                FileOutputStream fos = new FileOutputStream(zipFile);
                ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(fos, 16384));
                
                if (mergeiaPDFs) {
                    fileMergeDoc = new PDFMergerUtility();
                }

                for (int i = 0; i < arrayFuncs.size(); i++) {
                	
	                JsonElement codFuncAux = arrayFuncs.get(i);
	                // Each call exports one employee's PDF, and the returned File is where this
	                // code expects it.
	                File auxFile = geraArquivo(codFuncAux, paramsJson, subReportDir, nomePDF, docParameter, file);
	
	                //Se for necessário fazer o merge dos PDFs, adiciona o arquivo gerado em fileMergeDoc; o arquivo sempre vai para o ZIP
	                if (mergeiaPDFs) {
	                    fileMergeDoc = RelatoriosHelper.addFileToMergePDF(fileMergeDoc, auxFile);
	                }
	                // The PDF is copied into the ZIP before it is deleted. In merge mode it was
	                // also handed to the merger first.
	                ZipUtils.putZipEntry(zos, auxFile);
	                //Deleta o arquivo gerado
	                auxFile.delete();
	                auxFile = null;
                }
                if (mergeiaPDFs) {               	
                    // The merged file name is the working folder's absolute path, the sanitized
                    // prefix and "_ARQUIVO_UNICO.pdf", joined with no separator.
                    String nomeArquivoUnico = file.getAbsolutePath() + nomePDF + "_ARQUIVO_UNICO.pdf";
                    arquivoMergeado = RelatoriosHelper.salvarArquivoUnicoParaMergePDF(nomeArquivoUnico);
                    RelatoriosHelper.setaArquivoEMergeiaPDF(fileMergeDoc, arquivoMergeado, nomePDF, file);
                    ZipUtils.putZipEntry(zos, arquivoMergeado);
                }
                // The ZIP stream is closed before the file is read back, so all entries and the
                // ZIP directory are on disk when the bytes are copied.
                zos.close();
                fos.close();
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                InputStream fin = new FileInputStream(zipFile);
                int b;
                // The ZIP is copied into memory one byte at a time and then Base64-encoded for the
                // JSON reply.
                while ((b = fin.read()) > -1) {
                    bout.write(b);
                }
                fin.close();
                retorno = Base64Impl.encode(bout.toByteArray());

                //Deleta o ZIP da pasta padrão
                zipFile.delete();
            }
            result.addProperty("resultado", "sucesso");
            result.addProperty("file64", retorno);
            result = FolhaReturnObject.createSuccessReturnObject("retorno", result);
        } catch (Exception e) {
        	e.printStackTrace();
            StringBuilder builder = new StringBuilder();
            // A missing report points the user to docParameter. A Jasper expression error shows
            // its cause and the report. Anything else gets a generic message with the exception.
            if (e instanceof ObjectNotFoundException) {
                builder.append("#Não foi possível# fazer o download dos holerites. Verifique se ele está cadastrado e se o parâmetro *");
                builder.append(docParameter);
                builder.append("* aponta para o relatório correto.");
                result = FolhaReturnObject.createExceptionReturnObject(builder.toString());
            } else if (e instanceof JRExpressionEvalException) {
                builder.append("#Não foi possível# fazer o download dos holerites. Verifique o conteúdo: *");
                builder.append(e.getCause());
                builder.append("* do relatório: *");
                builder.append(docParameter);
                result = FolhaReturnObject.createExceptionReturnObject(builder.toString());
            } else {
                result = FolhaReturnObject.createExceptionReturnObject("Não foi possível fazer o download do(s) holerite(s).", e);
            }
        }
        // Runs on both the success path and the error path, because the catch above swallows every
        // exception.
        JapeSession.close(hnd);
        return result;
    }

    private static File geraArquivo(JsonElement funcAux, JsonObject paramsJson, String subReportDir, String prefixoPDF, String docParameter, File file) throws Exception{
        BigDecimal codigoFuncionario = BigDecimal.ZERO, seqFolha = BigDecimal.ZERO;
        String  nomeFunc = "";
        // CODFUNC, SEQFOLHA and NOMEFUNC must be present in each element. A missing one makes the
        // getAsJsonPrimitive chain throw, which ends the whole ZIP generation.
        codigoFuncionario = funcAux.getAsJsonObject().getAsJsonPrimitive("CODFUNC").getAsBigDecimal();
        seqFolha = funcAux.getAsJsonObject().getAsJsonPrimitive("SEQFOLHA").getAsBigDecimal();
        nomeFunc = funcAux.getAsJsonObject().getAsJsonPrimitive("NOMEFUNC").getAsString();
        paramsJson.addProperty("SUBREPORT_DIR", subReportDir);
        // paramsAux is the same object as paramsJson, so each employee overwrites the previous
        // employee's PCODFUNC and PSEQFOLHA in the shared params.
        JsonObject paramsAux = paramsJson;
        paramsAux.addProperty("PCODFUNC", codigoFuncionario);
        paramsAux.addProperty("PSEQFOLHA", seqFolha);
        paramsAux.addProperty("PTIPFOLHA", JsonUtils.getString(paramsJson,"PTIPFOLHA"));
        paramsAux = FolhaUtils.replicaParamsRelatorio(paramsAux);

        // For example, prefix "hol", CODFUNC 15 and SEQFOLHA 3 give "hol_Func_15_<name>_3". Dots
        // in the name are replaced before ".pdf" is appended, so the extension survives.
        String nomePDF = prefixoPDF + "_Func_" + codigoFuncionario + "_" + nomeFunc + "_" + seqFolha;
        nomePDF = nomePDF.replaceAll("[\r\n\\/\\\\\\?%\\*\\:\\|\\.\"<>]", "_") + ".pdf";
        RelatoriosHelper.exportaRelJasperParaPDF(paramsAux, docParameter, file, nomePDF);
        // The path is the folder's absolute path and the file name joined with no separator, the
        // same scheme geraHolerites uses for the merged PDF.
        File auxFile = new File(file.getAbsoluteFile() + nomePDF);
        paramsAux = null;

        return auxFile;
    }

    /**
	 * Atualiza o status das tabelas de BAS e BSU de provisão de folha quando forem deletadas
	 * @param jdbc, conexao usada na atualizacao
	 * @param tabela, nome da tabela cujo status sera atualizado
	 * @throws Exception 
	 */
	public static void atualizaStatusBasBsu(JdbcWrapper jdbc, String tabela) throws Exception {
		NativeSql update = null;
		try {
			update = new NativeSql(jdbc);
			update.setReuseStatements(true);
			// Resets every row of the given table with STATUS 5 and no NUFIN to STATUS 0. The
			// table name is inserted into the statement text as given.
			update.appendSql("UPDATE "+tabela+" SET STATUS = 0 WHERE STATUS = 5 AND NUFIN IS NULL");
			// A false result only prints a message. The caller is not told, and no exception is
			// thrown.
			if (!update.executeUpdate()) {
				System.out.println("[FOLHA ERROR] Erro ao tentar atualizar status da tabela " + tabela);
			}
		} catch(Exception e){
			throw e;
		}finally {            
			DBUtils.closeConnections(update);
		}				
	}
	
	
	public static JsonArray getTiposFolhaPermitidos() throws Exception{
		JapeSession.SessionHandle hnd = null;
		JdbcWrapper jdbc = null;
		NativeSql sql = null;
		ResultSet rs = null;
		try {			
			// Opens its own session and connection, and the finally closes the result set,
			// statement, connection and session together.
			hnd = JapeSession.open();
			jdbc = DBUtils.openConnection();
			sql = new NativeSql(jdbc);
			// Takes the distinct FUNCAO values granted through the current user's groups on
			// screens whose TELA contains "CalculoIndFolha" with TELA_ID 0.
			sql.appendSql("SELECT DISTINCT PER.FUNCAO FROM TFPGRUPER PER ");
			sql.appendSql("INNER JOIN TFPUSUGRU GRU ON PER.CODGRU = GRU.CODGRU ");
			sql.appendSql("INNER JOIN TFPTELASPERM TELAS ON TELAS.CODPERM = PER.CODPERM ");
			sql.appendSql("WHERE GRU.CODUSU = :CODUSU AND TELAS.TELA LIKE '%CalculoIndFolha%' AND TELAS.TELA_ID=0 ");
			sql.setNamedParameter("CODUSU", AuthenticationInfo.getCurrent().getUserID());
			rs = sql.executeQuery();
			
			String funcao;
			JsonObject tipoFolha = new JsonObject();
			JsonArray tiposFolhaPermitidos = new JsonArray();	
			
			// "ALL" and "P" are always listed first, whatever permissions the user has.
			tipoFolha.addProperty("data", "ALL");
			tipoFolha.addProperty("value", "Todas");
			tiposFolhaPermitidos.add(tipoFolha);
			
			tipoFolha = new JsonObject();
			tipoFolha.addProperty("data", "P");
			tipoFolha.addProperty("value", "Pensionista");
			tiposFolhaPermitidos.add(tipoFolha);
			
			while(rs.next()) {
				tipoFolha = new JsonObject();
				funcao = rs.getString("FUNCAO");
				tipoFolha.addProperty("data", funcao);
				tipoFolha.addProperty("value", TipoFolha.getTipoFolha(funcao));
				tiposFolhaPermitidos.add(tipoFolha);
				
				// A vacation type also adds types "1" and "2". If several returned FUNCAO values
				// count as vacation, these two entries are added once for each.
				if(TipoFolha.ehFerias(funcao)) {
					tipoFolha = new JsonObject();
					tipoFolha.addProperty("data", "1");
					tipoFolha.addProperty("value", TipoFolha.getTipoFolha("1"));
					tiposFolhaPermitidos.add(tipoFolha);
					
					tipoFolha = new JsonObject();
					tipoFolha.addProperty("data", "2");
					tipoFolha.addProperty("value", TipoFolha.getTipoFolha("2"));
					tiposFolhaPermitidos.add(tipoFolha);
				}
			}
			
			return tiposFolhaPermitidos;
		}catch(Exception e) {
			e.printStackTrace();
			throw e;
		}finally {			
			DBUtils.closeConnections(rs, sql, jdbc, hnd);
		}
	}
	
	public static String montaTiposFolhaPermitidos(String campo) throws Exception{		
		// Every "data" value, including "ALL" and "P", goes into the IN clause built on the given
		// column with quoted values.
		Collection<String> tiposFolha = JsonUtils.getChildrenAsStringCollection(getTiposFolhaPermitidos(), "data");
		return SQLUtils.buildINClauseByValuesWithQuotes(campo, tiposFolha);
	}
}

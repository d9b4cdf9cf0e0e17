/*
 * Maps rows of table TFPRPO, keyed by CODEMP, CODFUNC and DTMOV, onto a mutable object, and reads,
 * writes and deletes those rows through NativeSql statements with named parameters. The static
 * finders findByPK and findByCriteria run SELECT * and pass each row's columns to the full
 * constructor, which parses the BATIDAS text into a JsonObject; existsPK and hasData only test
 * whether rows are present. saveOrUpdate is the public write path: it checks the key with
 * validatePK, looks the row up at the start of DTMOV's day, then runs insert or updateByPK, and
 * both bind every column and send DTMOV as dd/MM/yyyy text. Each method that creates a NativeSql
 * releases it in a finally block and rethrows the original exception.
 */
package br.com.meldaria.pes.model.folha.domain.ponto;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.jape.sql.NativeSql;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonObject;
import com.meldaria.util.JsonUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.text.SimpleDateFormat;

/**
 * Instances hold no connection; each database method takes the JdbcWrapper to use, so the caller
 * chooses which connection every call runs on.
 */
public class RegistroPonto 
{ 
 
    /**
     * CODEMP, CODFUNC and DTMOV together form the key in every by-key WHERE clause; validatePK
     * rejects an instance where any of the three is null before saveOrUpdate or deleteByPK touch
     * the table.
     */
    private BigDecimal CODEMP; 
 
    private BigDecimal CODFUNC; 
 
    /**
     * Held as a full Timestamp, but saveOrUpdate looks it up at the start of its day and insert
     * and updateByPK send only its dd/MM/yyyy text, so a time of day is dropped on write; findByPK
     * and deleteByPK bind the Timestamp itself.
     */
    private java.sql.Timestamp DTMOV; 
 
    /**
     * ENTRADA1 to SAIDA8 are eight ENTRADA/SAIDA pairs of BigDecimal columns, read with
     * getBigDecimal and written back unchanged; no method here checks their order or range.
     */
    private BigDecimal ENTRADA1; 
 
    private BigDecimal SAIDA1; 
 
    private BigDecimal ENTRADA2; 
 
    private BigDecimal SAIDA2; 
 
    private BigDecimal ENTRADA3; 
 
    private BigDecimal SAIDA3; 
 
    private BigDecimal ENTRADA4; 
 
    private BigDecimal SAIDA4; 
 
    private BigDecimal ENTRADA5; 
 
    private BigDecimal SAIDA5; 
 
    private BigDecimal ENTRADA6; 
 
    private BigDecimal SAIDA6; 
 
    private BigDecimal ENTRADA7; 
 
    private BigDecimal SAIDA7; 
 
    private BigDecimal ENTRADA8; 
 
    private BigDecimal SAIDA8; 
 
    /**
     * NORMAL through TOTAL are columns this class only carries between the table and callers;
     * nothing here computes or checks them, so whatever a caller sets is written as it stands.
     */
    private BigDecimal NORMAL; 
 
    private BigDecimal FALTAS; 
 
    /**
     * BHFALTA is read with getString and held as text, while BHATRASOS beside it is numeric; the
     * finders, setters and write statements must keep these types in step.
     */
    private String BHFALTA; 
 
    private BigDecimal ATRASOS; 
 
    private BigDecimal BHATRASOS; 
 
    private BigDecimal EXTRA; 
 
    private BigDecimal EXCEDENTE; 
 
    private BigDecimal DOMFER; 
 
    private BigDecimal NOTURNA; 
 
    private BigDecimal EXTRANOT; 
 
    private BigDecimal EXCEDENTENOT; 
 
    private BigDecimal DOMFERNOT; 
 
    private BigDecimal ATESTADO; 
 
    private BigDecimal LICENCA; 
 
    private BigDecimal COMPENSACAO; 
 
    private BigDecimal FERIAS; 
 
    private BigDecimal FERIADO; 
 
    private BigDecimal AFASTAMENTO; 
 
    private BigDecimal BONIFICADO; 
 
    private BigDecimal TRABALHADO; 
 
    private BigDecimal ABSENTEISMO; 
 
    private BigDecimal TOTAL; 
 
    /**
     * DTALTER and CODUSU are not filled in by this class; insert and updateByPK write whatever the
     * caller set, null included.
     */
    private java.sql.Timestamp DTALTER; 
 
    private BigDecimal CODUSU; 
 
    private BigDecimal PREVISTO; 
 
    private BigDecimal MOVFOLHA; 
 
    private String APONTAMENTOS; 
 
    /**
     * CODCARGAHOR and SEQCARGAHORARIA are stored as plain numbers; nothing here looks them up or
     * checks them against another table.
     */
    private BigDecimal CODCARGAHOR; 
 
    private BigDecimal SEQCARGAHORARIA; 
 
    /**
     * NUOCOR and NUOCOR1 to NUOCOR16 are seventeen BigDecimal columns, mapped one to one by name
     * in both finders, both write statements and the getters and setters.
     */
    private BigDecimal NUOCOR; 
 
    private BigDecimal NUOCOR1; 
 
    private BigDecimal NUOCOR2; 
 
    private BigDecimal NUOCOR3; 
 
    private BigDecimal NUOCOR4; 
 
    private BigDecimal NUOCOR5; 
 
    private BigDecimal NUOCOR6; 
 
    private BigDecimal NUOCOR7; 
 
    private BigDecimal NUOCOR8; 
 
    private BigDecimal NUOCOR9; 
 
    private BigDecimal NUOCOR10; 
 
    private BigDecimal NUOCOR11; 
 
    private BigDecimal NUOCOR12; 
 
    private BigDecimal NUOCOR13; 
 
    private BigDecimal NUOCOR14; 
 
    private BigDecimal NUOCOR15; 
 
    private BigDecimal NUOCOR16; 
 
    private BigDecimal SUMULA444; 
 
    /**
     * ATUALIZADO, EHFERIADO and DESCANSOSEM are text columns that the key-only constructor starts
     * at "N"; the full constructor takes whatever the row holds, which may be null.
     */
    private String ATUALIZADO; 
 
    private String EHFERIADO; 
 
    private String DESCANSOSEM; 
 
    /**
     * Unlike DTMOV, DTFECHAMENTO is bound as its Timestamp on write, so its time of day is kept.
     */
    private java.sql.Timestamp DTFECHAMENTO; 
 
    private String PORTALRH; 
 
    private BigDecimal QTDPREV; 
 
    private BigDecimal QTDPBAT; 
 
    /**
     * Kept parsed; it enters only as text, through the full constructor or setBATIDAS, and leaves
     * as text through toString in insert and updateByPK, where more than 4000 characters is
     * rejected.
     */
    private JsonObject BATIDAS; 
 
    /**
     * Pattern dd/MM/yyyy keeps only day, month and year, so formatting then parsing yields
     * midnight of that day in the JVM's default time zone. Each instance owns one formatter and
     * SimpleDateFormat keeps internal state, so one instance should not be saved from several
     * threads at once.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");

    /**
     * Leaves every field null, the key included, so the setters for CODEMP, CODFUNC and DTMOV must
     * be called before saveOrUpdate or deleteByPK, which otherwise fail in validatePK.
     */
    public RegistroPonto() 
 { 
  super(); 
  }

    /**
     * Takes every column in a fixed positional order that both finders follow; many neighbours
     * share the BigDecimal type, so a swapped argument still compiles and stores a value in the
     * wrong field. The assignments below run in a different order from the parameter list, which
     * changes nothing since each assigns by name.
     */
    public RegistroPonto(BigDecimal CODEMP,BigDecimal CODFUNC,java.sql.Timestamp DTMOV,BigDecimal ENTRADA1,BigDecimal SAIDA1,BigDecimal ENTRADA2,BigDecimal SAIDA2,BigDecimal ENTRADA3,BigDecimal SAIDA3,BigDecimal ENTRADA4,BigDecimal SAIDA4,BigDecimal ENTRADA5,BigDecimal SAIDA5,BigDecimal ENTRADA6,BigDecimal SAIDA6,BigDecimal ENTRADA7,BigDecimal SAIDA7,BigDecimal ENTRADA8,BigDecimal SAIDA8,BigDecimal NORMAL,BigDecimal FALTAS,String BHFALTA,BigDecimal ATRASOS,BigDecimal BHATRASOS,BigDecimal EXTRA,BigDecimal EXCEDENTE,BigDecimal DOMFER,BigDecimal NOTURNA,BigDecimal EXTRANOT,BigDecimal EXCEDENTENOT,BigDecimal DOMFERNOT,BigDecimal ATESTADO,BigDecimal LICENCA,BigDecimal COMPENSACAO,BigDecimal FERIAS,BigDecimal FERIADO,BigDecimal AFASTAMENTO,BigDecimal BONIFICADO,BigDecimal TRABALHADO,BigDecimal ABSENTEISMO,BigDecimal TOTAL,java.sql.Timestamp DTALTER,BigDecimal CODUSU,BigDecimal PREVISTO,BigDecimal MOVFOLHA,String APONTAMENTOS,BigDecimal CODCARGAHOR,BigDecimal SEQCARGAHORARIA,BigDecimal NUOCOR,BigDecimal NUOCOR1,BigDecimal NUOCOR2,BigDecimal NUOCOR3,BigDecimal NUOCOR4,BigDecimal NUOCOR5,BigDecimal NUOCOR6,BigDecimal NUOCOR7,BigDecimal NUOCOR8,BigDecimal NUOCOR9,BigDecimal NUOCOR10,BigDecimal NUOCOR11,BigDecimal NUOCOR12,BigDecimal NUOCOR13,BigDecimal NUOCOR14,BigDecimal NUOCOR15,BigDecimal NUOCOR16,BigDecimal SUMULA444,String ATUALIZADO,String EHFERIADO,String DESCANSOSEM,java.sql.Timestamp DTFECHAMENTO,String PORTALRH,BigDecimal QTDPREV,BigDecimal QTDPBAT,String BATIDAS) 
 { 
  super(); 
  this.CODEMP = CODEMP;
  this.CODFUNC = CODFUNC;
  this.DTMOV = DTMOV;
  this.ENTRADA1 = ENTRADA1;
  this.SAIDA1 = SAIDA1;
  this.ENTRADA2 = ENTRADA2;
  this.SAIDA2 = SAIDA2;
  this.ENTRADA3 = ENTRADA3;
  this.SAIDA3 = SAIDA3;
  this.ENTRADA4 = ENTRADA4;
  this.SAIDA4 = SAIDA4;
  this.ENTRADA5 = ENTRADA5;
  this.SAIDA5 = SAIDA5;
  this.ENTRADA6 = ENTRADA6;
  this.SAIDA6 = SAIDA6;
  this.ENTRADA7 = ENTRADA7;
  this.SAIDA7 = SAIDA7;
  this.ENTRADA8 = ENTRADA8;
  this.SAIDA8 = SAIDA8;
  this.NORMAL = NORMAL;
  this.FALTAS = FALTAS;
  this.BHFALTA = BHFALTA;
  this.ATRASOS = ATRASOS;
  this.BHATRASOS = BHATRASOS;
  this.EXTRA = EXTRA;
  this.EXCEDENTE = EXCEDENTE;
  this.DOMFER = DOMFER;
  this.NOTURNA = NOTURNA;
  this.EXTRANOT = EXTRANOT;
  this.EXCEDENTENOT = EXCEDENTENOT;
  this.DOMFERNOT = DOMFERNOT;
  this.ATESTADO = ATESTADO;
  this.LICENCA = LICENCA;
  this.COMPENSACAO = COMPENSACAO;
  this.FERIAS = FERIAS;
  this.FERIADO = FERIADO;
  this.AFASTAMENTO = AFASTAMENTO;
  this.BONIFICADO = BONIFICADO;
  this.TRABALHADO = TRABALHADO;
  this.ABSENTEISMO = ABSENTEISMO;
  this.TOTAL = TOTAL; 
  this.NUOCOR = NUOCOR; 
  this.NUOCOR1 = NUOCOR1; 
  this.NUOCOR2 = NUOCOR2; 
  this.NUOCOR3 = NUOCOR3; 
  this.NUOCOR4 = NUOCOR4; 
  this.NUOCOR5 = NUOCOR5; 
  this.NUOCOR6 = NUOCOR6; 
  this.NUOCOR7 = NUOCOR7; 
  this.NUOCOR8 = NUOCOR8; 
  this.NUOCOR9 = NUOCOR9; 
  this.NUOCOR10 = NUOCOR10; 
  this.NUOCOR11 = NUOCOR11; 
  this.NUOCOR12 = NUOCOR12; 
  this.NUOCOR13 = NUOCOR13; 
  this.NUOCOR14 = NUOCOR14; 
  this.NUOCOR15 = NUOCOR15; 
  this.NUOCOR16 = NUOCOR16; 
  this.DTALTER = DTALTER;
  this.CODUSU = CODUSU;
  this.PREVISTO = PREVISTO;
  this.MOVFOLHA = MOVFOLHA;
  this.APONTAMENTOS = APONTAMENTOS;
  this.CODCARGAHOR = CODCARGAHOR;
  this.SEQCARGAHORARIA = SEQCARGAHORARIA;  
  this.SUMULA444 = SUMULA444;
  this.ATUALIZADO = ATUALIZADO;
  this.EHFERIADO = EHFERIADO;
  this.DESCANSOSEM = DESCANSOSEM;
  this.DTFECHAMENTO = DTFECHAMENTO;
  this.PORTALRH = PORTALRH;
  this.QTDPREV = QTDPREV;
  this.QTDPBAT = QTDPBAT;
  // Conversion failures are swallowed: text that JsonUtils can't convert leaves the field null
  // rather than failing the load, and a later save then writes null to the BATIDAS column.
  try {
	 this.BATIDAS = JsonUtils.convertStringToJsonObject(BATIDAS);
  }catch(Exception e) {
	  this.BATIDAS = null;  
  }
 }

    /**
     * Builds a blank record for one key: every value field is null except ATUALIZADO, EHFERIADO
     * and DESCANSOSEM, which start at "N". If a row with this key already exists, saveOrUpdate
     * updates it instead and overwrites each stored column with these nulls.
     */
    public RegistroPonto(BigDecimal CODEMP,BigDecimal CODFUNC,java.sql.Timestamp DTMOV) 
 { 
  super(); 
  this.CODEMP = CODEMP;
  this.CODFUNC = CODFUNC;
  this.DTMOV = DTMOV;
 this.ENTRADA1 = null;
this.SAIDA1 = null;
this.ENTRADA2 = null;
this.SAIDA2 = null;
this.ENTRADA3 = null;
this.SAIDA3 = null;
this.ENTRADA4 = null;
this.SAIDA4 = null;
this.ENTRADA5 = null;
this.SAIDA5 = null;
this.ENTRADA6 = null;
this.SAIDA6 = null;
this.ENTRADA7 = null;
this.SAIDA7 = null;
this.ENTRADA8 = null;
this.SAIDA8 = null;
this.NORMAL = null;
this.FALTAS = null;
this.BHFALTA = null;
this.ATRASOS = null;
this.BHATRASOS = null;
this.EXTRA = null;
this.EXCEDENTE = null;
this.DOMFER = null;
this.NOTURNA = null;
this.EXTRANOT = null;
this.EXCEDENTENOT = null;
this.DOMFERNOT = null;
this.ATESTADO = null;
this.LICENCA = null;
this.COMPENSACAO = null;
this.FERIAS = null;
this.FERIADO = null;
this.AFASTAMENTO = null;
this.BONIFICADO = null;
this.TRABALHADO = null;
this.ABSENTEISMO = null;
this.TOTAL = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
this.NUOCOR = null;
 this.DTALTER = null;
 this.CODUSU = null;
 this.PREVISTO = null;
 this.MOVFOLHA = null;
 this.APONTAMENTOS = null;
 this.CODCARGAHOR = null;
 this.SEQCARGAHORARIA = null;
 this.SUMULA444 = null;
 this.ATUALIZADO = "N";
 this.EHFERIADO = "N";
 this.DESCANSOSEM = "N";
 this.DTFECHAMENTO = null;
 this.PORTALRH = null;
 this.QTDPREV = null;
 this.QTDPBAT = null;
 this.BATIDAS = null;
 }


    /**
     * Returns the row for the exact key, or null when none matches. DTMOV is bound as the
     * Timestamp passed in, so a caller wanting a day's row passes midnight, as saveOrUpdate does.
     * The result keeps the three key arguments rather than the values read back.
     */
    public static RegistroPonto findByPK(JdbcWrapper jdbc,BigDecimal CODEMP,BigDecimal CODFUNC,java.sql.Timestamp DTMOV) throws Exception { 
  
  // Stays null unless a row with a non-null CODEMP is found, which is how callers tell that no row
  // exists.
  RegistroPonto obj = null; 
  String query = "SELECT * FROM TFPRPO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV"; 
  NativeSql sql = null; 
  ResultSet rs = null; 
  try { 
   // A new NativeSql for each call, released in the finally block whether the query succeeds or
   // throws.
   sql = new NativeSql(jdbc);
   sql.appendSql(query);
   sql.setNamedParameter("CODEMP",CODEMP);
   sql.setNamedParameter("CODFUNC",CODFUNC);
   sql.setNamedParameter("DTMOV",DTMOV);
   rs = sql.executeQuery();
   // Only the first row is read; a row whose CODEMP comes back null is treated as absent and obj
   // stays null.
   if (rs.next()) { 
    BigDecimal CODEMP_aux = rs.getBigDecimal("CODEMP");
    if (CODEMP_aux!=null) { 
    BigDecimal ENTRADA1  = rs.getBigDecimal("ENTRADA1");
    BigDecimal SAIDA1  = rs.getBigDecimal("SAIDA1");
    BigDecimal ENTRADA2  = rs.getBigDecimal("ENTRADA2");
    BigDecimal SAIDA2  = rs.getBigDecimal("SAIDA2");
    BigDecimal ENTRADA3  = rs.getBigDecimal("ENTRADA3");
    BigDecimal SAIDA3  = rs.getBigDecimal("SAIDA3");
    BigDecimal ENTRADA4  = rs.getBigDecimal("ENTRADA4");
    BigDecimal SAIDA4  = rs.getBigDecimal("SAIDA4");
    BigDecimal ENTRADA5  = rs.getBigDecimal("ENTRADA5");
    BigDecimal SAIDA5  = rs.getBigDecimal("SAIDA5");
    BigDecimal ENTRADA6  = rs.getBigDecimal("ENTRADA6");
    BigDecimal SAIDA6  = rs.getBigDecimal("SAIDA6");
    BigDecimal ENTRADA7  = rs.getBigDecimal("ENTRADA7");
    BigDecimal SAIDA7  = rs.getBigDecimal("SAIDA7");
    BigDecimal ENTRADA8  = rs.getBigDecimal("ENTRADA8");
    BigDecimal SAIDA8  = rs.getBigDecimal("SAIDA8");
    BigDecimal NORMAL  = rs.getBigDecimal("NORMAL");
    BigDecimal FALTAS  = rs.getBigDecimal("FALTAS");
    String BHFALTA  = rs.getString("BHFALTA");
    BigDecimal ATRASOS  = rs.getBigDecimal("ATRASOS");
    BigDecimal BHATRASOS  = rs.getBigDecimal("BHATRASOS");
    BigDecimal EXTRA  = rs.getBigDecimal("EXTRA");
    BigDecimal EXCEDENTE  = rs.getBigDecimal("EXCEDENTE");
    BigDecimal DOMFER  = rs.getBigDecimal("DOMFER");
    BigDecimal NOTURNA  = rs.getBigDecimal("NOTURNA");
    BigDecimal EXTRANOT  = rs.getBigDecimal("EXTRANOT");
    BigDecimal EXCEDENTENOT  = rs.getBigDecimal("EXCEDENTENOT");
    BigDecimal DOMFERNOT  = rs.getBigDecimal("DOMFERNOT");
    BigDecimal ATESTADO  = rs.getBigDecimal("ATESTADO");
    BigDecimal LICENCA  = rs.getBigDecimal("LICENCA");
    BigDecimal COMPENSACAO  = rs.getBigDecimal("COMPENSACAO");
    BigDecimal FERIAS  = rs.getBigDecimal("FERIAS");
    BigDecimal FERIADO  = rs.getBigDecimal("FERIADO");
    BigDecimal AFASTAMENTO  = rs.getBigDecimal("AFASTAMENTO");
    BigDecimal BONIFICADO  = rs.getBigDecimal("BONIFICADO");
    BigDecimal TRABALHADO  = rs.getBigDecimal("TRABALHADO");
    BigDecimal ABSENTEISMO  = rs.getBigDecimal("ABSENTEISMO");
    BigDecimal TOTAL  = rs.getBigDecimal("TOTAL");
    BigDecimal PREVISTO  = rs.getBigDecimal("PREVISTO");
    BigDecimal MOVFOLHA  = rs.getBigDecimal("MOVFOLHA");
    String APONTAMENTOS  = rs.getString("APONTAMENTOS");
    BigDecimal CODCARGAHOR  = rs.getBigDecimal("CODCARGAHOR");
    BigDecimal SEQCARGAHORARIA  = rs.getBigDecimal("SEQCARGAHORARIA");
    BigDecimal NUOCOR  = rs.getBigDecimal("NUOCOR");
    BigDecimal NUOCOR1  = rs.getBigDecimal("NUOCOR1");
    BigDecimal NUOCOR2  = rs.getBigDecimal("NUOCOR2");
    BigDecimal NUOCOR3  = rs.getBigDecimal("NUOCOR3");
    BigDecimal NUOCOR4  = rs.getBigDecimal("NUOCOR4");
    BigDecimal NUOCOR5  = rs.getBigDecimal("NUOCOR5");
    BigDecimal NUOCOR6  = rs.getBigDecimal("NUOCOR6");
    BigDecimal NUOCOR7  = rs.getBigDecimal("NUOCOR7");
    BigDecimal NUOCOR8  = rs.getBigDecimal("NUOCOR8");
    BigDecimal NUOCOR9  = rs.getBigDecimal("NUOCOR9");
    BigDecimal NUOCOR10  = rs.getBigDecimal("NUOCOR10");
    BigDecimal NUOCOR11  = rs.getBigDecimal("NUOCOR11");
    BigDecimal NUOCOR12  = rs.getBigDecimal("NUOCOR12");
    BigDecimal NUOCOR13  = rs.getBigDecimal("NUOCOR13");
    BigDecimal NUOCOR14  = rs.getBigDecimal("NUOCOR14");
    BigDecimal NUOCOR15  = rs.getBigDecimal("NUOCOR15");
    BigDecimal NUOCOR16  = rs.getBigDecimal("NUOCOR16");
    BigDecimal SUMULA444  = rs.getBigDecimal("SUMULA444");
    String ATUALIZADO  = rs.getString("ATUALIZADO");
    String EHFERIADO  = rs.getString("EHFERIADO");
    String DESCANSOSEM  = rs.getString("DESCANSOSEM");
    java.sql.Timestamp DTALTER  = rs.getTimestamp("DTALTER");
    BigDecimal CODUSU  = rs.getBigDecimal("CODUSU");
    java.sql.Timestamp DTFECHAMENTO  = rs.getTimestamp("DTFECHAMENTO");
    String PORTALRH  = rs.getString("PORTALRH");
    BigDecimal QTDPREV  = rs.getBigDecimal("QTDPREV");
    BigDecimal QTDPBAT  = rs.getBigDecimal("QTDPBAT");
    String BATIDAS  = rs.getString("BATIDAS");
    // Passes the key arguments, not the row's key columns, then the row values in the
    // constructor's parameter order.
    obj = new RegistroPonto(CODEMP,CODFUNC,DTMOV,ENTRADA1,SAIDA1,ENTRADA2,SAIDA2,ENTRADA3,SAIDA3,ENTRADA4,SAIDA4,ENTRADA5,SAIDA5,ENTRADA6,SAIDA6,ENTRADA7,SAIDA7,ENTRADA8,SAIDA8,NORMAL,FALTAS,BHFALTA,ATRASOS,BHATRASOS,EXTRA,EXCEDENTE,DOMFER,NOTURNA,EXTRANOT,EXCEDENTENOT,DOMFERNOT,ATESTADO,LICENCA,COMPENSACAO,FERIAS,FERIADO,AFASTAMENTO,BONIFICADO,TRABALHADO,ABSENTEISMO,TOTAL,DTALTER,CODUSU,PREVISTO,MOVFOLHA,APONTAMENTOS,CODCARGAHOR,SEQCARGAHORARIA,NUOCOR,NUOCOR1,NUOCOR2,NUOCOR3,NUOCOR4,NUOCOR5,NUOCOR6,NUOCOR7,NUOCOR8,NUOCOR9,NUOCOR10,NUOCOR11,NUOCOR12,NUOCOR13,NUOCOR14,NUOCOR15,NUOCOR16,SUMULA444,ATUALIZADO,EHFERIADO,DESCANSOSEM,DTFECHAMENTO,PORTALRH,QTDPREV,QTDPBAT,BATIDAS);
    }
   } 
  }
  catch (Exception e) { 
   // Rethrown unchanged; the finally block still closes the result set and releases the statement
   // as the exception leaves.
   throw e; 
  }
  finally {
   // A failure closing the result set is printed and dropped, so it can't replace the original
   // exception or skip releasing the statement.
   try { 
    if (rs!=null) { 
     rs.close();
     rs=null; 
    } 
   } 
   catch (Exception e2) { 
    rs=null; 
    e2.printStackTrace(); 
   } 
   if (sql!=null) { 
    NativeSql.releaseResources(sql); 
    sql=null; 
   } 
  } 
  return obj;
 } 

    /**
     * Selects only CODEMP for the exact key and answers true when the first row has a non-null
     * CODEMP; no row gives false. The finally block runs before either return, so resources are
     * released on both outcomes.
     */
    public static boolean existsPK(JdbcWrapper jdbc,BigDecimal CODEMP,BigDecimal CODFUNC,java.sql.Timestamp DTMOV) throws Exception { 
  
  String query = "SELECT CODEMP FROM TFPRPO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV"; 
  NativeSql sql = null; 
  ResultSet rs = null; 
  try { 
   sql = new NativeSql(jdbc);
   sql.appendSql(query);
   sql.setNamedParameter("CODEMP",CODEMP);
   sql.setNamedParameter("CODFUNC",CODFUNC);
   sql.setNamedParameter("DTMOV",DTMOV);
   rs = sql.executeQuery();
   if (rs.next()) {
    BigDecimal CODEMP_aux  = rs.getBigDecimal("CODEMP");
    if (CODEMP_aux!=null) { 
     return true; 
    } 
   } 
   else { 
    return false; 
   } 
  }
  catch (Exception e) { 
   throw e; 
  }
  finally {
   try { 
    if (rs!=null) { 
     rs.close();
     rs=null; 
    } 
   } 
   catch (Exception e2) { 
    rs=null; 
    e2.printStackTrace(); 
   } 
   if (sql!=null) { 
    NativeSql.releaseResources(sql); 
    sql=null; 
   } 
  } 
  // Reached when the first row's CODEMP is null.
  return false; 

 } 

    /**
     * where is appended to the SQL text as given and each map entry is bound as a named parameter,
     * so values belong in params under :NAME placeholders rather than inside where. params must
     * not be null, as its size is read first. On a normal return the list is never null, only
     * empty when nothing matches, and unlike findByPK each object's key comes from its row.
     */
    public static java.util.List<RegistroPonto> findByCriteria(JdbcWrapper jdbc,String where,java.util.Map<String,Object> params) throws Exception { 
 
  String query = "SELECT * FROM TFPRPO WHERE "+where; 
  NativeSql sql = null; 
  ResultSet rs = null; 
  java.util.List<RegistroPonto> list = null; 
  
  try { 
   sql = new NativeSql(jdbc);
   sql.appendSql(query);
   // An empty map binds nothing, which suits a where clause that has no placeholders.
   if (params.size()>0) { 
    for (String key:params.keySet()) { 
     sql.setNamedParameter(key,params.get(key)); 
    } 
   } 
   rs = sql.executeQuery();
   list = new java.util.ArrayList<RegistroPonto>(); 
   // Objects are added in the order the database returns rows; there is no ORDER BY unless the
   // where text supplies one.
   while (rs.next()) {
   BigDecimal CODEMP  = rs.getBigDecimal("CODEMP");
   BigDecimal CODFUNC  = rs.getBigDecimal("CODFUNC");
   java.sql.Timestamp DTMOV  = rs.getTimestamp("DTMOV");
   BigDecimal ENTRADA1  = rs.getBigDecimal("ENTRADA1");
   BigDecimal SAIDA1  = rs.getBigDecimal("SAIDA1");
   BigDecimal ENTRADA2  = rs.getBigDecimal("ENTRADA2");
   BigDecimal SAIDA2  = rs.getBigDecimal("SAIDA2");
   BigDecimal ENTRADA3  = rs.getBigDecimal("ENTRADA3");
   BigDecimal SAIDA3  = rs.getBigDecimal("SAIDA3");
   BigDecimal ENTRADA4  = rs.getBigDecimal("ENTRADA4");
   BigDecimal SAIDA4  = rs.getBigDecimal("SAIDA4");
   BigDecimal ENTRADA5  = rs.getBigDecimal("ENTRADA5");
   BigDecimal SAIDA5  = rs.getBigDecimal("SAIDA5");
   BigDecimal ENTRADA6  = rs.getBigDecimal("ENTRADA6");
   BigDecimal SAIDA6  = rs.getBigDecimal("SAIDA6");
   BigDecimal ENTRADA7  = rs.getBigDecimal("ENTRADA7");
   BigDecimal SAIDA7  = rs.getBigDecimal("SAIDA7");
   BigDecimal ENTRADA8  = rs.getBigDecimal("ENTRADA8");
   BigDecimal SAIDA8  = rs.getBigDecimal("SAIDA8");
   BigDecimal NORMAL  = rs.getBigDecimal("NORMAL");
   BigDecimal FALTAS  = rs.getBigDecimal("FALTAS");
   String BHFALTA  = rs.getString("BHFALTA");
   BigDecimal ATRASOS  = rs.getBigDecimal("ATRASOS");
   BigDecimal BHATRASOS  = rs.getBigDecimal("BHATRASOS");
   BigDecimal EXTRA  = rs.getBigDecimal("EXTRA");
   BigDecimal EXCEDENTE  = rs.getBigDecimal("EXCEDENTE");
   BigDecimal DOMFER  = rs.getBigDecimal("DOMFER");
   BigDecimal NOTURNA  = rs.getBigDecimal("NOTURNA");
   BigDecimal EXTRANOT  = rs.getBigDecimal("EXTRANOT");
   BigDecimal EXCEDENTENOT  = rs.getBigDecimal("EXCEDENTENOT");
   BigDecimal DOMFERNOT  = rs.getBigDecimal("DOMFERNOT");
   BigDecimal ATESTADO  = rs.getBigDecimal("ATESTADO");
   BigDecimal LICENCA  = rs.getBigDecimal("LICENCA");
   BigDecimal COMPENSACAO  = rs.getBigDecimal("COMPENSACAO");
   BigDecimal FERIAS  = rs.getBigDecimal("FERIAS");
   BigDecimal FERIADO  = rs.getBigDecimal("FERIADO");
   BigDecimal AFASTAMENTO  = rs.getBigDecimal("AFASTAMENTO");
   BigDecimal BONIFICADO  = rs.getBigDecimal("BONIFICADO");
   BigDecimal TRABALHADO  = rs.getBigDecimal("TRABALHADO");
   BigDecimal ABSENTEISMO  = rs.getBigDecimal("ABSENTEISMO");
   BigDecimal TOTAL  = rs.getBigDecimal("TOTAL");
   BigDecimal PREVISTO  = rs.getBigDecimal("PREVISTO");
   BigDecimal MOVFOLHA  = rs.getBigDecimal("MOVFOLHA");
   String APONTAMENTOS  = rs.getString("APONTAMENTOS");
   BigDecimal CODCARGAHOR  = rs.getBigDecimal("CODCARGAHOR");
   BigDecimal SEQCARGAHORARIA  = rs.getBigDecimal("SEQCARGAHORARIA");
   BigDecimal NUOCOR  = rs.getBigDecimal("NUOCOR");
   BigDecimal NUOCOR1  = rs.getBigDecimal("NUOCOR1");
   BigDecimal NUOCOR2  = rs.getBigDecimal("NUOCOR2");
   BigDecimal NUOCOR3  = rs.getBigDecimal("NUOCOR3");
   BigDecimal NUOCOR4  = rs.getBigDecimal("NUOCOR4");
   BigDecimal NUOCOR5  = rs.getBigDecimal("NUOCOR5");
   BigDecimal NUOCOR6  = rs.getBigDecimal("NUOCOR6");
   BigDecimal NUOCOR7  = rs.getBigDecimal("NUOCOR7");
   BigDecimal NUOCOR8  = rs.getBigDecimal("NUOCOR8");
   BigDecimal NUOCOR9  = rs.getBigDecimal("NUOCOR9");
   BigDecimal NUOCOR10  = rs.getBigDecimal("NUOCOR10");
   BigDecimal NUOCOR11  = rs.getBigDecimal("NUOCOR11");
   BigDecimal NUOCOR12  = rs.getBigDecimal("NUOCOR12");
   BigDecimal NUOCOR13  = rs.getBigDecimal("NUOCOR13");
   BigDecimal NUOCOR14  = rs.getBigDecimal("NUOCOR14");
   BigDecimal NUOCOR15  = rs.getBigDecimal("NUOCOR15");
   BigDecimal NUOCOR16  = rs.getBigDecimal("NUOCOR16");
   BigDecimal SUMULA444  = rs.getBigDecimal("SUMULA444");
   String ATUALIZADO  = rs.getString("ATUALIZADO");
   String EHFERIADO  = rs.getString("EHFERIADO");
   String DESCANSOSEM  = rs.getString("DESCANSOSEM");
   java.sql.Timestamp DTALTER  = rs.getTimestamp("DTALTER");
   BigDecimal CODUSU  = rs.getBigDecimal("CODUSU");
   java.sql.Timestamp DTFECHAMENTO  = rs.getTimestamp("DTFECHAMENTO");
   String PORTALRH  = rs.getString("PORTALRH");
   BigDecimal QTDPREV  = rs.getBigDecimal("QTDPREV");
   BigDecimal QTDPBAT  = rs.getBigDecimal("QTDPBAT");
   String BATIDAS  = rs.getString("BATIDAS");
   // Same positional order as the full constructor; here CODEMP, CODFUNC and DTMOV are the values
   // read from the row.
   RegistroPonto obj = new RegistroPonto(CODEMP,CODFUNC,DTMOV,ENTRADA1,SAIDA1,ENTRADA2,SAIDA2,ENTRADA3,SAIDA3,ENTRADA4,SAIDA4,ENTRADA5,SAIDA5,ENTRADA6,SAIDA6,ENTRADA7,SAIDA7,ENTRADA8,SAIDA8,NORMAL,FALTAS,BHFALTA,ATRASOS,BHATRASOS,EXTRA,EXCEDENTE,DOMFER,NOTURNA,EXTRANOT,EXCEDENTENOT,DOMFERNOT,ATESTADO,LICENCA,COMPENSACAO,FERIAS,FERIADO,AFASTAMENTO,BONIFICADO,TRABALHADO,ABSENTEISMO,TOTAL,DTALTER,CODUSU,PREVISTO,MOVFOLHA,APONTAMENTOS,CODCARGAHOR,SEQCARGAHORARIA,NUOCOR,NUOCOR1,NUOCOR2,NUOCOR3,NUOCOR4,NUOCOR5,NUOCOR6,NUOCOR7,NUOCOR8,NUOCOR9,NUOCOR10,NUOCOR11,NUOCOR12,NUOCOR13,NUOCOR14,NUOCOR15,NUOCOR16,SUMULA444,ATUALIZADO,EHFERIADO,DESCANSOSEM,DTFECHAMENTO,PORTALRH,QTDPREV,QTDPBAT,BATIDAS);
  list.add(obj);
 } 
  }
  catch (Exception e) { 
   throw e; 
  }
  finally {
   try { 
    if (rs!=null) { 
     rs.close();
     rs=null; 
    } 
   } 
   catch (Exception e2) { 
    rs=null; 
    e2.printStackTrace(); 
   } 
   if (sql!=null) { 
    NativeSql.releaseResources(sql); 
    sql=null; 
   } 
  } 
  return list;
 } 
 
    /**
     * Answers whether any row exists for the CODEMP and CODFUNC pair on any DTMOV; it reads at
     * most the first row.
     */
    public static boolean hasData(JdbcWrapper jdbc,BigDecimal CODEMP,BigDecimal CODFUNC) throws Exception { 
  
  String query = "SELECT CODEMP FROM TFPRPO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC"; 
  NativeSql sql = null; 
  ResultSet rs = null; 
  try { 
   sql = new NativeSql(jdbc);
   sql.appendSql(query);
   sql.setNamedParameter("CODEMP",CODEMP);
   sql.setNamedParameter("CODFUNC",CODFUNC);
   rs = sql.executeQuery();
   // The branch is empty: a found row falls through to return true after the finally block
   // releases resources.
   if (rs.next()) {
   } 
   else { 
    return false; 
   } 
  }
  catch (Exception e) { 
   throw e; 
  }
  finally {
   try { 
    if (rs!=null) { 
     rs.close();
     rs=null; 
    } 
   } 
   catch (Exception e2) { 
    rs=null; 
    e2.printStackTrace(); 
   } 
   if (sql!=null) { 
    NativeSql.releaseResources(sql); 
    sql=null; 
   } 
  } 
  return true; 
 } 

    /**
     * Public write path: validates the key, then chooses between INSERT and UPDATE by looking the
     * row up first. The loaded row serves only as an existence test; this object's own fields, not
     * the stored ones, are what get written.
     */
    public void saveOrUpdate(JdbcWrapper jdbc) throws Exception { 

  try {
   // Runs first so a null key part fails with the registered error before sdf.format is handed a
   // null DTMOV.
   validatePK(); 
   // The row is stored by day only, so the lookup uses DTMOV at the start of its day.
   RegistroPonto obj = findByPK(jdbc,this.CODEMP,this.CODFUNC,new java.sql.Timestamp(sdf.parse(sdf.format(this.DTMOV)).getTime())); 
   // No row for that day leads to insert; otherwise updateByPK overwrites the existing row.
   if (obj==null) { 
    insert(jdbc); 
   }
   else { 
    updateByPK(jdbc); 
   } 
  }
  catch (Exception e) { 
   throw e; 
  }

 } 

    /**
     * Throws an IllegalArgumentException registered through SKError with code PES_E00795 when any
     * key part is null; the message lists all three values, so the missing one shows as, for
     * example, CODFUNC: null.
     */
    private void validatePK() { 
  if (this.CODEMP==null || this.CODFUNC==null || this.DTMOV==null) { 
   throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00795", new IllegalArgumentException("Erro ao realizar operação. Motivo: Elemento da PK não pode ser nulo. [CODEMP: "+this.CODEMP+" | CODFUNC: "+this.CODFUNC+" | DTMOV: "+this.DTMOV+" ]")); 
  } 
 } 

    /**
     * Reached only through saveOrUpdate, after validatePK and the lookup. Writes every column from
     * this object's fields in one INSERT, nulls included.
     */
    private void insert(JdbcWrapper jdbc) throws Exception { 
 
  String query = "INSERT INTO TFPRPO(CODEMP, CODFUNC, DTMOV, ENTRADA1, SAIDA1, ENTRADA2, SAIDA2, ENTRADA3, SAIDA3, ENTRADA4, SAIDA4, ENTRADA5, SAIDA5, ENTRADA6, SAIDA6, ENTRADA7, SAIDA7, ENTRADA8, SAIDA8, NORMAL, FALTAS, BHFALTA, ATRASOS, BHATRASOS, EXTRA, EXCEDENTE, DOMFER, NOTURNA, EXTRANOT, EXCEDENTENOT, DOMFERNOT, ATESTADO, LICENCA, COMPENSACAO, FERIAS, FERIADO, AFASTAMENTO, BONIFICADO, TRABALHADO, ABSENTEISMO, TOTAL, DTALTER, CODUSU, PREVISTO, MOVFOLHA, APONTAMENTOS, CODCARGAHOR, SEQCARGAHORARIA, NUOCOR, NUOCOR1, NUOCOR2, NUOCOR3, NUOCOR4, NUOCOR5, NUOCOR6, NUOCOR7, NUOCOR8, NUOCOR9, NUOCOR10, NUOCOR11, NUOCOR12, NUOCOR13, NUOCOR14, NUOCOR15, NUOCOR16, SUMULA444, ATUALIZADO, EHFERIADO, DESCANSOSEM, DTFECHAMENTO, PORTALRH, QTDPREV, QTDPBAT, BATIDAS)VALUES(:CODEMP, :CODFUNC, :DTMOV, :ENTRADA1, :SAIDA1, :ENTRADA2, :SAIDA2, :ENTRADA3, :SAIDA3, :ENTRADA4, :SAIDA4, :ENTRADA5, :SAIDA5, :ENTRADA6, :SAIDA6, :ENTRADA7, :SAIDA7, :ENTRADA8, :SAIDA8, :NORMAL, :FALTAS, :BHFALTA, :ATRASOS, :BHATRASOS, :EXTRA, :EXCEDENTE, :DOMFER, :NOTURNA, :EXTRANOT, :EXCEDENTENOT, :DOMFERNOT, :ATESTADO, :LICENCA, :COMPENSACAO, :FERIAS, :FERIADO, :AFASTAMENTO, :BONIFICADO, :TRABALHADO, :ABSENTEISMO, :TOTAL, :DTALTER, :CODUSU, :PREVISTO, :MOVFOLHA, :APONTAMENTOS, :CODCARGAHOR, :SEQCARGAHORARIA, :NUOCOR, :NUOCOR1, :NUOCOR2, :NUOCOR3, :NUOCOR4, :NUOCOR5, :NUOCOR6, :NUOCOR7, :NUOCOR8, :NUOCOR9, :NUOCOR10, :NUOCOR11, :NUOCOR12, :NUOCOR13, :NUOCOR14, :NUOCOR15, :NUOCOR16, :SUMULA444, :ATUALIZADO, :EHFERIADO, :DESCANSOSEM, :DTFECHAMENTO, :PORTALRH, :QTDPREV, :QTDPBAT, :BATIDAS)"; 
  NativeSql sql = null; 
  try { 
   sql = new NativeSql(jdbc);
   sql.appendSql(query);
   // Stays null when BATIDAS is null, so the column is then written as null.
   String batidasStr = null;
   // The size is checked before any statement runs, so an oversize BATIDAS aborts with PES_E00796
   // and nothing is written: 4000 characters pass, 4001 fail.
   if(this.BATIDAS!=null) {
	   batidasStr = this.BATIDAS.toString();
	   if(batidasStr.length() > 4000) {
		   throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00796", new IllegalArgumentException("Tamanho máximo do JSON de Batidas deve ser 4000 caracteres. [ Tamanho atual: "+batidasStr.length()+" ]")); 
	   }
   }
   sql.setNamedParameter("CODEMP",this.CODEMP);
   sql.setNamedParameter("CODFUNC",this.CODFUNC);
   // DTMOV goes in as its dd/MM/yyyy text, not as a Timestamp, so any time of day never reaches
   // the statement.
   sql.setNamedParameter("DTMOV",sdf.format(this.DTMOV));
   sql.setNamedParameter("ENTRADA1",this.ENTRADA1);
   sql.setNamedParameter("SAIDA1",this.SAIDA1);
   sql.setNamedParameter("ENTRADA2",this.ENTRADA2);
   sql.setNamedParameter("SAIDA2",this.SAIDA2);
   sql.setNamedParameter("ENTRADA3",this.ENTRADA3);
   sql.setNamedParameter("SAIDA3",this.SAIDA3);
   sql.setNamedParameter("ENTRADA4",this.ENTRADA4);
   sql.setNamedParameter("SAIDA4",this.SAIDA4);
   sql.setNamedParameter("ENTRADA5",this.ENTRADA5);
   sql.setNamedParameter("SAIDA5",this.SAIDA5);
   sql.setNamedParameter("ENTRADA6",this.ENTRADA6);
   sql.setNamedParameter("SAIDA6",this.SAIDA6);
   sql.setNamedParameter("ENTRADA7",this.ENTRADA7);
   sql.setNamedParameter("SAIDA7",this.SAIDA7);
   sql.setNamedParameter("ENTRADA8",this.ENTRADA8);
   sql.setNamedParameter("SAIDA8",this.SAIDA8);
   sql.setNamedParameter("NORMAL",this.NORMAL);
   sql.setNamedParameter("FALTAS",this.FALTAS);
   sql.setNamedParameter("BHFALTA",this.BHFALTA);
   sql.setNamedParameter("ATRASOS",this.ATRASOS);
   sql.setNamedParameter("BHATRASOS",this.BHATRASOS);
   sql.setNamedParameter("EXTRA",this.EXTRA);
   sql.setNamedParameter("EXCEDENTE",this.EXCEDENTE);
   sql.setNamedParameter("DOMFER",this.DOMFER);
   sql.setNamedParameter("NOTURNA",this.NOTURNA);
   sql.setNamedParameter("EXTRANOT",this.EXTRANOT);
   sql.setNamedParameter("EXCEDENTENOT",this.EXCEDENTENOT);
   sql.setNamedParameter("DOMFERNOT",this.DOMFERNOT);
   sql.setNamedParameter("ATESTADO",this.ATESTADO);
   sql.setNamedParameter("LICENCA",this.LICENCA);
   sql.setNamedParameter("COMPENSACAO",this.COMPENSACAO);
   sql.setNamedParameter("FERIAS",this.FERIAS);
   sql.setNamedParameter("FERIADO",this.FERIADO);
   sql.setNamedParameter("AFASTAMENTO",this.AFASTAMENTO);
   sql.setNamedParameter("BONIFICADO",this.BONIFICADO);
   sql.setNamedParameter("TRABALHADO",this.TRABALHADO);
   sql.setNamedParameter("ABSENTEISMO",this.ABSENTEISMO);
   sql.setNamedParameter("TOTAL",this.TOTAL);
   sql.setNamedParameter("DTALTER",this.DTALTER);
   sql.setNamedParameter("CODUSU",this.CODUSU);
   sql.setNamedParameter("PREVISTO",this.PREVISTO);
   sql.setNamedParameter("MOVFOLHA",this.MOVFOLHA);
   sql.setNamedParameter("APONTAMENTOS",this.APONTAMENTOS);
   sql.setNamedParameter("CODCARGAHOR",this.CODCARGAHOR);
   sql.setNamedParameter("SEQCARGAHORARIA",this.SEQCARGAHORARIA);
   sql.setNamedParameter("NUOCOR",this.NUOCOR);
   sql.setNamedParameter("NUOCOR1",this.NUOCOR1);
   sql.setNamedParameter("NUOCOR2",this.NUOCOR2);
   sql.setNamedParameter("NUOCOR3",this.NUOCOR3);
   sql.setNamedParameter("NUOCOR4",this.NUOCOR4);
   sql.setNamedParameter("NUOCOR5",this.NUOCOR5);
   sql.setNamedParameter("NUOCOR6",this.NUOCOR6);
   sql.setNamedParameter("NUOCOR7",this.NUOCOR7);
   sql.setNamedParameter("NUOCOR8",this.NUOCOR8);
   sql.setNamedParameter("NUOCOR9",this.NUOCOR9);
   sql.setNamedParameter("NUOCOR10",this.NUOCOR10);
   sql.setNamedParameter("NUOCOR11",this.NUOCOR11);
   sql.setNamedParameter("NUOCOR12",this.NUOCOR12);
   sql.setNamedParameter("NUOCOR13",this.NUOCOR13);
   sql.setNamedParameter("NUOCOR14",this.NUOCOR14);
   sql.setNamedParameter("NUOCOR15",this.NUOCOR15);
   sql.setNamedParameter("NUOCOR16",this.NUOCOR16);
   sql.setNamedParameter("SUMULA444",this.SUMULA444);
   sql.setNamedParameter("ATUALIZADO",this.ATUALIZADO);
   sql.setNamedParameter("EHFERIADO",this.EHFERIADO);
   sql.setNamedParameter("DESCANSOSEM",this.DESCANSOSEM);
   sql.setNamedParameter("DTFECHAMENTO",this.DTFECHAMENTO);
   sql.setNamedParameter("PORTALRH",this.PORTALRH);
   sql.setNamedParameter("QTDPREV",this.QTDPREV);
   sql.setNamedParameter("QTDPBAT",this.QTDPBAT);
   // Binds the size-checked text built above, not the JsonObject.
   sql.setNamedParameter("BATIDAS",batidasStr);
   // The affected row count is not read; failures reach the caller only as exceptions thrown by
   // NativeSql.
   sql.executeUpdate();
  }
  catch (Exception e) { 
   throw e; 
  }
  finally { 
   if (sql!=null) { 
    NativeSql.releaseResources(sql); 
    sql=null; 
   } 
  } 

 }

    /**
     * Overwrites every column of the row with this object's fields, so any field left null clears
     * the stored value; nothing is merged with the row saveOrUpdate just read.
     */
    private void updateByPK(JdbcWrapper jdbc) throws Exception { 
 
  // The SET list repeats the key columns under the same parameter names used in WHERE, so the key
  // is written with the values it is matched on.
  String query = "UPDATE TFPRPO SET CODEMP=:CODEMP, CODFUNC=:CODFUNC, DTMOV=:DTMOV, ENTRADA1=:ENTRADA1, SAIDA1=:SAIDA1, ENTRADA2=:ENTRADA2, SAIDA2=:SAIDA2, ENTRADA3=:ENTRADA3, SAIDA3=:SAIDA3, ENTRADA4=:ENTRADA4, SAIDA4=:SAIDA4, ENTRADA5=:ENTRADA5, SAIDA5=:SAIDA5, ENTRADA6=:ENTRADA6, SAIDA6=:SAIDA6, ENTRADA7=:ENTRADA7, SAIDA7=:SAIDA7, ENTRADA8=:ENTRADA8, SAIDA8=:SAIDA8, NORMAL=:NORMAL, FALTAS=:FALTAS, BHFALTA=:BHFALTA, ATRASOS=:ATRASOS, BHATRASOS=:BHATRASOS, EXTRA=:EXTRA, EXCEDENTE=:EXCEDENTE, DOMFER=:DOMFER, NOTURNA=:NOTURNA, EXTRANOT=:EXTRANOT, EXCEDENTENOT=:EXCEDENTENOT, DOMFERNOT=:DOMFERNOT, ATESTADO=:ATESTADO, LICENCA=:LICENCA, COMPENSACAO=:COMPENSACAO, FERIAS=:FERIAS, FERIADO=:FERIADO, AFASTAMENTO=:AFASTAMENTO, BONIFICADO=:BONIFICADO, TRABALHADO=:TRABALHADO, ABSENTEISMO=:ABSENTEISMO, TOTAL=:TOTAL, DTALTER=:DTALTER, CODUSU=:CODUSU, PREVISTO=:PREVISTO, MOVFOLHA=:MOVFOLHA, APONTAMENTOS=:APONTAMENTOS, CODCARGAHOR=:CODCARGAHOR, SEQCARGAHORARIA=:SEQCARGAHORARIA, NUOCOR=:NUOCOR, NUOCOR1=:NUOCOR1, NUOCOR2=:NUOCOR2, NUOCOR3=:NUOCOR3, NUOCOR4=:NUOCOR4, NUOCOR5=:NUOCOR5, NUOCOR6=:NUOCOR6, NUOCOR7=:NUOCOR7, NUOCOR8=:NUOCOR8, NUOCOR9=:NUOCOR9, NUOCOR10=:NUOCOR10, NUOCOR11=:NUOCOR11, NUOCOR12=:NUOCOR12, NUOCOR13=:NUOCOR13, NUOCOR14=:NUOCOR14, NUOCOR15=:NUOCOR15, NUOCOR16=:NUOCOR16, SUMULA444=:SUMULA444, ATUALIZADO=:ATUALIZADO, EHFERIADO=:EHFERIADO, DESCANSOSEM=:DESCANSOSEM, DTFECHAMENTO=:DTFECHAMENTO, PORTALRH=:PORTALRH, QTDPREV=:QTDPREV, QTDPBAT=:QTDPBAT, BATIDAS=:BATIDAS WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV"; 
  NativeSql sql = null; 
  try { 
   sql = new NativeSql(jdbc);
   sql.appendSql(query);
   String batidasStr = null;
   if(this.BATIDAS!=null) {
	   batidasStr = this.BATIDAS.toString();
	   // Same 4000-character check as insert, under code PES_E00797, also made before executing,
	   // so the row stays as it was.
	   if(batidasStr.length() > 4000) {
		   throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00797", new IllegalArgumentException("Tamanho máximo do JSON de Batidas deve ser 4000 caracteres. [ Tamanho atual: "+batidasStr.length()+" ]")); 
	   }
   }
   sql.setNamedParameter("CODEMP",this.CODEMP);
   sql.setNamedParameter("CODFUNC",this.CODFUNC);
   // Bound as dd/MM/yyyy text here too, and this one value also serves the WHERE, so the update
   // targets the day's row that saveOrUpdate found through its midnight Timestamp.
   sql.setNamedParameter("DTMOV",sdf.format(this.DTMOV));
   sql.setNamedParameter("ENTRADA1",this.ENTRADA1);
   sql.setNamedParameter("SAIDA1",this.SAIDA1);
   sql.setNamedParameter("ENTRADA2",this.ENTRADA2);
   sql.setNamedParameter("SAIDA2",this.SAIDA2);
   sql.setNamedParameter("ENTRADA3",this.ENTRADA3);
   sql.setNamedParameter("SAIDA3",this.SAIDA3);
   sql.setNamedParameter("ENTRADA4",this.ENTRADA4);
   sql.setNamedParameter("SAIDA4",this.SAIDA4);
   sql.setNamedParameter("ENTRADA5",this.ENTRADA5);
   sql.setNamedParameter("SAIDA5",this.SAIDA5);
   sql.setNamedParameter("ENTRADA6",this.ENTRADA6);
   sql.setNamedParameter("SAIDA6",this.SAIDA6);
   sql.setNamedParameter("ENTRADA7",this.ENTRADA7);
   sql.setNamedParameter("SAIDA7",this.SAIDA7);
   sql.setNamedParameter("ENTRADA8",this.ENTRADA8);
   sql.setNamedParameter("SAIDA8",this.SAIDA8);
   sql.setNamedParameter("NORMAL",this.NORMAL);
   sql.setNamedParameter("FALTAS",this.FALTAS);
   sql.setNamedParameter("BHFALTA",this.BHFALTA);
   sql.setNamedParameter("ATRASOS",this.ATRASOS);
   sql.setNamedParameter("BHATRASOS",this.BHATRASOS);
   sql.setNamedParameter("EXTRA",this.EXTRA);
   sql.setNamedParameter("EXCEDENTE",this.EXCEDENTE);
   sql.setNamedParameter("DOMFER",this.DOMFER);
   sql.setNamedParameter("NOTURNA",this.NOTURNA);
   sql.setNamedParameter("EXTRANOT",this.EXTRANOT);
   sql.setNamedParameter("EXCEDENTENOT",this.EXCEDENTENOT);
   sql.setNamedParameter("DOMFERNOT",this.DOMFERNOT);
   sql.setNamedParameter("ATESTADO",this.ATESTADO);
   sql.setNamedParameter("LICENCA",this.LICENCA);
   sql.setNamedParameter("COMPENSACAO",this.COMPENSACAO);
   sql.setNamedParameter("FERIAS",this.FERIAS);
   sql.setNamedParameter("FERIADO",this.FERIADO);
   sql.setNamedParameter("AFASTAMENTO",this.AFASTAMENTO);
   sql.setNamedParameter("BONIFICADO",this.BONIFICADO);
   sql.setNamedParameter("TRABALHADO",this.TRABALHADO);
   sql.setNamedParameter("ABSENTEISMO",this.ABSENTEISMO);
   sql.setNamedParameter("TOTAL",this.TOTAL);
   sql.setNamedParameter("DTALTER",this.DTALTER);
   sql.setNamedParameter("CODUSU",this.CODUSU);
   sql.setNamedParameter("PREVISTO",this.PREVISTO);
   sql.setNamedParameter("MOVFOLHA",this.MOVFOLHA);
   sql.setNamedParameter("APONTAMENTOS",this.APONTAMENTOS);
   sql.setNamedParameter("CODCARGAHOR",this.CODCARGAHOR);
   sql.setNamedParameter("SEQCARGAHORARIA",this.SEQCARGAHORARIA);
   sql.setNamedParameter("NUOCOR",this.NUOCOR);
   sql.setNamedParameter("NUOCOR1",this.NUOCOR1);
   sql.setNamedParameter("NUOCOR2",this.NUOCOR2);
   sql.setNamedParameter("NUOCOR3",this.NUOCOR3);
   sql.setNamedParameter("NUOCOR4",this.NUOCOR4);
   sql.setNamedParameter("NUOCOR5",this.NUOCOR5);
   sql.setNamedParameter("NUOCOR6",this.NUOCOR6);
   sql.setNamedParameter("NUOCOR7",this.NUOCOR7);
   sql.setNamedParameter("NUOCOR8",this.NUOCOR8);
   sql.setNamedParameter("NUOCOR9",this.NUOCOR9);
   sql.setNamedParameter("NUOCOR10",this.NUOCOR10);
   sql.setNamedParameter("NUOCOR11",this.NUOCOR11);
   sql.setNamedParameter("NUOCOR12",this.NUOCOR12);
   sql.setNamedParameter("NUOCOR13",this.NUOCOR13);
   sql.setNamedParameter("NUOCOR14",this.NUOCOR14);
   sql.setNamedParameter("NUOCOR15",this.NUOCOR15);
   sql.setNamedParameter("NUOCOR16",this.NUOCOR16);
   sql.setNamedParameter("SUMULA444",this.SUMULA444);
   sql.setNamedParameter("ATUALIZADO",this.ATUALIZADO);
   sql.setNamedParameter("EHFERIADO",this.EHFERIADO);
   sql.setNamedParameter("DESCANSOSEM",this.DESCANSOSEM);
   sql.setNamedParameter("DTFECHAMENTO",this.DTFECHAMENTO);
   sql.setNamedParameter("PORTALRH",this.PORTALRH);
   sql.setNamedParameter("QTDPREV",this.QTDPREV);
   sql.setNamedParameter("QTDPBAT",this.QTDPBAT);
   sql.setNamedParameter("BATIDAS",batidasStr);
   // The affected row count is not checked; if no row matches the day, nothing changes and no
   // error is raised.
   sql.executeUpdate();
  }
  catch (Exception e) { 
   throw e; 
  }
  finally {
   if (sql!=null) { 
    NativeSql.releaseResources(sql); 
    sql=null; 
   } 
  } 

 }

    /**
     * Removes the row for this object's key. DTMOV is bound as the Timestamp itself rather than as
     * the dd/MM/yyyy text that insert and updateByPK send, so any time of day it carries takes
     * part in the match. Deleting a key with no row is not an error.
     */
    public void deleteByPK(JdbcWrapper jdbc) throws Exception { 

  validatePK(); 
  String query = "DELETE FROM TFPRPO WHERE CODEMP=:CODEMP AND CODFUNC=:CODFUNC AND DTMOV=:DTMOV"; 
  NativeSql sql = null; 
  try { 
   validatePK(); 
   sql = new NativeSql(jdbc);
   sql.appendSql(query);
   sql.setNamedParameter("CODEMP",this.CODEMP);
   sql.setNamedParameter("CODFUNC",this.CODFUNC);
   sql.setNamedParameter("DTMOV",this.DTMOV);
   sql.executeUpdate();
  }
  catch (Exception e) { 
   throw e; 
  }
  finally {
   if (sql!=null) { 
    NativeSql.releaseResources(sql); 
    sql=null; 
   } 
  } 
 } 

    /**
     * Deletes every row matching where, and refuses to run unless where is non-empty and params
     * holds at least one entry; both refusals throw PES_E00798 before executeUpdate. A where
     * without placeholders is therefore rejected even when it is valid SQL, and a null params map
     * fails with NullPointerException at the size check before where is examined.
     */
    public static void deleteByCriteria(JdbcWrapper jdbc,String where,java.util.Map<String,Object> params) throws Exception { 

  // The text is built before the check, so a null where becomes the word null in the string; the
  // guard below stops that from being executed.
  String query = "DELETE FROM TFPRPO WHERE "+where; 
  NativeSql sql = null; 
  try { 
   sql = new NativeSql(jdbc);
   sql.appendSql(query);
   if (params.size()>0 && where!=null && !"".equals(where)) { 
    for (String key:params.keySet()) { 
     sql.setNamedParameter(key,params.get(key)); 
    } 
   } 
   else { 
    throw (IllegalArgumentException) SKError.registry(TSLevel.ERROR, "PES_E00798", new IllegalArgumentException("Condições inválidas!")); 
   } 
   // Runs only after the guard above has bound every parameter.
   sql.executeUpdate();
  }
  catch (Exception e) { 
   throw e; 
  }
  finally {
   if (sql!=null) { 
    NativeSql.releaseResources(sql); 
    sql=null; 
   } 
  } 
 } 
	public BigDecimal getCODEMP() {
		return CODEMP;
	}

	/**
	 * Key part: changing CODEMP, CODFUNC or DTMOV on a loaded object makes saveOrUpdate and
	 * deleteByPK act on the row of the new key, not the one it was read from.
	 */
	public void setCODEMP(BigDecimal cODEMP) {
		CODEMP = cODEMP;
	}

	public BigDecimal getCODFUNC() {
		return CODFUNC;
	}

	public void setCODFUNC(BigDecimal cODFUNC) {
		CODFUNC = cODFUNC;
	}

	public java.sql.Timestamp getDTMOV() {
		return DTMOV;
	}

	/**
	 * Any time of day is kept in the field; only the insert and update paths reduce it to the day.
	 */
	public void setDTMOV(java.sql.Timestamp dTMOV) {
		DTMOV = dTMOV;
	}

	public BigDecimal getENTRADA1() {
		return ENTRADA1;
	}

	public void setENTRADA1(BigDecimal eNTRADA1) {
		ENTRADA1 = eNTRADA1;
	}

	public BigDecimal getSAIDA1() {
		return SAIDA1;
	}

	public void setSAIDA1(BigDecimal sAIDA1) {
		SAIDA1 = sAIDA1;
	}

	public BigDecimal getENTRADA2() {
		return ENTRADA2;
	}

	public void setENTRADA2(BigDecimal eNTRADA2) {
		ENTRADA2 = eNTRADA2;
	}

	public BigDecimal getSAIDA2() {
		return SAIDA2;
	}

	public void setSAIDA2(BigDecimal sAIDA2) {
		SAIDA2 = sAIDA2;
	}

	public BigDecimal getENTRADA3() {
		return ENTRADA3;
	}

	public void setENTRADA3(BigDecimal eNTRADA3) {
		ENTRADA3 = eNTRADA3;
	}

	public BigDecimal getSAIDA3() {
		return SAIDA3;
	}

	public void setSAIDA3(BigDecimal sAIDA3) {
		SAIDA3 = sAIDA3;
	}

	public BigDecimal getENTRADA4() {
		return ENTRADA4;
	}

	public void setENTRADA4(BigDecimal eNTRADA4) {
		ENTRADA4 = eNTRADA4;
	}

	public BigDecimal getSAIDA4() {
		return SAIDA4;
	}

	public void setSAIDA4(BigDecimal sAIDA4) {
		SAIDA4 = sAIDA4;
	}

	public BigDecimal getENTRADA5() {
		return ENTRADA5;
	}

	public void setENTRADA5(BigDecimal eNTRADA5) {
		ENTRADA5 = eNTRADA5;
	}

	public BigDecimal getSAIDA5() {
		return SAIDA5;
	}

	public void setSAIDA5(BigDecimal sAIDA5) {
		SAIDA5 = sAIDA5;
	}

	public BigDecimal getENTRADA6() {
		return ENTRADA6;
	}

	public void setENTRADA6(BigDecimal eNTRADA6) {
		ENTRADA6 = eNTRADA6;
	}

	public BigDecimal getSAIDA6() {
		return SAIDA6;
	}

	public void setSAIDA6(BigDecimal sAIDA6) {
		SAIDA6 = sAIDA6;
	}

	public BigDecimal getENTRADA7() {
		return ENTRADA7;
	}

	public void setENTRADA7(BigDecimal eNTRADA7) {
		ENTRADA7 = eNTRADA7;
	}

	public BigDecimal getSAIDA7() {
		return SAIDA7;
	}

	public void setSAIDA7(BigDecimal sAIDA7) {
		SAIDA7 = sAIDA7;
	}

	public BigDecimal getENTRADA8() {
		return ENTRADA8;
	}

	public void setENTRADA8(BigDecimal eNTRADA8) {
		ENTRADA8 = eNTRADA8;
	}

	public BigDecimal getSAIDA8() {
		return SAIDA8;
	}

	public void setSAIDA8(BigDecimal sAIDA8) {
		SAIDA8 = sAIDA8;
	}

	public BigDecimal getNORMAL() {
		return NORMAL;
	}

	public void setNORMAL(BigDecimal nORMAL) {
		NORMAL = nORMAL;
	}

	public BigDecimal getFALTAS() {
		return FALTAS;
	}

	public void setFALTAS(BigDecimal fALTAS) {
		FALTAS = fALTAS;
	}

	public String getBHFALTA() {
		return BHFALTA;
	}

	public void setBHFALTA(String bHFALTA) {
		BHFALTA = bHFALTA;
	}

	public BigDecimal getATRASOS() {
		return ATRASOS;
	}

	public void setATRASOS(BigDecimal aTRASOS) {
		ATRASOS = aTRASOS;
	}

	public BigDecimal getBHATRASOS() {
		return BHATRASOS;
	}

	public void setBHATRASOS(BigDecimal bHATRASOS) {
		BHATRASOS = bHATRASOS;
	}

	public BigDecimal getEXTRA() {
		return EXTRA;
	}

	public void setEXTRA(BigDecimal eXTRA) {
		EXTRA = eXTRA;
	}

	public BigDecimal getEXCEDENTE() {
		return EXCEDENTE;
	}

	public void setEXCEDENTE(BigDecimal eXCEDENTE) {
		EXCEDENTE = eXCEDENTE;
	}

	public BigDecimal getDOMFER() {
		return DOMFER;
	}

	public void setDOMFER(BigDecimal dOMFER) {
		DOMFER = dOMFER;
	}

	public BigDecimal getNOTURNA() {
		return NOTURNA;
	}

	public void setNOTURNA(BigDecimal nOTURNA) {
		NOTURNA = nOTURNA;
	}

	public BigDecimal getEXTRANOT() {
		return EXTRANOT;
	}

	public void setEXTRANOT(BigDecimal eXTRANOT) {
		EXTRANOT = eXTRANOT;
	}

	public BigDecimal getEXCEDENTENOT() {
		return EXCEDENTENOT;
	}

	public void setEXCEDENTENOT(BigDecimal eXCEDENTENOT) {
		EXCEDENTENOT = eXCEDENTENOT;
	}

	public BigDecimal getDOMFERNOT() {
		return DOMFERNOT;
	}

	public void setDOMFERNOT(BigDecimal dOMFERNOT) {
		DOMFERNOT = dOMFERNOT;
	}

	public BigDecimal getATESTADO() {
		return ATESTADO;
	}

	public void setATESTADO(BigDecimal aTESTADO) {
		ATESTADO = aTESTADO;
	}

	public BigDecimal getLICENCA() {
		return LICENCA;
	}

	public void setLICENCA(BigDecimal lICENCA) {
		LICENCA = lICENCA;
	}

	public BigDecimal getCOMPENSACAO() {
		return COMPENSACAO;
	}

	public void setCOMPENSACAO(BigDecimal cOMPENSACAO) {
		COMPENSACAO = cOMPENSACAO;
	}

	public BigDecimal getFERIAS() {
		return FERIAS;
	}

	public void setFERIAS(BigDecimal fERIAS) {
		FERIAS = fERIAS;
	}

	public BigDecimal getFERIADO() {
		return FERIADO;
	}

	public void setFERIADO(BigDecimal fERIADO) {
		FERIADO = fERIADO;
	}

	public BigDecimal getAFASTAMENTO() {
		return AFASTAMENTO;
	}

	public void setAFASTAMENTO(BigDecimal aFASTAMENTO) {
		AFASTAMENTO = aFASTAMENTO;
	}

	public BigDecimal getBONIFICADO() {
		return BONIFICADO;
	}

	public void setBONIFICADO(BigDecimal bONIFICADO) {
		BONIFICADO = bONIFICADO;
	}

	public BigDecimal getTRABALHADO() {
		return TRABALHADO;
	}

	public void setTRABALHADO(BigDecimal tRABALHADO) {
		TRABALHADO = tRABALHADO;
	}

	public BigDecimal getABSENTEISMO() {
		return ABSENTEISMO;
	}

	public void setABSENTEISMO(BigDecimal aBSENTEISMO) {
		ABSENTEISMO = aBSENTEISMO;
	}

	public BigDecimal getTOTAL() {
		return TOTAL;
	}

	public void setTOTAL(BigDecimal tOTAL) {
		TOTAL = tOTAL;
	}

	public java.sql.Timestamp getDTALTER() {
		return DTALTER;
	}

	public void setDTALTER(java.sql.Timestamp dTALTER) {
		DTALTER = dTALTER;
	}

	public BigDecimal getCODUSU() {
		return CODUSU;
	}

	public void setCODUSU(BigDecimal cODUSU) {
		CODUSU = cODUSU;
	}

	public BigDecimal getPREVISTO() {
		return PREVISTO;
	}

	public void setPREVISTO(BigDecimal pREVISTO) {
		PREVISTO = pREVISTO;
	}

	public BigDecimal getMOVFOLHA() {
		return MOVFOLHA;
	}

	public void setMOVFOLHA(BigDecimal mOVFOLHA) {
		MOVFOLHA = mOVFOLHA;
	}

	public String getAPONTAMENTOS() {
		return APONTAMENTOS;
	}

	public void setAPONTAMENTOS(String aPONTAMENTOS) {
		APONTAMENTOS = aPONTAMENTOS;
	}

	public BigDecimal getCODCARGAHOR() {
		return CODCARGAHOR;
	}

	public void setCODCARGAHOR(BigDecimal cODCARGAHOR) {
		CODCARGAHOR = cODCARGAHOR;
	}

	public BigDecimal getSEQCARGAHORARIA() {
		return SEQCARGAHORARIA;
	}

	public void setSEQCARGAHORARIA(BigDecimal sEQCARGAHORARIA) {
		SEQCARGAHORARIA = sEQCARGAHORARIA;
	}

	public BigDecimal getNUOCOR() {
		return NUOCOR;
	}

	public void setNUOCOR(BigDecimal nUOCOR) {
		NUOCOR = nUOCOR;
	}

	public BigDecimal getNUOCOR1() {
		return NUOCOR1;
	}

	public void setNUOCOR1(BigDecimal nUOCOR1) {
		NUOCOR1 = nUOCOR1;
	}

	public BigDecimal getNUOCOR2() {
		return NUOCOR2;
	}

	public void setNUOCOR2(BigDecimal nUOCOR2) {
		NUOCOR2 = nUOCOR2;
	}

	public BigDecimal getNUOCOR3() {
		return NUOCOR3;
	}

	public void setNUOCOR3(BigDecimal nUOCOR3) {
		NUOCOR3 = nUOCOR3;
	}

	public BigDecimal getNUOCOR4() {
		return NUOCOR4;
	}

	public void setNUOCOR4(BigDecimal nUOCOR4) {
		NUOCOR4 = nUOCOR4;
	}

	public BigDecimal getNUOCOR5() {
		return NUOCOR5;
	}

	public void setNUOCOR5(BigDecimal nUOCOR5) {
		NUOCOR5 = nUOCOR5;
	}

	public BigDecimal getNUOCOR6() {
		return NUOCOR6;
	}

	public void setNUOCOR6(BigDecimal nUOCOR6) {
		NUOCOR6 = nUOCOR6;
	}

	public BigDecimal getNUOCOR7() {
		return NUOCOR7;
	}

	public void setNUOCOR7(BigDecimal nUOCOR7) {
		NUOCOR7 = nUOCOR7;
	}

	public BigDecimal getNUOCOR8() {
		return NUOCOR8;
	}

	public void setNUOCOR8(BigDecimal nUOCOR8) {
		NUOCOR8 = nUOCOR8;
	}

	public BigDecimal getNUOCOR9() {
		return NUOCOR9;
	}

	public void setNUOCOR9(BigDecimal nUOCOR9) {
		NUOCOR9 = nUOCOR9;
	}

	public BigDecimal getNUOCOR10() {
		return NUOCOR10;
	}

	public void setNUOCOR10(BigDecimal nUOCOR10) {
		NUOCOR10 = nUOCOR10;
	}

	public BigDecimal getNUOCOR11() {
		return NUOCOR11;
	}

	public void setNUOCOR11(BigDecimal nUOCOR11) {
		NUOCOR11 = nUOCOR11;
	}

	public BigDecimal getNUOCOR12() {
		return NUOCOR12;
	}

	public void setNUOCOR12(BigDecimal nUOCOR12) {
		NUOCOR12 = nUOCOR12;
	}

	public BigDecimal getNUOCOR13() {
		return NUOCOR13;
	}

	public void setNUOCOR13(BigDecimal nUOCOR13) {
		NUOCOR13 = nUOCOR13;
	}

	public BigDecimal getNUOCOR14() {
		return NUOCOR14;
	}

	public void setNUOCOR14(BigDecimal nUOCOR14) {
		NUOCOR14 = nUOCOR14;
	}

	public BigDecimal getNUOCOR15() {
		return NUOCOR15;
	}

	public void setNUOCOR15(BigDecimal nUOCOR15) {
		NUOCOR15 = nUOCOR15;
	}

	public BigDecimal getNUOCOR16() {
		return NUOCOR16;
	}

	public void setNUOCOR16(BigDecimal nUOCOR16) {
		NUOCOR16 = nUOCOR16;
	}

	public BigDecimal getSUMULA444() {
		return SUMULA444;
	}

	public void setSUMULA444(BigDecimal sUMULA444) {
		SUMULA444 = sUMULA444;
	}

	public String getATUALIZADO() {
		return ATUALIZADO;
	}

	/**
	 * Accepts any text; the key-only constructor's "N" is the only value this class itself puts in
	 * ATUALIZADO, EHFERIADO or DESCANSOSEM.
	 */
	public void setATUALIZADO(String aTUALIZADO) {
		ATUALIZADO = aTUALIZADO;
	}

	public String getEHFERIADO() {
		return EHFERIADO;
	}

	public void setEHFERIADO(String eHFERIADO) {
		EHFERIADO = eHFERIADO;
	}

	public String getDESCANSOSEM() {
		return DESCANSOSEM;
	}

	public void setDESCANSOSEM(String dESCANSOSEM) {
		DESCANSOSEM = dESCANSOSEM;
	}

	public java.sql.Timestamp getDTFECHAMENTO() {
		return DTFECHAMENTO;
	}

	public void setDTFECHAMENTO(java.sql.Timestamp dTFECHAMENTO) {
		DTFECHAMENTO = dTFECHAMENTO;
	}

	public String getPORTALRH() {
		return PORTALRH;
	}

	public void setPORTALRH(String pORTALRH) {
		PORTALRH = pORTALRH;
	}

	public BigDecimal getQTDPREV() {
		return QTDPREV;
	}

	public void setQTDPREV(BigDecimal qTDPREV) {
		QTDPREV = qTDPREV;
	}

	public BigDecimal getQTDPBAT() {
		return QTDPBAT;
	}

	public void setQTDPBAT(BigDecimal qTDPBAT) {
		QTDPBAT = qTDPBAT;
	}

	/**
	 * Returns the held JsonObject itself, so changes the caller makes to it are what insert and
	 * updateByPK later serialize and size-check.
	 */
	public JsonObject getBATIDAS() {
		return BATIDAS;
	}

	/**
	 * Takes text, not a JsonObject, and converts it as the full constructor does; text that can't
	 * be converted clears BATIDAS to null instead of throwing, so the next save writes null for
	 * it.
	 */
	public void setBATIDAS(String BATIDAS) {
		try {
			this.BATIDAS = JsonUtils.convertStringToJsonObject(BATIDAS);
		}catch(Exception e) {
			this.BATIDAS = null;  
		}
	}
	

}

/*
 * Holds one optional cfg string for an individual FGTS statement and builds that statement's
 * default layout as Gson JSON. toJson and fromJson carry only cfg. getDefaultConfiguration builds
 * a separate fixed tree whose single key "demonstrativoLayoutFields" lists label, value and span
 * entries. Each value is formula text kept as a plain string, and nothing here evaluates it.
 * Several formulas store names through MemSetVar that later entries read through MemGetVar, so the
 * order of entries in the array matters to whatever consumes it.
 */
package br.com.meldaria.pes.model.configuration;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

public class FolhaDemonstrativoIndividualFGTSConfig implements FolhaConfiguration {

    /**
     * Package-private and null on a new instance; only fromJson fills it, and it does so on a
     * fresh copy rather than on this object.
     */
    String cfg;

    @Override
    public JsonObject toJson() {
        JsonObject jsonObject = new JsonObject();
        // Gson's addProperty stores a null string as JsonNull, so a null cfg round-trips: this
        // writes "cfg": null and fromJson reads it back as null.
        jsonObject.addProperty("cfg", this.cfg);
        return jsonObject;
    }

    /**
     * Returns a new instance of this class and leaves this object
     * unchanged. Input that is not a JSON object makes getAsJsonObject throw.
     */
    @Override
    public FolhaConfiguration fromJson(String json) {
        FolhaDemonstrativoIndividualFGTSConfig config = new FolhaDemonstrativoIndividualFGTSConfig();
        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(json).getAsJsonObject();
        // Covers both a missing key, where get returns null, and an explicit JSON null, on which
        // getAsString would throw. Other primitives are taken in their string form, and an object
        // value still makes getAsString throw.
        if (jsonObject.get("cfg") != null && !jsonObject.get("cfg").isJsonNull()) {
            config.cfg = jsonObject.get("cfg").getAsString();
        } else {
            config.cfg = null;
        }
        return config;
    }

    @Override
    public JsonObject getDefaultConfiguration() {
        // Built fresh on each call, so a caller may change the returned tree without affecting
        // later calls.
        JsonObject cfg = new JsonObject();
        JsonArray fields = new JsonArray();
        JsonObject obj = new JsonObject();

        //<editor-fold defaultstate="collapsed" desc="Table INFO">
        JsonObject info = new JsonObject();
        info.addProperty("banco", "CAIXA");
        info.addProperty("titulo", "Guia de Recolhimento Rescisório do FGTS e da Contribuição Social");
        //</editor-fold>
        //<editor-fold defaultstate="collapsed" desc="Config Fields">
        obj = new JsonObject();
        // Each entry gets its own new JsonObject because fields.add keeps the reference, and
        // reusing one object would leave every slot pointing at the last entry. Every entry here
        // uses span 1, and its value is either a single source field or an expression.
        obj.addProperty("label", "02-Razão Social / Nome");
        obj.addProperty("value", "Campos.RAZAOSOCIAL");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "03-CNPJ/CEI");
        obj.addProperty("value", "Empresa.INSCRICAO");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "04-Pessoa para Contato");
        obj.addProperty("value", "Empresa.CONTATO");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "DDD/Telefone");
        obj.addProperty("value", "Empresa.TELEFONE");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "05-Endereço (logradouro, No, andar, apartamento)");
        obj.addProperty("value", "Campos.ENDERECO_EMPRESA + ', ' + Campos.NUM_END_EMP");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "06-Bairro");
        obj.addProperty("value", "Empresa.BAIRRO");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "07-Município");
        obj.addProperty("value", "Empresa.MUNICIPIO");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "08-UF");
        obj.addProperty("value", "Empresa.UF");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "09-CEP");
        obj.addProperty("value", "Empresa.CEP");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "10-Tomador de Serviço (CNPJ/CEI)");
        obj.addProperty("value", "Campos.CGCCPF_TOMADOR");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "11-Tomador de Serviço (Razão Social)");
        obj.addProperty("value", "Campos.NOME_TOMADOR");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "12-FPAS");
        obj.addProperty("value", "Empresa.FPAS");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "13-Simples");
        obj.addProperty("value", "Empresa.OPT_SIMPLES");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "14-CNAE");
        obj.addProperty("value", "Empresa.CNAE");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "15-Nome do Trabalhador");
        obj.addProperty("value", "Campos.NOMEFUNC");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "16-No do PIS/PASEP");
        obj.addProperty("value", "Campos.PIS");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "17-Data Admissão");
        obj.addProperty("value", "Campos.DTADM");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "18-Cat");
        obj.addProperty("value", "Campos.CATEGORIA_FGTS");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "19-Data Movimentação");
        obj.addProperty("value", "Campos.DTDEM");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "Cod");
        obj.addProperty("value", "Campos.CODIGO_GOV");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "20-Aviso Prévio");
        obj.addProperty("value", "Variaveis.AvisoPrevio");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "21-Rec.Dissídio/Acordo Data homologação/publicação");
        obj.addProperty("value", "Variaveis.Dissidio");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "22-Data de Nascimento");
        obj.addProperty("value", "Campos.DTNASC");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "23-Carteira de Trabalho (No /Série)");
        obj.addProperty("value", "Campos.NUMCPS + ' ' + Campos.SERIECPS");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "24-Data Opção");
        obj.addProperty("value", "Campos.DATAOPCAO");
        obj.addProperty("span", 1);
        fields.add(obj);

        obj = new JsonObject();
        obj.addProperty("label", "25-Mês Anterior a Rescisão");
        // Field 25 stores under 'varCampo25' the event sum for Referencia shifted by -1 through
        // FSOMAMES, over payroll types 'N,F,D'. It does so only when ImpMesAnt is 'S' and that sum
        // is above zero, and otherwise stores 0. Fields 28 and 29 read 'varCampo25', so this entry
        // stays ahead of them.
        obj.addProperty("value", "MemSetVar('varCampo25',TRUNCFOL(IF((Variaveis.ImpMesAnt = 'S') AND (FSomaEve(Campos.CODEMP,Campos.CODFUNC,FSOMAMES(Variaveis.Referencia,(-1)),'N,F,D',Eventos.MesAnterior) > 0),FSomaEve(Campos.CODEMP,Campos.CODFUNC,FSOMAMES(Variaveis.Referencia,(-1)),'N,F,D',Eventos.MesAnterior), 0), 2))");
        obj.addProperty("span", 1);
        fields.add(obj);
        obj = new JsonObject();
        obj.addProperty("label", "26-Mês de Rescisão");
        // When the TipoFolha sum is positive, field 26 adds the 'F' sum, plus the 'D' sum only
        // when MES of the reference is 12. For example, 3000 + 500 with a 'D' sum of 250 gives
        // 3750 in month 12 and 3500 in month 11. A first sum of zero or below yields 0 whatever
        // the others hold.
        obj.addProperty("value", "MemSetVar('varCampo26',TRUNCFOL(IF(FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,Variaveis.TipoFolha,Eventos.MesRescisao) > 0,FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,Variaveis.TipoFolha,Eventos.MesRescisao) + FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,'F',Eventos.MesRescisao) + IF(MES(DTOC(Variaveis.Referencia)) =12,FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,'D',Eventos.MesRescisao),0),0),2))");
        obj.addProperty("span", 1);
        fields.add(obj);
        obj = new JsonObject();
        obj.addProperty("label", "27-Aviso Prévio Indenizado");
        // Field 27 keeps the Indenizacoes sum when it is positive and 0 otherwise, stored as
        // 'varCampo27' for fields 28 and 29.
        obj.addProperty("value", "MemSetVar('varCampo27',TRUNCFOL(IF(FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,Variaveis.TipoFolha,Eventos.Indenizacoes) > 0,FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,Variaveis.TipoFolha,Eventos.Indenizacoes),0),2))");
        obj.addProperty("span", 1);
        fields.add(obj);
        obj = new JsonObject();
        obj.addProperty("label", "28-Saldo para Fins Rescisórios");
        // Field 28 is 0 when the MULTAFGTS lookup is 0. Otherwise it takes SaldoFGTS if positive,
        // else the SDOFINSRESC lookup, and adds fields 25, 26 and 27, each multiplied by the rate
        // over 100. PER_FGTS_MENOR is the rate when VINCULO is 55, and PER_FGTS otherwise. The
        // three products are also stored as 'varCampo30', 'varCampo31' and 'varCampo32'. For
        // example, a rate of 8 turns a field 25 of 1000 into 80.
        obj.addProperty("value", "MemSetVar('varCampo28',TRUNCFOL(IF((FBE(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,Variaveis.TipoFolha,Eventos.MULTAFGTS) = 0),0,(IF(Variaveis.SaldoFGTS > 0,Variaveis.SaldoFGTS,FBE(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,Variaveis.TipoFolha,Eventos.SDOFINSRESC)) +MemSetVar('varCampo30',TRUNCFOL(((MemGetVar('varCampo25') * IF(Campos.VINCULO = 55,Empresa.PER_FGTS_MENOR, Empresa.PER_FGTS))/100),2)) + (MemSetVar('varCampo31',TRUNCFOL((MemGetVar('varCampo26') * IF((Campos.VINCULO = 55),Empresa.PER_FGTS_MENOR, Empresa.PER_FGTS)/100),2))) + (MemSetVar('varCampo32',TRUNCFOL((MemGetVar('varCampo27') * IF((Campos.VINCULO = 55),Empresa.PER_FGTS_MENOR, Empresa.PER_FGTS)/100),2))))),2))");
        obj.addProperty("span", 1);
        fields.add(obj);
        obj = new JsonObject();
        obj.addProperty("label", "29-Somatório(campos 25 a 28)");
        // Field 29 only reads back the four stored values, so it depends on fields 25 to 28
        // running first. For example, 1000 + 3500 + 2000 + 5000 gives 11500.
        obj.addProperty("value", "MemGetVar('varCampo25') + MemGetVar('varCampo26') + MemGetVar('varCampo27') + MemGetVar('varCampo28')");
        obj.addProperty("span", 1);
        fields.add(obj);
        obj = new JsonObject();
        obj.addProperty("label", "30-Mês Anterior a Rescisão");
        // Field 30 adds JAMMESANTERIOR and ENCMESANTERIOR to the 'varCampo30' product from field
        // 28 and stores the sum as 'varCampo30Total' for field 34.
        obj.addProperty("value", "MemSetVar('varCampo30Total',TRUNCFOL(MemGetVar('varCampo30') + VlrEncargos.JAMMESANTERIOR + VlrEncargos.ENCMESANTERIOR,2))");
        obj.addProperty("span", 1);
        fields.add(obj);
        obj = new JsonObject();
        obj.addProperty("label", "31-Mês de Rescisão");
        // Field 31 recomputes field 26's sum inline and multiplies it by the same VINCULO-based
        // rate over 100. For example, 3500 at a rate of 8 gives 280.
        obj.addProperty("value", "MemSetVar('varCampo26',TRUNCFOL(IF(FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,Variaveis.TipoFolha,Eventos.MesRescisao) > 0,((FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,Variaveis.TipoFolha,Eventos.MesRescisao) + FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,'F',Eventos.MesRescisao) + IF(MES(DTOC(Variaveis.Referencia)) = 12,FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,'D',Eventos.MesRescisao),0)) * (IF(Campos.VINCULO = 55,Empresa.PER_FGTS_MENOR, Empresa.PER_FGTS)/100)),0),2))");
        obj.addProperty("span", 1);
        fields.add(obj);
        obj = new JsonObject();
        obj.addProperty("label", "32-Aviso Prévio Indenizado");
        // Field 32 adds JAMINDENIZACAO and ENCINDENIZACAO to 'varCampo32' and stores the sum as
        // 'varCampo32Total' for field 34.
        obj.addProperty("value", "MemSetVar('varCampo32Total',TRUNCFOL(MemGetVar('varCampo32') + VlrEncargos.JAMINDENIZACAO + VlrEncargos.ENCINDENIZACAO,2))");
        obj.addProperty("span", 1);
        fields.add(obj);
        obj = new JsonObject();
        obj.addProperty("label", "33-Multa Rescisória");
        // Field 33 multiplies field 28 plus three JAM amounts by 0.20 when CAUSAAFAST is 76 or the
        // trimmed CODIGO_GOV is 'I5', and by 0.40 otherwise, then adds JAMMULTA and ENCMULTA. For
        // example, a base of 5000 with zero extras gives 1000 or 2000.
        obj.addProperty("value", "MemSetVar('varCampo33',TRUNCFOL(((MemGetVar('varCampo28') + VlrEncargos.JAMINDENIZACAO + VlrEncargos.JAMMESATUAL + VlrEncargos.JAMMESANTERIOR) * IF((Campos.CAUSAAFAST = 76) OR (Trim(Campos.CODIGO_GOV) = 'I5'),0.20,0.40)) + VlrEncargos.JAMMULTA + VlrEncargos.ENCMULTA,2))");
        obj.addProperty("span", 1);
        fields.add(obj);
        obj = new JsonObject();
        obj.addProperty("label", "34-Total a Recolher");
        // Field 34 stores as 'varTOTAL' the sum of 'varCampo30Total', field 31's formula
        // recomputed inline, 'varCampo32Total' and 'varCampo33'. For example, 100 + 280 + 160 +
        // 2000 gives 2540.
        obj.addProperty("value", "MemSetVar('varTOTAL',MemGetVar('varCampo30Total') + MemSetVar('varCampo26',TRUNCFOL(IF(FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,Variaveis.TipoFolha,Eventos.MesRescisao) > 0,((FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,Variaveis.TipoFolha,Eventos.MesRescisao) + FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,'F',Eventos.MesRescisao) + IF(MES(DTOC(Variaveis.Referencia)) = 12,FSomaEve(Campos.CODEMP,Campos.CODFUNC,Variaveis.Referencia,'D',Eventos.MesRescisao),0)) * (IF(Campos.VINCULO = 55,Empresa.PER_FGTS_MENOR, Empresa.PER_FGTS)/100)),0),2)) + MemGetVar('varCampo32Total') + MemGetVar('varCampo33'))");
        obj.addProperty("span", 1);
        fields.add(obj);
        //</editor-fold>

        cfg.add("demonstrativoLayoutFields", fields);

        return cfg;
    }
}

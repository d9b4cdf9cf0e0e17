/*
 * Tests the payroll bank remittance service. The first test lists the payrolls that can go into a
 * bank file. The second writes that file from a layout stored in TSIREM and TSIIRE. It feeds the
 * records from getRegistros straight into gerarArquivoRemessa, then enlarges one record's declared
 * size to make the length check fail.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.service;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.jupiter.api.Test;

class GeracaoArquivoRemessaFolhaSPTest {

    @Test
    void onlyPaidPayrollsWithABankAccountAreOffered() throws Throwable {
        // Only employee 1 has bank, agency and account. Both employees have a payroll with
        // DTPAGAMENTO set, so the single record offered must be his.
        update("INSERT INTO TSIBCO (CODBCO, NOMEBCO) VALUES (9500, 'Banco 9500')");
        update("INSERT INTO TSIAGE (CODBCO, CODAGE, NOMEAGE) VALUES (9500, '0001', 'Agencia Centro')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODBCO, CODAGE, CODCTABCO) VALUES (9500, 1, 'Com conta', 9500, '0001', '12345')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC) VALUES (9500, 2, 'Sem conta')");
        for (int f = 1; f <= 2; f++) {
            update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, DTPAGAMENTO) VALUES (9500, :F, DATE '2026-11-01', 'F', 3500, DATE '2026-12-05')", "F", f);
        }

        // codEmp is sent as a string, and jsonInfo is empty.
        JsonArray registros = service("GeracaoArquivoRemessaFolhaSP.getRegistros", "{\"codEmp\": \"9500\", \"jsonInfo\": {}}").getAsJsonArray("registrosRemessa");
        assertEquals(1, registros.size());
        JsonObject registro = registros.get(0).getAsJsonObject();
        assertEquals("Com conta", registro.get("nomeFunc").getAsString());
        // SALLIQ 3500 comes back as the text "3500", without decimals.
        assertEquals("3500", registro.get("salLiq").getAsString());
        assertEquals("Agencia Centro", registro.get("nomeAge").getAsString());
        // The payment date 2026-12-05 comes back as dd/MM/yyyy.
        assertEquals("05/12/2026", registro.get("dataPagamento").getAsString());
    }

    @Test
    void bankFileIsWrittenFromTheRemittanceLayout() throws Throwable {
        // Company 9660, with ELISA as its only employee, account 445566 at agency 12345 and a net
        // pay of 2345.67.
        update("INSERT INTO TSIEMP (CODEMP, NOMEFANTASIA, RAZAOSOCIAL, CGC) VALUES (9660, 'EMP9660', 'EMPRESA 9660', '11222333000181')");
        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, CODBCO, CODAGE, CODCTABCO, TIPCONTA) VALUES (9660, 1, 'ELISA', 9660, '12345', '445566', 'C')");
        update("INSERT INTO TFPBAS (CODEMP, CODFUNC, REFERENCIA, TIPFOLHA, SALLIQ, DTPAGAMENTO) VALUES (9660, 1, DATE '2026-11-01', 'N', 2345.67, DATE '2026-12-05')");
        // SEQREM 41 is the account's last remittance number.
        update("INSERT INTO TSICTA (CODCTABCOINT, DESCRICAO, CODBCO, CODAGE, CODCTABCO, SEQREM, REMFINAL) VALUES (9660, 'CONTA 9660', 9660, '12345', '778899', 41, 999)");
        // layout 9660: header 9661, employee detail 9662, trailer 9663
        update("INSERT INTO TSIREM (MODULO, CODIGO, CODPAI, ATIVO, ANALITICO, TAMREGISTRO, INICARQREM) VALUES ('F', 9660, 0, 'S', 'N', 0, 'FOL')");
        // Each entry is record code, ANALITICO flag and TAMREGISTRO. The sizes 22, 28 and 15 equal
        // the sums of that record's item sizes below: 1+12+5+4, 1+6+8+1+6+1+1+4 and 1+4+10.
        String[][] registros = {{"9661", "N", "22"}, {"9662", "S", "28"}, {"9663", "N", "15"}};
        for (String[] r : registros) {
            update("INSERT INTO TSIREM (MODULO, CODIGO, CODPAI, ATIVO, ANALITICO, TAMREGISTRO) VALUES ('F', :C, 9660, 'S', :A, :T)", "C", Integer.valueOf(r[0]), "A", r[1], "T", Integer.valueOf(r[2]));
        }
        // Each item is record code, type, field, size and decimals, and a quoted field such as '0'
        // is written literally. In the expected file, E fields are left-aligned and space-padded
        // (ELISA becomes "ELISA "). A fields are zero-padded on the left, with decimals kept as
        // digits: 2345.67 in size 8 with 2 decimals gives 00234567.
        String[][] itens = {{"9661", "A", "'0'", "1", "0"}, {"9661", "E", "RAZAO_SOCIAL", "12", "0"}, {"9661", "A", "CONTA", "5", "0"}, {"9661", "A", "NROREMESSA", "4", "0"},
            {"9662", "A", "'1'", "1", "0"}, {"9662", "E", "NOME_FUNC", "6", "0"}, {"9662", "A", "SALARIO_LIQUIDO", "8", "2"}, {"9662", "A", "DIGITO_AGENCIA_FUNC", "1", "0"},
            {"9662", "A", "CONTA_FUNCIONARIO", "6", "0"}, {"9662", "A", "DIGITO_CONTA_FUNC", "1", "0"}, {"9662", "E", "TIPO_CONTA_FUNC", "1", "0"}, {"9662", "A", "NROSEQUENCIAL", "4", "0"},
            {"9663", "A", "'9'", "1", "0"}, {"9663", "A", "TOTALDETALHE", "4", "0"}, {"9663", "A", "VALORTOTALLIQUIDO", "10", "2"}};
        // Sequences run from 1 to 15 across all three records, below the 99 used for line ends.
        int sequencia = 0;
        for (String[] c : itens) {
            update("INSERT INTO TSIIRE (MODULO, CODIGO, SEQUENCIA, TIPO, CAMPO, TAMANHO, QTDDEC) VALUES ('F', :C, :S, :T, :F, :TAM, :D)",
                    "C", Integer.valueOf(c[0]), "S", ++sequencia, "T", c[1], "F", c[2], "TAM", Integer.valueOf(c[3]), "D", Integer.valueOf(c[4]));
        }
        // A FIMLINHA item of size 0 at sequence 99 ends each record, and each one matches a \r\n
        // in the expected file.
        for (String[] r : registros) {
            update("INSERT INTO TSIIRE (MODULO, CODIGO, SEQUENCIA, TIPO, CAMPO, TAMANHO, QTDDEC) VALUES ('F', :C, 99, 'A', 'FIMLINHA', 0, 0)", "C", Integer.valueOf(r[0]));
        }
        // The records listed for company 9660 are passed back unchanged inside the generation
        // request.
        String pedido = "{\"registros\": " + service("GeracaoArquivoRemessaFolhaSP.getRegistros", "{\"codEmp\": \"9660\", \"jsonInfo\": {}}").getAsJsonArray("registrosRemessa")
                + ", \"codLayout\": 9660, \"codConta\": 9660, \"dataPagamentoArquivo\": \"05/12/2026\"}";
        JsonObject gerado = service("GeracaoArquivoRemessaFolhaSP.gerarArquivoRemessa", pedido).getAsJsonObject("result");
        // The name joins the layout's prefix FOL with remittance number 42, one above the
        // account's SEQREM of 41.
        assertEquals("FOL_000042.REM", gerado.get("nomeArquivo").getAsString());
        // Header: 0, EMPRESA 9660, 77889 (the first five digits of 778899), 0042. Detail: 1,
        // "ELISA ", 00234567, 5 (last digit of agency 12345), 044556 and 6 (account 445566 split
        // into number and digit), C, 0001. Trailer: 9, 0001 detail records, 0000234567 total.
        assertEquals("0EMPRESA 9660778890042\r\n1ELISA 0023456750445566C0001\r\n900010000234567\r\n",
                new String(java.util.Base64.getDecoder().decode(gerado.get("arquivo").getAsString()), java.nio.charset.StandardCharsets.UTF_8));
        // The trailer's items add up to 15, so declaring 16 makes generation refuse the file and
        // answer errorMsg instead of result.
        update("UPDATE TSIREM SET TAMREGISTRO = 16 WHERE MODULO = 'F' AND CODIGO = 9663");
        JsonObject erro = service("GeracaoArquivoRemessaFolhaSP.gerarArquivoRemessa", pedido);
        assertTrue(erro.get("errorMsg").getAsString().endsWith("O Tamanho do Registro 9663, é diferente do especificado para o arquivo."), erro.toString());
    }
}

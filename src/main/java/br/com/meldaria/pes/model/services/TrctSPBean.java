/*
 * Serves a fixed catalogue of TRCT form field instructions as JSON through a session bean method.
 * A static initializer turns each raw, multi-line text block into a TRCT entry. Each entry's
 * constructor splits the block into a field name and a one-line description. The entries are kept
 * in one class-wide list that every bean instance shares. getListaCamposTrct reads that list in
 * insertion order, wraps the entries as name/description objects and hands the result to the
 * ServiceContext as the response. No method shown here changes the list after class
 * initialization.
 */
package br.com.meldaria.pes.model.services;

import br.com.meldaria.modelcore.util.BaseSPBean;
import br.com.meldaria.ws.ServiceContext;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

import javax.ejb.SessionBean;

/**
 * Session bean that answers one service call with the TRCT field catalogue. It reads nothing from
 * the request; its only data is the static list built when the class is loaded.
 */
public class TrctSPBean extends BaseSPBean implements SessionBean {

    /**
     * Value holder for one form field: the label before the first hyphen and the flattened
     * instruction text after it. Both fields are written only by the constructor, and the service
     * method copies them straight into the JSON output.
     */
    private static class TRCT {
        /**
         * Field label such as "Campo 31" or "Campo 56.1", trimmed of surrounding spaces; it
         * becomes the "nome" property of the JSON entry.
         */
        public String nome;
        /**
         * Instruction text with all line breaks turned into single spaces; it becomes the
         * "descricao" property of the JSON entry.
         */
        public String descricao;

        // Splits "Campo N - text" at the first hyphen and flattens the text into a single line
        public TRCT(String pdfText) {
            // Only the first hyphen counts, so later hyphens in the text stay in the description.
            // The input must contain a hyphen: indexOf would return -1, and substring(0, -1) would
            // throw StringIndexOutOfBoundsException. Because this runs inside the static
            // initializer, that exception would make class initialization fail.
            int breakId = pdfText.indexOf("-");
            // Example: for "Campo 31 - Informar..." the hyphen sits at index 9, so substring(0, 9)
            // is "Campo 31 " and trim leaves "Campo 31".
            this.nome = pdfText.substring(0, breakId).trim();
            // The steps run in a fixed order. Trim first strips leading and trailing whitespace,
            // including a trailing "\r\n", so no stray space is left at either end. Removing "\r"
            // then turns each "\r\n" into "\n", and each "\n" becomes one space. Runs of two or
            // more whitespace characters then collapse to one, which also absorbs spaces that sat
            // next to a line break.
            this.descricao = pdfText.substring(breakId +1)
                    .trim()
                    .replace("\r", "")
                    .replace("\n", " ")
                    .replaceAll("\\s{2,}", " ");
        }

        /**
         * Renders an entry as "nome: descricao", e.g. "Campo 51: Na coluna "Valor", informar o
         * valor...".
         */
        @Override
        public String toString() {
            // Plain concatenation; a null name or description would print as "null", though the
            // constructor always assigns both.
            return nome + ": " + descricao;
        }
    }


    /**
     * Static, so one list is shared by all instances of the bean. It is filled once by the
     * initializer below, in the order the add calls appear, and that order is the order of the
     * JSON array returned to callers.
     */
    private static List<TRCT> trcts = new ArrayList<TRCT>();
    static {
        // Trace: the block splits at index 9 into "Campo 31" and a description. In the description
        // each "\r\n" becomes one space, and the final "\r\n" is removed by trim before
        // replacement. The hyphen inside the quoted code "999.000.000.00000-3" lies after the
        // first hyphen and so stays in the description.
        trcts.add(new TRCT("Campo 31 - Informar o código sindical. Em caso de não\r\n" +
                "haver entidade representativa da categoria do trabalhador, informar o\r\n" +
                "código \"999.000.000.00000-3\", relativo à Conta Especial Emprego e\r\n" +
                "Salário. Em caso de trabalhador rural, o campo deverá permanecer em branco.\r\n"));
        // This text holds several hyphens, in "0035-00" and around "Ministério do Trabalho". Only
        // the one after "Campo 32" splits it, so the CNPJ and name stay whole in the description.
        trcts.add(new TRCT("Campo 32 - Informar o CNPJ e o nome da entidade sindical\r\n" +
                "laboral. Em caso de não haver entidade representativa da categoria do\r\n" +
                "trabalhador, informar: 37.115.367/0035-00 - Ministério do Trabalho e\r\n" +
                "Emprego - MTE."));
        trcts.add(new TRCT("Campo 50 - Informar o saldo líquido de dias de salário\r\n" +
                "(número de dias do mês até o afastamento, descontadas as faltas e o\r\n" +
                "DSR referente às semanas não integralmente trabalhadas). Na coluna\r\n" +
                "\"Valor\", informar o valor devido a título de Saldo líquido de Salários."));
        trcts.add(new TRCT("Campo 51 - Na coluna \"Valor\", informar o valor referente às\r\n" +
                "comissões devidas no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 52 - Na coluna \"Valor\", informar o valor referente à\r\n" +
                "gratificação devida no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 53 - Na coluna \"Valor\", informar o valor referente ao\r\n" +
                "adicional de insalubridade devido no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 54 - Na coluna \"Valor\", informar o valor referente ao\r\n" +
                "adicional de periculosidade devido no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 55 - Informar o total de horas noturnas trabalhadas\r\n" +
                "no mês e o percentual incidente sobre estas horas noturnas. Na coluna\r\n" +
                "\"Valor\", informar o valor referente ao adicional noturno devido no\r\n" +
                "mês do afastamento do trabalhador."));
        // Field labels may carry a sub-number such as "56.1". The label is taken as-is up to the
        // hyphen, so "Campo 56.1" is stored verbatim.
        trcts.add(new TRCT("Campo 56.1 - Informar total de horas extras trabalhadas no\r\n" +
                "mês e o percentual incidente sobre estas horas extras. Caso existam\r\n" +
                "percentuais diversos, poderão ser criados os subitens 56.2, 56.3... Na\r\n" +
                "coluna \"Valor\", informar o valor referente às horas extras devidas no\r\n" +
                "mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 57 - Na coluna \"Valor\", informar o valor referente às\r\n" +
                "gorjetas devidas no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 58 - Na coluna \"Valor\", informar o valor referente ao\r\n" +
                "Descanso Semanal Remunerado (DSR) devido no mês do afastamento\r\n" +
                "do trabalhador horista ou diarista. No caso de o salário ser mensal,\r\n" +
                "informar o pagamento do DSR devido quando da última semana\r\n" +
                "integralmente trabalhada."));
        trcts.add(new TRCT("Campo 59 - Na coluna \"Valor\", informar o valor referente ao\r\n" +
                "Reflexo do DSR sobre Salário Variável devido no mês do afastamento\r\n" +
                "do trabalhador."));
        trcts.add(new TRCT("Campo 60 - Na coluna \"Valor\", informar o valor referente à\r\n" +
                "Multa prevista no Art. 477, § 8º/CLT, se devida."));
        trcts.add(new TRCT("Campo 61 - Na coluna \"Valor\", informar o valor referente à\r\n" +
                "Multa Art. 479/CLT, se devida."));
        trcts.add(new TRCT("Campo 62 - Na coluna \"Valor\", informar o valor referente ao\r\n" +
                "Salário-Família devido no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 63 - Na coluna \"Valor\", informar o valor referente ao\r\n" +
                "Décimo-Terceiro Salário Proporcional devido no mês do afastamento\r\n" +
                "do trabalhador."));
        // The line break after "Décimo-" becomes a space when flattened, so the stored description
        // reads "Décimo- Terceiro". This hyphen does not affect the split, since the one after
        // "Campo 64.1" comes first.
        trcts.add(new TRCT("Campo 64.1 - Informar o exercício a que se refere o Décimo-\r\n" +
                "Terceiro Salário. Caso exista mais de um exercício devido, poderão\r\n" +
                "ser criados os subitens 64.2, 64.3.... Na coluna \"Valor\", informar o\r\n" +
                "valor devido ao trabalhador.\r\n"));
        trcts.add(new TRCT("Campo 65 - Na coluna \"Valor\", informar o valor referente a\r\n" +
                "Férias Proporcionais devidas ao trabalhador."));
        trcts.add(new TRCT("Campo 66.1 - Informar o período aquisitivo a que se refere\r\n" +
                "as Férias Vencidas, no formato DD/MM/AAAA. Caso exista mais de\r\n" +
                "um exercício devido, poderão ser criados os subitens 66.2, 66.3,... Na\r\n" +
                "coluna \"Valor\", informar o valor devido ao trabalhador."));
        // Two lines join with one space, giving "Per. Aquisitivo ____a____." The underscores are
        // kept literally because no step in the constructor touches them.
        trcts.add(new TRCT("Campo 67 - Rubrica Férias Vencidas (Reflexo/Dobra) Per.\r\n" +
                "Aquisitivo ____a____. Informar o período aquisitivo a\r\n" +
                "que se refere o Reflexo/Dobra das Férias Vencidas, no formato\r\n" +
                "AAAA. Caso exista mais de um exercício devido, criar os subitens\r\n" +
                "67.1, 67.2, 67.3... Na coluna \"Valor\", informar o valor devido ao\r\n" +
                "trabalhador."));
        trcts.add(new TRCT("Campo 68 - Na coluna \"Valor\", informar o valor correspondente\r\n" +
                "a 1/3 da soma dos valores relativos aos campos 65, 66, 67\r\n" +
                "e 71."));
        trcts.add(new TRCT("Campo 69 - Na coluna \"Valor\", informar o valor correspondente\r\n" +
                "ao Aviso Prévio Indenizado, se for o caso."));
        trcts.add(new TRCT("Campo 70 - Na coluna \"Valor\", informar o valor correspondente\r\n" +
                "ao Décimo-Terceiro Salário incidente sobre o Aviso Prévio\r\n" +
                "Indenizado."));
        trcts.add(new TRCT("Campo 71 - Na coluna \"Valor\", informar o valor correspondente\r\n" +
                "às Férias incidentes sobre o Aviso Prévio Indenizado."));
        trcts.add(new TRCT("Campo 72 - Percentagem. Na coluna \"Valor\", informar o\r\n" +
                "valor referente às percentagens devidas no mês do afastamento do\r\n" +
                "trabalhador."));
        trcts.add(new TRCT("Campo 73 - Prêmios. Na coluna \"Valor\", informar o valor\r\n" +
                "referente aos prêmios devidos no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 74 - Viagens. Na coluna \"Valor\", informar o valor\r\n" +
                "referente às viagens devidas no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 75 - Sobreaviso _____ horas _____%. Informar o\r\n" +
                "número de horas de sobreaviso e o percentual devido. Na coluna\r\n" +
                "\"Valor\", informar o valor referente a sobreavisos devidos no mês do\r\n" +
                "afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 75 - Sobreaviso _____ horas _____%. Informar o\r\n" +
                "número de horas de sobreaviso e o percentual devido. Na coluna\r\n" +
                "\"Valor\", informar o valor referente a sobreavisos devidos no mês do\r\n" +
                "afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 76 - Prontidão _____ horas _____%. Informar o\r\n" +
                "número de horas de prontidão e o percentual devido. Na coluna\r\n" +
                "\"Valor\", informar o valor referente a prontidão devida no mês do\r\n" +
                "afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 77 - Adicional Tempo Serviço. Na coluna \"Valor\",\r\n" +
                "informar o valor referente a adicional por tempo de serviço devido no\r\n" +
                "mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 77 - Adicional Tempo Serviço. Na coluna \"Valor\",\r\n" +
                "informar o valor referente a adicional por tempo de serviço devido no\r\n" +
                "mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 78 - Adicional por Transferência de Localidade de\r\n" +
                "Trabalho. Na coluna \"Valor\", informar o valor referente a adicional\r\n" +
                "por transferência de localidade de trabalho devido no mês do afastamento\r\n" +
                "do trabalhador."));
        trcts.add(new TRCT("Campo 79 - Salário Família Excedente ao Valor Legal. Na\r\n" +
                "coluna \"Valor\", informar o valor referente a salário família excedente\r\n" +
                "ao valor legal devido no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 80 - Abono/Gratificação de Férias Excedente ______\r\n" +
                "Dias Salário. Na coluna \"Valor\", informar o valor referente a abono/\r\n" +
                "gratificação de férias, desde que excedente a 20 dias de salário,\r\n" +
                "concedido em virtude de cláusula contratual, de regulamento da empresa\r\n" +
                "ou de convenção ou acordo coletivo, devido no mês do afastamento\r\n" +
                "do trabalhador."));
        // The hyphen before "Excedente" comes after the first one, so the label is "Campo 81" and
        // the description starts with "Valor Global Diárias para Viagem - Excedente".
        trcts.add(new TRCT("Campo 81 - Valor Global Diárias para Viagem - Excedente\r\n" +
                "50% Salário. Na coluna \"Valor\", informar o valor referente a diárias\r\n" +
                "para viagem, pelo seu valor global, quando excederem a cinquenta\r\n" +
                "por cento da remuneração do empregado, desde que não haja prestação\r\n" +
                "de contas no montante gasto, devidas no mês do afastamento do\r\n" +
                "trabalhador."));
        trcts.add(new TRCT("Campo 82 - Ajuda de Custo Art. 470/CLT. Na coluna \"Valor\",\r\n" +
                "informar o valor referente a ajuda de custo Art. 470/CLT devida\r\n" +
                "no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 83 - Etapas. Marítimos. Na coluna \"Valor\", informar\r\n" +
                "o valor referente a etapas marítimos devidas no mês do afastamento\r\n" +
                "do trabalhador."));
        trcts.add(new TRCT("Campo 84 - Licença-Prêmio Indenizada. Na coluna \"Valor\",\r\n" +
                "informar o valor referente a licença-prêmio indenizada devida no mês\r\n" +
                "do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 85 - Quebra de Caixa. Na coluna \"Valor\", informar o\r\n" +
                "valor referente a quebra de caixa devida no mês do afastamento do\r\n" +
                "trabalhador."));
        trcts.add(new TRCT("Campo 86 - Participação nos Lucros ou Resultados. Na coluna\r\n" +
                "\"Valor\", informar o valor referente a participação nos lucros ou\r\n" +
                "resultados devida no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 87 - Indenização a Título de Incentivo à Demissão.\r\n" +
                "Na coluna \"Valor\", informar o valor referente a indenização a título\r\n" +
                "de incentivo à demissão devida no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 88 - Salário Aprendizagem. Na coluna \"Valor\", informar\r\n" +
                "o valor referente a bolsa aprendizagem devida no mês do\r\n" +
                "afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 89 - Abonos Desvinculados do Salário. Na coluna\r\n" +
                "\"Valor\", informar o valor referente a abonos desvinculados do salário\r\n" +
                "devidos no mês do afastamento do trabalhador;"));
        trcts.add(new TRCT("Campo 90 - Ganhos Eventuais Desvinculados do Salário. Na\r\n" +
                "coluna \"Valor\", informar o valor referente a ganhos eventuais desvinculados\r\n" +
                "do salário devidos no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 91 - Reembolso Creche. Na coluna \"Valor\", informar\r\n" +
                "o valor referente a reembolso creche devido no mês do afastamento\r\n" +
                "do trabalhador."));
        trcts.add(new TRCT("Campo 92 - Reembolso Babá. Na coluna \"Valor\", informar o\r\n" +
                "valor referente a reembolso babá devido no mês do afastamento do\r\n" +
                "trabalhador."));
        trcts.add(new TRCT("Campo 93 - Gratificação Semestral. Na coluna \"Valor\", informar\r\n" +
                "o valor referente a gratificação semestral devida no mês do\r\n" +
                "afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 94 - Salário do Mês Anterior à Rescisão. Na coluna\r\n" +
                "\"Valor\", informar o valor referente a salário do mês anterior à rescisão\r\n" +
                "ainda não pago, devido no mês do afastamento do trabalhador."));
        // A line break that falls inside a word is handled like any other and becomes a space. The
        // stored description therefore reads "Dis criminar o nome da verba".
        trcts.add(new TRCT("Campo 95 - Na coluna \"Valor\", informar o valor referente a\r\n" +
                "outras verbas devidas no mês do afastamento do trabalhador. Caso\r\n" +
                "exista mais de uma verba, criar os subitens 95.1, 95.2, 95.3.... Dis\r\n" +
                "criminar\r\n" +
                "o nome da verba na coluna Rubrica."));
        trcts.add(new TRCT("Campo 96 - Indenização Art. 9º, Lei nº 7.238/84. Na coluna\r\n" +
                "\"Valor\", informar o valor referente a indenização do Art. 9º, Lei n.º\r\n" +
                "7.238/84 (demissão na véspera da data base) devida no mês do afastamento\r\n" +
                "do trabalhador."));
        trcts.add(new TRCT("Campo 97 - Indenização Férias Escolares. Na coluna \"Valor\",\r\n" +
                "informar o valor referente a indenização férias escolares devida\r\n" +
                "no mês do afastamento do trabalhador."));
        // "476-A" contains a hyphen, but it appears after the separator following "Campo 98", so
        // the label is still "Campo 98".
        trcts.add(new TRCT("Campo 98 - Multa do Art. 476-A, §5° da CLT. Na coluna\r\n" +
                "\"Valor\", informar o valor referente a multa do Art. 476-A, § 5º, da\r\n" +
                "CLT devida no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 99 - Na coluna \"Valor\", informar o valor referente ao\r\n" +
                "saldo devedor da rescisão contratual, a fim de que o valor rescisório\r\n" +
                "não fique negativo."));
        trcts.add(new TRCT("Campo 100 - Na coluna \"Valor\", informar o valor referente a\r\n" +
                "pensão alimentícia descontada no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 101 - Na coluna \"Valor\", informar o valor referente a\r\n" +
                "adiantamento salarial descontado no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 102 - Na coluna \"Valor\", informar o valor referente a\r\n" +
                "adiantamento de 13º salário descontado no mês do afastamento do\r\n" +
                "trabalhador."));
        trcts.add(new TRCT("Campo 103 - Na coluna \"Valor\", informar o valor referente\r\n" +
                "ao aviso prévio indenizado descontado no mês do afastamento do\r\n" +
                "trabalhador."));
        trcts.add(new TRCT("Campo 104 - Na coluna \"Valor\", informar o valor referente a\r\n" +
                "indenização Art. 480 CLT descontada no mês do afastamento do\r\n" +
                "trabalhador."));
        trcts.add(new TRCT("Campo 105 - Na coluna \"Valor\", informar o valor referente a\r\n" +
                "empréstimo em consignação descontado no mês do afastamento do\r\n" +
                "trabalhador."));
        trcts.add(new TRCT("Campo 106 - Vale-Transporte. Na coluna \"Valor\", informar o\r\n" +
                "valor referente a vale-transporte adiantado, não utilizado e não restituído,\r\n" +
                "descontado no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 107 - Reembolso do Vale-Transporte. Na coluna \"Valor\",\r\n" +
                "informar o valor referente a reembolso do vale-transporte descontado\r\n" +
                "no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 108 - Vale-Alimentação. Na coluna \"Valor\", informar\r\n" +
                "o valor referente a vale-alimentação adiantado e não restituído, descontado\r\n" +
                "no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 109 - Reembolso do Vale-Alimentação. Na coluna\r\n" +
                "\"Valor\", informar o valor referente a reembolso do vale-alimentação\r\n" +
                "descontado no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 110 - Contribuição para o FAPI. Na coluna \"Valor\",\r\n" +
                "informar o valor referente a contribuição para o FAPI descontado no\r\n" +
                "mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 111 - Contr. Sindical Laboral. Na coluna \"Valor\",\r\n" +
                "informar o valor referente a contribuição sindical laboral descontada\r\n" +
                "no mês do afastamento do trabalhador."));
        // The trailing "\r\n" after "lhador." is removed by trim, so the description ends in
        // "lhador." with no trailing space.
        trcts.add(new TRCT("Campo 112.1 - Na coluna \"Valor\", informar o valor referente\r\n" +
                "a Previdência Social descontada no mês do afastamento do traba\r\n" +
                "lhador.\r\n"));
        trcts.add(new TRCT("Campo 112.2 - Na coluna \"Valor\", informar o valor referente\r\n" +
                "a Previdência Social sobre o 13º Salário descontada no mês do afas\r\n" +
                "tamento\r\n" +
                "do trabalhador."));
        trcts.add(new TRCT("Campo 113 - Contr. Previdência Complementar. Na coluna\r\n" +
                "\"Valor\", informar o valor referente a contribuição previdência complementar\r\n" +
                "descontada no mês do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 114.1 - Na coluna \"Valor\", informar o valor referente\r\n" +
                "a IRRF descontado no mês do afastamento do trabalhador.\r\n"));
        // Here "referente " ends with a space and the next line starts with two spaces. After "\r"
        // is dropped and "\n" becomes a space, that gives a run of four spaces, which the \s{2,}
        // step collapses to one: "referente a IRRF".
        trcts.add(new TRCT("Campo 114.2 - Na coluna \"Valor\", informar o valor referente \r\n" +
                "  a IRRF sobre 13º Salário descontado no mês do afastamento do\r\n" +
                "trabalhador. Caso exista IR sobre Participação nos Lucros ou Re\r\n" +
                "sultados\r\n" +
                "e/ou Complem. IRRF, ref. Rendimento Total Receb. Mês\r\n" +
                "Quitação Rescisão, poderão ser criados os subitens 114.3 e 114.4. Na\r\n" +
                "coluna \"Valor\", informar o valor referente a IRRF sobre participação\r\n" +
                "nos lucros ou resultados descontado no mês do afastamento do tra\r\n" +
                "balhador\r\n" +
                "e/ou o valor referente a Complementação do IRRF, referente\r\n" +
                "ao rendimento total recebido no mês de quitação da rescisão."));
        trcts.add(new TRCT("Campo 115.1 - Na coluna \"Valor\", informar o valor referente\r\n" +
                "a outros descontos realizados no mês do afastamento do trabalhador.\r\n" +
                "Caso exista mais de um desconto, poderão ser criados os subitens\r\n" +
                "115.2; 115.3.... Discriminar o nome do desconto na coluna Des\r\n" +
                "conto."));
        // The label is "Campo 116". The text "Valor Líquido de TRCT Quitado - Decisão Judicial"
        // keeps its inner hyphen in the description.
        trcts.add(new TRCT("Campo 116 - Valor Líquido de TRCT Quitado - Decisão\r\n" +
                "Judicial. Na coluna \"Valor\", informar o valor referente a desconto de\r\n" +
                "valor líquido de TRCT quitado - decisão judicial descontado no mês\r\n" +
                "do afastamento do trabalhador."));
        trcts.add(new TRCT("Campo 118 - Comp. Dias Salário Férias - Mês Anterior\r\n" +
                "Rescisão. Na coluna \"Valor\", informar o valor referente a compensação\r\n" +
                "de dias de salário de férias referentes ao mês do afastamento,\r\n" +
                "pagos no mês anterior à rescisão (Art. 145/CLT)."));
        trcts.add(new TRCT("Campo 150 - Assinatura do empregador ou de seu representante\r\n" +
                "devidamente habilitado."));
        trcts.add(new TRCT("Campo 151 - Assinatura do trabalhador. Em caso de analfabeto,\r\n" +
                "deverá ser inserida a digital."));
        trcts.add(new TRCT("Campo 152 - Assinatura do responsável legal do trabalhador.\r\n" +
                "Em caso de analfabeto, deverá ser inserida a digital."));
        // A single-line text: trim and the replacements leave it unchanged apart from the split,
        // giving "Campo 153" and "Carimbo e assinatura do assistente."
        trcts.add(new TRCT("Campo 153 - Carimbo e assinatura do assistente."));
        trcts.add(new TRCT("Campo 154 - Identificar o nome, endereço e telefone do\r\n" +
                "órgão que prestou a assistência ao empregado. Quando for entidade\r\n" +
                "sindical, deverá, também, ser informado o número do seu registro no\r\n" +
                "Ministério do Trabalho e Emprego."));
        trcts.add(new TRCT("Campo 155 - Ressalvas realizadas pelo assistente. Caso não\r\n" +
                "caibam no campo, poderão ser continuadas no verso ou em folha à\r\n" +
                "parte. Constar do campo 155 que a complementação consta em outro\r\n" +
                "local."));
        // Last entry of the catalogue; it appears last in the JSON array because entries keep
        // insertion order.
        trcts.add(new TRCT("Campo 156 - Prestar informações, conforme instruções expedidas\r\n" +
                "pela Caixa Econômica Federal."));
    }

    /**
     * Builds a JSON object whose single key "listaCampoTrct" holds an array with one {"nome",
     * "descricao"} object per list entry, in list order. For example, the first element is
     * {"nome":"Campo 31","descricao":"Informar o código sindical. ..."}. The ServiceContext is
     * used only to set the response; no request data is read. The result is the same on every
     * call.
     */
    public void getListaCamposTrct(ServiceContext ctx) {
        // A fresh array is made on each call, so responses never share JSON nodes with each other
        // or with the static list.
        JsonArray result = new JsonArray();
        // Index loop over the shared list; it only reads, so the list's order and content pass
        // through unchanged. If the list were empty, the response would carry an empty array.
        for (int i = 0; i <  trcts.size(); i++) {
            JsonObject resultJson = new JsonObject();
            // Strings are copied into JSON primitives here, so the response does not hold the TRCT
            // objects themselves.
            resultJson.addProperty("nome", trcts.get(i).nome);
            resultJson.addProperty("descricao", trcts.get(i).descricao);
            result.add(resultJson);
        }
        // The array is wrapped in an object under a named key rather than sent as a bare array;
        // callers read the list from "listaCampoTrct".
        JsonObject listaCampoTrct = new JsonObject();
        listaCampoTrct.add("listaCampoTrct", result);
        // Hands the finished object to the context as this call's JSON response; the method itself
        // returns nothing.
        ctx.setJsonResponse(listaCampoTrct);
    }
}

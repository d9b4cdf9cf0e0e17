/*
 * Holds the fixed Portuguese texts and keys that the spreadsheet importer shares. These are the
 * reasons and guidance strings placed in JSON error entries, the table and column names the
 * validators match against, and lowercase fragments of database error messages that
 * trataExceptionsDB looks for at the start of an exception message.
 */
package br.com.meldaria.pes.model.folha.importador;

public interface ImportadorConstants {

   /**
    * MOTIVO_ERRO and MSG_ERRO each carry one %s placeholder, so they are meant to go through
    * String.format with one argument.
    */
   String MOTIVO_ERRO = "Valor inválido da coluna %s";
   String TRATATIVA_ERRO = "Verifique a formatação da tabela e insira esta linha novamente. ";
   String TRATATIVA_DATA_ERRO = "Utilize os formatos: data (dd/mm/aaaa) Ex: 01/12/2000 - data e hora "
         + "(dd/mm/aaaa hh:mm:ss) Ex: 01/12/2000 00:00:00";
   String TRATATIVA_ESPACO_BRANCO_ERRO = "Lembre-se de verificar se existem espaços em branco nessa coluna! ";
   String MSG_ERRO = "Existem dados inseridos na tabela com tipagem diferente do respectivo campo na tabela! "
         + "Tipo esperado: %s.";

   /**
    * Defaults for reason and guidance; trataExceptionsDB keeps the guidance it is given unless the
    * database message starts with one of the fragments below.
    */
   String MOTIVO_INSERT_DEFAULT = "Erro ao inserir registro";
   String MOTIVO_PKFK_DEFAULT = "Violação de Integridade";
   String TRATATIVA_INSERT_DEFAULT = "Caso a mensagem de erro não seja suficiente, entre em contato com o suporte.";
   String TRATATIVA_PKFK_DEFAULT = "Verifique se o registro já foi inserido no banco de dados ou se possui "
         + "dependência com outro registro ainda não importado.";
   String TRATATIVA_DATEBETWEEN = "Formato de data inválido ou data fora do período permitido pelo sistema, "
         + "verifique as datas informadas na planilha.";
   String TRATAIVA_DATATRUNCATION = "Valor inserido é maior que o permitido. "
         + "Verifique os valores informados em cada coluna da planilha.";
   String TRATATIVA_FK_ERROR = "Esse registro precisa de uma outra tabela ainda não importada. "
         + "Verificar e corrigir a dependência.";
   String TRATATIVA_PK_ERROR = "Se o registro já foi importado exclua a linha da planilha, caso contrário, "
         + "verifique as informações da planilha e realize o ajuste.";
   String MSG_PK_ERROR = "Tentativa de importação de um registro já existente no banco de dados";

   /**
    * Table names are upper case because ImportadorValidador.validar upper-cases the incoming table
    * name before comparing it with getTable().
    */
   String TFPOCO = "TFPOCO";
   String TFPHFU = "TFPHFU";
   String TFPFUN = "TFPFUN";
   String TFPFER = "TFPFER";
   String TFPDPD = "TFPDPD";

   /**
    * Column names are compared with DadosTabela.getCampo() using exact, case-sensitive equals.
    */
   String DTINIAQUI = "DTINIAQUI";
   String CODFUNC = "CODFUNC";
   String CODEMP = "CODEMP";
   String REFERENCIA = "REFERENCIA";
   String DTINICOCOR = "DTINICOCOR";
   String CPF = "CPF";
   String PIS = "PIS";

   /**
    * These fragments must stay lowercase, because trataExceptionsDB lowercases the exception
    * message and tests them with startsWith. Text that appears in the middle of a message never
    * matches.
    */
   String ORA_02291 = "ora-02291";
   String ORA_00001 = "ora-00001";
   String SQLSERVER_PRIMARYKEY = "violação da restrição primary key";
   String SQLSERVER_FOREIGNKEY = "a instrução insert conflitou com a restrição do foreign key";
   String SQLSERVER_DATEBETWEEN = "only dates between";
   String SQLSERVER_DATEBETWEEN2 = "um ou mais valores estão fora do intervalo de valores para o tipo de dados datetime2";

   String SQLSERVER_DATATRUNCATION = "data truncation";
   String SQLSERVER_DATATRUNCATION2 = "erro de estouro aritmético";
}

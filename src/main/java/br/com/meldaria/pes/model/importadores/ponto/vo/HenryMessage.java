package br.com.meldaria.pes.model.importadores.ponto.vo;

/**
 * One message of the Henry clock protocol: message index, command code, error code and the
 * command data (fields separated by "]").
 */
public class HenryMessage {
    /**
     * All parts are kept as text. data is not split here, so its fields stay joined by "]".
     */
    private String index;
    private String command;
    private String erro;
    private String data;

    /**
     * Nothing is checked, so null or empty parts are stored as given.
     */
    public HenryMessage(String index, String command, String erro, String data) {
        this.index = index;
        this.command = command;
        this.erro = erro;
        this.data = data;
    }

    public String getIndex() {
        return index;
    }

    public void setIndex(String index) {
        this.index = index;
    }

    public String getCommand() {
        return command;
    }

    public void setCommand(String command) {
        this.command = command;
    }

    public String getErro() {
        return erro;
    }

    public void setErro(String erro) {
        this.erro = erro;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}

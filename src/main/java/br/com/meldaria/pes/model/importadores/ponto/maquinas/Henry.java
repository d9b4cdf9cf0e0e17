/*
 * Importer for Henry clocks over a plain TCP socket. openSession connects to the configured IP and
 * port and, when authentication is on, runs an RSA-encoded login that carries a per-instance AES
 * key. startImportation then requests AFD records in batches of up to 100, starting at the last
 * stored NSR, joins them, passes the text to writeAFD and runs importaAFD. closeSession closes the
 * socket. ImportadorPontoUtil builds and parses every frame, and the message field holds the
 * latest request or reply between steps.
 */
package br.com.meldaria.pes.model.importadores.ponto.maquinas;

import br.com.meldaria.jape.dao.JdbcWrapper;
import br.com.meldaria.pes.model.importadores.ponto.util.ImportadorPontoUtil;
import br.com.meldaria.pes.model.importadores.ponto.vo.HenryMessage;
import br.com.meldaria.pes.model.importadores.ponto.vo.PontoConfig;
import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import com.google.gson.JsonArray;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Henry extends ImportaPontoImpl implements ImportaPonto {

    private Socket socket;
    private OutputStream outputStream;
    private InputStream inputStream;
    private PontoConfig configuration;
    private ImportadorPontoUtil pontoUtil;
    private HenryMessage message;
    private String aesKey;

    private static final int SERVER_TIME_OUT = 3000;
    private static final String HENRY_ERROR_MSG = "Henry ERROR: %s";

    private static final String MAX_COUNT_REG_RECEIVE = "100]";
    private static final String DEFAULT_HENRY_BODY = "00+RR+00+";
    private static final String OBTER_POR_NSR = "N";

    public Henry(final JdbcWrapper jdbcWrapper, final PontoConfig configuration) throws Exception {
        super(jdbcWrapper, configuration);
        this.configuration = configuration;
        this.pontoUtil = new ImportadorPontoUtil();
        // Generated once per instance and sent to the clock at login, then passed as the key
        // argument to loadHeader and loadObject while authentication is on.
        this.aesKey = ImportadorPontoUtil.generateAESKey();
        this.message = new HenryMessage("", "", "", "");
    }

    private void openSocket() {
        socket = new Socket();
        InetSocketAddress inet = new InetSocketAddress(configuration.getIpAdress(), configuration.getPort());
        // A failed connect is only printed; the streams then stay null, and sendData returns
        // false.
        try {
            socket.connect(inet, SERVER_TIME_OUT);
            outputStream = socket.getOutputStream();
            inputStream = socket.getInputStream();

        } catch (IOException e) {
            System.out.println(String.format(HENRY_ERROR_MSG, e.getMessage()));
            e.printStackTrace();
        }
    }

    private void sendAuthCommand() throws Exception {

        int i = 0;
        String modulus = "";
        String exp = "";

        // The first frame carries index 01, command RA and the still empty data of the message
        // built in the constructor.
        this.message.setIndex("01");
        this.message.setCommand("RA");
        this.message.setErro("00");
        char[] result = ImportadorPontoUtil.loadHeader(this.message.getIndex().toCharArray(), this.message.getCommand().toCharArray(),
                this.message.getData().toCharArray(), "");

        sendData(result);
        result = getResponse();

        this.message = ImportadorPontoUtil.loadObject(result, "");

        // The reply data is expected as two ]-separated fields, modulus then exponent; any other
        // count leaves both empty.
        final String[] parameters = String.valueOf(this.message.getData()).split("\\]");
        if (parameters.length == 2) {
            modulus = parameters[i++];
            exp = parameters[i++];
        }

        // The credentials and the AES key are joined with ] after a leading 1 and encoded with the
        // clock's RSA values; openSession then checks the reply's erro field.
        String message = String.format("1]%s]%s]%s", configuration.getUser(), configuration.getPass(), aesKey);
        message = ImportadorPontoUtil.encodeRSA(modulus, exp, message);
        result = ImportadorPontoUtil.loadHeader("01".toCharArray(), "EA".toCharArray(), message.toCharArray(), "");
        sendData(result);
        result = getResponse();
        this.message = ImportadorPontoUtil.loadObject(result, "");
    }

    private boolean sendData(final char[] data) {
        try {
            if (outputStream == null)
                return false;

            // Each char is cut to its low 8 bits, so only values up to 255 are sent unchanged.
            byte[] temp = new byte[data.length];
            int i = 0;
            for (char chr : data) {
                temp[i] = (byte) (chr & 0xFF);
                i++;
            }

            outputStream.write(temp);
            outputStream.flush();

            return true;
        } catch (Exception e) {
            System.out.println(String.format(HENRY_ERROR_MSG, e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    private char[] getResponse() throws Exception {
        int attemps = 0;

        // Polls up to four times, sleeping one second after each empty check, so about four
        // seconds with no data throws PES_E01425. It returns only the bytes available at the
        // moment of the check.
        while (attemps <= 3) {
            attemps++;

            int i = inputStream.available();
            if (i > 0) {
                char[] temp = new char[i];
                for (int j = 0; j < i; j++) {
                    temp[j] = (char) (inputStream.read() & 0xFF);
                }

                return temp;
            }

            Thread.sleep(1000);
        }
        throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01425", new Exception("Não foi possivel conectar com o relogio de ponto"));
    }

    /**
     * Integer.parseInt throws NumberFormatException for a non-numeric erro, which callers handle
     * like any other failure.
     */
    private void validateStatus(final String result) throws Exception {

        // The status is the reply's error field (loadObject's erro, e.g. "00"); a non-zero value
        // throws PES_E01426.
        int status = Integer.parseInt(result);
        if (status != 0) {
            throw (Exception) SKError.registry(TSLevel.ERROR, "PES_E01426", new Exception("Não foi possivel conectar ao relógio de ponto"));
        }
    }

    @Override
    public boolean openSession() {
        openSocket();

        // Without authentication, no login exchange takes place and true is returned.
        if (configuration.isUseAuth()) {
            try {
                sendAuthCommand();
                validateStatus(message.getErro());
                return true;
            } catch (Exception e) {
                System.out.println(String.format(HENRY_ERROR_MSG, e.getMessage()));
                e.printStackTrace();
                return false;
            }
        }

        return true;
    }

    @Override
    public boolean startImportation() {

        try {
            int lastNSR = configuration.getLastNsr();
            char[] result = makeDataRequest(lastNSR);

            sendData(result);

            String afdContent = "";
            // Starts at 100 to enter the loop; the loop continues only while a reply holds exactly
            // 100 lines, the batch size requested.
            int dataCount = 100;
            while (dataCount == 100) {
                char[] responseData = getResponse();
                message = ImportadorPontoUtil.loadObject(responseData, isAuthenticated());

                validateStatus(message.getErro());

                // The second ]-separated field of the reply data holds the AFD lines, separated by
                // newlines.
                String[] data = message.getData().split("\\]");
                String[] lines = data[1].split("\n");
                dataCount = lines.length;

                if (dataCount > 0) {
                    afdContent += data[1] + "\n";

                    String last = lines[dataCount - 1];
                    // The next request uses the NSR parsed from the last line received; e.g. a
                    // batch ending at NSR 350 sends a request with 350.
                    char[] dataRequest = makeDataRequest(pontoUtil.obterDadosAfd(last).getNrs());
                    sendData(dataRequest);
                }
            }

            // Batches are joined with newlines, and the text is trimmed before writeAFD.
            writeAFD(afdContent.trim());
            importaAFD();
            return true;

        } catch (Exception e) {
            System.out.println(String.format(HENRY_ERROR_MSG, e.getMessage()));
            e.printStackTrace();
            return false;
        }
    }

    private char[] makeDataRequest(final int lastNSR) {
        // With lastNSR 250 the data becomes 00+RR+00+N]100]]250. Building the request also
        // replaces the shared message field.
        String obterPorNsr = String.format("%s%s]%s]", DEFAULT_HENRY_BODY, OBTER_POR_NSR, MAX_COUNT_REG_RECEIVE);
        message = pontoUtil.constructMessage(obterPorNsr.concat(Integer.toString(lastNSR)).toCharArray());
        return ImportadorPontoUtil.loadHeader(message.getIndex().toCharArray(), message.getCommand().toCharArray(),
                message.getData().toCharArray(), isAuthenticated());
    }

    private String isAuthenticated() {
        // Returns the AES key when authentication is on, otherwise an empty string; every frame
        // built or parsed after login uses this value as its key argument.
        return configuration.isUseAuth() ? aesKey : "";
    }

    @Override
    public void closeSession() {

        try {
            socket.close();
        } catch (IOException e) {
            System.out.println(String.format(HENRY_ERROR_MSG, e.getMessage()));
            e.printStackTrace();
        }
    }

    @Override
    public JsonArray getErros() {
        return null;
    }
}

/*
 * Runs ImportadorPontoJob end to end against a clock played by a loopback socket and checks what
 * the job stores. In the first test a daemon thread acts as the device. It records each framed
 * request in a queue and answers the first request with one page built by
 * ImportadorPontoUtil.loadHeader. The main thread reads the queue only after the job returns. Each
 * test that turns the import on inserts the IMPORTABATIDASAUT config and an active TFPEQP row,
 * then deletes or deactivates both in a finally block, so a run with no setup, as in the third
 * test, finds nothing to import.
 */
package br.com.meldaria.pes.model.services;

import static br.com.meldaria.ws.StartSupport.job;
import static br.com.meldaria.ws.StartSupport.query;
import static br.com.meldaria.ws.StartSupport.update;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.meldaria.pes.model.importadores.ponto.util.ImportadorPontoUtil;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class ImportadorPontoJobTest {

    /** One frame as the clock's protocol lays it out: STX, length, message, checksum, ETX. */
    private static String frame(DataInputStream in) throws Exception {
        byte[] head = new byte[3];
        in.readFully(head);
        // The length is little-endian in bytes 1 and 2 and counts only the message; two more bytes
        // follow it. For head bytes 0x10 and 0x01 the length is 16 + 256 = 272, so 274 bytes are
        // read and the first 272 are returned. Masking with 0xFF keeps bytes above 127 from
        // turning negative.
        byte[] rest = new byte[(head[1] & 0xFF) + ((head[2] & 0xFF) << 8) + 2];
        in.readFully(rest);
        // ISO-8859-1 maps each byte to exactly one char, so the string has one char per message
        // byte and no byte can fail to decode.
        return new String(rest, 0, rest.length - 2, StandardCharsets.ISO_8859_1);
    }

    /**
     * The clock is a device and is not rebuilt: a local socket answers the job's record request with one page of AFD
     * records (two punches and a clock-adjustment record), framed by the project's own protocol helper.
     */
    @Test
    void punchesReadFromTheClockAreStoredForTheEmployeeAndTheClockMovesOn() throws Throwable {
        LinkedBlockingQueue<String> pedidos = new LinkedBlockingQueue<>();
        // Port 0 picks a free ephemeral port, which is read back with getLocalPort for the TFPEQP
        // row; the device thread accepts a single connection, so a backlog of 1 is enough.
        ServerSocket relogio = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        Thread dispositivo = new Thread(() -> {
            try (Socket s = relogio.accept()) {
                DataInputStream in = new DataInputStream(s.getInputStream());
                // The first frame is the job's record request; its content is asserted only after
                // the job has finished.
                pedidos.add(frame(in));
                String pagina = "0]0000000423011120260800097820000011\r\n0000000433011120261200097820000011\r\n"
                        + "0000000444011120261201011120261200\r\n";
                // The page holds three records, yet the test expects only two TFPAFDT rows, so one
                // of them must not be stored as a punch.
                char[] resposta = ImportadorPontoUtil.loadHeader("01".toCharArray(), "RR".toCharArray(), pagina.toCharArray(), "");
                byte[] bytes = new byte[resposta.length];
                // Casting each char to a byte keeps its low eight bits, which undoes the
                // ISO-8859-1 reading done in frame.
                for (int i = 0; i < resposta.length; i++) {
                    bytes[i] = (byte) resposta[i];
                }
                OutputStream out = s.getOutputStream();
                out.write(bytes);
                out.flush();
                // Waits for another frame after the page; if the job closes the socket first,
                // readFully throws and the error is queued instead.
                pedidos.add(frame(in));
            } catch (Exception e) {
                // Failures are queued as text rather than thrown, because an exception on this
                // thread would not reach the test; the text then shows up in the assertion
                // message.
                pedidos.add("device: " + e);
            }
        });
        // Daemon, so a device still blocked in accept or readFully does not keep the JVM alive
        // after the tests.
        dispositivo.setDaemon(true);
        dispositivo.start();

        update("INSERT INTO TFPFUN (CODEMP, CODFUNC, NOMEFUNC, SITUACAO, PIS, DISPENSAPONTO, DTADM) VALUES (9782, 1, 'Batedor', 1, '97820000011', 'N', DATE '2020-01-01')");
        // NSR 41 is the clock's starting record number: the request must end with it, and the
        // stored NSR must reach 43 afterwards.
        update("INSERT INTO TFPEQP (CODEQP, CODEMP, DESCREQP, NSR, IP, PORTA, AUTH, ATIVO) VALUES (9782, 9782, 'HENRY', 41, '127.0.0.1', :PORTA, 'N', 'S')",
                "PORTA", relogio.getLocalPort());
        update("MERGE INTO TFPPONCONFIG (CHAVE, JSON) KEY (CHAVE) VALUES ('IMPORTABATIDASAUT', '{\"importar\": true}')");
        // The AFD file and its folha folder under the working directory are deleted in finally;
        // File.delete removes the folder only if it is empty.
        File afd = new File(System.getProperty("user.dir"), "folha/pontos.afd");
        try {
            job("ImportadorPontoJob");
        } finally {
            // Cleanup runs even when the job throws, so the config row and the active clock do not
            // leak into the other tests.
            update("DELETE FROM TFPPONCONFIG WHERE CHAVE = 'IMPORTABATIDASAUT'");
            update("UPDATE TFPEQP SET ATIVO = 'N' WHERE CODEQP = 9782");
            relogio.close();
            afd.delete();
            afd.getParentFile().delete();
        }

        // poll waits up to five seconds and yields null if the device recorded nothing.
        String pedido = pedidos.poll(5, TimeUnit.SECONDS);
        assertTrue(pedido.contains("+RR+00+N]100]") && pedido.endsWith("]41"), pedido);
        List<Map<String, Object>> batidas = query("SELECT HORA, SEQUENCIA, TIPREGISTRO FROM TFPAFDT WHERE CODEMP = 9782 AND CODFUNC = 1 ORDER BY HORA");
        assertEquals(2, batidas.size());
        assertEquals(800, ((Number) batidas.get(0).get("HORA")).intValue());
        assertEquals(43, ((Number) batidas.get(1).get("SEQUENCIA")).intValue());
        assertEquals("O", batidas.get(1).get("TIPREGISTRO"));
        // 43 is the SEQUENCIA of the second punch, so the clock row moves past 41 to the last
        // stored punch.
        assertEquals(43, ((Number) query("SELECT NSR FROM TFPEQP WHERE CODEQP = 9782").get(0).get("NSR")).intValue());
    }

    /** A clock that does not answer (switched off) makes the job fail instead of ending as if its punches were imported. */
    @Test
    void clockThatDoesNotAnswerFailsTheJob() throws Throwable {
        ServerSocket desligado = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        int porta = desligado.getLocalPort();
        // Binding and then closing the socket leaves a port on which nothing listens, so the job's
        // connection is refused.
        desligado.close();
        update("INSERT INTO TFPEQP (CODEQP, CODEMP, DESCREQP, NSR, IP, PORTA, AUTH, ATIVO) VALUES (9783, 9783, 'HENRY', 0, '127.0.0.1', :PORTA, 'N', 'S')",
                "PORTA", porta);
        update("MERGE INTO TFPPONCONFIG (CHAVE, JSON) KEY (CHAVE) VALUES ('IMPORTABATIDASAUT', '{\"importar\": true}')");
        try {
            // Any Throwable is accepted; only the message that names the equipment description is
            // checked.
            Throwable erro = assertThrows(Throwable.class, () -> job("ImportadorPontoJob"));
            assertTrue(String.valueOf(erro.getMessage()).contains("Erro ao iniciar a importação no equipamento: HENRY"), erro.toString());
        } finally {
            update("DELETE FROM TFPPONCONFIG WHERE CHAVE = 'IMPORTABATIDASAUT'");
            update("UPDATE TFPEQP SET ATIVO = 'N' WHERE CODEQP = 9783");
        }
    }

    /** Where the automatic import was never set up, the job has nothing to do and ends normally. */
    @Test
    void jobWithoutAutomaticImportSetUpEndsNormally() throws Throwable {
        // No IMPORTABATIDASAUT row exists here, because the other tests delete it in finally, so
        // status "1" is expected.
        assertEquals("1", job("ImportadorPontoJob").get("status").getAsString());
    }
}

/*
 * Handles one registration connection accepted by HRNotifier. It reads a "user:port" message,
 * records the sender's IP and that port with HRNotifier.addClient, replies with a confirmation
 * that includes the worker thread's name, and always closes the socket.
 */
package br.com.meldaria.pes.model.folha;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * Este objeto será instanciado para cada conexão de cliente com o servidor.
 */
public class HRWorkingThread implements Runnable {

	protected Socket clientSocket = null;
	
	public HRWorkingThread(Socket clientSocket) {
		this.clientSocket = clientSocket;
	}
	
	@Override
	public void run() {
		try {
			InputStream input = this.clientSocket.getInputStream();
			byte[] bytes = new byte[10240];
			// A single read of up to 10240 bytes. The unused tail stays as zero bytes, which
			// decode to characters that trim() strips. For example, "42:5000" leads to
			// addClient(42, senderIP, 5000).
			input.read(bytes);
			String entrada = new String(bytes).trim();
			String[] ents = entrada.split(":");
			OutputStream output = this.clientSocket.getOutputStream();			
			// A message without ":" or with non-numeric parts throws an unchecked exception that
			// the IOException handler does not catch. The finally block still closes the socket.
			HRNotifier.addClient(Integer.parseInt(ents[0]), this.clientSocket.getInetAddress().getHostAddress(), Integer.parseInt(ents[1]));
			output.write(("Registered in HRNotifier Server as user"+Integer.parseInt(ents[0])+"\n"+Thread.currentThread().getName()).getBytes("UTF-8"));
			System.out.println("Request processed: " + this.clientSocket.getInetAddress().getHostAddress()+":"+Integer.parseInt(ents[1]));
		}catch (IOException e) {
			trace("Erro ao trocar informações com o cliente <"+this.clientSocket.getInetAddress().getHostAddress()+":"+this.clientSocket.getPort()+">");
			e.printStackTrace();
		}finally {
			try {
				this.clientSocket.close();
			}catch (IOException ex) {
				trace("Erro ao encerrar conexão com Cliente <"+this.clientSocket.getInetAddress().getHostAddress()+":"+this.clientSocket.getPort()+">");
			}
		}
	}
	
	/**
	 * Método utilizado para debug.
	 * @param trace
	 */
	private void trace(String trace) {
		System.out.println("[HRWorkingThread-"+Thread.currentThread().getName()+"] "+trace);
	}
}

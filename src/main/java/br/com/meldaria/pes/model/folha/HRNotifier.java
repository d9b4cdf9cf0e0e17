/*
 * Runs a TCP server on the fixed port 23895 where clients register a user code and a callback
 * port, and later pushes text notifications to those addresses over new outbound connections.
 * Constructing an instance starts a thread that executes run(). Only the first run to open the
 * port, guarded by the static running flag, keeps serving; later ones return at once. Each
 * accepted socket goes to the ten-thread pool as an HRWorkingThread, which records the address in
 * the static client_table through addClient. sendNotification reads that table, and stop() ends
 * the accept loop by closing the listening socket.
 */
package br.com.meldaria.pes.model.folha;

import br.com.meldaria.util.troubleshooting.SKError;
import br.com.meldaria.util.troubleshooting.TSLevel;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HRNotifier implements Runnable {

	public static class ClientAddress {

		private String ip;
		private int    port;
		
		public ClientAddress(String ip, int port) {
			this.ip = ip;
			this.port = port;
		}
		
		public String getIP() { return ip; }
		
		public int getPort() { return port; }
	}
	
	/**
	 * Shared by all instances and the worker threads, and keyed by user code. Each entry holds the
	 * client's IP as the server saw it and the port the client announced.
	 */
	private static final ConcurrentHashMap<Integer,ClientAddress> client_table = new ConcurrentHashMap<>();
	private final ExecutorService connectionHandler  = Executors.newFixedThreadPool(10);
	private boolean isStopped = false;
	private static Boolean running = false;
	private Thread runningThread = null;
	private ServerSocket serverSocket;
	
	public HRNotifier() {
		Thread t1 = new Thread(this, "Human Resources Notification Server");
		t1.start();
	}
	
	@Override
	public void run() {
		synchronized(running) { 
			if(running == false) {
				try {
					this.serverSocket = new ServerSocket(23895);
					// Set only after the bind succeeds, so a failed open leaves running false and
					// a later instance may try again.
					running = new Boolean(true);
				}catch (IOException e) {
					throw SKError.registry(TSLevel.ERROR, "PES_E00179", new RuntimeException("Cannot open port 23895", e));
				}
				this.runningThread = Thread.currentThread();
				trace(this.runningThread + ":running");
			}
			else return;
		}
		while(!isStopped()){
            Socket clientSocket = null;
            try {
                // Blocks until a client connects. When stop() closes the socket, this call throws,
                // and that is what wakes the loop.
                clientSocket = this.serverSocket.accept();
            } catch (IOException e) {
                // Separates a close caused by stop() from a real accept failure. A real failure is
                // raised as PES_E00180 instead and ends this thread.
                if (isStopped()) {
                    System.out.println("Server Stopped.");
                    break;
                }
                throw SKError.registry(TSLevel.ERROR, "PES_E00180", new RuntimeException("Error accepting client connection", e));
            }
            this.connectionHandler.execute(new HRWorkingThread(clientSocket));
        }
        // Lets registrations already queued finish but takes no new ones.
        this.connectionHandler.shutdown();
        System.out.println("Server Stopped.");
	}
	
	private synchronized boolean isStopped() {
		return this.isStopped;
	}
	
	public synchronized void stop() {
		this.isStopped = true;
		try {
			this.serverSocket.close();
		}catch (IOException e) {
			throw SKError.registry(TSLevel.ERROR, "PES_E00181", new RuntimeException("Error closing server", e));
		}
	}

	public void sendNotification(int codusu, String notification) {
		ClientAddress endereco = client_table.get(codusu);
		if(endereco == null) {
			trace("Conexão não encontrada para usuario: "+codusu);
		}else {
			// Stays null if the connection attempt fails. The write below then throws
			// NullPointerException, and that handler removes the user from client_table.
			Socket client = null;
			try {
				client = new Socket(endereco.getIP(), endereco.getPort());
			} catch (IOException e) {
				trace("Erro ao conectar com cliente <"+endereco.getIP()+":"+endereco.getPort()+">");
				e.printStackTrace();
			}
			try {
				// Auto-flush on println sends the single line before the socket is closed in
				// finally.
				PrintWriter pw = new PrintWriter(client.getOutputStream(), true);
				pw.println(notification);
			} catch (IOException e) {
				trace("Erro ao preparar para enviar dados ao cliente <"+endereco.getIP()+":"+endereco.getPort()+">");
			}catch (NullPointerException n) {
				trace("Conexão com usuário "+codusu+" encerrada em<"+endereco.getIP()+":"+endereco.getPort()+">");
				client_table.remove(codusu);
			} finally {
				try {
					if (client != null) client.close();
				} catch (IOException e) {
					trace("Não foi possível encerrar Socket de "+codusu+ " <"+endereco.getIP()+":"+endereco.getPort()+">");
				}
			}
		}
	}
	
	public static void addClient(int codusu, String ip, int port) {
		ClientAddress a = new ClientAddress(ip, port); 
		// A user already in the table keeps the first address. Registering again from a new
		// address has no effect until removeClient is called.
		client_table.putIfAbsent(codusu, a);
	}
	
	public static void removeClient(int codusu) {
		client_table.remove(codusu);
	}
	
	/**
	 * Método utilizado para debug.
	 * @param trace
	 */
	private void trace(String trace) {
		System.out.println("[HRNotifier] "+trace);
	}
	
}

/*
 * Accepts connections on one port, starts a handler thread per socket and relays each incoming
 * line to every other authenticated client. Each line first passes through the optional command
 * log, which may record it or swallow it. startServer must run before acceptLoop, since it creates
 * the listening socket and the client list.
 */
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;

public class ClientServer {
	
	ServerSocket serverSocket;
	CommandLog commandLog;
	Vector clients;
	int port;
	
	public ClientServer(int p) {
		port = p;
	}

	public void removeClient(ClientHandler client) {
		clients.removeElement(client);
	}

	public void addClient(Socket sock)  {
		
		try {
			ClientHandler client = new ClientHandler(sock, this);
			clients.addElement(client);
			client.start();
		} catch (Exception e) {
			
		}
		
	}
	
	public void broadcast(String inStr, ClientHandler sender) {
		
		if (commandLog != null)	{
			if (!commandLog.processCommand(inStr)) return;
		}
		// Iterates a copy so that removeClient calls made during the loop, here or from other
		// threads, do not disturb the enumeration.
		Enumeration clientList = ((Vector)clients.clone()).elements();
		
		while (clientList.hasMoreElements()) {
			
			ClientHandler client = (ClientHandler) clientList.nextElement();
			
			if (client != sender && (client.authenticated)){
				try {
					synchronized (client.output) { client.output.writeBytes(inStr + "\n"); }
				} catch (IOException e) {
					removeClient(client);
				}
			}

		}
		
	}
	
	public void startServer(boolean commandLoggingOn) {
		
		try {
			serverSocket = new ServerSocket(port);
		} catch (IOException e) {
			System.exit(1);
		}
		clients = new Vector();
		if (commandLoggingOn)
			commandLog = new CommandLog(this);
	}
	
	public void acceptLoop() {

		Socket sock = null;
		
		while (true) {
			try{
				sock = serverSocket.accept();
				addClient(sock);
			} catch (IOException e) { continue;}
		}
	}
}

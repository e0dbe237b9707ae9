/*
 * Serves one connected socket on its own thread: after a sign-on handshake it replays the server's
 * command log, then reads lines until the stream ends or fails, answering "Refresh" with a fresh
 * replay and passing every other line to the server's broadcast. The authenticated flag decides
 * whether broadcasts reach this client, and disconnect nulls the socket, which is what ends the
 * read loop.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Enumeration;

class ClientHandler extends Thread {

	boolean authenticated;
	Socket socket;
	ClientServer server;
	DataInputStream input;
	DataOutputStream output;
	
	public ClientHandler(Socket sock, ClientServer serv) throws IOException {
		initialize();
		socket = sock;
		server = serv;
		input = new DataInputStream(sock.getInputStream());
		output = new DataOutputStream(sock.getOutputStream());
	}

	private void initialize() {	
		authenticated = false;
	}
	
	public void disconnect() {
		
		try {
			socket.close();
		} catch (IOException e) {
			
		}
		server.removeClient(this);
		socket = null;	
		
	}
	
	public void sendHistory() {
		
		if (server.commandLog == null) return;
		Enumeration commands = server.commandLog.elements();
		
		while (commands.hasMoreElements()){
			try {	
				String command = (String)commands.nextElement();
				// Locked on the stream because other handlers' threads write broadcasts to this
				// same output.
				synchronized (output) { output.writeBytes(command + "\n"); }
			} catch (IOException e) { 
				disconnect();	
				return;
			}
		}
	}
	
	// only clients that sign on with "enVision1.1" are kept
	public void handshake() {
		
		try {
			output.writeBytes("** Connected to MathServer ** \n");
		} catch (IOException e) {
			server.removeClient(this);
		}
		
		String signon = null;
	
		try{
			signon = input.readLine();
			if(signon == null) {
				disconnect();
				return;
			}
			else if (signon.startsWith("enVision1.1")) {
				authenticated = true;
				sendHistory();
			}
			else {		
				disconnect();
				return;
			}
		} catch (IOException e) {
			disconnect();
			return;
		}	
	}
	
	public void run() {
		
		this.handshake();
		
		// disconnect sets socket to null, so each continue below re-tests this condition and
		// leaves the loop.
		while (socket != null){
			
			String inStr = null;
			try{	
				inStr = input.readLine();
				
			} catch (IOException e) {
				disconnect();
				continue;
			}
			if (inStr == null) {
				disconnect();
				continue;
			}
			else if (inStr.startsWith("Refresh"))
				sendHistory();
			else
				server.broadcast(inStr, this);
		}
	}
}

/**
 * Entry point: reads an optional port argument, defaulting to 8080, starts the server with command
 * logging enabled, then blocks accepting connections forever.
 */
public class MathServer {
	
	boolean commandLoggingOn;
	
	public static void main(String args[]) {
		int port = 8080;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		}
		MathServer ms = new MathServer();
		ClientServer cs = new ClientServer(port);
		// the flag turns on the server-side command log
		cs.startServer(ms.commandLoggingOn);
		cs.acceptLoop();
	}
	
	public MathServer() {
		initialize();
	}

	private void initialize() {
		commandLoggingOn = true;
	}
}

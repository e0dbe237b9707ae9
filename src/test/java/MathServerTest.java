/*
 * Runs the math server's main on a free loopback port in a daemon thread before each test, then
 * drives it through socket clients that send lines and assert on the lines read back. startServer
 * sets the port and the save-file name, Client connects with retries and checks the greeting, and
 * signOn sends the sign-on line and reads the expected history. closeClients closes every socket a
 * Client registered and deletes the files a test may have saved. The tests check history replay,
 * relaying, Refresh, Clear, saving and loading.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

// Starts MathServer as its main does, on a free loopback port, and talks to it as line clients do.
public class MathServerTest {

	int port;
	String name;
	Vector clients = new Vector();

	@Before
	public void startServer() throws IOException {
		// Binding port 0 makes the system pick a free port, and closing it at once leaves that
		// port for the server to bind.
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		// The port, for example 50123, gives the name test50123, and closeClients deletes the
		// files with that name.
		name = "test" + port;
		Thread server = new Thread(() -> MathServer.main(new String[] { String.valueOf(port) }));
		// As a daemon, the server thread, which no test stops, does not keep the JVM running.
		server.setDaemon(true);
		server.start();
	}

	@After
	public void closeClients() throws IOException {
		Enumeration e = clients.elements();
		while (e.hasMoreElements()) ((Client)e.nextElement()).socket.close();
		new File("files", name + ".mth").delete();
		new File(name + ".mth").delete();
	}

	class Client {
		Socket socket;
		BufferedReader in;

		Client() throws Exception {
			// The server thread may not be listening yet, so a refused connection is retried every
			// 20 ms, and the 101st refusal, after about 2 seconds, is rethrown.
			for (int tries = 0; socket == null; tries++) {
				try {
					socket = new Socket(InetAddress.getLoopbackAddress(), port);
				} catch (ConnectException e) {
					if (tries == 100) throw e;
					Thread.sleep(20);
				}
			}
			// Registering before the greeting check means the socket still gets closed if that
			// assertion fails.
			clients.addElement(this);
			// With a 3 second read timeout, a line that never comes fails the test instead of
			// hanging it.
			socket.setSoTimeout(3000);
			in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			assertEquals("** Connected to MathServer ** ", in.readLine());
		}

		void send(String line) throws IOException {
			socket.getOutputStream().write((line + "\n").getBytes());
		}

		void expect(String... lines) throws IOException {
			// readLine returns null once the server closes the stream, so expecting a line after
			// that fails.
			for (String line : lines) assertEquals(line, in.readLine());
		}
	}

	// signs on and waits for the history, so the server has taken the client in
	Client signOn(String... history) throws Exception {
		Client client = new Client();
		client.send("enVision1.1");
		client.expect(history);
		return client;
	}

	@Test
	public void startGreetsOnTheGivenPort() throws Exception {
		new Client();
	}

	@Test
	public void signOnSendsHistoryAndOtherFirstLinesAreClosed() throws Exception {
		Client a = signOn();
		a.send("plot x");
		signOn("plot x");
		Client stranger = new Client();
		stranger.send("hello");
		// A null read shows the server closed a client whose first line was not the sign-on line.
		assertNull(stranger.in.readLine());
	}

	@Test
	public void relayReachesOthersNotSenderAndSurvivesDisconnect() throws Exception {
		Client a = signOn();
		a.send("plot 1");
		Client b = signOn("plot 1");
		Client c = signOn("plot 1");
		a.send("plot 2");
		b.expect("plot 2");
		c.expect("plot 2");
		b.send("plot 3");
		a.expect("plot 3");
		c.socket.close();
		a.send("plot 4");
		b.expect("plot 4");
		signOn("plot 1", "plot 2", "plot 3", "plot 4");
	}

	@Test
	public void relayKeepsLinesWholeAndGoesPastAFailedWrite() throws Exception {
		new Client(); // main's server is bound, so port 0 can't pick its port
		ClientServer cs = new ClientServer(0);
		cs.startServer(true);
		// Client reads this field, so the clients below connect to the second server.
		port = cs.serverSocket.getLocalPort();
		Thread server = new Thread(cs::acceptLoop);
		server.setDaemon(true);
		server.start();
		Client a = signOn();
		a.send("plot 1");
		Client b = signOn("plot 1");
		Client c = signOn("plot 1");
		String lineA = "a".repeat(200), lineB = "b".repeat(200);
		// With the added newline, a and b each send 50 whole lines of 200 characters, and c must
		// read all 100 lines back whole, in any interleaving.
		a.send((lineA + "\n").repeat(49) + lineA);
		b.send((lineB + "\n").repeat(49) + lineB);
		for (int i = 0; i < 100; i++) {
			String line = c.in.readLine();
			if (!line.equals(lineB)) assertEquals(lineA, line);
		}
		((ClientHandler)cs.clients.elementAt(1)).socket.shutdownOutput();
		a.send("plot 2");
		c.expect("plot 2");
	}

	@Test
	public void refreshResendsLogToThatClientAlone() throws Exception {
		Client a = signOn();
		a.send("plot 1");
		Client b = signOn("plot 1");
		a.send("plot 2");
		b.expect("plot 2");
		b.send("Refresh");
		// a next reads plot 3, so the Refresh resent the log to b alone.
		b.expect("plot 1", "plot 2");
		b.send("plot 3");
		a.expect("plot 3");
	}

	@Test
	public void clearEmptiesLogAndIsRelayed() throws Exception {
		Client a = signOn();
		a.send("plot 1");
		Client b = signOn("plot 1");
		a.send("Clear");
		b.expect("Clear");
		a.send("plot 2");
		b.expect("plot 2");
		b.send("Refresh");
		b.expect("plot 2");
	}

	@Test
	public void saveWritesGzipOnceAndStaysInsideFiles() throws Exception {
		Client a = signOn();
		a.send("plot 1");
		Client b = signOn("plot 1");
		a.send("File:Save:" + name);
		// a reads the Refresh reply, so the save is done when the file is opened.
		a.send("Refresh");
		a.expect("plot 1");
		BufferedReader saved = new BufferedReader(new InputStreamReader(
			new GZIPInputStream(new FileInputStream(new File("files", name + ".mth")))));
		assertEquals("plot 1", saved.readLine());
		assertNull(saved.readLine());
		saved.close();
		a.send("plot 2");
		b.expect("plot 2");
		// name and name plus .mth point to the same file, so this second save fails and both
		// clients get the error.
		b.send("File:Save:" + name + ".mth");
		a.expect("** Error Saving File: FILE EXISTS **");
		b.expect("** Error Saving File: FILE EXISTS **");
		// A name with a parent step must not write outside files, as the check below shows.
		a.send("File:Save:.." + File.separator + name);
		a.send("Refresh");
		a.expect("plot 1");
		assertFalse(new File(name + ".mth").exists());
	}

	@Test
	public void loadSendsUncommentedLinesToAllAndLogsThemOnce() throws Exception {
		Client a = signOn();
		a.send("plot a");
		Client b = signOn("plot a");
		a.send("# note");
		a.send("plot b");
		b.expect("# note", "plot b");
		a.send("File:Save:" + name);
		a.send("Clear");
		b.expect("Clear");
		a.send("File:Load:" + name);
		// The saved # note line is not sent back, so lines starting with # are dropped on load.
		a.expect("plot a", "plot b");
		b.expect("plot a", "plot b");
		a.send("Refresh");
		a.expect("plot a", "plot b");
		b.send("end");
		a.expect("end");
		// Loading a missing file leaves the log as it was, as the following Refresh shows.
		a.send("File:Load:missing" + name);
		a.send("Refresh");
		a.expect("plot a", "plot b", "end");
		b.send("end 2");
		a.expect("end 2");
	}
}

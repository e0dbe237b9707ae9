/*
 * Keeps the ordered list of forwarded lines so that late joiners can replay them, and saves or
 * loads that list as gzip-compressed text under the files folder. processCommand, called by
 * broadcast before relaying, appends ordinary lines and empties the list on "Clear". It turns
 * "File:Save:..." or "File:Load:..." into saveFile or loadFile without relaying them. Loading
 * rebroadcasts each stored line, so the line both reaches clients and is appended to the log
 * again.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class CommandLog extends Vector {
	
	ClientServer server;
	
	public CommandLog(ClientServer s) {
		super(20, 20);
		server = s;
	}
	
	public void saveFile(String filename) {

		filename = filename.trim();
		if (!filename.endsWith(".mth")) filename += ".mth";
		// A name such as "proj" becomes files/proj.mth; the canonical check below then rejects
		// names that resolve outside that folder.
		filename = "files" + File.separator + filename;
		if (!isInsideBaseFolder(filename)) return;
		File file = new File(filename);
		if (file.exists()) {
			server.broadcast("** Error Saving File: FILE EXISTS **", null);
			// broadcast logs this error line through processCommand like any other line, so it is
			// taken back out of the history here.
			removeElement("** Error Saving File: FILE EXISTS **");
			return;
		}
		FileOutputStream fileOut = null;
		try {
			// Lines go to an uncompressed .temp file first, which the block below gzips into the
			// final name and then deletes.
			fileOut = new FileOutputStream(filename + ".temp");
		} catch (IOException io) {
			return;
		}
		if (fileOut == null) return;
		DataOutputStream out = new DataOutputStream(fileOut);

		Enumeration commands = this.elements();
		try {
			while (commands.hasMoreElements()) {
				String command = (String)commands.nextElement();
				out.writeBytes(command + "\n");
			}
		} catch (IOException exp) {
			
		}
		try {
			out.close();
			fileOut.close();
		} catch (IOException except) {
			
		}
		// compress
		try {
			GZIPOutputStream gzipOut = new GZIPOutputStream(new FileOutputStream(filename));
			String tempFileName = filename + ".temp";
			FileInputStream in = new FileInputStream(tempFileName);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) {
				gzipOut.write(buf, 0, len);
			}
			in.close();
			gzipOut.finish();
			gzipOut.close();
		} catch (IOException ie) {
			
		}	
		//delete temp file
		File temp = new File(filename + ".temp");
		temp.delete();
		
	}
	
	public void loadFile(String filename) {
		
		filename = filename.trim();
		if (!filename.endsWith(".mth")) filename += ".mth";
		filename = "files" + File.separator + filename;
		if (!isInsideBaseFolder(filename)) return;
		// un-compress
		FileInputStream gzipFileIn = null;
		OutputStream out = null;
		try {
			gzipFileIn = new FileInputStream(filename);
			GZIPInputStream in = new GZIPInputStream(gzipFileIn);
			String tempFileName = filename + ".temp";
			out = new FileOutputStream(tempFileName);
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) > 0) out.write(buf, 0, len);
			in.close();
			out.close();
		} catch (IOException ie) {
			try {
				if (gzipFileIn != null) gzipFileIn.close();
				if (out != null) out.close();
			} catch (IOException except) {
				
			}
		}
		FileInputStream fileIn = null;
		try {
			fileIn = new FileInputStream(filename + ".temp");
		} catch (FileNotFoundException e) {
			return;
		}
		if (fileIn == null) return;
		DataInputStream in = new DataInputStream(fileIn);
		
		try {
			while (true) {
				String line = in.readLine();
				if (line == null) break;
				// Lines starting with # are skipped; the rest go out with no sender, so every
				// authenticated client gets them.
				if (!line.startsWith("#")) {
					server.broadcast(line, null);
				}
			}
		} catch (Exception exc) {	
			
		}
		try {
			in.close();
			fileIn.close();
		} catch (IOException except) {
			
		}
		
		//delete temp file
		File temp = new File(filename + ".temp");
		temp.delete();
		
	}
	
	private boolean isInsideBaseFolder(String path) {
		try {
			String base = new File("files").getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			// Appending the separator means the target must lie strictly below files, not be the
			// folder itself or a sibling such as files2.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}
	
	// expects "File:<Save|Load>:<filename>"
	private void handleFileCommand(String cmd) {

		StringTokenizer tokens = new StringTokenizer(cmd, ":");
		if (tokens.countTokens() < 3) return;
		tokens.nextToken();
		String action = tokens.nextToken();
		// For "File:Load:proj" the tokens are File, Load and proj; only the third token is used as
		// the name, so any further colon-separated parts are dropped.
		String filename = tokens.nextToken();
		if (action.equals("Save")) saveFile(filename);
		else if (action.equals("Load")) loadFile(filename);
		
	}
	
	// returns false when the command must not be forwarded to the clients
	public boolean processCommand(String cmd) {
		if (cmd.startsWith("Clear")) {
			this.removeAllElements();
			return true;
		}
		else if (cmd.startsWith("File")) {
			handleFileCommand(cmd);
			return false;
		}
		else this.addElement(cmd);
		
		return true;
	}

}

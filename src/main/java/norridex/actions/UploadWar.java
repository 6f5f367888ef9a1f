/*
 * Uploads a set of file pieces to a server over HTTP as serialized Input objects, using one
 * request per connection. The constructor does all the work at once: first a validateUser request,
 * whose last reply line becomes the security key. Next comes one upload request per piece carrying
 * that key and the piece bytes, and then a complete request. Any reply line beginning with
 * Exception stops the sequence by being thrown, and an optional progress bar advances after each
 * piece.
 */
package norridex.actions;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectOutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.widgets.ProgressBar;

public class UploadWar {
	private ProgressBar progressBar;

	/**
	 * Reads the whole file byte by byte into memory, because each packet is sent as a single byte
	 * array.
	 */
	private static byte[] readFile(File file) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file));
		int b = bis.read();
		while (b != -1) {
			baos.write(b);
			b = bis.read();
		}
		bis.close();
		return baos.toByteArray();
	}

	/**
	 * Builds an HTTP URL on port 85 of host. doOutput lets the serialized request be written as
	 * the body, and the later getInputStream call sends it and reads the reply. Each request needs
	 * a fresh connection, since a URLConnection serves one exchange.
	 */
	private URLConnection getConnection(String host) throws IOException {
		URL url = new URL("http://" + host + ":85/admin/KriServlet");
		URLConnection con = url.openConnection();
		con.setRequestProperty("Content-Type", "application/octet-stream");
		con.setDoInput(true);
		con.setDoOutput(true);
		return con;
	}

	public UploadWar(ProgressBar progressBar, String userName, String userPwd, String host, String appId, String warName, List<File> files) throws Exception {
		this.progressBar = progressBar;
		uploadFiles(userName, userPwd, host, appId, warName, files);
	}

	/**
	 * Runs the same upload without a progress bar; progressBar stays null and the progress update
	 * is skipped.
	 */
	public UploadWar(String userName, String userPwd, String host, String appId, String warName, List<File> files) throws Exception {
		uploadFiles(userName, userPwd, host, appId, warName, files);
	}

	private void uploadFiles(String userName, String userPwd, String host, String appId, String warName, List<File> files) throws Exception {
		ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : Connecting to " + host, 1);
		URLConnection con = getConnection(host);
		ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : Connected to " + host, 1);

		String securityKey = null;
		ConsoleDisplayMgr
				.getDefault("KriCloud Console")
				.println("Kri Cloud : Authunticating user : " + userName + " for APP ID :" + appId, 1);
		Input validateUserInput = new Input("validateUser", userName, userPwd, host, appId, warName);
		ObjectOutputStream oos = new ObjectOutputStream(con.getOutputStream());
		oos.writeObject(validateUserInput);
		oos.close();

		// Every line not starting with Exception overwrites securityKey, so the key is the last
		// line of the reply. An empty reply leaves it null, and then no pieces are sent.
		BufferedReader br = new BufferedReader(new InputStreamReader(con.getInputStream()));
		String line = br.readLine();
		while (line != null) {
			if (line.startsWith("Exception")) {
				br.close();
				throw new Exception(line);
			}
			System.out.println(line);
			securityKey = line;
			line = br.readLine();
		}
		br.close();
		ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : User authunticated successfully", 1);

		try {
			if (securityKey != null && !securityKey.startsWith("Exception")) {
				int value = 0;
				// Pieces are sent in list order, so the caller's list must follow the piece
				// numbering.
				for (File file : files) {
					ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : Uploading packet " + file.getAbsolutePath(), 1);
					con = getConnection(host);
					Input uploadInput = new Input("upload", securityKey, file.getName(), readFile(file));
					oos = new ObjectOutputStream(con.getOutputStream());
					oos.writeObject(uploadInput);
					oos.close();

					br = new BufferedReader(new InputStreamReader(con.getInputStream()));
					line = br.readLine();
					while (line != null) {
						if (line.startsWith("Exception")) {
							br.close();
							throw new Exception(line);
						}
						System.out.println(line);
						line = br.readLine();
					}
					br.close();

					// The selection counts finished pieces, matching a maximum set to
					// files.size().
					if (progressBar != null)
						progressBar.setSelection(++value);
				}

				// Sent only after every piece has been accepted.
				con = getConnection(host);
				Input completeInput = new Input("complete", securityKey);
				oos = new ObjectOutputStream(con.getOutputStream());
				oos.writeObject(completeInput);
				oos.close();

				br = new BufferedReader(new InputStreamReader(con.getInputStream()));
				line = br.readLine();
				while (line != null) {
					if (line.startsWith("Exception")) {
						br.close();
						throw new Exception(line);
					}
					System.out.println(line);
					line = br.readLine();
				}
				br.close();
				ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : War uploaded successfully", 1);
			}
		} catch (IOException err) {
			// IOExceptions are logged before being rethrown; Exceptions built from reply lines
			// pass through here without being logged.
			ConsoleDisplayMgr.getDefault("KriCloud Console").println("Kri Cloud : " + err, 2);
			throw err;
		}
	}

	/**
	 * Runs an upload with the fixed arguments below and the static files list.
	 */
	public static void main(String[] args) throws Exception {
		new UploadWar("YOUR_USER_NAME", "YOUR_PASSWORD", "appserver.example", "YOUR_APP_ID", "lc.zip", files);
	}

	/**
	 * Filled in piece order by the static block and used only by main.
	 */
	static List<File> files = new ArrayList<File>();
	static {
		files.add(new File("E:/eclipse/lc.zip.0001"));
		files.add(new File("E:/eclipse/lc.zip.0002"));
		files.add(new File("E:/eclipse/lc.zip.0003"));
		files.add(new File("E:/eclipse/lc.zip.0004"));
		files.add(new File("E:/eclipse/lc.zip.0005"));
		files.add(new File("E:/eclipse/lc.zip.0006"));
		files.add(new File("E:/eclipse/lc.zip.0007"));
		files.add(new File("E:/eclipse/lc.zip.0008"));
		files.add(new File("E:/eclipse/lc.zip.0009"));
		files.add(new File("E:/eclipse/lc.zip.0010"));
		files.add(new File("E:/eclipse/lc.zip.0011"));
	}
}

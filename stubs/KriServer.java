/*
 * Stand-in for the KriCloud upload server (http://HOST:85/admin/KriServlet), which can't be had here.
 * It holds one account, takes Java-serialized norridex.actions.Input requests from UploadWar and
 * joins the uploaded packets into DEPLOY_FOLDER/<appId>/<warName>.
 * Start: java -cp target/classes stubs/KriServer.java USER PASSWORD APP_ID [DEPLOY_FOLDER]
 */
package norridex.actions;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class KriServer implements HttpHandler {
	private String userName;
	private String userPwd;
	private String appId;
	private File deployDir;
	private Map<String, Input> sessions = new HashMap<String, Input>();
	private Map<String, TreeMap<String, byte[]>> packets = new HashMap<String, TreeMap<String, byte[]>>();

	public static HttpServer start(String userName, String userPwd, String appId, File deployDir) throws IOException {
		KriServer kri = new KriServer();
		kri.userName = userName;
		kri.userPwd = userPwd;
		kri.appId = appId;
		kri.deployDir = deployDir;
		HttpServer server = HttpServer.create(new InetSocketAddress(85), 0);
		server.createContext("/admin/KriServlet", kri);
		server.start();
		return server;
	}

	public synchronized void handle(HttpExchange exchange) throws IOException {
		String reply;
		try {
			reply = answer((Input) new ObjectInputStream(exchange.getRequestBody()).readObject());
		} catch (Exception e) {
			reply = "Exception : " + e;
		}
		byte[] body = (reply + "\n").getBytes("UTF-8");
		exchange.sendResponseHeaders(200, body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	private String answer(Input input) throws IOException {
		if ("validateUser".equals(input.action)) {
			if (!userName.equals(input.userName) || !userPwd.equals(input.userPwd) || !appId.equals(input.appId))
				return "Exception : wrong user name, password or app id";
			String key = UUID.randomUUID().toString();
			sessions.put(key, input);
			packets.put(key, new TreeMap<String, byte[]>());
			return "User " + input.userName + " authenticated\n" + key;
		}
		Input session = sessions.get(input.securityKey);
		if (session == null)
			return "Exception : unknown security key";
		if ("upload".equals(input.action)) {
			packets.get(input.securityKey).put(input.fileName, input.file);
			return "Packet " + input.fileName + " received";
		}
		if (!"complete".equals(input.action))
			return "Exception : unknown action " + input.action;
		sessions.remove(input.securityKey);
		File war = new File(deployDir, session.appId + "/" + session.warName);
		war.getParentFile().mkdirs();
		FileOutputStream fos = new FileOutputStream(war);
		for (byte[] packet : packets.remove(input.securityKey).values()) {
			fos.write(packet);
		}
		fos.close();
		return "War deployed to " + war.getAbsolutePath();
	}

	public static void main(String[] args) throws IOException {
		start(args[0], args[1], args[2], new File(args.length > 3 ? args[3] : "deploy"));
		System.out.println("KriServer listening on port 85");
	}
}

package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.filesystem.nativefs.NativeFileSystemFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.ftplet.UserManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the host that the library talks to, for the tests and the example only: an Apache
 * FtpServer with in-memory users, each user's home a folder named after the user under the given
 * root, plus the file-info and user-info servlets on the JDK's HTTP server. It reads the library's
 * own settings files, so the ports and paths are the ones the library uses.
 */
public class StandInHost {

	private final FtpServer ftpServer;
	private final HttpServer fileInfoServer;
	private final HttpServer userInfoServer;

	private StandInHost(File root) throws Exception {
		Properties fileProp = load("conf/fileManage.properties");
		Properties userProp = load("conf/userManage.properties");

		FtpServerFactory serverFactory = new FtpServerFactory();
		ListenerFactory listenerFactory = new ListenerFactory();
		listenerFactory.setServerAddress(fileProp.getProperty("ftphost"));
		listenerFactory.setPort(Integer.parseInt(fileProp.getProperty("file.transfer.port")));
		serverFactory.addListener("default", listenerFactory.createListener());
		PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
		UserManager userManager = userManagerFactory.createUserManager();
		serverFactory.setUserManager(userManager);
		NativeFileSystemFactory fileSystemFactory = new NativeFileSystemFactory();
		fileSystemFactory.setCreateHome(true);
		serverFactory.setFileSystem(fileSystemFactory);
		ftpServer = serverFactory.createServer();

		fileInfoServer = serve(fileProp.getProperty("ftphost"), fileProp.getProperty("fileInfo.process.port"),
				fileProp.getProperty("fileInfo.process.servlet"), new FileInfoServlet());
		userInfoServer = serve(userProp.getProperty("ftphost"), userProp.getProperty("userInfo.process.port"),
				userProp.getProperty("userInfo.process.servlet"), new UserInfoServlet(userManager, root));
	}

	/** Starts the FTP server and both servlets, keeping the users' homes under root. */
	public static StandInHost start(File root) throws Exception {
		StandInHost host = new StandInHost(root);
		host.ftpServer.start();
		host.fileInfoServer.start();
		host.userInfoServer.start();
		return host;
	}

	public void stop() {
		ftpServer.stop();
		fileInfoServer.stop(0);
		userInfoServer.stop(0);
	}

	/** Loads a settings file from the classpath. */
	public static Properties load(String path) throws IOException {
		Properties prop = new Properties();
		try (InputStream in = StandInHost.class.getClassLoader().getResourceAsStream(path)) {
			prop.load(in);
		}
		return prop;
	}

	/** A servlet as the host runs it: form parameters in, one line of text out. */
	interface Servlet {
		String answer(Map<String, String> params) throws Exception;
	}

	private static HttpServer serve(String host, String port, String path, Servlet servlet) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress(host, Integer.parseInt(port)), 0);
		server.createContext(path, exchange -> {
			String reply;
			try {
				reply = servlet.answer(params(exchange));
			} catch (Exception e) {
				reply = "error";
			}
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		return server;
	}

	/** The parameters of the query string and of the form body, as a servlet container reads them. */
	private static Map<String, String> params(HttpExchange exchange) throws IOException {
		Map<String, String> params = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return params;
	}
}

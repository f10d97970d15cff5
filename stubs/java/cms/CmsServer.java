package cms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Executors;

/**
 * Stand-in for the CMS that the app talks to, which is not here. It serves the demo site under
 * stubs/cms from plain files, at the address that the cms_host setting names:
 * - the path of a request, less its query, is a file of the site; "{host}" in a .json or .html
 *   file becomes the Host that the request was sent to, so the URLs in it point back here;
 * - GET /api/v2/auth answers 200 when the Basic credentials are a line "id:password" of
 *   auth/viewers.txt, else 401;
 * - GET /api/v2/verify, the authVerifyUrl of the media JSON, answers 200 when the
 *   X-Calbelix-Auth-Token header is a line of auth/tokens.txt, else 401.
 */
public class CmsServer {

	private static CmsServer sRunning;

	private final File mRoot;

	private CmsServer(String host, File root) throws IOException {
		mRoot = root;
		String[] hostPort = host.split(":");
		HttpServer server = HttpServer.create(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])), 0);
		server.createContext("/", this::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** Starts the server for the site in stubs/cms at host ("name:port"), once per process. */
	public static synchronized void start(String host) throws IOException {
		if (sRunning == null) {
			sRunning = new CmsServer(host, new File("stubs/cms"));
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		int status = 200;
		byte[] body = new byte[0];
		if (path.equals("/api/v2/auth")) {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			String credentials = auth == null ? null : new String(Base64.getDecoder().decode(auth.replaceFirst("^Basic ", "")), StandardCharsets.UTF_8);
			if (!listed("auth/viewers.txt", credentials)) {
				exchange.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"cms\"");
				status = 401;
			}
		} else if (path.equals("/api/v2/verify")) {
			status = listed("auth/tokens.txt", exchange.getRequestHeaders().getFirst("X-Calbelix-Auth-Token")) ? 200 : 401;
		} else {
			File file = new File(mRoot, path);
			if (!file.isFile()) {
				status = 404;
			} else if (path.endsWith(".json") || path.endsWith(".html")) {
				String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
				body = text.replace("{host}", exchange.getRequestHeaders().getFirst("Host")).getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().set("Content-Type", (path.endsWith(".json") ? "application/json" : "text/html") + "; charset=utf-8");
			} else {
				body = Files.readAllBytes(file.toPath());
			}
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private boolean listed(String listFile, String entry) throws IOException {
		return entry != null && Files.readAllLines(new File(mRoot, listFile).toPath()).contains(entry);
	}
}

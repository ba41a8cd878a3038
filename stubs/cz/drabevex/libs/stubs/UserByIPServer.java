package cz.drabevex.libs.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the user-by-IP HTTP service that KShieldURLValidator checks; not the real service.
 * It listens on 127.0.0.1, answers GET /json/userByIP/&lt;ip&gt; with {"ipAddress":"&lt;ip&gt;"}
 * and refuses (403) a request whose "key" query parameter differs from the key it was started with.
 * Run: java cz.drabevex.libs.stubs.UserByIPServer &lt;port&gt; [key]
 */
public class UserByIPServer implements AutoCloseable {
	private static final String PATH = "/json/userByIP/";

	private final HttpServer server;
	private final String apiKey;

	public UserByIPServer(int port, String apiKey) throws IOException {
		this.apiKey = apiKey;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext(PATH, this::handle);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		String query = exchange.getRequestURI().getQuery();
		String key = null;
		if (query != null) {
			for (String param : query.split("&")) {
				if (param.startsWith("key=")) {
					key = param.substring("key=".length());
				}
			}
		}
		String ip = exchange.getRequestURI().getPath().substring(PATH.length());
		if (!"GET".equals(exchange.getRequestMethod()) || ip.isEmpty() || (apiKey != null && !apiKey.equals(key))) {
			exchange.sendResponseHeaders(403, -1);
			exchange.close();
			return;
		}
		byte[] body = ("{\"ipAddress\":\"" + ip + "\"}").getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "application/json");
		exchange.sendResponseHeaders(200, body.length);
		try (OutputStream os = exchange.getResponseBody()) {
			os.write(body);
		}
	}

	@Override
	public void close() {
		server.stop(0);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
		new UserByIPServer(port, args.length > 1 ? args[1] : null);
		System.out.println("user-by-IP stand-in listening on 127.0.0.1:" + port);
	}
}

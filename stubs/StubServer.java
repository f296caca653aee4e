/*
 * StubServer: a plain stand-in for the game's HTTP servers (update mirrors and the content/score
 * server), for local runs and tests. It is not the maker's server; it only gives the game's own
 * code the replies it expects.
 *
 * The game reaches it as an HTTP proxy: start MicroEmulator with
 * -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8765, and every Connector.open("http://...") arrives
 * here with the full URL in the request line. Requests are routed on the path only, so the host
 * names in the game's code stay as they are.
 *
 *   java stubs/StubServer.java [port]              (from the project root; default port 8765)
 *
 * Settings (system properties):
 *   stub.version  version announced by version.aspx (default 1.0, the game's own version;
 *                 any other three-character value, e.g. 1.1, makes the game see a new version)
 *   stub.domain   domain announced by version.aspx (default game-site.example; 6 to 24 chars)
 *   stub.token    reply to a score upload (default "u" + uid; 20 chars or more makes the game
 *                 show its error text)
 *   stub.data     folder of the content lists and images (default stubs/data)
 *   stub.scores   file the received scores are appended to (default received-scores.log next
 *                 to the data folder)
 *
 * Served:
 *   GET  /version.aspx?app=ID             "<version>|<domain>", nothing after it
 *   GET  /getdata.aspx?...&prov=TYPE&method=new&...
 *                                         data/TYPE.txt, each line sent as
 *                                         "imageURL TAB label TAB link" followed by "\r"
 *                                         (blank lines and lines starting with # are skipped)
 *   POST /getdata.aspx?...&method=scores&uid=UID
 *                                         keeps the body, replies with a short token
 *   GET  /img/NAME.png                    data/NAME.png
 *   anything else                         404
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

public class StubServer {

	public static final int DEFAULT_PORT = 8765;

	/** The body of the last score upload received, or null. */
	public static volatile String lastScores = null;

	private final File dataDir;
	private final File scoresFile;

	private StubServer(File dataDir) {
		this.dataDir = dataDir;
		File parent = dataDir.getAbsoluteFile().getParentFile();
		this.scoresFile = new File(System.getProperty("stub.scores",
			new File(parent, "received-scores.log").getPath()));
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		File dataDir = new File(System.getProperty("stub.data", "stubs/data"));
		if (!dataDir.isDirectory()) {
			System.err.println("No data folder " + dataDir.getAbsolutePath()
				+ " (run from the project root or set -Dstub.data)");
			System.exit(1);
		}
		start(port, dataDir);
	}

	/** Starts the stand-in on 127.0.0.1:port (0 picks a free port) and returns it; stop() ends it. */
	public static HttpServer start(int port, File dataDir) throws IOException {
		String version = version();
		String domain = domain();
		// UpdateChecker compares the start of the reply with "1.0" and drops its first 4
		// characters, so only a three-character version leaves the domain intact.
		if (version.length() != 3) {
			System.out.println("warning: stub.version \"" + version
				+ "\" is not 3 characters; the game will misread the domain");
		}
		if (domain.length() < 6 || domain.length() > 24) {
			System.out.println("warning: stub.domain \"" + domain
				+ "\" is not 6..24 characters; the game treats it as a connection error");
		}

		StubServer stub = new StubServer(dataDir);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", stub::handle);
		server.start();
		System.out.println("StubServer on 127.0.0.1:" + server.getAddress().getPort()
			+ ", version " + version + ", domain " + domain
			+ ", data " + dataDir.getAbsolutePath());
		return server;
	}

	private static String version() {
		return System.getProperty("stub.version", "1.0");
	}

	private static String domain() {
		return System.getProperty("stub.domain", "game-site.example");
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			// Through a proxy the request line holds the whole URL (host included); asked
			// directly it holds only the path and query. URI gives the path in both cases.
			URI uri = exchange.getRequestURI();
			String path = uri.getPath() == null ? "" : uri.getPath();
			String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
			String method = exchange.getRequestMethod();
			byte[] body = readAll(exchange.getRequestBody());
			System.out.println(method + " " + uri + " " + exchange.getProtocol());

			if (path.equals("/version.aspx")) {
				reply(exchange, 200, "text/plain", text(version() + "|" + domain()));
			} else if (path.equals("/getdata.aspx") && "scores".equals(param(query, "method"))) {
				String scores = new String(body, StandardCharsets.UTF_8);
				keepScores(param(query, "uid"), scores);
				reply(exchange, 200, "text/plain", text(token(param(query, "uid"))));
			} else if (path.equals("/getdata.aspx") && "new".equals(param(query, "method"))) {
				byte[] list = contentList(param(query, "prov"));
				if (list == null) {
					notFound(exchange);
				} else {
					reply(exchange, 200, "text/plain", list);
				}
			} else if (path.startsWith("/img/")) {
				String name = path.substring(5);
				File file = new File(dataDir, name);
				if (name.matches("[A-Za-z0-9_-]+\\.png") && file.isFile()) {
					reply(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
				} else {
					notFound(exchange);
				}
			} else {
				notFound(exchange);
			}
		} catch (Exception e) {
			System.out.println("error: " + e);
			if (exchange.getResponseCode() == -1) {
				reply(exchange, 500, "text/plain", text("error"));
			}
		} finally {
			exchange.close();
		}
	}

	/**
	 * The entries of one content type from data/TYPE.txt. GameMode splits the reply on "\r" and
	 * drops the piece after the last one, so every entry, the last too, ends with "\r" (no "\n").
	 */
	private byte[] contentList(String type) throws IOException {
		if (type == null || !type.matches("[a-z]+")) {
			return null;
		}
		File file = new File(dataDir, type + ".txt");
		if (!file.isFile()) {
			return null;
		}
		StringBuilder out = new StringBuilder();
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.ISO_8859_1)) {
			line = line.trim();
			if (line.length() == 0 || line.startsWith("#")) {
				continue;
			}
			// GameMode reads the label (field 2) and the link (field 3) of every entry.
			if (line.split("\t").length != 3) {
				System.out.println("warning: " + file.getName() + ": skipped, not 3 tab-separated fields: " + line);
				continue;
			}
			out.append(line).append('\r');
		}
		return out.toString().getBytes(StandardCharsets.ISO_8859_1);
	}

	private synchronized void keepScores(String uid, String scores) {
		lastScores = scores;
		System.out.println("scores from uid " + uid + ": " + scores);
		try (PrintWriter log = new PrintWriter(new FileWriter(scoresFile, true))) {
			log.println(new Date() + "\tuid=" + uid + "\t" + scores);
		} catch (IOException e) {
			System.out.println("warning: cannot write " + scoresFile + ": " + e);
		}
	}

	/** GameHost opens /scores.xhtml?user=TOKEN when the reply is 1 to 19 characters long. */
	private static String token(String uid) {
		String token = System.getProperty("stub.token");
		if (token != null) {
			return token;
		}
		String digits = uid == null ? "" : uid.replaceAll("[^A-Za-z0-9]", "");
		if (digits.length() > 18) {
			digits = digits.substring(0, 18);
		}
		return "u" + digits;
	}

	private static String param(String query, String name) {
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0 && pair.substring(0, eq).equals(name)) {
				return pair.substring(eq + 1);
			}
		}
		return null;
	}

	private static void notFound(HttpExchange exchange) throws IOException {
		reply(exchange, 404, "text/plain", text("not found"));
	}

	/** Every reply carries Content-Length: HttpTask (the image fetch) refuses a reply without it. */
	private static void reply(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
		System.out.println("  -> " + code + ", " + body.length + " bytes");
	}

	/** The game turns each byte of a reply into one char, so replies are sent as single bytes. */
	private static byte[] text(String s) {
		return s.getBytes(StandardCharsets.ISO_8859_1);
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int read;
		while ((read = in.read(chunk)) != -1) {
			out.write(chunk, 0, read);
		}
		return out.toByteArray();
	}
}

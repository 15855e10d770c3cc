// Stands in for the app's backend server and its firmware download hosts, which can't be had: plain HTTP
// on 127.0.0.1 (JDK com.sun.net.httpserver), JSON endpoints kept by Store, firmware files under /download/.
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

public class BackendServer {
	/** Endpoints whose failures still answer HTTP 200: the app reads their StatusCode, and onFailure means "unreachable". */
	static final Set<String> ALWAYS_200 = Set.of("/user/querymac", "/user/IsEntity", "/user/GetChineseDot", "/user/PutToken",
			"/api/getWeather", "/api/queryViolation", "/admin/getMachineDetailInfo", "/api/logout");
	static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

	private final HttpServer http;
	private final Store store;
	/**
	 * Firmware images (data/firmware): TI OAD header, little endian: crc0 u16 (CRC16, poly 0x1021, over bytes 4..end
	 * then two zero bytes, as the app's calcImageCRC), crc1 u16 0xFFFF, ver u16, len u16 (file size / 4), uid "EEEE",
	 * res 4 zero bytes.
	 */
	private final Path firmware;

	private BackendServer(int port) throws IOException {
		Path data = Paths.get(System.getProperty("backend.data", "stubs/server/data"));
		store = new Store(read(data.resolve("weather.json")), read(data.resolve("violations.json")));
		firmware = data.resolve("firmware");
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	/** Starts on 127.0.0.1:port (0 = a free port). */
	public static BackendServer start(int port) {
		try {
			return new BackendServer(port);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	/** The scanner's side of move-car, outside the app: a pending request for that push token; returns its Check_Code. */
	public int createMoveCarRequest(String pushToken) {
		return store.createMoveCarRequest(pushToken);
	}

	/** The AnswerCode posted to /api/QRCode_answer for checkCode, or null while none. */
	public Integer moveCarAnswer(int checkCode) {
		return store.moveCarAnswer(checkCode);
	}

	/** The last verification code /api/smsCode made for phone (the text message itself is outside the app), or null. */
	public String smsCode(String phone) {
		return store.smsCode(phone);
	}

	public static void main(String[] args) {
		BackendServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
		System.out.println("backend on http://127.0.0.1:" + s.port());
	}

	private static JsonObject read(Path p) throws IOException {
		return JsonParser.parseString(Files.readString(p)).getAsJsonObject();
	}

	/** Matches on the URI path only, so absolute request URIs (through an http proxy setting) work too. */
	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/download/")) {
				download(ex, path.substring("/download/".length()));
				return;
			}
			int code = 200;
			JsonElement body;
			try {
				body = store.call(path, parse(ex));
				if (body.isJsonObject()) {
					JsonObject o = Store.put(new JsonObject(), 0, "StatusCode", "Status");
					Store.put(o, "ok", "Msg");
					for (Map.Entry<String, JsonElement> e : body.getAsJsonObject().entrySet()) o.add(e.getKey(), e.getValue());
					body = o;
				}
			} catch (Store.Fail f) {
				body = Store.put(Store.put(new JsonObject(), f.code, "StatusCode", "Status"), f.getMessage(), "Msg");
				code = ALWAYS_200.contains(path) ? 200 : f.http;
			} catch (RuntimeException e) {
				body = Store.put(Store.put(new JsonObject(), 1, "StatusCode", "Status"), "server error: " + e, "Msg");
				code = 500;
			}
			send(ex, code, "application/json; charset=utf-8", GSON.toJson(body).getBytes(UTF_8));
		} finally {
			ex.close();
		}
	}

	/** The body as a JSON object whatever the Content-Type; empty = {}. */
	private static JsonObject parse(HttpExchange ex) throws IOException {
		String s = new String(ex.getRequestBody().readAllBytes(), UTF_8).trim();
		if (s.isEmpty()) return new JsonObject();
		try {
			JsonElement e = JsonParser.parseString(s);
			if (e.isJsonObject()) return e.getAsJsonObject();
		} catch (JsonParseException ignored) {
		}
		throw new Store.Fail(400, "body is not a JSON object");
	}

	/** GET/HEAD of a firmware file: Content-Length, a "bytes=from-[to]" Range gives 206, no Content-Disposition. */
	private void download(HttpExchange ex, String name) throws IOException {
		Path f = firmware.resolve(name);
		if (name.contains("/") || name.contains("..") || !Files.isRegularFile(f)) {
			send(ex, 404, "text/plain", "Not Found Error 404".getBytes(UTF_8));
			return;
		}
		byte[] b = Files.readAllBytes(f);
		int from = 0, to = b.length - 1, code = 200;
		String range = ex.getRequestHeaders().getFirst("Range");
		Matcher m = Pattern.compile("bytes=(\\d{1,9})-(\\d{0,9})").matcher(range == null ? "" : range.trim());
		if (m.matches()) {
			from = Integer.parseInt(m.group(1));
			if (!m.group(2).isEmpty()) to = Math.min(to, Integer.parseInt(m.group(2)));
			if (from > to) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + b.length);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			code = 206;
			ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + b.length);
		}
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		send(ex, code, "application/octet-stream", Arrays.copyOfRange(b, from, to + 1));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
		ex.getResponseHeaders().set("Content-Type", type);
		if (head) ex.getResponseHeaders().set("Content-Length", "" + body.length);
		ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
		if (!head) ex.getResponseBody().write(body);
	}
}

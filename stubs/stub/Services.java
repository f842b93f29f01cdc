/*
 * Stand-in for the services' login pages, token endpoints and API servers, which can't be reached
 * here. An HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver, port 0), reached through
 * stub.https.Handler, does their work as the library reads it: it issues one-time codes and tokens
 * and remembers them, refuses a wrong client secret or a code or token it didn't issue, and answers
 * API calls with JSON computed from the request. signIn(loginUrl) plays the person on the login page.
 */
package stub;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class Services {
	private final String key, secret;
	private final HttpServer server;
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	// access token -> token secret ("" for the OAuth 2 services)
	private final Map<String, String> tokens = new ConcurrentHashMap<>();

	/** Starts the server for an app with this key (client id) and secret, and publishes its port. */
	public Services(String key, String secret) throws IOException {
		this.key = key;
		this.secret = secret;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		System.setProperty("stub.port", String.valueOf(server.getAddress().getPort()));
	}

	public void stop() {
		server.stop(0);
	}

	/** The person signs in on the page at loginUrl; returns the redirect the service makes. */
	public String signIn(String loginUrl) {
		Map<String, String> query = parse(URI.create(loginUrl).getRawQuery());
		String redirect = query.get("redirect_uri");
		if (!key.equals(query.get("client_id")))
			return redirect + "?error=invalid_client";
		String code = issue("code");
		codes.add(code);
		return redirect + "?code=" + code;
	}

	private static class Refused extends Exception {
		final int status;

		Refused(int status, String error) {
			super(error);
			this.status = status;
		}
	}

	private void handle(HttpExchange exchange) throws IOException {
		// The path is /HOST/PATH: stub.https.Handler puts the host in front.
		String[] route = exchange.getRequestURI().getRawPath().split("/", 3);
		Map<String, String> params = parse(exchange.getRequestURI().getRawQuery());
		Map<String, Integer> files = new TreeMap<>();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] body = exchange.getRequestBody().readAllBytes();
		if (type != null && type.startsWith("multipart/form-data"))
			readMultipart(new String(body, ISO_8859_1), type, params, files);
		else if (body.length > 0)
			params.putAll(parse(new String(body, UTF_8)));

		int status = 200;
		String answer;
		try {
			answer = answer(exchange.getRequestMethod(), route[1], "/" + route[2], params, files);
		}
		catch (Refused r) {
			status = r.status;
			answer = "{\"error\":\"" + r.getMessage() + "\"}";
		}
		catch (Exception e) {
			status = 500;
			answer = "{\"error\":\"" + e + "\"}";
		}
		byte[] out = answer.getBytes(UTF_8);
		exchange.sendResponseHeaders(status, out.length);
		exchange.getResponseBody().write(out);
		exchange.close();
	}

	private String answer(String method, String host, String path, Map<String, String> params,
			Map<String, Integer> files) throws Exception {
		switch (host + path) {
		case "graph.facebook.com/oauth/access_token":
			exchangeCode(params);
			return "access_token=" + issueToken() + "&expires=5183";
		case "foursquare.com/oauth2/access_token":
			exchangeCode(params);
			return new JSONObject().put("access_token", issueToken()).toString();
		case "api.gowalla.com/api/oauth/token":
			checkClient(params);
			if ("refresh_token".equals(params.get("grant_type")))
				use(refreshTokens, params.get("refresh_token"));
			else
				exchangeCode(params);
			String refresh = issue("refresh");
			refreshTokens.add(refresh);
			return new JSONObject().put("access_token", issueToken()).put("refresh_token", refresh)
					.put("expires_in", 3600).toString();
		}

		if (!tokens.containsKey(String.valueOf(params.get("oauth_token"))))
			throw new Refused(401, "invalid_token");
		JSONObject call = new JSONObject().put("method", method).put("path", path)
				.put("params", new JSONObject(params)).put("files", new JSONObject(files));
		if (host.equals("api.foursquare.com"))
			return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", call).toString();
		return call.toString();
	}

	private void checkClient(Map<String, String> params) throws Refused {
		if (!key.equals(params.get("client_id")) || !secret.equals(params.get("client_secret")))
			throw new Refused(400, "invalid_client");
	}

	private void exchangeCode(Map<String, String> params) throws Refused {
		checkClient(params);
		use(codes, params.get("code"));
	}

	// Codes and refresh tokens are good for one use.
	private static void use(Set<String> issued, String value) throws Refused {
		if (value == null || !issued.remove(value))
			throw new Refused(400, "invalid_grant");
	}

	private String issueToken() {
		String token = issue("token");
		tokens.put(token, "");
		return token;
	}

	private static String issue(String kind) {
		return kind + "-" + UUID.randomUUID();
	}

	// Fields go into params; each file's byte count goes into files under its field name.
	private static void readMultipart(String body, String type, Map<String, String> params,
			Map<String, Integer> files) {
		String delimiter = "--" + type.substring(type.indexOf("boundary=") + "boundary=".length());
		for (String part : body.split(Pattern.quote(delimiter))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0 || part.startsWith("--"))
				continue;
			String head = part.substring(0, split);
			String content = part.substring(split + 4, part.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(head);
			name.find();
			if (head.contains("filename="))
				files.put(name.group(1), content.length());
			else
				params.put(name.group(1), new String(content.getBytes(ISO_8859_1), UTF_8));
		}
	}

	private static Map<String, String> parse(String query) {
		Map<String, String> map = new TreeMap<>();
		if (query != null && !query.isEmpty())
			for (String pair : query.split("&")) {
				int eq = pair.indexOf('=');
				map.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), UTF_8),
						eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), UTF_8));
			}
		return map;
	}
}

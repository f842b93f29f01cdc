/*
 * Stand-in for the services' login pages, token endpoints and API servers, which can't be reached
 * here. An HTTP server on 127.0.0.1 (the JDK's com.sun.net.httpserver, port 0), reached through
 * stub.https.Handler, does their work as the library reads it: it issues one-time codes and tokens
 * and remembers them, refuses a wrong client secret or a code or token it didn't issue, and answers
 * API calls with JSON computed from the request. Twitter's requests are signed with OAuth 1.0a: the
 * server recomputes each signature and refuses a mismatch. signIn(loginUrl) plays the person on the
 * login page.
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
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class Services {
	private final String key, secret;
	private final HttpServer server;
	private final Set<String> codes = ConcurrentHashMap.newKeySet();
	private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	// access token -> token secret ("" for the OAuth 2 services)
	private final Map<String, String> tokens = new ConcurrentHashMap<>();
	// Twitter: request token -> callback, and verifier -> request token
	private final Map<String, String> requestTokens = new ConcurrentHashMap<>();
	private final Map<String, String> verifiers = new ConcurrentHashMap<>();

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
		URI uri = URI.create(loginUrl);
		Map<String, String> query = parse(uri.getRawQuery());
		// Approves at once without reading the scope, unlike the real services, which show a login
		// and consent page.
		if (uri.getPath().equals("/oauth/authorize")) {
			String requestToken = query.get("oauth_token"), verifier = issue("verifier");
			verifiers.put(verifier, requestToken);
			return requestTokens.get(requestToken) + "?oauth_token=" + requestToken + "&oauth_verifier=" + verifier;
		}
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
		boolean multipart = type != null && type.startsWith("multipart/form-data");
		if (!multipart && body.length > 0)
			params.putAll(parse(new String(body, UTF_8)));
		// An OAuth 1.0a signature covers the query and a form body, not multipart fields.
		Map<String, String> signed = new TreeMap<>(params);
		if (multipart)
			readMultipart(new String(body, ISO_8859_1), type, params, files);

		int status = 200;
		String answer;
		try {
			answer = answer(exchange.getRequestMethod(), route[1], "/" + route[2], params, signed, files,
					exchange.getRequestHeaders().getFirst("Authorization"));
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
			Map<String, String> signed, Map<String, Integer> files, String authorization) throws Exception {
		String token = params.get("oauth_token");
		if (host.equals("api.twitter.com")) {
			Map<String, String> oauth = new TreeMap<>();
			Matcher pair = Pattern.compile("(\\w+)=\"([^\"]*)\"").matcher(String.valueOf(authorization));
			while (pair.find())
				oauth.put(pair.group(1), URLDecoder.decode(pair.group(2), UTF_8));
			token = oauth.get("oauth_token");
			// Only the consumer key, the token and the signature are checked; oauth_timestamp and
			// oauth_nonce are never checked, unlike Twitter, which refuses stale timestamps.
			verify(method, host + path, oauth, signed);
			switch (path) {
			case "/oauth/request_token":
				String requestToken = issue("request");
				requestTokens.put(requestToken, oauth.get("oauth_callback"));
				// Returns an empty request-token secret, unlike Twitter, which issues a nonempty
				// oauth_token_secret that the client must use in its next signature.
				return "oauth_token=" + requestToken + "&oauth_token_secret=&oauth_callback_confirmed=true";
			case "/oauth/access_token":
				if (token == null || !token.equals(verifiers.remove(String.valueOf(oauth.get("oauth_verifier")))))
					throw new Refused(401, "invalid_verifier");
				requestTokens.remove(token);
				String access = issue("token"), tokenSecret = issue("secret");
				tokens.put(access, tokenSecret);
				return "oauth_token=" + access + "&oauth_token_secret=" + tokenSecret;
			}
		}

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

		if (token == null || !tokens.containsKey(token))
			throw new Refused(401, "invalid_token");
		// Any authorized path is answered with an echo of the call, unlike the real APIs, which
		// return resources and answer an unknown path with 404.
		JSONObject call = new JSONObject().put("method", method).put("path", path)
				.put("params", new JSONObject(params)).put("files", new JSONObject(files));
		if (host.equals("api.foursquare.com"))
			return new JSONObject().put("meta", new JSONObject().put("code", 200)).put("response", call).toString();
		return call.toString();
	}

	// Recomputes the HMAC-SHA1 signature over the oauth_ pairs but the signature and the signed params.
	private void verify(String method, String url, Map<String, String> oauth, Map<String, String> signed)
			throws Exception {
		String token = oauth.get("oauth_token");
		String tokenSecret = token == null || requestTokens.containsKey(token) ? "" : tokens.get(token);
		if (!key.equals(oauth.get("oauth_consumer_key")))
			throw new Refused(401, "invalid_consumer");
		if (tokenSecret == null)
			throw new Refused(401, "invalid_token");
		Map<String, String> all = new TreeMap<>(signed);
		all.putAll(oauth);
		all.remove("oauth_signature");
		StringBuilder pairs = new StringBuilder();
		for (Map.Entry<String, String> e : all.entrySet())
			pairs.append(pairs.length() > 0 ? "&" : "").append(percent(e.getKey())).append('=').append(percent(e.getValue()));
		String base = method + "&" + percent("https://" + url) + "&" + percent(pairs.toString());
		Mac mac = Mac.getInstance("HmacSHA1");
		mac.init(new SecretKeySpec((percent(secret) + "&" + percent(tokenSecret)).getBytes(UTF_8), "HmacSHA1"));
		if (!Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(UTF_8))).equals(oauth.get("oauth_signature")))
			throw new Refused(401, "invalid_signature");
	}

	// RFC 3986: all but the unreserved characters are percent-encoded from UTF-8.
	private static String percent(String value) {
		StringBuilder out = new StringBuilder();
		for (byte b : value.getBytes(UTF_8)) {
			if ((b >= 'A' && b <= 'Z') || (b >= 'a' && b <= 'z') || (b >= '0' && b <= '9') || "-._~".indexOf(b) >= 0)
				out.append((char)b);
			else
				out.append(String.format("%%%02X", b & 0xff));
		}
		return out.toString();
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

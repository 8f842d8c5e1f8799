package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the sign-in and posting services of the share providers: the OAuth 1.0a
 * login and the posts of com.brisalio.share.TwitterProvider and FlickrProvider, on this machine at
 * the address their settings name (http://localhost:8471/twitter and /flickr, the port set by the
 * property autour.oauth_port). It is a plain stand-in for a sign-in service, not that service.
 * Usage: OAuthService [port (PORT)].
 *
 * Each service knows the key and secret it gave the app. Every request but the sign-in page is
 * checked as OAuth 1.0a (RFC 5849) says: the app's key, HMAC-SHA1, a timestamp within 5 minutes,
 * a nonce used once, and the signature over the method, the URL and the oauth_ parameters, the
 * query and the form fields (the text fields of a multipart post only where the service signs
 * them: flickr does, twitter doesn't), keyed with the app's secret and the token's secret.
 *   .../oauth/request_token  a request token for the login's oauth_callback;
 *   .../oauth/authorize      the sign-in page for a request token, with an Allow and a Deny link:
 *                            Allow redirects to the callback with oauth_token and oauth_verifier,
 *                            Deny with denied;
 *   .../oauth/signed_in      a page for the callback, which the apps' settings name;
 *   .../oauth/access_token   the access token, for the request token and its verifier;
 *   any other path           a post with the access token. twitter (JSON): the field status, with
 *                            at most 140 characters (an attached media[] counts 23), not the
 *                            user's last status again; flickr (XML): the file photo, with title
 *                            and description.
 * A refused login step answers 401 with oauth_problem; a refused post answers as its service: 401
 * (twitter, 403 for a status it refuses) or stat="fail" with the error code (flickr).
 * The accepted posts are kept in posts. revokeAccess() forgets the access tokens given so far, as a
 * user taking the app's access back; refuseApps(true) refuses the apps' keys, as a service
 * suspending them.
 */
public class OAuthService implements HttpHandler
{
	/** The port the providers' settings name: the property autour.oauth_port, else 8471. */
	public static final int PORT = Integer.getInteger("autour.oauth_port", 8471);

	/** A post the service accepted. */
	public static class Post
	{
		public final String service, text, title;
		public final int photoBytes;

		Post(String service, String text, String title, int photoBytes)
		{
			this.service = service;
			this.text = text;
			this.title = title;
			this.photoBytes = photoBytes;
		}

		@Override
		public String toString()
		{
			return service + ": " + (title == null ? "" : title + " / ") + text + (photoBytes > 0 ? " [photo, " + photoBytes + " bytes]" : "");
		}
	}

	private static class Service
	{
		final String name, key, secret;
		final boolean signsMultipartFields;

		Service(String name, String key, String secret, boolean signsMultipartFields)
		{
			this.name = name;
			this.key = key;
			this.secret = secret;
			this.signsMultipartFields = signsMultipartFields;
		}
	}

	private static final Service[] SERVICES = {
		new Service("twitter", "autour-twitter-key", "b7e4c1d0a95f3e28", false),
		new Service("flickr", "autour-flickr-key", "5c02e9a7f1b3d864", true),
	};
	private static final long TIMESTAMP_WINDOW_S = 300;
	private static final int TWITTER_LIMIT = 140, TWITTER_MEDIA_CHARACTERS = 23;
	private static final Pattern HEADER_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");
	private static final Pattern PART_NAME = Pattern.compile("; name=\"([^\"]*)\"");

	/** A token given out: a request token until verified, then an access token. */
	private static class Token
	{
		Service service;
		String secret, callback, verifier;
		boolean access;
	}

	/** A request as read: its oauth_ parameters, the fields it signs, its text fields and files. */
	private static class Request
	{
		Map<String, String> oauth = new HashMap<String, String>();
		List<String[]> signed = new ArrayList<String[]>();
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, byte[]> files = new HashMap<String, byte[]>();
	}

	private final HttpServer server;
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Token> tokens = new ConcurrentHashMap<String, Token>();
	private final Set<String> nonces = ConcurrentHashMap.newKeySet();
	private final Map<String, String> lastStatus = new ConcurrentHashMap<String, String>();
	private volatile boolean appsRefused;
	private long nextId = 1;

	public final List<Post> posts = Collections.synchronizedList(new ArrayList<Post>());

	private void accept(Post post)
	{
		posts.add(post);
		System.out.println("[oauth] post accepted: " + post);
	}

	public OAuthService(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", this);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	public static void main(String[] args) throws IOException
	{
		new OAuthService(args.length > 0 ? Integer.parseInt(args[0]) : PORT);
		System.out.println("[oauth] listening on " + (args.length > 0 ? args[0] : PORT));
	}

	public void stop()
	{
		server.stop(0);
	}

	/** Forgets every access token given so far: posts with them are refused. */
	public void revokeAccess()
	{
		tokens.values().removeIf(t -> t.access);
	}

	/** Refuses (or accepts again) the apps' keys at every step. */
	public void refuseApps(boolean refused)
	{
		appsRefused = refused;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException
	{
		try {
			String path = ex.getRequestURI().getPath();
			String[] parts = path.split("/");
			Service service = null;
			for (Service s : SERVICES)
				if (parts.length > 1 && s.name.equals(parts[1]))
					service = s;
			if (service == null)
				reply(ex, 404, "text/plain", "no such service");
			else if (path.endsWith("/oauth/authorize"))
				authorize(ex, service, decodeForm(ex.getRequestURI().getRawQuery()));
			else if (path.endsWith("/oauth/signed_in"))
				reply(ex, 200, "text/html", "<html><body><p>Back to the app...</p></body></html>");
			else
			{
				Request req = read(ex, service);
				if (path.endsWith("/oauth/request_token"))
					requestToken(ex, service, req);
				else if (path.endsWith("/oauth/access_token"))
					accessToken(ex, service, req);
				else
					post(ex, service, req);
			}
		} catch (RuntimeException e) {
			reply(ex, 500, "text/plain", String.valueOf(e));
		}
	}

	private void requestToken(HttpExchange ex, Service service, Request req) throws IOException
	{
		String problem = check(ex, service, req, "");
		String callback = req.oauth.get("oauth_callback");
		if (problem == null && callback == null)
			problem = "parameter_absent";
		if (problem != null)
		{
			reply(ex, 401, "application/x-www-form-urlencoded", "oauth_problem=" + problem);
			return;
		}
		Token token = new Token();
		token.service = service;
		token.secret = randomHex(16);
		token.callback = callback;
		String key = randomHex(12);
		tokens.put(key, token);
		reply(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + key + "&oauth_token_secret=" + token.secret + "&oauth_callback_confirmed=true");
	}

	/** The sign-in page, and its Allow and Deny links. */
	private void authorize(HttpExchange ex, Service service, Map<String, String> query) throws IOException
	{
		String key = query.get("oauth_token");
		Token token = key == null ? null : tokens.get(key);
		if (token == null || token.access || token.service != service)
		{
			reply(ex, 400, "text/html", "<html><body><p>This sign-in link is no longer valid.</p></body></html>");
			return;
		}
		String answer = query.get("answer");
		if (answer == null)
		{
			String link = "/" + service.name + "/oauth/authorize?oauth_token=" + key + "&amp;answer=";
			reply(ex, 200, "text/html", "<html><body><p>Sign in to " + service.name + " and let the app post for you?</p>"
					+ "<p><a href=\"" + link + "allow\">Allow</a> <a href=\"" + link + "deny\">Deny</a></p></body></html>");
			return;
		}
		String to = token.callback + (token.callback.contains("?") ? "&" : "?");
		if (answer.equals("allow"))
		{
			token.verifier = randomHex(8);
			to += "oauth_token=" + key + "&oauth_verifier=" + token.verifier;
		}
		else
		{
			tokens.remove(key);
			to += "denied=" + key;
		}
		ex.getResponseHeaders().set("Location", to);
		reply(ex, 302, "text/plain", "");
	}

	private void accessToken(HttpExchange ex, Service service, Request req) throws IOException
	{
		String key = req.oauth.get("oauth_token");
		Token token = key == null ? null : tokens.get(key);
		String problem;
		if (token == null || token.access || token.service != service)
			problem = "token_rejected";
		else if ((problem = check(ex, service, req, token.secret)) == null
				&& (token.verifier == null || !token.verifier.equals(req.oauth.get("oauth_verifier"))))
			problem = "verifier_invalid";
		if (problem != null)
		{
			reply(ex, 401, "application/x-www-form-urlencoded", "oauth_problem=" + problem);
			return;
		}
		tokens.remove(key);
		Token access = new Token();
		access.service = service;
		access.secret = randomHex(16);
		access.access = true;
		String accessKey = randomHex(12);
		tokens.put(accessKey, access);
		reply(ex, 200, "application/x-www-form-urlencoded", "oauth_token=" + accessKey + "&oauth_token_secret=" + access.secret + "&user_id=1&screen_name=traveller");
	}

	private void post(HttpExchange ex, Service service, Request req) throws IOException
	{
		String key = req.oauth.get("oauth_token");
		Token token = key == null ? null : tokens.get(key);
		boolean twitter = service.name.equals("twitter");
		String problem = token == null || !token.access || token.service != service ? "token_rejected" : check(ex, service, req, token.secret);
		if (problem != null)
		{
			if (twitter)
				reply(ex, 401, "application/json", "{\"errors\":[{\"code\":" + (problem.equals("token_rejected") ? "89,\"message\":\"Invalid or expired token.\"" : "32,\"message\":\"Could not authenticate you.\"") + "}]}");
			else
				reply(ex, 200, "text/xml", "<rsp stat=\"fail\"><err code=\"" + (problem.equals("token_rejected") ? "98\" msg=\"Invalid auth token\"" : "96\" msg=\"Invalid signature\"") + " /></rsp>");
			return;
		}
		byte[] photo = req.files.get(twitter ? "media[]" : "photo");
		String id;
		synchronized (this) {
			id = String.valueOf(nextId++);
		}
		if (twitter)
		{
			String status = req.fields.get("status");
			int count = status == null ? 0 : status.codePointCount(0, status.length()) + (photo != null ? TWITTER_MEDIA_CHARACTERS : 0);
			if (status == null || status.isEmpty())
				reply(ex, 403, "application/json", "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
			else if (count > TWITTER_LIMIT)
				reply(ex, 403, "application/json", "{\"errors\":[{\"code\":186,\"message\":\"Status is over 140 characters.\"}]}");
			else if (status.equals(lastStatus.get(key)))
				reply(ex, 403, "application/json", "{\"errors\":[{\"code\":187,\"message\":\"Status is a duplicate.\"}]}");
			else
			{
				lastStatus.put(key, status);
				accept(new Post(service.name, status, null, photo == null ? 0 : photo.length));
				reply(ex, 200, "application/json", "{\"id\":" + id + ",\"text\":\"" + status.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}");
			}
		}
		else if (photo == null)
			reply(ex, 200, "text/xml", "<rsp stat=\"fail\"><err code=\"2\" msg=\"No photo specified\" /></rsp>");
		else
		{
			accept(new Post(service.name, req.fields.get("description"), req.fields.get("title"), photo.length));
			reply(ex, 200, "text/xml", "<rsp stat=\"ok\"><photoid>" + id + "</photoid></rsp>");
		}
	}

	/** Null when the request is signed as the service wants, else the OAuth problem. */
	private String check(HttpExchange ex, Service service, Request req, String tokenSecret)
	{
		Map<String, String> o = req.oauth;
		if (!service.key.equals(o.get("oauth_consumer_key")))
			return "consumer_key_unknown";
		if (appsRefused)
			return "consumer_key_refused";
		if (!"HMAC-SHA1".equals(o.get("oauth_signature_method")))
			return "signature_method_rejected";
		if (o.get("oauth_signature") == null || o.get("oauth_nonce") == null || o.get("oauth_timestamp") == null)
			return "parameter_absent";
		if (Math.abs(System.currentTimeMillis() / 1000 - Long.parseLong(o.get("oauth_timestamp"))) > TIMESTAMP_WINDOW_S)
			return "timestamp_refused";
		List<String> params = new ArrayList<String>();
		for (Map.Entry<String, String> e : o.entrySet())
			if (!e.getKey().equals("oauth_signature") && !e.getKey().equals("realm"))
				params.add(encode(e.getKey()) + "=" + encode(e.getValue()));
		for (String[] kv : req.signed)
			params.add(encode(kv[0]) + "=" + encode(kv[1]));
		Collections.sort(params);
		String host = ex.getRequestHeaders().getFirst("Host").toLowerCase();
		if (host.endsWith(":80"))
			host = host.substring(0, host.length() - 3);
		String base = ex.getRequestMethod().toUpperCase() + "&" + encode("http://" + host + ex.getRequestURI().getRawPath()) + "&" + encode(String.join("&", params));
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec((encode(service.secret) + "&" + encode(tokenSecret)).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
			String expected = Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes(StandardCharsets.UTF_8)));
			if (!expected.equals(o.get("oauth_signature")))
				return "signature_invalid";
		} catch (Exception e) {
			return "signature_invalid";
		}
		if (!nonces.add(o.get("oauth_nonce") + o.get("oauth_timestamp")))
			return "nonce_used";
		return null;
	}

	private Request read(HttpExchange ex, Service service) throws IOException
	{
		Request req = new Request();
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth != null && auth.startsWith("OAuth "))
		{
			Matcher m = HEADER_PARAM.matcher(auth);
			while (m.find())
				req.oauth.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
		}
		addFields(req, decodeForm(ex.getRequestURI().getRawQuery()), true);
		byte[] body;
		try (InputStream in = ex.getRequestBody()) {
			body = in.readAllBytes();
		}
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			addFields(req, decodeForm(new String(body, StandardCharsets.UTF_8)), true);
		else if (type != null && type.startsWith("multipart/form-data"))
			readMultipart(req, body, type.substring(type.indexOf("boundary=") + 9), service.signsMultipartFields);
		return req;
	}

	private static void addFields(Request req, Map<String, String> fields, boolean signed)
	{
		req.fields.putAll(fields);
		if (signed)
			for (Map.Entry<String, String> e : fields.entrySet())
				req.signed.add(new String[] { e.getKey(), e.getValue() });
	}

	/** The parts of a multipart body: those with a filename are files, the others text fields. */
	private static void readMultipart(Request req, byte[] body, String boundary, boolean signed)
	{
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, String> fields = new HashMap<String, String>();
		int at = indexOf(body, delimiter, 0);
		while (at >= 0)
		{
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (next < 0 || headersEnd < 0 || headersEnd > next)
				break;
			String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headersEnd + 4, next - 2);
			Matcher name = PART_NAME.matcher(headers);
			if (name.find())
			{
				if (headers.contains("filename=\""))
					req.files.put(name.group(1), content);
				else
					fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
			at = next;
		}
		addFields(req, fields, signed);
	}

	private static int indexOf(byte[] data, byte[] pattern, int from)
	{
		outer:
		for (int i = from; i <= data.length - pattern.length; i++)
		{
			for (int j = 0; j < pattern.length; j++)
				if (data[i + j] != pattern[j])
					continue outer;
			return i;
		}
		return -1;
	}

	private static Map<String, String> decodeForm(String form) throws IOException
	{
		Map<String, String> fields = new HashMap<String, String>();
		if (form != null && !form.isEmpty())
			for (String pair : form.split("&"))
			{
				int eq = pair.indexOf('=');
				fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		return fields;
	}

	/** Percent-encoding as RFC 3986 (and OAuth) wants it. */
	private static String encode(String s)
	{
		try {
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private String randomHex(int bytes)
	{
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b)
			s.append(String.format("%02x", x));
		return s.toString();
	}

	private static void reply(HttpExchange ex, int status, String type, String body) throws IOException
	{
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}
}

/*
 * Runs the remote proxy recorder end to end. A local origin HTTP server, the control server and
 * the proxy server are started once, with free ports and a fixed token. Two HTTPS clients trust
 * only the stub CA certificate: one connects directly and one goes through the proxy. Tests call
 * the control API as JSON POSTs to the weblet and as WebSocket messages through ApiSocket, which
 * queues replies and pushed events together. Servers and recording state are shared by all tests,
 * so several tests clear or reset what they change.
 */
package com.galnemex.remoteproxyrecorder.main;

import static org.junit.jupiter.api.Assertions.*;

import com.eclipsesource.json.Json;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.galnemex.tools.crypto.TestPKCS12;
import com.sun.net.httpserver.HttpServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Base64;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Starts both servers as StartRemoteProxyRecorder does and drives them as a client would.
 */
class RemoteProxyRecorderTest {

	/**
	 * The control server's auth token, written into the settings and sent as user 1's token with
	 * API requests.
	 */
	private static final String TOKEN = "test-token";
	private static ServerContext serverContext;
	private static HttpClient client;
	private static HttpClient proxiedClient;
	private static String apiBase;
	private static String originBase;

	@BeforeAll
	static void startServers() throws Exception {
		// Port 0 lets the system choose a free port. The handler answers every path with "hello "
		// plus the raw query, so "/?needle" yields "hello needle".
		HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		origin.createContext("/", exchange -> {
			byte[] body = ("hello " + exchange.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		origin.start();
		originBase = "http://127.0.0.1:" + origin.getAddress().getPort();

		// The control server and the proxy server are both started on this one ServerContext built
		// from the test settings.
		serverContext = new ServerContext(settings());
		new StartControlServer(serverContext);
		new StartProxyServer(serverContext);
		// Host, port and path prefix without a scheme, so the same base serves both the https
		// weblet URL and the wss processlet URL.
		apiBase = "localhost:" + serverContext.getControlServerHttpsPort() + "/com/galnemex/remoteproxyrecorder/portalapi/";

		// An empty in-memory PKCS12 store that then holds only the stub CA certificate. The SSL
		// context built from it trusts only chains ending at that CA.
		KeyStore trustStore = KeyStore.getInstance("PKCS12");
		trustStore.load(null, null);
		try (InputStream in = new FileInputStream("stubs/ca-root-cert.pem")) {
			trustStore.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(trustStore);
		SSLContext sslContext = SSLContext.getInstance("TLS");
		sslContext.init(null, trustManagerFactory.getTrustManagers(), null);
		client = HttpClient.newBuilder().sslContext(sslContext).build();
		// Same trust, but requests go through the recording proxy, so this client's fetches are
		// recorded while recording is on.
		proxiedClient = HttpClient.newBuilder().sslContext(sslContext).proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", serverContext.getProxyServerPort()))).build();
	}

	@Test
	void webletActionsAndInputChecks() throws Exception {
		// The extra text is spliced in after the action field, so it must start with a comma.
		JsonObject ping = call("pingServer", ",\"pingTimestamp\":" + System.currentTimeMillis());
		assertFalse(ping.getBoolean("isError", true));
		assertEquals(1, ping.getLong("pingFromRemoteUserId", -1));
		assertEquals("127.0.0.1", ping.getString("pingFromRemoteIp", ""));
		// The ping check is loose, allowing up to a minute between the sent timestamp and the
		// server's clock.
		assertTrue(Math.abs(ping.getLong("deltaTimeMillis", Long.MAX_VALUE)) < 60000);

		JsonObject caFile = call("getProxyServerCaRootCertificateFile", "");
		assertEquals("ca-root-cert.pem", caFile.getString("fileName", ""));
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/ca-root-cert.pem")), Base64.getDecoder().decode(caFile.getString("fileContentB64", "")));

		// The raw body is kept unparsed, so the round trip through setRecordedSession can be
		// compared as an exact string.
		String session = post("application/json", "{\"userId\":1,\"authToken\":\"" + TOKEN + "\",\"action\":\"getRecordedSession\"}").body();
		JsonObject restored = call("setRecordedSession", ",\"recordedSessionB64\":\"" + Base64.getEncoder().encodeToString(session.getBytes(StandardCharsets.UTF_8)) + "\"");
		assertFalse(restored.getBoolean("isError", true));
		assertEquals(session, post("application/json", "{\"userId\":1,\"authToken\":\"" + TOKEN + "\",\"action\":\"getRecordedSession\"}").body());
		assertTrue(call("getUrlFilterElementIds", "").get("matchUrlFilterElementIdArray").isArray());

		// Weblet input checks: a non-JSON content type, cut-off JSON, a negative userId, a missing
		// action or an unknown action give 400. A wrong token gives 403 and a GET gives 405.
		assertEquals(400, post("text/plain", "{\"userId\":1,\"authToken\":\"" + TOKEN + "\",\"action\":\"pingServer\"}").statusCode());
		assertEquals(400, post("application/json", "{\"userId\":1,").statusCode());
		assertEquals(400, post("application/json", "{\"userId\":-1,\"authToken\":\"" + TOKEN + "\",\"action\":\"pingServer\"}").statusCode());
		assertEquals(403, post("application/json", "{\"userId\":1,\"authToken\":\"wrong\",\"action\":\"pingServer\"}").statusCode());
		assertEquals(400, post("application/json", "{\"userId\":1,\"authToken\":\"" + TOKEN + "\"}").statusCode());
		assertEquals(400, post("application/json", "{\"userId\":1,\"authToken\":\"" + TOKEN + "\",\"action\":\"noSuchAction\"}").statusCode());
		assertEquals(405, client.send(HttpRequest.newBuilder(URI.create("https://" + apiBase + "ControlApiWeblet")).build(), HttpResponse.BodyHandlers.ofString()).statusCode());
	}

	@Test
	void webSocketRecordingActions() throws Exception {
		ApiSocket api = new ApiSocket(client, TOKEN);
		// Clearing first makes the counts below independent of anything earlier tests recorded.
		api.call("clearRecording", "");
		JsonObject started = api.call("startRecording", "");
		assertTrue(started.get("recorderState").asObject().getBoolean("isRecording", false));
		// Right after startRecording the session already holds one element, and the fetch below
		// brings it to two.
		assertEquals(1, count(started));
		assertEquals("hello needle", fetch(originBase + "/?needle"));
		long urlId = lastUrlElementId(api);
		JsonObject element = api.call("getRecordedElement", ",\"elementId\":" + urlId).get("recordedElement").asObject();
		assertEquals("hello needle", new String(Base64.getDecoder().decode(element.getString("responseContentB64", ""))));

		api.call("setHostsRecordingFilter", ",\"hostsRecordingFilter\":\"www.example.com\"");
		fetch(originBase + "/?unrecorded");
		assertEquals(2, count(api.call("setHostsRecordingFilter", ",\"hostsRecordingFilter\":\" \"")));

		JsonObject inserted = api.call("insertPageBreak", ",\"description\":\"Results\",\"pageBreakPosition\":\"before\",\"beforeAfterElementId\":" + urlId);
		long pageId = inserted.get("recordedPageBreakElement").asObject().getLong("elementId", -1);
		// Bad inputs come back as replies with isError true rather than closing the socket: an
		// unknown position, a negative delay, and deleting a URL element through deletePageBreak.
		assertTrue(api.call("insertPageBreak", ",\"pageBreakPosition\":\"middle\",\"beforeAfterElementId\":" + urlId).getBoolean("isError", false));
		JsonObject modified = api.call("modifyPageBreak", ",\"elementId\":" + pageId + ",\"description\":\"Checkout\",\"usersDelayMillis\":500");
		assertEquals("Checkout", modified.get("recordedPageBreakElement").asObject().getString("description", ""));
		assertTrue(api.call("modifyPageBreak", ",\"elementId\":" + pageId + ",\"usersDelayMillis\":-1").getBoolean("isError", false));
		assertTrue(api.call("deletePageBreak", ",\"elementId\":" + urlId).getBoolean("isError", false));
		// Deleting the inserted page break brings the count back from three to two.
		assertEquals(2, count(api.call("deletePageBreak", ",\"elementId\":" + pageId)));

		assertEquals(originBase + "/", api.call("getUrlFilterQuickSettingMainUrls", "").get("mainURLsArray").asArray().get(0).asString());
		String search = ",\"searchText\":\"NEEDLE\",\"ignoreCase\":true,\"searchInHttpRequestHeader\":true,\"searchInHttpResponseContent\":true";
		// Ignoring case, "NEEDLE" matches the request line "/?needle" and the body "hello needle".
		// Once a URL filter excludes that element, the same search finds nothing.
		assertEquals(2, api.call("searchInRecording", search).get("searchResultArray").asArray().size());
		assertEquals(urlId, api.call("setUrlFilter", ",\"urlFilter\":\"!*needle*\"").get("mismatchUrlFilterElementIdArray").asArray().get(0).asLong());
		assertEquals(0, api.call("searchInRecording", search).get("searchResultArray").asArray().size());
		api.call("setUrlFilter", "");

		// Opening the API WebSocket through the proxy makes the proxy record that connection, with
		// its frames, as the newest URL element.
		ApiSocket proxied = new ApiSocket(proxiedClient, TOKEN);
		proxied.call("getRecorderState", "");
		// Waits until the close has been sent before reading the frames. The last URL element is
		// then this WebSocket connection.
		proxied.webSocket.sendClose(1000, "").get(10, TimeUnit.SECONDS);
		long webSocketId = lastUrlElementId(api);
		JsonArray frames = api.call("getRecordedWebSocketFrameList", ",\"elementId\":" + webSocketId).get("recordedWebSocketFrameArray").asArray();
		String sent = "", received = "";
		// Payloads are joined per direction, since one message may span several frames. The send
		// flag marks frames from client to server.
		for (JsonValue frame : frames) {
			String payload = new String(Base64.getDecoder().decode(frame.asObject().getString("payloadB64", "")), StandardCharsets.UTF_8);
			if (frame.asObject().getBoolean("send", false)) {
				sent += payload;
			} else {
				received += payload;
			}
		}
		assertTrue(sent.contains("\"action\":\"getRecorderState\""), sent);
		assertTrue(received.contains("{\"action\":\"getRecorderState\",\"recorderState\""), received);

		// The count stays at two after deleting the fetched URL, because the first element and the
		// recorded WebSocket connection remain.
		assertEquals(2, count(api.call("deleteUrl", ",\"elementId\":" + urlId)));
		assertFalse(api.call("stopRecording", "").get("recorderState").asObject().getBoolean("isRecording", true));
		assertEquals(0, count(api.call("clearRecording", "")));
	}

	@Test
	void recordedRequestsArePushedToOpenWebSockets() throws Exception {
		ApiSocket api = new ApiSocket(client, TOKEN);
		// call takes the startRecording reply, so next only has to skip other messages until each
		// pushed event arrives.
		api.call("startRecording", "");
		fetch(originBase + "/?live");
		JsonObject started = api.next("onRecordingStartedElement").get("recordedElement").asObject();
		JsonObject completed = api.next("onRecordingCompletedElement").get("recordedElement").asObject();
		// Both pushed events carry the same URL element (type 1): first when its recording starts,
		// then when it completes.
		assertEquals(1, started.getInt("elementType", -1));
		assertEquals(started.getLong("elementId", -1), completed.getLong("elementId", -2));
		api.call("stopRecording", "");
	}

	@Test
	void webSocketSettingsActions() throws Exception {
		ApiSocket api = new ApiSocket(client, TOKEN);
		// Everything up to the password value. The two calls below finish the JSON with a right
		// and a wrong password.
		String certificate = ",\"clientCertificatesArray\":[{\"certificateId\":7,\"certFileType\":\"PKCS#12\",\"certFileDataB64\":\"" + Base64.getEncoder().encodeToString(TestPKCS12.build("Test Client", "secret")) + "\",\"certPassword\":\"";
		assertFalse(api.call("setClientCertificates", certificate + "secret\",\"applyForHost\":\"*.example.com\"}]").getBoolean("isError", true));
		JsonObject info = api.call("getAllClientCertificatesInfo", ",\"includeCertDumps\":true").get("clientCertificatesArray").asArray().get(0).asObject();
		// The certificateId sent comes back as remoteCertId, and the dump lines show the subject
		// the PKCS#12 was built with.
		assertEquals(7, info.getLong("remoteCertId", -1));
		assertEquals("*.example.com", info.getString("applyForHost", ""));
		assertTrue(info.get("certDumpLinesArray").toString().contains("CN=Test Client"));
		// A wrong password is an error, and afterwards no client certificate is held at all.
		assertTrue(api.call("setClientCertificates", certificate + "wrong\"}]").getBoolean("isError", false));
		assertEquals(0, api.call("getAllClientCertificatesInfo", "").get("clientCertificatesArray").asArray().size());

		JsonObject levels = api.call("setServerLogLevels", ",\"controlServerLogLevel\":\"DEBUG\",\"proxyServerLogLevel\":\"ERROR\"");
		assertEquals("DEBUG", levels.get("controlServerLog").asObject().getString("logLevel", ""));
		assertEquals("ERROR", levels.get("proxyServerLog").asObject().getString("logLevel", ""));
		// Level names are matched case-sensitively, so "debug" is rejected.
		assertTrue(api.call("setServerLogLevels", ",\"controlServerLogLevel\":\"debug\"").getBoolean("isError", false));
		JsonObject cleared = api.call("clearServerMemoryLogs", "");
		// After clearing, the control log at DEBUG already holds one line, while the proxy log at
		// ERROR holds none.
		assertEquals(1, cleared.get("controlServerLog").asObject().get("logLinesArray").asArray().size());
		assertEquals(0, cleared.get("proxyServerLog").asObject().get("logLinesArray").asArray().size());
		// Levels go back to INFO for later tests. The last control log line shows the
		// getServerMemoryLogs action itself is logged at INFO before the reply's lines are
		// gathered.
		api.call("setServerLogLevels", ",\"controlServerLogLevel\":\"INFO\",\"proxyServerLogLevel\":\"INFO\"");
		JsonArray lines = api.call("getServerMemoryLogs", "").get("controlServerLog").asObject().get("logLinesArray").asArray();
		assertTrue(lines.get(lines.size() - 1).asString().endsWith("WebSocket API action = getServerMemoryLogs"));
	}

	@Test
	void webSocketInputChecksCloseTheSocket() throws Exception {
		ApiSocket wrongToken = new ApiSocket(client, "wrong");
		// A wrong token still gets an error reply first. The server then closes with 1008, the
		// WebSocket policy-violation code.
		assertEquals("API access denied", wrongToken.call("getRecorderState", "").getString("genericErrorText", ""));
		assertEquals(1008, wrongToken.awaitClose());
		// Each frame here either isn't JSON, lacks userId, lacks action or names an unknown
		// action. Each closes a fresh socket with 1003, the unsupported-data code, without a reply
		// to wait for.
		for (String frame : new String[] { "not json", "{\"authToken\":\"" + TOKEN + "\",\"action\":\"getRecorderState\"}",
				"{\"userId\":1,\"authToken\":\"" + TOKEN + "\"}", "{\"userId\":1,\"authToken\":\"" + TOKEN + "\",\"action\":\"noSuchAction\"}" }) {
			ApiSocket api = new ApiSocket(client, TOKEN);
			api.webSocket.sendText(frame, true).get(10, TimeUnit.SECONDS);
			assertEquals(1003, api.awaitClose(), frame);
		}
	}

	@Test
	void proxyAuthenticationIsSwitchedOnThroughTheApi() throws Exception {
		ApiSocket api = new ApiSocket(client, TOKEN);
		api.call("setProxyAuthentication", ",\"authUsername\":\"alice\",\"authPassword\":\"secret\"");
		assertEquals("alice", api.call("getProxyAuthentication", "").getString("authUsername", ""));
		// The finally block clears the credentials, since the proxy is shared and other tests
		// fetch through it without credentials.
		try {
			assertTrue(rawProxyGet(null).startsWith("HTTP/1.1 407"));
			assertTrue(rawProxyGet("alice:wrong").startsWith("HTTP/1.1 407"));
			String answer = rawProxyGet("alice:secret");
			assertTrue(answer.startsWith("HTTP/1.1 200") && answer.endsWith("hello auth"), answer);
		} finally {
			api.call("setProxyAuthentication", ",\"authUsername\":\"\",\"authPassword\":\"\"");
		}
	}

	/**
	 * Writes the request by hand on a plain socket, so the Proxy-Authorization header can be left
	 * out or set exactly. It returns the whole answer, status line and body.
	 */
	private static String rawProxyGet(String credentials) throws Exception {
		try (Socket socket = new Socket("127.0.0.1", serverContext.getProxyServerPort())) {
			String request = "GET " + originBase + "/?auth HTTP/1.1\r\nHost: " + originBase.substring(7) + "\r\nConnection: close\r\n"
					+ (credentials == null ? "" : "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes()) + "\r\n") + "\r\n";
			OutputStream out = socket.getOutputStream();
			out.write(request.getBytes(StandardCharsets.ISO_8859_1));
			out.flush();
			return new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
		}
	}

	@Test
	void sharedProxyTokenIsAcceptedByBothApis() throws Exception {
		ApiSocket api = new ApiSocket(client, TOKEN);
		api.call("setSharedProxyAuthToken", ",\"sharedProxyAuthToken\":\"shared-1\"");
		JsonObject shared = api.call("getSharedProxyAuthToken", "");
		assertTrue(shared.getBoolean("hasSharedProxyAuthToken", false));
		assertEquals("shared-1", shared.getString("sharedProxyAuthToken", ""));
		// The shared token works for userId 2 over HTTP and, below, for the WebSocket API. Once
		// cleared, it is refused with 403.
		assertEquals(200, post("application/json", "{\"userId\":2,\"authToken\":\"shared-1\",\"action\":\"pingServer\"}").statusCode());
		assertFalse(new ApiSocket(client, "shared-1").call("getRecorderState", "").getBoolean("isError", true));
		api.call("clearSharedProxyAuthToken", "");
		assertFalse(api.call("getSharedProxyAuthToken", "").getBoolean("hasSharedProxyAuthToken", true));
		assertEquals(403, post("application/json", "{\"userId\":2,\"authToken\":\"shared-1\",\"action\":\"pingServer\"}").statusCode());
	}

	@Test
	void settingErrorsStopTheStart() throws Exception {
		// Each row holds a property name, the value to set (null removes the property) and a
		// fragment the exception message must contain.
		String[][] cases = { { "ProxyServerPort", null, "'ProxyServerPort' invalid or missing" }, { "ControlServerHttpsPort", "80x", "'ControlServerHttpsPort' invalid value" },
				{ "ProxyServerPort", "70000", "'ProxyServerPort' out of valid range" }, { "ProxyServerLogLevel", "VERBOSE", "Invalid log level" },
				{ "ProxyServerDefaultCaRootCertFilePath", "no-such.pem", "not exists" } };
		for (String[] errorCase : cases) {
			Properties properties = settings();
			if (errorCase[1] == null) {
				properties.remove(errorCase[0]);
			} else {
				properties.setProperty(errorCase[0], errorCase[1]);
			}
			Exception e = assertThrows(Exception.class, () -> new ServerContext(properties));
			assertTrue(e.getMessage().contains(errorCase[2]), e.getMessage());
		}
		Properties properties = settings();
		// A file that exists but isn't a certificate also stops the start, though its message
		// isn't checked.
		properties.setProperty("ProxyServerDefaultCaRootCertFilePath", "RemoteProxyRecorder.properties");
		assertThrows(Exception.class, () -> new ServerContext(properties));
	}

	/**
	 * Loads the properties file from the working directory and overrides only the two ports and
	 * the control token.
	 */
	private static Properties settings() throws Exception {
		Properties properties = new Properties();
		try (InputStream in = new FileInputStream("RemoteProxyRecorder.properties")) {
			properties.load(in);
		}
		properties.setProperty("ControlServerHttpsPort", "" + freePort());
		properties.setProperty("ProxyServerPort", "" + freePort());
		properties.setProperty("ControlServerAuthToken", TOKEN);
		return properties;
	}

	private static int freePort() throws Exception {
		// Binds port 0 and closes the socket at once, returning the port the system had free at
		// that moment.
		try (ServerSocket serverSocket = new ServerSocket(0)) {
			return serverSocket.getLocalPort();
		}
	}

	private static HttpResponse<String> post(String contentType, String body) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("https://" + apiBase + "ControlApiWeblet")).header("Content-Type", contentType)
				.POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
	}

	private static JsonObject call(String action, String more) throws Exception {
		// Every weblet call here sends userId 1 and fails the test, naming the action, unless the
		// status is 200.
		HttpResponse<String> response = post("application/json", "{\"userId\":1,\"authToken\":\"" + TOKEN + "\",\"action\":\"" + action + "\"" + more + "}");
		assertEquals(200, response.statusCode(), action);
		return Json.parse(response.body()).asObject();
	}

	private static String fetch(String url) throws Exception {
		return proxiedClient.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	/** A WebSocket client of the API processlet: replies and pushed events land in one queue. */
	static class ApiSocket implements WebSocket.Listener {
		/**
		 * Holds every complete text message, parsed, whether it is a reply or a pushed event.
		 */
		final BlockingQueue<JsonObject> received = new LinkedBlockingQueue<>();
		/**
		 * Stays -1 until onClose sets the close code. It is volatile because the listener thread
		 * writes it while awaitClose polls it from the test thread.
		 */
		volatile int closeStatus = -1;
		final WebSocket webSocket;
		/**
		 * Collects the parts of one text message delivered across several onText calls.
		 */
		private final StringBuilder text = new StringBuilder();

		ApiSocket(HttpClient httpClient, String token) throws Exception {
			this.token = token;
			webSocket = httpClient.newWebSocketBuilder().buildAsync(URI.create("wss://" + apiBase + "ControlApiProcesslet"), this).get(10, TimeUnit.SECONDS);
		}

		private final String token;

		@Override
		public CompletionStage<?> onText(WebSocket ws, CharSequence data, boolean last) {
			text.append(data);
			if (last) {
				received.add(Json.parse(text.toString()).asObject());
				text.setLength(0);
			}
			ws.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket ws, int statusCode, String reason) {
			closeStatus = statusCode;
			return null;
		}

		void send(String action, String more) throws Exception {
			webSocket.sendText("{\"userId\":1,\"authToken\":\"" + token + "\",\"action\":\"" + action + "\"" + more + "}", true).get(10, TimeUnit.SECONDS);
		}

		/** Sends an action and returns its reply, leaving pushed events aside. */
		JsonObject call(String action, String more) throws Exception {
			send(action, more);
			return next(action);
		}

		/**
		 * Waits up to ten seconds per message and drops any message whose action differs. Skipped
		 * replies and events are lost to later calls.
		 */
		JsonObject next(String action) throws Exception {
			while (true) {
				JsonObject message = received.poll(10, TimeUnit.SECONDS);
				assertNotNull(message, "no reply to " + action);
				if (message.getString("action", "").equals(action)) {
					return message;
				}
			}
		}

		/**
		 * Polls every 100 ms for up to 100 rounds, about ten seconds, and returns -1 if no close
		 * arrived.
		 */
		int awaitClose() throws Exception {
			for (int i = 0; i < 100 && closeStatus == -1; i++) {
				Thread.sleep(100);
			}
			return closeStatus;
		}
	}

	private static int count(JsonObject reply) {
		// Returns -1 if the reply's recorder state has no element count.
		return reply.get("recorderState").asObject().getInt("numRecordedElements", -1);
	}

	/**
	 * Reads the whole session and keeps the id of the last element of type 1, the URL type.
	 * Returns -1 if there is none.
	 */
	private static long lastUrlElementId(ApiSocket api) throws Exception {
		long id = -1;
		for (JsonValue element : api.call("getRecordedSession", "").get("recordedSession").asObject().get("elements").asArray()) {
			if (element.asObject().getInt("elementType", -1) == 1) {
				id = element.asObject().getLong("elementId", -1);
			}
		}
		return id;
	}
}

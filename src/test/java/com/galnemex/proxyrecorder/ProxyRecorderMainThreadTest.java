/*
 * Runs ProxyRecorderMainThread on a free loopback port with recording on. It sends requests
 * through it with the JDK HttpClient to origin servers started in the test: plain HTTP, HTTPS via
 * CONNECT, client certificates and WebSocket. A listener queues each completed recorded element,
 * and the tests compare what client and origin see with what the proxy recorded. HTTPS origin
 * certificates are issued from the same CA files the proxy is given.
 */
package com.galnemex.proxyrecorder;

import static org.junit.jupiter.api.Assertions.*;

import com.belrora.qahttpd.websocket.Frame;
import com.galnemex.proxyrecorder.lib.CryptoLib;
import com.galnemex.proxyrecorder.lib.GenerateX509ServerCertificate;
import com.galnemex.proxyrecorder.lib.ReadX509CertificateFromPemFile;
import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.galnemex.proxyrecorder.main.ProxyRecorderMainThread;
import com.galnemex.proxyrecorder.product.HTTPHeader;
import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.proxyrecorder.recording.RecordedWebSocketFrame;
import com.galnemex.proxyrecorder.recording.RecordingListenerInterface;
import com.galnemex.tools.crypto.LoadPKCS12Certificate;
import com.galnemex.tools.crypto.TestPKCS12;
import com.galnemex.tools.logging.StdoutLogAdapter;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.*;
import java.net.*;
import java.net.http.*;
import java.nio.charset.StandardCharsets;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.*;
import java.util.concurrent.*;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.*;

import org.junit.jupiter.api.Test;

/**
 * Drives ProxyRecorderMainThread with the JDK's HttpClient against JDK origin servers on loopback.
 */
class ProxyRecorderMainThreadTest
{
	/**
	 * Paths are relative to the working directory; the proxy gets both files, and serverContext
	 * signs origin certificates with them.
	 */
	static final File CA_CERT = new File("stubs/ca-root-cert.pem");
	static final File CA_KEY = new File("stubs/ca-root-key.pem");

	/**
	 * Filled by the listener on proxy threads and drained by nextCompleted; JUnit makes a new test
	 * instance per method, so each test starts with an empty queue.
	 */
	final BlockingQueue<AbstractRecordedElement> completed = new LinkedBlockingQueue<>();
	ProxyRecorderContext ctx;
	int proxyPort;

	void startProxy() throws Exception
	{
		// The free port is taken by binding port 0 and closing the socket before the proxy binds
		// it.
		try (ServerSocket s = new ServerSocket(0))
		{
			proxyPort = s.getLocalPort();
		}
		Properties p = new Properties();
		p.setProperty("CaRootCertFilePath", CA_CERT.getPath());
		p.setProperty("CaRootPrivateKeyFilePath", CA_KEY.getPath());
		p.setProperty("ProxyPort", "" + proxyPort);
		ProxyRecorderMainThread main = new ProxyRecorderMainThread(new StdoutLogAdapter(), p);
		ctx = main.getProxyRecorderContext();
		ctx.registerRecordingListener(new RecordingListenerInterface()
		{
			public void onRecordingStart(ProxyRecorderContext c) {}
			public void onRecordingStop(ProxyRecorderContext c) {}
			public void onRecordingClear(ProxyRecorderContext c) {}
			public void onRecordingStartedElement(ProxyRecorderContext c, AbstractRecordedElement e) {}
			public void onRecordingCompletedElement(ProxyRecorderContext c, AbstractRecordedElement e) { completed.add(e); }
		});
		// Recording is switched on before the thread starts, so the first request is already
		// recorded.
		ctx.setRecordingState(true);
		// Daemon, so a proxy left running after a test does not keep the JVM alive.
		main.setDaemon(true);
		main.start();
		// Polls every 50 ms until the proxy accepts a connection; the 102nd failure, after about 5
		// seconds of waiting, is rethrown.
		for (int i = 0; ; i++)
		{
			try (Socket s = new Socket("127.0.0.1", proxyPort))
			{
				return;
			}
			catch (IOException e)
			{
				if (i > 100) throw e;
				Thread.sleep(50);
			}
		}
	}

	HttpClient client(SSLContext sslContext)
	{
		// HTTP/1.1 is forced and every request goes to the proxy, so HTTPS targets are reached
		// through CONNECT.
		HttpClient.Builder b = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).proxy(ProxySelector.of(new InetSocketAddress("127.0.0.1", proxyPort)));
		return (sslContext == null ? b : b.sslContext(sslContext)).build();
	}

	RecordedUrlElement nextCompleted() throws InterruptedException
	{
		AbstractRecordedElement e = completed.poll(10, TimeUnit.SECONDS);
		assertNotNull(e, "no completed element");
		// Fails after 10 seconds without an element; the cast assumes every completed element is a
		// RecordedUrlElement.
		return (RecordedUrlElement) e;
	}

	static HttpServer origin(HttpServer server, HttpHandler handler) throws IOException
	{
		server.createContext("/", handler);
		server.start();
		return server;
	}

	static InetSocketAddress loopback()
	{
		return new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
	}

	static SSLContext serverContext(TrustManager[] trust) throws Exception
	{
		X509Certificate ca = new ReadX509CertificateFromPemFile(CA_CERT).getX509Certificate();
		GenerateX509ServerCertificate g = new GenerateX509ServerCertificate();
		g.generateCertificate("localhost", "127.0.0.1", ca, CryptoLib.readPrivateKeyFromPKCS8PemFile(CA_KEY));
		// The trust managers decide which client certificates the origin accepts; pw protects the
		// transient key store.
		return CryptoLib.createSSLContext(g.getTransientKeyStore("pw", ca), "pw".toCharArray(), trust);
	}

	static TrustManager[] trusting(Certificate cert) throws Exception
	{
		KeyStore ks = KeyStore.getInstance("PKCS12");
		// A KeyStore must be loaded before entries can be set; null input gives an empty store.
		ks.load(null, null);
		ks.setCertificateEntry("trusted", cert);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		return tmf.getTrustManagers();
	}

	@Test
	void httpRequestIsForwardedAndRecordedWithDecodedGzip() throws Exception
	{
		startProxy();
		// 1400 bytes of repetitive text, 14 characters times 100, so the gzip body is much smaller
		// than the decoded one.
		byte[] plain = "recorded text ".repeat(100).getBytes(StandardCharsets.UTF_8);
		ByteArrayOutputStream gz = new ByteArrayOutputStream();
		try (GZIPOutputStream out = new GZIPOutputStream(gz))
		{
			out.write(plain);
		}
		// A concurrent map, because the handler runs on the server's thread while the test reads
		// after send.
		Map<String, String> seen = new ConcurrentHashMap<>();
		HttpServer server = origin(HttpServer.create(loopback(), 0), ex ->
		{
			seen.put("body", new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// Prefixing with an empty string stores the text null when the header is absent.
			seen.put("proxyAuth", "" + ex.getRequestHeaders().getFirst("Proxy-Authorization"));
			ex.getResponseHeaders().add("Content-Encoding", "gzip");
			// The response carries the compressed length, so the raw size can be compared with the
			// recorded one.
			ex.sendResponseHeaders(200, gz.size());
			ex.getResponseBody().write(gz.toByteArray());
			ex.close();
		});
		URI uri = URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/form?a=1");
		// Proxy-Authorization is sent to the proxy to check that it is not passed on to the
		// origin.
		HttpResponse<byte[]> r = client(null).send(HttpRequest.newBuilder(uri).header("X-Test", "abc").header("Proxy-Authorization", "Basic eDp5")
				.POST(HttpRequest.BodyPublishers.ofString("name=value")).build(), HttpResponse.BodyHandlers.ofByteArray());
		server.stop(0);

		// The JDK client does not decompress, so the body must arrive as the exact gzip bytes.
		assertArrayEquals(gz.toByteArray(), r.body());
		assertEquals("name=value", seen.get("body"));
		assertEquals("null", seen.get("proxyAuth"));
		RecordedUrlElement e = nextCompleted();
		// The recorded URL holds only the path and query.
		assertEquals("/form?a=1", e.getHttpRequestHeader().getUrl());
		assertEquals("abc", e.getHttpRequestHeader().getHeaderField("X-Test"));
		assertEquals("name=value", new String(e.getHttpRequestContent().getContent(), StandardCharsets.UTF_8));
		// The recorded response body is decoded to the plain text, while the raw length keeps the
		// compressed size.
		assertArrayEquals(plain, e.getHttpResponseContent().getContent());
		assertEquals(gz.size(), e.getHttpResponseContent().getRawResponseContentLength());
	}

	@Test
	void httpsThroughConnectIsTrustedThroughTheCaAlone() throws Exception
	{
		startProxy();
		HttpsServer server = HttpsServer.create(loopback(), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext(null)));
		origin(server, ex ->
		{
			ex.sendResponseHeaders(200, 6);
			ex.getResponseBody().write("secret".getBytes());
			ex.close();
		});
		// The client trusts only the CA, so the connection succeeds only if the certificate it is
		// shown chains to that CA.
		SSLContext trustCaOnly = CryptoLib.createSSLContext(null, null, trusting(new ReadX509CertificateFromPemFile(CA_CERT).getX509Certificate()));
		URI uri = URI.create("https://localhost:" + server.getAddress().getPort() + "/s");
		HttpResponse<String> r = client(trustCaOnly).send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
		server.stop(0);

		assertEquals("secret", r.body());
		RecordedUrlElement e = nextCompleted();
		// The proxy must see the decrypted exchange to record the body as secret.
		assertEquals("https", e.getProtocol());
		assertEquals("localhost", e.getTargetHost());
		assertEquals("secret", new String(e.getHttpResponseContent().getContent()));
	}

	@Test
	void hostFilterLeavesExcludedHostUnrecorded() throws Exception
	{
		startProxy();
		// Records every host except localhost; both requests then go to one origin under two
		// names.
		ctx.getRecordHostWildcardFilter().setHostFilter("*, !localhost");
		HttpServer server = origin(HttpServer.create(loopback(), 0), ex ->
		{
			ex.sendResponseHeaders(204, -1);
			ex.close();
		});
		int port = server.getAddress().getPort();
		for (String host : new String[] { "localhost", "127.0.0.1" })
		{
			assertEquals(204, client(null).send(HttpRequest.newBuilder(URI.create("http://" + host + ":" + port + "/")).build(), HttpResponse.BodyHandlers.discarding()).statusCode());
		}
		server.stop(0);

		assertEquals("127.0.0.1", nextCompleted().getTargetHost());
		assertEquals(1, ctx.getRecordedSession().getNumElements());
	}

	@Test
	void rejectingPamGives407() throws Exception
	{
		startProxy();
		// The callback writes a 407 itself and returns true; the test expects the client to get
		// that 407 and no element to be recorded.
		ctx.setProxyAuthenticationPamInterface((c, connection, header) ->
		{
			connection.getBout().write("HTTP/1.1 407 Proxy Authentication Required\r\nProxy-Authenticate: Basic\r\nConnection: close\r\n\r\n".getBytes());
			connection.getBout().flush();
			return true;
		});
		HttpResponse<String> r = client(null).send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:9/")).build(), HttpResponse.BodyHandlers.ofString());
		assertEquals(407, r.statusCode());
		assertEquals(0, ctx.getRecordedSession().getNumElements());
	}

	@Test
	void clientCertificateIsPresentedToOrigin() throws Exception
	{
		startProxy();
		// The key store holds a certificate for CN=test-client under the alias client, protected
		// by pw.
		LoadPKCS12Certificate p12 = new LoadPKCS12Certificate(TestPKCS12.build("test-client", "pw"), "pw");
		Certificate cert = p12.getKeyStore().getCertificate("client");
		// The test expects the proxy to present this certificate when it connects to localhost.
		ctx.getProxyRecorderClientCertificateList().addClientCertificate(true, p12, 7, "client.p12", "test", "local*", -1);

		HttpsServer server = HttpsServer.create(loopback(), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(serverContext(trusting(cert)))
		{
			public void configure(HttpsParameters params)
			{
				SSLParameters sslParameters = getSSLContext().getDefaultSSLParameters();
				// The origin demands a client certificate and trusts only the one taken from the
				// PKCS12 store.
				sslParameters.setNeedClientAuth(true);
				params.setSSLParameters(sslParameters);
			}
		});
		origin(server, ex ->
		{
			// Returns the subject name of the certificate the proxy presented, so the body shows
			// which one was used.
			byte[] peer = ((HttpsExchange) ex).getSSLSession().getPeerPrincipal().getName().getBytes();
			ex.sendResponseHeaders(200, peer.length);
			ex.getResponseBody().write(peer);
			ex.close();
		});
		SSLContext trustCaOnly = CryptoLib.createSSLContext(null, null, trusting(new ReadX509CertificateFromPemFile(CA_CERT).getX509Certificate()));
		URI uri = URI.create("https://localhost:" + server.getAddress().getPort() + "/");
		HttpResponse<String> r = client(trustCaOnly).send(HttpRequest.newBuilder(uri).build(), HttpResponse.BodyHandlers.ofString());
		server.stop(0);
		assertEquals("CN=test-client", r.body());
	}

	@Test
	void webSocketFramesAreRelayedAndRecordedBothWays() throws Exception
	{
		startProxy();
		ServerSocket wsServer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		Thread t = new Thread(() ->
		{
			try (Socket s = wsServer.accept())
			{
				InputStream in = s.getInputStream();
				String key = "";
				for (String line; !(line = HTTPHeader.readLine(in)).isEmpty(); )
				{
					// 18 is the length of sec-websocket-key: including the colon.
					if (line.toLowerCase().startsWith("sec-websocket-key:")) key = line.substring(18).trim();
				}
				// Computes Sec-WebSocket-Accept from the client's key as the WebSocket handshake
				// defines; a wrong value makes the client reject the upgrade.
				byte[] sha1 = MessageDigest.getInstance("SHA-1").digest((key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes());
				s.getOutputStream().write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
						+ Base64.getEncoder().encodeToString(sha1) + "\r\n\r\n").getBytes());
				Frame f = Frame.read(in, 1000);
				// Echoes the first frame's payload as one text frame prefixed with echo:.
				new Frame(true, Frame.OPCODE_TEXT, ("echo:" + new String(f.getPayload())).getBytes()).write(s.getOutputStream(), false);
				// Blocks reading one more frame, keeping the connection open while the test checks
				// the reply.
				Frame.read(in, 1000);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		});
		t.start();
		CompletableFuture<String> reply = new CompletableFuture<>();
		// The client targets the origin's own port; the proxy set in client() relays the upgrade
		// and the frames.
		WebSocket ws = client(null).newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + wsServer.getLocalPort() + "/chat"), new WebSocket.Listener()
		{
			public CompletionStage<?> onText(WebSocket w, CharSequence data, boolean last)
			{
				reply.complete(data.toString());
				return null;
			}
		}).get(10, TimeUnit.SECONDS);
		ws.sendText("hello", true).get(10, TimeUnit.SECONDS);
		assertEquals("echo:hello", reply.get(10, TimeUnit.SECONDS));

		RecordedUrlElement e = nextCompleted();
		List<RecordedWebSocketFrame> frames = e.getRecordedWebSocketFrameList();
		// Exactly two frames are expected: hello from the client marked as sent, and the echo from
		// the origin marked as received.
		assertEquals(2, frames.size());
		assertTrue(frames.get(0).isSend());
		assertEquals("hello", new String(frames.get(0).getWebSocketFrame().getPayload()));
		assertFalse(frames.get(1).isSend());
		assertEquals("echo:hello", new String(frames.get(1).getWebSocketFrame().getPayload()));
		assertTrue(frames.get(0).getTransmitTimestamp() >= e.getRecordedWebSocketClientContext().getCreateTimestamp());
		// abort drops the client connection without a closing handshake.
		ws.abort();
		wsServer.close();
	}
}

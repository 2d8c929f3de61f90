/*
 * Tests the server's session and address protections through QAHTTPdContext and its
 * HTTPdAuthenticatedSessionMap. These cover limits on user agent and address changes per session,
 * the idle, age and per-address limits applied in housekeeping, and the blacklist that refuses
 * connections after repeated failed authentications. Sessions are built directly and added to the
 * map, and a listener records which ones the map reports as created and removed, so each test
 * checks both the map and the notifications.
 */
package com.belrora.qahttpd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLServerSocketFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class HTTPdSecurityTest {
	
	private static class RemovedSessionsListener implements HTTPdAuthenticatedSessionMapListenerInterface {
		/**
		 * The tests read these lists right after each map call, so they rely on notifications
		 * arriving before that call returns.
		 */
		final List<HTTPdAuthenticatedSession> created = new ArrayList<>();
		final List<HTTPdAuthenticatedSession> removed = new ArrayList<>();
		
		@Override
		public void receiveNewAuthenticatedSessionCreated(HTTPdAuthenticatedSession session) {
			created.add(session);
		}
		
		@Override
		public void receiveAuthenticatedSessionRemoved(HTTPdAuthenticatedSession session) {
			removed.add(session);
		}
		
		@Override
		public void receiveAlreadyCreatedAuthenticatedSessionList(List<HTTPdAuthenticatedSession> sessionList) {
			// The tests expect this to receive the sessions already in the map when
			// registerSessionListener is given true.
			created.addAll(sessionList);
		}
	}
	
	
	private static HTTPdAuthenticatedSession addSession(HTTPdAuthenticatedSessionMap map, String remoteAddress) {
		final HTTPdAuthenticatedSession session = new HTTPdAuthenticatedSession(remoteAddress, "agent", Map.of("userId", 1));
		map.addNewSession(session);
		return session;
	}
	
	
	@Test
	void userAgentAndIpLimitsRemoveSessionAndBlacklist() throws Exception {
		final QAHTTPdContext context = new QAHTTPd(new QAHTTPdProperties()).getHttpdContext();
		final HTTPdAuthenticatedSessionMap map = context.getAuthenticatedSessionMap();
		final RemovedSessionsListener listener = new RemovedSessionsListener();
		map.registerSessionListener(listener, false);
		
		// Limit 3: the fourth user agent change throws.
		final HTTPdAuthenticatedSession uaSession = addSession(map, "10.0.0.1");
		for (int i = 1; i <= 3; i++) {
			// Every session starts with the agent string agent, so agent1 to agent3 are three
			// changes, all still within the limit.
			map.updateLastUsed(uaSession.getSessionIdRandom(), "10.0.0.1", "agent" + i, context);
		}
		assertThrows(HTTPdSessionSecurityException.class,
			() -> map.updateLastUsed(uaSession.getSessionIdRandom(), "10.0.0.1", "agent4", context));
		assertNull(map.getSession(uaSession.getSessionIdRandomHexStr()));
		assertTrue(context.getIpBlacklistThread().isBlacklisted("10.0.0.1"));
		
		// Limit 3: the fourth address throws.
		final HTTPdAuthenticatedSession ipSession = addSession(map, "10.0.0.2");
		map.updateLastUsed(ipSession.getSessionIdRandom(), "10.0.0.3", "agent", context);
		map.updateLastUsed(ipSession.getSessionIdRandom(), "10.0.0.4", "agent", context);
		assertThrows(HTTPdSessionSecurityException.class,
			() -> map.updateLastUsed(ipSession.getSessionIdRandom(), "10.0.0.5", "agent", context));
		assertNull(map.getSession(ipSession.getSessionIdRandomHexStr()));
		// The address blacklisted is the new one that broke the limit, not the one the session
		// started on.
		assertTrue(context.getIpBlacklistThread().isBlacklisted("10.0.0.5"));
		assertEquals(List.of(uaSession, ipSession), listener.removed);
		
		// The returned map is a snapshot, so removing sessions while iterating it is safe.
		final HTTPdAuthenticatedSession kept = addSession(map, "10.0.0.6");
		// Only kept is still in the map here, because the two earlier sessions were removed when
		// they broke their limits.
		map.getSessionMap().forEach((key, session) -> map.removeSession(key));
		assertNull(map.getSession(kept.getSessionIdRandomHexStr()));
	}
	
	
	@Test
	void housekeepingRemovesIdleTooOldAndTooManyPerIp() throws Exception {
		// The overridden getters are package-private, so this test must stay in
		// QAHTTPdProperties's package for the overrides to take effect.
		final QAHTTPdContext context = new QAHTTPd(new QAHTTPdProperties() {
			@Override
			int getAuthenticatedSessionTimeoutSeconds() {
				return 1;
			}
			
			@Override
			int getAuthenticatedSessionMaxTimeSeconds() {
				return 2;
			}
			
			@Override
			int getSecurityMaxAuthenticatedSessionsPerIpLimit() {
				return 2;
			}
		}).getHttpdContext();
		final HTTPdAuthenticatedSessionMap map = context.getAuthenticatedSessionMap();
		// Two sessions from one address reach, but do not exceed, the per-address limit of 2, so
		// neither is removed for that reason.
		final HTTPdAuthenticatedSession idle = addSession(map, "10.0.0.1");
		final HTTPdAuthenticatedSession old = addSession(map, "10.0.0.1");
		final RemovedSessionsListener listener = new RemovedSessionsListener();
		map.registerSessionListener(listener, true);
		assertEquals(2, listener.created.size());
		
		// 1200 ms passes the 1-second idle timeout; old is touched just before housekeeping, so
		// only idle has timed out.
		Thread.sleep(1200);
		map.updateLastUsed(old.getSessionIdRandom(), "10.0.0.1", "agent", context);
		map.executeHousekeeping(context);
		assertEquals(List.of(idle), listener.removed);
		
		// About 2.2 seconds have passed since old was created, beyond the 2-second maximum, so
		// touching it no longer keeps it.
		Thread.sleep(1000);
		map.updateLastUsed(old.getSessionIdRandom(), "10.0.0.1", "agent", context);
		map.executeHousekeeping(context);
		assertEquals(List.of(idle, old), listener.removed);
		
		for (int i = 0; i < 3; i++) {
			addSession(map, "10.0.0.9");
		}
		map.executeHousekeeping(context);
		assertEquals(5, listener.removed.size());
		assertTrue(map.getSessionMap().isEmpty());
		assertTrue(context.getIpBlacklistThread().isBlacklisted("10.0.0.9"));
	}
	
	
	@Test
	void blacklistRefusesAddressAfterTooManyFailedAuthentications() throws Exception {
		final QAHTTPdContext context = new QAHTTPd(new QAHTTPdProperties()).getHttpdContext();
		final InetAddress loopback = InetAddress.getLoopbackAddress();
		try (ServerSocket serverSocket = new ServerSocket(0, 5, loopback);
			Socket first = new Socket(loopback, serverSocket.getLocalPort());
			Socket second = new Socket(loopback, serverSocket.getLocalPort())) {
			
			// Limit 10: the eleventh failure blacklists the address.
			for (int i = 0; i < 10; i++) {
				context.reportFailedAuthenticationAttempt(loopback.getHostAddress(), "1");
			}
			// Both sockets are client ends connected over loopback, so verifySocketAccept sees the
			// loopback address the failures were reported for.
			assertTrue(context.verifySocketAccept(first));
			context.reportFailedAuthenticationAttempt(loopback.getHostAddress(), "1");
			assertFalse(context.verifySocketAccept(second));
		}
	}
	
	
	@ParameterizedTest
	@ValueSource(strings = {"com.belrora.qahttpd.HTTPdConnectionAdapter",
		"com.galnemex.remoteproxyrecorder.main.ControlServerTLSConnectionAdapter"})
	void adapterClosesRefusedConnection(String adapterClassName) throws Exception {
		final InetAddress loopback = InetAddress.getLoopbackAddress();
		final int port;
		try (ServerSocket freePort = new ServerSocket(0)) {
			port = freePort.getLocalPort();
		}
		final QAHTTPdProperties properties = new QAHTTPdProperties();
		// The adapter class named by the parameter is started with the default TLS server socket
		// factory on a free port.
		properties.addIpPortAdapter(adapterClassName, (SSLServerSocketFactory) SSLServerSocketFactory.getDefault(),
			loopback, port, port);
		final QAHTTPd httpd = new QAHTTPd(properties);
		httpd.start();
		// The eleventh failure blacklists the address.
		for (int i = 0; i <= 10; i++) {
			httpd.getHttpdContext().reportFailedAuthenticationAttempt(loopback.getHostAddress(), "1");
		}
		
		try (Socket refused = new Socket(loopback, port)) {
			// The timeout makes the read fail after 5 seconds instead of hanging if the server
			// never closes.
			refused.setSoTimeout(5000);
			// The client never starts a TLS handshake; -1 means the server closed the connection
			// without sending a byte.
			assertEquals(-1, refused.getInputStream().read());
		}
	}
	
}

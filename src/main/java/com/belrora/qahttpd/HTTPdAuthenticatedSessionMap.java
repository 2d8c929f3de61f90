package com.belrora.qahttpd;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

/**
 * Server side store of the authenticated sessions, keyed by the hex string of the random session ID.
 * Also keeps track of the WebSocket processlets executed within an authenticated session, so that they
 * can be terminated when the session is removed.
 */
public class HTTPdAuthenticatedSessionMap {

	/**
	 * Keyed by the hex string of the session's random ID. This map's monitor also guards
	 * sessionListenerList, so every read or write of either list or map is done inside
	 * synchronized (sessionMap).
	 */
	private HashMap<String, HTTPdAuthenticatedSession> sessionMap = new HashMap<>();
	private ArrayList<HTTPdAuthenticatedSessionMapListenerInterface> sessionListenerList = new ArrayList<>();
	/**
	 * Keyed by request header ID and guarded by its own monitor. When both locks are held,
	 * sessionMap is taken first, because every removal calls
	 * terminateAuthenticatedWebSocketProcesslets inside the sessionMap lock. The execute start and
	 * end methods take only this lock.
	 */
	private HashMap<Long,HTTPdAuthenticatedSessionExecutedWebSocketProcesslet> executedWebSocketProcessletMap
		= new HashMap<Long, HTTPdAuthenticatedSessionExecutedWebSocketProcesslet>();
	
	
	HTTPdAuthenticatedSessionMap() {} // Not public


	/**
	 * An ID already present is rejected rather than replacing the stored session. Listeners are
	 * notified while the lock is still held, so creation notices arrive in insertion order and can
	 * never follow the removal notice of the same session.
	 */
	void addNewSession(HTTPdAuthenticatedSession newSession) {
		final String key = HTTPdUtils.bytesToHex(newSession.getSessionIdRandom());
		
		synchronized (sessionMap) {
			if (sessionMap.containsKey(key))
				throw new IllegalArgumentException("Duplicated session id");
			
			sessionMap.put(key, newSession);
			
			// A listener's exception is printed and swallowed, so one failing listener neither
			// skips the others nor undoes the insertion.
			sessionListenerList.forEach((sessionListener)->{
				try {
					sessionListener.receiveNewAuthenticatedSessionCreated(newSession);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			});
		} // synchronized (sessionMap)
	}

	
	/**
	 * Returns null when no session has this ID.
	 */
	HTTPdAuthenticatedSession getSession(byte[] sessionIdRandom) {
		final String key = HTTPdUtils.bytesToHex(sessionIdRandom);
		final HTTPdAuthenticatedSession session;
		
		synchronized (sessionMap) {
			session = sessionMap.get(key);
		} // synchronized (sessionMap)
		
		return session;
	}
	
	
	public HTTPdAuthenticatedSession getSession(String key) {
		final HTTPdAuthenticatedSession session;
		
		synchronized (sessionMap) {
			session = sessionMap.get(key);	
		} // synchronized (sessionMap)
		
		return session;
	}
	
	
	/**
	 * This method searches through the whole session map to find all sessions
	 * containing the key.
	 */
	public List<HTTPdAuthenticatedSession> getSessionsBySessionStoreKey(String sessionStoreKey) {
		// Returns a new list, which is empty when no session matches.
		final ArrayList<HTTPdAuthenticatedSession> resultList = new ArrayList<>();

		synchronized (sessionMap) {
			for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
				final HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

				if (authenticatedSession.hasKey(sessionStoreKey)) {
					resultList.add(authenticatedSession);
				}

			} // for
		} // synchronized (sessionMap)

		return resultList;
	}
	
	
	/**
	 * This iterates through the whole session map to find all sessions
	 * containing the key with the given value.
	 */
	public List<HTTPdAuthenticatedSession> getSessionsBySessionStoreKeyWithValue(String sessionStoreKey, Object sessionStoreValue) {
		final ArrayList<HTTPdAuthenticatedSession> resultList = new ArrayList<>();
		
		synchronized (sessionMap) {
			for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
				final HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

				if (authenticatedSession.hasKeyWithValue(sessionStoreKey, sessionStoreValue)) {
					resultList.add(authenticatedSession);
				}

			} // for
		} // synchronized (sessionMap)

		return resultList;
	}
	
	
	/**
	 * Returns false and notifies nobody when the session is no longer in the map. Running
	 * WebSocket processlets of the session are terminated before the listeners hear of the
	 * removal.
	 */
	boolean removeSession(HTTPdAuthenticatedSession session) {
		final String key = HTTPdUtils.bytesToHex(session.getSessionIdRandom());
		final boolean result;
		
		synchronized (sessionMap) {
			final HTTPdAuthenticatedSession removedSession = sessionMap.remove(key);
			
			if (removedSession != null) {
				terminateAuthenticatedWebSocketProcesslets(removedSession);

				sessionListenerList.forEach((sessionListener)->{
					try {
						sessionListener.receiveAuthenticatedSessionRemoved(removedSession);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				});
			}
			result = (removedSession != null);
		} // synchronized (sessionMap)
		
		return result;
	}

	
	boolean removeSession(String key) {
		final boolean result;
		
		synchronized (sessionMap) {
			final HTTPdAuthenticatedSession removedSession = sessionMap.remove(key);
			
			if (removedSession != null) {
				terminateAuthenticatedWebSocketProcesslets(removedSession);

				sessionListenerList.forEach((sessionListener)->{
					try {
						sessionListener.receiveAuthenticatedSessionRemoved(removedSession);
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				});
			}
			result = (removedSession != null);
		} // synchronized (sessionMap)
		
		return result;
	}
	
	
	/**
	 * This method removes all sessions from the sessions map which contain the key provided.
	 * @return number of the removed sessions
	 */
	int removeSessionsBySessionStoreKey(String sessionStoreKey) {
		// Keys are collected first and removed in a second loop, because removing from a HashMap
		// while iterating its entry set throws ConcurrentModificationException.
		final ArrayList<String> removeList = new ArrayList<>();

		synchronized (sessionMap) {
			for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
				final String key = mapEntry.getKey();
				final HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

				if (authenticatedSession.hasKey(sessionStoreKey)) {
					removeList.add(key);
				}

			} // for


			// removeSession(String) re-enters the monitor already held here, which Java allows.
			// Nothing else can remove these keys in between, so every collected key is removed and
			// the returned count is exact.
			for (String key : removeList) {
				this.removeSession(key);
			}
		} // synchronized (sessionMap)
		
		return removeList.size();
	}
	
	
	/**
	 * This method removes all sessions from the sessions map containing the key with the given value.
	 * See getSessionsBySessionStoreKeyWithValue().
	 * @return number of the removed sessions
	 */
	int removeSessionsBySessionStoreKeyWithValue(String sessionStoreKey, Object sessionStoreValue) {
		final ArrayList<String> removeList = new ArrayList<>();

		synchronized (sessionMap) {
			for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
				final String key = mapEntry.getKey();
				final HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

				if (authenticatedSession.hasKeyWithValue(sessionStoreKey, sessionStoreValue)) {
					removeList.add(key);
				}

			} // for


			for (String key : removeList) {
				this.removeSession(key);
			}
		} // synchronized (sessionMap)
		
		return removeList.size();
	}
	
	
	/**
	 * The result is a read-only snapshot taken under the lock, so a caller may iterate it while
	 * sessions are added or removed.
	 */
	public Map<String, HTTPdAuthenticatedSession> getSessionMap() {
		final Map<String, HTTPdAuthenticatedSession> result;
		
		synchronized (sessionMap) {
			result = Collections.unmodifiableMap(new HashMap<>(sessionMap));
		} // synchronized (sessionMap)
		
		return result;
	}
	
	
	/**
	 * Returns the session object with the information of last used updated.
	 * @param sessionIdRandom The authenticated session ID used in the browser client
	 * @param httpdContext QAHTTPdContext to access the settings on security limits
	 * @return the session, or null if no session with this ID exists
	 * @throws HTTPdSessionSecurityException if a security limit of the session is exceeded; the session is removed
	 */
	HTTPdAuthenticatedSession updateLastUsed(byte[] sessionIdRandom, String lastUsedRemoteAddress, String userAgent,
		QAHTTPdContext httpdContext) throws HTTPdSessionSecurityException {
		final String key = HTTPdUtils.bytesToHex(sessionIdRandom);
		final HTTPdAuthenticatedSession session;
		
		synchronized (sessionMap) {
			session = sessionMap.get(key);
			if (session != null) {
				// The update happens before the security checks, so the counts include the current
				// request.
				session.updateLastUsed(lastUsedRemoteAddress, userAgent);

				if (httpdContext.getProperties().isSecurityIpBlacklistEnabled()) {
					// The comparison is strict. With a limit of 3, the session survives three user
					// agent changes and is removed on the fourth.
					if (session.getUserAgentChangeCount() >
						httpdContext.getProperties().getSecurityMaxUserAgentChangesPerAuthenticatedSessionLimit()) {
						httpdContext.getIpBlacklistThread().reportAuthenticatedSessionUserAgentChanged(
							session.getLastUsedRemoteAddress());

						// The session is removed before the exception is thrown, so a caller that
						// catches it finds the session already gone.
						final HTTPdAuthenticatedSession removedSession =
							sessionMap.remove(session.getSessionIdRandomHexStr());
						
						if (removedSession != null) {
							terminateAuthenticatedWebSocketProcesslets(removedSession);

							sessionListenerList.forEach((sessionListener)->{
								try {
									sessionListener.receiveAuthenticatedSessionRemoved(removedSession);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							});
						}

						throw new HTTPdSessionSecurityException("Authenticated session user agent changed");
					} // if


					// This is reached only when the user agent check passed. It uses the same
					// strict comparison against the IP limit.
					if (session.getAllRemoteAddressesCount() >
						httpdContext.getProperties().getSecurityMaxIpsPerAuthenticatedSessionLimit()) {
						httpdContext.getIpBlacklistThread().reportTooManyAuthenticatedSessionIPs(
							session.getLastUsedRemoteAddress());

						final HTTPdAuthenticatedSession removedSession =
							sessionMap.remove(session.getSessionIdRandomHexStr());
						
						if (removedSession != null) {
							terminateAuthenticatedWebSocketProcesslets(removedSession);

							sessionListenerList.forEach((sessionListener)->{
								try {
									sessionListener.receiveAuthenticatedSessionRemoved(removedSession);
								} catch (Exception ex) {
									ex.printStackTrace();
								}
							});
						}

						throw new HTTPdSessionSecurityException("Too many remote IPs share the same authenticated session");
					}
				} // if (httpdContext.getProperties().isSecurityIpBlacklistEnabled())
			} // if (session != null)
		} // synchronized (sessionMap)
			
		return session;
	}
	
	
	/**
	 * Removes sessions idle longer than the timeout or older than the maximum lifetime. It then
	 * removes every session of a creating IP that holds more than the allowed number of sessions.
	 */
	void executeHousekeeping(QAHTTPdContext httpdContext) {
		final QAHTTPdProperties httpdProperties = httpdContext.getProperties();
		final HTTPdLogAdapterInterface log = httpdProperties.getLogAdapter();
		
		final int inactiveTimeSeconds = httpdProperties.getAuthenticatedSessionTimeoutSeconds();
		final int maxTimeSeconds = httpdProperties.getAuthenticatedSessionMaxTimeSeconds();
		
		// A configuration error throws here, before any session is removed.
		if (maxTimeSeconds < inactiveTimeSeconds)
			throw new IllegalArgumentException("maxTimeSeconds less than inactiveTimeSeconds");
		
		final long currentTime = System.currentTimeMillis();
		
		// Determine TTL time limit from current time minus configured TTL duration in seconds
		final long inactiveTimeLimit = currentTime - (inactiveTimeSeconds * 1000L);
		// For example, 1800 and 28800 seconds give cutoffs of now minus 1,800,000 ms and now minus
		// 28,800,000 ms. The 1000L forces long arithmetic, so large second values cannot overflow
		// an int.
		final long maxTimeLimit = currentTime - (maxTimeSeconds * 1000L);
		final HashMap<String, Integer> sessionsPerIPMap = new HashMap<>();
		
		synchronized (sessionMap) {
			final ArrayList<String> removeList = new ArrayList<>();
			for (String sessionIdRandomHexStr : sessionMap.keySet()) {
				final HTTPdAuthenticatedSession session = sessionMap.get(sessionIdRandomHexStr);
				
				if (session.getLastUsedTimestamp() < inactiveTimeLimit) {
					removeList.add(sessionIdRandomHexStr); // Cannot remove session from sessionMap here. Concurrent modification.
					continue;
				}
				
				if (session.getCreateTimestamp() < maxTimeLimit) {
					removeList.add(sessionIdRandomHexStr); // Cannot remove session from sessionMap here. Concurrent modification.
					continue;
				}
				
				// Collect session counting per remote IP here
				final Integer sessionsPerIPCounter = sessionsPerIPMap.get(session.getCreateRemoteAddress());
				if (sessionsPerIPCounter == null) {
					sessionsPerIPMap.put(session.getCreateRemoteAddress(), 1);
				} else {
					sessionsPerIPMap.put(session.getCreateRemoteAddress(), sessionsPerIPCounter + 1);
				}
			} // for

			for (String sessionIdRandomHexStr : removeList) {
				final HTTPdAuthenticatedSession removedSession = sessionMap.remove(sessionIdRandomHexStr);
				
				if (removedSession != null) {
					terminateAuthenticatedWebSocketProcesslets(removedSession);

					sessionListenerList.forEach((sessionListener)->{
						try {
							sessionListener.receiveAuthenticatedSessionRemoved(removedSession);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					});
				}
				log.message(HTTPdLogAdapterInterface.LOG_LEVEL_DEBUG,
					"Authenticated session removed, internal session ID = " + sessionIdRandomHexStr);
			} // for


			// Make sure that no IP can create far too much authenticated sessions
			for (String createRemoteAddress : sessionsPerIPMap.keySet()) {
				final Integer sessionsPerIPCounter = sessionsPerIPMap.get(createRemoteAddress);
				if (sessionsPerIPCounter > httpdProperties.getSecurityMaxAuthenticatedSessionsPerIpLimit() &&
					httpdProperties.isSecurityIpBlacklistEnabled()) {
					httpdContext.getIpBlacklistThread().reportTooManyAuthenticatedSessions(createRemoteAddress);
					removeSessionsOfIP(createRemoteAddress, log);
				}
			} // for
		} // synchronized (sessionMap)
	}
	
	
	private void removeSessionsOfIP(String remoteAddress, HTTPdLogAdapterInterface log) {
		synchronized (sessionMap) {
			// We will remove all sessions of an IP from the session map.
			final ArrayList<String> removeList = new ArrayList<>();
			for (String sessionIdRandomHexStr : sessionMap.keySet()) {
				final HTTPdAuthenticatedSession session = sessionMap.get(sessionIdRandomHexStr);

				if (session.getCreateRemoteAddress().equalsIgnoreCase(remoteAddress)) {
					removeList.add(sessionIdRandomHexStr); // Cannot remove session from sessionMap here. Concurrent modification.
				}
			} // for

			for (String sessionIdRandomHexStr : removeList) {
				final HTTPdAuthenticatedSession removedSession = sessionMap.remove(sessionIdRandomHexStr);
				
				if (removedSession != null) {
					terminateAuthenticatedWebSocketProcesslets(removedSession);

					sessionListenerList.forEach((sessionListener)->{
						try {
							sessionListener.receiveAuthenticatedSessionRemoved(removedSession);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					});
				}
			} // for
			
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "All authenticated sessions of IP address "
				+ remoteAddress + " removed");
		} // synchronized (sessionMap)
	} // removeSessionsOfIP()
	
	
	public JsonObject toJsonObject() {
		final JsonObject sessionMapObject = new JsonObject();
		sessionMapObject.add("QAHTTPd_VERSION", "1.4-B");
		sessionMapObject.add("timeStamp", System.currentTimeMillis());
		
		synchronized (sessionMap) {
			final JsonArray sessionMapArray = new JsonArray();

			for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
				final String key = mapEntry.getKey();
				final HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

				final JsonObject sessionMapEntry = new JsonObject();
				sessionMapEntry.add("key", key);
				sessionMapEntry.add("authenticatedSession", authenticatedSession.toJsonObject());

				sessionMapArray.add(sessionMapEntry);
			} // for

			sessionMapObject.add("sessionMap", sessionMapArray);
		} // synchronized (sessionMap)
		
		return sessionMapObject;
	} // toJsonObject()
	
	
	/**
	 * Registers a listener for creation and removal of new authenticated sessions.
	 * @param listenerInterface The interface implemented by the listener
	 * @param includeAlreadyCreatedSessions If this parameter is true, then all sessions already created in the
	 *		session map will communicated to the session listener. If you don't need the sessions which are already
	 *		created before the invocation of registering this listener, then use false instead.
	 */
	public void registerSessionListener(HTTPdAuthenticatedSessionMapListenerInterface listenerInterface,
		boolean includeAlreadyCreatedSessions) {
		
		// Taking the snapshot and registering happen under one lock. A session created
		// concurrently is therefore either in the list or announced later, never both and never
		// neither.
		synchronized (sessionMap) {
			if (includeAlreadyCreatedSessions) {
				final ArrayList<HTTPdAuthenticatedSession> alreadyAuthenticatedSessionList = new ArrayList<>();
				for (HTTPdAuthenticatedSession authenticatedSession : sessionMap.values()) {
					alreadyAuthenticatedSessionList.add(authenticatedSession);
				}
				try {
					listenerInterface.receiveAlreadyCreatedAuthenticatedSessionList(alreadyAuthenticatedSessionList);
				} catch (Exception ex) {
					// Unlike in the notification loops, a listener exception propagates here, and
					// the listener is not registered.
					throw new RuntimeException("Exception in implementation of authenticated session listener", ex);
				}
			} // if (includeAlreadyCreatedSessions)
			
			sessionListenerList.add(listenerInterface);
		} // synchronized (sessionMap)
	}

	
	public void deregisterSessionListener(HTTPdAuthenticatedSessionMapListenerInterface listenerInterface) {
		
		synchronized (sessionMap) {
			sessionListenerList.remove(listenerInterface);
		} // synchronized (sessionMap)
	}
	
	
	
	protected void authenticatedWebSocketProcessletExecuteStart(long requestHeaderId,
		HTTPdAuthenticatedSession authenticatedSession, HTTPdWebSocketReceiverThread webSocketReceiverThread) {
		
		synchronized (executedWebSocketProcessletMap) {
			// An existing entry with the same request header ID is replaced.
			executedWebSocketProcessletMap.put(requestHeaderId,
				new HTTPdAuthenticatedSessionExecutedWebSocketProcesslet(requestHeaderId,
				authenticatedSession, webSocketReceiverThread));
		}
	}
	
	
	protected void authenticatedWebSocketProcessletExecuteEnd(long requestHeaderId) {
		
		synchronized (executedWebSocketProcessletMap) {
			// Removing an ID that is absent does nothing, as after
			// terminateAuthenticatedWebSocketProcesslets has already removed it.
			executedWebSocketProcessletMap.remove(requestHeaderId);
		}
	}
	
	
	private void terminateAuthenticatedWebSocketProcesslets(HTTPdAuthenticatedSession authenticatedSession) {
		final ArrayList<Long> removeRequestHeaderIdList = new ArrayList<>();
		
		// One by one, search for executed WebSocket processlets for the same session as given by parameter.
		// That means terminating the WebSocket receiver thread and closing the WebSocket connection.
		synchronized (executedWebSocketProcessletMap) {
			for (HTTPdAuthenticatedSessionExecutedWebSocketProcesslet executedWebSocketProcesslet :
				executedWebSocketProcessletMap.values()) {
			
				// Sessions are matched by their hex ID string, not by object reference.
				if (authenticatedSession.getSessionIdRandomHexStr().compareTo(
					executedWebSocketProcesslet.getAuthenticatedSession().getSessionIdRandomHexStr()) == 0) {

					executedWebSocketProcesslet.getWebSocketReceiverThread().interrupt();
					executedWebSocketProcesslet.getWebSocketReceiverThread().getWebSocketContext().getConnection()
						.close();
					
					// Cannot remove from the map here while iterating over it.
					removeRequestHeaderIdList.add(executedWebSocketProcesslet.getRequestHeaderId());
				}
			} // for (HTTPdAuthenticatedSessionExecutedWebSocketProcesslet executedWebSocketProcesslet :
		} // synchronized (executedWebSocketProcessletMap)
		
		// Between the two blocks an entry may end and be removed by the execute end method.
		// Removing it again is harmless.
		synchronized (executedWebSocketProcessletMap) {
			// Remove the list of request header IDs
			for (Long removeRequestHeaderId : removeRequestHeaderIdList) {
				executedWebSocketProcessletMap.remove(removeRequestHeaderId);
			}
		} // synchronized (executedWebSocketProcessletMap)
	}
	
	
	/**
	 * This method dumps this authenticated session map on the console.
	 * It could be useful for debugging.
	 */
	public void dump() {
		synchronized (sessionMap) {
			final JsonArray sessionMapArray = new JsonArray();

			for (Map.Entry<String, HTTPdAuthenticatedSession> mapEntry : sessionMap.entrySet()) {
				final HTTPdAuthenticatedSession authenticatedSession = mapEntry.getValue();

				authenticatedSession.dump();
				System.out.println();
			} // for
		} // synchronized (sessionMap)
	}
	
}

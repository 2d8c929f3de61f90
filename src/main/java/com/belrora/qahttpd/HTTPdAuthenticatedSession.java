/*
 * Keeps one authenticated session: a 128-bit ID drawn from SecureRandom, a copy of the values
 * given at creation, and a record of its use. The creation fields and the store are only read
 * after construction. The last-use time, last address, user agent, change count and address set
 * change in the synchronized updateLastUsed, and the synchronized getters and toJsonObject read
 * them under the same lock. toJsonObject and dump export the session without its ID.
 */
package com.belrora.qahttpd;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.WriterConfig;

/**
 * A session that a client joins by sending its random ID in the authenticated session cookie. It holds
 * the values stored for it at its creation and tracks its use.
 */
public class HTTPdAuthenticatedSession {
	
	/**
	 * One generator for all sessions, seeded by the platform, so the ID bytes cannot be predicted
	 * from earlier sessions.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();
	
	/**
	 * Filled once in the constructor and never changed after; getSessionIdRandom hands out copies
	 * only.
	 */
	private final byte[] sessionIdRandom = new byte[16];
	private final String sessionIdRandomHexStr;
	/**
	 * Its own copy of the constructor's map, so later changes to the caller's map do not reach the
	 * session.
	 */
	private final HashMap<String, Object> sessionStore;
	private final long createTimestamp;
	private final String createRemoteAddress;
	private long lastUsedTimestamp;
	private String lastUsedRemoteAddress;
	private String userAgent;
	private int userAgentChangeCount = 0;
	/**
	 * Distinct addresses in first-seen order: a repeated address does not grow the set, so its
	 * size is the number of different addresses that used the session.
	 */
	private final LinkedHashSet<String> allRemoteAddresses = new LinkedHashSet<>();
	
	
	
	HTTPdAuthenticatedSession(String createRemoteAddress, String userAgent, Map<String, Object> sessionStore) {
		// The bytes are drawn before the hex string is built from them, so both describe the same
		// ID.
		RANDOM.nextBytes(sessionIdRandom);
		this.sessionIdRandomHexStr = HTTPdUtils.bytesToHex(sessionIdRandom);
		this.sessionStore = new HashMap<>(sessionStore);
		this.createTimestamp = System.currentTimeMillis();
		this.createRemoteAddress = createRemoteAddress;
		// A session that was never used reports its creation time and address as its last use.
		this.lastUsedTimestamp = createTimestamp;
		this.lastUsedRemoteAddress = createRemoteAddress;
		this.userAgent = userAgent;
		allRemoteAddresses.add(createRemoteAddress);
	}
	
	
	public byte[] getSessionIdRandom() {
		// A copy, so a caller cannot change the ID that the session is known by.
		return sessionIdRandom.clone();
	}
	
	
	public String getSessionIdRandomHexStr() {
		return sessionIdRandomHexStr;
	}
	
	
	public boolean hasKey(String sessionStoreKey) {
		return sessionStore.containsKey(sessionStoreKey);
	}
	
	
	public boolean hasKeyWithValue(String sessionStoreKey, Object value) {
		// The containsKey test keeps an absent key from matching a null value, since
		// Objects.equals(null, null) alone would be true.
		return sessionStore.containsKey(sessionStoreKey) && Objects.equals(sessionStore.get(sessionStoreKey), value);
	}
	
	
	/**
	 * Records a use of the session: a user agent other than the last one counts as a change.
	 */
	synchronized void updateLastUsed(String lastUsedRemoteAddress, String userAgent) {
		// Runs under the same lock as the getters and toJsonObject, so readers see the fields of
		// one whole use.
		this.lastUsedTimestamp = System.currentTimeMillis();
		this.lastUsedRemoteAddress = lastUsedRemoteAddress;
		allRemoteAddresses.add(lastUsedRemoteAddress);
		// Objects.equals also compares null agents. Example: created with "A", then used with "A",
		// "B", "A", the count ends at 2.
		if (!Objects.equals(this.userAgent, userAgent)) {
			this.userAgent = userAgent;
			userAgentChangeCount++;
		}
	}
	
	
	public synchronized int getUserAgentChangeCount() {
		return userAgentChangeCount;
	}
	
	
	public synchronized int getAllRemoteAddressesCount() {
		return allRemoteAddresses.size();
	}
	
	
	public synchronized String getLastUsedRemoteAddress() {
		return lastUsedRemoteAddress;
	}
	
	
	public synchronized long getLastUsedTimestamp() {
		return lastUsedTimestamp;
	}
	
	
	public long getCreateTimestamp() {
		return createTimestamp;
	}
	
	
	public String getCreateRemoteAddress() {
		return createRemoteAddress;
	}
	
	
	/**
	 * The session without its ID; stored values are written as strings.
	 */
	public synchronized JsonObject toJsonObject() {
		// Synchronized, so the exported fields all come from the same moment between two uses.
		final JsonObject sessionObject = new JsonObject();
		sessionObject.add("createTimestamp", createTimestamp);
		sessionObject.add("createRemoteAddress", createRemoteAddress);
		sessionObject.add("lastUsedTimestamp", lastUsedTimestamp);
		sessionObject.add("lastUsedRemoteAddress", lastUsedRemoteAddress);
		sessionObject.add("userAgent", userAgent);
		sessionObject.add("userAgentChangeCount", userAgentChangeCount);
		
		final JsonArray remoteAddressArray = new JsonArray();
		for (String remoteAddress : allRemoteAddresses) {
			remoteAddressArray.add(remoteAddress);
		}
		sessionObject.add("allRemoteAddresses", remoteAddressArray);
		
		final JsonObject sessionStoreObject = new JsonObject();
		for (Map.Entry<String, Object> storeEntry : sessionStore.entrySet()) {
			// String.valueOf writes a null value as the text "null".
			sessionStoreObject.add(storeEntry.getKey(), String.valueOf(storeEntry.getValue()));
		}
		sessionObject.add("sessionStore", sessionStoreObject);
		return sessionObject;
	}
	
	
	/**
	 * Prints the session on the console, for debugging.
	 */
	public void dump() {
		// The ID is printed here because toJsonObject leaves it out.
		System.out.println("Authenticated session " + sessionIdRandomHexStr + ":");
		System.out.println(toJsonObject().toString(WriterConfig.PRETTY_PRINT));
	}
	
}

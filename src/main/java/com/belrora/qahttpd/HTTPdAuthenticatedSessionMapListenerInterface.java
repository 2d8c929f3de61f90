package com.belrora.qahttpd;

import java.util.List;

/**
 * Told about the creation and removal of authenticated sessions in the session map.
 */
public interface HTTPdAuthenticatedSessionMapListenerInterface {
	
	void receiveNewAuthenticatedSessionCreated(HTTPdAuthenticatedSession session) throws Exception;
	
	
	void receiveAuthenticatedSessionRemoved(HTTPdAuthenticatedSession session) throws Exception;
	
	
	void receiveAlreadyCreatedAuthenticatedSessionList(List<HTTPdAuthenticatedSession> sessionList) throws Exception;
	
}

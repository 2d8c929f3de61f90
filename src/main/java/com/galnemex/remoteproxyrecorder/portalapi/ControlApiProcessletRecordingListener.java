/*
 * Turns each recorded element's start and completion into a JSON message and pushes it onto a
 * deque supplied by the caller. Each message carries the action name, the element's JSON, a
 * filter-match flag for URL elements, and the recorder state built by ControlApiProcesslet.
 * Recording start, stop and clear events produce no message. A LinkedBlockingDeque is a
 * thread-safe blocking deque, so the recorder's callbacks and whoever consumes the same deque can
 * work on different threads.
 */
package com.galnemex.remoteproxyrecorder.portalapi;

import com.galnemex.proxyrecorder.main.ProxyRecorderContext;
import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.proxyrecorder.recording.RecordingListenerInterface;
import com.galnemex.remoteproxyrecorder.main.ServerContext;
import com.eclipsesource.json.JsonObject;

import java.util.concurrent.LinkedBlockingDeque;

public class ControlApiProcessletRecordingListener implements RecordingListenerInterface
{
	private final ServerContext serverContext;
	private volatile LinkedBlockingDeque<JsonObject> apiResponseOutputQueue = new LinkedBlockingDeque<JsonObject>();  
	
	
	public ControlApiProcessletRecordingListener(ServerContext serverContext, LinkedBlockingDeque<JsonObject> apiResponseOutputQueue)
	{
		this.serverContext = serverContext;
		// The deque passed in is shared with the caller, and messages become visible to anyone
		// holding the same reference.
		this.apiResponseOutputQueue = apiResponseOutputQueue;
	}
	
	
	@Override
	public void onRecordingStart(ProxyRecorderContext proxyRecorderContext) throws Exception
	{
	} 
	
	
	@Override
	public void onRecordingStop(ProxyRecorderContext proxyRecorderContext) throws Exception
	{
	} 
	

	@Override
	public void onRecordingClear(ProxyRecorderContext proxyRecorderContext) throws Exception
	{
	} 


	@Override
	public void onRecordingStartedElement(ProxyRecorderContext proxyRecorderContext, AbstractRecordedElement recordedElement) throws Exception
	{
		JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
		jsonApiResponse.addPayload("action", "onRecordingStartedElement");
		jsonApiResponse.addPayload("recordedElement", recordedElement.toJsonObject());
	   
		// URL element
		if (recordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL)
		{
		   // Only URL elements can be tested against the URL wildcard filter; other element types
		   // get no matchFilter key.
		   RecordedUrlElement recordedUrlElement = (RecordedUrlElement)recordedElement;
		   jsonApiResponse.addPayload("matchFilter", serverContext.getUrlWildcardFilter().matchFilter(recordedUrlElement));
		} // end_if
		
		jsonApiResponse.addPayload("recorderState", ControlApiProcesslet.getRecorderStateObject(serverContext, proxyRecorderContext));

		// putFirst places the newest message at the head, ahead of older unread ones, so a
		// consumer taking from the head sees the latest event first.
		apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
	} 
	
	
	@Override
	public void onRecordingCompletedElement(ProxyRecorderContext proxyRecorderContext, AbstractRecordedElement recordedElement) throws Exception
	{
		// Same message layout as for a started element; only the action value differs.
		JsonApiResponse jsonApiResponse = new JsonApiResponse(new String[0]);
		jsonApiResponse.addPayload("action", "onRecordingCompletedElement");
		jsonApiResponse.addPayload("recordedElement", recordedElement.toJsonObject());
	   
		// URL element
		if (recordedElement.getElementType() == AbstractRecordedElement.ELEMENT_TYPE_URL)
		{
		   RecordedUrlElement recordedUrlElement = (RecordedUrlElement)recordedElement;
		   jsonApiResponse.addPayload("matchFilter", serverContext.getUrlWildcardFilter().matchFilter(recordedUrlElement));
		} // end_if
		
		jsonApiResponse.addPayload("recorderState", ControlApiProcesslet.getRecorderStateObject(serverContext, proxyRecorderContext));

		apiResponseOutputQueue.putFirst(jsonApiResponse.toJson());
	} 
}

/*
 * Callback contract for recording events: start, stop and clear of the whole recording, and the
 * start and completion of each element. Each method is declared to throw Exception, which leaves
 * the handling of a failing listener to the caller.
 */
package com.galnemex.proxyrecorder.recording;

import com.galnemex.proxyrecorder.main.ProxyRecorderContext;

/**
 * Told about recording state changes and about each recorded element.
 */
public interface RecordingListenerInterface
{
	void onRecordingStart(ProxyRecorderContext proxyRecorderContext) throws Exception;

	void onRecordingStop(ProxyRecorderContext proxyRecorderContext) throws Exception;

	void onRecordingClear(ProxyRecorderContext proxyRecorderContext) throws Exception;

	void onRecordingStartedElement(ProxyRecorderContext proxyRecorderContext, AbstractRecordedElement recordedElement) throws Exception;

	void onRecordingCompletedElement(ProxyRecorderContext proxyRecorderContext, AbstractRecordedElement recordedElement) throws Exception;
}

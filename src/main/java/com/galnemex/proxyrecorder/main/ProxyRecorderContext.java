/*
 * Holds the state shared by all client connection threads: the recording flag, the host filter,
 * the recorded session and its element id counter, the listeners, the client certificates, and the
 * CA root used to mint per-host server certificates. Session edits and id allocation happen under
 * this object's monitor. Listener callbacks run outside the lock, and a failure in one listener is
 * logged while the rest are still called. A recorded URL element goes through
 * startRecordingUrlElement, then fireRecordingStartedElement once the request has been sent, then
 * fireRecordingCompletedElement after the response.
 */
package com.galnemex.proxyrecorder.main;

import com.galnemex.proxyrecorder.lib.CryptoLib;
import com.galnemex.proxyrecorder.lib.GenerateX509ServerCertificate;
import com.galnemex.proxyrecorder.product.HTTPRequestHeader;
import com.galnemex.proxyrecorder.recording.AbstractRecordedElement;
import com.galnemex.proxyrecorder.recording.RecordedPageBreakElement;
import com.galnemex.proxyrecorder.recording.RecordedSession;
import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.proxyrecorder.recording.RecordingListenerInterface;
import com.galnemex.tools.logging.LogAdapterInterface;

import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.SSLContext;

/**
 * The proxy recorder's shared state: recording state and session, host filter, listeners, client
 * certificates, the CA root and the per-host server certificates made with it.
 */
public class ProxyRecorderContext
{
	/**
	 * Used both to build the in-memory key store and to open it in createSSLContext, so the two
	 * uses must stay the same value.
	 */
	private static final String TRANSIENT_KEYSTORE_PASSWORD = "proxyrecorder";

	private final LogAdapterInterface log;
	private final X509Certificate caRootCert;
	private final RSAPrivateKey caRootKey;
	/**
	 * Keyed by the host string exactly as given, so two spellings of one host each get their own
	 * certificate and context.
	 */
	private final ConcurrentHashMap<String, SSLContext> serverSSLContextMap = new ConcurrentHashMap<String, SSLContext>();
	private volatile ProxyAuthenticationPamInterface proxyAuthenticationPamInterface = null;
	private volatile boolean recording = false;
	private final RecordHostWildcardFilter recordHostWildcardFilter = new RecordHostWildcardFilter("*");
	/**
	 * Volatile so that getRecordedSession and getRecordedElement, which take no lock, see a
	 * session replaced by load or clear.
	 */
	private volatile RecordedSession recordedSession = new RecordedSession();
	/**
	 * Guarded by this object's monitor: every place that reads or increments it is a synchronized
	 * method or block.
	 */
	private long nextElementId = 1;
	private final List<RecordingListenerInterface> recordingListenerList = new CopyOnWriteArrayList<RecordingListenerInterface>();
	private final ProxyRecorderClientCertificateList proxyRecorderClientCertificateList = new ProxyRecorderClientCertificateList();

	public ProxyRecorderContext(LogAdapterInterface log, X509Certificate caRootCert, RSAPrivateKey caRootKey)
	{
		this.log = log;
		this.caRootCert = caRootCert;
		this.caRootKey = caRootKey;
	}

	public LogAdapterInterface getLog()
	{
		return(log);
	}

	public ProxyAuthenticationPamInterface getProxyAuthenticationPamInterface()
	{
		return(proxyAuthenticationPamInterface);
	}

	public void setProxyAuthenticationPamInterface(ProxyAuthenticationPamInterface proxyAuthenticationPamInterface)
	{
		this.proxyAuthenticationPamInterface = proxyAuthenticationPamInterface;
	}

	/**
	 * The SSL context that ends TLS for a host, with a certificate for it signed by the CA root;
	 * made once per host.
	 */
	public SSLContext getServerSSLContext(String host) throws Exception
	{
		SSLContext sslContext = serverSSLContextMap.get(host);
		// Two threads that miss at the same moment may each generate a certificate; the later put
		// replaces the earlier entry in the map.
		if (sslContext == null)
		{
			GenerateX509ServerCertificate generateX509ServerCertificate = new GenerateX509ServerCertificate();
			generateX509ServerCertificate.generateCertificate(host, null, caRootCert, caRootKey);
			sslContext = CryptoLib.createSSLContext(generateX509ServerCertificate.getTransientKeyStore(TRANSIENT_KEYSTORE_PASSWORD, caRootCert), TRANSIENT_KEYSTORE_PASSWORD.toCharArray(), null);
			serverSSLContextMap.put(host, sslContext);
		}
		return(sslContext);
	}

	public ProxyRecorderClientCertificateList getProxyRecorderClientCertificateList()
	{
		return(proxyRecorderClientCertificateList);
	}

	public RecordHostWildcardFilter getRecordHostWildcardFilter()
	{
		return(recordHostWildcardFilter);
	}

	public boolean isRecording()
	{
		return(recording);
	}

	public void setRecordingState(boolean recording)
	{
		// Listeners hear only real transitions, so calling this with true twice fires
		// onRecordingStart once.
		boolean changed = (this.recording != recording);
		this.recording = recording;
		if (changed && recording)
		{
			notifyListeners(listener -> listener.onRecordingStart(this));
		}
		else if (changed)
		{
			notifyListeners(listener -> listener.onRecordingStop(this));
		}
	}

	public void registerRecordingListener(RecordingListenerInterface listener)
	{
		recordingListenerList.add(listener);
	}

	public void deregisterRecordingListener(RecordingListenerInterface listener)
	{
		recordingListenerList.remove(listener);
	}

	public RecordedSession getRecordedSession()
	{
		return(recordedSession);
	}

	/**
	 * Replaces the session; new element ids continue above its highest.
	 */
	public synchronized void loadRecordedSession(RecordedSession recordedSession)
	{
		// Example: if elements carry ids 3, 7 and 5 and nextElementId is 4, it ends at 8. The
		// counter never moves down, so ids handed out before the load are not reused.
		for (AbstractRecordedElement element : recordedSession.getElementList())
		{
			nextElementId = Math.max(nextElementId, element.getElementId() + 1);
		}
		this.recordedSession = recordedSession;
	}

	public void clearRecordedSession()
	{
		synchronized (this)
		{
			// The old session object is dropped, not emptied, so a caller still holding it keeps
			// its contents. nextElementId is not reset, so new ids keep rising.
			recordedSession = new RecordedSession();
		}
		notifyListeners(listener -> listener.onRecordingClear(this));
	}

	/**
	 * Appends a page break; listeners are told.
	 */
	public RecordedPageBreakElement addRecordedPageBreak(String description, int usersDelayMillis)
	{
		RecordedPageBreakElement pageBreak;
		synchronized (this)
		{
			pageBreak = new RecordedPageBreakElement(nextElementId, description, usersDelayMillis);
			++nextElementId;
			recordedSession.getElementList().add(pageBreak);
		}
		// Both events are fired back to back, because a page break has nothing to wait for between
		// its start and its completion.
		fireRecordingStartedElement(pageBreak);
		fireRecordingCompletedElement(pageBreak);
		return(pageBreak);
	}

	/**
	 * Inserts a page break "before" or "after" the element beforeAfterElementId; tells the listeners
	 * if notifyListeners is set.
	 */
	public RecordedPageBreakElement addRecordedPageBreak(String description, int usersDelayMillis, String pageBreakPosition, long beforeAfterElementId, boolean notifyListeners)
	{
		RecordedPageBreakElement pageBreak;
		synchronized (this)
		{
			// Example: with elements [1, 2, 3], "after" 2 moves the index to 2, so the break lands
			// between 2 and 3, while "before" 2 inserts at index 1. An unknown id or position
			// throws before an id is taken.
			int index = indexOf(beforeAfterElementId);
			if (index == -1)
			{
				throw new IllegalArgumentException("Invalid element id: " + beforeAfterElementId);
			}
			if (pageBreakPosition.equals("after"))
			{
				++index;
			}
			else if (pageBreakPosition.equals("before") == false)
			{
				throw new IllegalArgumentException("Invalid page break position: " + pageBreakPosition);
			}
			pageBreak = new RecordedPageBreakElement(nextElementId, description, usersDelayMillis);
			++nextElementId;
			recordedSession.getElementList().add(index, pageBreak);
		}
		if (notifyListeners)
		{
			fireRecordingStartedElement(pageBreak);
			fireRecordingCompletedElement(pageBreak);
		}
		return(pageBreak);
	}

	/**
	 * Null if no element has this id.
	 */
	public AbstractRecordedElement getRecordedElement(long elementId)
	{
		for (AbstractRecordedElement element : recordedSession.getElementList())
		{
			if (element.getElementId() == elementId)
			{
				return(element);
			}
		}
		return(null);
	}

	public synchronized void removeRecordedElement(long elementId)
	{
		// An unknown id is ignored without error.
		int index = indexOf(elementId);
		if (index != -1)
		{
			recordedSession.getElementList().remove(index);
		}
	}

	/**
	 * Removes the page break and, with inclusiveAllPageElements, the elements after it up to the
	 * next page break.
	 */
	public synchronized void removeRecordedPageBreakElement(long elementId, boolean inclusiveAllPageElements)
	{
		List<AbstractRecordedElement> elementList = recordedSession.getElementList();
		int index = indexOf(elementId);
		if (index == -1 || elementList.get(index).getElementType() != AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK)
		{
			throw new IllegalArgumentException("No page break element id: " + elementId);
		}
		// After the removal, index points at the element that followed the break, so the loop
		// keeps deleting at that same index until it reaches the next page break or the end.
		// Example: removing B1 from [B1, u2, u3, B4] inclusively leaves [B4].
		elementList.remove(index);
		while (inclusiveAllPageElements && index < elementList.size() && elementList.get(index).getElementType() != AbstractRecordedElement.ELEMENT_TYPE_PAGE_BREAK)
		{
			elementList.remove(index);
		}
	}

	/**
	 * Appends a URL element when recording is on and the host passes the host filter; else null.
	 */
	public synchronized RecordedUrlElement startRecordingUrlElement(String protocol, String host, int port, HTTPRequestHeader httpRequestHeader)
	{
		// No id is used up when the request is not recorded.
		if (recording == false || recordHostWildcardFilter.matchHost(host) == false)
		{
			return(null);
		}
		RecordedUrlElement element = new RecordedUrlElement(nextElementId, protocol, host, port, httpRequestHeader);
		++nextElementId;
		recordedSession.getElementList().add(element);
		return(element);
	}

	public void fireRecordingStartedElement(AbstractRecordedElement element)
	{
		notifyListeners(listener -> listener.onRecordingStartedElement(this, element));
	}

	public void fireRecordingCompletedElement(AbstractRecordedElement element)
	{
		notifyListeners(listener -> listener.onRecordingCompletedElement(this, element));
	}

	private interface ListenerCall
	{
		void call(RecordingListenerInterface listener) throws Exception;
	}

	/**
	 * Iterates a copy-on-write list, so a listener may register or deregister during a callback
	 * without disturbing this loop.
	 */
	private void notifyListeners(ListenerCall listenerCall)
	{
		for (RecordingListenerInterface listener : recordingListenerList)
		{
			try
			{
				listenerCall.call(listener);
			}
			catch (Exception e)
			{
				log.message(LogAdapterInterface.LOG_LEVEL_ERROR, "Recording listener failed", e);
			}
		}
	}

	/**
	 * Every caller holds the monitor, so clearRecordedSession or loadRecordedSession cannot swap
	 * the list during the scan. Returns -1 when no element has the id.
	 */
	private int indexOf(long elementId)
	{
		List<AbstractRecordedElement> elementList = recordedSession.getElementList();
		for (int x = 0; x < elementList.size(); ++x)
		{
			if (elementList.get(x).getElementId() == elementId)
			{
				return(x);
			}
		}
		return(-1);
	}
}

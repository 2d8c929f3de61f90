package com.galnemex.proxyrecorder.main;

import com.galnemex.proxyrecorder.product.ClientConnection;
import com.galnemex.proxyrecorder.product.HTTPRequestHeader;

/**
 * Asked for each plain proxy request and each CONNECT. Returns true to reject: the rejection
 * response has then already been written to clientConnection.getBout(), and the connection closes.
 */
public interface ProxyAuthenticationPamInterface
{
	boolean onProxyHttpRequest(ProxyRecorderContext proxyRecorderContext, ClientConnection clientConnection, HTTPRequestHeader httpRequestHeader) throws Exception;
}

/*
 * Reads one WebSocket's frames on its own daemon thread until the stream ends, a limit trips or
 * the processlet throws. Each frame first counts against the connection's inbound byte limit and
 * then against the per-IP frame rate kept in QAHTTPdContext, before its opcode is looked at, so
 * ping and close frames count too. A tripped limit or an unauthorized access closes with 1008 and
 * unsupported data closes with 1003. End of stream, I/O errors, interrupts and runtime errors end
 * the loop without a close frame.
 */
package com.belrora.qahttpd;

import com.belrora.qahttpd.websocket.Frame;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * Reads the inbound frames of one WebSocket: answers ping, answers close, and passes text, binary
 * and continuation frames to the processlet. When it ends, it interrupts the connection's thread,
 * which runs the processlet's execute.
 */
public class HTTPdWebSocketReceiverThread extends Thread {
	
	private final HTTPdWebSocketProcessletInterface processlet;
	private final HTTPdWebSocketContext webSocketContext;
	private final InputStream in;
	private final QAHTTPdContext httpdContext;
	/**
	 * Interrupted in the finally block however run ends, so the processlet's execute on that
	 * thread is told to stop.
	 */
	private final Thread connectionThread;
	
	
	
	HTTPdWebSocketReceiverThread(HTTPdWebSocketProcessletInterface processlet,
		HTTPdWebSocketContext webSocketContext, InputStream in, QAHTTPdContext httpdContext,
		Thread connectionThread) {
		this.processlet = processlet;
		this.webSocketContext = webSocketContext;
		this.in = in;
		this.httpdContext = httpdContext;
		this.connectionThread = connectionThread;
		setName("QAHTTPd WebSocket receiver");
		setDaemon(true);
	}
	
	
	HTTPdWebSocketContext getWebSocketContext() {
		return webSocketContext;
	}
	
	
	@Override
	public void run() {
		final QAHTTPdProperties httpdProperties = httpdContext.getProperties();
		final HTTPdLogAdapterInterface log = httpdContext.getLogAdapter();
		final String remoteAddress = webSocketContext.getConnection().getRemoteAddress();
		// Sums the payload bytes of every frame read, control frames included, for the whole life
		// of the connection.
		long inboundTraffic = 0;
		
		try {
			for ( ; ; ) {
				// Throws IOException for a payload longer than the limit.
				final Frame frame = Frame.read(in, httpdProperties.getSecurityMaxInboundWebSocketPayloadLengthPerFrame());
				// A null frame ends the loop quietly, with no close frame sent.
				if (frame == null) {
					break;
				}
				
				inboundTraffic += frame.getPayload().length;
				// The test is strictly greater, so with the defaults (1 GiB, at most 1 MiB per
				// frame) 1024 full frames reach exactly 1 GiB and pass, and the 1025th closes the
				// socket.
				if (inboundTraffic > httpdProperties.getSecurityMaxInboundWebSocketTrafficPerConnection()) {
					log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "WebSocket from " + remoteAddress + " closed: too much inbound traffic");
					webSocketContext.sendCloseFrame(1008);
					break;
				}
				// Runs only after the traffic check passes, so a frame rejected for traffic does
				// not count toward the address's rate.
				if (!httpdContext.countInboundWebSocketFrame(remoteAddress)) {
					log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "WebSocket from " + remoteAddress + " closed: too many frames from its IP address");
					webSocketContext.sendCloseFrame(1008);
					break;
				}
				
				if (frame.getOpcode() == Frame.OPCODE_CLOSE) {
					// Echo the status code, as the close handshake asks.
					webSocketContext.sendFrame(new Frame(true, Frame.OPCODE_CLOSE,
						Arrays.copyOf(frame.getPayload(), Math.min(2, frame.getPayload().length))));
					// The loop ends after echoing the close; the connection's thread is then
					// interrupted in the finally block.
					break;
				} else if (frame.getOpcode() == Frame.OPCODE_PING) {
					// The pong carries the ping's payload unchanged.
					webSocketContext.sendFrame(new Frame(true, Frame.OPCODE_PONG, frame.getPayload()));
				} else if (frame.getOpcode() != Frame.OPCODE_PONG) {
					// The processlet runs on this thread, so a slow processReceivedFrame also
					// delays the answers to pings and closes.
					processlet.processReceivedFrame(frame, webSocketContext, httpdContext);
				}
			}
		} catch (HTTPdWebSocketUnsupportedDataException ude) {
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "WebSocket from " + remoteAddress + " closed: " + ude.getMessage());
			webSocketContext.sendCloseFrame(1003);
		} catch (HTTPdWebSocketUnauthorizedAccessException uae) {
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_WARN, "WebSocket from " + remoteAddress + " closed: " + uae.getMessage());
			webSocketContext.sendCloseFrame(1008);
		} catch (IOException | InterruptedException ex) {
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_DEBUG, "WebSocket from " + remoteAddress + " ended: " + ex);
		} catch (RuntimeException re) {
			// A RuntimeException from the processlet is logged with its class name, and no close
			// frame is sent.
			log.message(HTTPdLogAdapterInterface.LOG_LEVEL_ERROR, "Error in WebSocket processlet " + processlet.getClass().getName(), re);
		} finally {
			connectionThread.interrupt();
		}
	}
	
}

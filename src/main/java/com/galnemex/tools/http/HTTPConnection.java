/*
 * Wraps the socket's output in one BufferedOutputStream, created once. Every caller of
 * getBufferedOutputStream therefore writes into the same buffer, and must flush it before the
 * bytes reach the socket.
 */
package com.galnemex.tools.http;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * A connection to an HTTP server.
 */
public class HTTPConnection {

   private final BufferedOutputStream bufferedOutputStream;

   public HTTPConnection(Socket socket) throws IOException {
      this.bufferedOutputStream = new BufferedOutputStream(socket.getOutputStream());
   }

   public BufferedOutputStream getBufferedOutputStream() {
      return this.bufferedOutputStream;
   }
}

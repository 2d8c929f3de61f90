package com.belrora.qahttpd;

import com.galnemex.tools.logging.StdoutLogAdapter;

/**
 * Writes the QA HTTPd log to System.out.
 */
public class HTTPdLogAdapter extends StdoutLogAdapter implements HTTPdLogAdapterInterface {
}

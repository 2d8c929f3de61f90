package com.belrora.qahttpd;

import com.galnemex.tools.logging.CombinedLogAdapter;

/**
 * Passes each QA HTTPd log call to all of its adapters; setLogLevel sets every one.
 */
public class HTTPdCombinedLogAdapter extends CombinedLogAdapter implements HTTPdLogAdapterInterface {
}

package com.belrora.qahttpd;

import com.galnemex.tools.logging.CircularMemoryLogAdapter;

/**
 * Keeps the newest 2000 lines of the QA HTTPd log in memory.
 */
public class HTTPdCircularMemoryLogAdapter extends CircularMemoryLogAdapter implements HTTPdLogAdapterInterface {
	
	public HTTPdCircularMemoryLogAdapter() {
		super(2000);
	}
	
}

package com.belrora.qahttpd;

/**
 * One measured value and the time in ms when it was taken.
 */
public class HTTPdStatisticIntSample {
	
	final long timestampMillis;
	final int value;
	
	
	
	public HTTPdStatisticIntSample(long timestampMillis, int value) {
		this.timestampMillis = timestampMillis;
		this.value = value;
	}
	
}

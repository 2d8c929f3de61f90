package com.belrora.qahttpd;

import java.util.ArrayDeque;

/**
 * Keeps the newest samples of one measurement; the oldest sample is dropped when the statistic is full.
 */
public class HTTPdStatistic {
	
	private static final int MAX_SAMPLES = 1200;	// 1 hour at one sample every 3 seconds
	
	private final ArrayDeque<HTTPdStatisticIntSample> sampleList = new ArrayDeque<>();
	
	
	
	synchronized void addSample(HTTPdStatisticIntSample sample) {
		if (sampleList.size() >= MAX_SAMPLES) {
			sampleList.removeFirst();
		}
		sampleList.addLast(sample);
	}
	
}

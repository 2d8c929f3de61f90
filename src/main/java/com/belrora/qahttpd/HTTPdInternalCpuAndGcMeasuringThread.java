/*
 * Samples the OS CPU load and the JVM process CPU load as rounded percentages every 3 seconds,
 * along with the number of garbage collector runs since the previous pass, and adds each value to
 * its statistic in the context. The platform beans are fetched once when the object is created.
 * totalCollectionsCount carries the summed collection count from one pass to the next, so each GC
 * sample is a difference. The loop runs until the thread is interrupted.
 */
package com.belrora.qahttpd;

import com.sun.management.GarbageCollectorMXBean;
import com.sun.management.OperatingSystemMXBean;

import java.lang.management.ManagementFactory;
import java.util.List;

/**
 * This thread measures every 3 seconds the OS CPU load, the JVM process CPU load and the number of
 * garbage collector runs since the last measurement, and adds them as samples to the QAHTTPd statistics.
 */
public class HTTPdInternalCpuAndGcMeasuringThread extends Thread {
	
	private QAHTTPdContext httpdContext;
	private QAHTTPdProperties httpdProperties;
	private HTTPdLogAdapterInterface log;
	private volatile OperatingSystemMXBean osBean =
		ManagementFactory.getPlatformMXBean(OperatingSystemMXBean.class);
	private volatile List<GarbageCollectorMXBean> gcBeanList =
		ManagementFactory.getPlatformMXBeans(GarbageCollectorMXBean.class);
	/**
	 * Sum of all collectors' counts at the previous pass; it is 0 before the first pass.
	 */
	private volatile long totalCollectionsCount = 0;
	
	
	
	public HTTPdInternalCpuAndGcMeasuringThread(QAHTTPdContext httpdContext) {
		this.httpdContext = httpdContext;
		this.httpdProperties = httpdContext.getProperties();
		this.log = httpdProperties.getLogAdapter();
	}
	
	
	@Override
	public void run() {
		for ( ; ; ) {
			// If the bean is null, this is logged again on each pass.
			if (osBean != null) {
				final double osCpuLoad = osBean.getSystemCpuLoad();

				// A negative value means the load is not available, so no sample is added; for
				// example, 0.237 is stored as 24.
				if (osCpuLoad >= 0.0) {
					final int osCpuLoadPercent = (int) Math.round(osCpuLoad * 100.0);

					final HTTPdStatisticIntSample sample = new HTTPdStatisticIntSample(System.currentTimeMillis(),
						osCpuLoadPercent);
					
					httpdContext.getOsCpuLoadStatistic().addSample(sample);
				} else {
					log.message(HTTPdLogAdapterInterface.LOG_LEVEL_DEBUG,
						"No value for OS CPU load available");
				}

				
				final double jvmProcessCpuLoad = osBean.getProcessCpuLoad();

				if (jvmProcessCpuLoad >= 0.0) {
					final int jvmProcessCpuLoadPercent = (int) Math.round(jvmProcessCpuLoad * 100.0);

					final HTTPdStatisticIntSample sample = new HTTPdStatisticIntSample(System.currentTimeMillis(),
						jvmProcessCpuLoadPercent);
					
					httpdContext.getJvmProcessCpuLoadStatistic().addSample(sample);
				} else {
					log.message(HTTPdLogAdapterInterface.LOG_LEVEL_DEBUG,
						"No value for JVM process CPU load available");
				}
			} else {
				log.message(HTTPdLogAdapterInterface.LOG_LEVEL_INFO,
					"com.sun.management.OperatingSystemMXBean not available");
			}
			
			if (gcBeanList != null) {
				long currentTotalCollectionsCount = 0L;
				for (GarbageCollectorMXBean gcBean : gcBeanList) {
					final long collectionsCount = gcBean.getCollectionCount();

					// A collector reporting a negative count is left out, so its value cannot
					// lower the sum.
					if (collectionsCount > 0L) {
						currentTotalCollectionsCount += collectionsCount;
					}
				} // for
				
				// On the first pass the previous total is 0, so the first sample is the whole
				// count since JVM start; for example, totals of 120 and then 125 give samples of
				// 120 and then 5.
				final long diffCollectionsCount = currentTotalCollectionsCount - totalCollectionsCount;
				this.totalCollectionsCount = currentTotalCollectionsCount;
				
				final HTTPdStatisticIntSample sample = new HTTPdStatisticIntSample(System.currentTimeMillis(),
					(int) diffCollectionsCount);
				
				httpdContext.getNumGcRunsStatistic().addSample(sample);
			} else {
				log.message(HTTPdLogAdapterInterface.LOG_LEVEL_INFO,
					"com.sun.management.GarbageCollectorMXBean not available");
			}

			
			// An interrupt ends the thread; if it arrives outside sleep, the interrupt flag stays
			// set and the next sleep throws at once. Other throwables are logged and the loop
			// continues.
			try {
				Thread.sleep(3000L); // Wake up every 3 seconds
			} catch (InterruptedException ie) {
				break;
			} catch (Throwable tr) {
				log.message(HTTPdLogAdapterInterface.LOG_LEVEL_ERROR,
					"Error in system and JVM performance measuring thread", tr);
			}

		} // for ( ; ; )
	} // run()
	
}

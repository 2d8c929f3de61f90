/*
 * Forwards every message unfiltered to each registered adapter, which applies its own level. The
 * copy-on-write list lets adapters be added while messages flow.
 */
package com.galnemex.tools.logging;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Passes each call to all of its log adapters.
 */
public class CombinedLogAdapter implements LogAdapterInterface {

   private final List<LogAdapterInterface> logAdapterList = new CopyOnWriteArrayList<>();
   private volatile int logLevel = LOG_LEVEL_INFO;

   public void addLogAdapter(LogAdapterInterface logAdapter) {
      this.logAdapterList.add(logAdapter);
   }

   // Sets the level of every adapter
   @Override
   public void setLogLevel(int logLevel) {
      // Adapters added after this call keep their own level; the stored value only answers
      // getLogLevel.
      this.logLevel = logLevel;
      for( LogAdapterInterface logAdapter : this.logAdapterList ) {
         logAdapter.setLogLevel(logLevel);
      }
   }

   @Override
   public int getLogLevel() {
      return this.logLevel;
   }

   @Override
   public void message(int logLevel, String logMessage, Throwable throwable) {
      for( LogAdapterInterface logAdapter : this.logAdapterList ) {
         logAdapter.message(logLevel, logMessage, throwable);
      }
   }
}

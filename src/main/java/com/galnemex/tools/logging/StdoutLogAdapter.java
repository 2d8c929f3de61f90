/*
 * Prints each message at or above the adapter's level to System.out, one println per formatted
 * line.
 */
package com.galnemex.tools.logging;

/**
 * Writes the log to System.out.
 */
public class StdoutLogAdapter implements LogAdapterInterface {

   private volatile int logLevel = LOG_LEVEL_INFO;

   @Override
   public void setLogLevel(int logLevel) {
      this.logLevel = logLevel;
   }

   @Override
   public int getLogLevel() {
      return this.logLevel;
   }

   @Override
   public void message(int logLevel, String logMessage, Throwable throwable) {
      if( logLevel >= this.logLevel ) {
         // Holding System.out's lock keeps the lines of one message together when several threads
         // log through this adapter.
         synchronized( System.out ) {
            for( String line : LogAdapterInterface.formatLogLines(logLevel, logMessage, throwable) ) {
               System.out.println(line);
            }
         }
      }
   }
}

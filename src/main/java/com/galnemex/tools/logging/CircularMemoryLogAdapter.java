/*
 * Keeps the newest formatted log lines, at most maxLines, in a deque guarded by its own monitor,
 * dropping the oldest line for each new one once full; readers get copies.
 */
package com.galnemex.tools.logging;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the newest log lines in memory.
 */
public class CircularMemoryLogAdapter implements LogAdapterInterface {

   private final int maxLines;
   private final ArrayDeque<String> lines = new ArrayDeque<>();
   private volatile int logLevel = LOG_LEVEL_INFO;

   public CircularMemoryLogAdapter(int maxLines) {
      this.maxLines = maxLines;
   }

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
         synchronized( this.lines ) {
            for( String line : LogAdapterInterface.formatLogLines(logLevel, logMessage, throwable) ) {
               // The limit is checked per line, so a message with a long stack trace can push out
               // earlier lines of its own.
               if( this.lines.size() >= this.maxLines ) {
                  this.lines.removeFirst();
               }
               this.lines.addLast(line);
            }
         }
      }
   }

   // Get the kept lines, oldest first
   public List<String> getLog() {
      synchronized( this.lines ) {
         // A copy lets callers iterate while other threads keep logging.
         return new ArrayList<>(this.lines);
      }
   }

   public void clearLog() {
      synchronized( this.lines ) {
         this.lines.clear();
      }
   }
}

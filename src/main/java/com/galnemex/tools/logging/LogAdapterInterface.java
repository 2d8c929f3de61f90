/*
 * Defines the adapter contract plus static helpers that map levels to names and turn a message
 * into timestamped lines. An adapter writes a message when its level number is at least the
 * adapter's. formatLogLines goes through logLevelToString, so a level outside the five constants
 * throws there.
 */
package com.galnemex.tools.logging;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A log: a message is written when its level is at least the adapter's level.
 */
public interface LogAdapterInterface {

   /**
    * Only the order of these numbers matters; e.g. a WARN (8) message passes an INFO (7) adapter
    * but not an ERROR (9) one.
    */
   int LOG_LEVEL_DEBUG = 4;
   int LOG_LEVEL_INFO = 7;
   int LOG_LEVEL_WARN = 8;
   int LOG_LEVEL_ERROR = 9;
   int LOG_LEVEL_FATAL = 10;

   default void init(Object configObject) {
   }

   void setLogLevel(int logLevel);

   int getLogLevel();

   default void message(int logLevel, String logMessage) {
      message(logLevel, logMessage, null);
   }

   void message(int logLevel, String logMessage, Throwable throwable);

   // Takes exactly DEBUG, INFO, WARN and ERROR
   static int stringToLogLevel(String logLevelString) {
      // Matching is case-sensitive and FATAL is not accepted. A null argument reaches the
      // exception instead of failing with NullPointerException.
      if( "DEBUG".equals(logLevelString) ) {
         return LOG_LEVEL_DEBUG;
      }
      if( "INFO".equals(logLevelString) ) {
         return LOG_LEVEL_INFO;
      }
      if( "WARN".equals(logLevelString) ) {
         return LOG_LEVEL_WARN;
      }
      if( "ERROR".equals(logLevelString) ) {
         return LOG_LEVEL_ERROR;
      }
      throw new IllegalArgumentException("Invalid log level: " + logLevelString);
   }

   static String logLevelToString(int logLevel) {
      switch( logLevel ) {
         case LOG_LEVEL_DEBUG:
            return "DEBUG";
         case LOG_LEVEL_INFO:
            return "INFO";
         case LOG_LEVEL_WARN:
            return "WARN";
         case LOG_LEVEL_ERROR:
            return "ERROR";
         case LOG_LEVEL_FATAL:
            return "FATAL";
         default:
            throw new IllegalArgumentException("Invalid log level: " + logLevel);
      }
   }

   // The lines of one message: timestamp, level name and message, then the throwable's stack trace lines
   static List<String> formatLogLines(int logLevel, String logMessage, Throwable throwable) {
      List<String> lines = new ArrayList<>();
      // A new SimpleDateFormat is made per call because instances are not thread-safe; the time
      // uses the default time zone.
      lines.add(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()) + " " + logLevelToString(logLevel) + " " + logMessage);
      if( throwable != null ) {
         StringWriter stringWriter = new StringWriter();
         throwable.printStackTrace(new PrintWriter(stringWriter));
         // \R splits on any line break, so the trace gives the same lines on every platform.
         for( String line : stringWriter.toString().split("\\R") ) {
            lines.add(line);
         }
      }
      return lines;
   }
}

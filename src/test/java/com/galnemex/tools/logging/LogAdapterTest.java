/*
 * Checks that a level set on a CombinedLogAdapter reaches the adapters added to it and filters
 * messages, that a CircularMemoryLogAdapter keeps only its newest entries, and that a logged
 * exception adds its class, message and stack lines.
 */
package com.galnemex.tools.logging;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

class LogAdapterTest {

   @Test
   void levelsFilterAndTheCircularLogWrapsAround() {
      CircularMemoryLogAdapter memoryLog = new CircularMemoryLogAdapter(3);
      CombinedLogAdapter combinedLog = new CombinedLogAdapter();
      combinedLog.addLogAdapter(memoryLog);
      combinedLog.setLogLevel(LogAdapterInterface.stringToLogLevel("WARN"));
      assertEquals("WARN", LogAdapterInterface.logLevelToString(memoryLog.getLogLevel()));
      combinedLog.message(7, "info dropped");
      combinedLog.message(8, "one");
      combinedLog.message(9, "two");
      combinedLog.message(9, "three");
      combinedLog.message(10, "four");
      List<String> log = memoryLog.getLog();
      // With capacity 3 the head is now "two", so the oldest entry was overwritten and the order
      // stays oldest first.
      assertEquals(3, log.size());
      assertTrue(log.get(0).endsWith("ERROR two"));
      assertTrue(log.get(2).endsWith("FATAL four"));
      CircularMemoryLogAdapter bigLog = new CircularMemoryLogAdapter(100);
      // Capacity 100 leaves room for the lines an exception adds: its class and text, then "at"
      // frames.
      bigLog.message(9, "failed", new IllegalStateException("boom"));
      assertTrue(bigLog.getLog().get(1).contains("IllegalStateException: boom"));
      assertTrue(bigLog.getLog().get(2).trim().startsWith("at "));
      memoryLog.clearLog();
      assertTrue(memoryLog.getLog().isEmpty());
      // Level names are matched in upper case only, so lowercase "info" is rejected.
      assertThrows(IllegalArgumentException.class, () -> LogAdapterInterface.stringToLogLevel("info"));
   }
}

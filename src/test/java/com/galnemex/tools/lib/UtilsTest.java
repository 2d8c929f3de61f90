/*
 * Checks the wildcard matcher in Utils and its ninety-percent printable-ASCII test.
 */
package com.galnemex.tools.lib;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class UtilsTest {

   @Test
   void wildcardMatching() {
      assertTrue(Utils.matchToWildcardString("https://www.Example.com/a", "*"));
      // Example and EXAMPLE both match, so matching ignores case.
      assertTrue(Utils.matchToWildcardString("https://www.example.com/a", "https://*.EXAMPLE.com/*"));
      assertTrue(Utils.matchToWildcardString("abcabc", "a*c*c"));
      assertFalse(Utils.matchToWildcardString("abc", "a*bc*d"));
      // Text after the last star must still match at the end, and a pattern without stars must
      // match the whole string, not a prefix.
      assertFalse(Utils.matchToWildcardString("ab", "ab*b"));
      assertFalse(Utils.matchToWildcardString("example.com.evil", "example.com"));
   }

   @Test
   void humanReadableAsciiNeedsNinetyPercent() {
      byte[] text = new byte[20];
      java.util.Arrays.fill(text, (byte) 'a');
      text[0] = 0;
      text[1] = (byte) 0xFF;
      // With twenty bytes each one is 5% of the total, and changing a third byte to 1 moves the
      // result from passing to failing.
      assertTrue(Utils.is90HumanReadableASCII(text));
      text[2] = 1;
      assertFalse(Utils.is90HumanReadableASCII(text));
   }
}

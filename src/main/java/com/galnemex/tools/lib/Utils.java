/*
 * Static helpers: a case-insensitive wildcard match and a check whether bytes look like readable
 * text.
 */
package com.galnemex.tools.lib;

/**
 * Static helpers.
 */
public class Utils {

   // '*' matches any run of characters, the rest is literal; case-insensitive
   public static boolean matchToWildcardString(String text, String wildcardPattern) {
      // Limit -1 keeps empty trailing parts, so a*b* gives a, b and an empty last part that any
      // ending matches.
      String[] parts = wildcardPattern.toLowerCase().split("\\*", -1);
      String lowerText = text.toLowerCase();
      if( parts.length == 1 ) {
         return lowerText.equals(parts[0]);
      }
      if( !lowerText.startsWith(parts[0]) ) {
         return false;
      }
      int position = parts[0].length();
      for( int i = 1; i < parts.length - 1; i++ ) {
         int found = lowerText.indexOf(parts[i], position);
         if( found < 0 ) {
            return false;
         }
         position = found + parts[i].length();
      }
      String last = parts[parts.length - 1];
      // The length check keeps the last part from overlapping earlier matches; e.g. ab*b against
      // ab fails.
      return lowerText.length() - last.length() >= position && lowerText.endsWith(last);
   }

   // True when at least 90% of the bytes are printable ASCII or whitespace
   public static boolean is90HumanReadableASCII(byte[] data) {
      if( data.length == 0 ) {
         return true;
      }
      int readable = 0;
      for( byte b : data ) {
         if( (b >= 32 && b < 127) || b == '\t' || b == '\r' || b == '\n' ) {
            readable++;
         }
      }
      // Bytes 128 to 255 are negative as Java bytes and never count; e.g. 9 readable of 10 passes,
      // 8 of 10 fails.
      return readable * 10L >= data.length * 9L;
   }
}

package com.galnemex.tools.http;

import com.galnemex.tools.lib.ParseURL;

import java.util.ArrayList;
import java.util.List;

/**
 * Stores the cookies received by an HTTP client and adds the matching ones to its requests.
 */
public class HTTPCookieHandler {

   private final List<String[]> cookieList = new ArrayList<>();  // name, value, domain, path, hostOnly

   // Store a cookie from the value of a Set-Cookie header field received for the URL
   public synchronized void storeCookie(ParseURL parseURL, String setCookieValue) {
      String[] attributes = setCookieValue.split(";");
      int equalsIndex = attributes[0].indexOf('=');
      if( equalsIndex < 1 ) {
         return;
      }
      String name = attributes[0].substring(0, equalsIndex).trim();
      String value = attributes[0].substring(equalsIndex + 1).trim();
      String domain = parseURL.getHost().toLowerCase();
      String hostOnly = "true";
      String path = "/";
      for( int i = 1; i < attributes.length; i++ ) {
         String[] attribute = attributes[i].trim().split("=", 2);
         if( attribute.length == 2 && attribute[0].equalsIgnoreCase("Domain") ) {
            domain = attribute[1].trim().toLowerCase().replaceFirst("^\\.", "");
            hostOnly = "false";
         }
         if( attribute.length == 2 && attribute[0].equalsIgnoreCase("Path") ) {
            path = attribute[1].trim();
         }
      }
      String[] cookie = { name, value, domain, path, hostOnly };
      this.cookieList.removeIf(c -> c[0].equals(name) && c[2].equals(cookie[2]) && c[3].equals(cookie[3]));
      this.cookieList.add(cookie);
   }

   // Add one Cookie header field holding the stored cookies that match the request's host and path
   public synchronized void setCookiesToSend(HTTPRequest httpRequest) {
      String host = httpRequest.getParseURL().getHost().toLowerCase();
      String path = httpRequest.getParseURL().getRawPath();
      StringBuilder cookies = new StringBuilder();
      for( String[] cookie : this.cookieList ) {
         boolean domainMatch = host.equals(cookie[2]) || (cookie[4].equals("false") && host.endsWith("." + cookie[2]));
         if( domainMatch && path.startsWith(cookie[3]) ) {
            cookies.append(cookies.length() == 0 ? "" : "; ").append(cookie[0]).append('=').append(cookie[1]);
         }
      }
      if( cookies.length() > 0 ) {
         httpRequest.getHttpRequestHeader().addOrReplaceHeaderField("Cookie", cookies.toString());
      }
   }
}

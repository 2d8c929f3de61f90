/*
 * Wildcard URL filter parsed from a single text setting: patterns are included by default and
 * excluded when prefixed with an exclamation mark. A URL passes when it matches at least one
 * include pattern and no exclude pattern, as tested by Utils.matchToWildcardString. Recorded URL
 * elements are first rebuilt into an absolute URL.
 */
package com.galnemex.remoteproxyrecorder.portalapi;

import com.galnemex.proxyrecorder.recording.RecordedUrlElement;
import com.galnemex.tools.lib.Utils;

import java.util.ArrayList;
import java.util.StringTokenizer;

public class URLsWildcardFilter
{
	private String urlFilter;
	private final ArrayList<String> includeList = new ArrayList<String>();
	private final ArrayList<String> excludeList = new ArrayList<String>();
	
	
	public URLsWildcardFilter(String urlFilter)
	{
		setUrlFilter(urlFilter);
	}
	
	
	public String getUrlFilter()
	{
		return urlFilter;
	}
	
	
	public void setUrlFilter(String urlFilter)
	{
		// Both lists are rebuilt from scratch on each call. Tokens split on commas, semicolons,
		// spaces and tabs, so "a, !b; c" gives includes a and c and exclude b.
		this.urlFilter = urlFilter;
		
		includeList.clear();
		excludeList.clear();
		
		// Example:  http://www.google.com,!http://www.google.com/blocked/*,    http://www.facebook.com, <- empty
		StringTokenizer strtok = new StringTokenizer(urlFilter, ",; \t");
		while (strtok.hasMoreTokens())
		{
			String filterToken = strtok.nextToken().trim();
			if (filterToken.length() > 0)
			{
				if (filterToken.startsWith("!") == true)
				{
					// A lone exclamation mark adds an empty exclude pattern.
					excludeList.add(filterToken.substring(1));
				}
				else
				{
					includeList.add(filterToken);
				} // endif
			} // end_if
		} // end_while
	}
	
	
	public boolean matchFilter(String absoluteUrl)
	{
		// With no include patterns nothing matches, and exclude patterns are consulted only after
		// an include has matched.
		boolean match = false;
		for(String includeUrlWildcard : includeList)
		{
			if (Utils.matchToWildcardString(absoluteUrl, includeUrlWildcard) == true)
			{
				match = true;
				break; 
			}
		} // end_for
		
		if (match == true)
		{
			// Exclude?
			for(String excludeUrlWildcard : excludeList)
			{
				if (Utils.matchToWildcardString(absoluteUrl, excludeUrlWildcard) == true)
				{
					match = false;
					break;
				}
			} // end_for
		} // end_if		
		
		return match;
	}
	
	
	public boolean matchFilter(RecordedUrlElement recordedUrlElement)
	{
		// Make absolute URL for filter matching
		String protocol = recordedUrlElement.getProtocol();
		int port = recordedUrlElement.getTargetPort();
		String absoluteUrl = protocol + "://" + recordedUrlElement.getTargetHost();
		if ((protocol.equalsIgnoreCase("http") && (port != 80)) || (protocol.equalsIgnoreCase("https") && (port != 443)))
		{
			absoluteUrl += (":" + port);
		}
		absoluteUrl += recordedUrlElement.getHttpRequestHeader().getUrl();
		
		return matchFilter(absoluteUrl);
	}
}

package com.galnemex.proxyrecorder.main;

import com.galnemex.tools.lib.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Which hosts are recorded: a list of '*' wildcard patterns separated by ",; \t"; a pattern that
 * starts with '!' excludes. A host matches if some include pattern matches and no exclude does.
 */
public class RecordHostWildcardFilter
{
	private volatile String hostFilter;
	private volatile List<String> includeList;
	private volatile List<String> excludeList;

	public RecordHostWildcardFilter(String hostFilter)
	{
		setHostFilter(hostFilter);
	}

	public String getHostFilter()
	{
		return(hostFilter);
	}

	public synchronized void setHostFilter(String hostFilter)
	{
		List<String> includes = new ArrayList<String>();
		List<String> excludes = new ArrayList<String>();
		StringTokenizer strtok = new StringTokenizer(hostFilter, ",; \t");
		while (strtok.hasMoreTokens())
		{
			String token = strtok.nextToken();
			if (token.startsWith("!"))
			{
				excludes.add(token.substring(1));
			}
			else
			{
				includes.add(token);
			}
		}
		this.includeList = includes;
		this.excludeList = excludes;
		this.hostFilter = hostFilter;
	}

	public boolean matchHost(String host)
	{
		boolean match = false;
		for (String include : includeList)
		{
			if (Utils.matchToWildcardString(host, include))
			{
				match = true;
				break;
			}
		}
		if (match)
		{
			for (String exclude : excludeList)
			{
				if (Utils.matchToWildcardString(host, exclude))
				{
					return(false);
				}
			}
		}
		return(match);
	}
}

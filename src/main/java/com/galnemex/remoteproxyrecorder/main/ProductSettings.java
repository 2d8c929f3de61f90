/*
 * Holds the product name, version and release date as constants; the private constructor blocks
 * instantiation.
 */
package com.galnemex.remoteproxyrecorder.main;

public class ProductSettings
{				
	public static final String PRODUCT_NAME = "GALNEMEX_RemoteProxyRecorder";
	public static final String PRODUCT_VERSION = "1.1.3";
	public static final String PRODUCT_RELEASE_DATE = "29 Jun 2023";
	
	private ProductSettings()
	{
		// Static class
	}
}

/*
 * Entry point that prints the version and heap limit, loads the configuration file named by a
 * system property, and builds the shared server context. It then starts the control server and
 * after it the proxy server on that context. The main thread then sleeps forever, which keeps the
 * process alive for the daemon proxy thread.
 */
package com.galnemex.remoteproxyrecorder.main;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

public class StartRemoteProxyRecorder
{
	public static void main(String[] args)
	{
		System.out.println("Remote Proxy Recorder V" + ProductSettings.PRODUCT_VERSION);
		// maxMemory is in bytes, and integer division by 1048576 gives whole megabytes, e.g.
		// 4294967296 becomes 4096.
		System.out.println("Max. Memory = " + Runtime.getRuntime().maxMemory() / (1024 * 1024) + " MB");	
		
		try
		{
			// Start
			Properties configProperties = loadConfigProperties();
			
			ServerContext serverContext = new ServerContext(configProperties);
			
			new StartControlServer(serverContext);
			new StartProxyServer(serverContext);
			
			// Wait forever
			while (true)
			{
				Thread.sleep(10000);
			} // end_while
		}
		catch(Throwable tr)
		{
			tr.printStackTrace();
		}
		finally
		{
			// The loop never ends normally, so this block runs only after a Throwable, and it then
			// exits with status 1.
			System.out.println("*** Server unexpectedly terminated ***");
			System.exit(1);
		}
	}
	
	private static Properties loadConfigProperties() throws IOException
	{
		 // Get from -DconfigProperties=/xxx/xxx.properties   
		 String propertiesFile = System.getProperty("configProperties");
		 // System.exit does not return, so on this path main's finally block is never reached and
		 // its termination message is not printed.
		 if (propertiesFile == null)
		 {
			 System.out.println("Fatal error: Missing java startup argument -DconfigProperties=<path to properties-file>");
			 System.exit(1);
		 }
		 
		 File configFile = new File(propertiesFile);
		 if (configFile.exists() == false)
		 {
			 System.out.println("Fatal error: Properties-file "+propertiesFile+" does not exists, set valid value with -DconfigProperties=<path to properties-file>");    
			 System.exit(1);
		 }
		 
		 Properties properties = new Properties();
		 FileInputStream fin = new FileInputStream(configFile);
		 properties.load(fin);
		 fin.close(); 
		 
		 return properties;
	}
}

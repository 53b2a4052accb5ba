/*
 * Starts a background request with cmd=GetNothing appended to the given query, then reads and
 * drops the response; failures are ignored.
 */
package Helpers;

import java.io.IOException;
import java.io.InputStream;

public class InternetConnectionBoxer implements DownloadInternetDataThreadInterface
{
	/**
	 * The command is appended with no separator, so _szQuery must already end with ? or &.
	 */
	public void start(String _szQuery, float timeout)
	{
		String szQuery = _szQuery;
		//
		szQuery += "cmd=GetNothing";
		//
		DownloadInternetDataThread d = new DownloadInternetDataThread(this, "GetNothing", szQuery);
		//
		d.timeoutTime = timeout;
		//
		d.start();
	}
	
	@Override
	public void internetFinish(String key, InputStream returnStream)
	{
		 try
		 {
			 String niarvana = DownloadInternetDataThread.convertStreamToString(returnStream);
			 String s = "" + niarvana;
		 }
		 catch (IOException e)
		 {
		          
		 }
	}
	@Override
	public void internetFail(String key)
	{
		
	}
}

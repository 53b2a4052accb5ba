/*
 * Performs one HTTP GET, or a POST when post data is given, on its own thread and reports the
 * outcome to a delegate under the caller's key. run walks through connection, optional body
 * upload, response code and input stream in turn, each step guarded by the feedback flag, which is
 * cleared on the first failure so later steps are skipped. A status of 200 hands the open stream
 * to internetFinish; other outcomes end in internetFail.
 */
package Helpers;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadInternetDataThread extends Thread // Extends ist wichtig wgen klasse thread!!!
{
	/**
	 * Cleared once the callbacks are done, after which stoppThread has no effect.
	 */
	private boolean stoppAble = true;
	private boolean stopped = false;
	HttpURLConnection httpConnection = null;
	Thread threadToInterrupt = null;
	InputStream returnStream = null;
	public float timeoutTime = (float)120.0;
	String postData = "";
	
	public DownloadInternetDataThreadInterface delegate;
	public String key;
	public String urlString;
	private boolean feedback;
	
    /**
     * Leaves delegate null and feedback false, so run does nothing for an instance built this way.
     */
    public DownloadInternetDataThread ()
    {
    	delegate = null;
    	key = "";
    	urlString = "";
    	feedback = false;
    	httpConnection = null;
    }
    
    public DownloadInternetDataThread (DownloadInternetDataThreadInterface _delegate, String _key, String _urlString)
    {
    	delegate = _delegate;
    	key = _key;
    	urlString = _urlString;
    	feedback = true;
    }
    
    public DownloadInternetDataThread (DownloadInternetDataThreadInterface _delegate, String _key, String _urlString, String _postData)
    {
    	delegate = _delegate;
    	key = _key;
    	urlString = _urlString;
    	feedback = true;
    	postData = _postData;
    }
    
    @Override // Thread
    public void run()
    {
    	// A key or URL that is too short, or a missing delegate, makes the thread end without any
    	// callback.
    	if (key.trim().length()>1 && urlString.trim().length()>5 && delegate != null)
    	{
    		this.setName(key);
    		URL url = null;
    		//
    		try 
    		{
    			if (feedback)
    			{
    				url = new URL(urlString);
    			}
    		}
			catch (MalformedURLException e)
    		{
				Constants.AppendLog("DownloadInternetDataThread MalformedURLException", urlString);
				feedback = false;
			}
    		//
    		try 
    		{
    			if (feedback)
    			{
    				httpConnection = (HttpURLConnection) url.openConnection();
    				// timeoutTime is in seconds; the default 120 becomes 120000 ms for both
    				// connecting and reading.
    				httpConnection.setConnectTimeout((int)(timeoutTime*1000.0F));
    				httpConnection.setReadTimeout((int)(timeoutTime*1000.0F));
    				//
    				if (postData.length()>0) // post
    				{
    					httpConnection.setDoInput(true);
    					httpConnection.setDoOutput(true);
    					httpConnection.setUseCaches(false);
    					//
    					httpConnection.setRequestMethod("POST");
    					//
    					httpConnection.connect();
    					//
    					//Send request
    					DataOutputStream dataStream = new DataOutputStream(httpConnection.getOutputStream());
    					// writeBytes sends only the low byte of each char, so postData must be
    					// single-byte text.
    					dataStream.writeBytes(postData);
    					dataStream.flush();
    					dataStream.close();
    				}
    			}
    		}
    		catch (SocketTimeoutException e)
    		{
    			feedback = false;
			}
    		catch (IOException e)
    		{
    			feedback = false;
			}
    		//
    		int responseCode = -1;
			try 
			{
				if (feedback)
				{
					responseCode = httpConnection.getResponseCode();
				}
			} 
			catch (IOException e) 
			{
				feedback = false;
			}
    		// A responseCode still at -1 means an earlier step failed, and it lands in the
    		// internetFail branch below.
    		if (responseCode == HttpURLConnection.HTTP_OK)
    		{
    			try 
        		{
    				if (feedback)
    				{
    					returnStream = httpConnection.getInputStream();
    				}
        		} 
        		catch (IOException e) 
        		{
    				feedback = false;
        		}
				if (feedback && !stopped)
    			{
    				feedback = (key!=null)&(returnStream!=null);
    				if (feedback)
    				{
    					// The delegate must read the stream inside this call, because the
    					// connection is disconnected right after it returns.
    					delegate.internetFinish(key, returnStream);
    					feedback = true;
    				}
    			}
    		}
    		else
    		{
    			if (key == null)
    			{
    				key = "";
    			}
                delegate.internetFail(key);
                // Setting feedback here keeps the final check from reporting the same failure a
                // second time.
                feedback = true;
    		}
    		//
    		stoppAble = false; // von hier an nicht mehr stoppable
    		if (httpConnection != null && !stopped)
    		{
    			httpConnection.disconnect();
    		}
            //
    		if (!feedback&& delegate != null && !stopped)
    		{
    			delegate.internetFail(key);
    		}
    	}
    }
    
    // Unterbrechen im sinne von "returns".
	public synchronized void stoppThread()
	{
		// Only sets a flag that run checks later, so a connect or read already in progress still
		// runs until its timeout.
		if (stoppAble)
		{
			if (httpConnection != null)
			{
				stopped = true;
			}
		}
	}
	
	/**
	 * Decodes as ISO-8859-1, so every byte maps to one char; the stream is closed even when
	 * reading throws, and null yields an empty string.
	 */
	public static String convertStreamToString(InputStream is) throws IOException
	{
    	String s ="";
    	if  (is != null)
    	{
    		Writer writer = new StringWriter();
    		//
    		char[] buffer = new char[1024];
    		try
    		{
    			Reader reader = new BufferedReader(new InputStreamReader(is,"ISO-8859-1"));
    			int n;
    			while ((n = reader.read(buffer)) != -1)
    			{
    				writer.write(buffer, 0, n);
    			}
    		} 
    		finally 
    		{
    			is.close();
    		}
    		s = writer.toString();
    	}
    	return s;
	}
}

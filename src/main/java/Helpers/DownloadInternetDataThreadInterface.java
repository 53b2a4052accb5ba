/*
 * Callbacks a download thread uses to report each request's result.
 */
package Helpers;

import java.io.InputStream;

public interface DownloadInternetDataThreadInterface
{
	void internetFinish(String key, InputStream returnStream);
	void internetFail(String key);
}

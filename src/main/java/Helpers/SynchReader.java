/*
 * Fetches a URL synchronously. It starts a DownloadInternetDataThread and blocks the caller,
 * polling every 100 ms until internetFinish or internetFail clears running. It then returns the
 * text, or an empty string on failure or timeout.
 */
package Helpers;

import java.io.IOException;
import java.io.InputStream;

public class SynchReader implements DownloadInternetDataThreadInterface {
  String readResultat="";
  boolean running=true;

  public String startRead(String url) {

    int sleepTime=100;
    int sleepCounter=60000/sleepTime;
    int downloadSecounden=60;
    running=true;
    DownloadInternetDataThread getImageThread = new DownloadInternetDataThread(this, "SynchReader", url);
    getImageThread.timeoutTime=downloadSecounden;
    getImageThread.start();

    int key=0;
    while (running) {
      try {
        Thread.sleep(sleepTime);
        key++;
      } catch (Exception e1) {
      }
      // After 600 polls of 100 ms, about 60 s, the wait gives up, matching the thread's
      // timeoutTime.
      if (key * sleepTime >sleepCounter*sleepTime) {
        readResultat="";
        running=false;
      }
    }
    return readResultat;
  }

  @Override
  public void internetFinish(String key, InputStream returnStream) {
    try {
      readResultat = DownloadInternetDataThread.convertStreamToString(returnStream);
    } catch (IOException e2) {
      readResultat = "";
    }
    running = false;
  }

  @Override
  public void internetFail(String key) {
    readResultat = "";
    running = false;
  }
}

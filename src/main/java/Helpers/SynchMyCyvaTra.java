/*
 * Syncs private tours and POIs between the phone and the server at globalRef.Href2. The sync runs
 * as a chain of steps sent as messages to its own Handler and carried out by SynchRunnable: scan
 * local tours, post their status list, scan local POIs, post theirs, then run one DownloadManager
 * batch for tours and one for POIs. The two list replies arrive in internetFinish, which fills
 * synchToDosTouren and synchToDosPois and sends the next step. Message 49 is handled once per
 * batch, and PoisDownloadGestartet tells the first from the second, after which the run time is
 * saved and the parent handler receives 49.
 */
package Helpers;

import Records.AllePoisRecord;
import Records.AlleTourenRecord;
import Records.GlobalRef;
import Records.PoiDetailRecord2;
import Records.TourDetailRecord2;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.CyvaTra.CyvaTra;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class SynchMyCyvaTra implements DownloadInternetDataThreadInterface {

  /**
   * The handler switches on msg.arg1, not msg.what, so these step codes must arrive in arg1.
   */
  final static public int MESSAGE_SCAN_LOCAL_TOUREN_DIR=9001;
  final static public int MESSAGE_GET_TOUREN_TODO_LISTE=9002;
  final static public int MESSAGE_START_DOWNLOAD_TOUREN=9003;
  final static public int MESSAGE_SCAN_LOCAL_POIS_DIR=9004;
  final static public int MESSAGE_GET_POIS_TODO_LISTE=9005;
  final static public int MESSAGE_START_DOWNLOAD_POIS=9006;

  /**
   * Optional; when null, nobody is told that the run has ended.
   */
  Handler parentMessageHandler;
  BitteWarten bitteWarten;
  /**
   * Built with the no-argument Handler constructor, so it posts to the Looper of the thread that
   * constructs this object.
   */
  Handler mainThreadHandler=new Handler();
  /**
   * Lets the anonymous Handler and Runnable reach this instance's fields.
   */
  SynchMyCyvaTra self=this;

  ArrayList<AlleTourenRecord>allePhoneTouren;
  ArrayList<AllePoisRecord>allePhonePois;

  /**
   * Filled by internetFinish and cleared by each StartSynch; entries flagged for deletion are
   * never added.
   */
  ArrayList<AlleTourenRecord>synchToDosTouren=new ArrayList<AlleTourenRecord>();
  ArrayList<AllePoisRecord>synchToDosPois=new ArrayList<AllePoisRecord>();

  Handler synchMyCyvaTraHandler;

  /**
   * Rebuilt by the scan steps with +=, so StartSynch must empty them before each run or old
   * entries would be posted again.
   */
  String PhoneTourenStatusList="";
  String PhonePoisStatusList="";
  /**
   * False until the tour batch has ended; internetFail sets it early so the next 49 finishes the
   * run without downloads.
   */
  Boolean PoisDownloadGestartet=false;

  GlobalRef globalRef=CyvaTra.getInstance().globalRef;

  public SynchMyCyvaTra(Handler ParentMessageHandler, BitteWarten _bitteWarten){
    parentMessageHandler=ParentMessageHandler;
    bitteWarten=_bitteWarten;
  }

  /**
   * Runs a sync only when it is due. Mode 0, an empty KuId or KartenVomServerLaden false skip it
   * but still stamp the last-run time. Example: a last run at 1000 s with a 24 h interval gives
   * NextRun 1000+86400=87400, so any call before second 87400 returns without stamping. In mode 2
   * without Wi-Fi the due run is skipped and stamped, which pushes the next try back a full
   * interval.
   */
  public void StartSynchIfAllOk(){
    if(globalRef.SynchTourenMode==0){
      UpdateSynchTourenLastTime();
      return;
    }
    if(globalRef.KuId.length()==0){
      UpdateSynchTourenLastTime();
      return;
    }
    if(globalRef.KartenVomServerLaden==false){
      UpdateSynchTourenLastTime();
      return;
    }
    long jetzt=Constants.secSeit1970();
    long NextRun=globalRef.SynchTourenLastTime+globalRef.SynchTourenIntervalH*3600;
    if(NextRun>jetzt) return;
    if(globalRef.SynchTourenMode==2&&Constants.isWifiConnection()==false) {
      UpdateSynchTourenLastTime();
      return;
    }
    StartSynch();
  }


  /**
   * Stores the current time in seconds both in globalRef and under the preferences key
   * SynchTourenLastTime; commit writes synchronously.
   */
  public void UpdateSynchTourenLastTime(){
    SharedPreferences sharedPreferences=globalRef.appContext.getSharedPreferences("com.CyvaTra.prefs", 0);
    SharedPreferences.Editor appSettings=sharedPreferences.edit();
    globalRef.SynchTourenLastTime=Constants.secSeit1970();
    appSettings.putLong("SynchTourenLastTime",globalRef.SynchTourenLastTime);
    appSettings.commit();
  }


  /**
   * Checks KuId again because it can be called directly, then resets every per-run field before
   * the first step is sent.
   */
  public void StartSynch(){
    if(globalRef.KuId.length()==0) return;
    PoisDownloadGestartet=false;
    PhoneTourenStatusList="";
    PhonePoisStatusList="";
    synchToDosTouren.clear();
    synchToDosPois.clear();
    // The handler is created here, bound to the calling thread's Looper, and must exist before the
    // first step is sent to it.
    establishMessageHandler();
    Constants.sendMessage(synchMyCyvaTraHandler,MESSAGE_SCAN_LOCAL_TOUREN_DIR,0,1);
  }


  private void establishMessageHandler() {
    synchMyCyvaTraHandler = new Handler() {
      public void handleMessage(Message msg) {
        switch (msg.arg1) {
          case MESSAGE_SCAN_LOCAL_TOUREN_DIR:
            // Each step case works the same way: it stores the code in Runnable_Key and posts
            // SynchRunnable, which reads the key when it runs, not when it is posted.
            self.Runnable_Key=msg.arg1;
            mainThreadHandler.postDelayed(SynchRunnable, 1);
            break;
          case MESSAGE_GET_TOUREN_TODO_LISTE:
            self.Runnable_Key=msg.arg1;
            mainThreadHandler.postDelayed(SynchRunnable, 1);
            break;
          case MESSAGE_START_DOWNLOAD_TOUREN:
            self.Runnable_Key=msg.arg1;
            mainThreadHandler.postDelayed(SynchRunnable, 1);
            break;
          case MESSAGE_SCAN_LOCAL_POIS_DIR:
            self.Runnable_Key=msg.arg1;
            mainThreadHandler.postDelayed(SynchRunnable, 1);
            break;
          case MESSAGE_GET_POIS_TODO_LISTE:
            self.Runnable_Key=msg.arg1;
            mainThreadHandler.postDelayed(SynchRunnable, 1);
            break;
          case MESSAGE_START_DOWNLOAD_POIS:
            self.Runnable_Key=msg.arg1;
            mainThreadHandler.postDelayed(SynchRunnable, 1);
            break;

          case 49: // a download run has ended
            // The first batch to end is the tour batch, so the POI batch is started next.
            if(PoisDownloadGestartet==false) {
              PoisDownloadGestartet=true;
              Constants.sendMessage(synchMyCyvaTraHandler, MESSAGE_START_DOWNLOAD_POIS, 0, 10);
            } else {
              // This is the second end, or any end after internetFail. The run is stamped and the
              // parent is notified.
              UpdateSynchTourenLastTime();
              if (parentMessageHandler != null) Constants.sendMessage(parentMessageHandler, 49, 0, 10);
              Handler handler = new Handler();
              // After 200 ms, any SynchRunnable still pending on mainThreadHandler is dropped.
              handler.postDelayed(new Runnable() {
                public void run() {
                  mainThreadHandler.removeCallbacks(SynchRunnable);
                }
              }, 200);
            }
            break;
        }
      }

    };

  }

  int Runnable_Key=0; //Selects the step SynchRunnable performs
  /**
   * Runs on mainThreadHandler's thread. List requests are handed to DownloadInternetDataThread and
   * continue in internetFinish or internetFail.
   */
  private Runnable SynchRunnable = new Runnable() {
    public void run() {
      String szQuery;
      String postData;
      switch (self.Runnable_Key){
        case MESSAGE_SCAN_LOCAL_TOUREN_DIR:
          allePhoneTouren=AlleTourenRecord.readPhoneTouren(true);
          for (int iCounter = 0; iCounter <allePhoneTouren.size(); iCounter++) {
            AlleTourenRecord loopRecord=allePhoneTouren.get(iCounter);
            // The entry with TrackId ActiveLog is left out of the list.
            if(loopRecord.TrackId.equals("ActiveLog")==false){
              // Only private tours are reported, as
              // "PriTrack|id|modify|folder|folderModify|status@". The status list is cleared
              // when a sync starts.
              if(loopRecord.privateTrack)PhoneTourenStatusList+="PriTrack|"+Constants.stringEncodeUtf8(loopRecord.TrackId)+"|"+loopRecord.PrModify+"|"+Constants.stringEncodeUtf8(loopRecord.Ordner)+"|"+loopRecord.OrdnerModify+"|"+loopRecord.PrStatus+"@";
            }
          }
          Constants.sendMessage(synchMyCyvaTraHandler, MESSAGE_GET_TOUREN_TODO_LISTE, 0, 20);
          break;

        case MESSAGE_GET_TOUREN_TODO_LISTE:
          szQuery = globalRef.Href2;
          postData="cmd=SynchGetTourenToDoListe";
          postData+="&KuId="+globalRef.KuId;
          // The list is appended as built; an empty list is still posted.
          postData+="&Liste="+PhoneTourenStatusList;
          DownloadInternetDataThread getSynchTourenListeThread = new DownloadInternetDataThread(self, "SynchGetTourenToDoListe", szQuery,postData);
          getSynchTourenListeThread.start();
          break;

        case MESSAGE_START_DOWNLOAD_TOUREN:
          DownloadManager dlm = new DownloadManager();
          // Per to-do, thumbAmLaden queues a load from the server under the private or public key,
          // and thumbGeladen on a private tour queues a send; a record with both flags queues
          // both.
          for (int iCounter = 0; iCounter <synchToDosTouren.size(); iCounter++) {
            AlleTourenRecord toDo=synchToDosTouren.get(iCounter);
            if(toDo.newTitel&&toDo.privateTrack&&toDo.thumbAmLaden)dlm.addDownloadObject(toDo.TrackId,"LoadPrivateTourFromServer","",false,0,0,null);
            if(toDo.newTitel&&toDo.privateTrack==false&&toDo.thumbAmLaden)dlm.addDownloadObject(toDo.TrackId,"LoadTourFromServer","",false,0,0,null);
            if(toDo.newTitel&&toDo.privateTrack&&toDo.thumbGeladen)dlm.addDownloadObject(toDo.TrackId,"SendPrivateTourToServer","",false,0,0,null);
            // A public tour with thumbGeladen needs no transfer: only the server's folder and
            // folder time are written into the local copy.
            if(toDo.newTitel&&toDo.privateTrack==false&&toDo.thumbGeladen){
              TourDetailRecord2 tour=TourDetailRecord2.loadTourFromHandy(toDo.TrackId);
              tour.Ordner=toDo.Ordner;
              tour.OrdnerModify=toDo.OrdnerModify;
              tour.saveTourOnHandy(true);
            }
          }
          // The batch reports back to this handler, which is where message 49 arrives.
          dlm.startDownloadManager(synchMyCyvaTraHandler,null,bitteWarten);
          break;

        case MESSAGE_SCAN_LOCAL_POIS_DIR:
          allePhonePois=AllePoisRecord.readPhonePois(true);
          for (int iCounter = 0; iCounter <allePhonePois.size(); iCounter++) {
            AllePoisRecord loopRecord=allePhonePois.get(iCounter);
            // Only private POIs are listed, as "PriPoi|id|LastUpdate|Status@".
            if(loopRecord.privatePoi)PhonePoisStatusList+="PriPoi|"+Constants.stringEncodeUtf8(loopRecord.PoiId)+"|"+loopRecord.LastUpdate+"|"+loopRecord.Status+"@";
          }
          Constants.sendMessage(synchMyCyvaTraHandler, MESSAGE_GET_POIS_TODO_LISTE, 0, 20);
          break;

        case MESSAGE_GET_POIS_TODO_LISTE:
          szQuery = globalRef.Href2;
          postData="cmd=SynchGetPoisToDoListe";
          postData+="&KuId="+globalRef.KuId;
          postData+="&Liste="+PhonePoisStatusList;
          DownloadInternetDataThread getSynchPoisListeThread = new DownloadInternetDataThread(self, "SynchGetPoisToDoListe", szQuery,postData);
          getSynchPoisListeThread.start();
          break;

        case MESSAGE_START_DOWNLOAD_POIS:
          DownloadManager dlmPois = new DownloadManager();
          for (int iCounter = 0; iCounter <synchToDosPois.size(); iCounter++) {
            AllePoisRecord toDo=synchToDosPois.get(iCounter);
            // thumbAmLaden queues a load and thumbGeladen a send; both can be queued for the same
            // POI.
            if(toDo.newTitel&&toDo.thumbAmLaden)dlmPois.addDownloadObject(toDo.PoiId,"LoadPrivatePoiFromServer","",false,0,0,null);
            if(toDo.newTitel&&toDo.thumbGeladen)dlmPois.addDownloadObject(toDo.PoiId,"SendPrivatePoiToServer","",false,0,0,null);
          }
          // This batch only starts from the message-49 branch, after the tour batch has ended.
          dlmPois.startDownloadManager(synchMyCyvaTraHandler,null,bitteWarten);
          break;
      }
    }
  };


  /**
   * Parses a to-do reply. Records are split on char 11 and fields on char 9. A reply lacking
   * either character, or an unreadable one (the IOException leaves it empty), queues nothing, but
   * the chain still moves on.
   */
  @Override
  public void internetFinish(String key,InputStream returnStream) {
    if(key.equals("SynchGetTourenToDoListe")) {
      String synchCyvaTraStatus="";
      try {
        synchCyvaTraStatus = DownloadInternetDataThread.convertStreamToString(returnStream);
      } catch (IOException e) {
      }
      if(synchCyvaTraStatus.contains(String.valueOf((char) 11))&&synchCyvaTraStatus.contains(String.valueOf((char) 9))){
        String [] alleTouren= TextUtils.split(synchCyvaTraStatus,String.valueOf((char)0x0B));
        for(int i=0;i<alleTouren.length;i++){
          if(alleTouren[i].contains(String.valueOf((char)9))){
            String [] tourDetails=TextUtils.split(alleTouren[i],String.valueOf((char)0x09));
            // Field 0 is the type, 1 the id, 2 thumbAmLaden, 3 thumbGeladen and 4 a delete flag; a
            // set delete flag removes the tour from the phone instead of queuing it.
            if(tourDetails[0].equals("PriTrack")){
              AlleTourenRecord synchToDo=new AlleTourenRecord();
              synchToDo.TrackId=tourDetails[1];
              synchToDo.privateTrack=true;
              synchToDo.newTitel=true;
              synchToDo.thumbAmLaden=Constants.StringToBoolean(tourDetails[2]);
              synchToDo.thumbGeladen=Constants.StringToBoolean(tourDetails[3]);
              if(Constants.StringToBoolean(tourDetails[4])){
                TourDetailRecord2.deleteTourOnHandy(synchToDo.TrackId);
              } else synchToDosTouren.add(synchToDo);
            }
            // RedTrack rows are marked not private and also carry the folder in field 5 and its
            // time in field 6, which is parsed as a long with 0 on failure.
            if(tourDetails[0].equals("RedTrack")){
              AlleTourenRecord synchToDo=new AlleTourenRecord();
              synchToDo.TrackId=tourDetails[1];
              synchToDo.privateTrack=false;
              synchToDo.newTitel=true;
              synchToDo.thumbAmLaden=Constants.StringToBoolean(tourDetails[2]);
              synchToDo.thumbGeladen=Constants.StringToBoolean(tourDetails[3]);
              if(Constants.StringToBoolean(tourDetails[4])){
                TourDetailRecord2.deleteTourOnHandy(synchToDo.TrackId);
              } else {
                synchToDo.Ordner = tourDetails[5];
                synchToDo.OrdnerModify= Constants.tryParseLong(tourDetails[6], 0L);
                synchToDosTouren.add(synchToDo);
              }
            }

          }
        }
      }
      // The tour reply leads to the local POI scan, not to downloads; tour downloads wait until
      // the POI list is in as well.
      Constants.sendMessage(synchMyCyvaTraHandler, MESSAGE_SCAN_LOCAL_POIS_DIR, 0, 1);
    }
    if(key.equals("SynchGetPoisToDoListe")) {
      String synchCyvaTraStatus="";
      try {
        synchCyvaTraStatus = DownloadInternetDataThread.convertStreamToString(returnStream);
      } catch (IOException e) {
      }
      if(synchCyvaTraStatus.contains(String.valueOf((char) 11))&&synchCyvaTraStatus.contains(String.valueOf((char) 9))){
        String [] alleTouren= TextUtils.split(synchCyvaTraStatus,String.valueOf((char)0x0B));
        for(int i=0;i<alleTouren.length;i++){
          if(alleTouren[i].contains(String.valueOf((char)9))){
            String [] tourDetails=TextUtils.split(alleTouren[i],String.valueOf((char)0x09));
            if(tourDetails[0].equals("PriPoi")){
              AllePoisRecord synchToDo=new AllePoisRecord();
              synchToDo.PoiId=tourDetails[1];
              synchToDo.newTitel=true;
              synchToDo.thumbAmLaden=Constants.StringToBoolean(tourDetails[2]);
              synchToDo.thumbGeladen=Constants.StringToBoolean(tourDetails[3]);
              if(Constants.StringToBoolean(tourDetails[4])){
                PoiDetailRecord2.deletePoiOnHandy(synchToDo.PoiId);
              } else synchToDosPois.add(synchToDo);
            }
          }
        }
      }
      // Both lists are now known, so tour downloads start; POI downloads follow after message 49.
      Constants.sendMessage(synchMyCyvaTraHandler, MESSAGE_START_DOWNLOAD_TOUREN, 0, 1);
    }
  }

  /**
   * A failed list request ends the run without downloads: with the flag set, the next 49 takes the
   * finishing branch, which still stamps the run time and notifies the parent.
   */
  @Override
  public void internetFail(String key) {
    if(key.equals("SynchGetTourenToDoListe")) {
      PoisDownloadGestartet=true;
      Constants.sendMessage(synchMyCyvaTraHandler, 49, 0, 1);
    }
    if(key.equals("SynchGetPoisToDoListe")) {
      PoisDownloadGestartet=true;
      Constants.sendMessage(synchMyCyvaTraHandler, 49, 0, 1);
    }
  }


}

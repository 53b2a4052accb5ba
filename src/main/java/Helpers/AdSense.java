/*
 * Keeps per-campaign ad records in a sorted map keyed by campaign id, loads them from the app's
 * private file "AdSenseKampagne" on construction and writes them back after each counted view. A
 * caller first runs calcNextKampagne to pick a random active campaign that has an image, then
 * calls kampagneStart when the ad appears and kampagneEnde when it goes away. kampagneEnde credits
 * one view and the shown seconds through updateKampagne, which saves the map. statistikForServer
 * turns the counters into one text line. Only the map is written to the file; the transient fields
 * start fresh with each instance.
 */
package Helpers;

import Records.AdSenseRecord;
import Records.GlobalRef;

import android.content.Context;

import com.CyvaTra.CyvaTra;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class AdSense { 
	
	/**
	 * Key and display text chosen by the last calcNextKampagne call; both are empty when no
	 * campaign qualified.
	 */
	transient String nextKampagne = "";
	transient String nextKampagneWerbetext = "";
	
	/**
	 * Starts at 1 and rises once per saved view; isNextKampagneTouriOrt tests it modulo 3.
	 */
	transient  long viewAufrufe = 1;
	/**
	 * Epoch milliseconds set by kampagneStart; 0 means no ad is being timed.
	 */
	transient long timerStart = 0;
	
    public TreeMap<String, AdSenseRecord> Kampagnen         = new TreeMap<String, AdSenseRecord>();
    
    transient GlobalRef globalRef      = CyvaTra.getInstance().globalRef;
	transient Context            context       = CyvaTra.getInstance().getApplicationContext();
	
	public AdSense() {
		// Same file that saveOnHandy writes, because openFileOutput places files in getFilesDir.
		String szFile = context.getFilesDir() + "/AdSenseKampagne"; 
 		File file = new File(szFile);
 		
 		if(file.exists()) {
 			boolean fehler = true;
 			try {
 				FileInputStream   istream;
 				istream = new FileInputStream (file);
 				ObjectInputStream ois     = new ObjectInputStream (istream);
 				Kampagnen        = (TreeMap<String, AdSenseRecord>)ois.readObject();
 				ois.close();
 				fehler = false;
 			} catch (IOException | NullPointerException | ClassNotFoundException e) {}
 			// On any read or cast failure the file is deleted and the empty map stays, so a broken
 			// file is not read again.
 			if(fehler)
 				file.delete();
 		}		
	}
	

	/**
	 * Passing -1 for an int argument or "" for a text argument leaves that field as stored; an
	 * unknown id starts from a new default record. For views and seconds, 0 resets the current
	 * counter but keeps the running sum, and a positive value adds to both. Example: views 3 and
	 * viewsSumme 10 with addViews 1 gives 4 and 11; with addViews 0 it gives 0 and 10.
	 */
	public void updateKampagne(String kampagneId, int  kampagneAktiv,  int  imageVorhanden, 
																	int  addViews, 		int  addSeconds, 	
																	String szTitel, 		String szUrl, 		String szText) {
		AdSenseRecord record = new AdSenseRecord(); 
		AdSenseRecord recordOriginal = Kampagnen.get(kampagneId);
		if(recordOriginal != null) {
			record.kampagneId            = recordOriginal.kampagneId;
			record.kampagneAktiv         = recordOriginal.kampagneAktiv;
			record.imageGeladen          = recordOriginal.imageGeladen;
			record.views                 = recordOriginal.views;
			record.sekundenGezeigt       = recordOriginal.sekundenGezeigt;
			record.viewsSumme            = recordOriginal.viewsSumme;
			record.sekundenGezeigtSumme  = recordOriginal.sekundenGezeigtSumme;
			record.valueReserve          = recordOriginal.valueReserve;
			
			if(szTitel.length()==0)
				record.Text = recordOriginal.Text;
			if(szUrl.length()==0) 
				record.link = recordOriginal.link;
			if(szText.length()==0) 
				record.valueText = recordOriginal.valueText;
		}
		if(szTitel.length() > 0)
			record.Text = szTitel; 
		if(szUrl.length() > 0)
			record.link = szUrl; 
		if(szText.length() > 0)
			record.valueText = szText;
		if(kampagneAktiv != -1) {
			if(kampagneAktiv == 0)
				record.kampagneAktiv = 0;
			if(kampagneAktiv == 1)
				record.kampagneAktiv = 1;
		}
		if(imageVorhanden != -1) {
			if(imageVorhanden == 0)
				record.imageGeladen = 0;
			if(imageVorhanden == 1)
				record.imageGeladen = 1;
		}
		if(addViews != -1) {
			if(addViews == 0)
				record.views = 0;
			record.views += addViews;
			record.viewsSumme += addViews;
		}
		if(addSeconds != -1) {
			if(addSeconds == 0)
				record.sekundenGezeigt = 0;
			record.sekundenGezeigt += addSeconds;
			record.sekundenGezeigtSumme += addSeconds;
		}
		// Titel keeps the map key, so calcNextKampagne can hand it back later as a key for this
		// method.
		record.kampagneId = Constants.tryParseInt(kampagneId);
		record.Titel = kampagneId;
		Kampagnen.put(kampagneId, record);
		// Only calls with both a view and seconds, as sent by kampagneEnde, count a view and
		// persist; resets and flag changes stay in memory until then.
		if(addViews > 0 &&  addSeconds > 0) {
			viewAufrufe++;
			saveOnHandy(); 
		}
	}
	public void alleKampagnenAktivNo() {
		Set<String> enumArray = Kampagnen.keySet();
		for(String key: enumArray)
			updateKampagne(key, 0, -1, -1, -1, "", "", "");		
	}
	public void alleKampagnenViewsNullen() {
		Set<String> enumArray = Kampagnen.keySet();
		for(String key: enumArray)
			updateKampagne(key, -1, -1, 0, 0, "", "", "");		
	}
	
	
	/**
	 * Counts the eligible records, draws r from 1 to that count, then takes the r-th eligible one
	 * in the map's sorted key order. With three eligible campaigns and r = 2, the second one in
	 * key order is picked.
	 */
	public void calcNextKampagne() {
		Random randomGenerator = new Random();
		int i = 0;
		int k = 0;
		Set<String> enumArray = Kampagnen.keySet();
		for(String key: enumArray) {
			AdSenseRecord record = Kampagnen.get(key);
			if(record.kampagneAktiv == 1 && record.imageGeladen == 1) 
				i++;
		}
		if(i > 0) {
			int r = randomGenerator.nextInt(i) + 1;
			for(String key: enumArray) {
				AdSenseRecord record = Kampagnen.get(key);
				if(record.kampagneAktiv == 1 && record.imageGeladen == 1) {
					k++;
					if(k == r) {
						nextKampagne = record.Titel;
						nextKampagneWerbetext = record.Text;
						nextKampagneWerbetext += "\n";
						nextKampagneWerbetext += record.valueText;
					}
				}
			}
		} else {
			nextKampagne = "";
			nextKampagneWerbetext = "";
		}
	}
	
	/**
	 * Returns true when the counter is a multiple of 3, then bumps it so the next call returns
	 * false until another view is saved. With viewAufrufe at 3 the result is true and the counter
	 * becomes 4.
	 */
	public boolean isNextKampagneTouriOrt() {
		boolean voodooIn = false;
		if(viewAufrufe % 3 == 0) {
			viewAufrufe++;
			voodooIn = true;
		}
		return voodooIn;
	}
	
	public void kampagneStart() {
		Date jetzt = new Date();
		timerStart = jetzt.getTime();
	}
	
	public void kampagneEnde() {
		if(timerStart > 0) {
			Date jetzt = new Date();
			// Whole seconds, rounded down: 4500 ms gives 4, and anything under 1 s is not
			// recorded.
			int iDiff = (int) ((jetzt.getTime() - timerStart) / 1000);
			if(nextKampagne.length() > 0 && iDiff >= 1)
				updateKampagne(nextKampagne, -1, -1, 1, iDiff, "", "", "");
			// Cleared so that a second call without a new kampagneStart does nothing.
			timerStart = 0;
		}
	}
	/**
	 * Emits "Titel*views*seconds*viewsSum*secondsSum*;" for each record with current views above
	 * 0, in key order; returns "" if none qualify.
	 */
	public String statistikForServer() {
		String views  = "";	
		Set<String> enumArray = Kampagnen.keySet();
		for(String key: enumArray) {
			AdSenseRecord r = Kampagnen.get(key);
			if(r.views > 0)
				views += String.format("%s*%d*%d*%d*%d*", 
						r.Titel, r.views, r.sekundenGezeigt, r.viewsSumme, r.sekundenGezeigtSumme) + ";";
		}
		return views; 
	}

	
    void saveOnHandy () {
		try {
			FileOutputStream fos = context.openFileOutput("AdSenseKampagne", Context.MODE_PRIVATE);
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(Kampagnen);
			fos.close();
		} catch (IOException e) { }		
	}
}

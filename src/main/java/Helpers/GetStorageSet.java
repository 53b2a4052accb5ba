package Helpers;

import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashSet;

//Speicherorte (Wurzelpfade) fuer Karten finden, fuer Android vor KitKat
public class GetStorageSet
{
	//Alle beschreibbaren Speicher-Wurzeln (interne SD, externe SD-Karten) aus Umgebung und /proc/mounts.
	//Ein Speicher zaehlt, wenn subPath darauf schon existiert oder die Wurzel beschreibbar ist.
	public static HashSet<String> getAvailableStorageSet(String subPath)
	{
		// A set, so a root reported both by the environment and by /proc/mounts is checked only
		// once.
		HashSet<String> kandidaten = new HashSet<String>();
		kandidaten.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		for (String env : new String[] { "EXTERNAL_STORAGE", "SECONDARY_STORAGE" })
		{
			String wert = System.getenv(env);
			if (wert != null)
			{
				// Each variable may list several roots separated by ":"; empty parts from leading
				// or doubled colons are skipped.
				for (String pfad : wert.split(":"))
				{
					if (pfad.length() > 0)
						kandidaten.add(pfad);
				}
			}
		}
		// If /proc/mounts is missing or unreadable, the exception is swallowed and only the
		// environment candidates remain.
		try
		{
			BufferedReader reader = new BufferedReader(new FileReader("/proc/mounts"));
			String zeile;
			while ((zeile = reader.readLine()) != null)
			{
				//Format: Geraet Mountpunkt Dateisystem Optionen ...
				String[] felder = zeile.split(" ");
				// Only mount points under /mnt/ or /storage/ with one of these file systems count.
				// The length check skips lines with fewer than three fields.
				if (felder.length > 2 && (felder[1].startsWith("/mnt/") || felder[1].startsWith("/storage/"))
						&& (felder[2].equals("vfat") || felder[2].equals("exfat") || felder[2].equals("fuse") || felder[2].equals("sdcardfs")))
					kandidaten.add(felder[1]);
			}
			reader.close();
		}
		catch (Exception e)
		{
		}

		HashSet<String> speicher = new HashSet<String>();
		for (String pfad : kandidaten)
		{
			// subPath is appended as is, so it must start with "/". A root that already holds
			// subPath counts even when it is not writable.
			if (new File(pfad + subPath).isDirectory() || checkFsVorhanden(pfad))
				speicher.add(pfad);
		}
		return speicher;
	}

	//Gibt es am Pfad ein beschreibbares Verzeichnis?
	public static boolean checkFsVorhanden(String path)
	{
		File dir = new File(path);
		return dir.isDirectory() && dir.canWrite();
	}
}

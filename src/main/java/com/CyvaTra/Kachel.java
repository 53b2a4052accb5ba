/*
 * Turns pixel positions into tile numbers and offsets, and tile numbers into tile names, download
 * paths and local file paths, choosing the format from the map's CalcSys and FlacheStruktur
 * settings. It also stores and loads tile images with a byte shift: GetOtpKey builds a key string
 * from a numeric string, Verschluesseln shifts every third byte up by a key character before
 * writing the file, and Entschluesseln shifts the same bytes back before decoding a Bitmap. Both
 * sides must use the same key and the same byte positions, or the decoded image is garbage.
 */
package com.CyvaTra;

import Helpers.Constants;

import Records.MapInfoSig;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

//Helferklasse für Kacheln
public class Kachel
{
    //Die Kachelnummern in x,y Richtung. Kann natürlich auch negativ sein.
    public double X = 0.0;
    public double Y = 0.0;
    //Der Offset in der Kachel
    public double XOffset = 0.0;
    public double YOffset = 0.0;

    //Berechnet einen Pixel in die entsprechende Kachelnummer
    public void PixToKachelNummer(double Px, double Py, int KachelBreite)
    {
        // Math.floor rather than an int cast puts negative pixels into the tile to their left:
        // Px=-10 with width 256 gives X=-1 and XOffset=-10+256=246, so the offset stays between 0
        // and the width.
        X = Math.floor(Px/KachelBreite);
        Y = Math.floor(Py/KachelBreite);
        XOffset = Px-X*KachelBreite;
        YOffset = Py-Y*KachelBreite;
    }

    //Berechnet aus einer Kachelnummer die Tabellenwertnummer
    //Das ist der 'Dateiname' ohne Pfad und Endung
    public static String KachelNummerToName(double X, double Y, MapInfo AktuelleKarte)
    {
        // CalcSys is checked first, so an OSM map gets "Layer/X/Y" even when FlacheStruktur is
        // set. A flat map with X=5, Y=12 gives "005-012", and the fallback gives "005/012". The
        // int casts cut fractional tile numbers toward zero.
        if(AktuelleKarte.CalcSys.equals("OSM"))
        {
            return String.format("%d/%d/%d", AktuelleKarte.Layer, (int)X, (int)Y);
        }
        else if(AktuelleKarte.FlacheStruktur)
        {
            return String.format("%03d-%03d", (int)X, (int)Y);
        }
        else if(AktuelleKarte.CalcSys.equals("Lok"))
        {
            return String.format("%d/%d/%d", AktuelleKarte.Layer, (int) X, (int) Y);
        }
        else
        {
            return String.format("%03d/%03d", (int) X, (int) Y);
        }
    }

    //Dateiname für den Download-Server zusammenbauen
    public static String KachelNummerToFile(double X, double Y, String Server, MapInfo AktuelleKarte)
    {
        //Pfadangabe für den Downloader
        String KachelPlus = "";
        // An exception while building the path, such as a null map or CalcSys, leaves the result
        // as the empty string, so callers must treat "" as no path.
        try
        {
            // Only the OSM branch leaves out Server and appends TileKey after the extension. The
            // other branches prepend Server, and the flat form also puts Prefix before the name.
            if(AktuelleKarte.CalcSys.equals("OSM"))
                KachelPlus = AktuelleKarte.Path + KachelNummerToName(X, Y, AktuelleKarte) + AktuelleKarte.DateiFormat + AktuelleKarte.TileKey;
            else if(AktuelleKarte.FlacheStruktur)
                KachelPlus = Server + AktuelleKarte.Path + AktuelleKarte.Prefix + KachelNummerToName(X, Y, AktuelleKarte) + AktuelleKarte.DateiFormat;
            else
                KachelPlus = Server + AktuelleKarte.Path + KachelNummerToName(X, Y, AktuelleKarte) + AktuelleKarte.DateiFormat;
        }
        catch(Exception e){}

        return KachelPlus; 
    }

    //Erzeugt den Kachel-Dateinamen
    //Dateipfad am Smartphone
    public static String KachelNummerToMobileFile(double X, double Y, MapInfo AktuelleKarte, File szPfad)
    {
        // Local OSM tiles go under OSM or OCM depending on whether Prefix contains "OS", with no
        // zero padding. The fallback pads X and Y to three digits and nests them as directories,
        // e.g. "<dir>/<Path>005/012<ext>".
        if(AktuelleKarte.CalcSys.equals("OSM"))
        {
            if(AktuelleKarte.Prefix.contains("OS"))
                return String.format("%s/OSM/%d/%d/%d%s", szPfad, AktuelleKarte.Layer, (int)X, (int)Y,AktuelleKarte.DateiFormat);
            else
                return String.format("%s/OCM/%d/%d/%d%s", szPfad, AktuelleKarte.Layer, (int)X, (int)Y,AktuelleKarte.DateiFormat);
        }
        else if(AktuelleKarte.CalcSys.equals("Lok"))
        {
            return String.format("%s/%s%d/%d/%d%s", szPfad, AktuelleKarte.Path, AktuelleKarte.Layer, (int)X, (int)Y,AktuelleKarte.DateiFormat);
        }
        else
        {
            return String.format("%s/%s%03d/%03d%s", szPfad, AktuelleKarte.Path, (int)X, (int)Y,AktuelleKarte.DateiFormat);
        }
    }
    //Dateiname am Smartphone aus Namen
    public static String KachelNameToMobileFile(String szKachelName, MapInfo AktuelleKarte, File szPfad)
    {
        // Must give the same path as KachelNummerToMobileFile for the same tile. The fallback
        // therefore turns a flat name such as "005-012" into "005/012", so flat and nested maps
        // share one local layout.
        if(AktuelleKarte.CalcSys.equals("OSM"))
        {
            if(AktuelleKarte.Prefix.contains("OS"))
                return String.format("%s/OSM/%s%s", szPfad, szKachelName,AktuelleKarte.DateiFormat);
            else
                return String.format("%s/OCM/%s%s", szPfad, szKachelName,AktuelleKarte.DateiFormat);
        }
        else if(AktuelleKarte.CalcSys.equals("Lok"))
        {
            return String.format("%s/%s%s%s", szPfad, AktuelleKarte.Path, szKachelName,AktuelleKarte.DateiFormat);
        }
        else
        {
            return String.format("%s/%s%s%s", szPfad, AktuelleKarte.Path, szKachelName.replaceAll("-","/"),AktuelleKarte.DateiFormat);
        }
    }

    //otp-Key holen aus String
    public static String GetOtpKey(String secondKeyNum)
    {
        //Hier wird der OTP-Key berechnet.
        String OtpKey = "+";
        // Digits are mapped before use: 0 becomes '#', 3 becomes ',', and both 1 and 2 end up as
        // '+', because the 1-to-2 step runs before the 2-to-+ step.
        secondKeyNum = secondKeyNum.replaceAll("0","#").replaceAll("3",",").replaceAll("1","2").replaceAll("2","+");
        String firstKeyAlpha = "[m\u00F6PmA[@kpaqZ|aK?x\u00E8J\u00E4<KO=]T_vU<:s><s;:hAxx\u00D6\u00DCss[o]dE?GzZn>A\u00E0\u00E8\u00E9aN<:cE^saE\u00C4";
        // The key gets one character per character of the fixed string, after the leading '+'.
        // secondKeyNum is reused cyclically, and an empty one throws ArithmeticException from the
        // modulo.
        for(int i=0; i<firstKeyAlpha.length();i++)
        {
            // Only values above 255 are wrapped, and only once. A negative value is not wrapped,
            // and the char cast turns it into a large 16-bit value.
            int iValue = (int)(firstKeyAlpha.charAt(i)) - (int)secondKeyNum.charAt(i%secondKeyNum.length()) + 99 - i;
            if(iValue > 255)
                iValue -= 256;
            OtpKey += (char)iValue;
        }
        return OtpKey;
    }
    //Additive OTP-Verarbeitung (Addieren bzw. Subtrahieren modulo 256)
    private static int GetOtpAdditive(int bZeichen, int iOffset, boolean addieren, String otpKey)
    {
        int iZeichenNeu;
        // The key position is iOffset modulo the key length, so the byte at file position i always
        // pairs with the same key character on encode and decode.
        if(addieren==true)
        {
            // Callers pass a signed byte plus 256 (128..383), so one subtraction of 256 may not
            // bring the sum into 0..255. The byte cast at the call site keeps only the low 8 bits,
            // so the result is still correct modulo 256.
            iZeichenNeu = bZeichen + (int)otpKey.charAt(iOffset%otpKey.length());
            if (iZeichenNeu > 255)
                iZeichenNeu -= 256;
        }
        else
        {
            iZeichenNeu = bZeichen - (int)otpKey.charAt(iOffset%otpKey.length());
            if (iZeichenNeu < 0)
                iZeichenNeu += 256;
        }
        return iZeichenNeu;
    }
    //Zum Verschluesseln Stream aus File auslesen
    public static byte[] readBytes(InputStream inputStream) throws IOException
    {
    // this dynamically extends to take the bytes you read
    ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
    // this is storage overwritten on each iteration with bytes
    int bufferSize = 1024;
    byte[] buffer = new byte[bufferSize];
    // we need to know how may bytes were read to write them to the byteBuffer
    int len = 0;
    // Reads in 1024-byte chunks until end of stream. The stream is not closed here, so closing it
    // is the caller's job.
    while((len = inputStream.read(buffer)) != -1)
      byteBuffer.write(buffer, 0, len);
    // and then we can return your byte array.
    return byteBuffer.toByteArray();
    }
    //eine Kachel encoded speichern (von byte[])
    public static void Verschluesseln(String fileName, InputStream input, int verschluesseln, String otpKey )
    {
        byte[] bytes=null;
        try
        {
            bytes = readBytes(input);
        }
        catch(IOException e){}
        // An empty tile, a one-byte tile or a failed read writes nothing at all.
        if(bytes==null || bytes.length <= 1)
            return;
        // Any value other than -1 turns encoding on. Only indices 0, 3, 6, … are shifted, each by
        // the key character at that same index.
        if(verschluesseln!=-1)
        {
            for (int i = 0; i < bytes.length; i++)
            {
                if (i % 3 == 0)
                    bytes[i] = (byte) GetOtpAdditive(bytes[i] + 256, i, true, otpKey);
            }
        }
        // Write errors and a failed directory check are both swallowed, so a caller cannot tell
        // whether the tile was stored.
        try
        {
            //Check, ob Directory vorhanden
            if(Constants.checkDirectory(fileName)==false)
                return;
            FileOutputStream fos = new FileOutputStream(fileName);
            fos.write(bytes);
            fos.close();
            //Signaturdatei speichern
            int swissPosi = fileName.indexOf("Maps/K");
            if(swissPosi>-1)
            {
                if(fileName.length()>swissPosi+11)
                {
                    String pfad = fileName.substring(swissPosi,swissPosi+11);
                    MapInfoSig curSig = new MapInfoSig();
                    curSig.SaveSigFile(pfad,true);
                }
            }

        }
        catch(FileNotFoundException e)
        {
        }
        catch (IOException e)
        {
        }
    }
    //Entschluesseln und File lesen
    public static Bitmap Entschluesseln(File inputFile, int lokalDownload, String otpKey)
    {
        byte[] bytes = null;
        try
        {
            // The whole file is read into one array sized from File.length(). A missing file, a
            // read error or a short read each leave bytes null, which gives a null Bitmap.
            InputStream is = new FileInputStream(inputFile);
            long length = inputFile.length();
            bytes = new byte[(int)length];
            int offset = 0;
            int numRead = 0;
            try
            {
                while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0)
                    offset += numRead;
            }
            catch(IOException e){bytes=null;}
            finally
            {
                try{is.close();}
                catch(IOException e){bytes=null;}
            }
            if (bytes != null && offset < bytes.length)
                bytes = null;
        }
        catch(FileNotFoundException e)
        {bytes=null;}
        //Kachel entschluesseln
        Bitmap decodedByte = null;
        if(bytes !=null)
        {
            // Mirrors Verschluesseln: any value other than -1 subtracts the key character from
            // bytes 0, 3, 6, …, so the otpKey must match the one used when the tile was written.
            if(lokalDownload!=-1)
            {
                for (int i = 0; i < bytes.length; i+=3)
                    bytes[i] = (byte) GetOtpAdditive(bytes[i] + 256, i, false, otpKey);
            }
            try
            {
                //Bitmap
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inDither =false;
                opts.inPurgeable = true;
                opts.inInputShareable = true;
                // The decoder gets a 128 KiB scratch buffer. Any decoding exception is swallowed
                // and leaves the result null.
                opts.inTempStorage = new byte[131072];
                decodedByte = BitmapFactory.decodeByteArray(bytes, 0, bytes.length,opts);
            }
            catch(Exception e){}
        }
        return decodedByte;
    }
}

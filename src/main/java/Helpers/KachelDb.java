/*
 * Stores image tiles as blobs keyed by a string in one SQLite table, named by _name, inside the
 * file pfad + name + .db. Every public method opens the database, does its work and closes it
 * again, and all are synchronized on the instance, so calls on one instance do not overlap. The
 * table holds key, kachel and stamp columns, with stamp written only while open has set
 * hasTimeStamp. DbHelper creates the table and recreates it on any version change.
 */
package Helpers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.IOException;
import java.io.InputStream;

public class KachelDb
{
    private DbHelper dbHelper;
    private SQLiteDatabase db;
    private String name;
    //
    public boolean hasTimeStamp = true;
    //
    public String dbFileName = "";
    
    public KachelDb(Context _context, String _pfad, String _name, int version)
    {
    	dbFileName = _pfad + _name + ".db";
    	//
    	name = _name;
    	dbHelper = new DbHelper(_context, _pfad, _name, version);
    }
    
    public synchronized KachelDb open() throws SQLException
    { 
        db = dbHelper.getWritableDatabase();
        hasTimeStamp = true;
        // Only this table is checked for the stamp column; any other table is assumed to have it.
        if (name.equals("Steep_CH")) // muss normal nur für steep gemacht werden
        {
	        if (!columnExistsInTable("stamp"))
	        {
	        	hasTimeStamp = false;
	        }
        }
        return this;
    }
    
    public synchronized void close()
    {
        db.close();
    }
    
    private boolean columnExistsInTable(String columnToCheck) {
        Cursor cursor = null;
        try 
        {
            // Query no rows, only the column layout
            cursor = db.rawQuery("SELECT * FROM " + name + " LIMIT 0", null);

            // getColumnIndex() gives us the index (0 to ...) of the column - otherwise we get a -1   
            if (cursor.getColumnIndex(columnToCheck) != -1)
                return true;
            else
                return false;

        } catch (Exception Exp) { // something went wrong. missing the database? the table?
            return false;
        } finally {
            if (cursor != null)
                cursor.close();
        }
    }
    
    public synchronized Boolean ExistKey(String key)
    {
    	Boolean exist = false;
    	// Opens and closes on its own, so a caller that goes on to write must open again.
    	open();
        Cursor cursor = db.query(name, new String[] {"key"}, "key = ?", new String[] {key}, null, null, null);
        //
        if(cursor.moveToFirst())
        {
        	exist = true;
		}
        cursor.close();
        close();
        //
        return exist;
    }
    
    /**
     * The key is checked first because ExistKey closes the database; the write then reopens it. If
     * reading the stream throws IOException, nothing is written.
     */
    public synchronized void InsertOrUpdateKachel(String key, InputStream kachel)
    {
    	byte[] kachelByteArray = null;
    	//
    	Boolean existKey = ExistKey(key);
    	//
    	try
    	{
    		kachelByteArray = Constants.readBytes(kachel);
    	    ContentValues cv = new ContentValues();
    	    cv.put("key", key);
    	    cv.put("kachel", kachelByteArray);
    	    open();
    	    if (hasTimeStamp)
	        {
    	    	cv.put("stamp", Constants.monateSeit2015());
	        }
    	    if (existKey)
            {
                // key is the primary key, so a plain insert of an existing key would be rejected;
                // existing rows are updated in place instead.
                db.update(name, cv, "key = ?", new String[] {key});
            }
            else
            {
                db.insert(name, null, cv);
            }
    		//
    	} 
    	catch (IOException e1)
    	{
    		
    	}
    	close();
    }
    
    public synchronized Bitmap GetKachel(String key)
    {
    	Bitmap tempKachel = null;
    	open();
    	Cursor cursor = db.query(name, new String[] {"kachel"}, "key = ?", new String[] {key}, null, null, null);
        if (cursor.moveToFirst())
        {
        	byte[] image = cursor.getBlob(0);
        	// decodeByteArray returns null for bytes it cannot decode, so a null result means
        	// either no row or an unreadable image.
        	tempKachel = BitmapFactory.decodeByteArray(image, 0, image.length);
        }
        cursor.close();
        close();
        //
        return tempKachel;
    }
    
    public synchronized long GetAnzahlKacheln()
    {
    	open();
        long anzahlKacheln = DatabaseUtils.queryNumEntries(db, name);
        close();
        return anzahlKacheln;
    }
    
    public synchronized long GetDbFileSizeBytes()
    {
        // Reads the file size directly, without opening the database.
        return Constants.getFileSizeBytes(dbFileName);
    }
    
    public synchronized long GetAnzahlVeralteteKacheln(int overlayLastUpdate)
    {
    	long anzahlVeralteteKacheln = 0;
    	// Returns 0 for tables without a stamp column; open() sets hasTimeStamp.
    	open();
    	if (hasTimeStamp)
    	{
			// Counts rows older than overlayLastUpdate, which is only meaningful in the same unit
			// as the stamp values written by InsertOrUpdateKachel.
			Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM "+ name + " WHERE stamp < '" + overlayLastUpdate + "'", null);
			cursor .moveToFirst();
			anzahlVeralteteKacheln = cursor.getInt(0);
			cursor.close();
        }
    	close();
        return anzahlVeralteteKacheln;
    }
    
    public synchronized void DeleteTabelle()
    {
    	open();
    	db.execSQL("DROP TABLE IF EXISTS "+name);
		// Recreating with a stamp column means a later open finds hasTimeStamp true even for a
		// table that had none before.
		db.execSQL("CREATE TABLE "+name+" (key TEXT PRIMARY KEY, kachel BLOB, stamp INTEGER);");
		close();
    }
    
    private static class DbHelper extends SQLiteOpenHelper{
        private String Name;

        public DbHelper(Context context, String pfad, String name, int version)
        {
            // The file name is built the same way as dbFileName, so GetDbFileSizeBytes measures
            // this database.
            super(context, pfad + name + ".db", null, version);
            Name = name;
        }

        @Override
        public void onCreate(SQLiteDatabase db)
        {
            db.execSQL("CREATE TABLE " + Name + " (key TEXT PRIMARY KEY, kachel BLOB, stamp INTEGER);");
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
        {
            // Any version change drops every stored tile rather than migrating them.
            db.execSQL("DROP TABLE IF EXISTS " + Name);
            onCreate(db);
        }
    }
}

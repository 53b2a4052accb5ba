/*
 * Draws a horizontal strip of one to four data fields over the map, each with a small title, a
 * large value and its unit. Callers store text per content index (0 to 23) with preSetValue and
 * then call repaintAll, which posts an invalidate. onDraw then calls repaintOne for each
 * configured position; repaintOne reads the shared ValueAktuell, ValueUnitOben, ValueUnitUnten and
 * ValueNothing tables and records what it drew in ValueGezeigt. The field count, the content index
 * shown at each position, the scaling factor and the string resources all come from the shared
 * globalRef. The remaining helpers build unit strings, format kilometres and durations, and map
 * content indices to titles and drawables.
 */
package com.CyvaTra.MapCanvas;

import Records.GlobalRef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.R;

public class MapCanvasDatenfelder extends View {

	/**
	 * Shared application state from CyvaTra.getInstance(); supplies KartenScale, the field count
	 * DatenFelderAnzahl, the content indices Datenfeld1 to Datenfeld4 and string resources.
	 */
	GlobalRef globalRef;
	String MstFullText = "1:200'000 - 1200 m";
	/**
	 * mPaint draws the background, separators, titles and units; vPaint only draws the large
	 * value, so its size can shrink per field without changing the title and unit size.
	 */
	Paint mPaint, vPaint;
	Rect boxBounds;
	int iBreite=115;
	int iMargin=0;
	int iSpace=0;
	int iLinienDicke=0;
	int iTextSize=0;
	/**
	 * Scratch width reused inside repaintOne, first for the title offset, then for the unit width,
	 * then for the value width; each use overwrites the previous one, so the order of steps there
	 * matters.
	 */
	float w=0;
	float vaBreite=0;
	float eoBreite=0;
	float euBreite=0;
	int linieX=0;
	int linieY=0;
	/**
	 * Distance from the bottom edge to the value baseline, scaled by KartenScale in
	 * initDatenfelder.
	 */
	float marginBottom=0;
	/**
	 * Horizontal gap between the large value and its unit, also scaled by KartenScale.
	 */
	float abstandValueEinheit=0;
	/**
	 * Latest text per content index 0 to 23, written by preSetValue; an empty string means no
	 * value yet, and the ValueNothing placeholder is drawn instead.
	 */
	public String[]	ValueAktuell = new String[24];
	/**
	 * Text last drawn for each content index, set at the end of repaintOne and compared in
	 * repaintAll.
	 */
	public String[]	ValueGezeigt = new String[24];
	/**
	 * ValueUnitOben is drawn raised above ValueUnitUnten next to the value, and getEinheit joins
	 * them as "oben / unten", for example "km / h".
	 */
	private String[] ValueUnitOben = new String[24];
	private String[] ValueUnitUnten = new String[24];
	/**
	 * Placeholder per content index, drawn or returned when ValueAktuell for that index is empty.
	 */
	private String[] ValueNothing = new String[24];

	public MapCanvasDatenfelder(Context context) {
		super(context);
		iMargin=0;
		initDatenfelder();
	}

	public MapCanvasDatenfelder(Context context, AttributeSet attrs) {
		super(context, attrs);
		initDatenfelder();
	}

	public MapCanvasDatenfelder(Context context, AttributeSet ats, int defaultStyle) {
		super(context, ats, defaultStyle);
		initDatenfelder();
	}

	// ---------------------------------------------------------
	// Initialisierung: Paints, Masse, Einheiten
	protected void initDatenfelder()
	{
		// globalRef must be set first because every size below is derived from KartenScale.
		globalRef = CyvaTra.getInstance().globalRef;
		setFocusable(true);
		
        // For example, a KartenScale of 2 gives 24 px text and 2 px spacing.
        iTextSize = (int)(12*globalRef.KartenScale);
	    iSpace = (int)(1*globalRef.KartenScale);
		
	    mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(iTextSize);		
		
        vPaint = new Paint();
		vPaint.setAntiAlias(true);
		vPaint.setTextSize(iTextSize);		

		boxBounds = new Rect();
		linieX = iMargin + iSpace + iLinienDicke;
		linieY = iTextSize + iSpace*2 + iLinienDicke;
		
		marginBottom=7*globalRef.KartenScale;
		abstandValueEinheit=2*globalRef.KartenScale;
		
	    iLinienDicke = (int)(2*globalRef.KartenScale);
    	
		// Every entry starts as an empty string, so the length() checks in repaintOne, getEinheit
		// and getValueMitEinheit see no null entries before values arrive.
		int z=0;
	    for (z=0; z<24; z++)
	    {
	    	ValueAktuell[z] = "";
	    	ValueGezeigt[z] = "";
	    	ValueUnitOben[z] = "";
	    	ValueUnitUnten[z] = "";
	    	ValueNothing[z] = "";
	    }	    
	    	
	    // Last Value, Einheit
	    for (z=0; z<24; z++)	
	    {
	    	// Sets "___" as the placeholder for every index; the next loop replaces it for most
	    	// indices. Indices with no case here (5, 6, 7, 9, 10, 13, 14, 15, 17, 19, 23) keep
	    	// both units empty.
	    	ValueNothing[z] = "___";
	    	
	    	switch (z)
	    	{
		    	case 0:
		    		ValueUnitOben[z] = "km";
		    		ValueUnitUnten[z] = "h";
		    		break;

		    	case 1:
		    		ValueUnitOben[z] = "km";
		    		ValueUnitUnten[z] = "h";
		    		break;

		    	case 2:
		    		ValueUnitUnten[z] = "m";
		    		break;
		    		
		    	case 3:
		    		ValueUnitUnten[z] = "m";
		    		break;

		    	case 8:
		    		ValueUnitUnten[z] = "m";
		    		break;

		    	case 4:
		    		ValueUnitOben[z] = "°";
		    		break;
		    	case 11:
		    		ValueUnitUnten[z] = "km";
		    		break;
		    	case 12:
		    		ValueUnitOben[z] = "°";
		    		break;
		    	case 16:
		    		ValueUnitUnten[z] = "km";
		    		break;
		    	case 18:
		    		ValueUnitUnten[z] = "km";
		    		break;
		    	case 21:
		    		ValueUnitUnten[z] = "m";
		    		break;
		    	case 22:
		    		ValueUnitUnten[z] = "m";
		    		break;
		    	case 20:
		    		ValueUnitOben[z] = "min";
		    		ValueUnitUnten[z] = "km";
		    		break;
	    	}
	    }
	    // Nothing Value
	    for (z=0; z<24; z++)	
	    {
	    	// The placeholder follows the shape of the value: "__ __ __" for 6, 7, 9 and 10,
	    	// "__:__" for 15 and 23, "0:00" for 14 and 19, and zeros for the numeric fields.
	    	// Indices 2, 3, 5 and 8 keep the "___" set above.
	    	switch (z)
	    	{
		    	
		    	case 6:
		    		ValueNothing[z] = "__ __ __";
		    		break;
		    	case 7:
		    		ValueNothing[z] = "__ __ __";
		    		break;
		    	case 9:
		    		ValueNothing[z] = "__ __ __";
		    		break;
		    	case 10:
		    		ValueNothing[z] = "__ __ __";
		    		break;
		    	case 11:
		    		ValueNothing[z] = "0.00";
		    		break;
		    	case 0:
		    		ValueNothing[z] = "0.0";
		    		break;
		    	case 1:
		    		ValueNothing[z] = "0.0";
		    		break;
		    	case 4:
		    		ValueNothing[z] = "___";
		    		break;
		    	case 23:
		    		ValueNothing[z] = "__:__";
		    		break;
		    	case 12:
		    		ValueNothing[z] = "___";
		    		break;
		    	case 13:
		    		ValueNothing[z] = "__";
		    		break;
		    	case 16:
		    		ValueNothing[z] = "0.00";
		    		break;
		    	case 14:
		    		ValueNothing[z] = "0:00";
		    		break;
		    	case 15:
		    		ValueNothing[z] = "__:__";
		    		break;
		    	case 18:
		    		ValueNothing[z] = "0.00";
		    		break;
		    	case 17:
		    		ValueNothing[z] = "0";
		    		break;
		    	case 19:
		    		ValueNothing[z] = "0:00";
		    		break;
		    	case 20:
		    		ValueNothing[z] = "0.00";
		    		break;
		    	case 21:
		    		ValueNothing[z] = "0";
		    		break;
		    	case 22:
		    		ValueNothing[z] = "0";
		    		break;
	    	}
	    }	    	
	    
	    // An initial draw is requested only when at least one field is configured.
	    if (globalRef.DatenFelderAnzahl>0)
	    {
	    	repaintAll(true);
	    }
	}
	
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int width = measure(widthMeasureSpec);
		// Height is fixed at 48 px times KartenScale, whatever the parent's height spec; the width
		// comes from the spec.
		int height = (int)(48*globalRef.KartenScale);
		// MeasureSpec.getSize keeps only the size bits, so a plain pixel count passes through
		// unchanged.
		height = measure(height);
        setMeasuredDimension(width, height);  
	}

	// Höhe und Breite zu messen.
	 private int measure(int measureSpec) 
	 {
		 return MeasureSpec.getSize(measureSpec);
	 }  


	 /** Zeichnen, und nciht senden
	  * **/
	 public void repaintAll(boolean brutForce)
	 {

		 // Positions are checked in order from 1 up to the configured count. At the first position
		 // where brutForce is set, or where the shown string is not the same String object as the
		 // current one, one postInvalidate is posted and the switch is left, because one redraw
		 // repaints every field. Counts other than 1 to 4 request nothing.
		 switch (globalRef.DatenFelderAnzahl)
		 {
		 	case 4:
		 		if (brutForce ||ValueGezeigt[globalRef.Datenfeld1]!=ValueAktuell[globalRef.Datenfeld1])
		 		{
		 			// postInvalidate may be called from any thread; the redraw then runs later on
		 			// the UI thread through onDraw.
		 			postInvalidate();
		 			break;
		 		}
		 		if (brutForce ||ValueGezeigt[globalRef.Datenfeld2]!=ValueAktuell[globalRef.Datenfeld2])
		 		{
		 			postInvalidate();
		 			break;
		 		}
		 		if (brutForce ||ValueGezeigt[globalRef.Datenfeld3]!=ValueAktuell[globalRef.Datenfeld3])
		 		{
		 			postInvalidate();
		 			break;
		 		}
		 		if (brutForce ||ValueGezeigt[globalRef.Datenfeld4]!=ValueAktuell[globalRef.Datenfeld4])
		 		{
		 			postInvalidate();
				}
				break;


		 	case 3:
		 		if (brutForce ||ValueGezeigt[globalRef.Datenfeld1]!=ValueAktuell[globalRef.Datenfeld1])
		 		{
		 			postInvalidate();
		 			break;
		 		}
		 		if (brutForce ||ValueGezeigt[globalRef.Datenfeld2]!=ValueAktuell[globalRef.Datenfeld2])
		 		{
		 			postInvalidate();
		 			break;
		 		}
		 		if (brutForce ||ValueGezeigt[globalRef.Datenfeld3]!=ValueAktuell[globalRef.Datenfeld3])
		 		{
		 			postInvalidate();
		 			break;
		 		}
		 		break;
		 		
		 	case 2:
		 		if (brutForce ||ValueGezeigt[globalRef.Datenfeld1]!=ValueAktuell[globalRef.Datenfeld1])
		 		{
		 			postInvalidate();
		 			break;
		 		}
		 		if (brutForce ||ValueGezeigt[globalRef.Datenfeld2]!=ValueAktuell[globalRef.Datenfeld2])
		 		{
		 			postInvalidate();
		 			break;
		 		}
		 		break;
		 		
		 	case 1:
		 		if (brutForce ||ValueGezeigt[globalRef.Datenfeld1]!=ValueAktuell[globalRef.Datenfeld1])
		 		{
		 			postInvalidate();
		 			break;
		 		}
		 		break;
		 	    		 
		 }

	 }	
	
	
	/* *****************************************************************
	    Update Screen
	 **************************************************************** */	

	@Override
	protected void onDraw(Canvas canvas) 
	{
		
		// Position 1 must be drawn first, because only that call paints the full-width background
		// and the separators that later fields draw on top of. Counts other than 1 to 4 draw
		// nothing.
		switch (globalRef.DatenFelderAnzahl)
		{
			case 4:
				repaintOne(canvas, 1, globalRef.Datenfeld1);
				repaintOne(canvas, 2, globalRef.Datenfeld2);
				repaintOne(canvas, 3, globalRef.Datenfeld3);
				repaintOne(canvas, 4, globalRef.Datenfeld4);
				break;
				
			
			case 3:
				repaintOne(canvas, 1, globalRef.Datenfeld1);
				repaintOne(canvas, 2, globalRef.Datenfeld2);
				repaintOne(canvas, 3, globalRef.Datenfeld3);
				break;
				
			case 2:
				repaintOne(canvas, 1, globalRef.Datenfeld1);
				repaintOne(canvas, 2, globalRef.Datenfeld2);
				break;
				
			case 1:
				repaintOne(canvas, 1, globalRef.Datenfeld1);
				break;
				
		}
	}
	
	
	/***
	 * Die BG - Farbe, nur wenn ersters Feld
	 * 
	 * @param canvas
	 * @param nummer, 1,2,3,4
	 * @param inhalt, Anzeige Nummer
	 */
	private void repaintOne(Canvas canvas, int nummer, int inhalt) 
	{
		String	unitUnten="";

		String szTitel = "";
		// Each field gets an equal integer share of the view width. For example, width 400 with 3
		// fields gives 133 px, field 3 starts at x = 266, and 1 px stays unused at the right.
		int feldBreiteSicher = this.getWidth()/globalRef.DatenFelderAnzahl;
		int feldBreite = this.getWidth()/globalRef.DatenFelderAnzahl;
		int feldX = this.getWidth()/globalRef.DatenFelderAnzahl * (nummer -1);
		
		// Untergrund
		canvas.drawColor(Color.TRANSPARENT);	
		
		// Bg, Trenner
		Path pfad = new Path();
        // Only the first call paints the translucent grey background over the whole strip, the
        // bottom border line and the vertical separators.
        if (nummer==1)
        {
        	mPaint.setColor(0x99a3a3a3);
        	mPaint.setStyle(Paint.Style.FILL);
        	boxBounds.left=0;
        	boxBounds.right=getWidth();
        	boxBounds.top=0;
        	boxBounds.bottom=getHeight();
        	canvas.drawRect(boxBounds,mPaint);    	

        	// Trenner
        	mPaint.setColor(0xffffffff);
        	mPaint.setStyle(Paint.Style.STROKE);
        	mPaint.setStrokeWidth(iLinienDicke);
        	
        	// Rand
        	pfad.moveTo(0, getHeight());
        	pfad.lineTo(getWidth(), getHeight());
        	canvas.drawPath(pfad, mPaint);
        	
        	// senkrechte
        	mPaint.setStrokeWidth(1);
        	int posX=feldBreite;
        	// Draws count minus 1 separators at x = feldBreite, 2*feldBreite and so on, so 4
        	// fields get 3 lines.
        	for (int i = 1; i<globalRef.DatenFelderAnzahl; i++)
        	{
        		pfad.moveTo(posX,0);
        		pfad.lineTo(posX,getHeight());
            	canvas.drawPath(pfad, mPaint);
            	posX += feldBreite;
        	}
        	pfad.reset();
        }   
		
        
        
        // Titel
        //--------
        // weisse Schrift
		mPaint.setColor(0xffffffff);
		// Schrift Titel
		szTitel = getTitelText(nummer);
		mPaint.setAntiAlias(true);
		mPaint.setStyle(Paint.Style.FILL);			
		// The title is 9 px times KartenScale, with its baseline 2 px below that size so it sits
		// at the top of the field.
		int tSize = (int)(9*globalRef.KartenScale);		
		mPaint.setTextSize(tSize);
		w = mPaint.measureText(szTitel, 0, szTitel.length());
		// Weite holen, für Center
		w=(feldBreite-(int)w)/2;
		// Titel 
		mPaint.setColor(0xffffffff);
	    canvas.drawText(szTitel, feldX+w, tSize+2, mPaint);
	    
        
	    // Grosser wert
	    //--------------
		// Titel Einheiten, ok
		//==========================

		String unitOben = "";
		// inhalt is the content index and must lie in 0 to 23, the size of every table.
		unitOben = ValueUnitOben[inhalt];
		unitUnten = ValueUnitUnten[inhalt];
		
		eoBreite = 0;
	    euBreite = 0;
	    
	    // Einheit oben
	    if (unitOben.length()>0)
	    {
	    	// Units are measured with mPaint at the title size tSize, which is the same paint and
	    	// size later used to draw them.
	    	eoBreite = mPaint.measureText(unitOben, 0, unitOben.length());
	    }  
	    // Einheit Unten
	    if (unitUnten.length()>0)
	    {
	    	euBreite = mPaint.measureText(unitUnten, 0, unitUnten.length());
	    } 
	    // Breite Einheit
		w = Math.max(eoBreite,euBreite);
	    
	    
		

		// Grosse Value Schrift
		//================
		vPaint.setColor(0xffffffff);
    	vPaint.setAntiAlias(true);
    	vPaint.setStyle(Paint.Style.FILL);			

    	int breiteMax=0;
	    // Starting size for the large value: 31 px times KartenScale.
	    float vaSize = 31*globalRef.KartenScale;
        vaBreite=0;
		String value="";
		value = ValueAktuell[inhalt];
		if (value.length()==0)
		{
			value = ValueNothing[inhalt];
		}
        vPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        
        // Schrift verkleinern, bis Wert und Einheit ins Feld passen
        breiteMax=feldBreiteSicher + 1;
        // Shrinks the bold value font 1 px at a time until value width plus gap plus unit width
        // falls below the field width, or the size reaches 1. The first size measured is already
        // one below the start. With a 100 px field, the loop stops at the first size where the
        // total is 99 px or less.
        while (breiteMax>=feldBreiteSicher && vaSize>1)
        {
        	vaSize=vaSize - 1;
        	vPaint.setTextSize(vaSize);
	    	breiteMax = (int) (vPaint.measureText(value, 0, value.length()) + abstandValueEinheit + w);
        }
    	

        
		// Grosse Value Schrift, pos
		//------------------------------
        vaBreite = (feldBreiteSicher - breiteMax)/2;
	    // w now holds the value width at the final font size, so the units start just right of the
	    // value.
	    w = vPaint.measureText(value, 0, value.length());
	    canvas.drawText(value, feldX+vaBreite, getHeight()-marginBottom, vPaint);
	    
	    
		// Einheiten, value Weite
		//===========================		    
	    
		// Einheit Oben
	    if (unitOben.length()>0)
	    {
	    	// The upper unit's baseline is one title height above the value baseline; the lower
	    	// unit shares the value's baseline.
	    	canvas.drawText(unitOben, feldX + vaBreite+abstandValueEinheit+w, getHeight()-marginBottom-tSize*1, mPaint);
	    }
	    
	    // Einheit Unten
	    if (unitUnten.length()>0)
	    {
	    	canvas.drawText(unitUnten, feldX + vaBreite+abstandValueEinheit+w, getHeight()-marginBottom-tSize*0, mPaint);
	    }
	    
	    
	    // Merken, was gezeigt wurde
	    ValueGezeigt[inhalt] = value;
	    
	}	
	
	public String getTitelText(int FeldNummer)
	{
		int FeldInhaltNummer = 0;
		
		// Maps a position from 1 to 4 to the content index configured for it; any other position
		// falls back to Datenfeld1.
		switch (FeldNummer)
		{
			case 1:
				FeldInhaltNummer = globalRef.Datenfeld1;
			break;			

			case 2:
				FeldInhaltNummer = globalRef.Datenfeld2;
			break;

			case 3:
				FeldInhaltNummer = globalRef.Datenfeld3;
			break;			

			case 4:
				FeldInhaltNummer = globalRef.Datenfeld4;
			break;			
			default:
				FeldInhaltNummer = globalRef.Datenfeld1;
			break;			
		}
		return getTitelTextNummer(FeldInhaltNummer);
	}
	
	/**
	 * PUblic update value
	 * 
	 * @param valueNummer, i_....
	 * @param Value
	 */
	public void preSetValue(int valueNummer, String Value)
	{
		// Indices of 24 and above are ignored. Value should not be null, because drawing and
		// getValueMitEinheit call length() on it.
		if (valueNummer<24)
		{
			ValueAktuell[valueNummer] = Value;
		}
	}
	
	/***
	 * 
	 * @param index, 0..23
	 * @return Wert mit Einheit
	 */	
	public String getValueMitEinheit(int index)
	{
		// The index must lie in 0 to 23. For example, index 0 with no value gives "0.0 km / h",
		// and index 11 with "5.2" gives "5.2 km".
		String	_value = ValueAktuell[index];

		if (_value.length()<1)
		{
			_value = String.format("%s %s", ValueNothing[index], getEinheit(index));
		}
		else
		{
			_value = String.format("%s %s", ValueAktuell[index], getEinheit(index));
		}
		return _value;
	}

	
	/***
	 * 
	 * @param index, 0..23
	 * @return Einheit, oben / unten
	 */	
	public String getEinheit(int index)
	{
		String	unit_oben = ValueUnitOben[index];
		String	unit_unten = ValueUnitUnten[index];
		String	returnUnit = unit_oben;

		// Index 20 gives "min / km", index 2 gives "m", and index 5, which has no units, gives an
		// empty string.
		if (unit_oben.length()>0 && unit_unten.length()>0)
		{
			returnUnit = String.format("%s / %s", unit_oben, unit_unten);
		}
		else
		{
			if (unit_oben.length()>0)
			{
				returnUnit = unit_oben;
			}
			else
			{
				returnUnit = unit_unten;
			}
		}	
		return returnUnit;
	}
	
	/***
	 * 
	 * @param idxTitel
	 * @return
	 */
	public String getTitelTextNummer(int idxTitel)
	{
		String titelText="";
    	
		// Titles come from localized string resources; an index outside 0 to 23 returns an empty
		// string.
		switch (idxTitel)
		{
		case 0:
				titelText = globalRef.getString(R.string.sz_Geschwindigkeit_);
				break;

		case 1:
				titelText = globalRef.getString(R.string.sz_V_Max_);
		break;


		case 2:
				titelText = globalRef.getString(R.string.sz_Hoehe_);
			break;

			case 3:
				titelText = globalRef.getString(R.string.sz_Hoehe_Genauigkeit_);
			break;			

			case 4:
				titelText = globalRef.getString(R.string.sz_Richtung_Grad_);
			break;			

			case 5:
				titelText = globalRef.getString(R.string.sz_Himmelsrichtung_);
			break;			

			case 6:
				titelText = globalRef.getString(R.string.sz_GPS_X_);
			break;			

			case 7:
				titelText = globalRef.getString(R.string.sz_GPS_Y_);
			break;			

			case 8:
				titelText = globalRef.getString(R.string.sz_GPS_Genauigkeit_);
			break;			

			case 9:
				titelText = globalRef.getString(R.string.sz_Karte_X_);
			break;			

			case 10:
				titelText = globalRef.getString(R.string.sz_Karte_Y_);
			break;			

			case 11:
				titelText = globalRef.getString(R.string.sz_Goto_Distanz_);
				// Zielreichweite 
			break;			

			case 12:
				titelText = globalRef.getString(R.string.sz_Goto_Grad_);
			break;			

			case 13:
				titelText = globalRef.getString(R.string.sz_Goto_Richtung_);
			break;			

			case 14:
				titelText = globalRef.getString(R.string.sz_Goto_Zeit_);
			break;			
			
			case 15:
				titelText = globalRef.getString(R.string.sz_Goto_Ankunft_);
			break;			
			case 16:
				titelText = globalRef.getString(R.string.sz_Wegstrecke_);
			break;			
			case 17:
				titelText = globalRef.getString(R.string.sz_Logpoints_);
			break;			
			case 18:
				titelText = globalRef.getString(R.string.sz_Trip_Strecke_);
			break;			
			
			case 19:
				titelText = globalRef.getString(R.string.sz_Trip_Uhr_);
			break;			
			
			case 20:
				titelText = globalRef.getString(R.string.sz_Trip_Pace_);
			break;			
			
			case 21:
				titelText = globalRef.getString(R.string.sz_Trip_Aufstieg_);
			break;			

			case 22:
				titelText = globalRef.getString(R.string.sz_Trip_Abstieg_);
			break;			
			
			case 23:
				titelText = globalRef.getString(R.string.sz_Uhrzeit_);
			break;			
		}
		return titelText;
	}
	

	public int getBild(int iconNummer)
	{
		
		int der;
		
		// Indices 6 and 7 share an icon, as do 9 and 10, and 14 and 23; any index outside 0 to 23
		// gets the default drawable.
		switch (iconNummer)
		{
		case 0:
			der = R.drawable.menu2_geschwindigkeit;
			break;

		case 1:
			der = R.drawable.menu2_vmax;
		break;

		case 2:
			der = R.drawable.menu2_hoehe;
		break;

		case 3:
			der = R.drawable.menu2_vertikale_genauigkeit;
		break;			

		case 4:
			der = R.drawable.menu2_richtung_grad;
		break;			

		case 5:
			der = R.drawable.menu2_himmelsrichtung;
		break;			

		case 6:
			der = R.drawable.menu2_karte_gps;
		break;			

		case 7:
			der = R.drawable.menu2_karte_gps;
		break;			

		case 8:
			der = R.drawable.menu2_horizontale_genauigkeit;
		break;			

		case 9:
			der = R.drawable.menu2_karte_xy;
		break;			

		case 10:
			der = R.drawable.menu2_karte_xy;
		break;			

		case 11:
			// Zielreichweite 
			der = R.drawable.menu2_go_to_distance;
		break;			
			
		case 12:
				der = R.drawable.menu2_go_to_richtung;
				break;			

		case 13:
			der = R.drawable.menu2_go_to_himmelsrichtung;
		break;			

		case 14:
			der = R.drawable.menu2_go_to_zeit;
		break;			
		
		case 15:
			der = R.drawable.menu2_go_to_ankunft;
		break;			
		case 16:
			der = R.drawable.menu2_wegtstrecke;
		break;			
		case 17:
			der = R.drawable.menu2_logpoints;
		break;			
		case 18:
			der = R.drawable.menu2_trip_strecke;
		break;			
		
		case 19:
			der = R.drawable.menu2_trip_uhr;
		break;			
		
		case 20:
			der = R.drawable.menu2_pace;
		break;			
		
		case 21:
			der = R.drawable.menu2_trip_aufstieg;
		break;			

		case 22:
			der = R.drawable.menu2_trip_abstieg;
		break;			
		
		case 23:
			der = R.drawable.menu2_go_to_zeit;
		break;			
		
		default:
			der = R.drawable.menu2_hoehe_genauigkeit;
			break;

		}
		return der;
	}
	
	public String getKmDoubleValue(double dist)
	{
		String kmS; 
		// Fewer decimals as the distance grows: 5.678 gives "5.68", 42.31 gives "42.3" and 123.4
		// gives "123". String.format uses the default locale, so the decimal separator may be a
		// comma.
		if (dist<10)
			kmS = String.format("%.2f", dist);
		else
			if (dist<100)
				kmS = String.format("%.1f", dist);
			else
				kmS = String.format("%.0f", dist);
				
		
		return kmS;
	}

	/***
	 * In sec
	 * 
	 * @param sec 
	 * @return
	 */
	public String getZeitValue(double sec)
	{
		String 	secStr="";
		// Splits seconds into hours, minutes and seconds. 3725 gives 1 hour, 2 minutes and 5
		// seconds, shown as "1:02:05"; 125 gives "2:05", because the hour part is left out when it
		// is zero.
		int 	stunden = (int)Math.floor(sec / 3600);
		int 	minuten = (int)Math.floor((sec-(stunden*3600)) / 60);
		int 	sekunden = (int)Math.floor(sec-(stunden*3600)-(minuten*60));

		if (stunden>0)
		{
			secStr = String.format("%d:%02d:%02d", stunden, minuten, sekunden);
		}
		else
		{
			secStr = String.format("%d:%02d", minuten, sekunden);
		}
		return secStr;
	}
	
}

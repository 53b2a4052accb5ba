/*
 * Holds one POI's coordinates, type, icon, screen box and autoplay settings, shared by the map
 * views. After construction, create fills the fields and loads the icon by type; types 2 and 3 get
 * an icon and a rectF, and other types leave both null. MapCanvasPoiView rewrites screenX, screenY
 * and rectF on each frame, and MapCanvasTouchView hit-tests rectF. It extends RelativeLayout so
 * refreshPoiPositionOnMap can place it with layout margins.
 */
package com.CyvaTra.MapCanvas;

import Records.GlobalRef;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.view.View;
import android.widget.RelativeLayout;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.MapInfo;
import com.CyvaTra.R;

public class Poi extends RelativeLayout
{
	public double X = 0;        
	public double Y = 0;        
	int screenX = 0;    
	int screenY = 0;    
	Boolean autoplayPoi = false; 
	int autoplayDistanz = 0; 
	
	int poiSize = 0;
	
	int poiTyp;                 
	int colorStyle;                 
	String iconName = "";             
	String trackId = "";
	public String poiId = "";
	public String titel = "";
	Bitmap Icon = null;
	Boolean touchable;
	int centerShiftX = 0;
	int centerShiftY = 0;    
	int iconWidth = 0;                 
	int iconHeight = 0;
	RectF rectF;

    Context context;
	
	
	public Poi(Context context)    
	{
		super(context);

		this.context = context;
		
        initPoi();
	}
	
	
	protected void initPoi()                 
	{
	}
	
	
	public Poi create(View poiCanvas, int PoiSize, int PoiTyp, int ColorStyle, String IconName, String TrackId, String PoiId, String Titel, Boolean Touchable)
	{
		GlobalRef globalRef = CyvaTra.getInstance().globalRef;
		
		// Size in screen pixels, scaled by KartenScale and truncated; 20 at 1.5 gives 30.
		poiSize = (int) (PoiSize * globalRef.KartenScale); 
		poiTyp = PoiTyp;                  
		colorStyle = ColorStyle;                
		iconName = IconName;                
		trackId = TrackId;                
		poiId = PoiId;
		titel = Titel;
		touchable = Touchable;
		
		// Nadel
		if (poiTyp == 2)
		{
			try
			{
				// Resolves the drawable by field name through reflection, so IconName must match a
				// drawable resource name exactly. Any failure falls back to nadel09.
				int resId = R.drawable.class.getField(IconName).getInt(null);
				Icon = BitmapFactory.decodeResource(CyvaTra.getInstance().getResources(), resId);
			}                                
			catch (Exception e)
			{
				int resId = R.drawable.nadel09;
				Icon = BitmapFactory.decodeResource(CyvaTra.getInstance().getResources(), resId);
			}
			
		
			// These shifts are multiplied in onDraw by iconWidth/24 to move the drawn box off the
			// coordinate point.
			centerShiftX = 4;
			centerShiftY = 18;
			iconHeight = Icon.getHeight();
			iconWidth = Icon.getWidth();
			
	        rectF = new RectF(0, 0, 0, 0);
		}

        //Stecknadel bei POI_Autoplay 
		if (poiTyp == 3)
		{
			try
			{
				int resId = R.drawable.class.getField("autoplay_poi").getInt(null);
				Icon = BitmapFactory.decodeResource(CyvaTra.getInstance().getResources(), resId);
			}
			catch (Exception ex)
			{
			}
			
			// Same shift on both axes, so the icon moves diagonally by 16 width-units.
			centerShiftX = 16;
			centerShiftY = 16;
			iconHeight = Icon.getHeight();
			iconWidth = Icon.getWidth();
			
	        rectF = new RectF(0, 0, 0, 0);
		}
		
		// Returns this, so construction and create can be chained.
		return this;
	}
	

	public void poiStop()
	{
	}
	
	
	/**
	 * X and Y are the coordinates passed to Ko.CalcLlToPix when projecting.
	 */
	public void newPosition(double dX, double dY)
	{
		X = dX;
		Y = dY;
	}
	
	
	/**
	 * Marks the POI as an autoplay candidate; the distance is compared with the result of
	 * Ko.DistanceTo in MapCanvasPoiView.
	 */
	public void makeAutoplay(int AutoplayDistanz)
	{
		autoplayPoi = true;  
		autoplayDistanz = AutoplayDistanz;  
	}
	

	public void refreshPoiPositionOnMap(Ko CanvasPixMitte, int ViewWidth, int ViewHeight, MapInfo AktuelleKarte, double BildschirmSkalierung, double Winkel, Boolean FreundeAnzeigen)                    
	{
		// Skipped when either coordinate is 0, leaving visibility unchanged. The margin is the
		// offset from the centre plus half the view minus half poiSize, times the scale; 10 px
		// right in a 480 px view with poiSize 30 gives 235.
		if (X != 0 && Y != 0)
		{
			setVisibility(View.VISIBLE);
			
			//Position in Bildschirmpixel
			Ko screenPoint = new Ko();
			screenPoint.CalcLlToPix(X, Y, AktuelleKarte);
			screenPoint.X = (((screenPoint.X - CanvasPixMitte.X) + (ViewWidth / 2 - (poiSize / 2)))) * BildschirmSkalierung;
			screenPoint.Y = (((screenPoint.Y - CanvasPixMitte.Y) + (ViewHeight / 2 - (poiSize / 2)))) * BildschirmSkalierung;
			
			LayoutParams paramsLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);                  
			paramsLayout.setMargins((int) screenPoint.X, (int) screenPoint.Y, (int) ((screenPoint.X + poiSize)), (int) (screenPoint.Y + poiSize));
			setLayoutParams(paramsLayout);
		}
	}

	
	/**
	 * Builds a new Ko on each call, so callers can't alter the stored X and Y through it.
	 */
	public Ko koordinate()
	{
		return new Ko(X, Y);
	}
}

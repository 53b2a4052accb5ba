/*
 * Draws the point-of-interest overlay above the map and picks the nearest POI in autoplay range. A
 * one-second timer posts an invalidate, and each onDraw flips the light/dark blink state. It then
 * projects every entry of globalRef.mapCanvas.Pois into view pixels using the map view's current
 * map, centre, scale and rotation, and stores the result on the POI for touch hit-testing. Type 1
 * is drawn as a rotated position arrow with an optional accuracy circle; every other type draws
 * its icon and may become the autoplay candidate. setMapView must be called before the first draw
 * because onDraw dereferences mapView.
 */
package com.CyvaTra.MapCanvas;

import Helpers.Colors;

import Records.GlobalRef;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.R;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class MapCanvasPoiView extends View
{
	
	GlobalRef globalRef;

	Timer myTimer;
	long timerCount = 0;

	MapCanvasMapView mapView;

	
	public int ViewWidth;
	public int ViewHeight;
	public int ViewRadius;
	
	/**
	 * Destination box for the position arrow, reset for each type-1 POI on every frame.
	 */
	RectF recDest = new RectF(0, 0, 0, 0);
	int nadelPoiScale = 0;
	
	
	/**
	 * Light and dark arrow images; onDraw alternates between them, so with one redraw per second
	 * the position arrow blinks.
	 */
	Bitmap hpoi_hell = null;      //Bitmap 
	Bitmap hpoi_dunkel = null;    //Bitmap 
	private int hpoi_height;      //int 
	/**
	 * Side of the square arrow bitmap, 1.42 times the image height so the image still fits when
	 * rotated (a square's diagonal is about 1.414 times its side).
	 */
	private int hpoi_radius;      //int 
	
	private boolean dunkel;       //boolean 
	
	RectF recPfeil;               //RectF 
	
	Ko screenPoint;               //Ko
	int newX, newY;               //int
	double WinkelRad;             //double 
	
	Paint radiusPainterKreis;
	Paint radiusPainterKreisBlau;
	
	/**
	 * Reset at the start of each onDraw and updated while scanning POIs; lastAutoplayPoi survives
	 * between frames and gates the autoplay call.
	 */
	int distancezuLastPosi;
	int shortestDistancezuLastPosi;
	String startAutoplayPoi;                                  //String 
	String lastAutoplayPoi;                                   //String
	
	
	// Konstruktoren
	public MapCanvasPoiView(Context context)
	{
		super(context);
		initPoiView();
	}

	public MapCanvasPoiView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initPoiView();
	}

	public MapCanvasPoiView(Context context, AttributeSet ats, int defaultStyle) 
	{
		super(context, ats, defaultStyle);
		initPoiView();
	}

	protected void initPoiView()                 
	{				
		globalRef = CyvaTra.getInstance().globalRef;

		Resources myResources = CyvaTra.getInstance().getResources();
		hpoi_hell = BitmapFactory.decodeResource(myResources, R.drawable.hpoi1_hell);
		hpoi_dunkel = BitmapFactory.decodeResource(myResources, R.drawable.hpoi1_dunkel);
		hpoi_height = hpoi_hell.getHeight();
		// Example: a 30 px high image gives a radius of 42.
		hpoi_radius = (int) (hpoi_height * 1.42);
		
		dunkel = false;
		lastAutoplayPoi = ""; 

		// The margin centres the unrotated image in the bigger square; with 30 and 42 the border
		// is 6, so the image fills 6..36.
		int pfeilBorder = (hpoi_radius - hpoi_height) / 2;
		recPfeil = new RectF(pfeilBorder, pfeilBorder, (hpoi_height + pfeilBorder), (hpoi_height + pfeilBorder));	
		
		screenPoint = new Ko();
		

		radiusPainterKreis = new Paint();
		radiusPainterKreis.setAntiAlias(true);
		radiusPainterKreis.setStyle(Paint.Style.FILL);
		
		radiusPainterKreisBlau = new Paint();
		radiusPainterKreisBlau.setAntiAlias(true);
		// Outline width follows KartenScale, so it stays visually the same on denser screens.
		radiusPainterKreisBlau.setStrokeWidth(1 * globalRef.KartenScale);
		radiusPainterKreisBlau.setStyle(Paint.Style.STROKE);
		
		startMainThread();
	}

	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int measuredWidth = measure(widthMeasureSpec);		
		int measuredHeight = measure(heightMeasureSpec);		
		ViewWidth = measuredWidth;
		ViewHeight = measuredHeight;
		// Distance from the view centre to a corner, using integer halves; 480×800 gives
		// sqrt(240²+400²) ≈ 466.
		ViewRadius = (int) Math.sqrt(((measuredHeight / 2) * (measuredHeight / 2)) + ((measuredWidth / 2) * (measuredWidth / 2)));
		setMeasuredDimension(measuredWidth, measuredHeight);		
	}
	
	
	private int measure(int measureSpec) 
	{
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		// UNSPECIFIED falls back to 200 px; AT_MOST and EXACTLY both take the offered size.
		if (specMode == MeasureSpec.UNSPECIFIED) 
		{
			result = 200;
		}
		else 
		{
			result = specSize;
		}
		return result;
	}
	
	
	public void startMainThread()
	{          
		// Called from initPoiView, so ticking starts at construction: first run after one second,
		// then every second. It runs on the timer's own thread, which is why mainThread uses
		// postInvalidate rather than invalidate.
		myTimer = new Timer("poiUpdate");

		myTimer.scheduleAtFixedRate(
			new TimerTask()
			{
				public void run()                
				{
					mainThread();
				}
			},
			1000,
			1000
		);
		
	}
	
	
	/**
	 * A cancelled Timer cannot be rescheduled; startMainThread creates a new one each time.
	 */
	public void stoppMainThread()
	{
		myTimer.cancel();
	}
	
	
	/**
	 * Allows at most one redraw per wall-clock second. Example: a tick at 1000.2 s gives lJetzt
	 * 1000, seeds timerCount, redraws and sets 1001. A second tick still in second 1000 is
	 * skipped, and the next tick in second 1001 redraws.
	 */
	private void mainThread()
	{
		Date jetzt = new Date();                                                                  //jetzt = java.util.Date 
		// Seit 01.01.1970 in Millisekunden
		long lJetzt = jetzt.getTime() / 1000;                                                                //long 
		
		if (timerCount == 0)
		{
			timerCount = lJetzt;
		}
		
		if (lJetzt >= timerCount) 
		{
			timerCount = lJetzt + 1;
	
			// und sicherstellen dass auch gezeichnet wird
			postInvalidate();
		}	
	}
	
	
	public void setMapView(MapCanvasMapView MapView)
	{
		mapView = MapView;
	}

	
	@Override
	protected void onDraw(Canvas canvas) 
	{	
		Bitmap pfeilBitmap;
		Canvas pfeilCanvas;                     //Canvas 
		
		// Toggled once per draw, so any other invalidate also advances the blink.
		dunkel = !dunkel;           
		
		Poi einzelPoi;                 //Poi 
		// 99999 acts as "no candidate yet"; an empty startAutoplayPoi means none was found this
		// frame.
		shortestDistancezuLastPosi = 99999;
		startAutoplayPoi = "";

		
		// Both paints are recoloured from the active-log track colour every frame, so a colour
		// change shows on the next draw.
		radiusPainterKreis.setColor(Colors.getColor(40, globalRef.TrackColorActiveLog));
		radiusPainterKreisBlau.setColor(Colors.getColor(200, globalRef.TrackColorActiveLog));
				
		for (String poiKey : globalRef.mapCanvas.Pois.keySet())
		{
			einzelPoi = globalRef.mapCanvas.Pois.get(poiKey);	
			// CalcLlToPix writes the POI's pixel position on the current map into screenPoint.X/Y.
			screenPoint.CalcLlToPix(einzelPoi.X, einzelPoi.Y, mapView.AktuelleKarte);

			// The offset from the map centre is scaled by both factors and moved to the view
			// centre. Example: 10 px right of centre with scales 1.5 and 2 in a 480 px view gives
			// 10×3+240 = 270.
			screenPoint.X = ((screenPoint.X - mapView.CanvasPixMitte.X) * mapView.bildschirmSkalierung * globalRef.KartenScale) + (ViewWidth / 2);
			screenPoint.Y = ((screenPoint.Y - mapView.CanvasPixMitte.Y) * mapView.bildschirmSkalierung * globalRef.KartenScale) + (ViewHeight / 2);

			// Inclination draw Poi                                                                                    Winkel
			WinkelRad = (mapView.CanvasLatLongMitteWunsch.Z) * (Math.PI / 180);
			// Rotates around the view centre with Y flipped to point up, then flips back below.
			// Example: with Z = 90, a point 30 px right of centre gives newX 0 and newY 30, so it
			// ends 30 px above centre.
			newX = (int) ((screenPoint.X - (ViewWidth / 2)) * Math.cos(WinkelRad) - ((ViewHeight / 2) - screenPoint.Y) * Math.sin(WinkelRad));
			newY = (int) (((ViewHeight / 2) - screenPoint.Y) * Math.cos(WinkelRad) + (screenPoint.X - (ViewWidth / 2)) * Math.sin(WinkelRad));
			// These screen coordinates feed the rectF that MapCanvasTouchView hit-tests.
			einzelPoi.screenX = newX + ViewWidth / 2;
			einzelPoi.screenY = (ViewHeight / 2) - newY;
			
			// CyvaTra Position______________________________________________________________________________________________________________________________________________________________________________________________________
			if (einzelPoi.poiTyp == 1)
			{
				// Kreis anzeigen
				if (mapView.GpsPositionAccuracy > 0 && mapView.GpsPositionAccuracy <= 40)
				{
					// The circle is shown only for accuracies in (0, 40]. Its radius is 10 plus
					// the accuracy, times KartenScale; accuracy 20 at scale 2 gives 60 px. It is
					// drawn first as fill, then as outline.
					canvas.drawCircle(einzelPoi.screenX, einzelPoi.screenY, (float) (10 + mapView.GpsPositionAccuracy) * globalRef.KartenScale, radiusPainterKreis);
					canvas.drawCircle(einzelPoi.screenX, einzelPoi.screenY, (float) (10 + mapView.GpsPositionAccuracy) * globalRef.KartenScale, radiusPainterKreisBlau);
				}

				//Rechteck der jetztigen Position
				recDest.set(einzelPoi.screenX - hpoi_radius / 2, einzelPoi.screenY - hpoi_radius / 2, einzelPoi.screenX + hpoi_radius / 2, einzelPoi.screenY + hpoi_radius / 2);
				
				// A fresh bitmap is made per frame and recycled after it is copied into recDest.
				pfeilBitmap = Bitmap.createBitmap(hpoi_radius, hpoi_radius, Bitmap.Config.ARGB_4444);
				pfeilCanvas = new Canvas(pfeilBitmap);

				// The arrow turns by the GPS bearing minus the map rotation, around the bitmap
				// centre, so it keeps pointing the right way on a rotated map.
				if (mapView.GpsPositionBearing - mapView.CanvasLatLongMitteWunsch.Z != 0)
				{
					pfeilCanvas.rotate(mapView.GpsPositionBearing - mapView.CanvasLatLongMitteWunsch.Z, hpoi_radius / 2, hpoi_radius / 2);	
				}
				
				if (dunkel)
				{
					pfeilCanvas.drawBitmap(hpoi_dunkel, null, recPfeil, null);
				}
				else
				{
					pfeilCanvas.drawBitmap(hpoi_hell, null, recPfeil, null);
				}
				
				canvas.drawBitmap(pfeilBitmap, null, recDest, null);
				
				// Speicher wieder frei geben
				pfeilBitmap.recycle();			
			}
			else
			{					
					// Only autoplay POIs count, and only while no multimedia is active. A POI must
					// be closer to the last valid GPS fix than its own autoplayDistanz and
					// strictly closer than the best so far, so on a tie the first POI in iteration
					// order wins.
					if (einzelPoi.autoplayPoi && !globalRef.MultiMediaAktiv)
					{
						distancezuLastPosi = globalRef.mapCanvas.GpsLastValidPosition.DistanceTo(einzelPoi.koordinate());

						if (distancezuLastPosi < einzelPoi.autoplayDistanz)  
						{                                               
							if (distancezuLastPosi < shortestDistancezuLastPosi)
							{
								shortestDistancezuLastPosi = distancezuLastPosi;
								startAutoplayPoi = einzelPoi.poiId;
							}
						}           
					}

					// Integer icon-width units for centerShift: a 48 px icon gives 2, so shifts 4
					// and 18 become 8 px right and 36 px up. Icons narrower than 24 px get no
					// shift.
					nadelPoiScale = einzelPoi.iconWidth / 24;

					// Rechteck der Pois (für onTouch Event)
					einzelPoi.rectF.set(einzelPoi.screenX - (einzelPoi.iconWidth / 2) + (einzelPoi.centerShiftX * nadelPoiScale),
										einzelPoi.screenY - (einzelPoi.iconHeight / 2) - (einzelPoi.centerShiftY * nadelPoiScale),
										einzelPoi.screenX + (einzelPoi.iconWidth/ 2) + (einzelPoi.centerShiftX * nadelPoiScale),
										einzelPoi.screenY + (einzelPoi.iconHeight / 2) - (einzelPoi.centerShiftY * nadelPoiScale));

					// The icon is drawn into the same rectF used for touch hits, so the drawn area
					// and the tappable area coincide.
					canvas.drawBitmap(einzelPoi.Icon, null, einzelPoi.rectF, null);
			}
		};
		
		
		// A call is made only when the candidate differs from the last one announced.
		// lastAutoplayPoi is not cleared when no candidate is found, so the same POI found on
		// later frames does not trigger again.
		if (startAutoplayPoi.length() > 0 && (lastAutoplayPoi != startAutoplayPoi))
		{
			lastAutoplayPoi = startAutoplayPoi;
	    	globalRef.mapCanvas.callFunction(44, 0, startAutoplayPoi);    
		}
	}
}

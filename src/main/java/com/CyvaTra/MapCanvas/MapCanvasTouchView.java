/*
 * Turns touches and keys on a layer above the map into pans, pinch zooms and POI detail screens.
 * While the manager reports a locked display, every touch and key only asks to unlock it. A down
 * touch first hit-tests the POI rectangles last drawn by MapCanvasPoiView. If none is hit a drag
 * starts: move events shift the map and POI views by layout, and release converts the pixel shift
 * back into coordinates and requests a new map centre. A second finger switches to pinch zoom,
 * scaled live on move and committed by pinchZoomPressed on release. setViewInfos must be called
 * before any input arrives.
 */
package com.CyvaTra.MapCanvas;

import Records.GlobalRef;
import Records.PoiDetailRecord2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.FloatMath;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.CyvaTra.CyvaTra;
import com.CyvaTra.Ko;
import com.CyvaTra.PoiBeschrieb.PoiBeschrieb;
import com.CyvaTra.R;
import com.CyvaTra.TourBeschrieb.TourBeschriebFotos;
import com.CyvaTra.TourBeschrieb.TourBeschriebTxt;

public class MapCanvasTouchView extends View
{
	GlobalRef globalRef;
	MapCanvasManager mapCanvas;
	MapCanvasMapView mapView;
	MapCanvasPoiView poiView;

	int iOffset;                               //int
	float oldDist = 0;                         //float
	/**
	 * Current gesture: set to move on every down, switched to zoom by a second finger, and reset
	 * to move on release.
	 */
	int touchMode = 0;                         //int
	static final int TouchMode_Non = 0;        //int
	static final int TouchMode_Move = 1;       //int
	static final int TouchMode_Zoom = 2;       //int
	Ko touchStartLocation;                     //Ko
	/**
	 * Copy of the map centre (including its rotation in Z) taken at touch-down; the release
	 * computes the new centre from it, not incrementally.
	 */
	Ko DragStartCanvasPixMitte;                //Ko
	/**
	 * Map scale before a zoom started, handed to pinchZoomPressed on release.
	 */
	float vorZoomBildschirmSkalierung = 1;     //float
	/**
	 * When true, one-finger horizontal motion drives zoom instead of panning; nothing shown here
	 * sets it.
	 */
	boolean ZOOM_Simulation = false;           //boolean
	
	
	public MapCanvasTouchView(Context context)
	{
		super(context);
		initMapView();
	}
	
	public MapCanvasTouchView(Context context, AttributeSet attrs) 
	{
		super(context, attrs);
		initMapView();
	}

	public MapCanvasTouchView(Context context, AttributeSet ats, int defaultStyle) 
	{
		super(context, ats, defaultStyle);
		initMapView();
	}
	
	protected void initMapView() 
	{
		globalRef = CyvaTra.getInstance().globalRef;

		DragStartCanvasPixMitte = new Ko();  
		touchStartLocation = new Ko();

		// Focus is needed so onKeyDown receives hardware keys.
		requestFocus();
		setFocusableInTouchMode(true);
	}
	
	
	//___ onTouchEvent ___
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		touchEvents(event);  
		
		// Always returns true; on Android a view that doesn't consume ACTION_DOWN receives no
		// further events of that gesture.
		return true;
	}
	
	//___ onKeyDown ___
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{
		return keyEvents(keyCode, event);
	}
	
	public void setViewInfos(MapCanvasManager MapCanvas, MapCanvasPoiView PoiView, MapCanvasMapView MapView)
	{
		mapCanvas = MapCanvas;
		poiView = PoiView;
		mapView = MapView;
	}
	
	
	/**
	 * 4 and 82 are Android's BACK and MENU key codes. Back recentres on the last GPS position and
	 * is consumed, so it does not leave the activity. Any other key returns what the View
	 * superclass reports. A locked display consumes every key.
	 */
	private boolean keyEvents(int keyCode, KeyEvent event)
	{
		boolean bReturn = true;
		
		if (mapCanvas.DisplayLocked)
		{
			mapCanvas.askUnlockingDisplay();
		}
		else
		{
			super.onKeyDown(keyCode, event);

			if (keyCode == 4)    //= BackButton
			{	
				mapCanvas.goToLastGpsPosition();
			}
			else
			{
				if (keyCode == 82)   //= MenuButton
				{
					globalRef.mapCanvasActivity.showMainMenu();
				}
				else
				{
					bReturn = super.onKeyDown(keyCode, event);
				}
			}
		}
		
		return bReturn;
	}

	
	private void touchEvents(MotionEvent event)
	{
		int action = event.getAction();          //int

		//Mehrere Fingerbewegungen werden als Kode interpretiert welcher sich vor den ACTION (action & MotionEvent.ACTION_-Kure) befindet
		int actionCode = action & MotionEvent.ACTION_MASK;
		
		if (mapCanvas.DisplayLocked)
		{
			mapCanvas.askUnlockingDisplay();
		}
		else
		{
			switch (actionCode)
			{
				case MotionEvent.ACTION_DOWN:
					//Beginn einer Bewegung
					
					boolean poiSelect = false;
					// Every new gesture starts in move mode and records the centre and finger
					// position it is measured against.
					touchMode = TouchMode_Move;
					DragStartCanvasPixMitte.CopyFrom(mapView.CanvasPixMitte);
					
					touchStartLocation.X = event.getX(0);
					touchStartLocation.Y = event.getY(0);


					// Only types 2 and 3 are tappable, and the first hit in iteration order wins.
					// break leaves this for loop, not the switch. Type 2 opens PoiBeschrieb with
					// request code 7. Type 3 opens the photo screen (code 0) when photos exist, or
					// the text screen (code 3) otherwise.
					for (String poiKey : globalRef.mapCanvas.Pois.keySet())                   
					{
						Poi einzelPoi = globalRef.mapCanvas.Pois.get(poiKey);
						
						if (einzelPoi.poiTyp == 2)
						{
							if (einzelPoi.rectF.contains((float) touchStartLocation.X, (float) touchStartLocation.Y))
							{
								poiSelect = true;
							
								// POIBeschrieb	
								Intent intent = new Intent(globalRef.mapCanvasActivity, PoiBeschrieb.class);	  
								
								Bundle extras = new Bundle();  
								extras.putInt("BackButtonTitle", R.string.sz_Karte_);
								extras.putString("PoiId", einzelPoi.poiId);
								intent.putExtras(extras);
								
								globalRef.mapCanvasActivity.startActivityForResult(intent, 7);
								break;  
							}
						}
						else if (einzelPoi.poiTyp == 3)
						{
							if (einzelPoi.rectF.contains((float) touchStartLocation.X, (float) touchStartLocation.Y))
							{
								poiSelect = true;
							
								// Assumes PoisDetails holds an entry under every type-3 POI id.
								PoiDetailRecord2 poiDetail = globalRef.PoisDetails.get(einzelPoi.poiId);
																	
								if (poiDetail.fotosVorhanden)
								{
									//POI Fotos
							    	Intent intent = new Intent(globalRef.mapCanvasActivity, TourBeschriebFotos.class);
									
							    	Bundle extras = new Bundle();
									extras.putString("BackButtonTitle", globalRef.getString(R.string.sz_Karte_));
									extras.putString("LocalPfad", "Multimedia_");
									extras.putString("fotoUrls", poiDetail.fotoPfade);
									extras.putString("fotoLegenden", poiDetail.fotoLegenden);
									extras.putString("audioPfad", poiDetail.audioPfad);
									extras.putString("textToShow", poiDetail.Beschrieb);
									extras.putString("Id", einzelPoi.poiId); 
									extras.putString("Titel", poiDetail.Titel); 
									intent.putExtras(extras);
									
									globalRef.mapCanvasActivity.startActivityForResult(intent, 0);
									break;
								}
								else
								{
									//POI Text
								    Intent intent = new Intent(mapView.getContext(), TourBeschriebTxt.class);
								    
								    Bundle extras = new Bundle();
									extras.putString("BackButtonTitle", globalRef.getString(R.string.sz_Karte_));
									extras.putString("Beschrieb", poiDetail.Beschrieb);
									extras.putString("Titel", poiDetail.Titel); 
									intent.putExtras(extras);
									
								    globalRef.mapCanvasActivity.startActivityForResult(intent, 3);
								    break;
								}
							}
						}
					}
					
					// A tap on a POI never starts a drag, so the move and up events of that
					// gesture do nothing to the map.
					if (!poiSelect)
					{
						mapView.DragInProgress = true;  //Nur wenn ein Poi nicht angeklickt wurde

						if (ZOOM_Simulation == true)
						{
							vorZoomBildschirmSkalierung = mapView.bildschirmSkalierung;
							oldDist = event.getX(0);
						}
					}
					
					break;
		        
		        
					//Bewegung beendet
		        case MotionEvent.ACTION_UP:
		        case MotionEvent.ACTION_OUTSIDE:
		        case MotionEvent.ACTION_CANCEL:
		        	
		            // Up, outside and cancel are all treated as the end of a gesture, and only
		            // when a drag was started.
		            if (mapView.DragInProgress)
		            {
		            	if (touchMode == TouchMode_Move)
		                {
				            if (ZOOM_Simulation == false)
				            {		            
				            	Ko DragShiftPix;             //Ko
				            	// The finger shift is divided by both scales to get map pixels,
				            	// inverting MapCanvasPoiView's projection. Example: 60 px right at
				            	// scales 2 and 1.5 gives 20, so the centre moves 20 map pixels
				            	// left and the map follows the finger.
				            	DragShiftPix = new Ko(event.getX(0) - touchStartLocation.X, event.getY(0) - touchStartLocation.Y);
					            
					            DragShiftPix.X = DragShiftPix.X / (globalRef.KartenScale * mapView.bildschirmSkalierung);
					            DragShiftPix.Y = DragShiftPix.Y / (globalRef.KartenScale * mapView.bildschirmSkalierung);
					            
				                Ko NeuerMittelpunkt = new Ko();
				                NeuerMittelpunkt.X = DragStartCanvasPixMitte.X - DragShiftPix.X;
				                NeuerMittelpunkt.Y = DragStartCanvasPixMitte.Y - DragShiftPix.Y;
					                
				                //Moving while having a slope in map
				                if (DragStartCanvasPixMitte.Z != 0)
				                {
			                		double WinkelRad = (DragStartCanvasPixMitte.Z) * (Math.PI / 180);
					                int newX = (int) ((DragShiftPix.X) * Math.cos(WinkelRad) - (DragShiftPix.Y) * Math.sin(WinkelRad));
					                int newY = (int) ((DragShiftPix.Y) * Math.cos(WinkelRad) + (DragShiftPix.X) * Math.sin(WinkelRad));
					                NeuerMittelpunkt.X = DragStartCanvasPixMitte.X - newX;
					                NeuerMittelpunkt.Y = DragStartCanvasPixMitte.Y - newY;
				                }
				                
				                Ko Ll = new Ko();			                
				                // DragInProgress is cleared before the request, so a later move
				                // event can no longer shift the views.
				                Ll.CalcPixToLl(NeuerMittelpunkt.X, NeuerMittelpunkt.Y, mapView.AktuelleKarte);
				                
					            mapView.DragInProgress = false;
					            mapView.RequestNewMapCenter(Ll.X, Ll.Y, 0, true, false);
				            }
				            else
				            {
				            	mapView.DragInProgress = false;
				            	mapView.ZoomInProgress = false;
				            	mapView.pinchZoomPressed(vorZoomBildschirmSkalierung);
				            }
		                }
		            
		                // A pinch commits the zoom against the scale saved when the second finger
		                // went down.
		                if (touchMode == TouchMode_Zoom) //Zoomen mit Zoom Werkzeugen
		                {
			            	mapView.DragInProgress = false;
			            	mapView.ZoomInProgress = false;
			            	mapView.pinchZoomPressed(vorZoomBildschirmSkalierung);
		                }

		               	touchMode = TouchMode_Move;
			        }
	               	break;
		            
		        // spacing is 0 with one pointer, so zoom mode starts only when two fingers are
		        // more than 10 px apart; otherwise the gesture stays a drag.
		        case MotionEvent.ACTION_POINTER_DOWN:
		          	//Weiterer Finger wird gedrückt
		        	
		        	oldDist = spacing(event);
		            
			        if (oldDist > 10f)
			        {
			        	vorZoomBildschirmSkalierung = mapView.bildschirmSkalierung;
			                touchMode = TouchMode_Zoom;
			        }
			    break;
		            
		        // Only acts while a drag is in progress; the views are shifted visually here, and
		        // the map is recentred only on release.
		        case MotionEvent.ACTION_MOVE:
				    if (mapView.DragInProgress)
		            {
			            if (touchMode == TouchMode_Move)
			            {
				        	if (ZOOM_Simulation == false)
				        	{ 
					        	// The first move of a drag switches the manager to manual panning
					        	// once.
					        	if (mapCanvas.CanvasManuellSchieben == false)
					        	{
					        		mapCanvas.switchToManuellSchieben();
					        	}

				            	// Move rectangles
					        	Ko delta = new Ko(event.getX(0) - touchStartLocation.X, event.getY(0) - touchStartLocation.Y);
					            // Both views get the same offset from the start point, so POIs
					            // stay aligned with the map during the drag.
					            mapView.layout((int) delta.X, (int) delta.Y, mapView .ViewWidth, mapView.ViewHeight);
					            poiView.layout((int) delta.X, (int) delta.Y, poiView.ViewWidth, poiView.ViewHeight);
				        	}
			                    else
			                    {
			                            //Zoom Simulation
			                    			float newDist = oldDist - event.getX(0);
			                    			// Example: started at x 100 and now at 200, newDist is
			                    			// −100 and the scale is 2 + 0.5 = 2.5.
			                    			float ZoomScale = 2 - newDist / event.getX(0);
			                    			mapView.ZoomInProgress = true;
			                    			mapView.scaleView(ZoomScale);
			                    }
			            }

			            if (touchMode == TouchMode_Zoom)
			            {
			        	 //Zoomen mit Zoom Werkzeugen
			        		float newDist = spacing(event);   //float
			            
				            if (newDist > 10f)
				            {
				            	// The scale is the ratio to the starting spacing, so 100 px to 150
				            	// px gives 1.5. Spacings of 10 px or less are ignored, so a finger
				            	// being lifted doesn't collapse the zoom.
				            	float ZoomScale = newDist / oldDist ;
				            	mapView.ZoomInProgress = true;
				            	mapView.scaleView(ZoomScale);   
				            }
			            }
		            }
				    break;
		        }	            
		}
	}

	
	//Liefert Distanz der 1. und 2. Finger in Pixel für PINCH multitouch Zoom
	private float spacing(MotionEvent event) 
	{
		// Returns the Euclidean distance between pointers 0 and 1, or 0 when only one pointer is
		// down.
		float x;
		float y;
		float fReturn = 0;
		   
		if (event.getPointerCount() > 1)
		{
			x = event.getX(0) - event.getX(1);
		    y = event.getY(0) - event.getY(1);

		    fReturn = FloatMath.sqrt(x * x + y * y);
		}
		
		return fReturn;
	}
}

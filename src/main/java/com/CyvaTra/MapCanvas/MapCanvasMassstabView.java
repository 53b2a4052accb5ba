/*
 * Draws a map scale bar: a translucent box with a label such as "1:25'000 - 300 m" above a white
 * line with tick marks at both ends. setNewMassstab turns a metres-per-pixel value into a rounded
 * bar length, stores the pixel width in iBreite and the label in MstFullText, then posts a redraw;
 * onDraw only reads those fields. Sizes scale with globalRef.KartenScale, and nothing is drawn
 * while globalRef.MassstabAnzeigen is off.
 */
package com.CyvaTra.MapCanvas;

import Records.GlobalRef;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.CyvaTra.CyvaTra;

public class MapCanvasMassstabView extends View {

	GlobalRef globalRef;
	String MstFullText = "1:200'000 - 1200 m";
	Paint mPaint;
	Rect boxBounds;
	int iBreite=115;
	int iMargin=0;
	int iSpace=0;
	int iLinienDicke=0;
	int iTextSize=0;
	float w=0;
	int linieX=0;
	int linieY=0;
	
	/**
	 * The margin is set before initMstView so that linieX includes it; the AttributeSet
	 * constructors keep a margin of 0.
	 */
	public MapCanvasMassstabView(Context context, int _iMargin) {
		super(context);
		iMargin=_iMargin;
		initMstView();
	}

	public MapCanvasMassstabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initMstView();
	}

	public MapCanvasMassstabView(Context context, AttributeSet ats, int defaultStyle) {
		super(context, ats, defaultStyle);
		initMstView();
	}

	// ---------------------------------------------------------
	// Initialisierung: Paint, Masse, Defaultmassstab
	protected void initMstView()
	{
      
		globalRef = CyvaTra.getInstance().globalRef;
      
		setFocusable(true);
		
	    iTextSize = (int)(12*globalRef.KartenScale);
	    iSpace = (int)(1*globalRef.KartenScale);
	    iLinienDicke = (int)(2*globalRef.KartenScale);
	    
		mPaint = new Paint();
		mPaint.setAntiAlias(true);
		mPaint.setTextSize(iTextSize);		
		boxBounds = new Rect();
		linieX = iMargin + iSpace + iLinienDicke;
		linieY = iTextSize + iSpace*2 + iLinienDicke;
		
		// Defaultwert
		setNewMassstab("1:25'000", 2.5, 1);
	
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
	{
		int width = measure(widthMeasureSpec);
		// Height holds the label, the margin, four spacings and the line thickness.
		int height = iTextSize + iMargin + iSpace*4 + iLinienDicke;
		height = measure(height);
        setMeasuredDimension(width, height);  
	}

	// Höhe und Breite zu messen.
	 private int measure(int measureSpec) 
	 {
		 return MeasureSpec.getSize(measureSpec);
	 }  

	 
	 /***
	  * Set massstab text, width
	  * 
	  * @param m	Text, z.B. 1:25'000
	  * @param w	Meter pro Pixel
	  * @param bildschirmSkalierung
	  */
	 
	 public void setNewMassstab(String m, double w, float bildschirmSkalierung)
	 {
		 int iMeter;
		 int iMeterGerundet;
		 
		 // Breite des Balkens
		 iBreite = 115;
		 
		 // Meter des Mst Balkens
		 iMeter = (int) (iBreite * w / bildschirmSkalierung);
		 iMeterGerundet = iMeter;

		 // Gerundet
		 if (iMeter<9)
		 {
			 // Each branch rounds up to the next multiple of its step, adding a full step even
			 // when iMeter is already a multiple.
			 iMeterGerundet = 1*(iMeter/1)+1;
		 }
		 else
		 {
			 if (iMeter<99)
			 {
				 iMeterGerundet = 10*(iMeter/10)+10;
			 }
			 else
			 {
				 if (iMeter<999)
				 {
					 iMeterGerundet = 100*(iMeter/100)+100;
				 }
				 else
				 {
					 if (iMeter<9999)
					 {
						 iMeterGerundet = 100*(iMeter/100)+100;
					 }
					 else
					 {
						 if (iMeter<99999)
						 {
							 iMeterGerundet = 10000*(iMeter/10000)+10000;
						 }
						 else
						 {
							 if (iMeter<99999)
							 {
								 iMeterGerundet = 10000*(iMeter/10000)+10000;
							 }
							 else
							 {
								 if (iMeter<9999999)
								 {
									 iMeterGerundet = 100000*(iMeter/100000)+100000;
								 }
								 else
								 {
									 if (iMeter<99999999)
									 {
										 iMeterGerundet = 10000000*(iMeter/10000000)+10000000;
								 	}
								 }
							 }
						 }
					 }
				 }
			 }
		 }
		 // Breite, in Pixel
		 iBreite = (int) (iMeterGerundet / (w/bildschirmSkalierung));
		 iBreite=(int)(iBreite*globalRef.KartenScale);
		 
		 // Display text
		 if (iMeterGerundet<10000)
			 this.MstFullText = String.format("%s - %d m", m, iMeterGerundet);
		 else
			 if (iMeterGerundet<100000)
				 this.MstFullText = String.format("%s - %d km", m, iMeterGerundet/1000);
			 else
				 this.MstFullText = String.format("%d km", iMeterGerundet/1000);
	
		 postInvalidate();
	 }
	 
	 
	
	@Override
	protected void onDraw(Canvas canvas) 
	{
		
		canvas.drawColor(Color.TRANSPARENT);
		if (!globalRef.MassstabAnzeigen) return;		// Einstellung "Massstab anzeigen"
		mPaint.setColor(0x99a3a3a3);
		
		boxBounds.left=iMargin;
		boxBounds.right=iMargin+iBreite+1;
		// boxBounds.top is never set and stays 0, so the box spans from the top edge down to just
		// below the line.
		boxBounds.bottom=iTextSize+iSpace*3 + iLinienDicke;
		canvas.drawRect(boxBounds,mPaint);
		
		w = mPaint.measureText(MstFullText, 0, MstFullText.length());
		w=(iBreite-(int)w)/2;
		mPaint.setColor(0xffffffff);
		canvas.drawText(MstFullText, iMargin+w, iTextSize, mPaint);
		
		mPaint.setColor(0xe5ffffff);
		mPaint.setStrokeWidth(iLinienDicke);
		// The end ticks are a fixed 6 px tall, independent of KartenScale.
		canvas.drawLine(linieX, linieY-6, linieX, linieY, mPaint);
		canvas.drawLine(linieX, linieY, iMargin+iBreite-iSpace*2, linieY, mPaint);
		canvas.drawLine(iMargin+iBreite-iSpace*2, linieY, iMargin+iBreite-iSpace*2, linieY-6, mPaint);
	}

}

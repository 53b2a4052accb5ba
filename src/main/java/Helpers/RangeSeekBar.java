/*
 * Draws a horizontal track with two round handles and lets the user drag them to choose a
 * sub-range of absoluteMin..absoluteMax. Handle positions are kept as fractions 0..1 with normMin
 * never above normMax, and are mapped to pixels with griffRadius as the inset at both ends. Values
 * go back to T through wertVon: rounded for Integer bounds, a Double for any other bound type. A
 * touch-down picks the nearer handle, and each move goes through griffBewegen, which clamps the
 * handle against the other one, redraws and reports both values.
 */
package Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.widget.ImageView;

//Schieberegler mit zwei Griffen fuer einen Bereich (Minimum, Maximum) zwischen absoluteMin und absoluteMax
public class RangeSeekBar<T extends Number> extends ImageView
{
	public interface OnRangeSeekBarChangeListener<T>
	{
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue);
	}

	private final T absoluteMin;
	private final T absoluteMax;
	//Griffpositionen 0..1
	private double normMin = 0.0;
	private double normMax = 1.0;
	//0 = kein Griff, 1 = Minimum, 2 = Maximum
	private int aktiverGriff = 0;
	private OnRangeSeekBarChangeListener<T> listener;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float griffRadius;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context)
	{
		super(context);
		absoluteMin = absoluteMinValue;
		absoluteMax = absoluteMaxValue;
		// Handle radius of 14 dp, also used as the track inset, so a handle at 0 or 1 is still
		// drawn fully inside the view.
		griffRadius = 14 * context.getResources().getDisplayMetrics().density;
		setFocusable(true);
	}

	public void setSelectedMinValue(T value)
	{
		// Clamped against the current maximum: with bounds 0..100 and the maximum at 50,
		// setSelectedMinValue(70) gives normMin 0.5. When both move up, set the maximum first.
		normMin = Math.max(0.0, Math.min(normieren(value), normMax));
		invalidate();
	}

	public void setSelectedMaxValue(T value)
	{
		normMax = Math.min(1.0, Math.max(normieren(value), normMin));
		invalidate();
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> l)
	{
		listener = l;
	}

	private double normieren(T value)
	{
		double bereich = absoluteMax.doubleValue() - absoluteMin.doubleValue();
		// Equal bounds would divide by zero, so every value then maps to position 0.
		if (bereich == 0)
			return 0.0;
		return (value.doubleValue() - absoluteMin.doubleValue()) / bereich;
	}

	//Normierten Wert in den Zahlentyp der Grenzen zurueckrechnen (Integer gerundet)
	@SuppressWarnings("unchecked")
	private T wertVon(double norm)
	{
		// Example: Integer bounds 0..10 and norm 0.37 give 3.7, returned as 4.
		double wert = absoluteMin.doubleValue() + norm * (absoluteMax.doubleValue() - absoluteMin.doubleValue());
		if (absoluteMin instanceof Integer)
			return (T) Integer.valueOf((int) Math.round(wert));
		return (T) Double.valueOf(wert);
	}

	private float normZuPix(double norm)
	{
		// With width 228 and radius 14 the track is 200 px wide, so norm 0.5 maps to 14 + 100 =
		// 114.
		return (float) (griffRadius + norm * (getWidth() - 2 * griffRadius));
	}

	private double pixZuNorm(float x)
	{
		double breite = getWidth() - 2 * griffRadius;
		// A view not yet laid out maps every x to 0; touches beyond the track ends are clamped to
		// 0 or 1.
		if (breite <= 0)
			return 0.0;
		return Math.max(0.0, Math.min(1.0, (x - griffRadius) / breite));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int breite = (int) (200 * getResources().getDisplayMetrics().density);
		// The 200 dp default applies only to UNSPECIFIED; AT_MOST and EXACTLY both take the
		// offered width, while the height keeps 2.5 radii unless it is given exactly.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED)
			breite = MeasureSpec.getSize(widthMeasureSpec);
		int hoehe = (int) (griffRadius * 2.5f);
		if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.EXACTLY)
			hoehe = MeasureSpec.getSize(heightMeasureSpec);
		setMeasuredDimension(breite, hoehe);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float mitteY = getHeight() / 2f;
		float xMin = normZuPix(normMin);
		float xMax = normZuPix(normMax);

		//Balken, gewaehlter Bereich blau
		paint.setStyle(Paint.Style.FILL);
		paint.setStrokeWidth(griffRadius / 3);
		paint.setColor(Color.GRAY);
		canvas.drawLine(griffRadius, mitteY, getWidth() - griffRadius, mitteY, paint);
		paint.setColor(Color.rgb(51, 181, 229));
		canvas.drawLine(xMin, mitteY, xMax, mitteY, paint);

		//Griffe
		for (float x : new float[] { xMin, xMax })
		{
			paint.setStyle(Paint.Style.FILL);
			paint.setColor(Color.WHITE);
			canvas.drawCircle(x, mitteY, griffRadius - 1, paint);
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(2);
			paint.setColor(Color.DKGRAY);
			canvas.drawCircle(x, mitteY, griffRadius - 1, paint);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		if (!isEnabled())
			return false;
		float x = event.getX();
		switch (event.getActionMasked())
		{
			case MotionEvent.ACTION_DOWN:
				//Der naehere Griff wird bewegt; bei gleicher Lage der, der sich noch bewegen kann
				float dMin = Math.abs(x - normZuPix(normMin));
				float dMax = Math.abs(x - normZuPix(normMax));
				// When both handles overlap, dMin equals dMax; a touch left of them takes the
				// minimum, otherwise the maximum.
				if (dMin < dMax || (dMin == dMax && x < normZuPix(normMin)))
					aktiverGriff = 1;
				else
					aktiverGriff = 2;
				// Keeps a scrolling parent from taking over the drag.
				if (getParent() != null)
					getParent().requestDisallowInterceptTouchEvent(true);
				griffBewegen(x);
				return true;
			case MotionEvent.ACTION_MOVE:
				griffBewegen(x);
				return true;
			case MotionEvent.ACTION_UP:
				griffBewegen(x);
				aktiverGriff = 0;
				return true;
			case MotionEvent.ACTION_CANCEL:
				aktiverGriff = 0;
				return true;
		}
		return super.onTouchEvent(event);
	}

	private void griffBewegen(float x)
	{
		double norm = pixZuNorm(x);
		// After UP or CANCEL no handle is active, so a stray move changes nothing.
		if (aktiverGriff == 0)
			return;
		//Liegen beide Griffe aufeinander, bewegt sich der in Zugrichtung
		if (normMin == normMax && norm != normMin)
			aktiverGriff = (norm < normMin) ? 1 : 2;
		if (aktiverGriff == 1)
			norm = Math.min(norm, normMax);
		else
			norm = Math.max(norm, normMin);
		double alt = (aktiverGriff == 1) ? normMin : normMax;
		// Returning early here means the listener hears only real changes.
		if (norm == alt)
			return;
		if (aktiverGriff == 1)
			normMin = norm;
		else
			normMax = norm;
		invalidate();
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(this, wertVon(normMin), wertVon(normMax));
	}
}

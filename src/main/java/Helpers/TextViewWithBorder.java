/*
 * A TextView that strokes a rectangle around its visible area; setBorder sets the stroke width and
 * color, which default to 0 and white.
 */
package Helpers;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.TextView;

public class TextViewWithBorder extends TextView {

  int BorderColor;
  int BorderWidth;

  public TextViewWithBorder(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs,defStyleAttr);
    init();
  }

  public TextViewWithBorder(Context context, AttributeSet attrs) {
    super(context, attrs);
    init();
  }

  public TextViewWithBorder(Context context) {
    super(context);
    init();
  }

  private void init() {
    BorderWidth=0;
    BorderColor=Color.WHITE;
  }

  public void setBorder(int width,int color){
    BorderWidth=width;
    BorderColor=color;
  }

  /**
   * The border is drawn after super.onDraw so that it lies on top of the text and background.
   */
  @Override
  protected void onDraw(Canvas canvas) {
    super.onDraw(canvas);

    Rect r = new Rect();
    Paint paint = new Paint();
    paint.setStyle(Paint.Style.STROKE);

    paint.setColor(BorderColor);
    // A width of 0 makes Paint draw a one-pixel hairline, so a border shows even before setBorder
    // is called.
    paint.setStrokeWidth(BorderWidth);
    this.getLocalVisibleRect(r);
    canvas.drawRect(r, paint);
  }
}

/*
 * A RadioButton that paints itself. onDraw fills the bounds with a background chosen by checked
 * state: the drawable resource when one is set, or a built-in top-to-bottom gradient when it is 0.
 * It then draws the label centred with a matching colour. onSizeChanged caches the horizontal
 * centre that onDraw uses, and onMeasure replaces the measured height with buttonHeight.
 * super.onDraw is not called, so the usual radio indicator and text are not drawn.
 */
package com.lorsavia.android.Whistler.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class SegmentedControlButton extends RadioButton {
  
  /**
   * A resource id of 0 means none, and onDraw falls back to the built-in gradient.
   */
  private int checkedDrawableResource = 0;
  private int uncheckedDrawableResource = 0;
  /**
   * Stays 0 until setButtonHeight is called, and onMeasure then reports a height of 0.
   */
  private int buttonHeight = 0;
  
  private float textX;

  public SegmentedControlButton(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public SegmentedControlButton(Context context) {
    super(context);
  }

  public SegmentedControlButton(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }
  
  public void setCheckedDrawableResource(int resource) {
    this.checkedDrawableResource = resource;
  }
  
  public void setUncheckedDrawableResource(int resource) {
    this.uncheckedDrawableResource = resource;
  }
  
  public void setButtonHeight(int height) {
    this.buttonHeight = height;
  }
  
  @Override
  public void onDraw(Canvas canvas) {
    String text = getText().toString();
    
    // A new Paint is built on every draw from the button's text size and typeface.
    Paint textPaint = new Paint();      
    textPaint.setAntiAlias(true);
    textPaint.setTextSize(this.getTextSize());
    textPaint.setTextAlign(Paint.Align.CENTER);
    textPaint.setTypeface(this.getTypeface());

    // Center the text vertically using the width of "x" and the height of the view
    float textY = textPaint.measureText("x") + (getHeight() / 2);

    // Draw the background and pick the text colour
    if (isChecked()) {
      Drawable checked;
      if (this.checkedDrawableResource != 0) {
        // The drawable is loaded from resources again on every draw, and its bounds are set to the
        // whole view.
        checked = getResources().getDrawable(this.checkedDrawableResource);
        checked.setBounds(0, 0, getWidth (), getHeight());
        checked.draw(canvas);
        textPaint.setColor(0xffffffff);
      } else {
        checked = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xffdcdcdc, 0xff111111 });
        checked.setBounds(0, 0, getWidth (), getHeight());
        checked.draw(canvas);
        textPaint.setColor(0xffffffff);
      }
      
    } else {
      Drawable unchecked;
      if (this.uncheckedDrawableResource != 0) {
        unchecked = getResources().getDrawable(this.uncheckedDrawableResource);
        unchecked.setBounds(0, 0, getWidth (), getHeight());
        unchecked.draw(canvas);
        textPaint.setColor(0xff666666);
      } else { 
        unchecked = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0xffa5a5a5, 0xff000000 });
        unchecked.setBounds(0, 0, getWidth (), getHeight());
        unchecked.draw(canvas);
        textPaint.setColor(0xffcccccc);
      }
    }
    
    // Draw the text to the canvas
    canvas.drawText(text, this.textX, textY, textPaint);
  }
  
  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    // Adjust the text's center position by half the width
    this.textX = (float) w * 0.5f;
   }
  
  @Override
  protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    // Keeps the width the RadioButton measured but overrides the height it computed.
    setMeasuredDimension(getMeasuredWidth(), this.buttonHeight);
  }
}

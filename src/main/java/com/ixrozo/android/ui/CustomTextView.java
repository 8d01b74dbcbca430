/*
 * Draws one line of text in a view whose height comes from the parent and whose width follows the
 * text. onMeasure sizes both paints from the given height and measures the text to fix an exact
 * width. onDraw then paints the text in white, or in the orange color resource while the view is
 * selected. Either method creates the paints on first use, and setText forces a new measure and
 * redraw.
 */
package com.ixrozo.android.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.ixrozo.android.shotcontrol.R;

public class CustomTextView extends View {
	public String textValue = "Label";
	Rect size = new Rect();
    Paint textPaint = null;
    Paint selectedPaint = null;
    
    int margin=0;
    int measuredHeight = 0;
    int textSize = 0;

	public CustomTextView(Context context) {
		super(context);
	}

	public CustomTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
		if (textPaint == null) {initPaint();}

		measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// A margin of 20% of the height is kept above and below the text, so the text size is the
		// remaining 60%. For example, a height of 50 gives a margin of 10 and a text size of 30.
		margin = (int) Math.round(measuredHeight * 0.2);
		
		textSize  = measuredHeight - margin - margin;
		
		textPaint.setTextSize(textSize);
		selectedPaint.setTextSize(textSize);
		
		// Calculate text bounds to set desired width
		textPaint.getTextBounds(textValue, 0, textValue.length(), size);

		// The width is the text's right bound plus one height of padding on each side. For
		// example, a right bound of 80 with a height of 50 gives 180. onDraw starts the text at x
		// = measuredHeight to match the left padding.
		super.onMeasure(
		        MeasureSpec.makeMeasureSpec(size.right + measuredHeight + measuredHeight, MeasureSpec.EXACTLY),
		        heightMeasureSpec);
    }
	
	@Override
	public void onDraw(Canvas c) {
		if (textPaint == null) {initPaint();}
		
		if (isSelected()) {
			// The baseline sits one margin above the bottom edge.
			c.drawText(textValue, measuredHeight, getHeight()-margin, selectedPaint);
		} else {
			c.drawText(textValue, measuredHeight, getHeight()-margin, textPaint);
		}
	}
	
	public void initPaint() {
		textPaint = new Paint(); 
		textPaint.setStyle(Paint.Style.STROKE);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.LEFT);
		textPaint.setAntiAlias(true);
		
		selectedPaint = new Paint();
		selectedPaint.setStyle(Paint.Style.STROKE);
		selectedPaint.setColor(getContext().getResources().getColor(R.color.icsOrange));
		selectedPaint.setTextAlign(Paint.Align.LEFT);
		selectedPaint.setAntiAlias(true);
	}
	
	public void setText(String val) {
		this.textValue = val;
		// requestLayout is needed because the width depends on the text; invalidate alone would
		// only redraw at the old width.
		requestLayout();
		invalidate();
	}

	public String getText() {
		return this.textValue;
	}

}

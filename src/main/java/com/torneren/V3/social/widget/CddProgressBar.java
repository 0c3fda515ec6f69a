/*
 * Draws a circular progress ring with the percentage text in its center. setProgress stores the
 * value and calls invalidate, so onDraw repaints from it.
 */
package com.torneren.V3.social.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环下载进度：灰色底环、白色进度弧，中间显示百分比
 */
public class CddProgressBar extends View {

	private Paint ringPaint;
	private Paint textPaint;
	private RectF ringRect = new RectF();
	private int progress;

	public CddProgressBar(Context context) {
		this(context, null);
	}

	public CddProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		ringPaint.setStyle(Paint.Style.STROKE);
		ringPaint.setStrokeWidth(3 * density);
		textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		textPaint.setColor(Color.WHITE);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(12 * density);
	}

	/**
	 * @param progress 0..100
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float stroke = ringPaint.getStrokeWidth();
		// Subtracting the stroke width keeps the whole stroke inside the view: a 100x80 view with
		// a 3px stroke gives size 77, left 11.5 and top 1.5.
		float size = Math.min(getWidth(), getHeight()) - stroke;
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		ringRect.set(left, top, left + size, top + size);
		ringPaint.setColor(0x66FFFFFF);
		canvas.drawOval(ringRect, ringPaint);
		ringPaint.setColor(Color.WHITE);
		// The sweep starts at the top (-90 degrees) and runs clockwise. Progress 25 gives 360 * 25
		// / 100f = 90 degrees, and the float divisor avoids integer truncation.
		canvas.drawArc(ringRect, -90, 360 * progress / 100f, false, ringPaint);
		// Offsetting by half of descent + ascent centers the text vertically on the middle of the
		// view.
		float textY = getHeight() / 2 - (textPaint.descent() + textPaint.ascent()) / 2;
		canvas.drawText(progress + "%", getWidth() / 2, textY, textPaint);
	}
}

/*
 * Draws a filled circle in circleColor with a single line of white text centered on it. setText
 * and setCircleColor redraw the view, and null text is drawn as empty.
 */
package com.gartevo.fcc.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 没有头像时显示的圆形图标：底色加一个字（一般是名字的最后一个字）。
 */
public class CircleView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private String text = "";
	private int circleColor = Color.parseColor("#2ba0fb");

	public CircleView(Context context) {
		super(context);
	}

	public CircleView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircleView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setText(String text) {
		this.text = text == null ? "" : text;
		invalidate();
	}

	public void setCircleColor(int color) {
		this.circleColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// The radius fits the smaller side, and the text size equals the radius, so the text
		// scales with the view.
		float r = Math.min(getWidth(), getHeight()) / 2f;
		paint.setColor(circleColor);
		canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, r, paint);
		paint.setColor(Color.WHITE);
		paint.setTextSize(r);
		paint.setTextAlign(Paint.Align.CENTER);
		// Ascent is negative, so subtracting half of descent plus ascent moves the baseline down
		// and centers the glyphs vertically.
		canvas.drawText(text, getWidth() / 2f, getHeight() / 2f - (paint.descent() + paint.ascent()) / 2, paint);
	}
}

/*
 * Draws a vertical level meter of levelCount stacked cells, lit from the bottom up to level and
 * redrawn after each setLevel.
 */
package com.gartevo.fcc.utils.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 音量柱：自下而上按格点亮，点亮的格数即当前音量级别
 */
public class BarView extends View {
	private final Paint onPaint = new Paint();
	private final Paint offPaint = new Paint();
	private int level;
	private int levelCount = 1;

	public BarView(Context context) {
		this(context, null);
	}

	public BarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onPaint.setColor(0xFF2BA0FB);
		offPaint.setColor(0xFFDDDDDD);
	}

	/** 设置点亮的格数（0..levelCount） */
	public void setLevel(int level, int levelCount) {
		// Counts below 1 become 1 and the level is clamped, so setLevel(7, 5) shows 5 lit cells
		// and setLevel(-1, 0) shows one dark cell.
		this.levelCount = levelCount > 0 ? levelCount : 1;
		this.level = Math.max(0, Math.min(level, this.levelCount));
		invalidate();
	}

	public int getLevel() {
		return level;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Each cell uses its lower 80% as the bar; e.g. height 100 with 5 levels gives cells of
		// 20, so cell 0 spans 84..100.
		float cell = getHeight() / (float) levelCount;
		for (int i = 0; i < levelCount; i++) {
			float bottom = getHeight() - i * cell;
			canvas.drawRect(0, bottom - cell * 0.8f, getWidth(), bottom, i < level ? onPaint : offPaint);
		}
	}
}

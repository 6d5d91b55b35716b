/*
 * Stand-in for the lanfea CircleIcon widget (com.lanfea.circleicon.CircleIcon): a view that draws
 * its bitmap scaled into a circle, with a small "moving ball" dot that can be shown or hidden.
 */
package com.lanfea.circleicon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

public class CircleIcon extends View {

	private final Paint imgPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint ballPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Bitmap innerImg;
	private boolean movingBallVisiable = true;

	public CircleIcon(Context context) {
		this(context, null);
	}

	public CircleIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		ballPaint.setColor(Color.rgb(0x4c, 0xaf, 0x50));
	}

	public void setInnerImgBitmap(Bitmap bitmap) {
		innerImg = bitmap;
		imgPaint.setShader(bitmap == null ? null
				: new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
		invalidate();
	}

	public void setMovingBallVisiable(boolean visiable) {
		movingBallVisiable = visiable;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float w = getWidth() - getPaddingLeft() - getPaddingRight();
		float h = getHeight() - getPaddingTop() - getPaddingBottom();
		float r = Math.min(w, h) / 2f;
		if (r <= 0) {
			return;
		}
		float cx = getPaddingLeft() + w / 2f;
		float cy = getPaddingTop() + h / 2f;
		if (innerImg != null && innerImg.getWidth() > 0 && innerImg.getHeight() > 0) {
			float scale = 2 * r / Math.min(innerImg.getWidth(), innerImg.getHeight());
			Matrix m = new Matrix();
			m.setScale(scale, scale);
			m.postTranslate(cx - innerImg.getWidth() * scale / 2f, cy - innerImg.getHeight() * scale / 2f);
			imgPaint.getShader().setLocalMatrix(m);
			canvas.drawCircle(cx, cy, r, imgPaint);
		}
		if (movingBallVisiable) {
			canvas.drawCircle(cx + r * 0.7071f, cy - r * 0.7071f, r / 6f, ballPaint);
		}
	}
}

/*
 * Draws a location marker as a square bitmap: a filled disc in the colour of a State inside a
 * white ring. The constructor sizes the texture from the screen's horizontal density so about 8.5
 * markers fit in an inch, and sets a stroke width in step with that size. getBitmap then draws
 * both circles into a new bitmap of that size.
 */
package com.valrorio.meridian.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

import com.valrorio.meridian.maprender.TextureProvider;

public class LocationTexture extends TextureProvider {
	/**
	 * Each texture has paints of its own, so each keeps the colour and stroke width of its state
	 * and size.
	 */
	final Paint fillPaint = new Paint();
	final Paint strokePaint = new Paint();
	private final static int strokeColor = Color.parseColor("#FFFFFFFF");

	public LocationTexture(Context context, State state) {
		strokePaint.setAntiAlias(true);
		strokePaint.setStyle(Paint.Style.STROKE);

		fillPaint.setAntiAlias(true);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(state.COLOR);

		strokePaint.setColor(strokeColor);

		float circlesPerInch = 8.5f;
		float xdpi = context.getResources().getDisplayMetrics().xdpi;
		// At xdpi 320, 320 / 8.5 = 37.6, rounded up to 38; at 160, 18.8 becomes 19, then 20 below,
		// since an even size puts the centre on a whole pixel.
		int circleSize = (int)Math.ceil((double)xdpi / circlesPerInch);
		if (circleSize % 2 != 0) {
			circleSize++;
		}

		this.setSize(circleSize, circleSize);
		// Roughly a ninth of the size, at least 2 and made even: size 38 gives 4; size 20 gives
		// 2.1, rounded up to 3, then 4.
		int strokeWidth = (int)Math.max(Math.ceil(this.getSize()[0] / 9.5D), 2.0D);
		if (strokeWidth % 2 != 0) {
			++strokeWidth;
		}

		strokePaint.setStrokeWidth(strokeWidth);
	}

	public Bitmap getBitmap() {
		int[] size = this.getSize();
		Bitmap bmp = Bitmap.createBitmap(size[0], size[0], Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		float cx = size[0] / 2.0F;
		float cy = size[0] / 2.0F;
		// For size 38 and stroke 4: centre 19, fillR 14.5 and strokeR 16.5, so the ring covers
		// 14.5 to 18.5 and leaves half a pixel at the edge.
		float fillR = size[0] / 2.0F - strokePaint.getStrokeWidth() - 0.5F;
		float strokeR = size[0] / 2.0F - strokePaint.getStrokeWidth() / 2.0F - 0.5F;
		canvas.drawCircle(cx, cy, fillR, fillPaint);
		canvas.drawCircle(cx, cy, strokeR, strokePaint);
		return bmp;
	}

	/**
	 * The fill colour for each state; OLD is grey.
	 */
	public static enum State {
		BLUETOOTH(Color.parseColor("#FF33B5E5")),
		RTLS(Color.parseColor("#FF011993")),
		WIFI(Color.argb(255, 0, 255, 0)),
		SIMULATED(Color.argb(255, 255, 0, 255)),
		OLD(Color.argb(255, 175, 175, 175));

		public final int COLOR;

		private State(int color) {
			this.COLOR = color;
		}
	}
}

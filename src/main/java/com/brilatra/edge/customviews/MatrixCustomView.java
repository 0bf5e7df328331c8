package com.brilatra.edge.customviews;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.Random;

/*
This class is used as a custom view to show the Matrix Style scrolling down code.
 */
public class MatrixCustomView extends View {
	/**
	 * A weak reference to this Canvas's Bitmap.
	 */
	private WeakReference<Bitmap> bitmapRef;

	/**
	 * The {@link android.graphics.Canvas} that will be used to generate the glyph stream.
	 */
	private Canvas bufferCanvas;

	/**
	 * Width of the view.
	 */
	private int viewWidth;

	/**
	 * Height of the view.
	 */
	private int viewHeight;

	/**
	 * The number of columns to look.
	 */
	private int columnCount;

	/**
	 * Count the current lowest position of the columns.
	 */
	private int[] columnDrops;

	/**
	 * The glyphs to be used in the stream.
	 */
	private static final char[] glyphs = "\u65e5\u30fb/!=*\uff8a\uff90\uff8b+([])-<\uff73\uff7c\u20ac\u00b0|,=%\u00e7\uff78@+-&?".toCharArray();

	/**
	 * To generate the random glyphs for the matrix stream.
	 */
	private final Random random = new Random();

	/**
	 * Font size for glyphs.
	 */
	private float fontSize = 40;

	/**
	 * Whether to animate.
	 */
	private boolean animating = true;


	/**
	 * The paint with which the glyphs will be drawn.
	 */
	private Paint glyphPaint;

	/**
	 * A paint to apply the fading effect to the glyph stream.
	 */
	private Paint fadePaint;

	/**
	 * The paint for the background bitmap.
	 */
	private Paint trailPaint;

	/**
	 * The paint for the draw command on the bitmap
	 */
	private Paint bufferPaint;

	public MatrixCustomView(Context context, AttributeSet attrs) {
		super(context, attrs);
		glyphPaint = new Paint();
		glyphPaint.setStyle(Paint.Style.FILL);
		glyphPaint.setTextSize(fontSize);
		glyphPaint.setColor(getResources().getColor(android.R.color.transparent));
		glyphPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); // setting the paint to transparent

		fadePaint = new Paint();
		fadePaint.setColor(Color.BLACK);
		// An alpha of 5 out of 255 darkens the buffer only slightly per frame. Cleared glyph
		// pixels therefore fill back toward black over many frames, which leaves a trail.
		fadePaint.setAlpha(5);
		fadePaint.setStyle(Paint.Style.FILL);

		trailPaint = new Paint();
		trailPaint.setColor(Color.BLACK);

		bufferPaint = new Paint();
		bufferPaint.setColor(Color.BLACK);
		bufferPaint.setAlpha(255);
		bufferPaint.setStyle(Paint.Style.FILL);
	}

	/**
	 * Fading comes first so the glyphs drawn this frame stay fully cleared.
	 */
	private void drawFrame() {
		bufferCanvas.drawRect(0, 0, viewWidth, viewHeight, fadePaint);
		drawColumns();
	}

	private void drawColumns() {
		// Draw one random glyph per column
		for (int i = 0; i < columnDrops.length; i++) {
			// Column i sits at x = i * fontSize, and its baseline is at columnDrops[i] * fontSize.
			// With size 40, row 5 of column 3 is drawn at (120, 200).
			final String text = "" + glyphs[random.nextInt(glyphs.length)];
			bufferCanvas.drawText(text, i * fontSize, columnDrops[i] * fontSize, glyphPaint);
			// Restart the drop
			if (columnDrops[i] * fontSize > viewHeight && Math.random() > 0.975) {
				// The increment below still runs after this reset, so the next glyph for this
				// column lands on row 1.
				columnDrops[i] = 0;
			}
			// Advance the drop
			columnDrops[i]++;
		}
	}

	public boolean getAnimationState() {
		return animating;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// bitmapRef is set in onSizeChanged, which must run before the first draw.
		super.onDraw(canvas);
		// Only on animation mode draw the frame
		if (animating) {
			// Draw the background bitmap on the screen
			canvas.drawBitmap(bitmapRef.get(), 0, 0, trailPaint);
			// The buffer is updated after it is blitted, so this frame's glyphs appear on the next
			// draw.
			drawFrame();
			// Request the next frame
			invalidate();
		} else {
			// When not on animation drawing only the bitmap
			canvas.drawBitmap(bitmapRef.get(), 0, 0, null);
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		viewWidth = w;
		viewHeight = h;
		Bitmap bitmap = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
		bitmapRef = new WeakReference<>(bitmap);
		bufferCanvas = new Canvas(bitmapRef.get());
		// The buffer starts opaque black, and glyphs are cleared out of it.
		bufferCanvas.drawRect(0, 0, viewWidth, viewHeight, bufferPaint);
		// Integer division: 1080 / 40 gives 27 columns. The array holds one extra entry, which the
		// loop leaves at 0 but drawColumns still draws.
		columnCount = viewWidth / (int) fontSize;
		columnDrops = new int[columnCount + 1];
		// The value counts rows, not pixels: a random pixel in the upper half is turned into its
		// row, so on a 1920 px high view with size 40 it ranges from 1 to 24. nextInt requires
		// viewHeight of at least 2.
		for (int i = 0; i < columnCount; i++) {
			// Random start row in the upper half of the view
			columnDrops[i] = random.nextInt(viewHeight / 2) / (int) fontSize + 1;
		}
	}

	/**
	 * Turning animation back on takes effect at the next onDraw, which this method does not
	 * request.
	 */
	public void setAnimationState(boolean state) {
		animating = state;
	}

	/**
	 * Multiplies the current size, so calls compound: 40 * 1.5 * 1.5 = 90. Glyph size and spacing
	 * change at once, but columnCount changes only on the next onSizeChanged.
	 */
	public void setFontFactor(float fontFactor) {
		fontSize *= fontFactor;
		glyphPaint.setTextSize(fontSize);
	}


}

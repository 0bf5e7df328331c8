/*
 * Draws a black overlay with one transparent ring cut into it around the view's centre. The
 * constructor sets up a clearing stroke whose width comes from the display width, and onDraw fills
 * a fresh offscreen bitmap with black, clears the ring with that stroke and copies the bitmap onto
 * the view's canvas.
 */
package com.brilatra.edge.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class CustomViewRing extends View {

    Paint fillPaint,strokePaint;
    DashPathEffect dashEffect;

    Context context;
    int screenWidth,screenHeight;

    public CustomViewRing(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context=context;
        dashEffect = new DashPathEffect(new float[] { 50, 50 }, 1);
        screenWidth = getScreenSize(context).x;
        screenHeight = getScreenSize(context).y;


        // CLEAR paints cut transparent shapes out of the black layer
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Integer division of the display width: 1080 px gives a 13 px stroke, centred on the
        // circle so it spreads about 6.5 px either side of the radius.
        strokePaint.setStrokeWidth(screenWidth/80);
        strokePaint.setColor(getResources().getColor(android.R.color.transparent));
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setARGB(255, 255, 0, 0);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(android.R.color.transparent));
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        // Returned when the platform defines no navigation_bar_height dimension, since
        // getIdentifier then yields 0.
        return 0;
    }

    public static Point getScreenSize(Context c) {
        int screenWidth = c.getResources().getDisplayMetrics().widthPixels;
        int screenHeight = c.getResources().getDisplayMetrics().heightPixels;
        return new Point(screenWidth, screenHeight);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = canvas.getWidth();
        int h = canvas.getHeight();

        // The bitmap is allocated anew on each draw so that CLEAR erases only its own black fill
        // and not what lies beneath the view.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        c.drawColor(getResources().getColor(android.R.color.black));


        // Only strokePaint is drawn, at a fifth of the bitmap width (216 px when w is 1080),
        // centred at the integer halves of w and h.
        c.drawCircle(w/2, h/2, w/5, strokePaint);

        canvas.drawBitmap(bitmap, 0, 0, null);

    }
}

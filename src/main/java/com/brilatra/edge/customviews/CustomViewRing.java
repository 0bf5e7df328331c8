/*
 * Covers the view with black and erases one thin ring around its centre, so the canvas content
 * beneath shows through the ring. The ring's thickness comes from the display width at
 * construction, and its radius from the canvas width at each draw.
 */
package com.brilatra.edge.customviews;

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

    Context context;
    int width, height;
    DashPathEffect dashEffect;

    public CustomViewRing(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        dashEffect = new DashPathEffect(new float[]{50, 50}, 1);
        height = getDisplaySize(this.context).y;
        width = getDisplaySize(this.context).x;
        strokePaint = new Paint();
        strokePaint.setAntiAlias(true);
        strokePaint.setStyle(Paint.Style.STROKE);
        // Integer division sets the thickness: a 1080 px wide display gives 13 px.
        strokePaint.setStrokeWidth(width/80);
        strokePaint.setColor(getResources().getColor(android.R.color.transparent));
        // With CLEAR, stroking with this paint makes the covered pixels transparent instead of
        // painting a colour.
        strokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setARGB(255, 255, 000, 000);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(android.R.color.transparent));
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    Paint strokePaint;
    Paint fillPaint;


    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        // Unlike the other views in this package, this one falls back to 0 when the dimension is
        // missing.
        return 0;
    }

    public static Point getDisplaySize(Context context) {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        int w = canvas.getWidth();
        int h = canvas.getHeight();
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bmp);
        bmp.eraseColor(Color.TRANSPARENT);
        bitmapCanvas.drawColor(getResources().getColor(android.R.color.black));
        // The stroke straddles the circle. On a 1080 px canvas the radius is 216, so with a 13 px
        // stroke, pixels from 209.5 to 222.5 px from the centre become transparent.
        bitmapCanvas.drawCircle(w/2,h/2,w/5,strokePaint);
        // The bitmap is copied with no paint, so the erased ring keeps whatever the canvas already
        // held there.
        canvas.drawBitmap(bmp,0,0,null);
    }

}

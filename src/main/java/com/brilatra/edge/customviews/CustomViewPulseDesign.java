/*
 * Covers the view with black except for a clear central disc and several rings of clear dots,
 * through which the canvas content beneath shows. The constructor builds circle stamp paths sized
 * from the display width, plus a set of CLEAR paints. onDraw fills an offscreen bitmap with black
 * and draws centred circles with those paints, each of which erases pixels to transparent. It then
 * copies the bitmap onto the view canvas.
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
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class CustomViewPulseDesign extends View {

    Context context;
    int width, height;
    DashPathEffect dashEffect;

    public CustomViewPulseDesign(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        dashEffect = new DashPathEffect(new float[]{50, 50}, 1);
        width = getDisplaySize(this.context).x;
        height = getDisplaySize(this.context).y;
        Path p1 = new Path();
        // Integer division from the display width sets the stamp radii: on a 1080 px display they
        // are 10, 13, 18, 21 and 27 px. Below they are paired with spacings of 40, 60, 80, 90 and
        // 100 px, so the dots grow and spread out further from the centre.
        p1.addCircle(0, 0, width / 100, Path.Direction.CW);
        Path p2 = new Path();
        p2.addCircle(0, 0, width / 80, Path.Direction.CW);
        Path p3 = new Path();
        p3.addCircle(0, 0, width / 60, Path.Direction.CW);
        Path p4 = new Path();
        p4.addCircle(0, 0, width / 50, Path.Direction.CW);
        Path p5 = new Path();
        p5.addCircle(0, 0, width / 40, Path.Direction.CW);
        clearStrokePaint = new Paint();
        clearStrokePaint.setAntiAlias(true);
        clearStrokePaint.setPathEffect(new PathDashPathEffect(p1, 40, 0, PathDashPathEffect.Style.ROTATE));
        clearStrokePaint.setStyle(Paint.Style.STROKE);
        clearStrokePaint.setColor(getResources().getColor(android.R.color.transparent));
        // Because of CLEAR, every stamped dot erases the black beneath it to transparent, and the
        // colour set before it has no effect on the outcome.
        clearStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint1 = new Paint();
        dashPaint1.setAntiAlias(true);
        dashPaint1.setARGB(255, 255, 000, 000);
        dashPaint1.setPathEffect(new PathDashPathEffect(p2, 60, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint1.setStyle(Paint.Style.STROKE);
        dashPaint1.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint2 = new Paint();
        dashPaint2.setAntiAlias(true);
        dashPaint2.setARGB(255, 255, 000, 000);
        dashPaint2.setPathEffect(new PathDashPathEffect(p3, 80, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint2.setStyle(Paint.Style.STROKE);
        dashPaint2.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint3 = new Paint();
        dashPaint3.setAntiAlias(true);
        dashPaint3.setARGB(255, 255, 000, 000);
        dashPaint3.setPathEffect(new PathDashPathEffect(p4, 90, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint3.setStyle(Paint.Style.STROKE);
        dashPaint3.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint4 = new Paint();
        dashPaint4.setAntiAlias(true);
        dashPaint4.setARGB(255, 255, 000, 000);
        dashPaint4.setPathEffect(new PathDashPathEffect(p5, 100, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint4.setStyle(Paint.Style.STROKE);
        dashPaint4.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint4.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setARGB(255, 255, 000, 000);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(android.R.color.transparent));
        // Filling with this CLEAR paint erases a solid disc, which becomes the centre hole drawn
        // first in onDraw.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    Paint clearStrokePaint;
    Paint fillPaint;
    Paint dashPaint1, dashPaint2, dashPaint3, dashPaint4;

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 45;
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

        // The ring radii below come from the canvas width at draw time, while the dot sizes come
        // from the display width at construction.
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bmp);
        bmp.eraseColor(Color.TRANSPARENT);
        // The black fill goes first because the CLEAR circles that follow can only make holes in
        // it.
        bitmapCanvas.drawColor(getResources().getColor(android.R.color.black));

        // For a canvas 1080 px wide, the circle radii are 120, 216, 360, 540, 720, 900 and 1080 px
        // around (540, h / 2). Circles reaching beyond the bitmap are clipped to it.
        bitmapCanvas.drawCircle(w / 2, h / 2, w / 9, fillPaint);
        bitmapCanvas.drawCircle(w / 2, h / 2, w / 5, clearStrokePaint);
        bitmapCanvas.drawCircle(w / 2, h / 2, w / 3, dashPaint1);
        bitmapCanvas.drawCircle(w / 2, h / 2, w / 2, dashPaint2);
        // dashPaint3 is used for both this ring and the next, so both carry the same 21 px dots,
        // 90 px apart, on a 1080 px display.
        bitmapCanvas.drawCircle(w / 2, h / 2, w / 1.5f, dashPaint3);
        bitmapCanvas.drawCircle(w / 2, h / 2, w / 1.2f, dashPaint3);
        bitmapCanvas.drawCircle(w / 2, h / 2, w, dashPaint4);
        // The bitmap is drawn with no paint at the origin, so the cleared pixels show whatever the
        // canvas already held beneath them.
        canvas.drawBitmap(bmp,0,0,null);

    }
}

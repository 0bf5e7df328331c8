/*
 * Paints seven nested, blurred white rectangle outlines into an offscreen bitmap and copies it
 * onto the view. Each outline is a dotted row of small squares. The constructor records the
 * display size in pixels and builds square stamp paths and CLEAR paints. onDraw builds its own
 * stamp and paint for each ring, using the stored display width and a height extended by a third
 * of the navigation bar height. Each ring sits 50 px further in than the one before and uses a
 * square 3 px smaller.
 */
package com.brilatra.edge.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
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

/**
 * This view draws a design of nested rectangles made of small squares,
 * from the edge inward, with the squares getting smaller towards the center.
 */

public class CustomViewCircleDesign extends View {

    Context context;
    int width, height;
    Path squarePath20;
    Path squarePath17;
    Path squarePath14;
    Path squarePath11;
    Path squarePath8;
    Path squarePath5;
    DashPathEffect dashEffect;

    public CustomViewCircleDesign(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        dashEffect = new DashPathEffect(new float[]{50, 50}, 1);
        // These values are the display size in pixels at construction. onDraw sizes every ring
        // from them rather than from the canvas, so any part beyond the bitmap is clipped.
        height = getDisplaySize(this.context).y;
        width = getDisplaySize(this.context).x;

        Path outerSquarePath20 = new Path();
        squarePath20 = outerSquarePath20;
        outerSquarePath20.addRect(0, 0, 20, 20, Path.Direction.CW);

        Path outerSquarePath17 = new Path();
        squarePath17 = outerSquarePath17;
        outerSquarePath17.addRect(0, 0, 17, 17, Path.Direction.CW);

        Path outerSquarePath14 = new Path();
        squarePath14 = outerSquarePath14;
        outerSquarePath14.addRect(0, 0, 14, 14, Path.Direction.CW);

        Path outerSquarePath11 = new Path();
        squarePath11 = outerSquarePath11;
        outerSquarePath11.addRect(0, 0, 11, 11, Path.Direction.CW);

        Path outerSquarePath8 = new Path();
        this.squarePath8 = outerSquarePath8;
        outerSquarePath8.addRect(0, 0, 8, 8, Path.Direction.CW);

        Path outerSquarePath5 = new Path();
        this.squarePath5 = outerSquarePath5;
        outerSquarePath5.addRect(0, 0, 5, 5, Path.Direction.CW);

        clearStrokePaint = new Paint();
        clearStrokePaint.setAntiAlias(true);
        // This paint stamps the 20 px square every 50 px along a stroke. Because of CLEAR, the
        // stamped squares erase the pixels beneath them to transparent.
        clearStrokePaint.setPathEffect(new PathDashPathEffect(outerSquarePath20, 50, 0, PathDashPathEffect.Style.ROTATE));
        clearStrokePaint.setStyle(Paint.Style.STROKE);
        clearStrokePaint.setColor(getResources().getColor(android.R.color.transparent));
        clearStrokePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint1 = new Paint();
        dashPaint1.setAntiAlias(true);
        dashPaint1.setPathEffect(new PathDashPathEffect(outerSquarePath17, 60, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint1.setStyle(Paint.Style.STROKE);
        dashPaint1.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint2 = new Paint();
        dashPaint2.setAntiAlias(true);
        dashPaint2.setPathEffect(new PathDashPathEffect(outerSquarePath14, 80, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint2.setStyle(Paint.Style.STROKE);
        dashPaint2.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint3 = new Paint();
        dashPaint3.setAntiAlias(true);
        dashPaint3.setPathEffect(new PathDashPathEffect(outerSquarePath11, 50, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint3.setStyle(Paint.Style.STROKE);
        dashPaint3.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint4 = new Paint();
        dashPaint4.setAntiAlias(true);
        dashPaint4.setPathEffect(new PathDashPathEffect(outerSquarePath8, 50, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint4.setStyle(Paint.Style.STROKE);
        dashPaint4.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint4.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint5 = new Paint();
        dashPaint5.setAntiAlias(true);
        dashPaint5.setPathEffect(new PathDashPathEffect(outerSquarePath5, 50, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint5.setStyle(Paint.Style.STROKE);
        dashPaint5.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        // setColor replaces the red from setARGB, and with CLEAR any fill drawn with this paint
        // erases the covered area.
        fillPaint.setARGB(255, 255, 000, 000);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(android.R.color.transparent));
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    Paint clearStrokePaint;
    Paint fillPaint;
    Paint dashPaint1, dashPaint2, dashPaint3, dashPaint4, dashPaint5;

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the dimension is not defined, so the lookup falls through
        // to the fixed 45 px.
        int resourceId = resources.getIdentifier("navigation_bar_height","dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 45;
    }

    public static Point getDisplaySize(Context context){
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }

    @Override
    public void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        Bitmap bmp = Bitmap.createBitmap(canvas.getWidth(),canvas.getHeight(), Bitmap.Config.ARGB_8888);
        int navigationBarHeight = getNavigationBarHeight(getContext());
        Canvas bitmapCanvas = new Canvas(bmp);

        // This clears the new bitmap so the space outside the rings stays transparent and shows
        // what lies behind the view.
        bmp.eraseColor(Color.TRANSPARENT);
        bitmapCanvas.drawColor(Color.TRANSPARENT);
        // Division binds first, so only a third of the navigation bar is added: a 2340 px display
        // with a 132 px bar gives 2384, and with the 45 px fallback the extra is 15.
        int drawHeight = height + navigationBarHeight / 3;
        // After each ring, inset grows by increment and size shrinks by 3. The seven rings
        // therefore sit at insets 0, 50, up to 300, with squares of 20, 17, 14, 11, 8, 5 and 2 px.
        int inset = 0, size = 20, increment = 50;

        for (int i = 0; i < 7; i++) {
            Path outerSquarePath = new Path();
            outerSquarePath.addRect(0, 0, size, size, Path.Direction.CW);
            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // The current square is stamped every 50 px along the rectangle outline, rotated with
            // the path, so the outline becomes a row of separate squares.
            paint.setPathEffect(new PathDashPathEffect(outerSquarePath, 50, 0, PathDashPathEffect.Style.ROTATE));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(android.R.color.white));
            // Each stamped square is blurred with a 10 px radius, which softens the dots into a
            // glow.
            paint.setMaskFilter(new BlurMaskFilter(10, BlurMaskFilter.Blur.NORMAL));
            // On a 1080 by 2384 area, the outermost ring spans the whole bitmap from (0, 0), and
            // the last one runs from (300, 300) to (780, 2084).
            bitmapCanvas.drawRect(inset, inset, width - inset, drawHeight - inset, paint);
            inset += increment;
            size -= 3;
        }
        // The bitmap is copied at the view origin with no paint, so transparent pixels keep the
        // canvas content behind them visible.
        canvas.drawBitmap(bmp,0,0,null);
    }

}

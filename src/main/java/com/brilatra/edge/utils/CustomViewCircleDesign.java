/*
 * Draws seven nested rectangular outlines in blurred white onto a transparent bitmap, which is
 * then drawn onto the view. Each outline is stroked with a chain of rotated squares that shrink by
 * 3 px and move 50 px inward per ring. The outlines span the screen width, and the screen height
 * plus a third of the navigation bar height, both read from resources. The constructor prepares
 * six square paths from 20 px down to 5 px with erasing paints. onDraw builds its own square and
 * paint for each outline.
 */
package com.brilatra.edge.utils;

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

public class CustomViewCircleDesign extends View {

    Context context;
    DashPathEffect dashEffect;
    int screenHeight;
    int screenWidth;
    Paint ringPaint1;
    Paint ringPaint2;
    Paint ringPaint3;
    Paint ringPaint4;
    Paint ringPaint5;
    Paint ringPaint6;
    Paint fillPaint;
    Path path1;
    Path path2;
    Path path3;
    Path path4;
    Path path5;
    Path path6;

    public CustomViewCircleDesign(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;

        dashEffect = new DashPathEffect(new float[]{50, 50}, 1);
        // Screen size is read once here. onDraw bounds the outlines with these fields, not with
        // the canvas size.
        screenHeight = this.getScreenSize(this.context).y;
        screenWidth = this.getScreenSize(this.context).x;

        path1 = new Path();
        // Squares of 20, 17, 14, 11, 8 and 5 px, the same 3 px steps onDraw uses.
        path1.addRect(0f, 0f, 20f, 20f, Path.Direction.CW);
        path2 = new Path();
        path2.addRect(0f, 0f, 17f, 17f, Path.Direction.CW);
        path3 = new Path();
        path3.addRect(0f, 0f, 14f, 14f, Path.Direction.CW);
        path4 = new Path();
        path4.addRect(0f, 0f, 11f, 11f, Path.Direction.CW);
        path5 = new Path();
        path5.addRect(0f, 0f, 8f, 8f, Path.Direction.CW);
        path6 = new Path();
        path6.addRect(0f, 0f, 5f, 5f, Path.Direction.CW);

        ringPaint1 = new Paint();
        ringPaint1.setAntiAlias(true);
        ringPaint1.setPathEffect(new PathDashPathEffect(path1,  50, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint1.setStyle(Paint.Style.STROKE);
        ringPaint1.setColor(getResources().getColor(android.R.color.transparent));
        // CLEAR makes these paints erase whatever they touch to full transparency, whatever their
        // colour.
        ringPaint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ringPaint2 = new Paint();
        ringPaint2.setAntiAlias(true);
        ringPaint2.setPathEffect(new PathDashPathEffect(path2,  60, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint2.setStyle(Paint.Style.STROKE);
        ringPaint2.setColor(getResources().getColor(android.R.color.transparent));
        ringPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ringPaint3 = new Paint();
        ringPaint3.setAntiAlias(true);
        ringPaint3.setPathEffect(new PathDashPathEffect(path3,  80, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint3.setStyle(Paint.Style.STROKE);
        ringPaint3.setColor(getResources().getColor(android.R.color.transparent));
        ringPaint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ringPaint4 = new Paint();
        ringPaint4.setAntiAlias(true);
        ringPaint4.setPathEffect(new PathDashPathEffect(path4,  50, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint4.setStyle(Paint.Style.STROKE);
        ringPaint4.setColor(getResources().getColor(android.R.color.transparent));
        ringPaint4.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ringPaint5 = new Paint();
        ringPaint5.setAntiAlias(true);
        ringPaint5.setPathEffect(new PathDashPathEffect(path5,  50, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint5.setStyle(Paint.Style.STROKE);
        ringPaint5.setColor(getResources().getColor(android.R.color.transparent));
        ringPaint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ringPaint6 = new Paint();
        ringPaint6.setAntiAlias(true);
        ringPaint6.setPathEffect(new PathDashPathEffect(path6,  50, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint6.setStyle(Paint.Style.STROKE);
        ringPaint6.setColor(getResources().getColor(android.R.color.transparent));
        ringPaint6.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setARGB(255, 255, 0, 0);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(android.R.color.transparent));
        // With CLEAR, this fill paint empties every pixel it covers instead of painting red or any
        // other colour.
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
    }

    public static int getNavigationBarHeight(Context context) {

        Resources resources = context.getResources();
        // A missing platform dimen gives id 0, and 45 px is returned instead.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0)
        {
            return resources.getDimensionPixelSize(resourceId);
        }
        else
        {
            return 45;
        }
    }

    public static Point getScreenSize(Context context)
    {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A new bitmap sized to the canvas is built on each draw, so outlines from earlier frames
        // never accumulate.
        Bitmap bitmap = Bitmap.createBitmap( canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        int navigationBarHeight = getNavigationBarHeight(this.getContext());
        Canvas bitmapCanvas = new Canvas(bitmap);

        // eraseColor sets every pixel to transparent, so only the outlines cover the view.
        bitmap.eraseColor(Color.TRANSPARENT);
        bitmapCanvas.drawColor(Color.TRANSPARENT);

        // extend by part of the navigation bar for this frame only
        int drawHeight = screenHeight + (navigationBarHeight / 3);

        // inset is how far the current outline sits from the edges; squareSize is its dash square.
        int inset = 0;
        int squareSize = 20;

        // Take a 2000 px screen and a 126 px navigation bar: drawHeight is 2042. The passes give
        // insets 0 to 300 and squares from 20 down to 2 px. On a 1080 px width the last outline
        // spans 300 to 780 across and 300 to 1742 down.
        for (int i = 0; i < 7; i++)
        {
            Path path = new Path();
            path.addRect(0f, 0f, squareSize, squareSize, Path.Direction.CW);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            // A square is stamped every 50 px along the outline and turned with it, so a 20 px
            // square leaves 30 px gaps and a 2 px square 48 px gaps.
            paint.setPathEffect(new PathDashPathEffect(path,  50, 0, PathDashPathEffect.Style.ROTATE));
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(getResources().getColor(android.R.color.white));
            // The 10 px normal blur softens each square on both sides of its edge.
            paint.setMaskFilter(new BlurMaskFilter(10f, BlurMaskFilter.Blur.NORMAL));

            bitmapCanvas.drawRect(inset, inset, screenWidth - inset, drawHeight - inset, paint);

            inset = inset + 50;
            squareSize = squareSize - 3;
        }

        // A null paint composes the bitmap over the canvas with source-over, so areas outside the
        // outlines show what lies beneath.
        canvas.drawBitmap(bitmap, 0, 0, null);
    }

}

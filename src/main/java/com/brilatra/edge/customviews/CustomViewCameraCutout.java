/*
 * Draws a white rectangle over where the display reports a camera cutout. The constructor reads
 * the display size in pixels and prepares circle-stamped CLEAR paints and a white fill paint. On
 * each draw, onDraw asks getCameraCutouts for the cutout bounds, paints a padded rectangle into an
 * offscreen transparent bitmap and copies that bitmap onto the view canvas. getCameraCutouts also
 * logs and toasts every cutout it finds, and onDraw shows a toast instead when none is reported.
 */
package com.brilatra.edge.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.View;
import android.widget.Toast;

import java.util.List;

/**
 * This class creates a view that marks the camera cutout of the current device
 * by drawing a filled rectangle over the first cutout's bounds.
 */

public class CustomViewCameraCutout extends View {

    Context context;

    public CustomViewCameraCutout(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        dashEffect = new DashPathEffect(new float[]{50, 50}, 1);
        // The display size is read once here and not refreshed afterwards, so the circle radii
        // below follow the display width at construction.
        width = getDisplaySize(this.context).x;
        height = getDisplaySize(this.context).y;
        Path p1 = new Path();
        // Integer division sets each circle radius from the display width: on a 1080 px wide
        // display p1 to p5 get radii 10, 13, 18, 21 and 27.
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
        // The path effect stamps circle p1 every 40 px along whatever is stroked, turned to follow
        // the path, so the stroke becomes a row of dots instead of a line.
        clearStrokePaint.setPathEffect(new PathDashPathEffect(p1, 40, 0, PathDashPathEffect.Style.ROTATE));
        clearStrokePaint.setStyle(Paint.Style.STROKE);
        clearStrokePaint.setColor(getResources().getColor(android.R.color.transparent));
        // With PorterDuff CLEAR, anything drawn with this paint sets the covered pixels to fully
        // transparent, so the colour set above does not affect the result.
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
        // setColor replaces the red from setARGB, so the rectangle is filled opaque white using
        // the default source-over mode.
        fillPaint.setColor(getResources().getColor(android.R.color.white));
    }

    DashPathEffect dashEffect;
    Paint clearStrokePaint;
    Paint fillPaint;
    Paint dashPaint1, dashPaint2, dashPaint3, dashPaint4;

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the system defines no such dimension, which sends the
        // method to the fixed 45 px fallback.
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


    /**
     * Reads the display cutouts via android.view.DisplayCutout, logging and
     * toasting the bounds of each one.
     *
     * @return the list of cutouts, or null when there is none or the API level is below 29
     */

    public List<Rect> getCameraCutouts() {
        // Display.getCutout exists from API 29; the view's own display is read, as the context's
        // exists only from API 30. Devices below API 29 always get null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            final DisplayCutout displayCutout = getDisplay().getCutout();
            if (displayCutout != null) {
                final List<Rect> rects = displayCutout.getBoundingRects();
                for (int i = 0; i < rects.size(); i++) {
                    int l = rects.get(i).left;
                    int r = rects.get(i).right;
                    int t = rects.get(i).top;
                    int b = rects.get(i).bottom;
                    // The total count is logged along with every rectangle, so a display with two
                    // cutouts logs the count twice.
                    Log.d("CVCameraCutoutDesign", "Count:" + rects.size() + "BoundingLeft -" + l + ",BoundingRight -" + r + ",BoundingTop -" + t + ",BoundingBottom -" + b);
                    Toast.makeText(getContext(), "BoundingLeft -" + l + ",BoundingRight -" + r + ",BoundingTop -" + t + ",BoundingBottom -" + b, Toast.LENGTH_SHORT).show();
                }
                // onDraw relies on this list being non-null whenever the display reports a cutout.
                return rects;
            }
        }
        return null;
    }

    int width, height;

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // A new bitmap the size of the canvas is allocated on every draw. Its pixels start fully
        // transparent, so only the rectangle drawn below covers what is behind the view.
        Bitmap bmp = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        int cutoutLeft, cutoutTop, cutoutRight, cutoutBottom;
        int bitMapPadding = 10;
        Canvas bitmapCanvas = new Canvas(bmp);
        // Each call to getCameraCutouts here re-reads the cutout and repeats its logging and
        // toasts. When a cutout exists, one frame makes five such calls.
        if (getCameraCutouts() != null) {
            cutoutLeft = getCameraCutouts().get(0).left;
            cutoutRight = getCameraCutouts().get(0).right;
            cutoutTop = getCameraCutouts().get(0).top;
            cutoutBottom = getCameraCutouts().get(0).bottom;
            // The rectangle widens the cutout by 10 px on the left, right and bottom but keeps its
            // top edge: bounds (500, 0, 580, 80) give a fill from (490, 0) to (590, 90). The
            // bounds are display coordinates, so the fill lines up only when the view starts at
            // the display's top-left corner.
            bitmapCanvas.drawRect(cutoutLeft - bitMapPadding, cutoutTop, cutoutRight + bitMapPadding, cutoutBottom + bitMapPadding, fillPaint);

        } else {
            Toast.makeText(getContext(), "No cutouts", Toast.LENGTH_SHORT).show();
        }
        // The bitmap is drawn at the view origin with no paint, so its transparent parts leave the
        // canvas content beneath visible.
        canvas.drawBitmap(bmp, 0, 0, null);

    }
}

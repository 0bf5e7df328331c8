/*
 * Draws a black overlay with a pattern cut into it: a solid round hole in the middle and rings of
 * small round holes spreading outward from the view's centre. The constructor builds one clearing
 * paint per stamp size, each stamping circles sized from the display width. onDraw paints black
 * into a fresh offscreen bitmap, punches the holes with those paints, then copies the bitmap onto
 * the view's canvas. Paints and dot sizes are fixed at construction.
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
import android.graphics.PathDashPathEffect;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

public class CustomViewPulseDesign extends View {

    /**
     * One filled clearing paint for the centre hole and five dotted clearing paints, one per stamp
     * size; set once in the constructor and only read by onDraw.
     */
    Paint fillPaint,dashPaint1,dashPaint2,dashPaint3,dashPaint4,dashPaint5;
    DashPathEffect dashEffect;

    Context context;
    int screenWidth,screenHeight;

    public CustomViewPulseDesign(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context=context;
        dashEffect = new DashPathEffect(new float[] { 50, 50 }, 1);
        // Taken from the display metrics, not the view's own size, so dot radii follow the device
        // screen even when the view is smaller.
        screenWidth = getScreenSize(context).x;
        screenHeight = getScreenSize(context).y;

        Path path1 = new Path();
        // Stamp shapes are circles centred on the origin, with radii from integer division of the
        // screen width; a 1080 px screen gives 10, 13, 18, 21 and 27 px for the five paths.
        path1.addCircle(0, 0,screenWidth/100, Path.Direction.CW);
        Path path2 = new Path();
        path2.addCircle(0, 0,screenWidth/80, Path.Direction.CW);
        Path path3 = new Path();
        path3.addCircle(0, 0,screenWidth/60, Path.Direction.CW);
        Path path4 = new Path();
        path4.addCircle(0, 0,screenWidth/50, Path.Direction.CW);
        Path path5 = new Path();
        path5.addCircle(0, 0,screenWidth/40, Path.Direction.CW);

        // All paints use CLEAR so that whatever they draw punches transparent holes
        dashPaint1 = new Paint();
        dashPaint1.setAntiAlias(true);
        // The circle path is stamped along the stroked outline every 40 px from phase 0, and
        // ROTATE turns each stamp to follow the curve, so the ring comes out as a row of dots
        // rather than a line.
        dashPaint1.setPathEffect(new PathDashPathEffect(path1, 40, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint1.setStyle(Paint.Style.STROKE);
        dashPaint1.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint2 = new Paint();
        dashPaint2.setAntiAlias(true);
        dashPaint2.setARGB(255, 255, 0, 0);
        dashPaint2.setPathEffect(new PathDashPathEffect(path2, 60, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint2.setStyle(Paint.Style.STROKE);
        // This transparent colour replaces the red set just above; under CLEAR the colour does not
        // change the result, since covered pixels are zeroed.
        dashPaint2.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint3 = new Paint();
        dashPaint3.setAntiAlias(true);
        dashPaint3.setARGB(255, 255, 0, 0);
        dashPaint3.setPathEffect(new PathDashPathEffect(path3, 80, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint3.setStyle(Paint.Style.STROKE);
        dashPaint3.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint4 = new Paint();
        dashPaint4.setAntiAlias(true);
        dashPaint4.setARGB(255, 255, 0, 0);
        dashPaint4.setPathEffect(new PathDashPathEffect(path4, 90, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint4.setStyle(Paint.Style.STROKE);
        dashPaint4.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint4.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        dashPaint5 = new Paint();
        dashPaint5.setAntiAlias(true);
        dashPaint5.setARGB(255, 255, 0, 0);
        dashPaint5.setPathEffect(new PathDashPathEffect(path5, 100, 0, PathDashPathEffect.Style.ROTATE));
        dashPaint5.setStyle(Paint.Style.STROKE);
        dashPaint5.setColor(getResources().getColor(android.R.color.transparent));
        dashPaint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setARGB(255, 255, 0, 0);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(getResources().getColor(android.R.color.transparent));
        fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

    }

    public static int getNavigationBarHeight(Context context) {
        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform defines no such dimension, which sends the
        // method to the fixed 45 px fallback.
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (id > 0) {
            return resources.getDimensionPixelSize(id);
        }
        return 45;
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

        // A new bitmap is allocated on every draw. Clearing inside it rather than on the view
        // canvas means CLEAR erases only this bitmap's black fill, not pixels beneath the view,
        // and the finished overlay is then copied over them.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(bitmap);
        bitmap.eraseColor(Color.TRANSPARENT);
        c.drawColor(getResources().getColor(android.R.color.black));

        // For w = 1080 the centre hole has radius 120 px and the dotted rings sit at 216, 360,
        // 540, 720, 900 and 1080 px; rings larger than half the width run past the bitmap edge and
        // are clipped.
        c.drawCircle(w/2, h/2, w/9, fillPaint);
        c.drawCircle(w/2, h/2, w/5, dashPaint1);
        c.drawCircle(w/2, h/2, w/3, dashPaint2);
        c.drawCircle(w/2, h/2, w/2, dashPaint3);
        // dashPaint4 serves both this ring and the next, so the two share the same dot size and 90
        // px spacing.
        c.drawCircle(w/2, h/2, w/1.5F, dashPaint4);
        c.drawCircle(w/2, h/2, w/1.2F, dashPaint4);
        c.drawCircle(w/2, h/2, w, dashPaint5);

        canvas.drawBitmap(bitmap, 0, 0, null);

    }
}

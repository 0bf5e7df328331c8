/*
 * Paints the display's first camera cutout as a white, padded rectangle on a transparent bitmap,
 * which is then drawn onto the view. getCameraCutouts reads the cutout rectangles from the view's
 * display on API 29 and up, logging and toasting each. onDraw calls it once for the null test and
 * once per edge. When null comes back, onDraw shows a "No cutouts" toast and draws only the empty
 * bitmap. The constructor also prepares five dashed, erasing ring paints sized from the screen
 * width.
 */
package com.brilatra.edge.utils;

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

public class CustomViewCameraCutout extends View {

    Context context;
    DashPathEffect dashEffect;
    int screenWidth;
    int screenHeight;
    Paint ringPaint1;
    Paint ringPaint2;
    Paint ringPaint3;
    Paint ringPaint4;
    Paint ringPaint5;
    Paint fillPaint;

    public CustomViewCameraCutout(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        this.context = context;

        dashEffect = new DashPathEffect(new float[]{50, 50}, 1);
        // Screen size is read once at construction from display metrics, so these fields keep the
        // size from that moment.
        screenWidth = this.getScreenSize(this.context).x;
        screenHeight = this.getScreenSize(this.context).y;

        Path p1 = new Path();
        // The radii use integer division: on a 1080 px wide screen they are 10, 13, 18, 21 and 27
        // px.
        p1.addCircle(0,0, screenWidth / 100, Path.Direction.CW);
        Path p2 = new Path();
        p2.addCircle(0,0, screenWidth / 80, Path.Direction.CW);
        Path p3 = new Path();
        p3.addCircle(0,0, screenWidth / 60, Path.Direction.CW);
        Path p4 = new Path();
        p4.addCircle(0,0, screenWidth / 50, Path.Direction.CW);
        Path p5 = new Path();
        p5.addCircle(0,0, screenWidth / 40, Path.Direction.CW);

        ringPaint1 = new Paint();
        ringPaint1.setAntiAlias(true);
        // Each ring paint stamps its circle along a stroked path every 40, 60, 80, 90 or 100 px,
        // rotated to follow the path. CLEAR sets stamped pixels to fully transparent, so the
        // colour set on these paints has no visible effect.
        ringPaint1.setPathEffect(new PathDashPathEffect(p1,  40, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint1.setStyle(Paint.Style.STROKE);
        ringPaint1.setColor(getResources().getColor(android.R.color.transparent));
        ringPaint1.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ringPaint2 = new Paint();
        ringPaint2.setAntiAlias(true);
        ringPaint2.setARGB(255, 255, 0, 0);
        ringPaint2.setPathEffect(new PathDashPathEffect(p2,  60, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint2.setStyle(Paint.Style.STROKE);
        ringPaint2.setColor(getResources().getColor(android.R.color.transparent));
        ringPaint2.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ringPaint3 = new Paint();
        ringPaint3.setAntiAlias(true);
        ringPaint3.setARGB(255, 255, 0, 0);
        ringPaint3.setPathEffect(new PathDashPathEffect(p3,  80, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint3.setStyle(Paint.Style.STROKE);
        ringPaint3.setColor(getResources().getColor(android.R.color.transparent));
        ringPaint3.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ringPaint4 = new Paint();
        ringPaint4.setAntiAlias(true);
        ringPaint4.setARGB(255, 255, 0, 0);
        ringPaint4.setPathEffect(new PathDashPathEffect(p4,  90, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint4.setStyle(Paint.Style.STROKE);
        ringPaint4.setColor(getResources().getColor(android.R.color.transparent));
        ringPaint4.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        ringPaint5 = new Paint();
        ringPaint5.setAntiAlias(true);
        ringPaint5.setARGB(255, 255, 0, 0);
        ringPaint5.setPathEffect(new PathDashPathEffect(p5,  100, 0, PathDashPathEffect.Style.ROTATE));
        ringPaint5.setStyle(Paint.Style.STROKE);
        ringPaint5.setColor(getResources().getColor(android.R.color.transparent));
        ringPaint5.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        fillPaint = new Paint();
        fillPaint.setAntiAlias(true);
        fillPaint.setARGB(255, 255, 0, 0);
        fillPaint.setStyle(Paint.Style.FILL);
        // setColor replaces the whole colour set by setARGB, so cutout rectangles are filled
        // opaque white.
        fillPaint.setColor(getResources().getColor(android.R.color.white));
    }

    public static int getNavigationBarHeight(Context context) {

        Resources resources = context.getResources();
        // getIdentifier returns 0 when the platform has no dimen of that name, and the method then
        // falls back to 45 px.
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
        // Width and height are in pixels, read from the resources' display metrics.
        int width = context.getResources().getDisplayMetrics().widthPixels;
        int height = context.getResources().getDisplayMetrics().heightPixels;
        return new Point(width, height);
    }

    public List<Rect> getCameraCutouts()
    {
        // Display.getCutout exists only from API 29, read through the view's display as the
        // context's exists only from API 30. Below that, and when there is no cutout, null is
        // returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        {
            // getDisplay needs the view to be attached to a window, as it is while drawing.
            DisplayCutout displayCutout = getDisplay().getCutout();

            if (displayCutout != null)
            {
                // Each bounding rectangle is logged and shown as a toast, then the whole list is
                // returned.
                List<Rect> list_cutouts = displayCutout.getBoundingRects();

                for (int i = 0; i < list_cutouts.size(); i++)
                {
                    int BoundingLeft = list_cutouts.get(i).left;
                    int BoundingRight = list_cutouts.get(i).right;
                    int BoundingTop = list_cutouts.get(i).top;
                    int BoundingBottom = list_cutouts.get(i).bottom;

                    Log.d("CVCameraCutoutDesign", "Count:" + list_cutouts.size() + "BoundingLeft -" + BoundingLeft +
                            ",BoundingRight -" + BoundingRight + ",BoundingTop -" + BoundingTop + ",BoundingBottom -" + BoundingBottom);

                    Toast.makeText(getContext(), "BoundingLeft -" + BoundingLeft +
                            ",BoundingRight -" + BoundingRight + ",BoundingTop -" + BoundingTop + ",BoundingBottom -" + BoundingBottom, Toast.LENGTH_SHORT).show();
                }

                return list_cutouts;
            }
        }

        return null;
    }

    @Override
    public void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        // A fresh transparent bitmap the size of the canvas is built on every draw and composed
        // onto the canvas at the end, so each frame starts empty.
        Bitmap bitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas bitmapCanvas = new Canvas(bitmap);

        // draw

        if (getCameraCutouts() != null)
        {
            // Only the first rectangle is painted, read through a separate getCameraCutouts call
            // for each edge.
            float left = getCameraCutouts().get(0).left;
            float right = getCameraCutouts().get(0).right;
            float top = getCameraCutouts().get(0).top;
            float bottom = getCameraCutouts().get(0).bottom;

            // The padding widens the rectangle by 10 px on each side and 10 px downward, but not
            // upward. A cutout at left 500, right 580, top 0, bottom 80 is filled as 490, 0, 590,
            // 90.
            float sidePadding = 10;
            float bottomPadding = 10;

            bitmapCanvas.drawRect(left - sidePadding, top, right + sidePadding, bottom + bottomPadding, fillPaint);
        }
        else
        {
            Toast.makeText(getContext(), "No cutouts", Toast.LENGTH_SHORT).show();
        }

        // A null paint draws the bitmap with default source-over blending, so its transparent
        // areas leave the view's background visible.
        canvas.drawBitmap(bitmap, 0,0, null);
    }

}

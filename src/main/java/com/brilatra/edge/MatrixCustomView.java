/*
 * Draws a falling-glyph animation in which each column has a drop row. Every frame, a random glyph
 * is drawn at each drop's position on an offscreen bitmap under a faint black wash, so older
 * glyphs darken into trails. onSizeChanged builds the bitmap and the starting rows, and onDraw
 * relies on them. onDraw copies the bitmap to the screen, draws the next frame into it and calls
 * invalidate to keep redrawing.
 */
package com.brilatra.edge;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

public class MatrixCustomView extends View
{
    private static final Random random = new Random();
    private int fontSize = 40;
    private int columns;
    private int drops[];
    private char chars[] = "\u65e5\u30fb/!=*\uff8a\uff90\uff8b+([])-<\uff73\uff7c\u20ac\u00b0|,=%\u00e7\uff78@+-&?".toCharArray();
    private Paint textPaint = new Paint();
    private Paint fadePaint;
    private Paint bitmapPaint;
    private Bitmap bitmap;
    private Canvas canvas;
    private Paint clearPaint;
    private int width;
    private int height;


    public MatrixCustomView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setColor(Color.GREEN);
        textPaint.setTextSize(fontSize);

        fadePaint = new Paint();
        fadePaint.setColor(Color.BLACK);
        // Alpha 5 of 255 darkens the whole bitmap slightly each frame, so a glyph fades out over
        // many frames rather than at once.
        fadePaint.setAlpha(5);
        fadePaint.setStyle(Paint.Style.FILL);

        bitmapPaint = new Paint();
        bitmapPaint.setColor(Color.BLACK);

        clearPaint = new Paint();
        clearPaint.setColor(Color.BLACK);
        clearPaint.setAlpha(255);
        clearPaint.setStyle(Paint.Style.FILL);
    }

    private void drawFrame()
    {
        canvas.drawRect(0, 0, width, height, fadePaint);
        drawDrops();
    }

    private void drawDrops()
    {
        for (int i = 0; i < drops.length; i++)
        {
            // Column i sits at x = i * fontSize and its drop at y = drops[i] * fontSize; with
            // fontSize 40, a drop of 10 draws at y 400.
            canvas.drawText("" + chars[random.nextInt(chars.length)], i * fontSize, drops[i] * fontSize, textPaint);

            // Check boundary
            if (drops[i] * fontSize > height && Math.random() > 0.975)
            {
                // Once below the bottom, a drop restarts with a 2.5% chance per frame, which
                // staggers the columns; the increment below then puts it at row 1.
                drops[i] = 0;
            }
            drops[i]++;
        }
    }

    public void setTextColor(int color)
    {
        textPaint.setColor(color);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The copy shows what drawFrame wrote on the previous call, since drawFrame writes into
        // the bitmap after this copy.
        canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
        drawFrame();
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        this.width = w;
        this.height = h;
        bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        canvas = new Canvas(bitmap);

        // black background
        canvas.drawRect(0, 0, width, height, clearPaint);
        // A width of 1080 gives 27 columns and 28 drop slots. The loop below leaves the last slot
        // at 0.
        columns = width / fontSize;
        drops = new int[columns + 1];

        for (int i = 0; i < columns; i++)
        {
            // Start rows fall in the upper half: a pixel below height/2 turned into its row. nextInt
            // throws if height is below 2.
            drops[i] = random.nextInt(height / 2) / fontSize + 1;
        }
    }
}

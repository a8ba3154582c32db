package com.smartadserver.android.library.res;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * = SASBitmapResources
 *
 * Bitmaps of the library's controls, drawn in code once, when the class is first used.
 * Each is a plain placeholder: one filled shape whose colour tells the control (and its state) apart,
 * with a short word on the buttons.
 */
public class SASBitmapResources {

    /** Side of every bitmap, in pixels. */
    private static final int SIZE = 96;

    /** Icon spinning while a loading is in progress. */
    public static final Bitmap LOADER_ICON = roundedSquare(0xFF757575, null);

    /** Button starting the video. */
    public static final Bitmap PLAY_BUTTON = circle(0xFF2E7D32, "Play");

    /** Button pausing the video. */
    public static final Bitmap PAUSE_BUTTON = circle(0xFF6A1B9A, "Pause");

    /** Button muting the video. */
    public static final Bitmap MUTE_BUTTON = circle(0xFFC62828, "Mute");

    /** Button giving the video its sound back. */
    public static final Bitmap UNMUTE_BUTTON = circle(0xFF1565C0, "Sound");

    /** Button closing the fullscreen video. */
    public static final Bitmap EXITFULLSCREEN_BUTTON = roundedSquare(0xFF424242, "Exit");

    /** Ad choices icon of a native ad, opening its privacy page. */
    public static final Bitmap AD_CHOICES_ICON = circle(0xFF0288D1, "i");

    /** Background of the 360° video reset button. */
    public static final Bitmap NATIVE_VIDEO_360_ICON_BACKGROUND = circle(0xFF00838F, "360");

    /** Heading mark of the 360° video reset button: a dot near the top edge, drawn over the background and rotated with the view. */
    public static final Bitmap NATIVE_VIDEO_360_ICON_ARROW = dot(0xFFFFD600);

    /**
     * Returns a bitmap with a filled circle of the given colour and the given word.
     */
    private static Bitmap circle(int color, String word) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Radius 48 around the centre (48, 48): the circle touches all four edges, and the corners
        // stay transparent as a new ARGB_8888 bitmap starts.
        canvas.drawCircle(SIZE / 2f, SIZE / 2f, SIZE / 2f, fill(color));
        drawWord(canvas, word);
        return bitmap;
    }

    /**
     * Returns a bitmap with a filled rounded square of the given colour and the given word (null for none).
     */
    private static Bitmap roundedSquare(int color, String word) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Corner radius SIZE / 5 = 19.2 px on both axes.
        canvas.drawRoundRect(new RectF(0, 0, SIZE, SIZE), SIZE / 5f, SIZE / 5f, fill(color));
        drawWord(canvas, word);
        return bitmap;
    }

    /**
     * Returns a transparent bitmap with a small filled circle of the given colour centred near its top edge.
     */
    private static Bitmap dot(int color) {
        Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
        // Centre (48, 12), radius 9.6: the dot spans y 2.4 to 21.6, just inside the top edge. The
        // rest stays transparent so the background shows under it.
        new Canvas(bitmap).drawCircle(SIZE / 2f, SIZE / 8f, SIZE / 10f, fill(color));
        return bitmap;
    }

    /**
     * A new paint each call, with anti-aliasing so the shape and text edges are smoothed.
     */
    private static Paint fill(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL);
        return paint;
    }

    /**
     * Writes the word in white, centred on the canvas.
     */
    private static void drawWord(Canvas canvas, String word) {
        // Null draws nothing; the loader icon has no word.
        if (word == null) {
            return;
        }
        Paint paint = fill(Color.WHITE);
        paint.setFakeBoldText(true);
        paint.setTextSize(SIZE / 4f);
        paint.setTextAlign(Paint.Align.CENTER);
        // Ascent is negative and descent positive, so subtracting their mean centres the glyphs
        // vertically. For instance, at this 24 px size an ascent of -22 and a descent of 6 put the
        // baseline at 48 + 8 = 56.
        canvas.drawText(word, SIZE / 2f, SIZE / 2f - (paint.ascent() + paint.descent()) / 2, paint);
    }
}

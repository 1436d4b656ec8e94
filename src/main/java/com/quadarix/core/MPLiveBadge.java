/*
 * Draws small ARGB bitmaps for marker badges: a two-tone circle for availability, and a rounded
 * pill around text, which numbers also use. The class keeps no state. Each call creates and
 * returns a new bitmap, sized by the caller for the circle and by the text's font metrics for the
 * pill.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.text.TextPaint;

/**
 * Draws the badges that show live data on a location's marker.
 */
public class MPLiveBadge {

    private static final int AVAILABLE_COLOR = Color.parseColor("#3aa757");
    private static final int UNAVAILABLE_COLOR = Color.parseColor("#d93025");
    private static final int DEFAULT_COLOR = Color.parseColor("#1f5fbf");

    private MPLiveBadge() {
    }

    /**
     * A round badge, green when available and red when not, with a white ring.
     *
     * @param width  the badge's width in pixels
     * @param height the badge's height in pixels
     * @param available whether the location is available
     */
    public static Bitmap getAvailabilityBadge(int width, int height, boolean available) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The radius fits the shorter side, so the circle sits centred with empty margins along
        // the longer axis. The coloured disc at 0.8 of the radius leaves a white ring one fifth of
        // it wide; 40×30 gives a radius of 15 and a disc of radius 12.
        float radius = Math.min(width, height) / 2f;
        paint.setColor(Color.WHITE);
        canvas.drawCircle(width / 2f, height / 2f, radius, paint);
        paint.setColor(available ? AVAILABLE_COLOR : UNAVAILABLE_COLOR);
        canvas.drawCircle(width / 2f, height / 2f, radius * 0.8f, paint);
        return bitmap;
    }

    /**
     * A badge that shows a whole number, such as a count of people.
     *
     * @param color the background colour, or null for the default one
     */
    public static Bitmap getNaturalNumericBadge(int number, TextPaint textPaint, Integer color) {
        return getTextBadge(Integer.toString(number), textPaint, color);
    }

    /**
     * A pill-shaped badge that shows the text in the given paint.
     *
     * @param color the background colour, or null for the default one
     */
    public static Bitmap getTextBadge(String text, TextPaint textPaint, Integer color) {
        Paint.FontMetrics metrics = textPaint.getFontMetrics();
        float textHeight = metrics.descent - metrics.ascent;
        // Padding is a quarter of the text height, once above and below and twice on each side.
        // Text 20 high gives padding 5 and height 30, and the width is the text width plus 20 but
        // never under 30, so a one-digit badge comes out round.
        float padding = textHeight / 4f;
        int height = (int) Math.ceil(textHeight + 2 * padding);
        int width = (int) Math.max(Math.ceil(textPaint.measureText(text) + 4 * padding), height);

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(color != null ? color : DEFAULT_COLOR);
        // A corner radius of half the height makes both short ends fully round.
        canvas.drawRoundRect(new RectF(0, 0, width, height), height / 2f, height / 2f, background);

        float x = (width - textPaint.measureText(text)) / 2f;
        // Centres the text box vertically, then subtracts the ascent, which is negative, to move
        // from the box's top to the baseline that drawText takes.
        float y = (height - textHeight) / 2f - metrics.ascent;
        canvas.drawText(text, x, y, textPaint);
        return bitmap;
    }
}

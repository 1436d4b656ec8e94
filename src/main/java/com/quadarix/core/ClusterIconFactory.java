/*
 * Builds a cluster marker icon: the given bitmap with a red, white-bordered circle showing a count
 * over its top-right corner. The bubble is 70% of the source bitmap's size. Bubbles are cached in
 * a static map keyed by count, then bubble height, then bubble width. The cache holds weak
 * references, so bubbles no icon uses can be collected, and the whole map is wiped once more than
 * 20 bubbles have been stored since the last wipe.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.SparseArray;

import java.lang.ref.WeakReference;
import java.util.HashMap;

final class ClusterIconFactory {

    /**
     * Lookup order is count, then bubble height, then bubble width; each leaf is a weak reference,
     * so a hit can still return null once the bitmap is collected.
     */
    private final static HashMap<Integer, SparseArray<SparseArray<WeakReference<Bitmap>>>> iconCache = new HashMap<>();
    /**
     * Counts bubbles stored since the last wipe; it grows only when an empty width slot is filled.
     */
    private static int cacheCount;

    static Bitmap createClusterIcon(Bitmap bitmap, int number) {

        // Counts above 99 are drawn as 99, so every larger count shares the one cache entry.
        number = number > 99 ? 99 : number;

        // For a 40x60 source this gives a 28x42 bubble, truncated toward zero.
        final MPIconSize bubbleSize = scaledSize(bitmap.getWidth(), bitmap.getHeight());
        // Draw the bubble if not found b4 !
        final Bitmap bubbleIcon;
        // Two-digit counts start at 10 density-scaled units and single digits at 15, so two digits
        // fit the same circle.
        int textSize = DisplayHelper.scaleByDensity(number > 9 ? 10 : 15);

        final int w = bubbleSize.getWidth();
        final int h = bubbleSize.getHeight();
        SparseArray<SparseArray<WeakReference<Bitmap>>> numberStore = iconCache.get(number);
        // The cached bubble is held strongly from the check to the draw, so the collector cannot
        // clear it in between.
        final Bitmap cachedBubble = numberStore != null
                && numberStore.get(h) != null
                && numberStore.get(h).get(w) != null ? numberStore.get(h).get(w).get() : null;
        if (cachedBubble != null) {
            bubbleIcon = cachedBubble;
        } else { // Draw and create the icon.
            final String text = "" + number;
            final Paint paint = new Paint();
            paint.setColor(Color.RED);

            TextPaint textPaint = new TextPaint();

            Bitmap bubbleBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas bubble = new Canvas(bubbleBitmap);

            // The circle is centred at (r, r) with r taken from the width only, so on a tall
            // bubble it fills the top square; for width 28, r is 14.
            int r = w >> 1;

            bubble.drawCircle(r, r, r, paint);

            // White border:
            paint.setColor(Color.WHITE);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(2);
            // A 2-pixel stroke at radius r-1 covers radii r-2 to r, so the border stays inside the
            // bitmap edge.
            bubble.drawCircle(r, r, r - 1, paint);
            // End draw circle

            textPaint.setTextSize(textSize);
            textPaint.setColor(Color.WHITE);
            Rect textBounds = new Rect();
            textPaint.getTextBounds(text, 0, text.length(), textBounds);

            int height = textBounds.height();
            int width = textBounds.width();
            // Each pass measures at the current size and then decrements it, so the paint used for
            // drawing always matches the width and height just measured; the loop ends when the
            // glyphs are shorter than the radius or the size reaches 1.
            while (height >= r && textSize != 1) {
                // Recalculate size by re-initializing paint and rect.
                textPaint = new TextPaint();
                textPaint.setTextSize(textSize);
                textPaint.setColor(Color.WHITE);

                textBounds = new Rect();
                textPaint.getTextBounds(text, 0, text.length(), textBounds);

                height = textBounds.height();
                width = textBounds.width();
                textSize--;
            }
            // The text is centred horizontally, and the baseline is set at (h + height) / 2 so the
            // glyph box sits about mid-height; for h 42 and text height 10 the baseline is 26.
            bubble.drawText(text, (w - width) >> 1, (h + height) >> 1, textPaint);

            // Clear the cache once it grows too large.
            if (cacheCount > 20) {
                // The wipe runs before the new bubble is stored, so the bubble just drawn is kept.
                iconCache.clear();
                cacheCount = 0;
            }

            if (iconCache.get(number) == null) {
                SparseArray<SparseArray<WeakReference<Bitmap>>> heightCacheStore = new SparseArray<>();
                iconCache.put(number, heightCacheStore);
            }

            numberStore = iconCache.get(number);
            if (numberStore != null && numberStore.get(h) == null) {
                numberStore.put(h, new SparseArray<>());
            }

            // Cache the bubble bitmap reference, by height and then width as it is looked up.
            bubbleIcon = bubbleBitmap;
            final SparseArray<WeakReference<Bitmap>> widthArr = numberStore.get(h);
            // A slot that still holds a cleared reference is left as it is, so the fresh bubble is
            // then used only for this call.
            if (widthArr.get(w) == null) {
                widthArr.put(w, new WeakReference<>(bubbleBitmap));
                cacheCount++;
            }
        }

        // Combine the two bitmaps to one.
        final int originalIconWidth = bitmap.getWidth();
        final int originalIconHeight = bitmap.getHeight();

        final MPIconSize scaledIconSize = scaledSize(originalIconWidth, originalIconHeight);
        // The output is the source plus half the bubble in each direction; 40x60 with a 28x42
        // bubble gives 54x81.
        final MPIconSize clusterIconSize = new MPIconSize(originalIconWidth + (scaledIconSize.getWidth() >> 1), originalIconHeight + (scaledIconSize.getHeight() >> 1));

        Bitmap clusterIcon = Bitmap.createBitmap(clusterIconSize.getWidth(), clusterIconSize.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(clusterIcon);
        canvas.drawBitmap(bitmap, 0f, 0f, new Paint());
        // The bubble is right-aligned at the top, so 54 - 28 = 26 and it covers x 26 to 54,
        // overlapping the source's right edge at 40.
        int bubbleLeft = clusterIcon.getWidth() - w;
        int bubbleTop = 0;
        canvas.drawBitmap(bubbleIcon, bubbleLeft, bubbleTop, new Paint());
        return clusterIcon;
    }

    /**
     * Both sides are multiplied by 0.7 and truncated, e.g. 45 becomes 31.
     */
    private static MPIconSize scaledSize(int width, int height) {
        // 0.7 as default
        return new MPIconSize((int) (width * .7f), (int) (height * .7f));
    }
}

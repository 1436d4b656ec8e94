/*
 * Draws a badge bitmap from a BadgeStyle. The style's badge image is scaled and drawn first, then
 * a rounded rectangle in the background colour is laid over it, and the icon bitmap is stretched
 * into that rectangle. The anchor point decides whether the rectangle or the image is shifted away
 * from the canvas origin, and the canvas is sized to hold both. A null result means the style had
 * no icon bitmap.
 */
package com.quadarix.core;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;

final class BadgeRenderer {

    /**
     * Returns null when the style has no icon bitmap, because all layout and drawing happen inside
     * that branch.
     */
    static Bitmap renderBadge(BadgeStyle badgeStyle) {
        float badgePadding;
        float badgeHeight;
        float badgeWidth;

        float density = badgeStyle.getDensity();
        float textSize = badgeStyle.getTextSize();
        Typeface typeface = badgeStyle.getTypeface();

        int textColor = Color.WHITE;
        PointF badgeAnchor = badgeStyle.getPosition().getAnchor();

        TextPaint textPaint = new TextPaint();
        textPaint.setAntiAlias(true);
        textPaint.setTypeface(typeface);
        textPaint.setColor(textColor);
        textPaint.setTextSize(textSize * density);

        badgePadding = badgeStyle.getPadding() * density;

        int anchorOffset = Math.round(0f);

        Rect iconRect;
        Bitmap badgeBitmap = null;
        PointF badgeOrigin;
        PointF imageOrigin;

        if(badgeStyle.getIconBitmap() != null) {
            iconRect = new Rect(0, 0, badgeStyle.getIconBitmap().getWidth(), badgeStyle.getIconBitmap().getHeight());
            // Badge size is half the icon's pixel size scaled by density, plus padding. For a 40
            // by 40 icon at density 2 with padding 4, padding becomes 8 and both sides are
            // 40*2/2+8 = 48.
            badgeHeight = iconRect.height() * density / 2f + badgePadding;
            badgeWidth = iconRect.width() * density / 2f + badgePadding;

            // Either the badge rectangle or the badge image is shifted away from the origin, depending on the anchor
            int rectX;
            int imageX;
            if(badgeAnchor.x == MPBadgePosition.bottomLeft.getAnchor().x) {
                imageX = Math.round(badgeWidth / 2f - badgeAnchor.x * badgeStyle.getHeight()) + anchorOffset;
                rectX = anchorOffset;
            } else {
                // Example: anchor x 1, height 40 and badge width 48 give rectX = round(40 - 24) =
                // 16, so the rectangle is centred on the image's right edge.
                rectX = Math.round(badgeAnchor.x * badgeStyle.getHeight() - badgeWidth / 2f) + anchorOffset;
                imageX = anchorOffset;
            }

            int rectY;
            int imageY;
            if(badgeAnchor.y == MPBadgePosition.bottomLeft.getAnchor().y) {
                rectY = Math.round(badgeAnchor.y * badgeStyle.getWidth() - badgeHeight / 2f) + anchorOffset;
                imageY = anchorOffset;
            } else {
                imageY = Math.round(badgeHeight / 2f - badgeAnchor.y * badgeStyle.getWidth()) + anchorOffset;
                rectY = anchorOffset;
            }

            badgeOrigin = new PointF(rectX, rectY);
            imageOrigin = new PointF(imageX, imageY);

            // Canvas width covers the farther side of the anchor plus half the badge. With the
            // numbers above, max(1, 0) * 40 + 24 = 64, which matches the rectangle's right edge at
            // 16 + 48.
            int newWidth = Math.round(((Math.max(badgeAnchor.x, (1 - badgeAnchor.x)) * badgeStyle.getHeight()) + badgeWidth / 2f) + (anchorOffset * 2));

            int newHeight = Math.round(((Math.max(badgeAnchor.y, (1 - badgeAnchor.y)) * badgeStyle.getWidth()) + badgeHeight / 2f) + (anchorOffset * 2));

            badgeBitmap = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(badgeBitmap);

            float left = badgeOrigin.x;
            float top = badgeOrigin.y;
            float right = (left + badgeWidth);
            float bottom = (top + badgeHeight);
            RectF bgRect = new RectF(left, top, right, bottom);
            Paint bgPaint = new Paint();
            bgPaint.setAntiAlias(true);
            bgPaint.setColor(badgeStyle.getBackgroundColor());

            Bitmap iconBitmap = badgeStyle.getIconBitmap();

            // The badge image is scaled to getHeight() wide and getWidth() tall, the same pairing
            // the offsets use. It is drawn first so the rounded rectangle and the icon paint over
            // it.
            canvas.drawBitmap(Bitmap.createScaledBitmap(badgeStyle.getBadgeImage(), Math.round(badgeStyle.getHeight()), Math.round(badgeStyle.getWidth()), true), imageOrigin.x, imageOrigin.y, new Paint());

            // A radius of half the shorter side makes the short ends fully round, so a square
            // badge becomes a circle.
            float cornerRadius = Math.min(bgRect.height(), bgRect.width()) / 2;
            canvas.drawRoundRect(bgRect, cornerRadius, cornerRadius, bgPaint);

            Paint paint = new Paint();
            paint.setAntiAlias(true);
            paint.setColor(Color.WHITE);
            canvas.drawBitmap(iconBitmap,null ,bgRect,paint);
        }

        return badgeBitmap;

    }
}

package com.quadarix.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.InputStream;

final class BitmapUtils {
	/**
	 * Returns null when no application context is available.
	 */
	static Bitmap createBitmapFromResource(int resourceId, int iconColor, int imageWidth, int imageHeight, boolean circular, boolean noStretch) {
		Context appContext = QuadaRix.getAppContext();
		if (appContext == null) {
			return null;
		}
		Resources resources = appContext.getResources();
		Resources.Theme theme = appContext.getTheme();

		/* Drawable.mutate();
		 * Make this drawable mutable. This operation cannot be reversed. A mutable drawable is
		 * guaranteed to not share its state with any other drawable. This is especially useful
		 * when you need to modify properties of drawables loaded from resources. By default,
		 * all drawables instances loaded from the same resource share a common state; if you
		 * modify the state of one instance, all other instances will receive the same modification.
		 */
		Drawable drawable = ResourcesCompat.getDrawable(resources, resourceId, theme).mutate();		
				
		return BitmapUtils.drawableToBitmap(drawable, iconColor, imageWidth, imageHeight, noStretch);
	}

	/**
	 * A tint color of 0 means no tint, and a null drawable returns null.
	 */
	static Bitmap drawableToBitmap(Drawable drawable, int tintColor, int imageWidth, int imageHeight, boolean noStretch) {
		if ( drawable != null ){
			if(tintColor != 0){
				DrawableCompat.setTint(drawable, tintColor);
			}
			int width = imageWidth;
			int height = imageHeight;
			
			// Keeps the aspect ratio by fitting whichever side has less spare room. For example, a
			// 100x100 box with a 50x25 drawable gives whitespace 25 and 37, so the height becomes
			// 25/50*100 = 50 and the bitmap is 100x50.
			if(noStretch){
				int iWidth = drawable.getIntrinsicWidth();
				int iHeight = drawable.getIntrinsicHeight();
				int useXWhitespace = (imageWidth - iWidth) >> 1;
				int useYWhitespace = (imageHeight - iHeight) >> 1;
				
				if (useXWhitespace < useYWhitespace) {
					height = (int) ((iHeight / ((float) iWidth)) * imageWidth);
				} else {
					width = (int) ((iWidth / ((float) iHeight)) * imageHeight);
				}
			}			
			
			Bitmap imageBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(imageBitmap);
			// The drawable is stretched over the whole bitmap, so only the width and height
			// computed above control its shape.
			drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
			drawable.draw(canvas);

			return imageBitmap;
		}
		
		return null;
	}


	/**
	 * Rescales only when the width or height changes by more than 2 pixels; otherwise the same
	 * bitmap is returned. For example, 100 to 102 is kept and 100 to 103 is scaled.
	 */
	static Bitmap scaleBitmap(Bitmap bitmap, int oldWidth, int oldHeight, int newWidth, int newHeight) {
		if ((newWidth > oldWidth + 2 || newWidth < oldWidth - 2 || 
			 newHeight > oldHeight + 2 || newHeight < oldHeight - 2) && 
			(newWidth != oldWidth || newHeight != oldHeight)) {
			bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		}
		
		return bitmap;
	}
	static Bitmap decodeBitmap(InputStream inputStream, String rotateAngle) {
		// A null rotateAngle makes the matcher throw NullPointerException before any decoding.
		MPConstants.PATTERN.matcher(rotateAngle).matches();
		return BitmapFactory.decodeStream(inputStream);
	}

}

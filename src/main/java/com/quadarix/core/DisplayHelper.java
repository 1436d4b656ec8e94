/*
 * Reads display properties for the rest of the package. Screen density is kept in a static field
 * shared by all instances. It starts at 1, is set when an instance is constructed with resources,
 * and can be refreshed with updateDensity. Static helpers such as scaleByDensity and getDensity
 * read it, so values computed before the first instance exists use density 1. The maximum GL
 * texture size is queried once through a throwaway EGL context and then cached.
 */
package com.quadarix.core;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;
import android.view.WindowMetrics;

final class DisplayHelper {

    final Context context;
    final Resources resources;
    private static float density = 1;
    private static int maxTextureSize = 0;

    /**
     * Truncates toward zero: 20 at density 1.75 is 35, and 23 at density 1.75 is 40.25, returned
     * as 40.
     */
    static int scaleByDensity(int value ) {
        return (int) (density * value);
    }

    static int queryMaxTextureSize() {
        // Only a positive cached value short-circuits, so a result of 0 triggers a full EGL query
        // again on the next call.
        if (maxTextureSize > 0) {
            return maxTextureSize;
        }
        EGLDisplay dpy = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] vers = new int[2];
        EGL14.eglInitialize(dpy, vers, 0, vers, 1);

        int[] configAttr = {
                EGL14.EGL_COLOR_BUFFER_TYPE, EGL14.EGL_RGB_BUFFER,
                EGL14.EGL_LEVEL, 0,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfig = new int[1];
        EGL14.eglChooseConfig(dpy, configAttr, 0, configs, 0, 1, numConfig, 0);
        EGLConfig config = configs[0];

        // A small offscreen pbuffer surface is enough, because a context only needs to be current
        // for glGetIntegerv to report the limit.
        int[] surfAttr = {
                EGL14.EGL_WIDTH, 64,
                EGL14.EGL_HEIGHT, 64,
                EGL14.EGL_NONE
        };
        EGLSurface surf = EGL14.eglCreatePbufferSurface(dpy, config, surfAttr, 0);

        int[] ctxAttrib = {
                EGL14.EGL_CONTEXT_CLIENT_VERSION, 2,
                EGL14.EGL_NONE
        };
        EGLContext ctx = EGL14.eglCreateContext(dpy, config, EGL14.EGL_NO_CONTEXT, ctxAttrib, 0);

        EGL14.eglMakeCurrent(dpy, surf, surf, ctx);
        int[] maxSize = new int[1];
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, maxSize, 0);
        maxTextureSize = maxSize[0];

        // The context is released and the surface, context and display are torn down, so the query
        // leaves no EGL state behind. Only the cached number survives.
        EGL14.eglMakeCurrent(dpy, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(dpy, surf);
        EGL14.eglDestroyContext(dpy, ctx);
        EGL14.eglTerminate(dpy);

        return maxTextureSize;
    }

    public DisplayHelper( Context context) {
        this.context = context;
        this.resources = this.context.getResources();

        if( resources != null ) {
            density = getDisplayMetrics().density;
        }
    }

    static float getDensity() {
        return density;
    }

    final DisplayMetrics getDisplayMetrics() {
        return this.resources.getDisplayMetrics();
    }

    @SuppressWarnings("deprecation")
    final Point getScreenSize() {
        WindowManager windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;

        // From API level S the current window's bounds are used. Earlier levels report the default
        // display's size.
        if (currentApiVersion >= Build.VERSION_CODES.S) {
            WindowMetrics metrics = windowManager.getCurrentWindowMetrics();
            Rect bounds = metrics.getBounds();
            return new Point(bounds.width(), bounds.height());
        } else {
            Display display = windowManager.getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);
            return size;
        }
    }

    final void updateDensity() {
        DisplayHelper.density = resources.getDisplayMetrics().density;
    }
}

// Stand-in for the Google Maps SDK (a renderer backed by Play services, not available here):
// the map's view, an empty FrameLayout that owns one GoogleMap. getMapAsync hands that map to
// the callback on the main looper; the lifecycle calls do nothing; a tap (touch down and up at
// about the same place) is passed to the map as a click.
package com.google.android.gms.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    private final GoogleMap map;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final int touchSlop;
    private boolean pressed;
    private float downX;
    private float downY;

    public MapView(Context context) {
        super(context);
        this.map = new GoogleMap(this);
        this.touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * Posts on every call and checks no thread, where the SDK throws when getMapAsync is called
     * off the main thread.
     */
    public void getMapAsync(OnMapReadyCallback callback) {
        mainHandler.post(() -> callback.onMapReady(map));
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                pressed = true;
                downX = event.getX();
                downY = event.getY();
                return true;
            // A drag only cancels the tap; the camera does not pan as it would in the SDK.
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
                    pressed = false;
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (pressed && Math.abs(event.getX() - downX) <= touchSlop
                        && Math.abs(event.getY() - downY) <= touchSlop) {
                    pressed = false;
                    map.onTap(event.getX(), event.getY());
                }
                pressed = false;
                return true;
            case MotionEvent.ACTION_CANCEL:
                pressed = false;
                return true;
            default:
                return true;
        }
    }
}

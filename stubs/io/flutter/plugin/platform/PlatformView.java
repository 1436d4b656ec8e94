// Stand-in for the Flutter embedding (the host, not served): a native view that the host shows
// and disposes of.
package io.flutter.plugin.platform;

import android.view.View;

public interface PlatformView {
    View getView();

    void dispose();
}

package com.quadarix.core;

/**
 * Struct to encapsulate a set of view state data: visibility and enabled state, along with the current viewport
 */

final class ViewState {

    /**
     * Defaults: hidden, enabled, zero-sized viewport.
     */
    private boolean visible = false;
    private boolean enabled = true;
    private Viewport viewport = new Viewport(0, 0, 0, 0);

    void setVisible(boolean visibility) {
        visible = visibility;
    }

    boolean isVisible() {
        return visible;
    }

    Viewport getViewport() {
        return viewport;
    }

    /**
     * Keeps the given object; getViewport returns that same instance.
     */
    void setViewport(Viewport viewportSize) {
        viewport = viewportSize;
    }

    void setEnabled(boolean state) {
        enabled = state;
    }

    boolean isEnabled() {
        return enabled;
    }
}

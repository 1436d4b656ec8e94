/*
 * Public callback through which the app receives filtered live updates from the manager.
 */
package com.quadarix.livedata;

public interface OnReceivedLiveUpdateListener {
    /**
     * Called with each live update received on a subscribed topic, and the topic it came on.
     */
    void onLiveUpdateReceived(MPLiveTopic topic, LiveUpdate liveUpdate);
}

/*
 * The four connection phases reported to the client's listener.
 */
package com.quadarix.livedata;

/**
 * The connection state of a subscription client.
 */
enum SubscriptionClientState {
    CONNECTING,
    CONNECTED,
    DISCONNECTING,
    DISCONNECTED
}

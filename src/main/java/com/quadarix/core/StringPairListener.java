/*
 * Callback interface notified with both strings when a string pair changes.
 */
package com.quadarix.core;

interface StringPairListener {
    void onPairChanged(String pair1, String pair2);
}

/*
 * Generic over the result type T, so one interface serves every kind of result.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

public interface OnResultAndDataReadyListener<T> {
    /**
     * Called with the result, and with null or the MIError that occurred.
     */
    void onResult(T result, MIError error);
}

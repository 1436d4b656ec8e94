/*
 * Declares a callback that receives a result of type T together with an MIError.
 */
package com.quadarix.core;

import com.quadarix.core.errors.MIError;

interface ResultCallback<T> {

    void onComplete(T result, MIError error);
}

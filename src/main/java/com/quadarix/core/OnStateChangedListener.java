/*
 * Declares a callback with one method that receives a single TaskState value.
 */
package com.quadarix.core;

interface OnStateChangedListener {

    void onStateChanged(TaskState state);
}

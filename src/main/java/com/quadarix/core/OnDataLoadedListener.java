package com.quadarix.core;

/**
 * The ResultCallback a loader's load takes, under the name its callers give it.
 */
interface OnDataLoadedListener<T> extends ResultCallback<T> {
}

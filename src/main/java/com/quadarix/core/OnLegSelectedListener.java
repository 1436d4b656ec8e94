/*
 * It has one abstract method, so a lambda can implement it.
 */
package com.quadarix.core;

/**
 * Told the index of the route leg that is selected.
 */
public interface OnLegSelectedListener {
    void onLegSelected(int legIndex);
}

package com.quadarix.core;

interface IndexPairListener {
    /**
     * Receives a pair of indexes.
     */
    void onIndexPair(int index1, int index2);
}

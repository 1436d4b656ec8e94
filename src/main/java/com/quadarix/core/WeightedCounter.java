/*
 * Tallies weighted additions under a string key, keeping their summed weight and how many were
 * made; instances order by the sum alone.
 */
package com.quadarix.core;

import androidx.annotation.NonNull;

final class WeightedCounter implements Comparable<WeightedCounter> {
    final void add(int weight) {
        total += weight;
        count++;
    }

    final int getCount() {
        return count;
    }

    @Override
    public final int compareTo(@NonNull WeightedCounter o) {
        // Counts and keys are ignored, so equal totals compare as 0; totals 3 and 7 give -1.
        return total != o.total ? (total < o.total ? -1 : 1) : 0;
    }

    final String getKey() {
        return key;
    }

    WeightedCounter(@NonNull final String key) {
        this.key = key;
    }

    private final String key;
    private int total, count;
}

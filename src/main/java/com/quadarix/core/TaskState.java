/*
 * Lists the states of a task; toString returns the lowercase label instead of the constant name,
 * so FAILED prints as failed.
 */
package com.quadarix.core;

enum TaskState {
    PENDING("pending"),
    READY("ready"),
    EXECUTING("executing"),
    CANCELLED("cancelled"),
    FINISHED("finished"),
    FAILED("failed");

    private final String label;
    TaskState(String label) {
        this.label = label;
    }

    @Override
    public final String toString() {
        return label;
    }
}

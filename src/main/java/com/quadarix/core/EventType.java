/*
 * Enum with a single constant naming a log entry's kind.
 */
package com.quadarix.core;

/**
 * The kind of a log entry. Log packages carry the name.
 */
enum EventType {
    LOG_EVENT
}

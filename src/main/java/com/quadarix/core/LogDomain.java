/*
 * Names the SDK area a log event belongs to, with one constant per area.
 */
package com.quadarix.core;

/**
 * The area of the SDK a log event comes from. Log packages carry the name.
 */
enum LogDomain {
    APP_LIFE_TIME,
    CONFIGURATION,
    DATASET_MANAGER,
    DIRECTIONS,
    LIVE_DATA,
    MAP,
    SEARCH
}

package com.quadarix.core;

/**
 * Cisco DNA position provider configuration: the "ciscodna" block of a solution's positioning
 * settings. The SDK reads none of its fields.
 */
public class MPCiscoDNAConfig {
}

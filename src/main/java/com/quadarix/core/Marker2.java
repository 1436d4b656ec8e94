/*
 * Declares an empty interface with no members.
 */
package com.quadarix.core;

interface Marker2 {
}

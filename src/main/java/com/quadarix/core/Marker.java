package com.quadarix.core;

/**
 * Has no members; implementing it only marks a type.
 */
interface Marker {


}

/*
 * The same type token as the stream one; UserRoleLoader.parseString uses this one.
 */
package com.quadarix.core;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

class UserRoleListStringToken extends TypeToken<ArrayList<MPUserRole>> {
}

/*
 * Keeps the list it was built with and returns that same list, so edits through getUserRoles
 * change the collection.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The app user roles of a solution, in the order the sync service lists them.
 */
public class MPUserRoleCollection {

    private final ArrayList<MPUserRole> userRoles;

    MPUserRoleCollection(ArrayList<MPUserRole> userRoles) {
        this.userRoles = userRoles;
    }

    public List<MPUserRole> getUserRoles() {
        return userRoles;
    }
}

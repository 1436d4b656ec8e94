/*
 * Wraps the parsed category list; getCategoryList returns that list itself, so changes to it show
 * in the collection.
 */
package com.quadarix.core;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of a solution, in the order the sync service lists them.
 */
public class MPCategoryCollection {

    private final ArrayList<MPCategory> categories;

    MPCategoryCollection(ArrayList<MPCategory> categories) {
        this.categories = categories;
    }

    public List<MPCategory> getCategoryList() {
        return categories;
    }
}

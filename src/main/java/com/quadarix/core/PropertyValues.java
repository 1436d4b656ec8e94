package com.quadarix.core;

/* Holds property names and rows of their values, read from JSON.
 */
final class PropertyValues {

    @dh.c_2("properties")
    private String[] properties;

    @dh.c_2("values")
    private String[][] values;

    public final String[] getProperties() {
        return this.properties;
    }

    /**
     * The index must lie within the parsed rows; otherwise ArrayIndexOutOfBoundsException is
     * thrown.
     */
    public final String[] getValueRow(int index) {
        return this.values[index];
    }
}

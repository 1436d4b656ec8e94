/*
 * Gson-mapped distance matrix reply that can also be assembled in code. The constructor starts
 * with no rows, createElement builds the elements, and addElementRow appends them as one row per
 * origin. Readers take the overall status, then the rows, then each element's own status and
 * duration.
 */
package com.quadarix.core;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * A distance matrix in the shape of a Google Distance Matrix reply: one row per origin, one
 * element per destination in each row.
 */
public class MPDistanceMatrixResponse {

    @SerializedName("destination_addresses")
    private List<String> destinations;

    @SerializedName("origin_addresses")
    private List<String> origins;

    @SerializedName("rows")
    private List<Row> rows;

    @SerializedName("status")
    private String status;

    @SerializedName("error_message")
    private String errorMessage;

    /**
     * Rows start empty whatever the origins list holds; callers add one row per origin, in origin
     * order, to keep the reply's shape.
     */
    public MPDistanceMatrixResponse(List<String> destinations, List<String> origins, String status, String errorMessage) {
        this.destinations = destinations;
        this.origins = origins;
        this.status = status;
        this.errorMessage = errorMessage;
        rows = new ArrayList<>();
    }

    public String getStatus() {
        return status;
    }

    public List<Row> getRows() {
        return rows;
    }

    /**
     * This is an instance method because DistanceMatrixElement's constructor is package-private;
     * it uses no state of this response.
     */
    public DistanceMatrixElement createElement(TextPair distance, TextPair duration, String status, String errorMessage) {
        return new DistanceMatrixElement(distance, duration, status, errorMessage);
    }

    /**
     * Adds a row of elements after the rows already there.
     */
    public void addElementRow(List<DistanceMatrixElement> elements) {
        // The given list is stored by reference in the new Row, not copied.
        rows.add(new Row(elements));
    }

    /**
     * One origin's results, with one element per destination in destination order.
     */
    public static class Row {
        @SerializedName("elements")
        private List<DistanceMatrixElement> elements;

        Row(List<DistanceMatrixElement> elements) {
            this.elements = elements;
        }

        public List<DistanceMatrixElement> getElements() {
            return elements;
        }
    }

    /**
     * The result for a single origin and destination pair, with its own status apart from the
     * response's status.
     */
    public static class DistanceMatrixElement {
        @SerializedName("distance")
        private TextPair distance;

        @SerializedName("duration")
        private TextPair duration;

        @SerializedName("status")
        private String status;

        @SerializedName("error_message")
        private String errorMessage;

        DistanceMatrixElement(TextPair distance, TextPair duration, String status, String errorMessage) {
            this.distance = distance;
            this.duration = duration;
            this.status = status;
            this.errorMessage = errorMessage;
        }

        public String getStatus() {
            return status;
        }

        /**
         * @return the duration's value, in seconds
         */
        public double getDuration() {
            // Parses the stored text on each call: the value "125" gives 125.0. A null duration or
            // value throws NullPointerException, and non-numeric text throws
            // NumberFormatException.
            return Double.parseDouble(duration.value);
        }
    }

    /**
     * A value and its display text; the value is kept as the text the reply gave.
     */
    public static class TextPair {
        @SerializedName("text")
        private String text;

        @SerializedName("value")
        private String value;

        public TextPair(String text, String value) {
            this.text = text;
            this.value = value;
        }
    }
}

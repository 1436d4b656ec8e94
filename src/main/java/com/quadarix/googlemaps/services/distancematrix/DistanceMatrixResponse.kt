/*
 * Holds a Distance Matrix JSON reply as filled in by Gson from the serialized names, and converts
 * it into the core MPDistanceMatrixResponse. The nested Row, DistanceMatrixElement and TextPair
 * classes mirror the nesting of the JSON. toMPDistanceMatrixResponse reads the address lists and
 * the status, then copies the rows and their elements in order into the core object.
 */
package com.quadarix.googlemaps.services.distancematrix

import com.quadarix.core.MPDistanceMatrixResponse

import com.google.gson.annotations.SerializedName

import java.util.ArrayList

class DistanceMatrixResponse {
    @SerializedName("destination_addresses")
    private var destinationAddresses: List<String>? = null

    @SerializedName("origin_addresses")
    private var originAddresses: List<String>? = null

    @SerializedName("rows")
    var rows: List<Row>? = null

    @SerializedName("error_message")
    var errorMessage: String? = null

    @SerializedName("status")
    lateinit var status: String

    /**
     * Both address getters assert the lists were present in the parsed JSON, and the `!!` throws
     * if that key was missing.
     */
    fun getDestinations(): List<String?> {
        return destinationAddresses!!
    }

    fun getOrigins(): List<String?> {
        return originAddresses!!
    }

    inner class Row {
        @SerializedName("elements")
        var elements: List<DistanceMatrixElement>? = null
           private set
    }

    inner class DistanceMatrixElement {
        @SerializedName("distance")
        var distance: TextPair? = null
            private set

        @SerializedName("duration")
        var duration: TextPair? = null
            private set

        @SerializedName("status")
        var status: String? = null
            private set

        @SerializedName("error_message")
        var errorMessage: String? = null
    }

    inner class TextPair {
        @SerializedName("text")
        lateinit var text: String

        @SerializedName("value")
        lateinit var value: String
    }

    /**
     * Each row's elements are gathered into a fresh list and added to the core object as one row,
     * so row and column order match the JSON. A null rows list yields a response with no element
     * rows. A missing distance or duration is passed to createElement as null.
     */
    fun toMPDistanceMatrixResponse(): MPDistanceMatrixResponse {
        val response =
            MPDistanceMatrixResponse(getDestinations(), getOrigins(), status, errorMessage)

        this.rows?.let {
            for (row in it) {
                val elements = ArrayList<MPDistanceMatrixResponse.DistanceMatrixElement>()
                for (element in row.elements!!) {
                    val elem = response.createElement(
                        element.distance?.let {
                            MPDistanceMatrixResponse.TextPair(it.text, it.value)
                        },
                        element.duration?.let {
                            MPDistanceMatrixResponse.TextPair(it.text, it.value)
                        },
                        element.status,
                        element.errorMessage
                    )
                    elements.add(elem)
                }
                response.addElementRow(elements)
            }
        }

        return response
    }
}

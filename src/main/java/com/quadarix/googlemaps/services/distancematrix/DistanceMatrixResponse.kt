package com.quadarix.googlemaps.services.distancematrix

import com.quadarix.core.MPDistanceMatrixResponse

import dh.c_2

import java.util.ArrayList

class DistanceMatrixResponse {
    @c_2("destination_addresses")
    private var destinationAddresses: List<String>? = null

    @c_2("origin_addresses")
    private var originAddresses: List<String>? = null

    @c_2("rows")
    var rows: List<Row>? = null

    @c_2("error_message")
    var errorMessage: String? = null

    @c_2("status")
    lateinit var status: String

    /**
     * Throws if destination_addresses was absent from the JSON. The conversion below calls this
     * and getOrigins, so both lists must be present.
     */
    fun getDestinations(): List<String?> {
        return destinationAddresses!!
    }

    fun getOrigins(): List<String?> {
        return originAddresses!!
    }

    inner class Row {
        @c_2("elements")
        var elements: List<DistanceMatrixElement>? = null
           private set
    }

    inner class DistanceMatrixElement {
        @c_2("distance")
        var distance: TextPair? = null
            private set

        @c_2("duration")
        var duration: TextPair? = null
            private set

        @c_2("status")
        var status: String? = null
            private set

        @c_2("error_message")
        var errorMessage: String? = null
    }

    /**
     * Reading text or value before they are set throws UninitializedPropertyAccessException.
     */
    inner class TextPair {
        @c_2("text")
        lateinit var text: String

        @c_2("value")
        lateinit var value: String
    }

    /**
     * Each row becomes one element row, in the same order. A null rows list gives a response with
     * no element rows, but a row whose elements are null throws.
     */
    fun toMPDistanceMatrixResponse(): MPDistanceMatrixResponse {
        val response =
            MPDistanceMatrixResponse(getDestinations(), getOrigins(), status, errorMessage)

        this.rows?.let {
            for (row in it) {
                val elements = ArrayList<MPDistanceMatrixResponse.DistanceMatrixElement>()
                for (element in row.elements!!) {
                    // A missing distance or duration stays null, not an empty pair.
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

/*
 * A location with description, Double lat/lng, a text timestamp and integer type.
 */
package com.brivono.palm.entity

class LocationEntity {
    var desc: String? = null
    var lat = 0.0
    var lng = 0.0
    var timestamp: String? = null
    var type = 0
}

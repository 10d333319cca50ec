/*
 * Holds one mutable location point: coordinates, integer type, optional description, timestamp.
 */
package com.brivono.palm.entity

class UserLocationEntity(var lat: Double, var lng: Double) {

    var type: Int = 0
    var desc: String? = null
    var timestamp: Long = 0L
}

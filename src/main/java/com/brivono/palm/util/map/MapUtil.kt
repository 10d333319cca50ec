/*
 * Converts metre offsets into degree offsets on a spherical earth and uses them to scatter a point
 * at random around a centre. Degrees of latitude per metre are constant, while degrees of
 * longitude per metre grow with 1/cos(latitude), so both random helpers pass the centre's latitude
 * to the longitude conversion.
 */
package com.brivono.palm.util.map

import com.amap.api.maps.model.LatLng
import kotlin.math.cos
import kotlin.random.Random
import kotlin.random.nextInt
import timber.log.Timber

object MapUtil {
    // 赤道周长
    private var earthCircumference = 40030173.59204114

    //每米对应纬度度数
    fun getLatDegreePerMeter(): Double {
        // Example: 360 / 40030173.59 gives about 8.99e-6 degrees per metre, so a 100 m shift moves
        // latitude by about 0.0009°.
        return 360 / earthCircumference
    }

    //每米对应经度度数，结合纬度
    fun getLngDegreePerMeter(lat: Double): Double {
        // At latitude 60, cos is 0.5, so each metre covers twice as many longitude degrees as at
        // the equator. Near ±90 the divisor approaches zero and the result grows without bound.
        return 360 / (earthCircumference * cos(Math.toRadians(lat)))
    }

    //随机偏移点位在中心点附近
    fun randomNearby(expectLat: Double, expectLng: Double, range: Int): LatLng {
        // Both bounds are inclusive, so each axis moves a whole number of metres within [-range,
        // range]. A negative range is empty, and nextInt throws on it.
        val lngMeter = Random.nextInt(-range..range)
        val latMeter = Random.nextInt(-range..range)
        val lng: Double = expectLng + lngMeter * getLngDegreePerMeter(expectLat)
        val lat: Double = expectLat + latMeter * getLatDegreePerMeter()
        return LatLng(lat,lng)
    }

    //随机偏移点位在中心点附近,上下左右偏移
    fun randomNearbyInRange(expectLat: Double, expectLng: Double, minRange: Int, maxRange: Int): LatLng {
        // Requires minRange <= maxRange; each axis gets its own magnitude and its own random sign.
        val lngMeter = Random.nextInt(minRange..maxRange)
        val latMeter = Random.nextInt(minRange..maxRange)
        var lng = 0.00
         if (Random.nextBoolean()) {
            lng = expectLng + lngMeter * getLngDegreePerMeter(expectLat)
        }else{
            lng = expectLng - lngMeter * getLngDegreePerMeter(expectLat)
        }
        var lat = 0.00
        if (Random.nextBoolean()) {
            lat = expectLat + latMeter * getLatDegreePerMeter()
        }else{
            lat = expectLat - latMeter * getLatDegreePerMeter()
        }
        Timber.e("longitude=$lng latitude=$lat")
        return LatLng(lat,lng)
    }
}

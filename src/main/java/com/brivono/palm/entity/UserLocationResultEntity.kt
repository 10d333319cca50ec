/*
 * Pairs an integer status with a nullable list of location points.
 */
package com.brivono.palm.entity

class UserLocationResultEntity {

    var status = 0
    var list: List<UserLocationEntity>? = null
}

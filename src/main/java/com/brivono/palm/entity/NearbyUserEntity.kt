/*
 * Nearby-user result: a nullable list of entries, each pairing an integer type with a nested
 * Double coordinate pair and a nested user profile, where both nested objects may be null.
 */
package com.brivono.palm.entity

class NearbyUserEntity {
    var location_list: List<LocationListBean>? = null

    class LocationListBean {
        var type = 0
        var location: LocationBean? = null
        var user: UserBean? = null

        class LocationBean {
            var lat = 0.0
            var lng = 0.0
        }

        class UserBean {
            var avatar: String? = null
            var name: String? = null
            var user_id: String? = null
            var phone: String? = null
            var sex: String? = null
        }
    }
}

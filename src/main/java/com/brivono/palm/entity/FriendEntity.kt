/*
 * Mutable record of one friend: profile fields, an integer is_care flag, the last update time as
 * both text and a Long timestamp, and an optional location.
 */
package com.brivono.palm.entity

class FriendEntity {
    var alias_name: String? = null
    var avatar: String? = null
    var friend_display_id: String? = null
    var friend_display_name: String? = null
    var friend_id: String? = null
    var is_care: Int = 0
    var phone: String? = null
    var sex: String? = null
    var updated_at: String? = null
    var updated_at_timestamp: Long = 0
    var location: LocationEntity? = null
}

/*
 * Search result pairing a found user's profile with their location and an integer friendship flag;
 * the nested Friend and Location classes hold those parts and may be null.
 */
package com.brivono.palm.entity

class SearchResultEntity {
    var friend: Friend? = null
    var friend_location: Location? = null

    /**
     *  是否是好友关系
     */
    var is_friend = 0

    class Friend {
        var avatar: String? = null
        var name: String? = null
        var phone: String? = null
        var sex: String? = null
        var user_id: String? = null
        var vip_expired_at: String? = null

        /**
         * 是否是VIP会员
         */
        var is_vip = 0
    }

    class Location {
        var desc: String? = null
        /**
         * Coordinates are nullable strings here, unlike the Double lat/lng in LocationEntity, so
         * they need parsing before any numeric use.
         */
        var lat: String? = null
        var lng: String? = null
    }
}

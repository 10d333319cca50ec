/*
 * Groups a nullable list of friends with one optional location entity.
 */
package com.brivono.palm.entity

class FriendListEntity {
    var friends: List<FriendEntity>? = null
    var location: LocationEntity? = null
}

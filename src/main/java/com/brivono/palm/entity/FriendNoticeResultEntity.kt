/*
 * Wraps a nullable list of friend notice entities, null until assigned.
 */
package com.brivono.palm.entity

class FriendNoticeResultEntity {
    var notices: List<FriendNoticeEntity>? = null
}

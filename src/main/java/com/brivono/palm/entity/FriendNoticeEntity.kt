/*
 * One friend notice: apply id, sender profile fields, message text, an integer status defaulting
 * to 0, and the update time as text and Long.
 */
package com.brivono.palm.entity

class FriendNoticeEntity {
    var apply_id: String? = null
    var avatar: String? = null
    var message: String? = null
    var name: String? = null
    var phone: String? = null
    var sex: String? = null
    var status = 0
    var updated_at: String? = null
    var updated_at_timestamp: Long = 0
}

/*
 * Holds the uploaded avatar's id and URL, both nullable strings.
 */
package com.brivono.palm.entity

class UploadAvatarEntity {
    var avatar_id: String? = null
    var avatar_url: String? = null
}

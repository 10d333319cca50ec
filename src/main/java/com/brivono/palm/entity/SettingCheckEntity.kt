package com.brivono.palm.entity

/**
 * type defaults to null, while check and title must always be given.
 */
data class SettingCheckEntity(
    val type: String? = null,
    var check: Boolean,
    var title: String
)

package com.brivono.palm.entity

/**
 * type defaults to null, while isCheck and title must always be given.
 */
data class SettingCheckEntity(
    val type: String? = null,
    var isCheck: Boolean,
    var title: String
)

/*
 * Settings row holding an Int icon and a title, with type defaulting to -1.
 */
package com.brivono.palm.entity

data class SettingEntity(
    val type: Int = -1,
    var icon: Int,
    var title: String
)

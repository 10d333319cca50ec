package com.brivono.palm.util

interface PermissionsListener {
    fun onGranted()

    /**
     * @param alwaysDenied true when every denied permission was denied with "don't ask again"
     */
    fun onDenied(deniedPermissions: List<String>?, alwaysDenied: Boolean)
}

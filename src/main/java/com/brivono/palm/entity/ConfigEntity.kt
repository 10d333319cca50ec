/*
 * Holds one integer flag, is_check, which stays 0 until assigned.
 */
package com.brivono.palm.entity

class ConfigEntity {

    var is_check: Int = 0
}

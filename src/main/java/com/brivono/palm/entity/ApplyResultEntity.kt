/*
 * Holds a single integer result field, which stays 0 until assigned.
 */
package com.brivono.palm.entity

class ApplyResultEntity {
    var result = 0
}

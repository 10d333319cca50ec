/*
 * Holds a list of integers that starts empty rather than null.
 */
package com.brivono.palm.entity

class MessageNumberEntity {
    var list = ArrayList<Int>()
}

/*
 * One search history record: the searched content and its time, both nullable strings.
 */
package com.brivono.palm.entity

class SearchHistoryEntity {
    var content: String? = null
    var time: String? = null
}

/*
 * Holds an integer order id and a sign_params string, empty by default.
 */
package com.brivono.palm.entity

class OrderEntity {
    var order_id: Int = 0
    var sign_params: String = ""
}

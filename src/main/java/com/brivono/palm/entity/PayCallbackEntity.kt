/*
 * Holds a single string field that starts empty rather than null.
 */
package com.brivono.palm.entity

class PayCallbackEntity {

    /**
     * VIP会员有效期
     */
    var vip_expired_at: String = ""
}

/*
 * Wraps one token bean holding the token string and two integer expiry values.
 */
package com.brivono.palm.entity

class TokenEntity {
    var token = TokenBean()

    class TokenBean {
        var expired_at = 0
        var refresh_expired_at = 0
        var token = ""
    }
}

package com.brivono.palm.config

/**
 * Values that live for one run of the app.
 */
object LocalValue {
    /** The web pages' session storage. */
    private val urlMap = HashMap<String, String>()

    /** The server's review flag (ConfigEntity.is_check), handed to web pages. */
    var isCheck: Int = 0

    /** True only on the first launch. */
    var isFirstStart: Boolean = false

    fun getUrlMap(): MutableMap<String, String> = urlMap

    val vipUrl: String
        get() = EnvironmentConfig.instance.apiHost + "pages/vip.html"

    val protocolUrl: String
        get() = EnvironmentConfig.instance.apiHost + "pages/protocol.html"

    val privacyUrl: String
        get() = EnvironmentConfig.instance.apiHost + "pages/privacy.html"
}

package com.brivono.palm.event

/**
 * Asks for the friend-request notices to be reloaded. MessageActivity posts type 1 after a change
 * it has already shown, and ignores that type; the push service posts the default 0 for a new
 * message, which makes the screens reload.
 */
class RefreshMessageEvent(val type: Int = 0)

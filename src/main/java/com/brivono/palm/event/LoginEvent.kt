/*
 * Marker event with no fields; only its type carries meaning.
 */
package com.brivono.palm.event

class LoginEvent

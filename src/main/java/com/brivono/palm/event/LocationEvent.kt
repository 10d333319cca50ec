/*
 * Event built from a type string that it keeps no property for.
 */
package com.brivono.palm.event

class LocationEvent(type: String)

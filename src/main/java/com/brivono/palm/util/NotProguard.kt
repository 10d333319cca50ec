package com.brivono.palm.util

/**
 * Marks a class whose members are reached by reflection, so a shrinker must keep their names.
 */
@Target(AnnotationTarget.CLASS, AnnotationTarget.FUNCTION, AnnotationTarget.FIELD)
@Retention(AnnotationRetention.BINARY)
annotation class NotProguard

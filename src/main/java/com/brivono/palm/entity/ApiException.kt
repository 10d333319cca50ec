/*
 * Unchecked exception carrying an error entity and a status code; its message is taken from the
 * entity, or null when the entity is null.
 */
package com.brivono.palm.entity

class ApiException(errorEntity: ErrorEntity?, code: Int) : RuntimeException(errorEntity?.getMessage()) {
    var code = -1
    var errorEntity: ErrorEntity? = null

    init {
        this.errorEntity = errorEntity
        this.code = code
    }
}

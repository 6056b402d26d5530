/*
 * Pairs an on flag with a Long count as an immutable value.
 */
package com.galnotix.app.data

data class Toggle(
    val on: Boolean,
    val count: Long,
)

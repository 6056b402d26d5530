/*
 * Wraps a single Long count as an immutable value.
 */
package com.galnotix.app.data

data class UrgeCount(
    val count: Long,
)

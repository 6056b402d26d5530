/*
 * Holds one queued event keyed by id in EventQueue; the nullable fields default to null and Gson
 * leaves them out of its output when unset.
 */
package com.galnotix.app.stats

data class Event(
    val id: String,
    val type: String,
    val session: String,
    val version: Int,
    val boot: String,
    val elapsed: Long,
    val play: String? = null,
    val drama: Long? = null,
    val episode: Int? = null,
    val auto: Boolean? = null,
    val ms: Long? = null,
    val from: Long? = null,
    val to: Long? = null,
    val media: Long? = null,
    val reason: String? = null,
)
